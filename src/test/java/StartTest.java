/*
 * Boots the real MIDlet, with its own game thread, and checks that the first map loads and the
 * arrow keys walk. A second test loads the sprite table from a stream that gives at most 500 bytes
 * a read and compares a sprite with the one from a plain load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import rentevo.midp.FrameSprite;

/** Jobs 1 and 2: the MIDlet starts, story 0 gives way to the first map, and the arrows walk. */
public class StartTest {
    @Test
    public void startsOnTheFirstMapAndWalks() {
        Game.start("ChaosBlade");
        Game.waitFor(() -> ChaosBladeCanvas.instance != null, 10000);
        ChaosBladeCanvas canvas = ChaosBladeCanvas.instance;
        // FIRE is pressed on every poll, each 20 ms, to skip the story screens before the map.
        Game.waitFor(() -> {
            canvas.keyPressed(Game.FIRE);
            return ChaosBladeCanvas.state == ChaosBladeCanvas.PLAY && ChaosBladeCanvas.ready;
        }, 20000);
        Unit player = Unit.currentPlayer;
        assertEquals("1-0", MapRenderer.getMapName());
        assertEquals(4, player.getTileX());
        assertEquals(5, player.getTileY());
        assertEquals(100, player.health);

        Game.waitFor(() -> !player.isAlive(), 5000);
        int x = player.pixelX;
        canvas.keyPressed(Game.RIGHT);
        // RIGHT is held until the player covers half a tile, 9 of its 18 pixels.
        Game.waitFor(() -> player.pixelX >= x + 9, 5000);
        canvas.keyReleased(Game.RIGHT);
        Game.waitFor(() -> !player.isAlive(), 5000);
        assertEquals(6, player.direction);
        // Direction 6 is right; under 40 px shows the walk stopped on release.
        assertTrue(player.pixelX < x + 40);
    }

    @Test
    public void spriteTableLoadsFromAStreamThatGivesItInPieces() {
        FrameSprite.loadData(StartTest.class.getResourceAsStream("/sprite.bin"));
        FrameSprite beam = new FrameSprite("43", null);
        int width = beam.getWidth(0);
        int anchor = beam.getAnchorY(0);
        InputStream table = StartTest.class.getResourceAsStream("/sprite.bin");
        FrameSprite.loadData(new FilterInputStream(table) {
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // Capping each read at 500 bytes makes loadData read on until it has the whole
                // table.
                return super.read(buffer, offset, Math.min(length, 500));
            }
        });
        beam = new FrameSprite("43", null);
        assertEquals(width, beam.getWidth(0));
        assertEquals(anchor, beam.getAnchorY(0));
    }
}
