import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The own lists with fewer than 10 entries of each kind cannot be played; panel 134 says so. */
public class OwnListsTooSmallTest {
	@Test
	public void ownListsTooSmallShowPanel134() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(2);
		while (Phone.focusedId() != 86) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.waitFor(Phone::panelOpen, 5000);
		assertEquals(268435459, Phone.get(Phone.get(Phone.get("GameCanvas", "currentScreen"), "focused"), "id"));
		assertEquals(1073741829, Phone.screen());
	}
}
