package unnamed;

/**
 * A packet or data blob in the client's binary format: big-endian ints and shorts (as
 * DataInputStream), a boolean as one byte, strings as an unsigned short byte count and UTF-8 bytes.
 * <p>
 * Writing: beginPacket() or allocate(n) keeps four bytes in front for the length, the writes
 * follow, and endPacket() puts the length of the rest there, so data[0..length) is the frame sent
 * on the socket.
 * <p>
 * Mode 2 (after the server's key, Connection.key): writeString XORs the string's bytes with the
 * key (byte i with key[i % key.length]) and sets the top bit (0x8000) of its byte count; readString
 * decodes every string with that bit set; readChars decodes its bytes in mode 2. Ints, shorts and
 * raw bytes are never encoded.
 */
public final class DataReader
{
	public byte[] data;
	/** Byte offset of the next read or write. */
	public int position;
	/** End of the valid bytes. */
	public int length;
	public int mode;

	public void beginPacket()
	{
		allocate(64);
	}

	public void allocate(int size)
	{
		data = new byte[size + 4];
		position = 4;
		length = 4;
	}

	public void endPacket()
	{
		length = position;
		int n = length - 4;
		data[0] = (byte) (n >> 24);
		data[1] = (byte) (n >> 16);
		data[2] = (byte) (n >> 8);
		data[3] = (byte) n;
	}

	private void reserve(int n)
	{
		if (position + n > data.length)
		{
			byte[] grown = new byte[Math.max(data.length * 2, position + n)];
			System.arraycopy(data, 0, grown, 0, position);
			data = grown;
		}
	}

	public void writeInt(int v)
	{
		reserve(4);
		data[position++] = (byte) (v >> 24);
		data[position++] = (byte) (v >> 16);
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) v;
	}

	public void writeString(String s)
	{
		byte[] b = utf8(s == null ? "" : s);
		reserve(2 + b.length);
		int n = b.length;
		if (mode == 2)
		{
			xor(b, 0, n);
			n |= 0x8000;
		}
		data[position++] = (byte) (n >> 8);
		data[position++] = (byte) n;
		writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len)
	{
		reserve(len);
		System.arraycopy(b, off, data, position, len);
		position += len;
	}

	public void setData(byte[] b)
	{
		data = b;
		length = b.length;
		position = 0;
	}

	public void rewind()
	{
		position = 0;
	}

	public byte readByte()
	{
		if (position >= length)
		{
			throw new ArrayIndexOutOfBoundsException(position);
		}
		return data[position++];
	}

	public boolean readBoolean()
	{
		return readByte() != 0;
	}

	public short readShort()
	{
		return (short) ((readByte() << 8) | (readByte() & 0xFF));
	}

	public int readInt()
	{
		return (readShort() << 16) | (readShort() & 0xFFFF);
	}

	public void readFully(byte[] b, int off, int len)
	{
		if (position + len > length)
		{
			throw new ArrayIndexOutOfBoundsException(position + len);
		}
		System.arraycopy(data, position, b, off, len);
		position += len;
	}

	/** An int count, then that many bytes. */
	public byte[] readBytes()
	{
		byte[] b = new byte[readInt()];
		readFully(b, 0, b.length);
		return b;
	}

	public String readString()
	{
		int n = readShort() & 0xFFFF;
		byte[] b = new byte[n & 0x7FFF];
		readFully(b, 0, b.length);
		if ((n & 0x8000) != 0)
		{
			xor(b, 0, b.length);
		}
		return text(b);
	}

	/** The next n bytes as UTF-8 text (no count in front). */
	public String readChars(int n)
	{
		byte[] b = new byte[n];
		readFully(b, 0, n);
		if (mode == 2)
		{
			xor(b, 0, n);
		}
		return text(b);
	}

	public void close()
	{
		data = null;
		position = 0;
		length = 0;
	}

	private static void xor(byte[] b, int off, int len)
	{
		byte[] key = NetworkSender.pending == null ? null : NetworkSender.pending.key;
		if (key == null || key.length == 0)
		{
			return;
		}
		for (int i = 0; i < len; i++)
		{
			b[off + i] ^= key[i % key.length];
		}
	}

	private static byte[] utf8(String s)
	{
		try
		{
			return s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return s.getBytes();
		}
	}

	private static String text(byte[] b)
	{
		try
		{
			return new String(b, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(b);
		}
	}
}
