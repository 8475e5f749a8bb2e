/*
 * Renders strings with a single sprite-sheet font image. Letters sit on a top row starting at y 0,
 * and digits and punctuation sit on a second row starting at y 9, with each glyph nine pixels
 * tall. For each character, drawText uses a switch to pick a source position and width. It then
 * clips the Graphics to that glyph's cell on screen and draws the whole sheet shifted so that only
 * the glyph shows through. The constructor loads the sheet, and drawText always ends by setting
 * the clip to the full screen, replacing whatever clip the caller had.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFontRenderer implements GameConstants {
    /**
     * The sprite sheet that every drawText call on this renderer draws from.
     */
    private Image fontImage;

    /**
     * Loads the sheet once here, so drawText never reads the image again.
     */
    public BitmapFontRenderer() {
        fontImage = CrazyMIDlet.loadImage("/f.png");
    }

    // Draws text one glyph at a time; an unsupported character reuses the previous source x
    public void drawText(int x, int y, String text, Graphics g)
    {
        int charHeight = 9;

        // Declared outside the loop, so it keeps its value from one character to the next. After a
        // space it holds -1, so an unsupported character that follows a space is skipped rather
        // than drawn, although the pen still moves on.
        int srcX = 0;
        int curX = 0; // horizontal offset of the current character

        // An empty string draws nothing, but the clip is still reset afterwards.
        for (int i = 0; i < text.length(); i++) {
            // The default width of 7 matches the 7-pixel step between most glyphs in the sheet,
            // for example A at 0, B at 7 and C at 14. Wider and narrower glyphs override it.
            int charWidth = 7;
            // Reset for each character to the letter row. Only the cases that set it to 9 select
            // the second row.
            int srcY = 0;

            // search our character table for a supported char
            switch (text.charAt(i)) {
            case '*':
                srcX = 85;
                srcY = 9;
                break;
            case '#':
                srcX = 119;
                srcY = 9;
                break;
            case '<':
                srcX = 109;
                srcY = 9;
                charWidth = 10; // special
                break;
            case '>':
                srcX = 99;
                srcY = 9;
                charWidth = 10; // special
                break;
            case '-':
                srcX = 78;
                srcY = 9;
                break;
            case '_':
                srcX = 92;
                srcY = 9;
                break;
            case 'J':
                srcX = 60;
                srcY = 0;
                break;
            case 'K':
                srcX = 67;
                srcY = 0;
                break;
            case 'L':
                srcX = 74;
                srcY = 0;
                break;
            case 'M':
                srcX = 81;
                srcY = 0;
                break;
            case 'N':
                srcX = 88;
                srcY = 0;
                break;
            case 'O':
                srcX = 95;
                srcY = 0;
                break;
            case 'P':
                srcX = 102;
                srcY = 0;
                break;
            case 'Q':
                srcX = 109;
                srcY = 0;
                break;
            case 'R':
                srcX = 116;
                srcY = 0;
                break;
            case 'S':
                srcX = 123;
                srcY = 0;
                break;
            case 'T':
                srcX = 130;
                srcY = 0;
                // T and W are 8 pixels wide, which is why the glyph after each of them starts 8
                // pixels later in the sheet (U at 138, X at 160).
                charWidth = 8;
                break;
            case 'U':
                srcX = 138;
                srcY = 0;
                break;
            case 'V':
                srcX = 145;
                srcY = 0;
                break;
            case 'W':
                srcX = 152;
                srcY = 0;
                charWidth = 8;
                break;
            case 'X':
                srcX = 160;
                srcY = 0;
                break;
            case 'Y':
                srcX = 167;
                srcY = 0;
                break;
            case 'Z':
                srcX = 174;
                srcY = 0;
                break;
            case 'A':
                srcX = 0;
                srcY = 0;
                break;
            case 'B':
                srcX = 7;
                srcY = 0;
                break;
            case 'C':
                srcX = 14;
                srcY = 0;
                break;
            case 'D':
                srcX = 21;
                srcY = 0;
                break;
            case 'E':
                srcX = 28;
                srcY = 0;
                break;
            case 'F':
                srcX = 35;
                srcY = 0;
                break;
            case 'G':
                srcX = 42;
                srcY = 0;
                break;
            case 'H':
                srcX = 49;
                srcY = 0;
                break;
            case 'I':
                srcX = 56;
                srcY = 0;
                charWidth = 4;  // special
                break;
            case '.':
                srcX = 74;
                srcY = 9;
                charWidth = 4;  // special
                break;
            case ':':
                srcX = 70;
                srcY = 9;
                charWidth = 4;  // special
                break;
            case '0':
                srcX = 0;
                srcY = 9;
                break;
            case '1':
                srcX = 7;
                srcY = 9;
                break;
            case '2':
                srcX = 14;
                srcY = 9;
                break;
            case '3':
                srcX = 21;
                srcY = 9;
                break;
            case '4':
                srcX = 28;
                srcY = 9;
                break;
            case '5':
                srcX = 35;
                srcY = 9;
                break;
            case '6':
                srcX = 42;
                srcY = 9;
                break;
            case '7':
                srcX = 49;
                srcY = 9;
                break;
            case '8':
                srcX = 56;
                srcY = 9;
                break;
            case '9':
                srcX = 63;
                srcY = 9;
                break;
            // The value -1 marks the character as not drawn, since no real glyph position in the
            // sheet is negative.
            case ' ':   // space is not drawn
                srcX = -1;
                charWidth = 4;
                break;
            default:
                break;
            }
            // draw to screen, if it's a supported char
            if (srcX > -1) {
                // The clip is one glyph cell at the destination, charWidth by 9 pixels, so the
                // neighbouring glyphs of the sheet are cut off.
                g.setClip(x + curX, y, charWidth, charHeight);
                // Take 'B' at x = 10 with curX = 0: the sheet is drawn from x = 3, so its column 7
                // lands at screen x 10, and the clip from 10 to 16 shows only B. A second-row
                // glyph's srcY of 9 shifts the sheet up by 9 so that row lines up with y. An
                // anchor of 0 acts as top-left.
                g.drawImage(fontImage, x + curX - srcX, y - srcY, 0);
            }

            // Moving on by one less than the width makes neighbouring glyphs share a pixel column.
            // In "AB", B starts at offset 6, and a space moves the pen by 3.
            curX += charWidth - 1;
        }

        // reset clipping area to whole screen
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
}
