import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {
    public static boolean exitRequested2;
    public static boolean dirty;
    private static boolean paused2;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    private static Sprite[] hudSprites;
    private static Animator highlightAnim;
    private static String lastTitle;
    private static boolean suspended = false;
    public static int screenId;
    private static Animator loadingAnim = null;
    public static int currentBank = -1;
    public static Actor playerSprite;
    public static Actor bossSprite;
    public static int difficulty = 1;
    private static Animator popupAnim = null;
    private static boolean frameRendered;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int previousScreen;
    public static int currentScreen;
    private static int nextScreen;
    private static boolean screenChangePending;
    private static boolean firstFrame;
    public static int animTick;
    public static int elapsedTime2;
    private static boolean loading;
    private static String pendingMessage;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean savedFlag;
    private static boolean inMenu;
    private static boolean backPressed;
    private static boolean hasOption;
    private static int menuMode;
    private static int menuId;
    private static int menuFocus;
    private static int countdown;
    private static int defaultFocus;
    private static int[] upKeys;
    private static int[] downKeys;
    private static int[] chunkIds;
    private static int choice;
    private static int lastAnimFrame;
    private static int[] layoutValues;
    static final int[] barBounds;
    private static byte[] saveBytes;
    private static boolean exitRequested;
    private static Animator backLayer2;
    private static Animator mapFrame;
    private static Sprite textFont;
    private static Sprite smallFont;
    private static int titlePalette;
    private static int bgColor;
    private static int uiFlags;
    private static int selectedOption;
    private static int dialogState;
    private static String dialogText;
    private static String dialogTitle;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogTextH;
    private static int dialogPad;
    private static int dialogH;
    private static int dialogStyle;
    private static short[] textWidths;
    private static short[] titleWidths;
    private static int optionRowH;
    private static Animator activeSprite;
    private static int cursorOffsetX;
    private static int boxX;
    private static int boxY;
    private static int boxStyle;
    private static int timerLeft;
    private static int pauseFrames;
    private static boolean typing;
    private static int typeTick;
    private static int typeSpeed;
    private static int visibleChars;
    private static int animMode;
    private static int animHeight;
    private static int animHeightStep;
    private static int animWidth;
    private static int animWidthStep;
    private static long[] timestamps;
    private static boolean busy;
    private static char[] textBuffer;
    private static boolean showHelp;
    private static int[] difficultyScaleA;
    private static int[] difficultyScaleB;
    private static int[] difficultyBonuses;
    private static int[][] chanceTable;
    static String scrollText;
    private static short[] scrollLines;
    private static int scrollStep;
    private static int scrollPos;
    private static int scrollSpeed;
    private static boolean useAltScreen;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean skipSave;
    private static int[][] hintTable;
    private static int refreshState;
    private static int[] initTable;
    private static int keyState;
    private static int dirState;
    static int blinkTick;
    private static int blinkCounter;
    private static boolean blinkOn;

    /**
     * Scales base by a per-difficulty percentage. Example: base 200 with a table entry of 150
     * gives 200 * 150 / 100 = 300. Multiplication comes before division so small bases keep
     * precision. difficulty must be a valid index into both tables.
     */
    static int scaleByDifficulty(int base, boolean useA) {
        return base * (useA ? difficultyScaleA : difficultyScaleB)[difficulty] / 100;
    }

    static int difficultyBonus() {
        return difficultyBonuses[difficulty];
    }

    /**
     * Rolls 0..99 against the difficulty's two ascending thresholds. A roll below bounds[0] gives
     * 99, below bounds[1] gives 98, and anything else gives -1. For example, bounds {10, 30} give
     * 99 for 10% of rolls and 98 for 20%.
     */
    static int rollChance() {
        int roll = AudioEngine.randomRange(0, 100);
        int result = -1;
        int[] bounds = chanceTable[difficulty];
        if (roll < bounds[0]) {
            result = 99;
        } else if (roll < bounds[1]) {
            result = 98;
        }
        return result;
    }

    private static void returnToMenu() {
        playSound(0, 22, false);
        openMenu(useAltScreen && Overlay.isAvailable() ? 27 : 7);
    }

    private static void drawScrollingText(Graphics graphics) {
        if (scrollText == null) {
            return;
        }

        int textEnd;
        // Start row of the visible scroll window: lines above y 40 are skipped. scrollStep is one
        // line height plus leading, so it must be non-zero before this runs, which
        // startScrollingText ensures.
        int startIndex = ((textEnd = AudioEngine.clampStep(40, scrollPos)) - scrollPos) / scrollStep;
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
        if (startIndex > scrollLines[0]) {
            scrollPos = 180;
        }
        fonts[1].setFont(0);
        fonts[1].drawWrapped(graphics, scrollText, scrollLines, 200, startX, startIndex, endIndex - startIndex, 17, -1);
        // Restore the full 400x240 clip so later drawing in the frame is not cut to the scroll
        // window.
        AudioEngine.setClip(graphics, 0, 0, 400, 240);
    }

    private static void startScrollingText(String text, int width) {
        scrollText = text;
        scrollLines = measureText(fonts[1], scrollText, width);
        // Text starts at the bottom of the scroll window and moves upward from there.
        scrollPos = 180;
        scrollSpeed = -1;
        scrollStep = fonts[1].getFontHeight() + fonts[1].getLeading();
    }

    /**
     * Screen lifecycle hook: phase 0 enters, 1 updates input, 2 paints, 3 leaves. The phases share
     * the back buffer, so phase 0 must run before phase 2 draws into it.
     */
    private static void handlePhase(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            setFocus(0);
            Overlay.setStatus(getText(17), 0);
            // Writes the save only when byte 15 is still zero, so the marker is stored once rather
            // than on every entry.
            if (!skipSave) {
                loadSaveFile();
                if (saveBytes[15] == 0) {
                    saveBytes[15] = 1;
                    AudioEngine.saveData("JurassicPark", saveBytes);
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
                openMenu(7);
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
        drawPanel(graphics, 10, 40, 380, 160, 0, -1811939328);
        int lineGap = fonts[1].getSpacing();
        y += 20;

        Sprite icon = Assets.icons[3];
        // Rows run until the table ends or a row's type field is 0, which acts as a terminator.
        // Type 2 uses icon frame 72; any other non-zero type uses 73.
        for (int row = 0; row < hintTable.length && hintTable[row][1] != 0; ++row) {
            scrollText = getText(hintTable[row][0]);
            icon.drawFrame(graphics, hintTable[row][1] == 2 ? 72 : 73, 25, y + 10, 0);
            // The return value is ignored. The call fills Sprite.lineWidths and Sprite.lineHeight,
            // which the next two lines read.
            measureText(fonts[1], scrollText, 340);
            fonts[1].drawWrapped(graphics, scrollText, Sprite.lineWidths, 40, y, 0, -1, 20, -1);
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
                    sprite.loadFrame(id >> 10, id & 1023);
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
        elapsedTime2 = 0;
        currentScreen = 1;
    }

    public final void initCanvas() {
        super.initCanvas();
        Overlay.init(GloftJUPK.instance, this, 400, 240);
    }

    /**
     * The paused2 guard makes repeat calls no-ops, so the overlay and input are reset once per
     * transition.
     */
    protected final void resumeGame() {
        if (!paused2) {
            paused2 = true;
            Animator.setSpeed(0);
            Overlay.setActive(true);
            AudioEngine.clearInput();
            super.resumeGame();
        }
    }

    /**
     * Only acts when the matching resume ran. The screen is cleared unless the app is exiting.
     */
    protected final void pauseGame() {
        if (paused2) {
            paused2 = false;
            if (!exitRequested2) {
                clearScreen(0);
            }

            Overlay.setActive(false);
            AudioEngine.clearInput();
            Input.resetKeys();
            super.pauseGame();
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
                    if (Input.wasPressed(upKeys) && menuFocus == 0 || Input.wasPressed(downKeys) && menuFocus == 1) {
                        playSound(0, 21, false);
                        menuFocus = (menuFocus + 1) % 2;
                    } else if (AudioEngine.justPressed) {
                        menuFocus = defaultFocus;
                    }

                    // Left/right pick an option directly and also confirm it, through the check
                    // below.
                    if (Input.isHeld(Keys.KEY_LEFT)) {
                        menuFocus = 1;
                    } else if (Input.isHeld(Keys.KEY_RIGHT)) {
                        menuFocus = 0;
                    }

                    if (Input.wasPressed(Keys.KEY_LEFT) || Input.wasPressed(Keys.KEY_RIGHT)) {
                        pressed = 1;
                    }
                } else if (Input.wasPressed(Keys.KEY_FIRE)) {
                    pressed = 1;
                }

                if (pressed != 0) {
                    playSound(0, 22, false);
                    backPressed = true;
                    inMenu = false;
                    AudioEngine.clearInput();
                    // Focus 1 is the second option. Only menu 23 reacts to it here.
                    if (menuFocus == 1) {
                        switch (menuId) {
                            case 23:
                                toggleBuffer(false);
                                chunkIds[6] = 1;
                                choice = 0;
                                openMenu(15);
                                break;
                        }
                    }

                    Input.resetKeys();
                }

                // Focus 2 marks that the extra soft-key option closed the menu, distinct from the
                // two listed choices.
                if (menuMode == 1 && hasOption && Input.wasTapped(Keys.KEY_SELECT)) {
                    playSound(0, 22, false);
                    backPressed = true;
                    inMenu = false;
                    menuFocus = 2;
                }

                Input.clearKeys();
                if (inMenu) {
                    screen.handleEvent(2);
                }

                if (inMenu) {
                    Graphics menuGfx = AudioEngine.graphics;
                    int y = 120;
                    if (menuMode == 0) {
                        fonts[0].drawTextAligned(menuGfx, lastTitle, 200, 120, 3);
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
                        fonts[0].setFont(0);
                        fonts[0].drawTextAligned(menuGfx, lastTitle, 200, textY - 3, 3);
                        int rowY = textY + ((blockH >> 1) + 80 - blockH + 23 + 2 + 8);
                        fonts[0].setText(getText(6));
                        int iconH = Sprite.getTextHeight() + 3;
                        sprites[12].drawFrame(AudioEngine.graphics, 39, 200, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 0 : 50), 0);
                        sprites[12].drawFrame(AudioEngine.graphics, 38, 200, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 50 : 0), 0);
                        Input.drawKeyIcon(menuGfx, 39, rowY - 5 - (iconH >> 1) + (menuFocus == 0 ? 50 : 0), 0);
                        fonts[0].setFont(menuFocus == 1 ? 0 : 2);
                        fonts[0].drawCentered(menuGfx, getText(6), 200, rowY, 3);
                        rowY += 50;
                        fonts[0].setFont(menuFocus == 0 ? 0 : 2);
                        fonts[0].drawCentered(menuGfx, getText(7), 200, rowY, 3);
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
                if (screenId == 2 && Input.wasTapped(Keys.KEY_MENU) && !busy) {
                    dialogState = -1;
                    exitRequested = true;
                    playSound(0, 22, false);
                    AudioEngine.clearInput();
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
                    } else if (typing && (visibleChars == -1 ? 1 : 0) == 0) {
                        if ((visibleChars = ++typeTick * typeSpeed / 16) > dialogText.length()) {
                            visibleChars = -1;
                        }

                        if (AudioEngine.lastKey() != -1 || Input.wasTapped(Keys.KEY_BACK)) {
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
                            if (Input.wasTapped(Keys.KEY_BACK)) {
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
                        AudioEngine.clearInput();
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
                    drawLabel(0, 0, "*", 380, 20, 3);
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

                    drawBox(panelX, panelY, panelW, panelH, dialogStyle, false);
                    int textTop = barBounds[1];
                    if ((dialogStyle & 32) != 0) {
                        textTop -= 16;
                    }

                    int rowTop = textTop;
                    Graphics graphics = gfx;
                    if ((uiFlags & 8) != 0) {
                        drawPanel(graphics, 0, rowTop, 400, panelH, 0, bgColor);
                    }

                    int titleTop = textTop;
                    int labelX = 10 + boxX;
                    drawBox(labelX, titleTop, boxY, dialogTextH, boxStyle, true);
                    int textX = barBounds[0];
                    int textY = barBounds[1];
                    if ((boxStyle & 32) != 0) {
                        textY -= 16;
                    }

                    textY += 10;
                    if (activeSprite != null) {
                        activeSprite.setPosition(0 + cursorOffsetX, titleTop + (dialogH >> 1));
                        activeSprite.play();
                        activeSprite.update(AudioEngine.frameDelta);
                    }

                    if (dialogTitle != null) {
                        smallFont.setFont(titlePalette);
                        smallFont.drawWrapped(gfx, dialogTitle, titleWidths, 0 + (panelW >> 1), textY, 0, -1, 17, -1);
                        textY += dialogPad + 20;
                    }

                    if (dialogText != null) {
                        textFont.setFont(0);
                        textFont.drawWrapped(gfx, dialogText, textWidths, textX, textY, 0, lineCount, boxStyle, visibleChars);
                        textFont.setFont(0);
                    }

                    switch (dialogState) {
                        case 1:
                            int centerX = 0 + (dialogW >> 1);
                            int optionY = textY + (dialogTextH + 20);
                            for (int opt = 0; opt < 2; ++opt) {
                                int optX = opt == 0 ? centerX - dialogW / 5 : centerX + dialogW / 5;
                                textFont.setFont(opt == selectedOption ? 2 : 0);
                                textFont.drawText(gfx, getText(opt == 0 ? 6 : 7), optX, optionY, 17, -1);
                                textFont.setFont(0);
                                if (opt == selectedOption) {
                                    ((Animator) null).setPosition(optX - Sprite.getTextWidth() / 2 - 2, optionY + (optionRowH - textFont.getFontHeight() >> 1));
                                    ((Animator) null).play();
                                    ((Animator) null).update(AudioEngine.frameDelta);
                                }
                            }
                            break;
                    }

                    // Timer value 5 draws an extra marker at the panel's bottom-right corner.
                    if (timerLeft == 5) {
                        mapFrame.setPosition(400, titleTop + panelH);
                        mapFrame.play();
                        mapFrame.update(AudioEngine.frameDelta);
                    }
                }

                if ((!isIdle() || !isReady() || screenId == 2) && !dirty) {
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
            elapsedTime2 += AudioEngine.frameDelta;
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
                keys = Keys.pageKeys;
                break;
            case 4:
                keys = Keys.slideKeys;
                break;
            case 7:
            case 8:
                keys = Keys.battleKeys;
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
        if (Input.isHeld(Keys.KEY_PREV)) {
            sprites[12].drawFrame(AudioEngine.graphics, 43, 20, Layout.prevButtonY, 0);
        } else {
            sprites[12].drawFrame(AudioEngine.graphics, 42, 20, Layout.prevButtonY, 0);
        }

        if (Input.isHeld(Keys.KEY_NEXT)) {
            sprites[12].drawFrame(AudioEngine.graphics, 41, Layout.nextButtonX, Layout.nextButtonY, 0);
        } else {
            sprites[12].drawFrame(AudioEngine.graphics, 40, Layout.nextButtonX, Layout.nextButtonY, 0);
        }

        // Energy is kept in 8.8 fixed point; the shift drops the fraction before the comparison.
        if(Actor.energy >> 8 < 8432) {
            int[] keys;
            if (Input.isHeld(keys = Keys.pageKeys)) {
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
            if (!Input.isHeld(Keys.pageKeys) && (dirState != 0 || !blinkOn)) {
                sprites[12].drawFrame(AudioEngine.graphics, 9, Layout.pageButtonX, Layout.pageButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 10, Layout.pageButtonX, Layout.pageButtonY, 0);
            }

            if (Input.isHeld(Keys.KEY_ALT)) {
                sprites[12].drawFrame(AudioEngine.graphics, 14, Layout.altButtonX, Layout.altButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 13, Layout.altButtonX, Layout.altButtonY, 0);
            }

            if (!Input.isHeld(Keys.battleKeys) && (dirState != 8 || !blinkOn)) {
                sprites[12].drawFrame(AudioEngine.graphics, 11, Layout.battleButtonX, Layout.battleButtonY, 0);
            } else {
                sprites[12].drawFrame(AudioEngine.graphics, 12, Layout.battleButtonX, Layout.battleButtonY, 0);
            }

        } else {
            if (playerSprite.actionSet != null) {
                int action;
                switch (action = playerSprite.actionSet[0]) {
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
                if (!Input.isHeld(Keys.slideKeys) && (dirState != 4 || !blinkOn)) {
                    return;
                }

                if (dirState == 4 && blinkOn) {
                    // Actions 1, 3 and 5 share one button, so they are folded to 1 before matching
                    // the facing.
                    if (action == 3 || action == 1 || action == 5) {
                        action = 1;
                    }

                    if (Actor.facing != action) {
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
                Actor.facing = 0;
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
}
