final class Character extends Actor {
	private static Character cachedKart;

	static boolean hideCursor = false;
	private static boolean paused3;
	private int flags2;
	public static boolean alarmed = false;
	public static boolean paused = false;
	private int velX;
	private int velY;
	private int attackDelay2;
	private int fleeDelay;
	int speed;
	int maxHp;
	private int mode2;
		public static final int[] directionDeltas;
		private static byte[] tileData;
		private int aimLock = -1;
		private static byte[] frameData;
		private static int[][] rowTable;
		private static int baseSpeed;
		private static int remainingTime;
		private static int altRemainingTime;
		private static int[] levelCounts;
		public static boolean dirty;
		static Character leader;
		public static boolean paused2;
		public static boolean autoPilot;
		static int[][][] animFrames;
		static boolean[][] cellFlags;
		static boolean[] cellReady;
		public int[] gridCells;
		public int[] colBuf;
		Character partner;
		static Character decoy;
		private static int[][] backupCells;
		private static int[] cooldowns;
		private static int moveDirection;
		private static int moveStreak;
		static int enemyLimit;
		private static int activeEnemies;
		private static int deaths;
		private static int lastQueued;
		private static Animator audio;
		private static int targetIndex;
		static boolean exitRequested;
		private static int[] gridData;
		private static int[] ammoTable;
		private static int[] scratch;
		private int[] pathA = null;
	private int[] attributes = null;
	private int[] pathB = null;
	private boolean active;
	private boolean attacking = false;
	private int dropDelay = 0;
	private static boolean debugMode;
	private boolean facing = false;
	private Character fallbackTarget = null;
	private int[] buffs = null;
	private boolean ambushing = false;
		static byte[] blockMap;
		static int delayTimer;
		static String displayText;
		private static int[] frameCounts;
		private static boolean stageFlag;
		private static boolean sessionFlag;
		static int counter2;
		private static Character[] ghostList;
	
	private void chooseTarget() {
		targetIndex = -1;
		Character candidate = null;
		for (int index = 0; index < Actor.visibleCount; index++) {
			if (Actor.isActive(Actor.actors[Actor.setup[index]])) {
				candidate = (Character) Actor.actors[Actor.setup[index]];
				if (((Actor) candidate).type == 4 && (candidate.stateVars[1] == 9 || candidate.stateVars[1] == 2)
						|| ((Actor) candidate).type == 21 && candidate.stateVars[3] == 0) {
					if (Game.isInside(super.x, super.y, candidate.canAct)) {
						targetIndex = Actor.setup[index];
						if (((Actor) candidate).type == 21 || ((Actor) candidate).type == 4 && candidate.stateVars[1] == 2) {
							// paused always ends false here, whatever it was before.
							paused = true;
							exitRequested = true;
							paused = false;
						}
						break;
					}
				}
				// candidate is cleared after every actor that is not chosen, so after the loop it
				// is non-null only when the loop broke on a match.
				candidate = null;
			}
		}
		if (Game.screenId == 0) {
			Character candidate1 = candidate;
			if (candidate != null && ((Actor) candidate1).type == 4 && candidate1.stateVars[1] == 9) {
				if (candidate1.stateVars[8] > 0) {
					Game.playerSprite.interact(candidate1, candidate1.stateVars[8], 11);
				} else {
					Game.playerSprite.interact(candidate1, 100, 11);
				}
				// The target is consumed by the interaction and is not kept for later commands.
				targetIndex = -1;
			}
		}
	}
	
	private boolean isMovingState() {
		if (super.mode == 132 || super.mode == 138 || super.mode == 130) {
			return true;
		}
		return false;
	}
	
	private void handleCommand() {
		// Returning here skips the reset at the end, so the command stays pending until
		// stateVars[8] changes or dirty is cleared.
		if (dirty && stateVars[8] == 0)
			return;
		switch (stateVars[6]) {
		case 2:
			// stateVars[9] counts repeated requests for the direction already held.
			if (super.extra == stateVars[7]) {
				stateVars[9]++;
			}
			// The 133/134 states are not interrupted by a direction command.
			if (super.mode == 133 || super.mode == 134)
				break;
			super.extra = stateVars[7];
			super.mode = 129;
			moveBy(5, -1, false);
			break;
			
		case 10:
			setNextState(147);
			break;
			
		case 9: {
			int y = 1;
			int x = 62;
			Character self = this;
			moveBy(x, y, false);
			setNextState(147);
			break;
			}
			
		case 3:
			stateVars[11] = 0;
			clearAccumulators();
			if (partner != null) {
				stateVars[16] = super.extra = pathDistance(((Actor) partner).x, ((Actor) partner).y,
						true);
			}
			if (autoPilot) {
				if (super.mode != 152)
					setNextState(152);
			} else {
				int cell;
				if (rowTable[cell = gridCells[0]][0] == 1) {
					setNextState(139);
				} else {
					if (rowTable[cell = gridCells[0]][0] == 0) {
						if (isStopped(gridCells)) {
							findFreeDirection();
							delayTimer = 1500;
							displayText = Game.getText(133);
						} else if (isDead(gridCells)) {
							updateStats(gridCells);
						} else if (super.mode != 130) {
							if (isReady(gridCells))
								setNextState(130);
						}
					}
				}
			}
			break;
			
		case 4:
			// This is an assignment: it toggles autoPilot and then branches on the new value.
			if (autoPilot = !autoPilot) {
				paused2 = true;
				decoy.place(24, -1);
				if (partner == null) {
					steerToward(70);
					break;
				}
				decoy.moveTo(((Actor) partner).x, ((Actor) partner).y);
				break;
			}
			paused2 = false;
			Game.turnCounter = 2;
			Game.focusSprite = Game.playerSprite;
			break;
			
		case 8:
			super.extra = stateVars[7];
			super.mode = 145;
			setPosAndFrame(84, 1);
			break;
		case 22:
			super.extra = stateVars[7];
			super.mode = 145;
			setPosAndFrame(10, 1);
			break;
		case 19:
			((Character) Actor.actors[targetIndex]).performAction();
			break;
					
		case 11:
				setNextState(148);
			break;
				
			default:
				break;
		}
		// Every command runs once; clearing it here stops it repeating next update.
		stateVars[6] = 0;
	}
	
	final void decideNextState() {
		int one = 1;
		Character self = this;
		stateVars[9] = 0;
		self.clearAccumulators();
		if (self.checkPathDone()) {
			self.setNextState(133);
		} else {
			self.clearTarget();
		}
		self.stateVars[6] = 0;
	}
	
	private void clearTarget() {
		clearMoveFlags();
		super.mode = 128;
		if (super.range > 0) {
			int y = -1;
			int x = 0;
			Character self = this;
			moveBy(x, y, false);
		}
		velX = 0;
		velY = 0;
		speed = baseSpeed;
	}
	
	final int[] getCellInfo(int index) {
		return animFrames[stateVars[34]][index];
	}
	
	public final void startLevel() {
		super.range = maxHp;
		super.extra = 0;
		super.flags &= ~1;
		// dirty must be set before setNextState(240) below, so that the level branch of
		// setNextState handles that state.
		dead = true;
		Game.focusSprite = leader;
		moveDirection = 0;
		moveStreak = 0;
		dirty = true;
		moveTo(((Actor) leader).x, ((Actor) leader).y);
		Actor ld = this;
		speed = 0;
		ld.extra = 0;
		ld.stateVars[5] = 0;
		ld.stateVars[6] = 0;
		ld.stateVars[7] = 0;
		ld.stateVars[8] = -1;
		ld.stateVars[9] = 0;
		// The live enemy count and the limit both start from the leader's stateVars[2].
		activeEnemies = enemyLimit = leader.stateVars[2];
		deaths = 0;
		lastQueued = -1;
		setNextState(240);
	}
	
	private boolean steerToward(int delta) {
		int dxRaw = getTrigValue(0, super.extra, false);
		int dyRaw = getTrigValue(0, super.extra, true);
		decoy.moveTo(offsetX(super.x + (((dxRaw < 0) ? -1 : 1) * Util.toFixed(Math.abs(dxRaw))),
				super.extra, (((delta < 0) ? -1 : 1) * Util.toFixed(Math.abs(delta)))),
				offsetXReverse(super.y + (((dyRaw < 0) ? -1 : 1) * Util.toFixed(Math.abs(dyRaw))),
						super.extra, (((delta < 0) ? -1 : 1) * Util.toFixed(Math.abs(delta)))));
		// When traceLine returns false, the decoy is moved to the point left in Actor.tmpPoint and
		// the method reports true.
		if (!Game.traceLine(((super.x < 0) ? -1 : 1) * Util.fromFixed(Math.abs(super.x)),
				((super.y < 0) ? -1 : 1) * Util.fromFixed(Math.abs(super.y)),
				((((Actor) decoy).x < 0) ? -1 : 1) * Util.fromFixed(Math.abs(((Actor) decoy).x)),
				((((Actor) decoy).y < 0) ? -1 : 1) * Util.fromFixed(Math.abs(((Actor) decoy).y)), Actor.tmpPoint)) {
			decoy.moveTo(
					(((Actor.tmpPoint[0] < 0) ? -1 : 1) * Util.toFixed(Math.abs(Actor.tmpPoint[0]))),
					(((Actor.tmpPoint[1] < 0) ? -1 : 1) * Util.toFixed(Math.abs(Actor.tmpPoint[1]))));
			return true;
		}
		return false;
	}
	
	private boolean checkPathDone() {
		// The sign is taken off before the fixed-point conversion and put back after it. The >> 4
		// then floors to 16-pixel tiles, so pixel -5 lands in tile -1.
		int tileX = (((super.x < 0) ? -1 : 1) * Util.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1) * Util.fromFixed(Math.abs(super.y)) >> 4);
		stateVars[18] = -1;
		// neighbouring tiles as { x, y, facing }
		int[][] neighbours = new int[][] {
				{ tileX - 1, tileY, 6 }, { tileX, tileY - 1, 0 },
				{ tileX, tileY + 1, 4 }, { tileX + 1, tileY, 2 } };
		if (Game.isTileBlocked(tileX, tileY, 64))
			for (int index = 0; index < neighbours.length; index++) {
				Character found;
				// The neighbours are tried left, up, down, right, and the first match wins. The
				// facing codes 6, 0, 4, 2 match the direction values decoded in tryStartMove.
				if (Game.hasFlag(neighbours[index][0], neighbours[index][1], 131072)
						&& (found = findActorAt(neighbours[index][0], neighbours[index][1])) != null) {
					fallbackTarget = found;
					stateVars[18] = neighbours[index][2];
					break;
				}
			}
		// stateVars[19] latches at 1. It stays set until clearMoveFlags or the 133/134 state
		// clears it, so later calls return true even with no neighbour found.
		if (stateVars[18] != -1)
			stateVars[19] = 1;
		if (stateVars[19] == 1)
			return true;
		return false;
	}
	
	private boolean tryStartMove() {
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = stateVars[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.y)) >> 4);
		int distance;
		if (Game.isTileBlocked(tileX, tileY, 64)
				&& Game.hasBit(super.extra, 220L)) {
			boolean found = false;
			distance = 0;
			int checkX = tileX + stepX;
			int checkY = tileY + stepY;
			if (Game.isTileBlocked(checkX, checkY, 32)) {
				if (!canTrigger(this, findActorAt(checkX, checkY)))
					return false;
				int step = 1;
				// Probes up to three tiles past the blocked neighbour. Step 1 already looks two
				// tiles away, so distance is step + 1, at most 4.
				while (step < 4) {
					if (!Game.isTileBlocked(checkX += stepX,
							checkY += stepY, 32)
							&& isWalkableTile(
									Game.getTileType(checkX, checkY))) {
						found = true;
						distance = step + 1;
						break;
					}
					step++;
				}
			}
			if (found) {
				int shiftX = stepX * distance << 4;
				int shiftY = stepY * distance << 4;
				// snap the destination to the centre of its tile
				stateVars[36] = (((super.x < 0) ? (-1) : 1)
						* Util.fromFixed(Math.abs(super.x)) + shiftX >> 4 << 4) + 8;
				// Example: pixel x 37, stepX 1, distance 2 gives 37 + 32 = 69, which floors to 64,
				// and the centre is 72 before converting back to fixed point.
				stateVars[36] = ((stateVars[36] < 0) ? (-1) : 1)
						* Util.toFixed(Math.abs(stateVars[36]));
				stateVars[37] = (((super.y < 0) ? (-1) : 1)
						* Util.fromFixed(Math.abs(super.y)) + shiftY >> 4 << 4) + 8;
				stateVars[37] = ((stateVars[37] < 0) ? (-1) : 1)
						* Util.toFixed(Math.abs(stateVars[37]));
				int frames = sumLevelValues(dir == 0 ? 90 : 91);
				// Integer division truncates, so the actor can stop short of the centre by up to
				// frames - 1 units per axis.
				velX = (stateVars[36] - super.x) / frames;
				velY = (stateVars[37] - super.y) / frames;
			}
			return found;
		}
		return false;
	}
	
	private boolean refreshState(boolean useLong) {
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = stateVars[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.y)) >> 4);
		boolean found = false;
		int distance = 0;
		int maxSteps = useLong ? 0 : 3;
		int checkX = tileX + stepX;
		int checkY = tileY + stepY;
		int tile;
		if (isWalkableTile(tile = Game.getTileType(checkX, checkY))
				&& !Game.typeHasFlag(tile, 64)) {
			// The first tile must be walkable and must not have flag 64. Each tile after it must
			// stay walkable, and any unwalkable tile cancels a match found earlier.
			for (int step = 1; step < maxSteps; step++) {
				checkX += stepX;
				checkY += stepY;
				if (!isWalkableTile(tile = Game.getTileType(checkX, checkY))) {
					found = false;
					break;
				}
				// A later flagged tile overwrites distance, so the farthest flagged tile in range
				// wins.
				if (Game.typeHasFlag(tile, 64)) {
					found = true;
					distance = step + 1;
				}
			}
		}
		if (found) {
			int shiftX = stepX * distance << 4;
			int shiftY = stepY * distance << 4;
			stateVars[36] = (((super.x < 0) ? (-1) : 1)
					* Util.fromFixed(Math.abs(super.x)) + shiftX >> 4 << 4) + 8;
			stateVars[36] = ((stateVars[36] < 0) ? (-1) : 1)
					* Util.toFixed(Math.abs(stateVars[36]));
			stateVars[37] = (((super.y < 0) ? (-1) : 1)
					* Util.fromFixed(Math.abs(super.y)) + shiftY >> 4 << 4) + 8;
			stateVars[37] = (((stateVars[37] < 0) ? (-1) : 1)
					* Util.toFixed(Math.abs(stateVars[37])));
			int frames = adjustForFacing(useLong ? 10 : 84);
			frames = sumLevelValues(frames);
			// The long variant always uses 3 frames, whatever the level tables give.
			if (useLong)
				frames = 3;
			velX = (stateVars[36] - super.x) / frames;
			velY = (stateVars[37] - super.y) / frames;
		}
		return found;
	}
	
	private void setNextState(int state) {
		setStatus(state);
		if (dirty) {
			int requested = state;
			Character self = this;
			// The level switch is skipped only for state 258 requested while in mode 259 with
			// range at or below zero.
			if (super.mode != 259 || ((Actor) self).range > 0
					|| requested != 258) {
				switch (((Actor) self).mode) {
				case 241: {
					int code = 8;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 242: {
					int code = 11;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 245: {
					int code = 10;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 257:
					Game.playSound(15);
					enemyLimit = 0;
					leader.place(17, -1);
					break;
				case 260:
					Game.setTrack(0);
					Game.setMode(1, false);
					Game.startEffect(5, 10);
					leader.place(34, 1);
					Game.turnCounter = 8;
					paused2 = false;
					break;
				case 246: {
					int code = 13;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 243: {
					int code = 9;
					int flag = -1;
					leader.place(code, flag);
					break;
				}
				case 244: {
					int code = 12;
					int flag = -1;
					leader.place(code, flag);
					break;
				}
				case 254: {
					int code = 18;
					int flag = 1;
					leader.place(code, flag);
					break;
				}
				case 253: {
					Game.playSound(15);
					cachedKart = null;
					self.updateVelocity();
					self.moveBy(18, 1, false);
					break;
				}
				case 240:
					leader.place(0, -1);
					moveDirection = 0;
					moveStreak = 0;
					break;
				case 256:
				case 255:
					break;
				case 258: {
					Game.refreshNeeded = true;
					Game.resetState();
					Game.playSound(8);
					Game.setMode(1, false);
					Game.startEffect(5, 10);
					leader.place(16, 1);
					int sx = ((Actor) self).x;
					int ty = ((Actor) self).y;
					int flag = 1;
					int py = ty;
					int px = sx;
					Character other = self;
					self.createUnit(px, py, 1, true);
					paused2 = false;
					break;
				}
				default:
					break;
				}
			}
		} else
			switch (super.mode) {
			case 1:
				Game.refreshNeeded = true;
				clearAccumulators();
				super.extra = 0;
				moveBy(52, 1, false);
				Game.setTrack(0);
				Game.setMode(1, false);
				paused2 = false;
				autoPilot = false;
				break;
			case 130: {
				aimLock = -1;
				int id;
				switch (gridCells[0]) {
				case 1:
					id = 27;
					break;
				case 5:
					id = 106;
					break;
				default:
					id = 32;
				}
				int flag = 1;
				int id1 = id;
				Character other = this;
				moveBy(id1, flag, false);
				break;
			}
			case 131: {
				stateVars[32] = 0;
				if (mode2 == 12) {
					Util.pulse(0, 1);
					Util.pulse(100, 300);
					Util.pulse(60, 180);
				} else if (mode2 == 9 || mode2 == 11) {
					steer(1792);
				} else {
					clearAccumulators();
				}
				int id2 = 37;
				if (gridCells != null) {
					switch (gridCells[0]) {
					case 1:
						id2 = 42;
						break;
					case 3:
						id2 = 47;
						break;
					}
				}
				int flag2 = 1;
				int id3 = id2;
				Character other2 = this;
				moveBy(id3, flag2, false);
				Game.playSound(23);
				dropDelay = sumLevelValues(TileMap.a_2());
				break;
			}
			case 133:
			case 134: {
				super.extra = stateVars[18];
				Util.lastTick = Util.currentTick();
				velY = 0;
				velX = 0;
				int xStart = 10;
				if (gridCells != null) {
					switch (gridCells[0]) {
					case 1:
						xStart = 13;
						break;
					case 3:
						xStart = 16;
						break;
					}
				}
				setPosAndFrame(xStart, -1);
				stateVars[19] = 0;
				break;
			}
			case 138:
				super.extra = stateVars[7];
				stateVars[3] = 0;
				stateVars[3] = 0;
				setPosAndFrame(90, 1);
				clearMoveFlags();
				break;
			case 139: {
				aimLock = -1;
				int id4 = 57;
				int flag3 = 1;
				int id5 = id4;
				Character other3 = this;
				moveBy(id5, flag3, false);
				Game.playSound(13);
				break;
			}
			case 147: {
				cachedKart = null;
				moveBy(62, 1, false);
				flags2 |= 1;
				break;
			}
			case 148:
				clearAccumulators();
				break;
			case 152: {
				autoPilot = false;
				paused2 = false;
				Game.autoPilotEnded = true;
				Util.reset();
				aimLock = -1;
				int flag1 = 1;
				int id = 22;
				Character other1 = this;
				moveBy(id, flag1, false);
				break;
			}
			default:
				break;
			}
	}
	
	private boolean planMove(Character target) {
		boolean found = false;
		int stepX = 0;
		int stepY = 0;
		int dir;
		if ((dir = stateVars[7]) == 2)
			stepX = 1;
		else
			stepX = dir == 6 ? -1 : 0;
		if (dir == 0)
			stepY = -1;
		else
			stepY = dir == 4 ? 1 : 0;
		int tileX = (((super.x < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.x)) >> 4);
		int tileY = (((super.y < 0) ? -1 : 1)
				* Util.fromFixed(Math.abs(super.y)) >> 4);
		int currentTile = Game.getTileType(tileX, tileY);
		int landingTile = -1;
		int nextX = tileX + stepX;
		int nextY = tileY + stepY;
		int distance = 0;
		int timeValue = remainingTime;
		int delayValue = -1800;
		if (target != null) {
			if (target.stateVars[2] == 9) {
				distance = target.stateVars[7] >> 1;
				timeValue = altRemainingTime;
				// The pause grows by 8 per tile. A distance of 4 gives -300 + 32 = -268.
				delayValue = -300 + (distance << 3);
				found = true;
			}
		} else if (Game.hasFlag(nextX, nextY, -2147418112)) {
			// The scan starts two tiles past the next one, so distance = step + 1 counts from the
			// current tile. Step 2 checks tileX + 3 * stepX and gives a distance of 3. When
			// nothing qualifies, the jump is capped at 6 tiles.
			for (int step = 2; step <= 6; step++) {
				int checkX = nextX + stepX * step;
				int checkY = nextY + stepY * step;
				if (isWalkableTile(Game.getTileType(checkX, checkY))
						&& !Game.hasFlag(checkX, checkY, -2147418112)) {
					distance = step + 1;
					break;
				}
			}
			if (distance == 0)
				distance = 6;
			landingTile = Game.getTileType(
					(((super.x < 0) ? (-1) : 1)
							* Util.fromFixed(Math.abs(super.x)) >> 4)
							+ distance * stepX,
					(((super.y < 0) ? (-1) : 1)
							* Util.fromFixed(Math.abs(super.y)) >> 4)
							+ distance * stepY);
			found = true;
		}
		// landingTile stays -1 on the target branch, so this check can only reject the gap-jump
		// branch (or a negative current tile).
		if (currentTile < landingTile)
			found = false;
		if (found) {
			// This moves by whole 16-pixel tiles from the exact position and does not snap to a
			// tile centre like the other planners.
			stateVars[36] = super.x
					+ stepX * distance * (1 * Util.toFixed(Math.abs(16)));
			stateVars[37] = super.y
					+ stepY * distance * (1 * Util.toFixed(Math.abs(16)));
			// count the frames until the jump arc comes back down
			int frames = 0;
			int height = 0;
			int rise = remainingTime;
			// Counts the frames of a jump arc. Height climbs by rise each frame and rise drops by
			// 1800, and the loop ends once rise is not positive and height is below zero. With
			// remainingTime 3600 the heights run 3600, 5400, 5400, 3600, 0, -5400, so frames is 6.
			// Height starts at 0, so the loop runs at least once and frames is never 0.
			while (rise > 0 || height >= 0) {
				height += rise;
				rise -= 1800;
				frames++;
			}
			velX = (stateVars[36] - super.x) / frames;
			velY = (stateVars[37] - super.y) / frames;
			// The two delays change only when a move is planned. A failed plan leaves the previous
			// values.
			fleeDelay = delayValue;
			attackDelay2 = timeValue;
			return found;
		}
		return found;
	}
	
	private void clearMoveFlags() {
		stateVars[19] = 0;
		stateVars[20] = -1;
		if (super.mode != 138)
			fallbackTarget = null;
	}
	
	static void resetCellTables() {
		for (int i = 0; i < cellFlags.length; i++)
			resetCell(i);
	}
	
	private static void resetCell(int row) {
		for (int col = 0; col < cellFlags[row].length; col++) {
			cellFlags[row][col] = false;
			animFrames[row][col][0] = -1;
		}
		// Slot 6 is forced true after the clear, so every row needs at least 7 columns.
		cellFlags[row][6] = true;
	}
	
	private int maxCellCost(int cost) {
		int best = 0;
		// Only slots 0 to 5 are charged, so the colBuf redirect for slot 6 is not reached from
		// here.
		for (int index = 0; index < 6; index++)
			best = Math.max(best, updateCellCost(cost, index));
		return best;
	}
	
	private int updateCellCost(int cost, int index) {
		int[] cell;
		// A zero cost changes nothing.
		if (cost == 0)
			return cost;
		int primaryCap = rowTable[index][4];
		int secondaryCap = rowTable[index][3];
		(cell = animFrames[stateVars[34]][index])[7] = Math
				.min(primaryCap, cell[7] + cost);
		if (colBuf != null && index == 6)
			cell = colBuf;
		if (cell != null) {
			cell[2] = Math.min(primaryCap, cell[2] + cost);
			cell[1] = Math.min(secondaryCap, cell[1] + cost);
			cell[3] = 0;
			cell[4] = 0;
		}
		// This returns the requested cost, not the amount actually applied after capping. A
		// negative cost is still applied but leaves maxCellCost at 0.
		return cost;
	}
	
	private boolean isNotReverse(int dir) {
		// (dir + 4) % 8 is the opposite heading on an 8-way ring. A difference of 0, 1 or 7 (7
		// wraps 0 and 7) counts as reversing. For dir 2, headings 5, 6 and 7 give false and
		// heading 4 gives true. This assumes extra is in 0..7.
		if (Math.abs((dir + 4) % 8 - super.extra) > 1
				&& Math.abs((dir + 4) % 8 - super.extra) != 7)
			return true;
		return false;
	}
	
	private void findFreeDirection() {
		if (gridCells == null)
			return;
		int offset = 0;
		// Tries the other five directions in order, wrapping modulo 6 and never the current one.
		// If none is ready, the selection is left unchanged.
		while (++offset < 6) {
			int candidate = ((gridCells[0] + offset) % 6);
			if (cellReady[candidate]) {
				selectDirection(candidate);
				Game.playSound(19);
				break;
			}
		}
	}
	
	final void selectDirection(int dir) {
		// Slot 6 is the extra column that resetCell forces on and is never selectable here.
		if (dir == -1 || dir == 6)
			return;
		int state = stateVars[34];
		// resetCell writes -1 into slot 0, so every entry is rebuilt the first time it is selected
		// after a reset.
		if (animFrames[state][dir][0] != dir)
			animFrames[state][dir] = newStatArray(dir, state);
		gridCells = animFrames[state][dir];
	}
	
	
}
