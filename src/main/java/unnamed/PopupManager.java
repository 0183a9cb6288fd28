package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.CMidlet;

/**
 * Shows server pages (Page) over the current scene and gives them the keys and the pointer while
 * one is shown. MainCanvas calls paint after the scene, and keyPressed / pointerPressed /
 * pointerDragged / pointerReleased first: they answer true when a page took the event. Pages left
 * by a link are kept for the back key unless they said act nocache.
 */
public final class PopupManager
{
    /** The page shown, or null. */
    public static Page page;
    /** True from a request for a page until its answer. */
    public static boolean loading;
    private static String pageText;
    private static final Vector history = new Vector();
    private static Dialog dialog;
    /** Focusable element under the cursor, framed when painted. */
    private static Element focus;
    private static int pressY;
    private static int lastY;
    private static boolean dragged;
    private static int clipX, clipY, clipW, clipH;

    public PopupManager()
    {
        dialog = new Dialog();
    }

    /** Once a frame: lays the page out again when an element changed size. */
    public final void update()
    {
        synchronized (PopupManager.class)
        {
            if (page != null)
            {
                page.relayout(false);
                Dialog.layoutDirty = false;
                page.updateOffsets();
            }
        }
    }

    /** A page answer: fills the block a link targeted, or replaces the shown page. */
    public static void showNotice(String text)
    {
        show(text, false);
    }

    public static void showPopup(String text)
    {
        show(text, false);
    }

    /** A message (a notice or an error) over the shown page, which the back key returns to. */
    public static void showMessage(String text)
    {
        show(text, true);
    }

    private static synchronized void show(String text, boolean message)
    {
        loading = false;
        if (text == null)
            return;
        if (!message && page != null && page.overlay != null)
        {
            fill(page.overlay, text);
            return;
        }
        // The page may close itself (act close) while it is built; then it is not shown.
        Page p;
        try
        {
            p = new Page(text, dialog);
        }
        catch (RuntimeException e)
        {
            // markup the page rules cannot take (e.g. a size that is not a number)
            GameConfig.log("page: " + e);
            p = new Page("<body>On parsing error</body>", dialog);
        }
        if (p.closed)
            return;
        if (page != null && (message || !page.noCache))
        {
            history.addElement(pageText);
            if (history.size() > 10)
                history.removeElementAt(0);
        }
        open(p, text);
    }

    private static void open(Page p, String text)
    {
        page = p;
        pageText = text;
        p.interactive = true;
        p.updateOffsets();
        focus = null;
        // the first focusable element that is on screen takes focus
        for (Enumeration e = p.getElements(); e.hasMoreElements();)
        {
            Element el = (Element)e.nextElement();
            if (el instanceof Focusable && p.control == null)
            {
                if (el.getTop() <= dialog.getHeight() - 50)
                {
                    p.moveView(el.getLeft(), el.getTop(), false);
                    p.activate(false);
                }
                break;
            }
        }
        focus = focusAt();
    }

    /** Replaces the content of a named block with the children of a page answer. */
    private static void fill(Block block, String text)
    {
        page.overlay = null;
        MarkupElement root;
        try
        {
            root = MarkupParser.parseElement(text);
        }
        catch (Exception e)
        {
            root = MarkupParser.parseElement("<body>" + text + "</body>");
        }
        block.children = null;
        block.childCount = 0;
        page.parseChildren(root.children, block);
        Dialog.layoutDirty = true;
    }

    /** Closes the page and forgets the pages behind it. */
    public static synchronized void dismiss()
    {
        page = null;
        pageText = null;
        focus = null;
        loading = false;
        history.removeAllElements();
    }

    private static void back()
    {
        if (history.isEmpty())
        {
            dismiss();
            return;
        }
        String text = (String)history.lastElement();
        history.removeElementAt(history.size() - 1);
        open(new Page(text, dialog), text);
    }

    private static int left()
    {
        return Dialog.margin + page.offsetX;
    }

    private static int top()
    {
        return Dialog.margin + page.offsetY;
    }

    /** Paints the page in its panel, the focus frame and the soft-key bar. */
    public static synchronized void paint(Graphics g)
    {
        Page p = page;
        if (p == null)
            return;
        int x = left();
        int y = top();
        int w = p.view.width;
        int h = p.view.height;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(p.bgColor);
        g.fillRect(x - 3, y - 3, w + 6, h + 6);
        g.setColor(0x808080);
        g.drawRect(x - 4, y - 4, w + 7, h + 7);
        g.translate(x, y);
        g.clipRect(0, 0, w, h);
        p.paint(g);
        if (focus != null && p.control == null)
        {
            g.setColor(dialog.highlightColor);
            g.drawRect(focus.bounds.x, focus.bounds.y, focus.bounds.width - 1, focus.bounds.height - 1);
        }
        g.translate(-x, -y);
        g.setClip(cx, cy, cw, ch);
        int bar = Dialog.barHeight();
        int barY = MainCanvas.height - bar;
        TextLayout font = Dialog.getFont(0);
        g.setColor(0);
        g.fillRect(0, barY, MainCanvas.width, bar);
        font.setBold(false);
        font.setColor(0xFFFFFF);
        if (!history.isEmpty())
            font.drawString(Dialog.backLabel, 3, barY + 2, 0, g);
        font.drawString(Dialog.closeLabel, MainCanvas.width - 3, barY + 2, 2, g);
        if (loading)
            font.drawString(Dialog.loadingLabel, MainCanvas.width / 2, barY + 2, 1, g);
    }

    /**
     * A key while a page is shown: left soft key back, right soft key close, arrows move the
     * focus (or scroll), fire clicks.
     */
    public static synchronized boolean keyPressed(int keyCode)
    {
        if (page == null)
            return false;
        Dialog.inputMode = 0;
        int action = 0;
        try
        {
            action = CMidlet.Canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            // a key without a game action
        }
        if (keyCode == -6)
            back();
        else if (keyCode == -7)
            dismiss();
        else if (action == Canvas.UP)
            move(0, -1);
        else if (action == Canvas.DOWN)
            move(0, 1);
        else if (action == Canvas.LEFT)
            move(-1, 0);
        else if (action == Canvas.RIGHT)
            move(1, 0);
        else if (action == Canvas.FIRE)
            page.activate(true);
        if (page != null)
            focus = focusAt();
        return true;
    }

    public static synchronized boolean pointerPressed(int x, int y)
    {
        if (page == null)
            return false;
        Dialog.inputMode = 1;
        pressY = lastY = y;
        dragged = false;
        if (y < MainCanvas.height - Dialog.barHeight())
        {
            page.pointerPress(x - left(), y - top(), false);
            focus = focusAt();
        }
        return true;
    }

    /** Dragging scrolls the page; the release after a drag clicks nothing. */
    public static synchronized boolean pointerDragged(int x, int y)
    {
        if (page == null)
            return false;
        if (Math.abs(y - pressY) > 8)
            dragged = true;
        if (dragged)
        {
            scroll(lastY - y);
            lastY = y;
        }
        return true;
    }

    /** A tap clicks what it hits; on the soft-key bar, its left third is back, its right third close. */
    public static synchronized boolean pointerReleased(int x, int y)
    {
        if (page == null)
            return false;
        Dialog.inputMode = 2;
        if (y >= MainCanvas.height - Dialog.barHeight())
        {
            if (x < MainCanvas.width / 3)
                back();
            else if (x > MainCanvas.width * 2 / 3)
                dismiss();
        }
        else if (!dragged)
        {
            // a carousel activates on the release over the item the press selected
            page.pointerPress(x - left(), y - top(), page.control == null);
        }
        if (page != null)
            focus = focusAt();
        return true;
    }

    /**
     * Moves the focus one step: up and down to the nearest focusable element above or below the
     * cursor that is within half a view of it (else the page scrolls half a view), left and right
     * to the previous or next one in document order. A carousel takes the steps itself.
     */
    private static void move(int dx, int dy)
    {
        Page p = page;
        if (p.control != null)
        {
            p.moveView(dx, dy, false);
            return;
        }
        if (dx != 0 && focus == null)
        {
            dy = dx;
            dx = 0;
        }
        int cx = p.cursor.x - p.view.x;
        int cy = p.cursor.y - p.view.y;
        // from a focused element (the cursor may lie inside it after a tap) the steps count from its top
        int fy = focus != null ? focus.bounds.y : cy;
        int h = p.view.height;
        Element best = null;
        Element prev = null;
        boolean after = false;
        for (Enumeration e = p.getElements(); e.hasMoreElements();)
        {
            Element el = (Element)e.nextElement();
            if (!(el instanceof Focusable))
                continue;
            int y = el.bounds.y;
            // the focused element (a link with its continuations) is no step of its own
            boolean self = el == focus || focus instanceof Link && ((Link)focus).isPartOf(el);
            if (dx != 0)
            {
                if (self)
                {
                    if (dx < 0)
                    {
                        best = prev;
                        break;
                    }
                    after = true;
                }
                else if (after)
                {
                    best = el;
                    break;
                }
                else
                    prev = el;
            }
            else if (!self && (dy > 0 ? y > fy && y < h + h / 2 && (best == null || y < best.bounds.y)
                    : y < fy && y > -h / 2 && (best == null || y > best.bounds.y)))
            {
                best = el;
            }
        }
        if (best != null)
        {
            // Page.moveView would hit-test before it shifts the elements, so focus comes after.
            p.moveView(best.bounds.x - cx, best.bounds.y - cy, false);
            // the view follows the cursor (the element's corner): scroll the rest into view too
            int below = Math.min(best.bounds.y + best.bounds.height - h, best.bounds.y);
            if (below > 0)
            {
                scroll(below);
                p.cursor.setLocation(p.view.x + best.bounds.x, p.view.y + best.bounds.y);
            }
            p.activate(false);
        }
        else if (dy != 0)
        {
            scroll(dy * h / 2);
            p.activate(false);
        }
    }

    /** Scrolls the view by dy: the cursor goes to the view edge plus dy, and the view follows. */
    private static void scroll(int dy)
    {
        Page p = page;
        if (dy == 0 || p.control != null)
            return;
        p.moveView(0, dy + (dy < 0 ? p.view.y - p.cursor.y : p.view.y + p.view.height - 1 - p.cursor.y), false);
    }

    /** The innermost focusable element under the cursor. */
    private static Element focusAt()
    {
        Page p = page;
        int cx = p.cursor.x - p.view.x;
        int cy = p.cursor.y - p.view.y;
        Element hit = null;
        for (Enumeration e = p.getElements(); e.hasMoreElements();)
        {
            Element el = (Element)e.nextElement();
            if (el instanceof Focusable && el.bounds.containsPoint(cx, cy))
                hit = el;
        }
        return hit;
    }

    /** Keeps the clip; end restores it (drawBox clips to its inside in between). */
    public static void begin(Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static void end(Graphics g)
    {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** A text field: white, framed in the highlight colour when selected; clips to its inside. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean selected)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(selected ? dialog.highlightColor : 0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        if (selected)
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.clipRect(x + 2, y + 2, w - 4, h - 4);
    }

    /** Sets up the graphics for an element's own background (solid strokes, white). */
    public static void drawBackground(Graphics g)
    {
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(0xFFFFFF);
    }

    /** A drop-down field: white, framed, with an arrow at its right end. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x808080);
        g.drawRect(x, y, w - 1, h - 1);
        int ax = x + w - 12;
        int ay = y + h / 2 - 2;
        g.fillTriangle(ax, ay, ax + 8, ay, ax + 4, ay + 5);
    }
}
