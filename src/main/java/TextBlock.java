class TextBlock {
    char[] text;
    short xOffset;
    short yOffset;
    /**
     * widths holds five entries; the remaining bytes are layout settings.
     */
    byte[] widths = new byte[5];
    byte fontSize;
    byte lineSpacing;
    byte rowCount;
    byte colCount;
    byte alignment;
    byte style;
    byte color;
    byte shadow;
    byte outline;
    char[] glyphs;
    byte tag;
    byte mode;
    byte flagL;
    byte extra;
}
