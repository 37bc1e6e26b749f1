public final class PathData {
    /**
     * Up to four path points; x values are shorts, y values bytes.
     */
    short[] pathX = new short[4];
    byte[] pathY = new byte[4];
    byte dir;
    byte speed;
    byte step;
    byte length;

    PathData() {}
}
