import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music through MMAPI. Track n is the MIDI file /music/n.mid: 0 title, 1 menus
 * and mini games, 2 to 4 the race music. A device that cannot play leaves the game silent.
 */
public class SoundPlayer {
    private Player player;

    /**
     * Starts track n looping in place of the one playing.
     */
    public void play(int track) {
        close();
        try {
            InputStream stream = getClass().getResourceAsStream("/music/" + track + ".mid");
            player = Manager.createPlayer(stream, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // No sound device: the game goes on silent.
            close();
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases the player; the next play builds a new one.
     */
    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
