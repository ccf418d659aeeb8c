/*
 * Opens the about screen (6) from the fifth title entry, reached by five RIGHT presses, and checks
 * that the left soft key returns to the title (2).
 */
import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutOpensFromTheTitleAndReturns() {
        Phone.start();
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 6);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
