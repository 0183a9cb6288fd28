package unnamed;

/**
 * One action slot of a WorldView. A slot is built from a space-separated definition ("-" or a
 * missing field keeps the default):
 * <pre>
 * 0 group  1 actionCode  2 iconKind  3 stateId  4 actionText  5 cooldownMs  6 label
 * 7 labelMode (0 none, 1 text, 2 image "img_label" with "(count)")  8 index  9 count
 * 10 frameKind  11 aimMode
 * </pre>
 * Fields 1 and 4 are the ones activateObject also reads from an object's extraText. The icon and
 * frame are screen sprites of object kinds iconKind and frameKind; WorldView shows only the
 * active slot's ones (selectable).
 */
public final class Slot {

	/** Spacing of the multi-slot row when the icon size is not known yet. */
	private static final int STEP = 26;

	public int index = -1;
	public String source;
	public String groupName = "";
	public int count;
	public Sprite icon;
	public Sprite frame;
	public int actionCode;
	public boolean loaded;
	public int resourceId;
	public int frameId;
	public int stateId = -1;
	public int cooldown;
	public boolean showLabel;
	public boolean showIcon;
	public String label;
	public int targetId;
	public long expireTime;
	public int aimMode;
	private String actionText = "";
	private WorldView scene;
	private int posX;
	private int posY;
	private boolean laidOut;
	/** Per sprite (0 icon, 1 frame): loaded, and the shown state WorldView gave it while loading. */
	private final boolean[] ready = new boolean[2];
	private final boolean[] shown = new boolean[2];

	/** A slot without a fixed index (hover slots): placeSlot picks a free one. */
	public Slot(String definition, WorldView scene) {
		this(definition, scene, -1);
	}

	/**
	 * base is added to the definition's index field; a negative base, no index field or an index
	 * past the last slot leave index at -1.
	 */
	public Slot(String definition, WorldView scene, int base) {
		this.scene = scene;
		source = definition;
		posX = Decoration.slotAreaX;
		posY = Decoration.slotAreaY;
		// Hover slots (targetId set by the caller) live 1.5 s unless refreshed.
		expireTime = System.currentTimeMillis() + 1500L;
		String[] f = GameConfig.split(definition.trim(), " ");
		groupName = field(f, 0, "");
		actionCode = GameConfig.parseInt(field(f, 1, "0"));
		resourceId = GameConfig.parseInt(field(f, 2, "0"));
		stateId = GameConfig.parseInt(field(f, 3, "-1"));
		actionText = field(f, 4, "");
		cooldown = GameConfig.parseInt(field(f, 5, "0"));
		label = field(f, 6, null);
		int labelMode = GameConfig.parseInt(field(f, 7, label != null ? "1" : "0"));
		showLabel = label != null && labelMode > 0;
		showIcon = showLabel && labelMode == 2;
		String at = field(f, 8, null);
		if (at != null && base >= 0) {
			index = base + GameConfig.parseInt(at);
			if (index < 0 || index >= 20) {
				index = -1;
			}
		}
		count = GameConfig.parseInt(field(f, 9, "0"));
		frameId = GameConfig.parseInt(field(f, 10, "0"));
		aimMode = GameConfig.parseInt(field(f, 11, "0"));
		GameConfig.recycle(f);
		if (resourceId > 0 || frameId > 0) {
			load(scene, resourceId);
		}
	}

	private static String field(String[] f, int i, String def) {
		return i < f.length && f[i].length() > 0 && !f[i].equals("-") ? f[i] : def;
	}

	/**
	 * Creates the icon (object kind resourceId) and the frame sprites; they load their object data
	 * through Sprite.loadPending, which WorldView calls every frame.
	 */
	public final void load(WorldView scene, int resourceId) {
		this.scene = scene;
		if (icon == null && resourceId > 0) {
			icon = createSprite(resourceId);
		}
		if (frame == null && frameId > 0) {
			frame = createSprite(frameId);
		}
		loaded = true;
	}

	private Sprite createSprite(int kind) {
		Sprite s = new Sprite();
		s.scene = scene;
		s.objectIndex = kind;
		// typeId 0 keeps the sprite in screen coordinates (below screenObjectMaxId).
		s.typeId = 0;
		s.selectable = false;
		s.setPosition(posX, posY);
		return s;
	}

	public final void release() {
		if (icon != null) {
			icon.dispose();
			icon = null;
		}
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
		loaded = false;
		ready[0] = ready[1] = false;
	}

	/** Places the slot at its index in a row that starts at the slot area. */
	public final void layoutMulti(int x, int y) {
		int step = STEP;
		if (icon != null && icon.appearance != null && icon.appearance.width > 0) {
			step = icon.appearance.width + 2;
		}
		place(x + (index % 10) * step, y);
	}

	/** Places the slot on the slot area itself. */
	public final void layoutSingle(int x, int y) {
		place(x, y);
	}

	private void place(int x, int y) {
		laidOut = true;
		posX = x;
		posY = y;
		if (icon != null) {
			icon.setPosition(x, y);
		}
		if (frame != null) {
			frame.setPosition(x, y);
		}
	}

	/**
	 * The action text; an aiming slot appends the pointer's last aim vector, as "text dx dy".
	 */
	public final String getActionText() {
		if (aimMode > 0) {
			return actionText + " " + Pointer.aimX + " " + Pointer.aimY;
		}
		return actionText;
	}

	/** True for a screen point on the shown icon or frame. */
	public final boolean contains(int x, int y) {
		Sprite s = icon != null && icon.selectable ? icon : (frame != null && frame.selectable ? frame : null);
		if (s != null && s.appearance != null && s.appearance.width > 0) {
			return s.containsPoint(x, y);
		}
		return s != null && x >= posX && x < posX + STEP && y >= posY && y < posY + STEP;
	}

	/**
	 * Per frame; returns true when the icon or frame has just finished loading, so WorldView lays
	 * the slots out again. The shown state WorldView gave a sprite while it loaded is kept, since
	 * its object data may set selectable.
	 */
	public final boolean update() {
		boolean changed = false;
		// Without a multi-slot background WorldView lays nothing out: follow the slot area.
		if (!laidOut && (posX != Decoration.slotAreaX || posY != Decoration.slotAreaY)) {
			place(Decoration.slotAreaX, Decoration.slotAreaY);
			laidOut = false;
		}
		for (int i = 0; i < 2; i++) {
			Sprite s = i == 0 ? icon : frame;
			if (s == null) {
				continue;
			}
			if (s.initialized && !ready[i]) {
				s.selectable = shown[i];
				changed = true;
			}
			ready[i] = s.initialized;
			if (!ready[i]) {
				shown[i] = s.selectable;
			}
		}
		return changed;
	}
}
