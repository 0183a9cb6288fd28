package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An image with an href (img href=...): activating it asks for that page.
 */
public class ImageLink extends ImageItem implements Focusable
{
    public String href;

    public ImageLink(int w, int h, String src, Dialog host)
    {
        super(w, h, src, host);
    }

    private boolean focused;

    public final void select()
    {
        focused = true;
    }

    public final void deselect()
    {
        focused = false;
    }

    /** The image, framed in the highlight colour while it has the focus. */
    public void paint(Graphics g)
    {
        super.paint(g);
        if (focused)
        {
            g.setColor(host.highlightColor);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
    }

    public final void activate()
    {
        host.showMessage(href, 2);
    }
}
