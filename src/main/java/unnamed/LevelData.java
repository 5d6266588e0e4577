package unnamed;

import java.util.Hashtable;

/**
 * A holder with public fields only. Nothing in this class fills them.
 */
public final class LevelData {
	public int total;
	public Hashtable profile;
	public Hashtable index;
	public DataTable table;
	public Hashtable cache;
	public int count;
}
