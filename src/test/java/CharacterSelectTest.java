/*
 * Scrolls the first character's profile past its end, switches to the second character and back,
 * then picks the first and checks that the main menu (32) has her as player and shows the score
 * preset here. RIGHT_SOFT then '9' lead back to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharacterSelectTest {
    @Test
    public void theProfileScrollsWithinItsLinesAndAChoiceOpensHerMenu() {
        Phone.start();
        Phone.set("GameWorld.scoreBasic", 700);
        Phone.key(Phone.SELECT);
        Phone.portrait();
        for (int i = 0; i < 15; i++) {
            Phone.key(Phone.DOWN);
        }
        // 17 profile lines, 5 shown at a time
        assertEquals(12, Phone.num("MainCanvas.scrollOffset"));
        // Fifteen DOWN presses stopped at 17 - 5 = 12; one UP moves back to 11.
        Phone.key(Phone.UP);
        assertEquals(11, Phone.num("MainCanvas.scrollOffset"));
        // Switching character also resets the scroll to 0.
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.num("MainCanvas.character"));
        assertEquals(0, Phone.num("MainCanvas.scrollOffset"));
        Phone.portrait();
        Phone.key(Phone.LEFT);
        Phone.portrait();
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 32);
        assertEquals(0, Phone.num("GameWorld.player.character"));
        assertEquals(700, Phone.num("MainCanvas.score"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.portrait();
        Phone.key('9');
        Phone.waitFor("MainCanvas.state", 2);
    }
}
