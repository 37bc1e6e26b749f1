/**
 * Holds key bytes, a score, lives, and eight-slot timers, frames and types.
 */
public final class AnimationData {
    byte[] keys = new byte[7];
    short score;
    byte lives;
    short[] timers = new short[8];
    byte[] frames = new byte[8];
    byte[] types = new byte[8];

    AnimationData() {}
}
