import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The game state (GameSession) and its tables through the game: a new game's party in the status
 * screen, a chest's item in the items list, quest flags from events, save and load through the
 * menus, the repel's steps, the quest board's gates and the EXP table.
 */
public class GameStateTest {

    private static final int UP = 0x400, DOWN = 0x800, RIGHT = 0x2000, FIRE = 0x4000, BACK = 0x8000,
            MENU = 0x10000;

    private static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The field lets the player act: no text, no fade, the player free. */
    private static boolean free() throws Exception {
        // state is a static Integer, read by reflection and unboxed for the compare.
        return Game.screens.first instanceof EventScene && (Integer) get(EventScene.class, null, "state") == 1
                && !Game.hud.isBusy() && Game.session.isReady() && EventScene.player.canMove();
    }

    /** Ticks (reading text through with fire) until the player may act in the field. */
    private static void untilFree() throws Exception {
        // Fire on every tenth tick pages text through. After 600 ticks the assert fails instead of
        // hanging.
        for (int i = 0; i < 600 && !free(); i++) {
            Phone.tick(1);
            if (i % 10 == 9) {
                Phone.press(FIRE);
            }
        }
        assertTrue(free());
    }

    /** From the title's first row (a new game) into the field, the opening read through. */
    private static void newGameInField() throws Exception {
        Phone.startGame();
        // Fixed tick counts. If the title needs longer, the presses land early and untilFree
        // fails.
        Phone.tick(141);
        Phone.press(FIRE);
        Phone.press(FIRE);
        Phone.tick(20);
        Phone.press(FIRE);
        untilFree();
    }

    private static GameScreen fieldMenu() throws Exception {
        return (GameScreen) get(EventScene.class, EventScene.instance, "overlay");
    }

    private static int[] menuInts(String name) throws Exception {
        return (int[]) get(GameScreen.class, fieldMenu(), name);
    }

    private static int[] position() {
        int[] pos = new int[2];
        EventScene.player.getPosition(pos);
        return pos;
    }

    /** Everything a player can see of the state, as text. */
    private static String observable() {
        GameSession s = Game.session;
        StringBuffer b = new StringBuffer();
        // Covers 5 members, 6 equipment kinds, 75 spells, 251 items, 245 equipment ids and 80 flag
        // bits per quest. Anything outside these bounds is not compared.
        for (int m = 0; m < 5; m++) {
            b.append(s.getFormationSlot(m)).append(',').append(s.getLevel(m)).append(',').append(s.getExp(m))
                    .append(',').append(s.getHp(m)).append(',').append(s.getMaxHp(m)).append(',').append(s.getMp(m))
                    .append(',').append(s.getMpMax(m)).append(',').append(s.getStrength(m)).append(',')
                    .append(s.getAgility(m)).append(',').append(s.getVitality(m)).append(',')
                    .append(s.getIntellect(m)).append(',').append(s.getSpirit(m)).append(',').append(s.getLuck(m));
            for (int kind = 0; kind < 6; kind++) {
                b.append(',').append(s.getEquipId(m, kind));
            }
            for (int spell = 0; spell < 75; spell++) {
                b.append(Game.skills.canUse(m, spell) ? 'k' : '-');
            }
            b.append('\n');
        }
        for (int id = 0; id < 251; id++) {
            b.append(s.getItemCount(id)).append(' ');
        }
        for (int id = 0; id < 245; id++) {
            b.append(s.getEquipmentCount(id)).append(' ');
        }
        b.append("\nmoney ").append(s.getMoney()).append(" quests ").append(s.getMainQuest()).append(' ')
                .append(s.getSubQuest()).append(' ').append(s.getCurrentQuest()).append('\n');
        for (int i = 0; i < Game.questTable.count(); i++) {
            int q = Game.questTable.idAt(i);
            b.append(q).append(s.isQuestCleared(q) ? 'c' : '-');
            for (int bit = 0; bit < 80; bit++) {
                b.append(s.hasFlag(q, bit) ? '1' : '0');
            }
            b.append('\n');
        }
        int[] pos = position();
        return b.append("place ").append(EventScene.instance.getMapGroup()).append(' ')
                .append(EventScene.instance.getStageIndex()).append(' ').append(pos[0]).append(' ').append(pos[1])
                .toString();
    }

    @Test
    public void newGamePartyIsTheLevelConfigPresetsAndShowsInTheStatusScreen() throws Exception {
        newGameInField();
        Phone.press(MENU);
        Phone.press(DOWN);
        Phone.press(FIRE);                  // row 1: the status screen, member 0
        for (int m = 0; m < 5; m++) {
            LevelConfig preset = new LevelConfig();
            preset.applyPreset(m);
            assertEquals(preset.formationSlot, Game.session.getFormationSlot(m));
            assertEquals(preset.level, Game.session.getLevel(m));
            assertEquals(preset.exp, Game.session.getExp(m));
            assertEquals(preset.stats.maxHp, Game.session.getHp(m));
            assertEquals(preset.stats.maxMp, Game.session.getMp(m));
            // Equipment ids are stored as bytes. Masking with 0xff reads them unsigned.
            assertEquals(preset.equipment[4] & 0xff, Game.session.getEquipId(m, 4));
            // Only members with a formation slot appear in the status screen, and right steps to
            // the next one.
            if (preset.formationSlot >= 0) {         // the screen shows the members in the party
                int[] shown = menuInts("statValues");
                assertArrayEquals(new int[] {preset.stats.attack, preset.stats.speed, preset.stats.defense,
                    preset.stats.magic, preset.stats.spirit, preset.stats.luck},
                        java.util.Arrays.copyOf(shown, 6));
                Phone.press(RIGHT);
            }
        }
        assertEquals(3, Game.session.countParty());
    }

    @Test
    public void chestItemShowsInTheItemsListUpToTheCap() throws Exception {
        newGameInField();
        // At 98, one chest brings item 1 to the cap of 99.
        Game.session.setItemCount(1, 98);
        // Up is held until y is at most 81 or 60 ticks pass, so fire then faces the chest.
        for (int i = 0; i < 60 && position()[1] > 81; i++) {
            Game.display.keyPressed(Game.display.getKeyCode(javax.microedition.lcdui.Canvas.UP));
            Phone.tick(1);
        }
        Game.display.keyReleased(Game.display.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        Phone.press(FIRE);                  // the chest in front: item 1
        assertEquals(99, Game.session.getItemCount(1));
        // addItems refuses past 99 and returns false.
        assertFalse(Game.session.addItems(1, 1));   // what the next chest would call: full
        assertEquals(99, Game.session.getItemCount(1));
        untilFree();
        Phone.press(MENU);
        Phone.press(FIRE);
        Phone.press(DOWN);
        Phone.press(FIRE);                  // the items list, usable items
        assertEquals(1, menuInts("entryIds")[0]);
        assertEquals(1, get(GameScreen.class, fieldMenu(), "entryCount"));
    }

    @Test
    public void theOpeningsEventsSetQuestFlags() throws Exception {
        newGameInField();
        assertTrue(Game.session.hasFlag(100, 3));      // each event played marks itself seen
        assertTrue(Game.session.hasFlag(100, 2));      // event 3's script sets flag 2
        assertTrue(Game.session.hasAbility(3));
        assertFalse(Game.session.hasFlag(100, 5));
        assertFalse(Game.session.hasFlag(101, 2));
    }

    @Test
    public void eachFlagOwnerHasItsOwnRowAndOthersHaveNone() throws Exception {
        Phone.startGame();
        int[] owners = {0, 4, 100, 107, 200, 214, 300, 319};
        for (int i = 0; i < owners.length; i++) {
            // Each owner gets a different bit (79 - i). A row shared between owners would then
            // show up in the cross check.
            Game.session.setFlag(owners[i], 79 - i);
        }
        for (int i = 0; i < owners.length; i++) {
            for (int j = 0; j < owners.length; j++) {
                assertEquals(i == j, Game.session.hasFlag(owners[i], 79 - j));
            }
        }
        // Owner 999 and bit 80 are outside the kept rows (bits 0 to 79), so both sets are dropped.
        Game.session.setFlag(999, 0);      // the fallback event's owner: no flag kept
        Game.session.setFlag(100, 80);
        assertFalse(Game.session.hasFlag(999, 0));
        assertFalse(Game.session.hasFlag(100, 80));
    }

    @Test
    public void saveThenQuitAndContinueGivesTheSameState() throws Exception {
        newGameInField();
        Game.session.earnMoney(1234);
        Game.session.addItems(5, 3);
        Game.session.addEquipment(146, 2);
        Game.session.setFlag(2, 5);        // member 2 learns spell 5
        Game.session.setSubQuest(300);     // a side quest taken
        Game.session.completeQuest(100);
        Game.session.getMember(1).hp -= 20;
        // Code 13 is RIGHT's bit (0x2000), so the player is away from the start when saved.
        Game.display.keyPressed(Phone.code(13));    // walks right: a place the start is not
        Phone.tick(10);
        Game.display.keyReleased(Phone.code(13));
        Phone.tick(1);
        String saved = observable();
        Phone.press(MENU);
        Phone.press(UP);
        Phone.press(FIRE);                  // the system list
        Phone.press(FIRE);                  // save: the slot list
        Phone.press(FIRE);                  // slot 1, empty: saved at once
        assertEquals(6, get(GameScreen.class, fieldMenu(), "menuState"));
        byte[] slot = BattleScreen.readRecord("SaveData", 0);
        assertTrue(Game.isValidSave(slot));
        Phone.press(FIRE);
        Phone.press(BACK);
        for (int i = 0; i < 5; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);                  // quit to the title, on "no"
        Phone.press(UP);
        Phone.press(FIRE);
        Phone.tick(2);
        assertTrue(Game.screens.first instanceof GameMenu);
        // The session is reset before continue, so an equal string proves the state came from the
        // slot.
        Game.session.newGame(false);       // the state the title leaves is not what loads
        Phone.tick(200);
        Phone.press(FIRE);                  // continue
        Phone.press(FIRE);                  // slot 1
        Phone.press(FIRE);
        untilFree();
        assertEquals(saved, observable());
        assertFalse(Game.isValidSave(null));
        assertFalse(Game.isValidSave("a foreign record".getBytes()));
        // Changing byte 3 alone makes the slot invalid.
        slot[3]++;                          // another layout version
        assertFalse(Game.isValidSave(slot));
    }

    @Test
    public void repelFromItemsAndSpellsEndsAfterItsSteps() throws Exception {
        Phone.startGame();
        // Each case is {0 item or 1 spell, id, repel}. The low bits 0x1F4 are 500 steps, and
        // 0x4000 and 0x8000 are kept beside the count.
        int[][] cases = {{0, 159, 0x41F4}, {0, 160, 0xC1F4}, {1, 72, 0x1F4}, {1, 73, 0x81F4}};
        Listener[] target = {Game.session.getMember(0)};
        for (int i = 0; i < cases.length; i++) {
            if (cases[i][0] == 0) {
                Game.items.applyEffect(cases[i][1], target, 1);
            } else {
                Game.skills.applySpell(cases[i][1], target, 1);
            }
            assertEquals(cases[i][2], Game.session.getRepel());
            // 499 steps leave a count of 1 with the high bits kept. The 500th step clears the
            // whole value.
            for (int step = 1; step < 500; step++) {
                Game.session.tick();          // a step in the field
            }
            assertEquals(cases[i][2] & 0xC000 | 1, Game.session.getRepel());
            Game.session.tick();
            assertEquals(0, Game.session.getRepel());
        }
    }

    @Test
    public void questBoardGatesFollowTheClearedQuests() throws Exception {
        Phone.startGame();
        assertFalse(Game.questTable.isReachable(214));  // needs quest 100: the board's message 138
        assertTrue(Game.questTable.isReachable(300));
        int once = 0;
        // isAvailable takes a table index, not a quest id, so quest 300's index is looked up
        // first.
        while (Game.questTable.idAt(once) != 300) {
            once++;
        }
        Game.session.setSubQuest(300);
        Game.session.completeQuest(300);   // the script's "quest done"
        assertEquals(-1, Game.session.getSubQuest());
        assertEquals(1, Game.questTable.getQuestType(300));
        assertTrue(Game.session.isQuestCleared(300));    // done once: the board's message 142
        assertFalse(Game.questTable.isAvailable(once));
        // Main quests 100 to 107 run in order. Each completion makes the next one current.
        for (int q = 100; q <= 107; q++) {
            assertEquals(q, Game.session.getMainQuest());
            Game.session.completeQuest(q);
        }
        assertEquals(-1, Game.session.getMainQuest()); // no main quest after the last
        assertTrue(Game.questTable.isReachable(214));
    }

    @Test
    public void nextLevelExpComesFromTheTableUpToItsLastRow() throws Exception {
        Phone.startGame();
        // Row level - 1 holds the total for the next level. Level 1 reads row 0, and member 4 at
        // level 5 starts at row 3's total.
        assertEquals(Game.levelData[0][0], Game.session.getNextExp(0));       // level 1: level 2's total
        assertEquals(Game.levelData[3][4], Game.session.getExp(4));           // member 4 starts at level 5
        assertEquals(Game.levelData[4][4], Game.session.getNextExp(4));
        BattleScreen.setLevel(0, 99);
        // Levels 99 and 100 both read the table's last row, so the lookup never runs past it.
        assertEquals(Game.levelData[Game.levelData.length - 1][0], Game.session.getNextExp(0));
        BattleScreen.setLevel(0, 100);
        assertEquals(Game.levelData[Game.levelData.length - 1][0], Game.session.getNextExp(0));
    }
}
