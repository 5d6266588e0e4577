package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: the exit entry asks first; the right soft key goes back, the left one ends the MIDlet. */
public class ExitTest extends GameDriver {

	@Test
	public void exitAsksThenRightSoftKeyReturnsAndLeftSoftKeyEnds() throws Exception {
		start();
		menu(5);
		waitFor("confirm", () -> screen() instanceof ExitConfirmScreen, 3000);
		// The right soft key leaves the confirmation without ending anything.
		tap(-7);
		waitFor("menu again", () -> screen() instanceof MainMenu, 3000);
		// A MIDlet context that still exists shows the MIDlet still runs.
		assertNotNull(MIDletBridge.getMIDletContext(Game.instance.midlet));
		menu(5);
		waitFor("confirm", () -> screen() instanceof ExitConfirmScreen, 3000);
		// Only a press, with no release to follow, since the MIDlet ends on it.
		display().keyPressed(-6);
		waitFor("the MIDlet ends", () -> MIDletBridge.getMIDletContext(Game.instance.midlet) == null, 3000);
	}
}
