/*
 * Collects tutorial 3's two parts and checks that the door does not open before both are held.
 * After it opens, every fire must be out, and the level is won only once the sprinkler has run.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tutorial 3: the pipe and the wheel turn the sprinkler on, which ends the level in 8 s. */
public class SprinklerTest extends GameTestBase
{
  @Test
  public void thePartsTurnTheSprinklerOnAndItsTimerWinsTheLevel() throws Exception
  {
    load(0, 3);
    walkTo(2);
    assertTrue(MathUtil.avatar.hasPipe);
    assertEquals("1/2 parts", MathUtil.level.getStatusText());
    walkTo(4);
    tap(USE);
    assertEquals(Mid.game.msgDoor, BoardView.message);
    assertFalse(MathUtil.avatar.exited);
    walkTo(5);
    tap(UP);
    step(15);
    walkTo(4);
    assertTrue(MathUtil.avatar.hasWheel);
    assertEquals("2/2 parts", MathUtil.level.getStatusText());
    walkTo(5);
    tap(DOWN);
    step(15);
    walkTo(4);
    tap(USE);
    assertTrue(MathUtil.avatar.exited);
    step(2);
    for (int i = 0; i < MathUtil.level.tiles.length; i++)
    {
      Block b = MathUtil.level.tiles[i];
      // A null tile is a half with no fire at all.
      assertTrue(b == null || b.state != 0);
    }
    // 100 ticks is 4 s, short of the 8 s run; waitFor then allows 150 more ticks, 6 s.
    step(100);
    assertFalse("the sprinkler runs 8 s", Mid.game.isLevelDone());
    assertTrue(waitFor(() -> Mid.game.isLevelDone(), 150));
    assertTrue(waitFor(() -> Mid.game.tutorialIndex == 4, 80));
  }
}
