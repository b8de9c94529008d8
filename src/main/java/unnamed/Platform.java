/*
 * Holds one grid cell's platform: a type byte that selects its sprite frame and collision rules,
 * plus durability for the crumbling types. posX is the cell's left edge and posY its bottom edge,
 * and the landing surface is posY - 4. The collision queries convert the avatar's fixed-point
 * position, mostly its next position, to pixels and test it against those edges, varying the x
 * range by type. draw needs loadImages to have run first and uses a 29-by-29 clip to cut one frame
 * out of a horizontal strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {
    
    /**
     * Horizontal strips of 29-pixel frames: stripImage holds types 0 to 16 and altStripImage types
     * 17 and up.
     */
    private static Image stripImage;
    private static Image altStripImage;
    int posX;
    int posY;
    byte type;
    /**
     * Starts at 6, 4 or 2 for types 2, 3 and 4 and at 8 for all others; wear maps it back onto
     * types 2 to 4.
     */
    short durability;

    public Platform(byte type, int posX, int posY) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        // These starting values sit inside the ranges wear uses for each type. Types other than 1
        // to 4 keep 8, which is above every threshold in wear, so wear never changes them.
        switch (type) {
            case 2:
                this.durability = 2 * 3;
                break;
            case 3:
                this.durability = 2 * 2;
                break;
            case 4:
                this.durability = 2 * 1;
                break;
            default:
                this.durability = 2 * 4;
                break;
        }
    }
    
    
    /**
     * Must run before any draw, which reads both strips without a null check.
     */
    public static void loadImages()
    {
        stripImage = Mid.loadImage("/platformStrip.png");
        altStripImage = Mid.loadImage("/platformStrip2.png");
            
    }
    
    public static void unloadImages()
    {
        stripImage=null;
        altStripImage=null;
    }
    
    /**
     * Shifts the strip left by the frame offset so that frame falls inside the clip, with the
     * image's bottom on the cell's bottom edge. Type 3 draws stripImage at cx - 87, and type 20
     * draws altStripImage at cx - 87.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        final int cx = this.posX + offsetX;
        final int cy = this.posY + offsetY;
        BoardView.setClipBounds(g, cx, cy - 29, 29, 29);
        // types from 17 on are drawn from the second strip
        if (this.type < 17) {
            final int srcX = this.type * 29;
            final Image img = stripImage;
            g.drawImage(img, cx - srcX, cy - img.getHeight(), Graphics.TOP|Graphics.LEFT);
        }
        else {
            final int srcX = (this.type - 17) * 29;
            final Image img = altStripImage;
            g.drawImage(img, cx - srcX, cy - img.getHeight(), Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Only types 1 to 4 lose durability. Impact 0 (standing) costs 1, impact 1 (a head bump) costs
     * 4, and any other value costs nothing. Example: type 1 at 8 worn by impact 1 drops to 4 and
     * becomes type 3. At 2 or below it stays type 4, and durability can go negative.
     */
    public final void wear(byte impact) {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4: {
                switch (impact) {
                    case 0: {
                        this.durability -= 1;
                        break;
                    }
                    case 1: {
                        this.durability -= 4;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The thresholds run after every call whatever the type, but only types 1 to 4 can have
        // lost durability below 8.
        if (this.durability <= 2) {
           this. type = 4;
        }
        else if (this.durability <= 4) {
            this.type = 3;
        }
        else if (this.durability <= 6) {
            this.type = 2;
        }
    }
    
    /**
     * Landing test on the avatar's next pixel position: it passes once the next y reaches the
     * surface at posY - 4. Type 5 also needs x in the right half, type 7 in the left half, type 11
     * all but the last 3 pixels, type 12 all but the first 3, and type 16 the avatar overlapping
     * either side edge. Types 4, 18, 21, 23 and 26 never pass. Example: a type 5 platform at posX
     * 58 passes for lx 72 but not for 71.
     */
    public final boolean isHitBy(final Avatar hero) {
        final int lx = MathUtil.toPixel(hero.nextX);
        final int ly = MathUtil.toPixel(hero.nextY);
        
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25: {
                if (ly >= this.posY - 4) {
                    return true;
                
                }
                return false;
            }
            case 5: {
                if (ly >= this.posY - 4 && lx >= this.posX + 14) {
                    return true;
                }
                return false;
            }
            case 7: {
                if (ly >= this.posY - 4 && lx <= this.posX + 14) {
                    return true;
                }
                return false;
            }
            case 11: {
                if(ly >= this.posY - 4 && lx <= this.posX + 25) {
                    return true;
                }
                return false;
            }
            case 12: {
                if(ly >= this.posY - 4 && lx >= this.posX + 3 ) {
                    return true;
                }
                return false;
            }
            case 16: {
                if (ly >= this.posY - 4 && (lx - hero.halfWidth <= this.posX || lx + hero.halfWidth >= this.posX + 29)) {
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }
    
    /**
     * Tests against ceiling, the platform at head height, not this platform. A null argument, or
     * this same platform, always gives false. The x limits for types 11, 12 and 16 mirror those in isHitBy.
     */
    public final boolean hitsCeiling(final Avatar hero, final Platform ceiling) {
       
        final int heroX = MathUtil.toPixel(hero.nextX);
        final int heroY = MathUtil.toPixel(hero.nextY);
        
        if (ceiling == null || ceiling == this) {
            return false;
        }
        // Types 4 to 7, 18, 21, 23 and 26 fall to the default, so types 5, 6 and 7 never act as a
        // ceiling even though 6 can be landed on in isHitBy.
        switch (ceiling.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25: {
                 // Full types block when the head is at or above ceiling.posY, while types 11, 12
                 // and 16 need it strictly above. Example: heroY 100 and spriteHeight 20 give
                 // headY 80, so a ceiling at 80 blocks as type 0 but not as type 11.
                 final int headY = heroY - hero.spriteHeight;
               
                if (headY > ceiling.posY) {
                   return false;
                }
                else return true;
            }
            case 11: {
                final int headY = heroY - hero.spriteHeight;
                
                if (heroX <= ceiling.posX + 25 && headY < ceiling.posY) {
                    return true;
                }
                return false;
            }
            case 12: {
                final int headY = heroY - hero.spriteHeight;
                if (heroX >= ceiling.posX + 3 && headY < ceiling.posY) {
                    return true;
                }
                return false;
            }
            case 16:{
                final int headY =heroY -hero.spriteHeight;
                
                if((heroX -hero.halfWidth <= ceiling.posX
                || heroX +hero.halfWidth >= ceiling.posX + 29) &&headY < ceiling.posY) {
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }
    
    /**
     * Only hidden types (21 to 24) and bouncy types (17, 18) block, both with the same test on the
     * next left edge. Example: posX 58 and halfWidth 6 block for lx 67, since 61 < 62.
     */
    public final boolean blocksLeft(final Avatar hero) {
        if (this.isHidden()) {
            final int lx = MathUtil.toPixel(hero.nextX);
          
            if (lx - hero.halfWidth < this.posX + 4) {
                return true;
            }
        }
        else if (this.isBouncy()) {
            final int lx = MathUtil.toPixel(hero.nextX);
          
            if (lx - hero.halfWidth < this.posX + 4) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The current position decides whether the avatar is already past the wall (left edge at or
     * beyond posX + 4), and the next position whether its right edge reaches posX. Example: posX
     * 58 and halfWidth 6 with current x 50 and next x 52 block, since 58 >= 58.
     */
    public final boolean blocksRight(final Avatar hero) {
        final int x = MathUtil.toPixel(hero.posX);
        if (this.isHidden()) {
            if (x - hero.halfWidth >= this.posX + 4) {
                return false;
            }
        }
        else if (this.isBouncy() && x - hero.halfWidth >= this.posX + 4) {
            return false;
        }
        if ((!this.isHidden() && !this.isBouncy()) || MathUtil.toPixel(hero.nextX) + hero.halfWidth < this.posX) {
            return false;
        }
        return true;
    }
    
    /**
     * The same surface y that isHitBy compares against.
     */
    public final int getTop() {
        return this.posY - 4;
    }
    
    /**
     * A foot y whose head, y - spriteHeight, sits exactly at posY, the line hitsCeiling tests.
     */
    public final int getBottomOf(final Avatar hero) {
        return this.posY + hero.spriteHeight;
    }
    
    /**
     * Used by scrollLevel to choose which even-row platforms receive blocks.
     */
    public final boolean isMovingPlatform() {
        switch (this.type) {
            case 5:
            case 6:
            case 7: {
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    public final boolean isHidden() {
        switch (this.type) {
            case 21:
            case 22:
            case 23:
            case 24:{
                return true;
            }
            default:{
                return false;
            }
        }
    }
    
    public final boolean isBouncy() {
        switch (this.type) {
            case 17:
            case 18:{
                return true;
            }
            default:{
                return false;
            }
        }
    }
    
    /**
     * The full-width landing types of isHitBy plus types 11 and 12; types 5, 7 and 16 are excluded
     * even though they can be landed on.
     */
    public final boolean isSolid() {
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25:{
                return true;
            }
            default:{
                return false;
            }
        }
    }
}
