/*
 * Runs the after-battle reward screen as a phase machine that advance steps once per frame. It
 * moves the battle's gold and experience into the party one unit at a time, splits the experience
 * into per-slot shares and levels members up. Stat gains are held in pendingGains until the growth
 * panel is confirmed. draw reads the same fields each frame to paint the party rows and totals. It
 * adds the defeat and drop list while phase 3 waits, and the growth panel while showDetail is set.
 * The back key sets a static flag that makes every phase skip ahead and drains the counters at
 * once.
 */
import javax.microedition.lcdui.Graphics;

public final class RewardScreen extends TurnState implements Controllable {
   /**
    * Set by the back key in advance and kept for the rest of the screen; it is static, so the
    * constructor clears it for each new screen.
    */
   private static boolean exitRequested = false;
   /**
    * Page of a split growth panel: 0 for slots 0 to 2, 1 for slots 3 and 4; drawSlotDetails reads
    * it only when overBudget is set.
    */
   private static int detailPage = 0;
   /**
    * Frames spent in phase 2; phase 3 follows after 30 frames or on select.
    */
   private int tick;
   /**
    * True while phase 3 waits for select, which makes draw add the defeat and drop list.
    */
   private boolean waiting = false;
   /**
    * Remaining experience share per slot; null until phase 5 first runs, then lowered by one for
    * each point handed out.
    */
   private int[] expLeft = null;
   /**
    * Held stat gains per slot, indexed by stat type and summed over every level-up, added to the
    * member only in phase 12.
    */
   private int[][] pendingGains = null;
   private static char[] textBuffer = new char[64];
   /**
    * Skill indices per slot from findMatchingIndices, listed under each member in the growth panel
    * and counted into its height.
    */
   private int[][] itemIds = new int[5][];
   /**
    * Set when a slot reaches its next EXP total in phase 5 and cleared once phase 12 adds its held
    * gains; any true entry sends phase 5 to the growth prompt.
    */
   private boolean[] levelledUp = new boolean[5];
   /**
    * Six x,y pairs from tiles 0 to 5 of group 69 (name, portrait, HP number, HP bar, MP number, MP
    * bar); draw adds each row's y to the y values.
    */
   private static int[] coords = new int[12];

   /**
    * Animated sprite drawn under both the item list and the growth panel; each of those draws
    * steps it with advanceFrame.
    */
   private Sprite view;
   private ImageBank layout;
   /**
    * Makes draw add the growth panel; set in phases 12 and 14, cleared when select confirms.
    */
   private boolean showDetail = false;
   /**
    * Set in phase 11 when the growth panel would be taller than 180, which splits it over phase 14
    * and phase 12; static, so drawSlotDetails sees the same value.
    */
   private static boolean overBudget = false;

   /**
    * Caches the sheet and tile positions used by draw; the reward counters themselves are read
    * from BattleScreen on every frame.
    */
   RewardScreen() {
      RewardScreen.exitRequested = false;
      this.tick = 0;
      this.pendingGains = new int[5][13];  // 5 slots, 13 possible gains each
      this.layout = Game.session.getSheet();

      this.view = new Sprite(this.layout, 0, 0);
      this.view.setAnim(13);

      // i << 1 is the pair index: i = 2 fills coords[4] and coords[5] with the x and y of tile 2.
      for (int i = 0; i < 6; i++) {
         RewardScreen.coords[i << 1] = this.layout.getTileOffsetX(69, i);
         RewardScreen.coords[(i << 1) + 1] = this.layout.getTileOffsetY(69, i);
      }
   }

   public final void update() {
   }

   /**
    * Only phase 0 counts as idle; begin moves straight to phase 2.
    */
   public final boolean isIdle() {
      return 0 == this.getPhase();
   }

   public final void begin() {
      // The tick reset restarts the 30-frame wait of phase 2.
      this.tick = 0;
      this.setPhase(2);
   }

   /**
    * Runs one frame of the current phase. Only phase 9 returns -1, after the payout; every other
    * path returns 0. The phases run 2, 3, 5, then 11, 12 or 14 and back to 5 while members level,
    * and finally 8 and 9.
    */
   public final int advance() {
      int result = 0;
      int phase = this.getPhase();
      // Checked before the switch, so the same frame already takes the skip branch of the current
      // phase.
      if (BattleScreen.isBackPressed()) {
         exitRequested = true;
      }
 
      switch (phase) {
         case 0:
            if (exitRequested) {
               // From phase 0 a skip goes straight to the draining in phase 5.
               this.setPhase(5);
            } else {
               this.tick = 0;
               this.setPhase(1);
            }
            break;

         case 2:
            if (exitRequested) {
               this.setPhase(5);
            } else if (BattleScreen.isSelectPressed() || this.tick >= 30) {
               this.tick = 0;
               this.setPhase(3);
            } else {
               this.tick++;
            }
            break;

         case 3:
            if (exitRequested) {
               this.waiting = false;
               this.setPhase(5);
               break;
            }

            // Keeps the defeat and drop list on screen for as long as this phase waits.
            this.waiting = true;
            if (BattleScreen.isSelectPressed()) {
               Game.playSound(3, false);
               this.waiting = false;
               this.setPhase(5);
            }
            break;

         case 5:
            // Shares are computed once per screen, on the first pass through phase 5. Later
            // passes, including returns from phases 12 and 13, keep draining the same expLeft.
            if(this.expLeft == null) {
               // 5 slots
               int totalReward = BattleScreen.getExpGained();
               // With 700 gained and three members, each share is 233. The 1 left over is dropped
               // by the deduction == 0 step below.
               this.expLeft = new int[5];
               for (int i = 0; i < 5; i++) {
                  if (Game.session.isInParty(i)) {
                     boolean standing = BattleScreen.isMemberStanding(i);
                     int share = 0;

                     // Counts every occupied slot, so all members share one divisor. Only four-
                     // and five-member parties weight the share by standing.
                     int frontCount = 0;
                     frontCount += Game.session.isInParty(0) ? 1 : 0;
                     frontCount += Game.session.isInParty(1) ? 1 : 0;
                     frontCount += Game.session.isInParty(2) ? 1 : 0;
                     frontCount += Game.session.isInParty(3) ? 1 : 0;
                     frontCount += Game.session.isInParty(4) ? 1 : 0;
                     switch (frontCount) {
                        case 1:
                        case 2:
                        case 3:
                          share = totalReward / frontCount;
                           break;
                        // Four members: a standing member gets two sevenths and a fallen one a
                        // seventh, so 700 gives 200 and 100.
                        case 4:
                           if (standing) {
                              share = (totalReward / 7) << 1;
                           } else {
                             share = totalReward / 7;
                           }                        
                           break;
                        // Five members: a quarter when standing and an eighth otherwise, by
                        // unsigned shifts, so 800 gives 200 and 100.
                        case 5:
                           if (standing) {
                              share = totalReward >>> 2;
                           } else {
                              share = totalReward >>> 3;
                           }
                           break;
                     }
                     this.expLeft[i] = share;

                     BattleScreen.setGrowthFlag(i);
                  }
               }
            }

            // Drains one gold per call so the counter visibly ticks down. Once exit is requested or
            // input is done, it drains everything in one frame.
            int gold = BattleScreen.getGoldGained();
            while (gold > 0) {
               BattleScreen.reduceGoldGained(1);
               BattleScreen.earnGold(1);
               gold--;
               // One step per frame unless skipping
               if (!exitRequested && !BattleScreen.isSelectPressed()) break;
            }

            int exp = BattleScreen.getExpGained();
            // Each pass gives one point to every slot that still has a share. deduction sums those
            // points and is then taken off the battle total.
            while (exp > 0) {
               int deduction = 0;
               for (int i = 0; i < 5; i++) {
                  if (Game.session.isInParty(i)) {
                     int level = BattleScreen.getLevel(i);
                     int nextExp = Game.session.getNextExp(i);

                     // A slot whose share is used up adds nothing to deduction.
                     if (this.expLeft[i] == 0) continue;

                     // At level 99 the share still drains and counts toward deduction, but no EXP
                     // is added.
                     if (level >= 99) {
                        deduction++;
                        this.expLeft[i]--;
                        continue;
                     }

                     int newExp = BattleScreen.getExp(i) + 1;
                     BattleScreen.setExp(i, newExp);
                     deduction++;
                     this.expLeft[i]--;
                     // Reaching the next level's EXP total is the level-up threshold. Below it, the
                     // loop moves on to the next slot.
                     if (newExp < nextExp) continue;

                     // level is read again here; the 99 check below guards levelUp and the
                     // collecting of gains.
                     this.levelledUp[i] = true;
                     level = BattleScreen.getLevel(i);
                     if (level < 99) {
                        BattleScreen.levelUp(i);
                        // Adds the clipped gain per stat type to the gains of earlier level-ups but
                        // does not apply it yet. Phase 12 adds these through addStatDelta after the
                        // growth prompt.
                        for (int j = 0; j < 13; j++) {
                           int gain = BattleScreen.statGain(j);
                           int type = BattleScreen.getStatType(j);
                           // Entries with no positive gain or a negative type are skipped.
                           if(gain > 0 && type  >= 0) {
                              int cur = BattleScreen.getMemberStat(i, type) + this.pendingGains[i][type];
                              // Types 2 and 4 cap at 9999 and the rest at 999. cur counts the stat
                              // plus gains already held, so with 9990 there and a gain of 20, only
                              // 9 is stored.
                              int max = (type == 2 || type == 4) ? 9999 : 999;
                              if ((cur + gain) > max) gain = max - cur;
                              this.pendingGains[i][type] += gain;
                           }
                        }
                     }
                     // Stat 0 is raised by one at once rather than held in pendingGains.
                     BattleScreen.addStatDelta(i, 0, 1);
                     BattleScreen.setLevel(i, level + 1);
                     // Stop this pass after a level-up
                     break;
                  }
               }

               // When every share is used up but the total is not, deduction is 0, so the rest of
               // the total is dropped and the loop ends.
               BattleScreen.reduceExpGained(deduction);
               if (deduction == 0) BattleScreen.reduceExpGained(exp);
               exp = BattleScreen.getExpGained();
               // With skip or select held, passes repeat within this frame until the total is
               // gone; otherwise there is one pass per frame.
               if (exitRequested || BattleScreen.isSelectPressed()) continue;
               break;
            }

            // gold and exp hold the amounts still left, so the screen moves on only once both
            // reach zero.
            if (gold == 0 && exp == 0) {
               // Is any member growing?
               for (int i = 0; i < 5; i++) {
                  if (this.levelledUp[i]) {
                     // If yes, prompt with growth details
                     this.setPhase(11);
                     Game.playSound(22, false);
                     // Returns before the break, so phase 8 is not set while a growth prompt is
                     // due.
                     return 0;
                  }
               }
               // No level-up: go to the final confirm in phase 8.
               this.setPhase(8);
            }
            break;

         case 8:
            if (exitRequested) {
               this.setPhase(9);
            } else if (BattleScreen.isSelectPressed()) {
               Game.playSound(3, false);
               this.setPhase(9);
            }
            break;

         case 9:
            BoardState party = BattleScreen.getPlayerParty();
            // Clears the battle state of every occupied slot, then adds one of each dropped item
            // id to the session.
            EntitySlots slots = party.getState();
            for (int i = 0; i < 5; i++) {
               if (Game.session.isInParty(i)) {
                  BattleScreen.clearMember(i);
               }
            }

            // Recruits slot ids in order and stops at the first -1, at slots.dropCount, or after five.
            for (int i = 0; i < slots.dropCount && i < 5 && slots.dropIds[i] != -1; i++) {
               Game.session.addItems(slots.dropIds[i], 1);
            }

            // The only -1 result, returned once the payout is done.
            result = -1;
            break;

         case 11:
            if (exitRequested) {
               this.setPhase(12);
            } else if (BattleScreen.isSelectPressed()) {
               // Panel height is 10 for the title, 20 per levelled member, 10 per listed skill and
               // 20 at the foot. Three levelled members with two skills each give 150, and four
               // give 190.
               int height = 10;
               for (int i = 0; i < 5; i++) {
                  if (levelledUp[i]) {
                     height += 20;
                     this.itemIds[i] = Game.skills.findMatchingIndices(i);
                  }
                  // itemIds entries filled on an earlier prompt are counted too, even for members
                  // not levelled this time.
                  if(this.itemIds[i] != null) {
                     for (int j = 0; j < this.itemIds[i].length; j++) {
                        height += 10;
                     }
                  }
               }
               height += 20;
               // Static, so it is cleared before each measurement. 15*12 is 180, and
               // drawSlotDetails repeats the same sum for each page.
               RewardScreen.overBudget = false;
               if(height > 15*12) overBudget = true;
               if(overBudget) {
                  this.setPhase(14);
               } else {
                  this.setPhase(12);
               }
            }

            break;

         // The panel stays shown each frame here. Confirming or skipping adds every held gain to
         // the levelled members and returns to phase 5 to go on draining.
         case 12:
            if (exitRequested) {
               for (int i = 0; i < 5; i++) {
                  if (levelledUp[i]) {
                     showDetail = false;
                     // Apply the stored stat gains
                     for (int j = 0; j < 13; j++) {
                        BattleScreen.addStatDelta(i, j, pendingGains[i][j]);
                     }
                     levelledUp[i] = false;
                  }
               }
               this.setPhase(5);
            } else {
               showDetail = true;
               if (BattleScreen.isSelectPressed()) {
                  for (int i = 0; i < 5; i++) {
                     if (levelledUp[i]) {
                        showDetail = false;
                        // Apply the stored stat gains
                        for (int j = 0; j < 13; j++) {
                           BattleScreen.addStatDelta(i, j, pendingGains[i][j]);
                        }
                        levelledUp[i] = false;
                     }
                  }
                  this.setPhase(5);
               }
            }
            break;

         case 13:
            if (exitRequested) {
               // Clears the skill lists before going back to phase 5 on either skip or select.
               this.itemIds = null;
               this.setPhase(5);
            } else if (BattleScreen.isSelectPressed()) {
               this.itemIds = null;
               this.setPhase(5);
            }
            break;

         // First page of a split panel: detailPage 0 limits drawing to slots 0 to 2. Confirming
         // switches to slots 3 and 4 and moves on to phase 12.
         case 14:
            if (exitRequested) {
               this.setPhase(12);
            }
            showDetail = true;
            detailPage = 0;
            if (BattleScreen.isSelectPressed()) {
               showDetail = false;
               detailPage = 1;
               this.setPhase(12);
            }
            break;
      }
      return result;
   }

   /**
    * Shown while phase 3 waits. Lists each defeated enemy team once, the gold total, and one line
    * per slot id up to slots.dropCount.
    */
   private void drawItemList() {
      // Frame 64 is the list background. Lines start 25 above tile 6 of group 68 and step down 10
      // per line.
      ImageBank hud = BattleScreen.getHudBank();
      hud.paintFrame(64, 0, 0, 0);
      int x = this.layout.getTileOffsetX(68, 6);
      int y = this.layout.getTileOffsetY(68, 6) - 25;
      BoardState enemies = BattleScreen.getEnemyParty();
      int uniqueCount = 0;
      Unit[] unique = new Unit[5];
      // Only defeated foes (hp <= 0) are listed, one per index, so two foes sharing an index show
      // a single name.
      for (int i = 0; i < enemies.getUnitCount(); i++) {
         if(enemies.getUnit(i).hp <= 0) {
            Unit foe = enemies.getUnit(i);
            int targetId = foe.index;
            boolean duplicate = false;
            for (Unit other : unique) {
               if (other != null && targetId == other.index) {
                  duplicate = true;
                  break;
               }
            }
            if (!duplicate) {
               unique[uniqueCount++] = enemies.getUnit(i);
            }
         }
      }

      for (int i = 0; i < uniqueCount; i++) {
         Unit foe = unique[i];
         char[] name = foe.template.title;
         Game.font.drawChars(name, 0, name.length, x, y, 1, 0);
         // Page 250 follows each name, 4 past its measured width.
         int tempX = x + Game.font.measureText(name) + 4;
         Game.font.drawPageAligned(250, tempX, y, 0, 0);
         y += 10;
      }

      // Gold line: page 253, then page 252, then the amount still in the gold counter, which is
      // full while phase 3 shows this list.
      Game.font.drawPageAligned(253, x, y, 0, 0);
      int tempX = x + Game.font.measurePageWidth(253) + 4;
      Game.font.drawPageAligned(252, tempX, y, 0, 0);
      tempX += Game.font.measurePageWidth(252);
      char[] number = String.valueOf(BattleScreen.getGoldGained()).toCharArray();
      Game.font.drawChars(number, 0, number.length, tempX, y, 2, 0);

      BoardState party = BattleScreen.getPlayerParty();
      EntitySlots slots = party.getState();
      // One line per drop up to dropCount, each led by page 253 and followed by the item name.
      for (int i = 0; i < slots.dropCount; i++) {
         y += 10;
         Game.font.drawPageAligned(253, x, y, 0, 0);
         tempX = x + Game.font.measurePageWidth(253) + 4;
         
         char[] name = Game.items.getName(slots.dropIds[i]);
         Game.font.drawChars(name, 0, name.length, tempX, y, 3, 0);
      }

      this.view.advanceFrame();                  
      // The sprite is placed at the negated tile 9 offset of group 64.
      this.view.drawAt(Game.graphics, -this.layout.getTileOffsetX(64, 9), -this.layout.getTileOffsetY(64, 9));
   }

   /**
    * Draws the growth panel. The range of slots follows the page chosen by detailPage when the panel
    * is over budget.
    */
   private void drawSlotDetails() {
      // Uses the same height sum as phase 11, but only over this page's slots, and fills itemIds
      // again as it goes.
      int height = 10;
      int fromSlot = 0;
      int toSlot = 5; // party size
      // Page 0 narrows the range to slots 0 to 2 and page 1 to slots 3 and 4; without overBudget
      // all five are drawn.
      if(overBudget) {
         if(RewardScreen.detailPage == 0) {
            toSlot -= 2;
         } else if(RewardScreen.detailPage == 1) {
            fromSlot += 3;
         }
      }

      for (int i = fromSlot; i < toSlot; i++) {
         if (levelledUp[i]) {
            height += 20;
            this.itemIds[i] = Game.skills.findMatchingIndices(i);
         }
         if(this.itemIds[i] != null) {
            for (int j = 0; j < this.itemIds[i].length; j++) {
               height += 10;
            }
         }
      }

      height += 20;
      // Centres the panel in 220 pixels: a height of 150 gives y = 35, and the background starts
      // at 25.
      int y = (220 - height) >> 1;
      int top = y - 10;
      int pieceH;
      ImageBank hud = BattleScreen.getHudBank();
      pieceH = hud.getRectHeight(144);

      // Stacks one more pieceH-tall strip of frame 157 than height needs, then frame 158 below and
      // frame 159 at the top edge.
      int rows = height / pieceH + 1;

      int t = top;
      for (int k = 0; k < rows; k++) {
         hud.paintFrame(157, 0, t, 0);
         t += pieceH;
      }
      hud.paintFrame(158, 0, t, 0);
      hud.paintFrame(159, 0, top-1, 0);

      Game.font.drawPageAligned(232, 88,
            y, 4, 17);
      
      y += 10;
      for (int i = fromSlot; i < toSlot; i++) {
         // Each levelled member gets a header line with its name page, pages 341 and 248 and the
         // level already raised in phase 5. Next comes a line with stats 2 and 4 placed 88 apart.
         if (levelledUp[i]) {
            int tempX = this.layout.getTileOffsetX(68, 6);
            Game.font.drawPageAligned(i,
                  tempX, y, 1, 0);
            tempX += Game.font.measurePageWidth(i) + 4;
            Game.font.drawPageAligned(341, tempX, y,
                  0, 0);
            tempX += Game.font.measurePageWidth(341) + 4;
            Game.font.drawPageAligned(248, tempX, y, 0, 0);
            tempX += Game.font.measurePageWidth(248) + 4;
            char[] level = String.valueOf(BattleScreen.getLevel(i)).toCharArray();
            Game.font.drawChars(level, 0, level.length, tempX, y, 2, 0);

            tempX = this.layout.getTileOffsetX(68, 6);
            y += 10;
            drawStat(tempX, y, i, 256, 2);
            tempX += 88;
            drawStat(tempX, y, i, 258, 4);

            if(this.itemIds[i] != null) {
               for (int j = 0; j < this.itemIds[i].length; j++) {
                  tempX = this.layout.getTileOffsetX(68, 6);
                  y += 10;
                  char[] name = Game.skills.getName(this.itemIds[i][j]);
                  // Skill names scroll in an 85-wide slot. Page 254 follows at the clipped width,
                  // so it starts no more than 89 past the line start.
                  Game.font.drawTextMarqueeSlot(name, 0, name.length, tempX, y, 3, 0, 85, 12, j);
                  int len = Game.font.measureText(name);
                  if(len > 85) len = 85;
                  Game.font.drawPageAligned(254, tempX+len+4, y, 0, 0);
               }
            }

            y += 10;
         }
      }

      this.view.advanceFrame();                  
      // The placement uses the final y, so the sprite follows the panel's length.
      this.view.drawAt(Game.graphics, -this.layout.getTileOffsetX(68, 14), -(y+5));
   }

   /**
    * Draws one stat row: its icon, the current value and the pending gain stored in pendingGains.
    */
   private void drawStat(int x, int y, int member, int icon, int stat) {
      Game.font.drawPageAligned(icon, x, y, 3, 0);
      x += Game.font.measurePageWidth(icon) + 2;
      Game.font.drawPageAligned(43, x, y, 3, 0);
      // The gaps come from the distances between tiles 11, 12 and 13 of group 68.
      x += layout.getOffsetDeltaX(68, 11, 12);
      // The stat as held now, without the held gain that is shown after page 58.
      char[] text = String.valueOf(BattleScreen.getMemberStat(member, stat)).toCharArray();
      Game.font.drawChars(text, 0, text.length, x, y, 0, 0);
      x += layout.getOffsetDeltaX(68, 12, 13);
      Game.font.drawPageAligned(58, x, y, 0, 0);
      x += 6;
      text = String.valueOf(pendingGains[member][stat]).toCharArray();
      Game.font.drawChars(text, 0, text.length, x, y, 0, 0);      
   }

   public final void draw(Graphics graphics) {
      int x = 0;
      int rows = 0;
      int y = 0;
      ImageBank hud = BattleScreen.getHudBank();
      ImageBank portraits = BattleScreen.getPortraitBank();
      BoardState party = BattleScreen.getPlayerParty();

      // Frame 69 covers the whole screen before the per-member rows are drawn.
      hud.paintFrame(69, 0, 0, 0);

      int digitWidth = hud.getRectWidth(9);
      for (int i = 0; i < 5; i++) {
         if (Game.session.isInParty(i)) {
            // Active slots take consecutive rows, counted by rows, so inactive slots leave no
            // gap.
            y = rows++ * 29;

            // With slots 0 and 2 occupied, their rows sit at y 0 and y 29.
            hud.paintFrame(142, x, y, 0);

           BattleScreen.fill(textBuffer, 0, textBuffer.length, '\0');
           Game.font.drawPageAligned(i, coords[0],
               coords[1] + y, 0, 0);
           portraits.paintFrame(20 + i, coords[2],
               coords[3] + y, 0);

           int hp = BattleScreen.getMemberStat(i, 1);
           BattleScreen.drawNumber(hud, hp, coords[4], coords[5] + y, 0, 4);
           // Max HP is placed four digit widths plus 4 to the right, matching the 4-digit current
           // value; MP uses three digits.
           int offset1 = (digitWidth << 2) + 4;
           int maxHp = BattleScreen.getMemberStat(i, 2);
           BattleScreen.drawNumber(hud, maxHp, coords[4] + offset1,
               coords[5] + y, 4, 4);
           BattleScreen.drawBar(graphics, coords[6], coords[7] + y,
               35, hp, maxHp, 2206520);
           int mp = BattleScreen.getMemberStat(i, 3);
           BattleScreen.drawNumber(hud, mp, coords[8], coords[9] + y, 0, 3);
           offset1 = digitWidth * 3 + 4;
           int maxMp = BattleScreen.getMemberStat(i, 4);
           BattleScreen.drawNumber(hud, maxMp, coords[8] + offset1,
               coords[9] + y, 4, 3);
           BattleScreen.drawBar(graphics, coords[10], coords[11] + y,
               26, mp, maxMp, 15425792);
           Game.font.drawPageAligned(41, this.layout.getTileOffsetX(69, 6),
               this.layout.getTileOffsetY(69, 6) + y, 3, 0);
           Game.font.drawPageAligned(90, this.layout.getTileOffsetX(69, 7),
               this.layout.getTileOffsetY(69, 7) + y, 3, 0);
           Game.font.drawPageAligned(43, this.layout.getTileOffsetX(69, 7)
                   + Game.font.measurePageWidth(90) + 2, this.layout.getTileOffsetY(69, 7) + y,
               3, 0);
           Game.font.drawPageAligned(42, this.layout.getTileOffsetX(69, 8),
               this.layout.getTileOffsetY(69, 8) + y, 3, 0);
           Game.font.drawPageAligned(43, this.layout.getTileOffsetX(69, 8)
                   + Game.font.measurePageWidth(42) + 2, this.layout.getTileOffsetY(69, 8) + y,
               3, 0);
           // A single-digit level is drawn 4 further left.
           if (BattleScreen.getLevel(i) < 10) {
             BattleScreen.drawNumber(hud, BattleScreen.getLevel(i),
                 this.layout.getTileOffsetX(69, 9)
                   - 4,
               this.layout.getTileOffsetY(69, 9) + y, 8, 2, 19);
         } else {
             BattleScreen.drawNumber(hud, BattleScreen.getLevel(i),
                 this.layout.getTileOffsetX(69, 9),
               this.layout.getTileOffsetY(69, 9) + y, 8, 2, 19);
            }
           char[] number = String.valueOf(BattleScreen.getExp(i)).toCharArray();
           Game.font.drawChars(number, 0, number.length,
               this.layout.getTileOffsetX(69, 10),
               this.layout.getTileOffsetY(69, 10) + y, 0, 6);

           // Below 99 the row shows the EXP still needed for the next level; at 99, page 51 is
           // drawn instead.
           if (BattleScreen.getLevel(i) < 99) {
               number = String.valueOf(
                       Game.session.getNextExp(i) - BattleScreen.getExp(i)).toCharArray();
               Game.font.drawChars(number, 0, number.length,
                   this.layout.getTileOffsetX(69, 11) - 10,
                   this.layout.getTileOffsetY(69, 11) + y, 0, 6);
           } else {
               Game.font.drawPageAligned(51,
                   this.layout.getTileOffsetX(69, 11)
                           + Game.font.measurePageWidth(51),
                   this.layout.getTileOffsetY(69, 11)
                           + y, 3, 10);
            }
         }
      }

      // Totals block: EXP gained, gold gained and session money on tiles 13 to 15, each label
      // followed by page 43. The first two fall and money rises as phase 5 drains them.
      Game.font.drawPageAligned(244, this.layout.getTileOffsetX(69, 13),
          this.layout.getTileOffsetY(69, 13), 3,
          0);
      Game.font.drawPageAligned(43,
          this.layout.getTileOffsetX(69, 13)
              + Game.font.measurePageWidth(244),
          this.layout.getTileOffsetY(69, 13), 3, 0);
     Game.font.drawPageAligned(245, this.layout.getTileOffsetX(69, 14),
         this.layout.getTileOffsetY(69, 14) - 2,
         3, 0);
     Game.font.drawPageAligned(43,
         this.layout.getTileOffsetX(69, 14)
             + Game.font.measurePageWidth(245),
     this.layout.getTileOffsetY(69, 14) - 2, 3, 0);
     Game.font.drawPageAligned(246, this.layout.getTileOffsetX(69, 15),
         this.layout.getTileOffsetY(69, 15) - 2,
         3, 0);
     Game.font.drawPageAligned(43,
         this.layout.getTileOffsetX(69, 15)
             + Game.font.measurePageWidth(246),
         this.layout.getTileOffsetY(69, 15) - 2, 3, 0);
     char[] number = String.valueOf(
             BattleScreen.getExpGained()).toCharArray();
     Game.font.drawChars(number, 0, number.length,
         this.layout.getTileOffsetX(69, 13)
             + Game.font.measurePageWidth(244) + 10,
         this.layout.getTileOffsetY(69, 13), 0, 0);
     Game.font.drawPageAligned(252,
         this.layout.getTileOffsetX(69, 14)
             + Game.font.measurePageWidth(245) + 10,
         this.layout.getTileOffsetY(69, 14) - 2, 0,
         0);
     Game.font.drawPageAligned(252,
         this.layout.getTileOffsetX(69, 15)
             + Game.font.measurePageWidth(246) + 10,
        this.layout.getTileOffsetY(69, 15) - 2, 0,
        0);
     number = String.valueOf(BattleScreen.getGoldGained()).toCharArray();
     Game.font.drawChars(number, 0, number.length,
         this.layout.getTileOffsetX(69, 14)
             + Game.font.measurePageWidth(245)
             + Game.font.measurePageWidth(252) + 10,
          this.layout.getTileOffsetY(69, 14) - 2, 0, 0);
     number = String.valueOf(Game.session.getMoney()).toCharArray();
     Game.font.drawChars(number, 0, number.length,
             this.layout.getTileOffsetX(69, 15)
                     + Game.font.measurePageWidth(246)
                     + Game.font.measurePageWidth(252) + 10,
     this.layout.getTileOffsetY(69, 15) - 2, 0, 0);

     EntitySlots slots = party.getState();
     // Page 275 is shown only when the party has at least one drop.
     if(slots.dropCount >= 1) {
        Game.font.drawPageAligned(275, this.layout.getTileOffsetX(69, 16),
            this.layout.getTileOffsetY(69, 16), 0, 0);
     }

     // The overlays are drawn last so they cover the rows: the list during phase 3 and the growth
     // panel while showDetail is set.
     if(this.waiting) {
         drawItemList();
     }

     if(this.showDetail) {
         drawSlotDetails();
     }
  }

   public final void onEnter() {
   }
}
