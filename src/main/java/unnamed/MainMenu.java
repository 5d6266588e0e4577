/*
 * Shows the title menu and moves a selection through six entries, then acts on the chosen one. A
 * second level lets the player pick a save slot; gameScreen draws that slot list, the popups and
 * the soft keys. keyPressed changes the selection and switches screens through Game.switchTo.
 * paint draws the selected label between two bobbing arrows each frame. A message popup owned by
 * gameScreen takes priority over all input.
 */
package unnamed;

import J2ME.Screen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen {
	private int selectedIndex = 0;
	private String[] menuItems = { "新游戏", "日记", "更多游戏", "帮助", "关于",
			"退出" };
	private boolean inSubMenu;
	private int[] offsets = { 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1,
			-1 };
	private int frame;
	private Image background;
	private Image menuImage;
	private Image[] arrowImages;

	public final void keyPressed(int key) {
		// While a popup is up, only keys -5 and '5' (53) act, setting its timer to 50; all other
		// keys are dropped.
		if (Game.instance.gameScreen.messageShowing) {
			if (key != -5 && key != 53) {
				return;
			}
			Game.instance.gameScreen.messageTimer = 50;
			return;
		}
		switch (key) {
		// Key -7 only backs out of the slot list and clears dataLoaded; on the top level it does
		// nothing.
		case -7:
			if (this.inSubMenu) {
				this.inSubMenu = false;
				Game.instance.gameScreen.dataLoaded = false;
				return;
			}
			break;
		case -6:
		case -5:
		case 53:
			// Every branch of this inner switch returns, so these keys never fall through into the
			// up-key cases below.
			switch (this.selectedIndex) {
			// A new game sets paused before entering the map.
			case 0:
				Game.instance.gameScreen.paused = true;
				Game.instance.switchTo(7);
				return;
			case 1:
				// The first press opens the slot list. A second press loads the chosen slot if its
				// flag, menuSelection + 2, is set; otherwise it shows message 47.
				if (!this.inSubMenu) {
					this.inSubMenu = true;
					return;
				}
				if (!Game.instance
						.isFlagSet(Game.instance.gameScreen.menuSelection + 2)) {
					Game.instance.gameScreen.messageShowing = true;
					Game.instance.gameScreen.messageIndex = 47;
					return;
				}
				this.inSubMenu = false;
				Game.instance.gameScreen.active = true;
				Game.instance.switchTo(7);
				return;
			case 2:
				try {
					Game.instance.midlet
							.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentID=CONTENT_ID");
				} catch (Exception unused) {
				}
				// The game ends right after the request, whether or not the request succeeded.
				Game.instance.canvas.setState(null);
				Game.instance.midlet.notifyDestroyed();
				return;
			case 3:
				Game.instance.switchTo(4);
				return;
			case 4:
				Game.instance.switchTo(5);
				return;
			case 5:
				Game.instance.switchTo(9);
				return;
			default:
				return;
			}
		case 50:
		case 52:
		case -3:
		case -1:
			// The up keys ('2', '4', -3, -1) move within the slot list or step the selection back.
			// From 0 the selection wraps to the last entry, 5.
			if (this.inSubMenu) {
				Game.instance.gameScreen.moveSaveUp();
				return;
			} else if (this.selectedIndex > 0) {
				this.selectedIndex--;
				return;
			} else {
				this.selectedIndex = this.menuItems.length - 1;
				return;
			}
		case 54:
		case 56:
		case -4:
		case -2:
			// The down keys ('6', '8', -4, -2) do the reverse, wrapping from 5 back to 0.
			if (this.inSubMenu) {
				Game.instance.gameScreen.moveSaveDown();
				return;
			} else if (this.selectedIndex < this.menuItems.length - 1) {
				this.selectedIndex++;
				return;
			} else {
				this.selectedIndex = 0;
			}
			break;
		}
	}

	public MainMenu() {
		// Needs Game.instance.gameScreen to exist, which holds once the Game constructor has
		// finished.
		Game.instance.gameScreen.resetState();
		this.selectedIndex = 0;
		if (Game.instance.isFlagSet(2) || Game.instance.isFlagSet(3)
				|| Game.instance.isFlagSet(4)) {
		}
	}

	public final void paint(Graphics g) {
		try {
			// Images load on the first paint; a failed load is swallowed and leaves the fields
			// null.
			if (this.background == null) {
				this.background = Image.createImage("/img/bg.png");
				this.menuImage = Image.createImage("/img/menu.png");
				this.arrowImages = new Image[2];
				this.arrowImages[0] = Image.createImage("/img/z.png");
				this.arrowImages[1] = Image.createImage("/img/y.png");
			}
		} catch (Exception unused) {
		}
		g.drawImage(this.background, 0, 0, 0);
		g.setColor(0);
		if (this.inSubMenu) {
			Game.instance.gameScreen.drawSaveScreen(g);
			Game.instance.gameScreen.drawSoftKeys(g, 0, 1);
		} else {
			g.drawImage(this.menuImage, 120, 5, Graphics.HCENTER
					| Graphics.TOP);
			// Entry 2 is drawn in red, the others in black.
			if (this.selectedIndex == 2) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0);
			}
			g.drawString(this.menuItems[this.selectedIndex], 120, 280, 17);
			// The arrows move in opposite directions by the same offset, so they spread apart and
			// close in. At frame 4 the offset is 2, giving x = 83 for the left arrow and 157 for
			// the right.
			g.drawImage(this.arrowImages[0], 85
					- this.offsets[this.frame], 285, Graphics.HCENTER
					| Graphics.TOP);
			g.drawImage(this.arrowImages[1], 155
					+ this.offsets[this.frame], 285, Graphics.HCENTER
					| Graphics.TOP);
			// The offset advances one step per paint and wraps after the 16th entry.
			this.frame++;
			if (this.frame > this.offsets.length - 1) {
				this.frame = 0;
			}
		}
		// Drawn last so the popup sits over both the menu and the slot list.
		Game.instance.gameScreen.drawMessagePopup(g);
	}

	public final void update() {
	}
}
