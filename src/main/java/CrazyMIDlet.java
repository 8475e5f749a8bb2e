/*
 * MIDlet entry point that shows one GameScreen, starts it in startApp and stops it on pause or
 * destroy; exitApp runs the destroy steps before telling the platform to end.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class CrazyMIDlet extends MIDlet
{

	private GameScreen gameScreen;

	public CrazyMIDlet()
	{
		this.gameScreen = new GameScreen(this, Display.getDisplay(this));
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(this.gameScreen);
		this.gameScreen.start();
	}

	public void pauseApp()
	{
		this.gameScreen.stop();
	}

	public void destroyApp(boolean unconditional)
	{
		this.gameScreen.stop();
	}

	void exitApp()
	{
		this.destroyApp(false);
		this.notifyDestroyed();
	}

	/**
	 * Returns null when loading the image resource throws an IOException.
	 */
	static Image loadImage(String filename)
	{
		Image image = null;
		try
		{
			image = Image.createImage(filename);
		}
		catch (IOException e)
		{
		}
		return image;
	}

}
