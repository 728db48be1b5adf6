import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The door at a chapter's end saves and loads the next chapter. */
public class ChapterIT {

    @Test
    public void theDoorLoadsTheNextChapter() {
        Harness.newGame();
        // stand above the door at (200, 180), facing down
        GameplayIT.setPosition(Harness.player(), 200, 162);
        Harness.frames(3);
        Harness.hold(Harness.DOWN, 1);
        Harness.press(Harness.FIRE);
        // the chapter's reward panel, closed with a key
        Harness.frames(20);
        Harness.save("reward");
        Harness.press(Harness.FIRE);
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        assertEquals(12, Harness.num("currentMode"));
        assertEquals(2, Harness.num("currentBlock"));
        Harness.press(Harness.KEY_5);
        Harness.waitForState(21);
        while (Harness.state() == 21) {
            Harness.press(Harness.KEY_5);
        }
        Harness.waitForState(15);
        Harness.save("chapter-2");
    }
}
