import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {
    public static boolean colorRemapEnabled = true;
    public static boolean exitRequested2;
    private static boolean isNight;
    private static int sequenceStep;
    private static boolean gameOverPending;
    public static boolean menuBlocked;
    private static boolean stateFlag;
    private static int pendingState = -1;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    private static Sprite[] hudSprites;
    private static Animator menuCursor;
    private static String dialogTitle;
    public static Animator sharedAnimator;
    private static int inputDelay = 0;
    private static boolean loaded = false;
    private static int lastChoice;
    private static int stateValue;
    public static boolean forceSequence;
    private static int auxCounter;
    private static boolean skipFrame = false;
    public static int activeCount = 0;
    public static int playState;
    private static Animator selectionFrame = null;
    private static int savedCounter;
    private static int auxTimer;
    private static int auxIndex;
    public static int currentBank = -1;
    static boolean soundFlag;
    public static Character playerSprite;
    public static Character bossSprite;
    public static int difficulty = 1;
    private static int unlockCount = 0;
    private static int lastScreen = 14;
    public static int selectedChunk;
    private static int hintTimer;
    public static int coinCount = 0;
    private static int lastPosY = 0;
    private static Animator bannerSprite = null;
    private static boolean isPaused;
    private static boolean frameRendered;
    static boolean hasPlayer2;
    private static int savedSelection;
    public static int transitionType;
    private static int transitionWidth;
    private static int transitionHeight;
    private static int[] optionIds;
    private static boolean dirty2;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int scrollSpeed;
    static boolean tutorialSeen;
    private static Animator cursorMarker;
    private static boolean sequenceFlag;
    static int controlScheme;
    private static int previousScreen;
    public static int currentScreen;
    private static int targetScreen;
    private static boolean isBattle;
    private static boolean isFaded;
    public static int frameCounter;
    public static int animTick;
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
    private static boolean hudHidden;
    private static boolean backPressed;
    private static int menuAction;
    private static int menuFocus;
    private static int[] chunkIds;
    private static int[] itemList;
    private static int cursorIndex;
    private static int menuScroll;
    private static int itemCount2;
    private static int visibleCount;
    private static int choice;
    private static int lastAnimFrame;
    private static int[] menuInitArray;
    private static int[] loadMenuIds;
    private static int itemCount;
    private static int[] pauseMenuIds;
    private static int[] menuKeys;
    private static int[] menuSizes;
    private static int[] hitBox;
    private static byte[] saveData;
    private static boolean isResume;
    private static short[] chunkKeys;
    private static int hudOffset;
    public static boolean paused4;
    private static boolean progressLoaded;
    private static String pageTitle;
    private static int battlePhase;
    private static boolean hasItem;
    private static boolean menuLocked;
    static int hitCount;
    private static long timerStart;
    static int missCount;
    private static int bonusScore;
    private static boolean overlayVisible;
    private static boolean showHelp;
    private static int[] enemyTimes;
    private static long lastTapTime;
    private static boolean touchDown;
    private static long holdDuration;
    private static boolean skipNext;
    private static int[][] levelLayouts;
    private static int[] xCoordsBuffer;
    private static int[] yCoordsBuffer;
    private static int[] heightMapArray;
    private static int[][] layoutGrid;
    static String introText;
    private static short[] introWidths;
    private static int textScroll;
    private static boolean fromGame;
    private static boolean hasTutorial;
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
                    clearAll();
                    AudioEngine.openPack("/1", 0, 1);
                    Sprite.initPalettes(2);
                    for (int n = 0; n < 2; n++) {
                        Sprite.setPalette(n, initTable[n]);
                    }
                    AudioEngine.setEncoding("UTF-8");
                    images = new Image[4];
                    sprites = new Sprite[16];
                    fonts = new Sprite[2];
                    exitRequested2 = false;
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
                    loadBundle("/4");
                    sprites[0] = loadSprite(0, true);
                    sprites[14] = loadSprite(14, true);
                    initLayout();
                    try {
                        String key = "/2";
                        AudioEngine.loadAudio("/2", 1, 0);
                    } catch (Exception e) {
                    }
                    loadBundle("/3");
                    loadLevel();
                    initLayout();
                    selectionFrame = new Animator(sprites[0], 0, 0);
                    selectionFrame.setAnimation(0, -1);
                    selectionFrame.setPosition(200, 120);
                    choice = 0;
                    animTick = 0;
                }
                // The intro moves on automatically after 8150 time units, and the second logo
                // takes over at 5050.
                if (i == 1 && animTick > 8150) {
                    subMode = 4;
                    modeSelector = 0;
                    nextScreenKind = 0;
                    goToScreen(5);
                }
                if (i == 2) {
                    if (animTick < 5050) {
                        AudioEngine.setColor(0);
                        AudioEngine.fillRect(0, 0, 400, 240);
                        selectionFrame.update(AudioEngine.tickDelta);
                        selectionFrame.draw();
                    } else if (animTick >= 5050) {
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
                        selectionFrame.update(AudioEngine.tickDelta);
                        selectionFrame.draw();
                    }
                }
                if (i == 3) {
                    selectionFrame = null;
                    clearSprite(0);
                    clearSprite(14);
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
                    TouchInput.isDown(6);
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuAction == 9) {
                            applyOption(menuFocus == 1);
                            if (hasItem) {
                                queueItem(5, true);
                            }
                        }
                    } else if (TouchInput.isClicked(Buttons.anyKey)) {
                        chunkIds[0] = 0;
                        goToScreen(7);
                    }
                    AudioEngine.clearKeyStates();
                    TouchInput.update();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        setYPos(205);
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
                        removeLevel(pendingState);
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
                    resetSelection();
                    setPhase(0);
                    initSprites();
                    loadBundle("/4");
                    sprites[2] = loadSprite(2, true);
                    bannerSprite = new Animator(sprites[2], 0, 0);
                    bannerSprite.setAnimation(0, -1);
                    initLayout();
                    // modeSelector 0 shows the plain progress bar. Modes 1 and 3 show a random
                    // hint title picked from text ids 115 to 120.
                    if (modeSelector == 0) {
                        resetSession();
                    } else if (modeSelector == 1) {
                        int msg = AudioEngine.randomRange(115, 120);
                        lastTitle = fonts[1].wrapText(getText(msg), 380);
                    } else if (modeSelector == 3) {
                        int msg = AudioEngine.randomRange(115, 120);
                        lastTitle = fonts[1].wrapText(getText(msg), 380);
                    }
                    TouchInput.clear();
                    TouchInput.addDefaults();
                }
                if (i == 3) {
                    modeSelector = 3;
                    nextScreenKind = 4;
                    if (targetScreen != 18 && AudioEngine.isMusicPlaying()) {
                        AudioEngine.stopMusic();
                        AudioEngine.releaseMusic();
                    }
                    bannerSprite = null;
                    clearSprite(2);
                }
                if (i == 1) {
                    if (screenPhase == 0) {
                        // Phase 0 loads one resource per tick, keyed by the step number. Steps
                        // without a case act as padding that only advance the progress bar.
                        switch (command) {
                            case 1:
                                loadBundle("/3");
                                break;
                            case 2:
                                loadLevel();
                                break;
                            case 3:
                                initLayout();
                                break;
                            case 4:
                                loadTiles();
                                break;
                            case 5:
                                resetSession();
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
                                    loadBundle("/5");
                                    fonts[0].prepareGlyphs(getText(msg).toUpperCase());
                                    // The higher-resolution resource is chosen when
                                    // Sprite.getQuality() is above 78.
                                    byte[] data = AudioEngine.readResource(Sprite.getQuality() > 78 ? 2 : 1);
                                    images[1] = Image.createImage(data, 0, data.length);
                                    images[1] = Effects.rotateImage(images[1], images[1].getWidth(), images[1].getHeight());
                                    initLayout();
                                }
                                break;
                            }
                            case 7:
                                loadBundle("/4");
                                break;
                            case 8:
                                sprites[12] = loadSprite(12, true);
                                TouchInput.setSkin(sprites[12]);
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
                                Character.preload();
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
                        runLoadStep(command);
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
                                xCoordsBuffer = null;
                                yCoordsBuffer = null;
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
                                    resetSession();
                                }
                                break;
                            case 3:
                                if (reloadMenu) {
                                    loaded = true;
                                    exitRequested2 = false;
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
                            saveProgress();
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
                                    && !TouchInput.isReleased(Buttons.anyKey)) {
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
                    TouchInput.update();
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
                        sprites[2].drawFrameTransformed(AudioEngine.graphics, 14, 200, 138, 0, 0, 0);
                        bannerSprite.setPosition(200, 4);
                        bannerSprite.update(AudioEngine.tickDelta);
                        bannerSprite.draw();
                        drawShade(AudioEngine.graphics, 0, 80, 400, 80, 0, 0x94000000);
                        drawText(1, 0, lastTitle, 200, 120, 3);
                        if (animating) {
                            setYPos(220);
                        }
                    }
                    if (fadingOut && !animating) {
                        if (modeSelector != 0) {
                            sprites[2].drawFrameTransformed(AudioEngine.graphics, 1, 200, 220, 0, 0, 0);
                            // The clip width grows with progress and exposes the filled frame from
                            // the left edge of the bar. For example, with a 200-pixel frame and
                            // command 27 of 54, the clip reaches 100 + 100 = 200.
                            AudioEngine.setClip(0, 0, (400 - sprites[2].frameWidth(1) >> 1)
                                    + sprites[2].frameWidth(1) * command / stepLimit, 240);
                            sprites[2].drawFrameTransformed(AudioEngine.graphics, 2, 200, 220, 0, 0, 0);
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
                    clearAll();
                    progressLoaded = false;
                    setSoftKeys(-1, -1, false);
                    setItems(0, menuInitArray, 3);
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
                            queueItem(5, true);
                        }
                        skipNext = false;
                        loaded = false;
                    }
                    AudioEngine.clearKeyStates();
                    TouchInput.clear();
                    TouchInput.addList(Buttons.mainMenu, 70, 50, 3);
                    TouchInput.isDown(6);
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
                                    toggleHint(false);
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
                        if (TouchInput.isDown(Buttons.cornerKey) && !touchDown) {
                            touchDown = true;
                            lastTapTime = System.currentTimeMillis();
                        }
                        if (TouchInput.isReleased(Buttons.cornerKey) && touchDown) {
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
                            saveData[8] = (byte) itemCount;
                        }
                        updateMenu();
                        if (TouchInput.isReleased(cursorIndex - menuScroll)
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
                                    removeLevel(currentBank);
                                    continueGame();
                                    break;
                                case 167:
                                    difficulty = 1;
                                    isResume = true;
                                    startRun();
                                    break;
                                case 172:
                                    hasTutorial = true;
                                    goToScreen(28);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    TouchInput.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        fonts[0].selectPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(24), 200, 38, 3);
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        drawPanel(AudioEngine.graphics, 143);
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
                    itemCount2 = itemCount;
                    setItems(5, loadMenuIds, 3);
                    // Menu entries from index saveData[8] onward are marked disabled and then
                    // shifted down by one, which shrinks itemCount2. The cursor is clamped to the
                    // new length and the scroll adjusted so the cursor stays visible.
                    for (int n = saveData[8]; n < itemCount; n++) {
                        byte target = saveData[8];
                        boolean found = false;
                        for (int j2 = 0; j2 < itemCount2; j2++) {
                            if (j2 == target) {
                                itemList[j2] |= Integer.MIN_VALUE;
                                found = true;
                            }
                            if (found) {
                                // This reads j2 + 1, so itemList needs at least one slot beyond
                                // itemCount2.
                                itemList[j2] = itemList[j2 + 1];
                            }
                        }
                        if (found) {
                            itemCount2--;
                            if (cursorIndex > itemCount2) {
                                cursorIndex = 0;
                            }
                            if (cursorIndex > visibleCount - 1) {
                                menuScroll = cursorIndex - (visibleCount - 1);
                            }
                        }
                    }
                    // With a single entry left, the cursor is set to -1, so no row is selected.
                    if (itemCount2 == 1) {
                        cursorIndex = -1;
                    }
                    TouchInput.clear();
                    // The touch list is centred on y = 143 using 50-pixel rows, with at most 3
                    // rows. For example, 3 rows give a top of 143 - 75 = 68.
                    int top = 143 - 50 * AudioEngine.min(itemCount2, 3) / 2;
                    TouchInput.addList(Buttons.loadMenu, top, 50, AudioEngine.min(itemCount2, 3));
                }
                if (i == 3) {
                    chunkIds[5] = savedSelection;
                }
                if (i == 1) {
                    int previous = savedSelection;
                    updateMenu();
                    if (TouchInput.isReleased(cursorIndex - menuScroll)) {
                        playSound(22);
                        removeLevel(cursorIndex);
                        pendingState = -1;
                        resetSelection();
                        progressLoaded = false;
                        modeSelector = 1;
                        subMode = 18;
                        nextScreenKind = 1;
                        goToScreen(5);
                    } else if (TouchInput.isClicked(Buttons.back)) {
                        playSound(22);
                        goToScreen(previousScreen);
                    }
                    if (previous != savedSelection) {
                        setSoftKeys(0, 2, false);
                    }
                    TouchInput.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                    fonts[0].selectPalette(0);
                    fonts[0].drawString(AudioEngine.graphics, getText(26), 200, 38, 3);
                    drawPanel(AudioEngine.graphics, 143);
                    AudioEngine.setClip(0, 0, 400, 240);
                    // This makes a triangle wave from the frame counter. It gives 0,0,1,1,2,2 and
                    // then folds 3..5 back to 3,2,1, so the value ramps up and back down.
                    int frame = frameCounter % 12 >> 1;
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
                    TouchInput.clear();
                    TouchInput.addList(Buttons.optionsMenu, 70, 50, 3);
                }
                if (i == 3) {
                    chunkIds[1] = cursorIndex;
                    skipNext = true;
                }
                if (i == 1) {
                    if (backPressed) {
                        backPressed = false;
                        if (menuAction == 51 && menuFocus == 1) {
                            toggleHint(true);
                            removeItem(48, false);
                            cursorIndex = 0;
                            menuScroll = 0;
                            showMessage(getText(52));
                        } else if (menuAction == 52) {
                            goToScreen(4);
                        }
                    } else {
                        updateMenu();
                        if (TouchInput.isReleased(cursorIndex - menuScroll)
                                && (itemList[cursorIndex] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                            playSound(22);
                            switch (itemList[cursorIndex] & 0xFFFFFFF) {
                                case 10:
                                    chunkIds[2] = hasItem ? 0 : 1;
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
                                    chunkIds[2] = isOptionSet() ? 0 : 1;
                                    choice = 2;
                                    goToScreen(10);
                                    break;
                                default:
                                    break;
                            }
                        } else if (TouchInput.isClicked(Buttons.back)) {
                            playSound(22);
                            goToScreen(7);
                        }
                    }
                    TouchInput.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        fonts[0].selectPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(33), 200, 38, 3);
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        drawPanel(AudioEngine.graphics, 143);
                    }
                }
                return;
            case 10:
                if (i == 0) {
                    setItems(2, menuKeys, 3);
                    setSoftKeys(-1, 2, false);
                    TouchInput.clear();
                    TouchInput.addList(Buttons.toggleMenu, 97, 50, 2);
                }
                if (i == 1) {
                    updateMenu();
                    if (TouchInput.isReleased(cursorIndex - menuScroll)) {
                        boolean enabled = (itemList[cursorIndex] & 0xFFFFFFF) == 15;
                        switch (choice) {
                            case 1:
                                applyOption(enabled);
                                if (hasItem) {
                                    queueItem(5, true);
                                }
                                break;
                            case 2:
                                applyMode(enabled);
                                storeSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    addTime(300);
                                }
                                resetSelection();
                                break;
                            default:
                                break;
                        }
                        playSound(22);
                        goToScreen(9);
                    } else if (TouchInput.isClicked(Buttons.back)) {
                        playSound(22);
                        goToScreen(9);
                    }
                    TouchInput.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    fonts[0].selectPalette(0);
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
                    drawPanel(AudioEngine.graphics, 143);
                }
                return;
            case 11:
                if (i == 0) {
                    cursorIndex = 0;
                    setItems(3, pauseMenuIds, 3);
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
                    prepareMenu();
                    refreshText();
                    TouchInput.clear();
                    TouchInput.addList(Buttons.pauseMenu, 44, 50, 3);
                    TouchInput.isDown(6);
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
                                    setLockedInput(false);
                                    restartLevel();
                                    goToScreen(18);
                                    TouchInput.clear();
                                    TouchInput.addDefaults();
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        updateMenu();
                        if (TouchInput.isReleased(cursorIndex - menuScroll)) {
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
                        } else if (TouchInput.isClicked(Buttons.back)) {
                            playSound(22);
                            goToScreen(18);
                        }
                        TouchInput.update();
                    }
                }
                if (i == 2) {
                    renderScreen();
                    if (!isTextReady() && !isBattle) {
                        drawFooter(AudioEngine.graphics, 120);
                    }
                }
                return;
            case 12:
                if (i == 0) {
                    setItems(1, hitBox, 3);
                    removeItem(48, true);
                    removeItem(41, true);
                    setSoftKeys(-1, 2, false);
                    TouchInput.clear();
                    TouchInput.addList(Buttons.pauseOptionsMenu, 69, 50, 2);
                }
                if (i == 3) {
                    chunkIds[1] = cursorIndex;
                }
                if (i == 1) {
                    updateMenu();
                    int key = AudioEngine.getLastKey();
                    if (key == 18 || key == 5 || key == 11 || TouchInput.isReleased(cursorIndex - menuScroll)) {
                        playSound(22);
                        if ((itemList[cursorIndex] & 0xFFFFFFF) == 10) {
                            chunkIds[2] = hasItem ? 0 : 1;
                            choice = 1;
                            goToScreen(13);
                        } else if ((itemList[cursorIndex] & 0xFFFFFFF) == 49) {
                            chunkIds[2] = isOptionSet() ? 0 : 1;
                            choice = 2;
                            goToScreen(13);
                        }
                    } else if (key == 19 || TouchInput.isClicked(Buttons.back)) {
                        playSound(22);
                        goToScreen(11);
                    }
                    TouchInput.update();
                }
                // The pause-options screen repaints only when a redraw has been flagged or after
                // an interruption.
                if (i == 2 && (frameRendered || AudioEngine.interrupted)) {
                    renderScreen();
                    frameRendered = false;
                    drawFooter(AudioEngine.graphics, 120);
                }
                return;
            case 13:
                if (i == 0) {
                    setItems(2, menuKeys, 3);
                    setSoftKeys(-1, 2, false);
                    TouchInput.clear();
                    TouchInput.addList(Buttons.pauseToggleMenu, 70, 50, 2);
                }
                if (i == 1) {
                    updateMenu();
                    if (TouchInput.isReleased(cursorIndex - menuScroll)) {
                        boolean enabled = (itemList[cursorIndex] & 0xFFFFFFF) == 15;
                        switch (choice) {
                            case 1:
                                applyOption(enabled);
                                if (enabled) {
                                    playSound(7);
                                }
                                break;
                            case 2:
                                applyMode(enabled);
                                storeSetting(2, (byte) (enabled ? 1 : 0));
                                if (enabled) {
                                    addTime(300);
                                }
                                break;
                            default:
                                break;
                        }
                        playSound(22);
                        goToScreen(12);
                    } else {
                        if (TouchInput.isClicked(Buttons.back)) {
                            playSound(22);
                            goToScreen(12);
                        }
                    }
                    TouchInput.update();
                    AudioEngine.clearKeyStates();
                }
                if (i == 2) {
                    renderScreen();
                    drawFooter(AudioEngine.graphics, 120);
                    fonts[0].selectPalette(2);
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
                    loadLevelLayout(levelLayouts[cursorIndex]);
                    TouchInput.clear();
                }
                if (i == 1) {
                    if (TouchInput.isClicked(Buttons.back)) {
                        playSound(22);
                        // isNight is true when the game was entered from the front-end menu. In
                        // that case Back returns to the main menu (7); otherwise it returns to the
                        // pause menu (11).
                        goToScreen(isNight ? 7 : 11);
                    } else {
                        if (TouchInput.isClicked(Buttons.left)) {
                            // The cursor wraps in both directions across levelLayouts, so left
                            // from 0 goes to the last entry.
                            if (--cursorIndex < 0) {
                                cursorIndex = levelLayouts.length - 1;
                            }
                            loadLevelLayout(levelLayouts[cursorIndex]);
                            playSound(21);
                        }
                        if (TouchInput.isClicked(Buttons.right)) {
                            if (++cursorIndex > levelLayouts.length - 1) {
                                cursorIndex = 0;
                            }
                            loadLevelLayout(levelLayouts[cursorIndex]);
                            playSound(21);
                        }
                    }
                    TouchInput.update();
                }
                if (i == 2) {
                    if (!isNight) {
                        renderScreen();
                    }
                    Graphics g = AudioEngine.graphics;
                    if (isNight) {
                        paintHud(g);
                    }
                    drawShade(g, 0, 60, 400, 120, 0, 0x94000000);
                    if (isNight) {
                        fonts[0].drawString(g, getText(34), 200, 10, 17);
                    }
                    int lineHeight = fonts[0].lineHeight();
                    int y = lineHeight + 60;
                    y -= 20;
                    fonts[0].drawString(g, pageTitle, 200, y, 3);
                    int textY = y + lineHeight;
                    fonts[1].selectPalette(0);
                    fonts[1].drawWrapped(g, introText, introWidths, 10, textY, 0, -1, 20, -1);
                    if (TouchInput.isDown(Buttons.left)) {
                        sprites[12].drawFrame(AudioEngine.graphics, 43, 70, Buttons.arrowY, 0);
                    } else {
                        sprites[12].drawFrame(AudioEngine.graphics, 42, 70, Buttons.arrowY, 0);
                    }
                    if (TouchInput.isDown(Buttons.right)) {
                        sprites[12].drawFrame(AudioEngine.graphics, 41, 300, Buttons.arrowY, 0);
                    } else {
                        sprites[12].drawFrame(AudioEngine.graphics, 40, 300, Buttons.arrowY, 0);
                    }
                    fonts[1].drawString(g, (cursorIndex + 1) + "/" + levelLayouts.length, 200,
                            Buttons.arrowY + 26, 3);
                    setSoftKeys(-1, 2, false);
                    paintSoftKeys(g);
                }
                return;
            case 15:
                if (i == 0) {
                    setItems(6, menuSizes, 3);
                    setSoftKeys(-1, 2, false);
                    // The hardest difficulty stays hidden until at least one unlock exists, and
                    // the touch list shrinks to two rows to match.
                    if (unlockCount < 1) {
                        removeItem(44, false);
                    }
                    cursorIndex = difficulty;
                    TouchInput.clear();
                    if (unlockCount < 1) {
                        TouchInput.addList(Buttons.difficultyMenu, 70, 50, 2);
                    } else {
                        TouchInput.addList(Buttons.difficultyMenu, 70, 50, 3);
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
                        if (TouchInput.isReleased(cursorIndex - menuScroll)) {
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
                                resetSelection();
                                // Difficulty indexes text ids 42 to 44 in order.
                                dialogTitle = formatText(getText(47), "%s0", getText(42 + difficulty));
                                showMessage(dialogTitle);
                            } else if (choice == 0) {
                                isResume = false;
                                startRun();
                            } else if (choice == 1) {
                                chunkIds[5] = 0;
                                goToScreen(8);
                            }
                        } else if (TouchInput.isClicked(Buttons.back)) {
                            playSound(22);
                            if (choice == 2) {
                                goToScreen(9);
                            } else {
                                goToScreen(7);
                            }
                        }
                        TouchInput.update();
                    }
                }
                if (i == 2) {
                    paintHud(AudioEngine.graphics);
                    sprites[10].drawFrame(AudioEngine.graphics, 6, 200, 30, 0);
                    if (!isTextReady()) {
                        sprites[10].drawFrame(AudioEngine.graphics, 0, 200, 40, 0);
                        fonts[0].selectPalette(0);
                        fonts[0].drawString(AudioEngine.graphics, getText(46), 200, 58, 3);
                        drawPanel(AudioEngine.graphics, 143);
                    }
                }
                return;
            case 18:
                if (i == 0) {
                    nextScreenKind = 4;
                    // A fresh stage is set up unless the screen is being re-entered from the pause
                    // menu (11) or from 23, in which case the stage resumes where it was.
                    if (previousScreen != 11 && previousScreen != 23) {
                        transitionType = 5;
                        transitionWidth = 12;
                        transitionHeight = 12;
                        sequenceStep = 0;
                        Effects.reset();
                        hitCount = 0;
                        timerStart = 0L;
                        bonusScore = 0;
                        missCount = 0;
                        resetStage();
                        setFadeColor(0x94000000);
                        setLockedInput(false);
                    } else {
                        resumeStage(0);
                    }
                    if (playState != 13) {
                        exitRequested2 = false;
                    }
                    gameOverPending = false;
                    if (controlScheme == 1) {
                        hudOffset = 40;
                    } else {
                        hudOffset = 0;
                    }
                    TouchInput.clear();
                    TouchInput.addDefaults();
                }
                if (i == 1) {
                    // The pause menu is offered only when no blocking play state is active, no
                    // scripted phase 5 is running, no transition is in progress and neither
                    // fighter has been defeated.
                    if (playState != 2 && playState != 1 && playState != 14 && (!isScripted() || battlePhase != 5)
                            && transitionType == -1
                            && (playerSprite == null || ((Fighter) playerSprite).health > 0)
                            && (bossSprite == null || ((Fighter) bossSprite).health > 0)) {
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
                        menuBlocked = false;
                        goToScreen(5);
                        return;
                    }
                    if (playState == 2) {
                        setSoftKeys(-1, 5, false);
                    } else {
                        setSoftKeys(-1, -1, false);
                    }
                    if (inputDelay > 0) {
                        inputDelay--;
                    }
                    // The pause menu opens on a pause-button release, or when the app is
                    // interrupted. exitRequested2 makes sure an interruption opens the menu only
                    // once.
                    if ((TouchInput.isReleased(Buttons.pause) && menuAvailable && inputDelay <= 0
                            || AudioEngine.interrupted && !exitRequested2)
                            && playState != 2 && playState != 14 && (!isScripted() || !isScriptPaused())
                            && !isScripted() && !gameOverPending && !menuLocked && transitionType == -1
                            && !menuBlocked) {
                        exitRequested2 = true;
                        AudioEngine.clearKeyStates();
                        chunkIds[3] = 0;
                        goToScreen(11);
                    } else {
                        if (!isScripted() || !isScriptPaused()) {
                            updateGame();
                        }
                        Effects.update();
                        Effects.flush();
                        TouchInput.update();
                        // This is a step-by-step sequence run from the update loop. Step 1 starts
                        // transition 6. Step 2 waits for it to finish and then starts transition
                        // 1. Steps 3 to 9 just count up. Step 10 restarts the level, and step 11
                        // waits for the fade before resetting to 0.
                        if (sequenceStep > 0 || forceSequence) {
                            if (sequenceStep == 1) {
                                transitionType = 6;
                                transitionWidth = 12;
                                transitionHeight = 12;
                                sequenceStep = 2;
                                Character.locked = false;
                                sequenceFlag = false;
                            } else if (sequenceStep == 2) {
                                if (transitionType == -1) {
                                    transitionType = 1;
                                    sequenceStep++;
                                }
                            } else if (sequenceStep == 10) {
                                restartLevel();
                                transitionType = 5;
                                transitionWidth = 12;
                                transitionHeight = 12;
                                sequenceStep++;
                            } else if (sequenceStep == 11) {
                                if (transitionType == -1) {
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
                    if (skipFrame) {
                        skipFrame = false;
                        if (useAltHud()) {
                            Animator.redrawLayer(1);
                        }
                        return;
                    }
                    renderScreen();
                    // The game-over screen is entered only once the current transition has
                    // finished, so it never cuts into a fade.
                    if (gameOverPending && transitionType == -1) {
                        goToScreen(25);
                    }
                    if (overlayVisible) {
                        drawOverlay(AudioEngine.graphics);
                    }
                    if (showHelp) {
                        TouchInput.drawButton(AudioEngine.graphics, Buttons.debugPanel);
                    }
                    if (menuAvailable) {
                        // The HUD is hidden once either fighter's health reaches zero.
                        if (playerSprite != null && ((Fighter) playerSprite).health <= 0
                                || bossSprite != null && ((Fighter) bossSprite).health <= 0 || hudHidden) {
                            return;
                        }
                        AudioEngine.setClip(0, 0, 400, 240);
                        if (useAltHud()) {
                            drawAltHud();
                        } else {
                            drawHud();
                        }
                        if (!isScripted()) {
                            if (TouchInput.isDown(Buttons.pause)) {
                                sprites[12].drawFrame(AudioEngine.graphics, 24, Layout.pauseButtonX, 10, 0);
                            } else {
                                sprites[12].drawFrame(AudioEngine.graphics, 23, Layout.pauseButtonX, 10, 0);
                            }
                        }
                        if (Character.specialAvailable) {
                            if (TouchInput.isDown(Buttons.special)) {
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
                    if (TouchInput.isClicked(Buttons.back)) {
                        goToScreen(11);
                    }
                    TouchInput.update();
                }
                if (i == 2) {
                    renderScreen();
                    drawUnlocks(AudioEngine.graphics);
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
                    layoutText(buffer.toString(), 240);
                    if (fromGame) {
                        setSoftKeys(1, -1, false);
                    } else {
                        setSoftKeys(-1, 2, false);
                    }
                    inputDelay = 0;
                    TouchInput.clear();
                }
                if (i == 3) {
                    introText = null;
                    introWidths = null;
                    skipNext = true;
                }
                if (i == 1) {
                    if (fromGame) {
                        if (TouchInput.isClicked(Buttons.select)) {
                            closeAbout();
                        }
                    } else if (TouchInput.isClicked(Buttons.back)) {
                        closeAbout();
                    }
                    if (TouchInput.isClicked(Buttons.scrollDown)) {
                        // Scrolling down continues only while the next position's scroll state is
                        // below 15. Scrolling up stops at -1, because textScroll + 1 must stay
                        // below 0.
                        if (AudioEngine.scrollState(textScroll - 1) < 15) {
                            textScroll--;
                        }
                    } else if (TouchInput.isClicked(Buttons.scrollUp) && textScroll + 1 < 0) {
                        textScroll++;
                    }
                    TouchInput.update();
                }
                if (i == 2) {
                    Graphics g = AudioEngine.graphics;
                    fonts[0].drawString(g, getText(36), 200, 10, 17);
                    paintHud(g);
                    drawShade(g, 0, 0, 400, 240, 0, 0x94000000);
                    drawScrollText(g);
                    if (textScroll != -1) {
                        if (TouchInput.isDown(Buttons.scrollUp)) {
                            sprites[12].drawFrame(AudioEngine.graphics, 34, 200, 15, 0);
                        } else {
                            sprites[12].drawFrame(AudioEngine.graphics, 33, 200, 15, 0);
                        }
                    }
                    if (AudioEngine.scrollState(textScroll) != 14) {
                        if (TouchInput.isDown(Buttons.scrollDown)) {
                            sprites[12].drawFrame(AudioEngine.graphics, 32, 200, Buttons.bottomArrowY, 0);
                            return;
                        }
                        sprites[12].drawFrame(AudioEngine.graphics, 31, 200, Buttons.bottomArrowY, 0);
                    }
                }
                return;
            case 25:
                handleGameOver(i);
                return;
            case 26:
                if (i == 0) {
                    setPhase(0);
                    initSplash();
                    AudioEngine.clearKeyStates();
                    TouchInput.clear();
                }
                if (i == 1) {
                    updateSplash();
                    TouchInput.update();
                }
                if (i == 2) {
                    drawSplash(AudioEngine.graphics);
                }
                return;
            case 27:
                handleResultScreen(i);
                return;
            case 28:
                handleShopScreen(i);
                break;
            default:
                break;
        }
    }
}
