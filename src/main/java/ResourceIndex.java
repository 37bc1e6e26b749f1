/**
 * Holds one level's event pack in memory and finds entries in it by name or by record key.
 * loadLevel maps a level id to its pack and reads the whole file, then buildIndex records where
 * each entry's name and data block start; loadEntry and findRecord search those offsets. All state
 * is static, so only one pack is held at a time, and both lookups expect loadLevel to have run
 * first.
 */
public final class ResourceIndex {

    /**
     * 0 means nothing is loaded; loadLevel only stores ids of 100 or more.
     */
    private static  int currentId;
    private static  int entryCount;
    private static  byte[] data;
    private static  int[] offsets;
    private static  int[] keyOffsets;
    /**
     * The last three characters are overwritten with the pack id's decimal digits.
     */
    private static  char[] namePattern = {
        '/', 'e', 'v', '_', '0', '0', '0'
    };

    /**
     * Writes id and subId as three decimal digits each into the shared EventScene.eventFileName.
     * It then compares each entry's name bytes with that name from its second character on, and
     * copies the first match's payload, sized by its 4-byte length, into a new array; the result
     * is null when nothing matches. Only the last three digits are kept, so id 1012 is written as
     * 012.
     */
    static byte[] loadEntry(int id, int subId) {
        EventScene.eventFileName[5] = (char)(48 + (id / 100) % 10);
        EventScene.eventFileName[6] = (char)(48 + (id / 10) % 10);
        EventScene.eventFileName[7] = (char)(48 + id % 10);
        EventScene.eventFileName[9] = (char)(48 + (subId / 100) % 10);
        EventScene.eventFileName[10] = (char)(48 + (subId / 10) % 10);
        EventScene.eventFileName[11] = (char)(48 + subId % 10);
        int idx = -1;
        for (int i = 0; i < entryCount; i++) {
            // Skips the entry's 2-byte name length.
            int p = keyOffsets[i] + 2;
            boolean match = true;
            for (int j = 0; j < EventScene.eventFileName.length - 1; j++) {
                if (data[p + j] != EventScene.eventFileName[j + 1]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            return null;
        }
        byte[] result = new byte[BattleScreen.readInt(data, offsets[idx])];
        System.arraycopy(data, offsets[idx] + 4, result, 0, result.length);
        return result;
    }

    /**
     * Searches only entries whose second name byte is 104. Each such block holds a count byte,
     * then records made of an id byte, a size byte and size times 10 bytes. On a match, out[0] is
     * the size and out[1] the offset of the record bytes within the returned whole pack buffer.
     * Otherwise out[0] is 0 and null is returned.
     */
    static byte[] findRecord(int key, int[] out) {
        out[0] = 0;
        for (int i = 0; i < entryCount; i++) {
            byte nodeType = data[keyOffsets[i] + 3];
            if (nodeType == 104) {
                int p = offsets[i] + 4;
                int count = data[p++] & 0xff;
                for (int j = 0; j < count; j++) {
                    int id = data[p++] & 0xff;
                    int recordSize = data[p++] & 0xff;
                    if (id == key) {
                        out[0] = recordSize;
                        out[1] = p;
                        return data;
                    }
                    p += recordSize * 10;
                }
            }
        }
        return null;
    }

    /**
     * A pack is a count byte, then every name (2-byte length plus bytes), then every data block
     * (4-byte length plus bytes). All names must be walked before the first block's offset is
     * known.
     */
    private  static void buildIndex() {
        int pos = 0;
        entryCount = BattleScreen.readUByte(data, pos++);
        keyOffsets = new int[entryCount];
        offsets = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            keyOffsets[i] = pos;
            short nameLen = (short)BattleScreen.readUShort(data, pos);
            pos += 2 + nameLen;
        }
        for (int i = 0; i < entryCount; i++) {
            offsets[i] = pos;
            pos += 4 + BattleScreen.readInt(data, pos);
        }
    }

    /**
     * Several ids share one pack: 100-101 use 100, 102-105 use 102, 106-107 use 106, 200-214 use
     * 200 and 300-319 use 300. For example, 104 loads "/ev_102". Ids under 100 load nothing, and
     * every path returns true.
     */
    static boolean loadLevel(int id) {
        if (id >= 100) {
            id = (id <= 101) ? 100
                    : ((id <= 105) ? 102
                    : ((id <= 107) ? 106
                    : ((200 <= id && id <= 214) ? 200
                    : ((300 <= id && id <= 319) ? 300
                    : id))));

            // Skips reading when the mapped pack is already current.
            if (currentId == id) {
                return true;
            } else {
                // Clears the previous pack and its offsets before the new file is read.
                reset();

                namePattern[4] = (char)(48 + (id / 100) % 10);
                namePattern[5] = (char)(48 + (id / 10) % 10);
                namePattern[6] = (char)(48 + id % 10);
                String name = new String(namePattern);
                System.out.println("name=" + name);

                data = BattleScreen.readResourceBytes(name);
                buildIndex();
                currentId = id;
                // Entry 999 of the pack holds the level's dialogue pages (a TextUtil page table);
                // the dialogue box loads them when it next shows text (Monster.loadDialogue).
                Monster.setPendingData(loadEntry(id, 999), null);
                return true;
            }
        }
        return true;
    }

    static void reset() {
        currentId = 0;
        entryCount = 0;
        data = null;
        offsets = null;
        keyOffsets = null;
    }
}
