/*
 * Creates the SnakeGame on the first start and shows it on every start; pausing and destroying do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EMidlet extends MIDlet {

	private SnakeGame game;

	protected void startApp() {
		if (game == null) {
			game = new SnakeGame(this);
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

}
