import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game state a save holds: inventory and money, the party, quests and flags, map progress,
 * shops and settings; and the session's runtime objects the scenes reach through it.
 */
final class GameSession {

    // ---- saved state ----

    /** First int of every snapshot: "GS" and the layout version. */
    static final int SAVE_MAGIC = 0x47530002;

    /** Chest table (/tables record 5): the item of each global chest. */
    static byte[] chestItems;
    /** Treasure table (/tables record 5): per treasure id, the spawn chance and the items it may give. */
    static byte[] treasureChances;
    static byte[][] treasureItems;

    /* The state below, all but soundOn, is set by newGame: Game runs it on the new session. */
    /** Item and equipment counts by id (251 items, 245 pieces; room for any byte id). */
    int[] itemCounts;
    int[] equipCounts;
    int money;
    /**
     * The five members. formationSlot: -1 not in the party, 0-2 and 3-5 the two battle rows, 6-7
     * reserve; equipment: the equipped piece per kind 0-5 (255 none).
     */
    LevelConfig[] party = new LevelConfig[5];
    /** Flag bank, 80 bits per owner: members 0-4 (spells learned) and each quest (its events seen). */
    byte[][] flags;
    /** Per quest row: bit 0 cleared, bit 1 seen on the quest board. */
    byte[] questState;
    int mainQuest;
    int subQuest;
    /** The quest being played: its events and maps are the ones loaded. */
    int currentQuest;
    /** The map slot of the sub-quest's treasure box, and the box's object index there. */
    int subQuestStage;
    int subQuestBox;
    /** Global chests opened, by chest id. */
    byte[] chestsOpened;
    /** Per stage (the quest's map slot, 0-15): visited bits, chests shown, chests opened, blocks pushed. */
    int visitedStages;
    long[] stageChests;
    long[] stageChestsOpened;
    long[] blocksMoved;
    /** Field abilities 0-3 as bits. */
    int abilities;
    /** Repel effect: steps left in the low bits, 0x4000 item, 0x8000 no encounters; 0 when off. */
    int repel;
    /** Kills per enemy record; a record with kills is unlocked in the bestiary. */
    int[] kills;
    int itemShopLevel;
    int equipShopLevel;
    boolean soundOn = true;
    /**
     * Play time in ms up to clockStart, the time it was last restored or saved. In ms, not ticks:
     * the save list takes a snapshot and restores it on every frame, and a part of a tick dropped
     * each time would stop the clock there.
     */
    long playTime;
    long clockStart;
    /** Where a save puts the field: map group, row, stage and the player's position. */
    int eventGroup;
    int eventRow;
    int stage;
    int[] playerPos;
    private DataInputStream in;
    private DataOutputStream out;

    /** Reads the chest and treasure table: u8 n, n item bytes; u8 n, n x (u8 chance, u8 k, k item bytes). */
    static void loadChests(byte[] data) {
        // Example: bytes 2, 7, 9, 1, 50, 2, 4, 5 give chests {7, 9} and one treasure with chance
        // 50 and items {4, 5}.
        int n = data[0] & 0xff;
        chestItems = new byte[n];
        System.arraycopy(data, 1, chestItems, 0, n);
        int pos = 1 + n;
        n = data[pos++] & 0xff;
        treasureChances = new byte[n];
        treasureItems = new byte[n][];
        for (int t = 0; t < n; t++) {
            treasureChances[t] = data[pos++];
            // Counts are read with & 0xff, as 0-255.
            treasureItems[t] = new byte[data[pos++] & 0xff];
            System.arraycopy(data, pos, treasureItems[t], 0, treasureItems[t].length);
            pos += treasureItems[t].length;
        }
    }

    // -- new game, save and load --

    /** No caller passes true, and what it would change is not visible; it is ignored. */
    void newGame(boolean flag) {
        newGame(flag, 100);
    }

    /** Starts a new game at a main quest (100 for a real start, 100-107 from the debug quest list). */
    void newGame(boolean flag, int quest) {
        // 256 entries, so any id in 0-255 has a count.
        itemCounts = new int[256];
        equipCounts = new int[256];
        money = 0;
        for (int m = 0; m < 5; m++) {
            party[m] = new LevelConfig();
            party[m].applyPreset(m);
        }
        // 48 rows: members 0-4, then quests 100-107, 200-214 and 300-319 (see row); 10 bytes are
        // 80 bits each.
        flags = new byte[48][10];
        questState = new byte[48];
        mainQuest = currentQuest = quest;
        subQuest = subQuestStage = subQuestBox = -1;
        // 32 bytes give one bit to each chest id 0-255.
        chestsOpened = new byte[32];
        // resetState also sets repel to 0.
        resetState();
        abilities = 0;
        kills = new int[256];
        itemShopLevel = equipShopLevel = 0;
        playTime = 0;
        clockStart = System.currentTimeMillis();
        eventGroup = 1;
        eventRow = stage = 0;
        playerPos = new int[2];
    }

    byte[] snapshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The time since clockStart is folded into playTime first, so the saved value is current
        // and the clock goes on from now.
        long now = System.currentTimeMillis();
        playTime += now - clockStart;
        clockStart = now;
        transfer();
        out = null;
        return bytes.toByteArray();
    }

    /**
     * Reads into the arrays already there, so their sizes must match the ones written: restore
     * runs on a session newGame has set up.
     */
    void restore(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
        transfer();
        in = null;
        // The clock restarts from the restored playTime; time before the restore is not added.
        clockStart = System.currentTimeMillis();
    }

    /** Nothing beyond restore is needed: a snapshot holds the whole state. */
    void applySave() {
    }

    /** Writes (snapshot) or reads (restore) every saved value in one fixed order. */
    private void transfer() {
        try {
            // Writing, io returns the magic and the transfer goes on; reading, any other first int
            // ends the restore after those 4 bytes with the state untouched.
            if (io(SAVE_MAGIC) != SAVE_MAGIC) {
                return;
            }
            // Every value is written and read in this one order; a changed order or size reads an
            // older save misaligned, and SAVE_MAGIC is what tells the layouts apart.
            money = io(money);
            io(itemCounts);
            io(equipCounts);
            for (int m = 0; m < 5; m++) {
                LevelConfig p = party[m];
                // The casts narrow the int read back to the field's type; the values were widened
                // when written, so they come back unchanged.
                p.level = (byte) io(p.level);
                p.exp = io(p.exp);
                p.formationSlot = (byte) io(p.formationSlot);
                io(p.equipment);
                Listener l = p.stats;
                l.hp = (short) io(l.hp);
                l.maxHp = (short) io(l.maxHp);
                l.mp = (short) io(l.mp);
                l.maxMp = (short) io(l.maxMp);
                l.attack = (short) io(l.attack);
                l.defense = (short) io(l.defense);
                l.speed = (short) io(l.speed);
                l.magic = (short) io(l.magic);
                l.spirit = (short) io(l.spirit);
                l.luck = (short) io(l.luck);
                l.evasion = (short) io(l.evasion);
                l.accuracy = (short) io(l.accuracy);
            }
            for (int r = 0; r < flags.length; r++) {
                io(flags[r]);
            }
            io(questState);
            mainQuest = io(mainQuest);
            subQuest = io(subQuest);
            currentQuest = io(currentQuest);
            subQuestStage = io(subQuestStage);
            subQuestBox = io(subQuestBox);
            io(chestsOpened);
            visitedStages = io(visitedStages);
            io(stageChests);
            io(stageChestsOpened);
            io(blocksMoved);
            abilities = io(abilities);
            repel = io(repel);
            io(kills);
            itemShopLevel = io(itemShopLevel);
            equipShopLevel = io(equipShopLevel);
            // soundOn is kept as an int, 1 or 0.
            soundOn = io(soundOn ? 1 : 0) != 0;
            playTime = io(playTime);
            eventGroup = io(eventGroup);
            eventRow = io(eventRow);
            stage = io(stage);
            io(playerPos);
            io(cursorTile);
        } catch (IOException e) {
            // A snapshot too short lands here with the values before the failing read already
            // replaced.
            System.out.println("Save data error: " + e);
        }
    }

    /**
     * With out set the value is written (snapshot); otherwise it is read from in (restore).
     */
    private int io(int v) throws IOException {
        if (out != null) {
            out.writeInt(v);
            return v;
        }
        return in.readInt();
    }

    private void io(int[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = io(a[i]);
        }
    }

    private long io(long v) throws IOException {
        if (out != null) {
            out.writeLong(v);
            return v;
        }
        return in.readLong();
    }

    private void io(long[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = io(a[i]);
        }
    }

    /**
     * Raw bytes with no length before them: the array's own length says how many are read.
     */
    private void io(byte[] a) throws IOException {
        if (out != null) {
            out.write(a);
        } else {
            in.readFully(a);
        }
    }

    /**
     * Before a snapshot: where the field is now, so the save resumes there. EventScene also calls
     * it when an event starts right after a map change and when a battle starts.
     */
    void beginSave() {
        // Outside the field the place saved last is kept.
        if (EventScene.instance != null) {
            eventGroup = EventScene.instance.getMapGroup();
            eventRow = EventScene.instance.getStageIndex();
            stage = EventScene.instance.getStage();
            EventScene.player.getPosition(playerPos);
            EventScene.view.getCursorTile(cursorTile);
        }
    }

    int getEventGroup() {
        return eventGroup;
    }

    int getEventRow() {
        return eventRow;
    }

    int getStage() {
        return stage;
    }

    int[] getPlayerPos() {
        return playerPos;
    }

    /** Play time in ticks of 1/20 s. */
    int getPlayTime() {
        // Example: 12 000 ms saved and 3 000 ms since clockStart give 15 000 / 50 = 300 ticks.
        return (int) ((playTime + System.currentTimeMillis() - clockStart) / 50);
    }

    boolean isSoundEnabled() {
        return soundOn;
    }

    void setSoundEnabled(boolean on) {
        soundOn = on;
        // Turning sound off also stops what plays now.
        if (!on) {
            stopSounds();
        }
    }

    // -- inventory and money --

    int getItemCount(int id) {
        return itemCounts[id];
    }

    void setItemCount(int id, int n) {
        itemCounts[id] = n;
    }

    /** Adds up to the cap of 99; false when the item was already at 99 (nothing added). */
    boolean addItems(int id, int n) {
        // Example: 95 + 10 gives 99 and returns true; the 6 over the cap are lost.
        if (itemCounts[id] >= 99) {
            return false;
        }
        itemCounts[id] = Math.min(99, itemCounts[id] + n);
        return true;
    }

    void removeItems(int id, int n) {
        // Never goes below 0.
        itemCounts[id] = Math.max(0, itemCounts[id] - n);
    }

    int getEquipmentCount(int id) {
        return equipCounts[id];
    }

    void addEquipment(int id, int n) {
        equipCounts[id] = Math.min(99, equipCounts[id] + n);
    }

    void removeEquipment(int id, int n) {
        equipCounts[id] = Math.max(0, equipCounts[id] - n);
    }

    int getMoney() {
        return money;
    }

    void spendMoney(int n) {
        money -= n;
    }

    void earnMoney(int n) {
        money += n;
    }

    void setGoldAmount(int n) {
        money = n;
    }

    /** Bestiary: an item is shown as known while the player holds it. */
    boolean isItemKnown(int id) {
        return Game.hasItem(id);
    }

    // -- party --

    Listener getMember(int m) {
        return party[m].stats;
    }

    int getFormationSlot(int m) {
        return party[m].formationSlot;
    }

    /** Puts a member in a formation slot; the callers pass -1 for an empty slot, which is ignored. */
    void swapMember(int m, int slot) {
        if (m >= 0) {
            party[m].formationSlot = (byte) slot;
        }
    }

    boolean isInParty(int m) {
        return party[m].formationSlot >= 0;
    }

    int countParty() {
        int n = 0;
        for (int m = 0; m < 5; m++) {
            if (party[m].formationSlot >= 0) {
                n++;
            }
        }
        return n;
    }

    /** A member joins in the first free formation slot. */
    void joinParty(int m) {
        // The loop ends once the member has a slot, so a member already in the party is not moved;
        // with all eight slots taken it stays at -1.
        for (int slot = 0; slot < 8 && party[m].formationSlot < 0; slot++) {
            boolean free = true;
            for (int k = 0; k < 5; k++) {
                free &= party[k].formationSlot != slot;
            }
            if (free) {
                party[m].formationSlot = (byte) slot;
            }
        }
    }

    /** A member leaves the party. */
    void leaveParty(int m) {
        party[m].formationSlot = -1;
    }

    int getLevel(int m) {
        return party[m].level;
    }

    int getExp(int m) {
        return party[m].exp;
    }

    /** The EXP total the next level needs: Game.levelData[level - 2][m] is the total for a level. */
    int getNextExp(int m) {
        // Example: at level 5, row 4 holds the total for level 6. Past the last row the last row
        // is used.
        return Game.levelData[Math.min(party[m].level - 1, Game.levelData.length - 1)][m];
    }

    int getHp(int m) {
        return party[m].stats.hp;
    }

    int getMaxHp(int m) {
        return party[m].stats.maxHp;
    }

    int getMp(int m) {
        return party[m].stats.mp;
    }

    int getMpMax(int m) {
        return party[m].stats.maxMp;
    }

    int getStrength(int m) {
        return party[m].stats.attack;
    }

    int getAgility(int m) {
        return party[m].stats.speed;
    }

    int getVitality(int m) {
        return party[m].stats.defense;
    }

    int getIntellect(int m) {
        return party[m].stats.magic;
    }

    int getSpirit(int m) {
        return party[m].stats.spirit;
    }

    int getLuck(int m) {
        return party[m].stats.luck;
    }

    /** Spends a member's MP on a spell cast from the menu. */
    void spendMp(int m, int cost) {
        // Not below 0; the result is stored as a short.
        party[m].stats.mp = (short) Math.max(0, party[m].stats.mp - cost);
    }

    /** Restores every member's HP by n, up to the maximum (9999 is a full heal). */
    void restoreHp(int n) {
        for (int m = 0; m < 5; m++) {
            // The sum is taken as an int before the cap. Example: hp 90 of 120 plus 9999 gives
            // 120.
            party[m].stats.hp = (short) Math.min(party[m].stats.maxHp, party[m].stats.hp + n);
        }
    }

    /** Restores every member's MP by n, up to the maximum (999 is a full heal). */
    void restoreMp(int n) {
        for (int m = 0; m < 5; m++) {
            party[m].stats.mp = (short) Math.min(party[m].stats.maxMp, party[m].stats.mp + n);
        }
    }

    /** The piece a member wears in equipment kind 0-5, 255 for none. */
    int getEquipId(int m, int kind) {
        // & 0xff makes a stored -1 read as 255.
        return party[m].equipment[kind] & 0xff;
    }

    /** id -1 (or 255) empties the slot. */
    void setEquip(int m, int kind, int id) {
        party[m].equipment[kind] = (byte) id;
    }

    // -- flags: spells learned (owners 0-4) and quest events (owners are quest ids) --

    private static int row(int owner) {
        // Maps an owner to a flag row. Example: owner 3 is row 3, quest 104 row 9, quest 210 row
        // 23, quest 319 row 47; 48 rows in all.
        return owner >= 0 && owner < 5 ? owner : owner >= 100 && owner <= 107 ? owner - 95
                : owner >= 200 && owner <= 214 ? owner - 187 : owner >= 300 && owner <= 319 ? owner - 272 : -1;
    }

    /** Other owners (e.g. event 999) and bits above 79 have no flag: they read false and are not kept. */
    boolean hasFlag(int owner, int bit) {
        int r = row(owner);
        // Example: bit 13 is byte 1, mask 1 << 5.
        return r >= 0 && bit >= 0 && bit < 80 && (flags[r][bit >> 3] & 1 << (bit & 7)) != 0;
    }

    void setFlag(int owner, int bit) {
        int r = row(owner);
        if (r >= 0 && bit >= 0 && bit < 80) {
            flags[r][bit >> 3] |= 1 << (bit & 7);
        }
    }

    void clearFlag(int owner, int bit) {
        int r = row(owner);
        if (r >= 0 && bit >= 0 && bit < 80) {
            flags[r][bit >> 3] &= ~(1 << (bit & 7));
        }
    }

    // -- quests --

    int getCurrentQuest() {
        return currentQuest;
    }

    int getMainQuest() {
        return mainQuest;
    }

    int getSubQuest() {
        return subQuest;
    }

    /** Sets the sub-quest, -1 for none. */
    void setSubQuest(int q) {
        subQuest = q;
    }

    /** Clears a quest's event flags, so a quest taken again plays from its start. */
    void clearQuestFlags(int q) {
        int r = row(q);
        if (r >= 0) {
            // A fresh row: all 80 bits clear.
            flags[r] = new byte[10];
        }
    }

    /** The map slot where the sub-quest's treasure box is placed; the box is picked on its first visit. */
    void setSubQuestStage(int stage) {
        subQuestStage = stage;
        // The box stays -1 until it is picked.
        subQuestBox = -1;
    }

    /** 1 plays the main quest, 2 the sub-quest. */
    void selectQuest(int which) {
        currentQuest = which == 1 ? mainQuest : subQuest;
    }

    boolean isQuestCleared(int q) {
        int r = row(q);
        return r >= 0 && (questState[r] & 1) != 0;
    }

    /** Marks a quest cleared; a cleared main quest is followed by the next one (none after 107). */
    void completeQuest(int q) {
        int r = row(q);
        if (r >= 0) {
            questState[r] |= 1;
        }
        if (q == mainQuest) {
            // Example: clearing 104 makes 105 the main quest; clearing 107 leaves -1.
            mainQuest = q < 107 ? q + 1 : -1;
        }
        if (q == subQuest) {
            subQuest = -1;
        }
    }

    /** Debug key: the current main quest counts as cleared. */
    void completeMainQuest() {
        completeQuest(mainQuest);
    }

    /** The story stage: how many main quests are cleared. */
    int getStoryStage() {
        int n = 0;
        for (int q = 100; q <= 107; q++) {
            n += isQuestCleared(q) ? 1 : 0;
        }
        return n;
    }

    boolean isQuestSeen(int q) {
        int r = row(q);
        return r >= 0 && (questState[r] & 2) != 0;
    }

    /** Marks a quest as seen on the quest board (it is no longer shown as new). */
    void markQuestSeen(int q) {
        int r = row(q);
        if (r >= 0) {
            questState[r] |= 2;
        }
    }

    int getSubQuestStage() {
        return subQuestStage;
    }

    int getSubQuestBox() {
        return subQuestBox;
    }

    void setSubQuestBox(int box) {
        subQuestBox = box;
    }

    /**
     * True while quest 103 is between its events 16 and 17: the field menu may not leave the
     * dungeon, and a lost battle plays event 103/17 (EventScene).
     */
    boolean hasStageUnlock() {
        return currentQuest == 103 && hasFlag(103, 16) && !hasFlag(103, 17);
    }

    /** The item the current quest is after. */
    int getQuestItem() {
        return Game.questTable.getRewardItem(currentQuest);
    }

    /** Starting a quest run: the per-stage map state (visits, chests shown, blocks) and the repel end. */
    void resetState() {
        visitedStages = 0;
        stageChests = new long[16];
        stageChestsOpened = new long[16];
        blocksMoved = new long[16];
        repel = 0;
    }

    // -- map: chests, stages, blocks, abilities, repel --

    boolean isChestOpened(int c) {
        // c >> 3 & 31 keeps the byte index in 0-31, so ids 0-255 each have their own bit and id
        // 256 + n shares n's. Example: chest 13 is byte 1, bit 5.
        return (chestsOpened[c >> 3 & 31] & 1 << (c & 7)) != 0;
    }

    void setChestOpened(int c) {
        chestsOpened[c >> 3 & 31] |= 1 << (c & 7);
    }

    int getChestItem(int c) {
        // Ids past the end of the table wrap around.
        return chestItems[c % chestItems.length] & 0xff;
    }

    int getChestChance(int c) {
        return treasureChances[c % treasureChances.length] & 0xff;
    }

    /** One of the treasure's items, at random. */
    int getTreasureItem(int c) {
        byte[] list = treasureItems[c % treasureItems.length];
        return list[BattleScreen.randomInt(list.length)] & 0xff;
    }

    boolean isStageVisited(int s) {
        // s & 15 keeps the stage within the 16 slots of the bit sets.
        return (visitedStages & 1 << (s & 15)) != 0;
    }

    void onMapLoaded(int s) {
        visitedStages |= 1 << (s & 15);
    }

    boolean hasStageChest(int s, int i) {
        // 1L gives 64 bits per stage; Java takes the shift count mod 64.
        return (stageChests[s & 15] & 1L << i) != 0;
    }

    void registerStageChest(int s, int i) {
        stageChests[s & 15] |= 1L << i;
    }

    boolean isStageChestOpened(int s, int i) {
        return (stageChestsOpened[s & 15] & 1L << i) != 0;
    }

    void setStageChestOpened(int s, int i) {
        stageChestsOpened[s & 15] |= 1L << i;
    }

    boolean isBlockMoved(int s, int i) {
        return (blocksMoved[s & 15] & 1L << i) != 0;
    }

    void setBlockMoved(int s, int i) {
        blocksMoved[s & 15] |= 1L << i;
    }

    boolean hasAbility(int i) {
        return (abilities & 1 << i) != 0;
    }

    void addAbility(int i) {
        abilities |= 1 << i;
    }

    void setRepel(int f) {
        repel = f;
    }

    int getRepel() {
        return repel;
    }

    /** One field step: the repel ends when its steps run out. */
    void tick() {
        // Only the step count in bits 0-13 counts down; the flags stay until it reaches 0, and
        // then the whole value is cleared. Example: 0x4002, 0x4001, then 0. A repel with no steps,
        // such as 0x8000 alone, is never ended here.
        if ((repel & 0x3fff) > 0 && (--repel & 0x3fff) == 0) {
            repel = 0;
        }
    }

    // -- bestiary --

    boolean isUnlocked(int i) {
        return kills[i] > 0;
    }

    void recordKill(int i) {
        kills[i]++;
    }

    /** The number of bestiary entries unlocked. */
    int countUnlocked() {
        int n = 0;
        for (int i = 0; i < kills.length; i++) {
            n += kills[i] > 0 ? 1 : 0;
        }
        return n;
    }

    // -- shops: level 0-2, stock and recipes up to the level --

    int getItemShopLevel() {
        return itemShopLevel;
    }

    int getEquipmentShopLevel() {
        return equipShopLevel;
    }

    boolean isItemShopMaxed() {
        return itemShopLevel >= 2;
    }

    boolean isEquipmentShopMaxed() {
        return equipShopLevel >= 2;
    }

    void upgradeItemShop() {
        itemShopLevel++;
    }

    void upgradeEquipmentShop() {
        equipShopLevel++;
    }

    /** Stocked up to the shop level: an item's kindCode byte and a piece's shopLevel byte give the level that stocks it. */
    boolean isItemForSale(int id) {
        // Ids past the end of the table wrap around.
        return Game.items.entries[id % Game.items.entries.length].kindCode <= itemShopLevel;
    }

    /** The town shop stocks up to its level; the other shop (map group 3) only level 0. */
    boolean canBuyEquipment(int id, boolean town) {
        return Game.equipment.entries[id % Game.equipment.entries.length].shopLevel <= (town ? equipShopLevel : 0);
    }

    /** A recipe is a parts list; its extra byte is the shop level that offers it. */
    boolean hasItemRecipe(int id) {
        return Game.items.getPartCount(id) > 0 && Game.items.getRecipeLevel(id) <= itemShopLevel;
    }

    boolean hasEquipmentRecipe(int id) {
        return Game.equipment.getPartCount(id) > 0 && Game.equipment.getRecipeLevel(id) <= equipShopLevel;
    }

    /** The item forge: the item is made (the caller takes the parts). */
    void craftItem(int id) {
        addItems(id, 1);
    }


    // ---- the UI bank and the sounds ----

    /** The shared UI layout bank (/UI): its frame-module offsets are screen positions. */
    private ImageBank sheet;
    /** Players of the sounds loaded so far, by sound id; sound n is the resource /snd<n>.wav. */
    private javax.microedition.media.Player[] players;

    ImageBank getSheet() {
        if (sheet == null) {
            sheet = new ImageBank();
            sheet.load(BattleScreen.readResourceBytes("/UI"), 0);
        }
        return sheet;
    }

    /** The field's start readies every sound (ids 0-27): initSounds, loadSound for each, finishInit. */
    void initSounds() {
        if (players == null) {
            // 28 slots, one per sound id 0-27.
            players = new javax.microedition.media.Player[28];
        }
    }

    /** Makes the player of sound id ready; without a sound device or the file it stays silent. */
    void loadSound(int id) {
        initSounds();
        // Out-of-range ids and sounds already loaded are left alone.
        if (id < 0 || id >= players.length || players[id] != null) {
            return;
        }
        try {
            javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(
                    new ByteArrayInputStream(BattleScreen.readResourceBytes("/snd" + id + ".wav")), "audio/x-wav");
            // realize and prefetch are done here, so start later only has to play.
            p.realize();
            p.prefetch();
            // Stored only once both steps succeed: after a failure the slot stays null and the
            // next call tries again.
            players[id] = p;
        } catch (Throwable e) {
        }
    }

    /**
     * One sound plays at a time: a new one stops the others, and a call for the sound already
     * playing leaves it playing. Nothing plays while sound is off.
     */
    void playSound(int id, boolean loop) {
        if (!soundOn) {
            return;
        }
        // loadSound comes first: it also creates the players array the check below reads.
        loadSound(id);
        if (id < 0 || id >= players.length || players[id] == null
                || players[id].getState() == javax.microedition.media.Player.STARTED) {
            return;
        }
        // The others stop before this one starts, so one sound plays at a time.
        stopSounds();
        try {
            players[id].setMediaTime(0);
            // A loop count of -1 plays without end.
            players[id].setLoopCount(loop ? -1 : 1);
            players[id].start();
        } catch (Throwable e) {
        }
    }

    void stopSounds() {
        // players is null until the first sound call; then there is nothing to stop.
        for (int i = 0; players != null && i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Throwable e) {
            }
        }
    }

    // ---- field sprites, map buffer and fade ----

    /** The sprites drawn over the field (and over the menus) each frame, in y order. */
    private Sprite[] sprites = new Sprite[64];
    private int spriteCount;
    /** The map buffer Limits draws the tiles into: 11 x 11 tiles of 18 px. */
    private javax.microedition.lcdui.Image mapImage;
    /** Ticks left of the running fade, whether it darkens (out) or clears (in). */
    private int fadeTicks;
    private boolean fadeOut;
    /** The field's view tile state (Limits.getCursorTile) a save resumes with. */
    private int[] cursorTile = new int[4];

    void addSprite(Sprite s) {
        // A sprite already in the list is not added twice.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == s) {
                return;
            }
        }
        if (spriteCount == sprites.length) {
            // Example: the 65th sprite doubles the list from 64 to 128.
            Sprite[] grown = new Sprite[spriteCount * 2];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            sprites = grown;
        }
        sprites[spriteCount++] = s;
    }

    void removeSprite(Sprite s) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] == s) {
                // The rest shift left, keeping their order; the freed last slot is nulled.
                System.arraycopy(sprites, i + 1, sprites, i, --spriteCount - i);
                sprites[spriteCount] = null;
                return;
            }
        }
    }

    void clearSprites() {
        BattleScreen.fill(sprites, 0, spriteCount, null);
        spriteCount = 0;
    }

    /** At the field's start and after a menu closes: the list starts empty and no fade runs. */
    void reset() {
        clearSprites();
        fadeTicks = 0;
        fadeOut = false;
    }

    /** Sorts the list by y, so lower sprites are drawn over higher ones. */
    void prepareSprites() {
        // With no sprites hi is -1 and the sort does nothing.
        Game.sortByY(sprites, 0, spriteCount - 1);
    }

    /**
     * Draws the list shifted by (x, y); inBuffer picks the buffer rect instead of the screen rect
     * for the visibility test (Sprite.drawIfVisible). A still sprite draws only once locked.
     */
    void drawSprites(javax.microedition.lcdui.Graphics g, int x, int y, boolean inBuffer) {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].drawIfVisible(g, x, y, inBuffer);
            sprites[i].unlock();
        }
    }

    /**
     * The frame's sprite pass, between the scenes' two draw passes: in the field the list is
     * shifted by the view (Limits gives 0, 0 while a battle or menu covers it).
     */
    void paintSprites() {
        int[] view = {0, 0};
        if (Limits.instance != null) {
            Limits.instance.getViewOrigin(view);
        }
        prepareSprites();
        drawSprites(Game.graphics, view[0], view[1], false);
    }

    javax.microedition.lcdui.Image getMapImage() {
        if (mapImage == null) {
            // Made once, on first use, at the size of the buffer rect.
            mapImage = javax.microedition.lcdui.Image.createImage(Limits.BUFFER_RECT[2], Limits.BUFFER_RECT[3]);
        }
        return mapImage;
    }

    javax.microedition.lcdui.Graphics getMapGraphics() {
        return getMapImage().getGraphics();
    }

    /** The player's field sprite: /TVC record 3, which also holds the push animations. */
    byte[] getPlayerSpriteBytes() {
        return BattleScreen.extractRecord(BattleScreen.readResourceBytes("/TVC"), 3);
    }

    /** The sounds load at once, so nothing is left to finish. */
    void finishInit() {
    }

    /** Event 999/0, played after a lost battle. */
    byte[] getFallbackEvent() {
        return BattleScreen.readResourceBytes("/evt_999_000.evt");
    }

    /** Event 999/999, played when an event is missing. */
    byte[] getDefaultEvent() {
        return BattleScreen.readResourceBytes("/evt_999_999.evt");
    }

    int[] getCursorTile() {
        return cursorTile;
    }

    /**
     * A warp out of a place (not a dungeon) with stage 1 or 2 leads to map group 1 + B or 1 + C.
     * Nothing in the game sets another place for them, so both lead to group 2, as stages 3 and
     * up do.
     */
    int getGroupB() {
        return 1;
    }

    int getGroupC() {
        return 1;
    }

    /**
     * A script's jump by group (message 10) is taken when this matches: the group of the quest
     * being played, so one event pack shared by several quests can branch per quest.
     */
    int getTargetGroup() {
        return Game.questTable.getGroup(getCurrentQuest());
    }

    /**
     * Starts a fade of the field: out to black or back in. The kinds (0 after a battle, 1 before
     * one, 2 for a map change or transfer) all give the same plain fade of 8 ticks.
     */
    void requestFade(int kind, boolean out) {
        fadeOut = out;
        fadeTicks = 8;
    }

    boolean isPending() {
        return fadeTicks > 0;
    }

    /** The field is black: a fade out has ended. */
    boolean isFadeDone() {
        return fadeOut && fadeTicks == 0;
    }

    /** No fade runs and the field shows: the player may act. */
    boolean isReady() {
        return !fadeOut && fadeTicks == 0;
    }

    /** Once a tick (Limits.update): the fade advances and the field is redrawn under it. */
    void tickFade() {
        if (fadeTicks > 0) {
            fadeTicks--;
            Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
        }
    }

    /** Covers the field from the top, by the part of the fade done. */
    void paintFade(javax.microedition.lcdui.Graphics g) {
        // Example: a fade out with 6 ticks left covers 180 - 135 = 45 px, and at 0 all 180; a fade
        // in starts fully covered and shrinks to 0.
        int h = 180 * fadeTicks / 8;
        if (fadeOut) {
            h = 180 - h;
        }
        if (h > 0) {
            // The clip is set so the whole 180 x 180 field can be covered whatever clip the caller
            // left.
            g.setClip(0, 0, 180, 180);
            g.setColor(0);
            g.fillRect(0, 0, 180, h);
        }
    }

    // ---- field menu screens ----

    /**
     * The field menu's cached screens. A screen built while another is being built (the item list
     * over the category list over the top menu) nests one level deeper, so each level has its own
     * 180 x 180 image and no image is ever drawn onto itself.
     */
    private javax.microedition.lcdui.Image[] screenImages = new javax.microedition.lcdui.Image[3];
    private javax.microedition.lcdui.Graphics[] screenGraphics = new javax.microedition.lcdui.Graphics[3];
    /** Party faces: frame 20 + member, and 25 + member for the alternate face. */
    private ImageBank faces;

    /** The level above the current draw target: 0 while drawing to the screen, k + 1 inside level k. */
    private int screenLevel() {
        // Compares the draw target with each level's Graphics: while drawing inside level k, a new
        // screen goes to level k + 1.
        for (int k = 0; k < screenGraphics.length; k++) {
            if (Game.graphics == screenGraphics[k]) {
                return k + 1;
            }
        }
        return 0;
    }

    /** Starts a cached screen one level above the current draw target and returns its Graphics. */
    javax.microedition.lcdui.Graphics createScreenImage() {
        int k = screenLevel();
        if (screenImages[k] == null) {
            screenImages[k] = javax.microedition.lcdui.Image.createImage(180, 180);
        }
        // The Graphics is kept so screenLevel finds this level while it is the draw target.
        return screenGraphics[k] = screenImages[k].getGraphics();
    }

    /** The cached screen one level above the current draw target: the one just built there. */
    javax.microedition.lcdui.Image getScreenImage() {
        return screenImages[screenLevel()];
    }

    /**
     * Member m's sprite bank if a battle has loaded and kept it (loadSheet), else null; then the
     * formation screen and the records list read /Char<m> themselves.
     */
    ImageBank getLoadedBank(int m) {
        return battleSheets[m];
    }

    /** The faces bank, /MP record 0, read once. */
    ImageBank getSpriteBank() {
        if (faces == null) {
            faces = new ImageBank();
            faces.load(BattleScreen.extractRecord(BattleScreen.readResourceBytes("/MP"), 0), 0);
        }
        return faces;
    }

    // ---- battle sheets ----

    /** The members' battle sheets (/Char<m>), read by the first battle that needs them and kept. */
    private ImageBank[] battleSheets = new ImageBank[5];

    ImageBank loadSheet(int m) {
        if (battleSheets[m] == null) {
            // resourceName is shared: its digit is set just before the name is made. Example: m 3
            // reads "/Char3".
            Game.resourceName[5] = (char) ('0' + m);
            battleSheets[m] = new ImageBank();
            battleSheets[m].load(BattleScreen.readResourceBytes(new String(Game.resourceName)), 0);
        }
        return battleSheets[m];
    }

}
