package unnamed;

/**
 * A scene timer. TYPE_TIMER (the "timer" command) runs its command list through
 * WorldView.applyCommand, first delay ms after it was made and then every interval ms (once when
 * interval is 0 or less). TYPE_TRANS ("trans from to [offX offY scale]") slides the scene's world
 * offsets to the given ones between from and to ms after it was made.
 */
public final class Timer {

	public static final int TYPE_TIMER = 1;
	public static final int TYPE_TRANS = 2;

	public int type;
	public String id = "";
	/** One interval before the next firing: a timer is due when nextTime + interval has passed. */
	public long nextTime;
	public int interval;
	public boolean finished;
	private String commands;
	private WorldView scene;
	private String[] params;
	private long endTime;
	private int fromX;
	private int fromY;
	private int fromScale;
	private boolean started;

	/** A transition of scene's offsets; params is "from to [offX offY scale]". */
	public Timer(WorldView scene, int from, int to, String params) {
		this.scene = scene;
		type = TYPE_TRANS;
		id = "trans";
		this.params = GameConfig.split(params, " ");
		long now = System.currentTimeMillis();
		nextTime = now + from;
		endTime = now + Math.max(to, from);
	}

	/** A command timer; the caller sets type, id, nextTime and interval. */
	public Timer(String commands) {
		this.commands = commands;
	}

	public final void stop() {
		finished = true;
		commands = null;
	}

	public final boolean isDue() {
		if (finished) {
			return false;
		}
		long now = System.currentTimeMillis();
		return type == TYPE_TRANS ? now >= nextTime : now >= nextTime + interval;
	}

	public final void fire() {
		long now = System.currentTimeMillis();
		if (type == TYPE_TRANS) {
			if (!started) {
				started = true;
				fromX = scene.offsetX;
				fromY = scene.offsetY;
				fromScale = scene.offsetScale;
			}
			if (now >= endTime) {
				scene.applyOffsets(params);
				finished = true;
				return;
			}
			long span = endTime - nextTime;
			long done = now - nextTime;
			scene.offsetX = step(fromX, 2, done, span);
			scene.offsetY = step(fromY, 3, done, span);
			scene.offsetScale = step(fromScale, 4, done, span);
			return;
		}
		WorldView target = scene();
		if (target != null && commands != null) {
			target.applyCommand(commands);
		}
		if (interval <= 0) {
			finished = true;
		} else {
			nextTime = now;
		}
	}

	private int step(int from, int i, long done, long span) {
		if (i >= params.length) {
			return from;
		}
		int to = GameConfig.parseInt(params[i]);
		return from + (int) ((to - from) * done / span);
	}

	/**
	 * The scene a command timer acts on: WorldView does not pass itself to Timer(String), so the
	 * "game" scene, else the current screen when it is a world.
	 */
	private WorldView scene() {
		if (scene == null) {
			scene = GameManager.getScene("game");
			if (scene == null && GameManager.currentScreen instanceof WorldView) {
				scene = (WorldView) GameManager.currentScreen;
			}
		}
		return scene;
	}
}
