// Stand-in for the outside in-game portal component's page (screen 28, GameScreen.handlePhase), which is not
// this project's and can't be had. It shows a plain page with the status text and offers one command,
// leave, on the back soft key.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Overlay {

    // Slot of the back soft key (key 19) in GameScreen's key-to-slot switch.
    private static final int LEAVE_SLOT = 26;

    private static MIDlet midlet;
    private static Canvas canvas;
    private static int width = 400, height = 240;
    private static String status = "";
    private static boolean shown;

    static void init(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }

    static boolean isAvailable() {
        return false;
    }

    static void setStatus(String text, int code) {
        status = text == null ? "" : text;
    }

    static boolean isFlagged(int slot) {
        return slot == LEAVE_SLOT;
    }

    static void setActive(boolean active) {
        shown = active;
    }

    /** Paints the page into g, which covers the unturned width x height picture. */
    static void setGraphics(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(status, width / 2, height / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
