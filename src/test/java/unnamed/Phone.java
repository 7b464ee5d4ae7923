package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts SDKMIDlet in MicroEmulator's headless host, as the phone does, and presses its keys.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts from a fresh phone with an
 * empty record store.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the game once per JVM and waits until the front end shows its first screen. */
    static synchronized void start() {
        if (SDKMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.ea.sdk.SDKMIDlet"});
        }
        waitFor("the front end", new Check() {
            public boolean holds() {
                return phase() == 1;
            }
        }, 20000);
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases a key, a frame apart, then lets two more frames run. */
    static void press(int keyCode) {
        GameScreen screen = (GameScreen) get(GameScreen.class, "instance");
        screen.keyPressed(keyCode);
        sleep(120);
        screen.keyReleased(keyCode);
        sleep(200);
    }

    /** Holds a key down for millis (e.g. to scroll a text page), then releases it. */
    static void hold(int keyCode, long millis) {
        GameScreen screen = (GameScreen) get(GameScreen.class, "instance");
        screen.keyPressed(keyCode);
        sleep(millis);
        screen.keyReleased(keyCode);
        sleep(200);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Moves the game clock on, as if millis had passed while it ran. */
    static void advanceClock(long millis) {
        SDKMIDlet.instance.pausedMillis -= millis;
        sleep(300);
    }

    /** Sets the game loop's frame time (83 ms on the phone), e.g. 10 to run a level's intro quickly. */
    static void frameDelay(long millis) {
        try {
            Field f = SDKMIDlet.class.getDeclaredField("frameDelay");
            f.setAccessible(true);
            f.setLong(null, millis);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int phase() {
        return ((Integer) get(Display2.class, "phase")).intValue();
    }

    static Game game() {
        return Display2.getPhaseTwo();
    }

    /** The menus (phase 1), and the screen and cursor they show. */
    static GameScreen2 menu() {
        return (GameScreen2) get(Display2.class, "phaseOne");
    }

    static int screen() {
        return ((Integer) get(GameScreen2.class, menu(), "screen")).intValue();
    }

    static int cursor() {
        return ((Integer) get(GameScreen2.class, menu(), "cursor")).intValue();
    }

    /** A field of the level's Game, as an int. */
    static int gameInt(String name) {
        return ((Number) get(Game.class, game(), name)).intValue();
    }

    /** The level's state (Game.gameMode): 4 play, 6 the pause menu, 9 the results... */
    static int state() {
        return gameInt("gameMode");
    }

    static void waitForScreen(final int screen) {
        waitFor("menu screen " + screen, new Check() {
            public boolean holds() {
                return phase() == 1 && screen() == screen;
            }
        }, 20000);
    }

    static void waitForState(final int state) {
        waitFor("game state " + state, new Check() {
            public boolean holds() {
                return phase() == 2 && state() == state;
            }
        }, 30000);
    }

    /** The level is loaded and its intro waits for a key. */
    static void waitForLoaded() {
        waitFor("a loaded level", new Check() {
            public boolean holds() {
                return phase() == 2 && state() == 2 && gameInt("comboCount") == 15;
            }
        }, 20000);
    }

    /** Play waits for the next move. */
    static void waitForPlay() {
        waitFor("play", new Check() {
            public boolean holds() {
                return phase() == 2 && state() == 4 && gameInt("pendingCount") == 1;
            }
        }, 20000);
    }

    /** Waits until the sound thread has taken the request and the track plays sound id. */
    static void waitForTrack(final int id) {
        waitFor("sound " + id + " on the track", new Check() {
            public boolean holds() {
                return SoundDriver.instance.pendingId == -1 && SoundTrack.getInstance().currentId == id;
            }
        }, 3000);
    }

    /**
     * From the main menu: Tutorial, Start, and fire through the goal pages until play. Frames run
     * every 10 ms for the intro; the caller sets them back.
     */
    static void playTutorial() {
        frameDelay(10);
        press(DOWN, 3);
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 100 && !(phase() == 2 && state() == 4); i++) {
            sleep(100);
            if (Display2.pendingKeyA == 0) {
                press(FIRE);
            }
        }
    }

    static Object get(Class owner, String name) {
        return get(owner, null, name);
    }

    static Object get(Class owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
