import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Chapter select: the open chapters of the progress, and one of them started. */
public class ChapterSelectIT {

    @Test
    public void theOpenChaptersAreListedAndOneStarts() {
        Harness.toMenu(false);
        // the progress of a saved game in the second chapter: 155 and 156 are open, the rest closed
        Harness.set("bestLevel", 3);
        Harness.set("playerName", "Ben");
        Harness.choose(74);
        Harness.waitForState(9);
        int[] entries = (int[]) Harness.get("listItems");
        int open = 0;
        for (int i = 0; i < Harness.num("itemCount"); i++) {
            open += (entries[i] & 0x20000000) == 0 ? 1 : 0;
        }
        assertEquals(2, open);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        assertEquals(158, Harness.entry());
        // a closed chapter does not start
        Harness.press(Harness.KEY_5);
        Harness.frames(10);
        assertEquals(9, Harness.state());
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        assertEquals(155, Harness.entry());
        // the first chapter's bonus entry starts it at its checkpoint
        Harness.press(Harness.DOWN);
        assertEquals(156, Harness.entry());
        Harness.press(Harness.KEY_5);
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        assertEquals(11, Harness.num("currentChapter"));
        Harness.intoPlay();
        assertEquals(60, Harness.actor(Harness.player(), "worldX") >> 8);
    }
}
