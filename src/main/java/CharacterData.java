public final class CharacterData {
    /**
     * Character record; equipSlots and items each hold three entries.
     */
    short serial;
    byte kind;
    char[] title;
    byte level;
    byte rank;
    byte[] equipSlots = new byte[3];
    byte tier;
    short maxHp;
    short maxMp;
    byte speed;
    byte[] items = new byte[3];
    byte weight;
    byte element;
    short exp;
    Listener stats = new Listener();

    CharacterData() {}
}
