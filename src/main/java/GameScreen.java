import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {
   // Image resources
   private static Image[] images;
   public static Sprite[] sprites;
   private static Sprite[] hudSprites;
   public static int difficulty = 1;
   private static boolean shaking;
   private static int[] menuImageIds;
   private static int[] pauseImageIds;
   private static int[] iconImageIds;
   private static int[] layerSizes;
   private static int[] levelThemes;
   private static int[] levelLayers;
   private static int pointerX;
   private static byte[] saveBuffer;
   private static int backgroundColor;
   private static boolean scrollDown;
   private static long[] soundDurations;
   private static int[] buttonImageIds;
   private static int[][] cheatSequences;
   private static String[] profileLabels;
   private static boolean profileReset;
   private static Image backBuffer;
   private static boolean repaintAll;

   static {
      int[] emptyRow = {0, 0, 0, 0, 0, 0, 0, 0, 0};
      shaking = false;
      frameRendered = false;
      screenFadeState = -1;
      animX = 0;
      animY = 0;
      int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
      optionIds = null;
      leftSoftKey = -1;
      rightSoftKey = -1;
      savedFlag = false;
      inMenu = false;
      backPressed = false;
      chunkIds = new int[8];
      itemList = new int[20];
      // Starts far above any real distance, so the first measured distance replaces it.
      lastAnimFrame = 9999;
      chunkSlots = new int[2][4];
      menuImageIds = new int[]{55, 167, 27, 26, 29, 33, 34, 36, 39};
      // loadingImageCount is tied to the array length, so adding or removing an id here changes
      // the count with no separate edit.
      itemCount = (loadMenuIds = new int[]{154, 155, 156, 157, 158, 159, 160, 161, 162}).length;
      pauseImageIds = new int[]{56, 142, 33, 34, 57, 25, 39};
      menuKeys = new int[]{15, 16};
      iconImageIds = new int[]{42, 43, 44};
      int[] pairIds = {6, 7};
      hitBox = new int[]{10, 49, 41, 48};
      barBounds = new int[4];
      deltaBuf = new int[2];
      int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
      // The draw-order list holds up to 128 entries of short indices.
      recentKeys = new short[128];
      collisionBits = null;
      layerSizes = new int[]{4, 4, 16};
      counters = new int[3];
      turnCounter = 0;
      pathStep = -1;
      offsetX = 0;
      offsetY = 0;
      speed = 0;
      cameraX = 0;
      cameraY = 0;
      moveX = 0;
      moveY = 0;
      scrollX = 0;
      scrollY = 0;
      // Speeds go through AudioEngine.scale so they follow the device scale. The 1 * and Math.abs
      // wrappers do not change a positive constant, so for example 180 is passed to scale
      // unchanged.
      gapNear = 1 * AudioEngine.toFixed(Math.abs(180));
      gapFar = 1 * AudioEngine.toFixed(Math.abs(220));
      gapLow = 1 * AudioEngine.toFixed(Math.abs(105));
      gapHigh = 1 * AudioEngine.toFixed(Math.abs(135));
      // These nine-entry tables are indexed by level and must keep the same length and order:
      // levelFlags, levelFiles, levelThemes, levelMusic and levelLayers. Here only level index 4
      // has its flag set.
      screenVisible = new boolean[]{false, false, false, false, true, false, false, false, false};
      boolean[] secretLevels = {false, true, false, false, false, false, false, true, false};
      boolean[] introLevels = {true, false, false, false, false, false, false, false, false};
      // Resource paths are opened by absolute name from the jar root, one file per level index.
      stageTags = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
      levelThemes = new int[]{0, 0, 0, 0, 2, 1, 2, 1, 0};
      frameIndices = new int[]{3, 4, 2, 4, 0, 2, 0, 4, 3};
      levelLayers = new int[]{1, 1, 2, 2, 1, 1, 1, 1, 1};
      dialogLength = 48;
      pointerX = -1;
      failureEntry = -1;
      // Button size is scaled in the same way as the movement speeds, so touch targets grow with
      // the screen.
      pushBack = 1 * AudioEngine.toFixed(Math.abs(40));
      alertDistance = 1 * AudioEngine.toFixed(Math.abs(50));
      playerPing = -1;
      activeTimer = -1;
      targetArrow = null;
      hasExtras = false;
      snapshotPos = new int[2];
      snapshotOffset = new int[2];
      savedFrame = -1;
      // Two pages of 12 slots each. slotStats adds eight ints per slot, so both arrays must share
      // the same first two dimensions.
      savedFlags = new boolean[2][12];
      collisionMaps = new int[2][12][8];
      // A fixed 8000-byte buffer for save data. A save larger than this cannot fit without
      // resizing it.
      saveBuffer = new byte[8000];
      // -16777216 is 0xFF000000, opaque black in ARGB.
      backgroundColor = -16777216;
      uiFlags = 65544;
      dialogState = -1;
      // Line-break tables hold at most 250 wrapped lines. Text that wraps to more lines has no
      // slot left for the extras.
      textWidths = new short[250];
      titleWidths = new short[250];
      scrollDown = true;
      bufferIndex = -1;
      // One entry per sound index, in milliseconds. Two entries are zero. lastSoundIndex below is
      // 35, the last valid index of this 36-entry table, so the two must change together.
      soundDurations = new long[]{11000L, 4000L, 10000L, 10000L, 11000L, 36000L, 6000L, 500L, 300L, 400L, 500L, 300L, 400L,
            500L, 800L, 500L, 800L, 800L, 500L, 200L, 500L, 0L, 400L, 300L, 300L, 300L, 300L, 400L, 300L, 400L,
            800L, 600L, 300L, 800L, 300L, 0L};
      // This must stay equal to soundDurations.length - 1. Adding a sound without raising it
      // leaves the new entry past the recorded end.
      targetIndex = 35;
      lastSentAt = 0L;
      currentTime = 0L;
      vibrationOn = true;
      charBuffer = new char[]{'.', '!', '?', ',', ':'};
      buttonImageIds = new int[]{146, 147, 149, 148, 150, 151};
      mapPos = new int[2];
      showHelp = false;
      cheatSequences = new int[][]{{16, 7, 15, 13, 9}};
      // One option value per option name. The value array takes its length from the names, so
      // adding a name always resizes the values. The order of the names has to match the boolean
      // switches declared above (invisible through timeReset).
      stopWatch = new int[(menuLabels = new String[]{"Invisible", "Invincible", "Ghost Mode", "Show Phy Map", "Show Coll Map",
            "Show Dino Coll Map", "Show Actor Info", "Game Over", "Game Win", "DrawFPS", "Time Expense",
            "Time Reset"}).length];
      current_menu_index = 0;
      lastTapTime = 0L;
      touchDown = false;
      holdDuration = 0L;
      // Eight labels, matching the length-8 profileTimes and profileTotals arrays below. A label
      // added here needs both arrays grown as well.
      profileLabels = new String[]{"P_BG: ", "P_OBJECTS: ", "P_SFX: ", "P_OTHER: ", "U_CAMERA: ", "U_AI: ", "U_LIST: ",
            "U_SOUND: "};
      historyA = new long[8];
      historyB = new long[8];
      profileReset = false;
      levelLayouts = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}, {70, 71}, {72, 73}};
      lastBlink = 0L;
      skipSave = false;
      repaintAll = false;
      refreshState = 1;
      // The lower and upper bounds of a delay, here 100 and 400.
      initTable = new int[]{100, 400};
      // The bottom position sits 59 pixels below the screen height, which places it off screen at
      // start.
      keyState = ScreenSize.screenHeight + 59;
      blinkTick = -1;
      blinkCounter = 0;
      blinkOn = false;
      menuAvailable = true;
   }

   /**
    * Kept empty on purpose, so a size change does nothing and view sizes stay as they were first
    * set.
    */
   public final void sizeChanged(int width, int height) {
   }

   // State 7 additionally raises both end flags.
   private static void goToScreen(int state) {
      // The new state is only recorded and flagged here, so the switch happens later when
      // stateChanged is checked, not during this call.
      nextScreen = state;
      screenChangePending = true;
      // Both end flags are set and never cleared by this method, so a later change to another
      // state leaves them true.
      if (state == 7) {
         loaded = true;
         isNight = true;
      }

      // Sounds are stopped on every state request, including a request for the state already in
      // effect.
      Animator.stopAll();
   }

    // ============ static state ============
    public static boolean colorRemapEnabled = true;
    public static boolean worldFrozen;
    private static boolean isNight;
    private static int sequenceStep;
    private static boolean gameOverPending;
    /**
     * -1 means nothing is selected. Code that reads this must test for -1 before using it as an
     * index.
     */
    private static int pendingState = -1;
    public static Sprite[] fonts;
    private static Animator menuCursor;
    private static int inputDelay = 0;
    private static boolean loaded = false;
    private static int lastChoice;
    public static boolean forceSequence;
    public static int activeCount = 0;
    private static Animator selectionFrame = null;
    /**
     * -1 means no level has been loaded yet. That keeps it apart from level 0.
     */
    public static int currentBank = -1;
    public static Character playerSprite;
    public static Character bossSprite;
    private static int lastScreen = 14;
    private static Animator bannerSprite = null;
    private static boolean frameRendered;
    private static int savedSelection;
    private static int[] optionIds;
    private static int cameraPosX;
    private static int cameraPosY;
    private static Animator cursorMarker;
    private static int previousScreen;
    public static int currentScreen;
    private static int screenPhase;
    private static int command;
    private static int stepLimit;
    private static int nextScreenKind;
    private static int subMode;
    private static int modeSelector;
    private static boolean paletteDirty;
    private static boolean animating;
    private static boolean fadingOut;
    private static boolean fadeDone;
    private static String lastTitle;
    private static boolean backPressed;
    private static int menuAction;
    private static int menuFocus;
    private static int[] chunkIds;
    private static int[] itemList;
    private static int cursorIndex;
    private static int menuScroll;
    private static int listItemCount;
    private static int visibleCount;
    private static int choice;
    private static int lastAnimFrame;
    private static int[] loadMenuIds;
    private static int itemCount;
    private static int[] menuKeys;
    private static int[] hitBox;
    private static boolean isResume;
    /** keys of the entry chunks. */
    private static short[] chunkKeys;
    private static int hudOffset;
    private static boolean progressLoaded;
    private static boolean showHelp;
    private static long lastTapTime;
    private static boolean touchDown;
    private static long holdDuration;
    private static boolean skipNext;
    private static int[][] levelLayouts;
    private static int[] heightMapArray;
    private static int[][] layoutGrid;
    static String introText;
    private static short[] introWidths;
    private static boolean fromGame;
    private static int[][] buddyTable;
    private static int[] initTable;
    private static boolean menuAvailable;

    /**
     * Screen state machine: dispatches on currentScreen, and i selects the callback: 0 enters the
     * screen, 1 updates it each tick, 2 paints it, 3 leaves it. Each screen reads only the phases
     * it needs and ignores the rest.
     */
    private void handleEvent(int i) {
        switch (currentScreen) {
            case 1:
                if (i == 0) {
                    loadSettings();
                    AudioEngine.openPack("/1", 0, 1);
                    Sprite.initPalettes(2);
                    for (int n = 0; n < 2; n++) {
                        Sprite.setChannel(n, initTable[n]);
                    }
                    AudioEngine.setEncoding("UTF-8");
                    images = new Image[4];
                    sprites = new Sprite[16];
                    fonts = new Sprite[2];
                    worldFrozen = false;
                    // Colour remapping is turned on only when the HAS-BLOOD app property is
                    // exactly "1".
                    colorRemapEnabled = "1".equals(AudioEngine.midlet.getAppProperty("HAS-BLOOD"));
                }
                if (i == 1) {
                    goToScreen(2);
                }
                return;
            case 2:
                if (i == 0) {
                    beginLoad("/4");
                    sprites[0] = loadSprite(0, true);
                    sprites[14] = loadSprite(14, true);
                    initLayout();
                    try {
                        String key = "/2";
                        AudioEngine.loadAudio("/2", 1, 0);
                    } catch (Exception e) {
                    }
                    beginLoad("/3");
                    prepareFonts();
                    initLayout();
                    selectionFrame = new Animator(sprites[0], 0, 0);
                    selectionFrame.setAnimation(0, -1);
                    selectionFrame.setPosition(200, 120);
                    choice = 0;
                    timeSinceSplash = 0;
                }
                // The intro moves on automatically after 8150 time units, and the second logo
                // takes over at 5050.
                if (i == 1 && timeSinceSplash > 8150) {
                    subMode = 4;
                    modeSelector = 0;
                    nextScreenKind = 0;
                    goToScreen(5);
                }
                if (i == 2) {
                    if (timeSinceSplash < 5050) {
                        AudioEngine.setColor(0);
                        AudioEngine.fillRect(0, 0, 400, 240);
                        selectionFrame.update(AudioEngine.frameDelta);
                        selectionFrame.draw();
                    } else if (timeSinceSplash >= 5050) {
                        AudioEngine.setColor(0xFF000000);
                        AudioEngine.fillRect(0, 0, 400, 240);
                        // Choice 66 marks that the second logo animator has already been created,
                        // so it is built only once.
                        if (choice != 66) {
                            choice = 66;
                            selectionFrame = new Animator(sprites[14], 0, 0);
                            selectionFrame.setAnimation(0, -1);
                            selectionFrame.setPosition(200, 120);
                        }
                        selectionFrame.update(AudioEngine.frameDelta);
                        selectionFrame.draw();
                    }
                }
                if (i == 3) {
                    selectionFrame = null;
                    dropSprite(0);
                    dropSprite(14);
                }
                return;
            case 4:
                if (i == 0) {
                    setSoftKeys(-1, -1, false);
                    // The prompt is queued only when arriving from the loader (5) or from screen
                    // 17.
                    if (previousScreen == 5 || previousScreen == 17) {
                        startItem(9, 0, false);
                    }
                    Input.block(6);
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuAction == 9) {
                            setAudio(menuFocus == 1);
                            if (soundEnabled) {
                                playSoundOpt(5, true);
                            }
                        }
                    } else if (Input.wasPressed(Layout.anyKey)) {
                        chunkIds[0] = 0;
                        goToScreen(7);
                    }
                    AudioEngine.clearKeyStates();
                    Input.update();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        drawBlink(205);
                    }
                }
                return;
            case 5:
                if (i == 0) {
                    // Sprite 13 is dropped when coming from a menu screen before the load steps
                    // run.
                    if (previousScreen == 7 || previousScreen == 8 || previousScreen == 15) {
                        sprites[13] = null;
                    }
                    // A deferred level removal is carried out here and then cleared, so it runs
                    // only once.
                    if (pendingState != -1) {
                        setWorld(pendingState);
                        pendingState = -1;
                    }
                    setSoftKeys(-1, -1, false);
                    int phase = nextScreenKind;
                    animating = false;
                    paletteDirty = true;
                    command = 0;
                    screenPhase = phase;
                    // Each phase sets how many incremental loading steps the screen runs. Phase 0
                    // (a fresh start) runs 27, phase 1 (loading a save) runs 56, and phase 2
                    // (returning to the menu) runs 5.
                    switch (phase) {
                        case 0:
                            stepLimit = 27;
                            isNight = true;
                            break;
                        case 1:
                            Character.activeIndex = 0;
                            stepLimit = 56;
                            isNight = false;
                            break;
                        case 2:
                            stepLimit = 5;
                            // When returning to screens 7 or 8, the menu background is used
                            // instead of the game view.
                            isNight = subMode == 8 || subMode == 7;
                            break;
                        default:
                            break;
                    }
                    fadingOut = true;
                    fadeDone = true;
                    saveSettings();
                    markStage(0);
                    initSprites();
                    beginLoad("/4");
                    sprites[2] = loadSprite(2, true);
                    bannerSprite = new Animator(sprites[2], 0, 0);
                    bannerSprite.setAnimation(0, -1);
                    initLayout();
                    // modeSelector 0 shows the plain progress bar. Modes 1 and 3 show a random
                    // hint title picked from text ids 115 to 120.
                    if (modeSelector == 0) {
                        ensureHudSprite();
                    } else if (modeSelector == 1) {
                        int msg = AudioEngine.random(115, 120);
                        lastTitle = fonts[1].wrapText(getText(msg), 380);
                    } else if (modeSelector == 3) {
                        int msg = AudioEngine.random(115, 120);
                        lastTitle = fonts[1].wrapText(getText(msg), 380);
                    }
                    Input.reset();
                    Input.addDefaults();
                }
                if (i == 3) {
                    modeSelector = 3;
                    nextScreenKind = 4;
                    if (nextScreen != 18 && AudioEngine.isMusicPlaying()) {
                        AudioEngine.stopMusic();
                        AudioEngine.releaseMusic();
                    }
                    bannerSprite = null;
                    dropSprite(2);
                }
                if (i == 1) {
                    if (screenPhase == 0) {
                        // Phase 0 loads one resource per tick, keyed by the step number. Steps
                        // without a case act as padding that only advance the progress bar.
                        switch (command) {
                            case 1:
                                beginLoad("/3");
                                break;
                            case 2:
                                prepareFonts();
                                break;
                            case 3:
                                initLayout();
                                break;
                            case 4:
                                loadTiles();
                                break;
                            case 5:
                                ensureHudSprite();
                                break;
                            case 6: {
                                int status = Store.getStatus();
                                int msg = -1;
                                if (status == 0) {
                                    msg = 29;
                                } else if (status == 1) {
                                    msg = 30;
                                } else if (status == 2) {
                                    msg = 31;
                                }
                                if (msg > 0) {
                                    beginLoad("/5");
                                    fonts[0].prepareGlyphs(getText(msg).toUpperCase());
                                    // The higher-resolution resource is chosen when
                                    // Sprite.getQuality() is above 78.
                                    byte[] data = AudioEngine.loadBytes(Sprite.getQuality() > 78 ? 2 : 1);
                                    images[1] = Image.createImage(data, 0, data.length);
                                    images[1] = ScreenEffects.rotateImage(images[1], images[1].getWidth(), images[1].getHeight());
                                    initLayout();
                                }
                                break;
                            }
                            case 7:
                                beginLoad("/4");
                                break;
                            case 8:
                                sprites[12] = loadSprite(12, true);
                                Input.setSkin(sprites[12]);
                                sprites[1] = loadSprite(1, false);
                                break;
                            case 9:
                                sprites[7] = loadSprite(7, false);
                                setSpriteAttribute(sprites[7], 1, 1, -1, -1);
                                break;
                            case 10:
                                sprites[3] = loadSprite(3, false);
                                break;
                            case 11:
                                sprites[10] = loadSprite(10, false);
                                setSpriteAttribute(sprites[10], 0, 1, -1, -1);
                                break;
                            case 12:
                                sprites[4] = loadSprite(4, false);
                                break;
                            case 13:
                                sprites[11] = loadSprite(11, false);
                                setSpriteAttribute(sprites[11], 1, 1, -1, -1);
                                cursorMarker = new Animator(sprites[11], 0, 0);
                                Character.initCost();
                                break;
                            case 16:
                                sprites[5] = loadSprite(5, false);
                                break;
                            case 17:
                                sprites[6] = loadSprite(6, false);
                                break;
                            case 20:
                                initLayout();
                                break;
                            case 21:
                                ensureSprites();
                                break;
                            case 22:
                                menuCursor = new Animator(sprites[11], 0, 0);
                                menuCursor.setAnimation(1, 1);
                                // This jumps the counter past step 23, so the step after this one
                                // is 24.
                                command = 23;
                                break;
                            case 26:
                                optionIds = new int[24];
                                optionIds[0] = 0;
                                optionIds[1] = 21;
                                optionIds[2] = 32;
                                optionIds[3] = 23;
                                optionIds[4] = 24;
                                optionIds[5] = 25;
                                optionIds[6] = 0;
                                optionIds[7] = 0;
                                optionIds[8] = 21;
                                optionIds[9] = 0;
                                optionIds[10] = 23;
                                optionIds[11] = 25;
                                optionIds[12] = 24;
                                optionIds[13] = 0;
                                optionIds[14] = 32;
                                optionIds[15] = 0;
                                optionIds[16] = 0;
                                optionIds[17] = 0;
                                optionIds[18] = 25;
                                optionIds[19] = 26;
                                break;
                            default:
                                break;
                        }
                    } else if (screenPhase == 1) {
                        loadStep(command);
                    } else if (screenPhase == 2 || screenPhase == 3) {
                        // The menu resources are reloaded only when the loader is heading to
                        // screens 7, 8 or 28.
                        boolean reloadMenu = subMode == 7 || subMode == 8;
                        if (subMode == 28) {
                            reloadMenu = true;
                        }
                        switch (command) {
                            case 0:
                                // The large layout buffers are dropped first so their memory can
                                // be reclaimed before the other resources are released.
                                attributeData = null;
                                difficultyBonus = null;
                                heightMapArray = null;
                                layoutGrid = null;
                                releaseResources();
                                break;
                            case 1:
                                releaseLayers();
                                break;
                            case 2:
                                releaseSprites();
                                if (reloadMenu) {
                                    ensureHudSprite();
                                }
                                break;
                            case 3:
                                if (reloadMenu) {
                                    loaded = true;
                                    worldFrozen = false;
                                }
                                break;
                            case 4:
                                if (reloadMenu) {
                                    ensureSprites();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The counter only advances while the loading steps are still running. Once
                    // command reaches stepLimit, loading is marked finished and the post-load work
                    // runs only once. With stepLimit 27, steps 0 to 26 run one per tick.
                    if (!animating && ++command >= stepLimit) {
                        animating = true;
                        // After a save is loaded (screenPhase 1), progress is written back and the
                        // level data is released before garbage collection. This keeps the level
                        // data from staying in memory alongside the newly loaded state.
                        if (screenPhase == 1 && progressLoaded) {
                            saveSettings();
                            releaseLevel();
                        }
                        System.gc();
                    }
                    if (animating) {
                        // paletteDirty is cleared when the screen changes, so the key wait and
                        // goToScreen happen only once per load.
                        if (paletteDirty && animating) {
                            // Loading screens with a hint wait for a key before moving on.
                            if (modeSelector != 0 && !AudioEngine.isKeyDown(11) && !AudioEngine.isKeyDown(5)
                                    && !Input.isReleased(Layout.anyKey)) {
                                // After a load that leads into screen 18, inputDelay is set to 10
                                // so the game screen ignores the pause button for its first ten
                                // updates.
                                if (subMode == 18) {
                                    inputDelay = 10;
                                } else {
                                    inputDelay = 0;
                                }
                                AudioEngine.clearKeyStates();
                            } else {
                                // subMode holds the target screen chosen by whoever started this
                                // loader. It is reset to -1 after the jump so a stale target is
                                // not reused.
                                goToScreen(subMode);
                                paletteDirty = false;
                                subMode = -1;
                                AudioEngine.clearKeyStates();
                            }
                        } else {
                            AudioEngine.clearKeyStates();
                        }
                    }
                    Input.update();
                }
                if (i == 2 && fadingOut) {
                    AudioEngine.setClip(0, 0, 400, 240);
                    if (modeSelector == 0) {
                        paintHud(AudioEngine.graphics);
                    } else {
                        if (fadeDone) {
                            AudioEngine.setColor(0x2F5F2B);
                            AudioEngine.fillRect(0, 0, 400, 240);
                        }
                        sprites[2].drawFrame(AudioEngine.graphics, 14, 200, 138, 0);
                        bannerSprite.setPosition(200, 4);
                        bannerSprite.update(AudioEngine.frameDelta);
                        bannerSprite.draw();
                        drawFrame(AudioEngine.graphics, 0, 80, 400, 80, 0, 0x94000000);
                        drawText(1, 0, lastTitle, 200, 120, 3);
                        if (animating) {
                            drawBlink(220);
                        }
                    }
                    if (fadingOut && !animating) {
                        if (modeSelector != 0) {
                            sprites[2].drawFrame(AudioEngine.graphics, 1, 200, 220, 0);
                            // The clip width grows with progress and exposes the filled frame from
                            // the left edge of the bar. For example, with a 200-pixel frame and
                            // command 27 of 54, the clip reaches 100 + 100 = 200.
                            AudioEngine.setClip(0, 0, (400 - sprites[2].frameWidth(1) >> 1)
                                    + sprites[2].frameWidth(1) * command / stepLimit, 240);
                            sprites[2].drawFrame(AudioEngine.graphics, 2, 200, 220, 0);
                            AudioEngine.setClip(0, 0, 400, 240);
                            return;
                        }
                        AudioEngine.setColor(0xFFFFFF);
                        AudioEngine.drawRect(100, 220, 200, 5);
                        // The bar fill is proportional to loading progress. For example, command
                        // 27 of stepLimit 27 gives 200. The value is capped at 200 because command
                        // can pass stepLimit after the last increment.
                        int percentH = 200 * command / stepLimit;
                        if (percentH > 200) {
                            percentH = 200;
                        }
                        AudioEngine.setColor(0xFF0000);
                        AudioEngine.fillRect(101, 220, percentH - 2, 4);
                    }
                }
                return;
            case 7:
                if (i == 0) {
                    loadSettings();
                    progressLoaded = false;
                    setSoftKeys(-1, -1, false);
                    setItems(0, menuImageIds, 3);
                    lastChoice = 0;
                    // The entry that is removed depends on whether a save bank exists: 55 is
                    // removed when currentBank is below 0, otherwise 167.
                    removeItem(currentBank < 0 ? 55 : 167, true);
                    int status = Store.getStatus();
                    if (status != 0) {
                        if (status == -1) {
                            removeItem(29, true);
                        } else if (status == 1) {
                            replaceItemValue(29, 30);
                        } else if (status == 2) {
                            replaceItemValue(29, 31);
                        }
                    }
                    loaded = true;
                    // The startup prompt is skipped when coming back from the about screen (20) or
                    // the help screen (14). skipNext suppresses it once.
                    if (previousScreen == 20 || previousScreen == 14) {
                        loaded = false;
                    }
                    if (loaded) {
                        if (!skipNext) {
                            playSoundOpt(5, true);
                        }
                        skipNext = false;
                        loaded = false;
                    }
                    AudioEngine.clearKeyStates();
                    Input.reset();
                    Input.addList(Layout.mainMenu, 70, 50, 3);
                    Input.block(6);
                }
                if (i == 3) {
                    chunkIds[0] = cursorIndex;
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuFocus == 1) {
                            switch (menuAction) {
                                case 20:
                                    AudioEngine.quit();
                                    break;
                                case 23:
                                    resetSave(false);
                                    chunkIds[6] = 1;
                                    choice = 0;
                                    goToScreen(15);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Holding the corner key for more than three seconds toggles the help overlay.
                        if (Input.isHeld(Layout.cornerKey) && !touchDown) {
                            touchDown = true;
                            lastTapTime = System.currentTimeMillis();
                        }
                        if (Input.isReleased(Layout.cornerKey) && touchDown) {
                            holdDuration = System.currentTimeMillis() - lastTapTime;
                            touchDown = false;
                        }
                        // Only a hold longer than 3000 ms toggles the overlay. Both timestamps are
                        // reset afterwards so the same hold does not toggle it again.
                        if (holdDuration > 3000L) {
                            showHelp = !showHelp;
                            lastTapTime = 0L;
                            holdDuration = 0L;
                        } else if (showHelp) {
                            scrollCursor();
                            saveBytes[8] = (byte) itemCount;
                        }
                        updateMenu();
                        if (Input.isReleased(cursorIndex - menuScroll)
                                && (itemList[cursorIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                            playSound(22);
                            switch (itemList[cursorIndex] & 0xFFFFFFF) {
                                case 26:
                                    // -1 means no difficulty has been chosen yet, so the
                                    // difficulty picker is shown first.
                                    if (difficulty == -1) {
                                        chunkIds[6] = 1;
                                        choice = 1;
                                        goToScreen(15);
                                        break;
                                    }
                                    chunkIds[5] = 0;
                                    goToScreen(8);
                                    break;
                                case 27:
                                    if (currentBank == -1) {
                                        chunkIds[6] = 1;
                                        choice = 0;
                                        goToScreen(15);
                                        break;
                                    }
                                    startItem(23, 0, true);
                                    break;
                                case 29:
                                case 30:
                                case 31:
                                    goToScreen(28);
                                    break;
                                case 33:
                                    chunkIds[1] = 0;
                                    goToScreen(9);
                                    break;
                                case 34:
                                    goToScreen(14);
                                    break;
                                case 36:
                                    goToScreen(20);
                                    break;
                                case 39:
                                    startItem(20, 0, true);
                                    break;
                                case 55:
                                    setWorld(currentBank);
                                    continueGame();
                                    break;
                                case 167:
                                    difficulty = 1;
                                    isResume = true;
                                    resetGame();
                                    break;
                                case 172:
                                    skipSave = true;
                                    goToScreen(28);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    Input.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(24), 200, 38, 3);
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        drawSelectionList(AudioEngine.graphics, 143);
                    }
                }
                return;
            case 8:
                if (i == 0) {
                    setSoftKeys(-1, 2, false);
                    lastAnimFrame = -999;
                    // -1 is raised to 0, so the screen never works with an unset difficulty.
                    if (difficulty == -1) {
                        difficulty++;
                    }
                    savedSelection = chunkIds[5];
                    listItemCount = itemCount;
                    setItems(5, loadMenuIds, 3);
                    // Menu entries from index saveData[8] onward are marked disabled and then
                    // shifted down by one, which shrinks listItemCount. The cursor is clamped to the
                    // new length and the scroll adjusted so the cursor stays visible.
                    for (int n = saveBytes[8]; n < itemCount; n++) {
                        byte target = saveBytes[8];
                        boolean found = false;
                        for (int j2 = 0; j2 < listItemCount; j2++) {
                            if (j2 == target) {
                                itemList[j2] |= Integer.MIN_VALUE;
                                found = true;
                            }
                            if (found) {
                                // This reads j2 + 1, so itemList needs at least one slot beyond
                                // listItemCount.
                                itemList[j2] = itemList[j2 + 1];
                            }
                        }
                        if (found) {
                            listItemCount--;
                            if (cursorIndex > listItemCount) {
                                cursorIndex = 0;
                            }
                            if (cursorIndex > visibleCount - 1) {
                                menuScroll = cursorIndex - (visibleCount - 1);
                            }
                        }
                    }
                    // With a single entry left, the cursor is set to -1, so no row is selected.
                    if (listItemCount == 1) {
                        cursorIndex = -1;
                    }
                    Input.reset();
                    // The touch list is centred on y = 143 using 50-pixel rows, with at most 3
                    // rows. For example, 3 rows give a top of 143 - 75 = 68.
                    int top = 143 - 50 * AudioEngine.min(listItemCount, 3) / 2;
                    Input.addList(Layout.loadMenu, top, 50, AudioEngine.min(listItemCount, 3));
                }
                if (i == 3) {
                    chunkIds[5] = savedSelection;
                }
                if (i == 1) {
                    int previous = savedSelection;
                    updateMenu();
                    if (Input.isReleased(cursorIndex - menuScroll)) {
                        playSound(22);
                        setWorld(cursorIndex);
                        pendingState = -1;
                        saveSettings();
                        progressLoaded = false;
                        modeSelector = 1;
                        subMode = 18;
                        nextScreenKind = 1;
                        goToScreen(5);
                    } else if (Input.wasPressed(Layout.back)) {
                        playSound(22);
                        goToScreen(previousScreen);
                    }
                    if (previous != savedSelection) {
                        setSoftKeys(0, 2, false);
                    }
                    Input.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(AudioEngine.graphics, getText(26), 200, 38, 3);
                    drawSelectionList(AudioEngine.graphics, 143);
                    AudioEngine.setClip(0, 0, 400, 240);
                    // This makes a triangle wave from the frame counter. It gives 0,0,1,1,2,2 and
                    // then folds 3..5 back to 3,2,1, so the value ramps up and back down.
                    int frame = animTick % 12 >> 1;
                    if (frame > 2) {
                        frame = 6 - frame;
                    }
                    // -999 is the value set on entering the screen, used to detect the first
                    // painted frame.
                    if (lastAnimFrame == -999) {
                        lastAnimFrame = frame;
                    }
                    lastAnimFrame = frame;
                }
                return;
            case 9:
                if (i == 0) {
                    setItems(1, hitBox, 3);
                    setSoftKeys(-1, 2, false);
                    if (currentBank == -1) {
                        removeItem(48, false);
                    }
                    Input.reset();
                    Input.addList(Layout.optionsMenu, 70, 50, 3);
                }
                if (i == 3) {
                    chunkIds[1] = cursorIndex;
                    skipNext = true;
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuAction == 51 && menuFocus == 1) {
                            resetSave(true);
                            removeItem(48, false);
                            cursorIndex = 0;
                            menuScroll = 0;
                            startText(getText(52));
                        } else if (menuAction == 52) {
                            goToScreen(4);
                        }
                    } else {
                        updateMenu();
                        if (Input.isReleased(cursorIndex - menuScroll)
                                && (itemList[cursorIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                            playSound(22);
                            switch (itemList[cursorIndex] & 0xFFFFFFF) {
                                case 10:
                                    chunkIds[2] = soundEnabled ? 0 : 1;
                                    choice = 1;
                                    goToScreen(10);
                                    break;
                                case 41:
                                    chunkIds[6] = difficulty - 1;
                                    choice = 2;
                                    goToScreen(15);
                                    break;
                                case 48:
                                    if ((itemList[cursorIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                        startItem(51, 0, true);
                                    }
                                    break;
                                case 49:
                                    chunkIds[2] = isVibrationOn() ? 0 : 1;
                                    choice = 2;
                                    goToScreen(10);
                                    break;
                                default:
                                    break;
                            }
                        } else if (Input.wasPressed(Layout.back)) {
                            playSound(22);
                            goToScreen(7);
                        }
                    }
                    Input.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(33), 200, 38, 3);
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        drawSelectionList(AudioEngine.graphics, 143);
                    }
                }
                return;
            case 10:
                if (i == 0) {
                    setItems(2, menuKeys, 3);
                    setSoftKeys(-1, 2, false);
                    Input.reset();
                    Input.addList(Layout.toggleMenu, 97, 50, 2);
                }
                if (i == 1) {
                    updateMenu();
                    if (Input.isReleased(cursorIndex - menuScroll)) {
                        boolean enabled = (itemList[cursorIndex] & 0xFFFFFFF) == 15;
                        switch (choice) {
                            case 1:
                                setAudio(enabled);
                                if (soundEnabled) {
                                    playSoundOpt(5, true);
                                }
                                break;
                            case 2:
                                setVibrationOn(enabled);
                                saveSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrateIfOn(300);
                                }
                                saveSettings();
                                break;
                            default:
                                break;
                        }
                        playSound(22);
                        goToScreen(9);
                    } else if (Input.wasPressed(Layout.back)) {
                        playSound(22);
                        goToScreen(9);
                    }
                    Input.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    fonts[0].setPalette(0);
                    switch (choice) {
                        case 1:
                            fonts[0].drawString(AudioEngine.graphics, getText(10), 200, 38, 3);
                            break;
                        case 2:
                            fonts[0].drawString(AudioEngine.graphics, getText(49), 200, 38, 3);
                            break;
                        default:
                            break;
                    }
                    sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                    drawSelectionList(AudioEngine.graphics, 143);
                }
                return;
            case 11:
                if (i == 0) {
                    cursorIndex = 0;
                    setItems(3, pauseImageIds, 3);
                    setSoftKeys(-1, 2, false);
                    int n;
                    // The buddy entry (id 142) is removed unless at least one buddyTable row has a
                    // non-zero second column.
                    for (n = 0; n < buddyTable.length; n++) {
                        if (buddyTable[n][1] != 0) {
                            break;
                        }
                    }
                    if (n == buddyTable.length) {
                        removeItem(142, true);
                    }
                    stopAllSounds();
                    requestRefresh();
                    Input.reset();
                    Input.addList(Layout.pauseMenu, 44, 50, 3);
                    Input.block(6);
                }
                if (i == 3) {
                    chunkIds[3] = cursorIndex;
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuFocus == 1) {
                            switch (menuAction) {
                                case 20:
                                    AudioEngine.quit();
                                    break;
                                case 58:
                                    chunkIds[0] = 0;
                                    modeSelector = 3;
                                    nextScreenKind = 2;
                                    subMode = 7;
                                    goToScreen(5);
                                    break;
                                case 164:
                                    progressLoaded = false;
                                    setPaused(false);
                                    releaseLevel();
                                    goToScreen(18);
                                    Input.reset();
                                    Input.addDefaults();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        updateMenu();
                        if (Input.isReleased(cursorIndex - menuScroll)) {
                            playSound(22);
                            switch (itemList[cursorIndex] & 0xFFFFFFF) {
                                case 25:
                                    startItem(58, 0, true);
                                    break;
                                case 33:
                                    chunkIds[1] = 0;
                                    goToScreen(12);
                                    break;
                                case 34:
                                    goToScreen(14);
                                    break;
                                case 39:
                                    startItem(20, 0, true);
                                    break;
                                case 56:
                                    // Clearing move states 5 and 6 and their timers before
                                    // resuming stops input that was held while paused from
                                    // carrying over into the game.
                                    if (playerSprite != null && playerSprite.moveStates != null) {
                                        playerSprite.moveStates[5] = 0;
                                        playerSprite.moveStates[6] = 0;
                                        playerSprite.moveTimers[5] = 0;
                                        playerSprite.moveTimers[6] = 0;
                                    }
                                    goToScreen(18);
                                    break;
                                case 57:
                                    startItem(164, 0, true);
                                    break;
                                case 142:
                                    goToScreen(19);
                                    break;
                                default:
                                    break;
                            }
                        } else if (Input.wasPressed(Layout.back)) {
                            playSound(22);
                            goToScreen(18);
                        }
                        Input.update();
                    }
                }
                if (i == 2) {
                    renderScreen();
                    if (!isTextReady() && !screenChangePending) {
                        drawCompactList(AudioEngine.graphics, 120);
                    }
                }
                return;
            case 12:
                if (i == 0) {
                    setItems(1, hitBox, 3);
                    removeItem(48, true);
                    removeItem(41, true);
                    setSoftKeys(-1, 2, false);
                    Input.reset();
                    Input.addList(Layout.pauseOptionsMenu, 69, 50, 2);
                }
                if (i == 3) {
                    chunkIds[1] = cursorIndex;
                }
                if (i == 1) {
                    updateMenu();
                    int key = AudioEngine.lastKey();
                    if (key == 18 || key == 5 || key == 11 || Input.isReleased(cursorIndex - menuScroll)) {
                        playSound(22);
                        if ((itemList[cursorIndex] & 0xFFFFFFF) == 10) {
                            chunkIds[2] = soundEnabled ? 0 : 1;
                            choice = 1;
                            goToScreen(13);
                        } else if ((itemList[cursorIndex] & 0xFFFFFFF) == 49) {
                            chunkIds[2] = isVibrationOn() ? 0 : 1;
                            choice = 2;
                            goToScreen(13);
                        }
                    } else if (key == 19 || Input.wasPressed(Layout.back)) {
                        playSound(22);
                        goToScreen(11);
                    }
                    Input.update();
                }
                // The pause-options screen repaints only when a redraw has been flagged or after
                // an interruption.
                if (i == 2 && (frameRendered || AudioEngine.interrupted)) {
                    renderScreen();
                    frameRendered = false;
                    drawCompactList(AudioEngine.graphics, 120);
                }
                return;
            case 13:
                if (i == 0) {
                    setItems(2, menuKeys, 3);
                    setSoftKeys(-1, 2, false);
                    Input.reset();
                    Input.addList(Layout.pauseToggleMenu, 70, 50, 2);
                }
                if (i == 1) {
                    updateMenu();
                    if (Input.isReleased(cursorIndex - menuScroll)) {
                        boolean enabled = (itemList[cursorIndex] & 0xFFFFFFF) == 15;
                        switch (choice) {
                            case 1:
                                setAudio(enabled);
                                if (enabled) {
                                    playSound(7);
                                }
                                break;
                            case 2:
                                setVibrationOn(enabled);
                                saveSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    vibrateIfOn(300);
                                }
                                break;
                            default:
                                break;
                        }
                        playSound(22);
                        goToScreen(12);
                    } else {
                        if (Input.wasPressed(Layout.back)) {
                            playSound(22);
                            goToScreen(12);
                        }
                    }
                    Input.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    renderScreen();
                    drawCompactList(AudioEngine.graphics, 120);
                    fonts[0].setPalette(2);
                    switch (choice) {
                        case 1:
                            fonts[0].drawString(AudioEngine.graphics, getText(10), 200, 50, 17);
                            // This returns straight away for choice 1. Choice 2 falls through to
                            // the common return.
                            return;
                        case 2:
                            fonts[0].drawString(AudioEngine.graphics, getText(49), 200, 50, 17);
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 14:
                if (i == 0) {
                    setSoftKeys(-1, 2, false);
                    cursorIndex = 0;
                    setIntroText(levelLayouts[cursorIndex]);
                    Input.reset();
                }
                if (i == 1) {
                    if (Input.wasPressed(Layout.back)) {
                        playSound(22);
                        // isNight is true when the game was entered from the front-end menu. In
                        // that case Back returns to the main menu (7); otherwise it returns to the
                        // pause menu (11).
                        goToScreen(isNight ? 7 : 11);
                    } else {
                        if (Input.wasPressed(Layout.left)) {
                            // The cursor wraps in both directions across levelLayouts, so left
                            // from 0 goes to the last entry.
                            if (--cursorIndex < 0) {
                                cursorIndex = levelLayouts.length - 1;
                            }
                            setIntroText(levelLayouts[cursorIndex]);
                            playSound(21);
                        }
                        if (Input.wasPressed(Layout.right)) {
                            if (++cursorIndex > levelLayouts.length - 1) {
                                cursorIndex = 0;
                            }
                            setIntroText(levelLayouts[cursorIndex]);
                            playSound(21);
                        }
                    }
                    Input.update();
                }
                if (i == 2) {
                    if (!isNight) {
                        renderScreen();
                    }
                    Graphics g = AudioEngine.graphics;
                    if (isNight) {
                        paintHud(g);
                    }
                    drawFrame(g, 0, 60, 400, 120, 0, 0x94000000);
                    if (isNight) {
                        fonts[0].drawString(g, getText(34), 200, 10, 17);
                    }
                    int lineHeight = fonts[0].getHeight();
                    int y = lineHeight + 60;
                    y -= 20;
                    fonts[0].drawString(g, dialogTitle, 200, y, 3);
                    int textY = y + lineHeight;
                    fonts[1].setPalette(0);
                    fonts[1].drawWrapped(g, introText, introWidths, 10, textY, 0, -1, 20, -1);
                    if (Input.isHeld(Layout.left)) {
                        sprites[12].drawFrame(AudioEngine.graphics, 43, 70, Layout.arrowY, 0);
                    } else {
                        sprites[12].drawFrame(AudioEngine.graphics, 42, 70, Layout.arrowY, 0);
                    }
                    if (Input.isHeld(Layout.right)) {
                        sprites[12].drawFrame(AudioEngine.graphics, 41, 300, Layout.arrowY, 0);
                    } else {
                        sprites[12].drawFrame(AudioEngine.graphics, 40, 300, Layout.arrowY, 0);
                    }
                    fonts[1].drawString(g, (cursorIndex + 1) + "/" + levelLayouts.length, 200,
                            Layout.arrowY + 26, 3);
                    setSoftKeys(-1, 2, false);
                    paintSoftKeys(g);
                }
                return;
            case 15:
                if (i == 0) {
                    setItems(6, iconImageIds, 3);
                    setSoftKeys(-1, 2, false);
                    // The hardest difficulty stays hidden until at least one unlock exists, and
                    // the touch list shrinks to two rows to match.
                    if (lastPosY < 1) {
                        removeItem(44, false);
                    }
                    cursorIndex = difficulty;
                    Input.reset();
                    if (lastPosY < 1) {
                        Input.addList(Layout.difficultyMenu, 70, 50, 2);
                    } else {
                        Input.addList(Layout.difficultyMenu, 70, 50, 3);
                    }
                }
                if (i == 3) {
                    chunkIds[6] = cursorIndex;
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                    } else {
                        updateMenu();
                        if (Input.isReleased(cursorIndex - menuScroll)) {
                            playSound(22);
                            switch (itemList[cursorIndex] & 0xFFFFFFF) {
                                case 42:
                                    difficulty = 0;
                                    break;
                                case 43:
                                    difficulty = 1;
                                    break;
                                case 44:
                                    difficulty = 2;
                                    break;
                                default:
                                    break;
                            }
                            if (choice == 2) {
                                saveSettings();
                                // Difficulty indexes text ids 42 to 44 in order.
                                currentText = replaceAll(getText(47), "%s0", getText(42 + difficulty));
                                startText(currentText);
                            } else if (choice == 0) {
                                isResume = false;
                                resetGame();
                            } else if (choice == 1) {
                                chunkIds[5] = 0;
                                goToScreen(8);
                            }
                        } else if (Input.wasPressed(Layout.back)) {
                            playSound(22);
                            if (choice == 2) {
                                goToScreen(9);
                            } else {
                                goToScreen(7);
                            }
                        }
                        Input.update();
                    }
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        fonts[0].setPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(46), 200, 58, 3);
                        drawSelectionList(AudioEngine.graphics, 143);
                    }
                }
                return;
            case 18:
                if (i == 0) {
                    nextScreenKind = 4;
                    // A fresh stage is set up unless the screen is being re-entered from the pause
                    // menu (11) or from 23, in which case the stage resumes where it was.
                    if (previousScreen != 11 && previousScreen != 23) {
                        screenFadeState = 5;
                        animX = 12;
                        animY = 12;
                        sequenceStep = 0;
                        ScreenEffects.reset();
                        mapX = 0;
                        elapsedTime = 0L;
                        restartCount = 0;
                        attempts = 0;
                        resetBlink();
                        ensureTileBuffer(0x94000000);
                        setPaused(false);
                    } else {
                        resumeStage(0);
                    }
                    if (screenId != 13) {
                        worldFrozen = false;
                    }
                    gameOverPending = false;
                    if (charactersBank == 1) {
                        hudOffset = 40;
                    } else {
                        hudOffset = 0;
                    }
                    Input.reset();
                    Input.addDefaults();
                }
                if (i == 1) {
                    // The pause menu is offered only when no blocking play state is active, no
                    // scripted phase 5 is running, no transition is in progress and neither
                    // fighter has been defeated.
                    if (screenId != 2 && screenId != 1 && screenId != 14 && (!isDialogShown() || dialogX != 5)
                            && screenFadeState == -1
                            && (playerSprite == null || playerSprite.range > 0)
                            && (bossSprite == null || bossSprite.range > 0)) {
                        menuAvailable = true;
                    } else {
                        menuAvailable = false;
                    }
                    if (backPressed) {
                        backPressed = false;
                        if (menuFocus == 1) {
                            switch (menuAction) {
                                case 59:
                                    sequenceStep = 1;
                                    return;
                                default:
                                    return;
                            }
                        }
                        chunkIds[0] = 0;
                        modeSelector = 3;
                        nextScreenKind = 2;
                        subMode = 7;
                        dirty = false;
                        goToScreen(5);
                        return;
                    }
                    if (screenId == 2) {
                        setSoftKeys(-1, 5, false);
                    } else {
                        setSoftKeys(-1, -1, false);
                    }
                    if (inputDelay > 0) {
                        inputDelay--;
                    }
                    // The pause menu opens on a pause-button release, or when the app is
                    // interrupted. worldFrozen makes sure an interruption opens the menu only
                    // once.
                    if ((Input.isReleased(Layout.pause) && menuAvailable && inputDelay <= 0
                            || AudioEngine.interrupted && !worldFrozen)
                            && screenId != 2 && screenId != 14 && (!isDialogShown() || !hasTimer())
                            && !isDialogShown() && !gameOverPending && !busy && screenFadeState == -1
                            && !dirty) {
                        worldFrozen = true;
                        AudioEngine.clearKeyStates();
                        chunkIds[3] = 0;
                        goToScreen(11);
                    } else {
                        if (!isDialogShown() || !hasTimer()) {
                            updateFrame();
                        }
                        ScreenEffects.update();
                        ScreenEffects.updateSlide();
                        Input.update();
                        // This is a step-by-step sequence run from the update loop. Step 1 starts
                        // transition 6. Step 2 waits for it to finish and then starts transition
                        // 1. Steps 3 to 9 just count up. Step 10 restarts the level, and step 11
                        // waits for the fade before resetting to 0.
                        if (sequenceStep > 0 || forceSequence) {
                            if (sequenceStep == 1) {
                                screenFadeState = 6;
                                animX = 12;
                                animY = 12;
                                sequenceStep = 2;
                                locked = false;
                                dirty2 = false;
                            } else if (sequenceStep == 2) {
                                if (screenFadeState == -1) {
                                    screenFadeState = 1;
                                    sequenceStep++;
                                }
                            } else if (sequenceStep == 10) {
                                releaseLevel();
                                screenFadeState = 5;
                                animX = 12;
                                animY = 12;
                                sequenceStep++;
                            } else if (sequenceStep == 11) {
                                if (screenFadeState == -1) {
                                    sequenceStep = 0;
                                    Character.scripted = false;
                                }
                            } else {
                                sequenceStep++;
                            }
                        }
                    }
                }
                if (i == 2) {
                    // A skipped frame still redraws layer 1 under the alternate HUD, so the HUD
                    // does not disappear for that frame.
                    if (clickPending) {
                        clickPending = false;
                        if (isFirstWorld()) {
                            Animator.redrawLayer(1);
                        }
                        return;
                    }
                    renderScreen();
                    // The game-over screen is entered only once the current transition has
                    // finished, so it never cuts into a fade.
                    if (gameOverPending && screenFadeState == -1) {
                        goToScreen(25);
                    }
                    if (toggleA) {
                        drawVisibleTiles(AudioEngine.graphics);
                    }
                    if (showHelp) {
                        Input.drawKey(AudioEngine.graphics, Layout.debugPanel);
                    }
                    if (menuAvailable) {
                        // The HUD is hidden once either fighter's health reaches zero.
                        if (playerSprite != null && playerSprite.range <= 0
                                || bossSprite != null && bossSprite.range <= 0 || savedFlag) {
                            return;
                        }
                        AudioEngine.setClip(0, 0, 400, 240);
                        if (isFirstWorld()) {
                            drawStatusIcons();
                        } else {
                            drawHud();
                        }
                        if (!isDialogShown()) {
                            if (Input.isHeld(Layout.pause)) {
                                sprites[12].drawFrame(AudioEngine.graphics, 24, Layout.pauseButtonX, 10, 0);
                            } else {
                                sprites[12].drawFrame(AudioEngine.graphics, 23, Layout.pauseButtonX, 10, 0);
                            }
                        }
                        if (Character.specialAvailable) {
                            if (Input.isHeld(Layout.SKILL)) {
                                sprites[12].drawFrame(AudioEngine.graphics, 16, Layout.specialButtonX,
                                        Layout.specialButtonY, 0);
                                return;
                            }
                            sprites[12].drawFrame(AudioEngine.graphics, 15, Layout.specialButtonX,
                                    Layout.specialButtonY, 0);
                        }
                    }
                }
                return;
            case 19:
                if (i == 0) {
                    setSoftKeys(-1, 2, false);
                }
                if (i == 1) {
                    if (Input.wasPressed(Layout.back)) {
                        goToScreen(11);
                    }
                    Input.update();
                }
                if (i == 2) {
                    renderScreen();
                    drawMenuItems(AudioEngine.graphics);
                }
                if (i == 3) {
                    playSound(22);
                }
                return;
            case 20:
                if (i == 0) {
                    fromGame = previousScreen == 25 || previousScreen == 26;
                    String appProperty = AudioEngine.midlet.getAppProperty("MIDlet-Version");
                    String template = getText(88);
                    int indexOf = template.indexOf("{V}");
                    StringBuffer buffer = new StringBuffer(5000);
                    // A position of 0 is treated the same as not found, so a {V} at the very start
                    // of the text is not replaced with the version.
                    if (indexOf > 0) {
                        buffer.append(template.substring(0, indexOf)).append(appProperty)
                                .append(template.substring(indexOf + 3, template.length())).append('\n');
                    } else {
                        buffer.append(template);
                    }
                    startScrollingText(buffer.toString(), 240);
                    if (fromGame) {
                        setSoftKeys(1, -1, false);
                    } else {
                        setSoftKeys(-1, 2, false);
                    }
                    inputDelay = 0;
                    Input.reset();
                }
                if (i == 3) {
                    introText = null;
                    introWidths = null;
                    skipNext = true;
                }
                if (i == 1) {
                    if (fromGame) {
                        if (Input.wasPressed(Layout.okKey)) {
                            returnToMenu();
                        }
                    } else if (Input.wasPressed(Layout.back)) {
                        returnToMenu();
                    }
                    if (Input.wasPressed(Layout.scrollDown)) {
                        // Scrolling down continues only while the next position's scroll state is
                        // below 15. Scrolling up stops at -1, because textScroll + 1 must stay
                        // below 0.
                        if (AudioEngine.abs(scrollStep - 1) < 15) {
                            scrollStep--;
                        }
                    } else if (Input.wasPressed(Layout.scrollUp) && scrollStep + 1 < 0) {
                        scrollStep++;
                    }
                    Input.update();
                }
                if (i == 2) {
                    Graphics g = AudioEngine.graphics;
                    fonts[0].drawString(g, getText(36), 200, 10, 17);
                    paintHud(g);
                    drawFrame(g, 0, 0, 400, 240, 0, 0x94000000);
                    drawScrollingText(g);
                    if (scrollStep != -1) {
                        if (Input.isHeld(Layout.scrollUp)) {
                            sprites[12].drawFrame(AudioEngine.graphics, 34, 200, 15, 0);
                        } else {
                            sprites[12].drawFrame(AudioEngine.graphics, 33, 200, 15, 0);
                        }
                    }
                    if (AudioEngine.abs(scrollStep) != 14) {
                        if (Input.isHeld(Layout.scrollDown)) {
                            sprites[12].drawFrame(AudioEngine.graphics, 32, 200, Layout.bottomArrowY, 0);
                            return;
                        }
                        sprites[12].drawFrame(AudioEngine.graphics, 31, 200, Layout.bottomArrowY, 0);
                    }
                }
                return;
            case 25:
                runResults(i);
                return;
            case 26:
                if (i == 0) {
                    markStage(0);
                    showIntro();
                    AudioEngine.clearKeyStates();
                    Input.reset();
                }
                if (i == 1) {
                    checkIntroInput();
                    Input.update();
                }
                if (i == 2) {
                    drawIntro(AudioEngine.graphics);
                }
                return;
            case 27:
                runPrompt(i);
                return;
            case 28:
                handlePhase(i);
                break;
            default:
                break;
        }
    }

    private static boolean canvasHidden;
    public  static Sprite mapSprites[];
    public  static Animator mainLayer;
    private static String currentText;
    public static Animator highlightLayer;
    private static int keyTimer;
    private static boolean clickPending=false;
    private static int animOffset;
    private static int baseX;
    private static int baseY;
    private static int frameCounter;
    public static Actor cursor;
    public static Character focusSprite;
    private static int lastPosY=0;
    public static int screenFadeState;
    private static int animX;
    private static int animY;
    private static boolean teleportDone;
    static Animator cursorLayer;
    static boolean dirty2;
    private static String levelName;
    public static int mapWidth;
    private static int mapHeight;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean savedFlag;
    private static boolean inMenu;
    private static boolean hasOption;
    private static String currentTitle;
    private static int menuMode;
    private static int countdown;
    private static int defaultFocus;
    private static int[] paletteA;
    private static int[] downKeys;
    private static int[][] chunkSlots;
    // entry slot handling
    private static int chunkCount;
    private static byte[] chunkLengths;
    // entry slot handling
    private static int slotCount;
    private static short[] entryOffsets;
    private static byte[] rawData;
    // Slot bookkeeping — entities arrays are indexed by slot key
    private static boolean[] slotLoaded;
    private static int[] entryValues;
    private static byte[] entryTypes;
    private static byte[] entrySubtypes;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryWidths;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Actor[] entryHandlers;
    public static byte[] collisionBits;
    public static boolean inputEnabled;
    static boolean[] screenVisible;
    private static String[] stageTags;
    private static int[] frameIndices;
    private static int fadeAlpha;
    private static Animator targetArrow;
    private static int[][][] collisionMaps;
    private static int[] difficultyScaleA;
    private static int[] attributeData;
    private static int[] difficultyBonus;

    // Loads the level's resources one step at a time.
    private static void loadStep(int step) {
        switch (step) {
            case 0:
                beginLoad("/10");
                difficultyScaleA = (int[]) AudioEngine.loadObject(0);
                attributeData = (int[]) AudioEngine.loadObject(1);
                difficultyBonus = (int[]) AudioEngine.loadObject(2);
                layoutGrid = (int[][]) AudioEngine.loadObject(3);
                // Turns each row into running totals.
                for (int i = 0; i < layoutGrid.length; i++) {
                    for (int j = 0; j < layoutGrid[i].length; j++) {
                        if (j > 0) {
                            layoutGrid[i][j] += layoutGrid[i][j - 1];
                        }
                    }
                }
                levelName = null;
                AudioEngine.flush();
                Actor.initArrays();
                Character.resetCellTables();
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
                hudSprites[1] = loadSprite(levelThemes[currentBank], false);
                Sprite sprite = hudSprites[1];
                int frame = frameIndices[currentBank] - 1;
                clearSprite(sprite, frame);
                hudSprites[1].setPalette(frame);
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
                    frameCounter = (baseX >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(baseX >> 1));
                    frameTicks = (baseY >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(baseY >> 1));
                    Animator.define(1, AudioEngine.loadBytes(0), AudioEngine.loadBytes(1), AudioEngine.loadBytes(2), hudSprites[1], 1, 16, 0, 0);
                    Animator.setPosition(1, 0, 0);
                    int width = Animator.getTileWidth(1);
                    int height = Animator.getTileHeight(1);
                    Animator.define(2, AudioEngine.loadBytes(3), AudioEngine.loadBytes(4), null, hudSprites[2], -1, 16, 0, 0);
                    mapWidth = Animator.getTileWidth(2);
                    mapHeight = Animator.getTileHeight(2);
                    // The viewport flag is cleared while setViewport runs and set again only if it
                    // returns without throwing.
                    Character.moveClear = false;
                    Character.initialize(width, height, 16, 16);
                    Character.moveClear = true;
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
                entries = new Actor[slotCount];
                entryHandlers = new Actor[slotCount];
                rawData = data;
                // Records each entry's start offset and skips over its instruction data.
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
                                // Skips the instruction's argument bytes, by opcode.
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
                Actor.loadFrame(command - 7);
                return;
            case 42:
                levelName = null;
                AudioEngine.flush();
                beginLoad("/8");
                Actor.loadTile(command - 42);
                return;
            case 48:
                levelName = null;
                AudioEngine.flush();
                return;
            case 54:
                Actor.prepareAll();
                if (Actor.icons[3] != null) {
                    (highlightLayer = new Animator(Actor.icons[3], 0, 0)).setAnimation(18, -1);
                    (cursorLayer = new Animator(Actor.icons[3], 0, 0)).setAnimation(11, -1);
                }
                onStageLoaded();
                return;
            case 55:
                try {
                    String path = "/2";
                    AudioEngine.loadAudio("/2", 1, 2 + currentBank);
                } catch (Exception exception) {}
                screenFadeState = -1;
                animX = 4;
                animY = 5;
                movingCount = 0;
                // Final load step: audio track chosen by bank (2 + currentBank), then the game
                // enters state 0.
                changeState(0);
                return;
            default:
                if (command > 7 && command < 42) {
                    Actor.loadFrame(command - 7);
                    return;
                }
                if (command > 42 && command < 48) {
                    Actor.loadTile(command - 42);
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
            for (int i = 0; i < sprite.paletteCount; i++) {
                replaceColor(sprite, i, 15211552, 0);
                replaceColor(sprite, i, 9897735, 0);
                replaceColor(sprite, i, 11163946, 0);
                replaceColor(sprite, i, 7997954, 0);
            }
        }
        if (flag) clearSprite(sprite, -1);
        else sprite.setAlpha(scrollStep);
        return sprite;
    }
    
    static void resetSprite(Sprite sprite) {
        clearSprite(sprite, -1);
    }
    
    static void clearSprite(Sprite sprite, int alpha) {
        // A non-negative argument resets just that frame; any negative value resets every frame.
        if (alpha >= 0) sprite.setFrame(alpha, 0, -1, -1);
        else for (int i = 0; i < sprite.paletteCount; i++) sprite.setFrame(i, 0, -1, -1);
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
        Character.moveClear = false;
        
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
        if (Actor.icons == null)
            Actor.icons = new Sprite[35];
        // Returns early once sprite 0 is present; sprite 3 is loaded only on a pass where sprite 0
        // was still missing.
        if (Actor.icons[0] != null && Actor.icons[0] != null)
            return;
        beginLoad("/7");
        if (Actor.icons[0] == null)
            Actor.icons[0] = loadSprite(0, false);
        if (Actor.icons[3] == null)
            Actor.icons[3] = loadSprite(3, false);
        levelName = null;
        AudioEngine.flush();
    }
    
    private static void releaseResources() {
        try {
            Actor.clearAll();
            Character.reset();
            Character.clearPools();
            Character.releaseBuffers();
            collisionBits = null;
            Character.entryBuffer = null;
            resetMaps();
            targetArrow = null;
            Character.resetFlags();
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
            entries = null;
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
        Actor.releaseArrays();
        Character.layerCache = null;
        mainLayer = null;
    }
    
    private static void releaseSprites() {
        if (hudSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (hudSprites[i] != null) {
                    hudSprites[i].release();
                    hudSprites[i] = null;
                }
                Animator.free(i);
            }
        }
        hudSprites = null;
        if (mapSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (mapSprites[i] != null) {
                    mapSprites[i].release();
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
        sprites[13].drawFrame(g, 0, 0, 0, 0);
        fonts[1].setPalette(1);
        fonts[1].drawString(g, getText(91), 200, 240, 33);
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
            fonts[0].setPalette(0);
            if (leftSoftKey != -1) {
                if (Input.isHeld(Layout.okKey)) sprites[12].drawFrame(AudioEngine.graphics, 45, 0, Layout.leftY, 0);
                else sprites[12].drawFrame(AudioEngine.graphics, 44, 0, Layout.leftY, 0);
                Input.drawKey(Layout.okKey, g, 45, 0, Layout.leftY, 0);
            }
            switch (rightSoftKey) {
            case -1:
                break;
            case 141:
                break;
            case 2:
                if (Input.isHeld(Layout.back)) sprites[12].drawFrame(AudioEngine.graphics, 30, Layout.midX, Layout.midY, 0);
                else sprites[12].drawFrame(AudioEngine.graphics, 29, Layout.midX, Layout.midY, 0);
                Input.drawKey(Layout.back, g, 30, Layout.midX, Layout.midY, 0);
                break;
            default:
                if (Input.isHeld(Layout.rightKey)) sprites[12].drawFrame(AudioEngine.graphics, 28, Layout.rightX, Layout.rightY, 0);
                else sprites[12].drawFrame(AudioEngine.graphics, 27, Layout.rightX, Layout.rightY, 0);
                Input.drawKey(Layout.rightKey, g, 27, Layout.rightX, Layout.rightY, 0);
                break;
            }
        }
    }
    
    private static void startText(String str) {
        menuMode = 0;
        menuAction = -1;
        currentTitle = str;
        currentText = fonts[0].wrapText(currentTitle, 190);
        fonts[0].measure(currentText);
        countdown = Sprite.textHeight();
        inMenu = true;
        paletteA = Layout.KEY_LEFT;
        downKeys = Layout.KEY_RIGHT;
        Input.reset();
    }
    
    private static void startItem(int index, int param, boolean option) {
        menuMode = 1;
        hasOption = option;
        menuAction = index;
        currentTitle = getText(index);
        menuFocus = param;
        defaultFocus = param;
        currentTitle = encodeSpaces(currentTitle);
        currentText = fonts[0].wrapText(currentTitle, 190);
        fonts[0].measure(currentText);
        countdown = Sprite.textHeight();
        inMenu = true;
        paletteA = Layout.KEY_LEFT;
        downKeys = Layout.KEY_RIGHT;
        Input.reset();
        Input.block(6);
    }
    
    private static boolean isTextReady() {
        return inMenu || backPressed;
    }
    
    private static void setItems(int selectedId, int[] items, int maxVisible) {
        listItemCount = items.length;
        for (int i = 0; i < listItemCount; i++) itemList[i] = items[i];
        int offset = selectedId;
        menuScroll = 0;
        // The visible row count is fixed at 3.
        visibleCount = 3;
        // A negative selectedId starts at the top; an index past the item count also resets to 0.
        if ((cursorIndex = offset < 0 ? 0 : chunkIds[offset]) > listItemCount)
            cursorIndex = 0;
        // Scroll so the cursor sits on the last visible row when it starts below the first three.
        if (cursorIndex > visibleCount - 1)
            menuScroll = cursorIndex - (visibleCount - 1);
    }
    
    private static void removeItem(int itemId, boolean flag) {
        boolean found = false;
        for (int i = 0; i < listItemCount; i++) {
            if (itemList[i] == itemId) {
                // The top bit marks an item as disabled; menu navigation skips over marked items.
                itemList[i] |= 0x80000000;
                if (flag) found = true;
            }
            // Once found, later items shift left one place; this reads one past listItemCount, so the
            // list array needs a spare slot.
            if (found) itemList[i] = itemList[i + 1];
        }
        if (found) {
            listItemCount--;
            if (cursorIndex >= listItemCount) cursorIndex = 0;
            if (cursorIndex > visibleCount - 1) menuScroll = cursorIndex - (visibleCount - 1);
        }
    }
    
    private static void replaceItemValue(int target, int dai) {
        for (int i = 0; i < listItemCount; i++) {
            // Only the first item equal to 29 is replaced.
            if (itemList[i] == 29) {
                itemList[i] = dai;
                break;
            }
        }
    }
    
    private static void updateMenu() {
        int count = AudioEngine.min(listItemCount, visibleCount);
        // On screen 15 with lastPosY below 1 only the first two rows respond to taps.
        if (currentScreen == 15 && lastPosY < 1)
            count = 2;
        for (int i = 0; i < count; i++) {
            if (Input.isPressed(i))
                cursorIndex = menuScroll + i;
        }
        if (listItemCount > 3 && Input.wasPressed(chunkSlots[0])) {
            playSound(0, 0x15, false);
            if (--cursorIndex < 0) {
                cursorIndex = listItemCount - 1;
                // Wrapping up to the last item scrolls so the final page is full, clamped at 0 for
                // short lists.
                menuScroll = AudioEngine.max(0, listItemCount - visibleCount);
            }
            // Only one disabled item is skipped per move; two in a row can leave the cursor on a
            // disabled entry.
            if ((itemList[cursorIndex] & 0x80000000) == 0x80000000)
                cursorIndex--;
            if (cursorIndex < menuScroll)
                menuScroll--;
            // Stepping back over a disabled first item can go below 0, so wrap again.
            if (cursorIndex < 0) {
                cursorIndex = listItemCount - 1;
                menuScroll = AudioEngine.max(0, listItemCount - visibleCount);
            }
        } else if (listItemCount > 3 && Input.wasPressed(chunkSlots[1])) {
            playSound(0, 0x15, false);
            if (++cursorIndex == listItemCount) {
                cursorIndex = 0;
                menuScroll = 0;
            }
            if ((itemList[cursorIndex] & 0x80000000) == 0x80000000)
                cursorIndex++;
            if (cursorIndex > menuScroll + visibleCount - 1)
                menuScroll++;
            // Skipping a disabled last item can reach listItemCount, so wrap to the top.
            if (cursorIndex == listItemCount) {
                cursorIndex = 0;
                menuScroll = 0;
            }
        }
        int idx;
        // A polled row is ignored when that item is disabled; the row is counted from menuScroll.
        if ((idx = Input.pollIndex()) >= 0 && (itemList[idx + menuScroll] & 0x80000000) != 0x80000000)
            cursorIndex = idx + menuScroll;
        frameRendered = true;
    }

    private static int hudAlpha;
    private static int comboCount;

    static boolean paused;

    private static int bossAttack;
    private static boolean firstFrame;
    public static int animTick;

    static final int[] barBounds;
    private static int[] deltaBuf;
    private static byte[] saveBytes;
    private static boolean musicOn;
    private static ByteStream settingsStream;

    // Blink timing of the hint arrows.
    private static long lastBlink;
    private static boolean blinkOn;

    private static void drawSelectionList(Graphics graphics, int centerY)
    {
        // The operator precedence makes this (400 - width) >> 2, a quarter of the space left over
        // beside the frame-38 bar.
        int startX = 400 - sprites[12].frameWidth(38) >> 2;
        int spriteH = sprites[12].frameHeight(38);
        int spriteW = sprites[12].frameWidth(33);
        // The scroll arrows are drawn only when there are more items than fit; their hit boxes go
        // into chunkSlots for pointer tests.
        if (visibleCount < listItemCount)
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
            if (Input.isHeld(chunkSlots[0]))
            {
                sprites[12].drawFrame(AudioEngine.graphics, 34, startX, 143 - (spriteH >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.graphics, 33, startX, 143 - (spriteH >> 1), 0);
            }
            if (Input.isHeld(chunkSlots[1]))
            {
                sprites[12].drawFrame(AudioEngine.graphics, 32, 400 - startX, 143 - (spriteH >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.graphics, 31, 400 - startX, 143 - (spriteH >> 1), 0);
            }
        }
        int hitX = -1;
        int hitY = -1;
        // Rows are 50 px apart and centred on y = 143; with three rows the first sits at 143 - 50
        // = 93.
        int rowY = 143 - ((Math.min(listItemCount, visibleCount) - 1) * 50 >> 1);
        for (int row = 0; row < Math.min(listItemCount, visibleCount); row++)
        {
            int itemIndex;
            // The modulo wraps the scroll so the list loops; listItemCount must not be zero here.
            if ((itemIndex = (menuScroll + row) % listItemCount) >= 0)
            {
                // The top flag bit marks a disabled entry and the low 28 bits hold the item id, so
                // the flag is masked off before the name lookup.
                String label = getText(itemList[itemIndex] & 0xfffffff);
                fonts[0].measure(label.toUpperCase());
                int textW = Sprite.textWidth();
                int textH = Sprite.textHeight() + 3;
                if ((itemList[itemIndex] & 0x80000000) == 0x80000000)
                {
                    fonts[0].setPalette(3);
                    sprites[12].drawFrame(AudioEngine.graphics, 39, 200, rowY - 5 - (textH >> 1), 0);
                }
                else if (row + menuScroll == cursorIndex)
                {
                    fonts[0].setPalette(0);
                    sprites[12].drawFrame(AudioEngine.graphics, 38, 200, rowY - 5 - (textH >> 1), 0);
                    Input.drawCursor(graphics, 39, rowY - 5 - (textH >> 1), 0);
                }
                else
                {
                    fonts[0].setPalette(2);
                    sprites[12].drawFrame(AudioEngine.graphics, 39, 200, rowY - 5 - (textH >> 1), 0);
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

                // Text too long for the bar scrolls inside the clip area.
                if (scroll != 0 && textW > 378)
                {
                    AudioEngine.setClip(11, 0, 378, 240);
                    // The scroll offset is clamped between 0 and 358 - textW, so the text's end
                    // never moves past the clip's right side.
                    int clipX = AudioEngine.min(0, AudioEngine.max(358 - textW, lastChoice));
                    fonts[0].drawString(graphics, label.toUpperCase(), clipX + 21, rowY, 6);
                    AudioEngine.setClip(0, 0, 400, 240);
                    // The offset moves 40 px per second, with frameTime taken in 1/1024 s units.
                    lastChoice -= 40 * AudioEngine.frameDelta >> 10;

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
                ScreenEffects.drawAnchored(graphics, images[1], hitX - -83, hitY, 6);
            }
        }
    }

    private static void drawCompactList(Graphics graphics, int centerY)
    {
        drawFrame(graphics, 0, 60, 400, 120, 0, 0x94000000);
        if (visibleCount < listItemCount)
        {
            int startX = 400 - sprites[12].frameWidth(38) >> 2;
            // This reuses the arrow box sizes stored by drawSelectionList and only moves them
            // vertically, so that method must have run at least once before.
            chunkSlots[0][1] = chunkSlots[1][1] = 120 - (chunkSlots[0][3] >> 1);
            if (Input.isHeld(chunkSlots[0]))
            {
                sprites[12].drawFrame(AudioEngine.graphics, 34, startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.graphics, 33, startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            if (Input.isHeld(chunkSlots[1]))
            {
                sprites[12].drawFrame(AudioEngine.graphics, 32, 400 - startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
            else
            {
                sprites[12].drawFrame(AudioEngine.graphics, 31, 400 - startX, 120 - (chunkSlots[0][3] >> 1), 0);
            }
        }
        // The start is pulled up by 25 px per extra row, but the rows step down by 50, so the
        // block is not centred the same way as drawSelectionList.
        int rowY = 120 - (Math.min(listItemCount, visibleCount) - 1) * 25;
        for (int row = 0; row < Math.min(listItemCount, visibleCount); row++)
        {
            int itemIndex;
            if ((itemIndex = (menuScroll + row) % listItemCount) >= 0)
            {
                String label = getText(itemList[itemIndex] & 0xfffffff);
                fonts[0].measure(label.toUpperCase());
                if (row + menuScroll == cursorIndex)
                {
                    fonts[0].setPalette(1);
                    sprites[12].drawFrame(AudioEngine.graphics, 38, 200, rowY - 16, 0);
                    Input.drawCursor(graphics, 39, rowY - 16, 0);
                }
                else
                {
                    fonts[0].setPalette(2);
                    sprites[12].drawFrame(AudioEngine.graphics, 39, 200, rowY - 16, 0);
                }
                fonts[0].drawString(graphics, label.toUpperCase(), 200, rowY, 3);
            }
            rowY += 50;
        }
    }

    // Key listening.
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
            case 4:
                // Fire: the FIRE key or keypad 5, as the player's own fire check reads them.
                return AudioEngine.isKeyDown(5) || AudioEngine.isKeyDown(11);
        }
    }

    // Approximate length of a vector.
    public static int distance(int dx, int dy)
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
        if ((n6 = distance(x1 - x2, y1 - y2)) < radius)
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
        if ((len = distance(v[0], v[1])) < 4)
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

    public static int directionTo(int x1, int y1, int x2, int y2)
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
        int d1 = dotScaled(Character.directions[2], delta);
        int d2 = dotScaled(Character.directions[4], delta);
        int d3 = dotScaled(Character.directions[6], delta);
        int d4 = dotScaled(Character.directions[0], delta);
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
        return distance(v[0], v[1]);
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
     * The angle of v, including which direction it belongs to.
     */
    public static final int headingOf(int[] v)
    {
        return directionOf(v, Character.referencePoint);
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

    // Swept collision test: returns the time of the hit, or -1 when the boxes do not meet.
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
                    sprite = kind == 7 ? Actor.tiles[0] : Actor.icons[kind];
                    break;
                case 1:
                    sprite = sprites[kind];
                    break;
                case 2:
                    sprite = Actor.tiles[kind];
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
        return value * AudioEngine.cos(frame) / AudioEngine.unit;
    }

    static int scaleByHeight(int value, int frame)
    {
        return value * AudioEngine.sin(frame) / AudioEngine.unit;
    }

    private static void writeShort(byte[] buf, int pos, short value)
    {
        buf[pos++] = (byte) value;
        buf[pos] = (byte) (value >> 8);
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
        if (state == 0 && AudioEngine.lastKey() != -1 || state > 0 && AudioEngine.isKeyDown(state))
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

    private static void beginLoad(String name)
    {
        levelName = name;
        AudioEngine.open(name);
    }

    static void initLayout()
    {
        levelName = null;
        AudioEngine.flush();
    }

    static void setBossAttack(int attack)
    {
        savedPlayerEnergy = 30;
        bossAttack = attack;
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
        // Sets the stream position to the requested offset, then reads or writes one byte and
        // advances.
        settingsStream.pos = pos;
        return settingsStream.data[settingsStream.pos++];
    }

    private static void writeSaveByte(int pos, byte value)
    {
        settingsStream.pos = pos;
        settingsStream.data[settingsStream.pos++] = value;
    }

    private static void saveSettings()
    {
        if (saveBytes == null)
        {
            saveBytes = new byte[16];
        }
        // Byte layout: 1 music, 6 difficulty, 7 lastPosY, 13 bank, 14 resume. Other bytes keep the
        // values already held in saveBytes.
        settingsStream = new ByteStream(saveBytes);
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
            settingsStream = new ByteStream(saveBytes);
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

    public static void drawText(int font, int style, String text, int x, int y, int anchor)
    {
        fonts[font].setPalette(style);
        fonts[font].drawString(AudioEngine.graphics, text, x, y, anchor);
    }

    public static void shakeScreen(int hudValue, int timer)
    {
        // A new combo is ignored while one is still timing; forceShake replaces it regardless.
        if (keyTimer <= 0)
        {
            keyTimer = timer;
            hudAlpha = hudValue;
            comboCount = AudioEngine.random(0, 4);
        }
    }

    public static void forceShake(int hudValue, int timer)
    {
        keyTimer = timer;
        hudAlpha = hudValue;
        comboCount = AudioEngine.random(0, 4);
        if (hudAlpha > 1 && !Character.effectsDisabled )
        {
            ScreenEffects.start(ScreenEffects.sequences.length - 1);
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
    	        if ((actor = Actor.findById(code)) != null)
	            {
		            entries[index] = actor;
		            actor.mode = 3;
		            actor.onEvent(22, -1, -1);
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

  // constants
  static final int ENTRY_ACTIVE = 2; // screen id after entry starts

  static final int MAX_ENTRIES = 128; // maximum world entry tracking slots

  /** keys of recently visited entries. */
  private static short[] recentKeys;

  private static boolean exitRequested;

  /** whether entry was previously visited. */
  private static boolean found;

  private static void clearSlot(int slot) {
    slotLoaded[slot] = false;
    Actor e = entries[slot];
    if (e != null) e.onEvent(23, -1, -1);
    entries[slot] = null;
    entryHandlers[slot] = null;
  }

  private static void resetSlots() {
    // Only an active entry is released first, so its handler slots are cleared before the full
    // sweep.
    if (screenId == ENTRY_ACTIVE) release();
    for (int i = 0; i < slotCount; i++) clearSlot(i);
  }

  /** switch to entry with world key "c" */
  static boolean selectEntry(int c) {
    if (playerSprite != null && !isFirstWorld()) {
      playerSprite.stopMoving();
    }

    int slot;
    int chunk = -1;
    for (int i = 0; i < chunkCount; i++) {
      if (chunkKeys[i] == c) {
        chunk = i;
        break;
      }
    }
    // An unknown key changes nothing: mode, flags and slots stay as they were.
    if (chunk == -1) return false;

    changeState(2);
    exitRequested = false;

    // look for entry in recent keys
    int roomId = (currentBank << 8) + chunk + 1;

    found = false;
    // The scan stops at the first zero slot, so recent keys must stay packed at the front with no
    // gaps.
    for (int i = 0; i < MAX_ENTRIES && recentKeys[i] != 0 && !found; i++) {
      if ((roomId == recentKeys[i])) found = true;
    }

    if (!found) { // not recent, add to end of list
      int i;
      for (i = 0; i < MAX_ENTRIES; i++) {
        if (recentKeys[i] == 0) break;
      }

      // When all MAX_ENTRIES slots are filled the key is not recorded and the entry is treated as
      // unseen on every visit.
      if (i < MAX_ENTRIES) // append to recent entries
      recentKeys[i] = (short) roomId;
    }

    scriptBusy = true;
    Character.doNotMove = false;
    Character.paused = false;

    // Slots are laid out chunk after chunk, so a chunk's start is the sum of the lengths before
    // it; lengths 4, 2, 5 put chunk 2 at slots 6..10.
    int start = 0; // slot range: chunk → start..start+len-1
    for (int i = 0; i < chunk; i++) start += chunkLengths[i];
    pendingStart = start;
    pendingCount = chunkLengths[chunk];

    // load the entry's slots
    for (slot = 0; slot < pendingCount; slot++) initEntry(pendingStart + slot, false);
    return true;
  }

  static void refreshEntry(int world, boolean seen) {
    int chunk = -1;
    for (int i = 0; i < chunkCount; i++) {
      if (chunkKeys[i] == world) {
        chunk = i;
        break;
      }
    }

    if (chunk == -1) return;

    // reload the slots of the matching chunk
    int slot, start = 0;
    for (int i = 0; i < chunk; i++) start += chunkLengths[i];
    for (slot = 0; slot < chunkLengths[chunk]; slot++) initEntry(start + slot, seen);
  }

  /** leaves the current entry and frees its slots */
  private static void release() {
    scriptBusy = false;

    // free the slots of the current entry
    for (int j = 0; j < pendingCount; j++) clearSlot(pendingStart + j);
    cursor.onEvent(23, -1, -1);
    changeState(0);
    ScreenEffects.setDirection(1);
  }

    private static Actor[] entries;
    private static int cameraX;
    private static int cameraY;
    private static int moveX;
    private static int moveY;
    static int dialogState;
    private static String dialogText;
    private static int dialogW;
    private static Animator activeSprite;
    private static int lockState;
    private static int cursorOffsetX;
    private static int boxX;
    private static int tooltipX;
    private static int tooltipTimer;

    // Advances script track "index" by one tick: runs its commands once the
    // scheduled tick is reached, otherwise steps the running interpolation.
    private static boolean stepScript(int index) {
        // A track whose cursor is -1 has run past its last command block; it reports finished
        // without touching its tick counter.
        if (entryY[index] == -1) {
            return true;
        }
        // The tick counter is bumped before the compare, so a block scheduled for tick N fires on
        // the Nth call after the counter was zeroed.
        entryValues[index]++;
        // Every block starts with a little-endian 16-bit tick; read as a short, so values above
        // 32767 come out negative and can never equal the counter.
        short targetTick =
            (short) (
                (rawData[entryY[index] + 1] & 255) << 8
                | rawData[entryY[index]] & 255
            );
        // Only an exact match fires the block. If the counter has already passed the scheduled
        // tick, the block is never run and the track only keeps interpolating.
        if (entryValues[index] == targetTick) {
            int pos = entryY[index] + 2;
            // Layout after the tick: one unsigned count byte, then that many commands, each an
            // opcode byte followed by its operands. Every case must advance pos by exactly its
            // operand size, or all later commands and the next block are misread.
            int commandCount = rawData[pos++] & 255;

            for (int n = 0; n < commandCount; n++) {
                switch (rawData[pos++] & 255) {
                    case 11: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Signed 16-bit values are scaled to fixed point by magnitude and the sign
                        // is put back afterwards, so toFixed only ever sees a non-negative
                        // argument. For example, -5 becomes -1 * toFixed(5).
                        moveX =
                            (first < 0 ? -1 : 1)
                            * toFixed(Math.abs(first));
                        moveY =
                            (second < 0 ? -1 : 1)
                            * toFixed(Math.abs(second));
                        break;
                    }

                    case 12: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Same as opcode 11, but the coordinates are taken relative to the centre
                        // of the base area. With baseX 240 and a raw value of 100, offsetX is 100
                        // - 120 = -20.
                        int offsetX =
                            first - baseX / 2;
                        int offsetY =
                            second - baseY / 2;
                        moveX =
                            (offsetX < 0 ? -1 : 1)
                            * toFixed(Math.abs(offsetX));
                        moveY =
                            (offsetY < 0 ? -1 : 1)
                            * toFixed(Math.abs(offsetY));
                        break;
                    }

                    // The one-byte operand is skipped without being used.
                    case 13:
                        pos++;
                        break;

                    case 14:
                        // The camera goal is taken from the player's facing value. It then
                        // overwrites the move target directly, so the change happens at once with
                        // no easing.
                        placeCamera(playerSprite.extra);
                        moveX = cameraX;
                        moveY = cameraY;
                        break;

                    case 21: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Entry moves are skipped while the entry is missing or canBePushed
                        // reports true, but the operands are still consumed so that parsing stays
                        // aligned.
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            entries[index]
                                .moveTo(
                                    (first < 0 ? -1 : 1)
                                    * toFixed(Math.abs(first)),
                                    (second < 0 ? -1 : 1)
                                    * toFixed(Math.abs(second))
                                );
                        }
                        break;
                    }

                    case 22: {
                        // Unlike the other 16-bit operands, this one is read unsigned, giving a
                        // range of 0 to 65535.
                        int value =
                            (rawData[pos + 1] & 255) << 8 | rawData[pos] & 255;
                        pos += 2;
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            entries[index].place(value, -1);
                        }
                        break;
                    }

                    case 23: {
                        // Flag words are four bytes, little-endian. Bit 23 (8388608) is treated as
                        // a "dead" marker rather than as an ordinary flag.
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if (entries[index] != null) {
                            // Here the dead bit is set in addition to passing the whole word to
                            // addFlags, bit 23 included. Opcodes 43 and 44 behave differently.
                            if ((flags & 8388608) != 0) {
                                entries[index].dead = true;
                            }

                            entries[index].setFlag(flags);
                        }
                        break;
                    }

                    case 24: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if (entries[index] != null) {
                            if ((flags & 8388608) != 0) {
                                entries[index].dead = false;
                            }

                            entries[index].clearFlag(flags);
                        }
                        break;
                    }

                    // Opcode 31 carries two 16-bit operands and opcode 32 carries one. Both are
                    // skipped only to keep the stream aligned.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;

                    case 32:
                        pos += 2;
                        break;

                    case 34: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Unused trailing arguments of triggerAction and triggerEvent are padded
                        // with -1.
                        sendCommand(first, second, -1, -1);
                        break;
                    }

                    case 35: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        sendCommand(first, second, third, -1);
                        break;
                    }

                    case 36: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short fourth =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        sendCommand(
                            first,
                            second,
                            third,
                            fourth
                        );
                        break;
                    }

                    case 37: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(first, -1, -1, -1, -1);
                        break;
                    }

                    case 38: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(first, second, -1, -1, -1);
                        break;
                    }

                    case 39: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(first, second, third, -1, -1);
                        break;
                    }

                    case 41: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Handler opcodes 41 to 44 dereference entryHandlers[index] with no null
                        // check, so any track that uses them needs a handler in that slot.
                        entryHandlers[index]
                            .moveTo(
                                (first < 0 ? -1 : 1)
                                * toFixed(Math.abs(first)),
                                (second < 0 ? -1 : 1)
                                * toFixed(Math.abs(second))
                            );
                        break;
                    }

                    case 42: {
                        // Unlike opcode 22, this placement value is a single unsigned byte.
                        int value = rawData[pos++] & 255;
                        entryHandlers[index].place(value, -1);
                        break;
                    }

                    case 43: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        // For handlers, the dead bit and the flags are either-or. A word with bit
                        // 23 only sets dead and never reaches addFlags; opcode 44 behaves the same
                        // way with clearFlags.
                        if ((flags & 8388608) != 0) {
                            entryHandlers[index].dead = true;
                        } else {
                            entryHandlers[index].setFlag(flags);
                        }
                        break;
                    }

                    case 44: {
                        int flags =
                            (rawData[pos + 3] & 255) << 24
                            | (rawData[pos + 2] & 255) << 16
                            | (rawData[pos + 1] & 255) << 8
                            | rawData[pos] & 255;
                        pos += 4;
                        if ((flags & 8388608) != 0) {
                            entryHandlers[index].dead = false;
                        } else {
                            entryHandlers[index].clearFlag(flags);
                        }
                        break;
                    }

                    case 50: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // Opcodes 50 to 80 forward their operands to fixed event codes. Keep each
                        // opcode paired with its event code, and keep the operand count equal to
                        // the number of bytes read.
                        dispatchCommand(100, first, second, -1, -1);
                        break;
                    }

                    case 62: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(113, first, -1, -1, -1);
                        break;
                    }

                    case 63: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short fourth =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(first, second, third, fourth, -1);
                        break;
                    }

                    case 65: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(117, first, -1, -1, -1);
                        break;
                    }

                    case 68: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(122, first, second, -1, -1);
                        break;
                    }

                    case 73: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(130, first, second, -1, -1);
                        break;
                    }

                    case 75: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(132, first, second, -1, -1);
                        break;
                    }

                    case 76: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(133, first, second, -1, -1);
                        break;
                    }

                    case 77: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(134, first, second, -1, -1);
                        break;
                    }

                    case 78: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        short third =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(135, first, second, third, -1);
                        break;
                    }

                    case 79: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(136, first, second, -1, -1);
                        break;
                    }

                    case 80: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        dispatchCommand(138, first, second, -1, -1);
                        break;
                    }

                    case 87: {
                        // Only mode 0 does anything. Any other mode byte is consumed and ignored.
                        byte mode = rawData[pos++];
                        if (mode == 0) {
                            ScreenEffects.flash(0, 100, 1, 4);
                            shakeScreen(5, 10);
                        }
                        break;
                    }

                    case 88: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        short second =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        storeSaved(
                            (first < 0 ? -1 : 1)
                            * toFixed(Math.abs(first)),
                            (second < 0 ? -1 : 1)
                            * toFixed(Math.abs(second))
                        );
                        break;
                    }

                    case 89: {
                        // This dialog record has a fixed layout: three skipped shorts, a text id,
                        // one skipped byte, a style byte, a speaker byte, a speaker argument, one
                        // skipped byte, a tooltip flag byte, an actor id, and a side byte. That
                        // comes to 17 bytes, all of which must be consumed.
                        pos += 2;
                        pos += 2;
                        pos += 2;
                        short textId =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        pos++;
                        byte style = rawData[pos++];
                        // The dialog is opened before the tooltip check below, so that check reads
                        // dialogState and dialogText as they stand after showDialog and
                        // setDialogSpeaker have run.
                        showDialog(-1, textId, -1, 210, -1, style, 33);
                        setAnimMode(-1);
                        byte speaker = rawData[pos++];
                        short speakerArg =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        pos++;
                        setTimer(speaker, speakerArg, true);
                        // The flag byte is always consumed. The tooltip timer restarts only when
                        // the flag is 1 and the dialog state is not 1 with text present.
                        if (rawData[pos++] == 1) {
                            if (dialogState != 1 && dialogText != null) {
                                tooltipTimer = 30;
                                tooltipX = 0;
                                visibleChars = 0;
                            }
                        }
                        short actorId =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        byte side = rawData[pos++];
                        Actor actor;
                        // An actor id of zero or less means no portrait. In that case activeSprite
                        // and the layout are left unchanged.
                        if ((actor = actorId <= 0 ? null : Actor.findById(actorId)) != null) {
                            Animator sprite = actor.animator;
                            // For these two frame states, and for type 6, the shared cursorMarker
                            // animator stands in for the actor's own sprite, so the portrait is
                            // drawn from the marker.
                            if (actor.frameState == 2 && actor.frameId == 0
                                || actor.frameState == 0 && actor.frameId == 7) {
                                cursorMarker.setAnimation(Actor.isFlagged(actor) ? 3 : 2, -1);
                                sprite = cursorMarker;
                            } else if (actor.type == 6) {
                                cursorMarker.setAnimation(6, -1);
                                sprite = cursorMarker;
                            }
                            activeSprite = sprite;
                            lockState = side;
                            if (activeSprite != null) {
                                // bit 0 mirrors the portrait depending on its side
                                if (lockState == 0) {
                                    activeSprite.flags &= ~1;
                                } else {
                                    activeSprite.flags |= 1;
                                }
                                // Side 0 puts the cursor at x 16 and the box at x 32. For any
                                // other side the cursor sits 16 pixels inside the right edge of
                                // the dialog, and boxX keeps its earlier value.
                                cursorOffsetX = dialogW - 16;
                                if (lockState == 0) {
                                    cursorOffsetX = 16;
                                    boxX = 32;
                                }
                                layoutDialog();
                            }
                        }
                        break;
                    }

                    case 90:
                        dispatchCommand(175, -1, -1, -1, -1);
                        break;

                    case 91: {
                        byte mode = rawData[pos++];
                        // Any positive mode byte selects mode 1. Zero and negative values select
                        // mode 0.
                        if (mode > 0) {
                            Character.selectColumn(1);
                        } else {
                            Character.selectColumn(0);
                        }
                        // bossSprite is placed on the mode's frame every time, so this opcode
                        // needs bossSprite to be non-null.
                        bossSprite
                            .place(Character.getUnitId(2), -1);
                        break;
                    }

                    case 100: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        byte second = rawData[pos++];
                        // Opcodes 100 and 101 use entries[index] with no null check, unlike
                        // opcodes 21 to 24.
                        entries[index].setDirection(first, second, true);
                        break;
                    }

                    case 101: {
                        byte depth = rawData[pos++];
                        entries[index].depth = depth + 10;
                        break;
                    }

                    case 102: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos += 2;
                        // The operand is consumed even when a resume suppresses the event, which
                        // keeps later commands aligned.
                        if (!isResume) {
                            dispatchCommand(169, first, -1, -1, -1);
                        }
                        break;
                    }

                    case 103:
                        setPaused(
                            (rawData[pos++])
                            > 0);
                        break;

                    case 104: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(172, first, -1, -1, -1);
                        break;
                    }

                    case 105: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(173, first, -1, -1, -1);
                        break;
                    }

                    case 106: {
                        short first =
                            (short) (
                                (rawData[pos + 1] & 255) << 8
                                | rawData[pos] & 255
                            );
                        pos +=
                            2;
                        dispatchCommand(174, first, -1, -1, -1);
                        break;
                    }

                    // An unknown opcode consumes no operands. Any operand bytes it has will then
                    // be read as the next opcode.
                    default:
                        break;
                }
            }

            // The old steps are cleared first, so a following block that matches no interpolation
            // case leaves the target standing still.
            deltaX[index] = 0;
            deltaY[index] = 0;
            // entryX remembers where the block that just ran began.
            entryX[index] =
                entryY[index];
            // entryWidths[index] is the end offset of this track. Reaching it marks the track
            // finished, and the next call returns true.
            if (pos >= entryWidths[index]) {
                entryY[index] = -1;
            } else {
                entryY[index] = pos;
                int currentTick = entryValues[index];
                // Looking ahead: pos+2 holds the next block's command count and pos+3 its first
                // opcode. Only that first command is examined to decide whether to interpolate.
                short nextTick =
                    (short) (
                        (rawData[pos + 1] & 255) << 8
                        | rawData[pos] & 255
                    );
                // the next command block's first command gives the target to interpolate towards
                switch (entryTypes[index]) {
                    case 1:
                        if (rawData[pos + 3] == 11) {
                            int targetX =
                                ((short) (
                                    (rawData[pos + 4 + 1] & 255) << 8
                                    | rawData[pos + 4] & 255
                                )
                                < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(
                                            (short) (
                                                (rawData[
                                                            pos + 4 + 1
                                                        ]
                                                    & 255)
                                                << 8
                                                | rawData[pos + 4]
                                                & 255
                                            )
                                        )
                                );
                            int targetY =
                                ((short) (
                                    (rawData[pos + 6 + 1] & 255) << 8
                                    | rawData[pos + 6] & 255
                                )
                                < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(
                                            (short) (
                                                (rawData[
                                                            pos + 6 + 1
                                                        ]
                                                    & 255)
                                                << 8
                                                | rawData[pos + 6]
                                                & 255
                                            )
                                        )
                                );
                            // The per-tick step is the remaining distance divided by the number of
                            // ticks until the next block. For example, moving 40 units over 8
                            // ticks gives a step of 5 in fixed point. Equal ticks would divide by
                            // a fixed-point zero.
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        } else if (rawData[pos + 3] == 12) {
                            // This mirrors opcode 12: the target is centre-relative, and the sign
                            // is split off before toFixed.
                            int targetX =
                                ((short) (
                                        ((rawData[pos + 4 + 1]) & 255) << 8
                                        | rawData[pos + 4]
                                        & 255
                                    )
                                    - baseX / 2
                                    < 0
                                    ? -1
                                    : 1)
                                * toFixed(Math.abs(((short) (
                                                    ((rawData[pos + 4 + 1]) & 255) << 8
                                                    | ((rawData[pos + 4]) & 255)))
                                            - baseX / 2));
                            int targetY =
                                (((short) (
                                            ((rawData[pos + 6 + 1]) & 255) << 8
                                            | ((rawData[pos + 6] & 255)))
                                        - baseY / 2
                                        < 0
                                        ? -1
                                        : 1) * toFixed(Math.abs(
                                                (((short) (
                                                            ((rawData[
                                                                        pos + 6 + 1
                                                                    ])
                                                                & 255)
                                                            << 8
                                                            | ((rawData[pos + 6])
                                                            & 255)))
                                                    - baseY / 2))));
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        } else if (rawData[pos + 3] == 14) {
                            // Note the side effect: this lookahead calls computeCameraTarget and
                            // overwrites cameraX and cameraY one block early.
                            placeCamera(
                                playerSprite.extra
                            );
                            int targetX = cameraX;
                            int targetY = cameraY;
                            deltaX[index] =
                                divFixed(
                                    targetX - moveX,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    targetY - moveY,
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        }
                        break;

                    case 2:
                        if (entries[index] != null && !canBePushed(entries[index])) {
                            if (rawData[pos + 3] == 21) {
                                int targetX =
                                    ((short) (
                                        (rawData[pos + 4 + 1] & 255) << 8
                                        | rawData[pos + 4] & 255
                                    )
                                    < 0
                                        ? -1
                                        : 1)
                                    * toFixed(Math.abs(
                                                (short) (
                                                    (rawData[
                                                                pos + 4 + 1
                                                            ]
                                                        & 255)
                                                    << 8
                                                    | rawData[pos + 4]
                                                    & 255
                                                )
                                            )
                                    );
                                int targetY =
                                    ((short) (
                                        (rawData[pos + 6 + 1] & 255) << 8
                                        | rawData[pos + 6] & 255
                                    )
                                    < 0
                                        ? -1
                                        : 1)
                                    * toFixed(Math.abs(
                                                (short) (
                                                    (rawData[
                                                                pos + 6 + 1
                                                            ]
                                                        & 255)
                                                    << 8
                                                    | rawData[pos + 6]
                                                    & 255
                                                )
                                            )
                                    );
                                // Entry motion interpolates from the entry's current position
                                // rather than from a stored target, so drift left over from
                                // earlier ticks is absorbed.
                                deltaX[index] =
                                    divFixed(
                                        subtract(
                                            targetX,
                                            ((Actor) entries[index])
                                                .x
                                        ),
                                        (nextTick - currentTick < 0 ? -1 : 1)
                                        * toFixed(Math.abs(nextTick - currentTick))
                                    );
                                deltaY[index] =
                                    divFixed(
                                        subtract(
                                            targetY,
                                            ((Actor) entries[index])
                                                .y
                                        ),
                                        (nextTick - currentTick < 0 ? -1 : 1)
                                        * toFixed(Math.abs(nextTick - currentTick))
                                    );
                                // A character also turns to face its target. Types 5 and 6 facing
                                // directions 5 to 10 switch to animation 5; everything else keeps
                                // its current animation.
                                if (Actor.isBlockedActor(entries[index])) {
                                    ((Actor) (
                                                (Character) entries[index]
                                            ))
                                        .extra =
                                        directionTo(
                                            targetX,
                                            targetY,
                                            ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ])
                                                )
                                                .x,
                                            ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ])
                                                )
                                                .y
                                        );
                                    int animation = -1;
                                    if (((Actor) (
                                                (Character) entries[
                                                    index
                                                ])
                                            )
                                            .type
                                        == 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            >= 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            <= 10) {
                                        animation = 5;
                                    } else if (((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .type
                                        == 6
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            >= 5
                                        && ((Actor) (
                                                    (Character) entries[
                                                        index
                                                    ]
                                                )
                                            )
                                            .direction
                                            <= 10) {
                                        animation = 5;
                                    }

                                    if (animation > -1) {
                                        ((Character) entries[index]).placeFacing(animation, -1);
                                    }
                                }
                            }
                        }
                        break;

                    case 3:
                        // Handler tracks interpolate only when the next block starts with opcode
                        // 41, which is the same operand layout as opcode 21.
                        if (rawData[pos + 3] == 41) {
                            short rawX =
                                (short) (
                                    (rawData[pos + 4 + 1] & 255) << 8
                                    | rawData[pos + 4] & 255
                                );
                            short rawY =
                                (short) (
                                    (rawData[pos + 6 + 1] & 255) << 8
                                    | rawData[pos + 6] & 255
                                );
                            deltaX[index] =
                                divFixed(
                                    subtract(
                                        (rawX < 0 ? -1 : 1)
                                        * toFixed(Math.abs(rawX)),
                                        ((Actor) entryHandlers[index])
                                            .x
                                    ),
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                            deltaY[index] =
                                divFixed(
                                    subtract(
                                        (rawY < 0 ? -1 : 1)
                                        * toFixed(Math.abs(rawY)),
                                        ((Actor) entryHandlers[index])
                                            .y
                                    ),
                                    (nextTick - currentTick < 0 ? -1 : 1)
                                    * toFixed(Math.abs(nextTick - currentTick))
                                );
                        }
                        break;

                    default:
                        break;
                }
            }
        } else if ((entrySubtypes[index] & 1)
            != 0) {
            switch (entryTypes[index]) {
                case 1:
                    // Type 1 tracks drive the move target, type 2 tracks drive entries[index], and
                    // type 3 tracks drive entryHandlers[index]. Each adds its per-tick step.
                    moveX +=
                        deltaX[index];
                    moveY +=
                        deltaY[index];
                    break;

                case 2:
                    // Entries are moved only while they exist and canBePushed reports false, which
                    // matches the check used when the steps were computed.
                    if (entries[index] != null && !canBePushed(entries[index])) {
                        // The x coordinate is applied through release() and the y coordinate
                        // through setY().
                        entries[index]
                            .setX(
                                entries[index].x
                                + deltaX[index]
                            );
                        entries[index]
                            .setY(
                                entries[index].y
                                + deltaY[index]
                            );
                    }
                    break;

                case 3:
                    entryHandlers[index]
                        .setX(
                            entryHandlers[index].x
                            + deltaX[index]
                        );
                    entryHandlers[index]
                        .setY(
                            entryHandlers[index].y
                            + deltaY[index]
                        );
                    break;

                default:
                    break;
            }
        }

        // Returns false while the track is still running, including on the tick where its final
        // block fires.
        return false;
    }

    public static boolean dirty;
    private static int bossTimer;
    public static boolean fastMode = false;
    public static int movingCount = 0;
    /** Id of the current player (Character.makeCurrent); its update counts the hit grace mode down. */
    public static int coinCount = 0;
    public static int scriptParam = 0;
    // tweakables
    static boolean scriptBusy;
    private static int cameraFacing;
    private static int pendingCount;
    private static int pendingStart;
    private static boolean messageSuppressed;
    static int turnCounter;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    private static boolean hasExtras;
    private static int[] snapshotPos;
    private static int[] snapshotOffset;
    private static boolean[][] savedFlags;
    private static int savedArg;
    private static boolean savedHasLock;
    private static int savedFadeState;
    private static int savedFadeLevel;
    private static int statusPhase;
    private static int boxStyle;
    private static boolean messagePending;
    private static String messageText;
    static int mapX;
    private static int[] mapPos;
    private static int[][] buddyBackup;

    /**
     * True only when every slot of the pending chunk reports done. Each slot is stepped even after
     * one returns false, because &= does not short-circuit; a pending count of 0 returns true.
     */
    private static boolean allChunksLoaded() {
        boolean allLoaded = true;
        for (int i = 0; i < pendingCount; i++) {
            allLoaded &= stepScript(pendingStart + i);
        }
        return allLoaded;
    }

    /**
     * Steps every loaded slot outside the pending chunk, which allButtonsLoaded handles. A
     * finished slot is kept and flagged when its subtype has bit 2 set, otherwise cleared.
     */
    private static void processLoadedSlots() {
        for (int i = 0; i < slotCount; i++) {
            if (slotLoaded[i] && (i < pendingStart || i >= pendingStart + pendingCount)) {
                boolean done = stepScript(i);
                if (done) {
                    if ((entrySubtypes[i] & 2) != 0) {
                        initEntry(i, true);
                    } else {
                        clearSlot(i);
                    }
                }
            }
        }
    }

    /**
     * Runs one script command; type picks the action and arg0..arg3 mean different things per
     * type. Types not listed, and 118, 150 and 160, do nothing.
     */
    static void dispatchCommand(int type, int arg0, int arg1, int arg2, int arg3) {
        switch (type) {
            case 10:
                sendCommand(arg0, type, arg1, -1);
                break;
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                sendCommand(arg0, type, -1, -1);
                break;
            case 100:
                if (arg0 == 0) {
                    selectEntry(arg1);
                } else if (arg0 == 1) {
                    refreshEntry(arg1, false);
                } else if (arg0 == 2) {
                    refreshEntry(arg1, true);
                }
                break;
            case 101: {
                int chunkId = arg0;
                int action = arg1;
                for (int i = 0; i < chunkCount; i++) {
                    if (chunkKeys[i] != chunkId) continue;
                    int idx = i;
                    // key of this chunk on the current map, kept once in recentKeys
                    int packed = (currentBank << 8) + idx + 1;
                    // found is a static field and is never reset here, so once set it stays true
                    // and later chunks are neither searched nor recorded.
                    for (int k = 0; k < 128 && recentKeys[k] != 0 && !found; k++) {
                        if (packed == recentKeys[k]) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // Takes the first zero entry; when all 128 are used the key is dropped
                        // silently.
                        int k2 = 0;
                        while (k2 < 128 && recentKeys[k2] != 0) {
                            k2++;
                        }
                        if (k2 < 128) {
                            recentKeys[k2] = (short) packed;
                        }
                    }
                    // Chunks are laid out back to back in the slot arrays, so a chunk starts at
                    // the sum of the lengths before it. Example: lengths 3, 5, 2 give chunk 2 the
                    // start 8 and the slots 8 and 9.
                    int start = 0;
                    for (int k = 0; k < idx; k++) {
                        start += chunkLengths[k];
                    }
                    pendingStart = start;
                    pendingCount = chunkLengths[idx];
                    int k = 0;
                    // action 0 clears each slot, 1 marks it not loaded, 2 marks it loaded; other
                    // values change no slot but still set the pending range.
                    while (k < pendingCount) {
                        if (action == 0) {
                            clearSlot(pendingStart + k);
                        } else if (action == 1) {
                            slotLoaded[pendingStart + k] = false;
                        } else if (action == 2) {
                            slotLoaded[pendingStart + k] = true;
                        }
                        k++;
                    }
                    scriptBusy = false;
                    // Only the first chunk with a matching key is handled.
                    break;
                }
                break;
            }
            case 102: {
                int chunkId = arg0;
                for (int i = 0; i < chunkCount; i++) {
                    if (chunkKeys[i] != chunkId) continue;
                    int idx = i;
                    int start = 0;
                    for (int k = 0; k < idx; k++) {
                        start += chunkLengths[k];
                    }
                    int k = 0;
                    // Clears bit 2 on every entry of the matching chunk, so processLoadedSlots
                    // clears those slots on completion instead of flagging them.
                    while (k < chunkLengths[idx]) {
                        entrySubtypes[start + k] = (byte) (entrySubtypes[start + k] & ~2);
                        k++;
                    }
                    break;
                }
                break;
            }
            case 113: {
                Actor gs1;
                if ((gs1 = Actor.findById(arg0)) != null) {
                    // Entity coordinates are fixed point; the conversion works on the magnitude
                    // and the sign is put back, so negative values convert the same way as
                    // positive ones.
                    int mx = (gs1.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(gs1.x));
                    int my = (gs1.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(gs1.y));
                    // Centres the view on the entity by subtracting half the base size; horizontal
                    // centring is skipped in the boss world.
                    if (!isBossWorld()) {
                        mx -= baseX / 2;
                    }
                    my -= baseY / 2;
                    if (fastMode) {
                        clickPending = true;
                    }
                    Animator.setPosition(1, mx, my);
                    // The cursor is moved to the viewport position after setPosition, so it
                    // follows any adjustment the viewport makes, and moveX and moveY then copy the
                    // cursor's result.
                    cursor.moveTo(
                            (Animator.cameraX(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1))),
                            (Animator.cameraY(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1)))
                    );
                    moveX = cursor.x;
                    moveY = cursor.y;
                }
                break;
            }
            case 114: {
                int tag = arg0;
                if (tag == -1) {
                    restoreState();
                } else if (tag != -2) {
                    applyPhase(tag);
                }
                break;
            }
            case 115:
                releaseLevel();
                break;
            case 117:
                playSound(0, arg0, false);
                break;
            case 118:
                break;
            case 122: {
                Character lh;
                if (arg0 == 0) {
                    lh = playerSprite;
                } else {
                    lh = (Character) Character.findById(arg0);
                }
                Actor gs = (Character) Character.findById(arg1);
                if (lh != null && gs != null) {
                    // Only an actor already in state 5 gets the new path; any other state leaves
                    // it untouched.
                    if (lh.mode != 5) {
                        break;
                    }
                    lh.path = new int[]{gs.x, gs.y};
                    lh.setPath(lh.path);
                    lh.moveByOffset(5, -1);
                    lh.setFlag(536870912);
                    // movingCount counts actors sent on a path; command 123 acts only while it is
                    // above 0.
                    if (lh.path != null) {
                        movingCount++;
                    }
                }
                break;
            }
            case 123:
                if (movingCount > 0) {
                    curProgress = 0;
                    changeState(7);
                }
                break;
            case 125:
                changeState(9);
                break;
            case 130:
                Actor.findById(arg0).faceTowards(Actor.findById(arg1));
                break;
            case 132:
                switch (arg0) {
                    case 0:
                        switch (arg1) {
                            case 0:
                                screenFadeState = 0;
                                break;
                            case 2:
                                screenFadeState = 5;
                                animX = 12;
                                animY = 12;
                                break;
                            default:
                                screenFadeState = 5;
                                animX = 12;
                                animY = 12;
                                break;
                        }
                        break;
                    case 1:
                        switch (arg1) {
                            case 0:
                                screenFadeState = 1;
                                break;
                            case 2:
                                screenFadeState = 6;
                                animY = 12;
                                animX = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        screenFadeState = 11;
                        animX = 10;
                        animY = 10;
                        break;
                }
                break;
            case 133:
                Character.setup(arg1, arg0, arg2);
                break;
            case 134: {
                Character lh;
                if (arg0 == 0) {
                    lh = playerSprite;
                } else {
                    lh = (Character) Character.findById(arg0);
                }
                Actor gs = (Character) Character.findById(arg1);
                if (lh != null && gs != null) {
                    if (lh.mode != 5) {
                        break;
                    }
                    lh.path = new int[]{gs.x, gs.y};
                    lh.setPath(lh.path);
                    lh.moveByOffset(5, -1);
                    // Unlike 122, this marks the script as busy rather than counting a mover.
                    scriptBusy = true;
                    lh.setFlag(536870912);
                }
                break;
            }
            case 135: {
                int x = (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1));
                int y = (arg2 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg2));
                new Character();
                switch (arg0) {
                    case 0:
                        Character.createUnit(x, y, 1, false);
                        break;
                    case 1:
                        Character.createUnit(x, y, 0, false);
                        break;
                    case 2:
                        // Type 2 spawns a random kind from randomRange(3, 9) instead of an actor.
                        Actor.spawnBurst(AudioEngine.random(3, 9), x, y, Integer.MAX_VALUE);
                        break;
                }
                break;
            }
            case 136: {
                // snapshot of the scene, entity records are 20 bytes each
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
                mapPos[0] = mapX;
                mapPos[1] = attempts;
                for (int i = 0; i < buddyTable.length; i++) {
                    System.arraycopy(buddyTable[i], 0, buddyBackup[i], 0, buddyTable[i].length);
                }
                hasExtras = true;
                Actor anchor = Actor.findById(arg0);
                snapshotPos[0] = anchor.x;
                snapshotPos[1] = anchor.y;
                snapshotOffset[0] = playerPing;
                snapshotOffset[1] = activeTimer;
                savedArg = arg1;
                // Copies 2 by 12 flags and the first 8 values of each table; the arrays must be at
                // least that size.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 12; j++) {
                        savedFlags[i][j] = Character.cellFlags[i][j];
                        System.arraycopy(Character.animFrames[i][j], 0, collisionMaps[i][j], 0, 8);
                    }
                }
                if (playerSprite == null) {
                    savedFrame = -1;
                } else {
                    savedFrame = playerSprite.id;
                }
                if (playerSprite != null && playerSprite.gridCells != null) {
                    savedSprite = playerSprite.gridCells[0];
                } else {
                    savedSprite = -1;
                }
                // bossSprite must be set in the boss world, and Actor.partner whenever partnerMode
                // is on, or these reads fail.
                if (isBossWorld()) {
                    savedHasLock = Character.isLocked(bossSprite.getLockId());
                }
                if (Character.riding) {
                    savedChild = Character.leader.id;
                    savedCount = Character.mapCount;
                } else {
                    // 0 marks that no partner was saved.
                    savedChild = 0;
                }
                savedHasPlayer = hasPlayer;
                savedPaused = paused;
                savedFadeState = ScreenEffects.fadeState;
                savedFadeLevel = ScreenEffects.fadeLevel;
                // Records are packed with no gaps, so the n-th savable entity starts at n * 20;
                // the buffer must hold 20 bytes for every savable entity or the writes run past
                // its end.
                int offset = 0;
                for (int i = 0; i < Actor.actors.length; i++) {
                    Actor entity;
                    if ((entity = Actor.actors[i]) != null && entity.pushable) {
                        // Record layout per entity: id, x and y in pixels, health as shorts at
                        // 0..7, status as four bytes low byte first at 8..11, frame and animation
                        // id as shorts at 12..15, then layer, direction, dead and active as one
                        // byte each at 16..19.
                        writeShort(saveBuffer, offset, (short) entity.id);
                        // Positions are stored in pixels rather than fixed point, converted on the
                        // magnitude and then given the sign back, so negative coordinates keep
                        // their sign; the short cast keeps only the low 16 bits.
                        writeShort(saveBuffer, offset + 2, (short) ((entity.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(entity.x))));
                        writeShort(saveBuffer, offset + 4, (short) ((entity.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(entity.y))));
                        writeShort(saveBuffer, offset + 6, (short) entity.range);
                        int status = entity.flags;
                        int pos = offset + 8;
                        saveBuffer[pos++] = (byte) status;
                        saveBuffer[pos++] = (byte) (status >> 8);
                        saveBuffer[pos++] = (byte) (status >> 16);
                        saveBuffer[pos] = (byte) (status >>> 24);
                        writeShort(saveBuffer, offset + 12, (short) entity.direction);
                        writeShort(saveBuffer, offset + 14, entity.animator == null ? (short) 0 : (short) entity.animator.frameIndex());
                        saveBuffer[offset + 16] = (byte) entity.facing;
                        saveBuffer[offset + 17] = (byte) entity.extra;
                        saveBuffer[offset + 18] = (byte) (entity.dead ? 1 : 0);
                        saveBuffer[offset + 19] = (byte) (entity.active ? 1 : 0);
                        offset += 20;
                    }
                }
                Character.delayTimer = 1500;
                Character.displayText = getText(124);
                break;
            }
            case 138:
                forceShake(arg0, arg1);
                break;
            case 142:
                if (!isResume) {
                    scriptParam = arg0;
                }
                break;
            case 144:
                playerSprite.reset();
                playerSprite.range = 1;
                forceSequence = true;
                playerSprite.timer = 0;
                break;
            case 150:
            case 160:
                break;
            case 153:
                setBossAttack(arg0);
                break;
            case 156:
                scriptBusy = true;
                playerSprite.moveByOffset(52, 1);
                break;
            case 159:
                inputEnabled = arg0 == 1;

                if (isFirstWorld()) {
                    Character.leader.target = (Character) Actor.findById(arg1);
                } else {
                    playerSprite.target = (Character) Actor.findById(arg1);
                }
                break;
            case 161:
                startBoss(Character.leader);
                // the chunk run when FIRE was pressed in time, and the one run when the gauge ran out
                pointerX = arg0;
                failureEntry = arg1;
                break;
            case 163: {
                Character lh = (Character) Character.findById(arg0);
                Actor gs = (Character) Character.findById(arg1);
                if (arg2 == 1) {
                    // While an attack is already running, a second attack request only starts
                    // action 6.
                    if (Character.scriptAttacking) {
                        lh.startAction(6);
                        break;
                    }
                    Character.scriptAttacking = true;
                    Character.attackTimer = 0;
                    lh.attackAt(gs.x, gs.y);
                } else if (lh.active) {
                    lh.startAction(6);
                }
                break;
            }
            case 164:
                playerSprite.follow(
                        (arg0 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg0)),
                        (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1)),
                        arg2
                );
                break;
            case 165:
                moveRelative(
                        (arg0 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg0)),
                        (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1))
                );
                break;
            case 166:
                // Fade values are kept in fixed point with 4 fractional bits. Example: start 2
                // becomes 32, and steps 10 with rate 3 give fadeTotal 48 * 10 = 480.
                Character.fadeStart = arg0 << 4;
                Character.fadeSteps = arg1;
                Character.fadeStepsFixed = arg1 << 4;
                Character.fadeRate = arg2 << 4;
                Character.fadeActive = 1;
                Character.fadeTick = 0;
                Character.fadeTotal = Character.fadeRate * Character.fadeSteps;
                Character.fadeMode = arg3;
                if (currentBank == 3 && Character.fadeMode == 2) {
                    Character.startClock();
                }
                bossSprite.startAction(9);
                break;
            case 167: {
                // Example: a viewport x of 100 puts the companion at pixel 628, which is 128 past
                // 400 added to the viewport x.
                int mx = Animator.cameraX(1) + 400 + 128;
                int my = Animator.cameraY(1) + 120;
                Character.activeUnit.init(
                        (mx < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(mx)),
                        (my < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(my))
                );
                if (Character.activeUnit.getState() == 30) {
                    Character.pushDistance = AudioEngine.toFixed(arg0);
                    if (Character.pushDistance > 0) {
                        Character.pushActive = 1;
                        Character.activeUnit.push(Character.pushDistance);
                    }
                    if (arg1 == 0) {
                        Character.pushMode = 2;
                    } else if (arg1 == 1) {
                        Character.pushMode = 1;
                    } else {
                        Character.pushMode = 2;
                        Character.pushFinal = true;
                    }
                }
                break;
            }
            case 168:
                if (isFirstWorld()) {
                    if (arg0 == 0) {
                        Character.spawnEnemy(18);
                    } else {
                        Character.spawnEnemy(42);
                    }
                } else {
                    Character newSpr = (Character) Character.findById(arg0);
                    newSpr.dead = false;
                    newSpr.active = true;
                    // The new sprite enters from the side away from the player: from the left
                    // facing 2 when the player is right of x 200, else from the right facing 6.
                    if (playerSprite.drawX > 200) {
                        newSpr.extra = 2;
                        newSpr.x = AudioEngine.toFixed(Animator.cameraX(1) - newSpr.anchorX);
                    } else {
                        newSpr.extra = 6;
                        newSpr.x = AudioEngine.toFixed(Animator.cameraX(1) + 400 + newSpr.anchorX);
                    }
                    newSpr.y = AudioEngine.toFixed(Animator.cameraY(1) + 120 + newSpr.anchorY / 2);
                    newSpr.speed = Character.walkSpeed;
                    newSpr.setMode(0);
                    newSpr.place(26, -1);
                    playSound(0, 24, false);
                }
                break;
            case 169:
                if (!messageSuppressed) {
                    messagePending = true;
                    messageText = getText(arg0);
                }
                break;
            case 170:
                if (arg1 > 0) {
                    Actor gs = (Character) Actor.findById(arg1);
                    cameraPosX = gs.x;
                    cameraPosY = gs.y;
                    cameraFacing = arg2;
                    changeState(15);
                }
                break;
            case 171:
                if (arg0 == 1) {
                    Character.selectColumn(1);
                } else {
                    Character.selectColumn(0);
                }
                bossSprite.place(Character.getUnitId(2), -1);
                break;
            case 172: {
                // a buddy already in the table is not added again
                for (int[] row : buddyTable) {
                    if (row[0] == arg0 && row[1] != 0) {
                        return;
                    }
                }
                int index = -1;
                for (int i = 0; i < buddyTable.length; i++) {
                    if (buddyTable[i][1] == 0) {
                        index = i;
                        break;
                    }
                }
                // With all 10 rows taken, the buddy is silently not added.
                if (index != -1) {
                    buddyTable[index][0] = arg0;
                    buddyTable[index][1] = 1;
                    showDialog(143, arg0, 200, -1, -1, 0, 3);
                    boxStyle = 17;
                    statusPhase = 5;
                    playSound(0, 7, false);
                    AudioEngine.clearKeyStates();
                }
                break;
            }
            case 173: {
                // Every row matching arg0 in state 1 moves to state 2, each starting its own event
                // and scene.
                for (int[] ints : buddyTable) {
                    if (ints[0] == arg0 && ints[1] == 1) {
                        ints[1] = 2;
                        showDialog(144, arg0, 200, -1, -1, 0, 3);
                        boxStyle = 17;
                        statusPhase = 4;
                        playSound(0, 7, false);
                    }
                }
                break;
            }
            case 174: {
                Character lh;
                if (arg0 > 0 && (lh = (Character) Actor.findById(arg0)) != null) {
                    lh.enable();
                }
                break;
            }
            case 175:
                gameOverPending = true;
                worldFrozen = true;
                // Re-enters dispatch as type 132 with arg0 1 and arg1 2, which sets screenFadeState to 6
                // and the animation size to 12.
                dispatchCommand(132, 1, 2, -1, -1);
                break;
        }
    }

    /**
     * Forwards a command to the entity with id arg0; does nothing when no such entity exists.
     */
    static void sendCommand(int arg0, int type, int arg1, int arg2) {
        Actor gs;
        if ((gs = Actor.findById(arg0)) != null) {
            gs.onEvent(type, arg1, arg2);
        }
    }

    /**
     * Resets per-session state. focusSprite must already be set, since its direction is read even
     * when playerSprite is null.
     */
    private static void resetSession() {
        if (playerSprite != null) {
            if (isFirstWorld()) {
                Character.leader = (Character) Character.findById(lastScreen);
                Character.leader.extra = 4;
            } else {
                Character.leader = null;
            }
        }
        // In the first world playerSprite must not be null, because syncPartner is called without
        // a check.
        if (isFirstWorld()) {
            playerSprite.startLevel();
        }
        if (playerSprite != null) {
            if (!Character.riding) {
                focusSprite = playerSprite;
            } else if (Character.leader != null) {
                focusSprite = Character.leader;
            }
        }
        // Buddy tables are kept when a snapshot with extras exists, so restored buddies are not
        // lost.
        if (!hasExtras) {
            buddyTable = new int[10][2];
            buddyBackup = new int[10][2];
        }
        scrollX = 0;
        scrollY = 0;
        for (int i = 0; i < 3; i++) {
            layerSizes[i] = 0;
        }
        placeCamera(focusSprite.extra);
        moveX = cameraX;
        moveY = cameraY;
        cursor.moveTo(moveX, moveY);
        // The cursor offset from the focus sprite is taken after moveTo so that it measures the
        // final cursor position.
        offsetX = cursor.x - focusSprite.x;
        offsetY = cursor.y - focusSprite.y;
        turnCounter = 3;
        scriptBusy = false;
        dirty = false;
        movingCount = 0;
        // currentMapId indexes speedTable, so it must be a valid index here and not its initial
        // -1.
        bossTimer = frameIndices[currentBank];
        playSound(0, bossTimer, true);
    }

    public static int screenId;
    /**
     * Four key state entries, the same count as softKeyCodes.
     */
    static int[] clipBounds = new int[4];
    private static int frameDelta;
    private static int curProgress = 0;
    private static int blink;
    static int charactersBank;
    private static int savedPlayerEnergy;
    private static int hintTimer;
    private static int msgCount;
    private static boolean isBadAnswer;
    private static boolean isAnswerRequired;
    private static int eventCount;
    private static int failureEntry;
    private static Character curNpc;
    static int offx;
    static int offy;
    private static Animator backLayer;
    static Animator dialogBox;
    private static int pushBack;
    private static int alertDistance;
    private static int playerPing;
    private static int activeTimer;
    private static boolean nearTarget;
    private static boolean busy;
    public static boolean optionFlagA;
    public static boolean optionFlagB;
    public static boolean optionFlagC;
    private static boolean toggleA;
    private static boolean toggleB;
    private static boolean toggleC;
    private static boolean toggleD;
    private static boolean toggleE;
    private static boolean toggleF;
    private static boolean showFps;
    private static boolean showHud;
    private static String[] menuLabels;
    private static int[] stopWatch;
    private static int current_menu_index;

    /**
     * Advances timers, runs the handler for the current screenId, then the shared per-frame work
     * that every screen gets unless a modal message returned early.
     */
    private static void updateFrame()
    {
        if ( skipNext )
        {
            historyA = new long[8];
        }
        boolean applyMove = false;
        elapsedTime += AudioEngine.frameDelta;
        
        // frameDelta builds up elapsed time, and applyMove fires once per 66 units with the
        // remainder kept. For example, 50 + 30 = 80 sets applyMove and leaves 14 toward the next
        // step.
        if ( (frameDelta += AudioEngine.frameDelta) >= 66 )
        {
            frameDelta %= 66;
            applyMove = true;
        }
        
        // While a message is shown, nothing else runs this frame, not even actor updates. Only
        // ACCEPT clears the message and returns control.
        if ( busy )
        {
            if ( Input.wasPressed( Layout.anyKey ) )
            {
                messageText = null;
                busy = false;
            }
            return;
        }

        switch(screenId) {
            case 0:
                if(applyMove) {
                    processLoadedSlots();
                }
                break;

            case 2:
                if(applyMove) {
                    worldFrozen = false;
                    processLoadedSlots();

                    if(exitRequested) {
                        // On an exit request, advanceSession is driven with eventState -1 until
                        // every chunk has loaded, so release() never runs while loading is
                        // incomplete.
                        while(!allChunksLoaded()) {
                            savedFrame = -1;
                            updateCamera();
                        }
                        release();
                        exitRequested = false;
                    }
                    else {
                        if(allChunksLoaded()) {
                            release();
                        }

                        if(busy) {
                            if(messageText != null)
                                startScrollingText(messageText, 380);
                            else
                                busy = false;
                        }
                    }
                }
                break;

            case 7:
            case 8:
                curProgress++;
                // The screen returns to the previous one after 450 frames, or at once when
                // totalProgress is already 0.
                if(curProgress > 450 || movingCount == 0) {
                    movingCount = 0;
                    changeState(animOffset);
                }

                if(applyMove)
                    processLoadedSlots();
                break;

            case 13:
            {
                dialogBox.setPosition( Layout.offsetX, Layout.offsetY );
                boolean finished = false;

                // The dialog runs only while no answer is pending and msTicker is below msTick.
                // Once the ticks run out, it finishes with isBadAnswer false.
                if ( !isAnswerRequired && minValue++ < dialogLength )
                {
                    // Three counted confirmations end the dialog with isBadAnswer set.
                    if (msgCount >= 3)
                    {
                        isBadAnswer = true;

                        finished = true;
                    }
                    else
                    {
                        switch( eventCount )
                        {
                            case 0:
                            {
                                if ( Input.isHeld( Layout.FIRE ) )
                                {
                                    if ( Input.isHeld( Layout.FIRE ) )
                                    {
                                        backLayer.setAnimation( 1 );

                                        msgCount++;
                                        isAnswerRequired = false;
                                    }
                                    else
                                    {
                                        backLayer.setAnimation( 2 );
                                        isAnswerRequired = true;
                                    }

                                    // After the third message, the next frame goes to case 1
                                    // instead of reading input.
                                    if(msgCount >= 3) {
                                        eventCount = 1;
                                    }
                                }
                                break;
                            }
                            case 1:
                            {
                                if(dialogBox.isFinished()) {
                                    slideLayers();
                                    eventCount = 0;
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    isBadAnswer = false;
                    finished = true;
                }
                AudioEngine.clearKeyStates();
                if (finished)
                {
                    if ( curNpc != null )
                    {
                        switch ( curNpc.type )
                        {
                            case 18:
                            case 22:
                                playerSprite.placeFacing( 89, 1 );
                                playerSprite.mode = 153;

                                if ( curNpc.chaseStep != null )
                                {
                                    // The offsets are half of the NPC's hit offsets, negated. The
                                    // shift binds after the negation, so -5 >> 1 gives -3.
                                    offx = -curNpc.chaseStep[ 0 ] >> 1;
                                    offy = -curNpc.chaseStep[ 1 ] >> 1;
                                }
                                if (!isBadAnswer)
                                {
                                    playerSprite.range -=
                                        playerSprite.data[ 33 ] / 20;
                                }
                                break;
                        }
                    }

                    // isBadAnswer can only be true here after msgCount reached 3, so
                    // misQuestions[msgCount - 1] has an index of at least 2.
                    if ( curNpc != null && curNpc.type == 42 )
                    {
                        if ( isBadAnswer )
                        {
                            offx = offy = 0;
                            // Each listed question value gives the player a direction in extra, an
                            // action and a 6-unit offset along one axis. Other values leave offx
                            // and offy at 0.
                            switch( stepSequence[ msgCount - 1 ] )
                            {
                                case 8:
                                    playerSprite.extra = 0;
                                    playerSprite.placeFacing( 84, 1 );
                                    offy = -AudioEngine.toFixed(6);
                                    break;
                                case 10:
                                    playerSprite.extra = 6;
                                    playerSprite.placeFacing( 85, 1);
                                    offx = -AudioEngine.toFixed( 6 );
                                    break;
                                case 12:
                                    playerSprite.extra = 2;
                                    playerSprite.placeFacing( 85 ,1);
                                    offx = AudioEngine.toFixed( 6 );
                                    break;
                                case 14:
                                    playerSprite.extra = 4;
                                    playerSprite.placeFacing( 86 ,1);
                                    offy = AudioEngine.toFixed( 6 );
                                    break;
                            }
                            playerSprite.mode = 153;

                            curNpc.setMode( 1 );
                        }
                        else
                        {
                            curNpc.setMode(1);

                            playerSprite.handleHit(null, playerSprite.maxHp / 3, 12);
                        }
                    }

                    // For type 30, the follow-up goes through selectEntry instead of returning to
                    // the previous screen.
                    if ( curNpc != null && curNpc.type == 30 )
                    {
                        if ( isBadAnswer )
                        {
                            release();

                            selectEntry( pointerX );
                        }
                        else
                        {
                            release();

                            selectEntry( failureEntry );
                        }
                    }
                    else
                    {
                        changeState(animOffset);
                    }

                    // Clearing worldFrozen before finishStep lets Actor.updateAll run again
                    // later in this frame.
                    worldFrozen = false;

                    clearBattle();
                }

                break;
            }
            case 14:
            {
                if ( showHelp )
                {
                    boolean menu_changed = false;
                    // Menu key 16 or BACK leaves the option menu without applying the values.
                    // Input.reset drops the key so it does not reopen the menu this frame.
                    if ( AudioEngine.isMenuKey( 16 ) || Input.wasPressed( Layout.cornerKey) )
                    {
                        worldFrozen = false;
                        changeState(animOffset);
                        AudioEngine.clearKeyStates();

                        Input.reset();
                    }
                    else if ( Input.wasPressed(Layout.okKey) )
                    {
                        // The menu entries are read in a fixed order: stopWatch index 0 to 10 map
                        // to these flags. Reordering menuLabels needs the same change here.
                        optionFlagB = (stopWatch[0] > 0);
                        optionFlagA = (stopWatch[1] > 0);
                        optionFlagC = (stopWatch[2] > 0);
                        toggleA = (stopWatch[3] > 0);
                        toggleB = (stopWatch[4] > 0);
                        toggleC = (stopWatch[5] > 0);
                        toggleD = (stopWatch[6] > 0);
                        toggleE = (stopWatch[7] > 0);
                        toggleF = (stopWatch[8] > 0);
                        showFps = (stopWatch[9] > 0);
                        showHud = (stopWatch[10] > 0);

                        // toggleE and toggleF act once and are then cleared, unlike the other
                        // flags, which persist.
                        if(toggleE) {
                            // Boss world: the boss, first world: the placed character, others: the player
                            if(isBossWorld()) {
                                bossSprite.range = 0;
                                bossSprite.actionPending = true;
                            }
                            else
                            if(isFirstWorld()) {
                                Character.leader.range = 0;
                                Character.leader.actionPending = true;
                            }
                            else {
                                playerSprite.range = 0;
                                playerSprite.actionPending = true;
                            }
                            toggleE = false;
                        }

                        if(toggleF) {
                            dispatchCommand(175, -1, -1, -1, -1);
                            toggleF = false;
                        }

                        // Entry 11 resets the timing histories and then turns itself back off.
                        if ( stopWatch[11] > 0 )
                        {
                            historyA = new long[8];
                            historyB = new long[8];
                            historyCount = 0;

                            stopWatch[11] = 0;
                        }

                        AudioEngine.clearKeyStates();
                    }
                    // Go up ...
                    else if ( Input.wasPressed(Layout.UP) )
                    {
                        // The index wraps around. With 12 labels, moving up from 0 gives (−1 + 12)
                        // % 12 = 11.
                        current_menu_index = ( --current_menu_index
                            + menuLabels.length )
                            % menuLabels.length;
                    }
                    // Go down ...
                    else if ( Input.wasPressed(Layout.DOWN) )
                    {
                        // Moving down from the last entry wraps to 0. Adding the length keeps the
                        // sum non-negative for the modulo.
                        current_menu_index = ( ++current_menu_index
                            + menuLabels.length )
                            % menuLabels.length;
                    }
                    // Go left ...
                    else if ( Input.wasPressed(Layout.LEFT) )
                    {
                        stopWatch[ current_menu_index ]--;
                        menu_changed = true;
                    }
                    // Go right ...
                    else if ( Input.wasPressed(Layout.RIGHT) )
                    {
                        stopWatch[ current_menu_index ]++;

                        menu_changed = true;
                    }

                    // Left from 0 gives −1, and (−1 + 2) % 2 = 1. Right from 1 gives 2, and (2 +
                    // 2) % 2 = 0, so each entry flips between 0 and 1.
                    if ( menu_changed )
                    {
                        // Keep each option at 0 or 1
                        stopWatch[ current_menu_index ] =
                            ( (int)stopWatch[ current_menu_index ] + 2 )
                            % 2;
                    }
                }
                break;
            }
            case 15:
            {
                // Sequence: at −1 the player is teleported to the exit point (or the previous
                // screen is restored when teleportDone is set), state 1 then waits 9 frames, and state
                // 5 follows.
                if ( screenFadeState == -1 )
                {
                    if ( teleportDone )
                    {
                        changeState(animOffset);
                        teleportDone = false;
                    }
                    else
                    {
                        screenFadeState = 1;
                        blink = 0;

                        playerSprite.moveTo( cameraPosX, cameraPosY );
                        playerSprite.extra = cameraFacing;
                        playerSprite.moveByOffset(0, -1);
                        pathStep = 0;
                    }
                }
                else if ( screenFadeState == 1 )
                {
                    // The post-increment makes the check pass on the ninth frame, when blink was
                    // 8.
                    if ( blink++ >= 8 )
                    {
                        screenFadeState = 5;
                        animX = 12;
                        animY = 12;
                        teleportDone = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        
        // The option menu opens from any other screen, but only when cheats are enabled.
        // worldFrozen then pauses actor updates while it is shown.
        if ( screenId != 14 )
        {
            if ( (   AudioEngine.isMenuKey( 16 )
                  || Input.wasPressed( Layout.cornerKey)) && showHelp )
            {
                worldFrozen = true;
                saveOptions();
                changeState( 14 );
            }
        }
        
        // On screen 2, the time step is capped at initialValue, so one long frame cannot move
        // everything by a large jump.
        if ( screenId == 2
            && AudioEngine.frameDelta > GameSettings.initialValue )
        {
            AudioEngine.frameDelta = GameSettings.initialValue;
        }

        Character.stepped = false;
        Character.collided = false;
        frameStartMs  =  System.currentTimeMillis();

        updateCamera();

        markStage( 4 );

        if ( !worldFrozen )
        {
            Actor.updateAll();
        }

        // Marker for an off-screen target. The target is clamped into the 400 by 240 pixel view
        // (converted to world units), inset by pushBack, and sideX/sideY record which edge it lies
        // beyond.
        if ( playerPing >= 0 && activeTimer >= 0 && targetArrow != null )
        {
            int sideX = 0;
            int sideY = 0;
            int tX, tY;

            if (activeTimer < cursor.y)
            {
                tY = cursor.y + pushBack;
                sideY = -1;
            }
            else if (   activeTimer > (  cursor.y
                        + (1 * AudioEngine.toFixed(Math.abs(240)))))
            {
                tY = cursor.y + 1 * AudioEngine.toFixed(Math.abs(240))
                - pushBack;
                sideY = 1;
            }
            else
            {
                tY = activeTimer;
            }

            if (playerPing < cursor.x)
            {
                tX = cursor.x + pushBack;
                sideX = -1;
            }
            else if ( playerPing > (cursor.x + (1 *  AudioEngine.toFixed( Math.abs( 400 ))))) 
            {
                tX = cursor.x + 1 * AudioEngine.toFixed( Math.abs( 400 ))
                    - pushBack;
                sideX = 1;
            }
            else
            {
                tX = playerPing;
            }

            // Frame of the marker for the screen side the target lies beyond
            int stance = 0;
            if (sideX == -1) {
                if (sideY == -1)
                    stance = 8;
                else
                if (sideY == 0)
                    stance = 5;
                else
                if (sideY == 1)
                    stance = 9;
            } else
            if (sideX == 0) {
                if (sideY == -1)
                    stance = 2;
                else
                if (sideY == 0)
                    stance = 12;
                else
                if (sideY == 1)
                    stance = 4;
            } else
            if (sideX == 1){
                if (sideY == -1)
                    stance = 6;
                else
                if (sideY == 0)
                    stance = 3;
                else
                if (sideY == 1)
                    stance = 7;
            }
            targetArrow.setAnimation( stance, -1 );
            // The conversion runs on the magnitude and the sign is put back afterwards, so
            // negative distances convert the same way as positive ones.
            targetArrow.setPosition(( (tX - cursor.x) < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(tX-cursor.x)), ( (tY - cursor.y) < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(tY-cursor.y)));
            nearTarget = ( distance(  playerSprite.x - playerPing, playerSprite.y - activeTimer) < alertDistance );
        }

        // The hint repeats every 40 frames, and each time it plays a sound with a 20% chance.
        if ( hintTimer > 0 && --hintTimer == 0 )
        {
            if ( AudioEngine.random( 0, 100 ) < 20 )
            {
                playSound( 0, 12, false );
            }

            hintTimer = 40;
        }

        // savedPlayerEnergy counts down only while the player is idle, and command 100 is sent
        // once when it reaches 0.
        if ( playerSprite != null && playerSprite.isActiveState() && savedPlayerEnergy > 0 )
        {
            if ( --savedPlayerEnergy == 0 )
            {
                dispatchCommand( 100, 0, bossAttack, -1, -1 );
            }
        }

        ScreenEffects.tickVignette();
    }
    
    /**
     * Every state except 3 records the current screen in animOffset, and changeState(animOffset)
     * later returns to it.
     */
    private static void changeState(int id)
    {
        if ( id != 3 )
        {
            animOffset = screenId;
        }
        
        switch( id )
        {
            case 2:
                cursor.onEvent( 22, -1, -1);

                ScreenEffects.setDirection( 0 );

                break;

            case 15:
                screenFadeState = 6;
                animX = 12;
                animY = 12;
                teleportDone = false;
                playerSprite.stopMoving();

                break;
        }
        
        // Entering screen 2 keeps the input state, while every other state clears it.
        if ( id == 2 )
        {
            Input.block( 6 );
        }
        else
        {
            Input.update();
        }

        screenId = id;
        
    }

    private static void clearScreen()
    {
        AudioEngine.graphics.setColor( 0 );
        AudioEngine.fillRect( AudioEngine.graphics, 0, 0, 400, 240 );
    }

    public static boolean isFirstWorld()
    {
        if ( currentBank == 1 ) return true;
        return false;
    }

    public static boolean isBossWorld()
    {
        if ( currentBank == 3 || currentBank == 7 ) return true;
        return false;
    }

    static boolean canBePushed( Actor npc )
    {
        if ( (   npc.type == 22
              || npc.type == 18
              || npc.type == 6 )
             && (   npc.mode == 7
                 || npc.mode == 17 ) )
            return true;
        return false;
    }

    public static void finishStage()
    {
        if ( sequenceStep == 0 )
        {
            startItem( 59, 1, false );
        }
    }

    /**
     * Order matters here: the old actors, sprites and entities are dropped before the new level
     * text and script are loaded. The collision maps are built only after the new actors exist.
     */
    private static void releaseLevel()
    {
        clickPending = true;
        resetSlots();
        dispatchCommand(132, 0,0, -1,-1);
        ScreenEffects.reset();
        
        // Errors while clearing are swallowed, so the rest of the reload always runs.
        try
        {
            Character.reset();
            Actor.clearAll();
            targetArrow = null;
            Character.clearPools();
            Character.releaseBuffers();
            changeState(0);
        }
        catch( Exception e )
        {
            // Ignore all errors.
        }

        beginLoad( stageTags[currentBank] );

        byte[] levelNumbers = AudioEngine.loadBytes( 6 );
        loadScriptData( levelNumbers );

        levelName = null;
        AudioEngine.flush();
        Actor.prepareAll();
        if ( hasExtras )
        {
            restoreState();
        }
        buildCollisionMaps();
        resetSession();
        System.gc();
        restartCount++;
    }
    
    /**
     * Worlds 2 and 3 use character bank 1, and worlds 5 and 7 use bank 2. Any other id, including
     * ones not listed, uses bank 0.
     */
    private static void setWorld(int id)
    {
        currentBank = id;
        switch(id) {
            case 2:
                charactersBank = 1;
                break;
            case 3:
                charactersBank = 1;
                break;
            case 5:
                charactersBank = 2;
                break;
            case 7:
                charactersBank = 2;
                break;
            default:
                charactersBank = 0;
                break;
        }
    }

    /**
     * The mask argument is not used: the check always uses 17.
     */
    public static boolean isPathClear( int x1, int y1, int x2, int y2, int mask )
    {
        return traceLine( x1, y1, x2, y2, 17, null );
    }

    /**
     * Samples the line about once per 16-pixel tile, in 20.12 fixed point. For dx = 40 and dy =
     * 10, steps = max(2, 0) + 1 = 3 and xStep = 40·4096/3. The start point itself is not tested.
     * info receives the first blocked sample, or keeps the start if none is blocked.
     */
    public static boolean traceLine( int x1, int y1, int x2, int y2, int mask, int[] info )
    {
        if ( info != null )
        {
            info[ 0 ] = x1;
            info[ 1 ] = y1;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        // The extra step keeps steps at 1 or more, so the division below never divides by zero,
        // even for a zero-length line.
        steps++;
        // dx << 12 overflows int once |dx| reaches 2^19 pixels.
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;
            if ( hasTileBit( ( cx >> 12 ) >> 4, ( cy >> 12 ) >> 4, mask ) )
            {
                if ( info != null )
                {
                    info[ 0 ] = cx >> 12;
                    info[ 1 ] = cy >> 12;
                }
                return false;
            }
        }
        return true;
    }

    public static boolean traceLineDefault( int x1, int y1, int x2, int y2, int[] info )
    {
        return traceLineSolid( x1, y1, x2, y2, info, false );
    }

    /**
     * info starts as the end point and stays that way when nothing is hit. On a hit it gets the
     * hit sample, or with doAdjust the last open sample before it. The coordinate on the dominant
     * axis is then snapped down to a multiple of 16.
     */
    public static boolean traceLineSolid( int x1, int y1, int x2, int y2, int[] info, boolean doAdjust )
    {
        if ( info != null )
        {
            info[ 0 ] = x2;
            info[ 1 ] = y2;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        steps++;
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;
        int px = cx;
        int py = cy;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;

            int tile = getTileType( ( ( cx >> 12 ) >> 4 ), ( ( cy >> 12 ) >> 4 ) );
            if ( matchesLow5(tile, 17)
                 && isEdgeCode(tile, 31) )
            {
                if ( info != null )
                {
                    if ( doAdjust )
                    {
                        cx = px;
                        cy = py;
                    }
                    info[ 0 ] = cx >> 12;
                    info[ 1 ] = cy >> 12;

                    if ( Math.abs( dy ) > Math.abs( dx ) )
                    {
                        // Clearing the low 4 bits aligns to the tile edge. For example, 37 becomes
                        // 32.
                        info[ 1 ] = ( info[ 1 ]  >> 4) << 4;
                    }
                    else
                    {
                        info[ 0 ] = ( info[ 0 ]  >> 4 )  << 4;
                    }
                }
                return false;
            }
            px = cx;
            py = cy;
        }
        return true;
    }

    /**
     * clipBounds holds world units. Each bound is converted to pixels, divided by 16 into tile
     * indices, and clamped to layer 1, so the loops stay inside the map even for a view partly off
     * the map.
     */
    public static void drawVisibleTiles(Graphics g)
    {
        int sx = (clipBounds[0]<0?-1:1)*AudioEngine.fromFixed(Math.abs(clipBounds[0]))>>4;
        int sy = (clipBounds[1]<0?-1:1)*AudioEngine.fromFixed(Math.abs(clipBounds[1]))>>4;
        int ex = (clipBounds[2]<0?-1:1)*AudioEngine.fromFixed(Math.abs(clipBounds[2]))>>4;
        int ey = (clipBounds[3]<0?-1:1)*AudioEngine.fromFixed(Math.abs(clipBounds[3]))>>4;
        sx = ( sx > ( Animator.getTileWidth( 1 ) -1 )
            ) ? ( Animator.getTileWidth(  1 ) - 1) : ( ( sx < 0 ) ? 0 : sx );
        ex = (   ex > (Animator.getTileWidth( 1 ) -1 )
            ) ? ( Animator.getTileWidth(  1 ) -1 ) : ( ( ex < 0 ) ? 0 : ex );

        sy = (   sy > (Animator.getTileHeight( 1 ) -1 )
            ) ? ( Animator.getTileHeight(  1 ) -1 ) : ( ( sy < 0 ) ? 0 : sy );
        ey = (   ey > (Animator.getTileHeight( 1 ) -1 )
            ) ? ( Animator.getTileHeight(  1 ) -1 ) : ( ( ey < 0 ) ? 0 : ey );
        for(int y = sy; y <= ey;y++)
            for(int x = sx; x <= ex; x++)
                if(isTileBlocked(x,y,96)) {
                    int posX = (x << 4) - ( (clipBounds[0]<0?-1:1)* AudioEngine.fromFixed(Math.abs(clipBounds[0])));
                    int posY =
                        (y << 4) - ( (clipBounds[1]<0?-1:1)*AudioEngine.fromFixed(Math.abs(clipBounds[1])));
                    hudSprites[1].drawFrame(  g, Animator.getTile( 1, x,y ),
                                posX, posY, Animator.getTileFrame( 1, x,y ) );
                }

    }
    
    private static void buildCollisionMaps()
    {
        // One bit per tile, rounded up to whole bytes. A 10 by 10 map needs (100 + 7) / 8 = 13
        // bytes. Tile i is bit i % 8 of byte i / 8.
        collisionBits =
                new byte[ ( ( mapWidth * mapHeight ) + 8 - 1 ) / 8 ];

        Character.blockMap =
                new byte[ ( ( mapWidth * mapHeight ) + 8 - 1 ) / 8 ];

        for ( int i = 0; i < mapWidth * mapHeight; i++ ) {
            int bitGroup = i / 8;
            int bitNum = i % 8;

            if(hasTileBit(i%mapWidth,i/mapWidth, -821624832))
                collisionBits[ bitGroup ] = (byte) (
                        collisionBits[ bitGroup ] | 1 << bitNum );
            else
                collisionBits[ bitGroup ] = (byte) (
                        collisionBits[ bitGroup ] & ~( 1 << bitNum ) );
        }

        // Actors can only add blocked tiles on top of the terrain pass above, so this loop must
        // come after it.
        for (int i = 0; i < 1200; i++)
        {
            if(Actor.actors[i] != null) {
                if(Actor.actors[i].type == 4 && Actor.actors[i].active)
                {
                    if(Actor.actors[i].data[1] == 0)
                        markRegion( collisionBits, Actor.actors[i].collisionBox, 0 );
                    else
                    if(Actor.actors[i].data[1] == 12)
                        markRegion( Character.blockMap, Actor.actors[i].collisionBox, 0 );
                }
                else
                if(Actor.actors[i].type == 27 && Actor.actors[i].mode == 0) {
                    setTileBit( ( collisionBits ), ( ( (Actor.actors[i].y<0?-1:1)* AudioEngine.fromFixed(Math.abs(Actor.actors[i].y)) >> 4) * Animator.getTileWidth( 2 ) )
                            + (( (Actor.actors[i].x<0?-1:1)* AudioEngine.fromFixed(Math.abs(Actor.actors[i].x))) >> 4), 0);
                }
                else
                if(Actor.actors[i].type == 8 && Actor.actors[i].collisionBox != null && !isBossWorld()) {
                    ((Character)Actor.actors[i]).updateFootprint( false );
                }
            }
        }
    }
    
    // Marks every tile inside a rectangle given in world units
    static void markRegion(byte[] tiles, int[] area, int val)
    {
        // A rectangle with zero width or height marks nothing. Otherwise both corners are
        // included.
        if ( area[ 0 ] == area[ 2 ] || area[ 1 ] == area[ 3 ] ) return;
        int x1 = (area[0]<0?-1:1)*AudioEngine.fromFixed( Math.abs( area[ 0 ] ) ) >> 4;
        int y1 = (area[1]<0?-1:1)*AudioEngine.fromFixed( Math.abs( area[ 1 ] ) ) >> 4;
        int x2 = (area[2]<0?-1:1)*AudioEngine.fromFixed( Math.abs( area[ 2 ] ) ) >> 4;
        int y2 = (area[3]<0?-1:1)*AudioEngine.fromFixed( Math.abs( area[ 3 ] ) ) >> 4;
        for(int y = y1; y <= y2; y++)
            for(int x = x1; x <= x2; x++)
            {
                setTileBit( tiles, ( y * mapWidth ) + x, val  );
            }
    }

    // Sets a tile bit (0) or clears it (1); bits of solid tiles are never cleared
    static void setTileBit( byte[] layer, int tileBitNum, int val )
    {
        // Indices past the end of the layer are ignored, and so is a null layer.
        if ( layer == null || tileBitNum >= ( layer.length << 3 ) ) return;

        int tileGroup = tileBitNum / 8;
        int tileN = tileBitNum % 8;
        if(val == 0)
            layer[tileGroup] |= 1 << tileN;
        else
        if(val == 1) {
            int x = tileBitNum%mapWidth;
            int y = tileBitNum/mapWidth;
            // A clear request is ignored on solid terrain, so terrain stays blocked.
            if(hasTileBit(x,y, -821624832))
                return;
            layer[tileGroup] &= ~( 1 << tileN );
        }
    }

    // Check to see if a cell is free:
    static boolean isTileFree(byte[] layer, int ctX, int ctY )
    {
        int tileBitNum = ctY * mapWidth + ctX;
        int tileGroup = tileBitNum / 8;
        int tileN = tileBitNum % 8;
        // Indices outside the layer count as not free.
        if(tileGroup >= 0 && tileGroup <= ( layer.length - 1 ) )
            return ((layer[ tileGroup ] >> tileN) & 1) == 0;
        return false;
    }

    /**
     * Uses the same 16-pixel sampling as traceLine, but tests a bit layer. It returns false at the
     * first set bit.
     */
    static boolean isLineFree(byte[] layer, int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        steps++;
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;
            if ( !isTileFree( layer, ( ( cx >> 12 ) >> 4 ), ( ( cy >> 12 ) >> 4 ) ) )
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Cells outside layer 2 read as 17, and the raw value 255 reads as 31. Every caller gets a
     * usable type even off the map.
     */
    static int getTileType(int ctX, int ctY)
    {
        int loc = ctX < 0 || ctX >= Animator.getTileWidth(  2 )
                || ctY < 0 || ctY >= Animator.getTileHeight(  2 )
                ? 17
                : (  ( loc = Animator.getTile( 2, ctX,ctY ) ) == 255 ? 31
                : loc ) ;
        return loc;
    }
    
    static boolean isTileBlocked(int ctX, int ctY, int BLOCK)
    {
        return isEdgeCode(getTileType(ctX,ctY), BLOCK);
    }

   private static int frameTicks;
   static boolean hasPlayer;
   private static int[] counters;
   private static int pathStep;
   private static int speed;
   private static int speedX;
   private static int speedY;
   private static int gapNear;
   private static int gapFar;
   private static int gapLow;
   private static int gapHigh;
   private static int shakeX;
   private static int shakeY;
   private static int[] stepSequence;
   private static int minValue;
   private static Sprite gauge;
   private static int savedFrame;
   private static int savedSprite;
   private static int savedChild;
   private static int savedCount;
   private static boolean savedPaused;
   private static boolean savedHasPlayer;
   static int attempts;

   /**
    * Tests whether codigo is the edge value of the 32-wide band that babosa falls in:
    * 31 below 32, then 32, 64, 96 and 128 for the bands from 32 on.
    */
   static boolean isEdgeCode(int babosa, int codigo) {
      if (babosa < 32) return codigo == 31;
      if (babosa < 64) return codigo == 32;
      if (babosa < 96) return codigo == 64;
      if (babosa < 128) return codigo == 96;
      return codigo == 128;
   }

   /**
    * Returns whether the 5-bit tile kind of the tile at coordinates (x,y) equals type.
    * Ensure: result = [lower-5-bits of getTileType(x,y)] = type
    */
   static boolean isTileOfType(int x, int y, int type) {
      return matchesLow5(getTileType(x, y), type);
   }

   /**
    * Compares two integers' lower 5 bits for equality.
    * Require: b ∈ [0, 31]
    * Ensure: if a & 0x1F == b then ret = true else ret = false
    */
   private static boolean matchesLow5(int a, int b) {
      // Only the low 5 bits of a are compared, so a b above 31 can never match.
      return (a & 0x1F) == b;
   }

   /**
    * Tests whether mask has the bit at the tile kind of (x,y) set.
    */
   static boolean hasTileBit(int x, int y, int mask) {
      // The kind is masked to 0..31 first, so the shift always selects one of the 32 bits of mask.
      return (mask & 1 << (getTileType(x, y) & 0x1F)) != 0;
   }

   /**
    * Normalises a raw tile value to its canonical 5-bit kind, with 0xFF mapping to 0x1F.
    * Require: 0 ≤ a ≤ 255
    * Ensure: ret = (a == 0xFF) ? 0x1F : (a & 0x1F)
    */
   public static byte normalizeTile(int a) {
      // The value 255 is kept apart because masking it would also give 31; every other value keeps
      // only its low 5 bits, so 0x25 and 0x05 both give 5.
      return a == 255 ? 31 : (byte)(a & 31);
   }

   /**
    * Returns the normalised tile kind at map coordinates (mapX, mapY) on layer 2.
    * Inside the map, normalises the raw tile value; outside the map, returns 17.
    * Require: layer 2 is initialised
    * Ensure: if mapX and mapY within layer-2 bounds then ret = normalizeTile(raw)
    *         else ret = 17
    */
   public static byte tileAt(int mapX, int mapY) {
      if (mapX >= 0 && mapX < Animator.getTileWidth(2) && mapY >= 0 && mapY < Animator.getTileHeight(2)) {
         int kindRaw = Animator.getTile(2, mapX, mapY);
         return normalizeTile(kindRaw);
      } else {
         // Any cell outside layer 2 reads as kind 17, so callers never index past the map edge.
         return 17;
      }
   }

   /**
    * Chooses a camera mode from the screen and the focused character's state, computes the
    * target position, keeps it inside camera-bound actors, moves the cursor toward it and
    * places layer 1 there with shake applied; cameraOffset then holds the visible area.
    */
   private static void updateCamera() {
      if (focusSprite == null) {
         return;
      } else {
         // -1 means no mode has been chosen yet; if no branch sets one, no case in the switch runs
         // and the cursor heads for the moveX/moveY left from the previous frame.
         turnCounter = -1;
         if (screenId != 2 && screenId != 3) {
            if (screenId == 13) {
               turnCounter = 3;
            } else if (pathStep != -1) {
               turnCounter = pathStep;
               pathStep = -1;
            } else if (focusSprite == playerSprite) {
               if (focusSprite.mode == 1) {
                  turnCounter = 3;
               } else if (Character.aimValid) {
                  turnCounter = 4;
               } else if (inputEnabled) {
                  turnCounter = 5;
               } else if (focusSprite.aimPiece != null && focusSprite.aimPiece.linkOwner == focusSprite) {
                  if (focusSprite.aimPiece.drawX < 30 || focusSprite.aimPiece.drawX > 370 || focusSprite.aimPiece.drawY < 40 || focusSprite.aimPiece.drawY > 200) {
                     turnCounter = 10;
                  }
               } else {
                  // Fills cameraX/cameraY, the target that mode 2 uses once aiming has been idle
                  // long enough.
                  placeCamera(focusSprite.extra);
                  if (Character.aimDir == -1) {
                     // counters[2] counts consecutive frames with no aim direction; only after it
                     // passes limits[2] does the camera move to the placeCamera target.
                     counters[2]++;
                     if (counters[2] > layerSizes[2]) {
                        turnCounter = 2;
                     } else if (turnCounter != 0) {
                        turnCounter = 3;
                     }

                     // Idle aiming clears the held-direction counters and scroll directions, so
                     // the next aim starts counting from zero.
                     counters[0] = 0;
                     counters[1] = 0;
                     scrollX = 0;
                     scrollY = 0;
                  } else {
                     counters[2] = 0;
                     if (playerSprite.mode != 129) {
                        turnCounter = 3;
                     } else {
                        int dx = 0;
                        int dy = 0;
                        // Directions 1..3 lean right and 5..7 lean left; 3..5 lean down and 0, 1,
                        // 7 and up lean up. For example, aimDir 2 gives dx = 1 and dy = -1, and
                        // aimDir 4 gives dx = 0 and dy = 1.
                        if (Character.aimDir >= 1 && Character.aimDir <= 3) {
                           dx = 1;
                        } else if (Character.aimDir >= 5 && Character.aimDir <= 7) {
                           dx = -1;
                        }

                        if (Character.aimDir >= 3 && Character.aimDir <= 5) {
                           dy = 1;
                        } else if (Character.aimDir <= 1 || Character.aimDir >= 7) {
                           dy = -1;
                        }

                        // Mode 1 is chosen only when the direction matches the previous frame; a
                        // new direction just records itself and resets its counter, so one frame
                        // of a new aim does not scroll the view.
                        if (scrollX == dx) {
                           counters[0]++;
                           turnCounter = 1;
                        } else {
                           counters[0] = 0;
                           scrollX = dx;
                        }

                        if (scrollY == dy) {
                           counters[1]++;
                           turnCounter = 1;
                        } else {
                           counters[1] = 0;
                           scrollY = dy;
                        }
                     }
                  }
               }
            } else if (focusSprite == bossSprite) {
               turnCounter = 9;
            } else if (focusSprite == Character.leader) {
               if (inputEnabled) {
                  turnCounter = 8;
               } else {
                  turnCounter = 7;
               }
            }
         } else {
            turnCounter = 6;
         }

         // Every case sets moveX/moveY as the target and speed as the step size; mode 6 keeps the
         // previous target.
         switch (turnCounter) {
            case 0:
               moveX = AudioEngine.subtract(focusSprite.x, frameCounter);
               moveY = AudioEngine.subtract(focusSprite.y, frameTicks);
               cursor.moveTo(moveX, moveY);
               speed = GameSettings.fixed120;
               break;
            case 1:
               if (scrollX != 0) {
                  moveX = AudioEngine.subtract(focusSprite.x, frameCounter) + scrollX * (1 * AudioEngine.toFixed(Math.abs(80)));
               } else {
                  moveX = focusSprite.x + offsetX;
               }

               if (scrollY != 0) {
                  moveY = AudioEngine.subtract(focusSprite.y - ((focusSprite.anchorY < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(focusSprite.anchorY)) >> 1), frameTicks) + scrollY * (1 * AudioEngine.toFixed(Math.abs(48)));
               } else {
                  moveY = focusSprite.y + offsetY;
               }

               if (AudioEngine.subtract(focusSprite.x, moveX) < 40960) {
                  moveX = focusSprite.x - 40960;
               }

               speed = GameSettings.fixed180;
               break;
            case 2:
               moveX = cameraX;
               moveY = cameraY;
               speed = GameSettings.fixed20;
               break;
            case 3:
               moveX = focusSprite.x + offsetX;
               moveY = focusSprite.y + offsetY;
               speed = GameSettings.fixed240;
               break;
            case 4:
               moveX = AudioEngine.subtract(Character.decoy.x, frameCounter);
               moveY = AudioEngine.subtract(Character.decoy.y, frameTicks);
               speed = GameSettings.fixed60;
               break;
            case 5:
               int rx = 0;
               if (focusSprite.target.type == 23) {
                  rx = Character.bonusX;
               }

               moveX = AudioEngine.subtract(focusSprite.target.x + focusSprite.x + rx >> 1, frameCounter);
               moveY = AudioEngine.subtract(focusSprite.target.y + focusSprite.y >> 1, frameTicks);
               // Lifts the target above the midpoint between the character and its anchor.
               moveY -= 15360;
               int limit = AudioEngine.subtract(playerSprite.x, moveX);
               if (limit > GameSettings.fixed395) {
                  moveX = AudioEngine.subtract(focusSprite.x, GameSettings.fixed395);
                  // The further the player is past the limits, the faster the catch-up: 1.75, 1.5
                  // or 1.25 times fixed120. If fixed120 were 8, the speeds would be 14, 12
                  // and 10.
                  speed = GameSettings.fixed120 + (GameSettings.fixed120 >> 1) + (GameSettings.fixed120 >> 2);
               } else if (limit > GameSettings.fixed390) {
                  moveX = AudioEngine.subtract(focusSprite.x, GameSettings.fixed390);
                  speed = GameSettings.fixed120 + (GameSettings.fixed120 >> 1);
               } else if (limit > GameSettings.fixed380) {
                  moveX = AudioEngine.subtract(focusSprite.x, GameSettings.fixed380);
                  speed = GameSettings.fixed120 + (GameSettings.fixed120 >> 2);
               } else {
                  speed = GameSettings.fixed120;
               }
               break;
            case 6: //HOLD
               speed = GameSettings.fixed120;
               break;
            case 7:
               moveX = AudioEngine.subtract(focusSprite.x, frameCounter);
               moveY = AudioEngine.subtract(focusSprite.y, 1 * AudioEngine.toFixed(Math.abs(180)));
               // This works out to data[2] * 24; for example, data[2] = 5 gives a speed of 120.
               speed = ((focusSprite.data[2] << 4) * 3) / 2;
               break;
            case 8:
               moveX = AudioEngine.subtract(focusSprite.x + focusSprite.target.x >> 1, frameCounter);
               moveY = AudioEngine.subtract(focusSprite.target.y, 1 * AudioEngine.toFixed(Math.abs(180)));
               speed = ((focusSprite.data[2] << 4) * 3) / 2;
               break;
            case 9:
               if (Character.chaseFlag && Character.chaseDist > 0) {
                  int ax = Animator.cameraX(1);
                  int ay = Character.chaseBase + 400;
                  int bx = Character.chaseDist + ay;
                  // The chase takes over the layer-1 scroll once the view reaches chaseBase + 400
                  // + chaseDist. The cursor and the character are then placed from that point, and
                  // the character's velocity becomes the distance it was moved.
                  if (ax + 400 >= bx) {
                     int ox = bx - ay;
                     cursor.x = (ox < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(ox));
                     Animator.setPosition(1, ox, Animator.cameraY(1));
                     int px = focusSprite.x;
                     int tx = focusSprite.x;
                     if (Character.zone == 0) {
                        tx = cursor.x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset));
                     } else if (Character.zone == 1) {
                        tx = cursor.x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset));
                     } else if (Character.zone == 2) {
                        tx = cursor.x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset));
                     }

                     focusSprite.setX(tx + Character.viewOffset);
                     int vx = focusSprite.x - px;
                     Character.scrollAll(vx, 0);
                     Character.chaseCount--;
                  }
               }

               if (Character.zone == 0) {
                  moveX = AudioEngine.subtract(focusSprite.x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset)));
               } else if (Character.zone == 1) {
                  moveX = AudioEngine.subtract(focusSprite.x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset)));
               } else if (Character.zone == 2) {
                  moveX = AudioEngine.subtract(focusSprite.x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Character.zoneOffset)));
               }

               // viewOffset is added to the character's x above, so it is taken off here to keep
               // the camera target in line with it.
               moveX -= Character.viewOffset;
               if (Character.followed != null && Character.followed.active) {
                  moveY = AudioEngine.subtract(focusSprite.y + Character.followed.y >> 1, frameTicks);
               } else {
                  moveY = AudioEngine.subtract(focusSprite.y, frameTicks);
               }

               if (focusSprite.mode != 4) {
                  speed = GameSettings.fixed240;
               } else {
                  speed = GameSettings.fixed120;
               }

               moveY -= 15360;
               break;
            case 10: //LINK
               moveX = AudioEngine.subtract(focusSprite.x + focusSprite.aimPiece.x >> 1, frameCounter);
               moveY = AudioEngine.subtract(focusSprite.y + focusSprite.aimPiece.y >> 1, frameTicks);
               speed = GameSettings.linkSpeed;
               break;
         }

         // Camera-bound actors limit the target in every mode except hold. canAct holds left, top,
         // right and bottom, and data[8..11] turn on each side's limit.
         if (turnCounter != 6) {
            for (int i = 0; i < Actor.visibleCount; i++) {
               if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])) {
                  Character c = (Character)Actor.actors[Actor.visibleList[i]];
                  if (c.type == 4 && c.data[1] == 8 && pointInRect(focusSprite.x, focusSprite.y, c.collisionBox)) {
                     if (c.data[8] == 1 && moveY < c.collisionBox[1]) {
                        moveY = c.collisionBox[1];
                     }

                     // 240 and 400 are the view height and width, as used for cameraOffset below,
                     // so the whole view stays inside the bound and not only its corner.
                     if (c.data[9] == 1 && moveY + 1 * AudioEngine.toFixed(Math.abs(240)) > c.collisionBox[3]) {
                        moveY = c.collisionBox[3] - 1 * AudioEngine.toFixed(Math.abs(240));
                     }

                     if (c.data[10] == 1 && moveX < c.collisionBox[0]) {
                        moveX = c.collisionBox[0];
                     }

                     if (c.data[11] == 1 && moveX + 1 * AudioEngine.toFixed(Math.abs(400)) > c.collisionBox[2]) {
                        moveX = c.collisionBox[2] - 1 * AudioEngine.toFixed(Math.abs(400));
                     }
                  }
               }
            }
         }

         int tx = moveX;
         int ty = moveY;
         // Modes 0 and 6 place the cursor at once; the other modes move it in steps no larger than
         // the speed.
         if (turnCounter == 0 || turnCounter == 6) {
            cursor.moveTo(tx, ty);
         } else {
            if (turnCounter == 1) {
               // While scrolling, a target behind the cursor in the scroll direction is ignored,
               // so the view never pulls back against the aim.
               if (scrollX > 0 && cursor.x > tx || scrollX < 0 && cursor.x < tx) {
                  tx = cursor.x;
               }

               if (scrollY > 0 && cursor.y > ty || scrollY < 0 && cursor.y < ty) {
                  ty = cursor.y;
               }
            }

            // This option overrides every mode with four times the base speed.
            if (optionFlagC) {
               speed = GameSettings.fixed120 << 2;
            }

            if (isFirstWorld()) {
               cursor.moveTowards(tx, ty, GameSettings.fixed120 * 3 / 4, speed);
            } else {
               int dx = AudioEngine.abs(cursor.x - tx);
               int dy = AudioEngine.abs(cursor.y - ty);
               // When one axis is already aligned, both axes get the full speed. Otherwise the
               // shorter axis is scaled down so the cursor moves in a straight line; for example,
               // speed 12 with dx 30 and dy 10 gives speedX 12 and speedY 4.
               if (dx == 0 || dy == 0) {
                  speedX = speed;
                  speedY = speed;
               } else if (dx >= dy) {
                  speedX = speed;
                  speedY = speed * dy / dx;
               } else {
                  speedY = speed;
                  speedX = speed * dx / dy;
               }

               cursor.moveTowards(tx, ty, speedX, speedY);
            }
         }

         // The cursor's offset from the character is kept, so modes 1 and 3 next frame hold the
         // same relative view.
         offsetX = cursor.x - focusSprite.x;
         offsetY = cursor.y - focusSprite.y;
         shakeY = 0;
         shakeX = 0;
         if (keyTimer > 0) {
            keyTimer--;
            // The shake direction is picked at random, but a repeat of the last one is replaced by
            // its opposite, (ra + 2) % 4, so two frames never shake the same way. Direction 0 is
            // up, 1 right, 2 down and 3 left, each by hudAlpha.
            int ra = AudioEngine.random(0, 4);
            if (ra == comboCount) {
               comboCount = (ra + 2) % 4;
            } else {
               comboCount = ra;
            }

            shakeX = comboCount == 1 ? hudAlpha : (comboCount == 3 ? -hudAlpha : 0);
            shakeY = comboCount == 0 ? -hudAlpha : (comboCount == 2 ? hudAlpha : 0);
         }

         // The cursor is in scaled units; the magnitude is scaled down and the sign put back, so
         // positive and negative positions scale alike. The shake is added after scaling, so it is
         // never stored in the cursor.
         Animator.setPosition(1, (cursor.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursor.x)) + shakeX, (cursor.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursor.y)) + shakeY);
         // The visible rectangle in scaled units: left, top, right (+400) and bottom (+240).
         clipBounds[0] = (Animator.cameraX(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1)));
         clipBounds[1] = (Animator.cameraY(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1)));
         clipBounds[2] = (Animator.cameraX(1) + 400 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) + 400));
         clipBounds[3] = (Animator.cameraY(1) + 240 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1) + 240));
      }
   }

   /**
    * Sets cameraX/cameraY to the focused character's position minus the offsets chosen by mode.
    */
   private static void placeCamera(int mode) {
      switch (mode) {
         case 0:
            // The fixed 200 and 120 offsets are half the 400x240 view, which centres that axis on
            // the character; the gap fields set the other placements.
            cameraX = focusSprite.x - (1 * AudioEngine.toFixed(Math.abs(200)));
            cameraY = focusSprite.y - gapHigh;
            break;
         case 1:
            cameraX = focusSprite.x - gapNear;
            cameraY = focusSprite.y - gapHigh;
            break;
         case 2:
            cameraX = focusSprite.x - gapNear;
            cameraY = focusSprite.y - (1 * AudioEngine.toFixed(Math.abs(120)));
            break;
         case 3:
            cameraX = focusSprite.x - gapNear;
            cameraY = focusSprite.y - gapLow;
            break;
         case 4:
            cameraX = focusSprite.x - (1 * AudioEngine.toFixed(Math.abs(200)));
            cameraY = focusSprite.y - gapLow;
            break;
         case 5:
            cameraX = focusSprite.x - gapFar;
            cameraY = focusSprite.y - gapLow;
            break;
         case 6:
            cameraX = focusSprite.x - gapFar;
            cameraY = focusSprite.y - (1 * AudioEngine.toFixed(Math.abs(120)));
            break;
         case 7:
            cameraX = focusSprite.x - gapFar;
            cameraY = focusSprite.y - gapHigh;
            break;
      }

   }

   /**
    * Starts the step sequence against target: fills stepSequence with three random values
    * (8, 10, 12 or 14 for type 42, else randomInt(7,15)), resets the step state, creates the
    * gauge and dialog layers and switches to screen 13. Does nothing when already on screen 13.
    */
   static void startBoss(Character target) {
      if (screenId == 13) return;
      stepSequence = new int[3];
      int height;
      if (target.type == 42) {
         for (height = 0; height < 3; height++) {
            // Type 42 draws only from 8, 10, 12 and 14: the first roll picks the outer pair (8/14)
            // or the inner pair (10/12), and the second roll picks the low or high member.
            boolean outerPair = AudioEngine.random(0, 100) > 50;
            boolean lowValue = AudioEngine.random(0, 100) < 50;
            if (outerPair) {
               stepSequence[height] = lowValue ? 8 : 14;
            } else {
               stepSequence[height] = lowValue ? 10 : 12;
            }
         }
      } else {
         for (height = 0; height < 3; height++) {
            // Other types draw each of the three steps with randomInt(7, 15).
            stepSequence[height] = AudioEngine.random(7, 15);
         }
      }

      curNpc = target;
      eventCount = 0;
      minValue = 0;
      msgCount = 0;
      isBadAnswer = false;
      isAnswerRequired = false;
      gauge = sprites[7];
      backLayer = new Animator(gauge, 200, 60);
      dialogBox = new Animator(sprites[12], Layout.width, Layout.height);
      // Puts the dialog box flush against the right edge of the 400-wide view.
      dialogBox.setPosition(400 - Layout.width, Layout.height);
      slideLayers();
      // Mode 3 keeps the camera at its current offset from the character while the sequence runs.
      turnCounter = 3;
      worldFrozen = true;
      changeState(13);
   }

   private static void slideLayers() {
      // After three steps the layers stop sliding.
      if (msgCount >= 3) {
         return;
      }
      backLayer.setAnimation(0, -1);
      dialogBox.setAnimation(0, -1);
   }

   /**
    * Clears all step-sequence resources: stepSequence, focusSprite2, and overlays.
    * Ensure: stepSequence = null; focusSprite2 = null; gauge = null; backLayer = null; dialogBox = null
    */
   private static void clearBattle() {
      stepSequence = null;
      curNpc = null;
      gauge = null;
      backLayer = null;
      dialogBox = null;
   }

   /**
    * Stores the given coordinates as savedX/savedY; when both are non-negative,
    * creates targetArrow on first use.
    */
   private static void storeSaved(int x, int y) {
      playerPing = x;
      activeTimer = y;
      // A negative coordinate means nothing is stored, and no layer is created for it.
      if (playerPing < 0 || activeTimer < 0) {
         return;
      }
      if (targetArrow == null) {
         // Created only once and reused by later calls.
         targetArrow = new Animator(Actor.icons[3], 0, 0);
      }
   }

   /**
    * Restores the world from the saved snapshot fields: globals, flag tables, the player's or
    * the boss's state, and every savable actor from its 20-byte record in saveBuffer
    * (up to 400 records, matched by id). Actors without a record get type -1.
    */
   private static void restoreState() {
      //--- Global state restoration ---
      mapX = mapPos[0];
      attempts = mapPos[1];
      for (int i = 0; i < buddyTable.length; i++) {
        System.arraycopy(buddyBackup[i], 0, buddyTable[i], 0, buddyTable[i].length);
      }
      GameScreen.hasPlayer = GameScreen.savedHasPlayer;
      GameScreen.paused = GameScreen.savedPaused;
      ScreenEffects.fadeState = GameScreen.savedFadeState;
      ScreenEffects.fadeLevel = GameScreen.savedFadeLevel;
      // savedX/savedY come from the snapshot here, not from the last storeSaved call.
      GameScreen.playerPing = GameScreen.snapshotOffset[0];
      GameScreen.activeTimer = GameScreen.snapshotOffset[1];
      for (int i = 0; i < 2; i++) {
        for (int k0 = 0; k0 < 12; k0++) {
          Character.cellFlags[i][k0] = GameScreen.savedFlags[i][k0];
          System.arraycopy(GameScreen.collisionMaps[i][k0], 0,
                           Character.animFrames[i][k0], 0, 8);
        }
      }

      //--- Actor restoration ---
      if (GameScreen.savedFrame != -1) {
        Character c = (Character)Actor.findById(GameScreen.savedFrame);
        c.reset();
      }
      if (!isBossWorld()) {
        if (!isFirstWorld()) {
          GameScreen.playerSprite.selectDirection(GameScreen.savedSprite);
          // A player saved with no health left comes back in state 1 rather than in the saved
          // state.
          if (GameScreen.playerSprite.gridCells != null && GameScreen.playerSprite.gridCells[2] <= 0)
            GameScreen.playerSprite.selectDirection(1);
          int[] d = GameScreen.playerSprite.getCellInfo(6);
          GameScreen.playerSprite.colBuf[1] = d[7];
          GameScreen.playerSprite.colBuf[2] = d[7];
          // Any boost in slot 1 clears slots 3 and 4.
          if (GameScreen.playerSprite.colBuf[1] > 0) {
            GameScreen.playerSprite.colBuf[4] = 0;
            GameScreen.playerSprite.colBuf[3] = 0;
          }
        }
        GameScreen.playerSprite.moveTo(GameScreen.snapshotPos[0],
                                      GameScreen.snapshotPos[1]);
      } else {
        GameScreen.bossSprite.moveTo(GameScreen.snapshotPos[0],
                                       GameScreen.snapshotPos[1]);
        if (GameScreen.savedHasLock) {
          Character.selectColumn(1);
          GameScreen.bossSprite.place(Character.getUnitId(2), -1);
        }
      }
      GameScreen.paused = GameScreen.savedPaused;
      for (int i = 0; i < Actor.actors.length; i++) {
        Actor c = Actor.actors[i];
        if (c == null || !c.pushable) {
          continue;
        }

        boolean found = false;
        // Each record is 20 bytes: id at 0; x and y at 2 and 4, stored unscaled; mode at 6; flags
        // in little-endian bytes 8..11; direction at 12; animation speed at 14; then facing,
        // extra, dead and active bytes at 16..19. 400 slots span 8000 bytes.
        for (int slot = 0; slot < 400; slot++) {
          int off = slot * 20;
          if (readShort(GameScreen.saveBuffer, off + 0) == c.id) {
            int px = readShort(GameScreen.saveBuffer, off + 2);
            int py = readShort(GameScreen.saveBuffer, off + 4);
            // The sign is split off so that negative coordinates scale the same way as positive
            // ones.
            px = (px < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(px));
            py = (py < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(py));
            c.moveTo(px, py);
            c.mode = readShort(GameScreen.saveBuffer, off + 6);
            c.flags = (GameScreen.saveBuffer[off + 8] & 0xFF)
                    | ((GameScreen.saveBuffer[off + 9] & 0xFF) << 8)
                    | ((GameScreen.saveBuffer[off + 10] & 0xFF) << 16)
                    | ((GameScreen.saveBuffer[off + 11] & 0xFF) << 24);
            c.direction = readShort(GameScreen.saveBuffer, off + 12);
            int animSpeed = readShort(GameScreen.saveBuffer, off + 14);
            c.facing = readByte(GameScreen.saveBuffer, off + 16);
            c.extra = readByte(GameScreen.saveBuffer, off + 17);
            c.dead = readByte(GameScreen.saveBuffer, off + 18) > 0;
            boolean active = readByte(GameScreen.saveBuffer, off + 19) > 0;
            // A solid actor that comes back to life resets its position instead of reapplying its
            // facing; every other actor takes its facing from the record.
            if (!c.active && active && Character.isEnemyType(c.type))
              ((Character)c).initType();
            else
              c.setDirection(c.direction, c.facing, true);
            if (c.animator != null)
              c.animator.setFrame((short)animSpeed);
            c.active = active;
            // A solid actor restored in mode 7 has its range cleared.
            if (Character.isEnemyType(c.type) && c.mode == 7) {
              c.range = 0;
            }
            found = true;
            break;
          }
        }
        // Actors with no matching record are marked with type -1.
        if (!found)
          c.type = -1;
      }
      if (GameScreen.savedArg > 0)
        dispatchCommand(100, 0, GameScreen.savedArg, -1, -1);
      if (!isBossWorld()) {
        dispatchCommand(113, GameScreen.playerSprite.id, -1, -1, -1);
        if (GameScreen.savedChild != 0) {
          // The partner is moved onto the player and the motion counters are reset, so the follow
          // trail starts fresh at the restored position.
          Character.leader = (Character) Character.findById(GameScreen.savedChild);
          Character.leader.extra = 4;
          Character.leader.moveTo(GameScreen.playerSprite.x,
                                     GameScreen.playerSprite.y);
          GameScreen.playerSprite.clearAccumulators();
          Character.posCounter = 0;
          Character.mapCount = GameScreen.savedCount;
        } else {
          Character.leader = null;
          // With no saved partner, the camera goes back to following the player.
          GameScreen.focusSprite = GameScreen.playerSprite;
        }
      } else {
        dispatchCommand(113, GameScreen.bossSprite.id, -1, -1, -1);
      }
   }

   /**
    * Returns whether the actor is solid: types 4, 6, 8, 12, 16, 18, 21, 22, 24, 27, 28, 32, 33,
    * 40 and 43 always, type 2 when data[9] is 1, type 23 when data[2] is 0, no other type.
    */
   static boolean isSolidActor(Actor actor) {
      switch (actor.type) {
         // Type 2 counts as solid only when data[9] is 1, and type 23 only when data[2] is 0.
         case 2: return actor.data[9] == 1;
         case 23: return actor.data[2] == 0;
         case 4: case 6: case 8: case 12: case 16: case 18: case 21:
         case 22: case 24: case 27: case 28: case 32: case 33:
         case 40: case 43:
            return true;
         default: return false;
      }
   }

   public static boolean isDialogShown() {
      // -1 means that no dialog is shown.
      return dialogState != -1;
   }

    private static Animator dialogArrow;
    private static Sprite medFont;
    private static Sprite smallFont;
    private static int boxY;
    private static String dialogTitle;
    private static int dialogX;
    private static int dialogY;
    private static int dialogTextH;
    private static int dialogTitleH;
    private static int dialogH;
    private static short[] textWidths;
    private static short[] titleWidths;
    private static int optionRowH;
    private static int dialogMaxW;
    private static int timerLeft;
    private static int pauseFrames;
    private static int animMode;
    private static int[][] bufferState;
    private static Image[] tileImages;
    private static int bufferIndex;
    private static boolean soundEnabled;
    private static int targetIndex;
    private static long lastSentAt;
    private static long currentTime;
    private static boolean vibrationOn;
    private static char[] charBuffer;
    private static int[][] statRows;
    private static int currentButton;
    private static long elapsedTime;
    private static int restartCount;
    private static long[] historyA;
    private static long[] historyB;
    private static long frameStartMs;
    private static long historyCount;

    public static boolean hasTimer() {
        return timerLeft >= 0;
    }

    static void clearDialog() {
        dialogState = -1;
    }

    private static void showDialog(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        String txtAt = getText(i);
        String txtAt2 = getText(i2);
        int i8 = i3;
        // -1 centres the dialog horizontally at 200 and -2 puts it at the right edge 400; any
        // other value is used as the x coordinate unchanged.
        dialogX = i8 == -1 ? 200 : i8 == -2 ? 400 : i8;
        int i12 = i4;
        // -1 centres the dialog vertically at 120 and -2 puts it at the bottom edge 240; any other
        // value is used as the y coordinate unchanged.
        dialogY = i12 == -1 ? 120 : i12 == -2 ? 240 : i12;
        dialogW = i5;
        dialogStyle = i7;
        dialogText = txtAt2;
        dialogState = i6;
        dialogTitle = txtAt;
        selectedOption = 0;
        backgroundColor = -1811939328;
        activeSprite = null;
        lockState = 0;
        Sprite sprite = fonts[0];
        Sprite sprite2 = fonts[1];
        // The option row height is recomputed only when either font object changes, so repeated
        // dialogs with the same fonts skip the measurement.
        if (smallFont != sprite || medFont != sprite2) {
            smallFont = sprite;
            medFont = sprite2;
            optionRowH = sprite2.getLeading() + medFont.getHeight();
        }
        layoutDialog();
        boxY = 0;
        statusPhase = 0;
        boxStyle = 20;
        uiFlags = 65544;
        // Every new dialog restarts the timer at 5 with no pause frames; because the value is not
        // -1, the flags just set above are kept.
        setTimer(5, -1, true);
        visibleChars = -1;
        // State 1 dialogs slide in horizontally (mode 0), all other states slide in vertically
        // (mode 1).
        if (dialogState == 1) {
            setAnimMode(0);
            return;
        }
        setAnimMode(1);
    }

    /**
     * Sizes the dialog from its current text, title, state and icon; with neither text nor title
     * there is nothing to show, so the dialog is closed instead.
     */
    private static void layoutDialog() {
        if (dialogText == null && dialogTitle == null) {
            dialogState = -1;
            return;
        }
        Input.reset();
        // A row height under 10 is taken as not yet measured and is rebuilt from the medium font.
        if (optionRowH < 10) {
            optionRowH = medFont.getLeading() + medFont.getHeight();
        }
        // A negative width means full width 360; zero means fit to the text (or the title when
        // there is no text) plus 20 of padding, capped at 360. For example, text measuring 150
        // gives a width of 170.
        if (dialogW < 0) {
            dialogW = 360;
        } else if (dialogW == 0) {
            if (dialogText != null) {
                medFont.measure(dialogText);
                dialogW = Math.min(Sprite.textWidth() + 20, 360);
            } else {
                smallFont.measure(dialogTitle);
                dialogW = Math.min(Sprite.textWidth() + 20, 360);
            }
        } else if (dialogState == 1) {
            dialogW = Math.max(dialogW, 250);
        }
        // The wrap width leaves 10 of padding on each side, and 32 more when an icon is shown.
        dialogMaxW = dialogW - 20;
        if (activeSprite != null) {
            dialogMaxW -= 32;
        }
        if (dialogText == null) {
            dialogTextH = 0;
        } else {
            // The copy length is taken from titleWidths, not textWidths, so both arrays must be at
            // least that long. The first wrapped entry holds the line count, which is multiplied
            // by the row height to give the text height.
            System.arraycopy(wrapText(medFont, dialogText, dialogMaxW), 0, textWidths, 0, titleWidths.length);
            dialogTextH = optionRowH * textWidths[0];
        }
        dialogH = dialogTextH + 20;
        if (dialogTitle != null) {
            // Entry 0 of the wrap result is the line count; the title block also adds 20 of
            // spacing to the height.
            System.arraycopy(wrapText(smallFont, dialogTitle, dialogMaxW), 0, titleWidths, 0, titleWidths.length);
            dialogTitleH = (smallFont.getLeading() + smallFont.getHeight()) * titleWidths[0];
            dialogH += dialogTitleH + 20;
        }
        switch (dialogState) {
            case 1:
                // State 1 reserves one more option row, minus the trailing leading, below the
                // text.
                dialogH += 20 + optionRowH - medFont.getLeading();
                break;
        }
        // The arrow animator is built only once and is then reused by every dialog.
        if (dialogArrow == null) {
            dialogArrow = new Animator(sprites[12], 0, 0);
            dialogArrow.setAnimation(1, -1);
        }
    }

    private static void setAnimMode(int i) {
        animMode = i;
        switch (i) {
            case 0:
                animHeight = 0;
                animHeightStep = 50;
                return;
            case 1:
                animWidth = 0;
                animWidthStep = 50;
                break;
        }
    }

    private static void setTimer(int i, int i2, boolean z) {
        timerLeft = i;
        pauseFrames = i2;
        messagePending = true;
        // A timer of -1 also resets the dialog flags to 8.
        if (i == -1) {
            uiFlags = 8;
        }
    }

    /**
     * Keeps up to four 32x32 solid-colour tiles cached by colour. Column 1 of bufferState holds
     * the colour and column 0 a countdown. A cache hit leaves bufferIndex on the match; otherwise
     * the scan stops at the first slot whose countdown has reached zero, or at the last slot, and
     * that slot is overwritten.
     */
    private static void ensureTileBuffer(int i) {
        if (bufferIndex == -1) {
            tileImages = new Image[4];
            bufferState = new int[4][2];
            bufferIndex = 0;
        }
        int i2 = i;
        boolean z = false;
        bufferIndex = 0;
        while (bufferIndex < bufferState.length) {
            if (bufferState[bufferIndex][1] == i2) {
                z = true;
                break;
            } else if (bufferIndex == bufferState.length - 1 || bufferState[bufferIndex][0] == 0) {
                break;
            } else {
                bufferIndex++;
            }
        }
        // The tile is rebuilt both when the colour is not found and when the slot has no image,
        // for example on the first use after allocation.
        if (!z || tileImages[bufferIndex] == null) {
            int i3 = bufferIndex;
            int i4 = i2;
            int i5 = i3;
            // The 1024 pixels form a single 32x32 tile filled with the colour passed in.
            int[] iArr = new int[1024];
            for (int i6 = 0; i6 < iArr.length; i6++) {
                iArr[i6] = i4;
            }
            tileImages[i5] = ScreenEffects.createImage(iArr, 32, 32, true);
            bufferState[bufferIndex][1] = i2;
        }
        // Marking the slot at 4 and decrementing all slots on each draw means a colour unused for
        // four frames becomes free for reuse.
        bufferState[bufferIndex][0] = 4;
    }

    /**
     * Fills the rectangle with the cached colour tile and, for style 0, draws a border from frames
     * 34 to 41. Negative sizes draw nothing.
     */
    static void drawFrame(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        int i8;
        int i9;
        int i10 = i5;
        if (i3 < 0 || i4 < 0) {
            return;
        }
        ensureTileBuffer(i6);
        for (int i11 = 0; i11 < bufferState.length; i11++) {
            if (bufferState[i11][0] > 0) {
                bufferState[i11][0] = bufferState[i11][0] - 1;
            }
        }
        AudioEngine.setClip(graphics, i, i2, i3, i4);
        // The extra tile in each direction covers any remainder; the clip removes the overhang.
        // For example, a width of 400 needs 13 columns.
        int i12 = (i3 / 32) + 1;
        int i13 = (i4 / 32) + 1;
        int i14 = 0;
        int i15 = i2;
        while (i14 < i13) {
            int i16 = 0;
            int i17 = i;
            while (i16 < i12) {
                ScreenEffects.drawAnchored(graphics, tileImages[bufferIndex], i17, i15, 20);
                i16++;
                i17 += 32;
            }
            i14++;
            i15 += 32;
        }
        AudioEngine.setClip(graphics, 0, 0, 400, 240);
        switch (i10) {
            case 0:
                Sprite frameSprite = sprites[11];
                int i18 = frameSprite.frameWidth(36);
                int i19 = frameSprite.frameHeight(34);
                // A zero or negative frame height would stall the side loop, so 32 is used
                // instead.
                if (i19 <= 0) {
                    i19 = 32;
                }
                // Each edge is clipped to the span of the rectangle so the last repeated piece
                // does not spill past a corner.
                AudioEngine.setClip(graphics, i, 0, i3, 240);
                for (i9 = i; i9 < i + i3; i9 += i18) {
                    frameSprite.drawFrame(graphics, 36, i9, i2, 0);
                    frameSprite.drawFrame(graphics, 37, i9, i2 + i4, 0);
                }
                AudioEngine.setClip(graphics, 0, i2, 400, i4);
                for (i8 = i2; i8 < i2 + i4; i8 += i19) {
                    frameSprite.drawFrame(graphics, 34, i, i8, 0);
                    frameSprite.drawFrame(graphics, 35, i + i3, i8, 0);
                }
                AudioEngine.setClip(graphics, 0, 0, 400, 240);
                frameSprite.drawFrame(graphics, 38, i, i2, 0);
                frameSprite.drawFrame(graphics, 39, i + i3, i2, 0);
                frameSprite.drawFrame(graphics, 40, i, i2 + i4, 0);
                frameSprite.drawFrame(graphics, 41, i + i3, i2 + i4, 0);
                return;
            default:
                return;
        }
    }

    public static void playSound(int i) {
        playSound(0, i, false);
    }

    public static void playSoundIdle(int i) {
        playSound(0, i, false);
    }

    public static void playSoundAlt(int i) {
        playSound(0, i, false);
    }

    public static void playSoundOpt(int i, boolean z) {
        playSound(0, i, z);
    }

    /**
     * Only one sound channel is used. Nothing plays while channel 0 is busy, and every call that
     * gets past that check sleeps 100 ms, blocking the caller.
     */
    private static void playSound(int i, int i2, boolean z) {
        try {
            if (Animator.isPlaying(0)) {
                return;
            }
        } catch (Exception e) {
        }
        try {
            Thread.sleep(100L);
        } catch (Exception e2) {
        }
        if (soundEnabled) {
            currentTime = AudioEngine.now();
            // A sound with a lower weight interrupts at once; others wait for the current sound's minimum gap.
            if (weightOf(i2) < weightOf(targetIndex)) {
                lastSentAt = AudioEngine.now();
                Animator.play(0, i2, 1, 100, weightOf(i2));
                targetIndex = i2;
                return;
            }
            // A sound of equal or higher weight starts only after the current sound's gap in
            // timeStamps has passed.
            if (weightOf(i2) >= weightOf(targetIndex) && currentTime - lastSentAt >= soundDurations[targetIndex]) {
                lastSentAt = AudioEngine.now();
                Animator.play(0, i2, 1, 100, weightOf(i2));
                targetIndex = i2;
            }
        }
    }

    /**
     * Lower weights take priority. Ids with no listed case, including 35, the idle marker, get the
     * top weight 15, so any listed sound other than 13 can interrupt them.
     */
    private static int weightOf(int i) {
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 0;
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
            case 11:
                return 5;
            case 10:
                return 4;
            case 12:
                return 6;
            case 13:
                return 15;
            case 14:
                return 8;
            case 15:
                return 9;
            case 16:
            case 33:
                return 10;
            case 17:
                return 11;
            case 18:
                return 13;
            case 19:
                return 14;
            case 20:
                return 12;
            case 26:
            case 27:
                return 3;
            default:
                return 15;
        }
    }

    public static void stopSound(int i) {
        if (soundEnabled) {
            Animator.stop(0);
            // 35 marks that nothing is playing, so the next sound is not held back by the gap
            // check.
            targetIndex = 35;
        }
    }

    public static void stopAllSounds() {
        stopSound(0);
        stopSound(0);
        stopSound(0);
        stopSound(0);
    }

    private static void pulseTarget(int i) {
        if (soundEnabled) {
            Animator.pause(0);
        }
    }

    private static void setAudio(boolean z) {
        soundEnabled = z;
        // The setting is saved before any sound is tried, so it persists even if playback then
        // fails.
        saveSetting(0, (byte) (soundEnabled ? 1 : 0));
        if (soundEnabled) {
            playSound(0, 21, false);
            return;
        }
        stopAllSounds();
        Animator.stopAll();
        targetIndex = 35;
    }

    private static void setVibrationOn(boolean z) {
        vibrationOn = z;
    }

    private static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void vibrateIfOn(int i) {
        if (isVibrationOn()) {
            AudioEngine.vibrate(i);
        }
    }

    // Ids from 1000 up map onto the text table from entry 174 on.
    static String getText(int i) {
        String a;
        // For example, id 1005 reads entry 179. Negative ids give null.
        int i2 = i >= 1000 ? 174 + (i % 1000) : i;
        if (i2 < 0) {
            a = null;
        } else {
            a = AudioEngine.textAt(i2);
        }
        return a;
    }

    /**
     * Replaces every non-overlapping match from left to right. A null source gives null; a null
     * pattern or replacement returns the source unchanged.
     */
    private static String replaceAll(String str, String str2, String str3) {
        if (str == null) {
            return null;
        }
        if (str2 == null || str3 == null) {
            return str;
        }
        StringBuffer stringBuffer = new StringBuffer(256);
        int i = 0;
        int i2 = 0;
        while (true) {
            int indexOf = str.indexOf(str2, i);
            // The remaining tail starts at the end of the last match, which i2 tracks.
            if (indexOf <= -1) {
                stringBuffer.append(str.substring(i2));
                return stringBuffer.toString();
            }
            stringBuffer.append(str.substring(i, indexOf));
            stringBuffer.append(str3);
            i = indexOf + str2.length();
            i2 = i;
        }
    }

    private static void prepareFonts() {
        if (fonts[1] == null) {
            fonts[1] = loadSprite(1, false);
        }
        if (fonts[0] == null) {
            fonts[0] = loadSprite(0, false);
        }
        fonts[1].setPalette(0);
        short[] sArr = (short[]) AudioEngine.loadObject(3);
        fonts[1].setCharMap(sArr);
        fonts[0].setCharMap(sArr);
    }

    /**
     * Inserts commas every three digits from the right and puts any minus sign back in front. For
     * example, -1234567 gives "-1,234,567". Math.abs of Integer.MIN_VALUE stays negative.
     */
    private static String formatNumber(int i) {
        int length;
        String valueOf = String.valueOf(Math.abs(i));
        if ((length = valueOf.length()) > 3) {
            // For example, 7 digits need (7-1)/3 = 2 commas.
            int separators = (length - 1) / 3;
            char[] cArr = new char[length + separators];
            int i2 = 0;
            for (int i3 = length - 1; i3 > -1; i3--) {
                if ((length - 1) - i3 > 0 && ((length - 1) - i3) % 3 == 0) {
                    cArr[(i3 + separators) - i2] = ',';
                    i2++;
                }
                cArr[(i3 + separators) - i2] = valueOf.charAt(i3);
            }
            valueOf = new String(cArr);
        }
        if (i < 0) {
            return "-" + valueOf;
        }
        return valueOf;
    }

    private static boolean isSpecialChar(char c) {
        for (int i = 0; i < charBuffer.length; i++) {
            if (c == charBuffer[i]) {
                return true;
            }
        }
        return false;
    }

    // Replaces a space standing before a special character with '%'.
    private static String encodeSpaces(String str) {
        StringBuffer stringBuffer = new StringBuffer(str);
        int length = stringBuffer.length();
        for (int i = 0; i < length; i++) {
            char charAt = stringBuffer.charAt(i);
            if (i + 1 < length) {
                char charAt2 = stringBuffer.charAt(i + 1);
                if (charAt == ' ' && isSpecialChar(charAt2)) {
                    stringBuffer.setCharAt(i, '%');
                }
            } else {
                return stringBuffer.toString();
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Spaces are encoded first so the wrapper treats a space before a special character
     * differently from a normal break.
     */
    private static short[] wrapText(Sprite sprite, String str, int i) {
        return sprite.wrapLines(encodeSpaces(str), i, 0);
    }

    private static void runResults(int i) {
        if (i == 0) {
            currentButton = currentBank;
            statRows = new int[6][2];
            statRows[0][0] = attempts;
            // Scores: 150 per attempt, 50 per kill, range relative to hitHalfHeight scaled to 500,
            // a time bonus, and -100 per restart. Row 5 holds the total of rows 0 to 4.
            statRows[0][1] = 150 * attempts;
            statRows[1][0] = mapX;
            statRows[1][1] = 50 * mapX;
            Character shown = isBossWorld() ? bossSprite : playerSprite;
            statRows[2][0] = shown.range;
            statRows[2][1] = 500 * shown.range / shown.maxHp;
            // elapsedTime is converted to seconds in place, so running this step twice would
            // divide it again.
            elapsedTime /= 1000L;
            statRows[3][0] = (int) elapsedTime;
            // 180 s or more earns 500, 140 to 179 s earns 1000, and anything faster earns 1500.
            if (elapsedTime >= 180) {
                statRows[3][1] = 500;
            } else if (elapsedTime >= 140) {
                statRows[3][1] = 1000;
            } else {
                statRows[3][1] = 1500;
            }
            statRows[4][0] = restartCount;
            statRows[4][1] = -100 * restartCount;
            for (int i2 = 0; i2 < statRows.length - 1; i2++) {
                statRows[5][1] = statRows[5][1] + statRows[i2][1];
            }
            releaseResources();
            releaseLayers();
            releaseSprites();
            ensureHudSprite();
            // The next world is capped at the last one; the unlocked count in savedRecord[8] rises
            // by one only when this world reaches it.
            pendingState = Math.min(currentBank + 1, itemCount - 1);
            if (pendingState >= saveBytes[8]) {
                byte[] bArr = saveBytes;
                bArr[8] = (byte) (bArr[8] + 1);
            }
            currentBank = pendingState;
            saveSettings();
            stopSound(0);
            playSound(0, 6, false);
            Input.reset();
            Input.block(6);
            AudioEngine.clearKeyStates();
        }
        if (i == 1) {
            if (Input.wasPressed(Layout.okKey)) {
                playSound(0, 22, false);
                if (isFinalWorld() && lastPosY < difficulty && difficulty == 1) {
                    goToScreen(26);
                } else {
                    if (Character.savedState != null) {
                        Character.savedState = null;
                    }
                    enterWorld(pendingState);
                }
            } else if (!isFinalWorld() && Input.wasPressed(Layout.back)) {
                if (Character.savedState != null) {
                    Character.savedState = null;
                }
                startCutscene();
                playSound(0, 22, false);
            }
            Input.update();
        }
        if (i == 2) {
            Graphics graphics = AudioEngine.graphics;
            clearScreen();
            AudioEngine.setClip(0, 46, 400, 148);
            paintHud(graphics);
            AudioEngine.setClip(0, 0, 400, 240);
            if (isFinalWorld()) {
                setSoftKeys(0, -1, false);
            } else {
                setSoftKeys(0, 2, false);
            }
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, getText(122), 200, 10, 17);
            // Rows are spaced at four thirds of the large font height.
            int h = (fonts[1].getHeight() << 2) / 3;
            drawFrame(graphics, 0, 60, 400, 120, 0, -1811939328);
            int i3 = 60 - (h - 5);
            fonts[0].drawString(graphics, getText(163), 240, i3, 9);
            fonts[0].drawString(graphics, getText(145), 380, i3, 9);
            for (int i4 = 0; i4 < statRows.length; i4++) {
                i3 += h;
                if (i4 == 5) {
                    // The total row gets an extra half gap; it has no first column, so only its
                    // score is drawn.
                    i3 += h / 2;
                }
                fonts[1].setPalette(0);
                fonts[1].drawString(graphics, getText(buttonImageIds[i4]), 10, i3, 20);
                fonts[0].setPalette(0);
                if (i4 < 5) {
                    if (i4 == 3) {
                        // Time is shown as mm:ss. For example, 125 s shows as 02:05.
                        fonts[0].drawString(graphics, Character.padNumber(statRows[i4][0] / 60, 2) + ":" + Character.padNumber(statRows[i4][0] % 60, 2), 240, i3, 24);
                    } else {
                        fonts[0].drawString(graphics, formatNumber(statRows[i4][0]), 240, i3, 24);
                    }
                }
                fonts[0].drawString(graphics, formatNumber(statRows[i4][1]), 380, i3, 24);
            }
            paintSoftKeys(graphics);
        }
    }

    private static boolean isFinalWorld() {
        return currentButton == itemCount - 1;
    }

    private static void startCutscene() {
        chunkIds[0] = 0;
        nextScreenKind = 2;
        subMode = 7;
        goToScreen(5);
    }

    private static void enterWorld(int i) {
        // The world is capped at the last index; the final world leads to state 20 instead of 5.
        pendingState = Math.min(i, itemCount - 1);
        subMode = 18;
        nextScreenKind = 1;
        isResume = false;
        savedArg = 0;
        goToScreen(isFinalWorld() ? 20 : 5);
    }

    private static void showIntro() {
        // childWorld only ever rises to the current difficulty, and the frame state is reset only
        // when it does.
        if (lastPosY < difficulty) {
            lastPosY = difficulty;
            saveSettings();
        }
        introText = getText(171);
        introWidths = wrapText(fonts[0], introText, 380);
        setSoftKeys(4, -1, false);
    }

    private static void checkIntroInput() {
        if (Input.isReleased(Layout.okKey)) {
            playSound(0, 22, false);
            enterWorld(pendingState);
        }
    }

    private static void drawIntro(Graphics graphics) {
        clearScreen();
        fonts[0].setPalette(2);
        fonts[0].drawWrapped(graphics, introText, introWidths, 200, 120, 0, -1, 3, -1);
    }

    private static void saveOptions() {
        stopWatch[0] = (byte) (optionFlagB ? 1 : 0);
        stopWatch[1] = (byte) (optionFlagA ? 1 : 0);
        stopWatch[2] = (byte) (optionFlagC ? 1 : 0);
        stopWatch[3] = (byte) (toggleA ? 1 : 0);
        stopWatch[4] = (byte) (toggleB ? 1 : 0);
        stopWatch[5] = (byte) (toggleC ? 1 : 0);
        stopWatch[6] = (byte) (toggleD ? 1 : 0);
        stopWatch[7] = (byte) (toggleE ? 1 : 0);
        stopWatch[8] = (byte) (toggleF ? 1 : 0);
        stopWatch[9] = (byte) (showFps ? 1 : 0);
        stopWatch[10] = (byte) (showHud ? 1 : 0);
        stopWatch[11] = 0;
        current_menu_index = 0;
    }

    static void startFrameTimer() {
        frameStartMs = System.currentTimeMillis();
    }

    static void markStage(int i) {
        if (skipNext) {
            long currentTimeMillis = System.currentTimeMillis();
            historyA[i] = historyA[i] + (currentTimeMillis - frameStartMs);
            frameStartMs = currentTimeMillis;
        }
    }

    private static void drawDebugStats(Graphics graphics) {
        for (int i = 0; i < 8; i++) {
            historyB[i] = Math.max(historyB[i], historyA[i]);
        }
        historyCount++;
        // Stage timings are collected only on every tenth drawn frame.
        skipNext = historyCount % 10 == 0;
        Sprite sprite = fonts[1];
        int i2 = 10;
        graphics.setColor(0);
        graphics.fillRect(0, 10, 400, 270);
        for (int i3 = 0; i3 < 8; i3++) {
            sprite.drawString(graphics, "MAX: " + historyB[i3], 0, i2, 0);
            sprite.drawString(graphics, profileLabels[i3] + historyA[i3], 200, i2, 0);
            i2 += 30;
        }
        sprite.drawString(graphics, "DESC: " + (String) null, 0, i2, 0);
    }

    private static void runPrompt(int i) {
        if (i == 0) {
            ensureHudSprite();
            setSoftKeys(4, -1, false);
            playSound(0, 22, false);
            currentText = fonts[0].wrapText(getText(137), 380);
        }
        if (i == 1 && Input.isHeld(Layout.okKey)) {
            chunkIds[0] = 0;
            isNight = true;
            goToScreen(28);
        }
        if (i == 2) {
            clearScreen();
            drawText(0, 0, currentText, 200, 120, 3);
        }
    }

    private static void drawBlink(int i) {
        // Visible for 7 of every 15 frames.
        if (AudioEngine.frameCount % 15 > 7) {
            drawText(0, 1, getText(19), 200, i, 17);
        }
    }

    private static void resetGame() {
        setWorld(0);
        pendingState = -1;
        startRun();
    }

    private static void startRun() {
        isResume = false;
        modeSelector = 1;
        subMode = 18;
        nextScreenKind = 1;
        goToScreen(5);
    }

    private static void setIntroText(int[] iArr) {
        String txtAt = getText(iArr[0]);
        String txtAt2 = getText(iArr[1]);
        dialogTitle = txtAt;
        introText = txtAt2;
        introWidths = wrapText(fonts[1], introText, 380);
    }

    private static int nextScreen;
    private static boolean screenChangePending;
    public static int timeSinceSplash;
    private static int uiFlags;
    private static int selectedOption;
    private static int dialogStyle;
    private static int visibleChars;
    private static int animHeight;
    private static int animHeightStep;
    private static int animWidth;
    private static int animWidthStep;
    private static int scrollStep;
    private static int scrollPos;
    private static int scrollSpeed;
    private static Graphics backGraphics;
    private static boolean skipSave;
    static int refreshState;
    private static int keyState;
    private static int dirState;
    static int blinkTick;
    private static int blinkCounter;

    /**
     * Scales base by a per-difficulty percentage. Example: base 200 with a table entry of 150
     * gives 200 * 150 / 100 = 300. Multiplication comes before division so small bases keep
     * precision. difficulty must be a valid index into both tables.
     */
    static int scaleByDifficulty(int base, boolean useA) {
        return base * (useA ? difficultyScaleA : attributeData)[difficulty] / 100;
    }

    static int difficultyBonus() {
        return difficultyBonus[difficulty];
    }

    /**
     * Rolls 0..99 against the difficulty's two ascending thresholds. A roll below bounds[0] gives
     * 99, below bounds[1] gives 98, and anything else gives -1. For example, bounds {10, 30} give
     * 99 for 10% of rolls and 98 for 20%.
     */
    static int rollChance() {
        int roll = AudioEngine.random(0, 100);
        int result = -1;
        int[] bounds = layoutGrid[difficulty];
        if (roll < bounds[0]) {
            result = 99;
        } else if (roll < bounds[1]) {
            result = 98;
        }
        return result;
    }

    private static void returnToMenu() {
        playSound(0, 22, false);
        goToScreen(fromGame && Overlay.isAvailable() ? 27 : 7);
    }

    private static void drawScrollingText(Graphics graphics) {
        if (introText == null) {
            return;
        }

        int textEnd;
        // Start row of the visible scroll window: lines above y 40 are skipped. scrollStep is one
        // line height plus leading, so it must be non-zero before this runs, which
        // startScrollingText ensures.
        int startIndex = ((textEnd = AudioEngine.max(40, scrollPos)) - scrollPos) / scrollStep;
        // Last line index that can still start above y 180, the bottom edge the text scrolls in
        // from.
        int endIndex = (180 - scrollPos) / scrollStep;
        // Y of the first drawn line. While text still sits below the top edge it is the scroll
        // position plus one step; otherwise it snaps to the first line boundary inside the window.
        int startX = textEnd > 40 ? scrollPos + scrollStep : textEnd + (scrollStep - (40 - scrollPos) % scrollStep);
        AudioEngine.setClip(graphics, 0, 50, 400, 135);
        // scrollSpeed is -1, so the text moves up one pixel per frame.
        scrollPos += scrollSpeed;
        // scrollLines[0] holds the line count. Once the first visible index passes it, every line
        // has left the window and the text restarts from the bottom.
        if (startIndex > introWidths[0]) {
            scrollPos = 180;
        }
        fonts[1].setPalette(0);
        fonts[1].drawWrapped(graphics, introText, introWidths, 200, startX, startIndex, endIndex - startIndex, 17, -1);
        // Restore the full 400x240 clip so later drawing in the frame is not cut to the scroll
        // window.
        AudioEngine.setClip(graphics, 0, 0, 400, 240);
    }

    private static void startScrollingText(String text, int width) {
        introText = text;
        introWidths = wrapText(fonts[1], introText, width);
        // Text starts at the bottom of the scroll window and moves upward from there.
        scrollPos = 180;
        scrollSpeed = -1;
        scrollStep = fonts[1].getHeight() + fonts[1].getLeading();
    }

    /**
     * Screen lifecycle hook: phase 0 enters, 1 updates input, 2 paints, 3 leaves. The phases share
     * the back buffer, so phase 0 must run before phase 2 draws into it.
     */
    private static void handlePhase(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            stopSound(0);
            Overlay.setStatus(getText(17), 0);
            // Writes the save only when byte 15 is still zero, so the marker is stored once rather
            // than on every entry.
            if (!skipSave) {
                loadSettings();
                if (saveBytes[15] == 0) {
                    saveBytes[15] = 1;
                    AudioEngine.saveRecord("JurassicPark", saveBytes);
                }
            }

            // The 400x240 off-screen image is created once and reused until phase 3 drops it.
            if (backBuffer == null) {
                backBuffer = Image.createImage(400, 240);
                backGraphics = backBuffer.getGraphics();
            }
        }

        if (phase == 1) {
            int key = AudioEngine.lastKey();
            // Keys outside the listed cases leave slot 0, so slot 0's flag is what gets checked
            // for them.
            int slot = 0;
            switch (key) {
                case 1:
                case 8:
                    slot = 21;
                    break;
                case 2:
                case 14:
                    slot = 32;
                    break;
                case 3:
                case 10:
                    slot = 23;
                    break;
                case 4:
                case 12:
                    slot = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    slot = 25;
                    break;
                case 19:
                    slot = 26;
                    break;
            }
            if (Overlay.isFlagged(slot)) {
                goToScreen(7);
            }
        }

        if (phase == 2) {
            // The overlay paints into the back buffer, which is then blitted to the screen.
            Overlay.setGraphics(backGraphics);
            // The back buffer is drawn rotated onto the screen.
            AudioEngine.graphics.drawRegion(backBuffer, 0, 0, 400, 240, 5, 0, 0, 0);
        }

        if (phase == 3) {
            playSound(0, 5, true);
            skipSave = false;
            // Releases the buffer so the next phase 0 creates a fresh one.
            backBuffer = null;
            backGraphics = null;
        }
    }

    private static void drawMenuItems(Graphics graphics) {
        int y = 40;
        drawFrame(graphics, 10, 40, 380, 160, 0, -1811939328);
        int lineGap = fonts[1].getSpacing();
        y += 20;

        Sprite icon = Actor.icons[3];
        // Rows run until the table ends or a row's type field is 0, which acts as a terminator.
        // Type 2 uses icon frame 72; any other non-zero type uses 73.
        for (int row = 0; row < buddyTable.length && buddyTable[row][1] != 0; ++row) {
            introText = getText(buddyTable[row][0]);
            icon.drawFrame(graphics, buddyTable[row][1] == 2 ? 72 : 73, 25, y + 10, 0);
            // The return value is ignored. The call fills Sprite.lineWidths and Sprite.lineHeight,
            // which the next two lines read.
            wrapText(fonts[1], introText, 340);
            fonts[1].drawWrapped(graphics, introText, Sprite.lineWidths, 40, y, 0, -1, 20, -1);
            // Advances by the wrapped line count times line height plus the font spacing.
            y += Sprite.lineWidths[0] * Sprite.lineHeight + lineGap;
        }
    }

    static void requestRefresh() {
        refreshState = 1;
    }

    private static void initSprites() {
        for (int group = 0; group < 2; ++group) {
            for (int idx = 0; idx < Sprite.spriteIds[group].length; ++idx) {
                Sprite sprite = Sprite.spriteCache[group][idx];
                short id = Sprite.spriteIds[group][idx];
                if (sprite != null && id != -1) {
                    // Packed id: the high bits above bit 10 pick the frame source, and the low 10
                    // bits (0..1023) pick the frame. Entries of -1 mean empty.
                    sprite.dropImage(id >> 10, id & 1023);
                }
            }
        }

        for (int group = 0; group < 2; ++group) {
            Sprite.resetChannel(group);
            Sprite.setChannel(group, initTable[group]);
        }
    }

    GameScreen(Object first, Object second) {
        super(first, second);
        AudioEngine.setKey(false, 50, 8);
        AudioEngine.setKey(false, 52, 10);
        AudioEngine.setKey(false, 54, 12);
        AudioEngine.setKey(false, 56, 14);
        AudioEngine.setKey(false, 53, 11);
        previousScreen = -1;
        nextScreen = -1;
        screenChangePending = false;
        firstFrame = true;
        animTick = 0;
        timeSinceSplash = 0;
        currentScreen = 1;
    }

    public final void initCanvas() {
        super.initCanvas();
        Overlay.init(GloftJUPK.instance, this, 400, 240);
    }

    /**
     * The canvasHidden guard makes repeat calls no-ops, so the overlay and input are reset once per
     * transition.
     */
    protected final void pauseGame() {
        if (!canvasHidden) {
            canvasHidden = true;
            Animator.setSpeed(0);
            Overlay.setActive(true);
            AudioEngine.clearKeyStates();
            super.pauseGame();
        }
    }

    /**
     * Only acts when the matching pause ran. stopSound(0) runs unless the world is frozen.
     */
    protected final void resumeGame() {
        if (canvasHidden) {
            canvasHidden = false;
            if (!worldFrozen) {
                stopSound(0);
            }

            Overlay.setActive(false);
            AudioEngine.clearKeyStates();
            Input.resetKeys();
            super.resumeGame();
        }
    }

    final void runGameLoop() {
        try {
            GameScreen screen = this;
            // firstFrame is set again after every screen switch, so each screen gets its enter
            // phase and a forced animation-frame reset on its first tick.
            if (firstFrame) {
                firstFrame = false;
                screen.handleEvent(0);
                lastAnimFrame = 9999;
            }

            frameRendered = true;
            if (inMenu) {
                int pressed = 0;
                if (menuMode == 1) {
                    // Two-option menu: up on option 0 or down on option 1 wraps focus to the other
                    // item.
                    if (Input.wasPressed(paletteA) && menuFocus == 0 || Input.wasPressed(downKeys) && menuFocus == 1) {
                        playSound(0, 21, false);
                        menuFocus = (menuFocus + 1) % 2;
                    } else if (AudioEngine.justPressed) {
                        menuFocus = defaultFocus;
                    }

                    // Left/right pick an option directly and also confirm it, through the check
                    // below.
                    if (Input.isHeld(Layout.KEY_LEFT)) {
                        menuFocus = 1;
                    } else if (Input.isHeld(Layout.KEY_RIGHT)) {
                        menuFocus = 0;
                    }

                    if (Input.wasPressed(Layout.KEY_LEFT) || Input.wasPressed(Layout.KEY_RIGHT)) {
                        pressed = 1;
                    }
                } else if (Input.wasPressed(Layout.okKey)) {
                    pressed = 1;
                }

                if (pressed != 0) {
                    playSound(0, 22, false);
                    backPressed = true;
                    inMenu = false;
                    AudioEngine.clearKeyStates();
                    // Focus 1 is the second option. Only menu 23 reacts to it here.
                    if (menuFocus == 1) {
                        switch (menuAction) {
                            case 23:
                                resetSave(false);
                                chunkIds[6] = 1;
                                choice = 0;
                                goToScreen(15);
                                break;
                        }
                    }

                    Input.resetKeys();
                }

                // Focus 2 marks that the extra soft-key option closed the menu, distinct from the
                // two listed choices.
                if (menuMode == 1 && hasOption && Input.isReleased(Layout.back)) {
                    playSound(0, 22, false);
                    backPressed = true;
                    inMenu = false;
                    menuFocus = 2;
                }

                Input.update();
                if (inMenu) {
                    screen.handleEvent(2);
                }

                if (inMenu) {
                    Graphics menuGfx = AudioEngine.graphics;
                    int y = 120;
                    if (menuMode == 0) {
                        fonts[0].drawString(menuGfx, currentText, 200, 120, 3);
                    } else if (menuMode == 1) {
                        int blockH = 116;
                        // Countdown above 60 or 30 shifts the layout down and enlarges the block.
                        if (countdown > 60) {
                            y += 30;
                            blockH += 7;
                        } else if (countdown > 30) {
                            y += 25;
                            blockH += 7;
                        }

                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        int textY = y - (blockH >> 1);
                        fonts[0].setPalette(0);
                        fonts[0].drawString(menuGfx, currentText, 200, textY - 3, 3);
                        int rowY = textY + ((blockH >> 1) + 80 - blockH + 23 + 2 + 8);
                        fonts[0].measure(getText(6));
                        int iconH = Sprite.textHeight() + 3;
                        sprites[12].drawFrame(AudioEngine.graphics, 39, 200, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 0 : 50), 0);
                        sprites[12].drawFrame(AudioEngine.graphics, 38, 200, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 50 : 0), 0);
                        Input.drawCursor(menuGfx, 39, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 50 : 0), 0);
                        fonts[0].setPalette(menuFocus == 1 ? 0 : 2);
                        fonts[0].drawString(menuGfx, getText(6), 200, rowY, 3);
                        rowY += 50;
                        fonts[0].setPalette(menuFocus == 0 ? 0 : 2);
                        fonts[0].drawString(menuGfx, getText(7), 200, rowY, 3);
                    }

                    // Soft keys are swapped in only for this paint and then restored, so the menu
                    // leaves the screen's own soft-key state untouched.
                    Graphics savedGfx = AudioEngine.graphics;
                    int oldLeft = leftSoftKey;
                    int oldRight = rightSoftKey;
                    boolean oldSaved = savedFlag;
                    if (menuMode == 1) {
                        if (hasOption) {
                            setSoftKeys(-1, 2, false);
                        } else {
                            setSoftKeys(-1, -1, false);
                        }
                    } else {
                        setSoftKeys(1, -1, false);
                    }

                    paintSoftKeys(savedGfx);
                    setSoftKeys(oldLeft, oldRight, oldSaved);
                }
            } else {
                if (screenId == 2 && Input.isReleased(Layout.rightKey) && !busy) {
                    dialogState = -1;
                    exitRequested = true;
                    playSound(0, 22, false);
                    AudioEngine.clearKeyStates();
                }

                if (dialogState != -1) {
                    if (animMode != -1) {
                        switch (animMode) {
                            case 0:
                                // Grows or shrinks animHeight by the step toward dialogH. It
                                // clamps to the target once the next step would reach or pass it
                                // in the step's direction, so a step that does not divide evenly
                                // still ends exactly on dialogH and ends the animation.
                                if (animHeight + animHeightStep >= dialogH && animHeightStep >= 0 || animHeight + animHeightStep < dialogH && animHeightStep < 0) {
                                    animHeight = dialogH;
                                } else {
                                    animHeight += animHeightStep;
                                }

                                if (animHeight == dialogH) {
                                    animMode = -1;
                                }
                                break;
                            case 1:
                                if (animWidth + animWidthStep >= dialogW && animWidthStep >= 0 || animWidth + animWidthStep < dialogW && animWidthStep < 0) {
                                    animWidth = dialogW;
                                } else {
                                    animWidth += animWidthStep;
                                }

                                if (animWidth == dialogW) {
                                    animMode = -1;
                                }
                                break;
                        }
                    } else if (messagePending && (visibleChars == -1 ? 1 : 0) == 0) {
                        if ((visibleChars = ++tooltipX * tooltipTimer / 16) > dialogText.length()) {
                            visibleChars = -1;
                        }

                        if (AudioEngine.lastKey() != -1 || Input.isReleased(Layout.anyKey)) {
                            visibleChars = -1;
                        }
                    } else {
                        switch (dialogState) {
                            case 1:
                                if (AudioEngine.justPressed) {
                                    selectedOption = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        // Dialogs with a timer close only on Back. Otherwise pauseFrames counts
                        // down and closes the dialog at zero; a dialog already at zero closes on
                        // the next frame.
                        if (timerLeft > 0) {
                            if (Input.isReleased(Layout.anyKey)) {
                                dialogState = -1;
                                playSound(0, 22, false);
                            }
                        } else {
                            if (pauseFrames > 0) {
                                --pauseFrames;
                            }

                            if (pauseFrames == 0) {
                                dialogState = -1;
                            }
                        }
                    }

                    // Flag bit 16 makes the dialog swallow all input for this frame, so the screen
                    // underneath does not react to it.
                    if ((uiFlags & 65536) != 0) {
                        AudioEngine.clearKeyStates();
                    }

                    if ((uiFlags & 65536) != 0) {
                        Input.clearKeys();
                    }
                }

                screen.handleEvent(1);
                if (!inMenu && AudioEngine.redrawRequest != -1) {
                    screen.handleEvent(2);
                }

                if (showHelp && fonts[0] != null) {
                    drawText(0, 0, "*", 380, 20, 3);
                }

                Graphics gfx = AudioEngine.graphics;
                if (dialogState != -1) {
                    short lineCount = textWidths[0];
                    int panelX = dialogX;
                    int panelY = dialogY;
                    int panelH = dialogH;
                    int panelW = dialogW;
                    // While animating, the box is drawn at its current size instead of the final
                    // one.
                    switch (animMode) {
                        case 0:
                            panelH = animHeight;
                            break;
                        case 1:
                            panelW = animWidth;
                    }

                    anchorOffset(panelX, panelY, panelW, panelH, dialogStyle, false);
                    int textTop = barBounds[1];
                    if ((dialogStyle & 32) != 0) {
                        textTop -= 16;
                    }

                    int rowTop = textTop;
                    Graphics graphics = gfx;
                    if ((uiFlags & 8) != 0) {
                        drawFrame(graphics, 0, rowTop, 400, panelH, 0, backgroundColor);
                    }

                    int titleTop = textTop;
                    int labelX = 10 + boxX;
                    anchorOffset(labelX, titleTop, dialogMaxW, dialogTextH, boxStyle, true);
                    int textX = barBounds[0];
                    int textY = barBounds[1];
                    if ((boxStyle & 32) != 0) {
                        textY -= 16;
                    }

                    textY += 10;
                    if (activeSprite != null) {
                        activeSprite.setPosition(0 + cursorOffsetX, titleTop + (dialogH >> 1));
                        activeSprite.draw();
                        activeSprite.update(AudioEngine.frameDelta);
                    }

                    if (dialogTitle != null) {
                        smallFont.setPalette(boxY);
                        smallFont.drawWrapped(gfx, dialogTitle, titleWidths, 0 + (panelW >> 1), textY, 0, -1, 17, -1);
                        textY += dialogTitleH + 20;
                    }

                    if (dialogText != null) {
                        medFont.setPalette(0);
                        medFont.drawWrapped(gfx, dialogText, textWidths, textX, textY, 0, lineCount, boxStyle, visibleChars);
                        medFont.setPalette(0);
                    }

                    switch (dialogState) {
                        case 1:
                            int centerX = 0 + (dialogW >> 1);
                            int optionY = textY + (dialogTextH + 20);
                            for (int opt = 0; opt < 2; ++opt) {
                                int optX = opt == 0 ? centerX - dialogW / 5 : centerX + dialogW / 5;
                                medFont.setPalette(opt == selectedOption ? 2 : 0);
                                medFont.drawString(gfx, getText(opt == 0 ? 6 : 7), optX, optionY, 17);
                                medFont.setPalette(0);
                                if (opt == selectedOption) {
                                    dialogArrow.setPosition(optX - Sprite.textWidth() / 2 - 2, optionY + (optionRowH - medFont.getHeight() >> 1));
                                    dialogArrow.draw();
                                    dialogArrow.update(AudioEngine.frameDelta);
                                }
                            }
                            break;
                    }

                    // Timer value 5 draws an extra marker at the panel's bottom-right corner.
                    if (timerLeft == 5) {
                        dialogArrow.setPosition(400, titleTop + panelH);
                        dialogArrow.draw();
                        dialogArrow.update(AudioEngine.frameDelta);
                    }
                }

                if ((!isDialogShown() || !hasTimer() || screenId == 2) && !dirty) {
                    paintSoftKeys(AudioEngine.graphics);
                }
            }

            // Screen switches run only after the whole frame has been drawn. The old screen gets
            // its leave phase before currentScreen changes.
            if (screenChangePending) {
                screen.handleEvent(3);
                screenChangePending = false;
                firstFrame = true;
                previousScreen = currentScreen;
                currentScreen = nextScreen;
                nextScreen = -1;
            }

            ++animTick;
            timeSinceSplash += AudioEngine.frameDelta;
            Animator.advanceAll();
        } catch (Exception error) {
            Exception err = error;
            error.printStackTrace();
        }

    }

    /**
     * Maps the eight pad positions 1..8 onto direction codes 0..7. Position 0 (no direction) gives
     * -1.
     */
    public static byte mapKeyToDirection() {
        int dir = -1;
        switch (Input.mapKey(69, keyState, 70)) {
            case 0:
                dir = -1;
                break;
            case 1:
                dir = 7;
                break;
            case 2:
                dir = 0;
                break;
            case 3:
                dir = 1;
                break;
            case 4:
                dir = 6;
                break;
            case 5:
                dir = 2;
                break;
            case 6:
                dir = 5;
                break;
            case 7:
                dir = 4;
                break;
            case 8:
                dir = 3;
        }

        return (byte) dir;
    }

    public static void updateBlink() {
        if (blinkTick < 0) {
            resetBlink();
        } else {
            switch (blinkTick) {
                case 5:
                    dirState = 4;
                    break;
                case 6:
                    dirState = 0;
                    break;
                case 17:
                    dirState = 8;
            }

            // blinkOn alternates every call, giving a flash that toggles once per frame.
            if (blinkCounter % 2 == 0) {
                blinkOn = true;
            } else {
                blinkOn = false;
            }

            ++blinkCounter;
        }
    }

    public static boolean isDirectionHeld() {
        int[] keys = null;
        switch (dirState) {
            case 0:
                keys = Layout.pageKeys;
                break;
            case 4:
                keys = Layout.FIRE;
                break;
            case 7:
            case 8:
                keys = Layout.battleKeys;
        }

        if (keys != null && Input.isHeld(keys)) {
            return true;
        } else {
            return false;
        }
    }

    public static void resetBlink() {
        blinkCounter = 0;
        blinkOn = false;
        dirState = -1;
    }

    private static void drawStatusIcons() {
        if (Input.isHeld(Layout.KEY_PREV)) {
            sprites[12].drawFrame(AudioEngine.graphics, 43, 20, Layout.prevButtonY, 0);
        } else {
            sprites[12].drawFrame(AudioEngine.graphics, 42, 20, Layout.prevButtonY, 0);
        }

        if (Input.isHeld(Layout.KEY_NEXT)) {
            sprites[12].drawFrame(AudioEngine.graphics, 41, Layout.nextButtonX, Layout.nextButtonY, 0);
        } else {
            sprites[12].drawFrame(AudioEngine.graphics, 40, Layout.nextButtonX, Layout.nextButtonY, 0);
        }

        // Energy is kept in 8.8 fixed point; the shift drops the fraction before the comparison.
        if(Character.energy >> 8 < 8432) {
            int[] keys;
            if (Input.isHeld(keys = Layout.pageKeys)) {
                sprites[12].drawFrame(AudioEngine.graphics, 18, Layout.pageButtonX, Layout.pageButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 17, Layout.pageButtonX, Layout.pageButtonY, 0);
            }
        }
    }

    private static void drawHud() {
        sprites[12].drawFrame(AudioEngine.graphics, 0, 10, Layout.padY, 0);
        int key;
        switch (key = Input.mapKey(69, keyState, 70)) {
            case 1:
                sprites[12].drawFrame(AudioEngine.graphics, 5, 10, Layout.padMiddleY, 0);
                break;
            case 2:
                sprites[12].drawFrame(AudioEngine.graphics, 1, 10, Layout.padMiddleY, 0);
                break;
            case 3:
                sprites[12].drawFrame(AudioEngine.graphics, 6, 10, Layout.padMiddleY, 0);
                break;
            case 4:
                sprites[12].drawFrame(AudioEngine.graphics, 3, 10, Layout.padTopY, 0);
                break;
            case 5:
                sprites[12].drawFrame(AudioEngine.graphics, 4, 10, Layout.padBottomY, 0);
                break;
            case 6:
                sprites[12].drawFrame(AudioEngine.graphics, 7, 10, Layout.padMiddleY, 0);
                break;
            case 7:
                sprites[12].drawFrame(AudioEngine.graphics, 2, 10, Layout.padCenterY, 0);
                break;
            case 8:
                sprites[12].drawFrame(AudioEngine.graphics, 8, 10, Layout.padMiddleY, 0);
        }

        if (isBossWorld()) {
            if (!Input.isHeld(Layout.pageKeys) && (dirState != 0 || !blinkOn)) {
                sprites[12].drawFrame(AudioEngine.graphics, 9, Layout.pageButtonX, Layout.pageButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 10, Layout.pageButtonX, Layout.pageButtonY, 0);
            }

            if (Input.isHeld(Layout.KEY_ALT)) {
                sprites[12].drawFrame(AudioEngine.graphics, 14, Layout.altButtonX, Layout.altButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 13, Layout.altButtonX, Layout.altButtonY, 0);
            }

            if (!Input.isHeld(Layout.battleKeys) && (dirState != 8 || !blinkOn)) {
                sprites[12].drawFrame(AudioEngine.graphics, 11, Layout.battleButtonX, Layout.battleButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 12, Layout.battleButtonX, Layout.battleButtonY, 0);
            }

        } else {
            if (playerSprite.gridCells != null) {
                int action;
                switch (action = playerSprite.gridCells[0]) {
                    case 0:
                        sprites[12].drawFrame(AudioEngine.graphics, 21, Layout.actionButtonX, Layout.actionButtonY, 0);
                        break;
                    case 1:
                    case 3:
                    case 5:
                        sprites[12].drawFrame(AudioEngine.graphics, 17, Layout.actionButtonX, Layout.actionButtonY, 0);
                }

                // The button is drawn pressed only when the slide keys are held or the hint is
                // blinking on. Otherwise the idle frame drawn above stays.
                if (!Input.isHeld(Layout.FIRE) && (dirState != 4 || !blinkOn)) {
                    return;
                }

                if (dirState == 4 && blinkOn) {
                    // Actions 1, 3 and 5 share one button, so they are folded to 1 before matching
                    // the facing.
                    if (action == 3 || action == 1 || action == 5) {
                        action = 1;
                    }

                    if (Character.hintAction != action) {
                        return;
                    }
                }

                switch (action) {
                    case 0:
                        sprites[12].drawFrame(AudioEngine.graphics, 22, Layout.actionButtonX, Layout.actionButtonY, 0);
                        break;
                    case 1:
                    case 3:
                    case 5:
                        sprites[12].drawFrame(AudioEngine.graphics, 18, Layout.actionButtonX, Layout.actionButtonY, 0);
                }

                // Clears the facing once the pressed frame has been shown.
                Character.hintAction = 0;
            }

        }
    }

    // Touch coordinates are rotated to match the landscape screen.
    protected final void pointerDragged(int x, int y) {
        // Screen x becomes game y (240 - x) and screen y becomes game x, matching the rotated back
        // buffer.
        Input.onDrag(y, 240 - x);
    }

    protected final void pointerPressed(int x, int y) {
        Input.onPress(y, 240 - x);
    }

    protected final void pointerReleased(int x, int y) {
        Input.onRelease(y, 240 - x);
    }

    private static int dialogLength;

    /**
     * Draws one frame in a fixed order: the screen-specific pass, the world and scene layers, the
     * HUD bars, the transition overlay, the debug readout and finally the full-screen busy page.
     * Anything drawn later covers what came before, so moving a block changes what is visible on
     * top.
     */
    private void renderScreen() {
        // Every frame starts from the full 400x240 clip, because HUD bars narrow the clip and must
        // not leak a partial clip into the next frame.
        AudioEngine.setClip(0, 0, 400, 240);
        frameStartMs = System.currentTimeMillis();
        Actor.drawAll();
        frameStartMs = System.currentTimeMillis();
        // Screen 14 returns early and never reaches the world and HUD layers below. Screen 13
        // falls through to them after its own drawing.
        switch (screenId) {
            case 13:
                {
                    Graphics gfx = AudioEngine.graphics;
                    // The null checks let screen 13 draw nothing until its layers and gauge have
                    // been loaded. Otherwise the first frame after switching screens would throw.
                    if (screenId == 13 && backLayer != null && dialogBox != null && gauge != null) {
                        backLayer.draw();
                        backLayer.update(AudioEngine.frameDelta);
                        if (Input.isHeld(Layout.FIRE)) {
                            sprites[12].drawFrame(gfx, 37, dialogBox.x, dialogBox.y, 0);
                        } else {
                            // This break only leaves the switch, so the gauge is skipped for that
                            // frame but the world layers below are still drawn.
                            if (currentScreen == 11) {
                                break;
                            }
                            dialogBox.update(AudioEngine.frameDelta);
                            dialogBox.draw();
                        }
                        gauge.drawFrame(gfx, 3, 200, 60, 0);
                        gauge.drawFrame(gfx, 1, 200, 60, 0);
                        int[] bounds = new int[4];
                        // Side 0 is the left half (gauge frame 4), which is filled from its right
                        // edge inward. Side 1 is the right half (frame 2), filled from its left
                        // edge. Both bars therefore meet at the centre.
                        for (int side = 0; side < 2; ++side) {
                            gauge.getFrameBounds(bounds, side == 0 ? 4 : 2, 200, 60, 0);
                            // the two halves shrink towards the centre as minValue grows
                            int width = (bounds[2] - bounds[0]) * (dialogLength - minValue) / dialogLength;
                            int height = bounds[3] - bounds[1];
                            if (side == 0) {
                                // The box starts height above y=60 and is twice height tall, so it
                                // is centred vertically on the gauge's anchor line.
                                AudioEngine.setClip(gfx, bounds[2] - width, 60 - height, width, height << 1);
                            } else {
                                AudioEngine.setClip(gfx, bounds[0], 60 - height, width, height << 1);
                            }
                            gauge.drawFrame(gfx, side == 0 ? 4 : 2, 200, 60, 0);
                        }
                    }
                    break;
                }
            case 14:
                {
                    Graphics gfx = AudioEngine.graphics;
                    if (showHelp) {
                        gfx.setColor(0);
                        AudioEngine.fillRect(gfx, 0, 0, 400, 240);
                        Input.drawKey(gfx, Layout.UP);
                        Input.drawKey(gfx, Layout.DOWN);
                        Input.drawKey(gfx, Layout.LEFT);
                        Input.drawKey(gfx, Layout.RIGHT);
                        Input.drawKey(gfx, Layout.FIRE);
                        int rowY = 30;
                        // labels and enemyTimes are indexed together, so enemyTimes must be at
                        // least as long as labels. Rows are spaced 30 pixels apart starting at
                        // y=30.
                        for (int row = 0; row < menuLabels.length; row++) {
                            drawText(0, 0, menuLabels[row], 30, rowY, 20);
                            drawText(0, 0, stopWatch[row] == 0 ? "NO" : "YES", 360, rowY, 20);
                            if (row == current_menu_index) {
                                // The marker is placed half a font height below the row's y so it
                                // lines up with the middle of the text.
                                sprites[11].drawFrame(gfx, 68, 10, rowY + (fonts[0].getHeight() >> 1), 0);
                            }
                            rowY += 30;
                        }
                    }
                    return;
                }
            default:
                break;
        }
        // currentBank indexes screenVisible directly, so it must not be left at its initial -1
        // when this line runs.
        if (screenVisible[currentBank] && playerSprite != null && paused) {
            if (Character.pointingAtPlayer) {
                // The sign is taken apart from the magnitude so that the offset scaled is always
                // non-negative, and the sign is restored afterwards.
                ScreenEffects.drawTiles(AudioEngine.graphics, (Character.aimX - clipBounds[0] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(Character.aimX - clipBounds[0])),
                        (Character.aimY - clipBounds[1] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(Character.aimY - clipBounds[1])), fadeAlpha);
            } else {
                drawFrame(AudioEngine.graphics, 0, 0, 400, 240, -1, fadeAlpha);
            }
            // Only actors of type 16 are ticked here, in draw order, and only while this overlay
            // is active.
            for (int index = 0; index < Actor.solidCount; index++) {
                Actor actor = Actor.actors[Actor.solidList[index]];
                if (actor.type == 16) {
                    actor.tick();
                }
            }
        }
        markStage(3);
        ScreenEffects.render(AudioEngine.graphics);
        markStage(2);
        ScreenEffects.drawVignette(AudioEngine.graphics);
        if (playerSprite != null) {
            if (screenId != 2 && screenFadeState == -1 && !hasPlayer) {
                int[] bounds = new int[4];
                sprites[11].drawFrame(AudioEngine.graphics, 0, 0, 0, 0);
                sprites[11].drawFrame(AudioEngine.graphics, 3, 0, 0, 0);
                sprites[11].getFrameRect(4, 0, bounds, 0);
                // The health bar width is range/keyTimer of the full frame width. For example,
                // range 30 of 60 on a 100-pixel frame shows 50 pixels. keyTimer must be non-zero.
                int barWidth = playerSprite.range * bounds[2] / playerSprite.maxHp;
                AudioEngine.setClip(bounds[0], bounds[1], barWidth, bounds[3]);
                sprites[11].drawFrame(AudioEngine.graphics, 4, 0, 0, 0);
                AudioEngine.setClip(0, 0, 400, 240);
                sprites[11].drawFrame(AudioEngine.graphics, 5, 0, 0, 0);
                sprites[11].drawFrame(AudioEngine.graphics, Character.hudFrame, 0, 0, 0);
                if (playerSprite.gridCells != null) {
                    // Clamps the current value in cursorMarker[1] to the maximum in
                    // cursorMarker[2] before it is used as a bar length.
                    if (playerSprite.gridCells[1] > playerSprite.gridCells[2]) {
                        playerSprite.gridCells[1] = playerSprite.gridCells[2];
                    }
                    int channel = playerSprite.gridCells[1];
                    if (Character.isStopped(playerSprite.gridCells)) {
                        channel = 0;
                    }
                    if (Character.cellReady[playerSprite.gridCells[0]]) {
                        int channel2 = Character.weaponStat(playerSprite.gridCells[0], 3);
                        switch (playerSprite.gridCells[0]) {
                            case 0:
                                sprites[11].drawFrame(AudioEngine.graphics, 43, 0, 0, 0);
                                sprites[11].getFrameBounds(barBounds, 42, 0, 0, 0);
                                // The clip reveals channel/channel2 of frame 42's width. channel2
                                // comes from rowScale and must not be zero.
                                AudioEngine.setClip(barBounds[0], 0, channel * (barBounds[2] - barBounds[0]) / channel2, 240);
                                sprites[11].drawFrame(AudioEngine.graphics, 42, 0, 0, 0);
                                AudioEngine.setClip(0, 0, 400, 240);
                                sprites[11].drawFrame(AudioEngine.graphics, 6, 215, 20, 0);
                                if (Input.isHeld(Layout.SKILL) && currentScreen == 18) {
                                    sprites[11].drawFrame(AudioEngine.graphics, 86, 215, 20, 0);
                                }
                                break;
                            case 1:
                                if (Character.cellReady[playerSprite.gridCells[0]]) {
                                    sprites[11].drawFrame(AudioEngine.graphics, 13, 0, 0, 0);
                                    if (Input.isHeld(Layout.SKILL) && currentScreen == 18) {
                                        sprites[11].drawFrame(AudioEngine.graphics, 83, 0, 0, 0);
                                    }
                                    sprites[11].getFrameRect(19, 0, bounds, 0);
                                    int width = channel * bounds[2] / channel2;
                                    if (playerSprite.mode == 130) {
                                        menuCursor.setAnimation(1, 1);
                                        menuCursor.setPosition(bounds[2] - width, 0);
                                        menuCursor.draw();
                                        if (currentScreen == 18) {
                                            menuCursor.update(AudioEngine.frameDelta);
                                        }
                                    } else if (!menuCursor.isFinished()) {
                                        menuCursor.setAnimation(-1, -1);
                                    }
                                    // The clip is anchored at the right edge and grows leftward as
                                    // channel rises.
                                    AudioEngine.setClip(bounds[0] + bounds[2] - width, bounds[1], width, bounds[3]);
                                    sprites[11].drawFrame(AudioEngine.graphics, 19, 0, 0, 0);
                                    AudioEngine.setClip(0, 0, 400, 240);
                                }
                                break;
                            case 3:
                                {
                                    sprites[11].drawFrame(AudioEngine.graphics, 15, 0, 0, 0);
                                    if (Input.isHeld(Layout.SKILL) && currentScreen == 18) {
                                        sprites[11].drawFrame(AudioEngine.graphics, 82, 0, 0, 0);
                                    }
                                    sprites[11].getFrameRect(18, 0, bounds, 0);
                                    int width = channel * bounds[2] / channel2;
                                    if (playerSprite.mode == 130) {
                                        menuCursor.setAnimation(0, 1);
                                        menuCursor.setPosition(bounds[2] - width, 0);
                                    }
                                    if (!menuCursor.isFinished()) {
                                        menuCursor.draw();
                                        if (currentScreen == 18) {
                                            menuCursor.update(AudioEngine.frameDelta);
                                        }
                                    }
                                    // This bar also fills from the right, using the same
                                    // right-anchored clip as case 1.
                                    AudioEngine.setClip(bounds[0] + bounds[2] - width, bounds[1], width, bounds[3]);
                                    sprites[11].drawFrame(AudioEngine.graphics, 18, 0, 0, 0);
                                    AudioEngine.setClip(0, 0, 400, 240);
                                    break;
                                }
                            case 5:
                                sprites[11].drawFrame(AudioEngine.graphics, 43, 0, 0, 0);
                                sprites[11].getFrameBounds(barBounds, 42, 0, 0, 0);
                                AudioEngine.setClip(barBounds[0], 0, channel * (barBounds[2] - barBounds[0]) / channel2, 240);
                                sprites[11].drawFrame(AudioEngine.graphics, 42, 0, 0, 0);
                                AudioEngine.setClip(0, 0, 400, 240);
                                sprites[11].drawFrame(AudioEngine.graphics, 16, 0, 0, 0);
                                if (Input.isHeld(Layout.SKILL) && currentScreen == 18) {
                                    sprites[11].drawFrame(AudioEngine.graphics, 81, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int[] stats = playerSprite.getCellInfo(6);
                    // One icon is drawn per count in stats[7], stepping 20 pixels to the left from
                    // x=210.
                    for (int count = 0; count < stats[7]; count++) {
                        sprites[11].drawFrame(AudioEngine.graphics, 17, 210 - count * 20, 30, 0);
                    }
                }
            }
            if (screenId != 2 && isFirstWorld()) {
                // range is bucketed in steps of 15 to choose a frame counting up from 48. For
                // example, range 45 selects frame 51.
                int width = playerSprite.range / 15;
                sprites[11].drawFrame(AudioEngine.graphics, width + 48, 0, 240, 0);
                drawFrame(AudioEngine.graphics, 0, 40, 15, 160, -1, 2130706432);
                AudioEngine.setColor(16711680);
                AudioEngine.fillRect(6, 45, 3, 150);
                // The high 8 bits are dropped from both values before the ratio is taken, which
                // keeps the product within int range. The result is 0..150 pixels. If hpMax is
                // below 256, this divides by zero.
                int channel = (Character.hpCur >> 8) * 150 / (Character.hpMax >> 8);
                sprites[11].drawFrame(AudioEngine.graphics, 45, 7, 195 - channel, 0);
                int channel2;
                // The trailing marker sits 15 pixels behind the live value and is clamped at 0. It
                // catches up at once when frameSkip is 0 or activeCount is set.
                if ((channel2 = channel - 15) <= 0) {
                    channel2 = 0;
                }
                if (Character.frameSkip == 0 || Character.activeCount) {
                    channel2 = channel;
                }
                sprites[11].drawFrame(AudioEngine.graphics, 44, 7, 195 - channel2, 0);
            }
        }
        if (screenId != 2 && screenFadeState == -1 && isBossWorld()) {
            sprites[11].drawFrame(AudioEngine.graphics, 47, 10, 10, 0);
            AudioEngine.setColor(0);
            AudioEngine.fillRect(20, 9, 61, 4);
            AudioEngine.setColor(16777215);
            AudioEngine.fillRect(20, 9, 60, 3);
            AudioEngine.setColor(16711680);
            // The boss bar is at most 60 pixels, scaled by range/keyTimer, and is drawn over a
            // 61x4 black backing.
            AudioEngine.fillRect(20, 9, bossSprite.range * 60 / bossSprite.maxHp, 3);
            Actor.icons[3].drawAnimFrame(AudioEngine.graphics, 37, 0, 200, 220, 0);
            if (Character.hasBossBar) {
                drawFrame(AudioEngine.graphics, 103, 220, 194, 20, -1, 2130706432);
                AudioEngine.setColor(16711680);
                AudioEngine.fillRect(105, 229, 190, 6);
                int segment;
                // Bank 3 splits the 190-pixel track into 63-pixel segments (3 phases), and other
                // banks into 38-pixel segments (5 phases).
                if (currentBank == 3) {
                    segment = 63;
                } else {
                    segment = 38;
                }
                int height = Character.bossPhase * segment;
                int channel = AudioEngine.fromFixed(Character.bossHp) * segment / Character.bossMax;
                sprites[11].drawFrame(AudioEngine.graphics, 45, height + 105 + channel, 229, 0);
                int channel2;
                // The trailing marker leads the live marker by 15 pixels but never goes past the
                // end of its segment.
                if ((channel2 = channel + 15) >= segment) {
                    channel2 = segment;
                }
                if (currentBank == 3 && Character.bossPhase == 2) {
                    channel2 = segment;
                }
                boolean visible;
                if (Character.coinBlink) {
                    // While coinBlink is set, the marker shows on frames whose counter mod 10 is
                    // 4..9, that is 6 of every 10 frames.
                    visible = AudioEngine.frameCount % 10 > 3;
                } else {
                    visible = true;
                }
                if (visible) {
                    sprites[11].drawFrame(AudioEngine.graphics, 44, height + 105 + channel2, 229, 0);
                }
            }
            Character.updateBars();
            Character.postUpdate();
        }
        if (playerPing >= 0 && activeTimer >= 0 && targetArrow != null && !nearTarget) {
            targetArrow.draw();
            if (!worldFrozen) {
                targetArrow.update(AudioEngine.frameDelta);
            }
        }
        ScreenEffects.drawSlide(AudioEngine.graphics);
        Graphics gfx2 = AudioEngine.graphics;
        switch (screenFadeState) {
            case 0:
                // State 0 is a one-frame no-op that hands control back to the idle state -1.
                screenFadeState = -1;
                break;
            case 1:
                {
                    Graphics gfx = gfx2;
                    gfx2.setColor(0);
                    AudioEngine.fillRect(gfx, 0, 0, 400, 240);
                    break;
                }
            case 5:
            case 6:
                // fade overlay whose alpha follows the remaining fade frames
                drawFrame(gfx2, 0, 0, 400, 240, -1, 255 * (screenFadeState == 6 ? animY - animX : animX) / animY << 24);
                if (--animX == 0) {
                    screenFadeState = -1;
                }
                break;
            default:
                break;
        }
        Character.drawMessage();
        if (showFps) {
            AudioEngine.setColor(0);
            AudioEngine.fillRect(0, 0, 45, 15);
            AudioEngine.fillRect(300, 0, 100, 15);
            // Adding 1 to the delta avoids dividing by zero when a frame takes under 1 ms.
            int fps = 1000 / (AudioEngine.frameDelta + 1);
            drawText(1, 0, new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);
            drawText(1, 0, new StringBuffer().append("Mem:").append(freeKb).append("/").append(totalKb).toString(), 400, 0, 24);
        }
        markStage(3);
        // The busy page is drawn last so that it fully hides the frame beneath it.
        if (busy) {
            Graphics gfx3;
            (gfx3 = AudioEngine.graphics).setColor(0);
            AudioEngine.fillRect(gfx3, 0, 0, 400, 240);
            setSoftKeys(-1, -1, false);
            drawScrollingText(gfx3);
            drawBlink(220);
        }
    }

    // ---- Members written from their callers and the code beside them.

    /** Level load step 54 done: build the collision maps and the per-session state, as a restart does. */
    private static void onStageLoaded() {
        buildCollisionMaps();
        resetSession();
    }

    /** Drops the tile bitmap built from layer 2 (collisionBits is cleared beside it). */
    private static void resetMaps() {
        Character.blockMap = null;
    }

    /** Main menu "Continue": load the level set by setWorld(currentBank), then play (18). */
    private static void continueGame() {
        modeSelector = 1;
        subMode = 18;
        nextScreenKind = 1;
        goToScreen(5);
    }

    /** Stores one save byte and writes the record. */
    private static void saveSetting(int pos, byte value) {
        if (saveBytes == null) {
            saveBytes = new byte[16];
        }
        saveBytes[pos] = value;
        saveSettings();
    }

    /** Called by GloftJUPK.destroyApp before the engine shuts down: keeps the settings. */
    public static void saveOnExit() {
        saveSettings();
    }

    /** Debug menu tap (main menu, debug overlay on). Nothing else is kept for it. */
    private static void scrollCursor() {
    }

    /** Gameplay re-entered from the pause menu: nothing was released, so nothing is rebuilt. */
    private static void resumeStage(int phase) {
    }

    /** Script command 165: shifts the camera goal by (dx, dy) (fixed point). */
    private static void moveRelative(int dx, int dy) {
        moveX += dx;
        moveY += dy;
    }

    /** Script command 114 with a chunk key: starts that chunk, as a restored checkpoint does. */
    private static void applyPhase(int tag) {
        dispatchCommand(100, 0, tag, -1, -1);
    }

    // ---- Flags and counters shared with Actor and Character.
    /** True while Actor.updateAll runs the actor updates. */
    static boolean updating;
    /** Set to make the ridden leader die on its next update; Character clears it. */
    static boolean deathRequested;
    /** Blocks KEY_NEXT character switching while true. */
    static boolean switchBlocked;
    /** Set by Character when the autopilot state 152 ends. */
    static boolean autoPilotEnded;
    /** Trigger and ready actions do nothing while true. */
    static boolean locked;
    /** Cleared when the player actor is initialised. */
    static boolean keyBuffer;
    /** Player hit grace in ticks: hits and pickups are skipped while above 0. */
    static int mode;
    /** Id of the type-5 unit that shows the hint cursor while hintMode is 1; -1 for none. */
    static int targetId = -1;
    static int hintMode;
    static Object selection;
    /** The player moves at 3 * boostSpeed per frame while true. */
    static boolean boostMode;
    /** Pickups are refused while true. */
    static boolean autoRun;
}
