public final class EntitySlots {
    int slotCount;
    int focusIndex;
    int frame;
    int phase;
    int currentSlot;

    boolean locked;
    boolean visible;

    int[] ids = new int[5];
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
    boolean[] isHit = new boolean[5];
    boolean[] isDead = new boolean[5];
    boolean[] isBlocked = new boolean[5];
    boolean[] isHidden = new boolean[5];
    boolean[] isFlipped = new boolean[5];
    boolean[] isLocked = new boolean[5];

    /**
     * Clears ids to -1 and previous positions, which resetSlots keeps, then resets the rest.
     */
    public final void initSlots() {
        phase = 0;
        currentSlot = 0;
        focusIndex = -1;
        locked = false;
        visible = false;
        for (int i = 0; i < 5; i++) {
            ids[i] = -1;
            prevXs[i] = 0;
            prevYs[i] = -1;
        }
        resetSlots();
    }

    /**
     * Per-round reset; keeps ids, focus and phase so slots survive between rounds.
     */
    public final void resetSlots() {
        frame = 0;
        for (int i = 0; i < 5; i++) {
            timers[i] = 0;
            counters[i] = 0;
            levels[i] = 0;
            hasTarget[i] = false;
            isHit[i] = false;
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
        }
        locked = false;
        visible = false;
    }
}
