/*
 * Starts a countdown, hides the canvas for 3 s and checks its elapsed count barely moved. After
 * showNotify a panel with id 268435461 takes the focus, and once fire closes it the count grows
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hiding the canvas during a countdown keeps its time left; panel 123 appears and fire goes on. */
public class HiddenCountdownTest {
	/**
	 * Reads cell 0 of the Timers row bound to widget 250, or to widget 251 when 250 holds timer id
	 * -1.
	 */
	private static int elapsed() {
		int id = (Integer) Phone.get(Phone.widget(250), "timerId");
		if (id == -1) id = (Integer) Phone.get(Phone.widget(251), "timerId");
		return ((int[][]) Phone.get("Timers", "timers"))[id][0];
	}

	@Test
	public void countdownKeepsItsTimeWhileHidden() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.newGame(2);
		Phone.key(Phone.FIRE);
		Phone.toCard();
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(536870918, 5000);
		Phone.key(Phone.FIRE);
		// Lets the countdown run first, so a frozen count is told apart from one that never
		// started.
		Thread.sleep(1500);
		Phone.call("GameCanvas", "hideNotify");
		int before = elapsed();
		Thread.sleep(3000);
		Phone.call("GameCanvas", "showNotify");
		// A change under 500 across the 3 s hide means the timer did not run while hidden.
		assertTrue(elapsed() - before < 500);
		Phone.waitFor(Phone::panelOpen, 5000);
		assertEquals(268435461, Phone.get(Phone.get(Phone.get("GameCanvas", "currentScreen"), "focused"), "id"));
		Phone.idle();
		Phone.key(Phone.FIRE);
		Phone.waitFor(() -> !Phone.panelOpen(), 5000);
		int resumed = elapsed();
		Thread.sleep(1000);
		assertTrue(elapsed() > resumed);
		assertFalse(Phone.panelOpen());
	}
}
