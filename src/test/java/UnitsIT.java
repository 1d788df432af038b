import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Job 5, the units' own updates: each unit placed in a level acts, with no throw. Level 6: types
 * 6, 22 and 18 (updateState2), 43 (the hint the FIRE button takes away) and 42 (a touch starts its
 * quick-time event, after which it walks off); level 8, the boss world: types 36 and 42; level 2:
 * type 24, the pursuer that comes up once the ride stops on a trigger; its kill ends in the retry
 * prompt, whose Yes replays the level.
 */
public class UnitsIT {
    @Test
    public void placedUnitsActInTheirLevels() throws Exception {
        Phone.toMainMenu();
        Phone.hold(380, 20, 3500); // debug on: every level open

        // selectLevel is zero-based: 5 is level 6, 7 is level 8, 1 is level 2.
        Phone.selectLevel(5);
        // The snapshot is taken before any input. Each id must appear in it, or states leaves null
        // and assertChanged fails.
        String[] before = states(50, 51, 52, 420, 430);
        Phone.sleep(1000);
        Phone.hold(360, 175, 250); // FIRE inside the hint's box
        Phone.holdKey(Phone.RIGHT, 500); // up to the type 6
        Phone.holdKey(Phone.UP, 750); // into the type 42: its quick-time event
        // The result is not checked. assertChanged decides whether the units acted.
        Phone.waitFor("screenId", 0, 8000); // the event runs out
        Phone.sleep(1000);
        assertChanged(before, states(50, 51, 52, 420, 430));
        // gameWin ends the level, and Back returns to the main menu, screen 7.
        Phone.gameWin();
        Phone.tap(200, 230); // Back
        Phone.load(7);

        Phone.selectLevel(7);
        before = states(360, 420);
        Phone.sleep(5000);
        assertChanged(before, states(360, 420));
        Phone.gameWin();
        Phone.tap(200, 230);
        Phone.load(7);

        Phone.selectLevel(1);
        Object player = Phone.get("playerSprite");
        before = states(41);
        Phone.display().keyPressed(Phone.LEFT); // steer onto the trigger beside the way up
        // Positions carry 8 fraction bits, so 170 << 8 = 43520 is x 170 pixels. LEFT is held until
        // the player is there.
        while (Phone.actorInt(player, "x") > 170 << 8) {
            Phone.sleep(20);
        }
        Phone.display().keyReleased(Phone.LEFT);
        // Up to 100 polls 100 ms apart, about 10 s, for unit 41's state to change.
        for (int i = 0; i < 100 && states(41)[0].equals(before[0]); i++) {
            Phone.sleep(100);
        }
        assertChanged(before, states(41));
        // its hits kill the stopped player; the kill ends in the retry prompt, and Yes replays level 2
        assertTrue("retry prompt", Phone.waitFor("menuAction", 59, 60000) && (Boolean) Phone.get("inMenu"));
        Phone.sleep(300);
        Phone.tap(200, 120); // Yes
        Phone.sleep(3000);
        assertEquals("still playing", 18, Phone.num("currentScreen"));
        assertEquals("replayed", 1, Phone.num("restartCount"));
        assertEquals("level 2 again", 1, Phone.num("currentBank"));
        // 200 << 8 = 51200 is the level's start x of 200 pixels.
        assertEquals("back at the start", 200 << 8, Phone.actorInt(Phone.get("playerSprite"), "x"));
    }

    /** Each unit's mode, position and dead flag. */
    private static String[] states(int... ids) throws Exception {
        String[] out = new String[ids.length];
        // Only slots below actorCount are searched, and null slots are skipped. If an id appears
        // twice, the last match wins.
        Object[] actors = (Object[]) Phone.get("Actor.actors");
        for (int i = 0; i < ids.length; i++) {
            for (int k = 0; k < Phone.num("Actor.actorCount"); k++) {
                Object a = actors[k];
                if (a != null && Phone.actorInt(a, "id") == ids[i]) {
                    out[i] = "unit " + ids[i] + ": mode " + Phone.actorInt(a, "mode") + " at " + Phone.actorInt(a, "x") + ","
                            + Phone.actorInt(a, "y") + (bool(a, "dead") ? " dead" : "");
                }
            }
        }
        return out;
    }

    /** Still playing, the frame count moving (it stops if the game loop throws), and each unit changed. */
    private static void assertChanged(String[] before, String[] after) {
        assertEquals("still playing", 18, Phone.num("currentScreen"));
        long frame = Phone.num("AudioEngine.frameCount");
        Phone.sleep(300);
        // frameCount must advance over 300 ms. If it stands still, the game loop has stopped.
        assertTrue("the game loop runs", Phone.num("AudioEngine.frameCount") > frame);
        for (int i = 0; i < before.length; i++) {
            assertTrue(before[i] + " acts", after[i] != null && !after[i].equals(before[i]));
        }
    }

    private static boolean bool(Object actor, String name) throws Exception {
        // Reads the private Actor field by reflection.
        Field f = Phone.gameClass("Actor").getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(actor);
    }
}
