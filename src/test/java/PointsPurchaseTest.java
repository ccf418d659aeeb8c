/*
 * Goes from menu entry 1 into the shop, presses pound to reach state 55, and checks that coins are
 * still 0 after Phone.payUnpaid(10).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PointsPurchaseTest {
    @Test
    public void poundInTheShopOffersPointsThatStayUnpaid() {
        Phone.start();
        Phone.chooseCharacter(0);
        Phone.menu(1);
        Phone.waitFor("MainCanvas.state", 57);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 10);
        Phone.key(Phone.POUND);
        Phone.waitFor("MainCanvas.state", 55);
        Phone.payUnpaid(10);
        assertEquals(0, Phone.num("MainCanvas.coins"));
    }
}
