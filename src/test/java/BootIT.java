import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Start to the main menu: boot, splash, loading, the sound question, the title, the menu. */
public class BootIT {

    @Test
    public void bootsThroughTheSoundQuestionAndTitleToTheMainMenu() {
        Harness.start();
        Harness.waitForState(24);
        assertEquals(1, Harness.num("questionKind"));
        // The question opens on "No"; down moves to "Yes"
        assertEquals(1, Harness.num("selectedIndex"));
        Harness.press(Harness.KEY_5);
        Harness.waitForState(3);
        assertFalse((Boolean) Harness.get("soundEnabled"));
        Harness.press(Harness.KEY_5);
        Harness.waitForState(6);
        int first = Harness.num("selectedIndex");
        Harness.press(Harness.DOWN);
        Harness.frames(5);
        assertNotEquals(first, Harness.num("selectedIndex"));
        Harness.save("main-menu");
    }
}
