/*
 * Drives the title flow as a per-tick state machine: update() reads the shared Game.keys masks,
 * changes the static state and submenu fields and moves the cursor sprite, while paint() draws
 * whatever the current state and submenu select. The constructor reads three save records, builds
 * sprites from the session sheet and unpacks intro, menu, icon, background and font data from the
 * "/MM" resource. Game.resourceFiles are preloaded one file per tick through the static loadIndex
 * across the intro, countdown and loading-bar states. Leaving the menu goes through
 * Game.changeScene, Game.running or the promo screen, and onStop drops the large references.
 */
import javax.microedition.lcdui.Image;

/**
 * Title scene state machine: update() advances the current state once per tick and paint() draws
 * it; the state and a few flags are static, so they survive between instances.
 */
public final class GameMenu extends BaseScene {
  /**
   * Counts from 0 to 20 and then wraps to 0, advanced once per tick in STATE_MENU.
   */
  private int blinkTimer;
  /**
   * Ticks left in STATE_START, so the countdown screen stays up for 80 update calls before the
   * first prompt opens.
   */
  private int countdown = 80;
  /** Icon drawn beside the promo entry. */
  private Image logoImage;
  private ImageBank uiSprites;
  /**
   * Static, so the background bank loaded here stays reachable after the scene that built it is
   * gone; its font table is handed to Game.font.
   */
  private static ImageBank bgSprites;
  private Sprite introSprite;
  private ImageBank sheet;
  private Sprite cursor;
  private Sprite pointer;
  private Sprite[] panels;
  private Sprite[] bottomSprites;
  /**
   * Static current state, so it keeps its value across instances; each constructor call resets it
   * to STATE_INIT or STATE_MENU.
   */
  private static int state;
  private static final int STATE_INIT = 0, STATE_START = 1, STATE_PLAY = 2, STATE_MANG = 3, 
      STATE_MENU = 4, STATE_SAVE = 5, STATE_MULTI = 6, STATE_QUEST = 7, STATE_SHOP = 8;
  /**
   * Main menu row from 0 to 8. Row 0 is the load entry and can be reached only when a save exists,
   * and row 8 only once extraUnlocked is set.
   */
  private int selection;
  /**
   * Shared by three lists: the exit prompt (0 or 1), the save slots (0 to 2) and quest select (0
   * to 7). Quest select starts from whatever value it already holds.
   */
  private int subSelection;
  private int extraPage;
  /**
   * Selects which panel of STATE_MENU is live: 0 is the main list, 1 exit confirmation, 2 extras
   * and 3 help. STATE_SAVE reuses it, with 0 for choosing a slot and 1 after a save has been
   * loaded.
   */
  private int subMenu;
  private int helpPage;
  /**
   * Counts ticks spent in STATE_MANG; paint uses it to blink a line of text.
   */
  private long titleTicks = 0;
  private int extraIndex;
  private boolean hasSaveData;
  /**
   * Static, so once the second key sequence is completed the extra menu row stays available to
   * later menu instances.
   */
  private static boolean extraUnlocked = false;
  /**
   * Raw record bytes for the three save slots. They are read once in the constructor and then
   * reused for validity checks, painting and restore.
   */
  private byte[][] saveSlots;
  private char[] textBuffer;
  private char[] versionChars;
  private byte[] dataBlob;
  /**
   * Static cursor into Game.resourceFiles, shared by the intro, countdown and loading-bar states
   * so that each file is read once and in order. The constructor resets it to 0.
   */
  private static int loadIndex = 0;
  public static boolean startRequested = false;
  private int idleCounter = 0;
  /**
   * Key masks that must arrive in this order, one matching tick per step, to complete the first
   * sequence; codeIndexA holds the next step to match.
   */
  private int[] codeSeqA = new int[] { 2, 256, 8, 16, 64, 2 };
  private int[] codeSeqB = new int[] { 262144, 2, 128, 512, 8 };
  private int codeIndexA = 0, codeIndexB = 0;

  /**
   * An entry of 0 plays the intro from STATE_INIT. Any other value loads the menu graphics at once
   * and opens STATE_MENU with its music.
   */
  GameMenu(int entry) {
    loadIndex = 0;
    this.textBuffer = new char[40];
    this.saveSlots = new byte[3][];

    // Check if save file exists.
    for (int slot = 0; slot < 3; ++slot) {
      this.saveSlots[slot] = BattleScreen.readRecord("SaveData", slot);
      if (Game.isValidSave(this.saveSlots[slot])) {
        this.hasSaveData = true;
      }
    }
    
    // Initialize sprites.
    this.sheet = Game.session.getSheet();
    this.cursor = new Sprite(this.sheet, 0, 0);
    this.cursor.setAnim(4);
    this.pointer = new Sprite(this.sheet, 0, 0);
    this.pointer.setAnim(13);
    this.panels = new Sprite[2];
    for (int index = 0; index < 2; ++index) {
      this.panels[index] = new Sprite(this.sheet, 0, 0);
    }
    this.panels[0].setAnim(8);
    this.panels[1].setAnim(7);
    this.bottomSprites = new Sprite[2];
    for (int index = 0; index < 2; ++index) {
      this.bottomSprites[index] = new Sprite(this.sheet, 0, 0);
    }
    this.bottomSprites[0].setAnim(12);
    this.bottomSprites[1].setAnim(11);

    // Kept as chars so that the first help page can copy the version straight into textBuffer.
    this.versionChars = GloftNNJA.instance.getAppProperty("MIDlet-Version").toCharArray();
    // Records in this blob are taken by index: 0 is the intro bank, 1 the menu bank, 2 the promo
    // icon, 3 the background bank and 4 its font table.
    this.dataBlob = BattleScreen.readResourceBytes("/MM");

    // Icon for the promo entry.
    if (!BattleScreen.hasRecordStore("igp19")) {
      byte[] iconData = BattleScreen.extractRecord(this.dataBlob, 2);
      this.logoImage = Image.createImage(iconData, 0, iconData.length);
    }
    
    // Initialize bg sprites.
    byte[] bankData = BattleScreen.extractRecord(this.dataBlob, 3);
    bgSprites = new ImageBank();
    bgSprites.load(bankData, 0);
    bankData = BattleScreen.extractRecord(this.dataBlob, 4);
    bgSprites.loadFontTable(bankData);
    Game.font.setFontImage(bgSprites);
    Game.font.setFontImage(bgSprites);
    Game.font.setFontImage(bgSprites);

    // Show the intro animation on first entry.
    if (entry == 0) {
      state = STATE_INIT;
      byte[] introData = BattleScreen.extractRecord(this.dataBlob, 0);
      ImageBank introBank = new ImageBank();
      introBank.load(introData, 0);
      this.introSprite = new Sprite(introBank, 88, 90);
      this.introSprite.setAnim(0);
    } else {
      // Returning to the menu: skip the intro.
      byte[] uiData = BattleScreen.extractRecord(this.dataBlob, 1);
      this.uiSprites = new ImageBank();
      this.uiSprites.load(uiData, 0);
      // Starts on the load entry when a save exists and on row 1 otherwise, because paint draws
      // row 0 only when there is save data.
      selection = this.hasSaveData ? 0 : 1;
      Game.playSound(25, false);
      state = STATE_MENU;
    }
  }

  /**
   * Releases the scene's large references so they can be collected, while the static bgSprites and
   * state are left as they are. The title bar gets the same -1 text call that the submenus make
   * when they close.
   */
  public final void onStop() {
    Game.titleBar.setText(-1, 0);
    this.uiSprites = null;
    this.introSprite = null;
    this.sheet = null;
    this.cursor = null;
    this.pointer = null;
    this.saveSlots = null;
    this.textBuffer = null;
    this.dataBlob = null;
  }

  /**
   * Runs one tick: only the switch case for the state at entry runs, handling input and
   * transitions, and then every live sprite advances one animation frame.
   */
  public final void update() {
    switch (state) {
      case STATE_INIT:
        // When the intro animation ends, its bank is freed and a collection is requested before
        // the menu bank is loaded, so both banks are not held at once.
        if (this.introSprite.isAnimDone()) {
          // Intro finished: load the menu graphics.
          this.introSprite = null;
          System.gc();

          byte[] uiData = BattleScreen.extractRecord(this.dataBlob, 1);
          this.uiSprites = new ImageBank();
          this.uiSprites.load(uiData, 0);
          // The first prompt starts on its second option; the cursor sits 10 pixels lower for each
          // row below tile 15 of frame 68.
          selection = 1;
          this.cursor.setPos(this.sheet.getTileOffsetX(68, 15), this.sheet.getTileOffsetY(68, 15) + 10 * selection);
          state = STATE_START;
          PromoScreen.init(GloftNNJA.instance, GloftNNJA.gameView, 176, 220);
        } else {
          // Preload resource files while the intro plays.
          if (loadIndex < 8) {
            BattleScreen.readResourceBytes("/" + Game.resourceFiles[loadIndex]);
            ++loadIndex;
          }
          // loadIndex rises by one per tick until it reaches 8, so it equals 7 on exactly one tick
          // and the sound setup runs only once, even though this branch repeats.
          if (loadIndex == 7) {
            Game.session.initSounds();
            Game.session.loadSound(3);
            Game.session.loadSound(4);
            Game.session.loadSound(5);
            Game.session.loadSound(2);
            Game.session.loadSound(25);
          }
        }
        break;
      case STATE_START:
        // Counts down from 80 and opens the prompt on the tick it reaches 0. Until then files 8 to
        // 15 keep preloading, one per tick.
        --this.countdown;
        if (this.countdown == 0) {
          state = STATE_PLAY;
          Game.titleBar.activate(true);
          Effects.setBarLabels(84, 72);
        } else {
          if (loadIndex < 16) {
            BattleScreen.readResourceBytes("/" + Game.resourceFiles[loadIndex]);
            ++loadIndex;
          }
        }
        break;
      case STATE_PLAY:
        // While Game.pauseTicks is positive, key input is ignored and the highlight is held on row
        // 1.
        if (Game.pauseTicks > 0) {
          selection = 1;
        } else if ((Game.keys & 81952) != 0) {
          // Row 0 turns sound on and row 1 turns it off, and then the title music is loaded and
          // started.
          Game.session.setSoundEnabled(selection == 0);
          Game.session.loadSound(25);
          Game.playSound(25, false);
          state = STATE_MANG;
        } else if ((Game.keys & 1028) != 0) {
          selection = 0;
        } else if ((Game.keys & 2304) != 0) {
          selection = 1;
        }
        // Update cursor position.
        this.cursor.setPos(this.sheet.getTileOffsetX(68, 15), this.sheet.getTileOffsetY(68, 15) + 10 * selection);
        break;
      case STATE_MANG:
        ++titleTicks;
        if (Game.pauseTicks > 0) {
          Game.playSound(25, false);
        } else {
          // The 16416 mask leaves this screen. The cursor is placed for the main list, but control
          // first passes through STATE_SHOP, which finishes preloading before the menu opens.
          if ((Game.keys & 16416) != 0) {
            selection = hasSaveData ? 0 : 1;
            this.cursor.setPos(this.sheet.getTileOffsetX(123, 3), this.sheet.getTileOffsetY(123, 3) + selection * 12);
            Game.titleBar.markDirty();
            state = STATE_SHOP;
            Game.session.stopSounds();
          }
        }
        break;
      case STATE_MENU:
        // While Game.pauseTicks is positive, only the current music is replayed (the help track
        // when subMenu is 3), and the exit prompt is reset to its second option.
        if (Game.pauseTicks > 0) {
          if (subMenu == 3) {
            Game.playSound(18, false);
          } else {
            Game.playSound(25, false);
          }

          if (subMenu == 1) {
            subSelection = 1;
          }
        } else if (subMenu == 0) {
          // When no other action happens, the title track is requested again every 20 ticks on the
          // main list.
          ++idleCounter;
          if (idleCounter == 20) {
            Game.playSound(25, false);
            idleCounter = 0;
          }

          Game.titleBar.activate(true);
          Effects.setBarLabels(84, 72);
          int previous = selection;
          // Mask 81952 confirms the highlighted row. The movement checks after this branch read
          // Game.pressed rather than Game.keys.
          if ((Game.keys & 81952) != 0) {
            Game.playSound(3, false);

            switch (selection) {
              case 0:
                // Load game.
                subSelection = 0;
                // The slot cursor moves 61 pixels per slot below tile 8 of frame 66, starting at
                // slot 0.
                this.cursor.setPos(this.sheet.getTileOffsetX(66, 8) + 0, this.sheet.getTileOffsetY(66, 8) + 61 * subSelection);
                Game.titleBar.setText(148, 0);
                state = STATE_SAVE;
                break;
              case 1:
                // Rows 1 and 2 both start a new game and switch to scene 1; only row 1 raises the
                // static startRequested flag.
                GameMenu.startRequested = true;
                Game.session.newGame(false);
                Game.changeScene(1, true);
                Game.session.stopSounds();
                break;
              case 2:
                Game.session.newGame(false);
                Game.changeScene(1, true);
                Game.session.stopSounds();
                break;
              case 3:
                // Promo screen.
                if (this.logoImage != null) {
                  this.logoImage = null;
                }

                Game.session.stopSounds();
                char[] title = new char[10];
                // copyPageChars fills the 10-char buffer and returns how many chars it wrote, so
                // only that prefix becomes the promo title.
                PromoScreen.open(String.valueOf(title, 0, Game.font.copyPageChars(187, title, 0)), 0);
                state = STATE_MULTI;
                Game.promoActive = true;
                break;
              case 4:
                // Sound on/off.
                if (Game.session.isSoundEnabled()) {
                  Game.session.setSoundEnabled(false);
                } else {
                  Game.session.setSoundEnabled(true);
                  Game.playSound(25, true);
                }
                break;
              case 5:
                // Extras.
                this.extraIndex = 0;
                this.extraPage = 0;
                this.subMenu = 2;
                Game.titleBar.setText(155, 0);
                Effects.setBarLabels(77, 73);
                break;
              case 6:
                // Help pages.
                this.helpPage = 0;
                this.subMenu = 3;
                Game.titleBar.setText(185, 0);
                Effects.setBarLabels(72, 73);
                Game.session.loadSound(18);
                Game.playSound(18, true);
                break;
              case 7:
                // Exit confirmation.
                Effects.setBarLabels(84, 73);
                Game.titleBar.markDirty();
                // subSelection 1 highlights the second option, so a confirm pressed straight away
                // returns to the list instead of ending the game.
                subSelection = 1;
                this.subMenu = 1;
                break;
              // Row 8 can be reached only after the second key sequence has set extraUnlocked.
              case 8:
                // Quest select.
                Game.session.stopSounds();
                state = STATE_QUEST;
                break;
            }
          } else if ((Game.pressed & 1028) != 0) {
            // Up pressed.
            int firstRow = this.hasSaveData ? 0 : 1;
            // Up stops at row 0 with save data and at row 1 without. Row 3 is skipped when the
            // promo is unavailable, so moving up from 4 lands on 2.
            if (selection - 1 >= firstRow) {
              --selection;
            }

            if (selection == 3) {
              if (!PromoScreen.isAvailable()) {
                --selection;
              }
            }
          } else if ((Game.pressed & 2304) != 0) {
            // Down pressed.
            int extraRows = extraUnlocked ? 1 : 0;
            if (selection + 1 < extraRows + 8) {
              ++selection;
            }

            if (selection == 3) {
              if (!PromoScreen.isAvailable()) {
                ++selection;
              }
            }
          }

          if (previous != selection) {
            Game.playSound(5, false);
          }
        } else if (this.subMenu == 1) {
          // Mask 32768 always cancels. Mask 65536 or 16416 acts on the highlight: option 0 stops
          // sound and clears Game.running, and option 1 returns to the list.
          int previous = this.subSelection;
          if ((Game.keys & 32768) != 0) {
            Game.playSound(4, false);
            Effects.setBarLabels(72, 72);
            this.subMenu = 0;
          } else if ((Game.keys & 65536) != 0 || (Game.keys & 16416) != 0) {
            if (this.subSelection == 0) {
              Game.session.stopSounds();
              Game.running = false;
            } else {
              Game.playSound(4, false);
              Effects.setBarLabels(72, 72);
              this.subMenu = 0;
            }
          } else if ((Game.keys & 1028) != 0) {
            this.subSelection = 0;
          } else if ((Game.keys & 2304) != 0) {
            this.subSelection = 1;
          }

          if (previous != this.subSelection) {
            Game.playSound(5, false);
          }
        } else if (subMenu == 2) {
          // Extras menu.
          int maxIndex = 0;
          if (this.extraPage == 0) {
            maxIndex = 10;
          } else if (this.extraPage == 1) {
            maxIndex = 3;
          } else if (this.extraPage == 2) {
            maxIndex = 2;
          } else if (this.extraPage == 3) {
            maxIndex = 3;
          } else if (this.extraPage == 4) {
            maxIndex = 2;
          }

          if ((Game.keys & 32768) != 0) {
            subMenu = 0;
            Game.titleBar.setText(-1, 0);
            Effects.setBarLabels(72, 72);
            Game.playSound(4, false);
          } else if ((Game.keys & 8256) != 0 || (Game.keys & 65536) != 0) {
            Game.playSound(5, false);
            ++this.extraPage;
            this.extraIndex = 0;
            if (this.extraPage > 4) {
              this.extraPage = 0;
            }
          } else if ((Game.keys & 4112) != 0) {
            Game.playSound(5, false);
            --this.extraPage;
            this.extraIndex = 0;
            if (this.extraPage < 0) {
              this.extraPage = 4;
            }
          } else if ((Game.keys & 2304) != 0) {
            Game.playSound(5, false);
            ++this.extraIndex;
            if (this.extraIndex > maxIndex) {
              this.extraIndex = maxIndex;
            }
          } else if ((Game.keys & 1028) != 0) {
            Game.playSound(5, false);
            --this.extraIndex;
            if (this.extraIndex < 0) {
              this.extraIndex = 0;
            }
          }
        } else if (subMenu == 3) {
          // Help pages.
          if ((Game.keys & 32768) != 0) {
            subMenu = 0;
            Game.titleBar.setText(-1, 0);
            Effects.setBarLabels(72, 72);
            Game.session.stopSounds();
          } else if ((Game.keys & 8256) != 0) {
            // Help pages wrap over 0 to 9, so going back from page 0 shows page 9.
            Game.playSound(5, false);
            ++this.helpPage;
            if (this.helpPage > 9) {
              this.helpPage = 0;
            }
          } else if ((Game.keys & 4112) != 0) {
            Game.playSound(5, false);
            --this.helpPage;
            if (this.helpPage < 0) {
              this.helpPage = 9;
            }
          }
        }

        if (state == STATE_MENU) {
          if (subMenu == 0) {
            int row;
            // Skip the promo row when it is hidden.
            if (selection > 3 && !PromoScreen.isAvailable()) {
              row = selection - 1;
            } else {
              row = this.selection;
            }

            this.cursor.setPos(this.sheet.getTileOffsetX(123, 3), this.sheet.getTileOffsetY(123, 3) + 12 * row);
          } else {
            // Move cursor in submenu.
            if (subMenu == 1) {
              // Exit prompt options sit 44 pixels below the top of the list and 10 pixels apart.
              this.cursor.setPos(this.sheet.getTileOffsetX(123, 3), this.sheet.getTileOffsetY(123, 3) + 10 * subSelection + 44);
            }
          }
        }
        
        // Cheat code input.
        if (!Game.needsRedraw) {
          // Each tick whose keys hit the next mask of a sequence advances that sequence. Any other
          // non-zero key state resets it to the start, and ticks with no keys leave the progress
          // as it is.
          if ((Game.keys & codeSeqA[codeIndexA]) != 0) {
            ++codeIndexA;
            if (codeIndexA >= codeSeqA.length) {
              // Completing the first sequence sets Game.needsRedraw, which also stops both
              // sequences from being checked while it stays set, and plays sound 2.
              Game.needsRedraw = true;
              Game.session.stopSounds();
              Game.playSound(2, false);
            }
          } else {
            if (Game.keys != 0) {
              codeIndexA = 0;
            }
          }

          if ((Game.keys & codeSeqB[codeIndexB]) != 0) {
            ++codeIndexB;
            if (codeIndexB >= codeSeqB.length) {
              // Completing the second sequence unlocks menu row 8 and also sets needsRedraw.
              Game.needsRedraw = true;
              extraUnlocked = true;
            }
          } else {
            if (Game.keys != 0) {
              codeIndexB = 0;
            }
          }
        }

        ++this.blinkTimer;
        if (this.blinkTimer > 20) {
          this.blinkTimer = 0;
        }
        break;
      case STATE_SAVE:
        if (this.subMenu == 0) {
          // The bar labels follow whether the highlighted slot holds a valid save.
          if (Game.isValidSave(this.saveSlots[subSelection])) {
            Effects.setBarLabels(84, 73);
          } else {
            Effects.setBarLabels(72, 73);
          }

          int previous = this.subSelection;
          if ((Game.keys & 32768) != 0) {
            Game.playSound(4, false);
            Effects.setBarLabels(72, 72);
            Game.titleBar.setText(-1, 0);
            this.cursor.setPos(this.sheet.getTileOffsetX(123, 3), this.sheet.getTileOffsetY(123, 3) + 12 * this.selection);
            state = STATE_MENU;
            // -32769 has every bit set except 32768, so this removes that key from Game.keys for
            // any code that reads it after this call.
            Game.keys &= -32769;
          } else if ((Game.keys & 81952) != 0) {
            // Confirm is ignored on an invalid slot. A valid slot is restored into the session and
            // applied, and its current quest level is loaded before the loaded notice shows.
            if (Game.isValidSave(this.saveSlots[this.subSelection])) {
              Game.playSound(3, false);
              Game.session.restore(this.saveSlots[this.subSelection]);
              Game.session.applySave();
              ResourceIndex.loadLevel(Game.session.getCurrentQuest());
              this.subMenu = 1;
            }
          } else if ((Game.keys & 2304) != 0) {
            if (this.subSelection + 1 < 3) {
              ++this.subSelection;
            }
          } else if ((Game.keys & 1028) != 0) {
            if (this.subSelection > 0) {
              --this.subSelection;
            }
          }

          if (previous != this.subSelection) {
            Game.playSound(5, false);
          }
        } else if (this.subMenu == 1) {
          Effects.setBarLabels(72, 72);
          // Only after the loaded notice is shown does mask 16416 enter scene 1.
          if ((Game.keys & 16416) != 0) {
            Game.playSound(3, false);
            Game.changeScene(1, false);
            Game.session.stopSounds();
          }
        }

        // The guard keeps the slot cursor from overwriting the main-list position that cancel has
        // just set.
        if (state == STATE_SAVE) {
          this.cursor.setPos(this.sheet.getTileOffsetX(66, 8), this.sheet.getTileOffsetY(66, 8) + 61 * this.subSelection);
        }
        break;
      case STATE_MULTI: {
        // Translates Game.keys masks into the promo screen's key codes. Later checks override
        // earlier ones, so when several masks are held the last match wins; for example, 81952
        // beats the up and down masks.
        int key = 0;
        if ((Game.keys & 1028) != 0) {
          key = 21;
        }

        if ((Game.keys & 2304) != 0) {
          key = 22;
        }

        if ((Game.keys & 4112) != 0) {
          key = 23;
        }

        if ((Game.keys & 8256) != 0) {
          key = 24;
        }

        if ((Game.keys & 32768) != 0) {
          key = 26;
        }

        if ((Game.keys & 81952) != 0) {
          key = 25;
        }

        // When PromoScreen.update returns true, the menu, music and title bar are restored and
        // promoActive is cleared.
        if (PromoScreen.update(key)) {
          // Go back to menu.
          Game.playSound(25, false);
          state = STATE_MENU;
          Game.titleBar.markDirty();
          Game.promoActive = false;
        }
        break;
      }
      case STATE_QUEST:
        if ((Game.keys & 1028) != 0) {
          if (subSelection > 0) {
            subSelection--;
          }
        } else if ((Game.keys & 2304) != 0) {
          if (subSelection < 7) {
            subSelection++;
          }
        } else if ((Game.keys & 16416) != 0) {
          // Quest rows 0 to 7 start a new game with ids 100 to 107.
          Game.session.newGame(false, 100 + subSelection);
          Game.changeScene(1, true);
        }
        break;
      case STATE_SHOP:
        // Reads the files not yet preloaded, one per tick, and then opens the main menu; the paint
        // case for this state draws the progress.
        if (loadIndex < Game.resourceFiles.length) {
          BattleScreen.readResourceBytes("/" + Game.resourceFiles[loadIndex]);
          ++loadIndex;
        } else {
          state = STATE_MENU;
          Game.titleBar.markDirty();
        }
        break;
    }

    // Each live sprite advances one frame per tick. The intro sprite is null once the intro has
    // ended, and the cursor and pointer are null after onStop.
    if (this.introSprite != null) {
      this.introSprite.advanceFrame();
    }

    if (this.cursor != null) {
      this.cursor.advanceFrame();
    }

    if (this.pointer != null) {
      this.pointer.advanceFrame();
    }

    int index;
    for (index = 0; index < this.panels.length; ++index) {
      this.panels[index].advanceFrame();
    }

    for (index = 0; index < this.bottomSprites.length; ++index) {
      this.bottomSprites[index].advanceFrame();
    }
  }

  /**
   * Draws the two-option prompt panel with the highlight bar on row 0 or 1, 10 pixels apart. The
   * heading depends on state, so the sound prompt and the exit prompt share this method.
   */
  private void drawDialog(int row) {
    this.sheet.paintFrame(68, 0, 0, 0);
    this.sheet.paintFrame(58, this.sheet.getTileOffsetX(68, 3) - this.sheet.getFrameWidth(58) / 2, this.sheet.getTileOffsetY(68, 3) + 10 * row, 0);

    // The title text depends on which prompt is shown.
    int titleText;
    if (state == STATE_PLAY) {
      titleText = 175;
    } else {
      titleText = 176;
    }

    Game.font.drawPageAligned(titleText, this.sheet.getTileOffsetX(68, 2), this.sheet.getTileOffsetY(68, 2), 0, 1);
    Game.font.drawPageAligned(49, this.sheet.getTileOffsetX(68, 3), this.sheet.getTileOffsetY(68, 3), 0, 1);
    Game.font.drawPageAligned(50, this.sheet.getTileOffsetX(68, 3), this.sheet.getTileOffsetY(68, 3) + 10, 0, 1);
  }

  /**
   * Draws the screen for the current state and then the cursor, so the cursor sits above the
   * panels.
   */
  public final void paint() {
    switch (state) {
      case STATE_INIT:
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 220);
        this.introSprite.draw(Game.graphics);
        break;
      case STATE_START:
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 220);
        Game.font.drawPageAligned(337, 88, 50, 5, 1);
        break;
      case STATE_PLAY:
        // Background.
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 200);
        drawDialog(selection);
        break;
      case STATE_MANG:
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 220);
        this.uiSprites.paintFrame(0, 88, 90, 0);
        Game.font.drawPageAligned(344, 88, 188, 5, 1);

        // The text is drawn on 10 of every 20 ticks, when the remainder is 10 to 19.
        if (titleTicks % 20 > 9) {
          Game.font.drawPageAligned(189, 88, 175, 5, 1);
        }
        break;
      case STATE_MENU:
        // The menu panels are clipped to 200 rows starting at -20, and the clip is widened back to
        // the full 220 rows at the end of this case.
        Game.graphics.setClip(0, -20, 176, 200);
        if (subMenu == 0) {
          // Main menu background.
          Game.graphics.setColor(0);
          Game.graphics.fillRect(0, -20, 176, 220);
          // Menu choices
          int top = this.sheet.getTileOffsetY(123, 0);
          this.uiSprites.paintFrame(0, 88, 90, 0);
          this.sheet.paintFrame(123, 0, 0, 0);
          // The highlight bar uses the same row shift as the cursor when the promo row is hidden.
          this.sheet.paintFrame(58, this.sheet.getTileOffsetX(123, 1), top + 12 * (selection > 3 && !PromoScreen.isAvailable() ? selection - 1 : selection), 0);
          int firstRow = hasSaveData ? 0 : 1;
          // Rows 0 to 2 use text pages 180 to 182. Row 0 is skipped when there is no save data,
          // matching the lowest row the cursor can reach.
          for (int row = firstRow; row < 3; ++row) {
            Game.font.drawPageAligned(row + 180, 88, top + 12 * row, 0, 1);
          }

          if (PromoScreen.isAvailable()) {
            Game.font.drawPageAligned(183, 88, top + 36, 1, 1);
          } else {
            // Without the promo row, every later entry moves up by 12 so that the rows below leave
            // no gap.
            top -= 12;
          }

          if (extraUnlocked) {
            Game.font.drawPageAligned(188, 88, top + 96, 1, 1);
          }

          // The sound row is built in textBuffer from three text pages, the last chosen by the
          // current sound setting; each copy returns its length, which places the next one.
          int length = Game.font.copyPageChars(149, this.textBuffer, 0);
          length += Game.font.copyPageChars(43, this.textBuffer, length);
          length += Game.font.copyPageChars(Game.session.isSoundEnabled() ? 47 : 48, this.textBuffer, length);
          Game.font.drawChars(this.textBuffer, 0, length, 88, top + 48, 0, 1);
          Game.font.drawPageAligned(155, 88, top + 60, 0, 1);
          Game.font.drawPageAligned(185, 88, top + 72, 0, 1);
          Game.font.drawPageAligned(186, 88, top + 84, 0, 1);
          if (PromoScreen.isAvailable() && this.logoImage != null) {
            PromoScreen.drawImage(Game.graphics, this.logoImage, this.sheet.getTileOffsetX(123, 2), top + 36, 0);
          }
        } else if (subMenu == 1) {
          Game.graphics.setColor(0);
          Game.graphics.fillRect(0, -20, 176, 200);
          drawDialog(subSelection);
        } else if (this.subMenu == 2) {
          // Drawing the extras is passed on to GameScreen, together with the page, the item index
          // and both sprite pairs.
          GameScreen.drawHelpPages(this.extraPage, this.extraIndex, this.panels, this.bottomSprites);
        } else if (this.subMenu == 3) {
          int page = this.helpPage;
          ImageBank helpSheet = Game.session.getSheet();
          helpSheet.paintFrame(67, 0, 0, 0);
          Game.font.drawPageAligned(308, 88, helpSheet.getTileOffsetY(67, 0), 0, 1);
          if (page == 0) {
            // First page shows the version.
            int length = Game.font.copyPageChars(309, this.textBuffer, 0);
            length += TextUtil.fillSpace(1, this.textBuffer, length);
            System.arraycopy(this.versionChars, 0, this.textBuffer, length, this.versionChars.length);
            length += this.versionChars.length;
            Game.font.drawChars(this.textBuffer, 0, length, 88, helpSheet.getTileOffsetY(67, 1) - -27, 0, 1);
            Game.font.drawPageWrapped(310, 88, helpSheet.getTileOffsetY(67, 1) + 12 - -27, 0, 1);
            Game.font.drawPageWrapped(311, 88, helpSheet.getTileOffsetY(67, 1) + 12 + 24 + 16 - -27, 0, 1);
          } else {
            Game.font.drawPageWrapped(page + 311, 88, helpSheet.getTileOffsetY(67, 1) + 70, 0, 3);
          }

          this.panels[0].drawAt(Game.graphics, -10, -6);
          this.panels[1].drawAt(Game.graphics, -156 - 10, -6);
        }

        Game.graphics.setClip(0, 0, 176, 220);
        break;
      case STATE_SAVE:
        GameScreen.drawSaveSlots(this.saveSlots);
        if (this.subMenu == 1) {
          this.sheet.paintFrame(68, 0, 0, 0);

          int length = Game.font.copyPageChars(54, this.textBuffer, 0);
          length += TextUtil.fillSpace(1, this.textBuffer, length);
          // 49 is the code for '1', so slots 0 to 2 are shown as 1 to 3 inside the loaded message.
          length += TextUtil.putChar((char) (49 + subSelection), this.textBuffer, length);
          length += Game.font.copyPageChars(170, this.textBuffer, length);
          Game.font.drawChars(this.textBuffer, 0, length, 88, this.sheet.getTileOffsetY(68, 2), 0, 1);
          pointer.drawAt(Game.graphics, -this.sheet.getTileOffsetX(68, 4), -this.sheet.getTileOffsetY(68, 4));
        }

        break;
      case STATE_MULTI:
        // Undoing the current translation lets the promo screen paint from the screen origin; the
        // translation is then set to (0, 20) for the code that follows.
        Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
        PromoScreen.paint(Game.graphics);
        Game.graphics.translate(0, 20);
        break;
      case STATE_QUEST: {
        Game.graphics.setClip(0, -20, 176, 220);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 220);

        String text = "Main quest ";
        Game.graphics.setClip(0, -20, 176, 220);
        // Eight fixed labels, 10 pixels apart starting at y 10, match the range 0 to 7 of
        // subSelection, and the filled block marks the chosen row.
        for (int index = 0; index < 8; index++) {
          String label = text + index;
          Game.font.drawChars(label.toCharArray(), 0, label.length(), 88, 10 + index * 10, 3, 1);
        }
        Game.graphics.setColor(255);
        Game.graphics.fillRect(44, 10 + 10 * subSelection, 20, 10);
        break;
      }
      case STATE_SHOP:
        // Loading bar.
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, -20, 176, 220);
        Game.graphics.setColor(237, 209, 52);
        Game.graphics.fillRect(10, 126, 156, 12);
        Game.graphics.setColor(16711680);
        // The bar width is 154 times the number of files loaded past index 10, divided by the
        // number of files past 10. For example, if there were 26 files and loadIndex were 16, the
        // width would be 154*6/16 = 57.
        Game.graphics.fillRect(11, 127, 154 * (loadIndex - 10) / (Game.resourceFiles.length - 10), 10);
        break;
    }

    // The cursor is shown on the first prompt, on the main list and exit prompt, and on the slot
    // list before a save is loaded.
    if (state == STATE_PLAY || state == STATE_MENU && this.subMenu != 2 && this.subMenu != 3 || state == STATE_SAVE && this.subMenu == 0) {
      this.cursor.draw(Game.graphics);
    }
  }

  /**
   * Draws nothing over the scene. Input reaches this scene through Game.keys in update, not
   * through handleEvent.
   */
  public final void paintOver() {
  }

  public final void handleEvent(int keyCode, int keyState) {
  }
}
