package unnamed;

/**
 * One exit of a level, read by MapLoader.parseItems: on map mapId at tile (col, row) it leads to
 * map targetStage of level targetLevel, at row targetX and column targetY. frame is the facing
 * the player takes there (0 also makes the exit three tiles tall); label names the place in the
 * banner shown on the exit.
 */
public final class MonsterDef {
	public int monsterId;
	public String label;
	public int mapId;
	public int col;
	public int row;
	public int frame;
	public int targetLevel;
	public int targetStage;
	public int targetX;
	public int targetY;
}
