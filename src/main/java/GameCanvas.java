import javax.microedition.lcdui.Graphics;

/**
 * Screen-level canvas state lives in static fields, so every instance of this canvas shares the
 * same screen, sprites, camera and HUD state.
 */
public final class GameCanvas extends BaseCanvas implements GameConstants {

    public static boolean colorRemapEnabled = true;
    public static boolean exitRequested2;
    private static int stateTimer;
    private static int pendingState = -1;
    public static Sprite[] sprites;
    public static Sprite[] fonts;
    private static Animation menuCursor;
    private static int cooldown = 0;
    private static int lastChoice;
    private static int bossTimer;
    private static int keyTimer;
    private static int hudAlpha;
    private static int comboCount;
    public static int screenId; // current screen id
    private static int animOffset;
    static int[] cameraOffset = new int[4];
    private static int tickCount;
    public static int currentBank = -1;
    static boolean paused;
    public static Entity playerSprite;
    public static Entity bossSprite;
    public static int difficulty = 1;
    private static int lastPosY = 0;
    public static int coinCount;
    public static int activeCount = 0;
    private static Animation bannerSprite = null;
    public static boolean debugMode = false;
    private static boolean isPaused;
    static boolean active;
    public static int cursor2;
    private static int animX;
    private static int animY;
    static boolean hasPlayer;
    private static Animation cursorMarker;
    private static boolean dirty2;
    private static int bossTimer2;
    private static int bossAttack;
    private static int previousScreen;
    public static int currentScreen;
    private static int frameSkip;
    private static boolean firstFrame;
    public static int animTick;
    private static boolean animating;
    private static boolean fadingOut;
    private static int[] hitBox;
    static final int[] barBounds;
    private static short[] chunkKeys;
    private static int[] entryX;
    static final boolean[] screenVisible;
    private static int fadeAlpha;
    private static int dialogLength;
    private static int minValue;
    static int focusOffsetX;
    static int focusOffsetY;
    private static Sprite gauge;
    private static Animation backLayer;
    static Animation dialogBox;
    private static int savedX;
    private static int savedY;
    private static boolean nearTarget;
    private static Animation backLayer2;
    private static boolean busy;
    private static boolean showFps;
    private static boolean showHelp;
    private static String[] labels;
    private static int[] enemyTimes;
    private static int selectedRow;
    private static long frameStartMs;

    /**
     * Draws one frame in a fixed order: the screen-specific pass, the world and scene layers, the
     * HUD bars, the transition overlay, the debug readout and finally the full-screen busy page.
     * Anything drawn later covers what came before, so moving a block changes what is visible on
     * top.
     */
    private void renderScreen() {
        // Every frame starts from the full 400x240 clip, because HUD bars narrow the clip and must
        // not leak a partial clip into the next frame.
        BaseCanvas.setClip(0, 0, 400, 240);
        frameStartMs = System.currentTimeMillis();
        Actor.collectBounds();
        frameStartMs = System.currentTimeMillis();
        // Screen 14 returns early and never reaches the world and HUD layers below. Screen 13
        // falls through to them after its own drawing.
        switch (screenId) {
            case 13:
                {
                    Graphics gfx = BaseCanvas.screenGraphics;
                    // The null checks let screen 13 draw nothing until its layers and gauge have
                    // been loaded. Otherwise the first frame after switching screens would throw.
                    if (screenId == 13 && backLayer != null && dialogBox != null && gauge != null) {
                        backLayer.step();
                        backLayer.update(BaseCanvas.frameDelta);
                        if (Input.isPressed(Keys.CONFIRM)) {
                            sprites[12].draw(gfx, 37, dialogBox.x, dialogBox.y, 0);
                        } else {
                            // This break only leaves the switch, so the gauge is skipped for that
                            // frame but the world layers below are still drawn.
                            if (currentScreen == 11) {
                                break;
                            }
                            dialogBox.update(BaseCanvas.frameDelta);
                            dialogBox.step();
                        }
                        gauge.draw(gfx, 3, 200, 60, 0);
                        gauge.draw(gfx, 1, 200, 60, 0);
                        int[] bounds = new int[4];
                        // Side 0 is the left half (gauge frame 4), which is filled from its right
                        // edge inward. Side 1 is the right half (frame 2), filled from its left
                        // edge. Both bars therefore meet at the centre.
                        for (int side = 0; side < 2; ++side) {
                            gauge.getBounds(bounds, side == 0 ? 4 : 2, 200, 60, 0);
                            // the two halves shrink towards the centre as minValue grows
                            int width = (bounds[2] - bounds[0]) * (dialogLength - minValue) / dialogLength;
                            int height = bounds[3] - bounds[1];
                            if (side == 0) {
                                // The box starts height above y=60 and is twice height tall, so it
                                // is centred vertically on the gauge's anchor line.
                                BaseCanvas.fillBox(gfx, bounds[2] - width, 60 - height, width, height << 1);
                            } else {
                                BaseCanvas.fillBox(gfx, bounds[0], 60 - height, width, height << 1);
                            }
                            gauge.draw(gfx, side == 0 ? 4 : 2, 200, 60, 0);
                        }
                    }
                    break;
                }
            case 14:
                {
                    Graphics gfx = BaseCanvas.screenGraphics;
                    if (showHelp) {
                        gfx.setColor(0);
                        BaseCanvas.fillRect(gfx, 0, 0, 400, 240);
                        Input.drawKey(gfx, Keys.UP);
                        Input.drawKey(gfx, Keys.DOWN);
                        Input.drawKey(gfx, Keys.LEFT);
                        Input.drawKey(gfx, Keys.RIGHT);
                        Input.drawKey(gfx, Keys.FIRE);
                        int rowY = 30;
                        // labels and enemyTimes are indexed together, so enemyTimes must be at
                        // least as long as labels. Rows are spaced 30 pixels apart starting at
                        // y=30.
                        for (int row = 0; row < labels.length; row++) {
                            drawText(0, 0, labels[row], 30, rowY, 20);
                            drawText(0, 0, enemyTimes[row] == 0 ? "NO" : "YES", 360, rowY, 20);
                            if (row == selectedRow) {
                                // The marker is placed half a font height below the row's y so it
                                // lines up with the middle of the text.
                                sprites[11].draw(gfx, 68, 10, rowY + (fonts[0].getHeight() >> 1), 0);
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
            if (Entity.followMode) {
                // The sign is taken apart from the magnitude so that the offset scaled is always
                // non-negative, and the sign is restored afterwards.
                Scene.drawAnchored(BaseCanvas.screenGraphics, (Entity.targetX - cameraOffset[0] < 0 ? -1 : 1) * BaseCanvas.scale(Math.abs(Entity.targetX - cameraOffset[0])),
                        (Entity.targetY - cameraOffset[1] < 0 ? -1 : 1) * BaseCanvas.scale(Math.abs(Entity.targetY - cameraOffset[1])), fadeAlpha);
            } else {
                fillTranslucent(BaseCanvas.screenGraphics, 0, 0, 400, 240, -1, fadeAlpha);
            }
            // Only actors of type 16 are ticked here, in draw order, and only while this overlay
            // is active.
            for (int index = 0; index < Actor.solidCount; index++) {
                Actor actor = Actor.actors[Actor.order[index]];
                if (actor.type == 16) {
                    actor.tick();
                }
            }
        }
        renderLayer(3);
        Scene.render(BaseCanvas.screenGraphics);
        renderLayer(2);
        Scene.drawVignette(BaseCanvas.screenGraphics);
        if (playerSprite != null) {
            if (screenId != 2 && cursor2 == -1 && !Entity.hasPlayer) {
                int[] bounds = new int[4];
                sprites[11].draw(BaseCanvas.screenGraphics, 0, 0, 0, 0);
                sprites[11].draw(BaseCanvas.screenGraphics, 3, 0, 0, 0);
                sprites[11].getBounds(4, 0, bounds, 0);
                // The health bar width is range/keyTimer of the full frame width. For example,
                // range 30 of 60 on a 100-pixel frame shows 50 pixels. keyTimer must be non-zero.
                int barWidth = ((Actor) playerSprite).range * bounds[2] / playerSprite.keyTimer;
                BaseCanvas.setClip(bounds[0], bounds[1], barWidth, bounds[3]);
                sprites[11].draw(BaseCanvas.screenGraphics, 4, 0, 0, 0);
                BaseCanvas.setClip(0, 0, 400, 240);
                sprites[11].draw(BaseCanvas.screenGraphics, 5, 0, 0, 0);
                sprites[11].draw(BaseCanvas.screenGraphics, Entity.hudFrame, 0, 0, 0);
                if (playerSprite.cursorMarker != null) {
                    // Clamps the current value in cursorMarker[1] to the maximum in
                    // cursorMarker[2] before it is used as a bar length.
                    if (playerSprite.cursorMarker[1] > playerSprite.cursorMarker[2]) {
                        playerSprite.cursorMarker[1] = playerSprite.cursorMarker[2];
                    }
                    int channel = playerSprite.cursorMarker[1];
                    if (Entity.isRowEmpty(playerSprite.cursorMarker)) {
                        channel = 0;
                    }
                    if (Entity.enabledItems[playerSprite.cursorMarker[0]]) {
                        int channel2 = Entity.rowScale(playerSprite.cursorMarker[0], 3);
                        switch (playerSprite.cursorMarker[0]) {
                            case 0:
                                sprites[11].draw(BaseCanvas.screenGraphics, 43, 0, 0, 0);
                                sprites[11].getBounds(barBounds, 42, 0, 0, 0);
                                // The clip reveals channel/channel2 of frame 42's width. channel2
                                // comes from rowScale and must not be zero.
                                BaseCanvas.setClip(barBounds[0], 0, channel * (barBounds[2] - barBounds[0]) / channel2, 240);
                                sprites[11].draw(BaseCanvas.screenGraphics, 42, 0, 0, 0);
                                BaseCanvas.setClip(0, 0, 400, 240);
                                sprites[11].draw(BaseCanvas.screenGraphics, 6, 215, 20, 0);
                                if (Input.isPressed(Keys.SKILL) && currentScreen == 18) {
                                    sprites[11].draw(BaseCanvas.screenGraphics, 86, 215, 20, 0);
                                }
                                break;
                            case 1:
                                if (Entity.enabledItems[playerSprite.cursorMarker[0]]) {
                                    sprites[11].draw(BaseCanvas.screenGraphics, 13, 0, 0, 0);
                                    if (Input.isPressed(Keys.SKILL) && currentScreen == 18) {
                                        sprites[11].draw(BaseCanvas.screenGraphics, 83, 0, 0, 0);
                                    }
                                    sprites[11].getBounds(19, 0, bounds, 0);
                                    int width = channel * bounds[2] / channel2;
                                    if (((Actor) playerSprite).mode == 130) {
                                        menuCursor.setDirection(1, 1);
                                        menuCursor.flash(bounds[2] - width, 0);
                                        menuCursor.step();
                                        if (currentScreen == 18) {
                                            menuCursor.update(BaseCanvas.frameDelta);
                                        }
                                    } else if (!menuCursor.isFlashDone()) {
                                        menuCursor.setDirection(-1, -1);
                                    }
                                    // The clip is anchored at the right edge and grows leftward as
                                    // channel rises.
                                    BaseCanvas.setClip(bounds[0] + bounds[2] - width, bounds[1], width, bounds[3]);
                                    sprites[11].draw(BaseCanvas.screenGraphics, 19, 0, 0, 0);
                                    BaseCanvas.setClip(0, 0, 400, 240);
                                }
                                break;
                            case 3:
                                {
                                    sprites[11].draw(BaseCanvas.screenGraphics, 15, 0, 0, 0);
                                    if (Input.isPressed(Keys.SKILL) && currentScreen == 18) {
                                        sprites[11].draw(BaseCanvas.screenGraphics, 82, 0, 0, 0);
                                    }
                                    sprites[11].getBounds(18, 0, bounds, 0);
                                    int width = channel * bounds[2] / channel2;
                                    if (((Actor) playerSprite).mode == 130) {
                                        menuCursor.setDirection(0, 1);
                                        menuCursor.flash(bounds[2] - width, 0);
                                    }
                                    if (!menuCursor.isFlashDone()) {
                                        menuCursor.step();
                                        if (currentScreen == 18) {
                                            menuCursor.update(BaseCanvas.frameDelta);
                                        }
                                    }
                                    // This bar also fills from the right, using the same
                                    // right-anchored clip as case 1.
                                    BaseCanvas.setClip(bounds[0] + bounds[2] - width, bounds[1], width, bounds[3]);
                                    sprites[11].draw(BaseCanvas.screenGraphics, 18, 0, 0, 0);
                                    BaseCanvas.setClip(0, 0, 400, 240);
                                    break;
                                }
                            case 5:
                                sprites[11].draw(BaseCanvas.screenGraphics, 43, 0, 0, 0);
                                sprites[11].getBounds(barBounds, 42, 0, 0, 0);
                                BaseCanvas.setClip(barBounds[0], 0, channel * (barBounds[2] - barBounds[0]) / channel2, 240);
                                sprites[11].draw(BaseCanvas.screenGraphics, 42, 0, 0, 0);
                                BaseCanvas.setClip(0, 0, 400, 240);
                                sprites[11].draw(BaseCanvas.screenGraphics, 16, 0, 0, 0);
                                if (Input.isPressed(Keys.SKILL) && currentScreen == 18) {
                                    sprites[11].draw(BaseCanvas.screenGraphics, 81, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    int[] stats = playerSprite.getStats(6);
                    // One icon is drawn per count in stats[7], stepping 20 pixels to the left from
                    // x=210.
                    for (int count = 0; count < stats[7]; count++) {
                        sprites[11].draw(BaseCanvas.screenGraphics, 17, 210 - count * 20, 30, 0);
                    }
                }
            }
            if (screenId != 2 && isFirstWorld()) {
                // range is bucketed in steps of 15 to choose a frame counting up from 48. For
                // example, range 45 selects frame 51.
                int width = ((Actor) playerSprite).range / 15;
                sprites[11].draw(BaseCanvas.screenGraphics, width + 48, 0, 240, 0);
                fillTranslucent(BaseCanvas.screenGraphics, 0, 40, 15, 160, -1, 2130706432);
                BaseCanvas.setColor(16711680);
                BaseCanvas.fillRect(6, 45, 3, 150);
                // The high 8 bits are dropped from both values before the ratio is taken, which
                // keeps the product within int range. The result is 0..150 pixels. If hpMax is
                // below 256, this divides by zero.
                int channel = (Entity.hpCur >> 8) * 150 / (Entity.hpMax >> 8);
                sprites[11].draw(BaseCanvas.screenGraphics, 45, 7, 195 - channel, 0);
                int channel2;
                // The trailing marker sits 15 pixels behind the live value and is clamped at 0. It
                // catches up at once when frameSkip is 0 or activeCount is set.
                if ((channel2 = channel - 15) <= 0) {
                    channel2 = 0;
                }
                if (Entity.frameSkip == 0 || Entity.activeCount) {
                    channel2 = channel;
                }
                sprites[11].draw(BaseCanvas.screenGraphics, 44, 7, 195 - channel2, 0);
            }
        }
        if (screenId != 2 && cursor2 == -1 && isBossWorld()) {
            sprites[11].draw(BaseCanvas.screenGraphics, 47, 10, 10, 0);
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(20, 9, 61, 4);
            BaseCanvas.setColor(16777215);
            BaseCanvas.fillRect(20, 9, 60, 3);
            BaseCanvas.setColor(16711680);
            // The boss bar is at most 60 pixels, scaled by range/keyTimer, and is drawn over a
            // 61x4 black backing.
            BaseCanvas.fillRect(20, 9, ((Actor) bossSprite).range * 60 / bossSprite.keyTimer, 3);
            Actor.applyFlags[3].draw(BaseCanvas.screenGraphics, 37, 0, 200, 220, 0);
            if (Entity.hasBossBar) {
                fillTranslucent(BaseCanvas.screenGraphics, 103, 220, 194, 20, -1, 2130706432);
                BaseCanvas.setColor(16711680);
                BaseCanvas.fillRect(105, 229, 190, 6);
                int segment;
                // Bank 3 splits the 190-pixel track into 63-pixel segments (3 phases), and other
                // banks into 38-pixel segments (5 phases).
                if (currentBank == 3) {
                    segment = 63;
                } else {
                    segment = 38;
                }
                int height = Entity.bossPhase * segment;
                int channel = BaseCanvas.scale(Entity.bossHp) * segment / Entity.bossMax;
                sprites[11].draw(BaseCanvas.screenGraphics, 45, height + 105 + channel, 229, 0);
                int channel2;
                // The trailing marker leads the live marker by 15 pixels but never goes past the
                // end of its segment.
                if ((channel2 = channel + 15) >= segment) {
                    channel2 = segment;
                }
                if (currentBank == 3 && Entity.bossPhase == 2) {
                    channel2 = segment;
                }
                boolean visible;
                if (Entity.coinBlink) {
                    // While coinBlink is set, the marker shows on frames whose counter mod 10 is
                    // 4..9, that is 6 of every 10 frames.
                    visible = BaseCanvas.frameCounter % 10 > 3;
                } else {
                    visible = true;
                }
                if (visible) {
                    sprites[11].draw(BaseCanvas.screenGraphics, 44, height + 105 + channel2, 229, 0);
                }
            }
            Entity.updateBars();
            Entity.updateCounters();
        }
        if (savedX >= 0 && savedY >= 0 && backLayer2 != null && !nearTarget) {
            backLayer2.step();
            if (!exitRequested2) {
                backLayer2.update(BaseCanvas.frameDelta);
            }
        }
        Scene.drawTiles(BaseCanvas.screenGraphics);
        Graphics gfx2 = BaseCanvas.screenGraphics;
        switch (cursor2) {
            case 0:
                // State 0 is a one-frame no-op that hands control back to the idle state -1.
                cursor2 = -1;
                break;
            case 1:
                {
                    Graphics gfx = gfx2;
                    gfx2.setColor(0);
                    BaseCanvas.fillRect(gfx, 0, 0, 400, 240);
                    break;
                }
            case 5:
            case 6:
                // fade overlay whose alpha follows the remaining fade frames
                fillTranslucent(gfx2, 0, 0, 400, 240, -1, 255 * (cursor2 == 6 ? animY - animX : animX) / animY << 24);
                if (--animX == 0) {
                    cursor2 = -1;
                }
                break;
            default:
                break;
        }
        Entity.tickAnimations();
        if (showFps) {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, 45, 15);
            BaseCanvas.fillRect(300, 0, 100, 15);
            // Adding 1 to the delta avoids dividing by zero when a frame takes under 1 ms.
            int fps = 1000 / (BaseCanvas.frameDelta + 1);
            drawText(1, 0, new StringBuffer().append("FPS: ").append(fps).toString(), 0, 0, 20);
            int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);
            int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);
            drawText(1, 0, new StringBuffer().append("Mem:").append(freeKb).append("/").append(totalKb).toString(), 400, 0, 24);
        }
        renderLayer(3);
        // The busy page is drawn last so that it fully hides the frame beneath it.
        if (busy) {
            Graphics gfx3;
            (gfx3 = BaseCanvas.screenGraphics).setColor(0);
            BaseCanvas.fillRect(gfx3, 0, 0, 400, 240);
            setSoftKeys(-1, -1, false);
            drawScrollingText(gfx3);
            drawFooter(220);
        }
    }

}
