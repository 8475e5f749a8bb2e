/*
 * Runs a sliding-block puzzle. A level file fills grid with cell codes and places up to 12 pieces.
 * Each tick the caller sets the key flags, calls updateMenu, updateOverlay or updateGame, then the
 * matching draw method. A selected piece slides 3 pixels per tick in one direction until the next
 * cell is neither free floor nor its own target, and it disappears once it is aligned on its
 * target. phase is the state value these methods set for the caller, and saveData keeps the saved
 * level and sound flag in a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Game implements GameConstants
{

	private Random random = new Random();

	public TextRenderer font;
	/**
	 * Edge trigger for keys: it is set once a key has acted and cleared only when every key is
	 * released, so holding a key acts once.
	 */
	public boolean actionTaken = false;
	/**
	 * Menu row from 0 to 3: start, load, sound toggle, exit.
	 */
	public byte menuIndex = 0;
	public Image background;
	public Image logo;
	public Image arrow;
	public Sprite cursor;
	public Sprite floor;
	public Sprite tiles;
	/**
	 * Cells are indexed [x][y]. 3 is free floor and 10 is floor under a resting piece. Values from
	 * TARGET_OFFSET up are targets for piece type value minus TARGET_OFFSET. Every other value
	 * blocks movement.
	 */
	public byte[][] grid;
	/**
	 * Camera offset in pixels, subtracted from every drawing position in drawGame.
	 */
	public short cameraX = 0;
	public short cameraY = 0;
	/**
	 * Level size in cells, read from the level file; it must not exceed GRID_SIZE, the dimension
	 * grid is allocated with.
	 */
	public byte mapWidth = MIN_CELLS;
	public byte mapHeight = MIN_CELLS;
	/**
	 * Number of ticks the current key has been held; it drives cursor key repeat.
	 */
	public int holdTicks;
	private Piece[] pieces;
	/**
	 * Undo ring buffer with one row per snapshot, holding x, y and alive for all 12 pieces.
	 */
	private short[][] undoX;
	private short[][] undoY;
	private boolean[][] undoAlive;
	/**
	 * undoHead is the next slot to write and undoTail the oldest snapshot; when they are equal the
	 * history is empty.
	 */
	private int undoHead = 0;
	private int undoTail = 0;
	public Image mapImage;
	public Graphics mapGraphics;

	/**
	 * Cursor position in cells, not pixels.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Fade progress, falling to -1 in uncoverScreen and rising to 25 in coverScreen; 25 means
	 * fully covered.
	 */
	public byte fadeStep = 25;

	/**
	 * State value read by the caller, for example 1 to start a level, -3 on back, -5 or 8 after a
	 * finished level, and 98 after the last menu row.
	 */
	public byte phase = 0;
	public short animTick = 1;
	public byte levelNumber = 1;
	/**
	 * Index of the selected piece, or NO_SELECTION when none is selected.
	 */
	public byte selected = NO_SELECTION;
	public boolean firePressed = false;
	public boolean backPressed = false;
	public boolean okPressed = false;
	public boolean leftPressed = false;
	public boolean rightPressed = false;
	public boolean upPressed = false;
	public boolean downPressed = false;
	public boolean selectPressed = false;
	public boolean resetPressed = false;
	public boolean undoPressed = false;

	/**
	 * Saved bytes: index 0 is the level the load row starts at, and index 1 is the sound flag (1
	 * on, 0 off).
	 */
	byte[] saveData = new byte[]{1, 1};
	RecordStore store = null;

	/**
	 * Overwrites record 1, created by the constructor, with saveData; any failure is ignored, so
	 * the setting simply stays unsaved.
	 */
	public void saveRecord()
	{
		try
		{
			this.store = RecordStore.openRecordStore("Crazy02save_array", true);
			this.store.setRecord(1, saveData, 0, saveData.length);
			this.store.closeRecordStore();
		}
		catch (Exception exc)
		{
		}
	}

	/**
	 * Loads or creates the save record, allocates the 18 by 18 grid, the 12 piece slots and the
	 * undo rows, and loads the cursor and tile sprites.
	 */
	public Game()
	{
		try
		{
			this.store = RecordStore.openRecordStore("Crazy02save_array", true);
			// On first run the store is empty, so the default bytes become record 1; on later runs
			// saveData is replaced by the stored bytes.
			if (this.store.getNumRecords() == 0)
			{
				this.store.addRecord(saveData, 0, saveData.length);
			}
			else
			{
				saveData = this.store.getRecord(1);
			}
			this.store.closeRecordStore();
		}
		catch (Exception exc)
		{
		}

		this.grid = new byte[GRID_SIZE][GRID_SIZE];
		this.pieces = new Piece[12];
		for (byte i = 0; i < this.pieces.length; i++)
		{
			this.pieces[i] = new Piece();
		}
		this.undoX = new short[MAX_HISTORY][12];
		this.undoY = new short[MAX_HISTORY][12];
		this.undoAlive = new boolean[MAX_HISTORY][12];
		this.cursor = new Sprite("/v.png");
		this.tiles = new Sprite("/k.png");
		this.font = new TextRenderer();

		this.mapImage = null;
		this.mapGraphics = null;

		// Both effect players are prefetched once here; a player that fails to load stays null.
		try
		{
			winSound = Manager.createPlayer(getClass().getResourceAsStream("/ok.mid"), "audio/midi");
			winSound.setLoopCount(1);
			winSound.prefetch();
		}
		catch (Exception exception)
		{
		}
		try
		{
			moveSound = Manager.createPlayer(getClass().getResourceAsStream("/naraz.mid"), "audio/midi");
			moveSound.setLoopCount(1);
			moveSound.prefetch();
		}
		catch (Exception exception)
		{
		}
	}

	private Player musicPlayer;
	private Player winSound;
	private Player moveSound;

	/**
	 * Replaces musicPlayer with a new player that starts at once; failures are swallowed, which
	 * can leave musicPlayer null or not started.
	 */
	private void startPlayer(String filename, String type, int loops)
	{
		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(filename), type);
			musicPlayer.setLoopCount(loops);
			musicPlayer.prefetch();
			musicPlayer.start();
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Does nothing while sound is off; otherwise it stops and closes the previous track before
	 * starting the new one. A loops value of -1 repeats forever, as the menu's sound toggle uses.
	 */
	public void playMusic(String filename, int loops)
	{
		if (saveData[1] == 1)
		{
			if (musicPlayer != null)
			{
				stopMusic();
				musicPlayer.close();
			}
			startPlayer(filename, "audio/midi", loops);
		}
	}

	public void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * Starts a prefetched effect player again, but only while sound is on; a null player left by a
	 * failed load is skipped.
	 */
	public void resumePlayer(Player player)
	{
		if (saveData[1] == 1)
		{
			try
			{
				if (player != null)
				{
					player.start();
				}
			}
			catch (Exception exception)
			{
			}
		}
	}

	public int randomInt(int range)
	{
		// Masking the sign bit makes the value non-negative, so the result lies in 0 to range - 1;
		// range must be positive.
		return (this.random.nextInt() & 0x7FFFFFFF) % range;
	}

	/**
	 * Clears the selection, key flags, undo history and camera, puts the cursor at cell (4, 4) and
	 * loads the play-screen images. grid and pieces are left for loadLevel, which must run after
	 * this because it draws with the floor sprite chosen here.
	 */
	public void resetLevel()
	{
		this.logo = null;
		this.arrow = null;
		this.selected = NO_SELECTION;
		this.cursorX = 4;
		this.cursorY = this.cursorX;

		this.holdTicks = 0;
		this.undoHead = 0;
		this.undoTail = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.animTick = 0;
		this.leftPressed = false;
		this.rightPressed = false;
		this.upPressed = false;
		this.downPressed = false;
		this.selectPressed = false;
		this.firePressed = false;
		this.backPressed = false;
		this.resetPressed = false;
		this.undoPressed = false;

		this.background = null;
		this.background = CrazyMIDlet.loadImage("/p.png");
		this.floor = null;
		// The floor set repeats every four levels: levels 1, 5 and 9 use /g1.png, and levels 4 and
		// 8 use /g4.png.
		if (this.levelNumber % 4 == 1)
		{
			this.floor = new Sprite("/g1.png");
		}
		else if (this.levelNumber % 4 == 2)
		{
			this.floor = new Sprite("/g2.png");
		}
		else if (this.levelNumber % 4 == 3)
		{
			this.floor = new Sprite("/g3.png");
		}
		else
		{
			this.floor = new Sprite("/g4.png");
		}
	}

	/**
	 * Swaps background, logo and arrow for the menu images; resetLevel clears logo and arrow
	 * again.
	 */
	public void loadMenuImages()
	{
		this.background = null;
		this.background = CrazyMIDlet.loadImage("/logo.png");
		this.logo = null;
		this.logo = CrazyMIDlet.loadImage("/m.png");
		this.arrow = null;
		this.arrow = CrazyMIDlet.loadImage("/l.png");
	}

	/**
	 * Places a resting piece (dir 4) at pixel position x, y in the first free slot. The search
	 * stops at slot 11, so if slots 0 to 10 are all alive, slot 11 is used whether it is free or
	 * not.
	 */
	private void addPiece(short x, short y, byte type)
	{
		byte piece;
		for (piece = 0; this.pieces[piece].alive && piece < 11; ++piece)
		{
		}
		this.pieces[piece].alive = true;
		this.pieces[piece].x = x;
		this.pieces[piece].y = y;
		this.pieces[piece].dir = 4;
		this.pieces[piece].type = type;
	}

	/**
	 * Moves menuIndex on up or down and acts on the confirm keys or, on the sound row, on left or
	 * right. Row moves and sound toggles each wait for every key to be released first.
	 */
	public void updateMenu()
	{
		if ((!this.leftPressed) && (!this.rightPressed) && (!this.upPressed) && (!this.downPressed) && (!this.firePressed) && (!this.backPressed) && (!this.okPressed) && (!this.selectPressed))
		{
			this.actionTaken = false;
		}

		// Move Selector
		if ((!this.actionTaken) && (this.upPressed) && (this.menuIndex > 0))
		{
			this.menuIndex -= 1;
			this.actionTaken = true;
		}
		if ((!this.actionTaken) && (this.downPressed) && (this.menuIndex < 3))
		{
			this.menuIndex += 1;
			this.actionTaken = true;
		}
		// Select
		if ((!this.actionTaken) && ((this.selectPressed) || (this.firePressed) || (this.okPressed)) && (this.menuIndex == 0))
		{
			this.levelNumber = 1;
			this.phase = 1;
		}
		if ((!this.actionTaken) && ((this.selectPressed) || (this.firePressed) || (this.okPressed)) && (this.menuIndex == 1))
		{
			this.levelNumber = this.saveData[0];
			this.phase = 1;
		}
		if ((!this.actionTaken) && ((this.leftPressed) || (this.rightPressed)) && (this.menuIndex == 2))
		{
			// The flag flips between 1 and 0 and is saved at once, then the music is stopped or
			// restarted to match.
			this.saveData[1] += 1;
			if (this.saveData[1] == 2)
			{
				this.saveData[1] = 0;
			}
			saveRecord();
			if ((this.saveData[1] == 0) && (this.musicPlayer != null))
			{
				stopMusic();
			}
			else if ((this.saveData[1] == 1) && ((this.musicPlayer == null) || (this.musicPlayer.getState() != Player.STARTED)))
			{
				playMusic("/1.mid", -1);
			}
			this.actionTaken = true;
		}
		if ((!this.actionTaken) && ((this.selectPressed) || (this.firePressed) || (this.okPressed)) && (this.menuIndex == 3))
		{
			saveRecord();
			this.phase = 98;
		}
	}

	/**
	 * In phase -18, any key, or animTick passing MAX_MOVE_DELAY, moves on to -17 even without a
	 * release. In other phases, a confirm or back key after a release sets phase 12.
	 */
	public void updateOverlay()
	{
		if ((!this.leftPressed) && (!this.rightPressed) && (!this.upPressed) && (!this.downPressed) && (!this.firePressed) && (!this.backPressed) && (!this.okPressed) && (!this.selectPressed))
		{
			this.actionTaken = false;
		}
		if ((this.phase != -18) && (!this.actionTaken) && ((this.selectPressed) || (this.firePressed) || (this.backPressed) || (this.okPressed)))
		{
			this.phase = 12;
		}
		if ((this.phase == -18) && ((this.selectPressed) || (this.firePressed) || (this.backPressed) || (this.okPressed) || (this.leftPressed) || (this.rightPressed) || (this.upPressed) || (this.downPressed) || (this.animTick > MAX_MOVE_DELAY)))
		{
			this.phase = -17;
		}
	}

	/**
	 * Handles one play tick in this order: back, reset, undo, level end, selection, starting a
	 * slide, cursor movement with camera scrolling, then advancing the selected piece. Back only
	 * sets phase, and the rest still runs.
	 */
	public void updateGame()
	{
		if ((!this.leftPressed) && (!this.rightPressed) && (!this.upPressed) && (!this.downPressed) && (!this.firePressed) && (!this.backPressed) && (!this.okPressed) && (!this.selectPressed) && (!this.resetPressed) && (!this.undoPressed))
		{
			this.actionTaken = false; // Allow Pressing When All is Released
			this.holdTicks = 0;
		}

		if ((!this.actionTaken) && (this.backPressed))
		{
			this.phase = -3;
		}

		if ((!this.actionTaken) && (this.resetPressed))
		{
			resetLevel();
			loadLevel();
			this.actionTaken = true;
		}

		if ((!this.actionTaken) && (this.undoPressed))
		{
			this.selected = NO_SELECTION;
			popUndo();
			this.actionTaken = true;
		}

		// With no live piece left, a confirm key ends the level: after level 20 phase becomes 8,
		// otherwise -5. This check ignores actionTaken.
		if ((this.levelNumber == 20) && (!hasPieces()) && ((this.firePressed) || (this.okPressed) || (this.selectPressed)))
		{
			this.phase = 8;
		}
		else if ((!hasPieces()) && ((this.firePressed) || (this.okPressed) || (this.selectPressed)))
		{
			this.phase = -5;
		}

		if ((!this.actionTaken) && ((this.firePressed) || (this.okPressed) || (this.selectPressed)))
		{
			// Selects the piece under the cursor or deselects the selected one once it is at rest;
			// a second piece cannot be picked while one is selected.
			for (byte piece = 0; piece < 12; piece++)
			{
				if ((this.pieces[piece].alive) && (this.pieces[piece].x == this.cursorX * TILE_SIZE) && (this.pieces[piece].y == this.cursorY * TILE_SIZE))
				{
					if ((this.selected == piece) && (this.pieces[piece].dir == 4))
					{
						this.selected = NO_SELECTION;
					}
					else if (this.selected == NO_SELECTION)
					{
						this.selected = piece;
					}
				}
			}
			this.actionTaken = true;
		}
		// A direction key on a resting selected piece starts its slide: dir 0 is left, 1 right, 2
		// up and 3 down. pushUndo records the positions before the move, and the start cell goes
		// back to free floor (3) so other pieces can pass over it.
		if ((!this.actionTaken) && (this.selected != NO_SELECTION) && (this.leftPressed) && (this.pieces[this.selected].dir == 4))
		{
			this.pieces[this.selected].dir = 0;
			pushUndo();
			this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 3;
			this.actionTaken = true;
		}
		if ((!this.actionTaken) && (this.selected != NO_SELECTION) && (this.rightPressed) && (this.pieces[this.selected].dir == 4))
		{
			this.pieces[this.selected].dir = 1;
			pushUndo();
			this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 3;
			this.actionTaken = true;
		}
		if ((!this.actionTaken) && (this.selected != NO_SELECTION) && (this.upPressed) && (this.pieces[this.selected].dir == 4))
		{
			this.pieces[this.selected].dir = 2;
			pushUndo();
			this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 3;
			this.actionTaken = true;
		}
		if ((!this.actionTaken) && (this.selected != NO_SELECTION) && (this.downPressed) && (this.pieces[this.selected].dir == 4))
		{
			this.pieces[this.selected].dir = 3;
			pushUndo();
			this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 3;
			this.actionTaken = true;
		}

		// Cursor movement with key repeat after a short delay
		if (((this.holdTicks == 0) || (this.holdTicks == 4) || (this.holdTicks == 7) || (this.holdTicks >= 9)) && (this.selected == NO_SELECTION) && (this.leftPressed) && (this.cursorX > 1))
		{
			// A held key steps the cursor on the first tick, again at holdTicks 4 and 7, then on
			// every tick from 9. The cursor stays between cell 1 and mapWidth - 2 (mapHeight - 2
			// vertically) and moves only while nothing is selected.
			this.cursorX -= 1;
			this.actionTaken = true;
			if (this.holdTicks == 0)
			{
				this.holdTicks = 1;
			}
		}
		if (((this.holdTicks == 0) || (this.holdTicks == 4) || (this.holdTicks == 7) || (this.holdTicks >= 9)) && (this.selected == NO_SELECTION) && (this.rightPressed) && (this.cursorX < this.mapWidth - 2))
		{
			this.cursorX += 1;
			this.actionTaken = true;
			if (this.holdTicks == 0)
			{
				this.holdTicks = 1;
			}
		}
		if (((this.holdTicks == 0) || (this.holdTicks == 4) || (this.holdTicks == 7) || (this.holdTicks >= 9)) && (this.selected == NO_SELECTION) && (this.upPressed) && (this.cursorY > 1))
		{
			this.cursorY -= 1;
			this.actionTaken = true;
			if (this.holdTicks == 0)
			{
				this.holdTicks = 1;
			}
		}
		if (((this.holdTicks == 0) || (this.holdTicks == 4) || (this.holdTicks == 7) || (this.holdTicks >= 9)) && (this.selected == NO_SELECTION) && (this.downPressed) && (this.cursorY < this.mapHeight - 2))
		{
			this.cursorY += 1;
			this.actionTaken = true;
			if (this.holdTicks == 0)
			{
				this.holdTicks = 1;
			}
		}
		// Counting stops at 1000; any value from 9 up already repeats on every tick.
		if (this.holdTicks < 1000)
		{
			this.holdTicks += 1;
		}
		// Scroll the camera to keep the cursor in view
		if (this.mapWidth > MIN_CELLS + 1)
		{
			// Two thresholds give a speed of 1 or 2 pixels per tick. A cursor more than 76 pixels
			// right of the camera moves it by 2, and one 71 to 76 pixels right moves it by 1. On
			// the left side, under 40 (SCREEN_SIZE / 2 - 24) moves it by -2 and 40 to 45 by -1.
			// Scrolling stops at mapWidth * 12 - 128, e.g. 52 for a 15-cell map.
			if ((this.cursorX * TILE_SIZE - this.cameraX > 76) && (this.cameraX < this.mapWidth * TILE_SIZE - 132 + 4))
			{
				this.cameraX += 1;
			}
			if ((this.cursorX * TILE_SIZE - this.cameraX > 70) && (this.cameraX < this.mapWidth * TILE_SIZE - 132 + 4))
			{
				this.cameraX += 1;
			}
			if ((this.cursorX * TILE_SIZE - this.cameraX < SCREEN_SIZE / 2 - 24) && (this.cameraX > 0))
			{
				this.cameraX -= 1;
			}
			if ((this.cursorX * TILE_SIZE - this.cameraX < 46) && (this.cameraX > 0))
			{
				this.cameraX -= 1;
			}
		}
		// Vertical scrolling runs only on maps taller than MIN_CELLS and stops at mapHeight * 12 -
		// 116.
		if (this.mapHeight > MIN_CELLS)
		{
			if ((this.cursorY * TILE_SIZE - this.cameraY > 76) && (this.cameraY < this.mapHeight * TILE_SIZE - 120 + 4))
			{
				this.cameraY += 1;
			}
			if ((this.cursorY * TILE_SIZE - this.cameraY > 70) && (this.cameraY < this.mapHeight * TILE_SIZE - 120 + 4))
			{
				this.cameraY += 1;
			}
			if ((this.cursorY * TILE_SIZE - this.cameraY < SCREEN_SIZE / 2 - 24) && (this.cameraY > 0))
			{
				this.cameraY -= 1;
			}
			if ((this.cursorY * TILE_SIZE - this.cameraY < 46) && (this.cameraY > 0))
			{
				this.cameraY -= 1;
			}
		}

		// Moving

		for (byte piece = 0; piece < 12; piece++)
		{
			if ((!this.pieces[piece].alive) || (piece != this.selected))
			{
				continue;
			}
			// The neighbour cell is tested at x - 3 when moving left and at x + 12 when moving
			// right, and the same way for y. Steps of 3 therefore put the piece back on a cell
			// boundary every 4 ticks: sliding left from x 24 tests cell 1 at x 24, 21, 18 and 15,
			// then cell 0 at x 12.
			switch (this.pieces[piece].dir)
			{
			case 0:
				if ((this.grid[((this.pieces[piece].x - 3) / TILE_SIZE)][(this.pieces[piece].y / TILE_SIZE)] == 3) || (this.grid[((this.pieces[piece].x - 3) / TILE_SIZE)][(this.pieces[piece].y / TILE_SIZE)] == this.pieces[piece].type + TARGET_OFFSET))
				{
					this.pieces[piece].x -= 3;
					break;
				}
				// When blocked, the piece comes to rest with the move sound, and its cell is
				// marked 10 so other pieces treat it as occupied.
				resumePlayer(moveSound);
				this.pieces[piece].dir = 4;
				this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 10;
				break;
			case 1:
				if ((this.grid[((this.pieces[piece].x + TILE_SIZE) / TILE_SIZE)][(this.pieces[piece].y / TILE_SIZE)] == 3) || (this.grid[((this.pieces[piece].x + TILE_SIZE) / TILE_SIZE)][(this.pieces[piece].y / TILE_SIZE)] == this.pieces[piece].type + TARGET_OFFSET))
				{
					this.pieces[piece].x += 3;
					break;
				}
				resumePlayer(moveSound);
				this.pieces[piece].dir = 4;
				this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 10;
				break;
			case 2:
				if ((this.grid[(this.pieces[piece].x / TILE_SIZE)][((this.pieces[piece].y - 3) / TILE_SIZE)] == 3) || (this.grid[(this.pieces[piece].x / TILE_SIZE)][((this.pieces[piece].y - 3) / TILE_SIZE)] == this.pieces[piece].type + TARGET_OFFSET))
				{
					this.pieces[piece].y -= 3;
					break;
				}
				resumePlayer(moveSound);
				this.pieces[piece].dir = 4;
				this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 10;
				break;
			case 3:
				if ((this.grid[(this.pieces[piece].x / TILE_SIZE)][((this.pieces[piece].y + TILE_SIZE) / TILE_SIZE)] == 3) || (this.grid[(this.pieces[piece].x / TILE_SIZE)][((this.pieces[piece].y + TILE_SIZE) / TILE_SIZE)] == this.pieces[piece].type + TARGET_OFFSET))
				{
					this.pieces[piece].y += 3;
					break;
				}
				resumePlayer(moveSound);
				this.pieces[piece].dir = 4;
				this.grid[(this.pieces[this.selected].x / TILE_SIZE)][(this.pieces[this.selected].y / TILE_SIZE)] = 10;
				break;
			}

			// Once the piece is aligned on a cell, reaching its own target removes it and clears
			// the selection. Otherwise the cursor follows the piece, which keeps it under the
			// cursor so it can be deselected where it stops.
			if ((this.pieces[piece].x % TILE_SIZE == 0) && (this.pieces[piece].y % TILE_SIZE == 0))
			{
				if (this.grid[(this.pieces[piece].x / TILE_SIZE)][(this.pieces[piece].y / TILE_SIZE)] == this.pieces[piece].type + TARGET_OFFSET)
				{
					this.pieces[piece].alive = false;
					resumePlayer(winSound);
					this.selected = NO_SELECTION;
				}
				else
				{
					this.cursorX = this.pieces[piece].x / TILE_SIZE;
					this.cursorY = this.pieces[piece].y / TILE_SIZE;
				}
			}
		}
	}

	/**
	 * Draws the menu art and the four rows 12 pixels apart from y 63, with markers beside the row
	 * at menuIndex.
	 */
	public void drawMenu(Graphics graphics)
	{
		graphics.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(this.logo, 0, 57, Graphics.LEFT | Graphics.TOP);

		graphics.drawImage(this.arrow, 4, 62, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(this.arrow, 104, 62, Graphics.LEFT | Graphics.TOP);
		// The markers bob over a 6-tick cycle: for animTick % 6 from 0 to 5 the left one sits at x
		// 24, 25, 26, 27, 26, 25, mirrored on the right.
		if (animTick % 6 < 3)
		{
			font.drawText(24 + animTick % 6, 63 + menuIndex * 12, ">", graphics);
			font.drawText(94 - animTick % 6, 63 + menuIndex * 12, "<", graphics);
		}
		else
		{
			font.drawText(30 - animTick % 6, 63 + menuIndex * 12, ">", graphics);
			font.drawText(88 + animTick % 6, 63 + menuIndex * 12, "<", graphics);
		}

		font.drawText(49, 63, "START", graphics);
		font.drawText(52, 75, "LOAD", graphics);

		if (saveData[1] == 0)
		{
			font.drawText(38, 87, "SOUND OFF", graphics);
		}
		else
		{
			font.drawText(41, 87, "SOUND ON", graphics);
		}

		font.drawText(53, 99, "EXIT", graphics);
	}

	/**
	 * Draws the prerendered map, then the live pieces, then the target tiles on top (frame value -
	 * 14, which is type + 6), then the free cursor, then the status bar from y 115.
	 */
	public void drawGame(Graphics graphics)
	{
		graphics.drawImage(this.mapImage, -this.cameraX, -this.cameraY, Graphics.LEFT | Graphics.TOP);
		for (byte piece = 0; piece < 12; piece++)
		{
			if (this.pieces[piece].alive)
			{
				if (this.selected == piece)
				{
					// A selected piece gets the animated cursor frame drawn beneath it in place of
					// the free cursor.
					this.cursor.draw(graphics, this.pieces[piece].x - this.cameraX, this.pieces[piece].y - this.cameraY, this.animTick % 4);
				}
				this.tiles.draw(graphics, this.pieces[piece].x - this.cameraX, this.pieces[piece].y - this.cameraY, this.pieces[piece].type);
			}
		}
		for (byte x = 0; x < this.mapWidth; x++)
		{
			for (byte y = 0; y < this.mapHeight; y++)
			{
				if ((this.grid[x][y] >= TARGET_OFFSET) && (this.grid[x][y] < 100))
				{
					this.tiles.draw(graphics, x * TILE_SIZE - this.cameraX, y * TILE_SIZE - this.cameraY, this.grid[x][y] - 14);
				}
			}
		}
		if (this.selected == NO_SELECTION)
		{
			this.cursor.draw(graphics, this.cursorX * TILE_SIZE - this.cameraX, this.cursorY * TILE_SIZE - this.cameraY, this.animTick % 4);
		}

		graphics.drawImage(this.background, 0, 115, Graphics.LEFT | Graphics.TOP);

		// Two-digit level numbers start 3 pixels further left.
		if (this.levelNumber < 10)
		{
			this.font.drawText(49, 117, new StringBuffer("<").append(this.levelNumber).append(">").toString(), graphics);
		}
		else
		{
			this.font.drawText(46, 117, new StringBuffer("<").append(this.levelNumber).append(">").toString(), graphics);
		}
		font.drawText(2, 117, "*-BACK", graphics);
		font.drawText(82, 117, "#-RESET", graphics);

		if (!hasPieces())
		{
			font.drawText(20, 54, "LEVEL COMPLETED", graphics);
		}

	}

	/**
	 * Phases -19 to -17 show only the background; other phases also draw the logo.
	 */
	public void drawBackground(Graphics graphics)
	{
		if ((phase > -20) && (phase < -16))
		{
			graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(logo, 0, 57, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * True when any of the 12 slots is alive; false means the level is finished.
	 */
	public boolean hasPieces()
	{
		boolean found = false;
		for (byte piece = 0; piece < 12; piece++)
		{
			if (this.pieces[piece].alive)
			{
				found = true;
			}
		}
		return found;
	}

	// Grows black squares over the screen; returns true once fully covered
	public boolean coverScreen(Graphics graphics)
	{
		graphics.setColor(0, 0, 0);
		for (short x = 0; x < 8; x++)
		{
			for (short y = 0; y < 8; y++)
			{
				// Each 16-pixel block of the 8 by 8 grid gets a square of side fadeStep - (x + y)
				// / 2, so top-left blocks fill first; block (7, 7) reaches 16 pixels only at
				// fadeStep 23. A side of zero or less draws nothing.
				graphics.fillRect(x * 16, y * 16, this.fadeStep - (y + x) / 2, this.fadeStep - (y + x) / 2);
			}
		}
		// Starting from 25, as fadeStep does initially, this returns true on the first call.
		if (this.fadeStep < 25)
		{
			this.fadeStep += 1;
		}
		if (this.fadeStep == 25)
		{
			return true;
		}
		return false;
	}

	// Shrinks the black squares away; returns true once they are gone
	public boolean uncoverScreen(Graphics graphics)
	{
		graphics.setColor(0, 0, 0);
		for (short x = 0; x < 8; x++)
		{
			for (short y = 0; y < 8; y++)
			{
				// Squares are anchored to the bottom-right corner of each block and shrink as
				// fadeStep falls to -1, so bottom-right blocks clear first.
				graphics.fillRect(x * 16 + 16 - this.fadeStep + (y + x) / 2, y * 16 + 16 - this.fadeStep + (y + x) / 2, this.fadeStep - (y + x) / 2, this.fadeStep - (y + x) / 2);
			}
		}
		if (this.fadeStep > -1)
		{
			this.fadeStep -= 1;
		}
		if (this.fadeStep == -1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads a level as a width byte, a height byte, then width * height cell bytes column by
	 * column (x outer). A cell of 100 or more places a piece of type value - 100 and becomes 10.
	 */
	private void loadMap(InputStream inputstream)
	{
		try
		{
			this.mapWidth = (byte) inputstream.read();
			this.mapHeight = (byte) inputstream.read();
			for (int xCount = 0; xCount < this.mapWidth; ++xCount)
			{
				for (int yCount = 0; yCount < this.mapHeight; ++yCount)
				{
					this.grid[xCount][yCount] = (byte) inputstream.read();
					if (this.grid[xCount][yCount] >= 100)
					{
						addPiece((short) (xCount * TILE_SIZE), (short) (yCount * TILE_SIZE), (byte) (this.grid[xCount][yCount] - 100));
						this.grid[xCount][yCount] = 10;
					}
				}
			}
			// A map exactly one cell wider than MIN_CELLS, or exactly MIN_CELLS tall, never
			// scrolls on that axis and gets a fixed 2-pixel offset instead.
			if (this.mapWidth == MIN_CELLS + 1)
			{
				this.cameraX = 2;
			}
			if (this.mapHeight == MIN_CELLS)
			{
				this.cameraY = 2;
			}
			// Move the camera towards the cursor before the level is shown
			for (int loops = 0; loops < 60; ++loops)
			{
				// Up to 60 passes of 2-pixel steps (at most 120 pixels) bring the cursor between
				// 46 and 70 pixels from the camera before the first frame. Only the inner
				// thresholds from updateGame are used here.
				if (this.mapWidth > MIN_CELLS + 1)
				{
					if ((this.cursorX * TILE_SIZE - this.cameraX > 70) && (this.cameraX < this.mapWidth * TILE_SIZE - 132 + 4))
					{
						this.cameraX += 2;
					}
					if ((this.cursorX * TILE_SIZE - this.cameraX < 46) && (this.cameraX > 0))
					{
						this.cameraX -= 2;
					}
				}
				if (this.mapHeight <= MIN_CELLS)
				{
					continue;
				}
				if ((this.cursorY * TILE_SIZE - this.cameraY > 70) && (this.cameraY < this.mapHeight * TILE_SIZE - 120 + 2))
				{
					this.cameraY += 2;
				}
				if ((this.cursorY * TILE_SIZE - this.cameraY < 46) && (this.cameraY > 0))
				{
					this.cameraY -= 2;
				}
			}
		}
		catch (IOException ioexception)
		{
			ioexception.printStackTrace();
		}
	}

	/**
	 * Clears all pieces, reads resource /<level>.bec (e.g. /7.bec), then prerenders the floor into
	 * mapImage at mapWidth * 12 by mapHeight * 12 pixels. If the resource is absent, grid and the
	 * sizes keep their previous contents.
	 */
	public void loadLevel()
	{
		for (byte counter = 0; counter < 12; ++counter)
		{
			this.pieces[counter].alive = false;
		}
		try
		{
			InputStream inputstream = this.getClass().getResourceAsStream(new StringBuffer("/").append(this.levelNumber).append(".bec").toString());
			if (inputstream != null)
			{
				loadMap(inputstream);
				inputstream.close();
			}
		}
		catch (IOException ioexception)
		{
		}
		this.mapGraphics = null;
		this.mapImage = null;
		this.mapImage = Image.createImage(this.mapWidth * TILE_SIZE, this.mapHeight * TILE_SIZE);
		this.mapGraphics = this.mapImage.getGraphics();
		for (byte x = 0; x < this.mapWidth; x++)
		{
			for (byte y = 0; y < this.mapHeight; y++)
			{
				// Cells below TARGET_OFFSET use their value as the floor frame; targets are
				// skipped here because drawGame draws them every frame. Cells under a resting
				// piece (10) are drawn again as floor frame 3, so plain floor shows once the piece
				// moves.
				if (this.grid[x][y] < TARGET_OFFSET)
				{
					this.floor.draw(this.mapGraphics, x * TILE_SIZE, y * TILE_SIZE, this.grid[x][y]);
				}
				if ((this.grid[x][y] >= 100) || (this.grid[x][y] == 10))
				{
					this.floor.draw(this.mapGraphics, x * TILE_SIZE, y * TILE_SIZE, 3);
				}
			}
		}
	}

	/**
	 * Saves the positions and alive flags of all pieces unless their x and y match the newest
	 * snapshot. The ring has MAX_HISTORY slots but keeps at most 9 snapshots, because a write that
	 * brings head onto tail drops the oldest one.
	 */
	public void pushUndo()
	{
		boolean same = true;
		int lastSlot = this.undoHead - 1;
		if (lastSlot == -1)
		{
			lastSlot = MAX_HISTORY - 1;
		}
		if (this.undoHead == this.undoTail)
		{
			same = false;
		}
		if (same)
		{
			for (int i = 0; i < 12; i += 1)
			{
				if ((this.pieces[i].x != this.undoX[lastSlot][i]) || (this.pieces[i].y != this.undoY[lastSlot][i]))
				{
					same = false;
				}
			}
		}
		if (!same)
		{
			for (int i = 0; i < 12; i += 1)
			{
				this.undoX[this.undoHead][i] = this.pieces[i].x;
				this.undoY[this.undoHead][i] = this.pieces[i].y;
				this.undoAlive[this.undoHead][i] = this.pieces[i].alive;
			}
			this.undoHead += 1;
			if (this.undoHead == MAX_HISTORY)
			{
				this.undoHead = 0;
			}
			// Example: with head 9 and tail 0, the write goes to slot 9 and head wraps to 0,
			// meeting tail. Tail then moves to 1, so slot 0's snapshot is dropped.
			if (this.undoHead == this.undoTail)
			{
				this.undoTail += 1;
				if (this.undoTail == MAX_HISTORY)
				{
					this.undoTail = 0;
				}
			}
		}
	}

	/**
	 * Consumes the latest snapshot. Cells marked 10 under live pieces' current positions are freed
	 * first, then floor (3) under restored live pieces is marked 10; target cells and the stale
	 * positions of unused slots are left alone. All pieces come to rest.
	 */
	public void popUndo()
	{
		// An empty history leaves everything unchanged.
		if (this.undoHead != this.undoTail)
		{
			this.undoHead = this.undoHead - 1;
			if (this.undoHead == -1)
			{
				this.undoHead = MAX_HISTORY - 1;
			}
			for (int i = 0; i < 12; i += 1)
			{
				if ((this.pieces[i].alive) && (this.grid[(this.pieces[i].x / TILE_SIZE)][(this.pieces[i].y / TILE_SIZE)] == 10))
				{
					this.grid[(this.pieces[i].x / TILE_SIZE)][(this.pieces[i].y / TILE_SIZE)] = 3;
				}
				this.pieces[i].x = this.undoX[this.undoHead][i];
				this.pieces[i].y = this.undoY[this.undoHead][i];
				this.pieces[i].alive = this.undoAlive[this.undoHead][i];
				this.pieces[i].dir = 4;
				if ((this.pieces[i].alive) && (this.grid[(this.pieces[i].x / TILE_SIZE)][(this.pieces[i].y / TILE_SIZE)] == 3))
				{
					this.grid[(this.pieces[i].x / TILE_SIZE)][(this.pieces[i].y / TILE_SIZE)] = 10;
				}
			}
		}
	}

	/**
	 * One piece slot: pixel position x, y, dir 0 to 3 while sliding and 4 at rest, and type, which
	 * is both its tile frame and its target code minus TARGET_OFFSET. alive is cleared when the
	 * piece reaches its target.
	 */
	public class Piece
	{

		public short x = 0;
		public short y = 0;
		public boolean alive = false;
		public byte dir = 0;
		public byte type = 0;
		public boolean flag = false;
	}

}
