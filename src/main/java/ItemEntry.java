/**
 * One parsed record. Items and equipment fill different subsets of these fields.
 */
final class ItemEntry {
    char[] name;
    byte flags;
    short base;
    short value;
    byte category;
    byte kindCode;
    short spriteFrame;
    short spriteAlt;
    byte effectType;
    byte effectA;
    byte effectB;
    byte effectC;
    byte weight;
    char[] description;
    byte extra;
    byte[] extraData;
    byte statA;
    byte statB;
    byte statC;
    byte statD;
    byte statA2;
    byte statB2;
    byte statC2;
    byte statE;
    byte statF;
    byte statG;
}
