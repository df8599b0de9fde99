/*
 * Plays a two-player round with ratings moved two steps right and two left, keeps the slot scores
 * shown at the result, then takes "again" with the right soft key. The new draw screen must keep
 * those scores, mark both slots to play, and let each slot play once more.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "Again" on the round result starts a round in which every player plays again, scores carried. */
public class AnotherRoundTest {
	@Test
	public void secondRoundDrawsEveryoneWithScoresCarried() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(2);
		Phone.key(Phone.FIRE);
		Phone.playTurn(2);
		Phone.playTurn(-2);
		Phone.waitForScreen(536870920, 8000);
		// get returns the game's own array, so the clone freezes these values for the comparison
		// after the next turn adds to them.
		int[] scores = ((int[]) Phone.get("GameCanvas", "slotScores")).clone();
		Phone.key(Phone.FIRE); // ratings 5 and 1: no tie-break
		Phone.waitForScreen(536870921, 8000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(14, 8000);
		assertArrayEquals(scores, (int[]) Phone.get("GameCanvas", "slotScores"));
		boolean[] toPlay = (boolean[]) Phone.get("GameCanvas", "slotPlaying");
		assertTrue(toPlay[0] && toPlay[1]);
		int slot = Phone.playTurn(0);
		assertTrue(((int[]) Phone.get("GameCanvas", "slotScores"))[slot] > scores[slot]);
		int other = 1 - slot;
		assertEquals(other, Phone.playTurn(0));
	}
}
