import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import javax.microedition.rms.RecordStore;
import org.junit.Assert;

/**
 * The phone the tests play on: starts the suite as the README does (straight into GloftJUPK, with
 * the .jad's properties, on a 240x400 portrait screen), headless, and drives it with key and
 * pointer events. One start per JVM; the build gives each test class a JVM of its own. The game's
 * classes come from MicroEmulator's MIDlet class loader, which rewrites them: the tests reach them
 * through that loader, never through their own copies.
 */
final class Phone {
    /**
     * Negative codes are the game and soft keys; positive codes such as 42 ('*') are characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by start(); before that no game class is found.
     */
    private static ClassLoader loader;

    static void start() {
        // The .jad supplies the MIDlet properties and GloftJUPK names the MIDlet; the device is
        // 240 wide and 400 tall.
        Headless.main(new String[] {"--resizableDevice", "240", "400",
                "--propertiesjad", "target/GloftJUPK.jad", "GloftJUPK"});
        // Taken after Headless.main has started the MIDlet, from that MIDlet's own class.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** The game's class name, as the MIDlet class loader loaded it. */
    static Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Calls the game's static method cls.name, the one of that name taking args.length arguments. */
    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : gameClass(cls).getDeclaredMethods()) {
                // Overloads are told apart only by argument count; the first declared match runs.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            // A failure, including an exception thrown inside the game method, surfaces as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        // No method has that name and argument count.
        throw new RuntimeException(cls + "." + name);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the game and goes to the main menu, answering No to the title's sound prompt. */
    static void toMainMenu() {
        start();
        // Up to 20 s of start-up until the sound prompt (9) shows on screen 4.
        Assert.assertTrue("sound prompt", waitFor("menuAction", 9, 20000) && waitFor("currentScreen", 4, 5000));
        sleep(1000);
        // No, the lower button.
        tap(200, 180);
        sleep(300);
        tap(200, 120);
        Assert.assertTrue("main menu", waitFor("currentScreen", 7, 3000));
        sleep(1000);
    }

    /** Presses and releases a device key code, a few frames apart. */
    static void key(int code) {
        display().keyPressed(code);
        sleep(200);
        display().keyReleased(code);
        sleep(200);
    }

    /** Taps the logical 400x240 picture at (x, y): device (240 - y, x). */
    static void tap(int x, int y) {
        display().pointerPressed(240 - y, x);
        sleep(200);
        DisplayAccess display = display(); // null once the press has ended the MIDlet (exit's Yes)
        if (display != null) {
            display.pointerReleased(240 - y, x);
        }
        sleep(200);
    }

    /** Holds a device key down for ms milliseconds. */
    static void holdKey(int code, int ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        sleep(200);
    }

    /** Holds the pointer at logical (x, y) for ms milliseconds. */
    static void hold(int x, int y, int ms) {
        display().pointerPressed(240 - y, x);
        sleep(ms);
        display().pointerReleased(240 - y, x);
        sleep(200);
    }

    /**
     * Taps menu item id (a text id) in a 3-row list whose rows start at y 70 (main menu, options,
     * difficulty), first scrolling with the list's down arrow until the item shows.
     */
    static void tapItem(int id) {
        for (int n = 0; n < 10; n++) {
            int[] items = (int[]) get("itemList");
            int scroll = num("menuScroll");
            for (int row = 0; row < 3; row++) {
                if ((items[scroll + row] & 0xFFFFFFF) == id) {
                    // Rows are 50 apart; 95 is the middle of the first row, which starts at 70.
                    tap(200, 95 + 50 * row);
                    return;
                }
            }
            // The down arrow scrolls one row, for ten tries at most.
            tap(360, 143);
        }
        throw new AssertionError("item " + id + " not in the list");
    }

    /** Moves the pause-menu cursor with the down arrow onto the item with text id, then taps its row. */
    static void choose(int textId) {
        sleep(800);
        int[] items = (int[]) get("itemList");
        // At most ten moves; items is read once, and only the cursor is re-read.
        for (int i = 0; i < 10 && (items[num("cursorIndex")] & 0xFFFFFFF) != textId; i++) {
            tap(360, 120);
            sleep(200);
        }
        // Pause rows start near y 69, 50 apart, counted from the scroll position.
        tap(200, 69 + 50 * (num("cursorIndex") - num("menuScroll")));
    }

    /** Value of a static field of GameScreen (or of the class named before a dot). */
    static Object get(String name) {
        String cls = "GameScreen";
        int dot = name.indexOf('.');
        // A name such as "AudioEngine.buffer" reads that class; a plain name reads GameScreen.
        if (dot > 0) {
            cls = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        try {
            Field f = gameClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Value of an int field of the game's Actor. */
    static int actorInt(Object actor, String name) throws Exception {
        Field f = gameClass("Actor").getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    /** Text id, as the game reads it from its text pack. */
    static String text(int id) {
        return (String) call("AudioEngine", "textAt", id);
    }

    static int num(String name) {
        // Any numeric field (byte, short or int) is widened to int.
        return ((Number) get(name)).intValue();
    }

    /** Waits until the static int field equals value; false after ms milliseconds. */
    static boolean waitFor(String name, int value, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (num(name) == value) {
                sleep(150); // the new screen's enter phase, which resets the touch input, runs first
                return true;
            }
            sleep(50);
        }
        // One last look after the deadline, so a change right at the end still counts.
        return num(name) == value;
    }

    /** Waits through the loader (pressing FIRE when it waits for a key) until the target screen. */
    static void load(int target) {
        // At most 40 rounds of half a second, 20 s in all; screen 5 is the loader waiting for a
        // key, answered with FIRE.
        for (int n = 0; n < 40 && num("currentScreen") != target; n++) {
            sleep(500);
            if (num("currentScreen") == 5) {
                key(FIRE);
            }
        }
        // The message names the screen the wait ended on.
        Assert.assertTrue("screen " + target + ", not " + num("currentScreen"), waitFor("currentScreen", target, 3000));
    }

    /** From the main menu, plays level index level (0..8) from the level select list. */
    static void selectLevel(int level) {
        tapItem(26);
        Assert.assertTrue("level select", waitFor("currentScreen", 8, 3000));
        sleep(500);
        // The down arrow moves the cursor, and the list scrolls with it.
        while (num("cursorIndex") != level) {
            tap(360, 143); // down arrow
        }
        // Level rows start at y 93 here, 50 apart, counted from the scroll.
        tap(200, 93 + 50 * (level - num("menuScroll")));
        load(18);
    }

    /** Debug list entry 7 "Game Over" (debug on) kills the player; waits for the retry prompt 59. */
    static void gameOver() {
        debugEntry(7);
        Assert.assertTrue("retry prompt", waitFor("menuAction", 59, 8000) && (Boolean) get("inMenu"));
        sleep(300);
    }

    /** Debug list entry 8 "Game Win" (command 175) wins the level; waits for the results screen 25. */
    static void gameWin() {
        debugEntry(8);
        Assert.assertTrue("results", waitFor("currentScreen", 25, 8000));
        sleep(500);
    }

    /** Turns the debug list's entry index on and closes the list. */
    private static void debugEntry(int index) {
        tap(380, 20);
        Assert.assertTrue("option list", waitFor("screenId", 14, 2000));
        // Downs wrap round the list until the cursor reaches index.
        while (num("current_menu_index") != index) {
            tap(70, 200); // down
        }
        tap(110, 160); // on
        tap(40, 230); // apply
        tap(380, 20); // close
    }

    /** Walks right (key held) until the static int field equals value. */
    static void walkUntil(String name, int value) {
        // The key is held, not tapped, so walking goes on for the whole wait of up to 10 s.
        display().keyPressed(RIGHT);
        boolean reached = waitFor(name, value, 10000);
        // Released before the assertion, so a failure leaves no key held.
        display().keyReleased(RIGHT);
        Assert.assertTrue(name + " " + value + " while walking", reached);
    }

    /** The game's saved record, from the one record store the game keeps. */
    static byte[] record() {
        // The store name is looked up on every call.
        return (byte[]) call("AudioEngine", "loadRecord", RecordStore.listRecordStores()[0]);
    }

    /** Replaces the game's saved record. */
    static void storeRecord(byte[] data) {
        call("AudioEngine", "saveRecord", RecordStore.listRecordStores()[0], data);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
