/**
 * Holds one enemy's live battle state. The constructor finds a CharacterData template by serial
 * and kind in BoardState.records and starts HP and MP from it. Combat stats come from template
 * values scaled by per-stat percentage levels, then cut to 70% while lowered is set.
 */
final class Unit
{
	
	int hp;
	
	int mp;
	
	int maxHp;
	
	int maxMp;
	
	CharacterData template;
	
	int index;
	
	/**
	 * Six percentages starting at 100. Indexes 0-4 scale attack through magic, and applyModifier
	 * keeps them within its bounds.
	 */
	int[] levels;
	
	int[] buffTurns;
	
	boolean lowered;
	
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
		
		// When no record matches, the error is printed and record 0 is used, while index keeps its
		// default 0.
		if(i >= BoardState.records.length)
		{
			System.out.println("cEnmy ERROR!!");
			template = BoardState.records[0];
		}
		
		int range;
		// The table holds one HP and one MP value, so HP and MP start at their maximum.
		if((range = (template.stats.maxHp & 0xffff) - (template.stats.maxHp & 0xffff)) > 0)
		{
			hp = (template.stats.maxHp & 0xffff) + BattleScreen.randomInt(range);
		}
		else
		{
			hp = template.stats.maxHp & 0xFFFF;
		}
		
		if((range = template.stats.maxMp - template.stats.maxMp) > 0)
		{
			mp = template.stats.maxMp + BattleScreen.randomInt(range);
		}
		else
		{
			mp = template.stats.maxMp;
		}
		
		// The rolled values become the upper limits, so setHp and setMp keep values within
		// 0..rolled.
		maxHp = hp;
		maxMp = mp;
		levels = new int[6];
		buffTurns = new int[6];
		
		for(int level = 0; level < 6; ++level)
		{
			levels[level] = 100;
		}
		
	}
	
	final int getAttack()
	{
		// Example: attack 40 at level 150 gives 6000*100/10000 = 60, or 42 while lowered.
		int base = template.stats.attack * levels[0];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
	}
	
	final int getDefence()
	{
		int base = template.stats.defense * levels[1];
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
	
	final int getMagic()
	{
		int base = template.stats.magic * levels[4];
		if(lowered)
		{
			return base * 70 / 10000;
		}
		return base * 100 / 10000;
	}
	
	final int getSpirit()
	{
		// Spirit ignores levels; only lowered cuts it to 70%.
		if(lowered)
		{
			return template.stats.spirit * 70 / 100;
		}
		return template.stats.spirit;
	}
	
	final int getRank()
	{
		return template.rank & 0xff;
	}
	
	final int getDrop(int slot)
	{
		return template.drops[slot] & 0xff;
	}
	
	final void setHp(int value)
	{
		hp = value;
		hp = Math.max(0, hp);
		hp = Math.min(maxHp, hp);
	}
	
	final void setMp(int value)
	{
		mp = value;
		mp = Math.max(0, mp);
		mp = Math.min(maxMp, mp);
	}
	
	/**
	 * Stat 5 is set outright. Other stats add and clamp to 50..200, or 0..200 for stats 2 and 3.
	 * Every change starts the stat's buff turn count at 1.
	 */
	final void applyModifier(int stat, int amount)
	{
		if(stat == 5)
		{
			levels[stat] = amount;
		}
		else
		{
			// Example: 180 plus 40 clamps to 200; stat 2 at 20 minus 30 clamps to 0.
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
		
		buffTurns[stat] = 1;
	}
	
	final boolean isWeakTo(int mask)
	{
		return (template.weaknesses & mask) != 0;
	}
	
	/** 0-4, 5 for none. */
	final int getElement()
	{
		return template.element & 0xff;
	}
	
}
