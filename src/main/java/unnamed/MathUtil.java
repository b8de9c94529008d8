package unnamed;

import java.util.Random;

/**
 * Statics shared by the whole game, and 16.16 fixed-point arithmetic: positions and speeds are
 * kept as toFixed(pixels), and toPixel turns them back.
 */
public class MathUtil
{
  public static Level level;
  public static BoardView board;
  public static Avatar avatar;
  public static GameFont font;

  public static int screenWidth;
  public static int screenHeight;

  /** 0 playing (board and HUD), 1 nothing drawn, 2 level over (board, no HUD). */
  public static int gameState = 0;

  public static boolean paused = false;
  public static boolean hideHud = false;
  public static boolean frozen = false;

  /** True on the ticks that flip animations such as the hydrant's spurts. */
  public static boolean flickerTick = false;

  private static final int SHIFT = 16;
  private static final Random random = new Random();

  public static int toFixed(int pixels)
  {
    return pixels << SHIFT;
  }

  public static int toPixel(int fixed)
  {
    return fixed >> SHIFT;
  }

  public static int multiply(int a, int b)
  {
    return (int) (((long) a * b) >> SHIFT);
  }

  public static int divide(int a, int b)
  {
    return (int) (((long) a << SHIFT) / b);
  }

  /** A random number from 0 to n - 1. */
  public static int randomBelow(int n)
  {
    return random.nextInt(n);
  }
}
