/*
 * Checks how ResourceManager takes in an asset batch and serves it back. One packet carrying an
 * image, an object, a view and a sound record goes through loadAssets, and the caches then answer
 * for each key. saveAll clears the dirty flags, and a fresh ResourceManager reads the entries back
 * from the record store without queuing any request. The tests run in name order and share
 * ResourceManager's static state, so b_ relies on a_ having saved obj_902 at version 5. queued()
 * reads the request queue directly because nothing drains it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Harness;

/**
 * Asset batches, the record store and the version rule of getObject; sounds. The client
 * runs without a socket, so requested keys stay in ResourceManager's queue where they can be seen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AssetStoreTest
{
	/**
	 * Payloads that the round trip must give back with the same content; each record holds a
	 * different array, so a mix-up between entries shows up as a mismatch.
	 */
	private static final byte[] OBJECT = { 1, 2, 3 }, VIEW = { 4, 5 }, SOUND = { 6 };

	@BeforeClass
	public static void start() throws Exception
	{
		// Must be set before start: with no socket, requested keys stay in the queue for queued()
		// to find.
		Harness.noSocket = true;
		Harness.start("demo");
	}

	/** The keys waiting in the request queue. */
	private static String queued()
	{
		StringBuffer keys = new StringBuffer();
		// Walks the linked queue from its head and ends each key with a comma, so a substring test
		// such as "_90" matches any of the 901 to 904 keys.
		for (QueueNode n = ResourceManager.queueHead; n != null; n = n.next)
			keys.append(n.text).append(',');
		return keys.toString();
	}

	@Test
	public void a_batchFillsTheCachesAndSavedEntriesAreServedFromTheStore() throws Exception
	{
		// A 3x2 image, so the decoded entry can be checked by its width 3 and height 2.
		BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		DataReader p = new DataReader();
		p.beginPacket();
		// Record count first, then each record as type, id, length and bytes. The int after the
		// image record is checked below as its priority (7), and the one after the object record
		// as its version (5).
		p.writeInt(4);
		record(p, 1, 901, png.toByteArray()).writeInt(7);
		record(p, 2, 902, OBJECT).writeInt(5);
		record(p, 3, 903, VIEW).writeInt(2);
		record(p, 4, 904, SOUND);
		p.writeInt(0);
		p.endPacket();
		// Skips the 4-byte length prefix that endPacket puts in front, as the receiving side
		// would.
		p.position = 4;
		ResourceManager.loadAssets(p);

		// Keys are a type prefix plus the record id, for example record type 1 with id 901 gives
		// img_901.
		ImageRef image = ResourceManager.getImageEntry("img_901", false);
		assertEquals(3, image.width);
		assertEquals(7, image.priority);
		assertEquals(5, ResourceManager.getObject("obj_902", false, 0).getVersion());
		assertArrayEquals(VIEW, ResourceManager.getView("view_903", false).getData());
		assertArrayEquals(SOUND, ResourceManager.getSound("snd_904", false).getData());

		// Writes the cached entries to the record store; the next assertion expects the image and
		// the object to be no longer dirty.
		ResourceManager.saveAll(false, false);
		assertFalse(image.dirty || ResourceManager.getObject("obj_902", false, 0).dirty);
		// A new ResourceManager is relied on to start without the cached entries, so the lookups
		// below with true can only be answered from what saveAll stored.
		new ResourceManager();
		// Asking for version 5, the same as the stored one, gives the stored bytes rather than a
		// request.
		assertArrayEquals(OBJECT, ResourceManager.getObject("obj_902", true, 5).getData());
		assertArrayEquals(VIEW, ResourceManager.getView("view_903", true).getData());
		assertEquals(2, ResourceManager.getImageEntry("img_901", true).height);
		// None of the 90x keys were queued, so every entry came from the store.
		assertEquals(-1, queued().indexOf("_90"));
	}

	/**
	 * Returns the reader so the caller can chain the int that follows the record.
	 */
	private static DataReader record(DataReader p, int type, int id, byte[] data)
	{
		p.writeInt(type);
		p.writeInt(id);
		p.writeInt(data.length);
		p.writeBytes(data, 0, data.length);
		return p;
	}

	@Test
	public void b_objectStoredBelowTheAdvertisedVersionIsDownloadedAgain()
	{
		// Relies on a_: obj_902 is stored at version 5, and asking for 6 leaves the data null and
		// queues the key for download.
		new ResourceManager();
		Resource object = ResourceManager.getObject("obj_902", true, 6);
		assertNull(object.getData());
		assertTrue(queued().indexOf("obj_902") >= 0);
	}

	@Test
	public void c_soundWithDataIsPlayedAndOneWithoutIsRequested() throws Exception
	{
		// Sound must be on, otherwise playSound has nothing to start.
		GameManager.settings.soundEnabled = true;
		// a MIDI file with one empty track (the host has no audio line, but a MIDI Player starts)
		ResourceManager.getSound("snd_950", false).setData(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0,
				96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
		// The id 950 is looked up under the key snd_950, which has data, so it plays and no
		// request is made.
		ResourceManager.playSound(950);
		// current is a private static field of SoundPlayer, read by reflection to see the player's
		// state.
		Field current = SoundPlayer.class.getDeclaredField("current");
		current.setAccessible(true);
		assertEquals(Player.STARTED, ((Player) current.get(null)).getState());
		assertEquals(-1, queued().indexOf("snd_950"));

		// snd_951 has no data, so playing it queues a request for it.
		ResourceManager.playSound(951);
		assertTrue(queued().indexOf("snd_951") >= 0);
	}
}
