final class Character extends Actor {
	private boolean active2 = true;
	private int[] pathB = null;
	private boolean alert;
	private boolean busy = false;
	private boolean attacking = false;
	private static boolean debug;
	private static boolean paused3;
	
	static int lastTurnType;
	
	private static int[] scratch;
	
	private static boolean aggro;
	private static boolean retreating;
	
	private Actor[] targets;
	private Actor[] hitA;

	/**
	 * Sets up this character from the record in echo according to its type. Returns the slot mask
	 * to apply: 1 by default, 0 or 1 << slot for some types, or applyFlags' result.
	 */
	final int setup(final int[] echo) {
		// d is 1 unless type 40 reuses it as a sign, so the length for types 18 and 22 uses plain
		// toFixed(3) and toFixed(6).
		int count = 1, d = 1;
		// Cleared before the switch so only type 21 can leave bit 2 set.
		stateFlags = 0;
		
		switch (super.type) {
			case -9:
				break;
			case -6:
				super.depth = 11; 
				super.frameId = 6; 
				super.frameState = 1; 
				super.direction = 0;
				super.facing = 1;
				initScreen();
				break;
			case -4:
				super.depth = 20; 
				super.frameId = 4; 
				super.frameState = 1; 
				super.direction = echo[5];
				super.facing = 1;
				break;
			case -5:
				super.depth = 0; 
				super.frameId = 4; 
				super.frameState = 1; 
				super.direction = 2;
				super.facing = 1;
				break;
			case -3: 
				data = new int[7];
				super.depth = 100; 
				super.frameId = 1; 
				super.frameState = 1; 
				super.direction = 1;
				super.facing = -1;
				// The OR keeps existing flags; on an int, 0x80000000 is the sign bit, so flags
				// becomes negative.
				super.flags |= 0x80000000;
				break;
			case -2:
				break;
			case 0:
				super.depth = 1; 
				super.frameId = 3; 
				super.frameState = 0; 
				break;
			case 4: 
				int size;
				// Copies up to echo[4] values starting at echo[5]; data is allocated only when
				// echo[4] is positive.
				if ((size = echo[4]) > 0) {
					data = new int[17];
					for (int i = 0; i < size; i++)
						data[i] = echo[i + 5];
				}
				super.depth = 0; 
				super.mode = data[4];
				active = (super.mode & 1) != 0;
				// toFixed gets the magnitude and the sign is reapplied, e.g. -5 becomes
				// -toFixed(5). Entries 2 and 3 are the corner at echo[2..3] shifted by data[2..3].
				canAct[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				canAct[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				canAct[2] = (echo[2] + data[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[2]));
				canAct[3] = (echo[3] + data[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[3]));
				data[12] = -20;
				break;
			case 5: 
				super.frameId = 0; 
				super.frameState = 2; 
				super.depth = 10 + echo[9]; 
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[43];
				super.range = echo[11];
				if (this == GameScreen.playerSprite)
					super.range = super.range * 100 / 100;
				data[33] = super.range;
				active = echo[10] == 1;
				data[1] = echo[13];
				data[2] = echo[12];
				data[4] = 0;
				data[12] = 0;
				data[20] = -1;
				data[7] = 0;
				data[27] = Character.defaultLimit;
				data[28] = 0;
				data[32] = 0;
				data[34] = echo[14];
				// Created once and shared by every type 5 character.
				if (decoy == null)
					decoy = (Character) Actor.createFrom(new int[] { 0, -2, 0, 0, 0 });
				super.flags |= 0x80000000;
				break;
			case 36: 
				super.frameId = echo[10]; 
				super.flags = echo[5] | 0x80000000;
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				active = false;
				// Holds the type 36 character set up most recently.
				activeUnit = this;
				break;
			case 6: case 18: case 22:
				// Java's % keeps the sign, so extra stays in -7..7.
				super.extra = echo[18] % 8;
				if (super.type == 18)
					super.frameId = 2;
				else if (super.type == 22)
					super.frameId = 3;
				else
					super.frameId = 4;
				super.frameState = 2; 
				super.depth = 10 + echo[9]; 
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				super.flags = echo[5];
				data = new int[24];
				super.range = echo[11];
				active = echo[10] == 1;
				data[1] = echo[12];
				data[3] = echo[13];
				data[4] = echo[14];
				data[5] = echo[15];
				data[6] = echo[16];
				data[7] = 0;
				data[8] = echo[17];
				// For example, 5 * 256 / 10 = 128. Multiplying first keeps precision before the
				// division truncates.
				data[9] = echo[19] * 256 / 10;
				data[11] = echo[21];
				data[13] = echo[23];
				if (super.type == 18 || super.type == 22) {
					data[16] = AudioEngine.length(d * AudioEngine.toFixed(Math.abs(3)), d * AudioEngine.toFixed(Math.abs(6)));
					super.flags |= 0x40000000;
				}
				else if (super.type == 6) {
					applyFlagDigits();
					if (hasFlag(1) || data[6] > 0)
						super.flags |= 0x40000000;
				}
				if (Character.scratch == null)
					Character.scratch = new int[7];
				break;
			case 8: 
				super.frameId = echo[16]; 
				super.depth = 10 + echo[14]; 
				dead = echo[13] <= 0;
				super.direction = echo[9];
				super.facing = -1;
				super.range = echo[7];
				active = echo[6] == 1;
				data = new int[6];
				data[0] = echo[5];
				data[3] = echo[12];
				data[2] = echo[11];
				data[1] = echo[10];
				super.slot = echo[15];
				super.extra = data[3];
				count = applyFlags(1 << super.slot);
				super.flags = data[0];
				break;
			case 9:
				data = new int[3];
				data[1] = echo[6];
				data[2] = echo[7];
				super.range = 1;
				break;
			case 10: 
				data = new int[13];
				// A zero entry becomes -1, so data[1..12] never hold 0 after setup. data[0] is
				// left at 0.
				data[1] = (echo[6] == 0) ? -1 : echo[6];
				data[2] = (echo[7] == 0) ? -1 : echo[7];
				data[3] = (echo[8] == 0) ? -1 : echo[8];
				data[4] = (echo[9] == 0) ? -1 : echo[9];
				data[5] = (echo[10] == 0) ? -1 : echo[10];
				data[6] = (echo[11] == 0) ? -1 : echo[11];
				data[7] = (echo[12] == 0) ? -1 : echo[12];
				data[8] = (echo[13] == 0) ? -1 : echo[13];
				data[9] = (echo[14] == 0) ? -1 : echo[14];
				data[10] = (echo[15] == 0) ? -1 : echo[15];
				data[11] = (echo[16] == 0) ? -1 : echo[16];
				data[12] = (echo[17] == 0) ? -1 : echo[17];
				break;
			case 12:
				super.depth = 10; 
				super.frameId = 0; 
				dead = echo[7] <= 0;
				super.direction = echo[6];
				super.facing = -1;
				active = echo[8] == 1;
				data = new int[5];
				data[0] = echo[5];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 16: 
				super.frameId = 3; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				super.range = 1;
				break;
			case 20:
				super.frameId = 8; 
				super.direction = 4;
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				data = new int[4];
				data[0] = echo[5];
				data[1] = echo[9];
				data[2] = echo[10];
				super.slot = echo[11];
				super.flags = data[0];
				// Java masks the shift to 5 bits: slot 32 gives 1, and slot 31 gives a negative
				// mask.
				count = 1 << super.slot;
				break;
			case 21:
				data = new int[12];
				for (int i = 0; i < 12; i++)
					data[i] = echo[i + 6];
				super.depth = 10 + echo[15];
				super.range = 1;
				active = echo[10] == 1;
				if (isMoveAction())
					stateFlags |= 2;
				canAct[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				canAct[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				canAct[2] = (echo[2] + data[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[1]));
				canAct[3] = (echo[3] + data[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[2]));
				// Offset is the centre of the box. >> rounds toward negative infinity: 7 >> 1 = 3,
				// but -7 >> 1 = -4.
				setOffsetXY((echo[2] + (data[1] >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + (data[1] >> 1))), (echo[3] + (data[2] >> 1) < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + (data[2] >> 1))));
				super.animating = 0;
				break;
			case 23: 
				super.frameId = 11; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				active = false;
				data = new int[6];
				data[0] = echo[5];
				super.slot = echo[9];
				data[2] = echo[10];
				// Converting before dividing by 100 keeps the fraction; dividing first would turn
				// 250 into 2.
				data[3] = (AudioEngine.toFixed(echo[11]) / 100);
				data[4] = (AudioEngine.toFixed(echo[12]) / 100);
				data[5] = (AudioEngine.toFixed(echo[13]) / 100);
				speed = data[3];
				super.flags = data[0] | 0x80000000;
				count = 1 << super.slot;
				break;
			case 24: 
				super.frameId = 14; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				// These statics are shared, so setting up any type 24 resets them for all.
				Character.grabOffset = 100;
				Character.accum = 0;
				data = new int[6];
				data[0] = echo[5];
				super.slot = echo[9];
				data[3] = echo[10];
				data[4] = echo[11];
				data[5] = echo[12];
				data[2] = Character.baseValue;
				count = 1 << super.slot;
				super.flags = data[0] | 0x80000000;
				break;
			case 25: 
				super.frameId = 12; 
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8]; 
				dead = echo[7] <= 0;
				data = new int[6];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				super.flags = echo[5];
				super.mode = 0;
				count = 1 << super.slot;
				break;
			case 27: 
				// The mask stays 0 unless the optional field echo[13] is present.
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[10];
				dead = echo[9] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[6];
				data[0] = echo[5];
				data[1] = echo[7];
				data[2] = echo[8];
				data[3] = echo[11];
				data[4] = echo[12];
				super.range = 1;
				if (echo.length > 13) {
					super.slot = echo[13];
					count = 1 << super.slot;
				}
				super.flags = data[0];
				break;
			case 28: 
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[9];
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[4];
				data[0] = echo[5];
				data[1] = echo[7];
				data[2] = echo[10];
				super.range = 1;
				if (echo.length > 11) {
					super.slot = echo[11];
					count = 1 << super.slot;
				}
				super.flags = data[0];
				// When echo is shorter than 12, applyFlags receives 0.
				count = applyFlags(count);
				break;
			case 29:
				data = new int[9];
				for (int i = 0; i < 9; i++)
					data[i] = echo[i + 6];
				super.depth = 10 + echo[14];
				active = echo[10] == 1;
				dead = echo[8] <= 0;
				canAct[0] = (echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2]));
				canAct[1] = (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3]));
				canAct[2] = (echo[2] + data[0] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2] + data[0]));
				canAct[3] = (echo[3] + data[1] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3] + data[1]));
				// Unlike type 21, the offset here is the corner echo[2..3], not the centre.
				setOffsetXY((echo[2] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[2])), (echo[3] < 0 ? -1 : 1) * AudioEngine.toFixed(Math.abs(echo[3])));
				// data[2] is echo[8], the same field that decides dead. For example, 3 gives 3000.
				super.animating = data[2] * 1000;
				super.flags |= 0x80000000;
				break;
			case 30:
				super.frameId = echo[13];
				super.direction = echo[6];
				super.facing = -1;
				super.depth = 10 + echo[8];
				dead = echo[7] <= 0;
				data = new int[11];
				super.range = echo[9];
				counter = 0;
				data[0] = echo[5];
				data[1] = echo[8];
				data[2] = echo[10];
				data[3] = echo[11];
				data[4] = echo[12];
				super.flags = data[0] | 0x80000000;
				count = 1;
				break;
			case 31:
				super.frameId = 17; 
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[11];
				data[0] = echo[5];
				data[1] = echo[8];
				data[2] = echo[9];
				data[3] = echo[10];
				data[4] = echo[11];
				data[5] = echo[12];
				data[6] = echo[13];
				data[7] = echo[14];
				data[8] = echo[15];
				data[9] = echo[16];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 32: 
				super.frameId = 21; 
				super.direction = echo[6];
				super.facing = -1;
				active = echo[9] > 0;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[3];
				data[0] = echo[5];
				data[1] = echo[8];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 33: 
				super.frameId = 22; 
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[3];
				data[0] = echo[5];
				data[1] = echo[8];
				super.flags = data[0];
				count = applyFlags(1);
				break;
			case 39:
				count = 0;
				super.frameId = echo[6]; 
				super.depth = 10 + echo[9];
				dead = echo[8] <= 0;
				super.direction = echo[7];
				super.facing = -1;
				data = new int[10];
				data[1] = echo[10];
				data[0] = echo[5];
				if (echo.length > 11) {
					super.range = echo[11];
					// Left at 0 when echo[11] is absent or is -1.
					data[4] = echo[11] == -1 ? 0 : 1;
				}
				if (echo.length > 12)
					data[2] = echo[12];
				if (echo.length > 13)
					data[3] = echo[13];
				if (echo.length > 14) {
					super.slot = echo[14];
					count = 1 << super.slot;
				}
				if (echo.length > 15)
					data[6] = echo[15];
				if (echo.length > 16)
					data[9] = echo[16];
				count = applyFlags(count);
				super.flags = data[0];
				break;
			case 40:
				super.frameId = 25; 
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[17];
				data[0] = echo[9];
				// d now holds only the sign of echo[10] and is reused below for echo[15].
				d = echo[10] < 0 ? -1 : 1;
				data[1] = d * AudioEngine.toFixed(Math.abs(echo[10]));
				data[2] = echo[11];
				data[3] = echo[12];
				data[4] = echo[13];
				data[5] = echo[14];
				d = echo[15] < 0 ? -1 : 1;
				data[14] = d * AudioEngine.toFixed(Math.abs(echo[15]));
				active = (echo[16] > 0);
				super.flags |= 0x40000000;
				data[11] = 240;
				// Records the position as it stands when setup runs.
				data[12] = super.x;
				data[13] = super.y;
				data[16] = 60;
				data[6] = data[3];
				// Adds 360 until data[4] is at least data[3], e.g. 300 and 30 become 300 and 390.
				// data[6] keeps the start value.
				while (data[3] > data[4])
					data[4] += 360;
				if (effect == null) {
					effect = new Animator(GameScreen.sprites[1], 0, 0);
					effect.setParam(5, -1);
				}
				// Only type 40 allocates these, with room for 10 actors each.
				targets = new Actor[10];
				hitA = new Actor[10];
				super.animating = 0;
				break;
			case 42: 
				super.frameId = 5; 
				super.frameState = 2;
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				active = echo[9] == 1;
				super.range = echo[10];
				break;
			case 43:
				super.frameId = 3; 
				super.frameState = 0; 
				super.flags = echo[5];
				super.direction = echo[6];
				super.facing = -1;
				dead = echo[7] <= 0;
				super.depth = 10 + echo[8];
				data = new int[8];
				data[1] = echo[9];
				data[2] = echo[10];
				data[3] = echo[11];
				data[4] = echo[12];
				data[5] = echo[13];
				data[6] = echo[14];
				data[7] = echo[15];
				// Bit 12 of mode is the lowest bit of data[1]: 3 sets 0x3000 and makes active
				// true, while 2 sets 0x2000 and leaves it false. Because of the OR, a bit 12 that
				// is already set stays set.
				super.mode |= data[1] << 12;
				active = (super.mode & 0x1000) != 0;
				break;
			default:
				clearFlags();
				break;
		}
		// Copied after the switch, so types that never set range keep the range this object
		// already had.
		maxHp = super.range;
		return count;
	}

	private static byte[] tileData;
	private int[] attributes = null;
	private static boolean debugMode;
	
	private boolean guarding = false, ambushing = false;

	public static final int[] directionDeltas;

	int speed;
	public static boolean paused2;
	private static int accum;
	private static int baseValue;
	
	static int grabOffset;
	public static int counter;

	public static Character activeUnit;

	int maxHp;
	private byte stateFlags;
	private static int defaultLimit;
	static Character decoy;
}
