/*
 * Checks the packet rules that the connection code depends on. The rules covered are the 4-byte
 * big-endian length prefix, string sizes, mode 2 strings encoded with the connection key, and
 * request ids that carry a type. BeforeClass installs a channel 2 Connection with a fixed key as
 * NetworkSender.pending, and AfterClass closes it. The mode 2 readers in the tests depend on that
 * key. received() removes the length prefix so each check reads a packet the way the receiving
 * side does.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Packet rules the connection jobs rest on: framing, mode 2 strings, request ids. */
public class PacketTest
{
	/**
	 * Bound to port 0, so the system picks a free port; it gives the pending connection a local
	 * address.
	 */
	private static ServerSocket server;

	/** A channel-2 connection to a local socket, holding the key as the server's packet 9 sets it. */
	@BeforeClass
	public static void keyedConnection() throws Exception
	{
		server = new ServerSocket(0);
		NetworkSender.pending = new Connection(2, "127.0.0.1:" + server.getLocalPort());
		// The key that mode 2 reads and writes use; the readChars check applies it to bytes cycled
		// over its length.
		NetworkSender.pending.key = new byte[] { 5, 17, 99 };
	}

	@AfterClass
	public static void close() throws Exception
	{
		NetworkSender.pending.close();
		server.close();
	}

	/** The body of a finished packet, as the other side reads it after the length. */
	private static DataReader received(DataReader p)
	{
		// p.length counts the 4-byte prefix, so the body is the length minus 4 bytes, copied from
		// offset 4.
		byte[] body = new byte[p.length - 4];
		System.arraycopy(p.data, 4, body, 0, body.length);
		DataReader r = new DataReader();
		r.setData(body);
		return r;
	}

	@Test
	public void frameStartsWithTheLengthOfTheRestAndReadsBack()
	{
		// Forty copies of "abé": 80 one-byte letters plus 40 two-byte "é" make 160 bytes, which is
		// the 120 + 40 in the expected size.
		StringBuffer longText = new StringBuffer();
		for (int i = 0; i < 40; i++)
			longText.append("ab\u00e9");
		DataReader p = new DataReader();
		p.beginPacket();
		p.writeInt(-70000);
		p.writeString(longText.toString());
		p.writeInt(0x1234);
		p.endPacket();
		int n = p.length - 4;
		assertEquals(4 + 2 + 120 + 40 + 4, n);
		// The prefix holds the body length, most significant byte first.
		assertArrayEquals(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n },
				new byte[] { p.data[0], p.data[1], p.data[2], p.data[3] });
		DataReader r = received(p);
		assertEquals(-70000, r.readInt());
		assertEquals(longText.toString(), r.readString());
		// Reading the int 0x1234 as two shorts gives 0 and then 0x1234, which shows big-endian
		// order.
		assertEquals(0, r.readShort());
		assertEquals(0x1234, r.readShort());
		// The reader ended exactly at the end, so no bytes were left over or missing.
		assertEquals(r.length, r.position);
	}

	@Test
	public void mode2StringsAreEncodedWithTheKeyAndEveryReaderDecodesThem()
	{
		DataReader p = new DataReader();
		p.beginPacket();
		// Mode is set after beginPacket and before the string is written, so only this write is
		// encoded.
		p.mode = 2;
		p.writeString("obj_1,view_2");
		p.writeInt(7);
		p.endPacket();
		// Bytes 6 to 17 follow the 4-byte prefix and the 2-byte string length; in mode 2 they must
		// not be the plain text.
		assertNotEquals("obj_1,view_2", new String(p.data, 6, 12));
		DataReader r = received(p);
		// The reader r is left in its default mode and still gets the text back.
		assertEquals("obj_1,view_2", r.readString());
		assertEquals(7, r.readInt());

		DataReader plain = new DataReader();
		plain.beginPacket();
		plain.writeString("page text");
		plain.endPacket();
		// Without mode 2 the string bytes are stored as they are, right after the length.
		assertEquals("page text", new String(plain.data, 6, 9));
		DataReader m = received(plain);
		m.mode = 2;
		// A reader in mode 2 still reads a plainly written string correctly.
		assertEquals("page text", m.readString());

		// a reply body (readChars) is decoded in mode 2 only
		byte[] key = NetworkSender.pending.key;
		// Each byte is XORed with key[i % 3], for example byte 3 with key[0]; a mode 2 readChars
		// must recover "hello".
		byte[] body = "hello".getBytes();
		for (int i = 0; i < body.length; i++)
			body[i] ^= key[i % key.length];
		m.setData(body);
		m.mode = 2;
		assertEquals("hello", m.readChars(5));
	}

	@Test
	public void requestIdsCarryTheTypeAndRepliesAreDispatchedByIt() throws Exception
	{
		new ResourceManager();
		Method register = ResourceManager.class.getDeclaredMethod("registerName", String.class, int.class);
		Method handle = ResourceManager.class.getDeclaredMethod("handleMessage", DataReader.class);
		register.setAccessible(true);
		handle.setAccessible(true);
		// Read before registering, since each registration uses the next sequence number.
		int seq = ResourceManager.requestSeq;
		// An id is sequence times 100 plus the type, for example sequence 3 gives 301 for type 1
		// and then 405 for type 5.
		int asset = ((Integer) register.invoke(null, "obj_41", new Integer(1))).intValue();
		int other = ((Integer) register.invoke(null, "obj_42", new Integer(5))).intValue();
		assertEquals(seq * 100 + 1, asset);
		assertEquals((seq + 1) * 100 + 5, other);
		// The name is kept under the id written as a decimal string.
		assertEquals("obj_41", ResourceManager.requestNames.get("" + asset));
		assertEquals(2, ResourceManager.pendingRequests);

		// A reply with type 5 does not fill obj_42's data, but it still counts as answered.
		handle.invoke(null, reply(other, 42));
		assertNull(ResourceManager.getObject("obj_42", false, 0).getData());
		// The type 1 reply loads its batch, and both answers bring the pending count back to 0.
		handle.invoke(null, reply(asset, 41));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceManager.getObject("obj_41", false, 0).getData());
		assertEquals(0, ResourceManager.pendingRequests);
	}

	/** A 101 reply body (after the packet id): request id, byte count, a batch of one object. */
	private static DataReader reply(int requestId, int objectId)
	{
		// Same batch layout as loadAssets takes: count, then type, id, length and bytes for each
		// record.
		DataReader batch = new DataReader();
		batch.beginPacket();
		batch.writeInt(1);
		batch.writeInt(2);
		batch.writeInt(objectId);
		batch.writeInt(3);
		batch.writeBytes(new byte[] { 1, 2, 3 }, 0, 3);
		batch.writeInt(1);
		batch.writeInt(0);
		batch.endPacket();
		DataReader p = new DataReader();
		p.beginPacket();
		p.writeInt(requestId);
		// The byte count excludes the batch's own length prefix, and the copy starts past it at
		// offset 4.
		p.writeInt(batch.length - 4);
		p.writeBytes(batch.data, 4, batch.length - 4);
		p.endPacket();
		return received(p);
	}
}
