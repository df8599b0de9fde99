/*
 * Plays one turn for each of two players with opposite ratings, then checks the scores, the order
 * returned by rankedSlots and, after FIRE leaves the result screen, the winner and loser slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A round with two players is played to its result; the higher score ranks first and wins. */
public class RoundTest {
	@Test
	public void higherScoreRanksFirstAndWins() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(2);
		Phone.key(Phone.FIRE);
		// playTurn returns the slot whose turn was rated; rating 2 against -2 must leave that
		// slot's score higher.
		int rated5 = Phone.playTurn(2);
		int rated1 = Phone.playTurn(-2);
		Phone.waitForScreen(536870920, 8000);
		int[] counts = (int[]) Phone.get("GameCanvas", "slotScores");
		assertTrue(counts[rated5] > counts[rated1]);
		assertArrayEquals(new int[] { rated5, rated1 }, (int[]) Phone.call("GameCanvas", "rankedSlots"));
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870921, 8000);
		assertEquals(rated5, Phone.get("GameCanvas", "winnerSlot"));
		assertEquals(rated1, Phone.get("GameCanvas", "loserSlot"));
	}
}
