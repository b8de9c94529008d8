/*
 * Animates one hydrant: it drops from the top of its six-row band to its own row, then throws two
 * water jets, one left and one right, that grow each tick. Positions are fixed-point values
 * converted with MathUtil.toFixed/toPixel and drawn relative to the board offsets that BoardView
 * passes in. computeBounds caps each jet at the nearest bouncy or hidden platform or at the board
 * edge. checkCells activates the blocks under each jet tip, tracking them at half-cell resolution
 * in the level's tiles array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hydrant {
   /**
    * Fixed-point position: x is the centre of the column, y is the bottom the body stands on.
    */
   int screenX;
   int screenY;
   int column;
   int row;
   boolean dropping;
   private int leftSpurtLength;
   private int rightSpurtLength;
   private int maxLeftLength;
   private int maxRightLength;
   /**
    * Half-cell slot (column*2 + half) under the left jet tip, used by the next checkCells;
    * rightCellIndex does the same for the right tip.
    */
   private int leftCellIndex;
   private int rightCellIndex;
   /**
    * Each block reached by either jet, added once.
    */
   Vector touchedCells = new Vector();
   private static Image hydrantImage;
   private static Image spirtImage;
   /**
    * Fall per update while dropping: 7 pixels in fixed point.
    */
   private static final int dropSpeed = MathUtil.toFixed(7);
   /**
    * Selects which of two 14-px slices each jet segment shows; flipping it makes the stream appear
    * to flow.
    */
   boolean flipToggle = true;

   /**
    * computeBounds reads hydrantImage's width, so loadImages must have run before a Hydrant is
    * built. The starting y is the top of the band holding the row; for example, row 8 starts at (8
    * - 2) * 29 = 174.
    */
   public Hydrant(int column, int row) {
      this.column = column;
      this.row = row;
      this.screenX = MathUtil.toFixed(column * 29 + 14);
      this.screenY = MathUtil.toFixed((row - row % 6) * 29);
      this.dropping = true;
      this.leftSpurtLength = 0;
      this.rightSpurtLength = 0;
      this.leftCellIndex = column * 2;
      this.rightCellIndex = column * 2 + 1;
      this.computeBounds();
   }

   public static void loadImages() {
      try {
         hydrantImage = Image.createImage("/hydrant.png");
         spirtImage = Image.createImage("/hydrantSpirt.png");
      } catch (Throwable ignored) {
      }

   }

   public static void unloadImages() {
      hydrantImage = null;
      spirtImage = null;
   }

   /**
    * While dropping, only the body and the two 3-px jet mouths are drawn. Afterwards, each jet is
    * tiled from 14-px segments starting at the body, with the last segment clipped to the
    * remainder. For example, a length of 30 gives 3 segments of 14, 14 and 2 px, followed by an
    * end cap.
    */
   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      int x = MathUtil.toPixel(this.screenX) + offsetX;
      int y = MathUtil.toPixel(this.screenY) + offsetY;
      drawBody(graphics, x, y);
      if(this.dropping) {
         drawLeftSpirt(graphics, x - (hydrantImage.getWidth() >> 1), y - 11);
         drawRightSpirt(graphics, x - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth(), y - 11);
      } else {
         int leftSegments = this.leftSpurtLength / 14 + 1;

         for(int k = 0; k < leftSegments; ++k) {
            int phase = 0;
            if(this.flipToggle) {
               phase = 1;
            }
            int frame = (phase + k) % 2;
            int clipX;
            int clipY;
            if(k == leftSegments - 1) {
               clipX = x - (hydrantImage.getWidth() >> 1) - k * 14;
               clipY = y - 11 - (spirtImage.getHeight() >> 1);
               int rest = this.leftSpurtLength % 14;
               BoardView.setClipBounds(graphics, clipX - rest, clipY, rest, spirtImage.getHeight());
            } else {
               clipX = x - (hydrantImage.getWidth() >> 1) - (k + 1) * 14;
               clipY = y - 11 - (spirtImage.getHeight() >> 1);
               BoardView.setClipBounds(graphics, clipX, clipY, 14, spirtImage.getHeight());
            }

            // The image is shifted by frame*14, so alternating segments and alternating ticks show
            // different slices under the same clip.
            int drawX = x - (hydrantImage.getWidth() >> 1) - 3 - frame * 14 - (k + 1) * 14;
            int drawY = y - 11 - (spirtImage.getHeight() >> 1);
            graphics.drawImage(spirtImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }

         drawLeftSpirt(graphics, x - (hydrantImage.getWidth() >> 1) - this.leftSpurtLength, y - 11);
         int rightSegments = this.rightSpurtLength / 14 + 1;

         for(int i = 0; i < rightSegments; ++i) {
            int phase = 0;
            if(this.flipToggle) {
               phase = 1;
            }
            int frame = (phase + i) % 2;
            int clipX;
            int clipY;
            if(i == rightSegments - 1) {
               clipX = x - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth() + i * 14;
               clipY = y - 11 - (spirtImage.getHeight() >> 1);
               int rest = this.rightSpurtLength % 14;
               BoardView.setClipBounds(graphics, clipX, clipY, rest, spirtImage.getHeight());
            } else {
               clipX = x - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth() + i * 14;
               clipY = y - 11 - (spirtImage.getHeight() >> 1);
               BoardView.setClipBounds(graphics, clipX, clipY, 14, spirtImage.getHeight());
            }

            int drawX = x - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth() - 3 - frame * 14 + i * 14;
            int drawY = y - 11 - (spirtImage.getHeight() >> 1);
            graphics.drawImage(spirtImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }

         drawRightSpirt(graphics, x - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth() + this.rightSpurtLength, y - 11);
         // The phase flips only on frames where MathUtil.flickerTick is set, not on every paint.
         if(MathUtil.flickerTick) {
            this.flipToggle = !this.flipToggle;
         }

      }
   }

   private static void drawBody(Graphics graphics, int centerX, int bottomY) {
      int x = centerX - (hydrantImage.getWidth() >> 1);
      int y = bottomY - hydrantImage.getHeight();
      BoardView.setClipBounds(graphics, x, y, hydrantImage.getWidth(), hydrantImage.getHeight());
      graphics.drawImage(hydrantImage, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Clip window 3 px wide, ending at edgeX, showing the image's leftmost 3 px as the jet end.
    */
   private static void drawLeftSpirt(Graphics graphics, int edgeX, int centerY) {
      int x = edgeX - 3;
      int y = centerY - (spirtImage.getHeight() >> 1);
      BoardView.setClipBounds(graphics, x, y, 3, spirtImage.getHeight());
      graphics.drawImage(spirtImage, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Clip window 3 px wide, starting at edgeX; the image is shifted so that its rightmost 3 px
    * show.
    */
   private static void drawRightSpirt(Graphics graphics, int edgeX, int centerY) {
      int x = edgeX;
      int y = centerY - (spirtImage.getHeight() >> 1);
      BoardView.setClipBounds(graphics, x, y, 3, spirtImage.getHeight());
      graphics.drawImage(spirtImage, x - (spirtImage.getWidth() - 3), y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Dropping stops at the row's bottom minus 4 px. After that, both jets grow by 14 px per tick
    * up to their limits, and cells are checked on every tick.
    */
   public final void update() {
      if(this.dropping) {
         this.screenY += dropSpeed;
         int limit = MathUtil.toFixed((this.row + 1) * 29 - 4);
         if(this.screenY >= limit) {
            this.screenY = limit;
            this.dropping = false;
         }

      } else {
         this.leftSpurtLength += 14;
         if(this.leftSpurtLength > this.maxLeftLength) {
            this.leftSpurtLength = this.maxLeftLength;
         }

         this.rightSpurtLength += 14;
         if(this.rightSpurtLength > this.maxRightLength) {
            this.rightSpurtLength = this.maxRightLength;
         }

         this.checkCells();
      }
   }

   /**
    * Uses the tip slots computed on the previous call, then recomputes them from the current
    * lengths, so activation runs one tick behind growth.
    */
   private void checkCells() {
      Block left;
      // Burnt-out blocks are ignored. Any other block is recorded once and switched active if it
      // is not already.
      if((left = MathUtil.level.tiles[this.leftCellIndex + MathUtil.level.cols * 2 * this.row]) != null && !left.isBurntOut()) {
         if(!this.touchedCells.contains(left)) {
            this.touchedCells.addElement(left);
         }

         if(!left.isActive()) {
            left.setActive(true);
         }
      }

      Block right;
      if((right = MathUtil.level.tiles[this.rightCellIndex + MathUtil.level.cols * 2 * this.row]) != null && !right.isBurntOut()) {
         if(!this.touchedCells.contains(right)) {
            this.touchedCells.addElement(right);
         }

         if(!right.isActive()) {
            right.setActive(true);
         }
      }

      // each cell is split into two halves; pick the half the spurt tip is in
      int leftEdge = MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) - this.leftSpurtLength;
      int leftHalf = 0;
      if(leftEdge % 29 > 14) {
         leftHalf = 1;
      }

      // For example, a tip at pixel 50 gives 50 % 29 = 21 > 14, so slot 50 / 29 * 2 + 1 = 3.
      this.leftCellIndex = leftEdge / 29 * 2 + leftHalf;
      int rightEdge = MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth() + this.rightSpurtLength;
      int rightHalf = 0;
      if(rightEdge % 29 > 14) {
         rightHalf = 1;
      }

      this.rightCellIndex = rightEdge / 29 * 2 + rightHalf;
   }

   /**
    * Scans the hydrant's row outward. The first bouncy or hidden platform found stops a jet;
    * otherwise the limit is the board edge. Both limits are clamped to be at least 0.
    */
   public final void computeBounds() {
      // The leftward scan includes the hydrant's own column. The full-width value is overwritten
      // whenever a later column holds a stopping platform.
      for(int col = this.column; col >= 0; --col) {
         Platform platform;
         if((platform = MathUtil.level.platforms[col + this.row * MathUtil.level.cols]) != null) {
            if(platform.isBouncy()) {
               this.maxLeftLength = MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) - 3 - (29 * col + 4);
               break;
            }

            if(platform.isHidden()) {
               this.maxLeftLength = MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) - 3 - (29 * col + 4);
               break;
            }
         }

         this.maxLeftLength = MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) - 3;
      }

      if(this.maxLeftLength < 0) {
         this.maxLeftLength = 0;
      }

      for(int col = this.column; col < 6; ++col) {
         Platform platform;
         // The rightward scan skips the hydrant's own column. A stop is placed 3 px short of the
         // platform column's left edge, and 174 is the board width used when nothing stops the
         // jet.
         if((platform = MathUtil.level.platforms[col + this.row * MathUtil.level.cols]) != null && (platform.isBouncy() || platform.isHidden()) && col != this.column) {
            this.maxRightLength = 29 * col - (MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth()) - 3;
            break;
         }

         this.maxRightLength = 174 - (MathUtil.toPixel(this.screenX) - (hydrantImage.getWidth() >> 1) + hydrantImage.getWidth()) - 3;
      }

      if(this.maxRightLength < 0) {
         this.maxRightLength = 0;
      }

   }
}
