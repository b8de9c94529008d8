/*
 * Expects that loading map 9 throws IllegalStateException and leaves Mid.canvas null.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class AbortTest extends GameTestBase
{
  @Test
  public void aMapThatCannotBeReadEndsTheProgram() throws Exception
  {
    try
    {
      load(9, 0);
      fail();
    }
    catch (IllegalStateException expected) {}
    assertNull(Mid.canvas);
  }
}
