import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Three things share this name:
 * instances are the animation player; the statics with a layer number (1 = visible map,
 * 2 = collision kinds) are the tile layers and their camera; the statics with a channel
 * number are the sound effects.
 */
final class Animator {

    // ---------------------------------------------------------------------------------------
    // Animation player (instances)
    // ---------------------------------------------------------------------------------------

    /** Milliseconds per duration unit of a sprite animation frame. */
    static final int TICK_MS = 50;

    Sprite sprite;
    int x;
    int y;
    /** Draw flags; the low 3 bits go to the sprite (bit 0 flips X, bit 1 flips Y). */
    int flags;

    private int anim = -1;
    private int frame;
    /** Plays left, -1 = forever. */
    private int loopsLeft;
    /** Time spent on the current frame, in ms. */
    private int time;
    private boolean done = true;
    private boolean hidden;

    Animator(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    Sprite getSprite() {
        return sprite;
    }

    void setAnimation(int anim) {
        setAnimation(anim, -1, true);
    }

    /** loops -1 plays forever, n plays n times; anim -1 means no animation. */
    void setAnimation(int anim, int loops) {
        setAnimation(anim, loops, true);
    }

    /** With restart false, asking for the animation already set leaves it as it is. */
    void setAnimation(int anim, int loops, boolean restart) {
        // This lets a caller set the same animation every frame without restarting it.
        if (!restart && anim == this.anim) {
            return;
        }
        this.anim = anim;
        loopsLeft = loops;
        frame = 0;
        time = 0;
        // An animation with no frames, such as anim -1 or a missing sprite, is finished from the
        // start, so update does nothing.
        done = frameCount() == 0;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the shown frame into the screen graphics. */
    void draw() {
        if (!hidden && getFrame() >= 0) {
            sprite.drawAnimFrame(AudioEngine.graphics, anim, frame, x, y, flags & 7);
        }
    }

    /** Advances by dt ms; a finished animation stays on its last frame. */
    void update(int dt) {
        if (done) {
            return;
        }
        time += dt;
        int delay;
        // The loop can step past several frames in one call when dt is longer than a frame.
        // getDelay is never below one tick, so the loop always ends.
        while (time >= (delay = getDelay())) {
            time -= delay;
            if (frame + 1 < frameCount()) {
                frame++;
            } else if (loopsLeft < 0 || --loopsLeft > 0) {
                frame = 0;
            } else {
                // Clearing time keeps the last frame shown with no leftover time. From here update
                // does nothing until setAnimation, setFrame or setTime runs.
                time = 0;
                done = true;
                return;
            }
        }
    }

    boolean isFinished() {
        return done;
    }

    int animation() {
        return anim;
    }

    int frameIndex() {
        return frame;
    }

    /** The sprite frame id shown now, -1 if none. */
    int getFrame() {
        return frameCount() > 0 ? sprite.frameAt(anim, frame) : -1;
    }

    int frameCount() {
        return (anim < 0 || sprite == null) ? 0 : sprite.animLength(anim);
    }

    void setFrame(int index) {
        int n = frameCount();
        // The index is clamped into 0..n-1. With n 0 the result is -1, which is raised to 0 below.
        frame = index >= n ? n - 1 : (index < 0 ? 0 : index);
        if (frame < 0) {
            frame = 0;
        }
        time = 0;
        done = n == 0;
    }

    /** Sets the position to ms from the start of the animation. */
    void setTime(int ms) {
        int n = frameCount();
        frame = 0;
        // Whole frames are walked while ms covers them, and the last frame keeps any rest.
        // Example: with frames of 100 and 150 ms, ms 180 gives frame 1 with time 80.
        while (frame + 1 < n && ms >= getDelay()) {
            ms -= getDelay();
            frame++;
        }
        time = ms;
        done = n == 0;
    }

    /** Blink toggle: non-zero hides the sprite on draw, 0 shows it. */
    void setHidden(int value) {
        hidden = value != 0;
    }

    /** Duration of the shown frame in ms, at least 1 tick. */
    int getDelay() {
        int d = frameCount() > 0 ? sprite.frameDuration(anim, frame) : 1;
        // Example: a duration of 3 gives 150 ms. A duration of 0 or below counts as 1, which is 50
        // ms.
        return (d < 1 ? 1 : d) * TICK_MS;
    }

    // ---------------------------------------------------------------------------------------
    // Tile layers (static). Map format, read by define (multi-byte values little-endian):
    //   size  : u16 width, u16 height, in tiles;
    //   tiles : width*height unsigned bytes, row-major (y*width+x); layer 1 = tileset frame id,
    //           layer 2 = collision kind;
    //   flags : width*height bytes, same order, draw flags (bit 0 flip X, bit 1 flip Y).
    // Missing or short entries leave the rest 0.
    // ---------------------------------------------------------------------------------------

    private static int viewW = 400;
    private static int viewH = 240;
    private static int tileW = 16;
    private static int tileH = 16;
    private static final int[] mapW = new int[3];
    private static final int[] mapH = new int[3];
    private static final int[] camX = new int[3];
    private static final int[] camY = new int[3];
    private static final byte[][] tiles = new byte[3][];
    private static final byte[][] tileFlags = new byte[3][];
    private static final Sprite[] tilesets = new Sprite[3];
    /** Per layer: sprites added with addToLayer, and their {frame, x, y, flags}. */
    private static final Vector[] addedSprites = { new Vector(), new Vector(), new Vector() };
    private static final Vector[] addedSpots = { new Vector(), new Vector(), new Vector() };

    static void initView(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewW = viewWidth;
        viewH = viewHeight;
        tileW = tileWidth;
        tileH = tileHeight;
    }

    /**
     * Builds layer from the size, tile and flag entries (format above). mode < 0 makes a
     * data-only layer that drawLayer skips; the last three values (16, 0, 0) are not used.
     */
    static void define(int layer, byte[] size, byte[] map, byte[] flagData, Sprite tileset,
                       int mode, int unused1, int unused2, int unused3) {
        int w = 0;
        int h = 0;
        if (size != null && size.length >= 4) {
            // Example: the bytes 0x20, 0x01 give a width of 288.
            w = (size[0] & 0xFF) | (size[1] & 0xFF) << 8;
            h = (size[2] & 0xFF) | (size[3] & 0xFF) << 8;
        }
        mapW[layer] = w;
        mapH[layer] = h;
        // copyOf pads with 0 or cuts to width*height, so index never reads past the arrays.
        // Without a size, both arrays are empty.
        tiles[layer] = copyOf(map, w * h);
        tileFlags[layer] = copyOf(flagData, w * h);
        // With no tileset, drawLayer skips the tiles, but getTile and setTile still work on the
        // data.
        tilesets[layer] = mode < 0 ? null : tileset;
        camX[layer] = 0;
        camY[layer] = 0;
        // Sprites added for the previous map are dropped.
        resetLayer(layer);
    }

    private static byte[] copyOf(byte[] src, int n) {
        byte[] dst = new byte[n];
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, src.length < n ? src.length : n);
        }
        return dst;
    }

    static void free(int layer) {
        mapW[layer] = 0;
        mapH[layer] = 0;
        tiles[layer] = null;
        tileFlags[layer] = null;
        tilesets[layer] = null;
        resetLayer(layer);
    }

    static int getTileWidth(int layer) {
        return mapW[layer];
    }

    static int getTileHeight(int layer) {
        return mapH[layer];
    }

    /** Tile value 0..255; 0 outside the map. */
    static int getTile(int layer, int tx, int ty) {
        int i = index(layer, tx, ty);
        return i < 0 ? 0 : tiles[layer][i] & 0xFF;
    }

    /** Draw flags of the tile; 0 outside the map. */
    static int getTileFrame(int layer, int tx, int ty) {
        int i = index(layer, tx, ty);
        return i < 0 ? 0 : tileFlags[layer][i];
    }

    /** px, py are pixels; flags -1 keeps the tile's flags. Outside the map nothing happens. */
    static void setTile(int layer, int px, int py, int value, int flags) {
        // Pixels become tiles by integer division, which truncates toward zero. With 16 px tiles,
        // pixels -15 to -1 therefore land in tile 0.
        int i = index(layer, px / tileW, py / tileH);
        if (i >= 0) {
            // Values above 127 wrap in the signed byte, but getTile masks with 0xFF, so 200 reads
            // back as 200.
            tiles[layer][i] = (byte) value;
            if (flags != -1) {
                tileFlags[layer][i] = (byte) flags;
            }
        }
    }

    private static int index(int layer, int tx, int ty) {
        // A freed or undefined layer has null tiles, so every lookup on it gives -1.
        return (tiles[layer] == null || tx < 0 || ty < 0 || tx >= mapW[layer] || ty >= mapH[layer])
                ? -1 : ty * mapW[layer] + tx;
    }

    /** Moves the camera (pixels), kept inside the map. */
    static void setPosition(int layer, int x, int y) {
        // Example: 30 tiles of 16 px and a 400 px view give maxX 80. A map smaller than the view
        // gives a negative maximum, and the clamp below pins the camera to 0.
        int maxX = mapW[layer] * tileW - viewW;
        int maxY = mapH[layer] * tileH - viewH;
        camX[layer] = x > maxX ? maxX : x;
        camY[layer] = y > maxY ? maxY : y;
        if (camX[layer] < 0) {
            camX[layer] = 0;
        }
        if (camY[layer] < 0) {
            camY[layer] = 0;
        }
    }

    static int cameraX(int layer) {
        return camX[layer];
    }

    static int cameraY(int layer) {
        return camY[layer];
    }

    static void resetLayer(int layer) {
        addedSprites[layer].removeAllElements();
        addedSpots[layer].removeAllElements();
    }

    /** Adds a sprite frame at world pixels x, y; drawLayer draws it over the tiles. */
    static void addToLayer(int layer, Sprite s, int frame, int x, int y, int flags) {
        addedSprites[layer].addElement(s);
        addedSpots[layer].addElement(new int[] { frame, x, y, flags });
    }

    /** Draws the visible tiles through the layer's tileset, then the added sprites. */
    static void drawLayer(Graphics g, int layer) {
        int cx = camX[layer];
        int cy = camY[layer];
        Sprite tileset = tilesets[layer];
        if (tileset != null && tiles[layer] != null) {
            int w = mapW[layer];
            // This is the last tile touching the view's far edge. Example: cx 20, view 400 and
            // tile 16 give columns 1 to 26, where the first and last tiles are partly off screen.
            int ex = (cx + viewW - 1) / tileW;
            int ey = (cy + viewH - 1) / tileH;
            // This clamp is for maps narrower than the view. The camera is never negative, so the
            // first column stays at 0 or above.
            if (ex >= w) {
                ex = w - 1;
            }
            if (ey >= mapH[layer]) {
                ey = mapH[layer] - 1;
            }
            for (int ty = cy / tileH; ty <= ey; ty++) {
                for (int tx = cx / tileW; tx <= ex; tx++) {
                    int i = ty * w + tx;
                    tileset.drawFrame(g, tiles[layer][i] & 0xFF, tx * tileW - cx, ty * tileH - cy,
                            tileFlags[layer][i]);
                }
            }
        }
        // addToLayer fills both vectors in step, so index i refers to the same entry in each.
        Vector sprites = addedSprites[layer];
        for (int i = 0; i < sprites.size(); i++) {
            int[] spot = (int[]) addedSpots[layer].elementAt(i);
            Sprite s = (Sprite) sprites.elementAt(i);
            if (s != null) {
                // World pixels become screen pixels by subtracting the camera. Only the flip bits
                // of flags are passed.
                s.drawFrame(g, spot[0], spot[1] - cx, spot[2] - cy, spot[3] & 7);
            }
        }
    }

    static void redrawLayer(int layer) {
        drawLayer(AudioEngine.graphics, layer);
    }

    // ---------------------------------------------------------------------------------------
    // Sound effects (static). A sound entry is a whole media file; its type comes from its
    // first bytes (see typeOf). A sound the device cannot play is skipped.
    // ---------------------------------------------------------------------------------------

    private static byte[][] sounds = new byte[0][];
    private static String[] soundTypes = new String[0];
    /** Only channel 0 is used. */
    private static final Player[] channels = new Player[1];
    private static final boolean[] paused = new boolean[1];
    private static int volumeLimit = 100;

    static void create(int slots) {
        // Players are released before the slot tables are replaced.
        stopAll();
        sounds = new byte[slots][];
        soundTypes = new String[slots];
    }

    /** Master volume, 0..100. */
    static void setLimit(int volume) {
        volumeLimit = volume;
    }

    /**
     * Keeps sound index. kind and prefetch are not used: the type is read from the data, and
     * data of no known type is skipped.
     */
    static void load(byte[] data, int kind, int index, boolean prefetch) {
        String type = typeOf(data);
        if (type != null) {
            // Data of an unknown type leaves the slot as it was, so an earlier sound at this index
            // stays.
            sounds[index] = data;
            soundTypes[index] = type;
        }
    }

    private static String typeOf(byte[] d) {
        if (d == null || d.length < 4) {
            return null;
        }
        if (d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd') {
            return "audio/midi";
        }
        if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F') {
            return "audio/x-wav";
        }
        if (d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M') {
            return "audio/amr";
        }
        // This matches an ID3 tag, or an MPEG frame sync, which is 11 set bits.
        if ((d[0] == 'I' && d[1] == 'D' && d[2] == '3') || ((d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0)) {
            return "audio/mpeg";
        }
        return null;
    }

    static boolean isPlaying(int channel) {
        Player p = channels[channel];
        return p != null && p.getState() == Player.STARTED;
    }

    /**
     * loops -1 plays forever; priority is not used (the caller arbitrates). If the device
     * cannot play the sound, nothing plays.
     */
    static void play(int channel, int id, int loops, int volume, int priority) {
        if (id < 0 || id >= sounds.length || sounds[id] == null) {
            return;
        }
        // The previous sound is closed first, so a channel holds at most one player.
        stop(channel);
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), soundTypes[id]);
            p.realize();
            // Player.setLoopCount does not accept 0, so loops 0 plays once.
            p.setLoopCount(loops == 0 ? 1 : loops);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // Example: volume 80 with a limit of 50 gives level 40.
                vc.setLevel(volume * volumeLimit / 100);
            }
            p.start();
            // The channel only takes a player that started. On any failure it stays empty after
            // the stop above.
            channels[channel] = p;
        } catch (Exception e) {
            if (p != null) {
                p.close();
            }
        }
    }

    /** Stops the channel and releases its player. */
    static void stop(int channel) {
        Player p = channels[channel];
        channels[channel] = null;
        paused[channel] = false;
        if (p != null) {
            p.close();
        }
    }

    /** Stops the channel, keeping its player and position. */
    static void pause(int channel) {
        Player p = channels[channel];
        if (p != null) {
            try {
                p.stop();
                paused[channel] = true;
            } catch (Exception e) {
                // A player that cannot stop is released, leaving the channel empty.
                stop(channel);
            }
        }
    }

    static void stopAll() {
        for (int i = 0; i < channels.length; i++) {
            stop(i);
        }
    }

    /** 0 pauses every channel. */
    static void setSpeed(int speed) {
        if (speed == 0) {
            for (int i = 0; i < channels.length; i++) {
                pause(i);
            }
        }
    }

    /** Once per frame: releases the players that have finished playing. */
    static void advanceAll() {
        for (int i = 0; i < channels.length; i++) {
            // A paused player is not STARTED either. The paused flag keeps it from being released
            // here.
            if (channels[i] != null && !paused[i] && channels[i].getState() != Player.STARTED) {
                stop(i);
            }
        }
    }
}
