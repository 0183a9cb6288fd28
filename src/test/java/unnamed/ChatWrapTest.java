/*
 * Checks how ChatMessage.wrapText splits a text into rows and icon segments. The font is fixed for
 * the test: dynamic proxies stand behind Device and FontManager, and they report 6 pixels per
 * character and 10 pixels of height. With these numbers every row width can be worked out by hand,
 * for example "aaaaa" is 30 pixels. wrap() builds a message from "N" and "bob", and the tests
 * inspect the segments it leaves in lines together with the total height.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;

/**
 * Wrapping rules of ChatMessage, with the icon keywords ":)" ":(" and a stand-in font where every
 * character is 6 pixels wide and 10 high (so a row is TextSegment.MIN_LINE_HEIGHT high).
 */
public class ChatWrapTest
{
	/**
	 * Runs once before the tests, so every wrap sees the same keywords and font metrics.
	 */
	@BeforeClass
	public static void fixedFont()
	{
		// A keyword's index in this array becomes the icon's iconIndex, so ":)" gives icon 0.
		TextSegment.KEYWORDS = new String[] { ":)", ":(" };
		// The FontManager proxy takes no delegate; the Device proxy returns it from
		// getFontManager.
		final FontManager fonts = (FontManager) proxy(FontManager.class, null);
		DeviceFactory.setDevice((Device) proxy(Device.class, fonts));
	}

	/**
	 * Builds a proxy for one interface whose handler answers by method name only, whatever the
	 * arguments.
	 */
	private static Object proxy(Class type, final Object fonts)
	{
		return Proxy.newProxyInstance(ChatWrapTest.class.getClassLoader(), new Class[] { type },
				new InvocationHandler()
				{
					public Object invoke(Object p, Method m, Object[] a)
					{
						String n = m.getName();
						if (n.equals("getFontManager"))
							return fonts;
						if (n.equals("stringWidth"))
							return new Integer(6 * ((String) a[1]).length());
						if (n.equals("charWidth"))
							return new Integer(6);
						if (n.equals("getHeight"))
							return new Integer(10);
						// Other int and boolean methods need a value: a handler that returns null
						// for a primitive return type makes the proxied call throw.
						if (m.getReturnType() == int.class)
							return new Integer(0);
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	/**
	 * The 12 is the indent; logLineGetsTheIndentAsWidth shows that a log line gets it as extra
	 * width.
	 */
	private static ChatMessage wrap(String text, byte type, int width)
	{
		ChatMessage m = new ChatMessage("N", "bob", text, type, false);
		m.wrapText(width, 12);
		return m;
	}

	private static TextSegment seg(ChatMessage m, int i)
	{
		return (TextSegment) m.lines.elementAt(i);
	}

	@Test
	public void longWordIsCutAtTheWidth()
	{
		// Ten characters are 60 pixels against a width of 30, so 5 fit per row and the word is cut
		// into two rows of "aaaaa".
		ChatMessage m = wrap("aaaaaaaaaa", ChatMessage.MSG_USER, 30);
		assertEquals(2, m.lines.size());
		assertEquals("aaaaa", seg(m, 0).text);
		assertTrue(seg(m, 0).lineBreak);
		assertEquals(2 * TextSegment.MIN_LINE_HEIGHT, m.getHeight());
	}

	@Test
	public void wordThatDoesNotFitMovesToTheNextRow()
	{
		// "ab cd" is 30 pixels against 24, so "cd" moves down and the space stays at the start of
		// the second row, as " cd".
		ChatMessage m = wrap("ab cd", ChatMessage.MSG_USER, 24);
		assertEquals("ab", seg(m, 0).text);
		assertTrue(seg(m, 0).lineBreak);
		assertEquals(" cd", seg(m, 1).text);
	}

	@Test
	public void keywordBecomesIcon()
	{
		// At width 100 everything fits, so ":)" only splits the text into "a", icon 0 and "b".
		ChatMessage m = wrap("a:)b", ChatMessage.MSG_USER, 100);
		assertEquals(3, m.lines.size());
		assertEquals("a", seg(m, 0).text);
		assertEquals(TextSegment.ICON, seg(m, 1).type);
		assertEquals(0, seg(m, 1).iconIndex);
		assertEquals("b", seg(m, 2).text);
	}

	@Test
	public void iconThatDoesNotFitStartsTheNextRow()
	{
		// "aaaa" uses 24 of the 30 pixels, and the icon does not fit into the 6 left, so it starts
		// row two and the height is two rows.
		ChatMessage m = wrap("aaaa:)", ChatMessage.MSG_USER, 30);
		assertTrue(seg(m, 0).lineBreak);
		assertFalse(seg(m, 1).lineBreak);
		assertEquals(2 * TextSegment.MIN_LINE_HEIGHT, m.getHeight());
	}

	@Test
	public void logLineStartsWithNameAndSender()
	{
		// A log line starts with the name segment, then the sender with ": ", then the text.
		ChatMessage m = wrap("hi", ChatMessage.MSG_LOG, 100);
		assertEquals(TextSegment.NAME, seg(m, 0).type);
		assertEquals("N", seg(m, 0).text);
		assertEquals(TextSegment.SENDER, seg(m, 1).type);
		assertEquals("bob: ", seg(m, 1).text);
		assertEquals("hi", seg(m, 2).text);
	}

	@Test
	public void logLineGetsTheIndentAsWidth()
	{
		// "N" + "bob: " + "aaaaa" is 66 pixels: it fits in 54 + 12 but a user line of 66 does not.
		assertEquals(1, wrap("aaaaa", ChatMessage.MSG_LOG, 54).getHeight() / TextSegment.MIN_LINE_HEIGHT);
		// Eleven characters are 66 pixels, which exceeds 54, so a user line needs two rows.
		assertEquals(2, wrap("aaaaaaaaaaa", ChatMessage.MSG_USER, 54).getHeight() / TextSegment.MIN_LINE_HEIGHT);
	}
}
