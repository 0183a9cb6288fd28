/*
 * Represents one game object: its position, velocity, animation state, drawable views, collision
 * polygons and parent/child links. Loading starts in loadPending, which fetches the object
 * resource and calls loadFrom; loadFrom passes the tagged byte stream to parseConfig, which builds
 * the appearance, shapes and views, and then loadFrom applies the selection rules, label and text
 * views and any queued state. Until loading finishes, setState only records pendingState.
 * updatePhysics fills moveX/moveY; handleCollision, collideWith, updateSteering and advanceState
 * then read, redirect or clear that displacement. Position changes always pass through
 * updateChildren and markViewsDirty, so attached children and scene layers follow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents any object in the game simulation, such as sprites and text labels.
 * Contains position, movement, hierarchy, views, appearance data, and state.
 */
public class Sprite {

  /**
   * Render layer read from tag 117; -1 until that tag appears.
   */
  public int layer = -1;
  /**
   * State used while assets are still loading (tag 118). -1 means none; isDelayActive tests >= 0,
   * while isAnimationFinished short-circuits only when it is > 0.
   */
  public int delay = -1;
  public float posX;
  public float posY;
  /**
   * Displacement for the current step, set by updatePhysics or collideWith, passed on by
   * updateSteering, and reset to 0 at the end of advanceState.
   */
  public double moveX;
  public double moveY;
  /**
   * Velocity in units per second; physics multiplies it by the elapsed time in seconds.
   */
  public float velX;
  public float velY;
  /**
   * When set, the next player physics step moves by launchVelX/launchVelY once and then clears
   * this flag.
   */
  public boolean redraw;
  public float launchVelX;
  public float launchVelY;
  /**
   * Compared against GameConfig.screenObjectMaxId to choose screen-relative or world coordinates;
   * values above 1000000 make setSelected do nothing.
   */
  public int typeId;
  /**
   * Highest tick accepted so far by acceptTick.
   */
  private int lastTick = 0;
  /**
   * Head of a linked list of polygons chained through next, kept in file order by createShape.
   */
  public Polygon shapes;
  /**
   * The view of kind 12 registered by insertView; setFillInfo writes to it, or into
   * fillSize/fillColor when it is absent.
   */
  private AnimatedView fillBar;
  /**
   * Created by the constructor and set to null by dispose, so methods that run after disposal meet
   * a null list.
   */
  public Vector views;
  public AnimatedView defaultView;
  public int objectIndex;
  public boolean paused;
  public boolean selectable = true;
  /**
   * Caps on player velocity per axis, set by tag 13 or setFillInfo; while they are 0, the player's
   * velocity is clamped to 0.
   */
  private int maxSpeedX;
  private int maxSpeedY;
  public float anchorX;
  public float anchorY;
  /**
   * Deceleration magnitude applied against the direction of motion when the player has no input on
   * that axis.
   */
  public float frictionX;
  public float frictionY;
  /**
   * Player acceleration per axis; only setInputX/setInputY accept non-zero values, and only when
   * the scene allows cursor mode.
   */
  public float inputX;
  public float inputY;
  private float gravityX;
  private float gravityY;
  /**
   * Current animation state, which selects the view whose frameIndex matches.
   */
  public int state;
  /**
   * State queued while the sprite is not initialized; -1 means nothing is queued, and loadFrom
   * applies and clears it.
   */
  public int pendingState = -1;
  /**
   * A second frame index that canAccept accepts next to state; setSelected toggles it between 31
   * and -1.
   */
  public int overlayState = -1;
  public boolean dead;
  /**
   * Set by tag 40; getCenterX/getCenterY then report the screen center in world coordinates.
   */
  public boolean screenLock;
  private AnimatedView currentView;
  /**
   * Zero means the sprite never expires; tag 21 stores its value times 100, so a value of 30 gives
   * 3000 ms.
   */
  private int ttl;           // Time to live in milliseconds
  /**
   * Reference time for ttl, recorded at construction.
   */
  private long spawnTime;
  /**
   * -1 means no fixed depth. Tags 7 and 114 only ever raise it, and insertView places non-label
   * views on this layer.
   */
  public int fixedZ = -1;
  public int animEndFrame = -1;
  /**
   * Fill-bar size and color held for getFillValue while no fill-bar view exists.
   */
  private int fillSize;
  private int fillColor;
  public int repeatMode = 0;
  /**
   * Text of the text view when it contains a '%'.
   */
  public String percentText = null;
  public WorldView scene;
  /**
   * Created on the first addChild and set back to null when the last child is removed.
   */
  public Vector children;
  /**
   * Color given to the view built from textConfig.
   */
  public int colorMix = 0xffffff;
  public int backColor = 0;
  public Decoration appearance;
  public Sprite parent;
  public BodyPart script;
  public int parentOffsetX;
  public int parentOffsetY;
  /**
   * A value of 1 makes canAccept follow the parent's state; dispose resets children to -1.
   */
  public int relationMode;
  public boolean lockedVelocity = false;
  public boolean initialized = false;
  /**
   * Comma-separated as size, color, shadow, text; loadFrom consumes it once and clears it.
   */
  public String labelConfig = null;
  /**
   * Split on "|_|" into text, three layout numbers, font id and layer mode; read by loadFrom.
   */
  public String textConfig = null;
  /**
   * Minimum resource version that loadPending accepts.
   */
  public int priority = 0;
  /**
   * Shared reference point for the debug timestamps in syncFromServer.
   */
  public static long startTime = System.currentTimeMillis();
  public static boolean debug = false;
  /** -1 = no movement, 10 = record position, 20 = mark as pending object, others are resolved via GameConfig. */
  public int moveMode = -1;
  /**
   * Recorded position. updateMovement uses it as the base for resolved moves, and updateSteering
   * reads it as the tracked world point.
   */
  private int lastX;
  private int lastY;
  /**
   * Zero means no physics step has run yet.
   */
  private long lastUpdateTime = 0L;
  /**
   * Static results of computeReflection, shared by every sprite, so callers read them right after
   * the call.
   */
  public static double reflectX;
  public static double reflectY;
  /**
   * Last horizontal and vertical direction of travel: 1 for negative and 2 for positive, as set at
   * the end of advanceState.
   */
  private int facingX = 2;
  private int facingY = 1;
  public String extraText;
  public Sprite groupOwner;
  /**
   * Seven function names, indexed by position in GameManager.eventNames and created on the first
   * match.
   */
  private String[] stateLabels;
  /**
   * Text held for a label view that does not exist yet; addLabel consumes it.
   */
  public String pendingText = null;
  /** Images drawn for this sprite since the last physics pass (AnimatedView counts, WorldView resets). */
  public int drawCount;
  /** Depth bias added to y when views of a fixed-depth sprite are sorted. */
  public int depthOffset;

  /**
   * views is created here rather than lazily, and the spawn time is taken here, so ttl counts from
   * construction and not from loading.
   */
  public Sprite() {
    views = new Vector();
    spawnTime = System.currentTimeMillis();
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Appearance
  // ═══════════════════════════════════════════════════════════════════════════

  public final void initAppearance(int type, DataReader reader) {
    // The Decoration is created once; every later appearance tag feeds the same instance.
    if (appearance == null) {
      appearance = new Decoration(this);
    }
    appearance.initAppearance(type, reader);
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Hierarchy
  // ═══════════════════════════════════════════════════════════════════════════

  public final void addChild(Sprite child) {
    // There is no duplicate check, so adding the same child twice stores it twice and updates it
    // twice per pass.
    if (children == null) children = new Vector(3);
    children.addElement(child);
  }

  /**
   * Returns false until loaded and true immediately when a positive delay is set; otherwise every
   * view must pass checkAssets(lazyLoad). An empty or null view list counts as finished.
   */
  public final boolean isAnimationFinished(boolean lazyLoad) {
    if (!initialized) return false;
    if (delay > 0) return true;

    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if (!view.checkAssets(lazyLoad)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Dropping the vector when it empties keeps the rule that null means no children.
   */
  public final void removeChild(Sprite child) {
    if (children == null) return;
    children.removeElement(child);
    if (children.size() == 0) children = null;
  }

  /** Binds this object as a child of a parent. */
  public final void attachTo(Sprite parent, int x, int y, int relation) {
    // A null parent detaches this sprite; the old offsets and relationMode are left as they were.
    if (parent == null) {
      if (this.parent != null) {
        this.parent.removeChild(this);
      }
      this.parent = null;
      return;
    }

    this.parent = parent;
    this.parentOffsetX = x;
    this.parentOffsetY = y;
    this.relationMode = relation;
    this.parent.addChild(this);

    // A child adopts the parent's queued state when one is positive. Otherwise it re-applies its
    // own state, which still runs setState's propagation to its own children and, before loading,
    // queues it as pendingState.
    if (this.parent.pendingState > 0) {
      setState(this.parent.pendingState);
    } else {
      setState(state);
    }
    // Both sprites are marked dirty so the layers holding their views redraw with the new
    // relationship.
    markViewsDirty();
    parent.markViewsDirty();
  }

  /** Updates all children positions, dropping dead ones. */
  public final void updateChildren() {
    // Dead children are removed in place, and the index steps back so the element shifted into
    // slot i is not skipped. Live children are repositioned, which recurses into their own
    // children.
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        Sprite child = (Sprite) children.elementAt(i);
        if (child.dead) {
          children.removeElementAt(i);
          i--;
        } else {
          child.updatePosition();
        }
      }
    }
  }

  /**
   * Needs a loaded, selectable sprite whose appearance defines a touch or click region (>= 0).
   */
  public final boolean isClickable() {
    if (!initialized) return false;
    if (!selectable) return false;
    if (appearance == null) return false;
    if (appearance.touchRegion >= 0) return true;
    if (appearance.clickRegion >= 0) return true;
    return false;
  }

  public final int getAppearanceId() {
    if (appearance == null) return -1;
    return appearance.appearance;
  }

  /** Moves this object to its parent's position plus the attach offset. */
  public final void updatePosition() {
    // Requires a parent. The parent's position is truncated to int before the offset is added: a
    // parent at 10.7 with offset 5 gives 15.
    posX = parent.getX() + parentOffsetX;
    posY = parent.getY() + parentOffsetY;
    updateChildren();
    markViewsDirty();
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Timing / ticks
  // ═══════════════════════════════════════════════════════════════════════════

  public final boolean acceptTick(int tick) {
    // Tick 0 is always accepted without moving lastTick. A larger tick is accepted and stored. A
    // tick more than 4000 below the last accepted one is also accepted and becomes the new
    // reference: with a last tick of 9000, tick 4000 passes while 5500 is rejected.
    if (tick == 0) return true;
    if (tick > lastTick) { lastTick = tick; return true; }
    if (tick + 4000 < lastTick) { lastTick = tick; return true; }
    return false;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Appearance accessors
  // ═══════════════════════════════════════════════════════════════════════════

  public final int getStateIndex() {
    // Reports the appearance's clickRegion, or -1 without an appearance.
    if (appearance != null) return appearance.clickRegion;
    return -1;
  }

  public final String getAppearanceName() {
    if (appearance != null) return appearance.appearanceName;
    return null;
  }

  public final String getAppearanceGroup() {
    if (appearance != null) return appearance.appearanceGroup;
    return null;
  }

  public final Sprite setSelected(boolean value) {
    // The overlay changes only when a view for frame 31 exists. Returning this lets callers assign
    // the result straight to scene.selectedObject.
    if (typeId > 1000000) return this;

    if (!value) {
      // Hide selection frame (31)
      if (getViewByState(31) != null) {
        overlayState = -1;
      }
    } else {
      // Show selection frame (31)
      if (getViewByState(31) != null) {
        overlayState = 31;
      }
      if (scene != null) {
        scene.selectPathFor(this);
      }
    }
    return this;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Rect / hit-test helpers
  // ═══════════════════════════════════════════════════════════════════════════

  public final boolean containsPoint(int x, int y) {
    if (appearance == null) return false;
    return appearance.containsPoint(x, y);
  }

  public final boolean containsRect(int rx, int ry, int rw, int rh) {
    if (appearance == null) return false;
    return appearance.containsRect(rx, ry, rw, rh);
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Coordinate conversion
  // ═══════════════════════════════════════════════════════════════════════════

  public final int getCenterX() {
    // With screenLock set, the result is the screen center. For typeId below screenObjectMaxId,
    // posX is an offset from the view origin. Otherwise the result is the center of the appearance
    // bounds: posX 100, offsetX -10 and width 40 give 110.
    if (screenLock) return MainCanvas.width / 2 + scene.viewX;
    if (typeId < GameConfig.screenObjectMaxId) return scene.viewX + (int) posX;
    if (appearance == null) return (int) posX;
    return (int) posX + appearance.offsetX + appearance.width / 2;
  }

  /**
   * The same three cases as getCenterX, on the vertical axis.
   */
  public final int getCenterY() {
    if (screenLock) return MainCanvas.height / 2 + scene.viewY;
    if (typeId < GameConfig.screenObjectMaxId) return scene.viewY + (int) posY;
    if (appearance == null) return (int) posY;
    return (int) posY + appearance.offsetY + appearance.height / 2;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Input setters
  // ═══════════════════════════════════════════════════════════════════════════

  public final void setInputX(float value, boolean force) {
    // Clearing an input that is already zero returns early and leaves lockedVelocity as it was. A
    // non-zero value is kept only when scene.tryCursorMode() succeeds; otherwise the input is
    // forced to 0.
    if (value == 0 && inputX == 0) return;
    if (value != 0 && !scene.tryCursorMode()) {
      inputX = 0;
      return;
    }
    inputX = value;
    lockedVelocity = force;
  }

  /**
   * The same rules as setInputX, for the vertical axis.
   */
  public final void setInputY(float value, boolean force) {
    if (value == 0 && inputY == 0) return;
    if (value != 0 && !scene.tryCursorMode()) {
      inputY = 0;
      return;
    }
    inputY = value;
    lockedVelocity = force;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Config parsing / loading
  // ═══════════════════════════════════════════════════════════════════════════

  /**
   * Loads object data from the object resource.
   */
  public final void loadFrom(Resource resource) {
    // Without data nothing is parsed and the sprite stays uninitialized, so loadPending keeps
    // retrying.
    if (resource.getData() == null) return;

    parseConfig(resource.getData());

    // Selection rules apply only while MainCanvas is unlocked or forced. clickRegion 0 takes the
    // selection only when nothing is selected, while 1 and 2 always take it.
    if (appearance != null && appearance.clickRegion >= 0 && scene != null
        && (!MainCanvas.locked || MainCanvas.forced)) {
      if (appearance.clickRegion == 0) {
        if (scene.selectedObject == null) {
          scene.selectedObject = setSelected(true);
        }
      } else if (appearance.clickRegion == 1) {
        // clickRegion 1 is rewritten to 0 after it takes the selection, so on a later load it only
        // takes the selection when nothing is selected.
        appearance.clickRegion = 0;
        if (scene.selectedObject != null) {
          scene.selectedObject.setSelected(false);
        }
        scene.selectedObject = setSelected(true);
      } else if (appearance.clickRegion == 2) {
        if (scene.selectedObject != null) {
          scene.selectedObject.setSelected(false);
        }
        scene.selectedObject = setSelected(true);
      }
    }
    // initialized is set before the label, text and state steps, so setState applies states
    // instead of queuing them and getDefaultZ can use the appearance.
    initialized = true;
    if (labelConfig != null) {
      // Field 0 is the size, field 1 the color, field 2 the shadow (passed through
      // GameConfig.scaleValue) and field 3 the text.
      String[] labelData = GameConfig.split(labelConfig, ",");
      addLabel(labelData[3],
               GameConfig.parseInt(labelData[0]),
               GameConfig.parseInt(labelData[1]),
               GameConfig.scaleValue(GameConfig.parseInt(labelData[2])));
      labelConfig = null;
    }

    if (textConfig != null) {
      AnimatedView textView = new AnimatedView(-1);
      String[] textData = GameConfig.split(textConfig, "|_|");
      textView.setTextLayout(textData[0],
                             GameConfig.parseInt(textData[1]),
                             GameConfig.parseInt(textData[2]),
                             GameConfig.parseInt(textData[3]));
      textView.fontId = GameConfig.parseInt(textData[4]);

      // A positive mode picks the layer directly; zero or a negative value falls back to
      // getDefaultZ.
      int mode = GameConfig.parseInt(textData[5]);
      if (mode > 0) {
        textView.mode = mode;
      } else {
        textView.mode = getDefaultZ();
      }

      textView.color = colorMix;
      insertView(textView);

      if (textData[0].indexOf("%") >= 0) {
        percentText = textData[0];
      }
    }

    // A queued state is applied after loading. An unpaused sprite without a script is first
    // switched to state 1, and pendingState is then cleared.
    if (pendingState >= 0) {
      if (!paused && script == null) setState(1);
      setState(pendingState);
      pendingState = -1;
    }
    // A sprite whose state is still 0 becomes 1 unless it is paused.
    if (state == 0) {
      if (paused) setState(0);
      else setState(1);
    }
  }

  /**
   * Sets the sprite state and switches active sub-view.
   */
  public final AnimatedView setState(int newState) {
    // Children receive the state first, even when this sprite is not yet loaded.
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        Sprite child = (Sprite) children.elementAt(i);
        child.setState(newState);
      }
    }

    if (!initialized) {
      pendingState = newState;
      return null;
    }

    // States 30, 31 and 32 bypass the script. When the script accepts a command, state is taken
    // without any view lookup.
    if (script != null && newState != 32 && newState != 31 && newState != 30) {
      if (script.applyCommand(newState)) {
        state = newState;
        return null;
      }
    }

    // An unchanged state returns null and skips the view search.
    if (state == newState) return null;

    AnimatedView found = null;
    if (views != null) {
      // state changes only if some view has a matching frameIndex; if several match, the last one
      // is returned. With no match, state stays as it was and null is returned.
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if (view.frameIndex == newState) {
          state = newState;
          found = view;
        }
      }
    }
    return found;
  }

  /**
   * The data is a sequence of int tags, each followed by its own payload; an unknown tag stops the
   * loop and the rest of the data is ignored.
   */
  private void parseConfig(byte[] data) {
    if (data == null) {
      return;
    }

    DataReader reader = new DataReader();
    reader.setData(data);
    String optionsData = null;
    int[] viewIds = null;
    int[] viewOffsets = null;
    int[] frameIndices = null;
    boolean unimplemented = false;
    boolean newFormat = false;

    while (reader.position < data.length && !unimplemented) {
      int instructionType = reader.readInt();

      // Tags 41 to 100 go to the shared chat panel and enable the new-format setup after the loop.
      if (instructionType >= 41 && instructionType <= 100) {
        newFormat = true;
        if (scene != null) {
          WorldView.getOrCreateChatPanel().applyInstruction(instructionType, reader);
        }
        continue;
      }

      switch (instructionType) {
      case 1:
        if (reader.readInt() > 0) paused = true;
        else paused = false;
        break;

      case 2:
        // View ids; frameIndices (tag 3) must list one frame per id in the same order, because the
        // view loop below indexes both by i.
        viewIds = new int[reader.readInt()];
        for (int i = 0; i < viewIds.length; i++) {
          viewIds[i] = reader.readInt();
        }
        break;

      case 3:
        frameIndices = new int[reader.readInt()];
        for (int i = 0; i < frameIndices.length; i++) {
          frameIndices[i] = reader.readInt();
        }
        break;

      case 4:
        // Offsets are x,y pairs read as shorts; view i uses entries 2i and 2i+1.
        viewOffsets = new int[reader.readInt()];
        for (int i = 0; i < viewOffsets.length; i++) {
          viewOffsets[i] = reader.readShort();
        }
        break;

      case 5: {
          // All x coordinates come first, then all y coordinates, both relative to the sprite
          // position.
          int arrayLength = reader.readInt();
          int[] xPoints = new int[arrayLength];
          for (int i = 0; i < arrayLength; i++) {
            xPoints[i] = reader.readShort();
          }
          int[] yPoints = new int[arrayLength];
          for (int i = 0; i < arrayLength; i++) {
            yPoints[i] = reader.readShort();
          }

          Polygon shape = createShape(xPoints, yPoints);

          if (GameConfig.showDebugViews) {
            AnimatedView debugView = new AnimatedView(shape);
            // Debug outlines go to the top layer, gridSize - 1.
            debugView.mode = WorldView.gridSize - 1;
            insertView(debugView);
          }
        }
        break;

      case 7: {
          int newFixedZ = reader.readInt();
          // Only a larger depth replaces the current one, so the highest value in the data wins.
          if (newFixedZ > fixedZ) fixedZ = newFixedZ;
        }
        break;

      case 13:
        maxSpeedX = reader.readShort();
        maxSpeedY = reader.readShort();
        break;

      case 14:
        frictionX = reader.readShort();
        frictionY = reader.readShort();
        break;

      case 15:
        anchorX = reader.readShort();
        anchorY = reader.readShort();
        break;

      case 20:
        // The payload is read and discarded to keep the reader aligned; tag 39 does the same.
        reader.readShort();
        reader.readShort();
        break;

      case 21:
        // The value is in units of 100 ms.
        ttl = reader.readInt() * 100;
        break;

      case 22:
        animEndFrame = reader.readInt();
        break;

      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        initAppearance(instructionType, reader);
        break;

      case 32: {
          String softKeyName = reader.readString();
          if (scene != null) {
            // SoftL maps to actionB and SoftR to actionA; the "Dop" names map to the two trigger
            // slots.
            if (softKeyName.equals("SoftL")) scene.actionB = this;
            if (softKeyName.equals("SoftR")) scene.actionA = this;
            if (softKeyName.equals("SoftLDop")) scene.triggerB = this;
            if (softKeyName.equals("SoftRDop")) scene.triggerA = this;
          }
        }
        break;

      case 33:
        initAppearance(instructionType, reader);
        break;

      case 34:
        labelConfig = reader.readString();
        break;

      case 35:
        // Only the value 1 makes the sprite selectable; any other value clears the flag.
        selectable = reader.readInt() == 1;
        break;

      case 36:
        initAppearance(instructionType, reader);
        break;

      case 38:
        repeatMode = reader.readInt();
        break;

      case 39:
        reader.readShort();
        reader.readShort();
        break;

      case 40:
        screenLock = true;
        // The options string is applied after the views exist, as percent margins.
        optionsData = reader.readString();
        break;

      case 105: {
          String eventName = reader.readString();
          String funcName = reader.readString();
          setStateLabel(eventName, funcName);
        }
        break;

      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      case 115:
      case 116:
      case 119:
        initAppearance(instructionType, reader);
        break;

      case 114: {
          int newFixedZ = reader.readInt();
          if (newFixedZ > fixedZ) fixedZ = newFixedZ;
        }
        break;

      case 117:
        layer = reader.readInt();
        break;

      case 118:
        delay = reader.readInt();
        break;

      case 130: {
          String className = reader.readString();
          // A script named "main" is registered as the entity's main script; any other name is
          // only attached if possible.
          BodyPart mainScript = new BodyPart(this, className, false);
          script = mainScript;
          if (className.equals("main")) {
            EntityRegistry.register(this, mainScript);
          } else {
            EntityRegistry.tryAttach(this, mainScript, true);
          }
        }
        break;

      case 131: {
          String className = reader.readString();
          script = new BodyPart(this, className, true);
          EntityRegistry.tryAttach(this, script, true);
        }
        break;

      default:
        unimplemented = true;
      }
    }

    // Runs when any tag from 41 to 100 was seen: the sprite registers with the chat panel,
    // disables it when not selectable, and gets a kind-14 view on the default label layer.
    if (newFormat) {
      WorldView.getOrCreateChatPanel();
      WorldView.getChatPanel().registerObject(this);
      if (!selectable) {
        WorldView.getChatPanel().setEnabled(false);
      }
      insertView(new AnimatedView(14, GameConfig.defaultLabelMode));
    }

    if (appearance != null && appearance.tag != null) {
      if (appearance.tag.equals("camera")) {
        new Hitbox(this);
      }
      // Only the first "actionbg" sprite becomes the scene root; it is made non-selectable and the
      // scene's slots are ticked.
      if (appearance.tag.equals("actionbg") && scene != null && scene.rootObject == null) {
        scene.rootObject = this;
        selectable = false;
        scene.tickSlots();
      }
      if (appearance.tag.equals("actionselect")) {
        selectable = false;
        if (scene != null && scene.background == null) {
          scene.background = this;
        }
      }
      if (appearance.tag.equals("cursoricon")) {
        selectable = false;
      }
      // This branch uses scene without a null check, so a "path" sprite needs a scene.
      if (appearance.tag.equals("path")) {
        System.out.println("m_path kind = " + objectIndex);
        scene.hoverTarget = this;
        selectable = false;
      }
      // The text after "img " plus the suffix names an image to load in advance; for example, tag
      // "img icon" with suffix ".png" gives "icon.png".
      if (appearance.tag.startsWith("img ") && appearance.suffix != null) {
        String imageName = appearance.tag.substring(4) + appearance.suffix;
        ResourceManager.getOrCreateImage(imageName, true);
      }
    }

    // Without tag 2 no views are built; setting initialized here also covers callers other than
    // loadFrom.
    if (viewIds == null) {
      initialized = true;
      return;
    }

    int viewCount = viewIds.length;
    // Every id yields a view, even when its resource cannot be fetched or has no data, so view
    // order and frame mapping stay intact.
    for (int i = 0; i < viewCount; i++) {
      Resource viewResource = null;
      try {
        // A fetch failure is printed, and the view is still created and added, without data.
        viewResource = ResourceManager.getView("view_" + viewIds[i], true);
      } catch (Exception e) {
        e.printStackTrace();
      }
      AnimatedView animView = new AnimatedView(viewIds[i]);
      if (viewResource != null && viewResource.getData() != null) {
        animView.loadView(viewResource);
      }
      if (viewOffsets != null && viewOffsets.length > i * 2 + 1) {
        animView.move(viewOffsets[i * 2], viewOffsets[i * 2 + 1]);
      }
      animView.frameIndex = frameIndices[i];

      insertView(animView);
    }

    if (optionsData != null) {
      String[] splitValues = GameConfig.split(optionsData, ",");
      // Options come in groups of five: the frame index of the target view, then four margin
      // values for setPercentMargin.
      for (int j = 0; j < splitValues.length; j += 5) {
        AnimatedView targetView = getViewByState(GameConfig.parseInt(splitValues[j + 0]));
        if (targetView != null) {
          targetView.setPercentMargin(GameConfig.parseInt(splitValues[j + 1]),
                                      GameConfig.parseInt(splitValues[j + 2]),
                                      GameConfig.parseInt(splitValues[j + 3]),
                                      GameConfig.parseInt(splitValues[j + 4]));
        }
      }
    }
  }

  /**
   * Adds a text view.
   */
  public final void addText(String text) {
    insertView(new AnimatedView(text));
  }

  /**
   * Switches to the given state and starts the matching view; special states play in mode 1, others in mode 2.
   */
  public final AnimatedView playState(int newState) {
    // When the state is unchanged, currentView is returned. After a switch the method returns
    // null; the matching views are set to loop mode 1 for special states and 2 otherwise.
    if (state == newState) {
      return currentView;
    }
    int size = views.size();
    for (int i = 0; i < size; i++) {
      AnimatedView view = (AnimatedView) views.elementAt(i);
      if (view.frameIndex == newState) {
        state = newState;
        if (isSpecialState(state)) {
          view.setLoopMode(1);
        } else {
          view.setLoopMode(2);
        }
      }
    }
    return null;
  }

  /**
   * States 13 to 16, which advanceState also leaves untouched.
   */
  public static boolean isSpecialState(int state) {
    return state == 13 || state == 14 || state == 15 || state == 16;
  }

  public final void onAnimationEnd() {
    System.out.println("On End Animation " + this.state);
    // Writing state directly skips setState, so no view lookup or child propagation happens.
    this.state = 0;
  }

  /**
   * Before loading, the layer depends only on typeId. After loading, a fixed depth gives fixedZ +
   * 1 (fixedZ 4 gives layer 5), then the appearance's own defaultZ, with -1 falling back to the
   * typeId rule.
   */
  public final int getDefaultZ() {
    if (!initialized) {
      if (typeId >= GameConfig.screenObjectMaxId) return WorldView.maxLabels;
      if (typeId < GameConfig.screenObjectMaxId) return WorldView.maxChildren;
    }
    if (appearance == null) {
      int defaultZ = WorldView.maxChildren;
      if (typeId >= GameConfig.screenObjectMaxId) defaultZ = WorldView.maxLabels;
      if (fixedZ != -1) return fixedZ + 1;
      return defaultZ;
    }
    if (fixedZ != -1) return fixedZ + 1;
    if (appearance.defaultZ == -1) {
      if (typeId >= GameConfig.screenObjectMaxId) return WorldView.maxLabels;
      if (typeId < GameConfig.screenObjectMaxId) return WorldView.maxChildren;
    }
    return appearance.defaultZ;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Overlay management
  // ═══════════════════════════════════════════════════════════════════════════

  public final boolean canAccept(AnimatedView view) {
    // Decides whether a view belongs to the current look. Frame 17 is always accepted; in relation
    // mode 1, other frames must match the parent's state or overlay.
    if (!initialized) return false;
    if (!selectable) return false;

    int frame = view.frameIndex;
    if (relationMode == 1 && parent != null) {
      if (frame == 17) return true;
      if (frame != parent.state && frame != parent.overlayState) {
        return false;
      }
      return true;
    }

    if (state != frame && frame != overlayState) {
      if (frame == 17) return true;
      // In input mode 2, frame 30 is shown on sprites that are neither selected nor pressed, frame
      // 31 only on the selected one, and frame 35 on all of them.
      if (frame == 30 && scene.inputMode == 2 && this != scene.selectedObject && this != scene.pressedObject) return true;
      if (frame == 31 && scene.inputMode == 2 && this == scene.selectedObject) return true;
      if (frame == 35 && scene.inputMode == 2) return true;
      return false;
    }
    return true;
  }

  /**
   * Element 1 is the stored size and element 2 the stored color; any other value gives 0.
   */
  public final int getFillValue(int element) {
    if (element == 1) return fillSize;
    if (element == 2) return fillColor;
    return 0;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  View hit-testing
  // ═══════════════════════════════════════════════════════════════════════════

  public final AnimatedView findViewAt(int filterState, int x, int y, int w, int h, int padding) {
    // filterState 17 matches every frame. The test rectangle grows by padding on each side: x 10,
    // w 20 and padding 5 test from 5 with width 30. Views with customPos match anywhere, and the
    // first match wins.
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if ((filterState == 17 || view.frameIndex == filterState)
            && (view.hitTest(x - padding, y - padding, w + 2 * padding, h + 2 * padding) || view.customPos)) {
          return view;
        }
      }
    }
    return null;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  Views
  // ═══════════════════════════════════════════════════════════════════════════

  /** Adds a visual sub-view to the object. */
  public final void addView(AnimatedView view) {
    // Unlike insertView, this neither sets the owner nor groups by fixed depth.
    if (scene != null) scene.addLayerView(view);
    if (views == null) views = new Vector();
    views.addElement(view);
    view.updateDepth();
  }

  /** Adds a view to the sprite and its scene layer, grouping by frame when a fixed depth is set. */
  public final void insertView(AnimatedView view) {
    // With a fixed depth, non-label views (kind 11 is excluded) take fixedZ as their layer. A view
    // whose frame matches an existing view (other than 17) becomes that view's child, so it never
    // enters the views list or the scene layer directly and never becomes fillBar.
    view.setOwner(this);

    if (views == null) views = new Vector(2);

    if (fixedZ != -1 && view.kind != 11) {
      view.mode = fixedZ;
      for (int i = 0; i < views.size(); i++) {
        AnimatedView existing = (AnimatedView) views.elementAt(i);
        if (existing.frameIndex == view.frameIndex && existing.frameIndex != 17) {
          existing.addChild(view);
          view.updateDepth();
          return;
        }
      }
      views.addElement(view);
      if (scene != null) scene.addLayerView(view);
    } else {
      if (scene != null) scene.addLayerView(view);
      if (views == null) views = new Vector();
      views.addElement(view);
    }

    if (view.kind == 12) fillBar = view;

    view.updateDepth();
  }

  /**
   * Like isAnimationFinished(false), but a positive delay does not short-circuit.
   */
  public final boolean allViewsReady() {
    if (!initialized) return false;
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if (!view.checkAssets(false)) return false;
      }
    }
    return true;
  }

  /** Appends a new polygon to the end of this object's shape list. */
  private Polygon createShape(int[] x, int[] y) {
    // The walk to the tail keeps shapes in file order; collideWith uses only the other sprite's
    // first shape.
    Polygon poly = new Polygon();
    poly.setPoints(x, y);
    poly.owner = this;
    if (shapes == null) {
      shapes = poly;
    } else {
      Polygon last = shapes;
      while (last.next != null) {
        last = last.next;
      }
      last.next = poly;
    }
    return poly;
  }

  /**
   * The cast truncates toward zero, so -0.5 becomes 0.
   */
  public final int getX() {
    return (int) posX;
  }

  public final int getY() {
    return (int) posY;
  }

  public final int getVelX() {
    return (int) velX;
  }

  public final int getVelY() {
    return (int) velY;
  }

  /**
   * Sets absolute position and updates children.
   */
  public final void setPosition(int x, int y) {
    // Children follow at once, and every layer holding one of these views is marked for redraw.
    posX = x;
    posY = y;
    updateChildren();
    markViewsDirty();
  }

  /**
   * Marks the layers of all views as needing a redraw.
   */
  public final void markViewsDirty() {
    // view.mode is used as an index into scene.layers, so it must lie within the layer array.
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        int layer = view.mode;
        if (scene != null && scene.layers[layer] != null) {
          scene.layers[layer].dirty = true;
        }
        view.updateDepth();
      }
    }
  }

  /**
   * Syncs object data from the server; 16777215 marks a value that is not sent.
   */
  public final void syncFromServer(int px, int py, int vx, int vy) {
    // Velocities arrive multiplied by 100 and are divided with integer division: 250 becomes 2.
    if (vx != 16777215) { vx = vx / 100; }
    if (vy != 16777215) { vy = vy / 100; }
    // A position mismatch over 2 units is only logged when debug is set; it does not change the
    // outcome.
    float error = 2;
    if ((Math.abs(posX - px) > error || Math.abs(posY - py) > error) && debug) {
      System.out.println("Time = " + (System.currentTimeMillis() - startTime) + " id = " + typeId);
      System.out.println("My   pos x=" + posX + " y=" + posY + " ux=" + velX + " uy=" + velY);
      System.out.println("NEED pos x=" + px + " y=" + py + " ux=" + vx + " uy=" + vy);
    }

    // Zero velocity on both axes snaps the sprite to the given position (where it was sent) and
    // stops it.
    if (vx == 0 && vy == 0) {
      setPosition(px != 16777215 ? px : getX(), py != 16777215 ? py : getY());
      setVelocity(0.0, 0.0);
      scene.layersDirty = true;
      return;
    }

    // Only the fields that were sent overwrite local values; the rest keep their current values.
    if (px != 16777215) { posX = px; }
    if (py != 16777215) { posY = py; }
    if (vx != 16777215) { velX = vx; }
    if (vy != 16777215) { velY = vy; }
    updateChildren();
    markViewsDirty();
    scene.layersDirty = true;
  }

  /**
   * Sets velocity directly.
   */
  public final void setVelocity(double vx, double vy) {
    velX = (float) vx;
    velY = (float) vy;
  }

  public final void moveBy(int dx, int dy) {
    posX += dx;
    posY += dy;
    updateChildren();
    markViewsDirty();
  }

  public static boolean isNonZero(double val) {
    // Values within 0.001 of zero count as zero on both sides.
    if (val > 0.001) return true;
    if (val < -0.001) return true;
    return false;
  }

  /**
   * Sets movement mode and last position.
   */
  public final void setMoveMode(int mode, int lastX, int lastY) {
    this.moveMode = mode;
    this.lastX = lastX;
    this.lastY = lastY;
  }

  public final void updateMovement(int x, int y) {
    // Mode -1 does nothing, mode 10 records the current position as the base, and mode 20
    // registers this sprite as the scene's pending object. Other modes resolve new coordinates
    // from the given point and the recorded base through GameConfig.
    if (moveMode == -1) return;
    if (moveMode == 10) {
      lastX = (int) posX;
      lastY = (int) posY;
      return;
    }
    if (moveMode == 20) {
      if (scene != null) scene.pendingObject = this;
      return;
    }
    posX = GameConfig.resolveX(moveMode, x, lastX);
    posY = GameConfig.resolveY(moveMode, y, lastY);
    updateChildren();
    markViewsDirty();
  }

  /**
   * Main per-frame physics update, called with current time in milliseconds.
   */
  public final void updatePhysics(long currentTime) {
    if (!initialized) return;

    // Expire check
    if (ttl != 0 && currentTime > spawnTime + ttl) {
      dead = true;
      return;
    }

    if (paused) return;

    // The first step assumes 20 ms have passed, so movement starts at once.
    if (lastUpdateTime == 0L) {
      lastUpdateTime = System.currentTimeMillis() - 20L;
    }
    long dt = currentTime - lastUpdateTime;
    lastUpdateTime = currentTime;
    // Gaps longer than 200 ms are clamped, so a stall does not cause a large jump, and the
    // reference time is reset to the wall clock.
    if (dt > 200L) {
      dt = 200L;
      lastUpdateTime = System.currentTimeMillis();
    }
    // Player control
    if (this == GameManager.getScene("game").playerObject) {
      if (parent != null) {
        inputX = 0;
        inputY = 0;
        velX = 0;
        velY = 0;
        moveX = 0.0;
        moveY = 0.0;
        return;
      }
      float frictionAccX = 0;
      float frictionAccY = 0;
      float totalAccX;
      float totalAccY;
      float dtSec = (float) (dt / 1000.0);
      // With input, acceleration is input plus gravity. Without input, friction opposes the
      // velocity's sign: velX 50 with frictionX 100 gives an acceleration of -100.
      if (isNonZero(inputX)) {
        totalAccX = inputX + gravityX;
      } else {
        if (isNonZero(velX)) {
          frictionAccX = -(velX / Math.abs(velX)) * this.frictionX;
        }
        totalAccX = frictionAccX + gravityX;
      }
      // If this step would flip the velocity's sign, both velocity and acceleration become 0, so
      // friction stops the sprite instead of reversing it. For example, velX 10, acceleration -100
      // and dt 0.2 s would give -10, so velX becomes 0.
      if (velX * (velX + totalAccX * dtSec) < 0) {
        velX = 0;
        totalAccX = 0;
      } else {
        velX += totalAccX * dtSec;
      }
      if (velX > maxSpeedX) velX = maxSpeedX;
      if (velX < -maxSpeedX) velX = -maxSpeedX;

      if (isNonZero(inputY)) {
        totalAccY = inputY + gravityY;
      } else {
        if (isNonZero(velY)) {
          frictionAccY = -(velY / Math.abs(velY)) * this.frictionY;
        }
        totalAccY = frictionAccY + gravityY;
      }
      if (velY * (velY + totalAccY * dtSec) < 0) {
        velY = 0;
        totalAccY = 0;
      } else {
        velY += totalAccY * dtSec;
      }

      if (velY > maxSpeedY) velY = maxSpeedY;
      if (velY < -maxSpeedY) velY = -maxSpeedY;

      float moveX;
      float moveY;
      // A pending launch replaces the computed displacement for exactly one step.
      if (redraw) {
        moveX = launchVelX * dtSec;
        moveY = launchVelY * dtSec;
        redraw = false;
      } else {
        // Displacement is v*t + a*t*t/2, using the velocity already updated this step.
        moveX = velX * dtSec + totalAccX * dtSec * dtSec / 2;
        moveY = velY * dtSec + totalAccY * dtSec * dtSec / 2;
      }

      if (!isNonZero(moveX) && !isNonZero(moveY)) {
        this.moveX = 0.0;
        this.moveY = 0.0;
        return;
      }
      // Only keep displacement that goes along the current velocity
      if (moveX * velX > 0) {
        this.moveX = moveX;
      } else {
        this.moveX = 0.0;
      }
      if (moveY * velY > 0) {
        this.moveY = moveY;
      } else {
        this.moveY = 0.0;
      }
    } else if (!paused) {
      // Autonomous object
      float dtSec = (float) (dt / 1000.0);
      // Other sprites move at constant velocity, with no friction or caps.
      moveX = velX * dtSec;
      moveY = velY * dtSec;
    }
  }

  /** Returns true while a delay state is set and some view of this object or its children is not ready. */
  public final boolean isDelayActive() {
    if (delay >= 0) {
      if (!allViewsReady()) return true;
      if (children != null) {
        for (int i = 0; i < children.size(); i++) {
          Sprite child = (Sprite) children.elementAt(i);
          if (!child.allViewsReady()) return true;
        }
      }
    }
    return false;
  }

  /**
   * Ends this frame's move. A fixed object (attached or paused) skips advanceState, so the
   * displacement computed by updatePhysics is dropped here instead of piling up.
   */
  public final void handleCollision() {
    // Position for attached sprites comes from the parent, and paused sprites do not move.
    if (isFixed()) {
      moveX = 0.0;
      moveY = 0.0;
    }
  }

  public final boolean isFixed() {
    if (parent != null) return true;
    return paused;
  }

  /**
   * Projects the direction vector (dirX, dirY) onto the segment from A to B; stores the result in reflectX/reflectY.
   */
  public static void computeReflection(double ax, double ay, double bx, double by, double dirX, double dirY) {
    double segX = ax - bx;
    double segY = ay - by;
    // The projection is seg * (seg·dir) / |seg|^2; a segment (10,0) with direction (3,4) gives a
    // scale of 0.3 and a result of (3,0).
    double projScale = (segX * dirX + segY * dirY) / (segX * segX + segY * segY);
    reflectX = segX * projScale;
    reflectY = segY * projScale;
  }

  /**
   * Sets fill bar size/color or max speed from an option.
   */
  public final void setFillInfo(String[] params, int offset) {
    // The first entry selects the option and the following entries are its values; MaxSpeed reads
    // two values.
    String type = params[offset++];
    if (type.startsWith("fill_size")) {
      int val = GameConfig.parseInt(params[offset]);
      if (fillBar == null) {
        fillSize = val;
        return;
      }
      fillBar.scale = val;
    } else if (type.startsWith("fill_color")) {
      int val = GameConfig.parseColor(params[offset]);
      if (fillBar == null) {
        fillColor = val;
        return;
      }
      fillBar.color = val;
    } else if (type.startsWith("MaxSpeed")) {
      maxSpeedX = GameConfig.parseInt(params[offset++]);
      maxSpeedY = GameConfig.parseInt(params[offset]);
    }
  }

  /**
   * Cleans up object resources and removes from scene.
   */
  public final void dispose() {
    if (appearance != null) {
      appearance = null;
    }

    // When the parent is the scene's pending object, the parent is killed and disposed as well.
    if (parent != null && parent == scene.pendingObject) {
      parent.dead = true;
      parent.dispose();
    }

    // Children are detached rather than disposed; relationMode -1 stops them following this sprite
    // in canAccept.
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        Sprite child = (Sprite) children.elementAt(i);
        child.parent = null;
        child.relationMode = -1;
        child.markViewsDirty();
      }
      children.removeAllElements();
    }
    // This call and the pending-object check above both read scene, so dispose needs a scene.
    if (scene.pendingObject == this) {
      scene.resetInput();
    }
    dead = true;
    // Views are released and the list is dropped, so later view lookups on this sprite find
    // nothing.
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        ((AnimatedView) views.elementAt(i)).release();
      }
    }
    views = null;

    if (script != null) {
      if (EntityRegistry.registry.get(this) != null) EntityRegistry.registry.remove(this);
      script.releaseChildren();
    }
  }

  /**
   * Checks if any polygon edge intersects the given segment.
   */
  public final boolean hitsShape(int x, int y, int endX, int endY) {
    // Each polygon is tested as an open polyline of consecutive points translated by the sprite
    // position; the last point is not joined back to the first.
    for (Polygon poly = shapes; poly != null; poly = poly.next) {
      for (int i = 0; i < poly.count - 1; i++) {
        if (segmentsIntersect(posX + poly.xs[i], posY + poly.ys[i], posX + poly.xs[i + 1], posY + poly.ys[i + 1], x, y, endX, endY)) return true;
      }
    }
    return false;
  }

  /**
   * Collision check between this sprite's shapes and the first shape of another sprite moving by (velX, velY).
   * On a hit the other sprite's motion is redirected along the hit edge, or stopped.
   */
  public final boolean collideWith(Sprite other, double velX, double velY) {
    // The velX/velY parameters are the sweep vector and shadow the fields. A 10-unit margin around
    // the other sprite's first shape is the broad-phase test.
    double margin = 10.0;
    for (Polygon shape = shapes; other.shapes != null && shape != null; shape = shape.next) {
      if (GameConfig.boundsOverlap(this.posX + shape.minX, posY + shape.minY, this.posX + shape.maxX, posY + shape.maxY,
          other.posX + other.shapes.minX - margin, other.posY + other.shapes.minY - margin,
          other.posX + other.shapes.maxX + margin, other.posY + other.shapes.maxY + margin)) {
        int[] otherXs = other.shapes.xs;
        int[] otherYs = other.shapes.ys;
        int[] shapeXs = shape.xs;
        int[] shapeYs = shape.ys;

        // First pass: each vertex of the other shape, swept by the velocity, is tested against
        // each edge of this shape.
        for (int i = 0; i < otherXs.length; i++) {
          int prevX = shapeXs[0];
          int prevY = shapeYs[0];
          for (int j = 1; j < shapeXs.length; j++) {
            int currX = shapeXs[j];
            int currY = shapeYs[j];
            if (segmentsIntersect(other.posX + otherXs[i], other.posY + otherYs[i], other.posX + otherXs[i] + velX, other.posY + otherYs[i] + velY,
                this.posX + prevX, posY + prevY, this.posX + currX, posY + currY)) {
              computeReflection(this.posX + prevX, posY + prevY, this.posX + currX, posY + currY, velX, velY);
              // A sweep perpendicular to the edge projects to nothing, so the other sprite's
              // displacement is stopped.
              if (Math.sqrt(reflectX * reflectX + reflectY * reflectY) < 0.0001) {
                other.moveX = 0.0;
                other.moveY = 0.0;
                return true;
              }

              double velLen = Math.sqrt(other.velX * other.velX + other.velY * other.velY);
              double moveLen = Math.sqrt(other.moveX * other.moveX + other.moveY * other.moveY);

              // The projected vector is rescaled to the original lengths: a projection (3,0) with
              // speed 5 gives a scale of 5/3 and a velocity of (5,0), sliding along the edge at
              // unchanged speed.
              double velScale = velLen / Math.sqrt(reflectX * reflectX + reflectY * reflectY);
              double moveScale = moveLen / Math.sqrt(reflectX * reflectX + reflectY * reflectY);

              if (Math.abs(velScale) > 0.001) {
                other.velX = (float) (reflectX * velScale);
                other.velY = (float) (reflectY * velScale);
              } else {
                other.velX = 0.0F;
                other.velY = 0.0F;
              }

              if (Math.abs(moveScale) > 0.001) {
                other.moveX = (float) (reflectX * moveScale);
                other.moveY = (float) (reflectY * moveScale);
              } else {
                other.moveX = 0.0;
                other.moveY = 0.0;
              }
              return true;
            }
            prevX = currX;
            prevY = currY;
          }
        }

        // Second pass: this shape's vertices, swept by the reversed velocity, are tested against
        // the other shape's edges, which catches corners poking into the mover.
        for (int i = 0; i < shapeXs.length; i++) {
          int prevX = otherXs[0];
          int prevY = otherYs[0];
          for (int j = 1; j < otherXs.length; j++) {
            int currX = otherXs[j];
            int currY = otherYs[j];
            if (segmentsIntersect(other.posX + prevX, other.posY + prevY, other.posX + currX, other.posY + currY,
                this.posX + shapeXs[i], posY + shapeYs[i], this.posX + shapeXs[i] - velX, posY + shapeYs[i] - velY)) {
              // Wall hit: stop the other object
              other.moveX = 0.0;
              other.moveY = 0.0;
              other.inputX = 0.0F;
              other.inputY = 0.0F;
              other.velX = 0.0F;
              other.velY = 0.0F;
              return true;
            }
            prevX = currX;
            prevY = currY;
          }
        }
      }
    }
    return false;
  }

  /**
   * Segment intersection test using bounding box overlap and cross-product orientation.
   */
  public static boolean segmentsIntersect(double p1x, double p1y, double p2x, double p2y, double q1x, double q1y, double q2x, double q2y) {
    // The bounding boxes are rejected first. The orientation products then accept touching or
    // collinear cases as hits because the test uses <= 0. For example, (0,0)-(2,2) against
    // (0,2)-(2,0) gives -16 for both products, which is a hit.
    if (!GameConfig.boundsOverlap(p2x > p1x ? p1x : p2x, p2y > p1y ? p1y : p2y, p2x > p1x ? p2x : p1x, p2y > p1y ? p2y : p1y, q2x > q1x ? q1x : q2x, q2y > q1y ? q1y : q2y, q2x > q1x ? q2x : q1x, q2y > q1y ? q2y : q1y)) return false;
    double orient1 = (q1x - p1x) * (p2y - p1y) - (p2x - p1x) * (q1y - p1y);
    double orient2 = (q2x - p1x) * (p2y - p1y) - (p2x - p1x) * (q2y - p1y);
    double orient3 = (p1x - q1x) * (q2y - q1y) - (q2x - q1x) * (p1y - q1y);
    double orient4 = (p2x - q1x) * (q2y - q1y) - (q2x - q1x) * (p2y - q1y);
    if (orient1 * orient2 <= 0.0 && orient3 * orient4 <= 0.0) return true;
    return false;
  }

  /**
   * Applies the pending movement and, for camera-following objects, pins them to the visible screen edge.
   */
  public final void updateSteering() {
    if (!initialized) return;

    if (!paused) {
      if (!isNonZero(moveX) && !isNonZero(moveY)) {
        moveX = 0.0;
        moveY = 0.0;
      } else {
        // The scene's move routine receives the pending displacement; negligible moves are cleared
        // instead.
        GameManager.getScene("game").moveAdjacent(this, moveX, moveY, 0);
      }
    }

    // follow camera logic
    if (appearance != null && appearance.followCamera) {
      // lastX/lastY is the world point being tracked, and posX/posY become screen coordinates.
      int centerX = scene.viewX + MainCanvas.width / 2;
      int centerY = scene.viewY + MainCanvas.height / 2;

      int diffX = centerX - lastX;
      if (diffX == 0) diffX = 1;
      int diffY = centerY - lastY;
      if (diffY == 0) diffY = 1;
      boolean isIn = false;
      // Inside the view, the marker sits on the point itself with state 0.
      if (lastX > scene.viewX && lastX < scene.viewX + MainCanvas.width
          && lastY > scene.viewY && lastY < scene.viewY + MainCanvas.height) {
        state = 0;
        isIn = true;
        posX = lastX - scene.viewX;
        posY = lastY - scene.viewY;
        markViewsDirty();
      }

      if (!isIn) {
        // Outside the view, the edge is picked by which axis is nearer its half-screen extent.
        // With a 240x320 screen, diffX -300 and diffY 10 compare 180 with 150, so the side branch
        // runs and state 21 pins it to the right edge.
        if (Math.abs(Math.abs(diffX) - MainCanvas.width / 2) < Math.abs(Math.abs(diffY) - MainCanvas.height / 2)) {
          posX = MainCanvas.width / 2;
          if (lastY < centerY) {
            state = 18;
            posY = appearance.offsetY;
            return;
          }
          state = 19;
          posY = MainCanvas.height - appearance.height;
          return;
        }
        posY = MainCanvas.height / 2;
        if (lastX < centerX) {
          state = 20;
          posX = appearance.offsetX;
          return;
        }
        state = 21;
        posX = MainCanvas.width - appearance.width;
      }
    }
  }

  /** Marks all text label views for refresh. */
  public final void refreshLabels() {
    // Kind 11 views are text labels.
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if (view.kind == 11) {
          view.dirty = true;
        }
      }
    }
  }

  /**
   * Advances the animation state based on movement direction.
   */
  public final void advanceState(boolean useRepeat) {
    if (!initialized) return;

    boolean changed = true;
    // Special states 13 to 16 are never replaced by movement; they are only re-applied further
    // down.
    if (state != 13 && state != 14 && state != 15 && state != 16) {
      if (moveX == 0.0 && moveY == 0.0) {
        // No movement
        if (isDelayActive()) {
          setState(delay);
          return;
        }
        if (state == delay) {
          setState(1);
        } else if (state > 30) {
          return;
        }

        // Idle states 1 to 4 are kept. Any other state becomes 2 after leftward facing (facingX 1)
        // and 1 after rightward facing; facingY does not change the result.
        if (state != 2 && state != 1 && state != 4 && state != 3) {
          setState(1);
          if (facingX == 1 && facingY == 1) setState(2);
          if (facingX == 2 && facingY == 1) setState(1);
          if (facingX == 1 && facingY == 2) setState(2);
          if (facingX == 2 && facingY == 2) setState(1);
        }
      } else if (moveX == 0.0 && moveY != 0.0) {
        if (moveY > 0.0) setState(19);
        else setState(18);
      } else if (moveY == 0.0 && moveX != 0.0) {
        if (moveX > 0.0) setState(21);
        else setState(20);
      } else if (moveX > 0.0) {
        if (moveY > 0.0) {
          if (facingX == 1) setState(6);
          else setState(5);
        } else if (facingX == 1) {
          setState(8);
        } else {
          setState(7);
        }
      } else if (moveY > 0.0) {
        setState(6);
      } else {
        setState(8);
      }
    } else {
      changed = false;
    }

    // fallbacks for missing 90-degree views
    if ((state == 19 || state == 20 || state == 21 || state == 18) && getViewByState(state) == null) {
      if (state == 19) setState(6);
      if (state == 18) setState(8);
      if (state == 20) setState(6);
      if (state == 21) setState(5);
    }

    if (moveX != 0.0 || moveY != 0.0) {
      scene.layersDirty = true;
    }

    // slopeLimit is a percentage: with a limit of 50, a move of (10,3) has a ratio of 0.3 and
    // snaps to state 21.
    if (appearance != null && appearance.slopeLimit > 0) {
      if (Math.abs(moveX) > 0.01 && Math.abs(moveY / moveX) < appearance.slopeLimit / 100.0) {
        if (moveX > 0.0) setState(21);
        else setState(20);
      } else if (Math.abs(moveY) > 0.01 && Math.abs(moveX / moveY) < appearance.slopeLimit / 100.0) {
        if (moveY > 0.0) setState(19);
        else setState(18);
      } else {
        if (moveX > 0.0 && moveY > 0.0) setState(5);
        if (moveX > 0.0 && moveY < 0.0) setState(7);
        if (moveX < 0.0 && moveY > 0.0) setState(6);
        if (moveX < 0.0 && moveY < 0.0) setState(8);
      }
    }
    // The script receives the final state, even when no view changed.
    if (script != null) script.applyCommand(state);

    if (moveX > 0.0) facingX = 2;
    if (moveX < 0.0) facingX = 1;
    if (moveY > 0.0) facingY = 2;
    if (moveY < 0.0) facingY = 1;

    // With useRepeat, the displacement is applied to the position here. Otherwise a special state
    // is re-applied, which still reaches children and the script.
    if (useRepeat) {
      this.posX = (float) (this.posX + moveX);
      this.posY = (float) (this.posY + moveY);
      updateChildren();
      markViewsDirty();
      scene.layersDirty = true;
    } else if (!changed) {
      setState(state);
    }
    // The displacement is consumed so it cannot be applied twice.
    moveX = 0.0;
    moveY = 0.0;
  }

  /** Adds a text label to the object. */
  public final void addLabel(String text, int size, int color, int shadow) {
    // Held text set before the label existed takes priority over the argument. The label's color
    // is then forced to white, with outline color 0 and a fixed font.
    AnimatedView label = new AnimatedView(11, getDefaultZ());
    if (pendingText != null) {
      label.setTextLayout(pendingText, size, color, shadow);
      pendingText = null;
    } else {
      label.setTextLayout(text, size, color, shadow);
    }
    label.setOutlineColor(0);
    label.color = 0xffffff;
    label.setFont(64, 0, 8);
    insertView(label);
  }

  /**
   * Returns the first match, whereas setState keeps the last.
   */
  public final AnimatedView getViewByState(int state) {
    if (views == null) return null;
    for (int i = 0; i < views.size(); i++) {
      AnimatedView view = (AnimatedView) views.elementAt(i);
      if (view.frameIndex == state) return view;
    }
    return null;
  }

  /**
   * Created once on demand, with frame 0, on the fixed-depth layer.
   */
  public final AnimatedView getDefaultView() {
    if (defaultView == null) {
      defaultView = new AnimatedView(0);
      defaultView.setOwner(this);
      defaultView.frameIndex = 0;
      if (defaultView.mode != fixedZ) defaultView.mode = fixedZ;
      insertView(defaultView);
    }
    return defaultView;
  }

  public final void resetVelocity() {
    // The pending displacement moveX/moveY is left untouched.
    inputX = 0;
    inputY = 0;
    velX = 0;
    velY = 0;
  }

  // ═══════════════════════════════════════════════════════════════════════════
  //  State labels
  // ═══════════════════════════════════════════════════════════════════════════

  public final String getStateLabel(int eventIndex) {
    // Indices outside 0 to 6, or a sprite with no labels, give null.
    if (eventIndex >= 0 && eventIndex < 7 && stateLabels != null) {
      return stateLabels[eventIndex];
    }
    return null;
  }

  private void setStateLabel(String eventName, String funcName) {
    // Event names not listed in GameManager.eventNames are ignored.
    for (int i = 0; i < 7; i++) {
      if (GameManager.eventNames[i].equals(eventName)) {
        if (stateLabels == null) stateLabels = new String[7];
        stateLabels[i] = funcName;
        return;
      }
    }
  }

  /**
   * Every view is painted, without the canAccept filter.
   */
  public final void draw(Graphics graphics) {
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        view.paint(graphics, 0, 0, 0, 0);
      }
    }
  }

  /**
   * Tries to finish loading: loads the object data once it is available, otherwise requests missing view data.
   */
  public final boolean loadPending() {
    // Succeeds only when the object data exists at a version of at least priority. Until then,
    // views with a positive id and no loaded data are asked for their resources. Returns true only
    // when loadFrom ran.
    if (!initialized) {
      Resource resource = ResourceManager.getObject("obj_" + objectIndex, true, priority);
      if (resource != null && resource.getData() != null && resource.getVersion() >= priority) {
        loadFrom(resource);
        return true;
      }
      if (views != null) {
        for (int i = 0; i < views.size(); i++) {
          AnimatedView view = (AnimatedView) views.elementAt(i);
          if (view.viewId > 0 && !view.loaded) {
            view.loadView(ResourceManager.getView("view_" + view.viewId, false));
          }
        }
      }
    }
    return false;
  }

  /** Sets the text for the pending label/text view. */
  public final void setText(String text) {
    // Before loading, or when no kind-11 view exists, the text is held in pendingText for the next
    // addLabel.
    if (!initialized) {
      pendingText = text;
      return;
    }
    if (views == null) return;
    for (int i = 0; i < views.size(); i++) {
      AnimatedView view = (AnimatedView) views.elementAt(i);
      if (view.kind == 11) {
        view.text = text;
        return;
      }
    }
    System.out.println("NOT FOUND TEXT");
    pendingText = text;
  }

  /** Returns the space-separated word at the given index of extraText, or an empty string. */
  public final String getWord(int index) {
    String[] words;
    // Negative or out-of-range indices give "": extraText "a b c" with index 1 gives "b".
    if (extraText != null && (words = GameConfig.split(extraText, " ")).length > index && index >= 0) {
      return words[index];
    }
    return "";
  }

  /**
   * Checks if object has view with given frame index.
   */
  public final boolean hasViewWithState(int state) {
    // Uses the same frameIndex match as getViewByState, reporting only whether one exists.
    if (views != null) {
      for (int i = 0; i < views.size(); i++) {
        AnimatedView view = (AnimatedView) views.elementAt(i);
        if (view.frameIndex == state) return true;
      }
    }
    return false;
  }
}
