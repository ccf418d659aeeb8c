import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class AlbumSaveTest {
    @Test
    public void bothPhotosOfAPassedRaceAreSavedToTheAlbum() throws Exception {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.playRace(true);
        byte[] photos = ((byte[][]) Phone.get("MainCanvas.photoSlots"))[0].clone();
        assertEquals(1, Phone.num("TileMap.lastPhotoA"));
        Phone.waitFor("MainCanvas.state", 59);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("MainCanvas.state", 41);
        for (int i = 0; i < 2; i++) {
            Phone.key(Phone.SELECT);
            Phone.waitFor("MainCanvas.state", 42);
            Phone.key(Phone.SELECT);
            Phone.waitFor("MainCanvas.state", i == 0 ? 41 : 29);
        }
        assertEquals(1, Phone.num("MainCanvas.albumCountA"));
        byte[] saved = RecordStore.openRecordStore("DLM_pic", false).getRecord(1);
        assertEquals(1, saved[0]);
        assertEquals(photos[0], saved[3]);
        assertEquals(photos[1], saved[4]);
    }
}
