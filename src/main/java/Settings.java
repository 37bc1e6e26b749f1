/**
 * Layout of a DigitDisplay text label; charX and charY hold the x and y of each character.
 */
public final class Settings {
   int color = 1;
   int charWidth = 8;
   int charHeight = 16;
   int hopStep = 8;
   int ticks = 0;
   int charDelay = 5;
   Font2 effect = null;
   boolean visible = true;
   int anchor;
   char[] label;
   int x;
   int y;
   int charCount;
   int[] charX;
   int[] charY;
}
