package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label of a kind-13 view. The view only positions it while the world is painted
 * (setPosition, screen coordinates); paintAll then draws the labels positioned in that frame over
 * their world, before a world shown over it is painted, so a label whose view is not painted
 * disappears.
 */
public final class TextItem {

	private static final Vector placed = new Vector();

	private final String text;
	private int x;
	private int y;

	public TextItem(String text) {
		this.text = text;
	}

	/** Centres the label's top on (x, y) and queues it for the next paintAll. */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		synchronized (placed) {
			if (!placed.contains(this)) {
				placed.addElement(this);
			}
		}
	}

	/** Draws the labels positioned since the last call, white with a dark shadow, and forgets them. */
	public static void paintAll(Graphics g) {
		synchronized (placed) {
			if (placed.size() == 0) {
				return;
			}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			for (int i = 0; i < placed.size(); i++) {
				TextItem item = (TextItem) placed.elementAt(i);
				g.setColor(0);
				g.drawString(item.text, item.x + 1, item.y + 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xFFFFFF);
				g.drawString(item.text, item.x, item.y, Graphics.TOP | Graphics.HCENTER);
			}
			placed.removeAllElements();
		}
	}
}
