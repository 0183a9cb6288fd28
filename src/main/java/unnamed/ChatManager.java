package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat panel. It keeps the chat lines (newest last), wraps them with ChatMessage.wrapText and
 * paints them newest at the bottom in a rectangle placed at its host sprite (the sprite's kind 14
 * view calls paint). It scrolls by keys and pointer, and a key or a tap selects a line. The one
 * shared instance is the world's chat panel (WorldView.getOrCreateChatPanel); objects configure it
 * with the tags 41-100 of their data (applyInstruction).
 */
public final class ChatManager
{
	/** Body text and the log header (name, sender). */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/** Lines from this sender, or whose text contains it, are drawn in colorMatch / colorTextMatch. */
	public static String filterText;
	/** Panel geometry relative to the host sprite: left edge, start of user lines, width, scroll bar. */
	public static int textX;
	public static int textIndent = 12;
	public static int panelWidth = 160;
	public static int gutter = 4;
	public static int highlightIndex = -1;
	public static int colorNormal = 0xffffff;
	public static int colorMatch = 0x66ccff;
	public static int colorTextMatch = 0xffff00;
	/** True while a scroll to the selected line is under way. */
	public static boolean animating;
	/** Tiled under the selected line. */
	public static Image background;
	public static ChatManager active;
	/** While set, a game scene draws only the sprites below (modal panel with a selected line). */
	public static boolean blocked;
	public static Sprite focusedSprite;
	public static Sprite pressedSprite;
	public static Sprite hoverSprite;
	public static Sprite dragSprite;
	public static Sprite activeSprite;

	public static final Vector messages = new Vector();
	public static final int MAX_MESSAGES = 50;

	/** The scene that hosts the panel; it routes its keys and pointer here. */
	public WorldView owner;
	public Sprite host;
	public boolean enabled = true;
	private boolean modal;
	private int panelY;
	private int panelHeight = 60;
	private int fillColor = 0x202020;
	private int selectColor = 0x404080;
	/** Pixels the list is moved down from "newest line at the bottom". */
	private int scroll;
	private int targetScroll;
	private int contentHeight;
	private boolean scrolled;
	/** Panel origin on screen and time of the last paint, for contains. */
	private int screenX;
	private int screenY;
	private long lastPaint;

	public ChatManager()
	{
		active = this;
	}

	/**
	 * A chat line from the server. type is ChatMessage.MSG_USER or MSG_LOG (shown with
	 * "name sender: " in front); it is matched against the filter.
	 */
	public static void addMessage(String name, String sender, String text, byte type)
	{
		ChatMessage m = new ChatMessage(name, sender, text, type, true);
		synchronized (messages)
		{
			messages.addElement(m);
			if (messages.size() > MAX_MESSAGES)
			{
				messages.removeElementAt(0);
				if (highlightIndex >= 0)
					highlightIndex--;
			}
		}
	}

	/**
	 * Tags 41-100 of object data. Unknown tags carry no payload.
	 */
	public final void applyInstruction(int tag, DataReader r)
	{
		switch (tag)
		{
		case 41: // int x, int y, int width, int height: panel rectangle relative to the host
			textIndent -= textX;
			textX = r.readInt();
			textIndent += textX;
			panelY = r.readInt();
			panelWidth = r.readInt();
			panelHeight = r.readInt();
			break;
		case 42: // int indent: user lines start this far right of the panel's left edge
			textIndent = textX + r.readInt();
			break;
		case 43: // int gutter: width of the scroll bar column right of the panel
			gutter = r.readInt();
			break;
		case 44: // int normal, int sender match, int text match: line colours
			colorNormal = r.readInt();
			colorMatch = r.readInt();
			colorTextMatch = r.readInt();
			break;
		case 45: // String filter ("" for none)
			filterText = r.readString();
			if (filterText.length() == 0)
				filterText = null;
			// lines that came before the filter are matched again
			synchronized (messages)
			{
				for (int i = 0; i < messages.size(); i++)
				{
					ChatMessage m = (ChatMessage) messages.elementAt(i);
					messages.setElementAt(new ChatMessage(m.name, m.sender, m.text, m.type, true), i);
				}
			}
			break;
		case 46: // int size: Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE
			int size = r.readInt();
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
			headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
			break;
		case 47: // String image, String keywords: icon strip and its keywords, one space apart ("" for none)
			TextSegment.icons = ResourceManager.getOrCreateImage(r.readString(), true);
			String words = r.readString();
			TextSegment.KEYWORDS = words.length() == 0 ? null : GameConfig.split(words, " ");
			break;
		case 48: // int modal: non-zero hides the rest of a game scene while a line is selected
			modal = r.readInt() != 0;
			break;
		case 49: // int fill, int selection: panel and selected line colours (fill -1: none)
			fillColor = r.readInt();
			selectColor = r.readInt();
			background = null;
			break;
		}
	}

	/** The host sprite places the panel; Sprite calls setEnabled(false) after this when it is not selectable. */
	public final void registerObject(Sprite s)
	{
		host = s;
		owner = s.scene;
		active = this;
		activeSprite = s;
		enabled = true;
		lastPaint = 0;
	}

	/** A disabled panel is still drawn but takes no keys or pointer. */
	public final void setEnabled(boolean on)
	{
		enabled = on;
		if (!on)
			select(-1);
	}

	public final void paint(Graphics g)
	{
		int ox = 0;
		int oy = 0;
		if (host != null)
		{
			ox = host.getX();
			oy = host.getY();
			// The kind-14 view has already undone the camera: the host's position is on screen.
		}
		g.translate(ox, oy);
		screenX = g.getTranslateX();
		screenY = g.getTranslateY();
		lastPaint = System.currentTimeMillis();
		if (owner != null)
		{
			focusedSprite = owner.playerObject;
			pressedSprite = owner.pressedObject instanceof Sprite ? (Sprite) owner.pressedObject : null;
			hoverSprite = owner.hoverTarget;
			dragSprite = owner.pendingObject;
		}
		if (background == null)
		{
			background = Image.createImage(8, 8);
			Graphics bg = background.getGraphics();
			bg.setColor(selectColor);
			bg.fillRect(0, 0, 8, 8);
		}
		int bottom = panelY + panelHeight;
		if (fillColor >= 0)
		{
			g.setColor(fillColor);
			g.fillRect(textX, panelY, panelWidth + gutter, panelHeight);
		}
		int d = (targetScroll - scroll) / 2;
		scroll += d != 0 ? d : targetScroll - scroll;
		animating = scroll != targetScroll;

		synchronized (messages)
		{
			contentHeight = wrapAll();
			int baseline = bottom + scroll;
			for (int i = messages.size() - 1; i >= 0; i--)
			{
				ChatMessage m = (ChatMessage) messages.elementAt(i);
				// ChatMessage clips only at the bottom, so lines reaching above the panel are left
				// out, unless a line is taller than the panel.
				if ((baseline - m.cachedHeight >= panelY || m.cachedHeight > panelHeight && baseline > panelY)
						&& baseline - m.cachedHeight < bottom)
				{
					m.paint(g, baseline, bottom, i == highlightIndex);
				}
				else
				{
					// Not shown: containsY never matches.
					m.topY = 1;
					m.bottomY = 0;
				}
				baseline -= m.cachedHeight;
			}
		}
		if (contentHeight > panelHeight && gutter > 0)
		{
			g.setColor(colorNormal);
			g.fillRect(textX + panelWidth + gutter / 2, panelY + (contentHeight - panelHeight - scroll) * panelHeight / contentHeight,
					Math.max(gutter / 2, 1), panelHeight * panelHeight / contentHeight);
		}
		g.translate(-ox, -oy);
	}

	/** Wraps lines not yet wrapped; returns the height of all lines. Call with messages locked. */
	private static int wrapAll()
	{
		int total = 0;
		for (int i = 0; i < messages.size(); i++)
		{
			ChatMessage m = (ChatMessage) messages.elementAt(i);
			if (m.lineHeight == 0)
				m.wrapText(panelWidth - (textIndent - textX), textIndent - textX);
			total += m.cachedHeight;
		}
		return total;
	}

	/** Screen coordinates; only while the panel is enabled and drawn. */
	public final boolean contains(int x, int y)
	{
		return enabled && System.currentTimeMillis() - lastPaint < 1000
				&& x >= screenX + textX && x < screenX + textX + panelWidth + gutter
				&& y >= screenY + panelY && y < screenY + panelY + panelHeight;
	}

	/**
	 * Called with the key code; like WorldView it reads the keys from MainCanvas.keyState. '*'
	 * selects an older line, '#' a newer one, and so do up and down when the scene has no player;
	 * fire drops the selection. Returns true when the key was used, and then clears its bits in
	 * MainCanvas.keyState, so the scene does not act on it too.
	 */
	public final boolean handleKey(int keyCode)
	{
		int key = MainCanvas.keyState;
		if (!enabled)
			return false;
		int older = 16;
		int newer = 32;
		if (owner == null || owner.playerObject == null)
		{
			older |= MainCanvas.keyUp;
			newer |= MainCanvas.keyDown;
		}
		int n = messages.size();
		if ((key & older) != 0 && n > 0)
		{
			MainCanvas.keyState &= ~older;
			select(highlightIndex < 0 ? n - 1 : Math.max(highlightIndex - 1, 0));
			return true;
		}
		if ((key & newer) != 0 && highlightIndex >= 0)
		{
			MainCanvas.keyState &= ~newer;
			if (highlightIndex + 1 < n)
			{
				select(highlightIndex + 1);
			}
			else
			{
				select(-1);
				targetScroll = 0;
			}
			return true;
		}
		if ((key & (64 | 8192)) != 0 && highlightIndex >= 0)
		{
			MainCanvas.keyState &= ~(64 | 2048 | 8192);
			select(-1);
			return true;
		}
		return false;
	}

	/** Selects line index (-1: none) and scrolls so that it is shown whole. */
	private void select(int index)
	{
		highlightIndex = index;
		blocked = modal && index >= 0;
		if (index < 0)
			return;
		synchronized (messages)
		{
			wrapAll();
			int below = 0;
			for (int i = messages.size() - 1; i > index; i--)
				below += ((ChatMessage) messages.elementAt(i)).cachedHeight;
			int h = ((ChatMessage) messages.elementAt(index)).cachedHeight;
			if (targetScroll > below)
				targetScroll = below;
			if (targetScroll < below + h - panelHeight)
				targetScroll = below + h - panelHeight;
		}
	}

	public final void pointerPressed(int x, int y)
	{
		scrolled = false;
		targetScroll = scroll;
	}

	/** Dragging down shows older lines. */
	public final void scrollBy(int dx, int dy)
	{
		scroll = Math.max(0, Math.min(scroll + dy, contentHeight - panelHeight));
		targetScroll = scroll;
		if (dy != 0)
			scrolled = true;
	}

	/** False when the press scrolled the panel, so it is not taken as a tap. */
	public final boolean pointerReleased(int x, int y)
	{
		return !scrolled;
	}

	/** Selects the line under the tap, or drops the selection when it is tapped again. */
	public final void tap(int x, int y)
	{
		synchronized (messages)
		{
			for (int i = 0; i < messages.size(); i++)
			{
				if (((ChatMessage) messages.elementAt(i)).containsY(y))
				{
					select(i == highlightIndex ? -1 : i);
					return;
				}
			}
		}
	}
}
