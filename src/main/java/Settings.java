/**
 * Text box layout fields; lineStarts and lineEnds hold the bounds of each line in text.
 */
public final class Settings {
   int lineSpacing = 1;
   int marginX = 8;
   int lineHeight = 16;
   int marginY = 8;
   int scroll = 0;
   int scrollSpeed = 5;
   Font2 font = null;
   boolean enabled = true;
   int id;
   char[] text;
   int x;
   int y;
   int width;
   int[] lineStarts;
   int[] lineEnds;
}
