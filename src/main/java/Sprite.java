import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite, tileset or bitmap-font resource: modules (palette-indexed pixel blocks), frames made of
 * module parts plus collision rects, animations (lists of frames with durations and offsets),
 * palettes the game edits in place, and font metrics. It draws onto the sideways screen the way
 * ScreenEffects does: logical (x, y) is device (240 - y, x).
 *
 * Resource format read by load (all multi-byte values little-endian, u = unsigned, s = signed):
 * <pre>
 * u16 M;  M x { u16 w, u16 h, w*h x u8 palette index, row-major from the top-left }      modules
 * u16 F;  F x { u8 P, P x { u16 module, s16 x, s16 y, u8 flags },                         frames
 *               u8 R, R x { s16 x, s16 y, u16 w, u16 h } }                                 rects
 * u16 A;  A x { u8 N, N x { u16 frame, u8 duration, s16 x, s16 y, u8 flags } }             animations
 * u8 C, u16 K, C x K x u32 ARGB                                                            palettes
 * u8 fontHeight, s8 leading, s8 spacing, u8 spaceWidth                                     font metrics
 * </pre>
 * Flags: bit 0 flips X, bit 1 flips Y. A pixel index of K or more is transparent. Bytes missing at
 * the end read as 0.
 */
final class Sprite {
    /** One-pixel scratch for Image.getRGB. */
    static int[] pixelBuffer = new int[1];
    /** Scratch grid lent to the path-finder. */
    static int[] pathBuffer = new int[3600];
    /** Image-cache pools: per pool the packed (palette << 10 | module) ids, -1 = empty, and owners. */
    static short[][] spriteIds = new short[2][0];
    static Sprite[][] spriteCache = new Sprite[2][0];
    private static int[] poolNext = new int[2];
    /** The last wrapLines result ({count, line ends...}) and its line step. */
    static short[] lineWidths;
    static int lineHeight;
    private static int measuredWidth;
    private static int measuredHeight;
    /**
     * Read cursor shared by every Sprite through load and loadPalette, so only one of them may run
     * at a time.
     */
    private static int at;

    // Modules.
    int moduleCount;
    short[] moduleWidths;
    short[] moduleHeights;
    byte[][] imageData;
    // Frames: parts (module, offset, flags), the union rect and the collision rects.
    int frameTotal;
    int[] frameStarts;
    byte[] framePartCounts;
    short[] frameTable;
    short[] partXs;
    short[] partYs;
    byte[] flipTable;
    short[] frameRects;
    int[] frameOffsets;
    byte[] rectCount;
    short[] boxXs;
    short[] boxYs;
    short[] boxWidths;
    short[] boxHeights;
    // Animations: records hold the frame id (partIndex low 8 bits, partFlags bits 6-7 = id bits
    // 8-9), flags (partFlags bits 0-1), duration and offset.
    int animCount;
    int[] animFrameStart;
    byte[] animLengths;
    byte[] partIndex;
    byte[] partFlags;
    byte[] animTimes;
    short[] animXs;
    short[] animYs;
    // Palettes. colors is the table draws use; it is the same array as palettes, and copySpData
    // shares it (with the image cache and its palette snapshots) with the copy.
    int[][] palettes;
    int paletteCount;
    int[][] colors;
    int colorCount;
    Image[][] imageCache;
    /**
     * Per palette, the colours its cached image row was built from.
     */
    int[][] pixels;
    /** Always null here; Actor.copySpData copies from it only when it is set. */
    Image[] paletteImages;
    // Copied by Actor.copySpData but not used here.
    Object moduleTable, moduleImages, moduleXs, moduleYs, frameLengths, partCount, partOffsets, animTable,
            animFrames, animFlags, boxCount, rectTable, frameTimes, frameIndexes, imageWidth, imageHeight,
            transforms, paletteTable, pixelFormat, images;

    private int palette;
    /**
     * -1 = in no pool; register() then leaves the images untracked.
     */
    private int pool = -1;
    private short[] charMap;
    private int fontHeight;
    private int leading;
    private int spacing;
    private int spaceWidth;

    /*-- Loading --*/
    private static int u8(byte[] d) {
        // Past the end this returns 0 but still advances at, so every later read also returns 0.
        int b = at < d.length ? d[at] & 0xFF : 0;
        at++;
        return b;
    }

    private static int u16(byte[] d) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return u8(d) | u8(d) << 8;
    }

    private static int s16(byte[] d) {
        // The cast sign-extends: 0xFFFE gives -2.
        return (short) u16(d);
    }

    void load(byte[] d, int offset) {
        at = offset;
        moduleCount = u16(d);
        moduleWidths = new short[moduleCount];
        moduleHeights = new short[moduleCount];
        imageData = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            int w = u16(d), h = u16(d);
            moduleWidths[m] = (short) w;
            moduleHeights[m] = (short) h;
            imageData[m] = new byte[w * h];
            // The copy is clipped to the bytes that are left; missing pixels stay index 0. at
            // still moves by the full w * h.
            System.arraycopy(d, at, imageData[m], 0, Math.max(0, Math.min(w * h, d.length - at)));
            at += w * h;
        }
        frameTotal = u16(d);
        // First pass counts the parts and rects, the second fills the tables.
        int framesAt = at, parts = 0, rects = 0;
        for (int f = 0; f < frameTotal; f++) {
            int p = u8(d);
            parts += p;
            // A part is 7 bytes (u16 module, s16 x, s16 y, u8 flags) and a rect is 8 (s16, s16,
            // u16, u16).
            at += 7 * p;
            int r = u8(d);
            rects += r;
            at += 8 * r;
        }
        at = framesAt;
        frameStarts = new int[frameTotal];
        framePartCounts = new byte[frameTotal];
        frameRects = new short[4 * frameTotal];
        frameOffsets = new int[frameTotal];
        rectCount = new byte[frameTotal];
        frameTable = new short[parts];
        partXs = new short[parts];
        partYs = new short[parts];
        flipTable = new byte[parts];
        boxXs = new short[rects];
        boxYs = new short[rects];
        boxWidths = new short[rects];
        boxHeights = new short[rects];
        int pi = 0, ri = 0;
        for (int f = 0; f < frameTotal; f++) {
            int p = u8(d);
            frameStarts[f] = pi;
            // Stored as a byte and read back with & 0xFF, so a frame holds up to 255 parts.
            framePartCounts[f] = (byte) p;
            // Union of the parts that have a module with pixels. Example: 8x8 at (-4, -8) and 6x4
            // at (2, 0) give x0 -4, y0 -8, x1 8, y1 4, stored as -4, -8, 12, 12.
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
            for (int j = 0; j < p; j++, pi++) {
                int m = u16(d);
                frameTable[pi] = (short) m;
                partXs[pi] = (short) s16(d);
                partYs[pi] = (short) s16(d);
                flipTable[pi] = (byte) u8(d);
                if (m < moduleCount && moduleWidths[m] > 0 && moduleHeights[m] > 0) {
                    x0 = Math.min(x0, partXs[pi]);
                    y0 = Math.min(y0, partYs[pi]);
                    x1 = Math.max(x1, partXs[pi] + moduleWidths[m]);
                    y1 = Math.max(y1, partYs[pi] + moduleHeights[m]);
                }
            }
            // A frame with no such part keeps the rect 0, 0, 0, 0.
            if (x1 > x0) {
                frameRects[4 * f] = (short) x0;
                frameRects[4 * f + 1] = (short) y0;
                frameRects[4 * f + 2] = (short) (x1 - x0);
                frameRects[4 * f + 3] = (short) (y1 - y0);
            }
            int r = u8(d);
            frameOffsets[f] = ri;
            rectCount[f] = (byte) r;
            for (int j = 0; j < r; j++, ri++) {
                boxXs[ri] = (short) s16(d);
                boxYs[ri] = (short) s16(d);
                boxWidths[ri] = (short) u16(d);
                boxHeights[ri] = (short) u16(d);
            }
        }
        animCount = u16(d);
        int animsAt = at, records = 0;
        for (int a = 0; a < animCount; a++) {
            int n = u8(d);
            records += n;
            // A record is 8 bytes: u16 frame, u8 duration, s16 x, s16 y, u8 flags.
            at += 8 * n;
        }
        at = animsAt;
        animFrameStart = new int[animCount];
        animLengths = new byte[animCount];
        partIndex = new byte[records];
        partFlags = new byte[records];
        animTimes = new byte[records];
        animXs = new short[records];
        animYs = new short[records];
        int rec = 0;
        for (int a = 0; a < animCount; a++) {
            int n = u8(d);
            animFrameStart[a] = rec;
            animLengths[a] = (byte) n;
            for (int j = 0; j < n; j++, rec++) {
                int frame = u16(d);
                animTimes[rec] = (byte) u8(d);
                animXs[rec] = (short) s16(d);
                animYs[rec] = (short) s16(d);
                partIndex[rec] = (byte) frame;
                // Only flag bits 0-5 are kept; frame bits 8-9 move to bits 6-7. Example: frame
                // 0x2A5 stores 0xA5 and 0x80, and recordFrame gives back 0xA5 | 0x80 << 2 = 0x2A5.
                partFlags[rec] = (byte) (u8(d) & 0x3F | (frame >> 2) & 0xC0);
            }
        }
        paletteCount = u8(d);
        colorCount = u16(d);
        // Without palettes, colors is null and nothing draws until loadPalette supplies one.
        palettes = paletteCount == 0 ? null : new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                // Each u32 is read as two u16, low half first.
                palettes[p][c] = u16(d) | u16(d) << 16;
            }
        }
        colors = palettes;
        fontHeight = u8(d);
        // leading and spacing are signed, so lines or glyphs may overlap.
        leading = (byte) u8(d);
        spacing = (byte) u8(d);
        spaceWidth = u8(d);
    }

    void release() {
        // The zero counts make every frame, animation and module lookup answer as empty.
        moduleCount = frameTotal = animCount = paletteCount = 0;
        imageData = null;
        palettes = colors = pixels = null;
        imageCache = null;
    }

    /*-- Image cache --*/
    static void initPalettes(int pools) {
        // Every pool starts with no slots, so register() tracks nothing until setChannel sizes it.
        spriteIds = new short[pools][0];
        spriteCache = new Sprite[pools][0];
        poolNext = new int[pools];
    }

    static void setChannel(int pool, int size) {
        // The slots are reused in turn. When a pool wraps, the oldest image is dropped from the
        // sprite that owns it.
        spriteIds[pool] = new short[size];
        for (int i = 0; i < size; i++) {
            spriteIds[pool][i] = -1;
        }
        spriteCache[pool] = new Sprite[size];
        poolNext[pool] = 0;
    }

    static void resetChannel(int pool) {
        spriteIds[pool] = new short[0];
        spriteCache[pool] = new Sprite[0];
        poolNext[pool] = 0;
    }

    static int getQuality() {
        return 100;
    }

    void setLoop(int pool) {
        this.pool = pool;
    }

    /** Drops the cached image of (pal, module). */
    void dropImage(int pal, int module) {
        if (imageCache != null && pal >= 0 && pal < imageCache.length && imageCache[pal] != null
                && module >= 0 && module < imageCache[pal].length) {
            imageCache[pal][module] = null;
        }
    }

    /** Builds the images of modules first..last (last -1 = every module) in palette pal. */
    void setFrame(int pal, int first, int last, int unused) {
        if (colors == null || pal < 0 || pal >= colors.length) {
            return;
        }
        Image[] row = row(pal);
        // A first below 0 counts from module 0.
        for (int m = Math.max(first, 0); m < moduleCount && (last < 0 || m <= last); m++) {
            image(row, pal, m);
        }
    }

    /** The palette-indexed data is kept, so palette edits made later still show. */
    void flush() {
    }

    void setAlpha(int mode) {
    }

    /** The cache row of palette pal, emptied first if the palette changed since it was built. */
    private Image[] row(int pal) {
        // The cache grows to the palette count and keeps the rows and snapshots already built.
        if (imageCache == null || imageCache.length < colors.length) {
            Image[][] cache = new Image[colors.length][];
            int[][] seen = new int[colors.length][];
            if (imageCache != null) {
                System.arraycopy(imageCache, 0, cache, 0, imageCache.length);
                System.arraycopy(pixels, 0, seen, 0, pixels.length);
            }
            imageCache = cache;
            pixels = seen;
        }
        int[] now = colors[pal], seen = pixels[pal];
        // A row is rebuilt when it is too short for the modules or its snapshot differs from the
        // palette now. That way in-place edits such as setPalette(pal, alpha) show at the next
        // draw, at the cost of one pass over the colours per call.
        boolean same = imageCache[pal] != null && imageCache[pal].length >= moduleCount && seen.length == now.length;
        for (int i = 0; same && i < now.length; i++) {
            same = seen[i] == now[i];
        }
        if (!same) {
            imageCache[pal] = new Image[moduleCount];
            pixels[pal] = new int[now.length];
            System.arraycopy(now, 0, pixels[pal], 0, now.length);
        }
        return imageCache[pal];
    }

    /** The module's image, turned a quarter like ScreenEffects.createImage; null if empty. */
    private Image image(Image[] row, int pal, int m) {
        if (row[m] == null && moduleWidths[m] > 0 && moduleHeights[m] > 0) {
            int[] argb = argb(pal, m);
            int w = moduleWidths[m], h = moduleHeights[m];
            int[] turned = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                // Pixel (col, row) = (i % w, i / w) goes to row col, column h - 1 - row of the
                // h-wide image. Example: w 3, h 2, i 4 (col 1, row 1) lands at index 2.
                turned[(i % w) * h + h - 1 - i / w] = argb[i];
            }
            // The turned image is h wide and w high and keeps alpha.
            Image img = Image.createRGBImage(turned, h, w, true);
            // Registered once built, so the pool can evict it later.
            register(pal, m);
            row[m] = img;
        }
        return row[m];
    }

    private int[] argb(int pal, int m) {
        int[] colours = colors[pal];
        byte[] src = imageData[m];
        int[] out = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int c = src[i] & 0xFF;
            // An index beyond the palette becomes 0, which is fully transparent.
            out[i] = c < colours.length ? colours[c] : 0;
        }
        return out;
    }

    private void register(int pal, int m) {
        // The packed id must fit a short: pal up to 31 and m up to 1023 give at most 31 << 10 |
        // 1023 = 32767. Larger ones are not tracked.
        if (pool < 0 || pool >= spriteIds.length || spriteIds[pool].length == 0 || pal > 31 || m > 1023) {
            return;
        }
        short[] ids = spriteIds[pool];
        int i = poolNext[pool];
        // The evicted owner rebuilds that image when it next draws it.
        if (spriteCache[pool][i] != null && ids[i] != -1) {
            spriteCache[pool][i].dropImage(ids[i] >> 10, ids[i] & 1023);
        }
        ids[i] = (short) (pal << 10 | m);
        spriteCache[pool][i] = this;
        poolNext[pool] = (i + 1) % ids.length;
    }

    /*-- Palettes --*/
    void setPalette(int pal) {
        palette = pal;
    }

    private int currentPalette() {
        // A palette out of range falls back to 0. colors must not be null.
        return palette >= 0 && palette < colors.length ? palette : 0;
    }

    /** Every visible colour of palette pal gets the alpha value. */
    void setPalette(int pal, int alpha) {
        if (palettes == null || pal < 0 || pal >= palettes.length) {
            return;
        }
        int[] p = palettes[pal];
        for (int i = 0; i < p.length; i++) {
            // Colours with alpha 0 stay transparent.
            if ((p[i] >>> 24) != 0) {
                p[i] = (p[i] & 0xFFFFFF) | alpha << 24;
            }
        }
    }

    /** Puts a palette (int[] ARGB, or byte[] of little-endian u32 ARGB) at slot. */
    void loadPalette(int slot, Object data) {
        int[] p;
        if (data instanceof int[]) {
            // An int[] is kept as given, so the caller's later edits to it show.
            p = (int[]) data;
        } else if (data instanceof byte[]) {
            byte[] b = (byte[]) data;
            p = new int[b.length / 4];
            // Resets the shared cursor. A byte length that is not a multiple of 4 drops its last
            // bytes.
            at = 0;
            for (int i = 0; i < p.length; i++) {
                p[i] = u16(b) | u16(b) << 16;
            }
        } else {
            return;
        }
        if (palettes == null || slot >= palettes.length) {
            int[][] grown = new int[slot + 1][];
            // New slots between the old end and slot get p too, so no slot is null. Example: 2
            // palettes and slot 4 fill slots 2, 3 and 4 with p.
            for (int i = 0; i <= slot; i++) {
                grown[i] = palettes != null && i < palettes.length ? palettes[i] : p;
            }
            palettes = grown;
        }
        palettes[slot] = p;
        colors = palettes;
        paletteCount = palettes.length;
        // colorCount only grows.
        colorCount = Math.max(colorCount, p.length);
    }

    /** ARGB pixels of the module in the current palette, or null. */
    Object getPixels(int module) {
        if (colors == null || module < 0 || module >= moduleCount) {
            return null;
        }
        return argb(currentPalette(), module);
    }

    Image getImage(int pal, int module) {
        Image img = null;
        if (colors != null && pal >= 0 && pal < colors.length && module >= 0 && module < moduleCount) {
            img = image(row(pal), pal, module);
        }
        // Never returns null; anything not drawable yields a transparent 1x1 image.
        return img != null ? img : Image.createRGBImage(new int[1], 1, 1, true);
    }

    /*-- Drawing --*/
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (frame < 0 || frame >= frameTotal || colors == null) {
            return;
        }
        int pal = currentPalette();
        Image[] row = row(pal);
        int end = frameStarts[frame] + (framePartCounts[frame] & 0xFF);
        for (int p = frameStarts[frame]; p < end; p++) {
            int m = frameTable[p] & 0xFFFF;
            if (m >= moduleCount) {
                continue;
            }
            Image img = image(row, pal, m);
            if (img == null) {
                continue;
            }
            int w = moduleWidths[m], h = moduleHeights[m];
            // A flipped frame mirrors each part about the frame origin.
            int left = (flags & 1) != 0 ? x - partXs[p] - w : x + partXs[p];
            int top = (flags & 2) != 0 ? y - partYs[p] - h : y + partYs[p];
            // On the turned image a logical X flip is a vertical mirror (TRANS_MIRROR_ROT180 = 1) and
            // a logical Y flip a horizontal one (TRANS_MIRROR = 2); both are TRANS_ROT180 = 3.
            g.drawRegion(img, 0, 0, h, w, (flipTable[p] ^ flags) & 3, 240 - top - h, left, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Record index of the i-th frame of animation anim, or -1. */
    private int record(int anim, int i) {
        if (anim < 0 || anim >= animCount || i < 0 || i >= (animLengths[anim] & 0xFF)) {
            return -1;
        }
        return animFrameStart[anim] + i;
    }

    private int recordFrame(int rec) {
        return partIndex[rec] & 0xFF | (partFlags[rec] & 0xC0) << 2;
    }

    /** Same placement as Actor.computeFrameBounds. */
    void drawAnimFrame(Graphics g, int anim, int i, int x, int y, int flags) {
        int rec = record(anim, i);
        if (rec < 0) {
            return;
        }
        // Net effect: the offset is added when the caller does not flip that axis and subtracted
        // when it does, whatever the record's own flag. Example: offset 5 at x 100 draws at 105,
        // or at 95 with flags bit 0.
        int own = partFlags[rec] & 3, f = flags ^ own;
        int dx = (own & 1) != 0 ? animXs[rec] : -animXs[rec];
        int dy = (own & 2) != 0 ? animYs[rec] : -animYs[rec];
        drawFrame(g, recordFrame(rec), x + ((f & 1) != 0 ? dx : -dx), y + ((f & 2) != 0 ? dy : -dy), f);
    }

    /*-- Frame geometry --*/
    private int rect(int frame, int k) {
        // A frame out of range answers 0.
        return frame >= 0 && frame < frameTotal ? frameRects[4 * frame + k] : 0;
    }

    int frameX(int frame) {
        return rect(frame, 0);
    }

    int frameY(int frame) {
        return rect(frame, 1);
    }

    int frameWidth(int frame) {
        return rect(frame, 2);
    }

    int frameHeight(int frame) {
        return rect(frame, 3);
    }

    /** out = x, y, w, h of collision rect r; mirrored (x = -(x + w)) by the flip flags. */
    void getFrameRect(int frame, int r, int[] out, int flags) {
        int x = 0, y = 0, w = 0, h = 0;
        if (frame >= 0 && frame < frameTotal) {
            if (r >= 0 && r < (rectCount[frame] & 0xFF)) {
                int b = frameOffsets[frame] + r;
                x = boxXs[b];
                y = boxYs[b];
                w = boxWidths[b] & 0xFFFF;
                h = boxHeights[b] & 0xFFFF;
            } else if (r == 0) {
                x = frameX(frame);
                y = frameY(frame);
                w = frameWidth(frame);
                h = frameHeight(frame);
            }
        }
        // Example: x -4 and w 12 flipped give -(8) = -8, so the rect spans -8..4.
        out[0] = (flags & 1) != 0 ? -(x + w) : x;
        out[1] = (flags & 2) != 0 ? -(y + h) : y;
        out[2] = w;
        out[3] = h;
    }

    /** out = left, top, right, bottom of the frame drawn at x, y with flags. */
    void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        int w = frameWidth(frame), h = frameHeight(frame);
        // out[2] and out[3] are exclusive edges.
        out[0] = (flags & 1) != 0 ? x - frameX(frame) - w : x + frameX(frame);
        out[1] = (flags & 2) != 0 ? y - frameY(frame) - h : y + frameY(frame);
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    /*-- Animations --*/
    int animLength(int anim) {
        return anim >= 0 && anim < animCount ? animLengths[anim] & 0xFF : 0;
    }

    int frameAt(int anim, int i) {
        int rec = record(anim, i);
        return rec < 0 ? -1 : recordFrame(rec);
    }

    int frameDuration(int anim, int i) {
        int rec = record(anim, i);
        // A duration of 0, or a missing frame, counts as 1.
        return rec < 0 ? 1 : Math.max(1, animTimes[rec] & 0xFF);
    }

    /**
     * rec is a record index, not an animation frame index.
     */
    int offsetX(int rec) {
        return animXs[rec];
    }

    int offsetY(int rec) {
        return animYs[rec];
    }

    int animOffsetX(int anim, int i) {
        int rec = record(anim, i);
        return rec < 0 ? 0 : animXs[rec];
    }

    int animOffsetY(int anim, int i) {
        int rec = record(anim, i);
        return rec < 0 ? 0 : animYs[rec];
    }

    /** Rect r of the i-th frame of anim, placed as drawAnimFrame places it; 0,0,0,0 if none. */
    void getAnimRect(int anim, int i, int r, int[] out, int flags, boolean withOffset) {
        int rec = record(anim, i);
        if (rec < 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        int own = partFlags[rec] & 3, f = flags ^ own;
        getFrameRect(recordFrame(rec), r, out, f);
        if (withOffset) {
            int dx = (own & 1) != 0 ? animXs[rec] : -animXs[rec];
            int dy = (own & 2) != 0 ? animYs[rec] : -animYs[rec];
            out[0] += (f & 1) != 0 ? dx : -dx;
            out[1] += (f & 2) != 0 ? dy : -dy;
        }
    }

    /*-- Font and text --*/
    void setCharMap(short[] map) {
        charMap = map;
    }

    int getHeight() {
        // Never 0, so lines always advance.
        return Math.max(1, fontHeight);
    }

    int getLeading() {
        return leading;
    }

    int getSpacing() {
        return spacing;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    static int textWidth() {
        return measuredWidth;
    }

    static int textHeight() {
        return measuredHeight;
    }

    private int glyph(char c) {
        // Without a char map, frame 0 is ' ' (char 32). A character with no frame gets -1, draws
        // nothing and advances by spaceWidth.
        int f = charMap != null ? (c < charMap.length ? charMap[c] : -1) : c - 32;
        return f >= 0 && f < frameTotal ? f : -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        return (f >= 0 ? frameWidth(f) : spaceWidth) + spacing;
    }

    private int lineWidth(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(s.charAt(i));
        }
        // Spacing follows every character but the last. Example: advances 6 and 4 with spacing 1
        // give 7 + 5 - 1 = 11.
        return to > from ? w - spacing : 0;
    }

    void prepareGlyphs(String s) {
        if (colors == null) {
            return;
        }
        int pal = currentPalette();
        Image[] row = row(pal);
        for (int i = 0; i < s.length(); i++) {
            int f = glyph(s.charAt(i));
            for (int p = f < 0 ? 0 : frameStarts[f], end = f < 0 ? 0 : p + (framePartCounts[f] & 0xFF); p < end; p++) {
                if ((frameTable[p] & 0xFFFF) < moduleCount) {
                    image(row, pal, frameTable[p] & 0xFFFF);
                }
            }
        }
    }

    /** Sets textWidth() and textHeight() for s; lines end at '\n'. */
    void measure(String s) {
        int lines = 1, w = 0, start = 0;
        // The loop runs to i == length to close the last line. A null string measures as one empty
        // line.
        for (int i = 0; s != null && i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                w = Math.max(w, lineWidth(s, start, i));
                if (i < s.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        measuredWidth = w;
        // Example: 3 lines, height 10 and leading 2 give 34.
        measuredHeight = lines * getHeight() + (lines - 1) * leading;
    }

    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int w = lineWidth(s, from, to);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            // drawFrame returns at once for -1, leaving a gap.
            drawFrame(g, glyph(c), x, y, 0);
            x += advance(c);
        }
    }

    private int blockTop(int y, int height, int anchor) {
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        return (anchor & Graphics.VCENTER) != 0 ? y - (height >> 1) : y;
    }

    /** Draws s, one line per '\n', each line aligned by the anchor (0 = TOP | LEFT). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        measure(s);
        int top = blockTop(y, measuredHeight, anchor), start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawLine(g, s, start, i, x, top, anchor);
                top += getHeight() + leading;
                start = i + 1;
            }
        }
    }

    /** {count, end of each line}: breaks at ' ' and '\n'; '%' is a space that does not break. */
    private short[] breakLines(String s, int width) {
        if (s == null) {
            s = "";
        }
        short[] ends = new short[8];
        int n = 0, start = 0, len = s.length();
        while (true) {
            int w = 0, space = -1, end = len;
            for (int i = start; i < len; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i;
                    break;
                }
                int a = advance(c == '%' ? ' ' : c);
                // i > start makes every line take at least one character, so a word wider than
                // width still moves on. The test leaves out the spacing after the last character.
                if (i > start && w + a - spacing > width) {
                    // The line breaks at this space, else at the last space seen, else mid-word.
                    // space <= start also covers a space at the line's first character, where
                    // breaking would make no progress.
                    end = c == ' ' || space <= start ? i : space;
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                w += a;
            }
            // ends[0] is reserved for the count, so line n's end goes to ends[n]; the table
            // doubles when full.
            if (++n >= ends.length) {
                short[] grown = new short[ends.length * 2];
                System.arraycopy(ends, 0, grown, 0, ends.length);
                ends = grown;
            }
            ends[n] = (short) end;
            if (end >= len) {
                break;
            }
            // The separating space or '\n' is skipped; after a mid-word break the character starts
            // the next line.
            start = s.charAt(end) == ' ' || s.charAt(end) == '\n' ? end + 1 : end;
        }
        // At least as long as the 250-entry line tables the dialog copies whole results into.
        short[] result = new short[Math.max(n + 1, 250)];
        System.arraycopy(ends, 0, result, 0, n + 1);
        result[0] = (short) n;
        return result;
    }

    private static int lineStart(String s, short[] lines, int k) {
        if (k == 0) {
            return 0;
        }
        int e = lines[k];
        // Line k starts at the end of line k - 1 (lines[k]), one further when that end is a space
        // or '\n'.
        return e < s.length() && (s.charAt(e) == ' ' || s.charAt(e) == '\n') ? e + 1 : e;
    }

    short[] wrapLines(String s, int width, int unused) {
        lineWidths = breakLines(s, width);
        // Both results are static, so the next wrapLines call replaces them.
        lineHeight = getHeight() + leading;
        return lineWidths;
    }

    String wrapText(String s, int width) {
        short[] lines = breakLines(s, width);
        StringBuffer out = new StringBuffer();
        for (int k = 0; k < lines[0]; k++) {
            if (k > 0) {
                out.append('\n');
            }
            out.append(s.substring(lineStart(s, lines, k), lines[k + 1]));
        }
        return out.toString();
    }

    /**
     * Draws count lines (-1 = to the end) of a wrapLines result from line first on; the anchor
     * places the drawn block. Only characters before index maxChars (-1 = all) are drawn.
     */
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int maxChars) {
        if (s == null || lines == null) {
            return;
        }
        first = Math.max(first, 0);
        // count is clamped to the lines left after first.
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        int step = getHeight() + leading;
        // The block height leaves out the leading under the last line. Example: 3 lines of step 12
        // with leading 2 give 34.
        int top = blockTop(y, count * step - leading, anchor);
        for (int k = first; k < first + count; k++, top += step) {
            int end = Math.min(lines[k + 1], maxChars < 0 ? s.length() : Math.min(maxChars, s.length()));
            // A line that starts past maxChars gets end = start and draws nothing.
            drawLine(g, s, lineStart(s, lines, k), Math.max(end, lineStart(s, lines, k)), x, top, anchor);
        }
    }
}
