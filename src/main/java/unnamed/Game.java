/*
 * Owns the canvas, the save store and every screen, and moves between screens through switchTo.
 * The constructor starts the canvas thread and opens the save store, or creates it with four "0"
 * records. It then shows the start screen and builds gameScreen, which the menu, map and battle
 * screens all reach through Game.instance. isFlagSet reads one save record as a flag.
 */
package unnamed;

import J2ME.GameCanvas;
import J2ME.MyMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Game {
	public GameCanvas canvas;
	private StartScreen startScreen;
	public GameScreen gameScreen;
	private HelpScrollScreen helpScreen;
	MapScene mapScreen;
	private MainMenu menuScreen;
	private ExitConfirmScreen exitScreen;
	public static Game instance = null;
	public RecordStorage saveStore;
	public int screenMode = 0;
	public BattleScreen battleScreen;
	Display display;
	MyMIDlet midlet;
	private boolean firstRun = true;
	private boolean needsReset;

	/**
	 * Game.instance is still null while switchTo(0) builds the StartScreen, and gameScreen is created
	 * only after that.
	 */
	public Game(MyMIDlet midlet) {
		this.midlet = midlet;
		// The null checks make the display and canvas get set up once; the canvas runs on its own
		// thread.
		if (this.display == null) {
			this.display = midlet.m_display;
		}
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			this.display.setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
		String storeName = "DYJT";
		if (storeExists(storeName)) {
			this.saveStore = new RecordStorage(storeName);
		} else {
			// The store is missing here, so the delete is expected to fail; its exception is
			// ignored and creation goes ahead.
			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (RecordStoreException unused) {
			}
			this.saveStore = new RecordStorage(storeName);
			// Each record holds "0", which isFlagSet reads as unset, so a new store starts with no
			// saved flags.
			int i = 0;
			String str = "0";
			byte[] bArray = str.getBytes();
			this.saveStore.appendRecord(bArray, i, bArray.length);
			str = "0";
			bArray = str.getBytes();
			this.saveStore.appendRecord(bArray, i, bArray.length);
			str = "0";
			bArray = str.getBytes();
			this.saveStore.appendRecord(bArray, i, bArray.length);
			str = "0";
			bArray = str.getBytes();
			this.saveStore.appendRecord(bArray, i, bArray.length);
		}
		switchTo(0);
		instance = this;
		this.gameScreen = new GameScreen();
	}

	/**
	 * Ids 0, 3, 4, 5, 7, 8 and 9 pick a screen, and any other id does nothing. screenMode is 0 in
	 * the menu, 1 on the map and 2 in battle.
	 */
	public final void switchTo(int screenId) {
		switch (screenId) {
		case 0:
			this.startScreen = new StartScreen();
			this.canvas.setState(this.startScreen);
			return;
		case 3:
			this.startScreen = null;
			// Coming back through the menu marks the next map entry to start with a new player.
			this.needsReset = true;
			this.screenMode = 0;
			this.helpScreen = null;
			this.mapScreen = null;
			this.battleScreen = null;
			if (this.menuScreen == null) {
				this.menuScreen = new MainMenu();
			}
			this.canvas.setState(this.menuScreen);
			return;
		case 4:
			this.helpScreen = new HelpScrollScreen(1);
			this.canvas.setState(this.helpScreen);
			return;
		case 5:
			this.helpScreen = new HelpScrollScreen(0);
			this.canvas.setState(this.helpScreen);
			return;
		case 7:
			// The first map entry keeps the current player. Later entries that follow the menu get
			// a new GameMap: for example, new game, back to the menu, then new game again gives a
			// fresh player.
			if (!this.firstRun && this.needsReset) {
				this.gameScreen.player = new GameMap();
			}
			this.needsReset = false;
			this.firstRun = false;
			this.battleScreen = null;
			this.helpScreen = null;
			this.menuScreen = null;
			// The map screen is reused while it exists. Entering a battle clears it, so the map
			// shown after a battle is a new MapScene.
			if (this.mapScreen == null) {
				this.mapScreen = new MapScene();
			}
			this.screenMode = 1;
			this.canvas.setState(this.mapScreen);
			return;
		case 8:
			this.mapScreen = null;
			this.helpScreen = null;
			this.menuScreen = null;
			// In the same way, a battle screen is reused only until the map is entered again.
			if (this.battleScreen == null) {
				this.battleScreen = new BattleScreen();
			}
			this.screenMode = 2;
			this.canvas.setState(this.battleScreen);
			return;
		case 9:
			this.exitScreen = new ExitConfirmScreen();
			this.canvas.setState(this.exitScreen);
			return;
		default:
			return;
		}
	}

	/**
	 * Only RecordStoreNotFoundException gives false; any other failure to open still reports the
	 * store as present.
	 */
	private static boolean storeExists(String storeName) {
		boolean exists = true;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, false);
		} catch (RecordStoreNotFoundException e) {
			exists = false;
			try {
				store.closeRecordStore();
			} catch (Exception ignore) {
			}
		} catch (Exception e) {
			try {
				store.closeRecordStore();
			} catch (Exception ignore) {
			}
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ignore) {
			}
		}
		return exists;
	}

	/**
	 * Any content other than exactly "0" counts as set.
	 */
	public final boolean isFlagSet(int flagIndex) {
		byte[] data = this.saveStore.readRecord(flagIndex);
		if (new String(data, 0, data.length).equals("0")) {
			return false;
		}
		return true;
	}
}
