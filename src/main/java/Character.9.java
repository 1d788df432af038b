/**
 * Per-tick behaviour for every Character, chosen by type. Much of the state is static and shared
 * by all instances, so one actor's update can change what another sees on the same tick.
 */
final class Character extends Actor {

    private static boolean sharedFlag;
    public static Layer sharedLayer;
    public static boolean enabledFlag = false;
    private int velX;
    private int velY;
    int moveSpeed;
    int maxHp;
    private Character carrier;
    private byte subState;
    private boolean enabled = true;
    boolean actionPending;
    private int aimState;
    public static final int[] sharedTable;
    private static byte[] dataBytes;
    private int aimLock = -1;
    private static byte[] extraBytes;
    private static int waveTimer;
    private static int waveIndex;
    private static int waveCount;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int[] levelCounts;
    private static boolean staticToggle;
    static Character targetActor;
    public static boolean paused2;
    static int[][][] frameData;
    private boolean suspended = false;
    static Character decoy;
    private static int[][] gridData;
    private static int[] indexBuffer;
    private static Layer audio;
    private static boolean loopFlag;
    private static Layer backgroundLayer;
    private static boolean sceneFlag;
    private static int[] offsetsX;
    private static int[] offsetsY;
    private int[] nodeList = null;
    private int[] parentList = null;
    private int[] costList = null;
    private boolean spawnOnHit;
    private short[] shortParams = new short[4];
    private boolean ready = false;
    private boolean waiting = false;
    private int cooldownTicks = 0;
    private static boolean stageLocked;
    private boolean facingLocked = false;
    private static boolean sceneActive;
    private boolean grounded = false;
    private int driftTicks;
    static int turnCount;
    static String label;
    private static int[] spawnTable;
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
    static int difficulty;
    private static int morale;
    static int bonusTimer;
    private static int cooldown2;
    private static int rage;
    private static int cooldownFrames;
    private static int bulletTimer;
    private static int flashTimer;
    private static boolean direction;
    static int bonusStage;
    static boolean boss;
    private static boolean aggro;
    private static boolean exploded;
    static int counter2;
    private static boolean fired;
    static int attitude;
    static int distanceTravelled;
    static int scoreBonus;
    static int bossHits;
    private static int countdownTime;
    static boolean countdownRunning;
    private static boolean countdownActive;
    private static int chargeLevel;
    private static boolean fleeing;
    private static Character focusTarget;
    static int comboCount;
    private static Character[] enemyPool;
    private static byte[] occupancy;
    private static int chaseAnim;
    private static int attackAnim;
    private static int restAnim;
    public static Character activeUnit;
    private static int verticalDir;
    private static int animState;
    private static int verticalSpeed;
    private static int fireCooldown;
    private static int burstCount;
    private static int bossCooldown;
    public static int bossPhase;
    public static int attackMode;
    public static boolean bossSpawned;
    private Actor[] linkedActors;

    // ========================================================================
    final void advance() {
        // Each case is one actor type. Every case except 12 falls through to the cooldownTicks
        // decrement at the end, so type 12 actors never count that cooldown down.
        switch (super.type) {

            case 23:
                // When stateVars[2] is 0, the actor runs the chase logic and the break skips all
                // input handling below.
                if (stateVars[2] == 0) {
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
                                moveSpeed += stateVars[4];
                                if (moveSpeed > stateVars[5])
                                    moveSpeed = stateVars[5];
                                int[] box = getAttackBox();
                                boolean caught = false;
                                // The cast requires every live visible actor to be a Character.
                                // Touching the player stops the scan. Other type 27 actors in mode
                                // 0 are woken.
                                for (int s = 0; s < Actor.visibleCount; s++)
                                    if (Actor.isAlive(Actor.actors[Actor.setup[s]])) {
                                        Character other = (Character) Actor.actors[Actor.setup[s]];
                                        if (!other.dead && (other.type == 27 || other.type == 5)
                                                && AudioEngine.overlaps(other.canAct, box)) {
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
                                if (isAnimFinished())
                                    place(2, -1);
                                if (getState() == 3 && animator.getFrame() == 2)
                                    GameScreen.playEffect(29);
                                // Horizontal following only moves right, and only when more than
                                // followGapX behind. Vertical following uses followGapY as a dead
                                // band in both directions.
                                if (super.x < GameScreen.playerSprite.x - followGapX)
                                    setX(super.x + toStep(moveSpeed));
                                if (super.y < GameScreen.playerSprite.y) {
                                    if (super.y < GameScreen.playerSprite.y - followGapY)
                                        setY(super.y + toStep(moveSpeed));
                                } else if (super.y > GameScreen.playerSprite.y && super.y > GameScreen.playerSprite.y + followGapY)
                                    setY(super.y - toStep(moveSpeed));
                                updateChase();
                                break;
                            }
                            case 2:
                                if (isAnimFinished()) {
                                    setState2(11);
                                    break;
                                }
                                if (isAttackFrame() && AudioEngine.overlaps(getAttackBox(), GameScreen.playerSprite.getAttackBox()))
                                    GameScreen.playerSprite.turnTo(GameScreen.playerSprite.stateVars[33] * 30 / 100, 12);
                                break;
                            case 11:
                                if (isAnimFinished())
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
                    if (GameScreen.isKeyHeld(levelCounts[s])) {
                        facing = (byte) levelCounts[s];
                        break;
                    }
                if (mode != 10 && !GameScreen.dirty) {
                    // Only one of these actions runs per tick, in priority order. Rage gates each
                    // one: 25 for the dash, 10 for the special and 50 for the random attack. In
                    // the attack branch && binds tighter than ||, so the attack key alone takes
                    // that branch, even while fleeing or below 50 rage.
                    if (!fleeing && rage >= 25 && (AudioEngine.chance(17) || Input.isPressed(Layout.dashKey))) {
                        if (!exploded) {
                            aggro = true;
                            fired = false;
                        } else if (fired)
                            exploded = false;
                    } else if (!fleeing && rage >= 10 && Input.isPressed(Layout.specialKey)) {
                        // The special is not restarted while one of these states is still
                        // animating. It can be retriggered only once that animation finishes.
                        boolean flashing = getState() == getUnitId(15) || getState() == getUnitId(17) || getState() == getUnitId(18) || getState() == getUnitId(16) || getState() == getUnitId(4);
                        boolean canFinish = flashing && isAnimFinished();
                        if (!flashing || canFinish) {
                            place(getUnitId(4), 1);
                            GameScreen.playEffect(27);
                        }
                    } else if (!fleeing && rage >= 50 && AudioEngine.chance(6) || Input.isPressed(Layout.attackKey))
                        place(getUnitId(3), 1);
                    else if (!fleeing && GameScreen.isDirPressed(2))
                        changeMorale(-moraleStep);
                    else if (!fleeing && GameScreen.isDirPressed(3))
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
                        if (isAnimFinished())
                            setState2(0);
                        break;
                    case 3:
                        if (isAnimFinished())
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
                        if (isAnimFinished())
                            setState2(0);
                        if (isAnimFinished())
                            setState2(0);
                        break;
                    case 6:
                        if (isAnimFinished())
                            setState2(0);
                        break;
                    case 7:
                        if (isAnimFinished())
                            setState2(0);
                        break;
                    case 8:
                    case 9:
                        if (super.mode == 8) {
                            if (isAnimFinished())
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
                        // cooldown2 counts down every tick. While it is still non-negative, frames
                        // 1 and 0 alternate each frame.
                        cooldown2--;
                        if (cooldown2 >= 0) {
                            if (AudioEngine.frameCount % 2 == 0)
                                animator.setFrame(1);
                            else
                                animator.setFrame(0);
                        } else
                            animator.setFrame(0);
                        // counter2 grows by bossStep/2 every tick and is added to x, so the dash
                        // speeds up. With bossStep 4, x moves +2, +4, +6 and so on. The dash ends
                        // once the scaled x is more than 120 past scrollX(1).
                        if (aggro) {
                            place(getUnitId(11), 1);
                            counter2 += bossStep / 2;
                            setX(super.x + counter2);
                            // Scaling is applied to the absolute value and the sign is restored
                            // afterwards, so negative coordinates round the same way as positive
                            // ones. The same pattern is used throughout.
                            if ((super.x < 0 ? -1 : 1) * AudioEngine.scale(Math.abs(super.x)) - Layer.scrollX(1) > 120) {
                                aggro = false;
                                exploded = true;
                            }
                            GameScreen.bossSprite.carrier = null;
                            GameScreen.playEffect(26);
                        } else
                            counter2 = 0;
                        if (exploded && (super.x < 0 ? -1 : 1) * AudioEngine.scale(Math.abs(super.x)) - Layer.scrollX(1) == attitude)
                            exploded = false;
                        if (healSelfCheck() && isAnimFinished()) {
                            if (getState() == getUnitId(4)
                                    && isAnimFinished())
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
                                int startX = Layer.scrollX(1) + 400 + 16 + 8;
                                int count = 2;
                                if (GameScreen.currentBank == 3)
                                    count = 4;
                                for (int s = 0; s < count; s++) {
                                    int posIdx = -1;
                                    int posX = 0;
                                    // pick a free cell of the 25 x 16 grid
                                    for (; posIdx == -1; ) {
                                        posIdx = -1;
                                        posX = AudioEngine.randBetween(0, 24);
                                        posIdx = AudioEngine.randBetween(0, 15);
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
                                int posX = Layer.scrollX(1) + 400;
                                int posY = 0;
                                AudioEngine.randBetween(-6, 6);
                                posY = AudioEngine.scale(GameScreen.bossSprite.y);
                                spawnShot(posX, posY, 39);
                                bulletTimer = spawnInterval;
                                direction = false;
                            }
                            // The warning phase starts when a shot is fired. Waiting pool members
                            // are pinned ahead of the scroll position, and the cursor layer is
                            // centred on x = 400 at their height.
                            if (!direction) {
                                for (int s = 0; s < 10; s++)
                                    if (enemyPool[s] != null)
                                        if (enemyPool[s].active) {
                                            if (enemyPool[s].mode == 0) {
                                                enemyPool[s].setX(AudioEngine.random(Layer.scrollX(1) + 400 + enemyPool[s].anchorX));
                                                enemyPool[s].setZ();

                                                Sprite pats = GameScreen.cursorLayer.getSprite();
                                                int w = GameScreen.cursorLayer.getWidth();
                                                int h = GameScreen.cursorLayer.getHeight();
                                                w = pats.indexOf(w, h);
                                                w = pats.measure(w);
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
                                    direction = true;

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
                            direction = true;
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
                            if (GameScreen.isDirPressed(0))
                                velY = -laneSpeed;
                            else if (GameScreen.isDirPressed(1))
                                velY = laneSpeed;
                            moveAndCollide(true);
                            if (!isSpecialState(GameScreen.bossSprite.getState())) {
                                if (getState() == getUnitId(1) || getState() == getUnitId(2)) {
                                    if (animator.getFrame() == 1 || animator.getFrame() == 7)
                                        GameScreen.cursor(3, 2);
                                } else if (getState() == getUnitId(8)) {
                                    if (animator.getFrame() == 0 || animator.getFrame() == 3)
                                        GameScreen.cursor(3, 2);
                                }
                            }
                        }
                        // Only type 39 objects marked 999 are tested against the boss. An all-zero
                        // canAct counts as no hitbox, so nothing collides with it.
                        for (int s = 0; s < Actor.visibleCount; s++)
                            if (Actor.isAlive(Actor.actors[Actor.setup[s]])) {
                                Character temp = (Character) Actor.actors[Actor.setup[s]];
                                if (temp.type == 39)
                                    if (temp.stateVars[1] == 999) {
                                        Character obj = temp;
                                        if (temp.active) {
                                            boolean hit = false;
                                            int area[] = GameScreen.bossSprite.canAct;
                                            if (area[0] != 0 || area[1] != 0 || area[2] != 0 || area[3] != 0)
                                                hit = AudioEngine.overlaps(area, obj.canAct);
                                            if (hit)
                                                switch (obj.frameId) {
                                                    case 6:
                                                        if (obj.getState() >= 24 && obj.getState() <= 27 || obj.getState() >= 31 && obj.getState() <= 34) {
                                                            GameScreen.bossSprite.place(getUnitId(5), 1);
                                                            // The boss is pushed above or below the obstacle
                                                            // depending on which side its centre lies, plus a
                                                            // random offset of up to 32.
                                                            if ((area[1] + area[3]) / 2 < (obj.canAct[1] + obj.canAct[3]) / 2)
                                                                GameScreen.bossSprite.setY(obj.canAct[1] - AudioEngine.random(32));
                                                            else
                                                                GameScreen.bossSprite.setY(obj.canAct[3] + AudioEngine.random(32));
                                                            // Integer division: a maxHp of 95 deals 9 per hit.
                                                            applyDamage(GameScreen.bossSprite.maxHp / 10);
                                                            GameScreen.playEffect(13);
                                                        } else if (obj.getState() == 10) {
                                                            obj.place(13, 1);
                                                            GameScreen.playEffect(11);
                                                        }
                                                        break;
                                                    case 17:
                                                        if (obj.getState() == 17) {
                                                            obj.place(18, 1);
                                                            GameScreen.playEffect(11);
                                                        } else if (obj.getState() == 30) {
                                                            obj.place(20, 1);
                                                            applyDamage(GameScreen.bossSprite.maxHp / 10);
                                                            // The knockback distance is twice the current
                                                            // morale.
                                                            GameScreen.bossSprite.setX(GameScreen.bossSprite.x - (morale << 1));
                                                            GameScreen.cursor(5, 10);
                                                            GameScreen.bossSprite.place(getUnitId(11), 1);
                                                            GameScreen.playEffect(11);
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
                                                                GameScreen.cursor(5, 10);
                                                                GameScreen.bossSprite.place(getUnitId(11), 1);
                                                                GameScreen.playEffect(11);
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
                                            if (obj.x < (Layer.scrollX(1) - 200 < 0 ? -1 : 1) * AudioEngine.random(Math.abs(Layer.scrollX(1) - 200)))
                                                if (obj.frameId == 17 && obj.getState() == 30 || obj.frameId == 30 && obj.getState() == 8) {
                                                    obj.dead = true;
                                                    obj.active = false;
                                                    obj.mode = 2;
                                                }
                                            obj.animator.update(AudioEngine.deltaTime);
                                        }
                                    }
                            }
                        // The countdown is measured in deltaTime units. On expiry it sets dirty,
                        // which disables the input block above.
                        if (countdownRunning) {
                            countdownTime -= AudioEngine.deltaTime;
                            if (countdownTime <= 0) {
                                countdownRunning = false;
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
                                GameScreen.playEffect(24);
                                applyDamage(20);
                            }
                            chargeLevel -= 2;
                            morale = bossSpeed;
                            if (Input.isPressed(Layout.mashKey))
                                chargeLevel += 18;
                            boolean success = false;
                            // Either bound ends the flee. Only the lower bound also zeroes
                            // cooldown2.
                            if (chargeLevel <= 0) {
                                success = true;
                                cooldown2 = 0;
                            }
                            if (chargeLevel >= 100)
                                success = true;
                            if (success) {
                                fleeing = false;
                                // focusTarget must be non-null whenever fleeing ends.
                                focusTarget.setAnimation(5, -1);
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
                        if (isAnimFinished())
                            GameScreen.endStage();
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
                            if (stateVars[1] == 1) {
                                setActionState(super.range == 0 ? 2 : 1);
                            } else {
                                super.range = maxHp;
                                setActionState(1);
                            }
                            actionPending = false;
                        } else if (isAnimFinished())
                            setActionState(0);
                        break;
                    case 2:
                        if (isAnimFinished())
                            setActionState(3);
                        break;
                }
                break;

            case 5:
                if (GameScreen.active) {
                    // During turns, the actor updates only when flag 0x20000000 is set.
                    if (hasStateFlag(0x20000000))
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
                            area = GameScreen.bossSprite.canAct;
                        // Mode 7 actors are ignored here while they slow down. When the boss no
                        // longer overlaps, the carrier link is cleared only if it points at this
                        // actor, so another actor's link is left alone.
                        if (super.mode != 7 && AudioEngine.overlaps(area, canAct)) {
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
                                int spread = AudioEngine.randBetween(-9, 9);
                                velY += spread * AudioEngine.unit;
                                if (spread < -4)
                                    super.facing = 0;
                                else if (spread > 4)
                                    super.facing = 4;
                                else
                                    super.facing = 2;
                                // Only a roll above 70 switches the boss into a random one of four
                                // states starting at unit 11.
                                if (GameScreen.bossSprite.getState() == getUnitId(8) && AudioEngine.randBetween(0, 100) > 70) {
                                    int state = getUnitId(11) + AudioEngine.randBetween(0, 3);
                                    GameScreen.bossSprite.place(state, 1);
                                } else if (GameScreen.bossSprite.getState() == getUnitId(4)) {
                                    // In unit state 4 the actor is consumed instead of launched.
                                    active = false;
                                    dead = true;
                                    GameScreen.bossSprite.consumeType(super.type);
                                }
                                if (super.type == 18) {
                                    setAnimation(65, 1);
                                    setFrame(7);
                                } else if (super.type == 6) {
                                    setAnimation(56, 1);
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
                        int marginX = animator.getSequence().widthOf(animator.getFrame());
                        int marginY = animator.getSequence().heightOf(animator.getFrame());
                        // The actor is culled once it is past the left, top or bottom of the view,
                        // with its own frame size as the margin. The bottom edge is 240 below
                        // scrollY(1).
                        if (super.x < (Layer.scrollX(1) - marginX < 0 ? -1 : 1) * AudioEngine.random(Math.abs(Layer.scrollX(1) - marginX))
                                || super.y < (Layer.scrollY(1) - marginY < 0 ? -1 : 1) * AudioEngine.random(Math.abs(Layer.scrollY(1) - marginY))
                                || super.y > (Layer.scrollY(1) + 240 + marginY < 0 ? -1 : 1) * AudioEngine.random(Math.abs(Layer.scrollY(1) + 240 + marginY))) {
                            active = false;
                            dead = true;
                        }
                        if (super.type == 6 && super.mode == 16 && super.x > AudioEngine.random(Layer.scrollX(1) + 400 + marginX)) {
                            active = false;
                            dead = true;
                        }
                        // Outside a boss fight, spawned actors disappear as soon as they leave the
                        // screen.
                        if (!boss && stateVars[3] == 999 && !isOnScreen()) {
                            active = false;
                            dead = true;
                        }
                        animator.update(AudioEngine.deltaTime);
                    }
                    // In the boss world, actors spawned with the 999 marker stop here. All others
                    // continue into the normal turn and roaming logic below.
                    if (stateVars[3] == 999)
                        break;
                }
                if (GameScreen.active) {
                    if (hasStateFlag(0x20000000))
                        updateTurn();
                    break;
                }
                if (!dead) {
                    if (!GameScreen.isScripted()) {
                        updateRoaming();
                        break;
                    }
                    if (active && stateVars[3] == 999) {
                        if (GameScreen.playerSprite.mode == 258)
                            setAnimation(0, -1);
                        else if (super.mode != 7 && super.mode != 17) {
                            super.facing = pathDistance(targetActor.x, targetActor.y, true);
                            setAnimation(5, -1);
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
                updateTrap();
                break;

            case 29:
                if (active) {
                    // The action selected by stateVars[6] fires once, because active is cleared on
                    // expiry.
                    super.timer -= AudioEngine.deltaTime;
                    if (super.timer < 0) {
                        active = false;
                        super.timer = 0;
                        int mode = stateVars[6];
                        int extra = stateVars[5];
                        if (mode == 0)
                            GameScreen.selectEntry(extra);
                        else if (mode == 1)
                            GameScreen.refreshEntry(extra, false);
                        else if (mode == 2)
                            GameScreen.refreshEntry(extra, true);
                    }
                    if (stateVars[7] != 0) {
                        Actor ref = Actor.findById(stateVars[7]);
                        // On the expiring tick the timer has just been set to 0, so the linked
                        // actor gets exactly 1000. For example, with stateVars[2] = 2 and timer
                        // 500 it gets (2000 - 500) / 2 = 750. stateVars[2] must be nonzero and the
                        // id must resolve to an actor.
                        ref.timer = (stateVars[2] * 1000 - super.timer) / stateVars[2];
                    }
                }
                break;

            case 25:
                switch (super.mode) {
                    case 0: {
                        if (canJump(GameScreen.playerSprite.x, GameScreen.playerSprite.y,
                                (stateVars[2] < 0 ? -1 : 1) * AudioEngine.random(Math.abs(stateVars[2])))) {
                            mode = 1;
                            place(1, -1);
                        }
                        break;
                    }
                    case 1:
                        // Degrees are converted to a 256-step circle, so 90 becomes 64. The trig
                        // results are scaled back by 256. Subtracting the sine makes positive
                        // angles move up.
                        moveTo(super.x + (AudioEngine.cosine(stateVars[1] * 256 / 360) * ((stateVars[3] < 0 ? -1 : 1) * AudioEngine.random(Math.abs(stateVars[3]))) / 256),
                                super.y - (AudioEngine.sine(stateVars[1] * 256 / 360) * ((stateVars[3] < 0 ? -1 : 1) * AudioEngine.random(Math.abs(stateVars[3]))) / 256));
                        // Bit 0 is set whenever the cosine is zero or negative.
                        if (AudioEngine.cosine(stateVars[1] * 256 / 360) > 0)
                            super.flags &= 0xFFFFFFFE;
                        else
                            super.flags |= 1;
                        break;
                }
                break;

            case 42:
                if (GameScreen.isBossWorld()) {
                    updateBehavior();
                } else
                    updateBlocked();
                break;

            case 43:
                updateBlocked2();
                break;

            case 21:
                processReadyAction();
                break;

            case -6:
                if (animator != null)
                    if (isAnimFinished())
                        clearFlags();
                break;

            case 12:
                if (AudioEngine.overlaps(bounds, GameScreen.playerSprite.canAct)) {
                    // Flag 0x20000 latches while the player overlaps, so the item is used at most
                    // once per contact. Leaving the area clears it.
                    if (!hasStateFlag(0x20000)) {
                        setStateFlag(0x20000);
                        boolean used = useItem(stateVars[2], stateVars[1], stateVars[3]);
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
                                && AudioEngine.overlaps(GameScreen.playerSprite.getBounds(), canAct))
                            enterState(1);
                        break;
                    case 1:
                        if (isAnimFinished())
                            enterState(2);
                        break;
                }
                break;

            case -5:
                // Removed as soon as it no longer overlaps the camera offset area.
                if (!AudioEngine.overlaps(canAct, GameScreen.cameraOffset))
                    clearFlags();
                break;

            case -4: {
                if (isAnimFinished()) {
                    active = false;
                    clearFlags();
                } else {
                    if (1 == animator.getFrame()) {
                        // On frame 1, a type -5 actor is spawned on the current tile, but only
                        // outside the boss world and only if that cell is not blocked.
                        if (!GameScreen.isBossWorld() && spawnOnHit) {
                            if (!GameScreen.isCellBlocked((super.x < 0 ? -1 : 1) * (AudioEngine.scale(Math.abs(super.x))) >> 4, (super.y < 0 ? -1 : 1) * (AudioEngine.scale(Math.abs(super.y))) >> 4, 18)) {
                                Character obj = (Character) Actor.spawn(new int[]{-5, 0,
                                        (super.x < 0 ? -1 : 1) * (AudioEngine.scale(Math.abs(super.x))),
                                        (super.y < 0 ? -1 : 1) * (AudioEngine.scale(Math.abs(super.y))),
                                        0});
                                obj.activate();
                                obj.depth = 0;
                            }
                        }
                    } else if (animator.getFrame() <= 3) {
                        // Frames 0, 2 and 3 apply the area effect. State 0 passes 999 to turnTo,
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
                            if (Actor.isAlive(Actor.actors[Actor.setup[s]])) {
                                Character obj = (Character) Actor.actors[Actor.setup[s]];
                                if (obj.active) {
                                    if (obj.range > 0) {
                                        if (!obj.dead) {
                                            int dist =
                                                    (GameScreen.distanceOf(obj.x - this.x, obj.y - this.y) < 0 ? -1 : 1) *
                                                            (AudioEngine.scale(Math.abs(GameScreen.distanceOf(obj.x - this.x, obj.y - this.y))));
                                            // Type 5 actors are hit within 50 scaled units and all
                                            // others within 58.
                                            int range = (obj.type == 5) ? 50 : 58;
                                            if (dist < range) {
                                                if (isVehicleType(obj.type)) {
                                                    if (!obj.dead) {
                                                        obj.turnTo(jaba, 8);
                                                        int pos[] = {x, y};
                                                        int reach = 1 * (AudioEngine.random(Math.abs(80)));
                                                        int push = 1 * (AudioEngine.random(Math.abs(48)));
                                                        Character ent = obj;
                                                        if (ent != null)
                                                            if (isVehicleType(ent.type)) {
                                                                int[] point = GameScreen.newPoint();
                                                                point[0] = ent.x;
                                                                point[1] = ent.y;
                                                                int[] astar = GameScreen.routeAround(point, pos);
                                                                int dis = GameScreen.pathLength(astar);
                                                                // knock back, weaker the farther away
                                                                if (dis <= reach) {
                                                                    GameScreen.clampPath(astar);
                                                                    // The push falls linearly with path distance. With
                                                                    // reach 80 and push 48, a distance of 20 pushes 36
                                                                    // and a distance of 80 pushes 0.
                                                                    int skip = push * (reach - dis) / reach;
                                                                    GameScreen.moveAlong(skip, astar);
                                                                    ent.velX = astar[0];
                                                                    ent.velY = astar[1];
                                                                    // The push is applied only if the destination tile
                                                                    // is walkable. The flag below is set either way.
                                                                    boolean solid = isWalkable((ent.x + ent.velX < 0 ? -1 : 1) * AudioEngine.scale(Math.abs(ent.x + ent.velX)) >> 4,
                                                                            (ent.y + ent.velY < 0 ? -1 : 1) * AudioEngine.scale(Math.abs(ent.y + ent.velY)) >> 4);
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
                                                                            ent.setAnimation(71, 1);
                                                                            ent.setTilt(7);
                                                                        } else {
                                                                            ent.setTilt(5);
                                                                        }
                                                                        ent.actionPending = false;
                                                                    }
                                                                } else if (ent.type == 22) {
                                                                    if (ent.actionPending) {
                                                                        if (ent.range <= 0) {
                                                                            ent.setAnimation(10, 1);
                                                                            ent.setFrame(7);
                                                                        } else {
                                                                            ent.setFrame(5);
                                                                        }
                                                                        ent.actionPending = false;
                                                                    }
                                                                } else if (ent.type == 18) {
                                                                    if (ent.actionPending) {
                                                                        if (ent.range <= 0) {
                                                                            ent.setAnimation(65, 1);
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
                                                            obj.turnTo(obj.stateVars[33] / 3, 8);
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
                                                        obj.turnTo(jaba, 8);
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
                    int len = stateVars[1] / 256;
                    int ang = stateVars[2] / 256;
                    int deg = (stateVars[3] + stateVars[1]) / 2 / 256;
                    int rad;
                    if (stateVars[4] < stateVars[2])
                        rad = stateVars[4] / 256 - 50;
                    else
                        rad = stateVars[2] / 256 - 50;
                    int dx = stateVars[3] / 256;
                    int dy = stateVars[4] / 256;
                    AudioEngine.drawRays(len, ang, deg, rad, dx, dy, stateVars[5]);
                    stateVars[5] += AudioEngine.unit / 16;
                    moveTo(AudioEngine.focusX << 8, AudioEngine.focusY << 8);
                    // The scale ramps up to 100 + unit/2 at the midpoint and back down to 100 at
                    // the end. With unit 256 it goes 108, 116, up to 164, then down to 100 after
                    // 16 ticks.
                    if (stateVars[5] <= AudioEngine.unit / 2)
                        setScale(100 + stateVars[5] / 2);
                    else
                        setScale(100 + (AudioEngine.unit / 2) - (stateVars[5] - (AudioEngine.unit / 2)));
                    // The end test is exact equality. Starting from 0 and adding unit/16 per tick,
                    // it is reached only when unit is a multiple of 16.
                    if (stateVars[5] == AudioEngine.unit) {
                        setScale(-1);
                        super.depth = 10;
                        super.mode = 0;
                        stateVars[5] = 0;
                        if (carrier != activeUnit)
                            place(7, 1);
                    }
                } else {
                    // The fade advances by 10 per tick until it reaches stateVars[6]. It then
                    // unpauses the game and returns focus to the player.
                    stateVars[5] += 10;
                    if (stateVars[5] >= stateVars[6]) {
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
                            audio.update(AudioEngine.deltaTime);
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
                                    if (AudioEngine.randBetween(0, 100) < 50)
                                        animState = attackAnim;
                                }
                                // animState is the horizontal step applied below, jittered by up
                                // to one unit either way.
                                animState += (AudioEngine.randBetween(-1, 1) * AudioEngine.unit);
                                if (GameScreen.currentBank == 7)
                                    if (super.drawX <= 200)
                                        animState = attackAnim;
                                updateFollow();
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
                                paused2 = false;
                            } else {
                                if (GameScreen.currentBank == 7) {
                                    if (GameScreen.currentBank == 7 && super.drawX <= 200) {
                                        animState = attackAnim;
                                    }
                                } else
                                    animState = morale;
                                updateFollow();
                                if (attackMode == 0) {
                                    Character pla = this;
                                    Character romeo = GameScreen.bossSprite;
                                    // The decoy is static and spawned only once, then reused by
                                    // every burst.
                                    if (decoy == null) {
                                        decoy = (Character) Actor.spawn(new int[]{0, -2, 0, 0, 0});
                                        decoy.activate();
                                    }
                                    GameScreen.setDirty(17);
                                    // The beam connects only within 40 pixels vertically. While it
                                    // does, the boss loses 25 every tick.
                                    if (Math.abs(romeo.drawY - pla.drawY) > 40) {
                                        paused2 = false;
                                    } else {
                                        paused2 = true;
                                        int[] julliet = romeo.getBounds();
                                        decoy.moveTo(julliet[2],
                                                (julliet[1] + julliet[3]) >> 1);
                                        decoy.place(25, -1);
                                        applyDamage(25);
                                        if (romeo.getState() == getUnitId(8) || romeo.getState() == getUnitId(1) || romeo.getState() == getUnitId(2)) {
                                            romeo.place(getUnitId(11) + AudioEngine.randBetween(0, 3), 1);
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
                                            int s = pla.pathDistance(romeo.x, romeo.y, true);
                                            int x = pla.x + AudioEngine.random(-50);
                                            int y = pla.y + AudioEngine.random(-58);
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
                                            targetX = AudioEngine.random(Layer.scrollX(1) + targetX);
                                            pla.spawnProjectile(x, y, targetX, romeo.y, s);
                                        }
                                } else
                                    updateBomb();
                            }
                            break;
                        case 3:
                            if (effect != null)
                                if (effect.getKind() == 2)
                                    GameScreen.playEffect(16);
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
                    // verticalDir 0 moves up, 1 moves down, and any other value holds still.
                    if (verticalDir == 0) {
                        velY = -verticalSpeed;
                    } else if (verticalDir == 1) {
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

}
