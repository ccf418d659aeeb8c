import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The walk along the track points that the course data puts in TileMap.trackPoints. */
public class TrackTest {
    private Player player;

    @Before
    public void setUp() {
        player = new Player(null);
        Player.speed = 5;
        TileMap.trackIndex = 0;
        // {x, y, state entered on reaching the point}; the walker stands 30 left of and 14
        // below the point it walks through.
        TileMap.trackPoints = new short[][] {{100, 100, 3}, {100, 110, 4}, {120, 110, 22}, {120, 200, 3}, {130, 300, 3}};
        player.x = 70;
        player.y = 114;
    }

    @Test
    public void theWalkerMovesBySpeedAndTakesEachPointsStateOnReachingIt() {
        player.advance(TileMap.trackIndex);
        assertEquals(70, player.x);
        assertEquals(119, player.y);
        assertEquals(0, TileMap.trackIndex);
        Player.speed = 7;
        player.advance(TileMap.trackIndex);
        // 5 down reaches (100, 110); the rest of the step goes right along the next segment
        assertEquals(1, TileMap.trackIndex);
        assertEquals(4, Player.nextState);
        assertEquals(124, player.y);
        assertEquals(71, player.x);
        Player.speed = 10;
        player.advance(TileMap.trackIndex);
        assertEquals(81, player.x);
        assertEquals(124, player.y);
    }

    @Test
    public void theEndOfTheMainTrackDropsIntoTheBonusLoop() {
        TileMap.trackPoints[2] = new short[] {-1, 60, 700};
        player.advance(TileMap.trackIndex);
        assertEquals(44, Player.nextState);
        assertEquals(114, player.y);
    }
}
