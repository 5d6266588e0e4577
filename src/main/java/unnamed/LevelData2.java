/*
 * Data-only record of one level: its sizes, its tile, collision and event grids, and an entity
 * Vector.
 */
package unnamed;

import java.util.Vector;

public final class LevelData2 {
	public int id;
	public int cols;
	public int rows;
	public int tileX;
	public int tileY;
	public Vector entities;
	public int tilesWide;
	public int tilesHigh;
	public int[][] tileLayer;
	public int[][] collisionLayer;
	public int[][] eventLayer;
}
