import java.io.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the placeholder data packs "/0".."/20" that the game opens from the jar root.
 * Run from the repository root: java src/main/resources/MakePacks.java src/main/resources
 * Art is blank (frame boxes filled dark and outlined), sound is silent, text is plain labels.
 * Formats: pack, objects and strings as AudioEngine reads them; sprites as Sprite.load;
 * tile layers as Animator.define; spawn records and script chunks as GameScreen parses them.
 */
public class MakePacks {
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is the output directory; every pack goes straight into it by its bare name.
        dir = new File(args[0]);
        byte[] none = new byte[0];
        byte[] silence = wav();

        // "/0": the 37 sound effects (sound 5 is the title music).
        byte[][] sounds = new byte[37][];
        for (int i = 0; i < 37; i++) sounds[i] = silence;
        pack("0", sounds);

        // "/1": the string table.
        pack("1", strings());

        // "/2": music, track 0 at the logos and 2 + bank in each level; track 1 is never opened.
        byte[][] music = new byte[11][];
        // Track 1 is a zero-length entry, so the other tracks keep their indexes.
        for (int i = 0; i < 11; i++) music[i] = i == 1 ? none : silence;
        pack("2", music);

        // "/3": fonts[0], fonts[1], nothing at 2, the char map at 3.
        short[] map = new short[128];
        // Chars 33..126 map to glyphs 0..93, matching font's 94 boxes: 'A' (65) goes to glyph 32.
        // Space, controls and 127 map to -1.
        for (int c = 0; c < 128; c++) map[c] = (short) (c > 32 && c < 127 ? c - 33 : -1);
        // The empty entry 2 keeps the char map at index 3.
        pack("3", font(7, 10), font(9, 14), none, shorts(map));

        // "/4": interface sprites; 8 and 9 are never loaded.
        pack("4",
                sprite(1, 1, 160, 60, -80, -30, WHITE),     // 0 first logo
                sprite(1, 6, 16, 16, -8, -8, WHITE),        // 1
                sprite(15, 1, 200, 8, -100, -4, WHITE),     // 2 loader banner and bar
                sprite(1, 4, 16, 16, -8, -8, WHITE),        // 3
                sprite(1, 2, 16, 16, -8, -8, WHITE),        // 4
                sprite(1, 10, 16, 16, -8, -8, WHITE),       // 5
                sprite(1, 1, 16, 16, -8, -8, WHITE),        // 6
                sprite(5, 3, 100, 12, -50, -6, WHITE),      // 7 quick-time gauge
                none, none,
                sprite(7, 1, 200, 24, -100, -12, WHITE),    // 10 title frames
                sprite(130, 7, 16, 16, 0, 0, WHITE),        // 11 HUD (frame 48 + health / 15)
                buttons(),                                  // 12 buttons, list bars, arrows, soft keys
                sprite(1, 1, 400, 240, 0, 0, WHITE),        // 13 menu backdrop
                sprite(1, 1, 160, 60, -80, -30, WHITE));    // 14 second logo

        // "/5": the store badge, entry 1 low and entry 2 high quality.
        pack("5", none, png(), png());

        // "/6": the three tilesets (per bank {0,0,0,0,2,1,2,1,0}): tile 0 floor (blank), tile 1 wall.
        byte[] tiles = tileset();
        // One tileset array serves all three entries; the per-bank choice reads identical data.
        pack("6", tiles, tiles, tiles);

        // "/7": the 35 actor sprite banks; "/8": the 6 effect banks (bank 0 is the player).
        byte[][] icons = new byte[35][];
        // Bank 3 gets 74 frames and bank 16 gets 3; every bank has 167 animations that all show
        // frame 0.
        for (int i = 0; i < 35; i++) icons[i] = sprite(i == 3 ? 74 : i == 16 ? 3 : 1, 167, 24, 32, -12, -32, WHITE);
        // Bank 14, the first world's pursuer (type 24): its turn (5, 6) and attack (7, 8) animations
        // step through frames 0..7, as it acts on their frames (2; 4 and on).
        int[] pursuer = new int[167];
        // Animations 5 to 8 run frames 0..7, so the sprite below needs 8 boxes; the other
        // animations show frame 0.
        for (int a = 5; a <= 8; a++) pursuer[a] = -8;
        icons[14] = sprite(boxes(8, -12, -32, 24, 32), pursuer, WHITE, 0);
        pack("7", icons);
        byte[][] effects = new byte[6][];
        for (int i = 0; i < 6; i++) effects[i] = sprite(1, 167, 24, 32, -12, -32, WHITE);
        pack("8", effects);

        // "/9": the dark level's spotlight, a mask over the play view: see-through inside; its first
        // pixel is the darkness colour.
        int[][] spot = boxes(1, -80, -80, 160, 160);
        // An outline alone leaves the inside see-through. Its lines use colour 0, which is DARK
        // here.
        spot[0][4] = OUTLINE;
        pack("9", sprite(spot, new int[1], DARK, 0));

        // "/10": per-difficulty tables: percent A, percent B, bonus, chance thresholds (summed per row).
        pack("10", ints(new int[] {100, 100, 100}), ints(new int[] {100, 100, 100}), ints(new int[] {10, 10, 10}),
                intTable(new int[][] {{10, 10}, {10, 10}, {10, 10}}));

        // "/11".."/19": one level per bank.
        for (int bank = 0; bank < 9; bank++) pack(String.valueOf(11 + bank), level(bank));

        // "/20": its one caller only logs the name, so the pack is empty.
        pack("20");
    }

    // ---- pack container and typed objects (big-endian, AudioEngine) ----

    static void pack(String name, byte[]... entries) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
        // Pack layout: a big-endian entry count, then each entry's length and bytes. A zero-length
        // entry still holds its index.
        out.writeInt(entries.length);
        for (byte[] e : entries) {
            out.writeInt(e.length);
            out.write(e);
        }
        out.close();
    }

    static byte[] ints(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Type tag: 1 is an int list, 2 an int table, 3 a short list.
        out.writeByte(1);
        out.writeInt(values.length);
        for (int v : values) out.writeInt(v);
        return bytes.toByteArray();
    }

    static byte[] intTable(int[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeInt(rows.length);
        for (int[] row : rows) {
            out.writeInt(row.length);
            for (int v : row) out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    static byte[] shorts(short[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(3);
        out.writeInt(values.length);
        for (short v : values) out.writeShort(v);
        return bytes.toByteArray();
    }

    // ---- text ----

    static byte[] strings() throws IOException {
        String[] text = new String[178];
        // Every slot gets a default first, so no entry is null when it is encoded below.
        for (int i = 0; i < text.length; i++) text[i] = "Text " + i;
        text[6] = "Yes";
        text[7] = "No";
        text[9] = "Turn sound on?";
        text[10] = "Sound";
        text[15] = "On";
        text[16] = "Off";
        text[17] = "Store status";
        text[19] = "Press any key";
        text[20] = "Exit the game?";
        text[23] = "Start a new game?";
        text[24] = "Main menu";
        text[25] = "Main menu";
        text[26] = "Select level";
        text[27] = "New game";
        text[29] = "Store 0";
        text[30] = "Store 1";
        text[31] = "Store 2";
        text[33] = "Options";
        text[34] = "Help";
        text[36] = "About";
        text[39] = "Exit";
        text[41] = "Difficulty";
        text[42] = "Easy";
        text[43] = "Normal";
        text[44] = "Hard";
        text[46] = "Difficulty";
        text[47] = "Difficulty: %s0";
        text[48] = "Delete progress";
        text[49] = "Vibration";
        text[51] = "Delete all progress?";
        text[52] = "Progress deleted";
        text[55] = "Continue";
        text[56] = "Resume";
        text[57] = "Restart level";
        text[58] = "Quit to the main menu?";
        text[59] = "Try again?";
        for (int page = 0; page < 6; page++) {
            text[62 + 2 * page] = "Help " + (page + 1);
            text[63 + 2 * page] = "Help text " + (page + 1);
        }
        text[88] = "About text. Version {V}";
        text[91] = "Footer";
        for (int i = 115; i <= 120; i++) text[i] = "Hint " + (i - 114);
        text[122] = "Results";
        text[123] = "Get ready";
        text[124] = "Checkpoint";
        text[126] = "Health pickup";
        for (int i = 127; i <= 133; i++) text[i] = "Pickup " + (i - 126);
        text[137] = "Store notice";
        text[138] = "Refill pickup";
        text[142] = "Collection";
        text[143] = "New collection entry";
        text[144] = "Collection entry updated";
        text[145] = "Points";
        text[146] = "Bonus";
        text[147] = "Kills";
        text[148] = "Time";
        text[149] = "Health";
        text[150] = "Restarts";
        text[151] = "Total";
        for (int i = 154; i <= 162; i++) text[i] = "Level " + (i - 153);
        text[163] = "Count";
        text[164] = "Restart the level?";
        text[167] = "Play";
        text[171] = "Hard difficulty unlocked";
        text[172] = "Store";
        for (int i = 174; i <= 176; i++) text[i] = "Dialog " + (i - 173); // ids 1000..1002
        text[177] = "Collection entry 1"; // id 1003

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Both the count and each length are 16-bit, so each string must stay under 65536 UTF-8
        // bytes.
        out.writeShort(text.length);
        for (String s : text) {
            // The length is in UTF-8 bytes, not chars. Placeholders such as "%s0" and "{V}" are
            // written as they are.
            byte[] utf8 = s.getBytes("UTF-8");
            out.writeShort(utf8.length);
            out.write(utf8);
        }
        return bytes.toByteArray();
    }

    // ---- sprites (little-endian, Sprite.load) ----

    static final int WHITE = 0xFFFFFFFF, DARK = 0xC0000000, FILL = 0xFF202830;
    static final int[] COLOURS = {0xFFFFFFFF, 0xFFFFFF00, 0xFFFF4040, 0xFF40FF40, 0xFF40C0FF, 0xFF808080};
    /** How a frame's box looks: its outline over a dark fill, the outline alone (see-through), the fill alone. */
    static final int FILLED = 3, OUTLINE = 1, SOLID = 2;

    /** frames copies of the box {x, y, w, h, look} (x, y = top-left from the frame origin), FILLED. */
    static int[][] boxes(int frames, int x, int y, int w, int h) {
        // Each frame gets its own array, so callers can change one box's look without touching the
        // others.
        int[][] box = new int[frames][];
        for (int f = 0; f < frames; f++) box[f] = new int[] {x, y, w, h, FILLED};
        return box;
    }

    /** A blank sprite of frames identical boxes; animation a shows frame 0 for one tick. */
    static byte[] sprite(int frames, int anims, int w, int h, int ox, int oy, int colour) {
        return sprite(boxes(frames, ox, oy, w, h), new int[anims], colour, 0);
    }

    /**
     * A blank sprite: frame f is box[f] as its look says, the fill drawn first; animation a shows
     * frame animFrame[a] for one tick. Six palettes of the outline colour and FILL (colour WHITE
     * gives the six COLOURS, so palettes can be told apart). fontHeight > 0 makes a font.
     */
    static byte[] sprite(int[][] box, int[] animFrame, int colour, int fontHeight) {
        // Modules, shared by the frames of one size: a w x 1 and a 1 x h line in colour 0, a w x h fill in colour 1.
        java.util.List<String> modules = new java.util.ArrayList<String>();
        Le data = new Le(), frames = new Le();
        for (int[] b : box) {
            int x = b[0], y = b[1], w = b[2], h = b[3];
            // The line modules are registered even for frames with no outline, so module numbering
            // depends only on box sizes, not on looks.
            int across = module(modules, data, w, 1, 0), down = module(modules, data, 1, h, 0);
            boolean fill = (b[4] & SOLID) != 0, outline = (b[4] & OUTLINE) != 0;
            // The part count: 1 for the fill plus 4 for the outline, so FILLED gives 5.
            frames.u8((fill ? 1 : 0) + (outline ? 4 : 0));
            // The fill is written before the outline so the outline draws on top of it.
            if (fill) part(frames, module(modules, data, w, h, 1), x, y);
            if (outline) {
                part(frames, across, x, y);
                // The bottom edge sits on the last row inside the box: with y = 0 and h = 16 it is
                // row 15. The right edge at x + w - 1 follows the same rule.
                part(frames, across, x, y + h - 1);
                part(frames, down, x, y);
                part(frames, down, x + w - 1, y);
            }
            frames.u8(0); // no rects: rect 0 is the frame box
        }
        Le out = new Le();
        out.u16(modules.size());
        out.write(data.toByteArray(), 0, data.size());
        out.u16(box.length);
        out.write(frames.toByteArray(), 0, frames.size());
        out.u16(animFrame.length);
        for (int f : animFrame) {
            // A negative entry plays the frames 0..n-1 in order, one tick each, so -8 shows frames
            // 0 to 7. n is written as one byte, so a run can be at most 255 frames, and the sprite
            // must have that many boxes.
            int n = f < 0 ? -f : 1; // -n: the frames 0..n-1
            out.u8(n);
            for (int i = 0; i < n; i++) {
                out.u16(f < 0 ? i : f); // frame
                out.u8(1);  // duration
                out.u16(0);
                out.u16(0);
                out.u8(0);
            }
        }
        // Six palettes of two colours each: colour 0 is the outline and lines, colour 1 is FILL.
        out.u8(6);
        out.u16(2);
        for (int p = 0; p < 6; p++) {
            // Only WHITE spreads the palettes over COLOURS. Any other colour repeats in all six,
            // so DARK gives the spotlight a DARK outline in every palette.
            out.u32(colour == WHITE ? COLOURS[p] : colour);
            out.u32(FILL);
        }
        out.u8(fontHeight);
        out.u8(fontHeight > 0 ? 2 : 0);             // leading
        out.u8(fontHeight > 0 ? 1 : 0);             // spacing
        // Fonts take the space width from glyph 0's box width, so it equals the w passed to font.
        out.u8(fontHeight > 0 ? box[0][2] : 0);     // space width
        return out.toByteArray();
    }

    /** The index of the w x h module of one pixel value, written to data the first time it is asked for. */
    static int module(java.util.List<String> modules, Le data, int w, int h, int pixel) {
        // The pixel value is part of the key, so a w x h line and a w x h fill stay separate
        // modules. Same-size boxes reuse their modules; for a 1x1 box, the across and down lines
        // are the one "1x1:0" module.
        String key = w + "x" + h + ":" + pixel;
        if (!modules.contains(key)) {
            modules.add(key);
            data.u16(w);
            data.u16(h);
            for (int i = 0; i < w * h; i++) data.u8(pixel);
        }
        return modules.indexOf(key);
    }

    static void part(Le out, int module, int x, int y) {
        out.u16(module);
        // Negative offsets go out as their low 16 bits: -8 is written as 0xFFF8.
        out.u16(x);
        out.u16(y);
        out.u8(0);
    }

    /** A font: one box glyph for each char '!'..'~' (the char map sends c to c - 33). */
    static byte[] font(int w, int h) {
        return sprite(boxes(94, 0, 0, w, h), new int[0], WHITE, h);
    }

    /** 16x16 tiles: 0 = floor (the fill alone), 1 = wall (outlined). */
    static byte[] tileset() {
        int[][] box = boxes(2, 0, 0, 16, 16);
        box[0][4] = SOLID;
        return sprite(box, new int[0], WHITE, 0);
    }

    /**
     * sprites[12]: touch buttons, list bars, arrows and soft keys, with the boxes Input fits its
     * button rects to (Input.md C). Animation 0 shows the 55x55 confirm box 37, 1 the down arrow 31.
     */
    static byte[] buttons() {
        int[][] box = boxes(46, 0, 0, 40, 40);
        box[0] = new int[] {0, 0, 120, 120, FILLED};
        int[][] pad = {{40, 0}, {40, 80}, {0, 40}, {80, 40}, {0, 0}, {80, 0}, {0, 80}, {80, 80}};
        // The eight 40x40 cells sit around the middle of frame 0's 120x120 square: edges first,
        // then corners.
        for (int i = 0; i < 8; i++) box[1 + i] = new int[] {pad[i][0], pad[i][1], 40, 40, FILLED};
        for (int f : new int[] {9, 10, 11, 12, 13, 14, 17, 18, 21, 22, 37}) box[f] = new int[] {0, 0, 55, 55, FILLED};
        for (int f : new int[] {15, 16}) box[f] = new int[] {0, 0, 55, 35, FILLED};
        for (int f : new int[] {23, 24}) box[f] = new int[] {0, 0, 40, 30, FILLED};
        for (int f : new int[] {27, 28, 29, 30, 44, 45}) box[f] = new int[] {0, 0, 80, 20, FILLED};
        // x = -20 centres the 40-wide arrow boxes on their origin; the 240-wide bars below use
        // -120 the same way.
        for (int f : new int[] {31, 32, 33, 34}) box[f] = new int[] {-20, 0, 40, 40, FILLED};
        for (int f : new int[] {38, 39}) box[f] = new int[] {-120, 0, 240, 40, FILLED};
        for (int f : new int[] {40, 41, 42, 43}) box[f] = new int[] {0, 0, 60, 35, FILLED};
        return sprite(box, new int[] {37, 31}, WHITE, 0);
    }

    // ---- levels ----

    static final int EXIT_KEY = 1;

    /**
     * Entries 0-2: layer 1 (size, tiles, no flags); 3-4: layer 2 (size, kinds); 5: never read;
     * 6: spawn records; 7: script chunks. A walled room, the player on the left, and on the right a
     * pickup whose value starts script chunk EXIT_KEY, which ends the level (opcode 90, command 175).
     * The first world (bank 1) rides up its room instead: the player starts at the bottom on the
     * partner, and the exit pickup is at the top.
     */
    static byte[][] level(int bank) {
        boolean up = bank == 1;
        // With 16-pixel tiles, the up room is 400 x 640 pixels and the others are 640 x 240.
        int W = up ? 25 : 40, H = up ? 40 : 15;
        // For the up room, startY = 40 * 16 - 40 = 600, near the bottom wall.
        int startX = up ? 200 : 40, startY = up ? H * 16 - 40 : 136;
        Le size = new Le();
        size.u16(W);
        size.u16(H);
        byte[] tiles = new byte[W * H], kinds = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Only the outer ring of tiles is wall; tiles and kinds must agree cell for cell.
                boolean wall = x == 0 || y == 0 || x == W - 1 || y == H - 1;
                tiles[y * W + x] = (byte) (wall ? 1 : 0);
                kinds[y * W + x] = (byte) (wall ? 16 : 0); // 16 = solid, 0 = open floor
            }
        }

        Le actors = new Le();
        // type 5 player: id, x, y, 10 extras: -, -, direction, alive, depth-10, active, health, -, -, character.
        record(actors, 5, 1, startX, startY, 0, 0, 2, 1, 0, 1, 1000, 0, 0, 0);
        if (bank == 0) {
            // type 4 area of kind 9, a hazard under the player's start: -, kind, width, height,
            // mode (1 = active), -, -, -, damage.
            record(actors, 4, 40, 24, 184, 0, 9, 32, 32, 1, 0, 0, 0, 1000);
        }
        if (bank == 1) {
            // the partner the first world looks up by id 14: a type 30 mount (flags, direction, alive,
            // depth-10, health, top speed, speed step, -, sprite bank 13).
            record(actors, 30, 14, startX, startY, 0, 0, 1, 0, 1000, 320, 16, 0, 13);
            // a type 24 pursuer (flags, direction, alive, depth-10, slot, then its climb, drop-back
            // and fall-away speeds in 8.8 per tick); it comes up from below while the ride speeds up.
            record(actors, 24, 41, startX - 100, startY, 0, 0, 1, 0, 0, 768, 256, 256);
            // a type 31 stop trigger left of the way up (flags, direction, alive, depth-10, kind 0,
            // armed, six unused): riding over it slows the ride, which then speeds up again.
            record(actors, 31, 42, startX - 30, startY - 200, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0);
        }
        if (bank == 3 || bank == 7) {
            // type 23 boss: flags, direction, alive, depth-10, slot, boss (1), three speeds.
            record(actors, 23, 20, 360, 136, 0, 0, 1, 0, 0, 1, 100, 100, 100);
        }
        // type 12 pickup: flags, animation, alive, active, count, kind (7 = none of the item kinds), value = chunk key.
        record(actors, 12, 30, up ? startX : W * 16 - 40, up ? 64 : 136, 0, 0, 1, 1, 0, 7, EXIT_KEY);

        Le keys = new Le(), script = new Le();
        // The exit chunk is added in every level, before any bank-specific chunks.
        chunk(keys, script, EXIT_KEY, new int[] {90});
        if (bank == 1) {
            // On the way up, a pickup starts a quick-time event on the partner
            // (command 161); its success chunk shows a dialog, its failure chunk a dialog and
            // then the event again.
            record(actors, 12, 33, startX, startY - 240, 0, 0, 1, 1, 0, 7, 5);
            // Per the comment above, opcode 39 runs command 161 with the success chunk 6 and the
            // failure chunk 7, each as a little-endian u16.
            int[] quickTimeEvent = {39, 161, 0, 6, 0, 7, 0};
            chunk(keys, script, 5, quickTimeEvent);
            chunk(keys, script, 6, dialog(1001));
            // Two blocks: the dialog at tick 0 and the event again at tick 40.
            chunk(keys, script, 7, dialog(1002), quickTimeEvent);
        }
        if (bank == 2) {
            // On the walk to the exit: a checkpoint, a cutscene with a dialog, and a door that
            // leads on to a pickup near the exit and adds a collection entry. Each pickup starts
            // the chunk keyed by its value.
            record(actors, 12, 31, 150, 136, 0, 0, 1, 1, 0, 7, 2);
            record(actors, 12, 32, 250, 136, 0, 0, 1, 1, 0, 7, 3);
            record(actors, 12, 34, 350, 136, 0, 0, 1, 1, 0, 7, 8);
            record(actors, 12, 35, 540, 136, 0, 0, 1, 1, 0, 7, 0);
            chunk(keys, script, 2, new int[] {79, 1, 0, 0, 0});              // checkpoint at the player (id 1)
            chunk(keys, script, 3, new int[] {50, 0, 0, 4, 0});              // command 100: cutscene chunk 4
            // The empty second block keeps the chunk running to tick 40.
            chunk(keys, script, 4, dialog(1000), new int[0]);               // a dialog, then 40 ticks more
            // command 170: door to id 35; then command 172 adds collection entry 1003
            chunk(keys, script, 8, new int[] {63, 170, 0, 0, 0, 35, 0, 2, 0}, new int[] {104, 1003 & 255, 1003 >> 8});
        }

        if (bank == 4) {
            // The dark level: a pickup at the start turns the darkness on (opcode 103), which the
            // spotlight lights around the player's aim.
            record(actors, 12, 36, startX, startY, 0, 0, 1, 1, 0, 7, 9);
            chunk(keys, script, 9, new int[] {103, 1});
        }
        if (bank == 5) {
            // Units of types 6, 22 and 18 (updateState2): flags, -, direction, alive, depth-10,
            // active, health, weapon row, data[3], companion id, home id, data[6], data[8],
            // facing, speed (tenths), -, data[11], -, linked id.
            for (int t = 0; t < 3; t++) {
                record(actors, new int[] {6, 22, 18}[t], 50 + t, new int[] {76, 330, 560}[t], 136, 0, 0, 0, 1, 0, 1, 100, 0, 0, 0, 0, 0, -1, 4, 10, 0, 0, 0, 0);
            }
            // type 43, a hint over the player while the player is in its box: flags, direction, alive,
            // depth-10, mode bits (3 = active, gone once its key is held), box x, y, width, height, key
            // (11: FIRE), shown without autopilot (1).
            record(actors, 43, 430, startX, startY, 0, 0, 1, 0, 3, -32, -48, 64, 64, 11, 1);
        }
        if (bank == 5 || bank == 7) {
            // type 42 (effect bank 5): flags, direction, alive, depth-10, active (1), health. In the boss
            // world it bobs beside the boss; elsewhere it faces the player and starts a quick-time event
            // on touch. It draws the mark the type 18 above or the boss makes (indicatorAnim).
            record(actors, 42, 420, bank == 5 ? startX : 300, bank == 5 ? 96 : 100, 0, 0, 1, 0, 1, 40);
        }
        if (bank == 7) {
            // A type 36 flyer (flags, direction, alive, depth-10, -, sprite bank 1), set up 128 pixels
            // past the view's right edge by command 167 (opcode 63) from a pickup at the start; it
            // comes in and turns toward the boss's height.
            record(actors, 36, 360, startX, startY, 0, 0, 1, 0, 0, 1);
            record(actors, 12, 361, startX, startY, 0, 0, 1, 1, 0, 7, 10);
            chunk(keys, script, 10, new int[] {63, 167, 0, 0, 0, 0, 0, 0, 0});
        }

        Le chunks = new Le();
        // Each key entry is 3 bytes (a u16 key and a u8 entry count), so size / 3 is the chunk
        // count. It is written as one byte, so a level holds at most 255 chunks.
        chunks.u8(keys.size() / 3);
        chunks.write(keys.toByteArray(), 0, keys.size());
        chunks.write(script.toByteArray(), 0, script.size());
        // Entries 2 and 5 are empty flags. Both layers get the same size bytes, so layer 2 matches
        // layer 1.
        return new byte[][] {size.toByteArray(), tiles, new byte[0], size.toByteArray(), kinds, new byte[0],
                actors.toByteArray(), chunks.toByteArray()};
    }

    /** Opcode 89: a dialog box with text id, closed by a tap (timer 5), no portrait. */
    static int[] dialog(int textId) {
        // Text ids are little-endian across two operand bytes: 1001 becomes 233, 3.
        return new int[] {89, 0, 0, 0, 0, 0, 0, textId & 255, textId >> 8, 0, 0, 5, 255, 255, 0, 0, 0, 0, 0};
    }

    /**
     * A chunk: its key and entry count (1) to keys; one type-1 entry (no interpolation, dropped
     * when done) to out, whose blocks run at ticks 0, 40, 80...; a block holds one opcode and its
     * operand bytes, or nothing.
     */
    static void chunk(Le keys, Le out, int key, int[]... blocks) {
        // The key table is rebuilt in the same order as the chunks written to out.
        keys.u16(key);
        keys.u8(1);
        out.u8(1);
        out.u8(0);
        out.u16(blocks.length);
        for (int b = 0; b < blocks.length; b++) {
            out.u16(40 * b);
            // Flag 1 means an opcode and its operands follow; 0 marks an empty block.
            out.u8(blocks[b].length > 0 ? 1 : 0);
            // u8 keeps only the low byte, so any operand over 255 must be split by the caller into
            // low and high bytes, as dialog and the collection id do.
            for (int v : blocks[b]) out.u8(v);
        }
    }

    /** A spawn record: type, id, x, y, extra count, extras (all little-endian s16). */
    static void record(Le out, int type, int id, int x, int y, int... extras) {
        // Negative values such as -1 or -32 become their 16-bit two's complement.
        out.u16(type);
        out.u16(id);
        out.u16(x);
        out.u16(y);
        out.u16(extras.length);
        for (int v : extras) out.u16(v);
    }

    // ---- sound and images ----

    /** 50 ms of silence: 16-bit signed mono PCM at 8000 Hz. */
    static byte[] wav() {
        // At 8000 Hz, 400 samples last 50 ms, and at 2 bytes each that makes 800 data bytes.
        int samples = 400, data = samples * 2;
        Le out = new Le();
        out.ascii("RIFF");
        // The RIFF size counts everything after these first 8 bytes: the 36 header bytes plus the
        // 800 data bytes, 836 in all.
        out.u32(36 + data);
        out.ascii("WAVE");
        out.ascii("fmt ");
        out.u32(16);
        out.u16(1);     // PCM
        out.u16(1);     // mono
        out.u32(8000);  // sample rate
        // The byte rate is 8000 samples times 2 bytes.
        out.u32(16000); // byte rate
        out.u16(2);     // block align
        out.u16(16);    // bits per sample
        out.ascii("data");
        out.u32(data);
        for (int i = 0; i < data; i++) out.u8(0);
        return out.toByteArray();
    }

    /** A 1x1 fully transparent PNG. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        // One scanline: a filter byte, then four zero bytes, which make transparent black.
        z.write(new byte[] {0, 0, 0, 0, 0}); // filter 0, one RGBA pixel
        z.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 1, height 1, bit depth 8, colour type 6 (RGBA), default compression and filter, no
        // interlace.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The PNG CRC covers the type and the data, not the length.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** Little-endian byte writer. */
    static class Le extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        /**
         * ByteArrayOutputStream.write keeps the low 8 bits, so negative values and shifts write
         * their two's complement bytes.
         */
        void u16(int v) { write(v); write(v >> 8); }
        void u32(int v) { u16(v); u16(v >> 16); }
        void ascii(String s) { for (int i = 0; i < s.length(); i++) write(s.charAt(i)); }
    }
}
