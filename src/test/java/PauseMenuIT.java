import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu's items from play: options and their toggles, help, quit and exit (last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuIT {

    @BeforeClass
    public static void play() {
        Harness.newGame();
    }

    @Test
    public void optionsToggleTheSoundAndHelpReturnsToThePauseMenu() {
        assertFalse((Boolean) Harness.get("soundEnabled"));
        choose(1);
        Harness.waitForState(13);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(14);
        // the cursor stands on "off"; "on" is above it
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(13);
        assertTrue((Boolean) Harness.get("soundEnabled"));
        backToPlay();
        choose(2);
        Harness.waitForState(23);
        backToPlay();
    }

    @Test
    public void quitAndExitAskFirstAndQuitLeadsToTheMainMenu() {
        for (int item : new int[] {4, 3}) {
            choose(item);
            Harness.waitForState(24);
            assertEquals(item == 3 ? 4 : 3, Harness.num("questionKind"));
            // "No" goes back to the pause menu
            Harness.press(Harness.KEY_5);
            Harness.waitForState(12);
            Harness.press(Harness.SOFT_RIGHT);
            Harness.waitForState(15);
        }
        choose(3);
        Harness.waitForState(24);
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(6);
        // with no progress made, the game is not kept: a fresh one, no Continue
        assertFalse((Boolean) Harness.get("savedGameExists"));
    }

    /** From a screen opened from the pause menu back to it, and on to play. */
    static void backToPlay() {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(12);
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(15);
    }

    /** Opens the pause menu and selects its item i (0 resume, 1 options, 2 help, 3 quit, 4 exit). */
    static void choose(int i) {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(12);
        for (int k = 0; k < i; k++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.KEY_5);
    }
}
