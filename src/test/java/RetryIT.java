import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: the player walks into level 1's hazard and dies, prompt 59 asks to retry; Yes restarts
 * the level, No goes back to the main menu.
 */
public class RetryIT {
    @Test
    public void failThenRetryThenGiveUp() {
        Phone.toMainMenu();
        Phone.tapItem(167);
        Phone.load(18);
        Phone.sleep(1500);

        fail();
        Phone.tap(200, 120); // Yes
        Phone.sleep(3000);
        assertEquals("still playing", 18, Phone.num("currentScreen"));
        // restartCount is 1 after the first Yes, which shows a real restart and not just a closed
        // prompt.
        assertEquals("the level restarted", 1, Phone.num("restartCount"));
        assertEquals("no prompt", false, Phone.get("inMenu"));

        fail();
        Phone.tap(200, 190); // No
        // No leads back to screen 7, the main menu.
        Phone.load(7);
    }

    /** Walks down from the start into the hazard; the retry prompt follows the player's death. */
    private static void fail() {
        Phone.holdKey(Phone.DOWN, 1500);
        // Both the prompt's action id and inMenu must hold, so a stale menuAction alone does not
        // pass.
        assertTrue("retry prompt", Phone.waitFor("menuAction", 59, 8000) && (Boolean) Phone.get("inMenu"));
        Phone.sleep(300);
    }
}
