import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BeachGameTest {
    @Test
    public void theBallBouncingOnTheGirlPicksUpColasUntilItLands() {
        Phone.start();
        // The paid unlock of the beach game.
        Phone.set("MainCanvas.customizeReady", Boolean.TRUE);
        Phone.chooseCharacter(0);
        Phone.menu(2);
        Phone.waitFor("MainCanvas.state", 38);
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("MainCanvas.state", 39);
        Phone.waitUntil("a cola", 20000, new Phone.Check() {
            public boolean ok() {
                return Phone.num("GameWorld.scoreBasic") > 0;
            }
        });

        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("MainCanvas.state", 47);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 39);
        walkAway();
        int score = Phone.num("GameWorld.scoreBasic");
        assertEquals(0, score % 50);
        // 51: the ball has landed, the round is lost
        assertEquals(51, Phone.field(((Object[]) Phone.get("GameWorld.enemies"))[0], "state"));

        Phone.again(true, 39);
        walkAway();
        Phone.again(false, 32);
    }

    /** Holds right: the girl walks from under the ball, which lands and ends the round. */
    private static void walkAway() {
        int x = Phone.num("GameWorld.player.x");
        Phone.press(Phone.RIGHT);
        Phone.waitFor("MainCanvas.state", 40);
        Phone.release(Phone.RIGHT);
        assertTrue(Phone.num("GameWorld.player.x") > x);
    }
}
