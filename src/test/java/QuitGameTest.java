import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quitting a game asks first; "no" returns where the user was, "yes" goes to the menu with no scores. */
public class QuitGameTest {
	@Test
	public void noReturnsAndYesDropsTheScores() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(2);
		Phone.key(Phone.FIRE);
		Phone.playTurn(0);
		Phone.waitForScreen(14, 8000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(15, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(14, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(15, 5000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		assertArrayEquals(new int[8], (int[]) Phone.get("GameCanvas", "slotScores"));
		assertEquals(38, Phone.focusedId());
	}
}
