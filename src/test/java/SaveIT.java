import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** A game saved in one run of the MIDlet (record stores in files) is continued in the next. */
public class SaveIT {

    static final String HOME = new File("target/save-home").getAbsolutePath();

    /** The first run, in a JVM of its own: a script counter set, then the chapter's conversation, which saves. */
    public static void main(String[] args) {
        Harness.rms = "file";
        Harness.newGame();
        ((int[]) Harness.get("gameVariables"))[2] = 7;
        GameplayIT.talk(78, 60, Harness.RIGHT);
        for (int i = 0; i < 40 && Harness.num("currentScreen") != 0; i++) {
            Harness.press(Harness.FIRE);
        }
        Harness.frames(10);
        System.exit(0);
    }

    @Test
    public void continueRestoresTheGameSavedInTheLastRun() throws Exception {
        deleteAll(new File(HOME));
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + HOME,
                "-cp", System.getProperty("java.class.path"), "SaveIT").inheritIO().start();
        boolean done = run.waitFor(2, TimeUnit.MINUTES);
        run.destroyForcibly();
        assertTrue(done && run.exitValue() == 0);
        System.setProperty("user.home", HOME);
        Harness.rms = "file";
        Harness.toMenu(false);
        // Continue is shown and chosen; new game above it asks first, and back keeps the save
        assertEquals(94, ((int[]) Harness.get("listItems"))[Harness.num("selectedIndex")] & 0xfffffff);
        Harness.press(Harness.UP);
        Harness.press(Harness.KEY_5);
        Harness.waitForState(24);
        assertEquals(6, Harness.num("questionKind"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitForState(6);
        assertEquals(1, Harness.num("selectedIndex"));
        Harness.press(Harness.KEY_5);
        Harness.waitFor(() -> Harness.state() == 4 && (Boolean) Harness.get("finished"), 30000);
        assertEquals(11, Harness.num("currentChapter"));
        assertEquals("Ben", Harness.get("playerName"));
        Harness.intoPlay();
        // where the player stood, the conversation's reward and the script's counter
        assertEquals(80, Harness.actor(Harness.player(), "worldX") >> 8);
        assertEquals(60, Harness.actor(Harness.player(), "worldY") >> 8);
        assertEquals(100, ((Integer) Harness.get("PlayerStats", "goalValue")).intValue());
        assertEquals(7, ((int[]) Harness.get("gameVariables"))[2]);
        Harness.save("continued");
    }

    static void deleteAll(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        f.delete();
    }
}
