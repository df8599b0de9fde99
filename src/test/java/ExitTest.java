import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit asks first; "no" returns to the menu, "yes" ends the MIDlet. */
public class ExitTest {
	@Test
	public void noReturnsToMenuAndYesEndsTheMidlet() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.menu(30);
		Phone.waitForScreen(10, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		assertEquals(30, Phone.focusedId());
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(10, 5000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitFor(() -> !Phone.running(), 5000);
		assertFalse(Phone.running());
	}
}
