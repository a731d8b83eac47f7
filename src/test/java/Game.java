import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's phone without a window and builds the game's canvas on it, as the
 * ChaosBlade MIDlet does; the tests then run the canvas's ticks themselves.
 */
final class Game {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static ChaosBladeCanvas canvas;

    static ChaosBladeCanvas start(String midlet) {
        Headless.main(new String[] { "--appclassloader", "system", midlet });
        return canvas;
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

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + millis + " ms");
            }
            ChaosBladeCanvas.sleep(20);
        }
    }

    /** Runs the action while another thread keeps pressing the key, as a player reading texts. */
    static void pressing(int key, Runnable action) {
        boolean[] done = { false };
        Thread presser = new Thread(() -> {
            while (!done[0]) {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
                ChaosBladeCanvas.sleep(40);
            }
        });
        presser.start();
        try {
            action.run();
        } finally {
            done[0] = true;
        }
    }

    /** Places a monster from the map's sprite code, as a spawn entry does. */
    static Monster monster(int type, int x, int y) {
        MapRenderer.spawnSprite(type, x, y);
        return MapRenderer.sprites[MapRenderer.spriteCount - 1];
    }
}
