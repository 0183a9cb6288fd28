package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A node of a page's element tree. The plain element is a box (table, tr, td and the page root)
 * that flows its children into lines like inline HTML: a child goes on the current line while it
 * fits and starts a new one when it does not or when it carries a line break. Bounds are kept in
 * view coordinates: Page shifts the whole tree with moveBy when the view scrolls.
 */
public class Element
{
    public Rect bounds = new Rect();
    public Element[] children;
    public int childCount;
    /** The wanted width (0: the width given by the parent). */
    public int width;
    /** Horizontal alignment of the lines inside (0 left, 1 center, 2 right). */
    public int align;
    /** Place inside the line this element sits on (0 top, 1 center, 2 bottom). */
    public int valign;
    public boolean hasBorder;
    public int borderColor;
    private boolean hasBackground;
    private int backgroundColor;
    private boolean lineBreak;
    public Dialog host;
    public Element parent;

    public Element(Dialog host)
    {
        this.host = host;
    }

    public final void addChild(Element child)
    {
        insertAt(childCount, child);
    }

    /** Puts child right behind after (at the end when after is not a child). */
    public final void insertAfter(Element after, Element child)
    {
        int i = 0;
        while (i < childCount && children[i] != after)
            i++;
        insertAt(i < childCount ? i + 1 : childCount, child);
    }

    private void insertAt(int index, Element child)
    {
        if (children == null || childCount == children.length)
        {
            Element[] grown = new Element[childCount + 4];
            if (children != null)
                System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        System.arraycopy(children, index, children, index + 1, childCount - index);
        children[index] = child;
        childCount++;
        child.parent = this;
    }

    /** This element starts a new line. */
    public final void setLineBreak()
    {
        lineBreak = true;
    }

    public final void setBorderColor(int color)
    {
        hasBorder = true;
        borderColor = color;
    }

    public final void setBackgroundColor(int color)
    {
        hasBackground = true;
        backgroundColor = color;
    }

    /**
     * Flows the children inside maxWidth (or the own width when set). An element without width
     * shrinks to its lines, and one without width and children keeps its preset size (a spacer).
     * The root (no parent) keeps the place the view has scrolled it to.
     */
    public void layout(int x, int y, int maxWidth)
    {
        if (parent == null)
        {
            x = bounds.x;
            y = bounds.y;
        }
        bounds.setLocation(x, y);
        int n = children == null ? 0 : childCount;
        if (n == 0 && width == 0)
            return;
        int w = width > 0 ? width : maxWidth > 0 ? maxWidth : Dialog.getViewWidth();
        if (maxWidth > 0 && w > maxWidth)
            w = maxWidth;
        // The border is drawn on the edge, so percentages of the width still add up.
        int lineY = y;
        int lineX = 0;
        int lineHeight = 0;
        int lineStart = 0;
        int used = 0;
        // childCount is read on every pass: a text that does not fit inserts its tail behind it.
        for (int i = 0; i < childCount; i++)
        {
            Element child = children[i];
            if (lineX > 0 && (child.lineBreak || child.width > w - lineX))
            {
                finishLine(lineStart, i, w - lineX, lineHeight);
                lineY += lineHeight;
                used = Math.max(used, lineX);
                lineX = lineHeight = 0;
                lineStart = i;
            }
            child.layout(x + lineX, lineY, w - lineX);
            // A text that could not break inside the rest of the line came out as a narrow column
            // taller than the line: it starts the next line instead.
            if (lineX > 0 && (child.bounds.width > w - lineX || child instanceof WrappedText && child.bounds.height > lineHeight))
            {
                finishLine(lineStart, i, w - lineX, lineHeight);
                lineY += lineHeight;
                used = Math.max(used, lineX);
                lineX = lineHeight = 0;
                lineStart = i;
                child.layout(x, lineY, w);
            }
            lineX += child.bounds.width;
            lineHeight = Math.max(lineHeight, child.bounds.height);
        }
        used = Math.max(used, lineX);
        if (width == 0)
        {
            // shrink to the widest line
            w = used;
        }
        finishLine(lineStart, childCount, w - lineX, lineHeight);
        bounds.setSize(w, lineY + lineHeight - y);
    }

    /** Aligns the children from..to-1 of one line: free pixels by align, each child by its valign. */
    private void finishLine(int from, int to, int free, int lineHeight)
    {
        // a shrunk element is as wide as its lines, so only a fixed width aligns
        int dx = width == 0 || free <= 0 ? 0 : align == 1 ? free / 2 : align == 2 ? free : 0;
        for (int i = from; i < to; i++)
        {
            Element child = children[i];
            int room = lineHeight - child.bounds.height;
            int dy = child.valign == 1 ? room / 2 : child.valign == 2 ? room : 0;
            if (dx != 0 || dy != 0)
                child.moveBy(dx, dy);
        }
    }

    /** Background, border, then the children that meet the clip. */
    public void paint(Graphics g)
    {
        if (hasBackground)
        {
            g.setColor(backgroundColor);
            bounds.fill(g);
        }
        if (hasBorder)
        {
            g.setColor(borderColor);
            g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        int n = children == null ? 0 : childCount;
        for (int i = 0; i < n; i++)
        {
            Rect b = children[i].bounds;
            if (b.intersects(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()))
                children[i].paint(g);
        }
    }

    /** True when the page needs a new layout: a text was edited or something below changed size. */
    public boolean isDirty()
    {
        if (Dialog.layoutDirty)
            return true;
        int n = children == null ? 0 : childCount;
        for (int i = 0; i < n; i++)
            if (children[i].isDirty())
                return true;
        return false;
    }

    /** Adds all elements below this one, in document order. */
    public final void collectElements(Vector out)
    {
        int n = children == null ? 0 : childCount;
        for (int i = 0; i < n; i++)
        {
            out.addElement(children[i]);
            children[i].collectElements(out);
        }
    }

    /**
     * The element under the point of r: the first Focusable on the way down, else the deepest
     * element; null when no child holds the point.
     */
    public final Element findAt(Rect r)
    {
        int n = children == null ? 0 : childCount;
        for (int i = 0; i < n; i++)
        {
            Element child = children[i];
            if (child.bounds.containsPoint(r.x, r.y))
            {
                if (child instanceof Focusable)
                    return child;
                Element inner = child.findAt(r);
                return inner != null ? inner : child;
            }
        }
        return null;
    }

    /** Moves this element and everything below it. */
    public final void moveBy(int dx, int dy)
    {
        bounds.move(dx, dy);
        int n = children == null ? 0 : childCount;
        for (int i = 0; i < n; i++)
            children[i].moveBy(dx, dy);
    }

    public final int getContentHeight()
    {
        return bounds.height;
    }

    public final int getTop()
    {
        return bounds.y;
    }

    public final int getLeft()
    {
        return bounds.x;
    }
}
