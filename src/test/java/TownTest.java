import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

/**
 * The town from a new game, through the field (EventScene) and the real scenes it opens: the world
 * map (MenuScreen), the quest board (ItemMenu) and the two shops (ShopScene), driven by keys.
 */
public class TownTest {

    /**
     * SOFT is the same bit 16 (-6) that TitleMenuTest calls OK.
     */
    private static final int UP = 0x400, DOWN = 0x800, LEFT = 0x1000, RIGHT = 0x2000, FIRE = 0x4000,
            BACK = 0x8000, SOFT = 0x10000;
    /** EventScene.handleEvent(11, v): the equipment shop's counter sends 0, the item shop's 1. */
    private static final int EQUIPMENT = 0, ITEMS = 1;

    /**
     * Reads the field on o's own runtime class. A field declared only in a superclass is not
     * found.
     */
    private static Object field(Object o, String name) throws Exception {
        return Phone.field(o.getClass(), o, name);
    }

    private static int shop(String name) throws Exception {
        return (Integer) field(field(EventScene.instance, "shop"), name);
    }

    private static int board(String name) throws Exception {
        return (Integer) field(field(EventScene.instance, "questBoard"), name);
    }

    /** A new game through its opening, then to the town by the world map. */
    private static void newGameInTown() throws Exception {
        Phone.startGame();
        GameMenu.startRequested = true;     // the title's first new-game row: the short opening
        Game.changeScene(1, true);
        // Capped at 200 rounds, so an opening that never ends fails the assertion below instead of
        // hanging. It stops once roaming with flag (100, 2) set.
        for (int i = 0; i < 200 && !(EventScene.getState() == 1 && Game.session.hasFlag(100, 2)); i++) {
            Phone.press(FIRE);
            Phone.tick(4);
        }
        // The opening ends in map group 2. The town is group 1, as travelToTheTown checks.
        assertEquals(2, EventScene.instance.getMapGroup());
        Phone.openWorldMap();
        Phone.press(FIRE);          // the town: its sub-menu, on the place we are in
        Phone.press(UP);            // the town's row
        Phone.press(FIRE);
        assertBackInField();
    }

    /** Back in the field: roaming, the player in the sprite list, arrow keys moving them. */
    private static void assertBackInField() throws Exception {
        // Waits up to 200 ticks for roaming, then lets two more ticks run.
        for (int i = 0; i < 200 && EventScene.getState() != 1; i++) {
            Phone.tick(1);
        }
        Phone.tick(2);
        assertEquals(1, EventScene.getState());
        Sprite player = (Sprite) field(field(EventScene.instance, "player"), "frontLayer");
        assertTrue(Arrays.asList((Object[]) field(Game.session, "sprites")).contains(player));
        int x = player.getX();
        hold(LEFT);
        int left = player.getX();
        hold(RIGHT);
        // Passes if either direction moved the player, so one side being blocked does not fail it.
        assertTrue(left != x || player.getX() != left);
    }

    private static void hold(int key) {
        // Raw key events keep the key down across four ticks, unlike Phone.press.
        Game.display.keyPressed(Game.display.getKeyCode(key == LEFT ? Game.LEFT : Game.RIGHT));
        Phone.tick(4);
        Game.display.keyReleased(Game.display.getKeyCode(key == LEFT ? Game.LEFT : Game.RIGHT));
        Phone.tick(1);
    }

    /** Opens a shop as its counter does, past the first-visit help, and picks a root row. */
    private static void openShop(int counter, int row) throws Exception {
        EventScene.instance.handleEvent(11, counter);
        Phone.tick(1);
        assertEquals(9, EventScene.getState());
        // Bit 1 of helpFlags marks the shop help as already seen, so the shop opens straight on
        // its root menu.
        BattleScreen.helpFlags |= 2;        // the help was closed on an earlier visit
        for (int i = 0; i < row; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
    }

    /** Leaves a shop from its list and root menu. */
    private static void closeShop() throws Exception {
        Phone.press(BACK);
        Phone.press(BACK);
        assertBackInField();
    }

    /** The detail prompt opens on "no": up to "yes" and confirm. */
    private static void yes() {
        Phone.press(UP);
        Phone.press(FIRE);
    }

    private static void openBoard() {
        EventScene.instance.handleEvent(5, 0);
        Phone.tick(1);
        assertEquals(7, EventScene.getState());
    }

    @Test
    public void travelToTheTown() throws Exception {
        newGameInTown();
        assertEquals(1, EventScene.instance.getMapGroup());
    }

    @Test
    public void acceptAQuestOnTheBoard() throws Exception {
        newGameInTown();
        openBoard();
        int open = board("questCount");         // tab 0, the open quests
        Phone.press(SOFT);
        assertEquals(0, board("questCount"));   // tab 1, the cleared ones: none yet
        Phone.press(SOFT);
        // The "all" tab adds quest 214, which is not open yet.
        assertEquals(open + 1, board("questCount"));    // tab 2, all: 214 (not open yet) too
        Phone.press(SOFT);
        assertEquals(open, board("questCount"));
        Phone.press(FIRE);          // quest 200's detail
        assertEquals(1, board("mode"));
        Phone.press(FIRE);          // the prompt
        yes();
        assertBackInField();
        assertEquals(200, Game.session.getSubQuest());           // the quest log's side quest
        Phone.openWorldMap();
        assertEquals(1, field(field(EventScene.instance, "worldMap"), "lastRow")); // its marker
    }

    @Test
    public void buyInBothShops() throws Exception {
        newGameInTown();
        Game.session.earnMoney(100);
        openShop(ITEMS, 0);
        // Right raises the quantity to 2; at 10 each that is 20, so 100 leaves 80. The piece at 50
        // then leaves 30.
        Phone.press(RIGHT);         // two of item 0, 10 each
        Phone.press(FIRE);
        yes();
        assertEquals(80, Game.session.getMoney());
        assertEquals(2, Game.session.getItemCount(0));
        closeShop();
        openShop(EQUIPMENT, 0);     // the weapons tab: piece 129, 50
        Phone.press(FIRE);
        yes();
        assertEquals(30, Game.session.getMoney());
        assertEquals(1, Game.session.getEquipmentCount(129));
        closeShop();
    }

    @Test
    public void sellAnItemAndAPiece() throws Exception {
        newGameInTown();
        Game.session.addItems(0, 3);
        Game.session.addEquipment(129, 1);
        openShop(ITEMS, 1);
        Phone.press(SOFT);
        Phone.press(SOFT);          // the third sell tab: item 0, sold for 5
        Phone.press(FIRE);
        yes();
        // The item sells for 5 and the piece for 25, 30 in total. Selling the only piece empties
        // the list.
        assertEquals(5, Game.session.getMoney());
        assertEquals(2, Game.session.getItemCount(0));
        closeShop();
        openShop(EQUIPMENT, 1);     // the first sell tab: weapon 129, sold for 25
        Phone.press(FIRE);
        yes();
        assertEquals(30, Game.session.getMoney());
        assertEquals(0, Game.session.getEquipmentCount(129));
        assertEquals(0, shop("itemCount"));
        closeShop();
    }

    @Test
    public void forgeInBothShops() throws Exception {
        newGameInTown();
        Game.session.earnMoney(300);
        Game.session.addItems(9, 2);
        Game.session.addItems(10, 2);
        openShop(ITEMS, 2);         // item 11 from parts 9 and 10
        Phone.press(FIRE);
        yes();
        assertEquals(1, Game.session.getItemCount(11));
        assertEquals(1, Game.session.getItemCount(9));
        // The item forge costs no money. The equipment forge costs 250, leaving 50, and each forge
        // uses one of each part.
        assertEquals(300, Game.session.getMoney());
        Phone.press(FIRE);          // the result
        closeShop();
        openShop(EQUIPMENT, 2);
        Phone.press(SOFT);          // the second kind tab: piece 10 from the same parts, for 250
        Phone.press(FIRE);
        yes();
        assertEquals(1, Game.session.getEquipmentCount(10));
        assertEquals(0, Game.session.getItemCount(10));
        assertEquals(50, Game.session.getMoney());
        Phone.press(FIRE);
        closeShop();
    }

    @Test
    public void upgradeBothShopsFor1500Then7500() throws Exception {
        newGameInTown();
        Game.session.earnMoney(20000);
        for (int counter = EQUIPMENT; counter <= ITEMS; counter++) {
            openShop(counter, 3);
            yes();
            Phone.press(FIRE);      // the result, back to the root menu on row 3
            Phone.press(FIRE);
            yes();
            Phone.press(FIRE);
            Phone.press(BACK);
            assertBackInField();
        }
        assertEquals(2, Game.session.getEquipmentShopLevel());
        assertEquals(2, Game.session.getItemShopLevel());
        // Two shops at 1500 + 7500 each: 20000 - 18000 = 2000.
        assertEquals(20000 - 2 * (1500 + 7500), Game.session.getMoney());
    }

    @Test
    public void buyingStopsAt99() throws Exception {
        newGameInTown();
        Game.session.earnMoney(1000);
        // 97 + 2 reaches the cap of 99, and 1000 - 2 * 10 leaves 980.
        Game.session.addItems(0, 97);
        openShop(ITEMS, 0);
        Phone.press(RIGHT);
        Phone.press(RIGHT);
        assertEquals(2, shop("quantity"));
        Phone.press(FIRE);
        yes();
        assertEquals(99, Game.session.getItemCount(0));
        Phone.press(FIRE);          // a full stack: no prompt
        assertEquals(1, shop("phase"));
        assertEquals(980, Game.session.getMoney());
        closeShop();
        openShop(EQUIPMENT, 0);
        Phone.press(RIGHT);         // two of the first weapon, then the next kind's first piece
        // Changing tab resets the quantity to 1.
        Phone.press(SOFT);
        assertEquals(1, shop("quantity"));
        int piece = ((int[]) field(field(EventScene.instance, "shop"), "itemIndexes"))[0];
        // 98 + 1 bought reaches 99.
        Game.session.addEquipment(piece, 98);
        Phone.press(FIRE);
        yes();
        assertEquals(99, Game.session.getEquipmentCount(piece));
    }

    @Test
    public void notEnoughMoneyShowsItsMessage() throws Exception {
        newGameInTown();
        Game.session.earnMoney(30);
        openShop(ITEMS, 0);
        Phone.press(DOWN);          // item 2, 50
        Phone.press(FIRE);
        // 30 is less than the 50 price, so phase 3 shows the message and nothing is bought.
        assertEquals(3, shop("phase"));
        Phone.press(FIRE);
        assertEquals(0, Game.session.getItemCount(2));
        Phone.press(BACK);
        Game.session.addItems(9, 1);
        Game.session.addItems(10, 1);
        Phone.press(BACK);          // to the field, then the equipment forge: piece 10 costs 250
        assertBackInField();
        openShop(EQUIPMENT, 2);
        Phone.press(SOFT);
        Phone.press(FIRE);
        assertEquals(3, shop("phase"));
        assertEquals(1, shop("phaseInfo"));
        assertEquals(0, Game.session.getEquipmentCount(10));
        assertEquals(30, Game.session.getMoney());
    }

    @Test
    public void upgradeRefusedWhenMaxedOrAwayFromTheTown() throws Exception {
        newGameInTown();
        Game.session.earnMoney(10000);
        Game.session.upgradeItemShop();
        Game.session.upgradeItemShop();
        openShop(ITEMS, 3);
        assertEquals(0, shop("phase"));
        closeShop();
        Field group = EventScene.class.getDeclaredField("mapGroup");
        group.setAccessible(true);
        // mapGroup is private, so it is set through reflection.
        group.setInt(EventScene.instance, 3);   // the shop of map group 3 has no upgrade row
        openShop(EQUIPMENT, 3);
        assertEquals(2, shop("selected"));
        assertEquals(0, Game.session.getEquipmentShopLevel());
        assertEquals(10000, Game.session.getMoney());
    }

    @Test
    public void aStageLimitClosesAQuestOnceTheStoryReachesIt() throws Exception {
        Phone.startGame();
        Game.session.newGame(false, 100);
        TileHeader quest = Game.questTable.quests[9];
        assertEquals(201, quest.questId);
        // With frameCount 1, quest 201 stays open until one main quest is cleared.
        quest.frameCount = 1;       // open until one main quest is cleared
        assertTrue(Game.questTable.isReachable(201) && Game.questTable.isAvailable(9));
        Game.session.completeQuest(100);
        assertFalse(Game.questTable.isReachable(201) || Game.questTable.isAvailable(9));
    }

    @Test
    public void unavailableAndDoneQuestsShowTheirMessages() throws Exception {
        newGameInTown();
        openBoard();
        Phone.press(SOFT);
        Phone.press(SOFT);          // every side quest: 214 needs main quest 100 first
        for (int i = 0; i < 14; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.press(FIRE);
        assertEquals(3, board("mode"));         // message 138
        Phone.press(FIRE);
        Phone.press(BACK);
        Game.session.completeQuest(300);         // done once and for all
        Phone.press(SOFT);
        Phone.press(SOFT);          // the cleared ones: 300
        Phone.press(FIRE);
        Phone.press(FIRE);
        assertEquals(4, board("mode"));         // message 142
        Phone.press(FIRE);
        Phone.press(BACK);
        Phone.press(BACK);
        assertBackInField();
        // -1 means no side quest was taken.
        assertEquals(-1, Game.session.getSubQuest());
    }
}
