import static org.junit.Assert.*;

import org.junit.Test;

/** The field menu (GameScreen) the left soft key opens in the field, row by row, as a player uses it. */
public class FieldMenuTest {

    /**
     * Key bit masks handed to Phone.press; each test drives the menu with them the way a player
     * would.
     */
    private static final int UP = 0x400, DOWN = 0x800, RIGHT = 0x2000, FIRE = 0x4000, BACK = 0x8000, MENU = 0x10000;

    /** A new game's field (the title's new-game message), its opening event played through. */
    private static void toField() throws Exception {
        toField(100);
    }

    /** The field of a new game at a main quest (100 a real start, 101-107 the title's quest list). */
    private static void toField(int quest) throws Exception {
        Phone.startGame();
        GameMenu.startRequested = true;     // the title's first new-game row: the short opening
        Game.session.newGame(false, quest);
        Game.changeScene(1, true);
        Phone.tick(1);
        // Up to 400 presses, FIRE on every fourth, steps through the opening event; the bound
        // stops a stuck event from hanging the test.
        for (int i = 0; i < 400 && !(fieldState() == 1 && !Game.hud.isBusy() && EventScene.player.canMove()); i++) {
            Phone.press(i % 4 == 0 ? FIRE : 0);
        }
        // A few more ticks, so the field is still roaming after it first becomes free to move.
        Phone.tick(5);
        assertEquals(1, fieldState());
    }

    /** The field with the menu open on its top list. */
    private static void openMenu() throws Exception {
        toField();
        Phone.press(MENU);
    }

    private static int fieldState() throws Exception {
        // The state is static, so it is read with no instance.
        return (Integer) Phone.field(EventScene.class, null, "state");
    }

    private static GameScreen menu() throws Exception {
        return (GameScreen) Phone.field(EventScene.class, EventScene.instance, "overlay");
    }

    /** An int field of the open menu (screenState is its static top-level state). */
    private static int at(String name) throws Exception {
        return (Integer) Phone.field(GameScreen.class, menu(), name);
    }

    /** The screen buffer's pixels in a w x h rectangle at (x, y) of the 176 x 180 view. */
    private static int[] screen(int x, int y, int w, int h) throws Exception {
        int[] px = new int[w * h];
        ((javax.microedition.lcdui.Image) Phone.field(Game.class, null, "screen")).getRGB(px, 0, w, x, y + 20, w, h);
        return px;
    }

    /** Presses each key in turn. */
    private static void keys(int... masks) {
        for (int m : masks) {
            Phone.press(m);
        }
    }

    /** From the top list, the system list (row 5) with the cursor on row. */
    private static void system(int row) throws Exception {
        // UP from the first row wraps to the last, which is the system row, and FIRE opens it.
        keys(UP, FIRE);
        for (int r = 0; r < row; r++) {
            Phone.press(DOWN);
        }
        assertEquals(6, at("screenState"));
    }

    /** Holds the right key for n ticks: the player walks. */
    private static void walkRight(int n) {
        // The key is held through the display by its key code, not a mask, so the player keeps
        // walking across ticks.
        int code = Game.display.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        Game.display.keyPressed(code);
        Phone.tick(n);
        Game.display.keyReleased(code);
        Phone.tick(1);
    }

    /** The field roams again, with the player at place. */
    private static void assertRoamingAt(int[] place) throws Exception {
        // A reload can take some ticks; waiting up to 100 lets the field come back before the
        // position is checked.
        for (int i = 0; i < 100 && fieldState() != 1; i++) {
            Phone.tick(1);
        }
        assertEquals(1, fieldState());
        int[] now = new int[2];
        EventScene.player.getPosition(now);
        assertArrayEquals(place, now);
    }

    @Test
    public void itemHealsOneMemberThenTheWholeParty() throws Exception {
        openMenu();
        GameSession s = Game.session;
        s.setItemCount(0, 2);               // heals one member by 50
        s.setItemCount(3, 1);               // heals the party by 100
        for (int m = 0; m < 3; m++) {
            s.getMember(m).hp = 10;
        }
        keys(FIRE, DOWN, FIRE);             // items, second category: the healing items
        assertEquals(7, at("screenState"));
        keys(FIRE, DOWN, FIRE);             // item 0 on member 1
        // 10 HP plus item 0's 50 gives 60.
        assertEquals(60, s.getHp(1));
        assertEquals(10, s.getHp(0));
        assertEquals(1, s.getItemCount(0));
        keys(BACK, DOWN, FIRE, FIRE);       // item 3 on all: the last one, so the list is rebuilt
        for (int m = 0; m < 3; m++) {
            // Members 0 and 2 go from 10 to 110 with item 3's 100.
            assertEquals(m == 1 ? 120 : 110, s.getHp(m));
        }
        assertEquals(0, s.getItemCount(3));
        // Only item 0 is left in the healing category.
        assertEquals(1, at("entryCount"));
    }

    @Test
    public void repelItemShowsItsMessage() throws Exception {
        openMenu();
        Game.session.setItemCount(159, 1);
        keys(FIRE, DOWN, FIRE, FIRE, FIRE); // items, second category, item 159 on the party
        assertEquals(2, at("menuState"));   // the result box, message 177
        assertEquals(177, at("resultTextId"));
        // The item keeps 500 in the low bits and also sets the 0x4000 bit.
        assertEquals(500 | 0x4000, Game.session.getRepel());
        assertEquals(0, Game.session.getItemCount(159));
        Phone.press(FIRE);                  // closes the box; the list is rebuilt without it
        assertEquals(0, at("menuState"));
        assertEquals(0, at("entryCount"));
    }

    @Test
    public void equipAndUnequipAWeapon() throws Exception {
        openMenu();
        GameSession s = Game.session;
        s.addEquipment(146, 1);             // a better weapon for member 0 (145 is worn)
        keys(DOWN, FIRE);                   // status and equipment, member 0, the weapon row
        assertEquals(2, at("screenState"));
        int attack = ((int[]) Phone.field(GameScreen.class, menu(), "statValues"))[6];
        keys(FIRE, DOWN, DOWN, FIRE);       // candidates: none, 145, 146
        // 146 is now worn in equipment slot 4, and the 145 it replaced goes back to stock.
        assertEquals(146, s.getEquipId(0, 4));
        assertEquals(1, s.getEquipmentCount(145));
        assertEquals(0, s.getEquipmentCount(146));
        assertEquals(attack + 3, ((int[]) Phone.field(GameScreen.class, menu(), "statValues"))[6]);
        keys(FIRE, FIRE);                   // "none": unequips
        // 255 marks an empty equipment slot; 146 returns to stock and the attack stat drops to 0.
        assertEquals(255, s.getEquipId(0, 4));
        assertEquals(1, s.getEquipmentCount(146));
        assertEquals(0, ((int[]) Phone.field(GameScreen.class, menu(), "statValues"))[6]);
    }

    @Test
    public void questLogShowsTheAcceptedQuest() throws Exception {
        openMenu();
        keys(DOWN, DOWN, FIRE, DOWN, FIRE); // quest log, side quest: none taken
        assertEquals(9, at("screenState"));
        // A single pixel of the side quest's tab, in its highlight colour.
        assertEquals(0xFF4060A0, screen(97, 59, 1, 1)[0]);  // the side quest's tab shows, highlighted
        int[] none = screen(50, 96, 30, 8);
        keys(BACK);
        Game.session.setSubQuest(200);      // a quest taken from the board
        keys(FIRE);
        // With a quest set, the same text area no longer matches the empty one.
        assertFalse(java.util.Arrays.equals(none, screen(50, 96, 30, 8)));
        keys(BACK, BACK);
        assertEquals(0, at("screenState"));
    }

    @Test
    public void fieldSpellHealsAndCostsMp() throws Exception {
        openMenu();
        GameSession s = Game.session;
        s.getMember(0).hp = 10;
        keys(UP, UP, UP, FIRE);             // magic
        assertEquals(4, at("screenState"));
        keys(DOWN, FIRE, DOWN, FIRE, FIRE); // caster member 1, spell 2 (heal), target member 0
        assertTrue(s.getHp(0) > 10);
        // Member 1 starts with 30 MP and spell 2 costs 4.
        assertEquals(30 - 4, s.getMp(1));
    }

    @Test
    public void formationSwapsTwoMembers() throws Exception {
        openMenu();
        GameSession s = Game.session;
        keys(UP, UP, FIRE);                 // formation: cursor on member 0's slot 0
        assertEquals(5, at("screenState"));
        keys(FIRE, DOWN, DOWN, FIRE);       // pick slot 0, move to slot 2 (member 2), swap
        int[] x = (int[]) Phone.field(GameScreen.class, null, "slotX"), y = (int[]) Phone.field(GameScreen.class, null, "slotY");
        // Slot 2 is straight below slot 0, and slot 3 lies to its right, so DOWN twice from slot 0
        // reaches slot 2.
        assertTrue(x[2] == x[0] && y[2] > y[0] && x[3] > x[0]); // down went down; right goes right
        assertEquals(2, s.getFormationSlot(0));
        assertEquals(0, s.getFormationSlot(2));
        Object portrait = ((Object[]) Phone.field(GameScreen.class, menu(), "portraits"))[0];
        keys(BACK, BACK);                   // back to the field: the portraits go, the player is drawn
        Phone.tick(3);
        assertEquals(1, fieldState());
        java.util.List<Object> drawn = java.util.Arrays.asList((Object[]) Phone.field(GameSession.class, s, "sprites"));
        // The player's front layer is back in the sprite list, and the menu portrait is gone.
        assertTrue(drawn.contains(EventScene.player.getFrontLayer()));
        assertFalse(drawn.contains(portrait));
    }

    @Test
    public void loadInTheMenuReturnsToTheSavedPlace() throws Exception {
        openMenu();
        int[] place = new int[2];
        EventScene.player.getPosition(place);
        system(0);
        keys(FIRE, FIRE, FIRE, BACK, BACK, BACK);  // save in slot 1, back to the field
        Phone.tick(3);
        // The player walks off and an item count changes after the save, so the load is shown to
        // bring back both the place and the items.
        walkRight(10);
        Game.session.setItemCount(0, 5);
        Phone.press(MENU);
        system(1);
        // The yes/no prompt starts on "no", so UP picks "yes".
        keys(FIRE, FIRE, UP, FIRE);         // load, slot 1, yes
        assertEquals(7, at("menuState"));
        Phone.press(FIRE);                  // the field reloads the saved place
        assertRoamingAt(place);
        assertEquals(0, Game.session.getItemCount(0));
    }

    @Test
    public void musicRowTogglesTheSound() throws Exception {
        openMenu();
        boolean on = Game.session.isSoundEnabled();
        system(2);
        Phone.press(FIRE);
        assertEquals(!on, Game.session.isSoundEnabled());
        Phone.press(FIRE);
        assertEquals(on, Game.session.isSoundEnabled());
    }

    @Test
    public void recordsShowAPageAndARecordsDetail() throws Exception {
        openMenu();
        Game.session.recordKill(6);         // the first and third records-list enemies were beaten
        Game.session.recordKill(8);
        system(3);
        Phone.press(FIRE);                  // the list: the press that opens it opens no record
        // The records list is a WorldMapScreen held as the menu's dialog.
        WorldMapScreen records = (WorldMapScreen) Phone.field(GameScreen.class, menu(), "dialog");
        assertEquals(0, Phone.field(WorldMapScreen.class, records, "state"));
        keys(FIRE);                         // its detail
        assertEquals(1, Phone.field(WorldMapScreen.class, records, "state"));
        assertNotNull(Phone.field(WorldMapScreen.class, records, "dropItems"));
        keys(RIGHT);                        // the next beaten enemy's detail
        // Recorded kills are 6 and 8, so the next beaten enemy after the first sits in column 2.
        assertEquals(2, Phone.field(WorldMapScreen.class, records, "cursorColumn"));
        keys(BACK, BACK);                   // the list, then the system list
        assertNull(Phone.field(GameScreen.class, menu(), "dialog"));
        assertEquals(6, at("screenState"));
    }

    @Test
    public void guidePagesTurn() throws Exception {
        openMenu();
        system(4);
        Phone.press(FIRE);
        assertEquals(10, at("menuState"));
        keys(DOWN, DOWN);                   // pages of the first tab
        assertEquals(2, at("listIndex"));
        keys(RIGHT);                        // the next tab, its first page
        assertEquals(1, at("scrollTop"));
        assertEquals(0, at("listIndex"));
        keys(BACK);
        Phone.tick(1);
        assertEquals(6, at("screenState"));
    }

    @Test
    public void quitEndsTheGame() throws Exception {
        openMenu();
        system(6);
        // Confirming "no" keeps the game running; the second try picks "yes".
        keys(FIRE, FIRE);                   // the prompt starts on "no"
        assertTrue(Game.running);
        Phone.tick(1);
        keys(FIRE, UP, FIRE);
        Phone.tick(1);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void endingPromptSavesAndReturnsToTheTitle() throws Exception {
        toField(107);                       // the last main quest
        EventScene.instance.handleEvent(1, 32);   // its last event plays
        for (int i = 0; i < 400 && menu() == null; i++) {
            Phone.press(i % 4 == 0 ? FIRE : 0);
        }
        assertEquals(8, at("screenState"));
        assertEquals(8, at("menuState"));   // "save?" on yes
        keys(FIRE, FIRE, FIRE);             // the system list's save row, slot 1
        // Save slot 1 is record 0 of the "SaveData" store.
        assertTrue(Game.isValidSave(BattleScreen.readRecord("SaveData", 0)));
        Phone.press(FIRE);
        Phone.tick(1);
        assertTrue(Game.screens.first instanceof GameMenu);
    }

    @Test
    public void healsAreRefusedWhenNoTargetIsHurt() throws Exception {
        openMenu();
        GameSession s = Game.session;
        s.setItemCount(0, 1);
        keys(FIRE, DOWN, FIRE, FIRE, FIRE); // item 0 on member 0 at full HP
        // The item is not used up when the heal is refused.
        assertEquals(1, s.getItemCount(0));
        assertEquals(1, at("menuState"));
        keys(BACK, BACK, BACK, UP, UP, UP, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE);  // spell 2 on member 0
        // The refused spell takes no MP from member 1.
        assertEquals(30, s.getMp(1));
        assertEquals(2, at("menuState"));
    }

    @Test
    public void repelSpellsAreRefusedWhileARepelRuns() throws Exception {
        toField();
        GameSession s = Game.session;
        // Level 5 is set by hand after the join so that spell 72 appears in member 3's list, at
        // row 3.
        s.joinParty(3);                   // member 3 joins, at the level that teaches spell 72
        s.party[3].level = 5;
        s.setRepel(500 | 0x4000);           // a repel item is running
        Phone.press(MENU);
        keys(UP, UP, UP, FIRE, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(72, ((int[]) Phone.field(GameScreen.class, menu(), "entryIds"))[3]);
        assertEquals(2, at("menuState"));   // refused: no result box, no MP spent
        assertEquals(70, s.getMp(3));
        s.setRepel(0);                      // the repel has run out
        keys(FIRE);
        assertEquals(3, at("menuState"));
        // 0x1F4 is 500, so the spell sets the same count as the item but without the 0x4000 bit.
        assertEquals(0x1F4, s.getRepel());
        keys(FIRE);                         // the result box is closed and the cost paid
        // The 6 MP are taken only when the result box closes, not when the spell is picked.
        assertEquals(70 - 6, s.getMp(3));
    }

    @Test
    public void anEmptySlotCannotBeLoaded() throws Exception {
        openMenu();
        // Three bytes are not a valid save, so slot 1 refuses to load, the same as the empty slot
        // 2.
        BattleScreen.writeSave("SaveData", new byte[] {1, 2, 3}, 0);
        system(1);
        keys(FIRE, FIRE);                   // load, slot 1: not a save
        assertEquals(1, at("menuState"));
        keys(DOWN, FIRE);                   // slot 2: empty
        assertEquals(1, at("menuState"));
    }
}
