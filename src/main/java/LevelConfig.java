final class LevelConfig {
   byte mode;
   byte tier;
   int maxSpeed;
   byte[] pattern = new byte[6];
   Listener tuning = new Listener();

   /**
    * Loads one of five fixed stat presets, setting hp and mp to their maxima. Any other preset
    * value leaves every field unchanged.
    */
   final void applyPreset(int preset) {
      switch(preset) {
      case 0:
         this.tier = 1;
         this.maxSpeed = 0;
         this.mode = 0;
         this.tuning.hp = this.tuning.maxHp = 180;
         this.tuning.mp = this.tuning.maxMp = 20;
         this.tuning.attack = 24;
         this.tuning.defense = 10;
         this.tuning.magic = 12;
         this.tuning.spirit = 8;
         this.tuning.speed = 12;
         this.tuning.luck = 7;
         // Pattern values 0, 29, 58 and 87 are shared by every preset, and only entry 4 differs
         // between presets.
         this.pattern[0] = 0;
         this.pattern[1] = 29;
         this.pattern[2] = 58;
         this.pattern[3] = 87;
         // These byte values stand for 145, 161, 177, 193 and 209 when read unsigned, 16 apart
         // from one preset to the next.
         this.pattern[4] = -111;
         this.pattern[5] = -1;
         break;
      case 1:
         this.tier = 1;
         this.maxSpeed = 0;
         this.mode = 4;
         this.tuning.hp = this.tuning.maxHp = 120;
         this.tuning.mp = this.tuning.maxMp = 30;
         this.tuning.attack = 18;
         this.tuning.defense = 16;
         this.tuning.magic = 20;
         this.tuning.spirit = 14;
         this.tuning.speed = 15;
         this.tuning.luck = 7;
         this.pattern[0] = 0;
         this.pattern[1] = 29;
         this.pattern[2] = 58;
         this.pattern[3] = 87;
         this.pattern[4] = -95;
         this.pattern[5] = -1;
         break;
      case 2:
         this.tier = 1;
         this.maxSpeed = 0;
         this.mode = 2;
         this.tuning.hp = this.tuning.maxHp = 160;
         this.tuning.mp = this.tuning.maxMp = 24;
         this.tuning.attack = 20;
         this.tuning.defense = 14;
         this.tuning.magic = 11;
         this.tuning.spirit = 10;
         this.tuning.speed = 13;
         this.tuning.luck = 7;
         this.pattern[0] = 0;
         this.pattern[1] = 29;
         this.pattern[2] = 58;
         this.pattern[3] = 87;
         this.pattern[4] = -79;
         this.pattern[5] = -1;
         break;
      case 3:
         this.tier = 1;
         this.maxSpeed = 0;
         this.mode = -1;
         this.tuning.hp = this.tuning.maxHp = 90;
         this.tuning.mp = this.tuning.maxMp = 70;
         this.tuning.attack = 5;
         this.tuning.defense = 24;
         this.tuning.magic = 7;
         this.tuning.spirit = 20;
         this.tuning.speed = 7;
         this.tuning.luck = 10;
         this.pattern[0] = 0;
         this.pattern[1] = 29;
         this.pattern[2] = 58;
         this.pattern[3] = 87;
         this.pattern[4] = -63;
         this.pattern[5] = -1;
         break;
      case 4:
         this.tier = 5;
         // Only tier 5 reads the level table, using row tier - 2, which is 3; the other presets
         // keep maxSpeed at 0.
         this.maxSpeed = Game.levelData[this.tier - 2][4];
         this.mode = -1;
         this.tuning.hp = this.tuning.maxHp = 480;
         this.tuning.mp = this.tuning.maxMp = 15;
         this.tuning.attack = 55;
         this.tuning.defense = 5;
         this.tuning.magic = 45;
         this.tuning.spirit = 3;
         this.tuning.speed = 8;
         this.tuning.luck = 1;
         this.pattern[0] = 0;
         this.pattern[1] = 29;
         this.pattern[2] = 58;
         this.pattern[3] = 87;
         this.pattern[4] = -47;
         this.pattern[5] = -1;
      }

   }
}
