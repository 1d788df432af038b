public final class GameScreen extends AudioEngine implements GameSettings {
  // constants
  static final int ENTRY_ACTIVE = 2; // screen id after entry starts

  static final int MAX_ENTRIES = 128; // maximum world entry tracking slots

  // tweakables
  static boolean active; // true while an entry is selected
  private static boolean animating;
  private static boolean fadeDone;
  /** keys of recently visited entries. */
  private static short[] recentKeys;
  private static Animator animator;

  // entry slot handling
  private static int chunkCount, slotCount;
  private static Actor[] entities;
  private static Actor[] entryHandlers;

  public static int currentBank;
  public static int currentWorld = -1;
  public static int difficulty = 1;

  private static int pendingStart, pendingCount; // slot range of the current entry

  private static boolean exitRequested;

  /** whether entry was previously visited. */
  private static boolean found;

  /** keys of the entry chunks. */
  private static short[] chunkKeys;
  private static byte[] chunkLengths;

  // Slot bookkeeping — entities arrays are indexed by slot key
  private static boolean[] slotLoaded;

  private static void clearSlot(int slot) {
    slotLoaded[slot] = false;
    Actor e = entities[slot];
    if (e != null) e.collectBounds(23, -1, -1);
    entities[slot] = null;
    entryHandlers[slot] = null;
  }

  private static void resetSlots() {
    // Only an active entry is released first, so its handler slots are cleared before the full
    // sweep.
    if (currentBank == ENTRY_ACTIVE) release();
    for (int i = 0; i < slotCount; i++) clearSlot(i);
  }

  public static Actor cursor;

  public static MovingObject playerSprite;

  /** switch to entry with world key "c" */
  static boolean selectEntry(int c) {
    if (playerSprite != null && !isFirstWorld()) {
      playerSprite.stop();
    }

    int slot;
    int chunk = -1;
    for (int i = 0; i < chunkCount; i++) {
      if (chunkKeys[i] == c) {
        chunk = i;
        break;
      }
    }
    // An unknown key changes nothing: mode, flags and slots stay as they were.
    if (chunk == -1) return false;

    setMode(2);
    exitRequested = false;

    // look for entry in recent keys
    int roomId = (currentWorld << 8) + chunk + 1;

    found = false;
    // The scan stops at the first zero slot, so recent keys must stay packed at the front with no
    // gaps.
    for (int i = 0; i < MAX_ENTRIES && recentKeys[i] != 0 && !found; i++) {
      if ((roomId == recentKeys[i])) found = true;
    }

    if (!found) { // not recent, add to end of list
      int i;
      for (i = 0; i < MAX_ENTRIES; i++) {
        if (recentKeys[i] == 0) break;
      }

      // When all MAX_ENTRIES slots are filled the key is not recorded and the entry is treated as
      // unseen on every visit.
      if (i < MAX_ENTRIES) // append to recent entries
      recentKeys[i] = (short) roomId;
    }

    active = true;
    MovingObject.doNotMove = false;
    MovingObject.paused = false;

    // Slots are laid out chunk after chunk, so a chunk's start is the sum of the lengths before
    // it; lengths 4, 2, 5 put chunk 2 at slots 6..10.
    int start = 0; // slot range: chunk → start..start+len-1
    for (int i = 0; i < chunk; i++) start += chunkLengths[i];
    pendingStart = start;
    pendingCount = chunkLengths[chunk];

    // load the entry's slots
    for (slot = 0; slot < pendingCount; slot++) loadEntry(pendingStart + slot, false);
    return true;
  }

  static void refreshEntry(int world, boolean seen) {
    int chunk = -1;
    for (int i = 0; i < chunkCount; i++) {
      if (chunkKeys[i] == world) {
        chunk = i;
        break;
      }
    }

    if (chunk == -1) return;

    // reload the slots of the matching chunk
    int slot, start = 0;
    for (int i = 0; i < chunk; i++) start += chunkLengths[i];
    for (slot = 0; slot < chunkLengths[chunk]; slot++) loadEntry(start + slot, seen);
  }

  /** leaves the current entry and frees its slots */
  private static void release() {
    active = false;

    // free the slots of the current entry
    for (int j = 0; j < pendingCount; j++) clearSlot(pendingStart + j);
    cursor.collectBounds(23, -1, -1);
    setMode(0);
    ScreenEffects.setDirection(1);
  }
}
