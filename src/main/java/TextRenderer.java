/*
 * Draws a string with a bitmap font by clipping to one glyph cell and drawing the whole font image
 * shifted so the wanted glyph lands at the pen position. Each character picks a source column, a
 * row offset and a cell width; the pen then moves by width minus one, so neighbouring cells
 * overlap by one pixel column. The clip is widened back to the full SCREEN_SIZE square once the
 * string is done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer implements GameConstants {
    /**
     * Loaded once when each instance is created; every drawText call on that instance reuses it.
     */
    private Image fontImage = CrazyMIDlet.loadImage("/f.png");

    /**
     * An empty string draws nothing and only resets the clip. srcX is declared outside the loop,
     * but every branch of the switch assigns it, so no column carries over from one character to
     * the next.
     */
    public void drawText(int x, int y, String str, Graphics g) {
        int srcX = 0;
        int advance = 0;

        for (int index = 0; index < str.length(); ++index) {
            int charWidth = 7;
            int charYOffset = 0;
            switch (str.charAt(index)) {
                // A space draws nothing but still moves the pen by 3 (width 4 minus 1).
                case ' ':
                    srcX = -1;
                    charWidth = 4;
                    break;
                case '\"':
                case '\'':
                case '(':
                case ')':
                case '+':
                case ',':
                case '/':
                case ';':
                case '?':
                case '@':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '`':
                case '{':
                case '|':
                case '}':
                // Characters without their own case draw nothing and keep width 7 and row offset 0.
                default:
                    srcX = -1;
                    break;
                case '#':
                    srcX = 119;
                    charYOffset = 9;
                    break;
                case '*':
                    srcX = 85;
                    charYOffset = 9;
                    break;
                // Colon and period are 4-wide cells on the digit row, placed after 9 at columns 70
                // and 74.
                case ':':
                    srcX = 70;
                    charYOffset = 9;
                    charWidth = 4;
                    break;
                case '-':
                    srcX = 78;
                    charYOffset = 9;
                    break;
                case '.':
                    srcX = 74;
                    charYOffset = 9;
                    charWidth = 4;
                    break;
                case '0':
                    srcX = 0;
                    charYOffset = 9;
                    break;
                case '1':
                    srcX = 7;
                    charYOffset = 9;
                    break;
                case '2':
                    srcX = 14;
                    charYOffset = 9;
                    break;
                case '3':
                    srcX = 21;
                    charYOffset = 9;
                    break;
                case '4':
                    srcX = 28;
                    charYOffset = 9;
                    break;
                case '5':
                    srcX = 35;
                    charYOffset = 9;
                    break;
                case '6':
                    srcX = 42;
                    charYOffset = 9;
                    break;
                case '7':
                    srcX = 49;
                    charYOffset = 9;
                    break;
                case '8':
                    srcX = 56;
                    charYOffset = 9;
                    break;
                case '9':
                    srcX = 63;
                    charYOffset = 9;
                    break;
                // The arrows use 10-wide cells, wider than the 7-pixel default.
                case '<':
                    srcX = 109;
                    charYOffset = 9;
                    charWidth = 10;
                    break;
                case '>':
                    srcX = 99;
                    charYOffset = 9;
                    charWidth = 10;
                    break;
                case 'A':
                    srcX = 0;
                    break;
                case 'B':
                    srcX = 7;
                    break;
                case 'C':
                    srcX = 14;
                    break;
                case 'D':
                    srcX = 21;
                    break;
                case 'E':
                    srcX = 28;
                    break;
                case 'F':
                    srcX = 35;
                    break;
                case 'G':
                    srcX = 42;
                    break;
                case 'H':
                    srcX = 49;
                    break;
                case 'I':
                    srcX = 56;
                    charWidth = 4;
                    break;
                case 'J':
                    srcX = 60;
                    break;
                case 'K':
                    srcX = 67;
                    break;
                case 'L':
                    srcX = 74;
                    break;
                case 'M':
                    srcX = 81;
                    break;
                case 'N':
                    srcX = 88;
                    break;
                case 'O':
                    srcX = 95;
                    break;
                case 'P':
                    srcX = 102;
                    break;
                case 'Q':
                    srcX = 109;
                    break;
                case 'R':
                    srcX = 116;
                    break;
                case 'S':
                    srcX = 123;
                    break;
                case 'T':
                    srcX = 130;
                    charWidth = 8;
                    break;
                case 'U':
                    srcX = 138;
                    break;
                case 'V':
                    srcX = 145;
                    break;
                case 'W':
                    srcX = 152;
                    charWidth = 8;
                    break;
                case 'X':
                    srcX = 160;
                    break;
                case 'Y':
                    srcX = 167;
                    break;
                case 'Z':
                    srcX = 174;
                    break;
                case '_':
                    srcX = 92;
                    charYOffset = 9;
            }

            // glyph row 0 holds letters, row 9 digits and symbols
            if (srcX > -1) {
                // The 9-pixel-tall clip limits the whole-image draw to one cell. Example: drawing
                // "A1" at x=10 clips (10, y, 7, 9) and draws the image at (10, y); the pen moves
                // 6, so '1' clips (16, y, 7, 9) and draws at (9, y - 9), putting column 7 of row 9
                // at (16, y). An anchor of 0 places the image by its top-left corner.
                g.setClip(x + advance, y, charWidth, 9);
                g.drawImage(this.fontImage, x + advance - srcX, y - charYOffset, 0);
            }

            // The advance applies even to characters that draw nothing, so an unknown character
            // still leaves a 6-pixel gap.
            advance += charWidth - 1;
        }

        // Without this reset, later drawing on the same Graphics would stay confined to the last
        // glyph cell.
        g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
    }
}
