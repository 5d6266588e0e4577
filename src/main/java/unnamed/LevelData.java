/*
 * Holds one level's numbers, its current map and hashtables of NPCs, events and maps.
 */
package unnamed;

import java.util.Hashtable;

public final class LevelData {
	public int level;
	public Hashtable npcs;
	public Hashtable events;
	public LevelData2 currentMap;
	public Hashtable maps;
	public int stage;
}
