import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Once a player has had his turn, the draw never picks him again in the round. */
public class DrawTest {
	@Test
	public void secondDrawNeverPicksWhoHasPlayed() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(3);
		Phone.key(Phone.FIRE);
		int played = Phone.playTurn(0);
		Phone.waitForScreen(14, 8000);
		for (int i = 0; i < 40; i++) {
			assertNotEquals(played, Phone.call("GameCanvas", "pickPlayingSlot"));
		}
		assertNotEquals(played, Phone.playTurn(0));
	}
}
