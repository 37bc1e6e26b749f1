import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * The battle scene, and the shared helpers the other classes call on it: little-endian byte
 * reads, resource and record-pack access, the save record store, and rectangle and maths helpers.
 * A rectangle is int[4] {x1, y1, x2, y2}.
 */
final class BattleScreen {

    private static final Hashtable resourceCache = new Hashtable();
    private static final Random random = new Random();

    // ---- byte reads, little-endian ----

    static int readByte(byte[] data, int pos) {
        return data[pos];
    }

    static int readUByte(byte[] data, int pos) {
        return data[pos] & 0xFF;
    }

    static int readShort(byte[] data, int pos) {
        return (short) (data[pos] & 0xFF | data[pos + 1] << 8);
    }

    static int readUShort(byte[] data, int pos) {
        return readShort(data, pos) & 0xFFFF;
    }

    static char readChar(byte[] data, int pos) {
        return (char) readShort(data, pos);
    }

    static int readInt(byte[] data, int pos) {
        return readUShort(data, pos) | readShort(data, pos + 2) << 16;
    }

    // ---- resources ----

    /** The whole resource from the jar, read once and cached; null when it is absent. */
    static byte[] readResourceBytes(String name) {
        byte[] data = (byte[]) resourceCache.get(name);
        if (data != null) {
            return data;
        }
        try {
            InputStream in = BattleScreen.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[4096];
            int len = 0;
            for (int n; (n = in.read(buf, len, buf.length - len)) > 0; ) {
                len += n;
                if (len == buf.length) {
                    byte[] grown = new byte[len * 2];
                    System.arraycopy(buf, 0, grown, 0, len);
                    buf = grown;
                }
            }
            in.close();
            data = new byte[len];
            System.arraycopy(buf, 0, data, 0, len);
            resourceCache.put(name, data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Record k of a record pack, as an exact-length copy; null when the pack or the record is
     * missing or the record is empty. Pack layout: u16 count, then count + 1 u32 offsets from the
     * start of the pack; record k is the bytes from offset k up to offset k + 1.
     */
    static byte[] extractRecord(byte[] pack, int k) {
        if (pack == null || k < 0 || k >= readUShort(pack, 0)) {
            return null;
        }
        int start = readInt(pack, 2 + 4 * k);
        int len = readInt(pack, 6 + 4 * k) - start;
        if (len <= 0) {
            return null;
        }
        byte[] record = new byte[len];
        System.arraycopy(pack, start, record, 0, len);
        return record;
    }

    /** Packs are stored plain. */
    static byte[] decompress(byte[] data) {
        return data;
    }

    /** Text page indexes are stored plain. */
    static void unmaskHeader(byte[] index, int off, short key) {
    }

    // ---- save record store: slot n is record n + 1 ----

    static byte[] readRecord(String store, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return slot < rs.getNumRecords() ? rs.getRecord(slot + 1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readSave(String store, int slot) {
        return readRecord(store, slot);
    }

    static void writeSave(String store, byte[] data, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                while (rs.getNumRecords() <= slot) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(slot + 1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean hasRecordStore(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Scales the PNG's palette (PLTE) colours to r, g and b percent and mends the chunk's CRC. */
    static void applyTint(byte[] png, int off, int len, int r, int g, int b) {
        int[] percent = {r, g, b};
        for (int pos = off + 8; pos + 8 <= off + len; ) {
            int size = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                for (int i = 0; i < size; i++) {
                    png[pos + 8 + i] = (byte) Math.min((png[pos + 8 + i] & 0xFF) * percent[i % 3] / 100, 255);
                }
                int crc = -1;
                for (int i = pos + 4; i < pos + 8 + size; i++) {
                    crc ^= png[i] & 0xFF;
                    for (int k = 0; k < 8; k++) {
                        crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
                    }
                }
                for (int k = 0; k < 4; k++) {
                    png[pos + 8 + size + k] = (byte) (~crc >>> 24 - 8 * k);
                }
                return;
            }
            pos += size + 12;
        }
    }

    // ---- rectangles ----

    /** Edges count as inside. */
    static boolean containsPoint(int[] r, int x, int y) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** dst becomes the bounding box of dst and src. */
    static void mergeRect(int[] dst, int[] src) {
        dst[0] = Math.min(dst[0], src[0]);
        dst[1] = Math.min(dst[1], src[1]);
        dst[2] = Math.max(dst[2], src[2]);
        dst[3] = Math.max(dst[3], src[3]);
    }

    /** dst becomes its overlap with clip. */
    static void clipRect(int[] dst, int[] clip) {
        dst[0] = Math.max(dst[0], clip[0]);
        dst[1] = Math.max(dst[1], clip[1]);
        dst[2] = Math.min(dst[2], clip[2]);
        dst[3] = Math.min(dst[3], clip[3]);
    }

    static boolean isValidRect(int[] r) {
        return r[0] < r[2] && r[1] < r[3];
    }

    static void normalizeRect(int[] r) {
        for (int i = 0; i < 2; i++) {
            if (r[i] > r[i + 2]) {
                int t = r[i];
                r[i] = r[i + 2];
                r[i + 2] = t;
            }
        }
    }

    // ---- maths ----

    /** Step step of steps from from to to. */
    static int interpolate(int step, int steps, int from, int to) {
        return from + (to - from) * step / steps;
    }

    static void interpolate(int step, int steps, int[] from, int[] to, int[] out) {
        for (int i = 0; i < 2; i++) {
            out[i] = interpolate(step, steps, from[i], to[i]);
        }
    }

    static int signOf(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    /** Uniform in [0, n); 0 when n is not positive. */
    static int randomInt(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    static boolean chance(int percent) {
        return randomInt(100) < percent;
    }

    // ---- fills: count entries from start ----

    static void fill(int[] a, int start, int count, int v) {
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }

    static void fill(char[] a, int start, int count, char v) {
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }

    static void fill(Object[] a, int start, int count, Object v) {
        for (int i = start; i < start + count; i++) {
            a[i] = v;
        }
    }
}
