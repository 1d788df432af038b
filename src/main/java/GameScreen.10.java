import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {
    private static boolean isNight;
    public static boolean canInteract;
    private static boolean keysRemapped;
    private static int pendingState = -1;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    public static Sprite[] touchSprites;
    private static Sprite[] textSprites;
    private static Animator softkeyIcon;
    private static String focusText;
    public static Animator autoAdvance;
    private static boolean audioMuted = false;
    private static int bufferAnchorX;
    public static boolean paused;
    private static boolean haltBuffering = false;
    private static int bufferAnchorY;
    private static int panelOffsetX;
    private static int panelOffsetY;
    public static int worldIndex = -1;
    public static Character player;
    public static Character onlinePlayer;
    public static Character enemy;
    public static int difficulty = 1;
    private static int childWorld = 0;
    private static int menuCount = 14;
    private static int menuSelection;
    private static int menuScroll = 0;
    public static boolean badgePulse = false;
    private static boolean wheelCooldown;
    private static boolean jumpQueued;
    private static int lastTouchX;
    private static int lastTouchY;
    private static boolean touchPressed;
    private static boolean yesTouched;
    private static boolean needsRedraw;
    private static int modeSelector;
    private static int subMode;
    private static int startMode;
    private static int[] enemiesKilled;
    private static int itemCount;
    private static int[] queuedKeys;
    private static int[] keyCodes;
    private static byte[] savedRecord;
    private static boolean showTimer2;
    private static int[][][] layoutTable;
    private static int timerKey;
    private static Animator dialogArrow;
    private static Sprite medFont;
    private static Sprite smallFont;
    private static int dialogFade;
    private static int boxY;
    private static int barColor1;
    private static int dialogFlags;
    private static int dialogTick;
    public static int dialogState;
    private static String dialogText;
    private static String dialogTitle;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogTextH;
    private static int dialogTitleH;
    private static int dialogH;
    private static int dialogOption;
    private static short[] textWidths;
    private static short[] titleWidths;
    private static int optionRowH;
    private static Animator dialogIcon;
    private static int dialogSelection;
    private static int dialogMaxW;
    private static int boxStyle;
    private static int timerLeft;
    private static int pauseFrames;
    private static boolean timerDirty;
    private static int dialogTouch;
    private static int animMode;
    private static int animX;
    private static int animDx;
    private static int animY;
    private static int animDy;
    private static int[][] bufferState;
    private static Image[] tileImages;
    private static int bufferIndex;
    private static boolean scoreEnabled;
    private static long[] timeStamps;
    private static int targetIndex;
    private static long lastSentAt;
    private static long currentTime;
    private static boolean audioOn;
    private static char[] charBuffer;
    private static int[] labelIds;
    private static int[][] statRows;
    private static int currentButton;
    static int killCount;
    private static long elapsedTime;
    static int attempts;
    private static int restartCount;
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
    private static int[] enemyTimes;
    private static int selectedRow;
    private static String[] statLabels;
    private static long[] historyA;
    private static long[] historyB;
    private static long frameStartMs;
    private static long historyCount;
    private static boolean debugLog;
    static String introText;
    private static short[] introWidths;

    public static boolean hasTimer() {
        return timerLeft >= 0;
    }

    private static void clearDialog() {
        dialogState = -1;
    }

    private static void showDialog(int i, int i2, int i3, int i4, int i5, int i6, int i7) {
        String txtAt = textAt(i);
        String txtAt2 = textAt(i2);
        int i8 = i3;
        // -1 centres the dialog horizontally at 200 and -2 puts it at the right edge 400; any
        // other value is used as the x coordinate unchanged.
        dialogX = i8 == -1 ? 200 : i8 == -2 ? 400 : i8;
        int i12 = i4;
        // -1 centres the dialog vertically at 120 and -2 puts it at the bottom edge 240; any other
        // value is used as the y coordinate unchanged.
        dialogY = i12 == -1 ? 120 : i12 == -2 ? 240 : i12;
        dialogW = i5;
        dialogOption = i7;
        dialogText = txtAt2;
        dialogState = i6;
        dialogTitle = txtAt;
        dialogTick = 0;
        barColor1 = -1811939328;
        dialogIcon = null;
        dialogSelection = 0;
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
        dialogFade = 0;
        boxStyle = 20;
        dialogFlags = 65544;
        // Every new dialog restarts the timer at 5 with no pause frames; because the value is not
        // -1, the flags just set above are kept.
        setTimer(5, -1, true);
        dialogTouch = -1;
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
                dialogW = Math.min(Sprite.lastWidth + 20, 360);
            } else {
                smallFont.measure(dialogTitle);
                dialogW = Math.min(Sprite.lastWidth + 20, 360);
            }
        } else if (dialogState == 1) {
            dialogW = Math.max(dialogW, 250);
        }
        // The wrap width leaves 10 of padding on each side, and 32 more when an icon is shown.
        dialogMaxW = dialogW - 20;
        if (dialogIcon != null) {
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
                animX = 0;
                animDx = 50;
                return;
            case 1:
                animY = 0;
                animDy = 50;
                break;
        }
    }

    private static void setTimer(int i, int i2, boolean z) {
        timerLeft = i;
        pauseFrames = i2;
        timerDirty = true;
        // A timer of -1 also resets the dialog flags to 8.
        if (i == -1) {
            dialogFlags = 8;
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
                int i18 = frameSprite.getFrameWidth(36);
                int i19 = frameSprite.getFrameHeight(34);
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
        tryTarget(0, i, false);
    }

    public static void playSoundIdle(int i) {
        tryTarget(0, i, false);
    }

    public static void playSoundAlt(int i) {
        tryTarget(0, i, false);
    }

    public static void playSoundOpt(int i, boolean z) {
        tryTarget(0, i, z);
    }

    /**
     * Only one sound channel is used. Nothing plays while channel 0 is busy, and every call that
     * gets past that check sleeps 100 ms, blocking the caller.
     */
    private static void tryTarget(int i, int i2, boolean z) {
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
        if (scoreEnabled) {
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
            if (weightOf(i2) >= weightOf(targetIndex) && currentTime - lastSentAt >= timeStamps[targetIndex]) {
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

    public static void resetTarget(int i) {
        if (scoreEnabled) {
            Animator.stop(0);
            // 35 marks that nothing is playing, so the next sound is not held back by the gap
            // check.
            targetIndex = 35;
        }
    }

    public static void resetAllTargets() {
        resetTarget(0);
        resetTarget(0);
        resetTarget(0);
        resetTarget(0);
    }

    private static void pulseTarget(int i) {
        if (scoreEnabled) {
            Animator.pause(0);
        }
    }

    private static void setAudio(boolean z) {
        scoreEnabled = z;
        // The setting is saved before any sound is tried, so it persists even if playback then
        // fails.
        saveSetting(0, (byte) (scoreEnabled ? 1 : 0));
        if (scoreEnabled) {
            tryTarget(0, 21, false);
            return;
        }
        resetAllTargets();
        Animator.stopAll();
        targetIndex = 35;
    }

    private static void setAudioOn(boolean z) {
        audioOn = z;
    }

    private static boolean isAudioOn() {
        return audioOn;
    }

    public static void playAudio(int i) {
        if (isAudioOn()) {
            AudioEngine.playAudio(i);
        }
    }

    // Ids from 1000 up map onto the text table from entry 174 on.
    static String textAt(int i) {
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
        short[] sArr = (short[]) AudioEngine.loadResource(3);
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
            currentButton = worldIndex;
            statRows = new int[6][2];
            statRows[0][0] = attempts;
            // Scores: 150 per attempt, 50 per kill, range relative to hitHalfHeight scaled to 500,
            // a time bonus, and -100 per restart. Row 5 holds the total of rows 0 to 4.
            statRows[0][1] = 150 * attempts;
            statRows[1][0] = killCount;
            statRows[1][1] = 50 * killCount;
            Character shown = isOnlineGame() ? onlinePlayer : player;
            statRows[2][0] = ((Player) shown).range;
            statRows[2][1] = 500 * ((Player) shown).range / shown.hitHalfHeight;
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
            pendingState = Math.min(worldIndex + 1, itemCount - 1);
            if (pendingState >= savedRecord[8]) {
                byte[] bArr = savedRecord;
                bArr[8] = (byte) (bArr[8] + 1);
            }
            worldIndex = pendingState;
            resetFrameState();
            resetTarget(0);
            tryTarget(0, 6, false);
            Input.reset();
            Input.consume(6);
            AudioEngine.refresh();
        }
        if (i == 1) {
            if (Input.isPressed(Layout.okKey)) {
                tryTarget(0, 22, false);
                if (isFinalWorld() && childWorld < difficulty && difficulty == 1) {
                    enterState(26);
                } else {
                    if (Character.savedState != null) {
                        Character.savedState = null;
                    }
                    enterWorld(pendingState);
                }
            } else if (!isFinalWorld() && Input.isPressed(Layout.backKey)) {
                if (Character.savedState != null) {
                    Character.savedState = null;
                }
                startCutscene();
                tryTarget(0, 22, false);
            }
            Input.clear();
        }
        if (i == 2) {
            Graphics graphics = AudioEngine.screenGraphics;
            clearScreen();
            AudioEngine.setScreenClip(0, 46, 400, 148);
            paintHud(graphics);
            AudioEngine.setScreenClip(0, 0, 400, 240);
            if (isFinalWorld()) {
                setSoftKeys(0, -1, false);
            } else {
                setSoftKeys(0, 2, false);
            }
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, textAt(122), 200, 10, 17);
            // Rows are spaced at four thirds of the large font height.
            int h = (fonts[1].getHeight() << 2) / 3;
            drawFrame(graphics, 0, 60, 400, 120, 0, -1811939328);
            int i3 = 60 - (h - 5);
            fonts[0].drawString(graphics, textAt(163), 240, i3, 9);
            fonts[0].drawString(graphics, textAt(145), 380, i3, 9);
            for (int i4 = 0; i4 < statRows.length; i4++) {
                i3 += h;
                if (i4 == 5) {
                    // The total row gets an extra half gap; it has no first column, so only its
                    // score is drawn.
                    i3 += h / 2;
                }
                fonts[1].setPalette(0);
                fonts[1].drawString(graphics, textAt(labelIds[i4]), 10, i3, 20);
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
        enemiesKilled[0] = 0;
        modeSelector = 2;
        subMode = 7;
        enterState(5);
    }

    private static void enterWorld(int i) {
        // The world is capped at the last index; the final world leads to state 20 instead of 5.
        pendingState = Math.min(i, itemCount - 1);
        subMode = 18;
        modeSelector = 1;
        showTimer2 = false;
        timerKey = 0;
        enterState(isFinalWorld() ? 20 : 5);
    }

    private static void showIntro() {
        // childWorld only ever rises to the current difficulty, and the frame state is reset only
        // when it does.
        if (childWorld < difficulty) {
            childWorld = difficulty;
            resetFrameState();
        }
        introText = textAt(171);
        introWidths = wrapText(fonts[0], introText, 380);
        setSoftKeys(4, -1, false);
    }

    private static void checkIntroInput() {
        if (Input.isReleased(Layout.okKey)) {
            tryTarget(0, 22, false);
            enterWorld(pendingState);
        }
    }

    private static void drawIntro(Graphics graphics) {
        clearScreen();
        fonts[0].setPalette(2);
        fonts[0].drawLines(graphics, introText, introWidths, 200, 120, 0, -1, 3, -1);
    }

    private static void saveOptions() {
        enemyTimes[0] = (byte) (optionFlagB ? 1 : 0);
        enemyTimes[1] = (byte) (optionFlagA ? 1 : 0);
        enemyTimes[2] = (byte) (optionFlagC ? 1 : 0);
        enemyTimes[3] = (byte) (toggleA ? 1 : 0);
        enemyTimes[4] = (byte) (toggleB ? 1 : 0);
        enemyTimes[5] = (byte) (toggleC ? 1 : 0);
        enemyTimes[6] = (byte) (toggleD ? 1 : 0);
        enemyTimes[7] = (byte) (toggleE ? 1 : 0);
        enemyTimes[8] = (byte) (toggleF ? 1 : 0);
        enemyTimes[9] = (byte) (showFps ? 1 : 0);
        enemyTimes[10] = (byte) (showHud ? 1 : 0);
        enemyTimes[11] = 0;
        selectedRow = 0;
    }

    static void startFrameTimer() {
        frameStartMs = System.currentTimeMillis();
    }

    static void markStage(int i) {
        if (debugLog) {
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
        debugLog = historyCount % 10 == 0;
        Sprite sprite = fonts[1];
        int i2 = 10;
        graphics.setColor(0);
        graphics.fillRect(0, 10, 400, 270);
        for (int i3 = 0; i3 < 8; i3++) {
            sprite.drawString(graphics, "MAX: " + historyB[i3], 0, i2, 0);
            sprite.drawString(graphics, statLabels[i3] + historyA[i3], 200, i2, 0);
            i2 += 30;
        }
        sprite.drawString(graphics, "DESC: " + (String) null, 0, i2, 0);
    }

    private static void runPrompt(int i) {
        if (i == 0) {
            ensureHudSprite();
            setSoftKeys(4, -1, false);
            tryTarget(0, 22, false);
            focusText = fonts[0].wrap(textAt(137), 380);
        }
        if (i == 1 && Input.consume(Layout.okKey)) {
            enemiesKilled[0] = 0;
            isNight = true;
            enterState(28);
        }
        if (i == 2) {
            clearScreen();
            drawText(0, 0, focusText, 200, 120, 3);
        }
    }

    private static void drawBlink(int i) {
        // Visible for 7 of every 15 frames.
        if (AudioEngine.frameCount % 15 > 7) {
            drawText(0, 1, textAt(19), 200, i, 17);
        }
    }

    private static void resetGame() {
        setWorld(0);
        pendingState = -1;
        startRun();
    }

    private static void startRun() {
        showTimer2 = false;
        startMode = 1;
        subMode = 18;
        modeSelector = 1;
        enterState(5);
    }

    private static void setIntroText(int[] iArr) {
        String txtAt = textAt(iArr[0]);
        String txtAt2 = textAt(iArr[1]);
        dialogTitle = txtAt;
        introText = txtAt2;
        introWidths = wrapText(fonts[1], introText, 380);
    }
}
