interface GameSettings {
    /**
     * Interface fields are implicitly static final. They are computed once, when the interface is
     * first used.
     */
    int initialValue = 62;
    /**
     * Each fixedN value is N in fixed point. It runs through AudioEngine.toFixed, so reading any
     * of these fields first initialises AudioEngine.
     */
    int fixed120 = AudioEngine.toFixed(120);
    int fixed240 = AudioEngine.toFixed(240);
    int fixed20 = AudioEngine.toFixed(20);
    int fixed180 = AudioEngine.toFixed(180);
    int fixed60 = AudioEngine.toFixed(60);
    int fixed150 = AudioEngine.toFixed(150);
    int fixed380 = AudioEngine.toFixed(380);
    int fixed390 = AudioEngine.toFixed(390);
    int fixed395 = AudioEngine.toFixed(395);
    int fixed125 = AudioEngine.toFixed(125);
    int fixed200 = AudioEngine.toFixed(200);
    /**
     * Camera speed while it follows the midpoint of a linked pair (updateCamera's case 10), the
     * same base speed as the anchor midpoint follow.
     */
    int linkSpeed = fixed120;
}
