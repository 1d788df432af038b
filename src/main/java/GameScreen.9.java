public final class GameScreen extends AudioEngine implements GameSettings {
   public static boolean exitRequested2;
   private static boolean dialogOpen;
   public static Sprite[] sprites;
   public static Animator mainLayer;
   private static Animator overLayer;
   private static int keyTimer;
   private static int hudAlpha;
   private static int comboCount;
   public static int screenId;
   private static int blinkState;
   private static int animOffset;
   static int[] cameraOffset = new int[4];
   private static int frameCounter;
   private static int frameTicks;
   static boolean paused;
   public static Actor cursor;
   public static Character playerSprite;
   public static Character bossSprite;
   public static Character focusSprite;
   public static int difficulty = 1;
   static boolean hasPlayer;
   private static int[][] chunkSlots;
   private static short[] chunkKeys;
   public static boolean inputEnabled;
   private static int[] limits;
   private static int[] counters;
   static int turnCounter;
   private static int pathStep;
   private static int offsetX;
   private static int offsetY;
   private static int speed;
   private static int speedX;
   private static int speedY;
   private static int cameraX;
   private static int cameraY;
   private static int moveX;
   private static int moveY;
   private static int scrollX;
   private static int scrollY;
   private static int gapNear;
   private static int gapFar;
   private static int gapLow;
   private static int gapHigh;
   private static int shakeX;
   private static int shakeY;
   private static int[] stepSequence;
   private static int stepCount;
   private static boolean stepFailed;
   private static boolean stepRetry;
   private static int stepPhase;
   private static int minValue;
   private static Character focusSprite2;
   private static Sprite gauge;
   private static Animator backLayer;
   static Animator dialogBox;
   private static int savedX;
   private static int savedY;
   private static Animator backLayer2;
   private static int[] snapshotPos;
   private static int[] snapshotOffset;
   private static int savedFrame;
   private static int savedSprite;
   private static boolean[][] savedFlags;
   private static int[][][] collisionMaps;
   private static int savedArg;
   private static int savedChild;
   private static int savedCount;
   private static boolean savedHasLock;
   private static boolean savedPaused;
   private static boolean savedHasPlayer;
   private static int savedLayerA;
   private static int savedLayerB;
   private static byte[] saveBuffer;
   private static int dialogState;
   static int mapX;
   static int attempts;
   private static int[] mapPos;
   public static boolean optionFlagC;
   private static int[][] buddyTable;
   private static int[][] buddyBackup;

   /**
    * Tests whether codigo is the edge value of the 32-wide band that babosa falls in:
    * 31 below 32, then 32, 64, 96 and 128 for the bands from 32 on.
    */
   static boolean isEdgeCode(int babosa, int codigo) {
      if (babosa < 32) return codigo == 31;
      if (babosa < 64) return codigo == 32;
      if (babosa < 96) return codigo == 64;
      if (babosa < 128) return codigo == 96;
      return codigo == 128;
   }

   /**
    * Returns whether the 5-bit tile kind of the tile at coordinates (x,y) equals type.
    * Ensure: result = [lower-5-bits of getTileType(x,y)] = type
    */
   static boolean isTileOfType(int x, int y, int type) {
      return matchesLow5(getTileType(x, y), type);
   }

   /**
    * Compares two integers' lower 5 bits for equality.
    * Require: b ∈ [0, 31]
    * Ensure: if a & 0x1F == b then ret = true else ret = false
    */
   private static boolean matchesLow5(int a, int b) {
      // Only the low 5 bits of a are compared, so a b above 31 can never match.
      return (a & 0x1F) == b;
   }

   /**
    * Tests whether mask has the bit at the tile kind of (x,y) set.
    */
   static boolean hasTileBit(int x, int y, int mask) {
      // The kind is masked to 0..31 first, so the shift always selects one of the 32 bits of mask.
      return (mask & 1 << (getTileType(x, y) & 0x1F)) != 0;
   }

   /**
    * Normalises a raw tile value to its canonical 5-bit kind, with 0xFF mapping to 0x1F.
    * Require: 0 ≤ a ≤ 255
    * Ensure: ret = (a == 0xFF) ? 0x1F : (a & 0x1F)
    */
   public static byte normalizeTile(int a) {
      // The value 255 is kept apart because masking it would also give 31; every other value keeps
      // only its low 5 bits, so 0x25 and 0x05 both give 5.
      return a == 255 ? 31 : (byte)(a & 31);
   }

   /**
    * Returns the normalised tile kind at map coordinates (mapX, mapY) on layer 2.
    * Inside the map, normalises the raw tile value; outside the map, returns 17.
    * Require: layer 2 is initialised
    * Ensure: if mapX and mapY within layer-2 bounds then ret = normalizeTile(raw)
    *         else ret = 17
    */
   public static byte tileAt(int mapX, int mapY) {
      if (mapX >= 0 && mapX < Animator.widthOf(2) && mapY >= 0 && mapY < Animator.heightOf(2)) {
         int kindRaw = Animator.layerTile(2, mapX, mapY);
         return normalizeTile(kindRaw);
      } else {
         // Any cell outside layer 2 reads as kind 17, so callers never index past the map edge.
         return 17;
      }
   }

   /**
    * Chooses a camera mode from the screen and the focused character's state, computes the
    * target position, keeps it inside camera-bound actors, moves the cursor toward it and
    * places layer 1 there with shake applied; cameraOffset then holds the visible area.
    */
   private static void updateCamera() {
      if (focusSprite == null) {
         return;
      } else {
         // -1 means no mode has been chosen yet; if no branch sets one, no case in the switch runs
         // and the cursor heads for the moveX/moveY left from the previous frame.
         turnCounter = -1;
         if (screenId != 2 && screenId != 3) {
            if (screenId == 13) {
               turnCounter = 3;
            } else if (pathStep != -1) {
               turnCounter = pathStep;
               pathStep = -1;
            } else if (focusSprite == playerSprite) {
               if (((Actor)focusSprite).mode == 1) {
                  turnCounter = 3;
               } else if (Character.jumping) {
                  turnCounter = 4;
               } else if (inputEnabled) {
                  turnCounter = 5;
               } else if (focusSprite.linked != null && focusSprite.linked.linkOwner == focusSprite) {
                  if (((Actor)focusSprite.linked).drawX < 30 || ((Actor)focusSprite.linked).drawX > 370 || ((Actor)focusSprite.linked).drawY < 40 || ((Actor)focusSprite.linked).drawY > 200) {
                     turnCounter = 10;
                  }
               } else {
                  // Fills cameraX/cameraY, the target that mode 2 uses once aiming has been idle
                  // long enough.
                  placeCamera(((Actor)focusSprite).extra);
                  if (Character.aimDir == -1) {
                     // counters[2] counts consecutive frames with no aim direction; only after it
                     // passes limits[2] does the camera move to the placeCamera target.
                     counters[2]++;
                     if (counters[2] > limits[2]) {
                        turnCounter = 2;
                     } else if (turnCounter != 0) {
                        turnCounter = 3;
                     }

                     // Idle aiming clears the held-direction counters and scroll directions, so
                     // the next aim starts counting from zero.
                     counters[0] = 0;
                     counters[1] = 0;
                     scrollX = 0;
                     scrollY = 0;
                  } else {
                     counters[2] = 0;
                     if (((Actor)playerSprite).mode != 129) {
                        turnCounter = 3;
                     } else {
                        int dx = 0;
                        int dy = 0;
                        // Directions 1..3 lean right and 5..7 lean left; 3..5 lean down and 0, 1,
                        // 7 and up lean up. For example, aimDir 2 gives dx = 1 and dy = -1, and
                        // aimDir 4 gives dx = 0 and dy = 1.
                        if (Character.aimDir >= 1 && Character.aimDir <= 3) {
                           dx = 1;
                        } else if (Character.aimDir >= 5 && Character.aimDir <= 7) {
                           dx = -1;
                        }

                        if (Character.aimDir >= 3 && Character.aimDir <= 5) {
                           dy = 1;
                        } else if (Character.aimDir <= 1 || Character.aimDir >= 7) {
                           dy = -1;
                        }

                        // Mode 1 is chosen only when the direction matches the previous frame; a
                        // new direction just records itself and resets its counter, so one frame
                        // of a new aim does not scroll the view.
                        if (scrollX == dx) {
                           counters[0]++;
                           turnCounter = 1;
                        } else {
                           counters[0] = 0;
                           scrollX = dx;
                        }

                        if (scrollY == dy) {
                           counters[1]++;
                           turnCounter = 1;
                        } else {
                           counters[1] = 0;
                           scrollY = dy;
                        }
                     }
                  }
               }
            } else if (focusSprite == bossSprite) {
               turnCounter = 9;
            } else if (focusSprite == Character.partner) {
               if (inputEnabled) {
                  turnCounter = 8;
               } else {
                  turnCounter = 7;
               }
            }
         } else {
            turnCounter = 6;
         }

         // Every case sets moveX/moveY as the target and speed as the step size; mode 6 keeps the
         // previous target.
         switch (turnCounter) {
            case 0:
               moveX = AudioEngine.clamp(((Actor)focusSprite).x, frameCounter);
               moveY = AudioEngine.clamp(((Actor)focusSprite).y, frameTicks);
               cursor.moveTo(moveX, moveY);
               speed = GameSettings.rotation120;
               break;
            case 1:
               if (scrollX != 0) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, frameCounter) + scrollX * (1 * AudioEngine.scaleUp(Math.abs(80)));
               } else {
                  moveX = ((Actor)focusSprite).x + offsetX;
               }

               if (scrollY != 0) {
                  moveY = AudioEngine.clamp(((Actor)focusSprite).y - ((((Actor)focusSprite).anchorY < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(((Actor)focusSprite).anchorY)) >> 1), frameTicks) + scrollY * (1 * AudioEngine.scaleUp(Math.abs(48)));
               } else {
                  moveY = ((Actor)focusSprite).y + offsetY;
               }

               if (AudioEngine.clamp(((Actor)focusSprite).x, moveX) < 40960) {
                  moveX = ((Actor)focusSprite).x - 40960;
               }

               speed = GameSettings.rotation180;
               break;
            case 2:
               moveX = cameraX;
               moveY = cameraY;
               speed = GameSettings.rotation20;
               break;
            case 3:
               moveX = ((Actor)focusSprite).x + offsetX;
               moveY = ((Actor)focusSprite).y + offsetY;
               speed = GameSettings.rotation240;
               break;
            case 4:
               moveX = AudioEngine.clamp(((Actor)Character.mainTarget).x, frameCounter);
               moveY = AudioEngine.clamp(((Actor)Character.mainTarget).y, frameTicks);
               speed = GameSettings.rotation60;
               break;
            case 5:
               int rx = 0;
               if (((Actor)focusSprite.anchor).type == 23) {
                  rx = Character.bonusX;
               }

               moveX = AudioEngine.clamp(((Actor)focusSprite.anchor).x + ((Actor)focusSprite).x + rx >> 1, frameCounter);
               moveY = AudioEngine.clamp(((Actor)focusSprite.anchor).y + ((Actor)focusSprite).y >> 1, frameTicks);
               // Lifts the target above the midpoint between the character and its anchor.
               moveY -= 15360;
               int limit = AudioEngine.clamp(((Actor)playerSprite).x, moveX);
               if (limit > GameSettings.rotation395) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, GameSettings.rotation395);
                  // The further the player is past the limits, the faster the catch-up: 1.75, 1.5
                  // or 1.25 times rotation120. If rotation120 were 8, the speeds would be 14, 12
                  // and 10.
                  speed = GameSettings.rotation120 + (GameSettings.rotation120 >> 1) + (GameSettings.rotation120 >> 2);
               } else if (limit > GameSettings.rotation390) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, GameSettings.rotation390);
                  speed = GameSettings.rotation120 + (GameSettings.rotation120 >> 1);
               } else if (limit > GameSettings.rotation380) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, GameSettings.rotation380);
                  speed = GameSettings.rotation120 + (GameSettings.rotation120 >> 2);
               } else {
                  speed = GameSettings.rotation120;
               }
               break;
            case 6: //HOLD
               speed = GameSettings.rotation120;
               break;
            case 7:
               moveX = AudioEngine.clamp(((Actor)focusSprite).x, frameCounter);
               moveY = AudioEngine.clamp(((Actor)focusSprite).y, 1 * AudioEngine.scaleUp(Math.abs(180)));
               // This works out to data[2] * 24; for example, data[2] = 5 gives a speed of 120.
               speed = ((focusSprite.data[2] << 4) * 3) / 2;
               break;
            case 8:
               moveX = AudioEngine.clamp(((Actor)focusSprite).x + ((Actor)focusSprite.anchor).x >> 1, frameCounter);
               moveY = AudioEngine.clamp(((Actor)focusSprite.anchor).y, 1 * AudioEngine.scaleUp(Math.abs(180)));
               speed = ((focusSprite.data[2] << 4) * 3) / 2;
               break;
            case 9:
               if (Character.chaseFlag && Character.chaseDist > 0) {
                  int ax = Animator.posX(1);
                  int ay = Character.chaseBase + 400;
                  int bx = Character.chaseDist + ay;
                  // The chase takes over the layer-1 scroll once the view reaches chaseBase + 400
                  // + chaseDist. The cursor and the character are then placed from that point, and
                  // the character's velocity becomes the distance it was moved.
                  if (ax + 400 >= bx) {
                     int ox = bx - ay;
                     ((Actor)cursor).x = (ox < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(ox));
                     Animator.setPos(1, ox, Animator.posY(1));
                     int px = ((Actor)focusSprite).x;
                     int tx = ((Actor)focusSprite).x;
                     if (Character.zone == 0) {
                        tx = ((Actor)cursor).x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset));
                     } else if (Character.zone == 1) {
                        tx = ((Actor)cursor).x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset));
                     } else if (Character.zone == 2) {
                        tx = ((Actor)cursor).x + (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset));
                     }

                     focusSprite.setX(tx + Character.viewOffset);
                     int vx = ((Actor)focusSprite).x - px;
                     Character.setVelocity(vx, 0);
                     Character.chaseCount--;
                  }
               }

               if (Character.zone == 0) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset)));
               } else if (Character.zone == 1) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset)));
               } else if (Character.zone == 2) {
                  moveX = AudioEngine.clamp(((Actor)focusSprite).x, (Character.zoneOffset < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Character.zoneOffset)));
               }

               // viewOffset is added to the character's x above, so it is taken off here to keep
               // the camera target in line with it.
               moveX -= Character.viewOffset;
               if (Character.followed != null && Character.followed.active) {
                  moveY = AudioEngine.clamp(((Actor)focusSprite).y + ((Actor)Character.followed).y >> 1, frameTicks);
               } else {
                  moveY = AudioEngine.clamp(((Actor)focusSprite).y, frameTicks);
               }

               if (((Actor)focusSprite).mode != 4) {
                  speed = GameSettings.rotation240;
               } else {
                  speed = GameSettings.rotation120;
               }

               moveY -= 15360;
               break;
            case 10: //LINK
               moveX = AudioEngine.clamp(((Actor)focusSprite).x + ((Actor)focusSprite.linked).x >> 1, frameCounter);
               moveY = AudioEngine.clamp(((Actor)focusSprite).y + ((Actor)focusSprite.linked).y >> 1, frameTicks);
               speed = GameSettings.linkSpeed;
               break;
         }

         // Camera-bound actors limit the target in every mode except hold. canAct holds left, top,
         // right and bottom, and data[8..11] turn on each side's limit.
         if (turnCounter != 6) {
            for (int i = 0; i < Actor.visibleCount; i++) {
               if (Actor.isLive(Actor.actors[Actor.setup[i]])) {
                  Character c = (Character)Actor.actors[Actor.setup[i]];
                  if (c.type == 4 && c.data[1] == 8 && inRegion(((Actor)focusSprite).x, ((Actor)focusSprite).y, c.canAct)) {
                     if (c.data[8] == 1 && moveY < c.canAct[1]) {
                        moveY = c.canAct[1];
                     }

                     // 240 and 400 are the view height and width, as used for cameraOffset below,
                     // so the whole view stays inside the bound and not only its corner.
                     if (c.data[9] == 1 && moveY + 1 * AudioEngine.scaleUp(Math.abs(240)) > c.canAct[3]) {
                        moveY = c.canAct[3] - 1 * AudioEngine.scaleUp(Math.abs(240));
                     }

                     if (c.data[10] == 1 && moveX < c.canAct[0]) {
                        moveX = c.canAct[0];
                     }

                     if (c.data[11] == 1 && moveX + 1 * AudioEngine.scaleUp(Math.abs(400)) > c.canAct[2]) {
                        moveX = c.canAct[2] - 1 * AudioEngine.scaleUp(Math.abs(400));
                     }
                  }
               }
            }
         }

         int tx = moveX;
         int ty = moveY;
         // Modes 0 and 6 place the cursor at once; the other modes move it in steps no larger than
         // the speed.
         if (turnCounter == 0 || turnCounter == 6) {
            cursor.moveTo(tx, ty);
         } else {
            if (turnCounter == 1) {
               // While scrolling, a target behind the cursor in the scroll direction is ignored,
               // so the view never pulls back against the aim.
               if (scrollX > 0 && ((Actor)cursor).x > tx || scrollX < 0 && ((Actor)cursor).x < tx) {
                  tx = ((Actor)cursor).x;
               }

               if (scrollY > 0 && ((Actor)cursor).y > ty || scrollY < 0 && ((Actor)cursor).y < ty) {
                  ty = ((Actor)cursor).y;
               }
            }

            // This option overrides every mode with four times the base speed.
            if (optionFlagC) {
               speed = GameSettings.rotation120 << 2;
            }

            if (isFirstWorld()) {
               cursor.moveTowards(tx, ty, GameSettings.rotation120 * 3 / 4, speed);
            } else {
               int dx = AudioEngine.absValue(((Actor)cursor).x - tx);
               int dy = AudioEngine.absValue(((Actor)cursor).y - ty);
               // When one axis is already aligned, both axes get the full speed. Otherwise the
               // shorter axis is scaled down so the cursor moves in a straight line; for example,
               // speed 12 with dx 30 and dy 10 gives speedX 12 and speedY 4.
               if (dx == 0 || dy == 0) {
                  speedX = speed;
                  speedY = speed;
               } else if (dx >= dy) {
                  speedX = speed;
                  speedY = speed * dy / dx;
               } else {
                  speedY = speed;
                  speedX = speed * dx / dy;
               }

               cursor.moveTowards(tx, ty, speedX, speedY);
            }
         }

         // The cursor's offset from the character is kept, so modes 1 and 3 next frame hold the
         // same relative view.
         offsetX = ((Actor)cursor).x - ((Actor)focusSprite).x;
         offsetY = ((Actor)cursor).y - ((Actor)focusSprite).y;
         shakeY = 0;
         shakeX = 0;
         if (keyTimer > 0) {
            keyTimer--;
            // The shake direction is picked at random, but a repeat of the last one is replaced by
            // its opposite, (ra + 2) % 4, so two frames never shake the same way. Direction 0 is
            // up, 1 right, 2 down and 3 left, each by hudAlpha.
            int ra = AudioEngine.randomInt(0, 4);
            if (ra == comboCount) {
               comboCount = (ra + 2) % 4;
            } else {
               comboCount = ra;
            }

            shakeX = comboCount == 1 ? hudAlpha : (comboCount == 3 ? -hudAlpha : 0);
            shakeY = comboCount == 0 ? -hudAlpha : (comboCount == 2 ? hudAlpha : 0);
         }

         // The cursor is in scaled units; the magnitude is scaled down and the sign put back, so
         // positive and negative positions scale alike. The shake is added after scaling, so it is
         // never stored in the cursor.
         Animator.setPos(1, (((Actor)cursor).x < 0 ? -1 : 1) * AudioEngine.scaleDown(Math.abs(((Actor)cursor).x)) + shakeX, (((Actor)cursor).y < 0 ? -1 : 1) * AudioEngine.scaleDown(Math.abs(((Actor)cursor).y)) + shakeY);
         // The visible rectangle in scaled units: left, top, right (+400) and bottom (+240).
         cameraOffset[0] = (Animator.posX(1) < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Animator.posX(1)));
         cameraOffset[1] = (Animator.posY(1) < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Animator.posY(1)));
         cameraOffset[2] = (Animator.posX(1) + 400 < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Animator.posX(1) + 400));
         cameraOffset[3] = (Animator.posY(1) + 240 < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(Animator.posY(1) + 240));
      }
   }

   /**
    * Sets cameraX/cameraY to the focused character's position minus the offsets chosen by mode.
    */
   private static void placeCamera(int mode) {
      switch (mode) {
         case 0:
            // The fixed 200 and 120 offsets are half the 400x240 view, which centres that axis on
            // the character; the gap fields set the other placements.
            cameraX = ((Actor)focusSprite).x - (1 * AudioEngine.scaleUp(Math.abs(200)));
            cameraY = ((Actor)focusSprite).y - gapHigh;
            break;
         case 1:
            cameraX = ((Actor)focusSprite).x - gapNear;
            cameraY = ((Actor)focusSprite).y - gapHigh;
            break;
         case 2:
            cameraX = ((Actor)focusSprite).x - gapNear;
            cameraY = ((Actor)focusSprite).y - (1 * AudioEngine.scaleUp(Math.abs(120)));
            break;
         case 3:
            cameraX = ((Actor)focusSprite).x - gapNear;
            cameraY = ((Actor)focusSprite).y - gapLow;
            break;
         case 4:
            cameraX = ((Actor)focusSprite).x - (1 * AudioEngine.scaleUp(Math.abs(200)));
            cameraY = ((Actor)focusSprite).y - gapLow;
            break;
         case 5:
            cameraX = ((Actor)focusSprite).x - gapFar;
            cameraY = ((Actor)focusSprite).y - gapLow;
            break;
         case 6:
            cameraX = ((Actor)focusSprite).x - gapFar;
            cameraY = ((Actor)focusSprite).y - (1 * AudioEngine.scaleUp(Math.abs(120)));
            break;
         case 7:
            cameraX = ((Actor)focusSprite).x - gapFar;
            cameraY = ((Actor)focusSprite).y - gapHigh;
            break;
      }

   }

   /**
    * Starts the step sequence against target: fills stepSequence with three random values
    * (8, 10, 12 or 14 for type 42, else randomInt(7,15)), resets the step state, creates the
    * gauge and dialog layers and switches to screen 13. Does nothing when already on screen 13.
    */
   static void startBoss(Character target) {
      if (screenId == 13) return;
      stepSequence = new int[3];
      int height;
      if (((Actor)target).type == 42) {
         for (height = 0; height < 3; height++) {
            // Type 42 draws only from 8, 10, 12 and 14: the first roll picks the outer pair (8/14)
            // or the inner pair (10/12), and the second roll picks the low or high member.
            boolean outerPair = AudioEngine.randomInt(0, 100) > 50;
            boolean lowValue = AudioEngine.randomInt(0, 100) < 50;
            if (outerPair) {
               stepSequence[height] = lowValue ? 8 : 14;
            } else {
               stepSequence[height] = lowValue ? 10 : 12;
            }
         }
      } else {
         for (height = 0; height < 3; height++) {
            // Other types draw each of the three steps with randomInt(7, 15).
            stepSequence[height] = AudioEngine.randomInt(7, 15);
         }
      }

      focusSprite2 = target;
      stepPhase = 0;
      minValue = 0;
      stepCount = 0;
      stepFailed = false;
      stepRetry = false;
      gauge = sprites[7];
      backLayer = new Animator(gauge, 200, 60);
      dialogBox = new Animator(sprites[12], Layout.width, Layout.height);
      // Puts the dialog box flush against the right edge of the 400-wide view.
      dialogBox.setPos(400 - Layout.width, Layout.height);
      slideLayers();
      // Mode 3 keeps the camera at its current offset from the character while the sequence runs.
      turnCounter = 3;
      exitRequested2 = true;
      changeState(13);
   }

   private static void slideLayers() {
      // After three steps the layers stop sliding.
      if (stepCount >= 3) {
         return;
      }
      backLayer.shift(0, -1);
      dialogBox.shift(0, -1);
   }

   /**
    * Clears all step-sequence resources: stepSequence, focusSprite2, and overlays.
    * Ensure: stepSequence = null; focusSprite2 = null; gauge = null; backLayer = null; dialogBox = null
    */
   private static void clearBattle() {
      stepSequence = null;
      focusSprite2 = null;
      gauge = null;
      backLayer = null;
      dialogBox = null;
   }

   /**
    * Stores the given coordinates as savedX/savedY; when both are non-negative,
    * creates backLayer2 on first use.
    */
   private static void storeSaved(int x, int y) {
      savedX = x;
      savedY = y;
      // A negative coordinate means nothing is stored, and no layer is created for it.
      if (savedX < 0 || savedY < 0) {
         return;
      }
      if (backLayer2 == null) {
         // Created only once and reused by later calls.
         backLayer2 = new Animator(Actor.applyFlags[3], 0, 0);
      }
   }

   /**
    * Restores the world from the saved snapshot fields: globals, flag tables, the player's or
    * the boss's state, and every savable actor from its 20-byte record in saveBuffer
    * (up to 400 records, matched by id). Actors without a record get type -1.
    */
   private static void restoreState() {
      //--- Global state restoration ---
      mapX = mapPos[0];
      attempts = mapPos[1];
      for (int i = 0; i < buddyTable.length; i++) {
        System.arraycopy(buddyBackup[i], 0, buddyTable[i], 0, buddyTable[i].length);
      }
      GameScreen.hasPlayer = GameScreen.savedHasPlayer;
      GameScreen.paused = GameScreen.savedPaused;
      ScreenEffects.fadeState = GameScreen.savedLayerA;
      ScreenEffects.fadeLevel = GameScreen.savedLayerB;
      // savedX/savedY come from the snapshot here, not from the last storeSaved call.
      GameScreen.savedX = GameScreen.snapshotOffset[0];
      GameScreen.savedY = GameScreen.snapshotOffset[1];
      for (int i = 0; i < 2; i++) {
        for (int k0 = 0; k0 < 12; k0++) {
          Character.flagTable[i][k0] = GameScreen.savedFlags[i][k0];
          System.arraycopy(GameScreen.collisionMaps[i][k0], 0,
                           Character.byteTable[i][k0], 0, 8);
        }
      }

      //--- Actor restoration ---
      if (GameScreen.savedFrame != -1) {
        Character c = (Character)Actor.getActor(GameScreen.savedFrame);
        c.reset();
      }
      if (!isBossWorld()) {
        if (!isFirstWorld()) {
          GameScreen.playerSprite.setState(GameScreen.savedSprite);
          // A player saved with no health left comes back in state 1 rather than in the saved
          // state.
          if (GameScreen.playerSprite.vitals != null && GameScreen.playerSprite.vitals[2] <= 0)
            GameScreen.playerSprite.setState(1);
          int[] d = GameScreen.playerSprite.getValues(6);
          GameScreen.playerSprite.statBoosts[1] = d[7];
          GameScreen.playerSprite.statBoosts[2] = d[7];
          // Any boost in slot 1 clears slots 3 and 4.
          if (GameScreen.playerSprite.statBoosts[1] > 0) {
            GameScreen.playerSprite.statBoosts[4] = 0;
            GameScreen.playerSprite.statBoosts[3] = 0;
          }
        }
        GameScreen.playerSprite.moveTo(GameScreen.snapshotPos[0],
                                      GameScreen.snapshotPos[1]);
      } else {
        GameScreen.bossSprite.moveTo(GameScreen.snapshotPos[0],
                                       GameScreen.snapshotPos[1]);
        if (GameScreen.savedHasLock) {
          Character.pushFrame(1);
          GameScreen.bossSprite.place(Character.readFlag(2), -1);
        }
      }
      GameScreen.paused = GameScreen.savedPaused;
      for (int i = 0; i < Actor.actors.length; i++) {
        Actor c = Actor.actors[i];
        if (c == null || !c.loadFrame) {
          continue;
        }

        boolean found = false;
        // Each record is 20 bytes: id at 0; x and y at 2 and 4, stored unscaled; mode at 6; flags
        // in little-endian bytes 8..11; direction at 12; animation speed at 14; then facing,
        // extra, dead and active bytes at 16..19. 400 slots span 8000 bytes.
        for (int slot = 0; slot < 400; slot++) {
          int off = slot * 20;
          if (readShort(GameScreen.saveBuffer, off + 0) == c.id) {
            int px = readShort(GameScreen.saveBuffer, off + 2);
            int py = readShort(GameScreen.saveBuffer, off + 4);
            // The sign is split off so that negative coordinates scale the same way as positive
            // ones.
            px = (px < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(px));
            py = (py < 0 ? -1 : 1) * AudioEngine.scaleUp(Math.abs(py));
            c.moveTo(px, py);
            c.mode = readShort(GameScreen.saveBuffer, off + 6);
            c.flags = (GameScreen.saveBuffer[off + 8] & 0xFF)
                    | ((GameScreen.saveBuffer[off + 9] & 0xFF) << 8)
                    | ((GameScreen.saveBuffer[off + 10] & 0xFF) << 16)
                    | ((GameScreen.saveBuffer[off + 11] & 0xFF) << 24);
            c.direction = readShort(GameScreen.saveBuffer, off + 12);
            int animSpeed = readShort(GameScreen.saveBuffer, off + 14);
            c.facing = readByte(GameScreen.saveBuffer, off + 16);
            c.extra = readByte(GameScreen.saveBuffer, off + 17);
            c.dead = readByte(GameScreen.saveBuffer, off + 18) > 0;
            boolean active = readByte(GameScreen.saveBuffer, off + 19) > 0;
            // A solid actor that comes back to life resets its position instead of reapplying its
            // facing; every other actor takes its facing from the record.
            if (!c.active && active && Character.isSolidType(c.type))
              ((Character)c).resetPosition();
            else
              c.applyFacing(c.direction, c.facing, true);
            if (c.animator != null)
              c.animator.setSpeed((short)animSpeed);
            c.active = active;
            // A solid actor restored in mode 7 has its range cleared.
            if (Character.isSolidType(c.type) && c.mode == 7) {
              c.range = 0;
            }
            found = true;
            break;
          }
        }
        // Actors with no matching record are marked with type -1.
        if (!found)
          c.type = -1;
      }
      if (GameScreen.savedArg > 0)
        dispatchCommand(100, 0, GameScreen.savedArg, -1, -1);
      if (!isBossWorld()) {
        dispatchCommand(113, ((Actor)GameScreen.playerSprite).id, -1, -1, -1);
        if (GameScreen.savedChild != 0) {
          // The partner is moved onto the player and the motion counters are reset, so the follow
          // trail starts fresh at the restored position.
          Character.partner = Character.findChar(GameScreen.savedChild);
          ((Actor)Character.partner).extra = 4;
          Character.partner.moveTo(((Actor)GameScreen.playerSprite).x,
                                     ((Actor)GameScreen.playerSprite).y);
          GameScreen.playerSprite.resetMotion();
          Character.posCounter = 0;
          Character.mapCount = GameScreen.savedCount;
        } else {
          Character.partner = null;
          // With no saved partner, the camera goes back to following the player.
          GameScreen.focusSprite = GameScreen.playerSprite;
        }
      } else {
        dispatchCommand(113, ((Actor)GameScreen.bossSprite).id, -1, -1, -1);
      }
   }

   /**
    * Returns whether the actor is solid: types 4, 6, 8, 12, 16, 18, 21, 22, 24, 27, 28, 32, 33,
    * 40 and 43 always, type 2 when data[9] is 1, type 23 when data[2] is 0, no other type.
    */
   static boolean isSolidActor(Actor actor) {
      switch (actor.type) {
         // Type 2 counts as solid only when data[9] is 1, and type 23 only when data[2] is 0.
         case 2: return actor.data[9] == 1;
         case 23: return actor.data[2] == 0;
         case 4: case 6: case 8: case 12: case 16: case 18: case 21:
         case 22: case 24: case 27: case 28: case 32: case 33:
         case 40: case 43:
            return true;
         default: return false;
      }
   }

   public static boolean isDialogShown() {
      // -1 means that no dialog is shown.
      return dialogState != -1;
   }
}
