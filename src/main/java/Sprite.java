/*
 * Draws one 12-pixel frame of a horizontal strip image: it clips to the cell, shifts the strip
 * left by frame * 12, then restores a 128-pixel clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements GameConstants
{

	private Image img;

	public Sprite(String filename)
	{
		this.img = CrazyMIDlet.loadImage(filename);
	}

	public void draw(Graphics graphics, int x, int y, int frame)
	{
		graphics.setClip(x, y, BLOCK_SIZE, BLOCK_SIZE);
		graphics.drawImage(this.img, x - BLOCK_SIZE * frame, y, Graphics.LEFT | Graphics.TOP);
		graphics.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
	}

}
