/*
 * Adds two entries to the kind B list with a file record store, exits, then starts again on the
 * same folder and reads the list back through its own methods. It then appends until the list
 * holds 20 pairs and checks that fire opens panel 268435460 while screen 536870913 stays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Entries of the own lists are saved (kind B in record 4) and read back; a full list takes no more. */
public class OwnListsTest {
	private static Object kindB() {
		return ((Object[]) Phone.get("GameCanvas", "banks"))[7];
	}

	/**
	 * Matches public methods by name and argument count only; when two overloads share a count,
	 * the first one returned wins.
	 */
	private static Object run(Object list, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : list.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(list, args);
		}
		throw new NoSuchMethodException(method);
	}

	private static void toKindBList(File store) throws Exception {
		Phone.toMainMenu(store, true);
		Phone.menu(37);
		Phone.waitForScreen(536870912, 5000);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(536870913, 5000);
	}

	/**
	 * Each entry is a text typed with one digit key, then a value raised by this many UP presses.
	 */
	private static void addEntry(int key, int steps) throws Exception {
		Phone.key(Phone.FIRE);
		Phone.waitForScreen(1073741826, 5000);
		Phone.key(key);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(1073741827, 5000);
		for (int i = 0; i < steps; i++) Phone.key(Phone.UP);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(536870913, 5000);
	}

	@Test
	public void entriesAreSavedAndAFullListTakesNoMore() throws Exception {
		File store = new File("target/rms-lists");
		Phone.deleteTree(store);
		toKindBList(store);
		addEntry(50, 2);
		addEntry(51, 0);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(536870912, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitForScreen(1073741824, 5000);
		Phone.exit();

		toKindBList(store);
		Object list = kindB();
		// Each entry is stored as two records, a text and a one-byte value, so two entries count
		// 4.
		assertEquals(4, run(list, "getCount"));
		assertArrayEquals("a".getBytes(), (byte[]) run(list, "readEntry", 0));
		// Two UP steps gave 15 here, while zero steps left 5 for the second entry.
		assertEquals(15, ((byte[]) run(list, "readEntry", 1))[0]);
		assertArrayEquals("d".getBytes(), (byte[]) run(list, "readEntry", 2));
		assertEquals(5, ((byte[]) run(list, "readEntry", 3))[0]);
		// Bank 6 staying empty shows the entries went to kind B alone.
		assertEquals(0, run(((Object[]) Phone.get("GameCanvas", "banks"))[6], "getCount"));

		// Starts at 2 because two pairs exist already, so 18 more pairs bring the list to 20.
		for (int i = 2; i < 20; i++) {
			run(list, "appendEntry", (Object) "x".getBytes());
			run(list, "appendEntry", (Object) new byte[] { 5 });
		}
		Phone.key(Phone.FIRE);
		Phone.waitFor(Phone::panelOpen, 5000);
		assertEquals(268435460, Phone.get(Phone.get(Phone.get("GameCanvas", "currentScreen"), "focused"), "id"));
		assertEquals(536870913, Phone.screen());
	}
}
