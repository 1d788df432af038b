/*
 * Draws full-screen overlays for a screen turned a quarter turn: a fade tint, a flash, a colour
 * wave, letterbox bars that slide in, and a vignette whose edges slide away. Each effect keeps its
 * own static counters. update, updateSlide and tickVignette advance them once per frame, and
 * render, drawSlide and drawVignette read them, so effects only finish if the tick calls keep
 * running. The helpers at the bottom map a logical point x, y to device point 240 - y, x, and
 * rotate pixel blocks to match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenEffects {
    private static int[][] buffers;
    final static int[][] sequences = new int[][] {{0, 1, 1, 0, 0, 1}, {0, 1, 0, 1, 0, 1, 1, 1}, {0, 1, 1, 0, 1}, {0, 1}};
    private static boolean running = false;
    private static int elapsed = 0;
    private static int mode = 0;
    private static int index = 0;
    private static int[] buffer;
    private static int flashTimer = -1;
    private static int[] wave = new int[] {286331153, 286331153, 286331153, 286331153, 572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -572662307, -1431655766, -2004318072, 1717986918, 1145324612, 572662306};
    private static int waveStep = -1;
    private static int waveValue;
    private static int offset;
    private static int direction = -1;
    private static int stripeCount = AudioEngine.max(240, 400);
    private static int fadeTimer;
    private static Image vignetteImage;
    static int fadeState = 0;
    static int fadeLevel = 0;
    
    /*-- Methods --*/
    static void start(int sequenceIndex) {
        // Restarts the sequence at its beginning; update compares its step against the length of
        // sequences[index], so index must be a valid row of sequences (0 to 3).
        elapsed = 0;
        running = true;
        mode = 1;
        index = sequenceIndex; }
    static void init() {
        // The 2400-entry buffer gets the same shade in every slot, so it can serve as a uniform
        // overlay strip.
        buffer = new int[2400];
        int shade = -872415232;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = shade;
        }
        buffers = new int[6][];
        buffers[0] = new int[1];
        buffers[1] = new int[1];
        buffers[2] = new int[2];
        buffers[3] = new int[10];
        buffers[4] = new int[1];
        buffers[5] = new int[1];
    }
    static void reset() {
        // Clears every effect at once: the fade level, the slide offset, and the vignette timer. A
        // direction of -1 makes drawSlide return early, hiding the bars.
        fadeState = 0;
        fadeLevel = 0;
        offset = 0;
        direction = -1;
        fadeTimer = 0;
        GameScreen.hasPlayer = false;
    }
    static void update() {
        int step = 0;
        if (running) {
            switch (mode) {
                case 1:
                    if (step >= sequences[index].length) {
                        running = false;
                        break;
                    }
                    break;
            }
        }
        // State 1 raises fadeLevel by one per update until it reaches 10, and state 2 lowers it by
        // one until it reaches 0; either way the state then returns to 0, so a full fade takes ten
        // updates.
        if (fadeState != 0) {
            if (fadeState == 1) {
                int level = fadeLevel + 1;
                fadeLevel = level;
                if (level >= 10) {
                    fadeLevel = 10;
                    fadeState = 0;
                }
            } else if (fadeState == 2) {
                int level = fadeLevel - 1;
                fadeLevel = level;
                if (level <= 0) {
                    fadeLevel = 0;
                    fadeState = 0;
                }
            }
        }
        // -1 means idle. After flash() sets 4, the timer falls to -1 in five updates, and the
        // flash overlay is drawn meanwhile.
        if (flashTimer >= 0) {
            flashTimer--;
        }
        // waveStep counts down, so the index wave.length - waveStep walks the table forward;
        // starting from 16 it reads entries 0 through 15, one per update.
        if (waveStep > 0) {
            waveValue = wave[wave.length - waveStep];
            waveStep--;
        }
    }
    static void render(Graphics graphics) {
        Graphics graphics2 = graphics;
        // The tint's alpha scales with fadeLevel: at level 10 the alpha is 76 * 10 / 10 = 76, and
        // at level 5 it is 38, so even a full fade stays translucent.
        if (fadeLevel > 0) {
            AudioEngine.setClip(graphics2, 0, 0, 400, 240);
            AudioEngine.setColor(0xe73 | 76 * fadeLevel / 10 << 24);
            AudioEngine.fillRect(graphics2, 0, 0, 400, 240);
        }
        // The overlays are drawn in this order, so the flash covers the fade tint and the wave
        // colour covers both.
        Graphics graphics3 = graphics;
        if (flashTimer >= 0) {
            AudioEngine.setColor(0xCC000000);
            AudioEngine.fillRect(graphics3, 0, 0, 400, 240);
        }
        Graphics graphics4 = graphics;
        if (waveStep > 0) {
            AudioEngine.setColor(waveValue);
            AudioEngine.fillRect(graphics4, 0, 0, 400, 240);
        }
    }
    static void flash(int x, int y, int width, int height) {
        // The overlay covers the whole screen from the next render on, whatever rectangle is
        // passed in.
        AudioEngine.setClip(0, 0, 400, 240);
        flashTimer = 4;
    }
    static boolean isFlashDone() {
        return flashTimer < 0;
    }
    static void drawThickLine(Graphics graphics, int style, int x1, int y1, int x2, int y2, int color, int reserved1, int reserved2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        // The loop runs for i = -1 and i = 0, drawing two parallel lines one pixel apart. They are
        // offset vertically when the line is mostly horizontal and horizontally otherwise, so the
        // stroke is two pixels thick across its direction.
        for (int i = 0 - 1; i < 1; i++) {
            if (dx > dy) {
                drawColoredLine(graphics, x1, y1 + i, x2, y2 + i, color);
            } else {
                drawColoredLine(graphics, x1 + i, y1, x2 + i, y2, color);
            }
        }
    }
    static void drawColoredLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        drawMirroredLine(graphics, x1, y1, x2, y2);
    }
    static void setDirection(int dir) {
        direction = dir;
    }
    static void updateSlide() {
        // The slide only moves while GameScreen.screenFadeState is -1.
        if (GameScreen.screenFadeState == -1) {
            // Direction 0 widens the bars by 6 per update and direction 1 narrows them. The clamp
            // keeps offset between 0 and 30, so going from closed to fully open takes five
            // updates.
            switch (direction) {
                case 0:
                    offset += 6;
                    break;
                case 1:
                    offset -= 6;
                    break;
            }
            if (offset > 30) {
                offset = 30;
            } else if (offset < 0) {
                offset = 0;
            }
        }
    }
    static void drawSlide(Graphics graphics) {
        if (direction == -1) {
            return;
        }
        AudioEngine.setClip(graphics, 0, 0, 400, 240);
        graphics.setColor(0);
        // One bar is drawn at the top and one at the bottom, each offset pixels tall.
        AudioEngine.fillRect(graphics, 0, 0, 400, offset);
        AudioEngine.fillRect(graphics, 0, 240 - offset, 400, offset);
    }
    static void drawTiles(Graphics graphics, int x, int y, int color) {
        if (GameScreen.mapSprites[0] == null) {
            return;
        }
        // The frame's bounds land in barBounds as left, top, right, bottom and are clipped to the
        // 400 by 240 area. The top and bottom strips span the full width, and the side strips only
        // fill the rows between them, so the four fills surround the frame without overlap.
        GameScreen.mapSprites[0].getFrameBounds(GameScreen.barBounds, 0, x, y, 0);
        int left = Math.max(0, GameScreen.barBounds[0]);
        int right = Math.min(GameScreen.barBounds[2], 400);
        int top = Math.max(0, GameScreen.barBounds[1]);
        int bottom = Math.min(GameScreen.barBounds[3], 240);
        if (top > 0) {
            GameScreen.drawFrame(graphics, 0, 0, 400, top, -1, color);
        }
        if (bottom < 240) {
            GameScreen.drawFrame(graphics, 0, bottom, 400, 240 - bottom, -1, color);
        }
        if (left > 0) {
            GameScreen.drawFrame(graphics, 0, top, left, bottom - top, -1, color);
        }
        if (right < 400) {
            GameScreen.drawFrame(graphics, right, top, 400 - right, bottom - top, -1, color);
        }
        GameScreen.mapSprites[0].drawFrame(graphics, 0, x, y, 0);
    }
    static void buildVignette() {
        fadeTimer = 20;
        if (vignetteImage == null) {
            // The image is built only once and reused; later calls only restart the 20-frame
            // timer.
            int[] pixels = new int[20 * stripeCount];
            for (int row = 0; row < stripeCount; row++) {
                if (row == 0) {
                    for (int col = 0; col < 20; col++) {
                        // Within each row, alpha falls from 255 at column 0 by 255 / 20 per
                        // column, so column 19 gets 255 - 242 = 13. The colour channels stay
                        // constant, and every later row copies row 0.
                        pixels[col + (row * 20)] = ((255 - col * 255 / 20) & 0xff) << 24 | ((197 - col * 0 / 20) & 0xff) << 16 | ((0 - col * 0 / 20) & 0xff) << 8 | ((0 - col * 0 / 20) & 0xff);
                    }
                } else {
                    System.arraycopy(pixels, 0, pixels, row * 20, 20);
                }
            }
            // createImage rotates the block, so the resulting image is stripeCount wide and 20
            // tall.
            vignetteImage = createImage(pixels, 20, stripeCount, true);
        }
    }
    static void tickVignette() {
        if (fadeTimer > 0) {
            fadeTimer--;
        }
    }
    static void drawVignette(Graphics graphics) {
        if (fadeTimer <= 0) {
            return;
        }
        // Each edge sits at fadeTimer - 20 from its own side. At timer 20 an edge is fully on
        // screen, and at timer 1 it is pushed out by 19 pixels, so the four edges slide away as
        // tickVignette counts down.
        drawRegionSide(graphics, vignetteImage, 20, 240, 0, fadeTimer - 20, 0, 0);
        drawRegionSide(graphics, vignetteImage, 20, 240, 2, 400 - fadeTimer, 0, 0);
        drawRegionSide(graphics, vignetteImage, 20, 400, 5, 0, fadeTimer - 20, 0);
        drawRegionSide(graphics, vignetteImage, 20, 400, 7, 0, 240 - fadeTimer, 0);
    }
    private static void drawRegionSide(Graphics graphics, Image image, int thickness, int length, int side, int x, int y, int flags) {
        int transform = 0;
        // Side codes choose the drawRegion transform, and any unlisted code draws the region
        // untransformed.
        switch (side) {
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 5:
                transform = 5;
                break;
            case 7:
                transform = 6;
                break;
        }
        // The region is placed at device point 240 - y, x with anchor 24 (top plus right), which
        // converts the logical position to the rotated screen.
        graphics.drawRegion(image, 0, 0, length, 20, transform, 240 - y, x, 24);
    }
    public static Image createImage(int[] pixels, int width, int height, boolean processAlpha) {
        // The rotated block is height wide and width tall, which is why height and width swap
        // places in the call.
        return Image.createRGBImage(rotate(pixels, width, height), height, width, true);
    }
    public static Image rotateImage(Image image, int width, int height) {
        int[] pixels = new int[width * height];
        // The whole image is read into pixels with scan length width, so width and height must
        // match the image's size.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return Image.createRGBImage(rotate(pixels, width, height), height, width, true);
    }
    // Rotates the pixel block a quarter turn so it fits the sideways screen.
    private static int[] rotate(int[] pixels, int width, int height) {
        int[] rotated = new int[width * height];
        for (int n = 0; n < rotated.length; n++) {
            int row = n / width;
            // Source pixel at row r, column c lands at c * height + height - r - 1. With width 2
            // and height 3, source index 1 (row 0, column 1) goes to 1 * 3 + 3 - 0 - 1 = 5, the
            // last slot.
            rotated[(((n % width) * height) + height) - row - 1] = pixels[(row * width) + (n % width)];
        }
        return rotated;
    }
    public static void drawMirroredLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(240 - y1, x1, 240 - y2, x2);
    }
    // Converts the anchor to the matching anchor on the sideways screen.
    public static void drawAnchored(Graphics graphics, Image image, int x, int y, int anchor) {
        int rotatedAnchor = 0;
        // Each logical anchor bit maps to its rotated partner: top becomes right, bottom becomes
        // left, left becomes top, right becomes bottom, and each centre swaps axis. An anchor of 0
        // is treated as top plus left (20), which gives 8 | 16 = 24.
        if (anchor == 0) {
            anchor = 20;
        }
        if ((anchor & 16) == 16) {
            rotatedAnchor = 8;
        }
        if ((anchor & 32) == 32) {
            rotatedAnchor |= 4;
        }
        if ((anchor & 1) == 1) {
            rotatedAnchor |= 2;
        }
        if ((anchor & 4) == 4) {
            rotatedAnchor |= 16;
        }
        if ((anchor & 8) == 8) {
            rotatedAnchor |= 32;
        }
        if ((anchor & 2) == 2) {
            rotatedAnchor |= 1;
        }
        graphics.drawImage(image, 240 - y, x, rotatedAnchor);
    }
}
