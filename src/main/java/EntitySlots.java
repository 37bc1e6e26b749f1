public final class EntitySlots {
    int slotCount;
    int focusIndex;
    int frame;
    int dropCount;
    int currentSlot;

    boolean locked;
    boolean visible;

    int[] dropIds = new int[5];
    int[] timers = new int[5];
    int[] levels = new int[5];
    int[] counters = new int[5];

    short[] xs = new short[5];
    short[] ys = new short[5];
    private short[] prevXs = new short[5];
    private short[] prevYs = new short[5];
    short[] widths = new short[5];
    short[] heights = new short[5];
    short[] speeds = new short[5];
    short[] damages = new short[5];
    short[] hits = new short[5];

    private short[] startTimes = new short[5];
    private short[] endTimes = new short[5];

    boolean[] hasTarget = new boolean[5];
    boolean[] isDead = new boolean[5];
    boolean[] isBlocked = new boolean[5];
    boolean[] isHidden = new boolean[5];
    boolean[] isFlipped = new boolean[5];
    boolean[] isLocked = new boolean[5];

    // ---- one action's results per unit, read and written by BoardState ----

    /** Units the action is aimed at; Combatant marks its targets here too. */
    boolean[] selected = new boolean[5];
    boolean[] hit = new boolean[5];
    boolean[] critical = new boolean[5];
    boolean[] healing = new boolean[5];
    boolean[] missed = new boolean[5];
    boolean[] killed = new boolean[5];
    boolean[] immune = new boolean[5];
    int[] damage = new int[5];
    int[] heal = new int[5];
    /** 0 normal, 1 strong, 2 very strong: picks the digit font and the attack animation. */
    int[] hitType = new int[5];
    /** Per status: 4 to inflict it, -1 when the unit is immune, 0 otherwise. */
    int[] poisonState = new int[5];
    int[] drainState = new int[5];
    int[] paralysisState = new int[5];
    int[] sleepState = new int[5];
    int[] confusionState = new int[5];
    int[] silenceState = new int[5];
    int[] stopState = new int[5];
    int targetType;
    boolean effectsActive;
    boolean projectilesActive;
    /** EXP and gold of the enemies this side has defeated, kept for the whole battle. */
    int expGained;
    int goldGained;

    public final void reset() {
        initSlots();
        expGained = 0;
        goldGained = 0;
    }

    /**
     * Clears dropIds to -1 and previous positions, which resetSlots keeps, then resets the rest.
     */
    public final void initSlots() {
        dropCount = 0;
        currentSlot = 0;
        focusIndex = -1;
        locked = false;
        visible = false;
        for (int i = 0; i < 5; i++) {
            dropIds[i] = -1;
            prevXs[i] = 0;
            prevYs[i] = -1;
        }
        resetSlots();
    }

    /**
     * Per-round reset; keeps dropIds, focus and dropCount so slots survive between rounds.
     */
    public final void resetSlots() {
        frame = 0;
        for (int i = 0; i < 5; i++) {
            timers[i] = 0;
            counters[i] = 0;
            levels[i] = 0;
            hasTarget[i] = false;
            selected[i] = false;
            isDead[i] = false;
            isBlocked[i] = false;
            isHidden[i] = false;
            isFlipped[i] = false;
            isLocked[i] = false;
            startTimes[i] = 0;
            endTimes[i] = 0;
            xs[i] = 0;
            ys[i] = 0;
            widths[i] = 0;
            heights[i] = 0;
            speeds[i] = 0;
            damages[i] = 0;
            hits[i] = 0;
            hit[i] = false;
            critical[i] = false;
            healing[i] = false;
            missed[i] = false;
            killed[i] = false;
            immune[i] = false;
            damage[i] = 0;
            heal[i] = 0;
            hitType[i] = 0;
            poisonState[i] = 0;
            drainState[i] = 0;
            paralysisState[i] = 0;
            sleepState[i] = 0;
            confusionState[i] = 0;
            silenceState[i] = 0;
            stopState[i] = 0;
        }
        targetType = 0;
        effectsActive = false;
        projectilesActive = false;
        locked = false;
        visible = false;
    }
}
