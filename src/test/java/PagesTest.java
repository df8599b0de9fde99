import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J7: the help page opens from the main menu and the right soft key goes back. */
public class PagesTest {
	@Test
	public void helpOpensAndGoesBack() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.menu(0);
		Phone.waitForScreen(7, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		assertEquals(1073741824, Phone.screen());
	}
}
