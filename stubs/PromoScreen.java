import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the title menu's promotion of other products, an ad service that is not rebuilt.
 * It shows a plain screen with the title it is given; the back key (code 26) closes it.
 */
final class PromoScreen {

    private static int width;
    private static int height;
    private static String title;

    private PromoScreen() {
    }

    static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        width = w;
        height = h;
    }

    static boolean isAvailable() {
        return true;
    }

    static void open(String text, int page) {
        title = text;
    }

    /** Returns true once the screen is closed. */
    static boolean update(int key) {
        if (key == 26) {
            title = null;
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        if (title != null) {
            g.drawString(title, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
