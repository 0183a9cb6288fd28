package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Harness;

/** Chat: lines from the stand-in reach the panel, then the panel's filter, scroll and tap rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatPanelTest
{
	/** Keeps the colour each string was drawn in. */
	static class Recorder extends Graphics
	{
		final Hashtable drawn = new Hashtable();
		int color;
		public void setColor(int c) { color = c; }
		public void drawString(String s, int x, int y, int a) { drawn.put(s, new Integer(color)); }
		public void setFont(Font f) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void setClip(int x, int y, int w, int h) {}
		public void drawImage(Image i, int x, int y, int a) {}
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return 0; }
		public int getClipHeight() { return 0; }
	}

	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("demo");
	}

	private static ChatMessage line(int i)
	{
		return (ChatMessage) ChatManager.messages.elementAt(i);
	}

	@Test
	public void a_chatLineFromTheStandInIsWrappedAndPainted() throws Exception
	{
		assertTrue(Harness.waitFor("sent 26 chat - Ann \"hi there\" 1", 10000));
		long end = System.currentTimeMillis() + 10000;
		while ((WorldView.chatPanel == null || WorldView.chatPanel.host == null) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		Recorder g = new Recorder();
		synchronized (ChatManager.messages)
		{
			ChatMessage ann = line(1);
			assertEquals("Ann", ann.sender);
			assertEquals("hi there", ann.text);
			assertEquals(ChatMessage.MSG_LOG, line(2).type);
			WorldView.chatPanel.paint(g);
			assertTrue(ann.lines.size() > 0);
			assertTrue(ann.bottomY > ann.topY);
		}
		assertTrue(g.drawn.containsKey("hi there"));
		assertTrue(g.drawn.containsKey("Server: "));
	}

	@Test
	public void b_filterEmptyLineScrollTapAndKeys()
	{
		synchronized (ChatManager.messages)
		{
			ChatManager.messages.removeAllElements();
			ChatManager.highlightIndex = -1;
			ChatManager.filterText = "Guide";
			ChatManager chat = new ChatManager();
			for (int i = 0; i < 8; i++)
				ChatManager.addMessage("", "Ann", "line" + i, ChatMessage.MSG_USER);
			ChatManager.addMessage("", "Guide", "from guide", ChatMessage.MSG_USER);
			ChatManager.addMessage("", "Bob", "ask Guide", ChatMessage.MSG_USER);
			ChatManager.addMessage("", "Bob", "", ChatMessage.MSG_USER);
			Recorder g = new Recorder();
			chat.paint(g);
			ChatManager.filterText = null;

			// filter: the sender's lines and lines naming it are drawn in their colours
			assertEquals(ChatManager.colorMatch, ((Integer) g.drawn.get("from guide")).intValue());
			assertEquals(ChatManager.colorTextMatch, ((Integer) g.drawn.get("ask Guide")).intValue());
			assertEquals(ChatManager.colorNormal, ((Integer) g.drawn.get("line7")).intValue());

			// an empty text is one empty row at the bottom
			ChatMessage empty = line(10);
			assertEquals(0, empty.lines.size());
			assertEquals(empty.lineHeight, empty.bottomY - empty.topY);
			assertEquals(empty.topY, line(9).bottomY);

			// dragging down shows older lines
			int top = line(9).topY;
			chat.scrollBy(0, 20);
			chat.paint(g);
			assertEquals(top + 20, line(9).topY);

			// a tap selects the line under it, a second tap drops it
			chat.tap(0, line(8).topY + 1);
			assertEquals(8, ChatManager.highlightIndex);
			chat.tap(0, line(8).topY + 1);
			assertEquals(-1, ChatManager.highlightIndex);

			// '*' walks to the oldest line and the panel scrolls until it is shown whole
			assertFalse(g.drawn.containsKey("line0"));
			for (int i = 0; i < 11; i++)
			{
				MainCanvas.keyState = 16;
				chat.handleKey(42);
			}
			assertEquals(0, ChatManager.highlightIndex);
			for (int i = 0; i < 10; i++)
				chat.paint(g);
			assertTrue(g.drawn.containsKey("line0"));
			assertTrue(line(0).topY >= 0 && line(0).bottomY <= 60);

			// fire drops the selection and is used up: the scene does not act on it too
			MainCanvas.keyState = 64 | 2048;
			assertTrue(chat.handleKey(-5));
			assertEquals(-1, ChatManager.highlightIndex);
			assertEquals(0, MainCanvas.keyState);
		}
	}
}
