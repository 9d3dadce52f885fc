/*
 * Holds a mutable integer grid coordinate, with helpers for equality, bounds checks, squared
 * distance, integer square root and direction codes toward another point. It also has a two-byte
 * serialized form: write stores x then y as one byte each, and read restores them in the same
 * order.
 */
package unnamed;

import java.io.IOException;

public final class Point {
	
	public Point()
	{
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public Point(Point other)
	{
		this.x = other.x;
		this.y = other.y;
	}

	public final Point set(int x, int y)
	{
		this.x = x;
		this.y = y;
		return this;
	}

	public final Point set(Point other)
	{
		this.x = other.x;
		this.y = other.y;
		return this;
	}

	public final void reset()
	{
		// Setting both coordinates to -1 makes inBounds return false for any width and height.
		this.x = this.y = -1;
	}

	/** Integer square root by binary search. */
	public final static int isqrt(int n)
	{
		if (n <= 0) {
			return 0;
		}

		// The guess starts at 32768, and each pass moves it up or down by a step that halves from
		// 16384 to 1.
		int g = 0x8000;
		int c = 0x4000;
		do {
			if (g * g > n) {
				g -= c;
			} else if (g * g < n) {
				g += c;
			} else {
				return g;
			}
			c >>= 1;
		} while (c > 0);
		// The search ends on the root or one above it, which steps back: 5 returns 2.
		return g * g > n ? g - 1 : g;
	}

	public final boolean equals(Object o)
	{
		if (o instanceof Point) {
			if ((this.x == ((Point)o).x) && (this.y == ((Point)o).y)) return true;
			return false;
		}
		return false;
	}

	public final boolean inBounds(int width, int height)
	{
		if ((this.x < 0) || (this.x >= width) || (this.y < 0) || (this.y >= height)) {
			return false;
		}
		return true;
	}

	public final int distanceSquared(Point point)
	{
		int dx = point.x - this.x;
		int dy = point.y - this.y;
		return dx * dx + dy * dy;
	}

	/**
	 * A horizontal difference wins over a vertical one, so from (0,0) the point (1,5) gives 2, and
	 * an identical point throws.
	 */
	public final int compassTo(Point point)
		throws Exception
	{
		if (point.x > this.x) {
			return 2;
		}
		if (point.x < this.x) {
			return 0;
		}
		if (point.y > this.y) {
			return 3;
		}
		if (point.y < this.y) {
			return 1;
		}
		throw new Exception();
	}

	/** Direction codes indexed by [dx + 1][dy + 1]; -1 marks the same cell. */
	private static final int[][] DIRECTIONS = {
		{ 7, 1, 5 },
		{ 3, -1, 2 },
		{ 4, 0, 6 }
	};

	public final int directionTo(Point point)
		throws Exception
	{
		// Offsetting each difference by one maps a neighbour into 0..2, so the point one right and
		// one below (dx=1, dy=1) reads DIRECTIONS[2][2] = 6. Anything farther than one step
		// throws.
		int i = point.x - this.x + 1;
		int j = point.y - this.y + 1;
		if ((i < 0) || (i > 2) || (j < 0) || (j > 2)) {
			throw new Exception("Unknown direction");
		}
		int direction = DIRECTIONS[i][j];
		if (direction < 0) throw new Exception("Unknown direction");
		return direction;
	}

	public final void write(DataWriter out)
		throws IOException
	{
		// read consumes x before y, so this order must match it.
		out.writeByte(this.x);
		out.writeByte(this.y);
	}

	public final void read(DataReader in)
		throws IOException
	{
		this.x = in.readByte();
		this.y = in.readByte();
	}

	public int y;
	public int x;

}
