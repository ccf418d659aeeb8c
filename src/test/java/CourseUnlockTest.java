/*
 * Selecting the locked second course opens the pay prompt (54); with no SMS service the payment
 * fails back to that prompt, the course stays locked and selecting again prompts again.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CourseUnlockTest {
    @Test
    public void aLockedCourseAsksForPaymentAndStaysLocked() {
        Phone.start();
        Phone.chooseCharacter(0);
        Phone.menu(0);
        Phone.waitFor("MainCanvas.state", 29);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 54);
        Phone.payUnpaid(29);
        assertFalse(((boolean[][]) Phone.get("MainCanvas.unlocked"))[0][1]);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 54);
    }
}
