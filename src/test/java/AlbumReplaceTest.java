/*
 * Checks that when character A's album count is preset to 4, as a full album, a photo from a
 * passed race overwrites the album slot picked on screen 43 and the count stays 4, then the flow
 * returns to the course list (29).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlbumReplaceTest {
    @Test
    public void withTheAlbumFullThePhotoReplacesTheChosenOne() {
        Phone.start();
        Phone.set("MainCanvas.albumCountA", 4);
        Phone.startRace(0, 0);
        Phone.playRace(true);
        // Keeps the first photo of this race so the assertion below can find it in the slot it
        // replaced.
        int photo = ((byte[][]) Phone.get("MainCanvas.photoSlots"))[0][0];
        Phone.waitFor("MainCanvas.state", 59);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 41);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 42);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 43);
        // One RIGHT picks album slot 1, the slot the assertion below expects to hold the photo.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 44);
        assertEquals(4, Phone.num("MainCanvas.albumCountA"));
        assertEquals(photo, ((byte[][]) Phone.get("MainCanvas.albumSlots"))[0][1]);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 41);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 29);
    }
}
