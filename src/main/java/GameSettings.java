interface GameSettings {
    /**
     * Interface fields are implicitly static final. They are computed once, when the interface is
     * first used.
     */
    int initialValue = 62;
    /**
     * Each rotation value runs through AudioEngine.toFixed, so reading any of these fields first
     * initialises AudioEngine.
     */
    int rotation120 = 1 * AudioEngine.toFixed(Math.abs(120));
    int rotation240 = 1 * AudioEngine.toFixed(Math.abs(240));
    int rotation20 = 1 * AudioEngine.toFixed(Math.abs(20));
    int rotation180 = 1 * AudioEngine.toFixed(Math.abs(180));
    int rotation60 = 1 * AudioEngine.toFixed(Math.abs(60));
    int rotation150 = 1 * AudioEngine.toFixed(Math.abs(150));
    int rotation380 = 1 * AudioEngine.toFixed(Math.abs(380));
    int rotation390 = 1 * AudioEngine.toFixed(Math.abs(390));
    int rotation395 = 1 * AudioEngine.toFixed(Math.abs(395));
    int rotation125 = 1 * AudioEngine.toFixed(Math.abs(125));
    int rotation200 = 1 * AudioEngine.toFixed(Math.abs(200));
    /**
     * Camera speed while it follows the midpoint of a linked pair (updateCamera's case 10), the
     * same base speed as the anchor midpoint follow.
     */
    int linkSpeed = rotation120;
}
