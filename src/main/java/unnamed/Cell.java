/*
 * Holds the state of one map object, its binary form, and two damage formulas based on amount and
 * rangeLimit. readFrom and writeTo walk the same fixed field sequence, which is also the sequence
 * ResourceBuilder's level builder emits, so all three must change together. readList and writeList
 * wrap that sequence with a short count in front.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Anything that stands on a map cell or is carried: kind 1 is a unit (see Unit); items on the
 * ground and the commands a unit carries take their kind from the data (2 carried objective, 3
 * scenery, 4 weapon; a command's kind 0 aims at any cell, 1 heals, 2 completes an objective, 4 is
 * a ranged weapon).
 */
public class Cell {

    /**
     * The level builder writes -1 for a cell without an id, matching this default.
     */
    public short id = -1;
    public int kind;
    /**
     * Starts at -1,-1, the same value the level builder writes for a missing pos.
     */
    public Point position = new Point(-1, -1);
    /** 4 attacks, 2 is used at once. */
    public int category;
    /** The sprite frame or row it shows. */
    public int value;
    /** Strength: damage or healing. */
    public int amount;
    public int rangeLimit;
    /** Moves spent per use. */
    public int cost;
    /** 0 is an area command. */
    public int scope;
    public boolean pending;
    public int ticks;
    public boolean active;
    public boolean blocksMove;
    public boolean blocksPath;

    public Cell(int kind) {
        this.kind = kind;
    }

    /**
     * Damage falls off with distance: full amount at 0, half of it one cell past rangeLimit.
     * Example: amount 40, rangeLimit 3 gives 40 * (8 - 2) / 8 = 30 at distance 2.
     */
    public final int damageFor(int distance) {
        // span is the distance at which damage reaches zero. Example: rangeLimit 3 gives 8, so a
        // distance of 8 or more yields 0. Integer division rounds the result down.
        int span = 2 * rangeLimit + 2;
        return distance >= span ? 0 : amount * (span - distance) / span;
    }

    /**
     * The low end of the damage roll: the shooter's share of both ranges of amount, less a quarter
     * of amount at night. Example: amount 40, ranges 2 and 2, day gives 40 * 3 / 6 = 20.
     */
    public final int hitRoll(int range, int targetRange, int night) {
        // night scales the deduction, and a negative result is clamped to 0. Example: the earlier
        // case at night 1 gives 20 - 10 = 10.
        int low = amount * (range + 1) / (range + targetRange + 2) - night * amount / 4;
        return low > 0 ? low : 0;
    }

    /** The field order here must match readFrom. */
    public void writeTo(DataWriter writer) throws IOException {
        writer.writeShort(id);
        writer.writeByte(kind);
        position.write(writer);
        writer.writeByte(category);
        writer.writeByte(value);
        writer.writeShort(amount);
        writer.writeByte(rangeLimit);
        writer.writeByte(cost);
        writer.writeByte(scope);
        writer.writeBoolean(pending);
        writer.writeShort(ticks);
        writer.writeBoolean(active);
        writer.writeBoolean(blocksMove);
        writer.writeBoolean(blocksPath);
    }

    public void readFrom(DataReader reader) throws IOException {
        id = reader.readShort();
        kind = reader.readByte();
        position.read(reader);
        category = reader.readByte();
        value = reader.readByte();
        amount = reader.readShort();
        rangeLimit = reader.readByte();
        cost = reader.readByte();
        scope = reader.readByte();
        pending = reader.readBoolean();
        ticks = reader.readShort();
        active = reader.readBoolean();
        blocksMove = reader.readBoolean();
        blocksPath = reader.readBoolean();
    }

    /** A short count, then each cell. */
    public static final Vector readList(DataReader reader) throws IOException {
        int count = reader.readShort();
        // Capacity is count + 1, leaving room for one more element before the vector grows.
        Vector cells = new Vector(count + 1);
        for (int i = 0; i < count; i++) {
            // The kind passed here is replaced, along with every other field, by readFrom.
            Cell cell = new Cell(0);
            cell.readFrom(reader);
            cells.addElement(cell);
        }
        return cells;
    }

    public static final void writeList(DataWriter writer, Vector cells) throws IOException {
        // Every element must be a Cell, or the cast throws partway through, after the count has
        // already been written.
        writer.writeShort(cells.size());
        for (int i = 0; i < cells.size(); i++) {
            ((Cell) cells.elementAt(i)).writeTo(writer);
        }
    }
}
