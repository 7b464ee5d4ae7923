package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts SDKMIDlet in MicroEmulator's headless host, as the phone does, and presses its keys.
 * Each test class runs in a JVM of its own (see pom.xml), so each starts from a fresh phone with an
 * empty record store. Every press waits until the game loop has taken the key and run its frame.
 */
final class Phone {
    /**
     * Negative codes are the device's codes for the arrows, fire and soft keys. Digits and * go in
     * as their character codes, so STAR is '*', 42.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    private Phone() {
    }

    /** Starts the game once per JVM and waits until the front end shows its first screen. */
    static synchronized void start() {
        // Only the first call boots the emulator. Later calls in the same JVM just wait for the
        // front end.
        if (SDKMIDlet.instance == null) {
            // Set before the host starts, so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            // "--rms memory" keeps the record store in memory, so every JVM starts empty. The
            // system class loader makes the game's classes the same ones the reflective reads in
            // this class see.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "com.ea.sdk.SDKMIDlet"});
        }
        waitFor("the front end", new Check() {
            public boolean holds() {
                return phase() > 0;
            }
        });
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
        // Polls every 5 ms for up to 30 s, then fails with an AssertionError naming what it waited
        // for.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /** Waits until the game loop has run n more whole frames. */
    static void frames(int n) {
        // Runs n + 1 waits, not n: the first change may only end a frame already under way, so n
        // whole frames need one more.
        for (int i = 0; i <= n; i++) {
            // lastFrameTime changes once per frame. The boxed value is compared with equals, never
            // by reference.
            final Object last = get(Display2.class, "lastFrameTime");
            waitFor("a frame", new Check() {
                public boolean holds() {
                    return !last.equals(get(Display2.class, "lastFrameTime"));
                }
            });
        }
    }

    /** Waits until a frame has taken the keys pressed or released so far, and has run. */
    private static void taken() {
        // The key counters are static, but the queue is per instance. Equal head and tail means
        // the event queue is empty.
        final GameScreen screen = (GameScreen) get(GameScreen.class, "instance");
        waitFor("the key to be taken", new Check() {
            public boolean holds() {
                return ((Integer) get(GameScreen.class, "pressedKeys")).intValue() == 0
                        && ((Integer) get(GameScreen.class, "releasedKeys")).intValue() == 0
                        && get(GameScreen.class, screen, "queueHead").equals(get(GameScreen.class, screen, "queueTail"));
            }
        });
        // The key being taken is not enough; the frame that took it must also have run.
        frames(1);
    }

    /** Presses a key for one frame and releases it. */
    static void press(int keyCode) {
        GameScreen screen = (GameScreen) get(GameScreen.class, "instance");
        // The release waits until the press is taken, so the game sees the key down in at least
        // one frame.
        screen.keyPressed(keyCode);
        taken();
        screen.keyReleased(keyCode);
        taken();
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down for millis (e.g. to scroll a text page), then releases it. */
    static void hold(int keyCode, long millis) {
        GameScreen screen = (GameScreen) get(GameScreen.class, "instance");
        // No wait after the press: the key stays down for millis of real time, then the release is
        // waited on.
        screen.keyPressed(keyCode);
        sleep(millis);
        screen.keyReleased(keyCode);
        taken();
    }

    /** The pause menu's hidden keys: * * 4 2 6 3 *. */
    static void pressHiddenKeys() {
        press(STAR, 2);
        press('4');
        press('2');
        press('6');
        press('3');
        press(STAR);
    }

    /** Moves the game clock on, as if millis had passed while it ran. */
    static void advanceClock(long millis) {
        // The game time is now - pausedMillis (see draw), so lowering pausedMillis moves the clock
        // forward. Two frames then run on the new time.
        SDKMIDlet.instance.pausedMillis -= millis;
        frames(2);
    }

    /** Sets the game loop's frame time (83 ms on the phone), e.g. 10 to run a level's intro quickly. */
    static void frameDelay(long millis) {
        set(SDKMIDlet.class, null, "frameDelay", Long.valueOf(millis));
    }

    /**
     * Stops the game loop between two frames, draws the next n frames of the game each onto an
     * image of its own, as GameScreen.render does but letting a throw through, and lets the loop go on.
     */
    static Image[] draw(int n) {
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Keeps the last thread whose stack is inside SDKMIDlet.run; that is the game
                // loop.
                loop = e.getClassName().equals(SDKMIDlet.class.getName()) && e.getMethodName().equals("run") ? t : loop;
            }
        }
        final Thread halted = loop;
        final long delay = ((Long) get(SDKMIDlet.class, "frameDelay")).longValue();
        // An hour-long delay, so the loop's next sleep outlasts the drawing below.
        frameDelay(3600000);
        // stopped: asleep, with no frame run, for longer than a frame of the old delay sleeps
        final Object[] last = {null, null};
        waitFor("the loop to sleep", new Check() {
            public boolean holds() {
                Object frame = get(Display2.class, "lastFrameTime");
                // Any wake-up or new frame restarts the quiet period. Only a sleep longer than any
                // old-delay sleep counts as halted: with delay 25, more than 150 ms.
                if (halted.getState() != Thread.State.TIMED_WAITING || !frame.equals(last[0])) {
                    last[0] = frame;
                    last[1] = Long.valueOf(System.currentTimeMillis());
                }
                return System.currentTimeMillis() - ((Long) last[1]).longValue() > 2 * delay + 100;
            }
        });
        Image[] images = new Image[n];
        ImageRenderer scene = BitmapFactory.createRenderer();
        try {
            for (int i = 0; i < n; i++) {
                // 176 x 208 is the screen size the game draws for.
                images[i] = Image.createImage(176, 208);
                scene.target = images[i].getGraphics();
                scene.beginFrame(0, 0, 176, 208);
                // Same game time the loop itself uses: the current time less pausedMillis.
                Display2.update(System.currentTimeMillis() - SDKMIDlet.instance.pausedMillis);
                Display2.render(scene);
            }
        } finally {
            // Even when drawing throws, the old delay comes back. The interrupt wakes the loop
            // from its hour-long sleep.
            frameDelay(delay);
            halted.interrupt();
        }
        return images;
    }

    static int phase() {
        return ((Integer) get(Display2.class, "phase")).intValue();
    }

    static Game game() {
        return Display2.getGame();
    }

    /** The menus (phase 1), and the screen and cursor they show. */
    static GameScreen2 menu() {
        return (GameScreen2) get(Display2.class, "menu");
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

    /** The level's state (Game.gameState): 4 play, 6 the pause menu, 9 the results... */
    static int state() {
        return gameInt("gameState");
    }

    /** A copy of the level's pieces, -1 where a cell holds none. */
    static byte[][] board() {
        byte[][] cells = (byte[][]) get(Game.class, game(), "cellData");
        byte[][] copy = new byte[cells.length][];
        for (int r = 0; r < cells.length; r++) {
            // Each row is cloned, so a copy kept before a move is not changed by the game's later
            // moves.
            copy[r] = (byte[]) cells[r].clone();
        }
        return copy;
    }

    static void waitForScreen(final int screen) {
        waitFor("menu screen " + screen, new Check() {
            public boolean holds() {
                return phase() == 1 && screen() == screen;
            }
        });
    }

    static void waitForState(final int state) {
        waitFor("game state " + state, new Check() {
            public boolean holds() {
                return phase() == 2 && state() == state;
            }
        });
    }

    /** The level is loaded and its intro waits for a key. */
    static void waitForLoaded() {
        waitFor("a loaded level", new Check() {
            public boolean holds() {
                return phase() == 2 && state() == 2 && gameInt("loadStep") == 15;
            }
        });
    }

    /**
     * Play waits for the next move, or the level has ended (results 9, lost 17); a message bubble
     * on the way is closed once it is fully shown.
     */
    static void waitForPlay() {
        waitFor("play", new Check() {
            public boolean holds() {
                // The check itself closes a fully shown bubble (stage 4). press blocks until the
                // key is taken, so each poll presses at most once.
                if (phase() == 2 && state() == 5 && ((Integer) get(Game.class, "bubbleStage")).intValue() == 4) {
                    press(FIRE);
                }
                return phase() == 2 && (state() == 4 && gameInt("playPhase") == 1 || state() == 9 || state() == 17);
            }
        });
    }

    /** Waits until the sound thread has taken the request and the track plays sound id. */
    static void waitForTrack(final int id) {
        waitFor("sound " + id + " on the track", new Check() {
            public boolean holds() {
                return SoundDriver.instance.pendingId == -1 && SoundTrack.getInstance().currentId == id;
            }
        });
    }

    /** Walks the cursor to the first move the game knows of, selects its piece and swaps. */
    static void match() {
        // A move packs the column in bits 0-3, the row in bits 4-7 and the direction flags in bits
        // 8-11. For example, 0x214 is row 1, column 4, direction 2 (down).
        int move = ((int[]) get(Game.class, game(), "candidateMoves"))[0];
        int dir = move >> 8 & 15;
        moveCursor(move >> 4 & 15, move & 15);
        press(FIRE);
        // Direction bit 1 is up, 2 down and 4 right; with none of these set, left.
        press((dir & 1) != 0 ? UP : (dir & 2) != 0 ? DOWN : (dir & 4) != 0 ? RIGHT : LEFT);
        waitForPlay();
    }

    /** Rows and columns by turns: the cursor passes over cells that hold no piece. */
    static void moveCursor(int row, int col) {
        // At most 40 presses. If the cursor cannot reach the cell, the loop ends quietly, and the
        // next step or assertion shows it.
        for (int i = 0; i < 40 && (gameInt("cursorRow") != row || gameInt("cursorCol") != col); i++) {
            int r = gameInt("cursorRow");
            int c = gameInt("cursorCol");
            // Even steps move along the row axis, odd steps along the column axis. Once one axis
            // is right, only the other moves.
            press(r != row && (i % 2 == 0 || c == col) ? (r < row ? DOWN : UP) : c < col ? RIGHT : LEFT);
        }
    }

    /**
     * Leaves a level the way the pause menu's "Quit to title" does, backs out to the main menu,
     * puts its cursor on the first item and clears the progress (Options, Reset). The frame loop
     * runs every 25 ms instead of 83: the game's clock stays the real time, only the frame-counted
     * animations pass sooner.
     */
    static void toMainMenu() {
        start();
        if (phase() == 2) {
            // From a level, the main menu (screen 7) is asked for directly rather than through the
            // pause menu's keys.
            Display2.requestedScreen = 7;
            Display2.showMenu();
            waitForScreen(7);
        }
        frameDelay(25);
        // Up to four right-soft presses back out of any submenu to screen 7.
        for (int i = 0; i < 4 && screen() != 7; i++) {
            press(RIGHT_SOFT);
        }
        while (cursor() != 0) {
            press(UP);
        }
        // Progress is cleared only in memory. Callers that need the record store cleared too save
        // it themselves.
        Display2.resetState();
    }

    /** Moves the menu's cursor to item and chooses it. */
    static void choose(int item) {
        while (cursor() != item) {
            press(cursor() < item ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Main menu: Timed, the region, the difficulty, the level, its intro dismissed. */
    static void startTimedLevel(int region, int difficulty, int level) {
        // Screens in order: 20 regions, 21 difficulties, 15 the level list.
        choose(0);
        waitForScreen(20);
        choose(region);
        waitForScreen(21);
        choose(difficulty);
        waitForScreen(15);
        choose(level);
        waitForLoaded();
        press(FIRE);
        waitForPlay();
    }

    /** Main menu: Tutorial, Start with the choices it has, the intro dismissed. */
    static void startLesson() {
        // toMainMenu leaves the cursor on item 0, so three DOWN presses land on Tutorial.
        press(DOWN, 3);
        press(FIRE);
        press(FIRE);
        waitForLoaded();
        press(FIRE);
        waitForPlay();
    }

    static Object get(Class owner, String name) {
        return get(owner, null, name);
    }

    static Object get(Class owner, Object target, String name) {
        try {
            // getDeclaredField finds only the owner's own fields, not inherited ones. A static
            // field takes a null target.
            return field(owner, name).get(target);
        } catch (Exception e) {
            // Reflection errors become assertion failures, so a renamed field fails the test at
            // once.
            throw new AssertionError(e);
        }
    }

    /** Sets a field, static with a null target, e.g. set(Game.class, game(), "score", 5). */
    static void set(Class owner, Object target, String name, Object value) {
        try {
            field(owner, name).set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the caller can still see it. The sleep ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
