/*
 * Runs one MIDlet in MicroEmulator on a daemon thread inside the test JVM and lets tests drive it.
 * All game access goes through run, which queues the work with callSerially, blocks until the
 * event thread has run it, and rethrows any failure in the caller; press, cursorTo, place and draw
 * all build on run. The canvas found by start is kept in a static field, so every test in one JVM
 * shares a single running MIDlet; start must come first, and mainMenu or newGame bring it to a
 * known screen.
 */
package unnamed;

import Main.Main;

import com.sincetimes.billing.midp.TrialOnLaunches;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator (headless), as README's start does, and drives
 * it on its event thread. The trial stand-in answers as this call says.
 */
public final class Phone {

    /**
     * Set once by start and never reset, so a later start with another paid flag returns the same
     * canvas without booting again.
     */
    public static GameCanvas canvas;

    private Phone() {
    }

    /**
     * Synchronized so that two callers can't boot two emulators.
     */
    public static synchronized GameCanvas start(boolean paid) {
        if (canvas == null) {
            boot(paid);
            waitFor("the game canvas", () -> Main.display.getCurrent() instanceof GameCanvas, 20000);
            canvas = (GameCanvas) Main.display.getCurrent();
        }
        return canvas;
    }

    /** Starts MicroEmulator with the MIDlet and waits until the MIDlet has made its canvas. */
    public static void boot(boolean paid) {
        // Set before the emulator thread starts, so the MIDlet sees this value when it launches.
        TrialOnLaunches.setPaid(paid);
        // A daemon thread, so the running emulator doesn't keep the JVM alive after the tests;
        // "--rms memory" keeps record stores in memory for this run only.
        Thread emulator = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Main.Main" }));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet", () -> Main.display != null, 20000);
    }

    /** Starts the game and waits for the end of the splash, which opens the main menu. */
    public static GameCanvas mainMenu() {
        start(true);
        // The splash must be over and the menu state must exist; both are read from the test
        // thread by polling.
        waitFor("the main menu", () -> canvas.gameState != null && !canvas.showingSplash, 20000);
        return canvas;
    }

    /**
     * Polls every 20 ms on the caller's thread, so the condition runs outside the event thread.
     */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Runs r on the MIDlet's event thread, between key events and paints. */
    public static void run(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the queued lambda hand its failure back to the waiting thread.
        Throwable[] failure = new Throwable[1];
        Main.display.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // The ten-second cap turns a stuck event thread into a failed test instead of a hung
            // run.
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runtime exceptions are rethrown unchanged; anything else, including an AssertionError
        // from r, is wrapped in a new AssertionError.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases each key code, as a user would, past the game's 100 ms key throttle. */
    public static void press(int... keys) {
        for (int key : keys) {
            run(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
            // The 120 ms gap per key is longer than the 100 ms throttle, so no press is dropped.
            sleep(120);
        }
    }

    public static final int FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts a new single-player game from the main menu, as a user does: new game, single play,
     * the easiest difficulty, past the briefing. Help texts are off.
     */
    public static Level newGame() {
        mainMenu();
        // Turning help texts off keeps help pages from appearing in the middle of the key
        // sequence.
        Main.options[Main.state] = false;
        run(() -> canvas.gameState.openWithBack(canvas.gameState.screen.changed));
        choose(Main.loadString(1));
        // When menu 9 comes up first, one fire accepts it before the three fires for mode,
        // difficulty and briefing.
        if (canvas.gameState.menuId == 9) {
            press(FIRE);
        }
        press(FIRE, FIRE, FIRE);
        waitFor("the map", () -> canvas.gameState.mode == 1, 5000);
        // Eight frames give the map time to settle before tests read the cursor or units.
        frames(8);
        return canvas.gameState.screen;
    }

    /** Moves a menu's selection to the row with that label, as the up and down keys do, and selects it. */
    public static void choose(String label) {
        // Up pressed itemCount times always reaches row 0, because up stops at the first row; then
        // row downs follow, so a label at index 2 of 6 rows takes six ups, two downs and fire.
        int row = java.util.Arrays.asList(canvas.gameState.itemLabels).indexOf(label);
        if (row < 0) {
            throw new AssertionError("no row " + label);
        }
        for (int i = 0; i < canvas.gameState.itemCount; i++) {
            press(50);
        }
        for (int i = 0; i < row; i++) {
            press(56);
        }
        press(FIRE);
    }

    /** Puts the map cursor on cell x, y. */
    public static void cursorTo(int x, int y) {
        run(() -> {
            // The map cursor counts in half cells, so cell x,y is x*2, y*2; updateSelection
            // refreshes what the canvas shows for the new cell.
            canvas.gameState.screen.cursorX = x * 2;
            canvas.gameState.screen.cursorY = y * 2;
            canvas.updateSelection();
        });
    }

    /** Test setup: stands unit u on cell x, y, as Level.relocateUnit leaves it. */
    public static void place(Unit u, int x, int y) {
        run(() -> {
            // The unit's path point is set first because relocateUnit moves the unit to it.
            u.path.set(x, y);
            canvas.gameState.screen.relocateUnit(u, false);
        });
    }

    /** Lets the game paint a few frames. */
    public static void frames(int count) {
        // Each frame is counted as 110 ms of wall time; nothing here checks that paints actually
        // happened.
        sleep(count * 110L);
    }

    /** A fresh drawing of the unit panel, as the canvas paints it. */
    public static Image draw() {
        // The panel is drawn into a fresh off-screen image on the event thread, so pixel reads
        // come from a finished drawing.
        Image shot = Image.createImage(GameRenderer.screenWidth, GameRenderer.screenHeight);
        run(() -> canvas.renderer.menuPanel.draw(shot.getGraphics()));
        return shot;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte and leaves 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
