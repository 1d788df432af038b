import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: difficulty in Options (message 47 names it) and for a new game; hard only once unlocked. */
public class DifficultyIT {
    private static boolean hardOffered() {
        // A set bit 31 on an item means the entry is not offered; the low bits hold its text id.
        return (((int[]) Phone.get("itemList"))[2] & 0x80000000) == 0;
    }

    private static void expectMessage(int difficultyText) {
        // Message 47 carries the placeholder %s0, filled with the chosen difficulty's own text.
        String expected = Phone.text(47).replace("%s0", Phone.text(difficultyText));
        assertEquals("message 47 shown", Boolean.TRUE, Phone.get("inMenu"));
        assertEquals(expected, Phone.get("currentTitle"));
        Phone.tap(40, 230); // OK closes the message
        Phone.sleep(300);
        // After the message closes, Back returns to Options (9).
        Phone.tap(200, 230); // Back to Options
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
    }

    @Test
    public void chosenInOptionsAndForANewGame() {
        Phone.toMainMenu();

        Phone.tapItem(33); // Options
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        Phone.tapItem(41);
        assertTrue(Phone.waitFor("currentScreen", 15, 3000));
        Phone.sleep(500);
        assertTrue("hard is locked", !hardOffered());
        Phone.tap(200, 195); // where hard would be: nothing
        Phone.sleep(300);
        // The tap on the locked row leaves the default, Normal (1).
        assertEquals(1, Phone.num("difficulty"));
        Phone.tap(200, 95); // Easy
        Phone.sleep(300);
        assertEquals(0, Phone.num("difficulty"));
        // Byte 6 of the record holds the difficulty, saved as soon as it is chosen.
        assertEquals(0, Phone.record()[6]);
        expectMessage(42);

        byte[] record = Phone.record();
        record[7] = 1; // hard unlocked, as the last level on Normal leaves it
        Phone.storeRecord(record);
        Phone.tap(200, 230); // Back: the main menu rereads the record
        assertTrue(Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);
        Phone.tapItem(33);
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        Phone.tapItem(41);
        assertTrue(Phone.waitFor("currentScreen", 15, 3000));
        Phone.sleep(500);
        assertTrue("hard is offered", hardOffered());
        Phone.tap(200, 195); // Hard
        Phone.sleep(300);
        assertEquals(2, Phone.num("difficulty"));
        expectMessage(44);
        Phone.tap(200, 230);
        assertTrue(Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);

        Phone.tapItem(27); // New game (no save yet): the difficulty choice first
        assertTrue(Phone.waitFor("currentScreen", 15, 3000));
        Phone.sleep(500);
        Phone.tap(200, 145); // Normal
        assertTrue("level loading", Phone.waitFor("currentScreen", 5, 3000));
        // The new-game choice sets the difficulty again, replacing the Hard chosen in Options.
        assertEquals(1, Phone.num("difficulty"));
        assertEquals(1, Phone.num("nextScreenKind"));
    }
}
