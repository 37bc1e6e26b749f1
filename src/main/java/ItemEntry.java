/**
 * Holds one record: ItemTable fills the consumable fields in mode 0 or the equipment fields in
 * mode 1, and the fields of the other mode stay zero.
 */
final class ItemEntry {
    char[] name;
    byte flags;
    short sellPrice;
    short price;
    byte category;
    byte kindCode;
    short minAmount;
    short maxAmount;
    byte effectType;
    byte effectMin;
    byte effectMax;
    byte effectChance;
    byte targetType;
    char[] description;
    byte recipeLevel;
    byte[] recipeParts;
    byte animSheet;
    byte animFrame;
    byte kind;
    byte equipFlags;
    byte attack;
    byte defense;
    byte speed;
    byte bonusValue;
    byte shopLevel;
    byte statG;
}
