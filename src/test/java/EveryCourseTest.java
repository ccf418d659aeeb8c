/*
 * Unlocks the other two characters and all courses, then plays all nine stages in order, three
 * courses per character. For each it checks a finish with at least ten presses and the required
 * score, and each character's total growing by that score. It also checks the profile stage capped
 * at 6, the pass count rising by one, and the course list after each race but the last, which
 * leads to screen 18 and then the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class EveryCourseTest {
    /**
     * Indexed by character, matching totals[character] below.
     */
    private static final String[] TOTALS = {"GameWorld.scoreBasic", "GameWorld.scoreSpecial", "GameWorld.scoreBonus"};

    @Test
    public void eachCourseIsFinishedInTimeAndScoresAndTheLastEndsTheGame() {
        Phone.start();
        // The paid unlocks of the other two characters and of every course.
        Phone.set("MainCanvas.course2Cleared", Boolean.TRUE);
        Phone.set("MainCanvas.course3Cleared", Boolean.TRUE);
        boolean[][] unlocked = (boolean[][]) Phone.get("MainCanvas.unlocked");
        for (int c = 0; c < 3; c++) {
            Arrays.fill(unlocked[c], true);
        }
        int[] totals = new int[3];
        for (int stage = 0; stage < 9; stage++) {
            // Stage 4, for example, is character 1 on course row 1.
            int character = stage / 3;
            Phone.startRace(character, stage % 3);
            assertEquals(stage, Phone.num("GameWorld.stage"));
            assertTrue(Phone.playRace(false) >= 10);
            // finished: the celebration, then the score panel
            assertEquals("course " + stage, 30, Phone.num("MainCanvas.state"));
            assertEquals(23, Phone.num("GameWorld.player.state"));
            int score = Phone.num("GameWorld.accScore");
            assertTrue("course " + stage, score >= Phone.num("MainCanvas.requiredScore"));
            Phone.waitFor("MainCanvas.state", 59);
            totals[character] += score;
            assertEquals(totals[character], Phone.num(TOTALS[character]));
            // After stage 7, for example, min(8, 6) = 6.
            assertEquals(Math.min(stage + 1, 6), Phone.num("MainCanvas.profileStage"));
            assertEquals(stage + 1, Phone.num("Player.passCount"));
            // Gives back the game's own frame delay before leaving the score panel.
            Phone.clock(0);
            Phone.key(Phone.RIGHT_SOFT);
            if (stage < 8) {
                Phone.waitFor("MainCanvas.state", 29);
                // The counting-up score is back at 0 once the course list shows.
                assertEquals(0, Phone.num("GameWorld.pendingScore"));
                Phone.toTitle();
            } else {
                Phone.waitFor("MainCanvas.state", 18);
                Phone.waitFor("MainCanvas.state", 2);
            }
        }
    }
}
