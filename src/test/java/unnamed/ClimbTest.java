/*
 * Climbs tutorial 4's stairs twice. It checks the floor counter, that row 5's first half catches
 * fire while row 3 stays empty, and that the win at the switch waits for a key before map 1
 * starts.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tutorial 4: the fire climbs row by row; the switch at the top wins. */
public class ClimbTest extends GameTestBase
{
  @Test
  public void theFireClimbsAndTheSwitchWinsOnTheNextKey() throws Exception
  {
    load(0, 4);
    assertEquals("Floor 1/3", MathUtil.level.getStatusText());
    walkTo(5);
    tap(UP);
    step(15);
    assertEquals("Floor 2/3", MathUtil.level.getStatusText());
    // Tiles are indexed row * 12 + half, with two halves per column, so 5 * 12 is row 5's first
    // half.
    assertTrue("row 5 catches", waitFor(() -> MathUtil.level.tiles[5 * 12] != null, 250));
    assertEquals(0, MathUtil.level.tiles[5 * 12].state);
    assertNull("nothing yet on row 3", MathUtil.level.tiles[3 * 12]);
    walkTo(0);
    hold(RIGHT, 2);
    tap(UP);
    step(15);
    walkTo(5);
    tap(UP);
    assertTrue(MathUtil.paused);
    assertTrue(Mid.game.isLevelDone());
    step(80);
    // 80 ticks is past Game's 2 s delay, but the level stays because Game.update moves on only
    // when not paused.
    assertEquals("waits for a key", 0, Mid.game.levelNumber);
    tap(RIGHT);
    assertTrue(waitFor(() -> Mid.game.levelNumber == 1, 80));
  }
}
