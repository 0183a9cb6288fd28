/*
 * Checks the world rules in a shared scene named "rules": edge collision in moveAdjacent, tick
 * order in acceptTick, neighbour selection, command lists, server sync, double taps and the
 * removal of dead body parts. add() places a sprite that is already initialized, with a
 * Decoration, and it can be clicked only when touchRegion is 0. Each test uses its own object ids,
 * so sprites left in the scene by other tests do not take part. player() places a fixed rock and a
 * player one pixel to its left, then lets moveAdjacent correct the requested move.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the world jobs rest on: collision, tick order, selection order, scene commands. */
public class WorldRulesTest
{
	private final WorldView scene = GameManager.getOrCreateScene("rules", true);

	/**
	 * A touchRegion of -1 marks the sprite as not clickable, which selectNeighbor relies on.
	 */
	private Sprite add(int id, int x, int y, boolean clickable)
	{
		Sprite s = GameManager.createObject(scene, id, 0, x, y, 0);
		s.initialized = true;
		s.appearance = new Decoration(s);
		s.appearance.touchRegion = clickable ? 0 : -1;
		return s;
	}

	/**
	 * A closed outline: the first corner is repeated as the fifth point.
	 */
	private static Polygon box(int left, int top, int right, int bottom)
	{
		Polygon p = new Polygon();
		p.setPoints(new int[] { left, right, right, left, left }, new int[] { top, top, bottom, bottom, top });
		return p;
	}

	/** The stand-in's rock (fixed, box 40x24 above its position) and the player's feet (16x6) left of it. */
	private Sprite player(double moveX, double moveY)
	{
		// The rock's box spans x 130 to 170 and y 126 to 150. The paused flag is what the helper's
		// comment calls fixed.
		Sprite rock = add(5005, 150, 150, false);
		rock.paused = true;
		rock.shapes = box(-20, -24, 20, 0);
		// The feet span x 113 to 129, one pixel left of the rock, and overlap its rows 144 to 150.
		Sprite player = add(5004, 121, 150, false);
		player.shapes = box(-8, -6, 8, 0);
		player.moveX = moveX;
		player.moveY = moveY;
		// Velocity is 20 times the move, so the checks can see it being changed together with the
		// move.
		player.velX = (float) (moveX * 20);
		player.velY = (float) (moveY * 20);
		scene.moveAdjacent(player, moveX, moveY, 0);
		return player;
	}

	@Test
	public void aMoveStraightIntoAnEdgeStops()
	{
		Sprite p = player(5, 0);
		assertEquals(0.0, p.moveX, 0);
		assertEquals(0.0, p.moveY, 0);
	}

	@Test
	public void aSlantedMoveSlidesAlongTheEdgeKeepingItsLength()
	{
		// The move (5, -3) has length √34, about 5.83. The blocked x part is dropped, and y
		// carries the full length upward.
		Sprite p = player(5, -3);
		assertEquals(0.0, p.moveX, 0);
		assertEquals(-Math.sqrt(34), p.moveY, 1e-4);
		assertEquals(0.0, p.velX, 0);
		assertTrue(p.velY < 0);
	}

	@Test
	public void aMoveAwayIsLeftAlone()
	{
		Sprite p = player(-5, 0);
		assertEquals(-5.0, p.moveX, 0);
	}

	@Test
	public void newerTicksPassStaleAreDroppedFarOlderRestart()
	{
		// 5000 is accepted; the equal 5000 and 1200, which is 3800 below, are refused; 5001 is
		// newer.
		Sprite s = new Sprite();
		assertTrue(s.acceptTick(5000));
		assertFalse(s.acceptTick(5000));
		assertFalse(s.acceptTick(1200)); // within 4000 below: stale
		assertTrue(s.acceptTick(5001));
		assertTrue(s.acceptTick(900)); // more than 4000 below: the server restarted
		assertTrue(s.acceptTick(1000));
		assertFalse(s.acceptTick(950));
		// 0 is only 1000 below the last tick of 1000 and is accepted all the same.
		assertTrue(s.acceptTick(0));
	}

	@Test
	public void selectNeighborPicksTheBestAlignedClickableObjectOnThatSide()
	{
		// From a, the object below is at distance 100 and on the axis. 6002 is at distance 50 but
		// 37 degrees off, and it loses.
		Sprite a = add(6000, 100, 100, true);
		Sprite below = add(6001, 100, 200, true);
		add(6002, 130, 140, true); // nearer, but 37 degrees off the axis
		add(6003, 100, 150, false); // not clickable
		Sprite up = add(6004, 100, 0, true);
		Sprite right = add(6005, 200, 100, true);
		Sprite left = add(6006, 0, 100, true);
		// Directions 0 to 3 mean down, up, right and left, in the order of this array.
		Sprite[] expected = { below, up, right, left };
		for (int direction = 0; direction < 4; direction++)
		{
			// Reset before each direction, so every search starts from a.
			scene.selectedObject = a;
			assertTrue(scene.selectNeighbor(direction));
			assertSame(expected[direction], scene.selectedObject);
		}
		// A failed search returns false and leaves the current selection as it was.
		assertFalse(scene.selectNeighbor(3)); // nothing left of the leftmost
		assertSame(left, scene.selectedObject);
	}

	@Test
	public void aCommandListRunsEveryCommandInOrder()
	{
		// A leading "|" is allowed, and the unknown "bogus" command does not stop the commands
		// after it.
		scene.applyCommand("|add 7001 3 10 20|status 7001 4|bogus 1|speed 7001 x -7");
		Sprite s = scene.getObjectById(7001);
		assertNotNull(s);
		assertEquals(3, s.objectIndex);
		assertEquals(10, s.getX());
		assertEquals(20, s.getY());
		assertEquals(4, s.pendingState); // not loaded yet: applied on load
		assertEquals(0.0, s.velX, 0); // non-numeric speed leaves 0
		assertEquals(-7.0, s.velY, 0);
		// A valid speed sets the x velocity.
		scene.applyCommand("speed 7001 -25 0");
		assertEquals(-25.0, s.velX, 0);
		// attach to an object that is not there detaches; speed of one that is not there is skipped
		scene.applyCommand("|add 7002 3 0 0|attach 7001 7002 0 -5 0|attach 7001 9999 0 0 0|speed 9999 1 1");
		// The last attach names 9999, which does not exist, so s ends up with no parent.
		assertNull(s.parent);
	}

	@Test
	public void aStopFromTheServerKeepsTheCoordinateItDidNotSend()
	{
		Sprite s = add(7100, 30, 40, false);
		// x moves to 50 while y, passed as 16777215, stays at 40.
		s.syncFromServer(50, 16777215, 0, 0);
		assertEquals(50, s.getX());
		assertEquals(40, s.getY());
	}

	@Test
	public void onlyTwoQuickTapsCloseTogetherAreADoubleTap()
	{
		// Cleared so the first tap cannot pair with a tap from another test.
		WorldView.lastTapTime = 0;
		// Taps at (10,300), (300,300) and (305,302): the second is 290 pixels from the first, and
		// the third is within a few pixels of the second.
		int[] taps = { 10, 300, 300, 300, 305, 302 }; // x, y: the second is far from the first
		for (int i = 0; i < taps.length; i += 2)
		{
			scene.pointerPressed(taps[i], taps[i + 1]);
			scene.pointerReleased(taps[i], taps[i + 1]);
			// A double tap resets lastTapTime to 0, so the value shows which tap completed one.
			assertEquals(i == 4, WorldView.lastTapTime == 0); // only the third makes a double tap
		}
	}

	@Test
	public void deadPartsLeaveTheirParentAndTheRegistry()
	{
		Sprite avatar = add(8000, 0, 0, false);
		BodyPart root = new BodyPart(avatar, "main", false);
		EntityRegistry.register(avatar, root);
		String[] names = { "body", "arm", "head" };
		BodyPart[] parts = new BodyPart[3];
		for (int i = 0; i < 3; i++)
		{
			parts[i] = new BodyPart(add(8001 + i, 0, 0, false), names[i], false);
			root.addChild(parts[i]);
		}
		// Only the first part's owner dies; update must remove it and move the other two down one
		// place.
		parts[0].owner.dead = true;
		EntityRegistry.update();
		assertSame(parts[1], root.children[0]);
		assertSame(parts[2], root.children[1]);
		assertNull(root.children[2]);
		// Once the avatar itself is dead, update drops its entry from the registry.
		avatar.dead = true;
		EntityRegistry.update();
		assertFalse(EntityRegistry.registry.containsKey(avatar));
	}
}
