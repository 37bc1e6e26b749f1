import javax.microedition.lcdui.Graphics;

/**
 * Shows a number as a row of digit frames from font, following a sprite; the text constructors
 * instead show a label that either waves character by character or follows a listener's hit box.
 * tick returns true once the display is finished.
 */
public final class DigitDisplay extends TurnState implements Controllable
{
	
	private boolean mirrored;
	
	static ImageBank sprites;
	
	Sprite frame;
	
	Sprite painter;
	
	private int value;
	
	private int fontSet;
	
	private int[] bounds;
	
	private int[] origin;
	
	private int align;
	
	private Settings layout;
	
	static boolean blocked = false;
	
	static ImageBank font;
	
	/**
	 * The slot and size arguments are ignored here, so this form always uses font set 1.
	 */
	DigitDisplay(Sprite target, int slot, int amount, int size, int alignment)
	{
		init(target, amount, 1, false, alignment);
	}
	
	DigitDisplay(Sprite target, int slot, int amount, int size, boolean flip, int alignment)
	{
		init(target, amount, size, flip, alignment);
	}
	
	DigitDisplay(int textId, int centerX, int baseY)
	{
		layout = new Settings();
		layout.label = new char[20];
		layout.indexes = new int[20];
		layout.values = new int[20];
		bounds = new int[4];
		layout.offset = Game.font.copyPageChars(textId, layout.label, 0);
		layout.padding = 6;
		layout.length = centerX - layout.offset * layout.padding / 2;
		if(layout.length < 3)
		{
			layout.length = 3;
		}
		layout.depth = baseY - layout.spacing / 2;
		placeDigits();
	}
	
	DigitDisplay(int textId, Font2 listener)
	{
		layout = new Settings();
		layout.label = new char[16];
		layout.indexes = new int[16];
		layout.values = new int[16];
		bounds = new int[4];
		layout.offset = Game.font.copyPageChars(textId, layout.label, 0);
		layout.listener = listener;
		layout.index = 3;
		trackPointer();
	}
	
	/**
	 * Phases used here are 4 (animating), 5 (finishing) and 6 (idle). When the current battle
	 * state matches the tier or gamma checks, the animation is skipped and blocked is set. blocked
	 * is static, so every instance shares it.
	 */
	private void init(Sprite target, int amount, int size, boolean flip, int alignment)
	{
		mirrored = flip;
		align = alignment;
		boolean animate = true;
		int phase = BattleScreen.getPhase();
		int leaderLevel = BattleScreen.getLeaderLevel();
		
		if(1 == phase && leaderLevel == 0)
		{
			int battleId = BattleScreen.getCurrentBattle().getId();
			int tier;
			if((tier = Game.skills.getTier(battleId)) == 3)
			{
				animate = false;
				blocked = true;
			}
		}
		else if(3 == phase && leaderLevel == 0)
		{
			int statusId = BattleScreen.getStatus().getId();
			int tier;
			if((tier = Game.items.getTier(statusId)) == 4)
			{
				animate = false;
				blocked = true;
			}
		}
		else if(leaderLevel == 1)
		{
			int group = BattleScreen.getEnemyGroup();
			BoardState party = BattleScreen.getEnemyParty();
			SkillEntry record = party.getCombatant(group).getActive();
			int gamma;
			if((gamma = record.getGamma()) == 3)
			{
				animate = false;
				blocked = true;
			}
		}
		
		if(animate)
		{
			try
			{
				// fontSet picks the digit range: above 1 adds 20 and above 0 adds 10. For example,
				// digit '7' with fontSet 2 uses frame 27.
				fontSet = size;
				value = amount;
				setPhase(4);
				frame = target;
				painter = new Sprite(sprites, 0, 0);
				bounds = new int[4];
				origin = new int[2];
				
				// Alignments 1 and 3 use painter animation 1, and every other alignment uses
				// animation 0.
				if(align != 1 && align != 3)
				{
					painter.setAnimForce(0);
				}
				else
				{
					painter.setAnimForce(1);
				}
				
				painter.computeBounds();
			}
			catch(Exception ignored)
			{
			}
		}
		else
		{
			try
			{
				fontSet = size;
				value = amount;
				frame = target;
				setPhase(6);
				bounds = new int[4];
				origin = new int[2];
			}
			catch(Exception ignored)
			{
			}
		}
	}
	
	public final void prepare()
	{
	}
	
	/** BoardState's names for tick and paint. */
	public final boolean isFinished()
	{
		return tick();
	}
	
	public final void draw(Graphics graphics)
	{
		paint(graphics);
	}
	
	/** Frames of the number's rise animation, which BoardState's HP bars keep pace with. */
	public final int getFrameCount()
	{
		return DigitDisplay.sprites.getFrameCount(painter != null ? painter.getAnim() : 0);
	}
	
	public final boolean tick()
	{
		// Text-mode instances never use the phases; their helper decides when they are done.
		if(layout != null)
		{
			if(layout.listener == null)
			{
				return placeDigits();
			}
			return trackPointer();
		}
		if(frame == null)
		{
			return true;
		}
		DigitDisplay self = this;
		// origin is refreshed from the frame's position on every tick, before the phase switch.
		int phase = this.getPhase();
		Sprite current;
		(current = this.frame).copyPos(this.origin);
		boolean result;
		switch(phase)
		{
		case 4:
			DigitDisplay display = self;
			display.frame.copyPos(display.origin);
			display.painter.copyBounds(display.bounds);
			String text = String.valueOf(display.value);
			int width = 0;
			// This uses the same 24-pixel lift above the frame that paint applies.
			int top = display.bounds[1] + display.origin[1] - 24;
			for(int pos = 0; pos < text.length(); ++pos)
			{
				char digit;
				if((digit = text.charAt(pos)) >= 48 && digit <= 57)
				{
					int frameIndex = digit - 48;
					if(display.fontSet > 1)
					{
						frameIndex += 20;
					}
					else if(display.fontSet > 0)
					{
						frameIndex += 10;
					}
					
					width += DigitDisplay.font.getFrameWidth(frameIndex);
				}
			}
			
			// Unmirrored, the redraw rectangle extends left by the total digit width; mirrored, it
			// extends right.
			if(!display.mirrored)
			{
				display.bounds[0] = display.origin[0] + width * -1;
			}
			else
			{
				display.bounds[0] = display.origin[0] + display.bounds[0];
				display.bounds[2] += width;
			}
			
			display.bounds[3] += top;
			// Orders the corners so that [0] <= [2] and [1] <= [3] before clamping.
			if(display.bounds[0] > display.bounds[2])
			{
				int swap = display.bounds[0];
				display.bounds[0] = display.bounds[2];
				display.bounds[2] = swap;
			}
			
			if(display.bounds[1] > display.bounds[3])
			{
				int swap = display.bounds[1];
				display.bounds[1] = display.bounds[3];
				display.bounds[3] = swap;
			}
			
			BattleScreen.clampRect(display.bounds);
			self.painter.advanceFrame();
			self.painter.computeBounds();
			// When the painter animation ends, this moves to phase 5. Case 4 then falls into
			// default, so this tick still returns false.
			if(self.painter.isAnimDone())
			{
				DigitDisplay.blocked = true;
				self.setPhase(5);
			}
		default:
			result = false;
			break;
		case 5:
			// With frame cleared, later ticks return true at the null check above.
			self.frame = null;
			self.setPhase(6);
			result = DigitDisplay.blocked;
			break;
		case 6:
			result = DigitDisplay.blocked;
		}
		
		boolean finished = result;
		return result;
	}
	
	// Each character hops up and back down in turn, giving a wave over the text.
	private boolean placeDigits()
	{
		// span is the number of ticks one character's hop lasts, and each character starts speed
		// ticks after the previous one. For example, spacing 12 and limit 4 give span 6; with
		// speed 2 and a 20-slot label, cycle is 2*19+6 = 44. The cycle uses the array capacity,
		// not the loaded text length.
		int span = (layout.spacing << 1) / layout.limit;
		int cycle = layout.speed * (layout.label.length - 1) + span;
		int step;
		if(layout.count > cycle)
		{
			step = layout.count % cycle;
		}
		else
		{
			step = layout.count;
		}
		
		for(int i = 0; i < layout.offset; ++i)
		{
			int y = layout.depth;
			int local = step - i * layout.speed;
			if(layout.count > cycle)
			{
				return true;
			}
			
			// In the first half of the hop the character rises limit pixels per tick up to
			// spacing, and in the second half it falls back.
			if(local >= 0 && local < span)
			{
				if(local * layout.limit <= layout.spacing)
				{
					y = layout.depth - local * layout.limit;
				}
				else
				{
					y = layout.depth - layout.spacing + (local - (span >>> 1)) * layout.limit;
				}
			}
			
			layout.values[i] = y;
			// The x position of character i is the left edge plus the advance of the i characters
			// before it.
			layout.indexes[i] = layout.length + TextPager.measureWidth(layout.label, 0, i);
			bounds[0] = layout.indexes[i];
			bounds[1] = layout.values[i];
			bounds[2] = layout.indexes[i] + TextPager.measureWidth(layout.label, i, 1);
			bounds[3] = layout.values[i] + layout.spacing;
			BattleScreen.clampRect(bounds);
		}
		
		++layout.count;
		return false;
	}
	
	private boolean trackPointer()
	{
		if(layout.listener.isAnimationDone())
		{
			return true;
		}
		int[] hitBox;
		// With no hit box the label is hidden, but tracking continues.
		if((hitBox = layout.listener.getHitBox()) == null)
		{
			layout.enabled = false;
			return false;
		}
		layout.enabled = true;
		layout.length = hitBox[0];
		// Each character is counted as 8 pixels, so the label is kept inside 0..176. For example,
		// 10 characters and hit box x 20 give a centre of 40.
		int left = layout.length - (layout.offset << 3) / 2;
		int right = layout.length + (layout.offset << 3) / 2;
		if(left < 0)
		{
			layout.length = (layout.offset << 3) / 2;
		}
		else if(right > 176)
		{
			layout.length = 176 - (layout.offset << 3) / 2;
		}
		
		layout.depth = hitBox[1];
		return false;
	}
	
	public final void release()
	{
		painter = null;
		frame = null;
		bounds = null;
		origin = null;
		if(layout != null)
		{
			layout.label = null;
			layout = null;
		}
		
		// References are dropped first so the collection request can reclaim them.
		System.gc();
	}
	
	public final void paint(Graphics graphics)
	{
		if(layout != null)
		{
			DigitDisplay self = this;
			if(layout.enabled)
			{
				if(self.layout.listener != null)
				{
					// Each pass draws the text twice: first in colour 0, shifted by 1,1, as a
					// shadow, then in layout.color.
					Game.font.drawChars(self.layout.label, 0, self.layout.offset, self.layout.length + 1, self.layout.depth + 1, 0, self.layout.index);
					Game.font.drawChars(self.layout.label, 0, self.layout.offset, self.layout.length, self.layout.depth, self.layout.color, self.layout.index);
				}
				else
				{
					for(int i = 0; i < self.layout.offset; ++i)
					{
						Game.font.drawChars(self.layout.label, i, 1, self.layout.indexes[i] + 1, self.layout.values[i] + 1, 0, self.layout.index);
						Game.font.drawChars(self.layout.label, i, 1, self.layout.indexes[i], self.layout.values[i], self.layout.color, self.layout.index);
					}
				}
			}
			
			return;
		}
		if(frame == null)
		{
			return;
		}
		
		int phase;
		switch(phase = getPhase())
		{
		case 4:
			Sprite current;
			(current = frame).copyPos(origin);
			painter.copyBounds(bounds);
			String text = String.valueOf(this.value);
			DigitDisplay self = this;
			int right;
			// This first pass measures where the number's right edge would fall. The shift below
			// changes origin only for this frame, because origin is copied from the frame again
			// each paint.
			if(!mirrored)
			{
				right = self.bounds[0] + self.origin[0];
			}
			else
			{
				right = -1 * self.bounds[0] + self.origin[0] - 20;
			}
			
			char[] digits;
			
			for(int pos = 0, count = (digits = String.valueOf(self.value).toCharArray()).length; pos < count; ++pos)
			{
				char digit;
				int frameIndex;
				if((digit = digits[pos]) >= 48 && digit <= 57)
				{
					frameIndex = digit - 48;
					if(self.fontSet > 1)
					{
						frameIndex += 20;
					}
					else if(self.fontSet > 0)
					{
						frameIndex += 10;
					}
					
					right += DigitDisplay.font.getFrameWidth(frameIndex);
				}
			}
			
			// Shift left when the number would run past the right screen edge.
			int overflow;
			if((overflow = 176 - right) < 0)
			{
				self.origin[0] += overflow;
			}
			
			int drawX;
			int drawY;
			if(!mirrored)
			{
				drawX = bounds[0] + origin[0];
				drawY = bounds[1] + origin[1] - 24;
			}
			else
			{
				// When mirrored, the number is drawn from origin minus bounds[0], a further 20
				// pixels left.
				drawX = -1 * bounds[0] + origin[0] - 20;
				drawY = bounds[1] + origin[1] - 24;
			}
			
			for(int pos = 0; pos < text.length(); ++pos)
			{
				char digit;
				if((digit = text.charAt(pos)) >= 48 && digit <= 57)
				{
					int piece = digit - 48;
					if(fontSet > 1)
					{
						piece += 20;
					}
					else if(fontSet > 0)
					{
						piece += 10;
					}
					
					DigitDisplay.font.drawPiece(piece, drawX, drawY, 0, 0, align);
					drawX += DigitDisplay.font.getFrameWidth(piece);
				}
			}
			
			break;
		default:
			break;
		}
		
	}
	
}
