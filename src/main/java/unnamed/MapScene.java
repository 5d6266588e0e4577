/*
 * Runs the overworld map screen as a small state machine driven by three entry points: keyPressed
 * records input or edits menus, update walks the player tile by tile and checks exits and facing
 * entities, and paint loads the level in timed steps, then draws tiles, decor, entities, panels
 * and overlays. The field state picks the mode, and state 4 is a fade that hands over to nextState
 * once transitionLevel reaches 220. Loading in paint state 0 must pass animStep 40, 60, 80 and 90
 * before any other state runs, because those steps set player, mapData and mapInfo. The collision
 * grid mapInfo.collisionLayer is shared: entity drawing writes blocking values into it, and the
 * player's step check reads them back. Most other shared state lives on Game.instance.gameScreen.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * States as used below: 0 loading, 1 walking, 2 tabbed main menu, 3 scrolling story text, 4 fade,
 * 5 action menu over an NPC, 6 shop with the NPC's goods, 7 shop listing the player's own items, 8
 * save screen.
 */
public final class MapScene implements Screen {
	/**
	 * Starting in 4 with nextState at its default of 0 means the first updates fade in and then
	 * enter loading state 0.
	 */
	private int state = 4;
	private Random random = new Random();
	private int tileWidth = 24;
	private int tileHeight = 24;
	/**
	 * Static, so level and stage outlive a scene instance; the battle setup in paint copies them
	 * into battleScreen.
	 */
	public static int level = 0;
	public static int stage = 0;
	private GameMap player;
	/**
	 * Loading progress for paint state 0, raised by 2 per frame; the steps at 40, 60, 80 and 90 do
	 * the work, and 100 ends loading. It must be reset to 0 before state 0 is entered again.
	 */
	private int animStep;
	private LevelData mapData;
	private boolean resumed;
	/**
	 * True when mapData already holds the right level, so loading step 60 skips MapLoader; false
	 * forces a full reload.
	 */
	private boolean loaded;
	/**
	 * -1 for no input, otherwise 0 up, 1 down, 2 left, 3 right; update copies it into
	 * player.direction only at tile boundaries.
	 */
	private byte pendingDir = -1;
	private boolean actionPressed;
	/**
	 * Frames into the current step, 0 at a tile boundary; -1 is set briefly when a step is
	 * blocked.
	 */
	private int moveCounter;
	/**
	 * Pixels moved per frame; tileWidth / moveSpeed gives the frames per step, so the value 4 set
	 * at each step start gives 6 frames.
	 */
	private int moveSpeed = 8;
	private boolean shakeOffset = false;
	/**
	 * Collision value of the cell the player last tried to enter; values 4, 5, 89 and 98 trigger
	 * the special cases in update and paint.
	 */
	private int currentTile;
	private Graphics graphics;
	private int tileCol;
	private int tileRow;
	private int viewCols;
	private int viewRows;
	private int spriteCount;
	private Npc[] sprites;
	/**
	 * Per entity, the screen row in which drawMap draws it, or -100 when the entity is too far
	 * left or right to draw.
	 */
	private int[] spriteTimers;
	/**
	 * While true, exit markers and the level-2 target marker are hidden and monsters stop moving.
	 */
	private boolean promptShown;
	/**
	 * Set when the indoor tileset was loaded, so the next map load reloads the level's own
	 * tileset.
	 */
	private boolean inHouse;
	/**
	 * Tracks whether the facing-entity prompt is up, so the next update can clear it before
	 * checking again.
	 */
	private boolean dialogOpen;
	/**
	 * Same role as dialogOpen, for the prompt of an exit.
	 */
	private boolean needsRedraw;
	private int startCol;
	/**
	 * Destination of a pending exit to another level; -1 means none, and loading step 60 consumes
	 * it once.
	 */
	private int startRow = -1;
	private int startFacing;
	private boolean saveRequested;
	/**
	 * While true, paint blinks the screen and then starts the battle with encounterMonster.
	 */
	private boolean encounterFlash;
	private int flashCounter;
	private Npc encounterMonster;
	private LevelData2 mapInfo;
	private int menuIndex = 0;
	private int nextState;
	private Image[] tileImages;
	private Image[] decorImages;
	/**
	 * Each row is {decor image index, x, y} in map pixels, drawn by drawEvents on level 2 map 2.
	 */
	private int[][] fixedSpriteData = (new int[][] {
			{ 0, 67, 144 }, { 0, 115, 144 }, { 1, 94, 64 }, { 1, 180, 115 } });
	private AnimSprite targetSprite;
	private AnimSprite itemSprite;
	private int taskType;
	private int taskY;
	private int taskX;
	private int menuCursor;
	private int menuCount;
	private Npc taskSprite;
	private Image[] panelImages;
	/**
	 * A 16-frame cycle of pixel offsets that makes the action-menu panel and its side arrows sway.
	 */
	private int[] swayOffsets = (new int[] { 0, 0, 1, 1, 2, 2, 1, 1, 0, 0, -1, -1, -2, -2, -1, -1 });
	private int swayIndex;
	private int npcFrame;
	private Npc sprite1;
	private Npc sprite2;
	private Npc sprite3;
	/**
	 * When true, drawMap places the NPCs with keys 7, 8 and 0 and plays their scripted walks.
	 */
	boolean hasEvents;

	/**
	 * Story stage 25 forces level 2 stage 2, clears the saved position marker and sets the party's
	 * first member and facing before loading.
	 */
	public MapScene() {
		if (Game.instance.gameScreen.storyStage == 25) {
			level = 2;
			stage = 2;
			Game.instance.gameScreen.savedPosition[0] = -1;
			Game.instance.gameScreen.player.partyIds[0] = 0;
			Game.instance.gameScreen.player.frameIndex = 1;
			Game.instance.gameScreen.storyActive = true;
		}
		if (Game.instance.screenMode == 2) {
			resumed = true;
		}
		if (targetSprite == null) {
			targetSprite = new AnimSprite("/zj/mubiao.sprite", "/zj/mubiao.png");
		}
	}

	/**
	 * Negative codes and the digit codes 50, 56, 52, 54 and 53 map to the same actions (up, down,
	 * left, right, select). Code 1000 is sent from drawEvents to clear pending input. Checks run
	 * in order: message popup, dialog, blocking conditions, then the current state.
	 */
	public final void keyPressed(int key) {
		if (Game.instance.gameScreen.messageShowing) {
			// Select only fast-forwards messageTimer to 50 once the popup has been up for more
			// than 10 ticks; every key is swallowed while a message shows.
			if ((key == -5 || key == 53) && Game.instance.gameScreen.messageTimer > 10) {
				Game.instance.gameScreen.messageTimer = 50;
			}
			return;
		}
		if (Game.instance.gameScreen.dialogActive) {
			Game.instance.gameScreen.handleDialogKey(key);
			return;
		}
		// No input is taken while a save is pending, an encounter flash plays, the story blocks,
		// or a fade is still visible.
		if (saveRequested || encounterFlash || Game.instance.gameScreen.storyBlocking
				|| Game.instance.gameScreen.transitionLevel > 0) {
			return;
		}
		switch (state) {
			case 0:
				return;

			case 1:
				switch (key) {
					case -1:
					case 50:
						pendingDir = 0;
						break;

					case -2:
					case 56:
						pendingDir = 1;
						break;

					case -3:
					case 52:
						pendingDir = 2;
						break;

					case -4:
					case 54:
						pendingDir = 3;
						break;

					case -5:
					case 53:
						actionPressed = true;
						break;

					case -7:
						// During a story scene the menu key shows message 28 instead of opening
						// menu state 2.
						if (Game.instance.gameScreen.storyActive) {
							Game.instance.gameScreen.messageShowing = true;
							Game.instance.gameScreen.messageIndex = 28;
						} else {
							state = 2;
							pendingDir = -1;
						}
						break;

					// Key 48 sets levels[0] to 25, which passes the level-20 check on the NPC at
					// (4, 4).
					case 48:
						player.levels[0] = 25;
						break;

					case 1000:
						actionPressed = false;
						pendingDir = -1;
						break;
				}
				break;

			case 2:
				switch (key) {
					case -1:
					case 50:
						Game.instance.gameScreen.cursorUp();
						break;

					case -2:
					case 56:
						Game.instance.gameScreen.cursorDown();
						break;

					case -3:
					case 52:
						// Left and right cycle menuIndex through the three tabs 0 to 2, wrapping
						// at both ends.
						if (menuIndex > 0) {
							menuIndex--;
						} else {
							menuIndex = 2;
						}
						break;

					case -4:
					case 54:
						if (menuIndex < 2) {
							menuIndex++;
						} else {
							menuIndex = 0;
						}
						break;

					case -6:
					case -5:
					case 53:
						// On tab 2 with its confirm open, select closes the confirm, clears
						// dataLoaded and switches to screen 3; otherwise the selection goes to
						// confirmSelection.
						if (menuIndex == 2 && Game.instance.gameScreen.confirmOpen) {
							Game.instance.gameScreen.closeConfirm(false);
							Game.instance.gameScreen.dataLoaded = false;
							Game.instance.switchTo(3);
						} else {
							Game.instance.gameScreen.confirmSelection();
						}
						break;

					case -7:
						if (Game.instance.gameScreen.confirmOpen) {
							Game.instance.gameScreen.confirmOpen = false;
						} else {
							state = 1;
						}
						break;

					case 1000:
						break;
				}
				break;

			case 3:
				switch (key) {
					case -7:
						// Forcing scrollLimit far below zero makes the end-of-scroll test in paint
						// state 3 pass on the next frame, which ends the story text.
						Game.instance.gameScreen.scrollLimit = -10000;
						break;
				}
				break;

			case 5:
				switch (key) {
					case -4:
					case 54:
						moveCursor(true);
						break;

					case -3:
					case 52:
						moveCursor(false);
						break;

					case -6:
					case -5:
					case 53:
						panelImages = null;
						// menuCursor 0 talks, 1 opens the goods shop, the last entry closes and 2
						// opens the item list. The close test comes before the test for 2, so with
						// menuCount 3 entry 2 only closes the menu.
						if (menuCursor == 0) {
							state = 1;
							showNpcText(taskSprite);
						} else if (menuCursor == 1) {
							state = 6;
							openShop(1);
						} else if (menuCursor == menuCount - 1) {
							state = 1;
						} else if (menuCursor == 2) {
							state = 7;
							openShop(2);
						}
						break;

					case -7:
						state = 1;
						panelImages = null;
						break;
				}
				break;

			case 6:
				switch (key) {
					case -1:
					case 50:
						Game.instance.gameScreen.shopCursorUp();
						break;

					case -2:
					case 56:
						Game.instance.gameScreen.shopCursorDown();
						break;

					case -3:
					case 52: {
						GameScreen gs = Game.instance.gameScreen;
						// The old line cost is taken out of shopTotal before the quantity changes
						// and the new one is added after, so the total stays the sum of all lines.
						// Example: price 10, quantity 3, total 30; left gives 30 - 30 = 0,
						// quantity 2, then 0 + 20 = 20. At 0 it wraps to 99.
						gs.shopTotal -= gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						if (gs.shopQuantities[gs.shopCursor] > 0) {
							gs.shopQuantities[gs.shopCursor]--;
						} else {
							gs.shopQuantities[gs.shopCursor] = 99;
						}
						gs.shopTotal += gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						break;
					}

					case -4:
					case 54: {
						GameScreen gs = Game.instance.gameScreen;
						gs.shopTotal -= gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						if (gs.shopQuantities[gs.shopCursor] < 99) {
							gs.shopQuantities[gs.shopCursor]++;
						} else {
							gs.shopQuantities[gs.shopCursor] = 0;
						}
						gs.shopTotal += gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						break;
					}

					case -6:
					case -5:
					case 53: {
						GameScreen gs = Game.instance.gameScreen;
						if (gs.shopTotal > 0) {
							// A purchase goes through only when the total is strictly less than
							// the player's money (gold). An exact amount is refused with
							// message 1.
							if (gs.shopTotal < gs.player.gold) {
								if (gs.shopTotal > 0) {
									// Each line with a quantity adds that many of the item whose
									// id is found in itemTable by shopItemKinds[idx]. After that
									// the gold is paid and the basket, cursor and total are reset,
									// and message 2 shows.
									for (int idx = 0; idx < gs.shopQuantities.length; idx++) {
										if (gs.shopQuantities[idx] > 0) {
											ItemDef item = (ItemDef) gs.itemTable
													.get(Integer.valueOf("" + gs.shopItemKinds[idx]));
											gs.player.addItem(item.id, gs.shopQuantities[idx]);
										}
									}
									gs.player.gold -= gs.shopTotal;
									gs.shopScroll = 0;
									gs.shopCursor = 0;
									gs.shopTotal = 0;
									gs.shopQuantities = new int[gs.shopCount];
									gs.shopItemKinds = new int[gs.shopCount];
									gs.messageShowing = true;
									gs.messageIndex = 2;
								}
							} else {
								gs.messageShowing = true;
								gs.messageIndex = 1;
							}
						} else {
							// Selecting with an empty basket shows message 20 instead.
							gs.messageShowing = true;
							gs.messageIndex = 20;
						}
						break;
					}

					case -7:
						state = 1;
						break;
				}
				break;

			case 7:
				switch (key) {
					case -1:
					case 50:
						Game.instance.gameScreen.shopCursorUp();
						break;

					case -2:
					case 56:
						Game.instance.gameScreen.shopCursorDown();
						break;

					case -3:
					case 52: {
						GameScreen gs = Game.instance.gameScreen;
						// An empty inventory leaves shopItems null and shopCount 0 (see openShop),
						// so quantity changes stop here. In this list the quantity wraps between 0
						// and shopMaxCount.
						if (gs.shopItems == null || gs.shopCount == 0) {
							break;
						}
						gs.shopTotal -= gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						if (gs.shopQuantities[gs.shopCursor] > 0) {
							gs.shopQuantities[gs.shopCursor]--;
						} else {
							gs.shopQuantities[gs.shopCursor] = gs.shopMaxCount;
						}
						gs.shopTotal += gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						break;
					}

					case -4:
					case 54: {
						GameScreen gs = Game.instance.gameScreen;
						if (gs.shopItems == null || gs.shopCount == 0) {
							break;
						}
						gs.shopTotal -= gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						if (gs.shopQuantities[gs.shopCursor] < gs.shopMaxCount) {
							gs.shopQuantities[gs.shopCursor]++;
						} else {
							gs.shopQuantities[gs.shopCursor] = 0;
						}
						gs.shopTotal += gs.shopQuantities[gs.shopCursor] * gs.shopSelectedPrice;
						break;
					}

					case -6:
					case -5:
					case 53:
						Game.instance.gameScreen.settleShop();
						break;

					case -7:
						state = 1;
						break;
				}
				break;

			case 8:
				switch (key) {
					case -1:
					case 50:
						Game.instance.gameScreen.moveSaveUp();
						break;

					case -2:
					case 56:
						Game.instance.gameScreen.moveSaveDown();
						break;

					case -6:
					case -5:
					case 53:
						// While a save is being confirmed, select does nothing here. When
						// isFlagSet(menuSelection + 2) holds and no confirm is open, the first
						// press opens the confirm. A press with the confirm open, or on an
						// unflagged slot, starts saving with pendingSaveSlot set to level.
						if (!Game.instance.gameScreen.saveConfirming) {
							GameScreen gs = Game.instance.gameScreen;
							boolean handled;
							if (!gs.confirmOpen && Game.instance.isFlagSet(gs.menuSelection + 2)) {
								gs.confirmOpen = true;
								handled = true;
							} else {
								handled = false;
							}
							if (!handled) {
								Game.instance.gameScreen.saveConfirming = true;
								Game.instance.gameScreen.pendingSaveSlot = level;
							}
						}
						break;

					case -7:
						// Leaving the save screen is refused while saveConfirming is set.
						if (!Game.instance.gameScreen.saveConfirming) {
							state = 1;
						}
						break;
				}
				break;
		}
	}

	/**
	 * Called once per tick. It first turns a pending save request into state 8, then lets an
	 * active fade finish, then runs the current state.
	 */
	public final void update() {
		// A kind-10 NPC sets saveRequested through the action key, which opens the save screen on
		// the next update.
		if (saveRequested) {
			saveRequested = false;
			state = 8;
		}
		// Outside state 4, each update lowers an active transition by 20 and returns, so walking
		// and menus pause until the fade clears.
		if (state != 4 && Game.instance.gameScreen.transitionActive) {
			Game.instance.gameScreen.adjustTransition(-20);
			return;
		}
		switch (state) {
			case 1:
				// A new input direction is taken only between steps, before the first step or
				// after a full tile (24 / 4 = 6).
				if (moveCounter == 0 || moveCounter == tileWidth / moveSpeed) {
					player.direction = pendingDir;
					moveCounter = 0;
					if (!isDialogOpen()) {
						// Level 2 special cells: cell 5 on map 5 facing up talks to NPC 29; cell
						// 89 facing up leads to map 2, and cell 98 facing down to map 0, through
						// enterMap. enterMap acts only on the action key. The story-stage-27 check
						// runs before enterMap because enterMap clears actionPressed.
						if (level == 2 && currentTile > 1) {
							if (mapInfo.id == 5 && currentTile == 5 && player.frameIndex == 0) {
								Npc npc = (Npc) mapData.npcs.get(Integer.valueOf("29"));
								if (actionPressed) {
									setPromptShown(-1);
									actionPressed = false;
									showNpcText(npc);
								} else {
									setPromptShown(4);
									Game.instance.gameScreen.setPrompt(npc.name);
								}
							} else if (currentTile == 89 && player.frameIndex == 0) {
								enterMap(2, 3, 14);
								Game.instance.gameScreen.setPrompt("\u524d\u5f80\u9f99\u6e5b\u53f0\u603b\u90e8");
							} else if (currentTile == 98 && player.frameIndex == 1) {
								Game.instance.gameScreen.setPrompt("\u524d\u5f80\u5e02\u96c6\u533a");
								if (actionPressed && Game.instance.gameScreen.storyStage == 27) {
									Game.instance.gameScreen.storyActive = true;
								}
								enterMap(0, 28, 12);
							}
						}

						// exits of the current map
						Enumeration portals = mapData.events.elements();
						if (needsRedraw) {
							needsRedraw = false;
							setPromptShown(-1);
						}
						while (portals.hasMoreElements()) {
							MonsterDef portal = (MonsterDef) portals.nextElement();
							if (portal.mapId != mapInfo.id) {
								continue;
							}
							// The player's 24x24 box is centred on camera plus scroll. An exit
							// covers one tile centred on its cell; with frame 0 it reaches two
							// more tiles upward. Example: row 10 gives areaY 240 - 60 = 180 and
							// height 72, so it spans 180 to 252.
							int playerX = player.cameraX + player.scrollX - 12;
							int playerY = player.cameraY + player.scrollY - 12;
							int areaW = tileWidth;
							int areaH = tileHeight;
							int areaX = portal.col * 24 - areaW / 2;
							int areaY = portal.row * 24 - areaH / 2;
							if (portal.frame == 0) {
								areaY = portal.row * 24 - areaH * 5 / 2;
								areaH = tileHeight * 3;
							}
							if (!ResourceUtil.intersects(areaX, areaY, areaW, areaH, playerX, playerY, 24, 24)) {
								continue;
							}
							setPromptShown(4);
							needsRedraw = true;
							// The prompt shows the fixed text followed by portal.label; only the
							// first overlapping exit is handled, because the loop breaks after it.
							Game.instance.gameScreen.setPrompt("\u524d\u5f80" + portal.label);
							if (actionPressed) {
								setPromptShown(-1);
								actionPressed = false;
								boolean sameLevel;
								// An exit within the same level switches map at once. Otherwise
								// the destination is kept in startRow, startCol and startFacing and
								// the level is reloaded through the loading state.
								if (mapData.level == portal.targetLevel) {
									mapData.stage = portal.targetStage;
									// Here portal.targetY is used as the column and targetX as the
									// row, the same pairing as startCol and startRow below.
									mapData.currentMap = (LevelData2) mapData.maps.get(new Integer(mapData.stage));
									player.scrollToCol(portal.targetY);
									player.scrollToRow(portal.targetX);
									player.setFrame(portal.frame);
									mapData.currentMap.tileY = portal.targetX;
									mapData.currentMap.tileX = portal.targetY;
									sameLevel = true;
								} else {
									sameLevel = false;
								}
								if (!sameLevel) {
									loaded = false;
									level = portal.targetLevel;
									stage = portal.targetStage;
									startRow = portal.targetX;
									startCol = portal.targetY;
									startFacing = portal.frame;
									resetScene(1);
								} else {
									loaded = true;
								}
								// Both paths set state 4 with nextState 4, so the fade ends in
								// loading state 0, where loaded decides whether the level is
								// rebuilt.
								Game.instance.gameScreen.promoteFlags();
								animStep = 0;
								pendingDir = -1;
								moveCounter = 0;
								player.direction = -1;
								state = 4;
								nextState = 4;
							}
							break;
						}

						// entities the player is facing
						Vector entities = mapInfo.entities;
						if (dialogOpen) {
							dialogOpen = false;
							setPromptShown(-1);
						}
						for (int idx = 0; idx < entities.size(); idx++) {
							Npc entity = (Npc) entities.elementAt(idx);
							boolean facing = false;
							// Facing uses the player's tile position: frameIndex 0 and 1 compare
							// getTileRow against entity.row, 2 and 3 compare getTileCol against
							// entity.col.
							switch (player.frameIndex) {
								case 0:
									if (player.getTileRow(0) - 1 == entity.row && player.getTileCol(0) == entity.col) {
										facing = true;
									}
									break;
								case 1:
									if (player.getTileRow(0) + 1 == entity.row && player.getTileCol(0) == entity.col) {
										facing = true;
									}
									break;
								case 2:
									if (player.getTileCol(0) - 1 == entity.col && player.getTileRow(0) == entity.row) {
										facing = true;
									}
									break;
								case 3:
									if (player.getTileCol(0) + 1 == entity.col && player.getTileRow(0) == entity.row) {
										facing = true;
									}
									break;
								default:
									break;
							}
							if (!facing) {
								continue;
							}
							if (actionPressed) {
								setPromptShown(-1);
								actionPressed = false;
								Npc npc = entity;
								// Collected entities ignore the action key. Kinds 2 and 7 open the
								// action menu above the NPC's head, kind 9 hands out a reward
								// once, and kind 10 requests the save screen.
								if (npc.collected != 1) {
									switch (npc.kind) {
										case 2:
										case 7:
											state = 5;
											menuCursor = 0;
											taskType = npc.kind;
											taskSprite = npc;
											taskX = npc.sprite.getX();
											taskY = npc.sprite.getY() - npc.headHeight;
											break;
										case 9:
											// For kind 9, hitRate indexes a story flag and the
											// reward table. A reward below 0 gives nothing, below
											// 200 gives one item with that id, and 200 or more
											// gives reward - 200 gold; for example, 350 gives 150
											// gold. The flag is set to 1 first, so the reward is
											// paid only once.
											if (Game.instance.gameScreen.flags[npc.hitRate] == 0) {
												Game.instance.gameScreen.flags[npc.hitRate] = 1;
												int reward;
												if (npc.hitRate >= Game.instance.gameScreen.animationTable.length) {
													reward = -1;
												} else {
													reward = Game.instance.gameScreen.animationTable[npc.hitRate];
												}
												if (reward < 0) {
													Game.instance.gameScreen.startScene("\u4ec0\u4e48\u90fd\u6ca1\u6709", 50);
													break;
												}
												if (reward < 200) {
													ItemDef item = (ItemDef) Game.instance.gameScreen.itemTable.get(Integer
															.valueOf("" + Game.instance.gameScreen.animationTable[npc.hitRate]));
													Game.instance.gameScreen.startScene("\u83b7\u5f971\u4e2a" + item.name, 50);
													player.addItem(reward, 1);
													break;
												}
												Game.instance.gameScreen
														.startScene("\u83b7\u5f97\u91d1\u94b1" + (reward - 200) + "G", 50);
												player.gold += reward - 200;
											}
											break;
										case 10:
											saveRequested = true;
											break;
										default:
											break;
									}
								}
								break;
							}
							Npc npc = entity;
							// Opened chests (flag above 0) and monsters (kind 8) get no name
							// prompt.
							if (npc.kind == 9 && Game.instance.gameScreen.flags[npc.hitRate] > 0 || npc.kind == 8) {
								break;
							}
							setPromptShown(4);
							dialogOpen = true;
							Game.instance.gameScreen.setPrompt(npc.name);
							break;
						}
					}
				}

				if (player.direction != -1) {
					// Facing follows the walking direction only after story stage 1.
					if (Game.instance.gameScreen.storyStage > 1) {
						player.frameIndex = player.direction;
					}
					if (moveCounter == 0) {
						// The target cell comes from the pixel position. Example: scrollX 48 and
						// cameraX 96 give column 144 / 24 = 6; walking left then tests column 5.
						int row = (player.scrollY + player.cameraY) / tileHeight;
						int col = (player.scrollX + player.cameraX) / tileWidth;
						switch (player.direction) {
							case 0:
								row--;
								break;
							case 1:
								row++;
								break;
							case 2:
								col--;
								break;
							case 3:
								col++;
								break;
							default:
								break;
						}
						// currentTile is the collision value of the target cell, and cells off the
						// map count as 0, which is free. A positive value blocks the step and sets
						// moveCounter to -1. The ++ below then brings it back to 0, so next frame
						// rechecks the input.
						currentTile = row >= 0 && row < mapInfo.rows / tileHeight && col >= 0
								&& col < mapInfo.cols / tileWidth ? mapInfo.collisionLayer[row][col] : 0;
						moveSpeed = 4;
						player.scroll(currentTile, moveSpeed);
						if (currentTile > 0) {
							moveCounter = -1;
						} else {
							Game.instance.gameScreen.setPrompt(null);
						}
					} else {
						// Mid-step frames pass collision value 0, so the step already begun always
						// completes.
						player.scroll(0, moveSpeed);
					}
					moveCounter++;
				}
				// Story logic advances on every walking tick, even when no key is held.
				Game.instance.gameScreen.updateStory();
				break;

			case 3:
				// Story text stays up until paint state 3 clears paused, then a fade returns to
				// walking.
				if (!Game.instance.gameScreen.paused) {
					state = 4;
					nextState = 2;
					return;
				}
				break;

			case 4:
				// The fade runs until transitionLevel reaches 220. Only then does nextState
				// choose the state to enter.
				if (Game.instance.gameScreen.transitionLevel < 220) {
					Game.instance.gameScreen.adjustTransition(20);
				}
				if (Game.instance.gameScreen.transitionLevel >= 220) {
					// nextState 0 enters loading, 1 shows the story text scroll (on level 0 it
					// also starts the intro story and sets party members 1 and 2), 2 resumes
					// walking, 3 promotes flags and then loads, and 4 loads.
					switch (nextState) {
						case 0:
							state = 0;
							return;

						case 1:
							state = 3;
							if (level == 0) {
								Game.instance.gameScreen.storyActive = true;
								Game.instance.gameScreen.storyStage = 0;
								Game.instance.gameScreen.player.partyIds[1] = 1;
								Game.instance.gameScreen.player.partyIds[2] = 2;
								return;
							}
							break;

						case 2:
							state = 1;
							return;

						case 3:
							state = 0;
							Game.instance.gameScreen.promoteFlags();
							return;

						case 4:
							state = 0;
							break;

						default:
							break;
					}
					return;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Picks script 0 or 1 at random. The test pick >= size lets a one-script NPC always speak,
	 * since then pick 1 or index 0 matches. The NPC's line is queued with portrait id + 6 and a
	 * head position, and the player's reply is queued unless it is "null". Scripts after the first
	 * lose their first character. The first queued entry is then popped to start the dialog.
	 */
	private void showNpcText(Npc npc) {
		int pick = randomInt(2);
		for (int idx = 0; idx < npc.scripts.size(); idx++) {
			if (idx == pick || pick >= npc.scripts.size()) {
				// each script line is "<npc text>_<player reply>"
				String line = (String) npc.scripts.elementAt(idx);
				int sep = line.indexOf(95);
				String npcLine = line.substring(0, sep).trim();
				String reply = line.substring(sep + 1).trim();
				Game.instance.gameScreen.queueDialog((npc.portraitId + 6) + "~1~" + npc.sprite.getX()
						+ "~" + (npc.sprite.getY() - npc.headHeight) + "~" + npc.name + "\uff1a"
						+ npcLine.substring(idx > 0 ? 1 : 0));
				if (!reply.equals("null")) {
					Game.instance.gameScreen.queueDialog("0~1~" + (this.player.cameraX + 12) + "~"
							+ (this.player.cameraY + 14 - this.player.headHeight) + "~"
							+ this.player.names[0] + "\uff1a" + reply);
				}
			}
		}
		Game.instance.gameScreen.currentDialog = Game.instance.gameScreen.popDialog();
	}

	/**
	 * State 0 is also where loading happens: animStep milestones build the player, level data, map
	 * sizes, position and tileset across frames, with a progress bar drawn between them.
	 */
	public final void paint(Graphics g) {
		this.graphics = g;
		switch (state) {
			case 0: {
				GameScreen.drawLoadingProgress(graphics, animStep);
				animStep += 2;
				switch (animStep) {
					case 40:
						// The player object and its first sprite are built only once; later loads
						// reuse them.
						if (player == null) {
							player = Game.instance.gameScreen.player;
							player.sprites[0] = new AnimSprite("/zj/tb" + 0 + ".sprite", "/zj/tb" + 0 + ".png");
						}
						pendingDir = -1;
						break;

					case 60:
						if (Game.instance.gameScreen.active) {
							// When the game screen is loading from a save, the slot menuSelection
							// + 2 is read before the level is built.
							Game.instance.gameScreen.loadGame(Game.instance.gameScreen.menuSelection + 2);
						}
						if (!loaded) {
							mapData = new LevelData();
							mapData.level = level;
							mapData.stage = stage;
							MapLoader.instance.loadLevel(mapData);
							mapData.currentMap = (LevelData2) mapData.maps.get(new Integer(mapData.stage));
							// A pending cross-level destination overrides the map's start tile
							// once, and startRow is reset to -1 so it is not used again.
							if (startRow >= 0) {
								mapData.currentMap.tileY = startRow;
								startRow = -1;
								mapData.currentMap.tileX = startCol;
								player.frameIndex = startFacing;
							}
						}
						stage = mapData.stage;
						break;

					case 80:
						mapInfo = mapData.currentMap;
						// cols and rows hold the map size in pixels, not in tiles, so the code
						// elsewhere divides them by the tile size to get tile counts.
						mapInfo.cols = mapInfo.tilesWide * tileWidth;
						mapInfo.rows = mapInfo.tilesHigh * tileHeight;
						Game.instance.gameScreen.mapWidth = mapInfo.cols;
						Game.instance.gameScreen.mapHeight = mapInfo.rows;
						MapLoader.instance.loadMap(mapInfo, mapInfo.id);
						break;

					case 90:
						// Position is restored before the tileset step so the player's start tile
						// is known before drawing begins.
						restoreState();
						// The tileset is rebuilt for a new level or after leaving a house. Levels
						// 2, 5 and 6 use the level1 sheet. Image errors are swallowed, which
						// leaves the previous images in place.
						if (!loaded || inHouse) {
							int tileLevel = level;
							try {
								decorImages = null;
								Image image;
								if (tileLevel != 2 && tileLevel != 5 && tileLevel != 6) {
									image = Image.createImage("/map/level" + tileLevel + "/tile/tile.png");
								} else {
									image = Image.createImage("/map/level1/tile/tile.png");
								}
								splitTiles(image);
								if (level == 1) {
									decorImages = new Image[6];
									decorImages[0] = Image.createImage("/map/all/shu.png");
								}
							} catch (Exception e) {
							}
							inHouse = false;
						}
						// decorImages is indexed by eventLayer value minus 9 in drawMap, so each
						// map's array must cover the decor values its layer uses. Maps 2 and up
						// use the indoor sheet and set inHouse.
						if (level == 2) {
							try {
								if (mapInfo.id == 0) {
									decorImages = new Image[12];
									decorImages[0] = Image.createImage("/map/all/shu.png");
									decorImages[1] = Image.createImage("/map/l2/minfang.png");
									decorImages[2] = decorImages[1];
								} else if (mapInfo.id >= 2) {
									splitTiles(Image.createImage("/map/l2/fangwunei.png"));
									inHouse = true;
									if (mapInfo.id == 2) {
										decorImages = new Image[7];
										decorImages[0] = Image.createImage("/map/l2/chuang.png");
										decorImages[1] = Image.createImage("/map/l2/chuanghu.png");
									} else if (mapInfo.id == 5) {
										decorImages = new Image[9];
										decorImages[0] = Image.createImage("/map/l2/dazhuozi.png");
										decorImages[1] = Image.createImage("/map/l2/chuanghu.png");
										decorImages[6] = Image.createImage("/map/l2/louti.png");
									} else if (mapInfo.id == 6) {
										decorImages = new Image[5];
										decorImages[0] = Image.createImage("/map/l2/chuanghu.png");
										decorImages[1] = Image.createImage("/map/l2/chuang.png");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;

					default:
						break;
				}
				// At 100 the player is stopped and a fade leads to the story scroll for stage 25,
				// or to walking otherwise.
				if (animStep >= 100) {
					this.player.direction = -1;
					moveCounter = 0;
					if (Game.instance.gameScreen.storyStage == 25) {
						nextState = 1;
					} else {
						nextState = 2;
					}
					state = 4;
				}
				Game.instance.gameScreen.drawTransition(graphics);
				return;
			}

			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8: {
				drawTiles();
				drawEvents();
				drawExitMarkers();
				// From story stage 33 up to 101 on level 2 stage 2, NPC 0 stands at (4, 4) and its
				// cell gets collision value 4, so walking into it sets currentTile 4. Action below
				// party level 20 shows a refusal and resets currentTile; otherwise the story moves
				// to stage 33.
				if (Game.instance.gameScreen.storyStage > 32 && level == 2 && stage == 2) {
					Npc npc = (Npc) mapData.npcs.get(Integer.valueOf("0"));
					if (Game.instance.gameScreen.storyStage < 102) {
						npc.row = 4;
						npc.col = 4;
						npcFrame = 2;
						mapInfo.collisionLayer[4][4] = 4;
						if (currentTile == 4) {
							setPromptShown(4);
							Game.instance.gameScreen.setPrompt("\u6e5b\u8fb0\u5b89");
							if (actionPressed) {
								actionPressed = false;
								setPromptShown(-1);
								if (player.levels[0] < 20) {
									Game.instance.gameScreen.queueDialog("6~-1~-1~-1~\u6e5b\u8fb0\u5b89\uff1a\u5929\u67a2\uff0c\u4f60\u8fd8\u672a\u8fbe\u523020\u7ea7\uff0c\u518d\u53bb\u597d\u597d\u7684\u78e8\u7ec3\u4e00\u4e0b\u5427\uff01");
									Game.instance.gameScreen.currentDialog = Game.instance.gameScreen.popDialog();
									currentTile = 0;
								} else {
									Game.instance.gameScreen.storyStage = 33;
									Game.instance.gameScreen.storyActive = true;
								}
							}
						}
					}
					npc.sprite.setFrame(npcFrame);
					drawSprite(npc);
				}

				drawMap();
				if (state == 6) {
					Game.instance.gameScreen.drawTradePanel(graphics);
					Game.instance.gameScreen.drawSoftKeys(graphics, 0, 1);
				} else if (state == 7) {
					Game.instance.gameScreen.drawTradePanel(graphics);
					Game.instance.gameScreen.drawSoftKeys(graphics, 0, 1);
				}

				if (state == 8) {
					Game.instance.gameScreen.drawSaveScreen(graphics);
					Game.instance.gameScreen.drawSoftKeys(graphics, 0, 1);
				}

				if (state == 2) {
					Game.instance.gameScreen.drawTabPanel(graphics, menuIndex);
					if (menuIndex == 2 && Game.instance.gameScreen.confirmOpen) {
						Game.instance.gameScreen.drawConfirmBanner(graphics, 3);
					}
					Game.instance.gameScreen.drawSoftKeys(graphics, 0, 1);
				}

				if (state == 5) {
					graphics.setColor(0);
					switch (taskType) {
						case -1:
							menuCount = 3;
							drawActionMenu(graphics, menuCursor + 1, taskX + 3, taskY);
							break;

						case 2:
						case 7:
							menuCount = 4;
							drawActionMenu(graphics, menuCursor + 1, taskX + 3, taskY);
							break;

						default:
							break;
					}
				}

				// sliding scene-name banner
				GameScreen gs = Game.instance.gameScreen;
				// The banner grows 5 px per frame until it is as wide as the name, holds while
				// sceneTimer counts down, then shrinks 5 px per frame. Example: a 60 px name takes
				// 12 frames to slide in and holds at 62.
				if (gs.sceneTimer > 0 || gs.sceneState > 0) {
					int textWidth = Config.font.stringWidth(gs.sceneName);
					graphics.setColor(42, 8, 30);
					graphics.fillRect(240 - gs.sceneState, 55, gs.sceneState, Config.lineHeight + 2);
					graphics.setColor(255, 255, 255);
					graphics.drawString(gs.sceneName, 240 - gs.sceneState + 1, 56, 20);
					if (gs.sceneTimer > 0) {
						if (gs.sceneState < textWidth) {
							gs.sceneState += 5;
						} else {
							gs.sceneState = textWidth + 2;
							gs.sceneTimer--;
						}
					} else {
						gs.sceneState -= 5;
					}
				}

				Game.instance.gameScreen.drawMessagePopup(graphics);
				graphics.setClip(0, 0, 240, 320);
				if (state == 1) {
					graphics.setColor(0);
					graphics.drawString("\u83dc\u5355", 240, 320, 40);
				}
				// The top bar shows promptText only while walking, so menus hide it.
				if (state == 1 && Game.instance.gameScreen.promptText != null) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, Config.lineHeight + 2);
					graphics.setColor(16777215);
					graphics.drawString(Game.instance.gameScreen.promptText, 120, 1, 17);
				}
				graphics.setClip(0, 0, 240, 320);
				Game.instance.gameScreen.drawDialogBox(graphics);
				Game.instance.gameScreen.drawTransition(graphics);
				// Input is cleared each frame of the flash. Odd counts 1 to 11 fill the screen
				// white, which gives six blinks. At count 12 the monster is marked collected, the
				// map snapshot is saved, the scene is released and screen 8 takes over.
				if (encounterFlash) {
					pendingDir = -1;
					moveCounter = 0;
					player.direction = pendingDir;
					flashCounter++;
					if (flashCounter < 12) {
						if (flashCounter % 2 > 0) {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, 240, 320);
						}
					} else {
						if (encounterMonster != null) {
							encounterMonster.collected = 1;
							encounterMonster = null;
						}
						encounterFlash = false;
						flashCounter = 0;
						animStep = 0;
						saveState();
						resetScene(0);
						Game.instance.switchTo(8);
						Game.instance.battleScreen.chapter = level;
						// The battle takes its enemies from this level. Stage 0 is used in story stage
						// 45 and on levels 7 and 9, and the current stage otherwise.
						if (Game.instance.gameScreen.storyStage == 45) {
							Game.instance.battleScreen.level = 0;
						} else if (level == 7 || level == 9) {
							Game.instance.battleScreen.level = 0;
						} else {
							Game.instance.battleScreen.level = stage;
						}
					}
				}
				return;
			}

			// Wraps storyText[0] at 220 px and scrolls it up 1 px per frame. Each line's colour
			// fades toward (242, 182, 68) while y is from 41 to 300, and back toward black once y
			// is 40 or less. When scrollLimit passes minus the total text height, paused is
			// cleared and scrollLimit resets to 270.
			case 3: {
				GameScreen gs = Game.instance.gameScreen;
				if (gs.paused) {
					graphics.setClip(0, 0, 240, 320 - Config.lineHeight - 2);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					if (gs.pendingEvents == null) {
						gs.pendingEvents = TextUtil.wrap(gs.storyText[0], Config.font, 220, "~");
						gs.grid = new int[gs.pendingEvents.size()][3];
					} else {
						for (int line = 0; line < gs.pendingEvents.size(); line++) {
							int y = gs.scrollLimit + line * Config.lineHeight;
							if (y <= 300 && y > 40) {
								if (gs.grid[line][0] < 242) {
									gs.grid[line][0] += 5;
								}
								if (gs.grid[line][1] < 182) {
									gs.grid[line][1] += 4;
								}
								if (gs.grid[line][2] < 68) {
									gs.grid[line][2] += 2;
								}
							} else if (y <= 80) {
								if (gs.grid[line][0] > 0) {
									gs.grid[line][0] -= 5;
								}
								if (gs.grid[line][1] > 0) {
									gs.grid[line][1] -= 4;
								}
								if (gs.grid[line][2] > 0) {
									gs.grid[line][2] -= 2;
								}
							}
							graphics.setColor(gs.grid[line][0], gs.grid[line][1], gs.grid[line][2]);
							graphics.drawString((String) gs.pendingEvents.elementAt(line), 10, y, 20);
						}
						if (gs.scrollLimit > -gs.pendingEvents.size() * Config.lineHeight) {
							gs.scrollLimit--;
						} else {
							gs.paused = false;
							gs.pendingEvents = null;
							gs.scrollLimit = 270;
						}
					}
					graphics.setClip(0, 0, 240, 320);
					gs.drawSoftKeys(graphics, -1, 3);
				}
				Game.instance.gameScreen.drawTransition(graphics);
				return;
			}

			case 4:
				Game.instance.gameScreen.drawTransition(graphics);
				break;

			default:
				break;
		}
	}

	/**
	 * Draws back to front by screen row: for each row the decor, then the entities whose base lies
	 * in that row, then the player in its row, so lower objects overlap higher ones. Levels 7 and
	 * 8 use a larger view of 15 by 22.
	 */
	private void drawMap() {
		if (level != 7 && level != 8) {
			viewCols = 12;
			viewRows = 17;
		} else {
			viewCols = 15;
			viewRows = 22;
		}
		Vector entities = mapInfo.entities;
		spriteCount = entities.size();
		sprites = new Npc[spriteCount];
		spriteTimers = new int[spriteCount];
		for (int idx = 0; idx < spriteCount; idx++) {
			sprites[idx] = (Npc) entities.elementAt(idx);
			spriteTimers[idx] = -100;
			int x = sprites[idx].col * tileWidth;
			// Entities within -80 to 320 px horizontally get the screen row of their base.
			// Example: row 10 with scrollY 120 gives (240 + 24 - 120) / 24 = 6.
			if (x - player.scrollX > -80 && x - player.scrollX < 320) {
				spriteTimers[idx] = (sprites[idx].row * tileHeight + tileHeight - player.scrollY) / tileHeight;
			}
		}

		for (int row = 0; row < viewRows; row++) {
			tileRow = player.scrollY / tileHeight + row;
			for (int col = -4; col < viewCols; col++) {
				tileCol = player.scrollX / tileWidth + col;
				int decor;
				// eventLayer values of 9 or more select decorImages[value - 9], anchored by
				// HCENTER|BOTTOM at the bottom of the cell.
				if (tileCol < mapInfo.cols / tileWidth && tileCol >= 0 && tileRow < mapInfo.rows / tileHeight
						&& tileRow >= 0 && (decor = mapInfo.eventLayer[tileRow][tileCol]) >= 9) {
					graphics.drawImage(decorImages[decor - 9], tileCol * tileWidth - player.scrollX,
							tileRow * tileHeight - player.scrollY + tileHeight, 33);
				}
			}

			if (Game.instance.gameScreen.storyStage != 20 && Game.instance.gameScreen.storyStage != 21) {
				for (int idx = 0; idx < spriteCount; idx++) {
					Npc npc;
					// Monsters (kind 8) are hidden during story stages 37 to 40, after 195, and on
					// level 9 stage 6 before 194.
					if (row == spriteTimers[idx] && ((npc = sprites[idx]).kind != 8
							|| (Game.instance.gameScreen.storyStage <= 36 || Game.instance.gameScreen.storyStage >= 41)
									&& (level != 9 || stage != 6 || Game.instance.gameScreen.storyStage >= 194)
									&& Game.instance.gameScreen.storyStage <= 195)) {
						// Respawning is counted only while walking and outside levels 0 and 7.
						if (npc.collected == 1) {
							// collected monsters respawn at their home tile after a while
							if (level != 7 && level != 0 && state == 1) {
								// After 1000 drawn frames, outside a story scene, the monster
								// comes back at its home tile, homeCol and homeRow.
								npc.respawnTimer++;
								if (npc.respawnTimer > 1000 && !Game.instance.gameScreen.storyActive) {
									npc.respawnTimer = 0;
									npc.collected = 0;
									npc.col = npc.homeCol;
									npc.row = npc.homeRow;
								}
							}
						} else {
							npc.sprite.setPosition(npc.col * tileWidth + npc.offsetX - player.scrollX + tileWidth / 2,
									npc.row * tileHeight + npc.offsetY - player.scrollY + tileHeight - 8);
							// A kind-9 entity whose flag is 2 is not drawn.
							if (npc.kind != 9 || Game.instance.gameScreen.flags[npc.hitRate] != 2) {
								npc.sprite.paint(graphics);
								npc.sprite.nextFrame();
								// A standing non-monster writes kind + 8 into its free cell, so
								// the player's step check sees a positive value and is blocked.
								if (npc.kind != 8 && mapInfo.collisionLayer[npc.row][npc.col] == 0) {
									mapInfo.collisionLayer[npc.row][npc.col] = npc.kind + 8;
								}
								if (npc.kind != 10) {
									if (npc.kind == 9) {
										if (Game.instance.gameScreen.flags[npc.hitRate] != 0) {
											npc.sprite.setFrame(1);
											continue;
										}
									} else {
										if (npc.kind == 8) {
											npc.sprite.setFrame(0);
											if (!isDialogOpen()) {
												// touching a monster starts a fight
												if (Math.abs(npc.col * tileWidth + npc.offsetX - player.cameraX
														- player.scrollX) <= tileWidth
														&& Math.abs(npc.row * tileHeight + npc.offsetY
																- player.cameraY - player.scrollY) <= tileHeight) {
													encounterFlash = true;
													encounterMonster = npc;
													continue;
												}
												// Monsters decide only at tile boundaries (offsets
												// 0), on levels other than 0, and while no prompt is
												// shown; hitRate holds the monster's current
												// direction.
												if (level != 0 && !promptShown) {
													if (npc.offsetX == 0 && npc.offsetY == 0) {
														// Within 3 tiles on both axes the monster starts a
														// step toward the player at 3 px per frame,
														// preferring the horizontal axis. The offset of 1
														// marks the step as begun.
														if (Math.abs(npc.col - player.getTileCol(0)) < 3
																&& Math.abs(npc.row - player.getTileRow(0)) < 3) {
															// chase the player
															if (npc.col > player.getTileCol(0)) {
																npc.hitRate = 2;
																npc.offsetX = -1;
															} else if (npc.col < player.getTileCol(0)) {
																npc.hitRate = 3;
																npc.offsetX = 1;
															} else if (npc.row > player.getTileRow(0)) {
																npc.hitRate = 0;
																npc.offsetY = -1;
															} else if (npc.row < player.getTileRow(0)) {
																npc.hitRate = 1;
																npc.offsetY = 1;
															}
															npc.stepSize = 3;
															continue;
														}
														// wander around the home tile
														int dir;
														// A random direction equal to the current one is
														// turned to the next one, (d + 1) % 4, so each
														// decision changes direction.
														if ((dir = randomInt(4)) == npc.hitRate) {
															npc.hitRate = (npc.hitRate + 1) % 4;
														} else {
															npc.hitRate = dir;
														}
														npc.stepSize = 1;
														switch (npc.hitRate) {
															case 0:
																// Monsters wander only about their home tile: at
																// most one row from homeRow, and from two columns left
																// of homeCol to two columns right. They turn back at
																// that limit or at a blocked cell.
																if (npc.row <= npc.homeRow - 1) {
																	npc.hitRate = 1;
																	npc.offsetY = 1;
																	continue;
																}
																npc.offsetY = -1;
																if (npc.row - 1 >= 0
																		&& mapInfo.collisionLayer[npc.row - 1][npc.col] == 0) {
																	continue;
																}
																npc.hitRate = 1;
																npc.offsetY = 1;
																continue;
															case 1:
																if (npc.row >= npc.homeRow + 1) {
																	npc.hitRate = 0;
																	npc.offsetY = -1;
																	continue;
																}
																npc.offsetY = 1;
																if (npc.row + 1 < mapInfo.rows / tileHeight
																		&& mapInfo.collisionLayer[npc.row + 1][npc.col] == 0) {
																	continue;
																}
																npc.hitRate = 0;
																npc.offsetY = -1;
																continue;
															case 2:
																if (npc.col <= npc.homeCol - 2) {
																	npc.hitRate = 3;
																	npc.offsetX = 1;
																	continue;
																}
																npc.offsetX = -1;
																if (npc.col - 1 >= 0
																		&& mapInfo.collisionLayer[npc.row][npc.col - 1] == 0) {
																	continue;
																}
																npc.hitRate = 3;
																npc.offsetX = 1;
																continue;
															case 3:
																if (npc.col < npc.homeCol + 2) {
																	npc.offsetX = 1;
																	if (npc.col + 1 < mapInfo.cols / tileWidth
																			&& mapInfo.collisionLayer[npc.row][npc.col + 1] == 0) {
																		continue;
																	}
																}
																npc.hitRate = 2;
																npc.offsetX = -1;
																continue;
															default:
																continue;
														}
													}
													// Continues a step already in progress by stepSize
													// pixels per frame: 1 when wandering, 3 when
													// chasing.
													if (npc.offsetX != 0) {
														if (npc.offsetX > 0) {
															npc.offsetX += npc.stepSize;
															// Past half a tile, the destination cell is marked
															// kind + 10 so the player cannot step in. At a full
															// tile the old cell is cleared and the monster's
															// cell moves. Example at 3 px from offset 1: 13
															// marks the cell and 25 completes the step.
															if (npc.offsetX > tileWidth / 2) {
																mapInfo.collisionLayer[npc.row][npc.col + 1] = npc.kind + 10;
															}
															if (npc.offsetX >= tileWidth) {
																npc.offsetX = 0;
																mapInfo.collisionLayer[npc.row][npc.col] = 0;
																npc.col++;
															}
														} else if (npc.offsetX > -tileWidth) {
															npc.offsetX -= npc.stepSize;
															if (npc.offsetX < -tileWidth / 2) {
																mapInfo.collisionLayer[npc.row][npc.col - 1] = npc.kind + 10;
															}
															if (npc.offsetX <= -tileWidth) {
																npc.offsetX = 0;
																mapInfo.collisionLayer[npc.row][npc.col] = 0;
																npc.col--;
															}
														}
													}
													if (npc.offsetY != 0) {
														if (npc.offsetY > 0) {
															npc.offsetY += npc.stepSize;
															if (npc.offsetY > tileHeight / 2) {
																mapInfo.collisionLayer[npc.row + 1][npc.col] = npc.kind + 10;
															}
															if (npc.offsetY >= tileHeight) {
																npc.offsetY = 0;
																mapInfo.collisionLayer[npc.row][npc.col] = 0;
																npc.row++;
															}
														} else if (npc.offsetY > -tileHeight) {
															npc.offsetY -= npc.stepSize;
															if (npc.offsetY < -tileHeight / 2) {
																mapInfo.collisionLayer[npc.row - 1][npc.col] = npc.kind + 10;
															}
															if (npc.offsetY <= -tileHeight) {
																npc.offsetY = 0;
																mapInfo.collisionLayer[npc.row][npc.col] = 0;
																npc.row--;
															}
														}
													}
												}
											}
											continue;
										}
										// Other kinds show the frame numbered by hitRate when the
										// sprite has that many frames, and frame 0 otherwise.
										if (npc.sprite.getFrameCount() > npc.hitRate) {
											npc.sprite.setFrame(npc.hitRate);
											continue;
										}
									}
								}
								npc.sprite.setFrame(0);
							}
						}
					}
				}
			}

			if (hasEvents) {
				if (sprite1 == null) {
					sprite1 = (Npc) mapData.npcs.get(Integer.valueOf("7"));
					sprite2 = (Npc) mapData.npcs.get(Integer.valueOf("8"));
					sprite3 = (Npc) mapData.npcs.get(Integer.valueOf("0"));
					sprite1.row = 6;
					sprite1.col = 23;
					sprite2.row = 7;
					sprite2.col = 23;
					sprite3.row = 14;
					sprite3.col = 20;
				}
				// The scripted villagers are drawn in the screen row of map row 13. Each
				// moveSprite returns true on arrival, which advances storyStage from 27 to 28, 29
				// and 30 and queues dialog. At stage 31, once sub-step 3 is reached with no
				// message showing, a fade to loading takes the player to level 1 stage 0.
				if (row == (13 * tileHeight + tileHeight - player.scrollY) / tileHeight) {
					drawSprite(sprite1);
					drawSprite(sprite2);
					drawSprite(sprite3);
					if (Game.instance.gameScreen.storyStage == 27) {
						moveSprite(sprite1, 27, 13, 0, 0);
						if (moveSprite(sprite2, 29, 13, 0, 0)) {
							Game.instance.gameScreen.storyStage++;
							Game.instance.gameScreen.queueDialog("-1~-1~-1~-1~\u6751\u6c11\u7532\uff1a\u592a\u5e08\u5df2\u56e4\u805a\u5927\u6279\u5175\u529b,\u968f\u65f6\u51c6\u5907\u653b\u6253\u8fd9\u91cc!");
							Game.instance.gameScreen.queueDialog("-1~-1~-1~-1~\u6751\u6c11\u4e59\uff1a\u662f\u554a\uff01\u662f\u554a\uff01\u6211\u4eec\u8981\u600e\u4e48\u529e\u554a");
							Game.instance.gameScreen.currentDialog = Game.instance.gameScreen.popDialog();
						}
					} else if (Game.instance.gameScreen.storyStage == 28 && !Game.instance.gameScreen.dialogActive) {
						if (moveSprite(sprite3, 28, 14, 0, 0)) {
							Game.instance.gameScreen.storyStage++;
							Game.instance.gameScreen.queueDialog("6~-1~-1~-1~\u6e5b\u8fb0\u5b89\uff1a\u5927\u5bb6\u4e0d\u5fc5\u614c\u5f20,\u4e34\u5b89\u57ce\u5185\u6709\u91cd\u5175\u628a\u5b88,\u4e0d\u4f1a\u8ba9\u592a\u5e08\u7684\u9634\u8c0b\u5f97\u901e.");
							Game.instance.gameScreen.queueDialog("-1~-1~-1~-1~\u6751\u6c11\u4e59\uff1a\u53ef\u662f\u5927\u5175\u538b\u8fdb,\u57ce\u5185\u4eba\u5fc3\u60f6\u60f6");
							Game.instance.gameScreen.queueDialog("-1~-1~-1~-1~\u6751\u6c11\u7532\uff1a\u6211\u4eec\u8fd8\u662f\u6536\u62fe\u4e1c\u897f\u51c6\u5907\u9003\u547d\u5427");
							Game.instance.gameScreen.queueDialog("0~-1~-1~-1~\u5929\u67a2\uff1a\u8fd9...\u7b49\u7b49...");
							Game.instance.gameScreen.currentDialog = Game.instance.gameScreen.popDialog();
						}
					} else if (Game.instance.gameScreen.storyStage == 29 && !Game.instance.gameScreen.dialogActive) {
						moveSprite(sprite1, 23, 6, 0, 1);
						if (moveSprite(sprite2, 23, 6, 0, 1)) {
							Game.instance.gameScreen.storyStage++;
						}
					} else if (Game.instance.gameScreen.storyStage == 31 && Game.instance.gameScreen.storySubStep >= 3
							&& !Game.instance.gameScreen.messageShowing) {
						loaded = false;
						level = 1;
						stage = 0;
						animStep = 0;
						pendingDir = -1;
						moveCounter = 0;
						player.direction = -1;
						state = 4;
						nextState = 4;
						Game.instance.gameScreen.storyStage++;
					}
				}
			}

			// The player is drawn in the row holding cameraY + 16, and not at all while menu state
			// 2 covers the map.
			if (row == (this.player.cameraY + 16) / tileHeight && state != 2) {
				this.player.render(graphics);
			}
		}
	}

	/**
	 * Any non-negative value turns the prompt (promptShown) on and a negative value turns it off.
	 * The value itself is never stored.
	 */
	private void setPromptShown(int value) {
		this.promptShown = true;
		if (value < 0) {
			this.promptShown = false;
		}
	}

	/**
	 * Shows the prompt. On the action key it switches to another map of the same level without
	 * reloading level data, places the player at the given tile, and fades to loading through
	 * nextState 3. savedEntities is cleared so restoreState does not copy a battle snapshot into
	 * the new map.
	 */
	private void enterMap(int mapStage, int tileX, int tileY) {
		this.setPromptShown(4);
		if (this.actionPressed) {
			this.promptShown = false;
			this.actionPressed = false;
			this.currentTile = 0;
			Game.instance.gameScreen.savedEntities = null;
			this.loaded = true;
			this.mapData.stage = mapStage;
			this.mapData.currentMap = (LevelData2) this.mapData.maps.get(new Integer(mapStage));
			this.animStep = 0;
			this.pendingDir = -1;
			this.moveCounter = 0;
			this.player.direction = -1;
			this.mapData.currentMap.tileX = tileX;
			this.mapData.currentMap.tileY = tileY;
			this.state = 4;
			this.nextState = 3;
		}
	}

	/**
	 * Walking checks and monster movement stop while a dialog is up or the story blocks.
	 */
	private static boolean isDialogOpen() {
		return Game.instance.gameScreen.dialogActive || Game.instance.gameScreen.storyBlocking;
	}

	/**
	 * Runs at loading step 90. Unless loading from a save, it puts back the battle snapshot
	 * (entities, tile and facing) when savedPosition[0] >= 0, or else the map's start tile, with
	 * level 0 also facing up at scrollY 150. Clearing the marker and the active flag at the end
	 * makes both single use.
	 */
	private void restoreState() {
		if (Game.instance.gameScreen.storyStage != 38 && Game.instance.gameScreen.storyStage != 37
				&& Game.instance.gameScreen.storyStage != 109) {
			this.player.spriteBaseY = 16;
		}

		if (!Game.instance.gameScreen.active) {
			if (Game.instance.gameScreen.savedPosition[0] >= 0) {
				if (Game.instance.gameScreen.savedEntities != null) {
					this.mapInfo.entities.removeAllElements();
					for (int idx = 0; idx < Game.instance.gameScreen.savedEntities.size(); idx++) {
						this.mapInfo.entities.addElement(Game.instance.gameScreen.savedEntities.elementAt(idx));
					}
				}
				this.player.scrollToCol(Game.instance.gameScreen.savedPosition[0]);
				this.player.scrollToRow(Game.instance.gameScreen.savedPosition[1]);
				this.player.frameIndex = Game.instance.gameScreen.savedPosition[2];
				if (this.resumed) {
					this.resumed = false;
				}
			} else {
				this.player.scrollToCol(this.mapInfo.tileX);
				this.player.scrollToRow(this.mapInfo.tileY);
				if (level == 0) {
					this.player.frameIndex = 0;
					this.player.scrollY = 150;
				}
			}
		}

		Game.instance.gameScreen.savedPosition[0] = -1;
		Game.instance.gameScreen.active = false;
	}

	/**
	 * Stores the current entities and the player's tile and facing before leaving for a battle, so
	 * restoreState can bring them back. savedPosition[0] >= 0 marks the snapshot as present.
	 */
	private void saveState() {
		Game.instance.gameScreen.savedEntities = new Vector();
		for (int idx = 0; idx < this.mapInfo.entities.size(); idx++) {
			Game.instance.gameScreen.savedEntities.addElement(this.mapInfo.entities.elementAt(idx));
		}
		Game.instance.gameScreen.savedPosition[0] = this.player.getTileCol(0);
		Game.instance.gameScreen.savedPosition[1] = this.player.getTileRow(0);
		Game.instance.gameScreen.savedPosition[2] = this.player.frameIndex;
	}

	/**
	 * Java's % keeps the sign of nextInt, so abs maps the result into 0 to bound - 1. Example: -7
	 * % 4 = -3, which gives 3.
	 */
	private int randomInt(int bound) {
		return Math.abs(this.random.nextInt() % bound);
	}

	/**
	 * Fills the background, then draws tiles one tile beyond the view on the top and left. Anchor
	 * LEFT|BOTTOM with y shifted by a tile height puts each tile's top at row * 24 - scrollY. Tile
	 * values below 0 are left empty.
	 */
	private void drawTiles() {
		this.graphics.setColor(66, 19, 28);
		this.graphics.fillRect(0, 0, 240, 320);
		for (int row = -1; row < 18; row++) {
			this.tileRow = this.player.scrollY / this.tileHeight + row;
			for (int col = -1; col < 12; col++) {
				this.tileCol = this.player.scrollX / this.tileWidth + col;
				int tile;
				if (this.tileCol < this.mapInfo.cols / this.tileWidth && this.tileCol >= 0
						&& this.tileRow < this.mapInfo.rows / this.tileHeight && this.tileRow >= 0
						&& (tile = this.mapInfo.tileLayer[this.tileRow][this.tileCol]) >= 0) {
					this.graphics.drawImage(this.tileImages[tile], this.tileCol * this.tileWidth - this.player.scrollX,
							this.tileRow * this.tileHeight - this.player.scrollY + this.tileHeight, 36);
				}
			}
		}
	}

	/**
	 * Cuts a sheet into 24x24 images, row by row, so index = row * cols + col. Example: a 240 px
	 * wide sheet gives 10 per row, and tile 13 is row 1, column 3. Leftover edge pixels are
	 * dropped.
	 */
	private void splitTiles(Image image) {
		int cols = image.getWidth() / this.tileWidth;
		int rows = image.getHeight() / this.tileHeight;
		this.tileImages = new Image[cols * rows];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				this.tileImages[row * cols + col] = Image.createImage(this.tileWidth, this.tileHeight);
				Graphics tileGraphics;
				(tileGraphics = this.tileImages[row * cols + col].getGraphics()).drawImage(image,
						-col * this.tileWidth, -row * this.tileHeight, 20);
			}
		}
	}

	/**
	 * A marker is drawn at the centre of each exit on the current map when it is near the screen,
	 * and all markers are hidden while a prompt is up.
	 */
	private void drawExitMarkers() {
		if (!this.promptShown) {
			Enumeration portals = this.mapData.events.elements();
			while (portals.hasMoreElements()) {
				MonsterDef portal;
				if ((portal = (MonsterDef) portals.nextElement()).mapId == this.mapInfo.id) {
					int x = portal.col * this.tileWidth - this.player.scrollX + this.tileWidth / 2;
					int y = portal.row * this.tileHeight - this.player.scrollY + this.tileHeight * 3 / 2;
					if (x > -10 && x < 240 && y > -10 && y < 320) {
						this.targetSprite.draw(this.graphics,
								portal.col * this.tileWidth - this.player.scrollX + this.tileWidth / 2,
								portal.row * this.tileHeight - this.player.scrollY + this.tileHeight / 2);
						this.targetSprite.nextFrame();
					}
				}
			}
		}
	}

	/**
	 * At story stage 174 an item is drawn at tile (11, 14). Stepping onto it sends key 1000 to
	 * clear input and starts the story scene.
	 */
	private void drawEvents() {
		if (Game.instance.gameScreen.storyStage == 174) {
			if (this.itemSprite == null) {
				this.itemSprite = new AnimSprite("/spx/zhongyaowupin.sprite", "/spx/zhongyaowupin.png");
			}
			this.itemSprite.draw(this.graphics, 11 * this.tileWidth - this.player.scrollX + 10,
					14 * this.tileHeight - this.player.scrollY);
			this.itemSprite.nextFrame();
			if (this.player.getTileRow(0) == 14 && this.player.getTileCol(0) == 11) {
				this.keyPressed(1000);
				Game.instance.gameScreen.storyActive = true;
			}
		}

		if (level == 2 && this.mapInfo.id == 2) {
			for (int idx = 0; idx < this.fixedSpriteData.length; idx++) {
				this.graphics.drawImage(this.decorImages[this.fixedSpriteData[idx][0]],
						this.fixedSpriteData[idx][1] - this.player.scrollX,
						this.fixedSpriteData[idx][2] - this.player.scrollY, 36);
			}
			// The target marker is hidden while a prompt banner is shown.
			if (!this.promptShown) {
				this.targetSprite.draw(this.graphics, 83 - this.player.scrollX, 348 - this.player.scrollY);
				this.targetSprite.nextFrame();
			}
		}
	}

	/**
	 * Only kind-7 NPCs fill the shop. Mode 1 lists the NPC's goods. Mode 2 lists the player's
	 * items, and an empty inventory sets shopItems to null and shopCount to 0, which the state 7
	 * handlers check. Quantity arrays are rebuilt so their length matches shopCount.
	 */
	private void openShop(int mode) {
		switch (this.taskType) {
			case 7: {
				GameScreen gs = Game.instance.gameScreen;
				Vector goods = this.taskSprite.shopGoods;
				gs.shopItems = null;
				gs.shopMode = mode;
				if (gs.shopMode == 1) {
					gs.shopItems = goods;
					gs.shopCount = gs.shopItems.size();
					gs.shopScroll = 0;
					gs.shopCursor = 0;
					gs.shopTotal = 0;
					gs.shopQuantities = new int[gs.shopCount];
					gs.shopItemKinds = new int[gs.shopCount];
					return;
				}
				gs.shopItems = gs.player.itemIds;
				gs.sellCounts = gs.player.itemCounts;
				if (gs.shopItems.size() > 0) {
					gs.shopCount = gs.shopItems.size();
					gs.shopQuantities = new int[gs.shopCount];
					gs.shopItemKinds = new int[gs.shopCount];
				} else {
					gs.shopItems = null;
					gs.shopCount = 0;
				}
				gs.shopScroll = 0;
				gs.shopCursor = 0;
				gs.shopTotal = 0;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Images load once per opening: keyPressed clears panelImages when the menu closes, so the
	 * next opening reloads the set that fits menuCount. Image 0 is the panel and imageIndex
	 * (menuCursor + 1) the selected option, both anchored TOP|HCENTER; images 6 and 7 are the side
	 * arrows, which sway opposite each other.
	 */
	private void drawActionMenu(Graphics g, int imageIndex, int x, int y) {
		if (this.panelImages == null) {
			try {
				this.panelImages = new Image[8];
				if (this.menuCount == 3) {
					this.panelImages[0] = TextUtil.loadImage("/data/config.bin", 0);
					this.panelImages[1] = TextUtil.loadImage("/data/config.bin", 247);
					this.panelImages[2] = TextUtil.loadImage("/data/config.bin", 881);
					this.panelImages[3] = TextUtil.loadImage("/data/config.bin", 722);
				} else {
					for (int idx = 0; idx < 5; idx++) {
						this.panelImages[idx] = TextUtil.loadImage("/data/config.bin", false);
					}
					this.panelImages[5] = TextUtil.loadImage("/data/config.bin", true);
				}
				this.panelImages[6] = Image.createImage("/img/z.png");
				this.panelImages[7] = Image.createImage("/img/y.png");
			} catch (IOException e) {
			}
		}

		g.drawImage(this.panelImages[0], x, y - 33 + this.swayOffsets[this.swayIndex], 17);
		g.drawImage(this.panelImages[imageIndex], x, y - 27 + this.swayOffsets[this.swayIndex], 17);
		g.drawImage(this.panelImages[6], x - 30 - this.swayOffsets[this.swayIndex], y - 24, 17);
		g.drawImage(this.panelImages[7], x + 30 + this.swayOffsets[this.swayIndex], y - 24, 17);
		this.swayIndex++;
		if (this.swayIndex > this.swayOffsets.length - 1) {
			this.swayIndex = 0;
		}
	}

	/**
	 * Wraps within 0 to menuCount - 1.
	 */
	private void moveCursor(boolean forward) {
		if (forward) {
			this.menuCursor = this.menuCursor >= this.menuCount - 1 ? 0 : this.menuCursor + 1;
			return;
		}
		this.menuCursor = this.menuCursor <= 0 ? this.menuCount - 1 : this.menuCursor - 1;
	}

	/**
	 * Releases entity sprites and empties the level's npc, exit and map tables, so the next load
	 * with loaded false rebuilds them. Mode 0, used before a battle, also releases the sprites of
	 * each party slot whose id is set; mode 1, used for level exits, keeps them.
	 */
	private void resetScene(int mode) {
		if (this.mapData != null) {
			Vector entities = this.mapInfo.entities;
			for (int idx = 0; idx < entities.size(); idx++) {
				entities.elementAt(idx);
				AnimSprite.releaseAll();
			}
		}
		this.mapData.npcs.clear();
		this.mapData.events.clear();
		this.mapData.maps.clear();
		if (mode == 0) {
			if (this.targetSprite != null) {
				AnimSprite.releaseAll();
			}
			GameMap map = this.player;
			for (int idx = 0; idx < map.sprites.length; idx++) {
				if (map.partyIds[idx] >= 0) {
					AnimSprite.releaseAll();
					map.sprites[idx] = null;
				}
			}
		}
	}

	/**
	 * Uses the same screen position as the entity loop in drawMap, including the pixel offsets of
	 * a step in progress.
	 */
	private void drawSprite(Npc npc) {
		npc.sprite.draw(this.graphics, npc.col * this.tileWidth + npc.offsetX - this.player.scrollX
				+ this.tileWidth / 2, npc.row * this.tileHeight + npc.offsetY - this.player.scrollY
						+ this.tileHeight - 8);
		npc.sprite.nextFrame();
	}

	/**
	 * Moves 2 px per frame, 12 frames per tile, and changes row at a full tile, showing frame 3
	 * going down and 1 going up. It returns true only when the row already matches.
	 */
	private boolean moveSpriteY(Npc npc, int targetRow) {
		if (npc.row != targetRow) {
			if (npc.row < targetRow) {
				npc.offsetY += 2;
				if (npc.offsetY >= this.tileHeight) {
					npc.offsetY = 0;
					npc.row++;
				}
				npc.sprite.setFrame(3);
			} else {
				npc.offsetY -= 2;
				if (npc.offsetY <= -this.tileHeight) {
					npc.offsetY = 0;
					npc.row--;
				}
				npc.sprite.setFrame(1);
			}
			return false;
		}
		return true;
	}

	/**
	 * Horizontal counterpart of moveSpriteY, showing frame 7 going right and 5 going left.
	 */
	private boolean moveSpriteX(Npc npc, int targetCol) {
		if (npc.col != targetCol) {
			if (npc.col < targetCol) {
				npc.offsetX += 2;
				if (npc.offsetX >= this.tileHeight) {
					npc.offsetX = 0;
					npc.col++;
				}
				npc.sprite.setFrame(7);
			} else {
				npc.offsetX -= 2;
				if (npc.offsetX <= -this.tileHeight) {
					npc.offsetX = 0;
					npc.col--;
				}
				npc.sprite.setFrame(5);
			}
			return false;
		}
		return true;
	}

	/**
	 * With order 0 the sprite finishes the vertical leg before the horizontal one; otherwise
	 * horizontal comes first. Short-circuit && keeps the second leg from moving until the first is
	 * done, and frame 0 is set on arrival.
	 */
	private boolean moveSprite(Npc npc, int targetCol, int targetRow, int unused, int order) {
		if (order == 0) {
			if (this.moveSpriteY(npc, targetRow) && this.moveSpriteX(npc, targetCol)) {
				npc.sprite.setFrame(0);
				return true;
			}
		} else if (this.moveSpriteX(npc, targetCol) && this.moveSpriteY(npc, targetRow)) {
			npc.sprite.setFrame(0);
			return true;
		}
		return false;
	}
}
