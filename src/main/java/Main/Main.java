/*
 * Holds the MIDlet entry point and the static helpers the rest of the game uses for packed
 * resources, saved data and random numbers. Resource reads go through openEntry, which loads the
 * whole of /resources.bin into memory once and positions a fresh reader at one entry. loadString,
 * readBytes, readStrings and loadImage build on it, and readBytes depends on the shared
 * recordLength that the preceding openEntry sets. Saved data lives in three record stores, and
 * MenuScreen's static fields are both the source and the target of most of those reads and writes.
 */
package Main;

import com.sincetimes.billing.midp.TrialOnLaunches;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.DataReader;
import unnamed.DataWriter;
import unnamed.GameCanvas;
import unnamed.MenuScreen;

public class Main extends MIDlet {

	private static boolean isMasTrialStarted = false;
	/**
	 * The entry count from the file header. openEntry returns null for indexes at or above it.
	 */
	private static int count;
    /**
     * Everything after the two header ints: the offset table followed by all entries.
     */
    private static byte[] data;
    private static boolean loaded;
    /**
     * Overwritten by every openEntry call that gets past its index check.
     */
    public static int recordLength;

    protected void startApp() throws MIDletStateChangeException {
        // The static flag makes the trial check run only on the first start, so a resume after
        // pause skips it. A failed check destroys the MIDlet before startAppAfterTrial runs.
        if (!isMasTrialStarted) {
            if (!TrialOnLaunches.checkOnLaunchesBilling(this)) {
                notifyDestroyed();
                return;
            }
            isMasTrialStarted = true;
        }
        startAppAfterTrial();
    }

    public final void startAppAfterTrial() throws MIDletStateChangeException {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

	public Main() {
		new GameCanvas(this);
	}

	/**
	 * Entry i holds the image's resource path as a UTF-8 string. Returns null if the path or the
	 * image cannot be loaded.
	 */
	public static final Image loadImage(int i) {
        try {
            // loadString caches, so the path text is decoded only once. A null path makes
            // createImage throw, which is caught and turned into null.
            String fileName = loadString(i);
            return Image.createImage(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Positions a reader at the start of resource entry i. The resource data begins
     * with a table of entry offsets, followed by the entries themselves.
     */
    public static final DataReader openEntry(int i) {
        // The table holds count + 1 offsets of 4 bytes each, relative to the end of the table;
        // entry i spans offset[i] to offset[i + 1]. The index loads on first use and is retried on
        // every call while loading fails, in which case null is returned.
        if (!loaded) {
            loadResourceIndex();
        }
        DataReader dataReader = null;
        try {
            // A fresh stream over the in-memory data on each call, so readers are independent and
            // need no rewinding. If loading failed, data is null and the constructor throws, which
            // gives null.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dataReader = new DataReader(bais);
            // Only the upper bound is checked. Entry i reads offset[i] and offset[i + 1], and both
            // exist for any i below count.
            if (i >= count) {
                return null;
            }
            dataReader.skip(i * 4);
            int dataOffset = dataReader.readInt();
            int dataLenght = dataReader.readInt();
            // readBytes uses this shared value, so it must be read before the next openEntry call.
            // Example: offsets 10 and 25 give 15 bytes.
            recordLength = dataLenght - dataOffset;
            // After the two reads the position is (i + 2) * 4, so this skip lands on (count + 1) *
            // 4 + offset[i]. With count 3 and i 1, that is 16 + offset[1].
            dataReader.skip(dataOffset + (count - i - 1) * 4);
            return dataReader;
        } catch (Exception e) {
            return null;
        }
    }

	private static void loadResourceIndex() {
		DataReader dataReader = null;
		try {
			InputStream inputStream = Main.class.getResourceAsStream("/resources.bin");
			if (inputStream == null) {
				return;
			}
			dataReader = new DataReader(inputStream);
			// count and the body length come from the two header ints that ResourceBuilder writes.
			count = dataReader.readInt();
			int dataLenght = dataReader.readInt();
			data = new byte[dataLenght];
			dataReader.readFully(data);
			// Set only after a full read, so a missing or short file leaves it false.
			loaded = true;
		} catch (Exception e) {
		} finally {
			try {
				// When the resource is absent, dataReader is still null here, and the resulting
				// exception is absorbed by the empty catch.
				dataReader.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Entry layout is a short string count, then for each string a short byte length and UTF-8
	 * bytes. recordLength is not used here. Any read error returns null, not a partial array.
	 */
	public static final String[] readStrings(int i) {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = openEntry(i);
			if (dataInputStream == null) {
				return null;
			}
			// The count and lengths are read as the shorts ResourceBuilder writes for string
			// arrays.
			int dataLenght = dataInputStream.readShort();
			String[] strings = new String[dataLenght];
			for (int arrayIndex = 0; arrayIndex < dataLenght; arrayIndex++) {
				int length = dataInputStream.readShort();
				byte[] data = new byte[length];
				dataInputStream.readFully(data);
				strings[arrayIndex] = new String(data, "UTF-8");
			}
			return strings;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Results are cached by index for the life of the process. A failed read returns null and is
	 * not cached, so it is retried next time.
	 */
	public static final String loadString(int i) {
		try {
			// Keys are boxed Integers because Hashtable stores objects. Equal Integer values
			// match, so a new box finds an earlier entry.
			String string = (String)stringCache.get(new Integer(i));
			if (string != null) {
				return string;
			}
			// A null from readBytes makes the String constructor throw into the catch, so null is
			// never cached.
			string = new String(readBytes(i), "UTF-8");
			stringCache.put(new Integer(i), string);
			return string;
		} catch (Exception e) {
			return null;
		}
	}

	public static final byte[] readBytes(int i) {
		DataInputStream dataInputStream = null;
		try {
			dataInputStream = openEntry(i);
			if (dataInputStream == null) {
				return null;
			}
			// The whole entry is read. An entry of zero length gives an empty array rather than
			// null.
			byte[] data = new byte[recordLength];
			dataInputStream.readFully(data);
			dataInputStream.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

    public static final String timestamp() {
		Calendar calendar = Calendar.getInstance();
		// The month is zero-based. Example: 7 March at 09:05:03 gives "07.03 09:05:03".
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH) + 1;
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		return new StringBuffer().append(twoDigits(day)).append(".").append(twoDigits(month)).append(" ").append(twoDigits(hour)).append(":").append(twoDigits(minute)).append(":").append(twoDigits(second)).toString();
	}

	/**
	 * Pads a single digit with a leading zero. Values of 10 and up, and negatives, print
	 * unchanged.
	 */
	private static String twoDigits(int value) {
		if (value < 10)
			return new StringBuffer().append("0").append(value).toString();
		return new StringBuffer().append("").append(value).toString();
	}

	/**
	 * Null is ignored and close errors are swallowed, so this can sit in finally blocks.
	 */
	public static final void closeStore(RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
				return;
			}
		} catch (Exception e) {
		}
	}

	public static final void deleteSaveGame() {
		try {
			// Removes the headers and every slot at once. A missing store throws, and the
			// exception is ignored.
			RecordStore.deleteRecordStore("SHSaveGame");
		} catch (Exception e) { }
	}

	/**
	 * Slot i lives in record i + 4, after the three header records. A missing store or record
	 * gives null rather than an exception.
	 */
	public static final byte[] readSaveRecord(int i) {
		RecordStore recordStore = null;
		byte[] data = null;
		try {
			// Opened without create, so a missing store throws and the method returns null.
			recordStore = RecordStore.openRecordStore("SHSaveGame", false);
			int numRecords = recordStore.getNumRecords();
			if (numRecords <= 1 || i + 1 >= recordStore.getNumRecords()) {
				return data;
			}
			data = recordStore.getRecord(i + 4);
			return data;
		} catch (Exception e) {
			return data;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Creates the store if it is absent and loads the header records into MenuScreen. Returns the
	 * slot count, which is records minus three: an empty store gives -3, and any error gives -1.
	 */
	public static final int openSaveStore() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SHSaveGame", true);
			// Refreshed here and after each save, and it stays -1 until a store has opened.
			freeSpace = recordStore.getSizeAvailable();
			if (recordStore.getNumRecords() > 0) {
				// Record 4 is read first, so a store with headers but no slot throws here and
				// returns -1.
				DataReader dataReader = new DataReader(new ByteArrayInputStream(recordStore.getRecord(4)));
				// More than five bytes left unread in record 4 sets slotsNeedInit.
				MenuScreen.slotsNeedInit = dataReader.available() > 5;
				dataReader = new DataReader(new ByteArrayInputStream(recordStore.getRecord(1)));
				MenuScreen.levelNames = dataReader.readLevelNames();
				MenuScreen.unlockFlags = recordStore.getRecord(2);
				MenuScreen.levelOrder = recordStore.getRecord(3);
			}
			return recordStore.getNumRecords() - 3;
		} catch (Exception e) {
			return -1;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * The header records are written or overwritten on every save. On the first write they are
	 * added in order so they get IDs 1, 2 and 3, the IDs openSaveStore reads back.
	 */
	public static final void writeSaveRecord(int i, byte[] saveData) {
		RecordStore recordStore = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataWriter dataWriter = new DataWriter(byteArrayOutputStream);
			// Level names are serialised before the store opens, so an error there leaves the
			// store untouched.
			dataWriter.writeLevelNames(MenuScreen.levelNames);
			recordStore = RecordStore.openRecordStore("SHSaveGame", true);
			if (recordStore.getNumRecords() == 0) {
				// toByteArray builds a new array on each call. The second copy only supplies the
				// length.
				recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
				recordStore.addRecord(MenuScreen.unlockFlags, 0, MenuScreen.unlockFlags.length);
				recordStore.addRecord(MenuScreen.levelOrder, 0, MenuScreen.levelOrder.length);
			} else {
				recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
				recordStore.setRecord(2, MenuScreen.unlockFlags, 0, MenuScreen.unlockFlags.length);
				recordStore.setRecord(3, MenuScreen.levelOrder, 0, MenuScreen.levelOrder.length);
			}
			// Overwrites record i + 4 when it exists, else appends the next ID. Example: with 5
			// records, i 0 and 1 overwrite records 4 and 5, and i 2 appends record 6.
			if (recordStore.getNumRecords() <= 3 || i + 3 >= recordStore.getNumRecords()) {
				recordStore.addRecord(saveData, 0, saveData.length);
			} else {
				recordStore.setRecord(i + 4, saveData, 0, saveData.length);
			}
			freeSpace = recordStore.getSizeAvailable();
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Records 1 to 4 hold text. Any failure, including a missing store or a parse error, rewrites
	 * the current values through saveUserInfo.
	 */
	public static final void loadUserInfo() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SHUserInfo", false);
			if (recordStore.getNumRecords() > 0) {
				// Records 1 to 4 are parsed back from text. Record 2 replaces saveFileName only
				// when getRecord returns data, so an empty record keeps the current name.
				MenuScreen.lastSelected = Integer.parseInt(new String(recordStore.getRecord(1)));
				if (recordStore.getRecord(2) != null)
					MenuScreen.saveFileName = new String(recordStore.getRecord(2));
				MenuScreen.selectedLevel = Short.parseShort(new String(recordStore.getRecord(3)));
				MenuScreen.currentLevel = Short.parseShort(new String(recordStore.getRecord(4)));
			}
		} catch (Exception e) {
			// The fallback writes the values already in MenuScreen, so a missing store is created
			// holding them.
			saveUserInfo();
		} finally {
			closeStore(recordStore);
		}
	}

	private static void deleteStore(String str) {
		try {
			RecordStore.deleteRecordStore(str);
		} catch (Exception e) {
		}
	}

	public static final void saveUserInfo() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("SHUserInfo", true);
            // An existing store is updated at IDs 1 to 4. Otherwise the four records are added in
            // the same order so that they receive those IDs.
            if (recordStore.getNumRecords() > 0) {
                // Values are stored as decimal text in the platform default encoding, which
                // loadUserInfo's new String decodes the same way.
                recordStore.setRecord(1, (new StringBuffer()).append("").append(MenuScreen.lastSelected).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.lastSelected).toString().getBytes().length);
                // StringBuffer appends a null saveFileName as the text "null", which loadUserInfo
                // then reads back as that text.
                recordStore.setRecord(2, (new StringBuffer()).append("").append(MenuScreen.saveFileName).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.saveFileName).toString().getBytes().length);
                recordStore.setRecord(3, (new StringBuffer()).append("").append(MenuScreen.selectedLevel).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.selectedLevel).toString().getBytes().length);
                recordStore.setRecord(4, (new StringBuffer()).append("").append(MenuScreen.currentLevel).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.currentLevel).toString().getBytes().length);
            } else {
                recordStore.addRecord((new StringBuffer()).append("").append(MenuScreen.lastSelected).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.lastSelected).toString().getBytes().length);
                recordStore.addRecord((new StringBuffer()).append("").append(MenuScreen.saveFileName).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.saveFileName).toString().getBytes().length);
                recordStore.addRecord((new StringBuffer()).append("").append(MenuScreen.selectedLevel).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.selectedLevel).toString().getBytes().length);
                recordStore.addRecord((new StringBuffer()).append("").append(MenuScreen.currentLevel).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.currentLevel).toString().getBytes().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(recordStore);
        }
    }

	/**
	 * Records 1 to options.length hold options, and the next ones hold unlockedFlags, in that
	 * order. Any text other than "true" reads as false, and a failure writes the current values
	 * back.
	 */
	public static final void loadOptions() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("SHOptions", false);
			if (recordStore.getNumRecords() > 0) {
				for (int i = 0; i < options.length; i++) {
					// Records are read by position, so the lengths of options and unlockedFlags
					// must match what was saved. A store with fewer records throws, and
					// saveOptions then rewrites it.
					options[i] = "true".equals(new String(recordStore.getRecord(i + 1)));
				}
				for (int i = 0; i < MenuScreen.unlockedFlags.length; i++) {
					MenuScreen.unlockedFlags[i] = "true".equals(new String(recordStore.getRecord(options.length + i + 1)));
				}
			}
		} catch (Exception e) {
			saveOptions();
		} finally {
			closeStore(recordStore);
		}
	}

	public static final void saveOptions() {
		RecordStore recordStore = null;
		try {
			// Deleting first makes record IDs restart at 1, matching the positions loadOptions
			// reads.
			deleteStore("SHOptions");
			recordStore = RecordStore.openRecordStore("SHOptions", true);
			for (int i = 0; i < options.length; i++) {
				// Booleans are stored as the text "true" or "false", the form loadOptions compares
				// against.
				recordStore.addRecord((new StringBuffer()).append("").append(options[i]).toString().getBytes(), 0, (new StringBuffer()).append("").append(options[i]).toString().getBytes().length);
			}
			for (int i = 0; i < MenuScreen.unlockedFlags.length; i++) {
				recordStore.addRecord((new StringBuffer()).append("").append(MenuScreen.unlockedFlags[i]).toString().getBytes(), 0, (new StringBuffer()).append("").append(MenuScreen.unlockedFlags[i]).toString().getBytes().length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * iMax is a span, not an upper bound, so the result lies in iMin to iMin + iMax - 1. Example:
	 * (5, 3) gives 5, 6 or 7. A non-positive iMax returns iMin.
	 */
	public static final int randomInRange(int iMin, int iMax) {
		// The remainder keeps the sign of nextInt, and Math.abs folds negatives back into 0 to
		// iMax - 1.
		if (iMax > 0)
			return iMin + Math.abs(random.nextInt() % iMax);
		return iMin;
	}

	public static final void setSeed(long seed) {
		// Reseeding the shared generator makes the following randomInRange calls repeat for the
		// same seed.
		random.setSeed(seed);
	}

	public static byte state = 0;
	/**
	 * Three flags, each saved by saveOptions as its own record.
	 */
	public static boolean[] options = { true, true, true };
	public static final int[] levelFiles = {
		260, 261, 262, 263, 264, 265, 266,
		267, 268, 269, 270, 271, 272
	};
	private static Random random = new Random();
	/**
	 * Filled by loadString and never cleared, so it holds every string loaded for the life of the
	 * process.
	 */
	private static Hashtable stringCache = new Hashtable();
	public static int freeSpace = -1;
	public static Display display;

}
