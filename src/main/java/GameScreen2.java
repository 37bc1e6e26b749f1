/*
 * Runs the player's command phase of a battle as a phase machine in update(), and paints the party
 * status rows, the action bar and any open menu in draw(). A turn starts in phase 11, which checks
 * for victory and status effects, and then phase 2 reads the action bar. Choices lead to the item
 * menu (phases 4–5), the skill menu (6–7), the enemy or party picker (8–9) or the immunity message
 * (10). A finished command sets a party action and moves to phase 1. State is shared through
 * BattleScreen statics, the two party BoardStates and these fields, with needsRedraw choosing what
 * draw paints.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle screen with the action bar, the party status rows and the
 * skill and item menus.
 */
public final class GameScreen2 extends TurnState implements Controllable {

    /** Layout bank whose anchors give the status-row positions. */
    private ImageBank layoutBank;

    /** Set once a pass has been requested; a second press withdraws it. */
    private boolean passRequested;

    /** Ticks the immunity message has been shown. */
    private int delayTicks;

    /** When true, the default area is repainted instead of the action-bar highlight. */
    private boolean needsRedraw = true;

    /** Bounds of the action-bar area to repaint after a focus change. */
    private int[] barBounds;

    /** Sprite on the HUD bank; drawing is skipped once it has been released. */
    private Sprite hudSprite;

    /** Bank holding the party portraits. */
    private ImageBank portraitBank;

    /** Interleaved (x, y) anchors of the 6 status-row columns. */
    private int[] slotPositions = null;

    /** Area repainted while the action-bar highlight is hidden. */
    private static int[] defaultBounds = {100, 0, 240, 100};

    /** Scratch buffer cleared before each status row. */
    private static char[] textBuffer = new char[64];

    private boolean inputPending = false;

    /** Active skill menu. */
    private PuzzleMenu skillMenu;

    /** Active item menu. */
    private ItemListMenu itemMenu;

    /**
     * Caches the HUD and portrait banks, resets the selected action to -1, and copies the six
     * anchors of frame 6 of the session sheet into slotPositions, so draw can place the status
     * columns without asking the bank each frame. Anchor i lands at indices 2i and 2i+1; for
     * example, anchor 3 is stored at 6 and 7.
     */
    GameScreen2() {
        hudSprite = new Sprite(BattleScreen.getHudBank(), 0, 0);
        hudSprite.setAnim(4);
        portraitBank = BattleScreen.getPortraitBank();
        BattleScreen.setSelectedAction(-1);
        barBounds = new int[4];
        layoutBank = Game.session.getSheet();
        slotPositions = new int[12]; // 6 anchors, (x, y) for each
        for (int i = 0; i < 6; i++) {
            slotPositions[i << 1]       = layoutBank.getTileOffsetX(6, i);
            slotPositions[(i << 1) + 1] = layoutBank.getTileOffsetY(6, i);
        }
    }

    /** Enters the turn-start phase. */
    public final void start() {
        // Phase 11 settles victory and status effects before phase 2 reads any key.
        setPhase(11);
    }

    /** Handles confirm, focus changes, end of turn and pass on the action bar. */
    private void handleActionInput() {
        // ── Confirm the focused action ────────────────────────────────────
        if ((Game.keys & (16416 | (BattleScreen.tutorial ? 65536 : 0))) != 0) {
            // The confirm mask adds 65536 only in the tutorial. The tutorial step checks test
            // 81952, which is 16416 + 65536, so they accept the same keys as this branch.
            Game.playSound(3, false);
            int action = getChoice();
            BoardState party = BattleScreen.getPlayerParty();
            BoardState enemies = BattleScreen.getEnemyParty();
            int member = BattleScreen.getCurrentMember();
            // For a silenced member, a confirm on choice 1 is dropped before commit. No action is
            // recorded, the keys are not cleared, and the bar stays in phase 2.
            if (party.isSilenced(member) && action == 1)
                return; // skills blocked for this member, ignore
            // The focused choice is committed and stored as the selected action before the
            // per-choice setup below.
            commit();
            BattleScreen.setSelectedAction(action);
            switch (action) {
            case 0:
            {
                // Choice 0 targets the enemy side: target type 0 is written to the enemy slots,
                // and phase 8 opens the enemy picker.
                enemies.getState().targetType = 0;
                // Show the member's name in the info box
                MessageView box = BattleScreen.infoBox;
                int charId = BattleScreen.getCharacterId(member);
                // The name comes from equipment slot 4 of the member's character, and 255 means
                // that slot is empty. In that case page 44 of the font is copied into a fresh
                // 5-char buffer, and the box length is whatever the copy reports.
                int nameId = Game.session.getEquipId(charId, 4);
                box.visible = true;
                if (nameId != 255) {
                    box.text = Game.equipment.getName(nameId);
                } else {
                    box.text = new char[5];
                    box.length = Game.font.copyPageChars(44, box.text, 0);
                }
                // MessageView.mode is static, so it switches the layout for every info box; the
                // skill path below sets it to 1 to show a cost counter.
                MessageView.mode = 0;
                setPhase(8);
            }
            break;
            case 1: // open skill menu
            {
                // Any earlier skill menu is dropped and collected, and a new one is built for the
                // current member on every open.
                if (skillMenu != null) {
                    skillMenu = null;
                    System.gc();
                }
                skillMenu = new PuzzleMenu(BattleScreen.getCharacterId(BattleScreen.getCurrentMember()));
                // Phase 6 only forwards to phase 7 on the next tick, so menu input is read one
                // tick after the menu opens.
                setPhase(6);
                clearSelection();
            }
            break;
            case 2:
            {
                // Choice 2 finishes at once: the member is marked as its own target and the party
                // action becomes 2, so no picker is shown.
                setPhase(1);
                refresh();
                party.setAction(2);
                party.getState().selected[member] = true;
            }
            break;
            case 3: // open item menu
            {
                if (itemMenu != null) {
                    itemMenu = null;
                    System.gc();
                }
                // Phase 4 forwards to phase 5 on the next tick, matching the skill menu's phase 6
                // step.
                itemMenu = new ItemListMenu();
                setPhase(4);
                clearSelection();
            }
            break;
            default:
                break;
            }
            // Clearing the keys stops the same press from being read again by the phase just
            // entered. needsRedraw makes draw repaint the default area instead of the old
            // highlight.
            Game.clearKeys();
            needsRedraw = true;
            return;
        }
        // ── Focus changes ─────────────────────────────────────────────────
        if (BattleScreen.isUpPressed()) {
            // Each direction jumps straight to one fixed choice (up 0, left 1, right 2, down 3)
            // rather than stepping. The bounds of frame 168 are measured into barBounds, so only
            // the bar area is marked dirty.
            setChoice(0);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(barBounds, 168, 0, 0, 0);
            BattleScreen.markDirty(barBounds);
            return;
        }
        if (BattleScreen.isDownPressed()) {
            setChoice(3);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(barBounds, 168, 0, 0, 0);
            BattleScreen.markDirty(barBounds);
            return;
        }
        if (BattleScreen.isLeftPressed()) {
            setChoice(1);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(barBounds, 168, 0, 0, 0);
            BattleScreen.markDirty(barBounds);
            return;
        }
        if (BattleScreen.isRightPressed()) {
            setChoice(2);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(barBounds, 168, 0, 0, 0);
            BattleScreen.markDirty(barBounds);
            return;
        }
        // ── End turn / pass ───────────────────────────────────────────────
        if (BattleScreen.isBackPressed()) {
            // Back ends the member's command with party action 3, clears the choice and moves to
            // phase 1.
            Game.playSound(3, false);
            clearSelection();
            BattleScreen.getPlayerParty().setAction(3);
            setPhase(1);
            needsRedraw = true;
            return;
        }
        if (BattleScreen.isPassPressed() && !BattleScreen.tutorial) { // pass is disabled in the tutorial
            // A pass only raises the flag here; phase 2 acts on it at the start of its next tick,
            // before reading input.
            Game.playSound(3, false);
            passRequested = true; // pass requested
            needsRedraw = true;
        }
    }

    /* ======== Tick ======== */

    @Override
    public final void update() {
        // getIndex is read once before the switch, and only phase 2 uses it to decide whether
        // input may be read.
        int index = getIndex();
        switch (getPhase()) {
            // Phases without a case of their own, such as phase 1, fall to the default branch.
            case 0 -> nextPhase();
            /* ---- Action bar ---- */
            case 2 -> {
                // Phase 2 clears the info box on every tick it runs, so messages left by menus and
                // pickers don't stay over the bar.
                BattleScreen.infoBox.clear();
                BoardState party = BattleScreen.getPlayerParty();
                BoardState enemies = BattleScreen.getEnemyParty();
                int member = party.getSelectedUnit();
                // A confused member or a requested pass is settled before any input is read, and
                // either one ends the turn through phase 1.
                if (party.isConfused(member)) {
                    // Confused: attack a random living unit on a random side
                    party.getState().selected[member] = false;
                    // The member's own selection is dropped and action 0 is forced.
                    // pickConfusedTarget supplies the slot and getTargetSide the side. Side 0
                    // marks the slot in the party's selected array; any other side marks it
                    // through selectUnit on the enemy board.
                    BattleScreen.setSelectedAction(0);
                    int target = BattleScreen.pickConfusedTarget();
                    if (BattleScreen.getTargetSide() == 0) {
                        party.getState().selected[target] = true;
                        party.setAction(0);
                    } else {
                        enemies.selectUnit(target);
                        party.setAction(0);
                    }
                    setPhase(1);
                    return;
                } else if (passRequested) {
                    // A requested pass has the member attack the first living enemy.
                    party.getState().selected[member] = false;
                    // passRequested is not cleared here, so each later phase-2 tick repeats this
                    // attack on the first living enemy until the pass key withdraws it in the
                    // default branch.
                    BattleScreen.setSelectedAction(0);
                    enemies.selectFirstLiving();
                    party.setAction(0);
                    setPhase(1);
                    return;
                }
                // Outside the tutorial the bar shows labels 82 and 83; the tutorial steps set
                // their own labels.
                if (!BattleScreen.tutorial) Effects.setBarLabels(82, 83);
                // Clearing needsRedraw lets draw paint the focused option from the next frame on.
                needsRedraw = false;
                // While getIndex returns anything but -1, the bar is shown but no input is read
                // this tick.
                if (index != -1) return;
                // The party board is put into its phase 3 on each tick the bar waits for input.
                party.setPhase(3);
                // In the tutorial, handleActionInput is reached only through the step checks
                // below, so each step accepts just the input it teaches and all other keys do
                // nothing.
                if (BattleScreen.tutorial) {
                    // Tutorial: each step only accepts its own input
                    if (BattleScreen.tutorialStep < 1) {
                        // Step 0 waits for a confirm while the tutorial box is visible. Page 322 +
                        // step then shows the next text; for example, reaching step 1 shows page
                        // 323.
                        if (BattleScreen.tutorialBox.visible && (Game.keys & 16416) != 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarLabels(84, 72);
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 1) {
                        // Step 1 needs the focus already on choice 0. Only the confirm mask is
                        // tested here, so arrow keys are never processed and cannot move the
                        // focus.
                        if ((Game.keys & 81952) != 0 && getChoice() == 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            handleActionInput();
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 3) {
                        // Steps 3, 4 and 9 set the focus themselves (2, 1 and 3), so the choice
                        // test after setChoice sees that value and only the confirm mask decides.
                        setChoice(2);
                        if ((Game.keys & 81952) != 0 && getChoice() == 2) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            handleActionInput();
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 4) {
                        setChoice(1);
                        if ((Game.keys & 81952) != 0 && getChoice() == 1) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarLabels(72, 72);
                            handleActionInput();
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 9) {
                        setChoice(3);
                        if ((Game.keys & 81952) != 0 && getChoice() == 3) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            handleActionInput();
                        }
                        return;
                    }
                    // Steps 2, 5 to 8, 10 and 11 advance in the menus and pickers, so the bar
                    // ignores input during them. Steps 12 to 14 advance on a confirm here.
                    if (BattleScreen.tutorialStep <= 11) return;
                    if (BattleScreen.tutorialStep == 12) Effects.setBarLabels(82, 72);
                    if ((Game.keys & 16416) != 0) {
                        if (BattleScreen.tutorialStep == 12) Effects.setBarLabels(72, 83);
                        else if (BattleScreen.tutorialStep == 13) Effects.setBarLabels(72, 72);
                        BattleScreen.tutorialStep++;
                        BattleScreen.tutorialBox.clear();
                        // A confirm at step 14 brings the step to 15, which shows no page; the
                        // block below turns the tutorial off instead.
                        if (BattleScreen.tutorialStep == 15) {
                            // Tutorial finished: empty the skill list and store the item values
                            if (skillMenu != null) {
                                skillMenu.itemTotal = 0;
                                // The loop zeroes the first 75 skill entries and counts itemTotal
                                // up to 75, then the total is reset, leaving an empty list.
                                for (int i = 0; i < 75; i++) skillMenu.items[skillMenu.itemTotal++] = 0;
                                skillMenu.itemTotal = 0;
                            }
                            // The three values in the item menu's savedCounts are written back to
                            // items 143, 144 and 159, in that order.
                            Game.session.setItemCount(143, itemMenu.savedCounts[0]);
                            Game.session.setItemCount(144, itemMenu.savedCounts[1]);
                            Game.session.setItemCount(159, itemMenu.savedCounts[2]);
                            // With the flag off, the next phase-2 tick takes the normal
                            // handleActionInput path, and pass and back become available.
                            BattleScreen.tutorial = false;
                        } else
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    }
                    return;
                }
                handleActionInput();
                return;
            }
            case 4 -> setPhase(5);
            /* ---- Item menu ---- */
            case 5 -> {
                // menuResult stays 0 unless the menu's phase 5 ran this tick, so the result is
                // acted on exactly once.
                int menuResult = 0;
                if (this.itemMenu != null) {
                    ItemListMenu menu = this.itemMenu;
                    int result = 0;
                    switch (menu.getPhase()) {
                        case 0:
                            // Phase 0 places the list at scroll offset -240 and starts the
                            // slide-in. animStep counts the slide ticks and is passed to scrollBy.
                            menu.animStep = 0;
                            menu.scrollOffset = -240;
                            menu.setPhase(1);
                            break;
                        case 1: {
                            // scrollBy reports true once the slide is complete. Its second
                            // argument picks the direction: true slides in here, false slides out
                            // in phase 4.
                            boolean done = menu.scrollBy(menu.animStep, true, true);
                            if (done)
                                menu.setPhase(2);
                            else
                                menu.animStep++;
                            break;
                        }
                        case 2:
                            // An empty list skips input. Phase 3 holds it for 31 ticks (holdTicks
                            // > 30), then sets result -1 and jumps to phase 5 without a slide-out.
                            if (menu.itemCount == 0) {
                                menu.holdTicks = 0;
                                menu.setPhase(3);
                            } else {
                                menu.setPhase(7);
                            }
                            break;
                        case 3:
                            menu.holdTicks++;
                            if (menu.holdTicks > 30) {
                                menu.animStep = 0;
                                menu.setPhase(5);
                                menu.result = -1;
                            }
                            break;
                        case 4: {
                            boolean done = menu.scrollBy(menu.animStep, false, true);
                            if (done)
                                menu.setPhase(5);
                            else
                                menu.animStep++;
                            break;
                        }
                        case 5:
                            // Phase 5 hands the result out once and parks the menu in phase 6,
                            // which has no case and does nothing.
                            menu.holdTicks = 0;
                            menu.setPhase(6);
                            result = menu.result;
                            break;
                        case 7:
                        {
                            // Two-column grid: left/right move by one, up/down by a row
                            // At most 8 entries are visible at a time; shorter lists show all of
                            // their entries.
                            int visible = menu.itemCount >= 8 ? 8 : menu.itemCount;
                            // cursor indexes the whole list. selectedIndex is the on-screen row,
                            // and it only moves while it stays within 0..visible-1.
                            int cursor = menu.getChoice();
                            int move = 0;
                            // Left works only from the right column (odd index) and right only
                            // from the left column (even index), so a row never wraps into the
                            // next.
                            if (BattleScreen.isLeftPressed() && cursor % 2 == 1) {
                                move -= 1;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isRightPressed() && cursor % 2 == 0) {
                                move += 1;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isUpPressed()) {
                                move -= 2;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isDownPressed()) {
                                move += 2;
                                Game.playSound(5, false);
                            }
                            // The second-to-last entry on the right column has nothing below it,
                            // so the cursor first steps left. With 5 items and cursor 3, it
                            // becomes 2 and then moves down to 4, the last entry.
                            if (move == 2 && cursor == menu.itemCount - 2
                                    && cursor % 2 == 1) {
                                cursor--;
                                menu.selectedIndex--;
                            }
                            // A move past either end of the list is dropped. selectedIndex follows
                            // only inside the window: with 12 items, selectedIndex 7 and cursor 7,
                            // a down press makes the cursor 9 while selectedIndex stays 7.
                            if (cursor + move >= 0
                                    && cursor + move < menu.itemCount) {
                                if (menu.selectedIndex + move >= 0
                                        && menu.selectedIndex + move < visible) {
                                    menu.selectedIndex += move;
                                }
                                cursor += move;
                            }
                            menu.setChoice(cursor);
                            // Select is ignored for items that are not battle-usable. On success
                            // the slide-out starts, and the break skips the back check for this
                            // tick.
                            if (BattleScreen.isSelectPressed() && Game.items.isBattleUsable(menu.getId())) {
                                Game.playSound(3, false);
                                menu.result = 1;
                                menu.animStep = 0;
                                menu.setPhase(4);
                                break;
                            }
                            // Back is disabled in the tutorial, so the item lesson can only end by
                            // using an item.
                            if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
                                Game.playSound(4, false);
                                menu.result = -1;
                                menu.setPhase(4);
                            }
                            // The labels follow the entry under the cursor on every tick: label 84
                            // only when it can be used, and 73 on the right only outside the
                            // tutorial.
                            if (Game.items.isBattleUsable(menu.getId()))
                                Effects.setBarLabels(84, BattleScreen.tutorial ? 72 : 73);
                            else
                                Effects.setBarLabels(72, BattleScreen.tutorial ? 72 : 73);
                            break;
                        }
                        default:
                            break;
                    }
                    // The arrow sprites advance in every menu phase, not only while input is read.
                    for (int k = 0; k < menu.arrowSprites.length; k++) {
                        menu.arrowSprites[k].advanceFrame();
                    }
                    menuResult = result;
                }
                switch (menuResult) {
                    case -1:
                        // A cancelled or empty item menu is dropped, and the bar reopens on the
                        // next tick.
                        itemMenu = null;
                        setPhase(2);
                        break;
                    case 1: {
                        if (BattleScreen.tutorial && BattleScreen.tutorialStep == 10) {
                            // Using an item at tutorial step 10 moves the lesson on to step 11.
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarLabels(84, 72);
                        }
                        // Apply the chosen item
                        int itemId  = BattleScreen.getSelectedItem().getId();
                        int kind   = Game.items.getTargetType(itemId);
                        int element = Game.items.getEffect(itemId);
                        int level   = Game.items.getCategory(itemId);
                        BattleScreen.infoBox.showItem(itemId);
                        BoardState party = BattleScreen.getPlayerParty();
                        BoardState enemies = BattleScreen.getEnemyParty();
                        switch (kind) {
                            case 0 -> {
                                boolean immune = false;
                                // For target type 0 the item is refused up front in three cases:
                                // effect 26 or 27 while allAlive holds, category 2 while allFull
                                // holds, or category 3 while allMpFull holds.
                                if ((element == 26 || element == 27)
                                        && party.allAlive()) {
                                    immune = true;
                                }
                                if (level == 2 && party.allFull()) {
                                    immune = true;
                                }
                                if (level == 3 && party.allMpFull()) {
                                    immune = true;
                                }
                                // A refused item shows page 273 and waits in phase 10 without
                                // setting a party action, and phase 10 then returns to the bar.
                                if (immune) {
                                    BattleScreen.infoBox.clear();
                                    BattleScreen.infoBox.show(273);
                                    delayTicks = 0;
                                    setPhase(10);
                                    Effects.setBarLabels(84, 72);
                                    refresh();
                                    return;
                                }
                                // Otherwise the player picks a party member in phase 9.
                                setPhase(9);
                                refresh();
                                return;
                            }
                            case 1 -> {
                                // Type 1 resets both boards and lets the party board choose its
                                // own targets, then resets it again. It then continues after the
                                // switch to action 4 and phase 1, as types 4 and 7 do.
                                enemies.reset();
                                party.reset();
                                party.selectTargets();
                                party.reset();
                            }
                            case 2, 3, 5, 6 -> {
                                // Types 2, 3, 5 and 6 need an enemy pick, which phase 8 handles.
                                setPhase(8);
                                refresh();
                                return;
                            }
                            case 4 -> {
                                // Type 4 selects every living enemy without a picker.
                                enemies.selectAllLiving();
                                enemies.reset();
                            }
                            case 7 -> {
                                // Type 7 marks all three party slots as targets.
                                for (int i = 0; i < 3; i++) {
                                    BattleScreen.getPlayerParty().getState().selected[i] = true;
                                }
                            }
                            default -> {
                                // Other types only repaint. Phase 5 stays set with the menu parked
                                // in phase 6, so later ticks return here without acting.
                                refresh();
                                return;
                            }
                        }
                        party.setAction(4); // 4 = item used
                        setPhase(1);
                        break;
                    }
                    default:
                        return;
                }
                refresh();
                return;
            }
            case 6 -> setPhase(7);
            /* ---- Skill menu ---- */
            case 7 -> {
                int menuResult = 0;
                // Tutorial steps 5 and 6 only advance the tutorial text
                if (BattleScreen.tutorial
                        && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6)
                        && (Game.keys & 16416) != 0) {
                    // These steps advance here before the menu runs, and the menu's phase 7 below
                    // skips its input on the same steps.
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    return;
                }
                if (this.skillMenu != null) {
                    PuzzleMenu menu = this.skillMenu;
                    int result = 0;
                    // The skill menu uses the same slide-in, empty hold, input and slide-out
                    // phases as the item menu, with itemTotal and selected in place of itemCount
                    // and selectedIndex.
                    switch (menu.getPhase()) {
                        case 0:
                            menu.animStep = 0;
                            menu.scrollOffset = -240;
                            menu.setPhase(1);
                            break;
                        case 1: {
                            boolean done = menu.scrollBy(menu.animStep, true, true);
                            if (done)
                                menu.setPhase(2);
                            else
                                menu.animStep++;
                            break;
                        }
                        case 2:
                            if (menu.itemTotal == 0) {
                                menu.holdTicks = 0;
                                menu.setPhase(3);
                            } else {
                                menu.setPhase(7);
                            }
                            break;
                        case 3:
                            menu.holdTicks++;
                            if (menu.holdTicks > 30) {
                                menu.animStep = 0;
                                menu.result = -1;
                                menu.setPhase(5);
                            }
                            break;
                        case 4: {
                            boolean done = menu.scrollBy(menu.animStep, false, true);
                            if (done)
                                menu.setPhase(5);
                            else
                                menu.animStep++;
                            break;
                        }
                        case 5:
                            menu.holdTicks = 0;
                            menu.setPhase(6);
                            result = menu.result;
                            break;
                        case 7:
                        {
                            // Tutorial steps 5 and 6: menu input is locked
                            if (BattleScreen.tutorial
                                    && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6))
                                break;
                            // The grid navigation matches the item menu: two columns, up and down
                            // by a row, and at most 8 rows in the window.
                            int visible = menu.itemTotal >= 8 ? 8 : menu.itemTotal;
                            int cursor = menu.getChoice();
                            int move = 0;
                            if (BattleScreen.isLeftPressed() && cursor % 2 == 1) {
                                Game.playSound(5, false);
                                move -= 1;
                            } else if (BattleScreen.isRightPressed() && cursor % 2 == 0) {
                                Game.playSound(5, false);
                                move += 1;
                            } else if (BattleScreen.isUpPressed()) {
                                Game.playSound(5, false);
                                move -= 2;
                            } else if (BattleScreen.isDownPressed()) {
                                Game.playSound(5, false);
                                move += 2;
                            }
                            if (move == 2 && cursor == menu.itemTotal - 2
                                    && cursor % 2 == 1) {
                                cursor--;
                                menu.selected--;
                            }
                            if (cursor + move >= 0
                                    && cursor + move < menu.itemTotal) {
                                if (menu.selected + move >= 0
                                        && menu.selected + move < visible) {
                                    menu.selected += move;
                                }
                                cursor += move;
                            }
                            menu.setChoice(cursor);
                            // A skill can be chosen only if it is both affordable by
                            // PuzzleMenu.canAfford and battle-usable. Otherwise select does
                            // nothing, and the left label falls back to 72.
                            if (BattleScreen.isSelectPressed() && PuzzleMenu.canAfford(menu.getId())
                                    && Game.skills.isBattleUsable(menu.getId())) {
                                Game.playSound(3, false);
                                menu.result = 1; // 1 = confirmed
                                menu.animStep = 0;
                                menu.setPhase(4);
                                break;
                            }
                            if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
                                Game.playSound(4, false);
                                menu.result = -1;
                                menu.setPhase(4);
                            }
                            if (Game.skills.isBattleUsable(menu.getId())
                                    && PuzzleMenu.canAfford(menu.getId()))
                                Effects.setBarLabels(84, BattleScreen.tutorial ? 72 : 73);
                            else
                                Effects.setBarLabels(72, BattleScreen.tutorial ? 72 : 73);
                            break;
                        }
                        default:
                            break;
                    }
                    // The skill menu's arrows advance every tick, as in the item menu.
                    for (int k = 0; k < menu.arrows.length; k++) {
                        menu.arrows[k].advanceFrame();
                    }
                    menuResult = result;
                }
                switch (menuResult) {
                    case -1:
                        // Cancelling keeps skillMenu set, so the menu object lives on until the
                        // next open replaces it.
                        setPhase(2);
                        refresh();
                        refresh();
                        // Cancelling the skill menu repaints and drops this screen's choice, and
                        // cancel sets ready again, unset when the menu opened.
                        cancel();
                        return;
                    case 1:
                        if (BattleScreen.tutorial && BattleScreen.tutorialStep == 7) {
                            // Confirming a skill at tutorial step 7 moves the lesson to step 8.
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarLabels(84, 72);
                        }
                        break;
                    default:
                        return;
                }
                // Apply the chosen skill
                BoardState party = BattleScreen.getPlayerParty();
                BoardState enemies = BattleScreen.getEnemyParty();
                // The skill applied is read from BattleScreen.getSelectedSkill. The branch below
                // follows party.readSkillTargetType, while the skill's own target type is only
                // stored on the enemy slots.
                PuzzleMenu menu = BattleScreen.getSelectedSkill();
                EntitySlots targets = enemies.getState();
                int skillId = menu.getId();
                int targetType = Game.skills.getTargetType(skillId);
                int element = Game.skills.getEffect(skillId);
                int tier = Game.skills.getCategory(skillId);
                targets.targetType = targetType;
                int mode = party.readSkillTargetType();
                // Show the skill's name, cost and kind in the info box
                MessageView box = BattleScreen.infoBox;
                RecordTable skills = Game.skills;
                box.visible = true;
                box.text = skills.getName(skillId);
                MessageView.mode = 1;
                // The MP cost is shown as counter text; for example, a cost of 12 becomes the
                // chars '1' and '2'.
                box.counterText = String.valueOf(skills.getMpCost(skillId)).toCharArray();
                // Kind 5 gets no icon. Other kinds are mapped through ORDER_TABLE and shifted by
                // 37 to an icon frame.
                if (skills.getKind(skillId) != 5) {
                    box.iconFrame = RecordTable.ORDER_TABLE[skills.getKind(skillId)] + 37;
                    box.iconType = skills.getKind(skillId);
                }
                switch (mode) {
                    case 0, 1 -> {
                        // Unlike items, skills have no MP-full check. Only effect 26 or 27 with
                        // allAlive, or tier 2 with allFull, refuses the skill.
                        boolean immune = false;
                        if ((element == 26 || element == 27)
                                && party.allAlive()) {
                            immune = true;
                        }
                        if (tier == 2 && party.allFull()) {
                            immune = true;
                        }
                        if (immune) {
                            BattleScreen.infoBox.clear();
                            BattleScreen.infoBox.show(273);
                            delayTicks = 0;
                            setPhase(10);
                            Effects.setBarLabels(84, 72);
                            // The break leaves this case only; phase 10 has already been set, so
                            // setPhase(9) does not run.
                            break;
                        }
                        setPhase(9);
                    }
                    // Modes 2 to 6 pick an enemy in phase 8 and mode 7 commits action 1 at once.
                    // Other modes only repaint and stay in phase 7 with the menu parked.
                    case 2, 3, 4, 5, 6 ->
                        setPhase(8);
                    case 7 -> {
                        party.setAction(1);
                        setPhase(1);
                    }
                    default -> {
                    }
                }
                refresh();
                return;
            }
            /* ---- Enemy target picker ---- */
            case 8 -> {
                // In the enemy picker the labels are 84 and 73, except in the tutorial, which sets
                // its own.
                if (!BattleScreen.tutorial) Effects.setBarLabels(84, 73);
                BoardState enemies;
                // The enemy board is prepared if it is not ready, then kept in picking mode. This
                // case treats a pick of -1 as cancel and 1 as confirm; other values keep the
                // picker open.
                if (!(enemies = BattleScreen.getEnemyParty()).isReady())
                    enemies.prepare();
                enemies.setPicking(true);
                int pick = enemies.handleTargetInput();
                // Tutorial steps 2, 6 and 8 advance on a select press or on a cancel result, even
                // while cancel itself is refused below.
                if (BattleScreen.tutorial
                        && (BattleScreen.tutorialStep == 2 || BattleScreen.tutorialStep == 6 || BattleScreen.tutorialStep == 8)
                        && (BattleScreen.isSelectPressed() || pick == -1)) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    Effects.setBarLabels(72, 72);
                }
                if (pick == -1) {
                    if (BattleScreen.tutorial) break; // tutorial: cancelling is not allowed
                    Game.playSound(4, false);
                    enemies.setPicking(false);
                    refresh();
                    setPhase(2);
                    return;
                } else if (pick == 1) {
                    enemies.setPicking(false);
                    BoardState party = BattleScreen.getPlayerParty();
                    // Command type 0 turns the pick into party action 0; any other type becomes
                    // action 1.
                    if (BattleScreen.getCommandType() == 0)
                        party.setAction(0);
                    else
                        party.setAction(1);
                    setPhase(1);
                    return;
                }
            }
            /* ---- Party target picker ---- */
            case 9 -> {
                BoardState party;
                // The party picker prepares the party board when it is not ready. It reads -1 and
                // 1 the same way as the enemy picker but does not toggle picking mode.
                if (!(party = BattleScreen.getPlayerParty()).isReady())
                    party.prepare();
                int pick = party.handleTargetInput();
                if (BattleScreen.tutorial
                        && BattleScreen.tutorialStep == 11
                        && (BattleScreen.isSelectPressed() || pick == -1)) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    Effects.setBarLabels(72, 72);
                }
                if (pick == -1) {
                    Game.playSound(4, false);
                    refresh();
                    // Cancelling clears the party's selection before the bar reopens, so no stale
                    // target survives.
                    party.clearSelection();
                    setPhase(2);
                    return;
                } else if (pick == 1) {
                    // Here command type 1 gives action 1, and any other type gives action 4.
                    if (BattleScreen.getCommandType() == 1)
                        party.setAction(1);
                    else
                        party.setAction(4);
                    setPhase(1);
                    return;
                }
            }
            /* ---- Immunity message ---- */
            case 10 -> {
                // Shown for 60 ticks or until confirmed
                delayTicks++;
                // delayTicks is zeroed when phase 10 is entered, so the message ends on the 60th
                // tick at the latest. Both exits zero it again.
                if (delayTicks >= 60 || BattleScreen.isSelectPressed()) {
                    BattleScreen.infoBox.clear();
                    delayTicks = 0;
                    setPhase(2);
                }
            }
            /* ---- Turn start ---- */
            case 11 -> {
                BoardState party = BattleScreen.getPlayerParty();
                BoardState enemies = BattleScreen.getEnemyParty();
                // Victory is checked first: party board phase 59 and this screen's phase 1 end the
                // command phase without reading input.
                if (enemies.allDefeated()) {
                    party.setPhase(59);
                    setPhase(1);
                    return;
                }
                // While processStatusEffects returns false the phase stays 11 and is retried next
                // tick. When it returns true, a skipped turn goes to phase 1 and clears
                // turnSkipped for later turns; otherwise the bar opens.
                if (party.processStatusEffects()) {
                    if (party.turnSkipped) {
                        setPhase(1);
                        party.turnSkipped = false;
                        return;
                    }
                    setPhase(2);
                    if (BattleScreen.tutorial) {
                        // At tutorial step 0 the intro page 322 is shown as the bar first opens.
                        if (BattleScreen.tutorialStep == 0) {
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322);
                            return;
                        }
                        if (BattleScreen.tutorialStep == 3 || BattleScreen.tutorialStep == 9) {
                            // Steps 3 and 9 begin on a fresh turn, so their labels are set here.
                            Effects.setBarLabels(84, 72);
                            return;
                        }
                    }
                    break;
                }
            }
            default -> {
                // Outside the tutorial the pass key toggles passRequested in these phases. The
                // left label shows 85 while a pass is pending and 82 otherwise, so the player can
                // queue or withdraw a pass before the bar opens.
                if (BattleScreen.tutorial) break;
                // Pass key toggles a pass request
                if (passRequested) {
                    if (BattleScreen.isPassPressed()) {
                        passRequested = false;
                        Effects.setBarLabels(82, 72);
                        Game.playSound(3, false);
                    } else {
                        Effects.setBarLabels(85, 72);
                    }
                    return;
                }
                if (BattleScreen.isPassPressed()) {
                    passRequested = true;
                    Effects.setBarLabels(85, 72);
                    Game.playSound(3, false);
                } else {
                    Effects.setBarLabels(82, 72);
                }
            }
        }
    }

    /**
     * Returns the current skill menu; it is null before the first open and after onEnter.
     */
    public final PuzzleMenu getSkillMenu()     {
        return skillMenu;
    }

    /**
     * Returns the current item menu; it is null before the first open, after a cancelled or empty
     * menu, and after onEnter.
     */
    public final ItemListMenu getItemMenu() {
        return itemMenu;
    }

    /**
     * Paints frame 6 of the HUD bank and three status rows. It then paints either the action-bar
     * highlight or a dirty mark for defaultBounds, and finally any open menu.
     */
    public final void draw(Graphics g) {
        // onEnter nulls hudSprite, so draw stops here from then on.
        if (hudSprite == null) return;
        BattleScreen.getHudBank().paintFrame(6, 0, 0, 0);
        // -- Party status rows --
                ImageBank hud = BattleScreen.getHudBank();
                BoardState party = BattleScreen.getPlayerParty();
                EntitySlots slots = party.getState();
                if (hud != null) {
                    // digitWidth, the width of rect 9, sizes the gap between each current value
                    // and its maximum.
                    int digitWidth = hud.getRectWidth(9);
                    if (slotPositions != null) {
                        for (int row = 0; row < 3; row++) {
                            // Rows are 15 apart: row r adds r * 15 to the y of every anchor.
                            int rowY = row * 15;
                            int charId = BattleScreen.getCharacterId(row);
                            BattleScreen.fill(textBuffer, 0, textBuffer.length, '\0');
                            // The selected unit's row gets frame 176, shifted down by row times
                            // the y distance between anchors 6 and 7 of frame 6. Its name is also
                            // drawn with option 4 instead of 0.
                            if (party.getSelectedUnit() == row) {
                                hud.paintFrame( 176, 0, row * (hud.getTileOffsetY(6,7) - hud.getTileOffsetY(6,6)), 0);
                                Game.font.drawPageAligned(charId, slotPositions[0], slotPositions[1] + rowY, 4, 0);
                            } else {
                                Game.font.drawPageAligned(charId, slotPositions[0], slotPositions[1] + rowY, 0, 0);
                            }
                            // Icon of the last queued skill, if any
                            SkillQueue queue = party.statuses[row];
                            int icon;
                            // Only the last queued entry is shown: its id minus 3 is added to 264,
                            // so id 5 gives page 266, drawn 34 right of the name anchor.
                            if (queue.count == 0) icon = -1;
                            else {
                                int skillId = queue.ids[queue.count - 1];
                                icon = 264 + (skillId - 3);
                            }
                            if(icon != -1)
                                Game.font.drawPageScrolling(icon, (slotPositions[0] + 34), (slotPositions[1] + rowY), 1, 0, 20, 12, row + 2);
                            int portrait = 20;
                            // The portrait base moves from 20 to 25 when HP is below a quarter of
                            // max, using integer division. With max 100 the limit is 25, so HP 24
                            // switches the portrait and HP 25 does not.
                            if(BattleScreen.getStat(row, 1) < BattleScreen.getStat(row, 2) / 4)
                                portrait = 25;
                            portraitBank.paintFrame(portrait + charId, slotPositions[2], slotPositions[3] + rowY, 0);
                            int hp = BattleScreen.getStat(row, 1);
                            BattleScreen.drawNumber(hud,hp,slotPositions[4],(slotPositions[5] + rowY),0,4);
                            // The max value sits four digit widths plus 4 to the right of the
                            // current one, so digits 6 wide give 28. The MP pair below uses three
                            // widths, giving 22 for the same digits.
                            int hpOffset = (digitWidth<<2) + 4;
                            int maxHp = BattleScreen.getStat(row, 2);
                            BattleScreen.drawNumber(hud,maxHp,slotPositions[4]+hpOffset,(slotPositions[5] + rowY),4,4);
                            if(party.barProgress != null && party.barProgress[row] != -1){
                                // Two bars are drawn over each other when a damage preview exists:
                                // the red one shows hp minus the bar's progress and the green one shows hp
                                // minus the pending damage, so the gap between them marks the pending
                                // change.
                                BattleScreen.drawBar(g,slotPositions[6],(slotPositions[7] + rowY),35,hp - party.barProgress[row], maxHp, 0x00FF0000);
                                BattleScreen.drawBar(g,slotPositions[6],(slotPositions[7] + rowY),35,hp - slots.damage[row], maxHp, 0x0021AB38);
                            } else{
                                // Without a preview, a single green bar 35 wide shows hp out of
                                // maxHp.
                                BattleScreen.drawBar(g,slotPositions[6],(slotPositions[7] + rowY),35,hp, maxHp, 0x0021AB38);
                            }
                            int mp = BattleScreen.getStat(row, 3);
                            BattleScreen.drawNumber(hud,mp,slotPositions[8],(slotPositions[9] + rowY),0,3);
                            int mpOffset = (digitWidth*3) + 4;
                            int maxMp = BattleScreen.getStat(row, 4);
                            BattleScreen.drawNumber(hud,maxMp,slotPositions[8]+mpOffset,(slotPositions[9] + rowY),4,3);
                            // The MP bar is 26 wide and starts 3 to the right of its anchor.
                            BattleScreen.drawBar(g,slotPositions[10]+3,(slotPositions[11] + rowY),26,mp, maxMp, 0x00EB6100);
                        }
                    }
                }
        // -- Action bar --
        if (!needsRedraw) {
            // Draw the focused option at its anchor
            int choice = getChoice();
            // Frame 168 + choice is the highlighted option. Its anchor 0 places the label page 224
            // + choice, and its anchor 1 places the tutorial pointer.
            int x = BattleScreen.getHudBank().getTileOffsetX(choice+168, 0);
            int y = BattleScreen.getHudBank().getTileOffsetY(choice+168, 0);
            ImageBank bank = BattleScreen.getHudBank();
            bank.paintFrame((168+choice), 0, 0, 0);
            Game.font.drawPageAligned((224+choice), x, y, 5, 1);
            // Blinking pointer during the tutorial steps that use the action bar
            if ((BattleScreen.tutorial && BattleScreen.tutorialStep == 1)
                    || BattleScreen.tutorialStep == 3
                    || BattleScreen.tutorialStep == 4
                    || BattleScreen.tutorialStep == 9) {
                // The pointer is drawn on frames 10 to 19 of every 20, which makes it blink.
                if ((Game.frameCounter % 20) > 9) {
                    int px = bank.getTileOffsetX(choice+168, 1);
                    int py = bank.getTileOffsetY(choice+168, 1);
                    bank.paintFrame(174, px, py, 0);
                }
            }
        } else {
            // While needsRedraw is set, only defaultBounds is marked dirty, so that area is
            // repainted without a highlight.
            BattleScreen.markDirty(defaultBounds);
        }
        // -- Open menus --
        if (itemMenu != null) itemMenu.draw(Game.graphics);
        if (skillMenu != null) skillMenu.paint(Game.graphics);
    }

    /** Repaints the default area instead of the action-bar highlight on the next draw. */
    public final void requestRedraw() {
        // Phase 2 clears the flag again on its next tick that gets past the confusion and pass
        // checks.
        needsRedraw = true;
    }

    /** Release captured resources when the battle exits. */
    public final void onEnter() {
        // Every captured bank, sprite, menu and array is dropped. draw then returns at once
        // because hudSprite is null.
        portraitBank = null;
        hudSprite = null;
        slotPositions = null;
        skillMenu = null;
        itemMenu = null;
        barBounds = null;
    }
}
