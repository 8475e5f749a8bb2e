import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * The real MIDlet in MicroEmulator's headless host. Its loop thread is stopped by the MIDlet's own
 * pauseApp, so the test runs each frame itself as the loop does: advanceFrame, then paint.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, FIRE = -6, CLEAR = -8;
    static final int STAR = '*', POUND = '#';

    static CrazyMIDlet midlet;
    static GameScreen screen;
    static Game game;
    static Image image;
    private static Graphics graphics;
    private static Method advanceFrame;

    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "CrazyMIDlet"});
        for (int wait = 0; screen == null && wait < 1000; wait++) {
            Thread.sleep(20);
            midlet = (CrazyMIDlet) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
        game = (Game) field(screen, "state");
        advanceFrame = GameScreen.class.getDeclaredMethod("advanceFrame");
        advanceFrame.setAccessible(true);
        pause();
        image = Image.createImage(128, 128);
        graphics = image.getGraphics();
    }

    /** Pauses the MIDlet and waits for its loop thread to end. */
    static void pause() throws Exception {
        Thread loop = (Thread) field(screen, "thread");
        midlet.pauseApp();
        if (loop != null) {
            loop.join(5000);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            advanceFrame.invoke(screen);
            screen.paint(graphics);
        }
    }

    /** Holds the key for the given frames between two frames that see the keys up. */
    static void hold(int key, int count) throws Exception {
        frames(1);
        screen.keyPressed(key);
        frames(count);
        screen.keyReleased(key);
        frames(1);
    }

    static void tap(int key) throws Exception {
        hold(key, 1);
    }

    static void until(int phase) throws Exception {
        for (int i = 0; i < 400 && game.phase != phase; i++) {
            frames(1);
        }
        assertEquals("phase", phase, game.phase);
    }

    /** Back to the title menu from a level or the end screen, with START marked. */
    static void menu() throws Exception {
        if (game.phase == 4) {
            tap(CLEAR);
        } else if (game.phase == 11) {
            tap(SELECT);
        }
        until(0);
        for (int row = 0; row < 3; row++) {
            tap(UP);
        }
    }

    /** Starts a level, then loads level n in its place with the restart key. */
    static void level(int n) throws Exception {
        if (game.phase != 4) {
            menu();
            tap(SELECT);
            until(4);
        }
        game.levelNumber = (byte) n;
        tap(POUND);
    }

    static Game.Piece piece(int slot) throws Exception {
        return ((Game.Piece[]) field(game, "pieces"))[slot];
    }

    /** Moves the cursor by keys, takes the piece there and slides it until it comes to rest. */
    static void slide(int x, int y, int key) throws Exception {
        if (game.selected != GameConstants.NO_SELECTION) {
            tap(SELECT);
        }
        for (int i = 0; i < 40 && (game.cursorX != x || game.cursorY != y); i++) {
            tap(game.cursorX < x ? RIGHT : game.cursorX > x ? LEFT : game.cursorY < y ? DOWN : UP);
        }
        tap(SELECT);
        Game.Piece moving = piece(game.selected);
        tap(key);
        for (int i = 0; i < 80 && moving.alive && moving.dir != 4; i++) {
            frames(1);
        }
    }

    static int musicState() throws Exception {
        Player player = (Player) field(game, "musicPlayer");
        return player == null ? 0 : player.getState();
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Crazy02save_array", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
