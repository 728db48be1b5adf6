import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A new game's first chapter: walking, walls, the camera, talking, the pause menu. */
public class GameplayIT {

    @BeforeClass
    public static void play() {
        Harness.newGame();
    }

    @Test
    public void theRoomIsWalkedAndItsWallsStopThePlayer() {
        Object p = Harness.player();
        int y = Harness.actor(p, "worldY") >> 8;
        Harness.hold(Harness.UP, 40);
        int top = Harness.actor(p, "worldY") >> 8;
        assertTrue(top < y);
        // the top wall is row 0 (12 px) and the player's box reaches 6 px from its centre
        assertTrue(top >= 12 + 6);
        int x = Harness.actor(p, "worldX") >> 8;
        Harness.hold(Harness.RIGHT, 60);
        assertTrue(Harness.actor(p, "worldX") >> 8 > x + 100);
        // the view has scrolled after the player: the map layer's scroll x
        assertTrue(((int[][]) Harness.get("SoundPlayer2", "levelSize"))[0][12] > 0);
        Harness.save("play");
    }

    @Test
    public void talkingToACharacterOpensTheTextBox() {
        // stand above the character at (36, 84), facing down
        talk(36, 64, Harness.DOWN);
        assertEquals(1, Harness.num("fadeLevel"));
        Harness.save("text-box");
        while (Harness.num("fadeLevel") == 1) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.num("fadeLevel"));
    }

    @Test
    public void theChaptersCharacterHoldsAConversationAndRewardsIt() {
        // stand left of the character at (96, 60), facing right
        talk(78, 60, Harness.RIGHT);
        assertEquals(7, Harness.num("fadeLevel"));
        Harness.save("conversation");
        for (int i = 0; i < 40 && Harness.num("fadeLevel") != 0; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.num("fadeLevel"));
        // the block's reward after the conversation: 100 experience
        assertEquals(100, ((Integer) Harness.get("PlayerStats", "goalValue")).intValue());
    }

    @Test
    public void backOpensThePauseMenuAndResumeReturnsToPlay() {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(12);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(15);
    }

    /** Puts the player at (x, y), turns it with the direction key and presses select there. */
    static void talk(int x, int y, int direction) {
        Object actor = Harness.player();
        try {
            java.lang.reflect.Field fx = actor.getClass().getDeclaredField("worldX");
            java.lang.reflect.Field fy = actor.getClass().getDeclaredField("worldY");
            fx.setAccessible(true);
            fy.setAccessible(true);
            fx.setInt(actor, x << 8);
            fy.setInt(actor, y << 8);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Harness.frames(3);
        Harness.hold(direction, 1);
        Harness.press(Harness.FIRE);
        Harness.frames(10);
    }
}
