final class Character extends Actor {

    private static boolean  paused;
    public static Animator  font;
    int                     speed;
    int                     maxHp;
    private Character       carrier;
    private boolean         active2       = true;
    private static byte[]   tileData;
    private static int[][]  rowTable;
    public static int HALF_SIZE;
    public static boolean   dirty;
    private static boolean  initialized;
    static Character        leader;
    public static boolean   paused2;
    public static boolean   autoPilot;

    /* ================================================================== */
    /*  ANIMATION / STATE                                                 */
    /* ================================================================== */
    static int[][][]   animFrames;                  // animation frame data

    static boolean [][] cellFlags;

    private boolean     marked          = false;

    public int[]        gridCells;
    public int[]        colBuf;

    static int             bulletCount;
    private static int[][]   backupCells;

    private static Animator      bombPool;
    private static Animator      audio;
    private static Animator      shadowSprite;
    private static Animator      nameSprite;
    private static Animator      spinSprite;
    private static boolean       bombActive;
    private static Animator      finishSprite;
    private static Animator      aimSprite;
    private static Animator      aimSprite2;
    private static Animator      bombShooter;
    private static boolean       spriteFlag;
    private static byte[]        extraData;
    private static int[]         scratch;

    // ---- gameplay state ----
    private int[]               pathA        = null;
    private int[]               attributes   = null;
    private int[]               pathB        = null;
    private boolean             drawActor;
    private short[]             actionQueue  = new short[4];
    private int[]               cachedPath   = null;

    private static boolean  debug;
    private static int         cooldown2;
    static String      displayText;
    private static int rage;
    private static boolean       modeFlag;
    static int countZ;
    // ---- boss battle system ----
    static boolean              boss;
    private static boolean        aggro;
    private static boolean  exploded;
    static int counter2;
    private static boolean  resetFlag;
    static int alertRange;

    // ---- wave / countdown timing ----
    static boolean clockRunning;
    private static boolean countdownActive;
    private static int  countdownStart;
    private static int  countdownLeft;
    private static boolean fleeing;
    private static Character focusTarget;

    private static boolean      canFire;
    public static boolean   bossSpawned;

    /**
     * Sets up this actor by its type. Shared static sprites are built only when still null, so the
     * first actor of a type creates them and later actors reuse them.
     */
    final void initScreen() {
        switch (super.type) {

            case -5: case -4: case -3:
            case  0: case 20:
            case 23: case 24:
            case 27: case 28: case 39: {
                prepareState();

                if (super.type == 23) {
                    // Only the instance with stateVars[2] == 1 takes the boss path. It resets the
                    // static battle state, which every instance shares.
                    if (stateVars[2] == 1) {
                        Character buf = this;
                        active        = true;
                        GameScreen.bossSprite    = buf;
                        GameScreen.focusSprite   = buf;
                        boss          = false;
                        modeFlag      = true;

                        aggro         = false;
                        exploded      = false;
                        resetFlag     = false;
                        counter2      = 0;
                        // Difficulty 0 gives 1320, 1 gives 1200, and any other value gives 1080.
                        // The same figure is copied to maxHp.
                        if      (GameScreen.difficulty == 0) app            = 1320;
                        else if (GameScreen.difficulty == 1) app            = 1200;
                        else                   app            = 1080;
                        maxHp         = app;
                        cooldown2     = 0;
                        rage          = 100;
                        alertRange    = 0;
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
                        speed         = stateVars[3];
                    }
                    // spinSprite is shared with type 18, so whichever type initializes first
                    // creates it.
                    if (spinSprite == null) {
                        spinSprite = new Animator(GameScreen.getImage(16, 0), super.drawX, super.drawY);
                        spinSprite.start(0, -1, true);
                    }
                    if (finishSprite == null) {
                        finishSprite = new Animator(GameScreen.getImage(11, 0), super.drawX, super.drawY);
                        finishSprite.start(17, 1, true);
                    }
                } else if (super.type == 24) {
                    canFire = false;
                }
                break;
            }

            case 4: {
                super.anchorX = stateVars[2];
                super.anchorZ = stateVars[3];
                computeBounds();
                break;
            }

            case 5: {

                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                // An existing animator is kept, so running this again does not replace it. Only
                // type 40 always builds a new one.
                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);

                if (font == null) {
                    font = new Animator(Actor.applyFlags[3], 0, 0);
                    font.configure(18, -1);
                }

                cachedPath         = new int[7];
                int cellIndex;
                resetCell(cellIndex = stateVars[34]);
                if (!GameScreen.isFirstWorld()) {
                    int gridIdx;
                    // A slot from 0 to 5 flags both that slot and slot 0, and copies column 4 of
                    // the matching rowTable row into element 7.
                    if ((gridIdx = stateVars[2]) != -1 && gridIdx < 6) {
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
                dirty = false;
                leader = null;
                GameScreen.keyBuffer = false;

                autoPilot = false;
                GameScreen.lastCommand  = 0;
                bulletCount  = 0;
                displayText  = null;
                paused2   = false;
                paused     = false;

                // Only an actor that is active at spawn becomes current.
                if (active) {
                    makeCurrent();
                }
                break;
            }

            case -6: case 12: case 16: case 25: case 31: case 32: case 33: case 42:
                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);
                break;

            case 8: {
                // With no map, type 8 skips all setup and leaves its anchor and animator
                // unchanged.
                if (getMap() == null) {
                    break;
                }
                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                if (animator == null) {
                    // Type 8 takes its image from applyFlags by frameId rather than from the map.
                    animator = new Animator(Actor.applyFlags[super.frameId], super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);
                computeBounds();
                break;
            }

            case 6: case 18:  case 22:
                if (super.type == 18) {
                    if (spinSprite == null) {
                        spinSprite = new Animator(GameScreen.getImage(16, 0), super.drawX, super.drawY);
                        spinSprite.start(0, -1, true);
                    }
                }
                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);

                // An actor that is inactive at spawn gets active2 cleared and skips initType.
                if (!active) {
                    active2 = false;  // not active at spawn
                    break;
                }
                initType();
                break;

            case 36: {

                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }

                // One null check guards all three aim sprites, so they are only ever created
                // together. With frameId 2, bombShooter is created but never started.
                if (aimSprite == null) {
                    aimSprite = new Animator(getMap(), super.drawX, super.drawY);
                    aimSprite2 = new Animator(getMap(), super.drawX, super.drawY);
                    bombShooter = new Animator(getMap(), super.drawX, super.drawY);

                    if (super.frameId == 2) {
                        aimSprite.start(5, -1, true);
                        aimSprite2.start(6, -1, true);
                    } else {
                        aimSprite.start(4, -1, true);
                        aimSprite2.start(5, -1, true);
                        bombShooter.start(7, 1, true);
                    }
                }

                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);
                break;
            }

            case 40:
                animator = new Animator(getMap(), super.drawX, super.drawY);
                animator.flags = super.flags;
                setPhase(0);
                break;

            case 21:
                // stateVars[10] and [11] hold actor ids, and -1 means none. Each id is replaced by
                // its slot index among the first 1200 actors. An id with no match is left
                // unchanged. After a match the value is an index, so a second run would look it up
                // as an id.
                if (stateVars[10] != -1) {
                    for (int i = 0; i < 1200; i++) {
                        if (Actor.actors[i] != null && ((Actor) Actor.actors[i]).id == stateVars[10]) {
                            stateVars[10] = i; break;
                        }
                    }
                }
                if (stateVars[11] != -1) {
                    for (int i = 0; i < 1200; i++) {
                        if (Actor.actors[i] != null && ((Actor) Actor.actors[i]).id == stateVars[11]) {
                            stateVars[11] = i; break;
                        }
                    }
                }
                break;

            case 43: {

                // Type 43 takes its anchor from stateVars[4] and [5] rather than from the map
                // tile, and it starts out dead.
                super.anchorX = stateVars[4];
                super.anchorZ = stateVars[5];

                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);

                super.dead = true;

                computeBounds();
                break;
            }

            case 30:
                super.anchorX = getMap().tileX(getMap().tileAt(super.direction, 0));
                super.anchorZ = getMap().tileY(getMap().tileAt(super.direction, 0));

                if (animator == null) {
                    animator = new Animator(getMap(), super.drawX, super.drawY);
                }
                animator.flags = super.flags;
                applyFrame(super.direction, super.facing, true);

                // With frameId 13, the pool sprite starts on the direction of the first actor that
                // creates it. That value stays for every later actor.
                if (super.frameId == 13) {
                    if (bombPool == null) {
                        bombPool = new Animator(GameScreen.getImage(15, 0), super.drawX, super.drawY);
                        bombPool.start(super.direction, -1, true);
                    }
                    if (audio == null) {
                        audio = new Animator(getMap(), super.drawX, super.drawY);
                        audio.start(33, -1, true);
                    }
                } else {
                    if (shadowSprite == null) {
                        shadowSprite = new Animator(GameScreen.getImage(0, 2), super.drawX, super.drawY);
                        shadowSprite.start(12, -1, true);
                        nameSprite = new Animator(GameScreen.getImage(0, 2), super.drawX, super.drawY);
                        nameSprite.start(17, -1, true);
                        // audio points at the same object as nameSprite. This happens only if
                        // audio is still null at this point, since a frameId 13 actor may have
                        // already set audio.
                        audio = nameSprite; // alias
                    }
                }
                break;
        }
    }

}
