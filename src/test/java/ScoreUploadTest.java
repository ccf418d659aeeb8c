/*
 * Plays a race through to state 59, then runs Phone.payUnpaid(29) after Phone.clock(0).
 */
import org.junit.Test;

public class ScoreUploadTest {
    @Test
    public void theUploadAfterARaceStaysUnpaidAndTheRaceCloses() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.playRace(false);
        Phone.waitFor("MainCanvas.state", 59);
        Phone.clock(0);
        Phone.payUnpaid(29);
    }
}
