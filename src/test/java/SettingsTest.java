/*
 * Three RIGHT presses and SELECT on the title reach state 4, where RIGHT sets soundEnabled to 1
 * and LEFT sets it back to 0; RIGHT_SOFT then returns to state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void rightSwitchesSoundOffAndLeftOn() {
        Phone.start();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 4);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.num("MainCanvas.instance.soundEnabled"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num("MainCanvas.instance.soundEnabled"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
