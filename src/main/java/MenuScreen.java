/**
 * Runs a three-level menu over the sheet loaded from "/MB" and the session's HUD sheet. The
 * constructor places option marker 0 at a fixed part and markers 1 and 2 at parts picked from the
 * main and sub quest icons. update moves the cursor and reads keys in state 0 (options), 1 (a
 * two-entry sub-menu) or 2 (the quest panel), passing choices to scene.handleEvent with code 4.
 * paint draws the background layers, the markers, the highlighted option's label and the current
 * state's panel. No menu key is read until a confirm key sets bit 0 of the static hintFlags.
 */
public final class MenuScreen extends BaseScene {
    private int mode;
    /**
     * 0 while picking an option, 1 in the sub-menu, 2 in the quest panel.
     */
    private int state;
    /**
     * Highlighted option, kept in 0 to 2 and skipping options whose quest is absent.
     */
    private int cursor;
    /**
     * Sub-menu entry: 0 sends event argument 2 and 3 sends 3; update turns any other value into 0
     * while the sub-menu is open.
     */
    private int subState;
    /**
     * 0 for the main-quest column, 1 for the sub-quest column, set from cursor - 1.
     */
    private int selectedCol;
    /**
     * Part row of the main quest marker, -1 when there is no main quest.
     */
    private int selectedRow;
    /**
     * Part row of the sub quest marker, -1 when there is no sub quest.
     */
    private int lastRow;
    private Sprite cursorSprite;
    private Sprite hintSprite;
    private Sprite[] optionSprites;
    private Sprite[] pointerSprites;
    private int[] spriteX;
    private int[] spriteY;
    private ImageBank map;
    private ImageBank hudMap;
    /**
     * Maps a marker row to its part index in frame 12 of the sheet.
     */
    private static final int[] PART_ORDER = {0, 1, 2, 3, 4, 8, 5, 7, 6};
    /**
     * Bit 0 is set by the first confirm key and, being static, keeps the hint dismissed for later
     * menus.
     */
    static int hintFlags = 0;

    MenuScreen(int mode) {
        this.mode = mode;

        // Load the menu sprite sheet.
        byte[] sheetRaw = BattleScreen.readResourceBytes("/MB");
        map = new ImageBank();
        map.load(sheetRaw, 0);

        // Create pointer sprites.
        pointerSprites = new Sprite[3];
        for (int i = 0; i < pointerSprites.length; i++)
            pointerSprites[i] = new Sprite(map, 0, 0);
        pointerSprites[0].setAnim(3);
        pointerSprites[1].setAnim(7);
        pointerSprites[2].setAnim(9);

        // Create option sprites.
        optionSprites = new Sprite[4];
        for (int i = 0; i < optionSprites.length; i++) {
            optionSprites[i] = new Sprite(map, 0, 0);
            optionSprites[i].setAnim(8);
        }

        // Resolve sprite positions from key order.
        spriteX = new int[9];
        spriteY = new int[9];
        for (int i = 0; i < spriteX.length; i++) {
            spriteX[i] = map.getTileOffsetX(12, PART_ORDER[i]);
            // Part origins are lifted by 27 pixels, matching the -20 vertical offset used for
            // background frames in paint plus a further 7.
            spriteY[i] = map.getTileOffsetY(12, PART_ORDER[i]) - 20 - 7;
        }

        // Load the HUD overlay.
        hudMap = Game.session.getSheet();
        cursorSprite = new Sprite(hudMap, 0, 0);
        cursorSprite.setAnim(4);
        hintSprite = new Sprite(hudMap, 0, 0);
        hintSprite.setAnim(13);

        cursor = 0;

        // Initial sub-menu selection depends on the current map group.
        int mapGroup = EventScene.instance.getMapGroup();
        // Map group 1 starts the sub-menu on entry 0 and group 2 on entry 3; every other group
        // gets 2.
        if (1 <= mapGroup && mapGroup < 2) {
            subState = 0;
        } else if (2 <= mapGroup && mapGroup < 3) {
            subState = 3;
        } else if (3 <= mapGroup && mapGroup < 1) {
            state = 0;
            cursor = 3;
        } else if (1 <= mapGroup && mapGroup < 1) {
            subState = 1;
        } else {
            subState = 2;
        }

        optionSprites[0].setPos(spriteX[0], spriteY[0]);
        lastRow = -1;
        selectedRow = -1;

        int firstSlot = Game.session.getMainQuest();
        if (firstSlot >= 0) {
            int textId = Game.questTable.getIcon(firstSlot);
            // Icon ids start at 126 for row 1, so icon 130 gives row 5, drawn at part
            // PART_ORDER[5] = 8; paint's badgeId turns the row back into the icon id for the label
            // page.
            selectedRow = textId - 126 + 1;
            optionSprites[1].setPos(spriteX[selectedRow], spriteY[selectedRow]);
        }

        int secondSlot = Game.session.getSubQuest();
        if (secondSlot >= 0) {
            int textId = Game.questTable.getIcon(secondSlot);
            lastRow = textId - 126 + 1;
            // When both quests share a row, the sub quest marker is moved 21 pixels down so both
            // stay visible.
            if (lastRow == selectedRow)
                optionSprites[2].setPos(spriteX[lastRow], spriteY[lastRow] + 21);
            else
                optionSprites[2].setPos(spriteX[lastRow], spriteY[lastRow]);
        }

        // Title text 86 stays up while the menu is open; onStop resets it.
        Game.titleBar.setText(86, 0);
    }

    public final int getMode() {
        return mode;
    }

    public final void onShow() {}

    public final void onResize(int width, int height) {}

    // Places the cursor for the current state, animates the sprites and handles key input.
    public final void update() {
        int x, y;

        if (state == 0) {
            x = optionSprites[cursor].getX();
            y = optionSprites[cursor].getY();
            cursorSprite.setPos(x - 4, y + 8);
        } else if (state == 1) {
            int subIdx = subState;
            // Only entries 0 and 3 are valid, at y 90 and 100; any other subState is reset to 0
            // after its own row has been used for this frame.
            if (subState == 0)
                subIdx = 1;
            else if (subState == 3)
                subIdx = 2;
            else
                subState = 0;
            cursorSprite.setPos(120, 80 + subIdx * 10);
        } else if (state == 2) {
            x = hudMap.getTileOffsetX(63, 0);
            y = hudMap.getTileOffsetY(63, 0);
            int y2 = hudMap.getTileOffsetY(63, 11);
            // The cursor goes to part 0 or part 11 of HUD frame 63 for the main or the sub column.
            cursorSprite.setPos(x, selectedCol == 0 ? y : y2);
        }

        for (int k = 0; k < pointerSprites.length; k++)
            pointerSprites[k].advanceFrame();
        for (int k = 0; k < optionSprites.length; k++)
            optionSprites[k].advanceFrame();
        cursorSprite.advanceFrame();

        // Bit 0 of hintFlags gates input: until a confirm key sets it, only the hint overlay
        // animates and no menu keys are read. Being static, the bit survives into later instances.
        if ((hintFlags & 1) == 0) {
            hintSprite.advanceFrame();
            if ((Game.keys & 0x4020) != 0) {
                Effects.setBarLabels(84, 73);
                hintFlags |= 1;
            }
        } else if (state == 0) {
            // Main menu navigation.
            if ((Game.keys & 0x8000) != 0) {
                // The 0x8000 key in the options state sends event 4 with argument 0.
                scene.handleEvent(4, 0);
                Game.playSound(4, false);
            } else if ((Game.keys & 0x4020) != 0 || (Game.keys & 0x10000) != 0) {
                // Option 0 opens the sub-menu; options 1 and 2 open the quest panel on column
                // cursor - 1, with both quest scroll positions set to -1000.
                if (cursor == 0) {
                    state = 1;
                    Game.playSound(3, false);
                } else if (cursor == 1 || cursor == 2) {
                    state = 2;
                    selectedCol = cursor - 1;
                    GameScreen.mainQuestScroll = -1000;
                    GameScreen.subQuestScroll = -1000;
                    Game.playSound(3, false);
                }
            } else if ((Game.keys & 0x1010) != 0 || (Game.keys & 0x404) != 0) {
                // Moving up wraps 0 to 2 and skips options with no quest: with no sub quest, 0
                // goes to 1, and with neither quest it stays at 0.
                cursor--;
                if (cursor < 0) cursor = 3;
                if (cursor == 3) cursor = 2;
                if (cursor == 2 && lastRow < 0) cursor--;
                if (cursor == 1 && selectedRow < 0) cursor = 0;
                Game.playSound(5, false);
            }
            else if ((Game.keys & 0x2040) != 0 || (Game.keys & 0x900) != 0) {
                // Moving down skips missing quests the same way and wraps 3 to 0; from 0 with only
                // a sub quest it lands on 2.
                cursor++;
                if (cursor > 3) cursor = 0;
                if (cursor == 1 && selectedRow < 0) cursor++;
                if (cursor == 2 && lastRow < 0) cursor++;
                if (cursor == 3) cursor = 0;
                Game.playSound(5, false);
            }
        } else if (state == 1) {
            // Sub-menu navigation.
            if ((Game.keys & 0x8000) != 0) {
                state = 0;
            } else if ((Game.keys & 0x4020) != 0 || (Game.keys & 0x10000) != 0) {
                int sel = subState == 0 ? 1 : 2;
                scene.handleEvent(4, sel + 1);
            } else if ((Game.keys & 0x404) != 0) {
                // Both of these key groups toggle between entries 0 and 3; the remaining group
                // returns to the options state.
                if (subState == 0)
                    subState = 3;
                else
                    subState = 0;
            }
            else if ((Game.keys & 0x900) != 0) {
                if (subState == 0)
                    subState = 3;
                else
                    subState = 0;
            }
            else if ((Game.keys & 0x1010) != 0 || (Game.keys & 0x2040) != 0)
                state = 0;
        } else if (state == 2) {
            // Slot selection view.
            if ((Game.keys & 0x8000) != 0)
                state = 0;
            else if (((selectedCol == 0 && Game.session.getMainQuest() >= 0)
                    || (selectedCol == 1 && Game.session.getSubQuest() >= 0))
                    && ((Game.keys & 0x4020) != 0 || (Game.keys & 0x10000) != 0)) {
                // Reached only when the chosen column has a quest, sending 100 for the main quest
                // and 101 for the sub quest.
                scene.handleEvent(4, selectedCol + 100);
                Game.playSound(3, false);
            }
        }
    }

    public final void paint() {
        // Background layers.
        map.paintFrame(0, 0, -20, 0);
        map.paintFrame(1, 0, -20, 0);
        pointerSprites[0].drawAt(Game.graphics, 0, 20);
        map.paintFrame(3, 0, -20, 0);

        int firstSlot = Game.session.getMainQuest();
        // Frame 4 shows when there is no main quest or its id is 106 or more, frame 5 when there
        // is none or it is 107 or more; main quest 106 draws 4 but not 5.
        if (firstSlot < 0 || firstSlot >= 106)
            map.paintFrame(4, 0, -20, 0);
        if (firstSlot < 0 || firstSlot >= 107)
            map.paintFrame(5, 0, -20, 0);

        pointerSprites[1].drawAt(Game.graphics, 0, 20);

        optionSprites[0].draw(Game.graphics);
        int cx = optionSprites[0].getX();
        int cy = optionSprites[0].getY();
        map.paintFrame(22, cx, cy, 0);

        if (selectedRow >= 0) {
            optionSprites[1].draw(Game.graphics);
            cx = optionSprites[1].getX();
            cy = optionSprites[1].getY();
            map.paintFrame(21, cx, cy, 0);
        }

        if (lastRow >= 0) {
            optionSprites[2].draw(Game.graphics);
            cx = optionSprites[2].getX();
            cy = optionSprites[2].getY();
            map.paintFrame(20, cx, cy, 0);
        }

        hudMap.paintFrame(93, 0, 0, 0);

        // Label for the highlighted option.
        int badgeId = -1;
        // Cursors 1 and 2 rebuild the quest icon id from the row, so the label page matches the
        // marker; cursor 0 uses page 125.
        if (cursor == 0)
            badgeId = 125;
        else if (cursor == 1)
            badgeId = 126 + selectedRow - 1;
        else if (cursor == 2)
            badgeId = 126 + lastRow - 1;

        if (badgeId >= 0)
            Game.font.drawPageAligned(badgeId, 9, 24, 0, 0);

        pointerSprites[2].drawAt(Game.graphics, 0, 20);

        if (state == 1) {
            // The sub-menu panel and the cursor below wait for pointer 2's animation to finish.
            if (pointerSprites[2].isAnimDone()) {
                hudMap.paintFrame(94, 0, 0, 0);
                Game.font.drawPageAligned(120, hudMap.getTileOffsetX(94, 0), hudMap.getTileOffsetY(94, 0) + 10, 0, 0);
                Game.font.drawPageAligned(123, hudMap.getTileOffsetX(94, 0), hudMap.getTileOffsetY(94, 0) + 20, 0, 0);
            }
        } else if (state == 2) {
            GameScreen.drawQuestPanel();
        }

        if (pointerSprites[2].isAnimDone())
            cursorSprite.draw(Game.graphics);

        // While the hint bit is clear, the hint panel, its two text pages and the animated hint
        // sprite are drawn on top of everything.
        if ((hintFlags & 1) == 0) {
            hudMap.paintFrame(68, 0, 0, 0);
            Game.font.drawPageWrapped(338, 88, hudMap.getTileOffsetY(68, 0) + hudMap.getFrameWidth(68) / 2, 0, 1);
            Game.font.drawPageAligned(339, hudMap.getTileOffsetX(140, 10), hudMap.getTileOffsetY(140, 10), 1, 1);
            hintSprite.setPos(hudMap.getTileOffsetX(68, 14), hudMap.getTileOffsetY(68, 14));
            hintSprite.draw(Game.graphics);
        }
    }

    /**
     * Clears the title text and drops the cursor, the pointer sprites and the sheet reference.
     */
    public final void onStop() {
        Game.titleBar.setText(-1, 0);
        cursorSprite = null;
        pointerSprites = null;
        map = null;
    }
}
