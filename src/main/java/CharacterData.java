public final class CharacterData {
    /**
     * An enemy record (BoardState.loadRecords); actions and drops each hold three entries.
     */
    short serial;
    byte kind;
    char[] title;
    byte level;
    byte rank;
    byte[] actions = new byte[3];
    byte value;
    short gold;
    short dropItem;
    byte category;
    byte[] drops = new byte[3];
    byte weaknesses;
    byte element;
    short exp;
    Listener stats = new Listener();

    CharacterData() {}
}
