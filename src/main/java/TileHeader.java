public final class TileHeader {
    /**
     * One quest record (QuestData): maps holds chapter, stage and wave count per map slot, and
     * descParts the three parts of the description.
     */
    short questId;
    short frameCount;
    short duration;
    byte flags;
    byte width;
    byte height;
    byte itemKind;
    byte itemId;
    byte loopStart;
    byte loopEnd;
    byte type;
    byte layer;
    byte[][] maps;
    char[] name;
    char[][] descParts;
}
