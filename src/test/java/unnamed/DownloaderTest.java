/*
 * Checks the HTTP path that the client falls back to when channel 2 cannot be opened. The first
 * test waits until the harness has seen the start and world page requests and the game scene holds
 * objects, then checks that no channel 2 connection exists. The second test sends a multipart post
 * and waits for its answer page to appear.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Harness;

/**
 * When channel 2 cannot be opened, the client starts over HTTP (Downloader): the stand-in's
 * HTTP side answers, and the answers are handled by their kind.
 */
public class DownloaderTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// Set before start so the channel 2 connection is not made and the client has to use GET.
		Harness.noSocket = true;
		Harness.start("demo");
	}

	@Test
	public void withoutTheSocketTheStartInfoAndAssetsComeByGet() throws Exception
	{
		assertTrue(Harness.waitFor("recv GET /start", 10000));
		assertTrue(Harness.waitFor("recv GET /page?world_", 10000));
		long end = System.currentTimeMillis() + 10000;
		// Fails once 10 seconds pass without the menu enabled and objects in the game scene.
		while (!Harness.mainMenuEnabled() || GameManager.getScene("game").countObjects() == 0)
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertNull(NetworkSender.getConnection(2));
	}

	@Test
	public void multipartPostIsShownAsAPage() throws Exception
	{
		// The harness echoes the posted field as "msg=hello", and the answer page must name
		// "zzpost".
		ResourceManager.sendBytes("zzpost", "hello".getBytes(), "msg", 2);
		assertTrue(Harness.waitFor("posted: msg=hello", 5000));
		long end = System.currentTimeMillis() + 5000;
		// Reuses ServerErrorTest's reader of the popup page text.
		while (ServerErrorTest.shownText().indexOf("zzpost") < 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(ServerErrorTest.shownText().indexOf("zzpost") >= 0);
	}
}
