/*
 * Starts MicroEmulator once per JVM with in-memory record stores and the test class path, takes
 * the running Global and shortens its frame delay to 10 ms. Every helper keeps in step with the
 * game thread by watching loop.currentTime change rather than sleeping a fixed time. press waits
 * two frames per key so that a whole frame has read it. newGame, play, build, days and the
 * hurricane helpers are built from these, so tests reach each state by keys as a player would.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per run in MicroEmulator without a window, as the phone
 * does, presses its keys and waits for the game thread to act on them.
 */
public class Phone {

	/** A random source whose every draw is value. At 255 no draw falls under a disaster chance. */
	public static class Dice extends Random {
		/**
		 * Only the no-argument nextInt is overridden; nextInt(bound) and the other Random draws
		 * still come from Random's own sequence.
		 */
		public int value;

		public Dice(int value) {
			this.value = value;
		}

		public int nextInt() {
			return value;
		}
	}

	/**
	 * This field is shared by every test class in the JVM, so GlobalTest and RulesTest work on the
	 * same MIDlet.
	 */
	private static Global game;
	/** The screens shown from the first start until the main menu, in order, and when. */
	public static final List<Integer> opening = new ArrayList<Integer>();
	public static final List<Long> shownAt = new ArrayList<Long>();

	public static synchronized Global start() throws Exception {
		// Only the first call starts the emulator; later calls return the same game.
		if (game == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Global"});
			game = (Global) MIDletBridge.getCurrentMIDlet();
			game.loop.frameDelay = 10;
			// Polls every 5 ms for up to 30 s. A screenState is recorded only when it differs from
			// the last entry, with the time it was first seen. On screen 4 it waits two frames for
			// the menu to be drawn. If screen 4 never comes, the loop simply ends.
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				int screen = game.canvas.screenState;
				if (opening.isEmpty() || opening.get(opening.size() - 1) != screen) {
					opening.add(screen);
					shownAt.add(System.currentTimeMillis());
				}
				if (screen == 4) {
					frames(game, 2);
					break;
				}
				Thread.sleep(5);
			}
		}
		return game;
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// Throwing AssertionError makes JUnit report a timeout as a test failure that
				// names what was awaited.
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(2);
		}
	}

	/** Waits until the game thread has started n more frames. */
	public static void frames(Global g, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Each change of currentTime counts as one started frame.
			final long frame = g.loop.currentTime;
			waitFor("a frame", () -> g.loop.currentTime != frame, 2000);
		}
	}

	/** Presses a key and waits until the frame that reads it has run. */
	public static void press(Global g, int... keys) throws InterruptedException {
		for (int key : keys) {
			g.canvas.keyPressed(key);
			// A key can land during a frame that has already read input, so the second frame is
			// the one sure to see it.
			frames(g, 2);
		}
	}

	/** Waits until the screen is shown and drawn. */
	public static void screen(Global g, int screenState) throws InterruptedException {
		waitFor("screen " + screenState, () -> g.canvas.screenState == screenState, 10000);
		frames(g, 2);
	}

	/** From the main menu's New game to the region's intro message; the map comes from seed 1. */
	public static void newGame(Global g, int region) throws InterruptedException {
		// Moves the selection to item 1 by ups or downs, opens it, then moves to the region.
		// Random(1) is set just before the 53 that generates the map.
		g.canvas.openMainMenu();
		frames(g, 3);
		while (g.canvas.selectedItem != 1) {
			press(g, g.canvas.selectedItem < 1 ? 56 : 50);
		}
		press(g, 53);
		while (g.canvas.selectedItem != region) {
			press(g, g.canvas.selectedItem < region ? 56 : 50);
		}
		g.canvas.random = new Random(1);
		press(g, 53);
		screen(g, 3);
	}

	/**
	 * A new game in the north, in play on the map under calm weather, with the cleared land
	 * around the start cell (32, 32) made plain land, so that every test builds on the same site.
	 */
	public static void play(Global g) throws InterruptedException {
		newGame(g, 0);
		// Dice(255) keeps disasters away. Every unfogged cell of the 7 × 7 square from 29 to 35
		// except the start becomes cell 1 with data 0.
		g.canvas.random = new Dice(255);
		for (int row = 29; row <= 35; row++) {
			for (int col = 29; col <= 35; col++) {
				if ((g.map.cellFlags[row][col] & 1) == 0 && (row != 32 || col != 32)) {
					g.map.cells[row][col] = 1;
					g.map.cellData[row][col] = 0;
				}
			}
		}
		press(g, 53);
		screen(g, 1);
	}

	/** Moves the cursor by keys to the cell, opens the chooser there and builds the type. */
	public static void build(Global g, int col, int row, int type) throws InterruptedException {
		// At most 8 steps per axis: 51 and 55 step the column, 49 and 57 the row. A target farther
		// away, or one behind fog, leaves the build at wherever the cursor stopped.
		for (int i = 0; i < 8 && g.canvas.cursorCol != col; i++) {
			press(g, g.canvas.cursorCol < col ? 51 : 55);
		}
		for (int i = 0; i < 8 && g.canvas.cursorRow != row; i++) {
			press(g, g.canvas.cursorRow < row ? 49 : 57);
		}
		press(g, 53);
		for (int i = 0; i < 17 && g.canvas.buildType != type; i++) {
			press(g, g.canvas.buildType < type ? 54 : 52);
		}
		press(g, 53);
	}

	public static void days(Global g, int n) throws InterruptedException {
		// Allows 5 seconds per day, and >= accepts a day count that has gone past the target.
		int day = g.canvas.dayCount + n;
		waitFor("day " + day, () -> g.canvas.dayCount >= day, n * 5000L);
	}

	/** A hurricane set down just beside the cell, which it reaches on the next frame. */
	public static void hurricane(Global g, int col, int row) {
		// Positions are in pixels: for column 33 and row 32 this gives x = 738 and y = 714. The
		// zero drift keeps the hurricane from wandering off.
		g.canvas.hurricaneX = col * 22 + 12;
		g.canvas.hurricaneY = row * 22 + 10;
		g.canvas.driftX = 0;
		g.canvas.driftY = 0;
		g.canvas.hurricaneOverLand = false;
		g.canvas.hurricaneActive = true;
	}

	public static void hurricaneOnStart(Global g) throws InterruptedException {
		hurricane(g, 32, 32);
		// Screen 3 is where the game-over message appears when the start cell is struck.
		screen(g, 3);
	}
}
