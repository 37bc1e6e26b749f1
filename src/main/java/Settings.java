/**
 * Layout of a DigitDisplay text label; indexes and values hold the x and y of each character.
 */
public final class Settings {
   int color = 1;
   int padding = 8;
   int spacing = 16;
   int limit = 8;
   int count = 0;
   int speed = 5;
   Font2 listener = null;
   boolean enabled = true;
   int index;
   char[] label;
   int length;
   int depth;
   int offset;
   int[] indexes;
   int[] values;
}
