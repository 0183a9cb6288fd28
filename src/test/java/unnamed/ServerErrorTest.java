package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Enumeration;

import org.junit.Test;

import main.Harness;

/** A handshake the server refuses (packet 11) ends as the error text on screen. */
public class ServerErrorTest
{
	@Test
	public void refusedHandshakeShowsTheServerErrorText() throws Exception
	{
		Harness.start("nope");
		assertTrue(Harness.waitFor("sent 11 refused: Unknown project: nope", 10000));
		long end = System.currentTimeMillis() + 5000;
		while (shownText().indexOf("Unknown project: nope") < 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(shownText(), shownText().indexOf("Unknown project: nope") >= 0);
	}

	/** The text of the elements of the page PopupManager shows ("" when none). */
	static String shownText() throws Exception
	{
		StringBuffer text = new StringBuffer();
		Page page = PopupManager.page;
		for (Enumeration e = page == null ? null : page.getElements(); e != null && e.hasMoreElements();)
		{
			Object element = e.nextElement();
			for (Field f : element.getClass().getDeclaredFields())
			{
				if (f.getName().equals("text") && f.getType() == String.class)
				{
					f.setAccessible(true);
					text.append(f.get(element)).append('\n');
				}
			}
		}
		return text.toString();
	}
}
