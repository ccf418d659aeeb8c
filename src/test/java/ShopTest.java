/*
 * Buys the first shop item twice by way of shop and buyFirstItem. With no points the purchase
 * fails and styleFirst stays 0. With scoreBasic set to 20000 before the character is chosen again,
 * the purchase succeeds and styleFirst becomes 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void aCostumeIsRefusedWithoutThePointsAndBoughtWithThem() {
        Phone.start();
        Phone.chooseCharacter(0);
        shop();
        buyFirstItem();
        assertTrue(Phone.is("MainCanvas.instance.purchaseFailed"));
        assertEquals(0, Phone.num("TileMap.styleFirst"));
        Phone.key(Phone.SELECT);
        // SELECT dismisses the refusal without starting an exchange confirmation.
        assertFalse(Phone.is("MainCanvas.instance.confirmingExchange"));

        // The back button, item 6, is left of item 0.
        Phone.key(Phone.LEFT);
        assertEquals(6, Phone.num("MainCanvas.frame"));
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 32);
        Phone.key(Phone.RIGHT_SOFT);
        // Points won in races count once the character is chosen again.
        Phone.set("GameWorld.scoreBasic", 20000);
        Phone.portrait();
        Phone.key(Phone.SELECT);
        shop();
        buyFirstItem();
        assertTrue(Phone.is("MainCanvas.instance.purchaseDone"));
        assertEquals(2, Phone.num("TileMap.styleFirst"));
        // The price is kept as coins of -15000 while score stays at 20000, so score plus coins
        // leaves 5000.
        assertEquals(-15000, Phone.num("MainCanvas.coins"));
        assertEquals(5000, Phone.num("MainCanvas.score") + Phone.num("MainCanvas.coins"));
    }

    private static void shop() {
        Phone.menu(1);
        Phone.waitFor("MainCanvas.state", 57);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 10);
    }

    private static void buyFirstItem() {
        Phone.key(Phone.SELECT);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
    }
}
