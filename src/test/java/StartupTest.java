import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game loads its resources, asks for sound and reaches the main menu. */
public class StartupTest {
	@Test
	public void loadsAndReachesMainMenu() throws Exception {
		Phone.start(null);
		Phone.waitForScreen(2, 20000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3, 10000);
		Phone.waitForScreen(1073741824, 10000);
		assertEquals(1073741824, Phone.screen());
	}
}
