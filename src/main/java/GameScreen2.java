import javax.microedition.lcdui.Graphics;

/**
 * Battle screen with the action bar, the party status rows and the
 * skill and item menus.
 */
public final class GameScreen2 extends TurnState implements Controllable {

    /** Layout bank whose anchors give the status-row positions. */
    private ImageBank renderer;

    /** Set once a pass has been requested; a second press withdraws it. */
    private boolean backPressed;

    /** Ticks the immunity message has been shown. */
    private int delayTicks;

    /** When true, the default area is repainted instead of the action-bar highlight. */
    private boolean needsRedraw = true;

    /** Bounds of the action-bar area to repaint after a focus change. */
    private int[] pixelBuffer;

    /** Sprite on the HUD bank; drawing is skipped once it has been released. */
    private Sprite menu;

    /** Bank holding the party portraits. */
    private ImageBank spriteDrawer;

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

    GameScreen2() {
        ImageBank _hud = BattleScreen.getHudBank();
        menu = new Sprite(_hud, 0, 0);
        menu.setAnim(4);
        spriteDrawer = BattleScreen.getPortraitBank();
        BattleScreen.setSelectedAction(-1);
        pixelBuffer = new int[4];
        renderer = Game.session.getImageBank();
        // Each anchor takes two entries, x at index 2i and y at 2i+1, so anchor 3 is read from
        // indices 6 and 7.
        slotPositions = new int[12]; // 6 anchors, (x, y) for each
        for (int _i = 0; _i < 6; _i++) {
            slotPositions[_i << 1]       = renderer.getTileOffsetX(6, _i + 0);
            slotPositions[(_i << 1) + 1] = renderer.getTileOffsetY(6, _i + 0);
        }
    }

    /** Enters the turn-start phase. */
    public final void start() {
        beginPhase(11);
    }

    private void beginPhase(int phase) {
        setPhase(phase);
    }

    /** Handles confirm, focus changes, end of turn and pass on the action bar. */
    private void handleActionInput() {
        // ── Confirm the focused action ────────────────────────────────────
        if ((Game.keys & (16416 | (BattleScreen.tutorial ? 65536 : 0))) != 0) {
            Game.playSound(3, false);
            int _action = getChoice();
            TurnState _logic = this;
            BoardState _pBoard0 = BattleScreen.getPlayerBoard();
            BoardState _eBoard0 = BattleScreen.getEnemyBoard();
            int _attacker0 = BattleScreen.getCurrentMember();
            // Confirming a skill is ignored for a member whose skills are blocked, so the
            // selection is not committed.
            if (_pBoard0.isSilenced(_attacker0) && _action == 1)
                return; // skills blocked for this member, ignore
            commit();
            BattleScreen.setSelectedAction(_action);
            switch (_action) {
            case 0:
            {
                _eBoard0.getSlots().targetType = 0;
                // Show the member's name in the info box
                MessageView _box = BattleScreen.infoBox;
                int _charId = BattleScreen.getCharacterId(_attacker0);
                int _nameId = Game.session.getValue(_charId, 4);
                _box.visible = true;
                if (_nameId != 255) {
                    _box.text = Game.equipment.getText(_nameId);
                } else {
                    // Name id 255 means the character has no name entry, so UI text 44 is copied
                    // into a new 5-character buffer instead.
                    _box.text = new char[5];
                    _box.length = Game.font.copyPageChars(44, _box.text, 0);
                }
                MessageView.mode = 0;
                beginPhase(8);
            }
            break;
            case 1: // open skill menu
            {
                // The previous menu is dropped and the collector is run before a new one is built,
                // so two menus never stay alive at once.
                if (skillMenu != null) {
                    skillMenu = null;
                    System.gc();
                }
                skillMenu = new PuzzleMenu(BattleScreen.getCharacterId(BattleScreen.getCurrentMember()));
                beginPhase(6);
                _logic.clearSelection();
            }
            break;
            case 2:
            {
                beginPhase(1);
                refresh();
                _pBoard0.setAction(2);
                _pBoard0.getState().selected[_attacker0] = true;
            }
            break;
            case 3: // open item menu
            {
                if (itemMenu != null) {
                    itemMenu = null;
                    System.gc();
                }
                itemMenu = new ItemListMenu();
                beginPhase(4);
                _logic.clearSelection();
            }
            break;
            default:
                break;
            }
            Game.clearKeys();
            needsRedraw = true;
            return;
        }
        // ── Focus changes ─────────────────────────────────────────────────
        if (BattleScreen.isUpKey()) {
            setChoice(0);
            Game.playSound(5, false);
            // The bounds of the action-bar image are recomputed so that only that area is
            // repainted after the focus moves.
            BattleScreen.getHudBank().measureFrame(pixelBuffer, 168, 0, 0, 0);
            BattleScreen.invalidate(pixelBuffer);
            return;
        }
        if (BattleScreen.isDownKey()) {
            setChoice(3);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(pixelBuffer, 168, 0, 0, 0);
            BattleScreen.invalidate(pixelBuffer);
            return;
        }
        if (BattleScreen.isLeftPressed()) {
            setChoice(1);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(pixelBuffer, 168, 0, 0, 0);
            BattleScreen.invalidate(pixelBuffer);
            return;
        }
        if (BattleScreen.isRightPressed()) {
            setChoice(2);
            Game.playSound(5, false);
            BattleScreen.getHudBank().measureFrame(pixelBuffer, 168, 0, 0, 0);
            BattleScreen.invalidate(pixelBuffer);
            return;
        }
        // ── End turn / pass ───────────────────────────────────────────────
        if (BattleScreen.isEndTurnPressed()) {
            Game.playSound(3, false);
            clearSelection();
            BoardState _pBoard1a = BattleScreen.getPlayerBoard();
            _pBoard1a.setAction(3);
            beginPhase(1);
            needsRedraw = true;
            return;
        }
        // Only sets the pass request; the action-bar phase acts on it on the next tick.
        if (BattleScreen.isPassPressed() && !BattleScreen.tutorial) { // pass is disabled in the tutorial
            Game.playSound(3, false);
            backPressed = true; // pass requested
            needsRedraw = true;
        }
    }

    /* ======== Tick ======== */

    @Override
    public final void update() {
        TurnState _logic = this;
        int _cur1 = getIndex();
        switch (getPhase()) {
            case 0 -> nextPhase();
            /* ---- Action bar ---- */
            case 2 -> {
                BattleScreen.infoBox.clear();
                BoardState _pBoard1 = BattleScreen.getPlayerBoard();
                BoardState _eBoard1 = BattleScreen.getEnemyBoard();
                int _who1 = _pBoard1.getSelectedUnit();
                // A confused member or a requested pass is settled before any input is read, and
                // either one ends the turn through phase 1.
                if (_pBoard1.isConfused(_who1)) {
                    // Confused: attack a random living unit on a random side
                    _pBoard1.getState().selected[_who1] = false;
                    BattleScreen.setSelectedAction(0);
                    int _eSlot1 = BattleScreen.pickConfusedTarget();
                    if (BattleScreen.getTargetSide() == 0) {
                        _pBoard1.getState().selected[_eSlot1] = true;
                        _pBoard1.setAction(0);
                    } else {
                        _eBoard1.selectUnit(_eSlot1);
                        _pBoard1.setAction(0);
                    }
                    beginPhase(1);
                    return;
                } else if (backPressed) {
                    // A requested pass has the member attack the first living enemy.
                    _pBoard1.getState().selected[_who1] = false;
                    BattleScreen.setSelectedAction(0);
                    _eBoard1.selectFirstLiving();
                    _pBoard1.setAction(0);
                    beginPhase(1);
                    return;
                }
                if (!BattleScreen.tutorial) Effects.setBarPositions(82, 83);
                needsRedraw = false;
                // Input is taken only while getIndex() is -1.
                if (_cur1 != -1) return;
                _pBoard1.setPhase(3);
                // Each tutorial step fixes the focused option and accepts only a confirm on that
                // option. Steps 2, 5 to 8, 10 and 11 are advanced elsewhere.
                if (BattleScreen.tutorial) {
                    // Tutorial: each step only accepts its own input
                    if (BattleScreen.tutorialStep < 1) {
                        if (BattleScreen.tutorialBox.visible && (Game.keys & 16416) != 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarPositions(84, 72);
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 1) {
                        if ((Game.keys & 81952) != 0 && getChoice() == 0) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            handleActionInput();
                        }
                        return;
                    }
                    if (BattleScreen.tutorialStep == 3) {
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
                            Effects.setBarPositions(72, 72);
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
                    if (BattleScreen.tutorialStep <= 11) return;
                    if (BattleScreen.tutorialStep == 12) Effects.setBarPositions(82, 72);
                    if ((Game.keys & 16416) != 0) {
                        if (BattleScreen.tutorialStep == 12) Effects.setBarPositions(72, 83);
                        else if (BattleScreen.tutorialStep == 13) Effects.setBarPositions(72, 72);
                        BattleScreen.tutorialStep++;
                        BattleScreen.tutorialBox.clear();
                        // Step 15 ends the tutorial: the 75 skill slots are zeroed, the count is
                        // reset, and three item values are written to resource slots 143, 144 and
                        // 159.
                        if (BattleScreen.tutorialStep == 15) {
                            // Tutorial finished: empty the skill list and store the item values
                            if (skillMenu != null) {
                                skillMenu.itemTotal = 0;
                                for (int _i2 = 0; _i2 < 75; _i2++) skillMenu.items[skillMenu.itemTotal++] = 0;
                                skillMenu.itemTotal = 0;
                            }
                            ItemListMenu _item = itemMenu;
                            Game.session.setValue(143, _item.slotIds[0]);
                            Game.session.setValue(144, _item.slotIds[1]);
                            Game.session.setValue(159, _item.slotIds[2]);
                            BattleScreen.tutorial = false;
                        } else
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    }
                    return;
                }
                handleActionInput();
                return;
            }
            case 4 -> beginPhase(5);
            /* ---- Item menu ---- */
            case 5 -> {
                int _menuResult = 0;
                if (this.itemMenu != null) {
                    ItemListMenu _form = this.itemMenu;
                    int _result = 0;
                    switch (_form.getState()) {
                        case 0:
                            _form.animStep = 0;
                            _form.delta = -240;
                            _form.setState(1);
                            break;
                        case 1: {
                            boolean _done = _form.isAtBound(_form.animStep, true, true);
                            if (_done)
                                _form.setState(2);
                            else
                                _form.animStep++;
                            break;
                        }
                        case 2:
                            // An empty menu waits 30 ticks and then closes with result -1, so the
                            // caller returns to the action bar.
                            if (_form.itemCount == 0) {
                                _form.holdTicks = 0;
                                _form.setState(3);
                            } else {
                                _form.setState(7);
                            }
                            break;
                        case 3:
                            _form.holdTicks++;
                            if (_form.holdTicks > 30) {
                                _form.animStep = 0;
                                _form.setState(5);
                                _form.result = -1;
                            }
                            break;
                        case 4: {
                            boolean _done = _form.isAtBound(_form.animStep, false, true);
                            if (_done)
                                _form.setState(5);
                            else
                                _form.animStep++;
                            break;
                        }
                        // The result is passed on for one tick only; state 6 gives 0 afterwards,
                        // so the apply code below runs once.
                        case 5:
                            _form.holdTicks = 0;
                            _form.setState(6);
                            _result = _form.result;
                            break;
                        case 7:
                        {
                            // Two-column grid: left/right move by one, up/down by a row
                            ItemListMenu _menu = _form;
                            // At most 8 entries are visible at a time; shorter lists show all of
                            // their entries.
                            int _visItems2 = _menu.itemCount >= 8 ? 8 : _menu.itemCount;
                            int _curSel2 = _menu.getCursor();
                            int _selDelta2 = 0;
                            if (BattleScreen.isLeftPressed() && _curSel2 % 2 == 1) {
                                _selDelta2 -= 1;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isRightPressed() && _curSel2 % 2 == 0) {
                                _selDelta2 += 1;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isUpPressed()) {
                                _selDelta2 -= 2;
                                Game.playSound(5, false);
                            } else if (BattleScreen.isDownPressed()) {
                                _selDelta2 += 2;
                                Game.playSound(5, false);
                            }
                            // When stepping down from the second-to-last slot of an odd column,
                            // the cursor first moves to the left column of that row so it can land
                            // on the last item in the row below instead of leaving the list. For
                            // example, with 5 items and the cursor on 3, it moves to 2, then Down
                            // takes it to 4.
                            if (_selDelta2 == 2 && _curSel2 == _menu.itemCount - 2
                                    && _curSel2 % 2 == 1) {
                                _curSel2--;
                                _menu.selectedIndex--;
                            }
                            // A move that would leave the list is dropped. scrollRow only follows
                            // the move while it stays inside the visible window, which holds at
                            // most 8 slots.
                            if (_curSel2 + _selDelta2 >= 0
                                    && _curSel2 + _selDelta2 < _menu.itemCount) {
                                if (_menu.selectedIndex + _selDelta2 >= 0
                                        && _menu.selectedIndex + _selDelta2 < _visItems2) {
                                    _menu.selectedIndex += _selDelta2;
                                }
                                _curSel2 += _selDelta2;
                            }
                            _menu.setCursor(_curSel2);
                            if (BattleScreen.isSelectPressed() && Game.items.isUsable(_form.getSelectedId())) {
                                Game.playSound(3, false);
                                _form.result = 1;
                                _form.animStep = 0;
                                _form.setState(4);
                                break;
                            }
                            if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
                                Game.playSound(4, false);
                                _form.result = -1;
                                _form.setState(4);
                            }
                            if (Game.items.isUsable(_form.getSelectedId()))
                                Effects.setBarPositions(84, BattleScreen.tutorial ? 72 : 73);
                            else
                                Effects.setBarPositions(72, BattleScreen.tutorial ? 72 : 73);
                            break;
                        }
                        default:
                            break;
                    }
                    for (int _k2 = 0; _k2 < _form.arrowSprites.length; _k2++) {
                        _form.arrowSprites[_k2].advanceFrame();
                    }
                    _menuResult = _result;
                }
                // A result of -1 returns to the action bar, 1 applies the selected item, and
                // anything else keeps the menu running on the next tick.
                switch (_menuResult) {
                    case -1:
                        itemMenu = null;
                        beginPhase(2);
                        break;
                    case 1: {
                        if (BattleScreen.tutorial && BattleScreen.tutorialStep == 10) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarPositions(84, 72);
                        }
                        // Apply the chosen item
                        int _invItemId  = BattleScreen.getStatus().getSelectedId();
                        int _invCatId   = Game.items.getWeight(_invItemId);
                        int _invSubType = Game.items.getSlotType(_invItemId);
                        int _invLevel   = Game.items.getCategory(_invItemId);
                        BattleScreen.infoBox.showItem(_invItemId);
                        BoardState _pBoard2 = BattleScreen.getPlayerBoard();
                        BoardState _eBoard2 = BattleScreen.getEnemyBoard();
                        switch (_invCatId) {
                            case 0 -> {
                                boolean _pierceOk = false;
                                // Elements 26 and 27, level 2 and level 3 each have their own
                                // block check on the player board. Any one that applies shows
                                // message 273 and switches to the immunity phase instead of the
                                // target picker.
                                if ((_invSubType == 26 || _invSubType == 27)
                                        && _pBoard2.allAlive()) {
                                    _pierceOk = true;
                                }
                                if (_invLevel == 2 && _pBoard2.allFull()) {
                                    _pierceOk = true;
                                }
                                if (_invLevel == 3 && _pBoard2.allMpFull()) {
                                    _pierceOk = true;
                                }
                                if (_pierceOk) {
                                    BattleScreen.infoBox.clear();
                                    BattleScreen.infoBox.show(273);
                                    delayTicks = 0;
                                    beginPhase(10);
                                    Effects.setBarPositions(84, 72);
                                    refresh();
                                    return;
                                }
                                beginPhase(9);
                                refresh();
                                return;
                            }
                            case 1 -> {
                                _eBoard2.reset();
                                _pBoard2.resetTarget();
                                _pBoard2.selectTargets();
                                _pBoard2.reset();
                            }
                            // These kinds go through the enemy target picker before they take
                            // effect; kinds 0, 1, 4 and 7 are handled directly.
                            case 2, 3, 5, 6 -> {
                                beginPhase(8);
                                refresh();
                                return;
                            }
                            case 4 -> {
                                _eBoard2.selectAllLiving();
                                _eBoard2.reset();
                            }
                            case 7 -> {
                                for (int _tfi = 0; _tfi < 3; _tfi++) {
                                    BattleScreen.getPlayerBoard().getState().selected[_tfi] = true;
                                }
                            }
                            default -> {
                                refresh();
                                return;
                            }
                        }
                        // Only kinds 1, 4 and 7 reach this point; every other kind has already
                        // returned.
                        _pBoard2.setAction(4); // 4 = item used
                        beginPhase(1);
                        break;
                    }
                    default:
                        return;
                }
                refresh();
                return;
            }
            case 6 -> beginPhase(7);
            /* ---- Skill menu ---- */
            case 7 -> {
                int _menuResult = 0;
                // Tutorial steps 5 and 6 only advance the tutorial text
                if (BattleScreen.tutorial
                        && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6)
                        && (Game.keys & 16416) != 0) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    return;
                }
                if (this.skillMenu != null) {
                    PuzzleMenu _form = this.skillMenu;
                    int _result = 0;
                    switch (_form.getState()) {
                        case 0:
                            _form.animStep = 0;
                            _form.scrollOffset = -240;
                            _form.setState(1);
                            break;
                        case 1: {
                            boolean _done = _form.scrollBy(_form.animStep, true, true);
                            if (_done)
                                _form.setState(2);
                            else
                                _form.animStep++;
                            break;
                        }
                        case 2:
                            if (_form.itemTotal == 0) {
                                _form.holdTicks = 0;
                                _form.setState(3);
                            } else {
                                _form.setState(7);
                            }
                            break;
                        case 3:
                            _form.holdTicks++;
                            if (_form.holdTicks > 30) {
                                _form.animStep = 0;
                                _form.result = -1;
                                _form.setState(5);
                            }
                            break;
                        case 4: {
                            boolean _done = _form.scrollBy(_form.animStep, false, true);
                            if (_done)
                                _form.setState(5);
                            else
                                _form.animStep++;
                            break;
                        }
                        case 5:
                            _form.holdTicks = 0;
                            _form.setState(6);
                            _result = _form.result;
                            break;
                        case 7:
                        {
                            // Tutorial steps 5 and 6: menu input is locked
                            if (BattleScreen.tutorial
                                    && (BattleScreen.tutorialStep == 5 || BattleScreen.tutorialStep == 6))
                                break;
                            PuzzleMenu _menu = _form;
                            int _visItems1 = _menu.itemTotal >= 8 ? 8 : _menu.itemTotal;
                            int _curSel1 = _menu.getCursor();
                            int _selDelta1 = 0;
                            if (BattleScreen.isLeftPressed() && _curSel1 % 2 == 1) {
                                Game.playSound(5, false);
                                _selDelta1 -= 1;
                            } else if (BattleScreen.isRightPressed() && _curSel1 % 2 == 0) {
                                Game.playSound(5, false);
                                _selDelta1 += 1;
                            } else if (BattleScreen.isUpPressed()) {
                                Game.playSound(5, false);
                                _selDelta1 -= 2;
                            } else if (BattleScreen.isDownPressed()) {
                                Game.playSound(5, false);
                                _selDelta1 += 2;
                            }
                            // This follows the same rule as the item grid: Down from the
                            // second-to-last slot of an odd column moves to the left column first
                            // so it can reach the last item.
                            if (_selDelta1 == 2 && _curSel1 == _menu.itemTotal - 2
                                    && _curSel1 % 2 == 1) {
                                _curSel1--;
                                _menu.selected--;
                            }
                            if (_curSel1 + _selDelta1 >= 0
                                    && _curSel1 + _selDelta1 < _menu.itemTotal) {
                                if (_menu.selected + _selDelta1 >= 0
                                        && _menu.selected + _selDelta1 < _visItems1) {
                                    _menu.selected += _selDelta1;
                                }
                                _curSel1 += _selDelta1;
                            }
                            _menu.setCursor(_curSel1);
                            if (BattleScreen.isSelectPressed() && PuzzleMenu.canBuy(_form.getSelectedId())
                                    && Game.skills.isUsable(_form.getSelectedId())) {
                                Game.playSound(3, false);
                                _form.result = 1; // 1 = confirmed
                                _form.animStep = 0;
                                _form.setState(4);
                                break;
                            }
                            if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
                                Game.playSound(4, false);
                                _form.result = -1;
                                _form.setState(4);
                            }
                            if (Game.skills.isUsable(_form.getSelectedId())
                                    && PuzzleMenu.canBuy(_form.getSelectedId()))
                                Effects.setBarPositions(84, BattleScreen.tutorial ? 72 : 73);
                            else
                                Effects.setBarPositions(72, BattleScreen.tutorial ? 72 : 73);
                            break;
                        }
                        default:
                            break;
                    }
                    for (int _k1 = 0; _k1 < _form.arrows.length; _k1++) {
                        _form.arrows[_k1].advanceFrame();
                    }
                    _menuResult = _result;
                }
                switch (_menuResult) {
                    case -1:
                        beginPhase(2);
                        refresh();
                        _logic.refresh();
                        // Cancelling the skill menu repaints and drops this screen's choice (_logic
                        // is this screen), and cancel sets ready again, unset when the menu opened.
                        _logic.cancel();
                        return;
                    case 1:
                        if (BattleScreen.tutorial && BattleScreen.tutorialStep == 7) {
                            BattleScreen.tutorialStep++;
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                            Effects.setBarPositions(84, 72);
                        }
                        break;
                    default:
                        return;
                }
                // Apply the chosen skill
                BoardState _pBoard1b = BattleScreen.getPlayerBoard();
                BoardState _eBoard1b = BattleScreen.getEnemyBoard();
                PuzzleMenu _menu1 = BattleScreen.getSkillMenu();
                EntitySlots _target1b = _eBoard1b.getSlots();
                int _item1 = _menu1.getSelectedId();
                int _pow1 = Game.skills.getTargetType(_item1);
                int _type1 = Game.skills.getElement(_item1);
                int _rune1 = Game.skills.getTier(_item1);
                _target1b.targetType = _pow1;
                int _mode2b = _pBoard1b.readSkillTargetType();
                // Show the skill's name, cost and kind in the info box
                MessageView _box = BattleScreen.infoBox;
                RecordTable _skills = Game.skills;
                _box.visible = true;
                _box.text = _skills.getName(_item1);
                MessageView.mode = 1;
                _box.counterText = String.valueOf(_skills.getCost(_item1)).toCharArray();
                if (_skills.getKind(_item1) != 5) {
                    _box.iconFrame = RecordTable.ORDER_TABLE[_skills.getKind(_item1)] + 37;
                    _box.iconType = _skills.getKind(_item1);
                }
                // The target mode of the player board decides the route: modes 0 and 1 go to the
                // party picker after the immunity check, modes 2 to 6 go to the enemy picker, and
                // mode 7 commits the skill straight away.
                switch (_mode2b) {
                    case 0, 1 -> {
                        boolean _pierceOk1 = false;
                        // The skill path repeats the element and level-2 immunity checks but has
                        // no level-3 check.
                        if ((_type1 == 26 || _type1 == 27)
                                && _pBoard1b.allAlive()) {
                            _pierceOk1 = true;
                        }
                        if (_rune1 == 2 && _pBoard1b.allFull()) {
                            _pierceOk1 = true;
                        }
                        if (_pierceOk1) {
                            BattleScreen.infoBox.clear();
                            BattleScreen.infoBox.show(273);
                            delayTicks = 0;
                            beginPhase(10);
                            Effects.setBarPositions(84, 72);
                            // The break leaves this case only; phase 10 has already been set, so
                            // beginPhase(9) does not run.
                            break;
                        }
                        beginPhase(9);
                    }
                    case 2, 3, 4, 5, 6 ->
                        beginPhase(8);
                    case 7 -> {
                        _pBoard1b.setAction(1);
                        beginPhase(1);
                    }
                    default -> {
                    }
                }
                refresh();
                return;
            }
            /* ---- Enemy target picker ---- */
            case 8 -> {
                if (!BattleScreen.tutorial) Effects.setBarPositions(84, 73);
                BoardState _eBoard2t;
                if (!(_eBoard2t = BattleScreen.getEnemyBoard()).isReady())
                    _eBoard2t.prepare();
                _eBoard2t.setPicking(true);
                int _r2t = _eBoard2t.handleTargetInput();
                if (BattleScreen.tutorial
                        && (BattleScreen.tutorialStep == 2 || BattleScreen.tutorialStep == 6 || BattleScreen.tutorialStep == 8)
                        && (BattleScreen.isSelectPressed() || _r2t == -1)) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    Effects.setBarPositions(72, 72);
                }
                if (_r2t == -1) {
                    // During the tutorial, cancelling keeps the picker open. The break still falls
                    // into the default case, where the tutorial check ends the tick.
                    if (BattleScreen.tutorial) break; // tutorial: cancelling is not allowed
                    Game.playSound(4, false);
                    _eBoard2t.setPicking(false);
                    refresh();
                    beginPhase(2);
                    return;
                } else if (_r2t == 1) {
                    _eBoard2t.setPicking(false);
                    BoardState _pBoard2t = BattleScreen.getPlayerBoard();
                    if (BattleScreen.getSelectionKind() == 0)
                        _pBoard2t.setAction(0);
                    else
                        _pBoard2t.setAction(1);
                    beginPhase(1);
                    return;
                }
            }
            /* ---- Party target picker ---- */
            case 9 -> {
                BoardState _pBoard3;
                if (!(_pBoard3 = BattleScreen.getPlayerBoard()).isReady())
                    _pBoard3.prepare();
                int _r3 = _pBoard3.handleTargetInput();
                if (BattleScreen.tutorial
                        && BattleScreen.tutorialStep == 11
                        && (BattleScreen.isSelectPressed() || _r3 == -1)) {
                    BattleScreen.tutorialStep++;
                    BattleScreen.tutorialBox.clear();
                    BattleScreen.tutorialBox.show(322 + BattleScreen.tutorialStep);
                    Effects.setBarPositions(72, 72);
                }
                if (_r3 == -1) {
                    Game.playSound(4, false);
                    refresh();
                    _pBoard3.resetCursor();
                    beginPhase(2);
                    return;
                } else if (_r3 == 1) {
                    // On a confirmed pick, selection kind 1 commits the skill action 1 and any
                    // other kind commits the item action 4.
                    if (BattleScreen.getSelectionKind() == 1)
                        _pBoard3.setAction(1);
                    else
                        _pBoard3.setAction(4);
                    beginPhase(1);
                    return;
                }
            }
            /* ---- Immunity message ---- */
            case 10 -> {
                // Shown for 60 ticks or until confirmed
                delayTicks++;
                // The message closes after 60 ticks or on select, whichever comes first, and
                // control returns to the action bar.
                if (delayTicks >= 60 || BattleScreen.isSelectPressed()) {
                    BattleScreen.infoBox.clear();
                    delayTicks = 0;
                    beginPhase(2);
                }
            }
            /* ---- Turn start ---- */
            case 11 -> {
                BoardState _pBoard4 = BattleScreen.getPlayerBoard();
                BoardState _eBoard4 = BattleScreen.getEnemyBoard();
                // A defeated enemy skips the player's input and switches the board to mode 59.
                if (_eBoard4.allDefeated()) {
                    _pBoard4.setPhase(59);
                    beginPhase(1);
                    return;
                }
                if ((_pBoard4.processStatusEffects())) {
                    // An extra turn is used up here and goes straight to phase 1 without showing
                    // the action bar.
                    if (_pBoard4.turnSkipped) {
                        beginPhase(1);
                        _pBoard4.turnSkipped = false;
                        return;
                    }
                    beginPhase(2);
                    if (BattleScreen.tutorial) {
                        if (BattleScreen.tutorialStep == 0) {
                            BattleScreen.tutorialBox.clear();
                            BattleScreen.tutorialBox.show(322);
                            return;
                        }
                        if (BattleScreen.tutorialStep == 3 || BattleScreen.tutorialStep == 9) {
                            Effects.setBarPositions(84, 72);
                            return;
                        }
                    }
                    break;
                }
            }
            // Outside the tutorial, this case toggles the pass request. A press while a pass is
            // pending withdraws it, and the second soft-key label follows the state (85 when
            // pending, 82 otherwise).
            default -> {
                if (BattleScreen.tutorial) break;
                // Pass key toggles a pass request
                if (backPressed) {
                    if (BattleScreen.isPassPressed()) {
                        backPressed = false;
                        Effects.setBarPositions(82, 72);
                        Game.playSound(3, false);
                    } else {
                        Effects.setBarPositions(85, 72);
                    }
                    return;
                }
                if (BattleScreen.isPassPressed()) {
                    backPressed = true;
                    Effects.setBarPositions(85, 72);
                    Game.playSound(3, false);
                } else {
                    Effects.setBarPositions(82, 72);
                }
            }
        }
    }

    public final PuzzleMenu getBoardMenu()     {
        return skillMenu;
    }

    public final ItemListMenu getOptionsMenu() {
        return itemMenu;
    }

    public final void draw(Graphics __g) {
        // Nothing is drawn after onEnter has released the sprite.
        if (menu == null) return;
        ImageBank _src0 = BattleScreen.getHudBank();
        _src0.paintFrame(6, 0, 0, 0);
        Graphics g = __g;
        GameScreen2 $this = this;
        // -- Party status rows --
                ImageBank _hud = BattleScreen.getHudBank();
                BoardState _board = BattleScreen.getPlayerBoard();
                EntitySlots _slots = _board.getSlots();
                if (_hud != null) {
                    int _digitW = _hud.getRectWidth(9);
                    if ($this.slotPositions != null) {
                        for (int _row = 0; _row < 3; _row++) {
                            // Rows are 15 pixels apart; every anchor in slotPositions is shared by
                            // all three rows and shifted by this offset.
                            int _rowY = _row * 15;
                            int _charId = BattleScreen.getCharacterId(_row);
                            BattleScreen.fill(textBuffer, 0, textBuffer.length, '\0');
                            if (_board.getSelectedUnit() == _row) {
                                // The highlight strip for the acting member is offset by the row
                                // index times the gap between anchors 6 and 7 of bank 6, so each
                                // row gets its own strip.
                                _hud.paintFrame( 176, 0, _row * (_hud.getTileOffsetY(6,7) - _hud.getTileOffsetY(6,6)), 0);
                                Game.font.drawPageAligned(_charId + 0, $this.slotPositions[0], $this.slotPositions[1] + _rowY, 4, 0);
                            } else {
                                Game.font.drawPageAligned(_charId + 0, $this.slotPositions[0], $this.slotPositions[1] + _rowY, 0, 0);
                            }
                            // Icon of the last queued skill, if any
                            SkillQueue _queue = _board.animators[_row];
                            int _icon;
                            if (_queue.count == 0) _icon = -1;
                            else {
                                // Only the most recently queued skill is shown; an empty queue
                                // gives no icon. The icon index is the skill id minus 3 plus 264,
                                // so skill id 5 maps to image 266.
                                int _skillId = _queue.ids[_queue.count - 1];
                                int _base    = _skillId - 3;
                                _icon = 264 + _base;
                            }
                            if(_icon != -1)
                                Game.font.drawPageScrolling(_icon, ($this.slotPositions[0] + 34), ($this.slotPositions[1] + _rowY), 1, 0, 20, 12, _row + 2);
                            int _yOff = 20;
                            // A weakened member uses the portrait 25 images past the base instead
                            // of 20.
                            if(BattleScreen.getStatValue(_row, 1) < BattleScreen.getStatValue(_row, 2) / 4)
                                _yOff = 25;
                            $this.spriteDrawer.paintFrame(_yOff + _charId, $this.slotPositions[2], $this.slotPositions[3] + _rowY, 0);
                            int _hp = BattleScreen.getStatValue(_row, 1);
                            BattleScreen.drawNumber(_hud,_hp,$this.slotPositions[4],($this.slotPositions[5] + _rowY),0,4);
                            // The max-hp figure starts four digit widths plus 4 pixels to the
                            // right of the current hp, because hp is drawn with four digits; mp
                            // below uses three digits for the same reason.
                            int _hpOff = (_digitW<<2) + 4;
                            int _hpMax = BattleScreen.getStatValue(_row, 2);
                            BattleScreen.drawNumber(_hud,_hpMax,$this.slotPositions[4]+_hpOff,($this.slotPositions[5] + _rowY),4,4);
                            if(_board.barProgress != null && _board.barProgress[_row] != -1){
                                // Two bars are drawn over each other when a damage preview exists:
                                // the red one shows hp minus the bar's progress and the green one shows hp
                                // minus the pending damage, so the gap between them marks the pending
                                // change.
                                BattleScreen.drawBar(g,$this.slotPositions[6],($this.slotPositions[7] + _rowY),35,_hp - _board.barProgress[_row], _hpMax, 0x00FF0000);
                                BattleScreen.drawBar(g,$this.slotPositions[6],($this.slotPositions[7] + _rowY),35,_hp - _slots.damage[_row], _hpMax, 0x0021AB38);
                            } else{
                                BattleScreen.drawBar(g,$this.slotPositions[6],($this.slotPositions[7] + _rowY),35,_hp, _hpMax, 0x0021AB38);
                            }
                            int _mp = BattleScreen.getStatValue(_row, 3);
                            BattleScreen.drawNumber(_hud,_mp,$this.slotPositions[8],($this.slotPositions[9] + _rowY),0,3);
                            // Three digit widths plus 4 pixels, matching the three-digit width
                            // passed for current mp.
                            int _mpOff = (_digitW*3) + 4;
                            int _mpMax = BattleScreen.getStatValue(_row, 4);
                            BattleScreen.drawNumber(_hud,_mpMax,$this.slotPositions[8]+_mpOff,($this.slotPositions[9] + _rowY),4,3);
                            BattleScreen.drawBar(g,$this.slotPositions[10]+3,($this.slotPositions[11] + _rowY),26,_mp, _mpMax, 0x00EB6100);
                        }
                    }
                }
        // -- Action bar --
        if (!$this.needsRedraw) {
            // Draw the focused option at its anchor
            GameScreen2 _self3 = $this;
            int _sel3 = _self3.getChoice();
            int _bx3 = BattleScreen.getHudBank().getTileOffsetX(_sel3+168, 0);
            int _by3 = BattleScreen.getHudBank().getTileOffsetY(_sel3+168, 0);
            ImageBank _src3 = BattleScreen.getHudBank();
            _src3.paintFrame((168+_sel3), 0, 0, 0);
            Game.font.drawPageAligned((224+_sel3), _bx3, _by3, 5, 1);
            // Blinking pointer during the tutorial steps that use the action bar
            if ((BattleScreen.tutorial && BattleScreen.tutorialStep == 1)
                    || BattleScreen.tutorialStep == 3
                    || BattleScreen.tutorialStep == 4
                    || BattleScreen.tutorialStep == 9) {
                // The pointer blinks, showing for 10 frames out of every 20.
                if ((Game.frameCounter % 20) > 9) {
                    int _rx3 = _src3.getTileOffsetX(_sel3+168, 1);
                    int _ry3 = _src3.getTileOffsetY(_sel3+168, 1);
                    _src3.paintFrame(174, _rx3, _ry3, 0);
                }
            }
        } else {
            // While needsRedraw is set, the fixed default area is invalidated instead of drawing
            // the highlight.
            BattleScreen.invalidate(defaultBounds);
        }
        // -- Open menus --
        if (itemMenu != null) itemMenu.draw(Game.graphics);
        if (skillMenu != null) skillMenu.paint(Game.graphics);
    }

    /** Repaints the default area instead of the action-bar highlight on the next draw. */
    public final void requestRedraw() {
        needsRedraw = true;
    }

    /** Release captured resources when the battle exits. */
    public final void onEnter() {
        spriteDrawer = null;
        menu = null;
        slotPositions = null;
        skillMenu = null;
        itemMenu = null;
        pixelBuffer = null;
    }
}
