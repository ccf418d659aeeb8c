/*
 * Covers the race canvas with a Form, as a call would, and checks that the race pauses (9). Once
 * the canvas shows again, resumeFromPause goes to 1 and back to 0 while the state is 9 again.
 * RIGHT_SOFT then resumes the race (7).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HideShowTest {
    @Test
    public void aRaceHiddenAndShownAgainIsPaused() {
        Phone.start();
        Phone.startRace(0, 0);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.waitFor("MainCanvas.state", 9);
        display.setCurrent(canvas);
        Phone.waitFor("MainCanvas.instance.resumeFromPause", 1);
        // One race frame runs, then the pause screen shows again.
        Phone.waitFor("MainCanvas.instance.resumeFromPause", 0);
        assertEquals(9, Phone.num("MainCanvas.state"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 7);
    }
}
