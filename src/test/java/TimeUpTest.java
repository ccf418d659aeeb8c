/*
 * With live(0) and one UP press, the race after Phone.clock(1) passes states 28, 15 and 29 with
 * Player.speed at 5. scoreBasic then equals the accScore read just after the press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUpTest {
    @Test
    public void missedNotesLeaveTheSpeedTooLowAndTheTimeRunsOut() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.live(0);
        Phone.key(Phone.UP);
        int score = Phone.num("GameWorld.accScore");
        Phone.clock(1);
        Phone.waitFor("MainCanvas.state", 28);
        assertEquals(5, Phone.num("Player.speed"));
        Phone.waitFor("MainCanvas.state", 15);
        Phone.waitFor("MainCanvas.state", 29);
        assertEquals(score, Phone.num("GameWorld.scoreBasic"));
    }
}
