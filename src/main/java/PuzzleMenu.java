/*
 * Builds a battle skill list in its constructor, and paint then draws it according to the current
 * phase. During slide phases the panel frame is drawn at scrollOffset, which scrollBy sets by
 * interpolating between an off-screen position and the resting position. The list phase draws up
 * to eight entries starting at getChoice() minus selected, so selected is the cursor's row within
 * that window while getChoice() is the absolute list position. canAfford and Game.skills decide
 * which entries get colour 3. drawBadges draws the selected skill's kind between two related
 * kinds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list of up to 100 skill ids, shown eight rows at a time in two columns. Phases 1/4 and 2/5
 * slide the panel, 3 shows a message and 7 shows the list.
 */
public final class PuzzleMenu extends TurnState implements Controllable
{
	
	/**
	 * Capacity 100, but the constructor fills at most 75 entries (ids 0-74), or exactly 5 in the
	 * tutorial.
	 */
	int[] items = new int[100];
	
	int itemTotal;
	
	int animStep;
	
	/**
	 * Cursor row inside the eight-row window, 0-7. Even rows sit in the left column and odd rows
	 * in the right.
	 */
	int selected;
	
	private Sprite cursorSprite;
	
	int holdTicks;
	
	private int[] bounds = new int[4];
	
	Sprite[] arrows;
	
	/**
	 * X offset of panel frame 56 while sliding: from minus the frame width up to 0 when sliding
	 * in, and the reverse when sliding out.
	 */
	int scrollOffset;
	
	int result;
	
	PuzzleMenu(int category)
	{
		// In the tutorial the list is fixed to ids 0-4; otherwise it holds every id 0-74 matching
		// the category. An empty list sets bar position 72 instead of 73.
		if(BattleScreen.tutorial)
		{
			itemTotal = 0;
			
			for(int i = 0; i < 5; ++i)
			{
				items[itemTotal++] = i;
			}
		}
		else
		{
			itemTotal = 0;
			
			for(int i = 0; i < 75; ++i)
			{
				if(Game.skills.canUse(category, i))
				{
					items[itemTotal++] = i;
				}
			}
			
			if(itemTotal == 0)
			{
				Effects.setBarLabels(84, 72);
			}
			else
			{
				Effects.setBarLabels(84, 73);
			}
		}
		ImageBank bank = BattleScreen.getHudBank();
		cursorSprite = new Sprite(bank, 0, 0);
		cursorSprite.setAnim(4);
		arrows = new Sprite[2];
		
		for(int i = 0; i < 2; ++i)
		{
			arrows[i] = new Sprite(bank, 0, 0);
		}
		
		// arrows[0] is drawn when entries exist above the window, and arrows[1] when entries
		// remain below it.
		arrows[0].setAnim(12);
		arrows[1].setAnim(11);
	}
	
	/**
	 * Reads the list at the absolute position getChoice(), not at the window row.
	 */
	public final int getId()
	{
		return items[getChoice()];
	}
	
	/**
	 * Returns false while the selected slot has damage; otherwise returns true when the skill's
	 * MP cost is at most the member's MP (stat 3).
	 */
	public static boolean canAfford(int skillId)
	{
		EntitySlots slots = BattleScreen.getPlayerParty().getState();
		int slotIndex = BattleScreen.getPlayerParty().getSelectedUnit();

		// Damage on the selected unit rules out every skill, whatever the MP.
		if (slots.damage[slotIndex] > 0) {
			return false;
		}

		// Example: cost 8 with MP 10 gives true; with MP 7 it gives false.
		if (Game.skills.getMpCost(skillId) <= BattleScreen.getStat(slotIndex, 3)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Draws five frames left to right: the left kind's badge at x, separator 29 at x+13, the
	 * kind's own badge at x+18, separator 29 at x+31 and the right kind's badge at x+36. Example:
	 * kind 0 pairs left 3 with right 2. Kind 5 draws nothing. Kinds outside 0-5 use 0 for both
	 * neighbours.
	 */
	public static void drawBadges(int kind, int x, int y)
	{
		int left = 0;
		int right = 0;
		switch(kind)
		{
		case 0:
			left = 3;
			right = 2;
			break;
		case 1:
			left = 2;
			right = 4;
			break;
		case 2:
			left = 0;
			right = 1;
			break;
		case 3:
			left = 4;
			right = 0;
			break;
		case 4:
			left = 1;
			right = 3;
			break;
		case 5:
			return;
		}
		
		ImageBank bank = BattleScreen.getHudBank();
		bank.paintFrame(37 + RecordTable.ORDER_TABLE[left], x, y, 0);
		x += 13;
		bank.paintFrame(29, x, y + 3, 0);
		x += 5;
		bank.paintFrame(37 + RecordTable.ORDER_TABLE[kind], x, y, 0);
		x += 13;
		bank.paintFrame(29, x, y + 3, 0);
		x += 5;
		bank.paintFrame(37 + RecordTable.ORDER_TABLE[right], x, y, 0);
	}
	
	/**
	 * Sliding forward goes from -width to 0, and backward from 0 to -width. The method returns
	 * true once the offset reaches the target, and false while moving or when the bank is null.
	 */
	boolean scrollBy(int progress, boolean forward, boolean unused)
	{
		ImageBank bank = BattleScreen.getHudBank();
		if(bank != null)
		{
			int width = bank.getRectWidth(56);
			int from = 0;
			int to = 0;
			if(forward)
			{
				from = -width;
				scrollOffset = BattleScreen.interpolate(progress, 4, from, to);
			}
			else
			{
				to = -width;
				scrollOffset = BattleScreen.interpolate(progress, 4, from, to);
			}
			
			if(from < to)
			{
				if(scrollOffset >= to)
				{
					return true;
				}
			}
			else if(scrollOffset <= to)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public final void paint(Graphics graphics)
	{
		ImageBank bank = BattleScreen.getHudBank();
		switch(getPhase())
		{
		case 1:
		case 4:
			if(bank != null)
			{
				// The dirty area is the frame's rectangle shifted by scrollOffset, so the redraw
				// covers where the panel now sits.
				bank.measureFrame(bounds, 56, 0, 0, 0);
				bounds[0] += scrollOffset;
				bounds[2] += scrollOffset;
				BattleScreen.markDirty(bounds);
				bank.paintFrame(56, scrollOffset, 0, 0);
			}
		default:
			break;
		case 2:
		case 5:
			bank.measureFrame(bounds, 56, 0, 0, 0);
			bounds[0] += scrollOffset;
			bounds[2] += scrollOffset;
			BattleScreen.markDirty(bounds);
			bank.paintFrame(56, scrollOffset, 0, 0);
			break;
		case 3:
			bank.paintFrame(56, 0, 0, 0);
			char[] message = BattleScreen.getTextBuffer();
			int length = Game.font.copyPageChars(228, message, 0);
			Game.font.drawChars(message, 0, length, 8, 50, 0, 0);
			// Uses 72 for both bar labels, the same value the constructor sets when the list is
			// empty.
			Effects.setBarLabels(72, 72);
			break;
		case 7:
			ImageBank sheet = BattleScreen.getHudBank();
			sheet.paintFrame(56, 0, 0, 0);
			int first = getChoice();
			int shift;
			// columnShift is the x distance between the columns. shift toggles before each row, so
			// row 0 gets 0, row 1 gets columnShift, and so on. Each pair of rows moves down 10
			// pixels; for example, row 5 is in the right column, 20 pixels down.
			int columnShift = shift = sheet.getOffsetDeltaX(56, 3, 6);
			
			// Entries are laid out two per row, alternating between the left and right column.
			for(int row = 0; row < 8 && first + row - selected < itemTotal; ++row)
			{
				if(shift == 0)
				{
					shift = columnShift;
				}
				else
				{
					shift = 0;
				}
				
				if(selected == row)
				{
					// Frame 58 highlights the selected row behind its badge and text.
					sheet.paintFrame(58, sheet.getTileOffsetX(56, 1) + shift, sheet.getTileOffsetY(56, 1) + row / 2 * 10, 0);
				}
				
				int skillId = items[first + row - selected];
				char[] name = Game.skills.getName(skillId);
				int kind = Game.skills.getKind(skillId);
				int cost = Game.skills.getMpCost(skillId);
				// Kind 5 means the entry has no badge.
				if(kind != 5)
				{
					sheet.paintFrame(37 + RecordTable.ORDER_TABLE[kind], sheet.getTileOffsetX(56, 2) + shift, sheet.getTileOffsetY(56, 2) + row / 2 * 10, 0);
				}
				
				int textX = sheet.getTileOffsetX(56, 3) + shift;
				int textY = sheet.getTileOffsetY(56, 3);
				int color = 0;
				// Skills that fail canAfford or isBattleUsable are drawn in colour 3.
				if(!canAfford(skillId) || !Game.skills.isBattleUsable(skillId))
				{
					color = 3;
				}
				
				// The selected name scrolls within 48 pixels, and the others are cut to 48 pixels.
				if(row == selected)
				{
					Game.font.drawTextMarqueeSlot(name, 0, name.length, textX, textY + row / 2 * 10, color, 0, 48, 12, 0);
				}
				else
				{
					Game.font.drawTextEllipsized(name, 0, name.length, textX, textY + row / 2 * 10, color, 0, 48);
				}
				
				char[] costText = String.valueOf(cost).toCharArray();
				Game.font.drawChars(costText, 0, costText.length, sheet.getTileOffsetX(56, 4) + shift, sheet.getTileOffsetY(56, 4) + row / 2 * 10, 0, 8);
			}
			
			// The description area is 110 wide when the selected kind has a badge and 157 when
			// kind is 5, since the badge row then stays empty.
			char[] label = Game.skills.getDescription(items[first]);
			int selectedKind = Game.skills.getKind(getId());
			if(BattleScreen.tutorial && BattleScreen.tutorialStep == 5)
			{
				if(selectedKind != 5)
				{
					Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 110, 12, 1);
				}
				else
				{
					Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 157, 12, 1);
				}
			}
			else if(selectedKind != 5)
			{
				Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 110, 12, 1);
			}
			else
			{
				Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 157, 12, 1);
			}
			
			int selectedRow = selected;
			int column;
			if(selectedRow % 2 == 0)
			{
				column = 0;
			}
			else
			{
				column = columnShift;
			}
			
			sheet.measureFrame(bounds, 56, 0, 0, 0);
			// The cursor sits 4 pixels left of tile 0 in the selected row's column, moving 10
			// pixels down per row pair.
			cursorSprite.setPos(sheet.getTileOffsetX(56, 0) + column - 4, sheet.getTileOffsetY(56, 0) + 10 * (selectedRow / 2));
			BattleScreen.updateItem(cursorSprite);
			BattleScreen.markDirty(cursorSprite.computeBounds());
			cursorSprite.draw(graphics);
			// On tutorial step 6 the badges blink, visible 10 of every 20 frames.
			if(!BattleScreen.tutorial || BattleScreen.tutorialStep != 6 || Game.frameCounter % 20 > 9)
			{
				drawBadges(selectedKind, sheet.getTileOffsetX(56, 9), sheet.getTileOffsetY(56, 9));
			}
			
			// A positive window start means entries lie above the visible eight.
			if(getChoice() - selected > 0)
			{
				arrows[0].drawAt(graphics, -bank.getTileOffsetX(56, 7), -bank.getTileOffsetY(56, 7));
			}
			
			if(getChoice() + 8 - selected < itemTotal)
			{
				arrows[1].drawAt(graphics, -bank.getTileOffsetX(56, 8), -bank.getTileOffsetY(56, 8));
			}
		}
		
	}
	
}
