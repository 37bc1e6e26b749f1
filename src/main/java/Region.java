/**
 * Holds a rectangle's four edges plus an array of extra ints.
 */
public final class Region {
   int left;
   int top;
   int right;
   int bottom;
   int[] extras;
}
