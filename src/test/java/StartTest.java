/*
 * Right after start, with no key pressed, previousState is -1 and frame is 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheTitleOnItsOwn() {
        Phone.start();
        assertEquals(-1, Phone.num("MainCanvas.previousState"));
        assertEquals(0, Phone.num("MainCanvas.frame"));
    }
}
