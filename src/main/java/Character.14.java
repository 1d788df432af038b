final class Character extends Actor {
    private static boolean enabled;
    public static boolean paused = false;
    private int velX;
    private int velY;
    int speed;
    int maxHp;
    private boolean active2 = true;
    boolean actionPending;
    private int tick;
    private static boolean locked;
    private static byte[] tileData;
    private int aimLock = -1;
    public static final int HALF_SIZE;
    private static int maxSightRange;
    private static int bossHealth;
    private static int bossPhaseTimer;
    private static int waveTimer;
    private static int waveDelay;
    static Character leader;
    public static boolean paused2;
    public static boolean autoPilot;
    static int[][][] animFrames;
    private boolean animating = false;
    private static Animator bombPool;
    private static boolean bombActive;
    private static Animator bombShooter;
    static boolean pointingAtPlayer;
    private static boolean dead2;
    private static int[] ammoTable;
    private static int[] scratch;
    private int[] pathB = null;
    private boolean armed;
    private boolean highlighted = false;
    private static boolean debugMode;
    private boolean shaking = false;
    private static boolean debug;
    private static int bossSpeed;
    private static int laneCenter;
    private static int bossStep;
    static int bonusTimer;
    static int countZ;
    static boolean boss;
    private static boolean aggro;
    private static Character[] ghostList;
    private static int spriteSerial;
    private static Character[] enemyPool;
    private static int enemySerial;
    private static int lowSpeedStep;
    private static int midSpeedStep;
    private static int highSpeedStep;
    private static int idleAnim;
    private static int chaseAnim;
    private static int attackAnim;
    private static int restAnim;
    public static Character activeUnit;
    private static int moveDirection2;
    private static int animState;
    private static int cooldownFrames;
    private static int burstCount;
    private static int bossCooldown;
    public static int bossState;
    public static int attackMode;
    public static boolean bossSpawned;
    private static int[][] colorTable;
    private int hitCount2;
    private Actor[] hitList;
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
                ghostList[i].refreshHitBox();
            }
        }
        for (int i = 0; i < 10; i++) {
            if (enemyPool[i] != null && enemyPool[i].active) {
                enemyPool[i].setX(enemyPool[i].x + deltaX);
                enemyPool[i].setY(enemyPool[i].y);
                enemyPool[i].refreshHitBox();
            }
        }
        if (activeUnit != null && activeUnit.active) {
            activeUnit.setX(activeUnit.x + deltaX);
            activeUnit.setY(activeUnit.y);
        }
        for (int i = 0; i < Actor.actors.length; i++) {
            if (Actor.actors[i] == null || !collectBounds(Actor.actors[i])) {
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
            actor = (Character) collectBounds(buildSpriteConfig(x, y, kind));
            actor.activate();
            actor.setAnimation(actor.direction, 1, true);
            ghostList[i] = actor;
        }
        actor.active = true;
        actor.dead = false;
        actor.moveTo((x < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(x)), (y < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(y)));
        actor.extra = 2;
        actor.velX = AudioEngine.randomInt(bossSpeed, laneCenter);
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
        if (AudioEngine.randomInt(0, 100) > 80) {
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
            actor = (Character) Actor.collectBounds(new int[]{39, enemySerial++, x, y, 0, 0, GameScreen.currentBank == 3 ? 17 : 30, GameScreen.currentBank == 3 ? 30 : 8, 1, 0, 999, -1, 0, 1, 0, -1, 0});
            actor.activate();
            actor.setAnimation(actor.direction, -1, true);
            actor.active = true;
            enemyPool[i] = actor;
        }
        actor.moveTo((x < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(x)), (y < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(y)));
        actor.depth = 10;
        actor.active = true;
        actor.dead = false;
        actor.mode = 0;
        if (GameScreen.currentBank == 3) {
            actor.setAnimation2(30, 1);
        } else {
            actor.setAnimation2(8, -1);
        }
    }

    public static void spawnEnemy(int spawnCode) {
        int i = findFreeSlot();
        if (i == -1) {
            return;
        }
        Character actor = ghostList[i];
        if (actor == null) {
            actor = (Character) Actor.collectBounds(buildSpriteConfig(0, 0, spawnCode));
            actor.activate();
            actor.setAnimation(actor.direction, 1, true);
            ghostList[i] = actor;
        }
        actor.active = true;
        actor.dead = false;
        int[] pos = new int[2];
        int region;
        // Regions 1 to 3 run along the highX column, 4 is midX on highY, and 5 to 7 run along the
        // lowX column. A region with no case leaves pos at zero.
        if (AudioEngine.randomInt(0, 2) == 0) { // Random left/right region
            region = AudioEngine.randomInt(1, 4);
        } else {
            region = AudioEngine.randomInt(5, 8);
        }
        int lowX = Animator.randomX(1);
        int highX = Animator.randomX(1) + 400;
        int midX = Animator.randomX(1) + 200;
        int lowY = Animator.randomY(1);
        int highY = Animator.randomY(1) + 240;
        int midY = Animator.randomY(1) + 120;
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
        pos[0] = AudioEngine.toUnits(pos[0]);
        pos[1] = AudioEngine.toUnits(pos[1]);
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
        cooldownFrames = restAnim;
        burstCount = 25;
        bossCooldown = 0;
        moveDirection2 = -1;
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
        // A difference of 20 or less leaves moveDirection2 unchanged. Otherwise it becomes 0 when
        // drawY is larger than the boss sprite's and 1 when smaller.
        if (Math.abs(super.drawY - GameScreen.bossSprite.drawY) > 20) {
            if (super.drawY > GameScreen.bossSprite.drawY) {
                moveDirection2 = 0;
            } else if (super.drawY < GameScreen.bossSprite.drawY) {
                moveDirection2 = 1;
            }
        }
    }

    private void updateBoss() {
        if (aggro && super.mode != 3) {
            // A contact hit with the cooldown run out costs activeUnit 100 range and sets a
            // 15-frame cooldown. It also pushes activeUnit by twice bossStep: always to larger x,
            // to larger y when drawY is 120 or less, and to smaller y otherwise.
            if (AudioEngine.collectBoundsSafe(GameScreen.bossSprite.getCenter(), activeUnit.getCenter()) && bossCooldown <= 0) {
                bossCooldown = 15;
                activeUnit.range -= 100;
                activeUnit.actionPending = true;
                setState(1);
                paused2 = false;
                bombActive = true;
                animState = attackAnim;
                activeUnit.setX(activeUnit.x + (bossStep << 1));
                if (activeUnit.drawY <= 120) {
                    moveDirection2 = 1;
                    activeUnit.setY(activeUnit.y + (bossStep << 1));
                    if (super.frameId == 2) {
                        setAnimation2(8, 1);
                    } else {
                        setAnimation2(2, 1);
                    }
                } else {
                    moveDirection2 = 0;
                    activeUnit.setY(activeUnit.y - (bossStep << 1));
                    if (super.frameId == 2) {
                        setAnimation2(7, 1);
                    } else {
                        setAnimation2(2, 1);
                    }
                }
                GameScreen.playSound(8);
            }
        } else if (GameScreen.bossSprite.getState() == stateCode(4) && super.mode != 3 && AudioEngine.collectBoundsSafe(GameScreen.bossSprite.getCenter(), activeUnit.getCenter()) && bossCooldown <= 0) {
            bossCooldown = 15;
            activeUnit.range -= 60;
            activeUnit.actionPending = true;
        }
        if (super.frameId == 2) {
            // The idle animation returns only after state 7 or 8 (frameId 2) or state 2
            // (otherwise) finishes.
            if ((getState() == 8 || getState() == 7) && isReadyToAct()) {
                setAnimation2(3, -1);
            }
        } else if (getState() == 2 && isReadyToAct()) {
            setAnimation2(1, -1);
        }
        // bossCooldown drops on every call, so it keeps falling below zero between hits. While it
        // is positive, the frame index alternates between 1 and 0 each frame.
        bossCooldown--;
        if (bossCooldown > 0) {
            if (AudioEngine.frameCounter % 2 == 0) {
                animator.setFrameIndex(1);
            } else {
                animator.setFrameIndex(0);
            }
        } else {
            animator.setFrameIndex(0);
        }
        // The fight ends when a registered hit has left range at or below 0, or when bonusTimer
        // runs out. The effect plays only if a hit was registered.
        if ((activeUnit.actionPending && activeUnit.range <= 0) || bonusTimer <= 0) {
            if (activeUnit.actionPending) {
                effect = new Animator(GameScreen.sprites[4], 0, 0);
                effect.start(1, -1);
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
        if (bombShooter.getFrame() != 7) {
            return;
        }
        // Past index 6 the index is forced to 1 or 0, alternating every two frames.
        if (bombShooter.frameIndex() > 6) {
            if (AudioEngine.frameCounter % 4 >= 2) {
                bombShooter.setFrameIndex(1);
            } else {
                bombShooter.setFrameIndex(0);
            }
        }
        if (bombShooter.isFinished()) {
            burstCount = -1;
            int frame = bombShooter.getFrame();
            int frameIndex = bombShooter.frameIndex();
            // Measures the current frame into tmpRect so the shot starts at the frame's centre
            // plus a random jitter.
            bombShooter.renderer().drawFrame(frame, frameIndex, 0, Actor.tmpRect, bombShooter.flags & 7, true);
            spawnShot(
                    Animator.randomX(1) + super.drawX + Actor.tmpRect[0] + Actor.tmpRect[2] / 2,
                    Animator.randomY(1) + super.drawY + Actor.tmpRect[1] + Actor.tmpRect[3] / 2,
                    39
            );
            // Restarts the shooter from index 0, so the next shot waits for another full run.
            bombShooter.play(7, 1, true);
            bombShooter.setFrameIndex(0);
        }
    }

    private void setState(int state) {
        switch (state) {
            case 0:
                if (super.frameId == 2) {
                    setAnimation2(3, -1);
                } else {
                    setAnimation2(1, -1);
                }
                animState = idleAnim;
                break;
            case 1:
                if (super.frameId == 2) {
                    setAnimation2(3, -1);
                } else {
                    setAnimation2(1, -1);
                }
                animState = chaseAnim;
                break;
            case 2:
                if (super.frameId == 2) {
                    setAnimation2(2, -1);
                } else if (attackMode != 2) {
                    setAnimation2(3, -1);
                }
                break;
            case 3:
                if (super.frameId == 2) {
                    setAnimation2(3, -1);
                } else {
                    setAnimation2(1, -1);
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
                if (!isReadyToAct()) {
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
        int i8 = GameScreen.getDifficultyBonus();
        int i2 = data[7];
        int i5 = data[8];
        int i7 = data[9];
        int i6 = data[10];

        for (int i3 = 0; i3 < Actor.visibleCount; i3++) {
            Actor actor = Actor.actors[Actor.visibleIndices[i3]];
            boolean z2 = collectBounds(actor) && ((Character) actor).canMove(-1);
            if (z2 && GameScreen.isLineFree(actor.bounds, i2, i5, i7, i6)) {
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
                GameScreen.barBounds[0] = actor2.x - ((actor2.anchorX >> 1) < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(actor2.anchorX >> 1));
                GameScreen.barBounds[1] = actor2.y - (actor2.anchorY < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(actor2.anchorY));
                GameScreen.barBounds[2] = actor2.x + ((actor2.anchorX >> 1) < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(actor2.anchorX >> 1));
                GameScreen.barBounds[3] = actor2.y;
                int height = GameScreen.barBounds[3] - GameScreen.barBounds[1];
                GameScreen.barBounds[1] = GameScreen.barBounds[1] + ((height * 3) / 8);
                GameScreen.barBounds[3] = GameScreen.barBounds[3] - ((height * 3) / 8);
            } else {
                // Other targets use the first four values of canAct as their box.
                System.arraycopy(actor2.canAct, 0, GameScreen.barBounds, 0, 4);
            }
            if (GameScreen.isLineFree(GameScreen.barBounds, i2, i5, i, i10) && Actor.collectBounds(actor2)) {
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
        collectBounds(this.animator, GameScreen.barBounds);
        // Offsets are scaled on their magnitude and the sign is put back, so toUnits only sees
        // non-negative input and negative offsets scale like positive ones. This start point feeds
        // the next updatePosition trace and the collision segment.
        this.data[7] = this.x + (GameScreen.barBounds[0] < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(GameScreen.barBounds[0]));
        this.data[8] = this.y + (GameScreen.barBounds[1] < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(GameScreen.barBounds[1]));
    }

    private void updatePosition() {
        // The start point is converted to grid on its magnitude with the sign restored, traced
        // using data[6] and data[11], and the result is converted back to units as the end point.
        int i6 = (this.data[7] < 0 ? -1 : 1) * AudioEngine.toGrid(Math.abs(this.data[7]));
        int i3 = (this.data[8] < 0 ? -1 : 1) * AudioEngine.toGrid(Math.abs(this.data[8]));
        GameScreen.traceLineDefault(i6, i3, GameScreen.tileOffsetX(i6, this.data[6], this.data[11]), GameScreen.tileOffsetY(i3, this.data[6], this.data[11]), Actor.tmpPoint);
        this.data[9] = (Actor.tmpPoint[0] < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(Actor.tmpPoint[0]));
        this.data[10] = (Actor.tmpPoint[1] < 0 ? -1 : 1) * AudioEngine.toUnits(Math.abs(Actor.tmpPoint[1]));
    }
}
