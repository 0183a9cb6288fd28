/*
 * A dialog element that wraps its text into lines for the font at fontIndex and sizes its bounds
 * to fit, with two pixels of padding. With a child element, the first lines sit beside the child
 * and later lines run at full width. Without one, text too wide for the row is cut at a break
 * character and the rest moves into a new element inserted after this one. paint draws the lines
 * bottom-aligned in bounds. layout must run before paint, since lines stays null until then.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WrappedText extends Element
{
    private String text;
    private String[] lines;
    public int style;
    private int fontIndex;
    private boolean highlighted = false;
    /**
     * The number of lines drawn beside children[0] and shifted by textOffset; it stays 0 when
     * there is no child.
     */
    private int visibleLines;
    private int textOffset;
    private int padding = 2;
    private int doublePadding;

    public WrappedText(String content, int font, Dialog dlg)
    {
        super(dlg);
        // A padding of 2 gives a doublePadding of 4.
        doublePadding = padding << 1;
        text = content;
        fontIndex = font;
        style = 0;
    }

    /**
     * Switches drawing to bold and to font 2.
     */
    public final void highlight()
    {
        highlighted = true;
        fontIndex = 2;
    }

    public final void layout(int x, int y, int maxWidth)
    {
        TextLayout fontObj = Dialog.getFont(fontIndex);
        bounds.setLocation(x, y);
        // The usable width excludes padding on both sides; for example, maxWidth 104 leaves 100.
        int w = maxWidth - doublePadding;
        if (childCount > 0)
        {
            children[0].layout(x + padding, y + padding, w);
            textOffset = children[0].bounds.width + padding;
            // One line more than the child's height holds: a child height of 30 and a font height
            // of 12 give 1 + 2 = 3 lines.
            visibleLines = 1 + children[0].bounds.height / fontObj.getHeight();
            Vector tmp = new Vector();
            int remaining = w - textOffset;
            String[] wrapped = fontObj.wrap(text, remaining, visibleLines);
            visibleLines = Math.min(visibleLines, wrapped.length);
            for (int i = 0; i < visibleLines; ++i)
                tmp.addElement(wrapped[i]);
            // When wrapping gave more entries than fit beside the child, only the last entry is
            // wrapped again at the full width w and appended.
            if (wrapped.length > visibleLines)
            {
                wrapped = fontObj.wrap(wrapped[wrapped.length - 1], w, -1);
                for (int i = 0; i < wrapped.length; ++i)
                    tmp.addElement(wrapped[i]);
            }
            lines = new String[tmp.size()];
            tmp.copyInto(lines);
        }
        else if (text != null)
        {
            int maxW = 0;
            // The scan keeps the index just after the last space, CR, LF, colon, period or comma
            // that still fits within w.
            if (fontObj.getStringWidth(text) >= w)
            {
                maxW = w;
                Element own = parent;
                int widthAccum = 0;
                int cutIdx = 0;
                for (int i = 0; i < text.length() && widthAccum + fontObj.getCharWidth(text.charAt(i)) <= w; ++i)
                {
                    char cc = text.charAt(i);
                    widthAccum += fontObj.getCharWidth(cc);
                    if (cc == ' ' || cc == '\r' || cc == '\n' || cc == ':' || cc == '.' || cc == ',')
                        cutIdx = i + 1;
                }
                // No cut happens when no break character fits or the cut falls at the end of the
                // text; the text is then only wrapped.
                if (cutIdx > 0 && cutIdx < text.length())
                {
                    // the text that does not fit moves into a new widget placed after this one
                    if (getClass() == WrappedText.class)
                    {
                        // The class must match exactly. Only a plain WrappedText gets a plain
                        // continuation; any other class is cast to Link and is linked through
                        // addContinuation.
                        WrappedText newText = new WrappedText(text.substring(cutIdx), fontIndex, host);
                        if (highlighted) newText.highlight();
                        newText.style = style;
                        own.insertAfter(this, newText);
                    }
                    else
                    {
                        Link textWidget = new Link(text.substring(cutIdx), "", host);
                        own.insertAfter(this, textWidget);
                        if (highlighted) textWidget.highlight();
                        textWidget.style = style;
                        ((Link) this).addContinuation(textWidget);
                    }
                    text = text.substring(0, cutIdx);
                }
            }
            // The width becomes the widest wrapped line, but is at least w when the text
            // overflowed.
            lines = fontObj.wrap(text, w, -1);
            for (int i = 0; i < lines.length; ++i)
                maxW = Math.max(maxW, fontObj.getStringWidth(lines[i]));
            w = maxW;
        }
        else
        {
            w = 0;
        }
        // Height is lines × (font height + 2) plus padding on both sides; for example, 3 lines at
        // font height 10 give 3 × 12 + 4 = 40.
        if (lines != null)
            bounds.setSize(w + doublePadding, lines.length * (fontObj.getHeight() + 2) + doublePadding);
    }

    public void paint(Graphics g)
    {
        if (lines == null) return;
        if (GameConfig.debugBounds)
        {
            g.setColor(0xff00);
            g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
        }
        if (childCount > 0)
        {
            children[0].paint(g);
        }
        TextLayout fontObj = Dialog.getFont(fontIndex);
        fontObj.setBold(highlighted);
        fontObj.setColor(style);
        int lineH = fontObj.getHeight() + 2;
        // With the height set in layout, the gap above the lines equals doublePadding, so yPos
        // starts at bounds.y + 6 and the first line is drawn at bounds.y + 4.
        int yPos = bounds.y + (bounds.height - lines.length * lineH) + padding;
        int startX = bounds.x + padding;
        for (int i = 0; i < lines.length; ++i)
        {
            // Lines beside the child are shifted right by textOffset; later lines start at the
            // padded left edge.
            if (i < visibleLines)
                fontObj.drawString(lines[i], startX + textOffset, yPos - 2, 0, g);
            else
                fontObj.drawString(lines[i], startX, yPos - 2, 0, g);
            yPos += lineH;
        }
        // Bold is switched off again so the font object is not left bold after drawing.
        fontObj.setBold(false);
    }
}
