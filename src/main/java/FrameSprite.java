/*
 * Draws frame frameIndex of a horizontal strip image by clipping to a BLOCK_SIZE square at (x, y),
 * shifting the strip left, then restoring the full-screen clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite implements GameConstants {

    private Image image;

    public FrameSprite(String imagePath) {

        image = CrazyMIDlet.loadImage(imagePath);
    }

    public void drawFrame(Graphics g, int x, int y, int frameIndex) {

        g.setClip(x, y, BLOCK_SIZE, BLOCK_SIZE);
        g.drawImage(image, x - (BLOCK_SIZE * frameIndex), y, 0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
}
