/*
 * Drives the tile scripts of the shipped maps one tick at a time. Tests either push the player
 * into a script's tile and follow ChaosBladeCanvas.nextState through its commands, or seek a
 * tile's script with MapRenderer.seekScriptAt and read its commands directly. All tests share the
 * one canvas built before the class. Ticks that show text run inside Game.pressing, because a text
 * screen waits for a key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 11: tile scripts on the shipped maps, run by the canvas's states. */
public class ScriptTest {
    @BeforeClass
    public static void start() {
        Game.canvas();
    }

    @Before
    public void clearFlags() {
        // Flags outlive a test on the shared canvas; flags 1 and 3, for one, change the lines the
        // villager speaks.
        for (int flag = 0; flag < 128; flag++) {
            MapRenderer.setFlag(flag, false);
        }
    }

    private static Unit at(int x, int y, int direction) {
        Unit player = Game.enter("1-0", x, y);
        player.direction = direction;
        player.resetToDirection();
        // Another press of the same key within 400 ms would dash, so the pause keeps the next push
        // a plain step.
        ChaosBladeCanvas.sleep(400);
        return player;
    }

    private static String text(int command) {
        // Bits 8 to 23 of a command give its text's offset into scriptData and the top byte its
        // length, so 0x05001200 reads 5 bytes from offset 18.
        return ChaosBladeCanvas.decodeUtf8(MapRenderer.scriptData, (command >> 8) & 0xffff, command >>> 24);
    }

    @Test
    public void villagerTalksCommandByCommandAndSetsItsFlag() {
        Unit player = at(3, 2, 2);
        player.push(2);
        Game.ticks(1);
        assertTrue(MapRenderer.pushing);
        // After the tick that armed the push, the next tick starts the villager's script, whose
        // first command has opcode 0.
        player.push(-1);
        Game.ticks(1);
        assertEquals(0, ChaosBladeCanvas.nextState);
        Game.ticks(1);
        assertEquals(ChaosBladeCanvas.TEXT, ChaosBladeCanvas.nextState);
        // This tick waits on the text, so it runs while FIRE is pressed; it leaves nextState on
        // the script's FLAG command.
        Game.pressing(() -> Game.ticks(1), Game.FIRE);
        assertEquals(ChaosBladeCanvas.FLAG, ChaosBladeCanvas.nextState);
        Game.ticks(1);
        assertTrue(MapRenderer.getFlag(1));
        assertEquals(ChaosBladeCanvas.PLAY, ChaosBladeCanvas.nextState);
        assertTrue(ChaosBladeCanvas.ready);
    }

    @Test
    public void flagConditionsPickTheVillagersLines() {
        Game.enter("1-0", 4, 5);
        MapRenderer.seekScriptAt(2, 2);
        assertEquals(0, MapRenderer.nextScriptCommand() & 255);
        assertTrue(text(MapRenderer.nextScriptCommand()).startsWith("村长：年轻人"));
        assertEquals(ChaosBladeCanvas.FLAG, MapRenderer.nextScriptCommand() & 255);
        // With no flags set, the script is command 0, one text and a FLAG command, then -1 for its
        // end.
        assertEquals(-1, MapRenderer.nextScriptCommand());

        MapRenderer.setFlag(1, true);
        MapRenderer.setFlag(3, true);
        MapRenderer.seekScriptAt(2, 2);
        MapRenderer.nextScriptCommand();
        assertTrue(text(MapRenderer.nextScriptCommand()).contains("石板"));
        assertTrue(text(MapRenderer.nextScriptCommand()).contains("守卫"));
        assertEquals(-1, MapRenderer.nextScriptCommand());
    }

    @Test
    public void signJumpsToTheSharedText() {
        Game.enter("1-0", 4, 5);
        MapRenderer.seekScriptAt(6, 2);
        assertEquals(9, MapRenderer.nextScriptCommand() & 255);
        assertTrue(text(MapRenderer.nextScriptCommand()).startsWith("路牌"));
        assertEquals(-1, MapRenderer.nextScriptCommand());
    }

    @Test
    public void stonePlateFiresOnce() {
        Unit player = at(4, 6, 0);
        player.push(0);
        Game.tickUntil(() -> ChaosBladeCanvas.nextState == ChaosBladeCanvas.TEXT, 10);
        Game.pressing(() -> Game.ticks(2), Game.FIRE);
        assertTrue(MapRenderer.getFlag(3));
        ChaosBladeCanvas.sleep(400);
        player.push(4);
        Game.ticks(8);
        // The last push was also 0; the pause keeps this one from dashing, and the walk back over
        // the plate must leave the state in PLAY.
        ChaosBladeCanvas.sleep(400);
        player.push(0);
        Game.ticks(20);
        assertTrue(player.getTileY() > 7);
        assertEquals(ChaosBladeCanvas.PLAY, ChaosBladeCanvas.state);
    }

    @Test
    public void lastMonsterOfTheBlockRunsTheClearScript() {
        Unit player = at(11, 12, 0);
        Unit guard = MapRenderer.spawnActor("6", 0, 11, 15);
        assertEquals(3, MapRenderer.spriteCount);
        for (int i = 0; i < 3; i++) {
            MapRenderer.sprites[i].attack(1000, 0, 0);
        }
        // Killing the block's three sprites starts its clear script, whose command shows as
        // nextState 33.
        Game.tickUntil(() -> ChaosBladeCanvas.nextState == 33, 20);
        Game.pressing(() -> Game.tickUntil(Game::playing, 10), Game.FIRE);
        assertTrue(MapRenderer.getFlag(4));
        assertNotSame(guard, MapRenderer.spawnActor("6", 0, 11, 15));
        MapRenderer.removeActorAt(11, 15);
        // the guard is gone from the gap at (11, 15)
        player.pixelX = 11 * 18 + 9;
        // Column 11's centre and 14 of row 14's 18 pixels put the player right above the gap.
        player.pixelY = 14 * 18 + 14;
        ChaosBladeCanvas.sleep(400);
        Game.tickUntil(() -> !player.isAlive(), 20);
        player.push(0);
        Game.ticks(12);
        assertTrue(player.getTileY() > 15);
    }

    @Test
    public void sceneMovesAndAnimatesItsNpcScrollsAndReturns() {
        Game.enter("1-0", 4, 5);
        Game.canvas.enterMap("2-0", 3, 5);
        Unit girl = MapRenderer.spawnActor("7", 0, 2, 3);
        Game.pressing(() -> {
            Game.ticks(2);
            // After two ticks, spawnActor with the girl's code returns the same unit, not a new
            // one.
            assertSame(girl, MapRenderer.spawnActor("7", 6, 5, 3));
            Game.ticks(3);
            assertEquals(1, MapRenderer.blockX);
            Game.tickUntil(() -> "1-0".equals(MapRenderer.getMapName()), 5);
        }, Game.FIRE);
        assertEquals(4, Unit.currentPlayer.getTileX());
        assertEquals(17, Unit.currentPlayer.getTileY());
    }

    @Test
    public void missingMapShowsItsMessageAndGoesBack() {
        Game.enter("1-0", 4, 5);
        Game.canvas.enterMap("0-9", 4, 5);
        // A map that fails to load sets LOAD_FAILED at once, before any tick.
        assertEquals(ChaosBladeCanvas.LOAD_FAILED, ChaosBladeCanvas.nextState);
        Game.pressing(() -> Game.ticks(2), Game.FIRE);
        assertEquals("1-0", MapRenderer.getMapName());
        assertEquals(ChaosBladeCanvas.PLAY, ChaosBladeCanvas.state);
    }
}
