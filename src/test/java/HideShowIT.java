import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The host hides and shows the MIDlet: the run loop and the music stop and come back, and so does the screen. */
public class HideShowIT {

    @Test
    public void hidingStopsTheLoopAndMusicAndShowingBringsThemAndTheScreenBack() throws InterruptedException {
        Harness.toMenu(true);
        assertTrue(Harness.playing());
        BufferedImage shown = Harness.screen();
        Harness.host("pauseApp");
        int frames = Harness.num("frameTotal");
        Thread.sleep(300);
        assertEquals(frames, Harness.num("frameTotal"));
        assertFalse(Harness.playing());
        // meanwhile something else is drawn on the display
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        Graphics g = display.getImage().getGraphics();
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(0, 0, 176, 208);
        Harness.host("startApp");
        Harness.frames(10);
        assertTrue(Harness.playing());
        assertEquals(6, Harness.state());
        assertTrue(Harness.differing(shown, Harness.screen()) < 500);
    }
}
