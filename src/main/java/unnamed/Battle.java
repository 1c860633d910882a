/*
 * Runs one turn-based fight: the constructor builds one to three enemies from a monster id plus
 * the hero, loads images and animations, and snapshots the player's magic flags; the canvas then
 * calls update and paint each frame. The int state drives everything: 0 is the action menu, 1
 * target selection, 2 a hero melee move, 3 the enemy round, 4 a hero spell effect, 7 an enemy
 * spell effect and 5 the result box. Each combatant's StepController.update runs every frame
 * outside state 5 while no canvas menu is open, and update then reads keys or resolves spell
 * damage; nextEnemyAttack walks turnIndex through the enemies. rewardKill accumulates experience,
 * gold and drops per kill, and win or lose builds the result message, frees sprites and switches
 * to state 5.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game5u.action.ActionSprite;
import com.game5u.util.FileStore;

public final class Battle {
   /**
    * Set by the constructor to the newest battle and read statically, as by the debug defense
    * boost in update.
    */
   public static Battle instance;
   /**
    * Copy of the player's magic flags taken at the start; after a level-up, win compares it with
    * the live flags to list each newly learned magic.
    */
   public byte[] magicSnapshot;
   /**
    * Holds one to three enemies, sized by the constructor; win and lose null every slot after
    * freeing its sprite.
    */
   StepController[] enemies;
   StepController hero;
   /**
    * Both rewards grow in rewardKill and are paid out and shown only in win, so a fled or lost
    * battle grants neither.
    */
   int goldReward;
   int expReward;
   Image backImage;
   Image heroImage;
   Image barImage;
   int backY;
   int baseX;
   /**
    * slotSpacing separates enemy rows; rowOffset puts the enemy column at 110 and the hero column
    * at 210 before projection.
    */
   int slotSpacing = 30;
   int rowOffset = 50;
   int heroWidth;
   int labelWidth;
   /**
    * Labels indexed by menuIndex; the key handling in update treats 0 to 2 and 1, 3, 4 as two
    * separate rings.
    */
   String[] actionLabels = new String[]{"普通攻击", "系统", "魔法攻击", "背包", "逃跑"};
   ActionSprite attackAnim;
   ActionSprite pointAnim;
   /**
    * magicAnim is loaded per spell by startMagic or nextEnemyAttack and removed from
    * ActionSprite.registry when its run ends or targeting is cancelled.
    */
   ActionSprite magicAnim;
   /**
    * Drop counts indexed like Goods.goodsList; rewardKill fills them and win turns them into items
    * and message lines.
    */
   byte[] dropCounts = new byte[Goods.goodsList.length];
   /**
    * The enemy due to act next; nextEnemyAttack skips dead ones and returns to state 0 once it
    * passes the last slot.
    */
   public int turnIndex;
   Image skyImage;
   Image groundImage;
   public int state = 0;
   /**
    * menuIndex, 0 to 4, picks the actionLabels entry and the attackAnim action; targetIndex picks
    * the enemy in state 1.
    */
   int menuIndex;
   int targetIndex;
   String[] messageLines;
   int messageX;
   int messageY;
   /**
    * False only after lose; update passes it to returnFromFight when the result box is dismissed.
    */
   boolean active = true;
   public int battleId;
   /**
    * Counts completed enemy rounds, but only for one named battle, which nextEnemyAttack ends in a
    * win after the third.
    */
   private int repeatCount = 0;
   /**
    * Step of the scripted sequence in autoBattle, from 0 to 4; only autoBattle changes it.
    */
   private int phase = 0;
   public boolean fled = false;
   public boolean notified = false;
   /**
    * Used only when GameCanvas.debugMode is set: it multiplies the hero's melee attack and defense
    * by 10, but not spell attack.
    */
   int boostMultiplier = 10;
   /**
    * isMagic makes the state 1 confirm start a spell (state 4) instead of melee; targetsOne picks
    * single-target damage when the spell effect ends.
    */
   boolean isMagic;
   boolean targetsOne;
   int magicId;
   /**
    * Screen point where magicAnim is drawn in states 4 and 7, already projected.
    */
   int effectX;
   int effectY;
   /**
    * Grows to the widest result line plus 20 in win or lose.
    */
   int messageWidth = 0;
   int messageHeight;
   /**
    * Seven equipment tiers looked up by name in rewardKill, chosen by monster kind: below 8, 12,
    * 16, 24, 28, 32 and 36.
    */
   private final String[][] equipNames = new String[][]{{"铁剑", "宝剑", "铜柄刀", "皮甲", "皮靴", "护手", "指环"}, {
      "铜背刀", "银柄刃", "黑皮甲", "硬皮靴", "铜钉靴", "金属履", "皮手套", "轻手套", "铜戒指"}, {
      "金柄刃", "铁环甲", "锁甲", "银钉鞋", "兽行履", "重手套", "银戒指"}, {"镶银剑", "铜扣甲", "刺履", "行者履", "百兽靴", "金戒指"}, {
      "镶金剑", "钢甲", "双色靴", "拳套", "降魔戒"}, {"双色剑", "护心镜", "金丝甲", "金刚圈"}, {"三色剑", "兽王服", "紫霞戒"}};

   /**
    * monsterId picks the enemy type and becomes battleId; slotCount only sets baseX, the first
    * enemy row. GameCanvas.player, world and smallFont must be ready, since they are read
    * directly.
    */
   public Battle(int monsterId, int slotCount) {
      instance = this;
      this.battleId = monsterId;
      this.magicSnapshot = new byte[GameCanvas.player.magicFlags.length];
      System.arraycopy(GameCanvas.player.magicFlags, 0, this.magicSnapshot, 0, this.magicSnapshot.length);
      int[] monsterIds = null;
      int roll;
      // Ids above 35 are single fixed encounters. Otherwise, with sameMonsterGroup set, the roll
      // gives 1, 2 or 3 copies with 30%, 30% and 40% odds.
      if(monsterId > 35) {
         monsterIds = new int[1];
         monsterIds[0] = monsterId;
         this.enemies = new StepController[1];
      } else {
         if(GameCanvas.currentCanvas.sameMonsterGroup) {
            roll = FileStore.randomInt(1, 10);
            if(roll <= 3) {
               monsterIds = new int[1];
            } else if(roll <= 6) {
               monsterIds = new int[2];
            } else {
               monsterIds = new int[3];
            }

            this.enemies = new StepController[monsterIds.length];

            for(int index = 0; index < monsterIds.length; ++index) {
               monsterIds[index] = monsterId;
            }
         } else {
            // Mixed group: a roll of 1 gives three enemies whose first two are up to 2 ids weaker,
            // clamped at 0 (id 1 minus 2 gives 0); 2 gives two copies; 3 gives one. While that Npc
            // state is 1 the roll is forced to 3, so the scripted battle in autoBattle faces a
            // single enemy.
            roll = FileStore.randomInt(1, 3);
            if(Npc.states[Npc.indexOf("姥姥")] == 1) {
               roll = 3;
            }

            int index;
            int weakerId;
            if(roll == 1) {
               monsterIds = new int[3];
               monsterIds[2] = monsterId;

               for(index = 0; index < 2; ++index) {
                  weakerId = monsterId - FileStore.randomInt(0, 2);
                  if(weakerId < 0) {
                     weakerId = 0;
                  }

                  monsterIds[index] = weakerId;
               }
            } else if(roll == 2) {
               monsterIds = new int[2];
               monsterIds[0] = monsterId;
               monsterIds[1] = monsterId;
            } else if(roll == 3) {
               monsterIds = new int[1];
               monsterIds[0] = monsterId;
            }

            this.enemies = new StepController[monsterIds.length];
         }
      }

      // Centers the rows on 160: slotCount 3 gives (3 - 1) >> 1 = 1, so baseX = 130 and rows at
      // 130, 160 and 190; slotCount 1 or 2 gives 160.
      this.baseX = 160 - (slotCount - 1 >> 1) * this.slotSpacing;

      for(int slot = 0; slot < this.enemies.length; ++slot) {
         int id = monsterIds[slot];
         StepController enemy = new StepController();
         enemy.name = FlagIndex.monsterNames[id];
         enemy.kind = id;
         enemy.action = new ActionSprite(new StringBuffer().append("/monster/").append(FlagIndex.monsterImages[id]).toString());
         enemy.hp = FlagIndex.monsterHp[id];
         enemy.maxHp = enemy.hp;
         enemy.baseAttack = FlagIndex.monsterAttack[id];
         enemy.defense = FlagIndex.monsterDefense[id];
         // Enemies share startX 110 and differ in startY; paint projects these, so enemy 0 at
         // (110, 130) lands at screen (105, 129).
         enemy.startY = this.baseX + slot * this.slotSpacing;
         enemy.startX = this.rowOffset + 60;
         // lastX and lastY are the live positions moved during attacks; startX and startY are
         // where each combatant returns.
         enemy.lastX = enemy.startX;
         enemy.lastY = enemy.startY;
         this.enemies[slot] = enemy;
      }

      this.hero = new StepController();
      this.hero.action = new ActionSprite("/hero/fight.bin");
      this.hero.startY = 160;
      this.hero.startX = 160 + this.rowOffset;
      this.hero.lastX = this.hero.startX;
      this.hero.lastY = this.hero.startY;
      // Kind -1 keeps the hero apart from every monster id, since kinds index the FlagIndex
      // tables.
      this.hero.kind = -1;
      this.heroImage = FileStore.loadImage("/npc/hero.png");
      // Background by map: ids below 14, 14 to 20, 21 to 30, and 31 up each get their own image.
      if(GameCanvas.world.mapId < 14) {
         this.backImage = FileStore.loadImage("/fight/back0.png");
      } else if(GameCanvas.world.mapId < 21) {
         this.backImage = FileStore.loadImage("/fight/back1.png");
      } else if(GameCanvas.world.mapId < 31) {
         this.backImage = FileStore.loadImage("/fight/back2.png");
      } else {
         this.backImage = FileStore.loadImage("/fight/back3.png");
      }

      this.heroWidth = this.heroImage.getWidth() + 2;
      this.labelWidth = GameCanvas.smallFont.stringWidth("生命:") + 2;
      this.backY = 65;
      this.attackAnim = new ActionSprite("/fight/fight.bin");
      this.pointAnim = new ActionSprite("/fight/point.bin");
      this.groundImage = FileStore.loadImage("/fight/fb.png");
      this.skyImage = FileStore.loadImage("/fight/fh.png");
      this.barImage = FileStore.loadImage("/fight/bd.png");

   }

   /**
    * Draws the 240x320 battle screen; in state 5 only the backgrounds and the result box, since
    * win and lose have by then nulled the hero, enemies and animations the other branch uses.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(this.skyImage, 0, 0, 0);
      graphics.drawImage(this.backImage, 0, this.backY, 0);
      // Anchor 36 is LEFT|BOTTOM, so the ground image sits on the bottom edge.
      graphics.drawImage(this.groundImage, 0, 320, 36);
      graphics.setColor(16777215);
      if(this.state == 5) {
         GameCanvas.currentCanvas.drawFrame(graphics, this.messageX, this.messageY, this.messageWidth, this.messageHeight);
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);

         for(int line = 0; line < this.messageLines.length; ++line) {
            // Anchor 65 is HCENTER|BASELINE: each line is centered at x 120, one lineHeight below
            // the previous one.
            graphics.drawString(this.messageLines[line], 120, this.messageY + 20 + GameCanvas.lineHeight * line, 65);
         }

      } else {
         graphics.drawImage(this.heroImage, 0, -6, 0);
         graphics.drawImage(this.barImage, 40, 0, 0);
         graphics.drawImage(this.barImage, 40, 16, 0);
         graphics.setColor(16711680);
         // Player bars are 170 px at full: stats[2] of stats[3] in red, stats[4] of stats[5] in
         // blue. Hp 50 of 200 gives 170 * 50 / 200 = 42 px; multiplying first keeps small ratios
         // from truncating to 0.
         graphics.fillRect(55, 6, 170 * GameCanvas.player.stats[2] / GameCanvas.player.stats[3], 3);
         graphics.setColor(255);
         graphics.fillRect(55, 22, 170 * GameCanvas.player.stats[4] / GameCanvas.player.stats[5], 3);

         for(int index = 0; index < this.enemies.length; ++index) {
            int drawX;
            int drawY;
            // Kind 42 in phase 4, its casting pose, is drawn at raw lastX and lastY without
            // projection.
            if(this.enemies[index].phase == 4 && this.enemies[index].kind == 42) {
               drawX = this.enemies[index].lastX;
               drawY = this.enemies[index].lastY;
            } else {
               // isometric projection, 724/1024 ~ cos 45 degrees
               drawX = (724 * this.enemies[index].lastX - 724 * this.enemies[index].lastY >> 10) + 120;
               drawY = (724 * this.enemies[index].lastX + 724 * this.enemies[index].lastY >> 10) - 40;
            }

            this.enemies[index].action.draw(this.enemies[index].phase, graphics, drawX, drawY);
            // Hp bars show only in phases 0 and 1; allEnemiesDead puts dead enemies in phase 3,
            // which hides theirs.
            if(this.enemies[index].phase < 2) {
               graphics.setColor(255);
               graphics.drawRect(drawX, drawY - 40, 11, 3);
               graphics.setColor(16711680);
               // Enemy bar is 10 px at full hp. Hp 30 of 120 gives 2 px.
               graphics.fillRect(drawX + 1, drawY - 40 + 1, 10 * this.enemies[index].hp / this.enemies[index].maxHp, 2);
            }
         }

         // Same projection for the hero: its start (210, 160) lands at screen (155, 221).
         int heroX = (724 * this.hero.lastX - 724 * this.hero.lastY >> 10) + 120;
         int heroY = (724 * this.hero.lastX + 724 * this.hero.lastY >> 10) - 40;
         this.hero.action.draw(this.hero.phase, graphics, heroX, heroY);
         // In the menu, attackAnim shows the action for menuIndex and its label is drawn 20 px
         // below the background.
         if(0 == this.state) {
            this.attackAnim.draw(this.menuIndex, graphics, 120, 160);
            graphics.setColor(16777215);
            graphics.drawString(this.actionLabels[this.menuIndex], 120, this.backY + this.backImage.getHeight() + 20, 65);
         } else if(1 == this.state) {
            // Same projection with lastY - 20, so the pointer sits off the selected enemy; the
            // info line shows its name, hp and base attack.
            int pointX = (724 * this.enemies[this.targetIndex].lastX - (this.enemies[this.targetIndex].lastY - 20) * 724 >> 10) + 120;
            int pointY = (724 * this.enemies[this.targetIndex].lastX + (this.enemies[this.targetIndex].lastY - 20) * 724 >> 10) - 40;
            this.pointAnim.draw(0, graphics, pointX, pointY);
            int textY = this.backY + this.backImage.getHeight() + 5;
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append(this.enemies[this.targetIndex].name).append(" 生命:").append(this.enemies[this.targetIndex].hp).append("/").append(this.enemies[this.targetIndex].maxHp).append(" 攻击:").append(this.enemies[this.targetIndex].baseAttack).toString(), 5, textY, 0);
         } else if(this.state == 4) {
            // Null check because update clears magicAnim once its single run ends.
            if(this.magicAnim != null) {
               this.magicAnim.draw(0, graphics, this.effectX, this.effectY);
            }
         } else if(this.state == 7) {
            if(this.magicAnim != null) {
               this.magicAnim.draw(0, graphics, this.effectX, this.effectY);
            }
         } else if(this.state == 5) {
            GameCanvas.currentCanvas.drawFrame(graphics, this.messageX, this.messageY, this.messageWidth, this.messageHeight);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);

            for(int line = 0; line < this.messageLines.length; ++line) {
               graphics.drawString(this.messageLines[line], 120, this.messageY + 20 + GameCanvas.lineHeight * line, 65);
            }
         }

         // A canvas menu opened by setMenu is drawn over the battle; otherwise the heal hint
         // appears whenever update has flagged low hp.
         if(GameCanvas.currentCanvas.menuActive) {
            GameCanvas.currentCanvas.drawMenu(graphics);
         } else {
            if(GameCanvas.currentCanvas.healHint) {
               graphics.setClip(0, 0, 240, 320);
               FileStore.drawText(graphics, "按左软键补血", 120, this.backY + 15, 65, 0, 16777215);
            }

         }
      }
   }

   // scripted battle while the Npc flag is set: select target, attack, cast magic 0, attack again
   private boolean autoBattle() {
      if(Npc.states[Npc.indexOf("姥姥")] == 1 && (this.state == 0 || this.state == 1)) {
         // Each call does one step and returns true so update skips key input. It acts only in
         // states 0 and 1, so each step waits until the battle is back at the menu or targeting.
         // Phase 0 targets the first living enemy, 1 does a melee hit, 2 starts magic 0, and 3
         // repeats the confirm with isMagic now set.
         switch(this.phase) {
         case 0:
            this.state = 1;
            this.isMagic = false;

            for(int index = 0; index < this.enemies.length; ++index) {
               if(this.enemies[index].hp > 0) {
                  this.targetIndex = index;
                  break;
               }
            }

            ++this.phase;
            return true;
         case 1:
         case 3:
            // If the target has died, nothing starts, but phase still advances, so the script
            // never stalls.
            if(this.enemies[this.targetIndex].hp > 0) {
               this.hero.done = false;
               this.hero.target = this.enemies[this.targetIndex];
               this.enemies[this.targetIndex].phase = 1;
               this.enemies[this.targetIndex].done = false;
               if(this.isMagic) {
                  this.hero.phase = 4;
                  this.effectX = (724 * this.enemies[this.targetIndex].lastX - 724 * this.enemies[this.targetIndex].lastY >> 10) + 120;
                  this.effectY = (724 * this.enemies[this.targetIndex].lastX + 724 * this.enemies[this.targetIndex].lastY >> 10) - 40;
                  this.hero.lastY = this.enemies[this.targetIndex].startY;
                  this.state = 4;
               } else {
                  this.hero.phase = 2;
                  this.hero.attack = GameCanvas.player.stats[15] * (GameCanvas.debugMode?this.boostMultiplier:1);
                  this.state = 2;
                  this.hero.lastY = this.enemies[this.targetIndex].startY;
                  this.hero.lastX = this.enemies[this.targetIndex].startX + 20;
               }
            }

            ++this.phase;
            // After phase 3 the Npc state becomes 2, so autoBattle returns false from then on and
            // the constructor's forced roll no longer applies.
            if(this.phase > 3) {
               Npc.states[Npc.indexOf("姥姥")] = 2;
            }

            return true;
         case 2:
            this.startMagic(0);
            ++this.phase;
            return true;
         }
      }

      return false;
   }

   /**
    * Called once per frame. Runs the combatant updates, then either key input or spell resolution
    * depending on state; a StepController update can end the battle, so state is rechecked right
    * after each one.
    */
   public final void update() {
      // Music follows soundOn every frame except on the result box.
      if(GameCanvas.currentCanvas.music != null && this.state != 5) {
         if(GameCanvas.currentCanvas.soundOn) {
            GameCanvas.currentCanvas.music.start();
         } else {
            GameCanvas.currentCanvas.music.stop();
         }
      }

      if(GameCanvas.currentCanvas.menuActive) {
         GameCanvas.currentCanvas.handleMenuInput();
      } else if(this.state == 5) {
         // On the result box, key mask 32768 or 64 leaves the fight and passes active, which is
         // false after lose.
         if(GameCanvas.isKeyDown(32768) || GameCanvas.isKeyDown(64)) {
            GameCanvas.currentCanvas.stopMusic();
            GameCanvas.currentCanvas.returnFromFight(this.active);
            System.gc();
         }

      } else {
         for(int index = 0; index < this.enemies.length; ++index) {
            this.enemies[index].update();
            // win and lose null the enemies and hero, so continuing the loop after state 5 would
            // touch null slots.
            if(this.state == 5) {
               return;
            }
         }

         this.hero.update();
         if(this.state == 5) {
            return;
         }

         // While the script runs, it replaces key input for the frame.
         if(this.autoBattle()) {
            return;
         }

         if(0 == this.state) {
            // While the hint shows, key mask 262144 opens canvas menu 6 and clears the hint.
            if(GameCanvas.currentCanvas.healHint && GameCanvas.isKeyDown(262144)) {
               GameCanvas.currentCanvas.setMenu(6);
               GameCanvas.currentCanvas.healHint = false;
            }

            // hint for healing below 30% hp
            int lowHp = GameCanvas.player.stats[3] * 30 / 100;
            // Max hp 200 gives lowHp 60, so hp 59 shows the hint and hp 60 clears it.
            if(GameCanvas.player.stats[2] < lowHp) {
               GameCanvas.currentCanvas.healHint = true;
            } else {
               GameCanvas.currentCanvas.healHint = false;
            }

            this.attackAnim.setAction(this.menuIndex, -1);
            // Key masks 4096/512 and 2048/8 cycle 0, 1, 2 in either direction but are ignored at 3
            // and 4.
            if((GameCanvas.isKeyDown(4096) || GameCanvas.isKeyDown(512)) && this.menuIndex != 3 && this.menuIndex != 4) {
               ++this.menuIndex;
               if(this.menuIndex > 2) {
                  this.menuIndex = 0;
               }
            } else if((GameCanvas.isKeyDown(2048) || GameCanvas.isKeyDown(8)) && this.menuIndex != 3 && this.menuIndex != 4) {
               --this.menuIndex;
               if(this.menuIndex < 0) {
                  this.menuIndex = 2;
               }
            } else if((GameCanvas.isKeyDown(16384) || GameCanvas.isKeyDown(128)) && this.menuIndex != 0 && this.menuIndex != 2) {
               if(this.menuIndex == 3) {
                  this.menuIndex = 1;
               } else if(this.menuIndex == 1) {
                  this.menuIndex = 4;
               } else if(this.menuIndex == 4) {
                  this.menuIndex = 3;
               }
            } else if((GameCanvas.isKeyDown(8192) || GameCanvas.isKeyDown(32)) && this.menuIndex != 0 && this.menuIndex != 2) {
               if(this.menuIndex == 4) {
                  this.menuIndex = 1;
               } else if(this.menuIndex == 1) {
                  this.menuIndex = 3;
               } else if(this.menuIndex == 3) {
                  this.menuIndex = 4;
               }
            } else if(GameCanvas.isKeyDown(32768) || GameCanvas.isKeyDown(64)) {
               if(this.menuIndex == 0) {
                  this.state = 1;
                  this.isMagic = false;

                  for(int index = 0; index < this.enemies.length; ++index) {
                     if(this.enemies[index].hp > 0) {
                        this.targetIndex = index;
                        break;
                     }
                  }
               } else if(this.menuIndex == 1) {
                  GameCanvas.currentCanvas.stopMusic();
                  GameCanvas.currentCanvas.enterGame(true);
               } else if(this.menuIndex == 2) {
                  GameCanvas.currentCanvas.openSelectItems(17);
               } else if(this.menuIndex == 3) {
                  GameCanvas.currentCanvas.openItemList(17);
               } else if(this.menuIndex == 4) {
                  this.flee(0);
               }
            }

            if(this.menuIndex < 0) {
               this.menuIndex = this.actionLabels.length - 1;
            } else if(this.menuIndex == this.actionLabels.length) {
               this.menuIndex = 0;
            }
         } else if(1 == this.state) {
            // Key masks 4096/512 and 2048/8 step to the next or previous living enemy.
            this.pointAnim.setAction(0, -1);
            if(GameCanvas.isKeyDown(4096) || GameCanvas.isKeyDown(512)) {
               this.advanceTarget(1);
            } else if(GameCanvas.isKeyDown(2048) || GameCanvas.isKeyDown(8)) {
               this.advanceTarget(-1);
            } else if(GameCanvas.isKeyDown(524288)) {
               // Key mask 524288 goes back to the menu and drops any spell animation prepared by
               // startMagic, removing it from ActionSprite.registry.
               this.state = 0;
               if(this.magicAnim != null) {
                  ActionSprite.registry.remove(this.magicAnim.entry);
                  this.magicAnim = null;
               }
            } else if(GameCanvas.isKeyDown(32768) || GameCanvas.isKeyDown(64)) {
               // Confirming a dead enemy does nothing. Otherwise the target gets phase 1, and the
               // hero either casts (state 4, with the effect on the target's projected point) or
               // moves 20 past the target's startX to strike (state 2).
               if(this.enemies[this.targetIndex].hp > 0) {
                  this.hero.done = false;
                  this.hero.target = this.enemies[this.targetIndex];
                  this.enemies[this.targetIndex].phase = 1;
                  this.enemies[this.targetIndex].done = false;
                  if(this.isMagic) {
                     this.hero.phase = 4;
                     this.effectX = (724 * this.enemies[this.targetIndex].lastX - 724 * this.enemies[this.targetIndex].lastY >> 10) + 120;
                     this.effectY = (724 * this.enemies[this.targetIndex].lastX + 724 * this.enemies[this.targetIndex].lastY >> 10) - 40;
                     this.hero.lastY = this.enemies[this.targetIndex].startY;
                     this.state = 4;
                  } else {
                     this.hero.phase = 2;
                     // stats[15] is the melee attack; in debug mode a value of 25 becomes 250.
                     this.hero.attack = GameCanvas.player.stats[15] * (GameCanvas.debugMode?this.boostMultiplier:1);
                     this.state = 2;
                     this.hero.lastY = this.enemies[this.targetIndex].startY;
                     this.hero.lastX = this.enemies[this.targetIndex].startX + 20;
                  }
               }
            }

            if(this.targetIndex < 0) {
               this.targetIndex = this.enemies.length - 1;
            } else if(this.targetIndex == this.enemies.length) {
               this.targetIndex = 0;
            }
         } else if(this.state == 4) {
            // The spell effect plays once; when it ends, the hero returns to its start and the
            // damage lands.
            if(this.magicAnim != null) {
               this.magicAnim.setAction(0, 1);
               if(this.magicAnim.isFinished(0)) {
                  ActionSprite.registry.remove(this.magicAnim.entry);
                  this.magicAnim = null;
                  this.hero.lastX = this.hero.startX;
                  this.hero.lastY = this.hero.startY;
                  // A single-target spell hits hero.target, set at confirm; a group spell hits
                  // every living enemy with the same attack.
                  if(this.targetsOne) {
                     this.hero.target.phase = 0;
                     this.hero.target.done = false;
                     int defense = this.hero.target.defense;
                     int damage = this.hero.attack;
                     // Damage is the attack minus the target's defense, never below 0. An attack of 50
                     // against defense 20 removes 30; against defense 60 it removes nothing.
                     this.hero.target.hp -= defense > damage?0:damage - defense;
                     if(this.hero.target.hp <= 0) {
                        this.rewardKill(this.hero.target.kind);
                     }
                  } else {
                     for(int index = 0; index < this.enemies.length; ++index) {
                        // Enemies already killed are neither hit nor rewarded again.
                        if(this.enemies[index].hp <= 0) {
                           continue;
                        }

                        int defense = this.enemies[index].defense;
                        int damage = this.hero.attack;
                        this.enemies[index].hp -= defense > damage?0:damage - defense;
                        this.enemies[index].done = false;
                        if(this.enemies[index].hp <= 0) {
                           this.rewardKill(this.enemies[index].kind);
                        }
                     }
                  }

                  this.turnIndex = 0;
                  // Spell cost is charged only when the effect completes, so cancelling in state 1
                  // costs nothing.
                  MagicTable.applyCost(this.magicId);
                  // A win skips the enemy round; otherwise the enemies act starting from slot 0.
                  if(this.allEnemiesDead()) {
                     this.win();
                  } else {
                     this.turnIndex = 0;
                     this.nextEnemyAttack();
                  }

                  return;
               }
            }
         } else {
            // Enemy spell: turnIndex still points at the caster, where nextEnemyAttack left it.
            if(this.state == 7 && this.magicAnim != null) {
               this.magicAnim.setAction(0, 1);
               if(this.magicAnim.isFinished(0)) {
                  ActionSprite.registry.remove(this.magicAnim.entry);
                  this.magicAnim = null;
                  this.enemies[this.turnIndex].phase = 0;
                  this.enemies[this.turnIndex].lastX = this.enemies[this.turnIndex].startX;
                  this.enemies[this.turnIndex].lastY = this.enemies[this.turnIndex].startY;
                  this.enemies[this.turnIndex].target.phase = 0;
                  // Defense is refreshed from stats[10] before each enemy spell hit, and
                  // multiplied by 10 in debug mode.
                  this.hero.defense = GameCanvas.debugMode?GameCanvas.player.stats[10] * instance.boostMultiplier:GameCanvas.player.stats[10];
                  int defense = this.hero.defense;
                  int damage = this.enemies[this.turnIndex].attack;
                  // The hero loses the attack minus defense, but at least 1 when defense is higher.
                  // Threshold 40 against defense 10 costs 30. Equal values cost 0.
                  GameCanvas.player.stats[2] -= defense > damage?1:damage - defense;
                  // Hp at or below 0 opens canvas menu 4 instead of passing the turn on.
                  if(GameCanvas.player.stats[2] <= 0) {
                     GameCanvas.currentCanvas.setMenu(4);
                  } else {
                     // Only now does turnIndex move past the caster.
                     ++this.turnIndex;
                     this.nextEnemyAttack();
                  }
               }

               return;
            }

         }
      }
   }

   /**
    * Steps through the ring past dead enemies by recursion. It needs at least one enemy with
    * hp > 0, or the recursion never ends.
    */
   private void advanceTarget(int step) {
      this.targetIndex += step;
      if(this.targetIndex < 0) {
         this.targetIndex = this.enemies.length - 1;
      } else if(this.targetIndex >= this.enemies.length) {
         this.targetIndex = 0;
      }

      // Each recursion moves one slot, so with at most three enemies and one alive, it goes at
      // most two levels deep.
      if(this.enemies[this.targetIndex].hp <= 0) {
         this.advanceTarget(step);
      }

   }

   /**
    * Starts the attack of the enemy at turnIndex, skipping dead ones by recursion; once past the
    * last slot, the round ends and the menu returns. A melee attacker moves 20 short of the hero's
    * startX in phase 2 while the hero takes phase 1, and turnIndex advances at once; a caster
    * stays at turnIndex and switches the battle to state 7.
    */
   public final void nextEnemyAttack() {
      if(this.turnIndex >= this.enemies.length) {
         // For the battle whose id matches this FlagIndex entry, three completed enemy rounds
         // count as a win.
         if(this.battleId == FlagIndex.indexOf("韩天誓")) {
            ++this.repeatCount;
            if(this.repeatCount >= 3) {
               this.win();
               return;
            }
         }

         this.state = 0;
      } else if(this.enemies[this.turnIndex].hp <= 0) {
         ++this.turnIndex;
         this.nextEnemyAttack();
      } else {
         this.enemies[this.turnIndex].lastX = this.hero.startX - 20;
         this.enemies[this.turnIndex].lastY = this.hero.startY;
         this.enemies[this.turnIndex].phase = 2;
         this.enemies[this.turnIndex].target = this.hero;
         this.enemies[this.turnIndex].done = false;
         this.hero.done = false;
         this.hero.phase = 1;
         this.enemies[this.turnIndex].attack = this.enemies[this.turnIndex].baseAttack;
         boolean castsMagic = false;
         // Kinds 36, 37, 41 and 42 cast when randomInt(0, 3) returns 0, each with its own effect
         // and 30 extra attack; every other kind always uses melee.
         if(FileStore.randomInt(0, 3) == 0) {
            switch(this.enemies[this.turnIndex].kind) {
            case 36:
               this.magicAnim = new ActionSprite("/magic/6.bin");
               this.enemies[this.turnIndex].attack = this.enemies[this.turnIndex].baseAttack + 30;
               castsMagic = true;
               break;
            case 37:
               this.magicAnim = new ActionSprite("/magic/10.bin");
               this.enemies[this.turnIndex].attack = this.enemies[this.turnIndex].baseAttack + 30;
               castsMagic = true;
               break;
            case 41:
               this.magicAnim = new ActionSprite("/magic/8.bin");
               this.enemies[this.turnIndex].attack = this.enemies[this.turnIndex].baseAttack + 30;
               castsMagic = true;
               break;
            case 42:
               this.magicAnim = new ActionSprite("/magic/1.bin");
               this.enemies[this.turnIndex].attack = this.enemies[this.turnIndex].baseAttack + 30;
               castsMagic = true;
            }
         }

         if(castsMagic) {
            this.state = 7;
            // The effect is centered on the hero's projected live position.
            this.effectX = (724 * this.hero.lastX - 724 * this.hero.lastY >> 10) + 120;
            this.effectY = (724 * this.hero.lastX + 724 * this.hero.lastY >> 10) - 40;
            if(this.enemies[this.turnIndex].kind == 16) {
               this.enemies[this.turnIndex].lastX = this.enemies[this.turnIndex].startX;
               this.enemies[this.turnIndex].lastY = this.enemies[this.turnIndex].startY;
            }

            // Phase 4 is the casting pose; for kind 42, paint draws it at the unprojected lastX
            // and lastY.
            this.enemies[this.turnIndex].phase = 4;
         } else {
            ++this.turnIndex;
         }

      }
   }

   /**
    * Has side effects as well as testing: dead enemies are set to phase 3 and their hp
    * clamped to 0, so the hp bar never gets a negative width.
    */
   public final boolean allEnemiesDead() {
      // Every slot is visited with no early exit, so each dead enemy is marked even after a living
      // one has been found.
      boolean allDead = true;

      for(int index = 0; index < this.enemies.length; ++index) {
         if(this.enemies[index].hp <= 0) {
            this.enemies[index].phase = 3;
            this.enemies[index].hp = 0;
         } else {
            allDead = false;
         }
      }

      return allDead;
   }

   /**
    * Starts a full enemy round from slot 0; state stays 3 through melee attacks until
    * nextEnemyAttack sets state 7 or 0.
    */
   public final void beginEnemyPhase() {
      this.state = 3;
      this.turnIndex = 0;
      this.nextEnemyAttack();
   }

   /**
    * Loads the effect named in MagicTable.modes and sets attack to power percent of stats[15], so
    * power 150 with stats[15] 40 gives 60. isGroup 0 means single target and goes through state 1
    * selection; any other value goes straight to state 4 with the effect at screen center 120,
    * 160. The cost is charged later in update.
    */
   public final void startMagic(int magic) {
      this.magicId = magic;
      this.magicAnim = new ActionSprite(new StringBuffer().append("/magic/").append(MagicTable.modes[magic]).toString());
      this.isMagic = true;
      this.targetsOne = MagicTable.isGroup[magic] == 0;
      this.hero.attack = MagicTable.power[magic] * GameCanvas.player.stats[15] / 100;
      if(this.targetsOne) {
         this.state = 1;

         for(int index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index].hp > 0) {
               this.targetIndex = index;
               break;
            }
         }
      } else {
         this.state = 4;
         this.effectX = 120;
         this.effectY = 160;
      }

   }

   /**
    * Called once per kill with the monster kind; adds to expReward, goldReward and dropCounts,
    * which only win pays out.
    */
   public final void rewardKill(int kind) {
      ++FlagIndex.killCounts[kind];
      // The kill counter wraps to 0 at 120 and is raised back to 0 if negative.
      if(FlagIndex.killCounts[kind] >= 120) {
         FlagIndex.killCounts[kind] = 0;
      }

      if(FlagIndex.killCounts[kind] < 0) {
         FlagIndex.killCounts[kind] = 0;
      }

      // While the named task is active, that monster's counter stops at 10.
      if(kind == FlagIndex.indexOf("青蛇") && TaskManager.taskStates[TaskManager.indexOfTask("青蛇")] != 0 && FlagIndex.killCounts[kind] > 10) {
         FlagIndex.killCounts[kind] = 10;
      }

      int exp = FlagIndex.monsterExp[kind];
      int levelGap;
      // Exp depends on player level (stats[0]) minus monster level: a negative gap gives 11/10
      // (100 becomes 110), 0 gives the full amount, 1 to 3 halves it, and over 3 leaves a tenth
      // (100 becomes 10).
      if((levelGap = GameCanvas.player.stats[0] - FlagIndex.monsterLevel[kind]) < 0) {
         exp = exp * 11 / 10;
      } else if(levelGap > 3) {
         exp /= 10;
      } else if(levelGap > 0) {
         exp /= 2;
      }

      // A positive smsValue2 doubles both exp and gold.
      if(GameCanvas.currentCanvas.smsValue2 > 0) {
         this.expReward += exp * 2;
      } else {
         this.expReward += exp;
      }

      // Gold drops when randomInt(1, 5) gives 1: 20 for monster level above 8, 10 for levels 5 to
      // 8, 5 otherwise.
      if(FileStore.randomInt(1, 5) == 1) {
         int gold;
         if(FlagIndex.monsterLevel[kind] > 8) {
            gold = 20;
         } else if(FlagIndex.monsterLevel[kind] > 4) {
            gold = 10;
         } else {
            gold = 5;
         }

         if(GameCanvas.currentCanvas.smsValue2 > 0) {
            this.goldReward += gold * 2;
         } else {
            this.goldReward += gold;
         }
      }

      // Quest drops: the first, second and fourth items are set to 1 only while their task is
      // active and the player holds none; the third adds one per kill while the player holds fewer
      // than 20.
      if(kind == FlagIndex.indexOf("土狼王") && TaskManager.taskStates[TaskManager.indexOfTask("狼牙")] != 0 && GameCanvas.player.items[Goods.indexOfGoods("母狼之牙")] == 0) {
         this.dropCounts[Goods.indexOfGoods("母狼之牙")] = 1;
      }

      if(kind == FlagIndex.indexOf("凤凰") && TaskManager.taskStates[TaskManager.indexOfTask("玉石")] != 0 && GameCanvas.player.items[Goods.indexOfGoods("玉石")] == 0) {
         this.dropCounts[Goods.indexOfGoods("玉石")] = 1;
      }

      if(kind == FlagIndex.indexOf("蘑菇怪") && TaskManager.taskStates[TaskManager.indexOfTask("蘑菇")] != 0 && GameCanvas.player.items[Goods.indexOfGoods("蘑菇")] < 20) {
         ++this.dropCounts[Goods.indexOfGoods("蘑菇")];
      }

      if(kind == FlagIndex.indexOf("将军") && TaskManager.taskStates[TaskManager.indexOfTask("珍珠")] != 0 && GameCanvas.player.items[Goods.indexOfGoods("万年珍珠")] == 0) {
         this.dropCounts[Goods.indexOfGoods("万年珍珠")] = 1;
      }

      // An equipment drop happens when randomInt(1, 10) gives 1, picked from the equipNames tier
      // for the kind; kinds 0 to 3 roll but get nothing, and kinds 36 and up have no tier.
      if(FileStore.randomInt(1, 10) == 1) {
         int pick = 0;
         int goodsId = 0;
         if(kind < 8) {
            pick = FileStore.randomInt(0, this.equipNames[0].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[0][pick]);
         } else if(kind < 12) {
            pick = FileStore.randomInt(0, this.equipNames[1].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[1][pick]);
         } else if(kind < 16) {
            pick = FileStore.randomInt(0, this.equipNames[2].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[2][pick]);
         } else if(kind < 24) {
            pick = FileStore.randomInt(0, this.equipNames[3].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[3][pick]);
         } else if(kind < 28) {
            pick = FileStore.randomInt(0, this.equipNames[4].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[4][pick]);
         } else if(kind < 32) {
            pick = FileStore.randomInt(0, this.equipNames[5].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[5][pick]);
         } else if(kind < 36) {
            pick = FileStore.randomInt(0, this.equipNames[6].length - 1);
            goodsId = Goods.indexOfGoods(this.equipNames[6][pick]);
         }

         if(kind > 3 && kind < 36) {
            ++this.dropCounts[goodsId];
         }
      }

   }

   /**
    * The five listed battle ids can never be fled. Otherwise forced 1 always succeeds, and any
    * other value succeeds when randomInt(1, 10) is at most 6. The outcome is shown as a message
    * and stored in fled; state is left unchanged.
    */
   public final void flee(int forced) {
      switch(this.battleId) {
      case 36:
      case 37:
      case 39:
      case 41:
      case 42:
         GameCanvas.currentCanvas.showMessage("不能逃跑", 3);
         this.fled = false;
         break;
      default:
         if(forced == 1 || FileStore.randomInt(1, 10) <= 6) {
            this.fled = true;
            GameCanvas.currentCanvas.stopMusic();
            GameCanvas.currentCanvas.showMessage("逃跑成功!", 3);
            System.gc();
            break;
         }

         GameCanvas.currentCanvas.showMessage("逃跑失败!", 3);
         this.fled = false;
      }

   }

   /**
    * Zeroes hp, marks the battle inactive and shows a one-line result box in state 5, then frees
    * every sprite from ActionSprite.registry and nulls the references; after this, only the state
    * 5 paths of paint and update run.
    */
   public final void lose() {
      GameCanvas.player.stats[2] = 0;
      this.active = false;
      this.messageLines = new String[]{"失败"};

      for(int line = 0; line < this.messageLines.length; ++line) {
         int width;
         if((width = GameCanvas.smallFont.stringWidth(this.messageLines[line])) > this.messageWidth) {
            this.messageWidth = width;
         }
      }

      // The box is the widest line plus 20, centered: width 80 gives x = (240 - 80) >> 1 = 80;
      // height is lines times lineHeight plus 20.
      this.messageWidth += 20;
      this.messageX = 240 - this.messageWidth >> 1;
      this.messageHeight = this.messageLines.length * GameCanvas.lineHeight + 20;
      this.messageY = 320 - this.messageHeight >> 1;
      this.state = 5;

      for(int index = 0; index < this.enemies.length; ++index) {
         if(this.enemies[index] != null) {
            ActionSprite.registry.remove(this.enemies[index].action.entry);
            this.enemies[index] = null;
         }
      }

      ActionSprite.registry.remove(this.hero.action.entry);
      this.hero = null;
      ActionSprite.registry.remove(this.attackAnim.entry);
      this.attackAnim = null;
      ActionSprite.registry.remove(this.pointAnim.entry);
      this.pointAnim = null;
      System.gc();
   }

   /**
    * Pays out the rewards, builds the result lines and, like lose, frees the sprites and enters
    * state 5.
    */
   public final void win() {
      GameCanvas.player.tickDurability();
      this.active = true;
      Vector lines;
      (lines = new Vector()).addElement("胜利!");
      boolean leveledUp = false;
      if(this.expReward != 0) {
         lines.addElement(new StringBuffer().append("经验:").append(this.expReward).toString());
         // gainExp's result decides whether learned magic and the level-up line are listed.
         leveledUp = GameCanvas.player.gainExp(this.expReward);
      }

      if(this.goldReward != 0) {
         lines.addElement(new StringBuffer().append("金钱:").append(this.goldReward).toString());
         GameCanvas.player.stats[17] += this.goldReward;
      }

      for(int goodsId = 0; goodsId < this.dropCounts.length; ++goodsId) {
         if(this.dropCounts[goodsId] != 0) {
            for(int count = this.dropCounts[goodsId]; count > 0; --count) {
               // Type 0 goods are always added; other types only while canAddItem allows one more.
               // Each refused item lowers dropCounts, so the line shows what was actually added: 3
               // dropped with room for 2 shows X2.
               if(Goods.goodsList[goodsId].type == 0) {
                  GameCanvas.player.addItem(goodsId);
               } else if(GameCanvas.player.canAddItem(goodsId, 1)) {
                  GameCanvas.player.addItem(goodsId);
               } else {
                  --this.dropCounts[goodsId];
               }
            }

            lines.addElement(new StringBuffer().append(Goods.goodsList[goodsId].name).append("X").append(this.dropCounts[goodsId]).toString());
         }
      }

      GameCanvas.player.sortItems();
      if(leveledUp) {
         // Any flag that differs from the snapshot taken in the constructor is listed as learned.
         for(int magic = 0; magic < this.magicSnapshot.length; ++magic) {
            if(this.magicSnapshot[magic] != GameCanvas.player.magicFlags[magic]) {
               lines.addElement(new StringBuffer().append("学会").append(MagicTable.names[magic]).toString());
            }
         }

         lines.addElement("升级了!");
      }

      this.messageLines = new String[lines.size()];
      lines.copyInto(this.messageLines);

      for(int line = 0; line < this.messageLines.length; ++line) {
         int width;
         if((width = GameCanvas.smallFont.stringWidth(this.messageLines[line])) > this.messageWidth) {
            this.messageWidth = width;
         }
      }

      this.messageWidth += 20;
      this.messageX = 240 - this.messageWidth >> 1;
      this.messageHeight = this.messageLines.length * GameCanvas.lineHeight + 20;
      this.messageY = 320 - this.messageHeight >> 1;
      this.state = 5;

      for(int index = 0; index < this.enemies.length; ++index) {
         if(this.enemies[index] != null) {
            ActionSprite.registry.remove(this.enemies[index].action.entry);
            this.enemies[index] = null;
         }
      }

      ActionSprite.registry.remove(this.hero.action.entry);
      this.hero = null;
      ActionSprite.registry.remove(this.attackAnim.entry);
      this.attackAnim = null;
      ActionSprite.registry.remove(this.pointAnim.entry);
      this.pointAnim = null;
      System.gc();
   }

   /**
    * Refills stats[2] and stats[4] to their maxima stats[3] and stats[5], syncs the hero's hp and
    * defense, and returns to the menu.
    */
   public final void restoreHp() {
      GameCanvas.player.stats[2] = GameCanvas.player.stats[3];
      this.hero.hp = GameCanvas.player.stats[3];
      this.hero.defense = GameCanvas.player.stats[10];
      GameCanvas.player.stats[4] = GameCanvas.player.stats[5];
      this.state = 0;
   }
}
