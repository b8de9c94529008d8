package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host, sharing the game's classes, then
 * stops its thread so that each test drives the ticks, paints and keys itself, 40 ms apart as on
 * the phone.
 */
public abstract class GameTestBase
{
  static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, SPRAY = 55, USE = 53, AXE = 48;
  static final int JUMP_LEFT = 49, JUMP_RIGHT = 51, PAUSE = -7;

  static Graphics screen;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    if (screen != null) { return; }
    System.setProperty("java.awt.headless", "true");
    org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "unnamed.Mid" });
    for (int i = 0; i < 200 && (Mid.canvas == null || Mid.canvas.thread == null); i++) { Thread.sleep(50); }
    Mid.canvas.running = false;
    Mid.canvas.thread.join();
    screen = Image.createImage(MathUtil.screenWidth, MathUtil.screenHeight).getGraphics();
  }

  /** Starts map number (0 for the tutorials) with the given tutorial. */
  static void load(int map, int tutorial)
  {
    Mid.game.levelNumber = map;
    Mid.game.tutorialIndex = tutorial;
    Mid.game.startLevel();
  }

  static void step(int ticks) throws InterruptedException
  {
    for (int i = 0; i < ticks; i++)
    {
      Mid.canvas.tick();
      Mid.canvas.paint(screen);
      Thread.sleep(40);
    }
  }

  static void tap(int key) throws InterruptedException
  {
    hold(key, 1);
  }

  static void hold(int key, int ticks) throws InterruptedException
  {
    Mid.canvas.keyPressed(key);
    step(ticks);
    Mid.canvas.keyReleased(key);
    step(1);
  }

  /** Ticks until the condition holds; false if it never does within max ticks. */
  static boolean waitFor(java.util.function.BooleanSupplier condition, int max) throws InterruptedException
  {
    for (int i = 0; i < max && !condition.getAsBoolean(); i++) { step(1); }
    return condition.getAsBoolean();
  }

  static int col()
  {
    return MathUtil.toPixel(MathUtil.avatar.posX) / 29;
  }

  static int row()
  {
    return MathUtil.toPixel(MathUtil.avatar.posY) / 29;
  }

  /** Walks until the avatar's centre is in the middle of column c. */
  static void walkTo(int c) throws InterruptedException
  {
    int key = c * 29 + 14 < MathUtil.toPixel(MathUtil.avatar.posX) ? LEFT : RIGHT;
    Mid.canvas.keyPressed(key);
    for (int i = 0; i < 300 && Math.abs(MathUtil.toPixel(MathUtil.avatar.posX) - (c * 29 + 14)) > 3; i++) { step(1); }
    Mid.canvas.keyReleased(key);
    step(3);
  }
}
