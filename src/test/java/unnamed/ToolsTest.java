/*
 * In tutorial 2, the axe is taken only after five sprays and cuts the wall in two swings. A
 * hydrant can be placed only while the avatar carries spares, and a placed one puts its row's
 * fires out for good.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tutorial 2: the axe, a wall, and a hydrant for a row of fires. */
public class ToolsTest extends GameTestBase
{
  @Test
  public void theAxeChopsTheWallInTwoSwings() throws Exception
  {
    load(0, 2);
    // 2 + 5 * 6 = 32 is column 2 of row 5, the wall.
    Platform wall = MathUtil.level.platforms[2 + 5 * 6];
    tap(SPRAY);
    step(15);
    assertFalse("no axe yet: 5 sprays", MathUtil.avatar.hasAxe);
    tap(USE);
    assertTrue(MathUtil.avatar.hasAxe);
    assertEquals(20, MathUtil.level.platforms[5 * 6].type);
    walkTo(4);
    assertEquals("the wall stops the walk", 1, col());
    tap(AXE);
    step(12);
    // Type 24 after one swing and 25 after two; chopCount rises only once, for the whole wall.
    assertEquals(24, wall.type);
    assertEquals(23, MathUtil.level.platforms[2 + 4 * 6].type);
    tap(AXE);
    step(12);
    assertEquals(25, wall.type);
    assertEquals(1, Mid.game.chopCount);
    walkTo(4);
    assertEquals("1/2 saved", MathUtil.level.getStatusText());
  }

  @Test
  public void aPlacedHydrantPutsOutItsRowForGood() throws Exception
  {
    load(0, 2);
    MathUtil.avatar.posX = MathUtil.toFixed(3 * 29 + 14);
    MathUtil.avatar.posY = MathUtil.toFixed(4 * 29 - 4);
    step(5);
    tap(DOWN);
    // DOWN without a spare hydrant places no marker.
    assertEquals("no spare hydrant to place", 0, MathUtil.level.markers.size());
    walkTo(4);
    assertEquals(3, MathUtil.avatar.spareCount);
    walkTo(3);
    tap(DOWN);
    assertEquals(1, MathUtil.level.markers.size());
    assertEquals(2, MathUtil.avatar.spareCount);
    step(40);
    for (int i = 0; i < 6; i++)
    {
      // Row 3's halves are indices 36 to 41, and none may burn.
      assertNotEquals("half " + i, 0, MathUtil.level.tiles[3 * 12 + i].state);
    }
    // A further stepTime + 10 ticks must not relight them, because Block.tick keeps a marked fire
    // at state 1.
    step(Block.stepTime + 10);
    assertNotEquals(0, MathUtil.level.tiles[3 * 12].state);
    walkTo(0);
    assertEquals(12, MathUtil.avatar.getHealth());
    assertEquals("1/2 saved", MathUtil.level.getStatusText());
  }
}
