/*
 * Drives a race to state 23, presses 5 twice around a pass through state 24, and checks that photo
 * slot A moves from -1 to 0 and holds the frame selected at the first press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhotoTest {
    @Test
    public void fiveAtTheCameraSpotTakesOnePhoto() {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.clock(20);
        Phone.waitFor("MainCanvas.state", 23);
        assertEquals(-1, Phone.num("TileMap.lastPhotoA"));
        Phone.key('5');
        int frame = Phone.num("MainCanvas.selectedIndex");
        Phone.waitFor("MainCanvas.state", 24);
        Phone.waitFor("MainCanvas.state", 23);
        Phone.key('5');
        Phone.waitFor("MainCanvas.state", 7);
        assertEquals(0, Phone.num("TileMap.lastPhotoA"));
        assertEquals(frame, ((byte[][]) Phone.get("MainCanvas.photoSlots"))[0][0]);
    }
}
