package unnamed;

import java.util.Vector;

/**
 * A page of a carousel (2ddir): its DirectoryItem children flow as a list or grid, one of them is
 * selected, and the list scrolls to keep the selected one inside the rowY pixels it is given.
 */
public final class DirectoryPanel extends Element
{
    public Vector items = new Vector();
    public int selectedIndex;
    /** Height available below the carousel header. */
    public int rowY;

    public DirectoryPanel(Element parent, Dialog host)
    {
        super(host);
    }

    public final void layout(int x, int y, int maxWidth)
    {
        super.layout(x, y, maxWidth);
        items.removeAllElements();
        for (int i = 0; i < childCount; i++)
        {
            if (children[i] instanceof DirectoryItem)
                items.addElement(children[i]);
        }
        if (selectedIndex < items.size())
            ((Focusable)items.elementAt(selectedIndex)).select();
    }

    /** Moves the selection by step items, clamped to the list. */
    public final void moveCursor(int step)
    {
        if (items.isEmpty())
            return;
        ((Focusable)items.elementAt(selectedIndex)).deselect();
        selectedIndex = Math.max(0, Math.min(items.size() - 1, selectedIndex + step));
        Element item = (Element)items.elementAt(selectedIndex);
        ((Focusable)item).select();
        int below = item.bounds.y + item.bounds.height - (bounds.y + rowY);
        int above = bounds.y - item.bounds.y;
        int dy = below > 0 ? -below : above > 0 ? above : 0;
        for (int i = 0; i < childCount; i++)
            children[i].moveBy(0, dy);
    }

    public final void activate()
    {
        if (selectedIndex < items.size())
            ((Focusable)items.elementAt(selectedIndex)).activate();
    }
}
