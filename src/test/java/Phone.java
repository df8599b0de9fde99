import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator inside this JVM, presses keys on its canvas and
 * reads its state through the MIDlet's class loader.
 */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts cMIDlet; with rmsFolder null the record store is kept in memory only. */
	public static MIDlet start(File rmsFolder) throws Exception {
		String classes = "file:" + new File(System.getProperty("game.classes")).getAbsolutePath() + "/";
		final String[] args = rmsFolder == null
				? new String[] { "--rms", "memory", "--classpath", classes, "cMIDlet" }
				: new String[] { "--rms", "file", "--classpath", classes, "cMIDlet" };
		if (rmsFolder != null) System.setProperty("user.home", rmsFolder.getAbsolutePath());
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Thread host = new Thread(() -> Headless.main(args));
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
				&& get("cMIDlet", "canvas") != null, 20000);
		return MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Starts the game, answers the sound prompt with "off" and waits for the main menu. Its hint
	 * bubble is closed with fire, or with the left soft key, which turns the hints off for the run.
	 */
	public static void toMainMenu(File rmsFolder, boolean hintsOff) throws Exception {
		toMenu(rmsFolder, RIGHT_SOFT);
		if (hintsOff) {
			waitFor(Phone::panelOpen, 5000);
			idle();
			key(LEFT_SOFT);
			waitFor(() -> !panelOpen(), 5000);
			idle();
		} else {
			closeHint();
		}
	}

	/** Starts the game, answers the sound prompt with this soft key, skips the title to the main menu. */
	public static void toMenu(File rmsFolder, int soundKey) throws Exception {
		start(rmsFolder);
		waitForScreen(2, 20000);
		key(soundKey);
		waitForScreen(3, 10000);
		key(FIRE);
		waitForScreen(1073741824, 10000);
	}

	/** Waits for the screen's hint bubble (a focused panel, id bit 28) and closes it with fire. */
	public static void closeHint() throws InterruptedException {
		waitFor(Phone::panelOpen, 5000);
		idle();
		key(FIRE);
		waitFor(() -> !panelOpen(), 5000);
		idle();
	}

	/** Whether a panel (hint bubble, message) has the focus: its id has bit 28. */
	public static boolean panelOpen() {
		Object s = get("GameCanvas", "currentScreen");
		Object w = s == null ? null : get(s, "focused");
		int id = w == null ? 0 : (Integer) get(w, "id");
		return id > 0 && (id & 0x10000000) != 0;
	}

	/** Moves the main menu's focus down to the item with this id and presses fire. */
	public static void menu(int item) throws InterruptedException {
		for (int i = 0; i < 7 && focusedId() != item; i++) key(DOWN);
		if (focusedId() != item) throw new AssertionError("no menu item " + item);
		key(FIRE);
	}

	/** The current screen's soft-key label (leftLabel, centerLabel or rightLabel), null if none. */
	public static String label(String which) {
		byte[] text = (byte[]) get(get("GameCanvas", "currentScreen"), which);
		return text == null ? null : new String(text);
	}

	/** From the main menu: play, the roster, then the name entry of a new player. */
	public static void toNameEntry() throws InterruptedException {
		menu(38);
		waitForScreen(1073741828, 8000);
		key(LEFT_SOFT);
		waitForScreen(536870914, 5000);
		key(FIRE);
		waitForScreen(536870915, 5000);
	}

	/** From the main menu: play, the roster, then a new player's name "a" and its picture screen. */
	public static void toPictureScreen() throws InterruptedException {
		toNameEntry();
		key(50);
		key(FIRE);
		waitForScreen(536870916, 5000);
	}

	/**
	 * From the main menu: play, then the roster with this many new players (named by digit keys 2,
	 * 3, ...), each included; then "next" to the bank choice.
	 */
	public static void newGame(int players) throws InterruptedException {
		menu(38);
		waitForScreen(1073741828, 8000);
		key(LEFT_SOFT);
		waitForScreen(536870914, 5000);
		for (int slot = 0; slot < players; slot++) {
			key(FIRE);
			if (slot > 0) key(LEFT_SOFT); // the new-player item of the slot's pop-up
			waitForScreen(536870915, 5000);
			key(50 + slot);
			key(FIRE);
			waitForScreen(536870916, 5000);
			key(FIRE);
			waitForScreen(536870914, 5000);
			key(FIRE);
			key(LEFT_SOFT); // include
			key(DOWN);
		}
		key(LEFT_SOFT);
		waitForScreen(1073741829, 5000);
	}

	/** From the draw screen: spin, then kind A and its challenge card. Returns the slot drawn. */
	public static int toCard() throws InterruptedException {
		waitForScreen(14, 8000);
		key(LEFT_SOFT);
		waitForScreen(16, 8000);
		int slot = (Integer) get("GameCanvas", "currentSlot");
		key(LEFT_SOFT);
		waitForScreen(536870917, 15000);
		return slot;
	}

	/**
	 * Plays one turn from the draw screen: spin, kind A, accept, a short countdown, the rating
	 * moved by this many steps (right if positive), the summary closed. Returns the slot that played.
	 */
	public static int playTurn(int rating) throws InterruptedException {
		int slot = toCard();
		key(LEFT_SOFT);
		waitForScreen(536870918, 5000);
		key(FIRE);
		Thread.sleep(1000);
		key(FIRE);
		waitForScreen(536870919, 8000);
		for (int i = 0; i < Math.abs(rating); i++) key(rating > 0 ? RIGHT : LEFT);
		key(FIRE);
		waitFor(Phone::panelOpen, 5000);
		idle();
		key(FIRE);
		waitFor(() -> screen() != 536870919, 5000);
		idle();
		return slot;
	}

	/** Ends the game from the main menu with exit, yes. */
	public static void exit() throws InterruptedException {
		menu(30);
		waitForScreen(10, 5000);
		key(LEFT_SOFT);
		waitFor(() -> !running(), 5000);
	}

	/** Whether the game's MIDlet is the current one (the host may show its launcher after it). */
	public static boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m.getClass().getName().equals("cMIDlet");
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}

	public static Class<?> cls(String name) {
		try {
			return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object get(String className, String field) {
		try {
			Field f = cls(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void set(String className, String field, Object value) {
		try {
			Field f = cls(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object get(Object target, String field) {
		try {
			Class<?> c = target.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(field);
					f.setAccessible(true);
					return f.get(target);
				} catch (NoSuchFieldException e) {
					if ((c = c.getSuperclass()) == null) throw e;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Object call(String className, String method, Object... args) {
		try {
			for (Method m : cls(className).getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("cMIDlet", "canvas"), args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The type code of the screen on display. */
	public static int screen() {
		Object s = get("GameCanvas", "currentScreen");
		return s == null ? 0 : (Integer) get(s, "type");
	}

	/** The current screen's widget with this id, or null. */
	public static Object widget(int id) {
		Object s = get("GameCanvas", "currentScreen");
		try {
			return s.getClass().getMethod("findById", int.class).invoke(s, id);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The id the screen reports as focused (a list's selected item). */
	public static int focusedId() {
		Object s = get("GameCanvas", "currentScreen");
		try {
			return s == null ? -1 : (Integer) s.getClass().getMethod("getFocusedId").invoke(s);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Presses and releases a key on the game's canvas. */
	public static void key(int code) throws InterruptedException {
		call("GameCanvas", "keyPressed", code);
		Thread.sleep(150);
		idle();
	}

	/** Waits until the screen has no running tween (state 10) and no pending screen switch. */
	public static void idle() throws InterruptedException {
		waitFor(() -> (Integer) get("GameCanvas", "gameState") != 10, 10000);
		Thread.sleep(200);
	}

	public static void waitForScreen(int type, long ms) throws InterruptedException {
		waitFor(() -> screen() == type, ms);
		idle();
	}

	public static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (condition.getAsBoolean()) return;
			} catch (RuntimeException notYet) {
				// state not there yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screen " + screenOrNone());
			Thread.sleep(50);
		}
	}

	private static int screenOrNone() {
		try {
			return screen();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
