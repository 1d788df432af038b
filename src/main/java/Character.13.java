/**
 * Most state is per-instance and keyed by super.mode, but the many static fields are shared by
 * every Character.
 */
final class Character extends Actor {
    private static boolean firstUpdate;
    private int anchorX;
    public static boolean suspended = false;
    private int velX;
    private int velY;
    private int anchorY;
    private int turnDelay;
    int hp;
    private int lastState;
    int maxHp;
    private int hitCount;
    private boolean enabled = true;
    public static final int[] directionDeltas;
    private static byte[] tileData;
    private int aimLock = -1;
    private static boolean blocked;
    static Character leader;
    static boolean locked;
    public static boolean ready;
    static int[][][] animFrames;
    private boolean moving = false;
    public int[] gridCells;
    public int[] colBuf;
    private static int[] scratch;
    private static int baseSpeedX;
    private static int baseSpeedY;
    static int enemyLimit;
    private static int activeEnemies;
    private static Character[] pieces;
    private static boolean spawnPending;
    private static int waitTicks;
    private static int waitCounter;
    private static int waitReset;
    private static int[] pathBuffer;
    private static int[] cycleBuf;
    private int[] cachedPath = null;
    private int[] retreatTarget = null;
    private int[] homePoint = null;
    private boolean returning;
    private Animator shotAnimator;
    private int aimMode;
    private short[] waypoints = new short[4];
    private int cycleIndex = 0;
    private int frameIndex = 0;
    private boolean charging = false;
    private int modeStartTime = 0;
    private int chaseTimer = 0;
    private Character animPiece = null;
    private static boolean alerted;
    private static int cooldown;
    private boolean paused = false;
    public Character target = null;
    private Character attackTarget = null;
    private Character fallbackTarget = null;
    private int waitLimit;
    private int[] altPath = null;
    private int[] segmentPath = null;
    private int lastDir = -1;
    private int lastRetargetTime = 0;
    public int[] aimTarget = null;
    private int[] scanPath = null;
    static byte[] blockMap;
    private static Character activeInstance;
    private static int[] goalPath;
    private static int aggression2;
    private static int bossSpeed;
    private static int laneCenter;
    private static int bossStep;
    private static int shotDelay;
    private static int spawnInterval;
    static int difficulty;
    private static int morale;
    private static int flashTimer;
    private static int bulletTimer;
    private static int phaseTimer;
    private static boolean hovering;
    static boolean boss;
    private static boolean introDone;
    static int stageIndex;
    static int stageCount;
    static int stageFlags;
    private static boolean fleeing;
    private static int strafeLimit;
    private static int strafeStep;
    private static int spawnOffset;
    private static int attackOffset;
    private static int reloadLimit;
    private static int idleSoundInterval;
    private static int burstCounter;
    private static int blinkTimer;
    static int idleTimer;
    static boolean isTargeting;
    /**
     * This flag is shared by every Character rather than held per instance. It is set when mode 2
     * or mode 8 places its one-off animation. It is cleared by setState2(2) for type 24 and when
     * mode 8's animation finishes.
     */
    private static boolean tmpVal;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean frozenAll;
    public static final int unitLimit;

    // Per-frame update for the current mode.
    private void handle() {
        switch (super.mode) {
            case 0:
                if (GameScreen.playerSprite.mode == 258) {
                    moveTo(GameScreen.playerSprite.x, GameScreen.playerSprite.y + attackOffset);
                    setState2(2);
                }
                break;
            case 1:
                updateVelocity();
                moveTo(GameScreen.playerSprite.x, super.y + velY);
                break;
            case 2:
                if (super.drawY > 240) {
                    setY(super.y - 1 * AudioEngine.randomBelow(Math.abs(5)));
                    break;
                }
                // The facing animation is placed only once per pass through mode 2. tmpVal must be
                // cleared before it can play again.
                if (!tmpVal) {
                    place(super.x < GameScreen.playerSprite.x ? 5 : 6, 1);
                    tmpVal = true;
                    break;
                }
                if (animator.getIndex() == 2) {
                    triggerSpecialAttack();
                }
                break;
            case 3:
                if (super.y > GameScreen.playerSprite.y - 1 * AudioEngine.randomBelow(Math.abs(25))) {
                    setY(super.y - data[3] - AudioEngine.randomBelow(0));
                    break;
                }
                setState2(7);
                break;
            case 4:
                {
                    setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                    Character player = GameScreen.playerSprite;
                    // This only triggers while GameScreen.mode <= 0. Setting it to 15 below stops
                    // the same hit firing again next frame while the bounds still overlap.
                    if (GameScreen.mode <= 0 && animator.getIndex() >= 4 && player.mode != 259 && player.mode != 258
                            && player.mode != 254 && player.mode != 253 && player.mode != 255 && sameBounds(player)) {
                        // side is -1 when this unit is right of the player. The player is pushed
                        // away from it and leader.data[10] gets the opposite sign: with side -1,
                        // player.velX = -baseSpeedX and leader.data[10] = +baseSpeedY.
                        int side;
                        if (super.x > player.x) {
                            side = -1;
                            leader.place(20, 1);
                        } else {
                            side = 1;
                            leader.place(21, 1);
                        }
                        player.velX = side * baseSpeedX;
                        leader.data[10] = -side * baseSpeedY;
                        player.setStatus(259);
                        // This is integer division, so maxHp 100 takes 16 off maxDepth and maxHp 5
                        // takes nothing.
                        player.maxDepth -= player.maxHp / 6;
                        ScreenEffects.buildVignette();
                        GameScreen.mode = 15;
                        GameScreen.playSound(8);
                    }
                    if (drawList()) {
                        if (isTargeting) {
                            setState2(8);
                            break;
                        }
                        setState2(9);
                    }
                    break;
                }
            case 5:
                if (super.y < GameScreen.playerSprite.y + 1 * AudioEngine.randomBelow(Math.abs(20))) {
                    // y drops by the player's vertical speed less data[4]: velY -6 and data[4] 2
                    // reduce y by 4.
                    setY(super.y - (Math.abs(GameScreen.playerSprite.velY) - data[4]));
                    break;
                }
                setState2(4);
                break;
            case 6:
                setY(super.y - (Math.abs(GameScreen.playerSprite.velY) - data[5]));
                if (!isAnimationDone()) {
                    setState2(0);
                    idleTimer = 100;
                }
                break;
            case 7:
                setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                setState2(5);
                break;
            case 8:
                {
                    // Lock onto an active type 31 piece in range.
                    for (int i = 0; i < Actor.visibleCount; i++) {
                        Character piece;
                        if (Actor.isActive2(Actor.actors[Actor.setup[i]])
                                && (piece = (Character) Actor.actors[Actor.setup[i]]).type == 31 && piece.data[3] > 0
                                && piece.data[2] == 2 && sameBounds(piece)) {
                            if (getState() != 7 && getState() != 8) {
                                // + binds tighter than >>, so this is the midpoint of canAct[0]
                                // and canAct[2]: 100 and 140 give 120.
                                int center = piece.canAct[2] + piece.canAct[0] >> 1;
                                place(super.x < center ? 7 : 8, 1);
                                tmpVal = true;
                            } else if ((getState() == 7 || getState() == 8) && animator.getIndex() > 5 && piece.getState() == 3) {
                                piece.place(14, 1);
                                GameScreen.playSound(11);
                            }
                        }
                    }
                    if (tmpVal) {
                        if (super.y > GameScreen.playerSprite.y + AudioEngine.randomBelow(80)) {
                            setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                        }
                        if (drawList()) {
                            place(0, -1);
                            tmpVal = false;
                        }
                    } else if (super.y > GameScreen.playerSprite.y - AudioEngine.randomBelow(80)) {
                        setY(super.y - data[3]);
                    }
                    // The magnitude is converted and the sign reapplied, so a negative coordinate
                    // converts as the mirror of its positive. spawnProjectile and the tile mark in
                    // enterState use the same pattern.
                    if ((super.y < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(super.y)) - Animator.frameValue(1) <= 160) {
                        setY(AudioEngine.randomBelow(Animator.frameValue(1) + 240 - 80));
                    }
                    break;
                }
            case 9:
                {
                    if (super.y > GameScreen.playerSprite.y + AudioEngine.randomBelow(80)) {
                        setY(super.y - data[3]);
                    } else {
                        setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                    }
                    int dx = super.x - GameScreen.playerSprite.x;
                    boolean inRange = false;
                    if (Math.abs(dx) > strafeLimit) {
                        moveX(super.x + (super.x < GameScreen.playerSprite.x ? strafeStep : -strafeStep));
                    } else {
                        inRange = true;
                    }
                    // burstCounter is decremented every frame, in range or not, because the
                    // decrement runs before the && test. After a reset to reloadLimit, the next
                    // burst fires on the (reloadLimit+1)th frame at the earliest: 3 counts down 2,
                    // 1, 0, -1. It is static, so all instances share one countdown.
                    if (--burstCounter < 0 && inRange) {
                        setState2(4);
                        burstCounter = reloadLimit;
                    }
                    break;
                }
            default:
                break;
        }
        // Outside modes 3, 4 and 5, or outside a random band around the player's y, input is
        // switched off directly. Switching it back on goes through dispatched command 159, not a
        // direct assignment.
        if (super.mode != 3 && super.mode != 5 && super.mode != 4
                || super.y >= GameScreen.playerSprite.y + 1 * AudioEngine.randomBelow(Math.abs(40))
                || super.y <= GameScreen.playerSprite.y - 1 * AudioEngine.randomBelow(Math.abs(40))) {
            if (GameScreen.inputEnabled) {
                GameScreen.inputEnabled = false;
            }
        } else if (!GameScreen.inputEnabled) {
            GameScreen.dispatchCommand(159, 1, super.id, -1, -1);
        }
        // Modes 0 and 2 are excluded because mode 0 reacts to 258 itself by moving first.
        // Re-entering 2 would place its animation and clear tmpVal again every frame.
        if (super.mode != 0 && super.mode != 2 && (GameScreen.playerSprite.mode == 258 || GameScreen.playerSprite.mode == 260)) {
            setState2(2);
        }
        if (super.mode == 3 || super.mode == 8 || super.mode == 9 || super.mode == 1 || super.mode == 5 || super.mode == 6) {
            playIdleSound();
        }
        Actor self = this;
        // This is a post-decrement, so blinkTimer keeps falling below zero after the blink ends.
        // While it was positive, the sprite alternates index 1 and 0 on even and odd frames.
        if (blinkTimer-- > 0) {
            if (AudioEngine.frameCounter % 2 == 0) {
                self.animator.setIndex(1);
            } else {
                self.animator.setIndex(0);
            }
        } else {
            self.animator.setIndex(0);
        }
        // Spawning only happens while active, in mode 0 and under enemyLimit. The spread is wider
        // (base 300) when leader.range is under 200 and narrower (base 100) otherwise. The sign of
        // spawnX follows the sign of offset plus base.
        if (active && super.mode == 0 && activeEnemies < enemyLimit) {
            int spawnX;
            if (leader.range < 200) {
                spawnX = (Animator.randomOffset(1) + 300 < 0 ? -1 : 1) * AudioEngine.randomBelow(Math.abs(Animator.randomOffset(1) + 300));
            } else {
                spawnX = (Animator.randomOffset(1) + 100 < 0 ? -1 : 1) * AudioEngine.randomBelow(Math.abs(Animator.randomOffset(1) + 100));
            }
            moveY(spawnX, GameScreen.playerSprite.y + spawnOffset);
            idleTimer = 0;
        }
    }

    /**
     * A flash starts only when the previous one is done, so holding animator index 2 over several
     * frames does not restart it.
     */
    private static void triggerSpecialAttack() {
        if (ScreenEffects.isFlashDone()) {
            GameScreen.playSound(30);
            ScreenEffects.flash(0, 100, 1, 4);
            GameScreen.playTone(5, 10);
        }
    }

    /**
     * lastState is recorded first, so it holds the mode being left. super.mode is assigned last,
     * so code inside the switch still sees the old mode.
     */
    final void setState2(int state) {
        lastState = super.mode;
        if (super.type == 23) {
            if (data[2] == 1) {
                switch (state) {
                    case 0:
                        place(stateAnim(0), -1);
                        break;
                    case 1:
                        place(stateAnim(2), -1);
                        break;
                    case 2:
                        place(stateAnim(4), 1);
                        break;
                    case 3:
                        place(stateAnim(7), 1);
                        break;
                    case 4:
                        place(stateAnim(8), -1);
                        break;
                    case 5:
                        place(stateAnim(9), 1);
                        break;
                    case 6:
                        place(stateAnim(6), 1);
                        break;
                    case 7:
                        place(stateAnim(5), 1);
                        break;
                    case 8:
                        place(stateAnim(3), 1);
                        break;
                    // Difficulty outside 0 to 2 leaves the animation and morale unchanged, but the
                    // boss timers and the boss flag are still set.
                    case 9:
                        boss = true;
                        flashTimer = shotDelay;
                        bulletTimer = spawnInterval;
                        phaseTimer = 20;
                        GameScreen.bossSprite.carrier = null;
                        if (difficulty == 0) {
                            place(stateAnim(8), -1);
                            morale = bossStep;
                            break;
                        }
                        if (difficulty == 1) {
                            place(stateAnim(2), -1);
                            morale = laneCenter;
                            break;
                        }
                        if (difficulty == 2) {
                            place(stateAnim(1), -1);
                            morale = bossSpeed;
                        }
                        break;
                    case 10:
                        GameScreen.dirty = true;
                        fleeing = false;
                        GameScreen.playAudio(0);
                        GameScreen.toggleFlag(1, false);
                        place(stateAnim(14), 1);
                        break;
                    default:
                        break;
                }
            } else {
                switch (state) {
                    case 1:
                        // About 30 in 100 rolls choose place(3, 1); the rest choose place(2, -1).
                        if (AudioEngine.randomInRange(0, 100) < 30) {
                            place(3, 1);
                            break;
                        }
                        place(2, -1);
                        break;
                    case 2:
                        place(4, 1);
                        aimLock = -1;
                        break;
                    case 11:
                        place(0, 1);
                        break;
                    default:
                        break;
                }
            }
        } else if (super.type == 24) {
            switch (state) {
                case 2:
                    place(0, 1);
                    tmpVal = false;
                    break;
                case 3:
                case 5:
                    place(0, -1);
                    break;
                case 4:
                    place(super.x < GameScreen.playerSprite.x ? 7 : 8, 1);
                    break;
                case 6:
                    place(0, -1);
                    GameScreen.turnCounter = 7;
                    break;
                case 8:
                case 9:
                    place(0, -1);
                    break;
                default:
                    break;
            }
        }
        super.mode = state;
    }

    private static void playIdleSound() {
        if (AudioEngine.frameCounter % idleSoundInterval == 0) {
            GameScreen.playSound(29);
        }
    }

    /**
     * Nothing is spawned for a negative kind or range, or for a count below 1.
     */
    private void spawnProjectile(int kind, int range, int count) {
        if (range >= 0 && kind >= 0 && count > 0) {
            Character spawned = (Character) Actor.collectBounds(new int[]{12, 0,
                    (super.x < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(super.x)),
                    (super.y < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(super.y)), 7, 0, kind, 1, 1, count, range, 0});
            spawned.activate();
        }
    }

    /**
     * The mode is set before the switch, so state 0 only changes the mode. State 2 marks the tile,
     * may drop a projectile and then deactivates the unit.
     */
    private void enterState(int state) {
        super.mode = state;
        switch (state) {
            case 0:
                return;
            case 1:
                super.counter = -1;
                place(data[2], 1);
                break;
            case 2:
                place(data[2] + 1, -1);
                // mark the tile under this unit
                GameScreen.setTileBit(GameScreen.collisionBits,
                        ((super.y < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(super.y)) >> 4) * Animator.frameOffset(2)
                        + ((super.x < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(super.x)) >> 4), 1);
                // data[4] is compared with a roll from 1 to 100, so larger values drop the kind-37
                // projectile more often.
                if (GameScreen.randomRange(1, 100) < data[4]) {
                    spawnProjectile(37, 99, 100);
                }
                active = false;
                return;
            default:
                break;
        }
    }

    /**
     * In a boss world the unit faces the boss, direction 2 when the boss is to the left and 6
     * otherwise, and moves at three times data[9]. Bit 0 of flags follows that facing.
     */
    private void updateChase() {
        if (GameScreen.isBossWorld()) {
            super.extra = GameScreen.bossSprite.x < super.x ? 2 : 6;
            setSpeed(data[9] * 3);
            moveAndCollide(false);
            if (super.extra == 2) {
                super.flags &= ~1;
                return;
            }
            super.flags |= 1;
            return;
        }
        if (hasTarget()) {
            lastDir = -1;
            computeTarget(fallbackTarget, false);
            setMode(15);
        } else {
            setMode(10);
            chaseTimer = 100;
        }
        setPosAndFrame(51, -1);
    }

    /**
     * The checks run in priority order: frozen, then hasTarget, then canMove. Only when none
     * applies does it fall through to attacking or pathing. animPiece must be set before this runs
     * because it is read unconditionally.
     */
    private void updatePathing() {
        if (findTarget()) {
            target = attackTarget;
            boolean moved = true;
            if (isFrozen()) {
                setMode(16);
            } else if (hasTarget()) {
                setMode(14);
            } else if (canMove(target)) {
                setMode(2);
            } else {
                moved = false;
            }
            if (moved) {
                clearAccumulators();
                return;
            }
        }
        if (isNearTarget() && tryAttackTarget()) {
            return;
        }
        int[] route = getPointX(waypoints[cycleIndex]);
        // When the line from animPiece to canAct is clear, the route fetched above is not used and
        // the path step is applied instead.
        if (GameScreen.isLineFree(animPiece.x, animPiece.y, canAct)) {
            clearAccumulators();
            applyPathStep(frameIndex);
            return;
        }
        setRoute(super.x, super.y, route, data[9]);
        moveAndCollide(false);
        clearAccumulators();
        super.extra = (byte) GameScreen.getDirection(route, new int[]{super.x, super.y});
        moveBy(114, -1, false);
    }

    /**
     * This is never true for the activeInstance itself or without a goalPath. Otherwise "near"
     * means a path cost under 45056 while aggression2 is positive.
     */
    private boolean isNearTarget() {
        if (activeInstance != null && activeInstance == this || goalPath == null) {
            return false;
        }
        int cost = GameScreen.pathCost(GameScreen.findRoute(goalPath, new int[]{super.x, super.y}));
        if (aggression2 > 0 && cost < 45056) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a new mode has been chosen, so the caller stops. False leaves the caller
     * to keep pathing. The hasFlag(16) branch always returns true after switching to mode 2.
     */
    private boolean tryAttackTarget() {
        if (hasFlag(2)) {
            if (isActive(target)) {
                return false;
            }
            // In modes 12 and 13 the attack is skipped when the alternate path's end point already
            // lies near goalPath.
            if (super.mode == 12 || super.mode == 13) {
                int[] pos = GameScreen.toWorldPos(altPath[5], altPath[6]);
                int cost;
                if ((cost = GameScreen.pathCost(GameScreen.findRoute(goalPath, pos))) < 45056) {
                    return false;
                }
            }
            if (super.mode == 6) {
                setMode(22);
                return true;
            }
            clearAccumulators();
            aimTarget = goalPath;
            setMode(12);
            if (!paused) {
                updateAim(1);
            }
        } else if (hasFlag(16)) {
            setMode(2);
        } else {
            if ((super.mode == 10 || super.mode == 4 || super.mode == 12 || super.mode == 13) && isActive(target)) {
                return false;
            }
            clearAccumulators();
            super.extra = (byte) GameScreen.getDirection(goalPath, new int[]{super.x, super.y});
            setMode(22);
            // chaseTimer lasts two animation delays, unless the activeInstance is type 5 or a
            // piece with a locked target. In the locked-target case the unit also faces that
            // target instead of goalPath.
            chaseTimer = 2 * animator.getDelay();
            if (activeInstance != null && activeInstance.type == 5) {
                chaseTimer = 100;
            } else if (activeInstance != null && isPieceType(activeInstance.type) && activeInstance.lockedTarget != null) {
                super.extra = (byte) GameScreen.directionTo(activeInstance.lockedTarget.x, activeInstance.lockedTarget.y, super.x, super.y);
                chaseTimer = 100;
            }
            if (!paused) {
                updateAim(1);
            }
            // updateFollow does not fall back to mode 10 until cooldown is 50 or less.
            cooldown = 100;
        }
        return true;
    }

    private void updateSearch() {
        clearAccumulators();
        if (findTarget()) {
            this.target = attackTarget;
            if (hasTarget()) {
                setMode(14);
                return;
            }
            if (canMove(this.target)) {
                setMode(2);
                return;
            }
        }
        if (isNearTarget() && tryAttackTarget()) {
            return;
        }
        if (GameScreen.chance(waitLimit, 100) && isAimingAt(1)) {
            // A negative waypoint means none, and the frame then does nothing more.
            if (waypoints[cycleIndex] >= 0) {
                aimTarget = getPointX(waypoints[cycleIndex]);
                setMode(13);
                return;
            }
        } else {
            // Every 30 ticks since the mode started, the unit picks a random direction from 0 to 7
            // and takes a step.
            if (GameScreen.getTime(modeStartTime) % 30 == 0) {
                clearAccumulators();
                super.extra = GameScreen.randomRange(0, 7);
                moveBy(0, -1, false);
                return;
            }
            if (GameScreen.chance(waitLimit, 90)) {
                updateAim(1);
            }
        }
    }

    private void updateMove() {
        if (!targetAlive()) {
            if (isFrozen()) {
                setMode(16);
                return;
            }
            if (canMove(target)) {
                setMode(2);
                return;
            }
        }
        int[] pos = GameScreen.getTargetPos();
        // The unit keeps heading for the target position until findSegment returns 1, or until
        // there is neither a segment nor a non-zero lastDir. It then snaps to homePoint, which
        // must be non-null, and enters mode 14.
        if (findSegment(segmentPath, 768, altPath, pos) != 1 && (segmentPath != null || lastDir != 0)) {
            super.extra = (byte) GameScreen.toDirection(GameScreen.findRoute(pos, new int[]{super.x, super.y}));
            setPosAndFrame(51, -1);
            moveTo(pos[0], pos[1]);
            return;
        }
        moveTo(homePoint[0], homePoint[1]);
        clearAccumulators();
        setMode(14);
    }

    private void updateFollow() {
        if (targetAlive()) {
            computeTarget(fallbackTarget, true);
            if (super.x != homePoint[0] || super.y != homePoint[1]) {
                waitCounter = waitReset;
                if (fallbackTarget.data[3] == 1) {
                    // The wait is the converted distance to the player along one axis divided by
                    // 16, plus one: y when fallbackTarget.data[3] is 1, x otherwise. A converted
                    // distance of 48 gives 4.
                    waitTicks = AudioEngine.fixedRound(AudioEngine.toFixed(super.y - GameScreen.playerSprite.y)) / 16;
                } else {
                    waitTicks = AudioEngine.fixedRound(AudioEngine.toFixed(super.x - GameScreen.playerSprite.x)) / 16;
                }
                waitTicks++;
                waitCounter = 0;
                // There is no return here, so the target checks below still run this frame and can
                // replace mode 15.
                setMode(15);
            }
        } else if (super.x != homePoint[0] || super.y != homePoint[1]) {
            setMode(2);
            return;
        }
        // While the player carries this unit as partner with data[17] equal to 1, it never
        // switches to mode 2 below.
        boolean carriedByPlayer = GameScreen.playerSprite != null && GameScreen.playerSprite.partner == this
                && GameScreen.playerSprite.data[17] == 1;
        if (findTarget()) {
            target = attackTarget;
            super.extra = (byte) GameScreen.getDirection(new int[]{target.x, target.y}, new int[]{super.x, super.y});
            // Apart from facing the target, the rest runs only on frames where
            // chance(modeStartTime, 15) holds.
            if (!GameScreen.chance(modeStartTime, 15)) {
                return;
            }
            if (isBlocked(cachedPath)) {
                advanceCooldown(cachedPath);
                return;
            }
            if (!carriedByPlayer && !isFrozen() && canMove(target)) {
                setMode(2);
                return;
            }
        } else if (cooldown <= 50) {
            setMode(10);
        }
    }

    private void updateApproach() {
        if (findTarget()) {
            target = attackTarget;
            boolean moved = true;
            if (hasTarget()) {
                setMode(14);
            } else if (canMove(target)) {
                setMode(2);
            } else {
                moved = false;
            }
            if (moved) {
                clearAccumulators();
                return;
            }
        }
        if (isNearTarget() && tryAttackTarget()) {
            return;
        }
        int[] pos = GameScreen.getTargetPos();
        boolean arrived = false;
        // Arrival means either no segment with lastDir 0, or findSegment reporting 1. In modes 12
        // and 13 arrival enters mode 11 instead of snapping to aimTarget.
        if (segmentPath == null && lastDir == 0) {
            arrived = true;
        } else if (segmentPath != null && findSegment(segmentPath, 768, altPath, pos) == 1) {
            arrived = true;
        }
        if (arrived) {
            if (super.mode != 12 && super.mode != 13) {
                moveTo(aimTarget[0], aimTarget[1]);
                applyPathStep(frameIndex);
            } else {
                setMode(11);
            }
            clearAccumulators();
            return;
        }
        super.extra = (byte) GameScreen.toDirection(GameScreen.findRoute(new int[]{pos[0], pos[1]}, new int[]{super.x, super.y}));
        moveBy(25, -1, false);
        moveTo(pos[0], pos[1]);
    }

    private void updateIdle() {
        if (drawList()) {
            setMode(10);
        }
    }

    private void updateDefend() {
        if (isActive(target)) {
            super.extra = (byte) GameScreen.directionTo(target.x, target.y, super.x, super.y);
        }
        // Without flag 8, a cachedPath whose entry 4 is 1 returns the unit to mode 10. cachedPath
        // must be non-null here.
        if (!hasFlag(8) && cachedPath[4] == 1) {
            setMode(10);
            return;
        }
        if (advanceCooldown(cachedPath)) {
            setCombatPhase(0);
        }
    }

    private void updateCombat() {
        // aimMode and aimLock are reset every frame and set again only when the rectangle's entry
        // 2 is positive. target must be non-null here.
        aimMode = 0;
        aimLock = -1;
        super.extra = (byte) GameScreen.directionTo(this.target.x, this.target.y, super.x, super.y);
        lastRetargetTime = GameScreen.lastTick;
        if (hasFlag(8) && retreatTarget != null) {
            moveBy(0, 1, false);
            if (isAimingAt(3)) {
                // Shots aim at the target offset by up to 1024 either way on each axis.
                fireAt(super.x, canAct[1], this.target.x + AudioEngine.randomInRange(-1024, 1024),
                        this.target.y + AudioEngine.randomInRange(-1024, 1024), super.extra);
                shotAnimator.reset(-1, -1);
            }
            return;
        }
        if (cachedPath != null) {
            moveBy(30, 1, false);
            int shotKind = cachedPath[0];
            if ((Actor.rectBuf = getRect())[2] > 0) {
                aimLock = animator.getIndex();
                Character target = this.target;
                if (cachedPath[3] == 1) {
                    aimMode = 2;
                    moveBy(40, 1, false);
                    lastRetargetTime = GameScreen.lastTick;
                } else {
                    steer(cachedPath);
                    if (cachedPath[0] != 6) {
                        int delay = -1;
                        // attack from behind the target
                        if (super.extra == target.extra || super.extra == (target.extra + 7) % 8
                                || super.extra == (target.extra + 1) % 8) {
                            delay = 0;
                        }
                        applyAttack(target, delay);
                    }
                }
            }
            if (drawList()) {
                // Shot kind 6 skips applyAttack, and once the animation ends it moves to phase 3
                // on chance 40. Other kinds use chance 16.
                if (shotKind == 6) {
                    if (GameScreen.chance(lastRetargetTime, 40)) {
                        setCombatPhase(3);
                        return;
                    }
                    moveBy(0, 1, false);
                    return;
                }
                if (GameScreen.chance(lastRetargetTime, 16)) {
                    setCombatPhase(3);
                    return;
                }
                boolean done;
                if (canAttackDest(9011)) {
                    done = true;
                } else if (isStopped(cachedPath)) {
                    initStats(cachedPath, -1);
                    done = true;
                } else {
                    done = !isBlocked(cachedPath);
                }
                if (done) {
                    if (GameScreen.chance(lastRetargetTime, 16)) {
                        setCombatPhase(3);
                        return;
                    }
                    aimLock = -1;
                    moveBy(30, 1, false);
                }
            }
        }
    }

    /**
     * Phases 3 and 4 both restart lastRetargetTime, and phase 4 also drops the target. Other
     * phases only store the value.
     */
    private void setCombatPhase(int phase) {
        this.aimMode = phase;
        switch (this.aimMode) {
            case 3:
                moveBy(40, 1, false);
                lastRetargetTime = GameScreen.lastTick;
                return;
            case 4:
                moveBy(30, -1, false);
                target = null;
                lastRetargetTime = GameScreen.lastTick;
                break;
            default:
                break;
        }
    }

    /**
     * data[20] counts advanceCounter calls since clearCounter started the action.
     */
    private void clearCounter(int action) {
        beginAction(action);
        data[20] = 0;
    }

    private void advanceCounter() {
        stepMovement();
        data[20]++;
    }
}
