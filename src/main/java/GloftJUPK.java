/*
 * Runs the game's MIDlet lifecycle. startApp builds the GameScreen and its canvas once, guarded by
 * the static game field. destroyApp saves, shuts down audio and clears that field, so a later
 * start builds a fresh screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftJUPK extends MIDlet {
    private static GameScreen game = null;
    public static GloftJUPK instance;
    
    /*-- Methods --*/
    public GloftJUPK() { instance = this; }
    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            GameScreen.saveOnExit();
            AudioEngine.shutdown();
            game = null; }
    }
    public final void pauseApp() { }
    public final void startApp() {
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.initCanvas(); }
    }
}
