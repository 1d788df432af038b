import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the 3 s corner hold on the main menu turns debug on; in the game the corner or '*' opens its option list. */
public class DebugMenuIT {
    private static void pad(int x, int y, int times) {
        for (int n = 0; n < times; n++) {
            Phone.tap(x, y);
        }
    }

    @Test
    public void cornerHoldThenInGameOptions() {
        Phone.toMainMenu();
        assertEquals(false, Phone.get("showHelp"));
        // 3.5 s, beyond the 3 s hold; showHelp is the flag it sets.
        Phone.hold(380, 20, 3500);
        assertEquals("debug on", true, Phone.get("showHelp"));

        Phone.tapItem(26); // level select: every level open now
        assertTrue(Phone.waitFor("currentScreen", 8, 3000));
        Phone.sleep(500);
        // All nine levels are offered because debug is on.
        assertEquals(9, Phone.num("listItemCount"));
        Phone.tap(200, 95); // level 1
        Phone.load(18);
        Phone.sleep(1500);

        Phone.key(42); // '*' opens the list, and it stays open while the key is held
        assertEquals("'*' opens the option list", 14, Phone.num("screenId"));
        // Phone.key presses and releases, so this second press toggles the list shut.
        Phone.key(42);
        assertEquals("'*' closes it", 0, Phone.num("screenId"));
        Phone.tap(380, 20);
        assertTrue("option list", Phone.waitFor("screenId", 14, 2000));
        pad(70, 200, 1); // down: Invincible
        pad(110, 160, 1); // right: on
        Phone.tap(40, 230); // apply
        assertEquals(true, Phone.get("optionFlagA"));
        // Five ups from Invincible wrap past the top to entry 8, the entry Phone.gameWin also
        // uses.
        pad(70, 120, 5); // up, wrapping: Game Win
        assertEquals(8, Phone.num("current_menu_index"));
        pad(110, 160, 1);
        Phone.tap(40, 230);
        Phone.tap(380, 20); // close the list
        assertTrue("level won: results", Phone.waitFor("currentScreen", 25, 5000));
    }
}
