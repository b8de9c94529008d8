/*
 * Covers tutorial 1's fires: burning costs one heart per stun, the spray puts out only the half
 * within reach, the last heart restarts the level with a new avatar, and fires added together all
 * tick in one update.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FireTest extends GameTestBase
{
  /** Tutorial 1 row 5: column 2's right half starts kindling, column 3's left half burning. */
  private static Block fire(int c, int half)
  {
    // Row 5 starts at 5 * 12 = 60, and each column adds two halves: fire(2, 1) is 65 and fire(3,
    // 0) is 66.
    return MathUtil.level.tiles[5 * 12 + c * 2 + half];
  }

  @Test
  public void fireTakesAHeartAndStunsForAWhile() throws Exception
  {
    load(0, 1);
    assertEquals(2, fire(2, 1).state);
    assertTrue("kindling catches", waitFor(() -> fire(2, 1).state == 0, 60));
    walkTo(3);
    // Health is in quarter hearts: 12 minus Block's damage of 4 leaves 8.
    assertEquals(8, MathUtil.avatar.getHealth());
    assertEquals(1, Mid.game.hitCount);
    step(10);
    assertEquals("no second hit while stunned", 8, MathUtil.avatar.getHealth());
  }

  @Test
  public void theSprayPutsOutTheFireAheadWhichCatchesAgainAfterward() throws Exception
  {
    load(0, 1);
    walkTo(1);
    assertEquals(0, fire(3, 0).state);
    hold(SPRAY, 20);
    assertEquals(1, fire(2, 1).state);
    assertFalse(fire(2, 1).isActive());
    assertEquals("out of reach", 0, fire(3, 0).state);
    assertTrue(waitFor(() -> fire(2, 1).state == 0, 60));
  }

  @Test
  public void whenTheLastHeartBurnsTheGhostRisesAndTheLevelStartsAgain() throws Exception
  {
    load(0, 1);
    Avatar first = MathUtil.avatar;
    // 4 quarter hearts is one heart, so a single hit of 4 kills.
    first.health = 4;
    waitFor(() -> fire(2, 1).state == 0, 60);
    walkTo(3);
    assertTrue(first.dead);
    assertEquals(1, Mid.game.deathCount);
    assertTrue(waitFor(() -> MathUtil.avatar != first, 400));
    assertEquals("the same level", 1, Mid.game.tutorialIndex);
    // The new avatar starts with 3 hearts, which is 12 quarters.
    assertEquals(12, MathUtil.avatar.getHealth());
  }

  @Test
  public void aFireBehindOneThatIsDroppedStillTicksInTheSameUpdate() throws Exception
  {
    load(0, 1);
    assertTrue(waitFor(() -> fire(2, 1).state == 0, 60));
    step(1);
    // After catching, fire(2, 1) has state equal to nextState, so its tick returns false for the
    // update to drop it. fire(3, 0), added after it, must still tick, with its timer going from 0
    // to 1.
    MathUtil.level.addActive(fire(2, 1));
    fire(3, 0).putOut();
    MathUtil.level.addActive(fire(3, 0));
    MathUtil.level.update();
    assertEquals(1, fire(3, 0).stateTimer);
  }
}
