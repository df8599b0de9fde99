import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The help page opens from the main menu, its close icon (23 wide) sits in the middle of the
 * content area (x 6 to 170), and the right soft key goes back.
 */
public class PagesTest {
	@Test
	public void helpOpensAndGoesBack() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.menu(0);
		Phone.waitForScreen(7, 5000);
		Object page = Phone.get("GameCanvas", "currentScreen");
		Object close = page.getClass().getMethod("findById", int.class).invoke(page, 804);
		assertEquals(76, Phone.get(close, "left"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		assertEquals(1073741824, Phone.screen());
	}
}
