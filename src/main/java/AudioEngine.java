/*
 * Runs the game on a fixed-rate thread and draws each frame off-screen. Each pass polls the keys,
 * calls the subclass's runGameLoop, which draws through the shared static graphics of a 240x400
 * buffer, and then copies that buffer to the screen in paint. Key events arrive on the UI thread;
 * they gather in fields guarded by keyLock, and pollKeys moves them into per-frame state at the
 * start of each frame. initCanvas must run before any drawing helper, since graphics stays null
 * until then. Pack data is read from resources: open keeps a current pack for loadBytes and
 * loadObject, while openPack and loadAudio read only the entries they need. Hiding and showing the
 * canvas stops and restarts the music and marks the frame as interrupted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas of GameScreen: frame loop, keys, drawing helpers, 24.8 fixed-point math, resource
 * packs, text, music and the record store. The game draws a 400x240 landscape picture onto the
 * 240x400 portrait device: logical (x, y) is device (240 - y, x), as in ScreenEffects.
 *
 * Pack file (resource "/0".."/20"), big-endian: int count, then count times {int length; bytes}.
 * Typed entry (loadObject): a type byte, then 1 int[]: int n, n ints; 2 int[][]: int rows, rows
 * times {int n, n ints}; 3 short[]: int n, n shorts.
 * Text entry: unsigned short n, then n times {unsigned short length; bytes in the set encoding}.
 * Music entry: a whole media file; its type is told by its first bytes (see mediaType).
 */
abstract class AudioEngine extends Canvas implements Runnable {
    /**
     * Both statics are set from the constructor's untyped arguments; a wrong type fails with a
     * ClassCastException at construction.
     */
    static MIDlet midlet;
    static Display display;
    /**
     * Shared by every static drawing helper and by Animator; it stays null until initCanvas
     * creates the buffer.
     */
    static Graphics graphics;
    private static Image buffer;
    private static boolean running;
    /**
     * hides counts every hideNotify, so the loop can tell that a hide happened during a frame even
     * if the canvas was shown again before the frame ended.
     */
    private static boolean shown;
    private static int hides;

    /**
     * Set on hide; cleared only after a whole frame that started shown and saw no hide, so game
     * code can tell that the current frame was disturbed.
     */
    static boolean interrupted;
    static int redrawRequest;
    /**
     * Milliseconds since the previous frame began; the first frame gets about 0 because frameStart
     * is set just before the loop.
     */
    static int frameDelta;
    static int frameCount;
    private static long frameStart;
    /**
     * The target frame length, about 20 frames a second; run sleeps whatever time the frame
     * leaves.
     */
    private static final int FRAME_MS = 50;

    AudioEngine(Object first, Object second) {
        midlet = (MIDlet) first;
        display = (Display) second;
    }

    public void initCanvas() {
        setFullScreenMode(true);
        display.setCurrent(this);
        // The buffer has the device's portrait size; every rotated mapping below assumes this
        // width of 240.
        buffer = Image.createImage(240, 400);
        graphics = buffer.getGraphics();
        running = true;
        // The thread starts last, so run finds buffer, graphics and running already set.
        new Thread(this).start();
    }

    /** One whole frame: update and paint into graphics. */
    abstract void runGameLoop();

    /** Called when the canvas is hidden (GameScreen's body pauses the game); pauses the music. */
    protected void pauseGame() {
        // Remembers whether music was playing, so resumeGame restarts only music that this hide
        // stopped; stopMusic keeps the player and its position.
        musicPaused = isMusicPlaying();
        stopMusic();
    }

    /** Called when the canvas is shown again; the music goes on where it stopped. */
    protected void resumeGame() {
        // The music may have been released while hidden; start failures are swallowed so showing
        // the canvas never throws.
        if (musicPaused && music != null) {
            try {
                music.start();
            } catch (Exception e) {
            }
        }
        musicPaused = false;
    }

    protected void hideNotify() {
        shown = false;
        hides++;
        interrupted = true;
        redrawRequest = -1;
        pauseGame();
    }

    protected void showNotify() {
        shown = true;
        redrawRequest = 0;
        resumeGame();
    }

    protected void paint(Graphics g) {
        // Only copies the finished buffer; all game drawing happens on the loop thread.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void run() {
        frameStart = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            frameDelta = (int) (start - frameStart);
            frameStart = start;
            frameCount++;
            // Snapshot taken before the frame. Example: hides is 3 here and a hide arrives during
            // runGameLoop, making it 4; interrupted then stays true into the next frame.
            boolean wasShown = shown;
            int hidesBefore = hides;
            pollKeys();
            runGameLoop();
            if (wasShown && hidesBefore == hides) {
                interrupted = false;
            }
            if (shown) {
                // serviceRepaints blocks until paint has copied the buffer, so the next frame
                // cannot draw into the buffer while it is still being shown.
                repaint();
                serviceRepaints();
            }
            // Example: a frame that took 38 ms sleeps 12 ms; one that took 60 ms gives -10 and
            // sleeps 1 ms, so other threads still get a turn.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static void quit() {
        ((GloftJUPK) midlet).destroyApp(true);
        // midlet must be the game's own MIDlet subclass for the cast above to succeed.
        midlet.notifyDestroyed();
    }

    static void shutdown() {
        // The loop ends after its current frame; the music is released at once.
        running = false;
        releaseMusic();
    }

    /*-- Keys --*/
    static long lastKeyTime;
    /**
     * True for a frame when any mapped key was pressed since the frame before.
     */
    static boolean justPressed;
    /**
     * Bit masks indexed by key index (1 to 19 from keyIndex): keysHeld tracks keys now down,
     * keysHit collects presses between polls.
     */
    private static int keysHeld;
    private static int keysHit;
    private static int frameHits;
    private static int hitKey = -1;
    private static int frameKey = -1;
    /**
     * Up to 8 remap entries, checked before the built-in mapping; each maps a key code, or a game
     * action when remapAction is set, to an index.
     */
    private static int[] remapCode = new int[8];
    private static int[] remapIndex = new int[8];
    private static boolean[] remapAction = new boolean[8];
    private static int remapCount;
    private static final Object keyLock = new Object();

    static void setKey(boolean gameAction, int code, int index) {
        int i = 0;
        // Finds an entry with the same code and kind, so setting it again replaces its index;
        // otherwise i ends at remapCount and a new entry is appended. With 8 entries and no match,
        // i is 8 and the call is ignored.
        while (i < remapCount && (remapCode[i] != code || remapAction[i] != gameAction)) {
            i++;
        }
        if (i == remapCode.length) {
            return;
        }
        remapCode[i] = code;
        remapAction[i] = gameAction;
        remapIndex[i] = index;
        if (i == remapCount) {
            remapCount++;
        }
    }

    private int keyIndex(int keyCode) {
        int action = 0;
        try {
            // getGameAction may throw for a code with no game action; action then stays 0, so only
            // remap entries for action 0 and the key code checks can match.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = 0; i < remapCount; i++) {
            if (remapAction[i] ? remapCode[i] == action : remapCode[i] == keyCode) {
                return remapIndex[i];
            }
        }
        // Soft keys are checked before game actions, so a soft key a device also reports as a game
        // action still maps to 18 or 19.
        if (keyCode == -6 || keyCode == -21) {
            return 18;
        }
        if (keyCode == -7 || keyCode == -22) {
            return 19;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits map to 6..15: KEY_NUM0 gives 6 and KEY_NUM9 gives 15.
            return 6 + keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 16;
        }
        if (keyCode == KEY_POUND) {
            return 17;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        // Unknown keys (-1) and keys remapped to 0 are dropped. The lock is needed because key
        // events come on the UI thread while the loop reads these fields.
        if (index > 0) {
            synchronized (keyLock) {
                keysHeld |= 1 << index;
                keysHit |= 1 << index;
                hitKey = index;
                // Time of the latest accepted press, in device milliseconds.
                lastKeyTime = System.currentTimeMillis();
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index > 0) {
            synchronized (keyLock) {
                // Release clears only the held bit, so a press and release inside one frame still
                // appear through frameHits and isKeyDown reports the key for that frame.
                keysHeld &= ~(1 << index);
            }
        }
    }

    /** Moves the presses since the previous frame into this frame's state. */
    private static void pollKeys() {
        synchronized (keyLock) {
            frameHits = keysHit;
            frameKey = hitKey;
            keysHit = 0;
            hitKey = -1;
        }
        // Computed outside the lock from frameKey, which only the loop thread writes.
        justPressed = frameKey != -1;
    }

    static int lastKey() {
        // When several keys were pressed since the last frame, only the last one's index is kept;
        // -1 if none.
        return frameKey;
    }

    static boolean isKeyDown(int index) {
        return ((keysHeld | frameHits) & (1 << index)) != 0;
    }

    /** True when the key was pressed since the previous frame, not while it is only held. */
    static boolean isMenuKey(int index) {
        return (frameHits & (1 << index)) != 0;
    }

    static void clearKeyStates() {
        synchronized (keyLock) {
            // Clears pending and frame state alike, so a key held during the clear reads as up
            // until it is pressed again.
            keysHeld = keysHit = frameHits = 0;
            hitKey = frameKey = -1;
        }
        justPressed = false;
    }

    /*-- Drawing: logical rectangle (x, y, w, h) is device (240 - y - h, x, h, w) --*/
    private static int color;
    /**
     * Grows only and is reused between translucent fills.
     */
    private static int[] alphaRows;

    static void setColor(int argb) {
        color = argb;
        // The full ARGB value is kept for fillRect's alpha test; the Graphics only takes RGB.
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        fillRect(graphics, x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        int alpha = color >>> 24;
        // Alpha 0 counts as opaque, so a color given as plain 0xRRGGBB fills solid.
        if (alpha == 0 || alpha == 255) {
            // Example: logical (10, 20, 30, 40) becomes device x 240 - 20 - 40 = 180, y 10, width
            // 40, height 30.
            g.fillRect(240 - y - h, x, h, w);
            return;
        }
        // Translucent, for this one fill: blended ten device rows at a time.
        color &= 0xFFFFFF;
        if (w <= 0 || h <= 0) {
            return;
        }
        // Holds 10 device rows of h pixels each, since logical height becomes device width; h is
        // also the scan length.
        if (alphaRows == null || alphaRows.length < h * 10) {
            alphaRows = new int[h * 10];
        }
        // color has just lost its alpha bits, so alpha is put back per pixel here; later fills are
        // opaque until setColor runs again.
        for (int i = 0; i < h * 10; i++) {
            alphaRows[i] = alpha << 24 | color;
        }
        // Logical width becomes device rows, drawn 10 at a time; for w = 25 the passes draw 10, 10
        // and 5 rows.
        for (int row = 0; row < w; row += 10) {
            g.drawRGB(alphaRows, 0, h, 240 - y - h, x + row, h, Math.min(10, w - row), true);
        }
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(240 - y - h, x, h, w);
    }

    static void setClip(int x, int y, int w, int h) {
        setClip(graphics, x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(240 - y - h, x, h, w);
    }

    /*-- 24.8 fixed point and integer math --*/
    static int unit = 256;
    /**
     * unit and fullCircle describe the scales (256 and 360); the math below uses these numbers
     * directly.
     */
    static int fullCircle = 360;
    static int focusX;
    static int focusY;
    private static final Random rnd = new Random();
    private static final int[] SIN = new int[91];

    static {
        for (int i = 0; i <= 90; i++) {
            // A quarter wave scaled by 256 and rounded: SIN[0] = 0, SIN[30] = 128, SIN[90] = 256.
            SIN[i] = (int) (Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    static int toFixed(int n) {
        return n << 8;
    }

    static int fromFixed(int n) {
        return n >> 8;
    }

    /** a - b. */
    static int subtract(int a, int b) {
        return a - b;
    }

    static int divFixed(int a, int b) {
        // The shift is done in long so that a << 8 cannot overflow. Example: 768 (3.0) / 512 (2.0)
        // gives 384 (1.5). b = 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    /** The larger of a and b. */
    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int random(int lo, int hi) {
        // hi is exclusive: random(2, 5) gives 2, 3 or 4. When hi <= lo the result is lo.
        return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
    }

    static int nextRandom() {
        // The unsigned shift drops the sign, giving 0 to 2^31 - 1.
        return rnd.nextInt() >>> 1;
    }

    /** Rectangles in corner form {x1, y1, x2, y2}. */
    static boolean intersects(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static int wrapAngle(int deg) {
        // Works for any int: -90 gives (-90 + 360) % 360 = 270.
        return (deg % 360 + 360) % 360;
    }

    /** Sine of degrees, times unit. */
    static int sin(int deg) {
        deg = wrapAngle(deg);
        // Each quadrant folds onto the table: 200 degrees gives -SIN[20], 300 gives -SIN[60].
        if (deg <= 90) return SIN[deg];
        if (deg <= 180) return SIN[180 - deg];
        if (deg <= 270) return -SIN[deg - 180];
        return -SIN[360 - deg];
    }

    static int cos(int deg) {
        return sin(deg + 90);
    }

    /** Sine of a 256-step angle, times 256. */
    static int sine(int a) {
        // a is masked to 0..255 and scaled to degrees: a = 64 gives 90 degrees and returns 256.
        return sin((a & 255) * 360 >> 8);
    }

    static int cosine(int a) {
        return cos((a & 255) * 360 >> 8);
    }

    /** Direction of (dx, dy) in degrees, y down: cos follows dx and sin follows dy. */
    static int angleTo(int dx, int dy) {
        // The absolute values are taken in long, so Integer.MIN_VALUE is handled too.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        int lo = 0;
        int hi = 90;
        // Binary search for the smallest angle in 0..90 whose tangent reaches ay/ax, comparing
        // sin(mid) * ax with cos(mid) * ay, where SIN[90 - mid] serves as cos. (1, 1) gives 45,
        // and (0, 0) gives 0.
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (SIN[mid] * ax >= SIN[90 - mid] * ay) {
                hi = mid;
            } else {
                lo = mid + 1;
            }
        }
        // The angle is mirrored into the other quadrants: (-1, -1) gives 45, then 135, then 225.
        if (dx < 0) {
            lo = 180 - lo;
        }
        return dy < 0 ? wrapAngle(-lo) : lo;
    }

    static int length(int dx, int dy) {
        // Integer square root, digit by digit, giving floor(sqrt(dx*dx + dy*dy)): length(3, 4) is
        // 5. The squares are summed in long.
        long n = (long) dx * dx + (long) dy * dy;
        long r = 0;
        // Starts from the largest power of four not above n.
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /** Point at t/256 of the quadratic curve (x0,y0) -> control (cx,cy) -> (x1,y1), into focusX/Y. */
    static void curvePoint(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        // The weights s*s, 2*s*t and t*t add up to 65536, and >> 16 divides by it. Example: t =
        // 128 with x0 = 0, cx = 100 and x1 = 0 gives focusX = 50.
        long s = 256 - t;
        focusX = (int) ((s * s * x0 + 2 * s * t * cx + (long) t * t * x1) >> 16);
        focusY = (int) ((s * s * y0 + 2 * s * t * cy + (long) t * t * y1) >> 16);
    }

    /*-- Packs --*/
    static int bankSize;
    private static byte[][] pack;

    /** Reads the pack at path, keeping only entries first..last (the others stay null). */
    private static byte[][] readPack(String path, int first, int last) {
        InputStream in = AudioEngine.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException("no pack " + path);
        }
        try {
            DataInputStream data = new DataInputStream(in);
            byte[][] entries = new byte[data.readInt()][];
            // The array is sized by the full count so indices match the pack; reading stops after
            // last, and entries outside first..last stay null.
            for (int i = 0; i < entries.length && i <= last; i++) {
                int length = data.readInt();
                if (i < first) {
                    // skipBytes may skip less than asked, so the loop repeats; a result of 0 means
                    // the stream ended, and that is reported as a bad pack.
                    while (length > 0) {
                        int skipped = data.skipBytes(length);
                        if (skipped <= 0) {
                            throw new java.io.IOException();
                        }
                        length -= skipped;
                    }
                } else {
                    entries[i] = new byte[length];
                    data.readFully(entries[i]);
                }
            }
            data.close();
            return entries;
        } catch (java.io.IOException e) {
            throw new RuntimeException("bad pack " + path);
        }
    }

    static void open(String path) {
        // Cleared first, so a failed read leaves no pack open rather than the old one.
        pack = null;
        pack = readPack(path, 0, Integer.MAX_VALUE);
    }

    static void flush() {
        pack = null;
    }

    static byte[] loadBytes(int i) {
        if (pack == null) {
            throw new RuntimeException("no pack open");
        }
        byte[] entry = i >= 0 && i < pack.length ? pack[i] : null;
        // The length of the entry just looked up; 0 when the index is out of range or the entry is
        // null.
        bankSize = entry == null ? 0 : entry.length;
        return entry;
    }

    static Object loadObject(int i) {
        byte[] entry = loadBytes(i);
        if (entry == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry));
            // Any type other than 1 or 2, not only 3, is read as a short array.
            int type = in.readByte();
            if (type == 1) {
                return readInts(in);
            }
            if (type == 2) {
                int[][] rows = new int[in.readInt()][];
                for (int r = 0; r < rows.length; r++) {
                    rows[r] = readInts(in);
                }
                return rows;
            }
            short[] values = new short[in.readInt()];
            for (int n = 0; n < values.length; n++) {
                values[n] = in.readShort();
            }
            return values;
        } catch (java.io.IOException e) {
            throw new RuntimeException("bad entry " + i);
        }
    }

    private static int[] readInts(DataInputStream in) throws java.io.IOException {
        int[] values = new int[in.readInt()];
        for (int n = 0; n < values.length; n++) {
            values[n] = in.readInt();
        }
        return values;
    }

    static void log(String s) {
        System.out.println(s);
    }

    /*-- Text --*/
    private static byte[][] texts;
    private static String encoding;

    /** Loads the string table from entries first..first+count-1 of the pack at path. */
    static void openPack(String path, int first, int count) {
        // The strings of all the entries are joined into one table, with indices running on: 10
        // strings in the first entry and 5 in the second give indices 0..14.
        byte[][] entries = readPack(path, first, first + count - 1);
        byte[][] table = new byte[0][];
        try {
            for (int e = first; e < first + count; e++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(entries[e]));
                // Each entry's count extends the table; the new slots are filled from that entry.
                byte[][] grown = new byte[table.length + in.readUnsignedShort()][];
                System.arraycopy(table, 0, grown, 0, table.length);
                for (int i = table.length; i < grown.length; i++) {
                    grown[i] = new byte[in.readUnsignedShort()];
                    in.readFully(grown[i]);
                }
                table = grown;
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException("bad text " + path);
        }
        texts = table;
    }

    static void setEncoding(String enc) {
        encoding = enc;
    }

    static String textAt(int i) {
        if (texts == null || i < 0 || i >= texts.length) {
            return "";
        }
        // An unsupported encoding falls back to the platform default; an out-of-range index gives
        // an empty string.
        if (encoding != null) {
            try {
                return new String(texts[i], encoding);
            } catch (java.io.UnsupportedEncodingException e) {
            }
        }
        return new String(texts[i]);
    }

    /*-- Music --*/
    private static Player music;
    private static boolean musicPaused;

    /** Plays entry index of the pack as music; loop != 0 repeats it. Throws if it can't play. */
    static void loadAudio(String path, int loop, int index) throws Exception {
        // The old music is closed first, so after a failure no music is left at all.
        releaseMusic();
        // With first and last both set to index, only that entry of the returned array is filled.
        byte[] data = readPack(path, index, index)[index];
        Player p = Manager.createPlayer(new ByteArrayInputStream(data), mediaType(data));
        try {
            p.realize();
            p.prefetch();
            // A loop count of -1 repeats forever.
            p.setLoopCount(loop != 0 ? -1 : 1);
            p.start();
        } catch (Exception e) {
            // The player is closed and the error passed on; music stays null.
            p.close();
            throw e;
        }
        music = p;
    }

    private static String mediaType(byte[] d) throws Exception {
        // Each test checks the length first; data of no known type throws before any player is
        // created.
        if (d.length > 4 && d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd') return "audio/midi";
        if (d.length > 4 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') return "audio/x-wav";
        if (d.length > 5 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') return "audio/amr";
        if (d.length > 3 && (d[0] == 'I' && d[1] == 'D' && d[2] == '3' || (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0)) return "audio/mpeg";
        throw new Exception("unknown media");
    }

    static boolean isMusicPlaying() {
        return music != null && music.getState() == Player.STARTED;
    }

    static void stopMusic() {
        if (music != null) {
            try {
                // Keeps the player and its position, which resumeGame relies on.
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    static void releaseMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /** Vibrates for ms milliseconds. */
    static void vibrate(int ms) {
        pulse(1, ms);
    }

    /** Vibration pulse: a level above 0 vibrates for ms, any other level stops the vibrator. */
    static void pulse(int level, int ms) {
        if (display != null) {
            display.vibrate(level > 0 ? ms : 0);
        }
    }

    /*-- Record store: the data is record 1 of the named store --*/
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first save adds the record (id 1 in a new store); later saves overwrite record
            // 1. Any failure is ignored, so a failed save is silent.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static byte[] loadRecord(String name) {
        try {
            // The store is not created here: a missing store throws and the method returns null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
