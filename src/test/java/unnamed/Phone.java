package unnamed;

import Main.Main;

import com.sincetimes.billing.midp.TrialOnLaunches;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator (headless), as README's start does, and drives
 * it on its event thread. The trial stand-in answers as this call says.
 */
public final class Phone {

    public static GameCanvas canvas;

    private Phone() {
    }

    public static synchronized GameCanvas start(boolean paid) {
        if (canvas == null) {
            TrialOnLaunches.setPaid(paid);
            Thread emulator = new Thread(() -> { try { Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Main.Main" }); } catch (Throwable t) { t.printStackTrace(); } });
            emulator.setDaemon(true);
            emulator.start();
            waitFor("the game canvas", () -> Main.display != null && Main.display.getCurrent() instanceof GameCanvas, 20000);
            canvas = (GameCanvas) Main.display.getCurrent();
        }
        return canvas;
    }

    /** Starts the game and waits for the main menu after the splash. */
    public static GameCanvas mainMenu() {
        start(true);
        waitFor("the main menu", () -> canvas.gameState != null && !canvas.showingSplash && canvas.gameState.menuId == -1, 20000);
        return canvas;
    }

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
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread busy");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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
            sleep(120);
        }
    }

    /** Lets the game paint a few frames. */
    public static void frames(int count) {
        sleep(count * 110L);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
