/*
 * Runs one turn-based battle. paint builds the party, the enemies and the images over the first
 * intro frames, update drives the state machine and the attack animations, and keyPressed moves
 * through the command menu, target choice and end prompts. advanceTurn passes the turn to each
 * living party member in order, then to each living enemy, using partyIndex, enemyIndex and
 * subState. An all-enemies-down check starts a flash and then a fade that pays rewards and levels
 * characters, while an all-party-down check leads to a load prompt. Party stats live in the shared
 * profile and in Game.instance.gameScreen, which this screen reads and writes directly.
 */
package unnamed;

import java.util.Random;

import J2ME.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Screen {

   /**
    * Player data taken from the game screen at construction: per-character hp, mp, levels, exp,
    * items, gold and party ids, read and changed in place during the battle.
    */
   private GameMap profile;
   private Random random;
   /**
    * Screen state: 0 loads assets in paint, 3 raises the transition, 6 shows the first battle
    * frame, 2 is the command menu, 4 is target choice, 1 means an action is playing and 5 means a
    * story dialog is running.
    */
   private int state = 0;
   /**
    * 0 while party members take turns, 1 while enemies do; advanceTurn flips it when a side runs
    * out of living actors.
    */
   private int subState;
   public int partyIndex;
   private int enemyIndex;
   private boolean attacking;
   /**
    * Phase of the running attack: 0 moving to the target, 1 striking, 2 moving back. The party and
    * enemy sequences both use it, and the fields below it.
    */
   private int animStep;
   private int animTick;
   /**
    * Ticks spent moving each way. For example, home x 32 and enemy x 208 give stepX (208 - 50 -
    * 32) / 5 = 25, so after five steps x is 157 and is then set exactly to 158.
    */
   private int animFrames = 5;
   /**
    * Home position of the actor; savedX 0 marks that no home has been captured yet, which is why
    * it is put back to 0 after each return.
    */
   private int savedX;
   private int savedY;
   private int stepX;
   private int stepY;
   /**
    * Ticks of pause before a party member's strike begins; hitTicks does the same for enemies.
    */
   private int waitTicks;
   private boolean enemyAttacking;
   private int hitTicks;
   private int shakeX;
   private int shakeY;
   /**
    * Multiplier on shakeOffsets; while it is above 0 the shake follows the offset circle, and at 0
    * update swaps to a vertical jitter instead.
    */
   private int shakeScale = 2;
   private int shakeStep;
   private int shakeRepeats;
   /**
    * Static, so the shake countdown is shared by every instance; any value above 0 means a shake
    * is running.
    */
   private static int shakeTimer;
   private int[][] shakeOffsets = new int[][]{{2, -2}, {4, 0}, {2, 2}, {0, 4}, {-2, 2}, {-4, 0}, {-2, -2}, {0, -4}};
   /**
    * Set to 2 when the turn must wait: update then passes the turn only once no party member is
    * flashing and no message is up.
    */
   private int pendingCheck;
   /**
    * While set, drawFade covers the screen in black; fadeTick climbs by 2 per tick, so a fade
    * lasts 15 ticks.
    */
   private boolean fadeActive;
   private int fadeTick;
   /**
    * Enemy picked by the player in state 4; chosenIndex is the party member picked at random by an
    * attacking enemy.
    */
   public int targetIndex;
   public int chosenIndex;
   /**
    * Arrow bob: bobOffset climbs to 4 while bobPhase is 0 and falls back to 0 while it is 1.
    */
   private int bobPhase;
   private int bobOffset;
   /**
    * Victory rewards summed from every enemy when the fade ends, then copied into rewardRows and
    * the profile.
    */
   private int pendingSkillPoints;
   private int pendingMoney;
   private int[][] rewardRows;
   private int pendingExp = 0;
   /**
    * Number of party members whose character id is below 3; the battle's exp is divided by it.
    */
   private int survivorCount;
   /**
    * Levels gained per character id 0 to 2, shown and consumed one at a time; an entry set to -1
    * has been finished.
    */
   private int[] levelUps = new int[3];
   private boolean hasLevelUp;
   private boolean showingLevelUp;
   private boolean victory;
   /**
    * Pixels the reward lines have scrolled up, one per frame, to at most 160.
    */
   private int rewardScroll;
   private boolean victoryFlash;
   private int flashTick;
   private boolean defeatFlash;
   private int arrowX;
   private int arrowY;
   private boolean fleeing;
   /**
    * -1 means no flee roll yet, 0 means the escape succeeds and 1 means it fails.
    */
   private int fleeRoll = -1;
   private int fleeTick;
   /**
    * Menu moves are only requested here by keyPressed; the next update applies one step, with
    * direction 0 as next and 1 as previous.
    */
   private boolean menuMoving;
   private int menuDirection;
   /**
    * Tab passed to drawTabPanel when the item panel is open.
    */
   private int subMenuOpen = 0;
   /**
    * Selected command: keyPressed treats 0 as attack, 1 as flee and 2 as items.
    */
   private int menuIndex;
   /**
    * 0 shows the row of command icons, 1 shows the item panel.
    */
   private int menuLevel;
   /**
    * Set when the menu comes back; drawMenu skips one frame and clears it, and keyPressed ignores
    * input outside dialogs until then.
    */
   private boolean skipFrame;
   private boolean pendingTransition;
   /**
    * Set by cleanup; after it update, paint and keyPressed do nothing.
    */
   private boolean disposed;
   private int frameCount;
   /**
    * Raised after a defeat flash; saveState steps 0 fade, 1 reset, 2 load question, 3 save slot
    * list.
    */
   private boolean savePrompt;
   private int saveState;
   private int introTick;
   private int tileSize = 32;
   /**
    * Party spawn points: (32, 261), (32, 186) and (32, 272).
    */
   private int[][] partySpawnPos = new int[][]{{this.tileSize, 320 - (this.tileSize << 1) + 5}, {this.tileSize, 320 - this.tileSize * 5 + this.tileSize / 2 + 10}, {this.tileSize, 320 - this.tileSize - this.tileSize / 2}};
   /**
    * Row count - 1 gives, for each member, which spawn point it uses; one member takes point 0.
    */
   private int[][] partyOrder = new int[][]{{0}, {1, 2}, {0, 1, 2}};
   /**
    * Party spots at x 120, 72 and 168 on y 288, applied at fade tick 20 after a victory; indexed
    * by member, so it covers at most three members.
    */
   private int[][] restorePos = new int[][]{{120, 320 - this.tileSize}, {120 - this.tileSize - 16, 320 - this.tileSize}, {120 + this.tileSize + 16, 320 - this.tileSize}};
   /**
    * Enemy spots: (208, 261), (218, 240) and (218, 304).
    */
   private int[][] enemySlots = new int[][]{{240 - this.tileSize, 320 - (this.tileSize << 1) + 5}, {240 - this.tileSize + 10, 320 - this.tileSize * 3 + this.tileSize / 2}, {240 - this.tileSize + 10, 320 - this.tileSize / 2}};
   /**
    * Row count - 1 maps each enemy to a spot; with three enemies, enemy 0 takes the middle spot 1,
    * enemy 1 spot 0 and enemy 2 spot 2.
    */
   private int[][] enemySlotOrder = new int[][]{{0}, {1, 2}, {1, 0, 2}};
   /**
    * chapter and level pick the encounter row in minSlots, slotRandomRange and enemyTypes, and the
    * last two indexes of the stat and reward tables.
    */
   public int chapter = 2;
   public int level = 0;
   /**
    * Base sprite path per enemy type; paint appends .sprite and .png.
    */
   private String[] spritePaths = new String[]{"/zj/shuyao"};
   /**
    * Enemy count is nextRandom(slotRandomRange) + 1, raised to at least minSlots; a range of 1
    * always gives 1 before that floor.
    */
   private int[][] minSlots;
   private int[][] slotRandomRange;
   /**
    * Per chapter and level, the list of enemy types one is picked from for each slot.
    */
   private int[][][] enemyTypes;
   /**
    * Stat tables indexed [type][chapter][level]; type 0 at chapter 1, level 3 has 290 hp and 65
    * attack.
    */
   private int[][][] maxHealth;
   private int[][][] enemyAttack;
   private int[][][] skillPointRewards;
   private int[][][] expRewards;
   private int[][][] goldRewards;
   /**
    * Height in pixels of the health bar above an enemy sprite.
    */
   private int barOffset;
   private int[] slotTypes;
   private Image mapImage;
   private Image arrowImage;
   /**
    * Six command icons: entries 0 to 2 drawn normally, 3 to 5 for the selected command.
    */
   private Image[] menuIcons;
   private String[] menuLabels;
   private String[] rewardLabels;
   public Mover[] enemies;
   public Unit[] party;

   public BattleScreen() {
      int[][] spawnWeights = new int[][]{{50}, {5, 5, 5, 10, 15, 15, 10, 10}, {50}, {50}, {25}, {30}, {35}, {20}, new int[0], {40}};
      this.minSlots = new int[][]{{1}, {1, 1, 1, 1, 1, 1, 1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}};
      this.slotRandomRange = new int[][]{{1}, {1, 1, 1, 1, 1, 1, 1, 1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}};
      this.enemyTypes = new int[][][]{{{6}}, {{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}}, {{9}}, {{8}}, {{3}}, {{7}}, {{3}}, {{8}}, {{0}}, {{6}}};
      this.maxHealth = new int[][][]{{new int[0], {125, 125, 125, 290, 325, 325, 290, 290}, new int[0], new int[0], new int[0], {1350}, new int[0], new int[0], new int[0], new int[0]}};
      this.enemyAttack = new int[][][]{{new int[0], {40, 40, 40, 65, 120, 120, 65, 65}, new int[0], new int[0], new int[0], {205}, new int[0], new int[0], new int[0], new int[0]}};
      this.skillPointRewards = new int[][][]{{new int[0], {2, 2, 2, 3, 4, 4, 3, 3}, new int[0], new int[0], new int[0], {24}, new int[0], new int[0], new int[0], new int[0]}};
      this.expRewards = new int[][][]{{new int[0], {15, 15, 15, 20, 25, 25, 20, 20}, new int[0], new int[0], new int[0], {140}, new int[0], new int[0], new int[0], new int[0]}};
      this.goldRewards = new int[][][]{{new int[0], {25, 25, 25, 40, 50, 50, 40, 40}, new int[0], new int[0], new int[0], {350}, new int[0], new int[0], new int[0], new int[0]}};
      this.barOffset = 60;
      this.menuLabels = new String[]{"\u653b\u51fb", "\u9003\u8dd1", "\u9053\u5177"};
      this.rewardLabels = new String[]{"\u83b7\u5f97\u7269\u54c1:", "\u83b7\u5f97\u6280\u80fd\u503c:", "\u7ecf\u9a8c:", "\u91d1\u94b1:"};
      this.random = new Random();
      this.introTick = 0;
      // The game screen's player must exist before this constructor runs, since profile is read
      // from it here.
      this.profile = Game.instance.gameScreen.player;
   }

   public final void keyPressed(int key) {
      // Input is dropped while disposed, during an attack or flee, and during the load prompt at
      // story stage 20.
      if(!this.disposed && !this.attacking && !this.fleeing && (!this.savePrompt || Game.instance.gameScreen.storyStage != 20)) {
         // While a fade, a pending menu step or a skipped frame is under way, only dialog input in
         // state 5 is passed on.
         if(this.fadeActive || this.menuMoving || this.skipFrame) {
            if(this.state == 5) {
               Game.instance.gameScreen.handleDialogKey(key);
            }

         } else if(this.savePrompt) {
            // Key -7 leaves to screen 3; confirm moves saveState 2 to the slot list, and in the
            // list loads only a slot whose flag (selection + 2) is set.
            if(this.state != 5 && Game.instance.gameScreen.storyStage >= 0) {
               switch(key) {
               case -7:
                  this.cleanup();
                  Game.instance.switchTo(3);
                  break;
               case -6:
               case -5:
               case 53:
                  if(this.saveState == 2) {
                     this.saveState = 3;
                  } else if(this.saveState == 3 && Game.instance.isFlagSet(Game.instance.gameScreen.menuSelection + 2)) {
                     Game.instance.gameScreen.resetState();
                     Game.instance.gameScreen.active = true;
                     this.cleanup();
                     Game.instance.switchTo(7);
                  }
                  break;
               case -2:
               case 56:
                  if(this.saveState == 3) {
                     Game.instance.gameScreen.moveSaveDown();
                  }
                  break;
               case -1:
               case 50:
                  if(this.saveState == 3) {
                     Game.instance.gameScreen.moveSaveUp();
                  }
                  break;
               default:
                  break;
               }
            } else {
               Game.instance.gameScreen.handleDialogKey(key);
            }

         } else if(Game.instance.gameScreen.messageShowing) {
            switch(key) {
            case -6:
            case -5:
            case 53:
               Game.instance.gameScreen.messageShowing = false;
               break;
            default:
               break;
            }
         } else if(this.victory && !this.fadeActive) {
            // The first confirm opens the level panel; each next one uses up one level of the
            // lowest character id with levels left and refills its hp and mp. With levelUps {2, 0,
            // 1}, presses give {1, 0, 1}, {0, 0, 1}, then {-1, -1, 0} and the screen leaves to 7.
            if(this.hasLevelUp) {
               switch(key) {
               case -6:
               case -5:
               case 53:
                  if(!this.showingLevelUp) {
                     this.showingLevelUp = true;
                     return;
                  }

                  if(this.levelUps[0] > 0) {
                     --this.levelUps[0];
                     this.profile.hp[0] = this.profile.maxHp[0];
                     this.profile.mp[0] = this.profile.maxMp[0];
                     if(this.levelUps[0] == 0 && this.levelUps[1] == 0 && this.levelUps[2] == 0) {
                        this.cleanup();
                        Game.instance.switchTo(7);
                        return;
                     }
                  } else if(this.levelUps[1] > 0) {
                     this.levelUps[0] = -1;
                     --this.levelUps[1];
                     this.profile.hp[1] = this.profile.maxHp[1];
                     this.profile.mp[1] = this.profile.maxMp[1];
                     if(this.levelUps[1] == 0 && this.levelUps[2] == 0) {
                        this.cleanup();
                        Game.instance.switchTo(7);
                        return;
                     }
                  } else if(this.levelUps[2] > 0) {
                     this.levelUps[0] = -1;
                     this.levelUps[1] = -1;
                     --this.levelUps[2];
                     this.profile.hp[2] = this.profile.maxHp[2];
                     this.profile.mp[2] = this.profile.maxMp[2];
                     if(this.levelUps[2] == 0) {
                        this.cleanup();
                        Game.instance.switchTo(7);
                     }
                  }
                  break;
               default:
                  break;
               }
            } else {
               // With no level gained, any key ends the battle.
               this.cleanup();
               Game.instance.switchTo(7);
            }

         } else {
            switch(this.state) {
            case 1:
               return;
            case 2:
               switch(key) {
               case -7:
                  this.menuLevel = 0;
                  this.subMenuOpen = 0;
                  break;
               case -6:
               case -5:
               case 53:
                  // Moving right then left lands the target on the nearest living enemy: with all
                  // alive, index 0 goes to 1 and back to 0; with enemy 0 down, it goes to 1 and
                  // stays, since 0 is skipped.
                  if(this.menuIndex == 0) {
                     this.state = 4;
                     this.moveTarget(-4);
                     this.moveTarget(-3);
                     break;
                  }

                  if(this.menuIndex == 1) {
                     this.fleeing = true;
                     // Even split between 0 (escape) and 1 (failure); drawFlee acts on it.
                     this.fleeRoll = this.nextRandom(2);
                     break;
                  }

                  // With no items, message 22 is shown and the menu stays; otherwise the item tab
                  // is set and the code falls through to open the panel.
                  if(this.menuIndex == 2) {
                     if(this.profile.itemIds.size() < 1) {
                        Game.instance.gameScreen.messageShowing = true;
                        Game.instance.gameScreen.messageIndex = 22;
                        break;
                     }

                     this.subMenuOpen = 1;
                  }

                  // Reached only for the item command: the first confirm opens the panel, a later
                  // one confirms the panel's current choice.
                  if(this.menuLevel == 0) {
                     this.menuLevel = 1;
                     break;
                  }

                  Game.instance.gameScreen.confirmSelection();
                  break;
               case -4:
               case 54:
                  if(this.menuLevel == 0) {
                     this.menuMoving = true;
                     this.menuDirection = 0;
                  }
                  break;
               case -3:
               case 52:
                  if(this.menuLevel == 0) {
                     this.menuMoving = true;
                     this.menuDirection = 1;
                  }
                  break;
               case -2:
               case 56:
                  // Up and down step through commands at level 0 but move the panel cursor at
                  // level 1.
                  if(this.menuLevel == 0) {
                     this.menuMoving = true;
                     this.menuDirection = 0;
                     break;
                  }

                  Game.instance.gameScreen.cursorDown();
                  break;
               case -1:
               case 50:
                  if(this.menuLevel == 0) {
                     this.menuMoving = true;
                     this.menuDirection = 1;
                     break;
                  }

                  Game.instance.gameScreen.cursorUp();
                  break;
               case 1000:
                  break;
               default:
                  break;
               }
               return;
            case 4:
               switch(key) {
               case -7:
                  this.state = 2;
                  return;
               case -6:
               case -5:
               case 53:
                  // Starts the party attack; update's animation sets attacking false and passes
                  // the turn when it ends.
                  this.attacking = true;
                  this.state = 1;
                  this.menuLevel = 0;
                  this.subMenuOpen = 0;
                  this.menuIndex = 0;
                  this.pendingTransition = false;
                  if(Game.instance.gameScreen.storyStage == 9) {
                     Game.instance.gameScreen.storyStage = 10;
                  }
                  break;
               // Right and down pick the next living enemy, left and up the previous one.
               case -4:
               case -2:
               case 54:
               case 56:
                  this.moveTarget(-4);
                  return;
               case -3:
               case -1:
               case 50:
               case 52:
                  this.moveTarget(-3);
                  return;
               default:
                  break;
               }
               return;
            case 5:
               Game.instance.gameScreen.handleDialogKey(key);
               return;
            default:
               return;
            }
         }
      }
   }

   /**
    * Does nothing while a message, dialog, flash, victory or load prompt is up, so the turn stays
    * put until it is called again.
    */
   private void advanceTurn() {
      if(!Game.instance.gameScreen.messageShowing && this.state != 5 && !this.victoryFlash && !this.defeatFlash && !this.victory && !this.savePrompt) {
         if(this.subState == 0) {
            // Finds the next living party member after partyIndex; with one member the loop never
            // runs and the enemies take over at once.
            while(this.partyIndex < this.party.length - 1) {
               ++this.partyIndex;
               if(this.profile.hp[this.party[this.partyIndex].index] > 0) {
                  this.skipFrame = true;
                  this.state = 2;
                  this.targetIndex = 0;
                  return;
               }
            }

            this.partyIndex = 0;
            this.subState = 1;

            // Starts from enemyIndex, left at 0 by the end of the previous enemy phase, and skips
            // fallen enemies.
            while(this.enemies[this.enemyIndex].hp <= 0) {
               ++this.enemyIndex;
            }

            this.enemyAttacking = true;
         } else if(this.subState == 1) {
            // Finds the next living enemy; when none is left, the turn goes back to the first
            // living party member.
            while(this.enemyIndex < this.enemies.length - 1) {
               ++this.enemyIndex;
               if(this.enemies[this.enemyIndex].hp > 0) {
                  this.enemyAttacking = true;
                  return;
               }
            }

            this.enemyIndex = 0;
            this.subState = 0;
            this.targetIndex = 0;

            while(this.profile.hp[this.party[this.partyIndex].index] <= 0) {
               ++this.partyIndex;
            }

            this.skipFrame = true;
            this.state = 2;
         }
      }
   }

   /**
    * Starts a shake of six timer units at scale 2; with no repeats, update traces the 8 offsets
    * once, from (4, -4) to (0, -8), and then stops with both offsets back at 0.
    */
   public final void resetShake() {
      shakeTimer = 6;
      this.shakeScale = 2;
      this.shakeX = 0;
      this.shakeY = 0;
      this.shakeStep = 0;
      this.shakeRepeats = 0;
   }

   /**
    * Runs one logic tick. pendingCheck 2 waits until no party member is flashing from a hit and no
    * message is up, then passes the turn on.
    */
   public final void update() {
      if(this.disposed) {
         return;
      }

      // pendingCheck 2 is handled before the state switch, so the turn can move on in any state.
      if(this.pendingCheck == 2) {
         boolean anyFlashing = false;

         for(int i = 0; i < this.party.length; ++i) {
            if(this.party[i].flashing) {
               anyFlashing = true;
               break;
            }
         }

         if(!anyFlashing && !Game.instance.gameScreen.messageShowing) {
            this.advanceTurn();
            this.pendingCheck = 0;
         }
      }

      switch(this.state) {
      case 0:
         // paint raises introTick by 2 per frame, so state 3 begins after about 50 loading frames.
         Game.instance.gameScreen.adjustTransition(-20);
         if(this.introTick >= 100) {
            this.state = 3;
         }
         break;
      case 1:
      case 2:
         Game.instance.gameScreen.updateStory();
         if(this.state == 2 && this.menuMoving) {
            if(this.menuDirection == 0) {
               this.menuMoving = false;
               // With three labels, the next step from index 2 wraps to 0 and the previous step
               // from 0 wraps to 2.
               if(this.menuIndex < this.menuLabels.length - 1) {
                  ++this.menuIndex;
               } else {
                  this.menuIndex = 0;
               }
            } else if(this.menuDirection == 1) {
               this.menuMoving = false;
               if(this.menuIndex > 0) {
                  --this.menuIndex;
               } else {
                  this.menuIndex = this.menuLabels.length - 1;
               }
            }
         }

         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].update();
         }

         for(int i = 0; i < this.party.length; ++i) {
            this.party[i].onUpdate();
         }

         // party member runs to the target, attacks, and runs back
         if(this.attacking) {
            // The step sizes are worked out once per attack, while savedX is still 0. Character id
            // 2 stops at x 100; others stop 50 pixels left of the target.
            if(this.animStep == 0) {
               if(this.savedX == 0) {
                  this.savedX = this.party[this.partyIndex].x;
                  this.savedY = this.party[this.partyIndex].y;
                  if(this.party[this.partyIndex].index == 2) {
                     this.stepX = (100 - this.savedX) / this.animFrames;
                  } else {
                     this.stepX = (this.enemies[this.targetIndex].x - 50 - this.savedX) / this.animFrames;
                  }

                  this.stepY = (this.enemies[this.targetIndex].y - this.savedY) / this.animFrames;
               }

               ++this.animTick;
               this.party[this.partyIndex].x += this.stepX;
               this.party[this.partyIndex].y += this.stepY;
               // Integer division can leave a remainder, so the final step puts the actor exactly
               // on the target spot.
               if(this.animTick == this.animFrames) {
                  if(this.party[this.partyIndex].index == 2) {
                     this.party[this.partyIndex].x = 100;
                  } else {
                     this.party[this.partyIndex].x = this.enemies[this.targetIndex].x - 50;
                  }

                  this.party[this.partyIndex].y = this.enemies[this.targetIndex].y;
                  this.animStep = 1;
                  this.animTick = 0;
               }
            } else if(this.animStep == 1) {
               // After a 5-tick pause, key -5 is fed each tick until the sprite reaches its last
               // frame (not frame 0), then key 1000 is sent and the return starts.
               if(this.waitTicks < 5) {
                  ++this.waitTicks;
               } else {
                  this.party[this.partyIndex].onKey(-5);
                  if(this.party[this.partyIndex].sprite.getFrame() != 0 && this.party[this.partyIndex].isLastFrame()) {
                     this.party[this.partyIndex].onKey(1000);
                     this.animStep = 2;
                  }
               }
            } else if(this.animStep == 2) {
               ++this.animTick;
               this.party[this.partyIndex].x -= this.stepX;
               this.party[this.partyIndex].y -= this.stepY;
               // The return subtracts the same steps, then the actor snaps home and every
               // animation field is cleared for the next actor before the defeat check and the
               // turn hand-off.
               if(this.animTick == this.animFrames) {
                  this.party[this.partyIndex].x = this.savedX;
                  this.party[this.partyIndex].y = this.savedY;
                  this.animStep = 0;
                  this.animTick = 0;
                  this.savedX = 0;
                  this.savedY = 0;
                  this.stepX = 0;
                  this.stepY = 0;
                  this.waitTicks = 0;
                  this.attacking = false;
                  this.checkPartyDefeated();
                  this.advanceTurn();
               }
            }
         }

         // enemy runs to a random living party member, attacks, and runs back
         if(this.enemyAttacking) {
            if(this.animStep == 0) {
               if(this.savedX == 0) {
                  // Draws again until the pick is alive, so this never ends if every member is
                  // down. At story stage 116 the last slot is forced.
                  do {
                     this.chosenIndex = this.nextRandom(this.party.length);
                     if(Game.instance.gameScreen.storyStage == 116) {
                        this.chosenIndex = this.party.length - 1;
                     }
                  } while(this.profile.hp[this.party[this.chosenIndex].index] <= 0);

                  // Types 2, 3, 5 and 7 stop at x 140, type 9 keeps stepX 0 and moves only
                  // vertically, and all others stop 50 pixels right of the chosen member.
                  this.savedX = this.enemies[this.enemyIndex].x;
                  this.savedY = this.enemies[this.enemyIndex].y;
                  if(this.enemies[this.enemyIndex].type != 2 && this.enemies[this.enemyIndex].type != 3 && this.enemies[this.enemyIndex].type != 5 && this.enemies[this.enemyIndex].type != 7) {
                     if(this.enemies[this.enemyIndex].type != 9) {
                        this.stepX = (this.party[this.chosenIndex].x + 50 - this.savedX) / this.animFrames;
                     }
                  } else {
                     this.stepX = (140 - this.savedX) / this.animFrames;
                  }

                  this.stepY = (this.party[this.chosenIndex].y - this.savedY) / this.animFrames;
               }

               ++this.animTick;
               this.enemies[this.enemyIndex].x += this.stepX;
               this.enemies[this.enemyIndex].y += this.stepY;
               if(this.animTick == this.animFrames) {
                  if(this.enemies[this.enemyIndex].type != 2 && this.enemies[this.enemyIndex].type != 3 && this.enemies[this.enemyIndex].type != 5 && this.enemies[this.enemyIndex].type != 7) {
                     if(this.enemies[this.enemyIndex].type != 9) {
                        this.enemies[this.enemyIndex].x = this.party[this.chosenIndex].x + 50;
                     }
                  } else {
                     this.enemies[this.enemyIndex].x = 140;
                  }

                  this.enemies[this.enemyIndex].y = this.party[this.chosenIndex].y;
                  this.animStep = 1;
                  this.animTick = 0;
               }
            } else if(this.animStep == 1) {
               // Same pause-and-strike handshake as the party, with isLast ending the strike.
               if(this.hitTicks < 5) {
                  ++this.hitTicks;
               } else {
                  this.enemies[this.enemyIndex].onKey(-5);
                  if(this.enemies[this.enemyIndex].sprite.getFrame() != 0 && this.enemies[this.enemyIndex].isLast()) {
                     this.enemies[this.enemyIndex].onKey(1000);
                     this.animStep = 2;
                  }
               }
            } else if(this.animStep == 2) {
               ++this.animTick;
               this.enemies[this.enemyIndex].x -= this.stepX;
               this.enemies[this.enemyIndex].y -= this.stepY;
               if(this.animTick == this.animFrames) {
                  this.enemies[this.enemyIndex].x = this.savedX;
                  this.enemies[this.enemyIndex].y = this.savedY;
                  this.animStep = 0;
                  this.animTick = 0;
                  this.savedX = 0;
                  this.savedY = 0;
                  this.stepX = 0;
                  this.stepY = 0;
                  this.hitTicks = 0;
                  this.enemyAttacking = false;
                  // Both sides are checked after an enemy attack before the turn moves on.
                  this.checkPartyDefeated();
                  this.checkEnemiesDefeated();
                  this.advanceTurn();
               }
            }
         }

         for(int i = 0; i < this.enemies.length; ++i) {
            // Fallen enemies go to state 8, which paint skips when drawing sprites.
            if(this.enemies[i].state != 8 && this.enemies[i].hp <= 0) {
               this.enemies[i].state = 8;
            }
         }

         // Run every tick so a victory is caught as soon as the last enemy's hp reaches 0.
         this.checkEnemiesDefeated();
         Game.instance.gameScreen.adjustTransition(-20);

         // An amount that an item restored to a member in the party is cleared and sets
         // pendingCheck, so the turn waits for that member's flash.
         for(int i = 0; i < this.profile.itemRestored.length; ++i) {
            if(this.profile.itemRestored[i] > 0) {
               for(int j = 0; j < this.party.length; ++j) {
                  if(this.party[j].index == i) {
                     this.profile.itemRestored[i] = 0;
                     this.pendingCheck = 2;
                     break;
                  }
               }
            }
         }
         break;
      case 3:
         // Raises the transition 20 per tick until it reaches 320, which takes 16 ticks from 0,
         // then moves to state 6.
         if(Game.instance.gameScreen.transitionLevel < 320) {
            Game.instance.gameScreen.adjustTransition(20);
         }

         if(Game.instance.gameScreen.transitionLevel >= 320) {
            this.state = 6;
         }
         break;
      case 5:
         // Units keep animating during a story dialog; when it closes the menu returns with one
         // skipped frame.
         Game.instance.gameScreen.updateStory();

         for(int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].update();
         }

         for(int i = 0; i < this.party.length; ++i) {
            this.party[i].onUpdate();
         }

         if(!Game.instance.gameScreen.dialogActive) {
            this.state = 2;
            this.skipFrame = true;
         }
         break;
      case 6:
         Game.instance.gameScreen.adjustTransition(-20);
         break;
      default:
         break;
      }

      // With scale above 0 the offsets cycle and shakeRepeats extra laps are run; with scale 0,
      // shakeTimer counts down while y swaps between -2 and 2, so the shake lasts as many ticks as
      // the timer.
      if(shakeTimer > 0) {
         if(this.shakeScale > 0) {
            this.shakeX = this.shakeOffsets[this.shakeStep][0] * this.shakeScale;
            this.shakeY = this.shakeOffsets[this.shakeStep][1] * this.shakeScale;
            ++this.shakeStep;
            if(this.shakeStep > this.shakeOffsets.length - 1) {
               if(this.shakeRepeats == 0) {
                  shakeTimer = 0;
                  this.shakeStep = 0;
               } else {
                  --this.shakeRepeats;
                  this.shakeStep = 0;
               }
            }
         } else {
            --shakeTimer;
            if(this.shakeY >= 0) {
               this.shakeY = -2;
            } else {
               this.shakeY = 2;
            }
         }

         if(shakeTimer == 0) {
            this.shakeY = 0;
         }
      }

      if(this.fadeActive) {
         this.fadeTick += 2;
         // At fadeTick 30 the fade ends; on a victory every party member is set to state 8, each
         // character left at 0 hp is raised to 1, and rewards are collected.
         if(this.fadeTick == 30) {
            this.fadeActive = false;
            this.fadeTick = 0;
            if(this.victory) {
               for(int i = 0; i < this.party.length; ++i) {
                  this.party[i].state = 8;
                  if(this.profile.hp[this.party[i].index] < 1) {
                     this.profile.hp[this.party[i].index] = 1;
                  }
               }

               for(int i = 0; i < this.enemies.length; ++i) {
                  // Rewards are read per enemy by type, chapter and level; two type 0 enemies at
                  // chapter 1, level 3 give 6 skill points, 40 exp and 80 money.
                  this.pendingSkillPoints += this.skillPointRewards[this.enemies[i].type][this.chapter][this.level];
                  this.pendingExp += this.expRewards[this.enemies[i].type][this.chapter][this.level];
                  this.pendingMoney += this.goldRewards[this.enemies[i].type][this.chapter][this.level];
               }

               // Row 0 holds skill points, row 1 exp and row 2 money; drawRewards only draws the
               // last two rows.
               this.rewardRows = new int[3][2];
               this.rewardRows[0][0] = this.pendingSkillPoints;
               this.rewardRows[1][0] = this.pendingExp;
               this.rewardRows[2][0] = this.pendingMoney;
               this.profile.skillPoints += this.pendingSkillPoints;
               this.profile.gold += this.pendingMoney;

               for(int i = 0; i < this.party.length; ++i) {
                  if(this.party[i].index < 3) {
                     // Counts members by character id, not by hp, so a fallen member also takes a
                     // share of the exp.
                     ++this.survivorCount;
                  }
               }

               // experience is shared among the first three characters
               for(int i = 0; i < this.party.length; ++i) {
                  int id = this.party[i].index;
                  if(id < 3) {
                     if(this.profile.levels[id] < 100) {
                        // Characters at level 100 receive no exp.
                        this.profile.exp[id] += this.pendingExp / this.survivorCount;
                     }

                     // A single battle can give several levels: with nextExp 100, exp 90 plus 40
                     // gives 130, one level and 30 carried over. The next threshold is (level / 5
                     // + 1) * 50, so reaching level 10 needs 150 next; character 0 also gains 20
                     // max hp and 3 attack per level.
                     while(this.profile.levels[id] < 100 && this.profile.exp[id] >= this.profile.nextExp[id]) {
                        this.profile.exp[id] -= this.profile.nextExp[id];
                        ++this.profile.levels[id];
                        this.profile.nextExp[id] = (this.profile.levels[id] / 5 + 1) * 50;
                        if(id == 0) {
                           this.profile.maxHp[id] += 20;
                           this.profile.addAttack(0, 3);
                        }

                        ++this.levelUps[id];
                        this.hasLevelUp = true;
                     }
                  }
               }

               return;
            }
         }
      } else if(!this.defeatFlash && !this.savePrompt) {
         // fadeTick is kept during the flashes and the load prompt, because the prompt's own fade
         // counts with it.
         this.fadeTick = 0;
      }
   }

   /**
    * Drawn last in paint, so the black cover hides the whole battle; the party is moved to
    * restorePos halfway through, while the screen is black.
    */
   private void drawFade(Graphics g) {
      if(this.fadeActive) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if(this.fadeTick == 20 && this.victory) {
            for(int i = 0; i < this.party.length; ++i) {
               this.party[i].x = this.restorePos[i][0];
               this.party[i].y = this.restorePos[i][1];
            }
         }
      }
   }

   private void checkEnemiesDefeated() {
      boolean anyAlive = false;

      for(int i = 0; i < this.enemies.length; ++i) {
         if(this.enemies[i].hp > 0) {
            anyAlive = true;
            break;
         }
      }

      // Once every enemy is down, the red and white flash starts; paint then sets victory and
      // starts the fade.
      if(!anyAlive && !this.victory) {
         this.victoryFlash = true;
         // The flash runs at transition speed 150; paint sets it back to 40 when the flash ends.
         Config.transitionSpeed = 150;
      }
   }

   private void drawRewards(Graphics g) {
      if(!this.fadeActive && this.victory && this.rewardRows != null) {
         // When counter 0 passes 8000, all three counters drop by 8000.
         if(this.profile.counters[0] > 8000) {
            this.profile.counters[0] -= 8000;
            this.profile.counters[1] -= 8000;
            this.profile.counters[2] -= 8000;
         }

         g.setColor(16777215);

         // Only the last two rows, exp and money, are drawn: labels end at x 120 (top-right
         // anchor) and values start at x 122 (top-left), moving up by rewardScroll.
         for(int i = 0; i < this.rewardRows.length; ++i) {
            if(i == this.rewardRows.length - 1) {
               g.drawString(this.rewardLabels[3], 120, 160 + i * Config.lineHeight - this.rewardScroll, 24);
               g.drawString(new StringBuffer().append(this.rewardRows[i][0]).append("").toString(), 122, 160 + i * Config.lineHeight - this.rewardScroll, 20);
            } else if(i == this.rewardRows.length - 2) {
               g.drawString(this.rewardLabels[2], 120, 160 + i * Config.lineHeight - this.rewardScroll, 24);
               g.drawString(new StringBuffer().append(this.rewardRows[i][0]).append("").toString(), 122, 160 + i * Config.lineHeight - this.rewardScroll, 20);
            }
         }

         if(this.rewardScroll < 160) {
            ++this.rewardScroll;
         }
      }
   }

   /**
    * Scans from targetIndex toward the start (-3) or the end (-4) and takes the first living
    * enemy; when none is found the target stays, and the arrow moves to the target's position
    * either way.
    */
   private void moveTarget(int key) {
      if(key == -3) {
         int index = this.targetIndex;
         while(index > 0) {
            --index;
            if(this.enemies[index].hp > 0) {
               this.targetIndex = index;
               break;
            }
         }

         this.arrowX = this.enemies[this.targetIndex].x;
         this.arrowY = this.enemies[this.targetIndex].y;
      }

      if(key == -4) {
         int index = this.targetIndex;
         while(index < this.enemies.length - 1) {
            ++index;
            if(this.enemies[index].hp > 0) {
               this.targetIndex = index;
               break;
            }
         }

         this.arrowX = this.enemies[this.targetIndex].x;
         this.arrowY = this.enemies[this.targetIndex].y;
      }
   }

   /**
    * Runs from paint, so its timing counts frames, not update ticks.
    */
   private void drawFlee(Graphics g) {
      if(this.fleeing) {
         if(this.fleeRoll < 0) {
            this.fleeRoll = this.nextRandom(2);
         }

         // A successful escape slides the party 6 pixels left per frame; after 21 frames the
         // battle ends to screen 7.
         if(this.fleeRoll == 0) {
            ++this.fleeTick;

            for(int i = 0; i < this.party.length; ++i) {
               this.party[i].x -= 6;
            }

            if(this.fleeTick > 20) {
               this.fleeing = false;
               this.fleeTick = 0;
               this.fleeRoll = -1;
               this.cleanup();
               Game.instance.switchTo(7);
            }
         } else {
            g.setColor(16777215);
            g.drawString("\u9003\u8dd1\u5931\u8d25\uff01", 120, 100, 33);
            // A failed escape shows its text for 21 frames; setting partyIndex to the party length
            // then makes advanceTurn skip the remaining members and start the enemies' turn.
            ++this.fleeTick;
            if(this.fleeTick > 20) {
               this.fleeing = false;
               this.fleeTick = 0;
               this.fleeRoll = -1;
               this.state = 1;
               this.menuLevel = 0;
               this.subMenuOpen = 0;
               this.menuIndex = 0;
               this.pendingTransition = false;
               this.partyIndex = this.party.length;
               this.advanceTurn();
            }
         }
      }
   }

   private void drawMenu(Graphics g) {
      if(this.state == 2) {
         // The frame right after the menu returns draws no menu; clearing skipFrame here
         // re-enables keys.
         if(this.skipFrame) {
            this.skipFrame = false;
            return;
         }

         if(this.menuLevel == 0) {
            // Icons sit at x 90, 120 and 150; the selected one uses its highlighted image 15
            // pixels higher.
            for(int i = 0; i < this.menuLabels.length; ++i) {
               if(i == this.menuIndex) {
                  g.drawImage(this.menuIcons[i + 3], 90 + i * 30, 145, 3);
               } else {
                  g.drawImage(this.menuIcons[i], 90 + i * 30, 160, 3);
               }
            }

            g.setColor(16777215);
            g.drawString(this.menuLabels[this.menuIndex], 120, 170, 17);
         } else if(this.menuLevel == 1) {
            Game.instance.gameScreen.drawTabPanel(g, this.subMenuOpen);
            // When the flee command is selected, the left soft key is passed as -1.
            Game.instance.gameScreen.drawSoftKeys(g, this.menuIndex == 1 ? -1 : 0, 1);
         }
      }
   }

   private void cleanup() {
      // Setting disposed first stops update, paint and keyPressed from touching the released
      // sprites.
      this.disposed = true;
      this.menuIcons = null;

      // The static releaseAll is called once per unit.
      for(int i = 0; i < this.party.length; ++i) {
         AnimSprite.releaseAll();
      }

      for(int i = 0; i < this.enemies.length; ++i) {
         AnimSprite.releaseAll();
      }

      // At story stages 45 and 46 the second party slot is cleared.
      if(Game.instance.gameScreen.storyStage == 45 || Game.instance.gameScreen.storyStage == 46) {
         this.profile.partyIds[1] = -1;
      }
   }

   public final void paint(Graphics g) {
      if(this.disposed) {
         return;
      }

      switch(this.state) {
      case 0:
         // Each loading step runs on one exact introTick value; since introTick climbs 0, 2, 4 and
         // so on, each of 30, 32 and 34 is reached once.
         GameScreen.drawLoadingProgress(g, this.introTick);
         this.introTick += 2;

         try {
            if(this.introTick == 30) {
               // Builds one party member from partyIds[0]; it takes spawn point 0, at (32, 261).
               int count = 1;
               this.party = new Unit[count];

               for(int i = 0; i < count; ++i) {
                  if(this.profile.partyIds[i] == 0) {
                     this.party[i] = new BattleTurn();
                     this.party[i].sprite = new AnimSprite("/zj/waerte.sprite", "/zj/waerte.png");
                  }

                  this.party[i].index = this.profile.partyIds[i];
                  this.party[i].x = this.partySpawnPos[this.partyOrder[count - 1][i]][0];
                  this.party[i].y = this.partySpawnPos[this.partyOrder[count - 1][i]][1];
               }
            } else if(this.introTick == 32) {
               this.mapImage = Image.createImage("/game2/map.png");
               // Enemy count: random roll raised to the minimum, then in chapter 7 held to at most
               // 2 below character level 18 and at least 2 from level 18, and never above 3.
               int count = this.nextRandom(this.slotRandomRange[this.chapter][this.level]) + 1;
               if(count < this.minSlots[this.chapter][this.level]) {
                  count = this.minSlots[this.chapter][this.level];
               }

               if(this.chapter == 7) {
                  if(this.profile.levels[0] < 18) {
                     if(count > 2) {
                        count = 2;
                     }
                  } else if(count < 2) {
                     count = 2;
                  }
               }

               if(count > 3) {
                  count = 3;
               }

               // per enemy type: number loaded so far, and the slot whose sprite is shared
               int[][] loaded = new int[10][2];
               this.enemies = new Mover[count];
               this.slotTypes = new int[count];

               for(int i = 0; i < count; ++i) {
                  this.slotTypes[i] = this.enemyTypes[this.chapter][this.level][this.nextRandom(this.enemyTypes[this.chapter][this.level].length)];
               }

               // With three enemies whose first type differs from both others, the third copies
               // the first, so at least two of three share a type.
               if(count > 2 && this.slotTypes[0] != this.slotTypes[1] && this.slotTypes[0] != this.slotTypes[2]) {
                  this.slotTypes[2] = this.slotTypes[0];
               }

               for(int i = 0; i < count; ++i) {
                  switch(this.slotTypes[i]) {
                  case 0:
                     this.enemies[i] = new ActionBehavior();
                     break;
                  default:
                     break;
                  }

                  // The first enemy of a type loads the sprite files; later enemies of that type
                  // build their sprite from the first one's, recorded in loaded[type][1].
                  if(loaded[this.slotTypes[i]][0] == 0) {
                     this.enemies[i].sprite = new AnimSprite(new StringBuffer().append(this.spritePaths[this.slotTypes[i]]).append(".sprite").toString(), new StringBuffer().append(this.spritePaths[this.slotTypes[i]]).append(".png").toString());
                     loaded[this.slotTypes[i]][1] = i;
                  } else {
                     this.enemies[i].sprite = new AnimSprite(this.enemies[loaded[this.slotTypes[i]][1]].sprite);
                  }

                  // hp starts at max; toggleMode runs after the stats and position are set.
                  this.enemies[i].maxHp = this.maxHealth[this.slotTypes[i]][this.chapter][this.level];
                  this.enemies[i].hp = this.enemies[i].maxHp;
                  this.enemies[i].attack = this.enemyAttack[this.slotTypes[i]][this.chapter][this.level];
                  this.enemies[i].barOffset = this.barOffset;
                  ++loaded[this.slotTypes[i]][0];
                  this.enemies[i].type = this.slotTypes[i];
                  this.enemies[i].x = this.enemySlots[this.enemySlotOrder[count - 1][i]][0];
                  this.enemies[i].y = this.enemySlots[this.enemySlotOrder[count - 1][i]][1];
                  this.enemies[i].toggleMode();
               }
            } else if(this.introTick == 34) {
               this.arrowImage = Image.createImage("/game2/jiantou.png");
               this.menuIcons = new Image[6];

               for(int i = 0; i < this.menuIcons.length; ++i) {
                  this.menuIcons[i] = Image.createImage(new StringBuffer().append("/game2/k").append(i + 1).append(".png").toString());
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         Game.instance.gameScreen.drawTransition(g);
         break;
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
         g.setColor(8, 36, 56);
         g.fillRect(0, 0, 240, 320);
         // The map image is drawn three times, at x 0, 60 and 120, anchored left-middle on y 160
         // and moved by the shake offsets.
         g.drawImage(this.mapImage, 0 - this.shakeX, 160 - this.shakeY, 6);
         g.drawImage(this.mapImage, 60 - this.shakeX, 160 - this.shakeY, 6);
         g.drawImage(this.mapImage, 120 - this.shakeX, 160 - this.shakeY, 6);
         // Alternates red and white each frame for 10 frames, then sets victory and starts the
         // fade that pays rewards.
         if(this.victoryFlash) {
            ++this.flashTick;
            if(this.flashTick % 2 == 0) {
               g.setColor(16711680);
            } else {
               g.setColor(16777215);
            }

            g.fillRect(0, 0, 240, 320);
            if(this.flashTick >= 10) {
               this.flashTick = 0;
               Config.transitionSpeed = 40;
               this.victoryFlash = false;
               this.victory = true;
               this.fadeActive = true;
            }
         }

         // Same flash for a defeat, after which the load prompt begins.
         if(this.defeatFlash) {
            ++this.flashTick;
            Config.transitionSpeed = 150;
            if(this.flashTick % 2 == 0) {
               g.setColor(16711680);
            } else {
               g.setColor(16777215);
            }

            g.fillRect(0, 0, 240, 320);
            if(this.flashTick >= 10) {
               this.flashTick = 0;
               Config.transitionSpeed = 40;
               this.defeatFlash = false;
               this.savePrompt = true;
            }
         }

         // draw back to front, bucketed by row
         for(int row = 0; row < 40; ++row) {
            for(int i = 0; i < this.enemies.length; ++i) {
               // Rows are 8 pixels high, so 40 rows cover 320 pixels: y 261 falls in row 32.
               // Within a row enemies are drawn before party members, and a unit outside 0 to 319
               // is not drawn.
               if(this.enemies[i].y / 8 == row) {
                  Mover enemy = this.enemies[i];
                  if(enemy.state != 8) {
                     enemy.sprite.setX(enemy.x - this.shakeX);
                     enemy.sprite.setY(enemy.y + 10 - this.shakeY);
                     enemy.sprite.paint(g);
                     enemy.sprite.nextFrame();
                  }

                  if(enemy.hp > 0) {
                     // After a hit the red bar starts at the old hp and shrinks by one hp unit per
                     // frame for up to 31 frames, then shownHp catches up: from 290 of 290, ten
                     // frames later it is 280 * 50 / 290 = 48 pixels.
                     if(enemy.shownHp != enemy.hp) {
                        g.setColor(248, 17, 76);
                        g.fillRect(enemy.sprite.getX() - 24, enemy.sprite.getY() - enemy.barOffset - 8, (enemy.shownHp - enemy.hpFadeTick) * 50 / enemy.maxHp, 4);
                        ++enemy.hpFadeTick;
                        if(enemy.hpFadeTick > 30) {
                           enemy.shownHp = enemy.hp;
                           enemy.hpFadeTick = 0;
                        }
                     }

                     g.setColor(156, 255, 0);
                     // The green bar is 50 pixels at full hp: 145 of 290 gives 25.
                     g.fillRect(enemy.sprite.getX() - 24, enemy.sprite.getY() - enemy.barOffset - 5, enemy.hp * 50 / enemy.maxHp, 4);
                     // At full health a small three-pixel step is drawn at the bar's right end.
                     if(enemy.hp == enemy.maxHp) {
                        g.fillRect(enemy.sprite.getX() - 24 + 50, enemy.sprite.getY() - enemy.barOffset - 4, 1, 3);
                        g.fillRect(enemy.sprite.getX() - 24 + 51, enemy.sprite.getY() - enemy.barOffset - 3, 1, 2);
                        g.fillRect(enemy.sprite.getX() - 24 + 52, enemy.sprite.getY() - enemy.barOffset - 2, 1, 1);
                     }

                     GameScreen.drawNumberLeft(g, enemy.sprite.getX() + 1, enemy.sprite.getY() - enemy.barOffset - 19, enemy.maxHp);
                     GameScreen.drawNumberRight(g, enemy.sprite.getX() - 8, enemy.sprite.getY() - enemy.barOffset - 19, enemy.hp);
                     GameScreen.drawSlash(g, enemy.sprite.getX() - 7, enemy.sprite.getY() - enemy.barOffset - 19);
                  }

                  enemy.paintDamage(g);
               }
            }

            for(int i = 0; i < this.party.length; ++i) {
               if(this.party[i].y / 8 == row) {
                  this.party[i].draw(g, this.shakeX, this.shakeY);
               }
            }
         }

         if(!this.fleeing) {
            this.drawMenu(g);
         }

         // State 6 lasts one paint: it draws the transition once and opens the menu with one
         // skipped frame.
         if(this.state == 6) {
            this.state = 2;
            this.skipFrame = true;
            Game.instance.gameScreen.drawTransition(g);
         } else {
            ++this.frameCount;
         }

         if(this.state == 4) {
            // The arrow hangs 70 pixels above the target, raised by the bob offset (bottom-centre
            // anchor).
            g.drawImage(this.arrowImage, this.arrowX, this.arrowY - 70 - this.bobOffset, 33);
            if(this.bobPhase == 0) {
               if(this.bobOffset < 4) {
                  ++this.bobOffset;
               } else {
                  this.bobPhase = 1;
               }
            } else if(this.bobPhase == 1) {
               if(this.bobOffset > 0) {
                  --this.bobOffset;
               } else {
                  this.bobPhase = 0;
               }
            }
         }

         // Overlays stack in order: flee text, dialog, rewards, level panel, load prompt,
         // low-health warning, then the message popup and fade on top.
         this.drawFlee(g);
         Game.instance.gameScreen.drawDialogBox(g);
         this.drawRewards(g);
         if(this.showingLevelUp) {
            g.setColor(76, 41, 54);
            g.fillRect(0, 140, 240, Config.lineHeight + 20);
            if(this.levelUps[0] > 0) {
               g.setColor(16777215);
               // Shows the level reached by the next pending step: levels 4 to 6 give levelUps 2
               // and show 5, then 6 after one confirm; hp and mp are refilled each frame it shows.
               g.drawString(new StringBuffer().append(this.profile.names[0]).append("\u5347\u81f3").append(this.profile.levels[0] - this.levelUps[0] + 1).append("\u7ea7").toString(), 120, 150, 17);
               this.profile.hp[0] = this.profile.maxHp[0];
               this.profile.mp[0] = this.profile.maxMp[0];
            } else if(this.levelUps[1] > 0) {
               g.setColor(16777215);
               g.drawString(new StringBuffer().append(this.profile.names[1]).append("\u5347\u81f3").append(this.profile.levels[1] - this.levelUps[1] + 1).append("\u7ea7").toString(), 120, 150, 17);
               this.profile.hp[1] = this.profile.maxHp[1];
               this.profile.mp[1] = this.profile.maxMp[1];
            } else if(this.levelUps[2] > 0) {
               g.setColor(16777215);
               g.drawString(new StringBuffer().append(this.profile.names[2]).append("\u5347\u81f3").append(this.profile.levels[2] - this.levelUps[2] + 1).append("\u7ea7").toString(), 120, 150, 17);
               this.profile.hp[2] = this.profile.maxHp[2];
               this.profile.mp[2] = this.profile.maxMp[2];
            }
         }

         if(this.savePrompt && !this.fadeActive) {
            // The prompt darkens for 15 frames, resets fadeTick, asks the question with soft key
            // labels in the bottom corners, then on confirm shows the save slot list.
            if(this.saveState == 0) {
               if(this.fadeTick < 30) {
                  this.fadeTick += 2;
               } else {
                  this.saveState = 1;
               }

               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
            } else if(this.saveState == 1) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               this.fadeTick = 0;
               this.saveState = 2;
            } else if(this.saveState == 2) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               g.setColor(16777215);
               g.drawString("\u662f\u5426\u8bfb\u53d6\u8bb0\u5f55\uff1f", 120, 160, 33);
               g.drawString("\u662f", 0, 320, 36);
               g.drawString("\u5426", 240, 320, 40);
            } else if(this.saveState == 3) {
               g.setColor(0);
               g.fillRect(0, 0, 240, 320);
               Game.instance.gameScreen.drawSaveScreen(g);
               Game.instance.gameScreen.drawSoftKeys(g, 0, 1);
            }
         }

         Game.instance.gameScreen.drawLowHealthWarning(g);
         break;
      case 3:
         Game.instance.gameScreen.drawTransition(g);
         break;
      default:
         break;
      }

      Game.instance.gameScreen.drawMessagePopup(g);
      this.drawFade(g);
   }

   /**
    * At story stages 45 and 46 the party survives only while characters 0 and 3 both have hp, at
    * stages 90 to 100 only while 0 and 4 both do; at other stages one living member is enough.
    */
   private void checkPartyDefeated() {
      boolean anyAlive = false;
      if(Game.instance.gameScreen.storyStage > 44 && Game.instance.gameScreen.storyStage < 47) {
         if(this.profile.hp[0] > 0 && this.profile.hp[3] > 0) {
            anyAlive = true;
         }
      } else if(Game.instance.gameScreen.storyStage <= 89 || Game.instance.gameScreen.storyStage >= 101) {
         for(int i = 0; i < this.party.length; ++i) {
            if(this.profile.hp[this.party[i].index] > 0) {
               anyAlive = true;
               break;
            }
         }
      } else if(this.profile.hp[0] > 0 && this.profile.hp[4] > 0) {
         anyAlive = true;
      }

      if(!anyAlive) {
         this.defeatFlash = true;
      }
   }

   public final int nextRandom(int bound) {
      // The unsigned shift clears the sign bit, so the result is 0 to bound - 1; a bound of 0
      // throws ArithmeticException.
      return (this.random.nextInt() >>> 1) % bound;
   }
}
