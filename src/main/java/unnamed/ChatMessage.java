/*
 * Holds one chat entry (optional name, sender and text) and turns it into a list of TextSegments.
 * The constructor flags filter matches, and wrapText builds the segments with row-end markers.
 * getHeight caches the block height from those markers. paint draws the segments upward from a
 * baseline and records the screen span that containsY tests. wrapText has to run before paint
 * gives a useful height, since paint reads the cached value directly.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A single chat line: parses the text into segments (name, sender, body, icons)
 * and draws it with word wrapping.
 */
public final class ChatMessage
{
	public byte type = MSG_USER;

	public static final byte MSG_USER = 1;
	public static final byte MSG_LOG = 2;

	/**
	 * Zero means not yet measured; getHeight fills it once and keeps it.
	 */
	public int cachedHeight;
	public int lineHeight;
	public boolean senderMatch = false;
	public boolean textMatch = false;

	/**
	 * Screen span from the last paint, including the graphics translation; containsY tests against
	 * it.
	 */
	public int topY;
	public int bottomY;

	/**
	 * TextSegments in drawing order; a segment with lineBreak set ends a row.
	 */
	public Vector lines = new Vector(1);

	public String name;
	public String sender;
	public String text;

	public ChatMessage(String n, String s, String t, byte typ, boolean noFilter)
	{
		type = typ;

		if (n != null)
			name = n;
		if (s != null)
			sender = s;
		text = t;
		// Filter matching runs only when noFilter is true and a filter text is set. Both message
		// types compare the sender for equality and search for the filter inside the text.
		if (!noFilter)
			return;

		if (type == MSG_USER)
		{
			if (ChatManager.filterText != null)
			{
				if (s.equals(ChatManager.filterText))
				{
					senderMatch = true;

					GameConfig.log("1");
				}

				if (t.indexOf(ChatManager.filterText) >= 0)
				{
					textMatch = true;

					GameConfig.log("1");
					return;
				}
			}
		}
		else if (type == MSG_LOG)
		{
			if (ChatManager.filterText != null)
			{
				if (s.equals(ChatManager.filterText))
				{
					senderMatch = true;

					GameConfig.log("1");
				}
				if (t.indexOf(ChatManager.filterText) >= 0)
				{
					textMatch = true;

					GameConfig.log("1");
					return;
				}
			}
		}
	}

	/**
	 * Splits the message text into segments and wraps them into lines of maxWidth pixels.
	 */
	public final void wrapText(int maxWidth, int lineIndent)
	{
		// Walk through the text once: plain runs become TEXT segments, common markers
		// become icon segments, and the result is laid out line by line.
		int currentWidth = 0;
		String word = "";
		String pendingWord = "";

		int textLen = text.length();

		// Rows are the font height plus 2 pixels, but never less than TextSegment.MIN_LINE_HEIGHT.
		lineHeight = Math.max(ChatManager.font.getHeight() + 2, TextSegment.MIN_LINE_HEIGHT);

		int spaceLeft = maxWidth;
		// Log messages start with the name and a "sender: " tag in the header font; their widths
		// count toward the first row, and spaceLeft widens by lineIndent.
		if (type == MSG_LOG)
		{
			if (name != null)
			{
				currentWidth = ChatManager.headerFont.stringWidth(name);
				TextSegment seg = new TextSegment(name, ChatManager.headerFont, TextSegment.NAME);
				lines.addElement(seg);
			}
		}
		if (type == MSG_LOG)
		{
			String senderTag = new String(sender) + ": ";

			currentWidth += ChatManager.headerFont.stringWidth(senderTag);
			TextSegment seg = new TextSegment(senderTag, ChatManager.headerFont, TextSegment.SENDER);
			lines.addElement(seg);
			spaceLeft += lineIndent;
		}
		if (type == MSG_USER || type == MSG_LOG)
		{
		for (int i = 0; i < textLen; ++i)
		{
			char c = text.charAt(i);
			int glyphWidth = ChatManager.font.charWidth(c);

			int iconIndex = -1;
			if (TextSegment.KEYWORDS != null)
			{
				// Keywords are tried in array order, and the first one that matches at position i
				// wins.
				for (int g = 0; g < TextSegment.KEYWORDS.length && iconIndex < 0; ++g)
				{
					if (i + TextSegment.KEYWORDS[g].length() <= textLen)
					{
						iconIndex = g;
						for (int j = 0; j < TextSegment.KEYWORDS[g].length(); ++j)
						{
							if (text.charAt(i + j) != TextSegment.KEYWORDS[g].charAt(j))
								iconIndex = -1;
						}
					}
				}
			}
			if (iconIndex >= 0)
			{
				// Text collected so far is flushed as its own segment so the icon keeps its place
				// in the order.
				if (word.length() > 0 || pendingWord.length() > 0)
				{
					String flush = new StringBuffer().append(pendingWord).append(word).toString();
					TextSegment ts = new TextSegment(flush, ChatManager.font, TextSegment.TEXT);
					lines.addElement(ts);
					word = "";
					pendingWord = "";
				}
				// If the icon does not fit on the row, the previous segment is marked as a row
				// end.
				if (currentWidth + TextSegment.ICON_WIDTH > spaceLeft)
				{
					TextSegment ts = (TextSegment)lines.lastElement();
					ts.setLineBreak();
					currentWidth = 0;
				}
				TextSegment iconSeg = new TextSegment(iconIndex);
				lines.addElement(iconSeg);
				currentWidth += TextSegment.ICON_WIDTH;
				// Skips the rest of the keyword; the loop's ++i then steps past its last
				// character.
				i += TextSegment.KEYWORDS[iconIndex].length() - 1;
				continue;
			}
			// On overflow, the completed words are emitted as a row and the current word carries
			// to the next row, with its width recounted. With pendingWord "see you" and word "
			// later", the row ends after "you" and " later" starts the next one. If no words are
			// completed, the partial word itself is emitted.
			if (currentWidth + glyphWidth > spaceLeft)
			{
				if (pendingWord.length() == 0)
				{
					pendingWord = word;
					word = "";
				}
				TextSegment ts = new TextSegment(pendingWord, ChatManager.font, TextSegment.TEXT);
				lines.addElement(ts);
				ts.setLineBreak();

				currentWidth = 0;
				for (int j = 0; j < word.length(); ++j)
				{
					currentWidth += ChatManager.font.charWidth(word.charAt(j));
				}
				pendingWord = "";
			}
			else if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '.' || c == ',' || c == ':' || c == ';')
			{
				// A separator closes the current word, and the separator then begins the next
				// word, so breaks fall before spaces and punctuation.
				pendingWord += word;
				word = "";
			}
			word += c;

			// The last character flushes everything; text that ends in a keyword was already
			// flushed before its icon.
			if (i == textLen - 1)
			{
				String flush = new StringBuffer().append(pendingWord).append(word).toString();
				TextSegment ts = new TextSegment(flush, ChatManager.font, TextSegment.TEXT);
				lines.addElement(ts);
			}
			else
			{
				currentWidth += glyphWidth;
			}

		}
		}

		// Caches the height; a later wrapText call adds segments without changing the cached value
		// unless cachedHeight is reset to 0.
		getHeight();
	}

	/**
	 * Measures the wrapped block height (line height times the number of rows).
	 */
	public final int getHeight()
	{
		// One row plus one per row-ending segment; segments carrying two line breaks give 3 ×
		// lineHeight.
		if (cachedHeight == 0)
		{
			cachedHeight += lineHeight;

			for (int i = 0; i < lines.size(); ++i)
			{
				TextSegment seg = (TextSegment)lines.elementAt(i);
				if (seg.lineBreak)
				{
					cachedHeight += lineHeight;
				}
			}
		}

		return cachedHeight;
	}

	/**
	 * Draws the wrapped block above the given baseline, highlighting matches and filters.
	 */
	public final int paint(Graphics g, int baseline, int listTop, boolean isSelected)
	{
	    // Clip to the list area so the bottom-most messages do not overflow.
		topY = baseline - cachedHeight + g.getTranslateY();
		bottomY = topY + cachedHeight;

		final int oldClipX = g.getClipX();
		final int oldClipY = g.getClipY();
		final int oldClipW = g.getClipWidth();
		final int oldClipH = g.getClipHeight();

		int clipRight = ChatManager.panelWidth + ChatManager.gutter;
		// When the baseline lies below listTop, the clip ends at listTop. For example, baseline
		// 120, height 30 and listTop 110 give a clip that starts at 90 and is 20 high.
		if (baseline > listTop)
		{
			g.setClip(ChatManager.textX, baseline - cachedHeight, clipRight, cachedHeight - (baseline - listTop));
		}
		else
		{
			g.setClip(ChatManager.textX, baseline - cachedHeight, clipRight, cachedHeight);
		}

		// A selected message gets the background image tiled over its area while the list animates
		// or a highlight index is set.
		if (isSelected && cachedHeight > 0 && (ChatManager.animating || ChatManager.highlightIndex >= 0 || ChatManager.highlightIndex >= 0))
		{
			for (int xx = ChatManager.textX; xx < ChatManager.textX + clipRight; xx += ChatManager.background.getWidth())
				for (int yy = 0; yy < cachedHeight; yy += ChatManager.background.getHeight())
					g.drawImage(ChatManager.background, xx, baseline - cachedHeight + yy, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffae00);
		}

		if (text != null)
		{
			// A text match wins over a sender match, which wins over the normal color.
			int color = ChatManager.colorNormal;
			if (senderMatch)
				color = ChatManager.colorMatch;
			if (textMatch)
				color = ChatManager.colorTextMatch;

			int top = baseline - cachedHeight;
			// Log lines start at textX and user lines at textIndent; each segment's draw returns
			// the width to advance by.
			int startX = (type == MSG_LOG ? ChatManager.textX : ChatManager.textIndent);
			int x = startX;

			for (int i = 0; i < lines.size(); ++i)
			{
				TextSegment seg = (TextSegment)lines.elementAt(i);
				x += seg.draw(g, x, top, lineHeight, color);

				if (seg.lineBreak)
				{
					x = startX;
					top += lineHeight;
				}
			}
		}

		// Restores the caller's clip so later drawing is not cut to this message.
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		return cachedHeight;
	}

	public final boolean containsY(int y)
	{
		// Both ends of the span are inclusive.
		if (y < topY || y > bottomY)
			return false;
		return true;
	}

}
