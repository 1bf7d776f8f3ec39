/*
 * Draws the screens of an isometric 64 by 64 cell game into an off-screen back buffer and turns
 * key presses into game state changes. keyPressed edits the name text directly while screenState
 * is 9. Otherwise it stores one pending code in lastKey, with directional actions rewritten as
 * keypad digits. handleKey later acts on that code according to screenState and, during play,
 * playPhase, then clears it. The draw methods paint into graphics, and paint copies backBuffer to
 * the display, offset by the shake values during play. Map, controller, text and loop state come
 * from the shared game object, and the hurricane and quake methods remove the controller's units.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas  {
	public Image topImage;
	public Image rightImage;
	public Image leftImage;
	public Image checkImage;
	public Image resourcesImage;
	/**
	 * Indexed by object tile minus 40 in drawTile, so entries 1..20 serve tiles 41..60; a nonzero
	 * entry is a 1-based frame in animImage drawn over the tile, and 0 means no overlay.
	 */
	public byte[] animFrames = {0, 0, 0, 0, 0, 5, 0, 0, 3, 0, 0, 0, 7, 0, 0, 9, 0, 0, 0, 1, 11};
	public int startCol = 32;
	public int startRow = 32;
	public Image menuBarImage;
	public Image animImage;
	/**
	 * Horizontal inset of the leftmost bottom button; the right-hand buttons are placed at
	 * screenWidth minus this margin.
	 */
	public int margin = 11;
	/**
	 * Seventeen entries, one per buildType 0..16 and per build-menu row.
	 */
	public static final byte[] iconIndices = {57, 49, 53, 50, 51, 47, 48, 61, 62, 63, 56, 54, 44, 59, 46, 52, 58};
	/**
	 * Set by drawMenu from the current label row, and used by handleKey as the upper bound for the
	 * selection, so a menu must be drawn before its selection can move.
	 */
	public int itemCount;
	/**
	 * Sixty-four colours, one for each cell value 0..63, used by drawOverview to paint each
	 * visible cell as a dot.
	 */
	public static final int[] tileColors = {0, 2743040, 16580352, 101119, 101119, 101119, 16580352, 101119, 101119, 16777215,
		16580352, 101119, 101119, 16777215, 16777215, 16777215, 16777215, 0, 0, 0, 16777215, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2140928, 10988452, 10988452, 13448244, 2743040, 13448244, 13448244,
		13448244, 13448244, 13448244, 13448244, 13448244, 13448244, 13448244, 13448244, 13448244, 13448244,
		13448244, 13448244, 16711680, 13448244, 13448244, 13448244};
	/**
	 * Region 0..2; it picks the setRegion case and the row of the region-specific advice and
	 * threat texts.
	 */
	public int mapChoice;
	public String regionName;
	public Image coverImage;
	public boolean fromList;
	/**
	 * Written by drawHelp and read by handleKey's help scroll limit, so the help page must be
	 * drawn before it can be scrolled.
	 */
	public int entryCount;
	/**
	 * Indexed by loop.tickCounter in drawMenu, so that phase must stay within 0..7.
	 */
	public static final int[] pulseColors = {10062692, 11772789, 13351301, 15126935, 16777215, 15126935, 13351301, 11772789};
	public Random random;
	public Image bigResourcesImage;
	public Font boldFont;
	public Image buttonsImage;
	public Player music;
	public Image netImage;
	public Image bottomImage;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public String inputText;
	public Graphics graphics;
	public static final int[] cycleSteps = {1, 2, 3, 4, 3, 2};
	public boolean ready;
	/**
	 * Drawing offset added to every map-layer position; paint subtracts shakeX and shakeY, so the
	 * resting value 4 against this margin cancels out.
	 */
	public int shakeMargin = 4;
	/**
	 * Extra pixels on each axis of the back buffer, so a paint offset of up to -7 still covers the
	 * whole 176 px wide display.
	 */
	public int canvasPad = 8;
	public int bottomY;
	public int footerY;
	public Image landImage;
	public boolean hurricaneActive;
	public int lineHeight;
	public Image hurricaneImage;
	public int tipPosX;
	public Image objectsImage;
	public boolean tipVisible;
	public int hurricaneCol;
	public int hurricaneRow;
	public boolean hurricaneOverLand;
	public int dayCount;
	public int cursorRow;
	public int cursorCol;
	public int caretPos;
	public int letterIndex;
	public String title;
	public String subtitle;
	public int messageScroll;
	public int scrollX;
	public int scrollY;
	public int shakeX;
	public int shakeY;
	public int dayTextWidth;
	public String tipText;
	public Font smallFont;
	public int buildType;
	public boolean affordable;
	public int firstItem;
	public int selectedItem;
	public int menuId;
	public String titleText;
	public int returnScreen;
	public boolean mapDirty;
	/**
	 * Pixels the scrolling tip moves left on each drawTip call.
	 */
	public int scrollStep = 3;
	public Image peopleImage;
	public Image backBuffer;
	public Global game;
	/**
	 * Stays true until startGame or resumeGame runs; while it is true and no save exists, the main
	 * menu hides its first item.
	 */
	public boolean noGameInPlay;
	public int hurricaneX;
	public int hurricaneY;
	/**
	 * Pending key as a keypad code or a raw soft key code (-6 or -7); handleKey consumes it and
	 * resets it to 0.
	 */
	public int lastKey;
	public int subTextEndX;
	public int subTextX;
	public int buildScroll;
	/**
	 * Sub-mode of the play screen: 1 moves the cursor, 2 chooses a building, 3 scrolls
	 * storageScroll, 4 shows the redrawn overview (mapDirty), 5 scrolls buildScroll.
	 */
	public int playPhase;
	public boolean quakeActive;
	public char letterChar;
	public int lastDigit;
	public int quakeTimer;
	public int lineSpacing;
	public boolean allowSubmit;
	public int quakeIndex;
	public int tipEndX;
	public int storageScroll;
	/**
	 * One label row per menuId; the row length becomes itemCount in drawMenu.
	 */
	public String[][] menuItemLabels = {{"继续", "新游戏", "帮助", "设置", "退出游戏"}, {"声音"}, {"北部", "南部", "东部"},
		{"本地", "联网"}, {"查看", "记录"}, {"查看", "记录"}};
	public int textScroll;
	/**
	 * Screen selector read by handleKey and paint: 1 play, 2 cover, 3 message, 4 menu, 5 help, 7
	 * loading, 9 name entry, 10 logo; 6 and 8 are set or tested here too.
	 */
	public int screenState;
	public boolean hasSave;
	public boolean finished;
	public boolean soundEnabled;
	public String[] slotNames = new String[10];
	public String[] slotDates = new String[10];
	public String[] slotScores = new String[10];
	public int pressedDigit;
	/**
	 * Set to half the screen height by openLoading.
	 */
	public int loadingTimer;
	/**
	 * Hurricane drift per move on the y axis, clamped to 0..11 by moveHurricane.
	 */
	public int driftY;
	public int caretBlink;
	/**
	 * Hurricane drift per move on the x axis, clamped to 0..11 by moveHurricane.
	 */
	public int driftX;
	/**
	 * Indexed by keypad digit; repeated presses of a digit step through its string and wrap, with
	 * the digit itself as the last choice.
	 */
	public static final String[] keypadLetters = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
	
	public GameCanvas(Global game) {
		this.game = game;
		setFullScreenMode(true);
		screenWidth = 176;
		screenHeight = 220;
		if(screenHeight < 200) {
			screenHeight = 208;
		}
		// Top of the 16 px button row, which ends 8 px above the 220 px screen bottom.
		bottomY = 196;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		// The back buffer is larger than the screen by canvasPad so shaking never exposes its
		// edge.
		backBuffer = Image.createImage(screenWidth + canvasPad, screenHeight + canvasPad);
		graphics = backBuffer.getGraphics();
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = smallFont.getHeight();
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(smallFont);
		lineSpacing = lineHeight;
		shakeX = 4;
		shakeY = 4;
		// A failing resource leaves the later fields in this block null; the exception is
		// swallowed.
		try {
			menuBarImage = Image.createImage("/images/menubar.png");
			checkImage = Image.createImage("/images/check.png");
			music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
			music.prefetch();
			music.setLoopCount(0);
		} catch(Exception e) {
		}
		// Loads the remaining images and creates random, which the hurricane and quake methods
		// use.
		loadImages();
	}
	
	public GameCanvas() {
	}
	
	public void loadImages() {
		try {
			// The random source is created here, so the hurricane and quake methods need loadImages to
			// have run.
			random = new Random(System.currentTimeMillis());
			landImage = Image.createImage("/images/land.png");
			topImage = Image.createImage("/images/canvatop.png");
			leftImage = Image.createImage("/images/canvaleft.png");
			rightImage = Image.createImage("/images/canvaright.png");
			bottomImage = Image.createImage("/images/canvabottom.png");
			objectsImage = Image.createImage("/images/objects.png");
			resourcesImage = Image.createImage("/images/resources.png");
			animImage = Image.createImage("/images/anim.png");
			hurricaneImage = Image.createImage("/images/uragan.png");
			buttonsImage = Image.createImage("/images/buttons.png");
			bigResourcesImage = Image.createImage("/images/resourcesbig.png");
			peopleImage = Image.createImage("/images/people.png");
			// Top of the last text line on the screen, one font height above the bottom.
			footerY = screenHeight - lineHeight;
		} catch(Exception e) {
		}
	}
	
	/**
	 * (random & 255) * 50 >> 8 gives 0..49, so quakeIndex is 0..4 and quakeTimer 30..79; for
	 * example 200 gives 10000 >> 8 = 39, so index 3 and a timer of 69. quakeIndex picks the
	 * disaster level text shown by drawMap.
	 */
	public void startQuake() {
		int quakeRand = (random.nextInt() & 255) * 50 >> 8;
		quakeIndex = quakeRand / 10;
		quakeTimer = 30 + quakeRand;
		quakeActive = true;
	}
	
	/**
	 * Shake 4 cancels shakeMargin, which returns the map to its unshaken position.
	 */
	public void stopQuake() {
		quakeActive = false;
		shakeX = 4;
		shakeY = 4;
		// quakeTick may have removed units, so the controller is asked to count them again.
		game.controller.countUnits();
	}
	
	/**
	 * Opens name entry (state 9) with empty text; lastDigit -1 makes the first digit pressed write
	 * at position 0 rather than advance the caret.
	 */
	public void resetInput() {
		inputText = "";
		caretPos = 0;
		caretBlink = -1;
		letterIndex = 0;
		lastDigit = -1;
		graphics.setFont(smallFont);
		screenState = 9;
	}
	
	public void submitName() {
		// The screen always leaves name entry for state 6, even when the text is empty and nothing
		// is recorded.
		screenState = 6;
		if(inputText.length() <= 0) {
			return;
		}
		// A score is recorded only for a positive score, with ready set and either allowSubmit or
		// an ended game.
		if((allowSubmit || game.controller.ended) && ready && game.controller.score > 0) {
			game.scores.addScore(game.controller.score, inputText);
		}
	}
	
	/**
	 * Resets the message state and switches to screenState 3; handleKey leaves it for play or name
	 * entry.
	 */
	public void showMessage(String titleString, String infoString) {
		messageScroll = 0;
		title = titleString;
		subtitle = infoString;
		subTextX = 162;
		// End position for the subtitle, 10 px past its full width left of x 24; a 100 px subtitle
		// gives 24 - 100 - 10 = -86.
		subTextEndX = 24 - smallFont.stringWidth(infoString) - 10;
		clearCover();
		screenState = 3;
	}
	
	public void showTip(String s) {
		tipText = s;
		// The tip starts just past the right edge (176) and scrolls 3 px per frame. It ends once
		// its right end is 10 px left of the day text. Example: dayTextWidth 40 and text width 100
		// give tipEndX -70, which takes 84 frames.
		tipPosX = 182;
		tipEndX = dayTextWidth - smallFont.stringWidth(s) - 10;
		tipVisible = true;
	}
	
	/**
	 * Acts only when hasSave is set: loads the game, returns to play phase 1 and restores the
	 * region settings from mapChoice.
	 */
	public void resumeGame() { 
		if(hasSave) {
			game.controller.loadGame();
			screenState = 1;
			playPhase = 1;
			mapDirty = true;
			game.controller.ended = false;
			setRegion(mapChoice);
			noGameInPlay = false;
			// For stages 1..4, showMessage switches to screenState 3, so play resumes behind a
			// stage message; other stages go straight to screenState 1.
			switch(game.controller.stage) {
			case 1:
				showMessage(regionName, GameText.planetIntro[game.text.localeIndex] + " " + GameText.defenseAdvice[game.text.localeIndex][mapChoice]);
				break;
			case 2:
				showMessage(regionName, GameText.developmentStage[game.text.localeIndex]);
				break;
			case 3:
				showMessage(regionName, GameText.expansionStage[game.text.localeIndex]);
				break;
			case 4:
				showMessage(regionName, GameText.survivalThreat[game.text.localeIndex] + " " + GameText.threatTexts[game.text.localeIndex][mapChoice]);
				break;
			default:
				break;
			}
			// Counts units again once the loaded state is in place.
			game.controller.countUnits();
		}
	}
	
	public void spawnHurricane() {
		// Only one hurricane exists at a time, so a call while one is active does nothing.
		if(!hurricaneActive) {
			if((random.nextInt() & 1) != 0) {
				// The hurricane enters either on the last column (1386 = 63*22) at a random y of
				// 0..703, or on row 0 at an x of 682..1385. (704*r16) >> 16 stays below 704.
				hurricaneX = 2772 / 2;
				hurricaneY = 704 * (random.nextInt() & 65535) >> 16;
			} else {
				hurricaneX = 682 + (704 * (random.nextInt() & 65535) >> 16);
				hurricaneY = 0;
			}
			// Drift restarts at zero so the first moves are slow.
			driftX = 0;
			driftY = 0;
			hurricaneActive = true;
			hurricaneOverLand = false;
		}
	}
	
	public void moveHurricane() {
		// Each axis changes by -2..1 per move, so drift wanders with a slight pull toward 0 before
		// the clamp to 0..11; hurricaneX then shrinks and hurricaneY grows by that drift.
		driftX += (random.nextInt() & 3) - 2;
		driftY += (random.nextInt() & 3) - 2;
		if(driftX < 0) {
			driftX = 0;
		} else if(driftX > 11) {
			driftX = 11;
		}
		if(driftY < 0) {
			driftY = 0;
		} else if(driftY > 11) {
			driftY = 11;
		}
		hurricaneX -= driftX;
		hurricaneY += driftY;
		// These exits keep hurricaneCol in 1..63 and hurricaneRow in 0..63, so the map array indexing
		// below stays in bounds.
		if(hurricaneX < 22) {
			hurricaneX = 0;
			hurricaneActive = false;
			return;
		}
		if(hurricaneY > 1386) {
			hurricaneY = 0;
			hurricaneActive = false;
			return;
		}
		// Cell coordinates follow from the 22 px world size of a cell; for example x 700 lies in
		// column 31.
		hurricaneCol = hurricaneX / 22;
		hurricaneRow = hurricaneY / 22;
		// The hurricane is over land once it reaches a cell without flag bit 0. After that,
		// reaching a flagged cell again ends it.
		if(!hurricaneOverLand) {
			if((game.map.cellFlags[hurricaneRow][hurricaneCol] & 1) == 0) {
				hurricaneOverLand = true;
			}
		} else if((game.map.cellFlags[hurricaneRow][hurricaneCol] & 1) != 0) {
			hurricaneActive = false;
			hurricaneOverLand = false;
			game.controller.countUnits();
			return;
		}
		// Cells above 40 are object tiles. Here removeUnitAt runs with byHurricane true, while the
		// quake path sets it false first.
		if(game.map.cells[hurricaneRow][hurricaneCol] > 40) {
			game.controller.byHurricane = true;
			game.controller.removeUnitAt(hurricaneCol, hurricaneRow);
		}
	}
	
	/* Isometric projection of world coordinates relative to the current scroll position */
	public int toScreenX(int worldX, int worldY) {
		// Isometric projection: world x points right-up and world y left-up. With scroll (0,0),
		// centre (88,110), world (22,0) maps to (110,99) and (0,22) to (66,99).
		return centerX + (worldX - scrollX - (worldY - scrollY));
	}
	
	public int toScreenY(int worldX, int worldY) {
		return centerY - (worldX - scrollX + worldY - scrollY >> 1);
	}
	
	/**
	 * Draws the visible map window centred on the cursor, or on the hurricane while it is over
	 * land, then the cursor or hurricane, then the bottom status band.
	 */
	public void drawMap() {
		int toRow;
		int fromRow;
		int fromCol;
		int toCol;
		int viewX;
		int viewY;
		byte v;
		byte h;
		if(!hurricaneOverLand) {
			scrollX = cursorCol * 22;
			scrollY = cursorRow * 22;
		} else {
			scrollX = hurricaneX;
			scrollY = hurricaneY;
		}
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth + canvasPad, screenHeight + canvasPad);
		graphics.fillRect(0, 0, screenWidth + canvasPad, screenHeight + canvasPad);
		// The window spans 12 cells either side of the cursor, clamped to the 0..63 grid.
		fromRow = cursorRow - 12;
		toRow = cursorRow + 12;
		fromCol = cursorCol - 12;
		toCol = cursorCol + 12;
		if(fromRow < 0) {
			fromRow = 0;
		}
		if(toRow >= 64) {
			toRow = 63;
		}
		if(fromCol < 0) {
			fromCol = 0;
		}
		if(toCol >= 64) {
			toCol = 63;
		}
		// Rows and columns run from high to low, so cells higher on screen are drawn first and
		// nearer cells overlap them.
		for(int row = toRow; row >= fromRow; row--) {
			for(int col = toCol; col >= fromCol; col--) {
				// Cells with flag bit 0 set are never drawn, matching the cells the cursor cannot
				// enter.
				if((game.map.cellFlags[row][col] & 1) == 0) {
					viewX = toScreenX(col * 22, row * 22);
					viewY = toScreenY(col * 22, row * 22);
					// Cells more than 44 px off any screen edge are skipped.
					if(viewY >= -44 && viewY < screenHeight + 44 && viewX >= -44 && viewX < screenWidth + 44) {
						v = game.map.cells[row][col];
						h = game.map.cellFlags[row][col];
						if(v > 0 && v <= 64) {
							// Cell values 3 and 4 swap with a chance of 32 in 256 per check and
							// write the new value back into the map.
							if(v == 3 && (random.nextInt() & 255) < 32) {
								v = 4;
								game.map.cells[row][col] = v;
							}
							if(v == 4 && (random.nextInt() & 255) < 32) {
								v = 3;
								game.map.cells[row][col] = v;
							}
							// Flag bit 2 asks drawTile to add the loop's blink phase to the
							// overlay frame.
							drawTile(v, viewX, viewY, (h & 4) != 0);
						}
						// Flag bit 1 marks cells that may hold workers; worker entries 0 and 1 are
						// world coordinates, and an entry 9 of zero hides the worker.
						if((h & 2) != 0) {
							for(int worker = 0; worker < game.controller.workerCount; worker++) {
								if(game.controller.workers[worker][0] / 22 == col && game.controller.workers[worker][1] / 22 == row && game.controller.workers[worker][9] != 0) {
									drawWorker(worker, toScreenX(game.controller.workers[worker][0], game.controller.workers[worker][1]), toScreenY(game.controller.workers[worker][0], game.controller.workers[worker][1]));
								}
							}
						}
					}
				}
			}
		}
		if(!hurricaneOverLand) {
			// Tile 18 is the cursor, always at the screen centre since the scroll follows the
			// cursor.
			drawTile(18, centerX, centerY, false);
			v = game.map.cells[cursorRow][cursorCol];
			h = game.map.cellData[cursorRow][cursorCol];
			// cellData keeps an icon index in its top two bits and a value of 0..63 in the low
			// six; a byte of -123 (binary 10000101) gives icon (-123 >> 6) & 3 = 2 and value 5.
			if(((v == 5 && h != 0) || (v == 42 && (h & 0xc0) != 0))) {
				drawCounter(h >> 6 & 3, h & 63, centerX, centerY);
			}
		} else {
			drawHurricane();
		}
		// Restricts drawing to the 20 px bottom band for the status text.
		graphics.setClip(shakeMargin, screenHeight - 20 + shakeMargin, screenWidth, 20);
		graphics.setColor(2952193);
		graphics.setFont(smallFont);
		if(quakeActive) {
			String quakeText;
			if(game.text.localeIndex == 0) {
				quakeText = GameText.disasterLevels[game.text.localeIndex][quakeIndex];
			} else {
				quakeText = game.text.localize("地震") + GameText.disasterLevels[game.text.localeIndex][quakeIndex];
			}
			// Black is drawn first and white 1 px up and left over it for a shadow.
			graphics.setColor(0);
			graphics.drawString(quakeText, (screenWidth >> 1) + shakeMargin, screenHeight + shakeMargin, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(quakeText, (screenWidth >> 1) - 1 + shakeMargin, screenHeight - 1 + shakeMargin, Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			String dayText = game.text.localize("第") + " " + dayCount + " " + game.text.localize("天");
			// The day text width is stored each frame for showTip and drawTip, so the tip stops
			// and clips just right of it.
			dayTextWidth = 4 + smallFont.stringWidth(dayText);
			graphics.setColor(0);
			graphics.drawString(dayText, 1 + shakeMargin, screenHeight + shakeMargin, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(0xffffff);
			graphics.drawString(dayText, shakeMargin, screenHeight - 1 + shakeMargin, Graphics.BOTTOM | Graphics.LEFT);
			if(tipVisible) {
				drawTip();
			}
		}
	}
	
	/**
	 * Moves the tip before drawing it and hides it once it passes tipEndX.
	 */
	public void drawTip() {
		tipPosX -= scrollStep;
		if(tipPosX < tipEndX) {
			tipVisible = false;
			return;
		}
		// The clip starts right of the day text, so the tip slides underneath it and vanishes
		// there.
		graphics.setClip(dayTextWidth + shakeMargin, screenHeight - 20 + shakeMargin, 172 - dayTextWidth, 21);
		graphics.setColor(0);
		graphics.drawString(tipText, tipPosX + shakeMargin, screenHeight + shakeMargin, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(0xffffff);
		graphics.drawString(tipText, tipPosX - 1 + shakeMargin, screenHeight - 1 + shakeMargin, Graphics.BOTTOM | Graphics.LEFT);
	}
	
	/**
	 * While over land, the cursor follows the hurricane cell so drawMap's window tracks it.
	 */
	public void drawHurricane() {
		int j;
		int viewX;
		int viewY;
		if(hurricaneOverLand) {
			cursorCol = hurricaneCol;
			cursorRow = hurricaneRow;
			viewX = toScreenX(hurricaneX, hurricaneY);
			viewY = toScreenY(hurricaneX, hurricaneY);
			// tickCounter & 3 cycles four 88 px frames in a 2 by 2 sheet; 3 selects column 1 and
			// row 1.
			j = game.loop.tickCounter & 3;
			viewX -= 44;
			viewY -= 72;
			graphics.setClip(viewX, viewY, 88, 88);
			graphics.drawImage(hurricaneImage, viewX - 88 * (j & 1), viewY - 88 * (j >> 1), Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Clears the whole padded buffer, fills the centre panel and draws the four border images
	 * around it.
	 */
	public void drawFrame() {
		graphics.setClip(0, 0, canvasPad + screenWidth, screenHeight + canvasPad);
		graphics.setColor(0);
		graphics.fillRect(0, 0, canvasPad + screenWidth, screenHeight + canvasPad);
		graphics.setColor(46, 120, 155);
		graphics.fillRect(5, 52, 166, 121);
		graphics.drawImage(topImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(bottomImage, 0, 173, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(leftImage, 0, 52, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(rightImage, 171, 52, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Shows the building picked by buildType with its text and costs, and sets affordable, which
	 * handleKey reads when a build is confirmed.
	 */
	public void drawBuildChooser() {
		int lang;
		int lineCount;
		int y;
		int resource;
		int valueColor;
		lang = 0;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawFrame();
		drawTile(iconIndices[buildType], 32, 32 + 38, true);
		// Building text has two language rows chosen here from the locale string, 1 for "ru" and 0
		// otherwise, rather than from localeIndex.
		if(game.text.locale.compareTo("ru") == 0) {
			lang = 1;
		}
		lineCount = GameText.buildingInfo[lang][buildType].length;
		graphics.setColor(2952193);
		graphics.setFont(smallFont);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The first line of each building's text is its heading; the rest go beside the icon,
		// lineHeight + 2 apart.
		drawShadowText(GameText.buildingInfo[lang][buildType][0], screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
		y = 32 + 8;
		for(int i = 1; i < lineCount; i++) {
			drawShadowText(GameText.buildingInfo[lang][buildType][i], 32 + 32 + 4, y, Graphics.TOP | Graphics.LEFT, 2952193);
			y += lineHeight + 2;
		}
		y = 92;
		affordable = true;
		// Up to three cost entries: [0] is a resource id (0 means no entry) and [1] the amount.
		// Each shown cost takes 40 px, so two costs sit at y 92 and 132.
		for(int i = 0; i < 3; i++) {
			resource = GameState.buildCosts[buildType][i][0];
			if(resource > 0) {
				drawBigIcon(resource, 10, y);
				// A cost above stock draws its amount in the other colour and clears affordable.
				if(game.controller.resources[resource] >= GameState.buildCosts[buildType][i][1]) {
					valueColor = 2952193;
				} else {
					valueColor = 13448965;
					affordable = false;
				}
				graphics.setClip(10 + 8 + 32, y + 8, 32, 18);
				drawShadowText(String.valueOf(GameState.buildCosts[buildType][i][1]), 10 + 8 + 32, y + 8 + 2, Graphics.TOP | Graphics.LEFT, valueColor);
				y += 40;
			}
		}
		if(affordable) {
			drawButton(1, margin, bottomY);
		} else {
			drawButton(0, margin, bottomY);
		}
		// Buttons for the previous and next building are blanked (sprite 0) at the ends of the
		// range 0..16.
		if(buildType > 0) {
			drawButton(2, margin + 18, bottomY);
		} else {
			drawButton(0, margin + 18, bottomY);
		}
		if(buildType < 16) {
			drawButton(3, screenWidth - margin - 36, bottomY);
		} else {
			drawButton(0, screenWidth - margin - 36, bottomY);
		}
		drawButton(4, screenWidth - margin - 16, bottomY);
	}
	
	/**
	 * Lists the 17 building types with their counts in two columns, 9 in the first and 8 in the
	 * second, 40 px apart and shifted by buildScroll.
	 */
	public void drawBuildMenu() { 
		int i;
		int x;
		int y;
		int startX;
		drawFrame();
		graphics.setColor(2952193);
		graphics.setFont(smallFont);
		drawShadowText(game.text.localize("建筑"), screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
		x = (screenWidth >> 1) - 32 - 32 + 8 + 4;
		startX = 4 + buildScroll + 32 + 8;
		y = startX;
		i = 0;
		while(i < 17) {
			if(i == 9) {
				x += 57 + 7;
				y = startX;
			}
			// Only rows with y strictly between 42 and 136 are drawn; with buildScroll 0 the rows
			// at 44, 84 and 124 show and 164 is hidden.
			if(!(y <= 42 || y >= 0x88)) {
				drawTile(iconIndices[i], x + 8, y + 16 + 6, true);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawShadowText(String.valueOf(game.controller.typeCounts[i]), x + 40, y + 14 + 6, Graphics.TOP | Graphics.LEFT, 2952193);
			}
			y += 40;
			i++;
		}
		if(buildScroll < 0) {
			drawButton(5, (screenWidth >> 1) - 18, bottomY);
		} else {
			drawButton(0, (screenWidth >> 1) - 18, bottomY);
		}
		// The down button shows while buildScroll is above -(440 - 220) = -220; handleKey steps by
		// 40, so the lowest scroll is -240.
		if(buildScroll > -(440 - screenHeight)) {
			drawButton(6, screenWidth >> 1, bottomY);
		} else {
			drawButton(0, screenWidth >> 1, bottomY);
		}
		drawButton(1, margin, bottomY);
	}
	
	/**
	 * Same two-column layout as drawBuildMenu, for resources 1..countIndex with their stock,
	 * shifted by storageScroll.
	 */
	public void drawStorage() {
		int i;
		int x;
		int y;
		int startX;
		drawFrame();
		graphics.setColor(2952193);
		graphics.setFont(smallFont);
		drawShadowText(game.text.localize("仓库"), screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
		x = (screenWidth >> 1) - 32 - 32 + 8;
		startX = 4 + storageScroll + 32 + 8;
		y = startX;
		i = 1;
		// Resource ids start at 1 because drawBigIcon treats 0 as no icon.
		while(i <= game.controller.countIndex) {
			if(i == 9) {
				x += 64;
				y = startX;
			}
			if(!(y <= 42 || y >= 0x88)) {
				drawBigIcon(i, x, y);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawShadowText(String.valueOf(game.controller.resources[i]), x + 40, y + 14, Graphics.TOP | Graphics.LEFT, 2952193);
			}
			y += 40;
			i++;
		}
		if(storageScroll < 0) {
			drawButton(5, (screenWidth >> 1) - 18, bottomY);
		} else {
			drawButton(0, (screenWidth >> 1) - 18, bottomY);
		}
		if(storageScroll > -(400 - screenHeight)) {
			drawButton(6, screenWidth >> 1, bottomY);
		} else {
			drawButton(0, screenWidth >> 1, bottomY);
		}
		drawButton(1, margin, bottomY);
	}
	
	/**
	 * Draws the help lines for the locale in a 136 px window from y 39, shifted by textScroll, and
	 * stores their count in entryCount.
	 */
	public void drawHelp() {
		int y;
		drawFrame();
		graphics.setFont(smallFont);
		drawShadowText(game.text.localize("帮助"), screenWidth >> 1, 10 + 6, Graphics.TOP | Graphics.HCENTER, 2952193);
		graphics.setClip(0, 32 + 7, screenWidth, 136);
		// y starts one line above, and each pass adds lineHeight first, so the first line lands at
		// textScroll + 39.
		y = textScroll + 32 + 7 - lineHeight;
		entryCount = GameText.helpText[game.text.localeIndex].length;
		for(int i = 0; i < entryCount; i++) {
			y += lineHeight;
			// Lines above the window are skipped and the loop stops once a line starts below y
			// 175.
			if(!(y < 32 + 7 - lineHeight)) {
				if(y > 175) {
					break;
				}
				drawShadowText(GameText.helpText[game.text.localeIndex][i], 18, y, Graphics.TOP | Graphics.LEFT, 2952193);
			}
		}
		if(textScroll < 0) {
			drawButton(5, (screenWidth >> 1) - 18, bottomY);
		} else {
			drawButton(0, (screenWidth >> 1) - 18, bottomY);
		}
		// Scrolling down is offered while hidden text remains: 20 lines of 14 px give a limit of
		// -(280 - 136) = -144.
		if(textScroll > -(entryCount * lineHeight - 136)) {
			drawButton(6, (screenWidth >> 1), bottomY);
		} else {
			drawButton(0, (screenWidth >> 1), bottomY);
		}
		drawButton(1, margin, bottomY);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * buttonsImage is a strip of 16 px sprites; shifting it left by 16 * i inside a 16 px clip
	 * shows sprite i.
	 */
	public void drawButton(int i, int x, int y) {
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(buttonsImage, x - 16 * i, y, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * The cover image is dropped right after drawing, so it is reloaded each time; a failed load
	 * skips the drawing but still switches to state 2.
	 */
	public void showCover() {
		try {
			coverImage = Image.createImage("/images/cover.png");
			graphics.drawImage(coverImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.setColor(255, 255, 255);
			graphics.drawString("左软键继续...", 48, 170, 0);
			coverImage = null;
		} catch(Exception e) {
		}
		if(soundEnabled) {
			try {
				music.start();
			} catch(Exception e) {
			}
		}
		screenState = 2;
		repaint();
		serviceRepaints();
	}
	
	public void quakeTick() {
		// Shake values 0..7 move the painted buffer by up to 4 px either way around the resting 4.
		shakeX = random.nextInt() & 7;
		shakeY = random.nextInt() & 7;
		// The chance per frame is the quake's remaining time, so it grows with the magnitude and
		// fades as the quake runs down.
		int r = quakeTimer;
		if(r > 60) {
			r = 60;
		}
		if((random.nextInt() & 255) < r && game.controller.unitCount > 0) {
			// (r & 255) * unitCount >> 8 gives an index below unitCount; with 10 units and 200 it
			// is 2000 >> 8 = 7.
			int index = (random.nextInt() & 255) * game.controller.unitCount >> 8;
			byte x = game.controller.units[index][0];
			byte y = game.controller.units[index][1];
			// byHurricane is cleared so removeUnitAt treats the removal as quake damage.
			game.controller.byHurricane = false;
			game.controller.removeUnitAt(x, y);
		}
	}
	
	/**
	 * Uses netImage, which openLoading loads; both clip and fill cover only the visible screen.
	 */
	public void drawLoading() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.drawImage(netImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Requests a garbage collection and sleeps 30 ms; an interrupted sleep is ignored.
	 */
	public void pauseBriefly() {
		System.gc();
		try {
			Thread.sleep(30);
		} catch(Exception e) {
		}
	}
	
	public void clearCover() {
		coverImage = null;
		pauseBriefly();
	}
	
	/**
	 * Opens the top menu (menuId 0) and hides any scrolling tip.
	 */
	public void openMainMenu() {
		tipVisible = false;
		menuId = 0;
		titleText = "菜单";
		screenState = 4;
		// Item 0 is hidden when no game is in play and no save exists.
		if(menuId == 0 && noGameInPlay && !hasSave) {
			firstItem = 1;
		} else {
			firstItem = 0;
		}
		selectedItem = firstItem;
		// The music is only started when it is not already playing.
		if(soundEnabled && music.getState() != Player.STARTED) {
			try {
				music.start();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Draws the logo at once, drops the image, stamps lastActionTime for the loop and switches to
	 * state 10; a load failure leaves the state unchanged.
	 */
	public void openLogo() {
		try {
			netImage = Image.createImage("/images/net.png");
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(netImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			repaint();
			serviceRepaints();
			netImage = null;
			game.loop.lastActionTime = System.currentTimeMillis();
			screenState = 10;
		} catch(Exception e) {
		}
	}
	
	/**
	 * Passes through state 6 and ends in state 7 with loadingTimer set; netImage stays loaded for
	 * drawLoading.
	 */
	public void openLoading() {
		screenState = 6;
		try {
			netImage = Image.createImage("/images/net.png");
		} catch(Exception e) {
		}
		loadingTimer = screenHeight >> 1;
		screenState = 7;
	}
	
	/**
	 * In name entry this edits inputText directly; on other screens it only records the key for
	 * handleKey.
	 */
	public void keyPressed(int keyCode) {
		int gameAction;
		if(screenState == 9) {
			/* Multi-tap text entry: repeated presses of a digit cycle through its letters */
			pressedDigit = -1;
			switch(keyCode) {
			case KEY_NUM0:
				pressedDigit = 0;
				break;
			case KEY_NUM1:
				pressedDigit = 1;
				break;
			case KEY_NUM2:
				pressedDigit = 2;
				break;
			case KEY_NUM3:
				pressedDigit = 3;
				break;
			case KEY_NUM4:
				pressedDigit = 4;
				break;
			case KEY_NUM5:
				pressedDigit = 5;
				break;
			case KEY_NUM6:
				pressedDigit = 6;
				break;
			case KEY_NUM7:
				pressedDigit = 7;
				break;
			case KEY_NUM8:
				pressedDigit = 8;
				break;
			case KEY_NUM9:
				pressedDigit = 9;
				break;
			case -6:
				submitName();
				break;
			case -8:
				// Deletes the last character when the caret is at the end, otherwise the character
				// at the caret, then moves the caret left; "ABC" with caret 1 becomes "AC" with
				// caret 0. At caret 0 the first character is removed.
				if(caretPos > 0) {
					if(caretPos == inputText.length()) {
						inputText = inputText.substring(0, caretPos - 1);
					} else {
						inputText = inputText.substring(0, caretPos) + inputText.substring(caretPos + 1);
					}
					caretPos--;
				} else if(inputText.length() > 0) {
					inputText = inputText.substring(1);
				}
				break;
			default:
				gameAction = getGameAction(keyCode);
				switch(gameAction) {
				case LEFT:
					if(caretPos > 0) {
						caretPos--;
						caretBlink = -1;
						letterIndex = 0;
					}
					break;
				case RIGHT:
					if(caretPos < inputText.length()) {
						caretPos++;
						caretBlink = -1;
						letterIndex = 0;
					}
					break;
				case FIRE:
					submitName();
				}
			}
			// Same digit again replaces the current letter with the next; a new digit moves the
			// caret one place (not past 8) and writes its first letter. Pressing 2, 2, 3 from
			// empty gives "A", then "B", then "BD".
			if(pressedDigit != -1) {
				if(lastDigit == pressedDigit) {
					letterIndex = (letterIndex + 1) % keypadLetters[pressedDigit].length();
					caretBlink = 0;
				} else {
					letterIndex = 0;
					if(caretPos < 8 && lastDigit > -1) {
						caretPos++;
					}
					caretBlink = -1;
				}
				letterChar = keypadLetters[pressedDigit].charAt(letterIndex);
				lastDigit = pressedDigit;
				caretBlink = 0;
				if(caretPos >= inputText.length()) {
					inputText = inputText + letterChar;
				} else {
					inputText = inputText.substring(0, caretPos) + letterChar + inputText.substring(caretPos + 1);
				}
			} else {
				// Non-digit keys stop here, leaving caret and text as the branches above set them.
				return;
			}
		} else {
			// Soft keys -6 and -7 are stored unchanged; directional actions become 2, 4, 6, 8 and
			// fire becomes 5, so handleKey only needs to test keypad codes.
			if(keyCode != -6 && keyCode != -7) {
				/* Map game actions onto the numeric keypad codes */
				gameAction = getGameAction(keyCode);
				switch(gameAction) {
				case UP:
					lastKey = KEY_NUM2;
					break;
				case LEFT:
					lastKey = KEY_NUM4;
					break;
				case RIGHT:
					lastKey = KEY_NUM6;
					break;
				case DOWN:
					lastKey = KEY_NUM8;
					break;
				case FIRE:
					lastKey = KEY_NUM5;
					break;
				default:
					lastKey = keyCode;
				}
			} else {
				lastKey = keyCode;
				return;
			}
		}
	}
	
	/**
	 * Held soft keys do not repeat; other held keys act as repeated presses, which lets scrolling
	 * and cursor moves continue.
	 */
	public void keyRepeated(int keyCode) {
		if(keyCode == -6) {
			return;
		}
		if(keyCode == -7) {
			return;
		}
		keyPressed(keyCode);
	}
	
	public void keyReleased(int keyCode) {
	}
	
	/**
	 * Restarts the music when the canvas is shown again, if sound is on.
	 */
	public void showNotify() {
		if(soundEnabled) {
			try {
				music.start();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Being hidden opens the main menu, so play does not carry on behind another screen, and stops
	 * the music.
	 */
	public void hideNotify() {
		openMainMenu();
		if(soundEnabled) {
			try {
				music.stop();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Acts on the single pending lastKey for the current screen and phase and clears it at the
	 * end, so each key is handled once.
	 */
	public void handleKey() {
		int tempCol;
		int tempRow;
		if(screenState == 1) {
			if(playPhase == 1) {
				if(lastKey == -7) {
					openMainMenu();
				} else if(lastKey == -6) {
					returnScreen = screenState;
					fromList = false;
					openHelp();
				} else {
					// Moves are computed on temporary values and only applied once the target cell
					// is checked.
					tempCol = cursorCol;
					tempRow = cursorRow;
					switch(lastKey) {
					// # opens the overview with mapDirty set so drawOverview repaints it once; *
					// opens the building list and 0 the storage.
					case KEY_POUND:
						mapDirty = true;
						playPhase = 4;
						lastKey = 0;
						break;
					case KEY_STAR:
						playPhase = 5;
						lastKey = 0;
						break;
					case KEY_NUM0:
						playPhase = 3;
						lastKey = 0;
						break;
					case KEY_NUM1:
						if(cursorRow < 63) {
							tempRow = cursorRow + 1;
						}
						break;
					case KEY_NUM2:
						if(cursorCol < 63 && cursorRow < 63) {
							tempCol = cursorCol + 1;
							tempRow = cursorRow + 1;
						}
						break;
					case KEY_NUM3:
						if(cursorCol < 63) {
							tempCol = cursorCol + 1;
						}
						break;
					case KEY_NUM4:
						// 4 and 6 switch axis by the parity of the cell, so two presses move two
						// cells on screen with no net vertical change: col - 1 then row + 1 gives
						// x -44, y 0.
						if((cursorCol & 1) == (cursorRow & 1)) {
							if(cursorCol > 0) {
								tempCol = cursorCol - 1;
							}
						} else {
							if(cursorRow < 63) {
								tempRow = cursorRow + 1;
							}
						}
						break;
					case KEY_NUM5:
						// The build chooser opens only on a cell whose value is 1.
						if(game.map.cells[cursorRow][cursorCol] == 1) {
							playPhase = 2;
						}
						break;
					case KEY_NUM6:
						if((cursorCol & 1) == (cursorRow & 1)) {
							if(cursorRow > 0) {
								tempRow = cursorRow - 1;
							}
						} else {
							if(cursorCol < 63) {
								tempCol = cursorCol + 1;
							}
						}
						break;
					case KEY_NUM7:
						if(cursorCol > 0) {
							tempCol = cursorCol - 1;
						}
						break;
					case KEY_NUM8:
						if(cursorCol > 0 && cursorRow > 0) {
							tempCol = cursorCol - 1;
							tempRow = cursorRow - 1;
						}
						break;
					case KEY_NUM9:
						if(cursorRow > 0) {
							tempRow = cursorRow - 1;
						}
						break;
					default:
						break;
					}
					// Cells with flag bit 0 set cannot take the cursor, matching the cells drawMap
					// skips.
					if((game.map.cellFlags[tempRow][tempCol] & 1) == 0) {
						cursorRow = tempRow;
						cursorCol = tempCol;
					}
				}
			} else if(playPhase == 2) {
				switch(lastKey) {
				case -7:
					playPhase = 1;
					break;
				case -6:
					// affordable is set by drawBuildChooser, so the chooser must have been
					// drawn before this confirm is read.
					if(affordable) {
						game.controller.buildAt(cursorCol, cursorRow);
						playPhase = 1;
					}
					break;
				case KEY_NUM4:
					if(buildType > 0) {
						buildType--;
					}
					break;
				// Key 5 returns to phase 1 even when nothing was built, while soft key -6 keeps
				// the chooser open until the cost is met.
				case KEY_NUM5:
					if(affordable) {
						game.controller.buildAt(cursorCol, cursorRow);
					}
					playPhase = 1;
					break;
				case KEY_NUM6:
					if(buildType < 16) {
						buildType++;
					}
					break;
				default:
					break;
				}
			} else if(playPhase == 4) {
				if(lastKey == -6 || lastKey == KEY_NUM5 || lastKey == KEY_POUND) {
					playPhase = 1;
				}
			} else if(playPhase == 3) {
				switch(lastKey) {
				case -6:
				case KEY_NUM0:
				case KEY_NUM5:
					playPhase = 1;
					break;
				case KEY_NUM2:
					if(storageScroll < 0) {
						storageScroll += 40;
					}
					break;
				case KEY_NUM8:
					// The storage list scrolls in 40 px steps; with a 220 px screen the bound is
					// -180, so the lowest scroll is -200.
					if(storageScroll > -(400 - screenHeight)) {
						storageScroll -= 40;
					}
					break;
				default:
					break;
				}
			} else if(playPhase == 5) {
				switch(lastKey) {
				case -6:
				case KEY_STAR:
				case KEY_NUM5:
					playPhase = 1;
					break;
				case KEY_NUM2:
					if(buildScroll < 0) {
						buildScroll += 40;
					}
					break;
				case KEY_NUM8:
					if(buildScroll > -(440 - screenHeight)) {
						buildScroll -= 40;
					}
					break;
				default:
					break;
				}
			}
		} else if(screenState == 3) {
			if(lastKey == -6 || lastKey == KEY_NUM5) {
				// Confirming a message returns to play, or opens name entry once the game has
				// ended.
				if(!game.controller.ended) {
					enterGame();
				} else {
					resetInput();
				}
			}
		} else if(screenState == 4) {
			if(lastKey == KEY_NUM2) {
				if(selectedItem > firstItem) {
					selectedItem--;
				}
			} else if(lastKey == KEY_NUM8) {
				if(selectedItem < itemCount - 1) {
					selectedItem++;
				}
			} else if(lastKey == KEY_NUM5 || lastKey == -6) {
				if(menuId == 0) {
					// Top-menu items: 0 continue or load, 1 region choice with mapChoice
					// preselected, 2 help, 3 settings, 4 exit.
					switch(selectedItem) {
					case 0:
						if(!noGameInPlay) {
							enterGame();
						} else if(hasSave) {
							resumeGame();
						}
						break;
					case 1:
						menuId = 2;
						selectedItem = mapChoice;
						titleText = "区域";
						break;
					case 2:
						fromList = true;
						openHelp();
						break;
					case 3:
						menuId = 1;
						selectedItem = 0;
						titleText = "设置";
						break;
					case 4:
						game.exitApp();
						break;
					default:
						break;
					}
				} else if(menuId == 1) {
					if(selectedItem == 0) {
						soundEnabled = !soundEnabled;
						if(soundEnabled) {
							try {
								music.start();
							} catch(Exception e) {
							}
						} else {
							try {
								music.stop();
							} catch(Exception e) {
							}
						}
					}
				} else if(menuId == 2) {
					// Choosing a region stores it and starts a new game on it.
					mapChoice = selectedItem;
					startGame();
				}
			} else if(lastKey == -7 || lastKey == KEY_NUM4) {
				// Back returns to the parent menu and selects the entry that leads to the menu
				// being left.
				if(menuId == 1) {
					menuId = 0;
					titleText = "菜单";
					selectedItem = 3;
				} else if(menuId == 2) {
					menuId = 0;
					titleText = "菜单";
					selectedItem = 1;
				} else if(menuId == 3) {
					menuId = 0;
					titleText = "菜单";
					selectedItem = 4;
				} else if(menuId == 4) {
					menuId = 3;
					titleText = "高分榜";
					selectedItem = 0;
				} else if(menuId == 5) {
					menuId = 3;
					titleText = "高分榜";
					selectedItem = 1;
				}
			}
		} else if(screenState == 5) {
			if(lastKey == KEY_NUM2) {
				if(textScroll < 0) {
					textScroll += lineSpacing;
				}
			} else if(lastKey == KEY_NUM8) {
				if(textScroll > -(entryCount * lineHeight - 136)) {
					textScroll -= lineSpacing;
				}
			} else if(lastKey == KEY_NUM5 || lastKey == -6) {
				// Help opened from the menu returns there with item 2 selected; otherwise it
				// returns to the screen saved in returnScreen.
				if(fromList) {
					screenState = 4;
					menuId = 0;
					titleText = "菜单";
					selectedItem = 2;
				} else {
					screenState = returnScreen;
				}
			}
		} else if(screenState == 8) {
			if(lastKey == KEY_NUM5 || lastKey == -6) {
				if(!finished) {
					openLoading();
				} else {
					screenState = 4;
					menuId = 0;
					titleText = "菜单";
					selectedItem = 4;
				}
			}
		} else if(lastKey == -6) {
			openMainMenu();
		} else if(lastKey == -7) {
			returnScreen = screenState;
			fromList = false;
			openHelp();
		}
		lastKey = 0;
	}
	
	/**
	 * Returns to play phase 1 and shows the advice for the current progress as a tip when that
	 * text is not empty.
	 */
	public void enterGame() {
		 screenState = 1;
		 playPhase = 1;
		 pauseBriefly();
		 if(GameText.expansionAdvice[game.text.localeIndex][game.controller.progress].length() > 0) {
			 showTip(GameText.expansionAdvice[game.text.localeIndex][game.controller.progress]);
		 }
	}
	
	/**
	 * Generates a new level, resets the controller and the day, clears any hurricane, then applies
	 * the region and shows the stage message.
	 */
	public void startGame() {
		game.map.generateLevel();
		screenState = 1;
		playPhase = 1;
		buildType = 0;
		mapDirty = true;
		game.controller.reset();
		dayCount = 1;
		hurricaneActive = false;
		hurricaneOverLand = false;
		// setRegion runs after controller.reset, so the region's chances are the last ones
		// written.
		setRegion(mapChoice);
		noGameInPlay = false;
		switch(game.controller.stage) {
		case 1:
			showMessage(regionName, GameText.planetIntro[game.text.localeIndex] + " " + GameText.defenseAdvice[game.text.localeIndex][mapChoice]);
			break;
		case 2:
			showMessage(regionName, GameText.developmentStage[game.text.localeIndex]);
			break;
		case 3:
			showMessage(regionName, GameText.expansionStage[game.text.localeIndex]);
			break;
		case 4:
			showMessage(regionName, GameText.survivalThreat[game.text.localeIndex] + " " + GameText.threatTexts[game.text.localeIndex][mapChoice]);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each region raises one of its three chances to 96 and keeps the other two at 48; other
	 * values change nothing.
	 */
	public void setRegion(int region) {
		switch(region) {
		case 0:
			regionName = game.text.localize("北部");
			game.controller.glacierChance = 96;
			game.controller.seaChance = 48;
			game.controller.desertChance = 48;
			break;
		case 1:
			regionName = game.text.localize("南部");
			game.controller.glacierChance = 48;
			game.controller.seaChance = 48;
			game.controller.desertChance = 96;
			break;
		case 2:
			regionName = game.text.localize("东部");
			game.controller.glacierChance = 48;
			game.controller.seaChance = 96;
			game.controller.desertChance = 48;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Draws the title, a 44 px crop of objectsImage (sheet pixels from 132,176), the confirm
	 * button and the subtitle at subTextX in a 128 px band.
	 */
	public void drawMessage() {
		drawFrame();
		drawShadowText(title, screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
		graphics.setClip(64 + 2, 32 + 48, 44, 44);
		graphics.drawImage(objectsImage, -66, -32 - 64, 0);
		drawButton(1, margin, bottomY);
		graphics.setClip(32 - 8, 156, 128, 18);
		drawShadowText(subtitle, subTextX, 158, Graphics.TOP | Graphics.LEFT, 2952193);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Help always opens scrolled to the top.
	 */
	public void openHelp() {
		textScroll = 0;
		screenState = 5;
	}
	
	/**
	 * Redraws only when mapDirty is set and then clears it, so the overview is painted once per
	 * opening.
	 */
	public void drawOverview() {
		int fromCol;
		int toCol;
		int mirrorRow;
		if(mapDirty) {
			int midX = screenWidth >> 1;
			int midY = 228;
			drawFrame();
			drawShadowText(game.text.localize("地图"), screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
			/* Draw the diamond-shaped map one row pair at a time, from both ends towards the middle */
			for(int row = 0; row < 32; row++) {
				fromCol = 32 - row;
				toCol = 32 + row;
				for(int col = fromCol; col < toCol; col++) {
					if((game.map.cellFlags[row][col] & 1) == 0) {
						graphics.setColor(tileColors[game.map.cells[row][col]]);
						// Each cell becomes a 3 px dot at x = midX + 2(col - row), y = midY -
						// 2(col + row); row 0, column 32 lands at (152, 164).
						graphics.fillRect(midX + (col - row << 1), midY - (col + row << 1), 3, 3);
					}
				}
				mirrorRow = 64 - row - 1;
				for(int col = fromCol; col < toCol; col++) {
					if((game.map.cellFlags[mirrorRow][col] & 1) == 0) {
						graphics.setColor(tileColors[game.map.cells[mirrorRow][col]]);
						graphics.fillRect(midX + (col - mirrorRow << 1), midY - (col + mirrorRow << 1), 3, 3);
					}
				}
			}
			drawButton(1, margin, bottomY);
			mapDirty = false;
		}
	}
	
	/**
	 * Centres the current menu's items vertically: 5 items at 14 px give (220 - 70) >> 1 = 75 for
	 * the first.
	 */
	public void drawMenu() {
		int y;
		int x;
		x = screenWidth >> 1;
		itemCount = menuItemLabels[menuId].length;
		y = screenHeight - itemCount * lineHeight >> 1;
		drawFrame();
		graphics.setFont(smallFont);
		drawShadowText(game.text.localize(titleText), screenWidth >> 1, 4 + 2, Graphics.TOP | Graphics.HCENTER, 2952193);
		// Same rule as openMainMenu, repeated so the hidden first item follows the current save
		// and game state.
		if(menuId == 0 && noGameInPlay && !hasSave) {
			firstItem = 1;
		} else {
			firstItem = 0;
		}
		for(int i = firstItem; i < itemCount; i++) {
			String optionStr;
			if(menuId == 1 && i == 2) {
				if(game.text.localeIndex == 0) {
					optionStr = "Русский";
				} else {
					optionStr = "English";
				}
			} else {
				optionStr = game.text.localize(menuItemLabels[menuId][i]);
			}
			// The selected item uses the lower 18 px of menuBarImage, a bold font and a colour
			// taken from pulseColors by tickCounter.
			if(i == selectedItem) {
				graphics.setClip(x - 42, y, 84, 18);
				graphics.drawImage(menuBarImage, x, y - 18, Graphics.HCENTER | Graphics.TOP);
				graphics.setFont(boldFont);
				drawShadowText(optionStr, x, y + 1, Graphics.TOP | Graphics.HCENTER, pulseColors[game.loop.tickCounter]);
			} else {
				graphics.setClip(x - 42, y, 84, 18);
				graphics.drawImage(menuBarImage, x, y, Graphics.HCENTER | Graphics.TOP);
				graphics.setFont(smallFont);
				drawShadowText(optionStr, x, y + 1, Graphics.TOP | Graphics.HCENTER, 2952193);
			}
			// In the settings menu a 14 px check sprite sits left of the sound item: the second
			// frame when sound is on, the first when off.
			if(menuId == 1) {
				graphics.setClip(x - 42 - 14, y, 14, 14);
				if(i == 0) {
					if(soundEnabled) {
						graphics.drawImage(checkImage, x - 42 - 14 - 14, y, Graphics.LEFT | Graphics.TOP);
					} else {
						graphics.drawImage(checkImage, x - 42 - 14, y, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
			y += lineHeight;
		}
		drawButton(1, margin, bottomY);
		// Submenus add a back button on the right.
		if(menuId != 0) {
			drawButton(2, screenWidth - margin - 16, bottomY);
		}
		graphics.setFont(smallFont);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Icon ids are 1-based on a sheet of four 32 px icons per row; 6 becomes 5, column 1, row 1,
	 * and 0 draws nothing.
	 */
	public void drawBigIcon(int i, int x, int y) {
		if(i > 0) {
			i--;
			graphics.setClip(x, y, 32, 32);
			graphics.drawImage(bigResourcesImage, x - 32 * (i & 3), y - 32 * (i >> 2), Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public void drawCounter(int i, int value, int x, int y) {
		int iconX;
		int textX;
		int textY;
		try {
			// The counter sits 20 px above the given point, with an 8 px icon left of its value;
			// exceptions while drawing are ignored.
			y -= 20;
			iconX = x - 8;
			textX = x + 2;
			textY = y - 2;
			/* Draw small resource icon */
			graphics.setClip(iconX + shakeMargin, y + shakeMargin, 8, 8);
			graphics.drawImage(resourcesImage, iconX - 8 * i + shakeMargin, y + shakeMargin, Graphics.LEFT | Graphics.TOP);
			/* Draw number with shadow */
			graphics.setClip(textX + shakeMargin, textY + shakeMargin, 32, 16);
			graphics.setFont(smallFont);
			graphics.setColor(0);
			graphics.drawString(String.valueOf(value), textX + 1 + shakeMargin, textY + 1 + shakeMargin, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xffffff);
			graphics.drawString(String.valueOf(value), textX + shakeMargin, textY + shakeMargin, Graphics.TOP | Graphics.LEFT);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Draws a worker's 12 px sprite from peopleImage, chosen by its state, facing and the loop
	 * phase.
	 */
	public void drawWorker(int id, int x, int y) {
		int frameRow;
		int frameCol;
		x -= 6;
		y -= 2;
		graphics.setClip(x + shakeMargin, y + shakeMargin, 12, 12);
		int select = 0;
		/* Decide which sprite group to draw */
		if(game.controller.workers[id][9] == 5) {
			frameRow = 4;
			if(game.controller.workers[id][8] == 0) {
				frameCol = game.loop.blinkPhase;
			} else {
				frameCol = 2 + game.loop.blinkPhase;
			}
		} else {
			// Column value 4 shares column 0. A positive worker[2] picks rows 2–3 instead of 0–1,
			// and the animation phase alternates the row within that pair.
			frameCol = game.controller.workers[id][7];
			if(frameCol == 4) {
				frameCol = 0;
			}
			if(game.controller.workers[id][2] > 0) {
				select = 2;
			}
			frameRow = select + (game.loop.tickCounter & 1);
		}
		/* Draw sprite frame for this worker */
		graphics.drawImage(peopleImage, x - 12 * frameCol + shakeMargin, y - 12 * frameRow + shakeMargin, Graphics.LEFT | Graphics.TOP);
	}
	
	/**
	 * Draws a land tile (1..40) or an object tile (above 40) with its bottom point near (x, y),
	 * and any overlay frames.
	 */
	public void drawTile(int tile, int x, int y, boolean useAnim) {
		int overlay;
		Image img;
		int frame;
		int topOffset;
		int tileHeight;
		int dstY;
		overlay = 0;
		if(tile <= 40) {
			tileHeight = 32;
			img = landImage;
			frame = 0;
			topOffset = 32 - 11;
		} else {
			// Tiles above 60 are drawn as object 55 plus column tile - 60 from row 3 of animImage;
			// tile 63 gives overlay 3 and animation entry 15.
			if(tile > 60) {
				overlay = tile - 60;
				tile = 55;
			}
			tileHeight = 44;
			img = objectsImage;
			tile -= 40;
			frame = animFrames[tile];
			topOffset = 33;
		}
		dstY = y - topOffset;
		graphics.setClip(x - 22 + shakeMargin, dstY + shakeMargin, 44, tileHeight);
		// Sheets hold four 44 px tiles per row; object 45 becomes 5, column 0 and row 1 of
		// objectsImage, and its animation entry 5 selects the same cell of animImage.
		graphics.drawImage(img, (x - 22) - (44 * ((tile - 1) & 3)) + shakeMargin, (dstY) - (tileHeight * ((tile - 1) >> 2)) + shakeMargin, Graphics.LEFT | Graphics.TOP);
		if(overlay > 0) {
			graphics.drawImage(animImage, (x - 22) - (44 * (overlay - 1)) + shakeMargin, (dstY) - (tileHeight * 3) + shakeMargin, Graphics.LEFT | Graphics.TOP);
		}
		if(frame > 0) {
			if(useAnim) {
				frame += game.loop.blinkPhase;
			}
			graphics.drawImage(animImage, (x - 22) - (44 * ((frame - 1) & 3)) + shakeMargin, (dstY) - (tileHeight * ((frame - 1) >> 2)) + shakeMargin, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Draws the text 2 px higher, first in a fixed shadow colour 1 px to the right, then in the
	 * given colour.
	 */
	public void drawShadowText(String s, int x, int y, int anchor, int color) {
		y -= 2;
		graphics.setColor(12884290);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.setColor(color);
		graphics.drawString(s, x, y, anchor);
	}
	
	/**
	 * The back buffer is drawn at minus the shake offset only while the map is in play phase 1.
	 * Map content is drawn at +shakeMargin (4), so the resting shake of 4 lands it exactly at the
	 * screen origin. Shake values of 0..7 then jitter the map by up to ±4 px.
	 */
	public void paint(Graphics targetG) {
		targetG.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		try {
			int dx = 0;
			int dy = 0;
			if(screenState == 1 && playPhase == 1) {
				dx = -shakeX;
				dy = -shakeY;
			}
			targetG.drawImage(backBuffer, dx, dy, Graphics.LEFT | Graphics.TOP);
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}
	
}
