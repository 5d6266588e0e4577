/*
 * Drives the running game through key and pointer input, then reads screen fields by reflection
 * through the GameDriver helpers to check where it ended up. The game is started once for the
 * whole class, so every test shares one MIDlet and must finish with the MainMenu current again.
 * Each test moves the selection itself with menuTo before relying on it. Key codes -1, -2 and -7
 * act as up, down and the right soft key, as the assertions show.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1-3, 16 and 17: the start, the main menu, help and about, pause and touch. */
public class MenuTest extends GameDriver {

	/**
	 * Runs once before any test, so the class works on a single launched game rather than a fresh
	 * one per test.
	 */
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	@Test
	public void startShowsTheFirstScreenThenTheMenuAndSeedsTheStore() throws Exception {
		assertTrue(firstScreen instanceof StartScreen);
		assertTrue(screen() instanceof MainMenu);
		// Records and flags 1 to 4 are seeded with "0" and left cleared, while record 5 must not
		// exist, so exactly four are seeded.
		for (int id = 1; id <= 4; id++) {
			assertEquals("0", new String(Game.instance.saveStore.readRecord(id)));
			assertFalse(Game.instance.isFlagSet(id));
		}
		assertNull(Game.instance.saveStore.readRecord(5));
	}

	@Test
	public void menuSelectionMovesAndWrapsAtBothEnds() throws Exception {
		// The menu has six entries, 0 to 5: up from 0 wraps to 5, and down from 5 wraps back to 0.
		menuTo(0);
		tap(-1);
		assertEquals(5, getInt(screen(), "selectedIndex"));
		tap(-2);
		assertEquals(0, getInt(screen(), "selectedIndex"));
		// The digit keys 8 and 6 (codes 56 and 54) each move down, taking 0 to 2, while 2 and 4
		// (codes 50 and 52) each move up, back to 0.
		tap(56);
		tap(54);
		assertEquals(2, getInt(screen(), "selectedIndex"));
		tap(50);
		tap(52);
		assertEquals(0, getInt(screen(), "selectedIndex"));
	}

	@Test
	public void helpAndAboutScrollTheirTextAndReturnToTheMenu() throws Exception {
		menu(3);
		waitFor("help", () -> screen() instanceof HelpScrollScreen, 3000);
		Vector lines = (Vector) get(screen(), "lines");
		assertTrue(lines.elementAt(0).toString().startsWith("1.基本操作说明"));
		final HelpScrollScreen help = (HelpScrollScreen) screen();
		// Scrolling runs on time, so each check samples scrollY, sleeps and compares. The text
		// drifts upward on its own, and holding up reverses it until the release sets scrollDir
		// back to 0.
		int before = getInt(help, "scrollY");
		Thread.sleep(300);
		assertTrue("the text rises by itself", getInt(help, "scrollY") < before);
		display().keyPressed(-1);
		before = getInt(help, "scrollY");
		Thread.sleep(300);
		assertTrue("up scrolls the text down", getInt(help, "scrollY") > before);
		display().keyReleased(-1);
		Thread.sleep(100);
		assertEquals(0, getInt(help, "scrollDir"));
		tap(-7);
		waitFor("menu", () -> screen() instanceof MainMenu, 3000);

		// Entry 4 reuses HelpScrollScreen with the about text, told apart from help only by its
		// first line.
		menu(4);
		waitFor("about", () -> screen() instanceof HelpScrollScreen, 3000);
		lines = (Vector) get(screen(), "lines");
		assertTrue(lines.elementAt(0).toString().startsWith("游戏名称"));
		tap(-7);
		waitFor("menu", () -> screen() instanceof MainMenu, 3000);
	}

	@Test
	public void pauseShowsThePromptAndStopsUpdatesUntilAKey() throws Exception {
		menu(3);
		waitFor("help", () -> screen() instanceof HelpScrollScreen, 3000);
		HelpScrollScreen help = (HelpScrollScreen) screen();
		Object canvas = Game.instance.canvas;
		// Pausing through the emulator's MIDlet access raises the continue prompt and freezes
		// updates, so scrollY must not move during the sleep.
		MIDletBridge.getMIDletAccess(Game.instance.midlet).pauseApp();
		assertTrue(((Boolean) get(canvas, "showContinuePrompt")).booleanValue());
		int frozen = getInt(help, "scrollY");
		Thread.sleep(400);
		assertEquals("no updates while paused", frozen, getInt(help, "scrollY"));
		MIDletBridge.getMIDletAccess(Game.instance.midlet).startApp();
		Thread.sleep(300);
		// Resuming keeps the same canvas and makes it current again, but the prompt stays up until
		// a key is pressed.
		assertSame(canvas, Game.instance.canvas);
		assertSame(canvas, Game.instance.display.getCurrent());
		// The first right soft key press only clears the prompt and restarts scrolling; the second
		// one leaves help for the menu.
		tap(-7);
		assertFalse(((Boolean) get(canvas, "showContinuePrompt")).booleanValue());
		assertSame("the key only resumes", help, screen());
		Thread.sleep(300);
		assertTrue("paused=" + get(canvas, "paused") + " y=" + getInt(help, "scrollY") + " dir=" + getInt(help, "scrollDir"), getInt(help, "scrollY") != frozen);
		tap(-7);
		waitFor("menu", () -> screen() instanceof MainMenu, 3000);
	}

	@Test
	public void touchMapsCornersBandsAndCentreToKeys() throws Exception {
		menuTo(0);
		// From entry 0, a bottom press goes to 1, and top then left presses go back through 0 to
		// 5. Four presses on the right band then wrap 5 through 0 to 3.
		display().pointerPressed(120, 300);
		display().pointerReleased(120, 300);
		Thread.sleep(100);
		assertEquals("bottom band is down", 1, getInt(screen(), "selectedIndex"));
		display().pointerPressed(120, 20);
		display().pointerReleased(120, 20);
		display().pointerPressed(20, 160);
		display().pointerReleased(20, 160);
		Thread.sleep(100);
		assertEquals("top band and left band are up", 5, getInt(screen(), "selectedIndex"));
		// Presses alone move the selection, without matching releases.
		for (int i = 0; i < 4; i++) {
			display().pointerPressed(220, 160);
		}
		Thread.sleep(100);
		assertEquals("right band is down", 3, getInt(screen(), "selectedIndex"));
		// Entry 3 is help, so the centre acting as fire opens HelpScrollScreen.
		display().pointerPressed(120, 160);
		waitFor("centre is fire", () -> screen() instanceof HelpScrollScreen, 3000);
		display().pointerPressed(120, 300);
		Thread.sleep(100);
		assertEquals(1, getInt(screen(), "scrollDir"));
		display().pointerReleased(120, 300);
		Thread.sleep(100);
		assertEquals("a release is 1000", 0, getInt(screen(), "scrollDir"));
		display().pointerPressed(230, 300);
		waitFor("bottom right corner is the right soft key", () -> screen() instanceof MainMenu, 3000);
	}

	/**
	 * Presses down until the selection equals entry, so entry must lie in 0 to 5 or the loop never
	 * ends.
	 */
	static void menuTo(int entry) throws Exception {
		while (getInt(screen(), "selectedIndex") != entry) {
			tap(-2);
		}
	}
}
