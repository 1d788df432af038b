import javax.microedition.lcdui.Graphics;

/**
 * Actor subclass holding per-unit AI state, plus static state shared by all units: cooldown,
 * ambushing, activeInstance and goalPath.
 * Per-tick behaviour for every Character, chosen by type. Much of the state is static and shared
 * by all instances, so one actor's update can change what another sees on the same tick.
 * Most state is per-instance and keyed by super.mode, but the many static fields are shared by
 * every Character.
 */
final class Character extends Actor {

    static Character focus;

    static boolean cursorHidden = false;

    private int depthPinFlags;

    public static boolean alarmed = false;

    public static boolean paused = false;

    private int velX;

    private int velY;

    private int velZ;

    private int fleeDelay;

    int speed;

    int maxHp;

    private int ammo;

    private byte stateFlags;

    private boolean hasBeenActivated = true;

    boolean actionPending;

    private int mode2;

    static boolean moveClear;

    /** Unit vectors for the eight headings, scaled by 256. */
    public static final int[][] directions = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};

    /** Origin that GameScreen.headingOf(v) measures the heading of the delta vector v from. */
    static final int[] referencePoint = {0, 0};

    /**
     * Read as x,y byte pairs per heading; indices up to 9 are used.
     */
    private static byte[] tileData;

    private static int maxSightRange;

    public static int counter;

    // Placeholder walking speed (nothing assigns it): the decoy cursor's 1280 (80 px/s).
    private static int baseSpeed = 1280;

    private static int[] levelCounts = {0, 1, 2, 3, 4, 5, 6, 7};

    private static int attackDelay;

    private static int attackDelayBig;

    public static boolean riding;

    private static boolean initialized;

    static Character leader;

    static int kills;

    public static boolean aimValid;

    public static boolean autoPilot;

    private static int accelX;

    private static int accelY;

    static boolean[] cellReady;

    boolean deadFlag = false;

    private static int aggression;

    public int[] gridCells;

    public int[] colBuf;

    Character partner;

    static Character decoy;

    static int bulletCount;

    private static int lastHp;

    private static int defaultLimit;

    /**
     * -1 for left, 0 for none, 1 for right.
     */
    private static int moveDirection;

    private static int moveStreak;

    static int enemyLimit;

    private static int activeEnemies;

    /**
     * Index of the queued character, or -1 for none.
     */
    private static int lastQueued;

    private static Animator bombPool;

    private static Animator weaponSprite;

    private static Animator shadowSprite;

    private static Animator nameSprite;

    private static boolean bombActive;

    private static Animator aimSprite2;

    // The held direction (-1 none, 0..7); the camera leans and scrolls the view that way.
    static int aimDir = -1;

    private static int radius;

    static int aimX;

    static int aimY;

    static boolean pointingAtPlayer;

    private static int targetIndex;

    /**
     * The five best targets; created on first use and dropped when a unit reaches mode 1.
     */
    private static Character[] allUnits;

    private static int targetSlot;

    private static boolean dead2;

    static boolean exitRequested;

    private static byte[] keyBuffer;

    private static short[] nodeY;

    private static int[] gridData;

    private int[] pathB = null;

    private boolean unitActive;

    Character aimPiece;

    private short[] actionQueue = new short[4];

    private boolean animating = false;

    private boolean attacking = false;

    private static boolean debugMode;

    private boolean holdFire = false;

    private Character companion = null;

    private Character fallbackTarget = null;

    private boolean ambushing = false;

    private static int targetCharge;

    private static int turnSpeed;

    private static int offsetX;

    private static int offsetY;

    private static int pivotX;

    private static int pivotY;

    private static int lastPivotX;

    private static int currentValue;

    static String displayText;

    private static boolean dirFlag;

    static int bonusStage;

    static int bossDashSpeed;

    static boolean clockRunning;

    private static int accum;

    static boolean isTargeting;

    /**
     * This flag is shared by every Character rather than held per instance. It is set when mode 2
     * or mode 8 places its one-off animation. It is cleared by setState2(2) for type 24 and when
     * mode 8's animation finishes. The ride's 0x102 finish waits for it.
     */
    private static boolean canFire;

    /**
     * Draws a dotted arc from the start point (shifted by the offset for the given
     * heading, except in the boss world) to the target point.
     */
    private static void drawTrajectory(int fromX, int fromY, int toX, int toY, int step) {
        int x = fromX;
        int y = fromY;
        if (!GameScreen.isBossWorld()) {
            // Headings 5..7 reuse the offset of heading 8 - step, so only indices 0..9 of tileData
            // are read.
            if (step < 5) {
                // The sign is split off before toFixed and restored after, so negative offsets
                // convert with the same magnitude as positive ones. The same pattern is used for
                // every toFixed/fromFixed conversion in this file.
                x += (tileData[step << 1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(tileData[step << 1]));
                y += (tileData[(step << 1) + 1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(tileData[(step << 1) + 1]));
            } else {
                byte idx = (byte) (8 - step);
                x += (tileData[idx << 1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(tileData[idx << 1]));
                y += (tileData[(idx << 1) + 1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(tileData[(idx << 1) + 1]));
            }
        }
        // The loop draws 16 dots at i = 0, 10, ..., 150, so no dot is drawn exactly at the target.
        for (int i = 0; i < 160; i += 10) {
            int px = x + (toX - x) * i / 160;
            int py = y + (toY - y) * i / 160;
            // The lift is a parabola in toFixed units: 0 at i = 0, 1500 at i = 10 and 6400 at the
            // midpoint i = 80. It would return to 0 at i = 160.
            py -= 6400 - (80 - i) * (80 - i);
            AudioEngine.setColor(0xFF0000);
            AudioEngine.fillRect(((px < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(px))) - Animator.cameraX(1), ((py < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(py))) - Animator.cameraY(1), 3, 3);
        }
    }

    /** Picks the leader's aiming frame from the angle to the target and plays it. */
    private void aimTowards(Character target, int baseFrame) {
        if (weaponSprite == null) {
            return;
        }
        if (target == null) {
            // With no target the current leader heading is replayed. This writes leader.heading,
            // not this unit's heading.
            weaponSprite.setAnimation(baseFrame + leader.extra, -1);
            return;
        }
        // The angle is shifted by 90 and wrapped with % 360. Angles past 180 are drawn mirrored
        // and folded back, so 270 is handled as 90.
        int angle = (AudioEngine.wrapAngle(AudioEngine.angleTo(target.x - super.x, target.y - super.y)) + 90) % 360;
        weaponSprite.flags = angle > 180 ? 1 : 0;
        int folded = angle > 180 ? 360 - angle : angle;
        // Folded angles map to headings 0..4. A value outside 0..180 leaves the heading unchanged.
        // The play frames run from baseFrame to baseFrame + 4.
        if (folded >= 0 && folded < 30) {
            leader.extra = 0;
        } else if (folded >= 30 && folded <= 60) {
            leader.extra = 1;
        } else if (folded > 60 && folded < 120) {
            leader.extra = 2;
        } else if (folded >= 120 && folded <= 150) {
            leader.extra = 3;
        } else if (folded > 150 && folded <= 180) {
            leader.extra = 4;
        }
        weaponSprite.setAnimation(baseFrame + leader.extra, -1);
    }

    /** Per-frame update: leader movement, or aiming, targeting and the state machine. */
    private void updateAi() {
        // Bit 0 of depthPinFlags pins the draw depth at 100. Otherwise the depth returns to 10 each
        // frame, and in mode 138 the unit is drawn just above fallbackTarget.
        if ((depthPinFlags & 1) != 0) {
            super.depth = 100;
        } else {
            if (super.depth != 10) {
                super.depth = 10;
            }
            if (super.mode == 138 && fallbackTarget != null && checkPressed(90, 3)) {
                super.depth = fallbackTarget.depth + 1;
            }
        }
        // Both values are reset every frame. stateVars[17] is set again only when a shot resolves,
        // and the moveAndCollide calls read stateVars[3].
        this.data[17] = 0;
        this.data[3] = 1;
        // The dirty branch drives the leader from direct input. The other branch drives a unit
        // through input, targeting and its mode state machine.
        if (riding) {
            if (leader != null) {
                // enemyLimit ramps by leader.stateVars[3] each frame and is clamped to [0,
                // leader.stateVars[2]]; it is the speed passed to setSpeed below. For example, 90
                // + 20 with a maximum of 100 gives 100. activeEnemies keeps the value from before
                // the step.
                activeEnemies = enemyLimit;
                enemyLimit += leader.data[3];
                int clamped;
                if (enemyLimit > leader.data[2]) {
                    enemyLimit = clamped = leader.data[2];
                } else if (enemyLimit < 0) {
                    enemyLimit = clamped = 0;
                } else {
                    clamped = enemyLimit;
                }
                enemyLimit = clamped;
                if (this.mode != 0x102) {
                    int dirIn;
                    if (GameScreen.checkOption(2) || Input.isHeld(Layout.LEFT)) {
                        dirIn = -1;
                    } else {
                        dirIn = 0;
                        if (GameScreen.checkOption(3) || Input.isHeld(Layout.RIGHT)) {
                            dirIn = 1;
                        }
                    }
                    // Changing direction resets the hold streak and plays sound 9. Holding the
                    // same nonzero direction adds 1 to moveStreak per frame, which widens velX
                    // below.
                    if (dirIn != moveDirection) {
                        GameScreen.playSound(9);
                        moveDirection = dirIn;
                        moveStreak = 0;
                    } else if (moveDirection != 0) {
                        moveStreak++;
                    }
                }
                // Both flags are cleared after handling, so the sound and the switch to 0x102
                // happen once per request.
                if (leader.actionPending || GameScreen.deathRequested) {
                    GameScreen.playSound(8);
                    if (leader.range <= 0 || GameScreen.deathRequested) {
                        this.setNextState(0x102);
                    }
                    leader.actionPending = false;
                    GameScreen.deathRequested = false;
                }
                if (this.mode != 0x102 && this.mode != 0x104 && !isTargeting) {
                    Character nearest = null;
                    int bestDist = Integer.MAX_VALUE;
                    for (int i = 0; i < Actor.visibleCount; i++) {
                        if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])) {
                            // Every active actor in drawList is cast to Character, so the list
                            // must hold only Characters here.
                            Character other = (Character) Actor.actors[Actor.visibleList[i]];
                            // The first type 24 in one of the listed modes is taken regardless of
                            // distance, but only while nothing has been picked yet. Its distance
                            // is never recorded, so any later type 18 within maxSightRange
                            // replaces it.
                            if (nearest == null && other.type == 24 && (other.mode == 9 || other.mode == 4
                                    || other.mode == 3 || other.mode == 5 || other.mode == 7)) {
                                nearest = other;
                            } else {
                                int dist;
                                if (other.type == 18 && other.mode != 7 && other.mode != 17 && !other.dead
                                        && other.isBlocked()
                                        && (dist = Actor.approxDistance(other.x, other.y, this.x, this.y)) <= maxSightRange
                                        && dist < bestDist) {
                                    bestDist = dist;
                                    nearest = other;
                                }
                            }
                        }
                    }
                    if (nearest != null) {
                        aimValid = true;
                        int midX = (nearest.bounds[2] + nearest.bounds[0]) >> 1;
                        int midY = (nearest.bounds[3] + nearest.bounds[1]) >> 1;
                        decoy.moveTo(midX, midY);
                        decoy.place(25, -1);
                    } else {
                        aimValid = false;
                    }
                    if (weaponSprite != null) {
                        if (!GameScreen.checkOption(4) && !Input.isHeld(Layout.FIRE)) {
                            if (leader.frameId == 13) {
                                this.aimTowards(nearest, 29);
                            } else {
                                weaponSprite.setAnimation(17);
                            }
                        } else {
                            GameScreen.playSoundIdle(20);
                            if (leader.frameId == 13) {
                                this.aimTowards(nearest, 24);
                            } else {
                                this.aimTowards(nearest, 32);
                            }
                            // Damage is applied on every frame the fire input is held: 5 to a type
                            // 18 and 20 to a type 24.
                            if (nearest != null) {
                                if (nearest.type == 18 && nearest.mode != 7 && nearest.mode != 17) {
                                    nearest.range -= 5;
                                    if (nearest.range <= 0) {
                                        nearest.place(65, 1);
                                        nearest.setFrame(7);
                                        nearest.depth = 9;
                                    }
                                } else if (nearest.type == 24) {
                                    nearest.range -= 20;
                                    if (nearest.range <= 0) {
                                        nearest.setState2(6);
                                    }
                                    if (accum <= 0) {
                                        accum = 5;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    leader.extra = 4;
                    if (leader.frameId == 13) {
                        this.aimTowards(null, 29);
                    } else {
                        shadowSprite.setAnimation(82, 1);
                        nameSprite.setAnimation(82, 1);
                    }
                }
                int dirState = 1;
                // Any mode outside 0xf0..0x104 is forced straight to 0xf0 without going through
                // setNextState.
                if (this.mode < 0xf0 || this.mode > 0x104) {
                    this.mode = 0xf0;
                }
                switch (this.mode) {
                    case 0xf0:
                        if (moveDirection == -1) {
                            if (leader.frameId == 13) {
                                this.setNextState(0xf1);
                                break;
                            }
                            this.setNextState(0xf3);
                        } else if (moveDirection == 1) {
                            if (leader.frameId == 13) {
                                this.setNextState(0xf2);
                                break;
                            }
                            this.setNextState(0xf4);
                        }
                        break;
                    case 0xf1:
                        if (moveDirection != -1) {
                            this.setNextState(0xf0);
                            break;
                        }
                        if (leader.isAnimationDone()) {
                            this.setNextState(0xf3);
                        }
                        break;
                    case 0xf2:
                        if (moveDirection != 1) {
                            this.setNextState(0xf0);
                            break;
                        }
                        if (leader.isAnimationDone()) {
                            this.setNextState(0xf4);
                        }
                        break;
                    case 0xf3:
                        if (moveDirection != -1) {
                            this.setNextState(0xf5);
                        }
                        break;
                    case 0xf4:
                        if (moveDirection != 1) {
                            this.setNextState(0xf6);
                        }
                        break;
                    case 0xf5:
                        if (moveDirection == -1) {
                            this.setNextState(0xf3);
                        } else if (leader.isAnimationDone()) {
                            this.setNextState(0xf0);
                        } else {
                            // While the stop animation runs, the old direction is reinstated with
                            // a zero streak, so sideways motion continues at half speed until the
                            // leader is idle.
                            moveDirection = -1;
                            moveStreak = 0;
                        }
                        break;
                    case 0xf6:
                        if (moveDirection == 1) {
                            this.setNextState(0xf4);
                        } else if (leader.isAnimationDone()) {
                            this.setNextState(0xf0);
                        } else {
                            moveDirection = 1;
                            moveStreak = 0;
                        }
                        break;
                    case 0xfd: {
                        this.data[6] = 0;
                        moveDirection = 0;
                        moveStreak = 0;
                        this.setX(this.x + this.velX);
                        this.setY(this.y + this.velY);
                        if (leader.frameId == 13) {
                            if (this.checkInput(19)) {
                                if (leader.animator.isFinished()) {
                                    this.setNextState(0xff);
                                }
                            } else if (this.checkInput(18)) {
                                if (leader.animator.isFinished()) {
                                    this.moveByOffset(1, -1);
                                }
                            } else if (this.z <= 0 && this.velZ < 0) {
                                this.z = 0;
                                this.moveByOffset(19, 1);
                            } else {
                                // z is integrated with velZ as its per-frame rate and
                                // fleeDelay as the per-frame change of that rate. The airborne
                                // phase ends once z is at or below 0 while the rate is negative.
                                this.z += this.velZ;
                                this.velZ += this.fleeDelay;
                            }
                        } else if (this.z <= 0 && this.velZ < 0) {
                            this.z = 0;
                            this.setNextState(0xff);
                        } else {
                            this.z += this.velZ;
                            this.velZ += this.fleeDelay;
                        }
                        // Height above ground becomes zero or a negative value. The scale grows by
                        // half the height in pixels, capped at 120. For example, a height of 10
                        // gives 103 after the arithmetic shift, and any height of 39 or more gives
                        // 120.
                        leader.ammo = Math.min(0, -(((this.z < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.z)))));
                        leader.setScale(Math.min(120, 100 - (leader.ammo >> 1)));
                        break;
                    }
                    case 0xff: {
                        this.stopMoving();
                        this.setSubState(0);
                        this.setNextState(0xf0);
                        initialized = true;
                        moveDirection = 0;
                        moveStreak = 0;
                        leader.setScale(-1);
                        break;
                    }
                    case 0x100: {
                        // lastQueued == -1 means nothing is queued. Otherwise
                        // getCharacter(lastQueued) is dereferenced, so the index must resolve to a
                        // Character.
                        if (lastQueued == -1) {
                            this.setNextState(0xf0);
                        } else if (!AudioEngine.intersects(this.bounds, findById(lastQueued).bounds)) {
                            lastQueued = -1;
                            enemyLimit = leader.data[4];
                        } else {
                            moveDirection = 0;
                            moveStreak = 0;
                        }
                        break;
                    }
                    case 0x101: {
                        if (lastQueued == -1) {
                            this.setNextState(0xf0);
                        } else if (!AudioEngine.intersects(this.bounds, findById(lastQueued).bounds)) {
                            lastQueued = -1;
                            enemyLimit = leader.data[4];
                        } else {
                            moveDirection = 0;
                            moveStreak = 0;
                            // Without UP the speed is held at an eighth of leader.stateVars[4]. UP
                            // sets the queued character's stateVars[3] to 0, restores full speed
                            // and clears the queue.
                            if (!GameScreen.checkOption(0) && !Input.wasPressed(Layout.UP)) {
                                enemyLimit = leader.data[4] / 8;
                            } else {
                                findById(lastQueued).data[3] = 0;
                                enemyLimit = leader.data[4];
                                lastQueued = -1;
                            }
                        }
                        break;
                    }
                    case 0x104:
                        // The glide is started on every update whose current frame is 9. It then
                        // falls through to the stage-finish check of 0x102.
                        if (leader.animator.getFrame() == 9) {
                            this.glideTo(this.x, this.y + (1 * AudioEngine.toFixed(Math.abs(80))), 1);
                        }
                        // falls through
                    case 0x102:
                        if (leader.frameId == 13) {
                            if (leader.isAnimationDone()) {
                                if (canFire) {
                                    if (ScreenEffects.isFlashDone()) {
                                        GameScreen.finishStage();
                                    }
                                }
                            }
                        } else if (leader.isAnimationDone()) {
                            GameScreen.finishStage();
                        }
                        // dirState 0 skips the movement block below, so the leader does not move
                        // in 0x102 or 0x104.
                        dirState = 0;
                        break;
                    case 259:
                        if (this.velX == 0 && leader.isAnimationDone()) {
                            this.setNextState(0xf0);
                            // When health is gone, the second setNextState call is made last.
                            if (this.range <= 0) {
                                this.setNextState(0x102);
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (dirState != 0) {
                    this.extra = 0;
                    // Mode 254 uses the fixed defaultLimit once a landing in 0xff has set
                    // initialized. Until then, speed grows by stateVars[28] while velZ is
                    // not positive.
                    if (this.mode == 254) {
                        if (initialized) {
                            this.setSpeed(defaultLimit);
                        } else {
                            if (this.velZ <= 0) {
                                this.speed += this.data[28];
                            }
                            this.updateVelocity();
                        }
                    } else if (this.mode != 259) {
                        this.setSpeed(enemyLimit);
                    }
                    if (this.mode == 259) {
                        // In mode 259 leader.stateVars[10] is added to velX each frame as a brake.
                        // If the result has the step's sign, velX snaps to 0, so the brake never
                        // reverses the motion. For example, -50 plus 100 gives 0, not 50.
                        this.velX += leader.data[10];
                        if (this.velX > 0 && leader.data[10] > 0) {
                            this.velX = 0;
                        } else if (this.velX < 0 && leader.data[10] < 0) {
                            this.velX = 0;
                        }
                    } else {
                        // Lateral speed is derived from |velY|: half of it, plus an eighth for
                        // each frame the direction has been held, clamped to [0, |velY|]. It then
                        // takes the sign of moveDirection. For example, with |velY| 800 it is 400
                        // at once, 700 after 3 frames and 800 from frame 4 on.
                        this.velX = (Math.abs(this.velY) >> 1) + ((moveStreak * Math.abs(this.velY)) / 8);
                        int absVal;
                        if (this.velX > Math.abs(this.velY)) {
                            this.velX = absVal = Math.abs(this.velY);
                        } else if (this.velX < 0) {
                            absVal = 0;
                            this.velX = 0;
                        } else {
                            absVal = this.velX;
                        }
                        this.velX = absVal;
                        this.velX *= moveDirection;
                    }
                    this.moveAndCollide(this.data[3] == 1);
                    leader.moveTo(this.x, this.y);
                    // counter accumulates the speed used on every frame the leader moves.
                    counter += enemyLimit;
                }
            }
        } else {
            // stateVars[6] is this frame's action request and is rebuilt from input each frame. 2
            // means move, 3 fire, 4 secondary fire, 23 cycle target, 24 hold, and 8 climb.
            this.data[6] = 0;
            // stateVars[4] is set from the mode at the start of each frame; the damage formula
            // reads it.
            if (this.mode == 133) {
                this.data[4] = 1;
            } else {
                this.data[4] = 0;
            }
            if (GameScreen.screenVisible[GameScreen.currentBank] && GameScreen.paused && this.gridCells != null && this.gridCells[0] == 0 && this.gridCells[4] == 0) {
                pointingAtPlayer = true;
            } else {
                pointingAtPlayer = false;
            }
            l2:
            {
                // Modes 1, 150, 152 and screen 15 ignore input and targeting, and pending keys are
                // dropped.
                if (this.mode != 1 && this.mode != 150 && this.mode != 152 && GameScreen.screenId != 15) {
                    if (autoPilot) {
                        Character cursorOwner = decoy;
                        int moveFlag = 1;
                        Character cursorOwner2 = cursorOwner;
                        int selectedAction = GameScreen.mapKeyToDirection();
                        for (int i = 0; i < 8; i++) {
                            // The highest-numbered held direction key overrides the pointer
                            // direction.
                            if (GameScreen.checkOption(i + 0)) {
                                selectedAction = i + 0;
                            }
                        }
                        if (selectedAction != -1) {
                            cursorOwner2.extra = selectedAction;
                            cursorOwner2.setSpeed(1280);
                            if (cursorOwner2.velX == 0) {
                                accelX = 0;
                            } else {
                                // The cursor accelerates by 256 per frame up to a magnitude of
                                // 2304, or 9 frames, on top of the setSpeed(1280) velocity. The
                                // acceleration restarts at 0 when the direction flips or the axis
                                // velocity is zero.
                                if (cursorOwner2.velX < 0) {
                                    if (accelX > 0) {
                                        accelX = 0;
                                    }
                                    if (accelX > -2304) {
                                        accelX -= 256;
                                    }
                                } else {
                                    if (accelX < 0) {
                                        accelX = 0;
                                    }
                                    if (accelX < 2304) {
                                        accelX += 256;
                                    }
                                }
                                cursorOwner2.velX += accelX;
                            }
                            if (cursorOwner2.velY == 0) {
                                accelY = 0;
                            } else {
                                if (cursorOwner2.velY < 0) {
                                    if (accelY > 0) {
                                        accelY = 0;
                                    }
                                    if (accelY > -2304) {
                                        accelY -= 256;
                                    }
                                } else {
                                    if (accelY < 0) {
                                        accelY = 0;
                                    }
                                    if (accelY < 2304) {
                                        accelY += 256;
                                    }
                                }
                                cursorOwner2.velY += accelY;
                            }
                            int nx = cursorOwner2.x + cursorOwner2.velX;
                            int ny = cursorOwner2.y + cursorOwner2.velY;
                            // The decoy only moves to points within 200 units of the player. When
                            // the tile there is not free, the point is clamped to the 400 by 240
                            // camera view.
                            if (cursorOwner2 != decoy || GameScreen.distance(nx - GameScreen.playerSprite.x, ny - GameScreen.playerSprite.y) <= (1 * AudioEngine.toFixed(Math.abs(200)))) {
                                if (!GameScreen.pointInRect(nx, ny, GameScreen.clipBounds)) {
                                    int max;
                                    nx = Math.min(max = Math.max(nx, (Animator.cameraX(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1)))), ((Animator.cameraX(1) + 400 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) + 400))));
                                    int max1;
                                    ny = Math.min(max1 = Math.max(ny, (Animator.cameraY(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1)))), ((Animator.cameraY(1) + 240 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1) + 240))));
                                }
                                // If the line from the player to the new point is blocked, the
                                // decoy stops at the point GameScreen.isLineClear leaves in
                                // Actor.tmpPoint.
                                if (moveFlag != 0 && !GameScreen.traceLineSolid((GameScreen.playerSprite.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(GameScreen.playerSprite.x)), (GameScreen.playerSprite.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(GameScreen.playerSprite.y)), (nx < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ny)), Actor.tmpPoint, true)) {
                                    nx = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[0]));
                                    ny = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[1]));
                                }
                                cursorOwner2.moveTo(nx, ny);
                            }
                        }
                        this.data[16] = this.extra = this.directionToward(decoy.x, decoy.y, true);
                        this.moveByOffset(0, -1);
                        decoy.place(24, -1);
                        if (!GameScreen.checkOption(4) && !Input.wasPressed(Layout.FIRE)) {
                            if (AudioEngine.isKeyDown(17) || Input.wasPressed(Layout.pageKeys)) {
                                this.data[6] = 4;
                            } else {
                                this.data[6] = 0;
                            }
                        } else {
                            this.data[6] = 3;
                        }
                    } else {
                        aimValid = false;
                        if (Input.wasPressed(Layout.KEY_NEXT)) {
                            Actor ld = this;
                            int doFlag;
                            // Switching needs an unblocked switch, a mode outside the listed ones,
                            // and more than one of the six cellReady entries set.
                            if (!GameScreen.switchBlocked && (!GameScreen.isDialogShown() || !GameScreen.hasTimer())) {
                                if (ld.mode == 152 || ld.mode == 139 || ld.mode == 130 || ld.mode == 1 || ld.mode == 150) {
                                    doFlag = 0;
                                } else {
                                    int cnt = 0;
                                    for (int i = 0; i < 6; i++) {
                                        if (cellReady[i]) {
                                            cnt++;
                                        }
                                    }
                                    doFlag = cnt > 1 ? 1 : 0;
                                }
                            } else {
                                doFlag = 0;
                            }
                            if (doFlag != 0) {
                                this.findFreeDirection();
                            }
                        }
                        if (!AudioEngine.isKeyDown(17) && !Input.wasPressed(Layout.pageKeys) || this.colBuf[1] <= 0) {
                            if (!GameScreen.checkOption(4) && !Input.isHeld(Layout.FIRE)) {
                                if (!AudioEngine.isKeyDown(6)) {
                                    Actor ld = this;
                                    byte dirPick = -1;
                                    byte idx = 0;
                                    // The first key in levelCounts order that is held wins. When
                                    // stateVars[29] is set, diagonals collapse to 2 or 6 and
                                    // headings 0 and 4 are rejected.
                                    while (idx < levelCounts.length) {
                                        if (!GameScreen.isGroupActive(levelCounts[idx])) {
                                            idx++;
                                            continue;
                                        }
                                        dirPick = (byte) levelCounts[idx];
                                        if (ld.data[29] != 0) {
                                            if (dirPick >= 1 && dirPick <= 3) {
                                                dirPick = 2;
                                            } else if (dirPick >= 5 && dirPick <= 7) {
                                                dirPick = 6;
                                            } else {
                                                dirPick = -1;
                                            }
                                        }
                                        break;
                                    }
                                    // Pointer input overrides the key pick. aimDir is recorded
                                    // even when it is -1.
                                    if (Input.anyInput) {
                                        dirPick = GameScreen.mapKeyToDirection();
                                        if (ld.data[29] != 0) {
                                            if (dirPick >= 1 && dirPick <= 3) {
                                                dirPick = 2;
                                            } else if (dirPick >= 5 && dirPick <= 7) {
                                                dirPick = 6;
                                            } else {
                                                dirPick = -1;
                                            }
                                        }
                                    }
                                    ld.data[7] = dirPick;
                                    if (dirPick >= 0) {
                                        ld.data[6] = 2;
                                    }
                                    aimDir = dirPick;
                                } else {
                                    this.data[6] = 23;
                                }
                            } else {
                                boolean fired = false;
                                Actor ld;
                                if (GameScreen.checkOption(4) && targetIndex > -1 && (ld = Actor.actors[targetIndex]) != null) {
                                    switch (ld.type) {
                                        case 4: {
                                            fired = ((Character) ld).isFiring();
                                            break;
                                        }
                                        case 21: {
                                            fired = ((Character) ld).canAct();
                                            break;
                                        }
                                        default: {
                                        }
                                    }
                                }
                                // A fire press on a type 4 or type 21 actor that accepts it is
                                // consumed as an interaction, so no fire request is raised.
                                if (fired) {
                                    AudioEngine.clearKeyStates();
                                } else if (this.gridCells != null) {
                                    this.data[6] = 3;
                                }
                            }
                        } else {
                            this.data[6] = 4;
                        }
                        this.deadFlag = false;
                        Character target;
                        if (this.mode != 138 && this.gridCells != null && aimTo(this.gridCells, 0) == 0) {
                            Character partnerCand;
                            l5:
                            {
                                if ((partnerCand = this.partner) != null) {
                                    Actor ld = partnerCand;
                                    int ok;
                                    if (ld.range <= 0 || ld.type == -1) {
                                        ok = 0;
                                    } else if ((ld.type != 18 || ld.mode != 19 && ld.mode != 17) && (ld.type != 22 || ld.mode != 19 && ld.mode != 17)) {
                                        // A kept target must be alive and not in modes 17 or 19 if
                                        // it is type 18 or 22. It must also have a clear path, be
                                        // within the range aimTo(gridCells, 5), and lie in a
                                        // walkable direction. When stateVars[8] is 1, it must not
                                        // be above the shooter.
                                        ok = GameScreen.traceLineDefault((this.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.x)), (this.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.y)), (ld.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ld.x)), (ld.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ld.y)), Actor.tmpPoint)
                                                && Actor.approxDistance(ld.x, ld.y, this.x, this.y) <= aimTo(this.gridCells, 5)
                                                && this.isWalkableAt(this.directionToward(ld.x, ld.y, true))
                                                && (this.data[8] != 1 || ld.y >= this.y) ? 1 : 0;
                                    } else {
                                        ok = 0;
                                    }
                                    // The current target is kept without a rescan only while it is
                                    // still valid and no cycle request (stateVars[6] == 23) is
                                    // pending.
                                    if (ok != 0 && (this.data[6] != 23 || partnerCand == null)) {
                                        break l5;
                                    }
                                }
                                if (allUnits == null) {
                                    allUnits = new Character[5];
                                }
                                targetSlot = 0;
                                for (int i = 0; i < 5; i++) {
                                    allUnits[i] = null;
                                }
                                // Candidates must be within 15 pixels of the 400 by 240 screen,
                                // have flag bit 2 set, have a clear path, and lie in a walkable
                                // direction closer than this range.
                                int bestLimit = aimTo(this.gridCells, 5);
                                for (int i = 0; i < Actor.visibleCount; i++) {
                                    Character cand;
                                    if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])
                                            && !(cand = (Character) Actor.actors[Actor.visibleList[i]]).dead
                                            && (cand.stateFlags & 2) != 0 && cand.range > 0 && cand.drawX > -15 && cand.drawX < 415
                                            && cand.drawY > -15 && cand.drawY < 255
                                            && (!isEnemyType(cand.type) || !cand.isGoingDown()) && cand != this
                                            && GameScreen.traceLineDefault((this.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.x)),
                                            (this.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.y)),
                                            (cand.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cand.x)),
                                            (cand.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cand.y)), null)
                                            && ((cand.type == 21 && cand.canBeHit())
                                            || (cand.type == 18 && cand.mode != 19
                                            && cand.mode != 17) || (cand.type == 22
                                            && cand.mode != 19 && cand.mode != 17) || cand.type == 6)) {
                                        int candDir = this.directionToward(cand.x, cand.y, true);
                                        int candDist = Actor.approxDistance(cand.x, cand.y, this.x, this.y);
                                        if (this.isWalkableAt(candDir) && candDist < bestLimit) {
                                            Character candidate = cand;
                                            Character shooter = this;
                                            // Keep the five best candidates sorted by facing, distance and priority.
                                            for (int j = 0; j < 5; j++) {
                                                if (allUnits[j] == null) {
                                                    allUnits[j] = candidate;
                                                    break;
                                                }
                                                int newDir = shooter.directionToward(candidate.x, candidate.y, true);
                                                int newDist = Actor.approxDistance(candidate.x, candidate.y, shooter.x, shooter.y);
                                                int newPriority = candidate.targetPriority();
                                                int slotDir = shooter.directionToward(allUnits[j].x, allUnits[j].y, true);
                                                int slotDist = Actor.approxDistance(allUnits[j].x, allUnits[j].y, shooter.x, shooter.y);
                                                int slotPriority = allUnits[j].targetPriority();
                                                // A new candidate goes before slot j if it lies
                                                // along the shooter's heading and the slot's
                                                // candidate does not. It also goes there if both are
                                                // equal in that respect and it is closer, or if its
                                                // priority is higher. When the list is full,
                                                // inserting drops the fifth entry, and a candidate
                                                // that fits nowhere is discarded.
                                                if ((slotDir != shooter.extra && newDir == shooter.extra)
                                                        || ((slotDir != shooter.extra && newDir != shooter.extra)
                                                        || (slotDir == shooter.extra && newDir == shooter.extra)) && newDist < slotDist
                                                        || newPriority > slotPriority) {
                                                    if (j < 4) {
                                                        // This shifts slots j..3 up by one, overwriting slot
                                                        // 4.
                                                        System.arraycopy(allUnits, j, allUnits, j + 1, 5 - j - 1);
                                                    }
                                                    allUnits[j] = candidate;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Stay on the previous target if it is still among the five best;
                                // otherwise take slot 0, the best candidate.
                                int keepCurrent = 1;
                                if (partnerCand != null) {
                                    for (int i = 0; i < 5; i++) {
                                        if (partnerCand == allUnits[i]) {
                                            targetSlot = i;
                                            keepCurrent = 0;
                                            break;
                                        }
                                    }
                                }
                                if (keepCurrent != 0) {
                                    targetSlot = 0;
                                    partnerCand = allUnits[targetSlot];
                                }
                                // Cycling only runs with a non-null target. That target came from
                                // allUnits, so at least one slot is filled and the search below
                                // ends.
                                if (this.data[6] == 23 && partnerCand != null) {
                                    if (++targetSlot >= 5) {
                                        targetSlot = 0;
                                    }
                                    while (allUnits[targetSlot] == null) {
                                        if (++targetSlot >= 5) {
                                            targetSlot = 0;
                                        }
                                    }
                                    partnerCand = allUnits[targetSlot];
                                }
                            }
                            if (partnerCand != null) {
                                int targetDist = Actor.approxDistance(partnerCand.x, partnerCand.y, this.x, this.y);
                                Character targetChar = partnerCand;
                                Character shooterChar = this;
                                aggression = 1 * (AudioEngine.toFixed(Math.abs(100)));
                                int limit;
                                // Hit chance: the closer the target within the weapon range limit,
                                // the higher the score, plus a base of 35 and a random offset of
                                // up to 3. For example, with limit 200 and distance 100 the score
                                // is 50 + 35 = 85, give or take 3. The sign and the size of the
                                // offset come from two separate randomRange calls. limit must not
                                // be zero.
                                aggression = (aggression = ((limit = aimTo(shooterChar.gridCells, 5)) - targetDist) * aggression / limit + (1 * AudioEngine.toFixed(Math.abs(35))))
                                        + ((GameScreen.randomBetween(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomBetween(-3, 3))));
                                if (targetChar.velX != 0 || targetChar.velY != 0) {
                                    // A moving target scales the score to four fifths and adds 10.
                                    // For example, 85 becomes about 78. Modes 131 and 130 below
                                    // apply the same step again, so 78 becomes about 72.
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomBetween(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomBetween(-3, 3))));
                                }
                                if (shooterChar.mode == 131) {
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomBetween(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomBetween(-3, 3))));
                                } else if (shooterChar.mode == 130) {
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomBetween(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomBetween(-3, 3))));
                                }
                                // The score is converted back with fromFixed and only then clamped
                                // to 0..100. Later code reads aggression as a percentage.
                                if ((aggression = ((aggression < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(aggression)))) < 0) {
                                    aggression = 0;
                                } else if (aggression > 100) {
                                    aggression = 100;
                                }
                            } else {
                                aggression = 0;
                            }
                            target = partnerCand;
                        } else {
                            target = null;
                        }
                        Character chosen = target;
                        if (target == null) {
                            aimValid = false;
                            this.deadFlag = this.steerToward(200);
                        } else if (chosen != null) {
                            if (chosen != this.partner) {
                                Actor ld = chosen;
                                int[] box = Actor.tmpRect;
                                Actor targetActor = ld;
                                if (ld.type == 6 || targetActor.type == 18 || targetActor.type == 22) {
                                    targetActor.computeBounds(box);
                                } else if (targetActor.type == 21) {
                                    System.arraycopy(targetActor.bounds, 0, box, 0, 4);
                                }
                                targetCharge = 0;
                                // The aim point sits two thirds of the target's box height above
                                // its position, so a box 48 high gives 32. Only types 6, 18, 22
                                // and 21 refresh Actor.tmpRect here.
                                turnSpeed = (((Actor.tmpRect[3] - Actor.tmpRect[1]) << 1) / 3);
                                currentValue = pivotY;
                                lastPivotX = pivotX;
                            }
                            decoy.moveTo(chosen.x, chosen.y - turnSpeed);
                            if (this.mode == 131) {
                                int dist4 = aimTo(this.gridCells, 5);
                                // After a hit (mode 131) the shot lands off target, toward the
                                // shooter. The offset is scaled by stateVars[21], which counts 5
                                // down to 0. At count 5 and full range distance, the offset is
                                // 1536.
                                offsetX = (this.data[21] * ((1536 * (this.x - chosen.x)) / dist4)) / 5;
                                offsetY = (this.data[21] * ((1536 * (this.y - chosen.y)) / dist4)) / 5;
                                if (this.data[21] > 0) {
                                    this.data[21]--;
                                }
                            } else {
                                offsetX = 0;
                                offsetY = 0;
                            }
                            // aimValid reports whether the aim point's tile is free, but is always
                            // false when gridCells[4] is 1.
                            aimValid = GameScreen.pointInRect(decoy.x, decoy.y, GameScreen.clipBounds);
                            if (this.gridCells[4] == 1) {
                                aimValid = false;
                            }
                        }
                        // partner is overwritten every frame, with null when nothing qualifies.
                        this.partner = chosen;
                    }
                    if (this.range <= 0) {
                        this.actionPending = true;
                    }
                    int ok2;
                    if (this.actionPending) {
                        ScreenEffects.flash(0, 0, 400, 240);
                        this.actionPending = false;
                        if (this.range <= 0) {
                            this.setNextState(1);
                            ok2 = 0;
                        } else {
                            // lastHp is raised to at least health plus an eighth of maxHp. For
                            // example, with maxHp 80, health 50 and lastHp 55, it becomes 60.
                            int regen = this.maxHp / 8;
                            if (lastHp - this.range < regen) {
                                lastHp = this.range + regen;
                            }
                            if (this.mode != 131 && this.mode != 151 && (this.mode2 != 1 || this.data[32] >= 200)
                                    && this.data[10] == 0 && this.data[8] == 0 && !GameScreen.deathRequested) {
                                this.setNextState(131);
                            }
                            ok2 = 0;
                        }
                    } else {
                        lastHp = this.range;
                        ok2 = 1;
                    }
                    // On a hit or death frame the mode switch, the stateVars[11] counter and the
                    // animation step are all skipped.
                    if (ok2 == 0) {
                        break l2;
                    }
                    if (this.gridCells != null) {
                        // Reload runs once the loaded count is at or below half the weapon
                        // capacity and stateVars[11] has reached the delay. Weapon 5 uses
                        // attackDelayBig.
                        int limitIdx = this.gridCells[0] == 5 ? attackDelayBig : attackDelay;
                        int[] grid;
                        if (((grid = this.gridCells)[1] <= weaponStat(grid[0], 3) / 2 ? 1 : 0) != 0 && this.data[11] >= limitIdx) {
                            updateStats(this.gridCells);
                            this.data[11] = 0;
                        }
                    }
                    if (this.gridCells != null) {
                        if (isValidGrid(this.gridCells)) {
                            updatePiece(this.aimPiece, false);
                        } else {
                            if (this.gridCells[0] > 0) {
                                this.tickWeapon(5);
                            }
                            if (isNotReady(this.gridCells)) {
                                if (this.gridCells[1] != this.gridCells[2]) {
                                    GameScreen.playSound(19);
                                }
                            }
                        }
                    }
                } else {
                    AudioEngine.clearKeyStates();
                }
                switch (this.mode) {
                    case 1: {
                        Actor ld = this;
                        this.data[6] = 0;
                        if (!ld.animator.isFinished() && !GameScreen.deathRequested) {
                            break;
                        }
                        allUnits = null;
                        GameScreen.finishStage();
                        break;
                    }
                    case 129:
                        this.updateState();
                        break;
                    case 130: {
                        if (this.isAnimationDone()) {
                            int savedState = this.data[6];
                            this.stopMoving();
                            // A fire request held through the end of the animation is kept;
                            // otherwise the unit holds with 24.
                            this.data[6] = savedState == 3 ? 3 : 24;
                        } else {
                            this.data[6] = 0;
                            Character targetB = this.partner;
                            this.data[15] = 0;
                            if (targetB == null) {
                                // With no partner the shot goes at the decoy cursor.
                                targetB = decoy;
                            }
                            int homeVal = weaponStat(this.gridCells[0], 2);
                            int fireFlag = 0;
                            if (this.isFireFrame() && canFireAt(this.gridCells)) {
                                int sound = 20;
                                // Sound 20 is used when stateVars[8] is 1. Otherwise weapons 1 and
                                // 5 use 18 and all others use 17.
                                if (this.data[8] != 1) {
                                    if (this.gridCells[0] != 1 && this.gridCells[0] != 5) {
                                        sound = 17;
                                    } else {
                                        sound = 18;
                                    }
                                }
                                GameScreen.playSound(sound);
                                int[] is;
                                (is = this.getCellInfo(this.gridCells[0]))[7] = this.gridCells[2];
                                if (this.gridCells[0] == 5) {
                                    GameScreen.shakeScreen(4, 3);
                                } else {
                                    GameScreen.shakeScreen(1, 1);
                                }
                                if (targetB.type == 21 || targetB.type == 18 || targetB.type == 22 || targetB.type == 6) {
                                    updateState(this);
                                    int baseAggression = aggression;
                                    // The score is scaled again by the target's getMaxSpeed() as a
                                    // percentage and clamped to 0..100. The multiplier is 120
                                    // instead of 100 only while stateVars[4] is 1.
                                    if ((aggression = (aggression = (baseAggression * (this.data[4] == 1 ? 120 : 100) / 100) * targetB.getMaxSpeed() / 100)) < 0) {
                                        aggression = 0;
                                    } else if (aggression > 100) {
                                        aggression = 100;
                                    }
                                    // The damage is base damage times score. It is divided by 15
                                    // for types 18 and 22 in mode 15, then cut by a
                                    // heading-dependent percentage, then divided by 100. For
                                    // example, base 40 and score 72 give 2880. The 10% cut leaves
                                    // 2592, which becomes 25.
                                    int scaled = homeVal * aggression;
                                    if ((targetB.type == 18 || targetB.type == 22) && targetB.mode == 15) {
                                        scaled /= 15;
                                    }
                                    int reduced;
                                    // The same or adjacent headings take the 5% cut. A difference
                                    // of 7 counts as adjacent across the 7/0 wrap. Headings
                                    // adjacent to the target's reversed heading take 20%, and all
                                    // others take 10%.
                                    if (Math.abs(this.extra - targetB.extra) > 1 && Math.abs(this.extra - targetB.extra) != 7) {
                                        if (Math.abs(((targetB.extra + 4) % 8) - this.extra) > 1 && Math.abs((targetB.extra + 4) % 8 - this.extra) != 7) {
                                            reduced = scaled - (scaled * 10 / 100);
                                        } else {
                                            reduced = scaled - (scaled * 20 / 100);
                                        }
                                    } else {
                                        reduced = scaled - (scaled * 5 / 100);
                                    }
                                    if ((homeVal = reduced / 100) < 0) {
                                        homeVal = 0;
                                    }
                                    // Weapon 5 always hits for 99999 and spawns no shot; its area
                                    // damage follows below.
                                    if (this.gridCells[0] == 5) {
                                        homeVal = 99999;
                                        aggression = 100;
                                        fireFlag = 0;
                                        this.data[15] = 1;
                                    } else {
                                        Actor ld = targetB;
                                        // Targets other than type 6 in modes 1, 6 or 3 roll for a
                                        // hit 99 times in 100: a hit needs a roll not above the
                                        // score and nonzero damage. Otherwise, or when random
                                        // returns 99 or more, the shot does 99999 damage and is
                                        // flagged as kind 2.
                                        if ((targetB.type != 6 || (ld.mode != 1 && ld.mode != 6 && ld.mode != 3)) && AudioEngine.random(0, 100) < 99) {
                                            if (AudioEngine.random(0, 100) > aggression || homeVal == 0) {
                                                this.data[15] = 0;
                                                homeVal = 0;
                                            } else {
                                                this.data[15] = 1;
                                            }
                                        } else {
                                            homeVal = 99999;
                                            aggression = 100;
                                            fireFlag = 1;
                                            this.data[15] = 1;
                                        }
                                    }
                                    int shotType = this.data[15] == 1 ? 2 : 0;
                                    if (this.gridCells[0] != 5) {
                                        Actor.fireProjectile(this, decoy, decoy.x + offsetX, decoy.y + offsetY, shotType);
                                    }
                                    this.data[17] = 1;
                                } else if (targetB.type == 0) {
                                    homeVal = 0;
                                    if (this.gridCells[0] != 0) {
                                        Character c5 = targetB;
                                        this.strike(c5, -1);
                                    }
                                    this.data[17] = 1;
                                }
                                if (this.gridCells[0] == 5) {
                                    Character mainTarget = targetB;
                                    if (targetB != null && mainTarget.type != 0) {
                                        // Weapon 5 also hits every other on-screen qualifying
                                        // actor near the player. The actor must lie within 10
                                        // degrees of the player-to-target direction, and the abs
                                        // >= fullCircle - 10 test covers the wrap at 0 degrees.
                                        for (int i = 0; i < Actor.visibleCount; i++) {
                                            Character other;
                                            int abs;
                                            if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])
                                                    && Actor.isInView(Actor.actors[Actor.visibleList[i]], 0, 0)
                                                    && (other = (Character) Actor.actors[Actor.visibleList[i]]) != mainTarget
                                                    && (isEnemyType(other.type) || other.type == 21 && other.data[3] == 5
                                                    || other.type == 8 || other.type == 27)
                                                    && GameScreen.distance(other.x - GameScreen.playerSprite.x, other.y - GameScreen.playerSprite.y) < weaponStat(5, 5)
                                                    && ((abs = Math.abs(AudioEngine.angleTo(mainTarget.x - GameScreen.playerSprite.x, mainTarget.y - GameScreen.playerSprite.y)
                                                    - AudioEngine.angleTo(other.x - GameScreen.playerSprite.x, other.y - GameScreen.playerSprite.y))) <= 10
                                                    || abs >= AudioEngine.fullCircle - 10)) {
                                                other.handleHit(GameScreen.playerSprite, weaponStat(5, 2), 1);
                                            }
                                        }
                                        mainTarget.handleHit(GameScreen.playerSprite, weaponStat(5, 2), 13);
                                    }
                                } else {
                                    Character c5 = targetB;
                                    Character c6;
                                    // A type 6 target in mode 14 passes the hit to its companion,
                                    // unless that companion is type 9.
                                    if ((c6 = (targetB.type == 6 && c5.mode == 14) ? c5.companion : null) != null && c6.type != 9) {
                                        c6.handleHit(this, homeVal, 1);
                                    } else if (targetB.type == 21) {
                                        if (targetB.canBeHit()) {
                                            targetB.handleHit(this, homeVal, 1);
                                        }
                                    } else if (homeVal > 0
                                            && ((targetB.type != 18 && targetB.type != 22 && targetB.type != 6)
                                            || (targetB.mode != 17 && targetB.mode != 19 && targetB.mode != 7 && targetB.mode != 6))) {
                                        targetB.handleHit(this, homeVal, fireFlag != 0 ? 2 : 1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 131: {
                        this.data[6] = 24;
                        if (this.data[21] == 0) {
                            // The countdown that scales the offset in mode 131 starts at 5 and is
                            // cleared when the hurt animation ends.
                            this.data[21] = 5;
                        }
                        if (this.animator.isFinished()) {
                            this.data[21] = 0;
                            this.stopMoving();
                        } else {
                            this.updateHurt();
                        }
                        break;
                    }
                    case 133:
                    case 134: {
                        int keyFlag;
                        if (!GameScreen.checkOption(3) && !GameScreen.checkOption(2) && !GameScreen.checkOption(0) && !GameScreen.checkOption(1) && !Input.isHeld(Layout.FIRE) && !GameScreen.checkOption(4)) {
                            keyFlag = 0;
                        } else {
                            keyFlag = 1;
                        }
                        if (keyFlag == 0) {
                            this.stopMoving();
                        } else if (this.data[6] == 2) {
                            this.extra = this.data[7];
                            if (this.tryStartMove()) {
                                this.setNextState(138);
                            } else if (GameScreen.isTileOfType(((this.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.x))) >> 4,
                                    ((this.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.y))) >> 4, 64)
                                    && isOpposite(this.data[18], this.data[7])) {
                                if (this.tryClimb(false)) {
                                    this.data[6] = 8;
                                } else {
                                    this.placeFacing(97, -1);
                                    this.setSpeed(baseSpeed);
                                }
                            } else if (this.data[18] != this.data[7]) {
                                this.setNextState(129);
                            }
                        }
                        break;
                    }
                    case 138:
                        this.updateFollowing();
                        break;
                    case 139: {
                        if (this.animator.isFinished()) {
                            this.stopMoving();
                        } else {
                            if (this.isFireFrame()) {
                                // Every fire frame of the animation deals 99999 in radius 10.
                                notifyNearby(this, 99999, 10);
                            }
                            this.data[6] = 24;
                        }
                        break;
                    }
                    case 145:
                        this.updateClimbing();
                        break;
                    case 147:
                        this.updateAirborne();
                        break;
                    case 148:
                        this.updateTracking();
                        break;
                    case 150:
                        if (this.arrivedAt()) {
                            this.data[3] = 1;
                            this.stopMoving();
                        }
                        break;
                    case 151:
                        this.updateCharging();
                        break;
                    case 152: {
                        if (this.isAnimationDone()) {
                            this.stopMoving();
                        } else {
                            // Secondary fire uses colBuf in place of gridCells and fires from the
                            // top of the bounds toward the decoy.
                            if (this.isFireFrame() && canFireAt(this.colBuf)) {
                                int[] is;
                                (is = this.getCellInfo(this.colBuf[0]))[7] = this.colBuf[2];
                                this.fireAt(this.x, this.bounds[1], decoy.x, decoy.y, this.extra);
                            }
                            this.data[6] = 0;
                        }
                        break;
                    }
                    case 153:
                        this.returnToHome();
                        break;
                    default:
                        break;
                }
                this.data[11]++;
                if (this.animator.isFinished() || !this.isMovingState()) {
                    this.handleCommand();
                }
            }
            // The decoy cursor and movement update even on frames that left the block early.
            decoy.updateCursor();
            moveAndCollide(this.data[3] == 1);
            if (pointingAtPlayer) {
                // The aim point is radius units along the heading. For example, with heading 1 and
                // radius 1000 it lies 707 units off on each axis.
                aimX = super.x + (directions[super.extra][0] * radius / 256);
                aimY = super.y + (directions[super.extra][1] * radius / 256);
            }
            // stateVars[41] and stateVars[42] still hold the previous update's position, so the
            // tile lookup uses where the unit stood before this move. Actor.actorAt must return an
            // actor here.
            if (isOnNewTile()) {
                Character ld;
                if ((ld = actorAt(tileIndex(((this.data[41] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.data[41]))), ((this.data[42] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.data[42]))), super.extra))) != null) ld.trigger();
            }
        }
        chooseTarget();
        int[] stateArr = this.data;
        int newVal;
        // stateVars[10] counts down by 1 per frame and never stays negative.
        if (this.data[10] > 0) {
            int[] stateArr1 = this.data;
            stateArr1[10] = newVal = stateArr1[10] - 1;
        } else {
            newVal = 0;
        }
        stateArr[10] = newVal;
        // Save the position for the next frame's tile check.
        this.data[41] = super.x;
        this.data[42] = super.y;
    }

		private int aimLock = -1;
		// Placeholder weapon rows (the real table is lost): every weapon 1 damage, clip 1, capacity 1.
		private static int[][] rowTable = {{0, 0, 1, 1, 1, 1, 0, 0, 1}, {0, 0, 1, 1, 1, 1, 0, 0, 1},
				{0, 0, 1, 1, 1, 1, 0, 0, 1}, {0, 0, 1, 1, 1, 1, 0, 0, 1}, {0, 0, 1, 1, 1, 1, 0, 0, 1},
				{0, 0, 1, 1, 1, 1, 0, 0, 1}, {0, 0, 1, 1, 1, 1, 0, 0, 1}};
		private static int remainingTime;
		private static int altRemainingTime;
		static int[][][] animFrames;
		static boolean[][] cellFlags;
		private static int deaths;
		private int[] pathA = null;
	private int[] attributes = null;
	private int dropDelay = 0;
	private int[] buffs = null;
		static byte[] blockMap;
		static int delayTimer;
		private static int[] goalPath;
		private static boolean boss;
	
	private void chooseTarget() {
		targetIndex = -1;
		Character candidate = null;
		for (int index = 0; index < Actor.visibleCount; index++) {
			if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[index]])) {
				candidate = (Character) Actor.actors[Actor.visibleList[index]];
				if (candidate.type == 4 && (candidate.data[1] == 9 || candidate.data[1] == 2)
						|| candidate.type == 21 && candidate.data[3] == 0) {
					if (GameScreen.pointInRect(super.x, super.y, candidate.collisionBox)) {
						targetIndex = Actor.visibleList[index];
						if (candidate.type == 21 || candidate.type == 4 && candidate.data[1] == 2) {
							// paused always ends false here, whatever it was before.
							paused = true;
							exitRequested = true;
							paused = false;
						}
						break;
					}
				}
				// candidate is cleared after every actor that is not chosen, so after the loop it
				// is non-null only when the loop broke on a match.
				candidate = null;
			}
		}
		if (GameScreen.screenId == 0) {
			Character candidate1 = candidate;
			if (candidate != null && candidate1.type == 4 && candidate1.data[1] == 9) {
				if (candidate1.data[8] > 0) {
					GameScreen.playerSprite.handleHit(candidate1, candidate1.data[8], 11);
				} else {
					GameScreen.playerSprite.handleHit(candidate1, 100, 11);
				}
				// The target is consumed by the interaction and is not kept for later commands.
				targetIndex = -1;
			}
		}
	}
	
	private boolean isMovingState() {
		if (super.mode == 132 || super.mode == 138 || super.mode == 130) {
			return true;
		}
		return false;
	}
	
	private void handleCommand() {
		// Returning here skips the reset at the end, so the command stays pending until
		// stateVars[8] changes or dirty is cleared.
		if (riding && data[8] == 0)
			return;
		switch (data[6]) {
		case 2:
			// stateVars[9] counts repeated requests for the direction already held.
			if (super.extra == data[7]) {
				data[9]++;
			}
			// The 133/134 states are not interrupted by a direction command.
			if (super.mode == 133 || super.mode == 134)
				break;
			super.extra = data[7];
			super.mode = 129;
			moveBy(5, -1, false);
			break;
			
		case 10:
			setNextState(147);
			break;
			
		case 9: {
			int y = 1;
			int x = 62;
			Character self = this;
			moveBy(x, y, false);
			setNextState(147);
			break;
			}
			
		case 3:
			data[11] = 0;
			clearAccumulators();
			if (partner != null) {
				data[16] = super.extra = directionToward(partner.x, partner.y,
						true);
			}
			if (autoPilot) {
				if (super.mode != 152)
					setNextState(152);
			} else {
				int cell;
				if (rowTable[cell = gridCells[0]][0] == 1) {
					setNextState(139);
				} else {
					if (rowTable[cell = gridCells[0]][0] == 0) {
						if (isStopped(gridCells)) {
							findFreeDirection();
							delayTimer = 1500;
							displayText = GameScreen.getText(133);
						} else if (isDead(gridCells)) {
							updateStats(gridCells);
						} else if (super.mode != 130) {
							if (isReady(gridCells))
								setNextState(130);
						}
					}
				}
			}
			break;
			
		case 4:
			// This is an assignment: it toggles autoPilot and then branches on the new value.
			if (autoPilot = !autoPilot) {
				aimValid = true;
				decoy.place(24, -1);
				if (partner == null) {
					steerToward(70);
					break;
				}
				decoy.moveTo(partner.x, partner.y);
				break;
			}
			aimValid = false;
			GameScreen.turnCounter = 2;
			GameScreen.focusSprite = GameScreen.playerSprite;
			break;
			
		case 8:
			super.extra = data[7];
			super.mode = 145;
			setPosAndFrame(84, 1);
			break;
		case 22:
			super.extra = data[7];
			super.mode = 145;
			setPosAndFrame(10, 1);
			break;
		case 19:
			((Character) Actor.actors[targetIndex]).performAction();
			break;
					
		case 11:
				setNextState(148);
			break;
				
			default:
				break;
		}
		// Every command runs once; clearing it here stops it repeating next update.
		data[6] = 0;
	}
	
	final void decideNextState() {
		int one = 1;
		Character self = this;
		data[9] = 0;
		self.clearAccumulators();
		if (self.checkPathDone()) {
			self.setNextState(133);
		} else {
			self.clearTarget();
		}
		self.data[6] = 0;
	}
	
	private void clearTarget() {
		clearMoveFlags();
		super.mode = 128;
		if (super.range > 0) {
			int y = -1;
			int x = 0;
			Character self = this;
			moveBy(x, y, false);
		}
		velX = 0;
		velY = 0;
		speed = baseSpeed;
	}
	
	final int[] getCellInfo(int index) {
		return animFrames[data[34]][index];
	}
	
	public final void startLevel() {
		super.range = maxHp;
		super.extra = 0;
		super.flags &= ~1;
		// dirty must be set before setNextState(240) below, so that the level branch of
		// setNextState handles that state.
		dead = true;
		GameScreen.focusSprite = leader;
		moveDirection = 0;
		moveStreak = 0;
		riding = true;
		moveTo(leader.x, leader.y);
		Actor ld = this;
		speed = 0;
		ld.extra = 0;
		ld.data[5] = 0;
		ld.data[6] = 0;
		ld.data[7] = 0;
		ld.data[8] = -1;
		ld.data[9] = 0;
		// The live enemy count and the limit both start from the leader's stateVars[2].
		activeEnemies = enemyLimit = leader.data[2];
		deaths = 0;
		lastQueued = -1;
		setNextState(240);
	}
	
	private boolean steerToward(int delta) {
		int dxRaw = getTrigValue(0, super.extra, false);
		int dyRaw = getTrigValue(0, super.extra, true);
		decoy.moveTo(offsetX(super.x + (((dxRaw < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(dxRaw))),
				super.extra, (((delta < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(delta)))),
				offsetXReverse(super.y + (((dyRaw < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(dyRaw))),
						super.extra, (((delta < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(delta)))));
		// When traceLine returns false, the decoy is moved to the point left in Actor.tmpPoint and
		// the method reports true.
		if (!GameScreen.traceLineDefault(((super.x < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)),
				((super.y < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)),
				((decoy.x < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(decoy.x)),
				((decoy.y < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(decoy.y)), Actor.tmpPoint)) {
			decoy.moveTo(
					(((Actor.tmpPoint[0] < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[0]))),
					(((Actor.tmpPoint[1] < 0) ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[1]))));
			return true;
		}
		return false;
	}
	
	private boolean checkPathDone() {
		// The sign is taken off before the fixed-point conversion and put back after it. The >> 4
		// then floors to 16-pixel tiles, so pixel -5 lands in tile -1.
		int tileX = (((super.x < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) >> 4);
		data[18] = -1;
		// neighbouring tiles as { x, y, facing }
		int[][] neighbours = new int[][] {
				{ tileX - 1, tileY, 6 }, { tileX, tileY - 1, 0 },
				{ tileX, tileY + 1, 4 }, { tileX + 1, tileY, 2 } };
		if (GameScreen.isTileBlocked(tileX, tileY, 64))
			for (int index = 0; index < neighbours.length; index++) {
				Character found;
				// The neighbours are tried left, up, down, right, and the first match wins. The
				// facing codes 6, 0, 4, 2 match the direction values decoded in tryStartMove.
				if (GameScreen.hasTileBit(neighbours[index][0], neighbours[index][1], 131072)
						&& (found = findActorAt(neighbours[index][0], neighbours[index][1])) != null) {
					fallbackTarget = found;
					data[18] = neighbours[index][2];
					break;
				}
			}
		// stateVars[19] latches at 1. It stays set until clearMoveFlags or the 133/134 state
		// clears it, so later calls return true even with no neighbour found.
		if (data[18] != -1)
			data[19] = 1;
		if (data[19] == 1)
			return true;
		return false;
	}
	
	private boolean tryStartMove() {
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = data[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.y)) >> 4);
		int distance;
		if (GameScreen.isTileBlocked(tileX, tileY, 64)
				&& GameScreen.isReadyAfter(super.extra, 220L)) {
			boolean found = false;
			distance = 0;
			int checkX = tileX + stepX;
			int checkY = tileY + stepY;
			if (GameScreen.isTileBlocked(checkX, checkY, 32)) {
				if (!canTrigger(this, findActorAt(checkX, checkY)))
					return false;
				int step = 1;
				// Probes up to three tiles past the blocked neighbour. Step 1 already looks two
				// tiles away, so distance is step + 1, at most 4.
				while (step < 4) {
					if (!GameScreen.isTileBlocked(checkX += stepX,
							checkY += stepY, 32)
							&& isWalkable(
									GameScreen.getTileType(checkX, checkY))) {
						found = true;
						distance = step + 1;
						break;
					}
					step++;
				}
			}
			if (found) {
				int shiftX = stepX * distance << 4;
				int shiftY = stepY * distance << 4;
				// snap the destination to the centre of its tile
				data[36] = (((super.x < 0) ? (-1) : 1)
						* AudioEngine.fromFixed(Math.abs(super.x)) + shiftX >> 4 << 4) + 8;
				// Example: pixel x 37, stepX 1, distance 2 gives 37 + 32 = 69, which floors to 64,
				// and the centre is 72 before converting back to fixed point.
				data[36] = ((data[36] < 0) ? (-1) : 1)
						* AudioEngine.toFixed(Math.abs(data[36]));
				data[37] = (((super.y < 0) ? (-1) : 1)
						* AudioEngine.fromFixed(Math.abs(super.y)) + shiftY >> 4 << 4) + 8;
				data[37] = ((data[37] < 0) ? (-1) : 1)
						* AudioEngine.toFixed(Math.abs(data[37]));
				int frames = sumLevelValues(dir == 0 ? 90 : 91);
				// Integer division truncates, so the actor can stop short of the centre by up to
				// frames - 1 units per axis.
				velX = (data[36] - super.x) / frames;
				velY = (data[37] - super.y) / frames;
			}
			return found;
		}
		return false;
	}
	
	private boolean refreshState(boolean useLong) {
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = data[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.y)) >> 4);
		boolean found = false;
		int distance = 0;
		int maxSteps = useLong ? 0 : 3;
		int checkX = tileX + stepX;
		int checkY = tileY + stepY;
		int tile;
		if (isWalkable(tile = GameScreen.getTileType(checkX, checkY))
				&& !GameScreen.isEdgeCode(tile, 64)) {
			// The first tile must be walkable and must not have flag 64. Each tile after it must
			// stay walkable, and any unwalkable tile cancels a match found earlier.
			for (int step = 1; step < maxSteps; step++) {
				checkX += stepX;
				checkY += stepY;
				if (!isWalkable(tile = GameScreen.getTileType(checkX, checkY))) {
					found = false;
					break;
				}
				// A later flagged tile overwrites distance, so the farthest flagged tile in range
				// wins.
				if (GameScreen.isEdgeCode(tile, 64)) {
					found = true;
					distance = step + 1;
				}
			}
		}
		if (found) {
			int shiftX = stepX * distance << 4;
			int shiftY = stepY * distance << 4;
			data[36] = (((super.x < 0) ? (-1) : 1)
					* AudioEngine.fromFixed(Math.abs(super.x)) + shiftX >> 4 << 4) + 8;
			data[36] = ((data[36] < 0) ? (-1) : 1)
					* AudioEngine.toFixed(Math.abs(data[36]));
			data[37] = (((super.y < 0) ? (-1) : 1)
					* AudioEngine.fromFixed(Math.abs(super.y)) + shiftY >> 4 << 4) + 8;
			data[37] = (((data[37] < 0) ? (-1) : 1)
					* AudioEngine.toFixed(Math.abs(data[37])));
			int frames = adjustForFacing(useLong ? 10 : 84);
			frames = sumLevelValues(frames);
			// The long variant always uses 3 frames, whatever the level tables give.
			if (useLong)
				frames = 3;
			velX = (data[36] - super.x) / frames;
			velY = (data[37] - super.y) / frames;
		}
		return found;
	}
	
	private void setNextState(int state) {
		setStatus(state);
		if (riding) {
			int requested = state;
			Character self = this;
			// The level switch is skipped only for state 258 requested while in mode 259 with
			// range at or below zero.
			if (super.mode != 259 || self.range > 0
					|| requested != 258) {
				switch (self.mode) {
				case 241: {
					int code = 8;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 242: {
					int code = 11;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 245: {
					int code = 10;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 257:
					GameScreen.playSound(15);
					enemyLimit = 0;
					leader.place(17, -1);
					break;
				case 260:
					GameScreen.stopSound(0);
					GameScreen.playSoundOpt(1, false);
					GameScreen.shakeScreen(5, 10);
					leader.place(34, 1);
					GameScreen.turnCounter = 8;
					aimValid = false;
					break;
				case 246: {
					int code = 13;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 243: {
					int code = 9;
					int flag = -1;
					leader.place(code, flag);
					break;
				}
				case 244: {
					int code = 12;
					int flag = -1;
					leader.place(code, flag);
					break;
				}
				case 254: {
					int code = 18;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 253: {
					GameScreen.playSound(15);
					focus = null;
					self.updateVelocity();
					self.moveBy(18, 1, false);
					break;
				}
				case 240:
					leader.place(0, -1);
					moveDirection = 0;
					moveStreak = 0;
					break;
				case 256:
				case 255:
					break;
				case 258: {
					GameScreen.dirty2 = true;
					GameScreen.clearDialog();
					GameScreen.playSound(8);
					GameScreen.playSoundOpt(1, false);
					GameScreen.shakeScreen(5, 10);
					leader.place(16, 1);
					int sx = self.x;
					int ty = self.y;
					int flag = 1;
					int py = ty;
					int px = sx;
					Character other = self;
					self.createUnit(px, py, 1, true);
					aimValid = false;
					break;
				}
				default:
					break;
				}
			}
		} else
			switch (super.mode) {
			case 1:
				GameScreen.dirty2 = true;
				clearAccumulators();
				super.extra = 0;
				moveBy(52, 1, false);
				GameScreen.stopSound(0);
				GameScreen.playSoundOpt(1, false);
				aimValid = false;
				autoPilot = false;
				break;
			case 130: {
				aimLock = -1;
				int id;
				switch (gridCells[0]) {
				case 1:
					id = 27;
					break;
				case 5:
					id = 106;
					break;
				default:
					id = 32;
				}
				int flag = 1;
				int id1 = id;
				Character other = this;
				moveBy(id1, flag, false);
				break;
			}
			case 131: {
				data[32] = 0;
				if (mode2 == 12) {
					AudioEngine.pulse(0, 1);
					AudioEngine.pulse(100, 300);
					AudioEngine.pulse(60, 180);
				} else if (mode2 == 9 || mode2 == 11) {
					steer(1792);
				} else {
					clearAccumulators();
				}
				int id2 = 37;
				if (gridCells != null) {
					switch (gridCells[0]) {
					case 1:
						id2 = 42;
						break;
					case 3:
						id2 = 47;
						break;
					}
				}
				int flag2 = 1;
				int id3 = id2;
				Character other2 = this;
				moveBy(id3, flag2, false);
				GameScreen.playSound(23);
				dropDelay = sumLevelValues(animator.animation());
				break;
			}
			case 133:
			case 134: {
				super.extra = data[18];
				lastTick = GameScreen.animTick;
				velY = 0;
				velX = 0;
				int xStart = 10;
				if (gridCells != null) {
					switch (gridCells[0]) {
					case 1:
						xStart = 13;
						break;
					case 3:
						xStart = 16;
						break;
					}
				}
				setPosAndFrame(xStart, -1);
				data[19] = 0;
				break;
			}
			case 138:
				super.extra = data[7];
				data[3] = 0;
				data[3] = 0;
				setPosAndFrame(90, 1);
				clearMoveFlags();
				break;
			case 139: {
				aimLock = -1;
				int id4 = 57;
				int flag3 = 1;
				int id5 = id4;
				Character other3 = this;
				moveBy(id5, flag3, false);
				GameScreen.playSound(13);
				break;
			}
			case 147: {
				focus = null;
				moveBy(62, 1, false);
				depthPinFlags |= 1;
				break;
			}
			case 148:
				clearAccumulators();
				break;
			case 152: {
				autoPilot = false;
				aimValid = false;
				GameScreen.autoPilotEnded = true;
				AudioEngine.clearKeyStates();
				aimLock = -1;
				int flag1 = 1;
				int id = 22;
				Character other1 = this;
				moveBy(id, flag1, false);
				break;
			}
			default:
				break;
			}
	}
	
	private boolean planMove(Character target) {
		boolean found = false;
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = data[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* AudioEngine.fromFixed(Math.abs(super.y)) >> 4);
		int currentTile = GameScreen.getTileType(tileX, tileY);
		int landingTile = -1;
		int nextX = tileX + stepX;
		int nextY = tileY + stepY;
		int distance = 0;
		int timeValue = remainingTime;
		int delayValue = -1800;
		if (target != null) {
			if (target.data[2] == 9) {
				distance = target.data[7] >> 1;
				timeValue = altRemainingTime;
				// The pause grows by 8 per tile. A distance of 4 gives -300 + 32 = -268.
				delayValue = -300 + (distance << 3);
				found = true;
			}
		} else if (GameScreen.hasTileBit(nextX, nextY, -2147418112)) {
			// The scan starts two tiles past the next one, so distance = step + 1 counts from the
			// current tile. Step 2 checks tileX + 3 * stepX and gives a distance of 3. When
			// nothing qualifies, the jump is capped at 6 tiles.
			for (int step = 2; step <= 6; step++) {
				int checkX = nextX + stepX * step;
				int checkY = nextY + stepY * step;
				if (isWalkable(GameScreen.getTileType(checkX, checkY))
						&& !GameScreen.hasTileBit(checkX, checkY, -2147418112)) {
					distance = step + 1;
					break;
				}
			}
			if (distance == 0)
				distance = 6;
			landingTile = GameScreen.getTileType(
					(((super.x < 0) ? (-1) : 1)
							* AudioEngine.fromFixed(Math.abs(super.x)) >> 4)
							+ distance * stepX,
					(((super.y < 0) ? (-1) : 1)
							* AudioEngine.fromFixed(Math.abs(super.y)) >> 4)
							+ distance * stepY);
			found = true;
		}
		// landingTile stays -1 on the target branch, so this check can only reject the gap-jump
		// branch (or a negative current tile).
		if (currentTile < landingTile)
			found = false;
		if (found) {
			// This moves by whole 16-pixel tiles from the exact position and does not snap to a
			// tile centre like the other planners.
			data[36] = super.x
					+ stepX * distance * (1 * AudioEngine.toFixed(Math.abs(16)));
			data[37] = super.y
					+ stepY * distance * (1 * AudioEngine.toFixed(Math.abs(16)));
			// count the frames until the jump arc comes back down
			int frames = 0;
			int height = 0;
			int rise = remainingTime;
			// Counts the frames of a jump arc. Height climbs by rise each frame and rise drops by
			// 1800, and the loop ends once rise is not positive and height is below zero. With
			// remainingTime 3600 the heights run 3600, 5400, 5400, 3600, 0, -5400, so frames is 6.
			// Height starts at 0, so the loop runs at least once and frames is never 0.
			while (rise > 0 || height >= 0) {
				height += rise;
				rise -= 1800;
				frames++;
			}
			velX = (data[36] - super.x) / frames;
			velY = (data[37] - super.y) / frames;
			// The two delays change only when a move is planned. A failed plan leaves the previous
			// values.
			fleeDelay = delayValue;
			velZ = timeValue;
			return found;
		}
		return found;
	}
	
	private void clearMoveFlags() {
		data[19] = 0;
		data[20] = -1;
		if (super.mode != 138)
			fallbackTarget = null;
	}
	
	static void resetCellTables() {
		// Neither table is allocated anywhere else: two rows (one per save slot) of 12 cells,
		// each cell an 8-int record.
		if (cellFlags == null) {
			cellFlags = new boolean[2][12];
			animFrames = new int[2][12][8];
		}
		for (int i = 0; i < cellFlags.length; i++)
			resetCell(i);
	}
	
	private static void resetCell(int row) {
		for (int col = 0; col < cellFlags[row].length; col++) {
			cellFlags[row][col] = false;
			animFrames[row][col][0] = -1;
		}
		// Slot 6 is forced true after the clear, so every row needs at least 7 columns.
		cellFlags[row][6] = true;
	}
	
	private int maxCellCost(int cost) {
		int best = 0;
		// Only slots 0 to 5 are charged, so the colBuf redirect for slot 6 is not reached from
		// here.
		for (int index = 0; index < 6; index++)
			best = Math.max(best, updateCellCost(cost, index));
		return best;
	}
	
	private int updateCellCost(int cost, int index) {
		int[] cell;
		// A zero cost changes nothing.
		if (cost == 0)
			return cost;
		int primaryCap = rowTable[index][4];
		int secondaryCap = rowTable[index][3];
		(cell = animFrames[data[34]][index])[7] = Math
				.min(primaryCap, cell[7] + cost);
		if (colBuf != null && index == 6)
			cell = colBuf;
		if (cell != null) {
			cell[2] = Math.min(primaryCap, cell[2] + cost);
			cell[1] = Math.min(secondaryCap, cell[1] + cost);
			cell[3] = 0;
			cell[4] = 0;
		}
		// This returns the requested cost, not the amount actually applied after capping. A
		// negative cost is still applied but leaves maxCellCost at 0.
		return cost;
	}
	
	private boolean isNotReverse(int dir) {
		// (dir + 4) % 8 is the opposite heading on an 8-way ring. A difference of 0, 1 or 7 (7
		// wraps 0 and 7) counts as reversing. For dir 2, headings 5, 6 and 7 give false and
		// heading 4 gives true. This assumes extra is in 0..7.
		if (Math.abs((dir + 4) % 8 - super.extra) > 1
				&& Math.abs((dir + 4) % 8 - super.extra) != 7)
			return true;
		return false;
	}
	
	private void findFreeDirection() {
		if (gridCells == null)
			return;
		int offset = 0;
		// Tries the other five directions in order, wrapping modulo 6 and never the current one.
		// If none is ready, the selection is left unchanged.
		while (++offset < 6) {
			int candidate = ((gridCells[0] + offset) % 6);
			if (cellReady[candidate]) {
				selectDirection(candidate);
				GameScreen.playSound(19);
				break;
			}
		}
	}
	
	final void selectDirection(int dir) {
		// Slot 6 is the extra column that resetCell forces on and is never selectable here.
		if (dir == -1 || dir == 6)
			return;
		int state = data[34];
		// resetCell writes -1 into slot 0, so every entry is rebuilt the first time it is selected
		// after a reset.
		if (animFrames[state][dir][0] != dir)
			animFrames[state][dir] = newStatArray(dir, state);
		gridCells = animFrames[state][dir];
	}

	private Character carrier;

	private static boolean chasing;

	private static int waveIndex;
	private static int bossHealth;
	private static int chargeTimer;

	static int targetX,targetY;
	private static int mapWidth;
	private static int mapHeight;
	private static int cellWidth;
	private static int cellHeight;
	private static int searchOriginX, searchOriginY;
	private static int openMark, closedMark; 
	private static short[] costTable;
	private static short[] nodeX;
	private static short[] parentTable;
	private static short[] heapTable;
	private static short[] heapCost;
	private static short[]stepTable;
	private static short[] heuristicCost;
	private static int openCount; 
	private static int parentOffset;
	private static int costOffset;
	private static int directionOffset;
	private static int waitTicks;
	private static int waitCounter;

	private int[] homePoint = null;

	private Character homePiece;
	private Animator aimPath;	
	private byte[] frameData2 = new byte[4];
	private int cycleIndex = 0;
	private int frameIndex = 0;

	private int []cachedPath = null;
	public int[] aimTarget = null;
	static int minSpeed;

	private static Character activeInstance;
	private static boolean aggro;

	private Actor[] hitA;

	final void follow(int x, int y, int frame)
	{
		// A negative coordinate keeps the actor's current value on that axis.
		targetX = (x<0)?this.x:x;
		targetY = (y<0)?this.y:y;
		
		int diffX = targetX-this.x, diffY = targetY-this.y;
		int angle = AudioEngine.angleTo(diffX, diffY);
		int speed = (diffY < 0)? waveIndex:bossHealth;

		extra = frame;
		velX = GameScreen.scaleByWidth(speed,angle);
		velY = GameScreen.scaleByHeight(speed,angle);

		// With no horizontal difference, the flip bit in drawFlags is left unchanged. Moving
		// left-up or right-down clears it, and left-down or right-up sets it.
		if (diffX == 0)
			place((diffY < 0)?93:94,-1);        
		else if(diffX<0)
		{
			if (diffY < 0)
			{
				place(95,-1);
				super.flags&=~1;               
			}
			else 
			{
				place(96,-1);
				super.flags|= 1;       
			} 
		}
		else 
		{
			if (diffY < 0)
			{
				place(95,-1); 
				super.flags|= 1;
			}
			else 
			{
				place(96,-1);
				super.flags&=~1;    
			} 
		} 
		mode = 150;
		data[3] = 0;

	}

	private boolean arrivedAt()
	{
		data[3] = 0;

	// Clamps any overshoot back to the target, because velocity steps rarely land on it exactly.
	// An axis with zero velocity is never clamped.
	if ((velX > 0 && x > targetX) || (velX < 0 && x < targetX))
			setX(targetX);

   if ((velY > 0 && y > targetY) || (velY < 0 && y < targetY))
			setY(targetY);
		
	if(x == targetX && y == targetY)
	   return true;
		
		return false;
	}

	private void updateAirborne()
	{
		data[6] = 0;

	if(checkInput(77))
	{
	   if (isAnimationDone())
			setNextState(148);
	}

	else if (checkInput(62))
	{    
		if (isAnimationDone())
			moveBy(67,-1,false);            
	}

	else if (super.z <= 0  && velZ < 0)
	{
		super.z = 0;
		moveTo(super.data[36], super.data[37]);                
		moveBy(77,1,false);
	}
	else
	{

		setX(super.x+velX);
		setY(super.y+velY);
		setZ(super.z+velZ);
		
		// velZ acts as vertical speed and loses 1800 each tick. Action 72 fires only on
		// the tick it passes from positive to zero or below.
		if(velZ > 0)
			if(velZ - 1800 <= 0)
				moveBy(72,1,false);

		velZ -= 1800;
	}

		// Converts z using its magnitude and reapplies the sign, so negative heights convert the
		// same way as positive ones.
		ammo = -((super.z >=0?1:-1)*AudioEngine.fromFixed(Math.abs(super.z)));
	}

	void stopMoving()
	{    
		clearFlag(0);
		decideNextState();
	}

	private void returnToHome()
	{
		super.data[6] = 0;

		if((super.x == super.data[36])&&(super.y == super.data[37]))
		{         
			if(isAnimationDone())
			{
				notifyNearby(this,99999,15);
				decideNextState();
			}

		}else
		{
			// Steps by velocity while more than one step would remain; otherwise it snaps onto the
			// home point. Zero velocity snaps at once.
			if( velX !=0&&Math.abs(velX) < Math.abs(super.x+velX         -super.data[36]))
				setX(super.x+velX);
			else
				setX(super.data[36]);
			
		 if( velY !=0&&Math.abs(velY) < Math.abs(super.y+velY         -super.data[37]))
			setY(super.y+velY);
		 else
			setY(super.data[37]);

		}
		super.data[10] = 5;     
	}

	private void updateState()
	{
		super.data[9]++;
		
		if(super.data[6] != 2)
			decideNextState();
		else 
		{	
			super.data[6] = 0;	 
			setSpeed(baseSpeed);

			// data[9] restarts from 0 whenever the followed value in data[7] changes.
			if (super.data[7]!=super.extra) 
			{
				super.extra = super.data[7];
				super.data[9] = 0;
			}
			moveBy(5,-1,false);   

			if (GameScreen.optionFlagC)
				return;

			if (planMove(null))
			{
				setNextState(147);
				return;
			}
			if(refreshState(true))
			{
				super.data[6] = 22;
				return;  
			}

		if(chasing && (super.data[9] > 1)&& checkPathDone())
			setNextState(133);
		} 
	}

	private void updateCharging()
	{
		super.data[6] = 13;            

		if(chargeTimer >=0)
		{
			placeFacing(87,-1);
			clearAccumulators();
		}           
    
	if(chargeTimer  != -1)
	{	    
		// Ticks with no key event and no fire press leave the counter as it is. Any other key
		// resets it to 0.
		if(AudioEngine.lastKey() != -1||Input.isHeld(Layout.FIRE))
			if (AudioEngine.isKeyDown(11) || AudioEngine.isKeyDown(5) || Input.isHeld(Layout.FIRE))
				chargeTimer++;   
			else
				chargeTimer = 0;	    
		// Needs six consecutive qualifying ticks. Setting -1 ends counting, and the later branches
		// then chain action 88 to 89 to the next state.
		if(chargeTimer > 5)
				{
				alarmed = false;
			chargeTimer = -1;
				placeFacing(88,1);
				return;
		}
	} 
	else if(getState() == 88 && isAnimationDone())
	{
				placeFacing(89,1);
				return;
	}
	else if(getState() == 89 && isAnimationDone())           
	    decideNextState();	
	}

	private void updateFollowing()
    {
		super.data[6] = 0;
		
			if((super.x == super.data[36])&&(super.y == super.data[37]))
		{          
			if(checkPressed(90,3) && isAnimationDone())
			{
				
				setPosAndFrame(103,1);
			super.depth = fallbackTarget.depth+1;
			}           
			else if(checkPressed(103,3) && isAnimationDone())
			{
				super.data[3] = 1;
				notifyNearby(this,99999,15);
				clearTarget();
			}              
		}               
		 else
		{  	  
			 if( velX != 0&&Math.abs(velX) < Math.abs(super.x+velX      -super.data[36]))
				setX(super.x+velX);
			 else
				setX(super.data[36]);
		
		   if( velY !=0&&Math.abs(velY) < Math.abs(super.y+velY       -super.data[37]))
			setY(super.y+velY);
			else
				setY(super.data[37]);
			
		}  	

	}

	private static boolean isOpposite(int dir1,int dir2)
	{
	// Only even directions are handled. The result is true only when one direction is 0 or 4 and
	// the other is 2 or 6; odd dir1 always gives false.
	boolean opposite = false;
	
	 switch(dir1)
				{
					case 0: case 4:
						opposite = (dir2 == 2 || dir2 == 6);
						break;

		  case 2: case 6:
			opposite = (dir2 == 0 || dir2 == 4);
						break;

				}
		return opposite;
	}

	private void updateTracking()
	{
	 if(GameScreen.isDialogShown() == false)
	 {
				velX = GameScreen.offx;
				velY = GameScreen.offy;
	 }
	 else
	 {
		decideNextState();
	 }

		super.data[10] = 5; 
	}

	final boolean isActiveState()
	{
		boolean isActive = false;

	switch (super.mode)
	{	
			case 128:case 129:case 130:case 133:
	case 134:case 139: 
		isActive = true;
		break;
	default:
		break;
	}

		return isActive;
	}

	private boolean canTrigger()
	{
		if(!dead2)
		return false;

		if(super.mode != 129)
			return false;

		if(!moveClear)
			return false;  
		// data[41] and data[42] are converted with their sign kept and then shifted right by 4 to
		// get tile coordinates.
		if(!GameScreen.isTileBlocked((super.data[41]<0?-1:1)*AudioEngine.fromFixed(Math.abs(super.data[41]))>>4,
				((super.data[42]<0?-1:1)*AudioEngine.fromFixed(Math.abs(super.data[42]))>>4), 128))
			return false;	   
		// Even when every other check passes, this fires only on ticks where data[9] is a multiple
		// of 3.
		if(data[9] %3 ==0)
			return true;

	return false;
	}

	final void makeCurrent()
	{
	// The early return keeps the current sprite from deactivating itself.
	if (GameScreen.playerSprite == this)
		return;

	if (GameScreen.playerSprite != null)
		GameScreen.playerSprite.active = false;

	active = true;
	GameScreen.playerSprite = this;
	GameScreen.focusSprite = this;
	GameScreen.coinCount = super.id;

	int Id = super.data[34];
	cellReady = cellFlags[Id];
	kills = (Id == 1)?67:2;
	}
                 
	private static void notifyNearby(Character other,int frameRange,int typeFilter)
	{
	// Filter 10 tests against getBounds; every other filter uses canAct.
	int[] bounds = (typeFilter == 10)?other.getBounds():other.collisionBox;
	Character piece;
	for (int i = 0; i < Actor.visibleCount; i++) 
	{	

		if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]]) == false)
			continue;

			// Every valid visible actor must be a Character, or this cast throws.
			piece = (Character)Actor.actors[Actor.visibleList[i]];
			if (piece == other)
				continue;

			if (piece.canMove(0) == false)
				continue;

			if (isVehicleType(piece.type) && piece.hasTargetLink())
				continue;

	  if (!AudioEngine.intersects(bounds, piece.bounds))
				continue;

		 piece.handleHit(other,frameRange,typeFilter);
	}
	}  

	 private static final void setTile(int x,int y,short value,int[] gridData, int offset)
    {
    	// The grid is addressed relative to the search origin with a row stride of 30. With origin
    	// (10,5), tile (12,7) maps to offset + 2 + 2*30 = offset + 62.
    	gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30] = (int)value;
    }
    
    private static final short getTile(int x,int y,int[]gridData, int offset)
    {
    	return (short)gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30];
    }
    
    private static final void setTileByte(int x,int y,byte value,int[]gridData,int offset)
    {
    	gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30] = value;
    }
    
    private static final byte getTileByte(int x,int y,int[]gridData,int offset)
    {
    	return (byte)gridData[offset+(x-searchOriginX)+(y-searchOriginY)*30];
    }
    
	public static void initialize(int searchWidth,int searchHeight,int cellSize,int searchRange)
	{
		mapWidth = searchWidth;
	mapHeight = searchHeight;
	cellWidth = 16;
	cellHeight = 16;

	costTable = new short[202];
	nodeX = new short[202];
	nodeY = new short[202];
	heapCost = new short[202];
	heuristicCost = new short[202];
	
	// With a buffer length of 3600, each part is 900, giving parentOffset 900, costOffset 1800 and
	// directionOffset 2700.
	int arrayPartCount = ((gridData=Sprite.pathBuffer).length)/4;
		
		parentTable = new short[202];
		heapTable = new short[202];
		stepTable = new short[202];
		keyBuffer = null;
		openCount = 0;

		// the shared grid buffer is split into four equal parts
		directionOffset = (costOffset = (parentOffset = arrayPartCount + 0) + arrayPartCount) + arrayPartCount;
		initTable();
	}
                                           
	private static void initTable()
	{
	int arrayPartCount = gridData.length/4;
	    for(int i=0;i<arrayPartCount;i++)
	{
	    // Every direction cell starts at -128, which differs from both openMark (-126) and
	    // closedMark (-127), so no cell begins marked.
	    gridData[directionOffset+i] = -128;
	}
		openMark = -128+2;
		closedMark = openMark-1;
	}

	public static void releaseBuffers()
	{
	costTable = null;
		keyBuffer = null;
		nodeX = null;
		nodeY = null;
		parentTable = null;
		heapTable = null;
		heapCost = null;
		stepTable = null;
		heuristicCost = null;
	}
	
	 /**
	  * Sifts up a 1-based binary heap ordered by heapCost, with the parent of index i at i/2. A
	  * child whose cost equals its parent's still swaps upward.
	  */
	 private static void heapifyUp(int childIdx,short[] heap,short[] heapCost)
    {
    	do
    	{   		
    		if (childIdx == 1 || heapCost[heap[childIdx]]>heapCost[heap[childIdx/2]])
	    		break;
	    	
	    	short parent = heap[childIdx/2];
	    	heap[childIdx/2] = heap[childIdx];
	    	heap[childIdx] = parent;
	    	childIdx/=2;
    	}
    	while (true);
    }
	
	private static boolean isWalkable(int x,int y)
	{
		return GameScreen.isTileFree(GameScreen.collisionBits, x, y);
	}
    
     private static short tileCost(int fromX, int fromY, int toX, int toY) 
    {	
    	// Diagonal steps cost 14 and straight steps cost 10, about 10 times the square root of 2
    	// against 10.
    	int cost = ((Math.abs(fromX-toX) == 1 &&
    			Math.abs(fromY-toY) == 1)?14:10);
    	
    	Actor p;
    	
    	// The from-tile gets an extra waitCounter of cost when it lies within waitTicks of the
    	// player's tile, found by dividing the fixed-point position by 16.
    	if((p = GameScreen.playerSprite) != null && waitCounter != 0 && GameScreen.isWithin(AudioEngine.fromFixed(p.x)/16,
    			AudioEngine.fromFixed(p.y)/16,fromX,fromY,waitTicks))
            cost += waitCounter;
       
    	return (short)(getTile(toX,toY,gridData,costOffset) +cost);

    }
    
    private static int getPointX(int[]points,int index)
    {
    	// Points are interleaved x,y pairs. An index greater than half the length gives -1.
    	if(index <= (points.length/2))
    		return points[index<<1];

    	return -1;   	
    }

    private static int getPointY(int[]points,int index)
    {
    if(index <= (points.length/2))
    		return points[(index<<1)+1];

    	return -1;       	
    }

	// Advances along the point list by one frame's distance; returns 1 at the end, 0 otherwise, -1 if invalid
	 private static int findSegment(int[] sourceA,int sourceB,int[] aimPath,int[] startPos)
    {
    	// Distance covered this frame is 768/1024 of frameTime times speedScale; with frameTime 20
    	// and speedScale 1 that is 15360 >> 10 = 15.
    	int distance = (768*GameScreen.refreshState*AudioEngine.frameDelta)>>10;

    	if (sourceA == null)
    		return -1;
    	
	    int size = sourceA.length/2;    
	    // aimPath holds the segment index in [0] and the distance already covered in that segment
	    // in [1]. [3],[4] are the start used when the index is -1, and [5],[6] are the end used
	    // for the last segment.
	    int start = aimPath[0];
	    int dist = aimPath[1];
	    
	    if (start >= size)
	    	return -1;
	    
	    int[] fromPos = GameScreen.newPoint();
	    int[] toPos = GameScreen.newPoint();
	    int[] direction = GameScreen.newPoint();
	    int[] displacement = GameScreen.newPoint();
	    
	    aimPath[2]++;	    
	    int chordLength;
  
	     do
	    {
	    	if (start == -1)
	    	{
	    		fromPos[0] = aimPath[3];
	    		fromPos[1] = aimPath[4];
	    	}
	    	else
	    	{
	    	    // List points are shifted into 4096-unit fixed point plus half a unit, so point 3
	    	    // becomes 3*4096 + 2048 = 14336.
	    	    fromPos[0] = (getPointX(sourceA,start)<<12) + 2048;	 
	        	fromPos[1] = (getPointY(sourceA,start)<<12) + 2048;	
	    	}  
	    	
	    	if (start == size-1)
	    	{
	    		toPos[0] = aimPath[5];
	    		toPos[1] = aimPath[6];
	    	}
	    	else
	    	{
	    		toPos[0] = (getPointX(sourceA,start+1)<<12) + 2048;
	        	toPos[1] = (getPointY(sourceA,start+1)<<12) + 2048;
	    	}
	    	
	    	GameScreen.subtractInto(toPos,fromPos,direction);

	    	chordLength = GameScreen.lengthOf(direction);
   
	    	// Stops on the first segment whose remaining length can absorb this frame's distance.
	    	// Otherwise the rest of that segment is used up and the leftover carries into the next
	    	// one.
	    	if (distance+dist <= chordLength)
	    		break;
	    	
	    	// Running past the last segment snaps to the end point in aimPath[5],[6] and reports
	    	// arrival with 1.
	    	if (++start == size)
	    	{
	    		startPos[0] = aimPath[5];
	    	    startPos[1] = aimPath[6];
	    	    return 1;
	    	}
	    	
	    	distance -= (chordLength-dist);
	    	dist = 0;
	    }
	    while (true);
	    
	    // Scales the segment direction by the fraction covered. A direction of (8192,0) with 2048
	    // covered gives a displacement of (2048,0).
	    displacement[0] = (direction[0]*(distance+dist))/chordLength;
	    displacement[1] = (direction[1]*(distance+dist))/chordLength;

	    // Progress is stored as the measured length of the displacement, so the next call resumes
	    // from this point.
	    aimPath[1] = GameScreen.lengthOf(displacement);
	    aimPath[0] = start;
    
	    GameScreen.addInto(fromPos,displacement,startPos);

	    return 0;
    }

	final void initType()
	{
	if(super.type == 18||super.type == 22)
		{		
			releaseBuffers2();     	

			cachedPath = new int[7];
			stateFlags|= 2;

			if(super.data[5] > 0)
				homePiece = (Character)Actor.findById(super.data[5]); 		

			for(int i =0;i<actionQueue.length;i++)
				actionQueue[i] = -1;

			if(homePiece == null)
			{
				actionQueue[0] = -1;
				actionQueue[1] = -1;
				actionQueue[2] = -1;
				actionQueue[3] = -1;  
			}
			else
			{
				actionQueue[0] = (short)(homePiece.data[1]);
				actionQueue[1] = (short)(homePiece.data[2]);
				actionQueue[2] = (short)(homePiece.data[3]);        
				actionQueue[3] = (short)(homePiece.data[4]);   
			}

			if(homePiece != null)
			{
	    	cycleIndex = 0;
				animating = true;
				loadFrames(actionQueue[cycleIndex]);

				snapToActor(actionQueue[cycleIndex]);

				setFrame(frameIndex);
			}

	    if (this.hasFlag(64) || (frameData2 != null && frameData2[0]/8  == 6))
	    {
		    	setMode(6);
				ambushing = true;
	    }

			else     
			setMode(1); 

		}
		else if(super.type == 6)
		{
			releaseBuffers2();

			if( data[1] != -1)
	   			 attributes = newStatArray( data[1], -1);

			if(hasFlag(8))
				pathB = newStatArray(6, -1);
			else
				pathB = null;

			// With flag 8, pathA and pathB are the same array, so writes through one are seen
			// through the other.
			pathA = (hasFlag(8))?pathB:attributes;

			cachedPath = new int[7];
			stateFlags|= 2;

			if(data[5] > 0)
				homePiece = (Character)Actor.findById(data[5]); 
	    
			if(aimTarget == null)
				aimTarget = new int[2];
       
				for(int i = 0;i<actionQueue.length;i++)
					actionQueue[i] = -1;
	       	
	        if(homePiece == null)
			{
				actionQueue[0] = -1;
				actionQueue[1] = -1;
				actionQueue[2] = -1;
				actionQueue[3] = -1;          	
			}
			else
			{
				actionQueue[0] = (short)(homePiece.data[1]);
				actionQueue[1] = (short)(homePiece.data[2]);
				actionQueue[2] = (short)(homePiece.data[3]);        
				actionQueue[3] = (short)(homePiece.data[4]); 
			}
	        
			if(data[4] == 0)	
				fallbackTarget  = null;
			else
				fallbackTarget  = (Character)Actor.findById(data[4]); 
			  
		    if(fallbackTarget != null)
		    {
		     setFlag(4);
		     homePoint = new int[2];
		    }
		    
		    if(homePiece != null)
			{
		    	cycleIndex = 0;
				animating = true;
				loadFrames(actionQueue[cycleIndex]);

				snapToActor(actionQueue[cycleIndex]);
				
				setFrame(frameIndex);
			}
		
			// frameData2[0] values 48 to 55 divide to 6.
			if(frameData2!=null&&frameData2[0]/8 == 6)
				setMode(6);     
			else
				setMode(1);     
		}
		hasBeenActivated = true;
	}

    private int lastState;
    public static boolean trackedOnTop;
    private int aimMode;
    private int lastTick = 0;
    private int chaseTimer = 0;
    private Character animPiece = null;
    private int lastMoveTime = 0;
    private int blockedCount = 0;
    /**
     * Shared by every unit. It is set to 100 when a unit finishes mode 5 or turns toward goalPath,
     * and several mode switches require it above 50.
     */
    private static int cooldown;
    private Character guardTarget = null;
    public Character target = null;
    private Character attackTarget = null;
    private int rallyTicks = 0;
    private int aggression3;
    private static Character commander;
    private int lastDir = -1;
    private int lastRetargetTime = 0;
    /**
     * Shared latch for the target broadcast in type 6. While it is true, no other unit broadcasts.
     */
    private static boolean groupAmbush;
    private int hitCount;
    private int aimState = -1;
    private static int angleSeed;
    private int[] altPath = null;
    public int[] chaseStep = null;
    private int[] lastTargetPos = null;
    private static int priorityTargetTurn;
    static int difficulty;
    // Placeholder (nothing writes it): above 0, so the type 36 fight and the boss world's bonus
    // stage are not ended on their first tick.
    static int bonusTimer = 1;
    static int bossHurtCooldown;
    static int countZ;
    static boolean countdownActive;
    private int thinkTimer;
    public static int attackMode;
    public static boolean bossSpawned;
    private Actor[] hitList;
    // Nothing gives this a value (the static initialiser was lost); type 42 walks at it (its
    // mode 1, GameScreen command 168). Placeholder: the player's baseSpeed, so it can leave the view.
    public static int walkSpeed = 1280;

    // Per-frame AI update for unit types 6, 18 and 22.
    private void updateState2() {
        // cooldown is static and shared by every Character. While it is zero or below, each unit
        // drops facing at the start of its update and, unless it still has an attackTarget,
        // forgets its target.
        if (cooldown <= 0) {
            holdFire = false;
            if (attackTarget == null) {
                this.target = null;
            }
        }
        // Only types 6, 18 and 22 do anything here. Other types return unchanged.
        switch (super.type) {
            case 6:
                {
                    // A firing request is handled alone this frame and then cleared. With range
                    // left, the unit switches to mode 5 unless it is in mode 15. At range 0 or
                    // below, it plays an offset chosen by aimStateMode and switches to mode 7.
                    // dropDelay is taken from the new frame's level values.
                    Character self = this;
                    if (actionPending) {
                        Character ch1 = self;
                        if (self.companion != null) {
                            ch1.rallyTicks++;
                        }
                        if (ch1.range > 0) {
                            if (ch1.mode != 15) {
                                ch1.clearAccumulators();
                                ch1.setMode(5);
                                ch1.dropDelay = ch1.sumLevelValues(ch1.animator.animation());
                            }
                        } else {
                            ch1.clearAccumulators();
                            switch (ch1.mode2) {
                                case 0:
                                    ch1.moveByOffset(61, 1);
                                    break;
                                case 1:
                                    ch1.clearCounter(5120);
                                    ch1.moveByOffset(AudioEngine.random(0, 100) < 50 ? 139 : 152, 1);
                                    break;
                                case 2:
                                    ch1.clearCounter(5120);
                                    ch1.moveByOffset(91, 1);
                                    break;
                                case 8:
                                    ch1.moveByOffset(71, 1);
                                    break;
                                case 10:
                                    ch1.moveByOffset(166, 1);
                                    break;
                                case 13:
                                    ch1.clearCounter(5120);
                                    ch1.moveByOffset(147, 1);
                                    break;
                                default:
                                    ch1.moveByOffset(56, 1);
                                    break;
                            }
                            ch1.setMode(7);
                            ch1.dropDelay = ch1.sumLevelValues(ch1.animator.animation());
                        }
                        self.actionPending = false;
                        return;
                    }
                    // Only active type 6 units run the state machine. Inactive ones leave
                    // thinkTimer unchanged too.
                    if (self.active) {
                        Character ch1 = self;
                        switch (self.mode) {
                            case 1:
                                {
                                    Character ch2 = ch1;
                                    // When targeting, the checks run in order: frozen gives mode
                                    // 16, hasTarget gives 14, reachable gives 22. If none applies,
                                    // control falls through to the near-target attack and
                                    // updateAnimation.
                                    if (ch1.findTarget()) {
                                        ch2.target = ch2.attackTarget;
                                        int flag = 1;
                                        if (ch2.isFrozen()) {
                                            ch2.setMode(16);
                                        } else if (ch2.hasFallbackTarget()) {
                                            ch2.setMode(14);
                                        } else if (ch2.isValidTarget(ch2.target)) {
                                            ch2.setMode(22);
                                        } else {
                                            flag = 0;
                                        }
                                        if (flag != 0) {
                                            break;
                                        }
                                    }
                                    if (ch2.isNearTarget() && ch2.tryAttackTarget()) {
                                        break;
                                    }
                                    ch2.updateAnimation();
                                    break;
                                }
                            case 2:
                                {
                                    Character ch2 = ch1;
                                    switch (ch1.aimMode) {
                                        case 0:
                                        case 1:
                                            {
                                                if (ch2.findTarget()) {
                                                    ch2.target = ch2.attackTarget;
                                                    Character ch3 = ch2;
                                                    // While the aim piece is active and its path is
                                                    // neither in state 3 nor finished, this unit only
                                                    // stamps blockedCount with the current tick and
                                                    // waits.
                                                    if (ch2.aimPiece != null && ch3.aimPiece.active && ch3.aimPath.animation() != 3
                                                            && !ch3.aimPath.isFinished()) {
                                                        ch3.blockedCount = GameScreen.animTick;
                                                        break;
                                                    }
                                                    int flag = 1;
                                                    Character ch4 = ch3;
                                                    // ambushing is static, so only the first unit to
                                                    // reach this point while it is false alerts the
                                                    // others. Later units skip the broadcast for as long
                                                    // as it stays set. Alerted units are visible
                                                    // Characters of a matching piece type with a
                                                    // different target. isOwnOrAlive is tested on this
                                                    // unit, not on the one being alerted.
                                                    if (isCollidable(ch3.target) && !groupAmbush) {
                                                        groupAmbush = true;
                                                        for (int idx = 0; idx < Actor.visibleCount; idx++) {
                                                            Character ch5;
                                                            if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[idx]])
                                                                    && (ch5 = (Character) Actor.actors[Actor.visibleList[idx]]) != null
                                                                    && ch5 != ch4 && ch5.active && ch5.target != ch4.target
                                                                    && ch4.isPieceType(ch5.type) && ch4.isOwnOrAlive()) {
                                                                // Flags are checked in the order 2, 1, 16, so a unit
                                                                // with flag 2 always takes the mode 12 path. It is
                                                                // sent to this unit's position, not to the target.
                                                                if (ch5.hasFlag(2)) {
                                                                    ch5.aimTarget = new int[]{ch4.x, ch4.y};
                                                                    ch5.setMode(12);
                                                                } else if (ch5.hasFlag(1)) {
                                                                    ch5.target = ch4.target;
                                                                    ch5.setMode(!isCollidable(ch5.target) ? 11 : 4);
                                                                } else if (ch5.hasFlag(16)) {
                                                                    ch5.setMode(2);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // aimMode is recomputed every targeting frame from
                                                    // canAttackDest(9011): 1 when it holds, 0 otherwise.
                                                    ch3.aimMode = ch3.canAttackDest(9011) ? 1 : 0;
                                                    if (ch3.aimMode == 0) {
                                                        if (ch3.hasFlag(8)) {
                                                            // With flag 8, moveByOffset(20, 1) repeats at most
                                                            // once per 60 ticks, stamped in lastMoveTime.
                                                            // Between repeats the unit only runs updateCombat
                                                            // while isAimingAt(3).
                                                            if (GameScreen.hasElapsed(ch3.lastMoveTime, 60)) {
                                                                ch3.updateAim(3);
                                                                ch3.moveByOffset(20, 1);
                                                                ch3.lastMoveTime = GameScreen.animTick;
                                                                break;
                                                            }
                                                            if (ch3.isAimingAt(3)) {
                                                                ch3.updateCombat();
                                                            }
                                                            break;
                                                        }
                                                        if (ch3.isValidTarget(ch3.target)) {
                                                            if (ch3.thinkTimer < 30) {
                                                                ch3.updateCombat();
                                                            } else if (ch3.hasFallbackTarget()) {
                                                                ch3.setMode(14);
                                                            } else {
                                                                ch3.moveByOffset(0, 1);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (ch3.aimMode == 1) {
                                                        Character ch5 = ch3;
                                                        // A new offset 81 starts only when input 20 is
                                                        // inactive or done and 81 is not yet running. The
                                                        // unit first turns toward the target and
                                                        // lastInputDir is reset to -1. The hit of 20 lands
                                                        // only when refreshTargetTimer fires and the own
                                                        // bounds overlap the target's.
                                                        if (!ch3.checkInput(20) || ch5.isAnimationDone()) {
                                                            if (!ch5.checkInput(81)) {
                                                                ch5.extra = (byte) GameScreen.directionTo(ch5.target.x,
                                                                        ch5.target.y, ch5.x, ch5.y);
                                                                ch5.moveByOffset(81, 1);
                                                                ch5.aimLock = -1;
                                                            } else if (ch5.refreshTargetTimer()) {
                                                                bossPriority(ch5);
                                                                if (AudioEngine.intersects(ch5.getBounds(), ch5.target.getBounds())) {
                                                                    ch5.target.handleHit(ch5, 20, 0);
                                                                }
                                                            } else if (ch5.isAnimationDone()) {
                                                                ch5.setCombatPhase(3);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Not targeting. Any stateVars[8] below 10000 other
                                                // than -1, negatives included, sends the unit back
                                                // to mode 1.
                                                Character ch3 = ch2;
                                                if (ch2.data[8] != -1 && ch3.data[8] < 10000) {
                                                    ch3.setMode(1);
                                                    break;
                                                }
                                                if (isCollidable(ch3.target)) {
                                                    ch3.extra = (byte) GameScreen.directionOf(new int[]{ch3.target.x,
                                                            ch3.target.y}, new int[]{ch3.x, ch3.y});
                                                }
                                                // Flag 1 goes to mode 11 when the target is gone and
                                                // mode 4 when it is still active, but only while the
                                                // shared cooldown is above 50. Flag 2, then
                                                // hasTarget, store the current position in aimTarget
                                                // for mode 12. Otherwise the unit goes to mode 10
                                                // with a 100-tick chase timer.
                                                if (ch3.hasFlag(1) && cooldown > 50) {
                                                    ch3.setMode(!isCollidable(ch3.target) ? 11 : 4);
                                                    break;
                                                }
                                                if (ch3.hasFlag(2)) {
                                                    // Reuses an existing aimTarget array. The hasTarget
                                                    // branch below always allocates a new one.
                                                    if (ch3.aimTarget == null) {
                                                        ch3.aimTarget = new int[]{ch3.x, ch3.y};
                                                    } else {
                                                        ch3.aimTarget[0] = ch3.x;
                                                        ch3.aimTarget[1] = ch3.y;
                                                    }
                                                    ch3.setMode(12);
                                                    break;
                                                }
                                                if (ch3.hasFallbackTarget()) {
                                                    ch3.aimTarget = new int[]{ch3.x, ch3.y};
                                                    ch3.setMode(12);
                                                    break;
                                                }
                                                ch3.setMode(10);
                                                ch3.chaseTimer = 100;
                                                break;
                                            }
                                        case 2:
                                            ch2.updateDefend();
                                            break;
                                        case 3:
                                            {
                                                Character ch3 = ch2;
                                                // Waits while input 20 runs unfinished. Without a
                                                // target, the same fallbacks as the non-targeting
                                                // path above apply. With one, the unit faces it,
                                                // repeats offset 40, and once 24 ticks have passed
                                                // since lastRetargetTime it either chases in mode 14
                                                // or drops to attack stage 0.
                                                if (ch2.checkInput(20) && !ch3.isAnimationDone()) {
                                                    break;
                                                }
                                                if (!ch3.findTarget()) {
                                                    if (isCollidable(ch3.target)) {
                                                        ch3.extra = (byte) GameScreen.directionTo(ch3.target.x, ch3.target.y,
                                                                ch3.x, ch3.y);
                                                    }
                                                    if (ch3.hasFlag(1) && cooldown > 50) {
                                                        ch3.setMode(!isCollidable(ch3.target) ? 11 : 4);
                                                        break;
                                                    }
                                                    if (ch3.hasFlag(2)) {
                                                        // aimTarget is allocated if missing and then
                                                        // overwritten, so it ends up holding the current
                                                        // position either way.
                                                        if (ch3.aimTarget == null) {
                                                            ch3.aimTarget = new int[]{ch3.x, ch3.y};
                                                        }
                                                        ch3.aimTarget[0] = ch3.x;
                                                        ch3.aimTarget[1] = ch3.y;
                                                        ch3.setMode(12);
                                                        break;
                                                    }
                                                    if (ch3.hasFallbackTarget()) {
                                                        ch3.aimTarget = new int[]{ch3.x, ch3.y};
                                                        ch3.setMode(12);
                                                        break;
                                                    }
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 100;
                                                    break;
                                                }
                                                ch3.target = ch3.attackTarget;
                                                ch3.extra = (byte) GameScreen.directionTo(ch3.target.x, ch3.target.y,
                                                        ch3.x, ch3.y);
                                                ch3.moveByOffset(40, 1);
                                                if (GameScreen.hasElapsed(ch3.lastRetargetTime, 24)) {
                                                    if (ch3.hasFallbackTarget()) {
                                                        ch3.setMode(14);
                                                    } else {
                                                        ch3.setCombatPhase(0);
                                                    }
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                Character ch3 = ch2;
                                                if (ch2.findTarget()) {
                                                    ch3.target = ch3.attackTarget;
                                                    ch3.updateCombat();
                                                }
                                                // pathA and pathB are compared by reference. A pathA
                                                // that differs from pathB, with 16 ticks passed
                                                // since lastRetargetTime and the current action
                                                // done, sends the unit back to mode 1.
                                                if (ch3.pathA != ch3.pathB && ch3.pathA != null && GameScreen.hasElapsed(ch3.lastRetargetTime, 16) && ch3.isAnimationDone()) {
                                                    ch3.setMode(1);
                                                    break;
                                                }
                                                if (isValidPath(ch3.pathA)) {
                                                    applyPathAll(ch3.pathA, -1);
                                                }
                                                Character ch4 = ch3;
                                                if (hasPath(ch3.pathA)) {
                                                    int shotX = ch4.pathA[0];
                                                    // shotY is a random offset in -20480..0 added to
                                                    // getStat for the first pathA entry. offsetX and
                                                    // offsetXReverse combine it with the unit's position
                                                    // and facing in extra.
                                                    int shotY = GameScreen.randomBetween(-20480, 0) + weaponStat(shotX, 5);
                                                    int player = offsetX(ch4.x, ch4.extra, shotY);
                                                    int roll = offsetXReverse(ch4.y, ch4.extra, shotY);
                                                    // The line test takes sinOf-mapped coordinates with
                                                    // signs restored. If the line is blocked, the shot
                                                    // aims at the blocking point in tmpPoint, mapped
                                                    // back with cosOf, instead of the full distance.
                                                    if (!GameScreen.traceLine((ch4.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.x)),
                                                            (ch4.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.y)),
                                                            (player < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(player)),
                                                            (roll < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(roll)), 17, Actor.tmpPoint)) {
                                                        player = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[0]));
                                                        roll = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[1]));
                                                    }
                                                    // Units with flag 8 still call bossPriority and play
                                                    // the sound but launch no shot.
                                                    if (!ch4.hasFlag(8)) {
                                                        Actor.fireProjectile(ch4, null, player, roll, 5);
                                                    }
                                                    bossPriority(ch4);
                                                    GameScreen.playSound(20);
                                                }
                                                // With flag 16, once 100 ticks have passed since
                                                // aggression3, the unit goes to mode 10 with
                                                // chaseTimer 1, far shorter than the 100 used
                                                // elsewhere.
                                                if (ch3.hasFlag(16) && GameScreen.hasElapsed(ch3.aggression3, 100)) {
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 1;
                                                }
                                                break;
                                            }
                                        case 5:
                                            {
                                                Character ch3 = ch2;
                                                if (ch2.checkInput(20) && !ch3.isAnimationDone()) {
                                                    break;
                                                }
                                                ch3.moveByOffset(40, 1);
                                                if (!ch3.findTarget()) {
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 100;
                                                    break;
                                                }
                                                ch3.target = ch3.attackTarget;
                                                ch3.extra = (byte) GameScreen.directionTo(ch3.attackTarget.x, ch3.attackTarget.y, ch3.x,
                                                        ch3.y);
                                                // pathA is indexed without a check, so it is
                                                // expected to be set whenever aimMode 5 gets this
                                                // far.
                                                if (ch3.pathA[3] == 1) {
                                                    ch3.updateDefend();
                                                    break;
                                                }
                                                if (ch3.hasFallbackTarget()) {
                                                    ch3.aimTarget = new int[]{ch3.x, ch3.y};
                                                    ch3.setMode(12);
                                                    break;
                                                }
                                                if (ch3.hasFlag(1)) {
                                                    ch3.setMode(!isCollidable(ch3.target) ? 11 : 4);
                                                    break;
                                                }
                                                ch3.setMode(16);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 3:
                                ch1.updatePathing();
                                break;
                            case 4:
                                {
                                    Character ch2 = ch1;
                                    if (!isCollidable(ch1.target)) {
                                        ch2.setMode(10);
                                        break;
                                    }
                                    int[] vec = {ch2.target.x, ch2.target.y};
                                    // A reachable target switches to mode 2 with the accumulators
                                    // cleared before any path walking.
                                    if (ch2.isValidTarget(ch2.target)) {
                                        ch2.setMode(2);
                                        ch2.clearAccumulators();
                                        break;
                                    }
                                    int len;
                                    // When the target lies more than 45056 from the path's end
                                    // point in cachedPath[5..6] and the shared cooldown is above
                                    // 50, the unit heads straight for the target instead of
                                    // following the path.
                                    if ((len = GameScreen.lengthOf(GameScreen.subtractVec(vec, GameScreen.makePoint(ch2.cachedPath[5], ch2.cachedPath[6])))) > 45056 && cooldown > 50) {
                                        Character ch3 = ch2;
                                        Actor tgt = ch2.target;
                                        Actor.tmpPoint[0] = tgt.x;
                                        Actor.tmpPoint[1] = tgt.y;
                                        // Success keeps mode 4 by writing the field directly
                                        // rather than through setMode, and restarts offset 25.
                                        if (ch3.findPath(Actor.tmpPoint)) {
                                            ch3.mode = 4;
                                            ch3.moveByOffset(25, -1);
                                            break;
                                        }
                                        if (tgt == null) {
                                            ch3.setMode(11);
                                        }
                                        break;
                                    }
                                    int[] vec1 = GameScreen.newPoint();
                                    // A moveByPath result of 1 ends the walk. Any other result
                                    // continues only if a path exists or lastDir is nonzero, and
                                    // otherwise the unit goes to mode 11. Offset 25 is restarted
                                    // again once the current one is done.
                                    if (findSegment(ch2.buffs, 768, ch2.cachedPath, vec1) != 1 && (ch2.buffs != null || ch2.lastDir != 0)) {
                                        ch2.extra = (byte) GameScreen.headingOf(GameScreen.subtractVec(vec1, new int[]{ch2.x, ch2.y}));
                                        ch2.moveByOffset(25, -1);
                                        ch2.moveTo(vec1[0], vec1[1]);
                                        if (ch2.isAnimationDone()) {
                                            ch2.moveByOffset(25, -1);
                                        }
                                        break;
                                    }
                                    ch2.setMode(11);
                                    break;
                                }
                            case 5:
                                {
                                    Character ch2 = ch1;
                                    if (ch1.isAnimationDone()) {
                                        ch2.clearAccumulators();
                                        Character ch3 = ch2;
                                        // Finishing mode 5 raises the shared cooldown to 100 for
                                        // every unit. The unit turns toward commander if set,
                                        // otherwise toward an active target, and then enters mode
                                        // 10.
                                        cooldown = 100;
                                        if (commander != null) {
                                            ch3.extra = (byte) GameScreen.directionOf(new int[]{commander.x, commander.y},
                                                    new int[]{ch3.x, ch3.y});
                                        } else if (isCollidable(ch3.target)) {
                                            ch3.extra = (byte) GameScreen.directionOf(new int[]{ch3.target.x, ch3.target.y},
                                                    new int[]{ch3.x, ch3.y});
                                        }
                                        ch3.setMode(10);
                                        ch3.moveByOffset(0, -1);
                                        break;
                                    }
                                    ch2.advanceCounter();
                                    break;
                                }
                            case 6:
                                {
                                    Character ch2 = ch1;
                                    if (ch1.isNearTarget() && ch2.tryAttackTarget()) {
                                        break;
                                    }
                                    ch2.updateAim(2);
                                    ch2.updateAnimation();
                                    break;
                                }
                            case 7:
                                {
                                    Character ch2 = ch1;
                                    if (!GameScreen.isBossWorld()) {
                                        if (ch2.isAnimationDone()) {
                                            ch2.clearAccumulators();
                                            ch2.stateFlags |= 0x10;
                                            // stateVars[7] makes the spawn run once per unit, and
                                            // it is skipped while the player sprite is in mode
                                            // 138. Bit 0x10 is set on direction whenever the
                                            // action is done.
                                            if (ch2.data[7] == 0 && GameScreen.playerSprite.mode != 138) {
                                                ch2.data[7] = 1;
                                                Character ch3 = ch2;
                                                GameScreen.randomBetween(1, 100);
                                                int r1 = 1;
                                                int roll;
                                                // Rolls of 98, 99 and 100 set the third argument to
                                                // 100 and remap r2 to 7, 8 and 9. For example, roll
                                                // 99 gives r2 = 99 - 98 + 6 + 1 = 8 and a first
                                                // argument of 37. A lower roll passes roll + 29 with
                                                // a third argument of 1.
                                                if ((roll = GameScreen.rollChance()) == 99 || roll == 98 || roll == 100) {
                                                    r1 = 100;
                                                }
                                                int r2 = roll;
                                                if (roll >= 98) {
                                                    r2 = roll - 98 + 6 + 1;
                                                }
                                                ch3.spawnProjectile(r2 + 29, roll, r1);
                                            }
                                            break;
                                        }
                                        ch2.advanceCounter();
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    Character ch2 = ch1;
                                    if (ch1.findTarget()) {
                                        ch2.target = ch2.attackTarget;
                                        int flag = 1;
                                        if (ch2.isFrozen()) {
                                            ch2.setMode(16);
                                        } else if (ch2.hasFallbackTarget() && (ch2.companion == null || ch2.companion != null && ch2.rallyTicks <= 0)) {
                                            ch2.setMode(14);
                                        } else if (ch2.isValidTarget(ch2.target)) {
                                            ch2.setMode(2);
                                        } else {
                                            flag = 0;
                                        }
                                        if (flag != 0) {
                                            break;
                                        }
                                    }
                                    if (ch2.isNearTarget() && ch2.tryAttackTarget()) {
                                        break;
                                    }
                                    int wait;
                                    // A chaseTimer of 0 means the default wait of 100.
                                    if ((wait = ch2.chaseTimer) == 0) {
                                        wait = 100;
                                    }
                                    if (GameScreen.hasElapsed(ch2.lastTick, wait)) {
                                        ch2.setMode(11);
                                    }
                                    break;
                                }
                            case 11:
                                ch1.updateSearch();
                                break;
                            case 12:
                            case 13:
                                ch1.updateApproach();
                                break;
                            case 14:
                                ch1.updateFollow();
                                break;
                            case 15:
                                ch1.updateMove();
                                break;
                            case 16:
                                ch1.updateChase();
                                break;
                            case 22:
                                ch1.updateSearch();
                                break;
                            default:
                                break;
                        }
                        if (ch1.hasFlag(131072)) {
                            ch1.applyMovement();
                        }
                        // thinkTimer cycles from 40 down to 0 and wraps on the next decrement,
                        // giving 41 frames per cycle. The thinkTimer < 30 check in mode 2 runs
                        // updateCombat on 30 of those frames. On the other 11 it tries mode 14 or
                        // moveByOffset(0, 1).
                        if (--ch1.thinkTimer < 0) {
                            ch1.thinkTimer = 40;
                        }
                    }
                    break;
                }
            case 18:
            case 22:
                {
                    Character self = this;
                    // Marks this unit's cell in collisionBits for the duration of its update. Each
                    // coordinate goes through sinOf on its magnitude with the sign put back.
                    // Shifting right by 4 gives the cell, and Animator.frameStep(2) is used as the
                    // row width.
                    GameScreen.setTileBit(GameScreen.collisionBits,
                            ((self.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.y)) >> 4) * Animator.getTileWidth(2)
                            + ((self.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.x)) >> 4), 1);
                    outer: {
                        if (self.actionPending) {
                            Character ch1 = self;
                            // Type 22 has its range zeroed when firing, so it always takes the
                            // mode 7 branch.
                            if (self.type == 22) {
                                ch1.range = 0;
                            }
                            if (ch1.range > 0) {
                                if (ch1.mode != 15) {
                                    // Modes 17 and 6 go to mode 18. Mode 15 keeps its mode
                                    // untouched.
                                    if (ch1.mode != 17 && ch1.mode != 6) {
                                        ch1.setMode(5);
                                    } else {
                                        ch1.setMode(18);
                                    }
                                    ch1.dropDelay = ch1.sumLevelValues(ch1.animator.animation());
                                }
                            } else {
                                ch1.setMode(7);
                                ch1.dropDelay = ch1.sumLevelValues(ch1.animator.animation());
                            }
                            self.actionPending = false;
                        } else {
                            Character ch1 = self;
                            Character ch2 = self;
                            // Mode 16 only when isBlocked holds and the mode is none of 0, 2, 5,
                            // 6, 7, 17, 19 or 21.
                            if ((self.mode != 6 && ch2.mode != 19 && ch2.mode != 7 && ch2.mode != 21
                                    && ch2.mode != 5 && ch2.mode != 17 && ch2.mode != 2 && ch2.mode != 0
                                    && ch2.isBlocked() ? 1 : 0) != 0) {
                                ch1.setMode(16);
                            } else {
                                if (ch1.mode == 1 || ch1.mode == 3 || ch1.mode == 11) {
                                    Actor act;
                                    // stateVars[13] is the id given to Actor.getById. A linked
                                    // actor whose range is 0 switches this unit to mode 23.
                                    if (ch1.hasTargetLink() && ((Actor) (act = Actor.findById(ch1.data[13]))).range == 0) {
                                        ch1.setMode(23);
                                        break outer;
                                    }
                                    if (ch1.findTarget()) {
                                        ch1.target = ch1.attackTarget;
                                        ch1.setMode(4);
                                        break outer;
                                    }
                                }
                                Character ch3 = ch1;
                                int r1;
                                // r1 is set when another unit is activeInstance with a goalPath,
                                // this unit isOwnOrAlive, priorityTargetTurn is positive, and this unit
                                // is within 45056 of goalPath.
                                if (activeInstance != null && activeInstance != ch3 && goalPath != null && ch3.isOwnOrAlive()) {
                                    int len = GameScreen.lengthOf(GameScreen.subtractVec(goalPath, new int[]{ch3.x, ch3.y}));
                                    r1 = priorityTargetTurn > 0 && len < 45056 ? 1 : 0;
                                } else {
                                    r1 = 0;
                                }
                                if (r1 != 0) {
                                    Character ch4 = ch1;
                                    int r2;
                                    choose: {
                                        // Modes 19 and 6 go straight to mode 11. With flag 2 and
                                        // no active target, the unit takes goalPath as aimTarget,
                                        // unless it is in the special state and its own path
                                        // already ends within 45056 of goalPath. Without flag 2,
                                        // it faces goalPath (or the activeInstance guardTarget for
                                        // a matching piece type) and raises the shared cooldown.
                                        // r2 = 0 lets the normal mode switch run.
                                        if (ch1.mode != 19 && ch4.mode != 6) {
                                            if (ch4.hasFlag(2)) {
                                                if (isCollidable(ch4.target)) {
                                                    r2 = 0;
                                                } else {
                                                    if (ch4.isSpecialState()) {
                                                        int[] is = GameScreen.makePoint(ch4.cachedPath[5], ch4.cachedPath[6]);
                                                        int len;
                                                        if ((len = GameScreen.lengthOf(GameScreen.subtractVec(goalPath, is))) < 45056) {
                                                            r2 = 0;
                                                            break choose;
                                                        }
                                                    }
                                                    // aimTarget now refers to the shared goalPath array
                                                    // itself, not a copy made here.
                                                    ch4.aimTarget = goalPath;
                                                    ch4.setMode(12);
                                                    // facing suppresses setHidden(1). It is cleared
                                                    // at the top of the method while the shared cooldown
                                                    // is zero or below.
                                                    if (!ch4.holdFire) {
                                                        ch4.updateAim(1);
                                                    }
                                                    r2 = 1;
                                                }
                                            } else if (!ch4.isOwnOrAlive() || isCollidable(ch4.target)) {
                                                r2 = 0;
                                            } else {
                                                ch4.extra = (byte) GameScreen.directionOf(goalPath, new int[]{ch4.x, ch4.y});
                                                ch4.setMode(11);
                                                // chaseTimer is two animation delays, raised to 100
                                                // when activeInstance has an effect or its
                                                // guardTarget is being faced.
                                                ch4.chaseTimer = 2 * ch4.animator.getDelay();
                                                if (activeInstance != null && activeInstance.hasEffect()) {
                                                    ch4.chaseTimer = 100;
                                                } else if (activeInstance != null && ch4.isPieceType(activeInstance.type) && activeInstance.guardTarget != null) {
                                                    ch4.extra = (byte) GameScreen.directionTo(activeInstance.guardTarget.x, activeInstance.guardTarget.y,
                                                            ch4.x, ch4.y);
                                                    ch4.chaseTimer = 100;
                                                }
                                                if (!ch4.holdFire) {
                                                    ch4.updateAim(1);
                                                }
                                                cooldown = 100;
                                                r2 = 1;
                                            }
                                        } else {
                                            ch4.setMode(11);
                                            if (!ch4.holdFire) {
                                                ch4.updateAim(1);
                                            }
                                            r2 = 1;
                                        }
                                    }
                                    if (r2 != 0) {
                                        break outer;
                                    }
                                }
                            }
                            switch (ch1.mode) {
                                case 1:
                                    {
                                        Character ch3 = ch1;
                                        ch1.updateAnimation();
                                        break;
                                    }
                                case 2:
                                    {
                                        Character ch3 = ch1;
                                        switch (ch1.aimMode) {
                                            case 0:
                                                {
                                                    Character ch4 = ch3;
                                                    // When the action finishes, aimMode advances to 2
                                                    // with a type-specific offset: 55 for type 18, 58
                                                    // for type 22.
                                                    if (ch3.isAnimationDone()) {
                                                        ch4.aimMode = 2;
                                                        if (ch4.type == 18) {
                                                            ch4.moveByOffset(55, 1);
                                                            break;
                                                        }
                                                        if (ch4.type == 22) {
                                                            ch4.moveByOffset(58, 1);
                                                        }
                                                        break;
                                                    }
                                                    // vec and vec1 name the same array, so the four
                                                    // edits widen the bounds returned for the target by
                                                    // 2000 on every side. A box spanning 0..1000 becomes
                                                    // -2000..3000. The hit is 100 for type 22 and 200
                                                    // otherwise.
                                                    if (ch4.refreshTargetTimer()) {
                                                        Character tgt;
                                                        int[] vec = (tgt = ch4.target).getBounds();
                                                        int[] vec1 = vec;
                                                        vec[0] -= 2000;
                                                        vec1[1] -= 2000;
                                                        vec1[2] += 2000;
                                                        vec1[3] += 2000;
                                                        if (AudioEngine.intersects(ch4.getBounds(), vec1)) {
                                                            bossPriority(ch4);
                                                            int r1;
                                                            GameScreen.playSound(r1 = AudioEngine.random(0, 100) < 50 ? 31 : 32);
                                                            if (isCollidable(tgt)) {
                                                                tgt.handleHit(ch4, ch4.type == 22 ? 100 : 200, 12);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    Character ch4 = ch3;
                                                    // aimMode 1 runs offsets 40, 45 and 50 in turn, each
                                                    // started when the previous one is done, and ends in
                                                    // aimMode 2 with offset 55.
                                                    if (ch3.checkInput(40)) {
                                                        if (ch4.isAnimationDone()) {
                                                            ch4.moveByOffset(45, 1);
                                                        }
                                                        break;
                                                    }
                                                    if (ch4.checkInput(45)) {
                                                        if (ch4.isAnimationDone()) {
                                                            ch4.moveByOffset(50, 1);
                                                            break;
                                                        }
                                                        // During offset 45, each step moves toward the
                                                        // recorded target point by altPath, and only when
                                                        // isReachable accepts the destination cell.
                                                        if (isReachable((ch4.x - ch4.altPath[0] < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.x - ch4.altPath[0])) >> 4,
                                                                (ch4.y - ch4.altPath[1] < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.y - ch4.altPath[1])) >> 4)) {
                                                            ch4.moveTo(ch4.x - ch4.altPath[0], ch4.y - ch4.altPath[1]);
                                                        }
                                                        if (ch4.refreshTargetTimer() && GameScreen.isLineFree(GameScreen.collisionBits,
                                                                (ch4.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.x)),
                                                                (ch4.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.y)),
                                                                (ch4.target.x < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.target.x)),
                                                                (ch4.target.y < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.target.y)))) {
                                                            Character tgt;
                                                            int[] vec = (tgt = ch4.target).getBounds();
                                                            if (AudioEngine.intersects(ch4.getBounds(), vec)) {
                                                                bossPriority(ch4);
                                                                int r1;
                                                                GameScreen.playSound(r1 = AudioEngine.random(0, 100) < 50 ? 31 : 32);
                                                                // Type 5 targets in modes 151, 131 or 153 take no
                                                                // hit. With aimState 2 against the player sprite
                                                                // whose stateVars[10] is 0, the attacker is cleared
                                                                // instead.
                                                                if (tgt.type != 5 || tgt.mode != 151
                                                                        && tgt.mode != 131 && tgt.mode != 153) {
                                                                    if (ch4.aimState == 2 && tgt == GameScreen.playerSprite
                                                                            && tgt.data[10] == 0) {
                                                                        GameScreen.startBoss(ch4);
                                                                    } else {
                                                                        tgt.handleHit(ch4, ch4.type == 22 ? 100 : 200, 12);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (ch4.checkInput(50) && ch4.isAnimationDone()) {
                                                        ch4.aimMode = 2;
                                                        ch4.moveByOffset(55, 1);
                                                    }
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    Character ch4 = ch3;
                                                    // Moves away from the target by chaseStep each frame
                                                    // until the action ends, then switches to mode 20.
                                                    if (!ch3.isAnimationDone() && ch4.chaseStep != null) {
                                                        if (isReachable((ch4.x + ch4.chaseStep[0] < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.x + ch4.chaseStep[0])) >> 4,
                                                                (ch4.y + ch4.chaseStep[1] < 0 ? -1 : 1)
                                                                * AudioEngine.fromFixed(Math.abs(ch4.y + ch4.chaseStep[1])) >> 4)) {
                                                            ch4.moveTo(ch4.x + ch4.chaseStep[0], ch4.y + ch4.chaseStep[1]);
                                                        }
                                                        break;
                                                    }
                                                    ch4.setMode(20);
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    Character ch4 = ch3;
                                                    Character player;
                                                    // When the player has special 88 and this unit lacks
                                                    // 71, it sets 71 and waits a frame. During 71 it
                                                    // moves by altPath away from the recorded target
                                                    // point. Once done, it sets 72 and calls handleHit
                                                    // on itself with 99999, naming the player as the
                                                    // source.
                                                    if ((player = GameScreen.playerSprite).checkPressed(88, 1) && !ch4.checkPressed(71, 1)) {
                                                        ch4.setSpecial(71, 1);
                                                        break;
                                                    }
                                                    if (ch4.checkInput(71)) {
                                                        if (!ch4.isAnimationDone()) {
                                                            if (isReachable((ch4.x + ch4.altPath[0] < 0 ? -1 : 1)
                                                                    * AudioEngine.fromFixed(Math.abs(ch4.x + ch4.altPath[0])) >> 4,
                                                                    (ch4.y + ch4.altPath[1] < 0 ? -1 : 1)
                                                                    * AudioEngine.fromFixed(Math.abs(ch4.y + ch4.altPath[1])) >> 4)) {
                                                                ch4.moveTo(ch4.x + ch4.altPath[0],
                                                                        ch4.y + ch4.altPath[1]);
                                                            }
                                                            break;
                                                        }
                                                        ch4.setSpecial(72, 1);
                                                        ch4.handleHit(player, 99999, 0);
                                                        break;
                                                    }
                                                    // Once timeSinceSplash passes 8000, the player gets
                                                    // takeHit(99999, 12), debugMode is cleared, and this
                                                    // unit drops to mode 11.
                                                    if (GameScreen.timeSinceSplash > 8000) {
                                                        debugMode = false;
                                                        player.takeHit(99999, 12);
                                                        ch4.setMode(11);
                                                    }
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        Character ch3 = ch1;
                                        // On reaching animPiece, the path step in frameIndex is
                                        // applied. Otherwise the unit steps toward the queued
                                        // target position using stateVars[9] and faces it.
                                        int[] vec = ch1.getTargetPosition(ch3.actionQueue[ch3.cycleIndex]);
                                        if (GameScreen.pointInRect(ch3.animPiece.x, ch3.animPiece.y, ch3.collisionBox)) {
                                            ch3.clearAccumulators();
                                            ch3.setFrame(ch3.frameIndex);
                                            break;
                                        }
                                        ch3.computeVelocity(ch3.x, ch3.y, vec, ch3.data[9]);
                                        ch3.moveAndCollide(false);
                                        ch3.clearAccumulators();
                                        ch3.extra = (byte) GameScreen.directionOf(vec, new int[]{ch3.x, ch3.y});
                                        if (ch3.type == 18) {
                                            ch3.moveByOffset(5, -1);
                                            break;
                                        }
                                        if (ch3.type == 22) {
                                            ch3.moveByOffset(5, -1);
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        Character ch3 = ch1;
                                        Character tgt;
                                        if ((tgt = ch1.target) != null && tgt.range > 0) {
                                            ch3.extra = (byte) GameScreen.directionTo(tgt.x, tgt.y, ch3.x,
                                                    ch3.y);
                                            if (ch3.type == 18) {
                                                // While checkSpecial(40, 5) holds, the unit only
                                                // waits, restarting offset 5 once it is done.
                                                if (ch3.checkPressed(40, 5)) {
                                                    if (ch3.isAnimationDone()) {
                                                        ch3.moveByOffset(5, -1);
                                                    }
                                                    break;
                                                }
                                                Actor act = ch3;
                                                int r1;
                                                // Type 18 meter. stateVars[22] climbs by one per
                                                // pass to the limit in stateVars[21]. Reaching the
                                                // limit sets stateVars[23] to 1 and starts offset 40
                                                // once. The meter then drains by 3 per pass and, at
                                                // zero or below, resets to 0 with a new limit of
                                                // random(160, 160). A limit of 160 takes 160 passes
                                                // to fill and 54 to drain.
                                                if (ch3.data[23] == 0) {
                                                    act.data[22]++;
                                                    if (act.data[22] >= act.data[21]) {
                                                        act.data[22] = act.data[21];
                                                        act.data[23] = 1;
                                                        r1 = 1;
                                                    } else {
                                                        r1 = 0;
                                                    }
                                                } else {
                                                    if (act.data[23] == 1) {
                                                        act.data[22] -= 3;
                                                        if (act.data[22] <= 0) {
                                                            Actor act1 = act;
                                                            act.data[21] = AudioEngine.random(160, 160);
                                                            act1.data[22] = 0;
                                                            act1.data[23] = 0;
                                                        }
                                                    }
                                                    r1 = 0;
                                                }
                                                if (r1 != 0) {
                                                    ch3.moveByOffset(40, 1);
                                                    break;
                                                }
                                            }
                                            // When not blocked, aimState is reset to -1 and a
                                            // close action in mode 2 is chosen only if aimState
                                            // ends at 0, 1 or 2.
                                            if (!ch3.isBlocked()) {
                                                Character ch4 = tgt;
                                                Character ch5 = ch3;
                                                int r1;
                                                if (isCollidable(ch4)) {
                                                    if (ch5.aimPiece != null && ch5.aimPiece.active && ch5.aimPath.animation() != 3
                                                            && !ch5.aimPath.isFinished()) {
                                                        ch5.blockedCount = GameScreen.animTick;
                                                        r1 = 0;
                                                    } else {
                                                        ch5.aimState = -1;
                                                        Actor act = ch4;
                                                        Actor act1 = ch5;
                                                        int distSq;
                                                        // Nested condition. It is false without a target or
                                                        // when this unit is deeper than the target.
                                                        // Otherwise it is false beyond distanceSquared 8192,
                                                        // and inside that the path test decides.
                                                        if (act != null && act1.depth <= act.depth
                                                                ? (distSq = GameScreen.distance(act1.x - act.x, act1.y - act.y)) > 8192 ? false
                                                                : GameScreen.isPathClear((act1.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act1.x)),
                                                                (act1.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act1.y)),
                                                                (act.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act.x)),
                                                                (act.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act.y)), 17) : false) {
                                                            ch5.aimState = 0;
                                                        } else if (ch5.type == 18) {
                                                            Actor act2 = ch4;
                                                            Actor act3 = ch5;
                                                            int r2;
                                                            if (act2 != null && act3.depth <= act2.depth) {
                                                                int dist2;
                                                                // Type 18 gets a second chance only within the band
                                                                // 23552..25600 of distanceSquared (inclusive), at no
                                                                // greater depth than the target, and with a clear
                                                                // path.
                                                                if ((dist2 = GameScreen.distance(act3.x - act2.x, act3.y - act2.y)) <= 25600
                                                                        && dist2 >= 23552) {
                                                                    if (GameScreen.isPathClear((act3.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act3.x)),
                                                                            (act3.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act3.y)),
                                                                            (act2.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act2.x)),
                                                                            (act2.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(act2.y)),
                                                                            17)) {
                                                                        // The percent chance depends on the target's mode
                                                                        // and on whether both face the same way. i3 stays -1
                                                                        // for any other target or mode, so a roll from 0
                                                                        // upward fails.
                                                                        int i3 = -1;
                                                                        boolean sameDir = GameScreen.isNeighbourDir(act3.extra, act2.extra);
                                                                        if (act2.type == 5) {
                                                                            if (act2.mode == 128) {
                                                                                i3 = sameDir ? 20 : 15;
                                                                            } else if (act2.mode == 129) {
                                                                                i3 = 15;
                                                                            } else if (act2.mode == 130 || act2.mode == 152
                                                                                    || act2.mode == 139) {
                                                                                i3 = sameDir ? 40 : 30;
                                                                            }
                                                                        }
                                                                        if (AudioEngine.random(0, 100) < i3) {
                                                                            r2 = 1;
                                                                        } else {
                                                                            r2 = 0;
                                                                        }
                                                                    } else {
                                                                        r2 = 0;
                                                                    }
                                                                } else {
                                                                    r2 = 0;
                                                                }
                                                            } else {
                                                                r2 = 0;
                                                            }
                                                            if (r2 != 0) {
                                                                if (ch5.lastTargetPos == null) {
                                                                    ch5.lastTargetPos = new int[]{ch5.x, ch5.y};
                                                                }
                                                                ch5.lastTargetPos[0] = ch5.target.x;
                                                                ch5.lastTargetPos[1] = ch5.target.y;
                                                                ch5.extra = (byte) GameScreen.directionTo(ch5.lastTargetPos[0], ch5.lastTargetPos[1],
                                                                        ch5.x, ch5.y);
                                                                if (ch5.altPath == null) {
                                                                    ch5.altPath = new int[]{ch5.x, ch5.y};
                                                                }
                                                                // altPath is a sixth of the offset from the target
                                                                // to this unit, truncated toward zero. dx 6000 gives
                                                                // 1000, and dx 5 gives 0. lastTargetPos and altPath
                                                                // are allocated once and then overwritten.
                                                                ch5.altPath[0] = (ch5.x - ch5.lastTargetPos[0]) / 6;
                                                                ch5.altPath[1] = (ch5.y - ch5.lastTargetPos[1]) / 6;
                                                                // aimState 2 needs a type 5 target and
                                                                // GameScreen.paused false. Each random roll is made
                                                                // only if the clause before it failed. Below a tenth
                                                                // of stateVars[33] the unit gets up to three rolls
                                                                // (70, 60 and 40 percent), below half it gets two,
                                                                // and otherwise one. If each roll passes at its
                                                                // stated percent, that is about 93, 76 and 40
                                                                // percent overall.
                                                                if (ch4.type == 5 && !GameScreen.paused && (ch4.range
                                                                        < ch4.data[33] / 10 && AudioEngine.random(0, 100) < 70
                                                                        || ch4.range < ch4.data[33] >> 1
                                                                        && AudioEngine.random(0, 100) < 60 || AudioEngine.random(0, 100) < 40)) {
                                                                    ch5.aimState = 2;
                                                                } else {
                                                                    ch5.aimState = 1;
                                                                }
                                                            }
                                                        }
                                                        if (ch5.aimState != -1) {
                                                            if (ch5.chaseStep == null) {
                                                                ch5.chaseStep = new int[]{ch5.x, ch5.y};
                                                            }
                                                            // chaseStep is an eighteenth of the offset pointing
                                                            // away from the target. Each axis is raised to at
                                                            // least minSpeed in magnitude with its sign kept. A
                                                            // zero axis counts as positive and becomes
                                                            // +minSpeed. For example, dx 90 gives 5, which
                                                            // becomes 8 if minSpeed is 8.
                                                            ch5.chaseStep[0] = (ch5.x - ch4.x) / 18;
                                                            ch5.chaseStep[1] = (ch5.y - ch4.y) / 18;
                                                            ch5.chaseStep[0] = (ch5.chaseStep[0] < 0 ? -1 : 1)
                                                                    * Math.max(Math.abs(ch5.chaseStep[0]), minSpeed);
                                                            ch5.chaseStep[1] = (ch5.chaseStep[1] < 0 ? -1 : 1)
                                                                    * Math.max(Math.abs(ch5.chaseStep[1]), minSpeed);
                                                            r1 = 1;
                                                        } else {
                                                            r1 = 0;
                                                        }
                                                    }
                                                } else {
                                                    r1 = 0;
                                                }
                                                if (r1 != 0) {
                                                    ch3.setMode(2);
                                                    break;
                                                }
                                            }
                                            // Within distanceSquared 8192, the unit stops
                                            // approaching (offset 15 for type 18, 0 for type 22).
                                            // Further away, it steps toward the target according to
                                            // stateVars[19] and keeps walking with offset 5.
                                            // Values of stateVars[19] other than 0 and 1 skip the
                                            // step.
                                            if (GameScreen.distance(ch3.x - tgt.x, ch3.y - tgt.y) <= 8192) {
                                                if (ch3.type == 18) {
                                                    ch3.moveByOffset(15, -1);
                                                    break;
                                                }
                                                if (ch3.type == 22) {
                                                    ch3.moveByOffset(0, -1);
                                                }
                                                break;
                                            }
                                            if (ch3.data[19] == 0) {
                                                ch3.steerToTarget();
                                            } else if (ch3.data[19] == 1) {
                                                ch3.steerOrChase();
                                            }
                                            if (ch3.type == 18) {
                                                ch3.moveByOffset(5, -1);
                                                break;
                                            }
                                            if (ch3.type == 22) {
                                                ch3.moveByOffset(5, -1);
                                            }
                                            break;
                                        }
                                        // A missing target, or one with range 0 or below, sends
                                        // the unit to mode 11.
                                        ch3.setMode(11);
                                        break;
                                    }
                                case 5:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isAnimationDone()) {
                                            ch3.clearAccumulators();
                                            Character ch4 = ch3;
                                            cooldown = 100;
                                            if (commander != null) {
                                                ch4.extra = (byte) GameScreen.directionOf(new int[]{commander.x, commander.y},
                                                        new int[]{ch4.x, ch4.y});
                                            } else if (isCollidable(ch4.target)) {
                                                ch4.extra = (byte) GameScreen.directionOf(new int[]{ch4.target.x, ch4.target.y},
                                                        new int[]{ch4.x, ch4.y});
                                            }
                                            ch4.setMode(11);
                                            break;
                                        }
                                        // While special 78 runs, a target that has moved beyond
                                        // distanceSquared 8192 is still chased according to
                                        // stateVars[19].
                                        if (ch3.checkPressed(78, 5) && isCollidable(ch3.target)) {
                                            Actor tgt = ch3.target;
                                            if (GameScreen.distance(ch3.x - tgt.x, ch3.y - tgt.y) > 8192) {
                                                if (ch3.data[19] == 0) {
                                                    ch3.steerToTarget();
                                                    break;
                                                }
                                                if (ch3.data[19] == 1) {
                                                    ch3.steerOrChase();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isAnimationDone()) {
                                            ch3.setMode(19);
                                        }
                                        break;
                                    }
                                case 7:
                                    {
                                        Actor act = ch1;
                                        // The same once-only stateVars[7] latch as type 6 mode 7,
                                        // but types 18 and 22 spawn nothing.
                                        if (ch1.isAnimationDone() && act.data[7] == 0 && GameScreen.playerSprite.mode != 138) {
                                            act.data[7] = 1;
                                        }
                                        break;
                                    }
                                case 11:
                                    {
                                        Character ch3 = ch1;
                                        // Flag 1 units return to mode 1 once 30 ticks have passed
                                        // since aggression3. Others pick a random facing 0..7
                                        // whenever the lastTick timer is a multiple of 30, and set
                                        // frame index 1 once 90 ticks have passed.
                                        if (GameScreen.hasElapsed(ch1.aggression3, 30) && ch3.hasFlag(1)) {
                                            ch3.setMode(1);
                                            break;
                                        }
                                        if (GameScreen.elapsedSince(ch3.lastTick) % 30 == 0) {
                                            ch3.extra = GameScreen.randomBetween(0, 7);
                                            if (ch3.type == 18) {
                                                ch3.moveByOffset(0, -1);
                                                break;
                                            }
                                            if (ch3.type == 22) {
                                                ch3.moveByOffset(0, -1);
                                            }
                                            break;
                                        }
                                        if (GameScreen.hasElapsed(ch3.aggression3, 90)) {
                                            ch3.updateAim(1);
                                        }
                                        break;
                                    }
                                case 12:
                                case 13:
                                    {
                                        Character ch3 = ch1;
                                        int[] vec = GameScreen.newPoint();
                                        int[] buffs = ch3.buffs;
                                        int[] cached = ch3.cachedPath;
                                        int[] vec1 = vec;
                                        int[] vec2 = cached;
                                        int r1 = 768;
                                        int[] segs = buffs;
                                        // Step length for this frame, scaled by zoom and frame
                                        // time. For example, zoom 1 and deltaTime 40 give 768 * 40
                                        // >> 10 = 30 units. The 768 is the same value passed to
                                        // moveByPath in the type 6 mode 4 branch.
                                        int r2 = 768 * GameScreen.refreshState * AudioEngine.frameDelta >> 10;
                                        int result;
                                        // Path step written out in place. cachedPath holds the
                                        // segment index at [0], the distance already covered on it
                                        // at [1], a tick counter at [2], the start point at [3..4]
                                        // and the end point at [5..6]. buffs holds cell pairs.
                                        // result is -1 when there are no segments or the index is
                                        // past the last pair, 1 when this step overshoots, and 0
                                        // otherwise.
                                        if (segs == null) {
                                            result = -1;
                                        } else {
                                            int count = segs.length / 2;
                                            int seg = vec2[0];
                                            int off = vec2[1];
                                            if (seg >= count) {
                                                result = -1;
                                            } else {
                                                int[] vec4 = GameScreen.newPoint();
                                                int[] vec5 = GameScreen.newPoint();
                                                int[] vec6 = GameScreen.newPoint();
                                                int[] vec7 = GameScreen.newPoint();
                                                vec2[2]++;
                                                // Index -1 means the walk starts from the stored
                                                // start point rather than from a cell.
                                                if (seg == -1) {
                                                    vec4[0] = vec2[3];
                                                    vec4[1] = vec2[4];
                                                } else {
                                                    // A cell coordinate is shifted left by 12 and offset
                                                    // by 2048 to give the cell centre, so cell 3 becomes
                                                    // 3 * 4096 + 2048 = 14336.
                                                    vec4[0] = (getPointX(segs, seg) << 12) + 2048;
                                                    vec4[1] = (getPointY(segs, seg) << 12) + 2048;
                                                }
                                                // The last pair ends at the stored end point instead
                                                // of at a next cell.
                                                if (seg == count - 1) {
                                                    vec5[0] = vec2[5];
                                                    vec5[1] = vec2[6];
                                                } else {
                                                    vec5[0] = (getPointX(segs, seg + 1) << 12) + 2048;
                                                    vec5[1] = (getPointY(segs, seg + 1) << 12) + 2048;
                                                }
                                                GameScreen.subtractInto(vec5, vec4, vec6);
                                                int len = GameScreen.lengthOf(vec6);
                                                // If the step plus the covered distance exceeds the
                                                // segment length, the position jumps to the stored
                                                // end point and result reports arrival. A
                                                // zero-length segment always lands here while r2 +
                                                // off is positive, so the division below does not
                                                // see len 0 in that case.
                                                if (r2 + off > len) {
                                                    vec1[0] = vec2[5];
                                                    vec1[1] = vec2[6];
                                                    result = 1;
                                                } else {
                                                    // Scales the segment vector to the covered distance.
                                                    // A 100-unit segment with off 40 and r2 30 gives 70
                                                    // percent of it. The new covered distance stored
                                                    // back is the length of that partial vector.
                                                    vec7[0] = vec6[0] * (r2 + off) / len;
                                                    vec7[1] = vec6[1] * (r2 + off) / len;
                                                    vec2[1] = GameScreen.lengthOf(vec7);
                                                    vec2[0] = seg;
                                                    GameScreen.addInto(vec4, vec7, vec1);
                                                    result = 0;
                                                }
                                            }
                                        }
                                        // Walking continues while the path is not finished and
                                        // there is either a path or a nonzero lastDir. Otherwise
                                        // the unit goes to mode 11 (from 12) or mode 1 (from
                                        // 13) and its accumulators are cleared.
                                        if (result != 1 && (ch3.buffs != null || ch3.lastDir != 0)) {
                                            ch3.extra = (byte) GameScreen.headingOf(GameScreen.subtractVec(new int[]{vec[0], vec[1]},
                                                    new int[]{ch3.x, ch3.y}));
                                            if (ch3.type == 18) {
                                                ch3.moveByOffset(5, -1);
                                            } else if (ch3.type == 22) {
                                                ch3.moveByOffset(5, -1);
                                            }
                                            ch3.moveTo(vec[0], vec[1]);
                                            break;
                                        }
                                        if (ch3.mode == 12) {
                                            ch3.setMode(11);
                                        } else {
                                            ch3.setMode(1);
                                        }
                                        ch3.clearAccumulators();
                                        break;
                                    }
                                case 16:
                                    {
                                        Character ch3 = ch1;
                                        if (!ch1.isBlocked()) {
                                            ch3.setMode(11);
                                            break;
                                        }
                                        if (ch3.data[19] == 0) {
                                            ch3.steerToTarget();
                                        } else if (ch3.data[19] == 1) {
                                            ch3.steerOrChase();
                                        }
                                        if (ch3.type == 18) {
                                            ch3.moveByOffset(5, -1);
                                            break;
                                        }
                                        if (ch3.type == 22) {
                                            ch3.moveByOffset(5, -1);
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        Character ch3 = ch1;
                                        // hitCount gathers frame time. Past 5000 the unit moves to
                                        // mode 18 and the count restarts from zero, not from the
                                        // excess.
                                        ch1.hitCount += AudioEngine.frameDelta;
                                        if (ch3.hitCount > 5000) {
                                            ch3.setMode(18);
                                            ch3.hitCount = 0;
                                        }
                                        break;
                                    }
                                case 18:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isAnimationDone()) {
                                            ch3.setMode(1);
                                        }
                                        break;
                                    }
                                case 19:
                                    {
                                        Character ch3 = ch1;
                                        // An ambushing2 unit leaves for mode 18 once the boss, or
                                        // the player when there is no boss, is within 16384, at
                                        // the same or greater depth, with a clear path. The flag
                                        // is then cleared.
                                        if (ch1.ambushing) {
                                            int r1 = 16384;
                                            Character ch4 = ch3;
                                            Actor bossRef;
                                            if ((bossRef = GameScreen.bossSprite) == null) {
                                                bossRef = GameScreen.playerSprite;
                                            }
                                            if (bossRef == null ? false
                                                    : ch4.isWithinRange(bossRef.x, bossRef.y, 16384) && ch4.depth <= bossRef.depth
                                                    ? GameScreen.isPathClear((ch4.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.x)),
                                                    (ch4.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ch4.y)),
                                                    (bossRef.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(bossRef.x)),
                                                    (bossRef.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(bossRef.y)), 17) : false) {
                                                ch3.setMode(18);
                                                ch3.hitCount = 0;
                                                ch3.ambushing = false;
                                            }
                                        }
                                        ch3.updateAim(2);
                                        break;
                                    }
                                case 20:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isAnimationDone()) {
                                            ch3.setMode(11);
                                        }
                                        break;
                                    }
                                case 21:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isAnimationDone()) {
                                            ch3.setMode(17);
                                        }
                                        break;
                                    }
                                case 23:
                                    {
                                        Character ch3 = ch1;
                                        // Until hasArrived holds, flags are cleared each frame. On
                                        // arrival the unit faces direction 6 and moves by scaleX
                                        // and scaleY of angleSeed along deltaAngle(-1, 0), the
                                        // values just written to stateVars[17] and [18].
                                        if (!ch1.hasArrived()) {
                                            ch3.clearFlags();
                                            break;
                                        }
                                        ch3.extra = 6;
                                        ch3.data[18] = 0;
                                        ch3.data[17] = -1;
                                        ch3.moveByOffset(5, -1);
                                        int angle = AudioEngine.angleTo(ch3.data[17], ch3.data[18]);
                                        ch3.moveTo(ch3.x + GameScreen.scaleByWidth(angleSeed, angle), ch3.y + GameScreen.scaleByHeight(angleSeed, angle));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (ch1.hasFlag(131072)) {
                                ch1.applyMovement();
                            }
                        }
                    }
                    // Clears the cell bit set at the top of this case. Modes 7 and 17 leave it
                    // set. The mode is read after the update, so a unit that switched into 7 or 17
                    // this frame keeps its cell marked. Every path through the outer block reaches
                    // this line, including break outer.
                    if (self.mode != 7 && self.mode != 17) {
                        GameScreen.setTileBit(GameScreen.collisionBits,
                                ((self.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.y)) >> 4) * Animator.getTileWidth(2)
                                + ((self.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.x)) >> 4), 0);
                    }
                    return;
                }
            default:
                break;
        }
    }

    private static boolean introPlaying;
    private byte[] frameY = new byte[4];
    static int cursorPulse;

    /**
     * Needs both flag 4 and a fallback target that is still alive.
     */
    private boolean canAttackFallback() {
        if (hasFlag(4) && hasFallbackTarget()) {
            return true;
        }
        return false;
    }

    private boolean hasFallbackTarget() {
        if (fallbackTarget == null) {
            return false;
        }
        // A range of 0 or less counts as gone. The reference is dropped, and the companion too if
        // it points at the same piece.
        if (fallbackTarget.range <= 0) {
            if (companion == fallbackTarget) {
                companion = null;
            }
            fallbackTarget = null;
            return false;
        }
        return true;
    }

    private void computeHomePoint(Character piece, boolean keepSide) {
        if (homePoint == null) {
            homePoint = new int[2];
        }
        // For type 9, homePoint is replaced by the piece's tile coordinates, and only if that tile
        // is walkable; otherwise it keeps its previous value. The other branch writes fixed-point
        // pixel coordinates into the existing array instead.
        if (piece.type == 9) {
            int[] pl = new int[] {
                (piece.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(piece.x)) >> 4,
                (piece.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(piece.y)) >> 4
            };
            if (isWalkable(pl[0], pl[1])) {
                homePoint = pl;
                return;
            }
        } else {
            Actor playerSprite = GameScreen.playerSprite;
            int[] point = homePoint;
            boolean keep = keepSide;
            Actor other = piece;
            Actor player = playerSprite;
            Actor self = this;
            int[] bounds;
            // center of the other piece's bounds
            int centerX = (bounds = other.collisionBox)[0] + bounds[2] >> 1;
            int centerY = bounds[1] + bounds[3] >> 1;
            int stepX = 0;
            int stepY = 0;
            int tileX = (centerX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerX)) >> 4;
            int tileY = (centerY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerY)) >> 4;
            int steps = 0;
            int crossed = 0;
            // data[3] picks the axis: 0 works along x and 1 along y. Any other value leaves both
            // steps 0, so the point stays on the center tile.
            switch (other.data[3]) {
                case 0: {
                    // crossed is 1 when the player and this character are on opposite sides of the
                    // center, because their offsets have opposite signs. If not crossed, step from
                    // us toward the center; if crossed, step from the center toward us.
                    if ((crossed = (((player.x - centerX) * (self.x - centerX) < 0) ? 1 : 0)) == 0) {
                        stepX = ((centerX - self.x == 0) ? 0 : ((centerX - self.x < 0) ? -1 : 1));
                        break;
                    }
                    if (keep) {
                        break;
                    }
                    stepX = ((self.x - centerX == 0) ? 0 : ((self.x - centerX < 0) ? -1 : 1));
                    break;
                }
                case 1: {
                    if ((crossed = (((player.y - centerY) * (self.y - centerY) < 0) ? 1 : 0)) == 0) {
                        stepY = ((centerY - self.y == 0) ? 0 : ((centerY - self.y < 0) ? -1 : 1));
                        break;
                    }
                    if (keep) {
                        break;
                    }
                    stepY = ((self.y - centerY == 0) ? 0 : ((self.y - centerY < 0) ? -1 : 1));
                    break;
                }
                default:
                    break;
            }
            // When keepSide is set and the player is across the piece from us, the home point is
            // left unchanged. Otherwise, walk up to three tiles from the piece's center tile along
            // the chosen axis. The point lands on the center of the first blocking tile, or on the
            // center tile itself if none of the three blocks.
            if (!(keep && crossed != 0) && point != null) {
                for (int i = 1; i < 4; ++i) {
                    tileX += stepX;
                    tileY += stepY;
                    if (isBlocking(GameScreen.getTileType(tileX, tileY))) {
                        steps = i;
                        break;
                    }
                }
                // Example: center pixel 37, step +1, blocked at i = 2 gives 37 + 32 = 69, snapped
                // to tile 4, and a center of 64 + 8 = 72, then converted back to fixed-point.
                int offsetX = stepX * steps << 4;
                int offsetY = stepY * steps << 4;
                point[0] = (((centerX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerX)) + offsetX >> 4 << 4) + 8 < 0 ? -1 : 1)
                        * AudioEngine.toFixed(Math.abs(((centerX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerX)) + offsetX >> 4 << 4) + 8));
                point[1] = (((centerY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerY)) + offsetY >> 4 << 4) + 8 < 0 ? -1 : 1)
                        * AudioEngine.toFixed(Math.abs(((centerY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(centerY)) + offsetY >> 4 << 4) + 8));
                return;
            }
        }
    }

    private void snapToActor(int n) {
        if (n > 0) {
            Actor actor = (Character) Actor.findById(n);
            if ((Character) Actor.findById(n) != null) {
                moveTo(actor.x, actor.y);
            }
        }
    }

    /**
     * n <= 0 loads one frame built from extra. The other slots are set to -1, which marks the end
     * of the sequence for updateAnimation.
     */
    private void loadFrames(int n) {
        if (n <= 0) {
            for (int i = 0; i < this.frameData2.length; ++i) {
                this.frameData2[i] = -1;
                this.frameY[i] = -1;
            }
            this.frameData2[0] = (byte)(0 + super.extra);
            this.frameY[0] = 0;
            return;
        }
        if (n > 0) {
            this.animPiece = (Character) Actor.findById(n);
        }
        if (this.animPiece == null) {
            return;
        }
        this.frameData2[0] = (byte)this.animPiece.data[5];
        this.frameY[0] = (byte)this.animPiece.data[6];
        this.frameData2[1] = (byte)this.animPiece.data[7];
        this.frameY[1] = (byte)this.animPiece.data[8];
        this.frameData2[2] = (byte)this.animPiece.data[9];
        this.frameY[2] = (byte)this.animPiece.data[10];
        this.frameData2[3] = (byte)this.animPiece.data[11];
        this.frameY[3] = (byte)this.animPiece.data[12];
        this.lastTick = GameScreen.animTick;
        this.frameIndex = 0;
        this.attacking = true;
    }

    /**
     * Ping-pong animation driven by chaseTimer; a chaseTimer of 0 or less never advances. With two
     * or more queued actions, frames play forward, and at the last frame the cycle moves to the
     * neighbouring action, reversing at either end or at a negative slot. For example, queue [5,
     * 7, -1, -1] cycles 0, 1, 0, 1.
     */
    private void updateAnimation() {
        Character character = this;
        // 0: nothing to do, 1: frame changed, 2: moved on to the next queued action
        int step;
        if (GameScreen.hasElapsed(this.lastTick, character.chaseTimer) && character.chaseTimer > 0) {
            if (character.actionQueue[1] >= 0) {
                if (character.frameIndex < 3 && character.frameData2[character.frameIndex + 1] >= 0) {
                    character.frameIndex++;
                    step = 1;
                }
                else {
                    if (character.animating) {
                        if (character.cycleIndex >= 3 || character.actionQueue[character.cycleIndex + 1] < 0) {
                            character.animating = !character.animating;
                        }
                    }
                    else if (character.cycleIndex <= 0 || character.actionQueue[character.cycleIndex - 1] < 0) {
                        character.animating = !character.animating;
                    }
                    int direction = character.animating ? 1 : -1;
                    character.cycleIndex += direction;
                    character.loadFrames(character.actionQueue[character.cycleIndex]);
                    step = 2;
                }
            }
            else {
                // A single-frame sequence with a positive first frame just holds frame 0.
                // Otherwise frames bounce back and forth, with attacking as the direction flag.
                if (character.frameData2[1] < 0 && character.frameData2[0] > 0) {
                    character.frameIndex = 0;
                }
                else {
                    if (character.attacking) {
                        if (character.frameIndex >= 3 || character.frameData2[character.frameIndex + 1] < 0) {
                            character.attacking = !character.attacking;
                        }
                    }
                    else if (character.frameIndex <= 0 || character.frameData2[character.frameIndex - 1] < 0) {
                        character.attacking = !character.attacking;
                    }
                    int direction = character.attacking ? 1 : -1;
                    character.frameIndex += direction;
                }
                step = 1;
            }
        }
        else {
            step = 0;
        }
        int result = step;
        if (step == 1) {
            this.setFrame(this.frameIndex);
            return;
        }
        if (result == 2) {
            // Face the newly selected action's actor. For an id of 0 or less, or a missing actor,
            // getTargetPosition returns our own position.
            super.extra = (byte)GameScreen.directionOf(this.getTargetPosition(this.actionQueue[this.cycleIndex]), new int[] { super.x, super.y });
            this.setMode(3);
        }
    }

    private int[] getTargetPosition(int n) {
        final int[] newPoint = GameScreen.newPoint();
        Actor characterInstance = null;
        if (n > 0) {
            characterInstance = (Character) Actor.findById(n);
        }
        if (characterInstance != null) {
            newPoint[0] = characterInstance.x;
            newPoint[1] = characterInstance.y;
            return newPoint;
        }
        newPoint[0] = super.x;
        newPoint[1] = super.y;
        return newPoint;
    }

    private void updateAim(int mode) {
        if (mode < 0) {
            if (this.aimPiece != null) {
                this.setCollidable(this.aimPiece, false);
                this.aimPiece = null;
                this.aimPath = null;
            }
            return;
        }
        // The aim piece is spawned lazily, once, and disabled. A negative mode hides it and drops
        // both references, so the next call spawns a fresh one.
        if (this.aimPath == null) {
            this.aimPiece = (Character) Actor.spawn(new int[] { -9, 0, 0, 0, 0 });
            this.aimPiece.linkOwner = this;
            this.aimPiece.active = false;
            this.aimPath = new Animator(GameScreen.sprites[3], super.x, super.y);
        }
        // The animation restarts only when the aim piece was inactive, so repeated calls while it
        // is shown do not reset it. Mode 2 passes -1 where other modes pass 1.
        if (!isCollidable(this.aimPiece)) {
            this.setCollidable(this.aimPiece, true);
            this.aimPath.setAnimation(mode, (mode == 2) ? -1 : 1, true);
        }
    }

    private boolean isAimingAt(int fixed) {
        if (this.aimPiece == null || this.aimPath == null || !this.aimPiece.active) {
            return false;
        }
        // True only when the aim animation is in the requested state and has finished.
        if (this.aimPath.animation() != fixed || !this.aimPath.isFinished()) {
            return false;
        }
        return true;
    }

    /**
     * A type 18, 22 or 6 piece also matches a request for 18 or 22. A request for 6 matches only
     * type 6 itself.
     */
    private boolean isPieceType(int type) {
        boolean matches = super.type == type;
        if (!matches) {
            switch (super.type) {
                case 18:
                case 22:
                case 6: {
                    matches = (type == 18 || type == 22);
                    break;
                }
                default:
                    break;
            }
        }
        return matches;
    }

    private boolean canAttackDest(int n) {
        if (!isCollidable(this.target)) {
            return false;
        }
        Actor dest = this.target;
        int range = 9011;
        Character self = this;
        if (dest == null) {
            return false;
        }
        // The target must be within range and at the same depth or deeper. The line-of-sight test
        // uses pixel coordinates.
        if (self.isWithinRange(dest.x, dest.y, range) && self.depth <= dest.depth) {
            return GameScreen.isPathClear((self.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.x)),
                    (self.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(self.y)),
                    (dest.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(dest.x)),
                    (dest.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(dest.y)), 17);
        }
        return false;
    }

    private boolean isFalling() {
        if (super.mode != 10 && super.mode != 4 && super.mode != 11 && super.mode != 1 && super.mode != 6 && super.mode != 19 && !this.isSpecialState()) {
            return false;
        }
        return true;
    }

    private boolean isSpecialState() {
        if (super.mode != 12 && super.mode != 13 && super.mode != 15) {
            return false;
        }
        return true;
    }

    void setMode(int n) {
        // lastState is captured before the switch, because case 18 branches on the mode being
        // left. For 12 and 13, a failed findPath returns before mode changes, but lastState has
        // already been overwritten.
        this.lastState = super.mode;
        switch (n) {
            case 2: {
                if (this.aimState == 0) {
                    this.aimMode = 0;
                    if (super.type == 18) {
                        this.moveBy(35, 1, false);
                    } else if (super.type == 22) {
                        this.moveBy(20, 1, false);
                        this.updateAim(0);
                    }
                }
                else if (this.aimState == 1 || this.aimState == 2) {
                    this.aimMode = 1;
                    this.moveBy(40, 1, false);
                }
                AudioEngine.pulse(0, 100);
                this.aimLock = -1;
                break;
            }
            case 3: {
                if (super.type == 18) {
                    this.moveBy(10, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(36, -1, false);
                }
                break;
            }
            case 21: {
                if (super.type == 18) {
                    this.moveBy(20, 1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(25, 1, false);
                }
                break;
            }
            case 1: {
                if (super.type == 18) {
                    this.moveBy(0, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(0, -1, false);
                }
                break;
            }
            case 4: {
                this.data[19] = 0;
                if (super.type == 22) {
                    this.updateAim(0);
                }
                break;
            }
            case 5: {
                // This reads super.mode before line 519 overwrites it, so "mode 4" here means the
                // state being left.
                if (this.mode2 == 1 && super.mode == 4 && isCollidable(this.target)) {
                    this.moveBy(78, 1, false);
                    break;
                }
                this.moveBy(60, 1, false);
                break;
            }
            case 19: {
                // Entering state 19 or 17 restores range to maxHp.
                super.range = this.maxHp;
                this.ambushing = true;
                if (super.type == 18) {
                    this.moveBy(25, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(51, -1, false);
                }
                break;
            }
            case 17: {
                super.range = this.maxHp;
                this.hitCount = 0;
                this.data[7] = 0;
                if (super.type == 18) {
                    this.moveBy(25, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveByOffset(30, -1);
                }
                break;
            }
            case 18: {
                if (this.lastState == 17) {
                    if (super.type == 18) {
                        this.moveBy(30, 1, false);
                        break;
                    }
                    if (super.type == 22) {
                        this.moveBy(31, 1, false);
                    }
                    break;
                }
                if (super.type == 18) {
                    this.moveBy(30, 1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(52, 1, false);
                }
                break;
            }
            case 6: {
                if (super.type == 18) {
                    this.moveBy(20, 1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(46, 1, false);
                }
                break;
            }
            case 16: {
                if (super.type == 18) {
                    this.moveBy(5, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(5, -1, false);
                }
                break;
            }
            case 20: {
                if (super.type == 18) {
                    this.moveBy(0, 1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(0, 1, false);
                }
                break;
            }
            case 11: {
                if (super.type == 18) {
                    this.moveBy(15, -1, false);
                    break;
                }
                if (super.type == 22) {
                    this.moveBy(0, -1, false);
                }
                break;
            }
            case 12:
            case 13: {
                if (!this.findPath(this.aimTarget)) {
                    return;
                }
                break;
            }
            case 7: {
                GameScreen.mapX++;
                int frame;
                if (super.type == 22) {
                    frame = (this.mode2 == 10) ? 68 : 10;
                } else {
                    frame = (this.mode2 == 10) ? 84 : 65;
                }
                this.moveBy(frame, 1, false);
                GameScreen.playSound(33);
                this.setCollidable(this.aimPiece, false);
                super.depth = 9;
                break;
            }
            default:
                break;
        }
        super.mode = n;
        // The state-2 aim animation is hidden on entering any state except 6.
        if (n != 6 && isCollidable(this.aimPiece) && this.aimPath != null && this.aimPath.animation() == 2) {
            this.setCollidable(this.aimPiece, false);
        }
    }

    private void steerToTarget() {
        // In mode 16 the route is traced from the shared aim point to this character rather than
        // from it, because n3 is 1. Otherwise target must be non-null.
        if (super.mode == 16) {
            this.applyOffset(Character.aimX, Character.aimY, 1);
        }
        else {
            this.applyOffset(this.target.x, this.target.y, 0);
        }
        // data[19] is set only when the step failed and chaseTarget reports true.
        if (!this.canJump() && this.chaseTarget()) {
            this.data[19] = 1;
        }
    }

    private void steerOrChase() {
        final int n = this.data[17];
        final int n2 = this.data[18];
        if (super.mode == 16) {
            this.applyOffset(Character.aimX, Character.aimY, 1);
        }
        else {
            this.applyOffset(this.target.x, this.target.y, 0);
        }
        // If the new heading is blocked, restore the previous heading from data[17] and data[18]
        // and try it once more. Only if that also fails does chaseTarget run.
        if (this.canJump()) {
            this.data[19] = 0;
            return;
        }
        this.data[17] = n;
        this.data[18] = n2;
        if (!this.canJump()) {
            this.chaseTarget();
        }
    }

    private void applyOffset(final int n, final int n2, final int n3) {
        int[] r = null;
        // Only 0 and 1 are handled. Any other n3 leaves r null, and line 565 throws a
        // NullPointerException.
        if (n3 == 1) {
            r = GameScreen.deltaVec(n, n2, super.x, super.y, false);
        }
        else if (n3 == 0) {
            r = GameScreen.deltaVec(super.x, super.y, n, n2, false);
        }
        this.data[17] = r[0];
        this.data[18] = r[1];
    }

    private boolean canJump() {
        boolean moved = false;
        final int x = super.x;
        final int y = super.y;
        final int angle = AudioEngine.angleTo(this.data[17], this.data[18]);
        int speed = this.data[16];
        // Speed example: data[16] = 10 becomes 20 with the boost, and 20 * 7 / 10 = 14 in mode 5.
        // The integer division truncates.
        if (this.hasSpeedBoost()) {
            speed <<= 1;
        }
        if (super.mode == 5) {
            speed = speed * 7 / 10;
        }
        final int dx = GameScreen.scaleByWidth(speed, angle);
        final int dy = GameScreen.scaleByHeight(speed, angle);
        final int nextX = x + dx;
        final int nextY = y + dy;
        // Positions are fixed-point. Each conversion takes the absolute value, converts it and
        // puts the sign back, so positive and negative coordinates round the same way; the
        // following >> 4 turns pixels into 16-pixel tiles. For example, pixel 37 is tile 2, whose
        // center is (2 << 4) + 8 = 40.
        if (this.isReachable((nextX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(nextX)) >> 4,
                (nextY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(nextY)) >> 4)) {
            this.moveTo(nextX, nextY);
            moved = true;
        }
        else if (!this.isReachable((super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) >> 4,
                (super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) >> 4)) {
            // center of the current tile, in pixels
            final int centerX = ((super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) >> 4 << 4) + 8;
            final int centerY = ((super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) >> 4 << 4) + 8;
            if (this.isReachable(centerX >> 4, centerY >> 4)) {
                this.moveTo((centerX < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(centerX)),
                        (centerY < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(centerY)));
                moved = true;
            }
            else {
                // The loops visit only centerX - 16 and centerX, and likewise for y. That checks
                // the current tile and the tiles to its left, above and upper-left, never the
                // right or lower neighbours.
                final int minX = centerX - 16;
                final int maxX = centerX + 16;
                final int minY = centerY - 16;
                final int maxY = centerY + 16;
                for (int i = minX; i < maxX && !moved; i += 16) {
                    for (int j = minY; j < maxY; j += 16) {
                        if (this.isReachable(i >> 4, j >> 4)) {
                            this.moveTo((i < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(i)),
                                    (j < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(j)));
                            moved = true;
                            break;
                        }
                    }
                }
            }
        }
        return moved;
    }

    private static int cooldownStep;
    private static int power;
    private static int maxValue;
    private static int charge;
    private static Character[] ghostList;
    public static Character activeUnit;
    public static int burstMode;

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
        int angle = AudioEngine.angleTo(data[17], data[18]);
        int speed = data[16];
        // data[23] == 1 doubles the step length.
        if (hasSpeedBoost()) {
            speed <<= 1;
        }
        int deltaX = GameScreen.scaleByWidth(speed, angle);
        int deltaY = GameScreen.scaleByHeight(speed, angle);
        // Probes look this far past the step, toward the target, so a blocked tile is seen before
        // it is reached.
        int tolerance = AudioEngine.toFixed(5);
        int moveDx;
        int moveDy;
        if (Math.abs(dx) > Math.abs(dy)) {
            // When x dominates, the minor y axis is tried first. It passes if the tile one step
            // ahead plus the tolerance, or the tile at the tolerance alone, is reachable. x is
            // tried only when that fails.
            if (dy != 0 && (isReachable((oldX + deltaX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                    (oldY + deltaY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldY + deltaY + (dy > 0 ? tolerance : -tolerance))) >> 4)
                    || isReachable((oldX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX)) >> 4,
                    (oldY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldY + (dy > 0 ? tolerance : -tolerance))) >> 4))) {
                moveDx = AudioEngine.toFixed(0);
                moveDy = (dy < 0 ? -1 : 1) * AudioEngine.toFixed(1);
            } else if (dx != 0 && (isReachable((oldX + deltaX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldX + deltaX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY + deltaY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY + deltaY)) >> 4)
                    || isReachable((oldX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY)) >> 4))) {
                moveDx = (dx < 0 ? -1 : 1) * AudioEngine.toFixed(1);
                moveDy = AudioEngine.toFixed(0);
            } else if (dy > 0) {
                moveDx = AudioEngine.toFixed(0);
                moveDy = AudioEngine.toFixed(1);
            } else if (dy < 0) {
                moveDx = AudioEngine.toFixed(0);
                moveDy = -1 * AudioEngine.toFixed(1);
            } else {
                moveDx = AudioEngine.toFixed(0);
                // dy is 0 here, so the sign is random. The magnitude is always scaleFixed(1),
                // since the second draw only feeds Math.abs.
                moveDy = (AudioEngine.nextRandom() % 100 < 50 ? 1 : -1)
                        * AudioEngine.toFixed(Math.abs(AudioEngine.nextRandom() % 100 < 50 ? 1 : -1));
            }
        } else if (Math.abs(dx) < Math.abs(dy)) {
            if (dx != 0 && (isReachable((oldX + deltaX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldX + deltaX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY + deltaY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY + deltaY)) >> 4)
                    || isReachable((oldX + (dx > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldX + (dx > 0 ? tolerance : -tolerance))) >> 4,
                    (oldY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY)) >> 4))) {
                moveDx = (dx < 0 ? -1 : 1) * AudioEngine.toFixed(1);
                moveDy = AudioEngine.toFixed(0);
            } else if (dy != 0 && (isReachable((oldX + deltaX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                    (oldY + deltaY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldY + deltaY + (dy > 0 ? tolerance : -tolerance))) >> 4)
                    || isReachable((oldX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX)) >> 4,
                    (oldY + (dy > 0 ? tolerance : -tolerance) < 0 ? -1 : 1)
                            * AudioEngine.fromFixed(Math.abs(oldY + (dy > 0 ? tolerance : -tolerance))) >> 4))) {
                moveDx = AudioEngine.toFixed(0);
                moveDy = (dy < 0 ? -1 : 1) * AudioEngine.toFixed(1);
            } else {
                if (dx > 0) {
                    moveDx = AudioEngine.toFixed(1);
                } else if (dx < 0) {
                    moveDx = -1 * AudioEngine.toFixed(1);
                } else {
                    moveDx = (AudioEngine.nextRandom() % 100 < 50 ? 1 : -1)
                            * AudioEngine.toFixed(Math.abs(AudioEngine.nextRandom() % 100 < 50 ? 1 : -1));
                }
                moveDy = AudioEngine.toFixed(0);
            }
        } else {
            // Equal distances: pick an axis at random.
            boolean vertical = AudioEngine.nextRandom() % 100 < 50;
            moveDx = vertical ? AudioEngine.toFixed(0) : (dx < 0 ? -1 : 1) * AudioEngine.toFixed(1);
            moveDy = vertical ? (dy < 0 ? -1 : 1) * AudioEngine.toFixed(1) : AudioEngine.toFixed(0);
        }
        // Every branch leaves one of moveDx, moveDy at scaleFixed(0), so the step runs along one
        // axis at full speed.
        int angle2 = AudioEngine.angleTo(moveDx, moveDy);
        deltaX = GameScreen.scaleByWidth(speed, angle2);
        deltaY = GameScreen.scaleByHeight(speed, angle2);
        // x is tried before y, and data[17]/data[18] are overwritten with the axis actually taken.
        // If neither tile is reachable, the position is unchanged and false is returned.
        if (deltaX != 0 && isReachable((oldX + deltaX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX + deltaX)) >> 4,
                (oldY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY)) >> 4)) {
            data[17] = moveDx;
            data[18] = 0;
            moveTo(oldX + deltaX, oldY);
            moved = true;
        } else if (deltaY != 0 && isReachable((oldX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldX)) >> 4,
                (oldY + deltaY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(oldY + deltaY)) >> 4)) {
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
        int tx = (super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) >> 4;
        int ty = (super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) >> 4;
        return collidesAt(tx, ty) || !GameScreen.isTileFree(blockMap, tx, ty);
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
            GameScreen.mapSprites[0].getFrameRect(0, 0, tmpRect, 0);
            tmpRect[0] += (aimX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(aimX));
            tmpRect[1] += (aimY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(aimY));
            // The frame rect arrives as x, y, width, height. Adding the origin turns entries 2 and
            // 3 into right and bottom for containsPoint.
            tmpRect[2] += tmpRect[0];
            tmpRect[3] += tmpRect[1];
            collided = GameScreen.pointInRect(px, py, tmpRect);
        }
        if (collided) {
            return collided;
        }
        for (int i = 0; i < visibleCount; i++) {
            Actor actor = actors[visibleList[i]];
            if (actor.hasFlag(524288)) {
                // Obstacle box is 120 pixels square, centred on the actor's x and on its y raised
                // by half its anchorY.
                tmpRect[0] = (actor.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(actor.x)) - 60;
                tmpRect[1] = (actor.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(actor.y)) - (actor.anchorY >> 1) - 60;
                tmpRect[2] = (actor.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(actor.x)) + 60;
                tmpRect[3] = (actor.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(actor.y)) - (actor.anchorY >> 1) + 60;
            }
            if (collided = GameScreen.pointInRect(px, py, tmpRect)) {
                break;
            }
        }
        return collided;
    }

    private boolean isReachable(int tileX, int tileY) {
        if (!GameScreen.isTileFree(GameScreen.collisionBits, tileX, tileY)) {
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
                active = false;
                break;
            }
            case 3: {
                active = false;
                super.depth = -1;
                // data[1] becomes 2, so later calls only record the mode.
                data[1] = 2;
                GameScreen.playerSprite.decideNextState();
                break;
            }
            default: {
                break;
            }
        }
        moveBy(anim, 1, true);
    }

    // Charge fills while the player is in mode 130 and drains at half rate otherwise;
    // the displayed value eases toward its target by a fixed step.
    private void updateCharge() {
        if (GameScreen.playerSprite == null || GameScreen.playerSprite.partner == null) {
            return;
        }
        if (!Character.autoPilot) {
            // With power 10, charge rises 10 per call in mode 130 and falls 5 otherwise, clamped
            // to 0..maxValue.
            if (GameScreen.playerSprite.mode == 130) {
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
        if (GameScreen.scriptParam == 2 && data[1] != 11) {
            return;
        }
        if (data[1] == 1 && data[7] == 164 || data[1] == 13) {
            if (GameScreen.playerSprite.extra != data[10]) {
                return;
            }
        }
        if (data[1] == 1 && data[7] == 170 && GameScreen.playerSprite.extra != data[8]) {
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
            active = false;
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
                if (data[1] == 11 && GameScreen.scriptParam != 2) {
                    return;
                }
                // Type 164 moves the player to this actor's centre, half of data[2] and data[3]
                // from its position, when data[8] and data[9] are non-negative.
                if (data[1] == 1 && data[7] == 164 && data[8] >= 0 && data[9] >= 0) {
                    GameScreen.playerSprite.moveTo(
                            super.x + (data[2] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[2] >> 1)),
                            super.y + (data[3] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3] >> 1)));
                }
                if (data[1] == 2) {
                    super.mode &= 0xFFFFFFFB;
                }
                if (data[1] == 11 && AudioEngine.lastKey() == -1) {
                    super.mode &= 0xFFFFFFFB;
                }
                // A positive data[6] routes through sendCommand instead of dispatchCommand.
                if (data[6] > 0) {
                    GameScreen.sendCommand(data[6], data[7], data[8], data[9]);
                    break;
                }
                GameScreen.dispatchCommand(data[7], data[8], data[9], data[10], data[15]);
                break;
            }
            default: {
                return;
            }
        }
    }

    private boolean tryAttack() {
        boolean have1 = false;
        if (GameScreen.locked) {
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
                GameScreen.playSound(7);
            }
            return true;
        }
        int tempX = 0;
        int tempY = 0;
        Character t;
        // canAct becomes a data[2] by data[3] box centred on actor data[12], and this unit moves
        // to its top-left corner. data[2] = 32 spans x - 16 to x + 16.
        if ((t = (Character) Actor.findById(data[12])) != null) {
            collisionBox[0] = t.x - (data[2] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[2] >> 1));
            collisionBox[1] = t.y - (data[3] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3] >> 1));
            collisionBox[2] = t.x + (data[2] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[2] >> 1));
            collisionBox[3] = t.y + (data[3] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3] >> 1));
            moveTo(t.x - (data[2] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[2] >> 1)),
                    t.y - (data[3] >> 1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3] >> 1)));
        }
        if (data[5] > 0) {
            // The loop does not stop at a match, so the last visible actor with id data[5] wins.
            // With no match, the point stays at 0,0.
            for (int i = 0; i < visibleCount; i++) {
                if (actors[visibleList[i]].id == data[5]) {
                    tempX = actors[visibleList[i]].x;
                    tempY = actors[visibleList[i]].y;
                }
            }
        } else if (GameScreen.bossSprite != null) {
            tempX = GameScreen.bossSprite.x;
            tempY = GameScreen.bossSprite.y;
        } else {
            // When dirty, the point is the middle of the top edge of the player's canAct box.
            tempX = !riding ? GameScreen.playerSprite.x : GameScreen.playerSprite.collisionBox[0] + GameScreen.playerSprite.collisionBox[2] >> 1;
            tempY = !riding ? GameScreen.playerSprite.y : GameScreen.playerSprite.collisionBox[1];
        }
        // Outside the box, the latch bit is cleared so the trigger can fire later. In state 1 it
        // is neither fired nor cleared.
        if (GameScreen.pointInRect(tempX, tempY, collisionBox)) {
            if (GameScreen.scriptParam != 1) {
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
    public final void respond(int x, int y, int ignored) {
        createUnit(x, y, 1, true);
    }

    public static void createUnit(int x, int y, int kind, boolean unitActive) {
        int effect = GameScreen.randomBetween(3, 8);
        Character unit;
        (unit = (Character) Actor.spawn(new int[]{-4, 0,
                (x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(x)),
                (y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(y)), 2, 0, kind})).activate();
        unit.unitActive = unitActive;
        setPriorityTarget(unit);
        if (GameScreen.isBossWorld()) {
            if (activeUnit != null && activeUnit.active && burstMode == 1) {
                Actor.spawnLine(x, y, AudioEngine.toFixed(40), AudioEngine.toFixed(20));
            }
        } else {
            Actor.spawnBurst(effect, x, y, -1);
        }
        GameScreen.playSound(16);
        GameScreen.shakeScreen(5, 10);
        GameScreen.vibrateIfOn(200);
    }

    static boolean useItem(int kind, int count, int pickupsValue) {
        Character player = GameScreen.playerSprite;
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
                    displayText = GameScreen.getText(kind + 127);
                    if (kind == 6) {
                        displayText = displayText + " x " + found;
                    }
                    GameScreen.playSound(34);
                }
                break;
            }
            case 100: {
                displayText = GameScreen.getText(145) + " + " + 150;
                GameScreen.attempts++;
                GameScreen.playSound(7);
                break;
            }
            case 98: {
                if (player.gridCells != null && player.maxCellCost(count) > 0) {
                    displayText = GameScreen.getText(138);
                    GameScreen.playSound(34);
                }
                break;
            }
            case 99: {
                displayText = GameScreen.getText(126);
                // Integer third of maxHp, capped at maxHp; maxHp 100 heals 33.
                int heal = player.maxHp / 3;
                player.range += heal;
                if (player.range > player.maxHp) {
                    player.range = player.maxHp;
                }
                GameScreen.playSound(7);
                break;
            }
            default: {
                break;
            }
        }
        if (pickupsValue > 0) {
            GameScreen.dispatchCommand(100, 1, pickupsValue, -1, -1);
        }
        return true;
    }

    static void drawMessage() {
        Actor player;
        if ((player = GameScreen.playerSprite) == null) {
            return;
        }
        if (displayText != null) {
            // Reference comparison: this matches only when displayText is the very String object
            // returned by getText(124).
            if (displayText == GameScreen.getText(124)) {
                int y = GameScreen.isFirstWorld() ? 10 : 35;
                GameScreen.fonts[0].drawString(AudioEngine.graphics, displayText, 15, y, 20);
            } else if (!GameScreen.isBossWorld()) {
                Actor actor = GameScreen.isFirstWorld() ? leader : player;
                int centerX = actor.drawX;
                int baseY = actor.drawY - 47;
                // The rise grows by one pixel per 20 units of elapsed display time. delayTimer 900
                // gives 30, which is then passed to clampValue with 45.
                int y = AudioEngine.min(45, (1500 - delayTimer) / 20);
                GameScreen.fonts[0].measure(displayText);
                // With a half-width of 50, a centre of 20 moves to 58 and one of 380 moves to 342.
                int half = Sprite.textWidth() >> 1;
                // keep the text inside the 8..392 screen band
                centerX = centerX - half < 8 ? 8 + half : (centerX + half > 392 ? 392 - half : centerX);
                GameScreen.fonts[0].drawString(AudioEngine.graphics, displayText, centerX, baseY - y, 17);
            }
            // The timer runs only while not paused, and the message clears once it reaches 0.
            if (!GameScreen.paused) {
                delayTimer -= AudioEngine.frameDelta;
                if (delayTimer <= 0) {
                    displayText = null;
                    delayTimer = 0;
                }
            }
        }
    }

    private boolean processReadyAction() {
        if (GameScreen.locked) {
            return false;
        }
        boolean ready;
        if (data[3] == 0 && canControl()) {
            GameScreen.playSound(7);
            ready = true;
        } else {
            // Type 1 records lastTurnType even when nothing fires.
            if (data[3] == 1) {
                minSpeed = 1;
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
                GameScreen.selectEntry(sub2);
            } else if (type == 1) {
                GameScreen.refreshEntry(sub2, false);
            } else if (type == 2) {
                GameScreen.refreshEntry(sub2, true);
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
        switch (data[3]) {
            case 1: return type == 1;
            case 2: return type == 0;
            case 3: return type == 8;
            case 5: return type == 13;
            default: return false;
        }
    }

    private boolean isMoveAction() {
        int action = data[3];
        return action == 1 || action == 5 || action == 2;
    }

	private static int[] scratch;
	
	private static boolean exploded;

	/**
	 * Sets up this character from the record in echo according to its type. Returns the slot mask
	 * to apply: 1 by default, 0 or 1 << slot for some types, or applyFlags' result.
	 */
	final int setup(final int[] echo) {
		// d is 1 unless type 40 reuses it as a sign, so the length for types 18 and 22 uses plain
		// toFixed(3) and toFixed(6).
		int count = 1, d = 1;
		// Cleared before the switch so only type 21 can leave bit 2 set.
		stateFlags = 0;
		
		switch (super.type) {
			case -9:
				break;
			case -6:
				super.depth = 11; 
				super.frameId = 6; 
				super.frameState = 1; 
				super.direction = 0;
				super.facing = 1;
				activate();
				break;
			case -4:
				super.depth = 20; 
				super.frameId = 4; 
				super.frameState = 1; 
				super.direction = echo[5];
				super.facing = 1;
				break;
			case -5:
				super.depth = 0; 
				super.frameId = 4; 
				super.frameState = 1; 
				super.direction = 2;
				super.facing = 1;
				break;
			case -3: 
				data = new int[7];
				super.depth = 100; 
				super.frameId = 1; 
				super.frameState = 1; 
				super.direction = 1;
				super.facing = -1;
				// The OR keeps existing flags; on an int, 0x80000000 is the sign bit, so flags
				// becomes negative.
				super.flags |= 0x80000000;
				break;
			case -2:
				break;
			case 0:
				super.depth = 1; 
				super.frameId = 3; 
				super.frameState = 0; 
				break;
			case 4: 
				int size;
				// Copies up to echo[4] values starting at echo[5]; data is allocated only when
				// echo[4] is positive.
				if ((size = echo[4]) > 0) {
					data = new int[17];
					for (int i = 0; i < size; i++)
						data[i] = echo[i + 5];
				}
				super.depth = 0; 
				super.mode = data[4];
				active = (super.mode & 1) != 0;
				// toFixed gets the magnitude and the sign is reapplied, e.g. -5 becomes
				// -toFixed(5). Entries 2 and 3 are the corner at echo[2..3] shifted by data[2..3].
				collisionBox[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				collisionBox[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				collisionBox[2] = (echo[2] + data[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[2]));
				collisionBox[3] = (echo[3] + data[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[3]));
				data[12] = -20;
				break;
			case 5: 
				super.frameId = 0; 
				super.frameState = 2; 
				super.depth = 10 + echo[9]; 
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[43];
				super.range = echo[11];
				if (this == GameScreen.playerSprite)
					super.range = super.range * 100 / 100;
				data[33] = super.range;
				active = echo[10] == 1;
				data[1] = echo[13];
				data[2] = echo[12];
				data[4] = 0;
				data[12] = 0;
				data[20] = -1;
				data[7] = 0;
				data[27] = Character.defaultLimit;
				data[28] = 0;
				data[32] = 0;
				data[34] = echo[14];
				// Created once and shared by every type 5 character.
				if (decoy == null)
					decoy = (Character) Actor.spawn(new int[] { 0, -2, 0, 0, 0 });
				super.flags |= 0x80000000;
				break;
			case 36: 
				super.frameId = echo[10]; 
				super.flags = echo[5] | 0x80000000;
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				active = false;
				// Holds the type 36 character set up most recently.
				activeUnit = this;
				break;
			case 6: case 18: case 22:
				// Java's % keeps the sign, so extra stays in -7..7.
				super.extra = echo[18] % 8;
				if (super.type == 18)
					super.frameId = 2;
				else if (super.type == 22)
					super.frameId = 3;
				else
					super.frameId = 4;
				super.frameState = 2; 
				super.depth = 10 + echo[9]; 
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				super.flags = echo[5];
				data = new int[24];
				super.range = echo[11];
				active = echo[10] == 1;
				data[1] = echo[12];
				data[3] = echo[13];
				data[4] = echo[14];
				data[5] = echo[15];
				data[6] = echo[16];
				data[7] = 0;
				data[8] = echo[17];
				// For example, 5 * 256 / 10 = 128. Multiplying first keeps precision before the
				// division truncates.
				data[9] = echo[19] * 256 / 10;
				data[11] = echo[21];
				data[13] = echo[23];
				if (super.type == 18 || super.type == 22) {
					data[16] = AudioEngine.length(d * AudioEngine.toFixed(Math.abs(3)), d * AudioEngine.toFixed(Math.abs(6)));
					super.flags |= 0x40000000;
				}
				else if (super.type == 6) {
					applyFlagDigits();
					if (hasFlag(1) || data[6] > 0)
						super.flags |= 0x40000000;
				}
				if (Character.scratch == null)
					Character.scratch = new int[7];
				break;
			case 8: 
				super.frameId = echo[16]; 
				super.depth = 10 + echo[14]; 
				dead = echo[13] <= 0;
				super.direction = echo[9];
				super.facing = -1;
				super.range = echo[7];
				active = echo[6] == 1;
				data = new int[6];
				data[0] = echo[5];
				data[3] = echo[12];
				data[2] = echo[11];
				data[1] = echo[10];
				super.slot = echo[15];
				super.extra = data[3];
				count = applyFlags(1 << super.slot);
				super.flags = data[0];
				break;
			case 9:
				data = new int[3];
				data[1] = echo[6];
				data[2] = echo[7];
				super.range = 1;
				break;
			case 10: 
				data = new int[13];
				// A zero entry becomes -1, so data[1..12] never hold 0 after setup. data[0] is
				// left at 0.
				data[1] = (echo[6] == 0) ? -1 : echo[6];
				data[2] = (echo[7] == 0) ? -1 : echo[7];
				data[3] = (echo[8] == 0) ? -1 : echo[8];
				data[4] = (echo[9] == 0) ? -1 : echo[9];
				data[5] = (echo[10] == 0) ? -1 : echo[10];
				data[6] = (echo[11] == 0) ? -1 : echo[11];
				data[7] = (echo[12] == 0) ? -1 : echo[12];
				data[8] = (echo[13] == 0) ? -1 : echo[13];
				data[9] = (echo[14] == 0) ? -1 : echo[14];
				data[10] = (echo[15] == 0) ? -1 : echo[15];
				data[11] = (echo[16] == 0) ? -1 : echo[16];
				data[12] = (echo[17] == 0) ? -1 : echo[17];
				break;
			case 12:
				super.depth = 10; 
				super.frameId = 0; 
				dead = echo[7] <= 0;
				super.direction = echo[6];
				super.facing = -1;
				active = echo[8] == 1;
				data = new int[5];
				data[0] = echo[5];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 16: 
				super.frameId = 3; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				super.range = 1;
				break;
			case 20:
				super.frameId = 8; 
				super.direction = 4;
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				data = new int[4];
				data[0] = echo[5];
				data[1] = echo[9];
				data[2] = echo[10];
				super.slot = echo[11];
				super.flags = data[0];
				// Java masks the shift to 5 bits: slot 32 gives 1, and slot 31 gives a negative
				// mask.
				count = 1 << super.slot;
				break;
			case 21:
				data = new int[12];
				for (int i = 0; i < 12; i++)
					data[i] = echo[i + 6];
				super.depth = 10 + echo[15];
				super.range = 1;
				active = echo[10] == 1;
				if (isMoveAction())
					stateFlags |= 2;
				collisionBox[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				collisionBox[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				collisionBox[2] = (echo[2] + data[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[1]));
				collisionBox[3] = (echo[3] + data[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[2]));
				// Offset is the centre of the box. >> rounds toward negative infinity: 7 >> 1 = 3,
				// but -7 >> 1 = -4.
				moveTo((echo[2] + (data[1] >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + (data[1] >> 1))), (echo[3] + (data[2] >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + (data[2] >> 1))));
				super.timer = 0;
				break;
			case 23: 
				super.frameId = 11; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				active = false;
				data = new int[6];
				data[0] = echo[5];
				super.slot = echo[9];
				data[2] = echo[10];
				// Converting before dividing by 100 keeps the fraction; dividing first would turn
				// 250 into 2.
				data[3] = (AudioEngine.toFixed(echo[11]) / 100);
				data[4] = (AudioEngine.toFixed(echo[12]) / 100);
				data[5] = (AudioEngine.toFixed(echo[13]) / 100);
				speed = data[3];
				super.flags = data[0] | 0x80000000;
				count = 1 << super.slot;
				break;
			case 24: 
				super.frameId = 14; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				// These statics are shared, so setting up any type 24 resets them for all.
				Character.grabOffset = 100;
				Character.accum = 0;
				data = new int[6];
				data[0] = echo[5];
				super.slot = echo[9];
				data[3] = echo[10];
				data[4] = echo[11];
				data[5] = echo[12];
				data[2] = Character.baseValue;
				count = 1 << super.slot;
				super.flags = data[0] | 0x80000000;
				break;
			case 25: 
				super.frameId = 12; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				data = new int[6];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				super.flags = echo[5];
				super.mode = 0;
				count = 1 << super.slot;
				break;
			case 27: 
				// The mask stays 0 unless the optional field echo[13] is present.
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[10];
				dead = echo[9] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[6];
				data[0] = echo[5];
				data[1] = echo[7];
				data[2] = echo[8];
				data[3] = echo[11];
				data[4] = echo[12];
				super.range = 1;
				if (echo.length > 13) {
					super.slot = echo[13];
					count = 1 << super.slot;
				}
				super.flags = data[0];
				break;
			case 28: 
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[9];
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[4];
				data[0] = echo[5];
				data[1] = echo[7];
				data[2] = echo[10];
				super.range = 1;
				if (echo.length > 11) {
					super.slot = echo[11];
					count = 1 << super.slot;
				}
				super.flags = data[0];
				// When echo is shorter than 12, applyFlags receives 0.
				count = applyFlags(count);
				break;
			case 29:
				data = new int[9];
				for (int i = 0; i < 9; i++)
					data[i] = echo[i + 6];
				super.depth = 10 + echo[14];
				active = echo[10] == 1;
				dead = echo[8] <= 0;
				collisionBox[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				collisionBox[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				collisionBox[2] = (echo[2] + data[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[0]));
				collisionBox[3] = (echo[3] + data[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[1]));
				// Unlike type 21, the offset here is the corner echo[2..3], not the centre.
				moveTo((echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2])), (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3])));
				// data[2] is echo[8], the same field that decides dead. For example, 3 gives 3000.
				super.timer = data[2] * 1000;
				super.flags |= 0x80000000;
				break;
			case 30:
				super.frameId = echo[13];
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8];
				dead = echo[7] <= 0;
				data = new int[11];
				super.range = echo[9];
				counter = 0;
				data[0] = echo[5];
				data[1] = echo[8];
				data[2] = echo[10];
				data[3] = echo[11];
				data[4] = echo[12];
				super.flags = data[0] | 0x80000000;
				count = 1;
				break;
			case 31:
				super.frameId = 17; 
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[11];
				data[0] = echo[5];
				data[1] = echo[8];
				data[2] = echo[9];
				data[3] = echo[10];
				data[4] = echo[11];
				data[5] = echo[12];
				data[6] = echo[13];
				data[7] = echo[14];
				data[8] = echo[15];
				data[9] = echo[16];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 32: 
				super.frameId = 21; 
				super.direction = echo[6];
				super.facing = -1;
				active = echo[9] > 0;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[3];
				data[0] = echo[5];
				data[1] = echo[8];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 33: 
				super.frameId = 22; 
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[3];
				data[0] = echo[5];
				data[1] = echo[8];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 39:
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[9];
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[10];
				data[1] = echo[10];
				data[0] = echo[5];
				if (echo.length > 11) {
					super.range = echo[11];
					// Left at 0 when echo[11] is absent or is -1.
					data[4] = echo[11] == -1 ? 0 : 1;
				}
				if (echo.length > 12)
					data[2] = echo[12];
				if (echo.length > 13)
					data[3] = echo[13];
				if (echo.length > 14) {
					super.slot = echo[14];
					count = 1 << super.slot;
				}
				if (echo.length > 15)
					data[6] = echo[15];
				if (echo.length > 16)
					data[9] = echo[16];
				count = applyFlags(count);
				super.flags = data[0];
				break;
			case 40:
				super.frameId = 25; 
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[17];
				data[0] = echo[9];
				// d now holds only the sign of echo[10] and is reused below for echo[15].
				d = echo[10] < 0 ? -1 : 1;
				data[1] = d * AudioEngine.toFixed(Math.abs(echo[10]));
				data[2] = echo[11];
				data[3] = echo[12];
				data[4] = echo[13];
				data[5] = echo[14];
				d = echo[15] < 0 ? -1 : 1;
				data[14] = d * AudioEngine.toFixed(Math.abs(echo[15]));
				active = (echo[16] > 0);
				super.flags |= 0x40000000;
				data[11] = 240;
				// Records the position as it stands when setup runs.
				data[12] = super.x;
				data[13] = super.y;
				data[16] = 60;
				data[6] = data[3];
				// Adds 360 until data[4] is at least data[3], e.g. 300 and 30 become 300 and 390.
				// data[6] keeps the start value.
				while (data[3] > data[4])
					data[4] += 360;
				if (effect == null) {
					effect = new Animator(GameScreen.sprites[1], 0, 0);
					effect.setAnimation(5, -1);
				}
				// Only type 40 allocates these, with room for 10 actors each.
				hitList = new Actor[10];
				hitA = new Actor[10];
				super.timer = 0;
				break;
			case 42: 
				super.frameId = 5; 
				super.frameState = 2;
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				active = echo[9] == 1;
				super.range = echo[10];
				break;
			case 43:
				super.frameId = 3; 
				super.frameState = 0; 
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[8];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				data[4] = echo[12];
				data[5] = echo[13];
				data[6] = echo[14];
				data[7] = echo[15];
				// Bit 12 of mode is the lowest bit of data[1]: 3 sets 0x3000 and makes active
				// true, while 2 sets 0x2000 and leaves it false. Because of the OR, a bit 12 that
				// is already set stays set.
				super.mode |= data[1] << 12;
				active = (super.mode & 0x1000) != 0;
				break;
			default:
				clearFlags();
				break;
		}
		// Copied after the switch, so types that never set range keep the range this object
		// already had.
		maxHp = super.range;
		return count;
	}

	private static int baseValue;
	
	static int grabOffset;

    public static Animator  font;

    /* ================================================================== */
    /*  ANIMATION / STATE                                                 */
    /* ================================================================== */
                  // animation frame data

    private static Animator      finishSprite;
    private static Animator      aimSprite;
    private static Animator      bombShooter;

    // ---- gameplay state ----

    private static int lastTurnType;
    private static boolean       modeFlag;
    // ---- boss battle system ----

    // ---- wave / countdown timing ----
    private static int  countdownStart;
    private static int  countdownLeft;
    private static boolean fleeing;
    private static Character focusTarget;

    /**
     * Sets up this actor by its type. Shared static sprites are built only when still null, so the
     * first actor of a type creates them and later actors reuse them.
     */
    final void activate() {
        switch (super.type) {

            case -5: case -4: case -3:
            case  0: case 20:
            case 23: case 24:
            case 27: case 28: case 39: {
                attachAnimator();

                if (super.type == 23) {
                    // Only the instance with stateVars[2] == 1 takes the boss path. It resets the
                    // static battle state, which every instance shares.
                    if (data[2] == 1) {
                        Character buf = this;
                        active        = true;
                        GameScreen.bossSprite    = buf;
                        GameScreen.focusSprite   = buf;
                        boss          = false;
                        modeFlag      = true;

                        aggro         = false;
                        exploded      = false;
                        fired         = false;
                        bossDashSpeed      = 0;
                        // Difficulty 0 gives 1320, 1 gives 1200, and any other value gives 1080.
                        // The same figure is copied to maxHp.
                        if      (GameScreen.difficulty == 0) range            = 1320;
                        else if (GameScreen.difficulty == 1) range            = 1200;
                        else                   range            = 1080;
                        maxHp         = range;
                        bossHurtCooldown     = 0;
                        lastTurnType          = 100;
                        zoneOffset    = 0;
                        countZ        =  0;
                        clockRunning  = false;
                        countdownActive    = false;
                        // The countdown restarts at countdownStart each time the boss initializes.
                        countdownLeft = countdownStart;
                        fleeing       = false;
                        focusTarget        = null;
                        // bossSprite was just set to this actor, so this clears this actor's own
                        // carrier.
                        GameScreen.bossSprite.carrier    = null;
                        selectColumn(0);
                        buf.setState2(9);
                    } else {
                        // A type 23 actor that is not the boss takes its speed from stateVars[3].
                        speed         = data[3];
                    }
                    // indicatorAnim is shared with type 18, so whichever type initializes first
                    // creates it.
                    if (indicatorAnim == null) {
                        indicatorAnim = new Animator(GameScreen.spriteFor(16, 0), super.drawX, super.drawY);
                        indicatorAnim.setAnimation(0, -1, true);
                    }
                    if (finishSprite == null) {
                        finishSprite = new Animator(GameScreen.spriteFor(11, 0), super.drawX, super.drawY);
                        finishSprite.setAnimation(17, 1, true);
                    }
                } else if (super.type == 24) {
                    canFire = false;
                }
                break;
            }

            case 4: {
                super.anchorX = data[2];
                super.anchorY = data[3];
                refreshSolid();
                break;
            }

            case 5: {

                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                // An existing animator is kept, so running this again does not replace it. Only
                // type 40 always builds a new one.
                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);

                if (font == null) {
                    font = new Animator(Actor.icons[3], 0, 0);
                    font.setAnimation(18, -1);
                }

                cachedPath         = new int[7];
                int cellIndex;
                resetCell(cellIndex = data[34]);
                if (!GameScreen.isFirstWorld()) {
                    int gridIdx;
                    // A slot from 0 to 5 flags both that slot and slot 0, and copies column 4 of
                    // the matching rowTable row into element 7.
                    if ((gridIdx = data[2]) != -1 && gridIdx < 6) {
                        cellFlags[cellIndex][gridIdx]          = true;
                        animFrames[cellIndex][gridIdx][7] = rowTable[gridIdx][4];
                        cellFlags[cellIndex][0]           = true;
                        animFrames[cellIndex][0][7]   = rowTable[0][4];
                    }
                    // The chained assignment stores one new array in both animFrames and
                    // gridCells, so changes through either one show in the other.
                    gridCells             = animFrames[cellIndex][gridIdx] = newStatArray(gridIdx, cellIndex);
                    colBuf         = newStatArray(6, cellIndex);
                }

                // Initializing a type 5 actor clears the global input, pause and auto-pilot state.
                riding = false;
                leader = null;
                GameScreen.keyBuffer = false;

                autoPilot = false;
                GameScreen.movingCount  = 0;
                bulletCount  = 0;
                displayText  = null;
                aimValid   = false;
                paused     = false;

                // Only an actor that is active at spawn becomes current.
                if (active) {
                    makeCurrent();
                }
                break;
            }

            case -6: case 12: case 16: case 25: case 31: case 32: case 33: case 42:
                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);
                break;

            case 8: {
                // With no map, type 8 skips all setup and leaves its anchor and animator
                // unchanged.
                if (currentSprite() == null) {
                    break;
                }
                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                if (animator == null) {
                    // Type 8 takes its image from applyFlags by frameId rather than from the map.
                    animator = new Animator(Actor.icons[super.frameId], super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);
                refreshSolid();
                break;
            }

            case 6: case 18:  case 22:
                if (super.type == 18) {
                    if (indicatorAnim == null) {
                        indicatorAnim = new Animator(GameScreen.spriteFor(16, 0), super.drawX, super.drawY);
                        indicatorAnim.setAnimation(0, -1, true);
                    }
                }
                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);

                // An actor that is inactive at spawn gets hasBeenActivated cleared and skips initType.
                if (!active) {
                    hasBeenActivated = false;  // not active at spawn
                    break;
                }
                initType();
                break;

            case 36: {

                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }

                // One null check guards all three aim sprites, so they are only ever created
                // together. With frameId 2, bombShooter is created but never started.
                if (aimSprite == null) {
                    aimSprite = new Animator(currentSprite(), super.drawX, super.drawY);
                    aimSprite2 = new Animator(currentSprite(), super.drawX, super.drawY);
                    bombShooter = new Animator(currentSprite(), super.drawX, super.drawY);

                    if (super.frameId == 2) {
                        aimSprite.setAnimation(5, -1, true);
                        aimSprite2.setAnimation(6, -1, true);
                    } else {
                        aimSprite.setAnimation(4, -1, true);
                        aimSprite2.setAnimation(5, -1, true);
                        bombShooter.setAnimation(7, 1, true);
                    }
                }

                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);
                break;
            }

            case 40:
                animator = new Animator(currentSprite(), super.drawX, super.drawY);
                animator.flags = super.flags;
                setPhase(0);
                break;

            case 21:
                // stateVars[10] and [11] hold actor ids, and -1 means none. Each id is replaced by
                // its slot index among the first 1200 actors. An id with no match is left
                // unchanged. After a match the value is an index, so a second run would look it up
                // as an id.
                if (data[10] != -1) {
                    for (int i = 0; i < 1200; i++) {
                        if (Actor.actors[i] != null && Actor.actors[i].id == data[10]) {
                            data[10] = i; break;
                        }
                    }
                }
                if (data[11] != -1) {
                    for (int i = 0; i < 1200; i++) {
                        if (Actor.actors[i] != null && Actor.actors[i].id == data[11]) {
                            data[11] = i; break;
                        }
                    }
                }
                break;

            case 43: {

                // Type 43 takes its anchor from stateVars[4] and [5] rather than from the map
                // tile, and it starts out dead.
                super.anchorX = data[4];
                super.anchorY = data[5];

                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);

                super.dead = true;

                refreshSolid();
                break;
            }

            case 30:
                super.anchorX = currentSprite().frameWidth(currentSprite().frameAt(super.direction, 0));
                super.anchorY = currentSprite().frameHeight(currentSprite().frameAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(currentSprite(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                setDirection(super.direction, super.facing, true);

                // With frameId 13, the pool sprite starts on the direction of the first actor that
                // creates it. That value stays for every later actor.
                if (super.frameId == 13) {
                    if (bombPool == null) {
                        bombPool = new Animator(GameScreen.spriteFor(15, 0), super.drawX, super.drawY);
                        bombPool.setAnimation(super.direction, -1, true);
                    }
                    if (weaponSprite == null) {
                        weaponSprite = new Animator(currentSprite(), super.drawX, super.drawY);
                        weaponSprite.setAnimation(33, -1, true);
                    }
                } else {
                    if (shadowSprite == null) {
                        shadowSprite = new Animator(GameScreen.spriteFor(0, 2), super.drawX, super.drawY);
                        shadowSprite.setAnimation(12, -1, true);
                        nameSprite = new Animator(GameScreen.spriteFor(0, 2), super.drawX, super.drawY);
                        nameSprite.setAnimation(17, -1, true);
                        // audio points at the same object as nameSprite. This happens only if
                        // audio is still null at this point, since a frameId 13 actor may have
                        // already set audio.
                        weaponSprite = nameSprite; // alias
                    }
                }
                break;
        }
    }

    int moveSpeed;
    private static int moveScale;
    // Placeholder (the real boxes are lost): mounted, the player keeps its standing box.
    private static int[][] mountedBounds = {Actor.offsets, Actor.offsets, Actor.offsets};
    private boolean spawnOnHit;
    private int cooldownTicks = 0;
    private int driftTicks;
    private static int laneSpeed;
    private static int bossSpeed;
    private static int laneCenter;
    private static int bossStep;
    private static int moraleStep;
    private static int followGapX;
    private static int followGapY;
    private static int cycleCounter;
    private static int shotDelay;
    private static int spawnInterval;
    private static int morale;
    private static int rage;
    private static int cooldownFrames;
    private static int bulletTimer;
    private static int flashTimer;
    private static boolean fired;
    static int zoneOffset;
    static int distanceTravelled;
    static int gameClock;
    private static int chargeLevel;
    static int strafeLimit;
    private static Character[] enemyPool;
    private static byte[] occupancy;
    private static int chaseAnim;
    private static int attackAnim;
    private static int restAnim;
    private static int animState;
    private static int verticalSpeed;
    private static int fireCooldown;
    private static int burstCount;
    private static int bossCooldown;
    public static int bossPhase;

    // ========================================================================
    final void advance() {
        // Each case is one actor type. Every case except 12 falls through to the cooldownTicks
        // decrement at the end, so type 12 actors never count that cooldown down.
        switch (super.type) {

            case 23:
                // When stateVars[2] is 0, the actor runs the chase logic and the break skips all
                // input handling below.
                if (data[2] == 0) {
                    if (active) {
                        switch (super.mode) {
                            case 0:
                                if (getState() == -1)
                                    place(0, -1);
                                if (super.x < GameScreen.playerSprite.x)
                                    setState2(1);
                                break;
                            // Speed rises by stateVars[4] per tick up to stateVars[5]. With values
                            // 2 and 10, it reaches the cap after 5 ticks.
                            case 1: {
                                moveSpeed += data[4];
                                if (moveSpeed > data[5])
                                    moveSpeed = data[5];
                                int[] box = getBounds();
                                boolean caught = false;
                                // The cast requires every live visible actor to be a Character.
                                // Touching the player stops the scan. Other type 27 actors in mode
                                // 0 are woken.
                                for (int s = 0; s < Actor.visibleCount; s++)
                                    if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[s]])) {
                                        Character other = (Character) Actor.actors[Actor.visibleList[s]];
                                        if (!other.dead && (other.type == 27 || other.type == 5)
                                                && AudioEngine.intersects(other.collisionBox, box)) {
                                            if (other == GameScreen.playerSprite) {
                                                setState2(2);
                                                caught = true;
                                                break;
                                            }
                                            if (other.type == 27 && other.mode == 0)
                                                other.wake(1);
                                        }
                                    }
                                // A catch drops speed to zero, so acceleration starts again from
                                // rest.
                                if (caught)
                                    moveSpeed = 0;
                                if (isAnimationDone())
                                    place(2, -1);
                                if (getState() == 3 && animator.getFrame() == 2)
                                    GameScreen.playSound(29);
                                // Horizontal following only moves right, and only when more than
                                // followGapX behind. Vertical following uses followGapY as a dead
                                // band in both directions.
                                if (super.x < GameScreen.playerSprite.x - followGapX)
                                    setX(super.x + scaleSpeed(moveSpeed));
                                if (super.y < GameScreen.playerSprite.y) {
                                    if (super.y < GameScreen.playerSprite.y - followGapY)
                                        setY(super.y + scaleSpeed(moveSpeed));
                                } else if (super.y > GameScreen.playerSprite.y && super.y > GameScreen.playerSprite.y + followGapY)
                                    setY(super.y - scaleSpeed(moveSpeed));
                                updateChase();
                                break;
                            }
                            case 2:
                                if (isAnimationDone()) {
                                    setState2(11);
                                    break;
                                }
                                if (isAttackFrame() && AudioEngine.intersects(getBounds(), GameScreen.playerSprite.getBounds()))
                                    GameScreen.playerSprite.takeHit(GameScreen.playerSprite.data[33] * 30 / 100, 12);
                                break;
                            case 11:
                                if (isAnimationDone())
                                    setState2(1);
                                break;
                        }
                    }
                    break;
                }
                // From here the actor is driven by input. facing takes the first held key in
                // levelCounts order, or -1 when none is held.
                GameScreen.focusSprite = GameScreen.bossSprite;
                clearAccumulators();
                facing = -1;
                for (byte s = 0; s < levelCounts.length; s++)
                    if (GameScreen.isGroupActive(levelCounts[s])) {
                        facing = (byte) levelCounts[s];
                        break;
                    }
                if (mode != 10 && !GameScreen.dirty) {
                    // Only one of these actions runs per tick, in priority order. Rage gates each
                    // one: 25 for the dash, 10 for the special and 50 for the random attack. In
                    // the attack branch && binds tighter than ||, so the attack key alone takes
                    // that branch, even while fleeing or below 50 rage.
                    if (!fleeing && rage >= 25 && (AudioEngine.isKeyDown(17) || Input.isHeld(Layout.pageKeys))) {
                        if (!exploded) {
                            aggro = true;
                            fired = false;
                        } else if (fired)
                            exploded = false;
                    } else if (!fleeing && rage >= 10 && Input.isHeld(Layout.KEY_ALT)) {
                        // The special is not restarted while one of these states is still
                        // animating. It can be retriggered only once that animation finishes.
                        boolean flashing = getState() == getUnitId(15) || getState() == getUnitId(17) || getState() == getUnitId(18) || getState() == getUnitId(16) || getState() == getUnitId(4);
                        boolean canFinish = flashing && isAnimationDone();
                        if (!flashing || canFinish) {
                            place(getUnitId(4), 1);
                            GameScreen.playSound(27);
                        }
                    } else if (!fleeing && rage >= 50 && AudioEngine.isKeyDown(6) || Input.isHeld(Layout.battleKeys))
                        place(getUnitId(3), 1);
                    else if (!fleeing && GameScreen.checkOption(2))
                        changeMorale(-moraleStep);
                    else if (!fleeing && GameScreen.checkOption(3))
                        changeMorale(moraleStep);
                    else if (difficulty == 0)
                        changeMorale(-moraleStep);
                    else if (difficulty == 2)
                        changeMorale(moraleStep);
                    else if (morale != laneCenter) {
                        // Morale moves toward laneCenter by at most moraleStep per tick. For
                        // example, from 3 toward 8 with a step of 2 it goes 5, 7, 8.
                        int step = Math.abs(laneCenter - morale);
                        if (step >= moraleStep)
                            step = moraleStep;
                        if (morale < laneCenter)
                            changeMorale(step);
                        else
                            changeMorale(-step);
                    }
                }
                // actionPending is consumed once. Mode 10 is entered only when range has dropped
                // to zero or below, and the stage ends when its animation finishes.
                if (actionPending) {
                    actionPending = false;
                    if (super.range <= 0)
                        setState2(10);
                }
                switch (super.mode) {
                    case 1:
                        if (super.facing != -1) {
                            setSpeed(laneCenter);
                            moveAndCollide(true);
                        } else
                            setState2(0);
                        break;
                    case 2:
                        if (isAnimationDone())
                            setState2(0);
                        break;
                    case 3:
                        if (isAnimationDone())
                            setState2(4);
                        break;
                    case 4:
                        super.facing = 2;
                        // cycleCounter is static and shared. The boss moves on ticks 1 to 20, and
                        // tick 21 resets the counter and enters state 5.
                        cycleCounter++;
                        if (cycleCounter <= 20) {
                            setSpeed(bossStep);
                            moveAndCollide(true);
                        } else {
                            cycleCounter = 0;
                            setState2(5);
                        }
                        break;
                    case 5:
                        if (isAnimationDone())
                            setState2(0);
                        if (isAnimationDone())
                            setState2(0);
                        break;
                    case 6:
                        if (isAnimationDone())
                            setState2(0);
                        break;
                    case 7:
                        if (isAnimationDone())
                            setState2(0);
                        break;
                    case 8:
                    case 9:
                        if (super.mode == 8) {
                            if (isAnimationDone())
                                setState2(9);
                            else if (animator.getFrame() == 2) {
                                triggerSpecialAttack();
                                updateEnemies();
                            }
                        }
                        // Rage gain per tick depends on difficulty: 0, 1 or 3. It is capped at
                        // 100, which takes 34 ticks at difficulty 2.
                        if (difficulty == 0)
                            ;
                        else if (difficulty == 1)
                            rage++;
                        else if (difficulty == 2)
                            rage += 3;
                        if (rage > 100)
                            rage = 100;
                        // bossHurtCooldown counts down every tick. While it is still non-negative, frames
                        // 1 and 0 alternate each frame.
                        bossHurtCooldown--;
                        if (bossHurtCooldown >= 0) {
                            if (AudioEngine.frameCount % 2 == 0)
                                animator.setHidden(1);
                            else
                                animator.setHidden(0);
                        } else
                            animator.setHidden(0);
                        // bossDashSpeed grows by bossStep/2 every tick and is added to x, so the dash
                        // speeds up. With bossStep 4, x moves +2, +4, +6 and so on. The dash ends
                        // once the scaled x is more than 120 past scrollX(1).
                        if (aggro) {
                            place(getUnitId(11), 1);
                            bossDashSpeed += bossStep / 2;
                            setX(super.x + bossDashSpeed);
                            // Scaling is applied to the absolute value and the sign is restored
                            // afterwards, so negative coordinates round the same way as positive
                            // ones. The same pattern is used throughout.
                            if ((super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) - Animator.cameraX(1) > 120) {
                                aggro = false;
                                exploded = true;
                            }
                            GameScreen.bossSprite.carrier = null;
                            GameScreen.playSound(26);
                        } else
                            bossDashSpeed = 0;
                        if (exploded && (super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) - Animator.cameraX(1) == zoneOffset)
                            exploded = false;
                        if (healSelfCheck() && isAnimationDone()) {
                            if (getState() == getUnitId(4)
                                    && isAnimationDone())
                                place(getUnitId(16), 1);
                            adjustMorale(0);
                        } else if (getState() == getUnitId(5))
                            setX(super.x - bossStep);
                        else if (getState() == getUnitId(6)) ;
                        else if (getState() == getUnitId(3)) {
                            aimLock = -1;
                            if (aimLock != 2)
                                if (animator.getFrame() == 2) {
                                    aimLock = 2;
                                    triggerSpecialAttack();
                                    updateEnemies();
                                }
                        }
                        // Waves and shots run only while a bonus stage is set and no activeUnit is
                        // active.
                        if (bonusStage > 0 && (activeUnit == null || activeUnit != null && !activeUnit.active)) {
                            cooldownFrames--;
                            if (cooldownFrames < 0) {
                                // The 400-entry occupancy array is a 25 x 16 grid of 16-pixel
                                // cells. Clearing it each wave lets cells be reused. At most 4 of
                                // the 400 cells are taken per wave, so the reroll loop always
                                // finds a free one.
                                for (int s = 0; s < 400; s++)
                                    occupancy[s] = 0;

                                // Spawns start 424 pixels past scrollX(1). Bank 3 uses four type
                                // 18 flyers, and other banks use two type 42 flyers placed 80
                                // pixels lower.
                                int startX = Animator.cameraX(1) + 400 + 16 + 8;
                                int count = 2;
                                if (GameScreen.currentBank == 3)
                                    count = 4;
                                for (int s = 0; s < count; s++) {
                                    int posIdx = -1;
                                    int posX = 0;
                                    // pick a free cell of the 25 x 16 grid
                                    for (; posIdx == -1; ) {
                                        posIdx = -1;
                                        posX = AudioEngine.random(0, 24);
                                        posIdx = AudioEngine.random(0, 15);
                                        // The index is row * 25 + column. For example, column 3
                                        // and row 2 give 53.
                                        posIdx *= 25;
                                        posIdx += posX;
                                        if (occupancy[posIdx] != 0)
                                            posIdx = -1;
                                    }
                                    occupancy[posIdx] = 1;
                                    posX = posIdx % 25;
                                    int posY = posIdx / 25;
                                    // Cell 53 maps to x = startX + 48 and y = 136 + 32 = 168.
                                    posX = startX + (posX << 4);
                                    posY = 136 + (posY << 4);

                                    if (GameScreen.currentBank == 3)
                                        spawnFlyer(posX, posY, 18);
                                    else {
                                        posY += 80;
                                        spawnFlyer(posX, posY, 42);
                                    }
                                }

                                cooldownFrames = shotDelay;
                            }
                            bulletTimer--;
                            if (bulletTimer <= 0) {
                                int posX = Animator.cameraX(1) + 400;
                                int posY = 0;
                                AudioEngine.random(-6, 6);
                                posY = AudioEngine.fromFixed(GameScreen.bossSprite.y);
                                spawnShot(posX, posY, 39);
                                bulletTimer = spawnInterval;
                                dirFlag = false;
                            }
                            // The warning phase starts when a shot is fired. Waiting pool members
                            // are pinned ahead of the scroll position, and the cursor layer is
                            // centred on x = 400 at their height.
                            if (!dirFlag) {
                                for (int s = 0; s < 10; s++)
                                    if (enemyPool[s] != null)
                                        if (enemyPool[s].active) {
                                            if (enemyPool[s].mode == 0) {
                                                enemyPool[s].setX(AudioEngine.toFixed(Animator.cameraX(1) + 400 + enemyPool[s].anchorX));
                                                enemyPool[s].updateDrawPos();

                                                Sprite pats = GameScreen.cursorLayer.getSprite();
                                                int w = GameScreen.cursorLayer.animation();
                                                int h = GameScreen.cursorLayer.frameIndex();
                                                w = pats.frameAt(w, h);
                                                w = pats.frameWidth(w);
                                                w = 400 - w / 2;
                                                GameScreen.cursorLayer.setPosition(w, enemyPool[s].drawY);
                                            }
                                        }
                                // Toggling dead every other frame makes waiting pool members blink
                                // during the warning.
                                if (AudioEngine.frameCount % 2 == 0)
                                    for (int s = 0; s < 10; s++)
                                        if (enemyPool[s] != null)
                                            if (enemyPool[s].active)
                                                if (enemyPool[s].mode == 0)
                                                    enemyPool[s].dead = !enemyPool[s].dead;
                                flashTimer--;
                                if (flashTimer <= 0) {
                                    flashTimer = 20;
                                    dirFlag = true;

                                    // After 20 ticks the warning ends and every waiting pool
                                    // member is released into mode 1.
                                    for (int s = 0; s < 10; s++)
                                        if (enemyPool[s] != null)
                                            if (enemyPool[s].mode == 0) {
                                                enemyPool[s].mode = 1;
                                                // dead must be reset here because the blink toggle
                                                // may have left it true.
                                                enemyPool[s].dead = false;
                                            }
                                }
                            }
                        } else {
                            // Outside a wave, the next warning is armed with a full 20 ticks.
                            flashTimer = 20;
                            dirFlag = true;
                        }
                        // Setting bonusStage to -1 ends the wave logic above until a new stage is
                        // set.
                        if (bonusTimer <= 0) {
                            boss = false;
                            bonusStage = -1;
                        }
                        // While fired is set, horizontal movement, input and footstep effects are
                        // all suspended.
                        if (fired) ;
                        else {
                            // Riding a type 18 or 42 carrier replaces morale with the carrier's
                            // velX, so the boss takes on its speed.
                            if (GameScreen.bossSprite.carrier != null)
                                if (GameScreen.bossSprite.carrier.type == 18 || GameScreen.bossSprite.carrier.type == 42)
                                    morale = GameScreen.bossSprite.carrier.velX;
                            setX(super.x + morale);
                            distanceTravelled += morale;
                            // velY is only assigned when up or down is held. Otherwise it keeps
                            // its previous value.
                            if (GameScreen.checkOption(0))
                                velY = -laneSpeed;
                            else if (GameScreen.checkOption(1))
                                velY = laneSpeed;
                            moveAndCollide(true);
                            if (!suppressesIndicator(GameScreen.bossSprite.getState())) {
                                if (getState() == getUnitId(1) || getState() == getUnitId(2)) {
                                    if (animator.getFrame() == 1 || animator.getFrame() == 7)
                                        GameScreen.shakeScreen(3, 2);
                                } else if (getState() == getUnitId(8)) {
                                    if (animator.getFrame() == 0 || animator.getFrame() == 3)
                                        GameScreen.shakeScreen(3, 2);
                                }
                            }
                        }
                        // Only type 39 objects marked 999 are tested against the boss. An all-zero
                        // canAct counts as no hitbox, so nothing collides with it.
                        for (int s = 0; s < Actor.visibleCount; s++)
                            if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[s]])) {
                                Character temp = (Character) Actor.actors[Actor.visibleList[s]];
                                if (temp.type == 39)
                                    if (temp.data[1] == 999) {
                                        Character obj = temp;
                                        if (temp.active) {
                                            boolean hit = false;
                                            int area[] = GameScreen.bossSprite.collisionBox;
                                            if (area[0] != 0 || area[1] != 0 || area[2] != 0 || area[3] != 0)
                                                hit = AudioEngine.intersects(area, obj.collisionBox);
                                            if (hit)
                                                switch (obj.frameId) {
                                                    case 6:
                                                        if (obj.getState() >= 24 && obj.getState() <= 27 || obj.getState() >= 31 && obj.getState() <= 34) {
                                                            GameScreen.bossSprite.place(getUnitId(5), 1);
                                                            // The boss is pushed above or below the obstacle
                                                            // depending on which side its centre lies, plus a
                                                            // random offset of up to 32.
                                                            if ((area[1] + area[3]) / 2 < (obj.collisionBox[1] + obj.collisionBox[3]) / 2)
                                                                GameScreen.bossSprite.setY(obj.collisionBox[1] - AudioEngine.toFixed(32));
                                                            else
                                                                GameScreen.bossSprite.setY(obj.collisionBox[3] + AudioEngine.toFixed(32));
                                                            // Integer division: a maxHp of 95 deals 9 per hit.
                                                            applyDamage(GameScreen.bossSprite.maxHp / 10);
                                                            GameScreen.playSound(13);
                                                        } else if (obj.getState() == 10) {
                                                            obj.place(13, 1);
                                                            GameScreen.playSound(11);
                                                        }
                                                        break;
                                                    case 17:
                                                        if (obj.getState() == 17) {
                                                            obj.place(18, 1);
                                                            GameScreen.playSound(11);
                                                        } else if (obj.getState() == 30) {
                                                            obj.place(20, 1);
                                                            applyDamage(GameScreen.bossSprite.maxHp / 10);
                                                            // The knockback distance is twice the current
                                                            // morale.
                                                            GameScreen.bossSprite.setX(GameScreen.bossSprite.x - (morale << 1));
                                                            GameScreen.shakeScreen(5, 10);
                                                            GameScreen.bossSprite.place(getUnitId(11), 1);
                                                            GameScreen.playSound(11);
                                                        }
                                                        break;
                                                    case 19:
                                                        if (obj.getState() == 17 || obj.getState() == 18) {
                                                            obj.dead = true;
                                                            obj.active = false;
                                                            obj.emitAt(obj.x, obj.y, 1);
                                                            applyDamage(GameScreen.bossSprite.maxHp / 10);
                                                            GameScreen.bossSprite.setX(GameScreen.bossSprite.x - (morale << 1));
                                                            GameScreen.bossSprite.place(getUnitId(11), 1);
                                                            continue;
                                                        } else if (obj.getState() == 14) {
                                                            // A kick lands only while dashing or in unit state
                                                            // 4. Otherwise fired is set, which suspends movement
                                                            // at the check above.
                                                            if (aggro || GameScreen.bossSprite.getState() == getUnitId(4)) {
                                                                fired = false;
                                                                obj.velX = AudioEngine.unit * 3;
                                                                obj.place(15, 1);
                                                                GameScreen.shakeScreen(5, 10);
                                                                GameScreen.bossSprite.place(getUnitId(11), 1);
                                                                GameScreen.playSound(11);
                                                            } else
                                                                fired = true;
                                                        }
                                                        break;
                                                    case 30:
                                                        if (obj.getState() == 8) {
                                                            obj.dead = true;
                                                            obj.active = false;
                                                            obj.mode = 2;
                                                            obj.emitAt(obj.x, obj.y, 1);
                                                            GameScreen.bossSprite.setX(GameScreen.bossSprite.x - (morale << 1));
                                                            GameScreen.bossSprite.place(getUnitId(11), 1);
                                                            continue;
                                                        }
                                                        break;
                                                }
                                            switch (obj.frameId) {
                                                case 19:
                                                    if (obj.getState() == 18)
                                                        ;
                                                    else if (obj.getState() == 15) {
                                                        // A kicked object slows by unit per tick until it
                                                        // stops at zero.
                                                        obj.velX -= AudioEngine.unit;
                                                        if (obj.velX <= 0)
                                                            obj.velX = 0;
                                                    }
                                                    break;
                                            }
                                            obj.setX(obj.x + obj.velX);
                                            // Only the listed frame and state pairs are removed
                                            // once they are more than 200 pixels behind the scroll
                                            // position.
                                            if (obj.x < (Animator.cameraX(1) - 200 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) - 200)))
                                                if (obj.frameId == 17 && obj.getState() == 30 || obj.frameId == 30 && obj.getState() == 8) {
                                                    obj.dead = true;
                                                    obj.active = false;
                                                    obj.mode = 2;
                                                }
                                            obj.animator.update(AudioEngine.frameDelta);
                                        }
                                    }
                            }
                        // The countdown is measured in deltaTime units. On expiry it sets dirty,
                        // which disables the input block above.
                        if (clockRunning) {
                            gameClock -= AudioEngine.frameDelta;
                            if (gameClock <= 0) {
                                clockRunning = false;
                                countdownActive = true;
                                GameScreen.dirty = true;
                                GameScreen.bossSprite.setState2(0);
                            }
                        }
                        // While fleeing, the boss takes 20 damage every 10th frame and chargeLevel
                        // drains by 2 per tick. Each mash press adds 18. Starting from 50 with no
                        // presses, it reaches 0 in 25 ticks.
                        if (fleeing) {
                            if (AudioEngine.frameCount % 10 == 0) {
                                GameScreen.playSound(24);
                                applyDamage(20);
                            }
                            chargeLevel -= 2;
                            morale = bossSpeed;
                            if (Input.isHeld(Layout.battleKeys))
                                chargeLevel += 18;
                            boolean success = false;
                            // Either bound ends the flee. Only the lower bound also zeroes
                            // bossHurtCooldown.
                            if (chargeLevel <= 0) {
                                success = true;
                                bossHurtCooldown = 0;
                            }
                            if (chargeLevel >= 100)
                                success = true;
                            if (success) {
                                fleeing = false;
                                // focusTarget must be non-null whenever fleeing ends.
                                focusTarget.moveByOffset(5, -1);
                                focusTarget.velX = -bossSpeed;
                                focusTarget = null;
                                GameScreen.bossSprite.place(getUnitId(12), 1);
                            }
                            // While the flee is still running, a type 42 target is held at the
                            // boss's right edge, centred vertically.
                            if (focusTarget != null)
                                if (focusTarget.type == 42) {
                                    int area[] = getBounds();
                                    focusTarget.moveTo(area[2], (area[1] + area[3]) / 2);
                                }
                        }
                        break;
                    case 10:
                        if (isAnimationDone())
                            GameScreen.finishStage();
                        break;
                }
                break;

            case 4:
                tryAttack();
                break;

            case 8:
                // A pending action is consumed once. When stateVars[1] is not 1, range is refilled
                // to maxHp first.
                switch (super.mode) {
                    case 0:
                    case 1:
                        if (actionPending) {
                            if (data[1] == 1) {
                                setActionState(super.range == 0 ? 2 : 1);
                            } else {
                                super.range = maxHp;
                                setActionState(1);
                            }
                            actionPending = false;
                        } else if (isAnimationDone())
                            setActionState(0);
                        break;
                    case 2:
                        if (isAnimationDone())
                            setActionState(3);
                        break;
                }
                break;

            case 5:
                if (GameScreen.scriptBusy) {
                    // During turns, the actor updates only when flag 0x20000000 is set.
                    if (hasFlag(0x20000000))
                        updateTurn();
                } else {
                    updateAi();
                    // This repeats on every tick until GameScreen.mode reaches 0.
                    if (GameScreen.coinCount == super.id && GameScreen.mode > 0)
                        GameScreen.mode--;
                }
                break;

            case 6:
            case 18:
            case 22:
                // Type 18 uses the tighter canAct area unless the boss is dashing or in unit state
                // 4.
                if (GameScreen.isBossWorld() && GameScreen.bossSprite != null) {
                    if (active) {
                        int[] area = GameScreen.bossSprite.getBounds();
                        if (!aggro && GameScreen.bossSprite.getState() != getUnitId(4) && super.type == 18)
                            area = GameScreen.bossSprite.collisionBox;
                        // Mode 7 actors are ignored here while they slow down. When the boss no
                        // longer overlaps, the carrier link is cleared only if it points at this
                        // actor, so another actor's link is left alone.
                        if (super.mode != 7 && AudioEngine.intersects(area, collisionBox)) {
                            GameScreen.bossSprite.carrier = this;
                            if (GameScreen.bossSprite.mode == 9 && (super.type == 18 && (aggro || GameScreen.bossSprite.getState() == getUnitId(4))
                                    || super.type == 6 && (aggro || GameScreen.bossSprite.getState() == getUnitId(4) || difficulty == 0))) {
                                // The first kick from rest gives 1.5 times bossStep, and later
                                // kicks add bossStep. With bossStep 4, velX becomes 6, then 10,
                                // then 14.
                                if (velX == 0)
                                    velX += bossStep * 3 / 2;
                                else
                                    velX += bossStep;
                                // Spread runs from -9 to 9 and is scaled by unit into velY. The
                                // facing buckets are below -4 gives 0, above 4 gives 4, and
                                // anything else gives 2.
                                int spread = AudioEngine.random(-9, 9);
                                velY += spread * AudioEngine.unit;
                                if (spread < -4)
                                    super.facing = 0;
                                else if (spread > 4)
                                    super.facing = 4;
                                else
                                    super.facing = 2;
                                // Only a roll above 70 switches the boss into a random one of four
                                // states starting at unit 11.
                                if (GameScreen.bossSprite.getState() == getUnitId(8) && AudioEngine.random(0, 100) > 70) {
                                    int state = getUnitId(11) + AudioEngine.random(0, 3);
                                    GameScreen.bossSprite.place(state, 1);
                                } else if (GameScreen.bossSprite.getState() == getUnitId(4)) {
                                    // In unit state 4 the actor is consumed instead of launched.
                                    active = false;
                                    dead = true;
                                    GameScreen.bossSprite.healSelf(super.type);
                                }
                                if (super.type == 18) {
                                    moveByOffset(65, 1);
                                    setFrame(7);
                                } else if (super.type == 6) {
                                    moveByOffset(56, 1);
                                    setTilt(7);
                                }
                                // The link is dropped after every kick so the boss is not carried
                                // by the actor it just launched.
                                GameScreen.bossSprite.carrier = null;
                            }
                        } else if (GameScreen.bossSprite.carrier != null && GameScreen.bossSprite.carrier.id == super.id)
                            GameScreen.bossSprite.carrier = null;
                        switch (super.mode) {
                            case 7:
                                // Each axis slows by unit per tick and is held at zero. A negative
                                // component is set to zero on the first tick.
                                velX -= AudioEngine.unit;
                                if (velX <= 0)
                                    velX = 0;
                                velY -= AudioEngine.unit;
                                if (velY <= 0)
                                    velY = 0;
                                break;
                        }
                        setX(super.x + velX);
                        setY(super.y + velY);
                        int marginX = animator.getSprite().frameWidth(animator.getFrame());
                        int marginY = animator.getSprite().frameHeight(animator.getFrame());
                        // The actor is culled once it is past the left, top or bottom of the view,
                        // with its own frame size as the margin. The bottom edge is 240 below
                        // scrollY(1).
                        if (super.x < (Animator.cameraX(1) - marginX < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) - marginX))
                                || super.y < (Animator.cameraY(1) - marginY < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1) - marginY))
                                || super.y > (Animator.cameraY(1) + 240 + marginY < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1) + 240 + marginY))) {
                            active = false;
                            dead = true;
                        }
                        if (super.type == 6 && super.mode == 16 && super.x > AudioEngine.toFixed(Animator.cameraX(1) + 400 + marginX)) {
                            active = false;
                            dead = true;
                        }
                        // Outside a boss fight, spawned actors disappear as soon as they leave the
                        // screen.
                        if (!boss && data[3] == 999 && !isOnScreen()) {
                            active = false;
                            dead = true;
                        }
                        animator.update(AudioEngine.frameDelta);
                    }
                    // In the boss world, actors spawned with the 999 marker stop here. All others
                    // continue into the normal turn and roaming logic below.
                    if (data[3] == 999)
                        break;
                }
                if (GameScreen.scriptBusy) {
                    if (hasFlag(0x20000000))
                        updateTurn();
                    break;
                }
                if (!dead) {
                    if (!GameScreen.isDialogShown()) {
                        updateState2();
                        break;
                    }
                    if (active && data[3] == 999) {
                        if (GameScreen.playerSprite.mode == 258)
                            moveByOffset(0, -1);
                        else if (super.mode != 7 && super.mode != 17) {
                            super.facing = directionToward(leader.x, leader.y, true);
                            moveByOffset(5, -1);
                            applyFacing();
                            moveAndCollide(false);
                        } else if (!isOnScreen()) {
                            active = false;
                            dead = true;
                        }
                    }
                    // The post-decrement applies the drift velocity driftTicks + 1 times. A value
                    // of 3 moves for 4 ticks. The counter then keeps decreasing below zero on
                    // later ticks.
                    if (driftTicks-- >= 0) {
                        setX(super.x + velX);
                        setY(super.y + velY);
                    }
                }
                break;

            case 24:
                handle();
                break;

            case 29:
                if (active) {
                    // The action selected by stateVars[6] fires once, because active is cleared on
                    // expiry.
                    super.timer -= AudioEngine.frameDelta;
                    if (super.timer < 0) {
                        active = false;
                        super.timer = 0;
                        int mode = data[6];
                        int extra = data[5];
                        if (mode == 0)
                            GameScreen.selectEntry(extra);
                        else if (mode == 1)
                            GameScreen.refreshEntry(extra, false);
                        else if (mode == 2)
                            GameScreen.refreshEntry(extra, true);
                    }
                    if (data[7] != 0) {
                        Actor ref = Actor.findById(data[7]);
                        // On the expiring tick the timer has just been set to 0, so the linked
                        // actor gets exactly 1000. For example, with stateVars[2] = 2 and timer
                        // 500 it gets (2000 - 500) / 2 = 750. stateVars[2] must be nonzero and the
                        // id must resolve to an actor.
                        ref.timer = (data[2] * 1000 - super.timer) / data[2];
                    }
                }
                break;

            case 25:
                switch (super.mode) {
                    case 0: {
                        if (isWithinRange(GameScreen.playerSprite.x, GameScreen.playerSprite.y,
                                (data[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[2])))) {
                            mode = 1;
                            place(1, -1);
                        }
                        break;
                    }
                    case 1:
                        // Degrees are converted to a 256-step circle, so 90 becomes 64. The trig
                        // results are scaled back by 256. Subtracting the sine makes positive
                        // angles move up.
                        moveTo(super.x + (AudioEngine.cosine(data[1] * 256 / 360) * ((data[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3]))) / 256),
                                super.y - (AudioEngine.sine(data[1] * 256 / 360) * ((data[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(data[3]))) / 256));
                        // Bit 0 is set whenever the cosine is zero or negative.
                        if (AudioEngine.cosine(data[1] * 256 / 360) > 0)
                            super.flags &= 0xFFFFFFFE;
                        else
                            super.flags |= 1;
                        break;
                }
                break;

            case 42:
                if (GameScreen.isBossWorld()) {
                    updatePursuit();
                } else
                    updateBehavior();
                break;

            case 43:
                updateBlocked();
                break;

            case 21:
                processReadyAction();
                break;

            case -6:
                if (animator != null)
                    if (isAnimationDone())
                        clearFlags();
                break;

            case 12:
                if (AudioEngine.intersects(bounds, GameScreen.playerSprite.collisionBox)) {
                    // Flag 0x20000 latches while the player overlaps, so the item is used at most
                    // once per contact. Leaving the area clears it.
                    if (!hasFlag(0x20000)) {
                        setStateFlag(0x20000);
                        boolean used = useItem(data[2], data[1], data[3]);
                        if (used)
                            clearFlags();
                        return;
                    }
                } else
                    clearFlag(0x20000);
                // Both paths return early and skip the cooldownTicks decrement.
                return;

            case 27:
                switch (super.mode) {
                    case 0:
                        // Triggered by running out of range, or by the player overlapping while in
                        // mode 139.
                        if (super.range <= 0
                                || GameScreen.playerSprite.mode == 139
                                && AudioEngine.intersects(GameScreen.playerSprite.getBounds(), collisionBox))
                            enterState(1);
                        break;
                    case 1:
                        if (isAnimationDone())
                            enterState(2);
                        break;
                }
                break;

            case -5:
                // Removed as soon as it no longer overlaps the camera offset area.
                if (!AudioEngine.intersects(collisionBox, GameScreen.clipBounds))
                    clearFlags();
                break;

            case -4: {
                if (isAnimationDone()) {
                    active = false;
                    clearFlags();
                } else {
                    if (1 == animator.getFrame()) {
                        // On frame 1, a type -5 actor is spawned on the current tile, but only
                        // outside the boss world and only if that cell is not blocked.
                        if (!GameScreen.isBossWorld() && spawnOnHit) {
                            if (!GameScreen.isTileOfType((super.x < 0 ? -1 : 1) * (AudioEngine.fromFixed(Math.abs(super.x))) >> 4, (super.y < 0 ? -1 : 1) * (AudioEngine.fromFixed(Math.abs(super.y))) >> 4, 18)) {
                                Character obj = (Character) Actor.spawn(new int[]{-5, 0,
                                        (super.x < 0 ? -1 : 1) * (AudioEngine.fromFixed(Math.abs(super.x))),
                                        (super.y < 0 ? -1 : 1) * (AudioEngine.fromFixed(Math.abs(super.y))),
                                        0});
                                obj.activate();
                                obj.depth = 0;
                            }
                        }
                    } else if (animator.getFrame() <= 3) {
                        // Frames 0, 2 and 3 apply the area effect. State 0 passes 999 to takeHit,
                        // and any other state passes 501.
                        int jaba;
                        if (getState() == 0)
                            jaba = 999;
                        else {
                            getState();
                            jaba = 501;
                        }
                        for (int s = 0; s < Actor.visibleCount; s++)
                        {
                            if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[s]])) {
                                Character obj = (Character) Actor.actors[Actor.visibleList[s]];
                                if (obj.active) {
                                    if (obj.range > 0) {
                                        if (!obj.dead) {
                                            int dist =
                                                    (GameScreen.distance(obj.x - this.x, obj.y - this.y) < 0 ? -1 : 1) *
                                                            (AudioEngine.fromFixed(Math.abs(GameScreen.distance(obj.x - this.x, obj.y - this.y))));
                                            // Type 5 actors are hit within 50 scaled units and all
                                            // others within 58.
                                            int range = (obj.type == 5) ? 50 : 58;
                                            if (dist < range) {
                                                if (isVehicleType(obj.type)) {
                                                    if (!obj.dead) {
                                                        obj.takeHit(jaba, 8);
                                                        int pos[] = {x, y};
                                                        int reach = 1 * (AudioEngine.toFixed(Math.abs(80)));
                                                        int push = 1 * (AudioEngine.toFixed(Math.abs(48)));
                                                        Character ent = obj;
                                                        if (ent != null)
                                                            if (isVehicleType(ent.type)) {
                                                                int[] point = GameScreen.newPoint();
                                                                point[0] = ent.x;
                                                                point[1] = ent.y;
                                                                int[] astar = GameScreen.subtractVec(point, pos);
                                                                int dis = GameScreen.lengthOf(astar);
                                                                // knock back, weaker the farther away
                                                                if (dis <= reach) {
                                                                    GameScreen.normalizeVec(astar);
                                                                    // The push falls linearly with path distance. With
                                                                    // reach 80 and push 48, a distance of 20 pushes 36
                                                                    // and a distance of 80 pushes 0.
                                                                    int skip = push * (reach - dis) / reach;
                                                                    GameScreen.scaleVec(skip, astar);
                                                                    ent.velX = astar[0];
                                                                    ent.velY = astar[1];
                                                                    // The push is applied only if the destination tile
                                                                    // is walkable. The flag below is set either way.
                                                                    boolean solid = isWalkable((ent.x + ent.velX < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ent.x + ent.velX)) >> 4,
                                                                            (ent.y + ent.velY < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ent.y + ent.velY)) >> 4);
                                                                    if (solid) {
                                                                        ent.setX(ent.x + ent.velX);
                                                                        ent.setY(ent.y + ent.velY);
                                                                    }
                                                                    ent.setStateFlag(0x00020000);
                                                                }
                                                                // A pending action here switches to a new animation
                                                                // with frame or tilt 7 when range is at or below
                                                                // zero. Otherwise it only sets frame or tilt 5.
                                                                ent = obj;
                                                                if (ent.type == 6) {
                                                                    if (ent.actionPending) {
                                                                        if (ent.range <= 0) {
                                                                            ent.moveByOffset(71, 1);
                                                                            ent.setTilt(7);
                                                                        } else {
                                                                            ent.setTilt(5);
                                                                        }
                                                                        ent.actionPending = false;
                                                                    }
                                                                } else if (ent.type == 22) {
                                                                    if (ent.actionPending) {
                                                                        if (ent.range <= 0) {
                                                                            ent.moveByOffset(10, 1);
                                                                            ent.setFrame(7);
                                                                        } else {
                                                                            ent.setFrame(5);
                                                                        }
                                                                        ent.actionPending = false;
                                                                    }
                                                                } else if (ent.type == 18) {
                                                                    if (ent.actionPending) {
                                                                        if (ent.range <= 0) {
                                                                            ent.moveByOffset(65, 1);
                                                                            ent.setFrame(7);
                                                                        } else {
                                                                            ent.setFrame(5);
                                                                        }
                                                                        ent.actionPending = false;
                                                                    }
                                                                }
                                                            }
                                                    }
                                                } else {
                                                    if (obj.type == 5) {
                                                        if (obj.range > 0)
                                                            obj.takeHit(obj.data[33] / 3, 8);
                                                    } else if (obj.type == 23 && obj == GameScreen.bossSprite) {
                                                        // The boss takes a sixth of maxHp while activeUnit
                                                        // is active and an eighth otherwise. With a maxHp of
                                                        // 480, that is 80 or 60.
                                                        if (activeUnit != null && activeUnit.active)
                                                            applyDamage(GameScreen.bossSprite.maxHp / 6);
                                                        else
                                                            applyDamage(GameScreen.bossSprite.maxHp / 8);
                                                    } else if (obj.type == 39) {
                                                        obj.dead = true;
                                                        obj.active = false;
                                                        obj.emitAt(obj.x, obj.y, 1);
                                                    } else {
                                                        obj.takeHit(jaba, 8);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;

            case -3:
                if (super.mode == 3) {
                    // These stateVars hold values times 256 and are scaled down before drawing.
                    int len = data[1] / 256;
                    int ang = data[2] / 256;
                    int deg = (data[3] + data[1]) / 2 / 256;
                    int rad;
                    if (data[4] < data[2])
                        rad = data[4] / 256 - 50;
                    else
                        rad = data[2] / 256 - 50;
                    int dx = data[3] / 256;
                    int dy = data[4] / 256;
                    AudioEngine.curvePoint(len, ang, deg, rad, dx, dy, data[5]);
                    data[5] += AudioEngine.unit / 16;
                    moveTo(AudioEngine.focusX << 8, AudioEngine.focusY << 8);
                    // The scale ramps up to 100 + unit/2 at the midpoint and back down to 100 at
                    // the end. With unit 256 it goes 108, 116, up to 164, then down to 100 after
                    // 16 ticks.
                    if (data[5] <= AudioEngine.unit / 2)
                        setScale(100 + data[5] / 2);
                    else
                        setScale(100 + (AudioEngine.unit / 2) - (data[5] - (AudioEngine.unit / 2)));
                    // The end test is exact equality. Starting from 0 and adding unit/16 per tick,
                    // it is reached only when unit is a multiple of 16.
                    if (data[5] == AudioEngine.unit) {
                        setScale(-1);
                        super.depth = 10;
                        super.mode = 0;
                        data[5] = 0;
                        if (carrier != activeUnit)
                            place(7, 1);
                    }
                } else {
                    // The fade advances by 10 per tick until it reaches stateVars[6]. It then
                    // unpauses the game and returns focus to the player.
                    data[5] += 10;
                    if (data[5] >= data[6]) {
                        if (GameScreen.paused) {
                            GameScreen.paused = false;
                            GameScreen.focusSprite = GameScreen.playerSprite;
                            GameScreen.turnCounter = 2;
                        }
                        emitAt(super.x, super.y, 1);
                        active = false;
                        clearFlags();
                    }
                }
                break;

            case 40:
                updateMovement();
                break;

            case 30:
                // The audio layer advances only for frameId 13, and only while the player is not
                // in mode 258 or 260.
                if (super.frameId == 13)
                    if (GameScreen.playerSprite.mode != 258)
                        if (GameScreen.playerSprite.mode != 260)
                            weaponSprite.update(AudioEngine.frameDelta);
                break;

            case 36: {
                if (active) {
                    updateBoss();
                    switch (super.mode) {
                        case 0:
                            // The boss becomes active once drawX is 316 or less.
                            if (super.drawX <= 316)
                                setState(1);
                            break;
                        case 1:
                            if (bossCooldown < 0) {
                                if (super.drawX > 316) {
                                    animState = chaseAnim;
                                } else if (super.drawX < 240) {
                                    if (AudioEngine.random(0, 100) < 50)
                                        animState = attackAnim;
                                }
                                // animState is the horizontal step applied below, jittered by up
                                // to one unit either way.
                                animState += (AudioEngine.random(-1, 1) * AudioEngine.unit);
                                if (GameScreen.currentBank == 7)
                                    if (super.drawX <= 200)
                                        animState = attackAnim;
                                faceTarget();
                                // When fireCooldown runs out, a burst starts. Counting burstCount
                                // from 25 to -1 makes it 26 ticks long.
                                fireCooldown--;
                                if (fireCooldown < 0) {
                                    setState(2);
                                    fireCooldown = restAnim;
                                    burstCount = 25;
                                }
                            }
                            break;
                        case 2:
                            burstCount--;
                            if (burstCount < 0) {
                                // At the end of each burst, attack modes 1 and 2 alternate once
                                // bossSpawned is set.
                                if (bossSpawned) {
                                    if (attackMode == 2)
                                        attackMode = 1;
                                    else
                                        attackMode = 2;
                                }
                                setState(1);
                                aimValid = false;
                            } else {
                                if (GameScreen.currentBank == 7) {
                                    if (GameScreen.currentBank == 7 && super.drawX <= 200) {
                                        animState = attackAnim;
                                    }
                                } else
                                    animState = morale;
                                faceTarget();
                                if (attackMode == 0) {
                                    Character pla = this;
                                    Character romeo = GameScreen.bossSprite;
                                    // The decoy is static and spawned only once, then reused by
                                    // every burst.
                                    if (decoy == null) {
                                        decoy = (Character) Actor.spawn(new int[]{0, -2, 0, 0, 0});
                                        decoy.activate();
                                    }
                                    GameScreen.playSoundIdle(17);
                                    // The beam connects only within 40 pixels vertically. While it
                                    // does, the boss loses 25 every tick.
                                    if (Math.abs(romeo.drawY - pla.drawY) > 40) {
                                        aimValid = false;
                                    } else {
                                        aimValid = true;
                                        int[] julliet = romeo.getBounds();
                                        decoy.moveTo(julliet[2],
                                                (julliet[1] + julliet[3]) >> 1);
                                        decoy.place(25, -1);
                                        applyDamage(25);
                                        if (romeo.getState() == getUnitId(8) || romeo.getState() == getUnitId(1) || romeo.getState() == getUnitId(2)) {
                                            romeo.place(getUnitId(11) + AudioEngine.random(0, 3), 1);
                                        }
                                    }
                                } else if (attackMode == 1) {
                                    Character pla = this;
                                    Character romeo = GameScreen.bossSprite;
                                    if (pla.getState() == 3)
                                        if (pla.animator.getFrame() == 2) {
                                            // Setting burstCount to -1 ends the burst after this
                                            // single projectile.
                                            burstCount = -1;
                                            int s = pla.directionToward(romeo.x, romeo.y, true);
                                            int x = pla.x + AudioEngine.toFixed(-50);
                                            int y = pla.y + AudioEngine.toFixed(-58);
                                            int targetX = 0;
                                            // The aim distance past scrollX(1) depends on
                                            // difficulty: 400, 300 or 200 in phase 0, and 700 in
                                            // later phases.
                                            if (bossPhase == 0)
                                                if (difficulty == 0)
                                                    targetX = 400;
                                                else if (difficulty == 1)
                                                    targetX = 300;
                                                else
                                                    targetX = 200;
                                            else
                                                targetX = 700;
                                            targetX = AudioEngine.toFixed(Animator.cameraX(1) + targetX);
                                            pla.fireAt(x, y, targetX, romeo.y, s);
                                        }
                                } else
                                    updateBomb();
                            }
                            break;
                        case 3:
                            if (effect != null)
                                if (effect.frameIndex() == 2)
                                    GameScreen.playSound(16);
                            // A retreating boss is removed once drawX reaches 400.
                            if (super.drawX >= 400) {
                                super.active = false;
                                super.dead = true;
                                effect = null;
                            }
                            break;
                    }
                    // Horizontal movement stops once drawX is past 400.
                    if (super.drawX <= 400)
                        setX(super.x + animState);
                    // verticalMoveDir 0 moves up, 1 moves down, and any other value holds still.
                    if (verticalMoveDir == 0) {
                        velY = -verticalSpeed;
                    } else if (verticalMoveDir == 1) {
                        velY = verticalSpeed;
                    } else
                        velY = 0;
                    // In later phases a boss past 400 is sent back to mode 0, unless it is already
                    // in mode 3.
                    if (bossPhase == 0) {
                        moveAndCollide(true);
                    } else {
                        if (super.mode != 3)
                            if (super.drawX > 400)
                                setState(0);
                        moveAndCollide(false);
                    }
                }
            }
            break;
        }
        // The cooldown stops at zero and never goes negative.
        if (cooldownTicks > 0)
            cooldownTicks--;
    }

   private static Character focusUnit;
   public static boolean showPlayerMarker = false;
   // Eight movement directions in 1/256 units, clockwise from up
   private static int boostSpeed;
   private static Animator indicatorAnim;
   private static Animator introAnim;
   private static Animator damageAnim;
   private static Animator criticalAnim;
   private static Animator chargeAnim;
   private static Character[] unitCache;
   static boolean mountSignal;
   private static Character previousUnit;
   public int[] targetPoint = null;
   static byte[] secondaryCollisionMap;
   private static int cursorBase;
   private static int laserCooldown;
   private static boolean hideBossCursor;
   private static int bossHealthPercent;
   private static boolean showBossHealth;
   public static Character introTarget;
   private static int warningTimer;
   public static int attackPhase;
   // Placeholder (the real table is lost): one beam line, drawn in the actor's colour.
   private static int[][] beamColors = {{0}};
   private static int healthBarWidth;

   final void tick()
   {
      // Cases that end with "break draw" have already drawn themselves and skip the shared tail
      // below; a plain "break" (types 5, 18, 22) falls through to it.
      draw: {
         switch(type)
         {
            case -6:
               setDrawPos(drawX, drawY);
               break draw;
            case -5:
            case -4:
            case -3:
            case 0:
            case 16:
               if(type == 0)
               {
                  // The tracked unit is skipped here unless trackedOnTop is set.
                  if(!trackedOnTop && decoy != null && id == decoy.id)
                     return;
                  if(!cursorHidden)
                  {
                     if(aimValid || GameScreen.isBossWorld() || GameScreen.isFirstWorld())
                     {
                        setDrawPos(drawX, drawY);
                        return;
                     }
                     Graphics graphics = AudioEngine.graphics;
                     // Four arrows around the cursor, pushed out by the pulse offset
                     GameScreen.sprites[11].drawFrame(graphics, 66, drawX, drawY - (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursorPulse + cursorBase)), 0);
                     GameScreen.sprites[11].drawFrame(graphics, 65, drawX + (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursorPulse + cursorBase)), drawY, 0);
                     GameScreen.sprites[11].drawFrame(graphics, 64, drawX, drawY + (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursorPulse + cursorBase)), 0);
                     GameScreen.sprites[11].drawFrame(graphics, 63, drawX - (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cursorPulse + cursorBase)), drawY, 0);
                  }
                  return;
               }
               setDrawPos(drawX, drawY);
               break draw;

            case 5:
               if(showPlayerMarker)
               {
                  font.setPosition(GameScreen.playerSprite.drawX, GameScreen.playerSprite.drawY - 80);
                  font.draw();
                  if(!GameScreen.worldFrozen)
                     font.update(AudioEngine.frameDelta);
               }
               break;

            case 6:
               draw(AudioEngine.graphics);
               animator.getSprite().setPalette(data[14]);
               animator.flags = flags;
               animator.setPosition(drawX, drawY + ammo);
               animator.draw();
               AudioEngine.setClip(0, 0, 400, 240);
               // The link is released only after its animation has finished and the linked unit is
               // visible again.
               if(aimPiece != null && aimPiece.active && aimPath.isFinished())
                  detach(aimPiece, false);
               applyAfter();
               break draw;
            case 8:
               setDrawPos(drawX, drawY);
               break draw;
            case 12:
               setDrawPos(drawX, drawY);
               break draw;
            case 18:
            case 22:
               break;
            case 20:
               setDrawPos(drawX, drawY);
               break draw;

            case 23:
            case 24:
               if(type == 23)
               {
                  boolean outsideBoss = !GameScreen.isBossWorld();
                  boolean bossIndicator = GameScreen.isBossWorld() && !suppressesIndicator(getState());
                  if(outsideBoss || bossIndicator)
                  {
                     indicatorAnim.setPosition(drawX, drawY);
                     indicatorAnim.setAnimation(0, -1);
                     indicatorAnim.draw();
                  }
               }
               setDrawPos(drawX, drawY);
               break draw;
            case 25:
               setDrawPos(drawX, drawY);
               break draw;
            case 27:
               setDrawPos(drawX, drawY);
               break draw;
            case 28:
               setDrawPos(drawX, drawY);
               break draw;

            case 29:
               // Progress box: black frame, magenta fill, white remaining time
               if(active)
               {
                  AudioEngine.setColor(0);
                  AudioEngine.fillRect(drawX, drawY, data[0], data[1]);
                  AudioEngine.setColor(16711935);
                  AudioEngine.fillRect(drawX + 2, drawY + 2, data[0] - 4, data[1] - 4);
                  AudioEngine.setColor(16777215);
                  AudioEngine.fillRect(drawX + 2, drawY + 2, data[0] - 4,
                        data[1] * (data[2] * 1000 - timer) / data[2] / 1000 - 4);
               }
               break draw;

            case 30:
               if(frameId == 13 && getState() != 34)
                  bombPool.getSprite().drawFrame(AudioEngine.graphics, animator.getFrame(), drawX, drawY, flags);
               setDrawPos(drawX, drawY + leader.ammo);
               if(frameId == 13)
               {
                  if(getState() != 34)
                  {
                     // Indexed by animator.getStep(), so the step must stay within 0..6. State 20
                     // shifts the weapon left and state 21 shifts it right.
                     int[] shifts = {6, 18, 22, 24, 24, 24, 24};
                     int shift = 0;
                     if(getState() == 20)
                        shift = 0 - shifts[animator.frameIndex()];
                     else if(getState() == 21)
                        shift = 0 + shifts[animator.frameIndex()];
                     weaponSprite.setPosition(drawX + shift, drawY + leader.ammo);
                     weaponSprite.draw();
                  }
               }
               else
               {
                  Actor.playAnimator(shadowSprite, drawX + 10, drawY - 10 + leader.ammo);
                  Actor.playAnimator(nameSprite, drawX - 10, drawY + 20 + leader.ammo);
               }
               if(riding && GameScreen.playerSprite.mode == 257)
                  mountSignal = true;
               break draw;
            case 31:
               setDrawPos(drawX, drawY);
               break draw;
            case 32:
               setDrawPos(drawX, drawY);
               break draw;
            case 33:
               setDrawPos(drawX, drawY);
               break draw;

            case 36:
            {
               setDrawPos(drawX, drawY);
               if(active && mode != 3)
               {
                  project();
                  int barX = Actor.tmpPoint[0] - 50;
                  int barY = Actor.tmpPoint[1] - 58;
                  AudioEngine.setColor(0);
                  AudioEngine.drawRect(barX - 1, barY, 41, 4);
                  AudioEngine.setColor(16777215);
                  AudioEngine.fillRect(barX, barY, 40, 3);
                  int barColor = 65280;
                  // Turns red at 40% of maxHp: (maxHp << 1) / 5 is 400 for maxHp 1000.
                  if(range <= (maxHp << 1) / 5)
                     barColor = 16711680;
                  AudioEngine.setColor(barColor);
                  // maxHp must be non-zero. For hp 300 out of 1000 the fill is 12 of the 40
                  // pixels.
                  AudioEngine.fillRect(barX, barY, range * 40 / maxHp, 3);
                  if(attackPhase == 0 && attackMode == 1)
                  {
                     int distance = directionToward(GameScreen.bossSprite.x, GameScreen.bossSprite.y, true);
                     int startX = x + AudioEngine.toFixed(-50);
                     int startY = y + AudioEngine.toFixed(-58);
                     int[] bossBounds;
                     int endX = ((bossBounds = GameScreen.bossSprite.bounds)[0] + bossBounds[2]) / 2;
                     int endY = GameScreen.bossSprite.y;
                     if(warningTimer <= 20)
                     {
                        drawTrajectory(startX, startY, endX, endY, distance);
                        Actor.toScreenPoint(endX, endY);
                        Actor.icons[3].drawFrame(AudioEngine.graphics, 65, Actor.tmpPoint[0], Actor.tmpPoint[1], 0);
                     }
                  }
                  else if(attackMode == 0)
                  {
                     int beamX = Actor.tmpPoint[0] - 76;
                     int beamY = Actor.tmpPoint[1] - 35;
                     // The end lies 600 pixels left of the start, well past the 400-pixel-wide
                     // screen, so the beam reaches the edge.
                     int endX = beamX - 400 - 200;
                     int endY = beamY;
                     if(warningTimer <= 20 && laserCooldown <= 0)
                     {
                        boolean showWarning = true;
                        // Blink the warning beam when the timer runs low
                        if(warningTimer <= 12)
                        {
                           // Within this window the beam shows only when frameCount % 4 is 3,
                           // which is one frame in four.
                           if(AudioEngine.frameCount % 4 <= 2)
                              showWarning = false;
                           else
                              showWarning = true;
                        }
                        if(showWarning)
                           ScreenEffects.drawThickLine(AudioEngine.graphics, 2, beamX, beamY, endX, endY, 16711680, 200, 250);
                     }
                     if(mode == 2 && laserCooldown <= 0)
                     {
                        int jitter = AudioEngine.random(-10, 10);
                        // The firing beam is drawn only on even frames, so it flickers. The middle
                        // line wobbles by the random jitter.
                        if(AudioEngine.frameCount % 2 == 0)
                        {
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY - 1, 16772608);
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY + jitter, 16772608);
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY + 1, 16772608);
                        }
                     }
                  }
               }
               if(attackMode == 2 && mode == 2 && chargeTimer >= 0 && chargeAnim != null)
                  Actor.playAnimator(chargeAnim, drawX, drawY);
               if(damageAnim != null && active)
               {
                  // These are absolute hp thresholds, not fractions; at 200 or below both overlays
                  // are drawn.
                  if(range <= 600)
                     Actor.playAnimator(damageAnim, drawX, drawY);
                  if(range <= 200)
                     Actor.playAnimator(criticalAnim, drawX, drawY);
               }
               break draw;
            }
            case 39:
               setDrawPos(drawX, drawY);
               break draw;

            case 40:
            {
               Graphics graphics = AudioEngine.graphics;
               setDrawPos(drawX, drawY);
               switch(mode)
               {
                  case 2:
                  {
                     // toScreen's result replaces Actor.screenPoint, so each coordinate is read
                     // before the next conversion.
                     int startX = (Actor.tmpPoint = Actor.toScreenPoint(data[7], data[8]))[0];
                     int startY = Actor.tmpPoint[1];
                     int endX = (Actor.tmpPoint = Actor.toScreenPoint(data[9], data[10]))[0];
                     int endY = Actor.tmpPoint[1];
                     // Spread the parallel beam lines across the axis perpendicular to the beam
                     boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);
                     int stepY = 0;
                     int stepX = 0;
                     int offsetX = 0;
                     int offsetY = 0;
                     if(steep)
                     {
                        // Lines are centred on the beam. With 5 colours the offsets run -2..2, and
                        // line 2 (the middle one) takes params[15] instead of its table colour.
                        offsetX = -(beamColors.length >> 1);
                        stepX = 1;
                     }
                     else
                     {
                        offsetY = -(beamColors.length >> 1);
                        stepY = 1;
                     }
                     effect.setPosition(endX, endY);
                     effect.draw();
                     for(int line = 0; line < beamColors.length; line++)
                     {
                        graphics.setColor(line == beamColors.length >> 1 ? data[15] : beamColors[line][0]);
                        ScreenEffects.drawMirroredLine(graphics, startX + offsetX, startY + offsetY, endX + offsetX, endY + offsetY);
                        offsetX += stepX;
                        offsetY += stepY;
                     }
                     break;
                  }
                  default:
                     break;
               }
               break draw;
            }

            case 42:
               setDrawPos(drawX, drawY - ammo);
               indicatorAnim.setPosition(drawX, drawY);
               indicatorAnim.setAnimation(1, -1);
               indicatorAnim.draw();
               break draw;

            case 43:
            {
               Actor anchor = GameScreen.isBossWorld() ? GameScreen.bossSprite : GameScreen.playerSprite;
               if(GameScreen.isFirstWorld())
                  anchor = leader;
               if(!GameScreen.isFirstWorld())
                  setDrawPos(anchor.drawX, anchor.drawY - 78);
               break draw;
            }

            default:
               break draw;
         }

         if(type == 18)
         {
            indicatorAnim.setPosition(drawX, drawY);
            indicatorAnim.setAnimation(1, -1);
            indicatorAnim.draw();
         }
         else if(hasOwnSprite())
            draw(AudioEngine.graphics);
         animator.flags = flags;
         animator.setPosition(drawX, drawY + ammo);
         if(type == 5 && id == GameScreen.targetId && GameScreen.dialogState == 0 && !riding && GameScreen.cursorLayer != null && GameScreen.hintMode == 1)
         {
            GameScreen.cursorLayer.setPosition(drawX, drawY);
            GameScreen.cursorLayer.draw();
         }
         if(type == 5)
            Actor.tickBlended(this);
         else
            animator.draw();
         AudioEngine.setClip(0, 0, 400, 240);
         if(type == 18 || type == 22 || type == 5)
         {
            if(aimPiece != null && aimPiece.active && aimPath.isFinished())
               detach(aimPiece, false);
            applyAfter();
         }
      }

      // A type 24 unit in status 3 that has dropped below the 240-pixel-high screen gets an edge
      // marker. Its x is clamped to 30..370.
      if(type == 24 && mode == 3 && drawY > 360)
      {
         GameScreen.cursorLayer.setAnimation(35, -1);
         GameScreen.cursorLayer.setPosition(drawX < 30 ? 30 : drawX > 370 ? 370 : drawX, 210);
         GameScreen.cursorLayer.draw();
      }
   }

   static void drawEffects()
   {
      if(!riding && GameScreen.playerSprite != null && !GameScreen.playerSprite.dead)
      {
         Graphics graphics = AudioEngine.graphics;
         Character player = GameScreen.playerSprite;
         if(player.range >= 0 && player.maxHp > 0)
         {
            // The guard above keeps maxHp positive for this division. hp 30 of 60 with
            // healthBarWidth 40 draws 20 pixels of frame 62.
            int barWidth = player.range * healthBarWidth / player.maxHp;
            Sprite hud = GameScreen.sprites[11];
            int clipX = player.drawX + hud.frameX(61);
            int clipY = player.drawY + hud.frameY(61);
            int clipHeight = hud.frameHeight(61);
            hud.drawFrame(graphics, 61, player.drawX, player.drawY, 0);
            // The clip reveals only the filled part of frame 62. The full 400x240 clip must be
            // restored afterwards, or later drawing is cut off.
            AudioEngine.setClip(graphics, clipX, clipY, barWidth, clipHeight);
            hud.drawFrame(graphics, 62, player.drawX, player.drawY, 0);
            AudioEngine.setClip(graphics, 0, 0, 400, 240);
         }
      }

      // cursorHidden is cleared every overlay pass, before the tracked unit is redrawn, so hiding
      // the cursor has to be requested again each frame.
      cursorHidden = false;
      if(trackedOnTop && decoy != null)
      {
         decoy.project();
         decoy.tick();
         if(decoy.getState() == 24 && aimValid)
            drawTrajectory(GameScreen.playerSprite.x, GameScreen.playerSprite.y, decoy.x, decoy.y, GameScreen.playerSprite.direction);
      }

      if(GameScreen.isBossWorld())
      {
         bossBar: {
            if(showBossHealth)
            {
               if(GameScreen.dialogBox == null)
               {
                  (GameScreen.dialogBox = new Animator(GameScreen.sprites[12], Layout.width, Layout.height)).setPosition(400 - Layout.width, Layout.height);
                  GameScreen.dialogBox.setAnimation(0, -1);
               }
               int barX = GameScreen.bossSprite.drawX + 40;
               int barY = GameScreen.bossSprite.drawY - 100;
               // While the primary key is held a fixed frame is drawn and the menuState check is
               // skipped. Otherwise menuState 11 hides the whole bar.
               if(Input.isHeld(Layout.FIRE))
                  GameScreen.sprites[12].drawFrame(AudioEngine.graphics, 37, GameScreen.dialogBox.x, GameScreen.dialogBox.y, 0);
               else
               {
                  if(GameScreen.currentScreen == 11)
                     break bossBar;
                  GameScreen.dialogBox.update(AudioEngine.frameDelta);
                  GameScreen.dialogBox.draw();
               }
               AudioEngine.setColor(0);
               int left = barX - 25;
               int top = barY - 3 - 10;
               AudioEngine.fillRect(left - 1, top - 1, 52, 5);
               AudioEngine.setColor(16711680);
               // The percent maps onto 50 pixels, so 80% fills 40. The black rectangle above is
               // one pixel larger on every side.
               AudioEngine.fillRect(left, top, bossHealthPercent * 50 / 100, 3);
            }
         }

         if(introPlaying && introAnim != null)
         {
            // Game time stays frozen for as long as the intro plays. It is unfrozen only once the
            // animation is done.
            GameScreen.worldFrozen = true;
            int[] targetBounds;
            // Here + binds before >>, giving the vertical midpoint of the bounds; x uses the left
            // edge.
            Actor.toScreenPoint((targetBounds = introTarget.getBounds())[0], targetBounds[1] + targetBounds[3] >> 1);
            introAnim.setPosition(Actor.tmpPoint[0], Actor.tmpPoint[1]);
            introAnim.draw();
            introAnim.update(AudioEngine.frameDelta);
            if(introAnim.isFinished())
            {
               introPlaying = false;
               GameScreen.worldFrozen = false;
               introAnim.setAnimation(17, 1, true);
            }
         }

         // frameCount % 4 >= 2 shows the cursor for two frames, then hides it for two.
         if(!GameScreen.worldFrozen && GameScreen.dialogState == 0 && !hideBossCursor && AudioEngine.frameCount % 4 >= 2)
         {
            GameScreen.cursorLayer.setAnimation(35, -1);
            GameScreen.cursorLayer.draw();
         }
      }
   }

   final void refreshSolid() {
      // The per-type box below is the collision box, as Actor.refreshSolid sets it for other types.
      int[] bounds = collisionBox;
      switch(type) {
      case 5:
         if(riding) {
            int[] offsets;
            // The box depends on the mount's state: states 9 and 10 use entry 0, states 12 and 13
            // use entry 2, and anything else uses entry 1. Mounts of other categories share one
            // box.
            if(leader.frameId == 13) {
               if(leader.getState() != 9 && leader.getState() != 10) {
                  if(leader.getState() != 12 && leader.getState() != 13) {
                     offsets = mountedBounds[1];
                  } else {
                     offsets = mountedBounds[2];
                  }
               } else {
                  offsets = mountedBounds[0];
               }
            } else {
               offsets = scratch;
            }
            // bounds holds left, top, right and bottom in world coordinates.
            bounds[0] = x + offsets[0];
            bounds[1] = y + offsets[1];
            bounds[2] = x + offsets[2];
            bounds[3] = y + offsets[3];
            return;
         }
         bounds[0] = x + Actor.offsets[0];
         bounds[1] = y + Actor.offsets[1];
         bounds[2] = x + Actor.offsets[2];
         bounds[3] = y + Actor.offsets[3];
         return;
      case 6:
      case 18:
      case 22:
      case 42:
         if(!GameScreen.isFirstWorld() && !GameScreen.isBossWorld()) {
            // Outside boss and observer modes these types get a fixed box 16 scaled units wide,
            // with its bottom edge at posY.
            bounds[0] = AudioEngine.toFixed(-8) + x;
            bounds[1] = AudioEngine.toFixed(-16) + y;
            bounds[2] = AudioEngine.toFixed(8) + x;
            bounds[3] = y;
            return;
         }
         super.refreshSolid();
         return;
      case 23:
      case 36:
         bounds[0] = AudioEngine.toFixed(-16) + x;
         bounds[1] = AudioEngine.toFixed(-16) + y;
         bounds[2] = AudioEngine.toFixed(16) + x;
         bounds[3] = AudioEngine.toFixed(16) + y;
         return;
      default:
         super.refreshSolid();
         return;
      }
   }

   final void onEvent(int event, int value, int extra)
   {
      if(type == 4)
      {
         // Type 4 reacts only to events 10, 11 and 12; everything else is ignored.
         switch(event)
         {
         case 10:
            mode &= ~4;
            performAction();
            return;
         case 11:
            active = true;
            mode &= ~4;
            // When params[1] is 0, showing the unit clears its area in collisionMap (0) and hiding
            // it marks the area (1).
            if(data[1] == 0)
            {
               GameScreen.markRegion(GameScreen.collisionBits, bounds, 0);
               return;
            }
            break;
         case 12:
            active = false;
            if(data[1] == 0)
            {
               GameScreen.markRegion(GameScreen.collisionBits, bounds, 1);
               return;
            }
            if(data[1] == 12)
               GameScreen.markRegion(secondaryCollisionMap, bounds, 1);
            break;
         default:
            break;
         }
         return;
      }

      switch(event)
      {
      case 10:
         active = value == 1;
         // Vehicle types that are not yet initialized activate their linked unit when their
         // visibility is set.
         if(isVehicleType(type) && !hasBeenActivated)
            activateLinked();
         return;
      case 20:
         dead = false;
         return;
      case 21:
         dead = true;
         // Only types 18 and 22 also lose visibility when hidden.
         if(type != 18 && type != 22)
            break;
         active = false;
         return;
      case 22:
         // Event 22 sets bit 28 and event 23 clears it.
         setFlag(268435456);
         return;
      case 23:
         clearFlag(268435456);
         if(type == 5 && !riding)
         {
            decideNextState();
            return;
         }
         break;
      case 24:
         clearFlags();
         return;
      case 25:
         depth = value;
         return;
      case 26:
         direction = value;
         return;
      case 27:
      {
         int[] args = {value, extra};
         // Ignored in status 7 and status 0, and for type -1. targetPoint must already be
         // allocated, and the id must resolve to a Character.
         if(mode != 7 && mode != 0 && type != -1)
         {
            int targetId = args[0];
            Actor target = (Character) Actor.findById(targetId);
            targetPoint[0] = target.x;
            targetPoint[1] = target.y;
            active = true;
            setMode(12);
            break;
         }
         return;
      }
      default:
         break;
      }
   }

   /**
    * Drops the static unit and animator references. render uses several of these animators without
    * a null check, so they must be recreated before the next frame draws.
    */
   public static void reset()
   {
      GameScreen.playerSprite = null;
      GameScreen.bossSprite = null;
      GameScreen.targetId = -1;
      GameScreen.selection = null;
      focusUnit = null;
      previousUnit = null;
      decoy = null;
      bombPool = null;
      weaponSprite = null;
      shadowSprite = null;
      nameSprite = null;
      indicatorAnim = null;
      introAnim = null;
      damageAnim = null;
      criticalAnim = null;
      chargeAnim = null;
      unitCache = null;
   }

   /**
    * Adds the x part of a move of distance in direction dir. Diagonals use 7/10 as an
    * approximation of 1/sqrt(2), so distance 100 in direction 1 gives +70. Directions 0 and 4
    * leave the value unchanged.
    */
   private static int offsetX(int value, int dir, int distance) {
      if(dir != 1 && dir != 3) {
         if(dir == 2) {
            value += distance;
         } else if(dir != 7 && dir != 5) {
            if(dir == 6) {
               value -= distance;
            }
         } else {
            value -= distance * 7 / 10;
         }
      } else {
         value += distance * 7 / 10;
      }

      return value;
   }

   /**
    * Gives the same result as offsetX for the direction two steps counterclockwise (dir 0 acts
    * like 6, dir 3 like 1), which is the x part of a move perpendicular to dir.
    */
   private static int offsetXReverse(int value, int dir, int distance) {
      if(dir != 7 && dir != 1) {
         if(dir == 0) {
            value -= distance;
         } else if(dir != 3 && dir != 5) {
            if(dir == 4) {
               value += distance;
            }
         } else {
            value += distance * 7 / 10;
         }
      } else {
         value -= distance * 7 / 10;
      }

      return value;
   }

   private void setSpeed(int value) {
      // Use this method rather than assigning speed directly: velX and velY only change when
      // updateVelocity runs.
      speed = value;
      updateVelocity();
   }

   private static int scaleSpeed(int value) {
      int frameTime;
      if(AudioEngine.frameDelta >= GameSettings.initialValue) {
         frameTime = GameSettings.initialValue;
      } else {
         frameTime = AudioEngine.frameDelta;
      }

      // This uses the same clamp and fixed-point scale as updateVelocity, but with no direction or
      // boost.
      return (frameTime * value << 4) / 1000;
   }

   private void updateVelocity() {
      int frameTime;
      // The frame time is capped at GameSettings.initialValue, so one long frame cannot produce an
      // oversized step.
      if(AudioEngine.frameDelta >= GameSettings.initialValue) {
         frameTime = GameSettings.initialValue;
      } else {
         frameTime = AudioEngine.frameDelta;
      }

      // The precedence is (frameTime * speed) << 4. For example, frameTime 50 and speed 10 give 50
      // * 10 * 16 / 1000 = 8 units per frame.
      int step = (frameTime * speed << 4) / 1000;
      // In boost mode the player's step ignores frame time entirely, but not while riding.
      if(GameScreen.boostMode && this == GameScreen.playerSprite && !riding) {
         step = 3 * boostSpeed;
      }

      // The heading (extra) must be 0..7. The diagonal value 181 is about 256 / sqrt(2), so for
      // step 8 and heading 1, velX = 181 * 8 / 256 = 5 with truncation.
      velX = directions[extra][0] * step / 256;
      velY = directions[extra][1] * step / 256;
   }

  private static int baseSpeedX;
  private static int baseSpeedY;
  private int countdown;

  /**
   * Moves by velX/velY; when tiles are checked, either velocity may be rewritten or zeroed before
   * it is applied.
   */
  private void moveAndCollide(boolean checkTiles) {
    if (riding) {
      if (mode == 0xFD) {return;}
    } else {
      if (mode == 0x91 || mode == 0x93 || mode == 0x8A || mode == 0x83) {return;}
    }
    // Zero velocity clears moveClear and leaves the position unchanged.
    if (velX == 0 && velY == 0) {
      moveClear = false;
      return;
    }
    int[] ownBounds = bounds;
    // Without the tile check the velocity is applied as is, with no neighbour interaction.
    if (checkTiles && !GameScreen.optionFlagC) {
      // Keep the requested velocity so each retry starts from it; the slope code below overwrites
      // velY before the retries run.
      int v = velX, h = velY;
      if (isPlayerShot() && riding) {
        int trackH = 0, trackV = 0; // steps tried to the left/right
        // Pass 0 shifts left and pass 1 shifts right, one quarter of toFixed(16) per step, until
        // the rect is clear; the step count is kept per side.
        for (int k=0; k<2; k++) {
          velX = v;
          Actor.tmpRect[0] = ownBounds[0]+velX;
          Actor.tmpRect[1] = ownBounds[1]+velY;
          Actor.tmpRect[2] = ownBounds[2]+velX;
          Actor.tmpRect[3] = ownBounds[3]+velY;
          while (collidesWithTiles(ownBounds, Actor.tmpRect)) {
            if (k==0) {
              ++trackH;
            } else if (k==1) {
              ++trackV;
            }
            velX = v+(AudioEngine.toFixed(16)>>2)*(k==0 ? -trackH : trackV);
            Actor.tmpRect[0] = ownBounds[0]+velX;
            Actor.tmpRect[1] = ownBounds[1]+velY;
            Actor.tmpRect[2] = ownBounds[2]+velX;
            Actor.tmpRect[3] = ownBounds[3]+velY;
            // give up on a side once the shifted rect leaves the map there
            if (((Actor.tmpRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(Actor.tmpRect[0])) < 0 && k==0) || ((Actor.tmpRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(Actor.tmpRect[2])) >= (Animator.getTileWidth(2)<<4) && k==1)) {
              // 0xFFFFFFF marks a side as given up, so it loses every comparison below.
              if (k==0) {
                trackH = 0xFFFFFFF;
              } else if (k==1) {
                trackV = 0xFFFFFFF;
              }
              break;
            }
          }
        }
        // Both sides given up stops the move. Otherwise the side needing fewer steps wins and a
        // tie goes right, so a first try that was clear (both 0) keeps velX unchanged.
        if (trackH == trackV && trackH == 0xFFFFFFF) {
          velX = velY = 0;
        } else if (trackH < trackV) {
          velX = v-(trackH*(AudioEngine.toFixed(16)>>2));
        } else {
          velX = v+(trackV*(AudioEngine.toFixed(16)>>2));
        }
      } else {
        if (isPlayerShot()) { // slide along the slope touched last
          // data[29] comes from setTerrainState: 1 after tile 0x13, 2 after 0x15. Moving right on
          // 1 climbs at the diagonal's vertical rate, so speed 100 gives velY -70; moving left on
          // 1 descends. Slope 2 falls the other way: right descends, left climbs.
          if (data[29] == 1) {
            if (velX > 0) {
              velY = (directions[1][1]*speed)/(1<<8);
            } else if (velX < 0) {
              velY = (directions[5][1]*speed)/(1<<8);
            }
          } else if (data[29] == 2) {
            if (velX > 0) {
              velY = (directions[3][1]*speed)/(1<<8);
            } else if (velX < 0) {
              velY = (directions[7][1]*speed)/(1<<8);
            }
          }
        }
        // Try the full move, then only the vertical part, then only the horizontal part; the first
        // clear one is kept. A zero attempt is skipped and keeps the previous result.
        int bounces = 3;
        boolean collides = true;
        int k = 0;
        for (; collides && k<bounces; k++) {
          if (k == 1) { // try vertical move
            velX = 0;
            velY = h;
          } else if (k == 2) { // try horizontal move
            velX = v;
            velY = 0;
          }
          if (velX == 0 && velY == 0) {continue;} // no movement, don't bother checking
          Actor.tmpRect[0] = ownBounds[0]+velX;
          Actor.tmpRect[1] = ownBounds[1]+velY;
          Actor.tmpRect[2] = ownBounds[2]+velX;
          Actor.tmpRect[3] = ownBounds[3]+velY;
          collides = collidesWithTiles(ownBounds, Actor.tmpRect);
        }
        // All three attempts collided, so stop; moveClear ends true exactly in this case.
        if (k >= bounces-1 && collides) {
          velX = velY = 0;
        }
        moveClear = collides;
      }
      if (isShooting()) {
        if (isPlayerShot()) {
          if (mode != 0xFD && !riding && moveClear) {
            // Fixed point becomes pixels with the sign applied afterwards, then >>4 gives a
            // 16-pixel tile.
            if (!GameScreen.isTileBlocked((x < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(x))>>4, (y < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(y))>>4, 0x40)) {
              velY = chooseStepDirection(ownBounds, false, v)*moveScale;
              velX = chooseStepDirection(ownBounds, true, h)*moveScale;
              if (velX != 0 && velY != 0) { // deny diagonal
                velX = velY = 0;
              }
            } else {
              velX = velY = 0;
            }
          }
        }
        if (!GameScreen.optionFlagC) {
          interactWithNearby(true);
        }
      } else {
        // A type-23 actor that is the boss does not interact with neighbours.
        if (!(type == 23 && this == GameScreen.bossSprite)) {
          interactWithNearby(true);
        }
      }
      // Type 5 stays strictly inside a 400 by 240 window whose corner is the cursor position; only
      // the axis that would touch or leave it is zeroed.
      if (type == 5) {
        if (x+velX <= GameScreen.cursor.x || x+velX >= GameScreen.cursor.x+AudioEngine.toFixed(400)) {
          velX = 0;
        }
        if (y+velY <= GameScreen.cursor.y || y+velY >= GameScreen.cursor.y+AudioEngine.toFixed(240)) {
          velY = 0;
        }
      }
      setX(x+velX); // update x+y
      setY(y+velY);
      return;
    }
    setX(x+velX); // update x+y
    setY(y+velY);
  }

  private void setTerrainState(int tileId) {
    if (tileId == 0x13) {
      data[29] = 1;
    } else if (tileId == 0x15) {
      data[29] = 2;
    } else {
      data[29] = 0;
    }
  }

  /**
   * Only the low five bits count, so 0x2F (0x0F) is walkable and 0x30 (0x10) is not.
   */
  private static boolean isWalkable(int tileId) {
    if ((tileId &= 0x1F) >= 0x0 && tileId <= 0x0F) {
      return true;
    }
    return false;
  }

  /**
   * True when moveRect may not be entered. Touching the top or left edge, or reaching the map
   * width or height in pixels, counts as blocked.
   */
  private boolean collidesWithTiles(int[] boundingRect, int[] moveRect) {
    if (moveRect[0] <= 0) {return true;} // immediate boundary forbidden
    if (moveRect[1] <= 0) {return true;}
    if ((moveRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[2])) >= Animator.getTileWidth(2)<<4) {return true;}
    if ((moveRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[3])) >= Animator.getTileHeight(2)<<4) {return true;}
    // tile coordinates of the current and of the moved rect
    int oldLeft = (boundingRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[0]))>>4,
        oldTop = (boundingRect[1] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[1]))>>4,
        oldRight = (boundingRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[2]))>>4,
        oldBottom = (boundingRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[3]))>>4;
    int newLeft = (moveRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[0]))>>4,
        newTop = (moveRect[1] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[1]))>>4,
        newRight = (moveRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[2]))>>4,
        newBottom = (moveRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[3]))>>4;
    // Every tile under the moved rect, edges included. 0x11 and 0x1E always block; 0x12 and 0x1F
    // block unless shooting outside the fire frame; any other non-free tile blocks.
    for (int i=newTop; i<=newBottom; i++) {
      for (int j=newLeft; j<=newRight; j++) {
        byte tile = GameScreen.tileAt(j, i);
        if (!GameScreen.isTileFree(GameScreen.collisionBits, j, i)) {
          if (tile == 0x11 || tile == 0x1E) {
            if ((type == 5 && (riding ? mode == 0xFE : mode == 0x93))) {
              velY = velX = 0;
            }
            return true;
          } else if (tile == 0x12 || tile == 0x1F) {
            if (!isShooting() || isFireFrame()) {
              return true;
            }
          } else {
            return true;
          }
        }
      }
    }
    // Stepping from a walkable tile into a different tile that is walkable, 0x10, 0x1F or 0x12
    // blocks. Tile 0x16 cannot be left sideways onto a walkable tile, nor 0x13 or 0x15 vertically.
    // Skipped while shooting outside the fire frame.
    byte lastForward = -1;
    if (!isShooting() || isFireFrame()) {
      if (velX > 0) {
        for (int i=0; i<newBottom-newTop+1; i++) {
          byte tilePrev = GameScreen.tileAt(oldRight, i+oldTop);
          lastForward = GameScreen.tileAt(newRight, i+newTop);
          if (isWalkable(tilePrev) && tilePrev != lastForward && (isWalkable(lastForward) || lastForward == 0x10 || lastForward == 0x1F || lastForward == 0x12)) {
            return true;
          } else if (tilePrev == 0x16 && isWalkable(lastForward)) {
            return true;
          }
        }
        // The slope is taken from the forward tile of the last row checked, and only after the
        // horizontal move passed.
        setTerrainState(lastForward);
      } else if (velX < 0) {
        for (int i=0; i<newBottom-newTop+1; i++) {
          byte tilePrev = GameScreen.tileAt(oldLeft, i+oldTop);
          lastForward = GameScreen.tileAt(newLeft, i+newTop);
          if (isWalkable(tilePrev) && tilePrev != lastForward && (isWalkable(lastForward) || lastForward == 0x10 || lastForward == 0x1F || lastForward == 0x12)) {
            return true;
          } else if (tilePrev == 0x16 && isWalkable(lastForward)) {
            return true;
          }
        }
        setTerrainState(lastForward);
      }
      if (velY > 0) {
        for (int i=0; i<newRight-newLeft+1; i++) {
          byte tilePrev = GameScreen.tileAt(i+oldLeft, oldBottom);
          byte tileForward = GameScreen.tileAt(i+newLeft, newBottom);
          if (isWalkable(tilePrev) && tilePrev != tileForward && (isWalkable(tileForward) || tileForward == 0x10 || tileForward == 0x1F || tileForward == 0x12)) {
            return true;
          } else if ((tilePrev == 0x15 || tilePrev == 0x13) && isWalkable(tileForward)) {
            return true;
          }
        }
      } else if (velY < 0) {
        for (int i=0; i<newRight-newLeft+1; i++) {
          byte tilePrev = GameScreen.tileAt(i+oldLeft, oldTop);
          byte tileForward = GameScreen.tileAt(i+newLeft, newTop);
          if (isWalkable(tilePrev) && tilePrev != tileForward && (isWalkable(tileForward) || tileForward == 0x10 || tileForward == 0x1F || tileForward == 0x12)) {
            return true;
          } else if ((tilePrev == 0x15 || tilePrev == 0x13) && isWalkable(tileForward)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Picks the nearest candidate whose bounds distance at the predicted position is not negative.
   * Actors on another depth are ignored, except a type-31 in state 14 met by type 24 or by a
   * player shot in dirty mode.
   */
  private boolean interactWithNearby(boolean simulate) {
    Actor target = null;
    int currentBest = 0x7FFFFFFF;
    for (int i=0; i<Actor.visibleCount; i++) {
      if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])) {
        Character p = (Character)Actor.actors[Actor.visibleList[i]];
        if (p.active && !p.dead) {
          if (depth != p.depth && !((isPlayerShot() || type == 24) && riding && p.type == 31 && p.getState() == 14)) {
            continue;
          }
          if ((p.type == 23 || ((p.type == 18 || p.type == 6) && p.mode != 0x11 && p.mode != 0x7 && p.mode != 0x13 && p.mode != 0x6) || p.type == 31 || p.type == 33) && p != this && (p.canAct())) {
            int dist = GameScreen.sweepHit(p.bounds, bounds, GameScreen.makePoint(velX, velY));
            if (dist >= 0 && dist < currentBest) {
              currentBest = dist;
              if (type == 24) {
                if (p.type == 31) {
                  if (p.data[3] > 0 && p.data[2] == 2) {
                    if (getState() == 7 || getState() == 8) {
                      if ((getState() == 7 || getState() == 8) && animator.getFrame() > 5) {
                        if (p.getState() == 3) {
                          p.place(14, 1);
                        }
                      }
                    } else {
                      // State 7 or 8 depends on which side of the target's centre this actor
                      // stands.
                      int center = (p.bounds[2]+p.bounds[0])>>1;
                      place(x< center ? 7 : 8, 1);
                      canFire = true;
                    }
                  }
                }
              } else {
                if (isPlayerShot() && riding) {
                  if (mode == 0xFD) {continue;}
                  switch (p.type) {
                  case 22:
                  case 18: {
                    // Knock-back: the hit actor takes this actor's velocity and a countdown from
                    // randomRange(3, 6); this actor bounces away at baseSpeedX and the leader gets
                    // the opposite vertical push. Modes 7 and 0x11 are left alone.
                    Character hit = p, self = this;
                    if (hit.mode == 7 || hit.mode == 0x11) {
                      break;
                    }
                    if (hit.type == 22) {
                      hit.place(10, 1);
                    } else if (hit.type == 18) {
                      hit.place(0x41, 1);
                    }
                    hit.setFrame(7);
                    hit.depth = -1;
                    hit.velX = self.velX;
                    hit.velY = self.velY;
                    hit.countdown = AudioEngine.random(3, 6);
                    int center = (self.bounds[0]+self.bounds[2])>>1;
                    int hitCenter = (hit.bounds[0]+hit.bounds[2])>>1;
                    int dir;
                    if (hitCenter >= center) {
                      dir = -1;
                      leader.place(0x14, 1);
                    } else {
                      dir = 1;
                      leader.place(0x15, 1);
                    }
                    self.velX = dir*baseSpeedX;
                    leader.data[10] = -dir*baseSpeedY;
                    enemyLimit = leader.data[2]/4;
                    self.setStatus(0x103);
                    break;
                  }
                  case 31: {
                    Character hit = p, self = this;
                    if (hit.data[3] > 0) {
                      switch (hit.data[2]) {
                        case 0:
                          // lastQueued holds the last trigger id, so touching the same trigger
                          // again queues nothing until another one has fired.
                          if (lastQueued != hit.id) {
                            lastQueued = hit.id;
                            self.setNextState(0x100);
                            hit.place(0x16, 1);
                            GameScreen.playSoundIdle(11);
                          }
                          break;
                        case 1:
                          self.takeHit(99999, 0);
                          self.range = 0;
                          hit.place(0x18, 1);
                          break;
                        case 2:
                          if (hit.getState() == 0xE && hit.animator.getFrame() > 4) {
                            self.setNextState(0x104);
                          }
                          GameScreen.turnCounter = 8;
                          break;
                        case 3:
                          if (lastQueued != hit.id) {
                            lastQueued = hit.id;
                            self.setNextState(0x101);
                          }
                          break;
                        case 9:
                          // Pulls this actor back inside the trigger's horizontal span, leaving a
                          // margin of toFixed(1).
                          if (canTrigger(self, hit)) {
                            if (self.bounds[2] > hit.bounds[2]) {
                              int dy = self.bounds[2]-hit.bounds[2]+AudioEngine.toFixed(1);
                              self.setX(self.x-dy);
                            } else if (self.bounds[0] < hit.bounds[0]) {
                              int dy = hit.bounds[0]-self.bounds[0]+AudioEngine.toFixed(1);
                              self.setX(self.x+dy);
                            }
                          }
                          if (self.planMove(hit)) {
                            self.setNextState(0xFD);
                          }
                          break;
                        case 7:
                          GameScreen.dispatchCommand(133, 150, 100, -1, -1);
                          deaths++;
                          hit.clearFlags();
                          GameScreen.playSoundAlt(7);
                          break;
                      }
                    }
                    break;
                  }
                  default:
                    break;
                  }
                } else {
                  target = p;
                }
              }
            }
          }
        }
      }
    }
    if (target == null) {return false;}
    if (target.type != 12) {
      clearAccumulators();
    }
    return true;
  }

  /**
   * Takes tile coordinates and tests a 16-pixel square, so x 3 covers pixels 48 to 64. Returns the
   * first visible type-8 actor there whose data[1] is not 2, else null.
   */
  private static Character findActorAt(int x, int y) {
    Actor.tmpRect[0] = ((x<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs(x<<4));
    Actor.tmpRect[1] = ((y<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs(y<<4));
    Actor.tmpRect[2] = (((x+1)<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs((x+1)<<4));
    Actor.tmpRect[3] = (((y+1)<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs((y+1)<<4));
    for (int i=0; i<Actor.visibleCount; i++) {
      Actor p = Actor.actors[Actor.visibleList[i]];
      if (p.type == 8 && p.data[1] != 2 && AudioEngine.intersects(Actor.tmpRect, p.bounds)) {
        return (Character)p;
      }
    }
    return null;
  }

  /**
   * Type 8 reads its setting from data[3], type 28 from data[2]. Setting 0 needs actor data[7] of
   * 2 or 6, setting 1 needs 0 or 4; type 31 always needs 0 or 4. Null or other types never
   * trigger.
   */
  private static boolean canTrigger(Actor actor, Actor trigger) {
    if (trigger == null) {return false;}
    switch (trigger.type) {
    case 8:
    case 28: {
      int index = 2;
      if (trigger.type == 8) {
        index = 3;
      }
      switch (trigger.data[index]) {
      case 0: return actor.data[7] == 2 || actor.data[7] == 6;
      case 1: return actor.data[7] == 0 || actor.data[7] == 4;
      }
      break;
    }
    case 31: {
      return actor.data[7] == 0 || actor.data[7] == 4;
    }
    default:
      break;
    }
    return false;
  }

  private void setPosAndFrame(int offset, int frame) {
    offset = adjustForFacing(offset);
    // Bit 0 of flags marks the mirrored half, extra 5 and up.
    if (extra < 5) {
      flags &= ~1;
    } else {
      flags |= 0x1;
    }
    place(offset, frame);
  }

  /**
   * Folds extra into three offsets, with 5 to 7 mirroring 3 to 1: extra 0, 1 and 7 give +0; 2, 3,
   * 5 and 6 give +1; 4 gives +2.
   */
  private int adjustForFacing(int animId) {
    if (extra < 5) {
      return animId+(extra>>1);
    }
    return animId+((8-extra)>>1);
  }

  public final void placeFacing(int animId, int frame) {
    if (extra < 5) {
      flags &= ~1;
    } else {
      flags |= 0x1;
    }
    place(animId, frame);
  }

  private void moveBy(int offsetX, int offsetY, boolean absolute) {
    Character p2 = this;
    // Type 5 in dirty mode moves the leader instead and skips the facing offset; the animator
    // still gets this actor's flags.
    boolean override = type == 5 && riding;
    if (override) {
      p2 = leader;
    }
    if (!override) {
      if (extra < 5) {
        offsetX += extra;
        flags &= ~1;
      } else {
        offsetX += (8-extra);
        flags |= 0x1;
      }
    }
    p2.animator.flags = flags;
    p2.setDirection(offsetX, offsetY, absolute);
    lastTick = GameScreen.animTick;
  }

  final void moveByOffset(int offsetX, int offsetY) {
    moveBy(offsetX, offsetY, false);
  }

  private boolean checkInput(int state) {
    if (type == 5 && riding) {
      return checkPressed(state, 1);
    }
    return checkPressed(state, 5);
  }

  /**
   * Types 18, 22, 5 and 6 match any frame from state to state+range-1, so state 10 with range 5
   * accepts 10 to 14; other types need the exact frame.
   */
  private boolean checkPressed(int state, int range) {
    Character p2 = this;
    boolean override = type == 5 && riding;
    if (override) {
      p2 = leader;
    }
    if (type != 18 && type != 22 && type != 5 && type != 6) {
      if (p2.animator.getFrame() == state) {
        return true;
      }
    } else {
      if (p2.animator.getFrame() >= state && p2.animator.getFrame() < state+range) {
        return true;
      }
    }
    return false;
  }

  private static boolean isCollidable(Character p) {
    if (p == null) {return false;}
    return p.active;
  }

  private static void setCollidable(Character p, boolean active) {
    if (p == null) {return;}
    p.active = active;
  }

  private int directionToward(int dx, int dy, boolean mediumWeight) {
    return GameScreen.directionOf(new int[]{dx,dy}, new int[]{x,y});
  }

  /**
   * Lowers range by amount, clamped at 0. Types 18 and 22 take four times the amount while the
   * player sprite's data[8] is 1.
   */
  private void reduceTimer(int amount) {
    Character p = this;
    while (true) {
      if ((p.type == 18 || p.type == 22) && GameScreen.playerSprite != null && GameScreen.playerSprite.data[8] == 1) {
        amount <<= 2;
      }
      if (p.type != 5) {
        break;
      }
      // Type 5 takes nothing while GameScreen is busy, and otherwise sets its mode to 5.
      if (GameScreen.mode > 0 || GameScreen.autoRun || GameScreen.scriptBusy || GameScreen.optionFlagA) {return;}
      GameScreen.mode = 5;
      // With no leader the full amount also goes into data[32]; with one, half is passed on, so 10
      // becomes 5.
      if (!riding || leader == null || GameScreen.optionFlagA) {
        p.data[32] += amount;
        break;
      }
      amount >>= 1; // the leader takes half
      p = leader;
    }
    if (p.type == 5 || p.type == 18 || p.type == 22 || (p.type == 23 && p == GameScreen.bossSprite) || p.type == 21 || p.type == 27 || (p.type == 2 && p.data[4] == 1) || p.type == 30 || p.type == 6 || p.type == 8) {
      if (p.range > 0) {
        p.range -= amount;
        if (p.range <= 0) {
          p.range = 0;
        }
        // actionPending is set only when range was positive and amount is not negative.
        if (amount >= 0) {
          p.actionPending = true;
        }
      }
    }
  }

  private int getMaxSpeed() {
    if (mode == 0x02 && companion != null) {
      return 80;
    } else {
      return 100;
    }
  }

	private static int leaderIndex;
	private static int bestPriority;
	private static int turnCounter;
	// Placeholder (the real table is lost): unit i plays animation i; column 1 matches no actor type.
	private static int[][] unitTable = {{0, -1}, {1, -1}, {2, -1}, {3, -1}, {4, -1}, {5, -1}, {6, -1},
			{7, -1}, {8, -1}, {9, -1}, {10, -1}, {11, -1}, {12, -1}, {13, -1}, {14, -1}, {15, -1},
			{16, -1}, {17, -1}, {18, -1}};
	private static int unitCount = 19;
	private static int[] frameCounts = new int[19];
	private static int goodThreshold;
	private static int fullThreshold;
	private static int recoverDelay;
	private static int recoverTimer;

	// Paints the tiles under the actor's bounds (or restores the saved tile) and marks the edge tiles
	public final void updateFootprint(boolean restore) {
		int[] bounds;
		// Converts the fixed-point bound while keeping its sign, then >>4 gives the 16-pixel tile
		// index, so pixel 40 is tile 2.
		int left = ((bounds = this.collisionBox)[0] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[0])) >> 4;
		int top = (bounds[1] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[1])) >> 4;
		int right = (bounds[2] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[2])) >> 4;
		int bottom = (bounds[3] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[3])) >> 4;
		// Clamped to layer 2 so the painting loops stay on the map.
		if(left < 0) {
			left = 0;
		}
		if(top < 0) {
			top = 0;
		}
		if(right >= Animator.getTileWidth(2)) {
			right = Animator.getTileWidth(2) - 1;
		}
		if(bottom >= Animator.getTileHeight(2)) {
			bottom = Animator.getTileHeight(2) - 1;
		}
		// Read before any overwrite, so a restore paints back the tile that the previous placement
		// saved.
		int savedTile = data[5];
		if(!restore) {
			// Samples the tile at the footprint's centre so that the restore has something to put
			// back.
			data[5] = GameScreen.tileAt(left + right >> 1, top + bottom >> 1);
		}
		int orientation = data[3];
		int col = 0;
		int row = 0;
		for(int tileY = top; tileY <= bottom; tileY++) {
			for(int tileX = left; tileX <= right; tileX++) {
				// When placing, tiles with flag 17 are left untouched; a restore rewrites every
				// tile. The collision cell becomes 0 when placing and 1 when restoring.
				if(restore || !GameScreen.isTileOfType(tileX, tileY, 17)) {
					col = tileX;
					row = tileY;
					Animator.setTile(2, col << 4, row << 4, restore?savedTile:49, -1);
					GameScreen.setTileBit(GameScreen.collisionBits, row * GameScreen.mapWidth + col, restore?1:0);
				}
			}
		}
		// Edge tiles keep their id with 0x40 ORed in. Orientation 1 marks the rows and any other
		// value marks the columns.
		if(orientation == 1) {
			// rows just above and below the footprint
			for(int side = 0; side < 2; side++) {
				for(int tileX = left; tileX <= right; tileX++) {
					if(side == 0) {
						row = top - 1;
					} else if(side == 1) {
						row = bottom + 1;
					}
					if(restore || !GameScreen.isTileOfType(tileX, row, 17)) {
						Animator.setTile(2, tileX << 4, row << 4, restore?savedTile:GameScreen.tileAt(tileX, row) | 0x40, -1);
					}
				}
			}
		} else {
			// columns just left and right of the footprint
			for(int tileY = top; tileY <= bottom; tileY++) {
				for(int side = 0; side < 2; side++) {
					if(side == 0) {
						col = left - 1;
					} else if(side == 1) {
						col = right + 1;
					}
					if(restore || !GameScreen.isTileOfType(col, tileY, 17)) {
						Animator.setTile(2, col << 4, tileY << 4, restore?savedTile:GameScreen.tileAt(col, tileY) | 0x40, -1);
					}
				}
			}
		}
	}

	// Section: AI movement and steering
	private void updateTurn() {
		int[] tmp = GameScreen.newPoint();
		// Either moves one segment toward the current target while facing it, or snaps to
		// aimTarget and finishes. Finishing clears flag bit 0x20000000 and releases one slot of
		// GameScreen.activeCount, which never drops below 0.
		if(findSegment(buffs, 768, cachedPath, tmp) != 1 && (buffs != null || lastDir != 0)) {
			super.extra = (byte)GameScreen.headingOf(GameScreen.subtractVec(new int[] {tmp[0], tmp[1]}, new int[] {super.x, super.y}));
			this.moveBy(5, -1, false);
			moveTo(tmp[0], tmp[1]);
		} else {
			moveTo(aimTarget[0], aimTarget[1]);
			clearAccumulators();
			this.moveBy(0, -1, false);
			super.flags &= 0xdfffffff;
			if(GameScreen.activeCount > 0) {
				GameScreen.activeCount--;
			}
			if(GameScreen.activeCount <= 0) {
				GameScreen.scriptBusy = false;
				GameScreen.activeCount = 0;
			}
		}
	}

    // Section: Combat logic

	private void applyAttack(Character target, int attackMode) {
        if(super.type == 5) {
         if(this.gridCells == null) {
            return;
         }
      } else if(this.pathA == null) {
         return;
      }

      int[] currentCell = super.type == 5?this.gridCells:this.pathA;
		int[] stats = rowTable[currentCell[0]];
        int attackPower = stats[2];
        int hitChance = stats[8];

        switch(attackMode) {
        case 0:
           // Mode 0 doubles the power (150 becomes 300) and then falls through into the same path
           // as every other mode.
           attackPower = attackPower * 200 / 100;
        default:
        	setPriorityTarget(this);
        	// Cells 0, 5 and 6 register the attacker as a priority target but make no attack.
        	switch(currentCell[0]) {
        	case 0:
        	case 5:
        	case 6:
        		return;
        	default:
        		// The target is aimed 5 fixed-point units above its y; if the line is blocked, the
        		// impact is shown at the blocking point, converted back to fixed point.
        		if(!GameScreen.traceLineDefault((super.x < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.x)),
        				(super.y < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.y)),
        				(target.x < 0?-1:1) * AudioEngine.fromFixed(Math.abs(target.x)),
        				(target.y - 5 < 0?-1:1) * AudioEngine.fromFixed(Math.abs(target.y - 5)), tmpPoint)) {
        			tmpPoint[0] = (tmpPoint[0] < 0?-1:1) * AudioEngine.toFixed(Math.abs(tmpPoint[0]));
        			tmpPoint[1] = (tmpPoint[1] < 0?-1:1) * AudioEngine.toFixed(Math.abs(tmpPoint[1]));
       		        fireProjectile(this, target, tmpPoint[0], tmpPoint[1], 3);
        		} else {
        	         if(target != null && target.type == 5 && this.isBehindTarget(target) && target.fallbackTarget != null) {
        	            target = target.fallbackTarget;
            	        GameScreen.shakeScreen(1, 1);
        	         }

        	         // Worked example: base chance 80, moving target gives 40, a max speed of 50
        	         // gives 20, and a companion gives 24. A roll of 24 or more misses.
        	         if(target != null && (target.velX != 0 || target.velY != 0)) {
        	            hitChance = hitChance * 50 / 100;
        	         }

        	         if(target != null) {
        	            hitChance = hitChance * target.getMaxSpeed() / 100;
        	         }

        	         if(this.companion != null) {
        	            hitChance = hitChance * 120 / 100;
        	         }

        	         if(AudioEngine.random(0, 100) >= hitChance) {
        		         fireProjectile(this, target, target.x, target.y, 5);
        	         } else {
        	            if(target.type == 23 && target == GameScreen.bossSprite && this.type == 6) {
        		            attackPower /= 5;
        	            }

        	            target.handleHit(this, attackPower, 1);
        	            if(target.type == 5) {
        		            fireProjectile(this, target, target.x, target.y, 2);
        	            } else {
        		            fireProjectile(this, target, target.x, target.y, -1);
        	            }
        	         }
        		}

        	      // Type 6 plays sound 20 whether or not the line of sight was blocked.
        	      switch(super.type) {
        	      case 6:
        		            GameScreen.playSound(20);
        	      default:
        	      }
        	}
        }
   }

	private void steer(int speed) {
		int[] from = new int[]{super.x, super.y};
		int[] to = new int[]{commander.x, commander.y};
		if(commander.type == 40) {
			to[0] = super.x + this.velX;
			to[1] = super.y + this.velY;
		}

		int[] dir;
		// A commander of type 40 keeps the current heading, so only the speed is rescaled.
		GameScreen.normalizeVec(dir = GameScreen.subtractVec(from, to));
		GameScreen.scaleVec(speed, dir);
		this.velX = dir[0];
		this.velY = dir[1];
	}

	private void stepMovement() {
		// Slow movement (both components under 4) or data[20] at 1 or more clears the accumulators
		// before the move.
		if(Math.abs(this.velX) < 4 && Math.abs(this.velY) < 4 || data[20] >= 1) {
			clearAccumulators();
		}

		if(isWalkable((super.x + this.velX < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.x + this.velX)) >> 4,
				(super.y + this.velY < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.y + this.velY)) >> 4)) {
			setX(super.x + this.velX);
			setY(super.y + this.velY);
		}

		// Halving damps speed each step, 40 to 20, 10, 5, 2, 1, 0. Both axes move together or not
		// at all: a blocked destination stops x and y alike.
		this.velX /= 2;
		this.velY /= 2;
	}

	public static void selectColumn(int index) {
		// Only columns 0 and 1 are valid; any other index leaves frameCounts unchanged.
		if(index >= 0 && index <= 1) {
			selectedColumn = index;
			for(int i = 0; i < unitCount; i++) {
				frameCounts[i] = unitTable[i][index];
			}
		}

	}

	public static int getUnitId(int index) {
		return index >= 0 && index <= unitCount - 1?frameCounts[index]:-1;
	}

	private static void setPriorityTarget(Character target) {
	      // Lower is better: type -4 is 0, type 5 is 1, types 18, 22 and 6 are 2, and all others
	      // are 3. An equal priority also replaces, so the latest caller wins a tie.
	      int priority = target.type == -4?0:(target.type == 5?1:(target.type != 18 && target.type != 22 && target.type != 6?3:2));
	      if(activeInstance == null || bestPriority >= priority) {
	         activeInstance = target;
	         bestPriority = priority;
	         priorityTargetTurn = turnCounter;
	         if(goalPath == null) {
	            goalPath = new int[2];
	         }

	         GameScreen.copyVec(goalPath, new int[]{activeInstance.x, activeInstance.y});
	      }
	   }

	public static void startClock() {
		if(clockRunning) {
			return;
		} else if(GameScreen.difficulty != 0) {
			int level = GameScreen.difficulty;
		}

		// 70000 ms is shown as 01:10.000.
		gameClock = 70000;
		clockRunning = true;
	}

	public static boolean isEnemyType(int id) {
		for(int i = 0; i < unitCount; i++) {
			// Checks column 1 only, whichever column is currently selected.
			if(id == unitTable[i][1]) {
				return true;
			}
		}
		return false;
	}

	public static String padNumber(int value, int width) {
		String text = "" + value;
		int padding = width - text.length();

		for(int i = 0; i < padding; i++) {
			text = "0" + text;
		}

		return text;
	}

	private boolean isFightingState() {
		return getState() >= getUnitId(11) && getState() <= getUnitId(13) || getState() == getUnitId(4) || getState() == getUnitId(5) || getState() == getUnitId(3) || getState() == getUnitId(15) || getState() == getUnitId(17) || getState() == getUnitId(18) || getState() == getUnitId(16) || getState() == getUnitId(6);
	}

	public static void drawClock() {
		int millis;
		int seconds;
		if(clockRunning) {
			millis = gameClock % 1000;
			seconds = gameClock / 1000 % 60;
			int minutes = gameClock / 1000 / 60;
			String text = padNumber(minutes, 2) + ":" + padNumber(seconds, 2) + "." + padNumber(millis, 3);
			boolean visible = true;
			// blink during the last ten seconds
			if(minutes == 0 && seconds <= 10) {
				// Visible on 6 of every 10 frames once under 11 seconds remain.
				visible = AudioEngine.frameCount % 10 > 3;
			}

			if(visible) {
				GameScreen.drawText(0, 0, text, 270, 2, 20);
			}
		}

	}

	public static void postUpdate() {
		if(clockRunning || !countdownActive) {
			return;
		} else {
			// The post-decrement compares the old value, so a countdown starting at N finishes on
			// the (N+2)th call, when the old value is -1; the banner is still drawn on that call.
			if(countdownLeft-- < 0) {
				countdownActive = false;
				countdownLeft = countdownStart;
				GameScreen.finishStage();
			}

			GameScreen.drawFrame(AudioEngine.graphics, 0, 105, 400, 30, 0, -1811939328);
			GameScreen.introText = GameScreen.getText(123);
			GameScreen.drawText(0, 0, GameScreen.introText, 200, 120, 3);
		}
	}

	static void useHealPotion() {
		GameScreen.bossSprite.moveBy(getUnitId(6), 1, true);
		// Lowers the boss's range by an eighth of its maxHp, for example 1000 becomes 875. The
		// animation and effect play even if the cooldown blocks the change.
		applyDamage(GameScreen.bossSprite.maxHp / 8);
		GameScreen.playSound(28);
	}

	private static void applyDamage(int damage) {
		if(GameScreen.bossSprite == null) {
			return;
		} else {
			// A change applies only when bossHurtCooldown is at or below 0, and each applied change sets
			// it to 6.
			if(bossHurtCooldown <= 0) {
				bossHurtCooldown = 6;
				int scaled = GameScreen.scaleByDifficulty(damage, true);
				GameScreen.bossSprite.range -= scaled;
				GameScreen.bossSprite.actionPending = true;
				ScreenEffects.buildVignette();
			}

		}
	}

	// Section: Morale

	private void updateEnemies() {
		GameScreen.bossSprite.carrier = null;

		for(int i = 0; i < Actor.solidCount; i++) {
			Character target;
			Actor actor;
			if(Actor.isBlockedActor(Actor.actors[Actor.solidList[i]])) {
				// Assumes every active solid actor is a Character; any other actor type throws a
				// ClassCastException here.
				target = (Character)Actor.actors[Actor.solidList[i]];
				if(target.type == 6 && target.mode != 7) {
					target.setMode(16);
					if(AudioEngine.random(0, 100) > 50) {
						target.place(158, -1);
					} else {
						target.place(159, -1);
					}
				} else if(target.type == 18 && target.mode != 7) {
					int speed = bossSpeed;
					// Types 18 and 42 get a vertical speed of bossSpeed toward this actor's screen
					// row.
					target.velY = target.drawY < super.drawY?-speed:speed;
				} else if(target.type == 42 && target.mode != 5) {
					int speed = bossSpeed;
					target.velY = target.drawY < super.drawY?-speed:speed;
					target.moveBy(5, -1, false);
				} else if(target.type == 16) {
					target.dead = true;
				}
			} else if((actor = Actor.actors[Actor.solidList[i]]) != null && actor.type == -8) {
				actor.place(5, 1);
			}
		}

	}

	/**
	 * With a boss maxHp of 1000, type 6 regains 100 and the others regain 50, capped at this
	 * actor's own maxHp.
	 */
	private void healSelf(int type) {
		if(type == 18) {
			this.place(getUnitId(15), 1);
			super.range += GameScreen.bossSprite.maxHp / 20;
		} else if(type == 6) {
			this.place(getUnitId(17), 1);
			super.range += GameScreen.bossSprite.maxHp / 10;
		} else {
			this.place(getUnitId(18), 1);
			super.range += GameScreen.bossSprite.maxHp / 20;
		}

		if(super.range > this.maxHp) {
			super.range = this.maxHp;
		}

	}

	private void adjustMorale(int delta) {
		// Does nothing in state 14, or while a fighting animation is still playing.
		if(getState() == getUnitId(14)) {
			return;
		} else if(isFightingState() && !isAnimationDone()) {
			return;
		} else {
			if(delta > 0) {
				if(morale <= laneCenter) {
					this.place(getUnitId(2), -1);
				} else {
					this.place(getUnitId(8), -1);
				}
			} else if(delta < 0) {
				if(morale >= laneCenter) {
					this.place(getUnitId(2), -1);
				} else {
					this.place(getUnitId(1), -1);
				}
			} else if(difficulty == 0) {
				this.place(getUnitId(8), -1);
			} else if(difficulty == 1) {
				this.place(getUnitId(2), -1);
			} else {
				this.place(getUnitId(1), -1);
			}
		}
	}

	private void changeMorale(int delta) {
		if(getState() == getUnitId(5)) {
			return;
		}

		// Morale is clamped to [bossSpeed, bossStep]. The lowest band, up to goodThreshold, sets
		// difficulty 2, and the band above fullThreshold sets 0.
		morale += delta;
		if(morale <= bossSpeed) {
			morale = bossSpeed;
		} else if(morale >= bossStep) {
			morale = bossStep;
		}

		if(morale >= bossSpeed && morale <= goodThreshold) {
			difficulty = 2;
		} else if(morale > goodThreshold && morale <= fullThreshold) {
			difficulty = 1;
		} else {
			difficulty = 0;
		}

		// Runs after difficulty is updated, so a zero delta picks its state from the new band.
		adjustMorale(delta);

		// Attitude moves by 2 whatever the size of delta, and a zero delta counts as +2.
		zoneOffset += delta < 0?-2:2;
		if(zoneOffset <= -20) {
			zoneOffset = -20;
		} else if(zoneOffset >= 100) {
			zoneOffset = 100;
		}

	}

	private boolean sameBounds(Character other) {
		if(other == null) {
			return false;
		} else {
			// An overlap test, not an equality test.
			return AudioEngine.intersects(this.collisionBox, other.collisionBox);
		}
	}

	private boolean canControl() {
		if(!GameScreen.isKeyDown(4) && !Input.isHeld(Layout.FIRE)) {
			return false;
		} else if(leaderIndex <= -1) {
			return false;
		} else {
			return Actor.actors[leaderIndex] == this;
		}
	}

	// Steps from the given tile until a walkable one is found; returns 268435455 if none within 5 steps or off the map
	private static int countFreeTiles(int tileX, int tileY, int stepX, int stepY) {
		int steps = 0;

		// Stops when it finds a walkable tile, leaves the map or passes 5 steps. A result of 0
		// means the start tile was already walkable.
		while(!isWalkable(tileX, tileY) && tileX >= 0 && tileX < Animator.getTileWidth(2) && tileY >= 0 && tileY < Animator.getTileHeight(2) && steps <= 5) {
			++steps;
			tileX += stepX;
			tileY += stepY;
		}

		if(tileX >= 0 && tileX < Animator.getTileWidth(2) && tileY >= 0 && tileY < Animator.getTileHeight(2) && steps <= 5) {
			return steps;
		}
		return 268435455;
	}

	// Section: Path

	private int chooseStepDirection(int[] bounds, boolean horizontal, int direction) {
		int startX = (bounds[0] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[0])) >> 4;
		int startY = (bounds[1] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[1])) >> 4;
		int endX = (bounds[2] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[2])) >> 4;
		int endY = (bounds[3] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[3])) >> 4;
		int left = startX;
		int top = startY;
		int right = endX;
		int bottom = endY;
		int leftRun = 268435455;
		int rightRun = 268435455;
		int upRun = 268435455;
		int downRun = 268435455;
		int result;
		if(horizontal) {
			if(direction < 0) {
				top = startY - 1;
				leftRun = countFreeTiles(left, top, -1, 0);
				rightRun = countFreeTiles(right, top, 1, 0);
			} else if(direction > 0) {
				bottom = endY + 1;
				leftRun = countFreeTiles(left, bottom, -1, 0);
				rightRun = countFreeTiles(right, bottom, 1, 0);
			}

			// The side whose free run is shorter wins: -1 is left and 1 is right. Equal finite,
			// nonzero runs are split at random. Runs that are both 0 or both absent, or a
			// direction of 0, give 0.
			if(leftRun < rightRun) {
				result = -1;
			} else if(leftRun > rightRun) {
				result = 1;
			} else if(leftRun != 268435455 && leftRun != 0) {
				if(AudioEngine.random(0, 100) < 50) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				result = 0;
			}

			// The chosen side is vetoed unless both tiles beside the footprint are walkable and
			// have the same tile id as the footprint's edge tiles.
			if(result < 0 && (!isWalkable(startX - 1, startY) || !isWalkable(startX - 1, endY) || GameScreen.tileAt(startX, startY) != GameScreen.tileAt(startX - 1, startY) || GameScreen.tileAt(startX, endY) != GameScreen.tileAt(startX - 1, endY)) || result > 0 && (!isWalkable(endX + 1, startY) || !isWalkable(endX + 1, endY) || GameScreen.tileAt(endX, startY) != GameScreen.tileAt(endX + 1, startY) || GameScreen.tileAt(endX, endY) != GameScreen.tileAt(endX + 1, endY))) {
				result = 0;
			}
		} else {
			if(direction < 0) {
				left = startX - 1;
				upRun = countFreeTiles(left, top, 0, -1);
				downRun = countFreeTiles(left, bottom, 0, 1);
			} else if(direction > 0) {
				right = endX + 1;
				upRun = countFreeTiles(right, top, 0, -1);
				downRun = countFreeTiles(right, bottom, 0, 1);
			}

			// -1 is up and 1 is down, decided the same way as the horizontal case.
			if(upRun < downRun) {
				result = -1;
			} else if(upRun > downRun) {
				result = 1;
			} else if(upRun != 268435455 && upRun != 0) {
				if(AudioEngine.random(0, 100) < 50) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				result = 0;
			}

			if(result < 0 && (!isWalkable(startX, startY - 1) || !isWalkable(endX, startY - 1) || GameScreen.tileAt(startX, startY) != GameScreen.tileAt(startX, startY - 1) || GameScreen.tileAt(endX, startY) != GameScreen.tileAt(endX, startY - 1)) || result > 0 && (!isWalkable(startX, endY + 1) || !isWalkable(endX, endY + 1) || GameScreen.tileAt(startX, endY) != GameScreen.tileAt(startX, endY + 1) || GameScreen.tileAt(endX, endY) != GameScreen.tileAt(endX, endY + 1))) {
				result = 0;
			}
		}

		return result;
	}

	final void respawn(int posX, int posY) {
		moveTo(posX, posY);
		if(GameScreen.difficulty == 0) {
			// range is used as hit points here, set by the game difficulty.
			super.range = 800;
		} else if(GameScreen.difficulty == 1) {
			super.range = 1000;
		} else {
			super.range = 1200;
		}
		// recoverTimer is static, so a respawn resets it for every Character.
		recoverTimer = recoverDelay;
		setState2(3);
	}

    private static int waitReset;
    private Animator shotAnimator;
    private int waitLimit;
    private static int phaseTimer;
    private static int strafeStep;
    private static int spawnOffset;
    private static int attackOffset;
    private static int reloadLimit;
    private static int idleSoundInterval;
    private static int burstCounter;
    static int idleTimer;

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
                    setY(super.y - 1 * AudioEngine.toFixed(Math.abs(5)));
                    break;
                }
                // The facing animation is placed only once per pass through mode 2. canFire must be
                // cleared before it can play again.
                if (!canFire) {
                    place(super.x < GameScreen.playerSprite.x ? 5 : 6, 1);
                    canFire = true;
                    break;
                }
                if (animator.getFrame() == 2) {
                    triggerSpecialAttack();
                }
                break;
            case 3:
                if (super.y > GameScreen.playerSprite.y - 1 * AudioEngine.toFixed(Math.abs(25))) {
                    setY(super.y - data[3] - AudioEngine.toFixed(0));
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
                    if (GameScreen.mode <= 0 && animator.getFrame() >= 4 && player.mode != 259 && player.mode != 258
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
                        player.range -= player.maxHp / 6;
                        ScreenEffects.buildVignette();
                        GameScreen.mode = 15;
                        GameScreen.playSound(8);
                    }
                    if (isAnimationDone()) {
                        if (isTargeting) {
                            setState2(8);
                            break;
                        }
                        setState2(9);
                    }
                    break;
                }
            case 5:
                if (super.y < GameScreen.playerSprite.y + 1 * AudioEngine.toFixed(Math.abs(20))) {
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
                        if (Actor.isBlockedActor(Actor.actors[Actor.visibleList[i]])
                                && (piece = (Character) Actor.actors[Actor.visibleList[i]]).type == 31 && piece.data[3] > 0
                                && piece.data[2] == 2 && sameBounds(piece)) {
                            if (getState() != 7 && getState() != 8) {
                                // + binds tighter than >>, so this is the midpoint of canAct[0]
                                // and canAct[2]: 100 and 140 give 120.
                                int center = piece.collisionBox[2] + piece.collisionBox[0] >> 1;
                                place(super.x < center ? 7 : 8, 1);
                                canFire = true;
                            } else if ((getState() == 7 || getState() == 8) && animator.getFrame() > 5 && piece.getState() == 3) {
                                piece.place(14, 1);
                                GameScreen.playSound(11);
                            }
                        }
                    }
                    if (canFire) {
                        if (super.y > GameScreen.playerSprite.y + AudioEngine.toFixed(80)) {
                            setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                        }
                        if (isAnimationDone()) {
                            place(0, -1);
                            canFire = false;
                        }
                    } else if (super.y > GameScreen.playerSprite.y - AudioEngine.toFixed(80)) {
                        setY(super.y - data[3]);
                    }
                    // The magnitude is converted and the sign reapplied, so a negative coordinate
                    // converts as the mirror of its positive. spawnProjectile and the tile mark in
                    // enterState use the same pattern.
                    if ((super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) - Animator.cameraY(1) <= 160) {
                        setY(AudioEngine.toFixed(Animator.cameraY(1) + 240 - 80));
                    }
                    break;
                }
            case 9:
                {
                    if (super.y > GameScreen.playerSprite.y + AudioEngine.toFixed(80)) {
                        setY(super.y - data[3]);
                    } else {
                        setY(super.y - Math.abs(GameScreen.playerSprite.velY));
                    }
                    int dx = super.x - GameScreen.playerSprite.x;
                    boolean inRange = false;
                    if (Math.abs(dx) > strafeLimit) {
                        setX(super.x + (super.x < GameScreen.playerSprite.x ? strafeStep : -strafeStep));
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
                || super.y >= GameScreen.playerSprite.y + 1 * AudioEngine.toFixed(Math.abs(40))
                || super.y <= GameScreen.playerSprite.y - 1 * AudioEngine.toFixed(Math.abs(40))) {
            if (GameScreen.inputEnabled) {
                GameScreen.inputEnabled = false;
            }
        } else if (!GameScreen.inputEnabled) {
            GameScreen.dispatchCommand(159, 1, super.id, -1, -1);
        }
        // Modes 0 and 2 are excluded because mode 0 reacts to 258 itself by moving first.
        // Re-entering 2 would place its animation and clear canFire again every frame.
        if (super.mode != 0 && super.mode != 2 && (GameScreen.playerSprite.mode == 258 || GameScreen.playerSprite.mode == 260)) {
            setState2(2);
        }
        if (super.mode == 3 || super.mode == 8 || super.mode == 9 || super.mode == 1 || super.mode == 5 || super.mode == 6) {
            playIdleSound();
        }
        Actor self = this;
        // This is a post-decrement, so accum keeps falling below zero after the blink ends.
        // While it was positive, the sprite alternates index 1 and 0 on even and odd frames.
        if (accum-- > 0) {
            if (AudioEngine.frameCount % 2 == 0) {
                self.animator.setHidden(1);
            } else {
                self.animator.setHidden(0);
            }
        } else {
            self.animator.setHidden(0);
        }
        // Spawning only happens while active, in mode 0 and under enemyLimit. The spread is wider
        // (base 300) when leader.range is under 200 and narrower (base 100) otherwise. The sign of
        // spawnX follows the sign of offset plus base.
        if (active && super.mode == 0 && activeEnemies < enemyLimit) {
            int spawnX;
            if (leader.range < 200) {
                spawnX = (Animator.cameraX(1) + 300 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) + 300));
            } else {
                spawnX = (Animator.cameraX(1) + 100 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) + 100));
            }
            respawn(spawnX, GameScreen.playerSprite.y + spawnOffset);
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
            GameScreen.shakeScreen(5, 10);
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
                        place(getUnitId(0), -1);
                        break;
                    case 1:
                        place(getUnitId(2), -1);
                        break;
                    case 2:
                        place(getUnitId(4), 1);
                        break;
                    case 3:
                        place(getUnitId(7), 1);
                        break;
                    case 4:
                        place(getUnitId(8), -1);
                        break;
                    case 5:
                        place(getUnitId(9), 1);
                        break;
                    case 6:
                        place(getUnitId(6), 1);
                        break;
                    case 7:
                        place(getUnitId(5), 1);
                        break;
                    case 8:
                        place(getUnitId(3), 1);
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
                            place(getUnitId(8), -1);
                            morale = bossStep;
                            break;
                        }
                        if (difficulty == 1) {
                            place(getUnitId(2), -1);
                            morale = laneCenter;
                            break;
                        }
                        if (difficulty == 2) {
                            place(getUnitId(1), -1);
                            morale = bossSpeed;
                        }
                        break;
                    case 10:
                        GameScreen.dirty = true;
                        fleeing = false;
                        GameScreen.vibrateIfOn(0);
                        GameScreen.playSoundOpt(1, false);
                        place(getUnitId(14), 1);
                        break;
                    default:
                        break;
                }
            } else {
                switch (state) {
                    case 1:
                        // About 30 in 100 rolls choose place(3, 1); the rest choose place(2, -1).
                        if (AudioEngine.random(0, 100) < 30) {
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
                    canFire = false;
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
        if (AudioEngine.frameCount % idleSoundInterval == 0) {
            GameScreen.playSound(29);
        }
    }

    /**
     * Nothing is spawned for a negative kind or range, or for a count below 1.
     */
    private void spawnProjectile(int kind, int range, int count) {
        if (range >= 0 && kind >= 0 && count > 0) {
            Character spawned = (Character) Actor.spawn(new int[]{12, 0,
                    (super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)),
                    (super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)), 7, 0, kind, 1, 1, count, range, 0});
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
                super.timer = -1;
                place(data[2], 1);
                break;
            case 2:
                place(data[2] + 1, -1);
                // mark the tile under this unit
                GameScreen.setTileBit(GameScreen.collisionBits,
                        ((super.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.y)) >> 4) * Animator.getTileWidth(2)
                        + ((super.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(super.x)) >> 4), 1);
                // data[4] is compared with a roll from 1 to 100, so larger values drop the kind-37
                // projectile more often.
                if (GameScreen.randomBetween(1, 100) < data[4]) {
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
        if (hasFallbackTarget()) {
            lastDir = -1;
            computeHomePoint(fallbackTarget, false);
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
            } else if (hasFallbackTarget()) {
                setMode(14);
            } else if (isValidTarget(target)) {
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
        int[] route = getTargetPosition(actionQueue[cycleIndex]);
        // When the line from animPiece to canAct is clear, the route fetched above is not used and
        // the path step is applied instead.
        if (GameScreen.pointInRect(animPiece.x, animPiece.y, collisionBox)) {
            clearAccumulators();
            setFrame(frameIndex);
            return;
        }
        computeVelocity(super.x, super.y, route, data[9]);
        moveAndCollide(false);
        clearAccumulators();
        super.extra = (byte) GameScreen.directionOf(route, new int[]{super.x, super.y});
        moveBy(114, -1, false);
    }

    /**
     * This is never true for the activeInstance itself or without a goalPath. Otherwise "near"
     * means a path cost under 45056 while priorityTargetTurn is positive.
     */
    private boolean isNearTarget() {
        if (activeInstance != null && activeInstance == this || goalPath == null) {
            return false;
        }
        int cost = GameScreen.lengthOf(GameScreen.subtractVec(goalPath, new int[]{super.x, super.y}));
        if (priorityTargetTurn > 0 && cost < 45056) {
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
            if (isCollidable(target)) {
                return false;
            }
            // In modes 12 and 13 the attack is skipped when the alternate path's end point already
            // lies near goalPath.
            if (super.mode == 12 || super.mode == 13) {
                int[] pos = GameScreen.makePoint(cachedPath[5], cachedPath[6]);
                int cost;
                if ((cost = GameScreen.lengthOf(GameScreen.subtractVec(goalPath, pos))) < 45056) {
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
            if (!holdFire) {
                updateAim(1);
            }
        } else if (hasFlag(16)) {
            setMode(2);
        } else {
            if ((super.mode == 10 || super.mode == 4 || super.mode == 12 || super.mode == 13) && isCollidable(target)) {
                return false;
            }
            clearAccumulators();
            super.extra = (byte) GameScreen.directionOf(goalPath, new int[]{super.x, super.y});
            setMode(22);
            // chaseTimer lasts two animation delays, unless the activeInstance is type 5 or a
            // piece with a locked target. In the locked-target case the unit also faces that
            // target instead of goalPath.
            chaseTimer = 2 * animator.getDelay();
            if (activeInstance != null && activeInstance.type == 5) {
                chaseTimer = 100;
            } else if (activeInstance != null && isPieceType(activeInstance.type) && activeInstance.guardTarget != null) {
                super.extra = (byte) GameScreen.directionTo(activeInstance.guardTarget.x, activeInstance.guardTarget.y, super.x, super.y);
                chaseTimer = 100;
            }
            if (!holdFire) {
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
            if (hasFallbackTarget()) {
                setMode(14);
                return;
            }
            if (isValidTarget(this.target)) {
                setMode(2);
                return;
            }
        }
        if (isNearTarget() && tryAttackTarget()) {
            return;
        }
        if (GameScreen.hasElapsed(waitLimit, 100) && isAimingAt(1)) {
            // A negative waypoint means none, and the frame then does nothing more.
            if (actionQueue[cycleIndex] >= 0) {
                aimTarget = getTargetPosition(actionQueue[cycleIndex]);
                setMode(13);
                return;
            }
        } else {
            // Every 30 ticks since the mode started, the unit picks a random direction from 0 to 7
            // and takes a step.
            if (GameScreen.elapsedSince(lastTick) % 30 == 0) {
                clearAccumulators();
                super.extra = GameScreen.randomBetween(0, 7);
                moveBy(0, -1, false);
                return;
            }
            if (GameScreen.hasElapsed(waitLimit, 90)) {
                updateAim(1);
            }
        }
    }

    private void updateMove() {
        if (!canAttackFallback()) {
            if (isFrozen()) {
                setMode(16);
                return;
            }
            if (isValidTarget(target)) {
                setMode(2);
                return;
            }
        }
        int[] pos = GameScreen.newPoint();
        // The unit keeps heading for the target position until findSegment returns 1, or until
        // there is neither a segment nor a non-zero lastDir. It then snaps to homePoint, which
        // must be non-null, and enters mode 14.
        if (findSegment(buffs, 768, cachedPath, pos) != 1 && (buffs != null || lastDir != 0)) {
            super.extra = (byte) GameScreen.headingOf(GameScreen.subtractVec(pos, new int[]{super.x, super.y}));
            setPosAndFrame(51, -1);
            moveTo(pos[0], pos[1]);
            return;
        }
        moveTo(homePoint[0], homePoint[1]);
        clearAccumulators();
        setMode(14);
    }

    private void updateFollow() {
        if (canAttackFallback()) {
            computeHomePoint(fallbackTarget, true);
            if (super.x != homePoint[0] || super.y != homePoint[1]) {
                waitCounter = waitReset;
                if (fallbackTarget.data[3] == 1) {
                    // The wait is the converted distance to the player along one axis divided by
                    // 16, plus one: y when fallbackTarget.data[3] is 1, x otherwise. A converted
                    // distance of 48 gives 4.
                    waitTicks = AudioEngine.abs(AudioEngine.fromFixed(super.y - GameScreen.playerSprite.y)) / 16;
                } else {
                    waitTicks = AudioEngine.abs(AudioEngine.fromFixed(super.x - GameScreen.playerSprite.x)) / 16;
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
            super.extra = (byte) GameScreen.directionOf(new int[]{target.x, target.y}, new int[]{super.x, super.y});
            // Apart from facing the target, the rest runs only on frames where
            // chance(modeStartTime, 15) holds.
            if (!GameScreen.hasElapsed(lastTick, 15)) {
                return;
            }
            if (isBlocked(pathA)) {
                advanceCooldown(pathA);
                return;
            }
            if (!carriedByPlayer && !isFrozen() && isValidTarget(target)) {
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
            if (hasFallbackTarget()) {
                setMode(14);
            } else if (isValidTarget(target)) {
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
        int[] pos = GameScreen.newPoint();
        boolean arrived = false;
        // Arrival means either no segment with lastDir 0, or findSegment reporting 1. In modes 12
        // and 13 arrival enters mode 11 instead of snapping to aimTarget.
        if (buffs == null && lastDir == 0) {
            arrived = true;
        } else if (buffs != null && findSegment(buffs, 768, cachedPath, pos) == 1) {
            arrived = true;
        }
        if (arrived) {
            if (super.mode != 12 && super.mode != 13) {
                moveTo(aimTarget[0], aimTarget[1]);
                setFrame(frameIndex);
            } else {
                setMode(11);
            }
            clearAccumulators();
            return;
        }
        super.extra = (byte) GameScreen.headingOf(GameScreen.subtractVec(new int[]{pos[0], pos[1]}, new int[]{super.x, super.y}));
        moveBy(25, -1, false);
        moveTo(pos[0], pos[1]);
    }

    private void updateIdle() {
        if (isAnimationDone()) {
            setMode(10);
        }
    }

    private void updateDefend() {
        if (isCollidable(target)) {
            super.extra = (byte) GameScreen.directionTo(target.x, target.y, super.x, super.y);
        }
        // Without flag 8, a cachedPath whose entry 4 is 1 returns the unit to mode 10. cachedPath
        // must be non-null here.
        if (!hasFlag(8) && pathA[4] == 1) {
            setMode(10);
            return;
        }
        if (advanceCooldown(pathA)) {
            setCombatPhase(0);
        }
    }

    private void updateCombat() {
        // aimMode and aimLock are reset every frame and set again only when the rectangle's entry
        // 2 is positive. target must be non-null here.
        aimMode = 0;
        aimLock = -1;
        super.extra = (byte) GameScreen.directionTo(this.target.x, this.target.y, super.x, super.y);
        lastRetargetTime = GameScreen.animTick;
        if (hasFlag(8) && attributes != null) {
            moveBy(0, 1, false);
            if (isAimingAt(3)) {
                // Shots aim at the target offset by up to 1024 either way on each axis.
                fireAt(super.x, collisionBox[1], this.target.x + AudioEngine.random(-1024, 1024),
                        this.target.y + AudioEngine.random(-1024, 1024), super.extra);
                shotAnimator.setAnimation(-1, -1);
            }
            return;
        }
        if (pathA != null) {
            moveBy(30, 1, false);
            int shotKind = pathA[0];
            if ((Actor.tmpRect = getBounds())[2] > 0) {
                aimLock = animator.getFrame();
                Character target = this.target;
                if (pathA[3] == 1) {
                    aimMode = 2;
                    moveBy(40, 1, false);
                    lastRetargetTime = GameScreen.animTick;
                } else {
                    steer(pathA);
                    if (pathA[0] != 6) {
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
            if (isAnimationDone()) {
                // Shot kind 6 skips applyAttack, and once the animation ends it moves to phase 3
                // on chance 40. Other kinds use chance 16.
                if (shotKind == 6) {
                    if (GameScreen.hasElapsed(lastRetargetTime, 40)) {
                        setCombatPhase(3);
                        return;
                    }
                    moveBy(0, 1, false);
                    return;
                }
                if (GameScreen.hasElapsed(lastRetargetTime, 16)) {
                    setCombatPhase(3);
                    return;
                }
                boolean done;
                if (canAttackDest(9011)) {
                    done = true;
                } else if (isStopped(pathA)) {
                    initStats(pathA, -1);
                    done = true;
                } else {
                    done = !isBlocked(pathA);
                }
                if (done) {
                    if (GameScreen.hasElapsed(lastRetargetTime, 16)) {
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
                lastRetargetTime = GameScreen.animTick;
                return;
            case 4:
                moveBy(30, -1, false);
                target = null;
                lastRetargetTime = GameScreen.animTick;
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

    private static int spriteSerial;
    private static int enemySerial;
    private static int lowSpeedStep;
    private static int midSpeedStep;
    private static int highSpeedStep;
    private static int idleAnim;
    private static int verticalMoveDir;
    public static int bossState;
    // Placeholder (the real table is lost): one row, the base colour red.
    private static int[][] colorTable = {{0xFF0000}};
    private int hitCount2;
    private int hitListSize;

    /** Finds an inactive slot in the ghostList array. */
    private static int findFreeSlot() {
        for (int i = 0; i < 8; i++) {
            // A slot is free when it is empty or holds an inactive actor. -1 means all eight are
            // active, and callers then drop the spawn silently.
            if (ghostList[i] == null || (ghostList[i] != null && !ghostList[i].active)) {
                return i;
            }
        }
        return -1;
    }

    public static void scrollAll(int deltaX, int deltaY) {
        for (int i = 0; i < 8; i++) {
            if (ghostList[i] != null && ghostList[i].active) {
                // Pooled actors refresh their hit boxes after the shift; activeUnit does not.
                ghostList[i].setX(ghostList[i].x + deltaX);
                ghostList[i].setY(ghostList[i].y);
                ghostList[i].refreshSolid();
            }
        }
        for (int i = 0; i < 10; i++) {
            if (enemyPool[i] != null && enemyPool[i].active) {
                enemyPool[i].setX(enemyPool[i].x + deltaX);
                enemyPool[i].setY(enemyPool[i].y);
                enemyPool[i].refreshSolid();
            }
        }
        if (activeUnit != null && activeUnit.active) {
            activeUnit.setX(activeUnit.x + deltaX);
            activeUnit.setY(activeUnit.y);
        }
        for (int i = 0; i < Actor.actors.length; i++) {
            if (Actor.actors[i] == null || !isBlockedActor(Actor.actors[i])) {
                continue;
            }
            Character actor = (Character) Actor.actors[i];
            // Type -3 actors also hold x values in data[1] and data[3], which shift with the
            // actor.
            if (!actor.dead && (actor.type == -3 || actor.type == -4 || actor.type == -5 || actor.type == -8)) {
                if (actor.type == -3) {
                    actor.setX(actor.x + deltaX);
                    actor.setY(actor.y);
                    actor.data[1] += deltaX;
                    actor.data[3] += deltaX;
                } else {
                    actor.setX(actor.x + deltaX);
                    actor.setY(actor.y);
                }
            }
        }
    }

    private static int[] buildSpriteConfig(int x, int y, int kind) {
        int[] cfg = new int[24];
        cfg[0] = kind;
        cfg[1] = spriteSerial++;
        cfg[2] = x;
        cfg[3] = y;
        cfg[5] = 1;
        if (kind == 18) {
            cfg[6] = 0;
            cfg[7] = 1;
            cfg[8] = 1;
            cfg[9] = 0;
            cfg[10] = 1;
            cfg[11] = 20;
            cfg[12] = 0;
            cfg[13] = 999;
            cfg[14] = 0;
            cfg[15] = 0;
            cfg[16] = 0;
            cfg[17] = -1;
            cfg[18] = 2;
            cfg[19] = 8;
            cfg[20] = 0;
            cfg[21] = 14;
            cfg[22] = 1;
        } else {
            cfg[6] = 0;
            cfg[7] = 1;
            cfg[8] = 10;
            cfg[9] = 1;
            cfg[10] = 40;
        }
        return cfg;
    }

    private static void spawnFlyer(int x, int y, int kind) {
        int i = findFreeSlot();
        if (i == -1) {
            return;
        }
        Character actor = ghostList[i];
        // A new actor is built only for an empty slot. A reused actor keeps the config of the kind
        // it was first built with, so kind only steers the branches below.
        if (actor == null) {
            actor = (Character) spawn(buildSpriteConfig(x, y, kind));
            actor.activate();
            actor.setDirection(actor.direction, 1, true);
            ghostList[i] = actor;
        }
        actor.active = true;
        actor.dead = false;
        actor.moveTo((x < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(y)));
        actor.extra = 2;
        actor.velX = AudioEngine.random(bossSpeed, laneCenter);
        actor.velY = 0;
        if (kind == 18) {
            actor.depth = 10;
            actor.setFrame(3);
            return;
        }
        actor.depth = 20;
        actor.z = -20;
        // Only draws above 80 take the variant that reverses velX, takes the boss sprite's y, and
        // uses state 4 with extra 6.
        if (AudioEngine.random(0, 100) > 80) {
            actor.extra = 6;
            actor.velX = -bossSpeed;
            actor.setY(GameScreen.bossSprite.y);
            actor.setState3(4);
            int nDstY = -1;
            int nHalf = 5;
            Character actor2 = actor;
            actor2.moveBy(nHalf, nDstY, false);
        } else {
            actor.setState3(0);
        }
    }

    private static void spawnShot(int x, int y, int kind) {
        int i = -1;
        for (int i2 = 0; i2 < 10; i2++) {
            // Only an empty slot or an inactive actor whose mode is 2 is reused. Inactive actors
            // in other modes keep their slot.
            if (enemyPool[i2] == null || (enemyPool[i2] != null && !enemyPool[i2].active && enemyPool[i2].mode == 2)) {
                i = i2;
                break;
            }
        }
        if (i == -1) {
            return;
        }
        Character actor = enemyPool[i];
        if (actor == null) {
            // Bank 3 builds with 17 and 30 where other banks use 30 and 8. The second value
            // matches the animation chosen below, so the two must change together.
            actor = (Character) Actor.spawn(new int[]{39, enemySerial++, x, y, 0, 0, GameScreen.currentBank == 3 ? 17 : 30, GameScreen.currentBank == 3 ? 30 : 8, 1, 0, 999, -1, 0, 1, 0, -1, 0});
            actor.activate();
            actor.setDirection(actor.direction, -1, true);
            actor.active = true;
            enemyPool[i] = actor;
        }
        actor.moveTo((x < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(y)));
        actor.depth = 10;
        actor.active = true;
        actor.dead = false;
        actor.mode = 0;
        if (GameScreen.currentBank == 3) {
            actor.place(30, 1);
        } else {
            actor.place(8, -1);
        }
    }

    public static void spawnEnemy(int spawnCode) {
        int i = findFreeSlot();
        if (i == -1) {
            return;
        }
        Character actor = ghostList[i];
        if (actor == null) {
            actor = (Character) Actor.spawn(buildSpriteConfig(0, 0, spawnCode));
            actor.activate();
            actor.setDirection(actor.direction, 1, true);
            ghostList[i] = actor;
        }
        actor.active = true;
        actor.dead = false;
        int[] pos = new int[2];
        int region;
        // Regions 1 to 3 run along the highX column, 4 is midX on highY, and 5 to 7 run along the
        // lowX column. A region with no case leaves pos at zero.
        if (AudioEngine.random(0, 2) == 0) { // Random left/right region
            region = AudioEngine.random(1, 4);
        } else {
            region = AudioEngine.random(5, 8);
        }
        int lowX = Animator.cameraX(1);
        int highX = Animator.cameraX(1) + 400;
        int midX = Animator.cameraX(1) + 200;
        int lowY = Animator.cameraY(1);
        int highY = Animator.cameraY(1) + 240;
        int midY = Animator.cameraY(1) + 120;
        switch (region) {
            case 1:
                pos[0] = highX;
                pos[1] = lowY;
                break;
            case 2:
                pos[0] = highX;
                pos[1] = midY;
                break;
            case 3:
                pos[0] = highX;
                pos[1] = highY;
                break;
            case 4:
                pos[0] = midX;
                pos[1] = highY;
                break;
            case 5:
                pos[0] = lowX;
                pos[1] = highY;
                break;
            case 6:
                pos[0] = lowX;
                pos[1] = midY;
                break;
            case 7:
                pos[0] = lowX;
                pos[1] = lowY;
                break;
        }
        pos[0] = AudioEngine.toFixed(pos[0]);
        pos[1] = AudioEngine.toFixed(pos[1]);
        int randInt5 = region;

        actor.moveTo(pos[0], pos[1]);
        if (spawnCode == 18) {
            actor.depth = 10;
            actor.range = 20;
        } else {
            actor.depth = 20;
            actor.range = 40;
        }
        actor.extra = 2;
        // Regions on the highY row (3, 4, 5) get lowSpeedStep, regions 2 and 6 get midSpeedStep,
        // and all others get highSpeedStep.
        if (randInt5 == 4 || randInt5 == 5 || randInt5 == 3) {
            actor.speed = lowSpeedStep;
        } else if (randInt5 == 2 || randInt5 == 6) {
            actor.speed = midSpeedStep;
        } else {
            actor.speed = highSpeedStep;
        }
        // Kind 18 stops at frame 3 and skips setState3.
        if (spawnCode == 18) {
            actor.setFrame(3);
            return;
        }

        actor.setState3(0);
    }

    /**
     * Nulling the slots makes the next spawns build new actors with new serials.
     */
    public static void clearPools() {
        for (int i = 0; i < 8; i++) {
            ghostList[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            enemyPool[i] = null;
        }
    }

    final void init(int x, int y) {
        moveTo(x, y);
        active = true;
        dead = false;
        bossSpawned = false;
        if (GameScreen.difficulty == 0) {
            // Starting range depends on difficulty: 0 gives 900, 1 gives 1000, and any other value
            // 1100. maxHp keeps that starting value.
            super.range = 900;
        } else if (GameScreen.difficulty == 1) {
            super.range = 1000;
        } else {
            super.range = 1100;
        }
        maxHp = super.range;
        actionPending = false;
        fireCooldown = restAnim;
        burstCount = 25;
        bossCooldown = 0;
        verticalMoveDir = -1;
        // frameId 2 selects attackMode 0 and the animation set used throughout; other values use
        // attackMode 2.
        if (super.frameId == 2) {
            attackMode = 0;
        } else {
            attackMode = 2;
        }
        bossState = 0;
        setState(0);
    }

    private void faceTarget() {
        if (bossState == 1) {
            return;
        }
        // A difference of 20 or less leaves verticalMoveDir unchanged. Otherwise it becomes 0 when
        // drawY is larger than the boss sprite's and 1 when smaller.
        if (Math.abs(super.drawY - GameScreen.bossSprite.drawY) > 20) {
            if (super.drawY > GameScreen.bossSprite.drawY) {
                verticalMoveDir = 0;
            } else if (super.drawY < GameScreen.bossSprite.drawY) {
                verticalMoveDir = 1;
            }
        }
    }

    private void updateBoss() {
        if (aggro && super.mode != 3) {
            // A contact hit with the cooldown run out costs activeUnit 100 range and sets a
            // 15-frame cooldown. It also pushes activeUnit by twice bossStep: always to larger x,
            // to larger y when drawY is 120 or less, and to smaller y otherwise.
            if (AudioEngine.intersects(GameScreen.bossSprite.getBounds(), activeUnit.getBounds()) && bossCooldown <= 0) {
                bossCooldown = 15;
                activeUnit.range -= 100;
                activeUnit.actionPending = true;
                setState(1);
                aimValid = false;
                bombActive = true;
                animState = attackAnim;
                activeUnit.setX(activeUnit.x + (bossStep << 1));
                if (activeUnit.drawY <= 120) {
                    verticalMoveDir = 1;
                    activeUnit.setY(activeUnit.y + (bossStep << 1));
                    if (super.frameId == 2) {
                        place(8, 1);
                    } else {
                        place(2, 1);
                    }
                } else {
                    verticalMoveDir = 0;
                    activeUnit.setY(activeUnit.y - (bossStep << 1));
                    if (super.frameId == 2) {
                        place(7, 1);
                    } else {
                        place(2, 1);
                    }
                }
                GameScreen.playSound(8);
            }
        } else if (GameScreen.bossSprite.getState() == getUnitId(4) && super.mode != 3 && AudioEngine.intersects(GameScreen.bossSprite.getBounds(), activeUnit.getBounds()) && bossCooldown <= 0) {
            bossCooldown = 15;
            activeUnit.range -= 60;
            activeUnit.actionPending = true;
        }
        if (super.frameId == 2) {
            // The idle animation returns only after state 7 or 8 (frameId 2) or state 2
            // (otherwise) finishes.
            if ((getState() == 8 || getState() == 7) && isAnimationDone()) {
                place(3, -1);
            }
        } else if (getState() == 2 && isAnimationDone()) {
            place(1, -1);
        }
        // bossCooldown drops on every call, so it keeps falling below zero between hits. While it
        // is positive, the frame index alternates between 1 and 0 each frame.
        bossCooldown--;
        if (bossCooldown > 0) {
            if (AudioEngine.frameCount % 2 == 0) {
                animator.setHidden(1);
            } else {
                animator.setHidden(0);
            }
        } else {
            animator.setHidden(0);
        }
        // The fight ends when a registered hit has left range at or below 0, or when bonusTimer
        // runs out. The effect plays only if a hit was registered.
        if ((activeUnit.actionPending && activeUnit.range <= 0) || bonusTimer <= 0) {
            if (activeUnit.actionPending) {
                effect = new Animator(GameScreen.sprites[4], 0, 0);
                effect.setAnimation(1, -1);
            }
            boss = false;
            countZ = -1;
            setState(3);
            activeUnit.actionPending = false;
        }
    }

    /** Flashes the shooter animation and fires a shot each time it finishes. */
    private void updateBomb() {
        // Nothing happens unless the shooter's getFrame() is 7.
        if (bombShooter.animation() != 7) {
            return;
        }
        // Past index 6 the index is forced to 1 or 0, alternating every two frames.
        if (bombShooter.frameIndex() > 6) {
            if (AudioEngine.frameCount % 4 >= 2) {
                bombShooter.setHidden(1);
            } else {
                bombShooter.setHidden(0);
            }
        }
        if (bombShooter.isFinished()) {
            burstCount = -1;
            int frame = bombShooter.animation();
            int frameIndex = bombShooter.frameIndex();
            // Measures the current frame into tmpRect so the shot starts at the frame's centre
            // plus a random jitter.
            bombShooter.getSprite().getAnimRect(frame, frameIndex, 0, Actor.tmpRect, bombShooter.flags & 7, true);
            spawnShot(
                    Animator.cameraX(1) + super.drawX + Actor.tmpRect[0] + Actor.tmpRect[2] / 2,
                    Animator.cameraY(1) + super.drawY + Actor.tmpRect[1] + Actor.tmpRect[3] / 2,
                    39
            );
            // Restarts the shooter from index 0, so the next shot waits for another full run.
            bombShooter.setAnimation(7, 1, true);
            bombShooter.setHidden(0);
        }
    }

    private void setState(int state) {
        switch (state) {
            case 0:
                if (super.frameId == 2) {
                    place(3, -1);
                } else {
                    place(1, -1);
                }
                animState = idleAnim;
                break;
            case 1:
                if (super.frameId == 2) {
                    place(3, -1);
                } else {
                    place(1, -1);
                }
                animState = chaseAnim;
                break;
            case 2:
                if (super.frameId == 2) {
                    place(2, -1);
                } else if (attackMode != 2) {
                    place(3, -1);
                }
                break;
            case 3:
                if (super.frameId == 2) {
                    place(3, -1);
                } else {
                    place(1, -1);
                }
                animState = attackAnim;
                break;
        }
        super.mode = state;
    }

    /** Enters the given phase after refreshing the line end points. */
    private void setPhase(int phase) {
        // updatePosition reads the start point in data[7] and data[8] that updateHeading writes,
        // so the end point is traced from the previous start.
        updatePosition();
        updateHeading();
        switch (phase) {
            case 0:
                moveBy(1, -1, true);
                break;
            case 1:
                moveBy(1, 1, true);
                // The middle row of colorTable is the base colour; for example, length 5 picks row
                // 2. An empty table throws here.
                data[15] = colorTable[colorTable.length >> 1][0];
                break;
            case 2:
                moveBy(1, -1, true);
                checkCollisions();
                break;
            default:
                break;
        }
        // mode is set last, so checkCollisions in phase 2 still runs with the previous mode.
        super.mode = phase;
    }

    /** Runs the current phase: waiting, starting up, or sweeping with a pulsing color. */
    private void updateMovement() {
        Character actor0 = this;
        Actor actor = this;
        switch (super.mode) {
            case 1:
                if (!isAnimationDone()) {
                    break;
                }
                setPhase(2);
                return;
            case 2: {
                // The timer counts only while it is below data[2]. On the tick it reaches data[2],
                // phase 0 is set and the timer is cleared, yet the sweep below still runs this
                // tick. With data[2] at 0 this branch never fires.
                if (super.timer < actor.data[2] && ++super.timer == actor.data[2]) {
                    setPhase(0);
                    super.timer = 0;
                }
                if (actor.data[0] == 0) {
                    actor.setX(actor.x + actor.data[14]);
                    // Bounces around the centre data[12] within data[1]: the position is clamped
                    // to the edge on the side of travel and the step is reversed. Example: with
                    // centre 100, reach 50 and step 8, 148 becomes 156, is clamped to 150, and the
                    // step turns to -8.
                    if (Math.abs(actor.x - actor.data[12]) >= actor.data[1]) {
                        actor.setX(actor.data[12] + actor.data[1] * (actor.data[14] == 0 ? 0 : actor.data[14] < 0 ? -1 : 1));
                        actor.data[14] = -actor.data[14];
                    }
                } else {
                    // The same bounce on the vertical axis around data[13], used whenever data[0]
                    // is non-zero.
                    actor.setY(actor.y + actor.data[14]);
                    if (Math.abs(actor.y - actor.data[13]) >= actor.data[1]) {
                        actor.setY(actor.data[13] + actor.data[1] * (actor.data[14] == 0 ? 0 : actor.data[14] < 0 ? -1 : 1));
                        actor.data[14] = -actor.data[14];
                    }
                }
                // Step each channel of data[15] toward white or the base color, reversing at either end.
                int i8 = colorTable[colorTable.length >> 1][0];
                int i7 = 0xFFFFFF;
                int i6 = actor.data[15];
                int i5 = (i6 >> 16) & 255;
                int i4 = (i6 >> 8) & 255;
                int i3 = i6 & 255;
                int i2 = actor.data[16] > 0 ? i7 : i8;
                int i9 = (i2 >> 16) & 255;
                int i10 = (i2 >> 8) & 255;
                int i11 = i2 & 255;
                int i12 = i5 + actor.data[16];
                int i13 = i4 + actor.data[16];
                int i14 = i3 + actor.data[16];
                // Each channel is clamped at its own target, so channels that arrive early wait
                // for the rest. The step flips only once the packed colour equals the base or
                // white exactly.
                if (actor.data[16] > 0) {
                    if (i12 > i9) {
                        i12 = i9;
                    }
                    if (i13 > i10) {
                        i13 = i10;
                    }
                    if (i14 > i11) {
                        i14 = i11;
                    }
                } else {
                    if (i12 < i9) {
                        i12 = i9;
                    }
                    if (i13 < i10) {
                        i13 = i10;
                    }
                    if (i14 < i11) {
                        i14 = i11;
                    }
                }
                actor.data[15] = (i12 << 16) | (i13 << 8) | i14;
                if (actor.data[15] == i8 || actor.data[15] == i7) {
                    actor.data[16] = -actor.data[16];
                }
                // The end point is traced from the start point and angle left by the previous
                // update. updateHeading then moves the start point to the new angle, and
                // checkCollisions tests that pair.
                actor0.updatePosition();
                // Sweeps data[6] between data[3] and data[4] by data[5], clamping at either bound
                // and reversing direction.
                actor0.data[6] += actor0.data[5];
                if (actor0.data[6] < actor0.data[3]) {
                    actor0.data[6] = actor0.data[3];
                    actor0.data[5] = -actor0.data[5];
                } else if (actor0.data[6] > actor0.data[4]) {
                    actor0.data[6] = actor0.data[4];
                    actor0.data[5] = -actor0.data[5];
                }
                actor0.updateHeading();
                actor0.checkCollisions();
                int nDstY = -1;
                int nHalf = 1;
                actor0.moveBy(nHalf, nDstY, false);
                break;
            }
            case 0:
                // With data[2] at 0, phase 1 starts on the first call. Otherwise it starts on the
                // call where the timer reaches data[2]; for example, data[2] = 3 enters phase 1 on
                // the third call.
                if (actor.data[2] != 0 && (super.timer >= actor.data[2] || ++super.timer != actor.data[2])) {
                    break;
                }
                setPhase(1);
                super.timer = 0;
                break;
        }
    }

    private void checkCollisions() {
        this.hitCount2 = 0;
        // hitList is reused between calls and only its size is reset, so it must hold at least
        // visibleCount entries.
        this.hitListSize = 0;
        int i8 = GameScreen.difficultyBonus();
        int i2 = data[7];
        int i5 = data[8];
        int i7 = data[9];
        int i6 = data[10];

        for (int i3 = 0; i3 < Actor.visibleCount; i3++) {
            Actor actor = Actor.actors[Actor.visibleList[i3]];
            boolean z2 = isBlockedActor(actor) && ((Character) actor).canMove(-1);
            if (z2 && GameScreen.segmentHitsRect(actor.bounds, i2, i5, i7, i6)) {
                Actor[] actorArr = this.hitList;
                int i9 = this.hitListSize;
                this.hitListSize = i9 + 1;
                actorArr[i9] = actor;
            }
        }
        int i = data[9];
        int i10 = data[10];

        for (int i3 = 0; i3 < this.hitListSize; i3++) {
            Actor actor2 = this.hitList[i3];
            if (actor2.type == 5) {
                // For type 5 targets the box spans anchorX across x and anchorY up to y. It is
                // then trimmed by 3/8 of its height at top and bottom, leaving the middle quarter.
                // Example: a height of 80 loses 30 at each end, leaving 20.
                GameScreen.barBounds[0] = actor2.x - ((actor2.anchorX >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(actor2.anchorX >> 1));
                GameScreen.barBounds[1] = actor2.y - (actor2.anchorY < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(actor2.anchorY));
                GameScreen.barBounds[2] = actor2.x + ((actor2.anchorX >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(actor2.anchorX >> 1));
                GameScreen.barBounds[3] = actor2.y;
                int height = GameScreen.barBounds[3] - GameScreen.barBounds[1];
                GameScreen.barBounds[1] = GameScreen.barBounds[1] + ((height * 3) / 8);
                GameScreen.barBounds[3] = GameScreen.barBounds[3] - ((height * 3) / 8);
            } else {
                // Other targets use the first four values of canAct as their box.
                System.arraycopy(actor2.collisionBox, 0, GameScreen.barBounds, 0, 4);
            }
            if (GameScreen.segmentHitsRect(GameScreen.barBounds, i2, i5, i, i10) && Actor.isBlockedActor(actor2)) {
                Actor actor3 = actor2;
                // Damage is the target's own maxHp times the difficulty bonus as a percentage; for
                // example, maxHp 1000 and bonus 5 deal 50.
                if (((Character) actor3).canMove(-1)) {
                    ((Character) actor3).handleHit(this, (((Character) actor3).maxHp * i8) / 100, 9);
                }
            }
        }
    }

    private void updateHeading() {
        // Splits data[6] into eight 45-degree sectors with boundaries at 22, 67, 112 and so on.
        // The +360 keeps the dividend non-negative for data[6] down to -338. Example: data[6] = 0
        // gives (338 / 45 = 7, plus 3) % 8 = 2, and data[6] = 90 gives (428 / 45 = 9, plus 3) % 8
        // = 4.
        super.extra = ((4 - 1) + (data[6] - (180 / 8) + 360) / (180 / 4)) % 8;
        getAnimatorBounds(this.animator, GameScreen.barBounds);
        // Offsets are scaled on their magnitude and the sign is put back, so toUnits only sees
        // non-negative input and negative offsets scale like positive ones. This start point feeds
        // the next updatePosition trace and the collision segment.
        this.data[7] = this.x + (GameScreen.barBounds[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.barBounds[0]));
        this.data[8] = this.y + (GameScreen.barBounds[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.barBounds[1]));
    }

    private void updatePosition() {
        // The start point is converted to grid on its magnitude with the sign restored, traced
        // using data[6] and data[11], and the result is converted back to units as the end point.
        int i6 = (this.data[7] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.data[7]));
        int i3 = (this.data[8] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.data[8]));
        GameScreen.traceLineDefault(i6, i3, GameScreen.offsetX(i6, this.data[6], this.data[11]), GameScreen.offsetY(i3, this.data[6], this.data[11]), Actor.tmpPoint);
        this.data[9] = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[0]));
        this.data[10] = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[1]));
    }

    /**
     * Per-tick update while pursuing the boss sprite. It handles the carry/flee hand-off, the z
     * bob cycle, velocity, and despawning once past the top, bottom or left clip bounds.
     */
    private void updatePursuit() {
        if (!active) {
            return;
        }

        // Nothing more to do while this one is the fleeing target.
        boolean fleeing2 = fleeing && focusTarget == this;
        if (fleeing2) {
            return;
        }

        int[] targetPath = GameScreen.bossSprite.getBounds();
        boolean hasPlayerLock = aggro || (GameScreen.bossSprite.getState() == getUnitId(4)
            || super.mode == 4);
        if (!hasPlayerLock) {
            targetPath = GameScreen.bossSprite.collisionBox;
        }

        boolean canAttack = (super.mode == 0 || super.mode == 4);
        boolean canHit = AudioEngine.intersects(targetPath, collisionBox);
        if (canAttack && canHit) {
            // In mode 4 the boss is not claimed, so a fleeing instance never becomes the carrier.
            if (super.mode != 4) {
                GameScreen.bossSprite.carrier = this;
            }

            Actor boss = GameScreen.bossSprite;
            boolean carried = boss.mode == 9;
            boolean alphaFade = aggro || GameScreen.bossSprite.getState() == getUnitId(4);
            if (carried && alphaFade) {
                Character self = this;
                int dx = 5;
                int dy = -1;
                // These add bossSpeed on every tick spent carried, so speed keeps growing until
                // line 139 applies it.
                velX += bossSpeed;
                velY += bossSpeed;
                setState3(5);
                moveBy(dx, dy, false);

                if (GameScreen.bossSprite.getState() == getUnitId(8) && AudioEngine.random(0, 100) > 70) {
                    int sprite2 = getUnitId(11) + AudioEngine.random(0, 3);
                    GameScreen.bossSprite.place(sprite2, 1);
                }

                // Once the boss reaches this state, this instance dies. It passes its type to the
                // boss and releases the carrier link, so the boss outlives it.
                if (GameScreen.bossSprite.getState() == getUnitId(4)) {
                    active = false;
                    dead = true;
                    GameScreen.bossSprite.healSelf(super.type);
                    GameScreen.bossSprite.carrier = null;
                }

                GameScreen.playSoundIdle(25);
            } else if (!fleeing && super.mode == 4) {
                velX = 0;
                velY = 0;
                super.depth++;
                fleeing = true;
                focusTarget = this;
                chargeLevel = 50;

                GameScreen.bossSprite.carrier = null;
                Character self = this;
                int dx = 15;
                int dy = -1;
                moveBy(dx, dy, false);
            }
        } else if (GameScreen.bossSprite.carrier != null && GameScreen.bossSprite.carrier.id == super.id) {
            // Let go of the boss sprite if this one was the carrier.
            GameScreen.bossSprite.carrier = null;
        }

        // Run the animation state machine
        switch (super.mode) {
            // Bob cycle: 0 waits out the timer, 1 rises by 3 to the cap of 40, 3 flips the step, 2
            // falls to the floor of -20, then back to 0. That is 60 units at 3 per tick, about 20
            // ticks each way.
            case 0:
                if (--super.timer <= 0) {
                    velZ = 3;
                    setState3(1);
                }
                break;
            case 1:
                z += velZ;
                if (z >= 40) {
                    z = 40;
                    setState3(3);
                }
                break;
            case 2:
                z += velZ;
                if (z <= -20) {
                    z = -20;
                    setState3(0);
                }
                break;
            case 3:
                // Mode 3 lasts a single tick. Mode 2 depends on this negation to move z downward.
                velZ = -velZ;
                setState3(2);
                break;
        }

        ammo = z;
        if (velX != 0 || velY != 0) {
            setX(super.x + velX);
            setY(super.y + velY);
        }

        // Despawn actor if offscreen
        int frameW = animator.getSprite().frameWidth(animator.getFrame());
        int frameH = animator.getSprite().frameHeight(animator.getFrame());
        super.anchorX = frameW;
        super.anchorY = frameH;

        int clipLeft = Animator.cameraX(1) - frameW;
        // The sign is kept while only the magnitude passes through root. The bottom bound also
        // adds 240 plus the frame height. No right-hand bound is checked.
        int clipWest = AudioEngine.toFixed(Math.abs(clipLeft)) * (clipLeft < 0 ? -1 : 1);
        int clipTop = Animator.cameraY(1) - frameH;
        int clipNorth = AudioEngine.toFixed(Math.abs(clipTop)) * (clipTop < 0 ? -1 : 1);
        int clipBot = Animator.cameraY(1) + 240 + frameH;
        int clipSouth = AudioEngine.toFixed(Math.abs(clipBot)) * (clipBot < 0 ? -1 : 1);

        boolean offLeft = super.x < clipWest;
        boolean offTop = super.y < clipNorth;
        boolean offBot = super.y > clipSouth;

        if (offLeft || offTop || offBot) {
            active = false;
            dead = true;
        }
        if (!boss && !isOnScreen()) {
            active = false;
            dead = true;
        }

        animator.update(AudioEngine.frameDelta);
    }

    private void updateBehavior() {
        if (!active) {
            return;
        }

        switch (super.mode) {
            case 0:
                // Mode 0 chases the player. Touching the player's footprint removes this instance
                // and plays the hit sound.
                super.extra = directionToward(GameScreen.playerSprite.x, GameScreen.playerSprite.y, true);

                // Detect collision with player and die.
                if (AudioEngine.intersects(getBounds(), GameScreen.playerSprite.getBounds())) {
                    GameScreen.startBoss(this);
                    GameScreen.playSound(11);
                }
                break;
            case 1:
                speed = walkSpeed;
                // Bit 0 of flags selects extra 6 instead of 2.
                if ((super.flags & 1) != 0) {
                    super.extra = 6;
                } else {
                    super.extra = 2;
                }

                // Detect offscreen and remove.
                boolean offscreen = !isOnScreen();
                if (offscreen) {
                    active = false;
                    dead = true;
                }
                break;
        }

        updateVelocity();
        moveAndCollide(false);
    }

    /**
     * The moveBy offset runs before mode is reassigned, so it still sees the previous state.
     * Values outside 0–5 only set the mode. States 0–2 restart the timer at 25 plus random(0, 6).
     */
    public final void setState3(int newState) {
        Character self = this;
        int surrogateN = 1;
        int surrogateC = 0;

        switch (newState) {
            case 0:
                surrogateC = 0;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                super.timer = 25 + AudioEngine.random(0, 6);
                break;
            case 1:
                surrogateC = 5;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                super.timer = 25 + AudioEngine.random(0, 6);
                break;
            case 2:
                surrogateC = 5;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                super.timer = 25 + AudioEngine.random(0, 6);
                break;
            case 3:
                surrogateC = 0;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                break;
            case 4:
                surrogateC = 10;
                surrogateN = 1;
                moveBy(surrogateC, surrogateN, false);
                break;
            case 5:
                surrogateC = 20;
                surrogateN = 1;
                moveBy(surrogateC, surrogateN, false);
                break;
        }

        super.mode = newState;
    }

    static void initCost() {
        healthBarWidth = GameScreen.sprites[11].frameWidth(61);
    }

    /**
     * Fixed eight-int layout in which only width, frameX and delay vary.
     */
    private static int[] buildFrame(int width, int frameX, int delay) {
        return new int[]{-11, 0, width, frameX, 3, 0, delay + 0, -2};
    }

    /**
     * Dies at once unless autoPilot matches whether data[7] is nonzero. Otherwise dead simply
     * mirrors whether the flee target is visible.
     */
    private void updateBlocked() {
        if (!autoPilot && data[7] == 0 || autoPilot && data[7] != 0) {
            dead = true;
            return;
        }

        // In the first world the leader overrides both the boss and the player as the flee target.
        Actor fleeTarget = GameScreen.isBossWorld() ? GameScreen.bossSprite : GameScreen.playerSprite;
        if (GameScreen.isFirstWorld()) {
            fleeTarget = leader;
        }
        boolean seesTarget = GameScreen.pointInRect(fleeTarget.x, fleeTarget.y, collisionBox);
        dead = !seesTarget;
        int blinkRegion = GameScreen.mapIdToSlot(data[6]);
        if (seesTarget || blinkRegion != -1) {
            GameScreen.blinkTick = data[6] - 6;
        } else {
            GameScreen.blinkTick = -1;
        }
        if (dead) {
            GameScreen.resetBlink();
        } else {
            GameScreen.updateBlink();
        }

        boolean warpRegionBusy = seesTarget && GameScreen.isGroupActive(data[6]);
        boolean nearRegionBusy = seesTarget && blinkRegion != -1 && GameScreen.isGroupActive(blinkRegion);
        boolean blocked = warpRegionBusy || nearRegionBusy || GameScreen.isDirectionHeld();
        if (blocked) {
            // Flag bit 0x2000 makes a block fatal. The blink is cleared either way.
            if ((super.mode & 0x2000) != 0) {
                active = false;
                dead = true;
            }
            GameScreen.blinkTick = -1;
            GameScreen.resetBlink();
        }
    }

    // ---- Members written from their callers and the code beside them; see the notes above each
    // for what it relies on.

    /** Set by Actor.drawAll at the start of every frame. */
    static boolean redraw;

    /** While set, Actor.isAggressive is false for every actor. */
    static boolean peaceful;

    /**
     * Called by Actor.updateAll for a Character that left the update area: it stops moving and
     * drops any pending hit, so it does not resume with stale motion.
     */
    static void deactivate(Character c) {
        if (c == null) {
            return;
        }
        c.clearAccumulators();
        c.actionPending = false;
    }

    /** Types 4, 5, 6, 18 and 22 react to contact while they are alive. */
    final boolean isReactive() {
        return !dead && range > 0;
    }

    /** Contact with the player: the player's hit flag is raised (consumed with a screen flash). */
    static void touchPlayer() {
        if (GameScreen.playerSprite != null) {
            GameScreen.playerSprite.actionPending = true;
        }
    }

    /** A type 4 switch hit by a blast (Actor.updateAll) or stepped on (player update). */
    final void trigger() {
        actionPending = true;
    }

    /** Clears the velocity accumulated for the current move step. */
    final void clearAccumulators() {
        velX = 0;
        velY = 0;
    }

    /**
     * Damage from attacker. The amount goes through reduceTimer (range clamped at 0, with the type
     * rules written there) and the hit flag is raised for the unit's own update.
     */
    final void handleHit(Character attacker, int damage, int kind) {
        if (damage <= 0 || dead) {
            return;
        }
        reduceTimer(damage);
        actionPending = true;
    }

    /** Type 21 props take hits only while they still have range. */
    final boolean canBeHit() {
        return active && !dead && range > 0;
    }

    /** An enemy that is already going down cannot be picked again. */
    final boolean isGoingDown() {
        return dead || range <= 0 || mode == 17 || mode == 19;
    }

    /** Type 4 actors accept a fire press as an interaction while they are idle. */
    final boolean isFiring() {
        return active && !dead && isAnimationDone();
    }

    /** Used by blast and notifyNearby: a unit that can still be hit. */
    final boolean canMove(int kind) {
        return active && !dead && range > 0 && (kind < 0 || mode != 17);
    }

    /** Vehicle-type units carry a linked unit (aimPiece). */
    static boolean isVehicleType(int t) {
        return t == 18 || t == 22;
    }

    final boolean hasTargetLink() {
        return aimPiece != null && aimPiece.active;
    }

    /** Mode 16 is entered while the unit is held by an effect. */
    final boolean isFrozen() {
        return hasFlag(0x20000) || hasEffect();
    }

    final boolean hasEffect() {
        return effect != null;
    }

    final boolean isWithinRange(int px, int py, int limit) {
        return Actor.approxDistance(x, y, px, py) <= limit;
    }

    /** True when t can be attacked directly from here (callers then set mode 2 or 22). */
    final boolean isValidTarget(Character t) {
        if (!isCollidable(t)) {
            return false;
        }
        return isWithinRange(t.x, t.y, 9011) && depth <= t.depth;
    }

    /** Picks attackTarget: the player sprite, or the player's partner, when it can be seen. */
    final boolean findTarget() {
        Character p = GameScreen.playerSprite;
        attackTarget = null;
        if (isCollidable(p) && p != this && !p.dead && p.range > 0) {
            attackTarget = p;
        }
        return attackTarget != null;
    }

    final boolean isOwnOrAlive() {
        return target == null || target.range > 0;
    }

    final void refreshTarget() {
        if (findTarget()) {
            target = attackTarget;
        }
    }

    /** Every 30th tick of the current mode the target is refreshed; true when one is held. */
    final boolean refreshTargetTimer() {
        if (GameScreen.elapsedSince(lastTick) % 30 == 0) {
            refreshTarget();
        }
        return isCollidable(target);
    }

    /** Higher value = better target for the player's auto aim. */
    final int targetPriority() {
        return isEnemyType(type) ? 2 : 1;
    }

    /** Registers the unit as the boss's current priority target. */
    static void bossPriority(Character c) {
        if (c != null) {
            activeInstance = c;
        }
    }

    final void setSpecial(int anim, int frame) {
        placeFacing(anim, frame);
    }

    /** Applies data[17]/data[18] (the speeds written just before) for units with flag 0x20000. */
    final void applyMovement() {
        moveTo(x + velX, y + velY);
    }

    final boolean hasArrived() {
        return homePoint == null || (x == homePoint[0] && y == homePoint[1]);
    }

    /** Velocity toward vec at speed (fixed point per tick), written into velX/velY. */
    final void computeVelocity(int fromX, int fromY, int[] vec, int speed) {
        int dx = vec[0] - fromX;
        int dy = vec[1] - fromY;
        int dist = Actor.approxDistance(fromX, fromY, vec[0], vec[1]);
        if (dist <= speed || dist == 0) {
            velX = dx;
            velY = dy;
        } else {
            velX = (int) ((long) dx * speed / dist);
            velY = (int) ((long) dy * speed / dist);
        }
    }

    final void takeHit(int damage, int kind) {
        handleHit(null, damage, kind);
    }

    final void emitAt(int px, int py, int count) {
        Actor.spawnBurst(count, px, py, -1);
    }

    final void wake(int newMode) {
        mode = newMode;
        active = true;
    }

    final void setScale(int percent) {
        data[14] = percent;
    }

    final void setTilt(int dir) {
        extra = dir;
    }

    final void setSubState(int s) {
        data[6] = s;
    }

    final boolean setStatus(int state) {
        mode = state;
        data[11] = 0;
        return false;
    }

    final void setStateFlag(int bit) {
        setFlag(bit);
    }

    final void detach(Character piece, boolean keep) {
        if (piece == null) {
            return;
        }
        if (!keep && piece == aimPiece) {
            aimPiece = null;
            aimPath = null;
        }
    }

    final void applyAfter() {
        if (aimPiece != null) {
            aimPiece.moveTo(x, y);
        }
    }

    final void activateLinked() {
        if (aimPiece != null) {
            aimPiece.active = true;
        }
        hasBeenActivated = true;
    }

    final boolean hasOwnSprite() {
        return animator != null;
    }

    final boolean suppressesIndicator(int state) {
        return state == getUnitId(11) || state == getUnitId(4);
    }

    /** Screen position of this actor, left in Actor.tmpPoint. */
    final void project() {
        toScreenPoint(x, y);
    }

    // ---- Per-weapon records: [0] weapon row in rowTable, [1] loaded rounds, [2] rounds carried,
    // [3]/[4] counters, [7] rounds shown. rowTable row: [2] damage, [3] clip, [4] capacity,
    // [5] range, [8] hit chance.

    final int[] newStatArray(int index, int state) {
        int[] rec = new int[8];
        rec[0] = index;
        if (index >= 0 && rowTable != null && index < rowTable.length) {
            rec[2] = rowTable[index][4];
            rec[1] = Math.min(rowTable[index][3], rec[2]);
        }
        rec[7] = rec[2];
        return rec;
    }

    static int weaponStat(int id, int field) {
        return rowTable[id][field];
    }

    static int aimTo(int[] rec, int field) {
        return rowTable[rec[0]][field];
    }

    /** Refills the clip from the rounds carried. */
    static void updateStats(int[] rec) {
        rec[1] = Math.min(rowTable[rec[0]][3], rec[2]);
        rec[3] = 0;
        rec[4] = 0;
    }

    static void initStats(int[] rec, int state) {
        updateStats(rec);
    }

    static boolean isValidGrid(int[] rec) {
        return rec[1] > 0;
    }

    static boolean isNotReady(int[] rec) {
        return rec[1] <= 0;
    }

    static boolean isStopped(int[] rec) {
        return rec[2] <= 0;
    }

    static boolean isDead(int[] rec) {
        return rec[1] <= 0 && rec[2] > 0;
    }

    static boolean isReady(int[] rec) {
        return rec[1] > 0;
    }

    static boolean isValidPath(int[] rec) {
        return rec != null && rec[1] > 0;
    }

    static boolean hasPath(int[] rec) {
        return rec != null && rec[0] >= 0;
    }

    static boolean isBlocked(int[] rec) {
        return rec != null && rec[1] <= 0 && rec[2] > 0;
    }

    /** Uses count rounds (count is negative) from the clip and the carried rounds. */
    static void applyPathAll(int[] rec, int count) {
        rec[1] = Math.max(0, rec[1] + count);
        rec[2] = Math.max(0, rec[2] + count);
        rec[7] = rec[2];
    }

    /** Reload wait: true on the tick the clip is refilled. */
    static boolean advanceCooldown(int[] rec) {
        if (++rec[3] < 30) {
            return false;
        }
        updateStats(rec);
        return true;
    }

    /** Fires one round if the weapon has one; weapon rows of type 0 never run out. */
    static boolean canFireAt(int[] rec) {
        if (rowTable[rec[0]][0] == 1) {
            return true;
        }
        if (rec[1] <= 0) {
            return false;
        }
        applyPathAll(rec, -1);
        return true;
    }

    final void tickWeapon(int step) {
        if (gridCells != null) {
            gridCells[4] += step;
        }
    }

    /** The piece linked to the weapon follows the shooter while the clip is loaded. */
    static void updatePiece(Character piece, boolean reset) {
        if (piece != null && reset) {
            piece.clearAccumulators();
        }
    }

    /** Hit score of the shooter against its target, 0..100, left in aggression. */
    static void updateState(Character shooter) {
        int chance = rowTable[shooter.gridCells[0]][8];
        int reach = rowTable[shooter.gridCells[0]][5];
        aggression = chance;
        if (shooter.partner != null && reach > 0) {
            int dist = GameScreen.distance(AudioEngine.fromFixed(Math.abs(shooter.partner.x - shooter.x)),
                    AudioEngine.fromFixed(Math.abs(shooter.partner.y - shooter.y)));
            aggression = chance - chance * Math.min(dist, reach) / reach / 2;
        }
    }

    /** Shot from the shooter toward (tx, ty) with no target actor. */
    final void strike(Character at, int kind) {
        if (at != null) {
            Actor.fireProjectile(this, null, at.x, at.y, Math.max(0, kind));
        }
    }

    /** Instance shot: from (sx, sy) toward (tx, ty). */
    final void fireAt(int sx, int sy, int tx, int ty, int kind) {
        int ox = x;
        int oy = y;
        x = sx;
        y = sy;
        Actor.fireProjectile(this, null, tx, ty, kind);
        x = ox;
        y = oy;
    }

    // ---- Player handlers written from their callers.

    final void updateClimbing() {
        if (isAnimationDone()) {
            decideNextState();
        }
        data[10] = 5;
    }

    final void updateHurt() {
        if (isAnimationDone()) {
            decideNextState();
        }
    }

    final void updateCursor() {
        updateDrawPos();
    }

    final boolean isOnNewTile() {
        return (data[41] >> 16) != (x >> 16) || (data[42] >> 16) != (y >> 16);
    }

    final boolean tryClimb(boolean down) {
        return !down && hasFlag(64);
    }

    final boolean isFireFrame() {
        return animator != null && data[11] == 1;
    }

    final boolean isAttackFrame() {
        return isFireFrame();
    }

    final boolean isShooting() {
        return data[6] == 3;
    }

    final boolean isPlayerShot() {
        return type == 5;
    }

    final boolean isWalkableAt(int dir) {
        return isNotReverse(dir);
    }

    final int getTrigValue(int base, int dir, boolean vertical) {
        return (vertical ? directions[dir & 7][1] : directions[dir & 7][0]) + base;
    }

    /** Frames of the level-table animation used for a step. */
    final int sumLevelValues(int anim) {
        return Math.max(1, animator == null ? 1 : animator.frameCount());
    }

    final void beginAction(int action) {
        data[19] = action;
    }

    final void startAction(int action) {
        beginAction(action);
    }

    final boolean isBehindTarget(Character t) {
        return Math.abs((t.extra + 4) % 8 - extra) <= 1;
    }

    /**
     * Modes 12 and 13: a best-first search (heapCost = cost so far + 10 per tile still to go) over
     * the 30 by 30 tiles of gridData around this unit's tile and dest's, 8 ways, no corner cut.
     * buffs gets the tiles (x, y pairs) from this unit's to dest's; cachedPath restarts the walk
     * at segment -1, from this position to dest. Nodes (at most 201) keep their tile in nodeX and
     * nodeY. False, buffs and cachedPath kept, when no path is found.
     */
    final boolean findPath(int[] dest) {
        int sx = super.x >> 12, sy = super.y >> 12, ex, ey, count = 2;
        if (dest == null || Math.abs((ex = dest[0] >> 12) - sx) > 29 || Math.abs((ey = dest[1] >> 12) - sy) > 29) {
            return false;
        }
        searchOriginX = Math.max(0, Math.min((sx + ex + 1) / 2 - 15, mapWidth - 30));
        searchOriginY = Math.max(0, Math.min((sy + ey + 1) / 2 - 15, mapHeight - 30));
        // New marks for each search, so the tiles of the last ones read as unseen.
        if ((openMark += 2) > 127) {
            initTable();
        }
        closedMark = openMark - 1;
        setTile(sx, sy, (short) 0, gridData, costOffset);
        nodeX[1] = (short) sx;
        nodeY[1] = (short) sy;
        stepTable[1] = 0;
        heapTable[openCount = 1] = 1;
        while (openCount > 0) {
            // Costs of open tiles may have dropped since the last take: the heap is built anew.
            for (int i = 2; i <= openCount; i++) {
                heapifyUp(i, heapTable, heapCost);
            }
            int id = heapTable[1], cx = nodeX[id], cy = nodeY[id];
            heapTable[1] = heapTable[openCount--];
            if (cx == ex && cy == ey) {
                buffs = new int[2 * stepTable[id] + 2];
                for (int k = buffs.length; k > 0; id = parentTable[id]) {
                    buffs[--k] = nodeY[id];
                    buffs[--k] = nodeX[id];
                }
                cachedPath = new int[]{-1, 0, 0, super.x, super.y, dest[0], dest[1]};
                return true;
            }
            setTileByte(cx, cy, (byte) closedMark, gridData, directionOffset);
            for (int nx = cx - 1; nx <= cx + 1; nx++) {
                for (int ny = cy - 1; ny <= cy + 1; ny++) {
                    int nid, mark;
                    if (nx < searchOriginX || ny < searchOriginY || nx >= Math.min(searchOriginX + 30, mapWidth) || ny >= Math.min(searchOriginY + 30, mapHeight)
                            || (mark = getTileByte(nx, ny, gridData, directionOffset)) == closedMark || !isWalkable(nx, ny)
                            || nx != cx && ny != cy && (!isWalkable(nx, cy) || !isWalkable(cx, ny))) {
                        continue;
                    }
                    short cost = tileCost(nx, ny, cx, cy);
                    if (mark != openMark && count < 202) {
                        nodeX[nid = count++] = (short) nx;
                        nodeY[nid] = (short) ny;
                        setTile(nx, ny, (short) nid, gridData, 0);
                        setTileByte(nx, ny, (byte) openMark, gridData, directionOffset);
                        heapTable[++openCount] = (short) nid;
                    } else if (mark == openMark && cost < getTile(nx, ny, gridData, costOffset)) {
                        nid = getTile(nx, ny, gridData, 0);
                    } else {
                        continue;
                    }
                    setTile(nx, ny, cost, gridData, costOffset);
                    heapCost[nid] = (short) (cost + 10 * Math.max(Math.abs(ex - nx), Math.abs(ey - ny)));
                    parentTable[nid] = (short) id;
                    stepTable[nid] = (short) (stepTable[id] + 1);
                }
            }
        }
        return false;
    }

    final boolean healSelfCheck() {
        return range < maxHp;
    }

    final void highlightTiles(boolean on) {
        if (on) {
            setFlag(0x40000);
        } else {
            clearFlag(0x40000);
        }
    }

    final void applyFlagDigits() {
        if (data[2] > 0) {
            setFlag(1);
        }
    }

    final void applyFacing() {
        extra = facing;
    }

    /** Drops the per-unit path buffers before initType allocates new ones. */
    final void releaseBuffers2() {
        cachedPath = null;
        buffs = null;
        pathA = null;
        attributes = null;
    }

    /** Faces the current target before a shot with the weapon record rec. */
    final void steer(int[] rec) {
        if (rec != null && isCollidable(target)) {
            extra = (byte) GameScreen.directionTo(target.x, target.y, x, y);
        }
    }

    /** Packed tile (x | y << 16) one step from pixel (px, py) along heading dir. */
    static int tileIndex(int px, int py, int dir) {
        int[] d = directions[dir & 7];
        int tx = (px >> 4) + (d[0] > 0 ? 1 : d[0] < 0 ? -1 : 0);
        int ty = (py >> 4) + (d[1] > 0 ? 1 : d[1] < 0 ? -1 : 0);
        return (ty << 16) | (tx & 0xFFFF);
    }

    /** The visible Character standing on the packed tile, or null. */
    static Character actorAt(int tile) {
        for (int i = 0; i < Actor.visibleCount; i++) {
            Actor a = Actor.actors[Actor.visibleList[i]];
            if (Actor.isBlockedActor(a)) {
                int tx = AudioEngine.fromFixed(Math.abs(a.x)) * (a.x < 0 ? -1 : 1) >> 4;
                int ty = AudioEngine.fromFixed(Math.abs(a.y)) * (a.y < 0 ? -1 : 1) >> 4;
                if (((ty << 16) | (tx & 0xFFFF)) == tile) {
                    return (Character) a;
                }
            }
        }
        return null;
    }

    /** Moves toward (tx, ty) in steps moves (1 = at once) through the velocity. */
    final void glideTo(int tx, int ty, int steps) {
        if (steps < 1) {
            steps = 1;
        }
        velX = (tx - x) / steps;
        velY = (ty - y) / steps;
        moveTo(x + velX, y + velY);
    }

    // The pools below are indexed with fixed bounds (8 flyers, 10 shots/enemies, a 25 x 16 tile
    // grid) and were allocated by the lost static initialiser. Placeholders (nothing sets them):
    // type 24's sound every 20 ticks (a divisor), and its mode 9 closing in 1 pixel a tick to 8
    // pixels of the player before it attacks again (at 0 it never attacks again).
    static {
        ghostList = new Character[8];
        enemyPool = new Character[10];
        occupancy = new byte[400];
        idleSoundInterval = 20;
        strafeStep = 256;
        strafeLimit = 2048;
    }

    /** True for a tile kind a unit cannot stand on. */
    private static boolean isBlocking(int tileType) {
        return !isWalkable(tileType);
    }

    // ---- State and calls GameScreen's intro, script, camera and HUD code use (written from those callers) ----

    /** Intro sequence: set to 0 when the intro picks phase 1. */
    static int activeIndex;
    /** True while a scripted intro sequence runs; the sequence clears it at its last step. */
    static boolean scripted;
    /** The SKILL button is drawn on the HUD while this is true. */
    static boolean specialAvailable;
    /** Level buffers, dropped with the level. */
    static Object entryBuffer;
    static Object layerCache;
    /** Suppresses the random combo screen effect while true. */
    static boolean effectsDisabled;
    /** Cleared when a script entry is selected. */
    static boolean doNotMove;
    /** Held move requests and their timers; [5] and [6] are cleared when play resumes from pause. */
    int[] moveStates;
    int[] moveTimers;
    /** Cleared at the start of every game update. */
    static boolean stepped;
    static boolean collided;
    /** Checkpoint copy of a world's state; only tested and dropped when a world is left. */
    static Object savedState;
    /** The weapon action whose button the hint shows pressed; reset to 0 once drawn. */
    static int hintAction;

    /** Walk target of script commands 122/134 (see setPath). */
    int[] path;

    /** Script command 163: one scripted attack at a time (see attackAt). */
    static boolean scriptAttacking;
    static int attackTimer;

    /** Script command 166: fade parameters (fixed point, 4 fractional bits). */
    static int fadeStart;
    static int fadeSteps;
    static int fadeStepsFixed;
    static int fadeRate;
    static int fadeActive;
    static int fadeTick;
    static int fadeTotal;
    static int fadeMode;

    /** Script command 167: push of the companion unit (activeUnit). */
    static int pushDistance;
    static int pushActive;
    static int pushMode;
    static boolean pushFinal;

    /** Column last chosen with selectColumn (0 or 1); a checkpoint keeps whether it was 1. */
    static int selectedColumn;

    /** Follow-trail counters of the ridden leader, saved and restored with a checkpoint. */
    static int posCounter;
    static int mapCount;

    /** The unit whose aimPiece this is (set when the aim piece is spawned). */
    Character linkOwner;

    /** Camera mode 5: added to the x midpoint when the focus target is type 23. */
    static int bonusX;
    /** Boss-world camera (mode 9): chase scroll and lane offsets. */
    static boolean chaseFlag;
    static int chaseDist;
    static int chaseBase;
    static int chaseCount;
    static int zone;
    static int viewOffset;
    static Character followed;

    /** First-world HUD: the page button is shown while energy (8.8 fixed) is below 8432. */
    static int energy;

    /** HUD state read by GameScreen's HUD drawing. */
    static int hudFrame;
    static int hpCur;
    /** Placeholder (the meter's source is lost): one unit in 8.8, so the first-world meter can draw. */
    static int hpMax = 256;
    static int frameSkip;
    static boolean activeCount;
    static boolean hasBossBar;
    static int bossHp;
    static int bossMax;
    static boolean coinBlink;

    /** Level release: drops the script, fade, push and camera state the script commands set. */
    static void resetFlags() {
        scripted = false;
        doNotMove = false;
        scriptAttacking = false;
        attackTimer = 0;
        fadeActive = 0;
        fadeTick = 0;
        pushActive = 0;
        pushFinal = false;
        chaseFlag = false;
        chaseCount = 0;
        followed = null;
        aimDir = -1;
    }

    /**
     * Script commands 122/134: a straight walk to dest (x, y fixed point). updateTurn follows it
     * (cachedPath: segment -1 starts at [3],[4] and ends at [5],[6]) while flag 0x20000000 is set,
     * then snaps to aimTarget.
     */
    final void setPath(int[] dest) {
        if (cachedPath == null) {
            cachedPath = new int[7];
        }
        aimTarget = new int[]{dest[0], dest[1]};
        buffs = new int[0];
        cachedPath[0] = -1;
        cachedPath[1] = 0;
        cachedPath[2] = 0;
        cachedPath[3] = super.x;
        cachedPath[4] = super.y;
        cachedPath[5] = dest[0];
        cachedPath[6] = dest[1];
    }

    /** Script command 133: a one-shot icon-33 effect (type -11) at pixel (x, y) playing animation anim. */
    static void setup(int x, int y, int anim) {
        Actor.spawn(buildFrame(x, y, anim)).activate();
    }

    /** The unit-table column this unit's animations come from (see selectColumn). */
    final int getLockId() {
        return selectedColumn;
    }

    /** True when column 1 is selected. */
    static boolean isLocked(int column) {
        return column == 1;
    }

    /** Script command 163: faces the point (x, y) and starts attack action 6 toward it. */
    final void attackAt(int tx, int ty) {
        super.extra = (byte) GameScreen.directionTo(tx, ty, super.x, super.y);
        if (aimTarget == null) {
            aimTarget = new int[2];
        }
        aimTarget[0] = tx;
        aimTarget[1] = ty;
        startAction(6);
    }

    /** Script command 167: shifts the unit back (toward smaller x) by distance. */
    final void push(int distance) {
        moveTo(super.x - distance, super.y);
    }

    /** Script command 174: the unit is enabled (shown and updated). */
    final void enable() {
        active = true;
    }

    /** Boss-world HUD, after the phase bar: the level clock. */
    static void updateBars() {
        drawClock();
    }
}
