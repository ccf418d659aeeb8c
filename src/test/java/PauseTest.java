/*
 * LEFT_SOFT pauses the race (9) and the timer holds for half a second; LEFT_SOFT again resumes it
 * (7) and the timer counts down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void leftSoftPausesTheRaceAndResumesIt() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("MainCanvas.state", 9);
        int timer = Phone.num("GameWorld.timer");
        Phone.pause(500);
        assertEquals(timer, Phone.num("GameWorld.timer"));
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("MainCanvas.state", 7);
        Phone.pause(300);
        assertTrue(Phone.num("GameWorld.timer") < timer);
    }
}
