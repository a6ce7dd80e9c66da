import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Ends the MIDlet, so the build runs it after the other test classes.
 */
public class QuitTest {

	@Test
	public void quitPromptYesShowsTheLogoAndEndsTheMidlet() {
		MenuCanvas menu = Phone.menu();
		Phone.select(menu, "EXIT");
		Phone.waitFor(() -> menu.menuItems[0].equals("YES"));
		Phone.press(menu, 56);
		assertEquals("YES", menu.menuItems[menu.menuIndex]);
		new Thread(() -> menu.keyPressed(53)).start();
		Phone.waitFor(() -> !menu.running && MenuCanvas.showingSplash && menu.splashStage == 0);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(Samurai.instance) == null);
	}
}
