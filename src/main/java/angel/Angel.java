/*
 * Keeps the newest instance in a static for getInstance, builds the canvas on the first startApp
 * only, and on exit clears its gameThread before notifyDestroyed.
 */
package angel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas, which runs the game on its own thread.
 */
public class Angel extends MIDlet {
	private static Angel instance;
	private GameCanvas canvas;

	public Angel() {
		instance = this;
	}

	public static Angel getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp runs again after a pause, and the game goes on where it was.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The loop ends once gameThread no longer names it.
		canvas.gameThread = null;
	}

	public void exitGame() {
		// MIDP does not call destroyApp after notifyDestroyed, so exitGame calls it first.
		destroyApp(true);
		notifyDestroyed();
	}
}
