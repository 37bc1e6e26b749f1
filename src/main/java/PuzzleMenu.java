import javax.microedition.lcdui.Graphics;

/**
 * A list of up to 100 item ids, shown eight rows at a time in two columns. Phases 1/4 and 2/5
 * slide the panel, 3 shows a message and 7 shows the list.
 */
public final class PuzzleMenu extends TurnState implements Controllable
{
	
	int[] items = new int[100];
	
	int itemTotal;
	
	int animStep;
	
	int selected;
	
	private Sprite renderer;
	
	int holdTicks;
	
	private int[] bounds = new int[4];
	
	Sprite[] arrows;
	
	int scrollOffset;
	
	int result;
	
	PuzzleMenu(int category)
	{
		// In the tutorial the list is fixed to ids 0-4; otherwise it holds every id 0-74 matching
		// the category. An empty list sets bar position 72 instead of 73.
		if(BattleScreen.tutorial)
		{
			PuzzleMenu menu = this;
			itemTotal = 0;
			
			for(int i = 0; i < 5; ++i)
			{
				menu.items[menu.itemTotal++] = i;
			}
		}
		else
		{
			int group = category;
			PuzzleMenu menu = this;
			itemTotal = 0;
			
			for(int i = 0; i < 75; ++i)
			{
				if(Game.skills.isEntryMatch(group, i))
				{
					menu.items[menu.itemTotal++] = i;
				}
			}
			
			if(menu.itemTotal == 0)
			{
				Effects.setBarPositions(84, 72);
			}
			else
			{
				Effects.setBarPositions(84, 73);
			}
		}
		ImageBank bank = BattleScreen.getPlayerSpriteData();
		renderer = new Sprite(bank, 0, 0);
		renderer.setAnim(4);
		arrows = new Sprite[2];
		
		for(int i = 0; i < 2; ++i)
		{
			arrows[i] = new Sprite(bank, 0, 0);
		}
		
		arrows[0].setAnim(12);
		arrows[1].setAnim(11);
	}
	
	public final int selectedItem()
	{
		// getChoice must stay below itemTotal.
		return items[getChoice()];
	}
	
	public final int getSelectedId()
	{
		return selectedItem();
	}
	
	public final int getId()
	{
		return selectedItem();
	}
	
	public final int getState()
	{
		return getPhase();
	}
	
	public final void setState(int state)
	{
		setPhase(state);
	}
	
	/**
	 * Returns false while the selected slot has damage; otherwise returns true when the item's
	 * type is at most the slot's stat 3.
	 */
	public static boolean canBuy(int itemIndex)
	{
		EntitySlots slots = BattleScreen.getPlayerParty().getSlots();
		int slotIndex = BattleScreen.getPlayerParty().getSelectedUnit();

		if (slots.damage[slotIndex] > 0) {
			return false;
		}

		if (Game.skills.getType(itemIndex) <= BattleScreen.getStatValue(slotIndex, 3)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Draws the left, own and right badges with frame 29 between them, stepping 13 and then 5
	 * pixels. Kind 5 draws nothing, and unknown kinds use 0 for both sides.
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
		
		ImageBank bank;
		(bank = BattleScreen.getPlayerSpriteData()).paintFrame(37 + RecordTable.ORDER_TABLE[left], x, y, 0);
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
	 * Slides the panel between -width and 0; forward enters from the left. Returns true once
	 * scrollOffset reaches the target.
	 */
	boolean scrollBy(int progress, boolean forward, boolean unused)
	{
		ImageBank bank;
		if((bank = BattleScreen.getPlayerSpriteData()) != null)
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
		ImageBank bank = BattleScreen.getPlayerSpriteData();
		switch(getPhase())
		{
		case 1:
		case 4:
			// Only this path checks bank for null before falling into default.
			if(bank != null)
			{
				bank.measureFrame(bounds, 56, 0, 0, 0);
				bounds[0] += scrollOffset;
				bounds[2] += scrollOffset;
				BattleScreen.clampRect(bounds);
				bank.paintFrame(56, scrollOffset, 0, 0);
			}
		default:
			break;
		case 2:
		case 5:
			bank.measureFrame(bounds, 56, 0, 0, 0);
			bounds[0] += scrollOffset;
			bounds[2] += scrollOffset;
			BattleScreen.clampRect(bounds);
			bank.paintFrame(56, scrollOffset, 0, 0);
			break;
		case 3:
			bank.paintFrame(56, 0, 0, 0);
			char[] message;
			int length = Game.font.copyPageChars(228, message = BattleScreen.getMessageText(), 0);
			Game.font.drawChars(message, 0, length, 8, 50, 0, 0);
			Effects.setBarPositions(72, 72);
			break;
		case 7:
			Graphics canvas = graphics;
			PuzzleMenu menu = this;
			ImageBank sheet;
			(sheet = BattleScreen.getPlayerSpriteData()).paintFrame(56, 0, 0, 0);
			// selected is the highlighted row on the page, so the page's first item is getChoice()
			// - selected.
			int first = menu.getChoice();
			int shift;
			int columnShift = shift = sheet.getOffsetDeltaX(56, 3, 6);
			
			// Entries are laid out two per row, alternating between the left and right column.
			for(int row = 0; row < 8 && first + row - menu.selected < menu.itemTotal; ++row)
			{
				// Even rows go in the left column and odd rows in the right column, 10 pixels per
				// row pair. For example, row 5 is on the right with a y step of 20.
				if(shift == 0)
				{
					shift = columnShift;
				}
				else
				{
					shift = 0;
				}
				
				if(menu.selected == row)
				{
					sheet.paintFrame(58, sheet.getTileOffsetX(56, 1) + shift, sheet.getTileOffsetY(56, 1) + row / 2 * 10, 0);
				}
				
				int itemId = menu.items[first + row - menu.selected];
				char[] name = Game.skills.getName(itemId);
				int count = Game.skills.getCount(itemId);
				int price = Game.skills.getType(itemId);
				// A count of 5 means the entry has no badge.
				if(count != 5)
				{
					sheet.paintFrame(37 + RecordTable.ORDER_TABLE[count], sheet.getTileOffsetX(56, 2) + shift, sheet.getTileOffsetY(56, 2) + row / 2 * 10, 0);
				}
				
				int textX = sheet.getTileOffsetX(56, 3) + shift;
				int textY = sheet.getTileOffsetY(56, 3);
				int color = 0;
				// Items that fail canBuy or isLocked are drawn in colour 3.
				if(!canBuy(itemId) || !Game.skills.isLocked(itemId))
				{
					color = 3;
				}
				
				if(row == menu.selected)
				{
					Game.font.drawTextMarqueeSlot(name, 0, name.length, textX, textY + row / 2 * 10, color, 0, 48, 12, 0);
				}
				else
				{
					Game.font.drawTextEllipsized(name, 0, name.length, textX, textY + row / 2 * 10, color, 0, 48);
				}
				
				char[] priceText = String.valueOf(price).toCharArray();
				Game.font.drawChars(priceText, 0, priceText.length, sheet.getTileOffsetX(56, 4) + shift, sheet.getTileOffsetY(56, 4) + row / 2 * 10, 0, 8);
			}
			
			// The description gets width 110 when a badge is shown beside it, and 157 when it is
			// not.
			char[] label = Game.skills.getLabelChars(menu.items[first]);
			int selectedCount = Game.skills.getCount(menu.selectedItem());
			if(BattleScreen.tutorial && BattleScreen.tutorialStep == 5)
			{
				if(selectedCount != 5)
				{
					Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 110, 12, 1);
				}
				else
				{
					Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 157, 12, 1);
				}
			}
			else if(selectedCount != 5)
			{
				Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 110, 12, 1);
			}
			else
			{
				Game.font.drawTextMarqueeSlot(label, 0, label.length, sheet.getTileOffsetX(56, 5), sheet.getTileOffsetY(56, 5), 5, 0, 157, 12, 1);
			}
			
			int selectedRow;
			int column;
			if((selectedRow = menu.selected) % 2 == 0)
			{
				column = 0;
			}
			else
			{
				column = columnShift;
			}
			
			sheet.measureFrame(menu.bounds, 56, 0, 0, 0);
			menu.renderer.setPos(sheet.getTileOffsetX(56, 0) + column - 4, sheet.getTileOffsetY(56, 0) + 10 * (selectedRow / 2));
			BattleScreen.resetItem(menu.renderer);
			BattleScreen.clampRect(menu.renderer.computeBounds());
			menu.renderer.draw(canvas);
			// On tutorial step 6 the badges blink, visible 10 of every 20 frames.
			if(!BattleScreen.tutorial || BattleScreen.tutorialStep != 6 || Game.frameCounter % 20 > 9)
			{
				drawBadges(selectedCount, sheet.getTileOffsetX(56, 9), sheet.getTileOffsetY(56, 9));
			}
			
			// Arrows appear only when items lie above or below the visible page.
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
