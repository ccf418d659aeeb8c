/*
 * In a race on course 0, DOWN on note 0 rates 4 with no points and no combo; the shown keys on
 * notes 1 to 3 then rate 3, raise the combo and total 100, 200, 400, which pendingScore counts up
 * to.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoteHitTest {
    @Test
    public void theShownKeyScoresAndRaisesTheComboAndAWrongKeyResetsIt() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.live(0);
        Phone.key(Phone.DOWN);
        assertEquals(4, Phone.num("GameWorld.player.rating"));
        assertEquals(0, Phone.num("GameWorld.combo"));
        assertEquals(0, Phone.num("GameWorld.accScore"));
        int[] keys = {Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        // Running totals: 100, then +100 at combo 1, then +200 at combo 2.
        int[] scores = {100, 200, 400};
        for (int i = 0; i < keys.length; i++) {
            Phone.live(i + 1);
            Phone.key(keys[i]);
            assertEquals(3, Phone.num("GameWorld.player.rating"));
            assertEquals(i + 1, Phone.num("GameWorld.combo"));
            assertEquals(scores[i], Phone.num("GameWorld.accScore"));
        }
        Phone.waitUntil("the score shown to count up", 5000, new Phone.Check() {
            public boolean ok() {
                return Phone.num("GameWorld.pendingScore") == 400;
            }
        });
    }
}
