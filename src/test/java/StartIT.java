import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logos, loading, the title with its sound prompt, then the main menu. */
public class StartIT {
    @Test
    public void bootsThroughTheTitleToTheMainMenu() {
        Phone.start();
        // 20 s allows for the logos and loading before the title appears.
        assertTrue("title screen", Phone.waitFor("currentScreen", 4, 20000));
        assertTrue("sound prompt", Phone.waitFor("menuAction", 9, 2000));
        Phone.sleep(1000);
        Phone.tap(200, 180);
        Phone.sleep(300);
        Phone.tap(200, 120);
        assertTrue("main menu", Phone.waitFor("currentScreen", 7, 3000));
    }
}
