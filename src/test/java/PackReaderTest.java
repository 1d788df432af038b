import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

/**
 * The pack reader (AudioEngine.open/loadBytes/loadObject/flush) on the packs the build ships:
 * entry i is the i-th {int length; bytes} block, typed entries decode by their type byte.
 */
public class PackReaderTest {

    @After
    public void close() {
        AudioEngine.flush();
    }

    @Test
    public void typedEntriesDecodeByTheirTypeByte() {
        AudioEngine.open("/10"); // difficulty tables
        // Typed entries decode by their type byte: entry 0 becomes an int[] and entry 3 an
        // int[][].
        assertArrayEquals(new int[] {100, 100, 100}, (int[]) AudioEngine.loadObject(0));
        int[][] rows = (int[][]) AudioEngine.loadObject(3);
        assertEquals(3, rows.length);
        assertArrayEquals(new int[] {10, 10}, rows[2]);
        AudioEngine.open("/3"); // fonts: entry 3 is the short[] char map
        short[] map = (short[]) AudioEngine.loadObject(3);
        assertEquals(128, map.length);
        // The char map gives a glyph index per ASCII code, counted from '!' (33); space has none,
        // -1.
        assertEquals('A' - 33, map['A']);
        assertEquals(-1, map[' ']);
    }

    @Test
    public void entriesAreFoundByPositionAndAbsentOnesAreNull() {
        AudioEngine.open("/11"); // a level: 8 entries, 5 empty
        assertEquals(0, AudioEngine.loadBytes(5).length);
        // bankSize follows the last entry read: 0 for the empty entry 5.
        assertEquals(0, AudioEngine.bankSize);
        byte[] spawns = AudioEngine.loadBytes(6);
        assertEquals(spawns.length, AudioEngine.bankSize);
        assertEquals(5, spawns[0]); // first spawn record: the player, type 5 (LE16)
        byte[] script = AudioEngine.loadBytes(7);
        assertEquals(90, script[script.length - 1]); // ends with the op 90 of its only block
        // 8 is past the eight entries and -1 is before them; both give null rather than throwing.
        assertNull(AudioEngine.loadBytes(8));
        assertNull(AudioEngine.loadObject(8));
        assertNull(AudioEngine.loadBytes(-1));
    }

    @Test
    public void aMissingPackThrowsAndLeavesNoPackOpen() {
        AudioEngine.open("/10");
        try {
            // The failed open also drops the pack opened before it.
            AudioEngine.open("/99");
            fail("missing pack opened");
        } catch (RuntimeException expected) {
        }
        assertNoPackOpen();
    }

    @Test
    public void flushClosesThePack() {
        AudioEngine.open("/10");
        AudioEngine.flush();
        assertNoPackOpen();
    }

    private static void assertNoPackOpen() {
        try {
            // With no pack open, reading any entry throws.
            AudioEngine.loadBytes(0);
            fail("an entry was read with no pack open");
        } catch (RuntimeException expected) {
        }
    }
}
