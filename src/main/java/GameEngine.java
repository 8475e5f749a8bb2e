/*
 * Runs a sliding-block puzzle. Units stand on a tile grid, and the selected one slides three
 * pixels per tick until the next tile is neither passable (3) nor its own goal; a unit that lands
 * on its goal is removed. The caller sets the key flags, and inputConsumed makes most actions fire
 * once per press. A level starts with resetLevel, which picks floorSprite, then loadLevelResource,
 * which parses the level, spawns units and bakes levelImage for renderGame. Moves are snapshotted
 * into a ring buffer for undo, and the level reached and the sound flag persist in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameEngine implements GameConstants {

    /**
     * Used only by randomInt.
     */
    private Random random = new Random();

    // --- Unit inner class ---
    public class Unit {

        /**
         * Pixel position, a multiple of TILE_SIZE whenever the unit is at rest; while sliding it
         * changes by 3 each tick.
         */
        public short   x;

        public short   y;

        /**
         * False for empty slots; spawnUnit reuses them, and rendering and hasActiveUnits skip
         * them.
         */
        public boolean alive;

        /**
         * 0 left, 1 right, 2 up, 3 down while sliding; 4 means at rest, the only state in which a
         * new direction is accepted.
         */
        public byte    moveState;

        /**
         * Frame of blockSprite to draw, and the key to its goal: the unit is removed on a cell
         * holding kind + TARGET_OFFSET.
         */
        public byte    kind;

        public boolean moved;

        public Unit() {

            x = 0;
            y = 0;
            alive = false;
            moveState = 0;
            kind = 0;
            moved = false;
        }
    }

    public BitmapFontRenderer fontRenderer;

    /**
     * Set when a press has been acted on and cleared only once every key is released, so holding a
     * key does not repeat menu, select, reset or undo actions.
     */
    public boolean            inputConsumed;

    /**
     * Highlighted menu row, 0 to 3, drawn by drawMenu as START, LOAD, SOUND, EXIT.
     */
    public byte               menuIndex;

    public Image              hudImage;

    public Image              logoImage;

    public Image              arrowImage;

    public FrameSprite        playerSprite;

    public FrameSprite        floorSprite;

    public FrameSprite        blockSprite;

    /**
     * Tile codes indexed [col][row]: 3 is passable floor, 10 a tile where a unit rests, and values
     * from TARGET_OFFSET up to 99 are goals drawn each frame.
     */
    public byte[][]           grid;

    /**
     * Pixel scroll of the level image; only changed for levels wider than 15 or taller than 17
     * tiles.
     */
    public short              cameraX;

    public short              cameraY;

    public byte               levelCols;

    public byte               levelRows;

    /**
     * Ticks a key has been held, capped at 1000; the cursor steps when it is 0, 4, 7 or at least
     * 9, giving a pause before auto-repeat.
     */
    public int                holdTicks;

    /**
     * Twelve fixed slots; dead ones stay in the array so undo snapshots line up by index.
     */
    private Unit[]            units;

    /**
     * Ring buffer of MAX_HISTORY snapshots, one row per step and one column per unit slot.
     */
    private short[][]         historyX;

    private short[][]         historyY;

    private boolean[][]       historyAlive;

    /**
     * historyHead is the next slot to write and historyTail the oldest; equal means empty, so at
     * most MAX_HISTORY - 1 snapshots are kept.
     */
    private int               historyHead;

    private int               historyTail;

    /**
     * Pre-rendered static floor of the whole level, drawn each frame shifted by the camera.
     */
    public Image              levelImage;

    public Graphics           levelGraphics;

    /**
     * Cursor in tile coordinates, kept one tile inside the border by updateGame.
     */
    public int                cursorCol;

    public int                cursorRow;

    /**
     * Drives the square wipe: coverScreen counts it up to 30 and uncoverScreen counts it down to
     * -1.
     */
    public byte               transitionStep;

    public byte               gameState;

    /**
     * Read for the highlight frames, the menu arrow bob and the timeout in handleResultInput;
     * resetLevel zeroes it.
     */
    public short              animTick;

    /**
     * Selects the resource /N.bec and, modulo 4, the floor tileset.
     */
    public byte               levelNumber;

    /**
     * Index into units of the unit under control, or NO_SELECTION while the cursor moves freely.
     */
    public byte               selectedUnit;

    /**
     * Key flags are written by the caller each tick; resetLevel clears most of them.
     */
    public boolean            firePressed;

    public boolean            backPressed;

    public boolean            actionPressed;

    public boolean            leftPressed;

    public boolean            rightPressed;

    public boolean            upPressed;

    public boolean            downPressed;

    public boolean            confirmPressed;

    public boolean            resetPressed;

    public boolean            undoPressed;

    /**
     * Element 0 holds the level reached and element 1 the sound flag; kept as record 1 of the
     * record store.
     */
    byte[]                    saveData;

    RecordStore               recordStore;

    /**
     * Pixel shift that centres a level narrower than 15 or shorter than 17 tiles; computed in
     * parseLevel.
     */
    int                       offsetX;

    int                       offsetY;

    /**
     * The single music player; startPlayer closes the previous one before creating the next.
     */
    private Player            musicPlayer;

    /**
     * Prefetched once in the constructor and restarted through playPlayer: okSoundPlayer plays
     * when a unit reaches its goal, clearSoundPlayer when a slide stops.
     */
    private Player            okSoundPlayer;

    private Player            clearSoundPlayer;

    public GameEngine() {

        inputConsumed = false;
        menuIndex = 0;
        gameState = 0;
        cameraX = 0;
        cameraY = 0;
        levelCols = MIN_CELLS;
        levelRows = MIN_CELLS;
        historyHead = 0;
        historyTail = 0;
        levelImage = null;
        levelGraphics = null;

        offsetY = 0;
        offsetX = 0;
        selectedUnit = NO_SELECTION;
        levelNumber = 1;
        animTick = 1;
        gameState = 0;
        // 30 is the fully covered end of coverScreen's range, so uncoverScreen can run from here.
        transitionStep = 30;

        saveData = new byte[2];
        saveData[0] = 1; // level progress
        saveData[1] = 1; // sound: 1=on, 0=off
        recordStore = null;
        try {
            // Creates the store if absent. An empty store gets the defaults as its first record,
            // which the record store numbers 1; otherwise record 1 replaces saveData. Any failure
            // leaves the defaults in memory.
            recordStore = RecordStore.openRecordStore("Crazy02save_array", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }

        grid = new byte[GRID_SIZE][GRID_SIZE];
        // Twelve slots, matching the twelve columns of each history row.
        units = new Unit[12];
        for (byte i = 0; i < 12; i++)
            units[i] = new Unit();

        historyX = new short[MAX_HISTORY][12];
        historyY = new short[MAX_HISTORY][12];
        historyAlive = new boolean[MAX_HISTORY][12];

        playerSprite = new FrameSprite("/v.png");
        blockSprite = new FrameSprite("/k.png");
        fontRenderer = new BitmapFontRenderer();

        levelImage = null;
        levelGraphics = null;

        okSoundPlayer = null;
        try {
            // A failed load leaves the player null, and playPlayer then skips it.
            okSoundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/ok.wav"), "audio/X-wav");
            okSoundPlayer.setLoopCount(1);
            okSoundPlayer.prefetch();
        } catch (Exception ex) {
        }
        clearSoundPlayer = null;
        try {
            clearSoundPlayer = Manager.createPlayer(getClass().getResourceAsStream("/naraz.wav"), "audio/X-wav");
            clearSoundPlayer.setLoopCount(1);
            clearSoundPlayer.prefetch();
        } catch (Exception ex) {
        }
    }

    /**
     * Overwrites record 1, which the constructor adds when the store is empty; failures are
     * ignored, so progress may simply not persist.
     */
    public void saveGame() {

        try {
            recordStore = RecordStore.openRecordStore("Crazy02save_array", true);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Closing the old player releases it before a new one is created; a loop count of -1 plays
     * until stopped. Any media error is ignored and leaves no music playing.
     */
    private void startPlayer(String resourcePath, String mediaType, int loops) {

        try {
            if (musicPlayer != null) musicPlayer.close();
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mediaType);
            musicPlayer.setLoopCount(loops);
            musicPlayer.prefetch();
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    public void playMidi(String resourcePath, int loops) {

        // Plays nothing while sound is off (saveData[1] == 0).
        if (saveData[1] == 1) {
            // Only one music player runs at a time. The old one is stopped and closed.
            if (musicPlayer != null) stopMusic();
            startPlayer(resourcePath, "audio/midi", loops);
        }
    }

    public void playWav(String resourcePath, int loops) {

        if (saveData[1] == 1) {
            if (musicPlayer != null) stopMusic();
            startPlayer(resourcePath, "audio/X-wav", loops);
        }
    }

    /**
     * Stops without closing; the player is closed when startPlayer replaces it. Exceptions are
     * swallowed.
     */
    public void stopMusic() {

        try {
            musicPlayer.stop();
        } catch (Exception ex) {
        }
    }

    public void playPlayer(Player player) {

        // Restarts a prefetched player; a null player or sound off does nothing.
        if (saveData[1] == 1 && player != null) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    public int randomInt(int max) {

        // Clearing the sign bit keeps the value non-negative, so the result lies in 0 to max - 1.
        // For example, 0x80000007 masks to 7, and with max 4 this gives 3.
        return (random.nextInt() & 0x7FFFFFFF) % max;
    }

    public void resetLevel() {

        // Clears per-level state but not the grid or the units. Call it before loadLevelResource,
        // which draws the floor with the floorSprite chosen here.
        logoImage = null;

        arrowImage = null;
        selectedUnit = NO_SELECTION;
        // Tile coordinates; parseLevel scrolls the camera toward this cell before the first frame.
        cursorCol = 4;
        cursorRow = 4;
        holdTicks = 0;
        historyTail = 0;
        historyHead = 0;
        cameraX = 0;
        cameraY = 0;
        animTick = 0;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        confirmPressed = false;
        firePressed = false;
        backPressed = false;
        resetPressed = false;
        undoPressed = false;
        hudImage = null;
        hudImage = CrazyMIDlet.loadImage("/p.png");

        floorSprite = null;
        // The tileset cycles every four levels: level 5 gives 5 % 4 = 1 and /g1.png, and level 8
        // gives 0 and /g4.png.
        if (levelNumber % 4 == 1)
            floorSprite = new FrameSprite("/g1.png");
        else
            if (levelNumber % 4 == 2)
                floorSprite = new FrameSprite("/g2.png");
            else
                if (levelNumber % 4 == 3)
                    floorSprite = new FrameSprite("/g3.png");
                else
                    floorSprite = new FrameSprite("/g4.png");
    }

    public void loadTitleImages() {

        // Swaps in the images that drawMenu and drawTitleBackground draw; resetLevel later drops
        // the logo and arrow and reloads hudImage.
        hudImage = null;
        hudImage = CrazyMIDlet.loadImage("/logo.png");
        logoImage = null;
        logoImage = CrazyMIDlet.loadImage("/m.png");
        arrowImage = null;
        arrowImage = CrazyMIDlet.loadImage("/l.png");
    }

    private void spawnUnit(short spawnX, short spawnY, byte unitKind) {

        byte index;
        // Finds the first dead slot among indices 0 to 10; if all eleven are live, the loop ends
        // at 11 and that slot is used.
        for (index = 0; index < 11 && units[index].alive; index++)
            ;

        units[index].alive = true;
        units[index].x = spawnX;
        units[index].y = spawnY;
        // Spawned at rest, so it can be selected and pushed at once.
        units[index].moveState = 4;
        units[index].kind = unitKind;
    }

    public void handleMenuInput() {

        // Only a tick with no key held re-arms input, so each press changes the menu once.
        if (!(leftPressed || rightPressed || upPressed || downPressed || firePressed
                || backPressed || actionPressed || confirmPressed))
            inputConsumed = false;

        if (inputConsumed == false && upPressed && menuIndex > 0) {
            menuIndex--;
            inputConsumed = true;
        }
        if (inputConsumed == false && downPressed && menuIndex < 3) {
            menuIndex++;
            inputConsumed = true;
        }
        // Start begins at level 1 and Load at the saved level; neither sets inputConsumed.
        if (inputConsumed == false && (confirmPressed || firePressed || actionPressed)
                && menuIndex == 0) {
            levelNumber = 1;
            gameState = 1;
        }
        if (inputConsumed == false && (confirmPressed || firePressed || actionPressed)
                && menuIndex == 1) {
            levelNumber = saveData[0];
            gameState = 1;
        }
        if (inputConsumed == false && (leftPressed || rightPressed) && menuIndex == 2) {
            // Cycles the flag 1 → 2 → 0 and 0 → 1, saves it, then stops the music when turned off,
            // or starts the looping tune when turned on and nothing is playing.
            saveData[1]++;
            if (saveData[1] == 2) saveData[1] = 0;
            saveGame();
            if (saveData[1] == 0 && musicPlayer != null)
                stopMusic();
            else
                if (saveData[1] == 1 && (musicPlayer == null || musicPlayer.getState() != Player.STARTED))
                    playMidi("/1.mid", -1);
            inputConsumed = true;
        }
        if (inputConsumed == false && (confirmPressed || firePressed || actionPressed)
                && menuIndex == 3) {
            // Exit saves before setting gameState 98.
            saveGame();
            gameState = 98;
        }
    }

    public void handleResultInput() {

        if (!(leftPressed || rightPressed || upPressed || downPressed || firePressed
                || backPressed || actionPressed || confirmPressed))
            inputConsumed = false;

        // Outside state -18, a fresh confirm, fire, back or action press sets state 12.
        if (gameState != -18 && inputConsumed == false
                && (confirmPressed || firePressed || backPressed || actionPressed))
            gameState = 12;

        // In state -18, any held key, or animTick passing MAX_MOVE_DELAY, sets -17 without waiting
        // for a fresh press.
        if (gameState == -18
                && (confirmPressed || firePressed || backPressed || actionPressed || leftPressed
                        || rightPressed || upPressed || downPressed || animTick > MAX_MOVE_DELAY))
            gameState = -17;
    }

    public void updateGame() {

        // Releasing every key re-arms single-press actions and restarts the cursor repeat timer.
        if (!(leftPressed || rightPressed || upPressed || downPressed || firePressed
                || backPressed || actionPressed || confirmPressed || resetPressed || undoPressed)) {
            inputConsumed = false;
            holdTicks = 0;
        }

        if (inputConsumed == false && backPressed) gameState = -3;

        // Reset reloads the current level from its resource; resetLevel also empties the undo
        // history.
        if (inputConsumed == false && resetPressed) {
            resetLevel();
            loadLevelResource();
            inputConsumed = true;
        }

        if (inputConsumed == false && undoPressed) {
            selectedUnit = NO_SELECTION;
            // The undo key drops the selection, then undoes one move.
            popHistory();
            inputConsumed = true;
        }

        // Once no unit is live, a fire-type key finishes the level: state 8 after level 20,
        // otherwise -5. This check ignores inputConsumed.
        if (levelNumber == 20 && hasActiveUnits() == false
                && (firePressed || actionPressed || confirmPressed))
            gameState = 8;
        else
            if (hasActiveUnits() == false && (firePressed || actionPressed || confirmPressed))
                gameState = -5;

        if (inputConsumed == false && (firePressed || actionPressed || confirmPressed)) {
            // Firing on a unit selects it when none is selected, and deselects it when it is the
            // selected one at rest. Another unit cannot take over the selection.
            for (byte k = 0; k < 12; k++)
                if (units[k].alive && units[k].x == cursorCol * TILE_SIZE
                        && units[k].y == cursorRow * TILE_SIZE) {
                    if (selectedUnit == k && units[k].moveState == 4)
                        selectedUnit = NO_SELECTION;
                    else
                        if (selectedUnit == NO_SELECTION) selectedUnit = k;
                }
            inputConsumed = true;
        }

        // A direction press on the selected unit at rest starts its slide. The snapshot is taken
        // before it leaves, and its tile goes back to 3 so it does not block itself. The four
        // blocks differ only in the moveState set.
        if (inputConsumed == false && selectedUnit != NO_SELECTION && leftPressed
                && units[selectedUnit].moveState == 4) {
            units[selectedUnit].moveState = 0;
            pushHistory();
            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] = 3;
            inputConsumed = true;
        }
        if (inputConsumed == false && selectedUnit != NO_SELECTION && rightPressed
                && units[selectedUnit].moveState == 4) {
            units[selectedUnit].moveState = 1;
            pushHistory();
            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] = 3;
            inputConsumed = true;
        }
        if (inputConsumed == false && selectedUnit != NO_SELECTION && upPressed
                && units[selectedUnit].moveState == 4) {
            units[selectedUnit].moveState = 2;
            pushHistory();
            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] = 3;
            inputConsumed = true;
        }
        if (inputConsumed == false && selectedUnit != NO_SELECTION && downPressed
                && units[selectedUnit].moveState == 4) {
            units[selectedUnit].moveState = 3;
            pushHistory();
            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] = 3;
            inputConsumed = true;
        }
        // The cursor steps only when nothing is selected, and is paced by holdTicks rather than
        // inputConsumed: a held key moves on ticks 0, 4, 7, then every tick from 9. The first step
        // sets holdTicks to 1 so the increment below counts on from there.
        if ((holdTicks == 0 || holdTicks == 4 || holdTicks == 7 || holdTicks >= 9)
                && selectedUnit == NO_SELECTION && leftPressed && cursorCol > 1) {
            cursorCol--;
            inputConsumed = true;
            if (holdTicks == 0) holdTicks = 1;
        }
        if ((holdTicks == 0 || holdTicks == 4 || holdTicks == 7 || holdTicks >= 9)
                && selectedUnit == NO_SELECTION && rightPressed && cursorCol < levelCols - 2) {
            cursorCol++;
            inputConsumed = true;
            if (holdTicks == 0) holdTicks = 1;
        }
        if ((holdTicks == 0 || holdTicks == 4 || holdTicks == 7 || holdTicks >= 9)
                && selectedUnit == NO_SELECTION && upPressed && cursorRow > 1) {
            cursorRow--;
            inputConsumed = true;
            if (holdTicks == 0) holdTicks = 1;
        }
        if ((holdTicks == 0 || holdTicks == 4 || holdTicks == 7 || holdTicks >= 9)
                && selectedUnit == NO_SELECTION && downPressed && cursorRow < levelRows - 2) {
            cursorRow++;
            inputConsumed = true;
            if (holdTicks == 0) holdTicks = 1;
        }
        if (holdTicks < 1000) holdTicks++;

        // For levels wider than 15 tiles the camera follows the cursor, with two tests per side: 1
        // pixel per tick in a soft zone and 2 further out. With the cursor 98 pixels right of
        // cameraX only the 94 test passes (+1); at 102 both pass (+2). cameraX stays between 0 and
        // levelCols * TILE_SIZE - 176.
        if (levelCols > 15) {
            if (cursorCol * TILE_SIZE - cameraX > 100 && cameraX < levelCols * TILE_SIZE - 180 + 4) cameraX++;
            if (cursorCol * TILE_SIZE - cameraX > 94 && cameraX < levelCols * TILE_SIZE - 180 + 4) cameraX++;
            if (cursorCol * TILE_SIZE - cameraX < 64 && cameraX > 0) cameraX--;
            if (cursorCol * TILE_SIZE - cameraX < 70 && cameraX > 0) cameraX--;
        }
        // Same rule vertically for levels taller than 17 tiles, with a zone of 86 to 110 pixels
        // and a limit of levelRows * TILE_SIZE - 200.
        if (levelRows > 17) {
            if (cursorRow * TILE_SIZE - cameraY > 116 && cameraY < levelRows * TILE_SIZE - 204 + 4) cameraY++;
            if (cursorRow * TILE_SIZE - cameraY > 110 && cameraY < levelRows * TILE_SIZE - 204 + 4) cameraY++;
            if (cursorRow * TILE_SIZE - cameraY < 80 && cameraY > 0) cameraY--;
            if (cursorRow * TILE_SIZE - cameraY < 86 && cameraY > 0) cameraY--;
        }

        // Only the selected unit moves. Each tick it tests the tile it would enter: for left and
        // up, the cell holding the position 3 pixels on; for right and down, the cell just past
        // its far edge. A tile that is neither 3 nor this unit's goal ends the slide, plays the
        // stop sound and marks the unit's own tile 10; otherwise the unit steps 3 pixels.
        for (byte k = 0; k < 12; k++)
            if (units[k].alive && k == selectedUnit) {
                switch (units[k].moveState) {
                    case 0:
                        if (grid[(units[k].x - 3) / TILE_SIZE][units[k].y / TILE_SIZE] != 3
                                && grid[(units[k].x - 3) / TILE_SIZE][units[k].y / TILE_SIZE] != units[k].kind
                                        + TARGET_OFFSET) {
                            playPlayer(clearSoundPlayer);
                            units[k].moveState = 4;
                            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] =
                                    10;

                        } else
                            units[k].x -= 3;
                        break;
                    case 1:
                        if (grid[(units[k].x + TILE_SIZE) / TILE_SIZE][units[k].y / TILE_SIZE] != 3
                                && grid[(units[k].x + TILE_SIZE) / TILE_SIZE][units[k].y
                                        / TILE_SIZE] != units[k].kind + TARGET_OFFSET) {
                            playPlayer(clearSoundPlayer);
                            units[k].moveState = 4;
                            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] =
                                    10;
                        } else
                            units[k].x += 3;
                        break;
                    case 2:
                        if (grid[units[k].x / TILE_SIZE][(units[k].y - 3) / TILE_SIZE] != 3
                                && grid[units[k].x / TILE_SIZE][(units[k].y - 3) / TILE_SIZE] != units[k].kind
                                        + TARGET_OFFSET) {
                            playPlayer(clearSoundPlayer);
                            units[k].moveState = 4;
                            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] =
                                    10;
                        } else
                            units[k].y -= 3;
                        break;
                    case 3:
                        if (grid[units[k].x / TILE_SIZE][(units[k].y + TILE_SIZE) / TILE_SIZE] != 3
                                && grid[units[k].x / TILE_SIZE][(units[k].y + TILE_SIZE)
                                        / TILE_SIZE] != units[k].kind + TARGET_OFFSET) {
                            playPlayer(clearSoundPlayer);
                            units[k].moveState = 4;
                            grid[units[selectedUnit].x / TILE_SIZE][units[selectedUnit].y / TILE_SIZE] =
                                    10;
                        } else
                            units[k].y += 3;
                        break;
                }
                // Whenever the unit sits exactly on a tile, it is removed if that tile is its goal
                // and the selection is cleared; otherwise the cursor follows it, so the cursor is
                // under the unit when the slide ends.
                if (units[k].x % TILE_SIZE == 0 && units[k].y % TILE_SIZE == 0) {
                    if (grid[units[k].x / TILE_SIZE][units[k].y / TILE_SIZE] == units[k].kind + TARGET_OFFSET) {
                        units[k].alive = false;
                        playPlayer(okSoundPlayer);
                        selectedUnit = NO_SELECTION;
                    } else {
                        cursorCol = units[k].x / TILE_SIZE;
                        cursorRow = units[k].y / TILE_SIZE;
                    }
                }
            }
    }

    public void drawMenu(Graphics gfx) {

        gfx.drawImage(hudImage, 0, 0, 0);
        gfx.drawImage(logoImage, 0, 74, 0);
        gfx.drawImage(arrowImage, 10, 96, 0);
        gfx.drawImage(arrowImage, 140, 96, 0);
        // The arrow pair bobs in a 6-tick triangle wave: animTick % 6 from 0 to 5 puts > at x 48,
        // 49, 50, 51, 50, 49, with < mirrored around 118. Rows are 12 pixels apart, matching the
        // labels at y 113 to 149.
        if (animTick % 6 < 3) {
            fontRenderer.drawText(48 + animTick % 6, 113 + menuIndex * 12, ">", gfx);
            fontRenderer.drawText(118 - animTick % 6, 113 + menuIndex * 12, "<", gfx);
        } else {
            fontRenderer.drawText(54 - animTick % 6, 113 + menuIndex * 12, ">", gfx);
            fontRenderer.drawText(112 + animTick % 6, 113 + menuIndex * 12, "<", gfx);
        }
        fontRenderer.drawText(73, 113, "START", gfx);
        fontRenderer.drawText(76, 125, "LOAD", gfx);
        if (saveData[1] == 0)
            fontRenderer.drawText(62, 137, "SOUND OFF", gfx);
        else
            fontRenderer.drawText(65, 137, "SOUND ON", gfx);
        fontRenderer.drawText(77, 149, "EXIT", gfx);
    }

    public void renderGame(Graphics gfx) {

        // A level that exceeds the screen in both directions covers it, so the black clear is
        // needed only otherwise.
        if (!(levelCols > 15 && levelRows > 17)) {
            gfx.setColor(0, 0, 0);
            gfx.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        // Small levels are shifted by the centring offset; the matching translate back follows the
        // drawing.
        if (levelCols <= 15) gfx.translate(offsetX, 0);
        if (levelRows <= 17) gfx.translate(0, offsetY);
        gfx.drawImage(levelImage, -cameraX, -cameraY, 0);
        for (byte k = 0; k < 12; k++)
            if (units[k].alive) {
                // The selected unit gets the animated highlight frame under its block.
                if (selectedUnit == k)
                    playerSprite.drawFrame(gfx, units[k].x - cameraX, units[k].y - cameraY,
                            animTick % 4);
                blockSprite.drawFrame(gfx, units[k].x - cameraX, units[k].y - cameraY, units[k].kind);
            }
        // Goal tiles are not baked into levelImage, so they are drawn over it each frame.
        for (byte col = 0; col < levelCols; col++)
            for (byte row = 0; row < levelRows; row++)
                if (grid[col][row] >= TARGET_OFFSET && grid[col][row] < 100)
                    blockSprite.drawFrame(gfx, col * TILE_SIZE - cameraX, row * TILE_SIZE - cameraY,
                            grid[col][row] - 14);
        // The cursor highlight shows only when no unit is selected.
        if (selectedUnit == NO_SELECTION)
            playerSprite.drawFrame(gfx, cursorCol * TILE_SIZE - cameraX,
                    cursorRow * TILE_SIZE - cameraY, animTick % 4);
        if (levelCols <= 15) gfx.translate(-offsetX, 0);
        if (levelRows <= 17) gfx.translate(0, -offsetY);
        // The clip reset and the restored origin place the HUD bar at y 195 whatever the level
        // offset.
        gfx.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        gfx.drawImage(hudImage, 0, 195, 0);

        // Two-digit numbers start 3 pixels further left to stay centred.
        if (levelNumber < 10)
            fontRenderer.drawText(73, 197, String.valueOf(new StringBuffer("<").append(levelNumber)
                    .append(">")), gfx);
        else
            fontRenderer.drawText(70, 197, String.valueOf(new StringBuffer("<").append(levelNumber)
                    .append(">")), gfx);
        fontRenderer.drawText(2, 197, "*-BACK", gfx);
        fontRenderer.drawText(130, 197, "#-RESET", gfx);
        if (hasActiveUnits() == false)
            fontRenderer.drawText(44, 94, "LEVEL COMPLETED", gfx);
    }

    public void drawTitleBackground(Graphics gfx) {

        // States -19 to -17 show only hudImage; every other state adds the logo strip.
        if (gameState > -20 && gameState < -16)
            gfx.drawImage(hudImage, 0, 0, 0);
        else {
            gfx.drawImage(hudImage, 0, 0, 0);
            gfx.drawImage(logoImage, 0, 74, 0);
        }
    }

    public boolean hasActiveUnits() {

        // Scans all slots without an early exit; the result is true if any slot is live.
        boolean found = false;
        for (byte k = 0; k < 12; k++)
            if (units[k].alive) found = true;
        return found;
    }

    public boolean coverScreen(Graphics gfx) {

        // Covers a 176 by 208 area as 11 by 13 cells of 16 pixels. Each square has side
        // transitionStep - (row + col) / 2, so cells nearer the top-left start first, and
        // non-positive sizes draw nothing. At 30 the farthest cell, lagging by (10 + 12) / 2 = 11,
        // has side 19, so every cell is filled. True is returned then and on every later call.
        gfx.setColor(0, 0, 0);
        for (short col = 0; col < 11; col++)
            for (short row = 0; row < 13; row++)
                gfx.fillRect(col * 16, row * 16, transitionStep - (row + col) / 2, transitionStep
                        - (row + col) / 2);
        if (transitionStep < 30) transitionStep++;
        if (transitionStep == 30) return true;
        return false;
    }

    public boolean uncoverScreen(Graphics gfx) {

        // Reverse wipe: each square is anchored at its cell's bottom-right corner and shrinks as
        // transitionStep counts down. At step 16 cell (0, 0) fills its 16 pixels; at step 8 only
        // its lower-right 8 by 8 quarter remains. Returns true once the count reaches -1.
        gfx.setColor(0, 0, 0);
        for (short col = 0; col < 11; col++)
            for (short row = 0; row < 13; row++)
                gfx.fillRect(col * 16 + 16 - transitionStep + (row + col) / 2, row * 16 + 16
                        - transitionStep + (row + col) / 2, transitionStep - (row + col) / 2,
                        transitionStep - (row + col) / 2);
        if (transitionStep > -1) transitionStep--;
        if (transitionStep == -1) return true;
        return false;
    }

    // --- Level Loading ---

    private void parseLevel(InputStream input) {

        try {

            // Level format: one byte each for columns and rows, then one byte per tile in
            // column-major order. The cast turns byte values above 127 negative, so only 100 to
            // 127 spawn units.
            levelCols = (byte) input.read();
            levelRows = (byte) input.read();
            for (int col = 0; col < levelCols; col++)
                for (int row = 0; row < levelRows; row++) {
                    grid[col][row] = (byte) input.read();
                    // values of 100 and above place a unit; its tile is then marked occupied (10)
                    if (grid[col][row] >= 100) {
                        spawnUnit((short) (col * TILE_SIZE), (short) (row * TILE_SIZE),
                                (byte) (grid[col][row] - 100));
                        grid[col][row] = 10;
                    }
                }

            // Centres small levels. 11 columns give (15 - 11) / 2 = 2 tiles less 2 pixels; an even
            // count such as 10 also rounds down to 2 and gets 6 more pixels. Rows use 17, add 4
            // for any level shorter than 17, and take 6 back for an odd count with a positive
            // offset.
            offsetX = (15 - levelCols) / 2 * TILE_SIZE - 2;
            if (offsetX > 0 && levelCols % 2 == 0) offsetX += 6;
            offsetY = (17 - levelRows) / 2 * TILE_SIZE - 2;
            if (levelRows < 17) offsetY += 4;
            if (offsetY > 0 && levelRows % 2 == 1) offsetY -= 6;

            // Runs the camera follow up to 60 times at 2 pixels a step, so a large level starts
            // already scrolled toward the cursor.
            for (int f = 0; f < 60; f++) {
                if (levelCols > 15) {
                    if (cursorCol * TILE_SIZE - cameraX > 94 && cameraX < levelCols * TILE_SIZE - 180 + 4)
                        cameraX += 2;
                    if (cursorCol * TILE_SIZE - cameraX < 70 && cameraX > 0) cameraX -= 2;
                }
                if (levelRows > 17) {
                    if (cursorRow * TILE_SIZE - cameraY > 110 && cameraY < levelRows * TILE_SIZE - 204 + 2)
                        cameraY += 2;
                    if (cursorRow * TILE_SIZE - cameraY < 86 && cameraY > 0) cameraY -= 2;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void loadLevelResource() {

        // All units die first, so the spawns in parseLevel fill slots from 0. If the resource is
        // missing, parsing is skipped and the previous grid and size stay.
        for (byte k = 0; k < 12; k++)
            units[k].alive = false;
        InputStream levelStream = null;
        try {
            levelStream = getClass().getResourceAsStream(
                    String.valueOf(new StringBuffer("/").append(levelNumber).append(".bec")));
            if (levelStream != null) {
                parseLevel(levelStream);
                levelStream.close();
            }
        } catch (IOException ex) {
        }
        levelGraphics = null;
        levelImage = null;
        // Bakes the static floor: tiles below TARGET_OFFSET are drawn with their own code as the
        // frame, and unit start tiles (10) get frame 3, so they show as passable floor.
        levelImage = Image.createImage(levelCols * TILE_SIZE, levelRows * TILE_SIZE);
        levelGraphics = levelImage.getGraphics();

        for (byte col = 0; col < levelCols; col++)
            for (byte row = 0; row < levelRows; row++) {
                if (grid[col][row] < TARGET_OFFSET)
                    floorSprite.drawFrame(levelGraphics, col * TILE_SIZE, row * TILE_SIZE,
                            grid[col][row]);
                if (grid[col][row] >= 100 || grid[col][row] == 10)
                    floorSprite.drawFrame(levelGraphics, col * TILE_SIZE, row * TILE_SIZE, 3);
            }
    }

    // --- Undo History ---

    public void pushHistory() {

        // Skips the snapshot when every unit position equals the newest one, so pushing again
        // without a move adds nothing; an empty buffer always records. Liveness is not compared.
        boolean isDuplicate = true;
        int lastSlot = historyHead - 1;
        if (lastSlot == -1) lastSlot = MAX_HISTORY - 1;
        if (historyHead == historyTail) isDuplicate = false;
        if (isDuplicate)
            for (int n = 0; n < 12; n++)
                if (units[n].x != historyX[lastSlot][n] || units[n].y != historyY[lastSlot][n])
                    isDuplicate = false;
        if (isDuplicate == false) {
            for (int n = 0; n < 12; n++) {
                historyX[historyHead][n] = units[n].x;
                historyY[historyHead][n] = units[n].y;
                historyAlive[historyHead][n] = units[n].alive;
            }
            historyHead++;
            if (historyHead == MAX_HISTORY) historyHead = 0;
            // When the head catches the tail the buffer is full, and advancing the tail drops the
            // oldest snapshot.
            if (historyHead == historyTail) {
                historyTail++;
                if (historyTail == MAX_HISTORY) historyTail = 0;
            }
        }
    }

    public void popHistory() {

        // Does nothing on an empty buffer. Otherwise the newest snapshot is restored and
        // discarded, so an undo cannot be redone, and every unit is set at rest.
        if (historyHead != historyTail) {
            historyHead--;
            if (historyHead == -1) historyHead = MAX_HISTORY - 1;
            for (int n = 0; n < 12; n++) {
                // Frees each live unit's current tile, then marks the restored tile occupied.
                // Only 3 and 10 are swapped, so goals and the stale tiles of unused slots stay
                // intact.
                if (units[n].alive && grid[units[n].x / TILE_SIZE][units[n].y / TILE_SIZE] == 10)
                    grid[units[n].x / TILE_SIZE][units[n].y / TILE_SIZE] = 3;
                units[n].x = historyX[historyHead][n];
                units[n].y = historyY[historyHead][n];
                units[n].alive = historyAlive[historyHead][n];
                units[n].moveState = 4;
                if (units[n].alive && grid[units[n].x / TILE_SIZE][units[n].y / TILE_SIZE] == 3)
                    grid[units[n].x / TILE_SIZE][units[n].y / TILE_SIZE] = 10;
            }
        }
    }
}
