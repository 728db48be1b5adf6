/*
 * Runs a startup gate for a MIDlet: a passed security check builds a Registrator and may start a
 * RegThread, while a failed check blanks the display and ends the MIDlet.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {
  private static Registrator reg = null;

  private static String midletInfo = "High School Hook Ups wapsite.example, /icon.png, GloftHUHS";

  public static void start(MIDlet midlet) {
    boolean passed = false;

    String checkResult = Registrator.CheckMidletsSecutiry(midlet, new String[]{midletInfo});
    // Only an empty check result counts as a pass.
    if (checkResult.compareTo("") == 0) {
      passed = true;
      reg = new Registrator(midlet);
    }
    if (passed) {
      RegThread rt = new RegThread(midlet, reg);
      // If registered and getDemoModeElapsed() is 4 or more, the thread is created but never
      // started.
      if (reg.getDemoModeElapsed() < 4 || !reg.isRegistered()) {
        rt.start();
      }
    } else { // midlet failed the check
      try {
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
  }
}
