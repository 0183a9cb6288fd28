package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One socket to the game server for one channel (1 game actions, 2 resources). The client opens
 * it with one byte, the channel number; then both sides send frames: an int byte count and that
 * many bytes (a DataReader packet).
 */
public final class Connection
{
	/** The key from the server's packet 9; null until it arrives. */
	public byte[] key;
	public boolean closed;
	private StreamConnection socket;
	private DataInputStream in;
	private OutputStream out;

	public Connection(int channel, String address) throws IOException
	{
		socket = (StreamConnection) Connector.open("socket://" + address);
		in = socket.openDataInputStream();
		out = socket.openOutputStream();
		out.write(channel);
		out.flush();
	}

	/** Writes a finished packet (a DataReader after endPacket) as one frame. */
	public synchronized void send(DataReader p)
	{
		try
		{
			out.write(p.data, 0, p.length);
			out.flush();
		}
		catch (IOException e)
		{
			close();
		}
	}

	/** The next whole frame once one has started to arrive, else null. */
	public DataReader receive()
	{
		try
		{
			if (closed || in.available() < 4)
			{
				return null;
			}
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			DataReader p = new DataReader();
			p.setData(b);
			return p;
		}
		catch (IOException e)
		{
			close();
			return null;
		}
	}

	public void close()
	{
		closed = true;
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
