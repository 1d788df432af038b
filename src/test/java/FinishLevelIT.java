import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: walking into level 1's exit pickup runs its script (opcode 90, command 175): the results
 * screen, level 2 unlocked and saved as the world to continue, then OK plays level 2.
 */
public class FinishLevelIT {
    @Test
    public void finishLevelOneThenPlayLevelTwo() throws Exception {
        Phone.toMainMenu();
        Phone.tapItem(167); // quick start
        Phone.load(18);
        Phone.sleep(500);
        assertEquals("before: one level open", 1, Phone.record()[8]);

        // Each 2 s hold walks further east; the loop stops once the screen leaves 18, after at
        // most 20 holds.
        for (int n = 0; n < 20 && Phone.num("currentScreen") == 18; n++) {
            Phone.hold(110, 160, 2000); // touch pad east, to the exit pickup
        }
        assertTrue("results screen", Phone.waitFor("currentScreen", 25, 5000));
        byte[] r = Phone.record();
        assertEquals("level 2 unlocked", 2, r[8]);
        // Byte 13 is the saved world index: 1 is level 2.
        assertEquals("level 2 saved for Continue", 1, r[13]);

        Phone.sleep(500);
        Phone.tap(40, 230); // OK
        Phone.load(18);
        assertEquals("on to level 2", 1, Phone.num("currentBank"));
    }

}
