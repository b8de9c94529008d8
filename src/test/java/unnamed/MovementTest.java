/*
 * Walks, climbs, jumps and falls across tutorial 0 and map 1, checking the row and column the
 * avatar ends in and how the platforms under it change.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MovementTest extends GameTestBase
{
  @Test
  public void walksJumpsTheGapAndTravelsBetweenFloors() throws Exception
  {
    load(0, 0);
    walkTo(5);
    assertEquals(5, row());
    tap(UP);
    assertTrue(waitFor(() -> row() == 3, 30));
    walkTo(3);
    tap(JUMP_LEFT);
    step(30);
    assertEquals("landed beyond the gap", 3, row());
    assertEquals(1, col());
    // platforms is indexed column + row * 6: 1 + 3 * 6 = 19 is column 1 of row 3.
    assertEquals(11, MathUtil.level.platforms[1 + 3 * 6].type);
    walkTo(2);
    assertEquals("walking off the ledge's open end falls a floor", 5, row());
  }

  @Test
  public void aStairDownTakesTwoRowsDown() throws Exception
  {
    load(0, 0);
    walkTo(5);
    tap(UP);
    step(15);
    assertEquals(3, row());
    tap(DOWN);
    assertTrue(waitFor(() -> row() == 5, 30));
  }

  @Test
  public void aCrumblingFloorGivesWayAndAHoleDropsTheAvatar() throws Exception
  {
    load(1, 0);
    Platform crumbling = MathUtil.level.platforms[1 + 3 * 6];
    assertEquals(1, crumbling.type);
    MathUtil.avatar.posX = MathUtil.toFixed(29 + 14);
    // 4 * 29 - 4 = 112 puts the feet on row 3's floor, the crumbling one, which must turn to type
    // 4 and drop the avatar to row 5.
    MathUtil.avatar.posY = MathUtil.toFixed(4 * 29 - 4);
    assertTrue(waitFor(() -> row() == 5, 40));
    assertEquals(4, crumbling.type);

    // Feet at 10 * 29 - 4 = 286, on row 9 over the hole; the avatar must drop through it to row
    // 11.
    MathUtil.avatar.posX = MathUtil.toFixed(29 + 14);
    MathUtil.avatar.posY = MathUtil.toFixed(10 * 29 - 4);
    assertTrue("wholly inside the hole", waitFor(() -> row() == 11, 40));
  }

  @Test
  public void aBouncyWallStopsTheWalk() throws Exception
  {
    load(1, 0);
    assertEquals(1, col());
    hold(LEFT, 2);
    hold(LEFT, 30);
    assertEquals(1, col());
    // The resting x is column 1's left edge 29, plus 4, plus the half width, plus 1: a half width
    // of 8 would give 42.
    assertEquals(29 + 4 + MathUtil.avatar.halfWidth + 1, MathUtil.toPixel(MathUtil.avatar.posX));
  }
}
