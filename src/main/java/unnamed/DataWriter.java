/*
 * Encodes the level name list as a short count followed by each name in modified UTF-8, which is
 * the layout DataReader.readLevelNames reads back.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the game's data in the layout DataReader reads back.
 */
public final class DataWriter extends DataOutputStream {

    public DataWriter(OutputStream out) {
        super(out);
    }

    public final void writeLevelNames(String[] names) throws IOException {
        // The count goes out as a short, matching the signed short that readLevelNames reads
        // first.
        writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            writeUTF(names[i]);
        }
    }
}
