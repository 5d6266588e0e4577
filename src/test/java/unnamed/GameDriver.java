package unnamed;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import J2ME.Screen;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives it
 * through its canvas, as the phone's keys would.
 */
public abstract class GameDriver {

	public interface Check {
		boolean ok() throws Exception;
	}

	/** The first screen the canvas showed. */
	public static Screen firstScreen;

	/** Starts the MIDlet once per JVM and waits for the main menu. */
	public static void start() throws Exception {
		// Starts the emulator only once per JVM. It runs on a daemon thread so it cannot keep the
		// JVM alive after the tests.
		if (Game.instance == null) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					// The system class loader lets the game's classes be the test's own, so
					// Game.instance is visible here. The in-memory record store leaves no save
					// files between runs.
					org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
							"--resizableDevice", "240", "320", "J2ME.MyMIDlet" });
				}
			});
			t.setDaemon(true);
			t.start();
		}
		waitFor("main menu", new Check() {
			public boolean ok() throws Exception {
				// This is taken on the first poll after the canvas exists, while the start screen
				// still shows.
				if (firstScreen == null && Game.instance != null && Game.instance.canvas != null) {
					firstScreen = (Screen) get(Game.instance.canvas, "state");
				}
				return Game.instance != null && screen() instanceof MainMenu;
			}
		}, 20000);
	}

	public static void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				// The message carries where() so a timeout tells where the game stood.
				throw new AssertionError("timed out waiting for " + what + " at " + where());
			}
			// Poll every 20 ms.
			Thread.sleep(20);
		}
	}

	/** Where the game stands, for failure messages. */
	static String where() {
		try {
			return screen().getClass().getName() + (screen() instanceof MapScene ? " level " + MapScene.level + "/" + MapScene.stage
					+ " state " + mapState() + " row " + row() + " col " + col() + " story " + gs().storyStage : "");
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static Object get(Object target, String name) throws Exception {
		// A Class target reads a static field. Superclasses are searched in turn, and
		// NoSuchFieldException comes only after Object.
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
			// The canvas keeps its current screen in the private field "state".
			return (Screen) get(Game.instance.canvas, "state");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The host's display: its key and pointer events reach the canvas on the event thread, between paints. */
	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Game.instance.midlet).getDisplayAccess();
	}

	/** A press and its release, held for a few frames as a thumb would. */
	public static void tap(int key) throws Exception {
		display().keyPressed(key);
		// 150 ms is about three 50 ms frames. The 60 ms after the release gives a frame time to
		// see it.
		Thread.sleep(150);
		display().keyReleased(key);
		Thread.sleep(60);
	}

	/** Holds a key until the check passes. */
	public static void holdUntil(int key, String what, Check check, long millis) throws Exception {
		display().keyPressed(key);
		try {
			waitFor(what, check, millis);
		} finally {
			display().keyReleased(key);
		}
	}

	public static GameScreen gs() {
		return Game.instance.gameScreen;
	}

	public static GameMap player() {
		return Game.instance.gameScreen.player;
	}

	/** How many of the bag's first item the hero holds, 0 for an empty bag. */
	public static int firstItemCount() {
		// Counts are kept as objects and read back through their text.
		return player().itemIds.size() == 0 ? 0 : Integer.parseInt(player().itemCounts.elementAt(0).toString());
	}

	public static MapScene map() {
		return Game.instance.mapScreen;
	}

	public static int mapState() throws Exception {
		return getInt(map(), "state");
	}

	/** The player's tile row, or -1 while no map is drawn. */
	public static int row() {
		return player().sprites[0] == null ? -1 : player().getTileRow(0);
	}

	public static int col() {
		return player().sprites[0] == null ? -1 : player().getTileCol(0);
	}

	/** Picks a main menu entry by pressing down from the top entry, then fire. */
	public static void menu(int entry) throws Exception {
		waitFor("main menu", new Check() {
			public boolean ok() {
				return screen() instanceof MainMenu;
			}
		}, 10000);
		// This works from whichever entry is selected: -2 moves down, -5 fires.
		while (getInt(screen(), "selectedIndex") != entry) {
			tap(-2);
		}
		tap(-5);
	}

	/** New game from the main menu, the story text skipped, the opening played to its end. */
	public static void newGame() throws Exception {
		menu(0);
		waitFor("story text", new Check() {
			public boolean ok() throws Exception {
				// State 3 is the story text; the right soft key (-7) skips it.
				return map() != null && mapState() == 3;
			}
		}, 15000);
		while (mapState() == 3) {
			tap(-7);
		}
		waitFor("opening line", new Check() {
			public boolean ok() {
				return gs().storyStage >= 26;
			}
		}, 20000);
		pageDialogs();
	}

	/** Fire until no dialog is open. */
	public static void pageDialogs() throws Exception {
		for (int i = 0; i < 40 && gs().dialogActive; i++) {
			tap(-5);
			Thread.sleep(100);
		}
		if (gs().dialogActive) {
			throw new AssertionError("dialog does not close");
		}
	}

	/** Waits for the message popup to be readable, then closes it. */
	public static void closeMessage() throws Exception {
		waitFor("message", new Check() {
			public boolean ok() {
				// The popup closes on fire only after its timer passes 12.
				return gs().messageTimer > 12;
			}
		}, 5000);
		tap(-5);
		waitFor("message closed", new Check() {
			public boolean ok() {
				return !gs().messageShowing;
			}
		}, 5000);
	}

	/**
	 * Holds a direction until the step onto the tile has begun, then lets go: the step ends on
	 * the tile, as a thumb lifted in time would.
	 */
	public static void walk(int key, final int toRow, final int toCol) throws Exception {
		waitFor("the map to take keys", new Check() {
			public boolean ok() {
				// While a transition, message or dialog is up, direction keys do not move the
				// hero.
				return gs().transitionLevel == 0 && !gs().messageShowing && !gs().dialogActive;
			}
		}, 10000);
		holdUntil(key, "walk to " + toRow + "," + toCol, new Check() {
			public boolean ok() {
				// Tiles are 24 px, so row 6 is y 144. Letting go within one tile means the step
				// onto the target has begun and will finish there.
				return Math.abs(py() - toRow * 24) < 24 && Math.abs(px() - toCol * 24) < 24;
			}
		}, 15000);
		waitFor("arrive at " + toRow + "," + toCol, new Check() {
			public boolean ok() {
				return py() == toRow * 24 && px() == toCol * 24 && row() == toRow && col() == toCol;
			}
		}, 3000);
	}

	/** Walks along the column to the row, then along the row to the column. */
	public static void walkTo(int r, int c) throws Exception {
		if (row() != r) {
			// -1 is up, -2 down, -3 left, -4 right.
			walk(r < row() ? -1 : -2, r, col());
		}
		if (col() != c) {
			walk(c < col() ? -3 : -4, r, c);
		}
	}

	static int px() {
		// The hero's map position is the camera plus the scroll.
		return player().cameraX + player().scrollX;
	}

	static int py() {
		return player().cameraY + player().scrollY;
	}
}
