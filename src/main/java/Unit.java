final class Unit
{
	
	int x;
	
	int y;
	
	int maxX;
	
	int maxY;
	
	CharacterData template;
	
	int index;
	
	int[] levels;
	
	int[] dirty;
	
	boolean lowered;
	
	/**
	 * Uses the record matching both serial and kind. If none matches, it logs and falls back to
	 * record 0, leaving index 0.
	 */
	Unit(int serial, int kind)
	{
		int i;
		for(i = 0; i < BoardState.records.length; ++i)
		{
			if(BoardState.records[i].serial == serial && BoardState.records[i].kind == kind)
			{
				template = BoardState.records[i];
				index = i;
				break;
			}
		}
		
		if(i >= BoardState.records.length)
		{
			System.out.println("cEnmy ERROR!!");
			template = BoardState.records[0];
		}
		
		int range;
		// minX and maxX are read as unsigned 16-bit values.
		if((range = (template.stats.maxX & 0xffff) - (template.stats.minX & 0xffff)) > 0)
		{
			x = (template.stats.minX & 0xffff) + BattleScreen.randomInt(range);
		}
		else
		{
			x = template.stats.minX & 0xFFFF;
		}
		
		if((range = template.stats.maxY - template.stats.minY) > 0)
		{
			y = template.stats.minY + BattleScreen.randomInt(range);
		}
		else
		{
			y = template.stats.minY;
		}
		
		// The rolled position becomes the upper limit, so setX and setY keep values within
		// 0..rolled.
		maxX = x;
		maxY = y;
		levels = new int[6];
		dirty = new int[6];
		
		for(int level = 0; level < 6; ++level)
		{
			levels[level] = 100;
		}
		
	}
	
	/**
	 * The stat is its base times a level percentage, then 70% when lowered. For example, base 50
	 * at level 100 gives 50, or 35 when lowered.
	 */
	final int getAttack()
	{
		int base = template.stats.attack * levels[0];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
	}
	
	final int getDefence()
	{
		int base = template.stats.defence * levels[1];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
	}
	
	final int getSpeed()
	{
		int base = template.stats.speed * levels[2];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
		
	}
	
	final int getAccuracy()
	{
		int base = template.stats.accuracy * levels[3];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
		
	}
	
	final int getStamina()
	{
		int base = template.stats.stamina * levels[4];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
	}
	
	final int getCost()
	{
		if(lowered)
		{
			return template.stats.cost * 70 / 100;
		}
		return template.stats.cost;
	}
	
	final int getSlot()
	{
		// Read as an unsigned byte.
		return template.rank & 0xff;
	}
	
	final int getSlotValue(int slot)
	{
		return template.items[slot] & 0xff;
	}
	
	final void setX(int value)
	{
		x = value;
		x = Math.max(0, x);
		x = Math.min(maxX, x);
	}
	
	final void setY(int value)
	{
		y = value;
		y = Math.max(0, y);
		y = Math.min(maxY, y);
	}
	
	/**
	 * Stat 5 is set outright. Other stats add and clamp to 50..200, or 0..200 for stats 2 and 3.
	 * Every change marks the stat dirty.
	 */
	final void addLevel(int stat, int amount)
	{
		if(stat == 5)
		{
			levels[stat] = amount;
		}
		else
		{
			levels[stat] += amount;
			int floor = 50;
			if(stat == 2 || stat == 3)
			{
				floor = 0;
			}
			
			if(levels[stat] > 200)
			{
				levels[stat] = 200;
			}
			else if(levels[stat] < floor)
			{
				levels[stat] = floor;
			}
		}
		
		dirty[stat] = 1;
	}
	
	final boolean hasFlag(int mask)
	{
		return (template.weight & mask) != 0;
	}
	
}
