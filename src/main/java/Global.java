/*
 * Acts as the game's MIDlet: it builds the shared game objects, passing itself to those that need
 * it, then restores any saved game state and the options. startApp shows the canvas with the logo
 * on first start, or shows the previous screen again on resume. destroyApp saves or deletes the
 * game and then saves the options.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Global extends MIDlet {
	
	public LevelGenerator map;
	public GameState controller;
	public GameCanvas canvas;
	public GameText text;
	public ScoreStore scores;
	public GameLoop loop;
	
	public Global() {
		this.map = new LevelGenerator(this);
		this.text = new GameText();
		this.controller = new GameState(this);
		this.scores = new ScoreStore();
		this.canvas = new GameCanvas(this);
		this.loop = new GameLoop(this);
		
		// These calls run only after every field is set.
		this.controller.checkSave();
		this.controller.loadOptions();
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// A game in play is saved; otherwise any save is deleted.
		// Options are saved either way.
		if (!this.canvas.noGameInPlay) {
			this.controller.saveGame();
		} else {
			this.controller.deleteSave();
		}
		
		this.controller.saveOptions();
	}
	
	protected void pauseApp() {}
	
	public void exitApp() {
		try {
			// If destroyApp throws, the catch also skips notifyDestroyed.
			this.destroyApp(false);
			this.notifyDestroyed();
		} catch (Exception e) {}
	}
	
	protected void startApp() throws MIDletStateChangeException {
		// This is null only when no screen has been set yet, which marks a first start.
		Displayable currentScreen = Display.getDisplay(this).getCurrent();		
		 
		if (currentScreen == null) {
			Display.getDisplay(this).setCurrent(this.canvas);
			
			this.canvas.noGameInPlay = true;
			this.canvas.openLogo();
		} else {
			Display.getDisplay(this).setCurrent(currentScreen);
		
			if (currentScreen == this.canvas) {
				this.canvas.screenState = 1;
			}
		}
	}
}
