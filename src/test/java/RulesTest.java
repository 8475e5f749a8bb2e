/*
 * Checks the rules under the jobs: where a slide stops, single selection, the undo ring, key
 * repeat, cursor limits, camera bounds and a missing level file. Each test first loads a shipped
 * level with level(n), then plays it through Phone's frame stepping.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, played on the shipped levels. */
public class RulesTest extends Phone {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
    }

    /**
     * A piece at rest sits on its cell's pixel origin at 12 per cell, has dir 4 and marks its grid
     * cell with 10. slide() also stops waiting on dir 4.
     */
    private static void assertRestsAt(int slot, int x, int y) throws Exception {
        assertEquals(x * 12, piece(slot).x);
        assertEquals(y * 12, piece(slot).y);
        assertEquals(4, piece(slot).dir);
        assertEquals(10, game.grid[x][y]);
    }

    @Test
    public void slideStopsAtWallPieceAndOtherKindsGoal() throws Exception {
        level(1);
        // On level 1, sliding left from (4,4) stops at cell 1, next to the wall.
        slide(4, 4, LEFT);
        assertRestsAt(0, 1, 4);
        assertEquals(3, game.grid[4][4]);

        level(4);
        slide(2, 2, RIGHT);
        assertRestsAt(0, 5, 2);

        // On level 7 the piece stops at cell 3 and does not enter (4,8), which keeps its value 21.
        level(7);
        slide(2, 2, DOWN);
        slide(2, 8, RIGHT);
        assertRestsAt(0, 3, 8);
        assertEquals(21, game.grid[4][8]);
    }

    @Test
    public void secondPieceCannotBeTakenWhileOneIsSelected() throws Exception {
        level(4);
        slide(2, 2, UP);
        // The cursor keeps to the selected piece each frame, so it is put on the other piece in
        // the frame that sees the confirm.
        game.cursorX = 6;
        game.cursorY = 2;
        // If the confirm took the other piece, selected would change to its slot.
        screen.keyPressed(SELECT);
        frames(1);
        screen.keyReleased(SELECT);
        assertEquals(0, game.selected);
    }

    @Test
    public void undoRingKeepsNineSnapshots() throws Exception {
        level(1);
        // Five round trips make ten slides, one more than the nine snapshots kept. Ten undos
        // therefore run the ring dry at (4,1), the oldest kept position, not at the start (4,4).
        for (int i = 0; i < 5; i++) {
            slide(4, game.cursorY, UP);
            slide(4, 1, DOWN);
        }
        for (int i = 0; i < 10; i++) {
            tap(STAR);
        }
        assertRestsAt(0, 4, 1);
    }

    @Test
    public void undoSkipsRepeatedSnapshotAndDoesNothingWhenEmpty() throws Exception {
        level(1);
        // With no history, an undo leaves the piece where it is.
        tap(STAR);
        assertRestsAt(0, 4, 4);
        slide(4, 4, UP);
        slide(4, 1, UP);
        // This slide cannot move the piece, so its snapshot repeats the one before. Two undos are
        // still enough to return to (4,4).
        slide(4, 1, UP);
        tap(STAR);
        tap(STAR);
        assertRestsAt(0, 4, 4);
    }

    @Test
    public void heldKeyRepeatsAtCounts0And4And7And9On() throws Exception {
        level(2);
        frames(1);
        screen.keyPressed(RIGHT);
        // Starting from cursor 4, the first pressed frame moves it to 5. It then waits before each
        // repeat, and from the ninth frame on it moves every frame.
        int[] seen = new int[10];
        for (int i = 0; i < seen.length; i++) {
            frames(1);
            seen[i] = game.cursorX;
        }
        screen.keyReleased(RIGHT);
        assertArrayEquals(new int[] {5, 5, 5, 6, 6, 6, 7, 7, 8, 9}, seen);
    }

    @Test
    public void cursorNeverEntersWallRing() throws Exception {
        level(1);
        // Twenty frames of each key are enough to reach the limits, which are cells 1 and 8 of a
        // 10-wide map.
        hold(LEFT, 20);
        hold(UP, 20);
        assertEquals(1, game.cursorX);
        assertEquals(1, game.cursorY);
        hold(RIGHT, 20);
        hold(DOWN, 20);
        assertEquals(8, game.cursorX);
        assertEquals(8, game.cursorY);
    }

    @Test
    public void cameraStaysInsideItsBoundsOnLevel2() throws Exception {
        level(2);
        // Pass 0 scrolls right and down to the far bound of 40, and pass 1 scrolls left and up
        // back to 0. Every frame in between must stay inside those bounds.
        int[][] keys = {{RIGHT, DOWN}, {LEFT, UP}};
        int[] bound = {40, 0};
        for (int pass = 0; pass < 2; pass++) {
            screen.keyPressed(keys[pass][0]);
            screen.keyPressed(keys[pass][1]);
            for (int i = 0; i < 60; i++) {
                frames(1);
                assertTrue(game.cameraX >= 0 && game.cameraX <= 40);
                assertTrue(game.cameraY >= 0 && game.cameraY <= 40);
            }
            screen.keyReleased(keys[pass][0]);
            screen.keyReleased(keys[pass][1]);
            assertEquals(bound[pass], game.cameraX);
            assertEquals(bound[pass], game.cameraY);
        }
    }

    @Test
    public void missingLevelFileKeepsPreviousMap() throws Exception {
        level(2);
        // A copy of a column from level 2 is kept, so that after the failed load of level 21 the
        // grid can be shown to be unchanged.
        byte[] column = game.grid[2].clone();
        level(21);
        assertEquals(14, game.mapWidth);
        assertEquals(13, game.mapHeight);
        assertArrayEquals(column, game.grid[2]);
    }
}
