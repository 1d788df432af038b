/*
 * Drives GameScreen.loadStep directly through reflection, both on a shipped level pack and on
 * packs the test writes itself. A pack is an int entry count, then each entry as an int length and
 * its bytes. Entry 6 holds spawn records of little-endian 16-bit values, and entry 7 holds the
 * script chunk table. Every test starts with a freshly initialised actor pool. Every test ends by
 * flushing the pack, clearing currentBank and pointing stageTags[0] back at "/11", because make
 * redirects bank 0 to the written pack.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The level loader's own parsing (GameScreen.loadStep 5 and 6): spawn records of entry 6 become
 * actors, and the script chunk table of entry 7 gives each track the offsets the interpreter
 * (refreshEntry/initEntry, then stepScript) reads its blocks from.
 */
public class LevelDataTest {
    /**
     * The classpath resource name of the written pack. make drops the leading slash to get the
     * file name.
     */
    private static final String MADE = "/level-data-test";

    @Before
    public void freshPool() {
        // Clearing the pool before initArrays means loadStep 5 spawns into an empty pool. findById
        // then sees only this pack's actors.
        Actor.actors = null;
        Actor.actorCount = 0;
        Actor.initArrays();
    }

    @After
    public void closePack() {
        AudioEngine.flush();
        GameScreen.currentBank = -1;
        ((String[]) get("stageTags"))[0] = "/11";
    }

    @Test
    public void spawnRecordsOfALevelBecomeItsActors() throws Exception {
        GameScreen.currentBank = 1; // "/12": the player, the partner and a pickup
        loadStep(5);
        // Each row is type, id, x, y, with x and y in whole units. Actors hold 24.8 positions, so
        // the expected coordinates go through toFixed.
        int[][] want = {{3, -1, 0, 0}, {5, 1, 200, 600}, {30, 14, 200, 600}, {12, 30, 200, 64}};
        for (int i = 0; i < want.length; i++) {
            Actor a = Actor.findById(want[i][1]);
            assertEquals("type " + i, want[i][0], a.type);
            assertEquals("x " + i, AudioEngine.toFixed(want[i][2]), a.x);
            assertEquals("y " + i, AudioEngine.toFixed(want[i][3]), a.y);
        }
    }

    @Test
    public void spawnValuesAreSignedLittleEndian() throws Exception {
        // One spawn record: type -1, id -3, x -300, y 260, then a zero value. -300 is 0xFED4 and
        // is written as bytes D4 FE; reading it back as -300 shows the high byte is sign-extended.
        make(le(-1, -3, -300, 260, 0), new byte[] {0});
        loadStep(5);
        Actor a = Actor.findById(-3);
        assertEquals(-1, a.type);
        assertEquals(-AudioEngine.toFixed(300), a.x);
        assertEquals(AudioEngine.toFixed(260), a.y);
    }

    @Test
    public void chunkOffsetsOfALevelAreWhereItsScriptRuns() throws Exception {
        GameScreen.currentBank = 0;
        loadStep(6);
        // refreshEntry fills entryY with block start offsets and entryWidths with block end
        // offsets, read as arrays in slot order.
        GameScreen.refreshEntry(1, false); // what the pickup's command 100 runs
        int block = ((int[]) get("entryY"))[0];
        byte[] data = (byte[]) get("rawData");
        // A block starts with a 16-bit tick, then an op count, then the ops. Level 1's script is
        // this single block, so its end offset is the length of the data.
        assertEquals(0, data[block] | data[block + 1]); // tick 0
        assertEquals(1, data[block + 2]); // one op
        assertEquals(90, data[block + 3]); // level won
        assertEquals(data.length, ((int[]) get("entryWidths"))[0]);
    }

    @Test
    public void chunkTableSkipsTrackHeadersAndOperands() throws Exception {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // Each chunk is a little-endian 16-bit key followed by a one-byte entry count. For the
        // second key, 0x2C + 1 * 256 = 300.
        s.write(new byte[] {2, 7, 0, 1, 0x2C, 1, 2}); // chunks: key 7 one entry, key 300 two
        s.write(new byte[] {1, 0, 1, 0}); // type 1 entry, 1 block
        s.write(new byte[] {5, 0, 8, 11, 0, 0, 0, 0, 22, 0, 0, 42, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0,
            35, 0, 0, 0, 0, 0, 0, 100, 0, 0, 0, 14, 89});
        s.write(new byte[18]);
        // Where key 300's first entry begins. Its first block starts 6 bytes later, and it ends
        // where the third entry begins.
        int second = s.size();
        s.write(new byte[] {2, 0, 99, 0x7F, 2, 0, 0, 0, 1, 87, 0, 3, 0, 1, 101, 0});
        int third = s.size();
        s.write(new byte[] {3, 0, 9, 9, 1, 0, 4, 0, 1, 104, 0, 0});
        make(new byte[0], s.toByteArray());
        loadStep(6);
        // Slot 1 of chunkKeys holds 300, so the second key was read as a little-endian 16-bit
        // value.
        assertEquals(300, ((short[]) get("chunkKeys"))[1]);
        GameScreen.refreshEntry(300, false);
        int[] block = (int[]) get("entryY");
        int[] end = (int[]) get("entryWidths");
        // Key 300's blocks are expected in slots 1 and 2. The last block ends at the end of the
        // script data.
        assertEquals(second + 6, block[1]);
        assertEquals(third, end[1]);
        assertEquals(third + 6, block[2]);
        assertEquals(s.size(), end[2]);
    }

    /** A level pack for bank 0 with the given entries 6 and 7, on the test classpath. */
    private static void make(byte[] spawns, byte[] script) throws Exception {
        // The file goes in the directory of the compiled test class, so getResource(MADE) finds it
        // on the classpath.
        File dir = new File(LevelDataTest.class.getResource("/LevelDataTest.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, MADE.substring(1))));
        // DataOutputStream writes the count and each length as big-endian ints. Every entry except
        // 6 and 7 is written with length 0.
        out.writeInt(8);
        for (int i = 0; i < 8; i++) {
            byte[] e = i == 6 ? spawns : i == 7 ? script : new byte[0];
            out.writeInt(e.length);
            out.write(e);
        }
        out.close();
        ((String[]) get("stageTags"))[0] = MADE;
        GameScreen.currentBank = 0;
    }

    private static byte[] le(int... values) {
        // Each value becomes two bytes, low byte first. Bits above 16 are dropped.
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    private static void loadStep(int step) throws Exception {
        // loadStep is not public, so it is looked up and invoked reflectively. A failure inside it
        // arrives wrapped in InvocationTargetException.
        Method m = GameScreen.class.getDeclaredMethod("loadStep", int.class);
        m.setAccessible(true);
        m.invoke(null, step);
    }

    private static Object get(String name) {
        // Reads a private static GameScreen field, wrapping any reflection failure in a
        // RuntimeException.
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
