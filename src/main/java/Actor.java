/*
 * Keeps a pool of up to 1200 game objects built from integer records by spawn. Each frame,
 * updateAll culls them against the view, advances them and rebuilds four short index lists into
 * the pool. drawAll then draws them back to front. visibleList holds actors whose advance runs,
 * and drawList holds actors that effect-carrying actors can hit. solidList and solidIndex split
 * live actors into individually drawn ones and ones flagged 0x4000000 for batched drawing.
 * Positions and bounds are fixed-point values from AudioEngine.toFixed, while drawX and drawY are
 * screen pixels. Icon and tile sprites load lazily once spawn marks them needed.
 */
import javax.microedition.lcdui.Graphics;

class Actor implements GameSettings
{
    /**
     * Shared lists and sprite caches start null: spawn allocates the index lists and initArrays
     * the sprite banks, so nothing may read them before those calls.
     */
    static
    {
        Actor.visibleList = null;
        Actor.drawList = null;
        Actor.solidList = null;
        Actor.solidIndex = null;
        Actor.icons = null;
        Actor.copySprite = null;
        Actor.iconNeeded = null;
        Actor.iconLoaded = null;
        Actor.tiles = null;
        Actor.tileNeeded = null;
        Actor.tileLoaded = null;
    }
    
    /**
     * Kind of object; -1 marks a free slot that spawn may reuse and updateAll skips, and the types
     * isBlocked accepts are built as Character.
     */
    int type;
    int id;
    /**
     * Bit set read with hasFlag. Bit 31 (Integer.MIN_VALUE) keeps an actor processed outside the
     * cull area, and bits 0x1 and 0x2 act as horizontal and vertical flips in bounds and batched
     * drawing.
     */
    int flags;
    /**
     * Screen pixel position written by updateDrawPos: the world position converted to pixels minus
     * the camera.
     */
    int drawX;
    int drawY;
    /**
     * World position in fixed point; change it through moveTo, setX or setY so dirty is set and
     * bounds are recomputed on the next updateAll.
     */
    int x;
    int y;
    int z;
    /**
     * Main animation, created once by attachAnimator; updateAll advances it by frameDelta and
     * drops it when the slot is freed.
     */
    Animator animator;
    /**
     * Overlay animation created by attachEffect and drawn above the actor by setDrawPos.
     */
    Animator effect;
    /**
     * Decides visibleList membership for types other than -10, 35, -8 and -11, and gates the
     * proximity test and some drawList checks.
     */
    boolean active;
    boolean pushable;
    /**
     * Flight state of a type 35 projectile: 0 while moving toward its target, 1 once setMode has
     * handled arrival.
     */
    int mode;
    /**
     * Pool of 1200 slots; every index list stores positions in this array as shorts.
     */
    static Actor[] actors;
    /**
     * Count of slots ever filled from null; reusing a freed slot does not raise it, so loops
     * bounded by it still reach every live actor.
     */
    static int actorCount;
    /**
     * Palette index handed to the sprite before drawing; setup reads it from the record and
     * applyFlags may override it.
     */
    int slot;
    /**
     * Indices of actors whose advance runs this frame, rebuilt by updateAll.
     */
    static short[] visibleList;
    static int visibleCount;
    private static int drawCount;
    /**
     * Indices of actors that the proximity test of an effect-carrying actor in updateAll can hit.
     */
    private static short[] drawList;
    static int solidCount;
    /**
     * Indices of live, non-dead actors drawn one by one in drawAll after depth sorting.
     */
    static short[] solidList;
    /**
     * Indices of live actors flagged 0x4000000, drawn as a batch by the type 3 tick and redrawn by
     * drawAll where they overlap certain actors.
     */
    private static short[] solidIndex;
    private static int solidTotal;
    static Sprite[] icons;
    /**
     * Second sprite for tile 0 sharing its data but using palette 1; tickBlended swaps it in for
     * actors that isFlagged selects.
     */
    private static Sprite copySprite;
    /**
     * iconNeeded marks icons some spawned actor uses, iconLoaded marks ones loadFrame finished, so
     * each icon loads at most once.
     */
    private static boolean[] iconNeeded;
    private static boolean[] iconLoaded;
    static Sprite[] tiles;
    private static boolean[] tileNeeded;
    private static boolean[] tileLoaded;
    /**
     * When not -1, spawn overwrites the new actor's frameState with it after setup; setMode sets
     * it around one spawn and restores -1 right after.
     */
    private static int forcedState = -1;
    private static int marginTop = -AudioEngine.toFixed(18);
    private static int marginNear = -AudioEngine.toFixed(5);
    private static int marginSide = AudioEngine.toFixed(8);
    private static int marginWide = AudioEngine.toFixed(12);
    
    
    /**
     * Starts as a free slot (type -1) facing 1 with its own bounds and collision arrays; spawn and
     * setup fill in the rest.
     */
    Actor() {
        this.type = -1;
        this.drawX = 0;
        this.drawY = 0;
        this.pushable = false;
        this.bounds = new int[4];
        this.collisionBox = new int[4];
        this.frameId = -1;
        this.frameState = 0;
        this.facing = 1;
        this.dead = false;
        this.slot = 0;
        this.animator = null;
    }
    
    /**
     * Draws one frame of actors. solidList is sorted so lower depth, then lower y, then lower x
     * draw first and are covered by later ones. Each actor's screen position is refreshed before
     * its tick does the drawing.
     */
    static void drawAll() {
        GameScreen.startFrameTimer();
        GameScreen.cursor.tick();
        GameScreen.markStage(0);
        Character.redraw = true;
        GameScreen.startFrameTimer();
        sortByDepth(Actor.solidList, Actor.solidCount);
        for (int i = 0; i < Actor.solidCount; ++i) {
            final Actor actor = Actor.actors[Actor.solidList[i]];
            actor.updateDrawPos();
            // Type 16 actors are left undrawn only while the current bank's screen is visible, a
            // player sprite exists and the game is paused; every other actor draws.
            if (!GameScreen.screenVisible[GameScreen.currentBank] || GameScreen.playerSprite == null || !GameScreen.paused || actor.type != 16) {
                actor.tick();
                boolean inView;
                switch (actor.type) {
                    case 5:
                    case 6:
                    case 18:
                    case 22:
                    case 23:
                    case 30:
                        // Only these types, and only while their bounds meet the clip rectangle,
                        // trigger the redraw pass below.
                        inView = isInView(actor, 0, 0);
                        break;
                    default:
                        inView = false;
                        break;
                }
                if (inView) {
                    // barBounds now holds this actor's screen rectangle as left, top, right,
                    // bottom: the region batched actors must be repainted into.
                    fillBounds(actor, GameScreen.barBounds);
                    // redraw background-layer actors that should appear in front of this one
                    for (int j = 0; j < Actor.solidTotal; ++j) {
                        final Actor back = Actor.actors[Actor.solidIndex[j]];
                        // back is repainted when it sorts at or after actor, equal keys included,
                        // because isAfter(actor, back) is then false.
                        if (!isAfter(actor, back)) {
                            back.updateDrawPos();
                            fillBounds(back, Actor.tmpRect);
                            if (AudioEngine.intersects(Actor.tmpRect, GameScreen.barBounds)) {
                                final int left = Math.max(Actor.tmpRect[0], GameScreen.barBounds[0]);
                                final int top = Math.max(Actor.tmpRect[1], GameScreen.barBounds[1]);
                                // Clips to the overlap so only the covered part is repainted:
                                // actor [10,20,50,60] and back [30,0,80,40] give a clip at (30,20)
                                // of size 20 by 20.
                                AudioEngine.setClip(left, top, Math.min(Actor.tmpRect[2], GameScreen.barBounds[2]) - left, Math.min(Actor.tmpRect[3], GameScreen.barBounds[3]) - top);
                                back.tick();
                            }
                        }
                    }
                    // Restores the full 400 by 240 screen clip before the next actor draws.
                    AudioEngine.setClip(0, 0, 400, 240);
                }
            }
        }
        // Tiles and effects are drawn after every actor, so they appear on top of all of them.
        GameScreen.drawVisibleTiles(AudioEngine.graphics);
        Character.drawEffects();
        GameScreen.markStage(1);
    }
    
    /**
     * Readies every occupied slot after a level's actors are spawned. activate builds animators
     * first, because bounds and collision boxes are computed from them. It scans all 1200 slots,
     * so spawn must already have allocated the pool.
     */
    static void prepareAll() {
        for (int i = 0; i < 1200; ++i) {
            final Actor actor = Actor.actors[i];
            if (actor != null) {
                actor.activate();
                actor.updateBounds();
                actor.refreshSolid();
                // Bit 0x80000 (524288), set by spawn when a type 2 or 8 record has data[2] of 2,
                // gets an effect overlay and proximity timer.
                if (actor.hasFlag(524288)) {
                    attachEffect(actor);
                }
                boolean still;
                switch (actor.type) {
                    case 2:
                    case 8:
                        // A type 2 or 8 actor whose animation has exactly one frame and lacks bit
                        // 0x8000000 never changes. Bit 0x4000000 then routes it to solidIndex in
                        // updateAll, so the type 3 batch draws it.
                        still = !actor.hasFlag(134217728) && actor.animator != null && actor.animator.frameCount() == 1;
                        break;
                    default:
                        still = false;
                        break;
                }
                if (still) {
                    actor.setFlag(67108864);
                }
            }
        }
    }
    
    /**
     * Empties the pool and drops the index lists so the next spawn reallocates them; sprite banks
     * are released separately by releaseArrays.
     */
    static void clearAll() {
        for (int i = 0; i < 1200; ++i) {
            if (Actor.actors[i] != null) {
                Actor.actors[i] = null;
            }
        }
        Actor.actorCount = 0;
        Actor.actors = null;
        Actor.visibleList = null;
        Actor.solidList = null;
        Actor.drawList = null;
        Actor.solidIndex = null;
    }
    
    /**
     * Per-frame update in two passes. The first culls each actor against the view, sorts it into
     * the index lists and steps its animations. The second runs advance for listed actors and the
     * effect proximity test. drawAll relies on the lists this leaves behind.
     */
    static void updateAll() {
        GameScreen.startFrameTimer();
        Actor.visibleCount = 0;
        Actor.solidCount = 0;
        Actor.drawCount = 0;
        Actor.solidTotal = 0;
        // near widens the clip rectangle by 48 pixels on every side and far by a full 400 by 240
        // screen, both in fixed point.
        final int[] near = new int[4];
        final int[] far = new int[4];
        // In the first or boss world every actor is culled against the wide area; elsewhere only
        // actors with bit 0x40000000 are.
        final boolean wide = GameScreen.isFirstWorld() || GameScreen.isBossWorld();
        near[0] = GameScreen.clipBounds[0] - hitHalfWidth;
        near[1] = GameScreen.clipBounds[1] - hitHalfHeight;
        near[2] = GameScreen.clipBounds[2] + hitHalfWidth;
        near[3] = GameScreen.clipBounds[3] + hitHalfHeight;
        far[0] = GameScreen.clipBounds[0] - viewHalfWidth;
        far[1] = GameScreen.clipBounds[1] - viewHalfHeight;
        far[2] = GameScreen.clipBounds[2] + viewHalfWidth;
        far[3] = GameScreen.clipBounds[3] + viewHalfHeight;
        for (int i = 0; i < Actor.actorCount; ++i) {
            final Actor actor = Actor.actors[i];
            if (actor == null) {
                continue;
            }
            // A freed slot drops its animator and joins no list.
            if (actor.type == -1) {
                actor.animator = null;
                continue;
            }
            final int[] area = (!wide && !actor.hasFlag(1073741824)) ? near : far;
            // Bounds are recomputed only after a move or direction change set dirty, and before
            // culling so the test sees the current position.
            if (actor.dirty) {
                actor.updateBounds();
                actor.dirty = false;
            }
            final boolean alwaysActive = actor.type == 24 || actor.type == 23;
            // Outside the area and without bit 31 the actor is skipped, except types 23 and 24,
            // which are always processed; Character types are deactivated as they leave.
            if (!actor.hasFlag(Integer.MIN_VALUE) && !AudioEngine.intersects(actor.bounds, area) && !alwaysActive) {
                if (isBlocked(actor.type)) {
                    Character.deactivate((Character) actor);
                }
                continue;
            }
            // Types -10, 35, -8 and -11 run advance whenever in range; others only while active.
            // The collision box is refreshed here so the proximity test uses current values.
            if (actor.type == -10 || actor.type == 35 || actor.type == -8 || actor.type == -11 || actor.active) {
                actor.refreshSolid();
                Actor.visibleList[Actor.visibleCount++] = (short) i;
            }
            boolean affected;
            if (actor.type == 23) {
                affected = true;
            }
            else if (actor.type == 39) {
                affected = true;
            }
            else {
                switch (actor.type) {
                    case 2:
                    case 8:
                        // Types 2 and 8 are hit targets only while alive and carrying bit 0x40000,
                        // which spawn sets when their data[2] is 1.
                        affected = !actor.dead && (actor.flags & 0x40000) != 0;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 18:
                    case 22:
                        affected = actor.active && ((Character) actor).isReactive();
                        break;
                    default:
                        affected = false;
                        break;
                }
            }
            if (affected) {
                Actor.drawList[Actor.drawCount++] = (short) i;
            }
            // Dead actors and type 3 are neither animated nor listed for drawing; animations
            // advance by frameDelta once per frame here.
            if (!actor.dead && actor.type != 3) {
                if (actor.animator != null) {
                    actor.animator.update(AudioEngine.frameDelta);
                }
                if (actor.effect != null) {
                    actor.effect.update(AudioEngine.frameDelta);
                }
                // Bit 0x4000000 sends the actor to the batched list instead of the individually
                // drawn one. Each list holds 200 entries, so more than 200 qualifying actors in
                // one frame throw ArrayIndexOutOfBoundsException.
                if (actor.hasFlag(67108864)) {
                    Actor.solidIndex[Actor.solidTotal++] = (short) i;
                }
                else {
                    Actor.solidList[Actor.solidCount++] = (short) i;
                }
            }
        }
        GameScreen.markStage(6);
        // updating stays true for the whole advance pass and is cleared before postUpdate.
        GameScreen.updating = true;
        for (int i = 0; i < Actor.visibleCount; ++i) {
            final Actor actor = Actor.actors[Actor.visibleList[i]];
            // advance is skipped only when bit 0x10000000 is set without bit 0x20000000.
            if (!actor.hasFlag(268435456) || actor.hasFlag(536870912)) {
                actor.advance();
            }
            if (actor.hasFlag(524288)) {
                // The test fires when the countdown reaches zero and then re-arms to 10..40. A
                // timer of 1 drops to 0, runs the test and is reset at the end of this block.
                if (actor.timer > 0) {
                    --actor.timer;
                }
                if (actor.active && actor.timer == 0) {
                    // Skipped while currentScreen is 2, though the timer still counts and re-arms.
                    if (GameScreen.currentScreen != 2) {
                        // Grows a copy of the actor's bounds by 15 pixels in fixed point on each
                        // side into tmpRect.
                        final int reach = 1 * AudioEngine.toFixed(Math.abs(15));
                        System.arraycopy(actor.bounds, 0, Actor.tmpRect, 0, Actor.tmpRect.length);
                        Actor.tmpRect[0] -= reach;
                        Actor.tmpRect[1] -= reach;
                        Actor.tmpRect[2] += reach;
                        Actor.tmpRect[3] += reach;
                        for (int j = 0; j < Actor.drawCount; ++j) {
                            final Actor other = Actor.actors[Actor.drawList[j]];
                            int[] otherArea;
                            // Type 5 and 39 targets are tested with their current animation
                            // rectangle, type 23 with its collision box, all others with bounds.
                            switch (other.type) {
                                case 5:
                                case 39:
                                    otherArea = other.currentBounds();
                                    break;
                                case 23:
                                    otherArea = other.collisionBox;
                                    break;
                                default:
                                    otherArea = other.bounds;
                                    break;
                            }
                            if (AudioEngine.intersects(Actor.tmpRect, otherArea)) {
                                if (other == GameScreen.playerSprite) {
                                    Character.touchPlayer();
                                }
                                else {
                                    switch (other.type) {
                                        case 2:
                                        case 8:
                                            if (!other.hasFlag(524288)) {
                                                // A type 2 or 8 target without an effect gets a
                                                // burst of 3 to 8 particles and its own effect. From
                                                // then on it runs the same test on its neighbours.
                                                spawnBurst(GameScreen.randomBetween(3, 8), other.x, other.y, -1);
                                                attachEffect(other);
                                            }
                                            break;
                                        case 4:
                                            // Type 4 targets react only when data[1] is 6.
                                            if (other.data[1] == 6) {
                                                ((Character) other).trigger();
                                            }
                                            break;
                                        case 39:
                                            // A type 39 target is hit only while active, alive,
                                            // with frameId 19 showing animation 18; marking it
                                            // dead and inactive keeps it from being hit again.
                                            if (other.active && !other.dead && other.frameId == 19 && other.getState() == 18) {
                                                other.dead = true;
                                                other.active = false;
                                                ((Character) other).respond(other.x, other.y, 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (actor.timer == 0) {
                    actor.timer = GameScreen.randomBetween(10, 40);
                }
            }
        }
        GameScreen.updating = false;
        Character.postUpdate();
        GameScreen.markStage(5);
    }
    
    /**
     * Frees the slot: type -1 lets spawn reuse it and makes updateAll drop its animator; id,
     * position and other fields stay as they were.
     */
    final void clearFlags() {
        this.type = -1;
        this.pushable = false;
    }
    
    /**
     * Linear search of the used slots that returns the first actor with that id, or null. Freed
     * slots keep their id, so a type -1 actor can match.
     */
    static Actor findById(final int n) {
        for (int i = 0; i < Actor.actorCount; ++i) {
            if (Actor.actors[i] != null && Actor.actors[i].id == n) {
                return Actor.actors[i];
            }
        }
        return null;
    }
    
    /**
     * Looks up the sprite for frameId in the set chosen by frameState through
     * GameScreen.spriteFor; callers such as attachAnimator and computeSpriteBounds check for null.
     */
    final Sprite currentSprite() {
        return GameScreen.spriteFor(this.frameId, this.frameState);
    }
    
    /**
     * Allocates 35 icon and 6 tile slots with their flags, and marks icons 0, 3 and 33 needed
     * before any actor asks. It must run before spawn marks needs or loadFrame and loadTile read
     * the flags.
     */
    static void initArrays() {
        Actor.icons = new Sprite[35];
        Actor.iconNeeded = new boolean[35];
        Actor.iconLoaded = new boolean[35];
        Actor.tiles = new Sprite[6];
        Actor.tileNeeded = new boolean[6];
        Actor.tileLoaded = new boolean[6];
        Actor.iconNeeded[0] = true;
        Actor.iconNeeded[3] = true;
        Actor.iconNeeded[33] = true;
    }
    
    /**
     * Releases every loaded sprite and drops the flag arrays, so initArrays must run again before
     * the next spawn, loadFrame or loadTile.
     */
    static void releaseArrays() {
        if (Actor.tiles != null) {
            for (int i = 0; i < 6; ++i) {
                if (Actor.tiles[i] != null) {
                    Actor.tiles[i].release();
                }
                Actor.tiles[i] = null;
            }
        }
        Actor.tileNeeded = null;
        Actor.tileLoaded = null;
        if (Actor.icons != null) {
            for (int i = 0; i < 35; ++i) {
                if (Actor.icons[i] != null) {
                    Actor.icons[i].release();
                }
                Actor.icons[i] = null;
            }
        }
        Actor.copySprite = null;
        Actor.iconNeeded = null;
        Actor.iconLoaded = null;
    }
    
    /**
     * True for every type except the listed ones. createActor builds a Character for the true
     * cases, which is what makes the Character casts in updateAll hold.
     */
    private static boolean isBlocked(final int n) {
        switch (n) {
            case -11:
            case -10:
            case -8:
            case -1:
            case 2:
            case 3:
            case 35:
            case 44:
                return false;
            default:
                return true;
        }
    }
    
    static boolean isBlockedActor(final Actor actor) {
        return isBlocked(actor.type);
    }
    
    private static Actor createActor(final int n) {
        if (isBlocked(n)) {
            return new Character();
        }
        return new Actor();
    }
    
    /**
     * Builds an actor from an integer record: [0] type, [1] id, [2] and [3] pixel x and y, and
     * later entries read per type by setup. It takes the first slot that is null or freed; when
     * all 1200 are live, actor stays null and the method throws NullPointerException.
     */
    static Actor spawn(final int[] array) {
        Actor actor = null;
        if (Actor.actors == null) {
            Actor.actors = new Actor[1200];
        }
        if (Actor.visibleList == null) {
            Actor.visibleList = new short[200];
            Actor.drawList = new short[200];
        }
        if (Actor.solidList == null) {
            Actor.solidList = new short[200];
            Actor.solidIndex = new short[200];
            Actor.solidTotal = 0;
        }
        final int n = array[0];
        for (int i = 0; i < 1200; ++i) {
            if (Actor.actors[i] == null) {
                Actor.actors[i] = (actor = createActor(n));
                // Only filling a null slot raises actorCount; reusing a freed slot leaves it
                // unchanged.
                ++Actor.actorCount;
                break;
            }
            if (Actor.actors[i].type == -1) {
                Actor.actors[i] = (actor = createActor(n));
                break;
            }
        }
        actor.type = array[0];
        // Pixels become fixed point by magnitude with the sign put back, so -3 becomes -toFixed(3)
        // and negatives round like positives.
        actor.moveTo((array[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(array[2])), (array[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(array[3])));
        actor.frameId = -1;
        actor.frameState = 0;
        actor.id = array[1];
        actor.active = true;
        actor.dead = false;
        actor.setup(array);
        // pushable is decided after setup, so isSolidActor sees the fully set-up actor.
        actor.pushable = GameScreen.isSolidActor(actor);
        final int facing = actor.type;
        int n2 = -1;
        switch (facing) {
            case 2:
                n2 = 2;
                break;
            case 8:
                n2 = 2;
                break;
        }
        // Types 2 and 8 read data[2]: 1 sets bit 0x40000, making them drawList targets, and 2 sets
        // bit 0x80000, giving them an effect in prepareAll.
        if (n2 >= 0) {
            if (actor.data[2] == 1) {
                final Actor actor2 = actor;
                actor2.flags |= 0x40000;
            }
            if (actor.data[2] == 2) {
                final Actor actor3 = actor;
                actor3.flags |= 0x80000;
            }
        }
        // forcedState replaces whatever frameState setup chose.
        if (Actor.forcedState != -1) {
            actor.frameState = Actor.forcedState;
        }
        // Marks the sprites this actor needs. frameState 2 uses a tile, so frameId must be below 6
        // there, and frameState 0 uses an icon, with frameId 13 also pulling in icon 15. Icon 16
        // is marked for every actor with a frameId because draw and fillBounds use it.
        if (actor.frameId > -1) {
            if (actor.frameState == 2) {
                Actor.tileNeeded[actor.frameId] = true;
            }
            else if (actor.frameState == 0) {
                Actor.iconNeeded[actor.frameId] = true;
                if (actor.frameId == 13) {
                    Actor.iconNeeded[15] = true;
                }
            }
            Actor.iconNeeded[16] = true;
        }
        return actor;
    }
    
    /**
     * Copies the type-specific part of the record into fields and data. It returns 1, except for
     * types -10 and 2, which return the palette bitmask from applyFlags.
     */
    int setup(final int[] array) {
        int flags = 1;
        switch (this.type) {
            // -11: frameId 33, flags from [5] plus bit 31, direction [6], depth 10 + [7].
            case -11:
                this.frameId = 33;
                this.frameState = 0;
                this.flags = (array[5] | Integer.MIN_VALUE);
                this.direction = array[6];
                this.facing = 1;
                this.depth = 10 + array[7];
                break;
            // -10 and 2 share a layout: [5] flags kept in data[0], [6] frameId, [7] direction, [8]
            // 0 for dead, [9] depth offset, [10] data[1]. Entries from [11] on are optional and
            // read only when the record is long enough.
            case -10:
            case 2:
                this.frameId = array[6];
                this.depth = 10 + array[9];
                if (array[8] == 0) {
                    this.dead = true;
                }
                this.direction = array[7];
                this.facing = ((this.type == -10) ? 1 : -1);
                this.data = new int[10];
                this.data[1] = array[10];
                this.data[0] = array[5];
                if (array.length > 11) {
                    this.range = array[11];
                    final int[] data = this.data;
                    final int n = 4;
                    byte b;
                    // data[4] records whether a range was given: 1 unless [11] is -1.
                    if (array[11] != -1) {
                        b = 1;
                    }
                    else {
                        b = 0;
                    }
                    data[n] = b;
                }
                if (array.length > 12) {
                    this.data[2] = array[12];
                }
                if (array.length > 13) {
                    this.data[3] = array[13];
                }
                int reach = 0;
                if (array.length > 14) {
                    // slot from [14] also builds a one-bit palette mask, for example 2 gives 4,
                    // which applyFlags may replace.
                    this.slot = array[14];
                    reach |= 1 << this.slot;
                }
                if (array.length > 15) {
                    this.data[6] = array[15];
                }
                if (array.length > 16) {
                    this.data[9] = array[16];
                }
                flags = this.applyFlags(reach);
                // flags are replaced wholesale by data[0], dropping anything set before; -10 then
                // gains bit 31 so it is processed off-screen.
                this.flags = this.data[0];
                if (this.type == -10) {
                    this.flags |= Integer.MIN_VALUE;
                }
                if (array.length > 17 && array[17] > 0) {
                    // Bit 0x8000000 keeps prepareAll from moving the actor to the batched list.
                    this.setFlag(134217728);
                }
                // Starts inactive, so a type 2 actor joins visibleList only once something such as
                // attachEffect sets active.
                this.active = false;
                break;
            case 3:
                // Depth -1 sorts type 3 before ordinary depths, and bit 31 keeps it processed
                // everywhere.
                this.depth = -1;
                this.flags |= Integer.MIN_VALUE;
                break;
            case 35:
                // Type 35 projectile: [6] and [7] target x and y in fixed point, [8] and [9]
                // per-step velocity, [10] kind used by setMode.
                this.data = new int[8];
                this.data[2] = array[6];
                this.data[3] = array[7];
                this.data[4] = array[8];
                this.data[5] = array[9];
                this.data[6] = array[10];
                this.flags |= Integer.MIN_VALUE;
                break;
            case -8:
                // -8 particle: depth 10 in boss worlds else 21, frameId 5, frameState 1, starting
                // animation 1 or 3 at even odds, data[1] a countdown from [6]. 0x80080000 is bit
                // 31 plus 0x80000, so particles also run the proximity test.
                if (GameScreen.isBossWorld()) {
                    this.depth = 10;
                }
                else {
                    this.depth = 21;
                }
                this.frameId = 5;
                this.frameState = 1;
                if (AudioEngine.random(0, 100) < 50) {
                    this.direction = 3;
                }
                else {
                    this.direction = 1;
                }
                this.facing = 1;
                (this.data = new int[2])[1] = array[6];
                this.flags |= 0x80080000;
                break;
            // 44: frameId 11, frameState 1, flags [5], direction [6], dead when [7] is not
            // positive.
            case 44:
                this.frameId = 11;
                this.frameState = 1;
                this.flags = array[5];
                this.direction = array[6];
                this.facing = -1;
                this.dead = (array[7] <= 0);
                this.data = new int[1];
                break;
        }
        return flags;
    }
    
    /**
     * In characters bank 1, hostile frameIds move to palette slot 1 with mask 2; in bank 2,
     * frameIds that isSpecialIcon accepts move to slot 2 with mask 4. Otherwise the given mask is
     * returned and slot is untouched.
     */
    final int applyFlags(int slot) {
        int n = slot;
        switch (GameScreen.charactersBank) {
            case 1: {
                if (isHostile(this.frameId)) {
                    n = 2;
                    this.slot = 1;
                    break;
                }
                break;
            }
            case 2: {
                if (isSpecialIcon(this.frameId)) {
                    n = 4;
                    this.slot = 2;
                    break;
                }
                break;
            }
        }
        return n;
    }
    
    // Octagonal approximation of the distance between two points.
    public static int approxDistance(int n, int n2, int n3, int n4) {
        // Adds about 0.43 times minor squared over major (110/256) to the larger axis distance. dx
        // 30 and dy 40 give 40 + (900*110/40 >> 8) = 40 + 9 = 49, against a true 50. Equal points
        // return 0 before any division by zero.
        int n5 = n - n3;
        int n6 = n2 - n4;
        if (n5 < 0) {
            n5 = -n5;
        }
        if (n6 < 0) {
            n6 = -n6;
        }
        if (n6 >= n5) {
            if (n6 == 0) {
                return 0;
            }
            return n6 + (n5 * n5 * 110 / n6 >> 8);
        }
        else {
            if (n5 == 0) {
                return 0;
            }
            return n5 + (n6 * n6 * 110 / n5 >> 8);
        }
    }
    
    /**
     * Steps toward (n, n2) with per-axis limits n3 and n4 scaled by frameDelta/1024: a limit of
     * 2048 at frameDelta 512 allows 1024 units, and a closer target is reached exactly. Moves go
     * through setX and setY so bounds are refreshed.
     */
    final void moveTowards(final int n, final int n2, final int n3, final int n4) {
        int i = n - this.x;
        int i2 = n2 - this.y;
        final int n5 = n3 * AudioEngine.frameDelta >> 10;
        final int n6 = n4 * AudioEngine.frameDelta >> 10;
        if (AudioEngine.abs(i) > n5) {
            if (i >= 0) {
                i = n5;
            }
            else {
                i = -n5;
            }
        }
        if (AudioEngine.abs(i2) > n6) {
            if (i2 >= 0) {
                i2 = n6;
            }
            else {
                i2 = -n6;
            }
        }
        this.setX(this.x + i);
        this.setY(this.y + i2);
    }
    
    /**
     * Converts both positions to whole units, rounding magnitudes so negative coordinates behave
     * like positive ones, and asks AudioEngine.angleTo for the direction from this actor to the
     * other; a null actor does nothing.
     */
    final void faceTowards(final Actor actor) {
        if (actor != null) {
            final int x = actor.x;
            int d;
            if (x >= 0) {
                d = AudioEngine.fromFixed(x);
            }
            else {
                d = -AudioEngine.fromFixed(-x);
            }
            final int i = d;
            final int y = actor.y;
            int d2;
            if (y >= 0) {
                d2 = AudioEngine.fromFixed(y);
            }
            else {
                d2 = -AudioEngine.fromFixed(-y);
            }
            final int j = d2;
            final int x2 = this.x;
            int d3;
            if (x2 >= 0) {
                d3 = AudioEngine.fromFixed(x2);
            }
            else {
                d3 = -AudioEngine.fromFixed(-x2);
            }
            final int k = d3;
            final int y2 = this.y;
            int d4;
            if (y2 >= 0) {
                d4 = AudioEngine.fromFixed(y2);
            }
            else {
                d4 = -AudioEngine.fromFixed(-y2);
            }
            AudioEngine.angleTo(i - k, j - d4);
        }
    }
    
    /**
     * Returns the shared tmpPoint, so a second call overwrites the first result; copy the values
     * before calling again.
     */
    static int[] toScreenPoint(final int n, final int n2) {
        Actor.tmpPoint[0] = ((n >= 0) ? AudioEngine.fromFixed(n) : (-AudioEngine.fromFixed(-n))) - Animator.cameraX(1);
        Actor.tmpPoint[1] = ((n2 >= 0) ? AudioEngine.fromFixed(n2) : (-AudioEngine.fromFixed(-n2))) - Animator.cameraY(1);
        return Actor.tmpPoint;
    }
    
    final void updateDrawPos() {
        Actor.tmpPoint = toScreenPoint(this.x, this.y);
        this.drawX = Actor.tmpPoint[0];
        this.drawY = Actor.tmpPoint[1];
    }
    
    final boolean isOnScreen() {
        return isInView(this, 0, 0);
    }
    
    final void clearFlag(final int n) {
        this.flags &= ~n;
    }
    
    final void setFlag(final int n) {
        this.flags |= n;
    }
    
    /**
     * Compares the masked value with zero rather than testing for a positive value, so bit 31
     * reads correctly.
     */
    final boolean hasFlag(final int n) {
        return (0x0 | (this.flags & n)) != 0x0;
    }
    
    /**
     * Tests bounds against the current clip rectangle and overwrites the shared tmpRect in the
     * process.
     */
    static boolean isInView(final Actor actor, final int n, final int n2) {
        Actor.tmpRect[0] = GameScreen.clipBounds[0];
        Actor.tmpRect[1] = GameScreen.clipBounds[1];
        Actor.tmpRect[2] = GameScreen.clipBounds[2];
        Actor.tmpRect[3] = GameScreen.clipBounds[3];
        return AudioEngine.intersects(actor.bounds, Actor.tmpRect);
    }
    
    /**
     * Picks actors drawn with the palette-1 copy of tile 0: type 2 with frameId 7 while the
     * player's data[34] is 0, and type 5 whose own data[34] is 1.
     */
    static boolean isFlagged(final Actor actor) {
        boolean b = false;
        switch (actor.type) {
            case 2:
                b = (actor.frameId == 7 && GameScreen.playerSprite != null && GameScreen.playerSprite.data[34] == 0);
                break;
            case 5:
                b = (actor.data[34] == 1);
                break;
        }
        return b;
    }
    
    /**
     * Draw-order key compared as depth, then y, then x; true when actor must draw later. Fully
     * equal keys give false.
     */
    private static boolean isAfter(final Actor actor, final Actor actor2) {
        return actor.depth > actor2.depth || (actor.depth == actor2.depth && actor.y > actor2.y) || (actor.depth == actor2.depth && actor.y == actor2.y && actor.x > actor2.x);
    }
    
    /**
     * Bubble sort into ascending isAfter order that stops after a pass with no swap, so an already
     * ordered list costs one pass and equal actors keep their order.
     */
    private static void sortByDepth(final short[] array, final int n) {
        for (int i = 0; i < n - 1; ++i) {
            boolean b = true;
            for (int j = 0; j < n - 1 - i; ++j) {
                final short n2 = array[j];
                final short n3 = array[j + 1];
                if (isAfter(Actor.actors[n2], Actor.actors[n3])) {
                    array[j] = n3;
                    array[j + 1] = n2;
                    b = false;
                }
            }
            if (b) {
                break;
            }
        }
    }
    
    final boolean isAggressive() {
        return !Character.peaceful && this.frameState == 2 && (this.type == 5 || this.type == 6);
    }
    
    /**
     * Refills the existing bounds array in place; getBounds below returns a new array instead.
     */
    private void updateBounds() {
        this.bounds = this.computeBounds(this.bounds);
    }
    
    final int[] getBounds() {
        return this.computeBounds(null);
    }
    
    /**
     * Produces left, top, right, bottom in fixed-point world units, writing into array or a new
     * one when array is null.
     */
    final int[] computeBounds(int[] array) {
        if (array == null) {
            array = new int[4];
        }
        switch (this.type) {
            case 4:
            case 21:
            case 43: {
                Label_0156: {
                    // Types 4, 21 and 43 take their box from data in pixels, using
                    // GameScreen.barBounds as scratch and overwriting it. Types 4 and 21 span
                    // data[2] by data[3] from the position; 43 offsets by data[2], data[3] and
                    // spans data[4] by data[5].
                    final int[] barBounds = GameScreen.barBounds;
                    barBounds[3] = 0;
                    barBounds[2] = 0;
                    barBounds[1] = 0;
                    barBounds[0] = 0;
                    switch (this.type) {
                        case 4: {
                            GameScreen.barBounds[2] = this.data[2];
                            GameScreen.barBounds[3] = this.data[3];
                            break;
                        }
                        case 21: {
                            GameScreen.barBounds[2] = this.data[2];
                            GameScreen.barBounds[3] = this.data[3];
                            break;
                        }
                        case 43: {
                            GameScreen.barBounds[0] = this.data[2];
                            GameScreen.barBounds[1] = this.data[3];
                            GameScreen.barBounds[2] = this.data[4];
                            GameScreen.barBounds[3] = this.data[5];
                            break;
                        }
                        default: {
                            break Label_0156;
                        }
                    }
                }
                // Negative sizes clamp to zero so right and bottom never fall before left and top.
                if (GameScreen.barBounds[3] < 0) {
                    GameScreen.barBounds[3] = 0;
                }
                if (GameScreen.barBounds[2] < 0) {
                    GameScreen.barBounds[2] = 0;
                }
                array[0] = this.x + ((GameScreen.barBounds[0] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[0])) : AudioEngine.toFixed(GameScreen.barBounds[0]));
                array[1] = this.y + ((GameScreen.barBounds[1] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[1])) : AudioEngine.toFixed(GameScreen.barBounds[1]));
                array[2] = array[0] + ((GameScreen.barBounds[2] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[2])) : AudioEngine.toFixed(GameScreen.barBounds[2]));
                array[3] = array[1] + ((GameScreen.barBounds[3] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[3])) : AudioEngine.toFixed(GameScreen.barBounds[3]));
                break;
            }
            default: {
                // Other types use the current frame's pixel box around the origin, with each edge
                // shifted onto the world position. With no animator the array comes back as
                // passed, so updateBounds keeps the old bounds.
                if (this.animator != null) {
                    computeFrameBounds(this.currentSprite(), array, this.direction, this.animator.frameIndex(), 0, 0, this.flags);
                    array[0] = ((array[0] < 0) ? (this.x - AudioEngine.toFixed(-array[0])) : (this.x + AudioEngine.toFixed(array[0])));
                    array[1] = ((array[1] < 0) ? (this.y - AudioEngine.toFixed(-array[1])) : (this.y + AudioEngine.toFixed(array[1])));
                    array[2] = ((array[2] < 0) ? (this.x - AudioEngine.toFixed(-array[2])) : (this.x + AudioEngine.toFixed(array[2])));
                    array[3] = ((array[3] < 0) ? (this.y - AudioEngine.toFixed(-array[3])) : (this.y + AudioEngine.toFixed(array[3])));
                    break;
                }
                break;
            }
        }
        return array;
    }
    
    /**
     * Chooses collisionBox per type group. Group 0 computes it from the animation rectangle.
     * Groups 1 and 3 share the bounds array itself, so they follow each later updateBounds. Other
     * types, or frameId -1, leave it as it is.
     */
    void refreshSolid() {
        int n = -1;
        Label_0172: {
            if (this.frameId == -1) {
                n = -1;
            }
            else {
                switch (this.type) {
                    case -5:
                    case -4:
                    case 5:
                    case 6:
                    case 18:
                    case 22:
                    case 23:
                    case 27:
                    case 30:
                    case 42:
                        n = 1;
                        break Label_0172;
                    case 2:
                    case 8:
                    case 12:
                    case 20:
                    case 24:
                    case 28:
                    case 31:
                    case 32:
                    case 33:
                    case 39:
                        n = 0;
                        break Label_0172;
                    case 4:
                    case 21:
                    case 43:
                        n = 3;
                        break Label_0172;
                    default: {
                        n = -1;
                        break;
                    }
                }
            }
        }
        switch (n) {
            case 0: {
                this.collisionBox = this.computeSpriteBounds(0, this.collisionBox);
                break;
            }
            case 1:
            case 3: {
                this.collisionBox = this.bounds;
                break;
            }
        }
    }
    
    /**
     * Fills the current frame rectangle of an animator and returns the array unchanged when no
     * frame is shown. Flip bit 1 moves the left edge by the width, so -10 with width 20 becomes
     * 10, and bit 2 does the same vertically.
     */
    static int[] getAnimatorBounds(final Animator animator, int[] array) {
        if (array == null) {
            array = new int[4];
        }
        final int frame;
        if ((frame = animator.getFrame()) == -1) {
            return array;
        }
        animator.getSprite().getFrameRect(animator.getFrame(), 0, array, animator.flags);
        if ((animator.flags & 0x1) != 0x0) {
            array[0] += array[2];
        }
        if ((animator.flags & 0x2) != 0x0) {
            array[1] += array[3];
        }
        return array;
    }
    
    /**
     * Gets the animation rectangle in pixels and places it at the world position in fixed point. A
     * zero width or height zeroes all four values; a missing sprite or animator leaves the array
     * as given.
     */
    private int[] computeSpriteBounds(final int n, int[] array) {
        if (array == null) {
            array = new int[4];
        }
        Sprite currentSprite;
        if ((currentSprite = this.currentSprite()) == null) {
            return array;
        }
        if (this.animator == null) {
            return array;
        }
        currentSprite.getAnimRect(this.animator.animation(), this.animator.frameIndex(), n, array, this.animator.flags & 0x7, true);
        if (array[2] == 0 || array[3] == 0) {
            array[0] = (array[1] = (array[3] = (array[2] = 0)));
        }
        else {
            array[0] = ((array[0] < 0) ? (this.x - AudioEngine.toFixed(-array[0])) : (this.x + AudioEngine.toFixed(array[0])));
            array[1] = ((array[1] < 0) ? (this.y - AudioEngine.toFixed(-array[1])) : (this.y + AudioEngine.toFixed(array[1])));
            array[2] = array[0] + ((array[2] < 0) ? (-AudioEngine.toFixed(-array[2])) : AudioEngine.toFixed(array[2]));
            array[3] = array[1] + ((array[3] < 0) ? (-AudioEngine.toFixed(-array[3])) : AudioEngine.toFixed(array[3]));
        }
        return array;
    }
    
    final int[] currentBounds() {
        return this.computeSpriteBounds(0, null);
    }
    
    /**
     * Pixel box of one animation frame relative to (n3, n4). The part index is the animation's
     * first part plus the frame number. That part's frame number takes the low 8 bits of
     * partIndex, with bits 6 and 7 of partFlags added as bits 8 and 9.
     */
    private static void computeFrameBounds(final Sprite sprite, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = sprite.animFrameStart[n] + n2;
        final int n7 = sprite.partFlags[n6] & 0xF;
        final int n8 = sprite.partIndex[n6] & 0xFF;
        final int n9 = sprite.offsetX(n6);
        final int n10 = sprite.offsetY(n6);
        final int n11 = n8 | (sprite.partFlags[n6] & 0xC0) << 2;
        int n12;
        // The part's offset is added or subtracted depending on the part's own flip bits.
        if ((n7 & 0x1) != 0x0) {
            n12 = 0 + n9;
        }
        else {
            n12 = 0 - n9;
        }
        final int n13 = n12;
        int n14;
        if ((n7 & 0x2) != 0x0) {
            n14 = 0 + n10;
        }
        else {
            n14 = 0 - n10;
        }
        final int n15 = n14;
        array[0] = sprite.frameX(n11);
        array[1] = sprite.frameY(n11);
        array[2] = sprite.frameWidth(n11);
        array[3] = sprite.frameHeight(n11);
        // An empty frame yields an inverted box (MAX, MAX, MIN, MIN) so that min/max unions such
        // as the one in fillBounds ignore it.
        if (array[2] == 0 || array[3] == 0) {
            array[0] = Integer.MAX_VALUE;
            array[1] = Integer.MAX_VALUE;
            array[2] = Integer.MIN_VALUE;
            array[3] = Integer.MIN_VALUE;
            return;
        }
        array[0] -= n13;
        array[1] -= n15;
        array[2] += array[0];
        array[3] += array[1];
        // The effective flip is the XOR of the actor and part flags, so a flipped part on a
        // flipped actor draws unflipped. A horizontal flip mirrors around 0, turning [2, 10] into
        // [-10, -2].
        final int n16 = n5 ^ n7;
        final boolean b = (n16 & 0x1) != 0x0;
        final boolean b2 = (n16 & 0x2) != 0x0;
        if (b) {
            final int n17 = array[0];
            array[0] = -array[2];
            array[2] = -n17;
        }
        if (b2) {
            final int n18 = array[1];
            array[1] = -array[3];
            array[3] = -n18;
        }
        array[0] += n3;
        array[1] += n4;
        array[2] += n3;
        array[3] += n4;
    }
    
    final void place(final int n, final int n2) {
        this.setDirection(n, n2, false);
    }
    
    /**
     * Does nothing without an animator, so a direction stored before attachAnimator is applied
     * there instead; dirty makes updateAll recompute bounds.
     */
    final void setDirection(final int direction, final int facing, final boolean b) {
        if (this.animator != null) {
            this.direction = direction;
            this.facing = facing;
            this.dirty = true;
            this.animator.setAnimation(this.direction, this.facing, b);
        }
    }
    
    final void setFrame(final int n) {
        this.animator.setTime(n);
    }
    
    /**
     * Current animation index, or -1 without an animator; the -8 particle and type 2 logic in
     * advance branch on it.
     */
    final int getState() {
        if (this.animator == null) {
            return -1;
        }
        return this.animator.animation();
    }
    
    final boolean isAnimationDone() {
        return this.animator == null || this.animator.animation() == -1 || this.animator.isFinished();
    }
    
    /**
     * Draws the current frame and then steps it, so what is shown is the frame before the step.
     */
    static void playAnimator(final Animator animator, final int n, final int n2) {
        if (animator != null) {
            animator.setPosition(n, n2);
            animator.draw();
            animator.update(AudioEngine.frameDelta);
        }
    }
    
    /**
     * Draws the main animation with the actor's palette slot and flip flags. The effect overlay is
     * then raised by anchorY, the first frame's height, or by half of it for type 36. Type 40
     * draws no overlay.
     */
    final void setDrawPos(final int n, final int n2) {
        if (this.animator != null) {
            this.animator.getSprite().setPalette(this.slot);
            this.animator.flags = this.flags;
            this.animator.setPosition(n, n2);
            this.animator.draw();
        }
        if (this.effect == null) {
            return;
        }
        switch (this.type) {
            case 40:
                break;
            default: {
                if (this.type == 36) {
                    this.effect.setPosition(n, n2 - this.anchorY / 2);
                }
                else {
                    this.effect.setPosition(n, n2 - this.anchorY);
                }
                this.effect.draw();
                break;
            }
        }
    }
    
    final boolean isFrameStateTwo() {
        return this.frameState == 2;
    }
    
    /**
     * Draws frame 2 of icon 16 at the screen position; spawn marks icon 16 needed, and loadFrame
     * must have filled it before this runs.
     */
    final void draw(final Graphics graphics) {
        Actor.icons[16].drawFrame(graphics, 2, this.drawX, this.drawY, 0);
    }
    
    /**
     * Per-type readiness. Types 6, 18 and 22 need a positive range, 20 any mode but 3, 27 mode 0,
     * and 31 a positive data[3]. Types 12, 23, 24 and 28 always qualify, and every other type
     * never does.
     */
    public final boolean canAct() {
        boolean b = false;
        switch (this.type) {
            case 6:
            case 18:
            case 22:
                if (this.range > 0) {
                    b = true;
                    break;
                }
                break;
            case 12:
                b = true;
                break;
            case 20:
                if (this.mode != 3) {
                    b = true;
                    break;
                }
                break;
            case 23:
            case 28:
                b = true;
                break;
            case 24:
                b = true;
                break;
            case 27:
                if (this.mode == 0) {
                    b = true;
                    break;
                }
                break;
            case 31:
                if (this.data[3] > 0) {
                    b = true;
                    break;
                }
                break;
        }
        return b;
    }
    
    /**
     * Places 3-particle bursts every n4 fixed-point units along the vertical line from n2 - n3 to
     * n2 + n3, each with countdown Integer.MAX_VALUE. n3 20 and n4 10 give 5 bursts and 15
     * particles. n4 must be positive or the loop never ends.
     */
    static void spawnLine(final int n, final int n2, final int n3, final int n4) {
        for (int i = -n3; i <= n3; i += n4) {
            spawnBurst(3, n, n2 + i, Integer.MAX_VALUE);
        }
    }
    
    /**
     * Spawns n type -8 particles around a fixed-point point, each offset by a random amount from
     * -15 to 15 pixels on each axis. Each gets countdown n4, or a random 10..30 when n4 is -1. One
     * record array serves every spawn because setup copies [6] into data[1].
     */
    static void spawnBurst(final int n, final int n2, final int n3, final int n4) {
        int d;
        if (n2 >= 0) {
            d = AudioEngine.fromFixed(n2);
        }
        else {
            d = -AudioEngine.fromFixed(-n2);
        }
        final int n5 = d;
        int d2;
        if (n3 >= 0) {
            d2 = AudioEngine.fromFixed(n3);
        }
        else {
            d2 = -AudioEngine.fromFixed(-n3);
        }
        final int n6 = d2;
        final int[] array = new int[] { -8, 0, 0, 0, 2, 0, 0 };
        for (int i = 0; i < n; ++i) {
            array[2] = n5 + GameScreen.randomBetween(-15, 15);
            array[3] = n6 + GameScreen.randomBetween(-15, 15);
            if (n4 == -1) {
                array[6] = GameScreen.randomBetween(10, 30);
            }
            else {
                array[6] = n4;
            }
            spawn(array).activate();
        }
    }
    
    /**
     * Acts once per actor. It gives the actor an overlay animation, 8 or 9 from sprite 5 at even
     * odds, and arms the proximity timer. It also sets bit 0x80000 and makes the actor active so
     * updateAll lists it and runs its test.
     */
    private static void attachEffect(final Actor actor) {
        if (actor.effect == null) {
            actor.effect = new Animator(GameScreen.sprites[5], 0, 0);
            final Animator effect = actor.effect;
            int n;
            if (AudioEngine.random(0, 100) < 50) {
                n = 8;
            }
            else {
                n = 9;
            }
            effect.setAnimation(n, -1, true);
            actor.timer = GameScreen.randomBetween(10, 40);
            final Actor actor2 = actor;
            actor2.flags |= 0x80000;
            actor.active = true;
        }
    }
    
    /**
     * Launches a type 35 projectile from the shooter's current frame origin toward (n, n2) in
     * fixed point with kind n3. A negative kind or a type 6 shooter returns before anything
     * spawns; the shooter must have an animator.
     */
    static void fireProjectile(final Actor actor, final Actor actor2, int n, int n2, final int n3) {
        int n4 = 0;
        if (actor.type == 6) {
            n2 += -AudioEngine.toFixed(32);
            n4 = -1;
        }
        getAnimatorBounds(actor.animator, GameScreen.barBounds);
        int i = actor.x;
        int j = actor.y;
        i += ((GameScreen.barBounds[0] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[0])) : AudioEngine.toFixed(GameScreen.barBounds[0]));
        j += ((GameScreen.barBounds[1] < 0) ? (-AudioEngine.toFixed(-GameScreen.barBounds[1])) : AudioEngine.toFixed(GameScreen.barBounds[1]));
        if (n3 < 0 || n4 == -1) {
            return;
        }
        // A random speed of 10000..20000 is split into per-step x and y velocities along the angle
        // to the target.
        final int angle = AudioEngine.angleTo(n - i, n2 - j);
        final int speed = AudioEngine.random(10000, 20000);
        final int velocityX = GameScreen.scaleByWidth(speed, angle);
        final int velocityY = GameScreen.scaleByHeight(speed, angle);
        // Record: type 35, id 0, origin in pixels, then target, velocity and kind as setup reads
        // them; the target stays in fixed point so advance can compare it with x and y directly.
        final Actor spawn = spawn(new int[] { 35, 0,
                (i >= 0) ? AudioEngine.fromFixed(i) : (-AudioEngine.fromFixed(-i)),
                (j >= 0) ? AudioEngine.fromFixed(j) : (-AudioEngine.fromFixed(-j)),
                8, 0, n, n2, velocityX, velocityY, n3 });
        spawn.activate();
        if (actor2 != null) {
            // Stores the target actor's id so setMode can look it up on arrival.
            spawn.data[7] = actor2.id;
        }
        // A target under 50 pixels away marks the projectile dead at once, so updateAll neither
        // animates nor draws it.
        if (GameScreen.distance(((n - i >= 0) ? AudioEngine.fromFixed(n - i) : (-AudioEngine.fromFixed(-(n - i)))), ((n2 - j >= 0) ? AudioEngine.fromFixed(n2 - j) : (-AudioEngine.fromFixed(-(n2 - j))))) < 50) {
            spawn.dead = true;
        }
    }
    
    /**
     * Mode 1 is arrival: the projectile may leave a type -10 impact actor and then frees its own
     * slot. mode is stored for every value.
     */
    private void setMode(final int mode) {
        switch (mode) {
            case 1: {
                final int i = this.x;
                final int j = this.y;
                final int kind = this.data[6];
                // Kind must be non-negative; kind 2 also needs colour remapping enabled and a
                // target of an enemy type.
                if (kind >= 0 && (GameScreen.colorRemapEnabled || kind != 2)) {
                    final Actor findById = findById(this.data[7]);
                    if (kind != 2 || (findById != null && Character.isEnemyType(findById.type))) {
                        // forcedState 1 gives the impact frameState 1 and is reset right after, so
                        // later spawns are unaffected. The record yields frameId 1, direction
                        // equal to kind, alive, depth 10 and data[1] 0.
                        Actor.forcedState = 1;
                        final Actor spawn = spawn(new int[] { -10, 0,
                                (i >= 0) ? AudioEngine.fromFixed(i) : (-AudioEngine.fromFixed(-i)),
                                (j >= 0) ? AudioEngine.fromFixed(j) : (-AudioEngine.fromFixed(-j)),
                                6, 0, 1, kind, 1, 0, 0 });
                        Actor.forcedState = -1;
                        spawn.activate();
                        if (findById != null) {
                            // One depth above the target, so the impact draws over it.
                            spawn.depth = findById.depth + 1;
                        }
                    }
                }
                this.clearFlags();
                break;
            }
        }
        this.mode = mode;
    }
    
    /**
     * frameIds given their own palette handling in characters bank 2; the set isHostile accepts
     * contains all of these plus 6, 21 and 22 and serves bank 1.
     */
    private static boolean isSpecialIcon(final int n) {
        switch (n) {
            case 4:
            case 17:
            case 18:
            case 19: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    private static boolean isHostile(final int n) {
        switch (n) {
            case 4:
            case 6:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    /**
     * Loads icon n once it is needed, tunes palette attributes per icon, then resets or clears a
     * palette for the current bank. A failed load returns without marking the icon loaded, so the
     * next call retries.
     */
    static void loadFrame(final int n) {
        if (!Actor.iconNeeded[n] || Actor.iconLoaded[n]) {
            return;
        }
        Actor.icons[n] = GameScreen.loadSprite(n, false);
        if (Actor.icons[n] == null) {
            return;
        }
        switch (n) {
            // Icon 2 has no break and falls through into the shared group, so it receives its own
            // three attributes plus the group's.
            case 2: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 7239310, 130);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 5919619, 160);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 4606048, 160);
            }
            case 0:
            case 1:
            case 6:
            case 12:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 26:
            case 27:
            case 28: {
                // The group applies the same attribute to every palette the sprite has.
                for (int i = 0; i < Actor.icons[n].paletteCount; ++i) {
                    GameScreen.setSpriteAttribute(Actor.icons[n], i, 2, 0, 148);
                }
                if (n == 6) {
                    GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 16662023, 80);
                    GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 16737809, 50);
                    break;
                }
                break;
            }
            case 3: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 16777215, 127);
                break;
            }
            case 10: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 0, -1, 148);
                break;
            }
            case 11: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 14200976, 60);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 12165491, 60);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 16579836, 150);
                GameScreen.setSpriteAttribute(Actor.icons[n], 1, 2, 14200976, 60);
                GameScreen.setSpriteAttribute(Actor.icons[n], 1, 2, 12165491, 60);
                break;
            }
            case 13: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 5985356, 210);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 6248051, 180);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 7498889, 160);
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 8815002, 220);
                break;
            }
            case 16:
            case 20:
            case 29: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 1, -1, -1);
                break;
            }
            case 23: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 0, 2, 0, 148);
                GameScreen.setSpriteAttribute(Actor.icons[n], 1, 3, 0, 85);
                break;
            }
            case 31: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 1, 0, -1, 76);
                GameScreen.setSpriteAttribute(Actor.icons[n], 2, 0, -1, 153);
                break;
            }
            case 33: {
                GameScreen.setSpriteAttribute(Actor.icons[n], 1, 3, -1, 80);
                GameScreen.setSpriteAttribute(Actor.icons[n], 2, 3, -1, 60);
                GameScreen.setSpriteAttribute(Actor.icons[n], 3, 3, -1, 40);
                GameScreen.setSpriteAttribute(Actor.icons[n], 4, 3, -1, 20);
                break;
            }
        }
        final int n2 = n;
        final Sprite sprite = Actor.icons[n2];
        // With the current bank's screen visible, the sprite is reset. Otherwise clearSprite runs
        // with 0, 1 or 2 when the icon is hostile or special for the current charactersBank.
        if (GameScreen.screenVisible[GameScreen.currentBank]) {
            GameScreen.resetSprite(sprite);
        }
        else {
            switch (GameScreen.charactersBank) {
                case 0: {
                    if (isHostile(n2) || isSpecialIcon(n2)) {
                        GameScreen.clearSprite(sprite, 0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (isHostile(n2)) {
                        GameScreen.clearSprite(sprite, 1);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (isSpecialIcon(n2)) {
                        GameScreen.clearSprite(sprite, 2);
                        break;
                    }
                    break;
                }
            }
        }
        Actor.iconLoaded[n] = true;
    }
    
    /**
     * Loads tile n once it is needed; tiles 2, 3 and 5 load with the second argument true. Tile 0
     * also gains palette 1 from AudioEngine.loadBytes(1) and builds copySprite, which shares its
     * data but uses that palette.
     */
    static void loadTile(final int n) {
        if (!Actor.tileNeeded[n] || Actor.tileLoaded[n]) {
            return;
        }
        boolean b = false;
        if (n == 3 || n == 5 || n == 2) {
            b = true;
        }
        Actor.tiles[n] = GameScreen.loadSprite(n, b);
        if (n == 0) {
            Actor.tiles[n].loadPalette(1, AudioEngine.loadBytes(1));
            Actor.copySprite = GameScreen.loadSprite(n, b);
            copySpData(Actor.copySprite, Actor.tiles[n]);
            Actor.copySprite.setPalette(1);
        }
        // Without colour remapping, two colours of palette 0 are replaced with 0.
        if (!GameScreen.colorRemapEnabled) {
            GameScreen.replaceColor(Actor.tiles[n], 0, 15211552, 0);
            GameScreen.replaceColor(Actor.tiles[n], 0, 9897735, 0);
        }
        Actor.tileLoaded[n] = true;
    }
    
    /**
     * Points every data field of sprite at sprite2's, so both share arrays and a change through
     * one shows in the other. Entries 3..5 of sprite2's paletteImages become entries 0..2 of
     * sprite's, so sprite2 must hold at least six.
     */
    private static void copySpData(final Sprite sprite, final Sprite sprite2) {
        sprite.imageData = sprite2.imageData;
        sprite.moduleCount = sprite2.moduleCount;
        sprite.moduleTable = sprite2.moduleTable;
        sprite.moduleImages = sprite2.moduleImages;
        sprite.moduleXs = sprite2.moduleXs;
        sprite.moduleYs = sprite2.moduleYs;
        sprite.moduleWidths = sprite2.moduleWidths;
        sprite.moduleHeights = sprite2.moduleHeights;
        sprite.frameTotal = sprite2.frameTotal;
        sprite.frameTable = sprite2.frameTable;
        sprite.frameStarts = sprite2.frameStarts;
        sprite.frameLengths = sprite2.frameLengths;
        sprite.frameRects = sprite2.frameRects;
        sprite.partXs = sprite2.partXs;
        sprite.partYs = sprite2.partYs;
        sprite.partCount = sprite2.partCount;
        sprite.partOffsets = sprite2.partOffsets;
        sprite.animCount = sprite2.animCount;
        sprite.animLengths = sprite2.animLengths;
        sprite.animTable = sprite2.animTable;
        sprite.animFrames = sprite2.animFrames;
        sprite.animTimes = sprite2.animTimes;
        sprite.animXs = sprite2.animXs;
        sprite.animYs = sprite2.animYs;
        sprite.animFlags = sprite2.animFlags;
        sprite.boxCount = sprite2.boxCount;
        sprite.boxXs = sprite2.boxXs;
        sprite.boxYs = sprite2.boxYs;
        sprite.boxWidths = sprite2.boxWidths;
        sprite.boxHeights = sprite2.boxHeights;
        sprite.rectCount = sprite2.rectCount;
        sprite.rectTable = sprite2.rectTable;
        sprite.frameOffsets = sprite2.frameOffsets;
        sprite.animFrameStart = sprite2.animFrameStart;
        sprite.framePartCounts = sprite2.framePartCounts;
        sprite.partIndex = sprite2.partIndex;
        sprite.frameTimes = sprite2.frameTimes;
        sprite.frameIndexes = sprite2.frameIndexes;
        sprite.imageWidth = sprite2.imageWidth;
        sprite.imageHeight = sprite2.imageHeight;
        sprite.flipTable = sprite2.flipTable;
        sprite.transforms = sprite2.transforms;
        sprite.partFlags = sprite2.partFlags;
        sprite.paletteTable = sprite2.paletteTable;
        sprite.colorCount = sprite2.colorCount;
        sprite.colors = sprite2.colors;
        sprite.pixelFormat = sprite2.pixelFormat;
        sprite.images = sprite2.images;
        sprite.imageCache = sprite2.imageCache;
        sprite.pixels = sprite2.pixels;
        if (sprite.paletteImages != null) {
            for (int i = 0; i < 3; ++i) {
                sprite.paletteImages[i] = sprite2.paletteImages[i + 3];
            }
        }
    }
    
    /**
     * Per-type start-up called by prepareAll, spawnBurst, fireProjectile and setMode. Types -11,
     * -10, 2 and 44 get an animator unless frameId is 32, and -8 arms its timer first. Type 35
     * records its start in data[0] and data[1], draws at depth 100 and enters mode 0.
     */
    void activate() {
        switch (this.type) {
            case -11:
            case -10:
            case 2:
            case 44:
                if (this.frameId != 32) {
                    break;
                }
                return;
            case -8: {
                this.timer = GameScreen.randomBetween(10, 40);
                break;
            }
            case 3: {
                return;
            }
            case 35: {
                this.depth = 100;
                this.data[0] = this.x;
                this.data[1] = this.y;
                this.setMode(0);
                return;
            }
            default: {
                return;
            }
        }
        this.attachAnimator();
    }
    
    /**
     * Returns without doing anything when no sprite exists. anchorX and anchorY take the size of
     * the direction's first frame. The animator is made once and reused, then receives flags and
     * the stored direction and facing.
     */
    final void attachAnimator() {
        if (this.currentSprite() == null) {
            return;
        }
        if (this.direction > -1) {
            this.anchorX = this.currentSprite().frameWidth(this.currentSprite().frameAt(this.direction, 0));
            this.anchorY = this.currentSprite().frameHeight(this.currentSprite().frameAt(this.direction, 0));
        }
        if (this.animator == null) {
            this.animator = new Animator(this.currentSprite(), this.drawX, this.drawY);
        }
        this.animator.flags = this.flags;
        this.setDirection(this.direction, this.facing, true);
        // The first type 2 actor with frameId 5 and frameState 0 also supplies
        // GameScreen.mainLayer, only while that is still null.
        if (this.type == 2 && this.frameId == 5 && this.frameState == 0 && GameScreen.mainLayer == null) {
            GameScreen.mainLayer = new Animator(this.currentSprite(), 0, 0);
        }
    }
    
    /**
     * Draw step, called from drawAll in depth order and, for batched actors, again under a clip.
     */
    void tick() {
        switch (this.type) {
            case -11:
            case -8:
            case 44: {
                this.setDrawPos(this.drawX, this.drawY);
                return;
            }
            case -10:
            case 2: {
                if (this.frameId == 32) {
                    break;
                }
                // frameState 2 draws the icon 16 overlay first so the animation covers it.
                if (this.isFrameStateTwo()) {
                    this.draw(AudioEngine.graphics);
                }
                if (this.animator == null) {
                    break;
                }
                // frameId 7 draws through tickBlended, which may swap in the palette-1 copy.
                if (this.frameId == 7) {
                    this.animator.flags = this.flags;
                    this.animator.setPosition(this.drawX, this.drawY);
                    tickBlended(this);
                    return;
                }
                this.setDrawPos(this.drawX, this.drawY);
                break;
            }
            // Type 3 clears layers 1 and 2 and sorts the batched list. It adds each type 2 or 8
            // actor with an animator to layer 1 at its world pixel position plus the animation
            // offset, negated for flip bits 1 and 2. It then draws layer 1 in one call.
            case 3: {
                int i = 1;
                while (i < 3) {
                    Animator.resetLayer(i);
                    ++i;
                }
                sortByDepth(Actor.solidIndex, Actor.solidTotal);
                for (i = 0; i < Actor.solidTotal; ++i) {
                    final Actor actor = Actor.actors[Actor.solidIndex[i]];
                    switch (actor.type) {
                        case 2:
                        case 8: {
                            if (actor.animator == null) {
                                continue;
                            }
                            final Sprite currentSprite = actor.currentSprite();
                            Actor.tmpPoint[0] = currentSprite.animOffsetX(actor.getState(), 0);
                            Actor.tmpPoint[1] = currentSprite.animOffsetY(actor.getState(), 0);
                            if ((actor.flags & 0x1) != 0x0) {
                                Actor.tmpPoint[0] = -Actor.tmpPoint[0];
                            }
                            if ((actor.flags & 0x2) != 0x0) {
                                Actor.tmpPoint[1] = -Actor.tmpPoint[1];
                            }
                            actor.currentSprite().setPalette(actor.slot);
                            Animator.addToLayer(1, actor.currentSprite(), actor.animator.getFrame(), ((actor.x < 0) ? (-AudioEngine.fromFixed(-actor.x)) : AudioEngine.fromFixed(actor.x)) + Actor.tmpPoint[0], ((actor.y < 0) ? (-AudioEngine.fromFixed(-actor.y)) : AudioEngine.fromFixed(actor.y)) + Actor.tmpPoint[1], actor.flags);
                            continue;
                        }
                    }
                }
                Animator.drawLayer(AudioEngine.graphics, 1);
                AudioEngine.setClip(0, 0, 400, 240);
                if (Character.focus != null) {
                    return;
                }
                break;
            }
            // Type 35 only refreshes its screen position and converts its start point; it draws
            // nothing here.
            case 35: {
                this.updateDrawPos();
                Actor.tmpPoint = toScreenPoint(this.data[0], this.data[1]);
                return;
            }
        }
    }
    
    /**
     * Temporarily swaps copySprite into the animator for flagged actors and restores the original
     * sprite after drawing, so copySprite must exist through loadTile(0).
     */
    static void tickBlended(final Actor actor) {
        final boolean flagged = isFlagged(actor);
        final Sprite currentSprite = actor.currentSprite();
        if (flagged) {
            actor.animator.sprite = Actor.copySprite;
        }
        actor.animator.draw();
        if (flagged) {
            actor.animator.sprite = currentSprite;
        }
    }
    
    /**
     * Per-frame logic for listed actors, run once per updateAll.
     */
    void advance() {
        switch (this.type) {
            case -11: {
                // One-shot animations free their slot once done.
                if (this.isAnimationDone()) {
                    this.clearFlags();
                    return;
                }
                break;
            }
            case -10: {
                if (this.isAnimationDone()) {
                    this.clearFlags();
                }
                break;
            }
            // The particle cycles animations. 1 plays then goes to 2; 3 plays then goes to 4. 2, 4
            // and 0 wait out data[1] steps, after which 2 moves to 0 and 4 to 2, each with a new
            // countdown of 10..30, and 0 moves to 5. When 5 finishes, the slot is freed.
            case -8: {
                final int state = this.getState();
                if (state == -1) {
                    this.clearFlags();
                    break;
                }
                switch (state) {
                    case 0: {
                        if (this.data[1] > 0) {
                            --this.data[1];
                            break;
                        }
                        this.setDirection(5, 1, false);
                        break;
                    }
                    case 1: {
                        if (this.isAnimationDone()) {
                            this.setDirection(2, -1, false);
                        }
                        break;
                    }
                    case 2: {
                        if (this.data[1] > 0) {
                            --this.data[1];
                            break;
                        }
                        this.data[1] = GameScreen.randomBetween(10, 30);
                        this.setDirection(0, -1, false);
                        break;
                    }
                    case 3: {
                        if (this.isAnimationDone()) {
                            this.timer = GameScreen.randomBetween(10, 40);
                            this.setDirection(4, -1, false);
                        }
                        break;
                    }
                    case 4: {
                        if (this.data[1] > 0) {
                            --this.data[1];
                            break;
                        }
                        this.data[1] = GameScreen.randomBetween(10, 30);
                        this.setDirection(2, -1, false);
                        break;
                    }
                    case 5: {
                        if (this.isAnimationDone()) {
                            this.active = false;
                            this.clearFlags();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 2: {
                if (this.animator == null) {
                    return;
                }
                // Type 2 with frameId 9 in animation 2 shows the frame matching timer per 1000 of
                // its length: 10 frames and timer 550 give frame 4. Reaching the last frame
                // switches to animation 3.
                if (this.frameId == 9 && this.getState() == 2) {
                    final int d = this.animator.frameCount();
                    int n = this.timer * d / 1000 - 1;
                    if (n > d - 1) {
                        n = d - 1;
                    }
                    else if (n < 0) {
                        n = 0;
                    }
                    this.animator.setFrame(n);
                    if (n == d - 1) {
                        this.setDirection(3, -1, false);
                    }
                    return;
                }
                if (this.isAnimationDone()) {
                    this.clearFlags();
                    return;
                }
                break;
            }
            case 35: {
                switch (this.mode) {
                    case 0: {
                        // Arrival is checked before moving, so it is noticed on the call after the
                        // snap.
                        if (this.x == this.data[2] && this.y == this.data[3]) {
                            this.setMode(1);
                            break;
                        }
                        this.setX(this.x + this.data[4]);
                        this.setY(this.y + this.data[5]);
                        // Snaps to the target when the velocity is zero or the remaining gap is no
                        // more than one step: from 0 toward 25000 at 10000 per step it reaches
                        // 10000, then 20000, then snaps to 25000.
                        if (this.data[4] == 0 || Math.abs(this.data[4]) >= Math.abs(this.x - this.data[2])) {
                            this.setX(this.data[2]);
                        }
                        if (this.data[5] == 0 || Math.abs(this.data[5]) >= Math.abs(this.y - this.data[3])) {
                            this.setY(this.data[3]);
                        }
                        break;
                    }
                }
                return;
            }
        }
    }
    
    void onEvent(final int n, final int n2, final int n3) {
    }
    
    /**
     * Sets dirty only when the position really changes, so unmoved actors keep their bounds
     * without recomputation.
     */
    final void moveTo(final int n, final int n2) {
        if (n == this.x && n2 == this.y) {
            return;
        }
        this.dirty = true;
        this.x = n;
        this.y = n2;
    }
    
    final void setX(final int n) {
        if (n != this.x) {
            this.dirty = true;
            this.x = n;
        }
    }
    
    final void setY(final int n) {
        if (n != this.y) {
            this.dirty = true;
            this.y = n;
        }
    }
    
    final void setZ(final int n) {
        if (n != this.z) {
            this.dirty = true;
            this.z = n;
        }
    }
    
    /**
     * Screen-space box of the current frame at drawX and drawY, widened to include the icon 16
     * overlay for frameState 2; without an animator the array keeps its old contents.
     */
    private static void fillBounds(final Actor actor, final int[] array) {
        if (actor.animator == null) {
            return;
        }
        computeFrameBounds(actor.currentSprite(), array, actor.direction, actor.animator.frameIndex(), actor.drawX, actor.drawY, actor.flags);
        if (actor.isFrameStateTwo()) {
            final int[] tmp = new int[4];
            Actor.icons[16].getFrameBounds(tmp, 2, actor.drawX, actor.drawY, 0);
            array[0] = Math.min(array[0], tmp[0]);
            array[1] = Math.min(array[1], tmp[1]);
            array[2] = Math.max(array[2], tmp[2]);
            array[3] = Math.max(array[3], tmp[3]);
        }
    }
    
    /**
     * Cull margins in fixed point: 48 pixels for the near area and a 400 by 240 screen for the far
     * one.
     */
    private static final int hitHalfWidth;
    private static final int hitHalfHeight;
    private static final int viewHalfWidth;
    private static final int viewHalfHeight;
    
    static {
        hitHalfWidth = 1 * AudioEngine.toFixed(Math.abs(48));
        hitHalfHeight = 1 * AudioEngine.toFixed(Math.abs(48));
        viewHalfWidth = 1 * AudioEngine.toFixed(Math.abs(400));
        viewHalfHeight = 1 * AudioEngine.toFixed(Math.abs(240));
        Actor.actors = null;
        Actor.actorCount = 0;
        Actor.solidTotal = 0;
    }
    
    /**
     * Shared scratch arrays written by isInView, toScreenPoint, updateAll, drawAll and tick, so a
     * value must be used before the next such call.
     */
    static int[] tmpRect = new int[4];
    static int[] tmpPoint = new int[2];
    /**
     * Left, top, right, bottom in fixed-point world units, refreshed by updateAll when dirty.
     */
    int[] bounds;
    int[] collisionBox;
    int facing;
    /**
     * Animation index handed to setAnimation and used to pick frames in computeFrameBounds.
     */
    int direction;
    int frameId;
    /**
     * Selects the sprite set for frameId: 0 icons, 2 tiles, 1 for particles, type 44 and impacts;
     * 2 also adds the icon 16 overlay.
     */
    int frameState;
    /**
     * Primary draw-order key: lower depth draws first and ends up behind.
     */
    int depth;
    int range;
    int timer;
    int anchorX;
    int anchorY;
    int extra;
    /**
     * Per-type values whose layout depends on type; see setup for each record.
     */
    int[] data;
    boolean dirty;
    boolean dead;
    public static final int[] offsets;
    
    static {
        offsets = new int[] { -1280, -1280, 1280, 0 };
    }
}
