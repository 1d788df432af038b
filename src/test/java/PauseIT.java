import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 8: pause by the pause button and when the phone hides the canvas; resume, restart (prompt 164),
 * the exit prompt (20, No then Yes) and back to the main menu (prompt 58).
 */
public class PauseIT {
    @Test
    public void pauseMenuResumesRestartsAndQuitsToTheMainMenu() {
        Phone.toMainMenu();
        // The first row of the main menu is quick start here.
        Phone.tap(200, 95); // quick start
        Phone.load(18);
        Phone.sleep(1500);

        Phone.tap(325, 25); // pause button
        assertTrue("pause button opens the pause menu", Phone.waitFor("currentScreen", 11, 3000));
        // 56 is Resume, which Phone.choose finds by its text id.
        Phone.choose(56);
        assertTrue("resume", Phone.waitFor("currentScreen", 18, 3000));
        Phone.sleep(1000);

        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable canvas = display.getCurrent();
        // Another Displayable in front hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.sleep(1000);
        // When the canvas is shown again, the game must be waiting in the pause menu, not playing.
        display.setCurrent(canvas);
        assertTrue("hiding the canvas opens the pause menu", Phone.waitFor("currentScreen", 11, 3000));

        Phone.choose(57);
        // Restart asks prompt 164 before the level resets.
        assertTrue("restart prompt", Phone.waitFor("menuAction", 164, 2000));
        Phone.sleep(500);
        Phone.tap(200, 120); // Yes
        assertTrue("restarted level", Phone.waitFor("currentScreen", 18, 3000));
        Phone.sleep(1500);

        Phone.tap(325, 25);
        assertTrue("paused again", Phone.waitFor("currentScreen", 11, 3000));
        Phone.choose(39);
        assertTrue("exit prompt", Phone.waitFor("menuAction", 20, 2000));
        Phone.sleep(500);
        // No is the lower button at y 180; Yes is the upper one at 120.
        Phone.tap(200, 180); // No: stays paused
        Phone.sleep(800);
        assertTrue("No keeps the pause menu", Phone.num("currentScreen") == 11);

        Phone.choose(25);
        assertTrue("main-menu prompt", Phone.waitFor("menuAction", 58, 2000));
        Phone.sleep(500);
        Phone.tap(200, 120); // Yes: the loader unloads the level, then waits for a key
        // The loader brings the game back to the main menu (7).
        Phone.load(7);

        Phone.sleep(500);
        Phone.tap(200, 95); // first entry (Continue or quick start) plays again
        Phone.load(18);
        Phone.sleep(1500);
        Phone.tap(325, 25);
        assertTrue("paused in the second game", Phone.waitFor("currentScreen", 11, 3000));
        Phone.choose(39);
        assertTrue("exit prompt again", Phone.waitFor("menuAction", 20, 2000));
        Phone.sleep(500);
        Phone.tap(200, 120); // Yes: the MIDlet is destroyed
        // The MIDlet gets 2 s to be torn down before its static reference is checked.
        Phone.sleep(2000);
        assertTrue("exit destroys the game", Phone.get("GloftJUPK.game") == null);
    }
}
