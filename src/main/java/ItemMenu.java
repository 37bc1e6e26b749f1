/**
 * A quest browser with three tabs: it filters the quest table into questIds, lets the player move
 * a four-row window through that list, open one quest's details and confirm applying it to the
 * session. filterQuests rebuilds the list when the tab changes, and update moves the mode field
 * between list (0), detail (1), confirm (2) and message (3, 4) views from key state, keeping
 * scrollOffset plus cursorIndex below questCount. paint and paintOver draw from the same mode,
 * tab, cursorIndex and scrollOffset. onStop marks every reachable, non-excluded quest as seen,
 * which removes the frame-80 marker that drawQuestRow puts on unseen quests.
 */
public final class ItemMenu extends BaseScene {

    private TextPager textWriter = new TextPager();
    private ImageBank canvas;
    private Sprite cursor;
    private Sprite backButton;
    private Sprite[] sideButtons;
    private Sprite[] lowerButtons;
    /**
     * The current state of update's state machine; paint and paintOver branch on the same values,
     * so a mode changed in update is drawn on the next paint.
     */
    private int mode;
    private int tab;
    /**
     * The index in questIds of the top visible row; with cursorIndex, the row from 0 to 3 inside
     * the window, it gives the selected quest as questIds[scrollOffset + cursorIndex].
     */
    private int scrollOffset;
    private int cursorIndex;
    /**
     * The confirm prompt's choice, 0 or 1, used only in mode 2.
     */
    private int subCursor;
    /**
     * Scratch space, rewritten on each paint in mode 1, for the level range text.
     */
    private char[] numberBuffer = new char[20];
    /**
     * Filled once in the constructor from page 223; paint redraws it every frame through
     * textWriter.
     */
    private char[] messageBuffer = new char[60];
    /**
     * The number of valid ids at the front of questIds; slots past it keep ids left over from an
     * earlier filter.
     */
    private int questCount;
    /**
     * Holds the filtered quest ids for the current tab; filterQuests writes one entry per matching
     * quest with no bound check, so more than 100 matches overflows it.
     */
    private int[] questIds = new int[100];

    ItemMenu() {
        canvas = Game.session.getSheet();
        cursor = new Sprite(canvas, 0, 0);
        cursor.setAnim(4);
        backButton = new Sprite(canvas, 0, 0);
        backButton.setAnim(13);
        sideButtons = new Sprite[2];
        for (int i = 0; i < 2; i++) {
            sideButtons[i] = new Sprite(canvas, 0, 0);
        }
        sideButtons[0].setPos(120, 26);
        sideButtons[0].setAnim(12);
        sideButtons[1].setPos(120, 136);
        sideButtons[1].setAnim(11);
        lowerButtons = new Sprite[2];
        for (int i = 0; i < 2; i++) {
            lowerButtons[i] = new Sprite(canvas, 0, 0);
        }
        lowerButtons[0].setAnim(8);
        lowerButtons[1].setAnim(7);
        // cursorIndex is still 0 here, so the cursor starts at (21, 40); each row sits 27 pixels
        // lower, the same spacing paint uses for rows.
        cursor.setPos(21, 40 + 27 * cursorIndex);
        int len = Game.font.copyPageChars(223, messageBuffer, 0);
        textWriter.setTextSlice(messageBuffer, 0, len);
        // tab starts at 0, so the scene opens on the first tab's list.
        this.filterQuests(this.tab);
        Game.titleBar.setText(146, 1);
    }

    /**
     * Touch input has no effect; all interaction comes through update.
     */
    public final void onTouch(int x, int y) {

    }

    /**
     * Rebuilds questIds and questCount from the full quest table: tab 0 keeps reachable quests that
     * are not active, tab 1 reachable quests that are active, and any other tab keeps every quest
     * that is not excluded.
     */
    private void filterQuests(int tab) {
        int total = Game.questTable.count();
        // Resetting only the count means earlier ids are overwritten from slot 0, not cleared.
        questCount = 0;
        for (int i = 0; i < total; i++) {
            int questId;
            if (!Game.isExcluded(questId = Game.questTable.idAt(i))) {
                if (tab == 0) {
                    if (Game.questTable.isReachable(questId) && !Game.session.isQuestCleared(questId)) {
                        questIds[questCount++] = questId;
                    }
                } else if (tab == 1) {
                    if (Game.questTable.isReachable(questId) && Game.session.isQuestCleared(questId)) {
                        questIds[questCount++] = questId;
                    }
                } else {
                    // The third tab ignores both reachability and cleared state.
                    questIds[questCount++] = questId;
                }
            }
        }
    }

    /**
     * Per-frame input handling as a small state machine: mode 0 browses the list, 1 shows details
     * of the selected quest, 2 is a two-option confirm, and 3 and 4 show a message until confirmed.
     */
    public final void update() {

        if (mode == 0) {
            int oldCursor = cursorIndex;
            int oldScroll = scrollOffset;
            if ((Game.keys & 32768) != 0) {
                scene.handleEvent(6, 0);
            } else if ((Game.keys & 16416) != 0) {
                // The detail view is entered only with at least one quest, so it starts on a valid
                // index.
                if (questCount > 0) {
                    mode = 1;
                }
            } else if ((Game.pressed & 1028) != 0) {
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else if (questCount >= 4) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        scrollOffset = questCount - 4;
                        cursorIndex = 3;
                    }
                }
            } else if ((Game.pressed & 2304) != 0) {
                // With fewer than four quests this can step past the last quest: with 2 quests at
                // row 1, cursorIndex becomes 2, and the check below restores it to 1.
                if (cursorIndex < 3) {
                    cursorIndex++;
                } else if (questCount >= 4) {
                    // At the last quest a further step down wraps back to the top of the list.
                    if (scrollOffset + cursorIndex + 1 >= questCount) {
                        scrollOffset = 0;
                        cursorIndex = 0;
                    } else {
                        scrollOffset++;
                    }
                }
            } else if ((Game.keys & 65536) != 0) {
                // Tabs cycle 0, 1, 2, 0; the list is rebuilt and the window reset to its top,
                // since old positions may not exist in the new list.
                tab++;
                if (tab >= 3) {
                    tab = 0;
                }
                this.filterQuests(tab);
                cursorIndex = 0;
                scrollOffset = 0;
                // Tab 0 shows label 135, tab 1 label 136 and tab 2 label 134.
                Effects.setBarLabels(134 + ((tab < 2) ? tab + 1 : 0), 73);
            } else if (Game.needsRedraw && (Game.keys & 262144) != 0) {
                // Sets a static flag on QuestData and refilters at once, so the current tab's list
                // takes any change that flag makes to the quest table.
                QuestData.unlockAll = true;
                this.filterQuests(tab);
            }

            // Checked only after a move, so a move that lands past the last quest is undone by
            // restoring the old position.
            if (oldCursor != cursorIndex || oldScroll != scrollOffset) {
                if (questCount == 0) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                } else if (scrollOffset + cursorIndex >= questCount) {
                    cursorIndex = oldCursor;
                    scrollOffset = oldScroll;
                }
            }

            // A scroll alone keeps the cursor on the same row, so the sprite moves only when the
            // row changes.
            if (oldCursor != cursorIndex) {
                cursor.setPos(21, 40 + 27 * cursorIndex);
            }

            // Set every frame so the bar keeps the current tab's label even when no key was
            // pressed.
            Effects.setBarLabels(134 + ((tab < 2) ? tab + 1 : 0), 73);

        } else if (mode == 1) {
            int oldCursor = cursorIndex;
            int oldScroll = scrollOffset;
            if ((Game.keys & 32768) != 0) {
                // Returns the cursor sprite to its list row, since the confirm prompt moves it to
                // the prompt's options.
                cursor.setPos(21, 40 + 27 * cursorIndex);
                mode = 0;
                // The whole screen is invalidated because the detail panel covers the list rows.
                Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
            } else if (!(cursorIndex + scrollOffset >= questCount) && ((Game.keys & 16416) != 0 || (Game.keys & 65536) != 0)) {
                int questId = questIds[cursorIndex + scrollOffset];
                if (Game.questTable.isReachable(questId)) {
                    // Type 1 quests that are already active show the message of mode 4 instead of
                    // the confirm prompt.
                    if (Game.questTable.getQuestType(questId) == 1 && Game.session.isQuestCleared(questId)) {
                        mode = 4;
                    } else {
                        // The confirm prompt opens on option 1, the one that only returns to mode
                        // 1, so an accidental double press does not apply the quest.
                        subCursor = 1;
                        cursor.setPos(canvas.getTileOffsetX(68, 15), canvas.getTileOffsetY(68, 15) + 10 * subCursor);
                        mode = 2;
                    }
                } else {
                    // Unreachable quests open the mode 3 message instead of the prompt.
                    mode = 3;
                }
            } else if ((Game.pressed & 1028) != 0) {
                // The detail view steps through quests with the same wrap rules as the list, so
                // paint shows the next quest's details in place.
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else if (questCount >= 4) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        scrollOffset = questCount - 4;
                        cursorIndex = 3;
                    }
                }
            } else if ((Game.pressed & 2304) != 0) {
                if (cursorIndex < 3) {
                    cursorIndex++;
                } else if (questCount >= 4) {
                    if (scrollOffset + cursorIndex + 1 >= questCount) {
                        scrollOffset = 0;
                        cursorIndex = 0;
                    } else {
                        scrollOffset++;
                    }
                }
            }
            if (tab > 0) {
                Effects.setBarLabels(84, 73);
            } else if (tab == 0) {
                Effects.setBarLabels(84, 73);
            }
            if (cursorIndex + scrollOffset >= questCount) {
                Effects.setBarLabels(84, 73);
            }
            if (oldCursor != cursorIndex || oldScroll != scrollOffset) {
                if (questCount == 0) {
                    cursorIndex = 0;
                    scrollOffset = 0;
                } else if (scrollOffset + cursorIndex >= questCount) {
                    cursorIndex = oldCursor;
                    scrollOffset = oldScroll;
                }
            }
        } else if (mode == 2) {
            int oldSub = subCursor;
            // Runs before any key is read, so while Game.pauseTicks is positive a confirm always
            // sees option 1 and option 0 can never be applied.
            if (Game.pauseTicks > 0) {
                subCursor = 1;
            }
            if ((Game.keys & 32768) != 0) {
                mode = 1;
            } else if ((Game.keys & 16416) != 0 || (Game.keys & 65536) != 0) {
                // Option 0 applies the quest and leaves the scene; option 1 only returns to the
                // detail view.
                if (subCursor == 0) {
                    // All three calls use the same index: the session gets the quest id, its flags
                    // cleared, and the stage that pickMapIndex returns for it.
                    Game.session.setSubQuest(questIds[cursorIndex + scrollOffset]);
                    Game.session.clearQuestFlags(questIds[cursorIndex + scrollOffset]);
                    Game.session.setSubQuestStage(Game.questTable.pickMapIndex(questIds[cursorIndex + scrollOffset]));
                    scene.handleEvent(6, 0);
                } else {
                    mode = 1;
                }
            } else if ((Game.keys & 1028) != 0) {
                // Unlike the list, the two options do not wrap.
                if (subCursor > 0) {
                    subCursor--;
                }
            } else if ((Game.keys & 2304) != 0) {
                if (subCursor < 1) {
                    subCursor++;
                }
            }
            // The cursor moves 10 pixels per option, the same step paint uses for the arrow frame
            // 58.
            if (oldSub != subCursor) {
                cursor.setPos(canvas.getTileOffsetX(68, 15), canvas.getTileOffsetY(68, 15) + 10 * subCursor);
            }

        } else if (mode == 3 || mode == 4) {
            // These messages use label 72 where the other modes use 73.
            Effects.setBarLabels(84, 72);
            if ((Game.keys & 16416) != 0 || (Game.keys & 65536) != 0) {
                mode = 1;
            }
        }

        // Each sprite's old bounds are invalidated before its frame advances and its new bounds
        // after, so both the area it leaves and the area it enters are redrawn.
        Limits.instance.invalidateScreenRect(cursor.bounds);
        cursor.advanceFrame();
        cursor.computeBounds();
        Limits.instance.invalidateScreenRect(cursor.bounds);
        for (int i = 0; i < sideButtons.length; i++) {
            Limits.instance.invalidateScreenRect(sideButtons[i].bounds);
            sideButtons[i].advanceFrame();
            sideButtons[i].computeBounds();
            Limits.instance.invalidateScreenRect(sideButtons[i].bounds);
        }
        for (int i = 0; i < lowerButtons.length; i++) {
            lowerButtons[i].advanceFrame();
        }
        backButton.advanceFrame();
    }

    /**
     * Draws one list row: two labels with separators, then the name and icon. Quests below 400 that
     * are not reachable get a placeholder image instead, while unreachable ids from 400 up are drawn
     * in color 4. A highlightIndex of -1 marks the single-row detail view and always draws the
     * emphasised text.
     */
    private void drawQuestRow(int questId, int y, int highlightIndex) {
        int baseX;
        int startX = baseX = canvas.getTileOffsetX(71, 3);
        Game.font.drawPageAligned(111, baseX, y, 3, 0);
        // The name starts after the label's width plus 2, then the separator from page 43, then 4
        // more pixels; the icon line below uses the same layout.
        int nameX = baseX + (Game.font.measurePageWidth(111) + 2);
        Game.font.drawPageAligned(43, nameX, y, 3, 0);
        nameX += 4;
        Game.font.drawPageAligned(117, canvas.getTileOffsetX(71, 3), y + 10, 3, 0);
        int contentX = startX + (Game.font.measurePageWidth(117) + 2);
        Game.font.drawPageAligned(43, contentX, y + 10, 3, 0);
        contentX += 4;
        boolean reachable;
        // reachable is assigned inside the condition, so it is set even when the placeholder
        // branch is taken.
        if (!(reachable = Game.questTable.isReachable(questId)) && questId < 400) {
            Game.font.drawPageAligned(39, canvas.getTileOffsetX(71, 7) + 20, y + canvas.getOffsetDeltaY(71, 3, 7), 0, 0);
        } else {
            int color = reachable ? 0 : 4;
            char[] nameChars = Game.questTable.getName(questId);
            // In the list only the cursor's row scrolls its name as a marquee; other rows wrap
            // within 162 pixels.
            if (highlightIndex > -1) {
                if (highlightIndex == cursorIndex) {
                    Game.font.drawTextMarqueeSlot(nameChars, 0, nameChars.length, nameX, y, color, 0, 162, 12, 0);
                } else {
                    Game.font.drawTextWrapped(nameChars, 0, nameChars.length, nameX, y, color, 0, 162);
                }
            } else {
                Game.font.drawTextMarqueeSlot(nameChars, 0, nameChars.length, nameX, y, color, 0, 162, 12, 0);
            }
            int iconId = Game.questTable.getIcon(questId);
            Game.font.drawPageAligned(iconId, contentX, y + 10, color, 0);
            if (reachable) {
                int frameId = -1;
                // Unseen quests get frame 80 even if cleared; seen and cleared ones get 81 for
                // type 2 and 120 for any other type; seen, uncleared ones get no frame.
                if (!Game.session.isQuestSeen(questId)) {
                    frameId = 80;
                } else if (Game.session.isQuestCleared(questId)) {
                    frameId = (Game.questTable.getQuestType(questId) == 2) ? 81 : 120;
                }
                if (frameId >= 0) {
                    canvas.paintFrame(frameId, canvas.getTileOffsetX(71, 6), y + canvas.getOffsetDeltaY(71, 3, 6), 0);
                }
            }
        }
    }

    public final void paint() {
        canvas.paintFrame(71, 0, 0, 0);
        textWriter.drawPageWrapped(Game.graphics, messageBuffer, 0, canvas.getTileOffsetX(71, 0), canvas.getTileOffsetY(71, 0), 153);
        // The scroll buttons appear in the list view only when there are more than four quests, and
        // in the detail view when there is more than one.
        if (mode != 0 || questCount <= 4) {
            if (mode != 1 || questCount <= 1) {

            } else {
                sideButtons[0].draw(Game.graphics);
            }
        } else {
            sideButtons[0].draw(Game.graphics);
        }
        if (mode != 0 || questCount <= 4) {
            if (mode != 1 || questCount <= 1) {

            } else {
                sideButtons[1].draw(Game.graphics);
            }
        } else {
            sideButtons[1].draw(Game.graphics);
        }
        // In the list the highlight moves 27 pixels per row; in the other modes it stays on row 0,
        // where the single selected row is drawn.
        if (mode == 0) {
            canvas.paintFrame(72, 1, 27 * cursorIndex, 0);
        } else {
            canvas.paintFrame(72, 1, 0, 0);
        }
        if (mode == 0) {
            // Draws up to four rows from scrollOffset, stopping early at questCount.
            for (int i = 0; i < 4; i++) {
                if (i + scrollOffset >= questCount) {
                    break;
                }
                drawQuestRow(questIds[i + scrollOffset], canvas.getTileOffsetY(71, 3) + i * 27, i);
            }
        } else if (cursorIndex + scrollOffset < questCount) {
            int questId = questIds[cursorIndex + scrollOffset];
            int y = canvas.getTileOffsetY(71, 3);
            drawQuestRow(questId, y, -1);
        }
        if (mode == 1) {
            canvas.paintFrame(68, 0, 0, 0);
            int questId;
            if (cursorIndex + scrollOffset < questCount) {
                questId = questIds[cursorIndex + scrollOffset];
            } else {
                // With no valid selection the labels are still drawn but the quest text is
                // skipped.
                questId = -1;
            }
            int baseX = canvas.getTileOffsetX(68, 6);
            int baseY = canvas.getTileOffsetY(68, 6);
            Game.font.drawPageAligned(112, baseX, baseY, 3, 0);
            Game.font.drawPageAligned(114, baseX, baseY + 40, 3, 0);
            Game.font.drawPageAligned(116, baseX, baseY + 50, 3, 0);
            int labelX = baseX + Game.font.measurePageWidth(112);
            int statX = baseX + Game.font.measurePageWidth(114);
            int qtyX = baseX + Game.font.measurePageWidth(116);
            Game.font.drawPageAligned(43, labelX, baseY, 3, 0);
            Game.font.drawPageAligned(43, statX, baseY + 40, 3, 0);
            Game.font.drawPageAligned(43, qtyX, baseY + 50, 3, 0);
            labelX += 4;
            statX += 4;
            qtyX += 4;
            if (questId >= 0) {
                boolean reachable;
                // Unlike drawQuestRow, the placeholder for unreachable ids below 400 is drawn at a
                // fixed position.
                if ((reachable = Game.questTable.isReachable(questId)) || questId >= 400) {
                    int color = reachable ? 0 : 4;
                    char[] nameChars = Game.questTable.getDesc(questId);
                    Game.font.drawTextWrapped(nameChars, 0, nameChars.length, labelX, baseY, color, 0, 115);
                    char[] descChars;
                    if ((descChars = Game.questTable.getNote(questId)) != null) {
                        Game.font.drawTextMarqueeSlot(descChars, 0, descChars.length, qtyX, baseY + 50, color, 0, 150, 12, 1);
                    }
                    int stat1 = Game.questTable.getMinLevel(questId);
                    int stat2 = Game.questTable.getMaxLevel(questId);
                    // The level text is page 41 and the minimum, then, only when the maximum is
                    // above 0, a space, page 43's neighbour page 45, a space, page 41 and the
                    // maximum; a maximum of 0 leaves just the minimum part.
                    int pos = 0;
                    pos += Game.font.copyPageChars(41, numberBuffer, pos);
                    pos += BattleScreen.writeNumber(stat1, 2, numberBuffer, pos);
                    if (stat2 > 0) {
                        pos += TextUtil.fillSpace(1, numberBuffer, pos);
                        pos += Game.font.copyPageChars(45, numberBuffer, pos);
                        pos += TextUtil.fillSpace(1, numberBuffer, pos);
                        pos += Game.font.copyPageChars(41, numberBuffer, pos);
                        pos += BattleScreen.writeNumber(stat2, 2, numberBuffer, pos);
                    }
                    Game.font.drawChars(numberBuffer, 0, pos, statX, baseY + 40, color, 0);
                } else {
                    Game.font.drawPageAligned(39, 110, 110, 0, 0);
                }
            }
        } else if (mode == 2) {
            canvas.paintFrame(68, 0, 0, 0);
            // The arrow is centred on the prompt's tile by subtracting half its width, and moves
            // 10 pixels down for option 1.
            canvas.paintFrame(58, canvas.getTileOffsetX(68, 1) - canvas.getFrameWidth(58) / 2, canvas.getTileOffsetY(68, 3) + 10 * subCursor, 0);
            Game.font.drawPageAligned(143, canvas.getTileOffsetX(68, 1), canvas.getTileOffsetY(68, 1), 0, 1);
            Game.font.drawPageAligned(49, canvas.getTileOffsetX(68, 1), canvas.getTileOffsetY(68, 3), 0, 1);
            Game.font.drawPageAligned(50, canvas.getTileOffsetX(68, 1), canvas.getTileOffsetY(68, 3) + 10, 0, 1);
        } else if (mode == 3 || mode == 4) {
            canvas.paintFrame(68, 0, 0, 0);
            // Mode 3, reached for unreachable quests, shows page 138; mode 4, for cleared type 1
            // quests, shows page 142.
            int id = (mode == 3) ? 138 : 142;
            Game.font.drawPageCentered(id, canvas.getTileOffsetX(68, 3), canvas.getTileOffsetY(68, 3), 0, 1);
            backButton.drawAt(Game.graphics, -220, -150);
        }
        // The active tab's label is drawn in color 4 and the other two in color 3.
        int color = (tab == 0) ? 4 : 3;
        Game.font.drawPageAligned(134, 44, 10, color, 1);
        color = (tab == 1) ? 4 : 3;
        Game.font.drawPageAligned(135, 88, 10, color, 1);
        color = (tab == 2) ? 4 : 3;
        Game.font.drawPageAligned(136, 132, 10, color, 1);
    }

    public final void paintOver() {
        // The cursor is drawn only in the list with at least one quest, and in the confirm prompt.
        if ((mode == 0 && questCount == 0) || mode == 1 || mode == 3 || mode == 4) {

        } else {
            cursor.draw(Game.graphics);
        }
    }

    @Override
    public final void onStop() {
        // Clears the title text that the constructor set.
        Game.titleBar.setText(-1, 0);
        // Marks quests across all tabs, not just the current one, so on the next visit
        // drawQuestRow no longer gives them frame 80.
        int total = Game.questTable.count();
        for (int i = 0; i < total; i++) {
            int questId;
            // Every reachable, non-excluded quest has its roster member reset when the scene's flags
            // are cleared.
            if (!Game.isExcluded(questId = Game.questTable.idAt(i)) && Game.questTable.isReachable(questId)) {
                Game.session.markQuestSeen(questId);
            }
        }
    }
}
