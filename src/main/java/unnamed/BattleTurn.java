/*
 * Drives one party member's battle turn from its state on each update. States 0, 1 and 4 idle or
 * move, and state 3 plays a random attack and hurts the enemy at battleScreen.targetIndex. State 5
 * plays the hurt action until its last frame and then returns to 0, while states 7 and 8 each play
 * two actions and hold the second.
 */
package unnamed;

public final class BattleTurn extends Unit {
	/**
	 * Read once when the turn is built, so a later replacement of gameScreen.player is not seen
	 * here.
	 */
	private GameMap profile = Game.instance.gameScreen.player;

	public final void onUpdate() {
		switch (state) {
		case 0:
			this.sprite.setAction(0);
			return;
		case 1:
			this.sprite.setAction(0);
			applyMove();
			return;
		case 4:
			applyMove();
			return;
		case 3:
			// A new attack is chosen only while idle action 0 is showing; until then the current
			// attack keeps playing.
			if (this.sprite.getAction() == 0) {
				this.sprite
						.setAction(Game.instance.battleScreen.nextRandom(4) + 2);
			}
			// damage is dealt on one fixed frame of each attack action
			if (this.sprite.getAction() != 2 || this.sprite.getFrame() != 2) {
				if (this.sprite.getAction() != 3 || this.sprite.getFrame() != 5) {
					if (this.sprite.getAction() != 4 || this.sprite.getFrame() != 3) {
						if (this.sprite.getAction() != 5 || this.sprite.getFrame() != 7) {
							// Off the hit frames, this break just leaves the switch, which does
							// the same as a return.
							break;
						}
					}
				}
			}
			Mover target = Game.instance.battleScreen.enemies[Game.instance.battleScreen.targetIndex];
			int damage = profile.attack[0];
			Mover enemy = target;
			// The target gets state 5 before the hp check, which may replace it with 8.
			target.state = 5;
			// A roll under the current party member's critChance doubles the hit, e.g.
			// 30 becomes 60, and calls resetShake.
			if (Game.instance.battleScreen.nextRandom(100) < enemy.scene.critChance[Game.instance.battleScreen.party[Game.instance.battleScreen.partyIndex].index]) {
				enemy.hp -= damage << 1;
				enemy.addDamage(damage << 1);
				Game.instance.battleScreen.resetShake();
			} else {
				enemy.hp -= damage;
				enemy.addDamage(damage);
			}
			if (enemy.hp <= 0) {
				enemy.state = 8;
				Game.instance.battleScreen.resetShake();
				return;
			}
			return;
		case 5:
			this.sprite.setAction(6);
			if (isLastFrame()) {
				this.state = 0;
				return;
			}
			return;
		case 6:
			return;
		case 2:
			return;
		case 7:
			if (this.sprite.getAction() != 7 && this.sprite.getAction() != 8) {
				this.sprite.setAction(7);
			}
			if (this.sprite.getAction() == 7) {
				if (isLastFrame()) {
					this.sprite.setAction(8);
				}
			}
			return;
		case 8:
			if (this.sprite.getAction() != 9 && this.sprite.getAction() != 10) {
				this.sprite.setAction(9);
			}
			if (isLastFrame()) {
				this.sprite.setAction(10);
				return;
			}
			return;
		default:
			return;
		}
	}
}
