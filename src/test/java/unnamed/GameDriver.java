package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import J2ME.GameCanvas;
import J2ME.Screen;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives it
 * through its canvas, as the phone's keys would.
 */
public abstract class GameDriver {

	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the MIDlet once per JVM and waits for the main menu. */
	public static void start() throws Exception {
		if (Game.instance == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
							"--resizableDevice", "240", "320", "J2ME.MyMIDlet" });
				}
			});
			t.setDaemon(true);
			t.start();
		}
		waitFor("main menu", new Check() {
			public boolean ok() {
				return Game.instance != null && screen() instanceof MainMenu;
			}
		}, 20000);
	}

	public static void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static Object get(Object target, String name) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	public static int getInt(Object target, String name) throws Exception {
		return ((Integer) get(target, name)).intValue();
	}

	public static Screen screen() {
		try {
			return (Screen) get(Game.instance.canvas, "state");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void canvasCall(String method, int key) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(method, new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(Game.instance.canvas, new Object[] { new Integer(key) });
	}

	/** A press and its release, held for a few frames as a thumb would. */
	public static void tap(int key) throws Exception {
		canvasCall("keyPressed", key);
		Thread.sleep(150);
		canvasCall("keyReleased", key);
		Thread.sleep(60);
	}

	/** Holds a key until the check passes. */
	public static void holdUntil(int key, String what, Check check, long millis) throws Exception {
		canvasCall("keyPressed", key);
		try {
			waitFor(what, check, millis);
		} finally {
			canvasCall("keyReleased", key);
		}
	}

	public static GameScreen gs() {
		return Game.instance.gameScreen;
	}

	public static GameMap player() {
		return Game.instance.gameScreen.player;
	}

	public static MapScene map() {
		return Game.instance.mapScreen;
	}

	public static int mapState() throws Exception {
		return getInt(map(), "state");
	}

	public static int row() {
		return player().getTileX(0);
	}

	public static int col() {
		return player().getTileY(0);
	}
}
