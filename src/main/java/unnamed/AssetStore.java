package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The assets kept between runs: one record store "res" whose records hold a UTF key, an int
 * version and the data. The index key -> record id is read once, on first use.
 */
public final class AssetStore {

    public static final String STORE_NAME = "res";
    /** The entry read by the last findEntry that found its key. */
    public static Resource cache;
    private static RecordStore store;
    private static Hashtable index;

    private static void open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
        if (index == null) {
            Hashtable keys = new Hashtable();
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                keys.put(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF(), new Integer(id));
            }
            e.destroy();
            index = keys;
        }
    }

    /** Reads the stored entry of key into cache; null when the key is not stored. */
    public static synchronized Resource findEntry(String key) {
        try {
            open();
            Integer id = (Integer) index.get(key);
            if (id == null) {
                return null;
            }
            byte[] record = store.getRecord(id.intValue());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Resource entry = new Resource(in.readUTF());
            entry.version = in.readInt();
            entry.data = new byte[in.available()];
            in.readFully(entry.data);
            return cache = entry;
        } catch (Exception e) {
            return null;
        }
    }

    /** Stores data under key, replacing an older record of the key. */
    public static synchronized boolean write(String key, int version, byte[] data) {
        try {
            open();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + key.length() + 8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(version);
            out.write(data);
            out.close();
            byte[] record = bytes.toByteArray();
            Integer id = (Integer) index.get(key);
            if (id != null) {
                store.setRecord(id.intValue(), record, 0, record.length);
            } else {
                index.put(key, new Integer(store.addRecord(record, 0, record.length)));
            }
            return true;
        } catch (Exception e) {
            GameConfig.log("store " + key + ": " + e);
            return false;
        }
    }

    /** Records are written as they are saved; this closes the store so the host commits it. */
    public static synchronized void flush() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
        }
    }
}
