import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceFinishTest {
    @Test
    public void aFinishedRaceShowsTheScoreAddsItAndGoesBackToTheCourses() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.playRace(false);
        assertEquals(23, Phone.num("GameWorld.player.state"));
        int score = Phone.num("GameWorld.accScore");
        assertTrue("score " + score, score >= 3000);
        Phone.waitFor("MainCanvas.state", 59);
        assertEquals(score, Phone.num("GameWorld.scoreBasic"));
        assertEquals(1, Phone.num("MainCanvas.profileStage"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 29);
        assertEquals(0, Phone.num("GameWorld.pendingScore"));
    }
}
