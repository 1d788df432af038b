import javax.microedition.lcdui.Graphics;

public final class GameScreen extends AudioEngine implements GameSettings
{
    public static boolean exitRequested2;
    private static boolean sceneFlag;
    private static int introState;
    private static boolean levelFlag;
    private static SpriteSet[] hudSprites;
    private static Animator mainAnimator;
    private static int stateCounter = 0;
    private static int stateTimer;
    private static int stateStep;
    private static int stateTarget;
    private static int stateLimit;
    private static int stateIndex;
    private static boolean clickPending = false;
    public static int screenId;
    private static int animOffset;
    private static int stateValue;
    static int[] clipBounds = new int[4];
    public static int currentBank = -1;
    public static Actor cursor;
    public static Character player;
    public static Character bossSprite;
    public static int gameMode = 1;
    private static int frameDelta;
    public static int totalProgress = 0;
    private static int curProgress = 0;
    public static boolean gameStarted = false;
    public static int optionSelection;
    private static int refNum;
    private static int selectionHeight;
    private static boolean active2;
    private static int blink;
    private static int exitScreenX;
    private static int exitScreenY;
    private static int levelNum;
    private static Animator overlayAnimator;
    static int charactersBank;
    private static String levelName;
    private static int savedPlayerEnergy;
    private static int minor;
    private static boolean levelReady;
    private static boolean levelActive;
    private static boolean levelDone;
    public static int mapWidth;
    private static int mapHeight;
    private static int[][] levelTable;
    private static short[] tileValues;
    private static Actor[] actorPool;
    private static boolean exitRequested;
    private static int hintTimer;
    public static byte[] collisionBits;
    private static int super_long;
    static boolean[] featureFlags;
    private static String[] stageTags;
    private static int msTick;
    private static int[] misQuestions;
    private static int msgCount;
    private static boolean isBadAnswer;
    private static boolean isAnswerRequired;
    private static int eventCount;
    private static int msTicker;
    private static int successEntry;
    private static int failureEntry;
    private static Character curNpc;
    static int offx;
    static int offy;
    private static Animator backLayer;
    static Animator dialogBox;
    private static int pushBack;
    private static int alertDistance;
    private static int playerPing;
    private static int activeTimer;
    private static boolean nearTarget;
    private static Animator backLayer2;
    private static boolean hasPending;
    private static int eventState;
    private static boolean busy;
    private static String messageText;
    private static long startTicks;
    static int stageIndex;
    private static int lvl_restarts;
    public static boolean optionFlagA;
    public static boolean optionFlagB;
    public static boolean optionFlagC;
    private static boolean toggleA;
    private static boolean toggleB;
    private static boolean toggleC;
    private static boolean toggleD;
    private static boolean toggleE;
    private static boolean toggleF;
    private static boolean showFps;
    private static boolean showHud;
    private static boolean cheatsEnabled;
    private static String[] menuLabels;
    private static int[] stopWatch;
    private static int current_menu_index;
    private static long[] history;
    private static long[] history2;
    private static long lastTickTime;
    private static long last3MS;
    private static boolean isDebug;

    /**
     * Advances timers, runs the handler for the current screenId, then the shared per-frame work
     * that every screen gets unless a modal message returned early.
     */
    private static void updateFrame()
    {
        if ( isDebug )
        {
            history = new long[8];
        }
        boolean applyMove = false;
        startTicks += AudioEngine.timeStep;
        
        // frameDelta builds up elapsed time, and applyMove fires once per 66 units with the
        // remainder kept. For example, 50 + 30 = 80 sets applyMove and leaves 14 toward the next
        // step.
        if ( (frameDelta += AudioEngine.timeStep) >= 66 )
        {
            frameDelta %= 66;
            applyMove = true;
        }
        
        // While a message is shown, nothing else runs this frame, not even actor updates. Only
        // ACCEPT clears the message and returns control.
        if ( busy )
        {
            if ( Input.wasPressed( Layout.ACCEPT ) )
            {
                messageText = null;
                busy = false;
            }
            return;
        }

        switch(screenId) {
            case 0:
                if(applyMove) {
                    processLoadedSlots();
                }
                Input.clearInput();
                break;

            case 2:
                if(applyMove) {
                    Character.frozen = false;
                    processLoadedSlots();

                    if(exitRequested) {
                        // On an exit request, advanceSession is driven with eventState -1 until
                        // every chunk has loaded, so release() never runs while loading is
                        // incomplete.
                        while(!allChunksLoaded()) {
                            eventState = -1;
                            advanceSession();
                        }
                        release();
                        exitRequested = false;
                    }
                    else {
                        if(allChunksLoaded()) {
                            release();
                        }

                        if(busy) {
                            if(messageText != null)
                                setScrollText(messageText, 380);
                            else
                                busy = false;
                        }
                    }
                }
                break;

            case 7:
            case 8:
                curProgress++;
                // The screen returns to the previous one after 450 frames, or at once when
                // totalProgress is already 0.
                if(curProgress > 450 || totalProgress == 0) {
                    totalProgress = 0;
                    changeState(animOffset);
                }

                if(applyMove)
                    processLoadedSlots();
                break;

            case 13:
            {
                dialogBox.moveBy( Viewport.offsetX, Viewport.offsetY );
                boolean finished = false;

                // The dialog runs only while no answer is pending and msTicker is below msTick.
                // Once the ticks run out, it finishes with isBadAnswer false.
                if ( !isAnswerRequired && msTicker++ < msTick )
                {
                    // Three counted confirmations end the dialog with isBadAnswer set.
                    if (msgCount >= 3)
                    {
                        isBadAnswer = true;

                        finished = true;
                    }
                    else
                    {
                        switch( eventCount )
                        {
                            case 0:
                            {
                                if ( Input.isHeld( Layout.CONFIRM ) )
                                {
                                    if ( Input.isHeld( Layout.CONFIRM ) )
                                    {
                                        backLayer.setFrame( 1 );

                                        msgCount++;
                                        isAnswerRequired = false;
                                    }
                                    else
                                    {
                                        backLayer.setFrame( 2 );
                                        isAnswerRequired = true;
                                    }

                                    // After the third message, the next frame goes to case 1
                                    // instead of reading input.
                                    if(msgCount >= 3) {
                                        eventCount = 1;
                                    }
                                }
                                break;
                            }
                            case 1:
                            {
                                if(dialogBox.isLoaded()) {
                                    showNextQuestion();
                                    eventCount = 0;
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    isBadAnswer = false;
                    finished = true;
                }
                AudioEngine.flush();
                if (finished)
                {
                    if ( curNpc != null )
                    {
                        switch ( ((Actor) curNpc).type )
                        {
                            case 18:
                            case 22:
                                player.playAction( 89, 1 );
                                ((Actor) player).mode = 153;

                                if ( curNpc.hitOffsets != null )
                                {
                                    // The offsets are half of the NPC's hit offsets, negated. The
                                    // shift binds after the negation, so -5 >> 1 gives -3.
                                    offx = -curNpc.hitOffsets[ 0 ] >> 1;
                                    offy = -curNpc.hitOffsets[ 1 ] >> 1;
                                }
                                if (!isBadAnswer)
                                {
                                    ((Actor) player).range -=
                                        player.data[ 33 ] / 20;
                                }
                                break;
                        }
                    }

                    // isBadAnswer can only be true here after msgCount reached 3, so
                    // misQuestions[msgCount - 1] has an index of at least 2.
                    if ( curNpc != null && ((Actor) curNpc).type == 42 )
                    {
                        if ( isBadAnswer )
                        {
                            offx = offy = 0;
                            // Each listed question value gives the player a direction in extra, an
                            // action and a 6-unit offset along one axis. Other values leave offx
                            // and offy at 0.
                            switch( misQuestions[ msgCount - 1 ] )
                            {
                                case 8:
                                    ((Actor) player).extra = 0;
                                    player.playAction( 84, 1 );
                                    offy = -AudioEngine.toUnits(6);
                                    break;
                                case 10:
                                    ((Actor) player).extra = 6;
                                    player.playAction( 85, 1);
                                    offx = -AudioEngine.toUnits( 6 );
                                    break;
                                case 12:
                                    ((Actor) player).extra = 2;
                                    player.playAction( 85 ,1);
                                    offx = AudioEngine.toUnits( 6 );
                                    break;
                                case 14:
                                    ((Actor) player).extra = 4;
                                    player.playAction( 86 ,1);
                                    offy = AudioEngine.toUnits( 6 );
                                    break;
                            }
                            ((Actor) player).mode = 153;

                            curNpc.setStance( 1 );
                        }
                        else
                        {
                            curNpc.setStance(1);

                            player.hurt(player.hitHalfHeight / 3, 12);
                        }
                    }

                    // For type 30, the follow-up goes through selectEntry instead of returning to
                    // the previous screen.
                    if ( curNpc != null && ((Actor) curNpc).type == 30 )
                    {
                        if ( isBadAnswer )
                        {
                            release();

                            selectEntry( successEntry );
                        }
                        else
                        {
                            release();

                            selectEntry( failureEntry );
                        }
                    }
                    else
                    {
                        changeState(animOffset);
                    }

                    // Clearing exitRequested2 before finishStep lets Actor.updateAll run again
                    // later in this frame.
                    exitRequested2 = false;

                    finishStep();
                }

                break;
            }
            case 14:
            {
                if ( cheatsEnabled )
                {
                    boolean menu_changed = false;
                    // Menu key 16 or BACK leaves the option menu without applying the values.
                    // Input.reset drops the key so it does not reopen the menu this frame.
                    if ( AudioEngine.isMenuKey( 16 ) || Input.wasPressed( Layout.BACK) )
                    {
                        exitRequested2 = false;
                        changeState(animOffset);
                        AudioEngine.flush();

                        Input.reset();
                    }
                    else if ( Input.wasPressed(Layout.START) )
                    {
                        // The menu entries are read in a fixed order: stopWatch index 0 to 10 map
                        // to these flags. Reordering menuLabels needs the same change here.
                        optionFlagB = (stopWatch[0] > 0);
                        optionFlagA = (stopWatch[1] > 0);
                        optionFlagC = (stopWatch[2] > 0);
                        toggleA = (stopWatch[3] > 0);
                        toggleB = (stopWatch[4] > 0);
                        toggleC = (stopWatch[5] > 0);
                        toggleD = (stopWatch[6] > 0);
                        toggleE = (stopWatch[7] > 0);
                        toggleF = (stopWatch[8] > 0);
                        showFps = (stopWatch[9] > 0);
                        showHud = (stopWatch[10] > 0);

                        // toggleE and toggleF act once and are then cleared, unlike the other
                        // flags, which persist.
                        if(toggleE) {
                            // Boss world: the boss, first world: the placed character, others: the player
                            if(isBossWorld()) {
                                ((Actor) bossSprite).range = 0;
                                bossSprite.defeated = true;
                            }
                            else
                            if(isFirstWorld()) {
                                ((Actor) Character.place).range = 0;
                                Character.place.defeated = true;
                            }
                            else {
                                ((Actor) player).range = 0;
                                player.defeated = true;
                            }
                            toggleE = false;
                        }

                        if(toggleF) {
                            dispatchCommand(175, -1, -1, -1, -1);
                            toggleF = false;
                        }

                        // Entry 11 resets the timing histories and then turns itself back off.
                        if ( stopWatch[11] > 0 )
                        {
                            history = new long[8];
                            history2 = new long[8];
                            last3MS = 0;

                            stopWatch[11] = 0;
                        }

                        AudioEngine.flush();
                    }
                    // Go up ...
                    else if ( Input.wasPressed(Layout.UP) )
                    {
                        // The index wraps around. With 12 labels, moving up from 0 gives (−1 + 12)
                        // % 12 = 11.
                        current_menu_index = ( --current_menu_index
                            + menuLabels.length )
                            % menuLabels.length;
                    }
                    // Go down ...
                    else if ( Input.wasPressed(Layout.DOWN) )
                    {
                        // Moving down from the last entry wraps to 0. Adding the length keeps the
                        // sum non-negative for the modulo.
                        current_menu_index = ( ++current_menu_index
                            + menuLabels.length )
                            % menuLabels.length;
                    }
                    // Go left ...
                    else if ( Input.wasPressed(Layout.LEFT) )
                    {
                        stopWatch[ current_menu_index ]--;
                        menu_changed = true;
                    }
                    // Go right ...
                    else if ( Input.wasPressed(Layout.RIGHT) )
                    {
                        stopWatch[ current_menu_index ]++;

                        menu_changed = true;
                    }

                    // Left from 0 gives −1, and (−1 + 2) % 2 = 1. Right from 1 gives 2, and (2 +
                    // 2) % 2 = 0, so each entry flips between 0 and 1.
                    if ( menu_changed )
                    {
                        // Keep each option at 0 or 1
                        stopWatch[ current_menu_index ] =
                            ( (int)stopWatch[ current_menu_index ] + 2 )
                            % 2;
                    }
                }
                break;
            }
            case 15:
            {
                // Sequence: at −1 the player is teleported to the exit point (or the previous
                // screen is restored when active2 is set), state 1 then waits 9 frames, and state
                // 5 follows.
                if ( optionSelection == -1 )
                {
                    if ( active2 )
                    {
                        changeState(animOffset);
                        active2 = false;
                    }
                    else
                    {
                        optionSelection = 1;
                        blink = 0;

                        player.teleportTo( exitScreenX, exitScreenY );
                        ((Actor) player).extra = levelNum;
                        player.setDirectionPair(0, -1);
                        super_long = 0;
                    }
                }
                else if ( optionSelection == 1 )
                {
                    // The post-increment makes the check pass on the ninth frame, when blink was
                    // 8.
                    if ( blink++ >= 8 )
                    {
                        optionSelection = 5;
                        refNum = 12;
                        selectionHeight = 12;
                        active2 = true;
                    }
                }
                break;
            }
            default:
                break;
        }
        
        // The option menu opens from any other screen, but only when cheats are enabled.
        // exitRequested2 then pauses actor updates while it is shown.
        if ( screenId != 14 )
        {
            if ( (   AudioEngine.isMenuKey( 16 )
                  || Input.wasPressed( Layout.BACK)) && cheatsEnabled )
            {
                exitRequested2 = true;
                clearSelection();
                changeState( 14 );
            }
        }
        
        // On screen 2, the time step is capped at initialValue, so one long frame cannot move
        // everything by a large jump.
        if ( screenId == 2
            && AudioEngine.timeStep > GameSettings.initialValue )
        {
            AudioEngine.timeStep = GameSettings.initialValue;
        }

        Character.stepped = false;
        Character.collided = false;
        lastTickTime  =  System.currentTimeMillis();

        advanceSession();

        advanceStep( 4 );

        if ( !exitRequested2 )
        {
            Actor.updateAll();
        }

        // Marker for an off-screen target. The target is clamped into the 400 by 240 pixel view
        // (converted to world units), inset by pushBack, and sideX/sideY record which edge it lies
        // beyond.
        if ( playerPing >= 0 && activeTimer >= 0 && backLayer2 != null )
        {
            int sideX = 0;
            int sideY = 0;
            int tX, tY;

            if (activeTimer < cursor.y)
            {
                tY = cursor.y + pushBack;
                sideY = -1;
            }
            else if (   activeTimer > (  cursor.y
                        + (1 * AudioEngine.toUnits(Math.abs(240)))))
            {
                tY = cursor.y + 1 * AudioEngine.toUnits(Math.abs(240))
                - pushBack;
                sideY = 1;
            }
            else
            {
                tY = activeTimer;
            }

            if (playerPing < cursor.x)
            {
                tX = cursor.x + pushBack;
                sideX = -1;
            }
            else if ( playerPing > (cursor.x + (1 *  AudioEngine.toUnits( Math.abs( 400 ))))) 
            {
                tX = cursor.x + 1 * AudioEngine.toUnits( Math.abs( 400 ))
                    - pushBack;
                sideX = 1;
            }
            else
            {
                tX = playerPing;
            }

            // Frame of the marker for the screen side the target lies beyond
            int stance = 0;
            if (sideX == -1) {
                if (sideY == -1)
                    stance = 8;
                else
                if (sideY == 0)
                    stance = 5;
                else
                if (sideY == 1)
                    stance = 9;
            } else
            if (sideX == 0) {
                if (sideY == -1)
                    stance = 2;
                else
                if (sideY == 0)
                    stance = 12;
                else
                if (sideY == 1)
                    stance = 4;
            } else
            if (sideX == 1){
                if (sideY == -1)
                    stance = 6;
                else
                if (sideY == 0)
                    stance = 3;
                else
                if (sideY == 1)
                    stance = 7;
            }
            backLayer2.setStance( stance, -1 );
            // The conversion runs on the magnitude and the sign is put back afterwards, so
            // negative distances convert the same way as positive ones.
            backLayer2.moveBy(( (tX - cursor.x) < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(tX-cursor.x)), ( (tY - cursor.y) < 0 ? -1 : 1) * AudioEngine.toPixels(Math.abs(tY-cursor.y)));
            nearTarget = ( distance(  ((Actor) player).x - playerPing, ((Actor) player).y - activeTimer) < alertDistance );
        }

        // The hint repeats every 40 frames, and each time it plays a sound with a 20% chance.
        if ( hintTimer > 0 && --hintTimer == 0 )
        {
            if ( AudioEngine.randomPercent( 0, 100 ) < 20 )
            {
                playSound( 0, 12, false );
            }

            hintTimer = 40;
        }

        // savedPlayerEnergy counts down only while the player is idle, and command 100 is sent
        // once when it reaches 0.
        if ( player != null && player.isIdle() && savedPlayerEnergy > 0 )
        {
            if ( --savedPlayerEnergy == 0 )
            {
                dispatchCommand( 100, 0, minor, -1, -1 );
            }
        }

        ScreenEffects.update();
    }
    
    /**
     * Every state except 3 records the current screen in animOffset, and changeState(animOffset)
     * later returns to it.
     */
    private static void changeState(int id)
    {
        if ( id != 3 )
        {
            animOffset = screenId;
        }
        
        switch( id )
        {
            case 2:
                cursor.setState( 22, -1, -1);

                ScreenEffects.begin( 0 );

                break;

            case 15:
                optionSelection = 6;
                refNum = 12;
                selectionHeight = 12;
                active2 = false;
                player.resetState();

                break;
        }
        
        // Entering screen 2 keeps the input state, while every other state clears it.
        if ( id == 2 )
        {
            Input.isHeld( 6 );
        }
        else
        {
            Input.clearInput();
        }

        screenId = id;
        
    }

    private static void clearScreen()
    {
        AudioEngine.graphics.setColor( 0 );
        AudioEngine.fillRect( AudioEngine.graphics, 0, 0, 400, 240 );
    }

    public static boolean isFirstWorld()
    {
        if ( currentBank == 1 ) return true;
        return false;
    }

    public static boolean isBossWorld()
    {
        if ( currentBank == 3 || currentBank == 7 ) return true;
        return false;
    }

    private static boolean canBePushed( Actor npc )
    {
        if ( (   npc.type == 22
              || npc.type == 18
              || npc.type == 6 )
             && (   npc.mode == 7
                 || npc.mode == 17 ) )
            return true;
        return false;
    }

    public static void startLevelIntro()
    {
        if ( introState == 0 )
        {
            startItem( 59, 1, false );
        }
    }

    /**
     * Order matters here: the old actors, sprites and entities are dropped before the new level
     * text and script are loaded. The collision maps are built only after the new actors exist.
     */
    private static void releaseLevel()
    {
        clickPending = true;
        resetSlots();
        dispatchCommand(132, 0,0, -1,-1);
        ScreenEffects.clear();
        
        // Errors while clearing are swallowed, so the rest of the reload always runs.
        try
        {
            Character.clearSprites();
            Actor.clearActors();
            backLayer2 = null;
            Character.resetEntities();
            Character.resetCharacters();
            setLevelMode(0);
        }
        catch( Exception e )
        {
            // Ignore all errors.
        }

        loadLevelText( stageTags[currentBank] );

        byte[] levelNumbers = AudioEngine.readBank( 6 );
        loadScriptData( levelNumbers );

        levelName = null;
        AudioEngine.stopAll();
        Actor.resetActors();
        if ( hasPending )
        {
            clearPending();
        }
        buildCollisionMaps();
        resetSession();
        System.gc();
        lvl_restarts++;
    }
    
    /**
     * Worlds 2 and 3 use character bank 1, and worlds 5 and 7 use bank 2. Any other id, including
     * ones not listed, uses bank 0.
     */
    private static void setWorld(int id)
    {
        currentBank = id;
        switch(id) {
            case 2:
                charactersBank = 1;
                break;
            case 3:
                charactersBank = 1;
                break;
            case 5:
                charactersBank = 2;
                break;
            case 7:
                charactersBank = 2;
                break;
            default:
                charactersBank = 0;
                break;
        }
    }

    /**
     * The mask argument is not used: the check always uses 17.
     */
    public static boolean isPathClear( int x1, int y1, int x2, int y2, int mask )
    {
        return traceLine( x1, y1, x2, y2, 17, null );
    }

    /**
     * Samples the line about once per 16-pixel tile, in 20.12 fixed point. For dx = 40 and dy =
     * 10, steps = max(2, 0) + 1 = 3 and xStep = 40·4096/3. The start point itself is not tested.
     * info receives the first blocked sample, or keeps the start if none is blocked.
     */
    public static boolean traceLine( int x1, int y1, int x2, int y2, int mask, int[] info )
    {
        if ( info != null )
        {
            info[ 0 ] = x1;
            info[ 1 ] = y1;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        // The extra step keeps steps at 1 or more, so the division below never divides by zero,
        // even for a zero-length line.
        steps++;
        // dx << 12 overflows int once |dx| reaches 2^19 pixels.
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;
            if ( isBlockedAt( ( cx >> 12 ) >> 4, ( cy >> 12 ) >> 4, mask ) )
            {
                if ( info != null )
                {
                    info[ 0 ] = cx >> 12;
                    info[ 1 ] = cy >> 12;
                }
                return false;
            }
        }
        return true;
    }

    public static boolean traceLineDefault( int x1, int y1, int x2, int y2, int[] info )
    {
        return traceLineSolid( x1, y1, x2, y2, info, false );
    }

    /**
     * info starts as the end point and stays that way when nothing is hit. On a hit it gets the
     * hit sample, or with doAdjust the last open sample before it. The coordinate on the dominant
     * axis is then snapped down to a multiple of 16.
     */
    public static boolean traceLineSolid( int x1, int y1, int x2, int y2, int[] info, boolean doAdjust )
    {
        if ( info != null )
        {
            info[ 0 ] = x2;
            info[ 1 ] = y2;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        steps++;
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;
        int px = cx;
        int py = cy;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;

            int tile = getTileType( ( ( cx >> 12 ) >> 4 ), ( ( cy >> 12 ) >> 4 ) );
            if ( isTileOpen(tile, 17)
                 && isTileAllowed(tile, 31) )
            {
                if ( info != null )
                {
                    if ( doAdjust )
                    {
                        cx = px;
                        cy = py;
                    }
                    info[ 0 ] = cx >> 12;
                    info[ 1 ] = cy >> 12;

                    if ( Math.abs( dy ) > Math.abs( dx ) )
                    {
                        // Clearing the low 4 bits aligns to the tile edge. For example, 37 becomes
                        // 32.
                        info[ 1 ] = ( info[ 1 ]  >> 4) << 4;
                    }
                    else
                    {
                        info[ 0 ] = ( info[ 0 ]  >> 4 )  << 4;
                    }
                }
                return false;
            }
            px = cx;
            py = cy;
        }
        return true;
    }

    /**
     * clipBounds holds world units. Each bound is converted to pixels, divided by 16 into tile
     * indices, and clamped to layer 1, so the loops stay inside the map even for a view partly off
     * the map.
     */
    public static void drawVisibleTiles(Graphics g)
    {
        int sx = (clipBounds[0]<0?-1:1)*AudioEngine.toPixels(Math.abs(clipBounds[0]))>>4;
        int sy = (clipBounds[1]<0?-1:1)*AudioEngine.toPixels(Math.abs(clipBounds[1]))>>4;
        int ex = (clipBounds[2]<0?-1:1)*AudioEngine.toPixels(Math.abs(clipBounds[2]))>>4;
        int ey = (clipBounds[3]<0?-1:1)*AudioEngine.toPixels(Math.abs(clipBounds[3]))>>4;
        sx = ( sx > ( Animator.getTileWidth( 1 ) -1 )
            ) ? ( Animator.getTileWidth(  1 ) - 1) : ( ( sx < 0 ) ? 0 : sx );
        ex = (   ex > (Animator.getTileWidth( 1 ) -1 )
            ) ? ( Animator.getTileWidth(  1 ) -1 ) : ( ( ex < 0 ) ? 0 : ex );

        sy = (   sy > (Animator.getTileHeight( 1 ) -1 )
            ) ? ( Animator.getTileHeight(  1 ) -1 ) : ( ( sy < 0 ) ? 0 : sy );
        ey = (   ey > (Animator.getTileHeight( 1 ) -1 )
            ) ? ( Animator.getTileHeight(  1 ) -1 ) : ( ( ey < 0 ) ? 0 : ey );
        for(int y = sy; y <= ey;y++)
            for(int x = sx; x <= ex; x++)
                if(isTileBlocked(x,y,96)) {
                    int posX = (x << 4) - ( (clipBounds[0]<0?-1:1)* AudioEngine.toPixels(Math.abs(clipBounds[0])));
                    int posY =
                        (y << 4) - ( (clipBounds[1]<0?-1:1)*AudioEngine.toPixels(Math.abs(clipBounds[1])));
                    hudSprites[1].draw(  g, Animator.getTile( 1, x,y ),
                                posX, posY, Animator.getTileFrame( 1, x,y ) );
                }

    }
    
    private static void buildCollisionMaps()
    {
        // One bit per tile, rounded up to whole bytes. A 10 by 10 map needs (100 + 7) / 8 = 13
        // bytes. Tile i is bit i % 8 of byte i / 8.
        collisionBits =
                new byte[ ( ( mapWidth * mapHeight ) + 8 - 1 ) / 8 ];

        Character.collisionMap =
                new byte[ ( ( mapWidth * mapHeight ) + 8 - 1 ) / 8 ];

        for ( int i = 0; i < mapWidth * mapHeight; i++ ) {
            int bitGroup = i / 8;
            int bitNum = i % 8;

            if(isTileSolid(i%mapWidth,i/mapWidth, -821624832))
                collisionBits[ bitGroup ] = (byte) (
                        collisionBits[ bitGroup ] | 1 << bitNum );
            else
                collisionBits[ bitGroup ] = (byte) (
                        collisionBits[ bitGroup ] & ~( 1 << bitNum ) );
        }

        // Actors can only add blocked tiles on top of the terrain pass above, so this loop must
        // come after it.
        for (int i = 0; i < 1200; i++)
        {
            if(Actor.actors[i] != null) {
                if(((Actor) Actor.actors[i]).type == 4 && Actor.actors[i].active)
                {
                    if(Actor.actors[i].data[1] == 0)
                        markRegion( collisionBits, Actor.actors[i].canAct, 0 );
                    else
                    if(Actor.actors[i].data[1] == 12)
                        markRegion( Character.collisionMap, Actor.actors[i].canAct, 0 );
                }
                else
                if(((Actor) Actor.actors[i]).type == 27 && ((Actor) Actor.actors[i]).mode == 0) {
                    setTileBit( ( collisionBits ), ( ( (((Actor) Actor.actors[i]).y<0?-1:1)* AudioEngine.toPixels(Math.abs(((Actor) Actor.actors[i]).y)) >> 4) * Animator.getTileWidth( 2 ) )
                            + (( (((Actor) Actor.actors[i]).x<0?-1:1)* AudioEngine.toPixels(Math.abs(((Actor) Actor.actors[i]).x))) >> 4), 0);
                }
                else
                if(((Actor) Actor.actors[i]).type == 8 && Actor.actors[i].canAct != null && !isBossWorld()) {
                    ((Character)Actor.actors[i]).setSolidFlag( false );
                }
            }
        }
    }
    
    // Marks every tile inside a rectangle given in world units
    static void markRegion(byte[] tiles, int[] area, int val)
    {
        // A rectangle with zero width or height marks nothing. Otherwise both corners are
        // included.
        if ( area[ 0 ] == area[ 2 ] || area[ 1 ] == area[ 3 ] ) return;
        int x1 = (area[0]<0?-1:1)*AudioEngine.toPixels( Math.abs( area[ 0 ] ) ) >> 4;
        int y1 = (area[1]<0?-1:1)*AudioEngine.toPixels( Math.abs( area[ 1 ] ) ) >> 4;
        int x2 = (area[2]<0?-1:1)*AudioEngine.toPixels( Math.abs( area[ 2 ] ) ) >> 4;
        int y2 = (area[3]<0?-1:1)*AudioEngine.toPixels( Math.abs( area[ 3 ] ) ) >> 4;
        for(int y = y1; y <= y2; y++)
            for(int x = x1; x <= x2; x++)
            {
                setTileBit( tiles, ( y * mapWidth ) + x, val  );
            }
    }

    // Sets a tile bit (0) or clears it (1); bits of solid tiles are never cleared
    static void setTileBit( byte[] layer, int tileBitNum, int val )
    {
        // Indices past the end of the layer are ignored, and so is a null layer.
        if ( layer == null || tileBitNum >= ( layer.length << 3 ) ) return;

        int tileGroup = tileBitNum / 8;
        int tileN = tileBitNum % 8;
        if(val == 0)
            layer[tileGroup] |= 1 << tileN;
        else
        if(val == 1) {
            int x = tileBitNum%mapWidth;
            int y = tileBitNum/mapWidth;
            // A clear request is ignored on solid terrain, so terrain stays blocked.
            if(isTileSolid(x,y, -821624832))
                return;
            layer[tileGroup] &= ~( 1 << tileN );
        }
    }

    // Check to see if a cell is free:
    static boolean isTileFree(byte[] layer, int ctX, int ctY )
    {
        int tileBitNum = ctY * mapWidth + ctX;
        int tileGroup = tileBitNum / 8;
        int tileN = tileBitNum % 8;
        // Indices outside the layer count as not free.
        if(tileGroup >= 0 && tileGroup <= ( layer.length - 1 ) )
            return ((layer[ tileGroup ] >> tileN) & 1) == 0;
        return false;
    }

    /**
     * Uses the same 16-pixel sampling as traceLine, but tests a bit layer. It returns false at the
     * first set bit.
     */
    static boolean isLineFree(byte[] layer, int x1, int y1, int x2, int y2)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max( Math.abs( dx ) / 16, Math.abs( dy ) / 16 );
        steps++;
        int xStep = ( dx << 12 ) / steps;
        int yStep = ( dy << 12 ) / steps;
        int cx = x1 << 12;
        int cy = y1 << 12;

        for ( int i = 0; i < steps; i++ )
        {
            cx += xStep;
            cy += yStep;
            if ( !isTileFree( layer, ( ( cx >> 12 ) >> 4 ), ( ( cy >> 12 ) >> 4 ) ) )
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Cells outside layer 2 read as 17, and the raw value 255 reads as 31. Every caller gets a
     * usable type even off the map.
     */
    static int getTileType(int ctX, int ctY)
    {
        int loc = ctX < 0 || ctX >= Animator.getTileWidth(  2 )
                || ctY < 0 || ctY >= Animator.getTileHeight(  2 )
                ? 17
                : (  ( loc = Animator.getTile( 2, ctX,ctY ) ) == 255 ? 31
                : loc ) ;
        return loc;
    }
    
    static boolean isTileBlocked(int ctX, int ctY, int BLOCK)
    {
        return isTileAllowed(getTileType(ctX,ctY), BLOCK);
    }

}
