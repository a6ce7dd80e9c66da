import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Samurai extends MIDlet {

	static Samurai instance = null;

	/**
	 * Only the first call starts the game; a resume after pauseApp leaves the screen as it was.
	 */
	protected final void startApp() {
		if(instance == null) {
			instance = this;
			Game.load();
			MenuCanvas canvas = MenuCanvas.getInstance();
			Game.screenWidth = canvas.getWidth();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		Game.save();
		notifyDestroyed();
	}
}
