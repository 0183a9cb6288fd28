package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image of a page (img). It is w x h when the page gives a size, else the image's own size
 * once it has arrived; the page is laid out again when it arrives.
 */
public class ImageItem extends Element
{
    public ImageRef image;
    private final int w;
    private final int h;
    private boolean loaded;

    public ImageItem(int w, int h, String src, Dialog host)
    {
        super(host);
        this.w = w;
        this.h = h;
    }

    public final void layout(int x, int y, int maxWidth)
    {
        bounds.setLocation(x, y);
        Image img = image == null ? null : image.image;
        loaded = img != null;
        bounds.setSize(w > 0 ? w : loaded ? img.getWidth() : 0, h > 0 ? h : loaded ? img.getHeight() : 0);
    }

    public boolean isDirty()
    {
        return !loaded && image != null && image.image != null;
    }

    /** The image centred in the bounds and clipped to them. */
    public void paint(Graphics g)
    {
        Image img = image == null ? null : image.image;
        if (img == null)
            return;
        PopupManager.begin(g);
        g.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.drawImage(img, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        PopupManager.end(g);
    }
}
