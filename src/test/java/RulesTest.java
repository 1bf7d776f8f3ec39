/*
 * Checks game rules by calling the controller, map, canvas and score store directly instead of
 * pressing keys. Before each test, idle takes the shared MIDlet from Phone.start, parks it on
 * screen 6, waits 50 ms for the frame in progress to finish, installs Dice(255) and resets the
 * controller. Tests write straight into the unit rows (8 bytes each) and worker rows, and then
 * call update, buildAt, removeUnitAt, the terrain passes, saveGame and loadGame, or the
 * comparator. Because the game instance is shared, fields that reset leaves untouched, such as
 * mapChoice and the map's cells, carry over from earlier tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on, run on the MIDlet's own objects while its screen is one that
 * the game thread leaves alone.
 */
public class RulesTest {

	Global game;
	GameCanvas canvas;
	GameState state;

	@Before
	public void idle() throws Exception {
		game = Phone.start();
		canvas = game.canvas;
		state = game.controller;
		// Screen 6 is the screen a09 ends on. The 50 ms sleep lets the frame in progress finish
		// before fields are overwritten.
		canvas.screenState = 6;
		Thread.sleep(50);
		canvas.random = new Phone.Dice(255);
		state.reset();
	}

	/** One building in service of the given cell at column 20, row 40. */
	private void building(int cell) {
		building(cell, 20, 40);
	}

	/**
	 * Bytes 0 and 1 of a unit row hold its column and row, byte 2 its type, and byte 3 is set to
	 * 1. workerCount is set to 2 without filling any worker rows.
	 */
	private void building(int cell, int col, int row) {
		state.unitCount = 1;
		state.workerCount = 2;
		state.units[0][0] = (byte) col;
		state.units[0][1] = (byte) row;
		state.units[0][2] = 1;
		state.units[0][3] = 1;
		game.map.cells[row][col] = (byte) cell;
	}

	@Test
	public void repeatedSoftKeysAreDroppedAndArrowsMoveTheNameCaret() throws Exception {
		// This GameCanvas is never shown, so keys only change its fields. Repeated soft keys leave
		// lastKey at 0, and a repeated -1 arrives as 50.
		GameCanvas keys = new GameCanvas(game);
		keys.keyRepeated(-6);
		keys.keyRepeated(-7);
		assertEquals(0, keys.lastKey);
		keys.keyRepeated(-1);
		assertEquals(50, keys.lastKey);

		// After 50 and 51, the left arrow (-3) keeps the caret at 0. -8 then leaves only the D
		// from 51, the right arrow (-4) moves the caret to 1, and fire (-5) submits to screen 6.
		keys.resetInput();
		keys.keyPressed(50);
		keys.keyPressed(51);
		keys.keyPressed(-3);
		assertEquals(0, keys.caretPos);
		keys.keyPressed(-3);
		assertEquals(0, keys.caretPos);
		keys.keyPressed(-8);
		assertEquals("the first letter goes at the start", "D", keys.inputText);
		keys.keyPressed(-4);
		assertEquals(1, keys.caretPos);
		keys.keyPressed(-5);
		assertEquals("fire submits", 6, keys.screenState);
	}

	@Test
	public void saveRecordLayoutAndWhenExitKeepsIt() throws Exception {
		state.unitCount = 2;
		state.workerCount = 3;
		state.glacierChance = 96;
		canvas.mapChoice = 2;
		canvas.dayCount = 77;
		canvas.cursorCol = 30;
		canvas.cursorRow = 31;
		state.saveGame();
		RecordStore store = RecordStore.openRecordStore("globalw", false);
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		// Worked length: 12561 + 2 × 8 + 3 × 24 = 12649.
		assertEquals(12561 + 2 * 8 + 3 * 24, record.length);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		// After mapChoice (2) and an int that reads 1, the test skips 4 bytes, the 64 × 64 grid of
		// three bytes per cell and three 64-byte edge arrays. Then come the unit count and 8 bytes
		// per unit, the worker count and 24 bytes per worker, and 17 shorts, followed by the day,
		// glacierChance and the cursor.
		assertEquals(2, in.readByte());
		assertEquals(1, in.readInt());
		in.skipBytes(4 + 64 * 64 * 3 + 64 * 3);
		assertEquals(2, in.readShort());
		in.skipBytes(2 * 8);
		assertEquals(3, in.readShort());
		in.skipBytes(3 * 24 + 17 * 2);
		assertEquals(77, in.readInt());
		assertEquals(96, in.readByte());
		assertEquals(30, in.readByte());
		assertEquals(31, in.readByte());

		canvas.dayCount = 1;
		canvas.cursorCol = 0;
		state.glacierChance = 0;
		// loadGame must restore the three values overwritten just above.
		state.loadGame();
		assertEquals(77, canvas.dayCount);
		assertEquals(30, canvas.cursorCol);
		assertEquals(96, state.glacierChance);

		// Exit keeps the save while a game is in progress and deletes it after the game's end.
		canvas.noGameInPlay = false;
		game.destroyApp(false);
		state.checkSave();
		assertTrue(canvas.hasSave);
		canvas.noGameInPlay = true;
		game.destroyApp(false);
		state.checkSave();
		assertFalse(canvas.hasSave);
	}

	@Test
	public void recipesTurnStockedInputsIntoOutput() {
		// type, first input stock, second input stock
		int[][] units = {{10, 2, 2}, {2, 1, 0}, {16, 5, 0}, {7, 3, 0}, {4, 0, 0}};
		state.unitCount = units.length;
		for (int u = 0; u < units.length; u++) {
			state.units[u] = new byte[] {(byte) u, 0, (byte) units[u][0], 1, 0, 0, (byte) units[u][1], (byte) units[u][2]};
		}
		state.progress = 11;
		// One update runs every recipe once. Type 10 turns 2 and 2 into 2, type 2 holding one ore
		// makes nothing, type 16 sells 5 crystal for 50 points, type 7 keeps its 3, and type 4
		// gains 1 from nothing.
		state.update();
		assertEquals("steel from ore and coal", "[2, 0, 0]", stock(0));
		assertEquals("one ore short of two", "[0, 1, 0]", stock(1));
		assertEquals("the market sells crystal for score", "[0, 0, 0]", stock(2));
		assertEquals(50, state.score);
		assertEquals("mines produce through their workers", "[0, 3, 0]", stock(3));
		assertEquals("a reservoir needs no input", "[1, 0, 0]", stock(4));
	}

	private String stock(int unit) {
		return "[" + state.units[unit][5] + ", " + state.units[unit][6] + ", " + state.units[unit][7] + "]";
	}

	@Test
	public void progressTakesOneStepATickAndRaisesTheStage() {
		// Progress rises by at most one per update and needs 20 of resource 7 at this step. Stage
		// follows progress, and the stage subtitle is shown on the change.
		state.progress = 2;
		state.resources[7] = 20;
		state.update();
		assertEquals(3, state.progress);
		assertEquals(1, state.stage);
		state.resources[7] = 19;
		state.update();
		assertEquals("20 oil are needed", 3, state.progress);
		state.resources[7] = 20;
		state.update();
		assertEquals(2, state.stage);
		assertEquals(GameText.developmentStage[0], canvas.subtitle);

		state.progress = 6;
		state.resources[5] = 5;
		state.update();
		assertEquals(3, state.stage);
		assertEquals(GameText.expansionStage[0], canvas.subtitle);

		// With mapChoice 1, the threat text is taken from column 1 of threatTexts.
		canvas.mapChoice = 1;
		state.progress = 10;
		state.resources[16] = 21;
		state.update();
		assertEquals(4, state.stage);
		assertEquals(11, state.progress);
		assertEquals(GameText.survivalThreat[0] + " " + GameText.threatTexts[0][1], canvas.subtitle);
	}

	@Test
	public void aHundredBuildingsEndTheGameWithTheTextForTheProgress() {
		// With 100 units, update ends the game at progress 10 or 11. At 11 the text is endingWin
		// and mapChoice goes from 2 to 0. The case after the loop, at progress 10, shows
		// endingLoss.
		for (int progress = 10; progress <= 11; progress++) {
			state.reset();
			canvas.mapChoice = 2;
			state.unitCount = 100;
			for (int u = 0; u < 100; u++) {
				state.units[u] = new byte[] {0, 0, 3, 1, 0, 0, 0, 0};
			}
			state.progress = progress;
			state.update();
			assertTrue(state.ended);
			assertEquals("Congratulations!", canvas.title);
		}
		assertEquals(GameText.endingWin[0], canvas.subtitle);
		assertEquals("a win moves on to the next region", 0, canvas.mapChoice);
		state.reset();
		state.progress = 10;
		state.unitCount = 100;
		state.update();
		assertEquals(GameText.endingLoss[0], canvas.subtitle);
		assertEquals(0, canvas.mapChoice);
	}

	@Test
	public void removingABuildingMovesTheLastOneAndItsWorkersIntoItsSlot() {
		// Units 0, 1 and 2 sit at columns 20, 21 and 22 of row 40. Workers 2u and 2u + 1 belong to
		// unit u through index 3, and index 8 holds u for even workers and 80 for odd ones.
		state.unitCount = 3;
		state.workerCount = 6;
		for (int u = 0; u < 3; u++) {
			state.units[u] = new byte[] {(byte) (20 + u), 40, (byte) u, 1, 0, 0, 0, 0};
			game.map.cells[40][20 + u] = 49;
			for (int e = 2 * u; e <= 2 * u + 1; e++) {
				state.workers[e][3] = (short) u;
				state.workers[e][8] = (short) (e % 2 == 0 ? u : 80);
			}
		}
		// Unit 0 is removed: the last unit (column 22) moves into slot 0, and its workers 4 and 5
		// fill worker slots 0 and 1 with index 3 rewritten to 0 and index 8 kept. The counts drop
		// to 2 and 4, resources[countIndex] follows the worker count, and the cell reverts to 1.
		state.removeUnitAt(20, 40);
		assertEquals(2, state.unitCount);
		assertEquals(22, state.units[0][0]);
		assertEquals(4, state.workerCount);
		assertEquals(4, state.resources[state.countIndex]);
		assertEquals(2, state.workers[0][8]);
		assertEquals(80, state.workers[1][8]);
		assertEquals(0, state.workers[0][3]);
		assertEquals(0, state.workers[1][3]);
		assertEquals(1, game.map.cells[40][20]);

		state.removeUnitAt(5, 5);
		assertEquals("no building there", 2, state.unitCount);

		// Buildings that come into service on the same day get their workers last first.
		for (int e = 0; e < 4; e++) {
			state.workers[e][3] = (short) (e < 2 ? 1 : 0);
			state.workers[e][8] = (short) (e % 2 == 1 ? 80 : e < 2 ? 1 : 2);
		}
		// Unit 1 (column 21) is now last, so its workers 0 and 1 are dropped and workers 2 and 3
		// move down into slots 0 and 1.
		state.removeUnitAt(21, 40);
		assertEquals(2, state.workerCount);
		assertEquals(2, state.workers[0][8]);
		assertEquals(80, state.workers[1][8]);
		assertEquals(0, state.workers[0][3]);
		assertEquals(0, state.workers[1][3]);
	}

	@Test
	public void buildingAtTheMapsCornerClearsOnlyTheFogOnTheMap() {
		canvas.cursorCol = 0;
		canvas.cursorRow = 0;
		canvas.buildType = 0;
		game.map.cellFlags[3][2] = 1;
		game.map.cellFlags[2][3] = 1;
		// Building at (0, 0) must clear fog within reach without indexing outside the 64 × 64
		// arrays, and must pay one of resource 2 as usual.
		state.buildAt(0, 0);
		assertEquals(45, game.map.cells[0][0]);
		assertEquals(0, game.map.cellFlags[3][2] & 1);
		assertEquals(0, game.map.cellFlags[2][3] & 1);
		assertEquals(1, state.unitCount);
		assertEquals(9, state.resources[2]);
	}

	/** Boundaries where no pass moves them; each case then sets the two it needs. */
	private void boundariesOutOfTheWay() {
		// Glacier edges at 63 and desert and sea edges at 0 are where, with these tests' draws, no
		// pass moves anything.
		for (int i = 0; i < 64; i++) {
			game.map.glacierEdge[i] = 63;
			game.map.desertEdge[i] = 0;
			game.map.seaEdge[i] = 0;
		}
	}

	@Test
	public void terrainPassesRemoveWhatTheyOverrunButNotTheirDefence() {
		// cell of the region's defence: boiler against the glacier, reservoir against the sand,
		// dam against the sea
		int[] defences = {48, 51, 47};
		// the cell a pass leaves where it removed a building
		int[] after = {14, 10, 7};
		for (int pass = 0; pass < 3; pass++) {
			// Each pass runs once over a plain building (cell 49) and once over its defence. With
			// every draw 0, each boundary is set so that it reaches column 20, row 40, and the
			// neighbours at (21, 41) and (19, 39) are set to plain land.
			for (int cell : new int[] {49, defences[pass]}) {
				building(cell);
				boundariesOutOfTheWay();
				game.map.cells[41][21] = 1;
				game.map.cells[39][19] = 1;
				canvas.random = new Phone.Dice(0);
				if (pass == 0) {
					game.map.glacierEdge[41] = 21;
					game.map.glacierEdge[42] = 10;
					game.map.advanceGlacier();
				} else if (pass == 1) {
					game.map.desertEdge[40] = 19;
					game.map.desertEdge[39] = 25;
					game.map.advanceDesert();
				} else {
					game.map.seaEdge[21] = 39;
					game.map.seaEdge[22] = 50;
					game.map.raiseSea();
				}
				canvas.random = new Phone.Dice(255);
				boolean overrun = cell == 49;
				assertEquals("pass " + pass + " over " + cell, overrun ? 0 : 1, state.unitCount);
				assertEquals("pass " + pass + " over " + cell, overrun ? after[pass] : cell, game.map.cells[40][20]);
			}
		}

		// On the last column, the glacier overruns row 62 and the sea column 62.
		for (int pass = 0; pass < 2; pass++) {
			// The glacier case uses row 62 with edge index 63, and the sea case uses column 62
			// with edge index 63, so the passes read their last entries. A building is removed and
			// the game does not end.
			building(49, pass == 0 ? 20 : 62, pass == 0 ? 62 : 40);
			boundariesOutOfTheWay();
			game.map.cells[63][21] = 1;
			canvas.random = new Phone.Dice(0);
			if (pass == 0) {
				game.map.glacierEdge[63] = 21;
				game.map.advanceGlacier();
			} else {
				game.map.seaEdge[63] = 39;
				game.map.raiseSea();
			}
			canvas.random = new Phone.Dice(255);
			assertEquals("last column, pass " + pass, 0, state.unitCount);
		}
		assertEquals(14, game.map.cells[62][20]);
		assertEquals(7, game.map.cells[40][62]);
		assertFalse(state.ended);
	}

	@Test
	public void scoreRecordsTooShortCountAsZeroAndMatchNoName() {
		ScoreStore.playerName = "-----";
		byte[] five = {0, 0, 0, 5};
		// A record shorter than four bytes counts as score 0, so the row with score 5 sorts first
		// (PRECEDES is -1), and equal rows compare as 0. A four-byte row holds no name, so it
		// matches no player name.
		assertEquals(-1, game.scores.compare(five, new byte[0]));
		assertEquals(0, game.scores.compare(five, five.clone()));
		assertFalse(game.scores.matches(five));
	}
}
