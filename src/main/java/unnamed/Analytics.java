package unnamed;

import java.util.Vector;

/**
 * Stand-in for the ad/analytics service that objects named "ga..." linked to. The service is not
 * part of this program: this class only logs the links and their objects' removal, shows nothing
 * and changes no game state.
 */
public final class Analytics {

	/** The sprites whose link was followed, until they are removed. */
	private static final Vector linked = new Vector();

	/** Called after the object is disposed, so only the sprite itself is compared. */
	public static void onObjectRemoved(Sprite object) {
		if (linked.removeElement(object)) {
			GameConfig.log("analytics stand-in: linked object " + object.typeId + " removed");
		}
	}

	/** The service would show its own screen over the world; the stand-in never does. */
	public static boolean isShowing() {
		return false;
	}

	public static void handleLink(Sprite object) {
		GameConfig.log("analytics stand-in: link of object " + object.typeId);
		if (!linked.contains(object)) {
			linked.addElement(object);
		}
	}
}
