/*
 * MIDlet entry point. On the first startApp it creates the full-screen MainCanvas, loads
 * GameConfig and starts a GameThread, then exposes them to other classes through static fields.
 * bVisible tracks visibility across start, pause and destroy, and destroy saves resources before
 * stopping the loop.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameThread;
import unnamed.GameConfig;
import unnamed.MainCanvas;
import unnamed.ResourceManager;

public class CMidlet extends MIDlet
{

    public static MainCanvas Canvas;
    public static GameThread GameLoop;
    public static Display Dsp;
    public static CMidlet Instance;
    public static boolean bVisible = false;

    public String getCode(int i)
    {
        String s = "0123456789ABCDEF";
        String s1 = "";
        int j = i % 16;
        s1 = s.charAt(j) + s1;
        i /= 16;
        j = i % 16;
        s1 = s.charAt(j) + s1;
        i /= 16;
        j = i % 16;
        s1 = s.charAt(j) + s1;
        i /= 16;
        j = i % 16;
        s1 = s.charAt(j) + s1;
        s1 = "\\u" + s1;
        return s1;
    }

    public void startApp()
    {
		// Set-up runs only once because Instance is assigned near its start, so a later startApp
		// after a pause only sets bVisible.
		if (Instance == null)
		{
			try
			{
				GameThread.version = getAppProperty("MIDlet-Version");
				Instance = this;
				Canvas = new MainCanvas();
				MainCanvas.pointerEvents = Canvas.hasPointerEvents();
				Dsp = Display.getDisplay(this);
				Dsp.setCurrent(Canvas);
				Canvas.setFullScreenMode(true);
				GameConfig.load();
				GameLoop = new GameThread();
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}
		bVisible = true;
    }

	public static void Show()
    {
		if (Dsp != null)
		{
			Dsp.setCurrent(Canvas);
		}
    }

	public void pauseApp()
    {
		// Nothing happens before the game thread exists, so a pause during set-up leaves bVisible
		// unchanged.
		if (GameLoop != null)
		{
			GameThread.refreshGame();
			bVisible = false;
		}
	}
	
    public void destroyApp( boolean unconditional )
    {			
		exit();
        bVisible = false;
    }

    /**
     * Resources are saved before the running flag is cleared and notifyDestroyed is called, so the
     * save happens while the game objects still exist.
     */
    private void exit()
    {
		ResourceManager.saveAll(false, false);
		GameThread.running = false;
		GameLoop = null;
        System.gc();
        notifyDestroyed();
    }

}
