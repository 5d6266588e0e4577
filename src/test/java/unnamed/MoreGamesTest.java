/*
 * Starts the game, records every text the emulator shows as a message, selects menu entry 2 and
 * fires. The test then waits for the MIDlet context to disappear and checks that the canvas's
 * stateSet stays false. Finally it expects the first shown message to contain the portal address
 * somewhere after its start.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 5: more games asks the phone to open the portal, then ends the MIDlet. */
public class MoreGamesTest extends GameDriver {

	@Test
	public void moreGamesRequestsThePortalAndEnds() throws Exception {
		start();
		// The platform request reaches the test only as message text, so a listener collects each
		// one.
		final Vector shown = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				shown.addElement(text);
			}
		});
		MenuTest.menuTo(2);
		display().keyPressed(-5);
		waitFor("the MIDlet ends", () -> MIDletBridge.getMIDletContext(Game.instance.midlet) == null, 3000);
		assertFalse(((Boolean) get(Game.instance.canvas, "stateSet")).booleanValue());
		waitFor("the platform request", () -> shown.size() > 0, 3000);
		assertTrue(shown.elementAt(0).toString().indexOf("http://wap.portal.example/gamecms/go/jpgd") > 0);
	}
}
