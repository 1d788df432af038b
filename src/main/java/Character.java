final class Character extends Actor {
    private static Character cachedKart;

    static boolean hideCursor = false;

    private static boolean paused3;

    private int flags2;

    public static Animator font;

    public static boolean alarmed = false;

    public static boolean paused = false;

    private int velX;

    private int velY;

    private int attackDelay2;

    private int fleeDelay;

    int speed;

    int maxHp;

    private int ammo;

    private byte flags;

    private boolean active2 = true;

    boolean actionPending;

    private int mode2;

    private static boolean canMove;

    /** Unit vectors for the eight headings, scaled by 256. */
    public static final int[][] directions = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};

    /**
     * Read as x,y byte pairs per heading; indices up to 9 are used.
     */
    private static byte[] tileData;

    private static byte[] frameData;

    public static final int HALF_SIZE;

    private static int maxSightRange;

    public static int counter;

    private static int bossPhaseTimer;

    private static int[] levelCounts;

    private static int attackDelay;

    private static int attackDelayBig;

    public static boolean dirty;

    private static boolean initialized;

    static Character leader;

    static int kills;

    public static boolean paused2;

    public static boolean autoPilot;

    private static int accelX;

    private static int accelY;

    static boolean[] cellReady;

    private boolean dead = false;

    private static int aggression;

    public int[] gridCells;

    public int[] colBuf;

    Character partner;

    Actor homeBase;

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

    private static Animator audio;

    private static Animator shadowSprite;

    private static Animator nameSprite;

    private static boolean bombActive;

    private static Animator aimSprite2;

    static int lastAction;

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

    private static short[] animFrames2;

    private static int[] gridData;

    private static int[] ammoTable;

    private static int[] scratch;

    private int[] pathB = null;

    private boolean active;

    public static boolean pathingEnabled;

    private Character aimPiece;

    private short[] actionQueue = new short[4];

    private boolean animating = false;

    private boolean attacking = false;

    private static boolean debugMode;

    private boolean facing = false;

    private Character companion = null;

    private Character fallbackTarget = null;

    private static boolean debug;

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

    private static Character activeInstance;

    private static boolean direction;

    static int spawnX;

    static int counter2;

    static int alertRange;

    static boolean clockRunning;

    private static int accum;

    static boolean isTargeting;

    private static boolean canFire;

    private static Character[] ghostList;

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
        if (audio == null) {
            return;
        }
        if (target == null) {
            // With no target the current leader heading is replayed. This writes leader.heading,
            // not this unit's heading.
            audio.play(baseFrame + leader.heading, -1);
            return;
        }
        // The angle is shifted by 90 and wrapped with % 360. Angles past 180 are drawn mirrored
        // and folded back, so 270 is handled as 90.
        int angle = (AudioEngine.normalizeAngle(AudioEngine.angleTo(target.x - super.x, target.y - super.y)) + 90) % 360;
        audio.mirrored = angle > 180 ? 1 : 0;
        int folded = angle > 180 ? 360 - angle : angle;
        // Folded angles map to headings 0..4. A value outside 0..180 leaves the heading unchanged.
        // The play frames run from baseFrame to baseFrame + 4.
        if (folded >= 0 && folded < 30) {
            leader.heading = 0;
        } else if (folded >= 30 && folded <= 60) {
            leader.heading = 1;
        } else if (folded > 60 && folded < 120) {
            leader.heading = 2;
        } else if (folded >= 120 && folded <= 150) {
            leader.heading = 3;
        } else if (folded > 150 && folded <= 180) {
            leader.heading = 4;
        }
        audio.play(baseFrame + leader.heading, -1);
    }

    /** Per-frame update: leader movement, or aiming, targeting and the state machine. */
    private void updateAi() {
        // Bit 0 of flags2 pins the draw depth at 100. Otherwise the depth returns to 10 each
        // frame, and in mode 138 the unit is drawn just above fallbackTarget.
        if ((flags2 & 1) != 0) {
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
        this.stateVars[17] = 0;
        this.stateVars[3] = 1;
        // The dirty branch drives the leader from direct input. The other branch drives a unit
        // through input, targeting and its mode state machine.
        if (dirty) {
            Character selfLeader = this;
            if (leader != null) {
                // enemyLimit ramps by leader.stateVars[3] each frame and is clamped to [0,
                // leader.stateVars[2]]; it is the speed passed to setSpeed below. For example, 90
                // + 20 with a maximum of 100 gives 100. activeEnemies keeps the value from before
                // the step.
                activeEnemies = enemyLimit;
                enemyLimit += leader.stateVars[3];
                int clamped;
                if (enemyLimit > leader.stateVars[2]) {
                    enemyLimit = clamped = leader.stateVars[2];
                } else if (enemyLimit < 0) {
                    enemyLimit = clamped = 0;
                } else {
                    clamped = enemyLimit;
                }
                enemyLimit = clamped;
                if (selfLeader.mode != 0x102) {
                    int dirIn;
                    if (GameScreen.keyPressed(2) || Input.isDown(Layout.LEFT)) {
                        dirIn = -1;
                    } else {
                        dirIn = 0;
                        if (GameScreen.keyPressed(3) || Input.isDown(Layout.RIGHT)) {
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
                Character selfLeader3 = selfLeader;
                // Both flags are cleared after handling, so the sound and the switch to 0x102
                // happen once per request.
                if (leader.actionPending || GameScreen.deathRequested) {
                    GameScreen.playSound(8);
                    if (leader.health <= 0 || GameScreen.deathRequested) {
                        selfLeader3.setNextState(0x102);
                    }
                    leader.actionPending = false;
                    GameScreen.deathRequested = false;
                }
                if (selfLeader.mode != 0x102 && selfLeader.mode != 0x104 && !isTargeting) {
                    Actor selfActor = selfLeader;
                    Character nearest = null;
                    int bestDist = Integer.MAX_VALUE;
                    for (int i = 0; i < Actor.visibleCount; i++) {
                        if (Actor.isActive(Actor.actors[Actor.drawList[i]])) {
                            // Every active actor in drawList is cast to Character, so the list
                            // must hold only Characters here.
                            Character other = (Character) Actor.actors[Actor.drawList[i]];
                            // The first type 24 in one of the listed modes is taken regardless of
                            // distance, but only while nothing has been picked yet. Its distance
                            // is never recorded, so any later type 18 within maxSightRange
                            // replaces it.
                            if (nearest == null && other.type == 24 && (other.mode == 9 || other.mode == 4
                                    || other.mode == 3 || other.mode == 5 || other.mode == 7)) {
                                nearest = other;
                            } else {
                                int dist;
                                if (other.type == 18 && other.mode != 7 && other.mode != 17 && !other.removed
                                        && other.isBlocked()
                                        && (dist = Actor.distance(other.x, other.y, selfActor.x, selfActor.y)) <= maxSightRange
                                        && dist < bestDist) {
                                    bestDist = dist;
                                    nearest = other;
                                }
                            }
                        }
                    }
                    if (nearest != null) {
                        paused2 = true;
                        int midX = (nearest.bounds[2] + nearest.bounds[0]) >> 1;
                        int midY = (nearest.bounds[3] + nearest.bounds[1]) >> 1;
                        decoy.moveTo(midX, midY);
                        decoy.place(25, -1);
                    } else {
                        paused2 = false;
                    }
                    Character selfLeader4 = selfLeader;
                    if (audio != null) {
                        if (!GameScreen.keyPressed(4) && !Input.isDown(Layout.SHOOT)) {
                            if (leader.kind == 13) {
                                selfLeader4.aimTowards(nearest, 29);
                            } else {
                                audio.showFrame(17);
                            }
                        } else {
                            GameScreen.markFiring(20);
                            if (leader.kind == 13) {
                                selfLeader4.aimTowards(nearest, 24);
                            } else {
                                selfLeader4.aimTowards(nearest, 32);
                            }
                            // Damage is applied on every frame the fire input is held: 5 to a type
                            // 18 and 20 to a type 24.
                            if (nearest != null) {
                                if (nearest.type == 18 && nearest.mode != 7 && nearest.mode != 17) {
                                    nearest.health -= 5;
                                    if (nearest.health <= 0) {
                                        nearest.place(65, 1);
                                        nearest.setFrame(7);
                                        nearest.depth = 9;
                                    }
                                } else if (nearest.type == 24) {
                                    nearest.health -= 20;
                                    if (nearest.health <= 0) {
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
                    leader.heading = 4;
                    if (leader.kind == 13) {
                        selfLeader.aimTowards(null, 29);
                    } else {
                        shadowSprite.play(82, 1);
                        nameSprite.play(82, 1);
                    }
                }
                Character selfLeader5 = selfLeader;
                int dirState = 1;
                // Any mode outside 0xf0..0x104 is forced straight to 0xf0 without going through
                // setNextState.
                if (selfLeader.mode < 0xf0 || selfLeader.mode > 0x104) {
                    selfLeader.mode = 0xf0;
                }
                switch (selfLeader5.mode) {
                    case 0xf0:
                        if (moveDirection == -1) {
                            if (leader.kind == 13) {
                                selfLeader5.setNextState(0xf1);
                                break;
                            }
                            selfLeader5.setNextState(0xf3);
                        } else if (moveDirection == 1) {
                            if (leader.kind == 13) {
                                selfLeader5.setNextState(0xf2);
                                break;
                            }
                            selfLeader5.setNextState(0xf4);
                        }
                        break;
                    case 0xf1:
                        if (moveDirection != -1) {
                            selfLeader5.setNextState(0xf0);
                            break;
                        }
                        if (leader.isIdle()) {
                            selfLeader5.setNextState(0xf3);
                        }
                        break;
                    case 0xf2:
                        if (moveDirection != 1) {
                            selfLeader5.setNextState(0xf0);
                            break;
                        }
                        if (leader.isIdle()) {
                            selfLeader5.setNextState(0xf4);
                        }
                        break;
                    case 0xf3:
                        if (moveDirection != -1) {
                            selfLeader5.setNextState(0xf5);
                        }
                        break;
                    case 0xf4:
                        if (moveDirection != 1) {
                            selfLeader5.setNextState(0xf6);
                        }
                        break;
                    case 0xf5:
                        if (moveDirection == -1) {
                            selfLeader5.setNextState(0xf3);
                        } else if (leader.isIdle()) {
                            selfLeader5.setNextState(0xf0);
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
                            selfLeader5.setNextState(0xf4);
                        } else if (leader.isIdle()) {
                            selfLeader5.setNextState(0xf0);
                        } else {
                            moveDirection = 1;
                            moveStreak = 0;
                        }
                        break;
                    case 0xfd: {
                        Character sl = selfLeader5;
                        selfLeader5.stateVars[6] = 0;
                        moveDirection = 0;
                        moveStreak = 0;
                        sl.setX(sl.x + sl.velX);
                        sl.setY(sl.y + sl.velY);
                        if (leader.kind == 13) {
                            if (sl.checkInput(19)) {
                                if (leader.animator.applyFlags()) {
                                    sl.setNextState(0xff);
                                }
                            } else if (sl.checkInput(18)) {
                                if (leader.animator.applyFlags()) {
                                    sl.moveByOffset(1, -1);
                                }
                            } else if (sl.z <= 0 && sl.attackDelay2 < 0) {
                                sl.z = 0;
                                sl.moveByOffset(19, 1);
                            } else {
                                // z is integrated with attackDelay2 as its per-frame rate and
                                // fleeDelay as the per-frame change of that rate. The airborne
                                // phase ends once z is at or below 0 while the rate is negative.
                                sl.z += sl.attackDelay2;
                                sl.attackDelay2 += sl.fleeDelay;
                            }
                        } else if (sl.z <= 0 && sl.attackDelay2 < 0) {
                            sl.z = 0;
                            sl.setNextState(0xff);
                        } else {
                            sl.z += sl.attackDelay2;
                            sl.attackDelay2 += sl.fleeDelay;
                        }
                        // Height above ground becomes zero or a negative value. The scale grows by
                        // half the height in pixels, capped at 120. For example, a height of 10
                        // gives 103 after the arithmetic shift, and any height of 39 or more gives
                        // 120.
                        leader.ammo = Math.min(0, -(((sl.z < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl.z)))));
                        leader.setScale(Math.min(120, 100 - (leader.ammo >> 1)));
                        break;
                    }
                    case 0xff: {
                        Character sl = selfLeader5;
                        selfLeader5.stop();
                        sl.setSubState(0);
                        sl.setNextState(0xf0);
                        initialized = true;
                        moveDirection = 0;
                        moveStreak = 0;
                        leader.setScale(-1);
                        break;
                    }
                    case 0x100: {
                        Character sl2 = selfLeader5;
                        // lastQueued == -1 means nothing is queued. Otherwise
                        // getCharacter(lastQueued) is dereferenced, so the index must resolve to a
                        // Character.
                        if (lastQueued == -1) {
                            sl2.setNextState(0xf0);
                        } else if (!AudioEngine.intersects(sl2.bounds, getCharacter(lastQueued).bounds)) {
                            lastQueued = -1;
                            enemyLimit = AudioEngine.defaultSpeed;
                        } else {
                            moveDirection = 0;
                            moveStreak = 0;
                        }
                        break;
                    }
                    case 0x101: {
                        Character sl = selfLeader5;
                        if (lastQueued == -1) {
                            sl.setNextState(0xf0);
                        } else if (!AudioEngine.intersects(sl.bounds, getCharacter(lastQueued).bounds)) {
                            lastQueued = -1;
                            enemyLimit = AudioEngine.defaultSpeed;
                        } else {
                            moveDirection = 0;
                            moveStreak = 0;
                            // Without UP the speed is held at an eighth of leader.stateVars[4]. UP
                            // sets the queued character's stateVars[3] to 0, restores full speed
                            // and clears the queue.
                            if (!GameScreen.keyPressed(0) && !Input.wasPressed(Layout.UP)) {
                                enemyLimit = leader.stateVars[4] / 8;
                            } else {
                                getCharacter(lastQueued).stateVars[3] = 0;
                                enemyLimit = leader.stateVars[4];
                                lastQueued = -1;
                            }
                        }
                        break;
                    }
                    case 0x104:
                        // The glide is started on every update whose current frame is 9. It then
                        // falls through to the stage-finish check of 0x102.
                        if (leader.animator.currentFrame() == 9) {
                            selfLeader5.glideTo(selfLeader5.x, selfLeader5.y + (1 * AudioEngine.toFixed(Math.abs(80))), 1);
                        }
                        // falls through
                    case 0x102:
                        if (leader.kind == 13) {
                            if (leader.isIdle()) {
                                if (canFire) {
                                    if (ScreenEffects.isFinished()) {
                                        GameScreen.finishStage();
                                    }
                                }
                            }
                        } else if (leader.isIdle()) {
                            GameScreen.finishStage();
                        }
                        // dirState 0 skips the movement block below, so the leader does not move
                        // in 0x102 or 0x104.
                        dirState = 0;
                        break;
                    case 259:
                        if (selfLeader5.velX == 0 && leader.isIdle()) {
                            selfLeader5.setNextState(0xf0);
                            // When health is gone, the second setNextState call is made last.
                            if (selfLeader5.health <= 0) {
                                selfLeader5.setNextState(0x102);
                            }
                        }
                        break;
                    default:
                        break;
                }
                if (dirState != 0) {
                    selfLeader.heading = 0;
                    // Mode 254 uses the fixed defaultLimit once a landing in 0xff has set
                    // initialized. Until then, speed grows by stateVars[28] while attackDelay2 is
                    // not positive.
                    if (selfLeader.mode == 254) {
                        if (initialized) {
                            selfLeader.setSpeed(defaultLimit);
                        } else {
                            if (selfLeader.attackDelay2 <= 0) {
                                selfLeader.speed += selfLeader.stateVars[28];
                            }
                            selfLeader.updateVelocity();
                        }
                    } else if (selfLeader.mode != 259) {
                        selfLeader.setSpeed(enemyLimit);
                    }
                    if (selfLeader.mode == 259) {
                        // In mode 259 leader.stateVars[10] is added to velX each frame as a brake.
                        // If the result has the step's sign, velX snaps to 0, so the brake never
                        // reverses the motion. For example, -50 plus 100 gives 0, not 50.
                        selfLeader.velX += leader.stateVars[10];
                        if (selfLeader.velX > 0 && leader.stateVars[10] > 0) {
                            selfLeader.velX = 0;
                        } else if (selfLeader.velX < 0 && leader.stateVars[10] < 0) {
                            selfLeader.velX = 0;
                        }
                    } else {
                        // Lateral speed is derived from |velY|: half of it, plus an eighth for
                        // each frame the direction has been held, clamped to [0, |velY|]. It then
                        // takes the sign of moveDirection. For example, with |velY| 800 it is 400
                        // at once, 700 after 3 frames and 800 from frame 4 on.
                        selfLeader.velX = (Math.abs(selfLeader.velY) >> 1) + ((moveStreak * Math.abs(selfLeader.velY)) / 8);
                        int absVal;
                        if (selfLeader.velX > Math.abs(selfLeader.velY)) {
                            selfLeader.velX = absVal = Math.abs(selfLeader.velY);
                        } else if (selfLeader.velX < 0) {
                            absVal = 0;
                            selfLeader.velX = 0;
                        } else {
                            absVal = selfLeader.velX;
                        }
                        selfLeader.velX = absVal;
                        selfLeader.velX *= moveDirection;
                    }
                    selfLeader.moveAndCollide(selfLeader.stateVars[3] == 1);
                    leader.moveTo(selfLeader.x, selfLeader.y);
                    // counter accumulates the speed used on every frame the leader moves.
                    counter += enemyLimit;
                }
            }
        } else {
            Character sl = this;
            // stateVars[6] is this frame's action request and is rebuilt from input each frame. 2
            // means move, 3 fire, 4 secondary fire, 23 cycle target, 24 hold, and 8 climb.
            this.stateVars[6] = 0;
            // stateVars[4] is set from the mode at the start of each frame; the damage formula
            // reads it.
            if (sl.mode == 133) {
                sl.stateVars[4] = 1;
            } else {
                sl.stateVars[4] = 0;
            }
            if (GameScreen.screenVisible[GameScreen.currentBank] && GameScreen.paused && sl.gridCells != null && sl.gridCells[0] == 0 && sl.gridCells[4] == 0) {
                pointingAtPlayer = true;
            } else {
                pointingAtPlayer = false;
            }
            l2:
            {
                // Modes 1, 150, 152 and screen 15 ignore input and targeting, and pending keys are
                // dropped.
                if (sl.mode != 1 && sl.mode != 150 && sl.mode != 152 && GameScreen.screenId != 15) {
                    Character sl2 = sl;
                    if (autoPilot) {
                        Character sl3 = sl2;
                        Character cursorOwner = decoy;
                        int moveFlag = 1;
                        Character cursorOwner2 = cursorOwner;
                        int selectedAction = GameScreen.pointerDirection();
                        for (int i = 0; i < 8; i++) {
                            // The highest-numbered held direction key overrides the pointer
                            // direction.
                            if (GameScreen.isKeyHeld(i + 0)) {
                                selectedAction = i + 0;
                            }
                        }
                        if (selectedAction != -1) {
                            cursorOwner2.heading = selectedAction;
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
                            if (cursorOwner2 != decoy || GameScreen.distance(nx - GameScreen.playerActor.x, ny - GameScreen.playerActor.y) <= (1 * AudioEngine.toFixed(Math.abs(200)))) {
                                if (!GameScreen.isTileFree(nx, ny, GameScreen.cameraOffset)) {
                                    int max;
                                    nx = Math.min(max = Math.max(nx, (Animator.cameraX(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1)))), ((Animator.cameraX(1) + 400 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraX(1) + 400))));
                                    int max1;
                                    ny = Math.min(max1 = Math.max(ny, (Animator.cameraY(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1)))), ((Animator.cameraY(1) + 240 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Animator.cameraY(1) + 240))));
                                }
                                // If the line from the player to the new point is blocked, the
                                // decoy stops at the point GameScreen.isLineClear leaves in
                                // Actor.tmpPoint.
                                if (moveFlag != 0 && !GameScreen.isLineClear((GameScreen.playerActor.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(GameScreen.playerActor.x)), (GameScreen.playerActor.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(GameScreen.playerActor.y)), (nx < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ny)), Actor.tmpPoint, true)) {
                                    nx = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[0]));
                                    ny = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Actor.tmpPoint[1]));
                                }
                                cursorOwner2.moveTo(nx, ny);
                            }
                        }
                        sl3.stateVars[16] = sl3.heading = sl3.directionTo(decoy.x, decoy.y, true);
                        sl3.moveByOffset(0, -1);
                        decoy.place(24, -1);
                        if (!GameScreen.keyPressed(4) && !Input.wasPressed(Layout.FIRE)) {
                            if (AudioEngine.isActionDown(17) || Input.wasPressed(Layout.SECONDARY)) {
                                sl2.stateVars[6] = 4;
                            } else {
                                sl2.stateVars[6] = 0;
                            }
                        } else {
                            sl2.stateVars[6] = 3;
                        }
                    } else {
                        paused2 = false;
                        if (Input.wasPressed(Layout.SWITCH)) {
                            Actor ld = sl2;
                            int doFlag;
                            // Switching needs an unblocked switch, a mode outside the listed ones,
                            // and more than one of the six cellReady entries set.
                            if (!GameScreen.switchBlocked && (!GameScreen.isBusy() || !GameScreen.isLocked())) {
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
                                sl2.findFreeDirection();
                            }
                        }
                        if (!AudioEngine.isActionDown(17) && !Input.wasPressed(Layout.SECONDARY) || sl2.colBuf[1] <= 0) {
                            if (!GameScreen.keyPressed(4) && !Input.isDown(Layout.FIRE)) {
                                if (!AudioEngine.isActionDown(6)) {
                                    Actor ld = sl2;
                                    byte dirPick = -1;
                                    byte idx = 0;
                                    // The first key in levelCounts order that is held wins. When
                                    // stateVars[29] is set, diagonals collapse to 2 or 6 and
                                    // headings 0 and 4 are rejected.
                                    while (idx < levelCounts.length) {
                                        if (!GameScreen.isKeyHeld(levelCounts[idx])) {
                                            idx++;
                                            continue;
                                        }
                                        dirPick = (byte) levelCounts[idx];
                                        if (ld.stateVars[29] != 0) {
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
                                    // Pointer input overrides the key pick. lastAction is recorded
                                    // even when it is -1.
                                    if (Input.anyInput) {
                                        dirPick = GameScreen.pointerDirection();
                                        if (ld.stateVars[29] != 0) {
                                            if (dirPick >= 1 && dirPick <= 3) {
                                                dirPick = 2;
                                            } else if (dirPick >= 5 && dirPick <= 7) {
                                                dirPick = 6;
                                            } else {
                                                dirPick = -1;
                                            }
                                        }
                                    }
                                    ld.stateVars[7] = dirPick;
                                    if (dirPick >= 0) {
                                        ld.stateVars[6] = 2;
                                    }
                                    lastAction = dirPick;
                                } else {
                                    sl2.stateVars[6] = 23;
                                }
                            } else {
                                boolean fired = false;
                                Actor ld;
                                if (GameScreen.keyPressed(4) && targetIndex > -1 && (ld = Actor.actors[targetIndex]) != null) {
                                    switch (ld.type) {
                                        case 4 -> {
                                            fired = ((Character) ld).isFiring();
                                        }
                                        case 21 -> {
                                            fired = ((Character) ld).canAct();
                                        }
                                        default -> {
                                        }
                                    }
                                }
                                // A fire press on a type 4 or type 21 actor that accepts it is
                                // consumed as an interaction, so no fire request is raised.
                                if (fired) {
                                    AudioEngine.clearKeys();
                                } else if (sl2.gridCells != null) {
                                    sl2.stateVars[6] = 3;
                                }
                            }
                        } else {
                            sl2.stateVars[6] = 4;
                        }
                        Character sl4 = sl2;
                        sl2.dead = false;
                        Character sl5 = sl4;
                        Character target;
                        if (sl4.mode != 138 && sl5.gridCells != null && aimTo(sl5.gridCells, 0) == 0) {
                            Character partnerCand;
                            l5:
                            {
                                if ((partnerCand = sl5.partner) != null) {
                                    Actor ld = partnerCand;
                                    Character sl6 = sl5;
                                    int ok;
                                    if (ld.health <= 0 || ld.type == -1) {
                                        ok = 0;
                                    } else if ((ld.type != 18 || ld.mode != 19 && ld.mode != 17) && (ld.type != 22 || ld.mode != 19 && ld.mode != 17)) {
                                        // A kept target must be alive and not in modes 17 or 19 if
                                        // it is type 18 or 22. It must also have a clear path, be
                                        // within the range aimTo(gridCells, 5), and lie in a
                                        // walkable direction. When stateVars[8] is 1, it must not
                                        // be above the shooter.
                                        ok = GameScreen.isPathClear((sl6.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.x)), (sl6.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.y)), (ld.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ld.x)), (ld.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(ld.y)), Actor.tmpPoint)
                                                && Actor.distance(ld.x, ld.y, sl6.x, sl6.y) <= aimTo(sl6.gridCells, 5)
                                                && sl6.isWalkableAt(sl6.directionTo(ld.x, ld.y, true))
                                                && (sl6.stateVars[8] != 1 || ld.y >= sl6.y) ? 1 : 0;
                                    } else {
                                        ok = 0;
                                    }
                                    // The current target is kept without a rescan only while it is
                                    // still valid and no cycle request (stateVars[6] == 23) is
                                    // pending.
                                    if (ok != 0 && (sl5.stateVars[6] != 23 || partnerCand == null)) {
                                        break l5;
                                    }
                                }
                                if (allUnits == null) {
                                    allUnits = new Character[5];
                                }
                                targetSlot = 0;
                                Character sl6 = sl5;
                                for (int i = 0; i < 5; i++) {
                                    allUnits[i] = null;
                                }
                                // Candidates must be within 15 pixels of the 400 by 240 screen,
                                // have flag bit 2 set, have a clear path, and lie in a walkable
                                // direction closer than this range.
                                int bestLimit = aimTo(sl6.gridCells, 5);
                                for (int i = 0; i < Actor.visibleCount; i++) {
                                    Character cand;
                                    if (Actor.isActive(Actor.actors[Actor.drawList[i]])
                                            && !(cand = (Character) Actor.actors[Actor.drawList[i]]).removed
                                            && (cand.flags & 2) != 0 && cand.health > 0 && cand.screenX > -15 && cand.screenX < 415
                                            && cand.screenY > -15 && cand.screenY < 255
                                            && (!isEnemyType(cand.type) || !cand.isTargetable()) && cand != sl6
                                            && GameScreen.isPathClear((sl6.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.x)),
                                            (sl6.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.y)),
                                            (cand.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cand.x)),
                                            (cand.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(cand.y)), null)
                                            && ((cand.type == 21 && cand.canBeHit())
                                            || (cand.type == 18 && cand.mode != 19
                                            && cand.mode != 17) || (cand.type == 22
                                            && cand.mode != 19 && cand.mode != 17) || cand.type == 6)) {
                                        int candDir = sl6.directionTo(cand.x, cand.y, true);
                                        int candDist = Actor.distance(cand.x, cand.y, sl6.x, sl6.y);
                                        if (sl6.isWalkableAt(candDir) && candDist < bestLimit) {
                                            Character candidate = cand;
                                            Character shooter = sl6;
                                            // Keep the five best candidates sorted by facing, distance and priority.
                                            for (int j = 0; j < 5; j++) {
                                                if (allUnits[j] == null) {
                                                    allUnits[j] = candidate;
                                                    break;
                                                }
                                                int newDir = shooter.directionTo(candidate.x, candidate.y, true);
                                                int newDist = Actor.distance(candidate.x, candidate.y, shooter.x, shooter.y);
                                                int newPriority = shooter.targetPriority();
                                                int slotDir = shooter.directionTo(allUnits[j].x, allUnits[j].y, true);
                                                int slotDist = Actor.distance(allUnits[j].x, allUnits[j].y, shooter.x, shooter.y);
                                                int slotPriority = shooter.targetPriority();
                                                // A new candidate goes before slot j if it lies
                                                // along the shooter's heading and the slot's
                                                // candidate does not. It also goes there if both are
                                                // equal in that respect and it is closer, or if its
                                                // priority is higher. When the list is full,
                                                // inserting drops the fifth entry, and a candidate
                                                // that fits nowhere is discarded.
                                                if ((slotDir != shooter.heading && newDir == shooter.heading)
                                                        || ((slotDir != shooter.heading && newDir != shooter.heading)
                                                        || (slotDir == shooter.heading && newDir == shooter.heading)) && newDist < slotDist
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
                                if (sl5.stateVars[6] == 23 && partnerCand != null) {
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
                                int targetDist = Actor.distance(partnerCand.x, partnerCand.y, sl5.x, sl5.y);
                                Character targetChar = partnerCand;
                                Character shooterChar = sl5;
                                aggression = 1 * (AudioEngine.toFixed(Math.abs(100)));
                                int limit;
                                // Hit chance: the closer the target within the weapon range limit,
                                // the higher the score, plus a base of 35 and a random offset of
                                // up to 3. For example, with limit 200 and distance 100 the score
                                // is 50 + 35 = 85, give or take 3. The sign and the size of the
                                // offset come from two separate randomRange calls. limit must not
                                // be zero.
                                aggression = (aggression = ((limit = aimTo(shooterChar.gridCells, 5)) - targetDist) * aggression / limit + (1 * AudioEngine.toFixed(Math.abs(35))))
                                        + ((GameScreen.randomRange(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomRange(-3, 3))));
                                if (targetChar.velX != 0 || targetChar.velY != 0) {
                                    // A moving target scales the score to four fifths and adds 10.
                                    // For example, 85 becomes about 78. Modes 131 and 130 below
                                    // apply the same step again, so 78 becomes about 72.
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomRange(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomRange(-3, 3))));
                                }
                                if (shooterChar.mode == 131) {
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomRange(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomRange(-3, 3))));
                                } else if (shooterChar.mode == 130) {
                                    aggression = (aggression = ((aggression << 2) / 5) + (1 * AudioEngine.toFixed(Math.abs(10))))
                                            + ((GameScreen.randomRange(-3, 3) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(GameScreen.randomRange(-3, 3))));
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
                            paused2 = false;
                            sl4.dead = sl4.enterState(200);
                        } else if (chosen != null) {
                            if (chosen != sl4.partner) {
                                Actor ld = chosen;
                                int[] box = Actor.tmpRect;
                                Actor targetActor = ld;
                                if (ld.type == 6 || targetActor.type == 18 || targetActor.type == 22) {
                                    targetActor.fillBounds(box);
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
                            if (sl4.mode == 131) {
                                int dist4 = aimTo(sl4.gridCells, 5);
                                // After a hit (mode 131) the shot lands off target, toward the
                                // shooter. The offset is scaled by stateVars[21], which counts 5
                                // down to 0. At count 5 and full range distance, the offset is
                                // 1536.
                                offsetX = (sl4.stateVars[21] * ((1536 * (sl4.x - chosen.x)) / dist4)) / 5;
                                offsetY = (sl4.stateVars[21] * ((1536 * (sl4.y - chosen.y)) / dist4)) / 5;
                                if (sl4.stateVars[21] > 0) {
                                    sl4.stateVars[21]--;
                                }
                            } else {
                                offsetX = 0;
                                offsetY = 0;
                            }
                            // paused2 reports whether the aim point's tile is free, but is always
                            // false when gridCells[4] is 1.
                            paused2 = GameScreen.isTileFree(decoy.x, decoy.y, GameScreen.cameraOffset);
                            if (sl4.gridCells[4] == 1) {
                                paused2 = false;
                            }
                        }
                        // partner is overwritten every frame, with null when nothing qualifies.
                        sl4.partner = chosen;
                    }
                    Character sl7 = sl;
                    if (sl.health <= 0) {
                        sl7.actionPending = true;
                    }
                    int ok2;
                    if (sl7.actionPending) {
                        ScreenEffects.flash();
                        sl7.actionPending = false;
                        if (sl7.health <= 0) {
                            sl7.setNextState(1);
                            ok2 = 0;
                        } else {
                            // lastHp is raised to at least health plus an eighth of maxHp. For
                            // example, with maxHp 80, health 50 and lastHp 55, it becomes 60.
                            int regen = sl7.maxHp / 8;
                            if (lastHp - sl7.health < regen) {
                                lastHp = sl7.health + regen;
                            }
                            if (sl7.mode != 131 && sl7.mode != 151 && (sl7.mode2 != 1 || sl7.stateVars[32] >= 200)
                                    && sl7.stateVars[10] == 0 && sl7.stateVars[8] == 0 && !GameScreen.deathRequested) {
                                sl7.setNextState(131);
                            }
                            ok2 = 0;
                        }
                    } else {
                        lastHp = sl7.health;
                        ok2 = 1;
                    }
                    // On a hit or death frame the mode switch, the stateVars[11] counter and the
                    // animation step are all skipped.
                    if (ok2 == 0) {
                        break l2;
                    }
                    if (sl2.gridCells != null) {
                        // Reload runs once the loaded count is at or below half the weapon
                        // capacity and stateVars[11] has reached the delay. Weapon 5 uses
                        // attackDelayBig.
                        int limitIdx = sl2.gridCells[0] == 5 ? attackDelayBig : attackDelay;
                        int[] grid;
                        if (((grid = sl2.gridCells)[1] <= weaponStat(grid[0], 3) / 2 ? 1 : 0) != 0 && sl2.stateVars[11] >= limitIdx) {
                            updateStats(sl2.gridCells);
                            sl2.stateVars[11] = 0;
                        }
                    }
                    Character sl8 = sl2;
                    if (sl2.gridCells != null) {
                        if (isValidGrid(sl8.gridCells)) {
                            updatePiece(sl8.aimPiece, false);
                        } else {
                            if (sl8.gridCells[0] > 0) {
                                sl8.tickWeapon(5);
                            }
                            if (isNotReady(sl8.gridCells)) {
                                if (sl8.gridCells[1] != sl8.gridCells[2]) {
                                    GameScreen.playSound(19);
                                }
                            }
                        }
                    }
                } else {
                    AudioEngine.clearKeys();
                }
                Character sl9 = sl;
                switch (sl.mode) {
                    case 1: {
                        Actor ld = sl9;
                        sl9.stateVars[6] = 0;
                        if (!ld.animator.applyFlags() && !GameScreen.deathRequested) {
                            break;
                        }
                        allUnits = null;
                        GameScreen.finishStage();
                        break;
                    }
                    case 129:
                        sl9.updateTurning();
                        break;
                    case 130: {
                        Character sl3 = sl9;
                        if (sl9.isIdle()) {
                            int savedState = sl3.stateVars[6];
                            sl3.stop();
                            // A fire request held through the end of the animation is kept;
                            // otherwise the unit holds with 24.
                            sl3.stateVars[6] = savedState == 3 ? 3 : 24;
                        } else {
                            sl3.stateVars[6] = 0;
                            Character targetB = sl3.partner;
                            Character sl4 = sl3;
                            sl3.stateVars[15] = 0;
                            if (targetB == null) {
                                // With no partner the shot goes at the decoy cursor.
                                targetB = decoy;
                            }
                            int homeVal = weaponStat(sl4.gridCells[0], 2);
                            int fireFlag = 0;
                            if (sl4.isFireFrame() && canFireAt(sl4.gridCells)) {
                                int sound = 20;
                                // Sound 20 is used when stateVars[8] is 1. Otherwise weapons 1 and
                                // 5 use 18 and all others use 17.
                                if (sl4.stateVars[8] != 1) {
                                    if (sl4.gridCells[0] != 1 && sl4.gridCells[0] != 5) {
                                        sound = 17;
                                    } else {
                                        sound = 18;
                                    }
                                }
                                GameScreen.playSound(sound);
                                int[] is;
                                (is = sl4.weaponData(sl4.gridCells[0]))[7] = sl4.gridCells[2];
                                if (sl4.gridCells[0] == 5) {
                                    GameScreen.shakeScreen(4, 3);
                                } else {
                                    GameScreen.shakeScreen(1, 1);
                                }
                                if (targetB.type == 21 || targetB.type == 18 || targetB.type == 22 || targetB.type == 6) {
                                    updateState(sl4);
                                    int baseAggression = aggression;
                                    // The score is scaled again by the target's getMaxSpeed() as a
                                    // percentage and clamped to 0..100. The multiplier is 120
                                    // instead of 100 only while stateVars[4] is 1.
                                    if ((aggression = (aggression = (baseAggression * (sl4.stateVars[4] == 1 ? 120 : 100) / 100) * targetB.getMaxSpeed() / 100)) < 0) {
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
                                    if (Math.abs(sl4.heading - targetB.heading) > 1 && Math.abs(sl4.heading - targetB.heading) != 7) {
                                        if (Math.abs(((targetB.heading + 4) % 8) - sl4.heading) > 1 && Math.abs((targetB.heading + 4) % 8 - sl4.heading) != 7) {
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
                                    if (sl4.gridCells[0] == 5) {
                                        homeVal = 99999;
                                        aggression = 100;
                                        fireFlag = 0;
                                        sl4.stateVars[15] = 1;
                                    } else {
                                        Actor ld = targetB;
                                        // Targets other than type 6 in modes 1, 6 or 3 roll for a
                                        // hit 99 times in 100: a hit needs a roll not above the
                                        // score and nonzero damage. Otherwise, or when random
                                        // returns 99 or more, the shot does 99999 damage and is
                                        // flagged as kind 2.
                                        if ((targetB.type != 6 || (ld.mode != 1 && ld.mode != 6 && ld.mode != 3)) && AudioEngine.random(0, 100) < 99) {
                                            if (AudioEngine.random(0, 100) > aggression || homeVal == 0) {
                                                sl4.stateVars[15] = 0;
                                                homeVal = 0;
                                            } else {
                                                sl4.stateVars[15] = 1;
                                            }
                                        } else {
                                            homeVal = 99999;
                                            aggression = 100;
                                            fireFlag = 1;
                                            sl4.stateVars[15] = 1;
                                        }
                                    }
                                    int shotType = sl4.stateVars[15] == 1 ? 2 : 0;
                                    if (sl4.gridCells[0] != 5) {
                                        Actor.spawnShot(sl4, decoy, decoy.x + offsetX, decoy.y + offsetY, shotType);
                                    }
                                    sl4.stateVars[17] = 1;
                                } else if (targetB.type == 0) {
                                    homeVal = 0;
                                    if (sl4.gridCells[0] != 0) {
                                        Character c5 = targetB;
                                        sl4.strike(c5, -1);
                                    }
                                    sl4.stateVars[17] = 1;
                                }
                                if (sl4.gridCells[0] == 5) {
                                    Character mainTarget = targetB;
                                    if (targetB != null && mainTarget.type != 0) {
                                        // Weapon 5 also hits every other on-screen qualifying
                                        // actor near the player. The actor must lie within 10
                                        // degrees of the player-to-target direction, and the abs
                                        // >= fullCircle - 10 test covers the wrap at 0 degrees.
                                        for (int i = 0; i < Actor.visibleCount; i++) {
                                            Character other;
                                            int abs;
                                            if (Actor.isActive(Actor.actors[Actor.drawList[i]])
                                                    && Actor.isOnScreen(Actor.actors[Actor.drawList[i]], 0, 0)
                                                    && (other = (Character) Actor.actors[Actor.drawList[i]]) != mainTarget
                                                    && (isEnemyType(other.type) || other.type == 21 && other.stateVars[3] == 5
                                                    || other.type == 8 || other.type == 27)
                                                    && GameScreen.distance(other.x - GameScreen.playerActor.x, other.y - GameScreen.playerActor.y) < weaponStat(5, 5)
                                                    && ((abs = Math.abs(AudioEngine.angleTo(mainTarget.x - GameScreen.playerActor.x, mainTarget.y - GameScreen.playerActor.y)
                                                    - AudioEngine.angleTo(other.x - GameScreen.playerActor.x, other.y - GameScreen.playerActor.y))) <= 10
                                                    || abs >= AudioEngine.fullCircle - 10)) {
                                                other.takeHit(GameScreen.playerActor, weaponStat(5, 2), 1);
                                            }
                                        }
                                        mainTarget.takeHit(GameScreen.playerActor, weaponStat(5, 2), 13);
                                    }
                                } else {
                                    Character c5 = targetB;
                                    Character c6;
                                    // A type 6 target in mode 14 passes the hit to its companion,
                                    // unless that companion is type 9.
                                    if ((c6 = (targetB.type == 6 && c5.mode == 14) ? c5.companion : null) != null && c6.type != 9) {
                                        c6.takeHit(sl4, homeVal, 1);
                                    } else if (targetB.type == 21) {
                                        if (targetB.canBeHit()) {
                                            targetB.takeHit(sl4, homeVal, 1);
                                        }
                                    } else if (homeVal > 0
                                            && ((targetB.type != 18 && targetB.type != 22 && targetB.type != 6)
                                            || (targetB.mode != 17 && targetB.mode != 19 && targetB.mode != 7 && targetB.mode != 6))) {
                                        targetB.takeHit(sl4, homeVal, fireFlag != 0 ? 2 : 1);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 131: {
                        Character sl5 = sl9;
                        sl9.stateVars[6] = 24;
                        if (sl5.stateVars[21] == 0) {
                            // The countdown that scales the offset in mode 131 starts at 5 and is
                            // cleared when the hurt animation ends.
                            sl5.stateVars[21] = 5;
                        }
                        if (sl5.animator.applyFlags()) {
                            sl5.stateVars[21] = 0;
                            sl5.stop();
                        } else {
                            sl5.updateHurt();
                        }
                        break;
                    }
                    case 133:
                    case 134: {
                        Character sl6 = sl9;
                        int keyFlag;
                        if (!GameScreen.keyPressed(3) && !GameScreen.keyPressed(2) && !GameScreen.keyPressed(0) && !GameScreen.keyPressed(1) && !Input.isDown(Layout.FIRE) && !GameScreen.keyPressed(4)) {
                            keyFlag = 0;
                        } else {
                            keyFlag = 1;
                        }
                        if (keyFlag == 0) {
                            sl6.stop();
                        } else if (sl6.stateVars[6] == 2) {
                            sl6.heading = sl6.stateVars[7];
                            if (sl6.tryStartMove()) {
                                sl6.setNextState(138);
                            } else if (GameScreen.hasTileFlag(((sl6.x < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.x))) >> 4,
                                    ((sl6.y < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(sl6.y))) >> 4, 64)
                                    && isOpposite(sl6.stateVars[18], sl6.stateVars[7])) {
                                if (sl6.tryClimb(false)) {
                                    sl6.stateVars[6] = 8;
                                } else {
                                    sl6.startAnimation(97, -1);
                                    sl6.setSpeed(bossPhaseTimer);
                                }
                            } else if (sl6.stateVars[18] != sl6.stateVars[7]) {
                                sl6.setNextState(129);
                            }
                        }
                        break;
                    }
                    case 138:
                        sl9.updateWalking();
                        break;
                    case 139: {
                        Character sl10 = sl9;
                        if (sl9.animator.applyFlags()) {
                            sl10.stop();
                        } else {
                            if (sl10.isFireFrame()) {
                                // Every fire frame of the animation deals 99999 in radius 10.
                                blast(sl10, 99999, 10);
                            }
                            sl10.stateVars[6] = 24;
                        }
                        break;
                    }
                    case 145:
                        sl9.updateClimbing();
                        break;
                    case 147:
                        sl9.updateOpening();
                        break;
                    case 148:
                        sl9.updateCarrying();
                        break;
                    case 150:
                        if (sl9.hasReachedTarget()) {
                            sl9.stateVars[3] = 1;
                            sl9.stop();
                        }
                        break;
                    case 151:
                        sl9.updateFalling();
                        break;
                    case 152: {
                        Character sl11 = sl9;
                        if (sl9.isIdle()) {
                            sl11.stop();
                        } else {
                            Character sl12 = sl11;
                            // Secondary fire uses colBuf in place of gridCells and fires from the
                            // top of the bounds toward the decoy.
                            if (sl11.isFireFrame() && canFireAt(sl12.colBuf)) {
                                int[] is;
                                (is = sl12.weaponData(sl12.colBuf[0]))[7] = sl12.colBuf[2];
                                sl12.fireProjectile(sl12.x, sl12.bounds[1], decoy.x, decoy.y, sl12.heading);
                            }
                            sl11.stateVars[6] = 0;
                        }
                        break;
                    }
                    case 153:
                        sl9.updateLanding();
                        break;
                    default:
                        break;
                }
                sl.stateVars[11]++;
                if (sl.animator.applyFlags() || !sl.hasAnimation()) {
                    sl.nextAnimation();
                }
            }
            // The decoy cursor and movement update even on frames that left the block early.
            decoy.updateCursor();
            moveAndCollide(this.stateVars[3] == 1);
            if (pointingAtPlayer) {
                // The aim point is radius units along the heading. For example, with heading 1 and
                // radius 1000 it lies 707 units off on each axis.
                aimX = super.x + (directions[super.heading][0] * radius / 256);
                aimY = super.y + (directions[super.heading][1] * radius / 256);
            }
            // stateVars[41] and stateVars[42] still hold the previous update's position, so the
            // tile lookup uses where the unit stood before this move. Actor.actorAt must return an
            // actor here.
            if (isOnNewTile()) {
                Actor ld;
                (ld = Actor.actorAt(tileIndex(((this.stateVars[41] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.stateVars[41]))), ((this.stateVars[42] < 0 ? -1 : 1) * AudioEngine.fromFixed(Math.abs(this.stateVars[42]))), super.heading))).trigger();
            }
        }
        updateEffects();
        int[] stateArr = this.stateVars;
        int newVal;
        // stateVars[10] counts down by 1 per frame and never stays negative.
        if (this.stateVars[10] > 0) {
            int[] stateArr1 = this.stateVars;
            stateArr1[10] = newVal = stateArr1[10] - 1;
        } else {
            newVal = 0;
        }
        stateArr[10] = newVal;
        // Save the position for the next frame's tile check.
        this.stateVars[41] = super.x;
        this.stateVars[42] = super.y;
    }
}
