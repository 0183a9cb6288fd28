/*
 * Runs three tests in name order, a to c, against one MIDlet that Harness starts once for all of
 * them. Start must connect before pause and resume are tried, and exit runs last because it ends
 * the game thread that the earlier tests rely on.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MainCanvas;
import unnamed.GameManager;
import unnamed.GameThread;
import unnamed.NetworkSender;
import unnamed.Sprite;
import unnamed.WorldView;

/** Start and connect; pause, resume and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CMidletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("demo");
	}

	@Test
	public void a_startRunsTheGameThreadAndConnects() throws Exception
	{
		assertTrue(CMidlet.GameLoop.isAlive());
		assertNotNull(GameThread.game);
		assertTrue(MainCanvas.width > 0);
		assertTrue(Harness.waitFor("recv 11 handshake", 10000));
		long end = System.currentTimeMillis() + 10000;
		// The main menu can be enabled some time after the handshake is printed, so this polls
		// every 50 ms for up to 10 s.
		while (!Harness.mainMenuEnabled() && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertNotNull(NetworkSender.pending.key);
		assertTrue(Harness.mainMenuEnabled());
		int frames = GameThread.frameCount;
		end = System.currentTimeMillis() + 10000;
		// Waiting for the frame count to rise shows that the game thread is still looping after
		// startup.
		while (GameThread.frameCount <= frames && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(GameThread.frameCount > frames);
	}

	@Test
	public void b_pauseResendsThePendingActionAndStartResumes() throws Exception
	{
		WorldView game = GameManager.getScene("game");
		Sprite action = new Sprite();
		action.typeId = 4242;
		action.extraText = "act 1 0 0 pressed";
		game.actionB = action;
		GameManager.currentScreen = game;
		CMidlet.Instance.pauseApp();
		assertFalse(CMidlet.bVisible);
		// The typeId set above is the text the test waits for in the captured output.
		assertTrue(Harness.waitFor("4242", 5000));
		CMidlet.Instance.startApp();
		assertTrue(CMidlet.bVisible);
	}

	@Test
	public void c_exitSavesAndEndsTheGameThread() throws Exception
	{
		CMidlet.Instance.destroyApp(true);
		assertNull(CMidlet.GameLoop);
		assertFalse(GameThread.running);
		assertTrue(Harness.output.toString().indexOf("Save all data start") >= 0);
		assertEquals(false, CMidlet.bVisible);
	}
}
