import javax.microedition.lcdui.Graphics;

/**
 * Turn scheduler: phase 0 steps once into phase 1, phase 1 picks the next actor, phase 2 waits for
 * the boards and screen before returning to 1.
 */
public class TurnState implements Controllable {
	private int phase;
	private int choice;
	private int index;
	private boolean ready;
	private int side, otherSide;
	private int turns;
	
	// lowest stat seen so far, used to normalise the turn priorities
	private int minStat = 999;
	private int[] order;
	private int[] scores;
	
	/**
	 * Unused in the shown code.
	 */
	private int reserved = 0;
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
				BoardState infA = Game.getPlayerBoard();
				BoardState infB = Game.getEnemyBoard();
				// While either board is not ready the tick yields -1, meaning no side acts this
				// tick.
				if (infA == null || infB == null || !infB.isTurnReady() || !infA.isInputDone())	{
					res = -1;
				} else {
					int bestIndex = -1;
					int bestScore = -999;
					infA.getCursor().hide();
					infB.getCursor().hide();
					infA.setTarget(-1);					
					infA.setActor(-1);					
					infB.setTarget(-1);
					infB.setActor(-1);
					// Slots for every combatant; entries stay -1 if their owner is dead, so order
					// may end with -1 values.
					order = new int[Game.getPlayerCount() + Game.getEnemyCount()];
					scores = new int[order.length];
					for ( int i = 0; i < order.length; ++i ) {							
						order[i] = -1;
						scores[i] = -999;
					}
					// sort the living members of both sides by score, highest first
					for ( int i = 0; i < 3; ++i ) {
						if ( infA.isDead(i) ) continue;
						int score = Game.getPlayerScore(i);
						if ( score > bestScore ) {
							bestScore = score;
							bestIndex = i;
						}
						// The scan stops at the first lower score, so an equal score goes after
						// the one already placed.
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
					for ( int i = 0; i < infB.getMemberCount(); ++i ) {
						if ( infB.isDead(i) ) continue;
						int score = infB.getScore(i);
						if ( score > bestScore ) {
							bestScore = score;
							// Enemy ids are offset by 3 so a single int can hold both sides: 0..2
							// are players, 3 and up are enemies.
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
					// With nobody alive bestIndex stays -1, which falls into the player branch
					// with index -1.
					if ( bestIndex >= 3 ) {
						side = 1;
						index = bestIndex-3;
					} else {
						side = 0;
						index = bestIndex;						
					}
					// A negative best score ends the round: every living member gains 100 and the
					// turn counter grows, while the actor chosen this tick still acts.
					if ( bestScore < 0 ) {
						++turns;
						for ( int i = 0; i < 3; ++i ) {
							if ( infA.isDead(i) ) continue;
							Game.setPlayerScore(i, Game.getPlayerScore(i) + 100);
						}
						for ( int i = 0; i < infB.getMemberCount(); ++i ) {
							if ( infB.isDead(i) ) continue;
							infB.setScore(i, infB.getScore(i) + 100);							
						}
					}									
					if ( side == 0 ) {
						infA.setActor(index);
						infA.setTarget(-1);						
						infB.setActor(-1);						
						// The actor pays a penalty scaled by its stat above the lowest stat, so a
						// stronger member waits less before acting again.
						Game.setPlayerScore(index, bestScore - Game.statPenalty(Game.getPlayerStat(index, 9) - minStat));												
					} else {
						if ( side == 1 ) {
							infB.setActor(index);
							infB.setTarget(-1);
							infA.setActor(-1);
							infB.setScore(index, bestScore - Game.statPenalty(infB.getStat(index) - minStat));
						}
					}
					this.side = side;
					// The other side is always the complement of side, including when side is -1.
					this.otherSide = this.side == 1 ? 0 : 1;
					// load_images
					if ( order != null ) {
						Sprite[] imgs1 = Game.getPlayerSprites();
						Sprite[] imgs2 = Game.getEnemySprites();
						images = new ImageBank[order.length];
						if ( images.length != 0 ) {
							MainLoop.screen.refresh();
						}
						for ( int i = 0; i < images.length; ++i ) {
							// Ids below 3 index the player sprite array, others the enemy array
							// after removing the offset of 3; a -1 slot also lands here.
							if ( order[i] < 3 ) images[i] = imgs1[order[i]].sheet;
							else images[i] = imgs2[order[i]-3].sheet;
						}
					}											
					res = side;
				}							
				int side = res;
				if ( res != -1 ) {
					Game.messages.hide();
				}										
				int turnCount = turns;
				// Both boards are reset and cleared whether or not an actor was picked.
				Game.getPlayerBoard().reset();
				Game.getEnemyBoard().reset();
				Game.getPlayerBoard().clearSelection();
				Game.getEnemyBoard().clearSelection();
				Region region = Game.getRegion();
				// When the region sets a turn limit above 0 and it is exceeded, a script ends the
				// battle; which script depends on region.left.
				if ( side != -1 && region != null && region.top > 0 && turnCount > region.top ) {
					phase = 2;
					if ( region.left == 0 ) {
						Game.startScript(6);
						return;
					}
					Game.startScript(7);
					return;
				}
				BoardState lastArr = Game.getEnemyBoard();
				BoardState firstArr = Game.getPlayerBoard();
				// Enemy defeat is checked before player defeat, so if both sides fall the same
				// tick the battle counts as won.
				if ( lastArr.isDefeated() ) {
					((TurnState) firstArr).phase = 59;
					phase = 2;
					images = null;
					return;
				}
				int count = Game.getPlayerCount();
				if ( !firstArr.isDefeated() && count > 0 ) {
					GameScreen2 gs = Game.getScreen();
					if ( side == 0 ) {
						gs.startGame();
						phase = 2;
						return;
					}
					if ( side == 1 ) {
						phase = 2;
						((TurnState) Game.getEnemyBoard()).phase = 26;
					}
					return;
				}
				Game.getScreen().endBattle();
				((TurnState) firstArr).phase = 60;
				phase = 2;
				images = null;
				return;
			}
			case 2:
			{
				TurnState infA = Game.getPlayerBoard();
				TurnState infB = Game.getEnemyBoard();
				TurnState infC = Game.getScreen();
				boolean hasNewTurn = true;
				// Resume only when the player board is in phase 2, the enemy board in phase 2 or 3
				// and the screen in phase 1.
				if ( infA.phase != 2 ) {
					hasNewTurn = false;
				}				
				if ( infB.phase != 2 && infB.phase != 3) {
					hasNewTurn = false;	
				}				
				if ( infC.phase != 1 ) {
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
	 * Sets each member's opening score to a modifier plus a stat bonus and may give one side a
	 * head start.
	 */
	public final void distributeScores() {
		int aSum = 0;
		int bSum = 0;
		int aModifier = 100;
		int bModifier = 100;
		BoardState battleInf2 = Game.getEnemyBoard();
		// minStat only ever falls; it is not reset here, so it keeps the lowest value seen across
		// calls.
		for ( int i = 0; i < 3; ++i ) {
			int val = Game.getPlayerStat(i, 9);
			if ( val < minStat )
				minStat = val;
			aSum += val;
		}
		for ( int i = 0; i < battleInf2.getMemberCount(); ++i ) {
			int val = battleInf2.getStat(i);
			if ( val < minStat ) {
				minStat = val;
			}
			bSum += val;
		}
		// Example: the players sum 120 and the enemies 80 gives a range of 40, above 31, so a roll
		// 0..19 gives the players a head start and 20..24 gives it to the enemies.
		int range = aSum - bSum;
		int winChance = 10;
		int drawChance = 5;
		if ( range > 31 ) {
			winChance = 20;
			drawChance = 5;
		} else if ( range < -21 ) {
			winChance = 10;
			drawChance = 15;
		}
		int fate = BattleScreen.randomInt(100);
		if ( Game.isFixedOrder() ) {
			// Fixed order forces a roll of 100, which no chance reaches, so both sides start even.
			fate = 100;
		}
		if ( fate < winChance ) {			
			bModifier = 0;
			Game.messages.show(234);
		} else if ( fate < winChance+drawChance ) {			
			aModifier = 0;
			Game.messages.show(235);
		}			
		for ( int i = 0; i < 3; ++i ) {
			Game.setPlayerScore(i, aModifier + Game.statBonus(Game.getPlayerStat(i, 9)-minStat));
		}
		for ( int i = 0; i < battleInf2.getMemberCount(); ++i ) {
			battleInf2.setScore(i, bModifier + Game.statBonus(battleInf2.getStat(i)-minStat));
		}
		if ( Game.tutorialMode ) {
			// The tutorial fixes the third player's score so its turn order stays the same every
			// time.
			Game.setPlayerScore(2, 114);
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
	
	public void draw(Graphics gfx) {
		if ( images == null ) return;
		gfx.setClip(0, -20, 176, 220);
		if ( Game.tutorialMode && Game.tutorialStep == 0 ) {
			gfx.setColor(0);
			gfx.fillRect(0, -20, 176, 20);
			// On tutorial step 0 the queue blinks: hidden for 10 of every 20 frames.
			if ( (MainLoop.frameCount%20) > 9 ) {
				return;
			}
		}		
		ImageBank uiImages = Game.getUiImages();
		// Each entry is 20 pixels tall; the list is centered on y 88.
		int total = (images.length * 20) / 2;
		int startY = 88-total;		
		int border = uiImages.getFrameTop(178, 0);
		int borderW = uiImages.getFrameWidth(178, 0, 1);
		int borderH = uiImages.getFrameHeight(178, 0, 1);
		uiImages.drawFrame(178, 0, 0, 0);
		uiImages.drawFrame(100, startY, border, 0);
		for ( int i = 0; i < images.length; ++i ) {
			int dstY = startY+i*20;
			if ( order[i] < 3 ) {
				uiImages.drawFrame(98, dstY, border, 0);
				gfx.setClip(1+dstY, 1+border, borderW, borderH);				
				images[i].drawAnimFrame(18, 0, 1+dstY, 1+border, 0);
				gfx.setClip(0, -20, 176, 220);
				if ( Game.getPlayerBoard().isMarked(order[i]) ) {
					MainLoop.screen.refresh();
					uiImages.drawFrame(106, dstY, border, 0);
				}
			} else {
				int x = Game.getEnemyBoard().memberData[order[i]-3][2];
				uiImages.drawFrame(99, dstY, border, 0);
				// On tutorial steps 2 and 8 enemy portraits blink; otherwise they always draw.
				if ( !Game.tutorialMode || Game.tutorialStep != 2 && Game.tutorialStep != 8 || (MainLoop.frameCount%20) <= 9 ) {
					gfx.setClip(1+dstY, 1+border, borderW, borderH);
					images[i].drawAnimFrame(x, 0, 1+dstY, 1+border, 0);
					gfx.setClip(0, -20, 176, 220);
					if ( Game.getEnemyBoard().isMarked(order[i]-3) ) {
						MainLoop.screen.refresh();
						uiImages.drawFrame(106, dstY, border, 0);
					}					
				}
			}
		}		
		gfx.setClip(0, 0, 180, 180);
	}
	
	public void onEnter() {}
}
