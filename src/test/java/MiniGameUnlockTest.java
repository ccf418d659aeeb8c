/*
 * Both mini game entries, 2 and 3, open the pay prompt (58); with no SMS service each payment
 * fails back to the main menu and neither unlock flag is set.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MiniGameUnlockTest {
    @Test
    public void bothMiniGamesAskForPaymentAndStayLocked() {
        Phone.start();
        Phone.chooseCharacter(0);
        Phone.menu(2);
        Phone.waitFor("MainCanvas.state", 58);
        Phone.payUnpaid(32);
        Phone.menu(3);
        Phone.waitFor("MainCanvas.state", 58);
        Phone.payUnpaid(32);
        assertFalse(Phone.is("MainCanvas.customizeReady"));
        assertFalse(Phone.is("MainCanvas.shopReady"));
    }
}
