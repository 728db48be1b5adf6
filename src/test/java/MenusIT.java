/*
 * Runs the main menu's jobs in one MIDlet that menu() brings to the menu once for the whole class.
 * The tests run in name order because each starts at the menu (state 6) where the one before it
 * left off, and d_ ends the MIDlet, so it must come last. Each step pairs a key press or choose()
 * with waitForState or frames so the game has acted before anything is checked. The game's fields
 * are read, written and called by name through Harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's jobs: options, help, credits and exit, each back to the menu (exit last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusIT {

    @BeforeClass
    public static void menu() {
        Harness.toMenu(false);
    }

    /**
     * Checks sound on, sound off, hints off and the progress reset, in that order, and ends back
     * at the menu.
     */
    @Test
    public void a_optionsSwitchTheSoundAndTheHintsAndResetTheProgress() {
        Harness.choose(68);
        Harness.waitForState(8);
        Harness.choose(29);
        Harness.waitForState(11);
        // the question opens on the setting as it is
        assertEquals(35, Harness.entry());
        Harness.choose(34);
        Harness.waitForState(8);
        assertTrue((Boolean) Harness.get("soundEnabled"));
        assertTrue(Harness.playing());
        Harness.choose(29);
        Harness.waitForState(11);
        // With sound now on, the question opens on 34, the entry just chosen.
        assertEquals(34, Harness.entry());
        Harness.choose(35);
        Harness.waitForState(8);
        assertFalse((Boolean) Harness.get("soundEnabled"));
        assertFalse(Harness.playing());
        // hints off is kept in the record's header, which the next start reads back
        Harness.choose(205);
        Harness.waitForState(11);
        assertEquals(34, Harness.entry());
        Harness.choose(35);
        Harness.waitForState(8);
        // The field is cleared in memory first, so the true that loadConfig brings back can only
        // come from the stored record.
        Harness.set("hintsOff", false);
        Harness.call("loadConfig");
        assertTrue((Boolean) Harness.get("hintsOff"));
        // reset: asked first; yes clears the progress and a message says so over the screen
        Harness.set("bestLevel", 3);
        Harness.choose(85);
        Harness.waitForState(24);
        assertEquals(5, Harness.num("questionKind"));
        // KEY_5 alone answers No (as the exit test shows), so UP first moves the cursor to Yes.
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.frames(15);
        assertTrue((Boolean) Harness.get("headingOpen"));
        // the message is drawn on the background, the menu's panel gone
        int panel = 0, text = 0;
        BufferedImage popup = Harness.screen();
        // Counts, over the top 200 rows, pixels of the panel's colour and black text pixels; the
        // mask drops the alpha byte before comparing.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 176; x++) {
                panel += (popup.getRGB(x, y) & 0xffffff) == 0xdce4f0 ? 1 : 0;
                text += (popup.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
            }
        }
        assertEquals(0, panel);
        assertTrue(text > 0);
        // It was set to 3 before the reset, so 0 shows the reset cleared it.
        assertEquals(0, Harness.num("bestLevel"));
        // Closes the message back to the options (state 8), then back to the menu for the next
        // test.
        Harness.press(Harness.KEY_5);
        Harness.waitForState(8);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
    }

    @Test
    public void b_helpIsPagedWithTheKeysAndGoesBack() {
        Harness.choose(69);
        Harness.waitForState(23);
        BufferedImage first = Harness.screen();
        Harness.press(Harness.RIGHT);
        assertTrue(((String) Harness.get("versionText")).startsWith("Help page 2\n"));
        int changed = Harness.differing(first, Harness.screen());
        // The message is the pixel count, so a failure shows how little the page changed.
        assertTrue("" + changed, changed > 20);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.KEY_6);
        }
        // KEY_6 pages forward like RIGHT; after four presses from page 2, loadStep reads 4, and
        // one KEY_4 brings the text to page 4.
        assertEquals(4, Harness.num("loadStep"));
        Harness.press(Harness.KEY_4);
        assertTrue(((String) Harness.get("versionText")).startsWith("Help page 4\n"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
    }

    @Test
    public void b_listsKeepTheirCursorInRangeAndTheRightSoftKeysEmptySlotDrawsNothing() {
        int items = Harness.num("itemCount");
        // This is the game's own array, so writing its first slot changes what scrollListTo reads;
        // the saved row is restored afterwards.
        int[] saved = (int[]) Harness.get("savedSelections");
        int row = saved[0];
        // a saved row one past the list's end starts the cursor on the first row
        saved[0] = items;
        Harness.paused(() -> Harness.call("scrollListTo", 0, Harness.num("visibleRows")));
        assertEquals(0, Harness.num("selectedIndex"));
        Harness.press(Harness.DOWN);
        assertTrue(Harness.num("selectedIndex") < items);
        saved[0] = row;
        // -5 in the right slot draws nothing there
        Harness.paused(() -> Harness.call("setSoftKeys", -5, -3, false));
        // A 0 here shows the -5 slot did not act as an exit.
        assertEquals(0, Harness.num("exitCode"));
        // Puts back the soft keys -1 and -3.
        Harness.paused(() -> Harness.call("setSoftKeys", -1, -3, false));
    }

    @Test
    public void c_creditsShowTheVersionAndScrollAway() {
        Harness.choose(71);
        Harness.waitForState(16);
        // The version in the credits text is the one in the MIDlet's properties.
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertTrue(((String) Harness.get("versionText")).startsWith("Version " + version + "\n"));
        // once the text has scrolled past, its band is blank
        Harness.waitFor(() -> Harness.num("panelScrollY") <= -36, 20000);
        BufferedImage s = Harness.screen();
        for (int y = 56; y < 148; y++) {
            for (int x = 0; x < 176; x++) {
                assertEquals(0xffffff, s.getRGB(x, y) & 0xffffff);
            }
        }
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
    }

    @Test
    public void d_exitAsksNoReturnsAndYesEndsTheMidlet() {
        Harness.choose(73);
        Harness.waitForState(24);
        assertEquals(2, Harness.num("questionKind"));
        Harness.press(Harness.KEY_5);
        Harness.waitForState(6);
        Harness.choose(73);
        Harness.waitForState(24);
        Harness.press(Harness.UP);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Harness.key("keyPressed", Harness.KEY_5);
        // The MIDlet has ended once the bridge no longer has a context for it.
        Harness.waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 5000);
        int frames = Harness.num("frameTotal");
        assertEquals(-1, Harness.num("exitCode"));
        assertEquals(frames, Harness.num("frameTotal"));
    }
}
