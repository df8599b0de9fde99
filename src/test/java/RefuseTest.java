/*
 * Seeds two of the game's entry lists through reflection, starts a two-player game and refuses the
 * first card, then reads the countdown panel's texts, gathered depth-first from the focused widget
 * tree, and expects the task's 15 seconds among them.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Refusing a kind A challenge gives a kind B one, from the own list of kind B when the
 * own lists are played, and the countdown's hint names that challenge's seconds.
 */
public class RefuseTest {
	private static void fill(Object list, String text, int seconds) throws Exception {
		Method append = list.getClass().getMethod("appendEntry", byte[].class);
		// Each of the ten rounds appends two entries, the text with its index (question0 to
		// question9) and then a one-byte seconds value, so the list alternates text and time.
		for (int i = 0; i < 10; i++) {
			append.invoke(list, (Object) (text + i).getBytes());
			append.invoke(list, (Object) new byte[] { (byte) seconds });
		}
	}

	private static String texts(Object widget) {
		// Only kind 4 widgets with data add their bytes, each followed by "|"; children are walked
		// up to childCount, not the array length.
		String own = (Integer) Phone.get(widget, "kind") == 4 && Phone.get(widget, "data") != null
				? new String((byte[]) Phone.get(widget, "data")) + "|" : "";
		Object[] children = (Object[]) Phone.get(widget, "children");
		for (int i = 0; i < (Integer) Phone.get(widget, "childCount"); i++) own += texts(children[i]);
		return own;
	}

	@Test
	public void refusedQuestionBecomesATaskOfTheTaskList() throws Exception {
		Phone.toMainMenu(null, true);
		Object[] lists = (Object[]) Phone.get("GameCanvas", "banks");
		fill(lists[6], "question", 5);
		fill(lists[7], "task", 15);
		Phone.newGame(2);
		while (Phone.focusedId() != 86) Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		Phone.toCard();
		Object card = Phone.widget(2255);
		assertTrue(new String((byte[]) Phone.get(card, "data")).startsWith("question"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> new String((byte[]) Phone.get(card, "data")).startsWith("task"), 5000);
		// Hints are turned on only after the refusal, so the panel opened by the countdown is the
		// one whose text is checked below.
		Phone.set("GameCanvas", "hintsOn", true);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForScreen(536870918, 5000);
		Phone.waitFor(Phone::panelOpen, 6000);
		String shown = texts(Phone.get(Phone.get("GameCanvas", "currentScreen"), "focused"));
		assertTrue(shown, shown.contains("15"));
	}
}
