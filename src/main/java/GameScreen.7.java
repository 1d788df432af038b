public final class GameScreen extends AudioEngine implements GameSettings {
    public static boolean exitRequested2;
    private static int tickCount;
    private static boolean dialogOpen;
    public static boolean dirty;
    private static Viewport viewport;
    private static int bossTimer;
    public static boolean playerReset;
    public static boolean fastMode = false;
    private static boolean clickPending = false;
    private static int baseX;
    private static int baseY;
    public static int currentMapId = -1;
    static boolean sceneFlag;
    public static Entity cursor;
    public static Actor playerSprite;
    public static Actor bossSprite;
    public static Actor focusSprite;
    public static int stage = 1;
    private static int stepIndex = 0;
    private static int lastScreen = 14;
    public static int movingCount = 0;
    private static int frameCounter2 = 0;
    public static int scriptParam = 0;
    private static boolean paused;
    static boolean scriptBusy;
    public static int cursor2;
    private static int animX;
    private static int animY;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int cameraFacing;
    static boolean sceneMode;
    private static Viewport secondaryViewport;
    private static boolean waiting;
    private static boolean blocked;
    private static int[] slotValues;
    private static int[][] slotTable;
    private static boolean scriptLocked;
    private static EffectManager effectManager;
    private static int chunkCount;
    private static short[] chunkKeys;
    private static byte[] chunkLengths;
    private static int slotCount;
    private static boolean[] slotLoaded;
    private static byte[] entrySubtypes;
    private static int pendingCount;
    private static int pendingStart;
    private static boolean found;
    private static short[] recentKeys;
    private static boolean messageSuppressed;
    public static boolean normalState;
    private static int[] stats;
    static int turnCounter;
    private static int offsetX;
    private static int offsetY;
    private static int cameraX;
    private static int cameraY;
    private static int moveX;
    private static int moveY;
    private static int scrollX;
    private static int scrollY;
    private static int[] speedTable;
    private static int lastOpcode;
    private static int lastArg;
    private static int relativeX;
    private static int relativeY;
    private static boolean hasExtras;
    private static int[] snapshotPos;
    private static int[] snapshotOffset;
    private static int savedSprite;
    private static int savedChild;
    private static boolean[][] savedFlags;
    private static int[][][] collisionMaps;
    private static int savedArg;
    private static int savedPartnerId;
    private static int savedPartnerState;
    private static boolean savedHasLock;
    private static boolean savedSceneFlag;
    private static boolean savedSceneMode;
    private static int savedLayerA;
    private static int savedLayerB;
    private static byte[] saveBuffer;
    private static int statusPhase;
    private static int boxStyle;
    private static boolean messagePending;
    private static String messageText;
    static int mapX;
    static int mapY;
    private static int[] mapPos;
    private static int[][] buddyTable;
    private static int[][] buddyBackup;

    /**
     * True only when every slot of the pending chunk reports done. Each slot is stepped even after
     * one returns false, because &= does not short-circuit; a pending count of 0 returns true.
     */
    private static boolean allChunksLoaded() {
        boolean allLoaded = true;
        for (int i = 0; i < pendingCount; i++) {
            allLoaded &= stepScript(pendingStart + i);
        }
        return allLoaded;
    }

    /**
     * Steps every loaded slot outside the pending chunk, which allButtonsLoaded handles. A
     * finished slot is kept and flagged when its subtype has bit 2 set, otherwise cleared.
     */
    private static void processLoadedSlots() {
        for (int i = 0; i < slotCount; i++) {
            if (slotLoaded[i] && (i < pendingStart || i >= pendingStart + pendingCount)) {
                boolean done = stepScript(i);
                if (done) {
                    if ((entrySubtypes[i] & 2) != 0) {
                        setSlotFlag(i, true);
                    } else {
                        clearSlot(i);
                    }
                }
            }
        }
    }

    /**
     * Runs one script command; type picks the action and arg0..arg3 mean different things per
     * type. Types not listed, and 118, 150 and 160, do nothing.
     */
    static void dispatchCommand(int type, int arg0, int arg1, int arg2, int arg3) {
        switch (type) {
            case 10:
                sendCommand(arg0, type, arg1, -1);
                break;
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                sendCommand(arg0, type, -1, -1);
                break;
            case 100:
                if (arg0 == 0) {
                    selectEntry(arg1);
                } else if (arg0 == 1) {
                    refreshEntry(arg1, false);
                } else if (arg0 == 2) {
                    refreshEntry(arg1, true);
                }
                break;
            case 101: {
                int chunkId = arg0;
                int action = arg1;
                for (int i = 0; i < chunkCount; i++) {
                    if (chunkKeys[i] != chunkId) continue;
                    int idx = i;
                    // key of this chunk on the current map, kept once in recentKeys
                    int packed = (currentMapId << 8) + idx + 1;
                    // found is a static field and is never reset here, so once set it stays true
                    // and later chunks are neither searched nor recorded.
                    for (int k = 0; k < 128 && recentKeys[k] != 0 && !found; k++) {
                        if (packed == recentKeys[k]) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // Takes the first zero entry; when all 128 are used the key is dropped
                        // silently.
                        int k2 = 0;
                        while (k2 < 128 && recentKeys[k2] != 0) {
                            k2++;
                        }
                        if (k2 < 128) {
                            recentKeys[k2] = (short) packed;
                        }
                    }
                    // Chunks are laid out back to back in the slot arrays, so a chunk starts at
                    // the sum of the lengths before it. Example: lengths 3, 5, 2 give chunk 2 the
                    // start 8 and the slots 8 and 9.
                    int start = 0;
                    for (int k = 0; k < idx; k++) {
                        start += chunkLengths[k];
                    }
                    pendingStart = start;
                    pendingCount = chunkLengths[idx];
                    int k = 0;
                    // action 0 clears each slot, 1 marks it not loaded, 2 marks it loaded; other
                    // values change no slot but still set the pending range.
                    while (k < pendingCount) {
                        if (action == 0) {
                            clearSlot(pendingStart + k);
                        } else if (action == 1) {
                            slotLoaded[pendingStart + k] = false;
                        } else if (action == 2) {
                            slotLoaded[pendingStart + k] = true;
                        }
                        k++;
                    }
                    scriptBusy = false;
                    // Only the first chunk with a matching key is handled.
                    break;
                }
                break;
            }
            case 102: {
                int chunkId = arg0;
                for (int i = 0; i < chunkCount; i++) {
                    if (chunkKeys[i] != chunkId) continue;
                    int idx = i;
                    int start = 0;
                    for (int k = 0; k < idx; k++) {
                        start += chunkLengths[k];
                    }
                    int k = 0;
                    // Clears bit 2 on every entry of the matching chunk, so processLoadedSlots
                    // clears those slots on completion instead of flagging them.
                    while (k < chunkLengths[idx]) {
                        entrySubtypes[start + k] = (byte) (entrySubtypes[start + k] & ~2);
                        k++;
                    }
                    break;
                }
                break;
            }
            case 113: {
                Entity gs1;
                if ((gs1 = Entity.find(arg0)) != null) {
                    // Entity coordinates are fixed point; the conversion works on the magnitude
                    // and the sign is put back, so negative values convert the same way as
                    // positive ones.
                    int mx = (gs1.x < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(gs1.x));
                    int my = (gs1.y < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(gs1.y));
                    // Centres the view on the entity by subtracting half the base size; horizontal
                    // centring is skipped in the boss world.
                    if (!isBossWorld()) {
                        mx -= baseX / 2;
                    }
                    my -= baseY / 2;
                    if (fastMode) {
                        clickPending = true;
                    }
                    Viewport.setPosition(1, mx, my);
                    // The cursor is moved to the viewport position after setPosition, so it
                    // follows any adjustment the viewport makes, and moveX and moveY then copy the
                    // cursor's result.
                    cursor.moveTo(
                            (Viewport.getX(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Viewport.getX(1))),
                            (Viewport.getY(1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(Viewport.getY(1)))
                    );
                    moveX = ((Entity) cursor).x;
                    moveY = ((Entity) cursor).y;
                }
                break;
            }
            case 114: {
                int tag = arg0;
                if (tag == -1) {
                    restoreSnapshot();
                } else if (tag != -2) {
                    applyPhase(tag);
                }
                break;
            }
            case 115:
                reloadLevel();
                break;
            case 117:
                startScene(0, arg0, false);
                break;
            case 118:
                break;
            case 122: {
                Actor lh;
                if (arg0 == 0) {
                    lh = playerSprite;
                } else {
                    lh = Actor.byId(arg0);
                }
                Entity gs = Actor.byId(arg1);
                if (lh != null && gs != null) {
                    // Only an actor already in state 5 gets the new path; any other state leaves
                    // it untouched.
                    if (((Entity) lh).state != 5) {
                        break;
                    }
                    lh.path = new int[]{gs.x, gs.y};
                    lh.setPath(lh.path);
                    lh.setState(5, -1);
                    lh.addFlag(536870912);
                    // movingCount counts actors sent on a path; command 123 acts only while it is
                    // above 0.
                    if (lh.path != null) {
                        movingCount++;
                    }
                }
                break;
            }
            case 123:
                if (movingCount > 0) {
                    frameCounter2 = 0;
                    changeState(7);
                }
                break;
            case 125:
                changeState(9);
                break;
            case 130:
                Entity.find(arg0).attachTo(Entity.find(arg1));
                break;
            case 132:
                switch (arg0) {
                    case 0:
                        switch (arg1) {
                            case 0:
                                cursor2 = 0;
                                break;
                            case 2:
                                cursor2 = 5;
                                animX = 12;
                                animY = 12;
                                break;
                            default:
                                cursor2 = 5;
                                animX = 12;
                                animY = 12;
                                break;
                        }
                        break;
                    case 1:
                        switch (arg1) {
                            case 0:
                                cursor2 = 1;
                                break;
                            case 2:
                                cursor2 = 6;
                                animY = 12;
                                animX = 12;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        cursor2 = 11;
                        animX = 10;
                        animY = 10;
                        break;
                }
                break;
            case 133:
                Actor.setup(arg1, arg0, arg2);
                break;
            case 134: {
                Actor lh;
                if (arg0 == 0) {
                    lh = playerSprite;
                } else {
                    lh = Actor.byId(arg0);
                }
                Entity gs = Actor.byId(arg1);
                if (lh != null && gs != null) {
                    if (((Entity) lh).state != 5) {
                        break;
                    }
                    lh.path = new int[]{gs.x, gs.y};
                    lh.setPath(lh.path);
                    lh.setState(5, -1);
                    // Unlike 122, this marks the script as busy rather than counting a mover.
                    scriptBusy = true;
                    lh.addFlag(536870912);
                }
                break;
            }
            case 135: {
                int x = (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1));
                int y = (arg2 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg2));
                new Actor();
                switch (arg0) {
                    case 0:
                        Actor.create(x, y, 1, false);
                        break;
                    case 1:
                        Actor.create(x, y, 0, false);
                        break;
                    case 2:
                        // Type 2 spawns a random kind from randomRange(3, 9) instead of an actor.
                        Entity.spawn(AudioEngine.randomRange(3, 9), x, y, Integer.MAX_VALUE);
                        break;
                }
                break;
            }
            case 136: {
                // snapshot of the scene, entity records are 20 bytes each
                for (int i = 0; i < saveBuffer.length; i++) {
                    saveBuffer[i] = 0;
                }
                mapPos[0] = mapX;
                mapPos[1] = mapY;
                for (int i = 0; i < buddyTable.length; i++) {
                    System.arraycopy(buddyTable[i], 0, buddyBackup[i], 0, buddyTable[i].length);
                }
                hasExtras = true;
                Entity anchor = Entity.find(arg0);
                snapshotPos[0] = anchor.x;
                snapshotPos[1] = anchor.y;
                snapshotOffset[0] = relativeX;
                snapshotOffset[1] = relativeY;
                savedArg = arg1;
                // Copies 2 by 12 flags and the first 8 values of each table; the arrays must be at
                // least that size.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 12; j++) {
                        savedFlags[i][j] = Actor.flagTable[i][j];
                        System.arraycopy(Actor.valueTables[i][j], 0, collisionMaps[i][j], 0, 8);
                    }
                }
                if (playerSprite == null) {
                    savedSprite = -1;
                } else {
                    savedSprite = ((Entity) playerSprite).id;
                }
                if (playerSprite != null && playerSprite.followers != null) {
                    savedChild = playerSprite.followers[0];
                } else {
                    savedChild = -1;
                }
                // bossSprite must be set in the boss world, and Actor.partner whenever partnerMode
                // is on, or these reads fail.
                if (isBossWorld()) {
                    savedHasLock = Actor.isLocked(bossSprite.getLockId());
                }
                if (Actor.partnerMode) {
                    savedPartnerId = ((Entity) Actor.partner).id;
                    savedPartnerState = Actor.partnerState;
                } else {
                    // 0 marks that no partner was saved.
                    savedPartnerId = 0;
                }
                savedSceneMode = sceneMode;
                savedSceneFlag = sceneFlag;
                savedLayerA = MapLayer.originX;
                savedLayerB = MapLayer.originY;
                // Records are packed with no gaps, so the n-th savable entity starts at n * 20;
                // the buffer must hold 20 bytes for every savable entity or the writes run past
                // its end.
                int offset = 0;
                for (int i = 0; i < Entity.all.length; i++) {
                    Entity entity;
                    if ((entity = Entity.all[i]) != null && entity.savable) {
                        // Record layout per entity: id, x and y in pixels, health as shorts at
                        // 0..7, status as four bytes low byte first at 8..11, frame and animation
                        // id as shorts at 12..15, then layer, direction, dead and active as one
                        // byte each at 16..19.
                        writeShort(saveBuffer, offset, (short) entity.id);
                        // Positions are stored in pixels rather than fixed point, converted on the
                        // magnitude and then given the sign back, so negative coordinates keep
                        // their sign; the short cast keeps only the low 16 bits.
                        writeShort(saveBuffer, offset + 2, (short) ((entity.x < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(entity.x))));
                        writeShort(saveBuffer, offset + 4, (short) ((entity.y < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(entity.y))));
                        writeShort(saveBuffer, offset + 6, (short) entity.health);
                        int status = entity.status;
                        int pos = offset + 8;
                        saveBuffer[pos++] = (byte) status;
                        saveBuffer[pos++] = (byte) (status >> 8);
                        saveBuffer[pos++] = (byte) (status >> 16);
                        saveBuffer[pos] = (byte) (status >>> 24);
                        writeShort(saveBuffer, offset + 12, (short) entity.frame);
                        writeShort(saveBuffer, offset + 14, entity.animation == null ? (short) 0 : (short) entity.animation.getId());
                        saveBuffer[offset + 16] = (byte) entity.layer;
                        saveBuffer[offset + 17] = (byte) entity.direction;
                        saveBuffer[offset + 18] = (byte) (entity.dead ? 1 : 0);
                        saveBuffer[offset + 19] = (byte) (entity.active ? 1 : 0);
                        offset += 20;
                    }
                }
                Actor.messageTimer = 1500;
                Actor.message = lookupText(124);
                break;
            }
            case 138:
                triggerEvent(arg0, arg1);
                break;
            case 142:
                if (!scriptLocked) {
                    scriptParam = arg0;
                }
                break;
            case 144:
                playerSprite.reset();
                ((Entity) playerSprite).health = 1;
                playerReset = true;
                ((Entity) playerSprite).timer = 0;
                break;
            case 150:
            case 160:
                break;
            case 153:
                applyEffect(arg0);
                break;
            case 156:
                scriptBusy = true;
                playerSprite.setState(52, 1);
                break;
            case 159:
                normalState = arg0 == 1;

                if (isFirstWorld()) {
                    Actor.partner.target = Entity.find(arg1);
                } else {
                    playerSprite.target = Entity.find(arg1);
                }
                break;
            case 161:
                resetSprite(Actor.partner);
                lastOpcode = arg0;
                lastArg = arg1;
                break;
            case 163: {
                Actor lh = Actor.byId(arg0);
                Entity gs = Actor.byId(arg1);
                if (arg2 == 1) {
                    // While an attack is already running, a second attack request only starts
                    // action 6.
                    if (Actor.attacking) {
                        lh.startAction(6);
                        break;
                    }
                    Actor.attacking = true;
                    Actor.attackTimer = 0;
                    lh.attackAt(gs.x, gs.y);
                } else if (lh.active) {
                    lh.startAction(6);
                }
                break;
            }
            case 164:
                playerSprite.walkTo(
                        (arg0 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg0)),
                        (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1)),
                        arg2
                );
                break;
            case 165:
                moveRelative(
                        (arg0 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg0)),
                        (arg1 < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(arg1))
                );
                break;
            case 166:
                // Fade values are kept in fixed point with 4 fractional bits. Example: start 2
                // becomes 32, and steps 10 with rate 3 give fadeTotal 48 * 10 = 480.
                Actor.fadeStart = arg0 << 4;
                Actor.fadeSteps = arg1;
                Actor.fadeStepsFixed = arg1 << 4;
                Actor.fadeRate = arg2 << 4;
                Actor.fadeActive = 1;
                Actor.fadeTick = 0;
                Actor.fadeTotal = Actor.fadeRate * Actor.fadeSteps;
                Actor.fadeMode = arg3;
                if (currentMapId == 3 && Actor.fadeMode == 2) {
                    Actor.startFadeEffect();
                }
                bossSprite.startAction(9);
                break;
            case 167: {
                // Example: a viewport x of 100 puts the companion at pixel 628, which is 128 past
                // 400 added to the viewport x.
                int mx = Viewport.getX(1) + 400 + 128;
                int my = Viewport.getY(1) + 120;
                Actor.companion.setPosition(
                        (mx < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(mx)),
                        (my < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(my))
                );
                if (((Entity) Actor.companion).animState == 30) {
                    Actor.pushDistance = AudioEngine.toFixed(arg0);
                    if (Actor.pushDistance > 0) {
                        Actor.pushActive = 1;
                        Actor.companion.push(Actor.pushDistance);
                    }
                    if (arg1 == 0) {
                        Actor.pushMode = 2;
                    } else if (arg1 == 1) {
                        Actor.pushMode = 1;
                    } else {
                        Actor.pushMode = 2;
                        Actor.pushFinal = true;
                    }
                }
                break;
            }
            case 168:
                if (isFirstWorld()) {
                    if (arg0 == 0) {
                        Actor.showPose(18);
                    } else {
                        Actor.showPose(42);
                    }
                } else {
                    Actor newSpr = Actor.byId(arg0);
                    newSpr.dead = false;
                    newSpr.active = true;
                    // The new sprite enters from the side away from the player: from the left
                    // facing 2 when the player is right of x 200, else from the right facing 6.
                    if (((Entity) playerSprite).screenX > 200) {
                        ((Entity) newSpr).direction = 2;
                        ((Entity) newSpr).x = AudioEngine.toFixed(Viewport.getX(1) - ((Entity) newSpr).anchorX);
                    } else {
                        ((Entity) newSpr).direction = 6;
                        ((Entity) newSpr).x = AudioEngine.toFixed(Viewport.getX(1) + 400 + ((Entity) newSpr).anchorX);
                    }
                    ((Entity) newSpr).y = AudioEngine.toFixed(Viewport.getY(1) + 120 + ((Entity) newSpr).anchorY / 2);
                    newSpr.hitHalfWidth = Actor.defaultHitWidth;
                    newSpr.setMode(0);
                    newSpr.animate(26, -1);
                    startScene(0, 24, false);
                }
                break;
            case 169:
                if (!messageSuppressed) {
                    messagePending = true;
                    messageText = lookupText(arg0);
                }
                break;
            case 170:
                if (arg1 > 0) {
                    Entity gs = (Actor) Entity.find(arg1);
                    cameraPosX = ((Entity) gs).x;
                    cameraPosY = gs.y;
                    cameraFacing = arg2;
                    changeState(15);
                }
                break;
            case 171:
                if (arg0 == 1) {
                    Actor.setWalking(1);
                } else {
                    Actor.setWalking(0);
                }
                bossSprite.animate(Actor.animationFor(2), -1);
                break;
            case 172: {
                // a buddy already in the table is not added again
                for (int[] row : buddyTable) {
                    if (row[0] == arg0 && row[1] != 0) {
                        return;
                    }
                }
                int index = -1;
                for (int i = 0; i < buddyTable.length; i++) {
                    if (buddyTable[i][1] == 0) {
                        index = i;
                        break;
                    }
                }
                // With all 10 rows taken, the buddy is silently not added.
                if (index != -1) {
                    buddyTable[index][0] = arg0;
                    buddyTable[index][1] = 1;
                    spawnEvent(143, arg0, 200, -1, -1, 0, 3);
                    boxStyle = 17;
                    statusPhase = 5;
                    startScene(0, 7, false);
                    AudioEngine.refresh();
                }
                break;
            }
            case 173: {
                // Every row matching arg0 in state 1 moves to state 2, each starting its own event
                // and scene.
                for (int[] ints : buddyTable) {
                    if (ints[0] == arg0 && ints[1] == 1) {
                        ints[1] = 2;
                        spawnEvent(144, arg0, 200, -1, -1, 0, 3);
                        boxStyle = 17;
                        statusPhase = 4;
                        startScene(0, 7, false);
                    }
                }
                break;
            }
            case 174: {
                Actor lh;
                if (arg0 > 0 && (lh = (Actor) Entity.find(arg0)) != null) {
                    lh.enable();
                }
                break;
            }
            case 175:
                dialogOpen = true;
                exitRequested2 = true;
                // Re-enters dispatch as type 132 with arg0 1 and arg1 2, which sets cursor2 to 6
                // and the animation size to 12.
                dispatchCommand(132, 1, 2, -1, -1);
                break;
        }
    }

    /**
     * Forwards a command to the entity with id arg0; does nothing when no such entity exists.
     */
    static void sendCommand(int arg0, int type, int arg1, int arg2) {
        Entity gs;
        if ((gs = Entity.find(arg0)) != null) {
            gs.handleCommand(type, arg1, arg2);
        }
    }

    /**
     * Resets per-session state. focusSprite must already be set, since its direction is read even
     * when playerSprite is null.
     */
    private static void resetSession() {
        if (playerSprite != null) {
            if (isFirstWorld()) {
                Actor.partner = Actor.byId(lastScreen);
                ((Entity) Actor.partner).direction = 4;
            } else {
                Actor.partner = null;
            }
        }
        // In the first world playerSprite must not be null, because syncPartner is called without
        // a check.
        if (isFirstWorld()) {
            playerSprite.syncPartner();
        }
        if (playerSprite != null) {
            if (!Actor.partnerMode) {
                focusSprite = playerSprite;
            } else if (Actor.partner != null) {
                focusSprite = Actor.partner;
            }
        }
        // Buddy tables are kept when a snapshot with extras exists, so restored buddies are not
        // lost.
        if (!hasExtras) {
            buddyTable = new int[10][2];
            buddyBackup = new int[10][2];
        }
        scrollX = 0;
        scrollY = 0;
        for (int i = 0; i < 3; i++) {
            stats[i] = 0;
        }
        updateCamera(((Entity) focusSprite).direction);
        moveX = cameraX;
        moveY = cameraY;
        cursor.moveTo(moveX, moveY);
        // The cursor offset from the focus sprite is taken after moveTo so that it measures the
        // final cursor position.
        offsetX = ((Entity) cursor).x - ((Entity) focusSprite).x;
        offsetY = ((Entity) cursor).y - ((Entity) focusSprite).y;
        turnCounter = 3;
        scriptBusy = false;
        dirty = false;
        movingCount = 0;
        // currentMapId indexes speedTable, so it must be a valid index here and not its initial
        // -1.
        bossTimer = speedTable[currentMapId];
        startScene(0, bossTimer, true);
    }
}
