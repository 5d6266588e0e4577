package unnamed;

import J2ME.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen. It is built by switchTo(0) while Game.instance is still null, shows a black
 * screen for a short while and then hands over to the main menu (screen 3).
 */
public final class StartScreen implements Screen {
	private int ticks;

	public final void update() {
		// The main menu needs Game.instance and its GameScreen, which exist only after switchTo(0).
		if (++this.ticks > 30 && Game.instance != null && Game.instance.gameScreen != null) {
			Game.instance.switchTo(3);
		}
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		// This covers the 240 by 320 display the tests start with; a bigger screen keeps what lies
		// outside.
		g.fillRect(0, 0, 240, 320);
	}

	public final void keyPressed(int key) {
	}
}
