final class Character extends Actor {
	private static boolean inputLocked;
	public static Animator mainLayer;
	public static boolean cutsceneActive = false;
	public static boolean alarmed = false;
	private int velX;
	private int velY;
	int maxHp;
	private Character carrier;
	boolean actionPending;
	private static byte[] stateBytes;
	private static int[][] rowTable;
	static Character focusedUnit;
	public static boolean initialized;
	static int[][][] animationTable;
	private boolean stunned = false;
	public int[] gridCells;
	Actor linkedActor;
	private static Animator overlayLayer;
	private static int leaderIndex;
	private static byte[] spawnData;
	private static int[] spawnOffsets;
	private static int[] spawnTypes;
	private int[] pathA = null;
	private int[] pathB = null;
	private int[] pathC = null;
	private short[] actionQueue = new short[4];
	private boolean attacking = false;
	private static boolean groupAlerted;
	private boolean facing = false;
	private Character companion = null;
	private Character fallbackTarget = null;
	private int[] cachedPath = null;
	private int[] buffs = null;
	private static Character commander;
	private int lastDir = -1;
	public int[] aimTarget = null;
	private static boolean spawnLocked;
	private boolean retreating = false;
	private static int bestPriority;
	private static int turnCounter;
	private static Character activeInstance;
	private static int[] goalPath;
	private static int aggression2;
	private static int[][] unitTable;
	private static int unitCount;
	private static int[] frameCounts;
	private static int bossSpeed;
	private static int laneCenter;
	private static int bossStep;
	private static int goodThreshold;
	private static int fullThreshold;
	static int difficulty;
	private static int morale;
	private static int cooldown2;
	static int attitude;
	static int bossTimer;
	static int bossPhase;
	private static int gameClock;
	static boolean clockRunning;
	private static boolean countdownActive;
	private static int countdownStart;
	private static int countdownLeft;
	private static int recoverDelay;
	private static int recoverTimer;
	static boolean introShown;
	private Actor[] neighbors;

	// Paints the tiles under the actor's bounds (or restores the saved tile) and marks the edge tiles
	public final void updateFootprint(boolean restore) {
		int[] bounds;
		// Converts the fixed-point bound while keeping its sign, then >>4 gives the 16-pixel tile
		// index, so pixel 40 is tile 2.
		int left = ((bounds = this.canAct)[0] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[0])) >> 4;
		int top = (bounds[1] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[1])) >> 4;
		int right = (bounds[2] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[2])) >> 4;
		int bottom = (bounds[3] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[3])) >> 4;
		// Clamped to layer 2 so the painting loops stay on the map.
		if(left < 0) {
			left = 0;
		}
		if(top < 0) {
			top = 0;
		}
		if(right >= Animator.layerWidth(2)) {
			right = Animator.layerWidth(2) - 1;
		}
		if(bottom >= Animator.layerHeight(2)) {
			bottom = Animator.layerHeight(2) - 1;
		}
		// Read before any overwrite, so a restore paints back the tile that the previous placement
		// saved.
		int savedTile = data[5];
		if(!restore) {
			// Samples the tile at the footprint's centre so that the restore has something to put
			// back.
			data[5] = GameScreen.tileAt(left + right >> 1, top + bottom >> 1);
		}
		int orientation = data[3];
		int col = 0;
		int row = 0;
		for(int tileY = top; tileY <= bottom; tileY++) {
			for(int tileX = left; tileX <= right; tileX++) {
				// When placing, tiles with flag 17 are left untouched; a restore rewrites every
				// tile. The collision cell becomes 0 when placing and 1 when restoring.
				if(restore || !GameScreen.hasTileFlag(tileX, tileY, 17)) {
					col = tileX;
					row = tileY;
					Animator.setTile(2, col << 4, row << 4, restore?savedTile:49, -1);
					GameScreen.setCell(GameScreen.collisionMap, row * GameScreen.mapWidth + col, restore?1:0);
				}
			}
		}
		// Edge tiles keep their id with 0x40 ORed in. Orientation 1 marks the rows and any other
		// value marks the columns.
		if(orientation == 1) {
			// rows just above and below the footprint
			for(int side = 0; side < 2; side++) {
				for(int tileX = left; tileX <= right; tileX++) {
					if(side == 0) {
						row = top - 1;
					} else if(side == 1) {
						row = bottom + 1;
					}
					if(restore || !GameScreen.hasTileFlag(tileX, row, 17)) {
						Animator.setTile(2, tileX << 4, row << 4, restore?savedTile:GameScreen.tileAt(tileX, row) | 0x40, -1);
					}
				}
			}
		} else {
			// columns just left and right of the footprint
			for(int tileY = top; tileY <= bottom; tileY++) {
				for(int side = 0; side < 2; side++) {
					if(side == 0) {
						col = left - 1;
					} else if(side == 1) {
						col = right + 1;
					}
					if(restore || !GameScreen.hasTileFlag(col, tileY, 17)) {
						Animator.setTile(2, col << 4, tileY << 4, restore?savedTile:GameScreen.tileAt(col, tileY) | 0x40, -1);
					}
				}
			}
		}
	}

	private int totalFrameTime(int animation) {
		Animation set = Actor.animations[super.spriteId];
		int total = 0;
		int frames = set.frameCount(animation);
		for(int i = 0; i < frames; i++) {
			total += set.frameDuration(animation, i);
		}
		return total;
	}

	// Section: AI movement and steering
	private void updateTurn() {
		int[] tmp = GameScreen.currentTarget();
		// Either moves one segment toward the current target while facing it, or snaps to
		// aimTarget and finishes. Finishing clears flag bit 0x20000000 and releases one slot of
		// GameScreen.activeCount, which never drops below 0.
		if(findSegment(buffs, 768, cachedPath, tmp) != 1 && (buffs != null || lastDir != 0)) {
			super.extra = (byte)GameScreen.directionOf(GameScreen.vectorBetween(new int[] {tmp[0], tmp[1]}, new int[] {super.x, super.y}));
			this.setAnimation(5, -1, false);
			setPosition(tmp[0], tmp[1]);
		} else {
			setPosition(aimTarget[0], aimTarget[1]);
			clearAccumulators();
			this.setAnimation(0, -1, false);
			super.flags &= 0xdfffffff;
			if(GameScreen.activeCount > 0) {
				GameScreen.activeCount--;
			}
			if(GameScreen.activeCount <= 0) {
				GameScreen.active = false;
				GameScreen.activeCount = 0;
			}
		}
	}

    // Section: Combat logic

	private void applyAttack(Character target, int attackMode) {
        if(super.type == 5) {
         if(this.gridCells == null) {
            return;
         }
      } else if(this.pathA == null) {
         return;
      }

      int[] currentCell = super.type == 5?this.gridCells:this.pathA;
		int[] stats = rowTable[currentCell[0]];
        int attackPower = stats[2];
        int hitChance = stats[8];

        switch(attackMode) {
        case 0:
           // Mode 0 doubles the power (150 becomes 300) and then falls through into the same path
           // as every other mode.
           attackPower = attackPower * 200 / 100;
        default:
        	setPriorityTarget(this);
        	// Cells 0, 5 and 6 register the attacker as a priority target but make no attack.
        	switch(currentCell[0]) {
        	case 0:
        	case 5:
        	case 6:
        		return;
        	default:
        		// The target is aimed 5 fixed-point units above its y; if the line is blocked, the
        		// impact is shown at the blocking point, converted back to fixed point.
        		if(!GameScreen.traceLine((super.x < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.x)),
        				(super.y < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.y)),
        				(target.x < 0?-1:1) * AudioEngine.fromFixed(Math.abs(target.x)),
        				(target.y - 5 < 0?-1:1) * AudioEngine.fromFixed(Math.abs(target.y - 5)), tmpPoint)) {
        			tmpPoint[0] = (tmpPoint[0] < 0?-1:1) * AudioEngine.toFixed(Math.abs(tmpPoint[0]));
        			tmpPoint[1] = (tmpPoint[1] < 0?-1:1) * AudioEngine.toFixed(Math.abs(tmpPoint[1]));
       		        showImpact(this, target, tmpPoint[0], tmpPoint[1], 3);
        		} else {
        	         if(target != null && target.type == 5 && this.isBehindTarget(target) && target.fallbackTarget != null) {
        	            target = target.fallbackTarget;
            	        GameScreen.recordEvent(1, 1);
        	         }

        	         // Worked example: base chance 80, moving target gives 40, a max speed of 50
        	         // gives 20, and a companion gives 24. A roll of 24 or more misses.
        	         if(target != null && (target.velX != 0 || target.velY != 0)) {
        	            hitChance = hitChance * 50 / 100;
        	         }

        	         if(target != null) {
        	            hitChance = hitChance * target.getMaxSpeed() / 100;
        	         }

        	         if(this.companion != null) {
        	            hitChance = hitChance * 120 / 100;
        	         }

        	         if(AudioEngine.random(0, 100) >= hitChance) {
        		         showImpact(this, target, target.x, target.y, 5);
        	         } else {
        	            if(target.type == 23 && target == GameScreen.bossSprite && this.type == 6) {
        		            attackPower /= 5;
        	            }

        	            target.handleHit(this, attackPower, 1);
        	            if(target.type == 5) {
        		            showImpact(this, target, target.x, target.y, 2);
        	            } else {
        		            showImpact(this, target, target.x, target.y, -1);
        	            }
        	         }
        		}

        	      // Type 6 plays sound 20 whether or not the line of sight was blocked.
        	      switch(super.type) {
        	      case 6:
        		            GameScreen.playSound(20);
        	      default:
        	      }
        	}
        }
   }

	private void steer(int speed) {
		int[] from = new int[]{super.x, super.y};
		int[] to = new int[]{commander.x, commander.y};
		if(commander.type == 40) {
			to[0] = super.x + this.velX;
			to[1] = super.y + this.velY;
		}

		int[] dir;
		// A commander of type 40 keeps the current heading, so only the speed is rescaled.
		GameScreen.normalize(dir = GameScreen.vectorBetween(from, to));
		GameScreen.scale(speed, dir);
		this.velX = dir[0];
		this.velY = dir[1];
	}

	private void stepMovement() {
		// Slow movement (both components under 4) or data[20] at 1 or more clears the accumulators
		// before the move.
		if(Math.abs(this.velX) < 4 && Math.abs(this.velY) < 4 || data[20] >= 1) {
			clearAccumulators();
		}

		if(isWalkable((super.x + this.velX < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.x + this.velX)) >> 4,
				(super.y + this.velY < 0?-1:1) * AudioEngine.fromFixed(Math.abs(super.y + this.velY)) >> 4)) {
			setX(super.x + this.velX);
			setY(super.y + this.velY);
		}

		// Halving damps speed each step, 40 to 20, 10, 5, 2, 1, 0. Both axes move together or not
		// at all: a blocked destination stops x and y alike.
		this.velX /= 2;
		this.velY /= 2;
	}

	public static void selectColumn(int index) {
		// Only columns 0 and 1 are valid; any other index leaves frameCounts unchanged.
		if(index >= 0 && index <= 1) {
			for(int i = 0; i < unitCount; i++) {
				frameCounts[i] = unitTable[i][index];
			}
		}

	}

	public static int getUnitId(int index) {
		return index >= 0 && index <= unitCount - 1?frameCounts[index]:-1;
	}

	private static void setPriorityTarget(Character target) {
	      // Lower is better: type -4 is 0, type 5 is 1, types 18, 22 and 6 are 2, and all others
	      // are 3. An equal priority also replaces, so the latest caller wins a tie.
	      int priority = target.type == -4?0:(target.type == 5?1:(target.type != 18 && target.type != 22 && target.type != 6?3:2));
	      if(activeInstance == null || bestPriority >= priority) {
	         activeInstance = target;
	         bestPriority = priority;
	         aggression2 = turnCounter;
	         if(goalPath == null) {
	            goalPath = new int[2];
	         }

	         GameScreen.copyPoint(goalPath, new int[]{activeInstance.x, activeInstance.y});
	      }
	   }

	public static void startClock() {
		if(clockRunning) {
			return;
		} else if(GameScreen.difficulty != 0) {
			int level = GameScreen.difficulty;
		}

		// 70000 ms is shown as 01:10.000.
		gameClock = 70000;
		clockRunning = true;
	}

	public static boolean hasUnitId(int id) {
		for(int i = 0; i < unitCount; i++) {
			// Checks column 1 only, whichever column is currently selected.
			if(id == unitTable[i][1]) {
				return true;
			}
		}
		return false;
	}

	public static String padNumber(int value, int width) {
		String text = "" + value;
		int padding = width - text.length();

		for(int i = 0; i < padding; i++) {
			text = "0" + text;
		}

		return text;
	}

	private boolean isFightingState() {
		return getState() >= getUnitId(11) && getState() <= getUnitId(13) || getState() == getUnitId(4) || getState() == getUnitId(5) || getState() == getUnitId(3) || getState() == getUnitId(15) || getState() == getUnitId(17) || getState() == getUnitId(18) || getState() == getUnitId(16) || getState() == getUnitId(6);
	}

	public static void drawClock() {
		int millis;
		int seconds;
		if(clockRunning) {
			millis = gameClock % 1000;
			seconds = gameClock / 1000 % 60;
			int minutes = gameClock / 1000 / 60;
			String text = padNumber(minutes, 2) + ":" + padNumber(seconds, 2) + "." + padNumber(millis, 3);
			boolean visible = true;
			// blink during the last ten seconds
			if(minutes == 0 && seconds <= 10) {
				// Visible on 6 of every 10 frames once under 11 seconds remain.
				visible = AudioEngine.frameCount % 10 > 3;
			}

			if(visible) {
				GameScreen.drawText(0, 0, text, 270, 2, 20);
			}
		}

	}

	public static void updateCountdown() {
		if(clockRunning || !countdownActive) {
			return;
		} else {
			// The post-decrement compares the old value, so a countdown starting at N finishes on
			// the (N+2)th call, when the old value is -1; the banner is still drawn on that call.
			if(countdownLeft-- < 0) {
				countdownActive = false;
				countdownLeft = countdownStart;
				GameScreen.startLevelIntro();
			}

			GameScreen.fillRect(AudioEngine.graphics, 0, 105, 400, 30, 0, -1811939328);
			GameScreen.introText = GameScreen.getText(123);
			GameScreen.drawText(0, 0, GameScreen.introText, 200, 120, 3);
		}
	}

	static void useHealPotion() {
		GameScreen.bossSprite.playAnimation(getUnitId(6), 1, true);
		// Lowers the boss's range by an eighth of its maxHp, for example 1000 becomes 875. The
		// animation and effect play even if the cooldown blocks the change.
		applyDamage(GameScreen.bossSprite.maxHp / 8);
		GameScreen.playEffect(28);
	}

	private static void applyDamage(int damage) {
		if(GameScreen.bossSprite == null) {
			return;
		} else {
			// A change applies only when cooldown2 is at or below 0, and each applied change sets
			// it to 6.
			if(cooldown2 <= 0) {
				cooldown2 = 6;
				int scaled = GameScreen.scaleByDifficulty(damage, true);
				GameScreen.bossSprite.range -= scaled;
				GameScreen.bossSprite.actionPending = true;
				ScreenEffects.buildVignette();
			}

		}
	}

	// Section: Morale

	private void updateEnemies() {
		GameScreen.bossSprite.carrier = null;

		for(int i = 0; i < Actor.solidCount; i++) {
			Character target;
			Actor actor;
			if(Actor.isActive(Actor.actors[Actor.solidIds[i]])) {
				// Assumes every active solid actor is a Character; any other actor type throws a
				// ClassCastException here.
				target = (Character)Actor.actors[Actor.solidIds[i]];
				if(target.type == 6 && target.mode != 7) {
					target.setMode(16);
					if(AudioEngine.random(0, 100) > 50) {
						target.place(158, -1);
					} else {
						target.place(159, -1);
					}
				} else if(target.type == 18 && target.mode != 7) {
					int speed = bossSpeed;
					// Types 18 and 42 get a vertical speed of bossSpeed toward this actor's screen
					// row.
					target.velY = target.screenY < super.screenY?-speed:speed;
				} else if(target.type == 42 && target.mode != 5) {
					int speed = bossSpeed;
					target.velY = target.screenY < super.screenY?-speed:speed;
					target.setAnimation(5, -1, false);
				} else if(target.type == 16) {
					target.dead = true;
				}
			} else if((actor = Actor.actors[Actor.solidIds[i]]) != null && actor.type == -8) {
				actor.place(5, 1);
			}
		}

	}

	/**
	 * With a boss maxHp of 1000, type 6 regains 100 and the others regain 50, capped at this
	 * actor's own maxHp.
	 */
	private void healSelf(int type) {
		if(type == 18) {
			this.place(getUnitId(15), 1);
			super.range += GameScreen.bossSprite.maxHp / 20;
		} else if(type == 6) {
			this.place(getUnitId(17), 1);
			super.range += GameScreen.bossSprite.maxHp / 10;
		} else {
			this.place(getUnitId(18), 1);
			super.range += GameScreen.bossSprite.maxHp / 20;
		}

		if(super.range > this.maxHp) {
			super.range = this.maxHp;
		}

	}

	private void adjustMorale(int delta) {
		// Does nothing in state 14, or while a fighting animation is still playing.
		if(getState() == getUnitId(14)) {
			return;
		} else if(isFightingState() && !animationFinished()) {
			return;
		} else {
			if(delta > 0) {
				if(morale <= laneCenter) {
					this.place(getUnitId(2), -1);
				} else {
					this.place(getUnitId(8), -1);
				}
			} else if(delta < 0) {
				if(morale >= laneCenter) {
					this.place(getUnitId(2), -1);
				} else {
					this.place(getUnitId(1), -1);
				}
			} else if(difficulty == 0) {
				this.place(getUnitId(8), -1);
			} else if(difficulty == 1) {
				this.place(getUnitId(2), -1);
			} else {
				this.place(getUnitId(1), -1);
			}
		}
	}

	private void changeMorale(int delta) {
		if(getState() == getUnitId(5)) {
			return;
		}

		// Morale is clamped to [bossSpeed, bossStep]. The lowest band, up to goodThreshold, sets
		// difficulty 2, and the band above fullThreshold sets 0.
		morale += delta;
		if(morale <= bossSpeed) {
			morale = bossSpeed;
		} else if(morale >= bossStep) {
			morale = bossStep;
		}

		if(morale >= bossSpeed && morale <= goodThreshold) {
			difficulty = 2;
		} else if(morale > goodThreshold && morale <= fullThreshold) {
			difficulty = 1;
		} else {
			difficulty = 0;
		}

		// Runs after difficulty is updated, so a zero delta picks its state from the new band.
		adjustMorale(delta);

		// Attitude moves by 2 whatever the size of delta, and a zero delta counts as +2.
		attitude += delta < 0?-2:2;
		if(attitude <= -20) {
			attitude = -20;
		} else if(attitude >= 100) {
			attitude = 100;
		}

	}

	private boolean sameBounds(Character other) {
		if(other == null) {
			return false;
		} else {
			// An overlap test, not an equality test.
			return AudioEngine.intersects(this.canAct, other.canAct);
		}
	}

	private boolean canControl() {
		if(!GameScreen.isKeyDown(4) && !Input.isPressed(Layout.actionKey)) {
			return false;
		} else if(leaderIndex <= -1) {
			return false;
		} else {
			return Actor.actors[leaderIndex] == this;
		}
	}

	// Steps from the given tile until a walkable one is found; returns 268435455 if none within 5 steps or off the map
	private static int countFreeTiles(int tileX, int tileY, int stepX, int stepY) {
		int steps = 0;

		// Stops when it finds a walkable tile, leaves the map or passes 5 steps. A result of 0
		// means the start tile was already walkable.
		while(!isWalkable(tileX, tileY) && tileX >= 0 && tileX < Animator.layerWidth(2) && tileY >= 0 && tileY < Animator.layerHeight(2) && steps <= 5) {
			++steps;
			tileX += stepX;
			tileY += stepY;
		}

		if(tileX >= 0 && tileX < Animator.layerWidth(2) && tileY >= 0 && tileY < Animator.layerHeight(2) && steps <= 5) {
			return steps;
		}
		return 268435455;
	}

	// Section: Path

	private int chooseStepDirection(int[] bounds, boolean horizontal, int direction) {
		int startX = (bounds[0] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[0])) >> 4;
		int startY = (bounds[1] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[1])) >> 4;
		int endX = (bounds[2] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[2])) >> 4;
		int endY = (bounds[3] < 0?-1:1) * AudioEngine.fromFixed(Math.abs(bounds[3])) >> 4;
		int left = startX;
		int top = startY;
		int right = endX;
		int bottom = endY;
		int leftRun = 268435455;
		int rightRun = 268435455;
		int upRun = 268435455;
		int downRun = 268435455;
		int result;
		if(horizontal) {
			if(direction < 0) {
				top = startY - 1;
				leftRun = countFreeTiles(left, top, -1, 0);
				rightRun = countFreeTiles(right, top, 1, 0);
			} else if(direction > 0) {
				bottom = endY + 1;
				leftRun = countFreeTiles(left, bottom, -1, 0);
				rightRun = countFreeTiles(right, bottom, 1, 0);
			}

			// The side whose free run is shorter wins: -1 is left and 1 is right. Equal finite,
			// nonzero runs are split at random. Runs that are both 0 or both absent, or a
			// direction of 0, give 0.
			if(leftRun < rightRun) {
				result = -1;
			} else if(leftRun > rightRun) {
				result = 1;
			} else if(leftRun != 268435455 && leftRun != 0) {
				if(AudioEngine.random(0, 100) < 50) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				result = 0;
			}

			// The chosen side is vetoed unless both tiles beside the footprint are walkable and
			// have the same tile id as the footprint's edge tiles.
			if(result < 0 && (!isWalkable(startX - 1, startY) || !isWalkable(startX - 1, endY) || GameScreen.tileAt(startX, startY) != GameScreen.tileAt(startX - 1, startY) || GameScreen.tileAt(startX, endY) != GameScreen.tileAt(startX - 1, endY)) || result > 0 && (!isWalkable(endX + 1, startY) || !isWalkable(endX + 1, endY) || GameScreen.tileAt(endX, startY) != GameScreen.tileAt(endX + 1, startY) || GameScreen.tileAt(endX, endY) != GameScreen.tileAt(endX + 1, endY))) {
				result = 0;
			}
		} else {
			if(direction < 0) {
				left = startX - 1;
				upRun = countFreeTiles(left, top, 0, -1);
				downRun = countFreeTiles(left, bottom, 0, 1);
			} else if(direction > 0) {
				right = endX + 1;
				upRun = countFreeTiles(right, top, 0, -1);
				downRun = countFreeTiles(right, bottom, 0, 1);
			}

			// -1 is up and 1 is down, decided the same way as the horizontal case.
			if(upRun < downRun) {
				result = -1;
			} else if(upRun > downRun) {
				result = 1;
			} else if(upRun != 268435455 && upRun != 0) {
				if(AudioEngine.random(0, 100) < 50) {
					result = 1;
				} else {
					result = -1;
				}
			} else {
				result = 0;
			}

			if(result < 0 && (!isWalkable(startX, startY - 1) || !isWalkable(endX, startY - 1) || GameScreen.tileAt(startX, startY) != GameScreen.tileAt(startX, startY - 1) || GameScreen.tileAt(endX, startY) != GameScreen.tileAt(endX, startY - 1)) || result > 0 && (!isWalkable(startX, endY + 1) || !isWalkable(endX, endY + 1) || GameScreen.tileAt(startX, endY) != GameScreen.tileAt(startX, endY + 1) || GameScreen.tileAt(endX, endY) != GameScreen.tileAt(endX, endY + 1))) {
				result = 0;
			}
		}

		return result;
	}

	final void respawn(int posX, int posY) {
		setPosition(posX, posY);
		if(GameScreen.difficulty == 0) {
			// range is used as hit points here, set by the game difficulty.
			super.range = 800;
		} else if(GameScreen.difficulty == 1) {
			super.range = 1000;
		} else {
			super.range = 1200;
		}
		// recoverTimer is static, so a respawn resets it for every Character.
		recoverTimer = recoverDelay;
		startAction(3);
	}
}
