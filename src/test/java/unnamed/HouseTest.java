/*
 * Drives one running game through the house with key taps, touches and reflection, then checks map
 * states, message numbers and the hero's fields after each step. The map states used are 0
 * loading, 1 free map, 2 tab menu, 3 story text, 5 action menu, 6 buy list, 7 sell list and 8 save
 * screen. Most tests begin with inHouse, which starts a new game only when the house map is not
 * showing, so a test can also run alone. The save test leaves a slot and flag 2 set, and the load
 * test runs the save test first when that flag is unset.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.util.RecordStoreImpl;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Jobs 6 and 8-13 in the house where a new game starts: the opening, the NPC menu and talk, the
 * shop, the chest, the map menu, save and load. The tests share one game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HouseTest extends GameDriver {

	/**
	 * Starts the MIDlet only if no game runs yet in this JVM, so the class can reuse a game that
	 * another class already started.
	 */
	@BeforeClass
	public static void launch() throws Exception {
		start();
	}

	/** After the opening the hero stands at column 7, row 6, facing the merchant above. */
	static void inHouse() throws Exception {
		// Level 2, stage 2 is the house; any other screen or map means a fresh new game, which
		// ends with the opening played and its dialogs paged.
		if (!(screen() instanceof MapScene) || MapScene.level != 2 || MapScene.stage != 2) {
			newGame();
		}
		// Row first, then column, so the hero reaches row 6, column 7 from wherever an earlier
		// test left him.
		walkTo(6, 7);
		// The merchant stands above, so up only turns the hero; the prompt showing the merchant's
		// name confirms that he now faces him.
		tap(-1);
		waitFor("merchant's name", () -> "商人".equals(gs().promptText), 3000);
	}

	/** Facing the merchant: fire, right to menu entry 1 (buy) or 2 (sell), fire, and wait for the list. */
	static void openShop(int entry, int state) throws Exception {
		// Fire opens the action menu on entry 0, and each right press moves the cursor one entry;
		// entry 1 leads to state 6 and entry 2 to state 7.
		tap(-5);
		for (int i = 0; i < entry; i++) {
			tap(-4);
		}
		tap(-5);
		waitFor("shop list", () -> mapState() == state, 3000);
	}

	@Test
	public void a_newGameLoadsTheLevelAndPlaysTheOpening() throws Exception {
		// Entry 0 of the main menu is the new game: the map shows state 0 while loading, then
		// state 3 for the story text.
		menu(0);
		waitFor("loading", () -> map() != null && mapState() == 0, 5000);
		waitFor("story text", () -> mapState() == 3, 10000);
		// scrollLimit falling within 300 ms shows that the text moves; the right soft key is then
		// pressed until state 3 is left.
		int y = gs().scrollLimit;
		Thread.sleep(300);
		assertTrue("the story text scrolls", gs().scrollLimit < y);
		while (mapState() == 3) {
			tap(-7);
		}
		assertEquals(2, MapScene.level);
		assertEquals(2, MapScene.stage);
		// The scripted opening walk ends in state 1 with the hero on row 6, column 7.
		waitFor("the opening walk", () -> mapState() == 1 && row() == 6 && col() == 7, 15000);
		waitFor("the first line", () -> gs().dialogActive, 5000);
		assertTrue(gs().currentDialog.endsWith("太师大军压境,我那有闲功夫在这里睡觉,还是去多练习下剑术."));
		pageDialogs();
		// Paging the opening's dialogs moves the story to stage 27 and clears storyBlocking.
		assertEquals(27, gs().storyStage);
		assertFalse(gs().storyBlocking);
	}

	@Test
	public void b_npcMenuOpensOverTheNpcAndTalkQueuesItsLines() throws Exception {
		inHouse();
		// Fire while facing the merchant opens his action menu over the map.
		tap(-5);
		waitFor("action menu", () -> mapState() == 5, 3000);
		assertEquals(0, getInt(map(), "menuCursor"));
		tap(-3);
		// Left from entry 0 wraps to 3, so the menu has four entries; two right presses then go 3,
		// 0, 1.
		assertEquals("left wraps", 3, getInt(map(), "menuCursor"));
		tap(-4);
		tap(-4);
		assertEquals(1, getInt(map(), "menuCursor"));
		// Left back to entry 0, the talk entry, whose lines play as dialog while the map stays in
		// state 1.
		tap(-3);
		tap(-5);
		waitFor("talk", () -> gs().dialogActive, 3000);
		assertEquals(1, mapState());
		assertTrue(gs().currentDialog.endsWith("商人：面包鸡腿灵药，童叟无欺。"));
		// Fire pages the merchant's lines; the first line without his name is the hero's reply.
		while (gs().currentDialog != null && gs().currentDialog.indexOf("商人") >= 0) {
			tap(-5);
		}
		assertTrue("the hero's reply follows", gs().currentDialog.endsWith("：看看再说。"));
		pageDialogs();
		tap(-5);
		waitFor("action menu", () -> mapState() == 5, 3000);
		// The right soft key closes the action menu.
		tap(-7);
		assertEquals(1, mapState());
	}

	@Test
	public void c_shopBuysWithinTheMoneyAndSellsUpToTheCountHeld() throws Exception {
		inHouse();
		// Gold is read once here, and later checks count from it: 20 spent on two items, then 10
		// back for selling one.
		int gold = player().gold;
		openShop(1, 6);
		// Fire before any quantity is raised buys nothing and shows message 20.
		tap(-5);
		assertEquals("nothing chosen", 20, gs().messageIndex);
		closeMessage();
		tap(-7);
		assertEquals(0, player().itemIds.size());
		openShop(2, 7);
		// With an empty bag the sell list has no entries, and fire shows the same message 20.
		assertEquals(0, gs().shopCount);
		tap(-5);
		assertEquals("nothing chosen", 20, gs().messageIndex);
		closeMessage();
		tap(-7);
		assertEquals(1, mapState());
		openShop(1, 6);
		// Two right presses set the first item's quantity to 2; at 10 apiece the total reads 20.
		tap(-4);
		tap(-4);
		assertEquals(20, gs().shopTotal);
		tap(-5);
		// Message 2 reports the purchase: gold drops by 20 and the bag's first slot holds item 0
		// twice.
		assertEquals(2, gs().messageIndex);
		closeMessage();
		assertEquals(gold - 20, player().gold);
		assertEquals(0, Integer.parseInt(player().itemIds.elementAt(0).toString()));
		assertEquals(2, firstItemCount());
		// Down twice moves to another entry at quantity 0; left wraps it to 99, and 99 at 100
		// apiece gives 9900.
		tap(-2);
		tap(-2);
		tap(-3);
		assertEquals("left from 0 wraps to 99 of the 100-piece item", 9900, gs().shopTotal);
		tap(-5);
		// That total is more than the gold held, so message 1 appears and the gold stays as it was
		// after the first purchase.
		assertEquals("too little money", 1, gs().messageIndex);
		closeMessage();
		assertEquals(gold - 20, player().gold);
		tap(-7);

		openShop(2, 7);
		// Two right presses give 20 for the two held, a third wraps back to 0 because no more may
		// be sold, and a fourth sets 1.
		tap(-4);
		tap(-4);
		assertEquals(20, gs().shopTotal);
		tap(-4);
		assertEquals("no more than the two held", 0, gs().shopTotal);
		tap(-4);
		tap(-5);
		// Message 17 reports one item sold for 10, leaving gold 10 below the start and one item in
		// the bag.
		assertEquals(17, gs().messageIndex);
		closeMessage();
		assertEquals(gold - 10, player().gold);
		assertEquals(1, firstItemCount());
		tap(-7);
		assertEquals(1, mapState());
	}

	@Test
	public void d_chestGivesItsRewardOnce() throws Exception {
		inHouse();
		// Down turns the hero from the merchant to the chest.
		tap(-2);
		waitFor("facing the chest", () -> "宝箱".equals(gs().promptText), 3000);
		int count = firstItemCount();
		tap(-5);
		// Opening the chest raises sceneTimer for a banner that names the item, and the bag's
		// first count grows by one at once.
		waitFor("banner", () -> gs().sceneTimer > 0, 3000);
		assertTrue(gs().sceneName.endsWith("面包"));
		assertEquals(count + 1, firstItemCount());
		// After the banner is over, fire on the same chest shows no banner and adds nothing.
		waitFor("banner gone", () -> gs().sceneTimer == 0 && gs().sceneState <= 0, 10000);
		tap(-5);
		Thread.sleep(300);
		assertEquals(0, gs().sceneTimer);
		assertEquals(count + 1, firstItemCount());
	}

	@Test
	public void e_mapMenuShowsTabsUsesItemsAndOpensHelp() throws Exception {
		inHouse();
		// Sets item 0 to exactly two, whatever earlier tests left, so that the two uses below
		// empty the bag.
		player().addItem(0, 2 - firstItemCount());
		// On the free map the right soft key opens the tab menu on tab 0.
		tap(-7);
		waitFor("tabs", () -> mapState() == 2, 3000);
		assertEquals(0, getInt(map(), "menuIndex"));
		tap(-3);
		// Left from tab 0 wraps to 2, so there are three tabs; two right presses go 2, 0, 1.
		assertEquals("left wraps to system", 2, getInt(map(), "menuIndex"));
		tap(-4);
		tap(-4);
		assertEquals(1, getInt(map(), "menuIndex"));
		tap(-5);
		// At full hp the item is refused with message 21 and stays in the bag, since two later
		// uses are still needed to empty it.
		assertEquals("full hp", 21, gs().messageIndex);
		closeMessage();
		// At hp 100 the item works: it heals 100, two tenths of the 500 maximum, and shows message
		// 15.
		player().hp[0] = 100;
		tap(-5);
		assertEquals(15, gs().messageIndex);
		closeMessage();
		assertEquals("two tenths of 500", 200, player().hp[0]);
		tap(-5);
		closeMessage();
		assertEquals(300, player().hp[0]);
		assertEquals("a used-up item leaves the bag", 0, player().itemIds.size());
		// Right moves to the last tab, where fire opens help; the right soft key returns to the
		// same MapScene object, still on the tabs.
		tap(-4);
		tap(-5);
		waitFor("help", () -> screen() instanceof HelpScrollScreen, 3000);
		MapScene scene = map();
		tap(-7);
		waitFor("back on the map", () -> screen() == scene, 3000);
		assertEquals(2, mapState());
		tap(-7);
		assertEquals(1, mapState());
		// A panel that the resource stream delivers a few bytes at a time.
		final java.io.InputStream packed = TextUtil.class.getResourceAsStream("/data/config.bin");
		// TextUtil holds its input in a static field named stream; the wrapper limits every bulk
		// read to 7 bytes and passes single-byte reads straight through.
		java.lang.reflect.Field shared = TextUtil.class.getDeclaredField("stream");
		shared.setAccessible(true);
		shared.set(null, new java.io.InputStream() {
			public int read() throws java.io.IOException {
				return packed.read();
			}

			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return packed.read(b, off, Math.min(len, 7));
			}
		});
		// The boolean overload reads through the chunked stream and must still give the width that
		// the int overload gives.
		javax.microedition.lcdui.Image panel = TextUtil.loadImage("/data/config.bin", true);
		assertEquals("a panel read in pieces", TextUtil.loadImage("/data/config.bin", 0).getWidth(), panel.getWidth());
	}

	@Test
	public void f_saveWritesTheSlotAndAsksBeforeOverwriting() throws Exception {
		inHouse();
		// Left to column 5 on row 6, then down to row 7; one more down press turns the hero to the
		// save point.
		walk(-3, 6, 5);
		walk(-2, 7, 5);
		tap(-2);
		waitFor("facing the save point", () -> "记录石".equals(gs().promptText), 3000);
		tap(-5);
		waitFor("save screen", () -> mapState() == 8, 3000);
		GameMap p = player();
		// Ten distinct values, one per saved stat, so that the load test can tell each value came
		// back to its own field.
		p.levels[0] = 7;
		p.exp[0] = 11;
		p.nextExp[0] = 100;
		p.attack[0] = 61;
		p.defense[0] = 9;
		p.critChance[0] = 30;
		p.mp[0] = 1000;
		p.maxMp[0] = 1400;
		p.maxHp[0] = 520;
		p.hp[0] = 480;
		tap(-5);
		// Message 11 reports a successful save.
		waitFor("saved", () -> gs().messageShowing && gs().messageIndex == 11, 5000);
		closeMessage();
		// After the save, flags 1 and 2 are set and flag 3 is not; the load test reads flag 2 to
		// tell whether a save exists.
		assertTrue(Game.instance.isFlagSet(1));
		assertTrue(Game.instance.isFlagSet(2));
		assertFalse(Game.instance.isFlagSet(3));
		int[][] data = (int[][]) get(gs(), "saveSlotData");
		// The slot summary keeps level 2 as the location and the month of the save in column 4;
		// Calendar counts months from 0, hence the plus one.
		assertEquals(2, ((int[]) get(gs(), "saveSlotLocation"))[0]);
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1, data[0][4]);
		// Fire on a used slot first opens a confirm box; saveConfirming stays false until it is
		// accepted.
		tap(-5);
		assertTrue("a used slot asks first", gs().confirmOpen);
		assertFalse(gs().saveConfirming);
		tap(-5);
		waitFor("saved again", () -> gs().messageShowing && gs().messageIndex == 11, 5000);
		closeMessage();
		// A full store refuses the next write: no success, and the slot keeps its summary.
		int gold = player().gold;
		// One more gold piece would change the summary if the write went through.
		player().gold = gold + 1;
		Object store = get(Game.instance.saveStore, "store");
		final Object saved = get(store, "records");
		java.lang.reflect.Field field = RecordStorage.class.getDeclaredField("store");
		field.setAccessible(true);
		// The replacement store shares the real records table but throws RecordStoreFullException
		// from every setRecord, so any overwrite fails.
		field.set(Game.instance.saveStore, new RecordStoreImpl(MIDletBridge.getRecordStoreManager(), "DYJT") {
			{
				this.records = (java.util.Hashtable) saved;
				setOpen(true);
			}

			public void setRecord(int id, byte[] buf, int offset, int length) throws RecordStoreException {
				throw new RecordStoreFullException();
			}
		});
		tap(-5);
		waitFor("asked first", () -> gs().confirmOpen, 3000);
		tap(-5);
		// The accepted overwrite shows the save bar, saveConfirming, which clears once the write
		// has failed.
		waitFor("the bar", () -> gs().saveConfirming, 3000);
		waitFor("the write fails", () -> !gs().saveConfirming, 5000);
		Thread.sleep(300);
		assertFalse("no success for a failed write", gs().messageShowing);
		// Column 2 of the summary still holds the gold of the earlier save.
		assertEquals("the summary keeps the saved game", gold, data[0][2]);
		// The real store and the gold go back, so the load test finds the game as it was saved.
		field.set(Game.instance.saveStore, store);
		player().gold = gold;
		tap(-7);
		assertEquals(1, mapState());
	}

	@Test
	public void g_loadResumesTheSavedGame() throws Exception {
		// Without flag 2 no save exists, so the save test runs first to leave a slot to load.
		if (!Game.instance.isFlagSet(2)) {
			f_saveWritesTheSlotAndAsksBeforeOverwriting();
		}
		int gold = player().gold;
		int hp = player().hp[0];
		walk(-1, 6, 5);
		// Gold set to 1 after the save, so the gold after loading can only come from the slot.
		player().gold = 1;
		tap(-7);
		// Tab 2, command 1 leads to the main menu once its confirm box is accepted.
		while (getInt(map(), "menuIndex") != 2) {
			tap(-4);
		}
		while (getInt(gs(), "commandCursor") != 1) {
			tap(-2);
		}
		tap(-5);
		assertTrue(gs().confirmOpen);
		tap(-5);
		waitFor("main menu", () -> screen() instanceof MainMenu, 3000);
		menu(1);
		assertTrue((Boolean) get(screen(), "inSubMenu"));
		// Down moves to the second slot, which is empty and gives message 47; up goes back to the
		// first.
		tap(-2);
		tap(-5);
		assertEquals("empty slot", 47, gs().messageIndex);
		closeMessage();
		tap(-1);
		tap(-5);
		// The first slot rebuilds the house in state 1, with the hero where he stood when saving:
		// row 7, column 5.
		waitFor("the saved map", () -> screen() instanceof MapScene && mapState() == 1, 15000);
		assertEquals(2, MapScene.level);
		assertEquals(2, MapScene.stage);
		assertEquals(7, row());
		assertEquals(5, col());
		assertEquals(gold, player().gold);
		assertEquals(hp, player().hp[0]);
		assertEquals(27, gs().storyStage);
		assertEquals(0, player().itemIds.size());
		GameMap p = player();
		int[] loaded = { p.levels[0], p.exp[0], p.nextExp[0], p.attack[0], p.defense[0], p.critChance[0],
				p.mp[0], p.maxMp[0], p.maxHp[0], p.hp[0] };
		// The ten values set in the save test come back in the same order.
		assertArrayEquals("every saved value back in its field", new int[] { 7, 11, 100, 61, 9, 30, 1000, 1400, 520, 480 }, loaded);
	}

	@Test
	public void h_touchWalksAndOpensTheNpcMenuOnTheMap() throws Exception {
		inHouse();
		// A touch at the centre of the 240 by 320 screen acts as fire and opens the merchant's
		// action menu.
		display().pointerPressed(120, 160);
		waitFor("centre is fire", () -> mapState() == 5, 3000);
		display().pointerReleased(120, 160);
		// A touch in the bottom right corner closes it, as the right soft key does.
		display().pointerPressed(230, 300);
		waitFor("the corner closes it", () -> mapState() == 1, 3000);
		display().pointerReleased(230, 300);
		// A touch held on the left edge walks the hero left from column 7.
		display().pointerPressed(20, 160);
		waitFor("the left band walks left", () -> col() < 7, 3000);
		display().pointerReleased(20, 160);
		// Two reads 400 ms apart after the release show the hero no longer moving.
		Thread.sleep(400);
		int stopped = col();
		Thread.sleep(400);
		assertEquals("the release stops the hero", stopped, col());
	}
}
