package unnamed;

/**
 * An image with an href (img href=...): activating it asks for that page. PopupManager frames it
 * while it has the focus.
 */
public class ImageLink extends ImageItem implements Focusable
{
    public String href;

    public ImageLink(int w, int h, String src, Dialog host)
    {
        super(w, h, src, host);
    }

    public final void select()
    {
    }

    public final void deselect()
    {
    }

    public final void activate()
    {
        host.showMessage(href, 2);
    }
}
