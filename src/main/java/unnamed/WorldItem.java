/*
 * Holds one placed world object: a type code, a position given as horizontal center and bottom,
 * and one-shot flags. The constructor takes a shared static image picked by type, so loadImages
 * must run before any item is built, since frame sizes are read from that image. draw turns the
 * position into a screen rectangle, draws a shadow and the frame cut from an image strip, and for
 * the sprinkler adds overlays driven by the avatar's pipe and wheel state. Types below SPRINKLER
 * respond to onTap, the rest to onSpecialTap, and both first require isInRange to accept the
 * avatar's pixel x.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldItem 
{
  public WorldItem(byte type, int x, int y)
  {
    this.type = type;
    this.x = x;
    this.y = y;
    
    used = false;
    triggered = false;
    activated = false;
    
    // HOSE has no case here, so its image stays null; draw returns before touching it and
    // isInRange sets its range without reading the image.
    switch (this.type)
    {
    case HUMAN01:
    case HUMAN02:
    case HUMAN03:
        image = civilianImage;
        break;
        
    case SPARE_HYDRANTS:
    case SHIELD:
    case ICE:
         image = powerupImage;
         getFrameWidth();
         break;
         
    case PIPE:
        image = pipeImage;
        break;
        
    case WHEEL:
        image = wheelImage;
        break;
        
    case VALVE:
        image = valveImage;
        break;
        
    case SPRINKLER:
        image = sprinklerImage;
        break;
    }
    
    changed = false;
  }

    /**
     * Fixed at construction; every switch below branches on it.
     */
    private byte type;
    
    // horizontal center and bottom of the object
    public int x;
    public int y;
    
    private Image image = null;
    private boolean used = false;
    private boolean triggered = false;
    private boolean activated = false;
    /**
     * Set only by a successful onTap; onSpecialTap never sets it.
     */
    public boolean changed;
 
    /* Draw the world item */
    public final void draw(Graphics g, int xoff, int yoff)
    {
      if (triggered && used)            { return; }
      
      if (type == HOSE) { return; }
    
      // Example: x 100, a 90-pixel strip giving 30-pixel frames, xoff -20 gives xx = 100 - 15 - 20
      // = 65, so the frame is centered on x and sits on y.
      int xx = x - (getFrameWidth() >> 1) + xoff;
      int yy = y + yoff - getFrameHeight();
      
      Shadows.draw(g, xx, yy, getFrameWidth(), getFrameHeight());
      // Shifting the strip left by the frame offset puts the selected frame's left edge at xx.
      g.drawImage(image, xx - getDrawOffset(), yy, Graphics.TOP | Graphics.LEFT);
      
      if (type == SPRINKLER)
      {
        if (MathUtil.avatar.hasPipe)
        {
          yy += 3;
          Shadows.draw(g, xx, yy, pipeImage.getWidth(), pipeImage.getHeight());
          g.drawImage(pipeImage, xx, yy, Graphics.TOP | Graphics.LEFT);
          // Restoring yy keeps the wheel and blink overlays placed from the sprinkler's own
          // origin.
          yy -= 3;
        }
        
        if (MathUtil.avatar.hasWheel)
        {
          yy += 37;
          xx += 12;
          Shadows.draw(g, xx, yy, wheelImage.getWidth(), wheelImage.getHeight());
          g.drawImage(wheelImage, xx, yy, Graphics.TOP | Graphics.LEFT);
          yy -= 37;
          xx -= 12;
        }
        
        if (MathUtil.avatar.hasPipeAndWheel() && !MathUtil.avatar.exited)
        {
          // blink every ten frames
          if ((GameCanvas.frameCount % 20 > 10))
          {
            xx++;
            yy += image.getHeight() - 17;
            
            // The blink image is centered on xx, and this clip spans xx to xx plus half its width,
            // so only its right half is drawn.
            g.setClip(xx, yy, GameCanvas.blinkImage.getWidth() >> 1, GameCanvas.blinkImage.getHeight());
            g.drawImage(GameCanvas.blinkImage, xx, yy, Graphics.TOP | Graphics.HCENTER);
          }
        }
      }
    }
    
    /* Load images used by world objects from assets */
	public static void loadImages()
	{
        // loadImage returns null for a missing asset, and an item built with a null image throws
        // on its first getWidth call.
        powerupImage = Mid.loadImage("/Powerups.png");
        civilianImage = Mid.loadImage("/CivilianGoozers.png");
        pipeImage = Mid.loadImage("/Pipe.png");
        wheelImage = Mid.loadImage("/Wheel.png");
        valveImage = Mid.loadImage("/Valve.png");
        sprinklerImage = Mid.loadImage("/SprinklerControl.png");
	}
	
    /* Release images used by world objects from memory */
	public static void unloadImages()
	{
      // Items built after this get null images.
      powerupImage = null;
      civilianImage = null;
      pipeImage = null;
      wheelImage = null;
      valveImage = null;
      sprinklerImage = null;
	}
    
    /* Return x offset of a virtual tile based on the frame needed */
    private int getDrawOffset()
    {
      int result = 0;
      
      switch (type)
      {
      case HUMAN01:
      case HUMAN02:
      case HUMAN03:
        // The human types 0 to 2 double as frame indexes, so HUMAN02 draws one frame width in.
        result = type * getFrameWidth();
        break;
        
      case SPARE_HYDRANTS:
      case SHIELD:
      case ICE:
        // SHIELD 4 minus offset 3 selects frame 1, one frame width in.
        result = (type - POWERUP_FRAME_OFFSET) * getFrameWidth();
        break;

      case PIPE:
      case VALVE:
      case WHEEL:
      case SPRINKLER:
        result = 0;
        break;
      }
      
      return result;
    }
	
    /* The avatar touches the item. Once an object is used, it can't be used
     * again. Return true if item changed. */
    public final boolean onTap(Avatar avatar)
    {
      // SPRINKLER and VALVE (9 and 10) are left to onSpecialTap.
      if (type >= SPRINKLER) { return false; }
      
      if (isInRange(avatar))
      {  
        // don't play effect on hose click
        if ((type != HOSE) && !used)
        {
          Mid.playEffect(Mid.EFFECT_GOOD);
        }
        
        switch (type)
        {
        case HUMAN01:
        case HUMAN02:
        case HUMAN03:
          if (used) { return false; }
    
          // Humans are one-shot through used, while the other onTap types use triggered.
          used = true;
          changed = true;
          return true;
          
        case SPARE_HYDRANTS:
        case SHIELD:
        case ICE:
        case HOSE:
          if (triggered) { return false; }
          
          triggered = true;
          changed = true;
          return true;
          
        case PIPE:
        case WHEEL:
          if (triggered) { return false; }
          
          triggered = true;
          changed = true;
          return true;
          
        default:
          return false;
        }
      }
      
      return false;
    }
    
    /* The avatar uses a sprinkler or valve. A valve can only be
     * activated once. Return true if the tap was handled. */
    public final boolean onSpecialTap(Avatar avatar)
    {
      // Only SPRINKLER and VALVE get past this check.
      if (type < SPRINKLER) { return false; }
      
      if (isInRange(avatar))
      {        
        if (type == VALVE)
        {
          if (activated) { return false; }
        
          activated = true;
          return true;
        }
        else if (type == SPRINKLER)
        {
          // A sprinkler activates once, and only when the avatar carries both parts.
          if (avatar.hasPipeAndWheel())
          {
            if (activated) { return false; }
          
            activated = true;
            return true;
          }
          else
          {
            // Without both parts the tap still counts as handled, shows the message and leaves the
            // sprinkler inactive, so it can be retried.
            MathUtil.board.showMessage(Mid.game.msgDoor);
            return true;
          }
        }
      }
      
      return false;
    }
    
    /* Return pixel width of an object's frame */
    private int getFrameWidth()
    {      
      int result = 0;
      
      switch (type)
      {
      case HUMAN01:
      case HUMAN02:
      case HUMAN03:
      case SPARE_HYDRANTS:
      case SHIELD:
      case ICE:
        // Humans and powerups come from strips of three equal frames, so a 90-pixel strip gives
        // 30.
        result = image.getWidth() / 3;
        break;

      case PIPE:
      case VALVE:
      case WHEEL:
      case SPRINKLER:
        result = image.getWidth();
        break;
      }
      
      return result;
    }
    
    /* Return pixel height of an object's frame */
    private int getFrameHeight()
    {
      return image.getHeight();
    }
    
    /* Return true if a touch lies within the object's range. Uses world
     * coordinates. */
    private boolean isInRange(Avatar avatar)
    {
      // Only the avatar's horizontal position is tested; its vertical position plays no part.
      int x = MathUtil.toPixel(avatar.posX);
            
      int range = 0;
      
      switch (type)
      {
      case HUMAN01:
      case HUMAN02:
      case HUMAN03:
      case VALVE:
      case SPRINKLER:
         range = getFrameWidth() >> 1;
         break;
      
      case SPARE_HYDRANTS:
      case SHIELD:
      case ICE:
      case PIPE:
      case WHEEL:
         range = HALF_LANE;
         break;
      }
      
      if (type == HOSE) { range = HALF_LANE; }
      
      // The remainder is the avatar's place within a 29-pixel cell. Example: x 75 gives 17, and a
      // valve frame 20 wide gives range 10, accepting 4 to 24. A negative x gives a negative
      // remainder in Java.
      x = x % CELL_SIZE;
      
      if (x >= HALF_LANE - range && x <= HALF_LANE + range) { return true; }
      else { return false; }
    }
    
    // accessors
    public final byte getType()    { return type; }
    
    // Object subtypes. Types below SPRINKLER (9) are handled by onTap(),
    // the others by onSpecialTap().
    public static final byte HUMAN01  = 0;
    public static final byte HUMAN02  = 1;
    public static final byte HUMAN03  = 2;
    public static final byte SPARE_HYDRANTS = 3;
    public static final byte SHIELD = 4;
    public static final byte ICE = 5;
    public static final byte HOSE                  = 6; 
    public static final byte PIPE		    = 7;
    public static final byte WHEEL      = 8;
    public static final byte SPRINKLER     = 9;
    public static final byte VALVE         = 10;
    
    /**
     * Subtracting this from the powerup types gives frames 0-2, so it must equal SPARE_HYDRANTS.
     */
    public static final byte POWERUP_FRAME_OFFSET = 3;

    /**
     * With CELL_SIZE 29 the remainder runs 0 to 28, so a range of 14 accepts any non-negative x in
     * every cell.
     */
    private static final int HALF_LANE = 14;
    private static final int CELL_SIZE = 29;

    static Image powerupImage;
    static Image civilianImage;
    static Image pipeImage;
    static Image wheelImage;
    static Image valveImage;
    static Image sprinklerImage;
}
