package unnamed;

import javax.microedition.lcdui.Image;

/**
 * ResourceManager's image entry: the image under a key ("img_7" or a URL), its size and, until it
 * is saved, the encoded bytes it was decoded from. Views take it with getImage() and give it back
 * with release(); an entry nobody holds is unused and cleanImages drops it from the cache.
 */
public final class ImageRef {

    private final String key;
    public Image image;
    /** Drawn instead of image when set and the view draws untransformed. */
    public Image altImage;
    public int width;
    public int height;
    /** Max(width, height): AnimatedView skips an image whose anchor is this far off screen. */
    public int radius;
    public int priority;
    /** Set when the encoded bytes have not been written to the record store yet. */
    public boolean dirty;
    public boolean unused;
    private byte[] bytes;
    private int refs;

    public ImageRef(String key) {
        this.key = key;
    }

    /** An entry for an image that is already made (an image of the MIDlet's jar). */
    public ImageRef(int id, Image image) {
        this("img_" + id);
        setImage(image);
    }

    public String getKey() {
        return key;
    }

    /** Decodes PNG (or other) bytes; keepBytes keeps them for save(). False when they do not decode. */
    public boolean decode(byte[] data, boolean keepBytes) {
        try {
            setImage(Image.createImage(data, 0, data.length));
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
        bytes = keepBytes ? data : null;
        return true;
    }

    /** Takes an image already decoded (its bytes are not kept). */
    public void setImage(Image img) {
        image = img;
        width = img.getWidth();
        height = img.getHeight();
        radius = Math.max(width, height);
    }

    /** Writes the bytes kept by decode to the record store, then lets them go. */
    public void save() {
        if (bytes != null && AssetStore.write(key, priority, bytes)) {
            bytes = null;
        }
        dirty = bytes != null;
    }

    /** Takes a reference to this entry for a view. */
    public ImageRef getImage() {
        refs++;
        unused = false;
        return this;
    }

    /** Gives a reference back; with none left the entry is unused. The image itself stays. */
    public void release() {
        if (refs > 0) {
            refs--;
        }
        unused = refs == 0;
    }
}
