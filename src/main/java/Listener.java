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
     * Adds i and caps the result at maxHp. There is no lower bound, so a negative i can push hp
     * below zero.
     */
    final void restoreHp(int i) {
        this.hp = (short)(this.hp + i);
        this.hp = (short) Math.min(this.hp, this.maxHp);
        Game.playSound(11, false);
    }
    
    /** A spell's restore amount (RecordTable.applySpell): HP. */
    final void onValue(int i) {
        restoreHp(i);
    }

    final void restoreMp(int i) {
        this.mp = (short)(this.mp + i);
        this.mp = (short) Math.min(this.mp, this.maxMp);
        Game.playSound(11, false);
    }
}
