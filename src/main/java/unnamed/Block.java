package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fire in one half of a cell. x is the half's centre and y the cell's bottom. State 0 burns,
 * 1 is out, 2 is kindling and catches after stepTime ticks, and 3 and up are burnt out for good.
 * nextState is the state the timer leads to. Water holds a fire out while it lasts; once the water
 * stops, a fire that went out catches again after stepTime ticks, unless a hydrant touched it.
 */
public final class Block
{
  /** Ticks of 40 ms that a state change takes. */
  public static int stepTime = 50;

  private static Image fireImage;

  int x;
  int y;
  byte type;
  byte col;
  byte state;
  byte nextState;
  int stateTimer;
  private boolean active = false;

  public Block(int x, int y, byte type, byte col, int state)
  {
    this.x = x;
    this.y = y;
    this.type = type;
    this.col = col;
    this.state = (byte) state;
    this.nextState = (byte) (state == 2 ? 0 : state);
  }

  public static void loadImages()
  {
    fireImage = Mid.loadImage("/fire.png");
  }

  public static void unloadImages()
  {
    fireImage = null;
  }

  /** Burning and kindling fires are drawn, two frames side by side, col shifting the flicker. */
  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    if (state != 0 && state != 2) { return; }

    int w = fireImage.getWidth() >> 1;
    int h = state == 0 ? fireImage.getHeight() : fireImage.getHeight() >> 1;
    int left = x + offsetX - (w >> 1);
    int top = y + offsetY - h;
    int frame = (GameCanvas.frameCount / 4 + col) % 2;
    BoardView.setClipBounds(g, left, top, w, h);
    g.drawImage(fireImage, left - frame * w, top, Graphics.TOP | Graphics.LEFT);
  }

  /** One tick of an active fire; false once it needs no more ticks. */
  public final boolean tick()
  {
    if (active) { return true; }
    if (state == nextState) { return false; }

    if (state == 1 && MathUtil.level.isMarked(this))
    {
      nextState = 1;
    }
    else if (++stateTimer >= stepTime)
    {
      state = nextState;
      stateTimer = 0;
    }
    return state != nextState;
  }

  /** True while it burns: the avatar standing in it is hurt. */
  public final boolean canHurt(Avatar avatar)
  {
    return state == 0;
  }

  /** The damage, in quarter hearts. */
  public final byte getDamage()
  {
    return 4;
  }

  /** Water on (true) or off (false). Water puts a burning or kindling fire out. */
  public final void setActive(boolean on)
  {
    active = on;
    if (on)
    {
      if (state == 0 || state == 2) { putOut(); }
      stateTimer = 0;
      MathUtil.level.addActive(this);
    }
  }

  public final boolean isActive()
  {
    return active;
  }

  /** Burnt out: water has nothing to take. */
  public final boolean isBurntOut()
  {
    return state >= 3;
  }

  /** false: the sprinkler puts it out for good. */
  public final void setBurning(boolean burning)
  {
    state = nextState = (byte) (burning ? 0 : 1);
  }

  /** Water or ice puts it out; it catches again later. */
  public final void putOut()
  {
    state = 1;
    nextState = 0;
    stateTimer = 0;
  }
}
