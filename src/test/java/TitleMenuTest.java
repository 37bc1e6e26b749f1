/*
 * Drives the title through the headless phone of Phone: each test starts a fresh MIDlet, ticks
 * Game.update and presses keys by mask bits, then reads GameMenu's private fields by reflection to
 * check the result. toMenu walks the startup sequence most tests share, and recordSounds replaces
 * the session's players with proxies that log each start. The last tests check the rules
 * underneath: Game's latching of key masks, the scene change deferred to the end of a tick, and
 * Scheduler's child and sibling links.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.Test;

/** The title through Game and GameMenu, and the loop, input and scene-tree rules it rests on. */
public class TitleMenuTest {

    /**
     * Bit n maps to a key through Phone.code: bits 10-14 are the arrows and fire, 15 is key code
     * -7, 16 is -6, 18 is star, and lower bits are digits, so 0x20 (bit 5) is key 5 and 0x80000
     * (bit 19) is pound.
     */
    private static final int UP = 0x400, DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, FIRE = 0x4000,
            BACK = 0x8000, OK = 0x10000, STAR = 0x40000;
    /** Keys that have no meaning on the title (digit 1). */
    private static final int ONE = 2;

    /**
     * The declaring class is passed explicitly because getDeclaredField only sees fields declared
     * on that exact class, not inherited ones.
     */
    private static Object get(Object owner, Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Valid only while the title is the first scene; if another scene is first, Field.get throws
     * IllegalArgumentException.
     */
    private static Object menu(String field) throws Exception {
        return get(Game.screens.first, GameMenu.class, field);
    }

    /**
     * Each mask gets its own press, tick and release, so press(DOWN, DOWN) moves twice, while
     * press(DOWN | UP) would press both keys in one tick.
     */
    private static void press(int... masks) {
        for (int mask : masks) {
            Phone.press(mask);
        }
    }

    /** Starts the game and walks intro, splash, prompt ("no": sound off) and press-a-key to the menu. */
    private static void toMenu() throws Exception {
        Phone.startGame();
        // 141 ticks is the 60-tick intro plus the 81-tick splash that the first test times, which
        // ends on the sound prompt.
        Phone.tick(141);
        // The first fire answers the prompt on its default "no"; the second leaves the press-a-key
        // screen.
        press(FIRE, FIRE);
        Phone.tick(20);
        assertEquals(4, menu("state"));
    }

    /** Back to the title scene the way the field menu quits (applied at the end of the tick). */
    private static void toTitle() {
        // changeScene only queues the switch, so a tick is needed to apply it.
        Game.changeScene(0, false);
        Phone.tick(1);
    }

    /** Starts of each sound id, recorded by stand-in players put in the session's player slots. */
    private static List<Integer> recordSounds() throws Exception {
        final List<Integer> started = new ArrayList<>();
        // Slots are replaced in place, so a slot's index is the sound id that gets recorded.
        Player[] players = (Player[]) get(Game.session, GameSession.class, "players");
        for (int i = 0; i < players.length; i++) {
            final int id = i;
            // A one-element array lets the handler change the flag; getState then reports STARTED
            // only between start and stop.
            final boolean[] on = new boolean[1];
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                    (p, m, a) -> {
                        switch (m.getName()) {
                            case "start": on[0] = true; started.add(id); return null;
                            case "stop": on[0] = false; return null;
                            case "getState": return on[0] ? Player.STARTED : Player.PREFETCHED;
                            // A proxy handler must not return null for a primitive return type,
                            // since unboxing null throws NullPointerException, so getState and
                            // setMediaTime return real values.
                            case "setMediaTime": return 0L;
                            default: return null;
                        }
                    });
        }
        return started;
    }

    @Test
    public void introSplashAndSoundPromptAnswerKeys() throws Exception {
        Phone.startGame();
        Phone.tick(60);
        assertEquals(1, menu("state"));            // the intro played, the splash shows
        Phone.tick(81);
        assertEquals(2, menu("state"));            // the sound prompt, on "no"
        assertEquals(1, menu("selection"));
        press(UP);
        assertEquals(0, menu("selection"));
        press(FIRE);
        assertTrue(Game.session.isSoundEnabled());
        // Digit 1 is ignored on the prompt, and the key that answers it moves on to state 3.
        press(ONE);
        assertEquals(3, menu("state"));            // press a key: only fire or 5 goes on
        press(FIRE);
        Phone.tick(20);                            // the loading bar, then the menu
        assertEquals(4, menu("state"));
    }

    @Test
    public void soundOffPlaysNothingAndTheToggleObeys() throws Exception {
        Phone.startGame();
        Phone.tick(141);
        List<Integer> started = recordSounds();
        press(FIRE, FIRE);                         // "no"
        // 40 ticks rather than toMenu's 20 only add margin past the loading bar.
        Phone.tick(40);
        press(DOWN, UP);
        assertTrue(started.isEmpty());
        // Rows counted from 1 (no save): 1 and 2 are the new-game rows, 3 promo, 4 sound, 5 guide,
        // 6 help, 7 exit, and 8 appears only after the debug code.
        press(DOWN, DOWN, DOWN, FIRE);             // row 4: sound on, its loop starts
        assertTrue(Game.session.isSoundEnabled());
        assertEquals(Integer.valueOf(25), started.get(0));
        press(FIRE);
        assertFalse(Game.session.isSoundEnabled());
        started.clear();
        press(UP, DOWN);
        assertTrue(started.isEmpty());
    }

    @Test
    public void menuMovesStopAtTheEndsWithoutSave() throws Exception {
        toMenu();
        assertEquals(1, menu("selection"));        // no save: row 0 (continue) is not offered
        press(UP);
        assertEquals(1, menu("selection"));
        // Eight downs from row 1 would pass row 7, so the selection stays at the last offered row.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(7, menu("selection"));        // row 8 needs the debug code
        press(UP);
        assertEquals(6, menu("selection"));
    }

    @Test
    public void firstNewGameRowSkipsThePrologue() throws Exception {
        toMenu();
        press(FIRE);
        assertTrue(Game.screens.first instanceof EventScene);
        Phone.tick(100);
        press(FIRE);
        Phone.tick(10);
        press(FIRE);
        Phone.tick(10);
        // eventSub 3 here against 1 in the next test is what tells the skipped prologue from the
        // played one.
        assertEquals(3, get(EventScene.instance, EventScene.class, "eventSub"));
        assertFalse(GameMenu.startRequested);
    }

    @Test
    public void secondNewGameRowPlaysThePrologue() throws Exception {
        toMenu();
        press(DOWN, FIRE);
        assertTrue(Game.screens.first instanceof EventScene);
        Phone.tick(100);
        press(FIRE);
        Phone.tick(10);
        press(FIRE);
        Phone.tick(10);
        assertEquals(1, get(EventScene.instance, EventScene.class, "eventSub"));
    }

    @Test
    public void promoRowOpensTheStandInAndBackReturns() throws Exception {
        toMenu();
        press(DOWN, DOWN, FIRE);
        assertEquals(6, menu("state"));
        assertTrue(Game.promoActive);
        // Fire is ignored on the promo screen; only back leaves it and clears promoActive.
        press(FIRE);
        assertEquals(6, menu("state"));
        press(BACK);
        assertEquals(4, menu("state"));
        assertFalse(Game.promoActive);
    }

    @Test
    public void guideHasFiveTabsThatWrapAndPagesThatStop() throws Exception {
        toMenu();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, menu("subMenu"));
        // Tab 0 wraps left to tab 4, giving five tabs.
        press(LEFT);
        assertEquals(4, menu("extraPage"));
        // Right wraps 4 to 0, and the OK soft key also steps forward, to tab 1.
        press(RIGHT, OK);
        assertEquals(1, menu("extraPage"));
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(3, menu("extraIndex"));       // tab 1 has pages 0-3
        // Changing tab resets the page index to 0.
        press(RIGHT);
        assertEquals(0, menu("extraIndex"));
        press(BACK);
        assertEquals(0, menu("subMenu"));
    }

    @Test
    public void helpShowsTheMidletVersionAndPagesWrap() throws Exception {
        toMenu();
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, menu("subMenu"));
        // One tick after opening lets the help text be built into textBuffer before it is read.
        Phone.tick(1);
        assertTrue(new String((char[]) menu("textBuffer")).contains(Phone.VERSION));
        press(LEFT);
        // Help pages run 0-9, and left from page 0 wraps to 9.
        assertEquals(9, menu("helpPage"));
        press(RIGHT);
        assertEquals(0, menu("helpPage"));
        press(BACK);
        assertEquals(0, menu("subMenu"));
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        toMenu();
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, menu("subMenu"));
        press(FIRE);                               // on "no"
        assertEquals(0, menu("subMenu"));
        // Back cancels even with "yes" selected.
        press(FIRE, UP, BACK);
        assertEquals(0, menu("subMenu"));
        assertTrue(Game.running);
        // OK on "yes" ends the game and reaches the bridge's notifyDestroyed, which sets
        // Phone.destroyed.
        press(FIRE, UP, OK);
        assertFalse(Game.running);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void continueIsOfferedOnlyForAValidSaveAndLoadsIt() throws Exception {
        toMenu();
        // A six-byte record in slot 0 does not count as a save, so continue stays hidden.
        BattleScreen.writeSave("SaveData", new byte[] {1, 2, 3, 4, 5, 6}, 0);
        toTitle();
        assertEquals(1, menu("selection"));
        assertFalse((Boolean) menu("hasSaveData"));
        Game.session.newGame(false, 103);
        BattleScreen.writeSave("SaveData", Game.session.snapshot(), 1);
        // Resetting the session means quest 103 at the end can only come from loading slot 1.
        Game.session.newGame(false);
        toTitle();
        assertEquals(0, menu("selection"));        // continue is the first row
        press(FIRE);
        assertEquals(5, menu("state"));
        press(FIRE);
        assertEquals(0, menu("subMenu"));          // the invalid slot 0 ignores select
        // Down to slot 1, then fire twice: the slot, then its confirmation.
        press(DOWN, FIRE, FIRE);
        assertTrue(Game.screens.first instanceof EventScene);
        assertEquals(103, Game.session.getCurrentQuest());
    }

    @Test
    public void debugCodeOpensTheQuestListWhichStartsAQuest() throws Exception {
        toMenu();
        // The masks are bit 18, then bits 1, 7, 9 and 3, which Phone.code maps to *, 1, 7, 9 and
        // 3.
        press(STAR, ONE, 0x80, 0x200, 0x8);        // *, 1, 7, 9, 3
        assertTrue(Game.needsRedraw);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(8, menu("selection"));
        press(FIRE);
        assertEquals(7, menu("state"));
        press(DOWN, DOWN, UP, FIRE);
        assertTrue(Game.screens.first instanceof EventScene);
        assertEquals(101, Game.session.getCurrentQuest());
    }

    @Test
    public void quitFromTheFieldMenuGivesAWorkingTitle() throws Exception {
        toMenu();
        // The same opening as firstNewGameRowSkipsThePrologue, which leaves the field roaming.
        press(FIRE);
        Phone.tick(100);
        press(FIRE);
        Phone.tick(10);
        press(FIRE);
        Phone.tick(10);
        press(OK);                                 // the field menu
        press(UP, FIRE);                           // its system list
        press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // quit to the title, on "no"
        press(UP, FIRE);
        assertTrue(Game.screens.first instanceof GameMenu);
        // Quitting clears the field's static instance, so the next new game builds a fresh one.
        assertNull(EventScene.instance);
        assertEquals(4, menu("state"));
        press(DOWN, FIRE);
        assertTrue(Game.screens.first instanceof EventScene);
    }

    @Test
    public void resumeIgnoresKeysForTenTicksAndResetsThePrompt() throws Exception {
        GloftNNJA midlet = Phone.startGame();
        Phone.tick(141);
        // Up moves the prompt to "yes", which the resume must undo.
        press(UP);
        // firstStart is cleared so that startApp takes its resume path.
        Field first = GloftNNJA.class.getDeclaredField("firstStart");
        first.setAccessible(true);
        first.set(null, false);
        midlet.pauseApp();
        assertTrue(Game.display.paused);
        midlet.startApp();
        assertFalse(Game.display.paused);
        // This fire is the first of the ten ignored ticks, so the state stays on the prompt.
        press(FIRE);
        assertEquals(2, menu("state"));
        assertEquals(1, menu("selection"));        // the prompt is back on "no"
        // This tick and the press before it make ten ticks, so the next fire is taken and confirms
        // "no".
        Phone.tick(9);
        press(FIRE);
        assertEquals(3, menu("state"));
        assertFalse(Game.session.isSoundEnabled());
    }

    // ---- rules ----

    @Test
    public void keyCodesGiveTheirMasksForOneTickAndHeldUntilReleased() throws Exception {
        Phone.startGame();
        Game g = Game.display;
        // Keys pressed and released before a tick still show in that tick's masks.
        g.keyPressed(-6);
        g.keyPressed(-7);
        g.keyPressed(Canvas.KEY_STAR);
        g.keyPressed(Canvas.KEY_NUM5);
        g.keyReleased(Canvas.KEY_NUM5);
        Phone.tick(1);
        assertEquals(OK | BACK | STAR | 0x20, Game.keys);
        assertEquals(Game.keys, Game.pressed);
        // keysHeld includes 5 even though it was released before the tick.
        assertEquals(OK | BACK | STAR | 0x20, Game.keysHeld);  // 5 was down during the tick
        g.keyReleased(-6);
        g.keyReleased(-7);
        // A repeat sets its bit in pressed only, not in keys or keysHeld.
        g.keyRepeated(g.getKeyCode(Canvas.DOWN));
        g.keyPressed(Canvas.KEY_POUND);
        Phone.tick(1);
        assertEquals(0x80000, Game.keys);
        assertEquals(0x80000 | DOWN, Game.pressed);             // repeats move menus, not keys
        // Star was never released, so it stays held; -6 and -7 were released, so they drop out.
        assertEquals(STAR | 0x80000, Game.keysHeld);
        g.keyPressed(g.getKeyCode(Canvas.FIRE));
        g.keyPressed(g.getKeyCode(Canvas.LEFT));
        Phone.tick(1);
        assertEquals(FIRE | LEFT, Game.keys);
    }

    @Test
    public void sceneChangeWaitsForTheEndOfTheTick() throws Exception {
        toMenu();
        BaseScene title = Game.screens.first;
        // Nothing changes yet: the title stays first until the tick that applies the switch ends.
        Game.changeScene(1, false);
        assertSame(title, Game.screens.first);
        press(DOWN);                               // the title still runs this tick
        // The title handled the down during that tick, moving from row 1 to 2.
        assertEquals(2, get(title, GameMenu.class, "selection"));
        assertTrue(Game.screens.first instanceof EventScene);
        assertNull(Game.screens.first.next);
        // The title's sheet is null after its onStop runs.
        assertNull(get(title, GameMenu.class, "sheet"));     // and was stopped after it
    }

    @Test
    public void removingAFirstChildKeepsItsSiblings() throws Exception {
        final List<BaseScene> stopped = new ArrayList<>();
        // Node only records which scenes get onStop, to show which ones a removal stops.
        class Node extends BaseScene {
            void onStop() {
                stopped.add(this);
            }
        }
        Scheduler tree = new Scheduler();
        Node root = new Node(), a = new Node(), b = new Node(), c = new Node(), a1 = new Node();
        tree.append(root);
        Scheduler.addChild(a, root);
        Scheduler.addChild(b, root);
        Scheduler.addChild(c, root);
        Scheduler.addChild(a1, a);
        // Removing the first child moves root.child to its next sibling and clears that sibling's
        // prev link.
        tree.remove(a);
        assertSame(b, root.child);
        assertNull(b.prev);
        assertSame(c, b.next);
        assertEquals(2, stopped.size());           // a and its child, not its siblings
        assertTrue(stopped.contains(a1));
        // Removing the last child clears next on the one before it.
        tree.remove(c);
        assertSame(b, root.child);
        assertNull(b.next);
        tree.remove(b);
        assertNull(root.child);
        Node next = new Node();
        tree.append(next);
        // Removing the first root scene moves first to the scene after it.
        tree.remove(root);                         // a first root scene: first moves to its sibling
        assertSame(next, tree.first);
        tree.remove(next);                         // the only root scene: first is cleared
        assertNull(tree.first);
    }
}
