/*
 * Drives one started MIDlet through the jobs in name order, so each test picks up the phase, level
 * and saved record that the one before left behind. job04 relies on no level having been cleared
 * yet, and job12 relies on it running after that. Frames are stepped by Phone, not by the MIDlet's
 * loop thread. Colours are read back from Phone's 128x128 image after each painted frame and
 * compared as 24-bit RGB.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * One test a job of ../shared/JOBS.md (but Exit, in ExitTest), played through the running MIDlet
 * in the order a person meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {
    static final int INTRO = 0x3060A0, LOGO = 0x204020, END = 0xA03030, BAR = 0x404040;
    static final int FLOOR1 = 0x6080A0, FONT = 0xF0F0F0;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    @Test
    public void job01StartWipesIntroThenMenuWithMusic() throws Exception {
        // Right after start() the intro has not yet been passed, so the phase is -18 or lower, and
        // until(-18) steps up to it.
        assertTrue(game.phase <= -18);
        until(-18);
        assertEquals(INTRO, pixel(64, 64));
        until(-17);
        assertEquals("the intro ends by itself after 80 frames", 81, game.animTick);
        until(0);
        assertEquals(LOGO, pixel(64, 20));
        assertEquals(Player.STARTED, musicState());

        // Rewinds to the start of the intro by hand to check the key path as well as the timed
        // one.
        game.phase = -18;
        game.animTick = 0;
        tap(LEFT);
        assertEquals("any key ends the intro", -17, game.phase);
        until(0);
    }

    @Test
    public void job02MenuMarkersMoveOneStepAndStopAtBothEnds() throws Exception {
        // In the menu a key held for five frames moves the marker only once, unlike the repeating
        // cursor in a level.
        hold(DOWN, 5);
        assertEquals(1, game.menuIndex);
        // Four more taps would pass the last row, but the index stops at 3; going up it stops at 0
        // the same way.
        for (int i = 0; i < 4; i++) {
            tap(DOWN);
        }
        assertEquals(3, game.menuIndex);
        for (int i = 0; i < 4; i++) {
            tap(UP);
        }
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void job03StartBeginsLevelOne() throws Exception {
        menu();
        tap(SELECT);
        // Phase 4 is a level in play.
        until(4);
        assertEquals(1, game.levelNumber);
        assertEquals(4, game.cursorX);
        assertEquals(4, game.cursorY);
        assertEquals(10, game.mapWidth);
        assertTrue(piece(0).alive);
        // Pixel positions are cell times 12, so cell 4 gives 48.
        assertEquals(48, piece(0).x);
        // A resting piece marks its cell with 10, as RulesTest also checks.
        assertEquals(10, game.grid[4][4]);
        frames(1);
        // The floor is sampled at the centre of cell (5,5), which is 5 cells of 12 plus 6, shifted
        // by the camera's Y offset. Cell (4,4) is not used because the piece is drawn there.
        assertEquals(FLOOR1, pixel(5 * 12 + 6, 5 * 12 + 6 - game.cameraY));
        assertEquals(BAR, pixel(1, 116));
        assertEquals("*-BACK is drawn", FONT, pixel(3, 119));
        assertNotEquals(Player.STARTED, musicState());
    }

    @Test
    public void job04LoadWithNothingSavedBeginsLevelOne() throws Exception {
        menu();
        // The record's first byte holds the level that LOAD starts. It is still 1 because no level
        // has been cleared yet.
        assertEquals(1, record()[0]);
        tap(DOWN);
        tap(FIRE);
        until(4);
        assertEquals(1, game.levelNumber);
    }

    @Test
    public void job05SoundFlipsIsSavedAndKept() throws Exception {
        menu();
        // The third row, index 2, is sound. RIGHT turns it to 0 and LEFT back to 1, and each
        // change is written to the record at once, along with the music state.
        tap(DOWN);
        tap(DOWN);
        tap(RIGHT);
        assertEquals(0, game.saveData[1]);
        assertEquals(0, record()[1]);
        assertNotEquals(Player.STARTED, musicState());
        assertEquals("a restart keeps it", 0, new Game().saveData[1]);
        tap(LEFT);
        assertEquals(1, game.saveData[1]);
        assertEquals(1, record()[1]);
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void job07CursorMovesOneCell() throws Exception {
        level(1);
        tap(RIGHT);
        tap(UP);
        assertEquals(5, game.cursorX);
        assertEquals(3, game.cursorY);
    }

    @Test
    public void job08SelectThenSlideOntoGoal() throws Exception {
        level(1);
        // The first SELECT takes the piece under the cursor into slot 0, the second drops it, and
        // the third takes it again.
        tap(SELECT);
        assertEquals(0, game.selected);
        tap(SELECT);
        assertEquals(GameConstants.NO_SELECTION, game.selected);
        tap(SELECT);
        // RIGHT stays held. The cell left behind reads 3, and the piece moves 3 pixels a frame:
        // 48, then 51, then 54.
        screen.keyPressed(RIGHT);
        frames(1);
        assertEquals(3, game.grid[4][4]);
        assertEquals(51, piece(0).x);
        frames(1);
        assertEquals(54, piece(0).x);
        frames(16);
        assertFalse(piece(0).alive);
        assertEquals(GameConstants.NO_SELECTION, game.selected);
        // The key is released before reloading, so no held RIGHT carries into the next part.
        screen.keyReleased(RIGHT);
        frames(1);

        level(1);
        tap(SELECT);
        tap(RIGHT);
        frames(2);
        // 60 is cell 5 times 12, the cell the cursor stepped to.
        assertEquals("aligned on the cursor cell", 60, piece(0).x);
        screen.keyPressed(SELECT);
        frames(1);
        screen.keyReleased(SELECT);
        frames(12);
        assertFalse("a confirm mid-slide does not halt the piece", piece(0).alive);
    }

    @Test
    public void job09UndoPutsPiecesBack() throws Exception {
        // Level 6 is loaded first so that its pieces occupy slots before level 3 replaces them.
        level(6);
        level(3);
        slide(2, 2, RIGHT);
        // The piece slid from cell 2 to cell 6, which is 72 pixels. The undo puts it back at 24
        // and restores both grid marks.
        assertEquals(72, piece(0).x);
        tap(STAR);
        assertEquals(24, piece(0).x);
        assertEquals(10, game.grid[2][2]);
        assertEquals(3, game.grid[6][2]);
        assertEquals("a slot left over from level 6 stays unmarked", 3, game.grid[4][4]);
    }

    @Test
    public void job10RestartLoadsLevelAfresh() throws Exception {
        level(3);
        slide(2, 2, RIGHT);
        // The restart key reloads the level and also puts the cursor back at column 4 and clears
        // any selection.
        tap(POUND);
        assertEquals(24, piece(0).x);
        assertEquals(10, game.grid[2][2]);
        assertEquals(3, game.grid[6][2]);
        assertEquals(4, game.cursorX);
        assertEquals(GameConstants.NO_SELECTION, game.selected);
    }

    @Test
    public void job11ClearKeyReturnsToMenuWithMusic() throws Exception {
        level(1);
        tap(CLEAR);
        until(0);
        assertEquals(LOGO, pixel(64, 20));
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    public void job12LevelClearBeginsAndSavesNext() throws Exception {
        level(1);
        slide(4, 4, RIGHT);
        // Sliding level 1's only piece onto its goal clears the board; SELECT then goes on to
        // level 2, which is 14 cells wide.
        assertFalse(game.hasPieces());
        tap(SELECT);
        until(4);
        assertEquals(2, game.levelNumber);
        assertEquals(14, game.mapWidth);
        assertEquals(2, record()[0]);
        // Back at the menu, DOWN marks LOAD, which must start the level that was just saved.
        menu();
        tap(DOWN);
        tap(SELECT);
        until(4);
        assertEquals("LOAD resumes there", 2, game.levelNumber);
    }

    @Test
    public void job13ClearingLevel20ShowsEndThenMenu() throws Exception {
        // These six slides clear every piece of level 20.
        level(20);
        slide(2, 2, RIGHT);
        slide(3, 2, DOWN);
        slide(4, 2, RIGHT);
        slide(5, 2, DOWN);
        slide(6, 2, DOWN);
        slide(6, 8, RIGHT);
        assertFalse(game.hasPieces());
        // The key is held rather than tapped, so the end screen sees a confirm that was already
        // down when it began.
        screen.keyPressed(SELECT);
        until(11);
        frames(5);
        assertEquals("a held confirm does not leave", 11, game.phase);
        assertEquals(END, pixel(64, 80));
        assertEquals(LOGO, pixel(64, 20));
        // The key is released and one frame passes with it up, so the next tap counts as a fresh
        // confirm.
        screen.keyReleased(SELECT);
        frames(1);
        tap(SELECT);
        until(0);
    }

    @Test
    public void job14PauseDropsHeldKeysAndResumeGoesOn() throws Exception {
        level(2);
        screen.keyPressed(RIGHT);
        screen.keyPressed(POUND);
        // Pausing while keys are down must clear their flags, or they would read as still held on
        // resume.
        midlet.pauseApp();
        assertFalse(game.rightPressed);
        assertFalse(game.resetPressed);
        int tick = game.animTick;
        // startApp restarts the loop thread, the sleep lets it run some frames, and pause() stops
        // it again before the state is read.
        midlet.startApp();
        Thread.sleep(500);
        pause();
        assertTrue("the loop ran again", game.animTick > tick);
        assertEquals(4, game.phase);
        assertEquals(2, game.levelNumber);
        assertEquals(4, game.cursorX);
    }
}
