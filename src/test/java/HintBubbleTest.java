import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: a screen's hint bubble appears 2 s after it is entered; fire closes it; left soft turns hints off. */
public class HintBubbleTest {
	@Test
	public void bubbleAppearsClosesAndTurnsHintsOff() throws Exception {
		Phone.start(null);
		Phone.waitForScreen(2, 20000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3, 10000);
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(1073741824, 10000);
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
		assertEquals(false, Phone.get("GameCanvas", "dirty"));
		assertEquals(9, Phone.focusedId());
	}
}
