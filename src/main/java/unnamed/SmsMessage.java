package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button that posts (anchor): activating it sends its name, the post parameters and the values
 * of the page's inputs and selects to href with its action (ResourceManager.sendBytes), and the
 * answer replaces the page. The body is "anchor=name&key=value&..." with values URL-encoded.
 * An anchor with an SMS number must be paid by SMS first: the billing here is a stand-in that
 * always answers unpaid, so such an anchor is refused and posts nothing.
 */
public final class SmsMessage extends Element implements Focusable
{
    public String name;
    public String action;
    public String smsNumber;
    public String smsText;
    /** Font of the label (0 small, 1 text, 2 bold; default 2). */
    public String variant;
    private final String text;
    private final String href;
    private final Vector params = new Vector();
    private ImageRef image;
    private int imageWidth;
    private int imageHeight;
    private boolean selected;
    private boolean sized;

    public SmsMessage(String text, String href, Dialog host)
    {
        super(host);
        this.text = text == null ? "" : text;
        this.href = href == null ? "" : href;
    }

    /** Shows the image name (loaded by Page) instead of the text, w x h when given. */
    public final void setImage(String name, String w, String h)
    {
        image = ResourceManager.getOrCreateImage(name, false);
        imageWidth = GameConfig.parseInt(w);
        imageHeight = GameConfig.parseInt(h);
    }

    public final void addPostParam(String key, String value)
    {
        params.addElement(key);
        params.addElement(value);
    }

    private TextLayout font()
    {
        TextLayout font = Dialog.getFont(variant == null ? 2 : GameConfig.parseInt(variant));
        return font != null ? font : Dialog.getFont(2);
    }

    private Image picture()
    {
        return image == null ? null : image.image;
    }

    public final void layout(int x, int y, int maxWidth)
    {
        bounds.setLocation(x, y);
        Image img = picture();
        sized = image == null || img != null || imageWidth > 0 && imageHeight > 0;
        if (image != null)
            bounds.setSize((imageWidth > 0 ? imageWidth : img != null ? img.getWidth() : 0) + 6,
                    (imageHeight > 0 ? imageHeight : img != null ? img.getHeight() : 0) + 6);
        else
            bounds.setSize(font().getStringWidth(text) + 16, font().getHeight() + 8);
    }

    public final boolean isDirty()
    {
        return !sized && picture() != null;
    }

    public final void paint(Graphics g)
    {
        PopupManager.begin(g);
        PopupManager.drawBox(g, bounds.x, bounds.y, bounds.width, bounds.height, selected);
        Image img = picture();
        if (img != null)
        {
            g.drawImage(img, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            TextLayout font = font();
            font.setBold(false);
            font.setColor(0);
            font.drawString(text, bounds.x + bounds.width / 2, bounds.y + 4, 1, g);
        }
        PopupManager.end(g);
    }

    public final void select()
    {
        selected = true;
    }

    public final void deselect()
    {
        selected = false;
    }

    public final void activate()
    {
        if (smsNumber != null && !pay(smsNumber, smsText))
        {
            PopupManager.showMessage("Not paid: the SMS payment was refused.");
            return;
        }
        StringBuffer body = new StringBuffer("anchor=").append(encode(name));
        for (int i = 0; i < params.size(); i += 2)
            append(body, (String)params.elementAt(i), (String)params.elementAt(i + 1));
        Page page = PopupManager.page;
        for (Enumeration e = page.getElements(); e.hasMoreElements();)
        {
            Object el = e.nextElement();
            if (el instanceof TextInput)
                append(body, ((TextInput)el).getTitle(), ((TextInput)el).getText());
            else if (el instanceof OptionItem)
                append(body, ((OptionItem)el).getLabel(), ((OptionItem)el).getValue());
        }
        PopupManager.loading = true;
        // encode leaves only ASCII
        ResourceManager.sendBytes(href, body.toString().getBytes(), action == null ? "" : action, 2);
    }

    /** Billing stand-in: there is no SMS billing here, so every payment answers unpaid. */
    private static boolean pay(String number, String message)
    {
        return false;
    }

    private static void append(StringBuffer body, String key, String value)
    {
        body.append('&').append(encode(key)).append('=').append(encode(value));
    }

    /** URL-encodes the UTF-8 bytes of s; null gives "". */
    private static String encode(String s)
    {
        StringBuffer out = new StringBuffer();
        if (s == null)
            return "";
        byte[] b;
        try
        {
            b = s.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++)
        {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.')
                out.append((char)c);
            else
                out.append('%').append(ResourceManager.hexDigits.charAt(c >> 4)).append(ResourceManager.hexDigits.charAt(c & 15));
        }
        return out.toString();
    }
}
