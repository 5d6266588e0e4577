/*
 * Base for battle actors: holds position, stats and an AnimSprite, maps keys to movement and state
 * codes, and animates floating damage numbers. addDamage records a number in a ten-slot ring.
 * paintDamage draws and moves each live number on every call, so the numbers advance only as often
 * as paintDamage runs. toggleMode flips every action's transform between two settings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Mover {
	private int modeOn = 1;
	/**
	 * Starts in modeOn, so the first toggleMode call switches every action to transform 2.
	 */
	private int currentMode = modeOn;
	public int state = 0;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int width = 45;
	public int height = 60;
	public AnimSprite sprite;
	private boolean showDamage;
	private int[] damageX;
	private int[] damageY;
	private int[] damageValue;
	private int[] damageTimer;
	private int damageIndex;
	public int hp;
	public int frameCount;
	public int animFrame;
	public int level;
	public int maxHp;
	public int attack;
	public int barOffset;
	public int type;
	public int shownHp;
	public int hpFadeTick;
	/**
	 * Read once, at construction, from gameScreen.player.
	 */
	GameMap scene = Game.instance.gameScreen.player;
	private int modeOff = 0;

	public void update() {
	}

	/**
	 * Fire stops horizontal movement and sets state 3. '6' or -4 sets dx to 6, '4' or -3 sets it
	 * to -6, and the up and down keys do nothing. Codes 1000 and 1001 set state 0 with dx 0, and
	 * state 4.
	 */
	public final void onKey(int key) {
		switch (key) {
		case -5:
		case '5':
			this.dx = 0;
			this.state = 3;
			return;
		case -4:
		case '6':
			this.dx = 6;
			return;
		case -3:
		case '4':
			this.dx = -6;
			return;
		case -2:
		case '8':
			return;
		case -1:
		case '2':
			return;
		default:
			switch (key) {
			case 1000:
				this.dx = 0;
				this.state = 0;
				return;
			case 1001:
				this.state = 4;
				return;
			default:
				return;
			}
		}
	}

	public final boolean isLast() {
		if (this.sprite.getFrame() == this.sprite.getFrameCount() - 1) {
			return true;
		}
		return false;
	}

	public final void paintDamage(Graphics graphics) {
		if (this.showDamage) {
			for (int i = 0; i < this.damageTimer.length; i++) {
				if (this.damageTimer[i] > 0) {
					// Zero or negative values are not drawn, but they still run out their timer.
					if (this.damageValue[i] > 0) {
						GameScreen
								.drawNumberLeft(graphics, this.damageX[i],
										this.damageY[i] - 20,
										this.damageValue[i]);
					}
					// numbers rise fast for a few frames, then drift slowly
					if (this.damageTimer[i] < 3) {
						this.damageY[i] -= 10;
						this.damageTimer[i]++;
					} else if (this.damageTimer[i] < 20) {
						this.damageY[i]--;
						this.damageTimer[i]++;
					} else {
						this.damageTimer[i] = 0;
					}
				}
			}
			// Once no slot is live, showDamage turns off and later calls skip the loops until
			// addDamage runs again.
			boolean anyActive = false;
			for (int i2 = 0; i2 < this.damageTimer.length; i2++) {
				if (this.damageTimer[i2] > 0) {
					anyActive = true;
				}
			}
			if (!anyActive) {
				this.showDamage = false;
			}
		}
	}

	public final void addDamage(int damage) {
		this.showDamage = true;
		// The buffers are made on first use, and all four arrays share one index.
		if (this.damageTimer == null) {
			this.damageTimer = new int[10];
			this.damageX = new int[10];
			this.damageY = new int[10];
			this.damageValue = new int[10];
		}
		this.damageTimer[this.damageIndex] = 1;
		this.damageX[this.damageIndex] = this.x - 10;
		this.damageY[this.damageIndex] = this.y - 30;
		this.damageValue[this.damageIndex] = damage;
		// The index wraps from 9 to 0, so an eleventh number overwrites the oldest slot even if it
		// is still showing.
		if (this.damageIndex < 9) {
			this.damageIndex++;
		} else {
			this.damageIndex = 0;
		}
	}

	/**
	 * Each action has to be selected before setTransform applies to it. The loop therefore visits
	 * every action and then leaves action 0 showing.
	 */
	public final void toggleMode() {
		if (this.currentMode == this.modeOn) {
			this.currentMode = this.modeOff;
			for (int i = 0; i < this.sprite.getActionCount(); i++) {
				this.sprite.setAction(i);
				this.sprite.setTransform(2);
			}
			this.sprite.setAction(0);
			return;
		}
		this.currentMode = this.modeOn;
		for (int i2 = 0; i2 < this.sprite.getActionCount(); i2++) {
			this.sprite.setAction(i2);
			this.sprite.setTransform(0);
		}
		this.sprite.setAction(0);
	}
}
