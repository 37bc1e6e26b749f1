public final class TileHeader {
    /**
     * Per-tile header record; frames and labels are nested arrays.
     */
    short tileId;
    short frameCount;
    short duration;
    byte flags;
    byte width;
    byte height;
    byte offsetX;
    byte offsetY;
    byte loopStart;
    byte loopEnd;
    byte type;
    byte layer;
    byte[][] frames;
    char[] name;
    char[][] labels;
}
