/**
 * One record read by Monster.loadTables: seven byte fields and start and end page pairs per clip.
 */
final class SpriteInfo {
   byte kind;
   byte subtype;
   byte lengthA;
   byte lengthB;
   byte flags;
   byte behavior;
   byte extraFlags;
   short[] frames;
}
