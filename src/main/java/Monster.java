/**
 * Loads a shared static table of sprite records and drives one creature built on a record, which
 * can wander, talk and be paused. loadTables must run first, because the constructor, update and
 * activate all index the static infos array. Given no bank, a constructor with a small lengthA
 * builds its own ImageBank, and a monster that has a bank registers its sprite with the session.
 * update then either pages through dialogue after activate has set state 1, or, when extraFlags
 * bit 2 is set, makes random moves checked against Limits. setPaused and onStop take the sprite
 * out of the session.
 */
public final class Monster extends BaseScene {
   /**
    * In the shown code these three tables are only cleared to null, by loadTables.
    */
   private static short[][] shortTables = new short[50][];
   private static byte[][] byteTables = new byte[50][];
   private static byte[][] byteCache = new byte[50][];
   /**
    * One record per entry read by loadTables; a monster refers to its record through infoIndex,
    * and countMatches returns indexes into this array.
    */
   private static SpriteInfo[] infos;
   /**
    * Set by setPendingData and copied into currentData and currentExtra by loadDialogue whenever
    * the references differ. loadTables nulls the current pair, so the next loadDialogue reloads if
    * pendingData is set.
    */
   private static byte[] pendingData;
   private static byte[] pendingExtra;
   private static byte[] currentData;
   private static byte[] currentExtra;
   /**
    * Wander state: action picks idle or one of four directions, and it is redrawn when moveCounter
    * passes moveLimit, which is 20 plus a random amount.
    */
   private int action;
   private int moveCounter;
   private int moveLimit;
   private int infoIndex;
   /**
    * Spawn point. Wandering is refused beyond a squared distance from it, and getPosition reports
    * it when there is no bank.
    */
   private int homeX;
   private int homeY;
   private ImageBank bank;
   private Sprite sprite;
   private int[] pos;
   private int[] target;
   /**
    * The page shown last and the number of pages still to show in the current talk clip.
    */
   private int steps;
   private int stepIndex;
   /**
    * 1 while a talk clip is playing, 0 otherwise.
    */
   private int state;
   private int paused;
   /**
    * Passed to parseAsprite when the constructor builds its own bank.
    */
   private final int[] props;

   /**
    * Reads a 16-bit total, then two groups, each made of a 16-bit count and that many records. A
    * record is seven bytes (kind, subtype, lengthA, lengthB, flags, behavior, extraFlags) followed
    * by twice frameCount shorts. That gives 7 + 36 = 43 bytes per record in group 0 and 7 + 144 =
    * 151 bytes in group 1.
    */
   public static void loadTables(byte[] data, int offset) {
      BattleScreen.fill(shortTables, 0, shortTables.length, null);
      BattleScreen.fill(byteTables, 0, byteTables.length, null);
      BattleScreen.fill(byteCache, 0, byteCache.length, null);
      currentData = null;
      currentExtra = null;
      int count = BattleScreen.readShort(data, offset);
      offset += 2;
      infos = new SpriteInfo[count];
      int base = 0;

      for(int group = 0; group < 2; ++group) {
         int groupCount = BattleScreen.readShort(data, offset);
         offset += 2;
         int frameCount;
         if (group == 0) {
            frameCount = 9;
         } else {
            frameCount = 36;
         }

         // The doubling stores a start and an end page per clip, so 9 clips give 18 entries and 36
         // clips give 72.
         frameCount <<= 1;

         for(int index = 0; index < groupCount; ++index) {
            SpriteInfo info = new SpriteInfo();
            infos[base + index] = info;
            info.kind = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.subtype = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.lengthA = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.lengthB = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.flags = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.behavior = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.extraFlags = (byte)BattleScreen.readByte(data, offset);
            ++offset;
            info.frames = new short[frameCount];

            for(int frame = 0; frame < info.frames.length; ++frame) {
               info.frames[frame] = (short)BattleScreen.readShort(data, offset);
               offset += 2;
            }
         }

         // Group 1 is stored right after group 0, starting at group 0's count. The header total
         // must cover both counts, or the store into infos goes out of bounds.
         base = groupCount;
      }

   }

   public static void setPendingData(byte[] data, byte[] extra) {
      pendingData = data;
      pendingExtra = null;
   }

   /**
    * Sets result[i] to the first infos index whose kind matches the current map group and whose
    * subtype equals subtypes[i], or to -1, and returns how many slots were found. Group 1 gives
    * kind 0, group 2 gives kind 3, and groups 3 to 9 give kind 2. Any other group returns 0 with
    * result all -1. For example, subtypes {5, 7} in group 2, with only record 4 having kind 3 and
    * subtype 7, give {-1, 4} and a return of 1.
    */
   public static int countMatches(int[] subtypes, int[] result, int count) {
      // Both arrays must hold at least count entries; slots past count stay -1.
      BattleScreen.fill(result, 0, result.length, -1);
      int group = EventScene.instance.getMapGroup();
      int kind;
      if (group >= 1 && group < 2) {
         kind = 0;
      } else if (group >= 2 && group < 3) {
         kind = 3;
      } else if (group >= 3 && group < 1) {
         kind = 4;
      } else if (group >= 1 && group < 1) {
         kind = 1;
      } else {
         if (group < 1 || group >= 10) {
            return 0;
         }

         kind = 2;
      }

      int i;
      int j;
      for(i = 0; i < count; ++i) {
         for(j = 0; j < infos.length; ++j) {
            if (infos[j].kind == kind && infos[j].subtype == subtypes[i]) {
               result[i] = j;
               break;
            }
         }
      }

      i = 0;

      for(j = 0; j < count; ++j) {
         if (result[j] >= 0) {
            ++i;
         }
      }

      return i;
   }

   Monster(int index, int x, int y, ImageBank bank) {
      this.pos = new int[2];
      this.target = new int[2];
      this.props = new int[5];
      this.infoIndex = index;
      byte lengthA = infos[this.infoIndex].lengthA;
      byte lengthB = infos[this.infoIndex].lengthB;
      // Values below 5 are raised to 5 before the record number is derived.
      if (lengthA < 5) {
         lengthA = 5;
      }

      // A bank that is passed in is used as it is. With none passed and a lengthA of 12 or more,
      // bank stays null and the monster has no sprite.
      if (bank == null && lengthA < 12) {
         byte[] data = EventScene.view.getTvcData();
         // The record is lengthA + 3, e.g. record 8 for the minimum lengthA of 5.
         byte[] slice = BattleScreen.extractRecord(data, lengthA + 8 - 5);
         bank = new ImageBank();
         if (lengthA < 5) {
            bank.loadKeepRaw(slice, 0, true);
         } else {
            // lengthB is turned into a power of two, so lengthB 3 passes 8.
            bank.parseAsprite(slice, 0, 1 << lengthB, this.props, true);
         }

         bank.restoreImages();
      }

      this.homeX = x;
      this.homeY = y;
      this.bank = bank;
      if (this.bank != null) {
         this.sprite = new Sprite(this.bank, this.homeX, this.homeY);
         this.applyBehavior();
         // A flags byte of -1 masks to 255 and keeps the pose from applyBehavior; any other value
         // replaces that animation and clears attribute 1.
         if ((infos[this.infoIndex].flags & 255) != 255) {
            this.sprite.removeAttr(1);
            this.sprite.setAnim(infos[this.infoIndex].flags);
         }

         Game.session.addSprite(this.sprite);
      }

   }

   /**
    * Only the scheduler entry is dropped; the bank stays set, so callers must not update a
    * detached monster that has a bank.
    */
   public final void onStop() {
      if (this.bank != null) {
         Game.session.removeSprite(this.sprite);
         this.sprite = null;
      }

   }

   /**
    * Returns this monster's bank for record index only when both records have equal raw lengthA
    * and lengthB, the values that choose and parse the image record; otherwise it returns null.
    */
   final ImageBank sharedBank(int index) {
      return infos[this.infoIndex].lengthA == infos[index].lengthA && infos[this.infoIndex].lengthB == infos[index].lengthB ? this.bank : null;
   }

   /**
    * Behaviors 0, 1 and 2 give animations 0, 2 and 1 without attribute 1, and 3 gives animation 1
    * with attribute 1. These are the same four facings that activate picks. Any other value leaves
    * the sprite unchanged.
    */
   private void applyBehavior() {
      if (this.bank != null) {
         switch(infos[this.infoIndex].behavior) {
         case 0:
            this.sprite.setAnim(0);
            this.sprite.removeAttr(1);
            break;
         case 1:
            this.sprite.setAnim(2);
            this.sprite.removeAttr(1);
            break;
         case 2:
            this.sprite.setAnim(1);
            this.sprite.removeAttr(1);
            break;
         case 3:
            this.sprite.setAnim(1);
            this.sprite.addAttr(1);
         }

      }
   }

   /**
    * Does nothing while paused. In state 1 it waits until the hud is idle, shows one more page per
    * call until steps reaches 0, and then hides the hud and returns to state 0. Without bit 2 it
    * also restores the resting pose. Every unpaused call on a monster with a bank advances its
    * animation, even during a talk.
    */
   public final void update() {
      if (this.paused == 0) {
         int x;
         int maxSteps;
         int y;
         int tileA;
         if (this.state == 1) {
            if (!Game.hud.isBusy()) {
               // activate already showed the first page, so for pages 10 to 13 with steps 3, pages
               // 11, 12 and 13 follow here.
               if (this.steps > 0) {
                  ++this.stepIndex;
                  Game.hud.showText(this.stepIndex, 0, 0, false);
                  --this.steps;
               } else {
                  Game.hud.hideAll();
                  this.state = 0;
                  if ((infos[this.infoIndex].extraFlags & 2) == 0) {
                     this.applyBehavior();
                  }
               }
            }
         } else if (this.bank != null && (infos[this.infoIndex].extraFlags & 2) != 0) {
            this.sprite.copyPos(this.pos);
            x = this.pos[0];
            y = this.pos[1];
            int dx = 0;
            int dy = 0;
            ++this.moveCounter;
            // Action 0 idles, 1 and 2 move by stepSize toward negative and positive y, and 3 and 4
            // toward negative and positive x.
            if (this.moveCounter > this.moveLimit) {
               this.moveCounter = 0;
               this.moveLimit = 20 + BattleScreen.randomInt(60);
               this.action = BattleScreen.randomInt(5);
            }

            if (this.action == 0) {
               this.sprite.setAnim(0);
               this.sprite.removeAttr(1);
            } else if (this.action == 1) {
               this.sprite.setAnim(5);
               this.sprite.removeAttr(1);
               dy = -Constants.stepSize;
            } else if (this.action == 2) {
               this.sprite.setAnim(3);
               this.sprite.removeAttr(1);
               dy = Constants.stepSize;
            } else if (this.action == 3) {
               this.sprite.setAnim(4);
               this.sprite.removeAttr(1);
               dx = -Constants.stepSize;
            } else {
               this.sprite.setAnim(4);
               this.sprite.addAttr(1);
               dx = Constants.stepSize;
            }

            // Probe up to two steps ahead; if only the second one is blocked, move a single step.
            maxSteps = 2;
            boolean canMove = true;
            int step;
            int lastFree;
            if (dx != 0 && dy != 0) {
               lastFree = 0;

               for(step = 1; maxSteps >= step; ++step) {
                  x += dx;
                  y += dy;
                  tileA = Limits.instance.checkNpcMove(x + dx * Constants.probeDistance, y + dy * Constants.probeDistance);
                  int tileB = Limits.instance.checkNpcMove(x - dx * Constants.probeDistance, y + dy * Constants.probeDistance);
                  int tileC = Limits.instance.checkNpcMove(x + dx * Constants.probeDistance, y - dy * Constants.probeDistance);
                  if (tileA != 0 || tileB != 0 || tileC != 0) {
                     canMove = lastFree != 0;
                     break;
                  }

                  this.pos[0] = x;
                  this.pos[1] = y;
                  lastFree = 1;
               }
            } else {
               int tileLow;
               int tileHigh;
               // Each candidate x + dx * step is probed probeDistance steps ahead of it, at two y
               // offsets on either side. Any nonzero checkNpcMove result counts as blocked.
               if (dx != 0) {
                  lastFree = 0;

                  for(step = 1; maxSteps >= step; ++step) {
                     this.pos[0] = x + dx * step;
                     this.pos[1] = y;
                     tileLow = Limits.instance.checkNpcMove(this.pos[0] + dx * Constants.probeDistance, this.pos[1] - Constants.stepSize * Constants.probeDistance);
                     tileHigh = Limits.instance.checkNpcMove(this.pos[0] + dx * Constants.probeDistance, this.pos[1] + Constants.stepSize * Constants.probeDistance);
                     // If step 1 is already blocked the move is cancelled; if neither step is
                     // blocked, pos stays two steps out.
                     if (tileLow != 0 || tileHigh != 0) {
                        if (lastFree > 0) {
                           this.pos[0] = x + dx;
                        } else {
                           canMove = false;
                        }
                        break;
                     }

                     lastFree = step;
                  }
               } else {
                  lastFree = 0;

                  // Mirrors the horizontal case, with the two probes spread across x instead of y.
                  for(step = 1; maxSteps >= step; ++step) {
                     this.pos[0] = x;
                     this.pos[1] = y + dy * step;
                     tileLow = Limits.instance.checkNpcMove(this.pos[0] - Constants.stepSize * Constants.probeDistance, this.pos[1] + dy * Constants.probeDistance);
                     tileHigh = Limits.instance.checkNpcMove(this.pos[0] + Constants.stepSize * Constants.probeDistance, this.pos[1] + dy * Constants.probeDistance);
                     if (tileLow != 0 || tileHigh != 0) {
                        if (lastFree > 0) {
                           this.pos[1] = y + dy;
                        } else {
                           canMove = false;
                        }
                        break;
                     }

                     lastFree = step;
                  }
               }
            }

            if (canMove) {
               int offsetX = this.pos[0] - this.homeX;
               int offsetY = this.pos[1] - this.homeY;
               // An offset of (100, 20) gives 10000 + 400 = 10400, which is above 10368, so the
               // move is refused; (90, 40) gives 9700 and is allowed.
               if (offsetX * offsetX + offsetY * offsetY > 10368) {
                  canMove = false;
               }
            }

            if (canMove) {
               this.sprite.setPosFrom(this.pos);
            } else {
               // Zeroing moveCounter keeps the idle pose until the counter passes the current
               // moveLimit again.
               this.action = 0;
               this.moveCounter = 0;
               this.sprite.setAnim(0);
               this.sprite.removeAttr(1);
            }
         }

         if (this.bank != null) {
            // The bounds are marked for redraw both before and after the frame change, so the old
            // and the new rectangle are both repainted.
            Limits.instance.invalidateRect(this.sprite.bounds);
            this.sprite.advanceFrame();
            this.sprite.computeBounds();
            Limits.instance.invalidateRect(this.sprite.bounds);
         }

      }
   }

   public final void setSelected(boolean selected) {
      // After onStop the sprite is null, so this then does nothing.
      if (this.sprite != null) {
         if (selected) {
            this.sprite.removeAttr(32768);
         } else {
            this.sprite.addAttr(32768);
         }

      }
   }

   /**
    * Pauses the monster when newState is nonzero and resumes it when zero. It returns false if
    * nothing changed, and otherwise whether the bank released its images, only when pausing with
    * state 1.
    */
   public final boolean setPaused(int newState) {
      boolean released = false;
      if (this.paused == newState) {
         return false;
      } else {
         this.paused = newState;
         if (this.bank != null) {
            if (this.paused != 0) {
               Game.session.removeSprite(this.sprite);
            } else {
               Game.session.addSprite(this.sprite);
            }

            // A nonzero state other than 1 still detaches the sprite, but it restores the images
            // instead of releasing them.
            if (this.paused == 1) {
               released = this.bank.releaseImages();
            } else {
               this.bank.restoreImages();
            }
         }

         return released;
      }
   }

   /**
    * out must hold at least two entries.
    */
   public final void getPosition(int[] out) {
      if (this.bank != null) {
         this.sprite.copyPos(out);
      } else {
         out[0] = this.homeX;
         out[1] = this.homeY;
      }
   }

   /**
    * Makes the text box hold the pending dialogue pages: when the pending data changed, the old
    * pages are dropped first. The argument is not used.
    */
   public static void loadDialogue(int unused) {
      if (currentData != pendingData) {
         currentData = pendingData;
         currentExtra = pendingExtra;
         Game.hud.loadEncodedPages(null, 0);
      }

      // The pages also reload whenever the hud holds none, even if the data is unchanged.
      if (Game.hud.getPageCount() == 0) {
         Game.hud.loadPageData(currentData);
      }

   }

   public final void onStart() {
   }

   /**
    * Turns the monster toward the player and starts its talk clip. The clip comes from the main
    * quest for subtypes below 10, and otherwise from the sub-quest: 200 to 214 give clips 1 to 15,
    * and 300 to 319 give clips 16 to 35.
    */
   public final void activate() {
      int clip = 0;
      this.state = 1;
      if (this.bank != null) {
         EventScene.player.getPosition(this.target);
         this.sprite.copyPos(this.pos);
         int dx = this.target[0] - this.pos[0];
         int dy = this.target[1] - this.pos[1];
         int absX = Math.abs(dx);
         int absY = Math.abs(dy);
         // Vertical distance wins ties, so dx 5 and dy 5 give animation 0.
         if (absY >= absX) {
            if (dy >= 0) {
               this.sprite.setAnim(0);
               this.sprite.removeAttr(1);
            } else {
               this.sprite.setAnim(2);
               this.sprite.removeAttr(1);
            }
         } else if (dx >= 0) {
            this.sprite.setAnim(1);
            this.sprite.addAttr(1);
         } else {
            this.sprite.setAnim(1);
            this.sprite.removeAttr(1);
         }
      }

      if (infos[this.infoIndex].subtype < 10) {
         int mainQuest;
         if ((mainQuest = Game.session.getMainQuest()) == -1) {
            clip = 8;
         } else {
            // Main quests start at 100, so quest 103 selects clip 3.
            clip = mainQuest - 100;
         }
      } else {
         int subQuest = Game.session.getSubQuest();
         if (subQuest >= 200) {
            // Sub-quests below 200, from 215 to 299, or above 319 keep clip 0.
            if (200 <= subQuest && subQuest <= 214) {
               clip = subQuest + 1 - 200;
            } else if (300 <= subQuest && subQuest <= 319) {
               clip = subQuest + 16 - 300;
            }
         }
      }

      loadDialogue(0);
      // Clip c reads frames[2c] as its first page and frames[2c + 1] as its last. A negative start
      // falls back to clip 0. For example, clip 3 with frames[6] = 40 and frames[7] = 43 gives
      // stepIndex 40 and steps 3.
      int frame = clip << 1;
      if (infos[this.infoIndex].frames[frame] < 0) {
         frame = 0;
      }

      this.steps = infos[this.infoIndex].frames[frame + 1] - infos[this.infoIndex].frames[frame];
      this.stepIndex = infos[this.infoIndex].frames[frame];
      // If clip 0's start is negative too, only page 0 is shown.
      if (this.stepIndex < 0) {
         this.stepIndex = 0;
         this.steps = 0;
      }

      // The first page is shown here, and update shows the rest once the hud is no longer busy.
      Game.hud.showText(this.stepIndex, 0, 0, false);
   }

   public final void onTouch(int x, int y) {
   }
}
