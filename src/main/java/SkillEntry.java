/**
 * One enemy action, as Combatant.loadTable reads it: a key byte, the name, three bytes, two
 * 16-bit values and nine more bytes. Bytes are read back unsigned.
 */
public final class SkillEntry {
    byte key;
    char[] name;
    byte fallbackHp;
    byte targetType;
    byte mpCost;
    short minAmount;
    short maxAmount;
    byte effectChance;
    byte effectType;
    byte targetMode;
    byte effectSheet;
    byte effectAnim;
    byte effectMode;
    byte effectTileAttr;
    byte element;
    byte animation;

    /** HP below which the actor falls back to its kind 4 action (Combatant.chooseAction). */
    final int getFallbackHp() {
        // This reads the byte unsigned: a stored 0xC8 gives 200, not -56.
        return fallbackHp & 255;
    }

    /**
     * The action's kind, its target type: 0 and 1 deal damage, 2 heals the actor's own group, 3
     * deals nothing (no number is shown), 4 is a plain attack that can critical and be evaded.
     */
    final int getTargetType() {
        return targetType & 255;
    }

    /** MP the actor pays at the hit frame. */
    final int getMpCost() {
        return mpCost & 255;
    }

    /** Lower and upper end of the amount rolled for heals and stat changes. */
    final int getMin() {
        // This is signed, unlike the byte fields, so the two 16-bit values may be negative.
        return minAmount;
    }

    final int getMax() {
        return maxAmount;
    }

    /** Percent chance of the effect. */
    final int getChance() {
        return effectChance & 255;
    }

    /** 1-7 statuses, 8-12 lowered stats, 13-18 raised stats. */
    final int getEffect() {
        return effectType & 255;
    }

    /**
     * Who is targeted: 0, 7 and 8 one party member, 3 the actor itself, 4 and 10 every party
     * member, 6 every member of the actor's group.
     */
    final int getTargetMode() {
        return targetMode & 255;
    }

    /** The effect sprite: its sheet, animation, placement mode and tile attribute. */
    final int getEffectSheet() {
        return effectSheet & 255;
    }

    final int getEffectAnim() {
        return effectAnim & 255;
    }

    final int getEffectMode() {
        return effectMode & 255;
    }

    final byte getEffectTileAttr() {
        // This is returned as the raw signed byte with no mask, unlike the other getters.
        return effectTileAttr;
    }

    /** Element 0-4, 5 for none. */
    final int getElement() {
        return element & 255;
    }

    /** The action animation, mapped to a projectile by BattleScreen.getProjectileType. */
    final int getAnimation() {
        return animation & 255;
    }
}
