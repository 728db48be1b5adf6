import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The door at each chapter's end saves, shows the reward and loads the next chapter; the last
 * chapter's door plays the ending, which leads back to the main menu.
 */
public class ChapterIT {

    @Test
    public void theDoorsLeadThroughTheSevenChaptersToTheEnding() {
        Harness.newGame();
        for (int c = 0; c < 7; c++) {
            assertEquals(11 + c, Harness.num("currentChapter"));
            assertEquals(1 + c, Harness.num("currentBlock"));
            // stand above the door at (200, 180) or (30, 180), facing down
            GameplayIT.talk(c % 2 == 0 ? 200 : 30, 162, Harness.DOWN);
            Harness.frames(10);
            if (c == 6) {
                break;
            }
            // the chapter's reward panel, closed with a key
            Harness.save("reward");
            Harness.press(Harness.FIRE);
            Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
            Harness.intoPlay();
        }
        // each chapter entered opened the chapter list up to it: now every entry
        assertEquals(11, Harness.num("bestLevel"));
        Harness.waitFor(() -> {
            Harness.press(Harness.FIRE);
            return Harness.num("currentScreen") == 27;
        }, 30000);
        Harness.save("ending");
        // select skips the ending's scrolling text and pages; then the overlay, then the menu
        Harness.waitFor(() -> {
            Harness.press(Harness.FIRE);
            return Harness.state() == 25;
        }, 60000);
        Harness.press(Harness.FIRE);
        Harness.waitForState(6);
    }
}
