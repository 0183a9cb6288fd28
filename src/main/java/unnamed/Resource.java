package unnamed;

/**
 * A cache entry of ResourceManager for an object, view, sound or world: the bytes under a key
 * ("obj_12", "view_3", ...) with the version the server gave them.
 */
public final class Resource {

    private final String key;
    public byte[] data;
    public int version;
    /** Set when the data has not been written to the record store yet. */
    public boolean dirty;
    /** Time of the last read or write; removeStaleObjects drops entries unused for a while. */
    public long lastAccess;

    public Resource(String key) {
        this.key = key;
        lastAccess = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public byte[] getData() {
        lastAccess = System.currentTimeMillis();
        return data;
    }

    public void setData(byte[] data) {
        lastAccess = System.currentTimeMillis();
        this.data = data;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Writes key, version and data to the record store. */
    public void save() {
        if (data != null && AssetStore.write(key, version, data)) {
            dirty = false;
        }
    }
}
