public final class Combatant {

    private static SkillEntry[] entries;
    private int activeIndex;
    private SkillEntry[] slots = new SkillEntry[4];
    private int actorId;
    // Percentage weights per class index
    private static final int[][] ROLL_WEIGHTS = {
        {80, 10, 10},
        {50, 30, 20},
        {40, 30, 30}
    };
    private static final int[][] TARGET_WEIGHTS = {
        {60, 30, 10},
        {40, 40, 20},
        {25, 25, 50}
    };

    /**
     * Reads a count as a 2-byte value, then that many variable-length records: a 1-byte key, a
     * 1-byte character count and that many 2-byte chars, followed by three bytes, two 2-byte
     * values and nine more bytes. pos advances past each record so the next one starts right
     * after it.
     */
    public static void loadTable(byte[] data, int offset) {
        int pos = offset;
        int entryCount = BattleScreen.readShort(data, pos);
        pos += 2;
        entries = new SkillEntry[entryCount];
        for (int i = 0; i < entryCount; i++) {
            SkillEntry entry = new SkillEntry();
            entries[i] = entry;
            int next = pos;
            entry.key = (byte) BattleScreen.readByte(data, next++);
            int nameLength = BattleScreen.readByte(data, next++);
            entry.name = new char[nameLength];
            for (int j = 0; j < nameLength; j++) {
                entry.name[j] = BattleScreen.readChar(data, next);
                next += 2;
            }
            entry.fallbackHp = (byte) BattleScreen.readByte(data, next++);
            entry.targetType = (byte) BattleScreen.readByte(data, next++);
            entry.mpCost = (byte) BattleScreen.readByte(data, next++);
            entry.minAmount = (short) BattleScreen.readShort(data, next);
            next += 2;
            entry.maxAmount = (short) BattleScreen.readShort(data, next);
            next += 2;
            entry.effectChance = (byte) BattleScreen.readByte(data, next++);
            entry.effectType = (byte) BattleScreen.readByte(data, next++);
            entry.targetMode = (byte) BattleScreen.readByte(data, next++);
            entry.effectSheet = (byte) BattleScreen.readByte(data, next++);
            entry.effectAnim = (byte) BattleScreen.readByte(data, next++);
            entry.effectMode = (byte) BattleScreen.readByte(data, next++);
            entry.effectTileAttr = (byte) BattleScreen.readByte(data, next++);
            entry.element = (byte) BattleScreen.readByte(data, next++);
            entry.animation = (byte) BattleScreen.readByte(data, next++);
            pos = next;
        }
    }

    /**
     * Fills slots 0 to 2 by matching the action keys against each entry's key, compared as unsigned;
     * any unmatched slot, and always slot 3, falls back to entries[0], so loadTable must run first
     * with at least one entry.
     */
    Combatant(int actorId, byte[] actionKeys) {
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < entries.length; k++) {
                if ((entries[k].key & 255) == (actionKeys[j] & 255)) {
                    slots[j] = entries[k];
                    break;
                }
            }
            if (slots[j] == null) {
                slots[j] = entries[0];
            }
        }
        slots[3] = entries[0];
        this.actorId = actorId;
    }

    final void release() {
        slots = null;
    }

    public final SkillEntry getAction() {
        return slots[activeIndex];
    }

    /** The name of the action whose key is key (WorldMapScreen's records list); entry 0's if none. */
    static char[] getSkillName(int key) {
        for (int k = 0; k < entries.length; k++) {
            if ((entries[k].key & 255) == key) {
                return entries[k].name;
            }
        }
        return entries[0].name;
    }

    public final void chooseAction() {
        int classIndex = BattleScreen.getEnemyParty().getClassIndex(actorId);
        int r = BattleScreen.randomInt(100);
        int cum = 0;
        for (int j = 0; j < ROLL_WEIGHTS[classIndex].length; j++) {
            cum += ROLL_WEIGHTS[classIndex][j];
            // r ranges from 0 to 99 and the weights of each row sum to 100, so the loop always
            // assigns an index. With weights 80, 10, 10 a roll of 0 to 79 picks slot 0, as many
            // values as its weight.
            if (r < cum) {
                activeIndex = j;
                break;
            }
        }
        // When HP is below the chosen skill's threshold, or the actor is frozen or a boss, the
        // roll is overridden.
        if (BattleScreen.getEnemyParty().getHp(actorId) < slots[activeIndex].getFallbackHp() || BattleScreen.getEnemyParty().isFrozen(actorId) || BattleScreen.getEnemyParty().isBoss(actorId)) {
            // Fall back to the first slot of kind 4, or slot 0 if none exists
            int found = 0;
            for (int k = 0; k < 4; k++) {
                if (slots[k].getTargetType() == 4) {
                    found = k;
                    break;
                }
            }
            activeIndex = found;
        }
    }

    public final void chooseTargets(EntitySlots context) {
        BoardState enemies = BattleScreen.getEnemyParty();
        BoardState players = BattleScreen.getPlayerParty();
        int targetMode = slots[activeIndex].getTargetMode();
        int classId = BattleScreen.getEnemyParty().getClassIndex(actorId);
        switch (targetMode) {
            // Picks one available player weighted by the class row. If all three are unavailable
            // the total is 0 and nothing gets marked.
            case 0, 7, 8 -> {
                int total = 0;
                for (int i = 0; i < 3; i++) {
                    if (!players.isDead(i)) {
                        total += TARGET_WEIGHTS[classId][i];
                    }
                }
                int rand = BattleScreen.randomInt(total);
                int accum = 0;
                for (int i = 0; i < 3; i++) {
                    if (!players.isDead(i)) {
                        accum += TARGET_WEIGHTS[classId][i];
                        if (rand < accum) {
                            context.selected[i] = true;
                            break;
                        }
                    }
                }
            }
            case 3 -> {
                int target = BattleScreen.getEnemyActor();
                context.selected[target] = true;
            }
            // Marks every available player.
            case 4, 10 -> {
                for (int i = 0; i < 3; i++) {
                    if (!players.isDead(i)) {
                        context.selected[i] = true;
                    }
                }
            }
            // Marks every available member of the enemy party, which can be more than three.
            case 6 -> {
                for (int i = 0; i < enemies.getUnitCount(); i++) {
                    if (!enemies.isDead(i)) {
                        context.selected[i] = true;
                    }
                }
            }
        }
    }
}
