import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the sounds and the canvas, which builds the game and makes itself current.
 */
public final class GameMIDlet extends MIDlet
{
	private boolean started;

	protected void startApp()
	{
		if (started)
			return;
		started = true;
		GameMain.sound = new SoundPlayer();
		GameMain.sound.createSounds();
		new GameCanvas(this);
	}

	/** GameCanvas.hideNotify pauses the game. */
	protected void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		GameMain.sound.stopAllSounds();
	}
}
