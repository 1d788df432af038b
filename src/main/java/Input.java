import javax.microedition.lcdui.Graphics;

/**
 * The touch controls: pointer events on the 400x240 picture (already turned by GameScreen),
 * the list rows a screen registers, and the questions the screens ask about the buttons of
 * Layout. Presses and releases are latched by update() at the end of each frame, so an event
 * that comes in the middle of a frame is answered during the whole next frame.
 */
final class Input {

    /**
     * True only while a counted press is held on the pad (Layout.debugPanel); every pointer event
     * recomputes it and a release clears it.
     */
    static boolean anyInput;

    private static Sprite skin;
    private static final int[] bounds = new int[4];

    // Live pointer state; ignored = the press now down does not count.
    private static boolean down, ignored;
    private static int x, y, startX, startY;
    private static int blockFrames;

    // Edges seen since the last update(), and the ones latched by it.
    private static boolean newPress, newRelease;
    private static int newPressX, newPressY, newFromX, newFromY, newUpX, newUpY;
    private static boolean pressed, released;
    private static int pressX, pressY, fromX, fromY, upX, upY;

    // Registered list rows.
    private static int rowX, rowW, rowTop, rowH, rowCount;

    /**
     * A press that arrives while block() frames remain is still tracked as held, but it is marked
     * ignored, so it reports neither a press nor a release.
     */
    static synchronized void onPress(int px, int py) {
        x = startX = px;
        y = startY = py;
        down = true;
        ignored = blockFrames > 0;
        if (!ignored) {
            newPress = true;
            newPressX = px;
            newPressY = py;
        }
        anyInput = onPad();
    }

    static synchronized void onDrag(int px, int py) {
        x = px;
        y = py;
        anyInput = onPad();
    }

    /**
     * A release counts only if its press counted. Both the start and the lift point are kept, so
     * isReleased can require both to lie in the same button.
     */
    static synchronized void onRelease(int px, int py) {
        x = px;
        y = py;
        if (down && !ignored) {
            newRelease = true;
            newFromX = startX;
            newFromY = startY;
            newUpX = px;
            newUpY = py;
        }
        down = false;
        ignored = false;
        anyInput = false;
    }

    static void setSkin(Sprite s) {
        skin = s;
    }

    // The list rows stay registered: a Yes/No prompt resets the input over a list screen, and the
    // list must answer again once the prompt is closed. Every list screen registers its own rows.
    static synchronized void reset() {
        // A press already down stays ignored until it is lifted, so it cannot complete a release
        // on the screen that follows.
        ignored = down;
        newPress = newRelease = pressed = released = false;
    }

    static void addList(int[] def, int top, int height, int count) {
        rowX = def[0];
        rowW = def[2];
        rowTop = top;
        rowH = height;
        rowCount = count;
    }

    static void addDefaults() {
        rowCount = 0;
    }

    /**
     * Presses that start during the next frames calls of update() are ignored, and so is the one
     * held now. Example: block(2) ignores presses that arrive before the second update().
     */
    static synchronized void block(int frames) {
        blockFrames = frames;
        ignored = down;
        newPress = newRelease = pressed = released = false;
        anyInput = false;
    }

    /**
     * Called once per frame. It latches the edges seen since the last call and counts the block
     * down.
     */
    static synchronized void update() {
        pressed = newPress;
        pressX = newPressX;
        pressY = newPressY;
        released = newRelease;
        fromX = newFromX;
        fromY = newFromY;
        upX = newUpX;
        upY = newUpY;
        newPress = newRelease = false;
        if (blockFrames > 0) {
            blockFrames--;
        }
    }

    /** Drops the edges latched for this frame; the ones still coming are latched by the next update(). */
    static synchronized void clearKeys() {
        pressed = released = false;
    }

    /**
     * Unlike reset(), this forgets a held pointer: onDrag never sets down, so that press reports
     * nothing until it is lifted and pressed again.
     */
    static synchronized void resetKeys() {
        down = ignored = false;
        newPress = newRelease = pressed = released = false;
        anyInput = false;
    }

    static boolean isHeld(int[] r) {
        return down && !ignored && inside(r, x, y);
    }

    static boolean wasPressed(int[] r) {
        return pressed && inside(r, pressX, pressY);
    }

    /**
     * The press and the lift must both be inside r, so sliding off a button before lifting cancels
     * it.
     */
    static boolean isReleased(int[] r) {
        return released && inside(r, fromX, fromY) && inside(r, upX, upY);
    }

    static boolean isPressed(int row) {
        return down && !ignored && row >= 0 && rowAt(x, y) == row;
    }

    static boolean isReleased(int row) {
        return released && row >= 0 && rowAt(fromX, fromY) == row && rowAt(upX, upY) == row;
    }

    /**
     * The row under the press latched this frame; -1 if there was none or it missed every row.
     */
    static int pollIndex() {
        return pressed ? rowAt(pressX, pressY) : -1;
    }

    /** Pad zone under the held pointer: 1 2 3 / 4 _ 5 / 6 7 8, else 0. The arguments are not used. */
    static int mapKey(int a, int b, int c) {
        if (!onPad()) {
            // Keys: arrows (1..4) or keypad 2/4/6/8 (8/10/12/14), diagonals keypad 1/3/7/9.
            int row = AudioEngine.isKeyDown(1) || AudioEngine.isKeyDown(8) ? 0
                    : AudioEngine.isKeyDown(2) || AudioEngine.isKeyDown(14) ? 2 : 1;
            int col = AudioEngine.isKeyDown(3) || AudioEngine.isKeyDown(10) ? 0
                    : AudioEngine.isKeyDown(4) || AudioEngine.isKeyDown(12) ? 2 : 1;
            // A held diagonal overrides the arrows; if several are held, the last one in this list
            // wins.
            int[] diag = {7, 9, 13, 15};
            for (int i = 0; i < 4; i++) {
                if (AudioEngine.isKeyDown(diag[i])) {
                    row = i < 2 ? 0 : 2;
                    col = (i & 1) == 0 ? 0 : 2;
                }
            }
            // row * 3 + col is 0..8. The centre (4) maps to 0, 0..3 become 1..4 and 5..8 stay.
            // Example: up-left (0, 0) gives 1 and down-right (2, 2) gives 8.
            int key = row * 3 + col;
            return key < 4 ? key + 1 : key == 4 ? 0 : key;
        }
        int[] pad = Layout.debugPanel;
        // Example: the pointer at (95, 145) gives (45 * 3 / 120) * 3 + (85 * 3 / 120) = 1 * 3 + 2
        // = 5, which is right.
        int cell = (y - pad[1]) * 3 / pad[3] * 3 + (x - pad[0]) * 3 / pad[2];
        return cell < 4 ? cell + 1 : cell == 4 ? 0 : cell;
    }

    /** Fits r to the skin's frame drawn at (px, py); r stays as it is when the frame is empty. */
    static void drawKey(int[] r, Graphics g, int frame, int px, int py, int flags) {
        if (skin == null) {
            return;
        }
        skin.getFrameBounds(bounds, frame, px, py, flags);
        if (bounds[2] > bounds[0] && bounds[3] > bounds[1]) {
            r[0] = bounds[0];
            r[1] = bounds[1];
            r[2] = bounds[2] - bounds[0];
            r[3] = bounds[3] - bounds[1];
        }
    }

    /** Outline of r (debug help), on the device Graphics where picture (x, y) is (240 - y, x). */
    static void drawKey(Graphics g, int[] r) {
        g.setColor(0xFF0000);
        // Picture rect {x, y, w, h} becomes the device rect at (240 - y - h, x), h wide and w
        // high. drawRect covers width + 1 pixels, hence the - 1.
        g.drawRect(240 - r[1] - r[3], r[0], r[3] - 1, r[2] - 1);
    }

    /** While the pointer is held on the list bar drawn at (200, py), draws frame over it. */
    static void drawCursor(Graphics g, int frame, int py, int flags) {
        if (skin == null || !down || ignored) {
            return;
        }
        skin.getFrameBounds(bounds, frame, 200, py, flags);
        // Right and bottom from getFrameBounds are exclusive.
        if (x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3]) {
            skin.drawFrame(g, frame, 200, py, flags);
        }
    }

    private static boolean onPad() {
        return down && !ignored && inside(Layout.debugPanel, x, y);
    }

    private static boolean inside(int[] r, int px, int py) {
        // A null rect holds nothing. Right and bottom edges are exclusive.
        return r != null && px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3];
    }

    private static int rowAt(int px, int py) {
        // rowH <= 0 would divide by zero. py >= rowTop keeps the division non-negative, and
        // rowCount bounds the rows below.
        if (px < rowX || px >= rowX + rowW || py < rowTop || rowH <= 0) {
            return -1;
        }
        // Example: rowTop 60 and rowH 30 put py 125 in row 2.
        int row = (py - rowTop) / rowH;
        return row < rowCount ? row : -1;
    }
}
