/*
 * Unlocks and starts the first character's third course, saves from the race menu, quits to the
 * title, then continues from the title's second entry. It checks that the race resumes on stage 2
 * with the timer near 3000.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRacesTheSavedCourseAgain() {
        Phone.start();
        ((boolean[][]) Phone.get("MainCanvas.unlocked"))[0][2] = true;
        Phone.startRace(0, 2);
        Phone.raceMenu(1);
        Phone.waitFor("MainCanvas.state", 49);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 7);
        Phone.raceMenu(5);
        Phone.waitFor("MainCanvas.state", 2);
        // Quitting leaves stage at 0, so the 2 read later can only come from the save.
        Phone.waitFor("GameWorld.stage", 0);

        Phone.key(Phone.RIGHT);
        Phone.clock(1);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 57);
        assertEquals(2, Phone.num("GameWorld.stage"));
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 7);
        assertEquals(2, Phone.num("GameWorld.stage"));
        // Allowed within 10 of 3000, as the timer is read after the race screen shows and may have
        // ticked.
        assertEquals(3000, Phone.num("GameWorld.timer"), 10);
    }
}
