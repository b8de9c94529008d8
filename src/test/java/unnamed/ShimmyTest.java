/*
 * Jumps from map 2's floor onto a moving platform. Walking there must put the avatar in state 9
 * without leaving row 4, and DOWN must drop it to row 5.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Map 2: moving platforms over the bottom floor. */
public class ShimmyTest extends GameTestBase
{
  @Test
  public void aJumpReachesTheMovingPlatformWhereWalkingShimmiesAndEightDrops() throws Exception
  {
    load(2, 0);
    walkTo(2);
    tap(JUMP_LEFT);
    step(25);
    assertEquals(4, row());
    assertEquals(1, col());
    Mid.canvas.keyPressed(LEFT);
    step(2);
    assertEquals(9, MathUtil.avatar.state);
    Mid.canvas.keyReleased(LEFT);
    step(1);
    assertEquals(4, row());
    tap(DOWN);
    assertTrue(waitFor(() -> row() == 5, 30));
  }
}
