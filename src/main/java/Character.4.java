/**
 * Actor subclass holding per-unit AI state, plus static state shared by all units: cooldown,
 * ambushing, activeInstance and goalPath.
 */
final class Character extends Actor {
    private static boolean paused3;
    private int flags2;
    public static boolean debugMode = false;
    public static boolean paused2 = false;
    private int deltaX;
    private int deltaY;
    private int fireCooldown;
    private int reloadTimer;
    int speed;
    private int aimSpeed;
    private int ammo;
    private byte direction;
    private boolean onGround = true;
    boolean firing;
    private int aimStateMode;
    private static boolean openMenu;
    /**
     * Eight vectors 45 degrees apart, starting at (0, -256). The diagonal 181 is 256 / sqrt 2
     * rounded, so every entry has close to the same length.
     */
    public static final int[][] directions = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0},
            {-181, -181}};
    public static final int[] directionDeltas;
    private static byte[] tileData;
    private int lastInputDir = -1;
    private static boolean initialized;
    static Character leader;
    public static boolean paused;
    private boolean usingCheat = false;
    public int[] gridCells;
    public int[] colBuf;
    Actor homeBase;
    private static Animator aimSprite2;
    private static Character[] allUnits;
    private static boolean dead2;
    private static byte[] keyBuffer;
    private static short[] animFrames2;
    private static int[] scratch;
    private int[] pathA = null;
    private int[] pathB = null;
    private int[] homePoint = null;
    private boolean attacking;
    private Character aimPiece;
    private Animator aimPath;
    private int aimMode;
    /**
     * Four slots. cycleIndex reads from this array in mode 3, so it must stay within 0..3.
     */
    private short[] actionQueue = new short[4];
    private int cycleIndex = 0;
    private int frameIndex = 0;
    private int lastTick = 0;
    private int chaseTimer = 0;
    private Character animPiece = null;
    private int dropDelay = 0;
    private int lastMoveTime = 0;
    private static boolean debug;
    private int blockedCount = 0;
    /**
     * Shared by every unit. It is set to 100 when a unit finishes mode 5 or turns toward goalPath,
     * and several mode switches require it above 50.
     */
    private static int cooldown;
    private boolean facing = false;
    private Character guardTarget = null;
    public Character target = null;
    private Character attackTarget = null;
    private Character companion = null;
    private int rallyTicks = 0;
    private int aggression3;
    private int[] cachedPath = null;
    private int[] buffs = null;
    private static Character commander;
    private int lastDir = -1;
    private int lastRetargetTime = 0;
    public int[] aimTarget = null;
    /**
     * Shared latch for the target broadcast in type 6. While it is true, no other unit broadcasts.
     */
    private static boolean ambushing;
    private int hitCount;
    private boolean ambushing2 = false;
    private int aimState = -1;
    private static int minSpeed;
    private static int angleSeed;
    private int[] altPath = null;
    public int[] chaseStep = null;
    private int[] lastTargetPos = null;
    static byte[] blockMap;
    static int delayTimer;
    static String displayText;
    /**
     * When this is another unit and goalPath is set, nearby type 18 and 22 units converge on
     * goalPath.
     */
    private static Character activeInstance;
    private static int[] goalPath;
    private static int aggression2;
    static int difficulty;
    static int bonusTimer;
    static int countY;
    static int countZ;
    private static boolean aggro;
    static boolean clockRunning;
    static boolean targeting;
    private int thinkTimer;
    public static int attackMode;
    public static int lastMapY;
    public static boolean bossSpawned;
    private Actor[] neighbors;
    public static final int IDLE_FRAME;

    // Per-frame AI update for unit types 6, 18 and 22.
    private void updateState2() {
        // cooldown is static and shared by every Character. While it is zero or below, each unit
        // drops facing at the start of its update and, unless it still has an attackTarget,
        // forgets its target.
        if (cooldown <= 0) {
            facing = false;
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
                    if (firing) {
                        Character ch1 = self;
                        if (self.companion != null) {
                            ch1.rallyTicks++;
                        }
                        if (((Actor) ch1).range > 0) {
                            if (((Actor) ch1).mode != 15) {
                                ch1.clearAccumulators();
                                ch1.setMode(5);
                                ch1.dropDelay = ch1.sumLevelValues(ch1.animator.getFrame());
                            }
                        } else {
                            ch1.clearAccumulators();
                            switch (ch1.aimStateMode) {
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
                            ch1.dropDelay = ch1.sumLevelValues(ch1.animator.getFrame());
                        }
                        self.firing = false;
                        return;
                    }
                    // Only active type 6 units run the state machine. Inactive ones leave
                    // thinkTimer unchanged too.
                    if (self.active) {
                        Character ch1 = self;
                        switch (((Actor) self).mode) {
                            case 1:
                                {
                                    Character ch2 = ch1;
                                    // When targeting, the checks run in order: frozen gives mode
                                    // 16, hasTarget gives 14, reachable gives 22. If none applies,
                                    // control falls through to the near-target attack and
                                    // updateAnimation.
                                    if (ch1.isTargeting()) {
                                        ch2.target = ch2.attackTarget;
                                        int flag = 1;
                                        if (ch2.isFrozen()) {
                                            ch2.setMode(16);
                                        } else if (ch2.hasTarget()) {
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
                                                if (ch2.isTargeting()) {
                                                    ch2.target = ch2.attackTarget;
                                                    Character ch3 = ch2;
                                                    // While the aim piece is active and its path is
                                                    // neither in state 3 nor finished, this unit only
                                                    // stamps blockedCount with the current tick and
                                                    // waits.
                                                    if (ch2.aimPiece != null && ch3.aimPiece.active && ch3.aimPath.getState() != 3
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
                                                    if (isActive(ch3.target) && !ambushing) {
                                                        ambushing = true;
                                                        for (int idx = 0; idx < Actor.visibleCount; idx++) {
                                                            Character ch5;
                                                            if (Actor.collectBounds(Actor.actors[Actor.setup[idx]])
                                                                    && (ch5 = (Character) Actor.actors[Actor.setup[idx]]) != null
                                                                    && ch5 != ch4 && ch5.active && ch5.target != ch4.target
                                                                    && ch4.isPieceType(((Actor) ch5).type) && ch4.isOwnOrAlive()) {
                                                                // Flags are checked in the order 2, 1, 16, so a unit
                                                                // with flag 2 always takes the mode 12 path. It is
                                                                // sent to this unit's position, not to the target.
                                                                if (ch5.hasFlag(2)) {
                                                                    ch5.aimTarget = new int[]{((Actor) ch4).x, ((Actor) ch4).y};
                                                                    ch5.setMode(12);
                                                                } else if (ch5.hasFlag(1)) {
                                                                    ch5.target = ch4.target;
                                                                    ch5.setMode(isActive(ch5.target) ? 11 : 4);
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
                                                            if (GameScreen.timerElapsed(ch3.lastMoveTime, 60)) {
                                                                ch3.setFrameIndex(3);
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
                                                            } else if (ch3.hasTarget()) {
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
                                                        if (!ch3.checkInput(20) || ch5.isDone()) {
                                                            if (!ch5.checkInput(81)) {
                                                                ((Actor) ch5).extra = (byte) GameScreen.directionTo(((Actor) ch5.target).x,
                                                                        ((Actor) ch5.target).y, ((Actor) ch5).x, ((Actor) ch5).y);
                                                                ch5.moveByOffset(81, 1);
                                                                ch5.lastInputDir = -1;
                                                            } else if (ch5.refreshTargetTimer()) {
                                                                bossPriority(ch5);
                                                                if (AudioEngine.intersects(ch5.getOwnBounds(), ch5.target.getBounds())) {
                                                                    ch5.target.handleHit(ch5, 20, 0);
                                                                }
                                                            } else if (ch5.isDone()) {
                                                                ch5.setAttackStage(3);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Not targeting. Any stateVars[8] below 10000 other
                                                // than -1, negatives included, sends the unit back
                                                // to mode 1.
                                                Character ch3 = ch2;
                                                if (ch2.stateVars[8] != -1 && ch3.stateVars[8] < 10000) {
                                                    ch3.setMode(1);
                                                    break;
                                                }
                                                if (isActive(ch3.target)) {
                                                    ((Actor) ch3).extra = (byte) GameScreen.directionToVec(new int[]{((Actor) ch3.target).x,
                                                            ((Actor) ch3.target).y}, new int[]{((Actor) ch3).x, ((Actor) ch3).y});
                                                }
                                                // Flag 1 goes to mode 11 when the target is gone and
                                                // mode 4 when it is still active, but only while the
                                                // shared cooldown is above 50. Flag 2, then
                                                // hasTarget, store the current position in aimTarget
                                                // for mode 12. Otherwise the unit goes to mode 10
                                                // with a 100-tick chase timer.
                                                if (ch3.hasFlag(1) && cooldown > 50) {
                                                    ch3.setMode(!isActive(ch3.target) ? 11 : 4);
                                                    break;
                                                }
                                                if (ch3.hasFlag(2)) {
                                                    // Reuses an existing aimTarget array. The hasTarget
                                                    // branch below always allocates a new one.
                                                    if (ch3.aimTarget == null) {
                                                        ch3.aimTarget = new int[]{((Actor) ch3).x, ((Actor) ch3).y};
                                                    } else {
                                                        ch3.aimTarget[0] = ((Actor) ch3).x;
                                                        ch3.aimTarget[1] = ((Actor) ch3).y;
                                                    }
                                                    ch3.setMode(12);
                                                    break;
                                                }
                                                if (ch3.hasTarget()) {
                                                    ch3.aimTarget = new int[]{((Actor) ch3).x, ((Actor) ch3).y};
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
                                                if (ch2.checkInput(20) && !ch3.isDone()) {
                                                    break;
                                                }
                                                if (!ch3.isTargeting()) {
                                                    if (isActive(ch3.target)) {
                                                        ((Actor) ch3).extra = (byte) GameScreen.directionTo(((Actor) ch3.target).x, ((Actor) ch3.target).y,
                                                                ((Actor) ch3).x, ((Actor) ch3).y);
                                                    }
                                                    if (ch3.hasFlag(1) && cooldown > 50) {
                                                        ch3.setMode(!isActive(ch3.target) ? 11 : 4);
                                                        break;
                                                    }
                                                    if (ch3.hasFlag(2)) {
                                                        // aimTarget is allocated if missing and then
                                                        // overwritten, so it ends up holding the current
                                                        // position either way.
                                                        if (ch3.aimTarget == null) {
                                                            ch3.aimTarget = new int[]{((Actor) ch3).x, ((Actor) ch3).y};
                                                        }
                                                        ch3.aimTarget[0] = ((Actor) ch3).x;
                                                        ch3.aimTarget[1] = ((Actor) ch3).y;
                                                        ch3.setMode(12);
                                                        break;
                                                    }
                                                    if (ch3.hasTarget()) {
                                                        ch3.aimTarget = new int[]{((Actor) ch3).x, ((Actor) ch3).y};
                                                        ch3.setMode(12);
                                                        break;
                                                    }
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 100;
                                                    break;
                                                }
                                                ch3.target = ch3.attackTarget;
                                                ((Actor) ch3).extra = (byte) GameScreen.directionTo(((Actor) ch3.target).x, ((Actor) ch3.target).y,
                                                        ((Actor) ch3).x, ((Actor) ch3).y);
                                                ch3.moveByOffset(40, 1);
                                                if (GameScreen.timerElapsed(ch3.lastRetargetTime, 24)) {
                                                    if (ch3.hasTarget()) {
                                                        ch3.setMode(14);
                                                    } else {
                                                        ch3.setAttackStage(0);
                                                    }
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                Character ch3 = ch2;
                                                if (ch2.isTargeting()) {
                                                    ch3.target = ch3.attackTarget;
                                                    ch3.updateCombat();
                                                }
                                                // pathA and pathB are compared by reference. A pathA
                                                // that differs from pathB, with 16 ticks passed
                                                // since lastRetargetTime and the current action
                                                // done, sends the unit back to mode 1.
                                                if (ch3.pathA != ch3.pathB && ch3.pathA != null && GameScreen.timerElapsed(ch3.lastRetargetTime, 16) && ch3.isDone()) {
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
                                                    int shotY = GameScreen.randomRange(-20480, 0) + getStat(shotX, 5);
                                                    int player = offsetX(((Actor) ch4).x, ((Actor) ch4).extra, shotY);
                                                    int roll = offsetXReverse(((Actor) ch4).y, ((Actor) ch4).extra, shotY);
                                                    // The line test takes sinOf-mapped coordinates with
                                                    // signs restored. If the line is blocked, the shot
                                                    // aims at the blocking point in tmpPoint, mapped
                                                    // back with cosOf, instead of the full distance.
                                                    if (!GameScreen.isLineFree((((Actor) ch4).x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).x)),
                                                            (((Actor) ch4).y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).y)),
                                                            (player < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(player)),
                                                            (roll < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(roll)), 17, Actor.tmpPoint)) {
                                                        player = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.cosOf(Math.abs(Actor.tmpPoint[0]));
                                                        roll = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.cosOf(Math.abs(Actor.tmpPoint[1]));
                                                    }
                                                    // Units with flag 8 still call bossPriority and play
                                                    // the sound but launch no shot.
                                                    if (!ch4.hasFlag(8)) {
                                                        Actor.launchShot(ch4, null, player, roll, 5);
                                                    }
                                                    bossPriority(ch4);
                                                    GameScreen.playSfx(20);
                                                }
                                                // With flag 16, once 100 ticks have passed since
                                                // aggression3, the unit goes to mode 10 with
                                                // chaseTimer 1, far shorter than the 100 used
                                                // elsewhere.
                                                if (ch3.hasFlag(16) && GameScreen.timerElapsed(ch3.aggression3, 100)) {
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 1;
                                                }
                                                break;
                                            }
                                        case 5:
                                            {
                                                Character ch3 = ch2;
                                                if (ch2.checkInput(20) && !ch3.isDone()) {
                                                    break;
                                                }
                                                ch3.moveByOffset(40, 1);
                                                if (!ch3.isTargeting()) {
                                                    ch3.setMode(10);
                                                    ch3.chaseTimer = 100;
                                                    break;
                                                }
                                                ch3.target = ch3.attackTarget;
                                                ((Actor) ch3).extra = (byte) GameScreen.directionTo(((Actor) ch3.attackTarget).x, ((Actor) ch3.attackTarget).y, ((Actor) ch3).x,
                                                        ((Actor) ch3).y);
                                                // pathA is indexed without a check, so it is
                                                // expected to be set whenever aimMode 5 gets this
                                                // far.
                                                if (ch3.pathA[3] == 1) {
                                                    ch3.updateDefend();
                                                    break;
                                                }
                                                if (ch3.hasTarget()) {
                                                    ch3.aimTarget = new int[]{((Actor) ch3).x, ((Actor) ch3).y};
                                                    ch3.setMode(12);
                                                    break;
                                                }
                                                if (ch3.hasFlag(1)) {
                                                    ch3.setMode(!isActive(ch3.target) ? 11 : 4);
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
                                    if (!isActive(ch1.target)) {
                                        ch2.setMode(10);
                                        break;
                                    }
                                    int[] vec = {((Actor) ch2.target).x, ((Actor) ch2.target).y};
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
                                    if ((len = GameScreen.vecLength(GameScreen.dotProduct(vec, GameScreen.makeVec(ch2.cachedPath[5], ch2.cachedPath[6])))) > 45056 && cooldown > 50) {
                                        Character ch3 = ch2;
                                        Actor tgt = ch2.target;
                                        Actor.tmpPoint[0] = tgt.x;
                                        Actor.tmpPoint[1] = tgt.y;
                                        // Success keeps mode 4 by writing the field directly
                                        // rather than through setMode, and restarts offset 25.
                                        if (ch3.moveAndCollide(Actor.tmpPoint)) {
                                            ((Actor) ch3).mode = 4;
                                            ch3.moveByOffset(25, -1);
                                            break;
                                        }
                                        if (tgt == null) {
                                            ch3.setMode(11);
                                        }
                                        break;
                                    }
                                    int[] vec1 = GameScreen.newVec();
                                    // A moveByPath result of 1 ends the walk. Any other result
                                    // continues only if a path exists or lastDir is nonzero, and
                                    // otherwise the unit goes to mode 11. Offset 25 is restarted
                                    // again once the current one is done.
                                    if (moveByPath(ch2.buffs, 768, ch2.cachedPath, vec1) != 1 && (ch2.buffs != null || ch2.lastDir != 0)) {
                                        ((Actor) ch2).extra = (byte) GameScreen.angleDiff(GameScreen.dotProduct(vec1, new int[]{((Actor) ch2).x, ((Actor) ch2).y}));
                                        ch2.moveByOffset(25, -1);
                                        ch2.moveTo(vec1[0], vec1[1]);
                                        if (ch2.isDone()) {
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
                                    if (ch1.isDone()) {
                                        ch2.clearAccumulators();
                                        Character ch3 = ch2;
                                        // Finishing mode 5 raises the shared cooldown to 100 for
                                        // every unit. The unit turns toward commander if set,
                                        // otherwise toward an active target, and then enters mode
                                        // 10.
                                        cooldown = 100;
                                        if (commander != null) {
                                            ((Actor) ch3).extra = (byte) GameScreen.directionToVec(new int[]{((Actor) commander).x, ((Actor) commander).y},
                                                    new int[]{((Actor) ch3).x, ((Actor) ch3).y});
                                        } else if (isActive(ch3.target)) {
                                            ((Actor) ch3).extra = (byte) GameScreen.directionToVec(new int[]{((Actor) ch3.target).x, ((Actor) ch3.target).y},
                                                    new int[]{((Actor) ch3).x, ((Actor) ch3).y});
                                        }
                                        ch3.setMode(10);
                                        ch3.moveByOffset(0, -1);
                                        break;
                                    }
                                    ch2.updateMove();
                                    break;
                                }
                            case 6:
                                {
                                    Character ch2 = ch1;
                                    if (ch1.isNearTarget() && ch2.tryAttackTarget()) {
                                        break;
                                    }
                                    ch2.setFrameIndex(2);
                                    ch2.updateAnimation();
                                    break;
                                }
                            case 7:
                                {
                                    Character ch2 = ch1;
                                    if (!GameScreen.isBossWorld()) {
                                        if (ch2.isDone()) {
                                            ch2.clearAccumulators();
                                            ch2.direction |= 0x10;
                                            // stateVars[7] makes the spawn run once per unit, and
                                            // it is skipped while the player sprite is in mode
                                            // 138. Bit 0x10 is set on direction whenever the
                                            // action is done.
                                            if (ch2.stateVars[7] == 0 && ((Actor) GameScreen.playerSprite).mode != 138) {
                                                ch2.stateVars[7] = 1;
                                                Character ch3 = ch2;
                                                GameScreen.randomRange(1, 100);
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
                                        ch2.updateMove();
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    Character ch2 = ch1;
                                    if (ch1.isTargeting()) {
                                        ch2.target = ch2.attackTarget;
                                        int flag = 1;
                                        if (ch2.isFrozen()) {
                                            ch2.setMode(16);
                                        } else if (ch2.hasTarget() && (ch2.companion == null || ch2.companion != null && ch2.rallyTicks <= 0)) {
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
                                    if (GameScreen.timerElapsed(ch2.lastTick, wait)) {
                                        ch2.setMode(11);
                                    }
                                    break;
                                }
                            case 11:
                                ch1.updateApproach();
                                break;
                            case 12:
                            case 13:
                                ch1.updateFollow();
                                break;
                            case 14:
                                ch1.updateChase();
                                break;
                            case 15:
                                ch1.updateIdle();
                                break;
                            case 16:
                                ch1.updateDefend2();
                                break;
                            case 22:
                                ch1.updateSearch2();
                                break;
                            default:
                                break;
                        }
                        if (ch1.hasStateFlag(131072)) {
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
                            ((((Actor) self).y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) self).y)) >> 4) * Animator.frameStep(2)
                            + ((((Actor) self).x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) self).x)) >> 4), 1);
                    outer: {
                        if (self.firing) {
                            Character ch1 = self;
                            // Type 22 has its range zeroed when firing, so it always takes the
                            // frame 7 branch.
                            if (((Actor) self).type == 22) {
                                ((Actor) ch1).range = 0;
                            }
                            if (((Actor) ch1).range > 0) {
                                if (((Actor) ch1).mode != 15) {
                                    // Modes 17 and 6 use frame 18. Mode 15 keeps its frame
                                    // untouched.
                                    if (((Actor) ch1).mode != 17 && ((Actor) ch1).mode != 6) {
                                        ch1.setFrame(5);
                                    } else {
                                        ch1.setFrame(18);
                                    }
                                    ch1.dropDelay = ch1.sumLevelValues(ch1.animator.getFrame());
                                }
                            } else {
                                ch1.setFrame(7);
                                ch1.dropDelay = ch1.sumLevelValues(ch1.animator.getFrame());
                            }
                            self.firing = false;
                        } else {
                            Character ch1 = self;
                            Character ch2 = self;
                            // Frame 16 only when isBlocked holds and the mode is none of 0, 2, 5,
                            // 6, 7, 17, 19 or 21.
                            if ((((Actor) self).mode != 6 && ((Actor) ch2).mode != 19 && ((Actor) ch2).mode != 7 && ((Actor) ch2).mode != 21
                                    && ((Actor) ch2).mode != 5 && ((Actor) ch2).mode != 17 && ((Actor) ch2).mode != 2 && ((Actor) ch2).mode != 0
                                    && ch2.isBlocked() ? 1 : 0) != 0) {
                                ch1.setFrame(16);
                            } else {
                                if (((Actor) ch1).mode == 1 || ((Actor) ch1).mode == 3 || ((Actor) ch1).mode == 11) {
                                    Actor act;
                                    // stateVars[13] is the id given to Actor.getById. A linked
                                    // actor whose range is 0 switches this unit to frame 23.
                                    if (ch1.hasTargetLink() && ((Actor) (act = Actor.getById(ch1.stateVars[13]))).range == 0) {
                                        ch1.setFrame(23);
                                        break outer;
                                    }
                                    if (ch1.isTargeting()) {
                                        ch1.target = ch1.attackTarget;
                                        ch1.setFrame(4);
                                        break outer;
                                    }
                                }
                                Character ch3 = ch1;
                                int r1;
                                // r1 is set when another unit is activeInstance with a goalPath,
                                // this unit isOwnOrAlive, aggression2 is positive, and this unit
                                // is within 45056 of goalPath.
                                if (activeInstance != null && activeInstance != ch3 && goalPath != null && ch3.isOwnOrAlive()) {
                                    int len = GameScreen.vecLength(GameScreen.dotProduct(goalPath, new int[]{((Actor) ch3).x, ((Actor) ch3).y}));
                                    r1 = aggression2 > 0 && len < 45056 ? 1 : 0;
                                } else {
                                    r1 = 0;
                                }
                                if (r1 != 0) {
                                    Character ch4 = ch1;
                                    int r2;
                                    choose: {
                                        // Modes 19 and 6 go straight to frame 11. With flag 2 and
                                        // no active target, the unit takes goalPath as aimTarget,
                                        // unless it is in the special state and its own path
                                        // already ends within 45056 of goalPath. Without flag 2,
                                        // it faces goalPath (or the activeInstance guardTarget for
                                        // a matching piece type) and raises the shared cooldown.
                                        // r2 = 0 lets the normal mode switch run.
                                        if (((Actor) ch1).mode != 19 && ((Actor) ch4).mode != 6) {
                                            if (ch4.hasFlag(2)) {
                                                if (isActive(ch4.target)) {
                                                    r2 = 0;
                                                } else {
                                                    if (ch4.isSpecialState()) {
                                                        int[] is = GameScreen.makeVec(ch4.cachedPath[5], ch4.cachedPath[6]);
                                                        int len;
                                                        if ((len = GameScreen.vecLength(GameScreen.dotProduct(goalPath, is))) < 45056) {
                                                            r2 = 0;
                                                            break choose;
                                                        }
                                                    }
                                                    // aimTarget now refers to the shared goalPath array
                                                    // itself, not a copy made here.
                                                    ch4.aimTarget = goalPath;
                                                    ch4.setFrame(12);
                                                    // facing suppresses setFrameIndex(1). It is cleared
                                                    // at the top of the method while the shared cooldown
                                                    // is zero or below.
                                                    if (!ch4.facing) {
                                                        ch4.setFrameIndex(1);
                                                    }
                                                    r2 = 1;
                                                }
                                            } else if (!ch4.isOwnOrAlive() || isActive(ch4.target)) {
                                                r2 = 0;
                                            } else {
                                                ((Actor) ch4).extra = (byte) GameScreen.directionToVec(goalPath, new int[]{((Actor) ch4).x, ((Actor) ch4).y});
                                                ch4.setFrame(11);
                                                // chaseTimer is two animation delays, raised to 100
                                                // when activeInstance has an effect or its
                                                // guardTarget is being faced.
                                                ch4.chaseTimer = 2 * ch4.animator.getDelay();
                                                if (activeInstance != null && activeInstance.hasEffect()) {
                                                    ch4.chaseTimer = 100;
                                                } else if (activeInstance != null && ch4.isPieceType(((Actor) activeInstance).type) && activeInstance.guardTarget != null) {
                                                    ((Actor) ch4).extra = (byte) GameScreen.directionTo(((Actor) activeInstance.guardTarget).x, ((Actor) activeInstance.guardTarget).y,
                                                            ((Actor) ch4).x, ((Actor) ch4).y);
                                                    ch4.chaseTimer = 100;
                                                }
                                                if (!ch4.facing) {
                                                    ch4.setFrameIndex(1);
                                                }
                                                cooldown = 100;
                                                r2 = 1;
                                            }
                                        } else {
                                            ch4.setFrame(11);
                                            if (!ch4.facing) {
                                                ch4.setFrameIndex(1);
                                            }
                                            r2 = 1;
                                        }
                                    }
                                    if (r2 != 0) {
                                        break outer;
                                    }
                                }
                            }
                            switch (((Actor) ch1).mode) {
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
                                                    if (ch3.isDone()) {
                                                        ch4.aimMode = 2;
                                                        if (((Actor) ch4).type == 18) {
                                                            ch4.moveByOffset(55, 1);
                                                            break;
                                                        }
                                                        if (((Actor) ch4).type == 22) {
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
                                                            GameScreen.playSfx(r1 = AudioEngine.random(0, 100) < 50 ? 31 : 32);
                                                            if (isActive(tgt)) {
                                                                tgt.handleHit(ch4, ((Actor) ch4).type == 22 ? 100 : 200, 12);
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
                                                        if (ch4.isDone()) {
                                                            ch4.moveByOffset(45, 1);
                                                        }
                                                        break;
                                                    }
                                                    if (ch4.checkInput(45)) {
                                                        if (ch4.isDone()) {
                                                            ch4.moveByOffset(50, 1);
                                                            break;
                                                        }
                                                        // During offset 45, each step moves toward the
                                                        // recorded target point by altPath, and only when
                                                        // moveAndCollideAt accepts the destination cell.
                                                        if (moveAndCollideAt((((Actor) ch4).x - ch4.altPath[0] < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4).x - ch4.altPath[0])) >> 4,
                                                                (((Actor) ch4).y - ch4.altPath[1] < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4).y - ch4.altPath[1])) >> 4)) {
                                                            ch4.moveTo(((Actor) ch4).x - ch4.altPath[0], ((Actor) ch4).y - ch4.altPath[1]);
                                                        }
                                                        if (ch4.refreshTargetTimer() && GameScreen.hasLineOfSight(GameScreen.collisionBits,
                                                                (((Actor) ch4).x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).x)),
                                                                (((Actor) ch4).y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).y)),
                                                                (((Actor) ch4.target).x < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4.target).x)),
                                                                (((Actor) ch4.target).y < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4.target).y)))) {
                                                            Character tgt;
                                                            int[] vec = (tgt = ch4.target).getBounds();
                                                            if (AudioEngine.intersects(ch4.getBounds(), vec)) {
                                                                bossPriority(ch4);
                                                                int r1;
                                                                GameScreen.playSfx(r1 = AudioEngine.random(0, 100) < 50 ? 31 : 32);
                                                                // Type 5 targets in modes 151, 131 or 153 take no
                                                                // hit. With aimState 2 against the player sprite
                                                                // whose stateVars[10] is 0, the attacker is cleared
                                                                // instead.
                                                                if (((Actor) tgt).type != 5 || ((Actor) tgt).mode != 151
                                                                        && ((Actor) tgt).mode != 131 && ((Actor) tgt).mode != 153) {
                                                                    if (ch4.aimState == 2 && tgt == GameScreen.playerSprite
                                                                            && tgt.stateVars[10] == 0) {
                                                                        GameScreen.clearAttacker(ch4);
                                                                    } else {
                                                                        tgt.handleHit(ch4, ((Actor) ch4).type == 22 ? 100 : 200, 12);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (ch4.checkInput(50) && ch4.isDone()) {
                                                        ch4.aimMode = 2;
                                                        ch4.moveByOffset(55, 1);
                                                    }
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    Character ch4 = ch3;
                                                    // Moves away from the target by chaseStep each frame
                                                    // until the action ends, then switches to frame 20.
                                                    if (!ch3.isDone() && ch4.chaseStep != null) {
                                                        if (moveAndCollideAt((((Actor) ch4).x + ch4.chaseStep[0] < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4).x + ch4.chaseStep[0])) >> 4,
                                                                (((Actor) ch4).y + ch4.chaseStep[1] < 0 ? -1 : 1)
                                                                * AudioEngine.sinOf(Math.abs(((Actor) ch4).y + ch4.chaseStep[1])) >> 4)) {
                                                            ch4.moveTo(((Actor) ch4).x + ch4.chaseStep[0], ((Actor) ch4).y + ch4.chaseStep[1]);
                                                        }
                                                        break;
                                                    }
                                                    ch4.setFrame(20);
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
                                                    if ((player = GameScreen.playerSprite).checkSpecial(88, 1) && !ch4.checkSpecial(71, 1)) {
                                                        ch4.setSpecial(71, 1);
                                                        break;
                                                    }
                                                    if (ch4.checkInput(71)) {
                                                        if (!ch4.isDone()) {
                                                            if (moveAndCollideAt((((Actor) ch4).x + ch4.altPath[0] < 0 ? -1 : 1)
                                                                    * AudioEngine.sinOf(Math.abs(((Actor) ch4).x + ch4.altPath[0])) >> 4,
                                                                    (((Actor) ch4).y + ch4.altPath[1] < 0 ? -1 : 1)
                                                                    * AudioEngine.sinOf(Math.abs(((Actor) ch4).y + ch4.altPath[1])) >> 4)) {
                                                                ch4.moveTo(((Actor) ch4).x + ch4.altPath[0],
                                                                        ((Actor) ch4).y + ch4.altPath[1]);
                                                            }
                                                            break;
                                                        }
                                                        ch4.setSpecial(72, 1);
                                                        ch4.handleHit(player, 99999, 0);
                                                        break;
                                                    }
                                                    // Once elapsedTime2 passes 8000, the player gets
                                                    // turnTo(99999, 12), debugMode is cleared, and this
                                                    // unit drops to frame 11.
                                                    if (GameScreen.elapsedTime2 > 8000) {
                                                        debugMode = false;
                                                        player.turnTo(99999, 12);
                                                        ch4.setFrame(11);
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
                                        if (GameScreen.hasReached(((Actor) ch3.animPiece).x, ((Actor) ch3.animPiece).y, ch3.canAct)) {
                                            ch3.clearAccumulators();
                                            ch3.applyPathStep(ch3.frameIndex);
                                            break;
                                        }
                                        ch3.computeVelocity(((Actor) ch3).x, ((Actor) ch3).y, vec, ch3.stateVars[9]);
                                        ch3.moveStep(false);
                                        ch3.clearAccumulators();
                                        ((Actor) ch3).extra = (byte) GameScreen.directionToVec(vec, new int[]{((Actor) ch3).x, ((Actor) ch3).y});
                                        if (((Actor) ch3).type == 18) {
                                            ch3.moveByOffset(5, -1);
                                            break;
                                        }
                                        if (((Actor) ch3).type == 22) {
                                            ch3.moveByOffset(5, -1);
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        Character ch3 = ch1;
                                        Character tgt;
                                        if ((tgt = ch1.target) != null && ((Actor) tgt).range > 0) {
                                            ((Actor) ch3).extra = (byte) GameScreen.directionTo(((Actor) tgt).x, ((Actor) tgt).y, ((Actor) ch3).x,
                                                    ((Actor) ch3).y);
                                            if (((Actor) ch3).type == 18) {
                                                // While checkSpecial(40, 5) holds, the unit only
                                                // waits, restarting offset 5 once it is done.
                                                if (ch3.checkSpecial(40, 5)) {
                                                    if (ch3.isDone()) {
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
                                                if (ch3.stateVars[23] == 0) {
                                                    act.stateVars[22]++;
                                                    if (act.stateVars[22] >= act.stateVars[21]) {
                                                        act.stateVars[22] = act.stateVars[21];
                                                        act.stateVars[23] = 1;
                                                        r1 = 1;
                                                    } else {
                                                        r1 = 0;
                                                    }
                                                } else {
                                                    if (act.stateVars[23] == 1) {
                                                        act.stateVars[22] -= 3;
                                                        if (act.stateVars[22] <= 0) {
                                                            Actor act1 = act;
                                                            act.stateVars[21] = AudioEngine.random(160, 160);
                                                            act1.stateVars[22] = 0;
                                                            act1.stateVars[23] = 0;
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
                                            // close action in frame 2 is chosen only if aimState
                                            // ends at 0, 1 or 2.
                                            if (!ch3.isBlocked()) {
                                                Character ch4 = tgt;
                                                Character ch5 = ch3;
                                                int r1;
                                                if (isActive(ch4)) {
                                                    if (ch5.aimPiece != null && ch5.aimPiece.active && ch5.aimPath.getState() != 3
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
                                                                ? (distSq = GameScreen.distanceSquared(act1.x - act.x, act1.y - act.y)) > 8192 ? false
                                                                : GameScreen.isPathClear((act1.x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act1.x)),
                                                                (act1.y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act1.y)),
                                                                (act.x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act.x)),
                                                                (act.y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act.y)), 17) : false) {
                                                            ch5.aimState = 0;
                                                        } else if (((Actor) ch5).type == 18) {
                                                            Actor act2 = ch4;
                                                            Actor act3 = ch5;
                                                            int r2;
                                                            if (act2 != null && act3.depth <= act2.depth) {
                                                                int dist2;
                                                                // Type 18 gets a second chance only within the band
                                                                // 23552..25600 of distanceSquared (inclusive), at no
                                                                // greater depth than the target, and with a clear
                                                                // path.
                                                                if ((dist2 = GameScreen.distanceSquared(act3.x - act2.x, act3.y - act2.y)) <= 25600
                                                                        && dist2 >= 23552) {
                                                                    if (GameScreen.isPathClear((act3.x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act3.x)),
                                                                            (act3.y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act3.y)),
                                                                            (act2.x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act2.x)),
                                                                            (act2.y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(act2.y)),
                                                                            17)) {
                                                                        // The percent chance depends on the target's mode
                                                                        // and on whether both face the same way. i3 stays -1
                                                                        // for any other target or mode, so a roll from 0
                                                                        // upward fails.
                                                                        int i3 = -1;
                                                                        boolean sameDir = GameScreen.sameFacing(act3.extra, act2.extra);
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
                                                                    ch5.lastTargetPos = new int[]{((Actor) ch5).x, ((Actor) ch5).y};
                                                                }
                                                                ch5.lastTargetPos[0] = ((Actor) ch5.target).x;
                                                                ch5.lastTargetPos[1] = ((Actor) ch5.target).y;
                                                                ((Actor) ch5).extra = (byte) GameScreen.directionTo(ch5.lastTargetPos[0], ch5.lastTargetPos[1],
                                                                        ((Actor) ch5).x, ((Actor) ch5).y);
                                                                if (ch5.altPath == null) {
                                                                    ch5.altPath = new int[]{((Actor) ch5).x, ((Actor) ch5).y};
                                                                }
                                                                // altPath is a sixth of the offset from the target
                                                                // to this unit, truncated toward zero. dx 6000 gives
                                                                // 1000, and dx 5 gives 0. lastTargetPos and altPath
                                                                // are allocated once and then overwritten.
                                                                ch5.altPath[0] = (((Actor) ch5).x - ch5.lastTargetPos[0]) / 6;
                                                                ch5.altPath[1] = (((Actor) ch5).y - ch5.lastTargetPos[1]) / 6;
                                                                // aimState 2 needs a type 5 target and
                                                                // GameScreen.paused false. Each random roll is made
                                                                // only if the clause before it failed. Below a tenth
                                                                // of stateVars[33] the unit gets up to three rolls
                                                                // (70, 60 and 40 percent), below half it gets two,
                                                                // and otherwise one. If each roll passes at its
                                                                // stated percent, that is about 93, 76 and 40
                                                                // percent overall.
                                                                if (((Actor) ch4).type == 5 && !GameScreen.paused && (((Actor) ch4).range
                                                                        < ch4.stateVars[33] / 10 && AudioEngine.random(0, 100) < 70
                                                                        || ((Actor) ch4).range < ch4.stateVars[33] >> 1
                                                                        && AudioEngine.random(0, 100) < 60 || AudioEngine.random(0, 100) < 40)) {
                                                                    ch5.aimState = 2;
                                                                } else {
                                                                    ch5.aimState = 1;
                                                                }
                                                            }
                                                        }
                                                        if (ch5.aimState != -1) {
                                                            if (ch5.chaseStep == null) {
                                                                ch5.chaseStep = new int[]{((Actor) ch5).x, ((Actor) ch5).y};
                                                            }
                                                            // chaseStep is an eighteenth of the offset pointing
                                                            // away from the target. Each axis is raised to at
                                                            // least minSpeed in magnitude with its sign kept. A
                                                            // zero axis counts as positive and becomes
                                                            // +minSpeed. For example, dx 90 gives 5, which
                                                            // becomes 8 if minSpeed is 8.
                                                            ch5.chaseStep[0] = (((Actor) ch5).x - ((Actor) ch4).x) / 18;
                                                            ch5.chaseStep[1] = (((Actor) ch5).y - ((Actor) ch4).y) / 18;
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
                                                    ch3.setFrame(2);
                                                    break;
                                                }
                                            }
                                            // Within distanceSquared 8192, the unit stops
                                            // approaching (offset 15 for type 18, 0 for type 22).
                                            // Further away, it refreshes its target according to
                                            // stateVars[19] and keeps walking with offset 5.
                                            // Values of stateVars[19] other than 0 and 1 skip the
                                            // refresh.
                                            if (GameScreen.distanceSquared(((Actor) ch3).x - ((Actor) tgt).x, ((Actor) ch3).y - ((Actor) tgt).y) <= 8192) {
                                                if (((Actor) ch3).type == 18) {
                                                    ch3.moveByOffset(15, -1);
                                                    break;
                                                }
                                                if (((Actor) ch3).type == 22) {
                                                    ch3.moveByOffset(0, -1);
                                                }
                                                break;
                                            }
                                            if (ch3.stateVars[19] == 0) {
                                                ch3.refreshTarget();
                                            } else if (ch3.stateVars[19] == 1) {
                                                ch3.refreshTargetStrict();
                                            }
                                            if (((Actor) ch3).type == 18) {
                                                ch3.moveByOffset(5, -1);
                                                break;
                                            }
                                            if (((Actor) ch3).type == 22) {
                                                ch3.moveByOffset(5, -1);
                                            }
                                            break;
                                        }
                                        // A missing target, or one with range 0 or below, sends
                                        // the unit to frame 11.
                                        ch3.setFrame(11);
                                        break;
                                    }
                                case 5:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isDone()) {
                                            ch3.clearAccumulators();
                                            Character ch4 = ch3;
                                            cooldown = 100;
                                            if (commander != null) {
                                                ((Actor) ch4).extra = (byte) GameScreen.directionToVec(new int[]{((Actor) commander).x, ((Actor) commander).y},
                                                        new int[]{((Actor) ch4).x, ((Actor) ch4).y});
                                            } else if (isActive(ch4.target)) {
                                                ((Actor) ch4).extra = (byte) GameScreen.directionToVec(new int[]{((Actor) ch4.target).x, ((Actor) ch4.target).y},
                                                        new int[]{((Actor) ch4).x, ((Actor) ch4).y});
                                            }
                                            ch4.setFrame(11);
                                            break;
                                        }
                                        // While special 78 runs, a target that has moved beyond
                                        // distanceSquared 8192 is re-acquired according to
                                        // stateVars[19].
                                        if (ch3.checkSpecial(78, 5) && isActive(ch3.target)) {
                                            Actor tgt = ch3.target;
                                            if (GameScreen.distanceSquared(((Actor) ch3).x - tgt.x, ((Actor) ch3).y - tgt.y) > 8192) {
                                                if (ch3.stateVars[19] == 0) {
                                                    ch3.refreshTarget();
                                                    break;
                                                }
                                                if (ch3.stateVars[19] == 1) {
                                                    ch3.refreshTargetStrict();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 6:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isDone()) {
                                            ch3.setFrame(19);
                                        }
                                        break;
                                    }
                                case 7:
                                    {
                                        Actor act = ch1;
                                        // The same once-only stateVars[7] latch as type 6 mode 7,
                                        // but types 18 and 22 spawn nothing.
                                        if (ch1.isDone() && act.stateVars[7] == 0 && ((Actor) GameScreen.playerSprite).mode != 138) {
                                            act.stateVars[7] = 1;
                                        }
                                        break;
                                    }
                                case 11:
                                    {
                                        Character ch3 = ch1;
                                        // Flag 1 units return to frame 1 once 30 ticks have passed
                                        // since aggression3. Others pick a random facing 0..7
                                        // whenever the lastTick timer is a multiple of 30, and set
                                        // frame index 1 once 90 ticks have passed.
                                        if (GameScreen.timerElapsed(ch1.aggression3, 30) && ch3.hasFlag(1)) {
                                            ch3.setFrame(1);
                                            break;
                                        }
                                        if (GameScreen.timerValue(ch3.lastTick) % 30 == 0) {
                                            ((Actor) ch3).extra = GameScreen.randomRange(0, 7);
                                            if (((Actor) ch3).type == 18) {
                                                ch3.moveByOffset(0, -1);
                                                break;
                                            }
                                            if (((Actor) ch3).type == 22) {
                                                ch3.moveByOffset(0, -1);
                                            }
                                            break;
                                        }
                                        if (GameScreen.timerElapsed(ch3.aggression3, 90)) {
                                            ch3.setFrameIndex(1);
                                        }
                                        break;
                                    }
                                case 12:
                                case 13:
                                    {
                                        Character ch3 = ch1;
                                        int[] vec = GameScreen.newVec();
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
                                        int r2 = 768 * Camera.zoom * AudioEngine.deltaTime >> 10;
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
                                                int[] vec4 = GameScreen.newVec();
                                                int[] vec5 = GameScreen.newVec();
                                                int[] vec6 = GameScreen.newVec();
                                                int[] vec7 = GameScreen.newVec();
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
                                                GameScreen.subtractVec(vec5, vec4, vec6);
                                                int len = GameScreen.vecLength(vec6);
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
                                                    vec2[1] = GameScreen.vecLength(vec7);
                                                    vec2[0] = seg;
                                                    GameScreen.addVec(vec4, vec7, vec1);
                                                    result = 0;
                                                }
                                            }
                                        }
                                        // Walking continues while the path is not finished and
                                        // there is either a path or a nonzero lastDir. Otherwise
                                        // the unit stops in frame 11 (mode 12) or frame 1 (mode
                                        // 13) and its accumulators are cleared.
                                        if (result != 1 && (ch3.buffs != null || ch3.lastDir != 0)) {
                                            ((Actor) ch3).extra = (byte) GameScreen.angleDiff(GameScreen.dotProduct(new int[]{vec[0], vec[1]},
                                                    new int[]{((Actor) ch3).x, ((Actor) ch3).y}));
                                            if (((Actor) ch3).type == 18) {
                                                ch3.moveByOffset(5, -1);
                                            } else if (((Actor) ch3).type == 22) {
                                                ch3.moveByOffset(5, -1);
                                            }
                                            ch3.moveTo(vec[0], vec[1]);
                                            break;
                                        }
                                        if (((Actor) ch3).mode == 12) {
                                            ch3.setFrame(11);
                                        } else {
                                            ch3.setFrame(1);
                                        }
                                        ch3.clearAccumulators();
                                        break;
                                    }
                                case 16:
                                    {
                                        Character ch3 = ch1;
                                        if (!ch1.isBlocked()) {
                                            ch3.setFrame(11);
                                            break;
                                        }
                                        if (ch3.stateVars[19] == 0) {
                                            ch3.refreshTarget();
                                        } else if (ch3.stateVars[19] == 1) {
                                            ch3.refreshTargetStrict();
                                        }
                                        if (((Actor) ch3).type == 18) {
                                            ch3.moveByOffset(5, -1);
                                            break;
                                        }
                                        if (((Actor) ch3).type == 22) {
                                            ch3.moveByOffset(5, -1);
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        Character ch3 = ch1;
                                        // hitCount gathers frame time. Past 5000 the unit moves to
                                        // frame 18 and the count restarts from zero, not from the
                                        // excess.
                                        ch1.hitCount += AudioEngine.deltaTime;
                                        if (ch3.hitCount > 5000) {
                                            ch3.setFrame(18);
                                            ch3.hitCount = 0;
                                        }
                                        break;
                                    }
                                case 18:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isDone()) {
                                            ch3.setFrame(1);
                                        }
                                        break;
                                    }
                                case 19:
                                    {
                                        Character ch3 = ch1;
                                        // An ambushing2 unit leaves for frame 18 once the boss, or
                                        // the player when there is no boss, is within 16384, at
                                        // the same or greater depth, with a clear path. The flag
                                        // is then cleared.
                                        if (ch1.ambushing2) {
                                            int r1 = 16384;
                                            Character ch4 = ch3;
                                            Actor bossRef;
                                            if ((bossRef = GameScreen.bossSprite) == null) {
                                                bossRef = GameScreen.playerSprite;
                                            }
                                            if (bossRef == null ? false
                                                    : ch4.isWithinRange(bossRef.x, bossRef.y, 16384) && ((Actor) ch4).depth <= bossRef.depth
                                                    ? GameScreen.isPathClear((((Actor) ch4).x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).x)),
                                                    (((Actor) ch4).y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) ch4).y)),
                                                    (bossRef.x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(bossRef.x)),
                                                    (bossRef.y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(bossRef.y)), 17) : false) {
                                                ch3.setFrame(18);
                                                ch3.hitCount = 0;
                                                ch3.ambushing2 = false;
                                            }
                                        }
                                        ch3.setFrameIndex(2);
                                        break;
                                    }
                                case 20:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isDone()) {
                                            ch3.setFrame(11);
                                        }
                                        break;
                                    }
                                case 21:
                                    {
                                        Character ch3 = ch1;
                                        if (ch1.isDone()) {
                                            ch3.setFrame(17);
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
                                        ((Actor) ch3).extra = 6;
                                        ch3.stateVars[18] = 0;
                                        ch3.stateVars[17] = -1;
                                        ch3.moveByOffset(5, -1);
                                        int angle = AudioEngine.deltaAngle(ch3.stateVars[17], ch3.stateVars[18]);
                                        ch3.moveTo(((Actor) ch3).x + GameScreen.scaleX(angleSeed, angle), ((Actor) ch3).y + GameScreen.scaleY(angleSeed, angle));
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (ch1.hasStateFlag(131072)) {
                                ch1.applyMovement();
                            }
                        }
                    }
                    // Clears the cell bit set at the top of this case. Modes 7 and 17 leave it
                    // set. The mode is read after the update, so a unit that switched into 7 or 17
                    // this frame keeps its cell marked. Every path through the outer block reaches
                    // this line, including break outer.
                    if (((Actor) self).mode != 7 && ((Actor) self).mode != 17) {
                        GameScreen.setTileBit(GameScreen.collisionBits,
                                ((((Actor) self).y < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) self).y)) >> 4) * Animator.frameStep(2)
                                + ((((Actor) self).x < 0 ? -1 : 1) * AudioEngine.sinOf(Math.abs(((Actor) self).x)) >> 4), 0);
                    }
                    return;
                }
            default:
                break;
        }
    }
}
