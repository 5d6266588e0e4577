package unnamed;

/**
 * Adds item fields to Entity. quantity still starts at 0 through Entity's constructor.
 */
public final class ItemDef extends Entity {
	public int xp;
	public int level;
	public int slot;
	public int mana;
	public int equipped;
	public int gold;
}
