import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Job 5, the scripts of level 3's walk: a checkpoint pickup, a cutscene whose dialog a tap closes
 * and whose rest the Skip key cuts short, a door that carries the player on and a collection
 * entry the pause menu then lists; a failure after the checkpoint restarts the level there.
 */
public class ScriptedLevelIT {
    @Test
    public void checkpointCutsceneDoorAndRetryAtTheCheckpoint() throws Exception {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on: every level open
        Phone.selectLevel(2);
        Phone.sleep(1000);

        Phone.walkUntil("screenId", 2); // the cutscene
        // hasExtras is set by the checkpoint pickup, which lies before the cutscene.
        assertEquals("checkpoint taken on the way", true, Phone.get("hasExtras"));
        assertTrue("its dialog", Phone.waitFor("dialogState", 0, 2000));
        assertEquals("Dialog 1", Phone.get("dialogText"));
        assertTrue("the box opened", Phone.waitFor("animMode", -1, 2000));
        Phone.tap(200, 120);
        assertEquals("a tap closes the dialog", -1, Phone.num("dialogState"));
        assertEquals("the cutscene goes on", 2, Phone.num("screenId"));
        Phone.tap(360, 230); // Skip
        // screenId 0 means the scripted chunk has ended and play goes on.
        assertEquals("skipped", 0, Phone.num("screenId"));

        Phone.walkUntil("screenId", 15); // the door
        assertTrue(Phone.waitFor("screenId", 0, 5000));
        assertEquals("through the door", 540, playerX());
        assertTrue("a collection entry after it", Phone.waitFor("dialogState", 0, 5000));
        assertTrue(Phone.waitFor("animMode", -1, 2000));
        Phone.tap(200, 120);
        // Pause is screen 11. Item 142 opens the collection list (screen 19), and item 56 resumes
        // play (screen 18).
        Phone.tap(325, 25); // pause: the collection list is offered now
        assertTrue(Phone.waitFor("currentScreen", 11, 3000));
        Phone.choose(142);
        assertTrue("collection list", Phone.waitFor("currentScreen", 19, 3000));
        Phone.tap(200, 230); // Back
        assertTrue(Phone.waitFor("currentScreen", 11, 3000));
        Phone.choose(56);
        assertTrue("resumed", Phone.waitFor("currentScreen", 18, 3000));
        Phone.sleep(1000);

        // gameOver forces the failure that raises the retry prompt.
        Phone.gameOver();
        Phone.tap(200, 120); // Yes
        Phone.sleep(3000);
        int x = playerX();
        // The range 100 to 200 excludes the door's 540, so the restart came back at the checkpoint
        // and not past it.
        assertTrue("restarted at the checkpoint: " + x, x > 100 && x < 200);
    }

    private static int playerX() throws Exception {
        Field f = Phone.gameClass("Actor").getDeclaredField("x");
        f.setAccessible(true);
        // Shifts off the 8 fraction bits, e.g. 138240 >> 8 = 540 pixels.
        return f.getInt(Phone.get("playerSprite")) >> 8;
    }
}
