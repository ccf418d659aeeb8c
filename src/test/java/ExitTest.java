/*
 * Presets scoreSpecial, picks the title's exit entry with LEFT and SELECT, and waits for
 * GameMIDlet.instance to be null. Then it checks that the emulator moved off this MIDlet and that
 * the "DLM" record, 37 bytes long, holds the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitSavesTheGameAndEndsTheMidlet() throws Exception {
        Phone.start();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.set("GameWorld.scoreSpecial", 1234);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        Phone.waitUntil("the MIDlet to end", 5000, new Phone.Check() {
            public boolean ok() {
                return Phone.get("GameMIDlet.instance") == null;
            }
        });
        // The emulator's current MIDlet is no longer the game started above.
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        RecordStore store = RecordStore.openRecordStore("DLM", false);
        byte[] record = store.getRecord(1);
        assertEquals(37, record.length);
        // scoreSpecial, big-endian at bytes 5 to 8
        assertEquals(1234, ((record[5] & 255) << 24) | ((record[6] & 255) << 16) | ((record[7] & 255) << 8) | (record[8] & 255));
    }
}
