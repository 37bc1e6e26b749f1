import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The battle scene, and the shared helpers the other classes call on it: little-endian byte
 * reads, resource and record-pack access, the save record store, and rectangle and maths helpers.
 * A rectangle is int[4] {x1, y1, x2, y2}.
 */
final class BattleScreen extends BaseScene {

    private static final Hashtable resourceCache = new Hashtable();
    private static final Random random = new Random();

    // ---- byte reads, little-endian ----

    static int readByte(byte[] data, int pos) {
        // Signed, -128 to 127; readUByte gives 0 to 255 for the same byte.
        return data[pos];
    }

    static int readUByte(byte[] data, int pos) {
        return data[pos] & 0xFF;
    }

    static int readShort(byte[] data, int pos) {
        // The low byte is masked and the high byte keeps its sign, and the short cast sign-extends
        // the result: bytes FE FF read as -2.
        return (short) (data[pos] & 0xFF | data[pos + 1] << 8);
    }

    static int readUShort(byte[] data, int pos) {
        // The same bytes FE FF read here as 65534.
        return readShort(data, pos) & 0xFFFF;
    }

    static char readChar(byte[] data, int pos) {
        return (char) readShort(data, pos);
    }

    static int readInt(byte[] data, int pos) {
        // The low half must go through readUShort, or a set sign bit would spill into the high
        // half: bytes 00 80 01 00 read as 0x00018000.
        return readUShort(data, pos) | readShort(data, pos + 2) << 16;
    }

    // ---- resources ----

    /** The whole resource from the jar, read once and cached; null when it is absent. */
    static byte[] readResourceBytes(String name) {
        byte[] data = (byte[]) resourceCache.get(name);
        if (data != null) {
            return data;
        }
        try {
            InputStream in = BattleScreen.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[4096];
            int len = 0;
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
                // The buffer doubles as soon as it is full, so every read asks for at least one
                // byte; a read of length 0 would return 0 and end the loop early.
                if (len == buf.length) {
                    byte[] grown = new byte[len * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            // Every caller gets this same array, so a write into it is seen by later callers. An
            // absent resource or a failed read is not cached and is tried again on each call.
            resourceCache.put(name, data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record k of a record pack, as an exact-length copy; null when the pack or the record is
     * missing or the record is empty. Pack layout: u16 count, then count + 1 u32 offsets from the
     * start of the pack; record k is the bytes from offset k up to offset k + 1.
     */
    static byte[] extractRecord(byte[] pack, int k) {
        // The count is checked first, so offset k + 1, the extra closing entry, always exists in
        // the table.
        if (pack == null || k < 0 || k >= readUShort(pack, 0)) {
            return null;
        }
        // Offsets start after the 2-byte count: record 0 runs from the u32 at byte 2 up to the u32
        // at byte 6.
        int start = readInt(pack, 2 + 4 * k);
        int len = readInt(pack, 6 + 4 * k) - start;
        // An empty or reversed record also reads as null, so callers cannot tell it from a missing
        // one.
        if (len <= 0) {
            return null;
        }
        byte[] record = new byte[len];
        System.arraycopy(pack, start, record, 0, len);
        return record;
    }

    /** Packs are stored plain. */
    static byte[] decompress(byte[] data) {
        return data;
    }

    /** Text page indexes are stored plain. */
    static void unmaskHeader(byte[] index, int off, short key) {
    }

    // ---- save record store: slot n is record n + 1 ----

    static byte[] readRecord(String store, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Record ids start at 1, so slot n is record n + 1. A slot past the count, or a
                // missing store (openRecordStore with false throws), reads as null.
                return slot < rs.getNumRecords() ? rs.getRecord(slot + 1) : null;
            } finally {
                // The store is closed in finally, so every open is matched even when getRecord
                // throws.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void writeSave(String store, byte[] data, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Pads the store with empty records until id slot + 1 exists, because setRecord on
                // a missing id throws.
                while (rs.getNumRecords() <= slot) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(slot + 1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed save is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no stores, hence the null test.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Scales the PNG's palette (PLTE) colours to r, g and b percent and mends the chunk's CRC. */
    static void applyTint(byte[] png, int off, int len, int r, int g, int b) {
        int[] percent = {r, g, b};
        // Chunks begin after the 8-byte PNG signature. Each chunk is a big-endian length, a 4-byte
        // type, the data and a 4-byte CRC, so the next chunk starts size + 12 bytes on.
        for (int pos = off + 8; pos + 8 <= off + len; ) {
            int size = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int i = 0; i < size; i++) {
                    // Entries are R, G, B triples, so i % 3 picks the channel. Results are capped
                    // at 255: 200 at 150 percent gives 300, stored as 255.
                    png[pos + 8 + i] = (byte) Math.min((png[pos + 8 + i] & 0xFF) * percent[i % 3] / 100, 255);
                }
                // CRC-32 over the chunk type and data, as PNG requires. A stale CRC after the tint
                // would make the chunk fail the decoder's check.
                int crc = -1;
                for (int i = pos + 4; i < pos + 8 + size; i++) {
                    crc ^= png[i] & 0xFF;
                    for (int k = 0; k < 8; k++) {
                        crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    // Additive operators bind tighter than shifts, so this is (~crc) >>> (24 -
                    // 8k). k = 0 writes the top byte first, which is PNG's big-endian order.
                    png[pos + 8 + size + k] = (byte) (~crc >>> 24 - 8 * k);
                }
                // Only the first PLTE chunk is tinted. A PNG without one is left unchanged.
                return;
            }
            pos += size + 12;
        }
    }

    // ---- rectangles ----

    /** Edges count as inside. */
    static boolean containsPoint(int[] r, int x, int y) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    static boolean intersects(int[] a, int[] b) {
        // The edges are strict, unlike containsPoint: {0,0,10,10} and {10,0,20,10} touch but do
        // not intersect.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** dst becomes the bounding box of dst and src. */
    static void mergeRect(int[] dst, int[] src) {
        dst[0] = Math.min(dst[0], src[0]);
        dst[1] = Math.min(dst[1], src[1]);
        dst[2] = Math.max(dst[2], src[2]);
        dst[3] = Math.max(dst[3], src[3]);
    }

    /** dst becomes its overlap with clip. */
    static void clipRect(int[] dst, int[] clip) {
        // Without any overlap the result is inverted (x1 >= x2), so test it with isValidRect
        // before use.
        dst[0] = Math.max(dst[0], clip[0]);
        dst[1] = Math.max(dst[1], clip[1]);
        dst[2] = Math.min(dst[2], clip[2]);
        dst[3] = Math.min(dst[3], clip[3]);
    }

    static boolean isValidRect(int[] r) {
        // A zero width or zero height counts as invalid.
        return r[0] < r[2] && r[1] < r[3];
    }

    static void normalizeRect(int[] r) {
        for (int i = 0; i < 2; i++) {
            if (r[i] > r[i + 2]) {
                int t = r[i];
                r[i] = r[i + 2];
                r[i + 2] = t;
            }
        }
    }

    // ---- maths ----

    /** Step step of steps from from to to. */
    static int interpolate(int step, int steps, int from, int to) {
        // Step 0 gives from and step steps gives to; division truncates toward zero, so 1 of 4
        // from 0 to 10 gives 2. steps 0 throws.
        return from + (to - from) * step / steps;
    }

    static void interpolate(int step, int steps, int[] from, int[] to, int[] out) {
        // Only indices 0 and 1 (x, y) are interpolated.
        for (int i = 0; i < 2; i++) {
            out[i] = interpolate(step, steps, from[i], to[i]);
        }
    }

    static int signOf(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** Uniform in [0, n); 0 when n is not positive. */
    static int randomInt(int n) {
        // nextInt throws for a non-positive bound, hence the guard.
        return n > 0 ? random.nextInt(n) : 0;
    }

    static boolean chance(int percent) {
        // 0 or less never succeeds, 100 or more always does.
        return randomInt(100) < percent;
    }

    // ---- fills: count entries from start ----

    static void fill(int[] a, int start, int count, int v) {
        // The end is exclusive; a count of 0 writes nothing.
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }

    static void fill(char[] a, int start, int count, char v) {
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }

    static void fill(Object[] a, int start, int count, Object v) {
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }

    // ---- battle scene ----

    /**
     * The battle pack /BP: records 0-11 Font2's sheets (6 the numbers, 11 the shadows), 12 the
     * enemy table (BoardState.loadRecords), 13 the enemy action table (Combatant.loadTable), 14 the
     * death effect, 15 the status icons (SkillQueue), 16 the scripted battles. The live battle,
     * instance, is the object that reads it, for itself and for Font2.
     */
    static BattleScreen instance;

    /** The whole backdrop Limits repaints under the battle; the battle redraws it every tick. */
    static final int[] battleRect = {0, 0, 180, 180};

    private static BoardState playerBoard;
    private static BoardState enemyBoard;
    private static TurnState turnState;
    private static GameScreen2 commandScreen;
    private static RewardScreen rewardScreen;
    static MessageView messageBox;
    static MessageView infoBox;

    /** The battle's sprite list (BoardState adds its units): drawn between the boards' passes. */
    private static final java.util.Vector sprites = new java.util.Vector();

    /** The command the acting member chose: -1 none, 0 attack, 1 skill, 2 defend, 3 item. */
    private static int selectedAction = -1;
    private static boolean bossBattle;
    private static boolean unitsDie;
    private static boolean partyDie;
    /** Set by endBattle; the battle logic stops and the rewards (after a victory) run. */
    private static boolean ending;
    private static boolean finished;
    private static boolean defeated;
    /** Row (0 front, 1 back) of each party slot, set from the formation. */
    private static final int[] memberRows = new int[3];
    /** Stop (status 9) per member, read when the member's turn ends. */
    static boolean[] stopFlags = new boolean[3];
    /** Equipment bonuses and stat percentages per party slot, for this battle only. */
    private static final int[][] equipBonus = new int[3][13];
    private static final int[][] statPercent = new int[3][26];
    /** Help overlays already dismissed (bit 2: the shop). */
    static int helpFlags;
    /** BoardState clears it before it draws enemy names; nothing reads it. */
    static int lineCount;

    /**
     * The battle subId (EventScene): -1 is a random encounter, n >= 0 the scripted battle n of the
     * pack's list (record 16), or a random encounter when the list has no such entry.
     */
    BattleScreen(int subId) {
        instance = this;
        int formation = randomInt(Controllable.formationSizes.length);
        int[] ids = null;
        int flags = 0;
        // region is static, so it is cleared here or the last battle's turn limit would carry
        // over.
        region = null;
        byte[] list = extractRecord(readResourceBytes("/BP"), 16);
        // Each scripted battle is 12 bytes: formation, flags (1 boss, 2 tutorial, 4 the enemies and
        // 8 the party are held at 1 HP), turn limit (0 none), what the limit means (0 a loss), then
        // four 16-bit enemy ids of which the formation uses the first tileKinds[formation].
        if (subId >= 0 && list != null && subId < readUByte(list, 0)) {
            int pos = 1 + subId * 12;
            formation = list[pos];
            flags = list[pos + 1];
            // Bytes are signed, so a limit byte of 128 or more reads as negative and sets no
            // limit.
            if (list[pos + 2] > 0) {
                region = new Region();
                region.top = list[pos + 2];
                region.left = list[pos + 3];
            }
            ids = new int[getEnemyCount(formation)];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = readShort(list, pos + 4 + 2 * i);
            }
        }
        // All battle state is static, so every field is reset here for each new battle.
        bossBattle = (flags & 1) != 0;
        tutorial = (flags & 2) != 0;
        tutorialStep = 0;
        unitsDie = (flags & 4) == 0;
        partyDie = (flags & 8) == 0;
        ending = finished = defeated = false;
        selectedAction = -1;
        sprites.removeAllElements();
        for (int i = 0; i < 3; i++) {
            fill(equipBonus[i], 0, 13, 0);
            // 100 is the neutral percentage; the bonuses start at 0.
            fill(statPercent[i], 0, 26, 100);
            stopFlags[i] = false;
            memberRows[i] = 0;
        }
        Font2.loadSheets();
        // getFontSheet is read only after loadSheets has run.
        DigitDisplay.font = Font2.getFontSheet();
        messageBox = new MessageView();
        infoBox = new MessageView();
        tutorialBox = new MessageView();
        playerBoard = new BoardState();
        enemyBoard = new BoardState(formation, ids);
        turnState = new TurnState(0);
        commandScreen = new GameScreen2();
        rewardScreen = null;
        // distributeScores runs only after both boards, the turn state and the command screen
        // exist.
        turnState.distributeScores();
    }

    public void update() {
        // Marked every tick, even after the battle ends, so the backdrop under it keeps being
        // repainted.
        markDirty(battleRect);
        if (finished) {
            return;
        }
        if (rewardScreen != null) {
            // While rewards run, the battle logic is skipped; advance returning -1 ends the
            // battle.
            if (rewardScreen.advance() == -1) {
                finish();
            }
            return;
        }
        if (ending) {
            return;
        }
        // The turn order picks the next actor only while both sides rest, so the last action's
        // results are cleared here.
        if (turnState.getPhase() == 1) {
            playerBoard.getState().resetSlots();
            enemyBoard.getState().resetSlots();
        }
        turnState.update();
        commandScreen.update();
        playerBoard.update();
        enemyBoard.update();
    }

    /** The backdrop (Limits' picture of the field) is under this; the units and their sprites. */
    public void paint() {
        Graphics g = Game.graphics;
        g.setClip(0, -20, 176, 220);
        g.setColor(0);
        // With no Limits backdrop, the area is filled black instead.
        if (Limits.instance == null) {
            g.fillRect(0, -20, 176, 220);
        }
        enemyBoard.paint(g);
        playerBoard.paint(g);
        // Lower sprites stand in front.
        Sprite[] list = new Sprite[sprites.size()];
        sprites.copyInto(list);
        // Stable insertion sort by y on a copy. Sprites with equal y keep the order they were
        // added, and the Vector itself keeps that order.
        for (int i = 1; i < list.length; i++) {
            for (int j = i; j > 0 && list[j - 1].getY() > list[j].getY(); j--) {
                Sprite s = list[j];
                list[j] = list[j - 1];
                list[j - 1] = s;
            }
        }
        for (int i = 0; i < list.length; i++) {
            list[i].draw(g);
        }
    }

    /** Over the sprites: effects, numbers, cursors, the command screen, the boxes, the rewards. */
    public void paintOver() {
        Graphics g = Game.graphics;
        enemyBoard.paintOverlay(g);
        playerBoard.paintOverlay(g);
        g.setClip(0, -20, 176, 220);
        turnState.draw(g);
        commandScreen.draw(g);
        // The clip is set again, so the boxes draw under the same clip whatever commandScreen
        // left.
        g.setClip(0, -20, 176, 220);
        messageBox.draw(g, 2);
        infoBox.draw(g, 18);
        tutorialBox.draw(g, 66);       // below the skill and item menus (frame 56), which it explains
        if (rewardScreen != null) {
            rewardScreen.draw(g);
        }
    }

    /** Leaving the tree: everything the battle loaded is dropped. */
    public void onStop() {
        // The fields are nulled below, so a second stop does nothing.
        if (playerBoard == null) {
            return;
        }
        playerBoard.release();
        enemyBoard.release();
        commandScreen.onEnter();
        Font2.unloadSheets();
        sprites.removeAllElements();
        playerBoard = enemyBoard = null;
        turnState = null;
        commandScreen = null;
        rewardScreen = null;
        instance = null;
        System.gc();
    }

    /** Battle pack record n. */
    final byte[] read(int n) {
        // The pack stays cached, but each call returns a fresh copy of the record.
        return extractRecord(readResourceBytes("/BP"), n);
    }

    /** The enemy and enemy action tables, read once with the class. */
    private static void loadTables() {
        byte[] pack = readResourceBytes("/BP");
        if (pack != null) {
            BoardState.loadRecords(extractRecord(pack, 12), 0);
            Combatant.loadTable(extractRecord(pack, 13), 0);
        }
    }

    /**
     * 5 ends the battle won or escaped (after a victory the rewards run first), 6 lost, 7 ended by
     * a turn limit that is not a loss.
     */
    static void endBattle(int code) {
        // The first end wins; later codes are ignored until the next battle resets ending.
        if (ending) {
            return;
        }
        ending = true;
        defeated = code == 6;
        // Code 5 with enemies still standing is an escape: there are no drops and no rewards.
        if (code == 5 && enemyBoard.allDefeated()) {
            collectDrops();
            rewardScreen = new RewardScreen();
            rewardScreen.begin();
        } else {
            finish();
        }
    }

    /** Tells EventScene (state 2) that the battle is over; it removes this scene next tick. */
    private static void finish() {
        finished = true;
        // scene is null when the battle is not in the tree; the battle is then only marked
        // finished.
        if (instance.scene != null) {
            instance.scene.handleEvent(0, 0);
        }
    }

    /** EventScene reads 1 as a lost battle. */
    static int getBattleResult() {
        return defeated ? 1 : 0;
    }

    /**
     * Each defeated enemy drops one of its record's items, picked at random: the dropItem or one of
     * the further drops the records list shows (0 is none); the party's slots hold the ids (dropIds,
     * dropCount) for the reward screen, at most five.
     */
    private static void collectDrops() {
        EntitySlots slots = playerBoard.getState();
        slots.dropCount = 0;
        for (int i = 0; i < enemyBoard.getUnitCount(); i++) {
            CharacterData record = enemyBoard.getUnit(i).template;
            if (enemyBoard.isDead(i)) {
                // Each of the drops and dropItem is equally likely: with two drops, each choice
                // has a 1 in 3 chance.
                int pick = randomInt(record.drops.length + 1);
                int item = pick == record.drops.length ? record.dropItem : record.drops[pick] & 0xFF;
                // Item 0 is nothing. Drops beyond the fifth are silently lost.
                if (item > 0 && slots.dropCount < 5) {
                    slots.dropIds[slots.dropCount++] = item;
                }
            }
        }
    }

    // ---- the battle's objects ----

    static BoardState getPlayerParty() {
        return playerBoard;
    }

    static BoardState getEnemyParty() {
        return enemyBoard;
    }

    static GameScreen2 getCommandMenu() {
        return commandScreen;
    }

    /** The open skill or item menu, else the command screen. */
    static TurnState getInfoPanel() {
        if (commandScreen.getSkillMenu() != null) {
            return commandScreen.getSkillMenu();
        }
        if (commandScreen.getItemMenu() != null) {
            return commandScreen.getItemMenu();
        }
        return commandScreen;
    }

    /** The side acting this turn: 0 the party, 1 the enemies. */
    static int getActingSide() {
        return turnState.getSide();
    }

    /** The side the action hits: 0 the party, 1 the enemies. */
    static int getTargetSide() {
        return turnState.getOtherSide();
    }

    static void setSelectedAction(int action) {
        selectedAction = action;
    }

    static int getCommandType() {
        return selectedAction;
    }

    static PuzzleMenu getSelectedSkill() {
        return commandScreen.getSkillMenu();
    }

    static ItemListMenu getSelectedItem() {
        return commandScreen.getItemMenu();
    }

    static int getEnemyActor() {
        return enemyBoard.getSelectedUnit();
    }

    static Combatant getEnemyAt(int slot) {
        return enemyBoard.getCombatant(slot);
    }

    /** The enemy a member's attack is aimed at. */
    static int getTargetUnit() {
        return enemyBoard.getFirstTarget();
    }

    /** A random living member. */
    static int pickRandomTarget() {
        return randomLiving(playerBoard);
    }

    /** A confused unit hits a random side, which becomes the target side, and a unit on it. */
    static int pickConfusedTarget() {
        int side = randomInt(2);
        // The chosen side becomes the target side, so what follows the choice acts on that side.
        turnState.setOtherSide(side);
        return randomLiving(side == 0 ? playerBoard : enemyBoard);
    }

    /** A party slot with no member in the formation reads 0 HP, so it counts as dead. */
    private static int randomLiving(BoardState board) {
        // pick counts down over the living only: pick 1 returns the second living unit. With no
        // one alive, randomInt gives 0, the loop finds nobody, and slot 0 comes back.
        int pick = randomInt(TurnState.countLiving(board));
        for (int i = 0; i < board.getUnitCount(); i++) {
            if (!board.isDead(i) && pick-- == 0) {
                return i;
            }
        }
        return 0;
    }

    static Sprite[] getPlayerSprites() {
        return playerBoard.getSprites();
    }

    static Sprite getPlayerSprite(int slot) {
        return playerBoard.getSprites()[slot];
    }

    static Sprite getTargetSprite(int slot) {
        return enemyBoard.getSprites()[slot];
    }

    /** The enemy the attacking member walks up to, null when there is none. */
    static Sprite getActorSprite() {
        int target = getTargetUnit();
        return target < 0 ? null : getTargetSprite(target);
    }

    static int getEnemyCount(int formation) {
        return Controllable.formationSizes[formation];
    }

    /** The formation's first x, y pair in Controllable.coords. */
    static int getCoordOffset(int formation) {
        int offset = 0;
        for (int i = 0; i < formation; i++) {
            // Each earlier formation takes two ints (x, y) per enemy: with sizes 1 and 2,
            // formation 2 starts at offset 6.
            offset += Controllable.formationSizes[i] << 1;
        }
        return offset;
    }

    static boolean isBossBattle() {
        return bossBattle;
    }

    /** A boss's HP is never shown. */
    static boolean hasScanAbility() {
        return false;
    }

    static boolean canUnitsDie() {
        return unitsDie;
    }

    static boolean canPartyDie() {
        return partyDie;
    }

    /** The full battle: death effects, shadows and badges are drawn. */
    static boolean isLiteMode() {
        return false;
    }

    /** The party's status step restarts a tick count here that nothing reads. */
    static void resetTimer(int t) {
    }

    // ---- the party: battle slot i is formation column i (BoardState sets slot i's row from
    // the formation slot: column f % 3, row f / 3), so the member in formation slot i or i + 3 ----

    static int getCharacterId(int slot) {
        // The lowest member m whose formation slot lies in this column wins. Slots outside 0-5
        // mean the member is not fighting, and an empty column gives -1.
        for (int m = 0; m < 5; m++) {
            int f = Game.session.getFormationSlot(m);
            if (f >= 0 && f < 6 && f % 3 == slot) {
                return m;
            }
        }
        return -1;
    }

    static int getMemberRow(int slot) {
        return memberRows[slot];
    }

    static void setRowFlag(int slot, int row) {
        memberRows[slot] = row;
    }

    static boolean isFrontRowMember(int slot) {
        return memberRows[slot] == 0;
    }

    /** Members in the formation, standing or not (the one caller passes true). */
    static int countPartyMembers(boolean all) {
        int n = 0;
        for (int i = 0; i < 3; i++) {
            if (BoardState.isPlayerUnit(i)) {
                n++;
            }
        }
        return n;
    }

    /**
     * A member's stat in battle. Types: 0 level, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 attack,
     * 6 defense, 7 magic, 8 spirit, 9 speed, 10 luck, 11 evasion, 12 accuracy (the member's own,
     * with the equipment worn, and 5-9 raised or lowered by percent), 25 the evasion percent
     * (100 normal). An empty slot reads 0.
     */
    static int getStat(int slot, int stat) {
        if (stat == 25) {
            // Read before the member lookup, so it works for an empty slot too.
            return statPercent[slot][25];
        }
        int m = getCharacterId(slot);
        if (m < 0) {
            return 0;
        }
        int value = getMemberStat(m, stat);
        if (stat >= 5) {
            // The bonus is added before the percentage: attack 40 plus 10 at 150 percent gives 75.
            // Types 10-12 take them too.
            value = (value + equipBonus[slot][stat]) * statPercent[slot][stat] / 100;
        }
        return value;
    }

    /** HP and MP go straight to the member, kept within 0 and the maximum (BoardState heals uncapped). */
    static void setStat(int slot, int stat, int v) {
        int m = getCharacterId(slot);
        if (stat == 1 || stat == 3) {
            // Only HP and MP are clamped; the change is applied as a delta against the current
            // value.
            v = Math.max(0, Math.min(v, getMemberStat(m, stat + 1)));
        }
        addStatDelta(m, stat, v - getMemberStat(m, stat));
    }

    static int getEvasionPercent(int slot) {
        return getStat(slot, 25);
    }

    /**
     * The party's Unit.applyModifier: stat 25 is set outright, 7 and 8 (like the enemies' stats 2 and
     * 3) go down to 0 percent, the others to 50, and all up to 200.
     */
    static void addStatModifier(int slot, int stat, int amount) {
        if (stat == 25) {
            statPercent[slot][25] = amount;
            return;
        }
        int floor = stat == 7 || stat == 8 ? 0 : 50;
        // Clamped after the change: attack at 60 percent minus 20 stays at 50, and 180 plus 40
        // becomes 200.
        statPercent[slot][stat] = Math.max(floor, Math.min(200, statPercent[slot][stat] + amount));
    }

    /** A worn piece adds to the stats as on the equipment screen: atk, def, spd, its bonus stat. */
    static void equipItem(int id, int slot) {
        equipBonus[slot][5] += Game.equipment.getAtk(id);
        equipBonus[slot][6] += Game.equipment.getDef(id);
        equipBonus[slot][7] += Game.equipment.getSpd(id);
        int bonus = Game.equipment.getBonusStat(id);
        // The equipment screen's stat order: attack, speed, defense, magic, spirit, luck.
        if (bonus >= 0 && bonus < 6) {
            // Maps the screen's bonus index to a stat type. Bonuses add up until the next battle
            // resets them.
            equipBonus[slot][new int[] {5, 9, 6, 7, 8, 10}[bonus]] += Game.equipment.getBonusValue(id);
        }
    }

    /** The acting member pays the chosen skill's MP once the cast animation ends. */
    static void consumeSkillCost() {
        int actor = getCurrentMember();
        // setStat clamps MP, so a cost above the current MP leaves it at 0.
        setStat(actor, 3, getStat(actor, 3) - Game.skills.getMpCost(getSelectedSkill().getId()));
    }

    /** A member's turn ends: a stopped member loses it. */
    static void finishTurn(int slot) {
        if (stopFlags[slot]) {
            playerBoard.turnSkipped = true;
        }
    }

    // ---- rewards ----

    /** Gold drained from the pool goes to the player's money. */
    static void earnGold(int gold) {
        Game.session.earnMoney(gold);
    }

    /** Member m fought (formation slot 0-5) and still stands: a doubled share of EXP. */
    static boolean isMemberStanding(int m) {
        int f = Game.session.getFormationSlot(m);
        return f >= 0 && f < 6 && getMemberStat(m, 1) > 0;
    }

    /**
     * The reward screen marks member m for its EXP share and clears the mark after the rewards;
     * nothing reads it. The battle's stat changes are per slot and reset when a battle starts.
     */
    static void setGrowthFlag(int m) {
    }

    static void clearMember(int m) {
    }

    // ---- rules, from the stats their callers pass ----

    /** 2 for a critical, 1 when the amount is a quarter of max or more, else 0. */
    static int computeHitType(boolean crit, int max, int amount) {
        if (crit) {
            return 2;
        }
        // With max 100, an amount of 25 gives 1. With max 0, any non-negative amount gives 1.
        return amount * 4 >= max ? 1 : 0;
    }

    /** Attack less half the defense (at least 1), plus up to an eighth more; doubled on a critical. */
    private static int hitDamage(int attack, int defense, boolean crit) {
        // Attack 50 against defense 20 gives 40, plus 0-5, so 40-45, or 80-90 on a critical.
        int damage = Math.max(1, attack - defense / 2);
        damage += randomInt(damage / 8 + 1);
        return crit ? damage * 2 : damage;
    }

    /** 5 percent, plus a tenth of the member's luck. */
    static boolean rollCritical(int actor, int target) {
        // Luck 35 gives 8 percent.
        return chance(5 + getStat(actor, 10) / 10);
    }

    static boolean rollActionCritical(int actor, int target) {
        return chance(5);
    }

    /** A member's attack on an enemy. */
    static int computeAttackDamage(int actor, int target, boolean crit) {
        return hitDamage(getStat(actor, 5), enemyBoard.getUnit(target).getDefence(), crit);
    }

    /** A confused member's attack on a member. */
    static int computePlayerAttack(int actor, int target, boolean crit) {
        return hitDamage(getStat(actor, 5), getStat(target, 6), crit);
    }

    /** A confused enemy's attack on its own group. */
    static int computeCounterDamage(int actor, int target, boolean crit) {
        Unit unit = enemyBoard.getUnit(actor);
        return hitDamage(unit.getAttack(), enemyBoard.getUnit(target).getDefence(), crit);
    }

    /**
     * An enemy's action on a member: a plain attack (kind 4) is attack against defense; any other
     * rolls the action's amount, plus half the enemy's magic, less half the member's spirit.
     * A defending member takes half.
     */
    static int computeActionDamage(int actor, int target, SkillEntry action, boolean defending) {
        Unit unit = enemyBoard.getUnit(actor);
        int damage;
        if (action.getTargetType() == 4) {
            damage = hitDamage(unit.getAttack(), getStat(target, 6), playerBoard.getState().critical[target]);
        } else {
            // The range includes max. If max is below min, randomInt gets a non-positive bound and
            // the amount is min.
            int amount = action.getMin() + randomInt(action.getMax() - action.getMin() + 1);
            damage = Math.max(1, amount + unit.getMagic() / 2 - getStat(target, 8) / 2);
        }
        // Halving comes after the floor of 1, so a defended 1 becomes 0.
        return defending ? damage / 2 : damage;
    }

    /** An enemy's heal: its action's amount. */
    static int rollHealAmount() {
        SkillEntry action = enemyBoard.getCombatant(getEnemyActor()).getAction();
        return action.getMin() + randomInt(action.getMax() - action.getMin() + 1);
    }

    /**
     * The selected skill's amount plus the member's magic: on the enemies (target types other than
     * 0, 1 and 7) less half the enemy's spirit, on the party a heal.
     */
    static int computeSkillDamage(int actor, int target) {
        int id = getSelectedSkill().getId();
        int min = Game.skills.getMinAmount(id);
        // Unlike hitDamage there is no floor, so a high spirit can make the amount negative.
        int amount = min + randomInt(Game.skills.getMaxAmount(id) - min + 1) + getStat(actor, 7);
        int type = Game.skills.getTargetType(id);
        if (type != 0 && type != 1 && type != 7) {
            amount -= enemyBoard.getUnit(target).getSpirit() / 2;
        }
        return amount;
    }

    /** The selected item's amount, as ItemTable.applyEffect rolls it. */
    static int computeItemAmount(int target) {
        // The id wraps around the table length, so it never indexes out of range.
        ItemEntry entry = Game.items.entries[getSelectedItem().getId() % Game.items.entries.length];
        int low = entry.minAmount & 0xffff;
        int high = entry.maxAmount & 0xffff;
        // Here high is exclusive: low to high - 1. Both values are read as unsigned 16-bit.
        return high > low ? low + randomInt(high - low) : low;
    }

    /** The defender evades 5 percent of the time, plus half its lead in speed, times its evasion percent. */
    static boolean rollEvade(int attackerSpeed, int defenderSpeed, int evasion) {
        // Defender speed 30 against 20 gives 10 percent, or 20 at evasion 200. A faster attacker
        // takes the base to 0 at worst.
        return chance(Math.max(0, 5 + (defenderSpeed - attackerSpeed) / 2) * evasion / 100);
    }

    /** A sixteenth of the maximum, at least 1. */
    static int poisonDamage(int max) {
        // Max 100 gives 6; any max under 32 gives 1.
        return Math.max(1, max / 16);
    }

    /** Half the time, more often the faster the party is than the enemies. */
    static boolean tryEscape() {
        int speed = 0;
        for (int i = 0; i < 3; i++) {
            if (!playerBoard.isDead(i)) {
                speed = Math.max(speed, getStat(i, 9));
            }
        }
        for (int i = 0; i < enemyBoard.getUnitCount(); i++) {
            if (!enemyBoard.isDead(i)) {
                // Each living enemy's speed is divided by the whole enemy count, dead included. A
                // fastest member at 30 against living enemies of 20 and 10 in a group of two gives
                // 30 - 10 - 5 = 15, so 65 percent.
                speed -= enemyBoard.getUnit(i).getSpeed() / enemyBoard.getUnitCount();
            }
        }
        return chance(50 + speed);
    }

    /** The death effect's animation (0-3, then 4-7 as it fades) by the fallen enemy's height. */
    static int getDeathAnim(int slot) {
        // Height 50 gives 2; 72 or more gives 3.
        return Math.min(3, getSpriteHeight(getTargetSprite(slot)) / 24);
    }

    /** An action animation is the effect sheet (Font2) of the same number; 0 beyond them. */
    static int getProjectileType(int anim) {
        return anim < 11 ? anim : 0;
    }

    // ---- input: Game.keys, the keys newly pressed this tick ----

    static boolean isUpPressed() {
        return (Game.keys & 0x404) != 0;
    }

    static boolean isDownPressed() {
        return (Game.keys & 0x900) != 0;
    }

    static boolean isLeftPressed() {
        return (Game.keys & 0x1010) != 0;
    }

    static boolean isRightPressed() {
        return (Game.keys & 0x2040) != 0;
    }

    // ---- sprites and drawing ----

    static void addItem(Sprite s) {
        if (s != null && !sprites.contains(s)) {
            sprites.addElement(s);
        }
    }

    static void removeItem(Sprite s) {
        sprites.removeElement(s);
    }

    static void clearItems() {
        sprites.removeAllElements();
    }

    /** Limits repaints the backdrop in the area next tick. */
    static void markDirty(int[] rect) {
        if (Limits.instance != null) {
            Limits.instance.invalidateScreenRect(rect);
        }
    }

    /** Limits has repainted rect: it starts the next tick empty (the whole screen is flushed). */
    static void emptyRect(int[] rect) {
        // The inverted box acts as empty for mergeRect: merging any rect within 0 to 180 into it
        // gives that rect exactly.
        rect[0] = rect[1] = 180;
        rect[2] = rect[3] = 0;
    }

    static void updateItem(Sprite s) {
        s.advanceFrame();
    }

    static boolean isHidden(Sprite s) {
        return (s.getAttr() & 0x8000) != 0;
    }

    static int getSpriteWidth(Sprite s) {
        int[] r = s.computeBounds();
        return r[2] - r[0];
    }

    static int getSpriteHeight(Sprite s) {
        int[] r = s.computeBounds();
        return r[3] - r[1];
    }

    static void getFrameBounds(ImageBank bank, int frame, int[] out) {
        bank.measureFrame(out, frame, 0, 0, 0);
    }

    /** The frame's rect, null for an empty frame. */
    static int[] frameRect(ImageBank bank, int frame) {
        int[] r = new int[4];
        getFrameBounds(bank, frame, r);
        return isValidRect(r) ? r : null;
    }

    /**
     * An attack lands on the middle frame of its animation. A sheet without the animation has no
     * hit frame: the hit comes when the animation the sprite kept ends.
     */
    static boolean isHitFrame(ImageBank bank, int anim, int frame) {
        // With 6 frames, the hit comes from frame 3 on.
        return anim < bank.animPieceCounts.length && frame >= bank.getFrameCount(anim) / 2;
    }

    /** The shadow's frame f at the unit's feet. */
    static void drawShadow(ImageBank shadow, int f, ImageBank sheet, int anim, int frame, int x, int y) {
        shadow.paintFrame(f, x, y, 0);
    }

    /** An enemy sheet with all its palettes, showing palette. */
    static void loadSpriteSheet(ImageBank bank, byte[] data, int palette) {
        bank.parseAsprite(data, 0, 0xFFFFFF, null, false);
        bank.setActivePalette(palette);
    }

    /** A gauge w pixels wide and 2 high, filled by v of max. */
    static void drawBar(Graphics g, int x, int y, int w, int v, int max, int rgb) {
        if (max > 0) {
            g.setColor(rgb);
            // v is held to 0 through max, so the fill never overruns w: w 30 at 25 of 100 fills 7
            // pixels. A max of 0 draws nothing and avoids a division by zero.
            g.fillRect(x, y, w * Math.max(0, Math.min(v, max)) / max, 2);
        }
    }

    /** Writes v (at most digits digits) into buf at pos and returns the count written. */
    static int writeNumber(int v, int digits, char[] buf, int pos) {
        int limit = 1;
        for (int i = 0; i < digits; i++) {
            limit *= 10;
        }
        // Clamped to the digits available: 1234 in 3 digits shows 999, and a negative value shows
        // 0.
        char[] text = String.valueOf(Math.max(0, Math.min(v, limit - 1))).toCharArray();
        System.arraycopy(text, 0, buf, pos, text.length);
        return text.length;
    }

    /** v as text in colour at x, y; right-aligned at x when right is set. */
    static void drawValue(int v, int x, int y, int digits, int colour, boolean right) {
        char[] buf = new char[10];
        Game.font.drawTextAligned(buf, 0, writeNumber(v, digits, buf, 0), x, y, colour, right ? 8 : 0);
    }

    /** Text rows are 10 pixels apart, as in the reward lists. */
    static int getFontHeight() {
        return 10;
    }

    /** Nothing to lay out: BoardState measures each enemy name (TextPager) where it draws it. */
    static void prepareText(String text) {
    }

    static {
        // Static initializers run in textual order. resourceCache is declared above this block, so
        // it exists when loadTables reads the pack.
        loadTables();
    }

    // ---- command screen, menus and rewards ----

    /** The tutorial battle: each step takes one fixed input and shows text 322 + step in tutorialBox. */
    static boolean tutorial;
    static int tutorialStep;
    static MessageView tutorialBox;
    /** A scripted battle's turn limit (top, 0 for none) and what ends it (left 0: lost); null for none. */
    static Region region;
    /** Scratch text shared by the skill and item menus. */
    private static final char[] textBuffer = new char[150];
    /** The gains of the last levelUp, by member stat type. */
    private static final int[] statGains = new int[13];

    static int getCurrentMember() {
        return getPlayerParty().getSelectedUnit();
    }

    static Region getRegion() {
        return region;
    }

    // The battle UI is the shared UI bank; the faces are the faces bank.

    static ImageBank getHudBank() {
        return Game.session.getSheet();
    }

    static ImageBank getPortraitBank() {
        return Game.session.getSpriteBank();
    }

    static char[] getTextBuffer() {
        return textBuffer;
    }

    static void drawNumber(ImageBank bank, int v, int x, int y, int align, int digits) {
        drawNumber(bank, v, x, y, align, digits, 9);
    }

    /**
     * Draws the low digits of v, one frame per digit from baseFrame (9, or 19 for the second font),
     * as the field menu draws its numbers: bank is the same UI bank. Align 0 leaves leading zeros
     * blank, 4 starts the first digit at x, 8 ends the cells at x.
     */
    static void drawNumber(ImageBank bank, int v, int x, int y, int align, int digits, int baseFrame) {
        // Any baseFrame other than 9 selects the second font.
        GameScreen.drawNumberAligned(v, x, y, align, digits, baseFrame == 9 ? 0 : 1);
    }

    // Keys (Game.keys, newly pressed): 5, fire and the left soft key confirm in the menus and on
    // the reward screen; the right soft key is back in the menus and escape on the action bar; the
    // left soft key toggles the auto battle on the action bar.

    static boolean isSelectPressed() {
        return (Game.keys & 0x14020) != 0;
    }

    static boolean isBackPressed() {
        return (Game.keys & 0x8000) != 0;
    }

    static boolean isPassPressed() {
        return (Game.keys & 0x10000) != 0;
    }

    // The reward screen: the EXP and gold the defeated enemies gave wait on the party's side
    // (BoardState adds them there) until they are paid out.

    static int getExpGained() {
        return getPlayerParty().getState().expGained;
    }

    static void reduceExpGained(int n) {
        // There is no floor; callers keep n within the amount left.
        getPlayerParty().getState().expGained -= n;
    }

    static int getGoldGained() {
        return getPlayerParty().getState().goldGained;
    }

    static void reduceGoldGained(int n) {
        getPlayerParty().getState().goldGained -= n;
    }

    // A member's level, EXP and stats (m is the member, 0-4).

    static int getLevel(int m) {
        return Game.session.getLevel(m);
    }

    static void setLevel(int m, int level) {
        // The byte cast wraps a level above 127 to a negative value.
        Game.session.party[m].level = (byte) level;
    }

    static int getExp(int m) {
        return Game.session.getExp(m);
    }

    static void setExp(int m, int exp) {
        Game.session.party[m].exp = exp;
    }

    static int getMemberStat(int m, int type) {
        return addStatDelta(m, type, 0);
    }

    /**
     * Adds d to a member's stat and returns the stat. Types: 0 level, 1 HP, 2 max HP, 3 MP, 4 max MP,
     * 5 attack, 6 defense, 7 magic, 8 spirit, 9 speed, 10 luck, 11 evasion, 12 accuracy.
     */
    static int addStatDelta(int m, int type, int d) {
        LevelConfig member = Game.session.party[m];
        Listener s = member.stats;
        // Returns the value after the addition, so d = 0 reads the stat. Type 12 and any unlisted
        // type go to accuracy.
        switch (type) {
            case 0: return member.level += d;
            case 1: return s.hp += d;
            case 2: return s.maxHp += d;
            case 3: return s.mp += d;
            case 4: return s.maxMp += d;
            case 5: return s.attack += d;
            case 6: return s.defense += d;
            case 7: return s.magic += d;
            case 8: return s.spirit += d;
            case 9: return s.speed += d;
            case 10: return s.luck += d;
            case 11: return s.evasion += d;
            default: return s.accuracy += d;
        }
    }

    /**
     * Rolls a level-up's gains: a tenth of the stat and at least 1, for max HP, max MP and the six
     * stats the presets set.
     */
    static void levelUp(int m) {
        for (int type = 0; type < statGains.length; type++) {
            // && binds tighter than ||, so the gains go to types 2 and 4-10. Max HP 250 gains 25.
            // The gains are only recorded here, not applied.
            statGains[type] = type == 2 || type >= 4 && type <= 10 ? Math.max(1, getMemberStat(m, type) / 10) : 0;
        }
    }

    static int statGain(int j) {
        return statGains[j];
    }

    /** Gain j is for member stat type j. */
    static int getStatType(int j) {
        return j;
    }
}
