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
     * values and seven more bytes. pos advances past each record so the next one starts right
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
            int value1 = BattleScreen.readByte(data, next++);
            int value2 = BattleScreen.readByte(data, next++);
            entry.nameLength = (byte) value1;
            entry.name = new char[value2];
            for (int j = 0; j < value2; j++) {
                entry.name[j] = BattleScreen.readChar(data, next);
                next += 2;
            }
            int value3 = BattleScreen.readByte(data, next++);
            entry.inflictType = (byte) value3;
            int value4 = BattleScreen.readByte(data, next++);
            entry.power = (byte) value4;
            int value5 = BattleScreen.readByte(data, next++);
            entry.targetPattern = (byte) value5;
            int value6 = BattleScreen.readShort(data, next);
            next += 2;
            entry.costPrimary = (short) value6;
            int value7 = BattleScreen.readShort(data, next);
            next += 2;
            entry.costSecondary = (short) value7;
            int value8 = BattleScreen.readByte(data, next++);
            entry.effectChance = (byte) value8;
            int value9 = BattleScreen.readByte(data, next++);
            entry.effectType = (byte) value9;
            int value10 = BattleScreen.readByte(data, next++);
            entry.effectDuration = (byte) value10;
            value10 = BattleScreen.readByte(data, next++);
            entry.spreadMode = (byte) value10;
            int value11 = BattleScreen.readByte(data, next++);
            entry.statToReduce = (byte) value11;
            int value12 = BattleScreen.readByte(data, next++);
            entry.guardDamageRatio = (byte) value12;
            int value13 = BattleScreen.readByte(data, next++);
            entry.concentration = (byte) value13;
            int value14 = BattleScreen.readByte(data, next++);
            entry.extraByte = (byte) value14;
            int value15 = BattleScreen.readByte(data, next++);
            entry.lastByte = (byte) value15;
            pos = next;
        }
    }

    /**
     * Fills slots 0 to 2 by matching program bytes against each entry's key, compared as unsigned;
     * any unmatched slot, and always slot 3, falls back to entries[0], so loadTable must run first
     * with at least one entry.
     */
    Combatant(int i, byte[] program) {
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < entries.length; k++) {
                if ((entries[k].nameLength & 255) == (program[j] & 255)) {
                    slots[j] = entries[k];
                    break;
                }
            }
            if (slots[j] == null) {
                slots[j] = entries[0];
            }
        }
        slots[3] = entries[0];
        actorId = i;
    }

    final void release() {
        slots = null;
    }

    public final SkillEntry getActive() {
        return slots[activeIndex];
    }

    /** The name of the action whose key is key (WorldMapScreen's records list); entry 0's if none. */
    static char[] getSkillName(int key) {
        for (int k = 0; k < entries.length; k++) {
            if ((entries[k].nameLength & 255) == key) {
                return entries[k].name;
            }
        }
        return entries[0].name;
    }

    /** BoardState's and Font2's names for getActive, pickRandomSlot and chooseTarget. */
    public final SkillEntry getAction() {
        return getActive();
    }

    public final SkillEntry getRecord() {
        return getActive();
    }

    public final void chooseAction() {
        pickRandomSlot();
    }

    public final void chooseTargets(EntitySlots context) {
        chooseTarget(context);
    }

    public final void pickRandomSlot() {
        int i = BattleScreen.getEnemyParty().getClassIndex(actorId);
        int r = BattleScreen.randomInt(100);
        int cum = 0;
        for (int j = 0; j < ROLL_WEIGHTS[i].length; j++) {
            cum += ROLL_WEIGHTS[i][j];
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
        if (BattleScreen.getEnemyParty().getHp(actorId) < slots[activeIndex].getBeta() || BattleScreen.getEnemyParty().isFrozen(actorId) || BattleScreen.getEnemyParty().isBoss(actorId)) {
            // Fall back to the first slot of kind 4, or slot 0 if none exists
            int found = 0;
            for (int k = 0; k < 4; k++) {
                if (slots[k].getGamma() == 4) {
                    found = k;
                    break;
                }
            }
            activeIndex = found;
        }
    }

    public final void chooseTarget(EntitySlots context) {
        BoardState enemies = BattleScreen.getEnemyParty();
        BoardState players = BattleScreen.getPlayerParty();
        int targetPattern = slots[activeIndex].getIota();
        int classId = BattleScreen.getEnemyParty().getClassIndex(actorId);
        switch (targetPattern) {
            // Picks one available player weighted by the class row. If all three are unavailable
            // the total is 0 and nothing gets marked.
            case 0, 7, 8 -> {
                int total = 0;
                for (int i = 0; i < 3; i++) {
                    if (!players.isUnavailable(i)) {
                        total += TARGET_WEIGHTS[classId][i];
                    }
                }
                int rand = BattleScreen.randomInt(total);
                int accum = 0;
                for (int i = 0; i < 3; i++) {
                    if (!players.isUnavailable(i)) {
                        accum += TARGET_WEIGHTS[classId][i];
                        if (rand < accum) {
                            context.isHit[i] = true;
                            break;
                        }
                    }
                }
            }
            case 3 -> {
                int target = BattleScreen.getEnemyActor();
                context.isHit[target] = true;
            }
            // Marks every available player.
            case 4, 10 -> {
                for (int i = 0; i < 3; i++) {
                    if (!players.isUnavailable(i)) {
                        context.isHit[i] = true;
                    }
                }
            }
            // Marks every available member of the enemy party, which can be more than three.
            case 6 -> {
                for (int i = 0; i < enemies.getSize(); i++) {
                    if (!enemies.isUnavailable(i)) {
                        context.isHit[i] = true;
                    }
                }
            }
        }
    }
}
