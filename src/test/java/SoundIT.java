/*
 * Turns sound and option 49 on and off from the title prompt, the main menu's Options and the
 * pause menu's options, checking soundEnabled and the saved record after each change: byte 0
 * follows sound and byte 2 follows option 49. A proxy on the emulated Device logs vibrate
 * durations into pulses, so turning option 49 on must give one 300 ms pulse and turning it off
 * none. Each step waits for the screen the tap before it opens, so the order of steps is fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Job 2: sound on/off (title prompt, Options, in-game options); option 49 on/off with its 300 ms pulse. */
public class SoundIT {
    /**
     * The proxy adds to this on whatever thread calls vibrate, while the test thread reads it, and
     * Vector's locking covers both sides.
     */
    private static final Vector<Integer> pulses = new Vector<Integer>();

    private static byte savedByte(int i) {
        return Phone.record()[i];
    }

    /** Records the phone's vibrate calls (the 300 ms feedback) and passes every call on. */
    private static void watchVibrator() {
        final Device real = DeviceFactory.getDevice();
        // Replaces the device that DeviceFactory hands out with a proxy over the real one, so
        // later vibrate calls made through DeviceFactory.getDevice() are logged, and every call
        // still reaches the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        pulses.add((Integer) args[0]);
                    }
                    try {
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows what the real device threw rather than the reflection wrapper,
                        // so callers see the same exception as they would without the proxy.
                        throw e.getCause();
                    }
                }));
    }

    @Test
    public void soundAndOption49TurnOnAndOff() {
        Phone.start();
        assertTrue("sound prompt", Phone.waitFor("menuAction", 9, 20000) && Phone.waitFor("currentScreen", 4, 5000));
        Phone.sleep(1000);
        Phone.tap(200, 120); // Yes
        Phone.sleep(300);
        assertEquals("sound on from the title prompt", true, Phone.get("soundEnabled"));
        assertEquals(1, savedByte(0));
        Phone.tap(200, 120);
        assertTrue("main menu", Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(1000);

        // Four taps on the list's down arrow move the selection four items, to Options; the tap at
        // (200, 195) then picks it.
        for (int n = 0; n < 4; n++) {
            Phone.tap(360, 143); // list arrow: down to Options
        }
        Phone.tap(200, 195);
        assertTrue("options", Phone.waitFor("currentScreen", 9, 3000));
        Phone.tap(200, 95); // Sound
        assertTrue("sound on/off", Phone.waitFor("currentScreen", 10, 3000));
        Phone.tap(200, 170); // Off
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        assertEquals("sound off from Options", false, Phone.get("soundEnabled"));
        assertEquals(0, savedByte(0));

        // Installed only after sound is turned off, so pulses holds nothing from the earlier steps
        // and the next checks see option 49 alone.
        watchVibrator();
        Phone.tap(200, 145); // option 49
        assertTrue(Phone.waitFor("currentScreen", 10, 3000));
        Phone.tap(200, 170); // Off
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        assertEquals(0, savedByte(2));
        assertTrue("no pulse when turned off", pulses.isEmpty());
        Phone.tap(200, 145);
        assertTrue(Phone.waitFor("currentScreen", 10, 3000));
        Phone.tap(200, 120); // On
        assertTrue(Phone.waitFor("currentScreen", 9, 3000));
        assertEquals(1, savedByte(2));
        // One entry only: turning option 49 on gave one 300 ms pulse, and turning it off gave
        // none.
        assertEquals("300 ms feedback", "[300]", pulses.toString());

        Phone.tap(200, 230); // Back; then play level 1
        assertTrue(Phone.waitFor("currentScreen", 7, 3000));
        Phone.sleep(500);
        Phone.tapItem(26);
        assertTrue(Phone.waitFor("currentScreen", 8, 3000));
        Phone.sleep(500);
        Phone.tap(200, 140);
        Phone.load(18);
        Phone.sleep(1500);
        hideAndShow(); // the phone hides the game: the pause menu opens
        assertTrue("paused", Phone.waitFor("currentScreen", 11, 3000));
        Phone.sleep(500);
        Phone.tap(200, 119); // Options
        assertTrue("in-game options", Phone.waitFor("currentScreen", 12, 3000));
        Phone.sleep(300);
        Phone.tap(200, 94); // Sound
        assertTrue(Phone.waitFor("currentScreen", 13, 3000));
        Phone.sleep(300);
        Phone.tap(200, 95); // On
        assertTrue(Phone.waitFor("currentScreen", 12, 3000));
        assertEquals("sound on in the game", true, Phone.get("soundEnabled"));
        assertEquals(1, savedByte(0));
        Phone.tap(200, 144); // option 49
        assertTrue(Phone.waitFor("currentScreen", 13, 3000));
        Phone.sleep(300);
        Phone.tap(200, 145); // Off
        assertTrue(Phone.waitFor("currentScreen", 12, 3000));
        assertEquals(0, savedByte(2));
        // Still one entry: turning option 49 off in the game adds no pulse.
        assertEquals("[300]", pulses.toString());
    }

    /**
     * Shows a blank Form for 500 ms in place of the game's Displayable, then restores that same
     * object; the test expects this hide to open the pause menu (screen 11).
     */
    private static void hideAndShow() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        display.setCurrent(new Form(""));
        Phone.sleep(500);
        display.setCurrent(game);
    }
}
