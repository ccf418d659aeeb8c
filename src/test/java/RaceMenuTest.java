/*
 * Walks the in-race menu through three entries: entry 0 returns to state 7, entry 1 saves and
 * reaches state 49, and entry 2 reaches state 4, from which SELECT, LEFT and SELECT lead to state
 * 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RaceMenuTest {
    @Test
    public void rightSoftOpensTheMenuToResumeSaveSetOrQuit() throws Exception {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.raceMenu(0);
        Phone.waitFor("MainCanvas.state", 7);

        Phone.live(0);
        Phone.key(Phone.UP);
        Phone.waitFor("GameWorld.pendingScore", 100);
        Phone.raceMenu(1);
        Phone.waitFor("MainCanvas.state", 49);
        // The save lands in record 1 of the DLM store, and byte 4 holds the 100 that pendingScore
        // reached just before.
        byte[] saved = RecordStore.openRecordStore("DLM", false).getRecord(1);
        assertEquals(0, saved[0]);
        assertEquals(100, saved[4]);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 7);

        Phone.raceMenu(2);
        Phone.waitFor("MainCanvas.state", 4);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 3);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitFor("MainCanvas.state", 2);
    }
}
