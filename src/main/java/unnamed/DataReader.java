/*
 * Decodes length-prefixed arrays from a DataInputStream: a signed short count followed by that
 * many elements, and a tile map made of a byte column count whose columns are each such a short
 * array. readLevelNames reads exactly the layout that DataWriter.writeLevelNames produces.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's data: resource entries, level files and saves. Each read mirrors the write of
 * the same name in DataWriter.
 */
public final class DataReader extends DataInputStream {

    public DataReader(InputStream in) {
        super(in);
    }

    /** A short count, then the shorts. */
    public final short[] readShortArray() throws IOException {
        // The count is a signed short, so it can be at most 32767; a count of 0 gives an empty
        // array and reads nothing more.
        short[] values = new short[readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }
        return values;
    }

    /** The map as tiles[x][y], one column of shorts after another. */
    public final short[][] readTiles() throws IOException {
        // The column count is a signed byte, so there are at most 127 columns. Each column reads
        // its own count, so columns need not be the same length.
        short[][] tiles = new short[readByte()][];
        for (int x = 0; x < tiles.length; x++) {
            tiles[x] = readShortArray();
        }
        return tiles;
    }

    /** A short count, then each name as UTF. */
    public final String[] readLevelNames() throws IOException {
        String[] names = new String[readShort()];
        for (int i = 0; i < names.length; i++) {
            names[i] = readUTF();
        }
        return names;
    }
}
