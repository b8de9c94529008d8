/*
 * Moves, animates and draws the player avatar on a board of 29-pixel cells. Key handlers set a
 * state byte and a held direction in moveIntent. update() builds a candidate position from the
 * state, resolves it against Game.level's platforms, walls, hazard tiles and items, and then
 * commits it. paint() advances the frame animation on its own tick counter and draws frames cut
 * from shared static sprite sheets by clipping. loadImages must run before any Avatar is
 * constructed, because the constructor sizes the avatar from the walking sheet. Spraying links
 * updateAnimation, scanStream and paintWater through the scan fields, the spurt counters and
 * pendingBlocks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are kept in Game.toFixed units and converted with Game.toPixel for every level lookup.
 * Most members read or write Game.level, Game.board and Mid.game directly, so an instance depends
 * on those being set up.
 */
public final class Avatar {
	
	// The player's current x position (of the center of the sprite)
	int posX;
	
	// The player's current y position (of the bottom of the sprite)
	int posY;
	
	// The next frame's x position if no collisions are registered
	int nextX;
	
	// The next frame's y position if no collisions are registered
	int nextY;
	
	/**
	 * Pixels: one walking frame's width shifted right by two, so a quarter of a frame. It serves
	 * as the horizontal margin for the x clamps, the wall limit and the centering test.
	 */
	int halfWidth;
	
	/**
	 * Walking sheet height in pixels, used for the head probe when rising and as the lowest
	 * allowed posY.
	 */
	int spriteHeight;
	
	public boolean facingLeft;
	
	// While set, jumps and falls keep the current x position
	private boolean skipMove;
	
	/**
	 * Set by trigger type 7. Together with hasWheel it is needed before the type-9 item in
	 * onInteract has any effect.
	 */
	public boolean hasPipe;
	
	public boolean hasWheel;
	
	/**
	 * Set by picking up a type-19 platform in onInteract. It gates swingAxe and canChopWall.
	 */
	public boolean hasAxe;
	
	/**
	 * Millisecond timestamp refreshed on grounding, idle cycles, travel and turning while still.
	 * Standing switches to the idle animation once 4000 ms have passed since this value.
	 */
	public long lastStateTime;
	
	/**
	 * Cleared at the start of each update's collision pass and set again only when the platform
	 * underfoot reports isMovingPlatform.
	 */
	private boolean onMovingPlatform;
	
	/**
	 * Set by startWalk and cleared by setGrounded(true); it separates a walking shimmy from a
	 * still one.
	 */
	private boolean walking;
	
	/**
	 * True during the 400 ms pause after tile travel. update and paint return early, and key
	 * presses only record a direction for when the pause ends.
	 */
	private boolean waitingMove = false;
	
	public boolean exited = false;
	
	/**
	 * One-shot request consumed by the next update, which moves posY by 58 pixels, two cells, and
	 * recentres x in its column.
	 */
	private boolean pendingDown;
	
	private boolean pendingUp;
	
	/**
	 * Starts at maxHealth and is reduced by takeDamage. At zero or below the avatar dies.
	 */
	int health;
	
	/**
	 * Four points per heart passed to the constructor, so 3 hearts give 12.
	 */
	public int maxHealth;
	
	/**
	 * Set by takeDamage and consumed by the next paint, which floods the board area with one flash
	 * color.
	 */
	private boolean damageFlash = false;
	
	/**
	 * Pixel y of the ghost's bottom edge. It is taken from the feet when the death value 5 first
	 * appears, then update lowers it by 2 each step.
	 */
	private int ghostY;
	
	public boolean dead = false;
	
	/**
	 * The scan fields are captured by prepareSpray in toFixed units. They are reused by scanStream
	 * for the hit tests and by paintWater for where the stream and foam are drawn.
	 */
	int scanLeftX;
	
	int scanY;
	
	int scanRightX;
	
	int scanTargetX;
	
	/**
	 * Twelve slots, two per row below the avatar: slot i<<1 holds the block under scanRightX on
	 * row i and slot (i<<1)+1 the block under scanLeftX. spurtCount is at most 5, so the highest
	 * index is 11.
	 */
	private Block[] pendingBlocks = new Block[] { null, null, null, null, null, null, null, null, null, null, null, null };
	
	/**
	 * True only while paintWater runs. It makes currentImage, currentWidth and imageOffsetX use
	 * the water sheet and recoilOffsets for state 3 instead of the two-halved recoil sheet.
	 */
	private boolean inWater = false;
	
	/**
	 * Number of rows the spray falls before something stops it, set by scanStream. Zero means the
	 * stream does not fall and only foam is drawn at hand level.
	 */
	private int spurtCount = 0;
	
	/**
	 * Pixel length of the falling stream, spurtCount times 29.
	 */
	private int spurtLength;
	
	/**
	 * Pixels of stream shown so far. It grows on each spray frame step until it reaches
	 * spurtLength.
	 */
	private int spurtProgress;
	
	private boolean spurtDone;
	
	// -1 when the stream is blocked, Integer.MAX_VALUE when nothing limits it
	private int sideSpace = -1;
	
	/**
	 * Values as the code uses them: 0 standing, 1 walking, 2 a one-update walk tail, 3 spraying, 4
	 * rising, 5 falling, 6 axe swing, 7 idle animation, 8 dying, 9 shimmying on a moving platform.
	 */
	byte state = 0;
	
	/**
	 * State before the latest real change. When falling, update checks it so that leaving a shimmy
	 * drifts at a quarter of fallStep.
	 */
	byte prevState = state;
	
	/**
	 * Index into jumpHeights. Rising counts down from 8 to 0 and then switches to falling. Falling
	 * and standing count up and stop at 8.
	 */
	int jumpIndex;
	
	/**
	 * Incremented once per paint call; every animation timer compares against it, so animation
	 * only advances while the avatar is being painted.
	 */
	private int tick;
	
	private int frameTick;
	
	private int frame;
	
	/**
	 * Incremented once per update. State 2 compares it with jumpStartCount to end after one step.
	 */
	private int updateCount;
	
	private int jumpStartCount;
	
	/**
	 * 0 while left is held, 1 while right is held, 2 for none.
	 */
	private byte moveIntent = 2;
	
	/**
	 * Millisecond time of the last turn made while standing. update starts a walk for a held
	 * direction only once 200 ms have passed since it.
	 */
	private long lastInputTime;
	
	private long pendingUntil;
	
	private static Image idleImage;
	
	private static Image eyesImage;
	
	/**
	 * Six frames side by side: three facing left, then three facing right. The width divided by
	 * six is one frame.
	 */
	private static Image walkingImage;
	
	/**
	 * The rising and falling sheets each hold two halves, facing left first.
	 */
	private static Image jumpUpImage;
	
	private static Image jumpDownImage;
	
	private static Image axeSwingImage;
	
	/**
	 * In state 3 while inWater is set, columns come from recoilOffsets: six facing left, then six
	 * facing right.
	 */
	private static Image waterImage;
	
	/**
	 * Spray body sheet in two halves, left-facing first, used when inWater is clear.
	 */
	private static Image recoilImage;
	
	/**
	 * Death sheet split at ghostOffsets[1] into a full-height column and a shorter column whose
	 * top 8 rows are skipped.
	 */
	private static Image crispyImage;
	
	/**
	 * Two halves, left and right, that paintGhost alternates.
	 */
	private static Image ghostImage;
	
	private static Image shimmyImage;
	
	private static Image shimmyHeadsImage;
	
	private static Image foamImage;
	
	private static Image fallingWaterImage;
	
	/**
	 * The shield overlays hold four frames each, drawn before and after the body.
	 */
	private static Image invBehindImage;
	
	private static Image invFrontImage;
	
	/**
	 * The ice overlays hold three frames each, picked by iceFrame.
	 */
	private static Image iceBehindImage;
	
	private static Image iceFrontImage;
	
	public static boolean imagesLoaded = false;
	
	/**
	 * minX and maxX keep the center at least halfWidth pixels inside the 174-pixel-wide board.
	 */
	private final int minX;
	
	private final int maxX;
	
	/**
	 * Ground line used only to build jumpHeights; the table's steps add up to this value.
	 */
	private final int groundY;
	
	/**
	 * Game.divide of 29 by 14: about one 29-pixel cell per 14 updates. fallStep uses 9 and
	 * shimmyStep uses 20 in the same way.
	 */
	private final int walkStep = Game.divide(Game.toFixed(29), Game.toFixed(14));
	
	private final int fallStep = Game.divide(Game.toFixed(29), Game.toFixed(9));
	
	/**
	 * While set, update skips hazard tiles. Damage sets it for 2000 ms; a shield sets it until
	 * shieldTimer runs out.
	 */
	private boolean stunned = false;
	
	private long stunEndTime;
	
	/**
	 * Toggled by updateAnimation. paint draws nothing while both stunned and this are set.
	 */
	public boolean blinkOff = false;
	
	private int blinkTick;
	
	/**
	 * Markers to place. Each pickup adds 3, and onSecondaryPressed spends one per marker.
	 */
	public boolean hasSpare = false;
	
	/**
	 * With iceCount charges, each hazard hit is absorbed and the block put out instead of doing
	 * damage. The last charge makes the avatar blink.
	 */
	public boolean iceActive = false;
	
	public boolean shielded = false;
	
	/**
	 * Counted down once per update while shielded, starting at 300. At 75 or below the shield
	 * overlay flickers.
	 */
	private int shieldTimer;
	
	public byte spareCount;
	
	public byte iceCount;
	
	private int shieldFrameTick;
	
	/**
	 * Shield overlay frame, cycling 0 to 3 every few ticks.
	 */
	private int shieldFrame;
	
	/**
	 * Number of ice charges spent, so 3, 2 and 1 charges left show frames 0, 1 and 2.
	 */
	private int iceFrame;
	
	/**
	 * Cleared when the avatar reaches the switch tile; paint then draws nothing.
	 */
	private boolean active = true;
	
	public short idleCounter = 0;
	
	/**
	 * Column indices into one facing of the walking sheet, played back and forth.
	 */
	private final byte[] walkFrames = new byte[] { 0, 1, 2, 1 };
	
	private final byte[] axeFrames = new byte[] { 0, 1, 2 };
	
	/**
	 * Values choose the eye clip in paintEyes: 0 draws the left 3 pixels, 1 the rest, 2 no eyes, 3
	 * the whole image.
	 */
	private final byte[] idleFrames = new byte[] { 2, 1, 3, 0, 2, 2, 2, 2, 2, 3 };
	
	/**
	 * Values index recoilOffsets (plus 6 when facing right). Frame 2 starts the stream and frames
	 * 2 and 3 alternate while the key is held. Release jumps to frame 5, and reaching index 10
	 * ends the spray.
	 */
	private final byte[] recoilFrames = new byte[] { 0, 1, 2, 3, 4, 4, 4, 5, 5, 5 };
	
	private final int spurtRate = Game.divide(Game.toFixed(29), Game.toFixed(4));
	
	/**
	 * Death sequence values: 2 and 3 draw the full crispy column (3 adds a top strip), 4 the
	 * shortened column, and 5 and 6 also show the two ghost halves.
	 */
	private final byte[] ghostFrames = new byte[] { 2, 2, 2, 3, 2, 3, 2, 4, 4, 4, 5, 6 };
	
	private final int shimmyStep = Game.divide(Game.toFixed(29), Game.toFixed(20));
	
	private final byte[] shimmyFrames = new byte[] { 0, 1 };
	
	/**
	 * Pixel columns in the axe sheet, three facing left then three facing right. A frame's width
	 * is the next start minus its own. axeEnds minus axeStarts gives the pixel distance from the
	 * frame's left edge to posX.
	 */
	private final int[] axeStarts = new int[] { 0, 42, 68, 115, 157, 183 };
	
	private final int[] axeEnds = new int[] { 3, 53, 107, 153, 172, 191 };
	
	private final int[] recoilOffsets = new int[] { 0, 17, 46, 79, 112, 135, 147, 164, 193, 226, 259, 282 };
	
	/**
	 * Foam sheet pieces: 0 to 21 and 21 to 40 are the two splash frames, and 40 to the sheet's end
	 * is the leading edge of a falling stream.
	 */
	private final int[] foamOffsets = new int[] { 0, 21, 40 };
	
	/**
	 * Only the second entry is read: the column where the crispy sheet splits.
	 */
	private final int[] ghostOffsets = new int[] { 0, 18 };
	
	private final int[] shimmyOffsets = new int[] { 0, 32 };
	
	/**
	 * x offset of the shimmy head overlay: entries 0 and 1 for facing left by frame, 2 and 3 for
	 * facing right.
	 */
	private final int[] headOffsets = new int[] { 10, 7, 7, 4 };
	
	/**
	 * Nine vertical steps of a jump in toFixed units, built in the constructor.
	 */
	int[] jumpHeights;
	
	public Avatar(byte tileX, byte tileY, byte hearts) {
		// The walking sheet holds six frames, so width/3>>1 is one frame and >>2 a quarter of it.
		// A 120-pixel sheet gives frames of 20 and a halfWidth of 5.
		this.halfWidth = walkingImage.getWidth() / 3 >> 1 >> 2;
		this.spriteHeight = walkingImage.getHeight();
		this.minX = Game.toFixed(this.halfWidth);
		this.maxX = Game.toFixed(174 - this.halfWidth);
		this.groundY = Game.toFixed(54 - this.spriteHeight);
		if(this.jumpHeights == null) {
			this.jumpHeights = new int[9];
			// Height after i steps is groundY - i*i*groundY/81, so entry i-1 equals (2i-1)/81 of
			// groundY: 1/81 first and 17/81 last, summing to groundY. Rising reads it from index 8
			// down and starts fast; falling reads from 0 up and speeds up.
			int squaredSteps = Game.multiply(Game.toFixed(9), Game.toFixed(9));
			int previous = this.groundY;
			int scale = Game.divide(this.groundY, squaredSteps);
			
			// Per-step rise of a parabolic jump
			for(int i = 1; i < 10; ++i) {
				int squared = Game.multiply(Game.toFixed(i), Game.toFixed(i));
				int height = -Game.multiply(squared, scale) + this.groundY;
				this.jumpHeights[i - 1] = previous - height;
				previous = height;
			}
		}
		
		// An out-of-range tile is only reported through reportError; construction continues and
		// places the avatar there anyway.
		if(tileX < 0 || tileX > Game.level.cols) {
			Mid.game.reportError("Avatar's starting Tile INVALID (passed initial X tile as " + tileX + ")");
		}
		if(tileY < 0 || tileY > Game.level.rows) {
			Mid.game.reportError("Avatar's starting Tile INVALID (passed initial Y tile as " + tileY + ")");
		}
		
		this.setTile(tileX, tileY);
		this.maxHealth = hearts * 4;
		this.health = this.maxHealth;
		this.tick = 0;
		this.updateCount = 0;
		// With skipMove set, a jump started from standing without a held direction goes straight
		// up.
		this.skipMove = true;
		this.moveIntent = 2;
		this.damageFlash = false;
		this.dead = false;
		this.waitingMove = false;
		this.stunned = false;
		this.blinkOff = false;
		this.hasPipe = false;
		this.hasWheel = false;
		this.hasAxe = false;
		this.onMovingPlatform = false;
		this.walking = false;
		this.idleCounter = 0;
		this.exited = false;
		this.iceActive = false;
		this.hasSpare = false;
		this.shielded = false;
		this.pendingDown = false;
		this.pendingUp = false;
		// Enters state 0 and stamps lastStateTime, which starts the 4 s idle timer.
		this.setGrounded(true);
	}
	
	/**
	 * Must be called before the constructor, which reads walkingImage's size.
	 */
	public static void loadImages() {
		walkingImage = Mid.loadImage("/walking.png");
		jumpUpImage = Mid.loadImage("/jumpUp.png");
		jumpDownImage = Mid.loadImage("/jumpDown.png");
		waterImage = Mid.loadImage("/water.png");
		axeSwingImage = Mid.loadImage("/axeswing.png");
		recoilImage = Mid.loadImage("/recoil.png");
		eyesImage = Mid.loadImage("/eyes.png");
		idleImage = Mid.loadImage("/idle.png");
		crispyImage = Mid.loadImage("/crispy.png");
		ghostImage = Mid.loadImage("/ghost.png");
		invBehindImage = Mid.loadImage("/invBehind.png");
		invFrontImage = Mid.loadImage("/invFront.png");
		shimmyImage = Mid.loadImage("/shimmy.png");
		shimmyHeadsImage = Mid.loadImage("/shimmyHeads.png");
		foamImage = Mid.loadImage("/foam.png");
		fallingWaterImage = Mid.loadImage("/fallingWater.png");
		iceBehindImage = Mid.loadImage("/iceBehind.png");
		iceFrontImage = Mid.loadImage("/iceFront.png");
		imagesLoaded = true;
	}
	
	public static void unloadImages() {
		idleImage = null;
		walkingImage = null;
		jumpUpImage = null;
		jumpDownImage = null;
		waterImage = null;
		axeSwingImage = null;
		recoilImage = null;
		eyesImage = null;
		crispyImage = null;
		ghostImage = null;
		invBehindImage = null;
		invFrontImage = null;
		shimmyImage = null;
		shimmyHeadsImage = null;
		foamImage = null;
		fallingWaterImage = null;
		iceBehindImage = null;
		iceFrontImage = null;
		imagesLoaded = false;
	}
	
	/**
	 * Centers x in the column and puts the feet 4 pixels above the row's bottom. Tile (2, 3) gives
	 * x 72 and y 112. Columns 3 and above start facing left.
	 */
	private void setTile(byte tileX, byte tileY) {
		this.posX = Game.toFixed(29 * tileX + 14);
		this.posY = Game.toFixed(29 * (tileY + 1) - 4);
		this.facingLeft = tileX > 2;
	}
	
	/**
	 * Called from paint before tick is incremented, so every timer here counts painted frames.
	 * While paused nothing advances, including blinking.
	 */
	private void updateAnimation() {
		if(Mid.game.paused) {
			return;
		}
		
		switch(this.state) {
			case 0:
				// Standing for over 4 s off a moving platform switches to the idle animation.
				if(System.currentTimeMillis() > this.lastStateTime + 4000L && !this.onMovingPlatform) {
					this.setState((byte) 7);
					this.resetAnimFrame();
					this.lastStateTime = System.currentTimeMillis();
				}
				break;
			case 1:
			case 2:
				// More than 2 ticks since the last step means the walk cycle advances every third
				// tick.
				if(this.frameTick + 2 < this.tick) {
					++this.frame;
					if(this.frame >= this.walkFrames.length) {
						this.frame = 0;
					}
					
					this.frameTick = this.tick;
				}
				break;
			case 3:
				if(this.frameTick + 1 < this.tick) {
					// Frames 0 and 1 play once. Reaching frame 2 captures the geometry and scans
					// the stream, and then frames 2 and 3 alternate until onActionReleased jumps
					// to frame 5.
					if(this.frame == 2) {
						this.frame = 3;
					} else if(this.frame == 3) {
						this.frame = 2;
					} else {
						++this.frame;
						if(this.frame == 2) {
							this.prepareSpray();
							this.scanStream();
							// A stream that stops on its first row has nothing to animate, so the
							// found blocks are switched active at once.
							if(this.spurtCount == 0) {
								for(int i = 0; i < this.pendingBlocks.length; ++i) {
									if(this.pendingBlocks[i] != null && !this.pendingBlocks[i].isActive()) {
										this.pendingBlocks[i].setActive(true);
									}
								}
							}
						}
					}
				
					// The stream grows by toPixel(spurtRate) pixels per step. When it reaches
					// spurtLength it is clamped, marked done, and the pending blocks are switched
					// active.
					if((this.frame == 2 || this.frame == 3) && this.spurtCount > 0 && !this.spurtDone) {
						this.spurtProgress += Game.toPixel(this.spurtRate);
						if(this.spurtProgress >= this.spurtLength) {
							this.spurtProgress = this.spurtLength;
							this.spurtDone = true;
							
							for(int i = 0; i < this.pendingBlocks.length; ++i) {
								if(this.pendingBlocks[i] != null && !this.pendingBlocks[i].isActive()) {
									this.pendingBlocks[i].setActive(true);
								}
							}
						}
					}
				
					this.frameTick = this.tick;
					// Past the last recoil index the spray ends. The avatar stands, turns toward
					// any held direction and walks on.
					if(this.frame >= this.recoilFrames.length) {
						this.setGrounded(true);
						if(this.moveIntent == 0) {
							if(!this.facingLeft) {
								this.toggleFacing(false);
							}
						
							this.startWalk();
						} else if(this.moveIntent == 1) {
							if(this.facingLeft) {
								this.toggleFacing(false);
							}
						
							this.startWalk();
						}
					}
				}
				break;
			case 6:
				if(this.frameTick + 2 < this.tick) {
					++this.frame;
					// After three swing frames the avatar stands and chopWall changes the
					// platform in front.
					if(this.frame >= this.axeFrames.length) {
						this.setGrounded(true);
						this.chopWall();
					}
					
					this.frameTick = this.tick;
				}
				break;
			case 7:
				// The 4 s check stays true once passed, so the ten frames play every fourth tick.
				// Resetting lastStateTime at the end then makes the next cycle wait another 4 s.
				if(this.frameTick + 3 < this.tick && System.currentTimeMillis() > this.lastStateTime + 4000L) {
					++this.frame;
					if(this.frame >= this.idleFrames.length) {
						this.frame = 0;
						this.lastStateTime = System.currentTimeMillis();
						this.resetAnimFrame();
					}
					
					this.frameTick = this.tick;
				}
				break;
			case 8:
				// Death values 2 to 4 advance every 5 ticks. When value 5 is reached, ghostY
				// records the feet, and indices 10 and 11 then alternate every 9 ticks while
				// update lifts ghostY.
				if(this.frameTick + (this.ghostFrames[this.frame] >= 5 ? 8 : 4) < this.tick) {
					if(this.ghostFrames[this.frame] < 5) {
						++this.frame;
						if(this.ghostFrames[this.frame] == 5) {
							this.ghostY = Game.toPixel(this.posY);
						}
					} else if(this.ghostFrames[this.frame] == 5) {
						this.frame = this.ghostFrames.length - 1;
					} else {
						this.frame = this.ghostFrames.length - 2;
					}
					
					this.frameTick = this.tick;
				}
				break;
			case 9:
				if(this.frameTick + 4 < this.tick) {
					++this.frame;
					if(this.frame >= this.shimmyFrames.length) {
						this.frame = 0;
					}
					
					this.frameTick = this.tick;
				}
				break;
			default:
				break;
		}
	
		// Stunned and shielded: the shield overlay steps every fourth tick and the body does not
		// blink. Stunned alone: blink every third tick. Otherwise blinking only happens on the
		// last ice charge.
		if(this.stunned) {
			if(this.shielded) {
				if(this.shieldFrameTick + 3 < this.tick) {
					this.advanceShieldFrame(false);
				}
				return;
			}
			if(this.blinkTick + 2 >= this.tick) {
				return;
			}
			this.blinkOff = !this.blinkOff;
		} else {
			if(!this.iceActive || this.iceCount > 1 || this.blinkTick + 2 >= this.tick) {
				return;
			}
			this.blinkOff = !this.blinkOff;
		}
		this.blinkTick = this.tick;
	}
	
	/**
	 * One game step in a fixed order: pending travel, the post-travel wait, a candidate position
	 * from the state, stun timers, x clamps, vertical resolution, walls, a delayed walk start,
	 * commit, hazards and items. Any Throwable ends the step quietly and leaves what was already
	 * changed.
	 */
	public final void update() {
		try {
			if(Mid.game.paused) {
				return;
			}
			// A frozen game keeps the avatar visible.
			if(Game.frozen) {
				this.blinkOff = false;
			}
			
			++this.updateCount;
			// A travel step only moves the avatar two rows and recentres x; the rest of the step
			// is skipped.
			if(this.pendingUp) {
				this.posY -= Game.toFixed(58);
				this.snapToTileCenter();
				this.pendingUp = false;
				return;
			}
			if(this.pendingDown) {
				this.posY += Game.toFixed(58);
				this.snapToTileCenter();
				this.pendingDown = false;
				return;
			}
			// Once the wait ends, walking resumes in any direction pressed during the wait.
			if(this.waitingMove) {
				if(System.currentTimeMillis() < this.pendingUntil) {
					return;
				}
				
				this.waitingMove = false;
				if(this.moveIntent == 0) {
					this.facingLeft = true;
					this.startWalk();
				} else if(this.moveIntent == 1) {
					this.facingLeft = false;
					this.startWalk();
				}
			}
			
			this.nextX = this.posX;
			this.nextY = this.posY;
			switch(this.state) {
				case 1:
					if(this.facingLeft) {
						this.nextX -= this.walkStep;
					} else {
						this.nextX += this.walkStep;
					}
					break;
				case 2:
					if(this.facingLeft) {
						this.nextX -= this.walkStep;
					} else {
						this.nextX += this.walkStep;
					}
					
					// State 2 moves once more, then stands on the following update.
					if(this.updateCount >= this.jumpStartCount + 1) {
						this.setGrounded(true);
					}
					break;
				case 4:
					// Rising uses the current table entry; horizontal drift only applies when
					// skipMove was cleared at the jump or by a direction press.
					this.nextY -= this.jumpHeights[this.jumpIndex];
					if(!this.skipMove) {
						if(this.facingLeft) {
							this.nextX += -this.fallStep;
						} else {
							this.nextX += this.fallStep;
						}
					}
					break;
				case 5:
					if(!this.skipMove) {
						if(this.prevState == 9) {
							if(this.facingLeft) {
								this.nextX += -(this.fallStep >> 2);
							} else {
								this.nextX += this.fallStep >> 2;
							}
						} else {
							if(this.facingLeft) {
								this.nextX += -this.fallStep;
							} else {
								this.nextX += this.fallStep;
							}
						}
					}
					break;
				case 8:
					if(this.ghostFrames[this.frame] != 5 && this.ghostFrames[this.frame] != 6) {
						break;
					}
				
					// The ghost rises 2 pixels per update. Once it is above scrollIndex*174 -
					// panelHeight, update calls setPaused(false) and ends the step.
					this.ghostY -= 2;
					if(this.ghostY < Game.board.scrollIndex * 174 - Game.board.panelHeight) {
						Mid.game.setPaused(false);
						return;
					}
					break;
				case 9:
					if(this.facingLeft) {
						this.nextX -= this.shimmyStep;
					} else {
						this.nextX += this.shimmyStep;
					}
					break;
				default:
					break;
			}
		
			if(this.stunned) {
				// A shield lasts a fixed number of updates; a damage stun lasts until stunEndTime
				// in wall-clock time.
				if(this.shielded) {
					--this.shieldTimer;
					if(this.shieldTimer <= 0) {
						this.stunned = false;
						this.blinkOff = false;
						this.shielded = false;
					}
				} else if(System.currentTimeMillis() > this.stunEndTime) {
					this.stunned = false;
					this.blinkOff = false;
				}
			}
			
			if(this.nextX < this.minX) {
				this.nextX = this.minX;
			} else if(this.nextX > this.maxX) {
				this.nextX = this.maxX;
			}
			
			this.onMovingPlatform = false;
			// Rising: count the table index down and switch to falling at zero.
			if(this.state == 4) {
				if(this.jumpIndex == 0) {
					this.setState((byte) 5);
				} else {
					--this.jumpIndex;
				}
				
				// Probes the cell at the feet and the cell a sprite height above. On a ceiling hit
				// the jump ends, the feet snap to the bottom the upper platform gives, and that
				// platform gets wear 1.
				Platform below = Game.level.getPlatformAt(Game.toPixel(this.nextX), Game.toPixel(this.nextY));
				Platform above = Game.level.getPlatformAt(Game.toPixel(this.nextX), Game.toPixel(this.nextY) - this.spriteHeight);
				if(below != null && below.hitsCeiling(this, above)) {
					this.jumpIndex = 0;
					this.setState((byte) 5);
					this.nextY = Game.toFixed(above.getBottomOf(this));
					above.wear((byte)1);
				}
				
				// The feet never go above one sprite height from the top.
				if(this.nextY < Game.toFixed(this.spriteHeight)) {
					this.jumpIndex = 0;
					this.setState((byte) 5);
					this.nextY = Game.toFixed(this.spriteHeight);
				}
			} else {
				// Not rising: gravity adds the current table entry, growing up to the last one,
				// and standing avatars go through this too before being snapped back.
				this.nextY += this.jumpHeights[this.jumpIndex];
				++this.jumpIndex;
				if(this.jumpIndex >= this.jumpHeights.length) {
					this.jumpIndex = this.jumpHeights.length - 1;
				}
				
				Platform ground;
				// Ground is probed at the committed position, not the candidate. A hit snaps the
				// feet to the platform top, applies wear 0 and sets skipMove. A miss starts or
				// continues a fall unless dying.
				if((ground = Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY))) != null) {
					if(ground.isHitBy(this)) {
						this.onMovingPlatform = ground.isMovingPlatform();
						// Landing restarts a walk in the held direction only where canAct allows.
						// With no direction it stands, except in the walk tail.
						if(this.canAct()) {
							this.jumpIndex = 0;
							if(this.moveIntent == 0) {
								this.facingLeft = true;
								this.startWalk();
							} else if(this.moveIntent == 1) {
								this.facingLeft = false;
								this.startWalk();
							} else if(this.state != 2) {
								this.setGrounded(true);
							}
						}
					
						this.nextY = Game.toFixed(ground.getTop());
						ground.wear((byte)0);
						this.skipMove = true;
					} else if(this.state != 8) {
						this.setState((byte) 5);
					}
				} else if(this.state != 8) {
					this.setState((byte) 5);
				}
			}
			
			if(this.facingLeft) {
				Platform wall;
				// Facing left, a blocking wall holds x, but not closer than 5 pixels plus
				// halfWidth past the wall's x. Facing right, the probe is at the candidate's
				// leading edge and the wall simply holds x.
				if((wall = Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY))) != null && wall.blocksLeft(this)) {
					this.nextX = this.posX;
					
					int limit = Game.toFixed(wall.posX + this.halfWidth + 4 + 1);
					if(this.nextX < limit) {
						this.nextX = limit;
					}
				}
			} else {
				Platform wall;
				if((wall = Game.level.getPlatformAt(Game.toPixel(this.nextX) + this.halfWidth, Game.toPixel(this.nextY))) != null && wall.blocksRight(this)) {
					this.nextX = this.posX;
				}
			}
			
			// Pairs with toggleFacing: a press against the facing from standing only turns, and
			// walking begins here once the direction is still held 200 ms later.
			if(this.moveIntent != 2 && System.currentTimeMillis() > this.lastInputTime + 200L && this.state == 0) {
				this.startWalk();
			}
			
			this.posX = this.nextX;
			this.posY = this.nextY;
			Block block;
			// Hazards are skipped while stunned. An ice charge absorbs the hit and puts the block
			// out, otherwise the block's damage applies; either way the block is added to the
			// level's active list.
			if(!this.stunned && (block = Game.level.getTileAt(Game.toPixel(this.nextX), Game.toPixel(this.nextY))) != null && block.canHurt(this)) {
				if(!this.iceActive) {
					this.takeDamage(block.getDamage());
				} else {
					this.spendIceCharge();
					block.putOut();
				}
				Game.level.addActive(block);
			}
			
			WorldItem item;
			// Items are ignored during a travel wait. Every trigger except type 6 vibrates, and a
			// changed item marks the level dirty.
			if((item = Game.level.getItemAt(Game.toPixel(this.nextX), Game.toPixel(this.nextY))) != null && !this.waitingMove && item.onTap(this)) {
				this.applyTrigger(item.getType());
				if(item.getType() != 6) {
					Mid.vibrate(200);
				}
				
				if(item.changed) {
					Level.dirty = true;
				}
			}
			
			if(this.posX < this.minX) {
				this.posX = this.minX;
				return;
			}
			if(this.posX > this.maxX) {
				this.posX = this.maxX;
			}
			return;
		} catch (Throwable ignored) {
			return;
		}
	}
	
	/**
	 * Whether a landing may restart a walk from the held direction: never while standing,
	 * spraying, swinging, idle or dying, and when shimmying only if already walking.
	 */
	private boolean canAct() {
		switch(this.state) {
			case 9:
				return this.isWalking();
			case 0:
			case 3:
			case 6:
			case 7:
			case 8:
				return false;
			default:
				return true;
		}
	}
	
	/**
	 * Each action has a number key and a second negative code. Returns true when the key was
	 * handled, so unknown keys fall through to the caller.
	 */
	public final boolean onKeyPressed(int keyCode, boolean allowTravel) {
		if(this.dead) {
			return false;
		}
		if(Game.frozen) {
			return false;
		}
		
		// During the travel wait only the direction is recorded; update applies it when the wait
		// ends.
		if(this.waitingMove) {
			if(keyCode != Canvas.KEY_NUM4 && keyCode != -2) {
				if(keyCode == Canvas.KEY_NUM6 || keyCode == -5) {
					this.moveIntent = 1;
				}
			} else {
				this.moveIntent = 0;
			}
			
			return false;
		}
		
		switch(keyCode) {
			case -20:
			case Canvas.KEY_NUM5:
				this.onInteract();
				return true;
			case -6:
			case Canvas.KEY_NUM8:
				this.onSecondaryPressed();
				return true;
			case -5:
			case Canvas.KEY_NUM6:
				this.onRightPressed();
				return true;
			case -2:
			case Canvas.KEY_NUM4:
				this.onLeftPressed();
				return true;
			case -1:
			case Canvas.KEY_NUM2:
				this.tryUseTile(true, allowTravel);
				return true;
			case Canvas.KEY_STAR:
				this.startJump();
				return true;
			case Canvas.KEY_NUM0:
				this.swingAxe();
				return true;
			// With no direction held, this presses jump, then presses and releases left. The press
			// clears skipMove in the air and the release resets moveIntent, giving a left-drifting
			// jump. While holding left it just jumps; while holding right nothing happens.
			case Canvas.KEY_NUM1:
				if(this.moveIntent == 2) {
					this.onKeyPressed(-1, false);
					this.onKeyPressed(-2, false);
					this.onKeyReleased(-2);
				} else if(this.moveIntent == 0) {
					this.onKeyPressed(-1, false);
				}
			
				return true;
			case Canvas.KEY_NUM3:
				if(this.moveIntent == 2) {
					this.onKeyPressed(-1, false);
					this.onKeyPressed(-5, false);
					this.onKeyReleased(-5);
				} else if(this.moveIntent == 1) {
					this.onKeyPressed(-1, false);
				}
			
				return true;
			case Canvas.KEY_NUM7:
				this.onActionPressed();
				return true;
			default:
				return false;
		}
	}
	
	public final boolean onKeyReleased(int keyCode) {
		switch(keyCode) {
			case -20:
			case Canvas.KEY_NUM5:
				this.onInteractReleased();
				return true;
			case -5:
			case Canvas.KEY_NUM6:
				this.onRightReleased();
				return true;
			case -2:
			case Canvas.KEY_NUM4:
				this.onLeftReleased();
				return true;
			case -1:
			case Canvas.KEY_NUM2:
				this.tryUseTile(false, true);
				return true;
			case Canvas.KEY_NUM7:
				this.onActionReleased();
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * In the air it turns left and lets the jump drift. Standing or idle facing right, it only
	 * turns (idle drops to standing) and update starts the walk 200 ms later. Facing left, it
	 * walks at once. Walking right, it stops and turns.
	 */
	private void onLeftPressed() {
		if(this.state != 8) {
			this.moveIntent = 0;
			if(this.state == 5) {
				if(!this.skipMove) {
					if(!this.facingLeft) {
						this.toggleFacing(true);
					}
				} else {
					if(!this.facingLeft) {
						this.toggleFacing(true);
					}
				
					this.skipMove = false;
				}
			} else if(this.state == 4) {
				if(!this.skipMove) {
					if(!this.facingLeft) {
						this.toggleFacing(true);
					}
				} else {
					if(!this.facingLeft) {
						this.toggleFacing(true);
					}
				
					this.skipMove = false;
				}
			} else if(this.state == 0 || this.state == 7) {
				if(!this.facingLeft) {
					this.toggleFacing(false);
					if(this.state == 7) {
						this.setState((byte) 0);
					}
				} else {
					this.startWalk();
				}
			} else if(this.isWalking() && !this.facingLeft) {
				this.setGrounded(true);
				this.toggleFacing(false);
			}
		}
	}
	
	/**
	 * Releasing left while walking left starts the one-step walk tail, which is an immediate stop
	 * when shimmying. If the avatar faces right and right is still held, the right intent is kept.
	 */
	private void onLeftReleased() {
		if(this.state != 8) {
			if(this.state == 1 || this.state == 9 && this.isWalking()) {
				if(this.facingLeft) {
					this.setGrounded(false);
				} else if(this.moveIntent == 1) {
					return;
				}
			}
			
			this.moveIntent = 2;
		}
	}
	
	/**
	 * Mirror of onLeftPressed for the right direction.
	 */
	private void onRightPressed() {
		if(this.state != 8) {
			this.moveIntent = 1;
			if(this.state == 5) {
				if(!this.skipMove) {
					if(this.facingLeft) {
						this.toggleFacing(true);
					}
				} else {
					if(this.facingLeft) {
						this.toggleFacing(true);
					}
				
					this.skipMove = false;
				}
			} else if(this.state == 4) {
				if(!this.skipMove) {
					if(this.facingLeft) {
						this.toggleFacing(true);
					}
				} else {
					if(this.facingLeft) {
						this.toggleFacing(true);
					}
				
					this.skipMove = false;
				}
			} else if(this.state == 0 || this.state == 7) {
				if(this.facingLeft) {
					this.toggleFacing(false);
					if(this.state == 7) {
						this.setState((byte) 0);
					}
				} else {
					this.startWalk();
				}
			} else if(this.isWalking() && this.facingLeft) {
				this.setGrounded(true);
				this.toggleFacing(false);
			}
		}
	}
	
	/**
	 * Mirror of onLeftReleased for the right direction.
	 */
	private void onRightReleased() {
		if(this.state != 8) {
			if(this.state == 1 || this.state == 9 && this.isWalking()) {
				if(!this.facingLeft) {
					this.setGrounded(false);
				} else if(this.moveIntent == 0) {
					return;
				}
			}
			
			this.moveIntent = 2;
		}
	}
	
	/**
	 * setGrounded resets frame to 0 before state 3 is set, so a press while already spraying
	 * restarts the spray. The side room is measured once here, before any frame is drawn.
	 */
	private void onActionPressed() {
		if(this.state != 8) {
			if(this.state != 4 && this.state != 6 && this.state != 5) {
				this.setGrounded(true);
				this.setState((byte) 3);
				this.computeSideSpace();
				this.frameTick = this.tick;
				this.spurtDone = false;
			}
		}
	}
	
	/**
	 * Stops the spray: pending blocks are switched inactive and forgotten, and frame 5 starts the
	 * five-step tail that ends at index 10.
	 */
	private void onActionReleased() {
		if(this.state != 8) {
			if(this.state != 3) {
				return;
			}
			
			for(int i = 0; i < this.pendingBlocks.length; ++i) {
				if(this.pendingBlocks[i] != null) {
					this.pendingBlocks[i].setActive(false);
					this.pendingBlocks[i] = null;
				}
			}
			
			this.frame = 5;
		}
	}
	
	/**
	 * Checks an item underfoot first, then a type-19 platform to pick up, and otherwise sprays. A
	 * pickable item of another type, or type 9 without both pipe and wheel, uses up the press
	 * with no effect.
	 */
	private void onInteract() {
		WorldItem item;
		if((item = Game.level.getItemAt(Game.toPixel(this.posX), Game.toPixel(this.posY))) != null && item.onSpecialTap(this)) {
			if(item.getType() == 9) {
				if(this.hasPipeAndWheel()) {
					Mid.vibrate(200);
					Game.board.showMessage(Mid.game.msgSprinklerOn);
					this.exited = true;
					Mid.playEffect((byte)4);
					// Uses the sprinkler: sets exited and asks the level for a reset.
					Game.level.pendingReset = true;
					return;
				}
			} else if(item.getType() == 10) {
				Mid.vibrate(200);
				Game.board.showMessage(Mid.game.msgValve);
				Game.level.clearItem();
				Mid.playEffect((byte)4);
				Mid.game.valveCount++;
			}
			return;
		}
		Platform platform;
		// Standing on a type-19 platform without an axe picks it up and turns the platform into
		// type 20.
		if(!this.hasAxe && (platform = Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY))) != null && platform.type == 19) {
			this.hasAxe = true;
			Game.board.showMessage(Mid.game.msgAxe);
			platform.type = 20;
			Mid.playEffect((byte)4);
			Mid.vibrate(200);
			return;
		}
		// With nothing to use or pick up, the key starts a spray.
		this.onActionPressed();
	}
	
	private void onInteractReleased() {
		this.onActionReleased();
	}
	
	private void tryUseTile(boolean pressed, boolean allowTravel) {
		if(this.state != 8) {
			if(pressed) {
				// Up travel needs a type-1 tile, the avatar well inside its column and travel
				// allowed. Otherwise, including when not centred, the key jumps.
				if(Game.level.getTypeAt(Game.toPixel(this.posX), Game.toPixel(this.posY)) == 1) {
					int column = Game.toPixel(this.posX) / 29;
					int row = Game.toPixel(this.posY) / 29;
					if(this.isCenteredX() && allowTravel) {
						// In mode 2 the switch tile stops the avatar instead: it is stunned and
						// hidden, and the game pauses, after the last level with the door text.
						if(Game.level.mode == 2 && column == Game.level.switchPos[0] && row == Game.level.switchPos[1]) {
							this.stunned = true;
							this.active = false;
							if(Mid.game.hasNextLevel()) {
								if(!Mid.game.isPaused()) {
									Mid.game.setPaused(true);
								}
							} else {
								Game.board.showMessage(Mid.game.msgDoor);
								Mid.game.setPaused(true);
								this.stunned = true;
								this.active = false;
							}
							return;
						}
						
						// Travel is deferred: update moves two rows up on the next step and then
						// waits 400 ms. At the outer columns 0 and 5 the avatar is turned toward
						// the board.
						this.pendingUp = true;
						this.pendingUntil = System.currentTimeMillis() + 400L;
						this.waitingMove = true;
						this.lastStateTime = System.currentTimeMillis();
						if(column == 0) {
							this.facingLeft = false;
							return;
						}
						
						if(column == 5) {
							this.facingLeft = true;
						}
						
						return;
					}
				}
				
				this.startJump();
			}
		}
	}
	
	/**
	 * Tried in order: down travel on a type-2 tile, dropping through a moving platform, placing a
	 * marker, and swinging the axe.
	 */
	private void onSecondaryPressed() {
		if(this.state != 8) {
			if(Game.level.getTypeAt(Game.toPixel(this.posX), Game.toPixel(this.posY)) == 2 && this.isCenteredX()) {
				int column = Game.toPixel(this.posX) / 29;
				int row = Game.toPixel(this.posY) / 29;
				if(Game.level.mode == 2 && column == Game.level.switchPos[0] && row == Game.level.switchPos[1]) {
					Mid.game.setPaused(true);
					Game.board.showMessage(Mid.game.msgDoor);
					this.stunned = true;
					this.active = false;
					return;
				}
				
				this.pendingDown = true;
				this.pendingUntil = System.currentTimeMillis() + 400L;
				this.waitingMove = true;
				this.lastStateTime = System.currentTimeMillis();
				if(column == 0) {
					this.facingLeft = false;
					return;
				}
				
				if(column != 5) {
					return;
				}
				
				this.facingLeft = true;
				return;
			}
			
			// Drops through: the feet move to the platform's own y, and the fall starts from the
			// smallest step with no drift.
			if(this.isOnMovingPlatform()) {
				this.setState((byte) 5);
				this.posY = Game.toFixed(Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY)).posY);
				this.skipMove = true;
				this.jumpIndex = 0;
				return;
			}
			
			// A marker needs a spare and a still avatar, standing, idle or shimmying without
			// walking, and not beside a platform the axe could hit.
			if(this.hasSpare && !this.isOnMovingPlatform() && !this.canChopWall() && (this.state == 0 || this.state == 7 || this.state == 9 && !this.isWalking())) {
				--this.spareCount;
				if(this.spareCount <= 0) {
					this.hasSpare = false;
				}
				
				Game.level.addMarker(this);
				// The message follows the count left: plural above one, singular at one, and the
				// bag message at zero.
				if(this.spareCount > 1) {
					Game.board.showMessage(this.spareCount + " " + Mid.game.itemPlural + " " + Mid.game.itemSuffix);
				} else if(this.spareCount == 1) {
					Game.board.showMessage(this.spareCount + " " + Mid.game.itemSingular + " " + Mid.game.itemSuffix);
				} else {
					Game.board.showMessage(Mid.game.bagPrefix + " " + Mid.game.itemPlural + " " + Mid.game.bagSuffix);
				}
				
				return;
			}
			
			this.swingAxe();
		}
	}
	
	/**
	 * Needs the axe and no jump, fall, spray or swing in progress. The animation then calls
	 * chopWall when it ends.
	 */
	private void swingAxe() {
		if(this.hasAxe) {
			if(this.state != 4 && this.state != 5 && this.state != 3 && this.state != 6) {
				this.setGrounded(true);
				this.setState((byte) 6);
				this.resetAnimFrame();
			}
		}
	}
	
	/**
	 * Walking on a moving platform is the shimmy state. The call does nothing when already walking
	 * or shimmying.
	 */
	private void startWalk() {
		if(this.state != 1 && this.state != 9) {
			if(this.onMovingPlatform) {
				this.setState((byte) 9);
			} else {
				this.setState((byte) 1);
			}
			this.resetAnimFrame();
			this.walking = true;
		}
	}
	
	/**
	 * A shimmy always goes to standing, so releasing a direction there stops at once. Otherwise
	 * false starts the one-step walk tail and records the update when it began.
	 */
	public final void setGrounded(boolean grounded) {
		if(this.state == 9) {
			grounded = true;
		}
		
		if(grounded) {
			this.setState((byte) 0);
			this.resetAnimFrame();
			this.lastStateTime = System.currentTimeMillis();
			this.walking = false;
		} else {
			this.jumpStartCount = this.updateCount;
			this.setState((byte) 2);
		}
	}
	
	/**
	 * A last-input time of 2 ms lets the 200 ms walk delay in update pass at once.
	 */
	public final void resetState() {
		this.moveIntent = 2;
		this.lastInputTime = 2L;
	}
	
	/**
	 * Ignored while airborne, swinging or spraying. From standing or idle without a direction the
	 * jump is vertical; from any other state it drifts. The index starts at the largest rise.
	 */
	private void startJump() {
		if(this.state != 4 && this.state != 5 && this.state != 6 && this.state != 3) {
			if(this.state != 0 && this.state != 7) {
				this.skipMove = false;
			} else {
				this.skipMove = this.moveIntent != 0 && this.moveIntent != 1;
			}
			
			this.setState((byte) 4);
			this.jumpIndex = this.jumpHeights.length - 1;
			this.onMovingPlatform = false;
			++Mid.game.jumpCount;
		}
	}
	
	/**
	 * Turning while still restarts the idle timer. The stamp of lastInputTime delays the walk
	 * start in update by 200 ms, and callers in the air skip it.
	 */
	private void toggleFacing(boolean keepInputTime) {
		this.facingLeft = !this.facingLeft;
		if(this.state == 0 || this.state == 7) {
			this.lastStateTime = System.currentTimeMillis();
		}
		
		if(!keepInputTime) {
			this.lastInputTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns without drawing during the travel wait or once inactive; animation does not advance
	 * then either. The clip is reset to the full screen at the end.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		if(this.waitingMove) {
			return;
		}
		if(!this.active) {
			return;
		}
		
		this.updateAnimation();
		++this.tick;
		if(this.damageFlash) {
			this.damageFlash = false;
			g.setColor(16711680);
			BoardView.setClipBounds(g, BoardView.boundLeft, BoardView.boundTop, 174, 174);
			g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			Game.board.needsRedraw = true;
		}
		
		// A stunned avatar's blink hides the sprite but not the flash or the animation step.
		if(this.stunned && this.blinkOff) {
			return;
		}
		
		// Idle on a moving platform is drawn with the shimmy sprite
		boolean swapped = false;
		byte savedState = this.state;
		// The swap goes through setState, so after painting a still avatar on a moving platform
		// prevState is left at 9.
		if(this.state == 0 && this.onMovingPlatform) {
			this.setState((byte) 9);
			swapped = true;
		}
		
		try {
			int width = this.currentWidth();
			int height = this.currentHeight();
			int top = Game.toPixel(this.posY) + offsetY - height;
			int left;
			// The axe frame is anchored by the distance from its left edge to the body center
			// instead of by half its width.
			if(this.state == 6) {
				if(this.facingLeft) {
					left = Game.toPixel(this.posX) + offsetX - (this.axeEnds[this.frame] - this.axeStarts[this.frame]);
				} else {
					left = Game.toPixel(this.posX) + offsetX - (this.axeEnds[this.frame + 3] - this.axeStarts[this.frame + 3]);
				}
			} else {
				left = Game.toPixel(this.posX) + offsetX - (width >> 1);
			}
			
			// Shield or ice is drawn as a behind layer and a front layer around the body.
			if(this.shielded) {
				this.paintShield(g, true);
			} else if(this.iceActive) {
				this.paintIce(g, true);
			}
			
			BoardView.setClipBounds(g, left, top, width, height);
			// The clip limits the sheet to the current frame.
			g.drawImage(this.currentImage(), left - this.imageOffsetX(), top - this.imageOffsetY(), Graphics.TOP | Graphics.LEFT);
			if(this.state == 7) {
				this.paintEyes(g, left, top);
			} else if(this.state == 3) {
				if(this.facingLeft) {
					this.paintWater(g, left, top + height);
				} else {
					this.paintWater(g, left + width, top + height);
				}
			} else if(this.state == 8 && this.ghostFrames[this.frame] == 3) {
				this.paintCrispyTop(g, left, top);
			} else if(this.state == 9) {
				this.paintShimmy(g, left, top);
			}
			
			if(this.shielded) {
				this.paintShield(g, false);
			} else if(this.iceActive) {
				this.paintIce(g, false);
			}
		} catch (Throwable ignored) {
		}
		
		if(swapped) {
			// Restored outside the try so that an exception while drawing still leaves the real
			// state.
			this.setState(savedState);
		}
		
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}
	
	private void resetAnimFrame() {
		this.frameTick = this.tick;
		this.frame = 0;
	}
	
	/**
	 * Ignored once health is gone. Death enters state 8 from frame 0 and clears BoardView.icon.
	 * Otherwise a 2 s stun with blinking follows, so 12 health taking 4 leaves 8 and a stun.
	 */
	private void takeDamage(byte amount) {
		if(this.health > 0 && !this.dead) {
			this.health -= amount;
			Mid.game.hitCount++;
			Mid.vibrate(500);
			this.damageFlash = true;
			if(this.health <= 0) {
				this.dead = true;
				this.setState((byte) 8);
				this.resetAnimFrame();
				BoardView.icon = null;
				Mid.playEffect((byte)3);
				Mid.game.deathCount++;
			} else {
				this.stunned = true;
				this.blinkOff = false;
				this.blinkTick = this.tick;
				this.stunEndTime = System.currentTimeMillis() + 2000L;
			}
			
			Game.board.needsRedraw = true;
		}
	}
	
	/**
	 * Like unloadImages, but it keeps the foam, falling-water and ice sheets and the imagesLoaded
	 * flag as they are, and then asks for garbage collection.
	 */
	public static void releaseImages() {
		idleImage = null;
		eyesImage = null;
		walkingImage = null;
		jumpUpImage = null;
		jumpDownImage = null;
		axeSwingImage = null;
		waterImage = null;
		recoilImage = null;
		crispyImage = null;
		ghostImage = null;
		invBehindImage = null;
		invFrontImage = null;
		shimmyImage = null;
		shimmyHeadsImage = null;
		System.gc();
	}
	
	private Image currentImage() {
		switch(this.state) {
			case 0:
			case 1:
			case 2:
				return walkingImage;
			case 3:
				// inWater is only set inside paintWater, so the body uses the recoil sheet and the
				// stream overlay uses the water sheet.
				if(!this.inWater) {
					return recoilImage;
				} else {
					return waterImage;
				}
			case 4:
				return jumpUpImage;
			case 5:
				return jumpDownImage;
			case 6:
				return axeSwingImage;
			case 7:
				return idleImage;
			case 8:
				return crispyImage;
			case 9:
				return shimmyImage;
			default:
				return null;
		}
	}
	
	/**
	 * Source x of the current frame in its sheet. For walking with 20-pixel frames facing right on
	 * walk value 2, this is 3*20 + 2*20 = 100. Standing uses the middle column of its facing.
	 */
	private int imageOffsetX() {
		int offset = 0;
		int width = this.currentWidth();
		switch(this.state) {
			case 0:
				if(!this.facingLeft) {
					offset = width * 3;
				}
				return offset + width;
			case 1:
			case 2:
				if(!this.facingLeft) {
					offset = width * 3;
				}
				return offset + this.walkFrames[this.frame] * width;
			case 3:
				if(!this.inWater) {
					if(!this.facingLeft) {
						return width;
					}
					return offset;
				}
				
				// Water frames are taken from recoilOffsets, with the right-facing set six entries
				// later.
				int recoilIndex = this.recoilFrames[this.frame];
				if(!this.facingLeft) {
					recoilIndex += 6;
				}
				return this.recoilOffsets[recoilIndex];
			case 4:
			case 5:
				if(!this.facingLeft) {
					return width;
				}
				return offset;
			case 6:
				int axeIndex = this.frame;
				if(!this.facingLeft) {
					axeIndex += 3;
				}
				return this.axeStarts[axeIndex];
			case 8:
				// Death values from 4 on start at the crispy sheet's second column.
				if(this.ghostFrames[this.frame] >= 4) {
					return this.widthForFrame(0);
				}
				return offset;
			case 9:
				return this.shimmyOffsets[this.frame];
			default:
				return offset;
		}
	}
	
	/**
	 * Death values from 4 on skip the sheet's top 8 rows, matching the 8 pixels currentHeight
	 * removes.
	 */
	private int imageOffsetY() {
		int offset = 0;
		if(this.state == 8 && this.ghostFrames[this.frame] >= 4) {
			offset = 8;
		}
		
		return offset;
	}
	
	/**
	 * A frame's width is the gap to the next offset, and the last frame runs to the sheet's right
	 * edge.
	 */
	private int currentWidth() {
		switch(this.state) {
			case 0:
			case 1:
			case 2:
				return this.currentImage().getWidth() / 3 >> 1;
			case 3:
				if(!this.inWater) {
					return this.currentImage().getWidth() >> 1;
				}
				
				int recoilIndex = this.recoilFrames[this.frame];
				if(!this.facingLeft) {
					recoilIndex += 6;
				}
			
				if(recoilIndex == this.recoilOffsets.length - 1) {
					return waterImage.getWidth() - this.recoilOffsets[this.recoilOffsets.length - 1];
				}
				return this.recoilOffsets[recoilIndex + 1] - this.recoilOffsets[recoilIndex];
			case 4:
			case 5:
				return this.currentImage().getWidth() >> 1;
			case 6:
				int axeIndex = this.frame;
				if(!this.facingLeft) {
					axeIndex += 3;
				}
				
				if(axeIndex == this.axeStarts.length - 1) {
					return axeSwingImage.getWidth() - this.axeStarts[this.axeStarts.length - 1];
				}
				return this.axeStarts[axeIndex + 1] - this.axeStarts[axeIndex];
			case 7:
				return this.currentImage().getWidth();
			case 8:
				if(this.ghostFrames[this.frame] >= 4) {
					return crispyImage.getWidth() - this.ghostOffsets[1];
				}
				return this.ghostOffsets[1];
			case 9:
				int shimmyIndex = this.frame;
				if(shimmyIndex == this.shimmyOffsets.length - 1) {
					return shimmyImage.getWidth() - this.shimmyOffsets[this.shimmyOffsets.length - 1];
				}
				return this.shimmyOffsets[shimmyIndex + 1] - this.shimmyOffsets[shimmyIndex];
			default:
				return 0;
		}
	}
	
	/**
	 * Temporarily swaps frame so currentWidth can be asked about another frame; frame 0 in death
	 * gives the first column's width.
	 */
	private int widthForFrame(int frame) {
		int savedFrame = this.frame;
		this.frame = frame;
		int width = this.currentWidth();
		this.frame = savedFrame;
		return width;
	}
	
	private int currentHeight() {
		switch(this.state) {
			case 0:
			case 1:
			case 2:
				return walkingImage.getHeight();
			case 3:
				if(!this.inWater) {
					return recoilImage.getHeight();
				}
				return waterImage.getHeight();
			case 4:
				return jumpUpImage.getHeight();
			case 5:
				return jumpDownImage.getHeight();
			case 6:
				return axeSwingImage.getHeight();
			case 7:
				return idleImage.getHeight();
			case 8:
				switch(this.ghostFrames[this.frame]) {
					case 2:
					case 3:
						return crispyImage.getHeight();
					case 4:
					case 5:
					case 6:
						return crispyImage.getHeight() - 8;
					default:
						return 0;
				}
			case 9:
				return shimmyImage.getHeight();
			default:
				break;
		}
		
		return 0;
	}
	
	/**
	 * The eyes sit 5 pixels right and 4 down from the idle frame's corner, clipped according to
	 * the idle value.
	 */
	private void paintEyes(Graphics g, int x, int y) {
		int width = eyesImage.getWidth();
		int height = eyesImage.getHeight();
		x += 5;
		y += 4;
		switch(this.idleFrames[this.frame]) {
			case 0:
				BoardView.setClipBounds(g, x, y, 3, height);
				break;
			case 1:
				BoardView.setClipBounds(g, x + 3, y, width - 3, height);
				break;
			case 2:
				return;
			case 3:
				break;
			default:
				return;
		}
		
		g.drawImage(eyesImage, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * For death value 3 this lays the top 8 rows of the second crispy column over the first.
	 */
	private void paintCrispyTop(Graphics g, int x, int y) {
		int left = x;
		int top = y;
		int width = this.currentWidth();
		BoardView.setClipBounds(g, left, top, width, 8);
		g.drawImage(crispyImage, left - width, top, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * The head is drawn above the body's top. Facing left uses the sheet's left half and
	 * headOffsets[frame]; facing right uses the right half and headOffsets[frame + 2].
	 */
	private void paintShimmy(Graphics g, int x, int y) {
		int height = shimmyHeadsImage.getHeight();
		int width = shimmyHeadsImage.getWidth() >> 1;
		int top = y - height;
		int left = x;
		int sourceX;
		if(this.facingLeft) {
			left += this.headOffsets[this.frame];
			BoardView.setClipBounds(g, left, top, width, height);
			sourceX = 0;
		} else {
			left += this.headOffsets[this.frame + 2];
			BoardView.setClipBounds(g, left, top, width, height);
			sourceX = width;
		}
		
		g.drawImage(shimmyHeadsImage, left - sourceX, top, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draws nothing when computeSideSpace found no room. When the room is narrower than the water
	 * frame, the stream and foam are clipped to it as well.
	 */
	private void paintWater(Graphics g, int x, int y) {
		if(this.sideSpace == -1) {
			return;
		}
		
		this.inWater = true;
		int height = this.currentHeight();
		int width = this.currentWidth();
		int left = x;
		int top = y - height;
		int clipLeft = 0;
		if(this.facingLeft) {
			left -= width;
		}
		
		// When the side space is narrower than the sprite, everything is clipped to it
		boolean clipped;
		if(this.sideSpace < width) {
			clipped = true;
			if(this.facingLeft) {
				clipLeft = left + (width - this.sideSpace);
				BoardView.setClipBounds(g, clipLeft, top, this.sideSpace, height);
			} else {
				clipLeft = left;
				BoardView.setClipBounds(g, clipLeft, top, this.sideSpace, height);
			}
		} else {
			BoardView.setClipBounds(g, left, top, width, height);
			clipped = false;
		}
		
		g.drawImage(this.currentImage(), left - this.imageOffsetX(), top, Graphics.TOP | Graphics.LEFT);
		// Each falling row is a 16-pixel column of the falling-water sheet, 29 pixels below the
		// last, chosen by frame. Rows beyond spurtProgress are not drawn.
		if(this.spurtCount != 0) {
			if(this.frame == 2 || this.frame == 3) {
				int streamX = BoardView.getBoundLeft() + Game.toPixel(this.facingLeft ? this.scanLeftX : this.scanRightX);
				int streamTop = y;
				for(int i = 0; i < this.spurtCount; ++i) {
					int sourceX = this.frame == 2 ? 0 : 16;
					if(clipped) {
						if(!this.facingLeft) {
							BoardView.setClipBounds(g, clipLeft + (streamX - clipLeft), streamTop, this.sideSpace - (streamX - clipLeft), this.spurtProgress);
						} else {
							BoardView.setClipBounds(g, clipLeft, streamTop, 16 - (clipLeft - streamX), this.spurtProgress);
						}
					} else {
						BoardView.setClipBounds(g, streamX, streamTop, 16, this.spurtProgress);
					}
					
					int rowY;
					if((rowY = streamTop + i * 29) > streamTop + this.spurtProgress) {
						break;
					}
					
					g.drawImage(fallingWaterImage, streamX - sourceX, rowY, Graphics.TOP | Graphics.LEFT);
				}
				
				int foamHeight = foamImage.getHeight();
				// A finished stream splashes at its bottom, centred on scanTargetX. A growing one
				// shows the leading-edge piece at its current end.
				if(this.spurtDone) {
					int foamTop = streamTop + this.spurtLength - foamHeight;
					if(this.frame == 2) {
						int foamWidth = this.foamOffsets[1] - this.foamOffsets[0];
						int foamX = BoardView.getBoundLeft() + Game.toPixel(this.scanTargetX) - (foamWidth >> 1);
						if(clipped) {
							if(!this.facingLeft) {
								BoardView.setClipBounds(g, clipLeft + (foamX - clipLeft), foamTop, this.sideSpace - (foamX - clipLeft), foamHeight);
							} else {
								BoardView.setClipBounds(g, clipLeft, foamTop, foamWidth - (clipLeft - foamX), foamHeight);
							}
						} else {
							BoardView.setClipBounds(g, foamX, foamTop, foamWidth, foamHeight);
						}
						
						g.drawImage(foamImage, foamX, foamTop, Graphics.TOP | Graphics.LEFT);
					} else if(this.frame == 3) {
						int foamWidth = this.foamOffsets[2] - this.foamOffsets[1];
						int foamX = BoardView.getBoundLeft() + Game.toPixel(this.scanTargetX) - (foamWidth >> 1);
						if(clipped) {
							if(!this.facingLeft) {
								BoardView.setClipBounds(g, clipLeft + (foamX - clipLeft), foamTop, this.sideSpace - (foamX - clipLeft), foamHeight);
							} else {
								BoardView.setClipBounds(g, clipLeft, foamTop, foamWidth - (clipLeft - foamX), foamHeight);
							}
						} else {
							BoardView.setClipBounds(g, foamX, foamTop, foamWidth, foamHeight);
						}
						
						g.drawImage(foamImage, foamX - this.foamOffsets[1], foamTop, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					int foamWidth = foamImage.getWidth() - this.foamOffsets[2];
					int edgeHeight = foamImage.getHeight();
					int foamTop = streamTop + this.spurtProgress;
					int foamX = BoardView.getBoundLeft() + Game.toPixel(this.facingLeft ? this.scanLeftX : this.scanRightX);
					if(clipped) {
						if(!this.facingLeft) {
							BoardView.setClipBounds(g, clipLeft + (foamX - clipLeft), foamTop, this.sideSpace - (foamX - clipLeft), edgeHeight);
						} else {
							BoardView.setClipBounds(g, clipLeft, foamTop, foamWidth - (clipLeft - foamX), edgeHeight);
						}
					} else {
						BoardView.setClipBounds(g, foamX, foamTop, foamWidth, edgeHeight);
					}
					
					g.drawImage(foamImage, foamX - this.foamOffsets[2], foamTop, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// Without a falling stream, the splash sits at hand level at scanTargetX.
			int foamHeight = foamImage.getHeight();
			int foamTop = y - foamHeight;
			if(this.frame == 2) {
				int foamWidth = this.foamOffsets[1] - this.foamOffsets[0];
				int foamX = BoardView.getBoundLeft() + Game.toPixel(this.scanTargetX) - (foamWidth >> 1);
				if(clipped) {
					if(!this.facingLeft) {
						BoardView.setClipBounds(g, clipLeft + (foamX - clipLeft), foamTop, this.sideSpace - (foamX - clipLeft), foamHeight);
					} else {
						BoardView.setClipBounds(g, clipLeft, foamTop, foamWidth - (clipLeft - foamX), foamHeight);
					}
				} else {
					BoardView.setClipBounds(g, foamX, foamTop, foamWidth, foamHeight);
				}
				
				g.drawImage(foamImage, foamX, foamTop, Graphics.TOP | Graphics.LEFT);
			} else if(this.frame == 3) {
				int foamWidth = this.foamOffsets[2] - this.foamOffsets[1];
				int foamX = BoardView.getBoundLeft() + Game.toPixel(this.scanTargetX) - (foamWidth >> 1);
				if(clipped) {
					if(!this.facingLeft) {
						BoardView.setClipBounds(g, clipLeft + (foamX - clipLeft), foamTop, this.sideSpace - (foamX - clipLeft), foamHeight);
					} else {
						BoardView.setClipBounds(g, clipLeft, foamTop, foamWidth - (clipLeft - foamX), foamHeight);
					}
				} else {
					BoardView.setClipBounds(g, foamX, foamTop, foamWidth, foamHeight);
				}
				
				g.drawImage(foamImage, foamX - this.foamOffsets[1], foamTop, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		this.inWater = false;
	}
	
	/**
	 * Draws only for death values 5 and 6, left and right halves centred on posX with the bottom
	 * at ghostY. When the ghost reaches the top of the screen, the clip is cut at 0.
	 */
	public final void paintGhost(Graphics g, int offsetX, int offsetY) {
		int top;
		switch(this.ghostFrames[this.frame]) {
			case 5: {
				int centerX = Game.toPixel(this.posX) + offsetX;
				int bottom = this.ghostY + offsetY;
				int width = ghostImage.getWidth() >> 1;
				int height = ghostImage.getHeight();
				int left = centerX - (width >> 1);
				if((top = bottom - height) < 0) {
					g.setClip(left, 0, width, height + top);
				} else {
					g.setClip(left, top, width, height);
				}
				
				g.drawImage(ghostImage, left, top, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 6: {
				int centerX = Game.toPixel(this.posX) + offsetX;
				int bottom = this.ghostY + offsetY;
				int width = ghostImage.getWidth() >> 1;
				int height = ghostImage.getHeight();
				int left = centerX - (width >> 1);
				if((top = bottom - height) < 0) {
					g.setClip(left, 0, width, height + top);
				} else {
					g.setClip(left, top, width, height);
				}
				
				g.drawImage(ghostImage, left - width, top, Graphics.TOP | Graphics.LEFT);
				break;
			}
			default:
				break;
		}
		
		Game.board.needsRedraw = true;
	}
	
	private boolean isOnMovingPlatform() {
		return this.onMovingPlatform;
	}
	
	/**
	 * True when the center is strictly more than halfWidth from both cell edges; with halfWidth 5,
	 * offsets 6 to 23 of 29 qualify.
	 */
	private boolean isCenteredX() {
		int offsetInTile = Game.toPixel(this.posX) % 29;
		return offsetInTile > this.halfWidth && offsetInTile < 29 - this.halfWidth;
	}
	
	/**
	 * Counts pairs of rows from the bottom, starting at 1: with 12 rows and the feet in row 7, (12
	 * - 1 - 7) >> 1 is 2, giving 3.
	 */
	public final byte getRowIndex() {
		return (byte) ((Game.level.rows - 1 - Game.toPixel(this.posY) / 29 >> 1) + 1);
	}
	
	/**
	 * Fixes the spray geometry used by scanStream and paintWater. scanRightX is 18 px past the
	 * body's edge, scanLeftX 32 px, and scanTargetX 8 px beyond scanRightX, each one px further
	 * when facing left. inWater is cleared so widths come from the recoil sheet.
	 */
	private void prepareSpray() {
		this.inWater = false;
		this.scanY = this.posY;
		this.scanLeftX = this.posX;
		this.scanRightX = this.posX;
		if(this.facingLeft) {
			this.scanLeftX -= Game.toFixed(32 + (this.currentWidth() >> 1) + 1);
			this.scanRightX -= Game.toFixed(18 + (this.currentWidth() >> 1) + 1);
			this.scanTargetX = this.scanRightX - Game.toFixed(8);
		} else {
			this.scanLeftX += Game.toFixed(32 + (this.currentWidth() >> 1));
			this.scanRightX += Game.toFixed(18 + (this.currentWidth() >> 1));
			this.scanTargetX = this.scanRightX + Game.toFixed(8);
		}
	}
	
	public final int getHealth() {
		return this.health;
	}
	
	public final boolean hasPipeAndWheel() {
		return this.hasPipe && this.hasWheel;
	}
	
	/**
	 * Kind 1 adds three markers, with a different message for the first batch. Kind 2 starts a
	 * 300-update shield that uses the stun flag to skip hazards. Kind 3 gives three ice charges.
	 */
	private void applyItem(byte kind) {
		switch(kind) {
			case 1:
				this.hasSpare = true;
				if(this.spareCount == 0) {
					this.spareCount = 3;
					Game.board.showMessage(this.spareCount + " " + Mid.game.itemPlural + " " + Mid.game.itemCollected);
					return;
				}
				this.spareCount += 3;
				Game.board.showMessage("+3 " + Mid.game.itemPlural);
				return;
			case 2:
				this.shielded = true;
				this.shieldTimer = 300;
				this.stunned = true;
				this.blinkOff = false;
				this.advanceShieldFrame(true);
				return;
			case 3:
				this.iceActive = true;
				this.iceCount = 3;
				this.iceFrame = 0;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Types 7 and 8 share the collected message and partCount. Type 6 and unknown types do nothing
	 * here.
	 */
	private void applyTrigger(byte kind) {
		switch(kind) {
			// Types 0 to 2 all count as a rescue for the level.
			case 0:
			case 1:
			case 2:
				Game.level.countRescue();
				Game.board.showMessage(Mid.game.msgSaved);
				Mid.game.savedCount++;
				return;
			case 3:
				this.applyItem((byte)1);
				return;
			case 4:
				Game.board.showMessage(Mid.game.msgShield);
				this.applyItem((byte)2);
				return;
			case 5:
				Game.board.showMessage(Mid.game.msgIce);
				this.applyItem((byte)3);
				return;
			case 7:
				this.hasPipe = true;
				break;
			case 8:
				this.hasWheel = true;
				break;
			default:
				return;
		}
		
		Game.board.showMessage(Mid.game.msgCollected);
		Game.board.needsRedraw = true;
		Game.level.partCount++;
	}
	
	/**
	 * Cycles the shield frame 0 to 3, or restarts it at 0, and restarts its timer.
	 */
	private void advanceShieldFrame(boolean reset) {
		if(!reset) {
			++this.shieldFrame;
			if(this.shieldFrame >= 4) {
				this.shieldFrame = 0;
			}
		} else {
			this.shieldFrame = 0;
		}
		
		this.shieldFrameTick = this.tick;
	}
	
	/**
	 * The shield is positioned from the board's bound and scroll, not from paint's offsets. For
	 * swinging or shimmying it is sized by writing state directly, which leaves prevState alone.
	 */
	private void paintShield(Graphics g, boolean behind) {
		if(this.shieldTimer <= 75 && this.tick % 2 == 0) {
			return;
		}
		
		int frameWidth = invBehindImage.getWidth() / 4;
		int height = invBehindImage.getHeight();
		int top;
		int left;
		// Measured with the walking sprite while swinging or shimmying
		if(this.state == 6) {
			this.state = 1;
			top = Game.toPixel(this.posY) + Game.board.getScrollY() - this.currentHeight();
			left = Game.toPixel(this.posX) + BoardView.getBoundLeft() - (this.currentWidth() >> 1);
			this.state = 6;
		} else if(this.state == 9) {
			this.state = 1;
			top = Game.toPixel(this.posY) + Game.board.getScrollY() - this.currentHeight();
			left = Game.toPixel(this.posX) + BoardView.getBoundLeft() - (this.currentWidth() >> 1);
			this.state = 9;
		} else {
			left = Game.toPixel(this.posX) + BoardView.getBoundLeft() - (this.currentWidth() >> 1);
			top = Game.toPixel(this.posY) + Game.board.getScrollY() - this.currentHeight();
		}
		
		BoardView.setClipBounds(g, left, top, frameWidth, height);
		g.drawImage(behind ? invBehindImage : invFrontImage, left - this.shieldFrame * frameWidth, top, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Centred on posX with the bottom at the feet, showing the frame for the charges spent.
	 */
	private void paintIce(Graphics g, boolean behind) {
		int frameWidth = iceBehindImage.getWidth() / 3;
		int height = iceBehindImage.getHeight();
		int left = Game.toPixel(this.posX) + BoardView.getBoundLeft() - (frameWidth >> 1);
		int top = Game.toPixel(this.posY) + Game.board.getScrollY() - height;
		BoardView.setClipBounds(g, left, top, frameWidth, height);
		Image image;
		if(behind) {
			image = iceBehindImage;
		} else {
			image = iceFrontImage;
		}
		
		g.drawImage(image, left - this.iceFrame * frameWidth, top, Graphics.TOP | Graphics.LEFT);
	}
	
	private boolean isWalking() {
		return this.walking;
	}
	
	/**
	 * Repeating the current state leaves prevState unchanged.
	 */
	private void setState(byte newState) {
		if(this.state == newState) {
			return;
		}
		
		this.prevState = this.state;
		this.state = newState;
	}
	
	/**
	 * A hidden platform two cells tall goes through two chops: untouched 21 above 22, then 23
	 * above 24, then 26 above 25. The second chop counts. Facing left it acts on the avatar's own
	 * cell, facing right on the next cell.
	 */
	private void chopWall() {
		if(this.facingLeft) {
			Platform platform;
			if((platform = Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY))) != null && platform.isHidden()) {
				if(platform.type == 22) {
					platform.type = 24;
					Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY) - 29).type = 23;
				} else if(platform.type == 24) {
					platform.type = 25;
					Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY) - 29).type = 26;
					Mid.game.chopCount++;
				} else if(platform.type == 21) {
					platform.type = 23;
					Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY) + 29).type = 24;
				} else if(platform.type == 23) {
					platform.type = 26;
					Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY) + 29).type = 25;
					Mid.game.chopCount++;
				}
				Mid.vibrate(200);
			}
		} else {
			Platform platform;
			if((platform = Game.level.getPlatformAt(Game.toPixel(this.posX) + 29, Game.toPixel(this.posY))) != null && platform.isHidden()) {
				if(platform.type == 22) {
					platform.type = 24;
					Game.level.getPlatformAt(Game.toPixel(this.posX) + 29, Game.toPixel(this.posY) - 29).type = 23;
				} else if(platform.type == 24) {
					platform.type = 25;
					Game.level.getPlatformAt(Game.toPixel(this.posX) + 29, Game.toPixel(this.posY) - 29).type = 26;
					Mid.game.chopCount++;
				} else if(platform.type == 21) {
					platform.type = 23;
					Game.level.getPlatformAt(Game.toPixel(this.posX) + 29, Game.toPixel(this.posY) + 29).type = 24;
				} else if(platform.type == 23) {
					platform.type = 26;
					Game.level.getPlatformAt(Game.toPixel(this.posX) + 29, Game.toPixel(this.posY) + 29).type = 25;
					Mid.game.chopCount++;
				}
				Mid.vibrate(200);
			}
		}
		Game.level.refreshTiles();
		Game.level.updateMarkers(Game.toPixel(this.posY) / 29);
	}
	
	/**
	 * Picks the same tile as chopWall, and only counts while the axe is carried.
	 */
	private boolean canChopWall() {
		if(!this.hasAxe) {
			return false;
		} else {
			int x;
			if(this.facingLeft) {
				x = Game.toPixel(this.posX);
			} else {
				x = Game.toPixel(this.posX) + 29;
			}
			
			Platform platform = Game.level.getPlatformAt(x, Game.toPixel(this.posY));
			return platform != null && platform.isHidden();
		}
	}
	
	/**
	 * Walks down from the hand row to the end of its six-row block. spurtCount is set before each
	 * check, so it holds the row that stopped the stream, or 5 - rowInScreen if nothing did.
	 */
	private void scanStream() {
		int rowInScreen = Game.toPixel(this.posY) / 29 % 6;
		for(int i = 0; i < 6 - rowInScreen; ++i) {
			this.spurtCount = i;
			int x = Game.toPixel(this.scanTargetX);
			if(x >= Game.level.cols * 29 || x < 0) {
				break;
			}
			
			int rowY = Game.toPixel(this.scanY) + i * 29;
			Platform platform = Game.level.getPlatformAt(x, rowY);
			if(platform != null) {
				// The stream stops at an x off the level, at a solid platform, at a type-18
				// platform when facing right, or, facing left, at an empty cell whose right
				// neighbour is hidden or bouncy.
				if(platform.isSolid() || platform.type == 18 && !this.facingLeft) {
					break;
				}
			} else if(this.facingLeft && x / 29 < 6) {
				Platform next = Game.level.getPlatformAt(x + 29, rowY);
				if(next != null && (next.isHidden() || next.isBouncy())) {
					break;
				}
			}
		}
		
		for(int i = 0; i < this.pendingBlocks.length; ++i) {
			this.pendingBlocks[i] = null;
		}
		
		for(int i = 0; i <= this.spurtCount; ++i) {
			int x = Game.toPixel(this.scanRightX);
			this.inWater = false;
			// Both columns are clamped to the measured side room in front of the body, so the
			// spray never hits past a wall.
			if(this.sideSpace != Integer.MAX_VALUE) {
				if(this.facingLeft) {
					if(x < Game.toPixel(this.posX) - (this.currentWidth() >> 1) - this.sideSpace) {
						x = Game.toPixel(this.posX) - (this.currentWidth() >> 1) - this.sideSpace;
					}
				} else if(x > Game.toPixel(this.posX) + (this.currentWidth() >> 1) + this.sideSpace - 1) {
					x = Game.toPixel(this.posX) + (this.currentWidth() >> 1) + this.sideSpace - 1;
				}
			}
			
			Block block;
			if((block = Game.level.getTileAt(x, Game.toPixel(this.scanY) + i * 29)) != null && !block.isBurntOut()) {
				this.pendingBlocks[i << 1] = block;
			}
		}
		
		for(int i = 0; i <= this.spurtCount; ++i) {
			int x = Game.toPixel(this.scanLeftX);
			this.inWater = false;
			if(this.sideSpace != Integer.MAX_VALUE) {
				if(this.facingLeft) {
					if(x < Game.toPixel(this.posX) - (this.currentWidth() >> 1) - this.sideSpace) {
						x = Game.toPixel(this.posX) - (this.currentWidth() >> 1) - this.sideSpace;
					}
				} else if(x > Game.toPixel(this.posX) + (this.currentWidth() >> 1) + this.sideSpace - 1) {
					x = Game.toPixel(this.posX) + (this.currentWidth() >> 1) + this.sideSpace - 1;
				}
			}
			
			Block block;
			if((block = Game.level.getTileAt(x, Game.toPixel(this.scanY) + i * 29)) != null) {
				// A left-column block equal to the right one on the same row stops this pass, so a
				// wide block is not stored twice.
				if(block == this.pendingBlocks[i << 1]) {
					break;
				}
				if(!block.isBurntOut()) {
					this.pendingBlocks[(i << 1) + 1] = block;
				}
			}
		}
		
		this.spurtLength = this.spurtCount * 29;
		this.spurtProgress = 0;
	}
	
	private void spendIceCharge() {
		--this.iceCount;
		++this.iceFrame;
		if(this.iceCount <= 0) {
			Game.board.showMessage(Mid.game.msgIceGone);
			this.iceActive = false;
		}
	}
	
	/**
	 * Finds the horizontal room in front of the body edge: -1 when blocked, a pixel count when a
	 * platform or the board edge limits it, and Integer.MAX_VALUE otherwise.
	 */
	private void computeSideSpace() {
		this.inWater = false;
		int x;
		if(this.facingLeft) {
			x = Game.toPixel(this.posX) - (this.currentWidth() >> 1);
		} else {
			x = Game.toPixel(this.posX) + (this.currentWidth() >> 1);
		}
		
		if(this.isSprayBlocked(x)) {
			this.sideSpace = -1;
			return;
		}
		
		Object[] blocking = this.findBlockingTile(x);
		if(((Boolean) blocking[0]).booleanValue()) {
			this.sideSpace = ((Integer) blocking[1]).intValue();
			return;
		}
		
		Object[] side = this.findSideTile(x);
		if(((Boolean) side[0]).booleanValue()) {
			this.sideSpace = ((Integer) side[1]).intValue();
			return;
		}
		
		this.sideSpace = Integer.MAX_VALUE;
	}
	
	/**
	 * True when the spray has no room at all. computeSideSpace then sets sideSpace to -1 and
	 * paintWater draws nothing.
	 */
	private boolean isSprayBlocked(int x) {
		// Facing left, the avatar's own hidden or bouncy cell blocks within 4 pixels of its left
		// side, as does any such cell it stands in when the edge is in another cell. Facing right,
		// any hidden or bouncy cell other than its own blocks.
		Platform current = Game.level.getPlatformAt(Game.toPixel(this.posX), Game.toPixel(this.posY));
		Platform target = Game.level.getPlatformAt(x, Game.toPixel(this.posY));
		if(this.facingLeft) {
			if(target != null) {
				if(current == target) {
					if(target.isHidden()) {
						if(x < target.posX + 4) {
							return true;
						}
					} else if(target.isBouncy() && x < target.posX + 4) {
						return true;
					}
				} else if(current.isHidden() || current.isBouncy()) {
					return true;
				}
			}
		} else if(target != null && (target.isHidden() || target.isBouncy()) && current != target) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns {Boolean found, Integer room} from a probe 18 pixels ahead. Facing right, room is
	 * the platform's x minus the edge, so x 80 against a platform at 87 gives 7.
	 */
	private Object[] findBlockingTile(int x) {
		Object[] result = new Object[2];
		result[0] = new Boolean(false);
		Platform target = Game.level.getPlatformAt(x, Game.toPixel(this.posY));
		if(this.facingLeft) {
			Platform near = Game.level.getPlatformAt(x - 18, Game.toPixel(this.posY));
			if(target != null) {
				if(target == near) {
					if(target.isHidden()) {
						if(x - 18 < target.posX + 4) {
							result[0] = new Boolean(true);
							result[1] = new Integer(x - (target.posX + 4));
							return result;
						}
					} else if(target.isBouncy() && x - 18 < target.posX + 4) {
						result[0] = new Boolean(true);
						result[1] = new Integer(x - (target.posX + 4));
						return result;
					}
				} else {
					if(near != null) {
						if(near.isHidden()) {
							if(x - 18 < near.posX + 4) {
								result[0] = new Boolean(true);
								result[1] = new Integer(x - (near.posX + 4));
								return result;
							}
						} else if(near.isBouncy() && x - 18 < near.posX + 4) {
							result[0] = new Boolean(true);
							result[1] = new Integer(x - (near.posX + 4));
							return result;
						}
					}
					
					if(target.isHidden()) {
						result[0] = new Boolean(true);
						result[1] = new Integer(x - (target.posX + 4));
						return result;
					}
					if(target.isBouncy()) {
						result[0] = new Boolean(true);
						result[1] = new Integer(x - (target.posX + 4));
						return result;
					}
				}
			}
		} else {
			Platform near;
			if((near = Game.level.getPlatformAt(x + 18, Game.toPixel(this.posY))) != null && near != target && (near.isHidden() || near.isBouncy())) {
				result[0] = new Boolean(true);
				result[1] = new Integer(near.posX - x);
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * First the board edges: facing right at x 150, 150 + 32 exceeds 174, giving room 24. Then
	 * hidden or bouncy platforms found by probes 18 and 32 pixels ahead, measured to 4 pixels past
	 * the platform's x when facing left.
	 */
	private Object[] findSideTile(int x) {
		Object[] result = new Object[2];
		result[0] = new Boolean(false);
		if(this.facingLeft) {
			if(x - 32 < 0) {
				result[0] = new Boolean(true);
				result[1] = new Integer(x);
				return result;
			}
		} else if(x + 32 > 174) {
			result[0] = new Boolean(true);
			result[1] = new Integer(174 - x);
			return result;
		}
		
		if(this.facingLeft) {
			Platform near = Game.level.getPlatformAt(x - 18, Game.toPixel(this.posY));
			Platform far = Game.level.getPlatformAt(x - 32, Game.toPixel(this.posY));
			if(near != null && far != null) {
				if(near != far && (near.isHidden() || near.isBouncy())) {
					result[0] = new Boolean(true);
					if(near.isBouncy()) {
						result[1] = new Integer(x - (near.posX + 4));
					} else {
						result[1] = new Integer(x - (near.posX + 4));
					}
					return result;
				}
				
				if(near == far && (near.isHidden() || near.isBouncy())) {
					if(near.isHidden()) {
						if(x - 32 < near.posX + 4) {
							result[0] = new Boolean(true);
							result[1] = new Integer(x - (near.posX + 4));
							return result;
						}
					} else if(x - 32 < near.posX + 4) {
						result[0] = new Boolean(true);
						result[1] = new Integer(x - (near.posX + 4));
						return result;
					}
				}
			} else if(far == null && near != null) {
				if(near.isHidden()) {
					result[0] = new Boolean(true);
					result[1] = new Integer(x - (near.posX + 4));
					return result;
				}
				if(near.isBouncy()) {
					result[0] = new Boolean(true);
					result[1] = new Integer(x - (near.posX + 4));
					return result;
				}
			}
		} else {
			Platform near = Game.level.getPlatformAt(x + 18, Game.toPixel(this.posY));
			Platform far;
			if((far = Game.level.getPlatformAt(x + 32, Game.toPixel(this.posY))) != null && (far.isHidden() || far.isBouncy()) && far != near) {
				result[0] = new Boolean(true);
				result[1] = new Integer(far.posX - x);
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * Drops only the held direction, unlike resetState, which also clears the last-input time.
	 */
	public final void clearState() {
		this.moveIntent = 2;
	}
	
	/**
	 * Recentres x in its column: pixel 70 is in column 2, giving 2*29 + 14 = 72.
	 */
	private void snapToTileCenter() {
		this.posX = Game.toFixed(Game.toPixel(this.posX) / 29 * 29 + 14);
	}
}
