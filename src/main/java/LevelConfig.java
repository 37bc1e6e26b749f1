/**
 * Holds a starting setup: a formation slot, a level, experience, six equipment ids and a Listener
 * whose stat fields applyPreset sets. applyPreset overwrites these in place from one of five fixed
 * presets, numbered 0 to 4. The equipment array and the Listener are created once with the object
 * and are reused by every later call.
 */
final class LevelConfig {
   byte formationSlot;
   byte level;
   int exp;
   byte[] equipment = new byte[6];
   Listener stats = new Listener();

   /**
    * A preset outside 0 to 4 matches no case and leaves every field as it was. Each case writes
    * all three scalar fields and all six equipment entries, so nothing from an earlier preset
    * remains in them. The chained assignments start hp at maxHp and mp at maxMp.
    */
   final void applyPreset(int preset) {
      switch(preset) {
      case 0:
         this.level = 1;
         this.exp = 0;
         this.formationSlot = 0;
         this.stats.hp = this.stats.maxHp = 180;
         this.stats.mp = this.stats.maxMp = 20;
         this.stats.attack = 24;
         this.stats.defense = 10;
         this.stats.magic = 12;
         this.stats.spirit = 8;
         this.stats.speed = 12;
         this.stats.luck = 7;
         // Equipment ids 0, 29, 58 and 87 are shared by every preset, and only entry 4 differs
         // between presets.
         this.equipment[0] = 0;
         this.equipment[1] = 29;
         this.equipment[2] = 58;
         this.equipment[3] = 87;
         this.equipment[4] = -111;
         this.equipment[5] = -1;
         break;
      case 1:
         this.level = 1;
         this.exp = 0;
         this.formationSlot = 4;
         this.stats.hp = this.stats.maxHp = 120;
         this.stats.mp = this.stats.maxMp = 30;
         this.stats.attack = 18;
         this.stats.defense = 16;
         this.stats.magic = 20;
         this.stats.spirit = 14;
         this.stats.speed = 15;
         this.stats.luck = 7;
         this.equipment[0] = 0;
         this.equipment[1] = 29;
         this.equipment[2] = 58;
         this.equipment[3] = 87;
         this.equipment[4] = -95;
         this.equipment[5] = -1;
         break;
      case 2:
         this.level = 1;
         this.exp = 0;
         this.formationSlot = 2;
         this.stats.hp = this.stats.maxHp = 160;
         this.stats.mp = this.stats.maxMp = 24;
         this.stats.attack = 20;
         this.stats.defense = 14;
         this.stats.magic = 11;
         this.stats.spirit = 10;
         this.stats.speed = 13;
         this.stats.luck = 7;
         this.equipment[0] = 0;
         this.equipment[1] = 29;
         this.equipment[2] = 58;
         this.equipment[3] = 87;
         this.equipment[4] = -79;
         this.equipment[5] = -1;
         break;
      case 3:
         this.level = 1;
         this.exp = 0;
         // Presets 3 and 4 share formationSlot -1, while presets 0, 1 and 2 use slots 0, 4 and 2.
         this.formationSlot = -1;
         this.stats.hp = this.stats.maxHp = 90;
         this.stats.mp = this.stats.maxMp = 70;
         this.stats.attack = 5;
         this.stats.defense = 24;
         this.stats.magic = 7;
         this.stats.spirit = 20;
         this.stats.speed = 7;
         this.stats.luck = 10;
         this.equipment[0] = 0;
         this.equipment[1] = 29;
         this.equipment[2] = 58;
         this.equipment[3] = 87;
         this.equipment[4] = -63;
         this.equipment[5] = -1;
         break;
      case 4:
         this.level = 5;
         // Only level 5 reads the level table, using row level - 2, which is 3; the other presets
         // keep exp at 0.
         this.exp = Game.levelData[this.level - 2][4];
         this.formationSlot = -1;
         // Preset 4 has the highest hp, attack and magic of the five, but the lowest defense,
         // spirit and luck.
         this.stats.hp = this.stats.maxHp = 480;
         this.stats.mp = this.stats.maxMp = 15;
         this.stats.attack = 55;
         this.stats.defense = 5;
         this.stats.magic = 45;
         this.stats.spirit = 3;
         this.stats.speed = 8;
         this.stats.luck = 1;
         this.equipment[0] = 0;
         this.equipment[1] = 29;
         this.equipment[2] = 58;
         this.equipment[3] = 87;
         this.equipment[4] = -47;
         this.equipment[5] = -1;
      }

   }
}
