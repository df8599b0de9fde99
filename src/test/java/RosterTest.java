/*
 * Builds a two-player roster through the key-driven screens, copies the slot names and image ids,
 * then exits and restarts on the same record store to check that the same values are loaded.
 * addPlayer drives one add: a key press makes the centre label appear, and two FIREs lead through
 * the next screen back to the roster.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** Players are added with a name and a picture, and the roster is read back after a restart. */
public class RosterTest {
	private static void addPlayer(int key) throws Exception {
		Phone.waitForScreen(536870915, 5000);
		assertNull(Phone.label("centerLabel"));
		Phone.key(key);
		assertNotNull(Phone.label("centerLabel"));
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870916, 5000);
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(536870914, 5000);
	}

	@Test
	public void twoPlayersAreSavedAndReadBack() throws Exception {
		// The store is deleted first, so the read after the restart can only see the players added
		// here.
		File store = new File("target/rms-roster");
		Phone.deleteTree(store);
		Phone.toMainMenu(store, true);
		Phone.menu(38);
		Phone.waitForScreen(1073741828, 8000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(536870914, 5000);
		Phone.key(Phone.FIRE);
		// Key code 50 is the '2' key, whose first letter is 'a'; 51 is '3', giving 'd', as the
		// asserts below expect.
		addPlayer(50);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.LEFT_SOFT);
		addPlayer(51);
		// Copies keep the values from before the restart even if the game refills these same
		// arrays while loading.
		Object[] names = ((Object[]) Phone.get("GameCanvas", "slotNames")).clone();
		int[] ids = ((int[]) Phone.get("GameCanvas", "slotImageIds")).clone();
		assertArrayEquals("a".getBytes(), (byte[]) names[0]);
		assertArrayEquals("d".getBytes(), (byte[]) names[1]);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(15, 5000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		Phone.exit();

		Phone.start(store);
		Phone.waitForScreen(2, 20000);
		Object[] read = (Object[]) Phone.get("GameCanvas", "slotNames");
		assertArrayEquals((byte[]) names[0], (byte[]) read[0]);
		assertArrayEquals((byte[]) names[1], (byte[]) read[1]);
		// Unused slots read back as a null name and image id -1, checked here at slots 2 and 7.
		assertNull(read[2]);
		assertArrayEquals(ids, (int[]) Phone.get("GameCanvas", "slotImageIds"));
		assertEquals(-1, ((int[]) Phone.get("GameCanvas", "slotImageIds"))[7]);
	}
}
