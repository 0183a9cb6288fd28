package unnamed;

/**
 * The appearance of an object: its hit/selection rectangle, touch and selection rules, special
 * role, camera and gesture settings. Filled by Sprite.parseConfig through initAppearance; each
 * tag's payload is listed there. Coordinates are relative to the owner's position.
 */
public final class Decoration {

  /** Where the action-slot HUD is laid out (tag 119); shared by all scenes. */
  public static int slotAreaX;
  public static int slotAreaY;

  public Sprite owner;
  /** Hit rectangle, also the selection frame and the size used to centre the object. */
  public int offsetX;
  public int offsetY;
  public int width;
  public int height;
  /** Hit priority: among overlapping objects the highest one wins. */
  public int appearance;
  /** A name starting with "ga" sends taps to Analytics. */
  public String appearanceName;
  public String appearanceGroup;
  /** Selection rule on load: 0 select if nothing is, 1 and 2 always; -1 none. */
  public int clickRegion = -1;
  /** 0 or more makes the object clickable without a selection rule. */
  public int touchRegion = -1;
  /** Layer for the object's text views; -1 uses the default. */
  public int defaultZ = -1;
  /** Special role: camera, actionbg, actionselect, cursoricon, path, or "img name". */
  public String tag;
  /** Suffix added to an "img name" tag to build the image name. */
  public String suffix;
  public int actionId = -1;
  public int scriptId = -1;
  public int dragThreshold;
  public int tapRange;
  public int swipeMode;
  /** Commands for a swipe up, right, down, left, and for a press. */
  public String[] swipeCommands;
  public int cameraMode;
  public int cameraAnchorX;
  public int cameraAnchorY;
  public int cameraOffsetX;
  public int cameraOffsetY;
  public boolean followCamera;
  public int slopeLimit;
  public int wrapWidth;

  public Decoration(Sprite owner) {
    this.owner = owner;
  }

  /** Reads the payload of one appearance tag. */
  public final void initAppearance(int type, DataReader r) {
    switch (type) {
    case 23:
      offsetX = r.readShort();
      offsetY = r.readShort();
      width = r.readShort();
      height = r.readShort();
      break;
    case 24: appearance = r.readInt(); break;
    case 25: appearanceName = r.readString(); break;
    case 26: appearanceGroup = r.readString(); break;
    case 27: clickRegion = r.readInt(); break;
    case 28: touchRegion = r.readInt(); break;
    case 29: defaultZ = r.readInt(); break;
    case 33: tag = r.readString(); break;
    case 36: suffix = r.readString(); break;
    case 106: actionId = r.readInt(); break;
    case 107: scriptId = r.readInt(); break;
    case 108: dragThreshold = r.readInt(); break;
    case 109: tapRange = r.readInt(); break;
    case 110: swipeMode = r.readInt(); break;
    case 111:
      swipeCommands = new String[5];
      for (int i = 0; i < 5; i++) swipeCommands[i] = r.readString();
      break;
    case 112:
      cameraMode = r.readInt();
      cameraAnchorX = r.readShort();
      cameraAnchorY = r.readShort();
      cameraOffsetX = r.readShort();
      cameraOffsetY = r.readShort();
      break;
    case 113: followCamera = r.readInt() > 0; break;
    case 115: slopeLimit = r.readInt(); break;
    case 116: wrapWidth = r.readInt(); break;
    case 119:
      slotAreaX = r.readShort();
      slotAreaY = r.readShort();
      break;
    }
  }

  /** True when the point lies inside the hit rectangle (edges included). */
  public final boolean containsPoint(int x, int y) {
    return containsRect(x, y, 0, 0);
  }

  /** True when the point lies inside the hit rectangle widened by padX and padY on each side. */
  public final boolean containsRect(int x, int y, int padX, int padY) {
    int left = owner.getX() + offsetX - padX;
    int top = owner.getY() + offsetY - padY;
    return x >= left && x <= left + width + 2 * padX && y >= top && y <= top + height + 2 * padY;
  }
}
