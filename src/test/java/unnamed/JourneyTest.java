/*
 * Plays one game from a new start to the elder's ending, and each test continues from where the
 * previous one left the hero, so the tests rely on name order. Helpers read BattleScreen fields by
 * reflection to wait for its command menu, steer the hero into the nearest monster, attack, and
 * lose a fight on purpose. Battle checks compare the damage and rewards with the hero's stats. The
 * exit test compares the level data object by identity to show that moving within a level does not
 * reload it. The last test draws a battle unit on its own image to find its hp bar.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 14 and 15 on one journey: the story from the house through the village to the forest,
 * battles won, fled and lost, the exits back, and the elder's ending. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JourneyTest extends GameDriver {

	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	static BattleScreen battle() {
		// Only valid while a battle is on screen; the cast fails otherwise.
		return (BattleScreen) screen();
	}

	static int battleState() throws Exception {
		// In a battle, state 2 is the command menu and state 4 is the target choice.
		return getInt(screen(), "state");
	}

	static boolean flag(String name) throws Exception {
		// Reads a boolean field of the current screen by name, such as victory or skipFrame.
		return ((Boolean) get(screen(), name)).booleanValue();
	}

	/** Steps toward the nearest monster on the map, along its row first, until one touches the hero. */
	static void meetMonster() throws Exception {
		waitFor("the map to take keys", () -> gs().transitionLevel == 0, 10000);
		// At most 300 taps; before each one the nearest uncollected kind 8 entity is chosen again
		// by row plus column distance, and the earlier one is kept on a tie.
		for (int i = 0; i < 300 && !(screen() instanceof BattleScreen); i++) {
			java.util.Vector entities = ((LevelData2) get(map(), "mapInfo")).entities;
			Npc near = null;
			for (int j = 0; j < entities.size(); j++) {
				Npc npc = (Npc) entities.elementAt(j);
				if (npc.kind == 8 && npc.collected == 0 && (near == null
						|| Math.abs(npc.row - row()) + Math.abs(npc.col - col()) < Math.abs(near.row - row()) + Math.abs(near.col - col()))) {
					near = npc;
				}
			}
			// Closes the row gap first, then the column gap: from row 23, column 9 toward a
			// monster at row 25, column 7, the taps are down, down, left, left.
			tap(near.row != row() ? (near.row < row() ? -1 : -2) : (near.col < col() ? -3 : -4));
		}
		// The battle counts as ready once state 2 shows and skipFrame is clear.
		waitFor("the command menu", () -> battleState() == 2 && !flag("skipFrame"), 15000);
	}

	/** Chooses attack and the first target. */
	static void attack() throws Exception {
		waitFor("the command menu", () -> battleState() == 2 && !flag("skipFrame"), 15000);
		// Up until the first command, attack; fire then opens the target choice, and fire again
		// strikes the first target.
		while (getInt(screen(), "menuIndex") != 0) {
			tap(-1);
		}
		tap(-5);
		assertEquals(4, battleState());
		tap(-5);
		assertTrue(flag("attacking"));
	}

	/** From the save point's side, with 1 hp left, to the load prompt of a lost battle. */
	static void loseAFight() throws Exception {
		// With 1 hp the enemy's first blow ends the fight, and saveState 2 is the prompt that
		// follows; the hero must already stand on row 23.
		player().hp[0] = 1;
		walk(-3, 23, 9);
		meetMonster();
		attack();
		waitFor("the load prompt", () -> getInt(screen(), "saveState") == 2, 20000);
	}

	static void backOnTheMap() throws Exception {
		// The free map with no transition running.
		waitFor("the map", () -> screen() instanceof MapScene && mapState() == 1 && gs().transitionLevel == 0, 15000);
	}

	@Test
	public void a_storyTakesTheHeroThroughTheVillageToTheForest() throws Exception {
		// From the house: left to column 3, then down to row 14, where the door stops him.
		newGame();
		int gold = player().gold;
		walk(-3, 6, 3);
		walk(-2, 14, 3);
		tap(-2);
		assertEquals("the door blocks", 14, row());
		waitFor("the door's banner", () -> gs().promptText != null, 3000);
		tap(-5);
		// Fire at the door loads stage 0 of the same level, the village.
		waitFor("the village", () -> MapScene.stage == 0 && mapState() == 1, 15000);
		assertEquals(2, MapScene.level);
		waitFor("the villagers", () -> get(map(), "sprite1") != null, 5000);
		Npc villager = (Npc) get(map(), "sprite1");
		int startRow = villager.row;
		waitFor("the villagers walk in and talk", () -> gs().storyStage == 28 && gs().dialogActive, 20000);
		// The villager's row changing shows the scripted walk-in that comes before stage 28's
		// talk.
		assertTrue(villager.row != startRow);
		java.util.Vector seen = new java.util.Vector();
		// Pages every dialog and every message once it is readable, and records each message,
		// until level 1's stage 33 dialog opens.
		for (int i = 0; i < 300 && !(MapScene.level == 1 && gs().storyStage == 33 && gs().dialogActive); i++) {
			if (gs().messageShowing) {
				seen.addElement(((String[]) get(gs(), "messages"))[gs().messageIndex]);
			}
			if (gs().dialogActive) {
				tap(-5);
			} else if (gs().messageShowing && gs().messageTimer > 12) {
				tap(-5);
			} else {
				Thread.sleep(100);
			}
		}
		assertEquals(1, MapScene.level);
		assertEquals(33, gs().storyStage);
		assertTrue(gs().currentDialog.endsWith("呼```呼````"));
		pageDialogs();
		// The story gave 1000 gold, five of item 0 and three of item 1, and each gift was
		// announced with the item's name and count.
		assertEquals(gold + 1000, player().gold);
		assertEquals("0", player().itemIds.elementAt(0).toString());
		assertEquals("5", player().itemCounts.elementAt(0).toString());
		assertEquals("1", player().itemIds.elementAt(1).toString());
		assertEquals("3", player().itemCounts.elementAt(1).toString());
		for (int id = 0; id < 2; id++) {
			String name = ((ItemDef) gs().itemTable.get(Integer.valueOf(id))).name;
			assertTrue(name, seen.contains("获得" + name + (id == 0 ? "x5" : "x3")));
		}
		// The story leaves the hero on level 1 at row 23, column 10, beside the save point used
		// later.
		assertEquals(23, row());
		assertEquals(10, col());
	}

	@Test
	public void b_battleWonGivesRewardsAndReturnsToTheSpot() throws Exception {
		walk(-3, 23, 9);
		// Exp 45 before the win lets the gained exp reach level 2 with 10 left over.
		player().exp[0] = 45;
		int gold = player().gold;
		meetMonster();
		// savedPosition holds the spot before the battle, column first, and the hero must return
		// to it.
		int col = gs().savedPosition[0], row = gs().savedPosition[1];
		// Down then up checks that the command menu moves, and it ends back on attack.
		tap(-2);
		waitFor("menu moves", () -> getInt(screen(), "menuIndex") == 1, 3000);
		tap(-1);
		while (!flag("victory")) {
			final Mover enemy = battle().enemies[0];
			int enemyHp = enemy.hp, hp = player().hp[0];
			attack();
			waitFor("the hero strikes", () -> enemy.hp < enemyHp, 10000);
			int dealt = enemyHp - enemy.hp;
			// A hit takes the hero's attack, or twice that on a double strike; the enemy's hit
			// takes 35 or 36.
			assertTrue("attack or a double strike: " + dealt, dealt == player().attack[0] || dealt == 2 * player().attack[0]);
			waitFor("the enemy's turn or the win", () -> flag("enemyAttacking") || flag("victoryFlash") || flag("victory"), 10000);
			if (enemy.hp > 0) {
				waitFor("the enemy strikes", () -> player().hp[0] < hp, 10000);
				int taken = hp - player().hp[0];
				assertTrue("attack 40 plus up to 1, less defence 5: " + taken, taken >= 35 && taken <= 36);
			}
			waitFor("the next turn or the win", () -> flag("victory") || (battleState() == 2 && !flag("enemyAttacking")), 10000);
		}
		waitFor("rewards", () -> !flag("fadeActive") && get(screen(), "rewardRows") != null, 5000);
		assertEquals(gold + 25, player().gold);
		assertEquals(2, player().levels[0]);
		assertEquals(10, player().exp[0]);
		// The first fire moves from the rewards to the level-up banner, and the second leaves the
		// battle.
		tap(-5);
		assertTrue("the level-up banner", flag("showingLevelUp"));
		tap(-5);
		backOnTheMap();
		assertEquals(row, row());
		assertEquals(col, col());
		boolean gone = false;
		java.util.Vector entities = ((LevelData2) get(map(), "mapInfo")).entities;
		for (int j = 0; j < entities.size(); j++) {
			Npc npc = (Npc) entities.elementAt(j);
			// The defeated monster stays in the entity list with collected set to 1.
			gone |= npc.kind == 8 && npc.collected == 1;
		}
		assertTrue("the monster is gone", gone);
	}

	@Test
	public void c_itemsHealAndPassTheTurnAndFleeingWorksHalfTheTime() throws Exception {
		meetMonster();
		// At story stage 116 the enemy strikes the last member of the party.
		gs().storyStage = 116;
		attack();
		// Waits until the hero is hurt and the turn is back, then restores stage 33.
		waitFor("hurt by the enemy", () -> player().hp[0] < player().maxHp[0] && battleState() == 2 && !flag("enemyAttacking"), 15000);
		gs().storyStage = 33;
		waitFor("the command menu", () -> !flag("skipFrame"), 3000);
		// Down twice picks command 2, and fire opens the bag at menu level 1.
		tap(-2);
		tap(-2);
		assertEquals(2, getInt(screen(), "menuIndex"));
		tap(-5);
		assertEquals("the bag opens", 1, getInt(screen(), "menuLevel"));
		int hp = player().hp[0];
		int herbs = firstItemCount();
		// Fire uses the first item: one fewer, more hp, and the enemy's turn follows as it would
		// after an attack.
		tap(-5);
		assertEquals(herbs - 1, firstItemCount());
		assertTrue("it heals", player().hp[0] > hp);
		waitFor("the enemy's turn", () -> flag("enemyAttacking"), 5000);
		waitFor("the next turn", () -> battleState() == 2 && !flag("enemyAttacking") && !flag("skipFrame") && !gs().messageShowing, 15000);
		tap(-7);
		assertEquals(0, getInt(screen(), "menuLevel"));
		int failures = 0;
		// Flight is tried until it succeeds, giving up after 15 failures; fleeRoll 0 means the
		// hero escaped to the map.
		while (screen() instanceof BattleScreen && failures < 15) {
			waitFor("the command menu", () -> battleState() == 2 && !flag("enemyAttacking") && !flag("skipFrame"), 15000);
			while (getInt(screen(), "menuIndex") != 1) {
				tap(-2);
			}
			tap(-5);
			final int roll = getInt(screen(), "fleeRoll");
			if (roll == 0) {
				backOnTheMap();
			} else {
				failures++;
				// A failed flight hands the turn to the enemy before the menu returns.
				waitFor("the enemy's turn after a failed flight", () -> flag("enemyAttacking"), 5000);
				tap(-1);
			}
		}
		assertTrue(screen() instanceof MapScene);
	}

	@Test
	public void d_battleLostOffersTheSavedGameOrTheMainMenu() throws Exception {
		// Back to column 9 on the same row, then to row 23, column 10, so that right faces the
		// save point.
		if (col() != 9) {
			walk(col() < 9 ? -4 : -3, row(), 9);
		}
		walkTo(23, 10);
		tap(-4);
		waitFor("facing the save point", () -> "记录石".equals(gs().promptText), 3000);
		tap(-5);
		waitFor("save screen", () -> mapState() == 8, 3000);
		// Saves into the first slot, so the lost fight has a game to return to.
		tap(-5);
		waitFor("saved", () -> gs().messageShowing && gs().messageIndex == 11, 5000);
		closeMessage();
		tap(-7);
		int savedHp = player().hp[0];
		int level = player().levels[0];
		loseAFight();
		// The left soft key on the load prompt lists the slots in saveState 3, and fire loads the
		// first.
		tap(-6);
		assertEquals("the slots", 3, getInt(screen(), "saveState"));
		tap(-5);
		backOnTheMap();
		assertEquals(1, MapScene.level);
		assertEquals(23, row());
		assertEquals(10, col());
		// The hp and the level come from the save, not from the lost fight.
		assertEquals(savedHp, player().hp[0]);
		assertEquals(level, player().levels[0]);

		loseAFight();
		// The right soft key on the prompt goes to the main menu instead, where the load entry
		// resumes the same slot.
		tap(-7);
		waitFor("the main menu", () -> screen() instanceof MainMenu, 5000);
		menu(1);
		tap(-5);
		backOnTheMap();
		assertEquals(1, MapScene.level);
	}

	@Test
	public void e_exitsLeadToAnotherLevelAndBetweenTheMapsOfALevel() throws Exception {
		// Row 28, column 10 is an exit whose banner names its destination; fire there leads to
		// level 2, stage 0, row 12, column 3.
		walk(-2, 28, 10);
		waitFor("the exit's banner", () -> gs().promptText != null && gs().promptText.endsWith("临安城"), 3000);
		tap(-5);
		waitFor("the village loads", () -> MapScene.level == 2 && mapState() == 1 && gs().transitionLevel == 0, 15000);
		assertEquals(0, MapScene.stage);
		assertEquals(12, row());
		assertEquals(3, col());
		// Kept to check by identity that the level's data is not loaded again.
		Object levelData = get(map(), "mapData");
		walk(-4, 12, 28);
		// Walking to column 28 moves the view, so scrollX rises above 0.
		assertTrue("the view scrolls", player().scrollX > 0);
		walk(-1, 9, 28);
		tap(-1);
		assertEquals("the house's wall blocks", 9, row());
		waitFor("the house's banner", () -> gs().promptText != null && gs().promptText.endsWith("龙湛台总部"), 3000);
		tap(-5);
		// Stage 2 of the same level, the house, opens with the hero at row 14, column 3.
		waitFor("the house", () -> MapScene.stage == 2 && mapState() == 1 && gs().transitionLevel == 0, 15000);
		assertSame("same level, no reload", levelData, get(map(), "mapData"));
		assertEquals(14, row());
		assertEquals(3, col());
	}

	@Test
	public void f_elderRefusesUnderLevelTwentyThenEndsTheStory() throws Exception {
		walk(-1, 4, 3);
		tap(-4);
		assertEquals("the elder blocks", 3, col());
		// Below level 20 the elder only refuses, and the story stays at stage 33.
		tap(-5);
		waitFor("his refusal", () -> gs().dialogActive, 3000);
		assertEquals(33, gs().storyStage);
		pageDialogs();
		// Key 48, MIDP's 0 key, raises the hero to level 25 here.
		tap(48);
		assertEquals(25, player().levels[0]);
		tap(-4);
		// Talking to the elder again at level 25 plays stage 34's last lines, which end at the
		// main menu.
		tap(-5);
		waitFor("the last lines", () -> gs().storyStage == 34 && gs().dialogActive, 5000);
		assertTrue(gs().currentDialog.indexOf("现在就让我们和太师决一死战吧") > 0);
		pageDialogs();
		waitFor("the main menu", () -> screen() instanceof MainMenu, 5000);
	}

	@Test
	public void g_hpBarKeepsToTheHeroWhileTheScreenShakes() throws Exception {
		// A hero unit built directly, with the battle sprite at x 100, y 200, and drawn without a
		// running battle.
		Unit hero = new BattleTurn();
		hero.sprite = new AnimSprite("/zj/waerte.sprite", "/zj/waerte.png");
		hero.x = 100;
		hero.y = 200;
		int[] still = barCorner(hero, 0, 0);
		int[] shaken = barCorner(hero, 4, 2);
		// A shake of 4 and 2 must move the bar 4 left and 2 up.
		assertEquals(still[0] - 4, shaken[0]);
		assertEquals(still[1] - 2, shaken[1]);
	}

	/** The top left corner of the green hp bar as the unit draws itself with the shake given. */
	static int[] barCorner(Unit unit, int shakeX, int shakeY) {
		// A fresh image the size of the 240 by 320 screen.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		unit.draw(image.getGraphics(), shakeX, shakeY);
		int[] pixels = new int[240 * 320];
		image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		int[] corner = { 240, 320 };
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off before comparing with the bar's green.
			if ((pixels[i] & 0xFFFFFF) == 0x9CFF00) {
				// The left and top edges are tracked separately, and they stay at 240 and 320 when
				// no bar pixel is found.
				corner[0] = Math.min(corner[0], i % 240);
				corner[1] = Math.min(corner[1], i / 240);
			}
		}
		return corner;
	}
}
