/*
 * Creates the PauseScreen canvas on the first startApp and shows that same canvas again on every
 * later start.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
	private PauseScreen canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new PauseScreen(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
