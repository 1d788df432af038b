import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, the quick-time event of level 2 (command 161 on the partner): pressing FIRE in time runs
 * its success chunk; letting the gauge run out runs its failure chunk, which starts it again.
 */
public class QuickTimeEventIT {
    @Test
    public void gaugeRunsOutThenFirePressedInTime() {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on: every level open
        Phone.tapItem(26);
        assertTrue(Phone.waitFor("currentScreen", 8, 3000));
        Phone.sleep(500);
        while (Phone.num("cursorIndex") != 1) {
            Phone.tap(360, 143);
        }
        Phone.tap(200, 93 + 50 * (1 - Phone.num("menuScroll")));
        Phone.load(18);
        Phone.sleep(1000);

        Phone.walkUntil("screenId", 13);
        assertTrue("failure chunk once the gauge runs out", Phone.waitFor("screenId", 2, 6000));
        assertEquals("Dialog 3", Phone.get("dialogText"));
        assertTrue("the box opened", Phone.waitFor("animMode", -1, 2000));
        Phone.tap(200, 120);
        assertTrue("the event again", Phone.waitFor("screenId", 13, 5000));
        Phone.hold(360, 175, 300); // FIRE
        assertTrue("success chunk", Phone.waitFor("screenId", 2, 2000));
        assertEquals("Dialog 2", Phone.get("dialogText"));
    }
}
