import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5, level 2: the player rides the partner up the level; on the way, the quick-time event
 * (command 161 on the partner): letting the gauge run out runs its failure chunk, which starts it
 * again; pressing FIRE in time runs its success chunk. The ride ends at the exit.
 */
public class QuickTimeEventIT {
    @Test
    public void rideUpThroughTheQuickTimeEventToTheExit() {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on: every level open
        Phone.selectLevel(1);
        Phone.sleep(1000);

        assertTrue("the partner rides up to the event", Phone.waitFor("screenId", 13, 15000));
        // Nothing is pressed after the event appears, so the gauge runs out. Screen 2 is the
        // failure chunk's dialog.
        assertTrue("failure chunk once the gauge runs out", Phone.waitFor("screenId", 2, 6000));
        assertEquals("Dialog 3", Phone.get("dialogText"));
        // animMode -1 marks the box as fully open. Only then does the tap close it.
        assertTrue("the box opened", Phone.waitFor("animMode", -1, 2000));
        Phone.tap(200, 120);
        assertTrue("the event again", Phone.waitFor("screenId", 13, 5000));
        // Same FIRE cell that PlayLevelIT taps.
        Phone.hold(360, 175, 300); // FIRE
        assertTrue("success chunk", Phone.waitFor("screenId", 2, 2000));
        assertEquals("Dialog 2", Phone.get("dialogText"));
        assertTrue(Phone.waitFor("animMode", -1, 2000));
        Phone.tap(200, 120);
        assertTrue("on up to the exit: results", Phone.waitFor("currentScreen", 25, 30000));
    }
}
