/*
 * Builds notes from spawn records {x, y, kind, flag} and checks each kind's first frame, state and
 * position. It then moves a note and the player to step the note from waiting (37) to awake (38)
 * through updateEnemyCollisions, to 41 through update, and to live (0).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Notes as the course data spawns them, and as the player reaches them. */
public class NoteTest {
    @Before
    public void setUp() {
        // Notes of kinds 0 to 5 are placed at spawn y plus this offset: 50 + 500 = 550.
        GameWorld.yOffset = 500;
        GameWorld.stage = 0;
        GameWorld.player = new Player(null);
    }

    private static PlayerSprite spawn(int x, int y, int type, int flag) {
        PlayerSprite note = new PlayerSprite(null);
        note.loadSpawn(new short[] {(short) x, (short) y, (short) type, (short) flag});
        return note;
    }

    @Test
    public void eachKindStartsOnItsOwnFrameBelowTheYOffsetAndWaits() {
        // Kinds 0 to 3 start on frame 4 times the kind; kinds 4 and 5 share frame 16.
        int[] firstFrames = {0, 4, 8, 12, 16, 16};
        for (int type = 0; type < 6; type++) {
            PlayerSprite note = spawn(100, 50, type, 0);
            assertEquals("type " + type, firstFrames[type], note.frame);
            assertEquals(37, note.state);
            assertEquals(550, note.y);
        }
        // Kind 6 with flag 1 starts at 38 with hasFlag set.
        PlayerSprite gun = spawn(100, 50, 6, 1);
        assertEquals(38, gun.state);
        assertTrue(gun.hasFlag);
        // Kind 15 is shifted 13 to the right and keeps its spawn y without the offset.
        PlayerSprite ball = spawn(100, 50, 15, 0);
        assertEquals(113, ball.x);
        assertEquals(50, ball.y);
    }

    @Test
    public void aNoteWakesWhenThePlayerComesNearAndGoesLiveWhenHeReachesIt() {
        Player player = GameWorld.player;
        player.width = 61;
        player.height = 28;
        player.x = 100;
        player.y = 300;
        GameWorld.enemyIndex = 0;
        // Placed at y 100 + 500 = 600, far from the player at 300, so it stays waiting.
        GameWorld.enemies = new PlayerSprite[] {spawn(120, 100, 1, 0)};
        PlayerSprite note = GameWorld.enemies[0];
        GameWorld.updateEnemyCollisions();
        assertEquals(37, note.state);
        // Moved to y 390, the note wakes (38).
        note.y = 390;
        GameWorld.updateEnemyCollisions();
        assertEquals(38, note.state);
        // Three updates take it to 41; collision checks alone then leave it there.
        for (int i = 0; i < 3; i++) {
            note.update();
        }
        assertEquals(41, note.state);
        GameWorld.updateEnemyCollisions();
        assertEquals(41, note.state);
        // With the player at 370 instead of 300 the note goes live.
        player.y = 370;
        GameWorld.updateEnemyCollisions();
        assertEquals(0, note.state);
    }
}
