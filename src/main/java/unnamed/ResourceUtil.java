package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceUtil {
	private static final ResourceUtil instance = new ResourceUtil();

	private ResourceUtil() {
	}

	/**
	 * Reads the whole resource as UTF-8 in one read sized by available(). A missing resource or an
	 * IOException gives "".
	 */
	public static final String loadText(String path) {
		try {
			InputStream in = instance.getClass().getResourceAsStream(path);
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();

			return new String(data, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			return "";
		}
		return "";
	}

	public static final String stripComments(String str) {
		if ((str == null) || (str.length() == 0)) {
			return null;
		}

		String open = "/*";
		String close = "*/";
		int start = 0;
		StringBuffer sb = new StringBuffer();

		start = str.indexOf(open, start);

		if (start < 0) {
			return str;
		}

		sb.append(str.substring(0, start));
		int end = 0;

		while ((start < str.length()) && (start >= 0)) {
			end = str.indexOf(close, start + 2);
			// An opener with no closer hides the rest of the text.
			if (end < 0) {
				break;
			}
			int newOpen = str.indexOf(open, end + 1);

			// Keeps only the text between this closer and the next opener.
			if (newOpen > end) {
				sb.append(str.substring(end + 2, newOpen));
			}

			start = newOpen;
		}

		// Appends the text after the last closer, if there is any.
		if ((start < 0) && (end + 2 < str.length())) {
			sb.append(str.substring(end + 2));
		}

		return sb.toString();
	}

	// the second box is always treated as 24x24; w2 and h2 are not used
	public static final boolean intersects(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		// Touching edges count as a hit: (x2, y2) = (-24, 0) collides with the box at (0, 0, 10,
		// 10).
		return ((y2 + 24 >= y1) && (y2 <= y1 + h1) && (x2 + 24 >= x1) && (x2 <= x1 + w1));
	}

	/**
	 * sprite gets a new AnimSprite built from npcDef's, while arrays and other references are
	 * shared with npcDef. hitRate picks the starting action, with 0 used when it is out of range.
	 * The copy starts on its home tile, homeCol and homeRow.
	 */
	public static Npc copyNpc(Npc npcDef) {
		Npc npc2 = new Npc();

		npc2.maxHp = npcDef.maxHp;
		npc2.hitRate = npcDef.hitRate;
		npc2.partners = npcDef.partners;
		npc2.sellItems = npcDef.sellItems;
		npc2.questItems = npcDef.questItems;
		npc2.rewardItems = npcDef.rewardItems;
		npc2.dropItems = npcDef.dropItems;
		npc2.shopGoods = npcDef.shopGoods;
		npc2.name = npcDef.name;
		npc2.learnItems = npcDef.learnItems;
		npc2.sprite = new AnimSprite(npcDef.sprite);
		if ((npc2.hitRate >= 0) && (npc2.hitRate <= npc2.sprite.getActionCount() - 1)) {
			npc2.sprite.setAction(npc2.hitRate);
		} else {
			npc2.sprite.setAction(0);
		}

		npc2.scripts = npcDef.scripts;
		npc2.kind = npcDef.kind;
		npc2.speed = npcDef.speed;
		npc2.magic = npcDef.magic;
		npc2.headHeight = npcDef.headHeight;
		npc2.attack = npcDef.attack;
		npc2.homeCol = npcDef.homeCol;
		npc2.homeRow = npcDef.homeRow;
		npc2.col = npc2.homeCol;
		npc2.row = npc2.homeRow;
		npc2.spawnCol = npcDef.spawnCol;
		npc2.spawnRow = npcDef.spawnRow;
		npc2.price = npcDef.price;
		npc2.rank = npcDef.rank;
		return npc2;
	}
}
