/*
 * Checks that the right soft key freezes the avatar and the fires until any key, and that hiding
 * the screen pauses tutorial 3 but not tutorial 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameTestBase
{
  @Test
  public void theRightSoftKeyPausesAndAnyKeyGoesOn() throws Exception
  {
    load(0, 1);
    tap(PAUSE);
    assertTrue(MathUtil.paused);
    assertEquals(Mid.game.msgPaused, BoardView.message);
    int x = MathUtil.avatar.posX;
    // Block.stepTime + 10 ticks would be enough for the kindling to catch if the level ran.
    step(Block.stepTime + 10);
    assertEquals("the fire waits too", 2, MathUtil.level.tiles[5 * 12 + 5].state);
    assertEquals(x, MathUtil.avatar.posX);
    // The first key after a pause only unpauses; it moves nothing, so walking needs the hold that
    // follows.
    tap(RIGHT);
    assertFalse(MathUtil.paused);
    assertNull(BoardView.message);
    assertFalse(Mid.game.isLevelDone());
    hold(RIGHT, 10);
    assertNotEquals(x, MathUtil.avatar.posX);
  }

  @Test
  public void hidingTheScreenPausesOnlyTheTimedLevel() throws Exception
  {
    load(0, 0);
    Mid.canvas.hideNotify();
    assertFalse(MathUtil.paused);
    load(0, 3);
    Mid.canvas.hideNotify();
    assertTrue(MathUtil.paused);
  }
}
