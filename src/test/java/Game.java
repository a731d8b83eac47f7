import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's phone without a window and builds the game's canvas on it, as the
 * ChaosBlade MIDlet does; the tests then run the canvas's ticks themselves.
 */
final class Game {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static ChaosBladeCanvas canvas;

    static void start(String midlet) {
        Headless.main(new String[] { "--appclassloader", "system", midlet });
    }

    /** The canvas on the phone, with no game thread: the tests tick it. */
    static ChaosBladeCanvas canvas() {
        start("Host");
        waitFor(() -> Host.started, 10000);
        canvas = new ChaosBladeCanvas();
        return canvas;
    }

    /** Enters a map on a tile, as a change of map does, and runs its arrival script. */
    static Unit enter(String map, int x, int y) {
        canvas.enterMap(map, x, y);
        canvas.tick();
        return Unit.currentPlayer;
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
        }
    }

    /** Ticks until the condition holds; fails after the given number of ticks. */
    static void tickUntil(BooleanSupplier condition, int limit) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == limit) {
                throw new AssertionError("condition not reached in " + limit + " ticks");
            }
            canvas.tick();
        }
    }

    static boolean playing() {
        return ChaosBladeCanvas.state == ChaosBladeCanvas.PLAY && ChaosBladeCanvas.nextState == -1;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            ChaosBladeCanvas.sleep(20);
        }
    }

    /**
     * Runs the action while another thread presses the keys one by one, 100 ms apart, as a player
     * reading texts or choosing in a screen would, and then keeps pressing the last one.
     */
    static void pressing(Runnable action, int... keys) {
        AtomicBoolean done = new AtomicBoolean();
        Thread presser = new Thread(() -> {
            for (int i = 0;; i = Math.min(i + 1, keys.length - 1)) {
                ChaosBladeCanvas.sleep(100);
                if (done.get()) {
                    return;
                }
                canvas.keyPressed(keys[i]);
                canvas.keyReleased(keys[i]);
            }
        });
        presser.start();
        try {
            action.run();
        } finally {
            done.set(true);
            try {
                presser.join();
            } catch (InterruptedException e) {
            }
        }
    }

    /** Places a monster from the map's sprite code, as a spawn entry does. */
    static Monster monster(int type, int x, int y) {
        MapRenderer.spawnSprite(type, x, y);
        return MapRenderer.sprites[MapRenderer.spriteCount - 1];
    }
}
