import static org.junit.Assert.assertEquals;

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

        Phone.gameOver();
        Phone.tap(200, 120); // Yes
        Phone.sleep(3000);
        assertEquals("still playing", 18, Phone.num("currentScreen"));
        assertEquals("the level restarted", 1, Phone.num("restartCount"));
        assertEquals("no prompt", false, Phone.get("inMenu"));

        Phone.gameOver();
        Phone.tap(200, 190); // No
        Phone.load(7);
    }
}
