import javax.microedition.lcdui.Graphics;

final class Character extends Actor {
   private static Character focusUnit;
   static boolean cursorHidden = false;
   private static boolean initDone;
   public static Animator playerMarker;
   public static boolean showPlayerMarker = false;
   private int velX;
   private int velY;
   int speed;
   int maxHp;
   private int yOffset;
   private boolean initialized = true;
   boolean marked;
   private static boolean spawnFlag;
   // Eight movement directions in 1/256 units, clockwise from up
   public static final int[][] DIRECTIONS = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0},
         {-181, -181}};
   private static byte[] buffer;
   private static int boostSpeed;
   public static boolean riding;
   private static boolean sceneFlag;
   static Character mount;
   public static boolean trackedOnTop;
   public static boolean aiming;
   static int[][][] frameTable;
   private boolean moved = false;
   static Character trackedUnit;
   private static int[][] mountedBounds;
   private static int[] defaultMountedBounds;
   private static Animator mountBaseAnim;
   private static Animator mountWeaponAnim;
   private static Animator upperTrailAnim;
   private static Animator lowerTrailAnim;
   private static Animator indicatorAnim;
   private static boolean introPlaying;
   private static Animator introAnim;
   private static Animator damageAnim;
   private static Animator criticalAnim;
   private static Animator chargeAnim;
   private static Character[] unitCache;
   private static boolean loopFlag;
   static boolean mountSignal;
   private static int[] workBuffer;
   private static int[] spareBuffer;
   private int[] firstBuffer = null;
   private int[] secondBuffer = null;
   private int[] thirdBuffer = null;
   private boolean enabled;
   private Character linkedUnit;
   private Animator linkAnim;
   private boolean waiting = false;
   private static boolean resetPending;
   private boolean finished = false;
   private int[] route = null;
   private static Character previousUnit;
   public int[] targetPoint = null;
   private static boolean updatePending;
   private int[] lastPoint = null;
   static byte[] secondaryCollisionMap;
   private static int cursorPulse;
   private static int cursorBase;
   private static int[] spawnPoints;
   public static final int SHARED_CONSTANT;
   private static int laserCooldown;
   private static boolean hideBossCursor;
   static int counter;
   static boolean dirty;
   private static int bossHealthPercent;
   private static boolean showBossHealth;
   private static Character[] unitList;
   public static Character introTarget;
   private static int warningTimer;
   private static int chargeTimer;
   public static int attackPhase;
   public static int attackMode;
   public static boolean globalFlag;
   private static int[][] beamColors;
   private Actor[] children;
   private static int healthBarWidth;

   final void render()
   {
      // Cases that end with "break draw" have already drawn themselves and skip the shared tail
      // below; a plain "break" (types 5, 18, 22) falls through to it.
      draw: {
         switch(type)
         {
            case -6:
               drawAt(rectX, rectY);
               break draw;
            case -5:
            case -4:
            case -3:
            case 0:
            case 16:
               if(type == 0)
               {
                  // The tracked unit is skipped here unless trackedOnTop is set.
                  if(!trackedOnTop && trackedUnit != null && id == trackedUnit.id)
                     return;
                  if(!cursorHidden)
                  {
                     if(aiming || GameScreen.isBossStage() || GameScreen.isObserverMode())
                     {
                        drawAt(rectX, rectY);
                        return;
                     }
                     Graphics graphics = AudioEngine.graphics;
                     // Four arrows around the cursor, pushed out by the pulse offset
                     GameScreen.sprites[11].draw(graphics, 66, rectX, rectY - (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.scaleLength(Math.abs(cursorPulse + cursorBase)), 0);
                     GameScreen.sprites[11].draw(graphics, 65, rectX + (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.scaleLength(Math.abs(cursorPulse + cursorBase)), rectY, 0);
                     GameScreen.sprites[11].draw(graphics, 64, rectX, rectY + (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.scaleLength(Math.abs(cursorPulse + cursorBase)), 0);
                     GameScreen.sprites[11].draw(graphics, 63, rectX - (cursorPulse + cursorBase < 0 ? -1 : 1) * AudioEngine.scaleLength(Math.abs(cursorPulse + cursorBase)), rectY, 0);
                  }
                  return;
               }
               drawAt(rectX, rectY);
               break draw;

            case 5:
               if(showPlayerMarker)
               {
                  playerMarker.setPosition(GameScreen.player.rectX, GameScreen.player.rectY - 80);
                  playerMarker.update();
                  if(!GameScreen.frozen)
                     playerMarker.step(AudioEngine.frameTime);
               }
               break;

            case 6:
               drawSelf(AudioEngine.graphics);
               animator.getSprite().setPalette(params[14]);
               animator.flip = lookDir;
               animator.setPosition(rectX, rectY + yOffset);
               animator.update();
               AudioEngine.setScreenClip(0, 0, 400, 240);
               // The link is released only after its animation has finished and the linked unit is
               // visible again.
               if(linkedUnit != null && linkedUnit.visible && linkAnim.isDone())
                  detach(linkedUnit, false);
               applyAfter();
               break draw;
            case 8:
               drawAt(rectX, rectY);
               break draw;
            case 12:
               drawAt(rectX, rectY);
               break draw;
            case 18:
            case 22:
               break;
            case 20:
               drawAt(rectX, rectY);
               break draw;

            case 23:
            case 24:
               if(type == 23)
               {
                  boolean outsideBoss = !GameScreen.isBossStage();
                  boolean bossIndicator = GameScreen.isBossStage() && !suppressesIndicator(getState());
                  if(outsideBoss || bossIndicator)
                  {
                     indicatorAnim.setPosition(rectX, rectY);
                     indicatorAnim.setAnimation(0, -1);
                     indicatorAnim.update();
                  }
               }
               drawAt(rectX, rectY);
               break draw;
            case 25:
               drawAt(rectX, rectY);
               break draw;
            case 27:
               drawAt(rectX, rectY);
               break draw;
            case 28:
               drawAt(rectX, rectY);
               break draw;

            case 29:
               // Progress box: black frame, magenta fill, white remaining time
               if(visible)
               {
                  AudioEngine.setColor(0);
                  AudioEngine.fillRect(rectX, rectY, params[0], params[1]);
                  AudioEngine.setColor(16711935);
                  AudioEngine.fillRect(rectX + 2, rectY + 2, params[0] - 4, params[1] - 4);
                  AudioEngine.setColor(16777215);
                  AudioEngine.fillRect(rectX + 2, rectY + 2, params[0] - 4,
                        params[1] * (params[2] * 1000 - elapsed) / params[2] / 1000 - 4);
               }
               break draw;

            case 30:
               if(category == 13 && getState() != 34)
                  mountBaseAnim.getSprite().draw(AudioEngine.graphics, animator.getFrame(), rectX, rectY, lookDir);
               drawAt(rectX, rectY + mount.yOffset);
               if(category == 13)
               {
                  if(getState() != 34)
                  {
                     // Indexed by animator.getStep(), so the step must stay within 0..6. State 20
                     // shifts the weapon left and state 21 shifts it right.
                     int[] shifts = {6, 18, 22, 24, 24, 24, 24};
                     int shift = 0;
                     if(getState() == 20)
                        shift = 0 - shifts[animator.getStep()];
                     else if(getState() == 21)
                        shift = 0 + shifts[animator.getStep()];
                     mountWeaponAnim.setPosition(rectX + shift, rectY + mount.yOffset);
                     mountWeaponAnim.update();
                  }
               }
               else
               {
                  Actor.drawAnimation(upperTrailAnim, rectX + 10, rectY - 10 + mount.yOffset);
                  Actor.drawAnimation(lowerTrailAnim, rectX - 10, rectY + 20 + mount.yOffset);
               }
               if(riding && GameScreen.player.status == 257)
                  mountSignal = true;
               break draw;
            case 31:
               drawAt(rectX, rectY);
               break draw;
            case 32:
               drawAt(rectX, rectY);
               break draw;
            case 33:
               drawAt(rectX, rectY);
               break draw;

            case 36:
            {
               drawAt(rectX, rectY);
               if(visible && status != 3)
               {
                  project();
                  int barX = Actor.screenPoint[0] - 50;
                  int barY = Actor.screenPoint[1] - 58;
                  AudioEngine.setColor(0);
                  AudioEngine.drawRect(barX - 1, barY, 41, 4);
                  AudioEngine.setColor(16777215);
                  AudioEngine.fillRect(barX, barY, 40, 3);
                  int barColor = 65280;
                  // Turns red at 40% of maxHp: (maxHp << 1) / 5 is 400 for maxHp 1000.
                  if(hp <= (maxHp << 1) / 5)
                     barColor = 16711680;
                  AudioEngine.setColor(barColor);
                  // maxHp must be non-zero. For hp 300 out of 1000 the fill is 12 of the 40
                  // pixels.
                  AudioEngine.fillRect(barX, barY, hp * 40 / maxHp, 3);
                  if(attackPhase == 0 && attackMode == 1)
                  {
                     int distance = pathDistance(GameScreen.boss.posX, GameScreen.boss.posY, true);
                     int startX = posX + AudioEngine.scaleX(-50);
                     int startY = posY + AudioEngine.scaleX(-58);
                     int[] bossBounds;
                     int endX = ((bossBounds = GameScreen.boss.bounds)[0] + bossBounds[2]) / 2;
                     int endY = GameScreen.boss.posY;
                     if(warningTimer <= 20)
                     {
                        drawTrajectory(startX, startY, endX, endY, distance);
                        Actor.toScreen(endX, endY);
                        Actor.markerSprites[3].draw(AudioEngine.graphics, 65, Actor.screenPoint[0], Actor.screenPoint[1], 0);
                     }
                  }
                  else if(attackMode == 0)
                  {
                     int beamX = Actor.screenPoint[0] - 76;
                     int beamY = Actor.screenPoint[1] - 35;
                     // The end lies 600 pixels left of the start, well past the 400-pixel-wide
                     // screen, so the beam reaches the edge.
                     int endX = beamX - 400 - 200;
                     int endY = beamY;
                     if(warningTimer <= 20 && laserCooldown <= 0)
                     {
                        boolean showWarning = true;
                        // Blink the warning beam when the timer runs low
                        if(warningTimer <= 12)
                        {
                           // Within this window the beam shows only when frameCount % 4 is 3,
                           // which is one frame in four.
                           if(AudioEngine.frameCount % 4 <= 2)
                              showWarning = false;
                           else
                              showWarning = true;
                        }
                        if(showWarning)
                           ScreenEffects.drawBeam(AudioEngine.graphics, 2, beamX, beamY, endX, endY, 16711680, 200, 250);
                     }
                     if(status == 2 && laserCooldown <= 0)
                     {
                        int jitter = AudioEngine.randomInt(-10, 10);
                        // The firing beam is drawn only on even frames, so it flickers. The middle
                        // line wobbles by the random jitter.
                        if(AudioEngine.frameCount % 2 == 0)
                        {
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY - 1, 16772608);
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY + jitter, 16772608);
                           ScreenEffects.drawColoredLine(AudioEngine.graphics, beamX, beamY, endX, endY + 1, 16772608);
                        }
                     }
                  }
               }
               if(attackMode == 2 && status == 2 && chargeTimer >= 0 && chargeAnim != null)
                  Actor.drawAnimation(chargeAnim, rectX, rectY);
               if(damageAnim != null && visible)
               {
                  // These are absolute hp thresholds, not fractions; at 200 or below both overlays
                  // are drawn.
                  if(hp <= 600)
                     Actor.drawAnimation(damageAnim, rectX, rectY);
                  if(hp <= 200)
                     Actor.drawAnimation(criticalAnim, rectX, rectY);
               }
               break draw;
            }
            case 39:
               drawAt(rectX, rectY);
               break draw;

            case 40:
            {
               Graphics graphics = AudioEngine.graphics;
               drawAt(rectX, rectY);
               switch(status)
               {
                  case 2:
                  {
                     // toScreen's result replaces Actor.screenPoint, so each coordinate is read
                     // before the next conversion.
                     int startX = (Actor.screenPoint = Actor.toScreen(params[7], params[8]))[0];
                     int startY = Actor.screenPoint[1];
                     int endX = (Actor.screenPoint = Actor.toScreen(params[9], params[10]))[0];
                     int endY = Actor.screenPoint[1];
                     // Spread the parallel beam lines across the axis perpendicular to the beam
                     boolean steep = Math.abs(endY - startY) > Math.abs(endX - startX);
                     int stepY = 0;
                     int stepX = 0;
                     int offsetX = 0;
                     int offsetY = 0;
                     if(steep)
                     {
                        // Lines are centred on the beam. With 5 colours the offsets run -2..2, and
                        // line 2 (the middle one) takes params[15] instead of its table colour.
                        offsetX = -(beamColors.length >> 1);
                        stepX = 1;
                     }
                     else
                     {
                        offsetY = -(beamColors.length >> 1);
                        stepY = 1;
                     }
                     effect.setPosition(endX, endY);
                     effect.update();
                     for(int line = 0; line < beamColors.length; line++)
                     {
                        graphics.setColor(line == beamColors.length >> 1 ? params[15] : beamColors[line][0]);
                        ScreenEffects.drawLine(graphics, startX + offsetX, startY + offsetY, endX + offsetX, endY + offsetY);
                        offsetX += stepX;
                        offsetY += stepY;
                     }
                     break;
                  }
                  default:
                     break;
               }
               break draw;
            }

            case 42:
               drawAt(rectX, rectY - yOffset);
               indicatorAnim.setPosition(rectX, rectY);
               indicatorAnim.setAnimation(1, -1);
               indicatorAnim.update();
               break draw;

            case 43:
            {
               Actor anchor = GameScreen.isBossStage() ? GameScreen.boss : GameScreen.player;
               if(GameScreen.isObserverMode())
                  anchor = mount;
               if(!GameScreen.isObserverMode())
                  drawAt(anchor.rectX, anchor.rectY - 78);
               break draw;
            }

            default:
               break draw;
         }

         if(type == 18)
         {
            indicatorAnim.setPosition(rectX, rectY);
            indicatorAnim.setAnimation(1, -1);
            indicatorAnim.update();
         }
         else if(hasOwnSprite())
            drawSelf(AudioEngine.graphics);
         animator.flip = lookDir;
         animator.setPosition(rectX, rectY + yOffset);
         if(type == 5 && id == GameScreen.targetId && GameScreen.dialogState == 0 && !riding && GameScreen.cursor != null && GameScreen.hintMode == 1)
         {
            GameScreen.cursor.setPosition(rectX, rectY);
            GameScreen.cursor.update();
         }
         if(type == 5)
            Actor.drawComposite(this);
         else
            animator.update();
         AudioEngine.setScreenClip(0, 0, 400, 240);
         if(type == 18 || type == 22 || type == 5)
         {
            if(linkedUnit != null && linkedUnit.visible && linkAnim.isDone())
               detach(linkedUnit, false);
            applyAfter();
         }
      }

      // A type 24 unit in status 3 that has dropped below the 240-pixel-high screen gets an edge
      // marker. Its x is clamped to 30..370.
      if(type == 24 && status == 3 && rectY > 360)
      {
         GameScreen.cursor.setAnimation(35, -1);
         GameScreen.cursor.setPosition(rectX < 30 ? 30 : rectX > 370 ? 370 : rectX, 210);
         GameScreen.cursor.update();
      }
   }

   static void renderOverlays()
   {
      if(!riding && GameScreen.player != null && !GameScreen.player.hidden)
      {
         Graphics graphics = AudioEngine.graphics;
         Character player = GameScreen.player;
         if(player.hp >= 0 && player.maxHp > 0)
         {
            // The guard above keeps maxHp positive for this division. hp 30 of 60 with
            // healthBarWidth 40 draws 20 pixels of frame 62.
            int barWidth = player.hp * healthBarWidth / player.maxHp;
            Sprite hud = GameScreen.sprites[11];
            int clipX = player.rectX + hud.getOffsetX(61);
            int clipY = player.rectY + hud.getOffsetY(61);
            int clipHeight = hud.getHeight(61);
            hud.draw(graphics, 61, player.rectX, player.rectY, 0);
            // The clip reveals only the filled part of frame 62. The full 400x240 clip must be
            // restored afterwards, or later drawing is cut off.
            AudioEngine.clipRect(graphics, clipX, clipY, barWidth, clipHeight);
            hud.draw(graphics, 62, player.rectX, player.rectY, 0);
            AudioEngine.clipRect(graphics, 0, 0, 400, 240);
         }
      }

      // cursorHidden is cleared every overlay pass, before the tracked unit is redrawn, so hiding
      // the cursor has to be requested again each frame.
      cursorHidden = false;
      if(trackedOnTop && trackedUnit != null)
      {
         trackedUnit.project();
         trackedUnit.render();
         if(trackedUnit.getState() == 24 && aiming)
            drawTrajectory(GameScreen.player.posX, GameScreen.player.posY, trackedUnit.posX, trackedUnit.posY, GameScreen.player.direction);
      }

      if(GameScreen.isBossStage())
      {
         bossBar: {
            if(showBossHealth)
            {
               if(GameScreen.bossIcon == null)
               {
                  (GameScreen.bossIcon = new Animator(GameScreen.sprites[12], Viewport.viewX, Viewport.viewY)).setPosition(400 - Viewport.viewX, Viewport.viewY);
                  GameScreen.bossIcon.setAnimation(0, -1);
               }
               int barX = GameScreen.boss.rectX + 40;
               int barY = GameScreen.boss.rectY - 100;
               // While the primary key is held a fixed frame is drawn and the menuState check is
               // skipped. Otherwise menuState 11 hides the whole bar.
               if(Keypad.isHeld(KeyConfig.primaryKey))
                  GameScreen.sprites[12].draw(AudioEngine.graphics, 37, GameScreen.bossIcon.x, GameScreen.bossIcon.y, 0);
               else
               {
                  if(GameScreen.menuState == 11)
                     break bossBar;
                  GameScreen.bossIcon.step(AudioEngine.frameTime);
                  GameScreen.bossIcon.update();
               }
               AudioEngine.setColor(0);
               int left = barX - 25;
               int top = barY - 3 - 10;
               AudioEngine.fillRect(left - 1, top - 1, 52, 5);
               AudioEngine.setColor(16711680);
               // The percent maps onto 50 pixels, so 80% fills 40. The black rectangle above is
               // one pixel larger on every side.
               AudioEngine.fillRect(left, top, bossHealthPercent * 50 / 100, 3);
            }
         }

         if(introPlaying && introAnim != null)
         {
            // Game time stays frozen for as long as the intro plays. It is unfrozen only once the
            // animation is done.
            GameScreen.frozen = true;
            int[] targetBounds;
            // Here + binds before >>, giving the vertical midpoint of the bounds; x uses the left
            // edge.
            Actor.toScreen((targetBounds = introTarget.getBounds())[0], targetBounds[1] + targetBounds[3] >> 1);
            introAnim.setPosition(Actor.screenPoint[0], Actor.screenPoint[1]);
            introAnim.update();
            introAnim.step(AudioEngine.frameTime);
            if(introAnim.isDone())
            {
               introPlaying = false;
               GameScreen.frozen = false;
               introAnim.play(17, 1, true);
            }
         }

         // frameCount % 4 >= 2 shows the cursor for two frames, then hides it for two.
         if(!GameScreen.frozen && GameScreen.dialogState == 0 && !hideBossCursor && AudioEngine.frameCount % 4 >= 2)
         {
            GameScreen.cursor.setAnimation(35, -1);
            GameScreen.cursor.update();
         }
      }
   }

   final void computeBounds() {
      switch(type) {
      case 5:
         if(riding) {
            int[] offsets;
            // The box depends on the mount's state: states 9 and 10 use entry 0, states 12 and 13
            // use entry 2, and anything else uses entry 1. Mounts of other categories share one
            // box.
            if(mount.category == 13) {
               if(mount.getState() != 9 && mount.getState() != 10) {
                  if(mount.getState() != 12 && mount.getState() != 13) {
                     offsets = mountedBounds[1];
                  } else {
                     offsets = mountedBounds[2];
                  }
               } else {
                  offsets = mountedBounds[0];
               }
            } else {
               offsets = defaultMountedBounds;
            }
            // bounds holds left, top, right and bottom in world coordinates.
            bounds[0] = posX + offsets[0];
            bounds[1] = posY + offsets[1];
            bounds[2] = posX + offsets[2];
            bounds[3] = posY + offsets[3];
            return;
         }
         bounds[0] = posX + Actor.defaultBounds[0];
         bounds[1] = posY + Actor.defaultBounds[1];
         bounds[2] = posX + Actor.defaultBounds[2];
         bounds[3] = posY + Actor.defaultBounds[3];
         return;
      case 6:
      case 18:
      case 22:
      case 42:
         if(!GameScreen.isObserverMode() && !GameScreen.isBossStage()) {
            // Outside boss and observer modes these types get a fixed box 16 scaled units wide,
            // with its bottom edge at posY.
            bounds[0] = AudioEngine.scaleX(-8) + posX;
            bounds[1] = AudioEngine.scaleX(-16) + posY;
            bounds[2] = AudioEngine.scaleX(8) + posX;
            bounds[3] = posY;
            return;
         }
         super.computeBounds();
         return;
      case 23:
      case 36:
         bounds[0] = AudioEngine.scaleX(-16) + posX;
         bounds[1] = AudioEngine.scaleX(-16) + posY;
         bounds[2] = AudioEngine.scaleX(16) + posX;
         bounds[3] = AudioEngine.scaleX(16) + posY;
         return;
      default:
         super.computeBounds();
         return;
      }
   }

   final void handleEvent(int event, int value, int extra)
   {
      if(type == 4)
      {
         // Type 4 reacts only to events 10, 11 and 12; everything else is ignored.
         switch(event)
         {
         case 10:
            status &= ~4;
            performAction();
            return;
         case 11:
            visible = true;
            status &= ~4;
            // When params[1] is 0, showing the unit clears its area in collisionMap (0) and hiding
            // it marks the area (1).
            if(params[1] == 0)
            {
               GameScreen.markArea(GameScreen.collisionMap, bounds, 0);
               return;
            }
            break;
         case 12:
            visible = false;
            if(params[1] == 0)
            {
               GameScreen.markArea(GameScreen.collisionMap, bounds, 1);
               return;
            }
            if(params[1] == 12)
               GameScreen.markArea(secondaryCollisionMap, bounds, 1);
            break;
         default:
            break;
         }
         return;
      }

      switch(event)
      {
      case 10:
         visible = value == 1;
         // Vehicle types that are not yet initialized activate their linked unit when their
         // visibility is set.
         if(isVehicleType(type) && !initialized)
            activateLinked();
         return;
      case 20:
         hidden = false;
         return;
      case 21:
         hidden = true;
         // Only types 18 and 22 also lose visibility when hidden.
         if(type != 18 && type != 22)
            break;
         visible = false;
         return;
      case 22:
         // Event 22 sets bit 28 and event 23 clears it.
         setFlag(268435456);
         return;
      case 23:
         clearFlag(268435456);
         if(type == 5 && !riding)
         {
            decideNextState();
            return;
         }
         break;
      case 24:
         clearFlags();
         return;
      case 25:
         depth = value;
         return;
      case 26:
         direction = value;
         return;
      case 27:
      {
         int[] args = {value, extra};
         // Ignored in status 7 and status 0, and for type -1. targetPoint must already be
         // allocated, and the id must resolve to a Character.
         if(status != 7 && status != 0 && type != -1)
         {
            int targetId = args[0];
            Actor target = (Character) Actor.findById(targetId);
            targetPoint[0] = target.posX;
            targetPoint[1] = target.posY;
            visible = true;
            setMode(12);
            break;
         }
         return;
      }
      default:
         break;
      }
   }

   /**
    * Drops the static unit and animator references. render uses several of these animators without
    * a null check, so they must be recreated before the next frame draws.
    */
   public static void reset()
   {
      GameScreen.player = null;
      GameScreen.boss = null;
      GameScreen.targetId = -1;
      GameScreen.selection = null;
      focusUnit = null;
      previousUnit = null;
      trackedUnit = null;
      mountBaseAnim = null;
      mountWeaponAnim = null;
      upperTrailAnim = null;
      lowerTrailAnim = null;
      indicatorAnim = null;
      introAnim = null;
      damageAnim = null;
      criticalAnim = null;
      chargeAnim = null;
      unitCache = null;
   }

   /**
    * Adds the x part of a move of distance in direction dir. Diagonals use 7/10 as an
    * approximation of 1/sqrt(2), so distance 100 in direction 1 gives +70. Directions 0 and 4
    * leave the value unchanged.
    */
   private static int offsetX(int value, int dir, int distance) {
      if(dir != 1 && dir != 3) {
         if(dir == 2) {
            value += distance;
         } else if(dir != 7 && dir != 5) {
            if(dir == 6) {
               value -= distance;
            }
         } else {
            value -= distance * 7 / 10;
         }
      } else {
         value += distance * 7 / 10;
      }

      return value;
   }

   /**
    * Gives the same result as offsetX for the direction two steps counterclockwise (dir 0 acts
    * like 6, dir 3 like 1), which is the x part of a move perpendicular to dir.
    */
   private static int offsetXReverse(int value, int dir, int distance) {
      if(dir != 7 && dir != 1) {
         if(dir == 0) {
            value -= distance;
         } else if(dir != 3 && dir != 5) {
            if(dir == 4) {
               value += distance;
            }
         } else {
            value += distance * 7 / 10;
         }
      } else {
         value -= distance * 7 / 10;
      }

      return value;
   }

   private void setSpeed(int value) {
      // Use this method rather than assigning speed directly: velX and velY only change when
      // updateVelocity runs.
      speed = value;
      updateVelocity();
   }

   private static int scaleSpeed(int value) {
      int frameTime;
      if(AudioEngine.frameTime >= GameSettings.initialValue) {
         frameTime = GameSettings.initialValue;
      } else {
         frameTime = AudioEngine.frameTime;
      }

      // This uses the same clamp and fixed-point scale as updateVelocity, but with no direction or
      // boost.
      return (frameTime * value << 4) / 1000;
   }

   private void updateVelocity() {
      int frameTime;
      // The frame time is capped at GameSettings.initialValue, so one long frame cannot produce an
      // oversized step.
      if(AudioEngine.frameTime >= GameSettings.initialValue) {
         frameTime = GameSettings.initialValue;
      } else {
         frameTime = AudioEngine.frameTime;
      }

      // The precedence is (frameTime * speed) << 4. For example, frameTime 50 and speed 10 give 50
      // * 10 * 16 / 1000 = 8 units per frame.
      int step = (frameTime * speed << 4) / 1000;
      // In boost mode the player's step ignores frame time entirely, but not while riding.
      if(GameScreen.boostMode && this == GameScreen.player && !riding) {
         step = 3 * boostSpeed;
      }

      // direction must be 0..7. The diagonal value 181 is about 256 / sqrt(2), so for step 8 and
      // direction 1, velX = 181 * 8 / 256 = 5 with truncation.
      velX = DIRECTIONS[direction][0] * step / 256;
      velY = DIRECTIONS[direction][1] * step / 256;
   }
}
