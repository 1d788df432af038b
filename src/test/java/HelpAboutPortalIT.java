/*
 * Plays one run on the headless phone: Help, About, the portal entry, delete progress in Options,
 * then Exit. Each step starts from the main menu that the step before it returned to. After the
 * portal, the test writes a record with saved progress, so that delete progress has something to
 * reset. Names read through Phone.get are GameScreen statics unless a class is given before a dot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** Job 9: help pages, About with the suite's version, the portal entry, delete progress, exit. */
public class HelpAboutPortalIT {
    private static String jadVersion() throws Exception {
        // Reads the version from the built .jad. substring(15) skips the 15 characters of
        // "MIDlet-Version:". The result is null when no such line exists.
        for (String line : Files.readAllLines(Paths.get("target/GloftJUPK.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                return line.substring(15).trim();
            }
        }
        return null;
    }

    private static void backToMenu() {
        // Taps the Back soft key, waits for screen 7, then pauses so the menu is ready before the
        // next tapItem.
        Phone.tap(200, 230);
        assertTrue("main menu", Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);
    }

    @Test
    public void menuPagesPortalDeleteAndExit() throws Exception {
        Phone.toMainMenu();

        Phone.tapItem(34); // Help: six pages, arrows wrap, counter n/6
        assertTrue(Phone.waitFor("currentScreen", 14, 3000));
        Phone.sleep(300);
        // Help page k shows title text 62 + 2k and body text 63 + 2k. So page 0 uses 62 and 63,
        // page 1 title is 64, and page 5 uses 72 and 73.
        assertEquals(6, ((int[][]) Phone.get("levelLayouts")).length);
        assertEquals(Phone.text(62), Phone.get("dialogTitle"));
        assertEquals(Phone.text(63), Phone.get("introText"));
        Phone.tap(330, 200); // right arrow
        assertEquals(1, Phone.num("cursorIndex"));
        assertEquals(Phone.text(64), Phone.get("dialogTitle"));
        // From page 1, two left taps go 1 → 0 → 5, wrapping round the six pages.
        Phone.tap(100, 200); // left arrow twice: page 6
        Phone.tap(100, 200);
        assertEquals(5, Phone.num("cursorIndex"));
        assertEquals(Phone.text(72), Phone.get("dialogTitle"));
        assertEquals(Phone.text(73), Phone.get("introText"));
        backToMenu();

        Phone.tapItem(36); // About
        assertTrue(Phone.waitFor("currentScreen", 20, 3000));
        Phone.sleep(300);
        // The About body is text 88 with {V} replaced by the .jad version, plus a trailing
        // newline.
        assertEquals(Phone.text(88).replace("{V}", jadVersion()) + "\n", Phone.get("introText"));
        backToMenu();

        Phone.tapItem(29); // the portal entry
        assertTrue("portal page", Phone.waitFor("currentScreen", 28, 3000));
        assertEquals("first visit marked", 1, Phone.record()[15]);
        byte[] record = Phone.record();
        record[6] = 2; // a saved game: difficulty, hard unlock, level 1 saved, five levels open
        record[7] = 1;
        record[13] = 0;
        record[8] = 5;
        Phone.storeRecord(record);
        Phone.key(Phone.RIGHT_SOFT); // Back: the main menu rereads the record
        assertTrue("back from the portal", Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);

        Phone.tapItem(33); // Options
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        Phone.sleep(300);
        Phone.tapItem(48); // delete progress
        // The delete prompt is a dialog over Options, so the test waits on menuAction instead of
        // currentScreen.
        assertTrue("prompt 51", Phone.waitFor("menuAction", 51, 3000));
        Phone.sleep(300);
        Phone.tap(200, 120); // Yes
        Phone.sleep(500);
        assertEquals("message 52", Phone.text(52), Phone.get("currentTitle"));
        record = Phone.record();
        // Deleting resets four record bytes. Byte 13 becomes -1 (no saved world), byte 8 becomes 1
        // (one level open), byte 6 goes back to difficulty 1, and byte 7 becomes 0 (hard locked
        // again).
        assertEquals(-1, record[13]);
        assertEquals(1, record[8]);
        assertEquals(1, record[6]);
        assertEquals(0, record[7]);
        Phone.tap(40, 230); // closes the message
        Phone.sleep(300);
        backToMenu();

        Phone.tapItem(39); // Exit
        assertTrue("prompt 20", Phone.waitFor("menuAction", 20, 3000));
        Phone.sleep(300);
        Phone.tap(200, 120); // Yes
        Phone.sleep(1000);
        // Once Yes destroys the MIDlet, the game instance field reads null.
        assertNull("the MIDlet was destroyed", Phone.get("GloftJUPK.game"));
    }
}
