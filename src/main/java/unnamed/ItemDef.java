/*
 * Item definition that adds id, level, kind and percentage fields to Entity.
 */
package unnamed;

public final class ItemDef extends Entity {
	public int id;
	public int level;
	public int kind;
	public int mpPercent;
	public int hpPercent;
	public int value;
	public int type;
	public int durability;
}
