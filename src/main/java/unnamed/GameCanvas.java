/*
 * Runs the game on a full-screen canvas. init records the screen size, loads images, sounds and
 * the font, starts the first level through a new Game, then starts a thread whose run loop ticks,
 * repaints and sleeps so each pass takes about 40 ms. Each tick updates the level unless paused,
 * then the avatar, the board and Game's level flow. Keys go to the avatar first; while paused, any
 * key only unpauses. shutdown stops the loop and drops the loaded resources.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The full-screen game screen and its thread, which ticks every 40 ms. */
public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Counts ticks: Block.paint divides it by 4 for its flicker, and tick sets flickerTick on every
   * fourth.
   */
  static int frameCount = 0;
  static Image blinkImage;

  final Mid midlet;
  Thread thread;
  volatile boolean running = false;

  public GameCanvas(Mid midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  /** Loads everything, starts the first level and the thread. */
  public void init()
  {
    // BoardView computes its bounds from the screen size when it is first touched.
    MathUtil.screenWidth = getWidth();
    MathUtil.screenHeight = getHeight();

    Avatar.loadImages();
    Platform.loadImages();
    WorldItem.loadImages();
    Hydrant.loadImages();
    BoardView.loadImages();
    Block.loadImages();
    blinkImage = Mid.loadImage("/blink.png");
    Mid.loadSongs();
    Mid.loadEffects();

    MathUtil.font = new GameFont();
    Mid.game = new Game();
    Mid.game.startLevel();

    running = true;
    thread = new Thread(this);
    thread.start();
  }

  public void run()
  {
    while (running)
    {
      long start = System.currentTimeMillis();
      tick();
      repaint();
      serviceRepaints();
      // The sleep is 40 ms minus the work time, and at least 1 ms: a 15 ms tick sleeps 25 ms, and
      // a 50 ms tick still sleeps 1 ms.
      long rest = 40 - (System.currentTimeMillis() - start);
      try { Thread.sleep(rest > 1 ? rest : 1); }
      catch (InterruptedException e) { return; }
    }
  }

  /** One step of the game. */
  void tick()
  {
    // Only the level stops while paused; the avatar and the board still update.
    if (!MathUtil.paused) { MathUtil.level.update(); }
    MathUtil.avatar.update();
    MathUtil.board.update();
    frameCount++;
    MathUtil.flickerTick = frameCount % 4 == 0;
    Mid.game.update();
  }

  protected void paint(Graphics g)
  {
    MathUtil.board.paint(g);
  }

  protected void keyPressed(int keyCode)
  {
    if (MathUtil.paused)
    {
      Mid.game.setPaused(false);
      return;
    }
    // The right soft key (-7) pauses only when the avatar's handler returns false for it.
    if (!MathUtil.avatar.onKeyPressed(keyCode, true) && keyCode == -7)
    {
      Mid.game.pauseGame();
    }
  }

  protected void keyReleased(int keyCode)
  {
    MathUtil.avatar.onKeyReleased(keyCode);
  }

  protected void hideNotify()
  {
    Level.pauseIfPlaying();
  }

  /** Stops the thread and frees the sounds and images. */
  public void shutdown()
  {
    running = false;
    // join is skipped when shutdown runs on the game thread itself, which would otherwise wait on
    // itself for the full second.
    if (thread != null && thread != Thread.currentThread())
    {
      try { thread.join(1000); }
      catch (InterruptedException e) {}
    }
    Mid.releaseSongs();
    Mid.releaseEffects();
    Avatar.unloadImages();
    Platform.unloadImages();
    WorldItem.unloadImages();
    Hydrant.unloadImages();
    BoardView.unloadImages();
    Block.unloadImages();
    blinkImage = null;
  }
}
