/*
 * Tests combat on real maps through the Game helper: hits and combos, monster shots, bosses, death
 * and game over, element damage, knock-back, drops and pickups. Most tests use arena, which puts
 * the player on map 1-0 at tile (4,5), facing right, with full HP and SP. Boss tests enter their
 * maps directly and end with Monster.resetBossState so boss state does not carry into the next
 * test. Tiles are 18 pixels wide, so a tile's centre lies at tile*18+9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 to 7: hits, monsters' shots, bosses, death; and the rules they rest on. */
public class FightTest {
    @BeforeClass
    public static void start() {
        Game.canvas();
    }

    /** The player on the field's first block, which has no monsters, fresh and facing right. */
    private static Unit arena() {
        Unit player = Game.enter("1-0", 4, 5);
        player.direction = 6;
        player.resetToDirection();
        player.health = player.maxHealth;
        Unit.skillPoints = Unit.maxSkillPoints;
        // let earlier presses and hits run out of their combo and dash windows
        ChaosBladeCanvas.sleep(1600);
        return player;
    }

    @Test
    public void hitKillsAMonsterAndPaysItsReward() {
        Unit player = arena();
        // A type-0 monster one tile to the right with 1 HP, so one strike kills it.
        Monster monster = Game.monster(0, 5, 5);
        monster.health = 1;
        int money = Unit.money;
        player.push(-1);
        // The kill is over once the dead monster's sprite has left the map.
        Game.tickUntil(() -> MapRenderer.spriteCount == 0, 40);
        // Type 0 pays 20.
        assertEquals(money + 20, Unit.money);
    }

    @Test
    public void shooterShotHurtsThePlayer() {
        Unit player = arena();
        // A shooter three tiles above, in the player's column.
        Game.monster(2, 4, 2);
        Game.tickUntil(() -> player.health < 100, 40);
        // Its shot takes 2 HP and puts the player in action state 8.
        assertEquals(98, player.health);
        assertEquals(8, player.actionState);
    }

    @Test
    public void boss13FirstUpdateSendsItsMinionWave() {
        Game.enter("3-1", 18, 6);
        // Entering the boss map sets the boss bar total to 300.
        assertEquals(300, ChaosBladeCanvas.bossHpTotal);
        Game.ticks(1);
        assertEquals(3, Monster.minions.length);
        for (Monster minion : Monster.minions) {
            assertTrue(minion.isAlive() && minion.isVisible());
        }
        Monster.resetBossState();
    }

    @Test
    public void boss9BeamHitsOnlyBelowItsOrigin() {
        Unit player = Game.enter("3-0", 4, 6);
        Game.ticks(1);
        Projectile beam = Monster.bodyParts[0];
        // row 1, above boss 9's row 2, is just above the beams' origin
        player.setPosition(beam.pixelX / 18, 1);
        Game.ticks(4);
        assertEquals(100, player.health);
        player.setPosition(beam.pixelX / 18, 6);
        Game.ticks(10);
        assertTrue(player.health < 100);
        Monster.resetBossState();
    }

    @Test
    public void boss13RoomKeepsThePlayerInItsBlock() {
        Unit player = Game.enter("3-1", 15, 6);
        ChaosBladeCanvas.sleep(400);
        // Tile 15 is the first column of block 2 (2*7+1); pushing left for 12 ticks leaves the
        // player there.
        player.push(2);
        Game.ticks(12);
        assertEquals(15, player.getTileX());
        assertEquals(2, MapRenderer.blockX);
        assertEquals(13, MapRenderer.sprites[0].type);
        Monster.resetBossState();
    }

    @Test
    public void noHealthLeadsToGameOverAndAKeyGoesOnFromTheSavedPlace() {
        Unit player = arena();
        // A 1000-point hit empties HP and clears ready at once.
        player.attack(1000, 0, 0);
        assertTrue(!ChaosBladeCanvas.ready);
        Game.tickUntil(() -> ChaosBladeCanvas.nextState == ChaosBladeCanvas.GAME_OVER, 10);
        assertEquals(73, player.frameIndex);
        // FIRE closes the game-over message, and the tick then re-enters the saved map.
        Game.pressing(() -> Game.ticks(2), Game.FIRE);
        assertEquals(ChaosBladeCanvas.PLAY, ChaosBladeCanvas.state);
        assertEquals(100, player.health);
        // (4,5) is the tile saved when arena entered the map.
        assertEquals(4, player.getTileX());
        assertEquals(5, player.getTileY());
    }

    @Test
    public void elementLayerOneAheadDealsHalfAgainAndOneBehindHalf() {
        Monster monster = new Monster(2, 1, 1); // element layer 2
        // An attack layer one ahead of the monster's 2 (that is, 3) does 15, one behind (1) does
        // 5, and equal or two away does the base 10.
        assertEquals(15, monster.damageFor(10, 3));
        assertEquals(5, monster.damageFor(10, 1));
        assertEquals(10, monster.damageFor(10, 2));
        assertEquals(10, monster.damageFor(10, 0));
    }

    @Test
    public void dashReaches38AndDoublesTheDamageWhereAPlainStrikeMisses() {
        Unit player = arena();
        Monster target = Game.monster(2, 6, 5); // a shooter that never moves, defence 1
        target.health = 100;
        // 35 pixels ahead, out of a plain strike's reach.
        target.pixelX = player.pixelX + 35;
        player.push(-1);
        Game.ticks(5);
        assertEquals(100, target.health);
        player.pixelX = target.pixelX - 35;
        // Two quick pushes right make a dash that lands 20, double a plain strike's 10.
        player.push(6);
        player.push(6);
        Game.ticks(3);
        assertEquals(80, target.health);
    }

    @Test
    public void thirdStrikeOfACombo() {
        Unit player = arena();
        Monster target = Game.monster(2, 5, 5);
        target.health = 100;
        for (int i = 0; i < 3; i++) {
            player.push(-1);
            Game.ticks(4);
        }
        // The third strike of a combo does 11, one more than the first two.
        assertEquals(100 - 10 - 10 - 11, target.health);
    }

    @Test
    public void knockBackStopsAtAWall() {
        Game.enter("1-0", 6, 3).resetToDirection();
        Monster open = Game.monster(0, 3, 6);
        Monster walled = Game.monster(0, 1, 6); // column 0 is the border wall
        // Each takes a 1-point hit whose last argument, 6 or 2, is right or left, pushing the
        // second toward the wall.
        open.attack(1, 0, 6);
        walled.attack(1, 0, 2);
        Game.ticks(3);
        // The open monster is pushed 3 pixels past its tile centre.
        assertEquals(3 * 18 + 9 + 3, open.pixelX);
        // The monster next to the border wall stays on its centre.
        assertEquals(1 * 18 + 9, walled.pixelX);
    }

    @Test
    public void dropsFollowTheMonstersTable() {
        Unit player = arena();
        // Thirty type-4 kills give nothing, while type 8 gives some HP, SP or stones.
        assertEquals(0, kills(4, player, 30));
        assertTrue(kills(8, player, 30) > 0);
    }

    /** Kills monsters of a type where the player stands; counts what their drops gave. */
    private static int kills(int type, Unit player, int count) {
        // HP 10 and SP 0 leave room for gains, so the sum below counts what the drops gave.
        player.health = 10;
        Unit.skillPoints = 0;
        int stones = ChaosBladeCanvas.stoneCount;
        for (int i = 0; i < count; i++) {
            Monster monster = Game.monster(type, 4, 5);
            monster.attack(1000, 0, 0);
            // Waits for the dead monster to leave, then gives one more tick for the drop at the
            // player's tile.
            Game.tickUntil(() -> MapRenderer.spriteCount == 0, 20);
            Game.ticks(1);
        }
        return player.health - 10 + Unit.skillPoints + ChaosBladeCanvas.stoneCount - stones;
    }

    @Test
    public void orbsHealUpToTheCaps() {
        Unit player = arena();
        player.health = player.maxHealth - 2;
        Unit.skillPoints = Unit.maxSkillPoints - 5;
        // Pickups of kinds 10 and 11 on the player restore HP and SP, and gains past the caps are
        // lost.
        new Pickup(player.pixelX, player.pixelY, 10, 1);
        new Pickup(player.pixelX, player.pixelY, 11, 1);
        Game.ticks(1);
        assertEquals(player.maxHealth, player.health);
        assertEquals(Unit.maxSkillPoints, Unit.skillPoints);
    }
}
