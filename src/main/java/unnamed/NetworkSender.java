package unnamed;

import java.util.Vector;

/**
 * The network thread. It opens channel 2 (resources) to GameConfig.serverAddress and sends the
 * handshake; channel 1 (game actions) opens once the start info has arrived (release()). Until
 * then packets queued on channel 2 wait, so ResourceManager's request count stays right (reset).
 * Each pass it moves the arrived frames to the receive queues (poll) and writes the send queues.
 * A connection that fails is opened again after retryDelay ms, with a new handshake.
 */
public final class NetworkSender extends Thread
{
	public static final int retryDelay = 3000;

	/** The channel 2 connection, which holds the key. */
	public static Connection pending;
	/** True while the game channel (1) is open. */
	public static boolean enabled;
	/** Time of the last packet sent or received (GameThread zeroes it each second). */
	public static long lastActivity;
	/** True while channel 2 cannot be opened: requests go over HTTP (Downloader) instead. */
	public static boolean offline;

	private static Connection[] connections = new Connection[3];
	private static Vector[] sendQueues = { null, new Vector(), new Vector() };
	private static Vector[] receiveQueues = { null, new Vector(), new Vector() };
	private static long[] retryAt = new long[3];
	private static boolean released;

	public final void run()
	{
		while (GameThread.running)
		{
			for (int ch = 2; ch >= 1; ch--)
			{
				Connection conn = connections[ch];
				if (conn == null || conn.closed)
				{
					open(ch);
					continue;
				}
				DataReader p;
				while ((p = conn.receive()) != null)
				{
					receiveQueues[ch].addElement(p);
					lastActivity = System.currentTimeMillis();
				}
				Vector queue = sendQueues[ch];
				while ((ch == 1 || released) && !conn.closed)
				{
					synchronized (queue)
					{
						if (queue.isEmpty())
						{
							break;
						}
						p = (DataReader) queue.elementAt(0);
						queue.removeElementAt(0);
					}
					conn.send(p);
					lastActivity = System.currentTimeMillis();
				}
			}
			enabled = getConnection(1) != null;
			GameThread.sleepFor(20);
		}
		for (int ch = 1; ch <= 2; ch++)
		{
			if (connections[ch] != null)
			{
				connections[ch].close();
			}
		}
	}

	private static void open(int ch)
	{
		if ((ch == 1 && !released) || System.currentTimeMillis() < retryAt[ch])
		{
			return;
		}
		try
		{
			Connection conn = new Connection(ch, GameConfig.serverAddress);
			if (ch == 2)
			{
				released = false;
				offline = false;
				pending = conn;
				ResourceManager.sendHandshake(conn);
			}
			connections[ch] = conn;
		}
		catch (Exception e)
		{
			GameConfig.log("channel " + ch + " to " + GameConfig.serverAddress + ": " + e);
			retryAt[ch] = System.currentTimeMillis() + retryDelay;
			// The start info then comes over HTTP, once the resource thread runs to take it.
			if (ch == 2 && !offline && ResourceManager.lastTickTime > 0)
			{
				offline = true;
				ResourceManager.sendBytes("start", null, null, 4);
			}
		}
	}

	/** The open connection of a channel, or null. */
	public static Connection getConnection(int ch)
	{
		Connection conn = connections[ch];
		return conn == null || conn.closed ? null : conn;
	}

	public static void send(byte ch, DataReader packet)
	{
		sendQueues[ch].addElement(packet);
	}

	/** Queues a packet before all others of the channel. */
	public static void sendFirst(byte ch, DataReader packet)
	{
		sendQueues[ch].insertElementAt(packet, 0);
	}

	/** The next packet that arrived on a channel, or null. */
	public static DataReader poll(byte ch)
	{
		Vector queue = receiveQueues[ch];
		synchronized (queue)
		{
			if (queue.isEmpty())
			{
				return null;
			}
			DataReader p = (DataReader) queue.elementAt(0);
			queue.removeElementAt(0);
			return p;
		}
	}

	/**
	 * The server started a session on the channel (start info): ResourceManager's count of
	 * unanswered requests restarts from the requests (packet 100) still waiting in the queue,
	 * since none of them has been sent.
	 */
	public static void reset(int ch)
	{
		if (ch != 2)
		{
			return;
		}
		int waiting = 0;
		Vector queue = sendQueues[ch];
		synchronized (queue)
		{
			for (int i = 0; i < queue.size(); i++)
			{
				DataReader p = (DataReader) queue.elementAt(i);
				if (p.data[4] == 0 && p.data[5] == 0 && p.data[6] == 0 && p.data[7] == 100)
				{
					waiting++;
				}
			}
		}
		ResourceManager.pendingRequests = waiting;
	}

	/** Lets the channel 2 queue go and channel 1 open (the start info has been handled). */
	public void release()
	{
		released = true;
	}
}
