final class Character extends Actor {
    private static boolean paused3;
    public static boolean paused = false;
    private int velX;
    private int velY;
    private int attackDelay2;
    int speed;
    private int ammo;
    private Character carrier;
    private byte tag;
    private boolean enabled = true;
    private static boolean toggled;
    private static byte[] byteData;
    private static int counter;
    private static int timerValue;
    private static int stepValue;
    static Character leader;
    public static boolean spawnEnabled;
    public static boolean autoPilot;
    static int[][][] animSets;
    private static boolean locked;
    static boolean stateFlag;
    private static boolean switched;
    private static int[] table;
    private int[] primaryPath = null;
    private int[] secondaryPath = null;
    private boolean held = false;
    private static boolean frozen;
    private static boolean flipped;
    private static int bossSpeed;
    static boolean boss;
    private static boolean aggro;
    static int stage;
    private static int chargeLevel;
    private static boolean fleeing;
    private static Character focusTarget;
    public static final int IDLE_FRAME;
    private static int cost;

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

        int[] targetPath = screen.bossSprite.getPath();
        boolean hasPlayerLock = aggro || (screen.bossSprite.getState() == getUnitId(4)
            || super.mode == 4);
        if (!hasPlayerLock) {
            targetPath = screen.bossSprite.passMask;
        }

        boolean canAttack = (super.mode == 0 || super.mode == 4);
        boolean canHit = audio.overlaps(targetPath, passMask);
        if (canAttack && canHit) {
            // In mode 4 the boss is not claimed, so a fleeing instance never becomes the carrier.
            if (super.mode != 4) {
                screen.bossSprite.carrier = this;
            }

            Actor boss = screen.bossSprite;
            boolean carried = boss.mode == 9;
            boolean alphaFade = aggro || screen.bossSprite.getState() == getUnitId(4);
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

                if (screen.bossSprite.getState() == getUnitId(8) && audio.random(0, 100) > 70) {
                    int sprite2 = getUnitId(11) + audio.random(0, 3);
                    screen.bossSprite.place(sprite2, 1);
                }

                // Once the boss reaches this state, this instance dies. It passes its type to the
                // boss and releases the carrier link, so the boss outlives it.
                if (screen.bossSprite.getState() == getUnitId(4)) {
                    active = false;
                    dead = true;
                    screen.bossSprite.setType(super.type);
                    screen.bossSprite.carrier = null;
                }

                screen.delayAction(25);
            } else if (!fleeing && super.mode == 4) {
                velX = 0;
                velY = 0;
                super.depth++;
                fleeing = true;
                focusTarget = this;
                chargeLevel = 50;

                screen.bossSprite.carrier = null;
                Character self = this;
                int dx = 15;
                int dy = -1;
                moveBy(dx, dy, false);
            }
        } else if (screen.bossSprite.carrier != null && ((Actor) screen.bossSprite.carrier).id == super.id) {
            // Let go of the boss sprite if this one was the carrier.
            screen.bossSprite.carrier = null;
        }

        // Run the animation state machine
        switch (super.mode) {
            // Bob cycle: 0 waits out the timer, 1 rises by 3 to the cap of 40, 3 flips the step, 2
            // falls to the floor of -20, then back to 0. That is 60 units at 3 per tick, about 20
            // ticks each way.
            case 0:
                if (--super.timer <= 0) {
                    attackDelay2 = 3;
                    setState3(1);
                }
                break;
            case 1:
                z += attackDelay2;
                if (z >= 40) {
                    z = 40;
                    setState3(3);
                }
                break;
            case 2:
                z += attackDelay2;
                if (z <= -20) {
                    z = -20;
                    setState3(0);
                }
                break;
            case 3:
                // Mode 3 lasts a single tick. Mode 2 depends on this negation to move z downward.
                attackDelay2 = -attackDelay2;
                setState3(2);
                break;
        }

        ammo = z;
        if (velX != 0 || velY != 0) {
            setX(super.x + velX);
            setY(super.y + velY);
        }

        // Despawn actor if offscreen
        int frameW = animator.getCurrentFrame().getWidth(animator.getFrameIndex());
        int frameH = animator.getCurrentFrame().getHeight(animator.getFrameIndex());
        super.anchorX = frameW;
        super.anchorY = frameH;

        int clipLeft = view.getScrollX(1) - frameW;
        // The sign is kept while only the magnitude passes through root. The bottom bound also
        // adds 240 plus the frame height. No right-hand bound is checked.
        int clipWest = audio.root(Math.abs(clipLeft)) * (clipLeft < 0 ? -1 : 1);
        int clipTop = view.getScrollY(1) - frameH;
        int clipNorth = audio.root(Math.abs(clipTop)) * (clipTop < 0 ? -1 : 1);
        int clipBot = view.getScrollY(1) + 240 + frameH;
        int clipSouth = audio.root(Math.abs(clipBot)) * (clipBot < 0 ? -1 : 1);

        boolean offLeft = super.x < clipWest;
        boolean offTop = super.y < clipNorth;
        boolean offBot = super.y > clipSouth;

        if (offLeft || offTop || offBot) {
            active = false;
            dead = true;
        }
        if (!boss && !isVisible()) {
            active = false;
            dead = true;
        }

        animator.update(audio.deltaTime);
    }

    private void updateBehavior() {
        if (!active) {
            return;
        }

        switch (super.mode) {
            case 0:
                // Mode 0 chases the player. Touching the player's footprint removes this instance
                // and plays the hit sound.
                super.extra = pathDistance(screen.playerSprite.x, screen.playerSprite.y, true);

                // Detect collision with player and die.
                if (audio.overlaps(getFootprint(), screen.playerSprite.getFootprint())) {
                    screen.removeCharacter(this);
                    audio.playHit();
                }
                break;
            case 1:
                speed = IDLE_FRAME;
                // Bit 0 of flags selects extra 6 instead of 2.
                if ((super.flags & 1) != 0) {
                    super.extra = 6;
                } else {
                    super.extra = 2;
                }

                // Detect offscreen and remove.
                boolean offscreen = !isVisible();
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
                super.timer = 25 + audio.random(0, 6);
                break;
            case 1:
                surrogateC = 5;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                super.timer = 25 + audio.random(0, 6);
                break;
            case 2:
                surrogateC = 5;
                surrogateN = -1;
                moveBy(surrogateC, surrogateN, false);
                super.timer = 25 + audio.random(0, 6);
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
        cost = screen.sprites[11].getTileIndex(61);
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
        Actor fleeTarget = screen.isBossWorld() ? screen.bossSprite : screen.playerSprite;
        if (screen.isFirstWorld()) {
            fleeTarget = leader;
        }
        boolean seesTarget = screen.canSee(fleeTarget.x, fleeTarget.y, passMask);
        dead = !seesTarget;
        int blinkRegion = screen.findSlot(data[6]);
        if (seesTarget || blinkRegion != -1) {
            screen.blinkTick = data[6] - 6;
        } else {
            screen.blinkTick = -1;
        }
        if (dead) {
            screen.resetBlink();
        } else {
            screen.updateBlink();
        }

        boolean warpRegionBusy = seesTarget && screen.isSlotBlocked(data[6]);
        boolean nearRegionBusy = seesTarget && blinkRegion != -1 && screen.isSlotBlocked(blinkRegion);
        boolean blocked = warpRegionBusy || nearRegionBusy || screen.isDirectionHeld();
        if (blocked) {
            // Flag bit 0x2000 makes a block fatal. The blink is cleared either way.
            if ((super.mode & 0x2000) != 0) {
                active = false;
                dead = true;
            }
            screen.blinkTick = -1;
            screen.resetBlink();
        }
    }

}
