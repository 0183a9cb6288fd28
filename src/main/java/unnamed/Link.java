package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Link text (a href=...): underlined, filled with the highlight colour while selected; activating
 * it asks for href. With a target that names a div of the page, the answer goes into that div. A
 * link too long for its line is split into continuations (WrappedText.layout) that share its href
 * and its focus.
 */
public final class Link extends WrappedText implements Focusable
{
    public String href;
    public String target;
    public Page page;
    private Link first = this;
    private Link next;
    private boolean selected;

    public Link(String text, String href, Dialog host)
    {
        super(text, 1, host);
        this.href = href;
        style = 0x0000CC;
    }

    /** Colour as "#RRGGBB". */
    public final void setColor(String color)
    {
        style = GameConfig.parseColor(color);
    }

    public final void addContinuation(Link link)
    {
        link.first = first;
        link.next = next;
        next = link;
        link.href = href;
        link.target = target;
        link.page = page;
    }

    /** True for this link and its continuations. */
    public final boolean isPartOf(Object o)
    {
        return o instanceof Link && ((Link)o).first == first;
    }

    public final void select()
    {
        for (Link l = first; l != null; l = l.next)
            l.selected = true;
    }

    public final void deselect()
    {
        for (Link l = first; l != null; l = l.next)
            l.selected = false;
    }

    public final void activate()
    {
        if (target != null && page != null)
            page.overlay = (Block)page.namedElements.get(target);
        host.showMessage(href, 2);
    }

    public final void paint(Graphics g)
    {
        if (selected)
        {
            g.setColor(host.highlightColor);
            bounds.fill(g);
        }
        super.paint(g);
        g.setColor(style);
        g.drawLine(bounds.x + 2, bounds.y + bounds.height - 2, bounds.x + bounds.width - 3, bounds.y + bounds.height - 2);
    }
}
