/*
 * Puts the avatar on map 1's item cells and checks each pickup: the shield keeps off fire damage,
 * ice puts out a fire at the cost of a charge, the hose has no effect, and the valve is taken with
 * the use key.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Map 1's extra items: shield (2, 11), ice (0, 9), hose (4, 7) and valve (3, 3). */
public class ItemsTest extends GameTestBase
{
  /**
   * Sets the centre mid-column and the feet 4 px above the row's bottom edge, then steps twice:
   * standAt(3, 9) gives x 101 and y 286.
   */
  private static void standAt(int c, int r) throws InterruptedException
  {
    MathUtil.avatar.posX = MathUtil.toFixed(c * 29 + 14);
    MathUtil.avatar.posY = MathUtil.toFixed((r + 1) * 29 - 4);
    step(2);
  }

  @Test
  public void theShieldKeepsTheFireOff() throws Exception
  {
    load(1, 0);
    walkTo(2);
    assertTrue(MathUtil.avatar.shielded);
    // getItemAt takes pixels; a cell's centre is c * 29 + 14, r * 29 + 14.
    assertNull("taken", MathUtil.level.getItemAt(2 * 29 + 14, 11 * 29 + 14));
    standAt(3, 9);
    step(10);
    assertEquals(12, MathUtil.avatar.getHealth());
  }

  @Test
  public void iceSpendsACharge() throws Exception
  {
    load(1, 0);
    standAt(0, 9);
    assertTrue(MathUtil.avatar.iceActive);
    standAt(3, 9);
    assertEquals(12, MathUtil.avatar.getHealth());
    assertEquals(2, MathUtil.avatar.iceCount);
    // Index 9 * 12 + 6 is column 3's left half on row 9, where standAt put the avatar; state 1 is
    // out.
    assertEquals(1, MathUtil.level.tiles[9 * 12 + 6].state);
  }

  @Test
  public void theHoseDoesNothingAndTheValveIsTakenWithFive() throws Exception
  {
    load(1, 0);
    standAt(4, 7);
    assertNull(MathUtil.level.getItemAt(4 * 29 + 14, 7 * 29 + 14));
    assertFalse(MathUtil.avatar.hasSpare || MathUtil.avatar.shielded || MathUtil.avatar.iceActive);
    standAt(3, 3);
    assertNotNull(MathUtil.level.getItemAt(3 * 29 + 14, 3 * 29 + 14));
    // Standing on the valve left it in place; the use key takes it.
    tap(USE);
    assertEquals(1, Mid.game.valveCount);
    assertNull(MathUtil.level.getItemAt(3 * 29 + 14, 3 * 29 + 14));
  }
}
