/**
 * Shop scene. The root menu offers buying, selling, forging and, when
 * {@link #town} is set, upgrading the shop. Each choice goes on to a list
 * phase, a detail phase and a result phase. {@link #mode} 0 trades in items,
 * 1 in equipment.
 **/
public final class ShopScene extends BaseScene {

    // Upgrade price, indexed by the current shop level
    private static final int[] UPGRADE_COSTS = {1500, 7500};

    /**
     * Every frame, tile offset and rectangle width the scene draws comes from this bank, so moving
     * a tile in frame 0x66, 0x46, 0x44 or 68 moves the matching field on screen.
     */
    private ImageBank sceneBank;

    /**
     * Shared pointer sprite. update places it for phases 0 and 1, and paint places it again in
     * phase 2 before drawing it.
     */
    private Sprite cursor;
    /**
     * Drawn inside the help overlay and on the result screen. Its frame advances every update, and
     * also while the help overlay is up.
     */
    private Sprite helpSprite;

    /**
     * Index 0 is drawn beside a party member whose compared stat would rise, index 1 beside one
     * whose stat would fall.
     */
    private Sprite[] compareArrows;
    /**
     * Drawn beside the quantity field in the buy and sell views. They are only animated and never
     * hidden.
     */
    private Sprite[] sideArrows;

    // Cursor row inside the visible part of the list
    private int cursorRow;
    // First visible list entry
    private int listTop;
    /**
     * Fixed at construction. It picks the item or the equipment table for every list, price and
     * name lookup, and the hint text shown in the title bar.
     */
    private int mode;
    // Chosen root action: 0 buy, 1 sell, 2 forge, 3 upgrade the shop
    private int action;
    // Yes/no choice in the detail phase
    private int choice;
    // Row chosen in the root menu
    private int selected;
    /**
     * Units to buy or sell. It stays at least 1, and update resets it to 1 whenever the cursor,
     * the window or the tab changes.
     */
    private int quantity;
    /**
     * 0 root menu, 1 list, 2 yes/no question, 3 result message. It is written only through
     * setPhase, which also sets the bar labels.
     */
    private int phase;
    /**
     * Extra value passed to setPhase. Only the equipment forge reads it, with 1 marking a refusal
     * for lack of money.
     */
    private int phaseInfo;

    /**
     * 496 = 245 + 251, the two scan bounds in collectSellItems. The buy and forge lists are bounded
     * by the table lengths instead.
     */
    private int[] itemIndexes = new int[496];
    /**
     * Number of valid entries at the front of itemIndexes. Slots past it keep stale values from
     * earlier lists.
     */
    private int itemCount;
    // Entries below this index come from the item table, the rest from the equipment table
    private int itemSplit;
    /**
     * Scratch text shared by every draw method and by the describe calls. Each view rebuilds the
     * text it needs before drawing, so no content survives from one call to the next.
     */
    private char[] textBuffer = new char[100];
    /**
     * Part item ids copied from a recipe by copyParts. They are stored as bytes, so every reader
     * masks them with & 255 to get an id in 0..255 instead of a negative number.
     */
    private byte[] partIndexes = new byte[3];
    /**
     * Count of valid entries in partIndexes, as returned by the last copyParts call. Several paths
     * overwrite it, including the paint pass.
     */
    private int partCount;
    /**
     * Entry id fixed when a forge is confirmed in the list. Phase 2 and the result screen use it
     * instead of the cursor position, because paint keeps reloading partIndexes for other rows.
     */
    private int chosenIndex;

    /**
     * Current tab. Sell lists use 0..3 and equipment buy and forge lists use 0..5. It resets to 0
     * whenever a root action is chosen.
     */
    private int tab;
    /**
     * Maps a tab index to the equipment kind compared with getKind. The tab strip shows string
     * 102 plus that kind.
     */
    private final int[] tabKinds = {4, 0, 1, 2, 3, 5};
    /**
     * String id shown in the left bar label while a tabbed list is open. setPhase and the tab
     * switch in update recompute it from tab.
     */
    private int tabLabel = 1;
    /**
     * Tab x positions taken from tiles 0..5 of frame 0x66. They are indexed like tabKinds.
     */
    private int[] tabX = new int[6];
    /**
     * String ids drawn on the sell tab strip, indexed by tab. The length of this array sets how
     * many sell tabs the tab key cycles through.
     */
    private final int[] sellTabLabels = {106, 108, 88, 87};
    /**
     * X positions of the four sell tabs, from tiles 0x11..0x14 of frame 0x66.
     */
    private int[] sellTabX = new int[4];

    /**
     * Counted once when the scene is built. paint draws this many member rows, each 15 px below
     * the previous one.
     */
    private int partySize;
    /**
     * Adds the fourth root row for the shop upgrade, both in the row limit in update and in the
     * row count in paint.
     */
    private boolean town;
    /**
     * Indexed by the kind from getKind, so kinds must stay within 0..5. Kind 4 never reaches it
     * because iconFor returns earlier.
     */
    private static final int[] kindOffsets = new int[]{2, 3, 4, 5, 0, 6};

    /**
     * Takes the sheet from Game.session, builds the cursor, help and arrow sprites, and enters
     * phase 0. It also caches the x positions of the tab strips from tiles of frame 0x66. mode and
     * town are stored first because every later phase reads them.
     */
    ShopScene(int mode, boolean town) {
        this.mode = mode;
        this.town = town;
        sceneBank = Game.session.getSheet();
        cursor = new Sprite(sceneBank, 0, 0);
        // Animation ids are indexes into the sheet. 4 is the pointer and 13 the help sprite.
        cursor.setAnim(4);
        helpSprite = new Sprite(sceneBank, 0, 0);
        helpSprite.setAnim(13);
        compareArrows = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            compareArrows[i] = new Sprite(sceneBank, 0, 0);
        }
        // compareArrows[0] gets animation 10 and is drawn for a stat gain. compareArrows[1] gets 9
        // and is drawn for a loss.
        compareArrows[0].setAnim(10);
        compareArrows[1].setAnim(9);
        sideArrows = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            sideArrows[i] = new Sprite(sceneBank, 0, 0);
        }
        sideArrows[0].setAnim(8);
        sideArrows[1].setAnim(7);
        // Fixed for the life of the scene, so members who join while it is open are not drawn.
        partySize = Game.session.countParty();
        // Enters the root menu through setPhase so that the bar labels and the screen clip are set
        // in the same way as on any later phase change.
        setPhase(0, 0);
        // The hint stays in the title bar until onStop clears it.
        int hintId = this.mode == 0 ? 122 : 121;
        Game.titleBar.setText(hintId, 1);
        // Tile indexes 0..5 line up with tabKinds. The highlight box in the draw methods is placed
        // 2 px left of these x values.
        tabX[0] = sceneBank.getTileOffsetX(0x66, 0);
        tabX[1] = sceneBank.getTileOffsetX(0x66, 1);
        tabX[2] = sceneBank.getTileOffsetX(0x66, 2);
        tabX[3] = sceneBank.getTileOffsetX(0x66, 3);
        tabX[4] = sceneBank.getTileOffsetX(0x66, 4);
        tabX[5] = sceneBank.getTileOffsetX(0x66, 5);
        // Tiles 0x11..0x14 hold the sell tab positions, in the same order as sellTabLabels.
        sellTabX[0] = sceneBank.getTileOffsetX(0x66, 0x11);
        sellTabX[1] = sceneBank.getTileOffsetX(0x66, 0x12);
        sellTabX[2] = sceneBank.getTileOffsetX(0x66, 0x13);
        sellTabX[3] = sceneBank.getTileOffsetX(0x66, 0x14);
    }

    /** Clears the hint text and drops the sprites. **/
    public final void onStop() {
        // Id -1 clears the hint set in the constructor.
        Game.titleBar.setText(-1, 0);
        // update and paint both dereference these sprites, so neither may run after onStop.
        cursor = null;
        helpSprite = null;
        compareArrows = null;
        sideArrows = null;
    }

    /**
     * Fills {@link #itemIndexes} with the sell list of the current {@link #tab}:
     * tabs 0 and 1 list held equipment of kind 4 or of any other kind, tabs 2
     * and 3 list held items carrying flag 56 or flag 4. Only entries with a
     * positive sell price are kept. {@link #itemSplit} marks where the equipment
     * entries begin.
     **/
    private void collectSellItems() {
        // Every rebuild starts from an empty list. The tab then decides which table is scanned and
        // where itemSplit ends up.
        itemCount = 0;
        switch (tab) {
            case 0: // equipment of kind 4
                // itemSplit is 0 here, so every entry collected below counts as equipment wherever
                // the split is tested.
                itemSplit = itemCount;
                for (int i = 0; i < 245; ++i) {
                    if (Game.session.getEquipmentCount(i) > 0 && Game.equipment.getKind(i) == 4) {
                        // Only entries with a positive sell price are listed, and a sale earns
                        // sell price times quantity. A listed entry therefore always pays something.
                        if (Game.equipment.getSellPrice(i) > 0) {
                            itemIndexes[itemCount++] = i;
                        }
                    }
                }
                break;
            case 1: // equipment of any other kind
                // Same split rule as tab 0. Only the kind test is inverted.
                itemSplit = itemCount;
                for (int i = 0; i < 245; ++i) {
                    if (Game.session.getEquipmentCount(i) > 0 && Game.equipment.getKind(i) != 4) {
                        if (Game.equipment.getSellPrice(i) > 0) {
                            itemIndexes[itemCount++] = i;
                        }
                    }
                }
                break;
            case 2: // items with flag 56
                // Item table scan. For each id it checks holdings, then the flag, then the sell
                // price.
                for (int i = 0; i < 251; ++i) {
                    if (Game.session.getItemCount(i) > 0) {
                        if (Game.items.hasFlag(i, 56)) {
                            if (Game.items.getSellPrice(i) > 0) {
                                itemIndexes[itemCount++] = i;
                            }
                        }
                    }
                }
                // Setting the split after the loop puts every entry below it, so all of them are
                // read as items. For example, 5 matching items give itemCount 5 and itemSplit 5,
                // and the equipment range from 5 to 5 is empty.
                itemSplit = itemCount;
                return;
            case 3: // items with flag 4
                for (int i = 0; i < 251; ++i) {
                    if (Game.session.getItemCount(i) > 0) {
                        if (Game.items.hasFlag(i, 4)) {
                            if (Game.items.getSellPrice(i) > 0) {
                                itemIndexes[itemCount++] = i;
                            }
                        }
                    }
                }
                // Same rule as tab 2.
                itemSplit = itemCount;
                break;
            // Any other tab leaves the list empty and itemSplit unchanged.
            default:
                break;
        }
    }

    /** Fills the equipment buy list with the priced, buyable entries of the current tab's kind. **/
    private void collectEquipmentItems() {
        // Bounded by the equipment table length, with only priced entries that canBuyEquipment
        // allows for this shop.
        int count = Game.equipment.entries.length;
        itemCount = 0;
        for (int i = 0; i < count; ++i) {
            // tabKinds maps the tab to a kind, so tab 0 lists kind 4, tab 1 kind 0 and so on.
            if (Game.equipment.getKind(i) == tabKinds[tab]) {
                if (Game.equipment.getPrice(i) > 0) {
                    if (Game.session.canBuyEquipment(i, town)) {
                        itemIndexes[itemCount++] = i;
                    }
                }
            }
        }
    }

    /**
     * Fills the forge list: in mode 0 the items the player has a recipe for,
     * in mode 1 the equipment of the current tab's kind the player has a
     * recipe for.
     **/
    private void collectForgeItems() {
        // No price check here. The equipment forge checks money at confirm time instead, and the
        // item forge charges nothing.
        if (mode == 0) {
            int count = Game.items.entries.length;
            itemCount = 0;
            for (int i = 0; i < count; ++i) {
                // Only the recipe decides the listing. Missing parts only grey the row in the draw
                // pass.
                if (Game.session.hasItemRecipe(i)) {
                    itemIndexes[itemCount++] = i;
                }
            }
        } else if (mode == 1) {
            int count = Game.equipment.entries.length;
            itemCount = 0;
            for (int i = 0; i < count; ++i) {
                // Equipment recipes are also filtered by the current tab's kind, so a tab change
                // must rebuild this list.
                if (Game.equipment.getKind(i) == tabKinds[tab]) {
                    if (Game.session.hasEquipmentRecipe(i)) {
                        itemIndexes[itemCount++] = i;
                    }
                }
            }
        }
    }

    /**
     * Runs once per frame. The help overlay can take the frame first, then the current phase
     * handles its keys, and finally the cursor is placed and all sprites advance one animation
     * frame.
     */
    public final void update() {
        // Cursor and window as they were before this frame's input. They are compared at the end
        // of phase 1 to reset quantity after any movement.
        int prevRow = cursorRow;
        int prevTop = listTop;
        // These start at 0 and are filled only by the branches that need them. The sell branch in
        // phase 2 reuses heldCount to see whether the entry ran out.
        int costPerUnit = 0;
        int heldCount = 0;
        if (Game.pauseTicks > 0 && phase != 3) {
            // While Game.pauseTicks > 0 outside the result phase, the yes/no choice is held on row 1
            // every frame. A confirm on row 1 backs out of the detail phase, so no purchase, sale,
            // forge or upgrade can go through while a popup is up.
            this.choice = 1;
        }
        // Until bit 2 of BattleScreen.helpFlags is set, every phase except the root menu shows the
        // help overlay. The return skips all phase input and the cursor update below.
        if ((BattleScreen.helpFlags & 2) == 0 && phase != 0) {
            helpSprite.advanceFrame();
            Effects.setBarLabels(0x48, 0x48);
            if ((Game.keys & 0x4020) != 0) {
                // Re-applies the labels of the current phase, which the overlay replaced with 0x48
                // on both sides. phase and phaseInfo stay as they were.
                setPhase(phase, phaseInfo);
                BattleScreen.helpFlags |= 2;
            }
            return;
        }
        switch (phase) {
            case 0: { // root menu: buy / sell / forge / upgrade
                if ((Game.keys & 0x8000) != 0) {
                    // The 0x8000 bits in the root menu hand event 12 to the owning scene. The shop
                    // itself changes no state.
                    scene.handleEvent(12, 0);
                } else if ((Game.keys & 0x4020) != 0) {
                    int allowed = 1;
                    // Row 3 is refused while the shop of this mode reports itself maxed. paint
                    // greys the same row with the same test.
                    if (selected == 3) {
                        if (mode == 0) {
                            if (Game.session.isItemShopMaxed()) {
                                allowed = 0;
                            }
                        } else if (Game.session.isEquipmentShopMaxed()) {
                            allowed = 0;
                        }
                    }
                    if (allowed != 0) {
                        // The root row becomes the action, and tab resets so that every list opens
                        // on its first tab.
                        action = selected;
                        tab = 0;
                        switch (action) {
                            case 0: {
                                if (mode == 0) {
                                    // The item buy list is built inline. It holds priced items
                                    // that the session reports as for sale, in table order.
                                    int count = Game.items.entries.length;
                                    itemCount = 0;
                                    for (int i = 0; i < count; ++i) {
                                        if (Game.items.getPrice(i) > 0) {
                                            if (Game.session.isItemForSale(i)) {
                                                itemIndexes[itemCount++] = i;
                                            }
                                        }
                                    }
                                } else if (mode == 1) {
                                    collectEquipmentItems();
                                }
                            }
                            break;
                            case 1:
                                // The sell list depends on the current tab, which was just reset
                                // to 0.
                                collectSellItems();
                                break;
                            case 2:
                                collectForgeItems();
                                break;
                            default:
                                break;
                        }
                        listTop = 0;
                        cursorRow = 0;
                        quantity = 1;
                        // The list, cursor and quantity are set before the phase changes because
                        // setPhase(1) reads action and tab to pick the bar labels.
                        if (action == 3) {
                            this.choice = 1;
                            setPhase(2, 0);
                        } else {
                            setPhase(1, 0);
                        }
                    }
                } else if ((Game.keys & 0x404) != 0) {
                    // The selection stops at row 0 and does not wrap.
                    if (selected > 0) {
                        selected--;
                    }
                } else if ((Game.keys & 0x900) != 0) {
                    // Row 3, the upgrade, can be reached only in the town shop. Otherwise there
                    // are three rows.
                    int allowed = this.town ? 4 : 3;
                    if (selected + 1 < allowed) {
                        selected++;
                    }
                }
                break;
            }
            case 1: { // list: scroll, switch tab, pick
                if ((Game.keys & 0x8000) != 0) {
                    // Leaves the list for the root menu. selected is kept, so the pointer returns
                    // to the row that was chosen.
                    setPhase(0, 0);
                } else if (((mode == 1 && (action == 2 || action == 0)) || action == 1)
                        && (Game.keys & 0x10000) != 0) {
                    // Sell lists cycle over the four sell tabs. For example, tab 3 plus 1 gives 4
                    // % 4 = 0.
                    if (action == 1) {
                        quantity = 1;
                        tab++;
                        // Sell tabs wrap over the four entries of sellTabLabels. The other tab
                        // lists wrap over the six kinds in tabKinds.
                        tab = tab % sellTabLabels.length;
                        // The list is rebuilt for the new tab before the labels change. The
                        // tabLabel values below match the bar label ids used in setPhase.
                        collectSellItems();
                        switch (tab) {
                            case 0: {
                                tabLabel = 108;
                            }
                            break;
                            case 1: {
                                tabLabel = 88;
                            }
                            break;
                            case 2: {
                                tabLabel = 87;
                            }
                            break;
                            case 3: {
                                tabLabel = 106;
                            }
                            break;
                            default:
                                break;
                        }
                        Effects.setBarLabels(tabLabel, 0x49);
                    } else {
                        quantity = 1;
                        tab++;
                        // Tab 5 plus 1 wraps to 0. Only the list of the current action is rebuilt.
                        tab = tab % tabKinds.length;
                        if (action == 2) {
                            collectForgeItems();
                        }
                        if (action == 0) {
                            collectEquipmentItems();
                        }
                        switch (tab) {
                            case 0: {
                                tabLabel = 102;
                            }
                            break;
                            case 1: {
                                tabLabel = 103;
                            }
                            break;
                            case 2: {
                                tabLabel = 104;
                            }
                            break;
                            case 3: {
                                tabLabel = 105;
                            }
                            break;
                            case 4: {
                                tabLabel = 107;
                            }
                            break;
                            case 5: {
                                tabLabel = 106;
                            }
                            break;
                            default:
                                break;
                        }
                        Effects.setBarLabels(tabLabel, 0x49);
                    }
                    // A new list starts at its top. The quantity reset at the end of this case
                    // also fires whenever these values change.
                    listTop = 0;
                    cursorRow = 0;
                } else if ((Game.keys & 0x4020) != 0) {
                    if (action == 0) {
                        if (mode == 0) {
                            // The unit price and the holdings of the entry under the cursor, from
                            // the table of the current mode.
                            costPerUnit = Game.items.getPrice(itemIndexes[listTop + cursorRow]);
                            heldCount = Game.session.getItemCount(itemIndexes[listTop + cursorRow]);
                        } else if (mode == 1) {
                            costPerUnit = Game.equipment.getPrice(itemIndexes[listTop + cursorRow]);
                            heldCount = Game.session.getEquipmentCount(itemIndexes[listTop + cursorRow]);
                        }
                        int budget = Game.session.getMoney();
                        // Too little money shows the result screen, which for a purchase always
                        // shows message 207. For example, price 300, quantity 2 and money 500 give
                        // 600 > 500. With 99 already held, the key does nothing.
                        if (costPerUnit * quantity > budget) {
                            setPhase(3, 0);
                        } else if (heldCount < 99) {
                            this.choice = 1;
                            setPhase(2, 0);
                        }
                    } else if (action == 1) {
                        // An empty sell list ignores the key, so phase 2 always has a real entry.
                        if (itemCount > 0) {
                            this.choice = 1;
                            setPhase(2, 0);
                        }
                    } else if (action == 2) {
                        if (itemCount > 0) {
                            if (mode == 0) {
                                // Loads the parts of the entry under the cursor, so that
                                // hasAllParts tests this entry and not the last row the paint pass
                                // read.
                                partCount = Game.items.copyParts(itemIndexes[listTop + cursorRow], partIndexes);
                            } else if (mode == 1) {
                                partCount = Game.equipment.copyParts(itemIndexes[listTop + cursorRow], partIndexes);
                            }
                            if (mode == 0) {
                                if (hasAllParts()) {
                                    // The id is fixed now. In phase 2 paint keeps overwriting
                                    // partIndexes, so the craft step reloads the parts from this
                                    // id.
                                    chosenIndex = itemIndexes[listTop + cursorRow];
                                    this.choice = 1;
                                    setPhase(2, 0);
                                }
                            } else if (mode == 1) {
                                if (hasAllParts()) {
                                    // The equipment forge charges the piece's price, so money is
                                    // checked here as well as the parts.
                                    if (Game.session.getMoney() >= Game.equipment.getPrice(itemIndexes[listTop + cursorRow])) {
                                        chosenIndex = itemIndexes[listTop + cursorRow];
                                        this.choice = 1;
                                        setPhase(2, 0);
                                    } else {
                                        // phaseInfo 1 tells drawResult that this forge was
                                        // refused for money, so it shows message 207 instead of
                                        // the forged name. Missing parts make the key do nothing
                                        // at all.
                                        setPhase(3, 1);
                                    }
                                }
                            }
                        }
                    }
                } else if ((Game.pressed & 0x900) != 0) {
                    // cursorRow is the cursor row in the six visible rows (0..5), and listTop is
                    // the first visible entry. Down moves the cursor until row 5 or the last
                    // entry, then scrolls. For example, with 10 entries it stops at cursorRow 5,
                    // listTop 4, which is index 9.
                    if (cursorRow + 1 < 6 && cursorRow + 1 < itemCount) {
                        cursorRow++;
                    } else if (cursorRow + listTop + 1 < itemCount) {
                        listTop++;
                    }
                } else if ((Game.pressed & 0x404) != 0) {
                    // Up mirrors down: the cursor moves to row 0 first, then the window scrolls
                    // back to listTop 0.
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else if (listTop > 0) {
                        listTop--;
                    }
                } else if ((Game.pressed & 0x2040) != 0) {
                    // Raising the quantity stops at whichever limit comes first: money for
                    // quantity + 1 units, or 99 held after buying. For example, price 100, money
                    // 350 and quantity 3 stop there because 400 > 350. With 97 held and quantity
                    // 2, the step stops because 3 + 97 = 100 > 99.
                    if (action == 0) {
                        if (mode == 0) {
                            costPerUnit = Game.items.getPrice(itemIndexes[listTop + cursorRow]);
                            heldCount = Game.session.getItemCount(itemIndexes[listTop + cursorRow]);
                        } else if (mode == 1) {
                            costPerUnit = Game.equipment.getPrice(itemIndexes[listTop + cursorRow]);
                            heldCount = Game.session.getEquipmentCount(itemIndexes[listTop + cursorRow]);
                        }
                        int budget = Game.session.getMoney();
                        if ((quantity + 1) * costPerUnit > budget) {
                        } else if ((quantity + 1) + heldCount > 99) {
                        } else {
                            quantity++;
                        }
                    } else if (action == 1) {
                        // The split decides which table the holdings come from. The sell quantity
                        // cannot exceed what is held. The forge list has no quantity, so these
                        // bits do nothing there.
                        if (listTop + cursorRow < itemSplit) {
                            heldCount = Game.session.getItemCount(itemIndexes[listTop + cursorRow]);
                        } else if (listTop + cursorRow < itemCount) {
                            heldCount = Game.session.getEquipmentCount(itemIndexes[listTop + cursorRow]);
                        }
                        if (quantity + 1 > heldCount) {
                        } else {
                            quantity++;
                        }
                    }
                } else if ((Game.pressed & 0x1010) != 0) {
                    // The quantity never drops below 1.
                    if (quantity > 1) {
                        quantity--;
                    }
                }
                // Any scroll or cursor step resets the quantity, so a quantity chosen for one
                // entry never carries over to another.
                if (prevTop != listTop || prevRow != cursorRow) {
                    quantity = 1;
                }
                break;
            }
            case 2: { // detail: quantity / "are you sure"
                if ((Game.keys & 0x8000) != 0) {
                    // The upgrade question returns to the root menu because it has no list. Every
                    // other action returns to its list.
                    if (action == 3) {
                        setPhase(0, 0);
                    } else {
                        setPhase(1, 0);
                    }
                } else if ((Game.keys & 0x4020) != 0) {
                    // Choice 1 is the backing-out row, so confirming on it acts like the 0x8000
                    // bits.
                    if (choice != 0) {
                        if (action == 3) {
                            setPhase(0, 0);
                        } else {
                            setPhase(1, 0);
                        }
                    } else if (action == 0) {
                        // The id is read from the list again. The cursor cannot move in phase 2,
                        // so it is the entry that was confirmed.
                        int itemId = itemIndexes[listTop + cursorRow];
                        int total = 0;
                        if (mode == 0) {
                            total = Game.items.getPrice(itemId) * quantity;
                            Game.session.addItems(itemId, quantity);
                        } else if (mode == 1) {
                            total = Game.equipment.getPrice(itemId) * quantity;
                            Game.session.addEquipment(itemId, quantity);
                        }
                        // No money check here. It was made in phase 1 with this same price and
                        // quantity, and phase 2 cannot change either value.
                        Game.session.spendMoney(total);
                        // The list is not rebuilt after a purchase, because buying never removes
                        // an entry.
                        quantity = 1;
                        setPhase(1, 0);
                        break;
                    } else if (action == 1) {
                        int itemId = itemIndexes[listTop + cursorRow];
                        int total = 0;
                        if (listTop + cursorRow < itemSplit) {
                            // Sale income uses getSellPrice, not getPrice. drawSellView and
                            // drawItemInfo show the same sell price times quantity, so all three
                            // must change together.
                            total = Game.items.getSellPrice(itemId) * quantity;
                            // heldCount is re-read after the removal. Zero means the entry has
                            // left the rebuilt list and the window must be pulled back.
                            Game.session.removeItems(itemId, quantity);
                            heldCount = Game.session.getItemCount(itemId);
                        } else if (listTop + cursorRow < itemCount) {
                            total = Game.equipment.getSellPrice(itemId) * quantity;
                            Game.session.removeEquipment(itemId, quantity);
                            heldCount = Game.session.getEquipmentCount(itemId);
                        }
                        // Income is credited before the list is rebuilt. Rebuilding does not touch
                        // money.
                        Game.session.earnMoney(total);
                        collectSellItems();
                        // The sold entry left the rebuilt list, so listTop and cursorRow are pulled
                        // back to keep listTop + cursorRow < itemCount. For example, with 8
                        // entries, listTop 2 and the last one sold, itemCount drops to 7 and
                        // 7 - 2 < 7. listTop becomes 1, and if the cursor now points past the end
                        // it steps up a row.
                        if (heldCount == 0) {
                            // The window is pulled up a row when six or fewer entries remain from
                            // listTop. This keeps the six-row window filled when possible.
                            if (itemCount - listTop < 7 && listTop > 0) {
                                listTop--;
                            }
                            // After the window step, the cursor may still point past the end. It
                            // moves up a row, or scrolls the window when it is already on row 0.
                            if (listTop + cursorRow >= itemCount) {
                                if (cursorRow > 0) {
                                    cursorRow--;
                                } else if (listTop > 0) {
                                    listTop--;
                                }
                            }
                        }
                        // The list phase is re-entered with quantity 1 and the same tab.
                        quantity = 1;
                        setPhase(1, 0);
                        break;
                    } else if (action == 2) {
                        if (mode == 0) {
                            // paint calls copyParts for every visible row, so partIndexes and
                            // partCount may hold another entry's parts by now. They are re-read
                            // for chosenIndex here, and the loop below removes one of each part.
                            partCount = Game.items.copyParts(chosenIndex, partIndexes);
                            // The item forge goes through craftItem and then rebuilds the recipe
                            // list, returning the cursor to the top.
                            Game.session.craftItem(chosenIndex);
                            collectForgeItems();
                            listTop = 0;
                            cursorRow = 0;
                        } else if (mode == 1) {
                            partCount = Game.equipment.copyParts(chosenIndex, partIndexes);
                            // The equipment forge adds one piece and charges its price. The list
                            // and the cursor are kept.
                            Game.session.addEquipment(chosenIndex, 1);
                            Game.session.spendMoney(Game.equipment.getPrice(chosenIndex));
                        }
                        // One unit of each part is taken after the craft for both modes. partCount
                        // comes from the reload just above.
                        int i = 0;
                        for (; i < partCount; ++i) {
                            Game.session.removeItems(partIndexes[i] & 255, 1);
                        }
                        // Info 0 makes drawResult show the forged entry's name.
                        setPhase(3, 0);
                        break;
                    } else if (action == 3) {
                        int cost;
                        if (mode == 0) {
                            // The price is indexed by the current level. For example, level 0
                            // costs 1500 and level 1 costs 7500. With 2000 money at level 1, 2000
                            // < 7500, so choice becomes 1 and message 207 follows.
                            cost = UPGRADE_COSTS[Game.session.getItemShopLevel()];
                        } else {
                            cost = UPGRADE_COSTS[Game.session.getEquipmentShopLevel()];
                        }
                        if (Game.session.getMoney() >= cost) {
                            // choice doubles as the upgrade result: 0 after a paid upgrade, 1
                            // when money falls short. drawResult reads it to pick between the
                            // success text and message 207. The price was taken from the level as
                            // it stood before the upgrade call.
                            this.choice = 0;
                            Game.session.spendMoney(cost);
                            if (mode == 0) {
                                Game.session.upgradeItemShop();
                            } else {
                                Game.session.upgradeEquipmentShop();
                            }
                            setPhase(3, 0);
                        } else {
                            this.choice = 1;
                            setPhase(3, 0);
                        }
                        break;
                    }
                } else if ((Game.keys & 0x900) != 0) {
                    // The answer row moves between 0 and 1 and does not wrap. The 0x900 bits go
                    // down to 1, the 0x404 bits up to 0.
                    if (choice < 1) {
                        choice++;
                    }
                } else if ((Game.keys & 0x404) != 0) {
                    if (choice > 0) {
                        choice--;
                    }
                }
                break;
            }
            case 3: { // result message
                // The result screen closes with either key set. The upgrade returns to the root
                // menu, every other action to its list, which is not rebuilt here.
                if ((Game.keys & 0x8000) != 0) {
                    if (action == 3) {
                        setPhase(0, 0);
                    } else {
                        setPhase(1, 0);
                    }
                } else if ((Game.keys & 0x4020) != 0) {
                    if (action == 3) {
                        setPhase(0, 0);
                    } else {
                        setPhase(1, 0);
                    }
                }
                break;
            }
        }
        if (phase == 0) {
            // Root rows are 10 px apart from y 80.
            cursor.setPos(60, 80 + 10 * selected);
        } else if (phase == 1) {
            int dy;
            // Tabbed lists take their first row from tile 0x16 of frame 0x66. The item buy and
            // item forge lists use tile 12 of frame 0x46. Each row adds 10 px.
            if ((mode == 1 && (action == 2 || action == 0)) || action == 1) {
                dy = sceneBank.getTileOffsetY(0x66, 0x16);
            } else {
                dy = sceneBank.getTileOffsetY(0x46, 12) + (action == 0 || action == 2 ? 0 : 10);
            }
            cursor.setPos(sceneBank.getTileOffsetX(0x66, 0x16), dy + 10 * cursorRow);
        } else if (phase == 2) {
            // paint sets the phase 2 position again before drawing, so the position drawn is the
            // one set there.
            cursor.setPos(sceneBank.getTileOffsetX(0x44, 0x0F), sceneBank.getTileOffsetY(0x44, 0x0F) + 17 + 10 * choice);
        }
        // All sprites advance every frame that gets past the help overlay, whatever the phase.
        cursor.advanceFrame();
        helpSprite.advanceFrame();
        for (int i = 0; i < compareArrows.length; ++i) {
            compareArrows[i].advanceFrame();
        }
        for (int i = 0; i < sideArrows.length; ++i) {
            sideArrows[i].advanceFrame();
        }
    }

    /**
     * List icon for an equipment entry. Kind 4 uses frame 85 plus the first
     * party member (0..4) that can equip it; other kinds use
     * {@link #kindOffsets} plus 43.
     **/
    private static int iconFor(int entry) {
        int stat;
        int result;
        // The kind is read once and reused to index kindOffsets below.
        if ((stat = Game.equipment.getKind(entry)) == 4) {
            result = 85;
            // Party members 0..4 are tried in order, and the first that can equip the piece picks
            // the frame. For example, if only member 2 can use it, the result is 87. If none can,
            // it stays 85.
            for (int i = 0; i < 5; ++i) {
                if (Game.equipment.canUseOn(entry, i)) {
                    return i + 85;
                }
            }
            return result;
        }
        // For example, kind 0 gives kindOffsets[0] = 2, so frame 45.
        result = 43 + kindOffsets[stat];
        return result;
    }

    /** Equipment buy view: tab strip, six-row list, description and numeric fields. **/
    private void drawEquipmentView() {
        // Frame 0x66 is the background shared by the equipment buy, sell and equipment forge
        // views.
        sceneBank.paintFrame(0x66, 0, 0, 0);
        // The entry under the cursor feeds the description and the fields in the lower part of the
        // view.
        int entry = itemIndexes[listTop + cursorRow];
        // The active tab gets a filled box 3 px wider than its text and is drawn in colour 1. The
        // others use colour 3. The text id is 102 plus the tab's kind.
        for (int i = 0; i < tabKinds.length; ++i) {
            if (i == tab) {
                int bgWidth = Game.font.measurePageWidth(102 + tabKinds[i]);
                Game.graphics.setColor(0xC4833C);
                Game.graphics.fillRect(tabX[i] - 2, sceneBank.getTileOffsetY(0x66, 0) - 1, bgWidth + 3, 12);
                Game.font.drawPageAligned(102 + tabKinds[i], tabX[i], sceneBank.getTileOffsetY(0x66, 0), 1, 0);
            } else {
                Game.font.drawPageAligned(102 + tabKinds[i], tabX[i], sceneBank.getTileOffsetY(0x66, 0), 3, 0);
            }
        }
        // Frame 0x67 is the row highlight. It moves 10 px per cursor row.
        sceneBank.paintFrame(0x67, sceneBank.getTileOffsetX(0x66, 0x15), sceneBank.getTileOffsetY(0x66, 0x15) + cursorRow * 10, 0);
        // At most six rows from listTop, stopping early at the end of the list.
        for (int i = 0; i < 6; ++i) {
            int idx = listTop + i;
            if (idx >= itemCount) {
                break;
            }
            char[] name = Game.equipment.getName(itemIndexes[idx]);
            int y = sceneBank.getTileOffsetY(0x66, 6) + i * 10;
            int frameId = iconFor(itemIndexes[idx]);
            sceneBank.paintFrame(frameId, sceneBank.getTileOffsetX(0x66, 6), y, 0);
            int amount = Game.session.getEquipmentCount(itemIndexes[idx]);
            int cost = Game.equipment.getPrice(itemIndexes[idx]);
            int budget = Game.session.getMoney();
            // Rows that cannot be bought are drawn in colour 4: 99 held, or a unit price above the
            // money. This matches the checks in update.
            boolean fits = amount != 99 && cost <= budget;
            int color = fits ? 0 : 4;
            if (i == cursorRow) {
                // Only the cursor row scrolls its name as a marquee. The other rows are cut to 50
                // px.
                Game.font.drawTextMarqueeSlot(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, color, 0, 50, 12, 0);
            } else {
                Game.font.drawTextEllipsized(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, color, 0, 50);
            }
        }
        // describe writes the entry's text into textBuffer and returns its length, which limits
        // the drawn range.
        int pos = Game.equipment.describe(entry, textBuffer);
        Game.font.drawTextMarqueeShared(textBuffer, 0, pos, sceneBank.getTileOffsetX(0x66, 0x10), sceneBank.getTileOffsetY(0x66, 0x10), 5, 0, 155, 20);
        // Each field is a label string followed by string 0x2B, placed right after the label's
        // measured width.
        Game.font.drawPageAligned(0xC2, sceneBank.getTileOffsetX(0x66, 8), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 8) + Game.font.measurePageWidth(0xC2), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
        BattleScreen.drawValue(Game.session.getEquipmentCount(entry), sceneBank.getTileOffsetX(0x66, 9), sceneBank.getTileOffsetY(0x66, 9), 2, 0, false);
        sideArrows[0].drawAt(Game.graphics, -sceneBank.getTileOffsetX(0x66, 0x17), -sceneBank.getTileOffsetY(0x66, 0x17));
        sideArrows[1].drawAt(Game.graphics, -sceneBank.getTileOffsetX(0x66, 0x18), -sceneBank.getTileOffsetY(0x66, 0x18));
        Game.font.drawPageAligned(0xC5, sceneBank.getTileOffsetX(0x66, 10), sceneBank.getTileOffsetY(0x66, 10), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 10) + Game.font.measurePageWidth(0xC5), sceneBank.getTileOffsetY(0x66, 10), 3, 0);
        BattleScreen.drawValue(quantity, sceneBank.getTileOffsetX(0x66, 11), sceneBank.getTileOffsetY(0x66, 11), 2, 0, false);
        Game.font.drawPageAligned(0xC6, sceneBank.getTileOffsetX(0x66, 12), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 12) + Game.font.measurePageWidth(0xC6), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
        // The money fields are string 40 followed by writeNumber's output with width argument 7.
        // Both return the number of chars written, so p2 is the full text length.
        int p1 = Game.font.copyPageChars(40, textBuffer, 0);
        // The shown total is price times quantity, the same sum that phase 2 charges.
        int p2 = p1 + BattleScreen.writeNumber(Game.equipment.getPrice(entry) * quantity, 7, textBuffer, p1);
        String total = new String(textBuffer, 0, p2);
        char[] totalChars = String.valueOf((new StringBuffer(total)).toString()).toCharArray();
        Game.font.drawChars(totalChars, 0, totalChars.length, 32 + sceneBank.getTileOffsetX(0x66, 13), sceneBank.getTileOffsetY(0x66, 13), 0, 8);
        Game.font.drawPageAligned(0xC4, sceneBank.getTileOffsetX(0x66, 14), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 14) + Game.font.measurePageWidth(0xC4), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
        int q1 = Game.font.copyPageChars(40, textBuffer, 0);
        int q2 = q1 + BattleScreen.writeNumber(Game.session.getMoney(), 7, textBuffer, q1);
        String balance = new String(textBuffer, 0, q2);
        char[] balanceChars = String.valueOf((new StringBuffer(balance)).toString()).toCharArray();
        Game.font.drawChars(balanceChars, 0, balanceChars.length, 32 + sceneBank.getTileOffsetX(0x66, 15), sceneBank.getTileOffsetY(0x66, 15), 0, 8);
    }

    /** Sell view: tab strip, mixed item/equipment list, description and numeric fields. **/
    private void drawSellView() {
        sceneBank.paintFrame(0x66, 0, 0, 0);
        int value = 0;
        // Read even when itemCount is 0. The lookups below test the index against itemSplit and
        // itemCount before using the entry.
        int entry = itemIndexes[listTop + cursorRow];
        for (int i = 0; i < sellTabLabels.length; ++i) {
            if (i == tab) {
                // Same highlight box as the kind tabs, with the x positions taken from sellTabX.
                int bgWidth = Game.font.measurePageWidth(sellTabLabels[i]);
                Game.graphics.setColor(0xC4833C);
                Game.graphics.fillRect(sellTabX[i] - 2, sceneBank.getTileOffsetY(0x66, 0) - 1, bgWidth + 3, 12);
                Game.font.drawPageAligned(sellTabLabels[i], sellTabX[i], sceneBank.getTileOffsetY(0x66, 0x11), 1, 0);
            } else {
                Game.font.drawPageAligned(sellTabLabels[i], sellTabX[i], sceneBank.getTileOffsetY(0x66, 0x11), 3, 0);
            }
        }
        // An empty list shows string 0x2C instead of rows. The rest of the view still reads
        // itemIndexes[listTop + cursorRow].
        if (itemCount == 0) {
            Game.font.drawPageAligned(0x2C, sceneBank.getTileOffsetX(0x66, 7), sceneBank.getTileOffsetY(0x66, 7), 0, 0);
        } else {
            sceneBank.paintFrame(0x67, sceneBank.getTileOffsetX(0x66, 0x15), sceneBank.getTileOffsetY(0x66, 0x15) + cursorRow * 10, 0);
            for (int i = 0; i < 6; ++i) {
                int idx = listTop + i;
                if (idx >= itemCount) {
                    break;
                }
                char[] name = null;
                int y = sceneBank.getTileOffsetY(0x66, 6) + i * 10;
                // Entries below itemSplit are items. An item with flag 56 and a positive kind uses
                // frame 89 plus its kind (kind 3 gives 92). Every other item uses frame 42.
                if (idx < itemSplit) {
                    name = Game.items.getName(itemIndexes[idx]);
                    int frameId = 42;
                    int kind;
                    if (Game.items.hasFlag(itemIndexes[idx], 56) && (kind = Game.items.getKind(itemIndexes[idx])) > 0) {
                        frameId = 89 + kind;
                    }
                    sceneBank.paintFrame(frameId, sceneBank.getTileOffsetX(0x66, 6), y, 0);
                } else if (idx < itemCount) {
                    name = Game.equipment.getName(itemIndexes[idx]);
                    int frameId = iconFor(itemIndexes[idx]);
                    sceneBank.paintFrame(frameId, sceneBank.getTileOffsetX(0x66, 6), y, 0);
                }
                if (i == cursorRow) {
                    Game.font.drawTextMarqueeSlot(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, 0, 0, 50, 12, 0);
                } else {
                    Game.font.drawTextEllipsized(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, 0, 0, 50);
                }
            }
        }
        // Items show their stored description. Equipment shows the text built by describe. Past
        // the end of the list, no description is drawn.
        if (listTop + cursorRow < itemSplit) {
            char[] desc = Game.items.getDescription(entry);
            Game.font.drawTextMarqueeSlot(desc, 0, desc.length, sceneBank.getTileOffsetX(0x66, 0x10), sceneBank.getTileOffsetY(0x66, 0x10), 5, 0, 96, 12, 1);
        } else if (listTop + cursorRow < itemCount) {
            int pos = Game.equipment.describe(entry, textBuffer);
            Game.font.drawTextMarqueeSlot(textBuffer, 0, pos, sceneBank.getTileOffsetX(0x66, 0x10), sceneBank.getTileOffsetY(0x66, 0x10), 5, 0, 96, 12, 1);
        }
        Game.font.drawPageAligned(0xC2, sceneBank.getTileOffsetX(0x66, 8), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 8) + Game.font.measurePageWidth(0xC2), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
        // The owned field reads holdings from the table that the split picks, and stays 0 past the
        // end of the list.
        if (listTop + cursorRow < itemSplit) {
            value = Game.session.getItemCount(entry);
        } else if (listTop + cursorRow < itemCount) {
            value = Game.session.getEquipmentCount(entry);
        }
        BattleScreen.drawValue(value, sceneBank.getTileOffsetX(0x66, 9), sceneBank.getTileOffsetY(0x66, 9), 2, 0, false);
        sideArrows[0].drawAt(Game.graphics, -sceneBank.getTileOffsetX(0x66, 0x17), -sceneBank.getTileOffsetY(0x66, 0x17));
        sideArrows[1].drawAt(Game.graphics, -sceneBank.getTileOffsetX(0x66, 0x18), -sceneBank.getTileOffsetY(0x66, 0x18));
        Game.font.drawPageAligned(0xC7, sceneBank.getTileOffsetX(0x66, 10), sceneBank.getTileOffsetY(0x66, 10), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 10) + Game.font.measurePageWidth(0xC7), sceneBank.getTileOffsetY(0x66, 10), 3, 0);
        BattleScreen.drawValue(quantity, sceneBank.getTileOffsetX(0x66, 11), sceneBank.getTileOffsetY(0x66, 11), 2, 0, false);
        Game.font.drawPageAligned(0xC8, sceneBank.getTileOffsetX(0x66, 12), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 12) + Game.font.measurePageWidth(0xC8), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
        // The shown total uses getSellPrice times quantity, the same as the income paid in
        // update.
        if (listTop + cursorRow < itemSplit) {
            value = Game.items.getSellPrice(entry) * quantity;
        } else if (listTop + cursorRow < itemCount) {
            value = Game.equipment.getSellPrice(entry) * quantity;
        }
        int p1 = Game.font.copyPageChars(40, textBuffer, 0);
        int p2 = p1 + BattleScreen.writeNumber(value, 7, textBuffer, p1);
        String total = new String(textBuffer, 0, p2);
        char[] totalChars = String.valueOf((new StringBuffer(total)).toString()).toCharArray();
        // The sell view places its money text 40 px past the tile. The buy view uses 32.
        Game.font.drawChars(totalChars, 0, totalChars.length, 40 + sceneBank.getTileOffsetX(0x66, 13), sceneBank.getTileOffsetY(0x66, 13), 0, 8);
        Game.font.drawPageAligned(0xC4, sceneBank.getTileOffsetX(0x66, 14), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
        Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 14) + Game.font.measurePageWidth(0xC4), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
        int q1 = Game.font.copyPageChars(40, textBuffer, 0);
        int q2 = q1 + BattleScreen.writeNumber(Game.session.getMoney(), 7, textBuffer, q1);
        String balance = new String(textBuffer, 0, q2);
        char[] balanceChars = String.valueOf((new StringBuffer(balance)).toString()).toCharArray();
        Game.font.drawChars(balanceChars, 0, balanceChars.length, 40 + sceneBank.getTileOffsetX(0x66, 15), sceneBank.getTileOffsetY(0x66, 15), 0, 8);
    }

    /** Checks that every item named in {@link #partIndexes} is in stock. **/
    private boolean hasAllParts() {
        // It tests whatever partIndexes and partCount hold, so callers must run copyParts for the
        // entry first. With partCount 0 it returns true.
        int i = 0;
        for (; i < partCount; ++i) {
            // One unit of each part is enough. The parts are read from the entry's recipe by
            // copyParts.
            if (Game.session.getItemCount(partIndexes[i] & 255) == 0) {
                return false;
            }
        }
        return true;
    }

    /** Item forge view: recipe list, the needed parts with their stock, and the description. **/
    private void drawItemForgeView() {
        // The item forge uses frame 0x46 and its tiles instead of the 0x66 layout.
        sceneBank.paintFrame(0x46, 0, 0, 0);
        int entry = itemIndexes[listTop + cursorRow];
        if (itemCount == 0) {
            Game.font.drawPageAligned(0x2C, sceneBank.getTileOffsetX(0x46, 1), sceneBank.getTileOffsetY(0x46, 1), 0, 0);
        } else {
            sceneBank.paintFrame(0x3a, sceneBank.getTileOffsetX(0x46, 11), sceneBank.getTileOffsetY(0x46, 11) + cursorRow * 10, 0);
            for (int i = 0; i < 6; ++i) {
                int idx = listTop + i;
                if (idx >= itemCount) {
                    break;
                }
                char[] name = Game.items.getName(itemIndexes[idx]);
                int y = sceneBank.getTileOffsetY(0x46, 0) + i * 10;
                sceneBank.paintFrame(0x2a, sceneBank.getTileOffsetX(0x46, 0), y, 0);
                // Each visible row loads its own parts to colour its name. After the loop,
                // partIndexes holds the last row's parts, which is why they are loaded again for
                // the cursor entry below.
                partCount = Game.items.copyParts(itemIndexes[idx], partIndexes);
                int color = hasAllParts() ? 0 : 4;
                if (i == cursorRow) {
                    Game.font.drawTextMarqueeSlot(name, 0, name.length, sceneBank.getTileOffsetX(0x46, 1), y, color, 0, 50, 12, 0);
                } else {
                    Game.font.drawTextEllipsized(name, 0, name.length, sceneBank.getTileOffsetX(0x46, 1), y, color, 0, 50);
                }
            }
        }
        // The parts block is drawn only for a real entry, so an empty list shows only string 0x2C.
        if (listTop + cursorRow < itemCount) {
            Game.font.copyPageChars(0x35, textBuffer, 0);
            // Reloads the cursor entry's parts, replacing those of the last painted row.
            partCount = Game.items.copyParts(entry, partIndexes);
            Game.font.drawPageAligned(0xCE, sceneBank.getTileOffsetX(0x46, 2), sceneBank.getTileOffsetY(0x46, 2), 3, 0);
            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x46, 2) + Game.font.measurePageWidth(0xCE), sceneBank.getTileOffsetY(0x46, 2), 3, 0);
            int refX = sceneBank.getTileOffsetX(0x46, 15);
            int m = Game.font.measurePageWidth(0xC3);
            Game.font.drawPageAligned(0xC3, refX, sceneBank.getTileOffsetY(0x46, 2), 3, 0);
            Game.font.drawPageAligned(0x2B, refX + m, sceneBank.getTileOffsetY(0x46, 2), 3, 0);
            for (int i = 0; i < partCount; ++i) {
                char[] iname = Game.items.getName(partIndexes[i] & 255);
                int amount;
                // A part with none in stock is drawn in colour 4, the colour the list uses for
                // rows that cannot be made.
                int c = (amount = Game.session.getItemCount(partIndexes[i] & 255)) == 0 ? 4 : 0;
                Game.font.drawTextMarqueeSlot(iname, 0, iname.length, sceneBank.getTileOffsetX(0x46, 4), sceneBank.getTileOffsetY(0x46, 4) + i * 10, c, 0, 49, 12, i + 2);
                // The stock count goes next to each part name with width argument 2, 10 px per
                // part row.
                int s = BattleScreen.writeNumber(amount, 2, textBuffer, 0);
                Game.font.drawChars(textBuffer, 0, s, refX + 16, sceneBank.getTileOffsetY(0x46, 16) + i * 10, 0, 8);
            }
            char[] desc = Game.items.getDescription(entry);
            Game.font.drawTextMarqueeSlot(desc, 0, desc.length, sceneBank.getTileOffsetX(0x46, 10), sceneBank.getTileOffsetY(0x46, 10), 5, 0, 96, 12, 1);
        }
    }

    /** Equipment forge view: tab strip, recipe list, needed parts, cost and money. **/
    private void drawEquipmentForgeView() {
        sceneBank.paintFrame(0x66, 0, 0, 0);
        int entry = itemIndexes[listTop + cursorRow];
        for (int i = 0; i < tabKinds.length; ++i) {
            if (i == tab) {
                int bgWidth = Game.font.measurePageWidth(102 + tabKinds[i]);
                Game.graphics.setColor(0xC4833C);
                Game.graphics.fillRect(tabX[i] - 2, sceneBank.getTileOffsetY(0x66, 0) - 1, bgWidth + 3, 12);
                Game.font.drawPageAligned(102 + tabKinds[i], tabX[i], sceneBank.getTileOffsetY(0x66, 0), 1, 0);
            } else {
                Game.font.drawPageAligned(102 + tabKinds[i], tabX[i], sceneBank.getTileOffsetY(0x66, 0), 3, 0);
            }
        }
        if (itemCount == 0) {
            Game.font.drawPageAligned(0x2C, sceneBank.getTileOffsetX(0x66, 7), sceneBank.getTileOffsetY(0x66, 7), 0, 0);
        } else {
            sceneBank.paintFrame(0x67, sceneBank.getTileOffsetX(0x66, 0x15), sceneBank.getTileOffsetY(0x66, 0x15) + cursorRow * 10, 0);
            for (int i = 0; i < 6; ++i) {
                int idx = listTop + i;
                if (idx >= itemCount) {
                    break;
                }
                char[] name = Game.equipment.getName(itemIndexes[idx]);
                int y = sceneBank.getTileOffsetY(0x66, 6) + i * 10;
                int frameId = iconFor(itemIndexes[idx]);
                sceneBank.paintFrame(frameId, sceneBank.getTileOffsetX(0x66, 6), y, 0);
                // Same per-row reload as in drawItemForgeView. The selected entry's parts are
                // reloaded below.
                partCount = Game.equipment.copyParts(itemIndexes[idx], partIndexes);
                int color = hasAllParts() ? 0 : 4;
                if (i == cursorRow) {
                    Game.font.drawTextMarqueeSlot(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, color, 0, 50, 12, 0);
                } else {
                    Game.font.drawTextEllipsized(name, 0, name.length, sceneBank.getTileOffsetX(0x66, 7), y, color, 0, 50);
                }
            }
        }
        if (listTop + cursorRow < itemCount) {
            Game.font.copyPageChars(0x35, textBuffer, 0);
            // Reload for the cursor entry, as in drawItemForgeView.
            partCount = Game.equipment.copyParts(entry, partIndexes);
            Game.font.drawPageAligned(0xCE, sceneBank.getTileOffsetX(0x66, 8), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 8) + Game.font.measurePageWidth(0xCE), sceneBank.getTileOffsetY(0x66, 8), 3, 0);
            int refX = sceneBank.getTileOffsetX(0x66, 25);
            int m = Game.font.measurePageWidth(0xC3);
            Game.font.drawPageAligned(0xC3, refX, sceneBank.getTileOffsetY(0x66, 8), 3, 0);
            Game.font.drawPageAligned(0x2B, refX + m, sceneBank.getTileOffsetY(0x66, 8), 3, 0);
            for (int i = 0; i < partCount; ++i) {
                char[] iname = Game.items.getName(partIndexes[i] & 255);
                int amount;
                int c = (amount = Game.session.getItemCount(partIndexes[i] & 255)) == 0 ? 4 : 0;
                Game.font.drawTextMarqueeSlot(iname, 0, iname.length, sceneBank.getTileOffsetX(0x66, 10), sceneBank.getTileOffsetY(0x66, 10) + i * 10, c, 0, 49, 12, i + 2);
                int s = BattleScreen.writeNumber(amount, 2, textBuffer, 0);
                // Part stock here sits 8 px right of the stock header. The item forge view uses
                // 16.
                Game.font.drawChars(textBuffer, 0, s, refX + 8, sceneBank.getTileOffsetY(0x66, 26) + i * 10, 0, 4);
            }
            // The cost is the price of a single piece, since a forge makes exactly one.
            Game.font.drawPageAligned(0xC9, sceneBank.getTileOffsetX(0x66, 12), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 12) + Game.font.measurePageWidth(0xC9), sceneBank.getTileOffsetY(0x66, 12), 3, 0);
            int o1 = Game.font.copyPageChars(40, textBuffer, 0);
            int o2 = o1 + BattleScreen.writeNumber(Game.equipment.getPrice(entry), 7, textBuffer, o1);
            Game.font.drawChars(textBuffer, 0, o2, 40 + sceneBank.getTileOffsetX(0x66, 13), sceneBank.getTileOffsetY(0x66, 13), 0, 8);
            Game.font.drawPageAligned(0xC4, sceneBank.getTileOffsetX(0x66, 14), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(0x66, 14) + Game.font.measurePageWidth(0xC4), sceneBank.getTileOffsetY(0x66, 14), 3, 0);
            int q1 = Game.font.copyPageChars(40, textBuffer, 0);
            int q2 = q1 + BattleScreen.writeNumber(Game.session.getMoney(), 7, textBuffer, q1);
            String balance = new String(textBuffer, 0, q2);
            char[] balanceChars = String.valueOf((new StringBuffer(balance)).toString()).toCharArray();
            Game.font.drawChars(balanceChars, 0, balanceChars.length, 40 + sceneBank.getTileOffsetX(0x66, 15), sceneBank.getTileOffsetY(0x66, 15), 0, 8);
            // describe reuses textBuffer, so it runs after the money text has been drawn.
            int descLength = Game.equipment.describe(entry, textBuffer);
            Game.font.drawTextMarqueeSlot(textBuffer, 0, descLength, sceneBank.getTileOffsetX(0x66, 0x10), sceneBank.getTileOffsetY(0x66, 0x10), 5, 0, 96, 12, 1);
        }
    }

    /** Result message shown after buying, forging or upgrading. **/
    private void drawResult() {
        // Frame 0x44 is the result box. Every branch draws on top of it.
        sceneBank.paintFrame(0x44, 0, 0, 0);
        if (action == 0) {
            // A purchase reaches the result phase only through the money check in the list, so it
            // always shows message 207.
            showPrompt(0xcf, 0);
        } else if (action == 2) {
            if (mode == 0) {
                char[] cname = Game.items.getName(chosenIndex);
                // The crafted item's name goes into textBuffer. drawMessage draws it on the tile 2
                // line with string 212 10 px below.
                System.arraycopy(cname, 0, textBuffer, 0, cname.length);
                int fc = 0 + cname.length;
                drawMessage(textBuffer, fc, 1, 212, -1, -1, 0);
            } else if (mode == 1) {
                // Info 1 marks a forge refused for money, and the prompt replaces the success
                // text.
                if (phaseInfo != 1) {
                    char[] hname = Game.equipment.getName(chosenIndex);
                    System.arraycopy(hname, 0, textBuffer, 0, hname.length);
                    int fh = 0 + hname.length;
                    Game.font.drawPageAligned(215, sceneBank.getTileOffsetX(68, 2), sceneBank.getTileOffsetY(68, 2), 0, 1);
                    Game.font.drawChars(textBuffer, 0, fh, sceneBank.getTileOffsetX(68, 3), sceneBank.getTileOffsetY(68, 3), 0, 1);
                } else {
                    showPrompt(0xcf, 0);
                }
            }
        } else if (action == 3) {
            // choice 0 here means the upgrade was paid. 1 means money fell short and message
            // 207 is shown.
            if (choice == 0) {
                int textId;
                if (mode == 0) {
                    textId = 219;
                } else {
                    textId = 217;
                }
                // The success text is 219 for the item shop and 217 for the equipment shop, drawn
                // 20 px below tile 1.
                Game.font.drawPageAligned(textId, sceneBank.getTileOffsetX(68, 1), sceneBank.getTileOffsetY(68, 1) + 20, 0, 1);
                int w1 = Game.font.measurePageWidth(221);
                int w2 = Game.font.measurePageWidth(222);
                // Strings 221 and 222 are centred as a pair on tile 2's x. For example, widths 30
                // and 50 start the first at x - 40 and the second at x - 10.
                Game.font.drawPageAligned(221, sceneBank.getTileOffsetX(68, 2) - (w1 + w2) / 2, sceneBank.getTileOffsetY(68, 2) + 20, 0, 4);
                Game.font.drawPageAligned(222, sceneBank.getTileOffsetX(68, 2) - (w1 + w2) / 2 + w1, sceneBank.getTileOffsetY(68, 2) + 20, 0, 4);
            } else {
                showPrompt(0xcf, 0);
            }
        }
        // The help sprite marks the result box. It is drawn whichever message was shown.
        helpSprite.setPos(sceneBank.getTileOffsetX(68, 14), sceneBank.getTileOffsetY(68, 5));
        helpSprite.draw(Game.graphics);
    }

    /** Buy/sell question with name and quantity, the money and the total. **/
    private void drawItemInfo() {
        char[] ibuf = null;
        // Called only in phase 2, where the cursor entry is the one that was confirmed in the
        // list.
        int entry = itemIndexes[listTop + cursorRow];
        // drawChoiceBox paints the box and the choice pointer.
        drawChoiceBox(4);
        if (action == 0) {
            if (mode == 0) {
                ibuf = Game.items.getName(entry);
            } else if (mode == 1) {
                ibuf = Game.equipment.getName(entry);
            }
        } else if (action == 1) {
            if (listTop + cursorRow < itemSplit) {
                ibuf = Game.items.getName(entry);
            } else if (listTop + cursorRow < itemCount) {
                ibuf = Game.equipment.getName(entry);
            }
        }
        // The question is built as prefix (0xcc buy, 0xcd sell), then the name, then string 0xCB,
        // then the quantity, then '?'. All of it has to fit in the 100 chars of textBuffer.
        int fs = action == 0 ? 0xcc : 0xcd;
        int fq = 0 + Game.font.copyPageChars(fs, textBuffer, 0);
        System.arraycopy(ibuf, 0, textBuffer, fq, ibuf.length);
        int fsep;
        int ftail;
        // The chained assignment first moves fq past the name, then fsep past string 0xCB, and
        // ftail past the quantity digits.
        ftail = (fsep = (fq += ibuf.length) + Game.font.copyPageChars(0xCB, textBuffer, fq))
                + BattleScreen.writeNumber(quantity, 2, textBuffer, fsep);
        textBuffer[ftail] = '?'; // trailing question mark
        ++ftail;
        Game.font.drawChars(textBuffer, 0, ftail, sceneBank.getTileOffsetX(68, 1), sceneBank.getTileOffsetY(68, 1), 0, 1);
        // Money line: label 0xC4, separator 0x2B, string 40 and the balance, written one after
        // another so each offset starts where the last copy ended.
        int n3 = 0 + Game.font.copyPageChars(0xC4, textBuffer, 0);
        int n4 = n3 + Game.font.copyPageChars(0x2B, textBuffer, n3);
        int n5 = n4 + Game.font.copyPageChars(40, textBuffer, n4);
        int n6 = n5 + BattleScreen.writeNumber(Game.session.getMoney(), 7, textBuffer, n5);
        Game.font.drawChars(textBuffer, 0, n6, sceneBank.getTileOffsetX(68, 2), sceneBank.getTileOffsetY(68, 2), 0, 1);
        int fcr = 0;
        if (action == 0) {
            fcr = 0 + Game.font.copyPageChars(0xC6, textBuffer, 0);
        } else if (action == 1) {
            fcr = 0 + Game.font.copyPageChars(0xC8, textBuffer, 0);
        }
        int fcr2 = fcr + Game.font.copyPageChars(0x2B, textBuffer, fcr);
        // The total follows the same pricing as phase 2: price for a purchase, sell price for a
        // sale, times quantity.
        int n = 0;
        if (action == 0) {
            if (mode == 0) {
                n = Game.items.getPrice(entry) * quantity;
            } else if (mode == 1) {
                n = Game.equipment.getPrice(entry) * quantity;
            }
        } else if (action == 1) {
            if (listTop + cursorRow < itemSplit) {
                n = Game.items.getSellPrice(entry) * quantity;
            } else if (listTop + cursorRow < itemCount) {
                n = Game.equipment.getSellPrice(entry) * quantity;
            }
        }
        int n7 = fcr2 + Game.font.copyPageChars(40, textBuffer, fcr2);
        int n8 = n7 + BattleScreen.writeNumber(n, 7, textBuffer, n7);
        Game.font.drawChars(textBuffer, 0, n8, sceneBank.getTileOffsetX(68, 3), sceneBank.getTileOffsetY(68, 3), 0, 1);
        // Strings 0x31 and 0x32 sit 10 px apart on the same rows the pointer moves between for
        // choice 0 and 1.
        Game.font.drawPageAligned(0x31, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4), 0, 1);
        Game.font.drawPageAligned(0x32, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4) + 10, 0, 1);
    }

    /**
     * Draws the current phase. Phase 0 is the root menu alone. Every other phase draws the
     * action's list view, then the party column unless upgrading, then the phase 2 or 3 overlay,
     * then the cursor and, while active, the help overlay.
     */
    public final void paint() {
        switch (phase) {
            case 0: { // root menu, 3 or 4 fixed rows
                int headerY = sceneBank.getTileOffsetY(68, 1) + 8;
                // Centres frame 58 on tile 1's x. The highlight then moves 10 px per selected row.
                int gap = sceneBank.getTileOffsetX(68, 1) - sceneBank.getRectWidth(58) / 2;
                sceneBank.paintFrame(68, 0, 0, 0);
                sceneBank.paintFrame(58, gap, headerY + 10 * selected, 0);
                // Row 3 exists only in the town shop and is drawn in colour 4 while that shop
                // reports itself maxed, the same test update uses to refuse it.
                int ncol = town ? 4 : 3;
                for (int i = 0; i < ncol; ++i) {
                    int color = 0;
                    if (i == 3) {
                        if (mode == 0) {
                            if (Game.session.isItemShopMaxed()) {
                                color = 4;
                            }
                        } else if (Game.session.isEquipmentShopMaxed()) {
                            color = 4;
                        }
                    }
                    // The root row texts are the consecutive strings 190 to 193.
                    Game.font.drawPageAligned(190 + i, sceneBank.getTileOffsetX(68, 1), headerY + i * 10, color, 1);
                }
                break;
            }
            default: // list views with the party column and the detail/result overlays
                // The whole screen is invalidated before the full list view is redrawn.
                Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
                switch (action) {
                    case 0: // buy list
                        if (mode == 0) {
                            // The item buy view is drawn inline with frame 0x46, laid out like
                            // drawEquipmentView but without tabs or icons per kind.
                            sceneBank.paintFrame(0x46, 0, 0, 0);
                            int entry = itemIndexes[listTop + cursorRow];
                            sceneBank.paintFrame(0x3a, sceneBank.getTileOffsetX(70, 11), sceneBank.getTileOffsetY(70, 11) + cursorRow * 10, 0);
                            for (int i = 0; i < 6; ++i) {
                                int idx = listTop + i;
                                if (idx >= itemCount) {
                                    break;
                                }
                                char[] name = Game.items.getName(itemIndexes[idx]);
                                int y = sceneBank.getTileOffsetY(70, 0) + i * 10;
                                sceneBank.paintFrame(0x2a, sceneBank.getTileOffsetX(70, 0), y, 0);
                                int stock = Game.session.getItemCount(itemIndexes[idx]);
                                int cost = Game.items.getPrice(itemIndexes[idx]);
                                int budget = Game.session.getMoney();
                                // Same greying rule as in drawEquipmentView: 99 held, or a unit
                                // price above the money.
                                boolean fits = stock != 99 && cost <= budget;
                                int color = fits ? 0 : 4;
                                if (i == cursorRow) {
                                    Game.font.drawTextMarqueeSlot(name, 0, name.length, sceneBank.getTileOffsetX(70, 1), y, color, 0, 50, 12, 0);
                                } else {
                                    Game.font.drawTextEllipsized(name, 0, name.length, sceneBank.getTileOffsetX(70, 1), y, color, 0, 50);
                                }
                            }
                            char[] desc = Game.items.getDescription(entry);
                            Game.font.drawTextMarqueeSlot(desc, 0, desc.length, sceneBank.getTileOffsetX(70, 10), sceneBank.getTileOffsetY(70, 10), 5, 0, 155, 12, 1);
                            Game.font.drawPageAligned(0xC2, sceneBank.getTileOffsetX(70, 2), sceneBank.getTileOffsetY(70, 2), 3, 0);
                            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(70, 2) + Game.font.measurePageWidth(0xC2), sceneBank.getTileOffsetY(70, 2), 3, 0);
                            BattleScreen.drawValue(Game.session.getItemCount(entry), sceneBank.getTileOffsetX(70, 3), sceneBank.getTileOffsetY(70, 3), 2, 0, false);
                            sideArrows[0].drawAt(Game.graphics, -sceneBank.getTileOffsetX(70, 13), -sceneBank.getTileOffsetY(70, 13));
                            sideArrows[1].drawAt(Game.graphics, -sceneBank.getTileOffsetX(70, 14), -sceneBank.getTileOffsetY(70, 14));
                            Game.font.drawPageAligned(0xC5, sceneBank.getTileOffsetX(70, 4), sceneBank.getTileOffsetY(70, 4), 3, 0);
                            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(70, 4) + Game.font.measurePageWidth(0xC5), sceneBank.getTileOffsetY(70, 4), 3, 0);
                            BattleScreen.drawValue(quantity, sceneBank.getTileOffsetX(70, 5), sceneBank.getTileOffsetY(70, 5), 2, 0, false);
                            Game.font.drawPageAligned(0xC6, sceneBank.getTileOffsetX(70, 6), sceneBank.getTileOffsetY(70, 6), 3, 0);
                            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(70, 6) + Game.font.measurePageWidth(0xC6), sceneBank.getTileOffsetY(70, 6), 3, 0);
                            int p1 = Game.font.copyPageChars(40, textBuffer, 0);
                            // The total shown is item price times quantity, the same amount that
                            // phase 2 charges.
                            int p2 = p1 + BattleScreen.writeNumber(Game.items.getPrice(entry) * quantity, 7, textBuffer, p1);
                            Game.font.drawChars(textBuffer, 0, p2, 32 + sceneBank.getTileOffsetX(70, 7), sceneBank.getTileOffsetY(70, 7), 0, 8);
                            Game.font.drawPageAligned(0xC4, sceneBank.getTileOffsetX(70, 8), sceneBank.getTileOffsetY(70, 8), 3, 0);
                            Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(70, 8) + Game.font.measurePageWidth(0xC4), sceneBank.getTileOffsetY(70, 8), 3, 0);
                            int q1 = Game.font.copyPageChars(40, textBuffer, 0);
                            int q2 = q1 + BattleScreen.writeNumber(Game.session.getMoney(), 7, textBuffer, q1);
                            String balance = new String(textBuffer, 0, q2);
                            char[] balanceChars = String.valueOf((new StringBuffer(balance)).toString()).toCharArray();
                            Game.font.drawChars(balanceChars, 0, balanceChars.length, 32 + sceneBank.getTileOffsetX(70, 9), sceneBank.getTileOffsetY(70, 9), 0, 8);
                        } else if (mode == 1) {
                            drawEquipmentView();
                        }
                        break;
                    case 1: // sell list
                        drawSellView();
                        break;
                    case 2: // forge list
                        if (mode == 0) {
                            drawItemForgeView();
                        } else if (mode == 1) {
                            drawEquipmentForgeView();
                        }
                        break;
                    default:
                        break;
                }
                // The upgrade has no list, so the party column is left out.
                if (action != 3) {
                    boolean showDetail = false;
                    // Stat comparison is shown only for equipment entries inside the list: the
                    // equipment buy and forge lists, and sell entries at or past itemSplit.
                    if (mode == 1 && (action == 0 || action == 2) && listTop + cursorRow < itemCount) {
                        showDetail = true;
                    } else if (action == 1 && itemSplit <= listTop + cursorRow && listTop + cursorRow < itemCount) {
                        showDetail = true;
                    }
                    for (int i = 0; i < partySize; ++i) {
                        // Frame 4 is the member card background. Cards sit 15 px apart from tile 7
                        // of frame 8.
                        sceneBank.paintFrame(4, 0, sceneBank.getTileOffsetY(8, 7) + i * 15, 0);
                        if (showDetail) {
                            // Frame 104 is the stat comparison strip. It is drawn only when there
                            // is an entry to compare.
                            sceneBank.paintFrame(104, 0, i * 15, 0);
                        }
                        // Stays true when no comparison is shown, so drawMemberCard gets true for
                        // every member then.
                        boolean canEquip = true;
                        if (showDetail) {
                            int entry = itemIndexes[listTop + cursorRow];
                            // A member who cannot equip the entry gets no numbers or arrow, and
                            // drawMemberCard receives false for that member.
                            if ((canEquip = Game.equipment.canUseOn(entry, i))) {
                                // before: stat with the current gear, after: stat with this entry in its slot
                                int slot = Game.equipment.getKind(entry);
                                int before;
                                int after;
                                // Kind 4 compares attack, adding the bonus for pieces whose bonus
                                // stat is 0. Every other kind compares defense, adding the bonus
                                // for pieces whose bonus stat is 2. An equipped id of 255 marks an empty place
                                // and adds nothing.
                                if (slot == 4) {
                                    // Worked case: strength 10, other slots add 5 attack, the
                                    // current weapon has 8 attack and bonus stat 0 with value 2,
                                    // and the new entry has 12 attack and no bonus. before is 10 +
                                    // 5 + 8 + 2 = 25 and after is 10 + 5 + 12 = 27, so the gain
                                    // arrow shows.
                                    before = Game.session.getStrength(i);
                                    for (int s = 0; s < 6; ++s) {
                                        int equip;
                                        if (s != slot) {
                                            if ((equip = Game.session.getEquipId(i, s)) != 255) {
                                                before += Game.equipment.getAtk(equip);
                                                if (Game.equipment.getBonusStat(equip) == 0) {
                                                    before += Game.equipment.getBonusValue(equip);
                                                }
                                            }
                                        }
                                    }
                                    int equip;
                                    // after starts from the base plus the other slots, before the
                                    // current piece in this slot is added to before, so the two
                                    // differ only in that one slot.
                                    after = before;
                                    if ((equip = Game.session.getEquipId(i, slot)) != 255) {
                                        before += Game.equipment.getAtk(equip);
                                        if (Game.equipment.getBonusStat(equip) == 0) {
                                            before += Game.equipment.getBonusValue(equip);
                                        }
                                    }
                                    after += Game.equipment.getAtk(entry);
                                    if (Game.equipment.getBonusStat(entry) == 0) {
                                        after += Game.equipment.getBonusValue(entry);
                                    }
                                } else {
                                    // Same sum as the attack branch, using vitality, defense and
                                    // bonus stat 2.
                                    before = Game.session.getVitality(i);
                                    for (int s = 0; s < 6; ++s) {
                                        int equip;
                                        if (s != slot) {
                                            if ((equip = Game.session.getEquipId(i, s)) != 255) {
                                                before += Game.equipment.getDef(equip);
                                                if (Game.equipment.getBonusStat(equip) == 2) {
                                                    before += Game.equipment.getBonusValue(equip);
                                                }
                                            }
                                        }
                                    }
                                    int equip;
                                    after = before;
                                    if ((equip = Game.session.getEquipId(i, slot)) != 255) {
                                        before += Game.equipment.getDef(equip);
                                        if (Game.equipment.getBonusStat(equip) == 2) {
                                            before += Game.equipment.getBonusValue(equip);
                                        }
                                    }
                                    after += Game.equipment.getDef(entry);
                                    if (Game.equipment.getBonusStat(entry) == 2) {
                                        after += Game.equipment.getBonusValue(entry);
                                    }
                                }
                                // Equal totals draw no arrow.
                                if (after > before) {
                                    compareArrows[0].drawAt(Game.graphics, -sceneBank.getTileOffsetX(8, 5), -(sceneBank.getTileOffsetY(8, 5) + i * 15));
                                } else if (after < before) {
                                    compareArrows[1].drawAt(Game.graphics, -sceneBank.getTileOffsetX(8, 5), -(sceneBank.getTileOffsetY(8, 5) + i * 15));
                                }
                                int label;
                                int n;
                                // Label 98 goes with the attack comparison of kind 4. Label 100
                                // goes with the defense comparison of every other kind.
                                if (slot == 4) {
                                    label = 98;
                                    n = Game.font.measurePageWidth(98);
                                } else {
                                    label = 100;
                                    n = Game.font.measurePageWidth(100);
                                }
                                Game.font.drawPageAligned(label, sceneBank.getTileOffsetX(104, 0), sceneBank.getTileOffsetY(104, 0) + i * 15, 3, 0);
                                Game.font.drawPageAligned(0x2B, sceneBank.getTileOffsetX(104, 0) + n, sceneBank.getTileOffsetY(104, 0) + i * 15, 3, 0);
                                n += 6;
                                // Both numbers are capped at 999 to fit width argument 3. For
                                // example, a total of 1200 shows as 999. String 46 sits between
                                // them.
                                int o1 = BattleScreen.writeNumber(Math.min(before, 999), 3, textBuffer, 0);
                                int o2 = o1 + Game.font.copyPageChars(46, textBuffer, o1);
                                int o3 = o2 + BattleScreen.writeNumber(Math.min(after, 999), 3, textBuffer, o2);
                                Game.font.drawChars(textBuffer, 0, o3, sceneBank.getTileOffsetX(104, 0) + n, sceneBank.getTileOffsetY(104, 0) + i * 15, 0, 0);
                            }
                        }
                        // Drawn last so the card sits over the strip. canEquip false marks a
                        // member who cannot use the entry.
                        GameScreen.drawMemberCard(i, sceneBank.getTileOffsetX(8, 0), sceneBank.getTileOffsetY(8, 0) + i * 15, canEquip, showDetail);
                    }
                }
                switch (action) {
                    case 0:
                        // A purchase has both a question and a result overlay. A sale has only the
                        // question, since it returns straight to the list.
                        if (phase == 2) {
                            drawItemInfo();
                        } else if (phase == 3) {
                            drawResult();
                        }
                        break;
                    case 1:
                        if (phase == 2) {
                            drawItemInfo();
                        }
                        break;
                    case 2:
                        if (phase == 2) {
                            drawChoiceBox(4);
                            // The forge question is string 208 for items and 209 for equipment,
                            // with answer strings 49 and 50 on the choice rows.
                            int textId = mode == 0 ? 208 : 209;
                            drawMessage(null, -1, 0, textId, 49, 50, 0);
                        } else if (phase == 3) {
                            drawResult();
                        }
                        break;
                    case 3:
                        if (phase == 2) {
                            int cnt;
                            sceneBank.paintFrame(0x44, 0, 0, 0);
                            sceneBank.paintFrame(0x3a, sceneBank.getTileOffsetX(68, 4) - sceneBank.getRectWidth(58) / 2, sceneBank.getTileOffsetY(68, 4) + 10 * choice, 0);
                            int id;
                            if (mode == 0) {
                                id = 218;
                                // The price comes from the level as it stands now, the same index
                                // update uses when it charges the upgrade.
                                cnt = UPGRADE_COSTS[Game.session.getItemShopLevel()];
                            } else {
                                id = 216;
                                cnt = UPGRADE_COSTS[Game.session.getEquipmentShopLevel()];
                            }
                            int n = 0 + Game.font.copyPageChars(id, textBuffer, 0);
                            int n2 = n + Game.font.copyPageChars(40, textBuffer, n);
                            // The upgrade cost is written with width argument 4.
                            int n3 = n2 + BattleScreen.writeNumber(cnt, 4, textBuffer, n2);
                            Game.font.drawChars(textBuffer, 0, n3, 88, sceneBank.getTileOffsetY(68, 2), 0, 1);
                            Game.font.drawPageAligned(0xDC, 88, sceneBank.getTileOffsetY(68, 2) + 10, 0, 1);
                            // The cursor set here is moved again by the phase 2 placement below
                            // before it is drawn.
                            cursor.setPos(sceneBank.getTileOffsetX(68, 15) - sceneBank.getRectWidth(58) / 4, sceneBank.getTileOffsetY(68, 15) + 10 * choice);
                            Game.font.drawPageAligned(0x31, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4), 0, 1);
                            Game.font.drawPageAligned(0x32, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4) + 10, 0, 1);
                        } else if (phase == 3) {
                            drawResult();
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // The pointer is hidden on the result screen. In phase 2 it goes beside the answer rows at
        // tile 4, 10 px per choice.
        if (phase != 3) {
            if (phase == 2) {
                cursor.setPos(sceneBank.getTileOffsetX(68, 4) - sceneBank.getRectWidth(58) / 2 + 10, sceneBank.getTileOffsetY(68, 4) + 10 * choice + 5);
            }
            cursor.draw(Game.graphics);
        }
        // The help overlay is drawn last so it covers the whole scene until update sets bit
        // 2.
        if ((BattleScreen.helpFlags & 2) == 0 && phase != 0) {
            // Frame 0x40 covers the screen with the help panel, with string 0x157 at tile 1 and
            // 0x156 at tile 0xa.
            sceneBank.paintFrame(0x40, 0, 0, 0);
            Game.font.drawPageAligned(0x157, 88, sceneBank.getTileOffsetY(0x40, 1), 0, 1);
            Game.font.drawPageAligned(0x156, 88, sceneBank.getTileOffsetY(0x40, 0xa), 1, 1);
            helpSprite.setPos(sceneBank.getTileOffsetX(0x40, 9), sceneBank.getTileOffsetY(0x40, 9));
            helpSprite.draw(Game.graphics);
        }
    }

    /**
     * Touch input is ignored. All input comes through Game.keys and Game.pressed in update.
     */
    public final void onTouch(int x, int y) {
    }

    public final void onShow() {
    }

    /** Switches to another phase and updates the soft-key labels. **/
    private void setPhase(int phase, int info) {
        // phase and info are stored before the switch, so callers that re-run setPhase with the
        // current values only refresh the labels.
        this.phase = phase;
        this.phaseInfo = info;
        switch (this.phase) {
            case 0:
                // Every untabbed state shows 0x48 and 0x49 in the bar.
                Effects.setBarLabels(0x48, 0x49);
                break;
            case 1: {
                // Same tab condition as in update. Only tabbed lists show the tab name in
                // the bar.
                if ((mode == 1 && (action == 2 || action == 0)) || action == 1) {
                    if (action == 1) {
                        switch (tab) {
                            case 0: {
                                tabLabel = 108;
                            }
                            break;
                            case 1: {
                                tabLabel = 88;
                            }
                            break;
                            case 2: {
                                tabLabel = 87;
                            }
                            break;
                            case 3: {
                                tabLabel = 106;
                            }
                            break;
                            default:
                                break;
                        }
                    } else {
                        switch (tab) {
                            case 0: {
                                tabLabel = 102;
                            }
                            break;
                            case 1: {
                                tabLabel = 103;
                            }
                            break;
                            case 2: {
                                tabLabel = 104;
                            }
                            break;
                            case 3: {
                                tabLabel = 105;
                            }
                            break;
                            case 4: {
                                tabLabel = 107;
                            }
                            break;
                            case 5: {
                                tabLabel = 106;
                            }
                            break;
                            default:
                                break;
                        }
                    }
                    Effects.setBarLabels(tabLabel, 0x49);
                } else {
                    Effects.setBarLabels(0x48, 0x49);
                }
            }
            break;
            case 2: {
                Effects.setBarLabels(0x48, 0x49);
            }
            break;
            default: {
                Effects.setBarLabels(0x48, 0x49);
            }
            break;
        }
        // The clip is reset on every phase change. paint resets it again before the list views.
        Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
    }

    /** Shows the fixed message 207; the arguments are not used. **/
    private void showPrompt(int messageId, int style) {
        // Both arguments are ignored, and every caller gets the same text in the same place.
        drawMessage(null, -1, 1, 207, -1, -1, 0);
    }

    /**
     * sub 1 anchors the text at tile 2 of frame 68, any other value at tile 1. textId goes 10 px
     * below that line. leftId and rightId go on the two answer rows at tile 4. Any part passed as
     * -1, including length, is skipped.
     */
    private void drawMessage(char[] buffer, int length, int sub, int textId, int leftId, int rightId, int color) {
        int x, y;
        if (sub == 1) {
            x = sceneBank.getTileOffsetX(68, 2);
            y = sceneBank.getTileOffsetY(68, 2);
        } else {
            x = sceneBank.getTileOffsetX(68, 1);
            y = sceneBank.getTileOffsetY(68, 1);
        }
        if (length != -1) {
            Game.font.drawChars(buffer, 0, length, x, y, color, 1);
        }
        if (textId != -1) {
            Game.font.drawPageAligned(textId, x, y + 10, color, 1);
        }
        if (leftId != -1) {
            Game.font.drawPageAligned(leftId, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4), color, 1);
        }
        if (rightId != -1) {
            Game.font.drawPageAligned(rightId, sceneBank.getTileOffsetX(68, 4), sceneBank.getTileOffsetY(68, 4) + 10, color, 1);
        }
    }

    /**
     * Paints frame 68 as the question box. The argument is not read.
     */
    private void drawChoiceBox(int unused) {
        sceneBank.paintFrame(68, 0, 0, 0);
        // The pointer moves 10 px per choice row, following choice.
        sceneBank.paintFrame(58, sceneBank.getTileOffsetX(68, 4) - sceneBank.getRectWidth(58) / 2, sceneBank.getTileOffsetY(68, 4) + 10 * choice, 0);
    }
}
