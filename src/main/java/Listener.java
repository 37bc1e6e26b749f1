public final class Listener {
    
    short hp;
    short maxHp;
    short mp;
    short maxMp;
    short attack;
    short defense;
    short speed;
    short luck;
    short evasion;
    short accuracy;
    short magic;
    short spirit;
    
    /**
     * Adds amount and caps the result at maxHp. There is no lower bound, so a negative amount can
     * push hp below zero.
     */
    final void restoreHp(int amount) {
        this.hp = (short)(this.hp + amount);
        this.hp = (short) Math.min(this.hp, this.maxHp);
        Game.playSound(11, false);
    }
    
    final void restoreMp(int amount) {
        this.mp = (short)(this.mp + amount);
        this.mp = (short) Math.min(this.mp, this.maxMp);
        Game.playSound(11, false);
    }
}
