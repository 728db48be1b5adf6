/*
 * MIDlet entry point: creates one shared Game on first start, forwards pause and resume to it, and
 * sets an exit code on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftHUHS extends MIDlet
{

	public static GloftHUHS instance;
	public static Game game;

	public GloftHUHS()
	{
		instance = this;
	}

	public final void startApp()
	{
		// startApp can run again after pauseApp, so the game is created only once.
		if (game == null)
		{
			game = new Game(this, Display.getDisplay(this));
			game.startGame();
		}

		game.showNotify();
	}

	public final void pauseApp()
	{
		game.hideNotify();
	}


	public final void destroyApp(boolean unconditional)
	{
		if (game != null)
		{
			Game.exitCode = -1;
		}
	}


}
