import javax.microedition.lcdui.Graphics;

/**
 * Shows a number as a row of digit frames from font, following a sprite; the text constructors
 * instead show a label that either waves character by character or follows an effect's hit box.
 * tick returns true once the display is finished.
 */
public final class DigitDisplay extends TurnState implements Controllable
{
	
	private boolean mirrored;
	
	Sprite target;
	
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
		layout.charX = new int[20];
		layout.charY = new int[20];
		bounds = new int[4];
		layout.charCount = Game.font.copyPageChars(textId, layout.label, 0);
		layout.charWidth = 6;
		layout.x = centerX - layout.charCount * layout.charWidth / 2;
		if(layout.x < 3)
		{
			layout.x = 3;
		}
		layout.y = baseY - layout.charHeight / 2;
		waveText();
	}
	
	DigitDisplay(int textId, Font2 effect)
	{
		layout = new Settings();
		layout.label = new char[16];
		layout.charX = new int[16];
		layout.charY = new int[16];
		bounds = new int[4];
		layout.charCount = Game.font.copyPageChars(textId, layout.label, 0);
		layout.effect = effect;
		layout.anchor = 3;
		followEffect();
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
		int action = BattleScreen.getCommandType();
		int side = BattleScreen.getActingSide();
		
		if(1 == action && side == 0)
		{
			int skillId = BattleScreen.getSelectedSkill().getId();
			if(Game.skills.getCategory(skillId) == 3)
			{
				animate = false;
				blocked = true;
			}
		}
		else if(3 == action && side == 0)
		{
			int itemId = BattleScreen.getSelectedItem().getId();
			if(Game.items.getCategory(itemId) == 4)
			{
				animate = false;
				blocked = true;
			}
		}
		else if(side == 1)
		{
			int actor = BattleScreen.getEnemyActor();
			BoardState party = BattleScreen.getEnemyParty();
			SkillEntry record = party.getCombatant(actor).getAction();
			if(record.getTargetType() == 3)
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
				this.target = target;
				painter = new Sprite(font, 0, 0);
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
				this.target = target;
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
	
	/** Frames of the number's rise animation, which BoardState's HP bars keep pace with. */
	public final int getFrameCount()
	{
		return DigitDisplay.font.getFrameCount(painter != null ? painter.getAnim() : 0);
	}
	
	public final boolean tick()
	{
		// Text-mode instances never use the phases; their helper decides when they are done.
		if(layout != null)
		{
			if(layout.effect == null)
			{
				return waveText();
			}
			return followEffect();
		}
		if(target == null)
		{
			return true;
		}
		// origin is refreshed from the target's position on every tick, before the phase switch.
		int phase = this.getPhase();
		this.target.copyPos(this.origin);
		boolean result;
		switch(phase)
		{
		case 4:
			this.target.copyPos(this.origin);
			this.painter.copyBounds(this.bounds);
			String text = String.valueOf(this.value);
			int width = 0;
			// This uses the same 24-pixel lift above the target that draw applies.
			int top = this.bounds[1] + this.origin[1] - 24;
			for(int pos = 0; pos < text.length(); ++pos)
			{
				char digit;
				if((digit = text.charAt(pos)) >= 48 && digit <= 57)
				{
					int frameIndex = digit - 48;
					if(this.fontSet > 1)
					{
						frameIndex += 20;
					}
					else if(this.fontSet > 0)
					{
						frameIndex += 10;
					}
					
					width += DigitDisplay.font.getFrameWidth(frameIndex);
				}
			}
			
			// Unmirrored, the redraw rectangle extends left by the total digit width; mirrored, it
			// extends right.
			if(!this.mirrored)
			{
				this.bounds[0] = this.origin[0] - width;
			}
			else
			{
				this.bounds[0] = this.origin[0] + this.bounds[0];
				this.bounds[2] += width;
			}
			
			this.bounds[3] += top;
			// Orders the corners so that [0] <= [2] and [1] <= [3] before marking the area.
			if(this.bounds[0] > this.bounds[2])
			{
				int swap = this.bounds[0];
				this.bounds[0] = this.bounds[2];
				this.bounds[2] = swap;
			}
			
			if(this.bounds[1] > this.bounds[3])
			{
				int swap = this.bounds[1];
				this.bounds[1] = this.bounds[3];
				this.bounds[3] = swap;
			}
			
			BattleScreen.markDirty(this.bounds);
			this.painter.advanceFrame();
			this.painter.computeBounds();
			// When the painter animation ends, this moves to phase 5. Case 4 then falls into
			// default, so this tick still returns false.
			if(this.painter.isAnimDone())
			{
				DigitDisplay.blocked = true;
				this.setPhase(5);
			}
		default:
			result = false;
			break;
		case 5:
			// With target cleared, later ticks return true at the null check above.
			this.target = null;
			this.setPhase(6);
			result = DigitDisplay.blocked;
			break;
		case 6:
			result = DigitDisplay.blocked;
		}
		
		return result;
	}
	
	// Each character hops up and back down in turn, giving a wave over the text.
	private boolean waveText()
	{
		// span is the number of ticks one character's hop lasts, and each character starts charDelay
		// ticks after the previous one. For example, charHeight 12 and hopStep 4 give span 6; with
		// charDelay 2 and a 20-slot label, cycle is 2*19+6 = 44. The cycle uses the array capacity,
		// not the loaded text length.
		int span = (layout.charHeight << 1) / layout.hopStep;
		int cycle = layout.charDelay * (layout.label.length - 1) + span;
		int step;
		if(layout.ticks > cycle)
		{
			step = layout.ticks % cycle;
		}
		else
		{
			step = layout.ticks;
		}
		
		for(int i = 0; i < layout.charCount; ++i)
		{
			int y = layout.y;
			int local = step - i * layout.charDelay;
			if(layout.ticks > cycle)
			{
				return true;
			}
			
			// In the first half of the hop the character rises hopStep pixels per tick up to
			// charHeight, and in the second half it falls back.
			if(local >= 0 && local < span)
			{
				if(local * layout.hopStep <= layout.charHeight)
				{
					y = layout.y - local * layout.hopStep;
				}
				else
				{
					y = layout.y - layout.charHeight + (local - (span >>> 1)) * layout.hopStep;
				}
			}
			
			layout.charY[i] = y;
			// The x position of character i is the left edge plus the advance of the i characters
			// before it.
			layout.charX[i] = layout.x + TextPager.measureWidth(layout.label, 0, i);
			bounds[0] = layout.charX[i];
			bounds[1] = layout.charY[i];
			bounds[2] = layout.charX[i] + TextPager.measureWidth(layout.label, i, 1);
			bounds[3] = layout.charY[i] + layout.charHeight;
			BattleScreen.markDirty(bounds);
		}
		
		++layout.ticks;
		return false;
	}
	
	private boolean followEffect()
	{
		if(layout.effect.isAnimDone())
		{
			return true;
		}
		int[] hitBox;
		// With no hit box the label is hidden, but tracking continues.
		if((hitBox = layout.effect.getHitBox()) == null)
		{
			layout.visible = false;
			return false;
		}
		layout.visible = true;
		layout.x = hitBox[0];
		// Each character is counted as 8 pixels, so the label is kept inside 0..176. For example,
		// 10 characters and hit box x 20 give a centre of 40.
		int left = layout.x - (layout.charCount << 3) / 2;
		int right = layout.x + (layout.charCount << 3) / 2;
		if(left < 0)
		{
			layout.x = (layout.charCount << 3) / 2;
		}
		else if(right > 176)
		{
			layout.x = 176 - (layout.charCount << 3) / 2;
		}
		
		layout.y = hitBox[1];
		return false;
	}
	
	public final void release()
	{
		painter = null;
		target = null;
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
	
	public final void draw(Graphics graphics)
	{
		if(layout != null)
		{
			if(layout.visible)
			{
				if(layout.effect != null)
				{
					// Each pass draws the text twice: first in colour 0, shifted by 1,1, as a
					// shadow, then in layout.color.
					Game.font.drawChars(layout.label, 0, layout.charCount, layout.x + 1, layout.y + 1, 0, layout.anchor);
					Game.font.drawChars(layout.label, 0, layout.charCount, layout.x, layout.y, layout.color, layout.anchor);
				}
				else
				{
					for(int i = 0; i < layout.charCount; ++i)
					{
						Game.font.drawChars(layout.label, i, 1, layout.charX[i] + 1, layout.charY[i] + 1, 0, layout.anchor);
						Game.font.drawChars(layout.label, i, 1, layout.charX[i], layout.charY[i], layout.color, layout.anchor);
					}
				}
			}
			
			return;
		}
		if(target == null)
		{
			return;
		}
		
		switch(getPhase())
		{
		case 4:
			target.copyPos(origin);
			painter.copyBounds(bounds);
			String text = String.valueOf(this.value);
			int right;
			// This first pass measures where the number's right edge would fall. The shift below
			// changes origin only for this frame, because origin is copied from the target again
			// each draw.
			if(!mirrored)
			{
				right = bounds[0] + origin[0];
			}
			else
			{
				right = -bounds[0] + origin[0] - 20;
			}
			
			char[] digits;
			
			for(int pos = 0, count = (digits = String.valueOf(value).toCharArray()).length; pos < count; ++pos)
			{
				char digit;
				int frameIndex;
				if((digit = digits[pos]) >= 48 && digit <= 57)
				{
					frameIndex = digit - 48;
					if(fontSet > 1)
					{
						frameIndex += 20;
					}
					else if(fontSet > 0)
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
				origin[0] += overflow;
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
				drawX = -bounds[0] + origin[0] - 20;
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
