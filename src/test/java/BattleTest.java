/*
 * Drives whole battles through the running game by pressing keys and ticking frames, then reads
 * the results from BattleScreen, Game.session and EventScene. Each battle starts from a helper.
 * field() plays a new game's opening until the player can walk, and encounter() then sends the
 * random-encounter message. scripted(n) starts a fresh game and sends message 8 for battle n. Both
 * seed BattleScreen's Random with a fixed value just before the battle message, so the dice repeat
 * from run to run. until() ticks a bounded number of frames and fails the test if its condition
 * never holds, so a stuck battle fails the test rather than hanging the run.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/**
 * Battles as the field starts them (a random encounter, an event script's message 8): each command
 * on the bar, the enemies' turns, the rewards, a defeat, the tutorial; then the rules they rest on.
 */
public class BattleTest {

    /**
     * Distinct one-bit key masks handed to Phone.press; the loops also call Phone.press(0), which
     * presses none of them.
     */
    private static final int DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, FIRE = 0x4000, BACK = 0x8000, SOFT = 0x10000;

    /** The battle's dice start from seed s (the battle reads them from BattleScreen's Random). */
    private static void seed(long s) throws Exception {
        ((Random) Phone.field(BattleScreen.class, null, "random")).setSeed(s);
    }

    /**
     * Gives up after 4000 ticks, and the final assertion then fails the test instead of letting a
     * stuck battle run on.
     */
    private static void until(BooleanSupplier done) {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            Phone.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A member's turn waits on the command bar. */
    private static boolean onBar() {
        // Phase 2 with index -1 is the state every command-bar test starts from; instance is
        // tested first so the check is simply false while no battle exists.
        return BattleScreen.instance != null && BattleScreen.getActingSide() == 0
                && BattleScreen.getCommandMenu().getPhase() == 2 && BattleScreen.getCommandMenu().getIndex() == -1;
    }

    private static boolean over() {
        return BattleScreen.instance == null && EventScene.getState() != 2;
    }

    /** A new game's field, its short opening played through. */
    private static void field() throws Exception {
        Phone.startGame();
        GameMenu.startRequested = true;     // the title's first new-game row: the short opening
        Game.changeScene(1, true);
        Phone.tick(1);
        // Pages through the opening's text with a FIRE every fourth press, for at most 400
        // presses, until the field roams, the text box is idle and the player can move.
        for (int i = 0; i < 400 && !(EventScene.getState() == 1 && !Game.hud.isBusy() && EventScene.player.canMove()); i++) {
            Phone.press(i % 4 == 0 ? FIRE : 0);
        }
    }

    /** A random encounter, sent as the field's step check sends it; the first member's turn. */
    private static void encounter() throws Exception {
        // The old instance is kept so that until waits for a new battle, not one left over from
        // before.
        BattleScreen last = BattleScreen.instance;
        seed(1);
        EventScene.instance.handleEvent(0, 0);
        until(() -> BattleScreen.instance != last && onBar());
    }

    /** Scripted battle n, sent by the opening's event script as its message 8; the first member's turn. */
    private static void scripted(int n) throws Exception {
        Phone.startGame();
        Game.changeScene(1, true);
        Phone.tick(1);
        // The battle message is sent only once EventScene has reached state 3.
        until(() -> EventScene.getState() == 3);
        BattleScreen last = BattleScreen.instance;          // a failed test's battle may linger
        seed(1);
        EventScene.instance.handleEvent(8, n);
        // A FIRE every fourth press moves through whatever shows before the battle takes over,
        // until the instance changes.
        for (int i = 0; i < 400 && BattleScreen.instance == last; i++) {
            Phone.press(i % 4 == 0 ? FIRE : 0);
        }
        until(BattleTest::onBar);
    }

    /** Passes turns (defend) until battle slot s is on the bar. */
    private static void turnOf(int s) {
        // RIGHT then FIRE picks defend on the bar, which hands the turn on without acting; each
        // pass waits for the next member's turn.
        while (BattleScreen.getCurrentMember() != s) {
            Phone.press(RIGHT);
            Phone.press(FIRE);
            until(BattleTest::onBar);
        }
    }

    private static boolean rewards() {
        try {
            // rewardScreen is private, so it is read by reflection; the checked exceptions are
            // rethrown unchecked because this helper runs inside BooleanSupplier lambdas.
            return Phone.field(BattleScreen.class, null, "rewardScreen") != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Attacks on every member's turn until the enemies are down and the rewards show. */
    private static void win() {
        // At most 80 turns; on each, the first FIRE opens the enemy picker and the second confirms
        // the first enemy in it.
        for (int i = 0; i < 80 && !rewards(); i++) {
            until(() -> onBar() || rewards());
            if (onBar()) {
                Phone.press(FIRE);
                Phone.press(FIRE);
            }
        }
        assertTrue(rewards());
    }

    /** Defends on every member's turn until the battle is over. */
    private static void lose() {
        // Defending deals no damage, so the battle can only end on the enemies' terms, by a defeat
        // or a turn limit.
        for (int i = 0; i < 80 && !over(); i++) {
            until(() -> onBar() || over());
            if (onBar()) {
                Phone.press(RIGHT);
                Phone.press(FIRE);
            }
        }
        assertTrue(over());
    }

    private static int partyHp() {
        return Game.session.getHp(0) + Game.session.getHp(1) + Game.session.getHp(2);
    }

    private static int[] pos() {
        int[] p = new int[2];
        EventScene.player.getPosition(p);
        return p;
    }

    private static int enemyHp() {
        // The tests read any drop in this sum as a landed hit, whichever enemy took it.
        BoardState e = BattleScreen.getEnemyParty();
        int hp = 0;
        for (int i = 0; i < e.getUnitCount(); i++) {
            hp += e.getUnit(i).hp;
        }
        return hp;
    }

    @Test
    public void attackPicksAnEnemyAndLowersItsHp() throws Exception {
        scripted(1);
        assertSame(EventScene.instance, BattleScreen.instance.scene);
        int hp = enemyHp();
        Phone.press(FIRE);                                  // attack: the enemy picker opens
        assertEquals(8, BattleScreen.getCommandMenu().getPhase());
        Phone.press(FIRE);
        until(() -> enemyHp() < hp);
    }

    @Test
    public void skillCostsMpAndIsRefusedWhileSilenced() throws Exception {
        scripted(1);
        turnOf(1);                                          // member 1 knows skills 0 and 2 (heal)
        int hp = enemyHp();
        Phone.press(LEFT);
        Phone.press(FIRE);
        Phone.tick(30);                                     // the menu slides in
        Phone.press(FIRE);                                  // skill 0, 5 MP, on an enemy
        until(() -> BattleScreen.getCommandMenu().getPhase() == 8);
        Phone.press(FIRE);
        until(() -> enemyHp() < hp);
        // 25 is the member's MP after the 5 MP skill, so the cost is taken exactly once.
        assertEquals(25, Game.session.getMp(1));

        until(BattleTest::onBar);
        BattleScreen.getPlayerParty().statuses[BattleScreen.getCurrentMember()].add(8);
        // The current skill menu object is kept so that the check below can show that no new menu
        // was built.
        PuzzleMenu used = BattleScreen.getSelectedSkill();
        Phone.press(LEFT);
        Phone.press(FIRE);                                  // refused: no menu, the bar stays
        assertEquals(2, BattleScreen.getCommandMenu().getPhase());
        assertSame(used, BattleScreen.getSelectedSkill());
    }

    @Test
    public void defendGuardsTheMemberUntilItsNextTurn() throws Exception {
        scripted(7);
        int s = BattleScreen.getCurrentMember();
        Phone.press(RIGHT);
        Phone.press(FIRE);
        // Guard is set as soon as the command is chosen, and it still holds after the turn has
        // moved on to another member.
        assertTrue(BattleScreen.getPlayerParty().guarding[s]);
        until(() -> onBar() && BattleScreen.getCurrentMember() != s);
        assertTrue(BattleScreen.getPlayerParty().guarding[s]);
    }

    /** Opens the item menu from the command bar; it slides in. */
    private static void itemMenu() {
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.tick(30);
    }

    @Test
    public void itemUseLowersItsCountAndHeals() throws Exception {
        field();
        Game.session.setItemCount(0, 2);                   // HP potion: 50
        for (int m = 0; m < 3; m++) {
            // Every member is set to 100 HP, so the potion's 50 lands in full and the sum rises by
            // exactly 50.
            Game.session.party[m].stats.hp = 100;
        }
        encounter();
        int hp = partyHp();
        itemMenu();
        Phone.press(FIRE);
        until(() -> BattleScreen.getCommandMenu().getPhase() == 9);     // the party picker
        Phone.press(FIRE);
        until(() -> partyHp() == hp + 50);
        assertEquals(1, Game.session.getItemCount(0));
    }

    @Test(timeout = 60000)
    public void leftInThePartyPickerWithNoOneToHealCancelsIt() throws Exception {
        field();
        Game.session.setItemCount(0, 2);
        Game.session.party[0].stats.hp = 100;
        encounter();
        itemMenu();
        Phone.press(FIRE);
        until(() -> BattleScreen.getCommandMenu().getPhase() == 9);
        // Member 0 is filled to max HP only after the picker has opened, so LEFT finds no member
        // to move to.
        Game.session.party[0].stats.hp = (short) Game.session.getMaxHp(0);
        Phone.press(LEFT);                                  // no member left to heal, either way
        assertNotEquals(9, BattleScreen.getCommandMenu().getPhase());
        // Cancelling spends nothing: both potions remain.
        assertEquals(2, Game.session.getItemCount(0));
    }

    @Test
    public void theItemMenuListsEveryOwnedBattleItem() throws Exception {
        field();
        for (int i = 0; i < 251; i++) {                     // 251 kinds usable in battle, all owned
            Game.items.entries[i].flags |= 4;
            Game.session.setItemCount(i, 1);
        }
        encounter();
        itemMenu();
        // Each of the 251 owned kinds is counted in the menu.
        assertEquals(251, BattleScreen.getSelectedItem().itemCount);
    }

    /** Party members without a status. */
    private static int cured() {
        int n = 0;
        for (int m = 0; m < 3; m++) {
            n += BattleScreen.getPlayerParty().statuses[m].hasAny() ? 0 : 1;
        }
        return n;
    }

    @Test
    public void aCureItemClearsTheStatusesOfItsTarget() throws Exception {
        field();
        Game.session.setItemCount(15, 1);                  // cures every status
        encounter();
        for (int m = 0; m < 3; m++) {
            BattleScreen.getPlayerParty().statuses[m].add(3);      // poison
            BattleScreen.getPlayerParty().statuses[m].add(8);      // silence
        }
        itemMenu();
        Phone.press(FIRE);
        until(() -> BattleScreen.getCommandMenu().getPhase() == 9);
        Phone.press(FIRE);
        // Exactly one member ends up cured: the item clears its one target's statuses and leaves
        // the others poisoned and silenced.
        until(() -> cured() == 1);
        assertEquals(0, Game.session.getItemCount(15));
    }

    @Test
    public void escapeEndsABattleButNeverABossBattle() throws Exception {
        scripted(18);
        Game.titleBar.activate(true);                       // as the title menu does
        Phone.tick(5);
        int[] bar = new int[176];                           // the soft keys' labels (auto, escape) stay shown
        ((javax.microedition.lcdui.Image) Phone.field(Game.class, null, "screen")).getRGB(bar, 0, 176, 0, 210, 176, 1);
        assertArrayEquals(new int[] {0xFF4060A0, 0xFF4060A0}, new int[] {bar[10], bar[170]});
        // In the boss battle, each of the six escape tries returns to the command bar instead of
        // ending the battle.
        for (int i = 0; i < 6; i++) {
            Phone.press(BACK);
            until(BattleTest::onBar);
        }
        field();
        int money = Game.session.getMoney();
        encounter();
        for (int i = 0; i < 20 && !over(); i++) {
            Phone.press(BACK);
            until(() -> onBar() || over());
        }
        assertTrue(over());
        // The unchanged money shows that escaping pays no gold.
        assertEquals(money, Game.session.getMoney());
        until(() -> EventScene.getState() == 1 && EventScene.player.canMove());
        int[] p = pos();
        // After the escape the field must take input again: RIGHT, pressed and released through
        // the display's key events ten ticks apart, moves the player right.
        int right = Game.display.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT);
        Game.display.keyPressed(right);
        Phone.tick(10);
        Game.display.keyReleased(right);
        assertTrue(pos()[0] > p[0]);
    }

    @Test
    public void autoBattleActsForEachMemberUntilSwitchedOff() throws Exception {
        scripted(1);
        int hp = enemyHp();
        Phone.press(SOFT);
        until(() -> enemyHp() < hp);                        // no key: the members attack
        Phone.press(SOFT);
        until(BattleTest::onBar);
        int left = enemyHp();
        // With auto switched off, 100 ticks with no key leave the bar up and every enemy's HP
        // unchanged.
        Phone.tick(100);
        assertTrue(onBar());
        assertEquals(left, enemyHp());
    }

    @Test
    public void victorySharesExpByPartySizePaysGoldAndDropsAndLevelsUp() throws Exception {
        field();
        GameSession s = Game.session;
        s.swapMember(1, 6);                                 // member 3 fights in column 1,
        s.swapMember(3, 1);                                 // members 1 and 4 wait in reserve
        s.swapMember(4, 7);
        // Members 0 and 3 are one EXP short of their next level, so any share levels them up.
        s.party[0].exp = s.getNextExp(0) - 1;
        s.party[3].exp = s.getNextExp(3) - 1;          // level 2 teaches member 3 skill 0
        assertFalse(Game.skills.canUse(3, 0));
        int[] exp = new int[5];
        for (int m = 0; m < 5; m++) {
            exp[m] = s.getExp(m);
        }
        int money = s.getMoney();
        int maxHp = s.getMaxHp(0);
        encounter();
        // Battle slot 1 draws member 3's sheet, which shows that the swapped-in member fights.
        assertSame(s.loadSheet(3), BattleScreen.getPlayerSprites()[1].sheet);
        win();
        int pool = BattleScreen.getExpGained();
        int gold = BattleScreen.getGoldGained();
        EntitySlots drops = BattleScreen.getPlayerParty().getState();
        // The expected counts are each owned count plus one per drop of that id, taken before the
        // reward pages are pressed through.
        int[] items = new int[251];
        for (int i = 0; i < drops.dropCount; i++) {
            items[drops.dropIds[i]]++;
        }
        for (int i = 0; i < 251; i++) {
            items[i] += s.getItemCount(i);
        }
        assertTrue(pool > 0 && gold > 0 && drops.dropCount > 0);
        for (int i = 0; i < 400 && BattleScreen.instance != null; i++) {
            Phone.press(FIRE);
        }
        assertNull(BattleScreen.instance);
        for (int m = 0; m < 5; m++) {                       // fighters still standing: a quarter; reserves: an eighth
            // The shares use integer division: a pool of 100 would give 25 each to members 0, 2
            // and 3, and 12 each to members 1 and 4.
            assertEquals(exp[m] + (m == 1 || m == 4 ? pool / 8 : pool / 4), s.getExp(m));
        }
        assertEquals(money + gold, s.getMoney());
        for (int i = 0; i < 251; i++) {
            assertEquals(items[i], s.getItemCount(i));
        }
        assertEquals(2, s.getLevel(0));
        assertTrue(s.getMaxHp(0) > maxHp);
        assertEquals(2, s.getLevel(3));
        assertTrue(Game.skills.canUse(3, 0));
    }

    @Test
    public void twoLevelUpsBeforeTheGrowthPromptAddBothGains() throws Exception {
        field();
        GameSession s = Game.session;
        int maxHp = s.getMaxHp(0);
        encounter();
        win();
        // Three members share the EXP; member 0's share reaches level 3.
        BattleScreen.getPlayerParty().getState().expGained = 3 * (Game.levelData[1][0] - s.getExp(0));
        for (int i = 0; i < 400 && BattleScreen.instance != null; i++) {
            Phone.press(FIRE);
        }
        assertEquals(3, s.getLevel(0));
        // Each of the two gains is a tenth of the starting max HP, rounded down: a max HP of 95
        // would give 95 + 2 * 9 = 113.
        assertEquals(maxHp + 2 * (maxHp / 10), s.getMaxHp(0));
    }

    @Test
    public void aTurnLimitEndsTheBattleInALoss() throws Exception {
        scripted(3);                                        // side quest 201's: lost after 10 turns
        lose();
        // The members still have HP, so the loss comes from the turn limit and not from the party
        // falling.
        assertTrue(partyHp() > 0);
        assertEquals(1, BattleScreen.getBattleResult());      // lost
    }

    @Test
    public void defeatPlaysEvent999() throws Exception {
        field();
        for (int m = 0; m < 3; m++) {
            // One HP each lets the enemies end the battle quickly while the party only defends.
            Game.session.party[m].stats.hp = 1;
        }
        encounter();
        lose();
        // eventId and eventSub are private and read by reflection; after the loss the field is on
        // event 999, sub 0.
        assertEquals(999, Phone.field(EventScene.class, EventScene.instance, "eventId"));
        assertEquals(0, Phone.field(EventScene.class, EventScene.instance, "eventSub"));
    }

    /** Presses key every 10 ticks until the tutorial reaches step n. */
    private static void toStep(int key, int n) {
        // A FIRE on every tenth tick, for at most 3000 ticks, and then the step reached is
        // asserted.
        for (int i = 0; i < 3000 && BattleScreen.tutorialStep < n; i++) {
            Phone.press(i % 10 == 0 ? key : 0);
        }
        assertEquals(n, BattleScreen.tutorialStep);
    }

    @Test
    public void tutorialTakesEachCommandInTurnAndRestoresItsItems() throws Exception {
        scripted(0);
        Game.session.setItemCount(143, 7);
        assertTrue(BattleScreen.tutorial);
        toStep(FIRE, 7);                                    // attack, an enemy, defend, the skill menu
        // The presses wait until the skill menu reaches phase 7.
        until(() -> BattleScreen.getSelectedSkill().getPhase() == 7);
        toStep(FIRE, 15);                                   // skill 0, the enemy, an item on a member, the last pages
        assertFalse(BattleScreen.tutorial);
        // After the tutorial, item 143 is back at 7 and none of items 144 and 159 is left over.
        assertEquals(7, Game.session.getItemCount(143));
        assertEquals(0, Game.session.getItemCount(144));
        assertEquals(0, Game.session.getItemCount(159));
    }

    // ---- rules ----

    @Test
    public void damageIsAtLeastOneAGuardHalvesItAndHealsStopAtMaxHp() throws Exception {
        scripted(7);
        BattleScreen.getEnemyParty().getUnit(0).levels[1] = 10000;     // its defense raised a hundredfold
        // With that defense the plain attack falls to its floor of 1; the test expects 2 with the
        // flag set.
        assertEquals(1, BattleScreen.computeAttackDamage(0, 0, false));
        assertEquals(2, BattleScreen.computeAttackDamage(0, 0, true));
        SkillEntry hit = BattleScreen.getEnemyAt(0).getAction();
        // Reseeding with 5 before each call makes both rolls equal, so the guarded result is
        // exactly half the open one, rounded down.
        seed(5);
        int open = BattleScreen.computeActionDamage(0, 0, hit, false);
        seed(5);
        assertEquals(open / 2, BattleScreen.computeActionDamage(0, 0, hit, true));

        for (int m = 0; m < 3; m++) {
            // Every member is left 5 HP short, while the heal reaches only the one member picked.
            Game.session.party[m].stats.hp = (short) (Game.session.getMaxHp(m) - 5);
        }
        turnOf(1);
        Phone.press(LEFT);
        Phone.press(FIRE);
        Phone.tick(30);
        Phone.press(RIGHT);
        Phone.press(FIRE);                                  // skill 2 heals 40 and more
        until(() -> BattleScreen.getCommandMenu().getPhase() == 9);
        Phone.press(FIRE);
        until(() -> Game.session.getMp(1) == 26);
        until(BattleTest::onBar);
        int missing = 0;
        for (int m = 0; m < 3; m++) {
            missing += Game.session.getMaxHp(m) - Game.session.getHp(m);
        }
        // 15 HP were missing before the heal and 10 after, so the target was filled only up to its
        // max HP and the rest of the heal was lost.
        assertEquals(10, missing);
    }

    @Test
    public void aStatusAddedAgainIsQueuedOnce() throws Exception {
        scripted(7);
        SkillQueue q = BattleScreen.getPlayerParty().statuses[0];
        for (int i = 0; i < 8; i++) {
            q.add(6);                                       // sleep, eight times over
        }
        q.add(3);
        q.add(8);                                           // silence takes poison's place
        // The count is 2: sleep is held once however often it is added, plus one of poison and
        // silence.
        assertEquals(2, q.count);
    }

    @Test
    public void waveTextIsCentredAndHopsOneCharacterAtATimeAndNumbersMayBeNegative() throws Exception {
        scripted(7);
        DigitDisplay text = new DigitDisplay(271, 88, 100);
        Settings l = (Settings) Phone.field(DigitDisplay.class, text, "layout");
        int[] r = (int[]) Phone.field(DigitDisplay.class, text, "bounds");
        // The second constructor argument is the centre: x plus half the label's width comes to
        // 88.
        assertEquals(88, l.x + TextPager.measureWidth(l.label, 0, l.charCount) / 2);
        text.tick();                                        // the first character rises, the others wait
        int last = l.charCount - 1;
        assertTrue(l.charY[0] < l.y);
        assertEquals(l.y, l.charY[last]);
        // The bounds' second and fourth entries span the resting last character, from its y to y
        // plus the character height.
        assertArrayEquals(new int[] {l.charY[last], l.charY[last] + l.charHeight}, new int[] {r[1], r[3]});
        DigitDisplay number = new DigitDisplay(BattleScreen.getPlayerSprite(0), 0, -12, 0, false, 0);
        // A number of -12; the test only asks that it start in phase 4 and tick and draw without
        // an exception.
        assertEquals(4, number.getPhase());
        number.tick();
        number.draw(Game.graphics);
    }

    @Test
    public void poisonTakesASixteenthOfMaxHpAtEachOfTheMembersTurns() throws Exception {
        scripted(7);
        for (int i = 0; i < 3; i++) {
            BattleScreen.getPlayerParty().statuses[i].add(3);
        }
        int s = BattleScreen.getCurrentMember();
        Phone.press(RIGHT);
        Phone.press(FIRE);
        // Phase 11 with another member current is the start of that member's turn, before poison
        // is taken, so the HP is read at that point.
        until(() -> BattleScreen.getCommandMenu().getPhase() == 11 && BattleScreen.getCurrentMember() != s);
        int m = BattleScreen.getCharacterId(BattleScreen.getCurrentMember());      // the next member's turn starts
        int hp = Game.session.getHp(m);
        until(BattleTest::onBar);
        // The loss is rounded down: a max HP of 160 loses 10.
        assertEquals(hp - Game.session.getMaxHp(m) / 16, Game.session.getHp(m));
    }
}
