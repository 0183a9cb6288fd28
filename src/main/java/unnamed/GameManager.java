package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The game state: flags, the scenes and the chain of shown screens, object creation, and the game
 * packets of channel 1 in both directions.
 *
 * Channel 1, client to server: int type, int code, string text (sendPacket).
 * Channel 1, server to client: int id, then the fields below (handleGamePacket).
 */
public final class GameManager
{
	// Client to server packet types.
	public static final int SEND_SLOT_ACTION = 7;
	public static final int SEND_OBJECT_ACTION = 8;
	public static final int SEND_TILE_ACTION = 9;
	public static final int SEND_OBJECT_MOVED = 10;
	public static final int SEND_POSITION = 12;
	public static final int SEND_STATS = 13;
	// Server to client packet ids.
	public static final int GOT_COMMAND = 20;      // string scene, string command
	public static final int GOT_SLOTS = 21;        // string scene, int base, string commands
	public static final int GOT_FOCUS = 22;        // string scene, int object id
	public static final int GOT_SYNC = 23;         // string scene, int id, int tick, int x, int y, int vx, int vy
	public static final int GOT_TEXT = 24;         // string scene, int id, string text
	public static final int GOT_FILL = 25;         // string scene, int id, string "name value ..."
	public static final int GOT_CHAT = 26;         // string name, string sender, string text, int type (1 user, 2 log)
	public static final int GOT_PAGE = 27;         // string page text
	public static final int GOT_NOTIFY = 28;       // string scene, int a, int b
	public static final int GOT_SESSION = 29;      // string session id
	public static final int GOT_EXTRA = 30;        // string scene, int id, string text (slot definition)
	public static final int GOT_ADD_TEXT = 31;     // string scene, int id, string text
	public static final int GOT_MOVE_MODE = 32;    // string scene, int id, int mode, int x, int y
	public static final int GOT_CENTER = 33;       // string scene, int x, int y
	public static final int GOT_RESET = 34;        // string scene

	public static final int flagNetCheck = 1;
	public static final int flagNetRetry = 2;
	public static final int flagCustom = 4;
	public static final int flagMainCheck = 8;
	public static final int flagStatusWait = 16;
	public static final int flagStatusReady = 32;
	private static int flags;

	public static Widget currentScreen;
	private static Hashtable scenes = new Hashtable();
	public static Settings settings = new Settings();
	private static Hashtable userSettings = new Hashtable();

	public static int loadingAnimationKind;
	public static Sprite overlayObject;
	public static Sprite selectedObject;
	public static int viewCount;
	public static int tickCount;
	public static int loadingBarStep;
	public static int loadingBarSteps = 10;
	public static int loadState = -1;
	public static int eventCount;
	public static int shakeX;
	public static int shakeY;
	public static String[] eventNames = { "click", "select", "move", "enter", "leave", "sound", "timer" };

	private static long loadStart;
	private static int lastSentX;
	private static int lastSentY;
	private static long lastSyncTime;

	/**
	 * The user's settings: id and sound, kept with the other "data" values of pages.
	 */
	public static final class Settings
	{
		public int userId;
		public boolean soundEnabled = true;
	}

	public GameManager()
	{
		getOrCreateScene("game", true);
		getOrCreateScene("mainmenu", true);
		WorldView loading = getOrCreateScene("loading_bar", true);
		loading.drawMode = 1;
		currentScreen = loading;
		loadStart = System.currentTimeMillis();
	}

	public static void setFlag(int flag)
	{
		flags |= flag;
	}

	public static int hasFlag(int flag)
	{
		return flags & flag;
	}

	/**
	 * Reads the stored user settings and starts the resource thread.
	 */
	public final void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			for (int id = 1; id < store.getNextRecordID(); id++)
			{
				try
				{
					String[] pair = GameConfig.splitMax(new String(store.getRecord(id), "UTF-8"), "=", 1);
					if (pair.length == 2)
					{
						applyUserSetting(pair[0], pair[1]);
					}
				}
				catch (Exception missing)
				{
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		new ResourceManager().start();
	}

	private static void applyUserSetting(String name, String value)
	{
		userSettings.put(name, value);
		if (name.equals("userid"))
		{
			settings.userId = GameConfig.parseInt(value);
		}
		else if (name.equals("sound"))
		{
			settings.soundEnabled = !value.equals("0");
		}
	}

	/**
	 * Keeps a page's "data" value and stores it for the next start.
	 */
	public static void setUserSetting(String name, String value)
	{
		if (name == null || value == null)
		{
			return;
		}
		applyUserSetting(name, value);
		try
		{
			RecordStore.deleteRecordStore("settings");
		}
		catch (Exception none)
		{
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("settings", true);
			Enumeration keys = userSettings.keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				byte[] record = (key + "=" + userSettings.get(key)).getBytes("UTF-8");
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static WorldView getScene(String name)
	{
		return (WorldView) scenes.get(name);
	}

	public static WorldView getOrCreateScene(String name, boolean create)
	{
		WorldView scene = getScene(name);
		if (scene == null && create)
		{
			scene = new WorldView(name);
			scenes.put(name, scene);
		}
		return scene;
	}

	/**
	 * The world id of a scene is kept in its worldId field (start info "world:").
	 */
	public static WorldView findSceneById(int worldId)
	{
		Enumeration e = scenes.elements();
		while (e.hasMoreElements())
		{
			WorldView scene = (WorldView) e.nextElement();
			if (scene.worldId == worldId)
			{
				return scene;
			}
		}
		return null;
	}

	/**
	 * Per frame: game packets, object ticks of every scene, keys of the shown one, and the switch
	 * from the loading screen to the world once it is ready.
	 */
	public final void tickScenes()
	{
		DataReader packet;
		for (int budget = 20; budget > 0 && (packet = NetworkSender.poll((byte) 1)) != null; budget--)
		{
			try
			{
				handleGamePacket(packet);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Enumeration e = scenes.elements();
		while (e.hasMoreElements())
		{
			((WorldView) e.nextElement()).tick();
		}
		if (currentScreen != null)
		{
			currentScreen.update();
		}
		WorldView loading = getScene("loading_bar");
		if (currentScreen == loading)
		{
			loadingBarStep = (int) ((System.currentTimeMillis() - loadStart) / 300 % (loadingBarSteps + 1));
			WorldView game = getScene("game");
			if (hasFlag(flagMainCheck) != 0 && game.countObjects() > 0 && game.isReady())
			{
				currentScreen = game;
				WorldView menu = getScene("mainmenu");
				if (menu.enabled && menu.countObjects() > 0)
				{
					currentScreen = currentScreen.insertAfter(menu);
				}
				flags &= ~(flagStatusWait | flagStatusReady);
				loadState = -1;
			}
		}
	}

	public static Sprite createObject(WorldView scene, int id, int kind, int x, int y, int version)
	{
		if (scene == null)
		{
			return null;
		}
		Sprite sprite = new Sprite();
		sprite.typeId = id;
		sprite.objectIndex = kind;
		sprite.scene = scene;
		sprite.setPosition(x, y);
		sprite.priority = version;
		scene.registerObject(sprite);
		return sprite;
	}

	public static Sprite createObjectInScene(String sceneName, int kind, int id, int x, int y, int version)
	{
		return createObject(getOrCreateScene(sceneName, true), id, kind, x, y, version);
	}

	public static int getTotalObjectCount()
	{
		int total = 0;
		Enumeration e = scenes.elements();
		while (e.hasMoreElements())
		{
			total += ((WorldView) e.nextElement()).countObjects();
		}
		return total;
	}

	public static int getTotalPendingCount(boolean checkVisibility)
	{
		int total = 0;
		Enumeration e = scenes.elements();
		while (e.hasMoreElements())
		{
			total += ((WorldView) e.nextElement()).countVisible(checkVisibility);
		}
		return total;
	}

	/**
	 * A "play" on a page: the progress shows again until the world is ready.
	 */
	public static void startLoading()
	{
		loadState = 0;
		setFlag(flagStatusWait);
		setFlag(flagStatusReady);
	}

	public static void setForceOverlay(boolean force)
	{
		WorldView game = getScene("game");
		if (game != null && game.drawMode != 3)
		{
			game.drawMode = force ? 2 : 0;
		}
	}

	/**
	 * Each pending event shakes the camera for one frame, by up to eventCount pixels.
	 */
	public static void updateEvents()
	{
		if (eventCount > 0)
		{
			eventCount--;
			shakeX = (int) (System.currentTimeMillis() % (2 * eventCount + 1)) - eventCount;
			shakeY = (int) (System.currentTimeMillis() / 7 % (2 * eventCount + 1)) - eventCount;
		}
	}

	public static void requestRedraw()
	{
		WorldView game = getScene("game");
		if (game != null)
		{
			game.layersDirty = true;
			game.pendingCheck = true;
		}
	}

	public static void sendPacket(byte channel, int type, int code, String text)
	{
		NetworkSender.send(channel, gamePacket(type, code, text));
	}

	/**
	 * Like sendPacket on channel 1, ahead of what is queued.
	 */
	public static void sendActionPacket(int type, int code, String text)
	{
		NetworkSender.sendFirst((byte) 1, gamePacket(type, code, text));
	}

	private static DataReader gamePacket(int type, int code, String text)
	{
		DataReader packet = new DataReader();
		packet.beginPacket();
		packet.writeInt(type);
		packet.writeInt(code);
		packet.writeString(text == null ? "" : text);
		packet.endPacket();
		return packet;
	}

	public static void sendStats()
	{
		sendPacket((byte) 1, SEND_STATS, GameThread.framesLastSecond,
				"free=" + Runtime.getRuntime().freeMemory() + " objects=" + getTotalObjectCount());
	}

	/**
	 * Sends the action on an object: its id, with the action text of its extra text (word 4, as
	 * in a slot definition).
	 */
	public static void enqueuePacket(Sprite object)
	{
		sendPacket((byte) 1, SEND_OBJECT_ACTION, object.typeId, object.getWord(4));
	}

	public static void handleObjectAction(Sprite object)
	{
		if (object == null)
		{
			return;
		}
		selectedObject = object;
		runObjectScript(object, 0);
		enqueuePacket(object);
	}

	public static void sendTileAction(int kind, int value)
	{
		sendPacket((byte) 1, SEND_TILE_ACTION, value, "" + kind);
	}

	public static void sendObjectMoved(int levelId, Sprite object)
	{
		sendPacket((byte) 1, SEND_OBJECT_MOVED, object.typeId, levelId + " " + object.getX() + " " + object.getY());
	}

	/**
	 * The player's position goes to the server when it changed, at most every 200 ms.
	 */
	public static void updateNetworkSync(Sprite object)
	{
		long now = System.currentTimeMillis();
		if (now - lastSyncTime < 200 || (object.getX() == lastSentX && object.getY() == lastSentY))
		{
			return;
		}
		lastSyncTime = now;
		lastSentX = object.getX();
		lastSentY = object.getY();
		sendPacket((byte) 1, SEND_POSITION, object.typeId, lastSentX + " " + lastSentY + " "
				+ (int) (object.velX * 100) + " " + (int) (object.velY * 100));
	}

	/**
	 * Runs the object's script for an event (index into eventNames) as scene commands.
	 */
	public static void runObjectScript(Sprite object, int event)
	{
		String script = object.getStateLabel(event);
		if (script != null && object.scene != null)
		{
			object.scene.applyCommand(script);
		}
	}

	/**
	 * A sound script is the id of the sound to play.
	 */
	public static void handleSoundScript(String script)
	{
		if (script != null && GameConfig.isNumber(script))
		{
			ResourceManager.playSound(GameConfig.parseInt(script));
		}
	}

	/**
	 * Packet 18 of channel 2: the server is alive.
	 */
	public static void handleAckPacket(DataReader packet)
	{
		NetworkSender.lastActivity = System.currentTimeMillis();
	}

	private static void handleGamePacket(DataReader p)
	{
		int id = p.readInt();
		if (id == GOT_PAGE)
		{
			PopupManager.showPopup(p.readString());
			return;
		}
		if (id == GOT_CHAT)
		{
			String name = p.readString();
			String sender = p.readString();
			String text = p.readString();
			ChatManager.addMessage(name, sender, text, (byte) p.readInt());
			return;
		}
		if (id == GOT_SESSION)
		{
			ResourceManager.setSessionId(p.readString());
			return;
		}
		WorldView scene = getOrCreateScene(p.readString(), true);
		if (id == GOT_COMMAND)
		{
			String command = p.readString();
			if (command.startsWith("trans"))
			{
				scene.addTransition(command);
			}
			else
			{
				scene.applyCommand(command);
			}
		}
		else if (id == GOT_CENTER)
		{
			int x = p.readInt();
			scene.centerViewOn(x, p.readInt());
		}
		else if (id == GOT_RESET)
		{
			scene.resetSelection();
		}
		else if (id == GOT_SLOTS)
		{
			int base = p.readInt();
			scene.applyCommands(p.readString(), base);
		}
		else if (id == GOT_FOCUS)
		{
			int focus = p.readInt();
			scene.setFocusId(focus);
			if (scene.getObjectById(focus) != null)
			{
				scene.registerObject(scene.getObjectById(focus));
			}
		}
		else if (id == GOT_NOTIFY)
		{
			int a = p.readInt();
			scene.notifyObjects(a, p.readInt());
		}
		else
		{
			Sprite object = scene.getObjectById(p.readInt());
			if (object == null)
			{
				return;
			}
			if (id == GOT_SYNC)
			{
				int tick = p.readInt();
				int x = p.readInt();
				int y = p.readInt();
				int vx = p.readInt();
				int vy = p.readInt();
				if (object.acceptTick(tick))
				{
					object.syncFromServer(x, y, vx, vy);
				}
			}
			else if (id == GOT_TEXT)
			{
				object.setText(p.readString());
			}
			else if (id == GOT_FILL)
			{
				object.setFillInfo(GameConfig.split(p.readString(), " "), 0);
			}
			else if (id == GOT_EXTRA)
			{
				object.extraText = p.readString();
				object.refreshLabels();
			}
			else if (id == GOT_ADD_TEXT)
			{
				object.addText(p.readString());
			}
			else if (id == GOT_MOVE_MODE)
			{
				int mode = p.readInt();
				int x = p.readInt();
				object.setMoveMode(mode, x, p.readInt());
			}
		}
	}
}
