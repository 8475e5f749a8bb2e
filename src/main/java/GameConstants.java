/**
 * Shared constants that Game and Sprite get by implementing this interface: the 12-pixel tile and
 * frame size, the 128-pixel screen, the 18-cell grid dimension, the MIN_CELLS map threshold,
 * TARGET_OFFSET for target cell codes, NO_SELECTION, the 10-slot undo depth, and the overlay
 * timeout MAX_MOVE_DELAY, plus three byte arrays.
 */
public interface GameConstants
{

	short MAX_MOVE_DELAY = 80;
	short MAP_SIZE = 128;
	short SCREEN_SIZE = 128;
	byte TILE_SIZE = 12;
	byte LAST_COLUMN = 11;
	byte MAP_EDGE = 10;
	byte GRID_SIZE = 18;
	byte GRID_CELLS = 18;
	byte MAX_STATE = 2;
	byte BLOCK_SIZE = 12;

	short NO_SELECTION = 127;
	byte MIN_CELLS = 10;
	byte TARGET_OFFSET = 20;
	short SCREEN_WIDTH = 176;
	short SCREEN_HEIGHT = 208;
	byte MAX_HISTORY = 10;
	byte[] LEVEL_SCRIPT = {2, 74, 58, 64, 4, 0, -85, 28, 94, -124, 32, 66, -123, 104, 66, 4, 40, 94, -92, 32, 78, -124, 32, 66, -120, 53, 68, -109, -87, 8, 32, -67, 8, 32, -123, 18, 94, -124, 32, 66, -123, 106, 66, 4, 40, 94, -92, 32, 78, -124, 32, 66, -120, 53, 68, -109, -95, 8, 16, -94, 11, -48, -126, 8, 81, 37, -22, 66, 4, 40, 102, -92, 32, 106, -124, 32, 66, -122, 104, 106, -124, 32, 66, -122, -88, 66, 4, 40, 94, -124, 40, 102, -124, 32, 66, -123, -22, 102, -124, 32, 66, -122, 104, 66, 4, 40, 86, -124, 40, 94, -124, 32, 66, -123, 106, 94, -124, 32, 66, -123, -22, 66, 4, 40, 78, -91, -24, 0};
	byte[] PAUSE_SCRIPT = {2, 74, 58, 64, 4, 0, 13, 28, -125, -107, 73, 22, -107, 104, 0};
	byte[] WIN_SCRIPT = {2, 74, 58, 64, 4, 0, 7, 24, -126, -76, 0};

}
