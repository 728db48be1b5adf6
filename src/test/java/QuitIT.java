import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting to the main menu keeps a game that has made progress: Continue takes it up again. */
public class QuitIT {

    @Test
    public void quittingAfterTheChaptersRewardKeepsTheGame() {
        Harness.newGame();
        // the first chapter's door: its reward, an item, then the second chapter
        GameplayIT.talk(200, 162, Harness.DOWN);
        Harness.frames(10);
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        Harness.intoPlay();
        PauseMenuIT.choose(3);
        Harness.waitForState(24);
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(6);
        assertTrue((Boolean) Harness.get("savedGameExists"));
        Harness.choose(94);
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        Harness.intoPlay();
        assertEquals(12, Harness.num("currentChapter"));
    }
}
