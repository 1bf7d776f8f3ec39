/*
 * Drives the one running MIDlet from end to end. The class setup starts it through Phone and keeps
 * its canvas and controller, and each test then presses keys through Phone and asserts on the
 * fields the game thread changes. All tests share that single game, so what one test leaves behind
 * is where the next one starts. NAME_ASCENDING order is what lets a01 see the first start and a11
 * end the MIDlet. Most tests begin with Phone.play to get a fresh northern game on a known site,
 * and a12 reads the score rows that a09 wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, through the running MIDlet: keys go in as the phone sends them and the game
 * thread acts on them. The tests run in name order, as the first start comes first and the exit
 * ends the MIDlet last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GlobalTest {

	/**
	 * These are static because the MIDlet is started once for the whole class; startPhone fills
	 * them before any test runs.
	 */
	static Global game;
	static GameCanvas canvas;
	static GameState state;

	@BeforeClass
	public static void startPhone() throws Exception {
		game = Phone.start();
		canvas = game.canvas;
		state = game.controller;
	}

	@Test
	public void a01FirstStartRunsTheOpeningScreensToTheMainMenu() throws Exception {
		// opening records each distinct screenState seen while Phone.start polled. The first entry
		// must be 10, and 7, 2 and 4 must follow in that order.
		assertEquals(10, (int) Phone.opening.get(0));
		int loading = Phone.opening.indexOf(7);
		int cover = Phone.opening.indexOf(2);
		int menu = Phone.opening.indexOf(4);
		assertTrue(Phone.opening.toString(), 0 < loading && loading < cover && cover < menu);
		// shownAt holds the time each opening entry was first seen, so these differences are
		// screen durations; the 100 ms margin allows for the 5 ms polling.
		assertTrue("the logo stays 1.5 s", Phone.shownAt.get(loading) - Phone.shownAt.get(0) > 1400);
		assertTrue("the cover stays 5 s", Phone.shownAt.get(menu) - Phone.shownAt.get(cover) > 4900);
		// With no save on a first start, item 0 is skipped, so both the first item and the
		// selection are 1.
		assertFalse(canvas.hasSave);
		assertEquals("Continue is hidden", 1, canvas.firstItem);
		assertEquals(1, canvas.selectedItem);

		// The left soft key on the cover goes to the main menu at once.
		canvas.openLogo();
		Phone.screen(game, 2);
		Phone.press(game, -6);
		assertEquals(4, canvas.screenState);
	}

	@Test
	public void a02MainMenuMovesWithinItsItemsAndOpensHelpAndSettings() throws Exception {
		// 50 (the 2 key) moves up and 56 (the 8 key) moves down. Up from item 1 stays at 1, and
		// four downs from 1 reach only 4, so the selection stops at both ends rather than
		// wrapping.
		Phone.press(game, 50);
		assertEquals("the hidden Continue is not selectable", 1, canvas.selectedItem);
		Phone.press(game, 56, 56, 56, 56);
		assertEquals(4, canvas.selectedItem);

		// Two ups from 4 select item 2, and 53 (the 5 key) opens it as screen 5. There 56 scrolls
		// by one lineSpacing toward negative offsets, and two ups stop at 0.
		Phone.press(game, 50, 50, 53);
		assertEquals(5, canvas.screenState);
		Phone.press(game, 56);
		assertEquals(-canvas.lineSpacing, canvas.textScroll);
		Phone.press(game, 50, 50);
		assertEquals(0, canvas.textScroll);
		// -6 returns to the menu with item 2 still selected.
		Phone.press(game, -6);
		assertEquals(4, canvas.screenState);
		assertEquals(2, canvas.selectedItem);

		// Item 3 opens submenu 1, where 53 toggles sound and -7 returns to menu 0 with item 3
		// selected; a11 later checks that sound stays off after a restart.
		Phone.press(game, 56, 53);
		assertEquals(1, canvas.menuId);
		assertTrue(canvas.soundEnabled);
		Phone.press(game, 53);
		assertFalse(canvas.soundEnabled);
		Phone.press(game, -7);
		assertEquals(0, canvas.menuId);
		assertEquals(3, canvas.selectedItem);
	}

	@Test
	public void a03NewGameGeneratesTheRegionAndShowsItsIntro() throws Exception {
		// Each row gives the glacier, sea and desert chances expected for regions 0, 1 and 2.
		int[][] chances = {{96, 48, 48}, {48, 48, 96}, {48, 96, 48}};
		for (int region = 0; region < 3; region++) {
			// newGame seeds the random source with 1 before generation, so the cells asserted
			// below are the same on every run.
			Phone.newGame(game, region);
			assertEquals(game.text.localize(canvas.menuItemLabels[2][region]), canvas.title);
			assertEquals(GameText.planetIntro[0] + " " + GameText.defenseAdvice[0][region], canvas.subtitle);
			assertEquals(chances[region][0], state.glacierChance);
			assertEquals(chances[region][1], state.seaChance);
			assertEquals(chances[region][2], state.desertChance);
		}
		// The start cell is at (32, 32), and the cursor starts there. Bit 0 of cellFlags is fog:
		// it is cleared up to three cells out except at the square's corners, and four cells out
		// it remains.
		assertEquals(60, game.map.cells[32][32]);
		assertEquals(32, canvas.cursorCol);
		assertEquals(32, canvas.cursorRow);
		assertEquals(0, game.map.cellFlags[32][35] & 1);
		assertEquals(0, game.map.cellFlags[35][34] & 1);
		assertEquals("corners stay in fog", 1, game.map.cellFlags[35][35] & 1);
		assertEquals(1, game.map.cellFlags[32][36] & 1);
		assertEquals(0, state.unitCount);
		assertEquals(10, state.resources[2]);
		assertEquals(10, state.resources[3]);
		assertEquals(1, canvas.dayCount);

		// 53 dismisses the intro and enters the map, which is screen 1 in play phase 1.
		Phone.press(game, 53);
		assertEquals(1, canvas.screenState);
		assertEquals(1, canvas.playPhase);
	}

	@Test
	public void a04CursorMovesByDigitsAndArrowsButNotIntoFog() throws Exception {
		// Each row lists a key, the expected column change and the expected row change. The rows
		// are checked in order against the cursor's position just before each press.
		Phone.play(game);
		// key, column step, row step; the arrows come in as 2, 8, 4 and 6
		int[][] moves = {{49, 0, 1}, {57, 0, -1}, {51, 1, 0}, {55, -1, 0}, {50, 1, 1}, {56, -1, -1}, {-1, 1, 1},
			{-2, -1, -1}, {52, -1, 0}, {52, 0, 1}, {-4, 0, -1}, {54, 1, 0}, {-3, -1, 0}};
		for (int[] move : moves) {
			int col = canvas.cursorCol;
			int row = canvas.cursorRow;
			Phone.press(game, move[0]);
			assertEquals("key " + move[0], col + move[1], canvas.cursorCol);
			assertEquals("key " + move[0], row + move[2], canvas.cursorRow);
		}
		// From the position the table ends at, these keys reach column 35, the last cleared
		// column. One more step right would enter fogged column 36.
		Phone.press(game, 54, 51, 51, 51);
		assertEquals(35, canvas.cursorCol);
		Phone.press(game, 51);
		assertEquals("a move into fog is refused", 35, canvas.cursorCol);
	}

	@Test
	public void a05BuildChooserPaysPlacesAndClearsFog() throws Exception {
		// 53 on the start cell opens nothing. After 51 moves to column 33, 53 opens the chooser in
		// phase 2.
		Phone.play(game);
		Phone.press(game, 53);
		assertEquals("no building on the start cell", 1, canvas.playPhase);
		Phone.press(game, 51, 53);
		assertEquals(2, canvas.playPhase);
		// Seventeen steps right stop at type 16 and sixteen steps left return to 0, so buildType
		// is held within 0 to 16. The next 52 stays at 0 and 54 then gives 1.
		for (int i = 0; i < 17; i++) {
			Phone.press(game, 54);
		}
		assertEquals(16, canvas.buildType);
		for (int i = 0; i < 16; i++) {
			Phone.press(game, 52);
		}
		assertEquals(0, canvas.buildType);
		Phone.press(game, 52, 54);
		assertEquals(1, canvas.buildType);
		assertEquals(1, game.map.cellFlags[32][36] & 1);
		// Building type 1 at column 33 costs one of resource 2 (10 becomes 9), writes cell 45,
		// adds a unit of type 1 and scores 10. It also clears fog at column 36, three cells beyond
		// the new building.
		Phone.press(game, 53);
		assertEquals(1, canvas.playPhase);
		assertEquals(9, state.resources[2]);
		assertEquals(45, game.map.cells[32][33]);
		assertEquals(1, state.unitCount);
		assertEquals(1, state.units[0][2]);
		assertEquals(10, state.score);
		assertEquals(0, game.map.cellFlags[32][36] & 1);

		// A dam needs resource 5, which a new game lacks: it builds nothing.
		Phone.press(game, 55, 55, 53, 54, 54, 54, 54);
		assertEquals(5, canvas.buildType);
		Phone.press(game, -6);
		assertEquals(2, canvas.playPhase);
		Phone.press(game, 53);
		assertEquals(1, canvas.playPhase);
		assertEquals(1, state.unitCount);
		assertEquals(1, game.map.cells[32][31]);
		assertEquals(9, state.resources[2]);
	}

	@Test
	public void a06CountsStorageAndMapScrollWithinLimitsAndGoBack() throws Exception {
		// Each row lists a key, the play phase it opens and the lowest scroll of that screen. The
		// inner loop leaves each screen three ways (the same key, -6 and 53) and checks that each
		// one returns to phase 1.
		Phone.play(game);
		// key, play phase, lowest scroll
		int[][] screens = {{42, 5, -240}, {48, 3, -200}, {35, 4, 0}};
		for (int[] screen : screens) {
			for (int back : new int[] {screen[0], -6, 53}) {
				Phone.press(game, screen[0]);
				assertEquals(screen[1], canvas.playPhase);
				Phone.press(game, back);
				assertEquals(1, canvas.playPhase);
			}
		}
		// Eight downs on screen 5 scroll only to -240, and seven ups stop at 0. Then 42 closes it
		// and 48 opens storage, whose floor is -200.
		Phone.press(game, 42, 56, 56, 56, 56, 56, 56, 56, 56);
		assertEquals(-240, canvas.buildScroll);
		Phone.press(game, 50, 50, 50, 50, 50, 50, 50);
		assertEquals(0, canvas.buildScroll);
		Phone.press(game, 42, 48, 56, 56, 56, 56, 56, 56, 56);
		assertEquals(-200, canvas.storageScroll);
		Phone.press(game, 50, 50, 50, 50, 50, 50);
		assertEquals(0, canvas.storageScroll);
	}

	@Test
	public void a07DaysBringBuildingsIntoServiceAndGoodsToStorage() throws Exception {
		Phone.play(game);
		// Row 32 at columns 30 and 34, beside the sites at 31 and 33, gets fixed cells and data,
		// so the goods below do not depend on the seeded map.
		game.map.cells[32][30] = 5;
		game.map.cellData[32][30] = 5;
		game.map.cells[32][34] = 41;
		game.map.cellData[32][34] = 3;
		// Three buildings of types 0, 1 and 2 cost one of resource 2 each, so 10 becomes 7.
		Phone.build(game, 31, 32, 0);
		Phone.build(game, 33, 32, 1);
		Phone.build(game, 32, 33, 2);
		assertEquals(3, state.unitCount);
		assertEquals(7, state.resources[2]);
		assertEquals(GameText.expansionAdvice[0][0], canvas.tipText);
		state.resources[1] = 4;

		// After one day each building's cell shows its type's icon and each has two workers (3 × 2
		// = 6), and progress steps to 1.
		Phone.days(game, 1);
		assertEquals(GameCanvas.iconIndices[0], game.map.cells[32][31]);
		assertEquals(GameCanvas.iconIndices[1], game.map.cells[32][33]);
		assertEquals(GameCanvas.iconIndices[2], game.map.cells[33][32]);
		assertEquals(6, state.workerCount);
		assertEquals(1, state.progress);
		assertEquals(GameText.expansionAdvice[0][1], canvas.tipText);

		// The oil worker fetches oil and the carrier takes it to storage; the refinery's carrier
		// brings it ore, which the refinery turns into gold.
		Phone.waitFor("oil in storage", () -> state.resources[7] > 0, 15000);
		Phone.waitFor("gold from the refinery", () -> state.resources[2] > 7, 15000);
	}

	@Test
	public void a08HurricaneQuakeAndTerrainPassesStrikeTheMap() throws Exception {
		Phone.play(game);
		// A building struck on the day it is built has no workers yet, and the game goes on.
		game.loop.frameCounter = 0;
		Phone.build(game, 33, 32, 0);
		// The building stands one column east of the start, so the hurricane removes it without
		// ending the game.
		Phone.hurricane(game, 33, 32);
		Phone.waitFor("the hurricane to pass", () -> !canvas.hurricaneActive, 10000);
		assertEquals(0, state.unitCount);
		assertEquals(0, state.workerCount);

		// Once this building is in service after a day, the passing hurricane must also remove it
		// and leave plain cell 1 at row 31, column 32.
		Phone.build(game, 32, 31, 0);
		Phone.days(game, 1);
		// Calm draws send the hurricane in from the far corner along the row + column = 63 line.
		canvas.spawnHurricane();
		Phone.waitFor("the hurricane to pass", () -> !canvas.hurricaneActive, 10000);
		assertEquals(0, state.unitCount);
		assertEquals(1, game.map.cells[31][32]);
		assertFalse(state.ended);

		// Two frames into the quake, shakeX is 7. After the quake stops, both offsets rest at 4.
		canvas.startQuake();
		Phone.frames(game, 2);
		assertTrue(canvas.quakeActive);
		assertEquals(7, canvas.shakeX);
		Phone.waitFor("the quake to stop", () -> !canvas.quakeActive, 5000);
		assertEquals(4, canvas.shakeX);
		assertEquals(4, canvas.shakeY);

		// A quake brings a building down while the draws fall under the quake's remaining time.
		Phone.build(game, 32, 31, 0);
		Phone.days(game, 1);
		game.loop.frameCounter = 0;
		// Dice(0) makes every draw 0, so the collapse draw succeeds. Dice(255) is restored before
		// the quake ends so that nothing else is struck.
		canvas.random = new Phone.Dice(0);
		canvas.startQuake();
		Phone.waitFor("the quake to bring the building down", () -> state.unitCount == 0, 2000);
		canvas.random = new Phone.Dice(255);
		Phone.waitFor("the quake to stop", () -> !canvas.quakeActive, 5000);
		assertEquals(0, state.workerCount);

		// The south's sand moves a boundary one column on in row 33, over a building.
		Phone.build(game, 31, 33, 1);
		Phone.days(game, 1);
		// All desert edges are cleared first, so only rows 32 and 33 can move. With every draw 0,
		// row 33's edge at 30 moves to 31, removes the type 1 building there and leaves cell 10.
		for (int row = 0; row < 64; row++) {
			game.map.desertEdge[row] = 0;
		}
		game.map.desertEdge[33] = 30;
		game.map.desertEdge[32] = 40;
		canvas.random = new Phone.Dice(0);
		game.map.advanceDesert();
		canvas.random = new Phone.Dice(255);
		assertEquals(0, state.unitCount);
		assertEquals(10, game.map.cells[33][31]);

		// A hurricane on the start cell ends the game.
		Phone.hurricaneOnStart(game);
		assertTrue(state.ended);
		assertEquals("Game Over", canvas.title);
		assertEquals(GameText.gameOverFailure[0] + " " + GameText.resourceLossMessage[0], canvas.subtitle);
	}

	@Test
	public void a09GameEndTakesANameByMultiTapIntoTheHighScores() throws Exception {
		// The store is opened with create set to false, so it must already exist from the MIDlet's
		// start; rows is the count before this test adds one.
		RecordStore scores = RecordStore.openRecordStore("globalwhi", false);
		int rows = scores.getNumRecords();
		Phone.play(game);
		Phone.build(game, 33, 32, 0);
		Phone.hurricaneOnStart(game);
		// Once its text has scrolled by, the end message gives way to the name entry.
		Phone.screen(game, 9);

		// Repeated presses of one key cycle its letters at the caret. A different key commits the
		// pending letter and starts the next one, and a pause commits on its own, which the wait
		// below observes.
		Phone.press(game, 50, 50, 51);
		assertEquals("BD", canvas.inputText);
		assertEquals(1, canvas.caretPos);
		Phone.waitFor("the letter to commit", () -> canvas.caretPos == 2, 2000);
		assertEquals(2, canvas.caretPos);
		Phone.press(game, 51);
		assertEquals("BDD", canvas.inputText);
		// -8 deletes the last letter.
		Phone.press(game, -8);
		assertEquals("BD", canvas.inputText);
		// Once the caret is on the ninth letter, each further key replaces that letter, so the
		// last key (55) leaves P there.
		Phone.press(game, 52, 53, 54, 55, 56, 57, 52, 53, 54, 55);
		assertEquals("the caret stops at the ninth letter", "BDGJMPTWP", canvas.inputText);
		// -6 stores the name and score and moves to screen 6. With playerName set, the store's
		// filter matches only this name, and its row holds the one building's 10 points.
		Phone.press(game, -6);
		assertEquals(6, canvas.screenState);
		assertEquals(rows + 1, scores.getNumRecords());
		ScoreStore.playerName = canvas.inputText;
		RecordEnumeration mine = scores.enumerateRecords(game.scores, null, false);
		assertEquals(1, mine.numRecords());
		assertEquals(10, score(mine.nextRecord()));

		// An empty name, or a game that scored nothing, stores no row.
		Phone.play(game);
		Phone.build(game, 33, 32, 0);
		Phone.hurricaneOnStart(game);
		Phone.press(game, 53, -6);
		Phone.play(game);
		Phone.hurricaneOnStart(game);
		Phone.press(game, 53, 50, -6);
		assertEquals(6, canvas.screenState);
		assertEquals(rows + 1, scores.getNumRecords());
		scores.closeRecordStore();
	}

	@Test
	public void a10HidingTheCanvasOpensTheMainMenu() throws Exception {
		Phone.play(game);
		// Showing a Form hides the canvas, and the game answers by going to screen 4. The canvas
		// is shown again so that later tests can draw.
		Display.getDisplay(game).setCurrent(new Form("call"));
		Phone.screen(game, 4);
		Display.getDisplay(game).setCurrent(canvas);
	}

	@Test
	public void a11ExitSavesAndTheNextStartContinuesTheGame() throws Exception {
		Phone.play(game);
		Phone.build(game, 33, 32, 1);
		Phone.build(game, 31, 32, 3);
		Phone.days(game, 2);
		Phone.press(game, -7);
		assertEquals(4, canvas.screenState);
		assertEquals("Continue is offered in a game", 0, canvas.firstItem);
		// Copies are taken before exit because the next instance must restore exactly these cells,
		// resources, sea edge and day.
		byte[][] cells = new byte[64][];
		for (int row = 0; row < 64; row++) {
			cells[row] = game.map.cells[row].clone();
		}
		short[] resources = state.resources.clone();
		byte[] seaEdge = game.map.seaEdge.clone();
		int day = canvas.dayCount;
		// Four downs select the last item. keyPressed is called directly because press would wait
		// for frames that never come.
		Phone.press(game, 56, 56, 56, 56);
		// The ended MIDlet's thread waits on its display for good, so no frame follows the key.
		canvas.keyPressed(53);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game) == null, 5000);

		// With memory RMS the save stays in this JVM, so a new Global finds it in its constructor,
		// before startApp.
		Global next = new Global();
		assertTrue(next.canvas.hasSave);
		assertFalse("the sound choice was saved", next.canvas.soundEnabled);
		next.loop.frameDelay = 10;
		next.startApp();
		// Screen 10 opens the start as in a01, and -6 leads on to the main menu, where Continue is
		// item 0 again.
		Phone.screen(next, 10);
		Phone.press(next, -6);
		assertEquals(0, next.canvas.firstItem);
		Phone.press(next, 53);
		assertEquals(3, next.canvas.screenState);
		for (int row = 0; row < 64; row++) {
			assertArrayEquals(cells[row], next.map.cells[row]);
		}
		assertArrayEquals(resources, next.controller.resources);
		assertArrayEquals("the sea's edge", seaEdge, next.map.seaEdge);
		assertEquals(2, next.controller.unitCount);
		assertArrayEquals(state.units[1], next.controller.units[1]);
		assertEquals(day, next.canvas.dayCount);
		// The score 20 is two buildings at 10 each, and column 31 is where the last build left the
		// cursor.
		assertEquals(20, next.controller.score);
		assertEquals(31, next.canvas.cursorCol);
	}

	@Test
	public void a12HighScoreStoreSortsAndFilters() throws Exception {
		RecordStore scores = RecordStore.openRecordStore("globalwhi", false);
		// game.scores serves as both filter and comparator. With the name "-----" it keeps only
		// rows of that name and sorts them by score from highest down: nine rows from 900 to 0.
		game.scores.addScore(650, "ZED");
		ScoreStore.playerName = "-----";
		RecordEnumeration placeholders = scores.enumerateRecords(game.scores, game.scores, false);
		int[] expected = {900, 700, 600, 500, 400, 300, 200, 100, 0};
		assertEquals(9, placeholders.numRecords());
		for (int value : expected) {
			assertEquals(value, score(placeholders.nextRecord()));
		}
		// With no filter, every row is sorted. The second and third are 700 and 650, so ZED's 650
		// ranks above the 600 row.
		ScoreStore.playerName = null;
		assertEquals("no name matches no row", 0, scores.enumerateRecords(game.scores, null, false).numRecords());
		RecordEnumeration all = scores.enumerateRecords(null, game.scores, false);
		all.nextRecord();
		assertEquals(700, score(all.nextRecord()));
		assertEquals(650, score(all.nextRecord()));
		scores.closeRecordStore();
	}

	/**
	 * Reads the big-endian int at the start of a score row, which is the score.
	 */
	private static int score(byte[] row) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(row)).readInt();
	}
}
