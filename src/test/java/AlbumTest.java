/*
 * Passes course 0 with photos and saves both through the prompts, then checks the "DLM_pic" record
 * bytes. It then ends and restarts the MIDlet and checks that the album shows the saved photos,
 * pages only within them, and starts at page 0 each time it opens. The second character, with no
 * photos, gets a different screen (46).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AlbumTest {
    @Test
    public void bothPhotosOfAPassedRaceAreSavedAndShownWhenTheGameStartsAgain() throws Exception {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.playRace(true);
        // Cloned so the later comparison uses the photo ids as they were right after the race.
        byte[] photos = ((byte[][]) Phone.get("MainCanvas.photoSlots"))[0].clone();
        assertEquals(1, Phone.num("TileMap.lastPhotoA"));
        Phone.waitFor("MainCanvas.state", 59);
        Phone.key(Phone.RIGHT_SOFT);
        // Each pass answers one photo's prompts, screen 41 then 42, once for each of the two
        // photos.
        for (int i = 0; i < 2; i++) {
            Phone.waitFor("MainCanvas.state", 41);
            Phone.key(Phone.SELECT);
            Phone.waitFor("MainCanvas.state", 42);
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("MainCanvas.state", 29);
        // Byte 0 of record 1 is expected to be 1, and bytes 3 and 4 the two photo ids in order.
        byte[] saved = RecordStore.openRecordStore("DLM_pic", false).getRecord(1);
        assertEquals(1, saved[0]);
        assertEquals(photos[0], saved[3]);
        assertEquals(photos[1], saved[4]);
        // Gives back the game's own delay; then title, and LEFT with SELECT, the keys that
        // ExitTest uses to end the MIDlet, so the restart below follows an ended game.
        Phone.clock(0);
        Phone.toTitle();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);

        Phone.restart();
        // Right after the restart the album count reads -1, before the album is opened.
        assertEquals(-1, Phone.num("MainCanvas.albumCountA"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 45);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 31);
        assertEquals(1, Phone.num("MainCanvas.instance.maxAlbumIndex"));
        // Three RIGHT presses from page 0 stop at page 1, since maxAlbumIndex is 1.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(1, Phone.num("MainCanvas.instance.albumIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.num("MainCanvas.instance.albumIndex"));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 45);
        // opened again, the album starts at its first page
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 31);
        assertEquals(0, Phone.num("MainCanvas.instance.albumIndex"));
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 45);

        // The second character has no photos.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 46);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 45);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
