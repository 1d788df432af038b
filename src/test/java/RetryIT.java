import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the player fails (here by the debug list's "Game Over", the placeholder levels have no
 * hazard), prompt 59 asks to retry; Yes restarts the level, No goes back to the main menu.
 */
public class RetryIT {
    @Test
    public void failThenRetryThenGiveUp() {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on
        Phone.tapItem(167);
        Phone.load(18);
        Phone.sleep(1500);

        fail();
        Phone.tap(200, 120); // Yes
        Phone.sleep(3000);
        assertEquals("still playing", 18, Phone.num("currentScreen"));
        assertEquals("the level restarted", 1, Phone.num("restartCount"));
        assertEquals("no prompt", false, Phone.get("inMenu"));

        fail();
        Phone.tap(200, 190); // No
        Phone.load(7);
    }

    /** Debug list entry 7 "Game Over" kills the player; the retry prompt follows. */
    private static void fail() {
        Phone.tap(380, 20);
        assertTrue("option list", Phone.waitFor("screenId", 14, 2000));
        while (Phone.num("current_menu_index") != 7) {
            Phone.tap(70, 200); // down
        }
        Phone.tap(110, 160); // on
        Phone.tap(40, 230); // apply
        Phone.tap(380, 20); // close
        assertTrue("retry prompt", Phone.waitFor("menuAction", 59, 8000) && (Boolean) Phone.get("inMenu"));
        Phone.sleep(300);
    }
}
