/*
 * Checks the level order that Game.nextLevel sets, and that maps load their modes and item codes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelFlowTest extends GameTestBase
{
  @Test
  public void theLastTutorialLeadsToMapOneAndTheLastMapBackToIt() throws Exception
  {
    // After the last tutorial a win moves to map 1. levelNumber is then set to 2 by hand, so the
    // next win gives 3.
    load(0, 4);
    Mid.game.setGameOver(true);
    // 80 ticks of 40 ms, 3.2 s, outlast Game.update's 2 s wait after a win.
    assertTrue(waitFor(() -> Mid.game.levelNumber == 1, 80));
    assertEquals(0, MathUtil.level.mode);
    Mid.game.levelNumber = 2;
    Mid.game.setGameOver(true);
    assertTrue(waitFor(() -> Mid.game.levelNumber == 3, 80));
    // Map 3 reads mode 1, the timed mode, unlike map 1's 0.
    assertEquals(1, MathUtil.level.mode);
    assertFalse("no level after the last", Mid.game.hasNextLevel());
    // At map 3 there is no next level, so nextLevel wraps back to 1.
    Mid.game.setGameOver(true);
    assertTrue(waitFor(() -> Mid.game.levelNumber == 1, 80));
  }

  @Test
  public void theMapsReadTheirModeSectionsAndItemCodes() throws Exception
  {
    load(3, 0);
    assertEquals(WorldItem.SPRINKLER, MathUtil.level.getItemAt(3 * 29 + 14, 5 * 29 + 14).getType());
    assertEquals(WorldItem.PIPE, MathUtil.level.getItemAt(4 * 29 + 14, 1 * 29 + 14).getType());
    assertEquals(WorldItem.WHEEL, MathUtil.level.getItemAt(14, 3 * 29 + 14).getType());
    assertEquals(WorldItem.ICE, MathUtil.level.getItemAt(2 * 29 + 14, 5 * 29 + 14).getType());
    assertEquals(WorldItem.SPARE_HYDRANTS, MathUtil.level.getItemAt(29 + 14, 3 * 29 + 14).getType());
    load(1, 0);
    assertEquals(12, MathUtil.level.rows);
    assertEquals(WorldItem.SHIELD, MathUtil.level.getItemAt(2 * 29 + 14, 11 * 29 + 14).getType());
    assertEquals(WorldItem.HOSE, MathUtil.level.getItemAt(4 * 29 + 14, 7 * 29 + 14).getType());
    assertEquals(WorldItem.VALVE, MathUtil.level.getItemAt(3 * 29 + 14, 3 * 29 + 14).getType());
    // extraTypes is laid out six to a row, as the platforms are: 3 + 11 * 6 = 69 is column 3 of
    // row 11.
    assertEquals(4, MathUtil.level.extraTypes[3 + 11 * 6]);
    assertEquals(-1, MathUtil.level.extraTypes[0]);
  }
}
