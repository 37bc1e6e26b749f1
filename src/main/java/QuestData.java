/**
 * Parses a packed quest table into TileHeader records and answers lookups by quest id: names,
 * descriptions, reward item, level range, map slots and whether a quest can be offered. Most
 * queries go through a linear search on questId and return a default when the id is absent. Map
 * slots tie a quest to chapter and stage pairs, which fillMapInfo and findMapIndex turn into and
 * back from one stage number using stageThresholds. load must run before any query, since quests
 * is null until then.
 */
public final class QuestData {

    /**
     * First stage number of each chapter, indexed by chapter. A stage number is the chapter's
     * threshold plus the stage within it, so chapter 2, stage 3 is 14 + 3 = 17.
     */
    private static final int[] stageThresholds = {
        1, 10, 14, 22, 28, 34, 40, 46, 54
    };
    public TileHeader[] quests;
    /**
     * Shared by load and pickMapIndex as temporary storage, with one entry per bit of the slot
     * mask byte. Its contents only mean something within one call.
     */
    private static int[] scratch = new int[8];
    /**
     * When set, isAvailable and isReachable return true without any check.
     */
    public static boolean unlockAll = false;

    QuestData() {
    }

    /**
     * Reads a 2-byte count and then that many variable-length records laid back to back. Fields
     * are read unsigned but stored in signed byte and short fields, so a stored byte above 127
     * reads back negative.
     */
    public final void load(byte[] data, int offset) {
        int questCount = BattleScreen.readShort(data, offset);
        offset += 2;

        quests = new TileHeader[questCount];
        for (int i = 0; i < questCount; i++) {
            TileHeader quest = new TileHeader();
            quests[i] = quest;

            int pos = offset;

            // The quest's header
            quest.questId = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            quest.flags = (byte) BattleScreen.readUByte(data, pos++);
            quest.width = (byte) BattleScreen.readUByte(data, pos++);
            quest.height = (byte) BattleScreen.readUByte(data, pos++);
            quest.itemKind = (byte) BattleScreen.readUByte(data, pos++);
            quest.itemId = (byte) BattleScreen.readUByte(data, pos++);
            quest.frameCount = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            quest.duration = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            quest.loopStart = (byte) BattleScreen.readUByte(data, pos++);
            quest.loopEnd = (byte) BattleScreen.readUByte(data, pos++);
            quest.type = (byte) BattleScreen.readUByte(data, pos++);
            quest.layer = (byte) BattleScreen.readUByte(data, pos++);

            // The slot mask
            int mask = BattleScreen.readUByte(data, pos++);
            int bitCount = 0;
            int maxBit = 0;
            for (int b = 0; b < 8; b++) {
                if ((mask & (1 << b)) != 0) {
                    scratch[bitCount++] = b;
                    maxBit = b;
                }
            }
            // Sized by the highest set bit, not by the bit count, so a zero mask still gives one
            // all-zero row.
            quest.maps = new byte[maxBit + 1][3];
            for (int k = 0; k < bitCount; k++) {
                quest.maps[scratch[k]][0] = (byte) BattleScreen.readUByte(data, pos++);
                quest.maps[scratch[k]][1] = (byte) BattleScreen.readUByte(data, pos++);
                quest.maps[scratch[k]][2] = (byte) BattleScreen.readUByte(data, pos++);
            }

            // The quest's name
            int nameLen = BattleScreen.readUByte(data, pos++);
            quest.name = new char[nameLen];
            for (int k = 0; k < nameLen; k++) {
                quest.name[k] = (char) BattleScreen.readShort(data, pos);
                pos += 2;
            }

            // The quest's description, in three parts
            quest.descParts = new char[3][];
            int len0 = BattleScreen.readUByte(data, pos++);
            quest.descParts[0] = new char[len0];
            for (int k = 0; k < len0; k++) {
                quest.descParts[0][k] = (char) BattleScreen.readShort(data, pos);
                pos += 2;
            }
            int len1 = BattleScreen.readUByte(data, pos++);
            quest.descParts[1] = new char[len1];
            for (int k = 0; k < len1; k++) {
                quest.descParts[1][k] = (char) BattleScreen.readShort(data, pos);
                pos += 2;
            }
            int len2 = BattleScreen.readUByte(data, pos++);
            quest.descParts[2] = new char[len2];
            for (int k = 0; k < len2; k++) {
                quest.descParts[2][k] = (char) BattleScreen.readShort(data, pos);
                pos += 2;
            }

            // The next record starts where this one ended.
            offset = pos;
        }
    }

    /**
     * With duplicate ids the first match wins.
     */
    private int indexOfQuest(int questId) {
        for (int i = 0; i < quests.length; i++) {
            if (quests[i].questId == questId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects the slots whose chapter byte is nonzero and picks one through
     * BattleScreen.randomInt(count). Rows left all zero by the mask are never chosen, and neither
     * is a slot whose chapter is 0. An unknown id gives 0.
     */
    public final int pickMapIndex(int questId) {
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            int count = 0;
            for (int i = 0; i < quests[idx].maps.length; i++) {
                if (quests[idx].maps[i][0] != 0) {
                    scratch[count++] = i;
                }
            }
            return scratch[BattleScreen.randomInt(count)];
        }
        return 0;
    }

    /**
     * Writes the slot's stage number to out[0] and its third byte to out[1]. Both stay 0 for an
     * unknown id or an out-of-range mapIndex. out needs at least two elements.
     */
    public final void fillMapInfo(int questId, int mapIndex, int[] out) {
        out[1] = 0;
        out[0] = 0;
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            if (mapIndex >= quests[idx].maps.length) {
                System.out.println("!!Warning1!!:getMapofQuest q = "
                        + questId + ",idx = " + mapIndex);
                return;
            } else if (quests[idx].maps[mapIndex] == null) {
                System.out.println("!!Warning2!!:getMapofQuest q = "
                        + questId + ",idx = " + mapIndex);
                return;
            } else {
                int chapter = quests[idx].maps[mapIndex][0] & 0xff;
                int stageInChapter = quests[idx].maps[mapIndex][1] & 0xff;
                int waveCount = quests[idx].maps[mapIndex][2] & 0xff;
                out[1] = waveCount;
                // With chapter 2 and stage 3 this gives 14 + 3 = 17.
                out[0] = stageThresholds[chapter] + stageInChapter;
            }
        } else {
            System.out.println("!!Error: Unknown!!");
        }
    }

    /**
     * Inverse of fillMapInfo: it finds the highest chapter whose threshold is at most
     * chapterStage, subtracts that threshold, and looks for the slot with that chapter and stage.
     * For 17 the downward scan stops at threshold 14, chapter 2, giving stage 3. Values below 1
     * match no chapter. Any unmatched case prints hlp in a warning and returns 0, which the caller
     * can't tell apart from a real slot 0.
     */
    public final int findMapIndex(int questId, int chapterStage, int hlp) {
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            int chapter = stageThresholds.length - 1;
            boolean found = false;
            while (chapter >= 0) {
                if (chapterStage >= stageThresholds[chapter]) {
                    found = true;
                    break;
                }
                chapter--;
            }
            if (found) {
                int stageId = chapterStage - stageThresholds[chapter];
                for (int i = 0; i < quests[idx].maps.length; i++) {
                    if (quests[idx].maps[i] != null
                            && (quests[idx].maps[i][0] & 0xff) == chapter
                            && (quests[idx].maps[i][1] & 0xff) == stageId) {
                        return i;
                    }
                }
            }
        }
        System.out.println("WARNING(getMapIndexNumber):qst=" + questId + ",mapNo=" + chapterStage + ",hlp=" + hlp);
        return 0;
    }

    /**
     * Returns 133 for level 54 and above and one less for each lower chapter, down to 126 for
     * levels 10 to 13. Index 0 is never tested, so levels under 10 get 124 for level 3 and 125
     * otherwise. For level 30, the first threshold met is 28 at index 4, giving 129.
     */
    public static int getLevelIcon(int level) {
        int base = 133;
        int idx = stageThresholds.length - 1;
        while (idx > 0) {
            if (level >= stageThresholds[idx]) {
                return base;
            }
            idx--;
            base--;
        }
        if (level == 3) {
            return 124;
        }
        return 125;
    }

    /**
     * Maps chapters the same way as getLevelIcon. Below 10, level 1 gives 120, level 2 gives 123,
     * and every other level gives 122.
     */
    public static int getLevelIconAlt(int level) {
        int base = 133;
        int idx = stageThresholds.length - 1;
        while (idx > 0) {
            if (level >= stageThresholds[idx]) {
                return base;
            }
            idx--;
            base--;
        }
        if (1 <= level && level < 2) {
            return 120;
        } else if (2 <= level && level < 3) {
            return 123;
        } else if (3 <= level && level < 1) {
            return 124;
        } else if (1 <= level && level < 1) {
            return 121;
        } else {
            return 122;
        }
    }

    /**
     * Returns the stored array itself, or null for an unknown id.
     */
    public final char[] getName(int questId) {
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            return quests[idx].name;
        }
        return null;
    }

    /**
     * Builds a new array on each call, or returns null for an unknown id.
     */
    public final char[] getDesc(int questId) {
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            int len0 = quests[idx].descParts[0].length;
            int len1 = quests[idx].descParts[1].length;
            int len2 = quests[idx].descParts[2].length;
            // The three parts are joined with no separator between them.
            char[] result = new char[len0 + len1 + len2];
            System.arraycopy(quests[idx].descParts[0], 0, result, 0, len0);
            System.arraycopy(quests[idx].descParts[1], 0, result, len0, len1);
            System.arraycopy(quests[idx].descParts[2], 0, result, len0 + len1, len2);
            return result;
        }
        return null;
    }

    /** The UI page of the quest's area name (126-133). */
    public final int getIcon(int questId) {
        // A flags value of 1 gives 126 and 8 gives 133; an unknown id also gives 126.
        int idx = indexOfQuest(questId);
        return idx >= 0 ? 126 + quests[idx].flags - 1 : 126;
    }

    /**
     * Returns the signed width byte, or 0 for an unknown id.
     */
    public final int getGroup(int questId) {
        int idx = indexOfQuest(questId);
        return idx >= 0 ? quests[idx].width : 0;
    }

    /** 1 a quest done once, 2 a treasure-box quest (Limits). */
    public final int getQuestType(int questId) {
        int idx = indexOfQuest(questId);
        return idx >= 0 ? quests[idx].height : 0;
    }

    /**
     * itemKind selects the table, with 0 meaning items and 1 meaning equipment. itemId is the unsigned
     * index into that table. Any other selector gives null.
     */
    public final char[] getNote(int questId) {
        // The table index is masked to 0-255 because itemId is stored as a signed byte.
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            if (quests[idx].itemKind == 255) {
                return null;
            } else if (quests[idx].itemKind == 0) {
                return Game.items.getName(quests[idx].itemId & 0xff);
            } else if (quests[idx].itemKind == 1) {
                return Game.equipment.getName(quests[idx].itemId & 0xff);
            }
        }
        return null;
    }

    /** The quest's item (the table-0 index): the sub-quest box gives it. */
    public final int getRewardItem(int questId) {
        // Both selectors return the same masked itemId, so this value alone doesn't tell which
        // table it indexes. The result is -1 for an unknown id or any other selector.
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            if (quests[idx].itemKind == 255) {
                return -1;
            } else if (quests[idx].itemKind == 0) {
                return quests[idx].itemId & 0xff;
            } else if (quests[idx].itemKind == 1) {
                return quests[idx].itemId & 0xff;
            }
        }
        return -1;
    }

    /** The level range shown after "Lv": from getMinLevel, to getMaxLevel when above 0. */
    public final int getMinLevel(int questId) {
        int idx = indexOfQuest(questId);
        return idx >= 0 ? quests[idx].type : 1;
    }

    /**
     * Returns the signed layer byte, or 1 when the id is absent.
     */
    public final int getMaxLevel(int questId) {
        int idx = indexOfQuest(questId);
        return idx >= 0 ? quests[idx].layer : 1;
    }

    /** The event that plays when the quest's goal (a type-12 object, the sub-quest box) is met. */
    public final int getGoalEvent(int questId) {
        // Returns loopEnd, or 0 for an unknown id.
        int idx = indexOfQuest(questId);
        return idx >= 0 ? quests[idx].loopEnd : 0;
    }

    public final int count() {
        return quests.length;
    }

    /**
     * index runs from 0 to count() - 1, the same positions isAvailable takes.
     */
    public final int idAt(int index) {
        return quests[index].questId;
    }

    /**
     * Takes a list position, not a quest id. A negative stageLimit (frameCount) or requiredQuest
     * (duration) turns off that check, and a zero loopStart skips the isInParty(4) requirement.
     */
    public final boolean isAvailable(int index) {
        if (unlockAll) {
            return true;
        }
        int questId = quests[index].questId;
        int group = quests[index].height;
        // Quests with height 1 are hidden once their own quest is cleared.
        if (group == 1 && Game.session.isQuestCleared(questId)) {
            return false;
        }
        int stageLimit = quests[index].frameCount;
        int requiredQuest = quests[index].duration;
        int needsMember4 = quests[index].loopStart;
        // When getStoryStage returns a negative value, the stage limit is not applied.
        int storyStage = Game.session.getStoryStage();
        // The quest closes once the story stage has reached stageLimit.
        if (stageLimit >= 0 && storyStage >= 0 && storyStage >= stageLimit) {
            return false;
        }
        // requiredQuest is used as a quest id for isQuestCleared.
        if (requiredQuest >= 0 && !Game.session.isQuestCleared(requiredQuest)) {
            return false;
        }
        if (needsMember4 != 0 && !Game.session.isInParty(4)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the same three checks as isAvailable, but finds the quest by id instead of position and
     * does not hide cleared height-1 quests. An unknown id gives false unless unlockAll is set.
     */
    public final boolean isReachable(int questId) {
        if (unlockAll) {
            return true;
        }
        int idx = indexOfQuest(questId);
        if (idx >= 0) {
            int stageLimit = quests[idx].frameCount;
            int requiredQuest = quests[idx].duration;
            int needsMember4 = quests[idx].loopStart;
            int storyStage = Game.session.getStoryStage();
            if (stageLimit >= 0 && storyStage >= 0 && storyStage >= stageLimit) {
                return false;
            }
            if (requiredQuest >= 0 && !Game.session.isQuestCleared(requiredQuest)) {
                return false;
            }
            if (needsMember4 != 0 && !Game.session.isInParty(4)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
