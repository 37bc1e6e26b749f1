/**
 * Holds one record's fields as signed bytes and shorts. The getters mask the byte fields with 255
 * so they read from 0 to 255, while cost, value and the fields without getters are read directly.
 */
public final class UnsignedRecord {
   public byte id;
   public char[] name;
   public byte type;
   public byte subtype;
   public byte level;
   public short cost;
   public short value;
   public byte attack;
   public byte defense;
   public byte speed;
   public byte range;
   public byte icon;
   public byte sound;
   public byte effect;
   public byte duration;
   public byte rarity;

   /**
    * Masking undoes sign extension: a stored byte of -1 reads as 255, and -128 reads as 128.
    */
   public final int getId() {
      return this.id & 255;
   }

   public final int getType() {
      return this.type & 255;
   }

   public final int getSubtype() {
      return this.subtype & 255;
   }

   public final int getLevel() {
      return this.level & 255;
   }

   public final int getAttack() {
      return this.attack & 255;
   }

   public final int getDefense() {
      return this.defense & 255;
   }

   public final int getSpeed() {
      return this.speed & 255;
   }

   public final int getRange() {
      return this.range & 255;
   }

   public final int getIcon() {
      return this.icon & 255;
   }
}
