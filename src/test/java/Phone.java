import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's Headless phone, and drives its canvases
 * as the phone would.
 */
final class Phone {

	static boolean sawSplash = false;
	static String[] startItems = null;

	static synchronized void start() {
		if(Samurai.instance != null) {
			return;
		}
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "128", "128", "Samurai"});
		waitFor(() -> {
			sawSplash |= MenuCanvas.showingSplash;
			MenuCanvas menu = MenuCanvas.instance;
			return menu != null && !MenuCanvas.showingSplash && menu.menuItems != null;
		}, 20000);
		startItems = MenuCanvas.instance.menuItems;
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch(InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	/**
	 * A new menu canvas on the main menu, shown and running, as Game.endRound starts one.
	 */
	static MenuCanvas menu() {
		start();
		if(DuelCanvas.instance != null) {
			DuelCanvas.release();
		}
		if(MenuCanvas.instance != null) {
			MenuCanvas.shutdown();
		}
		MenuCanvas menu = MenuCanvas.getInstance();
		Display.getDisplay(Samurai.instance).setCurrent(menu);
		new Thread(menu).start();
		waitFor(() -> menu.menuItems != null);
		return menu;
	}

	static void press(MenuCanvas menu, int... keys) {
		for(int key : keys) {
			menu.keyPressed(key);
			waitFor(() -> !menu.scrolling);
		}
	}

	/**
	 * Moves down to the item with that label once the screen shows it, and selects it.
	 */
	static void select(MenuCanvas menu, String label) {
		waitFor(() -> menu.menuItems != null && java.util.Arrays.asList(menu.menuItems).contains(label));
		for(int i = 0; i < menu.menuItems.length && !label.equals(menu.menuItems[menu.menuIndex]); i++) {
			press(menu, 56);
		}
		press(menu, 53);
	}

	/**
	 * A duel canvas built as Game.startDuel builds it, with no thread: the test runs its frames.
	 * The fight itself (state 0) is under way.
	 */
	static DuelCanvas duel(int player, int opponent) {
		start();
		if(DuelCanvas.instance != null) {
			DuelCanvas.release();
		}
		if(MenuCanvas.instance != null) {
			MenuCanvas.shutdown();
		}
		DuelCanvas duel = DuelCanvas.getInstance(new String[] {Game.names[player], Game.names[opponent]},
				new boolean[] {true, true}, new int[] {player, opponent}, (byte)1, 100);
		duel.state = 0;
		duel.inputEnabled = true;
		return duel;
	}

	static int[] paint(MenuCanvas menu) {
		Image image = Image.createImage(128, 128);
		menu.paint(image.getGraphics());
		int[] pixels = new int[128 * 128];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		return pixels;
	}

	static boolean shows(int[] pixels, int color) {
		for(int pixel : pixels) {
			if((pixel & 0x00FFFFFF) == color) {
				return true;
			}
		}
		return false;
	}
}
