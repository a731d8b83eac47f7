/*
 * Tests the bag, stone pickups and stone skills by driving the game through the Game helper on the
 * test thread. Each test starts on map 1-0 at tile (4,5), facing right, with full HP and SP and
 * only the starting stone. Bag tests set nextState to BAG and run a tick while keys are fed in,
 * since showBag blocks on waitKey. Skill tests place a shooter one tile to the right, strike it
 * once and count the health and SP that remain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.FullCanvas;

/** Jobs 8 to 10: stones and items in the bag, and the stones' skills. */
public class BagTest {
    private static final int SOFT1 = FullCanvas.KEY_SOFTKEY1, SOFT2 = FullCanvas.KEY_SOFTKEY2;
    private Unit player;

    @BeforeClass
    public static void start() {
        Game.canvas();
    }

    /** The player on the field's first block, facing right, with only the basic stone. */
    @Before
    public void arena() {
        player = Game.enter("1-0", 4, 5);
        player.direction = 6;
        player.resetToDirection();
        player.health = player.maxHealth;
        Unit.skillPoints = Unit.maxSkillPoints;
        // Equips slot 0, the starting stone, and empties every other stone slot, so each test
        // starts with stoneCount 1.
        Unit.setMagicStone(ChaosBladeCanvas.stones[0]);
        while (ChaosBladeCanvas.stoneCount > 1) {
            ChaosBladeCanvas.stones[--ChaosBladeCanvas.stoneCount] = null;
        }
        // Waits out timing windows left by the previous test's presses.
        ChaosBladeCanvas.sleep(1600);
    }

    /** A shooter that never moves (element layer 2, 100 HP) beside the player, struck once. */
    private Monster hitShooter() {
        Monster target = Game.monster(2, 5, 5);
        target.health = 100;
        // One plain strike, whose 15 damage leaves 85 for the later checks.
        player.push(-1);
        Game.ticks(2);
        return target;
    }

    private static void openBag(int... keys) {
        // Asking for BAG directly makes the next tick open the bag, which returns only once SOFT1
        // closes it, so every key list here ends with SOFT1.
        ChaosBladeCanvas.nextState = ChaosBladeCanvas.BAG;
        Game.pressing(() -> Game.ticks(1), keys);
    }

    @Test
    public void foundStoneWaitsForAPlaceWhenTheBagIsFull() {
        // Adds kind-1 stones until all eight slots are full.
        while (Game.canvas.isCombinable(1, 1)) {
        }
        // A pickup on the player that becomes a stone of kind 3, rank 2; with no free slot the
        // tick asks for PLACE_STONE.
        new Pickup(player.pixelX, player.pixelY, 3, 2);
        Game.ticks(1);
        assertEquals(ChaosBladeCanvas.PLACE_STONE, ChaosBladeCanvas.nextState);
        // SOFT1 leaves the found stone, so slot 1 keeps its kind-1 stone.
        Game.pressing(() -> Game.ticks(1), SOFT1);
        assertEquals(1, ChaosBladeCanvas.stones[1].kind);

        new Pickup(player.pixelX, player.pixelY, 3, 2);
        Game.ticks(1);
        // RIGHT moves the cursor to slot 1, and FIRE puts the found stone there.
        Game.pressing(() -> Game.ticks(1), Game.RIGHT, Game.FIRE);
        assertEquals(3, ChaosBladeCanvas.stones[1].kind);
        assertEquals(2, ChaosBladeCanvas.stones[1].rank);
        assertEquals(ChaosBladeCanvas.PLAY, ChaosBladeCanvas.nextState);
    }

    @Test
    public void fireStoneKeyAfterAHitCostsSpAndBurnsTheTarget() {
        Game.canvas.isCombinable(3, 1);
        // The new stone sits in slot 1: RIGHT and FIRE equip it, SOFT1 closes the bag, and the
        // tint follows the kind.
        openBag(Game.RIGHT, Game.FIRE, SOFT1);
        assertEquals(3, player.tintIndex);
        Monster target = hitShooter();
        assertEquals(85, target.health);
        player.push(0);
        Game.ticks(6);
        // The skill costs 5 SP and takes another 20 HP.
        assertEquals(95, Unit.skillPoints);
        assertEquals(65, target.health);
    }

    @Test
    public void burnHitsOneWeakerEachTimeAndEnds() {
        MagicStone burn = new MagicStone(8, 2);
        Unit.setMagicStone(burn);
        Monster target = hitShooter();
        int health = target.health;
        // Pushes the combo key that getComboKey(true) gives for this stone.
        player.push(burn.getComboKey(true));
        Game.ticks(80);
        // Over 80 ticks the burn takes 2, then 1, then stops.
        assertEquals(health - 2 - 1, target.health);
    }

    @Test
    public void combinedStoneFiresBothEffectsForBothKeys() {
        Unit.setMagicStone(MagicStone.combine(new MagicStone(3, 1), new MagicStone(1, 1)));
        Monster target = hitShooter();
        player.push(0);
        player.push(6);
        Game.ticks(10);
        // Keys 0 and 6 each fire one of the pair's effects, at 5 SP and 20 HP apiece.
        assertEquals(90, Unit.skillPoints);
        assertEquals(85 - 20 - 20, target.health);
    }

    @Test
    public void skillNeedsTheSpAndATargetThatTakesIt() {
        Unit.setMagicStone(new MagicStone(3, 1));
        // 4 SP is under the 5 the skill costs, so neither SP nor health changes.
        Unit.skillPoints = 4;
        Monster target = hitShooter();
        player.push(0);
        Game.ticks(6);
        assertEquals(4, Unit.skillPoints);
        assertEquals(85, target.health);

        // canUseSkill takes a value in the low byte with 1 shifted into the next byte; the results
        // differ by monster type.
        assertFalse(new Monster(9, 4, 2).canUseSkill(6 | 1 << 8));
        assertFalse(new Monster(13, 4, 2).canUseSkill(8 | 1 << 8));
        assertTrue(new Monster(15, 32, 2).canUseSkill(3 | 1 << 8));
        assertFalse(new Monster(17, 4, 2).canUseSkill(3 | 1 << 8));
        assertTrue(new Monster(0, 4, 2).canUseSkill(6 | 1 << 8));
        // Clears shared boss state before later tests.
        Monster.resetBossState();
    }

    @Test
    public void combiningTwoEqualStonesInTheBagRaisesTheRank() {
        Game.canvas.isCombinable(3, 1);
        Game.canvas.isCombinable(3, 1);
        // RIGHT and SOFT2 mark slot 1, RIGHT and SOFT2 on slot 2 combine the two, and SOFT1
        // closes.
        openBag(Game.RIGHT, SOFT2, Game.RIGHT, SOFT2, SOFT1);
        assertEquals(2, ChaosBladeCanvas.stoneCount);
        assertEquals(3, ChaosBladeCanvas.stones[1].kind);
        // Two rank-1 stones of one kind make one of rank 2 in the first slot.
        assertEquals(2, ChaosBladeCanvas.stones[1].rank);
        assertNull(ChaosBladeCanvas.stones[2]);
    }

    @Test
    public void combineRulesAndMessages() {
        MagicStone fire = new MagicStone(3, 1);
        MagicStone water = new MagicStone(1, 1);
        MagicStone pair = MagicStone.combine(fire, water);
        assertEquals(3, pair.kind);
        assertEquals(1, pair.secondKind);
        assertEquals("已经组合的魔石。", MagicStone.checkCombineError(pair, fire));
        // Two stones of rank 4 (kind 3) or of rank 3 (kind 7) are refused as the highest level,
        // while two of kind 7 at rank 2 combine.
        assertEquals("已经是最高等级。", MagicStone.checkCombineError(new MagicStone(3, 4), new MagicStone(3, 4)));
        assertEquals("已经是最高等级。", MagicStone.checkCombineError(new MagicStone(7, 3), new MagicStone(7, 3)));
        assertEquals("等级不匹配。", MagicStone.checkCombineError(new MagicStone(3, 2), fire));
        assertEquals("基本装备魔石，不可组合。", MagicStone.checkCombineError(new MagicStone(0, 1), fire));
        assertNull(MagicStone.checkCombineError(new MagicStone(7, 2), new MagicStone(7, 2)));
        // the combined stone's second key fires the second stone's effect
        assertEquals(0, pair.getComboKey(true));
        assertEquals(6, pair.getComboKey(false));
    }

    @Test
    public void potionsHealUpToTheCaps() {
        ChaosBladeCanvas.items[0] = new Item(0, 1);
        ChaosBladeCanvas.items[1] = new Item(1, 3);
        ChaosBladeCanvas.itemCount = 2;
        player.health = player.maxHealth - 5;
        Unit.skillPoints = 1;
        // DOWN moves to the item row; the first FIRE uses the HP item in slot 0, the SP item then
        // moves into slot 0, and the second FIRE uses it.
        openBag(Game.DOWN, Game.FIRE, Game.FIRE, SOFT1);
        assertEquals(player.maxHealth, player.health);
        // HP stops at its cap; the second item restores 12 SP.
        assertEquals(1 + 12, Unit.skillPoints);
        assertEquals(0, ChaosBladeCanvas.itemCount);
    }
}
