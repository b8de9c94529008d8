package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Shadows
{
  /**
   * Draws a small dark ellipse at the foot of the object whose frame is x, y, w, h, and leaves the
   * clip on that frame so the strip drawn next shows only its frame.
   */
  public static void draw(Graphics g, int x, int y, int w, int h)
  {
    BoardView.setClipBounds(g, x, y, w, h);
    g.setColor(0x202020);
    g.fillArc(x + 1, y + h - 3, w - 2, 3, 0, 360);
  }
}
