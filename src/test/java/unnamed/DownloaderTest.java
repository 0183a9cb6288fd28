package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Harness;

/**
 * J15: with no channel-2 connection, requests go over HTTP (Downloader) to the stand-in, and the
 * answers are handled by their kind.
 */
public class DownloaderTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.noSocket = true;
		Harness.start("demo");
	}

	@Test
	public void getOfAnAssetBatchFillsTheImageCache() throws Exception
	{
		assertNull(NetworkSender.getConnection(2));
		ResourceManager.sendBytes("img_77", null, null, 1);
		assertTrue(Harness.waitFor("recv GET /page?img_77", 5000));
		long end = System.currentTimeMillis() + 5000;
		while (ResourceManager.getImageEntry("img_77", false).image == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertNotNull(ResourceManager.getImageEntry("img_77", false).image);
	}

	@Test
	public void multipartPostIsShownAsAPage() throws Exception
	{
		ResourceManager.sendBytes("zzpost", "hello".getBytes(), "msg", 2);
		assertTrue(Harness.waitFor("posted: msg=hello", 5000));
		long end = System.currentTimeMillis() + 5000;
		while (ServerErrorTest.shownText().indexOf("zzpost") < 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(ServerErrorTest.shownText().indexOf("zzpost") >= 0);
	}
}
