import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {

    // ============ static state ============
    public  static boolean colorRemapEnabled = true;
    private static boolean paused2;
    public  static Sprite sprites[];
    public  static Sprite fonts[];
    public  static Sprite mapSprites[];
    private static Sprite hudSprites[];
    public  static Animator mainLayer;
    private static Animator menuCursor;
    private static String currentText;
    public static Animator highlightLayer;
    private static boolean loaded=false;
    private static int keyTimer;
    private static boolean clickPending=false;
    private static int animOffset;
    private static int baseX;
    private static int baseY;
    private static int frameCounter;
    private static int frameOffsetY;
    public  static int currentBank=-1;
    public static Actor cursor;
    public static GameCharacter playerSprite;
    public static GameCharacter bossSprite;
    public static GameCharacter focusSprite;
    public static int difficulty=1;
    private static int lastPosY=0;
    public static int lastCommand=0;
    private static boolean isPaused;
    private static boolean frameRendered;
    public static int cursor2;
    private static int animX;
    private static int animY;
    private static boolean active2;
    private static int introCounter;
    static Animator cursorLayer;
    private static boolean dirty2;
    private static String levelName;
    public static int currentScreen;
    private static int screenPhase;
    private static int command;
    private static boolean fadeDone;
    public static int mapWidth;
    private static int mapHeight;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean savedFlag;
    private static boolean inMenu;
    private static boolean backPressed;
    private static boolean hasOption;
    private static String currentTitle;
    private static int menuMode;
    private static int menuAction;
    private static int menuFocus;
    private static int countdown;
    private static int defaultFocus;
    private static int[] paletteA;
    private static int[] downKeys;
    private static int[] chunkIds;
    private static int[] itemList;
    private static int cursorIndex;
    private static int menuScroll;
    private static int itemCount2;
    private static int visibleCount;
    private static int[][] chunkSlots;
    private static int chunkCount;
    private static short[] chunkKeys;
    private static byte[] chunkLengths;
    private static int slotCount;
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
    private static Actor[] entryHandlers;
    public static byte[] collisionBits;
    public static boolean inputEnabled;
    static boolean[] screenVisible;
    private static String[] stageTags;
    private static int[] spriteIds;
    private static int[] frameIndices;
    private static int fadeAlpha;
    private static Animator backLayer2;
    private static int[][][] collisionMaps;
    private static int[] difficultyScaleA;
    private static int[] attributeData;
    private static int[] difficultyBonus;
    private static int[][] layoutGrid;
    private static int baseAlpha;

    // 按步骤分段加载关卡资源
    private static void loadStep(int step) {
        switch (step) {
            case 0:
                beginLoad("/10");
                difficultyScaleA = (int[]) AudioEngine.loadObject(0);
                attributeData = (int[]) AudioEngine.loadObject(1);
                difficultyBonus = (int[]) AudioEngine.loadObject(2);
                layoutGrid = (int[][]) AudioEngine.loadObject(3);
                // 每行转为累加值
                for (int i = 0; i < layoutGrid.length; i++) {
                    for (int j = 0; j < layoutGrid[i].length; j++) {
                        if (j > 0) {
                            layoutGrid[i][j] += layoutGrid[i][j - 1];
                        }
                    }
                }
                levelName = null;
                AudioEngine.flush();
                Actor.initTables();
                LevelData.init();
                return;
            case 1:
                if (mapSprites == null) {
                    mapSprites = new Sprite[3];
                }
                beginLoad("/9");
                if (screenVisible[currentBank]) {
                    mapSprites[0] = loadSprite(0, false);
                    setSpriteAttribute(mapSprites[0], 0, 1, -1, -1);
                    int[] pixels;
                    if ((pixels = (int[]) mapSprites[0].getPixels(0)) == null) {
                        Image image = mapSprites[0].getImage(0, 0);
                        image.getRGB(Sprite.pixelBuffer, 0, 1, 0, 0, 1, 1);
                        pixels = Sprite.pixelBuffer;
                    }
                    // The first pixel of frame 0 becomes fadeAlpha; when the frame has no raw
                    // pixel array it is read back from the image into the shared buffer.
                    fadeAlpha = pixels[0];
                    clearSprite(mapSprites[0], 0);
                }
                levelName = null;
                AudioEngine.flush();
                return;
            case 2:
                return;
            case 3: {
                if (hudSprites == null) {
                    hudSprites = new Sprite[3];
                }
                beginLoad("/6");
                hudSprites[1] = loadSprite(spriteIds[currentBank], false);
                Sprite sprite = hudSprites[1];
                int frame = frameIndices[currentBank] - 1;
                clearSprite(sprite, frame);
                hudSprites[1].setFrameIndex(frame);
                levelName = null;
                AudioEngine.flush();
                return;
            }
            case 4:
                Animator.initView(400, 240, 16, 16);
                beginLoad(stageTags[currentBank]);
                try {
                    baseX = 400;
                    baseY = 240;
                    // Sign is split off so scaleValue only ever receives a non-negative value;
                    // with width 400 this scales 200.
                    frameCounter = (baseX >> 1 < 0 ? -1 : 1) * AudioEngine.scaleValue(Math.abs(baseX >> 1));
                    frameOffsetY = (baseY >> 1 < 0 ? -1 : 1) * AudioEngine.scaleValue(Math.abs(baseY >> 1));
                    Animator.define(1, AudioEngine.loadBytes(0), AudioEngine.loadBytes(1), AudioEngine.loadBytes(2), hudSprites[1], 1, 16, 0, 0);
                    Animator.setPosition(1, 0, 0);
                    int width = Animator.getWidth(1);
                    int height = Animator.getHeight(1);
                    Animator.define(2, AudioEngine.loadBytes(3), AudioEngine.loadBytes(4), null, hudSprites[2], -1, 16, 0, 0);
                    mapWidth = Animator.getWidth(2);
                    mapHeight = Animator.getHeight(2);
                    // The viewport flag is cleared while setViewport runs and set again only if it
                    // returns without throwing.
                    GameCharacter.viewportReady = false;
                    GameCharacter.setViewport(width, height, 16, 16);
                    GameCharacter.viewportReady = true;
                } catch (Exception exception) {}
                levelName = null;
                AudioEngine.flush();
                return;
            case 5:
                beginLoad(stageTags[currentBank]);
                playerSprite = null;
                bossSprite = null;
                loadScriptData(AudioEngine.loadBytes(6));
                levelName = null;
                AudioEngine.flush();
                return;
            case 6: {
                beginLoad(stageTags[currentBank]);
                byte[] data = AudioEngine.loadBytes(7);
                slotCount = 0;
                short pos = 1;
                // Chunk table header: first byte is the chunk count (0 to 255), then per chunk a
                // little-endian 16-bit key and a one-byte entry count.
                chunkKeys = new short[chunkCount = data[0] & 0xff];
                chunkLengths = new byte[chunkCount];
                for (int i = 0; i < chunkCount; i++) {
                    chunkKeys[i] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
                    short lengthPos = (short) (pos + 2);
                    chunkLengths[i] = data[lengthPos];
                    pos = (short) (lengthPos + 1);
                    // Chunk lengths are signed bytes, so a stored length above 127 counts as
                    // negative here and shrinks slotCount.
                    slotCount += chunkLengths[i];
                }
                entryOffsets = new short[slotCount + 1];
                slotLoaded = new boolean[slotCount];
                entryValues = new int[slotCount];
                entryTypes = new byte[slotCount];
                entrySubtypes = new byte[slotCount];
                entryX = new int[slotCount];
                entryY = new int[slotCount];
                entryWidths = new int[slotCount];
                deltaX = new int[slotCount];
                deltaY = new int[slotCount];
                entities = new Actor[slotCount];
                entryHandlers = new Actor[slotCount];
                rawData = data;
                // 记录每个条目的起始偏移，并跳过其指令数据
                int entry = 0;
                for (int chunk = 0; chunk < chunkCount; chunk++) {
                    for (int k = 0; k < chunkLengths[chunk]; k++) {
                        // Offsets are stored as short, so positions past 32767 wrap to negative
                        // values.
                        entryOffsets[entry] = pos;
                        byte type = data[pos];
                        entryTypes[entry] = type;
                        entrySubtypes[entry] = data[pos + 1];
                        short countPos = (short) (pos + 2);
                        // Entry types 2 and 3 carry two extra header bytes before the step count,
                        // so the count is read two bytes later.
                        if (type == 2 || type == 3) {
                            countPos += 2;
                        }
                        // Step-count field is read as a little-endian 16-bit value, low byte
                        // first; bytes 0x05,0x01 give 261 steps.
                        short stepCount = (short) ((data[countPos + 1] & 0xff) << 8 | data[countPos] & 0xff);
                        pos = (short) (countPos + 2);
                        for (int s = 0; s < stepCount; s++) {
                            // Each step has two bytes before its op count; the op count byte
                            // itself is then skipped.
                            short opCountPos = (short) (pos + 2);
                            pos = (short) (opCountPos + 1);
                            byte opCount = data[opCountPos];
                            for (int o = 0; o < opCount; o++) {
                                short opPos = pos;
                                pos++;
                                byte op = data[opPos];
                                // 按指令跳过其参数字节
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 23:
                                    case 24:
                                    case 31:
                                    case 34:
                                    case 38:
                                    case 41:
                                    case 43:
                                    case 44:
                                    case 50:
                                    case 64:
                                    case 68:
                                    case 73:
                                    case 74:
                                    case 75:
                                    case 76:
                                    case 77:
                                    case 79:
                                    case 80:
                                    case 88:
                                        pos += 4;
                                        break;
                                    case 13:
                                        pos += 5;
                                        break;
                                    case 22:
                                    case 32:
                                    case 37:
                                    case 62:
                                    case 65:
                                    case 102:
                                    case 104:
                                    case 105:
                                    case 106:
                                        pos += 2;
                                        break;
                                    case 35:
                                    case 39:
                                    case 61:
                                    case 78:
                                        pos += 6;
                                        break;
                                    case 36:
                                    case 63:
                                        pos += 8;
                                        break;
                                    case 42:
                                    case 87:
                                    case 91:
                                    case 101:
                                    case 103:
                                        pos++;
                                        break;
                                    case 89:
                                        pos += 18;
                                        break;
                                    case 100:
                                        pos += 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        entry++;
                    }
                }
                // The extra trailing offset marks the end of the last entry, so entry i spans
                // entryOffsets[i] up to entryOffsets[i+1].
                entryOffsets[slotCount] = pos;
                levelName = null;
                AudioEngine.flush();
                return;
            }
            case 7:
                beginLoad("/7");
                // Steps 7 to 41 each load sprite set (command - 7), and steps 42 to 47 effect set
                // (command - 42); this uses command, not step, so both must agree.
                Actor.loadSpriteSet(command - 7);
                return;
            case 42:
                levelName = null;
                AudioEngine.flush();
                beginLoad("/8");
                Actor.loadEffectSet(command - 42);
                return;
            case 48:
                levelName = null;
                AudioEngine.flush();
                return;
            case 54:
                Actor.prepareSprites();
                if (Actor.spriteTable[3] != null) {
                    (highlightLayer = new Animator(Actor.spriteTable[3], 0, 0)).play(18, -1);
                    (cursorLayer = new Animator(Actor.spriteTable[3], 0, 0)).play(11, -1);
                }
                onStageLoaded();
                return;
            case 55:
                try {
                    String path = "/2";
                    AudioEngine.openTrack("/2", 1, 2 + currentBank);
                } catch (Exception exception) {}
                cursor2 = -1;
                animX = 4;
                animY = 5;
                lastCommand = 0;
                // Final load step: audio track chosen by bank (2 + currentBank), then the game
                // enters state 0.
                enterState(0);
                return;
            default:
                if (command > 7 && command < 42) {
                    Actor.loadSpriteSet(command - 7);
                    return;
                }
                if (command > 42 && command < 48) {
                    Actor.loadEffectSet(command - 42);
                }
                return;
        }
    }

    static void replaceColor(Sprite sprite, int index, int colorA, int colorB) {
        if (sprite.palettes == null) return;
        int[] arr = sprite.palettes[index];
        // Only the low 24 bits are matched; the match's alpha byte is replaced by colorB, which is
        // shifted into the top byte.
        for (int i = 0; i < arr.length; i++) if ((arr[i] & 0xFFFFFF) == colorA) arr[i] = (arr[i] & 0xFFFFFF) | ((colorB) << 24);
    }
    
    static Sprite loadSprite(int id, boolean flag) {
        Sprite sprite = new Sprite();
        byte[] data = AudioEngine.loadBytes(id);
        // Returns null for missing or empty data, before the color pass, so callers must handle a
        // null sprite.
        if (data == null || data.length == 0) return null;
        sprite.load(data, 0);
        // When remapping is off, four fixed colors get alpha 0 in these sprite sets: bank /9 id 1,
        // bank /7 id 28 and every sprite from /8.
        if (!colorRemapEnabled && (("/9".equals(levelName) && id == 1) || ("/7".equals(levelName) && id == 28) || "/8".equals(levelName))) {
            for (int i = 0; i < sprite.frameCount(); i++) {
                replaceColor(sprite, i, 15211552, 0);
                replaceColor(sprite, i, 9897735, 0);
                replaceColor(sprite, i, 11163946, 0);
                replaceColor(sprite, i, 7997954, 0);
            }
        }
        if (flag) clearSprite(sprite, -1);
        else sprite.setAlpha(baseAlpha);
        return sprite;
    }
    
    static void resetSprite(Sprite sprite) {
        clearSprite(sprite, -1);
    }
    
    static void clearSprite(Sprite sprite, int alpha) {
        // A non-negative argument resets just that frame; any negative value resets every frame.
        if (alpha >= 0) sprite.setFrame(alpha, 0, -1, -1);
        else for (int i = 0; i < sprite.frameTotal; i++) sprite.setFrame(i, 0, -1, -1);
        sprite.flush();
        sprite.setAlpha(-1);
    }
    
    static void setSpriteAttribute(Sprite sprite, int index, int action, int state, int value) {
        switch (action) {
            case 0: sprite.setPalette(index, value); break;
            case 1: sprite.setLoop(index); break;
            case 2: replaceColor(sprite, index, state, value); break;
            case 3: {
                if (sprite.palettes == null) return;
                if (state < 0) state = index;
                int[] arrSrc = sprite.palettes[state], arrDst = sprite.palettes[index];
                // Case 3 scales alpha by a percentage: source alpha 200 at value 50 gives 100,
                // keeping the RGB bits. A negative state copies from the same palette.
                for (int i = 0; i < arrDst.length; i++) arrDst[i] = (arrSrc[i] >>> 24) * value / 100 << 24 | (arrSrc[i] & 0xFFFFFF);
                break;
            }
            default:
                break;
        }
    }
    
    private static void dropSprite(int id) {
        sprites[id] = null;
    }
    
    private static void loadScriptData(byte[] data) {
        int offset = 0;
        int[] params;
        params = new int[] { 3, -1, 0, 0, 0 };
        cursor = Actor.spawn(params);
        inputEnabled = false;
        GameCharacter.ready = false;
        
        // The spawn in the loop update runs after each record is read; the first spawn before the
        // loop creates the cursor from fixed parameters.
        for (; offset < data.length; Actor.spawn(params)) {
            // Record length is the 16-bit field at byte 8 plus 5, counted in 16-bit values; a
            // field of 3 means 8 values, 16 bytes.
            int paramCount = (((data[offset + 1 + 8] & 0xFF) << 8) | (data[offset + 8] & 0xFF)) + 5;
            params = new int[paramCount];
            
            for (int i = 0; i < paramCount; i++) {
                // Each value is a signed little-endian 16-bit, so 0xFFFF reads as -1.
                params[i] = (short)(((data[1 + offset] & 0xFF) << 8) | (data[offset] & 0xFF));
                offset += 2;
            }
        }
    }
    
    private static void loadTiles() {
        AudioEngine.open("/0");
        try {
            Animator.create(37);
            Animator.setLimit(100);
            AudioEngine.log("/20");
            // Tile banks 0 to 36 are loaded; an empty or absent entry is skipped rather than
            // loaded.
            for (int i = 0; i < 37; i++) {
                byte[] data = AudioEngine.loadBytes(i);
                if (data != null && data.length > 0) {
                    Animator.load(data, AudioEngine.bankSize, i, false);
                }
            }
            AudioEngine.flush();
        } catch (Exception exception) {}
    }
    
    private static void ensureSprites() {
        if (Actor.spriteTable == null)
            Actor.spriteTable = new Sprite[35];
        // Returns early once sprite 0 is present; sprite 3 is loaded only on a pass where sprite 0
        // was still missing.
        if (Actor.spriteTable[0] != null && Actor.spriteTable[0] != null)
            return;
        beginLoad("/7");
        if (Actor.spriteTable[0] == null)
            Actor.spriteTable[0] = loadSprite(0, false);
        if (Actor.spriteTable[3] == null)
            Actor.spriteTable[3] = loadSprite(3, false);
        levelName = null;
        AudioEngine.flush();
    }
    
    private static void releaseResources() {
        try {
            Actor.clearActors();
            GameCharacter.resetAll();
            GameCharacter.clearLayer();
            GameCharacter.clearSlots();
            collisionBits = null;
            GameCharacter.entryBuffer = null;
            resetMaps();
            backLayer2 = null;
            GameCharacter.resetFlags();
            resetSlots();
            chunkKeys = null;
            chunkLengths = null;
            entryOffsets = null;
            slotLoaded = null;
            entryValues = null;
            entryTypes = null;
            entrySubtypes = null;
            entryX = null;
            entryY = null;
            entryWidths = null;
            deltaX = null;
            deltaY = null;
            entities = null;
            entryHandlers = null;
            rawData = null;
            slotCount = 0;
            chunkCount = 0;
            initSprites();
            cursor = null;
            dirty2 = false;
            playerSprite = null;
            focusSprite = null;
        } catch (Exception exception) {}
    }
    
    private static void releaseLayers() {
        Actor.dropAll();
        GameCharacter.layerCache = null;
        mainLayer = null;
    }
    
    private static void releaseSprites() {
        if (hudSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (hudSprites[i] != null) {
                    hudSprites[i].dispose();
                    hudSprites[i] = null;
                }
                Animator.free(i);
            }
        }
        hudSprites = null;
        if (mapSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (mapSprites[i] != null) {
                    mapSprites[i].dispose();
                    mapSprites[i] = null;
                }
            }
        }
        mapSprites = null;
        // Releasing sprites while in phase 3 sends the screen back to phase 1 with no pending
        // command.
        if (screenPhase == 3) {
            screenPhase = 1;
            command = -1;
        }
    }
    
    private static void ensureHudSprite() {
        if (sprites[13] == null) {
            beginLoad("/4");
            sprites[13] = loadSprite(13, true);
            levelName = null;
            AudioEngine.flush();
        }
    }
    
    private static void paintHud(Graphics g) {
        sprites[13].render(g, 0, 0, 0, 0);
        fonts[1].setFrameIndex(1);
        fonts[1].drawString(g, stateName(91), 200, 240, 33);
    }
    
    private static void setSoftKeys(int left, int right, boolean flag) {
        leftSoftKey = left;
        rightSoftKey = right;
        savedFlag = flag;
    }
    
    private static void paintSoftKeys(Graphics g) {
        if (savedFlag) {
            AudioEngine.setColor(-16777216);
            AudioEngine.fillRect(0, 220, 400, 20);
        }
        if (fonts[0] != null) {
            fonts[0].setFrameIndex(0);
            if (leftSoftKey != -1) {
                if (Input.isHeld(Layout.leftKey)) sprites[12].render(AudioEngine.screen, 45, 0, Layout.leftY, 0);
                else sprites[12].render(AudioEngine.screen, 44, 0, Layout.leftY, 0);
                Input.drawKey(Layout.leftKey, g, 45, 0, Layout.leftY, 0);
            }
            switch (rightSoftKey) {
            case -1:
                break;
            case 141:
                break;
            case 2:
                if (Input.isHeld(Layout.midKey)) sprites[12].render(AudioEngine.screen, 30, Layout.midX, Layout.midY, 0);
                else sprites[12].render(AudioEngine.screen, 29, Layout.midX, Layout.midY, 0);
                Input.drawKey(Layout.midKey, g, 30, Layout.midX, Layout.midY, 0);
                break;
            default:
                if (Input.isHeld(Layout.rightKey)) sprites[12].render(AudioEngine.screen, 28, Layout.rightX, Layout.rightY, 0);
                else sprites[12].render(AudioEngine.screen, 27, Layout.rightX, Layout.rightY, 0);
                Input.drawKey(Layout.rightKey, g, 27, Layout.rightX, Layout.rightY, 0);
                break;
            }
        }
    }
    
    private static void startText(String str) {
        menuMode = 0;
        menuAction = -1;
        currentTitle = str;
        currentText = fonts[0].wrapString(currentTitle, 190);
        fonts[0].setText(currentText);
        countdown = Sprite.tickCount();
        inMenu = true;
        paletteA = Layout.paletteLayout;
        downKeys = Layout.downLayout;
        Input.reset();
    }
    
    private static void startItem(int index, int param, boolean option) {
        menuMode = 1;
        hasOption = option;
        menuAction = index;
        currentTitle = stateName(index);
        menuFocus = param;
        defaultFocus = param;
        currentTitle = wrapText(currentTitle);
        currentText = fonts[0].wrapString(currentTitle, 190);
        fonts[0].setText(currentText);
        countdown = Sprite.tickCount();
        inMenu = true;
        paletteA = Layout.paletteLayout;
        downKeys = Layout.downLayout;
        Input.reset();
        Input.isHeld(6);
    }
    
    private static boolean isTextReady() {
        return inMenu || backPressed;
    }
    
    private static void setItems(int selectedId, int[] items, int maxVisible) {
        itemCount2 = items.length;
        for (int i = 0; i < itemCount2; i++) itemList[i] = items[i];
        int offset = selectedId;
        menuScroll = 0;
        // 可见行数固定为 3
        visibleCount = 3;
        // A negative selectedId starts at the top; an index past the item count also resets to 0.
        if ((cursorIndex = offset < 0 ? 0 : chunkIds[offset]) > itemCount2)
            cursorIndex = 0;
        // Scroll so the cursor sits on the last visible row when it starts below the first three.
        if (cursorIndex > visibleCount - 1)
            menuScroll = cursorIndex - (visibleCount - 1);
    }
    
    private static void removeItem(int itemId, boolean flag) {
        boolean found = false;
        for (int i = 0; i < itemCount2; i++) {
            if (itemList[i] == itemId) {
                // The top bit marks an item as disabled; menu navigation skips over marked items.
                itemList[i] |= 0x80000000;
                if (flag) found = true;
            }
            // Once found, later items shift left one place; this reads one past itemCount2, so the
            // list array needs a spare slot.
            if (found) itemList[i] = itemList[i + 1];
        }
        if (found) {
            itemCount2--;
            if (cursorIndex > itemCount2) cursorIndex = 0;
            if (cursorIndex > visibleCount - 1) menuScroll = cursorIndex - (visibleCount - 1);
        }
    }
    
    private static void replaceItemValue(int target, int dai) {
        for (int i = 0; i < itemCount2; i++) {
            // Only the first item equal to 29 is replaced.
            if (itemList[i] == 29) {
                itemList[i] = dai;
                break;
            }
        }
    }
    
    private static void updateMenu() {
        int count = AudioEngine.clampCount(itemCount2, visibleCount);
        // On screen 15 with lastPosY below 1 only the first two rows respond to taps.
        if (currentScreen == 15 && lastPosY < 1)
            count = 2;
        for (int i = 0; i < count; i++) {
            if (Input.isPressed(i))
                cursorIndex = menuScroll + i;
        }
        if (itemCount2 > 3 && Input.wasPressed(chunkSlots[0])) {
            triggerCursor(0, 0x15, false);
            if (--cursorIndex < 0) {
                cursorIndex = itemCount2 - 1;
                // Wrapping up to the last item scrolls so the final page is full, clamped at 0 for
                // short lists.
                menuScroll = AudioEngine.clampIndex(0, itemCount2 - visibleCount);
            }
            // Only one disabled item is skipped per move; two in a row can leave the cursor on a
            // disabled entry.
            if ((itemList[cursorIndex] & 0x80000000) == 0x80000000)
                cursorIndex--;
            if (cursorIndex < menuScroll)
                menuScroll--;
            // Stepping back over a disabled first item can go below 0, so wrap again.
            if (cursorIndex < 0) {
                cursorIndex = itemCount2 - 1;
                menuScroll = AudioEngine.clampIndex(0, itemCount2 - visibleCount);
            }
        } else if (itemCount2 > 3 && Input.wasPressed(chunkSlots[1])) {
            triggerCursor(0, 0x15, false);
            if (++cursorIndex == itemCount2) {
                cursorIndex = 0;
                menuScroll = 0;
            }
            if ((itemList[cursorIndex] & 0x80000000) == 0x80000000)
                cursorIndex++;
            if (cursorIndex > menuScroll + visibleCount - 1)
                menuScroll++;
            // Skipping a disabled last item can reach itemCount2, so wrap to the top.
            if (cursorIndex == itemCount2) {
                cursorIndex = 0;
                menuScroll = 0;
            }
        }
        int idx;
        // A polled row is ignored when that item is disabled; the index is checked unscrolled but
        // applied with menuScroll added.
        if ((idx = Input.pollIndex()) >= 0 && (itemList[idx] & 0x80000000) != 0x80000000)
            cursorIndex = idx + menuScroll;
        frameRendered = true;
    }
}
