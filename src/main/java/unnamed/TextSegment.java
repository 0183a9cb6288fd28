package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One piece of a wrapped chat line: a run of text (name, sender or body) or an icon. A segment
 * with lineBreak ends its row.
 */
public final class TextSegment
{
	public static final int NAME = 1;
	public static final int SENDER = 2;
	public static final int TEXT = 3;
	public static final int ICON = 4;

	/** Icons are square cells of ICON_WIDTH pixels, side by side in one strip image. */
	public static final int ICON_WIDTH = 12;
	/** Rows are never lower than this, so an icon fits. */
	public static final int MIN_LINE_HEIGHT = ICON_WIDTH + 2;

	/** Keyword i of the text is shown as icon i of the strip (both set by ChatManager tag 47). */
	public static String[] KEYWORDS;
	/** The icon strip; until its image has come, icons are blank gaps. */
	public static ImageRef icons;

	public int type;
	public String text;
	public Font font;
	public int iconIndex = -1;
	public boolean lineBreak;

	public TextSegment(String text, Font font, int type)
	{
		this.text = text;
		this.font = font;
		this.type = type;
	}

	public TextSegment(int iconIndex)
	{
		this.iconIndex = iconIndex;
		type = ICON;
	}

	public final void setLineBreak()
	{
		lineBreak = true;
	}

	/**
	 * Draws the segment at x in the row that starts at top and is h high; returns its width.
	 */
	public final int draw(Graphics g, int x, int top, int h, int color)
	{
		if (type == ICON)
		{
			if (icons != null && icons.image != null && icons.image.getWidth() >= (iconIndex + 1) * ICON_WIDTH)
				g.drawRegion(icons.image, iconIndex * ICON_WIDTH, 0, ICON_WIDTH, ICON_WIDTH, 0, x, top + (h - ICON_WIDTH) / 2,
						Graphics.TOP | Graphics.LEFT);
			return ICON_WIDTH;
		}
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, x, top + (h - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		return font.stringWidth(text);
	}
}
