/*
 * Uses a file record store under target/rms-hints, deleted first so no earlier run leaks in. It
 * turns hints off through screens 5 and 6, returns to the main menu and exits. A fresh start on
 * the same folder must then load hintsOn as false.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Hints off is saved in the record store and still in force after a restart. */
public class HintsOptionTest {
	@Test
	public void hintsOffIsKeptAcrossARestart() throws Exception {
		File store = new File("target/rms-hints");
		Phone.deleteTree(store);
		Phone.toMainMenu(store, false);
		Phone.menu(8);
		Phone.waitForScreen(1073741825, 5000);
		Phone.closeHint();
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(5, 5000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(6, 5000);
		Phone.waitForScreen(1073741825, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		Phone.exit();

		// Starts without toMainMenu, so nothing in this run can set hintsOn before the check.
		Phone.start(store);
		Phone.waitForScreen(2, 20000);
		assertEquals(false, Phone.get("GameCanvas", "hintsOn"));
	}
}
