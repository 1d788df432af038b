final class Character extends Actor {
    private static boolean paused2;
    private int lastState;
    int maxHp;
    private boolean active2 = true;
    private int mode2;
    private static boolean paused3;
    public static final int[] directionDeltas;
    private static byte[] blockMap;
    private int aimLock = -1;
    private static boolean canMove;
    public static boolean bombActive;
    private boolean facing = false;
    public int[] gridCells;
    public int[] pathCells;
    private static boolean initialized;
    static int waypointX;
    static int waypointY;
    private static int[] scratch;
    private int[] pathPoints = null;
    private int[] homePoint = null;
    private boolean active;
    private Character homePiece;
    private Character aimPiece;
    private Animator aimPath;
    private int aimMode;
    /**
     * Up to four action ids; a negative entry marks an unused slot.
     */
    private short[] actionQueue = new short[4];
    private byte[] frameData2 = new byte[4];
    private byte[] frameY = new byte[4];
    private int cycleIndex = 0;
    private boolean animating = false;
    private int frameIndex = 0;
    private boolean attacking = false;
    private int lastTick = 0;
    private int chaseTimer = 0;
    private Character animPiece = null;
    private static boolean paused1;
    private boolean dead = false;
    public Character target = null;
    private Character companion = null;
    private Character fallbackTarget = null;
    private int[] cachedPath = null;
    public int[] aimTarget = null;
    private int hitCount;
    private boolean ambushing = false;
    private int aimState = -1;
    private int[] altPath = null;
    static byte[] frameTiles;
    static int countX;
    static int countY;
    static int countZ;
    private Actor[] neighbors;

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
        if (((Actor) fallbackTarget).range <= 0) {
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
        if (((Actor) piece).type == 9) {
            int[] pl = new int[] {
                (((Actor) piece).x < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(((Actor) piece).x)) >> 4,
                (((Actor) piece).y < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(((Actor) piece).y)) >> 4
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
            int centerX = (bounds = other.canAct)[0] + bounds[2] >> 1;
            int centerY = bounds[1] + bounds[3] >> 1;
            int stepX = 0;
            int stepY = 0;
            int tileX = (centerX < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerX)) >> 4;
            int tileY = (centerY < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerY)) >> 4;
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
                point[0] = (((centerX < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerX)) + offsetX >> 4 << 4) + 8 < 0 ? -1 : 1)
                        * AudioEngine.intToFixed(Math.abs(((centerX < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerX)) + offsetX >> 4 << 4) + 8));
                point[1] = (((centerY < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerY)) + offsetY >> 4 << 4) + 8 < 0 ? -1 : 1)
                        * AudioEngine.intToFixed(Math.abs(((centerY < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(centerY)) + offsetY >> 4 << 4) + 8));
                return;
            }
        }
    }

    private void snapToActor(int n) {
        if (n > 0) {
            Actor actor = (Character) Actor.fromId(n);
            if ((Character) Actor.fromId(n) != null) {
                snapTo(actor.x, actor.y);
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
            this.animPiece = (Character) Actor.fromId(n);
        }
        if (this.animPiece == null) {
            return;
        }
        this.frameData2[0] = (byte)this.homePiece.data[5];
        this.frameY[0] = (byte)this.homePiece.data[6];
        this.frameData2[1] = (byte)this.homePiece.data[7];
        this.frameY[1] = (byte)this.homePiece.data[8];
        this.frameData2[2] = (byte)this.homePiece.data[9];
        this.frameY[2] = (byte)this.homePiece.data[10];
        this.frameData2[3] = (byte)this.homePiece.data[11];
        this.frameY[3] = (byte)this.homePiece.data[12];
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
        if (GameScreen.isTimeUp(this.lastTick, character.chaseTimer) && character.chaseTimer > 0) {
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
            super.extra = (byte)GameScreen.directionTo(this.getTargetPosition(this.actionQueue[this.cycleIndex]), new int[] { super.x, super.y });
            this.setMode(3);
        }
    }

    private int[] getTargetPosition(int n) {
        final int[] newPoint = GameScreen.newPoint();
        Actor characterInstance = null;
        if (n > 0) {
            characterInstance = (Character) Actor.fromId(n);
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
                this.setActive(this.aimPiece, false);
                this.aimPiece = null;
                this.aimPath = null;
            }
            return;
        }
        // The aim piece is spawned lazily, once, and disabled. A negative mode hides it and drops
        // both references, so the next call spawns a fresh one.
        if (this.aimPath == null) {
            this.aimPiece = (Character) Actor.spawnFromData(new int[] { -9, 0, 0, 0, 0 });
            this.aimPiece.enabled = false;
            this.aimPath = new Animator(GameScreen.sprites[3], super.x, super.y);
        }
        // The animation restarts only when the aim piece was inactive, so repeated calls while it
        // is shown do not reset it. Mode 2 passes -1 where other modes pass 1.
        if (!isActive2(this.aimPiece)) {
            this.setActive(this.aimPiece, true);
            this.aimPath.play(mode, (mode == 2) ? -1 : 1, true);
        }
    }

    private boolean isAimingAt(int fixed) {
        if (this.aimPiece == null || this.aimPath == null || !this.aimPiece.enabled) {
            return false;
        }
        // True only when the aim animation is in the requested state and has finished.
        if (this.aimPath.currentState() != fixed || !this.aimPath.isFinished()) {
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
        if (!isActive(this.target)) {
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
        if (self.isWithinRange(dest.x, dest.y, range) && ((Actor) self).depth <= dest.depth) {
            return GameScreen.isPathClear((((Actor) self).x < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(((Actor) self).x)),
                    (((Actor) self).y < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(((Actor) self).y)),
                    (dest.x < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(dest.x)),
                    (dest.y < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(dest.y)), 17);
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

    private void setState(int n) {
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
                AudioEngine.waitTicks(0, 100);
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
                if (this.mode2 == 1 && super.mode == 4 && isActive(this.target)) {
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
                    this.setMotion(30, -1);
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
                GameScreen.playSfx(33);
                this.setActive(this.aimPiece, false);
                super.depth = 9;
                break;
            }
            default:
                break;
        }
        super.mode = n;
        // The state-2 aim animation is hidden on entering any state except 6.
        if (n != 6 && isActive2(this.aimPiece) && this.aimPath != null && this.aimPath.currentState() == 2) {
            this.setActive(this.aimPiece, false);
        }
    }

    private void steerToTarget() {
        // In mode 16 the route is traced from the shared waypoint to this character rather than
        // from it, because n3 is 1. Otherwise target must be non-null.
        if (super.mode == 16) {
            this.applyOffset(Character.waypointX, Character.waypointY, 1);
        }
        else {
            this.applyOffset(((Actor) this.target).x, ((Actor) this.target).y, 0);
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
            this.applyOffset(Character.waypointX, Character.waypointY, 1);
        }
        else {
            this.applyOffset(((Actor) this.target).x, ((Actor) this.target).y, 0);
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
            r = GameScreen.traceRoute(n, n2, super.x, super.y, false);
        }
        else if (n3 == 0) {
            r = GameScreen.traceRoute(super.x, super.y, n, n2, false);
        }
        this.data[17] = r[0];
        this.data[18] = r[1];
    }

    private boolean canJump() {
        boolean moved = false;
        final int x = super.x;
        final int y = super.y;
        final int angle = AudioEngine.angleOf(this.data[17], this.data[18]);
        int speed = this.data[16];
        // Speed example: data[16] = 10 becomes 20 with the boost, and 20 * 7 / 10 = 14 in mode 5.
        // The integer division truncates.
        if (this.hasSpeedBoost()) {
            speed <<= 1;
        }
        if (super.mode == 5) {
            speed = speed * 7 / 10;
        }
        final int dx = GameScreen.cosScaled(speed, angle);
        final int dy = GameScreen.sinScaled(speed, angle);
        final int nextX = x + dx;
        final int nextY = y + dy;
        // Positions are fixed-point. Each conversion takes the absolute value, converts it and
        // puts the sign back, so positive and negative coordinates round the same way; the
        // following >> 4 turns pixels into 16-pixel tiles. For example, pixel 37 is tile 2, whose
        // center is (2 << 4) + 8 = 40.
        if (this.isReachable((nextX < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(nextX)) >> 4,
                (nextY < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(nextY)) >> 4)) {
            this.snapTo(nextX, nextY);
            moved = true;
        }
        else if (!this.isReachable((super.x < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(super.x)) >> 4,
                (super.y < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(super.y)) >> 4)) {
            // center of the current tile, in pixels
            final int centerX = ((super.x < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(super.x)) >> 4 << 4) + 8;
            final int centerY = ((super.y < 0 ? -1 : 1) * AudioEngine.fixedToInt(Math.abs(super.y)) >> 4 << 4) + 8;
            if (this.isReachable(centerX >> 4, centerY >> 4)) {
                this.snapTo((centerX < 0 ? -1 : 1) * AudioEngine.intToFixed(Math.abs(centerX)),
                        (centerY < 0 ? -1 : 1) * AudioEngine.intToFixed(Math.abs(centerY)));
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
                for (int i = minX; i < maxX; i += 16) {
                    for (int j = minY; j < maxY; j += 16) {
                        if (this.isReachable(i >> 4, j >> 4)) {
                            this.snapTo((i < 0 ? -1 : 1) * AudioEngine.intToFixed(Math.abs(i)),
                                    (j < 0 ? -1 : 1) * AudioEngine.intToFixed(Math.abs(j)));
                            moved = true;
                            break;
                        }
                    }
                }
            }
        }
        return moved;
    }
}
