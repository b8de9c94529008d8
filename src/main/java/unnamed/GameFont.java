package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's text, drawn in white with the device's small bold font. */
public final class GameFont
{
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public final int height = font.getHeight();

  public int textWidth(String text)
  {
    return font.stringWidth(text);
  }

  /** anchor is Graphics.LEFT or Graphics.RIGHT (or HCENTER); y is the top of the text. */
  public void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    g.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
    g.setFont(font);
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, anchor | Graphics.TOP);
  }

  /** Centred on x. */
  public void drawText(Graphics g, String text, int x, int y)
  {
    drawText(g, text, x, y, Graphics.HCENTER);
  }
}
