/*
 * Clears the screen to black, then paints the current screen, the text items and any popup page on
 * top, and sets repainted. Key presses go to PopupManager first; a key it takes reaches neither
 * keyState nor the screen. Otherwise KeyState records the key, its new bits join keyState, and the
 * screen gets the code. Pointer events reach the screen only when PopupManager declines them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: paints the current screen chain, turns key codes into the keyState bitmask and
 * hands keys and pointer events to the current screen.
 */
public final class MainCanvas extends Canvas
{
	public static boolean pointerEvents;
	public static boolean locked;
	public static boolean forced;
	public static boolean skipAutoSelect;
	public static int width;
	public static int height;
	// Held keys as KeyState builds them; fire (64) also sets 2048, the bit the screens act on.
	public static int keyState;
	public static int keyUp = 1;
	public static int keyRight = 2;
	public static int keyDown = 4;
	public static int keyLeft = 8;
	public static boolean ready;
	public static boolean pending;
	public static boolean repainted;

	private static final KeyState keys = new KeyState();

	public MainCanvas()
	{
		width = getWidth();
		height = getHeight();
	}

	protected void sizeChanged(int w, int h)
	{
		width = w;
		height = h;
	}

	protected void showNotify()
	{
		ready = true;
		pending = false;
	}

	protected void paint(Graphics g)
	{
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (GameManager.currentScreen != null)
		{
			GameManager.currentScreen.paint(g);
		}
		TextItem.paintAll(g);
		PopupManager.paint(g);
		repainted = true;
	}

	private static int withFire(int mask)
	{
		// Only an exact 64 gains 2048. So 64 gives 2112, but 68 (fire together with down) stays
		// 68.
		return mask == 64 ? mask | 2048 : mask;
	}

	protected void keyPressed(int keyCode)
	{
		if (PopupManager.keyPressed(keyCode))
		{
			return;
		}
		keys.press(keyCode);
		keyState |= withFire(keys.takePressed());
		if (GameManager.currentScreen != null)
		{
			GameManager.currentScreen.keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		keys.release(keyCode);
		int held = 0;
		// Rebuilds the held mask from bits 1 through 4194304. If KeyState reports only down (4)
		// still held, held is 4, which clears 64 and 2048.
		for (int bit = 1; bit <= 4194304; bit <<= 1)
		{
			if (keys.isHeld(bit))
			{
				held |= withFire(bit);
			}
		}
		// The AND can only clear bits; new bits are added only in keyPressed.
		keyState &= held;
	}

	protected void pointerPressed(int x, int y)
	{
		if (!PopupManager.pointerPressed(x, y) && GameManager.currentScreen != null)
		{
			GameManager.currentScreen.pointerPressed(x, y);
		}
	}

	protected void pointerDragged(int x, int y)
	{
		if (!PopupManager.pointerDragged(x, y) && GameManager.currentScreen != null)
		{
			GameManager.currentScreen.pointerDragged(x, y);
		}
	}

	protected void pointerReleased(int x, int y)
	{
		if (!PopupManager.pointerReleased(x, y) && GameManager.currentScreen != null)
		{
			GameManager.currentScreen.pointerReleased(x, y);
		}
	}
}
