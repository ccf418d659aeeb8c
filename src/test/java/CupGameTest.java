/*
 * Plays three bar game rounds, unlocked by setting shopReady, guessing wrong, right, then wrong.
 * The score goes 0, 5000, 3000: a wrong guess at 0 stays at 0 and one at 5000 takes away 2000.
 * Answering no at the end returns to the main menu (32).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupGameTest {
    @Test
    public void aRightGuessAddsAndAWrongOneTakesAwayButNeverBelowZero() {
        Phone.start();
        // The paid unlock of the bar game.
        Phone.set("MainCanvas.shopReady", Boolean.TRUE);
        Phone.chooseCharacter(0);
        Phone.menu(3);
        Phone.waitFor("MainCanvas.state", 33);
        // Nine SELECT presses pass the opening screens to the game screen (37).
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("MainCanvas.state", 37);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("MainCanvas.state", 47);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 37);
        Phone.clock(1);

        guess(1);
        assertEquals(0, Phone.num("GameWorld.scoreBasic"));
        Phone.again(true, 37);
        guess(0);
        assertEquals(5000, Phone.num("GameWorld.scoreBasic"));
        Phone.again(true, 37);
        guess(2);
        assertEquals(3000, Phone.num("GameWorld.scoreBasic"));
        Phone.again(false, 32);
    }

    /** Plays a round on normal: the cup chosen is the coin's cup plus the offset. */
    private static void guess(int offset) {
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 36);
        // Offset 0 is the coin's cup; with winningCup 2 and offset 2 the target is (2 + 2) % 3 =
        // 1, one LEFT press.
        int cup = (Phone.num("MainCanvas.winningCup") + offset) % 3;
        for (int i = 0; i < cup; i++) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 35);
        // Leaves the result screen (35) time before again sends its keys.
        Phone.pause(50);
    }
}
