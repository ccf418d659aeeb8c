/*
 * Pound during a race reaches state 56, and after Phone.payUnpaid(7) the timer is no higher than
 * before, so no time was added.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimePurchaseTest {
    @Test
    public void poundInARaceOffersTimeThatStaysUnpaid() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.key(Phone.POUND);
        Phone.waitFor("MainCanvas.state", 56);
        int timer = Phone.num("GameWorld.timer");
        Phone.payUnpaid(7);
        assertTrue(Phone.num("GameWorld.timer") <= timer);
    }
}
