import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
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
        // Held 3.5 s, past the 3 s the corner needs; without debug the later levels would not be
        // offered.
        Phone.hold(380, 20, 3500); // debug on: every level open
        for (int level = 0; level < 9; level++) {
            Phone.selectLevel(level);
            // currentBank counts from 0, like the loop index.
            assertEquals("level " + (level + 1), level, Phone.num("currentBank"));
            assertNotNull("player", Phone.get("playerSprite"));
            Phone.sleep(1500);
            assertEquals("still playing", 18, Phone.num("currentScreen"));
            if (level == 4) {
                assertTrue("the dark level lights a spot around the player", spotlight());
            }

            Phone.gameWin();
            // There is no Back after the ninth level: OK leads on to the hard unlock and the
            // credits.
            if (level < 8) {
                Phone.tap(200, 230); // Back
                // Back goes through the loader to the main menu (7), where selectLevel starts.
                Phone.load(7);
                Phone.sleep(500);
            }
        }
        Phone.tap(40, 230); // OK after the last level
        assertTrue("hard unlocked", Phone.waitFor("currentScreen", 26, 3000));
        // Byte 7 of the record is the hard-unlock flag.
        assertEquals("hard unlock saved", 1, Phone.record()[7]);
        Phone.sleep(500);
        Phone.tap(40, 230);
        assertTrue("credits", Phone.waitFor("currentScreen", 20, 3000));
    }

    /**
     * The dark level, darkened at its start: a floor point in the spot left of the player's start
     * stays lit in every look at the screen, while a floor point far right is dimmed in most. A
     * whole-screen dimming would leave the first dimmed from each frame's end until its floor is
     * repainted in the next.
     */
    private static boolean spotlight() {
        int lit = 0, dimmed = 0;
        for (int n = 0; n < 20; n++) {
            // Only the low byte is read; the gap between 0x30 and 0x18 keeps a borderline value
            // from counting as either.
            lit += (pixel(60, 70) & 0xFF) >= 0x30 ? 1 : 0;
            dimmed += (pixel(300, 40) & 0xFF) < 0x18 ? 1 : 0;
            Phone.sleep(25);
        }
        // Every sample must be lit, but only more than half need be dimmed.
        return lit == 20 && dimmed > 10;
    }

    /** Colour of the logical picture at (x, y) in the game's screen buffer: device (240 - y, x). */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Phone.get("AudioEngine.buffer")).getRGB(rgb, 0, 1, 240 - y, x, 1, 1);
        return rgb[0];
    }

}
