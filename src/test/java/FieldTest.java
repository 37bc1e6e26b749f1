import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The field (EventScene with its map, player, NPCs and event-script runner) driven by key masks
 * from a new game: the opening, walking, chests, blocks, NPCs, warps, events, the dungeon and
 * continue.
 */
public class FieldTest {

    /**
     * Each mask has one bit set, and code() turns that bit's index into the key code. For example,
     * FIRE 0x4000 is bit 14, so it becomes Phone.code(14).
     */
    private static final int UP = 0x400, DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, FIRE = 0x4000,
            BACK = 0x8000, SOFT = 0x10000;

    /** Field name of o, or the static field of o when o is a class. */
    private static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field, so the receiver passed is null.
        return o instanceof Class ? Phone.field((Class<?>) o, null, name) : Phone.field(o.getClass(), o, name);
    }

    private static int[][] mapObjects() throws Exception {
        return (int[][]) field(Limits.instance, "mapObjects");
    }

    private static int[] pos() {
        int[] p = new int[2];
        EventScene.player.getPosition(p);
        return p;
    }

    private static int group() {
        return EventScene.instance.getMapGroup();
    }

    /** The title's new-game message: the field starts and plays the opening event. */
    private static void newGame() throws Exception {
        Phone.startGame();
        Game.session.newGame(false);
        Game.changeScene(1, true);
        // Stops once the field is in state 3 (the opening event), or after 100 ticks. The test
        // that needs state 3 asserts it, so a slow start fails there rather than hanging here.
        for (int i = 0; i < 100 && EventScene.getState() != 3; i++) {
            Phone.tick(1);
        }
    }

    /** A new game with its short opening (the title's first row) paged through, roaming the other place. */
    private static void roam() throws Exception {
        newGame();
        GameMenu.startRequested = true;
        // Fire pages through the opening until the field is back in state 1. The cap of 50 presses
        // keeps a stuck script from looping forever.
        for (int i = 0; i < 50 && EventScene.getState() != 1; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        settle();
    }

    /** Ticks until the field roams again (fades and map loads done). */
    private static void settle() {
        // Fades and map loads take several ticks. The cap of 300 and the assert make a field that
        // never goes idle fail the test instead of hanging it.
        for (int i = 0; i < 300 && !EventScene.instance.isIdle(); i++) {
            Phone.tick(1);
        }
        assertTrue(EventScene.instance.isIdle());
    }

    private static void down(int mask) {
        Game.display.keyPressed(code(mask));
    }

    private static void up(int mask) {
        Game.display.keyReleased(code(mask));
    }

    /**
     * Only the lowest set bit counts, so a mask with two bits sends just the lower key.
     */
    private static int code(int mask) {
        return Phone.code(Integer.numberOfTrailingZeros(mask));
    }

    /** Holds a key (a direction or a digit) for n ticks, then releases it. */
    private static void hold(int mask, int n) {
        down(mask);
        Phone.tick(n);
        up(mask);
        // The extra tick lets the release be read before the next key goes down.
        Phone.tick(1);
    }

    /** Holds a direction until the player stops or the field leaves roaming; the position. */
    private static int[] walk(int mask) {
        down(mask);
        int[] last = pos();
        for (int i = 0; i < 200; i++) {
            Phone.tick(1);
            int[] p = pos();
            // The first five ticks never count as stopped, because the player may not have moved
            // yet. Leaving state 1 (a warp or an event) also ends the walk.
            if (EventScene.getState() != 1 || i > 4 && p[0] == last[0] && p[1] == last[1]) {
                break;
            }
            last = p;
        }
        up(mask);
        Phone.tick(1);
        return pos();
    }

    /** Walks along x, then along y, until within 3 px of the point. */
    private static void walkTo(int x, int y) {
        // Moves along x first, then y, one tick per step. Each axis gets 200 steps at most, and
        // arrival is not asserted here, so callers check the position themselves.
        for (int axis = 0; axis < 2; axis++) {
            for (int i = 0; i < 200; i++) {
                int d = axis == 0 ? x - pos()[0] : y - pos()[1];
                if (Math.abs(d) <= 3) {
                    break;
                }
                hold(axis == 0 ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP), 1);
            }
        }
    }

    /** Roaming in the main quest's dungeon. */
    private static void dungeon() throws Exception {
        roam();
        enterDungeon();
    }

    /** From the field outside: the world map's quest slot, then its row. */
    private static void enterDungeon() throws Exception {
        Phone.openWorldMap();
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.press(FIRE);
        Phone.tick(20);
        settle();
        assertEquals(10, group());
    }

    private static BaseScene child(Class<?> c) {
        // The field's child scenes form a list linked through next. The first one of the given
        // class is returned, or null if none is.
        for (BaseScene s = EventScene.instance.child; s != null; s = s.next) {
            if (c.isInstance(s)) {
                return s;
            }
        }
        return null;
    }

    /** A pixel of the screen buffer (0xRRGGBB). */
    private static int screenPixel(int x, int y) throws Exception {
        // The alpha byte is masked off, so expected colours are written as 0xRRGGBB.
        int[] rgb = new int[1];
        ((Image) field(Game.class, "screen")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // ---- the jobs ----

    @Test
    public void newGamePlaysTheOpeningThenRoams() throws Exception {
        newGame();
        assertEquals(3, EventScene.getState());
        assertTrue(Game.hud.isBusy());                  // the first page shows
        assertTrue(Game.hud.hasActiveSlots());
        Phone.press(FIRE);                              // the next page
        Phone.tick(2);
        assertEquals(3, EventScene.getState());
        // BattleScreen.instance is static and may still hold an earlier test's battle. Fire is
        // pressed until it changes, so the battle checked is this test's own.
        BattleScreen last = BattleScreen.instance;      // another test's battle may linger
        for (int i = 0; i < 100 && BattleScreen.instance == last; i++) {
            Phone.press(FIRE);
        }
        assertTrue(BattleScreen.tutorial);              // event 1's tutorial battle
        // Fire on every tenth pass reads text through. Both the battle and the closing events must
        // end before the field is idle in state 1.
        for (int i = 0; i < 3000 && !(EventScene.getState() == 1 && EventScene.instance.isIdle()); i++) {
            Phone.press(i % 10 == 0 ? FIRE : 0);
        }
        assertEquals(2, group());
        // Tiles are 18 px, so (81, 135) is the centre of tile (4, 7): 4 * 18 + 9 and 7 * 18 + 9.
        assertArrayEquals(new int[] {81, 135}, pos());
        assertEquals(0x303040, screenPixel(2, 2));      // the title strip shows the place again
        assertTrue(Game.session.hasAbility(3));        // the opening's end (event 3) has run
        assertTrue(Game.session.hasFlag(100, 2));
        assertFalse(Game.hud.isBusy());
    }

    @Test
    public void arrowsWalkWallsBlockAndTheViewFollows() throws Exception {
        roam();
        int viewY = Limits.instance.getViewY();
        // Row 13's top edge is at y 234 (13 * 18). The player stops probeDistance + 1 px above it.
        int[] p = walk(DOWN);                           // to the bottom wall (row 13 from y 234)
        assertEquals(81, p[0]);
        assertEquals(234 - Constants.probeDistance - 1, p[1]);
        assertTrue(Limits.instance.getViewY() > viewY);
        p = walk(LEFT);                                 // to the left wall (column 0, to x 17)
        // Column 0 ends at x 17, so the stop is at x 18 + probeDistance.
        assertEquals(18 + Constants.probeDistance, p[0]);
        // Bit 3 goes through code() as Phone.code(3). This key moves on both axes at once, so x
        // must grow and y must shrink.
        hold(1 << 3, 6);                                // 3: up and right at once
        int[] q = pos();
        assertTrue(q[0] > p[0] && q[1] < p[1]);
    }

    @Test
    public void fireOpensAChestWhichStaysOpen() throws Exception {
        roam();
        int item = Game.session.getChestItem(1);
        int before = Game.session.getItemCount(item);
        walk(UP);                                       // stops below chest 1
        Phone.press(FIRE);
        assertEquals(before + 1, Game.session.getItemCount(item));
        assertTrue(Game.session.isChestOpened(1));
        // Once opened, the chest is no longer found at the player's position.
        assertEquals(-1, Limits.instance.findChestAt(pos()));
        // The item's message must be closed before walking, or the walk would not move.
        for (int i = 0; i < 5 && Game.hud.isBusy(); i++) {
            Phone.press(FIRE);
        }
        walkTo(81, 135);
        walk(RIGHT);                                    // the warp to the town and back
        settle();
        assertEquals(1, group());
        walk(UP);
        settle();
        assertEquals(2, group());
        // Bit 0x10000 of mapObjects[3][4] stays clear after the map reloads, so the opened chest
        // survives a warp and back.
        assertEquals(0, mapObjects()[3][4] & 0x10000);  // chest 1: open, not found by fire
        walkTo(81, 81);
        Phone.press(FIRE);
        // The count is unchanged because fire on the opened chest gives nothing.
        assertEquals(before + 1, Game.session.getItemCount(item));
    }

    @Test
    public void fireOnTheSideOfABlockPushesIt() throws Exception {
        dungeon();
        walkTo(45, 189);
        int[] p = walk(RIGHT);                          // stops left of the block (tile 5, 10)
        // The block's tile starts at x 90 (5 * 18). The player stops probeDistance + 1 px short of
        // it.
        assertEquals(90 - Constants.probeDistance - 1, p[0]);
        Phone.press(FIRE);
        int block = 0;
        // The block is the first map object of type 8. The loop assumes this dungeon has one.
        while (mapObjects()[block][0] != 8) {
            block++;
        }
        assertTrue(Game.session.isBlockMoved(EventScene.instance.getStage(), block));
        // The push animation must finish before the player can move again.
        Phone.tick(30);                                 // the push animation
        assertTrue(EventScene.player.canMove());
        hold(RIGHT, 6);
        assertTrue(pos()[0] > p[0]);                    // the block no longer blocks
    }

    @Test
    public void fireTalksToTheNpcWhichTurnsToThePlayer() throws Exception {
        roam();
        walk(RIGHT);                                    // to the town
        // BattleScreen's random is seeded right after this, so the NPC's wandering repeats from
        // run to run.
        settle();
        ((java.util.Random) Phone.field(BattleScreen.class, null, "random")).setSeed(1);   // its wandering
        Monster npc = ((Monster[]) field(Limits.instance, "npcs"))[0];
        int[] n = new int[2];
        // Each step closes the larger of the two gaps to the NPC. The cap of 300 steps stops the
        // chase if the NPC keeps moving away.
        for (int i = 0; i < 300 && Limits.instance.findNpcNear(pos()) == null; i++) {
            npc.getPosition(n);
            int[] p = pos();
            boolean across = Math.abs(n[0] - p[0]) > Math.abs(n[1] - p[1]);
            hold(across ? (n[0] > p[0] ? RIGHT : LEFT) : (n[1] > p[1] ? DOWN : UP), 1);
        }
        Phone.press(FIRE);
        assertEquals(1, field(npc, "state"));
        assertTrue(Game.hud.isBusy());
        npc.getPosition(n);
        int[] p = pos();
        Sprite s = (Sprite) field(npc, "sprite");
        // The expected facing is 0 when the player is level with or below the NPC, 2 when above,
        // and 1 sideways. The vertical axis wins a tie.
        int facing = Math.abs(p[1] - n[1]) >= Math.abs(p[0] - n[0]) ? (p[1] >= n[1] ? 0 : 2) : 1;
        assertEquals(facing, s.getAnim());
        for (int i = 0; i < 5 && Game.hud.isBusy(); i++) {
            Phone.press(FIRE);
            Phone.tick(1);
        }
        // Closing the text returns the NPC to state 0.
        assertEquals(0, field(npc, "state"));
    }

    @Test
    public void aWarpChangesTheMap() throws Exception {
        roam();
        walk(RIGHT);                                    // into the warp tile (14, 7)
        settle();
        assertEquals(1, group());
        // (189, 63) is the centre of tile (10, 3): 10 * 18 + 9 and 3 * 18 + 9.
        assertArrayEquals(new int[] {189, 63}, pos());  // the town's start for the other place
    }

    @Test
    public void aTransferPadMovesThePlayerToItsTarget() throws Exception {
        dungeon();
        walk(RIGHT);                                    // onto pad 0 (tile 12, 2)
        settle();
        // (225, 207) is the centre of tile (12, 11), the tile above pad 1: 12 * 18 + 9 and 11 * 18
        // + 9.
        assertArrayEquals(new int[] {225, 207}, pos()); // above pad 1 (tile 12, 12)
        assertEquals(10, group());
    }

    @Test
    public void anEventAreaStartsItsEvent() throws Exception {
        dungeon();
        walkTo(45, 225);                                // out to the town, the quest's pack dropped
        settle();
        assertEquals(1, group());
        walkTo(279, 150);
        walk(UP);                                       // into quest 100's area, event 6
        assertEquals(3, EventScene.getState());
        assertTrue(Game.session.hasFlag(100, 6));
        // State 9 is reached once the event's text is paged through and the shop opens as a child
        // scene.
        for (int i = 0; i < 10 && EventScene.getState() != 9; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        assertNotNull(child(ShopScene.class));          // the event opens the item shop after it
    }

    @Test
    public void aDungeonIsLeftWithItsYes() throws Exception {
        dungeon();
        Phone.press(BACK);                              // the dungeon's map
        assertEquals(8, EventScene.getState());
        // The prompt starts on "no", so the fire below keeps the dungeon (state 8, group 10).
        Phone.press(SOFT);                              // leave? on "no"
        assertEquals(0x203060, screenPixel(20, 120));   // the prompt's box shows over the map
        Phone.press(FIRE);
        assertEquals(8, EventScene.getState());
        assertEquals(10, group());
        Phone.press(SOFT);
        // Up moves the prompt to "yes", and fire then leaves to the town.
        Phone.press(UP);
        Phone.press(FIRE);
        settle();
        assertEquals(1, group());
    }

    @Test
    public void theQuestsBossThenBattlesAreMetInTheDungeon() throws Exception {
        dungeon();
        // Round 0 loses to the boss and comes back. Round 1 must meet the boss again, which shows
        // a loss does not clear the quest.
        for (int round = 0; round < 2; round++) {
            walkTo(45, 189);
            walk(RIGHT);
            Phone.press(FIRE);                          // push the block out of the way
            Phone.tick(30);
            walk(RIGHT);                                // into quest 100's area, event 5
            for (int i = 0; i < 10 && child(BattleScreen.class) == null; i++) {
                Phone.press(FIRE);
                Phone.tick(2);
            }
            assertTrue(BattleScreen.isBossBattle());
            if (round == 0) {
                BattleScreen.endBattle(6);              // lost: event 8, the town, and back
                for (int i = 0; i < 10 && EventScene.getState() != 1; i++) {
                    Phone.press(FIRE);
                    Phone.tick(2);
                }
                settle();
                assertEquals(1, group());
                enterDungeon();
            }
        }
        BattleScreen.endBattle(5);                      // won: event 7 clears the quest
        for (int i = 0; i < 10 && EventScene.getState() != 1; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        assertTrue(Game.session.isQuestCleared(100));
        assertTrue(Game.session.hasFlag(100, 5));
        // After the clear, pacing up and down must start a random battle. State 2 is the field
        // while the battle runs.
        for (int i = 0; i < 100 && child(BattleScreen.class) == null; i++) {
            walk(i % 2 == 0 ? UP : DOWN);
        }
        assertNotNull(child(BattleScreen.class));
        assertEquals(2, EventScene.getState());
    }

    @Test
    public void aTakenSideQuestsPlaceIsReachedAndItsAreasBattleClearsIt() throws Exception {
        roam();
        Game.session.setSubQuest(300);                 // quest 300 taken, as the board takes it
        // The board stores the quest and its map index. Both are set here the same way.
        Game.session.setSubQuestStage(Game.questTable.pickMapIndex(300));
        Phone.openWorldMap();
        Phone.press(DOWN);
        Phone.press(DOWN);                              // the side quest's place
        Phone.press(FIRE);
        Phone.press(FIRE);
        settle();
        assertEquals(300, Game.session.getCurrentQuest());
        assertEquals(12, group());                      // chapter 1's stage 2
        walkTo(45, 153);
        walkTo(207, 153);
        walkTo(207, 189);                               // into its quest area
        for (int i = 0; i < 10 && child(BattleScreen.class) == null; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        assertNotNull(child(BattleScreen.class));
        BattleScreen.endBattle(5);                      // won: event 2 clears the quest
        for (int i = 0; i < 10 && EventScene.getState() != 1; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        assertTrue(Game.session.isQuestCleared(300));
        assertEquals(-1, Game.session.getSubQuest());
    }

    @Test
    public void continueReturnsToTheSavedPlace() throws Exception {
        roam();
        walk(UP);
        Phone.press(FIRE);                              // chest 1 opened before the save
        for (int i = 0; i < 5 && Game.hud.isBusy(); i++) {
            Phone.press(FIRE);
        }
        walkTo(200, 100);
        int[] saved = pos();
        // beginSave runs before snapshot, so the saved bytes hold the current place.
        Game.session.beginSave();
        byte[] save = Game.session.snapshot();
        // startGame resets the game. Only the restored bytes bring the position, the flags and the
        // opened chest back.
        Phone.startGame();                              // the title's continue: the save loaded
        Game.session.restore(save);
        // The level is loaded from the restored quest before the field scene starts, as the
        // title's continue does.
        ResourceIndex.loadLevel(Game.session.getCurrentQuest());
        Game.changeScene(1, false);
        Phone.tick(2);
        settle();
        assertEquals(2, group());
        assertArrayEquals(saved, pos());
        assertTrue(Game.session.hasAbility(3));
        assertEquals(0, mapObjects()[3][4] & 0x10000);  // chest 1 is still open
    }

    // ---- rules ----

    /** The script runner: flags set and cleared, a page waits, skip runs the rest without text. */
    @Test
    public void scriptCommandsRunInOrderAndSkipShowsNoText() throws Exception {
        roam();
        // sent starts at -1, so the check below shows no message reached the scene before skip.
        final int[] sent = {-1, 0};
        MessageQueue q = new MessageQueue();
        q.scene = new BaseScene() {
            void handleEvent(int type, int value) {
                sent[0] = type;
                sent[1] = value;
            }
        };
        Game.session.setFlag(100, 9);
        // Each command starts with its opcode byte, and the script ends with 0.
        q.load(new byte[] {2, 2, 0, 0,                  // header: keeps the map
            2, 100, 0, 8,                               // set flag 100/8
            1, 0, 0, 40, 0,                             // page 0, waits
            1, 1, 0, 40, 0,                             // page 1
            3, 100, 0, 9,                               // clear flag 100/9
            4, 7, 3, 0, 5, 0,                           // jump: 3 on a win, 5 on a loss
            0});
        q.update();
        assertTrue(Game.session.hasFlag(100, 8));
        assertTrue(q.isRunning());
        assertTrue(Game.hud.isBusy());
        // The script is waiting on page 0, so the jump has not been sent yet.
        assertEquals(-1, sent[0]);
        q.skip();
        assertFalse(q.isRunning());
        assertTrue(q.wasSkipped());
        assertFalse(Game.hud.isBusy());                 // page 1 never shows
        assertFalse(Game.session.hasFlag(100, 9));
        // The jump arrives as type 7 with the win target in the low 16 bits and the loss target
        // above them: 5 << 16 | 3 = 0x50003.
        assertArrayEquals(new int[] {7, 0x50003}, sent);
    }

    /** A missing event plays 999/999 (nothing); a lost battle plays 999/0 (the town). */
    @Test
    public void missingEventsAndLostBattlesPlayTheFallbackEvents() throws Exception {
        roam();
        // Event 42 does not exist, so the fallback plays in state 3 and the field stays in group
        // 2.
        EventScene.instance.handleEvent(1, 42);         // an area's message, its event missing
        Phone.tick(1);
        assertEquals(3, EventScene.getState());
        settle();
        assertEquals(2, group());
        EventScene.instance.handleEvent(0, 0);          // a random battle
        for (int i = 0; i < 50 && child(BattleScreen.class) == null; i++) {
            Phone.tick(1);
        }
        // A lost battle plays the town fallback, so the field is in group 1 with the battle gone.
        BattleScreen.endBattle(6);                      // lost
        Phone.tick(2);
        assertEquals(3, EventScene.getState());
        assertEquals(1, group());
        assertNull(child(BattleScreen.class));
        for (int i = 0; i < 10 && EventScene.getState() != 1; i++) {
            Phone.press(FIRE);
            Phone.tick(2);
        }
        settle();
        assertEquals(1, group());
    }
}
