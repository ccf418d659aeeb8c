/*
 * Opens help (5), whose page is MainCanvas.frame. It checks LEFT on page 0 stays at 0, four RIGHT
 * presses stop at 3, LEFT steps back to 2, and SELECT returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void fourPagesTurnAndStopAtBothEnds() {
        Phone.start();
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 5);
        // Gives the help screen 300 ms before the first key.
        Phone.pause(300);
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num("MainCanvas.frame"));
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(3, Phone.num("MainCanvas.frame"));
        Phone.key(Phone.LEFT);
        assertEquals(2, Phone.num("MainCanvas.frame"));
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
