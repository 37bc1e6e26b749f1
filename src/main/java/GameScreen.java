/*
 * Runs a menu screen as a state machine kept in the static screenState: state 0 is a six-row top
 * list whose rows open states 1 to 6, and states 7, 8 and 9 sit below states 1, 6 and 3.
 * updateMenu reads Game.keys and Game.pressed each tick, moves cursors, changes menuState and
 * session data, and switches states through setState, which sets the soft-key labels and dirties
 * the screen. paint draws the current state, mostly by rebuilding a cached image only while
 * needsRedraw is set, and paintOver adds the cursor and the result box. The lists share entryIds
 * and entryCount, and statValues and several cursors change meaning from state to state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The static members (screenState, the quest scroll positions, slotX and slotY, and the static
 * draw helpers such as drawQuestPanel, drawSaveSlots, drawMemberCard and drawHelpPages) work
 * without an instance. Everything else works on per-instance cursors that each entry path resets.
 */
public final class GameScreen extends BaseScene {
   /**
    * Title text ids shown on entering the sub-screen picked from the top list, indexed by
    * cursorIndex 0..5.
    */
   private final int[] titleIds;
   /**
    * Current state 0 to 9, read through getState and written only through setState. It is static,
    * so it outlives the instance. A constructor with a mode other than 0, 1 or 2 leaves whatever
    * value the previous screen had.
    */
   private static int screenState;
   /**
    * Entry mode from the constructor: 0 opens the top list, 1 opens the two-choice prompt in state
    * 8 with the save slots loaded, and 2 opens the system menu. After a save message is confirmed,
    * modes 0 and 2 return to the slot picker, while mode 1 calls Game.changeScene(0, false).
    */
   private int mode;
   /**
    * Party size, read once at construction from countParty. It bounds every member cursor, the
    * party cards and the target loops, so a party change while the screen is open is not picked
    * up.
    */
   private int partyCount;
   /**
    * Sub-state inside screenState, with a meaning that depends on the state. In state 2, 0 picks a
    * slot row and 1 picks a candidate. In state 4, 0 picks the caster, 1 a spell, 2 a target, and
    * 3 shows a result. In state 7, 0 is the list, 1 is target choice and 2 is a result. In state
    * 5, 0 moves the cursor and 1 picks a destination. In state 8 it chooses between the slot
    * picker, prompts, messages and help.
    */
   private int menuState;
   /**
    * In state 4, holds the caster chosen in menuState 0. MP is spent from this member, and
    * listIndex is restored from it when backing out of the spell list.
    */
   private int savedIndex;
   /**
    * First visible row of the item and spell lists. Other states reuse it: the slot picked for a
    * move in state 5, the save slot 0 to 2 in state 8, and the help tab 0 to 4 in state 8
    * menuState 10.
    */
   private int scrollTop;
   /**
    * Selected member in states 2, 4 and 7, the choice row (0 or 1) in prompts, and the help page
    * number in menuState 10.
    */
   private int listIndex;
   /**
    * Row 0 to 5 of the top list; setState(1 + cursorIndex) maps it to states 1 to 6. In state 5 it
    * is the highlighted formation slot 0 to 7.
    */
   private int cursorIndex;
   /**
    * Row cursor of the current sub-list: category 0 to 2 in state 1, quest 0 or 1 in states 3 and
    * 9, and equipment row 0 to 5 in state 2. In state 4 it is the visible spell row, and in state
    * 6 the system row (0 to 6, or up to 7 when Game.needsRedraw is set).
    */
   private int subCursor;
   /**
    * Visible row of the equipment candidate list and of the item list. In state 4 menuState 2 it
    * is the single target member.
    */
   private int slotCursor;
   /**
    * First visible row of the equipment candidate list; pageOffset + slotCursor is the entryIds
    * index of the highlighted candidate.
    */
   private int pageOffset;
   private ImageBank imageBank;
   /**
    * Pointer sprite that update moves on every cursor change and paintOver draws. Its bounds drive
    * the dirty rectangles at the end of updateMenu.
    */
   private Sprite cursorSprite;
   /**
    * Sprite shown at the right of result boxes and save or load messages. Its stored position is
    * parked at (221, 223) when a result box opens. The drawing code moves it, draws it and then
    * puts the old position back.
    */
   private Sprite helpSprite;
   /**
    * Two sprites for the stat comparison in state 2: [0] is drawn beside a stat that the candidate
    * raises and [1] beside one it lowers.
    */
   private Sprite[] upArrows;
   /**
    * Two sprites drawn at tiles 20 and 21 of frame 61 on the equipment screen; drawHelpPages also
    * receives them as its tab arrows.
    */
   private Sprite[] statArrows;
   /**
    * Front layer of the event scene's player. It is drawn first on every paint at the view offset,
    * so each state paints over the scene.
    */
   private Sprite background;
   /**
    * Scroll markers: [0] is shown when rows are hidden above the visible list, [1] when rows
    * remain below it.
    */
   private Sprite[] scrollArrows;
   /**
    * Set when the chosen spell or item targets the whole party (target type 1 or 7). The effect
    * then receives every member, paintOver draws the cursor on every party card, and the target
    * movement keys are ignored.
    */
   private boolean multiSelect;
   /**
    * One sprite per member index 0 to 4, or null for members without a formation slot.
    * initSlotSprites creates them and registers them with the session, and onStop removes them.
    */
   private Sprite[] portraits;
   /**
    * Used two ways. In state 2 it holds 24 equipment-stat values (see loadEquipStats). In state 5
    * it holds the formation map (see resetSlots). Any code that enters a state must refill it
    * first.
    */
   private int[] statValues;
   /**
    * A 40-char scratch buffer for composed labels: the music row, prompt and message lines, and
    * the equipment description filled by Game.equipment.describe.
    */
   private char[] textBuf;
   private int entryCount;
   /**
    * Ids of the list currently shown, with only the first entryCount valid. buildEntryList fills
    * it with items 0..250, buildSpellList with spells 0..74, and loadEquipStats with a -1 entry
    * followed by equipment 0..244. 300 slots cover the largest of these scans.
    */
   private int[] entryIds;
   /**
    * Targets handed to applySpell and applyEffect. Each use sets only the first targetCount
    * entries, either one member or every party member.
    */
   private Listener[] listeners;
   /**
    * Y position of the main quest description, shared by drawQuestPanel and the state 9 detail
    * page; subQuestScroll does the same for the sub quest in drawQuestPanel. Both are static, so
    * the position carries over between instances. The start value -1000 is below the reset
    * threshold (box top minus text height) whenever the text is less than 1000 px plus the box
    * top, so the first pass of a long text starts at the bottom edge.
    */
   static int mainQuestScroll;
   static int subQuestScroll;
   /**
    * Raw records of the three save slots. loadSaveData loads them once and saveSlot updates them
    * in place. The field is null until a save or load path needs it, and onStop drops it again.
    */
   private byte[][] saveData;
   /**
    * Dialog opened from system row 3. While it is non-null, paintOver hides the single cursor.
    * handleEvent removes it from Game.screens and clears it.
    */
   private WorldMapScreen dialog;
   /**
    * Text page of the result box that paintOver draws: 177 after spell 72 or item 159, and 178
    * after spell 73 or item 160.
    */
   private int resultTextId;
   /**
    * When true, the next paint of a cached state rebuilds the session's screen image. Each rebuild
    * clears the flag, and later frames only blit the cached image, so any change to cached content
    * must set it again.
    */
   private boolean needsRedraw;
   /**
    * Indexed by the selected member in state 2; 37 plus the entry is the frame painted in the
    * right column. For example, member 0 gives frame 38.
    */
   private static final int[] portraitOrder;
   /**
    * Maps equipment row 0 to 5 to the slot and kind used by getEquipId, getKind and the label page
    * 102 + entry. Row 0 uses slot 4, row 1 uses slot 0, and so on.
    */
   private static final int[] itemOrder;
   /**
    * Gives the icon frame 43 + entry for equipment rows 1 to 5. Row 0 uses the member-specific
    * frame 85 + listIndex instead.
    */
   private static final int[] statOrder;
   /**
    * Screen positions of formation slots 0 to 7, taken from tile offsets of frame 62 and
    * recomputed by each constructor. resetSlots places portraits there, and state 5 puts the
    * cursor and slot markers at these points.
    */
   private static int[] slotX;
   private static int[] slotY;

   static {
      mainQuestScroll = -1000;
      subQuestScroll = -1000;
      portraitOrder = new int[]{1, 4, 3, 0, 2};
      itemOrder = new int[]{4, 0, 1, 2, 3, 5};
      statOrder = new int[]{0, 2, 3, 4, 5, 6};
   }

   /**
    * Builds the sprites from the session's sheet, then enters the state chosen by mode. slotX and
    * slotY are filled after the mode branches, none of which read them.
    */
   GameScreen(int mode) {
      this.titleIds = new int[]{64, 65, 66, 67, 68, 69};
      this.statValues = new int[24];
      this.textBuf = new char[40];
      this.entryIds = new int[300];
      this.listeners = new Listener[5];
      this.resultTextId = 0;
      this.needsRedraw = false;
      this.mode = mode;
      this.background = EventScene.player.getFrontLayer();
      this.imageBank = Game.session.getSheet();
      this.cursorSprite = new Sprite(this.imageBank, 0, 0);
      this.cursorSprite.setAnim(5);
      this.helpSprite = new Sprite(this.imageBank, 0, 0);
      this.helpSprite.setAnim(13);
      this.upArrows = new Sprite[2];

      for(int i = 0; i < 2; ++i) {
         this.upArrows[i] = new Sprite(this.imageBank, 0, 0);
      }

      this.upArrows[0].setAnim(10);
      this.upArrows[1].setAnim(9);
      this.statArrows = new Sprite[2];

      for(int i = 0; i < 2; ++i) {
         this.statArrows[i] = new Sprite(this.imageBank, 0, 0);
      }

      this.statArrows[0].setAnim(8);
      this.statArrows[1].setAnim(7);
      this.scrollArrows = new Sprite[2];

      for(int i = 0; i < 2; ++i) {
         this.scrollArrows[i] = new Sprite(this.imageBank, 0, 0);
      }

      this.scrollArrows[0].setAnim(12);
      this.scrollArrows[1].setAnim(11);
      this.partyCount = Game.session.countParty();
      // Mode 0 enters the top list through setState(0, 0), which also sets the title text. Modes 1
      // and 2 put the cursor on row 0 of frame 152.
      if (this.mode == 0) {
         setState(0, 0);
      } else if (this.mode == 1) {
         // menuState 8 on the system screen is the two-choice prompt drawn by drawPrompt.
         this.menuState = 8;
         this.cursorIndex = 0;
         this.listIndex = 0;
         // The slots are loaded before the prompt appears, because paint for state 8 menuState 8
         // draws the save slots from saveData and would otherwise read a null array.
         this.loadSaveData();
         // Variant 1 falls into the default branch of setState, giving labels 72 and 73. The title
         // is set separately to page 147 just below.
         setState(8, 1);
         this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2));
         Game.titleBar.setText(147, 0);
      } else if (this.mode == 2) {
         // Input is polled before state 6 starts; updateMenu polls again on every tick spent in
         // state 6.
         Game.pollInput();
         setState(6, 0);
         this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2));
      }

      slotX = new int[8];
      slotY = new int[8];

      for(int i = 0; i < 8; ++i) {
         slotX[i] = this.imageBank.getTileOffsetX(62, i);
         slotY[i] = this.imageBank.getTileOffsetY(62, i);
      }

      // Forces the first paint to build the cached screen image.
      this.needsRedraw = true;
   }

   /**
    * Releases what the screen took. Portraits are removed from the session sprite list, the title
    * is cleared with id -1, and the save records are dropped so the next instance rereads them.
    * The session sprite list is cleared last.
    */
   public final void onStop() {
      Game.titleBar.setText(-1, 0);
      this.cursorSprite = null;
      this.helpSprite = null;
      if (this.portraits != null) {
         for(int i = 0; i < this.portraits.length; ++i) {
            if (this.portraits[i] != null) {
               Game.session.removeSprite(this.portraits[i]);
               this.portraits[i] = null;
            }
         }

         this.portraits = null;
      }

      this.saveData = null;
      Game.session.clearSprites();
   }

   /**
    * Reads records 0 to 2 of the SaveData store on first use only. Later calls keep the cached
    * arrays, which saveSlot updates, so the slot view stays current without rereading.
    * Game.isValidSave checks each record when it is used.
    */
   private void loadSaveData() {
      if (this.saveData == null) {
         this.saveData = new byte[3][];

         for(int slot = 0; slot < 3; ++slot) {
            this.saveData[slot] = BattleScreen.readRecord("SaveData", slot);
         }
      }

   }

   /**
    * Creates one portrait sprite per member who has a formation slot (getFormationSlot >= 0).
    * Members without a slot stay null, and the later code relies on that null.
    */
   private void initSlotSprites() {
      // Second and later entries reuse the existing portraits and only set again the palettes of
      // members 0 and 2, the same ones the first pass chooses below.
      if (this.portraits != null) {
         this.portraits[0].sheet.setActivePalette(1);
         this.portraits[2].sheet.setActivePalette(0);
         return;
      }

      this.portraits = new Sprite[5];

      for(int member = 0; member < 5; ++member) {
         // Only members with a formation slot get a sprite. resetSlots and the member counts in
         // state 5 test the null left for the others.
         if (Game.session.getFormationSlot(member) >= 0) {
            ImageBank bank;
            // A bank the session has already loaded is reused after restoreImages; otherwise the
            // image file is read and parsed here.
            if ((bank = Game.session.getLoadedBank(member)) != null) {
               bank.restoreImages();
            } else {
               int fileIndex = member;
               // Member 2 reads the same file as member 0. It differs only by the palette map from
               // record 3 of /MP and by its active palette (0, against 1 for member 0).
               if (member == 2) {
                  fileIndex = 0;
               }

               // Writes the digit of fileIndex at position 5 of the shared resource name. For
               // example, member 3 gives '3', and member 2 gives '0' because of the mapping above.
               Game.resourceName[5] = (char)(fileIndex + 48);
               byte[] data = BattleScreen.readResourceBytes(new String(Game.resourceName));
               (bank = new ImageBank()).load(data, 0);
               if (member == 2) {
                  bank.loadPaletteMap(1, BattleScreen.extractRecord(BattleScreen.readResourceBytes("/MP"), 3));
                  bank.enablePaletteMap(1);
               }
            }

            if (member == 0) {
               bank.setActivePalette(1);
            }

            if (member == 2) {
               bank.setActivePalette(0);
            }

            this.portraits[member] = new Sprite(bank, 0, 0);
            Game.session.addSprite(this.portraits[member]);
            // Attribute 32768 is set on creation. resetSlots clears it when the formation screen
            // lays the portraits out, and refreshSlotSprites sets it again on leaving states 2 and
            // 5.
            this.portraits[member].addAttr(32768);
         }
      }
   }

   /**
    * Sets attribute 32768 on every existing portrait; states 2 and 5 call this when they return to
    * the top list. It needs portraits to be non-null, which initSlotSprites ensures on entering
    * those states.
    */
   private void refreshSlotSprites() {
      for(int i = 0; i < 5; ++i) {
         if (this.portraits[i] != null) {
            this.portraits[i].addAttr(32768);
         }
      }

   }

   /**
    * Draws with font 0 (frames 9 to 18); align and digits work as in drawNumberAligned.
    */
   private static void drawNumber(int value, int x, int y, int align, int digits) {
      drawNumberAligned(value, x, y, align, digits, 0);
   }

   /**
    * Draws value as a fixed field of digit frames: frame baseFrame + d, so font 0 uses frames 9 to
    * 18 and any other font uses 19 to 28. The width of the 0 frame is the step between digits.
    * Align 8 treats x as the right edge. Digits beyond the field are dropped: 12345 with 4 digits
    * shows 2345.
    */
   static void drawNumberAligned(int value, int x, int y, int align, int digits, int font) {
      ImageBank bank = Game.session.getSheet();
      int baseFrame;
      if (font == 0) {
         baseFrame = 9;
      } else {
         baseFrame = 19;
      }

      int digitWidth = bank.getRectWidth(baseFrame);
      int drawX = x;
      if (align == 8) {
         drawX = x - digitWidth * digits;
      }

      // divisor becomes 10^(digits - 1), the place value of the leftmost digit; 4 digits give
      // 1000.
      int divisor = 1;

      for(int i = 0; i < digits - 1; ++i) {
         divisor *= 10;
      }

      // leading zeros are skipped; left-aligned numbers shift instead
      int started = 0;

      for(int i = 0; i < digits; ++i) {
         int digit = value / divisor % 10;
         divisor /= 10;
         // Example with value 42 and 4 digits: the two leading zeros are skipped, and 4 and 2 go
         // at drawX + 2w and drawX + 3w. With align 4, drawX was already moved back by 2w, so the
         // number starts at x. With other aligns the blanks stay, so the digits keep to the right
         // end of the field. The last digit is always drawn, so 0 shows as a single 0.
         if (started == 0 && digit == 0 && i != digits - 1) {
            if (align == 4) {
               drawX -= digitWidth;
            }
         } else {
            started = 1;
            bank.paintFrame(baseFrame + digit, drawX + i * digitWidth, y, 0);
         }
      }

   }

   /**
    * Draws the top list. When needsRedraw is set it first renders the fixed parts into the
    * session's screen image. On every call it then blits that image and highlights row cursorIndex
    * with frame 155, redrawing that row's label in color 5 instead of 6.
    */
   private void drawBackground() {
      // Callers that wrap this (drawCategoryMenu, drawQuestMenu, drawSystemMenu) must leave
      // needsRedraw set until this call, or the background is not rebuilt. This method clears it.
      if (this.needsRedraw) {
         Graphics previous = Game.graphics;
         // Game.graphics and ImageBank's graphics are switched together to the off-screen image
         // and restored to previous afterwards, so every paint call in between draws into the
         // cached image.
         ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
         Game.graphics.setColor(0);
         Game.graphics.fillRect(0, 0, 180, 180);
         Game.graphics.setClip(0, 0, 180, 180);
         this.imageBank.paintFrame(154, 0, 0, 0);
         this.imageBank.paintFrame(153, 0, 0, 0);
         // The level icon page comes from the event scene's map group through
         // QuestData.getLevelIcon.
         int levelIcon = QuestData.getLevelIcon(EventScene.instance.getMapGroup());
         Game.font.drawPageAligned(levelIcon, this.imageBank.getTileOffsetX(154, 0), this.imageBank.getTileOffsetY(154, 0), 0, 4);
         StringBuffer buffer = new StringBuffer(String.valueOf(Game.session.getMoney()));
         char[] money = String.valueOf(buffer.toString()).toCharArray();
         // Money is right-aligned at tile 1 of frame 154. The page 40 label is placed one string
         // width further left, then the digits are drawn at the tile itself with align 8.
         Game.font.drawPageAligned(40, this.imageBank.getTileOffsetX(154, 1) - TextPager.measureWidth(money, 0, money.length), this.imageBank.getTileOffsetY(154, 1), 0, 8);
         Game.font.drawChars(money, 0, money.length, this.imageBank.getTileOffsetX(154, 1), this.imageBank.getTileOffsetY(154, 1), 0, 8);

         // Six rows 22 px apart, labelled with pages 64 to 69, the same ids as titleIds.
         for(int row = 0; row < 6; ++row) {
            this.imageBank.paintFrame(151, this.imageBank.getTileOffsetX(153, 0), this.imageBank.getTileOffsetY(153, 0) + row * 22, 0);
            Game.font.drawPageAligned(row + 64, this.imageBank.getTileOffsetX(153, 1), this.imageBank.getTileOffsetY(153, 1) + row * 22, 6, 1);
         }

         // One party card per member, 30 px apart, starting at tile 0 of frame 149.
         for(int member = 0; member < this.partyCount; ++member) {
            this.imageBank.paintFrame(150, 0, this.imageBank.getTileOffsetY(149, 0) + member * 30, 0);
            drawPartyEntry(member, this.imageBank.getTileOffsetX(149, 0), this.imageBank.getTileOffsetY(149, 0) + member * 30, true, false);
         }

         ImageBank.setGraphics(Game.graphics = previous);
         this.needsRedraw = false;
      }

      // When a wrapper such as drawCategoryMenu calls this, Game.graphics here is the wrapper's
      // off-screen graphics, so the blit and the highlight also go into the wrapper's cached
      // image.
      Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
      this.imageBank.paintFrame(155, this.imageBank.getTileOffsetX(153, 0), this.imageBank.getTileOffsetY(153, 0) + this.cursorIndex * 22, 0);
      Game.font.drawPageAligned(64 + this.cursorIndex, this.imageBank.getTileOffsetX(153, 1), this.imageBank.getTileOffsetY(153, 1) + this.cursorIndex * 22, 5, 1);
   }

   /**
    * Fills entryIds with the item ids 0 to 250 that the session holds at least once and that pass
    * Game.items.hasFlag with the category mask: 4 for category 0, 56 for category 1, and 64 for
    * any other. Ids stay in ascending order. With no match entryCount is 0, which state 7 shows as
    * page 44.
    */
   private void buildEntryList(int category) {
      int flag;
      if (category == 0) {
         flag = 4;
      } else if (category == 1) {
         flag = 56;
      } else {
         flag = 64;
      }

      this.entryCount = 0;

      for(int id = 0; id < 251; ++id) {
         if (Game.session.getItemCount(id) > 0 && Game.items.hasFlag(id, flag)) {
            this.entryIds[this.entryCount++] = id;
         }
      }

   }

   /**
    * Category menu of state 1: the top list underneath, plus frame 156 with three rows (pages 87,
    * 88 and 89). The image is cached while needsRedraw is false, and each call blits it and
    * highlights row subCursor. drawBackground is called while needsRedraw is still true, so it
    * rebuilds as well.
    */
   private void drawCategoryMenu() {
      if (this.needsRedraw) {
         Graphics previous = Game.graphics;
         ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
         this.drawBackground();
         this.imageBank.paintFrame(156, 0, 0, 0);

         for(int row = 0; row < 3; ++row) {
            this.imageBank.paintFrame(151, this.imageBank.getTileOffsetX(156, 0), this.imageBank.getTileOffsetY(156, 0) + row * 22, 0);
         }

         Game.font.drawPageAligned(87, this.imageBank.getTileOffsetX(156, 1), this.imageBank.getTileOffsetY(156, 1), 6, 1);
         Game.font.drawPageAligned(88, this.imageBank.getTileOffsetX(156, 1), this.imageBank.getTileOffsetY(156, 1) + 22, 6, 1);
         Game.font.drawPageAligned(89, this.imageBank.getTileOffsetX(156, 1), this.imageBank.getTileOffsetY(156, 1) + 44, 6, 1);
         ImageBank.setGraphics(Game.graphics = previous);
         this.needsRedraw = false;
      }

      Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
      this.imageBank.paintFrame(155, this.imageBank.getTileOffsetX(156, 0), this.imageBank.getTileOffsetY(156, 0) + this.subCursor * 22, 0);
      // Picks the label of the highlighted row to redraw in color 5: 87, 88 or 89 for subCursor 0,
      // 1 or 2.
      int label = 87;
      if (this.subCursor == 1) {
         label = 88;
      } else if (this.subCursor == 2) {
         label = 89;
      }

      Game.font.drawPageAligned(label, this.imageBank.getTileOffsetX(156, 1), this.imageBank.getTileOffsetY(156, 1) + this.subCursor * 22, 5, 1);
   }

   /**
    * Lists the spell ids 0 to 74 that Game.skills.canUse allows for member, in ascending order. It
    * is called on entering state 4 for member 0 and again whenever the caster changes.
    */
   private void buildSpellList(int member) {
      this.entryCount = 0;

      for(int id = 0; id < 75; ++id) {
         if (Game.skills.canUse(member, id)) {
            this.entryIds[this.entryCount++] = id;
         }
      }

   }

   /**
    * Draws a party card at (x, y): name page member, face frame 20 + member, and HP and MP numbers
    * and bars. Every position is a tile offset of frame 150 added to x and y.
    */
   private static void drawPartyEntry(int member, int x, int y, boolean normalFace, boolean compact) {
      ImageBank bank = Game.session.getSheet();
      ImageBank faces = Game.session.getSpriteBank();
      int digitWidth = bank.getRectWidth(9);
      Game.font.drawPageAligned(member + 0, x + bank.getTileOffsetX(150, 1), y + bank.getTileOffsetY(150, 1), 0, 0);
      faces.paintFrame(member + 20, x + bank.getTileOffsetX(150, 2), y + bank.getTileOffsetY(150, 2), 0);
      // hpGap is four digit widths plus 4 px, so max HP starts just after the 4-digit current HP
      // field. Current HP keeps to the field's right end (align 0) and max HP is left-aligned
      // (align 4). MP uses three-digit fields the same way.
      int hpGap = (digitWidth << 2) + 4;
      int hp = Game.session.getHp(member);
      int maxHp = Game.session.getMaxHp(member);
      drawNumber(hp, x + bank.getTileOffsetX(150, 3) + 1, y + bank.getTileOffsetY(150, 3) + 1, 0, 4);
      drawNumber(maxHp, x + bank.getTileOffsetX(150, 3) + hpGap + 1, y + bank.getTileOffsetY(150, 3) + 1, 4, 4);
      // The HP bar is 35 px wide and filled by hp against maxHp. The MP bar below is 26 px wide
      // and shifted 2 px left by the x change.
      BattleScreen.drawBar(Game.graphics, x + bank.getTileOffsetX(150, 3), y + bank.getTileOffsetY(150, 4), 35, hp, maxHp, 2206520);
      int mpGap = digitWidth * 3 + 4;
      int mp = Game.session.getMp(member);
      int maxMp = Game.session.getMpMax(member);
      drawNumber(mp, x + bank.getTileOffsetX(150, 4) - 1, y + bank.getTileOffsetY(150, 3) + 1, 0, 3);
      drawNumber(maxMp, x + bank.getTileOffsetX(150, 4) + mpGap - 1, y + bank.getTileOffsetY(150, 3) + 1, 4, 3);
      x -= 2;
      BattleScreen.drawBar(Game.graphics, x + bank.getTileOffsetX(150, 4), y + bank.getTileOffsetY(150, 4), 26, mp, maxMp, 15425792);
   }

   /**
    * Same card built from frame 8 offsets (getOffsetDeltaX and getOffsetDeltaY between tile 0 and
    * tiles 1 to 4) instead of frame 150. normalFace false selects face frame 25 + member, and
    * compact true draws only the name and face.
    */
   public static void drawMemberCard(int member, int x, int y, boolean normalFace, boolean compact) {
      ImageBank bank = Game.session.getSheet();
      ImageBank faces = Game.session.getSpriteBank();
      int digitWidth = bank.getRectWidth(9);
      Game.font.drawPageAligned(member + 0, x, y + bank.getOffsetDeltaY(8, 0, 1), 0, 0);
      faces.paintFrame(member + 20 + (normalFace ? 0 : 5), x + bank.getOffsetDeltaX(8, 0, 2), y + bank.getOffsetDeltaY(8, 0, 2), 0);
      if (!compact) {
         int hpGap = (digitWidth << 2) + 4;
         int hp = Game.session.getHp(member);
         int maxHp = Game.session.getMaxHp(member);
         // Trace from start values x0 and y0: HP numbers land at y0 + delta, the HP bar at y0 + 2
         // + its delta, MP numbers at y0 + delta with x 2 px to the right, and the MP bar at y0 +
         // 2 with the original x.
         y--;
         drawNumber(hp, x + bank.getOffsetDeltaX(8, 0, 3) + 1, y + bank.getOffsetDeltaY(8, 0, 2) + 1, 0, 4);
         drawNumber(maxHp, x + bank.getOffsetDeltaX(8, 0, 3) + hpGap + 1, y + bank.getOffsetDeltaY(8, 0, 2) + 1, 0, 4);
         y += 3;
         BattleScreen.drawBar(Game.graphics, x + bank.getOffsetDeltaX(8, 0, 3), y + bank.getOffsetDeltaY(8, 0, 3), 35, hp, maxHp, 2206520);
         int mpGap = digitWidth * 3 + 4;
         int mp = Game.session.getMp(member);
         int maxMp = Game.session.getMpMax(member);
         y -= 3;
         x += 2;
         drawNumber(mp, x + bank.getOffsetDeltaX(8, 0, 4) - 1, y + bank.getOffsetDeltaY(8, 0, 2) + 1, 0, 3);
         drawNumber(maxMp, x + bank.getOffsetDeltaX(8, 0, 4) + mpGap - 1, y + bank.getOffsetDeltaY(8, 0, 2) + 1, 0, 3);
         y += 3;
         x -= 2;
         BattleScreen.drawBar(Game.graphics, x + bank.getOffsetDeltaX(8, 0, 4), y + bank.getOffsetDeltaY(8, 0, 4), 26, mp, maxMp, 15425792);
      }
   }

   /**
    * Fills statValues for state 2 and rebuilds the candidate list. Indexes 0..5 hold the member's
    * base stats. The other ranges add equipment atk at offset 0, def at offset 2, spd at offset 3
    * and the bonus value at offset bonusStat, matching the columns that paint sums. The method
    * reads listIndex, subCursor, pageOffset and slotCursor, so callers set those first.
    */
   private void loadEquipStats(int member) {
      this.statValues[0] = Game.session.getStrength(member);
      this.statValues[1] = Game.session.getAgility(member);
      this.statValues[2] = Game.session.getVitality(member);
      this.statValues[3] = Game.session.getIntellect(member);
      this.statValues[4] = Game.session.getSpirit(member);
      this.statValues[5] = Game.session.getLuck(member);
      // 6..11: bonus from current equipment
      BattleScreen.fill(this.statValues, 6, 6, 0);

      // All six equip slots count here, read by raw slot number; an equip id of 255 means the slot
      // is empty.
      for(int slot = 0; slot < 6; ++slot) {
         int equipId;
         if ((equipId = Game.session.getEquipId(member, slot)) != 255) {
            this.statValues[6] += Game.equipment.getAtk(equipId);
            this.statValues[8] += Game.equipment.getDef(equipId);
            this.statValues[9] += Game.equipment.getSpd(equipId);
            int bonusStat;
            if ((bonusStat = Game.equipment.getBonusStat(equipId)) >= 0) {
               this.statValues[bonusStat + 6] += Game.equipment.getBonusValue(equipId);
            }
         }
      }

      // From here on, the member comes from listIndex and the row from subCursor rather than from
      // the parameter; every caller passes listIndex.
      int selected = this.listIndex;
      int kindIndex = this.subCursor;
      this.entryCount = 0;
      // Entry 0 is always -1, the empty choice. Confirming it makes assignEquipment clear the
      // slot, and paint shows it as page 44.
      this.entryIds[this.entryCount++] = -1;
      int equipped = Game.session.getEquipId(selected, itemOrder[kindIndex]);

      for(int id = 0; id < 245; ++id) {
         // A candidate must be owned at least once or be the item already in this row's slot. It
         // must also be usable by the member and have the row's kind, itemOrder[kindIndex].
         if ((Game.session.getEquipmentCount(id) > 0 || equipped == id) && Game.equipment.canUseOn(id, selected) && Game.equipment.getKind(id) == itemOrder[kindIndex]) {
            this.entryIds[this.entryCount++] = id;
         }
      }

      // 12..17: bonus from the other equipped slots
      BattleScreen.fill(this.statValues, 12, 6, 0);

      for(int slot = 0; slot < 6; ++slot) {
         int equipId;
         // slot and kindIndex are both row numbers here. The row being changed is left out, and
         // the other rows are read through itemOrder.
         if (slot != kindIndex && (equipId = Game.session.getEquipId(selected, itemOrder[slot])) != 255) {
            this.statValues[12] += Game.equipment.getAtk(equipId);
            this.statValues[14] += Game.equipment.getDef(equipId);
            this.statValues[15] += Game.equipment.getSpd(equipId);
            int bonusStat;
            if ((bonusStat = Game.equipment.getBonusStat(equipId)) >= 0) {
               this.statValues[bonusStat + 12] += Game.equipment.getBonusValue(equipId);
            }
         }
      }

      // 18..23: bonus from the highlighted candidate
      int entry = this.pageOffset + this.slotCursor;
      BattleScreen.fill(this.statValues, 18, 6, 0);
      // For the -1 entry, indexes 18..23 stay 0, so the preview shows the stats with the row
      // emptied. Example: base 10 at offset 0, the current item adds 5 (index 6 holds 5), the
      // other rows add 0 and the candidate adds 8. Paint then shows 15 now and 10 + 0 + 8 = 18
      // with the raising arrow.
      if (this.entryIds[entry] >= 0) {
         this.statValues[18] = Game.equipment.getAtk(this.entryIds[entry]);
         this.statValues[20] = Game.equipment.getDef(this.entryIds[entry]);
         this.statValues[21] = Game.equipment.getSpd(this.entryIds[entry]);
         int bonusStat;
         if ((bonusStat = Game.equipment.getBonusStat(this.entryIds[entry])) >= 0) {
            this.statValues[bonusStat + 18] += Game.equipment.getBonusValue(this.entryIds[entry]);
         }
      }

   }

   /**
    * Quest category menu used by states 3 and 9: the top list plus frame 161 with two rows, pages
    * 109 and 110. It is cached like drawCategoryMenu, and the highlighted row is redrawn in color
    * 5.
    */
   private void drawQuestMenu() {
      if (this.needsRedraw) {
         Graphics previous = Game.graphics;
         ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
         this.drawBackground();
         this.imageBank.paintFrame(161, 0, 0, 0);

         for(int row = 0; row < 2; ++row) {
            this.imageBank.paintFrame(151, this.imageBank.getTileOffsetX(161, 0), this.imageBank.getTileOffsetY(161, 0) + row * 22, 0);
         }

         Game.font.drawPageAligned(109, this.imageBank.getTileOffsetX(161, 1), this.imageBank.getTileOffsetY(161, 1), 6, 1);
         Game.font.drawPageAligned(110, this.imageBank.getTileOffsetX(161, 1), this.imageBank.getTileOffsetY(161, 1) + 22, 6, 1);
         ImageBank.setGraphics(Game.graphics = previous);
         this.needsRedraw = false;
      }

      Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
      this.imageBank.paintFrame(155, this.imageBank.getTileOffsetX(161, 0), this.imageBank.getTileOffsetY(161, 0) + this.subCursor * 22, 0);
      int label = 109;
      if (this.subCursor == 1) {
         label = 110;
      }

      Game.font.drawPageAligned(label, this.imageBank.getTileOffsetX(161, 1), this.imageBank.getTileOffsetY(161, 1) + this.subCursor * 22, 5, 1);
   }

   /**
    * Static quest overview on frame 63, with main quest fields at tiles 0 to 9 and sub quest
    * fields at tiles 11 to 22. Each description moves one step per call while it is taller than
    * its box, so the caller's call rate sets the scroll speed. The level line uses the shared text
    * buffer from BattleScreen.
    */
   public static void drawQuestPanel() {
      char[] buf = BattleScreen.getTextBuffer();
      ImageBank bank;
      (bank = Game.session.getSheet()).paintFrame(63, 0, 0, 0);
      Game.font.drawPageAligned(109, bank.getTileOffsetX(63, 0), bank.getTileOffsetY(63, 0), 3, 0);
      Game.font.drawPageAligned(110, bank.getTileOffsetX(63, 11), bank.getTileOffsetY(63, 11), 3, 0);
      // The sub quest labels, including the extra page 116 row, appear only while a sub quest is
      // set; the sub quest text itself is drawn further down.
      if (Game.session.getSubQuest() >= 0) {
         Game.font.drawPageAligned(111, bank.getTileOffsetX(63, 12), bank.getTileOffsetY(63, 12), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 12) + Game.font.measurePageWidth(111) + 2, bank.getTileOffsetY(63, 12), 3, 0);
         Game.font.drawPageAligned(112, bank.getTileOffsetX(63, 13), bank.getTileOffsetY(63, 13), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 13) + Game.font.measurePageWidth(112) + 2, bank.getTileOffsetY(63, 13), 3, 0);
         Game.font.drawPageAligned(113, bank.getTileOffsetX(63, 14), bank.getTileOffsetY(63, 14), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 14) + Game.font.measurePageWidth(113) + 2, bank.getTileOffsetY(63, 14), 3, 0);
         Game.font.drawPageAligned(114, bank.getTileOffsetX(63, 15), bank.getTileOffsetY(63, 15), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 15) + Game.font.measurePageWidth(114) + 2, bank.getTileOffsetY(63, 15), 3, 0);
         Game.font.drawPageAligned(116, bank.getTileOffsetX(63, 16), bank.getTileOffsetY(63, 16), 3, 0);
      }

      int mainQuest;
      if ((mainQuest = Game.session.getMainQuest()) >= 0) {
         Game.font.drawPageAligned(111, bank.getTileOffsetX(63, 1), bank.getTileOffsetY(63, 1), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 1) + Game.font.measurePageWidth(111) + 2, bank.getTileOffsetY(63, 1), 3, 0);
         Game.font.drawPageAligned(112, bank.getTileOffsetX(63, 2), bank.getTileOffsetY(63, 2), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 2) + Game.font.measurePageWidth(112) + 2, bank.getTileOffsetY(63, 2), 3, 0);
         Game.font.drawPageAligned(113, bank.getTileOffsetX(63, 3), bank.getTileOffsetY(63, 3), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 3) + Game.font.measurePageWidth(113) + 2, bank.getTileOffsetY(63, 3), 3, 0);
         Game.font.drawPageAligned(114, bank.getTileOffsetX(63, 4), bank.getTileOffsetY(63, 4), 3, 0);
         Game.font.drawPageAligned(43, bank.getTileOffsetX(63, 4) + Game.font.measurePageWidth(114) + 2, bank.getTileOffsetY(63, 4), 3, 0);
         // With mainQuest equal to 100 the test reduces to "flag (100, 2) not set". In that case
         // the placeholder page 145 replaces the name, description and levels.
         if (mainQuest == 100 && (mainQuest != 100 || !Game.session.hasFlag(100, 2))) {
            Game.font.drawPageAligned(145, bank.getTileOffsetX(63, 9), bank.getTileOffsetY(63, 9), 0, 0);
         } else {
            char[] name = Game.questTable.getName(mainQuest);
            Game.font.drawChars(name, 0, name.length, bank.getTileOffsetX(63, 5), bank.getTileOffsetY(63, 5), 0, 0);
            char[] desc = Game.questTable.getDesc(mainQuest);
            int textHeight;
            // long descriptions scroll upwards and wrap around
            if ((textHeight = TextPager.measureHeight(desc, 0, desc.length, 115)) > bank.getTileOffsetY(63, 7) - bank.getTileOffsetY(63, 6)) {
               // Scrolling example with a box from y 40 to 80 and text 60 high. The text moves up
               // one px per call from 78 until mainQuestScroll drops below 40 - 60 = -20, then
               // restarts at 78. Text that fits stays pinned to the box top.
               if (mainQuestScroll < bank.getTileOffsetY(63, 6) - textHeight) {
                  mainQuestScroll = bank.getTileOffsetY(63, 7) - 2;
               } else {
                  --mainQuestScroll;
               }
            } else {
               mainQuestScroll = bank.getTileOffsetY(63, 6);
            }

            // The clip keeps the moving text inside the 115-px-wide box; afterwards the clip is
            // set to 176 by 220.
            Game.graphics.setClip(bank.getTileOffsetX(63, 6), bank.getTileOffsetY(63, 6), 115, bank.getTileOffsetY(63, 7) - bank.getTileOffsetY(63, 6));
            Game.font.drawTextWrapped(desc, 0, desc.length, bank.getTileOffsetX(63, 6), mainQuestScroll, 0, 0, 115);
            Game.graphics.setClip(0, 0, 176, 220);
            int icon = Game.questTable.getIcon(mainQuest);
            Game.font.drawPageAligned(icon, bank.getTileOffsetX(63, 7), bank.getTileOffsetY(63, 7), 0, 0);
            int first = Game.questTable.getMinLevel(mainQuest);
            int second = Game.questTable.getMaxLevel(mainQuest);
            // Builds the level line: page 41, a space and the minimum level in a two-digit field.
            // If the maximum is positive, it adds a space, page 45, a space, page 41, a space and
            // the maximum.
            int length = 0 + Game.font.copyPageChars(41, buf, 0);
            length += TextUtil.fillSpace(1, buf, length);
            length += BattleScreen.writeNumber(first, 2, buf, length);
            if (second > 0) {
               length += TextUtil.fillSpace(1, buf, length);
               length += Game.font.copyPageChars(45, buf, length);
               length += TextUtil.fillSpace(1, buf, length);
               length += Game.font.copyPageChars(41, buf, length);
               length += TextUtil.fillSpace(1, buf, length);
               length += BattleScreen.writeNumber(second, 2, buf, length);
            }

            Game.font.drawChars(buf, 0, length, bank.getTileOffsetX(63, 8), bank.getTileOffsetY(63, 8), 0, 0);
         }
      } else {
         Game.font.drawPageAligned(145, bank.getTileOffsetX(63, 9), bank.getTileOffsetY(63, 9), 0, 0);
      }

      int subQuest;
      if ((subQuest = Game.session.getSubQuest()) >= 0) {
         char[] name = Game.questTable.getName(subQuest);
         Game.font.drawChars(name, 0, name.length, bank.getTileOffsetX(63, 17), bank.getTileOffsetY(63, 17), 0, 0);
         char[] desc = Game.questTable.getDesc(subQuest);
         int textHeight;
         // Same scroll rule as the main quest, using subQuestScroll and tiles 18 and 19.
         if ((textHeight = TextPager.measureHeight(desc, 0, desc.length, 115)) > bank.getTileOffsetY(63, 19) - bank.getTileOffsetY(63, 18)) {
            if (subQuestScroll < bank.getTileOffsetY(63, 18) - textHeight) {
               subQuestScroll = bank.getTileOffsetY(63, 19) - 2;
            } else {
               --subQuestScroll;
            }
         } else {
            subQuestScroll = bank.getTileOffsetY(63, 18);
         }

         Game.graphics.setClip(bank.getTileOffsetX(63, 18), bank.getTileOffsetY(63, 18), 115, bank.getTileOffsetY(63, 19) - bank.getTileOffsetY(63, 18));
         Game.font.drawTextWrapped(desc, 0, desc.length, bank.getTileOffsetX(63, 18), subQuestScroll, 0, 0, 115);
         Game.graphics.setClip(0, 0, 176, 220);
         int icon = Game.questTable.getIcon(subQuest);
         Game.font.drawPageAligned(icon, bank.getTileOffsetX(63, 19), bank.getTileOffsetY(63, 19), 0, 0);
         char[] note;
         // The note line is optional; a null from getNote skips it.
         if ((note = Game.questTable.getNote(subQuest)) != null) {
            Game.font.drawChars(note, 0, note.length, bank.getTileOffsetX(63, 20), bank.getTileOffsetY(63, 20), 0, 0);
         }

         int first = Game.questTable.getMinLevel(subQuest);
         int second = Game.questTable.getMaxLevel(subQuest);
         int length = 0 + Game.font.copyPageChars(41, buf, 0);
         length += TextUtil.fillSpace(1, buf, length);
         length += BattleScreen.writeNumber(first, 2, buf, length);
         if (second > 0) {
            length += TextUtil.fillSpace(1, buf, length);
            length += Game.font.copyPageChars(45, buf, length);
            length += TextUtil.fillSpace(1, buf, length);
            length += Game.font.copyPageChars(41, buf, length);
            length += TextUtil.fillSpace(1, buf, length);
            length += BattleScreen.writeNumber(second, 2, buf, length);
         }

         Game.font.drawChars(buf, 0, length, bank.getTileOffsetX(63, 21), bank.getTileOffsetY(63, 21), 0, 0);
         return;
      }

      // Reached only when there is no sub quest, because the sub quest branch returns.
      Game.font.drawPageAligned(145, bank.getTileOffsetX(63, 22), bank.getTileOffsetY(63, 22), 0, 0);
   }

   /**
    * Static two-row choice box on frame 68: heading page 144, options pages 49 and 50 10 px apart,
    * and the pointer frame 58 centred on tile 3 at the given row.
    */
   public static void drawCursorLine(int row) {
      ImageBank bank;
      (bank = Game.session.getSheet()).paintFrame(68, 0, 0, 0);
      bank.paintFrame(58, bank.getTileOffsetX(68, 3) - bank.getRectWidth(58) / 2, bank.getTileOffsetY(68, 3) + row * 10, 0);
      Game.font.drawPageAligned(144, bank.getTileOffsetX(68, 2), bank.getTileOffsetY(68, 2), 0, 1);
      Game.font.drawPageAligned(49, bank.getTileOffsetX(68, 3), bank.getTileOffsetY(68, 3), 0, 1);
      Game.font.drawPageAligned(50, bank.getTileOffsetX(68, 3), bank.getTileOffsetY(68, 3) + 10, 0, 1);
   }

   /**
    * Rebuilds the formation view from the session. Each existing portrait moves to its slot,
    * restarts animation 0 and loses attribute 32768, then statValues is refilled with the slot
    * map. This overwrites the equipment values, so loadEquipStats must refill statValues before
    * state 2 paints.
    */
   private void resetSlots(boolean resetCursor) {
      for(int member = 0; member < 5; ++member) {
         int slot = Game.session.getFormationSlot(member);
         // Only members that had a slot when the portraits were made have a sprite; the position
         // comes from getFormationSlot.
         if (this.portraits[member] != null) {
            this.portraits[member].setAnim(0);
            this.portraits[member].setPos(slotX[slot], slotY[slot]);
            this.portraits[member].removeAttr(32768);
         }
      }

      // statValues[0..7] maps formation slot to member, 9..11 hold the first used slot of each row
      BattleScreen.fill(this.statValues, 0, this.statValues.length, -1);
      // With resetCursor the cursor goes to the slot of the lowest-numbered member that has one.
      // Passing false keeps cursorIndex, which is used after a swap.
      if (resetCursor) {
         this.cursorIndex = -1;
      }

      for(int member = 0; member < 5; ++member) {
         int slot;
         if ((slot = Game.session.getFormationSlot(member)) >= 0) {
            if (this.cursorIndex < 0) {
               this.cursorIndex = slot;
            }

            this.statValues[slot] = member;
         }
      }

      // Vertical moves jump to each row's first occupied slot when the slot straight above or
      // below is empty. Index 8 is never written, so it stays -1 and the back row's third column
      // always reads as empty.
      for(int slot = 0; slot < 3; ++slot) {
         if (this.statValues[slot] >= 0 && this.statValues[9] < 0) {
            this.statValues[9] = slot;
         }
      }

      for(int slot = 3; slot < 6; ++slot) {
         if (this.statValues[slot] >= 0 && this.statValues[10] < 0) {
            this.statValues[10] = slot;
         }
      }

      for(int slot = 6; slot < 8; ++slot) {
         if (this.statValues[slot] >= 0 && this.statValues[11] < 0) {
            this.statValues[11] = slot;
         }
      }

   }

   /**
    * System menu. The top list is cached under needsRedraw. Every call then draws frame 152 with
    * seven rows 22 px apart, with row subCursor in frame 155 and its label in color 5 instead of
    * 6.
    */
   private void drawSystemMenu() {
      if (this.needsRedraw) {
         Graphics previous = Game.graphics;
         ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
         this.drawBackground();
         ImageBank.setGraphics(Game.graphics = previous);
         this.needsRedraw = false;
      }

      Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
      this.imageBank.paintFrame(152, 0, 0, 0);

      for(int row = 0; row < 7; ++row) {
         this.imageBank.paintFrame(this.subCursor == row ? 155 : 151, this.imageBank.getTileOffsetX(152, 0), this.imageBank.getTileOffsetY(152, 0) + row * 22, 0);
      }

      int x = this.imageBank.getTileOffsetX(152, 1);
      int y = this.imageBank.getTileOffsetY(152, 1);
      Game.font.drawPageAligned(147, x, y, this.subCursor == 0 ? 5 : 6, 1);
      int rowY;
      Game.font.drawPageAligned(148, x, rowY = y + 22, this.subCursor == 1 ? 5 : 6, 1);
      // Row 2's text is composed in textBuf from page 149, page 43, then page 47 when sound is on
      // or 48 when off, so it changes as soon as the toggle does.
      int length = 0 + Game.font.copyPageChars(149, this.textBuf, 0);
      length += Game.font.copyPageChars(43, this.textBuf, length);
      int musicLabel = Game.session.isSoundEnabled() ? 47 : 48;
      length += Game.font.copyPageChars(musicLabel, this.textBuf, length);
      Game.font.drawChars(this.textBuf, 0, length, x, rowY += 22, this.subCursor == 2 ? 5 : 6, 1);
      // Rows 3 to 6 use pages 153, 155, 151 and 152, in that order.
      Game.font.drawPageAligned(153, x, rowY += 22, this.subCursor == 3 ? 5 : 6, 1);
      Game.font.drawPageAligned(155, x, rowY += 22, this.subCursor == 4 ? 5 : 6, 1);
      Game.font.drawPageAligned(151, x, rowY += 22, this.subCursor == 5 ? 5 : 6, 1);
      Game.font.drawPageAligned(152, x, rowY += 22, this.subCursor == 6 ? 5 : 6, 1);
      // The extra row shows Game.noRandomBattles. State 6 input only lets the cursor reach it when
      // Game.needsRedraw is set (lastOption 7).
      if (Game.needsRedraw) {
         Game.font.drawPageAligned(156 + (Game.noRandomBattles ? 1 : 0), x, rowY + 22, 3, 1);
      }

   }

   /**
    * Static slot view on frame 66: three slots 61 px apart, each headed by page 54 and the digit
    * slot + 1. A valid slot also shows the party members' faces and levels, money, place icon,
    * main quest and play time.
    */
   public static void drawSaveSlots(byte[][] saves) {
      ImageBank bank;
      (bank = Game.session.getSheet()).paintFrame(66, 0, 1, 0);

      for(int slot = 0; slot < 3; ++slot) {
         byte[] data = saves[slot];
         int offsetY = slot * 61;
         ImageBank faces = Game.session.getSpriteBank();
         ImageBank layout = Game.session.getSheet();
         char[] buf = BattleScreen.getTextBuffer();
         int length = Game.font.copyPageChars(54, buf, 0);
         length += TextUtil.fillSpace(1, buf, length);
         length += TextUtil.putChar((char)(slot + 49), buf, length);
         Game.font.drawChars(buf, 0, length, 0 + layout.getTileOffsetX(66, 0), offsetY + layout.getTileOffsetY(66, 0), 3, 0);
         if (Game.isValidSave(data)) {
            // The slot's values are read by loading it into the live session. The live state is
            // snapshotted first and restored at the end, so the order snapshot, restore(data),
            // draw, restore(current) must be kept, or the running game would take on the slot's
            // state.
            byte[] current = Game.session.snapshot();
            Game.session.restore(data);
            int facesX = layout.getTileOffsetX(66, 2);
            int facesY = layout.getTileOffsetY(66, 2);
            int levelLabelWidth = Game.font.measurePageWidth(41);

            for(int member = 0; member < 5; ++member) {
               if (Game.session.isInParty(member)) {
                  // Faces step 32 px per member index, so gaps remain where members are absent.
                  faces.paintFrame(member + 20, facesX + 0 + (member << 5), offsetY + facesY - 12, 0);
                  int level = Game.session.getLevel(member);
                  Game.font.drawPageAligned(41, facesX + 0 + (member << 5), offsetY + facesY, 0, 0);
                  BattleScreen.drawValue(level, facesX + 0 + (member << 5) + levelLabelWidth, offsetY + facesY, 2, 0, false);
               }
            }

            // Money is page 40 followed by the amount in a 7-digit field from writeNumber, drawn
            // with align 8 at tile 3.
            int moneyLength = Game.font.copyPageChars(40, buf, 0);
            moneyLength += BattleScreen.writeNumber(Game.session.getMoney(), 7, buf, moneyLength);
            StringBuffer buffer = new StringBuffer(new String(buf, 0, moneyLength));
            char[] money = String.valueOf(buffer.toString()).toCharArray();
            Game.font.drawChars(money, 0, money.length, 0 + layout.getTileOffsetX(66, 3), offsetY + layout.getTileOffsetY(66, 3), 0, 8);
            int placeX = layout.getTileOffsetX(66, 1);
            Game.font.drawPageAligned(113, placeX + 0, offsetY + layout.getTileOffsetY(66, 1), 3, 0);
            int placeValueX = placeX + (Game.font.measurePageWidth(113) + 2);
            Game.font.drawPageAligned(43, placeValueX + 0, offsetY + layout.getTileOffsetY(66, 1), 3, 0);
            placeValueX += 4;
            int placeIcon = QuestData.getLevelIcon(Game.session.getEventGroup());
            Game.font.drawPageAligned(placeIcon, placeValueX + 0, offsetY + layout.getTileOffsetY(66, 4), 0, 0);
            int questX = layout.getTileOffsetX(66, 5);
            int questY = layout.getTileOffsetY(66, 5);
            int mainQuest;
            if ((mainQuest = Game.session.getMainQuest()) >= 0) {
               Game.font.drawPageAligned(118, questX + 0, offsetY + questY, 3, 0);
               int questValueX = questX + (Game.font.measurePageWidth(118) + 2);
               Game.font.drawPageAligned(43, questValueX + 0, offsetY + questY, 3, 0);
               questValueX += 4;
               // Same quest-100 rule as drawQuestPanel, with a different placeholder icon.
               if (mainQuest == 100 && (mainQuest != 100 || !Game.session.hasFlag(100, 2))) {
                  Game.font.drawPageAligned(157, questValueX + 0, offsetY + questY, 0, 0);
               } else {
                  char[] name = Game.questTable.getName(mainQuest);
                  Game.font.drawChars(name, 0, name.length, questValueX + 0, offsetY + questY, 0, 0);
               }
            }

            // play time is counted in ticks of 1/20 second
            int totalSeconds = Game.session.getPlayTime() / 20;
            int seconds = totalSeconds % 60;
            // Example: 90000 ticks give 4500 s, which is 75 min, so hours is 1, minutes 15 and
            // seconds 0, and the text is 01:15:00. Hours of 100 or more print all their digits.
            int totalMinutes = totalSeconds / 60;
            int minutes = totalMinutes % 60;
            int hours = totalMinutes / 60;
            int timeX = layout.getTileOffsetX(66, 7);
            int timeY = layout.getTileOffsetY(66, 7);
            String hourText;
            if (hours < 10) {
               hourText = new StringBuffer().append("0").append(hours).toString();
            } else {
               hourText = new StringBuffer().append("").append(hours).toString();
            }

            String minuteText;
            if (minutes < 10) {
               minuteText = new StringBuffer().append("0").append(minutes).toString();
            } else {
               minuteText = new StringBuffer().append("").append(minutes).toString();
            }

            String secondText;
            if (seconds < 10) {
               secondText = new StringBuffer().append("0").append(seconds).toString();
            } else {
               secondText = new StringBuffer().append("").append(seconds).toString();
            }

            char[] time = new StringBuffer().append(hourText).append(":").append(minuteText).append(":").append(secondText).toString().toCharArray();
            Game.font.drawChars(time, 0, time.length, timeX + 0, offsetY + timeY, 0, 0);
            Game.session.restore(current);
         }
      }

   }

   /**
    * Two-choice prompt on frame 68 for state 8: text lines chosen by menuState, options pages 49
    * and 50 at tile 4, and the pointer on row listIndex. Row 0 is the choice that updateMenu
    * carries out; row 1 backs out.
    */
   private void drawPrompt() {
      this.imageBank.paintFrame(68, 0, 0, 0);
      this.imageBank.paintFrame(58, this.imageBank.getTileOffsetX(68, 4) - this.imageBank.getRectWidth(58) / 2, this.imageBank.getTileOffsetY(68, 4) + 10 * this.listIndex, 0);
      // menuState 2, 3 and 5 share the two text pages 168 and 169.
      if (this.menuState == 2 || this.menuState == 3 || this.menuState == 5) {
         Game.font.drawPageAligned(168, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1), 0, 1);
         Game.font.drawPageAligned(169, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1) + 10, 0, 1);
      } else if (this.menuState == 4) {
         // Overwrite prompt for save slot scrollTop: page 54, the digit scrollTop + 1 and page
         // 165, then page 166 on the next line.
         int length = Game.font.copyPageChars(54, this.textBuf, 0);
         length += TextUtil.fillSpace(1, this.textBuf, length);
         length += TextUtil.putChar((char)(49 + this.scrollTop), this.textBuf, length);
         length += TextUtil.fillSpace(1, this.textBuf, length);
         length += Game.font.copyPageChars(165, this.textBuf, length);
         Game.font.drawChars(this.textBuf, 0, length, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1), 0, 1);
         Game.font.drawPageAligned(166, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1) + 10, 0, 1);
      } else if (this.menuState == 8) {
         Game.font.drawPageAligned(171, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1), 0, 1);
         Game.font.drawPageAligned(172, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1) + 10, 0, 1);
         Game.font.drawPageAligned(173, this.imageBank.getTileOffsetX(68, 1), this.imageBank.getTileOffsetY(68, 1) + 20, 0, 1);
      }

      // The pointer sprite sits a quarter of frame 58's width left of tile 4, on row listIndex.
      this.cursorSprite.setPos(this.imageBank.getTileOffsetX(68, 4) - this.imageBank.getRectWidth(58) / 4, this.imageBank.getTileOffsetY(68, 4) + 10 * this.listIndex);
      Game.font.drawPageAligned(49, this.imageBank.getTileOffsetX(68, 4), this.imageBank.getTileOffsetY(68, 4), 0, 1);
      Game.font.drawPageAligned(50, this.imageBank.getTileOffsetX(68, 4), this.imageBank.getTileOffsetY(68, 4) + 10, 0, 1);
   }

   /**
    * Static hint box: frame 68, page 174 at x 88 on tile 3's row, and the sprite moved to tile 14
    * and drawn. The sprite keeps that position afterwards.
    */
   public static void drawHint(Sprite sprite) {
      ImageBank bank;
      (bank = Game.session.getSheet()).paintFrame(68, 0, 0, 0);
      Game.font.drawPageAligned(174, 88, bank.getTileOffsetY(68, 3), 0, 1);
      sprite.setPos(bank.getTileOffsetX(68, 14), bank.getTileOffsetY(68, 14));
      sprite.draw(Game.graphics);
   }

   /**
    * Draws page number page of help tab tab. Each tab's text pages are consecutive (tab 0 from
    * 283, tab 1 from 294, tab 2 from 298, tab 3 from 301, tab 4 from 305), and the last pages are
    * 10, 3, 2, 3 and 2. These last pages must match the table in updateMenu's help handler, which
    * clamps the page with the same numbers.
    */
   public static void drawHelpPages(int tab, int page, Sprite[] arrows, Sprite[] pageArrows) {
      int lastPage = 0;
      ImageBank bank;
      (bank = Game.session.getSheet()).paintFrame(67, 0, 0, 0);
      int tabWidth = 0;
      int tabX = 0;
      if (tab == 0) {
         lastPage = 10;
         Game.font.drawFullPage(page + 283, 4, 21, 0, 0);
         tabWidth = Game.font.measurePageWidth(278);
         tabX = bank.getTileOffsetX(67, 2);
      } else if (tab == 1) {
         lastPage = 3;
         Game.font.drawFullPage(page + 294, 4, 21, 0, 0);
         tabWidth = Game.font.measurePageWidth(279);
         tabX = bank.getTileOffsetX(67, 3);
      } else if (tab == 2) {
         lastPage = 2;
         Game.font.drawFullPage(page + 298, 4, 21, 0, 0);
         tabWidth = Game.font.measurePageWidth(280);
         tabX = bank.getTileOffsetX(67, 0);
      } else if (tab == 3) {
         lastPage = 3;
         Game.font.drawFullPage(page + 301, 4, 21, 0, 0);
         tabWidth = Game.font.measurePageWidth(281);
         tabX = bank.getTileOffsetX(67, 4);
      } else if (tab == 4) {
         lastPage = 2;
         Game.font.drawFullPage(page + 305, 4, 21, 0, 0);
         tabWidth = Game.font.measurePageWidth(282);
         tabX = bank.getTileOffsetX(67, 5);
      }

      // The selected tab gets a filled rectangle behind its label, sized from that label's width,
      // and color 4; the other tabs use color 3. Tab 2 is drawn at tile 0, left of tabs 0 and 1.
      int tabY = bank.getTileOffsetY(67, 2);
      int color = tab == 0 ? 4 : 3;
      Game.graphics.setColor(12878652);
      Game.graphics.fillRect(tabX - 2, tabY - 2, tabWidth + 3, 12);
      Game.font.drawPageAligned(278, bank.getTileOffsetX(67, 2), tabY, color, 2);
      color = tab == 1 ? 4 : 3;
      Game.font.drawPageAligned(279, bank.getTileOffsetX(67, 3), tabY, color, 2);
      color = tab == 2 ? 4 : 3;
      Game.font.drawPageAligned(280, bank.getTileOffsetX(67, 0), tabY, color, 2);
      color = tab == 3 ? 4 : 3;
      Game.font.drawPageAligned(281, bank.getTileOffsetX(67, 4), tabY, color, 2);
      color = tab == 4 ? 4 : 3;
      Game.font.drawPageAligned(282, bank.getTileOffsetX(67, 5), tabY, color, 2);
      arrows[0].drawAt(Game.graphics, -10, -6);
      arrows[1].drawAt(Game.graphics, -166, -6);
      // The upper page marker shows from page 1 on, and the lower one until lastPage. For example,
      // tab 1 page 3 (text page 297) shows only the upper one. The lower marker is drawn with the
      // clip widened to 176 by 220, then set back to 180 by 180.
      if (page != 0) {
         pageArrows[0].drawAt(Game.graphics, -88, -17);
      }

      if (lastPage != page) {
         Game.graphics.setClip(0, 0, 176, 220);
         pageArrows[1].drawAt(Game.graphics, -88, -175);
         Game.graphics.setClip(0, 0, 180, 180);
      }

      Game.titleBar.markDirty();
   }

   /**
    * Draws the current state every frame over the scene layer. States 0, 1, 3 and 6 go through
    * their draw helpers. States 4, 7, 8 and 9 rebuild a cached image only while needsRedraw is set
    * and then blit it. State 2 rebuilds its image every frame, and state 5 only blits the last
    * cached image and marks the slots.
    */
   public final void paint() {
      this.background.drawAt(Game.graphics, EventScene.view.getViewX(), EventScene.view.getViewY());
      switch (screenState) {
         case 0:
            this.drawBackground();
            return;
         case 1:
            this.drawCategoryMenu();
            return;
         case 2: {
            // Current totals are the base stats plus the bonus of all equipped items (indexes 0..5
            // plus 6..11).
            int strength = this.statValues[0] + this.statValues[6];
            int agility = this.statValues[1] + this.statValues[7];
            int vitality = this.statValues[2] + this.statValues[8];
            int intellect = this.statValues[3] + this.statValues[9];
            int spirit = this.statValues[4] + this.statValues[10];
            int luck = this.statValues[5] + this.statValues[11];
            Graphics previous = Game.graphics;
            ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 180, 180);
            this.imageBank.paintFrame(165, 0, 0, 0);
            // Two-digit levels start 5 px further right than one-digit ones. With align 0, the
            // blank tens place of a one-digit level is left empty.
            int level = Game.session.getLevel(this.listIndex);
            int levelX = this.imageBank.getTileOffsetX(165, 0);
            int levelY = this.imageBank.getTileOffsetY(165, 0);
            Game.font.drawPageAligned(41, this.imageBank.getTileOffsetX(165, 0) - 25, this.imageBank.getTileOffsetY(165, 0), 3, 0);
            int numberX;
            if (level > 9) {
               numberX = levelX + (Game.font.measurePageWidth(41) - (this.imageBank.getRectWidth(19) << 1) - 5);
            } else {
               numberX = levelX + (Game.font.measurePageWidth(41) - (this.imageBank.getRectWidth(19) << 1) - 10);
            }

            int numberY = levelY - this.imageBank.getRectHeight(9) / 3;
            drawNumberAligned(level, numberX, numberY, 0, 2, 1);
            int exp = Game.session.getExp(this.listIndex);
            int expX = this.imageBank.getTileOffsetX(165, 1);
            int expY = this.imageBank.getTileOffsetY(165, 1);
            Game.font.drawPageAligned(90, expX, expY, 3, 0);
            int expValueX = expX + (Game.font.measurePageWidth(90) + 2);
            Game.font.drawPageAligned(43, expValueX, expY, 3, 0);
            expValueX += Game.font.measurePageWidth(43);
            StringBuffer buffer = new StringBuffer(String.valueOf(exp));
            char[] expText = String.valueOf(buffer.toString()).toCharArray();
            Game.font.drawChars(expText, 0, expText.length, expValueX, expY, 0, 6);
            int nextX = this.imageBank.getTileOffsetX(165, 2);
            int nextY = this.imageBank.getTileOffsetY(165, 2);
            Game.font.drawPageAligned(42, nextX, nextY, 3, 0);
            int nextValueX = nextX + (Game.font.measurePageWidth(42) + 2);
            Game.font.drawPageAligned(43, nextValueX, nextY, 3, 0);
            nextValueX += Game.font.measurePageWidth(43);
            // Below level 99 the line shows the experience still needed, getNextExp minus the
            // current exp; at 99 it shows page 51 instead.
            if (level < 99) {
               StringBuffer nextBuffer = new StringBuffer(String.valueOf(Game.session.getNextExp(this.listIndex) - exp));
               char[] nextText = String.valueOf(nextBuffer.toString()).toCharArray();
               Game.font.drawChars(nextText, 0, nextText.length, nextValueX, nextY, 0, 6);
            } else {
               Game.font.drawPageAligned(51, nextValueX, nextY, 3, 0);
            }

            int leftLabelX = this.imageBank.getTileOffsetX(165, 3);
            int leftLabelY = this.imageBank.getTileOffsetY(165, 3);
            int rightLabelX = this.imageBank.getTileOffsetX(165, 4);
            int rightLabelY = this.imageBank.getTileOffsetY(165, 4);

            for(int row = 0; row < 5; ++row) {
               Game.font.drawPageAligned(row + 91, leftLabelX, leftLabelY, 3, 0);
               int colonOffset = Game.font.measurePageWidth(row + 91) + 2;
               Game.font.drawPageAligned(43, colonOffset + leftLabelX, leftLabelY, 3, 0);
               leftLabelY += 10;
            }

            Game.font.drawPageAligned(98, rightLabelX, rightLabelY, 3, 0);
            Game.font.drawPageAligned(43, rightLabelX + Game.font.measurePageWidth(98) + 2, rightLabelY, 3, 0);
            rightLabelY += 10;
            Game.font.drawPageAligned(97, rightLabelX, rightLabelY, 3, 0);
            Game.font.drawPageAligned(43, rightLabelX + Game.font.measurePageWidth(97) + 2, rightLabelY, 3, 0);

            for(int row = 0; row < 2; ++row) {
               rightLabelY += 10;
               Game.font.drawPageAligned(row + 100, rightLabelX, rightLabelY, 3, 0);
               Game.font.drawPageAligned(43, rightLabelX + Game.font.measurePageWidth(row + 100) + 2, rightLabelY, 3, 0);
            }

            rightLabelY += 10;
            Game.font.drawPageAligned(96, rightLabelX, rightLabelY, 3, 0);
            Game.font.drawPageAligned(43, rightLabelX + Game.font.measurePageWidth(96) + 2, rightLabelY, 3, 0);
            int valueOffset = Game.font.measurePageWidth(92) + 16;
            int leftValueX = this.imageBank.getTileOffsetX(165, 3) + valueOffset;
            leftValueX -= 5;
            int leftValueY = this.imageBank.getTileOffsetY(165, 3);
            int rightValueX = this.imageBank.getTileOffsetX(165, 4) + valueOffset;
            int rightValueY = this.imageBank.getTileOffsetY(165, 4);
            // Base stats at offsets 0, 2 and 3 go in the left column at rows 0, 2 and 3; the
            // portrait frame takes row 1 of the right column.
            BattleScreen.drawValue(this.statValues[0], leftValueX, leftValueY, 3, 0, false);
            BattleScreen.drawValue(this.statValues[2], leftValueX, leftValueY + 20, 3, 0, false);
            BattleScreen.drawValue(this.statValues[3], leftValueX, leftValueY + 30, 3, 0, false);
            this.imageBank.paintFrame(37 + portraitOrder[this.listIndex], rightValueX, rightValueY + 10, 0);
            // Only during slot selection (menuState 0) are the totals capped at 999 and drawn
            // here. During candidate selection the comparison block after the blit draws those
            // values instead.
            if (this.menuState == 0) {
               strength = Math.min(strength, 999);
               agility = Math.min(agility, 999);
               vitality = Math.min(vitality, 999);
               intellect = Math.min(intellect, 999);
               spirit = Math.min(spirit, 999);
               luck = Math.min(luck, 999);
               this.statArrows[0].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(61, 20), -this.imageBank.getTileOffsetY(61, 20));
               this.statArrows[1].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(61, 21), -this.imageBank.getTileOffsetY(61, 21));
               BattleScreen.drawValue(strength, rightValueX, rightValueY, 3, 0, false);
               BattleScreen.drawValue(vitality, rightValueX, rightValueY + 20, 3, 0, false);
               BattleScreen.drawValue(intellect, rightValueX, rightValueY + 30, 3, 0, false);
               BattleScreen.drawValue(agility, leftValueX, leftValueY + 10, 3, 0, false);
               BattleScreen.drawValue(spirit, leftValueX, leftValueY + 40, 3, 0, false);
               BattleScreen.drawValue(luck, rightValueX, rightValueY + 40, 3, 0, false);
            }

            int equipX = this.imageBank.getTileOffsetX(165, 5);
            int equipY = this.imageBank.getTileOffsetY(165, 5);
            Game.font.measurePageWidth(112);
            // Frame 78 highlights equipment row subCursor, 10 px per row, to the left of the
            // labels.
            this.imageBank.paintFrame(78, equipX - this.imageBank.getRectWidth(85 + this.listIndex) * 3 / 2, equipY + this.subCursor * 10, 0);

            for(int row = 0; row < 6; ++row) {
               Game.font.drawPageAligned(102 + itemOrder[row], equipX, equipY, 3, 0);
               int iconFrame;
               if (row == 0) {
                  iconFrame = 85 + this.listIndex;
               } else {
                  iconFrame = 43 + statOrder[row];
               }

               this.imageBank.paintFrame(iconFrame, equipX - this.imageBank.getRectWidth(iconFrame) * 3 / 2, equipY, 0);
               int colonOffset = Game.font.measurePageWidth(102 + itemOrder[row]) + 2;
               Game.font.drawPageAligned(43, equipX + colonOffset, equipY, 3, 0);
               equipY += 10;
            }

            int nameOffset = Game.font.measurePageWidth(112) + 12;
            int nameX = this.imageBank.getTileOffsetX(165, 5) + nameOffset;
            int nameY = this.imageBank.getTileOffsetY(165, 5);

            // Names of the equipped items, one per row. The highlighted row scrolls as a marquee,
            // the others are cut to 50 px, and empty rows show page 44.
            for(int row = 0; row < 6; ++row) {
               int equipId;
               if ((equipId = Game.session.getEquipId(this.listIndex, itemOrder[row])) != 255) {
                  char[] name = Game.equipment.getName(equipId);
                  if (this.subCursor == row) {
                     Game.font.drawTextMarqueeSlot(name, 0, name.length, nameX, nameY, 0, 0, 50, 12, 1);
                  } else {
                     Game.font.drawTextEllipsized(name, 0, name.length, nameX, nameY, 0, 0, 50);
                  }
               } else {
                  Game.font.drawPageAligned(44, nameX, nameY, 0, 0);
               }

               nameY += 10;
            }

            int tabsX = this.imageBank.getTileOffsetX(165, 13);
            int tabsY = this.imageBank.getTileOffsetY(165, 13);
            // Member tabs split the width from tabsX to x 176 into five equal steps; for example,
            // tabsX 16 gives 32 px per tab.
            int tabStep = (176 - tabsX) / 5;
            ImageBank faces = Game.session.getSpriteBank();

            for(int member = 0; member < this.partyCount; ++member) {
               this.imageBank.paintFrame(166, tabsX + tabStep * member, tabsY, 0);
               faces.paintFrame(member + 20, tabsX + this.imageBank.getTileOffsetX(166, 0) + tabStep * member, tabsY + this.imageBank.getTileOffsetY(166, 0), 0);
            }

            // From here on drawing goes back to the graphics paint started with; the comparison
            // and the selected-member marker are drawn after the blit.
            ImageBank.setGraphics(Game.graphics = previous);
            this.needsRedraw = false;
            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            if (this.menuState == 1) {
               // compare the stats with the highlighted candidate equipped
               int compareOffset = Game.font.measurePageWidth(92) + 16;
               int leftX = this.imageBank.getTileOffsetX(165, 3) + compareOffset;
               int leftY = this.imageBank.getTileOffsetY(165, 3);
               int rightX = this.imageBank.getTileOffsetX(165, 4) + compareOffset;
               int rightY = this.imageBank.getTileOffsetY(165, 4);
               // New value = base + other rows (12..17) + candidate (18..23), compared with the
               // uncapped current total. A higher value draws upArrows[0] and color 3, a lower one
               // upArrows[1] and color 1, and an equal one color 0. Only the drawn value is capped
               // at 999.
               int newStrength = this.statValues[0] + this.statValues[12] + this.statValues[18];
               int strengthColor = 0;
               if (newStrength > strength) {
                  this.upArrows[0].drawAt(Game.graphics, -(rightX + 24) + 4, -rightY - 3);
                  strengthColor = 3;
               } else if (newStrength < strength) {
                  this.upArrows[1].drawAt(Game.graphics, -(rightX + 24) + 4, -rightY - 3);
                  strengthColor = 1;
               }

               BattleScreen.drawValue(Math.min(newStrength, 999), rightX, rightY, 3, strengthColor, false);
               int newVitality = this.statValues[2] + this.statValues[14] + this.statValues[20];
               int vitalityColor = 0;
               if (newVitality > vitality) {
                  this.upArrows[0].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 20) - 3);
                  vitalityColor = 3;
               } else if (newVitality < vitality) {
                  this.upArrows[1].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 20) - 3);
                  vitalityColor = 1;
               }

               BattleScreen.drawValue(Math.min(newVitality, 999), rightX, rightY + 20, 3, vitalityColor, false);
               int newIntellect = this.statValues[3] + this.statValues[15] + this.statValues[21];
               int intellectColor = 0;
               if (newIntellect > intellect) {
                  this.upArrows[0].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 30) - 3);
                  intellectColor = 3;
               } else if (newIntellect < intellect) {
                  this.upArrows[1].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 30) - 3);
                  intellectColor = 1;
               }

               BattleScreen.drawValue(Math.min(newIntellect, 999), rightX, rightY + 30, 3, intellectColor, false);
               int newAgility = this.statValues[1] + this.statValues[13] + this.statValues[19];
               int agilityColor = 0;
               if (newAgility > agility) {
                  this.upArrows[0].drawAt(Game.graphics, -(leftX + 24) + 9, -(rightY + 10) - 3);
                  agilityColor = 3;
               } else if (newAgility < agility) {
                  this.upArrows[1].drawAt(Game.graphics, -(leftX + 24) + 9, -(rightY + 10) - 3);
                  agilityColor = 1;
               }

               BattleScreen.drawValue(Math.min(newAgility, 999), leftX - 4, leftY + 10, 3, agilityColor, false);
               int newSpirit = this.statValues[4] + this.statValues[16] + this.statValues[22];
               int spiritColor = 0;
               if (newSpirit > spirit) {
                  this.upArrows[0].drawAt(Game.graphics, -(leftX + 24) + 9, -(leftY + 40) - 3);
                  spiritColor = 3;
               } else if (newSpirit < spirit) {
                  this.upArrows[1].drawAt(Game.graphics, -(leftX + 24) + 9, -(leftY + 40) - 3);
                  spiritColor = 1;
               }

               BattleScreen.drawValue(Math.min(newSpirit, 999), leftX - 4, leftY + 40, 3, spiritColor, false);
               int newLuck = this.statValues[5] + this.statValues[17] + this.statValues[23];
               int luckColor = 0;
               if (newLuck > luck) {
                  this.upArrows[0].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 40) - 3);
                  luckColor = 3;
               } else if (newLuck < luck) {
                  this.upArrows[1].drawAt(Game.graphics, -(rightX + 24) + 4, -(rightY + 40) - 3);
                  luckColor = 1;
               }

               BattleScreen.drawValue(Math.min(newLuck, 999), rightX, rightY + 40, 3, luckColor, false);
               this.imageBank.paintFrame(177, 0, 0, 0);
               this.imageBank.paintFrame(78, this.imageBank.getTileOffsetX(165, 6), this.imageBank.getTileOffsetY(165, 6) + this.slotCursor * 10, 0);
               int listX = this.imageBank.getTileOffsetX(165, 7);
               int listY = this.imageBank.getTileOffsetY(165, 7);
               int entry;

               // Up to six candidates from pageOffset. The highlighted one scrolls as a marquee,
               // and the others are cut to 80 px.
               for(int row = 0; row < 6 && (entry = this.pageOffset + row) < this.entryCount; ++row) {
                  int iconFrame;
                  if (this.subCursor == 0) {
                     iconFrame = 85 + this.listIndex;
                  } else {
                     iconFrame = 43 + statOrder[this.subCursor];
                  }

                  this.imageBank.paintFrame(iconFrame, listX, listY + row * 10, 0);
                  int textX = this.imageBank.getRectWidth(85) * 3 / 2 + listX;
                  if (this.entryIds[entry] >= 0) {
                     char[] name = Game.equipment.getName(this.entryIds[entry]);
                     if (this.slotCursor == row) {
                        Game.font.drawTextMarqueeShared(name, 0, name.length, textX, listY + row * 10, 0, 0, 80, 20);
                     } else {
                        Game.font.drawTextEllipsized(name, 0, name.length, textX, listY + row * 10, 0, 0, 80);
                     }

                     // Shown count = copies in the inventory plus party members who have this id
                     // in its kind slot, capped at 99. For example, 2 in stock and worn by one
                     // member shows 3.
                     int owned = Game.session.getEquipmentCount(this.entryIds[entry]);
                     int kind = Game.equipment.getKind(this.entryIds[entry]);

                     for(int member = 0; member < 5; ++member) {
                        if (this.entryIds[entry] == Game.session.getEquipId(member, kind) && Game.session.isInParty(member)) {
                           ++owned;
                        }
                     }

                     if (owned > 99) {
                        owned = 99;
                     }

                     BattleScreen.drawValue(owned, textX + 88 - 3, listY + row * 10, 2, 0, false);
                  } else {
                     Game.font.drawPageAligned(44, textX, listY + row * 10, 0, 0);
                  }
               }

               // The up marker needs both a scrolled page and more than six entries. The down
               // marker shows while the highlighted entry is not the last one.
               if (this.pageOffset > 0 && this.entryCount > 6) {
                  this.scrollArrows[0].drawAt(Game.graphics, -(this.imageBank.getFrameMinX(177) + this.imageBank.getRectWidth(177) / 2), -this.imageBank.getTileOffsetY(177, 0));
               }

               if (this.slotCursor + this.pageOffset < this.entryCount - 1 && this.entryCount > 6) {
                  this.scrollArrows[1].drawAt(Game.graphics, -(this.imageBank.getFrameMinX(177) + this.imageBank.getRectWidth(177) / 2), -(this.imageBank.getTileOffsetY(177, 0) + this.imageBank.getRectHeight(177)));
               }

               int selectedId;
               // Description of the highlighted candidate, written into textBuf by
               // Game.equipment.describe; the -1 entry has none.
               if ((selectedId = this.entryIds[this.pageOffset + this.slotCursor]) >= 0) {
                  int descLength = Game.equipment.describe(selectedId, this.textBuf);
                  Game.font.drawTextMarqueeShared(this.textBuf, 0, descLength, this.imageBank.getTileOffsetX(165, 10), this.imageBank.getTileOffsetY(165, 10), 4, 0, 214, 20);
               }
            }

            // Highlighted tab of the selected member, with its face and name page listIndex, drawn
            // over the blitted image.
            int markerX = this.imageBank.getTileOffsetX(165, 13);
            int markerY = this.imageBank.getTileOffsetY(165, 13);
            int markerStep = (176 - markerX) / 5;
            ImageBank markerFaces = Game.session.getSpriteBank();
            this.imageBank.paintFrame(167, markerX + markerStep * this.listIndex, markerY, 0);
            markerFaces.paintFrame(20 + this.listIndex, markerX + this.imageBank.getTileOffsetX(167, 0) + markerStep * this.listIndex, markerY + this.imageBank.getTileOffsetY(167, 0), 0);
            Game.font.drawPageAligned(0 + this.listIndex, markerX + markerStep * this.listIndex + this.imageBank.getTileOffsetX(167, 1), markerY + this.imageBank.getTileOffsetY(167, 1), 0, 3);
            return;
         }
         case 3:
            this.drawQuestMenu();
            return;
         case 4: {
            // Spell screen. mp is the selected member's MP, which sets each spell's colour: 5 when
            // the spell is field usable and affordable, 2 otherwise.
            int mp = Game.session.getMp(this.listIndex);
            if (this.needsRedraw) {
               Graphics previous = Game.graphics;
               ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
               this.drawBackground();
               this.imageBank.paintFrame(164, 0, 0, 0);
               int entry;

               // Up to 12 spells from scrollTop. Kind 5 has no icon; other kinds use frame 37 +
               // RecordTable.ORDER_TABLE[kind].
               for(int row = 0; row < 12 && (entry = this.scrollTop + row) < this.entryCount; ++row) {
                  int type = Game.skills.getKind(this.entryIds[entry]);
                  int iconWidth;
                  int textOffset = (iconWidth = this.imageBank.getRectWidth(37)) + (iconWidth >> 2);
                  textOffset += 2;
                  if (type != 5) {
                     this.imageBank.paintFrame(37 + RecordTable.ORDER_TABLE[type], this.imageBank.getTileOffsetX(164, 1), this.imageBank.getTileOffsetY(164, 1) + row * 10, 0);
                  }

                  int color = 2;
                  if (Game.skills.isFieldUsable(this.entryIds[entry]) && mp >= Game.skills.getMpCost(this.entryIds[entry])) {
                     color = 5;
                  }

                  if (type != 5) {
                     this.imageBank.paintFrame(37 + RecordTable.ORDER_TABLE[type], this.imageBank.getTileOffsetX(164, 1), this.imageBank.getTileOffsetY(164, 1) + row * 10, 0);
                  }

                  char[] name = Game.skills.getName(this.entryIds[entry]);
                  Game.font.drawTextEllipsized(name, 0, name.length, this.imageBank.getTileOffsetX(164, 1) + textOffset, this.imageBank.getTileOffsetY(164, 6) + row * 10, color, 0, 48);
                  BattleScreen.drawValue(Game.skills.getMpCost(this.entryIds[entry]), this.imageBank.getTileOffsetX(164, 6), this.imageBank.getTileOffsetY(164, 6) + row * 10, 2, 5, false);
               }

               // Frame 3 marks the spell row during target selection and the caster's card during
               // spell selection; both are baked into the cached image.
               if (this.menuState == 2) {
                  this.imageBank.paintFrame(3, this.imageBank.getTileOffsetX(164, 0), this.imageBank.getTileOffsetY(164, 0) + 10 * this.subCursor, 0);
               } else if (this.menuState == 1) {
                  this.imageBank.paintFrame(3, this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 30 * this.listIndex + 10, 0);
               }

               ImageBank.setGraphics(Game.graphics = previous);
               this.needsRedraw = false;
            }

            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            // selected indexes entryIds only when entryCount is non-zero; an empty list shows page
            // 44 instead.
            int selected = this.scrollTop + this.subCursor;
            if (this.entryCount == 0) {
               Game.font.drawPageAligned(44, this.imageBank.getTileOffsetX(164, 1), this.imageBank.getTileOffsetY(164, 1), 5, 0);
            } else {
               int type = Game.skills.getKind(this.entryIds[selected]);
               int iconWidth;
               int textOffset = (iconWidth = this.imageBank.getRectWidth(37)) + (iconWidth >> 2);
               textOffset += 2;
               this.imageBank.paintFrame(58, this.imageBank.getTileOffsetX(164, 0), this.imageBank.getTileOffsetY(164, 0) + this.subCursor * 10, 0);
               if (type != 5) {
                  this.imageBank.paintFrame(37 + RecordTable.ORDER_TABLE[type], this.imageBank.getTileOffsetX(164, 1), this.imageBank.getTileOffsetY(164, 1) + 10 * this.subCursor, 0);
               }

               BattleScreen.drawValue(Game.skills.getMpCost(this.entryIds[selected]), this.imageBank.getTileOffsetX(164, 6), this.imageBank.getTileOffsetY(164, 6) + 10 * this.subCursor, 2, 5, false);
               char[] name = Game.skills.getName(this.entryIds[selected]);
               Game.font.drawTextMarqueeShared(name, 0, name.length, this.imageBank.getTileOffsetX(164, 1) + textOffset, this.imageBank.getTileOffsetY(164, 6) + 10 * this.subCursor, 5, 0, 48, 20);
            }

            // Scroll markers appear only while choosing a spell: up when the list is scrolled,
            // down when more than 12 spells follow scrollTop.
            if (this.scrollTop != 0 && this.menuState == 1) {
               this.scrollArrows[0].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(164, 4), -this.imageBank.getTileOffsetY(164, 4));
            }

            if (this.scrollTop + 12 < this.entryCount && this.menuState == 1) {
               this.scrollArrows[1].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(164, 5), -this.imageBank.getTileOffsetY(164, 5));
            }

            if (this.menuState == 2 || this.menuState == 1 && selected < this.entryCount) {
               char[] desc = Game.skills.getDescription(this.entryIds[selected]);
               Game.font.drawTextMarqueeShared(desc, 0, desc.length, this.imageBank.getTileOffsetX(164, 3), this.imageBank.getTileOffsetY(164, 3), 0, 0, 60, 20);
            }

            return;
         }
         case 5:
            // Formation screen. The cached image from the previous state is blitted unchanged,
            // then frame 62 and the slot markers are drawn. The portraits are session sprites
            // registered in initSlotSprites, not drawn here. During destination choice frame 35
            // marks both the picked slot scrollTop and the cursor slot; otherwise the cursor slot
            // uses frame 36.
            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            this.imageBank.paintFrame(62, -1, 0, 0);
            if (this.menuState == 1) {
               this.imageBank.paintFrame(35, slotX[this.scrollTop], slotY[this.scrollTop], 0);
            }

            this.imageBank.paintFrame(this.menuState == 1 ? 35 : 36, slotX[this.cursorIndex], slotY[this.cursorIndex], 0);
            return;
         case 6:
            this.drawSystemMenu();
            return;
         case 7: {
            // Item list under the category menu. iconFrame starts at 42 and is replaced by 89 +
            // kind for items that pass mask 56 with a positive kind.
            int iconFrame = 42;
            if (this.needsRedraw) {
               Graphics previous = Game.graphics;
               ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
               this.drawCategoryMenu();
               this.imageBank.paintFrame(163, 0, 0, 0);
               int entry;

               for(int row = 0; row < 12 && (entry = this.scrollTop + row) < this.entryCount; ++row) {
                  int iconIndex;
                  if (Game.items.hasFlag(this.entryIds[entry], 56) && (iconIndex = Game.items.getKind(this.entryIds[entry])) > 0) {
                     iconFrame = iconIndex + 89;
                  }

                  int color = 4;
                  // Only items usable in the field get the bright color. The same check decides
                  // whether an item can be used in update.
                  if (Game.items.isFieldUsable(this.entryIds[entry])) {
                     color = 5;
                  }

                  this.imageBank.paintFrame(iconFrame, this.imageBank.getTileOffsetX(163, 1), this.imageBank.getTileOffsetY(163, 1) + row * 10, 0);
                  int iconWidth;
                  int textOffset = (iconWidth = this.imageBank.getRectWidth(iconFrame)) + (iconWidth >> 2);
                  char[] name = Game.items.getName(this.entryIds[entry]);
                  Game.font.drawTextEllipsized(name, 0, name.length, this.imageBank.getTileOffsetX(163, 1) + textOffset, this.imageBank.getTileOffsetY(163, 1) + row * 10, color, 0, 49);
                  BattleScreen.drawValue(Game.session.getItemCount(this.entryIds[entry]), this.imageBank.getTileOffsetX(163, 6), this.imageBank.getTileOffsetY(163, 6) + row * 10, 2, 5, false);
               }

               if (this.entryCount == 0) {
                  Game.font.drawPageAligned(44, this.imageBank.getTileOffsetX(163, 1), this.imageBank.getTileOffsetY(163, 1), 5, 0);
               }

               ImageBank.setGraphics(Game.graphics = previous);
               this.needsRedraw = false;
            }

            // During target choice the party cards are redrawn every frame over the cache, so HP
            // and MP changes show after each use.
            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            if (this.menuState == 1) {
               for(int member = 0; member < this.partyCount; ++member) {
                  drawPartyEntry(member, this.imageBank.getTileOffsetX(149, 0), this.imageBank.getTileOffsetY(149, 0) + member * 30, true, false);
               }
            }

            int selected = this.scrollTop + this.slotCursor;
            if (this.entryCount != 0) {
               this.imageBank.paintFrame(58, this.imageBank.getTileOffsetX(163, 0), this.imageBank.getTileOffsetY(163, 0) + this.slotCursor * 10, 0);
               char[] name = Game.items.getName(this.entryIds[selected]);
               int color = 4;
               int iconIndex;
               if (Game.items.hasFlag(this.entryIds[selected], 56) && (iconIndex = Game.items.getKind(this.entryIds[selected])) > 0) {
                  iconFrame = iconIndex + 89;
               }

               int iconWidth;
               int textOffset = (iconWidth = this.imageBank.getRectWidth(iconFrame)) + (iconWidth >> 2);
               // The highlighted row uses color 0 for field-usable items and 4 otherwise, and
               // shows its name as a marquee.
               if (Game.items.isFieldUsable(this.entryIds[selected])) {
                  color = 0;
               }

               this.imageBank.paintFrame(iconFrame, this.imageBank.getTileOffsetX(163, 1), this.imageBank.getTileOffsetY(163, 1) + 10 * this.slotCursor, 0);
               Game.font.drawTextMarqueeSlot(name, 0, name.length, this.imageBank.getTileOffsetX(163, 1) + textOffset, this.imageBank.getTileOffsetY(163, 1) + 10 * this.slotCursor, color, 0, 50, 12, 0);
               BattleScreen.drawValue(Game.session.getItemCount(this.entryIds[selected]), this.imageBank.getTileOffsetX(163, 6), this.imageBank.getTileOffsetY(163, 6) + 10 * this.slotCursor, 2, 0, false);
               if (this.menuState == 0) {
                  if (this.scrollTop > 0) {
                     this.scrollArrows[0].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(163, 4), -(this.imageBank.getTileOffsetY(163, 4) - 2));
                  }

                  if (this.scrollTop + 12 < this.entryCount) {
                     this.scrollArrows[1].drawAt(Game.graphics, -this.imageBank.getTileOffsetX(163, 5), -(this.imageBank.getTileOffsetY(163, 5) - 2));
                  }
               }

               if (selected < this.entryCount) {
                  char[] desc = Game.items.getDescription(this.entryIds[selected]);
                  Game.font.drawTextMarqueeShared(desc, 0, desc.length, this.imageBank.getTileOffsetX(163, 3), this.imageBank.getTileOffsetY(163, 3), 0, 0, 60, 20);
               }
            }

            return;
         }
         case 8: {
            // System layer, whose cached part is the system menu, filled black in menuState 9.
            // Each menuState then adds its own layer: the slot picker (1), the prompt alone (2,
            // 3), the slots with a prompt (4, 5, 8), the slots with a message (6, 7), or the help
            // pages (10).
            if (this.needsRedraw) {
               Graphics previous = Game.graphics;
               ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
               this.drawSystemMenu();
               if (this.menuState == 9) {
                  Game.graphics.setColor(0);
                  Game.graphics.fillRect(0, 0, 198, 198);
               }

               ImageBank.setGraphics(Game.graphics = previous);
               this.needsRedraw = false;
            }

            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            if (this.menuState == 1) {
               drawSaveSlots(this.saveData);
               return;
            }

            if (this.menuState == 2 || this.menuState == 3) {
               this.drawPrompt();
               return;
            }

            if (this.menuState == 4 || this.menuState == 5) {
               drawSaveSlots(this.saveData);
               this.drawPrompt();
               return;
            }

            // Message after saving (menuState 6, page 167) or loading (menuState 7, page 170) for
            // slot scrollTop + 1. The help sprite is moved to tile 4 only for drawing, then put
            // back.
            if (this.menuState == 6 || this.menuState == 7) {
               drawSaveSlots(this.saveData);
               this.imageBank.paintFrame(68, 0, 0, 0);
               int length = 0 + Game.font.copyPageChars(54, this.textBuf, 0);
               length += TextUtil.fillSpace(1, this.textBuf, length);
               length += TextUtil.putChar((char)(49 + this.scrollTop), this.textBuf, length);
               length += TextUtil.fillSpace(1, this.textBuf, length);
               int messageId = this.menuState == 6 ? 167 : 170;
               length += Game.font.copyPageChars(messageId, this.textBuf, length);
               Game.font.drawChars(this.textBuf, 0, length, 88, this.imageBank.getTileOffsetY(68, 2), 0, 1);
               int oldX = this.helpSprite.getX();
               int oldY = this.helpSprite.getY();
               this.helpSprite.setPos(this.imageBank.getTileOffsetX(68, 4), this.imageBank.getTileOffsetY(68, 4));
               this.helpSprite.draw(Game.graphics);
               this.helpSprite.setPos(oldX, oldY);
               return;
            }

            if (this.menuState == 8) {
               drawSaveSlots(this.saveData);
               this.drawPrompt();
               return;
            }

            if (this.menuState == 9) {
               Game.graphics.setColor(0);
               Game.graphics.fillRect(0, 0, 198, 198);
               return;
            }

            if (this.menuState == 10) {
               // scrollTop is the tab and listIndex the page. statArrows serve as the tab arrows
               // and scrollArrows as the page arrows.
               drawHelpPages(this.scrollTop, this.listIndex, this.statArrows, this.scrollArrows);
            }

            break;
         }
         case 9: {
            // Quest detail page: subCursor 0 shows the main quest, and 1 shows the sub quest with
            // its extra page 116 row and note. Everything, including the description scroll, sits
            // inside the rebuild. So mainQuestScroll moves one step per rebuild rather than per
            // frame, and both quest kinds share it.
            if (this.needsRedraw) {
               Graphics previous = Game.graphics;
               ImageBank.setGraphics(Game.graphics = Game.session.createScreenImage());
               this.drawQuestMenu();
               this.imageBank.paintFrame(162, 0, 0, 0);
               char[] buf = BattleScreen.getTextBuffer();
               int quest;
               if (this.subCursor == 0) {
                  quest = Game.session.getMainQuest();
               } else {
                  quest = Game.session.getSubQuest();
               }

               if (quest >= 0) {
                  Game.font.drawPageAligned(111, this.imageBank.getTileOffsetX(162, 0), this.imageBank.getTileOffsetY(162, 0), 3, 0);
                  Game.font.drawPageAligned(43, this.imageBank.getTileOffsetX(162, 0) + Game.font.measurePageWidth(111) + 2, this.imageBank.getTileOffsetY(162, 0), 3, 0);
                  Game.font.drawPageAligned(112, this.imageBank.getTileOffsetX(162, 1), this.imageBank.getTileOffsetY(162, 1), 3, 0);
                  Game.font.drawPageAligned(43, this.imageBank.getTileOffsetX(162, 1) + Game.font.measurePageWidth(112) + 2, this.imageBank.getTileOffsetY(162, 1), 3, 0);
                  Game.font.drawPageAligned(113, this.imageBank.getTileOffsetX(162, 2), this.imageBank.getTileOffsetY(162, 2), 3, 0);
                  Game.font.drawPageAligned(43, this.imageBank.getTileOffsetX(162, 2) + Game.font.measurePageWidth(113) + 2, this.imageBank.getTileOffsetY(162, 2), 3, 0);
                  Game.font.drawPageAligned(114, this.imageBank.getTileOffsetX(162, 3), this.imageBank.getTileOffsetY(162, 3), 3, 0);
                  Game.font.drawPageAligned(43, this.imageBank.getTileOffsetX(162, 3) + Game.font.measurePageWidth(114) + 2, this.imageBank.getTileOffsetY(162, 3), 3, 0);
                  if (this.subCursor == 1) {
                     Game.font.drawPageAligned(116, this.imageBank.getTileOffsetX(162, 9), this.imageBank.getTileOffsetY(162, 9), 3, 0);
                     Game.font.drawPageAligned(43, this.imageBank.getTileOffsetX(162, 9) + Game.font.measurePageWidth(116) + 2, this.imageBank.getTileOffsetY(162, 9), 3, 0);
                  }

                  // Same quest-100 rule as the overview panel: placeholder page 145 unless flag
                  // (100, 2) is set.
                  if (quest == 100 && (quest != 100 || !Game.session.hasFlag(100, 2))) {
                     Game.font.drawPageAligned(145, this.imageBank.getTileOffsetX(162, 8), this.imageBank.getTileOffsetY(162, 8), 0, 0);
                  } else {
                     char[] name = Game.questTable.getName(quest);
                     Game.font.drawChars(name, 0, name.length, this.imageBank.getTileOffsetX(162, 4), this.imageBank.getTileOffsetY(162, 4), 0, 0);
                     char[] desc = Game.questTable.getDesc(quest);
                     int textHeight;
                     if ((textHeight = TextPager.measureHeight(desc, 0, desc.length, 115)) > this.imageBank.getTileOffsetY(162, 6) - this.imageBank.getTileOffsetY(162, 1)) {
                        if (mainQuestScroll < this.imageBank.getTileOffsetY(162, 1) - textHeight) {
                           mainQuestScroll = this.imageBank.getTileOffsetY(162, 6) - 2;
                        } else {
                           --mainQuestScroll;
                        }
                     } else {
                        mainQuestScroll = this.imageBank.getTileOffsetY(162, 1);
                     }

                     Game.graphics.setClip(this.imageBank.getTileOffsetX(162, 5), this.imageBank.getTileOffsetY(162, 1), 115, this.imageBank.getTileOffsetY(162, 6) - this.imageBank.getTileOffsetY(162, 1));
                     Game.font.drawTextWrapped(desc, 0, desc.length, this.imageBank.getTileOffsetX(162, 5), mainQuestScroll, 0, 0, 115);
                     Game.graphics.setClip(0, 0, 176, 220);
                     char[] note;
                     if (this.subCursor == 1 && (note = Game.questTable.getNote(quest)) != null) {
                        Game.font.drawChars(note, 0, note.length, this.imageBank.getTileOffsetX(162, 10), this.imageBank.getTileOffsetY(162, 10), 0, 0);
                     }

                     int icon = Game.questTable.getIcon(quest);
                     Game.font.drawPageAligned(icon, this.imageBank.getTileOffsetX(162, 6), this.imageBank.getTileOffsetY(162, 6), 0, 0);
                     int first = Game.questTable.getMinLevel(quest);
                     int second = Game.questTable.getMaxLevel(quest);
                     int length = 0 + Game.font.copyPageChars(41, buf, 0);
                     length += TextUtil.fillSpace(1, buf, length);
                     length += BattleScreen.writeNumber(first, 2, buf, length);
                     if (second > 0) {
                        length += TextUtil.fillSpace(1, buf, length);
                        length += Game.font.copyPageChars(45, buf, length);
                        length += TextUtil.fillSpace(1, buf, length);
                        length += Game.font.copyPageChars(41, buf, length);
                        length += TextUtil.fillSpace(1, buf, length);
                        length += BattleScreen.writeNumber(second, 2, buf, length);
                     }

                     Game.font.drawChars(buf, 0, length, this.imageBank.getTileOffsetX(162, 7), this.imageBank.getTileOffsetY(162, 7), 0, 0);
                  }
               } else {
                  Game.font.drawPageAligned(145, this.imageBank.getTileOffsetX(162, 8), this.imageBank.getTileOffsetY(162, 8), 0, 0);
               }

               ImageBank.setGraphics(Game.graphics = previous);
               this.needsRedraw = false;
            }

            Game.graphics.drawImage(Game.session.getScreenImage(), 0, 0, 0);
            return;
         }
         default:
            break;
      }

   }

   /**
    * Draws the cursor and the result box over paint's output. The cursor is skipped in state 9, in
    * states 6 and 8 for the message, dialog and help sub-states listed here, and in state 7 when
    * the list is empty.
    */
   public final void paintOver() {
      if (screenState != 9 && (screenState != 6 || this.menuState != 6 && this.menuState != 7 && this.menuState != 9 && this.menuState != 10) && (screenState != 7 || this.entryCount != 0) && (screenState != 8 || this.menuState != 10 && this.menuState != 6 && this.menuState != 7)) {
         // With multiSelect, the one sprite is moved to each party card and drawn there, ending on
         // the last card; updateMenu marks the dirty rectangles for all of those positions.
         if (this.multiSelect) {
            for(int member = 0; member < this.partyCount; ++member) {
               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 10 + member * 30);
               this.cursorSprite.draw(Game.graphics);
            }
         } else if (this.dialog == null) {
            // The single cursor is hidden while the dialog from system row 3 is open.
            this.cursorSprite.draw(Game.graphics);
         }
      }

      // Result box after spell 72/73 (state 4, menuState 3) or item 159/160 (state 7, menuState
      // 2). resultTextId picks its text.
      if (this.menuState == 2 && screenState == 7 || this.menuState == 3 && screenState == 4) {
         // The result box sets both soft keys to label 72 and draws frame 1 at y 99, the
         // resultTextId text, and the help sprite at (161, 131), then puts the sprite back at its
         // parked position.
         Effects.setBarLabels(72, 72);
         this.imageBank.paintFrame(1, 0, 99, 0);
         Game.font.drawPageWrapped(this.resultTextId, 88, 118, 0, 3);
         int oldX = this.helpSprite.getX();
         int oldY = this.helpSprite.getY();
         this.helpSprite.setPos(161, 131);
         this.helpSprite.draw(Game.graphics);
         this.helpSprite.setPos(oldX, oldY);
      }

   }

   /**
    * Moves one item between the inventory and a member's slot. The item now in the slot (anything
    * but 255) goes back to stock first, then one copy of itemId is taken from stock and equipped.
    * An itemId of -1, the list's empty entry, writes -1 to the slot. Re-equipping the item already
    * worn returns one copy and takes one, so the count stays the same.
    */
   private static void assignEquipment(int member, int slot, int itemId) {
      int current;
      if ((current = Game.session.getEquipId(member, slot)) != 255) {
         Game.session.addEquipment(current, 1);
      }

      if (itemId >= 0) {
         Game.session.removeEquipment(itemId, 1);
         Game.session.setEquip(member, slot, itemId);
         return;
      }

      Game.session.setEquip(member, slot, -1);
   }

   /**
    * Per-tick entry point; all input and state handling is in updateMenu.
    */
   public final void update() {
      this.updateMenu();
   }

   /**
    * Handles one tick of input for the current state, then animates sprites and marks dirty
    * rectangles. In every state the 0x8000 mask backs out and 0x14020 or 0x4020 confirms. 0x900
    * and 0x404 step the row forward and back, while 0x2040 and 0x1010 change the member in state
    * 2, the row in state 5 and the tab in help.
    */
   private void updateMenu() {
      // States 6 and 8 poll input before reading keys; state 6 polls once more in its own case.
      if (getState() == 6 || getState() == 8) {
         Game.pollInput();
      }

      switch (getState()) {
         case 0:
            // Backing out of the top list hands control to the owning scene through handleEvent(3,
            // 0).
            if ((Game.keys & 0x8000) != 0) {
               Game.playSound(4, false);
               scene.handleEvent(3, 0);
            } else if ((Game.keys & 0x14020) != 0) {
               Game.playSound(3, false);
               // Confirm maps the row to a state (row 0 to state 1, row 5 to state 6), sets the
               // title from titleIds, and resets every shared cursor before the per-state setup
               // below.
               setState(1 + this.cursorIndex, 0);
               Game.titleBar.setText(this.titleIds[this.cursorIndex], 0);
               this.menuState = 0;
               this.savedIndex = 0;
               this.scrollTop = 0;
               this.listIndex = 0;
               this.subCursor = 0;
               this.slotCursor = 0;
               this.needsRedraw = true;
               // State 1 starts with menuState 3 and the cursor on its first row.
               if (getState() == 1) {
                  this.menuState = 3;
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(156, 2), this.imageBank.getTileOffsetY(156, 2) + 22 * this.savedIndex);
               } else if (getState() == 4) {
                  // State 4 lists member 0's spells (subCursor was just set to 0) and points at
                  // the first party card.
                  this.buildSpellList(this.subCursor);
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 10);
               } else if (getState() == 2) {
                  // State 2 needs the portraits, and fills statValues and the candidate list for
                  // member 0, row 0.
                  this.initSlotSprites();
                  this.loadEquipStats(this.listIndex);
               } else if (getState() == 5) {
                  // State 5 lays out the portraits, rebuilds the slot map and puts the cursor on
                  // the first occupied slot. initSlotSprites must run first, because resetSlots
                  // reads portraits.
                  this.initSlotSprites();
                  this.resetSlots(true);
                  this.cursorSprite.setPos(slotX[this.cursorIndex], slotY[this.cursorIndex]);
               } else if (getState() == 6) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2));
                  Game.pollInput();
               }
            } else if ((Game.keys & 0x900) != 0) {
               // Rows wrap: moving forward from 5 goes to 0, and moving back from 0 goes to 5.
               ++this.cursorIndex;
               Game.playSound(5, false);
               if (this.cursorIndex > 5) {
                  this.cursorIndex = 0;
               }
            } else if ((Game.keys & 0x404) != 0) {
               --this.cursorIndex;
               Game.playSound(5, false);
               if (this.cursorIndex < 0) {
                  this.cursorIndex = 5;
               }
            } else if (Game.needsRedraw && (Game.keys & 0x40000) != 0) {
               // debug shortcuts
               if (this.cursorIndex == 0) {
                  // Row 0 gives one of every item id 0..250. Row 3 sets fifteen session flags. Row
                  // 1 adds each equipment id 0..245: one copy for kind 4 and five otherwise.
                  for(int id = 0; id < 251; ++id) {
                     Game.session.setItemCount(id, 1);
                  }
               } else if (this.cursorIndex == 3) {
                  Game.session.setFlag(0, 21);
                  Game.session.setFlag(0, 22);
                  Game.session.setFlag(0, 23);
                  Game.session.setFlag(1, 18);
                  Game.session.setFlag(1, 19);
                  Game.session.setFlag(1, 20);
                  Game.session.setFlag(2, 27);
                  Game.session.setFlag(2, 28);
                  Game.session.setFlag(2, 29);
                  Game.session.setFlag(3, 30);
                  Game.session.setFlag(3, 31);
                  Game.session.setFlag(3, 32);
                  Game.session.setFlag(4, 24);
                  Game.session.setFlag(4, 25);
                  Game.session.setFlag(4, 26);
               } else if (this.cursorIndex == 1) {
                  for(int id = 0; id <= 245; ++id) {
                     if (Game.equipment.getKind(id) == 4) {
                        Game.session.addEquipment(id, 1);
                     } else {
                        Game.session.addEquipment(id, 5);
                     }
                  }
               }
            }

            // The cursor is placed here only if no state change happened above, since each new
            // state sets its own cursor.
            if (getState() == 0) {
               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(153, 2), this.imageBank.getTileOffsetY(153, 2) + 22 * this.cursorIndex);
            }
            break;
         case 1:
            // Confirm opens the item list of the highlighted category in state 7 menuState 0, with
            // the list rebuilt and scrolled to the top.
            if ((Game.keys & 0x14020) != 0) {
               this.menuState = 0;
               this.scrollTop = 0;
               this.slotCursor = 0;
               this.buildEntryList(this.subCursor);
               this.needsRedraw = true;
               this.multiSelect = false;
               setState(7, this.menuState);
               Game.playSound(3, false);
            } else if ((Game.keys & 0x8000) != 0) {
               Game.playSound(4, false);
               setState(0, 0);
               this.needsRedraw = true;
            } else if ((Game.keys & 0x900) != 0) {
               ++this.subCursor;
               if (this.subCursor > 2) {
                  this.subCursor = 0;
               }

               Game.playSound(5, false);
            } else if ((Game.keys & 0x404) != 0) {
               --this.subCursor;
               if (this.subCursor < 0) {
                  this.subCursor = 2;
               }

               Game.playSound(5, false);
            }

            this.cursorSprite.setPos(this.imageBank.getTileOffsetX(156, 2), this.imageBank.getTileOffsetY(156, 2) + 22 * this.subCursor);
            break;
         case 2:
            // Slot-row selection. needsRedraw is set first and cleared in the final else, so only
            // a handled key repaints. Member keys wrap around the party, and row keys clamp to
            // 0..5.
            if (this.menuState == 0) {
               int oldMember = this.listIndex;
               int oldSlot = this.subCursor;
               this.needsRedraw = true;
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  // Leaving sets attribute 32768 on the portraits again and resets the candidate
                  // paging.
                  this.refreshSlotSprites();
                  this.pageOffset = 0;
                  this.slotCursor = 0;
                  setState(0, 0);
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  this.pageOffset = 0;
                  this.slotCursor = 0;
                  // The list for the current row is built before switching to candidate selection,
                  // starting at page 0, row 0.
                  this.loadEquipStats(this.listIndex);
                  this.menuState = 1;
               } else if ((Game.pressed & 0x2040) != 0) {
                  Game.playSound(5, false);
                  ++this.listIndex;
               } else if ((Game.pressed & 0x1010) != 0) {
                  Game.playSound(5, false);
                  --this.listIndex;
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  --this.subCursor;
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  ++this.subCursor;
               } else {
                  this.needsRedraw = false;
               }

               if (this.listIndex < 0) {
                  this.listIndex = this.partyCount - 1;
               } else if (this.partyCount <= this.listIndex) {
                  this.listIndex = 0;
               }

               // A new member starts at row 0 with fresh stats; a change of row alone also
               // rebuilds the list and the preview.
               if (oldMember != this.listIndex) {
                  this.scrollTop = 0;
                  this.subCursor = 0;
                  this.loadEquipStats(this.listIndex);
               }

               if (this.subCursor < 0) {
                  this.subCursor = 0;
               } else if (this.subCursor >= 6) {
                  this.subCursor = 5;
               }

               if (oldSlot != this.subCursor) {
                  this.loadEquipStats(this.listIndex);
               }
            } else if (this.menuState == 1) {
               this.needsRedraw = true;
               if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  // Equips the highlighted candidate (or clears the slot for the -1 entry) and
                  // rebuilds the stats before returning to row selection.
                  assignEquipment(this.listIndex, itemOrder[this.subCursor], this.entryIds[this.pageOffset + this.slotCursor]);
                  this.loadEquipStats(this.listIndex);
                  this.menuState = 0;
               } else if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.menuState = 0;
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  --this.slotCursor;
                  if (this.slotCursor < 0) {
                     this.slotCursor = 0;
                     --this.pageOffset;
                     if (this.pageOffset < 0) {
                        this.pageOffset = 0;
                     }
                  }

                  // Each move rebuilds the preview values 18..23 for the newly highlighted
                  // candidate.
                  this.loadEquipStats(this.listIndex);
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  // Scrolls within a six-row window. With 8 entries, from row 5 page 0 the cursor
                  // stays at row 5 while the page moves to 1 and then 2 (2 + 5 = 7); a further
                  // step would reach 8, so the page stays at 2. With 3 entries, row 2 cannot
                  // advance: the page goes to 1, 1 + 2 = 3 is out of range, and it drops back to
                  // 0.
                  ++this.slotCursor;
                  if (this.slotCursor >= 6 || this.slotCursor >= this.entryCount) {
                     --this.slotCursor;
                     ++this.pageOffset;
                     if (this.pageOffset + this.slotCursor >= this.entryCount) {
                        --this.pageOffset;
                     }
                  }

                  this.loadEquipStats(this.listIndex);
               } else {
                  this.needsRedraw = false;
               }
            }

            // The cursor sits at tile 9 for rows and tile 8 for candidates, 10 px per row.
            if (getState() == 2) {
               if (this.menuState == 0) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(165, 9), this.imageBank.getTileOffsetY(165, 9) + this.subCursor * 10);
                  break;
               }

               if (this.menuState == 1) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(165, 8), this.imageBank.getTileOffsetY(165, 8) + this.slotCursor * 10);
               }
            }
            break;
         case 3:
            if (this.menuState == 0) {
               // Confirm opens the detail page of the highlighted quest (0 main, 1 sub) in state
               // 9.
               if ((Game.keys & 0x14020) != 0) {
                  this.needsRedraw = true;
                  this.menuState = 0;
                  setState(9, this.menuState);
                  Game.playSound(3, false);
               } else if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  setState(0, 0);
                  this.needsRedraw = true;
               } else if ((Game.keys & 0x900) != 0) {
                  ++this.subCursor;
                  if (this.subCursor > 1) {
                     this.subCursor = 0;
                  }

                  Game.playSound(5, false);
               } else if ((Game.keys & 0x404) != 0) {
                  --this.subCursor;
                  if (this.subCursor < 0) {
                     this.subCursor = 1;
                  }

                  Game.playSound(5, false);
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(156, 0), this.imageBank.getTileOffsetY(156, 0) + 22 * this.subCursor);
            }
            break;
         case 4:
            // Caster selection clamps listIndex to 0..partyCount - 1 without wrapping, and
            // rebuilds the spell list whenever it changes.
            if (this.menuState == 0) {
               int oldMember = this.listIndex;
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.needsRedraw = true;
                  setState(0, 0);
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  // The caster is kept in savedIndex so that MP is spent from this member later.
                  this.savedIndex = this.listIndex;
                  this.needsRedraw = true;
                  this.menuState = 1;
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  ++this.listIndex;
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  --this.listIndex;
               }

               if (this.listIndex != oldMember) {
                  if (this.listIndex < 0) {
                     this.listIndex = 0;
                  } else if (this.partyCount <= this.listIndex) {
                     --this.listIndex;
                  }
               }

               if (this.listIndex != oldMember) {
                  this.needsRedraw = true;
                  this.scrollTop = 0;
                  this.subCursor = 0;
                  this.buildSpellList(this.listIndex);
               }
            } else if (this.menuState == 1) {
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.needsRedraw = true;
                  this.menuState = 0;
                  this.listIndex = this.savedIndex;
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  int entry = this.scrollTop + this.subCursor;
                  this.needsRedraw = true;
                  // A spell moves on to target selection only if it exists, is field usable, and
                  // the caster has at least its cost; otherwise only the repaint happens.
                  if (entry < this.entryCount) {
                     int spellId = this.entryIds[entry];
                     if (Game.skills.isFieldUsable(spellId)) {
                        int cost = Game.skills.getMpCost(spellId);
                        if (Game.session.getMp(this.savedIndex) >= cost) {
                           this.menuState = 2;
                           int target;
                           if ((target = Game.skills.getTargetType(spellId)) == 1 || target == 7) {
                              this.multiSelect = true;
                           }
                        }
                     }
                  }
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  this.needsRedraw = true;
                  --this.subCursor;
                  if (this.subCursor < 0) {
                     this.subCursor = 0;
                     --this.scrollTop;
                     if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                     }
                  }
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  this.needsRedraw = true;
                  ++this.subCursor;
                  // Same 12-row rule as the item list: the cursor stays at the last visible row,
                  // and scrollTop advances until scrollTop + subCursor would pass the last entry.
                  if (this.subCursor >= 12 || this.subCursor >= this.entryCount) {
                     --this.subCursor;
                     ++this.scrollTop;
                     if (this.scrollTop + this.subCursor >= this.entryCount) {
                        --this.scrollTop;
                     }
                  }
               }
            } else if (this.menuState == 2) {
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.multiSelect = false;
                  this.needsRedraw = true;
                  this.menuState = 1;
                  // Backing out resets the target choice to member 0.
                  this.slotCursor = 0;
               } else if ((Game.keys & 0x4020) != 0) {
                  int spellId = this.entryIds[this.scrollTop + this.subCursor];
                  int targetCount;
                  // Whole-party spells receive every member; single-target spells receive the
                  // member at slotCursor.
                  if (this.multiSelect) {
                     for(int member = 0; member < this.partyCount; ++member) {
                        this.listeners[member] = Game.session.getMember(member);
                     }

                     targetCount = this.partyCount;
                  } else {
                     this.listeners[0] = Game.session.getMember(this.slotCursor);
                     targetCount = 1;
                  }

                  boolean usable = true;
                  // Healing spells are refused unless some target is below max HP.
                  if (Game.skills.isHealing(spellId)) {
                     usable = false;

                     for(int target = 0; target < targetCount; ++target) {
                        if (this.listeners[target].hp < this.listeners[target].maxHp) {
                           usable = true;
                           break;
                        }
                     }
                  }

                  // Spell 72 is refused while getRepel() is non-zero, and spell 73 while that
                  // value has bit 0x8000 set. The same rules guard items 159 and 160.
                  if (spellId == 72 && Game.session.getRepel() != 0 || spellId == 73 && (Game.session.getRepel() & 0x8000) != 0) {
                     usable = false;
                  }

                  if (usable) {
                     Game.playSound(3, false);
                     Game.skills.applySpell(spellId, this.listeners, targetCount);
                     // The cost is handed to spendMp with the caster. After the cast, the screen
                     // returns to the spell list when MP no longer covers another cast.
                     if (spellId != 72 && spellId != 73) {
                        int cost = Game.skills.getMpCost(spellId);
                        Game.session.spendMp(this.savedIndex, cost);
                        int mp = Game.session.getMp(this.savedIndex);
                        this.needsRedraw = true;
                        // Example: caster MP 20 and cost 8. After one cast 12 remain and target
                        // choice stays open; after a second cast 4 remain, less than 8, so the
                        // list returns.
                        if (mp < cost) {
                           this.multiSelect = false;
                           this.menuState = 1;
                        }
                     } else {
                        // Spells 72 and 73 show a result box first; their MP is spent when the box
                        // is confirmed.
                        this.menuState = 3;
                        if (spellId == 72) {
                           this.resultTextId = 177;
                        } else {
                           this.resultTextId = 178;
                        }

                        // Moves the help sprite off the visible area. paintOver places it at
                        // (161, 131) only while it draws.
                        this.helpSprite.setPos(221, 223);
                     }
                  }
               } else if ((Game.pressed & 0x404) != 0) {
                  if (!this.multiSelect) {
                     Game.playSound(5, false);
                     if (this.slotCursor > 0) {
                        --this.slotCursor;
                     }
                  }
               } else if ((Game.pressed & 0x900) != 0 && !this.multiSelect) {
                  Game.playSound(5, false);
                  if (this.slotCursor + 1 < this.partyCount) {
                     ++this.slotCursor;
                  }
               }
            } else if (this.menuState == 3 && (Game.keys & 0x4020) != 0) {
               // Closing the result spends the cost from listIndex, which still holds the caster,
               // and repaints the full screen. It then returns to the list or to target choice
               // depending on the remaining MP.
               int spellId = this.entryIds[this.scrollTop + this.subCursor];
               int cost = Game.skills.getMpCost(spellId);
               Game.session.spendMp(this.listIndex, cost);
               Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
               int mp = Game.session.getMp(this.listIndex);
               this.needsRedraw = true;
               Effects.setBarLabels(72, 73);
               if (mp < cost) {
                  this.multiSelect = false;
                  this.menuState = 1;
               } else {
                  this.menuState = 2;
               }
            }

            if (getState() == 4) {
               if (this.menuState == 1) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(164, 2), this.imageBank.getTileOffsetY(164, 2) + 10 * this.subCursor);
                  break;
               }

               // The cursor sits on the spell row while choosing a spell. Otherwise it sits on the
               // card of the target in menuState 2, or of listIndex.
               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 30 * (this.menuState == 2 ? this.slotCursor : this.listIndex) + 10);
            }
            break;
         case 5:
            if (this.menuState == 0) {
               int oldCursor = this.cursorIndex;
               // formation grid: slots 0-2 and 3-5 are rows of three, 6-7 the back row
               moveCursor: {
                  // Backing out sets cursorIndex 4, so the top list reopens on the formation row.
                  // The position set here, (113, 33) from 4 % 2 and 4 / 2, is replaced by the top
                  // list's own position on the next tick.
                  if ((Game.keys & 0x8000) != 0) {
                     Game.playSound(4, false);
                     this.cursorIndex = 4;
                     this.refreshSlotSprites();
                     setState(0, 0);
                     this.cursorSprite.setPos(113 + 60 * (this.cursorIndex % 2), 13 + 10 * (this.cursorIndex / 2));
                  } else if ((Game.keys & 0x4020) != 0) {
                     Game.playSound(3, false);
                     // The picked slot is kept in scrollTop while the destination is chosen.
                     this.scrollTop = this.cursorIndex;
                     this.menuState = 1;
                  } else if ((Game.keys & 0x2040) != 0) {
                     Game.playSound(5, false);
                     // Moving from row 0 towards the back goes to the same column of row 1 if that
                     // row is occupied, sliding to a neighbour or to the row's first slot when
                     // that column is empty. If row 1 is empty it goes to back slot 6 or 7, or to
                     // the back row's first slot. Example: from slot 0, with slot 3 empty and slot
                     // 4 occupied, the cursor lands on 4.
                     if (this.cursorIndex >= 0 && this.cursorIndex <= 2) {
                        if (this.statValues[10] >= 0) {
                           this.cursorIndex += 3;
                           if (this.statValues[this.cursorIndex] < 0) {
                              if (this.cursorIndex == 4) {
                                 this.cursorIndex = this.statValues[10];
                              } else if (this.cursorIndex == 3) {
                                 ++this.cursorIndex;
                                 if (this.statValues[this.cursorIndex] < 0) {
                                    ++this.cursorIndex;
                                 }
                              } else if (this.cursorIndex == 5) {
                                 --this.cursorIndex;
                                 if (this.statValues[this.cursorIndex] < 0) {
                                    --this.cursorIndex;
                                 }
                              }
                           }
                        } else if (this.statValues[11] >= 0) {
                           if (this.cursorIndex >= 0 && this.cursorIndex <= 1) {
                              if (this.statValues[6] >= 0) {
                                 this.cursorIndex = 6;
                              } else {
                                 this.cursorIndex = this.statValues[11];
                              }
                           } else if (this.statValues[7] >= 0) {
                              this.cursorIndex = 7;
                           } else {
                              this.cursorIndex = this.statValues[11];
                           }
                        }
                     } else if (3 <= this.cursorIndex && this.cursorIndex <= 4) {
                        if (this.statValues[11] >= 0) {
                           if (this.statValues[6] >= 0) {
                              this.cursorIndex = 6;
                           } else {
                              this.cursorIndex = this.statValues[11];
                           }
                        }
                     } else if (this.cursorIndex == 5 && this.statValues[11] >= 0) {
                        if (this.statValues[7] >= 0) {
                           this.cursorIndex = 7;
                        } else {
                           this.cursorIndex = this.statValues[11];
                        }
                     }
                  } else if ((Game.keys & 0x1010) != 0) {
                     Game.playSound(5, false);
                     // Moving forward from the back row: slot 7 aims at 5 (or at 2 when row 1 is
                     // empty), and slot 6 aims at 3 (or 0). The cursor then steps inward past
                     // empty slots.
                     if (this.cursorIndex == 7) {
                        if (this.statValues[10] >= 0) {
                           this.cursorIndex = 5;
                        } else if (this.statValues[9] >= 0) {
                           this.cursorIndex = 2;
                        }

                        if (this.statValues[this.cursorIndex] < 0) {
                           --this.cursorIndex;
                           if (this.statValues[this.cursorIndex] < 0) {
                              --this.cursorIndex;
                           }
                        }
                     } else if (this.cursorIndex == 6) {
                        if (this.statValues[10] >= 0) {
                           this.cursorIndex = 3;
                        } else if (this.statValues[9] >= 0) {
                           this.cursorIndex = 0;
                        }

                        if (this.statValues[this.cursorIndex] < 0) {
                           ++this.cursorIndex;
                           if (this.statValues[this.cursorIndex] < 0) {
                              ++this.cursorIndex;
                           }
                        }
                     } else if (3 <= this.cursorIndex && this.cursorIndex <= 5) {
                        // From row 1 to row 0: the same column if it is occupied, otherwise a
                        // neighbouring occupied slot, or row 0's first slot for the middle column.
                        // If no suitable slot is found, the cursor ends back on its starting slot.
                        this.cursorIndex -= 3;
                        if (this.statValues[this.cursorIndex] < 0) {
                           if (this.cursorIndex == 1) {
                              if (this.statValues[9] >= 0) {
                                 this.cursorIndex = this.statValues[9];
                              } else {
                                 this.cursorIndex += 3;
                              }
                           } else if (this.cursorIndex == 0) {
                              ++this.cursorIndex;
                              if (this.statValues[this.cursorIndex] < 0) {
                                 if (this.statValues[this.cursorIndex + 1] >= 0) {
                                    ++this.cursorIndex;
                                 } else {
                                    this.cursorIndex += 2;
                                 }
                              }
                           } else if (this.cursorIndex == 2) {
                              --this.cursorIndex;
                              if (this.statValues[this.cursorIndex] < 0) {
                                 if (this.statValues[this.cursorIndex + 1] >= 0) {
                                    --this.cursorIndex;
                                 } else {
                                    this.cursorIndex += 4;
                                 }
                              }
                           }
                        }
                     }
                  } else if ((Game.keys & 0x404) != 0) {
                     Game.playSound(5, false);
                     // Column moves skip empty slots in the same row. With no occupied slot in
                     // that direction, the labelled block is left and the cursor stays. Example:
                     // from slot 2, with 1 empty and 0 occupied, the cursor goes to 0.
                     int column = this.cursorIndex % 3;
                     int row = this.cursorIndex / 3;

                     do {
                        if (column <= 0) {
                           break moveCursor;
                        }

                        --column;
                     } while(this.statValues[row * 3 + column] < 0);

                     this.cursorIndex = row * 3 + column;
                  } else if ((Game.keys & 0x900) != 0) {
                     Game.playSound(5, false);
                     // From slot 7 this reads column 2, slot 8, which is always -1, so the loop
                     // reaches column 2 and the cursor stays on 7.
                     int column = this.cursorIndex % 3;
                     int row = this.cursorIndex / 3;

                     do {
                        if (column >= 2) {
                           break moveCursor;
                        }

                        ++column;
                     } while(this.statValues[row * 3 + column] < 0);

                     this.cursorIndex = row * 3 + column;
                  }
               }

               // The sprite moves only if the slot changed and the state is still 5.
               if (getState() == 5 && oldCursor != this.cursorIndex) {
                  this.cursorSprite.setPos(slotX[this.cursorIndex], slotY[this.cursorIndex]);
               }
               break;
            }

            // Choosing a destination: here the cursor may also rest on empty slots. Confirming on
            // the picked slot itself cancels the move.
            if (this.menuState == 1) {
               int previousCursor = this.cursorIndex;
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.menuState = 0;
                  this.cursorIndex = this.scrollTop;
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  boolean swapped = false;
                  if (this.scrollTop != this.cursorIndex) {
                     // Occupied destination: the two members exchange slots.
                     if (this.statValues[this.cursorIndex] >= 0) {
                        Game.session.swapMember(this.statValues[this.cursorIndex], this.scrollTop);
                        Game.session.swapMember(this.statValues[this.scrollTop], this.cursorIndex);
                        swapped = true;
                     } else if (this.cursorIndex < 6) {
                        Game.session.swapMember(this.statValues[this.scrollTop], this.cursorIndex);
                        if (this.scrollTop >= 6) {
                           // previousCursor is reused to hold that slot, so the final check may
                           // move the sprite even when cursorIndex did not change.
                           previousCursor = (this.cursorIndex + 3) % 6;
                           Game.session.swapMember(this.statValues[previousCursor], this.scrollTop);
                        } else if (this.scrollTop % 3 != this.cursorIndex % 3) {
                           int partnerSlot = (previousCursor = (this.cursorIndex + 3) % 6) / 3 * 3 + this.scrollTop % 3;
                           Game.session.swapMember(this.statValues[previousCursor], partnerSlot);
                        }

                        swapped = true;
                     } else if (this.cursorIndex >= 6 && this.scrollTop >= 6) {
                        Game.session.swapMember(this.statValues[this.scrollTop], this.cursorIndex);
                        swapped = true;
                     }

                     if (swapped) {
                        // After a move, the slot map and portraits are rebuilt from the session,
                        // keeping the cursor where it is.
                        this.resetSlots(false);
                        this.menuState = 0;
                     }
                  } else {
                     this.menuState = 0;
                  }
               } else if ((Game.keys & 0x2040) != 0) {
                  Game.playSound(5, false);
                  if (this.cursorIndex >= 0 && this.cursorIndex <= 2) {
                     this.cursorIndex += 3;
                  } else if (3 <= this.cursorIndex && this.cursorIndex <= 4) {
                     // The back row is reachable only with more than three members, counted by the
                     // portraits that exist.
                     int members = 0;

                     for(int i = 0; i < 5; ++i) {
                        if (this.portraits[i] != null) {
                           ++members;
                        }
                     }

                     if (members > 3) {
                        if (this.statValues[6] >= 0) {
                           this.cursorIndex = 6;
                        } else {
                           this.cursorIndex = this.statValues[11];
                        }
                     }
                  } else if (this.cursorIndex == 5) {
                     int members = 0;

                     for(int i = 0; i < 5; ++i) {
                        if (this.portraits[i] != null) {
                           ++members;
                        }
                     }

                     if (members > 3) {
                        if (this.statValues[7] >= 0) {
                           this.cursorIndex = 7;
                        } else {
                           this.cursorIndex = this.statValues[11];
                        }
                     }
                  }
               } else if ((Game.keys & 0x1010) != 0) {
                  Game.playSound(5, false);
                  if (this.cursorIndex == 7) {
                     this.cursorIndex = 5;
                  } else if (this.cursorIndex == 6) {
                     this.cursorIndex = 3;
                  } else if (3 <= this.cursorIndex && this.cursorIndex <= 5) {
                     this.cursorIndex -= 3;
                  }
               } else if ((Game.keys & 0x404) != 0) {
                  int members = 0;

                  for(int i = 0; i < 5; ++i) {
                     if (this.portraits[i] != null) {
                        ++members;
                     }
                  }

                  // Column moves are blocked when a front-row member is being moved, the cursor is
                  // in the back row, and exactly four members exist.
                  if (this.scrollTop >= 6 || this.cursorIndex < 6 || members != 4) {
                     Game.playSound(5, false);
                     int column = this.cursorIndex % 3;
                     int row = this.cursorIndex / 3;
                     if (column > 0) {
                        --column;
                        this.cursorIndex = row * 3 + column;
                     }
                  }
               } else if ((Game.keys & 0x900) != 0) {
                  int members = 0;

                  for(int i = 0; i < 5; ++i) {
                     if (this.portraits[i] != null) {
                        ++members;
                     }
                  }

                  if (this.scrollTop >= 6 || this.cursorIndex < 6 || members != 4) {
                     Game.playSound(5, false);
                     int column = this.cursorIndex % 3;
                     int row;
                     // Forward column limits: column 2 in rows 0 and 1, and column 1 in the back
                     // row.
                     if ((row = this.cursorIndex / 3) < 2 && column < 2) {
                        ++column;
                        this.cursorIndex = row * 3 + column;
                     } else if (row == 2 && column < 1) {
                        ++column;
                        this.cursorIndex = row * 3 + column;
                     }
                  }
               }

               if (previousCursor != this.cursorIndex) {
                  this.cursorSprite.setPos(slotX[this.cursorIndex], slotY[this.cursorIndex]);
               }
            }
            break;
         case 6: {
            // lastOption includes the extra row 7 only when Game.needsRedraw is set.
            Game.pollInput();
            int lastOption = Game.needsRedraw ? 7 : 6;
            Effects.setBarLabels(84, 73);
            if ((Game.keys & 0x8000) != 0) {
               // Backing out runs the event scene's paintOver, and cursorIndex 5 makes the top
               // list reopen on the system row.
               EventScene.instance.paintOver();
               Game.playSound(4, false);
               this.cursorIndex = 5;
               setState(0, 0);
               Game.titleBar.setText(74, 0);
               this.needsRedraw = true;
               break;
            }

            if ((Game.keys & 0x14020) != 0) {
               Game.playSound(3, false);
               // Rows 0 and 1 open the slot picker in state 8 (row 0 saves, row 1 loads), with the
               // slots loaded and the title set to 147 or 148.
               if (this.subCursor != 0 && this.subCursor != 1) {
                  if (this.subCursor == 2) {
                     // The confirm sound plays a second time only after sound has been turned on.
                     if (Game.session.isSoundEnabled()) {
                        Game.session.setSoundEnabled(false);
                     } else {
                        Game.session.setSoundEnabled(true);
                        Game.playSound(3, false);
                     }
                  } else if (this.subCursor == 3) {
                     Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
                     // Row 3 opens a dialog. This screen is its listener and gets handleEvent when it
                     // closes.
                     this.dialog = new WorldMapScreen();
                     Scheduler.addChild(this.dialog, this);
                     Game.titleBar.setText(153, 0);
                     Game.clearKeys();
                     this.menuState = 9;
                  } else if (this.subCursor == 4) {
                     // Help starts at tab 0, page 0.
                     this.menuState = 10;
                     this.scrollTop = 0;
                     this.listIndex = 0;
                     Effects.setBarLabels(77, 73);
                     Game.titleBar.setText(155, 0);
                  } else if (this.subCursor == 5) {
                     // Rows 5 and 6 open prompts 2 and 3 with the second choice preselected, so an
                     // immediate confirm backs out.
                     this.menuState = 2;
                     this.listIndex = 1;
                  } else if (this.subCursor == 6) {
                     this.menuState = 3;
                     this.listIndex = 1;
                  } else if (this.subCursor == 7) {
                     Game.noRandomBattles = !Game.noRandomBattles;
                  }
               } else {
                  this.scrollTop = 0;
                  this.menuState = 1;
                  this.loadSaveData();
                  int titleId = this.subCursor == 0 ? 147 : 148;
                  Game.titleBar.setText(titleId, 0);
                  Effects.setBarLabels(84, 73);
               }

               // Music and noRandomBattles toggle in place. Every other row moves to state 8.
               if (this.subCursor != 2 && this.subCursor != 7) {
                  // Variant 1 sets both soft-key labels to 72.
                  setState(8, 1);
                  if (this.subCursor != 5 && this.subCursor != 6) {
                     break;
                  }

                  Effects.setBarLabels(84, 73);
               }
               break;
            }

            if ((Game.pressed & 0x404) != 0) {
               Game.playSound(5, false);
               --this.subCursor;
               if (this.subCursor < 0) {
                  // Rows wrap between 0 and lastOption.
                  this.subCursor = lastOption;
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2) + 22 * this.subCursor);
               break;
            }

            if ((Game.pressed & 0x900) != 0) {
               Game.playSound(5, false);
               ++this.subCursor;
               if (this.subCursor > lastOption) {
                  this.subCursor = 0;
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2) + 22 * this.subCursor);
            }
            break;
         }
         case 7:
            // List browsing. Confirming a field-usable item moves to target choice, and
            // whole-party targets set multiSelect.
            if (this.menuState == 0) {
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.needsRedraw = true;
                  setState(1, 0);
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  int entry;
                  if ((entry = this.scrollTop + this.slotCursor) < this.entryCount) {
                     int itemId = this.entryIds[entry];
                     if (Game.items.isFieldUsable(itemId)) {
                        this.menuState = 1;
                        int targetType;
                        if ((targetType = Game.items.getTargetType(itemId)) == 1 || targetType == 7) {
                           this.multiSelect = true;
                        }

                        this.needsRedraw = true;
                        setState(7, this.menuState);
                     }
                  }
               } else if (Game.needsRedraw && (Game.keys & 0x40000) != 0) {
                  // With Game.needsRedraw set, the 0x40000 mask sets the highlighted item's count
                  // to 99.
                  int itemId = this.entryIds[this.scrollTop + this.slotCursor];
                  Game.session.setItemCount(itemId, 99);
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  // Each row move resets Game's two marquee offsets and directions before the
                  // highlighted row changes. Moving back writes 0 to offset 0; moving forward
                  // writes 1.
                  Game.marqueeOffsets[0] = 0;
                  Game.marqueeOffsets[1] = 0;
                  Game.marqueeDirs[0] = 1;
                  Game.marqueeDirs[1] = 1;
                  this.needsRedraw = true;
                  --this.slotCursor;
                  if (this.slotCursor < 0) {
                     this.slotCursor = 0;
                     --this.scrollTop;
                     if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                     }
                  }
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  Game.marqueeOffsets[0] = 1;
                  Game.marqueeOffsets[1] = 0;
                  Game.marqueeDirs[0] = 1;
                  Game.marqueeDirs[1] = 1;
                  this.needsRedraw = true;
                  ++this.slotCursor;
                  if (this.slotCursor >= 12 || this.slotCursor >= this.entryCount) {
                     --this.slotCursor;
                     ++this.scrollTop;
                     if (this.scrollTop + this.slotCursor >= this.entryCount) {
                        --this.scrollTop;
                     }
                  }
               }
            } else if (this.menuState == 1) {
               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  this.menuState = 0;
                  this.multiSelect = false;
                  this.needsRedraw = true;
                  setState(7, this.menuState);
               } else if ((Game.keys & 0x4020) != 0) {
                  Game.playSound(3, false);
                  int itemId = this.entryIds[this.scrollTop + this.slotCursor];
                  int targetCount;
                  if (this.multiSelect) {
                     for(int member = 0; member < this.partyCount; ++member) {
                        this.listeners[member] = Game.session.getMember(member);
                     }

                     targetCount = this.partyCount;
                  } else {
                     this.listeners[0] = Game.session.getMember(this.listIndex);
                     targetCount = 1;
                  }

                  // Items 159 and 160 follow the same guard as spells 72 and 73. When an item is
                  // refused nothing happens, and target choice stays open.
                  if ((itemId != 159 || Game.session.getRepel() == 0) && (itemId != 160 || (Game.session.getRepel() & 0x8000) == 0)) {
                     boolean usable = true;
                     if (Game.items.isHealing(itemId)) {
                        usable = false;

                        for(int target = 0; target < targetCount; ++target) {
                           if (this.listeners[target].hp < this.listeners[target].maxHp) {
                              usable = true;
                              break;
                           }
                        }
                     }

                     // When an item both heals and restores MP, this check runs last and alone
                     // decides usable.
                     if (Game.items.restoresMp(itemId)) {
                        usable = false;

                        for(int target = 0; target < targetCount; ++target) {
                           if (this.listeners[target].mp < this.listeners[target].maxMp) {
                              usable = true;
                              break;
                           }
                        }
                     }

                     if (usable) {
                        this.needsRedraw = true;
                        Game.items.applyEffect(itemId, this.listeners, targetCount);
                        // One copy is used up per application.
                        Game.session.removeItems(itemId, 1);
                        int remaining = Game.session.getItemCount(itemId);
                        if (itemId != 159 && itemId != 160) {
                           // When the last copy is gone, the list is rebuilt for the same category
                           // and browsing restarts at the top.
                           if (remaining <= 0) {
                              this.menuState = 0;
                              this.scrollTop = 0;
                              this.slotCursor = 0;
                              this.buildEntryList(this.subCursor);
                              this.multiSelect = false;
                              setState(7, this.menuState);
                           }
                        } else {
                           // Items 159 and 160 show the result box; the remaining count is checked
                           // when it closes.
                           this.menuState = 2;
                           if (itemId == 159) {
                              this.resultTextId = 177;
                           } else {
                              this.resultTextId = 178;
                           }

                           this.helpSprite.setPos(221, 223);
                        }
                     }
                  }
               } else if ((Game.pressed & 0x404) != 0) {
                  Game.playSound(5, false);
                  if (this.listIndex > 0) {
                     --this.listIndex;
                  }
               } else if ((Game.pressed & 0x900) != 0) {
                  Game.playSound(5, false);
                  if (this.listIndex + 1 < this.partyCount) {
                     ++this.listIndex;
                  }
               }
            } else if (this.menuState == 2 && (Game.keys & 0x4020) != 0) {
               // Closing the result repaints the screen. It goes back to browsing when the item
               // ran out, otherwise to target choice.
               int itemId = this.entryIds[this.scrollTop + this.slotCursor];
               int remaining = Game.session.getItemCount(itemId);
               Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
               if (remaining <= 0) {
                  this.menuState = 0;
                  this.scrollTop = 0;
                  this.slotCursor = 0;
                  this.buildEntryList(this.subCursor);
                  this.multiSelect = false;
                  setState(7, this.menuState);
                  this.needsRedraw = true;
               } else {
                  Effects.setBarLabels(72, 73);
                  this.menuState = 1;
               }
            }

            if (getState() == 7) {
               if (this.menuState == 0) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(163, 2), this.imageBank.getTileOffsetY(163, 2) + 10 * this.slotCursor);
                  break;
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 10 + 30 * this.listIndex);
            }
            break;
         case 8:
            // menuState 0 is a pass-through: the next tick returns to the system menu. Help and
            // the prompts set it when they back out.
            if (this.menuState == 0) {
               setState(6, 0);
            } else if (this.menuState == 1) {
               // Soft keys are 84/73 when saving, or when loading a valid slot, and 72/73 when
               // loading an empty one.
               if (Game.isValidSave(this.saveData[this.scrollTop]) && this.subCursor == 1 || this.subCursor == 0) {
                  Effects.setBarLabels(84, 73);
               } else {
                  Effects.setBarLabels(72, 73);
               }

               if ((Game.keys & 0x8000) != 0) {
                  Game.playSound(4, false);
                  setState(6, 0);
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2));
                  Game.titleBar.setText(69, 0);
                  this.needsRedraw = true;
                  // The second position, on row subCursor, replaces the first.
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2) + 22 * this.subCursor);
               } else if ((Game.keys & 0x14020) != 0) {
                  Game.playSound(3, false);
                  // Saving to a used slot asks first (menuState 4, second choice preselected); an
                  // empty slot is written at once and the saved message follows. Loading is
                  // possible only from a valid slot.
                  if (this.subCursor == 0) {
                     if (Game.isValidSave(this.saveData[this.scrollTop])) {
                        this.menuState = 4;
                        this.listIndex = 1;
                     } else {
                        this.saveSlot(this.scrollTop);
                        this.menuState = 6;
                     }
                  } else if (Game.isValidSave(this.saveData[this.scrollTop])) {
                     this.menuState = 5;
                     this.listIndex = 1;
                  }
               } else if ((Game.keys & 0x404) != 0) {
                  Game.playSound(5, false);
                  if (this.scrollTop > 0) {
                     --this.scrollTop;
                  }
               } else if ((Game.keys & 0x900) != 0) {
                  Game.playSound(5, false);
                  if (this.scrollTop + 1 < 3) {
                     ++this.scrollTop;
                  }
               }
            } else if (this.menuState != 2 && this.menuState != 3 && this.menuState != 4 && this.menuState != 5) {
               if (this.menuState != 6 && this.menuState != 7) {
                  if (this.menuState == 8) {
                     // Start-up prompt of mode 1. While Game.pauseTicks is positive the first
                     // choice is forced. Choice 0 enters the system menu, and choice 1 calls
                     // Game.changeScene(0, false).
                     if (Game.pauseTicks > 0) {
                        this.listIndex = 0;
                     }

                     if ((Game.keys & 0x14020) != 0) {
                        Game.playSound(3, false);
                        if (this.listIndex == 0) {
                           this.menuState = 1;
                           setState(6, 0);
                        } else if (this.listIndex == 1) {
                           Game.changeScene(0, false);
                        }
                     } else if ((Game.keys & 0x404) != 0) {
                        Game.playSound(5, false);
                        if (this.listIndex > 0) {
                           --this.listIndex;
                        }
                     } else if ((Game.keys & 0x900) != 0) {
                        Game.playSound(5, false);
                        if (this.listIndex < 1) {
                           ++this.listIndex;
                        }
                     }
                  } else if (this.menuState == 10) {
                     Effects.setBarLabels(77, 73);
                     // Last page per tab; these values must match drawHelpPages.
                     int lastPage = 0;
                     if (this.scrollTop == 0) {
                        lastPage = 10;
                     } else if (this.scrollTop == 1) {
                        lastPage = 3;
                     } else if (this.scrollTop == 2) {
                        lastPage = 2;
                     } else if (this.scrollTop == 3) {
                        lastPage = 3;
                     } else if (this.scrollTop == 4) {
                        lastPage = 2;
                     }

                     // Backing out of help sets menuState 0, which sends the next tick to the
                     // system menu.
                     if ((Game.keys & 0x8000) != 0) {
                        this.menuState = 0;
                        this.scrollTop = 0;
                        this.listIndex = 0;
                        Effects.setBarLabels(72, 73);
                        Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
                        Game.titleBar.setText(69, 0);
                        Game.playSound(4, false);
                     } else if ((Game.keys & 0x2040) == 0 && (Game.keys & 0x10000) == 0) {
                        if ((Game.keys & 0x1010) != 0) {
                           Game.playSound(5, false);
                           --this.scrollTop;
                           this.listIndex = 0;
                           if (this.scrollTop < 0) {
                              this.scrollTop = 4;
                           }
                        } else if ((Game.keys & 0x900) != 0) {
                           Game.playSound(5, false);
                           ++this.listIndex;
                           if (this.listIndex > lastPage) {
                              this.listIndex = lastPage;
                           }
                        } else if ((Game.keys & 0x404) != 0) {
                           Game.playSound(5, false);
                           --this.listIndex;
                           if (this.listIndex < 0) {
                              this.listIndex = 0;
                           }
                        }
                     } else {
                        Game.playSound(5, false);
                        ++this.scrollTop;
                        this.listIndex = 0;
                        if (this.scrollTop > 4) {
                           this.scrollTop = 0;
                        }
                     }
                  }
               } else {
                  // Save or load message, with both labels set to 72 while shown. After a save,
                  // modes 0 and 2 return to the slot picker and mode 1 changes scene; after a
                  // load, the owning scene gets handleEvent(3, 2).
                  Effects.setBarLabels(72, 72);
                  if ((Game.keys & 0x4020) != 0) {
                     Effects.setBarLabels(84, 73);
                     Game.playSound(3, false);
                     if (this.menuState == 6) {
                        if (this.mode != 0 && this.mode != 2) {
                           if (this.mode == 1) {
                              Game.changeScene(0, false);
                           }
                        } else {
                           this.menuState = 1;
                        }
                     } else if (this.menuState == 7) {
                        scene.handleEvent(3, 2);
                     }
                  }
               }
            } else if (Game.pauseTicks > 0) {
               // Prompts 2 to 5: while Game.pauseTicks is positive the second choice is forced.
               // Backing out of prompts 4 and 5 returns to the slot picker; backing out of 2 and 3
               // goes to menuState 0.
               this.listIndex = 1;
            } else if ((Game.keys & 0x8000) != 0) {
               Game.playSound(4, false);
               Game.titleBar.setText(69, 0);
               if (this.menuState != 4 && this.menuState != 5) {
                  this.menuState = 0;
               } else {
                  this.menuState = 1;
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2) + 22 * this.subCursor);
            } else if ((Game.keys & 0x14020) != 0) {
               Game.playSound(3, false);
               // Choice 0 carries out the prompt: 2 resets resources and changes to scene 0 with
               // sound 25, 3 clears Game.running, 4 writes the slot, and 5 loads it.
               if (this.listIndex == 0) {
                  if (this.menuState == 2) {
                     // Releases the loaded event pack before running action 0.
                     ResourceIndex.reset();
                     Game.changeScene(0, false);
                     Game.playSound(25, false);
                  } else if (this.menuState == 3) {
                     Game.running = false;
                  } else if (this.menuState == 4) {
                     this.saveSlot(this.scrollTop);
                     this.menuState = 6;
                  } else if (this.menuState == 5) {
                     ResourceIndex.reset();
                     // Load order matters. The event pack is released, the save restored and
                     // applied, and then the current quest's event pack loaded.
                     Game.session.restore(this.saveData[this.scrollTop]);
                     Game.session.applySave();
                     ResourceIndex.loadLevel(Game.session.getCurrentQuest());
                     this.menuState = 7;
                  }
               } else {
                  if (this.menuState != 4 && this.menuState != 5) {
                     this.menuState = 0;
                  } else {
                     this.menuState = 1;
                  }

                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(152, 2), this.imageBank.getTileOffsetY(152, 2) + 22 * this.subCursor);
               }
            } else if ((Game.keys & 0x404) != 0) {
               Game.playSound(5, false);
               if (this.listIndex > 0) {
                  --this.listIndex;
               }
            } else if ((Game.keys & 0x900) != 0) {
               Game.playSound(5, false);
               if (this.listIndex < 1) {
                  ++this.listIndex;
               }
            }

            // The slot picker cursor steps 61 px per slot, the same spacing as drawSaveSlots;
            // prompts put it at tile 15 of frame 68.
            if (getState() == 8) {
               if (this.menuState == 1) {
                  this.cursorSprite.setPos(this.imageBank.getTileOffsetX(66, 8), this.imageBank.getTileOffsetY(66, 8) + 61 * this.scrollTop);
                  break;
               }

               if (this.menuState != 2 && this.menuState != 3 && this.menuState != 4 && this.menuState != 5 && this.menuState != 8) {
                  break;
               }

               this.cursorSprite.setPos(this.imageBank.getTileOffsetX(68, 15), this.imageBank.getTileOffsetY(68, 15) + 10 * this.listIndex);
            }
            break;
         case 9:
            // Only the back mask is handled here; it returns to the quest category menu.
            if (this.menuState == 0 && (Game.keys & 0x8000) != 0) {
               Game.playSound(4, false);
               this.needsRedraw = true;
               setState(3, 0);
            }
            break;
         default:
            break;
      }

      // The cursor's area is invalidated before and after its frame advances, so both the old and
      // the new image repaint. With multiSelect this is done at every party card position.
      if (this.multiSelect) {
         for(int member = 0; member < this.partyCount; ++member) {
            this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 10 + member * 30);
            this.cursorSprite.computeBounds();
            Limits.instance.invalidateScreenRect(this.cursorSprite.bounds);
         }

         this.cursorSprite.advanceFrame();

         for(int member = 0; member < this.partyCount; ++member) {
            this.cursorSprite.setPos(this.imageBank.getTileOffsetX(150, 2), this.imageBank.getTileOffsetY(150, 2) + 10 + member * 30);
            this.cursorSprite.computeBounds();
            Limits.instance.invalidateScreenRect(this.cursorSprite.bounds);
         }
      } else {
         Limits.instance.invalidateScreenRect(this.cursorSprite.bounds);
         this.cursorSprite.advanceFrame();
         this.cursorSprite.computeBounds();
         Limits.instance.invalidateScreenRect(this.cursorSprite.bounds);
      }

      // Portraits, arrows and the help sprite animate on every tick, whatever the state.
      if (this.portraits != null) {
         for(int i = 0; i < this.portraits.length; ++i) {
            if (this.portraits[i] != null) {
               this.portraits[i].advanceFrame();
               this.portraits[i].computeBounds();
            }
         }
      }

      for(int i = 0; i < this.upArrows.length; ++i) {
         this.upArrows[i].advanceFrame();
      }

      for(int i = 0; i < this.statArrows.length; ++i) {
         this.statArrows[i].advanceFrame();
      }

      for(int i = 0; i < this.scrollArrows.length; ++i) {
         this.scrollArrows[i].advanceFrame();
      }

      this.helpSprite.advanceFrame();
   }

   /**
    * Writes the current session to slot. beginSave runs first, then the snapshot replaces the
    * cached record so drawSaveSlots shows it without rereading. writeSave stores it under
    * SaveData, and the session is finally restored from that same snapshot.
    */
   private void saveSlot(int slot) {
      Game.session.beginSave();
      this.saveData[slot] = Game.session.snapshot();
      BattleScreen.writeSave("SaveData", this.saveData[slot], slot);
      Game.session.restore(this.saveData[slot]);
   }

   /**
    * Callback from the dialog opened on system row 3; only id 0 with result 0 is handled. It
    * returns to the system menu with its title and resets menuState. It also drops the dialog from
    * Game.screens and clears the field, so paintOver shows the cursor again.
    */
   public final void handleEvent(int id, int result) {
      if (id == 0 && result == 0) {
         setState(6, 0);
         Game.titleBar.setText(69, 0);
         this.menuState = 0;
         this.cursorIndex = 4;
         Game.screens.remove(this.dialog);
         this.dialog = null;
      }

   }

   /**
    * Changes the state and sets that state's soft-key labels; state 0 and state 6 variant 0 also
    * set the title strip's text (pages 74 and 69). variant only matters for states 1 and 6; state 6
    * variant 1 clears both labels. The whole screen is always marked dirty.
    */
   private static void setState(int state, int variant) {
      screenState = state;
      switch(state) {
         case 0:
            Game.titleBar.setText(74, 0);
            Effects.setBarLabels(84, 73);
            break;
         case 1:
            if (variant == 0) {
               Effects.setBarLabels(84, 73);
               break;
            }

            if (variant == 1) {
               Effects.setBarLabels(72, 73);
            }
            break;
         case 3:
            Effects.setBarLabels(84, 73);
            break;
         case 6:
            if (variant == 0) {
               Effects.setBarLabels(84, 73);
               Game.titleBar.setText(69, 0);
               break;
            }

            if (variant == 1) {
               Effects.setBarLabels(72, 72);
            }
            break;
         case 9:
            Effects.setBarLabels(72, 73);
            break;
         default:
            Effects.setBarLabels(72, 73);
            break;
      }

      Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
   }

   private static int getState() {
      return screenState;
   }
}
