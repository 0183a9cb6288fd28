/*
 * End-to-end tests of the world scene. They start the demo once, then drive the game as a player
 * would: through MainCanvas.keyState, canvas pointer calls, packets pushed into the network
 * receive queue, and direct calls. Results are read from sprite fields, painted pixels and the log
 * lines collected in Harness.output. JUnit runs the methods in name order (a, b, c, …), not in
 * source order. Later tests rely on the state earlier ones leave behind, such as the player's
 * position, the input mode and the attached objects.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CMidlet;
import main.Harness;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world: show, move, touch, select, scene commands, body parts and stats, against the stand-in's world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
	/**
	 * The world scene, looked up once in start and shared by every test; nothing resets it between
	 * tests.
	 */
	static WorldView game;

	interface Check
	{
		boolean ok();
	}

	/**
	 * Polls every 20 ms until the check passes or ms runs out. The final assertTrue checks once
	 * more, so a condition still false at the deadline fails the calling test.
	 */
	static void waitUntil(Check c, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!c.ok() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(c.ok());
	}

	/** The object's x once it has kept still for half a second (at most 10 s). */
	static int settledX(Sprite s) throws InterruptedException
	{
		int x = s.getX();
		// 20 rounds of 500 ms give the 10 s limit; a reading equal to the one half a second
		// earlier counts as settled.
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(500);
			if (s.getX() == x)
				return x;
			x = s.getX();
		}
		throw new AssertionError("still moving at " + x);
	}

	static Sprite obj(int id)
	{
		return game.getObjectById(id);
	}

	/** The world shows (main menu over it) and fire on the menu's selected Play button closes the menu. */
	@BeforeClass
	public static void start() throws Exception
	{
		Harness.start("demo");
		game = GameManager.getScene("game");
		// Loading can take long, so this waits up to 20 s for the world to sit under the first
		// screen.
		waitUntil(new Check() { public boolean ok() { return GameManager.currentScreen.nextSibling == game; } }, 20000);
		PopupManager.dismiss();
		// The key state stays 2048 after this method; later tests overwrite it before they walk or
		// act.
		MainCanvas.keyState = 2048;
		waitUntil(new Check() { public boolean ok() { return GameManager.currentScreen == game; } }, 5000);
	}

	/** A GOT_COMMAND packet as channel 1 delivers it; the game thread handles it. */
	static void command(String scene, String command) throws Exception
	{
		packet(GameManager.GOT_COMMAND, scene, new Object[] { command });
	}

	/** A game packet as channel 1 delivers it: id, scene, then ints (Integer) and strings. */
	static void packet(int id, String scene, Object[] fields) throws Exception
	{
		DataReader p = new DataReader();
		p.beginPacket();
		p.writeInt(id);
		p.writeString(scene);
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] instanceof Integer)
				p.writeInt(((Integer) fields[i]).intValue());
			else
				p.writeString((String) fields[i]);
		}
		p.endPacket();
		// The leading four bytes of the built buffer are dropped, so r starts at the packet id.
		byte[] body = new byte[p.length - 4];
		System.arraycopy(p.data, 4, body, 0, body.length);
		DataReader r = new DataReader();
		r.setData(body);
		// The private static queues are reached by reflection; element 1 is channel 1. The game
		// thread takes the reader in its own time, so callers must wait for its effect.
		Field queues = NetworkSender.class.getDeclaredField("receiveQueues");
		queues.setAccessible(true);
		((Vector[]) queues.get(null))[1].addElement(r);
	}

	/** Object or view data: Integer values as ints, Short values as shorts. */
	static byte[] data(Object... values) throws IOException
	{
		// Big-endian: a Short adds 2 bytes, an Integer 4, so data(2, 1, 14) is 12 bytes. Any other
		// type throws ClassCastException.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] instanceof Short)
				out.writeShort(((Short) values[i]).intValue());
			else
				out.writeInt(((Integer) values[i]).intValue());
		}
		return b.toByteArray();
	}

	static void paintFor(AnimatedView v, Graphics g, int times) throws InterruptedException
	{
		for (int i = 0; i < times; i++, Thread.sleep(30)) // each longer than a frame (10 ms)
			v.paint(g, 0, 0, 0, 0);
	}

	@Test
	public void a_statsReachTheServerWithTheObjectCount() throws Exception
	{
		// Only output written after this point is searched, so a stats line from before the test
		// cannot match.
		int from = Harness.output.length();
		long end = System.currentTimeMillis() + 12000;
		Matcher m = Pattern.compile("recv 13 stats code=\\d+ text=\"free=\\d+ objects=(\\d+)\"").matcher("");
		// reset rescans the whole tail on each pass, and find takes the first stats line in it.
		while (!m.reset(Harness.output.substring(from)).find())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertEquals(GameManager.getTotalObjectCount(), Integer.parseInt(m.group(1)));
	}

	@Test
	public void e_worldObjectsAreLoadedAndPainted() throws Exception
	{
		// Pairs of object id and the objectIndex expected for it: 1004 has 10, 1005 has 11, and so
		// on.
		int[] kinds = { 1004, 10, 1005, 11, 1006, 12, 1007, 14, 1013, 13 };
		for (int i = 0; i < kinds.length; i += 2)
		{
			Sprite s = obj(kinds[i]);
			assertEquals(kinds[i + 1], s.objectIndex);
			assertTrue(s.initialized && s.allViewsReady());
		}
		Sprite player = obj(1004);
		assertSame(player, game.playerObject);
		Image image = Image.createImage(MainCanvas.width, MainCanvas.height);
		CMidlet.Canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		// World coordinates minus the view scroll give canvas pixels; the pixel 14 above the
		// player's y is sampled, and the mask ignores alpha.
		image.getRGB(rgb, 0, 1, player.getX() - game.viewX, player.getY() - 14 - game.viewY, 1, 1);
		assertEquals(0x20c020, rgb[0] & 0xffffff); // the player's standing image
	}

	@Test
	public void b_addedTextIsDrawnAtTheObject() throws Exception
	{
		Sprite rock = obj(1005);
		packet(GameManager.GOT_ADD_TEXT, "game", new Object[] { new Integer(1005), "Heavy" });
		Image image = Image.createImage(MainCanvas.width, MainCanvas.height);
		int[] rgb = new int[40 * 12];
		boolean drawn = false;
		// the game thread paints too, and may draw the placed label first: paint until ours has it
		for (long end = System.currentTimeMillis() + 5000; !drawn && System.currentTimeMillis() < end; Thread.sleep(20))
		{
			CMidlet.Canvas.paint(image.getGraphics());
			// A 40×12 box starting 20 left of the rock's x and at its y, which holds the centred
			// label.
			image.getRGB(rgb, 0, 40, rock.getX() - game.viewX - 20, rock.getY() - game.viewY, 40, 12);
			for (int i = 0; i < rgb.length; i++)
				drawn |= (rgb[i] & 0xffffff) == 0xffffff; // the label's white text, centred under the object
		}
		assertTrue(drawn);
	}

	@Test
	public void d_objectAndSequenceDataLoadAndPlay() throws Exception
	{
		assertNotNull(ResourceManager.loadImage("img_14")); // an image of the cache
		// an object with views but no offsets (tag 4) still gets its view
		Sprite s = new Sprite(); // in no scene
		Resource obj = new Resource("obj_7100");
		// Reads as tag 2 with one int, 14 (the object's view list), then tag 3 with one int, 17.
		obj.setData(data(2, 1, 14, 3, 1, 17));
		s.loadFrom(obj);
		assertEquals(1, s.views.size());

		// three frames and one offset pair: the frames without a pair take the first
		AnimatedView v = new AnimatedView(7101);
		v.setOwner(s);
		v.frameIndex = 17; // shown in any state
		Resource view = new Resource("view_7101");
		// The two Short values are written as 2 bytes each among the 4-byte ints.
		view.setData(data(6, 8, 8, 3, 14, 15, 14, 9, 2, (short) -12, (short) -18, 10, 3, 10, 10, 10));
		v.loadView(view);
		assertTrue(v.loaded);
		assertEquals(-12, v.frameX[2]);
		assertEquals(-18, v.frameY[2]);

		// loop mode 1 plays once, stays on the last frame and tells the owner once (state 0)
		Graphics g = Image.createImage(20, 20).getGraphics();
		// State 5 is a marker: a change to 0 proves the view told its owner.
		s.initialized = true;
		s.state = 5;
		v.setLoopMode(1);
		paintFor(v, g, 6);
		// Six paints take the three frames to the last one, index 2, where it stays.
		assertEquals(2, v.seqInd);
		assertEquals(0, s.state);
		// After the marker is restored, three more paints leave it alone, so the owner is told
		// just once.
		s.state = 5;
		paintFor(v, g, 3);
		assertEquals(5, s.state);
		// any other mode runs past the end once and draws nothing
		v.setLoopMode(0);
		paintFor(v, g, 6);
		// 3 is one past the last frame index.
		assertEquals(3, v.seqInd);
	}

	@Test
	public void c_nestedViewsAndWrappedLabels() throws Exception
	{
		Sprite s = new Sprite();
		s.initialized = true;
		AnimatedView unsorted = new AnimatedView(1), sorted = new AnimatedView(2), parent = new AnimatedView(3);
		sorted.setOwner(s);
		parent.addChild(unsorted);
		parent.addSorted(sorted);
		// The plain addChild files the view in children[1].
		assertTrue(parent.children[1].contains(unsorted));
		// a layer that holds a view without an owner still paints
		Image image = Image.createImage(100, 60);
		Graphics g = image.getGraphics();
		ViewList layer = new ViewList(2);
		layer.screen = game;
		layer.add(unsorted);
		// Passes if painting throws nothing, since unsorted has no owner.
		layer.paint(g, 0, 0, 0, 0);

		// wrapped labels: their own lines, spaced by the label's font (not the Graphics' font)
		Font small = Font.getFont(64, 0, 8);
		s.appearance = new Decoration(s);
		// "HH HH" is wider than "HH H", so it has to wrap into "HH" and "HH".
		s.appearance.wrapWidth = small.stringWidth("HH H");
		s.addLabel("HH HH", 10, 5, Graphics.TOP | Graphics.LEFT);
		Sprite other = new Sprite();
		other.initialized = true;
		// Sharing the appearance gives the other label the same wrap width.
		other.appearance = s.appearance;
		other.addLabel("HH HJ", 10, 5, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x0000ff);
		g.fillRect(0, 0, 100, 60);
		// A large font on the Graphics would change the line step if the label used it, which the
		// check below would catch.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
		((AnimatedView) s.views.elementAt(0)).paint(g, 0, 0, 0, 0);
		AnimatedView otherLabel = (AnimatedView) other.views.elementAt(0);
		otherLabel.paint(Image.createImage(100, 60).getGraphics(), 0, 0, 0, 0);
		Field lines = AnimatedView.class.getDeclaredField("lines");
		lines.setAccessible(true);
		assertEquals("HJ", ((String[]) lines.get(otherLabel))[1]);
		int[] rgb = new int[100];
		int first = -1, second = -1;
		boolean gap = false;
		// first is the first row holding white; gap turns true at the first row without white
		// after it; second is the next row holding white.
		for (int y = 0; y < 60 && second < 0; y++)
		{
			image.getRGB(rgb, 0, 100, 0, y, 100, 1);
			boolean white = false;
			for (int x = 0; x < 100; x++)
				white |= (rgb[x] & 0xffffff) == 0xffffff;
			if (white && first < 0)
				first = y;
			else if (white && gap)
				second = y;
			gap |= first >= 0 && !white;
		}
		// The step between the two lines is the small font's height plus 2.
		assertEquals(small.getHeight() + 2, second - first);
	}

	@Test
	public void f_rightKeyWalksThePlayerUntilTheRock() throws Exception
	{
		final Sprite player = obj(1004);
		final int x0 = player.getX();
		MainCanvas.keyState = MainCanvas.keyRight;
		waitUntil(new Check() { public boolean ok() { return player.getX() > x0 + 5; } }, 5000);
		assertEquals(21, player.state); // walking right
		int x = settledX(player);
		MainCanvas.keyState = 0;
		assertTrue(x + 8 <= obj(1005).getX() - 20); // feet right edge before the rock's left edge
		// Leaves time for the client to send its position and for the server to log it.
		Thread.sleep(400);
		Matcher m = Pattern.compile("player 1004 at (\\d+),").matcher(Harness.output.toString());
		int sent = 0;
		// The last match wins, so sent is the most recently reported x.
		while (m.find())
			sent = Integer.parseInt(m.group(1));
		assertTrue(sent > x0);
	}

	@Test
	public void g_aPressOnTheChatThatSlidesOntoAnObjectIsDropped() throws Exception
	{
		assertTrue(WorldView.getChatPanel().contains(20, 12)); // the chat panel at the top
		Sprite rock = obj(1005);
		// World to screen: subtract the view scroll, add the scene's offset on the canvas.
		int sx = rock.getCenterX() - game.viewX + game.offsetX;
		int sy = rock.getCenterY() - game.viewY + game.offsetY;
		// The drag goes from the chat panel to the rock; the test asserts nothing after, so it
		// passes unless the pointer calls throw.
		CMidlet.Canvas.pointerPressed(20, 12);
		CMidlet.Canvas.pointerDragged(sx, sy);
		CMidlet.Canvas.pointerReleased(sx, sy);
	}

	@Test
	public void h_tapOnTheChestActsAndTheAnswerOpensIt() throws Exception
	{
		final Sprite chest = obj(1006);
		int sx = chest.getCenterX() - game.viewX + game.offsetX;
		int sy = chest.getCenterY() - game.viewY + game.offsetY;
		CMidlet.Canvas.pointerPressed(sx, sy);
		CMidlet.Canvas.pointerReleased(sx, sy);
		// The server logs the action it received; its answer then sets the chest's state and label
		// asynchronously.
		assertTrue(Harness.waitFor("recv 8 object action code=1006", 5000));
		waitUntil(new Check() { public boolean ok() { return chest.state == 3 && "Opened 1".equals(label(chest)); } }, 5000);
	}

	static String label(Sprite s)
	{
		// Returns the text of the first kind-11 view, or null when the sprite has none.
		for (int i = 0; i < s.views.size(); i++)
			if (((AnimatedView) s.views.elementAt(i)).kind == 11)
				return ((AnimatedView) s.views.elementAt(i)).text;
		return null;
	}

	@Test
	public void i_selectionMovesBetweenObjectsAndFireActs() throws Exception
	{
		game.setState(1);
		assertEquals(2, game.inputMode);
		assertSame(obj(1005), game.selectedObject); // nearest to the player
		// Each step must find a neighbour; the order 3, 0, 2 visits the sign, the chest, then the
		// avatar.
		assertTrue(game.selectNeighbor(3));
		assertSame(obj(1013), game.selectedObject);
		assertTrue(game.selectNeighbor(0));
		assertSame(obj(1006), game.selectedObject);
		assertTrue(game.selectNeighbor(2));
		assertSame(obj(1007), game.selectedObject);
		// Fire acts on the selected object, 1007, and afterwards the input mode returns to 1.
		MainCanvas.keyState = 2048;
		assertTrue(Harness.waitFor("recv 8 object action code=1007", 5000));
		waitUntil(new Check() { public boolean ok() { return game.inputMode == 1; } }, 2000);
	}

	@Test
	public void j_sceneCommandsTimerAttachAndWorldChain() throws Exception
	{
		final Sprite sign = obj(1013);
		long t = System.currentTimeMillis();
		// Commands are separated by '|'; the timer runs status 1013 3 after 600 ms, which the
		// elapsed-time check confirms.
		command("game", "|killtimer t1|status 1013 0|timer j8 600 0 status 1013 3"); // t1: the stand-in's
		waitUntil(new Check() { public boolean ok() { return sign.state == 0; } }, 2000);
		waitUntil(new Check() { public boolean ok() { return sign.state == 3; } }, 3000);
		assertTrue(System.currentTimeMillis() - t >= 600);

		final Sprite player = obj(1004);
		// 1020 is attached to the player at offset 0, -40 and must then follow the walk left.
		command("game", "|add 1020 3 0 0|attach 1020 1004 0 -40 1");
		waitUntil(new Check() { public boolean ok() { return obj(1020) != null && obj(1020).parent == player; } }, 3000);
		final int x0 = player.getX();
		MainCanvas.keyState = MainCanvas.keyLeft;
		waitUntil(new Check() { public boolean ok() { return player.getX() < x0 - 10; } }, 5000);
		MainCanvas.keyState = 0;
		assertEquals(settledX(player), obj(1020).getX());
		assertEquals(player.getY() - 40, obj(1020).getY());

		// showworld puts the main menu over the world; closeworld brings the world back as the
		// current screen.
		command("mainmenu", "showworld mainmenu");
		waitUntil(new Check() { public boolean ok() { return GameManager.currentScreen == GameManager.getScene("mainmenu"); } }, 3000);
		assertSame(game, GameManager.currentScreen.nextSibling);
		command("mainmenu", "closeworld");
		waitUntil(new Check() { public boolean ok() { return GameManager.currentScreen == game; } }, 3000);
	}

	@Test
	public void k_bodyPartsAttachAndFollowTheAvatar() throws Exception
	{
		final Sprite avatar = obj(1007);
		for (int id = 1008; id <= 1010; id++)
		{
			final Sprite part = obj(id);
			waitUntil(new Check() { public boolean ok() { return part.parent == avatar; } }, 5000);
			assertNotNull(part.script);
		}
		Thread.sleep(2500); // an earlier walk ends
		final int x0 = avatar.getX();
		// Called on the test thread, with no packet involved.
		GameManager.handleObjectAction(avatar);
		waitUntil(new Check() { public boolean ok() { return Math.abs(avatar.getX() - x0) > 20; } }, 5000);
		// 1009 is not checked for its pose, only for its position below.
		int pose = avatar.state; // walking (5-8), shown by every part
		assertTrue(pose >= 5 && pose <= 8);
		assertEquals(pose, obj(1008).state);
		assertEquals(pose, obj(1010).state);
		settledX(avatar);
		for (int id = 1008; id <= 1010; id++)
		{
			// Once the walk ends, each part sits at exactly the avatar's coordinates.
			assertEquals(avatar.getX(), obj(id).getX());
			assertEquals(avatar.getY(), obj(id).getY());
		}
	}
}
