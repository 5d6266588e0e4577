/*
 * Holds the party's state on the field map. The camera is split into a map offset
 * (scrollX/scrollY) and the lead sprite's screen position (cameraX/cameraY). Per-member stat
 * arrays are indexed through partyIds, and the inventory is kept as two parallel Vectors of ids
 * and counts. Each movement step calls scroll with the current direction, and render then draws
 * sprites[0] where the camera puts it. Map size and item definitions are read from
 * Game.instance.gameScreen, so that screen must exist before any scrolling or item call.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
	private int spare = 0;
	public int scrollX = 0;
	/**
	 * Screen X (half the 240-pixel width) past which horizontal movement scrolls the map instead
	 * of moving the sprite; maxCameraY does the same job vertically at 144.
	 */
	private int maxCameraX = 240 / 2;
	public int scrollY = 0;
	public int cameraX = 240 / 2;
	private int maxCameraY = 144;
	public int cameraY = 48;
	public byte direction = -1;
	public int frameIndex = 0;
	public int headHeight = 42;
	public int gold = 5000;
	public int[] levels = { 1 };
	public int[] exp = { 0 };
	public int[] nextExp = { 50 };
	public int money = 0;
	public int skillPoints = 0;
	public int expTotal = 0;
	public int[] counters = new int[3];
	public int[] attack = { 55 };
	public int[] defense = { 5 };
	public int[] critChance = { 25, 25, 25, 25 - 25, 50 - 50 };
	public void addAttack(int index, int amount) {
		this.attack[index] += amount;
	}
	public int spriteBaseY = 16;
	/**
	 * Removes the spriteBaseY offset that render adds, adds scrollY, and divides by the 24-pixel
	 * tile; for example, sprite Y 64 with scrollY 96 gives (64-16+96)/24 = 6.
	 */
	public int getTileRow(int x) {
		return (this.sprites[0].getY() - this.spriteBaseY + this.scrollY) / 24;
	}
	/**
	 * Removes the 12-pixel offset that render adds to cameraX and adds scrollX; for example,
	 * sprite X 132 with scrollX 0 gives (132-12)/24 = 5.
	 */
	public int getTileCol(int y) {
		return (this.scrollX + this.sprites[0].getX() - 12) / 24;
	}
	/**
	 * Centres the camera on the given tile row; scrollY is clamped to the range 0..(mapHeight -
	 * 320), the map height in pixels less the screen.
	 */
	public void scrollToRow(int row) {
		int absoluteY = row * 24;
		// Rows near the top need no scroll, so the sprite simply sits at the row's pixel position.
		if (absoluteY <= this.maxCameraY) {
			this.scrollY = 0;
			this.cameraY = absoluteY;
			return;
		}
		this.cameraY = this.maxCameraY;
		this.scrollY = absoluteY - this.maxCameraY;
		// For example, with mapHeight 400 and row 10, absoluteY 240 gives scrollY 96; since 320+96
		// overflows, scrollY becomes 80 and cameraY 160, which keeps the sprite on the same map
		// pixel.
		if (320 + this.scrollY > Game.instance.gameScreen.mapHeight) {
			this.scrollY = Game.instance.gameScreen.mapHeight - 320;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}
			this.cameraY = absoluteY - this.scrollY;
		}
	}
	/**
	 * Same as scrollToRow on the horizontal axis, with mapWidth and a 240-pixel
	 * viewport.
	 */
	public void scrollToCol(int col) {
		int absoluteX = col * 24;
		if (absoluteX <= this.maxCameraX) {
			this.scrollX = 0;
			this.cameraX = absoluteX;
			return;
		}
		this.cameraX = this.maxCameraX;
		this.scrollX = absoluteX - this.maxCameraX;
		if (240 + this.scrollX > Game.instance.gameScreen.mapWidth) {
			this.scrollX = Game.instance.gameScreen.mapWidth - 240;
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}
			this.cameraX = absoluteX - this.scrollX;
		}
	}
	private int[][] frameTable = { { 1, 3, 5, 7, 0, 2 } };
	private int frame = 0;
	public void setFrame(int frameId) {
		this.sprites[0].setFrame(this.frameTable[this.partyIds[0]][frameId] - 1);
	}
	public void render(Graphics g) {
		// Direction -1 selects the table entry minus one, and any other direction selects the
		// entry itself, so the two states show adjacent frames.
		if (this.direction == -1) {
			this.sprites[0].setFrame(this.frameTable[this.partyIds[0]][this.frameIndex] - 1);
		} else {
			this.sprites[0].setFrame(this.frameTable[this.partyIds[0]][this.frameIndex]);
		}
		// The sprite is drawn at the camera position offset by 12 and spriteBaseY, the same
		// offsets that getTileCol and getTileRow remove.
		this.sprites[0].setPosition(this.cameraX + 12, this.cameraY + this.spriteBaseY);
		this.sprites[0].paint(g);
		this.sprites[0].nextFrame();
	}
	public void scroll(int mode, int amount) {
		// Only mode 0 or below moves anything, and directions 0 to 3 move up, down, left and
		// right.
		if (mode <= 0) {
			switch (this.direction) {
			case 0:
				// Moving up first walks the sprite back to maxCameraY, then scrolls the map until
				// scrollY reaches 0, then walks the sprite to the top edge at 0.
				if (this.cameraY > this.maxCameraY) {
					this.cameraY -= amount;
					return;
				} else if (this.scrollY <= 0) {
					this.cameraY -= amount;
					if (this.cameraY <= 0) {
						this.cameraY = 0;
						return;
					}
					return;
				} else {
					this.scrollY -= amount;
					if (this.scrollY < 0) {
						this.scrollY = 0;
						return;
					}
					return;
				}
			case 1:
				if (this.cameraY < this.maxCameraY) {
					this.cameraY += amount;
					return;
				} else if (this.scrollY + 320 < Game.instance.gameScreen.mapHeight) {
					this.scrollY += amount;
					return;
				} else if (this.cameraY < 296) {
					this.cameraY += amount;
					return;
				} else {
					return;
				}
			case 2:
				if (this.cameraX > this.maxCameraX) {
					this.cameraX -= amount;
					return;
				} else if (this.scrollX <= 0) {
					if (this.cameraX > 0) {
						this.cameraX -= amount;
					}
					if (this.cameraX <= 0) {
						this.cameraX = 0;
						return;
					}
					return;
				} else {
					this.scrollX -= amount;
					if (this.scrollX < 0) {
						this.scrollX = 0;
						return;
					}
					return;
				}
			case 3:
				if (this.cameraX < this.maxCameraX) {
					this.cameraX += amount;
					return;
				} else if (this.scrollX + 240 < Game.instance.gameScreen.mapWidth) {
					this.scrollX += amount;
					return;
				} else if (this.cameraX < 216) {
					this.cameraX += amount;
					return;
				} else {
					return;
				}
			default:
				return;
			}
		}
	}
	public int[] partyIds = { 0, 1, 2 };
	public int[] slotStates = { 0, -1, -1 };
	public int[] hp = { 500 };
	public int[] maxHp = { 500 };
	public int[] mp = { 1420 };
	public int[] maxMp = { 1420 };
	/**
	 * targetType -1 applies the change to every filled party slot; living members are clamped to
	 * maxHp and a negative result becomes 1, so only a result of exactly 0 kills, and dead members are
	 * skipped.
	 */
	private void adjustHealth(int targetType, int hpChange) {
		if (targetType == -1) {
			for (int j2 = 0; j2 < this.partyIds.length; j2++) {
				if (this.partyIds[j2] >= 0 && this.hp[this.partyIds[j2]] > 0) {
					this.hp[this.partyIds[j2]] += hpChange;
					if (this.hp[this.partyIds[j2]] > this.maxHp[this.partyIds[j2]]) {
						this.hp[this.partyIds[j2]] = this.maxHp[this.partyIds[j2]];
					}
					if (this.hp[this.partyIds[j2]] < 0) {
						this.hp[this.partyIds[j2]] = 1;
					}
				}
			}
			return;
		} else if (this.hp[this.partyIds[targetType]] <= 0) {
			return;
		} else {
			this.hp[this.partyIds[targetType]] += hpChange;
			if (this.hp[this.partyIds[targetType]] > this.maxHp[this.partyIds[targetType]]) {
				this.hp[this.partyIds[targetType]] = this.maxHp[this.partyIds[targetType]];
			}
			if (this.hp[this.partyIds[targetType]] < 0) {
				this.hp[this.partyIds[targetType]] = 1;
				return;
			} else {
				return;
			}
		}
	}
	public void addItem(int itemId, int quantity) {
		ItemDef item = (ItemDef) Game.instance.gameScreen.itemTable.get(Integer.valueOf("" + itemId));
		// Only kind-6 items are stacked in the Vectors; items of other kinds are not stored.
		switch (item.kind) {
		case 6:
			int index = indexOfId(this.itemIds, itemId);
			if (index >= 0) {
				// Counts are read through toString, so both the Integer a new entry gets and the
				// String this update writes will parse; for example, 3 held plus 2 stores "5".
				int count = Integer.parseInt(this.itemCounts.elementAt(index).toString()) + quantity;
				this.itemCounts.setElementAt(count + "", index);
				return;
			} else {
				this.itemIds.addElement(new Integer(itemId));
				this.itemCounts.addElement(new Integer(quantity));
				return;
			}
		default:
		}
	}
	public void useItem(int itemId, int quantity, int targetData, boolean consume) {
		ItemDef item = (ItemDef) Game.instance.gameScreen.itemTable.get(Integer.valueOf("" + itemId));
		switch (item.kind) {
		case 6:
			int index = indexOfId(this.itemIds, itemId);
			if (index >= 0) {
				int count = Integer.parseInt(this.itemCounts.elementAt(index).toString());
				this.itemCounts.setElementAt((count - quantity) + "", index);
				// An entry that reaches exactly zero is removed from both Vectors together, so ids
				// and counts stay aligned by index.
				if (count - quantity == 0) {
					this.itemIds.removeElementAt(index);
					this.itemCounts.removeElementAt(index);
					break;
				}
			}
			break;
		default:
			break;
		}
		// Only consumed items with id below 19 and type 0 heal; hpPercent -1 means full maxHp,
		// otherwise for example 30% of 500 heals 150 on the lead member.
		if (consume && item.id < 19 && item.type == 0) {
			this.adjustHealth(0, item.hpPercent == -1 ? this.maxHp[this.partyIds[0]] : (this.maxHp[this.partyIds[0]] * item.hpPercent / 100));
			if (Game.instance.battleScreen != null) {
				// In battle the restored amount is saved in itemRestored for the lead member, and
				// an item that gives no HP records its MP share instead.
				this.itemRestored[this.partyIds[0]] = item.hpPercent == -1 ? this.maxHp[this.partyIds[0]] : (item.hpPercent * this.maxHp[this.partyIds[0]] / 100);
				if (this.itemRestored[this.partyIds[0]] == 0) {
					this.itemRestored[this.partyIds[0]] = item.mpPercent == -1 ? this.maxMp[0] : (item.mpPercent * this.maxMp[this.partyIds[0]] / 100);
					return;
				} else {
					return;
				}
			}
			return;
		}
	}
	private Image[] images;
	public String[] names = { "天枢", "灵芸", "玉衡", "西鲁菲斯", "德克" };
	public Vector itemIds = new Vector();
	public Vector itemCounts = new Vector();
	/**
	 * Entries are compared by parsed toString, so Integer and String entries match alike; returns
	 * -1 when the id is absent.
	 */
	private static int indexOfId(Vector vector, int itemId) {
		for (int i3 = 0; i3 < vector.size(); i3++) {
			if (Integer.parseInt(vector.elementAt(i3).toString()) == itemId) {
				return i3;
			}
		}
		return -1;
	}
	public int[] itemRestored = new int[5];
	public GameMap() {
		this.images = new Image[5];
		// One portrait is loaded per hp entry from /game2/renmingN.png, and a failed load leaves
		// that slot null.
		for (int i2 = 0; i2 < this.hp.length; i2++) {
			this.addAttack(i2, 0);
			try {
				this.images[i2] = Image.createImage("/game2/renming" + i2 + ".png");
			} catch (IOException iOException) {
			}
		}
	}
	public AnimSprite[] sprites = new AnimSprite[3];
}
