/*
 * Checks how the game reads its 16-byte settings record, stored with Phone.storeRecord and reread
 * when Help leads back to the main menu. A first start writes DEFAULTS. A whole record is kept,
 * giving difficulty 2, currentBank 3 and Continue (item 55) as the first menu item. A 10- or
 * 17-byte record is overwritten with DEFAULTS, giving difficulty 1, currentBank -1 and item 167
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings record: a missing, short or long record gives the defaults, written back; a whole one is read. */
public class SettingsRecordIT {
    private static final byte[] DEFAULTS = {0, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 0, 0, -1, 0, 0};

    /** Stores the record, then reenters the main menu (through Help), which reads it. */
    private static void reload(byte[] stored) {
        Phone.storeRecord(stored);
        Phone.tapItem(34);
        assertTrue(Phone.waitFor("currentScreen", 14, 3000));
        Phone.sleep(300);
        Phone.tap(200, 230);
        assertTrue(Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);
    }

    @Test
    public void defaultsReplaceAMissingOrWrongSizedRecord() {
        Phone.toMainMenu();
        assertArrayEquals("no record at the first start", DEFAULTS, Phone.record());

        byte[] whole = {0, 0, 1, 1, 0, 0, 2, 1, 4, 0, 0, 0, 0, 3, 0, 0};
        reload(whole);
        assertEquals(2, Phone.num("difficulty"));
        assertEquals(3, Phone.num("currentBank"));
        assertEquals("Continue offered", 55, ((int[]) Phone.get("itemList"))[0]);

        byte[][] wrong = {{5, 5, 5, 5, 5, 5, 2, 1, 4, 5}, {5, 5, 5, 5, 5, 5, 2, 1, 4, 5, 5, 5, 5, 3, 5, 5, 5}};
        for (byte[] stored : wrong) {
            // Reloading the whole record first puts difficulty 2 and bank 3 in place, so the
            // defaults asserted below can only come from rejecting the wrong-sized record.
            reload(whole);
            reload(stored);
            assertArrayEquals(stored.length + " bytes", DEFAULTS, Phone.record());
            assertEquals(1, Phone.num("difficulty"));
            assertEquals(-1, Phone.num("currentBank"));
            assertEquals("no Continue", 167, ((int[]) Phone.get("itemList"))[0]);
        }
    }
}
