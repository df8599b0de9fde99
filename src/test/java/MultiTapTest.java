import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Every press of a digit key during a tap cycle advances the letter, even when the cursor blink falls in its frame. */
public class MultiTapTest {
	private static void tap(int key, int times) throws InterruptedException {
		Phone.key(key);
		for (int i = 1; i < times; i++) {
			Phone.call("BitFlags", "setFlag", 41); // the blink event, in the same frame as the press
			Phone.key(key);
		}
	}

	@Test
	public void repeatedPressesCycleTheLetter() throws Exception {
		Phone.toMainMenu(null, true);
		Phone.toNameEntry();
		tap(50, 2);
		tap(54, 3);
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870916, 5000);
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870914, 5000);
		assertArrayEquals("bo".getBytes(), (byte[]) ((Object[]) Phone.get("GameCanvas", "slotNames"))[0]);
	}
}
