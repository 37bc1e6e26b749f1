/**
 * Browses the records returned by BoardState.getPrimaryRecords in pages of 16 slots and shows the
 * details of one record. In state 0, update moves a cursor over two columns of 8 and turns pages,
 * paint draws the numbered titles with completion figures, and paintOver places the cursor sprite.
 * Confirming a filled slot switches to state 1. There openCell loads the record's sprite and drop
 * list, paint draws its stats, skills and drops in a clipped scrollable area, and update plays
 * animations, scrolls, or steps to a neighbouring filled record. rowCount, set during paint, ties
 * scrolling in update to the arrows in paintOver.
 */
public final class WorldMapScreen extends BaseScene {
    
    /**
     * Page of 16 slots on show. A slot index is cursorColumn + pageIndex * 16, written as
     * pageIndex << 4 throughout.
     */
    private int pageIndex = 0;
    /**
     * 0 is the paged list, 1 is the detail view of one record.
     */
    private int state = 0;
    /**
     * Slot within the page, 0 to 15; slots 0 to 7 form the left column and 8 to 15 the right.
     */
    private int cursorColumn = 0;
    private int scrollOffset = 0;
    /**
     * Number of skill and drop rows drawn by the last detail paint.
     */
    private int rowCount = 0;
    private ImageBank resources;
    private Sprite cursor;
    private Sprite recordSprite;
    /**
     * Animation ids for the record sprite, chosen by openCell: ANIM_FRAMES_B for serial 210 and
     * ANIM_FRAMES_A otherwise. Slots 0, 4, 5, 7 and 8 are used.
     */
    private int[] animIds;
    /**
     * Extra drops from MapLoader, read until the first 0 entry or the end of the array.
     */
    private int[] dropItems;
    /**
     * First visible detail row; each step moves all rows up 12 pixels.
     */
    private int scrollRow;
    /**
     * Index 0 holds the primary records used by the list and by the detail view; index 1 holds the
     * secondary records.
     */
    private CharacterData[][] records = new CharacterData[2][];
    private Sprite rightArrow;
    private Sprite leftArrow;
    private Sprite upArrow;
    private Sprite downArrow;
    
    /**
     * The side arrows start at the y of tile 10 in frame 73. State 1 moves them to y 27, and going
     * back to the list restores these spots.
     */
    WorldMapScreen() {
        this.records[0] = BoardState.getPrimaryRecords();
        this.records[1] = BoardState.getSecondaryRecords();
        this.resources = Game.session.getSheet();
        this.cursor = new Sprite(this.resources, 0, 0);
        this.rightArrow = new Sprite(this.resources, 0, 0);
        this.leftArrow = new Sprite(this.resources, 0, 0);
        this.upArrow = new Sprite(this.resources, 0, 0);
        this.downArrow = new Sprite(this.resources, 0, 0);
        this.cursor.setAnim(4);
        this.rightArrow.setAnim(7);
        this.leftArrow.setAnim(8);
        this.downArrow.setAnim(11);
        this.upArrow.setAnim(12);
        this.leftArrow.setPos(6, this.resources.getTileOffsetY(73, 10));
        this.rightArrow.setPos(168, this.resources.getTileOffsetY(73, 10));
        this.downArrow.setPos(108, 152);
        this.upArrow.setPos(108, 40);
    }

    public final void update() {
        switch (this.state) {
        case 0:
            // Key 0x10000 turns the page. Pages run from 0 to length / 16, so 40 records give
            // pages 0, 1 and 2, and the turn after page 2 wraps to 0.
            if ((Game.keys & 0x10000) != 0) {
                Game.playSound(5, false);
                this.pageIndex++;
                if (this.pageIndex > this.records[0].length / 16) {
                    this.pageIndex = 0;
                    this.scrollOffset = 0;
                }
            }
            
            if ((Game.keys & 0x8000) != 0) {
                Game.playSound(4, false);
                // Hands event type 0 to the parent scene, so this scene must have been added with
                // addChild, because scene is dereferenced here.
                this.scene.handleEvent(0, 0);
            }
            
            // Confirm opens the detail view only for a filled slot; an empty slot leaves the list
            // as it is.
            if ((Game.keys & 0x4020) != 0) {
                Game.playSound(3, false);
                int index = this.cursorColumn + (this.pageIndex << 4);
                if (this.records[0][index] != null) {
                    this.leftArrow.setPos(6, 27);
                    this.rightArrow.setPos(158, 27);
                    this.state = 1;
                    this.openCell();
                    Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
                }
            }
            
            // Only one move is taken per update. The first two key groups step the cursor by one,
            // and the last two jump 8 between columns only when the cursor is in the column they
            // leave.
            if ((Game.keys & 0x900) != 0) {
                Game.playSound(5, false);
                this.cursorColumn++;
            } else if ((Game.keys & 0x404) != 0) {
                Game.playSound(5, false);
                this.cursorColumn--;
            } else if ((Game.keys & 0x1010) != 0) {
                Game.playSound(5, false);
                if (this.cursorColumn >= 8) {
                    this.cursorColumn -= 8;
                }
            } else if ((Game.keys & 0x2040) != 0) {
                Game.playSound(5, false);
                if (this.cursorColumn < 8) {
                    this.cursorColumn += 8;
                }
            }
            
            // With Game.needsRedraw set, key 0x40000 sets BoardState.forcedUnlock and reloads both
            // record arrays.
            if (Game.needsRedraw && (Game.keys & 0x40000) != 0) {
                BoardState.forcedUnlock = true;
                this.records[0] = BoardState.getPrimaryRecords();
                this.records[1] = BoardState.getSecondaryRecords();
            }
            
            if (this.cursorColumn < 0) {
                this.cursorColumn = 0;
            } else if (this.cursorColumn > 15) {
                this.cursorColumn = 15;
            }
            
            // Clamps to the last slot of a short final page. With 40 records, 40 % 16 = 8, so on
            // page 2 the cursor stops at slot 7.
            if (this.pageIndex == this.records[0].length / 16 && this.cursorColumn >= this.records[0].length % 16) {
                this.cursorColumn = this.records[0].length % 16 - 1;
            }
            
            // The cursor sprite animates only in the list state.
            this.cursor.advanceFrame();
            break;
        case 1:
            // Back restores the list positions of the arrows and invalidates the whole screen so
            // the list is redrawn.
            if ((Game.keys & 0x8000) != 0) {
                Game.playSound(4, false);
                this.leftArrow.setPos(6, resources.getTileOffsetY(73, 10));
                this.rightArrow.setPos(168, resources.getTileOffsetY(73, 10));
                state = 0;
                Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
            } else if ((Game.keys & 0x10000) == 0 && (Game.keys & 0x2040) == 0) {
                if ((Game.keys & 0x1010) != 0) {
                    Game.playSound(5, false);
                    this.moveToPrevCell();
                    this.openCell();
                } else if ((Game.keys & 2) != 0) {
                    // Slot 0 of animIds is the idle animation. It is restored once any other
                    // animation finishes.
                    recordSprite.setAnim(animIds[8]);
                } else if ((Game.keys & 8) != 0) {
                    // Keys 2, 8, 0x80 and 0x200 start the animations in slots 8, 7, 4 and 5.
                    recordSprite.setAnim(animIds[7]);
                } else if ((Game.keys & 0x80) != 0) {
                    recordSprite.setAnim(animIds[4]);
                } else if ((Game.keys & 0x200) != 0) {
                    recordSprite.setAnim(animIds[5]);
                } else if ((Game.pressed & 0x900) != 0) {
                    // Scrolling uses Game.pressed, not Game.keys. scrollRow stops at rowCount -
                    // 2 so two rows stay visible; for example, 5 options allow up to 3.
                    // rowCount comes from the previous paint.
                    if (rowCount >= 2) {
                        scrollRow++;
                        if (scrollRow > rowCount - 2) {
                            scrollRow = rowCount - 2;
                        }
                    }
                } else if ((Game.pressed & 0x404) != 0) {
                    // Scrolling back needs no rowCount check; it simply stops at 0.
                    scrollRow--;
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    }
                }
            } else {
                Game.playSound(5, false);
                this.moveToNextCell();
                this.openCell();
            }
            
            if (recordSprite.isAnimDone()) {
                recordSprite.setAnim(animIds[0]);
            }
            recordSprite.advanceFrame();
            break;
        }
        
        // The arrows animate every frame in both states, so their current bounds are invalidated
        // on each update.
        Limits.instance.invalidateScreenRect(this.rightArrow.computeBounds());
        Limits.instance.invalidateScreenRect(this.leftArrow.computeBounds());
        this.rightArrow.advanceFrame();
        this.leftArrow.advanceFrame();
        this.upArrow.advanceFrame();
        this.downArrow.advanceFrame();
    }

    /**
     * Steps forward through the slots, wrapping slot 15 to the next page and the end of the
     * records to slot 0 of page 0, until it reaches a filled slot. At least one filled slot must
     * exist, which holds because the detail view opened one.
     */
    private void moveToNextCell() {
        do {
            this.cursorColumn++;
            if (this.cursorColumn > 15) {
                this.cursorColumn = 0;
                this.pageIndex++;
            }
            
            // The check after the page step covers a short last page: with 40 records, slot 8 of
            // page 2 is index 40 and wraps to index 0.
            if (this.cursorColumn + (this.pageIndex << 4) >= this.records[0].length) {
                this.cursorColumn = 0;
                this.pageIndex = 0;
            }
        } while (this.records[0][this.cursorColumn + (this.pageIndex << 4)] == null);
    }
    
    /**
     * Steps backward, wrapping slot 0 to slot 15 of the previous page and page 0 to the last slot
     * of the final page, until it reaches a filled slot. With 40 records, going back from index 0
     * lands on page 2, slot 40 % 16 - 1 = 7, which is index 39.
     */
    private void moveToPrevCell() {
        do {
            this.cursorColumn--;
            if (this.cursorColumn < 0) {
                this.cursorColumn = 15;
                this.pageIndex--;
                if (this.pageIndex < 0) {
                    this.pageIndex = this.records[0].length / 16;
                    this.cursorColumn = this.records[0].length % 16 - 1;
                }
            }
        } while (this.records[0][this.cursorColumn + (this.pageIndex << 4)] == null);
    }
    
    /**
     * Loads the sprite image for the selected record. Serial 210 reuses image bank 4 if it is
     * loaded, or otherwise reads the path in Game.resourceName with char 5 set to '4'.
     */
    private void openCell() {
        // serial is read without a null check, so callers must leave the cursor on a filled
        // record.
        int index = this.cursorColumn + (pageIndex << 4);
        short serial = this.records[0][index].serial;
        byte kind = this.records[0][index].kind;
        ImageBank image = new ImageBank();
        if (serial == 210) {
            if ((image = Game.session.getLoadedBank(4)) != null) {
                image.restoreImages();
            } else {
                // Writes into the shared Game.resourceName array itself, so the changed char stays
                // for later readers of that array.
                Game.resourceName[5] = '4';
                byte[] data = BattleScreen.readResourceBytes(new String(Game.resourceName));
                image = new ImageBank();
                image.load(data, 0);
            }
            this.animIds = BoardState.ANIM_FRAMES_B;
        } else {
            short id = serial;
            // Serials 200, 202 and 203 load the sheet of 201, and 208 loads the sheet of 207 with
            // kind forced to 3. Every other serial loads "/SC" followed by its own number.
            switch (id) {
            case 200:
                id = 201;
                break;
            case 202:
                id = 201;
                break;
            case 203:
                id = 201;
                break;
            case 208:
                id = 207;
                kind = 3;
                break;
            }
            byte[] data = BattleScreen.readResourceBytes((new StringBuffer().append("/SC").append(id)).toString());
            BattleScreen.loadSpriteSheet(image, data, kind);
            this.animIds = BoardState.ANIM_FRAMES_A;
        }
        
        // Serial 210 is placed at x 50 and gets resetAttr(1); other serials sit at x 40. Both are
        // at y 130.
        if (serial == 210) {
            this.recordSprite = new Sprite(image, 50, 130);
        } else {
            this.recordSprite = new Sprite(image, 40, 130);
        }
        if (serial == 210)  {
            this.recordSprite.resetAttr(1);
        }
        this.recordSprite.setAnim(this.animIds[0]);
        // Drops are looked up with the record's own serial and kind, not with the remapped id or
        // kind.
        this.dropItems = MapLoader.loadDrops(this.records[0][index].serial, this.records[0][index].kind);
        // A newly opened record starts unscrolled.
        this.scrollRow = 0;
        System.gc();
    }

    public final void onStop() {
        
    }

    public final void paint() {
        int cursorIndex = 0;
        int rowY = 0;
        switch (this.state) {
        case 0:
            // The list state sets the left bar label to page 77 and the right label to 73.
            Effects.setLeftBarLabel(77);
            Effects.resetRightBarLabel(73);
            
            this.resources.paintFrame(73, 0, 0, 0);
            
            int x;
            // Highlight frame 74 takes its x from tile 9 for the right column and from tile 8 for
            // the left, and steps 16 pixels per row. cursorColumn 11 lands in row 3 of the right
            // column.
            if (this.cursorColumn >= 8)
            {
                x = this.resources.getTileOffsetX(73, 9);
            }
            else
            {
                x = this.resources.getTileOffsetX(73, 8);
            }
            
            int y = this.resources.getTileOffsetY(73, 8) + 16 * (this.cursorColumn % 8);
            this.resources.paintFrame(74, x, y, 0);
            Game.font.drawPageCentered(153, this.resources.getTileOffsetX(73, 0), this.resources.getTileOffsetY(73, 0), 4, 0);
            int itemIndex;
            // Stops after 16 slots or at the end of the records, so a short last page draws fewer
            // rows. Numbers are one-based: slot 0 of page 1 is labelled 17.
            for (int colIndex = 0; colIndex < 16 && !((itemIndex = colIndex + 16 * this.pageIndex) >= this.records[0].length);
                    colIndex++) {
                int columnX = 0;
                int rowOffset;
                if (colIndex >= 8)
                {
                    columnX = this.resources.getOffsetDeltaX(73, 1, 3);
                    rowOffset = (colIndex - 8) * 16;
                }
                else
                {
                    rowOffset = colIndex * 16;
                }
                
                BattleScreen.drawValue(itemIndex + 1, this.resources.getTileOffsetX(73, 1) + columnX,
                        this.resources.getTileOffsetY(73, 1) + rowOffset, 3, 0, true);
                // Only the selected title scrolls as a marquee within 55 pixels; the others are
                // cut with an ellipsis. Empty slots show page 39.
                if (this.records[0][itemIndex] != null) {
                    if (colIndex == this.cursorColumn) {
                        Game.font.drawTextMarqueeShared(this.records[0][itemIndex].title, 0, this.records[0][itemIndex].title.length,
                                this.resources.getTileOffsetX(73, 2) + columnX, this.resources.getTileOffsetY(73, 1) + rowOffset,
                                0, 0, 55, 12);
                    } else {
                        Game.font.drawTextEllipsized(this.records[0][itemIndex].title, 0, this.records[0][itemIndex].title.length,
                                this.resources.getTileOffsetX(73, 2) + columnX, this.resources.getTileOffsetY(73, 1) + rowOffset,
                                0, 0, 55);
                    }
                } else {
                    Game.font.drawPageAligned(39, this.resources.getTileOffsetX(73, 2) + columnX,
                            this.resources.getTileOffsetY(73, 1) + rowOffset, 4, 0);
                }
            }
            
            char[] chars;
            // cursorIndex is reused here to hold the number of filled records, which is drawn
            // before page 237 and the total.
            cursorIndex = countEntries(this.records[0]);
            chars = String.valueOf(cursorIndex).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, this.resources.getTileOffsetX(73, 5) - 6,
                    this.resources.getTileOffsetY(73, 5), 0, 8);
            Game.font.drawPageAligned(237, this.resources.getTileOffsetX(73, 5) - 6,
                    this.resources.getTileOffsetY(73, 5), 0, 0);
            chars = String.valueOf(this.records[0].length).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, this.resources.getTileOffsetX(73, 5),
                    this.resources.getTileOffsetY(73, 5), 0, 0);
            // Integer percentage: 30 of 40 shows 75. This requires a non-empty records[0].
            chars = String.valueOf(cursorIndex * 100 / this.records[0].length).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, this.resources.getTileOffsetX(73, 6),
                    this.resources.getTileOffsetY(73, 6), 0, 8);
            Game.font.drawPageAligned(239, this.resources.getTileOffsetX(73, 6),
                    this.resources.getTileOffsetY(73, 6), 0, 0);
            break;
        case 1:
            int itemCount = 0;
            for (int itemIdx = 0; itemIdx < this.records[0].length; itemIdx++) {
                if (this.records[0][itemIdx] != null) {
                    itemCount++;
                }
            }

            // Left label 77 is shown only when another filled record exists to step to; 72 shows
            // none.
            if (itemCount > 1) {
                Effects.setLeftBarLabel(77);
            } else {
                Effects.setLeftBarLabel(72);
            }
            Effects.resetRightBarLabel(73);
            cursorIndex = this.cursorColumn + (pageIndex << 4);
            // rowCount is rebuilt on every paint from the rows drawn below. update and paintOver
            // rely on it for scrolling.
            this.rowCount = 0;
            this.resources.paintFrame(75, 0, 0, 0);
            // The slot number is drawn one-based, as in the list.
            BattleScreen.drawValue(this.cursorColumn + (this.pageIndex << 4) + 1, 16, 23, 3, 0, true);
            TextUtil.marqueeCursor = 0;
            Game.font.drawTextMarquee(this.records[0][cursorIndex].title, 0, this.records[0][cursorIndex].title.length,
                    40, 23, 0, 0, 110);
            // Rows start at y 45 and move up 12 per scrollRow. The clip from y 43 to 151 hides
            // rows scrolled out.
            rowY = 45 - 12 * this.scrollRow;
            Game.graphics.setClip(0, 43, 176, 108);
            Game.font.drawPageCentered(240, 81, rowY, 3, 0);
            Game.font.drawPageCentered(43, 81 + Game.font.measurePageWidth(240), rowY, 3, 0);
            
            // maxHp and exp are shown as their unsigned low 16 bits, so a stored -1 shows as
            // 65535.
            chars = String.valueOf(this.records[0][cursorIndex].stats.maxHp & 0xFFFF).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, 163, rowY, 0, 8);
            Game.font.drawPageCentered(241, 81, rowY += 12, 3, 0);
            Game.font.drawPageCentered(43, 81 + Game.font.measurePageWidth(241), rowY, 3, 0);
            chars = String.valueOf(this.records[0][cursorIndex].stats.maxMp).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, 163, rowY, 0, 8);
            Game.font.drawPageCentered(244, 81, rowY += 12, 3, 0);
            Game.font.drawPageCentered(43, 81 + Game.font.measurePageWidth(244), rowY, 3, 0);
            chars = String.valueOf(this.records[0][cursorIndex].exp & 0xFFFF).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, 163, rowY, 0, 8);
            Game.font.drawPageCentered(245, 81, rowY += 12, 3, 0);
            Game.font.drawPageCentered(43, 81 + Game.font.measurePageWidth(245), rowY, 3, 0);
            chars = String.valueOf(this.records[0][cursorIndex].gold).toCharArray();
            Game.font.drawTextAligned(chars, 0, chars.length, 163, rowY, 0, 8);
            // Page 40 is drawn to the left of the gold amount, placed by subtracting the number's
            // width and the page's width from the right edge at 163.
            Game.font.drawPageCentered(40, 163 - Game.font.measureText(chars) - Game.font.measurePageWidth(40), rowY, 0, 0);
            // The skills header sits 24 below the gold row, and each skill row below it adds 12.
            Game.font.drawPageCentered(276, 81, rowY += 24, 3, 0);

            int k;
            // Each skill is listed once however often it repeats: actions 5, 7, 5 add two rows.
            // Repeats are found by comparing the raw values, while the name lookup uses the value
            // masked to 0 to 255.
            for (int j = 0; j < this.records[0][cursorIndex].actions.length; j++) {
                int skillId = this.records[0][cursorIndex].actions[j] & 0xFF;
                boolean unique = true;
                int num = j - 1;
                while (num >= 0) {
                    if (this.records[0][cursorIndex].actions[j] == this.records[0][cursorIndex].actions[num]) {
                        unique = false;
                    }
                    num--;
                }

                if (unique) {
                    chars = Combatant.getSkillName(skillId);
                    Game.font.drawTextMarquee(chars, 0, chars.length, 81, rowY += 12, 0, 4, 83);
                    this.rowCount++;
                }
            }

            // Page 277 heads the drop rows.
            Game.font.drawPageCentered(277, 81, rowY += 12, 3, 0);
            // A dropItem of 0 adds no row. A negative classifyItem result shows page 39 instead of a
            // name.
            if (this.records[0][cursorIndex].dropItem != 0) {
                // rowY advances even when getName returns null, leaving a blank line that rowCount
                // does not count.
                rowY += 12;
                if ((k = classifyItem(this.records[0][cursorIndex].dropItem)) >= 0) {
                    chars = Game.items.getName(this.records[0][cursorIndex].dropItem);
                    if (chars != null) {
                        // A classify result of 1 is drawn in style 4; a result of 0 keeps style 0.
                        k = k == 0 ? 0 : 4;
                        Game.font.drawTextMarquee(chars, 0, chars.length, 81, rowY, k, 4, 83);
                        this.rowCount++;
                    }
                } else {
                    Game.font.drawPageAligned(39, 163, rowY, 0, 8);
                    this.rowCount++;
                }
            }

            int i;
            if (this.dropItems != null) {
                // Extra drops stop at the first 0 entry.
                for (int j = 0; j < this.dropItems.length && this.dropItems[j] != 0; j++) {
                    rowY += 12;
                    if ((i = classifyItem(this.dropItems[j])) >= 0) {
                        chars = Game.items.getName(this.dropItems[j]);
                        if (chars != null) {
                            i = i == 0 ? 0 : 4;
                            Game.font.drawTextMarquee(chars, 0, chars.length, 81, rowY, i, 4, 83);
                            this.rowCount++;
                        }
                    } else {
                        Game.font.drawPageAligned(39, 163, rowY, 0, 8);
                        this.rowCount++;
                    }
                }
            }

            // recordSprite is null until the first openCell.
            if (this.recordSprite != null) {
                this.recordSprite.draw(Game.graphics);
            }
        }
    }
    
    /** Paints animated cursor overlays */
    public final void paintOver() {
        // The list cursor sits at x 16 in the left column and at x 106 in the right, at y 36 plus
        // 16 per row. cursorColumn 10 gives x 106 and y 68.
        if (this.state == 0) {
            int x;
            int y;
            if (this.cursorColumn >= 8)
            {
                x = 90;
                y = this.cursorColumn - 8;
            }
            else
            {
                x = 0;
                y = this.cursorColumn;
            }
            this.cursor.setPos(x + 16, 16 * y + 46 - 10);
            this.cursor.draw(Game.graphics);
        }
        
        // The side arrows are drawn only when more than one filled record exists, in both states.
        if (countEntries(this.records[0]) > 1) {
            this.rightArrow.draw(Game.graphics);
            this.leftArrow.draw(Game.graphics);
        }
        
        if (this.state == 1) {
            if (this.scrollRow > 0) {
                this.upArrow.draw(Game.graphics);
            }
            // The down arrow shows while rows remain below. With rowCount 5 it shows at scrollRow
            // 2 and is hidden at scrollRow 3.
            if (this.rowCount - 2 > this.scrollRow) {
                this.downArrow.draw(Game.graphics);
            }
        }
    }

    public final void onPointerMove(int x, int y) {
    }
    
    /**
     * Finds the entry at index itemId, falling back to entry 0 if none matches.
     * Restricted entries return 1 or 0 by the limit check. Kind 1 entries the player can use
     * return 1, and all others return -1. Callers draw 0 with style 0 and 1 with style 4.
     */
    private static int classifyItem(int itemId) {
        int idx = 0;
        for (int i = 0; i < Game.items.entries.length; i++) {
            if (i == itemId) {
                idx = i;
                break;
            }
        }

        if (Game.items.isRestricted(idx)) {
            // A restricted id returns 1 only when it is below 200 and below countUnlocked. With 12
            // unlocked, id 11 gives 1 and id 12 gives 0.
            return itemId < 200 && itemId < Game.session.countUnlocked() ? 1 : 0;
        }
        // The kind check reads entries[idx], but isItemKnown receives the original itemId.
        if (Game.items.entries[idx].kindCode == 1 && Game.session.isItemKnown(itemId)) {
            return 1;
        }

        return -1;
    }

    /**
     * Counts the filled slots. The result feeds the completion figures and decides whether the
     * side arrows are shown.
     */
    private static int countEntries(CharacterData[] entries) {
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                count++;
            }
        }
        return count;
    }
}
