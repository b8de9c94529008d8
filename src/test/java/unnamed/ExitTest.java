/*
 * Runs the game loop on a thread of its own, closes the MIDlet, and checks that the thread has
 * ended, the canvas is gone and the images are freed.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameTestBase
{
  @Test
  public void closingTheMidletStopsTheGameAndFreesItsImages() throws Exception
  {
    // GameTestBase stopped the loop, so a fresh thread is set as the canvas's thread for closing
    // to stop and join.
    Thread thread = new Thread(Mid.canvas);
    Mid.canvas.running = true;
    Mid.canvas.thread = thread;
    thread.start();
    Mid.canvas.midlet.destroyApp(true);
    assertFalse(thread.isAlive());
    assertNull(Mid.canvas);
    assertFalse(Avatar.imagesLoaded);
    assertNull(GameCanvas.blinkImage);
  }
}
