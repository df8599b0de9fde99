import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A screen's hint bubble appears 2 s after it is entered; fire closes it; left soft turns hints off. */
public class HintBubbleTest {
	@Test
	public void bubbleAppearsClosesAndTurnsHintsOff() throws Exception {
		Phone.toMenu(null, Phone.RIGHT_SOFT);
		long entered = System.currentTimeMillis();
		Phone.closeHint();
		assertTrue(System.currentTimeMillis() - entered >= 1500);
		assertEquals(38, Phone.focusedId());

		Phone.menu(8);
		Phone.waitForScreen(1073741825, 5000);
		Phone.waitFor(() -> Phone.panelOpen(), 5000);
		Phone.idle();
		Phone.key(Phone.LEFT_SOFT);
		Phone.idle();
		assertEquals(false, Phone.get("GameCanvas", "hintsOn"));
		assertEquals(9, Phone.focusedId());
	}
}
