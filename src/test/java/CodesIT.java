/*
 * Boots to the main menu, keys in the digits 0, 9, 0, 9, and checks that all 24 achievement bits
 * are set with the hint shown. It then switches five debug flags on, switches the first one off
 * again, and checks the program is still at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat code and the debug keys, keyed in the main menu. */
public class CodesIT {

    @Test
    public void theCheatCodeUnlocksTheAchievementsAndTheDebugKeysToggle() {
        Harness.toMenu(false);
        for (int digit : new int[] {0, 9, 0, 9}) {
            // Digit key codes run from 48 upward, as KEY_0 = 48, so 48 + 9 = 57 is key 9.
            Harness.press(48 + digit);
        }
        assertEquals(0xffffff, Harness.num("achievementBits"));
        assertEquals("CHEATER! All Achievements unlocked!", Harness.get("hintText"));
        // keys 1, 3, 7, # and * each flip one debug switch
        int[] keys = {49, 51, 55, 35, 42};
        String[] toggles = {"debugGrid", "debugSprites", "debugCollision", "godMode", "debugInfo"};
        for (int i = 0; i < keys.length; i++) {
            Harness.press(keys[i]);
            assertTrue((Boolean) Harness.get(toggles[i]));
        }
        // A second press of key 1 flips debugGrid back, so each key toggles its flag.
        Harness.press(49);
        assertFalse((Boolean) Harness.get("debugGrid"));
        // State 6 is the menu that toMenu waits for, so the keys never left it.
        assertEquals(6, Harness.state());
    }
}
