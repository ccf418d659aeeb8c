/*
 * Calls Player.judgeKey directly on notes built in the test, outside the emulator, through static
 * GameWorld state that setUp resets. It checks rating and points by ticks live, combo pay and
 * reset, presses before a note is live, the centre note of kind 5, and bonus targets. Each judged
 * note moves enemyIndex or targetIndex on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** How a key press is judged against the live note, or the live bonus target. */
public class JudgeKeyTest {
    /**
     * Built with null; judgeKey is called on it directly.
     */
    private Player player;

    @Before
    public void setUp() {
        player = new Player(null);
        // Three waiting notes (37), so judging note 0 can be checked to leave note 1 alone.
        GameWorld.enemies = notes(3);
        GameWorld.enemyIndex = 0;
        GameWorld.combo = 0;
        GameWorld.accScore = 0;
        GameWorld.pendingScore = 0;
        GameWorld.hitCount = 0;
        GameWorld.bonusScore = 0;
        GameWorld.effects.removeAllElements();
        // Base speed; the tests check how each rating changes it.
        Player.speed = 5;
    }

    private static PlayerSprite[] notes(int count) {
        PlayerSprite[] notes = new PlayerSprite[count];
        for (int i = 0; i < count; i++) {
            notes[i] = new PlayerSprite(null);
            notes[i].state = 37;
        }
        return notes;
    }

    /**
     * Makes the current note live (state 0) with the given kind and ticks live, then judges the
     * key.
     */
    private void press(byte key, int type, int ticksLive) {
        PlayerSprite note = GameWorld.enemies[GameWorld.enemyIndex];
        note.type = (byte) type;
        note.state = 0;
        note.frameStep = ticksLive;
        player.judgeKey(key);
    }

    @Test
    public void theRatingFallsWithTheTicksTheNoteHasBeenLive() {
        // ticks live (timing window 2), rating, points, speed after it
        int[][] table = {{0, 3, 100, 10}, {2, 3, 100, 10}, {3, 2, 65, 10}, {4, 1, 40, 9}, {5, 0, 10, 8}, {6, 6, 0, 5}};
        for (int i = 0; i < table.length; i++) {
            // Called again so each row starts from fresh notes, zero scores and speed 5.
            setUp();
            press((byte) 1, 1, table[i][0]);
            assertEquals("rating at tick " + table[i][0], table[i][1], player.rating);
            assertEquals(table[i][2], GameWorld.accScore);
            assertEquals(table[i][3], Player.speed);
            assertEquals(37, GameWorld.enemies[1].state);
            assertEquals(table[i][1] == 6 ? 39 : 40, GameWorld.enemies[0].state);
            assertEquals(1, GameWorld.enemyIndex);
        }
    }

    @Test
    public void topHitsPayAHundredTimesTheComboAndAWrongKeyResetsIt() {
        GameWorld.enemies = notes(6);
        // Rating-3 hits pay 100, 100, 200, 300: 100 times the combo before the hit, at least 100.
        int[] paid = {100, 100, 200, 300};
        for (int i = 0; i < paid.length; i++) {
            int before = GameWorld.accScore;
            press((byte) 2, 2, 0);
            assertEquals(paid[i], GameWorld.accScore - before);
            assertEquals(i + 1, GameWorld.combo);
        }
        // Key 3 on a kind-2 note rates 4, clears the combo, leaves speed 5 and marks note 4 with
        // 39, like a miss.
        press((byte) 3, 2, 1);
        assertEquals(4, player.rating);
        assertEquals(0, GameWorld.combo);
        assertEquals(5, Player.speed);
        assertEquals(39, GameWorld.enemies[4].state);
        assertEquals(5, GameWorld.enemyIndex);
    }

    @Test
    public void aPressBeforeTheNoteIsLiveMissesIt() {
        // Note 0 is awake but not live (41): any key misses it, rating 5, and moves on; note 1 at
        // 38 ignores the press.
        GameWorld.enemies[0].state = 41;
        player.judgeKey((byte) 0);
        assertEquals(5, player.rating);
        assertEquals(39, GameWorld.enemies[0].state);
        assertEquals(1, GameWorld.enemyIndex);
        GameWorld.enemies[1].state = 38;
        player.judgeKey((byte) 0);
        assertEquals(38, GameWorld.enemies[1].state);
        assertEquals(1, GameWorld.enemyIndex);
    }

    @Test
    public void aCentreNoteOfKindFiveSetsOffTheNextSlotAndSkipsIt() {
        // A kind-5 hit sets the next slot to 41, queues a drop, skips that slot to index 2 and
        // leaves speed at 5.
        press((byte) 5, 5, 0);
        assertEquals(41, GameWorld.enemies[1].state);
        assertTrue(player.dropQueued);
        assertEquals(2, GameWorld.enemyIndex);
        assertEquals(5, Player.speed);
    }

    @Test
    public void bonusTargetsPayTopHitsAtOnceAndKeepTheRestForTheEndOfThePass() {
        player.bonusMode = true;
        GameWorld.targets = notes(12);
        GameWorld.targetIndex = 0;
        for (int i = 0; i < 3; i++) {
            PlayerSprite target = GameWorld.targets[GameWorld.targetIndex];
            target.type = 4;
            target.state = 0;
            // The first target is a top hit, paying 10 and counting one hit; the two at tick 3
            // keep 65 each, 130, in bonusScore.
            target.frameStep = i == 0 ? 0 : 3;
            player.judgeKey((byte) 4);
        }
        assertEquals(10, GameWorld.accScore);
        assertEquals(1, GameWorld.hitCount);
        assertEquals(130, GameWorld.bonusScore);
        assertEquals(3, GameWorld.targetIndex);
    }
}
