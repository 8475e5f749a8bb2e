import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite implements GameConstants {

    private Image image;

    public FrameSprite(String imagePath) {

        image = CrazyMIDlet.loadImage(imagePath);
    }

    public void drawFrame(Graphics g, int x, int y, int frameIndex) {

        g.setClip(x, y, 12, 12);
        // Frames sit side by side, 12 px wide. Frame 2 draws the strip at x - 24.
        g.drawImage(image, x - (12 * frameIndex), y, 0);
        g.setClip(0, 0, 176, 208);
    }
}
