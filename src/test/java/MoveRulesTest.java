import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** MapRenderer.moveActor's rules, walking the player on the shipped field map; its tile drawing. */
public class MoveRulesTest {
    @BeforeClass
    public static void start() {
        Game.canvas();
    }

    private static Unit walk(int x, int y, int direction, int ticks) {
        Unit player = Game.enter("1-0", x, y);
        player.resetToDirection();
        // a second press of the same key within 400 ms would dash
        ChaosBladeCanvas.sleep(400);
        player.push(direction);
        Game.ticks(ticks);
        return player;
    }

    @Test
    public void wallStopsThePlayerFlushAgainstIt() {
        // column 0 is the map's border wall
        Unit player = walk(2, 5, 2, 20);
        assertEquals(18, player.pixelX - 9);
        assertEquals(5, player.getTileY());
        assertTrue(!player.isAlive());
    }

    @Test
    public void blockedWalkSlidesIntoTheNearestFreeLaneAndGoesOn() {
        // rocks at (1, 4) and (2, 4): walking up from under (2, 4) slides right to column 3,
        // whose tree canopy lets the player through
        Unit player = walk(2, 5, 4, 12);
        assertEquals(3 * 18 + 9, player.pixelX);
        assertTrue(player.pixelY < 6 * 18 - 4);
    }

    @Test
    public void npcBlocksAndArmsThePush() {
        // the villager stands on (2, 2)
        Unit player = walk(4, 2, 2, 20);
        assertEquals(3 * 18, player.pixelX - 9);
        assertTrue(MapRenderer.pushing);
    }

    @Test
    public void leavingTheBlockMovesTheViewAndBringsItsMonsters() {
        Unit player = walk(7, 3, 6, 8);
        assertEquals(1, MapRenderer.blockX);
        assertEquals(7 * 18, MapRenderer.pixelX);
        assertEquals(3, MapRenderer.spriteCount);
        assertEquals(8, player.getTileX());
    }

    @Test
    public void tileTypesOfAGroupInAnyOrderDrawTheirOwnTiles() throws Exception {
        // the test map 5-0: type 1 is sheet tile 5, type 2 (at (2, 2) only) sheet tile 2
        Game.enter("5-0", 4, 4);
        Image view = Image.createImage(162, 162);
        MapRenderer.drawLayers(view.getGraphics(), 0, 0, 0, 0, 162, 162);
        assertEquals(pixel(Image.createImage("/map.png"), 2 * 18 + 9, 9), pixel(view, 2 * 18 + 9, 2 * 18 + 9));
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
