/*
 * Entry point of the game: the constructor publishes itself as the static instance, reads two
 * application properties with fallback defaults, shows the shared MainCanvas and starts a thread
 * whose run loop repaints it every frameDelay milliseconds. exitGame stores MainCanvas.totalScore
 * into one of three GameWorld score fields chosen by MainCanvas.character, saves through
 * MainCanvas.scene, then destroys the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    public static short frameDelay = 100;
    public static int tickCount = 0;
    public static int loadProgress;
    public static GameMIDlet instance;
    public static MainCanvas canvas = new MainCanvas();
    public volatile Thread thread;
    public static String channel;
    public static String gameId;

    public GameMIDlet() {
        super();
        instance = this;
        MainCanvas.midlet = this;
        // A missing or empty attribute falls back to the default set below.
        channel = instance.getAppProperty("SMS-Channel");
        gameId = instance.getAppProperty("SMS-GameId");
        if (channel == null || channel.length() <= 0) {
            channel = "99E";
        }
        if (gameId == null || gameId.length() <= 0) {
            gameId = "193102";
        }
        this.thread = new Thread(this);
        Display.getDisplay(this).setCurrent(canvas);
        this.thread.start();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Clearing thread makes run's loop stop after its current sleep and repaint.
        thread = null;
    }

    public static final void exitGame() {
        // A character other than 0, 1 or 2 stores no score before saving.
        if (MainCanvas.character == 0) {
            GameWorld.scoreBasic = MainCanvas.totalScore();
        } else if (MainCanvas.character == 1) {
            GameWorld.scoreSpecial = MainCanvas.totalScore();
        } else if (MainCanvas.character == 2) {
            GameWorld.scoreBonus = MainCanvas.totalScore();
        }
        try {
            MainCanvas.scene.saveGame(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void run() {
        // Runs until destroyApp (which exitGame also calls) drops the thread, or it is interrupted.
        while (thread != null) {
            try {
                // tickCount counts only the repaint frames spent in state 7.
                if (MainCanvas.state == 7) {
                    tickCount++;
                }
                Thread.sleep(frameDelay);
                canvas.repaint();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
            }
        }
    }
}
