package main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import unnamed.GameManager;
import unnamed.GameThread;

/**
 * Starts the stand-in server of stubs/ on free ports and the MIDlet in a headless MicroEmulator,
 * as the README does, and keeps what both print.
 */
public final class Harness
{
	public static final StringBuffer output = new StringBuffer();
	public static int port;
	/** Set before start: the JAD names a closed socket port, so only HTTP (Downloader) reaches the stand-in. */
	public static boolean noSocket;

	public static synchronized void start(String project) throws Exception
	{
		if (port != 0)
		{
			return;
		}
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new ByteArrayOutputStream()
		{
			public synchronized void write(byte[] b, int off, int len)
			{
				console.write(b, off, len);
				output.append(new String(b, off, len));
			}
		}, true));
		ServerSocket probe = new ServerSocket(0);
		ServerSocket httpProbe = new ServerSocket(0);
		port = probe.getLocalPort();
		final int httpPort = httpProbe.getLocalPort();
		probe.close();
		httpProbe.close();
		final String[] args = { "" + port, "" + httpPort, "stubs/data" };
		Thread server = new Thread()
		{
			public void run()
			{
				try
				{
					Class.forName("StubServer").getMethod("main", String[].class).invoke(null, (Object) args);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		waitFor("stand-in game server", 10000);

		String jad = new String(Files.readAllBytes(Paths.get("client.jad")), "UTF-8")
				.replaceAll("127\\.0\\.0\\.1:47000", "127.0.0.1:" + (noSocket ? 1 : port))
				.replaceAll("127\\.0\\.0\\.1:47001", "127.0.0.1:" + httpPort)
				.replaceAll("Project-Name: .*", "Project-Name: " + project);
		File file = File.createTempFile("client", ".jad");
		FileOutputStream out = new FileOutputStream(file);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				file.getPath(), "main.CMidlet" });
		long end = System.currentTimeMillis() + 10000;
		while (GameThread.game == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
	}

	/** Waits until the output holds text; false when it did not come in time. */
	public static boolean waitFor(String text, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (output.toString().indexOf(text) < 0)
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	public static boolean mainMenuEnabled()
	{
		return GameManager.getScene("mainmenu") != null && GameManager.getScene("mainmenu").enabled;
	}
}
