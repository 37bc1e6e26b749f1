/*
 * Drives battle turns as a phase machine, and also holds one board's selection state (choice,
 * index, ready) and initiative scores. In phase 1, update picks the living unit with the highest
 * score to act and builds the turn-order portrait list. It then checks the region's turn limit and
 * victory or defeat, and hands control to the command menu or the enemy by writing their phase
 * fields. In phase 2 it waits until those controllers reach their waiting phases, then returns to
 * phase 1. distributeScores seeds the scores at battle start, and draw paints the turn order from
 * order and images.
 */
import javax.microedition.lcdui.Graphics;

public class TurnState implements Controllable {
	private int phase;
	/**
	 * commit copies this into index; index -1 means nothing is committed.
	 */
	private int choice;
	private int index;
	private boolean ready;
	/**
	 * side is 0 for the player, 1 for the enemy and -1 before any pick; otherSide is its opposite.
	 */
	private int side, otherSide;
	/**
	 * Starts at 1 in the int constructor and rises each time no unit has a non-negative score;
	 * compared with the region's turn limit.
	 */
	private int turns;
	
	// lowest stat seen so far, used to normalise the turn priorities
	private int minStat = 999;
	/**
	 * Ids 0 to 2 are player slots and 3 and up are enemy slot plus 3, highest score first; scores
	 * holds the matching values.
	 */
	private int[] order;
	private int[] scores;
	
	/**
	 * Unused.
	 */
	private int reserved = 0;
	/**
	 * Parallel to order; while null, draw paints nothing.
	 */
	private ImageBank[] images;

	
	TurnState(int i) {
		index = -1;
		side = -1;
		otherSide = -1;
		turns = 1;
	}
	
	TurnState() {
		index = -1;
	}
	
	public final void reset() {
		index = -1;
		choice = 0;
	}
	
	public final boolean hasIndex() {
		return this.index != -1;
	}
	
	public final int getIndex() {
		return this.index;
	}
	
	public final void setIndex(int i) {
		index = i;
	}
	
	public final void clearSelection() {
		index = -1;
		choice = 0;
		ready = false;
	}
	
	public final void cancel() {
		this.index = -1;
		ready = true;
	}
	
	public final void commit() {
		index = choice;
		ready = true;
	}

	public final int getChoice() {
		return choice;
	}

	public final void setChoice(int i) {
		choice = i;
	}
	
	public final boolean isReady() {
		return ready;
	}

	public void update() {
		switch ( phase ) {
			case 0:
				nextPhase();									
				return;
				
			case 1:
			{
				int res;
				BoardState playerBoard = BattleScreen.getPlayerParty();
				BoardState enemyBoard = BattleScreen.getEnemyParty();
				// With a party missing or inactive, res is -1: nobody is picked, and the
				// turn-limit check below is skipped.
				if (playerBoard == null || enemyBoard == null || !enemyBoard.isActive() || !playerBoard.isActive())	{
					res = -1;
				} else {
					int bestIndex = -1;
					int bestScore = -999;
					playerBoard.clearSelection();
					enemyBoard.clearSelection();
					playerBoard.setTargetUnit(-1);					
					playerBoard.setSelectedUnit(-1);					
					enemyBoard.setTargetUnit(-1);
					enemyBoard.setSelectedUnit(-1);
					// One slot for each living combatant, so every entry of order names one; the
					// dead are left out.
					order = new int[countLiving(playerBoard) + countLiving(enemyBoard)];
					scores = new int[order.length];
					for ( int i = 0; i < order.length; ++i ) {							
						order[i] = -1;
						scores[i] = -999;
					}
					// sort the living members of both sides by score, highest first
					for ( int i = 0; i < 3; ++i ) {
						if ( playerBoard.isDead(i) ) continue;
						int score = playerBoard.getScore(i);
						if ( score > bestScore ) {
							bestScore = score;
							bestIndex = i;
						}
						for ( int j = 0; j < order.length; ++j ) {
							if ( score > scores[j] ) {
								for ( int k = order.length-1; k > j; --k ) {
									order[k] = order[k-1];
									scores[k] = scores[k-1];
								}
								order[j] = i;
								scores[j] = score;
								break;
							}
						}
					}
					for ( int i = 0; i < enemyBoard.getUnitCount(); ++i ) {
						if ( enemyBoard.isDead(i) ) continue;
						int score = enemyBoard.getScore(i);
						if ( score > bestScore ) {
							bestScore = score;
							bestIndex = i+3;
						}
						for ( int j = 0; j < order.length; ++j ) {
							if ( score > scores[j] ) {
								for ( int k = order.length-1; k > j; --k ) {
									order[k] = order[k-1];
									scores[k] = scores[k-1];
								}
								order[j] = i+3;
								scores[j] = score;
								break;
							}
						}
					}
					int side;
					int index;
					if ( bestIndex >= 3 ) {
						side = 1;
						index = bestIndex-3;
					} else {
						side = 0;
						index = bestIndex;						
					}
					// When even the best score is negative, every living unit gains 100; the
					// acting unit's score is then overwritten below from the pre-boost bestScore.
					if ( bestScore < 0 ) {
						++turns;
						for ( int i = 0; i < 3; ++i ) {
							if ( playerBoard.isDead(i) ) continue;
							playerBoard.setScore(i, playerBoard.getScore(i) + 100);
						}
						for ( int i = 0; i < enemyBoard.getUnitCount(); ++i ) {
							if ( enemyBoard.isDead(i) ) continue;
							enemyBoard.setScore(i, enemyBoard.getScore(i) + 100);							
						}
					}									
					if ( side == 0 ) {
						playerBoard.setSelectedUnit(index);
						playerBoard.setTargetUnit(-1);						
						enemyBoard.setSelectedUnit(-1);						
						// The actor pays statPenalty; e.g. bestScore 120 with agility 15 above
						// minStat costs 85, leaving 35.
						playerBoard.setScore(index, bestScore - statPenalty(BattleScreen.getStat(index, 9) - minStat));												
					} else {
						if ( side == 1 ) {
							enemyBoard.setSelectedUnit(index);
							enemyBoard.setTargetUnit(-1);
							playerBoard.setSelectedUnit(-1);
							enemyBoard.setScore(index, bestScore - statPenalty(enemyBoard.getUnitAgility(index) - minStat));
						}
					}
					this.side = side;
					this.otherSide = this.side == 1 ? 0 : 1;
					// The sheets of the turn order's portraits, one per entry.
					if ( order != null ) {
						Sprite[] playerSprites = playerBoard.getSprites();
						Sprite[] enemySprites = enemyBoard.getSprites();
						images = new ImageBank[order.length];
						// Only called when there is at least one portrait.
						if ( images.length != 0 ) {
							refresh();
						}
						for ( int i = 0; i < images.length; ++i ) {
							// Ids below 3 index the player sprite array, others the enemy array
							// after removing the offset of 3.
							if ( order[i] < 3 ) images[i] = playerSprites[order[i]].sheet;
							else images[i] = enemySprites[order[i]-3].sheet;
						}
					}											
					res = side;
				}							
				int side = res;
				if ( res != -1 ) {
					BattleScreen.messageBox.hide();
				}										
				int turnCount = turns;
				BattleScreen.getPlayerParty().reset();
				BattleScreen.getEnemyParty().reset();
				BattleScreen.getPlayerParty().clearSelection();
				BattleScreen.getEnemyParty().clearSelection();
				Region region = BattleScreen.getRegion();
				// When the region sets a turn limit above 0 and it is exceeded, the battle ends:
				// lost (6) when region.left is 0, otherwise ended by the limit (7).
				if ( side != -1 && region != null && region.top > 0 && turnCount > region.top ) {
					phase = 2;
					if ( region.left == 0 ) {
						BattleScreen.endBattle(6);
						return;
					}
					BattleScreen.endBattle(7);
					return;
				}
				BoardState enemies = BattleScreen.getEnemyParty();
				BoardState players = BattleScreen.getPlayerParty();
				// A win sets the players' controller to 59 and clears the portraits.
				if ( enemies.allDefeated() ) {
					((TurnState) players).phase = 59;
					phase = 2;
					images = null;
					return;
				}
				int count = countLiving(players);
				// Side 0 starts the command menu and side 1 sets the enemy controller to 26; with
				// side -1, phase stays 1, so the pick is retried on the next update.
				if ( !players.allDefeated() && count > 0 ) {
					GameScreen2 gs = BattleScreen.getCommandMenu();
					if ( side == 0 ) {
						gs.start();
						phase = 2;
						return;
					}
					if ( side == 1 ) {
						phase = 2;
						((TurnState) BattleScreen.getEnemyParty()).phase = 26;
					}
					return;
				}
				// No living players: the players' controller is set to 60.
				BattleScreen.getCommandMenu().requestRedraw();
				((TurnState) players).phase = 60;
				phase = 2;
				images = null;
				return;
			}
			case 2:
			{
				// A new pick is allowed only once players are at 2, enemies at 2 or 3 and the
				// command menu at 1.
				TurnState playerBoard = BattleScreen.getPlayerParty();
				TurnState enemyBoard = BattleScreen.getEnemyParty();
				TurnState commandMenu = BattleScreen.getCommandMenu();
				boolean hasNewTurn = true;
				if ( playerBoard.phase != 2 ) {
					hasNewTurn = false;
				}				
				if ( enemyBoard.phase != 2 && enemyBoard.phase != 3) {
					hasNewTurn = false;	
				}				
				if ( commandMenu.phase != 1 ) {
					hasNewTurn = false;
				}				
				if (hasNewTurn) {
					phase = 1;
				}
				return;
			}
			default:
				break;
		}
		
	}

	public final void setPhase(int i) {
		phase = i;	
	}
	
	public final int getPhase() {
		return phase;
	}

	public final void nextPhase() {
		++phase;
	}
	
	/**
	 * minStat only ever falls and is not reset here, so it spans every unit in this and earlier
	 * calls.
	 */
	public final void distributeScores() {
		int playerSum = 0;
		int enemySum = 0;
		int playerModifier = 100;
		int enemyModifier = 100;
		BoardState enemyBoard = BattleScreen.getEnemyParty();
		for ( int i = 0; i < 3; ++i ) {
			int val = BattleScreen.getStat(i, 9);
			if ( val < minStat )
				minStat = val;
			playerSum += val;
		}
		for ( int i = 0; i < enemyBoard.getUnitCount(); ++i ) {
			int val = enemyBoard.getUnitAgility(i);
			if ( val < minStat ) {
				minStat = val;
			}
			enemySum += val;
		}
		int range = playerSum - enemySum;
		int winChance = 10;
		int drawChance = 5;
		// Player agility more than 31 above the enemy's gives the first band 20 and the second 5;
		// more than 21 below gives 10 and 15; otherwise 10 and 5.
		if ( range > 31 ) {
			winChance = 20;
			drawChance = 5;
		} else if ( range < -21 ) {
			winChance = 10;
			drawChance = 15;
		}
		int fate = BattleScreen.randomInt(100);
		if ( BattleScreen.tutorial ) {
			// 100 lands in neither band, so the tutorial never gets a head start.
			fate = 100;
		}
		// A roll in the first band zeroes the enemy base (message 234), one in the second zeroes
		// the player base (message 235).
		if ( fate < winChance ) {			
			enemyModifier = 0;
			BattleScreen.messageBox.show(234);
		} else if ( fate < winChance+drawChance ) {			
			playerModifier = 0;
			BattleScreen.messageBox.show(235);
		}			
		for ( int i = 0; i < 3; ++i ) {
			// e.g. agility 20 above minStat with base 100 gives 120; a unit 70 above gets only 150
			// because of the cap.
			BattleScreen.getPlayerParty().setScore(i, playerModifier + statBonus(BattleScreen.getStat(i, 9)-minStat));
		}
		for ( int i = 0; i < enemyBoard.getUnitCount(); ++i ) {
			enemyBoard.setScore(i, enemyModifier + statBonus(enemyBoard.getUnitAgility(i)-minStat));
		}
		if ( BattleScreen.tutorial ) {
			BattleScreen.getPlayerParty().setScore(2, 114);
		}
	}
	
	public final int getSide() {
		return side;
	}
	
	public final int getOtherSide() {
		return otherSide;
	}
	
	public final void setOtherSide(int other) {
		otherSide = other;
	}
	
	/**
	 * Portraits are laid out along x, 20 pixels apart and centred on 88; e.g. 4 entries start at
	 * 48 and sit at 48, 68, 88 and 108, with border as their y.
	 */
	public void draw(Graphics gfx) {
		if ( images == null ) return;
		gfx.setClip(0, -20, 176, 220);
		// In tutorial step 0, the strip above the screen is blacked out and the portraits vanish
		// for 10 of every 20 frames.
		if ( BattleScreen.tutorial && BattleScreen.tutorialStep == 0 ) {
			gfx.setColor(0);
			gfx.fillRect(0, -20, 176, 20);
			if ( (Game.frameCounter%20) > 9 ) {
				return;
			}
		}		
		ImageBank uiImages = BattleScreen.getHudBank();
		int total = (images.length * 20) / 2;
		int startY = 88-total;		
		int border = uiImages.getTileOffsetY(178, 0);
		int borderW = uiImages.getOffsetDeltaX(178, 0, 1);
		int borderH = uiImages.getOffsetDeltaY(178, 0, 1);
		uiImages.paintFrame(178, 0, 0, 0);
		uiImages.paintFrame(100, startY, border, 0);
		for ( int i = 0; i < images.length; ++i ) {
			int dstY = startY+i*20;
			if ( order[i] < 3 ) {
				uiImages.paintFrame(98, dstY, border, 0);
				// Clips each portrait to the frame's inner box, one pixel in; the full clip is
				// restored afterwards.
				gfx.setClip(1+dstY, 1+border, borderW, borderH);				
				images[i].drawAnimFrame(18, 0, 1+dstY, 1+border, 0);
				gfx.setClip(0, -20, 176, 220);
				// refresh runs on every paint while the cursor is on that unit, clearing index and
				// marking the battle area dirty each time.
				if ( BattleScreen.getPlayerParty().isCursorOn(order[i]) ) {
					refresh();
					uiImages.paintFrame(106, dstY, border, 0);
				}
			} else {
				int x = BattleScreen.getEnemyParty().frameTable[order[i]-3][2];
				uiImages.paintFrame(99, dstY, border, 0);
				// Enemy portraits blink the same way during tutorial steps 2 and 8.
				if ( !BattleScreen.tutorial || BattleScreen.tutorialStep != 2 && BattleScreen.tutorialStep != 8 || (Game.frameCounter%20) <= 9 ) {
					gfx.setClip(1+dstY, 1+border, borderW, borderH);
					images[i].drawAnimFrame(x, 0, 1+dstY, 1+border, 0);
					gfx.setClip(0, -20, 176, 220);
					if ( BattleScreen.getEnemyParty().isCursorOn(order[i]-3) ) {
						refresh();
						uiImages.paintFrame(106, dstY, border, 0);
					}					
				}
			}
		}		
		gfx.setClip(0, 0, 180, 180);
	}
	
	public void onEnter() {}

	/** Each board's initiative scores, one per unit; the highest acts next. */
	private int[] unitScores = new int[5];
	/** Set while the command screen lets this board's target picker take input. */
	private boolean picking;

	/**
	 * Five slots; the player side uses 0 to 2 and the enemy side its unit indices.
	 */
	public final int getScore(int slot) {
		return unitScores[slot];
	}

	public final void setScore(int slot, int score) {
		unitScores[slot] = score;
	}

	/**
	 * Opening bonus for agility above the lowest in the battle: the difference itself, capped at
	 * 50.
	 */
	private static int statBonus(int diff) {
		return Math.min(diff, 50);
	}

	/** What acting costs: 100 less the same bonus, so a faster unit acts again sooner. */
	private static int statPenalty(int diff) {
		return 100 - statBonus(diff);
	}

	/**
	 * Counts non-dead units below the board's getUnitCount.
	 */
	static int countLiving(BoardState board) {
		int n = 0;
		for ( int i = 0; i < board.getUnitCount(); ++i ) {
			if ( !board.isDead(i) ) ++n;
		}
		return n;
	}

	/** Asks for a full repaint and drops a committed choice, so the command bar takes input again. */
	public final void refresh() {
		index = -1;
		BattleScreen.markDirty(BattleScreen.battleRect);
	}

	/** Sets the picker up: no target yet, the cursor on the first slot and shown. */
	public void prepare() {
		reset();
		ready = true;
	}

	public final void setPicking(boolean picking) {
		this.picking = picking;
	}

	/**
	 * Blocked until setPicking(true) is called.
	 */
	public final boolean isInputBlocked() {
		return !picking;
	}
}
