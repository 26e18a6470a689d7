/*
 * Builds the game screen on the first start only and shows it on every start. A failure while
 * building is rethrown as MIDletStateChangeException with the exception's text, and destroyApp has
 * the map unload the level.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The game's MIDlet: shows GameCore, and unloads the level when it is left.
public final class GameMIDlet extends MIDlet {

	GameCore game;

	protected void startApp() throws MIDletStateChangeException {
		try {
			if (game == null) {
				game = new GameCore();
			}
		} catch (Exception e) {
			throw new MIDletStateChangeException(e.toString());
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.map.unload();
		}
	}
}
