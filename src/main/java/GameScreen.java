/*
 * Runs the game as a per-frame state machine on a MIDP Canvas. A worker thread started by start
 * calls advanceFrame, then repaint and serviceRepaints, so paint runs once per frame and executes
 * the step for the current state.phase before the loop sleeps out the rest of roughly 80 ms. Key
 * callbacks only set or clear boolean flags on the shared Game object, which the update methods
 * called from paint read. Transition steps repeat each frame until coverScreen or uncoverScreen
 * returns true and then move to the next phase; stop ends the loop by clearing the thread field.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends Canvas implements Runnable, GameConstants {
    private CrazyMIDlet midlet;
    private Display display;
    /**
     * Written by start and stop and read by the worker loop on every pass, hence volatile; the
     * loop keeps running only while this field still points at its own thread.
     */
    private volatile Thread thread = null;

    // single nested game state
    private Game state;

    public GameScreen(CrazyMIDlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;

        this.state = new Game();
        // Starting at -20 makes the first painted frame load the intro background before anything
        // is drawn.
        this.state.phase = -20;
    }

    /**
     * Calling start again replaces the field, so the previous thread fails its loop check on its
     * next pass and exits, leaving one running loop. The input flags are cleared so a key held
     * across a pause does not stay set.
     */
    public synchronized void start() {
        this.thread = new Thread(this);
        this.thread.start();

        this.state.firePressed = false;
        this.state.backPressed = false;
        this.state.okPressed = false;

        this.state.leftPressed = false;
        this.state.rightPressed = false;
        this.state.upPressed = false;
        this.state.downPressed = false;

        this.state.selectPressed = false;
        this.state.undoPressed = false;
        this.state.resetPressed = false;
    }

    /**
     * Does not interrupt or notify the loop; the worker finishes its current frame or its wait of
     * under 80 ms, then exits once it sees the field is null.
     */
    public synchronized void stop() {
        this.thread = null;

        this.state.firePressed = false;
        this.state.backPressed = false;
        this.state.okPressed = false;

        this.state.leftPressed = false;
        this.state.rightPressed = false;
        this.state.upPressed = false;
        this.state.downPressed = false;

        this.state.selectPressed = false;
        this.state.undoPressed = false;
        this.state.resetPressed = false;
    }

    public void run() {
        Thread myThread = Thread.currentThread();

        try {
            while (myThread == thread) {
                long frameStart = System.currentTimeMillis();

                // serviceRepaints blocks until paint has run, so the elapsed time measured below
                // covers both the state step and the drawing.
                advanceFrame();
                repaint(0, 0, getWidth(), getHeight());
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - frameStart;

                // keep roughly 80 ms per frame
                if (elapsed < 80) {
                    // The monitor must be held to call wait. Because elapsed is below 80, the
                    // timeout is at least 1 ms, so it never becomes wait(0), which would block
                    // until notified. Example: a 30 ms frame waits 50 ms, while a 95 ms frame only
                    // yields.
                    synchronized (this) {
                        wait(80 - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ie) {
        }

    }

    /**
     * animTick counts frames and wraps: when an increment takes it to 20001 it is reset to 0.
     */
    private void advanceFrame() {
        state.animTick++;

        if (state.animTick > 20000) {
            state.animTick = 0;
        }
    }

    public void keyPressed(int keyCode) {
        // Any key resets the hold count, mapped or not. Releases do not reset it.
        state.holdTicks = 0;

        // Keypad digits and the listed negative codes feed the same flags, e.g. KEY_NUM5 and -5
        // both set selectPressed. A flag stays true until the matching release, start or stop;
        // codes without a case change nothing but holdTicks.
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                state.upPressed = true;
                break;
            case Canvas.KEY_NUM4:
                state.leftPressed = true;
                break;
            case Canvas.KEY_NUM6:
                state.rightPressed = true;
                break;
            case Canvas.KEY_NUM8:
                state.downPressed = true;
                break;
            case Canvas.KEY_STAR:
                state.undoPressed = true;
                break;
            case Canvas.KEY_POUND:
                state.resetPressed = true;
                break;
            case Canvas.KEY_NUM5:
                state.selectPressed = true;
                break;
            case -6:
                state.firePressed = true;
                break;
            case -5:
                state.selectPressed = true;
                break;
            case -8:
                state.backPressed = true;
                break;
            case -4:
                state.rightPressed = true;
                break;
            case -3:
                state.leftPressed = true;
                break;
            case -2:
                state.downPressed = true;
                break;
            case -1:
                state.upPressed = true;
        }

    }

    /**
     * Mirrors keyPressed case for case, clearing the flag that the same code set; unmapped codes
     * are ignored.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                state.upPressed = false;
                break;
            case Canvas.KEY_NUM4:
                state.leftPressed = false;
                break;
            case Canvas.KEY_NUM6:
                state.rightPressed = false;
                break;
            case Canvas.KEY_NUM8:
                state.downPressed = false;
                break;
            case Canvas.KEY_STAR:
                state.undoPressed = false;
                break;
            case Canvas.KEY_POUND:
                state.resetPressed = false;
                break;
            case Canvas.KEY_NUM5:
                state.selectPressed = false;
                break;
            case -6:
                state.firePressed = false;
                break;
            case -5:
                state.selectPressed = false;
                break;
            case -8:
                state.backPressed = false;
                break;
            case -4:
                state.rightPressed = false;
                break;
            case -3:
                state.leftPressed = false;
                break;
            case -2:
                state.downPressed = false;
                break;
            case -1:
                state.upPressed = false;
        }

    }

    // phase dispatcher: each frame runs the step for state.phase
    public void paint(Graphics g) {
        // Phases chain as -20, -19, -18; -17, -2, -1, 0; 1, 2, 3, 4; 8 through 11; 12 to -2; 98 to
        // 99; -5 to 2; -3 to -2. Phases -18, 0, 4 and 11 have no exit in this switch, and -17, 1,
        // 8, 12, 98, -5 and -3 are never assigned here, so each is entered only by a write to
        // state.phase outside this switch. Unlisted values draw nothing.
        switch (state.phase) {

            // ---- intro screen ----
            case -20:
                // Runs for a single frame and draws nothing; it zeroes the frame counter and swaps
                // in the intro background before -19 starts drawing it.
                state.animTick = 0;
                state.background = null;
                state.background = CrazyMIDlet.loadImage("/b.png");
                state.phase = -19;
                break;
            case -19:
                state.drawBackground(g);
                if (state.uncoverScreen(g)) {
                    state.phase = -18;
                }
                break;
            case -18:
                state.drawBackground(g);
                state.updateOverlay();
                break;
            case -17:
                state.drawBackground(g);
                if (state.coverScreen(g)) {
                    state.phase = -2;
                }
                break;

            // ---- main menu init ----
            case -2:
                // -2 is the shared re-entry point after the intro, the end screen and leaving a
                // game, so menu images and music are reloaded each time it is reached.
                state.coverScreen(g);
                state.loadMenuImages();
                state.playMusic("/1.mid", -1);
                state.phase = -1;
                break;
            case -1:
                state.updateMenu();
                state.drawMenu(g);
                if (state.uncoverScreen(g)) {
                    state.phase = 0;
                }
                break;
            case 0:
                state.updateMenu();
                state.drawMenu(g);
                break;
            case 1:
                state.drawMenu(g);
                if (state.coverScreen(g)) {
                    state.phase = 2;
                }
                break;

            // ---- level start ----
            case 2:
                // Takes one frame without drawing: the level is reset and loaded and the music
                // stopped before phase 3 uncovers the game view.
                state.resetLevel();
                state.loadLevel();
                state.stopMusic();
                state.phase = 3;
                break;
            case 3:
                state.drawGame(g);
                if (state.uncoverScreen(g)) {
                    state.phase = 4;
                }
                break;
            case 4:
                state.updateGame();
                state.drawGame(g);
                break;

            // ---- end screen ----
            case 8:
                state.drawGame(g);
                if (state.coverScreen(g)) {
                    state.phase = 9;
                }
                break;
            case 9:
                // Another non-drawing frame: it reloads menu images, replaces the logo with the
                // end-screen image and sets actionTaken before the end screen is uncovered.
                state.loadMenuImages();
                state.logo = null;
                state.logo = CrazyMIDlet.loadImage("/w.png");
                state.phase = 10;
                state.actionTaken = true;
                break;
            case 10:
                state.drawBackground(g);
                if (state.uncoverScreen(g)) {
                    state.phase = 11;
                }
                break;
            case 11:
                state.updateOverlay();
                state.drawBackground(g);
                break;
            case 12:
                state.drawBackground(g);
                if (state.coverScreen(g)) {
                    state.phase = -2;
                }
                break;

            // ---- exit ----
            case 98:
                state.updateMenu();
                state.drawMenu(g);
                if (state.coverScreen(g)) {
                    state.phase = 99;
                }
                break;
            case 99:
                // Runs on the frame after the cover finishes; the record is saved and the music
                // stopped ahead of exitApp.
                state.saveRecord();
                state.stopMusic();
                this.midlet.exitApp();
                break;

            // ---- level clear ----
            case -5:
                state.drawGame(g);
                if (state.coverScreen(g)) {
                    // The new level number goes into saveData[0] before saveRecord, so the saved
                    // record holds the level about to start; clearing level 3 stores and saves 4
                    // before phase 2 runs.
                    state.levelNumber++;
                    state.saveData[0] = state.levelNumber;
                    state.saveRecord();
                    state.phase = 2;
                }
                break;

            // ---- back to menu ----
            case -3:
                // Unlike the other cover phases, game logic keeps updating while the screen is
                // being covered.
                state.updateGame();
                state.drawGame(g);
                if (state.coverScreen(g)) {
                    state.phase = -2;
                }
        }

    }
}
