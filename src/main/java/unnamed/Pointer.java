package unnamed;

import java.util.Enumeration;

/**
 * The on-screen pointer: a spot one reach ahead of the player in the direction it last moved or
 * aimed. Its sprite is the world's "cursoricon" object; WorldView moves it to (x, y) every frame,
 * looks for objects under it and sets its state (2 something under it, 1 nothing).
 */
public final class Pointer {

	public static Sprite sprite;
	/** Screen position of the pointer. */
	public static int x;
	public static int y;
	/** Facing, each -1, 0 or 1; set by the arrow keys and by aim. */
	public static int dirX;
	public static int dirY = 1;
	/** The last aim vector (world pixels from the player), sent by aiming slots. */
	public static int aimX;
	public static int aimY;
	private static final int REACH = 20;
	private static long nextSearch;

	/** Puts the pointer reach pixels ahead of the player, in screen coordinates. */
	public static void update() {
		WorldView scene = sprite.scene;
		if (scene == null || scene.playerObject == null) {
			return;
		}
		Sprite player = scene.playerObject;
		x = player.getCenterX() - scene.viewX + dirX * REACH;
		y = player.getCenterY() - scene.viewY + dirY * REACH;
	}

	/**
	 * With follow set (the only way WorldView calls it), the arrows held turn the pointer to their
	 * direction. Finds the pointer sprite while there is none.
	 */
	public static void handleKeys(int keys, boolean follow) {
		if (sprite == null || sprite.dead) {
			sprite = null;
			findSprite();
		}
		int dx = 0;
		int dy = 0;
		if ((keys & MainCanvas.keyLeft) != 0) {
			dx--;
		}
		if ((keys & MainCanvas.keyRight) != 0) {
			dx++;
		}
		if ((keys & MainCanvas.keyUp) != 0) {
			dy--;
		}
		if ((keys & MainCanvas.keyDown) != 0) {
			dy++;
		}
		if (follow && (dx != 0 || dy != 0)) {
			dirX = dx;
			dirY = dy;
		}
	}

	/** Turns the pointer toward (dx, dy) from the player and keeps the vector for the action. */
	public static void aim(int dx, int dy) {
		aimX = dx;
		aimY = dy;
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// A component counts when it is at least half the other, so diagonals are kept.
		dirX = ax * 2 >= ay && dx != 0 ? (dx > 0 ? 1 : -1) : 0;
		dirY = ay * 2 >= ax && dy != 0 ? (dy > 0 ? 1 : -1) : 0;
	}

	/** Looks, at most twice a second, for the current world's "cursoricon" object. */
	private static void findSprite() {
		long now = System.currentTimeMillis();
		if (now < nextSearch || !(GameManager.currentScreen instanceof WorldView)) {
			return;
		}
		nextSearch = now + 500L;
		Enumeration e = ((WorldView) GameManager.currentScreen).objectsById.elements();
		while (e.hasMoreElements()) {
			Sprite s = (Sprite) e.nextElement();
			if (!s.dead && s.appearance != null && "cursoricon".equals(s.appearance.tag)) {
				sprite = s;
				return;
			}
		}
	}
}
