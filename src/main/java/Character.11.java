final class Character extends Actor {
  public static boolean paused = false;
  private int velX, velY;
  int speed;
  private boolean active2 = true;
  boolean actionPending;
  private static boolean moveClear;
  /**
   * Eight unit vectors clockwise from up, in 8.8 fixed point: 256 is 1.0 and 181 is about 256
   * times 0.707, so diagonals keep the same length. With speed 100, (181*100)/256 gives 70 per
   * axis.
   */
  public static final int directions[][] = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
  private static byte[] tileData;
  private static int moveScale;
  public static boolean dirty;
  static Character leader;
  static boolean gameOver;
  public static boolean paused2;
  static int[][][] animFrames;
  private boolean dead = false;
  private static int[] cooldowns;
  private static int baseSpeedX;
  private static int baseSpeedY;
  static int enemyLimit;
  private static int deaths;
  private static int lastQueued;
  private static Animator sharedAnimator;
  private static byte[] keyBuffer;
  private static short[] animFrames2;
  private static int[] ammoTable ;
  private static int[] scratch;
  private int[] pathA = null;
  private int[] pathB = null;
  private boolean active;
  private boolean animating = false;
  private int lastTick = 0;
  private static boolean debugMode;
  private Character guardTarget = null,
            companion = null;
  private int countdown;
  private static int[] frameCounts;
  private static boolean canFire;

  /**
   * Moves by velX/velY; when tiles are checked, either velocity may be rewritten or zeroed before
   * it is applied.
   */
  private void moveAndCollide(boolean checkTiles) {
    if (dirty) {
      if (mode == 0xFD) {return;}
    } else {
      if (mode == 0x91 || mode == 0x93 || mode == 0x8A || mode == 0x83) {return;}
    }
    // Zero velocity clears moveClear and leaves the position unchanged.
    if (velX == 0 && velY == 0) {
      moveClear = false;
      return;
    }
    int[] ownBounds = bounds;
    // Without the tile check the velocity is applied as is, with no neighbour interaction.
    if (checkTiles && !GameScreen.optionFlagC) {
      // Keep the requested velocity so each retry starts from it; the slope code below overwrites
      // velY before the retries run.
      int v = velX, h = velY;
      if (isPlayerShot() && dirty) {
        int trackH = 0, trackV = 0; // steps tried to the left/right
        // Pass 0 shifts left and pass 1 shifts right, one quarter of toFixed(16) per step, until
        // the rect is clear; the step count is kept per side.
        for (int k=0; k<2; k++) {
          velX = v;
          Actor.tmpRect[0] = ownBounds[0]+velX;
          Actor.tmpRect[1] = ownBounds[1]+velY;
          Actor.tmpRect[2] = ownBounds[2]+velX;
          Actor.tmpRect[3] = ownBounds[3]+velY;
          while (collidesWithTiles(ownBounds, Actor.tmpRect)) {
            if (k==0) {
              ++trackH;
            } else if (k==1) {
              ++trackV;
            }
            velX = v+(AudioEngine.toFixed(16)>>2)*(k==0 ? -trackH : trackV);
            Actor.tmpRect[0] = ownBounds[0]+velX;
            Actor.tmpRect[1] = ownBounds[1]+velY;
            Actor.tmpRect[2] = ownBounds[2]+velX;
            Actor.tmpRect[3] = ownBounds[3]+velY;
            // give up on a side once the shifted rect leaves the map there
            if (((Actor.tmpRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(Actor.tmpRect[0])) < 0 && k==0) || ((Actor.tmpRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(Actor.tmpRect[2])) >= (Animator.tilesWide(2)<<4) && k==1)) {
              // 0xFFFFFFF marks a side as given up, so it loses every comparison below.
              if (k==0) {
                trackH = 0xFFFFFFF;
              } else if (k==1) {
                trackV = 0xFFFFFFF;
              }
              break;
            }
          }
        }
        // Both sides given up stops the move. Otherwise the side needing fewer steps wins and a
        // tie goes right, so a first try that was clear (both 0) keeps velX unchanged.
        if (trackH == trackV && trackH == 0xFFFFFFF) {
          velX = velY = 0;
        } else if (trackH < trackV) {
          velX = v-(trackH*(AudioEngine.toFixed(16)>>2));
        } else {
          velX = v+(trackV*(AudioEngine.toFixed(16)>>2));
        }
      } else {
        if (isPlayerShot()) { // slide along the slope touched last
          // data[29] comes from setTerrainState: 1 after tile 0x13, 2 after 0x15. Moving right on
          // 1 climbs at the diagonal's vertical rate, so speed 100 gives velY -70; moving left on
          // 1 descends.
          if (data[29] == 1) {
            if (velX > 0) {
              velY = (directions[1][1]*speed)/(1<<8);
            } else if (velX < 0) {
              velY = (directions[5][1]*speed)/(1<<8);
            }
          } else if (data[29] == 2) {
            if (velX > 0) {
              velY = (directions[7][1]*speed)/(1<<8);
            } else if (velX < 0) {
              velY = (directions[3][1]*speed)/(1<<8);
            }
          }
        }
        // Try the full move, then only the vertical part, then only the horizontal part; the first
        // clear one is kept. A zero attempt is skipped and keeps the previous result.
        int bounces = 3;
        boolean collides = true;
        int k = 0;
        for (; collides && k<bounces; k++) {
          if (k == 1) { // try vertical move
            velX = 0;
            velY = h;
          } else if (k == 2) { // try horizontal move
            velX = v;
            velY = 0;
          }
          if (velX == 0 && velY == 0) {continue;} // no movement, don't bother checking
          Actor.tmpRect[0] = ownBounds[0]+velX;
          Actor.tmpRect[1] = ownBounds[1]+velY;
          Actor.tmpRect[2] = ownBounds[2]+velX;
          Actor.tmpRect[3] = ownBounds[3]+velY;
          collides = collidesWithTiles(ownBounds, Actor.tmpRect);
        }
        // All three attempts collided, so stop; moveClear ends true exactly in this case.
        if (k >= bounces-1 && collides) {
          velX = velY = 0;
        }
        moveClear = collides;
      }
      if (isShooting()) {
        if (isPlayerShot()) {
          if (mode != 0xFD && !dirty && moveClear) {
            // Fixed point becomes pixels with the sign applied afterwards, then >>4 gives a
            // 16-pixel tile.
            if (!GameScreen.isTileBlocked((x < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(x))>>4, (y < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(y))>>4, 0x40)) {
              velY = chooseStepDirection(ownBounds, false, v)*moveScale;
              velX = chooseStepDirection(ownBounds, true, h)*moveScale;
              if (velX != 0 && velY != 0) { // deny diagonal
                velX = velY = 0;
              }
            } else {
              velX = velY = 0;
            }
          }
        }
        if (!GameScreen.optionFlagC) {
          interactWithNearby(true);
        }
      } else {
        // A type-23 actor that is the boss does not interact with neighbours.
        if (!(type == 23 && this == GameScreen.bossSprite)) {
          interactWithNearby(true);
        }
      }
      // Type 5 stays strictly inside a 400 by 240 window whose corner is the cursor position; only
      // the axis that would touch or leave it is zeroed.
      if (type == 5) {
        if (x+velX <= ((Actor)GameScreen.cursor).x || x+velX >= ((Actor)GameScreen.cursor).x+AudioEngine.toFixed(400)) {
          velX = 0;
        }
        if (y+velY <= ((Actor)GameScreen.cursor).y || y+velY >= ((Actor)GameScreen.cursor).y+AudioEngine.toFixed(240)) {
          velY = 0;
        }
      }
      setX(x+velX); // update x+y
      setY(y+velY);
      return;
    }
    setX(x+velX); // update x+y
    setY(y+velY);
  }

  private void setTerrainState(int tileId) {
    if (tileId == 0x13) {
      data[29] = 1;
    } else if (tileId == 0x15) {
      data[29] = 2;
    } else {
      data[29] = 0;
    }
  }

  /**
   * Only the low five bits count, so 0x2F (0x0F) is walkable and 0x30 (0x10) is not.
   */
  private static boolean isWalkable(int tileId) {
    if ((tileId &= 0x1F) >= 0x0 && tileId <= 0x0F) {
      return true;
    }
    return false;
  }

  /**
   * True when moveRect may not be entered. Touching the top or left edge, or reaching the map
   * width or height in pixels, counts as blocked.
   */
  private boolean collidesWithTiles(int[] boundingRect, int[] moveRect) {
    if (moveRect[0] <= 0) {return true;} // immediate boundary forbidden
    if (moveRect[1] <= 0) {return true;}
    if ((moveRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[2])) >= Animator.tilesWide(2)<<4) {return true;}
    if ((moveRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[3])) >= Animator.tilesHigh(2)<<4) {return true;}
    // tile coordinates of the current and of the moved rect
    int oldLeft = (boundingRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[0]))>>4,
        oldTop = (boundingRect[1] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[1]))>>4,
        oldRight = (boundingRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[2]))>>4,
        oldBottom = (boundingRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(boundingRect[3]))>>4;
    int newLeft = (moveRect[0] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[0]))>>4,
        newTop = (moveRect[1] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[1]))>>4,
        newRight = (moveRect[2] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[2]))>>4,
        newBottom = (moveRect[3] < 0 ? -1 : 1)*AudioEngine.fromFixed(Math.abs(moveRect[3]))>>4;
    // Every tile under the moved rect, edges included. 0x11 and 0x1E always block; 0x12 and 0x1F
    // block unless shooting outside the fire frame; any other non-free tile blocks.
    for (int i=newTop; i<=newBottom; i++) {
      for (int j=newLeft; j<=newRight; j++) {
        byte tile = GameScreen.tileAt(j, i);
        if (!GameScreen.isTileFree(GameScreen.collisionBits, j, i)) {
          if (tile == 0x11 || tile == 0x1E) {
            if ((type == 5 && (dirty ? mode == 0xFE : mode == 0x93))) {
              velY = velX = 0;
            }
            return true;
          } else if (tile == 0x12 || tile == 0x1F) {
            if (!isShooting() || isFireFrame()) {
              return true;
            }
          } else {
            return true;
          }
        }
      }
    }
    // Stepping from a walkable tile into a different tile that is walkable, 0x10, 0x1F or 0x12
    // blocks. Tile 0x16 cannot be left sideways onto a walkable tile, nor 0x13 or 0x15 vertically.
    // Skipped while shooting outside the fire frame.
    byte lastForward = -1;
    if (!isShooting() || isFireFrame()) {
      if (velX > 0) {
        for (int i=0; i<newBottom-newTop+1; i++) {
          byte tilePrev = GameScreen.tileAt(oldRight, i+oldTop);
          lastForward = GameScreen.tileAt(newRight, i+newTop);
          if (isWalkable(tilePrev) && tilePrev != lastForward && (isWalkable(lastForward) || lastForward == 0x10 || lastForward == 0x1F || lastForward == 0x12)) {
            return true;
          } else if (tilePrev == 0x16 && isWalkable(lastForward)) {
            return true;
          }
        }
        // The slope is taken from the forward tile of the last row checked, and only after the
        // horizontal move passed.
        setTerrainState(lastForward);
      } else if (velX < 0) {
        for (int i=0; i<newBottom-newTop+1; i++) {
          byte tilePrev = GameScreen.tileAt(oldLeft, i+oldTop);
          lastForward = GameScreen.tileAt(newLeft, i+newTop);
          if (isWalkable(tilePrev) && tilePrev != lastForward && (isWalkable(lastForward) || lastForward == 0x10 || lastForward == 0x1F || lastForward == 0x12)) {
            return true;
          } else if (tilePrev == 0x16 && isWalkable(lastForward)) {
            return true;
          }
        }
        setTerrainState(lastForward);
      }
      if (velY > 0) {
        for (int i=0; i<newRight-newLeft+1; i++) {
          byte tilePrev = GameScreen.tileAt(i+oldLeft, oldBottom);
          byte tileForward = GameScreen.tileAt(i+newLeft, newBottom);
          if (isWalkable(tilePrev) && tilePrev != tileForward && (isWalkable(tileForward) || tileForward == 0x10 || tileForward == 0x1F || tileForward == 0x12)) {
            return true;
          } else if ((tilePrev == 0x15 || tilePrev == 0x13) && isWalkable(tileForward)) {
            return true;
          }
        }
      } else if (velY < 0) {
        for (int i=0; i<newRight-newLeft+1; i++) {
          byte tilePrev = GameScreen.tileAt(i+oldLeft, oldTop);
          byte tileForward = GameScreen.tileAt(i+newLeft, newTop);
          if (isWalkable(tilePrev) && tilePrev != tileForward && (isWalkable(tileForward) || tileForward == 0x10 || tileForward == 0x1F || tileForward == 0x12)) {
            return true;
          } else if ((tilePrev == 0x15 || tilePrev == 0x13) && isWalkable(tileForward)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Picks the nearest candidate whose bounds distance at the predicted position is not negative.
   * Actors on another depth are ignored, except a type-31 in state 14 met by type 24 or by a
   * player shot in dirty mode.
   */
  private boolean interactWithNearby(boolean simulate) {
    Actor target = null;
    int currentBest = 0x7FFFFFFF;
    for (int i=0; i<Actor.visibleCount; i++) {
      if (Actor.isActive(Actor.actors[Actor.setup[i]])) {
        Character p = (Character)Actor.actors[Actor.setup[i]];
        if (p.collidable && !p.destroyed) {
          if (depth != p.depth && !((isPlayerShot() || type == 24) && dirty && p.type == 31 && p.getState() == 14)) {
            continue;
          }
          if ((p.type == 23 || ((p.type == 18 || p.type == 6) && p.mode != 0x11 && p.mode != 0x7 && p.mode != 0x13 && p.mode != 0x6) || p.type == 31 || p.type == 33) && p != this && (p.canAct())) {
            int dist = GameScreen.boundsDistance(p.bounds, bounds, GameScreen.predictBounds(velX, velY));
            if (dist >= 0 && dist < currentBest) {
              currentBest = dist;
              if (type == 24) {
                if (p.type == 31) {
                  if (p.data[3] > 0 && p.data[2] == 2) {
                    if (getState() == 7 || getState() == 8) {
                      if ((getState() == 7 || getState() == 8) && animator.ticks() > 5) {
                        if (p.getState() == 3) {
                          p.place(14, 1);
                        }
                      }
                    } else {
                      // State 7 or 8 depends on which side of the target's centre this actor
                      // stands.
                      int center = (p.bounds[2]+p.bounds[0])>>1;
                      place(x< center ? 7 : 8, 1);
                      canFire = true;
                    }
                  }
                }
              } else {
                if (isPlayerShot() && dirty) {
                  if (mode == 0xFD) {continue;}
                  switch (p.type) {
                  case 22:
                  case 18: {
                    // Knock-back: the hit actor takes this actor's velocity and a countdown from
                    // randomRange(3, 6); this actor bounces away at baseSpeedX and the leader gets
                    // the opposite vertical push. Modes 7 and 0x11 are left alone.
                    Character hit = p, self = this;
                    if (hit.mode == 7 || hit.mode == 0x11) {
                      break;
                    }
                    if (hit.type == 22) {
                      hit.place(10, 1);
                    } else if (hit.type == 18) {
                      hit.place(0x41, 1);
                    }
                    hit.setFrame(7);
                    hit.depth = -1;
                    hit.velX = self.velX;
                    hit.velY = self.velY;
                    hit.countdown = AudioEngine.randomRange(3, 6);
                    int center = (self.bounds[0]+self.bounds[2])>>1;
                    int hitCenter = (hit.bounds[0]+hit.bounds[2])>>1;
                    int dir;
                    if (hitCenter >= center) {
                      dir = -1;
                      leader.place(0x14, 1);
                    } else {
                      dir = 1;
                      leader.place(0x15, 1);
                    }
                    self.velX = dir*baseSpeedX;
                    leader.data[10] = -dir*baseSpeedY;
                    enemyLimit = leader.data[2]/4;
                    self.setStatus(0x103);
                    break;
                  }
                  case 31: {
                    Character hit = p, self = this;
                    if (hit.data[3] > 0) {
                      switch (hit.data[2]) {
                        case 0:
                          // lastQueued holds the last trigger id, so touching the same trigger
                          // again queues nothing until another one has fired.
                          if (lastQueued != hit.id) {
                            lastQueued = hit.id;
                            self.setNextState(0x100);
                            hit.place(0x16, 1);
                            GameScreen.autoRun(11);
                          }
                          break;
                        case 1:
                          self.turnTo(99999, 0);
                          self.range = 0;
                          hit.place(0x18, 1);
                          break;
                        case 2:
                          if (hit.getState() == 0xE && hit.animator.ticks() > 4) {
                            self.setNextState(0x104);
                          }
                          GameScreen.turnCounter = 8;
                          break;
                        case 3:
                          if (lastQueued != hit.id) {
                            lastQueued = hit.id;
                            self.setNextState(0x101);
                          }
                          break;
                        case 9:
                          // Pulls this actor back inside the trigger's horizontal span, leaving a
                          // margin of toFixed(1).
                          if (canTrigger(self, hit)) {
                            if (self.bounds[2] > hit.bounds[2]) {
                              int dy = self.bounds[2]-hit.bounds[2]-AudioEngine.toFixed(1);
                              self.setX(self.x-dy);
                            } else if (self.bounds[0] < hit.bounds[0]) {
                              int dy = hit.bounds[0]-self.bounds[0]-AudioEngine.toFixed(1);
                              self.setX(self.x+dy);
                            }
                          }
                          if (self.planMove(hit)) {
                            self.setNextState(0xFD);
                          }
                          break;
                        case 7:
                          GameScreen.dispatchCommand(133, 150, 100, -1, -1);
                          deaths++;
                          hit.clearFlags();
                          GameScreen.setFont(7);
                          break;
                      }
                    }
                    break;
                  }
                  default:
                    break;
                  }
                } else {
                  target = p;
                }
              }
            }
          }
        }
      }
    }
    if (target == null) {return false;}
    if (target.type != 12) {
      clearAccumulators();
    }
    return true;
  }

  /**
   * Takes tile coordinates and tests a 16-pixel square, so x 3 covers pixels 48 to 64. Returns the
   * first visible type-8 actor there whose data[1] is not 2, else null.
   */
  private static Character findActorAt(int x, int y) {
    Actor.tmpRect[0] = ((x<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs(x<<4));
    Actor.tmpRect[1] = ((y<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs(y<<4));
    Actor.tmpRect[2] = (((x+1)<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs((x+1)<<4));
    Actor.tmpRect[3] = (((y+1)<<4) < 0 ? -1 : 1)*AudioEngine.toFixed(Math.abs((y+1)<<4));
    for (int i=0; i<Actor.visibleCount; i++) {
      Actor p = Actor.actors[Actor.setup[i]];
      if (p.type == 8 && p.data[1] != 2 && AudioEngine.overlaps(Actor.tmpRect, p.bounds)) {
        return (Character)p;
      }
    }
    return null;
  }

  /**
   * Type 8 reads its setting from data[3], type 28 from data[2]. Setting 0 needs actor data[7] of
   * 2 or 6, setting 1 needs 0 or 4; type 31 always needs 0 or 4. Null or other types never
   * trigger.
   */
  private static boolean canTrigger(Actor actor, Actor trigger) {
    if (trigger == null) {return false;}
    switch (trigger.type) {
    case 8:
    case 28: {
      int index = 2;
      if (trigger.type == 8) {
        index = 3;
      }
      switch (trigger.data[index]) {
      case 0: return actor.data[7] == 2 || actor.data[7] == 6;
      case 1: return actor.data[7] == 0 || actor.data[7] == 4;
      }
      break;
    }
    case 31: {
      return actor.data[7] == 0 || actor.data[7] == 4;
    }
    default:
      break;
    }
    return false;
  }

  private void setPosAndFrame(int offset, int frame) {
    offset = adjustForFacing(offset);
    // Bit 0 of flags marks the mirrored half, extra 5 and up.
    if (extra < 5) {
      flags &= ~1;
    } else {
      flags |= 0x1;
    }
    place(offset, frame);
  }

  /**
   * Folds extra into three offsets, with 5 to 7 mirroring 3 to 1: extra 0, 1 and 7 give +0; 2, 3,
   * 5 and 6 give +1; 4 gives +2.
   */
  private int adjustForFacing(int animId) {
    if (extra < 5) {
      return animId+(extra>>1);
    }
    return animId+((8-extra)>>1);
  }

  public final void placeFacing(int animId, int frame) {
    if (extra < 5) {
      flags &= ~1;
    } else {
      flags |= 0x1;
    }
    place(animId, frame);
  }

  private void moveBy(int offsetX, int offsetY, boolean absolute) {
    Character p2 = this;
    // Type 5 in dirty mode moves the leader instead and skips the facing offset; the animator
    // still gets this actor's flags.
    boolean override = type == 5 && dirty;
    if (override) {
      p2 = leader;
    }
    if (!override) {
      if (extra < 5) {
        offsetX += extra;
        flags &= ~1;
      } else {
        offsetX += (8-extra);
        flags |= 0x1;
      }
    }
    p2.animator.flags = flags;
    p2.collectBounds(offsetX, offsetY, absolute);
    lastTick = GameScreen.animTick;
  }

  final void moveByOffset(int offsetX, int offsetY) {
    moveBy(offsetX, offsetY, false);
  }

  private boolean checkInput(int state) {
    if (type == 5 && dirty) {
      return checkPressed(state, 1);
    }
    return checkPressed(state, 5);
  }

  /**
   * Types 18, 22, 5 and 6 match any frame from state to state+range-1, so state 10 with range 5
   * accepts 10 to 14; other types need the exact frame.
   */
  private boolean checkPressed(int state, int range) {
    Character p2 = this;
    boolean override = type == 5 && dirty;
    if (override) {
      p2 = leader;
    }
    if (type != 18 && type != 22 && type != 5 && type != 6) {
      if (p2.animator.frame() == state) {
        return true;
      }
    } else {
      if (p2.animator.frame() >= state && p2.animator.frame() < state+range) {
        return true;
      }
    }
    return false;
  }

  private static boolean isCollidable(Character p) {
    if (p == null) {return false;}
    return p.collidable;
  }

  private static void setCollidable(Character p, boolean collidable) {
    if (p == null) {return;}
    p.collidable = collidable;
  }

  private int pathDistance(int dx, int dy, boolean mediumWeight) {
    return GameScreen.pointDistance(new int[]{dx,dy}, new int[]{x,y});
  }

  /**
   * Lowers range by amount, clamped at 0. Types 18 and 22 take four times the amount while the
   * player sprite's data[8] is 1.
   */
  private void reduceTimer(int amount) {
    Character p = this;
    while (true) {
      if ((p.type == 18 || p.type == 22) && GameScreen.playerSprite != null && GameScreen.playerSprite.data[8] == 1) {
        amount <<= 2;
      }
      if (p.type != 5) {
        break;
      }
      // Type 5 takes nothing while GameScreen is busy, and otherwise sets its mode to 5.
      if (GameScreen.mode > 0 || GameScreen.autoRun || GameScreen.active || GameScreen.optionFlagA) {return;}
      GameScreen.mode = 5;
      // With no leader the full amount also goes into data[32]; with one, half is passed on, so 10
      // becomes 5.
      if (!dirty || leader == null || GameScreen.optionFlagA) {
        p.data[32] += amount;
        break;
      }
      amount >>= 1; // the leader takes half
      p = leader;
    }
    if (p.type == 5 || p.type == 18 || p.type == 22 || (p.type == 23 && p == GameScreen.bossSprite) || p.type == 21 || p.type == 27 || (p.type == 2 && p.data[4] == 1) || p.type == 30 || p.type == 6 || p.type == 8) {
      if (p.range > 0) {
        p.range -= amount;
        if (p.range <= 0) {
          p.range = 0;
        }
        // actionPending is set only when range was positive and amount is not negative.
        if (amount >= 0) {
          p.actionPending = true;
        }
      }
    }
  }

  private int getMaxSpeed() {
    if (mode == 0x02 && companion != null) {
      return 80;
    } else {
      return 100;
    }
  }
}
