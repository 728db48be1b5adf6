import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet suite target/huhs.jar on MicroEmulator without a display, in this JVM (one
 * suite per JVM: the build forks one for each test class), and reads and drives the program:
 * the fields of class Game, key presses on its canvas, and the screen's pixels.
 */
final class Harness {

    static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static Class<?> game;

    /** The record stores: "memory", or "file" (kept under user.home/.microemulator between runs). */
    static String rms = "memory";

    /** Starts the suite and waits for the canvas. */
    static void start() {
        Thread t = new Thread(() -> Headless.main(new String[] {"--rms", rms, new File("target/huhs.jar").getAbsolutePath()}));
        t.setDaemon(true);
        t.start();
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null) {
                return false;
            }
            try {
                // Class Game is first touched on the MIDlet's own thread: GloftHUHS.game is set
                // once the canvas is built.
                Field g = m.getClass().getDeclaredField("game");
                if (g.get(null) == null) {
                    return false;
                }
                game = g.getType();
                return true;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }, 20000);
    }

    static Object get(String name) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of another class of the program. */
    static Object get(String cls, String name) {
        try {
            Field f = game.getClassLoader().loadClass(cls).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = game.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top-level screen state. */
    static int state() {
        return num("currentState");
    }

    /** Calls a static method of Game, or of another class of the program as "Class.method", by name. */
    static Object call(String name, Object... args) {
        Class<?> c = game;
        int dot = name.indexOf('.');
        try {
            if (dot > 0) {
                c = game.getClassLoader().loadClass(name.substring(0, dot));
                name = name.substring(dot + 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A key pressed, held for a few frames and released, as the phone's keypad sends it. */
    static void press(int keyCode) {
        key("keyPressed", keyCode);
        frames(3);
        key("keyReleased", keyCode);
        frames(3);
    }

    static void key(String what, int keyCode) {
        try {
            Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(what, int.class);
            m.setAccessible(true);
            m.invoke(get("instance"), keyCode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets n frames of the run loop pass. */
    static void frames(int n) {
        int target = num("frameTotal") + n;
        waitFor(() -> num("frameTotal") >= target, 10000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for screen state s, and for its menu's opening animation (about a second). */
    static void waitForState(int s) {
        waitFor(() -> state() == s, 30000);
        frames(15);
    }

    /**
     * From the start to play in chapter 1: no sound, the title, new game, the first hero under
     * its preset name, the loader, and the map fly-over stepped through.
     */
    static void newGame() {
        toMenu(false);
        press(KEY_5);
        heroIntoPlay();
    }

    /**
     * From new game's hero choice: the first hero under its preset name, the loader, the fly-over,
     * into play. After a conversation the first confirm only arms the name's typing.
     */
    static void heroIntoPlay() {
        waitForState(7);
        for (int i = 0; i < 3 && !(Boolean) get("inputBusy"); i++) {
            press(KEY_5);
        }
        press(FIRE);
        waitFor(() -> state() == 4 && (Boolean) get("finished"), 30000);
        intoPlay();
    }

    /** From the loader's end through the map fly-over, where there is one, into play. */
    static void intoPlay() {
        press(KEY_5);
        waitFor(() -> state() != 4, 30000);
        while (state() == 21) {
            press(KEY_5);
        }
        waitForState(15);
    }

    static Object player() {
        return get("player");
    }

    /** A field of an actor (PlayerStats). */
    static int actor(Object actor, String name) {
        return (Integer) field(actor, name);
    }

    /** A field of an object of the program, such as an actor's params. */
    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void field(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs r while the run loop stands still (hidden, as a hide sets it), then lets 3 frames pass. */
    static void paused(Runnable r) {
        set("hidden", true);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        try {
            r.run();
        } finally {
            set("hidden", false);
        }
        frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        key("keyPressed", keyCode);
        frames(n);
        key("keyReleased", keyCode);
        frames(3);
    }

    /** The screen as it is shown. */
    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        java.awt.Image img = image.getImage();
        BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(img, 0, 0, null);
        return b;
    }

    static void save(String name) {
        try {
            ImageIO.write(screen(), "png", new File("target/" + name + ".png"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the start to the main menu, answering the sound question. */
    static void toMenu(boolean sound) {
        start();
        waitForState(24);
        if (sound) {
            press(UP);
        }
        press(KEY_5);
        waitForState(3);
        press(KEY_5);
        waitForState(6);
    }

    /** The text id of the menu entry under the cursor. */
    static int entry() {
        return ((int[]) get("listItems"))[num("selectedIndex")] & 0xfffffff;
    }

    /** Moves the menu's cursor down to the entry with text id, and selects it. */
    static void choose(int id) {
        for (int i = 0; i < 12 && entry() != id; i++) {
            press(DOWN);
        }
        press(KEY_5);
    }

    /** Whether the program's sound player is playing. */
    static boolean playing() {
        int current = (Integer) get("SoundPlayer", "currentPlayer");
        Object[] players = (Object[]) get("SoundPlayer", "players");
        return current != -1 && ((javax.microedition.media.Player) players[current]).getState() == javax.microedition.media.Player.STARTED;
    }

    /** The host pauses (pauseApp) or resumes (startApp) the MIDlet. */
    static void host(String call) {
        try {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            m.getClass().getMethod(call).invoke(m);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many pixels differ between two screens. */
    static int differing(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
            }
        }
        return n;
    }
}
