import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** New game with no save: name entry by multi-tap, then the first chapter loads and its map flies over. */
public class NewGameIT {

    static final int KEY_TWO = 50, KEY_FIVE = 53;

    @Test
    public void aNameIsTypedAndTheFirstChapterStarts() {
        Harness.toMenu(false);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(7);
        // the first confirm starts typing over the hero's preset name
        Harness.press(Harness.FIRE);
        Harness.press(KEY_TWO);
        Harness.press(KEY_FIVE);
        Harness.press(KEY_FIVE);
        Harness.press(KEY_FIVE);
        Harness.press(KEY_TWO);
        // back deletes the pending letter; confirm commits the rest
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals("Al", Harness.get("playerName"));
        assertEquals("Al", Harness.call("formatText", "%s0"));
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        assertEquals(11, Harness.num("currentChapter"));
        assertNotNull(Harness.player());
        Harness.intoPlay();
        assertEquals(0, Harness.num("currentScreen"));
    }
}
