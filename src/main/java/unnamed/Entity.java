/*
 * Common fields for items and characters; quantity starts at zero.
 */
package unnamed;

public class Entity {
	public int rank;
	public String name;
	public String description;
	public int price;
	public int maxHp;
	public int defense;
	public int attack;
	public AnimSprite sprite;
	public int quantity;
	public int speed;
	public int cost;

	public Entity() {
		this.quantity = 0;
	}
}
