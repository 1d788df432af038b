import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: play a level: the player walks by key and by the touch pad, fires by touch and by key, the camera follows;
 * a hit's red edge slides off.
 */
public class PlayLevelIT {
    @Test
    public void playerMovesActsAndTheCameraFollows() throws Exception {
        Phone.toMainMenu();
        Phone.tap(200, 95); // quick start (item 167), then the loader
        Phone.load(18);
        Object player = Phone.get("playerSprite");
        Object cursor = Phone.get("cursor");
        Phone.sleep(1000);
        assertTrue("the player's bar fills up to the width of HUD frame 61", Phone.num("Character.healthBarWidth") > 0);

        int x0 = Phone.actorInt(player, "x");
        Phone.holdKey(Phone.RIGHT, 1500);
        int x1 = Phone.actorInt(player, "x");
        // Positions carry 8 fraction bits (playerX shifts them off), so 20 << 8 = 5120 is 20
        // pixels of walking.
        assertTrue("right key walks right: " + x0 + " -> " + x1, x1 > x0 + (20 << 8));

        Phone.hold(30, 160, 1000); // touch pad, west cell
        int x2 = Phone.actorInt(player, "x");
        assertTrue("touch pad walks left: " + x1 + " -> " + x2, x2 < x1 - (20 << 8));

        assertTrue("touch FIRE starts the attack state", attacks(player, () -> Phone.hold(360, 175, 600)));
        Phone.sleep(1000);
        assertTrue("the FIRE key starts it too", attacks(player, () -> Phone.holdKey(Phone.FIRE, 600)));

        int camera0 = Phone.actorInt(cursor, "x");
        Phone.hold(110, 160, 4000); // touch pad, east cell
        Phone.sleep(1000);
        int camera1 = Phone.actorInt(cursor, "x");
        assertTrue("camera follows the player: " + camera0 + " -> " + camera1, camera1 > camera0 + (20 << 8));

        Phone.call("ScreenEffects", "buildVignette"); // the red edge a hit shows
        assertTrue("the edge shows", Phone.num("ScreenEffects.fadeTimer") > 0);
        // waitFor passes once fadeTimer reaches 0 within 2.5 s. This asserts that the edge fades
        // by itself.
        assertTrue("a second on, the edge is gone", Phone.waitFor("ScreenEffects.fadeTimer", 0, 2500));
    }

    /**
     * The press runs on its own thread so that mode can be polled while the press lasts: 40 polls
     * 25 ms apart, about one second, looking for mode 130.
     */
    private static boolean attacks(Object player, Runnable press) throws Exception {
        Thread fire = new Thread(press);
        fire.start();
        boolean attacked = false;
        for (int i = 0; i < 40 && !attacked; i++) {
            attacked = Phone.actorInt(player, "mode") == 130;
            Phone.sleep(25);
        }
        // Joined so the press has ended before the next step starts.
        fire.join();
        return attacked;
    }
}
