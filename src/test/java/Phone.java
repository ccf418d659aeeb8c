import java.lang.reflect.Field;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the game in a headless MicroEmulator, started once per test JVM. The game's classes live
 * in the emulator's MIDlet class loader, so their fields are read and written by name, as
 * "MainCanvas.state" or "GameWorld.player.x".
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int POUND = '#';
    /** The key that hits a note of each kind: up, down, left, right, centre (kinds 4 and 5). */
    public static final int[] NOTE_KEYS = {UP, DOWN, LEFT, RIGHT, SELECT, SELECT};

    private static ClassLoader loader;
    private static Thread clock;
    private static volatile int frameDelay;

    /** Starts the phone with the game, once, and waits for the title screen. */
    public static void start() {
        if (loader == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--quiet", "GameMIDlet"});
                }
            }).start();
            waitUntil("the MIDlet to start", 20000, new Check() {
                public boolean ok() {
                    return MIDletBridge.getCurrentMIDlet() != null;
                }
            });
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        waitFor("MainCanvas.state", 2);
    }

    /**
     * Starts the game again, as from the phone's menu once it has ended: new classes, the same
     * record stores.
     */
    public static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        start();
    }

    public static void key(int code) {
        press(code);
        release(code);
    }

    public static void press(int code) {
        display().keyPressed(code);
        pause(40);
    }

    public static void release(int code) {
        display().keyReleased(code);
        pause(40);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            Class type = loader.loadClass(parts[0]);
            Object value = null;
            for (int i = 1; i < parts.length; i++) {
                Field field = type.getField(parts[i]);
                value = field.get(value);
                type = field.getType();
            }
            return value;
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    public static int num(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    public static boolean is(String path) {
        return num(path) != 0;
    }

    /** Sets a field; numbers are converted to the field's own type. */
    public static void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Object owner = path.indexOf('.') == dot ? null : get(path.substring(0, dot));
            Class type = path.indexOf('.') == dot ? loader.loadClass(path.substring(0, dot)) : owner.getClass();
            Field field = type.getField(path.substring(dot + 1));
            if (value instanceof Number) {
                Number n = (Number) value;
                Class t = field.getType();
                value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue() : (Object) n.intValue();
            }
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitUntil(String what, long millis, Check check) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what + " (canvas state " + (loader == null ? "-" : get("MainCanvas.state")) + ")");
            }
            pause(2);
        }
    }

    public static void waitFor(final String path, final int value) {
        waitUntil(path + " = " + value, 60000, new Check() {
            public boolean ok() {
                return num(path) == value;
            }
        });
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Picks a character on the select screen, which reads keys from its tenth frame on. */
    public static void chooseCharacter(int character) {
        key(SELECT);
        for (int i = 0; i <= character; i++) {
            portrait();
            key(i < character ? RIGHT : SELECT);
        }
    }

    /** Waits for the character select screen to take keys. */
    public static void portrait() {
        waitFor("MainCanvas.state", 27);
        waitUntil("the portrait", 5000, new Check() {
            public boolean ok() {
                return num("MainCanvas.frame") >= 10;
            }
        });
    }

    /** On the character's main menu (32), picks entry 0 race, 1 shop, 2 beach game or 3 bar game. */
    public static void menu(int entry) {
        waitFor("MainCanvas.state", 32);
        while (num("MainCanvas.frame") != entry) {
            key(RIGHT);
        }
        key(SELECT);
    }

    /**
     * Answers the question that ends a mini game round, play again or not, which shows on the
     * second confirm, and waits for the screen it leads to.
     */
    public static void again(boolean yes, int screen) {
        key(SELECT);
        key(SELECT);
        key(yes ? LEFT : RIGHT);
        key(SELECT);
        waitFor("MainCanvas.state", screen);
    }

    /**
     * In a race, opens the menu (right soft key) and picks entry 0 resume, 1 save, 2 settings,
     * 3 help, 4 web page or 5 quit.
     */
    public static void raceMenu(int entry) {
        key(RIGHT_SOFT);
        waitFor("MainCanvas.state", 3);
        for (int i = 0; i < entry; i++) {
            key(RIGHT);
        }
        key(SELECT);
    }

    /** From the course list back to the title, through the main menu and character select. */
    public static void toTitle() {
        key(RIGHT_SOFT);
        waitFor("MainCanvas.state", 32);
        key(RIGHT_SOFT);
        portrait();
        key('9');
        waitFor("MainCanvas.state", 2);
    }

    /**
     * From the title: the character's main menu, its course list, the course row, to the race.
     * The loading and the opening screens run fast; the race at the game's own speed.
     */
    public static void startRace(int character, int row) {
        chooseCharacter(character);
        menu(0);
        waitFor("MainCanvas.state", 29);
        while (num("MainCanvas.stageIndex") != row) {
            key(DOWN);
        }
        clock(1);
        key(SELECT);
        waitFor("MainCanvas.state", 57);
        key(SELECT);
        waitFor("MainCanvas.state", 7);
        clock(0);
    }

    /**
     * Confirms the pay prompt on screen: the send fails, as there is no SMS service, and the
     * failure screen leads back to the screen that asked.
     */
    public static void payUnpaid(int screen) {
        key(LEFT_SOFT);
        waitFor("MainCanvas.state", 52);
        waitFor("MainCanvas.state", 53);
        key(SELECT);
        waitFor("MainCanvas.state", screen);
    }

    /**
     * Presses the key of each note, or of each bonus target, as soon as it is live, until the
     * canvas leaves the race for the score panel (30) or the time-up screen (28), and with photo
     * set, takes a photo ('5') at each camera spot. The game runs at a race's own pace while a
     * note or a target can come, as fast as it paints after them. Returns the number of presses.
     */
    public static int playRace(boolean photo) {
        int presses = 0;
        int state;
        while ((state = num("MainCanvas.state")) != 30 && state != 28) {
            if (photo && state == 23 && !is("TileMap.levelCompleted")) {
                key('5');
                waitUntil("the photo", 5000, new Check() {
                    public boolean ok() {
                        return is("TileMap.levelCompleted");
                    }
                });
            }
            boolean bonus = is("GameWorld.player.bonusMode");
            Object[] notes = (Object[]) get(bonus ? "GameWorld.targets" : "GameWorld.enemies");
            int index = num(bonus ? "GameWorld.targetIndex" : "GameWorld.enemyIndex");
            int noteState = field(notes[index], "state");
            if (state == 7 && noteState == 0) {
                key(NOTE_KEYS[field(notes[index], "type")]);
                presses++;
            }
            clock(bonus || (noteState != 39 && noteState != 40) ? 0 : 1);
            pause(2);
        }
        return presses;
    }

    /** Waits until note n is the current note and live. */
    public static void live(final int n) {
        waitUntil("note " + n, 20000, new Check() {
            public boolean ok() {
                return num("GameWorld.enemyIndex") == n && field(((Object[]) get("GameWorld.enemies"))[n], "state") == 0;
            }
        });
    }

    public static int field(Object owner, String name) {
        try {
            return ((Number) owner.getClass().getField(name).get(owner)).intValue();
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    /**
     * Keeps the game's frame delay at the given milliseconds, so it runs faster than a phone;
     * 0 gives the game back its own delay.
     */
    public static void clock(int millis) {
        frameDelay = millis;
        if (millis == 0) {
            set("GameMIDlet.frameDelay", 50);
        } else if (clock == null) {
            clock = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (frameDelay > 0) {
                            set("GameMIDlet.frameDelay", frameDelay);
                        }
                        pause(1);
                    }
                }
            });
            clock.setDaemon(true);
            clock.start();
        }
    }
}
