/*
 * Two LEFT presses and SELECT on the title reach state 50, where another SELECT and a 300 pause
 * leave it in place; RIGHT_SOFT then brings back state 2.
 */
import org.junit.Test;

public class RankingDialogTest {
    @Test
    public void titleEntrySevenShowsTheDialogUntilASoftKey() {
        Phone.start();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 50);
        Phone.key(Phone.SELECT);
        Phone.pause(300);
        Phone.waitFor("MainCanvas.state", 50);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
