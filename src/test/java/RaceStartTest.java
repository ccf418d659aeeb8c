/*
 * Starts course 0, 0 and checks that stage 0 loads with 11 enemies, and that after a 500 pause the
 * timer has dropped and player.y has grown while the canvas stays in state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceStartTest {
    @Test
    public void theFirstCourseLoadsAndTheRaceRuns() {
        Phone.start();
        Phone.startRace(0, 0);
        assertEquals(0, Phone.num("GameWorld.stage"));
        assertEquals(11, ((Object[]) Phone.get("GameWorld.enemies")).length);
        int timer = Phone.num("GameWorld.timer");
        int y = Phone.num("GameWorld.player.y");
        Phone.pause(500);
        assertTrue(Phone.num("GameWorld.timer") < timer);
        assertTrue(Phone.num("GameWorld.player.y") > y);
        assertEquals(7, Phone.num("MainCanvas.state"));
    }
}
