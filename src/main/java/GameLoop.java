/**
 * Runs the game's single update-and-draw thread. Each pass reads keys through the canvas, then
 * branches on the canvas's screenState to advance timers, counters and world events and to draw
 * that screen. Screen changes happen inside canvas calls such as showCover, openLoading,
 * openMainMenu and enterGame; the loop only decides when to call them, mostly by comparing
 * currentTime with lastActionTime. During play it also drives the controller's daily update and
 * worker updates, then sleeps so each pass lasts about frameDelay milliseconds.
 */
public class GameLoop extends Thread {
    /**
     * Target length of one pass in milliseconds; at 100 ms a game day of 100 play frames lasts
     * about 10 seconds when no pass overruns.
     */
    public int frameDelay = 100; //game speed
    public Global game; 
    /**
     * 0 while tickCounter is 0 to 3 and 1 while it is 4 to 7, so it flips every four frames.
     */
    public int blinkPhase;
    /**
     * tickCounter cycles 0 to 7; frameCounter counts play frames from 0 and restarts after
     * reaching 100.
     */
    public int tickCounter, frameCounter;
    /**
     * lastActionTime is the reference point for the timed screens 2, 7 and 10; lastFrameTime keeps
     * the start time of the previous pass.
     */
    public long currentTime, lastFrameTime, lastActionTime;
    /**
     * elapsedMillis is the work time of the last pass; animStep counts frames 0 to 4 between
     * message scroll steps.
     */
    public int elapsedMillis, animStep;

    public GameLoop(Global game) {
        this.game = game;
        tickCounter = frameCounter = 0;
        // The thread starts only after game is assigned, so run sees it set; the no-argument
        // constructor neither sets game nor starts a thread.
        this.start();
    }

    public GameLoop() {}

    public void run() {
        try {
            // isAlive is true for as long as run executes, so the loop ends only when a
            // RuntimeException reaches the outer catch.
            while (this.isAlive()) {
                currentTime = System.currentTimeMillis();
                game.canvas.handleKey();
                if (game.canvas.screenState == 1) {
                    // + binds tighter than &, so this is (tickCounter + 1) & 7 and 7 wraps to 0.
                    tickCounter = tickCounter + 1 & 7;
                    blinkPhase = tickCounter >> 2 & 1;
                    frameCounter++;
                    //change date
                    if (frameCounter >= 100) {
                        game.controller.update();
                        game.canvas.dayCount++;
                        frameCounter = 0;
                    }
                    if (game.canvas.hurricaneActive) {
                        game.canvas.moveHurricane();
                    }
                    //handle a quake
                    if (game.canvas.quakeActive) {
                        // The timer is decremented before the test: starting at 3, quakeTick runs
                        // on two frames and stopQuake on the third.
                        game.canvas.quakeTimer--;
                        if (game.canvas.quakeTimer > 0) {
                            game.canvas.quakeTick();
                        } else {
                            game.canvas.stopQuake();
                        }
                    }
                    // Once the game has ended, workers, drawing and repaint all stop.
                    if (game.controller.ended) {
                    } else {
                        game.controller.updateWorkers();
                        // playPhase picks the view to draw; a value outside 1 to 5 draws nothing
                        // new, but the repaint calls still run.
                        if (game.canvas.playPhase == 1) {
                            game.canvas.drawMap();
                        } else if (game.canvas.playPhase == 2) {
                            game.canvas.drawBuildChooser();
                        } else if (game.canvas.playPhase == 4) {
                            game.canvas.drawOverview();
                        } else if (game.canvas.playPhase == 3) {
                            game.canvas.drawStorage();
                        } else if (game.canvas.playPhase == 5) {
                            game.canvas.drawBuildMenu();
                        }
                        game.canvas.repaint();
                        game.canvas.serviceRepaints();
                    }
                } else if (game.canvas.screenState == 3) {
                    // The text moves left by scrollStep each frame, while messageScroll steps once
                    // every 5 frames through 0 to 5, because reaching 6 resets it.
                    game.canvas.subTextX = game.canvas.subTextX - game.canvas.scrollStep;
                    animStep++;
                    if (animStep >= 5) {
                        animStep = 0;
                        game.canvas.messageScroll++;
                        if (game.canvas.messageScroll > 5) {
                            game.canvas.messageScroll = 0;
                        }
                    }
                    game.canvas.drawMessage();
                    // When the scrolling text passes subTextEndX, this screen ends.
                    if (game.canvas.subTextX < game.canvas.subTextEndX) {
                        if (!game.controller.ended) {
                            game.canvas.enterGame();
                        } else {
                            game.canvas.resetInput();
                        }
                    }
                } else if (game.canvas.screenState == 4) {
                    tickCounter = tickCounter + 1 & 7;
                    game.canvas.drawMenu();
                } else if (game.canvas.screenState == 5) {
                    game.canvas.drawHelp();
                } else if (game.canvas.screenState == 7) {
                    if (game.canvas.loadingTimer > 0) {
                        // Counts down 3 per frame: a timer of 30 lasts 10 frames, about one second
                        // at 100 ms a frame.
                        game.canvas.loadingTimer = game.canvas.loadingTimer - 3;
                        game.canvas.drawLoading();
                        // Each loading frame resets the clock, so the cover is first drawn 2000 ms
                        // after loading ends; showCover then moves on to screen 2.
                        lastActionTime = currentTime;
                    } else if (currentTime - lastActionTime >= 2000L) {
                        // Resetting the clock here starts the wait tested on screen 2, so the main
                        // menu opens 5000 ms after the cover appears.
                        lastActionTime = currentTime;
                        game.canvas.showCover();
                    }
                } else if (game.canvas.screenState == 10) {
                    // lastActionTime is not reset here; the 1500 ms count from wherever it was
                    // last set.
                    if (currentTime - lastActionTime >= 1500L) {
                        game.canvas.openLoading();
                    }
                } else if (game.canvas.screenState == 2) {
                    if (currentTime - lastActionTime >= 5000L) {
                        game.canvas.openMainMenu();
                    }
                } else if (game.canvas.screenState == 9) {
                    tickCounter = tickCounter + 1 & 7;
                    // A negative caretBlink means no count is running; from 0 it counts frames,
                    // and at 10 the letter choice is cleared and the caret moves one place, never
                    // past the end of inputText or beyond position 8.
                    if (game.canvas.caretBlink >= 0) {
                        game.canvas.caretBlink++;									
                        if (game.canvas.caretBlink >= 10) {							
                            game.canvas.caretBlink = -1;
                            game.canvas.letterIndex = 0;
                            game.canvas.lastDigit = -1;
                            if (game.canvas.caretPos < game.canvas.inputText.length() && game.canvas.caretPos < 8) {
                                game.canvas.caretPos++;
                            }
                        }
                    }
                }
                elapsedMillis = (int) (System.currentTimeMillis() - currentTime);
                int sleepTime = frameDelay - elapsedMillis;
                // Sleep fills the rest of frameDelay but never drops below 10 ms: 35 ms of work
                // sleeps 65 ms, while 95 ms of work would leave 5 and is raised to 10.
                if (sleepTime < 10) {
                    sleepTime = 10;
                }
                try {
                    sleep(sleepTime);
                } catch (Exception exception) {
                }
                lastFrameTime = currentTime;
            }
        } catch (RuntimeException re) {
            // After the trace is printed the thread ends and no further frames run.
            re.printStackTrace();
        }
    }
}
