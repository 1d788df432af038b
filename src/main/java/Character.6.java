final class Character extends Actor {
    private static boolean suspended;
    int maxHp;
    boolean actionPending;
    private int mode2;
    private static byte[] tileData;
    private static byte[] frameData;
    private static int[][] rowTable;
    public static boolean dirty;
    static Character leader;
    public static boolean halted;
    public static boolean autoPilot;
    static int[][][] animFrames;
    static boolean[] cellReady;
    public int[] gridCells;
    Character partner;
    private static boolean bombActive;
    static int aimX;
    static int aimY;
    static boolean pointingAtPlayer;
    private static boolean dead;
    private static int[] gridData;
    private int[] pathA = null;
    private int[] attributes = null;
    private int[] pathB = null;
    private boolean active;
    private boolean attacking = false;
    private boolean animating = false;
    private static boolean debugMode;
    private boolean initialized = false;
    public Character target = null;
    private int[] buffs = null;
    private int[] altPath = null;
    static byte[] blockMap;
    private static int cooldownStep;
    private static int power;
    private static int maxValue;
    private static int lastPivotX;
    private static int currentValue;
    private static int charge;
    static int delayTimer;
    static String displayText;
    static int lastTurnType;
    static int spawnX;
    private static Character[] ghostList;
    public static Character activeUnit;
    public static int burstMode;
    private Actor[] neighbors;

    // Steps toward the target (or the aim point in mode 16) along a single axis,
    // sliding along the other axis when the preferred one is blocked.
    private boolean chaseTarget() {
        boolean moved = false;
        int oldX = super.x;
        int oldY = super.y;
        if (super.mode == 16) {
            applyOffset(aimX, aimY, 1);
        } else {
            applyOffset(target.x, target.y, 0);
        }
        int dx = data[17];
        int dy = data[18];
        int angle = Engine.angleOf(data[17], data[18]);
        int speed = data[16];
        // data[23] == 1 doubles the step length.
        if (hasSpeedBoost()) {
            speed <<= 1;
        }
        int deltaX = Game.cosFixed(speed, angle);
        int deltaY = Game.sinFixed(speed, angle);
        // Probes look this far past the step, toward the target, so a blocked tile is seen before
        // it is reached.
        int tolerance = Engine.scaleFixed(5);
        int moveDx;
        int moveDy;
        if (Math.abs(dx) > Math.abs(dy)) {
            // When x dominates, the minor y axis is tried first. It passes if the tile one step
            // ahead plus the tolerance, or the tile at the tolerance alone, is reachable. x is
            // tried only when that fails.
            if (dy != 0 && (isReachable((oldX + deltaX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                    (oldY + deltaY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldY + deltaY + (dy > 0 ? tolerance : -tolerance))) >> 4)
                    || isReachable((oldX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX)) >> 4,
                    (oldY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldY + (dy > 0 ? tolerance : -tolerance))) >> 4))) {
                moveDx = Engine.scaleFixed(0);
                moveDy = (dy < 0 ? -1 : 1) * Engine.scaleFixed(1);
            } else if (dx != 0 && (isReachable((oldX + deltaX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldX + deltaX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY + deltaY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY + deltaY)) >> 4)
                    || isReachable((oldX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY)) >> 4))) {
                moveDx = (dx < 0 ? -1 : 1) * Engine.scaleFixed(1);
                moveDy = Engine.scaleFixed(0);
            } else if (dy > 0) {
                moveDx = Engine.scaleFixed(0);
                moveDy = Engine.scaleFixed(1);
            } else if (dy < 0) {
                moveDx = Engine.scaleFixed(0);
                moveDy = -1 * Engine.scaleFixed(1);
            } else {
                moveDx = Engine.scaleFixed(0);
                // dy is 0 here, so the sign is random. The magnitude is always scaleFixed(1),
                // since the second draw only feeds Math.abs.
                moveDy = (Engine.nextRandom() % 100 < 50 ? 1 : -1)
                        * Engine.scaleFixed(Math.abs(Engine.nextRandom() % 100 < 50 ? 1 : -1));
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            if (dx != 0 && (isReachable((oldX + deltaX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldX + deltaX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY + deltaY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY + deltaY)) >> 4)
                    || isReachable((oldX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY)) >> 4))) {
                moveDx = (dx < 0 ? -1 : 1) * Engine.scaleFixed(1);
                moveDy = Engine.scaleFixed(0);
            } else if (dy != 0 && (isReachable((oldX + deltaX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                    (oldY + deltaY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldY + deltaY + (dy > 0 ? tolerance : -tolerance))) >> 4)
                    || isReachable((oldX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX)) >> 4,
                    (oldY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * Engine.fromFixed(Math.abs(oldY + (dy > 0 ? tolerance : -tolerance))) >> 4))) {
                moveDx = Engine.scaleFixed(0);
                moveDy = (dy < 0 ? -1 : 1) * Engine.scaleFixed(1);
            } else {
                if (dx > 0) {
                    moveDx = Engine.scaleFixed(1);
                } else if (dx < 0) {
                    moveDx = -1 * Engine.scaleFixed(1);
                } else {
                    moveDx = (Engine.nextRandom() % 100 < 50 ? 1 : -1)
                            * Engine.scaleFixed(Math.abs(Engine.nextRandom() % 100 < 50 ? 1 : -1));
                }
                moveDy = Engine.scaleFixed(0);
            }
        } else {
            // Equal distances: pick an axis at random.
            boolean vertical = Engine.nextRandom() % 100 < 50;
            moveDx = vertical ? Engine.scaleFixed(0) : (dx < 0 ? -1 : 1) * Engine.scaleFixed(1);
            moveDy = vertical ? (dy < 0 ? -1 : 1) * Engine.scaleFixed(1) : Engine.scaleFixed(0);
        }
        // Every branch leaves one of moveDx, moveDy at scaleFixed(0), so the step runs along one
        // axis at full speed.
        int angle2 = Engine.angleOf(moveDx, moveDy);
        deltaX = Game.cosFixed(speed, angle2);
        deltaY = Game.sinFixed(speed, angle2);
        // x is tried before y, and data[17]/data[18] are overwritten with the axis actually taken.
        // If neither tile is reachable, the position is unchanged and false is returned.
        if (deltaX != 0 && isReachable((oldX + deltaX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                (oldY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY)) >> 4)) {
            data[17] = moveDx;
            data[18] = 0;
            moveTo(oldX + deltaX, oldY);
            moved = true;
        } else if (deltaY != 0 && isReachable((oldX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldX)) >> 4,
                (oldY + deltaY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(oldY + deltaY)) >> 4)) {
            data[17] = 0;
            data[18] = moveDy;
            moveTo(oldX, oldY + deltaY);
            moved = true;
        }
        return moved;
    }

    private boolean isBlocked() {
        // Fixed-point position to 16-pixel tile: the magnitude is converted, the sign reapplied,
        // then >> 4 floors. Pixel 37 gives tile 2 and pixel -5 gives tile -1.
        int tx = (super.x < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(super.x)) >> 4;
        int ty = (super.y < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(super.y)) >> 4;
        return collidesAt(tx, ty) || !Game.isTileFree(blockMap, tx, ty);
    }

    // Tests the tile centre against the aim marker and against every actor flagged as an obstacle.
    private boolean collidesAt(int tileX, int tileY) {
        // Type 18 ignores the aim marker and obstacle actors, so only the tile maps apply to it.
        if (super.type == 18) {
            return false;
        }
        // Centre of the tile in pixels: tile 3 gives 56.
        int px = (tileX << 4) + 8;
        int py = (tileY << 4) + 8;
        boolean collided = false;
        if (pointingAtPlayer) {
            Game.mapSprites[0].setFrameRect(0, 0, tmpRect, 0);
            tmpRect[0] += (aimX < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(aimX));
            tmpRect[1] += (aimY < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(aimY));
            // The frame rect arrives as x, y, width, height. Adding the origin turns entries 2 and
            // 3 into right and bottom for containsPoint.
            tmpRect[2] += tmpRect[0];
            tmpRect[3] += tmpRect[1];
            collided = Game.containsPoint(px, py, tmpRect);
        }
        if (collided) {
            return collided;
        }
        for (int i = 0; i < visibleCount; i++) {
            Actor actor = actors[setup[i]];
            if (actor.hasFlag(524288)) {
                // Obstacle box is 120 pixels square, centred on the actor's x and on its y raised
                // by half its anchorY.
                tmpRect[0] = (actor.x < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(actor.x)) - 60;
                tmpRect[1] = (actor.y < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(actor.y)) - (actor.anchorY >> 1) - 60;
                tmpRect[2] = (actor.x < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(actor.x)) + 60;
                tmpRect[3] = (actor.y < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(actor.y)) - (actor.anchorY >> 1) + 60;
            }
            if (collided = Game.containsPoint(px, py, tmpRect)) {
                break;
            }
        }
        return collided;
    }

    private boolean isReachable(int tileX, int tileY) {
        if (!Game.isTileFree(Game.collisionMap, tileX, tileY)) {
            return false;
        }
        // In mode 16 the unit heads for the aim point, so only the collision map is checked.
        return super.mode == 16 || !collidesAt(tileX, tileY);
    }

    private boolean hasSpeedBoost() {
        Character unit = this;
        return unit.data[23] == 1;
    }

    private void setActionState(int dir) {
        // The mode is recorded even when data[1] is not 1; only the animation is skipped.
        super.mode = dir;
        if (data[1] != 1) {
            return;
        }
        // (1 - extra) << 2 picks a block of four animations and dir picks the entry. extra 0 with
        // dir 2 gives 6, and extra 1 gives 2. Case 1 uses the block start alone.
        int anim = (1 - super.extra << 2) + dir;
        switch (dir) {
            case 1: {
                anim = 1 - super.extra << 2;
                break;
            }
            case 2: {
                highlightTiles(true);
                enabled = false;
                break;
            }
            case 3: {
                enabled = false;
                super.depth = -1;
                // data[1] becomes 2, so later calls only record the mode.
                data[1] = 2;
                Game.playerSprite.decideNextState();
                break;
            }
            default: {
                break;
            }
        }
        startAction(anim, 1, true);
    }

    // Charge fills while the player is in mode 130 and drains at half rate otherwise;
    // the displayed value eases toward its target by a fixed step.
    private void updateCharge() {
        if (Game.playerSprite == null || Game.playerSprite.partner == null) {
            return;
        }
        if (!Character.autoPilot) {
            // With power 10, charge rises 10 per call in mode 130 and falls 5 otherwise, clamped
            // to 0..maxValue.
            if (Game.playerSprite.mode == 130) {
                Character.charge += Character.power;
            } else {
                Character.charge -= Character.power >> 1;
            }
            if (Character.charge > Character.maxValue) {
                Character.charge = Character.maxValue;
            } else if (Character.charge < 0) {
                Character.charge = 0;
            }
            // Eases currentValue toward lastPivotX by cooldownStep and snaps on overshoot. From 0
            // toward 7 with step 3, it goes 3, 6, 7.
            if (Character.currentValue != Character.lastPivotX) {
                int dir = Character.lastPivotX - Character.currentValue < 0 ? -1 : 1;
                Character.currentValue += Character.cooldownStep * dir;
                if (dir > 0 && Character.currentValue >= Character.lastPivotX
                        || dir < 0 && Character.currentValue <= Character.lastPivotX) {
                    Character.currentValue = Character.lastPivotX;
                }
            }
        }
        // Set on every call that has a player and partner, autopilot or not.
        super.range = 268435455;
    }

    final void performAction() {
        // While state is 2, only type 11 may fire.
        if (Game.state == 2 && data[1] != 11) {
            return;
        }
        if (data[1] == 1 && data[7] == 164 || data[1] == 13) {
            if (Game.playerSprite.extra != data[10]) {
                return;
            }
        }
        if (data[1] == 1 && data[7] == 170 && Game.playerSprite.extra != data[8]) {
            return;
        }
        // Bit 4 of mode latches the action until cleared. Types 0 and 2, and type 11 without
        // input, clear it again at once.
        if ((super.mode & 4) != 0) {
            return;
        }
        super.mode |= 4;
        // Bit 2 makes the trigger one-shot: it is disabled the moment it fires.
        if ((super.mode & 2) != 0) {
            enabled = false;
        }
        switch (data[1]) {
            case 0: {
                super.mode &= 0xFFFFFFFB;
                break;
            }
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 13: {
                if (data[1] == 11 && Game.state != 2) {
                    return;
                }
                // Type 164 moves the player to this actor's centre, half of data[2] and data[3]
                // from its position, when data[8] and data[9] are non-negative.
                if (data[1] == 1 && data[7] == 164 && data[8] >= 0 && data[9] >= 0) {
                    Game.playerSprite.moveTo(
                            super.x + (data[2] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[2] >> 1)),
                            super.y + (data[3] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[3] >> 1)));
                }
                if (data[1] == 2) {
                    super.mode &= 0xFFFFFFFB;
                }
                if (data[1] == 11 && Engine.nextInput() == -1) {
                    super.mode &= 0xFFFFFFFB;
                }
                // A positive data[6] routes through sendCommand instead of dispatchCommand.
                if (data[6] > 0) {
                    Game.sendCommand(data[6], data[7], data[8], data[9]);
                    break;
                }
                Game.dispatchCommand(data[7], data[8], data[9], data[10], data[15]);
                break;
            }
            default: {
                return;
            }
        }
    }

    private boolean tryAttack() {
        boolean have1 = false;
        if (Game.locked) {
            return false;
        }
        if (data[1] == 6 || data[1] == 7) {
            return false;
        }
        if (data[1] == 8 || data[1] == 10) {
            return false;
        }
        // Type 2 reports true even when canControl refuses.
        if (data[1] == 2) {
            if (canControl()) {
                performAction();
                Game.playSound(7);
            }
            return true;
        }
        int tempX = 0;
        int tempY = 0;
        Character t;
        // canAct becomes a data[2] by data[3] box centred on actor data[12], and this unit moves
        // to its top-left corner. data[2] = 32 spans x - 16 to x + 16.
        if ((t = (Character) Actor.findActor(data[12])) != null) {
            canAct[0] = t.x - (data[2] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[2] >> 1));
            canAct[1] = t.y - (data[3] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[3] >> 1));
            canAct[2] = t.x + (data[2] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[2] >> 1));
            canAct[3] = t.y + (data[3] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[3] >> 1));
            moveTo(t.x - (data[2] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[2] >> 1)),
                    t.y - (data[3] >> 1 < 0 ? -1 : 1) * Engine.scaleFixed(Math.abs(data[3] >> 1)));
        }
        if (data[5] > 0) {
            // The loop does not stop at a match, so the last visible actor with id data[5] wins.
            // With no match, the point stays at 0,0.
            for (int i = 0; i < visibleCount; i++) {
                if (actors[setup[i]].id == data[5]) {
                    tempX = actors[setup[i]].x;
                    tempY = actors[setup[i]].y;
                }
            }
        } else if (Game.bossSprite != null) {
            tempX = Game.bossSprite.x;
            tempY = Game.bossSprite.y;
        } else {
            // When dirty, the point is the middle of the top edge of the player's canAct box.
            tempX = !dirty ? Game.playerSprite.x : Game.playerSprite.canAct[0] + Game.playerSprite.canAct[2] >> 1;
            tempY = !dirty ? Game.playerSprite.y : Game.playerSprite.canAct[1];
        }
        // Outside the box, the latch bit is cleared so the trigger can fire later. In state 1 it
        // is neither fired nor cleared.
        if (Game.containsPoint(tempX, tempY, canAct)) {
            if (Game.state != 1) {
                have1 = true;
                performAction();
            }
        } else {
            super.mode &= 0xFFFFFFFB;
        }
        return have1;
    }

    /**
     * The third argument is unused; the unit is always kind 1 and active.
     */
    public final void spawnAt(int x, int y, int ignored) {
        createUnit(x, y, 1, true);
    }

    public static void createUnit(int x, int y, int kind, boolean active) {
        int effect = Game.pickIndex(3, 8);
        Character unit;
        (unit = (Character) Actor.createActor(new int[]{-4, 0,
                (x < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(x)),
                (y < 0 ? -1 : 1) * Engine.fromFixed(Math.abs(y)), 2, 0, kind})).initScreen();
        unit.active = active;
        setPriorityTarget(unit);
        if (Game.isBossWorld()) {
            if (activeUnit != null && activeUnit.enabled && burstMode == 1) {
                Actor.spawnBurst(x, y, Engine.scaleFixed(40), Engine.scaleFixed(20));
            }
        } else {
            Actor.spawnEffect(effect, x, y, -1);
        }
        Game.playSound(16);
        Game.shakeScreen(5, 10);
        Game.setCooldown(200);
    }

    static boolean useItem(int kind, int count, int pickupsValue) {
        Character player = Game.playerSprite;
        if (player == null) {
            return false;
        }
        // Display time that drawMessage counts down for displayText.
        delayTimer = 1500;
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                int found;
                // The first use of a kind applies count, picks a direction, then applies the
                // kind's rowTable entry. Later uses apply only the rowTable entry. found comes
                // from the first call alone.
                if (cellReady[kind]) {
                    found = player.updateCellCost(rowTable[kind][4], kind);
                } else {
                    found = player.updateCellCost(count, kind);
                    cellReady[kind] = true;
                    player.selectDirection(kind);
                    player.updateCellCost(rowTable[kind][4], kind);
                }
                if (found > 0) {
                    displayText = Game.getText(kind + 127);
                    if (kind == 6) {
                        displayText = displayText + " x " + found;
                    }
                    Game.playSound(34);
                }
                break;
            }
            case 100: {
                displayText = Game.getText(145) + " + " + 150;
                Game.attempts++;
                Game.playSound(7);
                break;
            }
            case 98: {
                if (player.gridCells != null && player.maxCellCost(count) > 0) {
                    displayText = Game.getText(138);
                    Game.playSound(34);
                }
                break;
            }
            case 99: {
                displayText = Game.getText(126);
                // Integer third of maxHp, capped at maxHp; maxHp 100 heals 33.
                int heal = player.maxHp / 3;
                player.range += heal;
                if (player.range > player.maxHp) {
                    player.range = player.maxHp;
                }
                Game.playSound(7);
                break;
            }
            default: {
                break;
            }
        }
        if (pickupsValue > 0) {
            Game.dispatchCommand(100, 1, pickupsValue, -1, -1);
        }
        return true;
    }

    static void drawMessage() {
        Actor player;
        if ((player = Game.playerSprite) == null) {
            return;
        }
        if (displayText != null) {
            // Reference comparison: this matches only when displayText is the very String object
            // returned by getText(124).
            if (displayText == Game.getText(124)) {
                int y = Game.isFirstWorld() ? 10 : 35;
                Game.fonts[0].drawText(Engine.defaultFont, displayText, 15, y, 20);
            } else if (!Game.isBossWorld()) {
                Actor actor = Game.isFirstWorld() ? leader : player;
                int centerX = actor.drawX;
                int baseY = actor.drawY - 47;
                // The rise grows by one pixel per 20 units of elapsed display time. delayTimer 900
                // gives 30, which is then passed to clampValue with 45.
                int y = Engine.clampValue(45, (1500 - delayTimer) / 20);
                Game.fonts[0].setText(displayText);
                // With a half-width of 50, a centre of 20 moves to 58 and one of 380 moves to 342.
                int half = Sprite.textWidth() >> 1;
                // keep the text inside the 8..392 screen band
                centerX = centerX - half < 8 ? 8 + half : (centerX + half > 392 ? 392 - half : centerX);
                Game.fonts[0].drawText(Engine.defaultFont, displayText, centerX, baseY - y, 17);
            }
            // The timer runs only while not paused, and the message clears once it reaches 0.
            if (!Game.paused) {
                delayTimer -= Engine.frameDelta;
                if (delayTimer <= 0) {
                    displayText = null;
                    delayTimer = 0;
                }
            }
        }
    }

    private boolean processReadyAction() {
        if (Game.locked) {
            return false;
        }
        boolean ready;
        if (data[3] == 0 && canControl()) {
            Game.playSound(7);
            ready = true;
        } else {
            // Type 1 records lastTurnType even when nothing fires.
            if (data[3] == 1) {
                lastTurnType = 1;
            }
            ready = actionPending && matchesActionType(mode2);
        }
        if (ready) {
            actionPending = false;
            Character unit = this;
            int type;
            int sub2;
            // flags parity picks the entry: even uses data[6]/data[5], odd uses data[8]/data[7].
            // When data[0] == 1, flags is incremented, so successive triggers alternate. Types
            // other than 0..2 select nothing.
            if (super.flags % 2 == 0) {
                type = data[6];
                sub2 = data[5];
            } else {
                type = data[8];
                sub2 = data[7];
            }
            if (type == 0) {
                Game.selectEntry(sub2);
            } else if (type == 1) {
                Game.refreshEntry(sub2, false);
            } else if (type == 2) {
                Game.refreshEntry(sub2, true);
            }
            if (unit.data[0] == 1) {
                unit.range = 1;
                unit.flags++;
            } else {
                unit.clearFlags();
            }
        }
        return ready;
    }

    private boolean matchesActionType(int type) {
        // Maps data[3] to the mode2 value that must be pending; any other data[3] never matches.
        return switch (data[3]) {
            case 1 -> type == 1;
            case 2 -> type == 0;
            case 3 -> type == 8;
            case 5 -> type == 13;
            default -> false;
        };
    }

    private boolean isMoveAction() {
        int action = data[3];
        return action == 1 || action == 5 || action == 2;
    }
}
