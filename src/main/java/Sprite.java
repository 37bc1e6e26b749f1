/*
 * Draws one sprite from an ImageBank at its x/y position, in one of two modes. A fixed sprite
 * shows a single frame, chosen by drawIndex, and measures its bounds once in the constructor. An
 * animated sprite steps anim/frame/tick forward in advanceFrame and paints through draw;
 * computeBounds refreshes its bounds. drawIfVisible applies the scroll offset and culls against
 * the buffer or screen rectangle. A fixed sprite is painted only while forced, which tryPlace and
 * lock set when it must be redrawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Either a fixed image (fixedImage 1, from drawIndex) or an animated one (fixedImage 0).
 */
public final class Sprite {
	private int fixedImage;
	private byte flags;
	
	/**
	 * Scratch rectangle shared by every sprite, so drawIfVisible can offset bounds without
	 * altering a sprite's own; being static, calls must not overlap.
	 */
	private static int[] tmpBox = new int[4];
	
	private int drawIndex;
	/**
	 * Indices 0 and 2 hold the x edges and 1 and 3 the y edges; setPos does not update them.
	 */
	public int[] bounds = new int[4];

	/**
	 * Only meaningful for fixed sprites: drawIfVisible paints one only while this is set.
	 */
	private boolean forced; 
	
	ImageBank sheet;
	int anim;
	int frame;
	
	private int tick;
	private boolean changed;
	
	int x;
	int y;
	private int attr;
	
	
	public final void setAnimated(int i) {
		this.fixedImage = 0;
	}
	
	public final int getFixedImage() {
		return this.fixedImage;
	}
	
	public final void addFlags(int n) {
		this.flags |= n;
	}
	
	public final int getFlags() {
		return this.flags & 0xFF;
	}
	
	/**
	 * Measures the frame at origin 0,0, then shifts it by the position; e.g. a box 0,0,16,16
	 * placed at 40,10 becomes 40,10,56,26.
	 */
	Sprite(ImageBank sheet, int posX, int posY, int drawIndex) {
		this.sheet = sheet;
		this.x = posX;
		this.y = posY;
		this.drawIndex = drawIndex;
		this.sheet.measureFrame(this.bounds, this.drawIndex, 0, 0, 0);
		
		bounds[0] += this.x;
		bounds[2] += this.x;
		bounds[1] += this.y;
		bounds[3] += this.y;
		this.fixedImage = 1;
	}
	
	public final void drawAt(Graphics graphics, int offX, int offY) {
		if (this.fixedImage != 0) {
			ImageBank.setGraphics(graphics);
			sheet.paintFrame(drawIndex, this.x-offX, this.y-offY, 0);
		} else {
			int posX = this.x;
			int posY = this.y;
			this.x -= offX;
			this.y -= offY;
			this.draw(graphics);
			this.x = posX;
			this.y = posY;
		}
	}
	
	/**
	 * Returns true only when an animated sprite was painted; a drawn fixed sprite still returns
	 * false.
	 */
	public final boolean drawIfVisible(Graphics gfx, int offX, int offY, boolean inBuffer) {
		if ( fixedImage == 0 || forced ) {
			System.arraycopy(bounds, 0, tmpBox, 0, 4);
			if ( fixedImage == 0 ) {
				// Flag bit 1 pins an animated sprite to the screen: with zero offsets it is both
				// tested and drawn unscrolled.
				if ( (getFlags()&1) != 0 ) {
					offY = 0;
					offX = 0;
				}
			}
			tmpBox[0] -= offX;
			tmpBox[2] -= offX;
			tmpBox[1] -= offY;
			tmpBox[3] -= offY;
			boolean okay ;
			if ( inBuffer ) {
				okay = BattleScreen.intersects(tmpBox, Limits.BUFFER_RECT);
			} else {
				okay = BattleScreen.intersects(tmpBox, Limits.SCREEN_RECT);
			}
			// Any edge beyond plus or minus 20000 counts as visible whatever the intersection test
			// said.
			if ( tmpBox[0] > 20000 || tmpBox[0] < -20000 || tmpBox[1] > 20000
			|| tmpBox[1] < -20000 || tmpBox[2] > 20000 || tmpBox[2] < -20000
			|| tmpBox[3] > 20000 || tmpBox[3] < -20000 ) {
				okay = true;
			}
			if ( okay ) {
				drawAt(gfx, offX, offY);
				if ( fixedImage == 0 ) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public final void copyBounds(int[] dst) {
		System.arraycopy(bounds, 0, dst, 0, 4);
	}
	
	public final int[] getBounds() {
		return bounds;
	}
	
	/**
	 * Always false for animated sprites. On overlap it passes lastBounds and this sprite's bounds
	 * to BattleScreen.mergeRect, copies its own bounds into newBounds, and forces its next paint.
	 */
	public final boolean tryPlace(int[] lastBounds, int[] newBounds) {
		if ( this.fixedImage == 0 ) {
			return false;
		}
		if ( BattleScreen.intersects(this.bounds, lastBounds) ) {
			BattleScreen.mergeRect(lastBounds, this.bounds);
			System.arraycopy(this.bounds, 0, newBounds, 0, 4);
			this.forced = true;
			return true;
		}
		return false;
	}
	
	public final void unlock() {
		if ( fixedImage == 0 ) {
			return;
		} else {
			forced = false;
		}
	}
	
	public final void lock() {
		if ( fixedImage == 0 ) {
			return;
		} else {
			forced = true;
		}
	}
	
	/**
	 * anim, frame and tick start at 0, so draw takes the drawAnimFrame branch; bounds stay zero
	 * until computeBounds runs.
	 */
	Sprite(ImageBank sheet, int posX, int posY) {
		super();
		this.x = posX;
		this.y = posY;
		this.sheet = sheet;
		fixedImage = 0;		
	}
	
	public final void setPos(int posX, int posY) {
		this.x = posX;
		this.y = posY;
	}
	
	public final void setPosFrom(int[] pos) {
		this.x = pos[0];
		this.y = pos[1];
	}
	
	public final void clearX(int i) {
		this.x = -1;
	}
	
	public final void setY(int y) {
		this.y = y;
	}
	
	public final void copyPos(int[] dst) {
		dst[0] = this.x;
		dst[1] = this.y;
	}
	
	public final int getX() {
		return this.x;
	}
	
	public final int getY() {
		return this.y;
	}
	
	public final void addAttr(int bits) {
		this.attr |= bits;
	}
	
	public final void removeAttr(int attr) {
		this.attr &= ~attr;
	}
	
	public final void resetAttr(int i) {
		this.attr = 1;
	}
	
	public final int getAttr() {
		return this.attr;
	}
	
	/**
	 * Asking for the animation already playing does nothing, so it keeps running; setAnimForce
	 * restarts it anyway.
	 */
	final void setAnim(int id) {
		if ( id >= 0 && id < sheet.animPieceCounts.length ) {
			if ( id != anim ) {
				this.anim = id;
				this.frame = 0;
				this.tick = 0;
				this.changed = true;
			}
		} else {
			System.out.println("ERROR0: Anim out of range ! No=" + id);
		}			
	}
	
	final void setAnimForce(int id) {
		if ( id >= 0 && id < sheet.animPieceCounts.length ) {
			this.anim = id;
			this.frame = 0;
			this.tick = 0;
			this.changed = true;
		} else {
			System.out.println("ERROR1: Anim out of range ! No=" + id);
		}
	}
	
	/**
	 * Jumps to the last tick of the last frame, so isAnimDone is true at once; e.g. 4 frames whose
	 * last lasts 3 ticks gives frame 3, tick 2.
	 */
	final void setAnimAndFrame(int id) {
		if ( id >= 0 && id < sheet.animPieceCounts.length ) {
			this.anim = id;
			this.frame = sheet.getFrameCount(this.anim)-1;
			if ( frame < 0 ) {
				frame = 0;
			}
			int dur = sheet.getFrameDuration(this.anim, this.frame);
			if ( dur != 0 ) {
				this.tick = dur-1;
			} else {
				this.tick = 0;
			}
			this.changed = true;
		} else {
			System.out.println("ERROR2: Anim out of range ! No=" + id);
		}
	}
	
	final int getAnim() {
		return this.anim;
	}
	
	/**
	 * Counts up to and including the first zero-duration frame, which holds forever; durations
	 * 2,3,0,5 give 5.
	 */
	final int totalDuration() {
		int res = 0;
		int frameCount = sheet.getFrameCount(this.anim);
		for ( int i = 0; i < frameCount; ++i ) {
			int dur = sheet.getFrameDuration(this.anim, i);
			res += dur;
			if ( dur == 0 ) {
				break;
			}
		}
		return res;
	}
	
	/**
	 * A zero-duration last frame counts as done as soon as it is reached.
	 */
	final boolean isAnimDone() {
		if ( this.frame != sheet.getFrameCount(this.anim)-1 ) {
			return false;
		}
		int dur = sheet.getFrameDuration(this.anim, this.frame);
		if ( dur != 0 ) {
			if ( this.tick != dur-1 ) {
				return false;
			}
		}
		return true;
	}
	
	public final void draw(Graphics gfx) {
		int id;
		int x;
		int y;
		int flags;
		
		if ( sheet == null ) return;
		// Attribute bit 0x8000 hides the sprite; the attribute word is also passed as the drawing
		// flags.
		if ( (this.attr&0x8000) != 0 ) return;
		id = this.anim;
		x = this.x;
		y = this.y;
		flags = this.attr;
		if ( tick >= 0 ) { 
			ImageBank.setGraphics(gfx);
			sheet.drawAnimFrame(id, frame, x, y, flags);
		} else if ( id >= 0 ) {
			ImageBank.setGraphics(gfx);						
			sheet.drawPiece(id, x, y, flags, 0, 0);
		} else if ( frame >= 0 ) {
			ImageBank.setGraphics(gfx);
			sheet.paintFrame(frame, x, y, flags);
		}
	}
	
	/**
	 * Returns true whenever a tick was counted or an animation was set since the last call.
	 * Attribute bit 0x4000 freezes it. With duration 3, ticks 1 and 2 return true, and the third
	 * resets tick and moves on a frame, wrapping to 0 after the last.
	 */
	final boolean advanceFrame() {
		boolean ret = this.changed;
		this.changed = false;
		
		int dur;
		
		if ( sheet == null ) {
			return ret;
		}
		
		if ( (this.attr&0x4000) == 0x0 ) {
			if ( tick >= 0 ) {
				dur = sheet.getFrameDuration(this.anim, this.frame);
				if ( dur == 0 ) {
					return ret;
				}				
				++tick;				
				if ( dur > tick ) {
					return true;
				}
				tick = 0;
				++frame;
				if ( frame >= sheet.getFrameCount(anim) ) {
					frame = 0;
				}
				return true;
			}
		}
		
		return ret;
	}
	
	final int getFrame() {
		return this.frame;
	}
	
	final int[] computeBounds() {
		if ( this.sheet != null ) {
			// A hidden sprite gets an empty box; otherwise the branches mirror draw so the bounds
			// match what is painted.
			if ( (this.attr&0x8000) != 0 ) {
				BattleScreen.fill(this.bounds, 0, 4, 0);
			} else {
				int attr = this.attr;
				int x = this.x;
				int y = this.y;			
				if (tick >= 0) { 
					sheet.measurePlacedFrame(bounds, anim, frame, x, y, attr);
				} else if ( anim >= 0 ) {
					sheet.measureDrawnFrame(bounds, anim, x, y, attr);
				} else if ( frame >= 0 ) {
					sheet.measureFrame(bounds, frame, x, y, attr);
				}
			}
		}
		return this.bounds;
	}
	
}
