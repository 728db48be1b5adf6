import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The conversations list, opened by its code in the main menu, and one conversation played; play
 * after it holds its own.
 */
public class ConversationsIT {

    static String text(int id) {
        return (String) Harness.call("getText", id);
    }

    @Test
    public void theCodeOpensTheListAndAConversationPlaysItsLinesChoiceAndMeterAndPlayAfterHoldsItsOwn() {
        Harness.toMenu(false);
        int newGame = Harness.entry();
        int items = Harness.num("itemCount");
        for (int digit : new int[] {9, 0, 0, 9}) {
            Harness.press(48 + digit);
        }
        assertEquals(items + 1, Harness.num("itemCount"));
        // Up from the first item wraps to the last one, the conversations
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(22);
        assertEquals(26, Harness.num("itemCount"));
        assertEquals("Conversation 26", text(((int[]) Harness.get("listItems"))[25]));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.KEY_5);
        Harness.frames(10);
        assertEquals("Conversation 3, line 1", Harness.get("currentText"));
        int pixel = Harness.screen().getRGB(88, 150);
        Harness.press(Harness.KEY_5);
        assertEquals("Conversation 3, line 2", Harness.get("currentText"));
        // the player's line is drawn in the box's other colour
        assertNotEquals(pixel, Harness.screen().getRGB(88, 150));
        Harness.press(Harness.KEY_5);
        assertEquals("Conversation 3, question", Harness.get("currentText"));
        Harness.press(Harness.KEY_5);
        assertEquals(2, Harness.num("choiceListState"));
        int[] rows = (int[]) Harness.get("answerOrder");
        int[] answers = (int[]) Harness.get("answerTextIds");
        int row = 0;
        while (!text(answers[rows[row]]).equals("Answer: best")) {
            row++;
            Harness.press(Harness.DOWN);
        }
        Harness.save("conversation-answers");
        Harness.press(Harness.KEY_5);
        assertEquals("BEST", Harness.get("bonusText"));
        assertEquals("Conversation 3, reply to the best answer", Harness.get("currentText"));
        // the answer's +10 fills the meter
        Harness.waitFor(() -> Harness.num("loadProgress") == 10, 5000);
        Harness.save("conversation-reply");
        Harness.press(Harness.KEY_5);
        assertEquals("Conversation 3, last line", Harness.get("currentText"));
        Harness.press(Harness.KEY_5);
        assertFalse((Boolean) Harness.get("conversationOpen"));
        // back to the main menu and a new game: play starts on its own screen, and the chapter's
        // character opens its own conversation, not the list's
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
        Harness.choose(newGame);
        Harness.heroIntoPlay();
        assertEquals(0, Harness.num("currentScreen"));
        GameplayIT.talk(78, 60, Harness.RIGHT);
        assertEquals("Conversation 1, line 1", Harness.get("currentText"));
    }
}
