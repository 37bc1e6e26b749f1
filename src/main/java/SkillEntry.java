/**
 * One enemy action, as Combatant.loadTable reads it: a key byte, the name, three bytes, two
 * 16-bit values and nine more bytes. The other files reach the fields through two sets of names:
 * Greek letters in table order (alpha is the key, beta the byte after the name, up to omicron the
 * last byte) and the names BoardState gives them. Bytes are read back unsigned.
 */
public final class SkillEntry {
    byte nameLength;
    char[] name;
    byte inflictType;
    byte power;
    byte targetPattern;
    short costPrimary;
    short costSecondary;
    byte effectChance;
    byte effectType;
    byte effectDuration;
    byte spreadMode;
    byte statToReduce;
    byte guardDamageRatio;
    byte concentration;
    byte extraByte;
    byte lastByte;

    /** HP below which the actor falls back to its kind 4 action (Combatant.pickRandomSlot). */
    final int getBeta() {
        return inflictType & 255;
    }

    /**
     * The action's kind, which BoardState calls its target type: 0 and 1 deal damage, 2 heals the
     * actor's own group, 3 deals nothing (no number is shown), 4 is a plain attack that can
     * critical and be evaded.
     */
    final int getGamma() {
        return power & 255;
    }

    final int getTargetType() {
        return getGamma();
    }

    /** MP the actor pays at the hit frame. */
    final int getMpCost() {
        return targetPattern & 255;
    }

    /** Lower and upper end of the amount rolled for heals and stat changes. */
    final int getMin() {
        return costPrimary;
    }

    final int getMax() {
        return costSecondary;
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
    final int getIota() {
        return effectDuration & 255;
    }

    final int getTargetMode() {
        return getIota();
    }

    /** Kappa to nu are the effect sprite: sheet, animation, placement mode, tile attribute. */
    final int getKappa() {
        return spreadMode & 255;
    }

    final int getLambda() {
        return statToReduce & 255;
    }

    final int getMu() {
        return guardDamageRatio & 255;
    }

    final byte getNu() {
        return concentration;
    }

    /** Element 0-4, 5 for none. */
    final int getElement() {
        return extraByte & 255;
    }

    /** The action animation, mapped to a projectile by BattleScreen.getProjectileType. */
    final int getAnimation() {
        return lastByte & 255;
    }
}
