package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet inside MicroEmulator in this JVM and reaches the game through reflection:
 * MicroEmulator loads the game in its own instrumented class loader (as on a handset, resources
 * load through it), so the game's classes are not the ones this class loader sees.
 */
final class GameDriver {
	/**
	 * Raw key codes passed directly to keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	final Object midlet;
	final ClassLoader loader;
	final Object canvas;

	private GameDriver(Object midlet, Object canvas) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
		this.canvas = canvas;
	}

	/** A fresh MIDlet with in-memory record stores, waited to the cover's sound prompt. */
	static GameDriver start() throws Exception {
		// Remembered so that a MIDlet left over from an earlier test is not mistaken for the new
		// one.
		Object before = MIDletBridge.getCurrentMIDlet();
		org.microemu.app.Headless.main(new String[] { "unnamed.GameMIDlet" });
		Object midlet = null;
		Object canvas = null;
		// Polls for about 10 s (500 × 20 ms) until the new MIDlet has created its canvas.
		for (int i = 0; i < 500 && canvas == null; i++) {
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != before && midlet != null && midlet.getClass().getName().equals("unnamed.GameMIDlet")) {
				canvas = get(midlet, "canvas");
			}
			Thread.sleep(20);
		}
		GameDriver d = new GameDriver(midlet, canvas);
		// State 1 is the cover showing the sound prompt.
		d.waitFor(() -> d.state() == 1, 10000);
		return d;
	}

	/** Answers the sound prompt, then enters the main menu from behind the cover's heap check. */
	static GameDriver atMenu() throws Exception {
		GameDriver d = start();
		d.press(SOFT_RIGHT);
		// Called directly with false to skip the cover's heap check.
		d.call(d.canvas, "enterGame", false);
		d.waitFor(() -> d.state() == 2, 5000);
		return d;
	}

	/** 开始 from the main menu, waited until map 1 has faded in and the hero may walk. */
	static GameDriver newGame() throws Exception {
		GameDriver d = atMenu();
		d.press(FIRE);
		d.waitForMap(1);
		return d;
	}

	void waitForMap(int id) throws Exception {
		// Map state 3 alone is not enough: the fade, register 10 and the idle script runner must
		// also show that the hero may walk.
		waitFor(() -> state() == 3 && mapId() == id && (Boolean) get(canvas, "fadeDone")
				&& reg(10) == 1 && !(Boolean) get(runner(), "waiting"), 10000);
	}

	/** Ends the game loop and waits until MicroEmulator has let the MIDlet go. */
	void stop() throws Exception {
		set(canvas, "exitRequested", true);
		// Setting exitRequested ends the game loop. The wait ensures the next test gets a fresh
		// MIDlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
	}

	// ---- keys ----
	void down(int key) throws Exception {
		call(canvas, "keyPressed", key);
	}

	void up(int key) throws Exception {
		call(canvas, "keyReleased", key);
	}

	/** One press, held until the game loop has taken it in a frame and run that frame. */
	void press(int key) throws Exception {
		long frame = frame();
		down(key);
		// Three frames make sure the key is down during at least one complete frame.
		awaitFrame(frame + 3);
		up(key);
	}

	long frame() throws Exception {
		return (Long) stat("unnamed.GameCanvas", "frameCounter");
	}

	/** Waits for the game loop to reach a frame, or two seconds if the loop has ended. */
	void awaitFrame(long frame) throws Exception {
		// This returns silently after 2 s, so callers that need the frame must check the state
		// themselves.
		long end = System.currentTimeMillis() + 2000;
		while (frame() < frame && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	void frames(int count) throws Exception {
		awaitFrame(frame() + count);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	void hold(int key, int ms) throws Exception {
		down(key);
		Thread.sleep(ms);
		up(key);
		// Two more frames let the game handle the release.
		frames(2);
	}

	/** Puts the hero at the centre of a tile of the current map. */
	void place(int col, int row) throws Exception {
		set(player(), "x", (col << 4) + 8);
		set(player(), "y", (row << 4) + 8);
	}

	/** Walks up into the NPC standing at (col, row) and waits for its first line. */
	void talk(int col, int row) throws Exception {
		// Tiles are 16 px and place puts the hero at the tile centre, so column 10 is x = 168. He
		// starts three tiles below, then steps to the tile just under the NPC and walks up into
		// it.
		place(col, row + 3);
		frames(2);
		place(col, row + 1);
		hold(UP, 150);
		waitFor(() -> (Boolean) get(canvas, "showingText"), 3000);
	}

	/** Waits for the script's choice box and picks an option, counted from 1. */
	void choose(int option) throws Exception {
		waitFor(() -> (Boolean) get(canvas, "choiceVisible"), 3000);
		// The cursor starts on option 1, so option n takes n - 1 DOWN presses.
		press(DOWN, option - 1);
		press(FIRE);
	}

	/** Plain attacks on the first live enemy, with hp to spare, until the battle shows its result box. */
	void winBattle() throws Exception {
		// Hit points are raised so the hero survives up to 40 rounds. Battle state 0 is the
		// command menu and 5 is the result box.
		stats()[2] = 999;
		for (int i = 0; i < 40 && battleState() != 5; i++) {
			waitFor(() -> battleState() == 0 || battleState() == 5, 8000);
			if (battleState() == 0) {
				set(battle(), "menuIndex", 0);
				press(FIRE);
				// Two presses: one picks the attack and one confirms it.
				press(FIRE);
			}
		}
	}

	/** Waits until no message box is up. */
	void idle() throws Exception {
		waitFor(() -> !(Boolean) get(canvas, "dialogVisible"), 3000);
	}

	Object battle() throws Exception {
		return get(canvas, "battle");
	}

	int battleState() throws Exception {
		return (Integer) get(battle(), "state");
	}

	byte[] record(String name) throws Exception {
		// FileStore is loaded through the game's loader so the emulator's record stores are read.
		return (byte[]) call(null, loader.loadClass("com.game5u.util.FileStore"), "transfer", true, null, name);
	}

	// ---- game state ----
	int state() throws Exception {
		return (Integer) get(canvas, "state");
	}

	Object stat(String cls, String field) throws Exception {
		return field(loader.loadClass(cls), field).get(null);
	}

	Object player() throws Exception {
		return stat("unnamed.GameCanvas", "player");
	}

	Object world() throws Exception {
		return stat("unnamed.GameCanvas", "world");
	}

	Object runner() throws Exception {
		return get(canvas, "scriptRunner");
	}

	int[] stats() throws Exception {
		return (int[]) get(player(), "stats");
	}

	int mapId() throws Exception {
		Object w = world();
		return w == null ? -1 : (Integer) get(w, "mapId");
	}

	int reg(int i) throws Exception {
		return ((int[]) get(runner(), "registers"))[i];
	}

	int tileX() throws Exception {
		return (Integer) get(player(), "x") >> 4;
	}

	int tileY() throws Exception {
		return (Integer) get(player(), "y") >> 4;
	}

	int goods(String name) throws Exception {
		return (Integer) call(null, loader.loadClass("unnamed.Goods"), "indexOfGoods", name);
	}

	byte[] items() throws Exception {
		return (byte[]) get(player(), "items");
	}

	// ---- reflection ----
	static Field field(Class c, String name) throws NoSuchFieldException {
		// Walks up the superclasses because fields such as x are declared in a parent class.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(Object o, String name) throws Exception {
		return field(o.getClass(), name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o.getClass(), name).set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		return call(o, o.getClass(), name, args);
	}

	static Object call(Object o, Class c, String name, Object... args) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Methods are matched by name and argument count only; with overloads, the first
				// one found is called.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked before the deadline, so a condition that becomes true exactly
		// at the timeout still passes.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// The state and map in the message show where the game stopped.
				throw new AssertionError("timed out in state " + state() + " on map " + mapId());
			}
			Thread.sleep(20);
		}
	}
}
