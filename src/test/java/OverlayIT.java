import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The promotion overlay (state 25) opened from the main menu's items. */
public class OverlayIT {

    @Test
    public void theItemsOpenTheOverlayWithItsTextAndItClosesToTheMenu() {
        Harness.toMenu(true);
        Harness.choose(67);
        Harness.waitForState(25);
        // the overlay shows its waiting text while it would fetch the offer
        assertEquals(Harness.call("getText", 36), Harness.get("ImageUtil", "text"));
        // back closes it, with the sound stopped
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
        assertFalse(Harness.playing());
        Harness.choose(64);
        Harness.waitForState(25);
        // hidden and shown while open, it stays open
        Harness.host("pauseApp");
        Harness.host("startApp");
        Harness.frames(10);
        assertEquals(25, Harness.state());
        assertTrue((Boolean) Harness.get("ImageUtil", "active"));
        Harness.press(Harness.KEY_5);
        Harness.waitForState(6);
    }
}
