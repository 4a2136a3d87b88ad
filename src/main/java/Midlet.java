/*
 * Shows one GameCanvas on start, passes pause to its hideNotify, and on destroy stores data,
 * unloads sprites, drops the map images and marks the canvas as quitting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	private Display display;
	private GameCanvas gameScreen=new GameCanvas(this);
	public Midlet()
	{
		display=Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional)
	{
		gameScreen.storeData(0);
		gameScreen.unloadSprites();
		gameScreen.map.tileset=null;
		gameScreen.map.tileIndices=null;
		gameScreen.quitting=true;
		gameScreen.gameThread=null;
		notifyDestroyed();
	}

	protected void pauseApp()
	{
		gameScreen.hideNotify();
	}

	protected void startApp()
	{
		display.setCurrent(gameScreen);
	}

}
