/*
 * Runs one world screen: it keeps the world's sprites in objectsById under their decimal id, their
 * animated views in one ViewList per layer, a 20-entry array of action slots, script timers and
 * camera path points. Each frame tick() checks the touch hold, steps every object (physics,
 * steering, state, collision), fires due timers and updates slots, while paint() draws any sibling
 * first and then the layers translated by a camera that follows the player, eases along path
 * points or shakes. Keys arrive through keyPressed and the polled update(), and touches through
 * pointerPressed, pointerDragged and pointerReleased, which must come in that order because they
 * share pressActive, pressedObject, movedPastThreshold and holdActive. Script text enters through
 * applyCommand for world commands and applyCommands for slot commands; the static focusId and chat
 * panel are shared by every instance.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CMidlet;

public final class WorldView extends Widget {

	/**
	 * While set, isReady inspects every object's views; it clears itself once all are ready, so
	 * later calls return true at once.
	 */
	public boolean pendingCheck;
	public long dragStartTime;
	public int viewX;
	public int viewY;
	/**
	 * Fixed at 20 entries; several loops here use the literal 20 rather than the length, so the
	 * two must stay equal.
	 */
	private Slot[] slots;
	/**
	 * Index of the selected slot, -1 for none. The constructor leaves it at Java's default 0; it
	 * becomes -1 only after a "-*" clear, which is what lets placeSlot treat the next slot as the
	 * first.
	 */
	private int activeSlot;
	/**
	 * End of the current slot's cooldown in milliseconds; activateObject does nothing and
	 * cycleSlot keeps the current slot until this passes.
	 */
	private long slotExpireTime;
	public int worldId;
	/**
	 * Camera position kept as doubles while paintObjects eases between path points, so fractional
	 * steps are not lost between frames.
	 */
	public double viewCenterX;
	public double viewCenterY;
	/**
	 * Pointer-down position, measured against for the drag threshold, the swipe direction and the
	 * drag input.
	 */
	private int pressX;
	private int pressY;
	/**
	 * Last pointer position: drag deltas are taken from it and checkHold pulls the player toward
	 * it.
	 */
	private int lastX;
	private int lastY;
	public Sprite selectedObject;
	public boolean selectionHeld;
	/**
	 * 1 paints only the loading screen, 3 paints the grid under the world and 2 paints the
	 * progress percentage over it.
	 */
	public int drawMode;
	public String title;
	/**
	 * Id of the player's sprite; registerObject makes the sprite with this id playerObject, and
	 * removeObject of this id drops the player and the pointer sprite.
	 */
	public static int focusId;
	/**
	 * 2 is selection mode, where arrow keys move the highlight between clickable objects; 1 is
	 * movement mode, where keys drive the player or pendingObject. setState(1) toggles between
	 * them.
	 */
	public int inputMode;
	public String worldName;
	/**
	 * Keys are always the decimal string of the sprite's typeId, as built by registerObject,
	 * getObjectById and the removal methods.
	 */
	public Hashtable objectsById;
	public int objectCount;
	/**
	 * Indexed by layer number 0 to gridSize - 1; entries are made on first use by addLayerView and
	 * painted in index order, so higher indexes draw on top.
	 */
	public ViewList[] layers;
	public static int gridSize = GameConfig.layerCount;
	public boolean layersDirty;
	public static int maxChildren = 15;
	public static int maxLabels = 8;
	/**
	 * Row 0 holds per-layer x offsets and row 1 y offsets, passed to each layer's paint. It is
	 * static and every constructor replaces it, so a new WorldView resets the offsets of all
	 * views.
	 */
	public static int[][] tileOffsets;
	public static ChatManager chatPanel = null;
	/**
	 * Topmost object without extraText under the pointer, found by updateHoverPlacement; the
	 * action keys act on it when fewer than two slots exist.
	 */
	public Sprite pendingSelection;
	/**
	 * Widget translation applied in paintWorld and removed again by toViewX and toViewY when
	 * turning touches into world points.
	 */
	public int offsetX;
	public int offsetY;
	public int offsetScale;
	/**
	 * Time bit 8192 was first seen held in update(); 0 means no press is being timed.
	 */
	public long holdStartTime;
	/**
	 * While true, pointer moves drag pendingObject and the release drops it at the touch point.
	 */
	public boolean isDragging;
	/**
	 * Either a Sprite or the ChatManager hit on press; the code tells them apart with getClass(),
	 * so subclasses of either are not matched.
	 */
	public Object pressedObject;
	/**
	 * Hitboxes the camera can move between; pathIndex is the point the camera rests on and
	 * targetPathIndex the one it is easing toward, each -1 when unset.
	 */
	private Vector pathPoints;
	private int pathIndex;
	private int targetPathIndex;
	public Image gridTile;
	/**
	 * Time the progress percentage last changed, used to pace drawProgress.
	 */
	public static long lastBarUpdate = 0L;
	/**
	 * Set by keyPressed; update() sets no player movement until 180 ms after it.
	 */
	public static long lastInputTime = 0L;
	/**
	 * Distance from the easing start point to the target point, set by selectPathFor.
	 */
	private int pathDx;
	private int pathDy;
	private int pathX;
	private int pathY;
	private long pathStartTime;
	/**
	 * Length of one camera ease in milliseconds.
	 */
	private long pathDuration;
	/**
	 * Walk target: while selectable, moveSelectedTowards steers the player to it and deselects it
	 * on arrival.
	 */
	public Sprite hoverTarget;
	public Sprite playerObject;
	private Vector timers;
	/**
	 * Sent with the position of pendingObject when a move is committed; resetInput sets it to -1.
	 */
	public int levelId;
	/**
	 * Seven names matched by index to GameManager.eventNames, filled from loaded data; null until
	 * the first known key is set.
	 */
	private String[] labelNames;
	/**
	 * Set when a press is handed to a link; the following drag is ignored and the release only
	 * resets touch state.
	 */
	public boolean consumedPress;
	private long pressTime;
	/**
	 * Time and place of the last completed tap, used by tryTapCursor to spot a double tap; a time
	 * of 0 disables it.
	 */
	public static long lastTapTime;
	public static int lastTouchX;
	public static int lastTouchY;
	/**
	 * True from a press to its release; a second press in between is ignored.
	 */
	public static boolean pressActive;
	/**
	 * Set by checkHold once a press outlasts GameConfig.holdDelay; while set the player is pulled
	 * toward the pointer.
	 */
	public static boolean holdActive = false;
	/**
	 * Set once the pointer leaves the drag threshold, turning the gesture from a tap into a drag.
	 */
	public static boolean movedPastThreshold;
	/**
	 * Object being placed: while non-null, update() forces movement mode and the arrow keys or the
	 * pointer move this object instead of the player.
	 */
	public Sprite pendingObject;
	public Sprite background;
	public Sprite rootObject;
	/**
	 * Live only during updateObjects and null otherwise.
	 */
	public Enumeration iterator;
	private static long startTime;
	/**
	 * actionA, actionB, triggerA and triggerB are the objects keyPressed acts on for bits 8192 and
	 * 4096.
	 */
	public Sprite actionA;
	public Sprite actionB;
	public Sprite triggerB;
	public Sprite triggerA;
	/** Set once the start info has been handled (ResourceManager sets it on "mainmenu"). */
	public boolean enabled;

	/**
	 * Also switches to movement mode; playerObject is not changed here but by the next
	 * registerObject of that id.
	 */
	public final void setFocusId(int targetObjectId) {
		focusId = targetObjectId;
		inputMode = 1;
	}

	public static int getFocusId() {
		return focusId;
	}

	public static ChatManager getChatPanel() {
		return chatPanel;
	}

	/**
	 * Created lazily and static, so every WorldView shares one chat panel.
	 */
	public static ChatManager getOrCreateChatPanel() {
		if (chatPanel == null) {
			chatPanel = new ChatManager();
		}
		return chatPanel;
	}

	/**
	 * name becomes the label; game-screen behaviour throughout this class is enabled by
	 * comparing the label to "game".
	 */
	public WorldView(String name) {
		selectedObject = null;
		pendingObject = null;
		levelId = 0;
		isDragging = false;
		selectionHeld = false;
		inputMode = 2;
		title = "";
		worldName = "";
		pendingCheck = false;
		actionA = null;
		actionB = null;
		triggerA = null;
		triggerB = null;
		background = null;
		rootObject = null;
		tileOffsets = new int[2][];
		tileOffsets[0] = new int[gridSize];
		tileOffsets[1] = new int[gridSize];
		// Twenty slots; slots made by applyCommands take indexes from 10 upward.
		slots = new Slot[20];
		dragStartTime = 0L;
		viewX = 0;
		viewY = 0;
		viewCenterX = 0.0D;
		viewCenterY = 0.0D;
		pendingSelection = null;
		pressTime = 0L;
		consumedPress = false;
		pathPoints = new Vector(5);
		pathIndex = -1;
		targetPathIndex = -1;
		pathStartTime = 0L;
		pathDuration = 1000L;
		label = name;
		objectsById = new Hashtable(80);
		layers = new ViewList[gridSize];
	}

	// Commands are separated by "|": "+name" adds a slot, "#slot value" sets a slot counter,
	// "-*" / "-*group" clears slots, "-n" removes one slot, anything else adds a slot.
	public final void applyCommands(String rawCommands, int baseSlot) {
		// baseSlot is a base index: "-*" keeps the slots below it, and "-n" removes slot
		// baseSlot + n. A command whose source matches an existing slot adds nothing.
		int separatorIndex = 0;
		int startIndex = 0;
		Slot newSlot = null;
		String commandString;
		for (; startIndex < rawCommands.length(); startIndex = separatorIndex + 1) {
			separatorIndex = rawCommands.indexOf("|", startIndex);
			// A "|" found at index 0 also lands in the else branch, so then the whole string is
			// one command. An empty command between two separators falls through to the last
			// branch and is offered as a slot source.
			if (separatorIndex > 0) {
				commandString = rawCommands.substring(startIndex, separatorIndex);
			} else {
				commandString = rawCommands.substring(startIndex, rawCommands.length());
				separatorIndex = rawCommands.length();
			}

			if (commandString.startsWith("+")) {
				// Slots made from commands take the first free index from 10; if every index from
				// 10 up is taken, findFreeSlot gives 0 and placeSlot replaces slot 0.
				newSlot = createSlot(commandString.substring(1), 10);
				if (newSlot != null) {
					placeSlot(newSlot, 10);
				}
			} else if (commandString.startsWith("#")) {
				setSlotTimer(commandString.substring(1));
			} else if (commandString.startsWith("-*")) {
				if (commandString.length() > 2) {
					String targetSlotName = commandString.substring(2);
					// Removes every slot of the named group, then selects the first remaining slot
					// counting from 0.
					for (int slotIndex = 0; slotIndex < 20; slotIndex++) {
						if (slots[slotIndex] != null && slots[slotIndex].groupName.equals(targetSlotName)) {
							slots[slotIndex].release();
							slots[slotIndex] = null;
						}
					}
					selectSlot(0);
					refreshSlots();
				} else {
					// Clears from baseSlot up, so baseSlot 10 keeps slots 0 to 9; with no active
					// slot, the next placed slot becomes active.
					for (int slotIndex = baseSlot; slotIndex < 20; slotIndex++) {
						if (slots[slotIndex] != null) {
							slots[slotIndex].release();
							slots[slotIndex] = null;
						}
					}
					activeSlot = -1;
					refreshSlots();
				}
			} else if (commandString.startsWith("-")) {
				// For example baseSlot 10 with "-2" removes slot 12; an index at or past 20
				// removes nothing but still reselects.
				int targetSlot = baseSlot + GameConfig.parseInt(commandString.substring(1));
				if (slots != null && targetSlot < slots.length) {
					if (slots[targetSlot] != null) {
						slots[targetSlot].release();
					}

					slots[targetSlot] = null;
				}

				// Reselecting from the current index moves the selection forward to the next
				// occupied slot if the current one was just removed.
				selectSlot(activeSlot);
				refreshSlots();
			} else {
				newSlot = createSlot(commandString, 10);
				if (newSlot != null) {
					placeSlot(newSlot, 10);
				}
			}
		}
	}

	/**
	 * Takes "index value" with an absolute index that is not offset by baseSlot; an empty slot
	 * ignores the value.
	 */
	private void setSlotTimer(String param) {
		// param needs two space-separated numbers; for example "12 5" sets slot 12's count to 5,
		// which paintWorld shows as "(5)" when that slot shows its icon.
		String[] parts = GameConfig.split(param, " ");
		int slotIndex = GameConfig.parseInt(parts[0]);
		int value = GameConfig.parseInt(parts[1]);
		if (slots[slotIndex] != null) {
			slots[slotIndex].count = value;
		}
	}

	/**
	 * background.selectable doubles as the multi-slot flag: two or more slots make it true and lay
	 * each slot out with layoutMulti, fewer make it false and use layoutSingle, and no slots also
	 * deselects rootObject. Layout only happens while a background exists, and the active slot's
	 * icon and frame are the only slot visuals left selectable.
	 */
	private void refreshSlots() {
		if (slots == null) {
			return;
		} else {
			int count = 0;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null) {
					count++;
				}
			}
			if (count > 1) {
				if (background != null && !background.selectable) {
					background.selectable = true;
				}
			} else {
				if (count == 0 && rootObject != null) {
					rootObject.selectable = false;
				}

				if (background != null && background.selectable) {
					background.selectable = false;
				}
			}
			if (background != null) {
				for (int slot = 0; slot < slots.length; slot++) {
					if (slots[slot] != null) {
						Slot slotObj = slots[slot];
						if (background.selectable) {
							slotObj.layoutMulti(Decoration.slotAreaX, Decoration.slotAreaY);
						} else {
							slotObj.layoutSingle(Decoration.slotAreaX, Decoration.slotAreaY);
						}

						if (slot == activeSlot) {
							if (slotObj.icon != null) {
								slotObj.icon.selectable = true;
							}

							if (slotObj.frame != null) {
								slotObj.frame.selectable = true;
							}
						} else {
							if (slotObj.icon != null) {
								slotObj.icon.selectable = false;
							}

							if (slotObj.frame != null) {
								slotObj.frame.selectable = false;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans all 20 indexes from startSlot, wrapping with modulo 20, and makes the first occupied
	 * one active: with slots 3 and 12 filled, startSlot 13 checks 13 to 19, then 0 to 3, and picks
	 * 3. Returns that slot's actionCode; when every slot is empty it deselects background, leaves
	 * activeSlot as it was and returns 0.
	 */
	private int selectSlot(int startSlot) {
		// The old slot's visuals are cleared first so it stops showing as selected even when the
		// scan lands elsewhere.
		if (startSlot != this.activeSlot && this.activeSlot >= 0 && this.slots[this.activeSlot] != null) {
			if (this.slots[this.activeSlot].frame != null) {
				this.slots[this.activeSlot].frame.selectable = false;
			}

			if (this.slots[this.activeSlot].icon != null) {
				this.slots[this.activeSlot].icon.selectable = false;
			}
		}

		for (int i = 0; i < 20; ++i) {
			if (this.slots[(i + startSlot) % 20] != null) {
				this.activeSlot = (i + startSlot) % 20;
				if (this.slots[this.activeSlot].icon != null) {
					this.slots[this.activeSlot].icon.selectable = true;
				}

				if (this.slots[this.activeSlot].frame != null) {
					this.slots[this.activeSlot].frame.selectable = true;
				}

				this.refreshSlots();
				return this.slots[this.activeSlot].actionCode;
			}
		}

		if (this.background != null) {
			this.background.selectable = false;
		}

		return 0;
	}

	private int countSlots() {
		if (this.slots != null) {
			int count = 0;

			for (int i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) {
					++count;
				}
			}

			return count;
		} else {
			return 0;
		}
	}

	/**
	 * Advances to the next occupied slot only after the cooldown ends; during the cooldown it
	 * keeps the current slot and returns its code, so repeated presses cannot skip past a slot
	 * still cooling down.
	 */
	public final int cycleSlot() {
		if (this.slotExpireTime < System.currentTimeMillis()) {
			return this.selectSlot(this.activeSlot + 1);
		} else {
			return this.slots[this.activeSlot] != null ? this.slots[this.activeSlot].actionCode : 0;
		}
	}

	/**
	 * Returns the first empty index from start to 19, or 0 when none is empty, in which case the
	 * caller overwrites slot 0.
	 */
	public final int findFreeSlot(int start) {
		int i = start;

		while (i < 20) {
			if (slots[i] == null) {
				return i;
			}
			++i;
		}

		return 0;
	}

	/**
	 * Loads each slot still waiting on a positive resourceId, then reselects the active slot so
	 * its visuals are marked again after loading.
	 */
	public final void tickSlots() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && !slots[i].loaded) {
				if (slots[i].resourceId > 0) {
					slots[i].load(this, slots[i].resourceId);
				}
			}
		}

		if (activeSlot >= 0) {
			selectSlot(activeSlot);
		}
	}

	/**
	 * Returns null when a slot with the same source text already exists, so repeated commands add
	 * nothing.
	 */
	private Slot createSlot(String cmd, int base) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].source.equals(cmd)) {
				return null;
			}
		}

		return new Slot(cmd, this, base);
	}

	/**
	 * A slot whose index is -1 gets the first free index from minSlot; an occupied index has its
	 * old slot released. The closing selectSlot makes the placed slot the active one every time,
	 * after refreshSlots has laid it out.
	 */
	private Slot placeSlot(Slot slot, int minSlot) {
		if (slot.index == -1) {
			slot.index = findFreeSlot(minSlot);
		}

		if (slots[slot.index] != null) {
			slots[slot.index].release();
		}

		slots[slot.index] = slot;
		refreshSlots();

		if (activeSlot == -1) {
			activeSlot = slot.index;
			for (int i = 0; i < slots.length; i++) {
				if (slots[i] != null && slots[i].frame != null) {
					slots[i].frame.selectable = false;
				}
			}
			if (slot.frame != null) {
				slot.frame.selectable = true;
			}
		}
		selectSlot(slot.index);
		return slot;
	}

	/**
	 * Returns the slot's stateId, which activateObject plays on the acting sprite; -1 means none.
	 */
	private int getSelectedSlotId() {
		if (this.slots != null && this.activeSlot >= 0) {
			return this.slots[this.activeSlot] != null ? this.slots[this.activeSlot].stateId : -1;
		} else {
			return -1;
		}
	}

	private Slot getSelectedSlot() {
		return this.activeSlot == -1 ? null
				: (this.slots[this.activeSlot] != null ? this.slots[this.activeSlot] : null);
	}

	private int getSelectedSlotValue() {
		return this.activeSlot == -1 ? 0
				: (this.slots[this.activeSlot] != null ? this.slots[this.activeSlot].actionCode : 0);
	}

	private String getSelectedSlotText() {
		return this.activeSlot == -1 ? ""
				: (this.slots[this.activeSlot] != null ? this.slots[this.activeSlot].getActionText() : "");
	}

	/**
	 * Only params 2, 3 and 4 are read, each when present; for example {a, b, "10", "20"} sets
	 * offsetX 10 and offsetY 20 and leaves offsetScale as it was.
	 */
	public final void applyOffsets(String[] params) {
		if (params.length > 2) {
			offsetX = GameConfig.parseInt(params[2]);
		}

		if (params.length > 3) {
			offsetY = GameConfig.parseInt(params[3]);
		}

		if (params.length > 4) {
			offsetScale = GameConfig.parseInt(params[4]);
		}

	}

	/**
	 * Out-of-range layer indexes are ignored.
	 */
	public static void setTileOffset(int layerIndex, int offsetX, int offsetY) {
		if (layerIndex >= 0 && layerIndex < tileOffsets[0].length) {
			tileOffsets[0][layerIndex] = offsetX;
			tileOffsets[1][layerIndex] = offsetY;
		}

	}

	/**
	 * Polled key handling run each frame. Bit 512 prints every registry entry's owner, children
	 * and views to standard output. Bit 8192 is timed from the first frame it is seen: released
	 * within 500 ms it fires the slot (with one slot or fewer) or sends the next slot's code as a
	 * tile action, and after 800 ms the long-press branch runs; a release between 500 and 800 ms
	 * does nothing and is only reset at 800 ms.
	 */
	public final void update() {
		Sprite obj = this.playerObject;

		if ((MainCanvas.keyState & 512) != 0) {
			System.out.println("---------------------------------------");
			System.out.println("Char size " + EntityRegistry.registry.size());
			System.out.println("---------------------------------------");
			Enumeration bodyPartEnum = EntityRegistry.registry.elements();

			while (bodyPartEnum.hasMoreElements()) {
				BodyPart bodyPart = (BodyPart) bodyPartEnum.nextElement();
				System.out.println("KIND = " + bodyPart.owner.objectIndex + " " + bodyPart.owner.state);
				Sprite parentObject = bodyPart.owner;

				for (int i = 0; i < parentObject.children.size(); ++i) {
					Sprite child = (Sprite) parentObject.children.elementAt(i);
					System.out.println("Child object kind " + child.objectIndex + " status " + child.state);
				}

				System.out.println("end");

				for (int i = 0; i < parentObject.views.size(); ++i) {
					AnimatedView animView = (AnimatedView) parentObject.views.elementAt(i);
					System.out.println("in mas " + i + " view_kind " + animView.viewId + " status " + animView.frameIndex
							+ "   layer " + animView.mode + "   show=" + animView.shadowed);
				}
			}

			System.out.println("---------------------------------------");
		}

		if ((MainCanvas.keyState & 8192) != 0 && this.holdStartTime == 0L) {
			this.holdStartTime = System.currentTimeMillis();
		}

		if (this.holdStartTime != 0L
				&& System.currentTimeMillis() - this.holdStartTime < 500L
				&& (MainCanvas.keyState & 8192) == 0)
		{
			// короткое нажатие
			if (countSlots() <= 1) {
				activateObject(playerObject, false);
			} else {
				GameManager.sendTileAction(2, cycleSlot());
			}

			MainCanvas.keyState &= ~8192;
			this.holdStartTime = 0L;
			MainCanvas.keyState = 0;
		} else if (this.holdStartTime != 0L
				&& System.currentTimeMillis() - this.holdStartTime > 800L)
		{
			// долгое нажатие: only while the key is still held
			if (label.equals("game") && (MainCanvas.keyState & 8192) != 0) {GameManager.currentScreen.setState(1);}
			this.holdStartTime = 0L;
			MainCanvas.keyState = 0;
		}

		// A pending object always puts the view in movement mode so the arrows can move it.
		if (this.pendingObject != null) {
			this.inputMode = 1;
		}

		if (inputMode == 2) {

			// In selection mode either action bit acts on the highlighted object and, on the game
			// screen, returns to movement mode; the XOR clears each bit only after it has been
			// checked as set.
			if ((MainCanvas.keyState & 2048) != 0 || (MainCanvas.keyState & 262144) != 0) {
				if (this.selectedObject != null) {
					GameManager.handleObjectAction(this.selectedObject);

					if (this.label.equals("game")) {
						this.setState(1);
					}
				}

				if ((MainCanvas.keyState & 2048) != 0) {
					MainCanvas.keyState ^= 2048;
				}

				if ((MainCanvas.keyState & 262144) != 0) {
					MainCanvas.keyState ^= 262144;
				}
			}

			if ((MainCanvas.keyState & 8192) != 0 && this.holdStartTime == 0L) {
				this.holdStartTime = System.currentTimeMillis();
			}

			if (this.holdStartTime != 0L
					&& System.currentTimeMillis() - this.holdStartTime > 800L
					&& (MainCanvas.keyState & 8192) != 0) {
				if (this.label.equals("game")) {
					this.setState(1);
				}

				this.holdStartTime = 0L;
				MainCanvas.keyState = 0;
			}

		} else if (this.inputMode == 1 && obj != null) {
			if (this.pendingObject != null) {
				int dx = 0;
				int dy = 0;
				// Each arrow moves the pending object 5 pixels per frame, and the early return
				// keeps the player still meanwhile.
				if ((MainCanvas.keyState & MainCanvas.keyDown) != 0) {
					dy = 5;
				}

				if ((MainCanvas.keyState & MainCanvas.keyUp) != 0) {
					dy -= 5;
				}

				if ((MainCanvas.keyState & MainCanvas.keyLeft) != 0) {
					dx = -5;
				}

				if ((MainCanvas.keyState & MainCanvas.keyRight) != 0) {
					dx += 5;
				}

				if (dx != 0 || dy != 0) {
					this.dragStartTime = System.currentTimeMillis();
					this.pendingObject.moveBy(dx, dy);
					return;
				}

				// Once no arrow has moved the object for dragCommitDelay ms, the new position is
				// sent once and the timer is cleared.
				if (this.dragStartTime != 0L
						&& System.currentTimeMillis() > this.dragStartTime + GameConfig.dragCommitDelay) {
					this.dragStartTime = 0L;
					GameManager.sendObjectMoved(this.levelId, this.pendingObject);
					return;
				}
			}

			float moveX = 0.0F;
			float moveY = 0.0F;
			// Movement per axis equals the player's anchorX or anchorY, so opposite keys cancel;
			// the four diagonal bits add both components. For 180 ms after a keyPressed no key is
			// read here, so the inputs below are set to 0.
			if (System.currentTimeMillis() > lastInputTime + 180L) {
				if ((MainCanvas.keyState & MainCanvas.keyDown) != 0) {
					moveY = 0.0F + obj.anchorY;
				}

				if ((MainCanvas.keyState & MainCanvas.keyUp) != 0) {
					moveY -= obj.anchorY;
				}

				if ((MainCanvas.keyState & MainCanvas.keyLeft) != 0) {
					moveX = 0.0F - obj.anchorX;
				}

				if ((MainCanvas.keyState & MainCanvas.keyRight) != 0) {
					moveX += obj.anchorX;
				}

				if ((MainCanvas.keyState & 16384) != 0) {
					moveX -= obj.anchorX;
					moveY -= obj.anchorY;
				}

				if ((MainCanvas.keyState & 65536) != 0) {
					moveX += obj.anchorX;
					moveY -= obj.anchorY;
				}

				if ((MainCanvas.keyState & 1048576) != 0) {
					moveX -= obj.anchorX;
					moveY = obj.anchorY;
				}

				if ((MainCanvas.keyState & 4194304) != 0) {
					moveX = obj.anchorX;
					moveY = obj.anchorY;
				}
			}

			// A locked velocity keeps whatever input the player already has.
			if (!obj.lockedVelocity) {
				obj.setInputX(moveX, false);
				obj.setInputY(moveY, false);
			}

			// Network sync and pointer key handling run every frame in movement mode, even with no
			// key held.
			GameManager.updateNetworkSync(obj);
			Pointer.handleKeys(MainCanvas.keyState, true);
			// Action bits: a hovered selection with fewer than two slots gets the action; with no
			// slots the game screen enters selection mode; otherwise the active slot fires and, if
			// it targets an object id, that object is acted on too.
			if ((MainCanvas.keyState & 2048) != 0 || (MainCanvas.keyState & 262144) != 0) {
				if (pendingSelection != null && this.countSlots() < 2) {
					GameManager.handleObjectAction(pendingSelection);
				} else if (this.countSlots() == 0) {
					if (this.label.equals("game")) {
						this.setState(1);
					}
				} else {
					activateObject(playerObject, false);
					Slot slot = this.getSelectedSlot();
					if (slot != null && slot.targetId > 0) {
						Sprite affectedObject = this.getObjectById(slot.targetId);
						GameManager.handleObjectAction(affectedObject);
					}
				}

				if ((MainCanvas.keyState & 2048) != 0) {
					MainCanvas.keyState ^= 2048;
				}

				if ((MainCanvas.keyState & 262144) != 0) {
					MainCanvas.keyState ^= 262144;
				}

				return;
			}
		} else if ((MainCanvas.keyState & 2048) != 0 || (MainCanvas.keyState & 262144) != 0) {
			this.activateObject(this.playerObject, false);
			if ((MainCanvas.keyState & 2048) != 0) {
				MainCanvas.keyState ^= 2048;
			}

			if ((MainCanvas.keyState & 262144) != 0) {
				MainCanvas.keyState ^= 262144;
			}

		}
	}

	/**
	 * Does nothing until the cooldown ends. The action comes from the active slot unless
	 * allowEmptyLabel is set and owner has extraText, whose space-separated fields 1 and 4 then
	 * give code and text; for "a 7 b c go" that is 7 and "go". A non-zero code is sent, through
	 * sendActionPacket when NetworkSender is enabled or sendPacket otherwise, and the slot's state
	 * is played on owner.
	 */
	public final void activateObject(Sprite owner, boolean allowEmptyLabel) {
		if (slotExpireTime >= System.currentTimeMillis())
			return;

		long now = System.currentTimeMillis();

		int actionCode = getSelectedSlotValue();
		String actionText = getSelectedSlotText();

		if (allowEmptyLabel && owner.extraText != null) {
			String[] parts = GameConfig.split(owner.extraText, " ");
			actionCode = GameConfig.parseInt(parts[1]);
			actionText = parts[4];
		}

		if (actionCode != 0) {
			if (NetworkSender.enabled) {
				GameManager.sendActionPacket(GameManager.SEND_SLOT_ACTION, actionCode, actionText);
			} else {
				GameManager.sendPacket((byte) 1, GameManager.SEND_SLOT_ACTION, actionCode, actionText);
			}

			if (owner != null) {
				int slotId = getSelectedSlotId();
				if (slotId >= 0) {
					owner.playState(slotId);
				}
			}
		}

		MainCanvas.keyState &= ~2048;
		// The cooldown restarts even when no action was sent; a slot cooldown of 500 blocks the
		// next activation until now + 500.
		slotExpireTime = now + this.getSelectedSlotDelay();
	}

	private int getSelectedSlotDelay() {
		return this.activeSlot == -1 ? 0 : (this.slots[this.activeSlot] != null ? this.slots[this.activeSlot].cooldown : 0);
	}

	/**
	 * Always 2, whatever inputMode holds.
	 */
	public final int getState() {
		return 2;
	}

	/**
	 * Disposes every registered sprite, then each sprite held in a field, nulls those fields,
	 * clears cached images, returns to selection mode and waits for a repaint before returning.
	 */
	public final void disposeAll() {
		Enumeration objectIterator = objectsById.elements();

		while (objectIterator.hasMoreElements()) {
			((Sprite) objectIterator.nextElement()).dispose();
		}

		objectsById.clear();
		if (rootObject != null) {
			rootObject.dispose();
			rootObject = null;
		}

		if (background != null) {
			background.dispose();
			background = null;
		}

		if (actionB != null) {
			actionB.dispose();
			actionB = null;
		}

		if (triggerB != null) {
			triggerB.dispose();
			triggerB = null;
		}

		if (actionA != null) {
			actionA.dispose();
			actionA = null;
		}

		if (triggerA != null) {
			triggerA.dispose();
			triggerA = null;
		}

		if (selectedObject != null) {
			selectedObject.dispose();
			selectedObject = null;
		}

		if (pendingObject != null) {
			pendingObject.dispose();
			pendingObject = null;
		}

		if (hoverTarget != null) {
			hoverTarget.dispose();
			hoverTarget = null;
		}

		if (playerObject != null) {
			playerObject.dispose();
			playerObject = null;
		}

		ResourceManager.cleanImages();
		inputMode = 2;
		if (hoverTarget != null) {
			hoverTarget.selectable = false;
		}

		GameThread.waitForRepaint();
	}

	/**
	 * Leaves placing mode: drops the pending object and returns to movement mode.
	 */
	public final void resetInput() {
		pendingObject = null;
		levelId = -1;
		isDragging = false;
		inputMode = 1;
	}

	/**
	 * Removes only top-level sprites (no parent) whose layer is at least minLayer and not
	 * negative; each is marked dead, the flag updateObjects checks, before disposal.
	 */
	public final void removeObjectsAbove(int minLayer) {
		Sprite object = null;
		Enumeration objectsEnumeration = objectsById.elements();
		while (objectsEnumeration.hasMoreElements()) {
			object = (Sprite) objectsEnumeration.nextElement();
			if (object.layer >= 0 && object.parent == null && object.layer >= minLayer) {
				String key = "" + object.typeId;
				object.dead = true;
				object.dispose();
				objectsById.remove(key);
			}
		}

		ResourceManager.cleanImages();
	}

	/**
	 * Removing the focus id also drops the player and disposes the pointer sprite; id 0 clears the
	 * whole world through disposeAll and returns true. Otherwise returns whether a sprite with
	 * that id was found, and a held selection of it returns the view to movement mode.
	 */
	public final boolean removeObject(int objectId) {
		Sprite object = null;
		String key = "" + objectId;

		if (objectId == focusId) {
			isDragging = false;
			playerObject = null;
			if (Pointer.sprite != null) {
				Pointer.sprite.dispose();
			}

			Pointer.sprite = null;
		}

		if (objectId == 0) {
			disposeAll();
			return true;
		}

		if ((object = (Sprite) this.objectsById.get(key)) != null) {
			if (selectionHeld && selectedObject == object) {
				selectedObject = null;
				selectionHeld = false;
				inputMode = 1;
			}

			object.dead = true;
			object.dispose();
			objectsById.remove(key);
			ResourceManager.cleanImages();
			Analytics.onObjectRemoved(object);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The view's mode chooses its layer; a mode outside 0 to gridSize - 1 stores nothing, yet
	 * still bumps the tick count and marks the layers dirty.
	 */
	public final void addLayerView(AnimatedView view) {
		int layerIndex = view.mode;
		if (layerIndex >= 0 && layerIndex < gridSize) {
			if (this.layers[layerIndex] == null) {
				this.layers[layerIndex] = new ViewList(layerIndex);
				this.layers[layerIndex].screen = this;
			}

			this.layers[layerIndex].add(view);
		}

		GameManager.tickCount++;
		this.layersDirty = true;
	}

	/**
	 * Only stateType 1 acts. From movement mode it selects the nearest clickable object and stays
	 * in mode 1 if none is found; from selection mode it clears the highlight and returns to mode
	 * 1.
	 */
	public final void setState(int stateType) {
		if (stateType == 1 && this.inputMode == 1) {
			this.inputMode = 2;
			this.selectedObject = this.findNearestObject();
			if (this.selectedObject == null) {
				this.inputMode = 1;
				return;
			}

			this.selectionHeld = true;
		} else if (stateType == 1 && this.inputMode == 2) {
			this.inputMode = 1;
			if (this.selectedObject != null) {
				this.selectedObject.setSelected(false);
			}

			this.selectedObject = null;
			this.selectionHeld = false;
		}

	}

	/**
	 * Distance is measured from the player, or from the screen centre in world coordinates when
	 * there is no player, and a clickable player is returned at once. Candidates are clickable
	 * objects that are screen objects or have a view within 50 pixels of the viewport; every
	 * clickable object seen is made selectable on the way. The squared-distance limit of 10000000
	 * means objects farther than about 3162 pixels are never picked, and ties keep the first
	 * found.
	 */
	private Sprite findNearestObject() {
		Sprite nearest = null;
		int targetX = MainCanvas.width / 2 + this.viewX;
		int targetY = MainCanvas.height / 2 + this.viewY;
		int minDistance = 10000000;
		if (this.playerObject != null) {
			targetX = this.playerObject.getX();
			targetY = this.playerObject.getY();
			if (this.playerObject.isClickable()) {
				return this.playerObject;
			}
		}

		Enumeration objectsEnumeration = objectsById.elements();

		while (true) {
			Sprite object;
			do {
				if (!objectsEnumeration.hasMoreElements()) {
					return nearest;
				}

				object = (Sprite) objectsEnumeration.nextElement();
			} while (!object.isClickable());

			object.selectable = true;
			boolean visible = false;
			if (object.typeId <= GameConfig.screenObjectMaxId || object.findViewAt(17, this.viewX, this.viewY, MainCanvas.width, MainCanvas.height, 50) != null) {
				visible = true;
			}

			if (visible) {
				int distSq = (targetX - object.getCenterX()) * (targetX - object.getCenterX()) + (targetY - object.getCenterY()) * (targetY - object.getCenterY());
				if (minDistance > distSq) {
					minDistance = distSq;
					nearest = object;
				}
			}
		}
	}

	/**
	 * Asks each existing layer to count its pending views and always returns 0.
	 */
	public final int updateLayers() {
		for (int i = 0; i < gridSize; ++i) {
			if (this.layers[i] != null) {
				this.layers[i].countPending();
			}
		}

		return 0;
	}

	public final Sprite getObjectById(int objectId) {
		return (Sprite) this.objectsById.get("" + objectId);
	}

	/**
	 * Direction 0 looks for centres below, 1 above, 2 to the right and 3 to the left, since screen
	 * y grows downward. Returns true and highlights the winner, which runs its script 1, or false
	 * when nothing lies that way or nothing is selected.
	 */
	public final boolean selectNeighbor(int direction) {
		Sprite current = this.selectedObject;
		Sprite best = null;
		if (current != null) {
			int cx = current.getCenterX();
			int cy = current.getCenterY();
			double bestScore = 0.0D;
			Enumeration objectIterator = objectsById.elements();

			while (objectIterator.hasMoreElements()) {
				Sprite candidate = (Sprite) objectIterator.nextElement();
				if (candidate.isClickable() && candidate != this.selectedObject) {
					int tx = candidate.getCenterX();
					int ty = candidate.getCenterY();
					double dist = Math.sqrt((cx - tx) * (cx - tx)
							+ (cy - ty) * (cy - ty));
					// the score grows with alignment to the direction and shrinks with distance
					if (direction == 0 && ty > cy) {
						// For direction 0, a candidate 100 pixels straight below scores 1 / 10 =
						// 0.1, while one 60 across and 80 down scores 0.64 / 10 = 0.064, so the
						// straight one wins. Direction 1 uses the fourth root of the ratio, which
						// favours off-axis candidates more.
						double ratio = (float) (Math.abs(ty - cy) / dist);
						double score = ratio * ratio;
						if (bestScore < score / Math.sqrt(dist)) {
							bestScore = score / Math.sqrt(dist);
							best = candidate;
						}
					}

					if (direction == 1 && ty < cy) {
						double ratio = (float) (Math.abs(ty - cy) / dist);
						double score = Math.sqrt(Math.sqrt(ratio));
						if (bestScore < score / Math.sqrt(dist)) {
							bestScore = score / Math.sqrt(dist);
							best = candidate;
						}
					}

					if (direction == 3 && tx < cx) {
						double ratio = (float) (Math.abs(tx - cx) / dist);
						double score = ratio * ratio;
						if (bestScore < score / Math.sqrt(dist)) {
							bestScore = score / Math.sqrt(dist);
							best = candidate;
						}
					}

					if (direction == 2 && tx > cx) {
						double ratio = (float) (Math.abs(tx - cx) / dist);
						double score = ratio * ratio;
						if (bestScore < score / Math.sqrt(dist)) {
							bestScore = score / Math.sqrt(dist);
							best = candidate;
						}
					}
				}
			}

			if (best != null) {
				this.setSelected(best);
				return true;
			}
		}

		return false;
	}

	/**
	 * The object's script 1 runs only when the highlight actually changes.
	 */
	private void setSelected(Sprite object) {
		if (this.selectedObject != object) {
			if (this.selectedObject != null) {
				this.selectedObject.setSelected(false);
			}

			this.selectedObject = object;
			this.selectedObject.setSelected(true);
			GameManager.runObjectScript(this.selectedObject, 1);
		}

	}

	/**
	 * With mode true, a point on any slot fires the active slot and returns null, and hits use no
	 * margin; otherwise (or without slots) hits use a 10-pixel margin and objects at or above
	 * topLayer are skipped. Screen objects test raw coordinates, objects with typeId over 1000000
	 * or with such a parent test world coordinates with the margin negated, the rest world
	 * coordinates. Only hits sharing the highest appearance id are returned, so the result may be
	 * empty or hold several.
	 */
	private Vector findObjectsAt(int x, int y, boolean mode) {
		Sprite object = null;
		Enumeration e = null;
		Vector vector = new Vector();
		int maxId = -1;
		int ix = 0;
		int iy = 0;

		int vx = this.toViewX(x);
		int vy = this.toViewY(y);
		int i;
		if (mode && slots != null) {
			for (i = 0; i < slots.length; ++i) {
				if (slots[i] != null
						&& (slots[i].contains(x, y))) {
					this.activateObject(playerObject, false);
					return null;
				}
			}
		} else {
			ix = 10;
			iy = 10;
		}

		for (e = objectsById.elements(); e.hasMoreElements();) {
			object = (Sprite) e.nextElement();
			if (object.selectable) {

				Sprite hit = null;
				if (object.typeId < GameConfig.screenObjectMaxId) {
					if (object.containsRect(x, y, ix, iy)) {
						hit = object;
					}
				} else if (object.typeId > 1000000
						|| (object.parent != null
								&& object.parent.typeId > 1000000)) {
					if (object.containsRect(vx, vy, -ix, -iy)) {
						hit = object;
					}
				} else if (object.containsRect(vx, vy, ix, iy)) {
					hit = object;
				}

				if (hit != null) {
					if (!mode && hit.getAppearanceId() >= GameConfig.topLayer) {
						hit = null;
					}

					if (hit != null) {
						if (hit.getAppearanceId() > maxId) {
							vector = new Vector();
							vector.addElement(hit);
							maxId = hit.getAppearanceId();
						} else if (hit.getAppearanceId() == maxId) {
							vector.addElement(hit);
						}
					}
				}
			}
		}

		return vector;
	}

	/**
	 * Retries with a margin grown each step until something is hit: with three steps of 4, margins
	 * 0, 4 and 8 are tried. The result is a Sprite, the ChatManager or null.
	 */
	private Object findObjectAt(int x, int y) {
		Object hit = null;
		int ix = 0;
		int iy = 0;

		for (int n = 0; n < GameConfig.hitTestSteps; ++n) {
			hit = this.findObjectAtWithOffset(x, y, ix, iy);
			if (hit != null) {
				return hit;
			}

			ix += GameConfig.hitTestStepX;
			iy += GameConfig.hitTestStepY;
		}

		return null;
	}

	/**
	 * The chat panel takes priority while this view owns it. Only objects with an action, a
	 * script or a drag threshold can be hit; the highest appearance id wins, and on a tie the
	 * first one enumerated stays.
	 */
	private Object findObjectAtWithOffset(int x, int y, int offsetX, int offsetY) {
		Sprite best = null;
		if (getChatPanel() != null
				&& ChatManager.active.owner == this
				&& getChatPanel().contains(x, y)) {
			return getChatPanel();
		}

		int vx = this.toViewX(x);
		int vy = this.toViewY(y);
		Enumeration objectEnumeration = this.objectsById.elements();

		while (objectEnumeration.hasMoreElements()) {
			Sprite object = (Sprite) objectEnumeration.nextElement();
			int currentOffsetX = offsetX;
			int currentOffsetY = offsetY;
			if (object.selectable && object.appearance != null
					&& (object.appearance.actionId >= 0
							|| object.appearance.scriptId >= 0
							|| object.appearance.dragThreshold > 0)) {
				// Objects at or above topLayer are tested without margin, so the growing margin
				// never widens them.
				if (object.getAppearanceId() >= GameConfig.topLayer) {
					currentOffsetX = 0;
					currentOffsetY = 0;
				}

				// Screen objects are tested against the raw touch point, all others against the
				// world point.
				if (object.typeId < GameConfig.screenObjectMaxId) {
					if (!object.containsRect(x, y, currentOffsetX, currentOffsetY)) {
						continue;
					}

					if (best == null) {
						best = object;
						continue;
					}

					if (best.getAppearanceId() >= object.getAppearanceId()) {
						continue;
					}
				} else if (!object.containsRect(vx, vy, currentOffsetX, currentOffsetY)
						|| best != null && best.getAppearanceId() >= object.getAppearanceId()) {
					continue;
				}

				best = object;
			}
		}

		return best;
	}

	/**
	 * A later sprite with the same typeId replaces the earlier one in the map.
	 */
	public final void registerObject(Sprite object) {
		this.objectsById.put("" + object.typeId, object);
		if (object.typeId == focusId) {
			this.playerObject = object;
		}

	}

	/**
	 * Puts the world point 10 pixels left of and above the screen centre: width 240 and x 500 give
	 * viewX 390, so x draws at 110.
	 */
	public final void centerViewOn(int x, int y) {
		this.viewX = x - (MainCanvas.width / 2 - 10);
		this.viewY = y - (MainCanvas.height / 2 - 10);
	}

	/**
	 * Dirty layers are updated at most every 200 ms, clean ones every 1000 ms; paintObjects only
	 * calls this when layersDirty is set.
	 */
	private void updateLayerAnimation() {
		for (int i = 0; i < gridSize; ++i) {
			if (this.layers[i] != null) {
				if (this.layers[i].dirty) {
					if (System.currentTimeMillis() > this.layers[i].lastUpdate + 200L) {
						this.layers[i].update();
						this.layers[i].lastUpdate = System.currentTimeMillis();
					}
				} else if (System.currentTimeMillis() > this.layers[i].lastUpdate + 1000L) {
					this.layers[i].update();
					this.layers[i].lastUpdate = System.currentTimeMillis();
				}
			}
		}

	}

	/**
	 * The 20 by 20 tile is built once with alpha and one fill value, then repeated over the whole
	 * screen; r steps across and c down.
	 */
	private void drawGrid(Graphics g) {
		int r;
		if (this.gridTile == null) {
			int[] data = new int[400];

			for (int c = 0; c < data.length; ++c) {
				data[c] = -1070386381;
			}

			this.gridTile = Image.createRGBImage(data, 20, 20, true);
		}

		for (r = 0; r < MainCanvas.width; r += this.gridTile.getWidth()) {
			for (int c = 0; c < MainCanvas.height; c += this.gridTile.getHeight()) {
				g.drawImage(this.gridTile, r, c, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Bar length is width × loadingBarStep / loadingBarSteps, so width 240 with 3 of 12 gives 60
	 * pixels.
	 */
	private static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
		Image image;
		if ((image = ResourceManager.loadImage("img_z")) != null) {
			g.drawImage(image, MainCanvas.width / 2,
					MainCanvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

		g.setColor(16711680);
		int i = MainCanvas.width * GameManager.loadingBarStep / GameManager.loadingBarSteps;
		g.fillRect(0, MainCanvas.height - 4, i, 4);
		g.setFont(Font.getDefaultFont());
		g.setColor(16777215);
	}

	/**
	 * loadState is the shown percentage. While the wait flag is set and objects exist, the ready
	 * flag makes the target ready * 100 / total. Behind the target by more than 4, loadState gains
	 * a fifth of the gap every 100 ms (40 toward 90 goes 50, 58, 64, and on); within 4 it jumps
	 * there; at or past the target it creeps 1 every 1.5 s up to 99. It is capped at 100 and drawn
	 * at GameManager.selectedObject.
	 */
	private static void drawProgress(Graphics g) {
		if (GameManager.loadState >= 0) {
			int total = GameManager.getTotalObjectCount();
			int ready = GameManager.getTotalPendingCount(false);
			int target = GameManager.loadState;
			if (GameManager.hasFlag(GameManager.flagStatusWait) != 0
					&& total > 0) {
				if (GameManager.hasFlag(GameManager.flagStatusReady) != 0) {
					target = 100 * ready / total;
				}

				if (target <= GameManager.loadState) {
					if (System.currentTimeMillis() > lastBarUpdate + 1500L) {
						if (GameManager.loadState < 99) {
							++GameManager.loadState;
						}

						lastBarUpdate = System.currentTimeMillis();
					}
				} else if (target > GameManager.loadState) {
					if (Math.abs(target - GameManager.loadState) > 4) {
						if (System.currentTimeMillis() > lastBarUpdate + 100L) {
							GameManager.loadState += Math
									.abs(target - GameManager.loadState) / 5;
							lastBarUpdate = System.currentTimeMillis();
						}
					} else {
						GameManager.loadState = target;
						lastBarUpdate = System.currentTimeMillis();
					}
				}

				if (GameManager.loadState > 100) {
					GameManager.loadState = 100;
				}

				if (GameManager.selectedObject != null) {
					int x = GameManager.selectedObject.getX();
					int y = GameManager.selectedObject.getY();
					g.setColor(10066329);
					g.drawString(new StringBuffer().append("").append(GameManager.loadState).append("%").toString(),
							x, y, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}

	}

	/**
	 * The sibling is painted first, with its labels, so this view draws over it. The clip is then
	 * reset to the full screen.
	 */
	public final void paint(Graphics g) {
		if (this.nextSibling != null && !this.needsLayout) {
			this.nextSibling.paint(g);
			TextItem.paintAll(g);
		}

		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		this.paintWorld(g);
		g.setColor(0);
	}

	/**
	 * Widget offsets are applied only around the world drawing, so the slot label is drawn in
	 * plain screen coordinates at the bottom right. A slot that shows an icon draws the image
	 * named "img_" plus its label and replaces the text with its count, such as "(3)".
	 */
	private void paintWorld(Graphics g) {
		int x = 0;
		int y = 0;
		if (this.offsetX != 0 || this.offsetY != 0 || this.offsetScale != 0) {
			x = this.offsetX;
			y = this.offsetY;
			g.translate(x, y);
		}

		this.paintObjects(g);
		g.translate(-x, -y);
		if (this.slots != null && this.activeSlot != -1
				&& this.slots[this.activeSlot] != null
				&& this.slots[this.activeSlot].showLabel) {
			String text = this.slots[this.activeSlot].label;
			if (this.slots[this.activeSlot].showIcon) {
				ImageRef entry;
				if ((entry = ResourceManager.getImageEntry(
						new StringBuffer().append("img_")
								.append(this.slots[this.activeSlot].label)
								.toString(), true)).image != null) {
					g.drawImage(entry.image, MainCanvas.width - 30, MainCanvas.height - 5, Graphics.BOTTOM | Graphics.RIGHT);
				}

				text = "(" + slots[activeSlot].count + ")";

			}

			TextLayout font;
			if (text != null && (font = Dialog.getFont(0)) != null) {
				font.setColor(16777215);
				font.drawString(text, MainCanvas.width - 5,
						MainCanvas.height - 16, 2, g);
			}
		}

	}

	/**
	 * Draws dashes walking from the top-left corner down the left edge, along the bottom, up the
	 * right edge and back along the top; b carries the leftover of a dash across each corner so
	 * the pattern runs on unbroken. Screen objects add viewX and viewY because this runs inside
	 * the world translation.
	 */
	private void drawSelectionBorder(Graphics g) {
		g.setColor(16711680);
		int x = this.selectedObject.getX()
				+ this.selectedObject.appearance.offsetX;
		int y = this.selectedObject.getY()
				+ this.selectedObject.appearance.offsetY;
		if (this.selectedObject.typeId < GameConfig.screenObjectMaxId) {
			x = this.viewX + this.selectedObject.getX()
					+ this.selectedObject.appearance.offsetX;
			y = this.viewY + this.selectedObject.getY()
					+ this.selectedObject.appearance.offsetY;
		}

		int w = this.selectedObject.appearance.width;
		int h = this.selectedObject.appearance.height;
		int perimeter = 2 * (w + h);
		int borderWidth = Math.min(24, Math.min(w, h));

		// grow the dash period until it fits the perimeter closely
		while (perimeter % borderWidth > 5) {
			// Worked example: a 40 by 30 box has perimeter 140. Starting from 24 the remainders
			// are 20, 15, 10 and 5, so the period settles at 27, giving 18-pixel dashes (dash) and
			// 9-pixel gaps (gap).
			++borderWidth;
		}

		int dash = borderWidth * 2 / 3;
		int gap = borderWidth / 3;
		// The start offset advances one pixel every 50 ms and wraps at dash + gap, so the dashes
		// crawl; with 18 and 9 it repeats every 27 steps, 1.35 s.
		int offset = (int) (System.currentTimeMillis() / 50L % (long) (dash + gap));
		int b;
		if (offset > gap) {
			g.drawLine(x, y, x, y + offset - gap);
		}

		for (b = offset; b + dash + gap <= h; b += dash + gap) {
			g.drawLine(x, y + b, x, y + b + dash);
		}

		if (b + dash > h) {
			g.drawLine(x, y + b, x, y + h);
			g.drawLine(x, y + h, x + b + dash - h, y + h);
			b += dash - h + gap;
		} else {
			g.drawLine(x, y + b, x, y + b + dash);
			b = gap - (h - (b + dash));
		}

		for (; b + dash + gap <= w; b += dash + gap) {
			g.drawLine(x + b, y + h, x + b + dash, y + h);
		}

		if (b + dash > w) {
			g.drawLine(x + b, y + h, x + w, y + h);
			g.drawLine(x + w, y + h, x + w, y + h - (b + dash - w));
			b += dash - w + gap;
		} else {
			g.drawLine(x + b, y + h, x + w, y + h);
			b = gap - (w - (b + dash));
		}

		for (; b + dash + gap <= h; b += dash + gap) {
			g.drawLine(x + w, y + h - b, x + w, y + h - b - dash);
		}

		if (b + dash > h) {
			g.drawLine(x + w, y + h - b, x + w, y);
			g.drawLine(x + w, y, x + w - (b + dash - h), y);
			b += dash - h + gap;
		} else {
			g.drawLine(x + w, y + h - b, x + w, y + h - b - dash);
			b = gap - (h - b - dash);
		}

		for (; b + dash + gap <= w; b += dash + gap) {
			g.drawLine(x + w - b, y, x + w - b - dash, y);
		}

		if (b + dash > w) {
			g.drawLine(x + w - b, y, x, y);
		} else {
			g.drawLine(x + w - b, y, x + w - b - dash, y);
		}

	}

	/**
	 * Camera order: follow the player, override with a path ease, update layer animations, add
	 * shake, then store the result in viewX and viewY so touch conversion matches what was drawn.
	 * The grid is drawn first in screen space; layers, selection border, pool points and progress
	 * follow under one translation that is undone at the end.
	 */
	private void paintObjects(Graphics g) {
		if (this.drawMode == 1) {
			drawLoading(g);
			return;
		}

		if (this.drawMode == 3) {
			this.drawGrid(g);
		}

		Sprite obj = this.playerObject;
		int centerX = this.viewX;
		int centerY = this.viewY;

		if (obj != null) {
			int px = obj.getX();
			int py = obj.getY();

			// With a camera mode, the anchor is a percentage of the screen plus an offset: width
			// 240, anchor 25 and offset 10 put the player at x 70.
			if (obj.appearance != null && obj.appearance.cameraMode > 0) {
				centerX = px - (MainCanvas.width * obj.appearance.cameraAnchorX / 100 + obj.appearance.cameraOffsetX);
				centerY = py - (MainCanvas.height * obj.appearance.cameraAnchorY / 100 + obj.appearance.cameraOffsetY);
			} else {
				centerX = px - (MainCanvas.width / 2 - 10);
				centerY = py - (MainCanvas.height / 2 - 10);
			}
		}

		// eased camera movement between two path points
		if (this.targetPathIndex != -1) {
			Hitbox hitbox = (Hitbox) this.pathPoints
					.elementAt(this.targetPathIndex);
			double elapsedTime;
			if ((elapsedTime = (double) (System.currentTimeMillis() - this.pathStartTime)) > this.pathDuration) {
				centerX = hitbox.x;
				centerY = hitbox.y;
				this.viewCenterX = (double) centerX;
				this.viewCenterY = (double) centerY;
				this.pathX = centerX;
				this.pathX = centerY;
				this.pathIndex = this.targetPathIndex;
				this.targetPathIndex = -1;
			} else {
				Hitbox startPoint = (Hitbox) this.pathPoints
						.elementAt(this.pathIndex);
				// Displacement is 2d(t - t²/2T)/T, which starts fast and slows to rest: with d =
				// 100 and T = 1000 it is 75 at 500 ms and 100 at 1000 ms.
				this.viewCenterX = this.pathX + 2.0D * this.pathDx
						* (elapsedTime - 0.5D * elapsedTime * elapsedTime / this.pathDuration)
						/ this.pathDuration;
				this.viewCenterY = this.pathY + 2.0D * this.pathDy
						* (elapsedTime - 0.5D * elapsedTime * elapsedTime / this.pathDuration)
						/ this.pathDuration;
				centerX = (int) this.viewCenterX;
				centerY = (int) this.viewCenterY;
			}
		}

		if (this.layersDirty) {
			this.updateLayerAnimation();
			this.layersDirty = false;
		}

		// Shake is added only while events remain after updateEvents, and it is stored into viewX
		// and viewY with the rest.
		if (GameManager.eventCount > 0) {
			GameManager.updateEvents();
			if (GameManager.eventCount > 0) {
				centerX += GameManager.shakeX;
				centerY += GameManager.shakeY;
			}
		}

		this.viewX = centerX;
		this.viewY = centerY;
		g.translate(-centerX, -centerY);

		for (int i = 0; i < gridSize; ++i) {
			if (this.layers[i] != null) {
				this.layers[i].paint(g, centerX, centerY,
						tileOffsets[0][i], tileOffsets[1][i]);
			}
		}

		if (this.selectedObject != null && this.selectedObject.appearance != null && this.selectionHeld) {
			this.drawSelectionBorder(g);
		}

		// Each point in the shared pool is marked with a 10 by 10 square centred on it, in world
		// coordinates.
		if (SharedPool.pool != null) {
			g.setColor(16711680);

			for (int i = 0; i < SharedPool.pool.size(); ++i) {
				Point point = (Point) SharedPool.pool.elementAt(i);
				g.fillRect(point.x - 5,
						point.y - 5, 10, 10);
			}
		}

		if (this.drawMode == 2) {
			drawProgress(g);
		}

		g.translate(centerX, centerY);
	}

	public final int countObjects() {
		return this.objectsById.size();
	}

	/**
	 * Counts objects whose animation is finished; with checkVisibility, each unfinished object
	 * that is not loading is queued as "obj_" plus its objectIndex.
	 */
	public final int countVisible(boolean checkVisibility) {
		int count = 0;
		Enumeration objectIterator = this.objectsById.elements();

		while (objectIterator.hasMoreElements()) {
			Sprite object = (Sprite) objectIterator.nextElement();

			if (object.isAnimationFinished(checkVisibility)) {
				++count;
			} else if (!object.loadPending() && checkVisibility) {
				ResourceManager.enqueue(
						new StringBuffer().append("obj_").append(object.objectIndex).toString());
			}
		}

		return count;
	}

	/**
	 * Called with 1 and 1, so the gap is the raw pixel distance after the fixed 37 and 80 offsets;
	 * the integer division happens before the float conversion. Each axis stops pushing once the
	 * gap is within friction × (velocity / friction)²: velocity 6 with friction 2 gives 18 pixels.
	 * Within 10 pixels overall the target is deselected and the player stopped.
	 */
	private void moveSelectedTowards(int xThreshold, int yThreshold) {
		if (this.hoverTarget != null && this.hoverTarget.selectable
				&& this.playerObject != null) {
			float pathX = (this.hoverTarget.getX() - this.playerObject.getX() - 37) / xThreshold;
			float pathY = (this.hoverTarget.getY() - this.playerObject.getY() - 80) / yThreshold;
			float distance;
			if ((distance = (float) Math.sqrt(pathX * pathX + pathY * pathY)) > 10.0F) {
				float dx = this.playerObject.anchorX * pathX / distance;
				float dy = this.playerObject.anchorY * pathY / distance;
				float nx = this.playerObject.getVelX() / this.playerObject.frictionX;
				if (Math.abs(pathX) < this.playerObject.frictionX * nx * nx) {
					dx = 0.0F;
				}

				float ny = this.playerObject.getVelY() / this.playerObject.frictionY;
				if (Math.abs(pathY) < this.playerObject.frictionY * ny * ny) {
					dy = 0.0F;
				}

				this.playerObject.setInputX(dx, false);
				this.playerObject.setInputY(dy, false);
			} else {
				this.hoverTarget.selectable = false;
				this.playerObject.resetVelocity();
			}
		}

	}

	/**
	 * Keeps an existing hover slot alive for at least another 1.5 s and reports whether the object
	 * already had one.
	 */
	private boolean touchTimerFor(Sprite object) {
		for (int i = 0; i < 20; ++i) {
			if (this.slots[i] != null
					&& this.slots[i].targetId == object.typeId) {
				this.slots[i].expireTime = Math.max(
						System.currentTimeMillis() + 1500L,
						this.slots[i].expireTime);
				return true;
			}
		}

		return false;
	}

	/**
	 * Drops every object-bound slot whose expiry has passed, reselecting from slot 0 after each;
	 * it always returns false.
	 */
	private boolean clearStaleSlots() {
		for (int i = 0; i < 20; ++i) {
			if (this.slots[i] != null
					&& this.slots[i].targetId > 0
					&& this.slots[i].expireTime < System
							.currentTimeMillis()) {
				this.slots[i].release();
				this.slots[i] = null;
				this.selectSlot(0);
				this.refreshSlots();
			}
		}

		return false;
	}

	/**
	 * Places the pointer sprite at the world point under the pointer and looks at what lies there
	 * with a 10-pixel margin, top layer excluded. Objects with extraText get a slot bound to their
	 * id, placed from index 0, or have it kept alive; others compete for pendingSelection, where
	 * an equal or higher appearance id wins. Pointer state becomes 2 over something and 1 over
	 * nothing, which also clears pendingSelection; stale hover slots are then dropped.
	 */
	private void updateHoverPlacement() {
		if (Pointer.sprite == null) {
			return;
		}

		if (GameManager.currentScreen == this) {
			Pointer.update();

			int x = this.viewX + Pointer.x;
			int y = this.viewY + Pointer.y;
			Pointer.sprite.setPosition(x, y);
			Vector architectureObjects;
			if ((architectureObjects = this.findObjectsAt(Pointer.x, Pointer.y, false)) != null && architectureObjects.size() != 0) {
				for (int i = 0; i < architectureObjects.size(); ++i) {
					Sprite architectureObject = (Sprite) architectureObjects.elementAt(i);
					if (architectureObject.extraText != null) {
						if (!this.touchTimerFor(architectureObject)) {
							Slot slot = new Slot(architectureObject.extraText, this);
							slot.targetId = architectureObject.typeId;
							this.placeSlot(slot, 0);
						}
					} else if (this.pendingSelection == null) {
						this.pendingSelection = architectureObject;
					} else if (architectureObject != this.pendingSelection
							&& architectureObject.getAppearanceId() >= this.pendingSelection
									.getAppearanceId()) {
						this.pendingSelection = architectureObject;
					}
				}

				Pointer.sprite.state = 2;
			} else {
				Pointer.sprite.state = 1;
				this.pendingSelection = null;
			}

			this.clearStaleSlots();
		}

	}

	/**
	 * Steps the world in two passes: the first runs physics for every object and counts them, the
	 * second drops dead objects, loads uninitialised ones and steers, advances and collides the
	 * rest, so every object has had its physics step before any steering or collision runs. The
	 * start time is fixed once, 20 ms in the past. Slot visuals are then loaded and hover
	 * placement runs while a player exists.
	 */
	private void updateObjects() {
		int count = 0;
		if (startTime == 0L) {
			startTime = System.currentTimeMillis() - 20L;
		}

		if (this.label.equals("game")) {
			this.tryCursorMode();
		}

		if (this.playerObject != null) {
			moveSelectedTowards(1, 1);
		}

		Sprite object = null;
		this.iterator = this.objectsById.elements();

		while (this.iterator.hasMoreElements()) {
			object = (Sprite) this.iterator.nextElement();
			object.updatePhysics(System.currentTimeMillis());
			object.drawCount = 0;
			++count;
		}

		this.objectCount = count;
		this.iterator = this.objectsById.elements();

		while (this.iterator.hasMoreElements()) {
			object = (Sprite) this.iterator.nextElement();
			if (object.dead) {
				this.objectsById.remove("" + object.typeId);
			} else if (!object.initialized) {
				object.loadPending();
			} else {
				object.updateSteering();
				if (!object.isFixed()) {
					object.advanceState(true);
				}

				object.handleCollision();
			}
		}

		this.iterator = null;

		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slots[i] != null) {
				if (this.slots[i].frame != null) {
					this.slots[i].frame.loadPending();
				}

				if (this.slots[i].icon != null) {
					this.slots[i].icon.loadPending();
				}
			}
		}

		if (this.playerObject != null) {
			this.updateHoverPlacement();
		}

	}

	/**
	 * Only fixed objects collide. On a collision it retries with the object's current moveX and
	 * moveY one level deeper; starting at 0, the fifth nested call (depth 4) zeroes the movement
	 * instead.
	 */
	public final void moveAdjacent(Sprite object, double dx, double dy, int depth) {
		if (depth > 3) {
			object.moveX = 0.0D;
			object.moveY = 0.0D;
		} else {
			Enumeration objectEnum = this.objectsById.elements();

			while (objectEnum.hasMoreElements()) {
				Sprite other = (Sprite) objectEnum.nextElement();
				if (other.isFixed()
						&& other.collideWith(object, dx, dy)) {
					this.moveAdjacent(object, object.moveX, object.moveY, depth + 1);
					return;
				}
			}
		}

	}

	/**
	 * Order per tick: hold pull, objects, timers, slots; a slot whose update returns true triggers
	 * a relayout.
	 */
	public final void tick() {
		if (GameManager.currentScreen == this && this.label.equals("game")) {
			this.checkHold();
		}

		this.updateObjects();
		updateTimers();

		for (int slotIndex = 0; slotIndex < slots.length; ++slotIndex) {
			if (slots[slotIndex] != null && slots[slotIndex].update()) {
				refreshSlots();
			}
		}
	}

	/**
	 * Key dispatch. The chat panel gets the key first. Bit 8192 goes to triggerA before actionA
	 * and 4096 to triggerB before actionB, each clearing all keys. In selection mode the arrows
	 * move the selection, and keys are cleared only when a neighbour was found.
	 */
	public final void keyPressed(int keyCode) {
		if (getChatPanel() != null
				&& ChatManager.active.owner == this
				&& getChatPanel().handleKey(keyCode)) {
			return;
		}

		// Set after the chat panel has had the key, so keys it consumes do not pause movement.
		lastInputTime = System.currentTimeMillis();
		if (Analytics.isShowing()) {
			return;
		}

		if ((MainCanvas.keyState & 8192) != 0) {
			if (this.triggerA != null) {
				MainCanvas.keyState = 0;
				GameManager.handleObjectAction(this.triggerA);
				return;
			}

			if (this.actionA != null) {
				MainCanvas.keyState = 0;
				GameManager.handleObjectAction(this.actionA);
				return;
			}

		}

		if ((MainCanvas.keyState & 4096) != 0) {
			if (this.triggerB != null) {
				MainCanvas.keyState = 0;
				GameManager.handleObjectAction(this.triggerB);
				return;
			}

			if (this.actionB != null) {
				MainCanvas.keyState = 0;
				GameManager.handleObjectAction(this.actionB);
				return;
			}
		}

		if (this.inputMode == 2
				&& this.selectedObject != null)
		{
			if ((MainCanvas.keyState & MainCanvas.keyDown) != 0 && this.selectNeighbor(0)) {
				MainCanvas.keyState = 0;
			}

			if ((MainCanvas.keyState & MainCanvas.keyUp) != 0 && this.selectNeighbor(1)) {
				MainCanvas.keyState = 0;
			}

			if ((MainCanvas.keyState & MainCanvas.keyLeft) != 0 && this.selectNeighbor(3)) {
				MainCanvas.keyState = 0;
			}

			if ((MainCanvas.keyState & MainCanvas.keyRight) != 0 && this.selectNeighbor(2)) {
				MainCanvas.keyState = 0;
			}
		}
	}

	/**
	 * Passes the request up to the parent widget, if there is one.
	 */
	public final void setAlpha(int objectId) {
		if (this.parent != null) {
			this.parent.setAlpha(objectId);
		}

	}

	/**
	 * Returns false while the world is still empty, so a pending check never passes before objects
	 * arrive.
	 */
	public final boolean isReady() {
		boolean allReady = true;
		if (!pendingCheck) {
			return true;
		} else if (objectsById.size() == 0) {
			return false;
		}

		Enumeration it = objectsById.elements();
		while (it.hasMoreElements()) {
			Sprite obj = (Sprite) it.nextElement();

			if (!obj.allViewsReady()) {
				allReady = false;
			}
		}

		if (!allReady) {
			return false;
		}

		pendingCheck = false;
		return true;
	}

    /**
     * Runs each tick on the game screen: a press held past holdDelay turns on holdActive, and from
     * then on the player is pulled toward the last pointer position unless something is being
     * dragged.
     */
    private void checkHold() {
        if (!pressActive) return;
        if (System.currentTimeMillis() - pressTime > GameConfig.holdDelay) {
            holdActive = true;
        }
        if (holdActive && !isDragging && playerObject != null) {
            pullPlayerToward(lastX, lastY);
        }
    }

    /**
     * Resets the gesture state and hit-tests the press point. A sprite whose appearance name
     * starts with "ga" goes to Analytics.handleLink and the whole gesture is consumed. Other
     * sprites are highlighted and run swipe command 4, the press command; pressing pendingObject,
     * or pressing empty space while one exists, starts dragging it at once. A press on the chat
     * panel is forwarded to it.
     */
    public final void pointerPressed(int x, int y) {
    	if (pressActive) return;

    	pressX = x;
    	pressY = y;
    	lastX = x;
    	lastY = y;
    	pressTime = System.currentTimeMillis();
    	movedPastThreshold = false;
    	holdActive = false;
    	pressActive = true;
    	Object hitObject;
    	if ((hitObject = findObjectAt(x, y)) != null) {
    		pressedObject = hitObject;
    		if (pressedObject.getClass() == Sprite.class) {
    			Sprite pressedSprite = (Sprite) pressedObject;
    			if (pressedSprite.appearance != null
    					&& pressedSprite.appearance.appearanceName != null
    					&& pressedSprite.appearance.appearanceName.startsWith("ga")) {
    				Analytics.handleLink(pressedSprite);
    				pressedObject = null;
    				consumedPress = true;
    				return;
    			}
    			pressedSprite.setSelected(true);
    			if (pressedSprite.appearance != null && pressedSprite.appearance.swipeCommands != null) {
    				applyCommand(pressedSprite.appearance.swipeCommands[4]);
    			}
    			if (pressedSprite == pendingObject) {
    				isDragging = true;
    				movedPastThreshold = true;
    				return;
    			}
    		}
    		if (pressedObject.getClass() == ChatManager.class) {
    			((ChatManager) pressedObject).pointerPressed(x, y);
    			return;
    		}
    	} else {
    		pressedObject = null;
    		if (pendingObject != null) {
    			isDragging = true;
    			movedPastThreshold = true;
    			return;
    		}
    	}
    }

    /**
     * Before the threshold, sliding onto a different object cancels the press and its highlight,
     * while sliding over empty space keeps it. After the threshold, a pressed chat panel scrolls
     * by the delta and a draggable sprite may take the gesture; when it does, lastX and lastY keep
     * their old values.
     */
    public final void pointerDragged(int x, int y) {
        if (consumedPress) return;
        if (isDragging) {
            pendingObject.moveBy(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            return;
        }
        if (!movedPastThreshold) {
            if (Math.abs(x - pressX) > GameConfig.dragThresholdX
            		|| Math.abs(y - pressY) > GameConfig.dragThresholdY) {
                movedPastThreshold = true;
            }
            Object hitObject;
            if (pressedObject != null
            		&& ((hitObject = findObjectAt(x, y)) != pressedObject && hitObject != null))
            {
                if (pressedObject.getClass() == Sprite.class) {
                    ((Sprite) pressedObject).setSelected(false);
                }
                pressedObject = null;
            }
        } else {
            if (pressedObject != null
            	&& pressedObject.getClass() == ChatManager.class)
            {
                ((ChatManager) pressedObject).scrollBy(x - lastX, y - lastY);
            }
            if (tryDragObject(x, y)) {
            	return;
            }
        }
        lastX = x;
        lastY = y;
    }

    /**
     * A consumed press only resets state; otherwise onTouch decides what the release means before
     * the state is cleared.
     */
    public final void pointerReleased(int x, int y) {
        if (consumedPress) {
            pressedObject = null;
            pressActive = false;
            movedPastThreshold = false;
            holdActive = false;
            consumedPress = false;
            return;
        }
        onTouch(x, y);
        pressedObject = null;
        pressActive = false;
        movedPastThreshold = false;
    }

    /**
     * Releasing ends a hold pull. A drag drops pendingObject at the release point in world
     * coordinates and sends its new place. A tap is tried, in order, as a top-layer action, an
     * any-range action, a double tap and an aimed slot shot, and is then recorded for double-tap
     * detection; a drag gesture goes to tryDragObject and disables the next double tap. A chat
     * panel that refuses the release ends it early.
     */
    private void onTouch(int touchX, int touchY) {
    	if (holdActive && this.playerObject != null) {
    		holdActive = false;
    		this.playerObject.setInputX(0.0F, false);
    		this.playerObject.setInputY(0.0F, false);
    	}

    	if (this.isDragging) {
    		this.pendingObject.setPosition(touchX + this.viewX, touchY + this.viewY);
    		GameManager.sendObjectMoved(this.levelId, this.pendingObject);
    		this.isDragging = false;
    	} else {
    		if (this.pressedObject != null) {
    			if (this.pressedObject.getClass() == Sprite.class) {
    				((Sprite) this.pressedObject).setSelected(false);
    			}

    			if (this.pressedObject.getClass() == ChatManager.class
    					&& !((ChatManager) this.pressedObject).pointerReleased(touchX, touchY))
    			{
    				lastTapTime = 0L;
    				return;
    			}

    		}

    		if (!movedPastThreshold) {
    			if (this.tryTapObject(touchX, touchY, GameConfig.topLayer, false)) {
    				return;
    			}

    			if (this.tryTapObject(touchX, touchY, -1, true)) {
    				return;
    			}

    			if (this.tryTapCursor(touchX, touchY)) {
    				return;
    			}

    			if (this.countSlots() > 0) {
    				Slot slot = this.getSelectedSlot();
    				if (slot != null && slot.aimMode > 0) {
    					if (this.playerObject != null) {
    						// Aims along the vector from the player to the touch in world
    						// coordinates, then fires with allowEmptyLabel true, so extraText on
    						// the player, when present, overrides the slot action.
    						Pointer.aim(this.toViewX(touchX) - this.playerObject.getX(),
    								this.toViewY(touchY) - this.playerObject.getY());
    						activateObject(playerObject, true);
    					}
    				}
    			}
    			WorldView.lastTapTime = System.currentTimeMillis();
    			WorldView.lastTouchX = touchX;
    			WorldView.lastTouchY = touchY;
    		} else {
    			this.tryDragObject(touchX, touchY);
    			WorldView.lastTapTime = 0L;
    		}
    	}
    }

    /**
     * Acts only when the release hits the same object the press hit. A sprite acts when there is
     * no player, its tapRange exceeds maxLayer, or it is a screen object; the second call passes
     * -1, so any tapRange of 0 or more passes. On the first call only, a press older than
     * tapMoveDelay + 10000 ms moves the walk target to the touch point instead.
     */
    private boolean tryTapObject(int touchX, int touchY, int maxLayer, boolean returnFalseInMove) {
    	Object hitObject;
        if ((hitObject = findObjectAt(touchX, touchY)) != null
        		&& hitObject == pressedObject)
        {
            if (hitObject.getClass() == Sprite.class) {
                if (playerObject == null
                		|| ((Sprite) pressedObject).appearance.tapRange > maxLayer
                		|| ((Sprite) pressedObject).typeId < GameConfig.screenObjectMaxId) {
                    GameManager.handleObjectAction((Sprite)hitObject);
                    return true;
                }
            } else if (hitObject.getClass() == ChatManager.class) {
                ((ChatManager)hitObject).tap(touchX, touchY);
                return true;
            }
        }
        if (!returnFalseInMove && System.currentTimeMillis() > pressTime + GameConfig.tapMoveDelay + 10000L) {
            moveCursorTo(toViewX(touchX), toViewY(touchY));
            return true;
        }
        return false;
    }

    /**
     * A second tap within 300 ms and within doubleTapRangeX and doubleTapRangeY of the last tap
     * moves the walk target there; taps at (100, 100) and (103, 98) match when the ranges are at
     * least 3 and 2.
     */
    private boolean tryTapCursor(int touchX, int touchY) {
        if (System.currentTimeMillis() > WorldView.lastTapTime + 300L) return false;
        if (Math.abs(touchX - WorldView.lastTouchX) <= GameConfig.doubleTapRangeX
        		&& Math.abs(touchY - WorldView.lastTouchY) <= GameConfig.doubleTapRangeY)
        {
            moveCursorTo(toViewX(touchX), toViewY(touchY));
            WorldView.lastTapTime = 0L;
            return true;
        }
        return false;
    }

    /**
     * Only a pressed sprite with a drag threshold or swipe mode qualifies. Past the threshold on
     * either axis, a movable player gets the drag vector clamped per axis to its anchor (anchor 4
     * turns 30 into 4 and keeps -2), while a fixed object with swipe commands fires one by
     * direction. The press is then consumed so each press gives one swipe; inside the threshold a
     * movable object's input is zeroed.
     */
    private boolean tryDragObject(int touchX, int touchY) {
        Sprite obj;
        if (pressedObject != null
        		&& pressedObject.getClass() == Sprite.class
        		&& (obj = (Sprite) pressedObject).appearance != null
        		&& (obj.appearance.dragThreshold > 0 || obj.appearance.swipeMode > 0))
        {
            if (Math.abs(touchX - pressX) > obj.appearance.dragThreshold || Math.abs(touchY - pressY) > obj.appearance.dragThreshold) {
                if (!obj.isFixed()) {
                    if (obj == playerObject) {
                        double dx = touchX - pressX;
                        double dy = touchY - pressY;
                        if (Math.abs(dx) > obj.anchorX) dx = dx * obj.anchorX / Math.abs(dx);
                        if (Math.abs(dy) > obj.anchorY) dy = dy * obj.anchorY / Math.abs(dy);
                        obj.setInputX((float)dx, true);
                        obj.setInputY((float)dy, true);
                    }
                } else if (obj.appearance.swipeCommands != null) {
                    // swipe commands are ordered up, right, down, left
                    if (Math.abs(touchX - pressX) > Math.abs(touchY - pressY) * 3) {
                        if (touchX < pressX) applyCommand(obj.appearance.swipeCommands[3]);
                        else applyCommand(obj.appearance.swipeCommands[1]);
                    } else if (Math.abs(touchX - pressX) * 3 < Math.abs(touchY - pressY)) {
                        if (touchY > pressY) applyCommand(obj.appearance.swipeCommands[2]);
                        else applyCommand(obj.appearance.swipeCommands[0]);
                    }
                }
                pressedObject = null;
                return true;
            }
            if (!obj.isFixed()) {
            	obj.setInputX(0.0F, false);
            	obj.setInputY(0.0F, false);
            }
        }
        return false;
    }

    /**
     * True when any fixed object's shape is hit at the point with the given offsets.
     */
    private boolean isBlocked(int x, int y, int offsetX, int offsetY) {
        Enumeration e = objectsById.elements();
        while (e.hasMoreElements()) {
            Sprite obj = (Sprite) e.nextElement();
            if (obj.isFixed() && obj.hitsShape(x, y, offsetX, offsetY)) return true;
        }
        return false;
    }

    /**
     * Tests every vertex of each polygon in the player's shape chain, moved by tileX and tileY,
     * against fixed objects; a block deselects the walk target and returns false. Without a player
     * it returns false; the caller checks hoverTarget first.
     */
    private boolean canMoveTo(int tileX, int tileY, int offsetX, int offsetY) {
        Sprite player = playerObject;
        if (player == null) return false;
        Polygon shape = player.shapes;
        while (shape != null) {
            for (int i = 0; i < shape.count; i++) {
                if (isBlocked((int)(player.posX + shape.xs[i] + tileX),
                		(int)(player.posY + shape.ys[i] + tileY), offsetX, offsetY)) {
                    hoverTarget.selectable = false;
                    return false;
                }
            }
            shape = shape.next;
        }
        return true;
    }

    /**
     * The walk target is only moved while tryCursorMode allows it, but the method still returns
     * true when the path is clear.
     */
    private boolean moveCursorTo(int tileX, int tileY) {
        Sprite character = playerObject;
        if (character == null) return false;
        if (hoverTarget == null) return false;
        if (!canMoveTo(0, 0, tileX, tileY)) return false;
        if (this.tryCursorMode()) {
            hoverTarget.setPosition(tileX, tileY);
            hoverTarget.selectable = true;
        }
        return true;
    }

    /**
     * Input points from the screen centre toward the pointer, scaled by the player's anchors:
     * centre (120, 160) and pointer (120, 60) give length 100 and input (0, -anchorY). A pointer
     * within 0.1 pixel of the centre sets nothing.
     */
    private void pullPlayerToward(int x, int y) {
        int centerX = MainCanvas.width / 2;
        int centerY = MainCanvas.height / 2;
        float length;
        if ((length = (float)Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY))) > 0.1) {
            playerObject.setInputX(playerObject.anchorX * (x - centerX) / length, true);
            playerObject.setInputY(playerObject.anchorY * (y - centerY) / length, true);
        }
    }

    /**
     * MainCanvas to world: remove the widget offset, then add the camera.
     */
    private int toViewX(int screenX) {
        return screenX - this.offsetX + this.viewX;
    }

    private int toViewY(int screenY) {
        return screenY - this.offsetY + this.viewY;
    }

    /**
     * Unless MainCanvas.skipAutoSelect is set, each object in state 2 is highlighted in turn, so
     * the last one enumerated keeps the highlight, and the first "%world_label%" in an object's
     * percentText is replaced by worldName: "Enter %world_label%" with worldName "Cave" becomes
     * "Enter Cave". The sound script of label 5 runs either way.
     */
    public final void onAttach() {
        Sprite obj = null;
        if (!MainCanvas.skipAutoSelect) {
            Enumeration e = objectsById.elements();
            while (e.hasMoreElements()) {
                obj = (Sprite) e.nextElement();
                if (obj.getStateIndex() == 2
                		&& !MainCanvas.skipAutoSelect) setSelected(obj);
                if (obj.percentText != null && worldName != null) {
                    String marker = "%world_label%";
                    if (obj.percentText.indexOf(marker) >= 0) {
                        String newText = "";
                        if (obj.percentText.indexOf(marker) > 0) newText = newText + obj.percentText.substring(0, obj.percentText.indexOf(marker));

                        newText = newText + worldName;
                        if (obj.percentText.indexOf(marker) + marker.length() < obj.percentText.length())
                            newText = newText + obj.percentText.substring(obj.percentText.indexOf(marker) + marker.length());

                        obj.setText(newText);
                    }
                }
            }
        }
        GameManager.handleSoundScript(getLabelName(5));
    }

	/**
	 * Reads a string that is skipped, an int count, then per object an int kind and short x and y;
	 * ids run from screenObjectMaxId + 1 upward in order, so with 1000 the third object gets 1003.
	 * A boolean then says whether an int count of "key=value" label strings follows.
	 */
	public final void loadObjects(byte[] data) {
		if (data == null) {
			return;
		}

		DataReader reader = new DataReader();
		reader.setData(data);
		reader.readString();
		int count = reader.readInt();
		for (int i = 0; i < count; i++) {
			int kind = reader.readInt();
			int objectId = GameConfig.screenObjectMaxId + i + 1;
			int x = reader.readShort();
			int y = reader.readShort();
			GameManager.createObjectInScene(this.label, kind, objectId, x, y, 0);
		}

		if (reader.readBoolean()) {
			int labelCount = reader.readInt();
			for (int i = 0; i < labelCount; i++) {
				String[] pair = GameConfig.splitMax(reader.readString(), "=", 1);
				setLabelName(pair[0], pair[1]);
			}
		}
	}

	/**
	 * Accepts "trans from to ..."; substring(6) skips "trans" and one separator, and the timer
	 * keeps the whole parameter string.
	 */
	public final void addTransition(String command) {
		if (command.startsWith("trans")) {
			String params = command.substring(6);
			String[] parts = GameConfig.split(params, " ");
			int from = GameConfig.parseInt(parts[0]);
			int to = GameConfig.parseInt(parts[1]);
			addTimer(new Timer(this, from, to, params));
		}
	}

    /**
     * Stops the player and drops all held keys.
     */
    public final void resetSelection() {
        if (playerObject != null) playerObject.resetVelocity();
        MainCanvas.keyState = 0;
    }

    public final void notifyObjects(int x, int y) {
    	Enumeration enumeration = objectsById.elements();
    	while (enumeration.hasMoreElements()) {
    		Sprite object = (Sprite) enumeration.nextElement();
    		object.updateMovement(x, y);
    	}
    }

    /**
     * Returns null for an index outside 0 to 6 or before any label was loaded.
     */
    private String getLabelName(int index) {
    	if (index >= 0 && index < 7 && labelNames != null) {
    	  return labelNames[index];
    	} else {
    		return null;
    	}
    }

    /**
     * Keys not among the first seven event names are ignored.
     */
    private void setLabelName(String key, String value) {
    	for (int idx = 0; idx < 7; ++idx) {
    		if (GameManager.eventNames[idx].equals(key)) {
    			if (labelNames == null) {
      				labelNames = new String[7];
      			}
    			labelNames[idx] = value;
    			return;
    		}
    	}
    }

	/**
	 * Counts objects whose views are not all ready. The cursor is allowed, and the forced overlay
	 * turned off, when none are pending or the integer total / pending exceeds 8: 45 objects with
	 * 5 pending give 9 and pass, 40 with 5 give 8 and fail.
	 */
	public final boolean tryCursorMode() {
		boolean cursorOn = false;
		int unsettledCount = 0;
		Enumeration iterator = this.objectsById.elements();

		while (iterator.hasMoreElements()) {
			Sprite object = (Sprite) iterator.nextElement();
			if (!object.allViewsReady()) {
				++unsettledCount;
			}
		}

		int total = this.objectsById.size();
		if (unsettledCount == 0) {
			cursorOn = true;
			GameManager.setForceOverlay(false);
		} else if (total / unsettledCount > 8) {
			cursorOn = true;
			GameManager.setForceOverlay(false);
		} else {
			GameManager.setForceOverlay(true);
		}

		return cursorOn;
	}

	/**
	 * Locks pathPoints while adding. The first point added while the camera has no point and that
	 * overlaps the selected object becomes current, and the camera jumps to it without easing.
	 */
	public final void addPathPoint(Hitbox hitbox) {
		synchronized(this.pathPoints) {
			this.pathPoints.addElement(hitbox);
			if (this.pathIndex == -1 && this.selectedObject != null && hitbox.overlaps(this.selectedObject)) {
				this.pathIndex = this.pathPoints.size() - 1;
				this.targetPathIndex = -1;
				this.pathX = hitbox.x;
				this.pathY = hitbox.y;
				this.viewCenterX = (double)hitbox.x;
				this.viewCenterY = (double)hitbox.y;
				this.viewX = (int)this.viewCenterX;
				this.viewY = (int)this.viewCenterY;
			}

		}
	}

	/**
	 * Takes the first point overlapping the object; the loop stops because bestIndex is set. With
	 * a current point it starts an ease of pathDuration from the camera's present centre to the
	 * new point; without one it jumps there. No overlap clears pathIndex.
	 */
	public final void selectPathFor(Sprite object) {
		int bestIndex = -1;

		int nextIndex;
		for(int vectorIndex = 0; vectorIndex < this.pathPoints.size() && bestIndex == -1; vectorIndex = nextIndex) {
			if (((Hitbox)this.pathPoints.elementAt(vectorIndex)).overlaps(object)) {
				bestIndex = vectorIndex;
				nextIndex = vectorIndex;
			} else {
				nextIndex = vectorIndex + 1;
			}
		}

		if (bestIndex >= 0) {
			this.targetPathIndex = bestIndex;
			if (this.pathIndex != -1) {
				Hitbox target = (Hitbox)this.pathPoints.elementAt(this.targetPathIndex);
				this.pathX = (int)this.viewCenterX;
				this.pathY = (int)this.viewCenterY;
				this.pathDx = target.x - this.pathX;
				this.pathDy = target.y - this.pathY;
			} else {
				this.pathIndex = bestIndex;
				Hitbox currentTarget = (Hitbox)this.pathPoints.elementAt(this.pathIndex);
				this.viewCenterX = (double)currentTarget.x;
				this.viewCenterY = (double)currentTarget.y;
				this.targetPathIndex = -1;
			}

			this.pathStartTime = System.currentTimeMillis();
		} else {
			this.pathIndex = -1;
		}

	}

	/**
	 * The list is created on first use.
	 */
	private void addTimer(Timer t) {
		if (this.timers == null) {
			this.timers = new Vector(3);
		}

		this.timers.addElement(t);
	}

	/**
	 * Removes only the first timer with that id; an unknown id is ignored.
	 */
	private void removeTimer(String timerId) {
		if (this.timers != null) {
			int timerIndex = 0;

			for (timerIndex = 0; timerIndex < this.timers.size(); ++timerIndex) {
				if (((Timer) this.timers.elementAt(timerIndex)).id.equals(timerId)) {
					this.timers.removeElementAt(timerIndex);
					break;
				}
			}

		}
	}

	/**
	 * A finished timer is stopped and removed, and index steps back so the next timer is not
	 * skipped; a due one fires.
	 */
	private void updateTimers() {
		if (this.timers != null) {
			for (int index = 0; index < this.timers.size(); ++index) {
				Timer timer = (Timer) this.timers.elementAt(index);
				if (timer.finished) {
					timer.stop();
					this.timers.removeElement(timer);
					--index;
				} else if (timer.isDue()) {
					timer.fire();
				}
			}

		}
	}

	/**
	 * A leading "|" marks a list: the rest is split on "|" and each part applied in turn, so
	 * "|vibra 50|status 4 2" runs both. Otherwise the first space-separated token picks the
	 * command and unknown ones are ignored; null and empty commands do nothing.
	 */
	public final void applyCommand(String command) {
		if (command != null && !command.equals("")) {
			if (command.indexOf("|") == 0) {
				String[] commands = GameConfig.split(command.substring(1), "|");
				int index = 0;

				for (index = 0; index < commands.length; ++index) {
					this.applyCommand(commands[index]);
				}
			} else {
				String[] tokens = GameConfig.split(command, " ");

				if (tokens[0].equals("closeworld")) {
					if (GameManager.currentScreen == this) {
						// closeworld only acts on the screen currently shown, replacing it with
						// what unlink returns.
						GameManager.currentScreen = unlink();
					}
				} else if (tokens[0].equals("showworld")) {
					String sceneName = tokens[1];
					if (GameManager.getScene(sceneName) != null) {
						GameManager.currentScreen = GameManager.currentScreen.insertAfter(GameManager.getScene(sceneName));
					}
				} else if (tokens[0].equals("vibra")) {
					int duration = 100;
					if (tokens.length == 2) {
						duration = GameConfig.parseInt(tokens[1]);
					}

					Display.getDisplay(CMidlet.Instance).vibrate(duration);
				} else if (tokens[0].equals("add")) {
					// The form is "add id kind x y": the id comes before the kind.
					int kind = GameConfig.parseInt(tokens[2]);
					int objectId = GameConfig.parseInt(tokens[1]);
					int x = GameConfig.parseInt(tokens[3]);
					int y = GameConfig.parseInt(tokens[4]);
					GameManager.createObjectInScene(this.label, kind, objectId, x, y, 0);
				} else if (tokens[0].equals("attach")) {
					int objId = GameConfig.parseInt(tokens[1]);
					int parentId = GameConfig.parseInt(tokens[2]);
					int offsetX = GameConfig.parseInt(tokens[3]);
					int offsetY = GameConfig.parseInt(tokens[4]);
					Sprite object = this.getObjectById(objId);
					Sprite parent = this.getObjectById(parentId);
					// attach needs six tokens; with a parent the object is first moved to the
					// parent's position plus the offset, and attachTo is called even when no
					// parent was found.
					if (object != null) {
						if (parent != null) {
							object.setPosition(parent.getX() + offsetX, parent.getY() + offsetY);
						}

						object.attachTo(parent, offsetX, offsetY, GameConfig.parseInt(tokens[5]));
					}
				} else if (tokens[0].equals("status")) {
					Sprite obj;
					if ((obj = this.getObjectById(GameConfig.parseInt(tokens[1]))) != null) {
						obj.setState(GameConfig.parseInt(tokens[2]));
					}
				} else if (tokens[0].equals("speed")) {
					int targetObjId = GameConfig.parseInt(tokens[1]);
					double speedX = 0.0D;
					double speedY = 0.0D;
					// Non-numeric speeds become 0, so "speed 7 x 3" sets only the vertical speed.
					if (GameConfig.isNumber(tokens[2])) {
						speedX = (double) GameConfig.parseInt(tokens[2]);
					}

					if (GameConfig.isNumber(tokens[3])) {
						speedY = (double) GameConfig.parseInt(tokens[3]);
					}

					Sprite target;
					if ((target = this.getObjectById(targetObjId)) != null) {
						target.setVelocity(speedX, speedY);
					}
				} else if (tokens[0].equals("timer")) {
					// timer <id> <delay> <interval> <command...>
					String timerCommand = tokens[4];
					for (int i = 5; i < tokens.length; i++) {
						timerCommand = timerCommand + " " + tokens[i];
					}

					// The command gets a leading "|", the list form applyCommand accepts. nextTime
					// is now + delay - interval: delay 2000 with interval 500 gives now + 1500.
					Timer timer = new Timer("|" + timerCommand);
					timer.type = Timer.TYPE_TIMER;
					timer.id = tokens[1];
					timer.nextTime = System.currentTimeMillis()
							+ (long) GameConfig.parseInt(tokens[2]);
					timer.interval = GameConfig.parseInt(tokens[3]);
					timer.nextTime -= (long) timer.interval;
					this.addTimer(timer);
				} else if (tokens[0].equals("killtimer")) {
					this.removeTimer(tokens[1]);
				}
			}

		}
	}
}
