package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.CMidlet;
import main.Harness;

/** Pages from the stand-in's markup, notice and message popups, then the page rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("demo");
		long end = System.currentTimeMillis() + 10000;
		while (!Harness.mainMenuEnabled() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// the stand-in opens its start page when the game channel connects
		while (PopupManager.page == null && System.currentTimeMillis() < end)
			Thread.sleep(50);
		PopupManager.dismiss();
	}

	@Test
	public void a_pageFromMarkupIsShownAndNavigated() throws Exception
	{
		ResourceManager.requestPage("start");
		Page start = next(null);
		assertTrue(text(start).indexOf("every element") >= 0);
		// the first focusable element (the link News) has the focus: fire follows it
		key(Canvas.FIRE);
		assertTrue(text(next(start)).indexOf("came from the link news") >= 0);
		PopupManager.keyPressed(-6);
		start = PopupManager.page;
		assertTrue(text(start).indexOf("every element") >= 0);

		((TextInput) find(start, TextInput.class, 0)).setText("Tester");
		((OptionItem) find(start, OptionItem.class, 0)).selectedIndex = 2;
		((SmsMessage) find(start, SmsMessage.class, 0)).activate();
		assertTrue(text(next(start)).indexOf("anchor=send&from=start&nick=Tester&color=blue") >= 0);
		PopupManager.keyPressed(-6);
		start = PopupManager.page;
		((TextInput) find(start, TextInput.class, 0)).setText("");
		((SmsMessage) find(start, SmsMessage.class, 0)).activate();
		assertTrue(text(next(start)).indexOf("nick=&color=red") >= 0);

		// the carousel: right to the second tab, down to its second item, fire opens it
		ResourceManager.requestPage("shop");
		Page shop = next(PopupManager.page);
		key(Canvas.RIGHT);
		assertEquals(1, shop.control.selectedIndex);
		key(Canvas.DOWN);
		assertEquals(1, ((DirectoryPanel) shop.control.rows.elementAt(1)).selectedIndex);
		key(Canvas.FIRE);
		assertTrue(text(next(shop)).indexOf("item?id=4") >= 0);

		// act close: the page closes while it is built
		ResourceManager.requestPage("close");
		assertNull(next(PopupManager.page));
	}

	@Test
	public void b_noticeAndMessagePopups() throws Exception
	{
		PopupManager.showNotice("A notice");
		assertEquals("A notice", text(PopupManager.page));
		GameThread.reportError("A server error");
		assertEquals("A server error", text(PopupManager.page));
		PopupManager.keyPressed(-6);
		assertEquals("A notice", text(PopupManager.page));
		PopupManager.keyPressed(-7);
		assertNull(PopupManager.page);

		// an SMS anchor is refused as unpaid and posts nothing
		PopupManager.showNotice("<body><anchor text=\"Buy\" href=\"post\" name=\"buy\" sms_num=\"1234\" /></body>");
		((SmsMessage) find(PopupManager.page, SmsMessage.class, 0)).activate();
		assertTrue(text(PopupManager.page).startsWith("Not paid"));
		Thread.sleep(300);
		assertTrue(Harness.output.toString().indexOf("anchor=buy") < 0);
		PopupManager.dismiss();
	}

	@Test
	public void c_parsingFallbacks() throws Exception
	{
		assertEquals("plain text", text(new Page("plain text", new Dialog())));
		assertEquals("On parsing error", text(new Page("<b", new Dialog())));
		// text before the first tag is ignored
		assertEquals("x", text(new Page("y> <body>x</body>", new Dialog())));
		// a select without options builds and paints an empty panel
		Page p = new Page("<body><select name=\"s\"></select></body>", new Dialog());
		find(p, OptionItem.class, 0).paint(javax.microedition.lcdui.Image.createImage(50, 30).getGraphics());
		// a size that is not a number: the popup shows the error page too
		PopupManager.showNotice("<body><input name=\"a\" w=\"wide\" /></body>");
		assertEquals("On parsing error", text(PopupManager.page));
		PopupManager.dismiss();
	}

	@Test
	public void d_sizesInPercent() throws Exception
	{
		Dialog d = new Dialog();
		Page p = new Page("<body><input name=\"a\" w=\"50%\" /><table w=100;><tr><td w=33%;>x</td></tr></table></body>", d);
		assertEquals(d.computeWidth(0) / 2, find(p, TextInput.class, 0).bounds.width);
		assertEquals(100, find(p, Element.class, 1).bounds.width);
		assertEquals(33, find(p, Element.class, 3).bounds.width);
		p = new Page("<body max_w=\"100\"><div w=50%;>x</div></body>", d);
		assertEquals(50, find(p, Block.class, 0).bounds.width);
	}

	@Test
	public void e_keysMoveFocusInOrder() throws Exception
	{
		PopupManager.showNotice("<body><a href=\"1\">one</a><br /><a href=\"2\">two</a> <a href=\"3\">three</a>"
				+ "<br /><a href=\"4\">four</a></body>");
		assertEquals("one", focused());
		int[] keys = { Canvas.DOWN, Canvas.DOWN, Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT };
		String[] expected = { "two", "four", "two", "three", "four", "three" };
		for (int i = 0; i < keys.length; i++)
		{
			key(keys[i]);
			assertEquals(expected[i], focused());
		}
		PopupManager.dismiss();
	}

	@Test
	public void f_lineBreaks() throws Exception
	{
		Page p = new Page("<body><b>A</b><b>B</b><br /><b>C</b><br /><br /><b>D</b><br/><b>E</b></body>", new Dialog());
		Rect a = find(p, WrappedText.class, 0).bounds, b = find(p, WrappedText.class, 1).bounds;
		Rect c = find(p, WrappedText.class, 2).bounds, d = find(p, WrappedText.class, 3).bounds;
		Rect e = find(p, WrappedText.class, 4).bounds;
		assertEquals(a.y, b.y);
		assertEquals(a.x + a.width, b.x);
		assertEquals(a.x, c.x);
		assertEquals(a.y + a.height, c.y);
		// two breaks in a row add a 10 pixel spacer line
		assertEquals(c.y + c.height + 10, d.y);
		// "<br/>" breaks the line as "<br />" does
		assertEquals(d.x, e.x);
		assertEquals(d.y + d.height, e.y);
	}

	private static void key(int action)
	{
		PopupManager.keyPressed(CMidlet.Canvas.getKeyCode(action));
	}

	/** Waits for the page after old (null when a page closed itself). */
	private static Page next(Page old) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (PopupManager.page == old && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(PopupManager.page == old && old != null);
		return PopupManager.page;
	}

	/** The n-th element of the page that is a type. */
	private static Element find(Page p, Class type, int n)
	{
		for (Enumeration e = p.getElements(); e.hasMoreElements();)
		{
			Object el = e.nextElement();
			if (type.isInstance(el) && n-- == 0)
				return (Element) el;
		}
		return null;
	}

	/** All texts of the page, in order. */
	private static String text(Page p) throws Exception
	{
		assertNotNull(p);
		Field f = WrappedText.class.getDeclaredField("text");
		f.setAccessible(true);
		StringBuffer b = new StringBuffer();
		for (Enumeration e = p.getElements(); e.hasMoreElements();)
		{
			Object el = e.nextElement();
			if (el instanceof WrappedText)
				b.append(f.get(el));
		}
		return b.toString();
	}

	/** The text of the focusable element under the cursor, as PopupManager frames it. */
	private static String focused() throws Exception
	{
		Page p = PopupManager.page;
		Vector hits = new Vector();
		for (Enumeration e = p.getElements(); e.hasMoreElements();)
		{
			Element el = (Element) e.nextElement();
			if (el instanceof Focusable && el.bounds.containsPoint(p.cursor.x - p.view.x, p.cursor.y - p.view.y))
				hits.addElement(el);
		}
		assertEquals(1, hits.size());
		Field f = WrappedText.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(hits.elementAt(0));
	}
}
