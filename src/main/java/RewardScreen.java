import javax.microedition.lcdui.Graphics;

public final class RewardScreen extends TurnState implements Controllable {
   private static boolean exitRequested = false;
   private static int choice2 = 0;
   private int tick;
   private boolean waiting = false;
   private int[] ticksLeft = null;
   private int[][] savedStats = null;
   private static char[] textBuffer = new char[64];
   private int[][] itemIds = new int[5][];
   private boolean[] dirty = new boolean[5];
   private static int[] coords = new int[12];

   private Sprite view;
   private ImageBank layout;
   private boolean showDetail = false;
   private static boolean overBudget = false;

   RewardScreen() {
      RewardScreen.exitRequested = false;
      this.tick = 0;
      // One row per party slot, one column per stat type; a row is filled at level-up and added to
      // the unit's stats in phase 12.
      this.savedStats = new int[5][13];  // 5 slots, 13 possible gains each
      this.layout = Game.session.getImageBank();

      this.view = new Sprite(this.layout, 0, 0);
      this.view.setAnim(13);

      for (int i = 0; i < 6; i++) {
         RewardScreen.coords[i << 1] = this.layout.getTileOffsetX(69, i + 0);
         RewardScreen.coords[(i << 1) + 1] = this.layout.getTileOffsetY(69, i + 0);
      }
   }

   public final void update() {
   }

   public final boolean isIdle() {
      return 0 == this.getPhase();
   }

   public final void reset2() {
      this.tick = 0;
      this.setPhase(2);
   }

   /**
    * Advances the reward sequence by one frame and returns -1 once phase 9 has handed out
    * recruits, otherwise 0. The exit flag is sticky, so phases that wait for confirmation skip
    * ahead once it is set.
    */
   public final int update2() {
      int result = 0;
      int phase = this.getPhase();
      if (BattleScreen.shouldExit()) {
         exitRequested = true;
      }
 
      switch (phase) {
         case 0:
            if (exitRequested) {
               this.setPhase(5);
            } else {
               this.tick = 0;
               this.setPhase(1);
            }
            break;

         case 2:
            if (exitRequested) {
               this.setPhase(5);
            } else if (BattleScreen.isDone() || this.tick >= 30) {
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

            this.waiting = true;
            if (BattleScreen.isDone()) {
               Game.playSound(3, false);
               this.waiting = false;
               this.setPhase(5);
            }
            break;

         case 5:
            // Shares are computed once per screen, on the first pass through phase 5. Later
            // passes, including returns from phases 12 and 13, keep draining the same ticksLeft.
            if(this.ticksLeft == null) {
               // 5 slots
               int totalReward = BattleScreen.getPlayerHp();
               this.ticksLeft = new int[5];
               for (int i = 0; i < 5; i++) {
                  if (Game.session.isFrontRow(i)) {
                     boolean victory = BattleScreen.isEnemyAlive(i);
                     int share = 0;

                     // Counts how many of the five party slots sit in the front row. The split
                     // below depends only on that count, not on which slot is being paid. A count
                     // of 0 matches no case and leaves the share at 0.
                     int rowSum = 0;
                     rowSum += Game.session.isFrontRow(0) ? 1 : 0;
                     rowSum += Game.session.isFrontRow(1) ? 1 : 0;
                     rowSum += Game.session.isFrontRow(2) ? 1 : 0;
                     rowSum += Game.session.isFrontRow(3) ? 1 : 0;
                     rowSum += Game.session.isFrontRow(4) ? 1 : 0;
                     switch (rowSum) {
                        case 1:
                        case 2:
                        case 3:
                          // Example: with 90 reward and a count of 3, each active slot gets 30.
                          // Integer division drops any remainder.
                          share = totalReward / rowSum;
                           break;
                        case 4:
                           if (victory) {
                              // Divides before doubling, so truncation happens first. With 100
                              // reward a winner gets (100/7)*2 = 28, not 200/7 = 28.57.
                              share = (totalReward / 7) << 1;
                           } else {
                             share = totalReward / 7;
                           }                        
                           break;
                        case 5:
                           if (victory) {
                              // Example: 100 reward gives 25 on a win or 12 otherwise.
                              share = totalReward >>> 2;
                           } else {
                              share = totalReward >>> 3;
                           }
                           break;
                     }
                     this.ticksLeft[i] = share;

                     BattleScreen.setGrowthFlag(i);
                  }
               }
            }

            // Drains one MP per call so the counter visibly ticks down. Once exit is requested or
            // input is done, it drains everything in one frame.
            int mp = BattleScreen.getPlayerMp();
            while (mp > 0) {
               BattleScreen.reducePlayerMp(1);
               BattleScreen.clearBattleFlags(1);
               mp--;
               // One step per frame unless skipping
               if (!exitRequested && !BattleScreen.isDone()) break;
            }

            // Each pass gives one point to every active slot that still has ticks. The reserve is
            // then reduced by the number of points actually handed out.
            int hp = BattleScreen.getPlayerHp();
            while (hp > 0) {
               int deduction = 0;
               for (int i = 0; i < 5; i++) {
                  if (Game.session.isFrontRow(i)) {
                     int entry = BattleScreen.getLevel(i);
                     int pc = i;
                     int maxHp = Game.session.getNextExp(pc);

                     // A slot whose share is used up takes no more points, even if reserve
                     // remains.
                     if (this.ticksLeft[i] == 0) continue;

                     // A slot at level 99 still uses up its ticks and counts toward the deduction,
                     // but its value does not grow.
                     if (entry >= 99) {
                        deduction++;
                        this.ticksLeft[i]--;
                        continue;
                     }

                     int newVal = BattleScreen.getPartyValue(i) + 1;
                     BattleScreen.setPartyField(i, newVal);
                     deduction++;
                     this.ticksLeft[i]--;
                     // Reaching the next level's EXP total is the level-up threshold. Below it, the
                     // loop moves on to the next slot.
                     if (newVal < maxHp) continue;

                     this.dirty[i] = true;
                     entry = BattleScreen.getLevel(i);
                     if (entry < 99) {
                        BattleScreen.levelUp(i);
                        // Adds the clipped gain per stat type to the gains of earlier level-ups but
                        // does not apply it yet. Phase 12 adds these through addStatDelta after the
                        // growth prompt.
                        for (int j = 0; j < 13; j++) {
                           int gain = BattleScreen.statGain(j);
                           int type = BattleScreen.getStatType(j);
                           if(gain > 0 && type  >= 0) {
                              int cur = BattleScreen.getMemberStat(i, type) + this.savedStats[i][type];
                              // Types 2 and 4 cap at 9999, all others at 999. Example: current 995
                              // with a gain of 10 is clipped to 4.
                              int max = (type == 2 || type == 4) ? 9999 : 999;
                              if ((cur + gain) > max) gain = max - cur;
                              this.savedStats[i][type] += gain;
                           }
                        }
                     }
                     BattleScreen.addStatDelta(i, 0, 1);
                     BattleScreen.setPartyValue(i, entry + 1);
                     // Stop this pass after a level-up
                     break;
                  }
               }

               BattleScreen.reducePlayerHp(deduction);
               // If no slot could take a point, the remaining reserve is discarded; otherwise this
               // loop would never end.
               if (deduction == 0) BattleScreen.reducePlayerHp(hp);
               hp = BattleScreen.getPlayerHp();
               // Keeps looping only when skipping; in normal play one pass runs per frame.
               if (exitRequested || BattleScreen.isDone()) continue;
               break;
            }

            // Leaves phase 5 only when both local counters are fully drained. A pending level-up
            // sends the flow to the growth prompt, which later returns here.
            if (mp == 0 && hp == 0) {
               // Is any member growing?
               for (int i = 0; i < 5; i++) {
                  if (this.dirty[i]) {
                     // If yes, prompt with growth details
                     this.setPhase(11);
                     Game.playSound(22, false);
                     return 0;
                  }
               }
               this.setPhase(8);
            }
            break;

         case 8:
            if (exitRequested) {
               this.setPhase(9);
            } else if (BattleScreen.isDone()) {
               Game.playSound(3, false);
               this.setPhase(9);
            }
            break;

         case 9:
            BoardState party = BattleScreen.getPlayerParty();
            EntitySlots slots = party.getSlots();
            for (int i = 0; i < 5; i++) {
               if (Game.session.isFrontRow(i)) {
                  BattleScreen.clearMember(i);
               }
            }

            // Recruits slot ids in order and stops at the first -1, at slots.phase, or after five.
            for (int i = 0; i < slots.phase && i < 5 && slots.ids[i] != -1; i++) {
               Game.session.recruitMember(slots.ids[i], 1);
            }

            result = -1;
            break;

         case 11:
            if (exitRequested) {
               this.setPhase(12);
            } else if (BattleScreen.isDone()) {
               // Estimates the detail panel height the same way drawSlotDetails sums it: 10 base,
               // 20 per levelled slot, 10 per item line, and 20 for the footer. Above 180 the
               // panel is split into two pages.
               int icount = 10;
               for (int i = 0; i < 5; i++) {
                  if (dirty[i]) {
                     icount += 20;
                     int pc = i;
                     this.itemIds[i] = Game.skills.findMatchingIndices(pc);
                  }
                  if(this.itemIds[i] != null) {
                     for (int j = 0; j < this.itemIds[i].length; j++) {
                        icount += 10;
                     }
                  }
               }
               icount += 20;
               RewardScreen.overBudget = false;
               if(icount > 15*12) overBudget = true;
               if(overBudget) {
                  this.setPhase(14);
               } else {
                  this.setPhase(12);
               }
            }

            break;

         // Applies the stored gains for every levelled slot and clears its flag, then returns to
         // phase 5 so distribution resumes. This happens on both exit and confirm.
         case 12:
            if (exitRequested) {
               for (int i = 0; i < 5; i++) {
                  if (dirty[i]) {
                     showDetail = false;
                     // Apply the stored stat gains
                     for (int j = 0; j < 13; j++) {
                        BattleScreen.addStatDelta(i, j, savedStats[i][j]);
                     }
                     dirty[i] = false;
                  }
               }
               this.setPhase(5);
            } else {
               showDetail = true;
               if (BattleScreen.isDone()) {
                  for (int i = 0; i < 5; i++) {
                     if (dirty[i]) {
                        showDetail = false;
                        // Apply the stored stat gains
                        for (int j = 0; j < 13; j++) {
                           BattleScreen.addStatDelta(i, j, savedStats[i][j]);
                        }
                        dirty[i] = false;
                     }
                  }
                  this.setPhase(5);
               }
            }
            break;

         case 13:
            if (exitRequested) {
               this.itemIds = null;
               this.setPhase(5);
            } else if (BattleScreen.isDone()) {
               this.itemIds = null;
               this.setPhase(5);
            }
            break;

         // First page of a split panel: choice2 0 limits drawing to slots 0 to 2. Confirming
         // switches to slots 3 and 4 and moves on to phase 12.
         case 14:
            if (exitRequested) {
               this.setPhase(12);
            }
            showDetail = true;
            choice2 = 0;
            if (BattleScreen.isDone()) {
               showDetail = false;
               choice2 = 1;
               this.setPhase(12);
            }
            break;
      }
      return result;
   }

   /**
    * Shown while phase 3 waits. Lists each defeated enemy team once, the MP total, and one line
    * per slot id up to slots.phase.
    */
   private void drawItemList() {
      ImageBank playerChar = BattleScreen.getPlayerSpriteData();
      int landY = 0;
      playerChar.paintFrame(64, 0, 0, 0);
      int outerX = this.layout.getTileOffsetX(68, 6);
      int outerY = this.layout.getTileOffsetY(68, 6) - 25;
      BoardState enemies = BattleScreen.getEnemyParty();
      int uniqueCount = 0;
      Unit[] unique = new Unit[5];
      for (int i = 0; i < enemies.getUnitCount(); i++) {
         if(enemies.getUnit(i).hp <= 0) {
            Unit foe = enemies.getUnit(i);
            int targetId = foe.index;
            boolean duplicate = false;
            // Keeps one entry per team value among foes with hp at or below 0, so repeated kills
            // of the same team show once. At most five unique entries fit.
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
         Game.font.drawChars(name, 0, name.length, outerX, outerY, 1, 0);
         int tempX = outerX + Game.font.measureText(name) + 4;
         Game.font.drawPageAligned(250, tempX, outerY, landY, landY);
         outerY += 10;
      }

      Game.font.drawPageAligned(253, outerX, outerY, landY, landY);
      int tempX = outerX + Game.font.measurePageWidth(253) + 4;
      Game.font.drawPageAligned(252, tempX, outerY, landY, landY);
      tempX += Game.font.measurePageWidth(252);
      StringBuffer buffer = new StringBuffer(String.valueOf(BattleScreen.getPlayerMp()));
      String buf = buffer.toString();
      char[] number = buf.toCharArray();
      Game.font.drawChars(number, 0, number.length, tempX, outerY, 2, 0);

      BoardState party = BattleScreen.getPlayerParty();
      EntitySlots slots = party.getSlots();
      for (int i = 0; i < slots.phase; i++) {
         outerY += 10;
         Game.font.drawPageAligned(253, outerX, outerY, landY, landY);
         tempX = outerX + Game.font.measurePageWidth(253) + 4;
         
         char[] name = Game.items.getName(slots.ids[i]);
         Game.font.drawChars(name, 0, name.length, tempX, outerY, 3, 0);
      }

      this.view.advanceFrame();                  
      this.view.drawAt(Game.graphics, -this.layout.getTileOffsetX(64, 9), -this.layout.getTileOffsetY(64, 9));
   }

   /**
    * Draws the growth panel. The range of slots follows the page chosen by choice2 when the panel
    * is over budget.
    */
   private void drawSlotDetails() {
      int outerY = 10;
      int fromSlot = 0;
      int toSlot = 5; // party size
      if(overBudget) {
         if(RewardScreen.choice2 == 0) {
            toSlot -= 2;
         } else if(RewardScreen.choice2 == 1) {
            fromSlot += 3;
         }
      }

      for (int i = fromSlot; i < toSlot; i++) {
         if (dirty[i]) {
            outerY += 20;
            int pc = i;
            this.itemIds[i] = Game.skills.findMatchingIndices(pc);
         }
         if(this.itemIds[i] != null) {
            for (int j = 0; j < this.itemIds[i].length; j++) {
               outerY += 10;
            }
         }
      }

      outerY += 20;
      // Centres the panel vertically in a 220-pixel span. Example: a content height of 100 starts
      // at (220-100)/2 = 60.
      int outerX = (220 - outerY) >> 1;
      int barVisH = outerY;
      int origX = outerX - 10;
      int pieceH;
      ImageBank playerChar = BattleScreen.getPlayerSpriteData();
      pieceH = playerChar.getRectHeight(144);

      // One extra piece is drawn so the tiled frame covers any remainder of the height.
      int rows = barVisH / pieceH + 1;

      int t = origX;
      for (int k = 0; k < rows; k++) {
         playerChar.paintFrame(157, 0, t, 0);
         t += pieceH;
      }
      playerChar.paintFrame(158, 0, t, 0);
      playerChar.paintFrame(159, 0, origX-1, 0);

      Game.font.drawPageAligned(232, 88,
            outerX, 4, 17);
      
      outerX += 10;
      for (int i = fromSlot; i < toSlot; i++) {
         if (dirty[i]) {
            int pc = i;
            int tempX = this.layout.getTileOffsetX(68, 6);
            Game.font.drawPageAligned(pc + 0,
                  tempX, outerX, 1, 0);
            tempX += Game.font.measurePageWidth(pc + 0) + 4;
            Game.font.drawPageAligned(341, tempX, outerX,
                  0, 0);
            tempX += Game.font.measurePageWidth(341) + 4;
            Game.font.drawPageAligned(248, tempX, outerX, 0, 0);
            tempX += Game.font.measurePageWidth(248) + 4;
            char[] level = String.valueOf(BattleScreen.getLevel(i)).toCharArray();
            Game.font.drawChars(level, 0, level.length, tempX, outerX, 2, 0);

            tempX = this.layout.getTileOffsetX(68, 6);
            outerX += 10;
            drawStat(tempX, outerX, i, 256, 2);
            tempX += 88;
            drawStat(tempX, outerX, i, 258, 4);

            if(this.itemIds[i] != null) {
               for (int j = 0; j < this.itemIds[i].length; j++) {
                  tempX = this.layout.getTileOffsetX(68, 6);
                  outerX += 10;
                  char[] name = Game.skills.getName(this.itemIds[i][j]);
                  // Item names are clipped to 85 pixels wide. The marker icon after the name uses
                  // the same cap, so it lines up with the clipped text.
                  Game.font.drawTextMarqueeSlot(name, 0, name.length, tempX, outerX, 3, 0, 85, 12, j);
                  int len = Game.font.measureText(name);
                  if(len > 85) len = 85;
                  Game.font.drawPageAligned(254, tempX+len+4, outerX, 0, 0);
               }
            }

            outerX += 10;
         }
      }

      this.view.advanceFrame();                  
      this.view.drawAt(Game.graphics, -this.layout.getTileOffsetX(68, 14), -(outerX+5));
   }

   /**
    * Draws one stat row: its icon, the current value and the pending gain stored in savedStats.
    */
   private void drawStat(int x, int y, int i, int op, int landing) {
      Game.font.drawPageAligned(op, x, y, 3, 0);
      x += Game.font.measurePageWidth(op) + 2;
      Game.font.drawPageAligned(43, x, y, 3, 0);
      x += layout.getOffsetDeltaX(68, 11, 12);
      char[] name = String.valueOf(BattleScreen.getMemberStat(i, landing)).toCharArray();
      Game.font.drawChars(name, 0, name.length, x, y, 0, 0);
      x += layout.getOffsetDeltaX(68, 12, 13);
      Game.font.drawPageAligned(58, x, y, 0, 0);
      x += 6;
      name = String.valueOf(savedStats[i][landing]).toCharArray();
      Game.font.drawChars(name, 0, name.length, x, y, 0, 0);      
   }

   /**
    * Draws one 29-pixel row per active slot, then the totals. The item list and the detail panel
    * are overlays that appear only in their phases.
    */
   public final void draw(Graphics graphics) {
      Graphics canvas = graphics;
      int outerX = 0;
      int prevSlot = 0;
      int outerY = 0;
      ImageBank playerChar = BattleScreen.getPlayerSpriteData();
      ImageBank enemyChar = BattleScreen.getEnemySpriteData();
      BoardState party = BattleScreen.getPlayerParty();

      playerChar.paintFrame(69, 0, 0, 0);

      int frameSpacing = playerChar.getRectWidth(9);
      for (int i = 0; i < 5; i++) {
         if (Game.session.isFrontRow(i)) {
            // Active slots take consecutive rows, counted by prevSlot, so inactive slots leave no
            // gap.
            int party_row = prevSlot++;
            outerY = party_row * (29);        // y offset

            playerChar.paintFrame(142, outerX, outerY, 0);

           int pc = i;
           int frameNum = pc + 0;
           BattleScreen.fill(textBuffer, 0, textBuffer.length, '\0');
           Game.font.drawPageAligned(frameNum, coords[0],
               coords[1] + outerY, 0, 0);
           enemyChar.paintFrame(20 + pc, coords[2],
               coords[3] + outerY, 0);

           int hp = BattleScreen.getMemberStat(i, 1);
           BattleScreen.drawBar(playerChar, hp, coords[4], coords[5] + outerY, 0, 4);
           int offset1 = (frameSpacing << 2) + 4;
           int maxhp = BattleScreen.getMemberStat(i, 2);
           BattleScreen.drawBar(playerChar, maxhp, coords[4] + offset1,
               coords[5] + outerY, 4, 4);
           BattleScreen.drawGauge(canvas, coords[6], coords[7] + outerY,
               35, hp, maxhp, 2206520);
           int mp = BattleScreen.getMemberStat(i, 3);
           BattleScreen.drawBar(playerChar, mp, coords[8], coords[9] + outerY, 0, 3);
           offset1 = frameSpacing * 3 + 4;
           int maxmp = BattleScreen.getMemberStat(i, 4);
           BattleScreen.drawBar(playerChar, maxmp, coords[8] + offset1,
               coords[9] + outerY, 4, 3);
           BattleScreen.drawGauge(canvas, coords[10], coords[11] + outerY,
               26, mp, maxmp, 15425792);
           Game.font.drawPageAligned(41, this.layout.getTileOffsetX(69, 6),
               this.layout.getTileOffsetY(69, 6) + outerY, 3, 0);
           Game.font.drawPageAligned(90, this.layout.getTileOffsetX(69, 7),
               this.layout.getTileOffsetY(69, 7) + outerY, 3, 0);
           Game.font.drawPageAligned(43, this.layout.getTileOffsetX(69, 7)
                   + Game.font.measurePageWidth(90) + 2, this.layout.getTileOffsetY(69, 7) + outerY,
               3, 0);
           Game.font.drawPageAligned(42, this.layout.getTileOffsetX(69, 8),
               this.layout.getTileOffsetY(69, 8) + outerY, 3, 0);
           Game.font.drawPageAligned(43, this.layout.getTileOffsetX(69, 8)
                   + Game.font.measurePageWidth(42) + 2, this.layout.getTileOffsetY(69, 8) + outerY,
               3, 0);
           // Single-digit levels are shifted 4 pixels left.
           if (BattleScreen.getLevel(i) < 10) {
             BattleScreen.drawNumber(playerChar, BattleScreen.getLevel(i),
                 this.layout.getTileOffsetX(69, 9)
                   - 4,
               this.layout.getTileOffsetY(69, 9) + outerY, 8, 2, 19);
         } else {
             BattleScreen.drawNumber(playerChar, BattleScreen.getLevel(i),
                 this.layout.getTileOffsetX(69, 9),
               this.layout.getTileOffsetY(69, 9) + outerY, 8, 2, 19);
            }
           StringBuffer temp_str = new StringBuffer(String.valueOf(BattleScreen.getPartyValue(i)));
           String bufTemp = temp_str.toString();
           char[] number = bufTemp.toCharArray();
           Game.font.drawChars(number, 0, number.length,
               this.layout.getTileOffsetX(69, 10),
               this.layout.getTileOffsetY(69, 10) + outerY, 0, 6);

           // Below level 99 the remaining points to the next level are shown; at level 99 an icon
           // is shown instead.
           if (BattleScreen.getLevel(i) < 99) {
               temp_str = new StringBuffer(String.valueOf(
                       Game.session.getNextExp(pc) - BattleScreen.getPartyValue(i)));
               bufTemp = temp_str.toString();
               number = bufTemp.toCharArray();
               Game.font.drawChars(number, 0, number.length,
                   this.layout.getTileOffsetX(69, 11) - 10,
                   this.layout.getTileOffsetY(69, 11) + outerY, 0, 6);
           } else {
               Game.font.drawPageAligned(51,
                   this.layout.getTileOffsetX(69, 11)
                           + Game.font.measurePageWidth(51),
                   this.layout.getTileOffsetY(69, 11)
                           + outerY, 3, 10);
            }
         }
      }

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
     StringBuffer temp_str = new StringBuffer(String.valueOf(
             BattleScreen.getPlayerHp()));
     String bufTemp = temp_str.toString();
     char[] number = bufTemp.toCharArray();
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
     temp_str = new StringBuffer(String.valueOf(BattleScreen.getPlayerMp()));
     bufTemp = temp_str.toString();
     number = bufTemp.toCharArray();
     Game.font.drawChars(number, 0, number.length,
         this.layout.getTileOffsetX(69, 14)
             + Game.font.measurePageWidth(245)
             + Game.font.measurePageWidth(252) + 10,
          this.layout.getTileOffsetY(69, 14) - 2, 0, 0);
     temp_str = new StringBuffer(String.valueOf(Game.session.getMoney()));
     bufTemp = temp_str.toString();
     number = bufTemp.toCharArray();
     Game.font.drawChars(number, 0, number.length,
             this.layout.getTileOffsetX(69, 15)
                     + Game.font.measurePageWidth(246)
                     + Game.font.measurePageWidth(252) + 10,
     this.layout.getTileOffsetY(69, 15) - 2, 0, 0);

     EntitySlots slots = party.getSlots();
     if(slots.phase >= 1) {
        Game.font.drawPageAligned(275, this.layout.getTileOffsetX(69, 16),
            this.layout.getTileOffsetY(69, 16), 0, 0);
     }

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
