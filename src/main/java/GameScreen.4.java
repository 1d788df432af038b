import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings
{
    public static boolean colorRemapEnabled = true;
    // 图片资源
    private static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    public static Sprite[] mapSprites;

    public static Layer mainLayer;

    private static Layer animator;

    private static int lastChoice;
    private static int keyTimer;
    private static int hudAlpha;
    private static int comboCount;

    static int[] cameraOffset = new int[4];
    public static int currentBank = -1;
    static boolean paused;
    public static Actor cursor;

    public static int difficulty = 1;
    private static int lastPosY = 0;
    private static String levelName;
    private static int bossTimer2;
    private static int bossAttack;
    private static boolean bossActive;
    private static boolean firstFrame;
    public static int animTick;

    private static boolean paletteDirty;
    private static int[] itemList;
    private static int cursorIndex;
    private static int menuScroll;
    private static int itemCount2;
    private static int visibleCount;
    private static int[][] chunkSlots;
    static final int[] barBounds;
    private static int[] deltaBuf;
    private static byte[] saveBytes;
    private static boolean isResume;
    private static boolean musicOn;
    private static ByteStream effectManager;

    private static short[] entryOffsets;
    private static byte[] rawData;
    private static boolean[] slotLoaded;
    private static int[] entryValues;
    private static byte[] entryTypes;
    private static byte[] entrySubtypes;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryWidths;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Actor[] entities;

    static final boolean[] screenVisible;

    static String introText;

    // 提示箭头闪烁计时
    private static long lastBlink;
    private static boolean blinkOn;

    private static void drawSelectionList(Graphics graphics, int arg1)
    {
        // The operator precedence makes this (400 - width) >> 2, a quarter of the space left over
        // beside the frame-38 bar.
        int startX = 400 - sprites[12].frameWidth(38) >> 2;
        int spriteH = sprites[12].frameHeight(38);
        int spriteW = sprites[12].frameWidth(33);
        // The scroll arrows are drawn only when there are more items than fit; their hit boxes go
        // into chunkSlots for pointer tests.
        if (visibleCount < itemCount2)
        {
            chunkSlots[0][0] = startX - (spriteW >> 1);
            // The right arrow box mirrors the left one across the 400 px screen width.
            chunkSlots[1][0] = 400 - chunkSlots[0][0] - spriteW;
            chunkSlots[0][1] = chunkSlots[1][1] = 143 - (spriteH >> 1);
            int[] box = chunkSlots[0];
            chunkSlots[1][2] = spriteW;
            box[2] = spriteW;
            int[] box1 = chunkSlots[0];
            chunkSlots[1][3] = spriteH;
            box1[3] = spriteH;
            if (Pointer.isInside(chunkSlots[0]))
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 34, startX, 143 - (spriteH >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 33, startX, 143 - (spriteH >> 1), 0);
            }
            if (Pointer.isInside(chunkSlots[1]))
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 32, 400 - startX, 143 - (spriteH >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 31, 400 - startX, 143 - (spriteH >> 1), 0);
            }
        }
        int hitX = -1;
        int hitY = -1;
        // Rows are 50 px apart and centred on y = 143; with three rows the first sits at 143 - 50
        // = 93.
        int rowY = 143 - ((Math.min(itemCount2, visibleCount) - 1) * 50 >> 1);
        for (int row = 0; row < Math.min(itemCount2, visibleCount); row++)
        {
            int itemIndex;
            // The modulo wraps the scroll so the list loops; itemCount2 must not be zero here.
            if ((itemIndex = (menuScroll + row) % itemCount2) >= 0)
            {
                // The top flag bit marks a disabled entry and the low 28 bits hold the item id, so
                // the flag is masked off before the name lookup.
                String label = itemName(itemList[itemIndex] & 0xfffffff);
                fonts[0].measure(label.toUpperCase());
                int textW = Sprite.textWidth();
                int textH = Sprite.textHeight() + 3;
                if ((itemList[itemIndex] & 0x80000000) == 0x80000000)
                {
                    fonts[0].setPalette(3);
                    sprites[12].drawFrame(AudioEngine.canvasGraphics, 39, 200, rowY - 5 - (textH >> 1), 0);
                }
                else if (row + menuScroll == cursorIndex)
                {
                    fonts[0].setPalette(0);
                    sprites[12].drawFrame(AudioEngine.canvasGraphics, 38, 200, rowY - 5 - (textH >> 1), 0);
                    Pointer.drawCursor(graphics, 39, rowY - 5 - (textH >> 1), 0);
                }
                else
                {
                    fonts[0].setPalette(2);
                    sprites[12].drawFrame(AudioEngine.canvasGraphics, 39, 200, rowY - 5 - (textH >> 1), 0);
                }

                int scroll = 0;
                int spacing = fonts[0].getSpacing();
                // Items 29, 30 and 31 are drawn in palette 5 and may scroll; item 31 also gets
                // tighter spacing, which is restored once it is drawn.
                if (itemList[itemIndex] == 29 || itemList[itemIndex] == 30 || itemList[itemIndex] == 31)
                {
                    scroll = 1;
                    fonts[0].setPalette(5);
                    if (itemList[itemIndex] == 31)
                    {
                        fonts[0].setSpacing(spacing - 2);
                    }
                }

                // 文字过长时在裁剪区域内滚动显示
                if (scroll != 0 && textW > 378)
                {
                    AudioEngine.setClip(11, 0, 378, 240);
                    // The scroll offset is clamped between 0 and 358 - textW, so the text's end
                    // never moves past the clip's right side.
                    int clipX = AudioEngine.min(0, AudioEngine.max(358 - textW, lastChoice));
                    fonts[0].drawString(graphics, label.toUpperCase(), clipX + 21, rowY, 6);
                    AudioEngine.setClip(0, 0, 400, 240);
                    // The offset moves 40 px per second, with frameTime taken in 1/1024 s units.
                    lastChoice -= 40 * AudioEngine.frameTime >> 10;

                    // Once the text has scrolled fully past, the offset is reset to 30 so the
                    // scroll starts over.
                    if (10 + lastChoice + textW + 30 < 378)
                    {
                        lastChoice = 30;
                    }
                }
                else
                {
                    fonts[0].drawString(graphics, label.toUpperCase(), 200, rowY, 3);
                }
                // Spacing is restored for every row, since the font object is shared.
                fonts[0].setSpacing(spacing);


                if (Device.hintsEnabled() && scroll!=0)
                {
                    if (textW > 78)
                    {
                        hitX = AudioEngine.min(190, (textW + 400 >> 1) - 30);
                        hitY = rowY;
                    }
                    else
                    {
                        hitX = (textW + 400 >> 1) + 7;
                        hitY = rowY - 2;
                    }
                }
            }
            rowY += 50;
        }

        // A hint position was set by a scrolling row; the arrow blinks at 800 ms intervals.
        if (hitX != -1 || hitY != -1)
        {
            if (System.currentTimeMillis() - lastBlink > 800L)
            {
                blinkOn = !blinkOn;
                lastBlink = System.currentTimeMillis();
            }

            // The arrow is drawn only while save byte 15 is still zero.
            if (blinkOn && saveBytes != null && saveBytes[15] == 0)
            {
                Effects.drawAnchored(graphics, images[1], hitX - -83, hitY, 6);
            }
        }
    }

    private static void drawCompactList(Graphics graphics, int arg1)
    {
        dimBand(graphics, 0, 60, 400, 120, 0, 0x94000000);
        if (visibleCount < itemCount2)
        {
            int startX = 400 - sprites[12].frameWidth(38) >> 2;
            // This reuses the arrow box sizes stored by drawSelectionList and only moves them
            // vertically, so that method must have run at least once before.
            chunkSlots[0][1] = chunkSlots[1][1] = 120 - (chunkSlots[0][3] >> 1);
            if (Pointer.isInside(chunkSlots[0]))
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 34, startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 33, startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            if (Pointer.isInside(chunkSlots[1]))
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 32, 400 - startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.canvasGraphics, 31, 400 - startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
        }
        // The start is pulled up by 25 px per extra row, but the rows step down by 50, so the
        // block is not centred the same way as drawSelectionList.
        int rowY = 120 - (Math.min(itemCount2, visibleCount) - 1) * 25;
        for (int row = 0; row < Math.min(itemCount2, visibleCount); row++)
        {
            int itemIndex;
            if ((itemIndex = (menuScroll + row) % itemCount2) >= 0)
            {
                String label = itemName(itemList[itemIndex] & 0xfffffff);
                fonts[0].measure(label.toUpperCase());
                if (row + menuScroll == cursorIndex)
                {
                    fonts[0].setPalette(1);
                    sprites[12].drawFrame(AudioEngine.canvasGraphics, 38, 200, rowY - 16, 0);
                    Pointer.drawCursor(graphics, 39, rowY - 16, 0);
                }
                else
                {
                    fonts[0].setPalette(2);
                    sprites[12].drawFrame(AudioEngine.canvasGraphics, 39, 200, rowY - 16, 0);
                }
                fonts[0].drawString(graphics, label.toUpperCase(), 200, rowY, 3);
            }
            rowY += 50;
        }
    }

    //监听按键
    public static boolean isReadyAfter(int state, long delay)
    {
        // True when the key matches this state exactly, or when a diagonal group matches, and only
        // after delay ms with no new key.
        if (state == mapKeyToDirection() && System.currentTimeMillis() - AudioEngine.lastKeyTime >= delay)
        {
            return true;
        }
        if (isGroupActive(state) && System.currentTimeMillis() - AudioEngine.lastKeyTime >= delay)
        {
            return true;
        }
        return false;
    }

    /**
     * Groups 0..7 go clockwise, and the odd ones need two directions at once. Because checkOption
     * compares one mapped direction, those can only match if mapKeyToDirection changes between
     * calls.
     */
    public static boolean isGroupActive(int group)
    {
        boolean active = false;
        switch (group)
        {
            case 0:
                if (checkOption(0))
                {
                    active = true;
                }
                break;
            case 1:
                if (checkOption(0) && checkOption(3))
                {
                    active = true;
                }
                break;
            case 2:
                if (checkOption(3))
                {
                    active = true;
                }
                break;
            case 3:
                if (checkOption(1) && checkOption(3))
                {
                    active = true;
                }
                break;
            case 4:
                if (checkOption(1))
                {
                    active = true;
                }
                break;
            case 5:
                if (checkOption(1) && checkOption(2))
                {
                    active = true;
                }
                break;
            case 6:
                if (checkOption(2))
                {
                    active = true;
                }
                break;
            case 7:
                if (checkOption(0) && checkOption(2))
                {
                    active = true;
                }
                break;
            default:
                return active;
        }
        return active;
    }

    /**
     * Ids with no case here are returned unchanged.
     */
    static int mapIdToSlot(int id)
    {
        switch (id)
        {
            default:
                return id;
            case 8:
                return 1;
            case 14:
                return 2;
            case 10:
                return 3;
            case 12:
                return 4;
            case 11:
                return 5;
        }
    }

    static boolean checkOption(int option)
    {
        switch (option)
        {
            default:
                return false;
            case 0:
                if (mapKeyToDirection() == 0)
                {
                    return true;
                }
                return false;
            case 1:
                if (mapKeyToDirection() == 4)
                {
                    return true;
                }
                return false;
            case 2:
                if (mapKeyToDirection() == 6)
                {
                    return true;
                }
                return false;
            case 3:
                if (mapKeyToDirection() == 2)
                {
                    return true;
                }
                return false;
        }
    }

    // 近似计算向量长度
    public static int manhattanApprox(int dx, int dy)
    {
        // Estimates sqrt(dx*dx + dy*dy) with shifts: sum minus 1/2, 1/4 and plus 1/16 of the
        // smaller leg. For dx = 3, dy = 4: 7 - 1 - 0 + 0 = 6, against a true length of 5.
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int big = AudioEngine.min(absX, absY);
        return absX + absY - (big >> 1) - (big >> 2) + (big >> 4);
    }

    public static boolean isWithin(int x1, int y1, int x2, int y2, int radius)
    {
        int n6;
        // Strict comparison, so a distance equal to radius does not count as within.
        if ((n6 = manhattanApprox(x1 - x2, y1 - y2)) < radius)
        {
            return true;
        }
        return false;
    }

    public static final int[] newPoint()
    {
        return new int[2];
    }

    public static final int[] makePoint(int x, int y)
    {
        int[] point = new int[2];
        int out[] = point;
        int py = y;
        int px = x;
        int[] out2 = point;
        point[0] = px;
        out2[1] = py;
        return out;
    }

    public static final int[] subtractVec(int[] a, int[] b)
    {
        int[] result;
        (result = new int[2])[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        return result;
    }

    public static final void subtractInto(int[] a, int[] b, int[] out)
    {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    public static final void addInto(int[] a, int[] b, int[] out)
    {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
    }

    public static final void copyVec(int[] dst, int[] src)
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static final void normalizeVec(int[] v)
    {
        int len;
        // Vectors shorter than 4 are left unchanged so tiny deltas are not scaled up from rounding
        // noise.
        if ((len = manhattanApprox(v[0], v[1])) < 4)
        {
            return;
        }
        int x = v[0];
        int divisor = len;
        int xCopy = x;
        // The result is a fixed-point unit vector, used by dotScaled, which shifts products right
        // by 8.
        v[0] = AudioEngine.toFixed(x) / divisor;
        int y = v[1];
        int divisor2 = len;
        int yCopy = y;
        v[1] = AudioEngine.toFixed(y) / divisor2;
    }

    private static int dotScaled(int[] a, int[] b)
    {
        int ax1 = a[0];
        int bx1 = b[0];
        int axCopy = ax1;
        int ay1 = a[1];
        int by1 = b[1];
        int ayCopy = ay1;
        // Each product is shifted right 8 on its own, so small components can round to zero before
        // they are summed.
        return (ax1 * bx1 >> 8) + (ay1 * by1 >> 8);
    }

    public static boolean isNeighbourDir(int dir, int centre)
    {
        // Adding 8 before the modulo keeps centre - 1 from going negative when centre is 0, so
        // direction 7 counts as a neighbour of 0.
        if (dir != (centre + 8 + 1) % 8 && dir != (centre + 8) % 8 && dir != (centre + 8 - 1) % 8)
        {
            return false;
        }
        return true;
    }

    public static int directionBetween(int x1, int y1, int x2, int y2)
    {
        return directionOf(new int[]{x1, y1}, new int[]{x2, y2});
    }

    /**
     * Returns a direction 0..7 for the vector from "to" toward "from"; the axis directions 0, 2,
     * 4, 6 come first.
     */
    public static int directionOf(int[] from, int[] to)
    {
        int[] delta;
        normalizeVec(delta = subtractVec(from, to));
        int d1 = dotScaled(GameState.directionVectors[2], delta);
        int d2 = dotScaled(GameState.directionVectors[4], delta);
        int d3 = dotScaled(GameState.directionVectors[6], delta);
        int d4 = dotScaled(GameState.directionVectors[0], delta);
        // 237 is the threshold for lying close to an axis; below it the signs of d1 and d2 choose
        // a diagonal.
        if (d1 > 237)
        {
            return 2;
        }
        if (d2 > 237)
        {
            return 4;
        }
        if (d3 > 237)
        {
            return 6;
        }
        if (d4 > 237)
        {
            return 0;
        }
        if (d1 > 0 && d2 > 0)
        {
            return 3;
        }
        if (d1 > 0 && d2 < 0)
        {
            return 1;
        }
        if (d1 < 0 && d2 > 0)
        {
            return 5;
        }
        if (d1 < 0 && d2 < 0)
        {
            return 7;
        }
        // Reached when the delta is zero or lands exactly on a sign boundary; 2 is the fallback.
        return 2;
    }

    public static final int lengthOf(int[] v)
    {
        return manhattanApprox(v[0], v[1]);
    }

    public static final void scaleVec(int scale, int[] v)
    {
        int x = v[0];
        int scaleCopy = scale;
        v[0] = scale * x >> 8;
        int y = v[1];
        int scaleCopy2 = scale;
        v[1] = scale * y >> 8;
    }

    /*
     * 求角度,包含该角度属于具体方向
     */
    public static final int dotWithBasis(int[] v)
    {
        return directionOf(v, GameState.referencePoint);
    }

    public static boolean hasElapsed(int since, int amount)
    {
        if (animTick - since >= amount)
        {
            return true;
        }
        return false;
    }

    public static int elapsedSince(int since)
    {
        return animTick - since;
    }

    public static final int randomBetween(int low, int high)
    {
        return AudioEngine.random(low, high + 1);
    }

    // 扫掠碰撞检测，返回碰撞时间（8位定点），不相交返回-1
    public static int sweepHit(int[] a, int[] b, int[] vel)
    {
        // Sweep times are 16.16 fixed point: 0 is the start of the move and 1 << 16 its end, so a
        // hit is only reported inside this frame's motion.
        int t0 = 0;
        long tMin =  0 << 16;
        int t1 = 1;
        long tMax = 1 << 16;
        // With no motion on an axis the boxes must already overlap on it, or they can never touch
        // during the sweep.
        if (vel[0] == 0)
        {
            if (a[0] >= b[2] || a[2] <= b[0])
            {
                return -1;
            }
        }
        else
        {
            // Entry and exit times on x are the gaps between the boxes divided by velocity,
            // shifted up 16 bits in long to keep precision; the 256 pad is subtracted in the
            // direction of travel.
            long ta = ((long)(a[0] - (vel[0] > 0 ? 256 : -256) - b[2]) << 16) / vel[0];
            long tb = ((long)(a[2] - (vel[0] > 0 ? 256 : -256) - b[0]) << 16) / vel[0];
            // For negative velocity the entry and exit times come out reversed, so they are
            // swapped to keep ta as entry.
            if (ta > tb)
            {
                long swap = ta;
                ta = tb;
                tb = swap;
            }
            if (ta > tMin)
            {
                tMin = ta;
            }
            if (tb < tMax)
            {
                tMax = tb;
            }
            // The entry time has passed the exit time, so the x and y overlap windows never meet.
            if (tMin > tMax)
            {
                return -1;
            }
        }
        if (vel[1] == 0)
        {
            if (a[1] >= b[3] || a[3] <= b[1])
            {
                return -1;
            }
        }
        else
        {
            long ta = ((long)(a[1] - (vel[1] > 0 ? 256 : -256) - b[3]) << 16) / vel[1];
            long tb = ((long)(a[3] - (vel[1] > 0 ? 256 : -256) - b[1]) << 16) / vel[1];
            if (ta > tb)
            {
                long swap = ta;
                ta = tb;
                tb = swap;
            }
            if (ta > tMin)
            {
                tMin = ta;
            }
            if (tb < tMax)
            {
                tMax = tb;
            }
            if (tMin > tMax)
            {
                return -1;
            }
        }
        // Drops 8 bits so the result is 8-bit fixed point; for example tMin = 0x8000 (half way)
        // returns 128.
        return (int) (tMin >> 8);
    }

    public static boolean segmentHitsRect(int[] rect, int x1, int y1, int x2, int y2)
    {
        int[] box;
        (box = new int[4])[0] = rect[0];
        box[1] = rect[1];
        box[2] = rect[2];
        box[3] = rect[3];
        // Quick rejection: both endpoints lie beyond the same edge of the rectangle.
        if (x1 < box[0] && x2 < box[0] || x1 > box[2] && x2 > box[2] || y1 < box[1] && y2 < box[1] || y1 > box[3] && y2 > box[3])
        {
            return false;
        }
        // Moves the corners into coordinates relative to the segment start so the cross products
        // below measure which side of the line each corner is on.
        box[0] -= x1;
        box[1] -= y1;
        box[2] -= x1;
        box[3] -= y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int c1 = dx * -box[1] + dy * box[0];
        int c2 = dx * -box[3] + dy * box[0];
        int c3 = dx * -box[1] + dy * box[2];
        int c4 = dx * -box[3] + dy * box[2];
        // All four corners lie strictly on one side of the line, so the segment cannot cross the
        // rectangle; a zero product counts as touching.
        if (c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0 || c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0)
        {
            return false;
        }
        return true;
    }

    static boolean pointInRect(int px, int py, int[] rect)
    {
        if (px >= rect[0] && px <= rect[2] && py >= rect[1] && py <= rect[3])
        {
            return true;
        }
        return false;
    }

    static Sprite spriteFor(int kind, int source)
    {
        Sprite sprite = null;
        if (kind != -1 && source != -1)
        {
            switch (source)
            {
                default:
                    break;
                case 0:
                    sprite = kind == 7 ? Actor.effectSprites[0] : Actor.bodySprites[kind];
                    break;
                case 1:
                    sprite = sprites[kind];
                    break;
                case 2:
                    sprite = Actor.effectSprites[kind];
                    break;
                case 3:
                    sprite = mapSprites[kind];
                    break;
            }
            return sprite;
        }
        return null;
    }

    static int offsetX(int base, int frame, int scale)
    {
        return base + scaleByWidth(scale, AudioEngine.wrapAngle(frame));
    }

    static int offsetY(int base, int frame, int scale)
    {
        return base + scaleByHeight(scale, AudioEngine.wrapAngle(frame));
    }

    static int scaleByWidth(int value, int frame)
    {
        // fixedOne is the fixed-point scale of cos, so this returns value times cos(frame).
        return value * AudioEngine.cos(frame) / AudioEngine.fixedOne;
    }

    static int scaleByHeight(int value, int frame)
    {
        return value * AudioEngine.sin(frame) / AudioEngine.fixedOne;
    }

    private static void writeShort(byte[] buf, int pos, short arg2)
    {
        buf[pos++] = (byte) arg2;
        buf[pos] = (byte) (arg2 >> 8);
    }

    private static byte readByte(byte[] buf, int pos)
    {
        return (byte) buf[pos];
    }

    private static short readShort(byte[] buf, int pos)
    {
        // The 16-bit value is little-endian, low byte first, as writeShort stores it.
        return (short) (buf[pos++] & 255 | (buf[pos] & 255) << 8);
    }

    static int[] deltaVec(int x1, int y1, int x2, int y2, boolean flip)
    {
        // Returns the shared deltaBuf, so callers must copy it before calling again; flip is
        // ignored.
        deltaBuf[0] = x2 - x1;
        deltaBuf[1] = y2 - y1;
        return deltaBuf;
    }

    static boolean isActiveState(int state)
    {
        if (state == 0 && AudioEngine.pressedKey() != -1 || state > 0 && AudioEngine.isKeyDown(state))
        {
            return true;
        }
        return false;
    }

    /**
     * The anchor bits 8 and 0x20 move the point to the right or bottom edge, and 1 and 2 to the
     * centre. The result is the shared barBounds array, which the next call overwrites.
     */
    private static int[] anchorOffset(int x, int y, int w, int h, int anchor, boolean flip)
    {
        if (flip)
        {
            w = -w;
            h = -h;
        }
        barBounds[0] = x;
        barBounds[1] = y;
        if ((anchor & 8) != 0)
        {
            barBounds[0] -= w;
        }
        else if ((anchor & 0x1) != 0)
        {
            barBounds[0] -= w >> 1;
        }
        if ((anchor & 0x20) != 0)
        {
            barBounds[1] -= h;
        }
        else if ((anchor & 0x2) != 0)
        {
            barBounds[1] -= h >> 1;
        }
        return barBounds;
    }


    private static void setLevelName(String name)
    {
        levelName = name;
        AudioEngine.showTitle(name);
    }

    private static void clearLevelName()
    {
        levelName = null;
        AudioEngine.hideTitle();
    }

    static void setBossAttack(int arg1)
    {
        bossTimer2 = 30;
        bossAttack = arg1;
    }

    private static void setPaused(boolean value)
    {
        // A bank whose screen is not visible ignores pause changes; currentBank must not be -1
        // here.
        if(!screenVisible[currentBank])return;
        paused = value;
    }

    private static byte readSaveByte(int pos)
    {
        ByteStream slot = effectManager;
        int index = pos;
        ByteStream holder = slot;
        // Sets the stream position to the requested offset, then reads or writes one byte and
        // advances.
        slot.pos = index;
        ByteStream slot2;
        return (byte) (slot2 = effectManager).data[slot2.pos++];
    }

    private static void writeSaveByte(int pos, byte value)
    {
        ByteStream slot = effectManager;
        int index = pos;
        ByteStream holder = slot;
        slot.pos = index;
        ByteStream slot2 = effectManager;
        slot2.data[slot2.pos++] = value;
    }

    private static void saveSettings()
    {
        if (saveBytes == null)
        {
            saveBytes = new byte[16];
        }
        // Byte layout: 1 music, 6 difficulty, 7 lastPosY, 13 bank, 14 resume. Other bytes keep the
        // values already held in saveBytes.
        effectManager = new ByteStream(saveBytes);
        writeSaveByte(1, (byte) (musicOn ? 1 : 0));
        writeSaveByte(6, (byte) difficulty);
        writeSaveByte(7, (byte) lastPosY);
        writeSaveByte(13, (byte) currentBank);
        writeSaveByte(14, (byte) (isResume ? 1 : 0));
        // Failures while saving are ignored, so the settings last only in memory.
        try
        {
            AudioEngine.saveRecord("JurassicPark", saveBytes);
            return;
        }
        catch (Exception e1)
        {
            return;
        }
    }

    private static void loadSettings()
    {
        try
        {
            saveBytes = AudioEngine.loadRecord("JurassicPark");
        }
        catch (Exception e1)
        {
            saveBytes = null;
        }
        // A missing, unreadable or wrong-length record is replaced with defaults and written back.
        if (saveBytes != null && saveBytes.length == 16)
        {
            effectManager = new ByteStream(saveBytes);
            musicOn = readSaveByte(1) > 0;
            difficulty = readSaveByte(6);
            lastPosY = readSaveByte(7);
            currentBank = readSaveByte(13);
            isResume = readSaveByte(14) > 0;
            return;
        }
        saveBytes = new byte[16];
        resetSave(true);
    }

    /**
     * With fresh false the difficulty and lastPosY are kept; bank, resume and bytes 2, 3 and 8 are
     * always reset.
     */
    private static void resetSave(boolean fresh)
    {
        boolean reset = fresh;
        saveBytes[2] = 1;
        saveBytes[3] = 1;
        if (reset)
        {
            saveBytes[6] = 1;
            difficulty = 1;
            saveBytes[7] = 0;
            lastPosY = 0;
        }
        saveBytes[13] = -1;
        currentBank = -1;
        saveBytes[8] = 1;
        isResume = false;
        saveSettings();
    }

    public static void setFontLine(int font, int style, String text, int x, int y, int anchor)
    {
        fonts[font].setPalette(style);
        fonts[font].drawString(AudioEngine.canvasGraphics, text, x, y, anchor);
    }

    public static void showCombo(int hudValue, int timer)
    {
        // A new combo is ignored while one is still timing; forceCombo replaces it regardless.
        if (keyTimer <= 0)
        {
            keyTimer = timer;
            hudAlpha = hudValue;
            comboCount = AudioEngine.random(0, 4);
        }
    }

    public static void forceCombo(int hudValue, int timer)
    {
        keyTimer = timer;
        hudAlpha = hudValue;
        comboCount = AudioEngine.random(0, 4);
        if (hudAlpha > 1 && !GameState.effectsDisabled )
        {
            Effects.start(Effects.sequences.length - 1);
        }
    }

    /**
     * An entry starts at entryOffsets[index] with a 2-byte header. Type 2 then holds a 16-bit
     * little-endian actor code and type 3 skips 2 bytes, before 2 more bytes. entryY ends up
     * holding the data offset that follows.
     */
    private static void initEntry(int index, boolean flag)
    {
        clearSlot(index);
        slotLoaded[index] = true;
        entryValues[index] = -1;
        entryX[index] = -1;
        // entryOffsets must have index + 1 entries.
        entryWidths[index] = entryOffsets[index + 1];
        deltaX[index] = 0;
        deltaY[index] = 0;
        int pos = entryOffsets[index] + 2;
        switch (entryTypes[index])
        {
            default:
                break;
            case 2:
	        {
	            short code = (short) ((rawData[pos + 1] & 255) << 8 | rawData[pos] & 255);
	            pos += 2;
	            Actor actor;
    	        if ((actor = Actor.create(code)) != null)
	            {
		            entities[index] = actor;
		            actor.setState(3);
		            actor.setAnimation(22, -1, -1);
	            }
            	break;
	        }
            case 3:
            {
                pos += 2;
        	break;
            }
        }
        pos += 2;
        entryY[index] = pos;
        if (flag)
        {
            // Bit 2 of the subtype holds the flag, and the other bits are kept.
            entrySubtypes[index] |= 2;
            return;
        }
        entrySubtypes[index] &= -3;
    }
}
