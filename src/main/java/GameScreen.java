import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends AudioEngine implements GameSettings {
   public static boolean active = true;
   public static boolean paused;
   private static boolean endReached;
   private static int frameCounter;
   private static boolean redrawNeeded;
   public static boolean soundOn;
   private static boolean loading;
   /**
    * -1 means nothing is selected. Code that reads this must test for -1 before using it as an
    * index.
    */
   private static int selectedIndex = -1;
   private static Image[] images;
   public static Sprite[] sprites;
   public static Sprite[] actorSprites;
   public static Sprite[] effectSprites;
   private static Sprite[] hudSprites;
   public static Animator playerAnimator;
   private static Animator menuAnimator;
   private static String message;
   public static Animator effectAnimator;
   private static int scrollX = 0;
   private static boolean endFlag = false;
   private static int scrollY;
   private static int cameraX;
   public static boolean debugMode;
   private static int cameraY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   public static boolean gameOver = false;
   private static boolean gameWon = false;
   public static int score = 0;
   public static int lives;
   private static int level;
   private static Animator bossAnimator = null;
   private static int timer;
   private static int timeLimit;
   /**
    * Four key state entries, the same count as softKeyCodes.
    */
   static int[] keyStates = new int[4];
   private static int menuIndex;
   private static int menuCount;
   /**
    * -1 means no level has been loaded yet. That keeps it apart from level 0.
    */
   public static int currentLevel = -1;
   static boolean levelLoaded;
   public static Actor player;
   public static Character hero;
   public static Character companion;
   public static Character enemy;
   public static int difficulty = 1;
   private static int comboCount = 0;
   private static int fontHeight = 14;
   public static int health;
   private static int maxHealth;
   public static int bonusCount = 0;
   private static int bonusTimer = 0;
   public static int coins = 0;
   private static Animator popupAnimator = null;
   public static boolean vibrationOn = false;
   private static boolean shaking;
   private static boolean flashing;
   static boolean inputLocked;
   private static int shakeTimer;
   public static int checkpoint;
   private static int flashTimer;
   private static int fadeLevel;
   private static int[] fadeColors;
   private static boolean fadingOut;
   private static int fadeStep;
   private static int messageTimer;
   private static int messageX;
   private static int messageY;
   static boolean tutorialShown;
   private static Animator arrowAnimator;
   static Animator iconAnimator;
   private static boolean dialogOpen;
   static int dialogIndex;
   private static String dialogText;
   private static int dialogLine;
   private static int dialogLineCount;
   private static int dialogTimer;
   public static int gameMode;
   private static int nextState;
   private static boolean stateChanged;
   private static boolean stateInitialized;
   public static int viewWidth;
   public static int viewHeight;
   private static int viewX;
   private static int viewY;
   private static int mapWidth;
   private static int mapHeight;
   private static int tileColumns;
   private static int tileRows;
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static boolean upPressed;
   private static boolean downPressed;
   private static String levelName;
   public static int stageNumber;
   private static int stageTimer;
   private static int lastKey;
   private static int heldKey;
   private static boolean firePressed;
   private static boolean jumpPressed;
   private static boolean softKeyPressed;
   private static boolean anyKeyPressed;
   private static String statusText;
   private static int statusTimer;
   private static int hudX;
   private static int hudY;
   private static int hudWidth;
   private static int hudHeight;
   private static int[] scoreDigits;
   private static int[] timeDigits;
   private static int[] itemCounts;
   private static int[] itemSlots;
   private static int itemCount;
   private static int selectedItem;
   private static int itemTimer;
   private static int pickupX;
   private static int pickupY;
   private static int nearestDistance;
   private static int[][] hitBoxes;
   private static int[] menuImageIds;
   private static int[] loadingImageIds;
   private static int loadingImageCount;
   private static int[] pauseImageIds;
   private static int[] arrowImageIds;
   private static int[] iconImageIds;
   private static int[] hudImageIds;
   static final int[] softKeyCodes;
   private static int[] softKeyLabels;
   private static byte[] levelData;
   private static boolean levelDataLoaded;
   private static boolean mapDirty;
   private static TileMap tileMap;
   private static int tileCount;
   private static short[] tileIndices;
   private static byte[] tileFlags;
   private static int objectCount;
   private static short[] objectPositions;
   private static byte[] objectTypes;
   private static boolean[] objectActive;
   private static int[] objectX;
   private static byte[] objectStates;
   private static byte[] objectFrames;
   private static int[] objectY;
   private static int[] objectWidths;
   private static int[] objectHeights;
   private static int[] objectTimers;
   private static int[] objectValues;
   private static Actor[] actors;
   private static Actor[] enemies;
   private static int actorCount;
   private static int enemyCount;
   private static boolean actorsSorted;
   private static short[] drawOrder;
   private static boolean collisionEnabled;
   private static int collisionCount;
   public static byte[] saveData;
   public static boolean saveDataLoaded;
   private static int[] layerSizes;
   private static int[] layerOffsets;
   static int activeLayer;
   private static int triggerIndex;
   private static int triggerX;
   private static int triggerY;
   private static int triggerTimer;
   private static int spawnX;
   private static int spawnY;
   private static int spawnTimer;
   private static int spawnCount;
   private static int waveIndex;
   private static int waveTimer;
   private static int waveCount;
   private static int killCount;
   private static int jumpSpeed;
   private static int runSpeed;
   private static int walkSpeed;
   private static int climbSpeed;
   private static int gravity;
   private static int maxFallSpeed;
   static final boolean[] levelFlags;
   private static String[] levelFiles;
   private static int[] levelThemes;
   private static int[] levelMusic;
   private static int[] levelLayers;
   private static int levelCount;
   private static int tileSize;
   private static int[] levelScores;
   private static int totalScore;
   private static boolean newRecord;
   private static boolean recordShown;
   private static int recordTimer;
   private static int recordScore;
   private static int pointerX;
   private static int pointerY;
   private static Character pet;
   static int pointerDownX;
   static int pointerDownY;
   private static Sprite cursorSprite;
   private static Animator cursorAnimator;
   static Animator bonusAnimator;
   private static int buttonWidth;
   private static int buttonHeight;
   private static int pressedButton;
   private static int releasedButton;
   private static boolean dragging;
   private static Animator touchAnimator;
   private static boolean touchActive;
   private static int[] touchPositionsX;
   private static int[] touchPositionsY;
   private static int activeTouch;
   private static int touchCount;
   private static boolean[][] slotUnlocked;
   private static int[][][] slotStats;
   private static int slotPage;
   private static int slotIndex;
   private static int slotScroll;
   private static boolean slotChanged;
   private static boolean saving;
   private static boolean loadingSave;
   private static int saveProgress;
   private static int saveSize;
   private static byte[] saveBuffer;
   private static Animator loadingAnimator;
   private static Sprite logoSprite;
   private static Sprite titleSprite;
   private static int textX;
   private static int textY;
   private static int backgroundColor;
   private static int textStyle;
   private static int textWidth;
   private static int textLength;
   private static String titleText;
   private static String subtitleText;
   private static int lineSpacing;
   private static int pageIndex;
   private static int pageCount;
   private static int lineIndex;
   private static int lineCount;
   private static int charIndex;
   private static int charTimer;
   private static short[] lineStarts;
   private static short[] lineEnds;
   private static int wrapWidth;
   private static Animator textBoxAnimator;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int scrollOffset;
   private static int scrollMax;
   private static int scrollSpeed;
   private static boolean scrollUp;
   private static boolean scrollDown;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuItemHeight;
   private static int menuTop;
   private static int menuScroll;
   private static int menuVisibleCount;
   private static int[][] menuItems;
   private static Image[] menuImages;
   private static int soundId;
   private static boolean soundPlaying;
   private static long[] soundDurations;
   private static int lastSoundIndex;
   private static long soundStartTime;
   private static long soundEndTime;
   private static boolean soundEnabled;
   private static boolean musicEnabled;
   private static String wrappedText;
   private static char[] punctuation;
   private static int[] buttonImageIds;
   private static int[][] buttonRects;
   private static int buttonCount;
   static int frameTime;
   private static long lastFrameTime;
   static int fps;
   private static int fpsCounter;
   private static int[] fpsHistory;
   public static boolean invisible;
   public static boolean invincible;
   public static boolean ghostMode;
   private static boolean showPhysicsMap;
   private static boolean showCollisionMap;
   private static boolean showDinoCollisionMap;
   private static boolean showActorInfo;
   private static boolean cheatGameOver;
   private static boolean cheatGameWin;
   private static boolean drawFps;
   private static boolean showTimeExpense;
   private static boolean timeReset;
   private static int[][] cheatSequences;
   private static String[] debugOptionNames;
   private static int[] debugOptionValues;
   private static int debugSelection;
   private static long debugTimer;
   private static boolean debugMenuOpen;
   private static long profileStart;
   private static String[] profileLabels;
   private static long[] profileTimes;
   private static long[] profileTotals;
   private static long profileFrameStart;
   private static long profileFrameTotal;
   private static boolean profiling;
   private static boolean profileReset;
   private static int[][] frameImagePairs;
   private static int[] animationFrames;
   private static int[] animationDelays;
   private static int[] animationOffsets;
   private static int[][] animationSequences;
   static String versionText;
   private static short[] colorTable;
   private static int paletteIndex;
   private static int paletteSize;
   private static int paletteOffset;
   private static boolean bufferReady;
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   private static long lastPaintTime;
   private static boolean paintPending;
   private static boolean repaintAll;
   private static int[][] dirtyRects;
   private static int[][] clipRects;
   private static int zoom;
   private static int[] delayRange;
   private static int bottomY;
   private static int bottomHeight;
   static int pendingAction;
   private static int actionTimer;
   private static boolean actionQueued;
   private static boolean firstFrame;

   static {
      int[] emptyRow = {0, 0, 0, 0, 0, 0, 0, 0, 0};
      shaking = false;
      flashing = false;
      checkpoint = -1;
      flashTimer = 0;
      fadeLevel = 0;
      int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
      fadeColors = null;
      lastKey = -1;
      heldKey = -1;
      firePressed = false;
      jumpPressed = false;
      softKeyPressed = false;
      itemCounts = new int[8];
      itemSlots = new int[20];
      // Starts far above any real distance, so the first measured distance replaces it.
      nearestDistance = 9999;
      hitBoxes = new int[2][4];
      menuImageIds = new int[]{55, 167, 27, 26, 29, 33, 34, 36, 39};
      // loadingImageCount is tied to the array length, so adding or removing an id here changes
      // the count with no separate edit.
      loadingImageCount = (loadingImageIds = new int[]{154, 155, 156, 157, 158, 159, 160, 161, 162}).length;
      pauseImageIds = new int[]{56, 142, 33, 34, 57, 25, 39};
      arrowImageIds = new int[]{15, 16};
      iconImageIds = new int[]{42, 43, 44};
      int[] pairIds = {6, 7};
      hudImageIds = new int[]{10, 49, 41, 48};
      softKeyCodes = new int[4];
      softKeyLabels = new int[2];
      int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
      // The draw-order list holds up to 128 entries of short indices.
      drawOrder = new short[128];
      saveData = null;
      layerSizes = new int[]{4, 4, 16};
      layerOffsets = new int[3];
      activeLayer = 0;
      triggerIndex = -1;
      triggerX = 0;
      triggerY = 0;
      triggerTimer = 0;
      spawnTimer = 0;
      spawnCount = 0;
      waveIndex = 0;
      waveTimer = 0;
      waveCount = 0;
      killCount = 0;
      // Speeds go through AudioEngine.scale so they follow the device scale. The 1 * and Math.abs
      // wrappers do not change a positive constant, so for example 180 is passed to scale
      // unchanged.
      jumpSpeed = 1 * AudioEngine.scale(Math.abs(180));
      runSpeed = 1 * AudioEngine.scale(Math.abs(220));
      walkSpeed = 1 * AudioEngine.scale(Math.abs(105));
      climbSpeed = 1 * AudioEngine.scale(Math.abs(135));
      // These nine-entry tables are indexed by level and must keep the same length and order:
      // levelFlags, levelFiles, levelThemes, levelMusic and levelLayers. Here only level index 4
      // has its flag set.
      levelFlags = new boolean[]{false, false, false, false, true, false, false, false, false};
      boolean[] secretLevels = {false, true, false, false, false, false, false, true, false};
      boolean[] introLevels = {true, false, false, false, false, false, false, false, false};
      // Resource paths are opened by absolute name from the jar root, one file per level index.
      levelFiles = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19"};
      levelThemes = new int[]{0, 0, 0, 0, 2, 1, 2, 1, 0};
      levelMusic = new int[]{3, 4, 2, 4, 0, 2, 0, 4, 3};
      levelLayers = new int[]{1, 1, 2, 2, 1, 1, 1, 1, 1};
      tileSize = 48;
      pointerX = -1;
      pointerY = -1;
      // Button size is scaled in the same way as the movement speeds, so touch targets grow with
      // the screen.
      buttonWidth = 1 * AudioEngine.scale(Math.abs(40));
      buttonHeight = 1 * AudioEngine.scale(Math.abs(50));
      pressedButton = -1;
      releasedButton = -1;
      touchAnimator = null;
      touchActive = false;
      touchPositionsX = new int[2];
      touchPositionsY = new int[2];
      activeTouch = -1;
      // Two pages of 12 slots each. slotStats adds eight ints per slot, so both arrays must share
      // the same first two dimensions.
      slotUnlocked = new boolean[2][12];
      slotStats = new int[2][12][8];
      // A fixed 8000-byte buffer for save data. A save larger than this cannot fit without
      // resizing it.
      saveBuffer = new byte[8000];
      // -16777216 is 0xFF000000, opaque black in ARGB.
      backgroundColor = -16777216;
      textStyle = 65544;
      textLength = -1;
      // Line-break tables hold at most 250 wrapped lines. Text that wraps to more lines has no
      // slot left for the extras.
      lineStarts = new short[250];
      lineEnds = new short[250];
      scrollDown = true;
      soundId = -1;
      // One entry per sound index, in milliseconds. Two entries are zero. lastSoundIndex below is
      // 35, the last valid index of this 36-entry table, so the two must change together.
      soundDurations = new long[]{11000L, 4000L, 10000L, 10000L, 11000L, 36000L, 6000L, 500L, 300L, 400L, 500L, 300L, 400L,
            500L, 800L, 500L, 800L, 800L, 500L, 200L, 500L, 0L, 400L, 300L, 300L, 300L, 300L, 400L, 300L, 400L,
            800L, 600L, 300L, 800L, 300L, 0L};
      // This must stay equal to soundDurations.length - 1. Adding a sound without raising it
      // leaves the new entry past the recorded end.
      lastSoundIndex = 35;
      soundStartTime = 0L;
      soundEndTime = 0L;
      soundEnabled = true;
      punctuation = new char[]{'.', '!', '?', ',', ':'};
      buttonImageIds = new int[]{146, 147, 149, 148, 150, 151};
      fpsHistory = new int[2];
      timeReset = false;
      cheatSequences = new int[][]{{16, 7, 15, 13, 9}};
      // One option value per option name. The value array takes its length from the names, so
      // adding a name always resizes the values. The order of the names has to match the boolean
      // switches declared above (invisible through timeReset).
      debugOptionValues = new int[(debugOptionNames = new String[]{"Invisible", "Invincible", "Ghost Mode", "Show Phy Map", "Show Coll Map",
            "Show Dino Coll Map", "Show Actor Info", "Game Over", "Game Win", "DrawFPS", "Time Expense",
            "Time Reset"}).length];
      debugSelection = 0;
      debugTimer = 0L;
      debugMenuOpen = false;
      profileStart = 0L;
      // Eight labels, matching the length-8 profileTimes and profileTotals arrays below. A label
      // added here needs both arrays grown as well.
      profileLabels = new String[]{"P_BG: ", "P_OBJECTS: ", "P_SFX: ", "P_OTHER: ", "U_CAMERA: ", "U_AI: ", "U_LIST: ",
            "U_SOUND: "};
      profileTimes = new long[8];
      profileTotals = new long[8];
      profileReset = false;
      frameImagePairs = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}, {70, 71}, {72, 73}};
      lastPaintTime = 0L;
      paintPending = false;
      repaintAll = false;
      zoom = 1;
      // The lower and upper bounds of a delay, here 100 and 400.
      delayRange = new int[]{100, 400};
      // The bottom position sits 59 pixels below the screen height, which places it off screen at
      // start.
      bottomY = Screen.height + 59;
      pendingAction = -1;
      actionTimer = 0;
      actionQueued = false;
      firstFrame = true;
   }

   /**
    * Kept empty on purpose, so a size change does nothing and view sizes stay as they were first
    * set.
    */
   public final void sizeChanged(int width, int height) {
   }

   // State 7 additionally raises both end flags.
   private static void changeState(int state) {
      // The new state is only recorded and flagged here, so the switch happens later when
      // stateChanged is checked, not during this call.
      nextState = state;
      stateChanged = true;
      // Both end flags are set and never cleared by this method, so a later change to another
      // state leaves them true.
      if (state == 7) {
         endFlag = true;
         endReached = true;
      }

      // Sounds are stopped on every state request, including a request for the state already in
      // effect.
      AudioEngine.stopSounds();
   }
}
