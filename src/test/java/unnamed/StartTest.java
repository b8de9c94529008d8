/*
 * Checks the host's screen size, how tutorial 0 starts, and that reloading the songs closes the
 * players it replaces.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameTestBase
{
  @Test
  public void theFirstTutorialStartsFullScreenWithThreeHearts() throws Exception
  {
    assertEquals(176, MathUtil.screenWidth);
    assertEquals(220, MathUtil.screenHeight);
    load(0, 0);
    assertEquals(0, MathUtil.level.mode);
    assertEquals(12, MathUtil.avatar.getHealth());
    assertEquals("0/3 saved", MathUtil.level.getStatusText());
    step(2);
    // Compares a 0 or 1 flag, so a failure reports 1 instead of the row.
    assertEquals(0, row() == 5 ? 0 : 1);
  }

  @Test
  public void loadingTheSongsAgainClosesThePlayersItReplaces()
  {
    Player menu = Mid.songPlayers[Mid.SONG_MENU];
    // Slot 0 is cleared before the reload; afterwards the old menu player must be closed and a new
    // one in place.
    Mid.songPlayers[0] = null;
    Mid.loadSongs();
    assertEquals(Player.CLOSED, menu.getState());
    assertNotNull(Mid.songPlayers[Mid.SONG_MENU]);
  }
}
