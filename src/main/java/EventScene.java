/**
 * Runs the field scene as a state machine. update() switches on the static state: 0 sets up, 1 is
 * free movement, 2 is a battle, 3 runs an event script, 4 scrolls the camera, 5 to 9 host the
 * overlay, world map, quest board, field menu and shop, and 10 waits for a fade. handleEvent()
 * only records requests in pending flags and target fields, and the next update() in the matching
 * state acts on them, so screens are never swapped during the callback. loadEvent fetches a script
 * into eventData, applyEventData applies its header to map, music and camera, and the message
 * queue then plays it. Child screens are attached with Scheduler.addChild and detached through
 * Game.screens once their close flag arrives. setState clears input and sets the soft-key labels
 * for the new state.
 */
final class EventScene extends BaseScene
{

	/**
	 * loadEvent overwrites positions 5-7 and 9-11 with the three decimal digits of the event id
	 * and sub. The array is static, so every instance shares it.
	 */
	public static char[] eventFileName = {'/', 'e', 'v', 't', '_', '0', '0', '0', '_', '0', '0', '0', '.', 'e', 'v', 't'};
	/**
	 * Chooses the state 0 path: either run the level transition and then event 0, or rebuild the
	 * field from the session's saved group, row and player position.
	 */
	private boolean restoring;
	/**
	 * Static, so getState() can read it without an instance, and it is written only through
	 * setState.
	 */
	private static int state;
	public static Limits view;
	public static Constants player;
	public static EventScene instance;
	private BattleScreen battle;
	private MessageQueue queue;
	private GameScreen overlay;
	private ItemMenu questBoard;
	private MenuScreen worldMap;
	private ShopScene shop;
	/**
	 * Passed to view.loadMap. Group 1 also restores HP and MP, and groups below 10 and from 10 up
	 * take different menu and music branches.
	 */
	private int mapGroup = 0;
	/**
	 * Its low 16 bits are kept and merged into startEntry when handleEvent moves to another map.
	 */
	private int stage;
	private int stageIndex;
	/**
	 * Entry passed to player.placeAtStart after a map load. handleEvent may pack a value's high
	 * half with the previous stage's low half into it.
	 */
	private int startEntry;
	private int shopKind;

	// pending flag set
	private boolean pendingLoad;
	private boolean pendingWorldMap;
	private boolean pendingEncounter;
	private boolean pendingBattleEnd;
	private boolean pendingEvent;
	private boolean pendingEventEnd;
	private boolean pendingJump;
	private boolean pendingBattle;
	private boolean pendingOverlayClose;
	/**
	 * Set by overlay close value 2, so the reload restores the saved player position and cursor
	 * tile instead of using startEntry.
	 */
	private boolean resumeSave;
	private boolean pendingWorldMapClose;
	private boolean pendingQuestBoard;
	private boolean pendingQuestBoardClose;
	private boolean pendingShop;
	private boolean pendingShopClose;
	/**
	 * Holds the requested id and sub even when loadEvent falls back to 999/999, because only the
	 * first pass writes these fields.
	 */
	private int eventId;
	private int eventSub;
	private int eventRow;
	/**
	 * Row run after a battle-interrupted jump; -1 means none.
	 */
	private int lossRow;
	private int targetId;
	/**
	 * -1 makes a jump unconditional. A type 10 event sets a group that the session's target group
	 * must match.
	 */
	private byte targetGroup;
	private int battleId;
	private byte[] eventData;
	/**
	 * Number of frames in a camera scroll, one per 8 units of the longest axis. scrollStep counts
	 * from 0 up to it.
	 */
	private int scrollSteps;
	private int scrollStep;
	private boolean skipped;
	private int subState;
	private int cursorIndex;

	private ImageBank metrics;
	private Sprite sprite;
	private Sprite cursor;

	/**
	 * Reused x,y buffers that avoid allocating each tick. lastPos also receives questTable map
	 * info as group and row.
	 */
	private int[] lastPos; {lastPos = new int[2];}
	private int[] fromPos; {fromPos = new int[2];}
	private int[] toPos; {toPos = new int[2];}
	/**
	 * Set to 0 to start the shared transition. A negative value marks it finished, and that value
	 * is written outside this class.
	 */
	public static int transitionStep = -1;
	public static int lastMapId = -1;
	public static int lastStage = -1;

	public static boolean transitioning = false;


	public static boolean skipFlag = false;


	EventScene(boolean restoring)
	{
		instance = this;
		this.restoring = restoring;
		cursor = new Sprite(Game.session.getSheet(), 0, 0);
		cursor.setAnim(4);
		metrics = Game.session.getSheet();
		// State 0 does the one-time setup on the first update.
		setState(0);
	}

	public final int getStage()
	{
		return stage;
	}

	public final int getMapGroup()
	{
		return mapGroup;
	}

	public final int getStageIndex()
	{
		return stageIndex;
	}

	/**
	 * Picks the looping field track: group 0 gives 19, group 3 gives 23, other groups below 10
	 * give 26, 10 to 45 give 20, and 46 and up give 21. Example: mapGroup 12 plays track 20.
	 */
	public final void playMapMusic()
	{
		int track;
		if(mapGroup < 10)
		{
			if(mapGroup == 0)
				track = 19;
			else if(mapGroup == 3)
				track = 23;
			else
				track = 26;
		}
		else
		if(mapGroup >= 46)
			track = 21;
		else
			track = 20;
		Game.playSound(track, true);
	}

	/**
	 * Makes at most two passes. The first pass uses the session's fallback script for 999/0 or a
	 * ResourceIndex entry, then a file named from the digits. If nothing loads, the second pass
	 * tries 999/999, which takes the session's default script. If both fail, eventData stays null.
	 */
	private void loadEvent(int eventId, int eventSub)
	{
		// second pass falls back to the 999/999 event
		int pass = 0;
		eventData = null;
		for(int i = 0; i < 2; i++)
		{
			if(pass == 0)
			{
				this.eventId = eventId;
				this.eventSub = eventSub;
			}
			if(pass == 0)
			{
				if(eventId == 999 && eventSub == 0)
					eventData = Game.session.getFallbackEvent();
				else
					eventData = ResourceIndex.loadEntry(eventId, eventSub);
				System.out.println((new StringBuffer()).append("Load Event(").append(eventId).append(", ").append(eventSub).append(")").toString());
			}
			if(eventData == null)
			{
				// Example: id 107 and sub 32 give "/evt_107_032.evt". Each number is taken modulo
				// 1000, so 1234 becomes "234".
				eventFileName[5] = (char)(48 + (eventId / 100) % 10);
				eventFileName[6] = (char)(48 + (eventId / 10) % 10);
				eventFileName[7] = (char)(48 + eventId % 10);
				eventFileName[9] = (char)(48 + (eventSub / 100) % 10);
				eventFileName[10] = (char)(48 + (eventSub / 10) % 10);
				eventFileName[11] = (char)(48 + eventSub % 10);
				String name = new String(eventFileName);
				if(eventId == 999 && eventSub == 999)
					eventData = Game.session.getDefaultEvent();
				else
					eventData = BattleScreen.readResourceBytes(name);
			}
			if(eventData != null)
				break;
			pass = 1;
			eventId = 999;
			eventSub = 999;
		}

	}

	/**
	 * Reads the script header: byte 0 is the group, 1 the flags, 2 the row, 3 the music, and with
	 * flag bit 1 the camera x,y as shorts at offsets 4 and 6. It needs eventData to be non-null.
	 */
	private void applyEventData()
	{
		Game.session.setFlag(eventId, eventSub);
		// A later type 10 event may set a target group again.
		targetGroup = -1;
		int group = eventData[0] & 0xff;
		int row = eventData[2] & 0xff;
		int flags = eventData[1] & 0xff;
		int bgm = eventData[3] & 0xff;
		boolean resumeMusic = true;
		if(1 <= bgm && bgm <= 13)
		{
			// Maps bgm 1..13 onto tracks 15..27. Example: bgm 10 gives track 24, which plays once,
			// and every other track loops.
			int track = (bgm + 15) - 1;
			boolean loop = track != 24;
			Game.playSound(track, loop);
			resumeMusic = false;
		}
		// The map is reloaded only when flag bit 2 is clear and the header's group or row differs
		// from the current one.
		if((flags & 2) == 0 && (group != mapGroup || row != stageIndex))
		{
			mapGroup = group;
			stageIndex = row;
			if(mapGroup == 1)
			{
				Game.session.restoreHp(9999);
				Game.session.restoreMp(999);
				stage = 0;
			} else
			{
				stage = Game.questTable.findMapIndex(Game.session.getCurrentQuest(), mapGroup, stageIndex);
			}
			view.loadMap(mapGroup, stageIndex);
			player.placeAtStart(0);
		}
		if(resumeMusic)
			playMapMusic();
		player.updateAnimation();
		view.setNpcsVisible(false);
		boolean gc = player.setState(2);
		if((flags & 1) != 0)
		{
			int x = BattleScreen.readShort(eventData, 4);
			int y = BattleScreen.readShort(eventData, 6);
			// A negative coordinate leaves the camera where it is.
			if(x >= 0 && y >= 0)
				view.setPosition(x, y);
			if(view.setScreenMode(2, -1))
				gc = true;
		} else
		if(view.setScreenMode(0, -1))
			gc = true;
		// The setState and setScreenMode calls each report whether resources were released, and a
		// single collection covers both.
		if(gc)
			System.gc();
		view.invalidateScreenRect(Limits.SCREEN_RECT);
	}

	/**
	 * Undoes applyEventData's hiding of NPCs and repaints the whole screen.
	 */
	private static void resetView()
	{
		view.invalidateScreenRect(Limits.SCREEN_RECT);
		view.setNpcsVisible(true);
	}

	/**
	 * A battleId of -1 is used for random encounters. Screen mode 1 receives the id so the view
	 * can prepare for that battle.
	 */
	private void beginBattle(int battleId)
	{
		player.resetMoveCount();
		boolean gc = player.setState(1);
		if(view.setScreenMode(1, battleId))
			gc = true;
		if(gc)
			System.gc();
		// Only one battle may exist at a time. If a previous one was never cleared through state
		// 2, it is reported and then replaced.
		if(battle != null)
			System.out.println("ERROR-202");
		battle = new BattleScreen(battleId);
		Scheduler.addChild(battle, this);
		setState(2);
	}

	/**
	 * Called after a map load. If an event sits on the player's tile it runs at once and saving
	 * begins. On false the caller fades in and waits instead.
	 */
	private boolean tryEventAtPlayer()
	{
		player.getPosition(lastPos);
		int index;
		if((index = view.findEventAt(lastPos)) >= 0)
		{
			eventRow = index;
			lossRow = -1;
			loadEvent(Game.session.getCurrentQuest(), eventRow);
			applyEventData();
			queue.load(eventData);
			eventData = null;
			setState(3);
			Game.session.beginSave();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Called once per tick. Each case handles at most one queued request and then breaks.
	 */
	public final void update()
	{
		switch(state)
		{
			default:
				break;

			case 1:
			{
				// Gates only player input. The pending requests below are processed even when the
				// field is not active.
				boolean active = true;
				if(Game.hud.isBusy())
					active = false;
				if(!Game.session.isReady())
					active = false;
				if(!player.canMove())
					active = false;
				// Requests are taken in a fixed priority: load, world map, quest board, shop,
				// encounter, event.
				if(pendingLoad)
				{
					// First pass: the fade is not done, so a fade is requested and state 10 waits.
					// When state 10 returns here with the fade done, the map is actually loaded.
					if(Game.session.isFadeDone())
					{
						pendingLoad = false;
						if(mapGroup == 1)
						{
							Game.session.restoreHp(9999);
							Game.session.restoreMp(999);
							stage = 0;
						}
						view.loadMap(mapGroup, stageIndex);
						playMapMusic();
						player.placeAtStart(startEntry);
						player.updateAnimation();
						if(!tryEventAtPlayer())
						{
							Game.session.requestFade(2, false);
							setState(10);
						}
					} else
					{
						Game.session.requestFade(2, true);
						setState(10);
					}
					break;
				}
				if(pendingWorldMap)
				{
					pendingWorldMap = false;
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					player.updateAnimation();
					worldMap = new MenuScreen(1);
					Scheduler.addChild(worldMap, this);
					setState(6);
					break;
				}
				if(pendingQuestBoard)
				{
					pendingQuestBoard = false;
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					questBoard = new ItemMenu();
					Scheduler.addChild(questBoard, this);
					setState(7);
					break;
				}
				if(pendingShop)
				{
					pendingShop = false;
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					// shopKind 0 opens shop mode 1 and any other value opens mode 0. The second
					// argument is false only in group 3.
					shop = new ShopScene(shopKind == 0 ? 1 : 0, 3 != mapGroup);
					Scheduler.addChild(shop, this);
					setState(9);
					break;
				}
				// Uses the same fade handshake as pendingLoad, with fade type 1, before the
				// encounter battle starts with track 15.
				if(pendingEncounter)
				{
					if(Game.session.isFadeDone())
					{
						pendingEncounter = false;
						beginBattle(-1);
						Game.session.beginSave();
						Game.playSound(15, true);
					} else
					{
						Game.session.requestFade(1, true);
						setState(10);
					}
					break;
				}
				if(pendingEvent)
				{
					pendingEvent = false;
					loadEvent(Game.session.getCurrentQuest(), eventRow);
					applyEventData();
					queue.load(eventData);
					eventData = null;
					setState(3);
					break;
				}
				// With nothing queued, input is polled. Key 0x8000 opens the world map below group
				// 10, where main quest 100 also needs flag 100/2, and opens the field menu (state
				// 8) from group 10 up.
				player.getPosition(lastPos);
				int mainQuest;
				mainQuest = Game.session.getMainQuest();
				if(active && Game.pauseTicks > 0)
				{
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					overlay = new GameScreen(2);
					Scheduler.addChild(overlay, this);
					setState(5);
				} else
				if(active && (Game.keys & 0x10000) != 0)
				{
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					overlay = new GameScreen(0);
					Scheduler.addChild(overlay, this);
					setState(5);
					Game.playSound(3, false);
				} else
				if(active && mapGroup < 10 && (Game.keys & 0x8000) != 0 && (mainQuest != 100 || mainQuest == 100 && Game.session.hasFlag(100, 2)))
				{
					boolean gc = player.setState(3);
					if(view.setScreenMode(3, -1))
						gc = true;
					if(gc)
						System.gc();
					worldMap = new MenuScreen(0);
					Scheduler.addChild(worldMap, this);
					setState(6);
					Game.playSound(3, false);
				} else
				if(active && mapGroup >= 10 && (Game.keys & 0x8000) != 0)
				{
					boolean gc = player.setState(2);
					if(view.setScreenMode(4, -1))
						gc = true;
					if(gc)
						System.gc();
					subState = 0;
					sprite = new Sprite(Game.session.getSheet(), 0, 0);
					sprite.setAnim(13);
					setState(8);
					Game.playSound(3, false);
				} else
				if(Game.needsRedraw && active && mapGroup < 10 && (Game.keys & 1) != 0)
				{
					// The new main quest id decides party changes: 102 adds member 3, 103 adds 4,
					// 104 removes 4, and 105 adds 4 again.
					Game.session.completeMainQuest();
					if(Game.session.getMainQuest() == 102)
						Game.session.joinParty(3);
					if(Game.session.getMainQuest() == 103)
						Game.session.joinParty(4);
					if(Game.session.getMainQuest() == 104)
						Game.session.leaveParty(4);
					if(Game.session.getMainQuest() == 105)
						Game.session.joinParty(4);
					Game.session.addAbility(1);
					Game.session.addAbility(3);
					Game.session.addAbility(0);
					Game.session.addAbility(2);
				} else
				if(Game.needsRedraw && active && mapGroup < 10 && (Game.keys & 0x80000) != 0)
					Game.session.setGoldAmount(10000);
				Game.display.flush();
				break;
			}

			case 2:
				// A result of 1 with no pending jump clears the matching sub-quest. It then runs
				// event 103/17 after a full HP/MP restore if the stage is unlocked, or else the
				// 999/0 fallback. Any other result returns to the field.
				if(pendingBattleEnd)
				{
					pendingBattleEnd = false;
					int rounds = BattleScreen.getBattleResult();
					Game.screens.remove(battle);
					Game.session.requestFade(0, false);
					battle = null;
					// The battle reference is dropped before collecting, so its resources can be
					// freed.
					System.gc();
					// A jump requested during the battle resumes with an event. The sub-quest is
					// cleared when the round count is 1, and otherwise a stored eventRow takes
					// precedence over lossRow.
					if(pendingJump)
					{
						pendingJump = false;
						int row = lossRow;
						if(rounds == 1)
						{
							if(Game.session.getSubQuest() == Game.session.getCurrentQuest())
								Game.session.setSubQuest(-1);
						} else
						if(eventRow >= 0)
							row = eventRow;
						if(row >= 0)
							loadEvent(Game.session.getCurrentQuest(), row);
						else
							loadEvent(999, 0);
						applyEventData();
						queue.load(eventData);
						eventData = null;
						setState(3);
						break;
					}
					if(rounds == 1)
					{
						if(Game.session.getSubQuest() == Game.session.getCurrentQuest())
							Game.session.setSubQuest(-1);
						if(Game.session.hasStageUnlock())
						{
							Game.session.restoreHp(9999);
							Game.session.restoreMp(999);
							loadEvent(103, 17);
						} else
						{
							loadEvent(999, 0);
						}
						applyEventData();
						queue.load(eventData);
						eventData = null;
						setState(3);
						break;
					}
					boolean gc = player.setState(0);
					if(view.setScreenMode(0, -1))
						gc = true;
					if(gc)
						System.gc();
					// After a battle the camera snaps to the player without scrolling.
					player.getFrontLayer().copyPos(lastPos);
					view.clampView(lastPos, toPos);
					view.setPosition(toPos[0], toPos[1]);
					setState(1);
					playMapMusic();
					break;
				}
				break;

			// Moves the camera linearly. Example: from (0,0) to (40,20) over 5 steps gives (8,4)
			// at step 1. The last step uses toPos exactly, so truncation never leaves the camera
			// short.
			case 4:
				scrollStep++;
				int dx = toPos[0] - fromPos[0];
				int dy = toPos[1] - fromPos[1];
				int x;
				int y;
				if(scrollStep >= scrollSteps)
				{
					x = toPos[0];
					y = toPos[1];
				} else
				{
					x = ((dx * scrollStep) / scrollSteps + fromPos[0]);
					y = ((dy * scrollStep) / scrollSteps + fromPos[1]);
				}
				view.setPosition(x, y);
				if(scrollStep >= scrollSteps)
				{
					player.setState(0);
					setState(1);
				}
				break;

			case 10:
				// Waits until the session reports no pending fade.
				if(!Game.session.isPending())
					setState(1);
				break;

			case 3:
				if(pendingLoad)
				{
					pendingLoad = false;
					view.loadMap(mapGroup, stageIndex);
					player.placeAtStart(0);
					break;
				}
				if(pendingEventEnd)
				{
					pendingEventEnd = false;
					queue.close();
					resetView();
					boolean gc = player.setState(0);
					if(view.setScreenMode(0, -1))
						gc = true;
					if(gc)
						System.gc();
					setState(1);
					break;
				}
				// While the script runs, handleEvent only sets flags here. Key 0x8000 asks the
				// queue to skip ahead.
				if(queue.isRunning())
				{
					if((Game.keys & 0x8000) != 0)
						queue.skip();
					break;
				}
				if(!queue.isRunning())
				{
					// A pending battle takes precedence over a jump, and if neither starts a new
					// script the camera returns to the player.
					pendingEventEnd = false;
					skipped = queue.wasSkipped();
					queue.close();
					resetView();
					boolean move = true;
					if(pendingBattle)
					{
						pendingBattle = false;
						beginBattle(battleId);
						move = false;
						int id = 16;
						// These battle ids use track 17 instead of 16.
						if(battleId == 18 || battleId == 25 || battleId == 42 || battleId == 50 || battleId == 51)
							id = 17;
						Game.playSound(id, true);
					} else
					if(pendingJump)
					{
						pendingJump = false;
						// The jump goes to targetId when the target group matches the session's,
						// and to eventRow when no target group is set.
						if(targetGroup < 0 || targetGroup >= 0 && Game.session.getTargetGroup() == targetGroup)
						{
							int level = targetGroup < 0 || targetGroup < 0 || Game.session.getTargetGroup() != targetGroup ? eventRow : targetId;
							// A requested start on quest 100 sets and clears fixed flags, forces
							// row 3 and then skips that script. The start request is cleared only
							// once quest 100 row 3 has loaded.
							if(GameMenu.startRequested && queue.startPending)
							{
								Game.session.setFlag(Game.session.getCurrentQuest(), 0);
								Game.session.setFlag(Game.session.getCurrentQuest(), 35);
								Game.session.setFlag(Game.session.getCurrentQuest(), 1);
								Game.session.clearFlag(Game.session.getCurrentQuest(), 33);
								Game.session.clearFlag(Game.session.getCurrentQuest(), 34);
								Game.session.setFlag(Game.session.getCurrentQuest(), 26);
								Game.session.setFlag(Game.session.getCurrentQuest(), 38);
								Game.session.setFlag(Game.session.getCurrentQuest(), 2);
								level = 3;
							}
							loadEvent(Game.session.getCurrentQuest(), level);
							applyEventData();
							queue.load(eventData);
							eventData = null;
							move = false;
							if(GameMenu.startRequested && queue.startPending)
								queue.skip();
							if(Game.session.getCurrentQuest() == 100 && level == 3)
							{
								GameMenu.startRequested = false;
								queue.startPending = false;
							}
						}
					}
					if(move)
					{
						boolean gcMove = player.setState(0);
						if(view.setScreenMode(0, -1))
							gcMove = true;
						if(gcMove)
							System.gc();
						player.getFrontLayer().copyPos(lastPos);
						view.getViewOrigin(fromPos);
						view.clampView(lastPos, toPos);
						int deltaX = Math.abs(toPos[0] - fromPos[0]);
						int deltaY = Math.abs(toPos[1] - fromPos[1]);
						boolean animate = true;
						// Scrolls only when not skipped and the camera must move more than 8 in
						// either axis. Example: a distance of 20 gives 20/8 = 2, and 16 < 20
						// raises it to 3 steps, so this is the ceiling of distance/8.
						if(!skipped && (deltaX > 8 || deltaY > 8))
						{
							int distance = Math.max(deltaX, deltaY);
							scrollSteps = distance / 8;
							if((scrollSteps << 3) < distance)
								scrollSteps++;
							scrollStep = 0;
							animate = true;
						} else
						{
							view.setPosition(toPos[0], toPos[1]);
							animate = false;
						}
						if(animate)
						{
							player.setState(4);
							setState(4);
							break;
						}
						// After event 107/32 the overlay opens in mode 1, but only when the camera
						// snapped. A scroll breaks out above first.
						if(eventId == 107 && eventSub == 32)
						{
							boolean gc = player.setState(3);
							if(view.setScreenMode(3, -1))
								gc = true;
							if(gc)
								System.gc();
							overlay = new GameScreen(1);
							Scheduler.addChild(overlay, this);
							setState(5);
						} else
						{
							setState(1);
						}
					}
				}
				break;

			case 5:
				// Overlay close with pendingLoad (values 1 and 2) reloads the map. value 2
				// restores the saved position, otherwise the player is placed at startEntry.
				if(pendingOverlayClose)
				{
					if(pendingLoad)
					{
						pendingOverlayClose = false;
						pendingLoad = false;
						Game.screens.remove(overlay);
						overlay = null;
						Game.session.reset();
						System.gc();
						boolean gc = player.setState(0);
						if(gc)
							System.gc();
						if(mapGroup == 1)
						{
							Game.session.restoreHp(9999);
							Game.session.restoreMp(999);
							stage = 0;
						}
						view.loadMap(mapGroup, stageIndex);
						playMapMusic();
						if(resumeSave)
						{
							player.moveTo(Game.session.getPlayerPos());
							view.setCursorState(Game.session.getCursorTile());
						} else
						{
							player.placeAtStart(startEntry);
						}
						Game.session.requestFade(2, false);
						setState(10);
					} else
					{
						pendingOverlayClose = false;
						Game.screens.remove(overlay);
						overlay = null;
						Game.session.reset();
						System.gc();
						boolean gc = player.setState(0);
						if(view.setScreenMode(0, -1))
							gc = true;
						if(gc)
							System.gc();
						setState(1);
					}
					break;
				}
				break;

			case 6:
				if(pendingWorldMapClose)
				{
					// The world map is torn down only once no map change is pending. A pending change
					// first starts the shared transition, and pendingLoad clears after
					// transitionStep drops below zero, which something outside this method must
					// set.
					if(!pendingLoad)
					{
						pendingWorldMapClose = false;
						int m = worldMap.getMode();
						Game.screens.remove(worldMap);
						worldMap = null;
						System.gc();
						boolean gc = player.setState(0);
						if(view.setScreenMode(0, -1))
							gc = true;
						if(gc)
							System.gc();
						setState(1);
						// A world map opened through pendingWorldMap (mode 1) places the player at
						// the entry chosen by handleEvent.
						if(m == 1)
							player.placeAtStart(startEntry);
						if(transitioning)
						{
							playMapMusic();
							player.placeAtStart(startEntry);
							if(!tryEventAtPlayer())
							{
								Game.session.requestFade(2, false);
								setState(10);
							}
							transitioning = false;
						}
					}
					if(pendingLoad)
					{
						// Logged on every tick while the map change is waiting.
						System.out.println("_bChgMap");
						if(!transitioning)
						{
							transitioning = true;
							transitionStep = 0;
							skipFlag = false;
							EventScene.lastMapId = mapGroup;
							EventScene.lastStage = stageIndex;
							return;
						}
						if(transitionStep < 0)
						{
							pendingLoad = false;
							return;
						}
					}
					break;
				}
				break;

			case 7:
				if(pendingQuestBoardClose)
				{
					pendingQuestBoardClose = false;
					Game.screens.remove(questBoard);
					questBoard = null;
					System.gc();
					boolean gc = player.setState(0);
					if(view.setScreenMode(0, -1))
						gc = true;
					if(gc)
						System.gc();
					setState(1);
					break;
				}
				break;

			// Field menu. subState 0 is the root, 1 is a yes/no prompt with cursorIndex 0 meaning
			// yes, and 2 is a hint. Both sprites advance one frame every tick.
			case 8:
				sprite.advanceFrame();
				cursor.advanceFrame();
				if(subState == 0)
				{
					if((Game.keys & 0x8000) != 0)
					{
						sprite = null;
						boolean gc = player.setState(0);
						if(view.setScreenMode(0, -1))
							gc = true;
						if(gc)
							System.gc();
						setState(1);
						break;
					}
					if((Game.keys & 0x10000) != 0)
					{
						if(Game.session.hasStageUnlock())
						{
							subState = 2;
							Effects.setBarLabels(72, 73);
						} else
						{
							subState = 1;
							Effects.setBarLabels(84, 73);
						}
						cursorIndex = 1;
					}
				} else
				if(subState == 1)
				{
					if(Game.pauseTicks > 0)
						cursorIndex = 1;
					else
					if((Game.keys & 0x8000) != 0)
					{
						subState = 0;
						Effects.setBarLabels(78, 73);
					} else
					if((Game.keys & 0x14020) != 0)
					{
						// Confirming yes resets the session and returns to group 1 row 0 with HP
						// and MP restored, then fades in through state 10.
						if(cursorIndex == 0)
						{
							Game.session.resetState();
							mapGroup = 1;
							stageIndex = 0;
							startEntry = 0;
							ResourceIndex.reset();
							sprite = null;
							boolean gc = player.setState(0);
							if(view.setScreenMode(0, -1))
								gc = true;
							if(gc)
								System.gc();
							Game.session.restoreHp(9999);
							Game.session.restoreMp(999);
							stage = 0;
							view.loadMap(mapGroup, stageIndex);
							player.placeAtStart(startEntry);
							Game.session.requestFade(2, false);
							setState(10);
							playMapMusic();
						} else
						{
							subState = 0;
							Effects.setBarLabels(78, 73);
						}
					} else
					if((Game.keys & 0x404) != 0)
						cursorIndex = 0;
					else
					if((Game.keys & 0x900) != 0)
						cursorIndex = 1;
					// Keeps the cursor beside the prompt, 10 units lower for the second option.
					cursor.setPos(metrics.getTileOffsetX(68, 15), metrics.getTileOffsetY(68, 15) + cursorIndex * 10);
				} else
				if(subState == 2)
				{
					if((Game.keys & 0x8000) != 0 || (Game.keys & 0x4020) != 0)
					{
						subState = 0;
						Effects.setBarLabels(78, 73);
						break;
					}
				}
				break;

			case 9:
				if(pendingShopClose)
				{
					pendingShopClose = false;
					Game.screens.remove(shop);
					shop = null;
					System.gc();
					boolean gc = player.setState(0);
					if(view.setScreenMode(0, -1))
						gc = true;
					if(gc)
						System.gc();
					setState(1);
					break;
				}
				break;

			case 0:
				// The guard stops setup from repeating. On the restore path transitioning becomes
				// true on the first tick, and later ticks only wait for transitionStep to turn
				// negative.
				if(!transitioning)
				{
					Game.session.reset();
					queue = new MessageQueue();
					Scheduler.addChild(queue, this);
					Scheduler.addChild(view = new Limits(), this);
					Scheduler.addChild(player = new Constants(), this);
					Game.session.initSounds();
					for(int i = 0; i < 28; i++)
						Game.session.loadSound(i);
					Game.session.finishInit();
				}
				if(restoring)
				{
					if(!transitioning)
					{
						ResourceIndex.loadLevel(Game.session.getCurrentQuest());
						transitioning = true;
						transitionStep = 0;
						skipFlag = false;
						EventScene.lastMapId = mapGroup;
						EventScene.lastStage = stageIndex;
					}
					else if(transitionStep < 0)
					{
						transitioning = false;
						loadEvent(Game.session.getCurrentQuest(), 0);
						applyEventData();
						queue.load(eventData);
						eventData = null;
						setState(3);
					}
				} else
				{
					mapGroup = Game.session.getEventGroup();
					stageIndex = Game.session.getEventRow();
					stage = Game.session.getStage();
					view.loadMap(mapGroup, stageIndex);
					playMapMusic();
					player.moveTo(Game.session.getPlayerPos());
					view.setCursorState(Game.session.getCursorTile());
					// Entering state 1 refreshes the title bar and labels before the state changes
					// again to wait for the fade.
					setState(1);
					Game.session.requestFade(2, false);
					setState(10);
				}
				break;
		}
	}

	/**
	 * True only in the field state with no queued request and the same readiness checks that gate
	 * input in update().
	 */
	public final boolean isIdle()
	{
		return state == 1 && !pendingEvent && !pendingEncounter && !pendingShop && !pendingQuestBoard && !pendingWorldMap && !pendingLoad && !Game.hud.isBusy() && Game.session.isReady() && player.canMove();
	}

	public final void onShow()
	{
	}

	public final void paintOver()
	{
		if(state == 3)
		{
			// The clip starts at y = -20, so the 20-unit strip above the origin is blacked out
			// while an event runs.
			Game.graphics.setClip(0, -20, 176, 220);
			Game.graphics.setColor(0);
			Game.graphics.fillRect(0, -20, 176, 20);
		} else
		if(state == 8)
			if(subState == 1)
			{
				GameScreen.drawCursorLine(cursorIndex);
				cursor.draw(Game.graphics);
			} else
			if(subState == 2)
				GameScreen.drawHint(sprite);
	}

	/**
	 * Clears the static references so the stopped scene is no longer reachable through them.
	 */
	public final void onStop()
	{
		view = null;
		player = null;
		instance = null;
	}

	/**
	 * Dispatches on the pair of event type and current state, and pairs that match nothing are
	 * ignored. Type 9 in the field requests a map change.
	 */
	public final void handleEvent(int type, int value)
	{
		if(type == 9 && state == 1)
		{
			Effects.setBarLabels(72, 72);
			if(mapGroup >= 10)
			{
				int prevRaw = stage;
				// The low 16 bits of value carry a signed stage, and a negative stage resets to
				// group 1. The high 16 bits are merged with the low half of the previous stage
				// into startEntry.
				stage = (short)value;
				if(stage < 0)
				{
					mapGroup = 1;
					stageIndex = 0;
					startEntry = 0;
					stage = 0;
					ResourceIndex.reset();
				} else
				{
					Game.questTable.fillMapInfo(Game.session.getCurrentQuest(), stage, lastPos);
					mapGroup = lastPos[0];
					stageIndex = lastPos[1];
					// Example: value 0x00050003 with a previous stage of 2 gives stage 3 and
					// startEntry 0x00050002.
					startEntry = ((value & 0xffff0000) | (prevRaw & 0xffff));
				}
				pendingLoad = true;
				return;
			}
			int prevRaw = stage;
			// A negative index opens the world map instead of changing the map. Group 2 passes
			// flags 3 to it.
			short idx = (short)value;
			if(idx < 0)
			{
				if(mapGroup == 2)
					startEntry = 3;
				else
					startEntry = 0;
				pendingWorldMap = true;
				return;
			}
			stage = idx;
			startEntry = ((value & 0xffff0000) | (prevRaw & 0xffff));
			// Index 0 goes to group 1, index 1 to 1 + groupB, index 2 to 1 + groupC, and any other
			// index to group 2.
			if(idx == 0)
				mapGroup = 1;
			else
			if(idx == 1)
				mapGroup = 1 + Game.session.getGroupB();
			else
			if(idx == 2)
				mapGroup = 1 + Game.session.getGroupC();
			else
				mapGroup = 2;
			stageIndex = 0;
			pendingLoad = true;
			return;
		}
		// The same event type means two different things: outside state 2 it starts a battle,
		// and inside state 2 it ends one.
		if(type == 0 && state != 2)
		{
			Effects.setBarLabels(72, 72);
			pendingEncounter = true;
			return;
		}
		if(type == 0 && state == 2)
		{
			pendingBattleEnd = true;
			return;
		}
		if(type == 1 && state != 3)
		{
			eventRow = value;
			lossRow = -1;
			pendingEvent = true;
			return;
		}
		// Ends the current script and queues another. State 1 then runs eventRow, which was set
		// earlier.
		if(type == 1 && state == 3)
		{
			pendingEventEnd = true;
			pendingEvent = true;
			return;
		}
		if(type == 7 && state == 3)
		{
			// The low half is the signed row and the high half, shifted arithmetically, is
			// lossRow. Example: 0x00040007 gives row 7 and lossRow 4, and 0xFFFF0007 gives lossRow
			// -1.
			eventRow = (short)value;
			lossRow = value >> 16;
			pendingJump = true;
			return;
		}
		if(type == 10 && state == 3)
		{
			// The low 16 bits give targetId, and bits 16-23 become the signed target group.
			targetId = (short)value;
			targetGroup = (byte)(value >> 16);
			pendingJump = true;
			return;
		}
		if(type == 8 && state == 3)
		{
			battleId = value;
			pendingBattle = true;
			return;
		}
		if(type == 2 && state == 3)
		{
			pendingEventEnd = true;
			return;
		}
		// Value 1 starts again from group 1 row 0, value 2 resumes the saved map, and any other
		// value just closes the overlay.
		if(type == 3 && state == 5)
		{
			pendingOverlayClose = true;
			resumeSave = false;
			if(value == 1)
			{
				pendingLoad = true;
				Effects.setBarLabels(72, 72);
				mapGroup = 1;
				stageIndex = 0;
				startEntry = 0;
				ResourceIndex.reset();
				return;
			} else
			if(value == 2)
			{
				resumeSave = true;
				pendingLoad = true;
				Effects.setBarLabels(72, 72);
				mapGroup = Game.session.getEventGroup();
				stageIndex = Game.session.getEventRow();
				stage = Game.session.getStage();
				return;
			}
		} else
		if(type == 4 && state == 6)
		{
			pendingWorldMapClose = true;
			// A value of 0 closes the map with no change.
			if(value == 0)
				return;
			// Values 100 and 101 select quest 1 and 2, and higher values reset the state without
			// selecting a quest. The map then comes from the quest table at stage 0.
			if(value >= 100)
			{
				player.resetMoveCount();
				Game.session.resetState();
				if(value == 100)
					Game.session.selectQuest(1);
				else
				if(value == 101)
					Game.session.selectQuest(2);
				stage = 0;
				Game.questTable.fillMapInfo(Game.session.getCurrentQuest(), stage, lastPos);
				mapGroup = lastPos[0];
				stageIndex = lastPos[1];
				startEntry = 0;
				ResourceIndex.loadLevel(Game.session.getCurrentQuest());
				pendingLoad = true;
				Effects.setBarLabels(72, 72);
				return;
			}
			// A world map value v selects map group v - 1, row 0. Choosing the current group at row 0
			// changes nothing.
			if(mapGroup != value - 1 || stageIndex != 0)
			{
				int prevMapGroup = mapGroup;
				mapGroup = value - 1;
				stageIndex = 0;
				// Group 1 gives stage 0, groups 2..9 give stage 2, and any other group, including
				// 0, gives stage 3.
				if(mapGroup == 1)
					stage = 0;
				else
				if(1 <= mapGroup && mapGroup < 1)
					stage = 1;
				else
				if(1 <= mapGroup && mapGroup < 10)
					stage = 2;
				else
					stage = 3;
				startEntry = 0;
				// Entering group 2 from a group between 1 and 9 uses entry 2, otherwise entry 0.
				if(mapGroup == 2)
				{
					if(1 <= (prevMapGroup) && (prevMapGroup) < 1)
						startEntry = 1;
					else
					if(1 <= (prevMapGroup) && (prevMapGroup) < 10)
						startEntry = 2;
				}
				ResourceIndex.loadLevel(Game.session.getCurrentQuest());
				pendingLoad = true;
				Effects.setBarLabels(72, 72);
				return;
			}
		} else
		{
			// Types 5 and 6 open and close the quest board, and types 11 and 12 open and close the
			// shop. Each is accepted only in its matching state.
			if(type == 5 && state == 1)
			{
				pendingQuestBoard = true;
				return;
			}
			if(type == 6 && state == 7)
			{
				pendingQuestBoardClose = true;
				return;
			}
			if(type == 11 && state == 1)
			{
				shopKind = value;
				pendingShop = true;
				return;
			}
			if(type == 12 && state == 9)
				pendingShopClose = true;
		}
	}

	public static int getState()
	{
		return state;
	}

	/**
	 * In groups 1..9 the right label is 72 while main quest 100 lacks flag 100/2, matching the
	 * world map gate in update(), and 86 otherwise. Other groups use 76.
	 */
	public final void showFieldLabels()
	{
		int rightLabel;
		if(1 <= mapGroup && mapGroup < 10)
		{
			int id;
			if((id = Game.session.getMainQuest()) == 100 && (id != 100 || !Game.session.hasFlag(100, 2)))
				rightLabel = 72; else
				rightLabel = 86;
		} else
		{
			rightLabel = 76;
		}
		Effects.setBarLabels(74, rightLabel);
	}

	private void setState(int s)
	{
		// Clearing keys stops a press from the old state from also acting in the new one. The
		// display is flushed after the label changes.
		Game.clearKeys();
		EventScene.state = s;
		switch(s)
		{
			case 1:
				// The title strip shows the place again (an event leaves it black).
				Game.titleBar.markDirty();
				// The soft-key labels are left as they are while an encounter is queued.
				if(!pendingEncounter)
					showFieldLabels();
				break;

			case 8:
				Effects.setBarLabels(78, 73);
				break;

			case 2:
				Effects.setBarLabels(72, 72);
				break;

			case 3:
				// During an event the right label depends on Constants.sawSpecialTile.
				if(Constants.sawSpecialTile)
				{
					Effects.setBarLabels(72, 72);
				} else
				{
					Effects.setBarLabels(72, 81);
				}
				break;

			case 4:
				Effects.setBarLabels(72, 72);
				break;

			case 6:
				if((MenuScreen.hintFlags & 1) == 0)
					Effects.setBarLabels(72, 72);
				else
					Effects.setBarLabels(84, 73);
				break;

			case 7:
				Effects.setBarLabels(135, 73);
				break;
		}
		Game.display.flush();
	}
}
