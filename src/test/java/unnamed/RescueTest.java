/*
 * Plays tutorial 0 through to its win and into tutorial 1. It also checks that map 1 puts a person
 * in exactly one of three slots, and that the saved effect still plays when another effect's
 * player is missing.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class RescueTest extends GameTestBase
{
  @Test
  public void rescuingEveryoneWinsAndTheNextTutorialStarts() throws Exception
  {
    load(0, 0);
    walkTo(4);
    assertEquals("1/3 saved", MathUtil.level.getStatusText());
    walkTo(5);
    tap(UP);
    step(15);
    walkTo(3);
    tap(JUMP_LEFT);
    step(30);
    walkTo(0);
    assertEquals("2/3 saved", MathUtil.level.getStatusText());
    hold(RIGHT, 2);
    tap(UP);
    step(15);
    assertEquals(1, row());
    walkTo(3);
    assertTrue(Mid.game.isLevelDone());
    // gameState 2 is level over: the board is drawn without the HUD while Game waits 2 s.
    assertEquals(2, MathUtil.gameState);
    assertTrue(waitFor(() -> Mid.game.tutorialIndex == 1, 80));
    assertFalse(Mid.game.isLevelDone());
  }

  @Test
  public void oneRandomLinkJoinsThePeopleOfMapOne() throws Exception
  {
    load(1, 0);
    assertEquals("0/5 saved", MathUtil.level.getStatusText());
    int placed = 0;
    // Candidate cells as column and row pairs; item types up to HUMAN03 count as people.
    int[][] slots = { { 4, 5 }, { 2, 3 }, { 5, 1 } };
    for (int i = 0; i < slots.length; i++)
    {
      WorldItem item = MathUtil.level.getItemAt(slots[i][0] * 29 + 14, slots[i][1] * 29 + 14);
      if (item != null && item.getType() <= WorldItem.HUMAN03) { placed++; }
    }
    assertEquals(1, placed);
  }

  @Test
  public void theSavedEffectPlaysThoughAnotherEffectFailedToLoad() throws Exception
  {
    load(0, 0);
    Player death = Mid.effectPlayers[Mid.EFFECT_DEATH];
    // Stops any effect still sounding, so the state read for GOOD comes from this rescue.
    Mid.stopEffects();
    // A null player is an effect that did not load. finally puts it back, because Mid's players
    // are static and later tests use them.
    Mid.effectPlayers[Mid.EFFECT_DEATH] = null;
    try
    {
      walkTo(4);
      assertEquals("1/3 saved", MathUtil.level.getStatusText());
      assertEquals(Player.STARTED, Mid.effectPlayers[Mid.EFFECT_GOOD].getState());
    }
    finally { Mid.effectPlayers[Mid.EFFECT_DEATH] = death; }
  }
}
