class TextBlock {
    char[] name;
    short minAmount;
    short maxAmount;
    /**
     * learnLevels holds the level at which each of the five members learns the spell.
     */
    byte[] learnLevels = new byte[5];
    byte mpCost;
    byte flags;
    byte category;
    byte kind;
    byte effect;
    byte castStyle;
    byte visual;
    byte chance;
    byte targetType;
    char[] description;
    byte animSheet;
    byte animFrame;
    byte animMode;
    byte animAttr;
}
