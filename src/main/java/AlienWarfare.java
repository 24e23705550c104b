/*
 * Starts the game once per MIDlet lifetime: the first startApp stores the instance, shows a new
 * WarGameCanvas and starts it, and exitGame destroys the app through that stored instance and then
 * clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AlienWarfare extends MIDlet
{
	private static AlienWarfare instance;

	public void destroyApp(boolean unconditional) {

	}

	public void pauseApp() {
		notifyPaused();
	}

	public static void exitGame() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp() {
		if (instance == null) {
			instance = this;
			WarGameCanvas wc = new WarGameCanvas();
			Display.getDisplay(this).setCurrent(wc);
			wc.startGame();
		}
	}
}
