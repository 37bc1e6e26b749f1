/*
 * Unit checks for BattleScreen's static helpers: pulling records out of a packed byte array,
 * little-endian reads, resource and record-store access, and the point and random helpers. Each
 * test calls the helpers directly on small literal inputs, and Phone.install runs before the
 * record-store test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleScreenTest {

    /** A pack of three records: "AB", an empty one, "C". */
    private static final byte[] PACK = {3, 0, 18, 0, 0, 0, 20, 0, 0, 0, 20, 0, 0, 0, 21, 0, 0, 0, 'A', 'B', 'C'};

    @Test
    public void recordsAreExactCopiesAndMissingOnesAreNull() {
        // Index 1 names an empty record and index 3 lies past the count, so both read null, as
        // does a null pack.
        byte[] first = BattleScreen.extractRecord(PACK, 0);
        assertArrayEquals(new byte[] {'A', 'B'}, first);
        assertArrayEquals(new byte[] {'C'}, BattleScreen.extractRecord(PACK, 2));
        assertNull(BattleScreen.extractRecord(PACK, 1));
        assertNull(BattleScreen.extractRecord(PACK, 3));
        assertNull(BattleScreen.extractRecord(null, 0));
    }

    @Test
    public void readsAreLittleEndianAndShortIsSigned() {
        byte[] data = {(byte) 0xFE, (byte) 0xFF, 0x34, 0x12};
        // The bytes FE FF read as 0xFFFE, which is -2 signed; readInt adds 34 12 as the high half,
        // giving 0x1234FFFE.
        assertEquals(-2, BattleScreen.readShort(data, 0));
        assertEquals(0xFFFE, BattleScreen.readUShort(data, 0));
        assertEquals(0x1234FFFE, BattleScreen.readInt(data, 0));
        assertEquals(-2, BattleScreen.readByte(data, 0));
        assertEquals(0xFE, BattleScreen.readUByte(data, 0));
    }

    @Test
    public void absentResourceIsNull() {
        assertNull(BattleScreen.readResourceBytes("/no_such_resource"));
    }

    @Test
    public void saveSlotsRoundTripAndAbsentSlotsReadNull() {
        Phone.install();
        // After Phone.install there is no SaveData store; writing slot 1 creates it, and the
        // neighbouring slots 0 and 2 still read null.
        assertFalse(BattleScreen.hasRecordStore("SaveData"));
        assertNull(BattleScreen.readRecord("SaveData", 1));
        BattleScreen.writeSave("SaveData", new byte[] {7, 8}, 1);
        assertTrue(BattleScreen.hasRecordStore("SaveData"));
        assertArrayEquals(new byte[] {7, 8}, BattleScreen.readRecord("SaveData", 1));
        assertNull(BattleScreen.readRecord("SaveData", 0));
        assertNull(BattleScreen.readRecord("SaveData", 2));
    }

    @Test
    public void containsPointCountsEdgesAndRandomIntToleratesZero() {
        int[] r = {0, 0, 17, 17};
        // A point at 17 on either axis counts as inside the rectangle and 18 does not;
        // randomInt(0) returns 0, and randomInt(3) stays within 0 to 2.
        assertTrue(BattleScreen.containsPoint(r, 17, 0));
        assertTrue(BattleScreen.containsPoint(r, 0, 17));
        assertFalse(BattleScreen.containsPoint(r, 18, 5));
        assertEquals(0, BattleScreen.randomInt(0));
        for (int i = 0; i < 50; i++) {
            int v = BattleScreen.randomInt(3);
            assertTrue(v >= 0 && v < 3);
        }
    }
}
