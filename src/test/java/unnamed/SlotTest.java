/*
 * Checks the action slots of WorldView. The first test waits for the harness to send slots for the
 * game scene, uses slot 10 on the player, and counts its sends in the harness output against the
 * 400 ms cooldown. The other tests drive applyCommands on new scenes. There, "|" separates
 * commands, slots are filled from index 10, repeated sources are skipped, "#" sets counts and "-"
 * forms remove slots. The slots array is private and is reached by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import main.Harness;

/** Action slots: a slot from the stand-in is used, then the slot command rules. */
public class SlotTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("demo");
	}

	private static Slot[] slots(WorldView v) throws Exception
	{
		// slots is a private field of WorldView, read through reflection.
		Field f = WorldView.class.getDeclaredField("slots");
		f.setAccessible(true);
		return (Slot[]) f.get(v);
	}

	private static int uses()
	{
		// Counts every "slot action code=5" in the output; searching again from i + 1 counts each
		// occurrence once.
		String out = Harness.output.toString();
		int n = 0;
		for (int i = out.indexOf("slot action code=5"); i >= 0; i = out.indexOf("slot action code=5", i + 1))
			n++;
		return n;
	}

	private static void waitCount(Slot s, int count) throws Exception
	{
		// Waits up to 10 seconds for the count the harness sends back, then asserts it.
		long end = System.currentTimeMillis() + 10000;
		while (s.count != count && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(count, s.count);
	}

	@Test
	public void slotFromTheStandInSendsItsActionAndShowsTheCount() throws Exception
	{
		assertTrue(Harness.waitFor("sent 21 slots game", 10000));
		long end = System.currentTimeMillis() + 10000;
		WorldView game = GameManager.getScene("game");
		// Loops until the scene exists, slot 10 is filled and the player object is known, or 10
		// seconds pass.
		while ((game == null || slots(game)[10] == null || game.playerObject == null) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			game = GameManager.getScene("game");
		}
		Slot fire = slots(game)[10];
		assertEquals(5, fire.actionCode);
		assertEquals("shot", fire.getActionText());
		assertEquals(400, fire.cooldown);

		game.activateObject(game.playerObject, false);
		game.activateObject(game.playerObject, false); // within the 400 ms cooldown: nothing sent
		// Taken after both activations, so 500 ms from here is past the 400 ms cooldown of the
		// first send.
		long first = System.currentTimeMillis();
		assertTrue(Harness.waitFor("recv 7 slot action code=5 text=\"shot\"", 10000));
		waitCount(fire, 1); // the answer "#10 1"
		// Waits out the rest of the 500 ms, so a second send within the cooldown would already be
		// in the output.
		Thread.sleep(Math.max(0, first + 500 - System.currentTimeMillis()));
		assertEquals(1, uses());
		// Once the cooldown is over, one more activation sends again, and the answer raises the
		// count to 2.
		game.activateObject(game.playerObject, false);
		waitCount(fire, 2);
		assertEquals(2, uses());
	}

	@Test
	public void commandsAddUniqueSlotsFromIndex10SetCountsAndClear() throws Exception
	{
		WorldView v = new WorldView("rules");
		Slot[] s = slots(v);
		// The repeat of "g1 3 - - a" in either list is not added again. The sources fill 10, 11
		// and 12 in order, and the fourth goes to 15 by its index field.
		v.applyCommands("+g1 3 - - a|g1 3 - - a|g2 4 - - b", 0);
		v.applyCommands("g1 3 - - a|g1 6 - - c|g2 7 - - d - - - 5", 0);
		assertEquals("g1 3 - - a", s[10].source);
		assertEquals("g2 4 - - b", s[11].source);
		assertEquals(6, s[12].actionCode);
		assertEquals(7, s[15].actionCode); // index field 5 counts from 10
		assertNull(s[13]);
		// 13 is the first empty slot at or after 10.
		assertEquals(13, v.findFreeSlot(10));

		// "#11 7" sets slot 11's count; "#14 3" on the empty slot 14 leaves it empty.
		v.applyCommands("#11 7|#14 3", 0);
		assertEquals(7, s[11].count);
		assertNull(s[14]);

		// Removes the g1 slots at 10 and 12 and keeps the g2 slots at 11 and 15.
		v.applyCommands("-*g1", 0);
		assertNull(s[10]);
		assertNull(s[12]);
		assertNotNull(s[11]);
		assertNotNull(s[15]);

		// With 10 as the second argument, "-5" removes slot 15 and leaves 11.
		v.applyCommands("-5", 10);
		assertNull(s[15]);
		assertNotNull(s[11]);
		v.applyCommands("x 8 - - e - - - 2", 0);
		// Index field 2 put the new slot at 12; "-*" with 12 clears that slot and keeps 11.
		v.applyCommands("-*", 12);
		assertNotNull(s[11]);
		assertNull(s[12]);
		v.applyCommands("-*", 0);
		assertEquals(10, v.findFreeSlot(10));
	}

	@Test
	public void cyclingSelectsTheNextSlot() throws Exception
	{
		WorldView v = new WorldView("cycle");
		// The three slots take 10, 11 and 12 with action codes 1, 2 and 3; cycleSlot returns the
		// code of the slot it selects next.
		v.applyCommands("a 1 - - x|b 2 - - y|c 3 - - z", 0);
		// the last added slot (12) is selected; the next one wraps round to 10
		assertEquals(1, v.cycleSlot());
		assertEquals(2, v.cycleSlot());
		assertEquals(3, v.cycleSlot());
	}
}
