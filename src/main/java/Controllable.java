interface Controllable {
    /**
     * Each formationSizes entry equals the length of the formations row at the same index.
     */
    byte[] formationSizes = new byte[] {1, 2, 2, 3, 3, 3, 4};
    /** Row flags per formation and unit: 0 front row, 1 back row. */
    int[][] formations = new int[][] {{0}, {0, 0}, {0, 1}, {0, 1, 1}, {0, 0, 1}, {0, 0, 0}, {0, 0, 1, 1}};
    int[] delays = new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100, 200, 30, 100, 100, 100, 100, 100, 200, 30, 100, 30, 100, 100, 100, 200, 100, 200, 30, 100, 100, 100, 100, 100, 200, 30, 100, 100};
    /**
     * order2 is a permutation of 0 to 5, and basePositions holds six x,y pairs.
     */
    int[] order2 = new int[] {2, 1, 4, 5, 3, 0};
    int[] coords = new int[] {32, 106, 38, 89, 26, 121, 61, 100, 20, 115, 61, 100, 32, 84, 20, 122, 61, 84, 49, 122, 20, 100, 61, 78, 44, 100, 20, 122, 73, 95, 55, 122, 32, 84, 14, 111};
    /** The party's front and back spots. */
    int[] basePositions = new int[] {115, 78, 118, 100, 122, 122, 140, 78, 142, 100, 146, 122};
}
