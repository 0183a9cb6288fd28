package unnamed;

import java.util.Vector;

import main.CMidlet;

/**
 * Client settings, read from the MIDlet's application properties, and the small parsing and
 * geometry helpers shared by the whole client.
 */
public final class GameConfig
{
	// Settings (application properties; see load()).
	public static String serverAddress = "127.0.0.1:47000";
	public static String apiUrl = "";
	public static String pageUrl = "";
	public static String projectName = "";
	public static String localeOverride = null;
	private static String referrer = "";
	private static String params = "";
	public static boolean debug = false;
	public static boolean debugDraw = false;
	public static boolean debugBounds = false;
	public static boolean showDebugViews = false;

	// Layers of a scene; maxChildren (15) indexes layers, so at least 16.
	public static final int layerCount = 20;
	// Object ids up to this are screen objects (drawn in screen coordinates); world objects get
	// ids above it.
	public static final int screenObjectMaxId = 1000;
	public static final int topLayer = 10;
	public static final int defaultLabelMode = 0;
	public static final int hitTestSteps = 3;
	public static final int hitTestStepX = 4;
	public static final int hitTestStepY = 4;
	public static final int doubleTapRangeX = 20;
	public static final int doubleTapRangeY = 20;
	public static final int dragThresholdX = 10;
	public static final int dragThresholdY = 10;
	public static final int dragCommitDelay = 700;
	public static final int holdDelay = 600;
	public static final int tapMoveDelay = 300;

	/**
	 * Reads the settings from the application properties (JAD or emulator options) before the
	 * game thread starts. A missing property keeps its default.
	 */
	public static void load()
	{
		serverAddress = property("Server-Address", serverAddress);
		apiUrl = property("Api-Url", apiUrl);
		pageUrl = property("Page-Url", pageUrl);
		projectName = property("Project-Name", projectName);
		localeOverride = property("Locale", localeOverride);
		referrer = property("Referrer", referrer);
		params = property("Params", params);
		Downloader.baseUrl = property("Base-Url", Downloader.baseUrl);
		debug = "true".equals(property("Debug", null));
		GameThread.pendingMemoryLevel = parseInt(property("Memory-Level", "0"));
	}

	private static String property(String name, String fallback)
	{
		String value = CMidlet.Instance == null ? null : CMidlet.Instance.getAppProperty(name);
		return value == null ? fallback : value.trim();
	}

	/**
	 * Runs once the game thread has built its parts: the canvas size becomes the screen size.
	 */
	public static void init()
	{
		if (CMidlet.Canvas != null)
		{
			MainCanvas.width = CMidlet.Canvas.getWidth();
			MainCanvas.height = CMidlet.Canvas.getHeight();
		}
	}

	public static void showMessage(String message)
	{
		log(message);
		PopupManager.showMessage(message);
	}

	public static void log(String message)
	{
		if (debug)
		{
			System.out.println(message);
		}
	}

	public static String getReferrer()
	{
		return referrer;
	}

	public static String getParams()
	{
		return params;
	}

	public static String[] split(String text, String separator)
	{
		return splitMax(text, separator, Integer.MAX_VALUE);
	}

	/**
	 * Splits at most max times, so the last part keeps any further separators.
	 */
	public static String[] splitMax(String text, String separator, int max)
	{
		Vector parts = new Vector();
		int start = 0;
		int index;
		while (parts.size() < max && (index = text.indexOf(separator, start)) >= 0)
		{
			parts.addElement(text.substring(start, index));
			start = index + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Drops the references of a split result that is no longer used.
	 */
	public static void recycle(String[] parts)
	{
		for (int i = 0; i < parts.length; i++)
		{
			parts[i] = null;
		}
	}

	/**
	 * A missing or malformed number gives 0.
	 */
	public static int parseInt(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static boolean isNumber(String text)
	{
		try
		{
			Integer.parseInt(text.trim());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Hex colour "RRGGBB", with an optional "#" or "0x"; a missing or malformed one gives 0.
	 */
	public static int parseColor(String text)
	{
		if (text == null)
		{
			return 0;
		}
		if (text.startsWith("#"))
		{
			text = text.substring(1);
		}
		else if (text.startsWith("0x"))
		{
			text = text.substring(2);
		}
		try
		{
			return Integer.parseInt(text, 16);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Colour from bytes: the last three are red, green and blue.
	 */
	public static int toColor(byte[] bytes)
	{
		int color = 0;
		for (int i = Math.max(0, bytes.length - 3); i < bytes.length; i++)
		{
			color = (color << 8) | (bytes[i] & 0xFF);
		}
		return color;
	}

	/**
	 * The one value scaled so far is a label's Graphics anchor, which keeps its value on every
	 * screen size.
	 */
	public static int scaleValue(int value)
	{
		return value;
	}

	/**
	 * Move mode 1 places relative to the last position; any other mode places absolutely.
	 */
	public static int resolveX(int mode, int x, int last)
	{
		return mode == 1 ? last + x : x;
	}

	public static int resolveY(int mode, int y, int last)
	{
		return mode == 1 ? last + y : y;
	}

	/**
	 * Boxes given as (left, top, right, bottom) pairs; edges on one line still meet.
	 */
	public static boolean boundsOverlap(double l1, double t1, double r1, double b1, double l2, double t2, double r2, double b2)
	{
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}

	public static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2)
	{
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}
}
