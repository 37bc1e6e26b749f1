/**
 * The records list's drop lookup.
 */
final class MapLoader {

    /**
     * The further drops of the enemy record with this serial and kind (its drops bytes as item ids,
     * the list ending at the first 0), or null when no record matches.
     */
    static int[] loadDrops(int serial, int kind) {
        // The first record matching both serial and kind wins, and any later match is never read.
        for (int i = 0; i < BoardState.records.length; i++) {
            CharacterData record = BoardState.records[i];
            if (record.serial == serial && record.kind == kind) {
                int[] drops = new int[record.drops.length];
                for (int j = 0; j < drops.length; j++) {
                    // Masking reads each byte unsigned, so a stored 0xC8 becomes item id 200, not
                    // -56.
                    drops[j] = record.drops[j] & 0xFF;
                }
                return drops;
            }
        }
        return null;
    }
}
