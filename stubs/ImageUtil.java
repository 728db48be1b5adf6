import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the vendor's promotion overlay, which can't be had: it shows the text it is
 * given on a plain panel and reports done when select or back is pressed. It also draws the
 * menus' badge image. Called members only.
 */
final class ImageUtil {

    private static String text = "";
    private static int width, height;
    private static boolean active;

    static void prepare(GloftHUHS midlet, Game canvas, int w, int h) {
        width = w;
        height = h;
    }

    static void show(String message, int mode) {
        text = message;
        active = true;
    }

    /** True once the code of select (25) or back (26) arrives: the overlay is done. */
    static boolean isClosedBy(int code) {
        return active && (code == 25 || code == 26);
    }

    static void setActive(boolean on) {
        active = on;
    }

    static void drawAll(Graphics g) {
        g.setColor(0x202040);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Draws the badge; returns whether it is shown (it blinks). */
    static boolean drawBadge(Graphics g, Image badge, int x, int y, int anchor) {
        boolean shown = (System.currentTimeMillis() & 0x200L) != 0;
        if (shown && badge != null) {
            g.drawImage(badge, x, y, anchor);
        }
        return shown;
    }
}
