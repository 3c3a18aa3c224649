/*
 * Records itself as the shared instance and shows its game canvas whenever the platform starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JpmMIDlet extends MIDlet
{
	public static JpmMIDlet instance;
	/**
	 * Field initialisers run before the constructor body, so instance is not yet set while this
	 * canvas is built.
	 */
	public GameCanvas canvas = new GameCanvas(this);

	public JpmMIDlet()
	{
		instance = this;
	}

	public void startApp()
	{
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
