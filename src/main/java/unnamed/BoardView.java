/*
 * Draws the board, a 174-pixel square window of 6×6 cells of 29 px centred on the screen, plus the
 * HUD bands above and below it. update() works out which six-row band of the level (scrollIndex)
 * holds the avatar and ages the floating message, and paint() then draws that band's layers in a
 * fixed back-to-front order. Every board layer converts level coordinates to the screen with
 * getBoundLeft() and getScrollY(), and clips through setClipBounds so sprites never spill outside
 * the square. Images are static and shared, so loadImages() must run before painting.
 */
package unnamed;

import com.vlm.redstar.client.ui.UiState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardView {
   /**
    * Start x of each clutter sprite inside clutterStrip, one per type 0..12. A sprite's width is
    * the next entry minus its own, so type 1 spans 38 - 26 = 12 px. Type 12 has no next entry and
    * runs to the strip's width.
    */
   public static final short[] clutterOffsets = new short[]{0, 26, 38, 42, 60, 65, 82, 108, 134, 148, 168, 188, 197};
   /**
    * The four bounds frame the 174×174 board: ±87 px around the screen centre. With a 240-wide
    * screen, left is 33 and right is 207.
    */
   public static final int boundLeft = (MathUtil.screenWidth >> 1) - 87;
   public static final int boundRight = (MathUtil.screenWidth >> 1) + 87;
   public static final int boundTop = (MathUtil.screenHeight >> 1) - 87;
   public static final int boundBottom = (MathUtil.screenHeight >> 1) + 87;
   private static Image tileStrip;
   private static Image clutterStrip;
   private static Image heartImage;
   private static Image heartEmptyImage;
   private static Image exitSignImage;
   /**
    * Index of the six-row band being shown: row r of the window is absolute level row
    * scrollIndex*6 + r.
    */
   byte scrollIndex = 0;
   /**
    * Last value seen from avatar.getRowIndex(); it starts at -1 so the first update always
    * requests a full redraw.
    */
   byte lastScrollIndex = -1;
   /**
    * Height of each HUD band above and below the board. For example, a 320-pixel-high screen gives
    * (320 - 174) / 2 = 73.
    */
   public final int panelHeight = (MathUtil.screenHeight - 174) >> 1;
   /**
    * Wall-clock time after which update() drops the message; showMessage sets it two seconds
    * ahead.
    */
   private static long messageExpiry;
   public static String message = null;
   private static int messageY;
   private static int messageX;
   /**
    * Pixels the message has risen so far; drawMessage subtracts it from messageY, so the text
    * floats upward by one pixel per unpaused update.
    */
   private static int messageElapsed;
   /**
    * Upper limit for messageElapsed, so the total rise in pixels, set from the font height in
    * showMessage.
    */
   private static int messageDuration;
   /**
    * Band that was visible when the message was posted; the message is hidden whenever a different
    * band is shown.
    */
   private int messageScrollIndex;
   /**
    * When set, the next paint clears the whole screen and redraws the HUD. Otherwise only the
    * board layers are repainted over the previous frame.
    */
   public boolean needsRedraw = true;
   static Image icon;

   public BoardView() {
      message = null;
   }

   public static void loadImages() {
      tileStrip = Mid.loadImage("/tileStrip.png");
      clutterStrip = Mid.loadImage("/clutterStrip.png");
      heartImage = Mid.loadImage("/Heart.png");
      heartEmptyImage = Mid.loadImage("/HeartEmpty.png");
      exitSignImage = Mid.loadImage("/exitSign.png");
   }

   /**
    * Drops the references to the shared images; reset() does the same and also clears the message.
    */
   public static void unloadImages() {
      tileStrip = null;
      clutterStrip = null;
      heartImage = null;
      heartEmptyImage = null;
      exitSignImage = null;
   }

   /**
    * Later draws cover earlier ones, so tiles are at the back and the message is on top. Each
    * board layer sets its own clip, and game state 1 (or any state other than 0 and 2) draws no
    * board at all.
    */
   public final void paint(Graphics graphics) {
      // The HUD is drawn only on a full redraw and only in state 0. Between redraws it stays on
      // screen because the board layers clip to the centre square.
      if(this.needsRedraw) {
         graphics.setClip(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
         if(MathUtil.gameState == 0) {
            this.drawHud(graphics);
         }

         this.needsRedraw = false;
      }

      switch(MathUtil.gameState) {
      case 0:
      case 2:
         this.drawTiles(graphics);
         this.drawPlatforms(graphics);
         this.drawBlockers(graphics);
         this.drawClutter(graphics);
         this.drawItems(graphics);
         this.drawExit(graphics);
         this.drawHydrants(graphics);
         this.drawPlayer(graphics);
         this.drawObjects(graphics);
         this.drawOverlay(graphics);
         this.drawMessage(graphics);
      case 1:
      default:
      }
   }

   /**
    * The tile strip is one row of 29-px frames. Drawing it shifted left by type*29 under a 29×29
    * clip shows frame `type`; for example, type 2 is drawn at x - 58.
    */
   private void drawTiles(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 6; ++c) {
               byte type = MathUtil.level.groundMap[(this.scrollIndex * 6 + r) * MathUtil.level.cols + c];
               int x = (MathUtil.screenWidth >> 1) + (c - 3) * 29;
               int y = (MathUtil.screenHeight >> 1) + (r - 3) * 29;
               setClipBounds(graphics, x, y, 29, 29);
               graphics.drawImage(tileStrip, x - type * 29, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * tiles holds two half-cells per column, so a row has 12 slots with a stride of cols*2. This
    * pass draws only blocks with state 0 and type 3, early and under clutter and the player.
    * drawObjects takes every other non-null block, so each block is drawn exactly once per frame.
    */
   private void drawBlockers(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 12; ++c) {
               Block block;
               if((block = MathUtil.level.tiles[(this.scrollIndex * 6 + r) * MathUtil.level.cols * 2 + c]) != null && block.state == 0 && block.type == 3) {
                  block.paint(graphics, getBoundLeft(), this.getScrollY());
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Draws the complement of drawBlockers: blocks with any non-zero state, or with state 0 and a
    * type other than 3, in front of the player.
    */
   private void drawObjects(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 12; ++c) {
               Block block;
               if((block = MathUtil.level.tiles[(this.scrollIndex * 6 + r) * MathUtil.level.cols * 2 + c]) != null && (block.state == 0 && block.type != 3 || block.state != 0)) {
                  block.paint(graphics, getBoundLeft(), this.getScrollY());
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Platforms use the same one-per-cell indexing as groundMap; each draws itself at level
    * coordinates shifted into the board.
    */
   private void drawPlatforms(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 6; ++c) {
               Platform platform;
               if((platform = MathUtil.level.platforms[(this.scrollIndex * 6 + r) * MathUtil.level.cols + c]) != null) {
                  platform.draw(graphics, getBoundLeft(), this.getScrollY());
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   private void drawPlayer(Graphics graphics) {
      MathUtil.avatar.paint(graphics, getBoundLeft(), this.getScrollY());
   }

   private void drawOverlay(Graphics graphics) {
      if(MathUtil.avatar.dead) {
         MathUtil.avatar.paintGhost(graphics, getBoundLeft(), this.getScrollY());
      }

   }

   /**
    * Items are looked up in a hash keyed by cell; column 2 of absolute row 8 gives the key 2 | (8
    * << 8) = 2050.
    */
   private void drawItems(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 6; ++c) {
               WorldItem item;
               // key: column in the low byte, absolute row above it
               if((item = (WorldItem)MathUtil.level.items.get(new Integer(c | (this.scrollIndex * 6 + r) << 8))) != null) {
                  item.draw(graphics, getBoundLeft(), this.getScrollY());
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Only level mode 2 shows an exit sign, placed at the cell stored in switchPos as {column,
    * row}.
    */
   private void drawExit(Graphics graphics) {
      switch(MathUtil.level.mode) {
      case 0:
         return;
      case 1:
         return;
      case 2:
         // The sign is skipped when its row lies outside the current band. Row (scrollIndex + 1) *
         // 6 still counts, so a sign on the first row of the next band is also drawn.
         if(MathUtil.level.switchPos[1] < this.scrollIndex * 6 || MathUtil.level.switchPos[1] > (this.scrollIndex + 1) * 6) {
            return;
         }

         int x = (MathUtil.screenWidth >> 1) + (MathUtil.level.switchPos[0] - 3) * 29 + 14;
         // The sign is centred horizontally on its column and raised 21 px. Subtracting
         // scrollIndex*174 converts its absolute row into the current band.
         int y = (MathUtil.screenHeight >> 1) + (MathUtil.level.switchPos[1] - 3) * 29 - 3 * 7 - this.scrollIndex * 6 * 29;
         setClipBounds(graphics, x - (exitSignImage.getWidth() >> 1), y - (exitSignImage.getHeight() >> 1), exitSignImage.getWidth(), exitSignImage.getHeight());
         graphics.drawImage(exitSignImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
      default:
      }
   }

   /**
    * Walks every marker, treating each element as a Hydrant, and draws those whose row falls in
    * the visible band.
    */
   private void drawHydrants(Graphics graphics) {
      for(int i = 0; i < MathUtil.level.markers.size(); ++i) {
         Hydrant h;
         if((h = (Hydrant)MathUtil.level.markers.elementAt(i)).row >= this.scrollIndex * 6 && h.row < (this.scrollIndex + 1) * 6) {
            h.draw(graphics, getBoundLeft(), this.getScrollY());
         }
      }

   }

   /**
    * A value of -1 in extraTypes means the cell has no clutter. Otherwise the type picks a sprite
    * slice of clutterStrip, placed in the cell according to getClutterAlign.
    */
   private void drawClutter(Graphics graphics) {
      try {
         for(int r = 0; r < 6; ++r) {
            for(int c = 0; c < 6; ++c) {
               byte type;
               if((type = MathUtil.level.extraTypes[(this.scrollIndex * 6 + r) * MathUtil.level.cols + c]) != -1) {
                  short xOff = clutterOffsets[type];
                  int w = (type < 12?clutterOffsets[type + 1]:clutterStrip.getWidth()) - clutterOffsets[type];
                  int x = (MathUtil.screenWidth >> 1) + (c - 3) * 29;
                  int y = (MathUtil.screenHeight >> 1) + (r - 3) * 29;
                  byte align;
                  // Centred case: a 12-px sprite moves (29 - 12) >> 1 = 8 px into the cell. In
                  // every branch, drawing the strip at x - xOff puts the chosen slice under the
                  // clip.
                  if((align = getClutterAlign(type)) == 1) {
                     x += (29 - w) >> 1;
                     setClipBounds(graphics, x, y, w, 29);
                     graphics.drawImage(clutterStrip, x - xOff, y, Graphics.TOP | Graphics.LEFT);
                  } else if(align == 0) {
                     setClipBounds(graphics, x, y, w, 29);
                     graphics.drawImage(clutterStrip, x - xOff, y, Graphics.TOP | Graphics.LEFT);
                  } else if(align == 2) {
                     // Right-aligned: the clip covers the last w pixels of the cell, and the strip
                     // is shifted so the slice ends at the cell's right edge.
                     x += 29;
                     setClipBounds(graphics, x - w, y, w, 29);
                     graphics.drawImage(clutterStrip, x - xOff - w, y, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * Clears the message as well as the images, so no stale text shows when painting resumes.
    */
   public static void reset() {
      message = null;
      tileStrip = null;
      clutterStrip = null;
      heartImage = null;
      heartEmptyImage = null;
      exitSignImage = null;
   }

   /**
    * Clips a rectangle to the board square so level sprites cannot paint over the HUD.
    */
   public static void setClipBounds(Graphics graphics, int x, int y, int width, int height) {
      // A rectangle that starts past the right or bottom bound gets an empty clip, so nothing is
      // drawn.
      if(x <= boundRight && y <= boundBottom) {
         // Only the side that is crossed is trimmed. For example, with boundLeft 33, x = 20 and
         // width 29 become x = 33 and width 16.
         if(x < boundLeft) {
            width -= boundLeft - x;
            x = boundLeft;
         } else if(x + width > boundRight) {
            width -= x + width - boundRight;
         }

         if(y < boundTop) {
            height -= boundTop - y;
            y = boundTop;
         } else if(y + height > boundBottom) {
            height -= y + height - boundBottom;
         }

         graphics.setClip(x, y, width, height);
      } else {
         graphics.setClip(0, 0, 0, 0);
      }
   }

   /**
    * Runs once per tick before paint and keeps the band index and message timer current. Any
    * exception is swallowed, so a bad frame leaves the previous state in place.
    */
   public final void update() {
      try {
         // The band is the avatar's pixel y divided by the band height (6 × 29 = 174); for
         // example, y = 400 gives band 2.
         this.scrollIndex = (byte)(MathUtil.toPixel(MathUtil.avatar.posY) / 174);
         byte rowIndex = MathUtil.avatar.getRowIndex();
         // A full redraw is triggered when avatar.getRowIndex() changes, not when scrollIndex
         // changes.
         if(this.lastScrollIndex != rowIndex) {
            this.needsRedraw = true;
            this.lastScrollIndex = rowIndex;
         }

         // The rise animation and the expiry check both pause with the game. The expiry compares
         // against wall-clock time, so time spent paused still counts once play resumes.
         if(message != null && !MathUtil.paused) {
            if(messageElapsed < messageDuration) {
               ++messageElapsed;
               if(messageElapsed >= messageDuration) {
                  messageElapsed = messageDuration;
               }
            }

            if(System.currentTimeMillis() > messageExpiry) {
               message = null;
            }
         }
      } catch (Throwable ignored) {
      }

   }

   /**
    * The top band shows hearts on the left and the level status text right-aligned. The bottom
    * band shows soft-key labels, each clipped to its own corner.
    */
   private void drawHud(Graphics graphics) {
      if(MathUtil.hideHud) {
         return;
      }

      if(MathUtil.paused || MathUtil.avatar.dead) {
         return;
      }

      graphics.setColor(0);
      if(!MathUtil.avatar.dead && !MathUtil.paused) {
         drawHearts(graphics, 2, (this.panelHeight >> 1) - (heartImage.getHeight() >> 1));
         int x = MathUtil.screenWidth - 3;
         int y = (this.panelHeight >> 1) - (MathUtil.font.height >> 1);
         MathUtil.font.drawText(graphics, MathUtil.level.getStatusText(), x, y, Graphics.RIGHT);
         // Outside the UI mode, the left label is chosen by useAltLabel. In the UI mode,
         // uiModeLabel takes its place.
         if(!UiState.isActive()) {
            String label = !Mid.game.useAltLabel?Mid.game.leftLabel:Mid.game.altLeftLabel;
            int width = MathUtil.font.textWidth(label) + 3;
            graphics.setClip(0, MathUtil.screenHeight - this.panelHeight, width, this.panelHeight);
            int labelY = MathUtil.screenHeight - (this.panelHeight >> 1) - (MathUtil.font.height >> 1);
            MathUtil.font.drawText(graphics, label, 2, labelY, Graphics.LEFT);
         } else {
            int labelY = MathUtil.screenHeight - (this.panelHeight >> 1) - (MathUtil.font.height >> 1);
            MathUtil.font.drawText(graphics, Mid.game.uiModeLabel, 2, labelY, Graphics.LEFT);
         }
      }

      // The right label appears only when no alternate left label is in use, and it is drawn in
      // upper case.
      if(!UiState.isActive() && !Mid.game.useAltLabel && !MathUtil.paused && !MathUtil.avatar.dead && !MathUtil.hideHud) {
         String label = Mid.game.rightLabel.toUpperCase();
         int width = MathUtil.font.textWidth(label) + 3;
         graphics.setClip(MathUtil.screenWidth - width, MathUtil.screenHeight - this.panelHeight, width, this.panelHeight);
         int labelX = MathUtil.screenWidth - 3;
         int y = MathUtil.screenHeight - (this.panelHeight >> 1) - (MathUtil.font.height >> 1);
         MathUtil.font.drawText(graphics, label, labelX, y, Graphics.RIGHT);
      }

   }

   public static int getBoundLeft() {
      return boundLeft;
   }

   /**
    * Offset that maps an absolute level pixel y into the current band. With scrollIndex 1, an
    * object at y = 174 lands on boundTop.
    */
   public final int getScrollY() {
      return boundTop - this.scrollIndex * 174;
   }

   /**
    * Each heart holds four health points. For example, health 7 gives 1 full heart and a partial
    * heart with 3 quarters.
    */
   private static void drawHearts(Graphics graphics, int left, int top) {
      int x = left;
      int y = top;
      int health;
      int fullHearts = (health = MathUtil.avatar.getHealth()) / 4;
      int remainder = health % 4;

      for(int i = 0; i < fullHearts; ++i) {
         graphics.setClip(x, y, heartImage.getWidth(), heartImage.getHeight());
         graphics.drawImage(heartImage, x, y, Graphics.TOP | Graphics.LEFT);
         x += heartImage.getWidth();
      }

      // The partial heart is the empty image with filled quarter-squares copied from heartImage
      // under clips. Case 3 falls into case 2, and cases 1–3 all reach the bottom-left quarter
      // after the switch.
      if(remainder > 0) {
         // Half the width of the full heart, used as the size of both sides of each quarter clip.
         int half = heartImage.getWidth() >> 1;
         graphics.setClip(x, y, heartEmptyImage.getWidth(), heartEmptyImage.getHeight());
         graphics.drawImage(heartEmptyImage, x, y, Graphics.TOP | Graphics.LEFT);
         // partial heart: quarters are filled bottom-left, bottom-right, then top-left
         switch(remainder) {
         case 1:
            break;
         case 3:
            graphics.setClip(x, y, half, half);
            graphics.drawImage(heartImage, x, y, Graphics.TOP | Graphics.LEFT);
         case 2:
            graphics.setClip(x + half, y + half, half, half);
            graphics.drawImage(heartImage, x, y, Graphics.TOP | Graphics.LEFT);
            break;
         default:
            return;
         }

         graphics.setClip(x, y + half, half, half);
         graphics.drawImage(heartImage, x, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Anchors text over the avatar's cell for two seconds. Null or empty text clears any current
    * message instead.
    */
   public final void showMessage(String text) {
      if(text != null && text.length() > 0) {
         try {
            message = text;
            messageExpiry = System.currentTimeMillis() + 2000L;
            this.messageScrollIndex = this.scrollIndex;
            short[] position;
            // The avatar's cell is its pixel position divided by 29. If that cell is outside the
            // visible band, the message is dropped.
            if((position = this.toScreenPosition((byte)(MathUtil.toPixel(MathUtil.avatar.posX) / 29), (byte)(MathUtil.toPixel(MathUtil.avatar.posY) / 29))) == null) {
               message = null;
               return;
            }

            messageX = position[0];
            // The message starts vertically centred on the cell and then rises by messageElapsed.
            messageY = position[1] - (MathUtil.font.height >> 1);
            messageElapsed = 0;
            // The rise limit shrinks as the font grows; a font 10 px high gives 14 - 5 = 9 px of
            // rise.
            messageDuration = 14 - (MathUtil.font.height >> 1);
            int width = MathUtil.font.textWidth(message);
            // Keeps the centred text inside the board with a 2-px margin. For example, width 60 at
            // messageX 50 with boundLeft 33 moves messageX to 33 + 30 + 2 = 65.
            if(messageX - (width >> 1) < boundLeft) {
               messageX = boundLeft + (width >> 1) + 2;
               return;
            }

            if(messageX + (width >> 1) > boundRight) {
               messageX = boundRight - (width >> 1) - 2;
            }
         } catch (Throwable ignored) {
         }

      } else {
         message = null;
      }
   }

   /**
    * While paused, the message is drawn at the horizontal centre and vertically centred on the
    * board, rather than at its floating position.
    */
   private void drawMessage(Graphics graphics) {
      if(message == null) {
         return;
      }

      if(this.messageScrollIndex != this.scrollIndex) {
         return;
      }

      int y;
      int x = MathUtil.screenWidth >> 1;
      if(MathUtil.paused) {
         y = this.panelHeight + 87 - (MathUtil.font.height >> 1);
      } else {
         y = messageY - messageElapsed;
         x = messageX;
      }

      MathUtil.font.drawText(graphics, message, x, y);
   }

   /**
    * Returns the centre of the cell, using column and row modulo 6, or null when the row is
    * outside the band. As in drawExit, the first row of the next band still counts as inside.
    */
   private short[] toScreenPosition(byte col, byte row) {
      try {
         if(row >= this.scrollIndex * 6 && row <= (this.scrollIndex + 1) * 6) {
            short[] position = new short[2];
            position[0] = (short)((MathUtil.screenWidth >> 1) + (col % 6 - 3) * 29 + 14);
            position[1] = (short)((MathUtil.screenHeight >> 1) + (row % 6 - 3) * 29 + 14);
            return position;
         }

         return null;
      } catch (Throwable ignored) {
         return null;
      }
   }

   /**
    * Sprite placement inside its cell: 2 means right-aligned (types 2 and 9), 0 left-aligned (type
    * 10), and 1 centred (all other types).
    */
   private static byte getClutterAlign(byte type) {
      switch(type) {
      case 2:
      case 9:
         return 2;
      case 10:
         return 0;
      default:
         return 1;
      }
   }
}
