import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        assertEquals(1, Harness.num("currentScreen"));
        Harness.save("text-box");
        while (Harness.num("currentScreen") == 1) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.num("currentScreen"));
    }

    @Test
    public void theChaptersCharacterHoldsAConversationAndRewardsIt() {
        // stand left of the character at (96, 60), facing right
        talk(78, 60, Harness.RIGHT);
        assertEquals(7, Harness.num("currentScreen"));
        Harness.save("conversation");
        for (int i = 0; i < 40 && Harness.num("currentScreen") != 0; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(0, Harness.num("currentScreen"));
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

    @Test
    public void actorsFreeTheGroundTheyBlockedMeasureDistancesAndPickQueuedEvents() throws InterruptedException {
        Object p = Harness.player();
        Harness.paused(() -> {
            // the player as a kind 16 actor at (36, 48) on frame 0 blocks the cells under its box
            int[] params = (int[]) Harness.field(p, "params");
            int[] saved = params.clone();
            int x = Harness.actor(p, "worldX"), y = Harness.actor(p, "worldY");
            Harness.field(p, "worldX", 36 << 8);
            Harness.field(p, "worldY", 48 << 8);
            Harness.field(p, "kind", 16);
            params[0] = 0;
            params[1] = 1;
            params[4] = 0;
            byte[] map = (byte[]) Harness.get("collisionMap");
            byte[] before = map.clone();
            Harness.call("markSolidArea", p);
            assertTrue((Boolean) Harness.call("isBlocked", 2, 3));
            Harness.call("clearSolidArea", p);
            assertArrayEquals(before, map);
            Harness.field(p, "kind", 15);
            System.arraycopy(saved, 0, params, 0, saved.length);
            Harness.field(p, "worldX", x);
            Harness.field(p, "worldY", y);
            // a character whose look column holds -1 gets no graphics and is not drawn
            Object npc = Harness.call("PlayerStats.findActor", 10);
            Object gfx = Harness.field(npc, "gfxState");
            int look = Harness.actor(npc, "spriteIndex");
            Harness.field(npc, "gfxState", null);
            Harness.field(npc, "spriteIndex", -1);
            Harness.call("PlayerStats.updateAllStates");
            assertNull(Harness.field(npc, "gfxState"));
            Harness.field(npc, "gfxState", gfx);
            Harness.field(npc, "spriteIndex", look);
        });
        // 30 px across and down is about 42 px: farther than the 30 px (7680) that wakes an actor
        assertTrue((Integer) Harness.call("PlayerStats.approxDistance", 0, 0, 7680, 7680) > 7680);
        // a round of queued events whose only character is already taken ends
        int[] params = (int[]) Harness.field(Harness.call("PlayerStats.findActor", 10), "params");
        int taken = params[18];
        params[18] = 1;
        Harness.call("PlayerStats.clearEvents");
        for (int i = 0; i < 5; i++) {
            Harness.call("PlayerStats.pushEvent", 10);
        }
        Thread t = new Thread(() -> Harness.call("PlayerStats.resolveEvents"));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
        params[18] = taken;
    }

    @Test
    public void theActionTablesStayPackedWhenAFullListLosesOne() {
        int[] old = ((int[]) Harness.get("PlayerStats", "slotList")).clone();
        int selected = (Integer) Harness.get("PlayerStats", "selectedSlot");
        Harness.call("PlayerStats.initTables");
        for (int v = 100; v < 115; v++) {
            Harness.call("PlayerStats.addTable", v);
        }
        Harness.call("PlayerStats.removeTable", 100);
        int[] list = (int[]) Harness.get("PlayerStats", "slotList");
        assertEquals(114, list[13]);
        assertEquals(-1, list[14]);
        Harness.call("PlayerStats.initTables");
        for (int v : old) {
            if (v > -1) {
                Harness.call("PlayerStats.addTable", v);
            }
        }
        if (old[selected] > -1) {
            Harness.call("PlayerStats.addTable", old[selected]);
        }
    }

    @Test
    public void cutSceneScriptsReadEachPartAndCommandOnce() {
        Harness.paused(() -> {
            byte[] script = (byte[]) Harness.get("scriptBytes");
            // groups of tiles 5, 7 and 5 with one part each, of 1, 9 and 3 steps: tile 5's longest is 3
            byte[] s = new byte[10 + 7 + 31 + 13];
            System.arraycopy(new byte[] {3, 5, 0, 1, 7, 0, 1, 5, 0, 1}, 0, s, 0, 10);
            s[12] = 1;
            s[19] = 9;
            s[50] = 3;
            Harness.call("loadScript", s);
            assertEquals(3, Harness.call("maxPartValue", 5));
            // a part of type 3 starts its steps after its two extra bytes
            Harness.call("loadScript", new byte[] {1, 5, 0, 1, 3, 0, 0, 0, 1, 0, 2, 0, 0});
            Harness.call("initPart", 0, false);
            assertEquals(10, ((int[]) Harness.get("partScriptStart"))[0]);
            Harness.call("loadScript", script);
            // command 112 looks up each of its two ids once
            Object[] code = {Harness.get("entryCount"), Harness.get("jumpTargets"), Harness.get("blockCommandCounts"), Harness.get("scriptCode")};
            byte[] data = {112, 2, 0x15, 0x27, 7, 0};
            Harness.set("entryCount", 1);
            Harness.set("jumpTargets", new int[] {0});
            Harness.set("blockCommandCounts", new byte[] {1});
            Harness.set("scriptCode", data);
            Harness.call("patchOperands", (Object) new int[][] {{}, {10005}, {7}});
            assertArrayEquals(new byte[] {112, 2, 0, 0, 0, 0}, data);
            Harness.set("entryCount", code[0]);
            Harness.set("jumpTargets", code[1]);
            Harness.set("blockCommandCounts", code[2]);
            Harness.set("scriptCode", code[3]);
        });
    }

    @Test
    public void aTextBoxThatEndsTheScenesStepGoesBackToTheScene() {
        Object log = Harness.get("errorLog");
        Harness.paused(() -> {
            String[] names = {"scriptBytes", "partScriptStart", "partTick", "groupStart", "groupCount"};
            Object[] saved = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                saved[i] = Harness.get(names[i]);
            }
            // the text box, opened from the scene (state 2), on its last page; the group's step is 60
            Harness.set("scriptBytes", new byte[] {1, 0, 1, 60});
            Harness.set("partScriptStart", new int[] {0});
            Harness.set("partTick", new int[] {0});
            Harness.set("groupStart", 0);
            Harness.set("groupCount", 1);
            Harness.set("currentScreen", 1);
            Harness.set("previousState", 2);
            Harness.set("menuState", 2);
            Harness.set("pageIndex", 0);
            Harness.set("pageCount", 1);
            Harness.set("selectedActor", Harness.player());
            Harness.set("pendingBits", 1 << 5);
            Harness.call("updateDialogBox", 1);
            assertEquals(2, Harness.num("currentScreen"));
            for (int i = 0; i < names.length; i++) {
                Harness.set(names[i], saved[i]);
            }
        });
        // the scene's state draws without fault
        assertEquals(log, Harness.get("errorLog"));
        Harness.paused(() -> Harness.call("setScreen", 0));
        assertEquals(0, Harness.num("currentScreen"));
    }

    @Test
    public void theMapFlyOverDrawsTheMarksOfAWindowWithoutFocus() {
        assertEquals(-1, Harness.num("focusWindow"));
        Object log = Harness.get("errorLog");
        Harness.paused(() -> {
            Harness.call("addMessageWindow", 5, 0, 40, 40, -1, 0, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1);
            Harness.call("startIntro");
        });
        Harness.waitForState(21);
        assertEquals(log, Harness.get("errorLog"));
        Harness.save("map-window");
        while (Harness.state() == 21) {
            Harness.press(Harness.KEY_5);
        }
        Harness.waitForState(15);
        Harness.paused(() -> Harness.call("closeWindow", 5));
    }

    /** Puts the player at (x, y), turns it with the direction key and presses select there. */
    static void talk(int x, int y, int direction) {
        Harness.field(Harness.player(), "worldX", x << 8);
        Harness.field(Harness.player(), "worldY", y << 8);
        Harness.frames(3);
        Harness.hold(direction, 1);
        Harness.press(Harness.FIRE);
        Harness.frames(10);
    }
}
