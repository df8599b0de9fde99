/*
 * MIDlet entry point that creates the shared GameCanvas, keeps a static handle for Display, and
 * forwards start, pause and destroy calls to the canvas.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;

	public cMIDlet()
	{
		instance = this;
		canvas = new GameCanvas();
	}

	public static GameCanvas canvas;

	public final void startApp()
	{
		while( canvas == null )
		{
			try { Thread.sleep( 10 ); } catch( InterruptedException e ) { }
		}
		canvas.onStart();
	}

	public final void pauseApp()
	{
		canvas.onPause();
	}

	public final void destroyApp( boolean unconditional )
	{
		canvas.collectGarbage();
		notifyDestroyed();
	}
}
