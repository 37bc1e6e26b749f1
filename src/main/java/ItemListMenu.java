/*
 * Builds the battle item menu: the constructor collects the ids of owned items with flag 4 into
 * itemIds, or in the tutorial swaps three items' real counts for fixed ones, and loads the cursor
 * and two arrow sprites. scrollBy slides panel frame 56 in or out a step at a time, and draw
 * paints according to the phase from getPhase, using drawList for the resting list. drawList shows
 * an eight-entry page around getChoice, and getId maps that choice back to an item id.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListMenu extends TurnState implements Controllable {
    private Sprite cursorSprite;
    Sprite[] arrowSprites;
    /**
     * Real tutorial counts of items 0x8F, 0x90 and 0x9F in that order; filled only in the
     * tutorial.
     */
    public int[] savedCounts;
    /**
     * Item ids in ascending order, with only the first itemCount entries valid; 251 slots fit
     * every id the scan can reach.
     */
    private int[] itemIds;
    int itemCount;
    int animStep;
    int holdTicks;
    int selectedIndex;
    int result;
    /**
     * Horizontal pixel offset of the sliding panel: 0 at rest and -width when fully out.
     */
    int scrollOffset;
    private int[] rect;

    ItemListMenu() {
        savedCounts = new int[3];
        itemIds = new int[251];
        rect = new int[4];

        int slotCount = 0;
        // In the tutorial, real counts of the three items are saved in savedCounts and replaced by
        // fixed counts 3, 1 and 1 for this menu.
        if (BattleScreen.tutorial) {
            savedCounts[slotCount++] = Game.session.getItemCount(0x8F);
            savedCounts[slotCount++] = Game.session.getItemCount(0x90);
            savedCounts[slotCount++] = Game.session.getItemCount(0x9F);

            Game.session.setItemCount(0x8F, 3);
            Game.session.setItemCount(0x90, 1);
            Game.session.setItemCount(0x9F, 1);

            itemCount = 0;
            int[] preloaded = { 0x8F, 0x90, 0x9F };
            // After the overwrite each count is above zero, so an item is listed exactly when flag
            // 4 is set.
            for (int j = 0; j < preloaded.length; j++) {
                int id = preloaded[j];
                if (Game.session.getItemCount(id) > 0)
                    if (Game.items.hasFlag(id, 4))
                        itemIds[itemCount++] = id;
            }
        } else {
            itemCount = 0;
            // Lists every owned item id below 251 with flag 4 set; itemIds has room for all 251.
            for (int i = 0; i < 251; i++) {
                if (Game.session.getItemCount(i) > 0)
                    if (Game.items.hasFlag(i, 4))
                        itemIds[itemCount++] = i;
            }
            // Bar label 72 is shown for an empty list and 73 otherwise; the tutorial path leaves
            // the labels unchanged.
            if (itemCount == 0)
                Effects.setBarLabels(84, 72);
            else
                Effects.setBarLabels(84, 73);
        }

        ImageBank sprites = BattleScreen.getHudBank();
        cursorSprite = new Sprite(sprites, 0, 0);
        cursorSprite.setAnim(4);

        arrowSprites = new Sprite[2];
        for (int i = 0; i < 2; i++)
            arrowSprites[i] = new Sprite(sprites, 0, 0);
        // Arrow 0 is drawn when items lie above the page, arrow 1 when items lie below it.
        arrowSprites[0].setAnim(12);
        arrowSprites[1].setAnim(11);
    }

    /**
     * Maps the menu choice to an item id; getChoice indexes the full list, not the visible page.
     */
    public final int getId() {
        return itemIds[getChoice()];
    }

    /**
     * Moves the panel one step and reports whether the slide has finished; the third argument is
     * not read.
     */
    public final boolean scrollBy(int progress, boolean forward, boolean unused) {
        ImageBank sprites = BattleScreen.getHudBank();
        // Without a loaded HUD bank the slide never finishes and false is returned.
        if (sprites != null) {
            int size = sprites.getRectWidth(56);
            int range = -size;
            if (forward) {
                // Slides the panel in from -width to 0 over four steps of progress; true once it
                // reaches 0.
                scrollOffset = BattleScreen.interpolate(progress, 4, -size, 0);
                if (range < 0) {
                    if (scrollOffset >= 0) {
                        return true;
                    }
                } else {
                    if (scrollOffset <= 0) {
                        return true;
                    }
                }
            } else {
                // Slides out from 0 to -width; true once scrollOffset reaches -width. Only the else
                // branches run, since range is never positive for a non-negative width.
                scrollOffset = BattleScreen.interpolate(progress, 4, 0, -size);
                if (0 < range) {
                    if (scrollOffset >= range) {
                        return true;
                    }
                } else {
                    if (scrollOffset <= range) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void draw(Graphics g) {
        int phase = getPhase();
        ImageBank sprites = BattleScreen.getHudBank();

        switch (phase) {
            case 2:
            case 5:
                sprites.measureFrame(rect, 56, 0, 0, 0);
                // Both x edges of the measured rectangle shift with the panel, so markDirty covers
                // where it is drawn this frame.
                rect[0] += scrollOffset;
                rect[2] += scrollOffset;
                BattleScreen.markDirty(rect);
                sprites.paintFrame(56, scrollOffset, 0, 0);
                break;
            case 3:
                // The panel at rest, with text page 228 copied into the shared buffer and drawn at
                // (8, 50).
                sprites.paintFrame(56, 0, 0, 0);
                char[] label = BattleScreen.getTextBuffer();
                int labelLen = Game.font.copyPageChars(228, label, 0);
                Game.font.drawChars(label, 0, labelLen, 8, 50, 0, 0);
                break;
            case 1:
            // Same as phases 2 and 5, but nothing is drawn when the bank is not loaded.
            case 4:
                if (sprites != null) {
                    sprites.measureFrame(rect, 56, 0, 0, 0);
                    rect[0] += scrollOffset;
                    rect[2] += scrollOffset;
                    BattleScreen.markDirty(rect);
                    sprites.paintFrame(56, scrollOffset, 0, 0);
                }
                break;
            case 7:
                drawList(g);
                break;
        }
    }

    // Draws the visible page of items, the description, the cursor and the scroll arrows.
    private void drawList(Graphics g) {
        ImageBank sprites = BattleScreen.getHudBank();
        sprites.paintFrame(56, 0, 0, 0);
        // The page starts at choice - selectedIndex and shows up to eight items; for choice 10 and
        // selectedIndex 3 it shows items 7 to 14, with the cursor on the fourth entry.
        int choice = getChoice();

        int pad;
        // pad is the x distance of the second column; dx alternates 0, pad, 0, pad over the
        // visible entries, so even slots sit left and odd slots right.
        int dx = pad = sprites.getOffsetDeltaX(56, 3, 6);

        for (int i = 0; i < 8; i++)
            if (choice + i - selectedIndex < itemCount) {
                if (dx == 0)
                    dx = pad;
                else
                    dx = 0;

                // Highlight frame 58 goes only behind the selected entry; rows step 10 pixels per
                // pair of slots, so slots 4 and 5 share the third row.
                if (selectedIndex == i)
                    sprites.paintFrame(58, sprites.getTileOffsetX(56, 1) + dx, sprites.getTileOffsetY(56, 1) + (i / 2 * 10), 0);

                int itemId = itemIds[choice + i - selectedIndex];
                char[] name = Game.items.getName(itemId);
                sprites.paintFrame(42, sprites.getTileOffsetX(56, 2) + dx, (sprites.getTileOffsetY(56, 2) - 1) + (i / 2 * 10), 0);
                int tx = sprites.getTileOffsetX(56, 3) + dx;
                int ty = sprites.getTileOffsetY(56, 3);
                // Items not usable in battle are drawn in color 3 instead of 0.
                int color = Game.items.isBattleUsable(itemId) ? 0 : 3;

                // The selected name scrolls within 49 pixels; the others are cut with an ellipsis
                // at the same width.
                if (i == selectedIndex)
                    Game.font.drawTextScrolling(name, 0, name.length, tx, ty + (i / 2 * 10), color, 0, 49, 12);
                else
                    Game.font.drawTextEllipsized(name, 0, name.length, tx, ty + (i / 2 * 10), color, 0, 49);

                // The count is read and converted every frame, so it follows any change to the
                // session's counts.
                char[] countStr = String.valueOf(Game.session.getItemCount(itemId)).toCharArray();
                Game.font.drawChars(countStr, 0, countStr.length, sprites.getTileOffsetX(56, 4) + dx, sprites.getTileOffsetY(56, 4) + (i / 2 * 10), 0, 8);
            }
        // The chosen item's description runs in the marquee slot at tile 5.
        char[] desc = Game.items.getDescription(itemIds[choice]);
        Game.font.drawTextMarqueeSlot(desc, 0, desc.length, sprites.getTileOffsetX(56, 5), sprites.getTileOffsetY(56, 5), 5, 0, 155, 12, 1);

        dx = 0;
        // The cursor follows the same layout: an odd selectedIndex puts it in the right column and
        // row / 2 picks the line, so selectedIndex 3 lands 10 pixels down at x offset pad.
        int row = selectedIndex;
        if (row % 2 != 0) {
            dx = pad;
        }

        sprites.measureFrame(rect, 56, 0, 0, 0);
        cursorSprite.setPos(sprites.getTileOffsetX(56, 0) + dx - 13, sprites.getTileOffsetY(56, 0) + (10 * (row / 2)));
        // The cursor's bounds are marked dirty after the update, so its new area is redrawn.
        BattleScreen.updateItem(cursorSprite);
        BattleScreen.markDirty(cursorSprite.computeBounds());

        cursorSprite.draw(g);

        // For 20 items with the page starting at item 7, both arrows show, since 7 > 0 and 7 + 8 <
        // 20.
        if (getChoice() - selectedIndex > 0)
            arrowSprites[0].drawAt(g, -sprites.getTileOffsetX(56, 7), -sprites.getTileOffsetY(56, 7));
        if (getChoice() + 8 - selectedIndex < itemCount)
            arrowSprites[1].drawAt(g, -sprites.getTileOffsetX(56, 8), -sprites.getTileOffsetY(56, 8));
    }
}
