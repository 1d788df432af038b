import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each of the nine levels "/11".."/19" loads from level select and plays with no error (debug on
 * opens them all); each is won by the debug list's "Game Win" (command 175). After the ninth, on
 * Normal with Hard still locked, the hard-unlock screen 26 saves the unlock, then the credits (20).
 */
public class AllLevelsIT {
    @Test
    public void everyLevelLoadsAndTheLastLeadsToTheCredits() throws Exception {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on: every level open
        for (int level = 0; level < 9; level++) {
            Phone.selectLevel(level);
            assertEquals("level " + (level + 1), level, Phone.num("currentBank"));
            assertNotNull("player", Phone.get("playerSprite"));
            Phone.sleep(1500);
            assertEquals("still playing", 18, Phone.num("currentScreen"));

            Phone.tap(380, 20); // debug list: Game Win
            assertTrue(Phone.waitFor("screenId", 14, 2000));
            while (Phone.num("current_menu_index") != 8) {
                Phone.tap(70, 200);
            }
            Phone.tap(110, 160);
            Phone.tap(40, 230);
            Phone.tap(380, 20);
            assertTrue("results", Phone.waitFor("currentScreen", 25, 8000));
            Phone.sleep(500);
            if (level < 8) {
                Phone.tap(200, 230); // Back
                Phone.load(7);
                Phone.sleep(500);
            }
        }
        Phone.tap(40, 230); // OK after the last level
        assertTrue("hard unlocked", Phone.waitFor("currentScreen", 26, 3000));
        assertEquals("hard unlock saved", 1, Phone.record()[7]);
        Phone.sleep(500);
        Phone.tap(40, 230);
        assertTrue("credits", Phone.waitFor("currentScreen", 20, 3000));
    }

}
