/*
 * Runs the client loop on its own thread, which the constructor starts. run first builds the popup
 * manager, network sender, game manager and config, then repeatedly updates the game, sleeps and
 * waits for the canvas to repaint. Timing, frame counters and memory bookkeeping live in static
 * fields shared with the rest of the client. Once per second the loop resets
 * NetworkSender.lastActivity, and every fifth second it trims memory and sends stats.
 */
package unnamed;

import main.CMidlet;

/**
 * Main client loop: ticks the game, repaints the canvas and watches memory use.
 */
public final class GameThread extends Thread
{
	public static GameManager game;

	public static NetworkSender worker;
	public static boolean running = true;
	
	public static PopupManager popups;
	
	public static String appName = "J2me";
	public static String touchAppName = "J2meTouch";
	public static String version = "4.0.4";

	/**
	 * run uses this as milliseconds per frame: a new frame starts only when the milliseconds
	 * elapsed in the current second reach frames-so-far times this value.
	 */
	public static int maxCallsPerSecond = 5;

	/**
	 * Timestamp taken at the top of each loop pass.
	 */
	public static long now = 0;
	public static int frameCount = 0;

	private static long lastSecond = 0;
	public static int framesLastSecond = 0;
	public static int callsThisSecond = 0;
	public static int updateCount = 0;
	public static int tickCount;
	public static long startTime = 0;

	/**
	 * Free memory recorded at the last collection or rise; manageMemory compares against it.
	 */
	public static long lastFreeMemory = Runtime.getRuntime().freeMemory();
	/**
	 * When above 0, low memory makes manageMemory remove game-scene objects above this level.
	 */
	public static int pendingMemoryLevel = 0;
	public static long lastGcTime = 0;

	public static String locale = "";
	public static String platform = "";
	public static boolean isSonyEricsson = false;

	public GameThread()
	{
		"\u00c5\u00e5\u0100\u0101\u0102\u0103\u0104\u0105\u0106\u0107\u0108\u0109\u010a\u010b\u010c\u010d\u010e\u010f\u0110\u0111\u0112\u0113\u0114\u0115\u0116\u0117\u0118\u0119\u011a\u011b\u011c\u011d\u011e\u011f\u0120\u0121\u0122\u0123\u0124\u0125\u0126\u0127\u0128\u0129\u012a\u012b\u012c\u012d\u012e\u012f\u0130\u0131\u0132\u0133\u0134\u0135\u0136\u0137\u013b\u013c\u0143\u0144\u0145\u0146\u0147\u0148\u00d8\u00f8\u0150\u0151\u0154\u0155\u0156\u0157\u0158\u0159\u015a\u015b\u015c\u015d\u015e\u015f\u0160\u0161\u0162\u0163\u0164\u0165\u0168\u0169\u016a\u016b\u016c\u016d\u016e\u016f\u0170\u0171\u0172\u0173\u0174\u0175\u0176\u0177\u00dd\u00fd\u0179\u017a\u017b\u017c\u017d\u017e"
				.toCharArray();
		// Starts run on this thread as soon as the object is built.
		start();
	}

	/**
	 * An interruption is ignored, so the sleep can end early.
	 */
	public static void sleepFor(int ms)
	{
		try
		{
			sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Main loop: ticks the game at a limited rate, repaints and periodically checks memory.
	 */
	public final void run()
	{
		int fps = 0;
		int counter = 0;

		// init catches its own exceptions, so the loop starts even if setup failed partway.
		init();
		
		startTime = System.currentTimeMillis();
		GameManager.setFlag(GameManager.flagNetCheck);
		GameManager.setFlag(GameManager.flagNetRetry);

		while (running)
		{
			try
			{
				now = System.currentTimeMillis();

				if (now - lastSecond >= 1000)
				{
					counter++;

					framesLastSecond = fps;
					fps = 0;
					lastSecond = now;

					// This branch runs every second; the memory check below runs every fifth
					// second.
					if (counter % 1 == 0)
					{
						NetworkSender.lastActivity = 0;
					}

					if (counter % 5 == 0)
					{
						manageMemory();
						GameManager.sendStats();
					}
				}

				yield();

				// With a value of 5, after 10 frames in this second the next frame waits until 50
				// ms have passed since the second began.
				if (fps * maxCallsPerSecond <= now - lastSecond)
				{
					frameCount++;

					fps++;

					try
					{
						updateGame();

						// Sleeps a full second while the app is hidden, which cuts the loop to
						// about one frame per second.
						if (!CMidlet.bVisible)
							sleepFor(1000);
						else
							sleepFor(10);

						waitForRepaint();
					}
					catch (OutOfMemoryError e)
					{
						// Frees memory after an out-of-memory error in a frame and keeps the loop
						// going.
						System.gc();
						System.out.println("error =" + e.toString());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				yield();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			yield();
		}
	}

	/**
	 * Updates top-level state and active scenes (popups first, then game scene).
	 */
	private static void updateGame()
	{
		// Scenes tick only once the popup manager exists. EntityRegistry updates on every frame.
		if (popups != null)
		{
			popups.update();
			game.tickScenes();
		}
		
		EntityRegistry.update();
	}
	
	public static void exit()
	{
		CMidlet.Instance.destroyApp(false);
	}
	
	public static void reportError(String message)
	{
		GameManager.setFlag(GameManager.flagCustom);
		GameConfig.showMessage(message);
	}

	private static void manageMemory()
	{
		// Objects are trimmed only when fewer than 100000 bytes are free.
		if (pendingMemoryLevel > 0)
		{
			if (Runtime.getRuntime().freeMemory() < 100000)
			{
				WorldView scene = GameManager.getScene("game");
				scene.removeObjectsAbove(pendingMemoryLevel);
				ResourceManager.removeStaleObjects();
			}
		}

		// Collections run at most every 5 s, and only when less than half the heap is free. A drop
		// of more than 50000 bytes since lastFreeMemory triggers one; lastFreeMemory 300000 with
		// 240000 free qualifies. A rise of more than 50000 only updates the record. Otherwise a
		// collection runs when fewer than 80000 bytes are free.
		if (System.currentTimeMillis() > lastGcTime + 5000)
		{
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 2)
			{
				if (Runtime.getRuntime().freeMemory() + 50000 < lastFreeMemory)
				{
					System.gc();
					lastFreeMemory = Runtime.getRuntime().freeMemory();
					lastGcTime = System.currentTimeMillis();
				}
				else if (Runtime.getRuntime().freeMemory() > lastFreeMemory + 50000)
				{
					lastFreeMemory = Runtime.getRuntime().freeMemory();
				}
				else if (Runtime.getRuntime().freeMemory() < 80000)
				{
					System.gc();
					lastFreeMemory = Runtime.getRuntime().freeMemory();
					lastGcTime = System.currentTimeMillis();
				}
			}
		}
	}

	private void init()
	{
		try
		{
			readPlatform();
			
			// If the canvas is not ready yet, it is flagged as pending.
			if (!MainCanvas.ready)
				MainCanvas.pending = true;

			popups = new PopupManager();

			worker = new NetworkSender();
			worker.start();
			
			game = new GameManager();
			game.loadSettings();
			
			GameConfig.init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void readPlatform()
	{
		platform = System.getProperty("microedition.platform");
		
		if (platform != null && platform.indexOf("SonyEricsson") >= 0)
			isSonyEricsson = true;

		// A null override leaves locale empty; an empty override takes the device's locale
		// property.
		if (GameConfig.localeOverride != null)
		{
			if (GameConfig.localeOverride.equals(""))
				locale = System.getProperty("microedition.locale");
			else
				locale = GameConfig.localeOverride;
		}
	}

	public static void refreshGame()
	{
		// Re-sends the game scene's actionB packet when the game screen is current and has one.
		if(GameManager.currentScreen != null && GameManager.currentScreen.label.equals("game"))
		{
			WorldView world = (WorldView)GameManager.currentScreen;
			if(world.actionB != null)
				GameManager.enqueuePacket(world.actionB);
		}
	}

	public static void waitForRepaint()
	{
		// Cleared before the repaint request so a flag from an earlier paint cannot end the wait
		// at once; with no canvas the method returns immediately.
		MainCanvas.repainted = false;

		if (CMidlet.Canvas != null)
		{
			CMidlet.Canvas.repaint();
			CMidlet.Canvas.serviceRepaints();

			long start = System.currentTimeMillis();
			// This waits up to 2000 ms for MainCanvas.repainted to be set, yielding meanwhile.
			while (!MainCanvas.repainted && System.currentTimeMillis() < start + 2000)
				GameThread.yield();
		}
	}

}
