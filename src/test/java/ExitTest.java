/*
 * Plays from the title menu to its fourth row and confirms it, then checks that the exit wrote the
 * in-memory level byte to the record store, stopped the music and left a different MIDlet current.
 */
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

/** Job 6 ends the MIDlet, so it has a JVM of its own. */
public class ExitTest extends Phone {

    @Test
    public void job06ExitSavesStopsMusicAndEndsMidlet() throws Exception {
        start();
        menu();
        assertEquals(Player.STARTED, musicState());
        game.saveData[0] = 7;
        // menu() leaves START marked, so three DOWN taps reach the last row, index 3.
        for (int row = 0; row < 3; row++) {
            tap(DOWN);
        }
        tap(SELECT);
        until(99);
        frames(1);
        assertEquals(7, record()[0]);
        assertNotEquals(Player.STARTED, musicState());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
