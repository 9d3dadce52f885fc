/*
 * Holds a tagged record whose kind byte picks the payload that is serialized: a point list (1),
 * one point (2), a byte value (3 or 4) or a short delay (5). The timeout int follows every
 * payload. nextWaypoint walks the point list with cursor, which read and write leave untouched.
 */
package unnamed;

import java.io.IOException;

public final class Route {
	
	public final void write(DataWriter out)
		throws IOException
	{
		out.writeByte(this.kind);
		switch (this.kind)
		{
		case 1:
			out.writeByte(this.points.length);
			for (int i = 0; i < points.length; i++) {
				this.points[i].write(out);
			}
			break;
		case 2:
			this.point.write(out);
			break;
		case 3:
		case 4:
			out.writeByte(this.value);
			break;
		case 5:
			out.writeShort(this.delay);
			break;
		}
		out.writeInt(this.timeout);
	}

	public final void read(DataReader in)
		throws IOException
	{
		this.kind = in.readByte();
		switch (this.kind)
		{
		case 1:
			// The count is one byte, matching the length byte that write emits.
			this.points = new Point[in.readByte()];
			for (int i = 0; i < points.length; i++) {
				this.points[i] = new Point();
				this.points[i].read(in);
			}
			break;
		case 2:
			this.point = new Point();
			this.point.read(in);
			break;
		case 3:
		case 4:
			this.value = in.readByte();
			break;
		case 5:
			this.delay = in.readShort();
			break;
		}
		this.timeout = in.readInt();
	}

	/** Advances the cursor once the current waypoint has been reached, wrapping to the start. */
	public final Point nextWaypoint(Point currentCursor)
	{
		// The cursor moves only once the caller stands on the current waypoint. With three points,
		// standing on points[2] returns points[0].
		if (this.points[this.cursor].equals(currentCursor))
		{
			this.cursor = (byte)(this.cursor + 1);
			if (this.cursor >= this.points.length) {
				this.cursor = 0;
			}
		}
		return this.points[this.cursor];
	}

	public byte kind;
	public short delay;
	public byte value;
	public Point[] points;
	public Point point;
	public int timeout;
	public byte cursor = 0;

}
