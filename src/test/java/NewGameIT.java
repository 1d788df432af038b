import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: quick start (item 167) with no save; Continue (item 55) from the saved record; level select
 * offering only the unlocked levels; New game over a save asks prompt 23 and Yes clears the save.
 */
public class NewGameIT {
    @Test
    public void quickStartContinueLevelSelectAndNewGame() throws Exception {
        Phone.toMainMenu();
        // With no save the menu offers quick start (167) in place of Continue (55).
        assertTrue("no save: quick start, no Continue", shown(167) && !shown(55));

        Phone.tapItem(167);
        play();
        assertEquals(0, Phone.num("currentBank"));
        // Starting a game saves level 1's world, index 0, for Continue.
        assertEquals("saved world", 0, Phone.record()[13]);
        for (int n = 0; n < 20 && Phone.num("currentScreen") == 18; n++) {
            Phone.hold(110, 160, 2000); // touch pad east, to the level's exit pickup
        }
        assertTrue("level 1 finished", Phone.waitFor("currentScreen", 25, 5000));
        Phone.sleep(500);
        Phone.tap(200, 230); // Back: to the main menu
        Phone.load(7);
        Phone.sleep(500);
        // Finishing a level leaves a save, so Continue replaces quick start.
        assertTrue("a save: Continue, no quick start", shown(55) && !shown(167));

        Phone.tapItem(26);
        assertTrue("level select", Phone.waitFor("currentScreen", 8, 3000));
        Phone.sleep(500);
        // Finishing level 1 unlocked level 2, so there are two rows.
        assertEquals("levels 1 and 2 unlocked", 2, Phone.num("listItemCount"));
        Phone.tap(200, 230); // Back
        assertTrue(Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);

        Phone.tapItem(55);
        play();
        // Continue loads the world saved on finishing level 1: bank 1, level 2.
        assertEquals("Continue loads the saved world", 1, Phone.num("currentBank"));
        Phone.sleep(1500);
        Phone.tap(325, 25); // pause
        assertTrue("pause menu", Phone.waitFor("currentScreen", 11, 3000));
        Phone.sleep(800);
        int[] pause = (int[]) Phone.get("itemList");
        // The low 28 bits of an item are its text id; 25 is the pause menu's Main menu entry.
        while ((pause[Phone.num("cursorIndex")] & 0xFFFFFFF) != 25) {
            Phone.tap(360, 120); // down arrow, to "Main menu"
        }
        // Rows are 50 apart from y 69; the row is the cursor's offset from the scroll.
        Phone.tap(200, 69 + 50 * (Phone.num("cursorIndex") - Phone.num("menuScroll")));
        assertTrue(Phone.waitFor("menuAction", 58, 2000));
        Phone.sleep(500);
        Phone.tap(200, 120); // Yes
        Phone.load(7);
        Phone.sleep(500);

        Phone.tapItem(27);
        // New game over a save first asks prompt 23; inMenu shows that the prompt is open.
        assertTrue("overwrite prompt", Phone.waitFor("menuAction", 23, 2000) && (Boolean) Phone.get("inMenu"));
        Phone.sleep(500);
        Phone.tap(200, 120); // Yes
        assertTrue("difficulty", Phone.waitFor("currentScreen", 15, 3000));
        byte[] r = Phone.record();
        // Yes clears the save: no world (-1) and one level open.
        assertEquals("save cleared", -1, r[13]);
        assertEquals("unlocks cleared", 1, r[8]);
        Phone.sleep(500);
        Phone.tapItem(42); // Easy
        play();
        assertEquals(0, Phone.num("currentBank"));
        assertEquals(0, Phone.num("difficulty"));
    }

    private static boolean shown(int id) {
        int[] items = (int[]) Phone.get("itemList");
        for (int i = 0; i < items.length; i++) {
            // The top bits carry flags, so only the low 28 bits are compared with the text id.
            if ((items[i] & 0xFFFFFFF) == id) {
                return true;
            }
        }
        return false;
    }

    /** Through the loader (it waits for a key at the end) to screen target. */

    private static void play() {
        // 18 is the playing screen; Phone.load answers the loader's key wait.
        Phone.load(18);
        Phone.sleep(500);
    }
}
