package unnamed;

import org.junit.Test;
import main.Harness;
import main.CMidlet;
import java.util.Enumeration;

public class ZzScratchTest
{
	@Test
	public void dump() throws Exception
	{
		Harness.start("demo");
		long end = System.currentTimeMillis() + 15000;
		while (GameManager.currentScreen != GameManager.getScene("game") && GameManager.currentScreen.nextSibling == null && System.currentTimeMillis() < end) Thread.sleep(100);
		Thread.sleep(2000);
		WorldView g = GameManager.getScene("game");
		System.out.println("XX screen=" + ((WorldView) GameManager.currentScreen).label + " next=" + GameManager.currentScreen.nextSibling + " w=" + Display2.width + "x" + Display2.height + " view " + g.viewX + "," + g.viewY + " off " + g.offsetX + "," + g.offsetY + " player=" + g.playerObject + " focus=" + WorldView.focusId + " mode=" + g.inputMode);
		for (Enumeration e = g.objectsById.elements(); e.hasMoreElements();) {
			Sprite s = (Sprite) e.nextElement();
			System.out.println("XX " + s.typeId + " kind " + s.objectIndex + " at " + s.getX() + "," + s.getY() + " init " + s.initialized + " ready " + s.allViewsReady() + " state " + s.state + " click " + s.isClickable() + " views " + (s.views == null ? -1 : s.views.size()) + " parent " + (s.parent == null ? 0 : s.parent.typeId) + " shapes " + (s.shapes != null) + " paused " + s.paused + " anchor " + s.anchorX + " center " + s.getCenterX() + "," + s.getCenterY());
		}
	}
}
