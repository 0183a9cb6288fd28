package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.CMidlet;

/**
 * The screen that pages are shown on (one, made by PopupManager): its size, the font table, the
 * soft-key labels, navigation to a linked page and the system screens that edit a text input
 * (TextBox) or pick an option (List).
 */
public final class Dialog implements CommandListener
{
    /** Gap between the screen edge and the page. */
    public static int margin = 6;
    /** Page width (the server lays out for it). */
    public static int width;
    /** Set when an element changed its size; the next update lays the page out again. */
    public static boolean layoutDirty;
    /** 0 keys, 1 pointer pressed, 2 pointer released. */
    public static int inputMode;
    public static String backLabel;
    public static String closeLabel;
    public static String loadingLabel;
    private static TextLayout[] fonts;

    /** Focus, selected tab and highlighted items (a page's selcolor). */
    public int highlightColor = 0x99CCFF;
    private Element editing;
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);

    public Dialog()
    {
        getViewWidth();
        setButtonLabels(null, null, null);
    }

    /** Fonts 0 small, 1 text, 2 bold (b text, inputs); null for any other index. */
    public static TextLayout getFont(int index)
    {
        if (fonts == null)
        {
            fonts = new TextLayout[] { new FontText(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                    new FontText(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                    new FontText(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
        }
        return index >= 0 && index < fonts.length ? fonts[index] : null;
    }

    /** Labels of the soft keys and of the wait for a page; null keeps the default. */
    public static void setButtonLabels(String back, String close, String loading)
    {
        backLabel = back != null ? back : "Back";
        closeLabel = close != null ? close : "Close";
        loadingLabel = loading != null ? loading : "Loading...";
    }

    public static int getViewWidth()
    {
        return width = MainCanvas.width - margin * 2;
    }

    /** Height of the soft-key bar at the bottom of the screen. */
    public static int barHeight()
    {
        return getFont(0).getHeight() + 4;
    }

    /** Height the page is shown in. */
    public final int getHeight()
    {
        return MainCanvas.height - margin * 2 - barHeight();
    }

    /** Page width for a page's max_w (0: none). */
    public final int computeWidth(int maxWidth)
    {
        return maxWidth > 0 ? Math.min(maxWidth, getViewWidth()) : getViewWidth();
    }

    /** Follows a link: asks for the page href (reply kind 2), whose answer replaces the shown one. */
    public final void showMessage(String href, int kind)
    {
        if (href == null || href.length() == 0)
            return;
        PopupManager.loading = true;
        ResourceManager.requestPage(href);
    }

    /** Opens the system screen that edits item: a List for an OptionItem, else a TextBox with text. */
    public final void openDialog(Element item, String text)
    {
        Displayable screen;
        if (item instanceof OptionItem)
        {
            OptionItem option = (OptionItem)item;
            List list = new List(option.getLabel(), List.IMPLICIT, option.options, null);
            if (option.selectedIndex < option.options.length)
                list.setSelectedIndex(option.selectedIndex, true);
            screen = list;
        }
        else
        {
            int max = ((TextInput)item).maxLength > 0 ? ((TextInput)item).maxLength : 256;
            if (text != null && text.length() > max)
                text = text.substring(0, max);
            screen = new TextBox(((TextInput)item).getTitle(), text, max, TextField.ANY);
        }
        editing = item;
        screen.addCommand(ok);
        screen.addCommand(cancel);
        screen.setCommandListener(this);
        CMidlet.Dsp.setCurrent(screen);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c != cancel && editing != null)
        {
            if (d instanceof List)
            {
                ((OptionItem)editing).selectedIndex = Math.max(0, ((List)d).getSelectedIndex());
                layoutDirty = true;
            }
            else
            {
                ((TextInput)editing).setText(((TextBox)d).getString());
            }
        }
        editing = null;
        CMidlet.Dsp.setCurrent(CMidlet.Canvas);
    }
}
