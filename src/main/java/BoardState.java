/*
 * Runs one side of a turn-based battle as a phase machine that advances once per frame. The
 * no-argument constructor builds the three-slot player side (mode 0), whose HP, MP and other stats
 * are read and written through BattleScreen. The level constructor builds an enemy group (mode 1)
 * that owns Unit and Combatant objects. The two instances drive each other: the acting side
 * computes damage on the target side, creates its projectiles and number displays, and sets its
 * phase. Targets, damage, heals, misses, kills and ailment rolls are staged in the EntitySlots
 * arrays and are applied only after projectilesActive and effectsActive, recomputed at the end of
 * every update, report that the animations have finished. paint and paintOverlay draw badges,
 * shadows, cursors, names and bars from the same state, and the static half parses CharacterData
 * records and filters them by unlock state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on the phase and cursor state it inherits (getPhase and setPhase, getChoice and
 * setChoice, getIndex and setIndex, isReady, reset, clearSelection); every turn step below is one
 * value of that phase.
 */
public final class BoardState extends TurnState implements Controllable {
    /**
     * One entry per member, true while it guards. It is set by command 2 and cleared in phase 3,
     * changes the hit reaction to anim 8, and is passed into enemy damage.
     */
    public boolean[] guarding;
    /**
     * 0 for the player side built by the no-argument constructor, 1 for an enemy group built from
     * a level. Almost every method branches on it first, so a method can behave quite differently
     * on the two instances.
     */
    private int mode = 0;
    /**
     * Current step of processStatusEffects, 0 to 4. It returns to 0 when step 4 finishes, or in
     * mode 1 when a poison kill hands over to phase 21.
     */
    private int effectStep;
    /**
     * Set when a sleeping or paralysed unit must lose its action. In mode 1, phase 26 reads it to
     * return to phase 2 instead of acting in phase 7, and then clears it.
     */
    public boolean turnSkipped;
    /**
     * One sprite per slot, positioned from positions. Mode 0 leaves a slot null when it has no
     * character id.
     */
    private Sprite[] sprites;
    /**
     * HUD cursors, one per unit, all on anim 4; drawCursors picks which ones to draw.
     */
    private Sprite[] cursorSprites;
    /**
     * Mode 0 holds one sheet per member slot. Mode 1 holds one sheet per levelIds entry, reached
     * through findLevelIndex, so it is not indexed by slot.
     */
    private ImageBank[] sheets;
    /**
     * Status queues indexed by slot. Codes 3 to 9 are queued by applyStatusAilments and removed by
     * applyStatusChange.
     */
    public SkillQueue[] statuses;
    /**
     * Built by createProjectiles and indexed by target slot. Unselected slots stay null.
     */
    private Font2[] projectiles;
    /**
     * Number and effect displays indexed by slot. Several phases and processStatusEffects also
     * treat a null array as "not created yet for this step".
     */
    private DigitDisplay[] effects;
    private EntitySlots state;
    private int[] positions;
    /**
     * Identity order 0, 1, 2 set by initSlotOrder.
     */
    private int[] slotOrder;
    /**
     * Anim that a member returns to after a hit reaction in phase 22. It starts at 1 for every
     * member.
     */
    private int[] idleAnims;
    /**
     * Slot of the unit acting this turn, or -1 when none. Only setSelectedUnit writes it, and only
     * with -1 or a value below unitCount.
     */
    private int selectedUnit;
    /**
     * Fallback that getFirstTarget returns when no slot is selected.
     */
    private int targetUnit;
    /**
     * Attack anim chosen in phase 13 or 104 (31, or 32 when the hit type is 2). Phases 16 and 107
     * test the hit frame against this anim.
     */
    private int attackAnim;
    /**
     * Static scratch x,y pairs for the walk interpolation. All instances share them, so each value
     * is filled and used within a single phase call.
     */
    private static int[] tmpA = new int[2];
    private static int[] tmpB = new int[2];
    private static int[] tmpC = new int[2];
    private static int[] tmpD = new int[2];
    /**
     * Latches true once the attack anim reaches its hit frame. Cleared in phases 15 and 106 and in
     * mode 1 phase 7, then tested in 16, 107 and 8.
     */
    private boolean hitTriggered;
    /**
     * Frame counter for the walk and wait phases. It is static and so shared by both sides, and
     * each movement sets it back to 0 before starting.
     */
    private static int moveStep = 0;
    /**
     * Damage badges drawn over units. badgeStage runs 0 to 4, and badgeCount counts the hits since
     * the last stage change.
     */
    private Sprite[] badges;
    private int[] badgeStage;
    private int[] badgeCount;
    /**
     * Per-slot amount of the pending HP change already shown by the bars, with -1 meaning no bar
     * for that slot. null means bars are off.
     */
    public int[] barProgress = null;
    /**
     * Frame counter used by phases 59 and 60 to wait 20 frames.
     */
    private int waitTicks;
    /**
     * Records parsed by loadRecords and shared by every instance.
     */
    static CharacterData[] records;
    private static boolean cheatEnabled = false;
    /**
     * Row of Controllable.formations and the level passed to BattleScreen for counts and
     * coordinates.
     */
    private int levelIndex;
    /**
     * 3 for the player side. The level constructor replaces it with the level's enemy count before
     * creating sprites.
     */
    private int unitCount = 3;
    private Unit[] units;
    private Combatant[] combatants;
    /**
     * Ids that sheets, palettes and frame tables are built for. Id 2100 takes a separate path.
     */
    private int[] levelIds;
    private int[] slotIds;
    /**
     * Four-int rectangle scratch used for dirty regions, label boxes and measured frames.
     */
    private int[] textBox;
    private int[] tmpRect;
    private int[] cursorPos;
    /**
     * One short per enemy slot, written by setSpriteFlag and read back by getSpriteFlag.
     */
    private short[] spriteFlags;
    /**
     * Anim rows for frameTable, as this class reads them: index 0 idle, 1 idle below a quarter of
     * max HP, 3 the opening anim, 4 a miss, 5 a hit, 6 a critical hit, and 7 or 8 the action anim
     * picked in phase 7.
     */
    public static final int[] ANIM_FRAMES_A = {0, 1, 2, 3, 4, 6, 7, 8, 9};
    /**
     * Used instead of ANIM_FRAMES_A for units whose id is 2100.
     */
    public static final int[] ANIM_FRAMES_B = {1, 2, 18, 12, 15, 26, 27, 10, 31};
    /**
     * One anim row per levelIds entry, holding ANIM_FRAMES_A or ANIM_FRAMES_B.
     */
    public int[][] frameTable = null;
    /**
     * Pool used when the level constructor receives no ids. Each slot draws from it independently,
     * so repeats can occur.
     */
    private static final int[] RANDOM_ENEMY_IDS = {1000, 1010, 1020, 1030, 1040, 1050};
    private int[] randomEnemyIds;
    /**
     * Palette per levelIds entry, taken from the last character of the id.
     */
    private int[] paletteIndex;
    /**
     * When true, paintOverlay draws name labels and HP bars. Mode 1 phase 1 sets it until every
     * unit is idle.
     */
    private boolean showHealth;
    /**
     * Remaining visible height of each dying sprite during the death fade of phases 21 and 30. 0
     * means no fade.
     */
    private int[] fadeHeights;
    private Sprite[] deathSprites;
    /**
     * Loaded once from BattleScreen resource 14 on the first kill outside lite mode, then reused.
     */
    private ImageBank deathSheet;
    /**
     * When true, getPrimaryRecords and getSecondaryRecords return every record of their kind,
     * unlocked or not.
     */
    public static boolean forcedUnlock = false;

    BoardState() {
        attackAnim = 0;
        hitTriggered = false;
        try {
            sprites = new Sprite[3];
            sheets = new ImageBank[3];
            guarding = new boolean[3];
            positions = new int[6];
            idleAnims = new int[3];
            for (int i = 0; i < idleAnims.length; i++) {
                idleAnims[i] = 1;
            }
            // The first six basePositions entries are the three front-row x,y pairs and the next
            // six are the back-row pairs. The loop only copies them into these two arrays.
            int[] frontPositions = new int[6];
            int[] backPositions = new int[6];
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    for (int i1 = 0; i1 < 3; i1++) {
                        frontPositions[i1 << 1] = Controllable.basePositions[i1 << 1];
                        frontPositions[(i1 << 1) + 1] = Controllable.basePositions[(i1 << 1) + 1];
                    }
                } else {
                    for (int i1 = 0; i1 < 3; i1++) {
                        backPositions[i1 << 1] = Controllable.basePositions[6 + (i1 << 1)];
                        backPositions[(i1 << 1) + 1] = Controllable.basePositions[6 + (i1 << 1) + 1];
                    }
                }
            }
            // A formation slot 0 to 2 puts the member in row 0 at that column, and 3 to 5 puts it
            // in row 1 at slot minus 3. For example, slot 4 calls setRowFlag(1, 1). Members with
            // no slot or a slot of 6 or more are left alone.
            for (int i = 0; i < 3; i++) {
                int member = BattleScreen.getCharacterId(i);
                if (Game.session.getFormationSlot(member) >= 0 && Game.session.getFormationSlot(member) < 6) {
                    BattleScreen.setRowFlag(Game.session.getFormationSlot(member) < 3
                                    ? Game.session.getFormationSlot(member)
                                    : Game.session.getFormationSlot(member) - 3,
                            Game.session.getFormationSlot(member) < 3 ? 0 : 1);
                }
            }
            // Each player slot takes its own index's coordinates from the row BattleScreen now
            // reports. Slots that are not player units keep 0,0 in positions.
            for (int i = 0; i < 3; i++) {
                if (isPlayerUnit(i)) {
                    int i1 = i << 1;
                    if (BattleScreen.getMemberRow(i) == 0) {
                        positions[i1] = frontPositions[i1];
                        positions[i1 + 1] = frontPositions[i1 + 1];
                    } else {
                        positions[i1] = backPositions[i1];
                        positions[i1 + 1] = backPositions[i1 + 1];
                    }
                }
            }
            // Uses unitCount, which is still the field default of 3 here.
            initSprites();
            state = new EntitySlots();
            state.reset();
            selectedUnit = -1;
            targetUnit = -1;
            for (int i = 0; i < 3; i++) {
                // Uses the sheet cached in Game.session when there is one. Otherwise the resource
                // name is read with position 5 set to the slot digit, so slot 2 uses '2'. Slots
                // with sheet index -1 get no sprite.
                int sheetIndex = BattleScreen.getCharacterId(i);
                if (sheetIndex != -1) {
                    sheets[i] = Game.session.loadSheet(sheetIndex);
                    if (sheets[i] != null) {
                        sheets[i].restoreImages();
                    } else {
                        Game.resourceName[5] = (char) (i + 48);
                        byte[] data = BattleScreen.readResourceBytes(new String(Game.resourceName));
                        sheets[i] = new ImageBank();
                        sheets[i].load(data, 0);
                    }
                    // Anim 12 is the opening pose that phase 0 forces and waits on before the
                    // first turn.
                    sprites[i] = new Sprite(sheets[i], 0, 0);
                    sprites[i].setAnim(12);
                    sprites[i].setPos(positions[i << 1], positions[(i << 1) + 1]);
                    BattleScreen.addItem(sprites[i]);
                }
            }
            // A queue is made for all three slots, including slots whose sprite stayed null.
            statuses = new SkillQueue[3];
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = new SkillQueue(sprites[i]);
            }
            initSlotOrder();
            // Must run after the sprites and statuses exist; it feeds each living member's
            // equipment into BattleScreen.
            applyEquipment();
            badges = new Sprite[3];
            badgeStage = new int[3];
            badgeCount = new int[3];
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        mode = 0;
    }

    /**
     * True when the slot holds a character that has a formation slot of 0 or more. Unlike
     * isPlayerUnit it does not require that slot to be below 6.
     */
    public static boolean hasUnit(int slot) {
        int member;
        if ((member = BattleScreen.getCharacterId(slot)) < 0) {
            return false;
        }
        if (Game.session.getFormationSlot(member) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for a slot whose character has a formation slot from 0 to 5; any other value, or
     * no character, gives false.
     */
    public static boolean isPlayerUnit(int slot) {
        int member;
        if ((member = BattleScreen.getCharacterId(slot)) < 0) {
            return false;
        }
        int formationSlot;
        if ((formationSlot = Game.session.getFormationSlot(member)) < 0) {
            return false;
        }
        if (formationSlot < 6) {
            return true;
        }
        return false;
    }

    /**
     * In mode 0 only slots holding a placed player unit with HP (stat 1) above 0 count as
     * standing. In mode 1 every unit's hp is checked. With no standing unit, including an empty
     * loop, the result is true.
     */
    public final boolean allDefeated() {
        for (int i = 0; i < sprites.length; i++) {
            if (mode == 0 && hasUnit(i) && isPlayerUnit(i) && BattleScreen.getStat(i, 1) > 0
                    || mode == 1 && units[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of allDefeated: false as soon as a counted slot has HP of 0 or less.
     */
    public final boolean allAlive() {
        for (int i = 0; i < sprites.length; i++) {
            if (mode == 0 && hasUnit(i) && isPlayerUnit(i) && BattleScreen.getStat(i, 1) <= 0
                    || mode == 1 && units[i].hp <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares HP (stat 1) with max HP (stat 2) for every slot, whether or not it holds a member.
     */
    public final boolean allFull() {
        for (int i = 0; i < sprites.length; i++) {
            if (BattleScreen.getStat(i, 1) != BattleScreen.getStat(i, 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check for MP (stat 3) against max MP (stat 4).
     */
    public final boolean allMpFull() {
        for (int i = 0; i < sprites.length; i++) {
            if (BattleScreen.getStat(i, 3) != BattleScreen.getStat(i, 4)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mode 0 reads HP from BattleScreen stat 1, and mode 1 reads the Unit. Zero or negative HP
     * both count as fallen.
     */
    public final boolean isDead(int slot) {
        if (mode == 0) {
            if (BattleScreen.getStat(slot, 1) <= 0) {
                return true;
            }
            return false;
        }
        if (units[slot].hp <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Anim 20 is the guard pose that update phase 3 forces on the actor.
     */
    public final boolean isDefending(int slot) {
        if (sprites[slot].getAnim() == 20) {
            return true;
        }
        return false;
    }

    public final boolean isSilenced(int slot) {
        if (statuses[slot] != null) {
            return statuses[slot].contains(8);
        }
        return false;
    }

    public final boolean isConfused(int slot) {
        if (statuses[slot] != null) {
            return statuses[slot].contains(7);
        }
        return false;
    }

    private void initSlotOrder() {
        slotOrder = new int[3];
        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = i;
        }
    }

    /**
     * Starts the projectile of every selected slot and clears attribute 32768, which
     * createProjectiles set on each. It always returns true.
     */
    private boolean startProjectiles() {
        for (int i = 0; i < projectiles.length; i++) {
            if (state.selected[i]) {
                projectiles[i].start();
                projectiles[i].removeAttr(32768);
            }
        }
        return true;
    }

    /**
     * Stages the outcome for each selected slot of this side into state without touching HP. The
     * phases that wait for the animations apply it later (applyDamage, applyPendingDamage or the
     * processing in phase 103). The branch depends on the mode and on BattleScreen.getActingSide.
     */
    private void computeDamage() {
        if (mode == 1) {
            BoardState playerParty = BattleScreen.getPlayerParty();
            EntitySlots slots = state;
            int count = unitCount;
            // Player acting on this group. A skill (command 1) uses the skill formula with
            // negatives raised to 0; anything else rolls a critical first and uses the attack
            // formula. Fallen or unselected units get 0 damage.
            if (BattleScreen.getActingSide() == 0) {
                int actor = playerParty.selectedUnit;
                int commandType = BattleScreen.getCommandType();
                for (int i = 0; i < count; i++) {
                    slots.hit[i] = false;
                    if (!isDead(i) && slots.selected[i]) {
                        if (1 == commandType) {
                            slots.damage[i] = BattleScreen.computeSkillDamage(actor, i);
                            if (slots.damage[i] < 0) {
                                slots.damage[i] = 0;
                            }
                        } else {
                            slots.critical[i] = BattleScreen.rollCritical(actor, i);
                            slots.damage[i] = BattleScreen.computeAttackDamage(actor, i, slots.critical[i]);
                        }
                        slots.hitType[i] = BattleScreen.computeHitType(slots.critical[i], units[i].maxHp, slots.damage[i]);
                    } else {
                        slots.damage[i] = 0;
                    }
                }
            } else {
                // This group acting on itself. A target type of 2 heals, 3 does nothing, and any
                // other type deals counter damage.
                int actor = selectedUnit;
                for (int i = 0; i < count; i++) {
                    if (!isDead(i) && slots.selected[i]) {
                        int enemyActor = BattleScreen.getEnemyActor();
                        SkillEntry action;
                        if ((action = combatants[enemyActor].getAction()).getTargetType() == 2) {
                            slots.heal[i] = BattleScreen.rollHealAmount();
                            // The heal is capped at the missing HP. For example, hp 90 of 100 with
                            // a roll of 25 heals 10.
                            if (units[i].maxHp < units[i].hp + slots.heal[i]) {
                                slots.heal[i] = units[i].maxHp - units[i].hp;
                            }
                            slots.healing[i] = true;
                            slots.hitType[i] = BattleScreen.computeHitType(false, units[i].maxHp, slots.heal[i]);
                        } else if (action.getTargetType() == 3) {
                            slots.damage[i] = 0;
                            slots.hit[i] = false;
                        } else {
                            slots.damage[i] = BattleScreen.computeCounterDamage(actor, i, slots.critical[i]);
                            slots.hit[i] = true;
                            slots.hitType[i] = BattleScreen.computeHitType(false, units[i].maxHp, slots.heal[i]);
                        }
                    } else {
                        slots.hit[i] = false;
                        slots.damage[i] = 0;
                    }
                }
            }
            return;
        }
        // Mode 0 from here. Either the enemy group acts on the party (acting side 1), or a member
        // acts on the party itself.
        BoardState enemyParty = BattleScreen.getEnemyParty();
        if (BattleScreen.getActingSide() == 1) {
            int actor = enemyParty.selectedUnit;
            for (int i = 0; i < 3; i++) {
                if (this.state.selected[i]) {
                    int maxHp = BattleScreen.getStat(i, 2);
                    SkillEntry action;
                    // The action comes from the enemy group's selected unit. Types 0 and 1 deal
                    // its damage, 4 also rolls a critical first, and 3 deals nothing. The target's
                    // guarding entry is passed into the damage formula.
                    int targetType = (action = enemyParty.combatants[enemyParty.selectedUnit].getAction()).getTargetType();
                    this.state.targetType = action.getChance();
                    switch (targetType) {
                        case 0:
                        case 1:
                            this.state.damage[i] = BattleScreen.computeActionDamage(actor, i, action, guarding[i]);
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.damage[i]);
                            break;
                        case 3:
                            this.state.damage[i] = 0;
                            break;
                        case 4:
                            this.state.critical[i] = BattleScreen.rollActionCritical(actor, i);
                            this.state.damage[i] = BattleScreen.computeActionDamage(actor, i, action, guarding[i]);
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.damage[i]);
                            break;
                        default:
                            break;
                    }
                    this.state.hit[i] = true;
                }
            }
        } else {
            // A member acting on its own party: command 0 attacks, 1 uses a skill, and anything
            // else is an item.
            int commandType = BattleScreen.getCommandType();
            int actor = this.selectedUnit;
            for (int i = 0; i < 3; i++) {
                if (this.state.selected[i]) {
                    int maxHp = BattleScreen.getStat(i, 2);
                    int maxMp = BattleScreen.getStat(i, 4);
                    if (commandType == 0) {
                        this.state.hit[i] = true;
                        this.state.critical[i] = BattleScreen.rollCritical(actor, i);
                        this.state.damage[i] = BattleScreen.computePlayerAttack(actor, i, this.state.critical[i]);
                        this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.damage[i]);
                    } else if (commandType == 1) {
                        int skillId = BattleScreen.getSelectedSkill().getId();
                        if (Game.skills.isHealing(skillId)) {
                            this.state.healing[i] = true;
                            this.state.heal[i] = BattleScreen.computeSkillDamage(actor, i);
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                        } else if (26 == Game.skills.getEffect(skillId)) {
                            this.state.healing[i] = true;
                            this.state.heal[i] = BattleScreen.getStat(i, 2) / 2;
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                        } else if (27 == Game.skills.getEffect(skillId)) {
                            this.state.healing[i] = true;
                            this.state.heal[i] = BattleScreen.getStat(i, 2);
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                        } else {
                            this.state.hit[i] = true;
                            this.state.damage[i] = BattleScreen.computeSkillDamage(actor, i);
                            this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.damage[i]);
                        }
                    } else {
                        int itemId = BattleScreen.getSelectedItem().getId();
                        int healKind = Game.items.getCategory(itemId);
                        int effect = Game.items.getEffect(itemId);
                        // Item categories 2 and 3 heal through computeItemAmount. Category 3
                        // grades its hit type against max MP, and phase 103 adds it to MP instead
                        // of HP.
                        if (healKind != 2 && healKind != 3) {
                            if (26 == effect) {
                                this.state.healing[i] = true;
                                this.state.heal[i] = BattleScreen.getStat(i, 2) / 2;
                                this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                            } else if (27 == effect) {
                                this.state.healing[i] = true;
                                this.state.heal[i] = BattleScreen.getStat(i, 2);
                                this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                            } else {
                                this.state.hit[i] = true;
                                this.state.damage[i] = BattleScreen.computeItemAmount(i);
                                this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.damage[i]);
                            }
                        } else {
                            this.state.healing[i] = true;
                            this.state.heal[i] = BattleScreen.computeItemAmount(i);
                            if (healKind == 2) {
                                this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxHp, this.state.heal[i]);
                            } else {
                                this.state.hitType[i] = BattleScreen.computeHitType(this.state.critical[i], maxMp, this.state.heal[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one Font2 per selected target and marks it with attribute 32768 until
     * startProjectiles runs. Its hitType picks the visual.
     */
    private void createProjectiles(Sprite source, int type, int variant) {
        if (mode == 1) {
            int count = unitCount;
            Font2[] created = new Font2[count];
            BoardState playerParty = BattleScreen.getPlayerParty();
            EntitySlots slots = state;
            int actor;
            if (BattleScreen.getActingSide() == 0) {
                actor = playerParty.selectedUnit;
            } else {
                actor = selectedUnit;
            }
            // Mode 1 aims at this group's own sprites, with the actor taken from whichever side is
            // acting. Unselected slots have hit cleared.
            for (int i4 = 0; i4 < count; i4++) {
                if (!slots.selected[i4]) {
                    slots.hit[i4] = false;
                } else {
                    created[i4] = new Font2(actor, source, type, slots.hitType[i4], i4, variant);
                    created[i4].setTarget(sprites[i4]);
                    created[i4].addAttr(32768);
                }
            }
            // Set at once so phases waiting on this flag do not pass before the first update
            // recomputes it.
            slots.projectilesActive = true;
            projectiles = created;
            return;
        }
        Font2[] created = new Font2[3];
        EntitySlots slots = this.state;
        BoardState enemyParty = BattleScreen.getEnemyParty();
        int enemyActor = enemyParty.selectedUnit;
        int actor = this.selectedUnit;
        int side = BattleScreen.getActingSide();
        // Mode 0 aims at the party sprites. A fallen member is skipped only when the enemy group
        // is acting, which lets member actions still reach fallen members.
        for (int i2 = 0; i2 < 3; i2++) {
            if ((!isDead(i2) || side != 1) && slots.selected[i2]) {
                // Variant -1 uses the five-argument constructor, which always takes the enemy
                // group's selected unit as the actor.
                if (variant != -1) {
                    created[i2] = new Font2(side == 1 ? enemyActor : actor, source, type, slots.hitType[i2], i2, variant);
                } else {
                    created[i2] = new Font2(enemyActor, source, type, slots.hitType[i2], i2);
                }
                created[i2].setTarget(BattleScreen.getPlayerSprite(i2));
                created[i2].addAttr(32768);
            }
        }
        projectiles = created;
    }

    private void createEffects(Sprite source, int type) {
        // Forwards with type 6 and alternate false.
        createEffects(source, 6, false);
    }

    /**
     * Builds the number display for each selected slot: kind 3 for an MP item (mode 0, command 3,
     * item category 3), kind 1 for any other heal, and kind 0 for damage.
     */
    private void createEffects(Sprite source, int type, boolean alternate) {
        EntitySlots slots = this.state;
        int count = unitCount;
        DigitDisplay[] created = new DigitDisplay[count];
        for (int i1 = 0; i1 < count; i1++) {
            if (slots.selected[i1]) {
                if (slots.healing[i1]) {
                    if (mode == 0 && BattleScreen.getCommandType() == 3
                            && Game.items.getCategory(BattleScreen.getSelectedItem().getId()) == 3) {
                        created[i1] = new DigitDisplay(source, type, slots.heal[i1], slots.hitType[i1], alternate, 3);
                    } else {
                        created[i1] = new DigitDisplay(source, type, slots.heal[i1], slots.hitType[i1], alternate, 1);
                    }
                } else {
                    created[i1] = new DigitDisplay(source, type, slots.damage[i1], slots.hitType[i1], alternate, 0);
                }
                // Mode 1 marks every displayed slot as hit, and its displays follow
                // BattleScreen.getTargetSprite. Mode 0 displays follow the party sprites.
                if (mode == 1) {
                    slots.hit[i1] = true;
                    created[i1].target = BattleScreen.getTargetSprite(i1);
                } else {
                    created[i1].target = BattleScreen.getPlayerSprite(i1);
                }
            } else {
                slots.damage[i1] = 0;
                slots.hit[i1] = false;
                if (mode == 0) {
                    slots.heal[i1] = 0;
                    slots.healing[i1] = false;
                }
            }
        }
        effects = created;
        // Only mode 1 raises the flag at once. Mode 0 waits for the next update's tail to set it.
        if (mode != 0) {
            slots.effectsActive = true;
        }
    }

    /**
     * Fills state.selected on the party for the action about to resolve and returns the target
     * type it used.
     */
    public final int selectTargets() {
        int commandType = BattleScreen.getCommandType();
        int targetType = 0;
        // Enemy group acting. selectSingleTarget just returns the stored targetType here. Type 0
        // picks one random member, type 4 selects every living placed member, and any other type
        // drops the selection and returns to phase 1.
        if (BattleScreen.getActingSide() == 1) {
            switch (targetType = selectSingleTarget()) {
                case 0:
                    {
                        for (int i1 = 0; i1 < 3; i1++) {
                            this.state.selected[i1] = false;
                        }
                        int randomTarget = BattleScreen.pickRandomTarget();
                        this.state.selected[randomTarget] = true;
                        break;
                    }
                case 4:
                    for (int i1 = 0; i1 < 3; i1++) {
                        if (isPlayerUnit(i1)) {
                            if (!isDead(i1)) {
                                this.state.selected[i1] = true;
                            } else {
                                this.state.selected[i1] = false;
                            }
                        }
                    }
                    break;
                default:
                    clearSelection();
                    reset();
                    setPhase(1);
                    break;
            }
        } else {
            EntitySlots slots = this.state;
            // A member attacking (command 0) selects only the chosen index, and only while that
            // member is standing.
            if (commandType == 0) {
                targetType = selectSingleTarget();
                int target;
                if ((target = getIndex()) != -1) {
                    for (int i2 = 0; i2 < 3; i2++) {
                        if (i2 == target) {
                            if (!isDead(i2)) {
                                slots.selected[target] = true;
                            }
                        } else {
                            slots.selected[i2] = false;
                        }
                    }
                }
            } else if (1 == commandType || 3 == commandType) {
                if (1 == commandType) {
                    int skillId = BattleScreen.getSelectedSkill().getId();
                    targetType = Game.skills.getTargetType(skillId);
                } else {
                    int itemId = BattleScreen.getSelectedItem().getId();
                    targetType = Game.items.getTargetType(itemId);
                }
                // Type 1 selects every living placed member. Types 2 to 8 aim at the enemy group,
                // so this side clears its own selection and goes back to phase 1. Type 0 and other
                // values select the single chosen member.
                switch (targetType) {
                    case 1:
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (isPlayerUnit(i1)) {
                                if (!isDead(i1)) {
                                    slots.selected[i1] = true;
                                } else {
                                    slots.selected[i1] = false;
                                }
                            }
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        clearSelection();
                        reset();
                        setPhase(1);
                        break;
                    default:
                        {
                            int target;
                            if ((target = getIndex()) != -1) {
                                for (int i2 = 0; i2 < 3; i2++) {
                                    if (isPlayerUnit(i2)) {
                                        if (i2 == target) {
                                            slots.selected[target] = true;
                                        } else {
                                            slots.selected[i2] = false;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                }
            }
        }
        return targetType;
    }

    /**
     * Mode 1 reads the cursor from getChoice. Cursors are drawn only until a target index is
     * confirmed (getIndex of 0 or more).
     */
    private void drawCursors(Graphics g) {
        if (mode == 1) {
            int cursor;
            if ((cursor = getChoice()) != -1) {
                int commandType = BattleScreen.getCommandType();
                boolean targetChosen = getIndex() >= 0;
                if (commandType == 0) {
                    if (!targetChosen && cursor >= 0) {
                        cursorSprites[cursor].draw(g);
                    }
                    return;
                }
                int targetType;
                if (commandType == 1) {
                    int skillId = BattleScreen.getSelectedSkill().getId();
                    targetType = Game.skills.getTargetType(skillId);
                } else {
                    int itemId = BattleScreen.getSelectedItem().getId();
                    targetType = Game.items.getTargetType(itemId);
                }
                switch (targetType) {
                    case 2:
                    case 5:
                    case 6:
                        if (!targetChosen && cursor >= 0) {
                            cursorSprites[cursor].draw(g);
                            return;
                        }
                        break;
                    // Row targeting (type 3): cursor value 0 lights every living unit whose
                    // formation row is 0, and 1 lights row 1.
                    case 3:
                        if (!targetChosen) {
                            if (cursor == 0) {
                                for (int i1 = 0; i1 < unitCount; i1++) {
                                    if (Controllable.formations[levelIndex][i1] == 0 && !isDead(i1)) {
                                        cursorSprites[i1].draw(g);
                                    }
                                }
                                break;
                            }
                            if (cursor == 1) {
                                for (int i1 = 0; i1 < unitCount; i1++) {
                                    if (1 == Controllable.formations[levelIndex][i1] && !isDead(i1)) {
                                        cursorSprites[i1].draw(g);
                                    }
                                }
                            }
                        }
                        break;
                    // Types 4 and 8 hit the whole group, so every living unit gets a cursor.
                    case 4:
                    case 8:
                        if (!targetChosen) {
                            for (int i1 = 0; i1 < unitCount; i1++) {
                                if (!isDead(i1)) {
                                    cursorSprites[i1].draw(g);
                                }
                            }
                        }
                        break;
                    default:
                        return;
                }
            }
            return;
        }
        // Mode 0: a single-target action (type 0) draws one cursor until confirmed, and any other
        // type puts a cursor on every living member.
        int target = getIndex();
        int targetType = 0;
        if (BattleScreen.getCommandType() == 1) {
            int skillId = BattleScreen.getSelectedSkill().getId();
            targetType = Game.skills.getTargetType(skillId);
        } else if (BattleScreen.getCommandType() == 3) {
            int itemId = BattleScreen.getSelectedItem().getId();
            targetType = Game.items.getTargetType(itemId);
        }
        if (targetType == 0) {
            int cursor;
            if ((cursor = getChoice()) >= 0 && target < 0) {
                cursorSprites[cursor].draw(g);
                return;
            }
        } else {
            for (int i2 = 0; i2 < 3; i2++) {
                if (!isDead(i2)) {
                    cursorSprites[i2].draw(g);
                }
            }
        }
    }

    /**
     * Tells paintOverlay whether a unit is currently pointed at. In mode 1 with row targeting, the
     * slot is mapped to its row first, so a choice of 1 lights every back-row unit, and type 4
     * lights all units. In mode 0, target type 1 lights every member.
     */
    public final boolean isCursorOn(int slot) {
        if (mode == 1) {
            int row = slot;
            if (isReady()) {
                if (state.targetType == 3) {
                    row = Controllable.formations[levelIndex][row];
                } else if (state.targetType == 4) {
                    return true;
                }
                if (getChoice() == row) {
                    return true;
                }
            }
            return false;
        }
        if (!isReady()) {
            return false;
        }
        int targetType = 0;
        if (BattleScreen.getCommandType() == 1) {
            int skillId = BattleScreen.getSelectedSkill().getId();
            targetType = Game.skills.getTargetType(skillId);
        } else if (BattleScreen.getCommandType() == 3) {
            int itemId = BattleScreen.getSelectedItem().getId();
            targetType = Game.items.getTargetType(itemId);
        }
        if (targetType == 1) {
            return true;
        }
        if (getChoice() == slot) {
            return true;
        }
        return false;
    }

    public final EntitySlots getState() {
        return state;
    }

    /**
     * When the player side acts, the target type is forced to 2, and in mode 1 the chosen index is
     * selected and recorded as the target unit. When the enemy group acts, the stored type is
     * returned unchanged.
     */
    private int selectSingleTarget() {
        int target = getIndex();
        if (BattleScreen.getActingSide() != 1) {
            if (mode == 1) {
                setTargetUnit(target);
                state.selected[target] = true;
            }
            state.targetType = 2;
        }
        return state.targetType;
    }

    public final int readSkillTargetType() {
        int skillId = BattleScreen.getSelectedSkill().getId();
        state.targetType = Game.skills.getTargetType(skillId);
        return state.targetType;
    }

    /**
     * Adds a random amount between the action's min and max inclusive to the stat picked by the
     * effect. For example, min 5 and max 8 adds 5 + randomInt(4), which is 5 to 8. Effects outside
     * 13 to 18 fall back to stat 0.
     */
    private void applyBuff() {
        if (mode == 1) {
            BoardState enemyParty = BattleScreen.getEnemyParty();
            int actor = BattleScreen.getEnemyActor();
            SkillEntry action;
            int effect = (action = enemyParty.combatants[actor].getAction()).getEffect();
            int stat = 0;
            // Mode 1 maps effects 13 to 18 onto Unit modifier slots 0 to 5 and applies them to
            // every selected unit.
            switch (effect) {
                case 13:
                    stat = 0;
                    break;
                case 14:
                    stat = 1;
                    break;
                case 15:
                    stat = 2;
                    break;
                case 16:
                    stat = 3;
                    break;
                case 17:
                    stat = 4;
                    break;
                case 18:
                    stat = 5;
                    break;
                default:
                    break;
            }
            int min = action.getMin();
            int amount = min + BattleScreen.randomInt(action.getMax() - min + 1);
            for (int i2 = 0; i2 < unitCount; i2++) {
                if (state.selected[i2]) {
                    units[i2].applyModifier(stat, amount);
                }
            }
            return;
        }
        int skillId = BattleScreen.getSelectedSkill().getId();
        int effect = Game.skills.getEffect(skillId);
        int stat = 0;
        // Mode 0 maps effects 13 to 17 onto BattleScreen stats 5 to 9 and 18 onto stat 25.
        switch (effect) {
            case 13:
                stat = 5;
                break;
            case 14:
                stat = 6;
                break;
            case 15:
                stat = 7;
                break;
            case 16:
                stat = 8;
                break;
            case 17:
                stat = 9;
                break;
            case 18:
                stat = 25;
                break;
            default:
                break;
        }
        int min = Game.skills.getMinAmount(skillId);
        int amount = min + BattleScreen.randomInt(Game.skills.getMaxAmount(skillId) - min + 1);
        for (int i2 = 0; i2 < 3; i2++) {
            if (state.selected[i2]) {
                BattleScreen.addStatModifier(i2, stat, amount);
            }
        }
    }

    /**
     * Like applyBuff, but with a negated amount, and each target must pass its own roll. In mode 1
     * the effect comes from the party's selected skill; in mode 0 it comes from the enemy actor's
     * action.
     */
    private void applyDebuff() {
        if (mode == 1) {
            int skillId = BattleScreen.getSelectedSkill().getId();
            int effect = Game.skills.getEffect(skillId);
            int stat = 0;
            switch (effect) {
                case 8:
                    stat = 0;
                    break;
                case 9:
                    stat = 1;
                    break;
                case 10:
                    stat = 2;
                    break;
                case 11:
                    stat = 3;
                    break;
                case 12:
                    stat = 4;
                    break;
                default:
                    break;
            }
            int min = Game.skills.getMinAmount(skillId);
            int amount = -(min + BattleScreen.randomInt(Game.skills.getMaxAmount(skillId) - min + 1));
            // Fallen units are deselected without a miss. Each standing selected unit lands the
            // debuff when randomInt(100) is below the chance; with chance 60, rolls 0 to 59 land.
            // A failed roll deselects the unit and marks it missed, and the effect phases then
            // show display 271 there.
            for (int i2 = 0; i2 < unitCount; i2++) {
                if (isDead(i2)) {
                    state.selected[i2] = false;
                    state.missed[i2] = false;
                } else if (state.selected[i2]) {
                    if (BattleScreen.randomInt(100) < Game.skills.getChance(skillId)) {
                        units[i2].applyModifier(stat, amount);
                    } else {
                        state.selected[i2] = false;
                        state.missed[i2] = true;
                    }
                }
            }
            return;
        }
        BoardState enemyParty = BattleScreen.getEnemyParty();
        int actor = BattleScreen.getEnemyActor();
        SkillEntry action;
        int effect = (action = enemyParty.combatants[actor].getAction()).getEffect();
        int stat = 0;
        // Mode 0 maps effects 8 to 11 onto stats 5 to 8 and 17 onto stat 9. Effect 12 falls back
        // to stat 0.
        switch (effect) {
            case 8:
                stat = 5;
                break;
            case 9:
                stat = 6;
                break;
            case 10:
                stat = 7;
                break;
            case 11:
                stat = 8;
                break;
            case 17:
                stat = 9;
                break;
            default:
                break;
        }
        int min = action.getMin();
        int amount = -(min + BattleScreen.randomInt(action.getMax() - min + 1));
        for (int i2 = 0; i2 < 3; i2++) {
            if (isDead(i2)) {
                state.selected[i2] = false;
                state.missed[i2] = false;
            } else if (state.selected[i2]) {
                if (BattleScreen.randomInt(100) < action.getChance()) {
                    BattleScreen.addStatModifier(i2, stat, amount);
                } else {
                    state.selected[i2] = false;
                    state.missed[i2] = true;
                }
            }
        }
    }

    /**
     * Turns the ailment flags staged at 4 (by phase 102 or enemy phase 31) into queued statuses.
     * Only the first match per unit is added, in the order poison 3, drain 4, paralysis 5, sleep
     * 6, confusion 7, silence 8, stop 9.
     */
    private void applyStatusAilments() {
        for (int i = 0; i < unitCount; i++) {
            if (!isDead(i) && state.selected[i]) {
                boolean inflicted = false;
                if (state.poisonState[i] == 4) {
                    statuses[i].add(3);
                    inflicted = true;
                } else if (state.drainState[i] == 4) {
                    statuses[i].add(4);
                    inflicted = true;
                } else if (state.paralysisState[i] == 4) {
                    statuses[i].add(5);
                    inflicted = true;
                } else if (state.sleepState[i] == 4) {
                    statuses[i].add(6);
                    inflicted = true;
                } else if (state.confusionState[i] == 4) {
                    statuses[i].add(7);
                    inflicted = true;
                } else if (state.silenceState[i] == 4) {
                    statuses[i].add(8);
                    inflicted = true;
                } else if (state.stopState[i] == 4) {
                    statuses[i].add(9);
                    inflicted = true;
                } else if (mode == 1 && (state.poisonState[i] == -1 || state.drainState[i] == -1
                        || state.paralysisState[i] == -1 || state.sleepState[i] == -1
                        || state.confusionState[i] == -1 || state.silenceState[i] == -1
                        || state.stopState[i] == -1)) {
                    state.immune[i] = true;
                    state.selected[i] = false;
                } else {
                    state.missed[i] = true;
                    state.selected[i] = false;
                }
                // Mode 0 plays the afflicted stance 46 on a member that just received a status.
                if (mode == 0 && inflicted) {
                    sprites[i].setAnimForce(46);
                }
            } else {
                state.selected[i] = false;
            }
        }
    }

    /**
     * Cures on every selected slot. Effects 19, 20, 21, 22, 23 and 24 remove statuses 3, 4, 5, 7,
     * 8 and 9, and 25 clears all. Effects 26 and 27, which findSelectable only allows on fallen
     * members, force anim 17. Sound 11 plays even when nothing is selected.
     */
    private void applyStatusChange(int effect) {
        for (int i1 = 0; i1 < 3; i1++) {
            if (state.selected[i1]) {
                switch (effect) {
                    case 19:
                        statuses[i1].remove(3);
                        break;
                    case 20:
                        statuses[i1].remove(4);
                        break;
                    case 21:
                        statuses[i1].remove(5);
                        break;
                    case 22:
                        statuses[i1].remove(7);
                        break;
                    case 23:
                        statuses[i1].remove(8);
                        break;
                    case 24:
                        statuses[i1].remove(9);
                        break;
                    case 25:
                        statuses[i1].clear();
                        break;
                    case 26:
                    case 27:
                        sprites[i1].setAnimForce(17);
                        break;
                    default:
                        break;
                }
            }
        }
        Game.playSound(11, false);
    }

    /**
     * Runs the actor's start-of-turn statuses one step per call, returning true when the sequence
     * is over. Callers call it every frame until then and read turnSkipped afterwards.
     */
    public final boolean processStatusEffects() {
        if (mode == 1) {
            int actor = this.selectedUnit;
            boolean result = false;
            switch (effectStep) {
                case 0:
                    {
                        // Step 0: sleep (status 6) costs the turn, and tick lets the queue age its
                        // entries.
                        if (statuses[actor].contains(6)) {
                            turnSkipped = true;
                        }
                        statuses[actor].tick();
                        effectStep++;
                        break;
                    }
                case 1:
                    if (!statuses[actor].contains(3)) {
                        effectStep++;
                        break;
                    }
                    // Poison is applied once, while effects is null: damage from poisonDamage on
                    // max HP, ten times as much when the unit has weakness bit 2. HP drops
                    // immediately and the hurt anim (row entry 5) plays.
                    if (effects == null) {
                        int poison = BattleScreen.poisonDamage(units[actor].maxHp);
                        if (units[actor].isWeakTo(2)) {
                            poison *= 10;
                        }
                        effects = new DigitDisplay[4];
                        effects[actor] = new DigitDisplay(sprites[actor], 7, poison, 1, 0);
                        units[actor].setHp(units[actor].hp - poison);
                        sprites[actor].setAnimForce(frameTable[actor][5]);
                        statuses[actor].currentIcon = 3;
                    }
                    if (sprites[actor].getAnim() != frameTable[actor][0]) {
                        if (!sprites[actor].isAnimDone()) {
                            break;
                        }
                        sprites[actor].setAnimForce(frameTable[actor][0]);
                    }
                    // Once the number display ends, a unit at 0 HP is recorded as killed and
                    // handed to phase 21 when units can die; otherwise its HP is set to 1.
                    if (!state.effectsActive) {
                        effects[actor] = null;
                        effects = null;
                        statuses[actor].currentIcon = 0;
                        if (isDead(actor)) {
                            if (BattleScreen.canUnitsDie()) {
                                state.killed[actor] = true;
                                effectStep = 0;
                                setPhase(21);
                                break;
                            }
                            units[actor].setHp(1);
                            break;
                        }
                        effectStep++;
                    }
                    break;
                case 2:
                    if (!statuses[actor].contains(4)) {
                        effectStep++;
                        break;
                    }
                    if (effects == null) {
                        int drain = BattleScreen.poisonDamage(units[actor].maxMp);
                        effects = new DigitDisplay[4];
                        effects[actor] = new DigitDisplay(sprites[actor], 7, drain, 1, 2);
                        units[actor].setMp(units[actor].mp - drain);
                        sprites[actor].setAnimForce(frameTable[actor][5]);
                        statuses[actor].currentIcon = 4;
                    }
                    if (sprites[actor].getAnim() != frameTable[actor][0]) {
                        if (!sprites[actor].isAnimDone()) {
                            break;
                        }
                        sprites[actor].setAnimForce(frameTable[actor][0]);
                    }
                    if (!state.effectsActive) {
                        effects[actor] = null;
                        effects = null;
                        statuses[actor].currentIcon = 0;
                        effectStep++;
                    }
                    break;
                case 3:
                    {
                        if (!statuses[actor].contains(5)) {
                            effectStep++;
                            break;
                        }
                        // Paralysis triggers only when randomInt(100) is above 70, 29 rolls out of
                        // 100. It then plays the hurt anim and costs the turn; otherwise the step
                        // is passed over.
                        if (sprites[actor].getAnim() != frameTable[actor][5]) {
                            if (BattleScreen.randomInt(100) <= 70) {
                                effectStep++;
                                break;
                            }
                            sprites[actor].setAnimForce(frameTable[actor][5]);
                            statuses[actor].currentIcon = 5;
                            turnSkipped = true;
                        }
                        if (sprites[actor].getAnim() != frameTable[actor][0]) {
                            if (!sprites[actor].isAnimDone()) {
                                break;
                            }
                            sprites[actor].setAnimForce(frameTable[actor][0]);
                        }
                        statuses[actor].currentIcon = 0;
                        effectStep++;
                        break;
                    }
                case 4:
                    {
                        // Status 6, which applyStatusAilments queues for sleepState, is copied to
                        // lowered. Each stat buff then survives with a chance set by its current
                        // turn count: 100 for turns 1 and 2, 85 for turn 3, 50 for turn 4, 0 for
                        // turn 5. A surviving buff gains a turn. Otherwise its turn count goes to
                        // 0 and its percent back to 100.
                        Unit unit = units[actor];
                        unit.lowered = statuses[actor].contains(6);
                        for (int i1 = 0; i1 < unit.levels.length; i1++) {
                            int chance = 0;
                            switch (unit.buffTurns[i1]) {
                                case 1:
                                    chance = 100;
                                    break;
                                case 2:
                                    chance = 100;
                                    break;
                                case 3:
                                    chance = 85;
                                    break;
                                case 4:
                                    chance = 50;
                                    break;
                                case 5:
                                    chance = 0;
                                    break;
                                default:
                                    break;
                            }
                            if (BattleScreen.randomInt(100) < chance) {
                                unit.buffTurns[i1]++;
                            } else {
                                unit.buffTurns[i1] = 0;
                                unit.levels[i1] = 100;
                            }
                        }
                        result = true;
                        effectStep = 0;
                        break;
                    }
                default:
                    break;
            }
            return result;
        }
        int actor = this.selectedUnit;
        boolean result = false;
        // Mode 0 from here; the BattleScreen timer is reset on every call.
        BattleScreen.resetTimer(0);
        switch (effectStep) {
            case 0:
                {
                    if (statuses[actor].contains(6)) {
                        turnSkipped = true;
                    }
                    statuses[actor].tick();
                    effectStep++;
                    break;
                }
            case 1:
                if (!statuses[actor].contains(3)) {
                    effectStep++;
                    break;
                }
                // Poison damage is staged in state.damage and shown, but subtracted from HP only
                // after the anim and the display end.
                if (effects == null) {
                    state.damage[actor] = BattleScreen.poisonDamage(BattleScreen.getStat(actor, 2));
                    effects = new DigitDisplay[3];
                    effects[actor] = new DigitDisplay(sprites[actor], 7, state.damage[actor], 1, 0);
                    sprites[actor].setAnimForce(26);
                    statuses[actor].currentIcon = 3;
                }
                // On the first frame the bar array is made with -1 for the other members. Later
                // frames grow the actor's bar by a sixth of the damage, capped. For example,
                // damage 30 adds 5 per frame and reaches 30 after six frames.
                if (barProgress == null) {
                    barProgress = new int[3];
                    for (int i = 0; i < 3; i++) {
                        if (actor != i) {
                            barProgress[i] = -1;
                        }
                    }
                } else {
                    barProgress[actor] += state.damage[actor] / 6;
                    if (barProgress[actor] > state.damage[actor]) {
                        barProgress[actor] = state.damage[actor];
                    }
                }
                if (sprites[actor].isAnimDone()) {
                    sprites[actor].setAnimForce(46);
                    if (!state.effectsActive) {
                        effects[actor] = null;
                        effects = null;
                        statuses[actor].currentIcon = 0;
                        BattleScreen.setStat(actor, 1, BattleScreen.getStat(actor, 1) - state.damage[actor]);
                        state.damage[actor] = 0;
                        barProgress = null;
                        // If poison empties HP, either the member falls (HP 0, turn skipped,
                        // return to phase 1 and true returned at once) or, when the party cannot
                        // die, HP is left at 1.
                        if (BattleScreen.getStat(actor, 1) <= 0) {
                            if (BattleScreen.canPartyDie()) {
                                setPhase(1);
                                turnSkipped = true;
                                result = true;
                                BattleScreen.setStat(actor, 1, 0);
                            } else {
                                BattleScreen.setStat(actor, 1, 1);
                            }
                        }
                        effectStep++;
                    }
                }
                break;
            case 2:
                if (!statuses[actor].contains(4)) {
                    effectStep++;
                    break;
                }
                if (effects == null) {
                    int drain = BattleScreen.poisonDamage(BattleScreen.getStat(actor, 4));
                    effects = new DigitDisplay[3];
                    effects[actor] = new DigitDisplay(sprites[actor], 7, drain, 1, 2);
                    int mp;
                    // Drain is clamped so MP never goes below 0. For example, MP 5 with a drain of
                    // 8 ends at 0.
                    if ((mp = BattleScreen.getStat(actor, 3)) <= drain) {
                        BattleScreen.setStat(actor, 3, 0);
                    } else {
                        BattleScreen.setStat(actor, 3, mp - drain);
                    }
                    sprites[actor].setAnimForce(26);
                    statuses[actor].currentIcon = 4;
                }
                if (sprites[actor].isAnimDone()) {
                    sprites[actor].setAnimForce(46);
                    if (!state.effectsActive) {
                        effects[actor] = null;
                        effects = null;
                        statuses[actor].currentIcon = 0;
                        effectStep++;
                    }
                }
                break;
            case 3:
                if (!statuses[actor].contains(5)) {
                    effectStep++;
                    break;
                }
                // Same 29 in 100 paralysis roll as mode 1, using hit anim 26 and returning to
                // stance 46.
                if (sprites[actor].getAnim() != 26) {
                    if (BattleScreen.randomInt(100) <= 70) {
                        effectStep++;
                        break;
                    }
                    sprites[actor].setAnimForce(26);
                    statuses[actor].currentIcon = 5;
                    turnSkipped = true;
                }
                if (sprites[actor].isAnimDone()) {
                    sprites[actor].setAnimForce(46);
                    statuses[actor].currentIcon = 0;
                    effectStep++;
                }
                break;
            case 4:
                // Step 4 publishes stop (status 9) into BattleScreen.stopFlags and lets
                // BattleScreen finish the member's turn before reporting done.
                if (statuses[actor].contains(9)) {
                    BattleScreen.stopFlags[actor] = true;
                } else {
                    BattleScreen.stopFlags[actor] = false;
                }
                BattleScreen.finishTurn(actor);
                result = true;
                effectStep = 0;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Refreshes every queue each frame. In mode 0, a fallen member, or any member once phase 59
     * starts, loses all statuses first.
     */
    private void updateStatuses() {
        if (statuses != null) {
            for (int i = 0; i < statuses.length; i++) {
                if (mode == 0 && (isDead(i) || getPhase() == 59) && statuses[i].hasAny()) {
                    statuses[i].clear();
                    statuses[i].remove(6);
                }
                if (statuses[i] != null) {
                    statuses[i].refresh();
                }
            }
        }
    }

    /**
     * An icon is drawn only for a queue that holds entries and whose owner sprite lacks attribute
     * 0x8000, the bit phase 21 puts on dying units.
     */
    private void drawStatusIcons(Graphics g) {
        if (statuses != null) {
            for (int i = 0; i < statuses.length; i++) {
                if (statuses[i] != null) {
                    SkillQueue queue = statuses[i];
                    if (queue.count != 0 && (queue.sprite.getAttr() & 0x8000) == 0) {
                        queue.iconSprite.draw(g);
                    }
                }
            }
        }
    }

    /**
     * Removes the sprites from the screen before dropping references. Mode 0 also calls
     * Game.session.clearAll, and mode 1 drops its layout buffers. The shared SkillQueue icon map
     * is cleared as well, and every combatant is released.
     */
    public final void release() {
        // Only mode 0 nulls the individual entries; mode 1 drops just the array references.
        for (int i = 0; i < unitCount; i++) {
            BattleScreen.removeItem(sprites[i]);
            if (mode == 0) {
                sprites[i] = null;
                sheets[i] = null;
            }
        }
        sprites = null;
        sheets = null;
        positions = null;
        this.slotOrder = null;
        idleAnims = null;
        clearEffects();
        // SkillQueue.iconMap is static, so releasing either side clears it for both.
        if (statuses != null && SkillQueue.iconMap != null) {
            SkillQueue.iconMap = null;
        }
        statuses = null;
        cursorSprites = null;
        if (mode == 0) {
            BattleScreen.clearItems();
        } else {
            levelIds = null;
            slotIds = null;
            textBox = null;
            tmpRect = null;
            cursorPos = null;
            spriteFlags = null;
        }
        if (combatants != null) {
            for (int i = 0; i < combatants.length; i++) {
                combatants[i].release();
                combatants[i] = null;
            }
        }
        combatants = null;
        units = null;
        randomEnemyIds = null;
        paletteIndex = null;
        state = null;
        cursorSprites = null;
    }

    /**
     * Per-frame target cursor input. It returns 1 when a target is confirmed, -1 on back or when
     * nothing can be selected, and 0 otherwise.
     */
    public final int handleTargetInput() {
        if (mode == 1) {
            if (!allDefeated()) {
                EntitySlots slots = this.state;
                int cursor = getChoice();
                int commandType = BattleScreen.getCommandType();
                // A skill aimed at a row (type 3) moves between rows 0 and 1 with any direction
                // key, and leaves a row that has no living unit. Every living unit in the chosen
                // row is then selected.
                if (1 == commandType && 3 == slots.targetType) {
                    if (BattleScreen.isLeftPressed()) {
                        cursor = prevRow(cursor);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isRightPressed()) {
                        cursor = nextRow(cursor);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isUpPressed()) {
                        cursor = prevRow(cursor);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isDownPressed()) {
                        cursor = nextRow(cursor);
                        Game.playSound(5, false);
                    } else if (!hasLivingInRow(cursor)) {
                        cursor = nextRow(cursor);
                    }
                    for (int i = 0; i < unitCount; i++) {
                        boolean inRow;
                        if (this.state.targetType == 3 && !isDead(i)) {
                            int current = getChoice();
                            inRow = getRow(i) == current;
                        } else {
                            inRow = false;
                        }
                        if (inRow) {
                            slots.selected[i] = true;
                        } else {
                            slots.selected[i] = false;
                        }
                    }
                } else if (BattleScreen.isLeftPressed()) {
                    cursor = prevLiving(cursor);
                    Game.playSound(5, false);
                } else if (BattleScreen.isRightPressed()) {
                    cursor = nextLiving(cursor);
                    Game.playSound(5, false);
                } else if (BattleScreen.isUpPressed()) {
                    cursor = prevLiving(cursor);
                    Game.playSound(5, false);
                } else if (BattleScreen.isDownPressed()) {
                    cursor = nextLiving(cursor);
                    Game.playSound(5, false);
                } else if (isDead(cursor)) {
                    cursor = nextLiving(cursor);
                    Game.playSound(5, false);
                }
                // Wrapping: in row mode, below 0 goes to the last row with living units and 2 or
                // above goes to the first. In single mode, below 0 goes to the last living unit
                // and unitCount or above goes to the first.
                if (1 == commandType && 3 == slots.targetType) {
                    if (cursor < 0) {
                        cursor = prevRow(2);
                    } else if (cursor >= 2) {
                        cursor = nextRow(-1);
                    }
                    setChoice(cursor);
                } else {
                    if (cursor < 0) {
                        cursor = prevLiving(unitCount);
                    } else if (cursor >= unitCount) {
                        cursor = nextLiving(-1);
                    }
                    setChoice(cursor);
                }
                if (cursor >= 0) {
                    for (int i = 0; i < unitCount; i++) {
                        // keep the cursor inside the left screen edge
                        if (positions[i << 1] - 8 - 22 < 0) {
                            cursorSprites[i].setPos(22, positions[(i << 1) + 1] - 20);
                        } else {
                            cursorSprites[i].setPos(positions[i << 1] - 8, positions[(i << 1) + 1] - 20);
                        }
                        tickSprite(cursorSprites[i]);
                    }
                }
                if (!isInputBlocked()) {
                    // The index and target are recorded before selectEnemyTargets reads them, and
                    // clearSelection and reset run only afterwards, so this order must stay.
                    if (BattleScreen.isSelectPressed()) {
                        Game.playSound(3, false);
                        if (commandType == 0) {
                            int chosen = getChoice();
                            setIndex(chosen);
                            setTargetUnit(chosen);
                        } else if (1 == commandType) {
                            setIndex(getChoice());
                        }
                        selectEnemyTargets();
                        clearSelection();
                        reset();
                        return 1;
                    }
                    // During the tutorial the back key is ignored.
                    if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
                        clearSelection();
                        reset();
                        return -1;
                    }
                }
            }
            return 0;
        }
        if (!BattleScreen.tutorial && BattleScreen.isBackPressed()) {
            return -1;
        }
        // Mode 0: back cancels first. Left and right step the cursor by one, and findSelectable
        // then moves past members the action cannot affect.
        int target = getIndex();
        int cursor = getChoice();
        boolean forward = true;
        if (BattleScreen.isLeftPressed()) {
            Game.playSound(5, false);
            cursor--;
            forward = false;
        } else if (BattleScreen.isRightPressed()) {
            Game.playSound(5, false);
            cursor++;
            forward = true;
        }
        int next;
        if ((next = findSelectable(cursor, forward)) == -1) {
            return -1;
        }
        setChoice(next);
        int commandType = BattleScreen.getCommandType();
        if (1 == commandType || 3 == commandType) {
            // reset runs before setIndex because selectTargets reads the index that was just set.
            if (BattleScreen.isSelectPressed()) {
                Game.playSound(3, false);
                int chosen = getChoice();
                reset();
                setIndex(chosen);
                selectTargets();
                return 1;
            }
            // Cursors are placed over members only while the choice is live and no target has been
            // confirmed.
            if (isReady() && target < 0) {
                for (int i1 = 0; i1 < 3; i1++) {
                    tickSprite(cursorSprites[i1]);
                    cursorSprites[i1].setPos(positions[i1 << 1] - 8, positions[(i1 << 1) + 1] - 20);
                }
            }
        }
        return 0;
    }

    /**
     * Finds the member the selected skill or item may target, starting at index and moving in the
     * given direction. Going forward, index runs up to 5 and the slot is index % 3, so every slot
     * is tried twice before -1 is returned. For example, a start of 2 tries slots 2, 0, 1, 2. A
     * negative start maps to slot 2. Going backward the index wraps, so -1 is returned after six
     * tries.
     */
    private int findSelectable(int index, boolean forward) {
        int tries = 0;
        while (true) {
            int start = index;
            if (index > 5 || ++tries > 6) {
                return -1;
            }
            if (index < 0) {
                index = 2;
            }
            int slot;
            if (start < 0) {
                slot = 2;
            } else {
                slot = start % 3;
            }
            boolean restoresMp = false;
            int effect;
            boolean healing;
            if (1 == BattleScreen.getCommandType()) {
                int skillId = BattleScreen.getSelectedSkill().getId();
                effect = Game.skills.getEffect(skillId);
                healing = Game.skills.isHealing(skillId);
            } else {
                int itemId = BattleScreen.getSelectedItem().getId();
                effect = Game.items.getEffect(itemId);
                healing = Game.items.isHealing(itemId);
                restoresMp = Game.items.restoresMp(itemId);
            }
            boolean skip = false;
            // Effects 26 and 27 accept only fallen members. Any other action needs a standing
            // member that is not already at full HP for a healing action, nor at full MP for an
            // item that restores MP.
            if (effect != 26 && effect != 27) {
                if (isDead(slot)) {
                    skip = true;
                }
                if (healing && BattleScreen.getStat(slot, 1) == BattleScreen.getStat(slot, 2)) {
                    skip = true;
                }
                if (restoresMp && BattleScreen.getStat(slot, 3) == BattleScreen.getStat(slot, 4)) {
                    skip = true;
                }
            } else if (!isDead(slot)) {
                skip = true;
            }
            if (!skip) {
                return slot;
            }
            if (forward) {
                index++;
                continue;
            }
            index--;
        }
    }

    /**
     * In mode 0, a hit that will kill plays anim 3 and drops all statuses, and a set guarding
     * plays anim 8. Otherwise a critical that was not missed plays 27 and anything else 26, and
     * the hit counts toward the badge. Mode 1 plays hit reaction entry 5.
     */
    private void playHitAnimations() {
        for (int i = 0; i < unitCount; i++) {
            if (state.selected[i]) {
                if (mode == 0 && isPlayerUnit(i)) {
                    Sprite sprite = BattleScreen.getPlayerSprite(i);
                    // checkKills also records the kill in state.killed when the staged damage
                    // reaches the member's HP and units can die.
                    if (checkKills(i)) {
                        sprite.setAnimForce(3);
                        statuses[i].clear();
                        statuses[i].remove(6);
                    } else if (guarding[i]) {
                        sprite.setAnimForce(8);
                    } else if (state.selected[i]) {
                        if (state.critical[i] && !state.missed[i]) {
                            sprite.setAnimForce(27);
                        } else {
                            sprite.setAnimForce(26);
                        }
                        // Each ordinary hit, critical or not, brings the member one step closer to
                        // its next badge stage.
                        badgeCount[i]++;
                    }
                } else if (mode == 1) {
                    sprites[i].setAnim(frameTable[i][5]);
                }
            }
        }
    }

    /**
     * Damage above current HP sets HP to 0, or to 1 when BattleScreen.canPartyDie is false. Any
     * other amount is subtracted, so a negative amount (a heal passed from phase 103) raises HP.
     */
    private static void applyDamage(int slot, int amount) {
        if (amount > BattleScreen.getStat(slot, 1)) {
            if (BattleScreen.canPartyDie()) {
                BattleScreen.setStat(slot, 1, 0);
                return;
            }
            BattleScreen.setStat(slot, 1, 1);
            return;
        }
        BattleScreen.setStat(slot, 1, BattleScreen.getStat(slot, 1) - amount);
    }

    /**
     * Gathers each living member's six equipment slots, skipping the value 255, and applies the
     * items to BattleScreen in slot order.
     */
    private void applyEquipment() {
        for (int i = 0; i < 3; i++) {
            if (isPlayerUnit(i) && !isDead(i)) {
                int member = BattleScreen.getCharacterId(i);
                int count = 0;
                for (int i3 = 0; i3 <= 5; i3++) {
                    if (Game.session.getEquipId(member, i3) != 255) {
                        count++;
                    }
                }
                int[] equipment = new int[count];
                int next = 0;
                for (int i4 = 0; i4 <= 5; i4++) {
                    int item;
                    if ((item = Game.session.getEquipId(member, i4)) != 255) {
                        equipment[next++] = item;
                    }
                }
                for (int i4 = 0; i4 < equipment.length; i4++) {
                    BattleScreen.equipItem(equipment[i4], i);
                }
            }
        }
    }

    /**
     * Keeps party stances running, skipping the slot given and non-player slots. A fallen member
     * plays anim 3 once and then rests on 4; anim 17 keeps running.
     */
    private void updateIdleSprites(int skip) {
        for (int i1 = 0; i1 < 3; i1++) {
            int anim;
            int next = anim = sprites[i1].getAnim();
            if (i1 != skip && isPlayerUnit(i1)) {
                if (isDead(i1)) {
                    if (anim != 3 && anim != 4 && anim != 17) {
                        sprites[i1].setAnim(3);
                    } else if (anim == 3) {
                        BattleScreen.updateItem(sprites[i1]);
                        if (sprites[i1].isAnimDone()) {
                            sprites[i1].setAnim(4);
                        }
                    } else if (anim != 4) {
                        BattleScreen.updateItem(sprites[i1]);
                    }
                } else {
                    BattleScreen.updateItem(sprites[i1]);
                    // A standing member keeps guard (21). Idle (1) turns into 2 below a quarter of
                    // max HP, 46 with a status, or stays 1. Any other anim is set again, and each
                    // choice is applied only when the current anim finishes.
                    if (21 == anim) {
                        next = 21;
                    } else if (anim == 1) {
                        int hp = BattleScreen.getStat(i1, 1);
                        if (hp < BattleScreen.getStat(i1, 2) / 4) {
                            next = 2;
                        } else if (statuses[i1].hasAny()) {
                            next = 46;
                        } else {
                            next = 1;
                        }
                    }
                    if (sprites[i1].isAnimDone()) {
                        sprites[i1].setAnim(next);
                    }
                }
            }
        }
    }

    /**
     * Menu commands: 0 attack (phase 11), 1 skill (phase 100), 2 sets guarding and anim 21 and
     * returns to phase 1, 3 escape (phase 5), 4 item (phase 113).
     */
    public final void setAction(int command) {
        switch (command) {
            case 0:
                setPhase(11);
                return;
            case 1:
                setPhase(100);
                return;
            case 2:
                {
                    int actor = this.selectedUnit;
                    sprites[actor].setAnimForce(21);
                    clearSelection();
                    guarding[actor] = true;
                    setPhase(1);
                    return;
                }
            case 3:
                setPhase(5);
                break;
            case 4:
                setPhase(113);
                return;
            default:
                break;
        }
    }

    /**
     * Mode 0 per-frame driver. Mode 1 goes to updateEnemy instead.
     */
    public final void update() {
        if (mode == 1) {
            updateEnemy();
            return;
        }
        for (int i = 0; i < 3; i++) {
            BattleScreen.markDirty(this.sprites[i].getBounds());
        }
        int phase;
        if ((phase = getPhase()) > 0) {
            updateStatuses();
        }
        try {
            switch (phase) {
                // Phase 0 holds each standing member in the opening pose 12 until every one has
                // finished it.
                case 0:
                    {
                        updateIdleSprites(-1);
                        boolean waiting = false;
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (!isDead(i1)) {
                                if (this.sprites[i1].getAnim() != 12) {
                                    this.sprites[i1].setAnimForce(12);
                                }
                                if (!this.sprites[i1].isAnimDone()) {
                                    waiting = true;
                                }
                            }
                        }
                        if (!waiting) {
                            setPhase(1);
                        }
                        break;
                    }
                case 1:
                    {
                        // Chooses each member's stance: 4 when fallen, 21 when guarding is set, 2
                        // below a quarter of max HP, 46 with a status queued, otherwise 1. For
                        // example, 24 HP out of 100 gives 2.
                        for (int i = 0; i < 3; i++) {
                            if (isPlayerUnit(i)) {
                                if (isDead(i)) {
                                    sprites[i].setAnim(4);
                                } else if (guarding[i]) {
                                    sprites[i].setAnim(21);
                                } else {
                                    int anim = 1;
                                    int hp = BattleScreen.getStat(i, 1);
                                    if (hp < BattleScreen.getStat(i, 2) / 4) {
                                        anim = 2;
                                    } else if (statuses[i].hasAny()) {
                                        anim = 46;
                                    }
                                    sprites[i].setAnimForce(anim);
                                }
                                BattleScreen.updateItem(sprites[i]);
                            }
                        }
                        setPhase(2);
                        break;
                    }
                case 2:
                    updateIdleSprites(-1);
                    break;
                case 3:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        if (this.sprites[actor].getAnim() != 20) {
                            this.sprites[actor].setAnimForce(20);
                        }
                        guarding[actor] = false;
                        break;
                    }
                // Boss battles never roll an escape. A failed roll goes to phase 10, and success
                // sends standing members running (anim 14) into phase 7.
                case 5:
                    {
                        updateIdleSprites(-1);
                        boolean escaped = false;
                        if (!BattleScreen.isBossBattle()) {
                            escaped = BattleScreen.tryEscape();
                        }
                        if (!escaped) {
                            setPhase(10);
                            break;
                        }
                        for (int i = 0; i < 3; i++) {
                            if (!isDead(i) && isPlayerUnit(i)) {
                                this.sprites[i].setAnimForce(14);
                            }
                        }
                        setPhase(7);
                        break;
                    }
                // Phase 6 skips the roll, and phase 103 uses it for the escape skill or item
                // outside boss battles.
                case 6:
                    updateIdleSprites(-1);
                    for (int i = 0; i < 3; i++) {
                        if (!isDead(i) && isPlayerUnit(i)) {
                            this.sprites[i].setAnimForce(14);
                        }
                    }
                    setPhase(7);
                    break;
                case 7:
                    {
                        // Waits until every counted member has fallen or finished running.
                        // expected comes from countPartyMembers(true).
                        BattleScreen.messageBox.show(229);
                        int expected = BattleScreen.countPartyMembers(true);
                        int done = 0;
                        for (int i1 = 0; i1 < 3; i1++) {
                            Sprite sprite = this.sprites[i1];
                            if (isPlayerUnit(i1)) {
                                if (isDead(i1)) {
                                    done++;
                                } else {
                                    BattleScreen.updateItem(sprite);
                                    if (sprite.isAnimDone()) {
                                        done++;
                                    }
                                }
                            }
                        }
                        if (done >= expected) {
                            setPhase(9);
                        }
                        break;
                    }
                // Fallen members come back with 1 HP before the battle ends with code 5.
                case 9:
                    for (int i = 0; i < 3; i++) {
                        if (isDead(i)) {
                            BattleScreen.setStat(i, 1, 1);
                        }
                    }
                    updateIdleSprites(-1);
                    BattleScreen.endBattle(5);
                    break;
                case 10:
                    {
                        updateIdleSprites(-1);
                        int target = BattleScreen.getCurrentMember();
                        if (this.sprites[target].getAnim() != 16) {
                            BattleScreen.messageBox.show(230);
                            this.sprites[target].setAnimForce(16);
                            break;
                        }
                        if (this.sprites[target].isAnimDone()) {
                            setPhase(1);
                        }
                        break;
                    }
                // Attack start: anim 30, then phase 104 when the target is on the party's own
                // side, or phase 13 to walk to the enemy group.
                case 11:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        if (-1 != actor) {
                            moveStep = 0;
                            this.sprites[actor].setAnimForce(30);
                            if (BattleScreen.getTargetSide() == 0) {
                                setPhase(104);
                                break;
                            }
                            setPhase(13);
                        }
                        break;
                    }
                case 13:
                    {
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        // The walk takes steps plus one frames: 3, plus one when the actor is not
                        // in the front row, plus one when the first enemy target is not in the
                        // front row. For example, both in back rows gives 5 steps over frames 0 to
                        // 5. The end point is the target's x plus half of each sprite's width.
                        int steps = 3;
                        if (!BattleScreen.isFrontRowMember(actor)) {
                            steps++;
                        }
                        if (!BattleScreen.getEnemyParty().isInFrontRow(BattleScreen.getEnemyParty().getFirstTarget())) {
                            steps++;
                        }
                        updateIdleSprites(-1);
                        tmpA[0] = this.positions[actor << 1];
                        tmpA[1] = this.positions[(actor << 1) + 1];
                        if (moveStep <= steps) {
                            Sprite targetSprite;
                            (targetSprite = BattleScreen.getActorSprite()).copyPos(tmpB);
                            int targetWidth = BattleScreen.getSpriteWidth(targetSprite);
                            int ownWidth = BattleScreen.getSpriteWidth(sprite);
                            tmpB[0] += targetWidth / 2 + ownWidth / 2;
                            BattleScreen.interpolate(moveStep, steps, tmpA, tmpB, tmpC);
                            sprite.setPosFrom(tmpC);
                            BattleScreen.updateItem(sprite);
                            moveStep++;
                            break;
                        }
                        // On arrival the enemy group stages the damage, and hit type 2 picks the
                        // heavier swing 32.
                        BattleScreen.getEnemyParty().computeDamage();
                        moveStep = 0;
                        if (BattleScreen.getEnemyParty().state.hitType[BattleScreen.getTargetUnit()] == 2) {
                            attackAnim = 32;
                            sprite.setAnimForce(32);
                        } else {
                            attackAnim = 31;
                            sprite.setAnimForce(31);
                        }
                        setPhase(14);
                        break;
                    }
                case 14:
                    {
                        int actor = this.selectedUnit;
                        updateIdleSprites(actor);
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        int target = BattleScreen.getTargetUnit();
                        BattleScreen.updateItem(this.sprites[actor]);
                        // Evasion is rolled into the enemy's missed flag from both agilities and
                        // the defender's levels[5]. It is skipped when critical is set at the
                        // actor's index in this party's state.
                        if (!this.state.critical[actor]) {
                            EntitySlots enemyState = enemyParty.state;
                            int attackerAgility = BattleScreen.getStat(actor, 9);
                            int defenderAgility = enemyParty.units[target].getSpeed();
                            int luck = enemyParty.units[target].levels[5];
                            enemyState.missed[target] = BattleScreen.rollEvade(attackerAgility, defenderAgility, luck);
                        }
                        enemyParty.resetBarProgress();
                        setPhase(15);
                        break;
                    }
                case 15:
                    updateIdleSprites(-1);
                    // Clears the hit-frame latch so phase 16 waits for this swing.
                    hitTriggered = false;
                    setPhase(16);
                    break;
                case 16:
                    {
                        updateIdleSprites(-1);
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        int actor = this.selectedUnit;
                        Sprite sprite;
                        int frame = (sprite = this.sprites[actor]).getFrame();
                        // The enemy reaction (phase 18) and number displays start at the hit
                        // frame, or when the anim ends if it has none.
                        if (!hitTriggered) {
                            hitTriggered = BattleScreen.isHitFrame(sheets[actor], attackAnim, frame);
                        }
                        if (!hitTriggered && !sprite.isAnimDone()) {
                            break;
                        }
                        enemyParty.setPhase(18);
                        enemyParty.createEffects(sprite, 6);
                        moveStep = 0;
                        setPhase(17);
                        break;
                    }
                case 17:
                    updateIdleSprites(-1);
                    // Holds for five frames before turning back in phase 36.
                    if (moveStep >= 5) {
                        setPhase(36);
                        break;
                    }
                    moveStep++;
                    break;
                // Phase 21 is set by enemy phase 31 when the enemy group hits the party. Missed or
                // negative damage is zeroed before the bars start.
                case 21:
                    {
                        updateIdleSprites(-1);
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots slots = playerParty.state;
                        for (int i = 0; i < 3; i++) {
                            if (slots.missed[i] || slots.damage[i] < 0) {
                                slots.damage[i] = 0;
                            }
                        }
                        setPhase(22);
                        break;
                    }
                case 22:
                    {
                        if (barProgress == null) {
                            resetBarProgress();
                        }
                        updateIdleSprites(-1);
                        boolean reacting = false;
                        // A hit reaction (anims 26 to 28) that finished goes back to the member's
                        // idleAnims entry.
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (isPlayerUnit(i1) && this.state.hit[i1]) {
                                Sprite sprite;
                                int anim = (sprite = BattleScreen.getPlayerSprite(i1)).getAnim();
                                if (sprite.isAnimDone() && anim >= 26 && anim <= 28) {
                                    reacting = true;
                                    sprite.setAnim(idleAnims[i1]);
                                }
                            }
                            // Bars grow by damage divided by the display's frame count minus 8.
                            // For example, 40 damage over an 18-frame display adds 4 per frame,
                            // capped at the damage.
                            if (barProgress[i1] != -1 && this.state.damage[i1] != 0 && this.effects != null && this.effects[i1] != null) {
                                barProgress[i1] += this.state.damage[i1] / (this.effects[i1].getFrameCount() - 8);
                                if (barProgress[i1] > this.state.damage[i1]) {
                                    barProgress[i1] = this.state.damage[i1];
                                }
                            }
                        }
                        // Damage is applied only when no reaction finished this frame and all
                        // projectiles and displays are done.
                        if (!reacting && !this.state.projectilesActive && !this.state.effectsActive) {
                            for (int i1 = 0; i1 < 3; i1++) {
                                if (this.state.hit[i1]) {
                                    applyDamage(i1, this.state.damage[i1]);
                                    this.state.damage[i1] = 0;
                                }
                            }
                            setPhase(23);
                        }
                        break;
                    }
                case 23:
                    barProgress = null;
                    updateIdleSprites(-1);
                    setPhase(1);
                    break;
                case 36:
                    {
                        // Phase 36 turns the actor around (anim 13) for the walk home in phase 37.
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        moveStep = 0;
                        this.sprites[actor].setAnimForce(13);
                        setPhase(37);
                        break;
                    }
                case 37:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        // The walk home runs the same step count as phase 13 in reverse. With no
                        // actor sprite from BattleScreen the member snaps home at once.
                        tmpB[0] = this.positions[actor << 1];
                        tmpB[1] = this.positions[(actor << 1) + 1];
                        int steps = 3;
                        if (!BattleScreen.isFrontRowMember(actor)) {
                            steps++;
                        }
                        if (!BattleScreen.getEnemyParty().isInFrontRow(BattleScreen.getEnemyParty().getFirstTarget())) {
                            steps++;
                        }
                        if (moveStep <= steps) {
                            Sprite targetSprite;
                            if ((targetSprite = BattleScreen.getActorSprite()) == null) {
                                sprite.setPosFrom(tmpB);
                            } else {
                                targetSprite.copyPos(tmpA);
                                int targetWidth = BattleScreen.getSpriteWidth(targetSprite);
                                int ownWidth = BattleScreen.getSpriteWidth(this.sprites[actor]);
                                tmpA[0] += targetWidth / 2 + ownWidth / 2;
                                BattleScreen.interpolate(moveStep, steps, tmpA, tmpB, tmpC);
                                sprite.setPosFrom(tmpC);
                            }
                        } else {
                            setPhase(38);
                        }
                        moveStep++;
                        break;
                    }
                case 38:
                    {
                        // When the target side was the party itself, this waits for its own
                        // projectiles and displays and releases them first.
                        if (BattleScreen.getTargetSide() == 0) {
                            if (this.state.projectilesActive || this.state.effectsActive) {
                                break;
                            }
                            clearEffects();
                        }
                        // The actor is put back on its home position, and both sides' selections
                        // are cleared before the next turn.
                        int actor = this.selectedUnit;
                        updateIdleSprites(-1);
                        Sprite sprite = this.sprites[actor];
                        tmpA[0] = this.positions[actor << 1];
                        tmpA[1] = this.positions[(actor << 1) + 1];
                        sprite.setPosFrom(tmpA);
                        TurnState commandMenu = BattleScreen.getCommandMenu();
                        TurnState enemyParty = BattleScreen.getEnemyParty();
                        TurnState infoPanel = BattleScreen.getInfoPanel();
                        commandMenu.clearSelection();
                        infoPanel.clearSelection();
                        enemyParty.clearSelection();
                        enemyParty.reset();
                        clearSelection();
                        setPhase(1);
                        break;
                    }
                case 52:
                    {
                        updateIdleSprites(-1);
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots slots = playerParty.state;
                        for (int i = 0; i < 3; i++) {
                            if (isPlayerUnit(i) && slots.selected[i]) {
                                BattleScreen.getPlayerSprite(i).setAnimForce(15);
                            }
                        }
                        setPhase(53);
                        break;
                    }
                case 53:
                    {
                        updateIdleSprites(-1);
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        boolean waiting = false;
                        for (int i1 = 0; i1 < 3; i1++) {
                            Sprite sprite = BattleScreen.getPlayerSprite(i1);
                            int idle = playerParty.idleAnims[i1];
                            if (sprite.isAnimDone()) {
                                if (idle == 15) {
                                    sprite.setAnimForce(1);
                                }
                            } else if (idle == 15) {
                                waiting = true;
                            }
                        }
                        // Once no dodge is waiting, each selected member gets miss display 271 at
                        // its position.
                        if (!waiting) {
                            this.effects = new DigitDisplay[3];
                            for (int i1 = 0; i1 < 3; i1++) {
                                if (this.state.selected[i1]) {
                                    playerParty.sprites[i1].copyPos(tmpD);
                                    this.effects[i1] = new DigitDisplay(271, tmpD[0], tmpD[1]);
                                    this.state.hit[i1] = true;
                                }
                            }
                            setPhase(54);
                        }
                        break;
                    }
                case 54:
                    updateIdleSprites(-1);
                    setPhase(55);
                    break;
                case 55:
                    {
                        updateIdleSprites(-1);
                        boolean waiting = false;
                        for (int i1 = 0; i1 < 3; i1++) {
                            // Holds until every display reports done, then releases them and
                            // returns to phase 1.
                            if (this.effects[i1] != null && !this.effects[i1].tick()) {
                                waiting = true;
                            }
                        }
                        if (!waiting) {
                            for (int i1 = 0; i1 < 3; i1++) {
                                if (this.effects[i1] != null) {
                                    this.effects[i1].release();
                                    this.effects[i1] = null;
                                }
                            }
                            this.effects = null;
                            clearSelection();
                            setPhase(1);
                        }
                        break;
                    }
                case 59:
                    {
                        // Standing members play anim 11 while the enemy death sprites to the right
                        // of the leftmost member continue. A death anim below 4 that has ended
                        // moves to anim plus 4.
                        BattleScreen.messageBox.hide();
                        int done = 0;
                        int minX = 240;
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (isDead(i2)) {
                                done++;
                            } else if (isPlayerUnit(i2)) {
                                if (this.sprites[i2].getAnim() != 11) {
                                    this.sprites[i2].setAnimForce(11);
                                    BattleScreen.updateItem(this.sprites[i2]);
                                    waitTicks = 0;
                                } else if (this.sprites[i2].isAnimDone()) {
                                    done++;
                                } else {
                                    BattleScreen.updateItem(this.sprites[i2]);
                                }
                            }
                            int[] bounds = this.sprites[i2].getBounds();
                            if (minX > bounds[0]) {
                                minX = bounds[0];
                            }
                        }
                        // In lite mode the wait ends after 20 frames even if anims are still
                        // running.
                        if (BattleScreen.isLiteMode() && waitTicks >= 20) {
                            done = 3;
                        } else {
                            waitTicks++;
                        }
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        for (int i2 = 0; i2 < enemyParty.unitCount; i2++) {
                            if (enemyParty.sprites[i2].getX() > minX) {
                                if (enemyParty.deathSprites[i2] != null) {
                                    BattleScreen.markDirty(enemyParty.deathSprites[i2].getBounds());
                                    int anim;
                                    if ((anim = enemyParty.deathSprites[i2].getAnim()) < 4 && enemyParty.deathSprites[i2].isAnimDone()) {
                                        enemyParty.deathSprites[i2].setAnim(anim + 4);
                                    } else {
                                        enemyParty.deathSprites[i2].advanceFrame();
                                    }
                                }
                            }
                        }
                        // Fallen members come back with 1 HP before the battle ends with code 5
                        // and fade 2 is requested.
                        if (done >= 3) {
                            for (int i3 = 0; i3 < 3; i3++) {
                                if (isDead(i3)) {
                                    BattleScreen.setStat(i3, 1, 1);
                                }
                            }
                            BattleScreen.endBattle(5);
                            Game.session.requestFade(2, true);
                        }
                        break;
                    }
                case 60:
                    {
                        updateIdleSprites(-1);
                        boolean waiting = false;
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (!this.sprites[i1].isAnimDone()) {
                                waiting = true;
                            }
                        }
                        // After every anim ends and 20 more frames pass, fade 3 is requested and
                        // phase 114 waits for the session before ending with code 6.
                        if (!waiting) {
                            if (waitTicks >= 20) {
                                Game.session.requestFade(3, true);
                                setPhase(114);
                                break;
                            }
                            waitTicks++;
                        }
                        break;
                    }
                case 100:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        int skillId = BattleScreen.getSelectedSkill().getId();
                        // Cast style 0 reuses the attack swing 31, and other skills cast with anim
                        // 10.
                        if (Game.skills.getCastStyle(skillId) == 0) {
                            sprite.setAnimForce(31);
                        } else {
                            sprite.setAnimForce(10);
                        }
                        setPhase(101);
                        break;
                    }
                case 101:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        // The skill cost, or the item itself, is taken only when the cast anim
                        // ends, and the enemy bars are reset then.
                        if (this.sprites[actor].isAnimDone()) {
                            if (BattleScreen.getCommandType() == 1) {
                                BattleScreen.consumeSkillCost();
                            } else {
                                Game.session.removeItems(BattleScreen.getSelectedItem().getId(), 1);
                                BattleScreen.messageBox.showItem(BattleScreen.getSelectedItem().getId());
                            }
                            BattleScreen.getEnemyParty().resetBarProgress();
                            setPhase(102);
                        }
                        break;
                    }
                case 102:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        int visual = 0;
                        int id;
                        int targetType;
                        int effect;
                        if (BattleScreen.getCommandType() == 1) {
                            id = BattleScreen.getSelectedSkill().getId();
                            visual = Game.skills.getVisual(id);
                            targetType = Game.skills.getTargetType(id);
                            effect = Game.skills.getEffect(id);
                        } else {
                            id = BattleScreen.getSelectedItem().getId();
                            targetType = Game.items.getTargetType(id);
                            effect = Game.items.getEffect(id);
                        }
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        // Target types other than 0, 1 and 7 aim at the enemy group. Their ailment
                        // chance is rolled here, and the enemy reaction runs from its phase 18.
                        if (targetType != 1 && targetType != 0 && targetType != 7) {
                            int status;
                            int chance;
                            if (BattleScreen.getCommandType() == 1) {
                                status = Game.skills.getEffect(id);
                                chance = Game.skills.getChance(id);
                            } else {
                                status = Game.items.getEffect(id);
                                ItemTable table = Game.items;
                                // Item chance is read from the table entry at id modulo the table
                                // length, masked to 0 to 255.
                                int entry = id % table.entries.length;
                                chance = table.entries[entry].effectChance & 0xff;
                            }
                            if (status > 0) {
                                for (int i2 = 0; i2 < enemyParty.unitCount; i2++) {
                                    if (enemyParty.state.selected[i2]) {
                                        int roll = BattleScreen.randomInt(100);
                                        // Poison lands only on units with weakness bit 1 or 2.
                                        // Statuses 2 to 7 need bits 4, 8, 16, 32, 64 and 128.
                                        // Without the bit the flag becomes -1 (shown as immune);
                                        // otherwise a roll below the chance sets 4. For example,
                                        // chance 40 lands on 39 but not on 40.
                                        switch (status) {
                                            case 1:
                                                if (!enemyParty.units[i2].isWeakTo(1) && !enemyParty.units[i2].isWeakTo(2)) {
                                                    enemyParty.state.poisonState[i2] = -1;
                                                    break;
                                                }
                                                if (roll < chance) {
                                                    enemyParty.state.poisonState[i2] = 4;
                                                }
                                                break;
                                            case 2:
                                                if (enemyParty.units[i2].isWeakTo(4)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.drainState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.drainState[i2] = -1;
                                                break;
                                            case 3:
                                                if (enemyParty.units[i2].isWeakTo(8)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.paralysisState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.paralysisState[i2] = -1;
                                                break;
                                            case 4:
                                                if (enemyParty.units[i2].isWeakTo(16)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.sleepState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.sleepState[i2] = -1;
                                                break;
                                            case 5:
                                                if (enemyParty.units[i2].isWeakTo(32)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.confusionState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.confusionState[i2] = -1;
                                                break;
                                            case 6:
                                                if (enemyParty.units[i2].isWeakTo(64)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.silenceState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.silenceState[i2] = -1;
                                                break;
                                            case 7:
                                                if (enemyParty.units[i2].isWeakTo(128)) {
                                                    if (roll < chance) {
                                                        enemyParty.state.stopState[i2] = 4;
                                                    }
                                                    break;
                                                }
                                                enemyParty.state.stopState[i2] = -1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                            enemyParty.setPhase(18);
                        } else {
                            // Own-side actions: type 7 selects all three slots, and other types
                            // stage amounts through computeDamage, then projectiles, displays and
                            // cures start together.
                            if (targetType == 7) {
                                for (int i1 = 0; i1 < 3; i1++) {
                                    this.state.selected[i1] = true;
                                }
                            } else {
                                computeDamage();
                            }
                            createProjectiles(sprite, visual + 1, -1);
                            createEffects(sprite, 6);
                            startProjectiles();
                            applyStatusChange(effect);
                        }
                        setPhase(103);
                        break;
                    }
                case 103:
                    {
                        updateIdleSprites(-1);
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        int id;
                        int targetType;
                        int effect;
                        int escapeId;
                        if (BattleScreen.getCommandType() == 1) {
                            id = BattleScreen.getSelectedSkill().getId();
                            targetType = Game.skills.getTargetType(id);
                            effect = Game.skills.getEffect(id);
                            escapeId = 74;
                        } else {
                            id = BattleScreen.getSelectedItem().getId();
                            targetType = Game.items.getTargetType(id);
                            effect = Game.items.getEffect(id);
                            escapeId = 158;
                        }
                        EntitySlots slots;
                        Font2[] activeProjectiles;
                        DigitDisplay[] activeEffects;
                        // Waits on the enemy state for enemy-targeted actions and on this side's
                        // state otherwise.
                        if (targetType != 1 && targetType != 0 && targetType != 7) {
                            slots = enemyParty.state;
                            activeProjectiles = enemyParty.projectiles;
                            activeEffects = enemyParty.effects;
                        } else {
                            slots = this.state;
                            activeProjectiles = this.projectiles;
                            activeEffects = this.effects;
                        }
                        boolean flying = false;
                        for (int i2 = 0; i2 < activeProjectiles.length; i2++) {
                            if (activeProjectiles[i2] != null && !activeProjectiles[i2].hasArrived()) {
                                flying = true;
                            }
                        }
                        if (!flying) {
                            // When the enemy displays do not exist yet, the enemy group stages its
                            // damage, displays and hit anims once the projectiles land.
                            if (activeEffects == null) {
                                enemyParty.computeDamage();
                                enemyParty.createEffects(this.sprites[this.selectedUnit], 6);
                                enemyParty.playHitAnimations();
                            }
                            if (!slots.projectilesActive && !slots.effectsActive) {
                                boolean hitAnimPlaying = false;
                                for (int i2 = 0; i2 < enemyParty.unitCount; i2++) {
                                    if (enemyParty.sprites[i2].getAnim() == enemyParty.frameTable[i2][5]) {
                                        hitAnimPlaying = true;
                                        break;
                                    }
                                }
                                // Resolution waits until no enemy is still playing its hit anim.
                                if (!hitAnimPlaying) {
                                    // Skill 74 and item 158 end in an escape: a guaranteed one
                                    // (phase 6), or the rolled path of phase 5 in boss battles,
                                    // which never succeeds.
                                    if (id == escapeId) {
                                        if (!BattleScreen.isBossBattle()) {
                                            setPhase(6);
                                        } else {
                                            setPhase(5);
                                        }
                                        clearEffects();
                                        break;
                                    }
                                    TurnState commandMenu = BattleScreen.getCommandMenu();
                                    TurnState infoPanel = BattleScreen.getInfoPanel();
                                    if (targetType != 1 && targetType != 0) {
                                        enemyParty.clearEffects();
                                        int actor = this.selectedUnit;
                                        Sprite sprite = this.sprites[actor];
                                        tmpA[0] = this.positions[actor << 1];
                                        tmpA[1] = this.positions[(actor << 1) + 1];
                                        sprite.setPosFrom(tmpA);
                                    } else {
                                        clearEffects();
                                        // Own-side actions apply their staged amounts here. Damage
                                        // goes through applyDamage, and heals are made negative so
                                        // the subtraction raises HP, or MP for category 3 items.
                                        for (int i4 = 0; i4 < 3; i4++) {
                                            if (slots.hit[i4]) {
                                                applyDamage(i4, slots.damage[i4]);
                                            }
                                            if (slots.healing[i4]) {
                                                int heal = slots.heal[i4];
                                                int amount;
                                                if (heal > 0) {
                                                    amount = heal * -1;
                                                } else {
                                                    amount = heal;
                                                }
                                                if (BattleScreen.getCommandType() == 3 && Game.items.getCategory(BattleScreen.getSelectedItem().getId()) == 3) {
                                                    if (amount > BattleScreen.getStat(i4, 3)) {
                                                        BattleScreen.setStat(i4, 3, 0);
                                                    } else {
                                                        BattleScreen.setStat(i4, 3, BattleScreen.getStat(i4, 3) - amount);
                                                    }
                                                } else {
                                                    applyDamage(i4, amount);
                                                }
                                            }
                                        }
                                    }
                                    commandMenu.clearSelection();
                                    infoPanel.clearSelection();
                                    clearSelection();
                                    // Effects 1 to 18 and target types 5 and 6 have a follow-up
                                    // effect, resolved in phase 111.
                                    if (effect >= 1 && effect <= 18 || targetType == 5 || targetType == 6) {
                                        setPhase(111);
                                        break;
                                    }
                                    setPhase(1);
                                }
                            }
                        }
                        break;
                    }
                case 104:
                    {
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        updateIdleSprites(-1);
                        // Targeting itself skips the walk. Otherwise the actor walks to the left
                        // of the first target, its x minus half of each width, over moveStep 0 to
                        // 2.
                        if (actor == getFirstTarget()) {
                            setPhase(105);
                            break;
                        }
                        tmpA[0] = this.positions[actor << 1];
                        tmpA[1] = this.positions[(actor << 1) + 1];
                        if (moveStep <= 2) {
                            Sprite targetSprite;
                            (targetSprite = this.sprites[getFirstTarget()]).copyPos(tmpB);
                            int targetWidth = BattleScreen.getSpriteWidth(targetSprite);
                            int ownWidth = BattleScreen.getSpriteWidth(sprite);
                            tmpB[0] = tmpB[0] - targetWidth / 2 - ownWidth / 2;
                            BattleScreen.interpolate(moveStep, 2, tmpA, tmpB, tmpC);
                            sprite.setPosFrom(tmpC);
                            BattleScreen.updateItem(sprite);
                            moveStep++;
                            break;
                        }
                        moveStep = 0;
                        attackAnim = 31;
                        sprite.setAnimForce(31);
                        setPhase(105);
                        break;
                    }
                case 105:
                    {
                        int actor = this.selectedUnit;
                        updateIdleSprites(actor);
                        int target = getFirstTarget();
                        Sprite sprite = this.sprites[actor];
                        // Attribute 1 is added while standing beside another member and removed
                        // again in phase 109.
                        if (actor != target) {
                            sprite.addAttr(1);
                        }
                        BattleScreen.updateItem(sprite);
                        // Evasion for a party target uses both members' stat 9 and
                        // BattleScreen.getEvasionPercent of the target.
                        if (!this.state.critical[actor]) {
                            int attackerAgility = BattleScreen.getStat(actor, 9);
                            int defenderAgility = BattleScreen.getStat(getFirstTarget(), 9);
                            int luck = BattleScreen.getEvasionPercent(getFirstTarget());
                            this.state.missed[target] = BattleScreen.rollEvade(attackerAgility, defenderAgility, luck);
                        }
                        setPhase(106);
                        break;
                    }
                case 106:
                    updateIdleSprites(-1);
                    hitTriggered = false;
                    setPhase(107);
                    break;
                case 107:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite;
                        int frame = (sprite = this.sprites[actor]).getFrame();
                        if (!hitTriggered) {
                            hitTriggered = BattleScreen.isHitFrame(sheets[actor], attackAnim, frame);
                        }
                        if (!hitTriggered && !sprite.isAnimDone()) {
                            break;
                        }
                        // At the hit frame the target plays hit anim 26, and the amounts, displays
                        // and projectile type 5 start together.
                        this.sprites[getFirstTarget()].setAnimForce(26);
                        computeDamage();
                        createEffects(sprite, 6, true);
                        createProjectiles(sprite, 5, -1);
                        startProjectiles();
                        moveStep = 0;
                        setPhase(108);
                        break;
                    }
                case 108:
                    updateIdleSprites(-1);
                    if (moveStep >= 5) {
                        setPhase(109);
                        break;
                    }
                    moveStep++;
                    break;
                case 109:
                    {
                        updateIdleSprites(-1);
                        int actor;
                        // A self-target applies its damage once its own anim ends. Any other
                        // target waits for the walk back.
                        if ((actor = this.selectedUnit) == getFirstTarget()) {
                            if (this.sprites[actor].isAnimDone()) {
                                applyDamage(getFirstTarget(), this.state.damage[getFirstTarget()]);
                                setPhase(38);
                            }
                            break;
                        }
                        moveStep = 0;
                        this.sprites[actor].setAnimForce(13);
                        this.sprites[actor].removeAttr(1);
                        setPhase(110);
                        break;
                    }
                case 110:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite = this.sprites[actor];
                        tmpB[0] = this.positions[actor << 1];
                        tmpB[1] = this.positions[(actor << 1) + 1];
                        if (moveStep <= 2) {
                            Sprite targetSprite;
                            if ((targetSprite = this.sprites[getFirstTarget()]) == null) {
                                sprite.setPosFrom(tmpB);
                            } else {
                                targetSprite.copyPos(tmpA);
                                int targetWidth = BattleScreen.getSpriteWidth(targetSprite);
                                int ownWidth = BattleScreen.getSpriteWidth(sprite);
                                tmpA[0] = tmpA[0] - targetWidth / 2 - ownWidth / 2;
                                BattleScreen.interpolate(moveStep, 2, tmpA, tmpB, tmpC);
                                sprite.setPosFrom(tmpC);
                            }
                        } else {
                            // Damage lands on the first target only after the walk home finishes.
                            applyDamage(getFirstTarget(), this.state.damage[getFirstTarget()]);
                            setPhase(38);
                        }
                        moveStep++;
                        break;
                    }
                case 111:
                    {
                        updateIdleSprites(-1);
                        int targetType;
                        int effect;
                        if (BattleScreen.getCommandType() == 1) {
                            int skillId = BattleScreen.getSelectedSkill().getId();
                            targetType = Game.skills.getTargetType(skillId);
                            effect = Game.skills.getEffect(skillId);
                        } else {
                            int itemId = BattleScreen.getSelectedItem().getId();
                            targetType = Game.items.getTargetType(itemId);
                            effect = Game.items.getEffect(itemId);
                        }
                        int target = BattleScreen.getCurrentMember();
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        EntitySlots slots;
                        if (targetType != 2 && targetType != 3 && targetType != 4) {
                            slots = this.state;
                        } else {
                            slots = enemyParty.state;
                        }
                        // Type 5 adds the current member and type 6 every living slot to the slots
                        // already chosen.
                        if (targetType == 5) {
                            slots.selected[target] = true;
                        } else if (targetType == 6) {
                            for (int i = 0; i < 3; i++) {
                                if (!isDead(i)) {
                                    slots.selected[i] = true;
                                }
                            }
                        }
                        int effectAnim;
                        // Display anim per effect: ailments 1 to 7 use 264 to 270 (effect 3 gives
                        // 266). Each debuff and buff on the same stat share one anim, and 18 uses
                        // 262. Other effects have no display.
                        switch (effect) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                effectAnim = 264 + (effect - 1);
                                break;
                            case 8:
                            case 13:
                                effectAnim = 98;
                                break;
                            case 9:
                            case 14:
                                effectAnim = 92;
                                break;
                            case 10:
                            case 15:
                                effectAnim = 100;
                                break;
                            case 11:
                            case 16:
                                effectAnim = 261;
                                break;
                            case 12:
                            case 17:
                                effectAnim = 95;
                                break;
                            case 18:
                                effectAnim = 262;
                                break;
                            default:
                                effectAnim = -1;
                                break;
                        }
                        // 0 = debuff, 1 = buff, 3 = status ailment
                        int category;
                        if (effect >= 8 && effect <= 12) {
                            category = 0;
                        } else if (effect >= 13 && effect <= 18) {
                            category = 1;
                        } else if (effect >= 1 && effect <= 7) {
                            category = 3;
                        } else {
                            category = -1;
                        }
                        // Enemy-targeted follow-ups roll debuffs or ailments on the enemy group
                        // and send projectile type 9 from the current member with the category as
                        // its variant.
                        if (targetType == 2 || targetType == 3 || targetType == 4) {
                            if (category == 0) {
                                enemyParty.applyDebuff();
                            } else if (category == 3) {
                                enemyParty.applyStatusAilments();
                            }
                            if (category == 1) {
                                Game.playSound(11, false);
                            } else if (category == 0 || category == 3) {
                                Game.playSound(12, false);
                            }
                            enemyParty.createProjectiles(this.sprites[target], 9, category);
                            Font2[] enemyProjectiles = enemyParty.projectiles;
                            DigitDisplay[] created = new DigitDisplay[enemyParty.unitCount];
                            Sprite[] enemySprites = enemyParty.sprites;
                            // Per enemy slot: a miss shows 271, a landed effect rides its
                            // projectile, and an immune unit shows 272.
                            for (int i2 = 0; i2 < enemyParty.unitCount; i2++) {
                                if (slots.missed[i2]) {
                                    created[i2] = new DigitDisplay(271, enemySprites[i2].getX(), enemySprites[i2].getY());
                                } else if (slots.selected[i2]) {
                                    created[i2] = new DigitDisplay(effectAnim, enemyProjectiles[i2]);
                                } else if (slots.immune[i2]) {
                                    created[i2] = new DigitDisplay(272, enemySprites[i2].getX(), enemySprites[i2].getY());
                                }
                            }
                            enemyParty.effects = created;
                            enemyParty.startProjectiles();
                        } else {
                            // Own-side follow-ups apply buffs, or cures when the effect is outside
                            // 1 to 18. Displays are built only when the effect has an anim.
                            if (category == 1) {
                                applyBuff();
                                Game.playSound(11, false);
                            } else if (category == -1) {
                                applyStatusChange(effect);
                            }
                            createProjectiles(this.sprites[target], 9, category);
                            if (effectAnim != -1) {
                                this.effects = new DigitDisplay[3];
                                for (int i2 = 0; i2 < 3; i2++) {
                                    if (slots.missed[i2]) {
                                        this.effects[i2] = new DigitDisplay(271, this.sprites[i2].getX(), this.sprites[i2].getY());
                                    } else if (slots.selected[i2]) {
                                        this.effects[i2] = new DigitDisplay(effectAnim, this.projectiles[i2]);
                                    } else if (slots.immune[i2]) {
                                        this.effects[i2] = new DigitDisplay(272, this.sprites[i2].getX(), this.sprites[i2].getY());
                                    }
                                }
                            }
                            startProjectiles();
                        }
                        setPhase(112);
                        break;
                    }
                case 112:
                    {
                        updateIdleSprites(-1);
                        int targetType;
                        if (BattleScreen.getCommandType() == 1) {
                            int skillId = BattleScreen.getSelectedSkill().getId();
                            targetType = Game.skills.getTargetType(skillId);
                        } else {
                            int itemId = BattleScreen.getSelectedItem().getId();
                            targetType = Game.items.getTargetType(itemId);
                        }
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        EntitySlots slots;
                        // Types 5, 6, 0 and 1 stay on this side. Every other type waits on the
                        // enemy state before cleanup returns to phase 1.
                        if (targetType != 5 && targetType != 6 && targetType != 0 && targetType != 1) {
                            slots = enemyParty.state;
                        } else {
                            slots = this.state;
                        }
                        if (!slots.projectilesActive && !slots.effectsActive) {
                            TurnState commandMenu = BattleScreen.getCommandMenu();
                            TurnState infoPanel = BattleScreen.getInfoPanel();
                            if (targetType != 5 && targetType != 6 && targetType != 0 && targetType != 1) {
                                enemyParty.clearEffects();
                                int actor = this.selectedUnit;
                                Sprite sprite = this.sprites[actor];
                                tmpA[0] = this.positions[actor << 1];
                                tmpA[1] = this.positions[(actor << 1) + 1];
                                sprite.setPosFrom(tmpA);
                            } else {
                                clearEffects();
                            }
                            commandMenu.clearSelection();
                            infoPanel.clearSelection();
                            clearSelection();
                            setPhase(1);
                        }
                        break;
                    }
                case 113:
                    {
                        updateIdleSprites(-1);
                        int actor = this.selectedUnit;
                        // Item use plays anim 9 and then shares the cost and resolution path of
                        // phase 101.
                        this.sprites[actor].setAnimForce(9);
                        setPhase(101);
                        break;
                    }
                case 114:
                    if (!Game.session.isPending()) {
                        BattleScreen.endBattle(6);
                    }
                    break;
                default:
                    break;
            }
            // Recomputed every frame after the phase step. A projectile whose update returns
            // false, or a display whose tick returns false, keeps its flag true, and the waiting
            // phases read these flags.
            if (this.projectiles != null) {
                this.state.projectilesActive = false;
                for (int i = 0; i < this.projectiles.length; i++) {
                    if (this.projectiles[i] != null && !this.projectiles[i].update()) {
                        this.state.projectilesActive = true;
                    }
                }
            }
            if (this.effects != null) {
                this.state.effectsActive = false;
                for (int i = 0; i < this.effects.length; i++) {
                    if (this.effects[i] != null && !this.effects[i].tick()) {
                        this.state.effectsActive = true;
                    }
                }
            }
            // Badge stages advance outside lite mode only.
            if (!BattleScreen.isLiteMode()) {
                for (int i = 0; i < 3; i++) {
                    if (badges[i] != null && !badges[i].isAnimDone()) {
                        BattleScreen.markDirty(badges[i].getBounds());
                        badges[i].advanceFrame();
                    }
                    // A fallen member with a badge shows anim 14 and starts counting again from
                    // stage 0.
                    if (isDead(i) && badgeStage[i] >= 1) {
                        badges[i].setAnim(14);
                        badgeCount[i] = 0;
                        badgeStage[i] = 0;
                    } else {
                        // Percent of max HP left after the pending damage. For example, HP 50, no
                        // pending damage and max 100 gives 50, which passes the 60 check of stage
                        // 1.
                        int hpPercent = (BattleScreen.getStat(i, 1) - this.state.damage[i]) * 100 / BattleScreen.getStat(i, 2);
                        switch (badgeStage[i]) {
                            case 0:
                                // Stage 0 needs two hits to create the badge. Stages 1, 2 and 3
                                // each need two more hits and HP at or below 60, 40 and 20
                                // percent.
                                if (badgeCount[i] >= 2) {
                                    badges[i] = new Sprite(Font2.getMainSheet(0), this.sprites[i].getX(), this.sprites[i].getY());
                                    badges[i].addAttr(1);
                                    badges[i].setAnim(10);
                                    badgeCount[i] = 0;
                                    badgeStage[i] = 1;
                                }
                                break;
                            case 1:
                                if (badgeCount[i] >= 2 && hpPercent <= 60) {
                                    badges[i].setAnim(11);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            case 2:
                                if (badgeCount[i] >= 2 && hpPercent <= 40) {
                                    badges[i].setAnim(12);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            case 3:
                                if (badgeCount[i] >= 2 && hpPercent <= 20) {
                                    badges[i].setAnim(13);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Releases every projectile and display and marks the whole battle area dirty so the screen
     * redraws where they were.
     */
    private void clearEffects() {
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i] != null) {
                    projectiles[i].release();
                    projectiles[i] = null;
                }
            }
        }
        projectiles = null;
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
        }
        effects = null;
        BattleScreen.markDirty(BattleScreen.battleRect);
    }

    public final void paint(Graphics g) {
        // Mode 1 draws badges, then shadows outside lite mode (not for hidden sprites or id 2100,
        // using the sheet found from slotIds), then death sprites.
        if (mode == 1) {
            for (int i = 0; i < unitCount; i++) {
                if (badges[i] != null) {
                    badges[i].draw(g);
                }
            }
            ImageBank shadowSheet;
            if (!BattleScreen.isLiteMode() && (shadowSheet = Font2.getShadowSheet()) != null) {
                for (int i = 0; i < unitCount; i++) {
                    Sprite sprite;
                    (sprite = sprites[i]).copyPos(cursorPos);
                    if (!BattleScreen.isHidden(sprite) && levelIds[i] != 2100) {
                        int anim = sprite.getAnim();
                        int frame = sprite.getFrame();
                        int sheetIndex = findLevelIndex(slotIds[i]);
                        BattleScreen.drawShadow(shadowSheet, 0, sheets[sheetIndex], anim, frame, cursorPos[0], cursorPos[1]);
                    }
                }
            }
            for (int i = 0; i < unitCount; i++) {
                if (deathSprites[i] != null) {
                    deathSprites[i].draw(g);
                }
            }
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (badges[i] != null) {
                badges[i].draw(g);
            }
        }
    }

    public final void paintOverlay(Graphics g) {
        // Mode 1 overlay order: status icons, the projectiles of selected slots, number displays,
        // names and HP, cursors, fading death frames, and finally pending-damage bars.
        if (this.mode == 1) {
            try {
                drawStatusIcons(g);
                EntitySlots slots = state;
                if (projectiles != null) {
                    for (int i = 0; i < projectiles.length; i++) {
                        if (slots.selected[i] && projectiles[i] != null && !projectiles[i].isHidden()) {
                            projectiles[i].draw(g);
                        }
                    }
                }
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++) {
                        if (effects[i] != null) {
                            // A missed or negative damage value is cleared before the display is
                            // drawn.
                            if (slots.missed[i] || slots.damage[i] < 0) {
                                slots.damage[i] = 0;
                            }
                            effects[i].draw(g);
                        }
                    }
                }
                if (showHealth) {
                    BattleScreen.lineCount = 0;
                    for (int i = 0; i < unitCount; i++) {
                        if (!isDead(i) && isCursorOn(i)) {
                            sprites[i].copyPos(cursorPos);
                            BattleScreen.prepareText(new String(units[i].template.title));
                            textBox[0] = cursorPos[0] - 16 + 11;
                            textBox[1] = cursorPos[1];
                            textBox[2] = textBox[0] - 2;
                            textBox[3] = textBox[1] + BattleScreen.getFontHeight();
                            BattleScreen.markDirty(textBox);
                            // Shifts the label right so the element icon 13 px to its left stays
                            // on screen. For example, a box x of 8 gives a shift of 5.
                            int shift = textBox[0] - 13 < 0 ? -(textBox[0] - 13) : 0;
                            DirectGraphics directGraphics;
                            (directGraphics = DirectUtils.getDirectGraphics(g)).setARGBColor(-1728053248);
                            char[] name = units[i].template.title;
                            int textWidth = TextPager.measureWidth(name, 0, name.length);
                            int textHeight = TextPager.measureHeight(name, 0, name.length, textWidth);
                            // The label box is at most 114 px wide. Longer names wrap inside 110
                            // px.
                            if (textWidth + 4 > 114) {
                                g.fillRect(textBox[0] + shift - 2, textBox[1], 114, textHeight);
                            } else {
                                g.fillRect(textBox[0] + shift - 2, textBox[1], textWidth + 4, textHeight);
                            }
                            if (isCursorOn(i)) {
                                Game.font.drawTextWrapped(name, 0, name.length, textBox[0] + shift, textBox[1], 6, 0, 110);
                            } else {
                                Game.font.drawChars(name, 0, name.length, textBox[0] + shift, textBox[1], 5, 0);
                            }
                            if (units[i].getElement() != 5) {
                                BattleScreen.getHudBank().paintFrame(37 + RecordTable.ORDER_TABLE[units[i].getElement()], textBox[0] - 13 + shift, textBox[1], 0);
                            }
                            // The HP bar under a name is hidden in boss battles unless
                            // BattleScreen reports the scan ability.
                            if (!BattleScreen.isBossBattle() || BattleScreen.hasScanAbility()) {
                                BattleScreen.getHudBank().paintFrame(95, textBox[0], cursorPos[1] + 10, 0);
                                BattleScreen.drawBar(g, textBox[0], cursorPos[1] + 9, 35, units[i].hp, units[i].maxHp, 2206520);
                            }
                        }
                    }
                }
                if (isReady()) {
                    drawCursors(g);
                }
                if (fadeHeights != null) {
                    for (int i = 0; i < unitCount; i++) {
                        if (fadeHeights[i] > 0) {
                            int x = sprites[i].getX();
                            int y = sprites[i].getY();
                            int attr = sprites[i].getAttr();
                            int anim = sprites[i].getAnim();
                            // Redraws frame 0 of the dying unit's anim clipped to the remaining
                            // fade height from one pixel above its top, then resets the clip to
                            // 180 by 180.
                            sprites[i].sheet.measurePlacedFrame(textBox, anim, 0, x, y, 0);
                            BattleScreen.markDirty(textBox);
                            int width = textBox[2] - textBox[0];
                            g.setClip(textBox[0], textBox[1] - 1, width, fadeHeights[i]);
                            sprites[i].sheet.drawAnimFrame(anim, 0, x, y, attr);
                            g.setClip(0, 0, 180, 180);
                        }
                    }
                }
                if ((!BattleScreen.isBossBattle() || BattleScreen.hasScanAbility()) && barProgress != null) {
                    drawHealthBars(g);
                }
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                return;
            }
        }
        // Mode 0 draws status icons, cursors while choosing, projectiles (with argument 1) and
        // number displays.
        drawStatusIcons(g);
        if (isReady()) {
            drawCursors(g);
        }
        if (projectiles != null) {
            for (int i = 0; i < 3 && i < projectiles.length; i++) {
                if (projectiles[i] != null) {
                    projectiles[i].draw(g, 1);
                }
            }
        }
        if (effects != null) {
            for (int i = 0; i < 3 && i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].draw(g);
                }
            }
        }
    }

    /**
     * Format: a short count, then per record a short serial, a level byte, a name length n and n
     * two-byte chars, ten stat shorts, value, category, one byte per actions entry, rank, short
     * exp and gold, element, weaknesses, kind, a short drop item and one byte per drops entry. A
     * record is 36 + 2n bytes plus both array lengths, and records follow one another.
     */
    public static void loadRecords(byte[] data, int offset) {
        int count = BattleScreen.readShort(data, offset);
        offset += 2;
        records = new CharacterData[count];
        for (int i1 = 0; i1 < count; i1++) {
            CharacterData record = new CharacterData();
            records[i1] = record;
            int pos = offset;
            record.serial = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.level = (byte) BattleScreen.readByte(data, pos);
            pos++;
            int nameLength = BattleScreen.readByte(data, pos);
            pos++;
            record.title = new char[nameLength];
            for (int i3 = 0; i3 < nameLength; i3++) {
                record.title[i3] = BattleScreen.readChar(data, pos);
                pos += 2;
            }
            record.stats.maxHp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.maxMp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.attack = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.defense = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.magic = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.spirit = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.speed = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.luck = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.accuracy = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.stats.evasion = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.value = (byte) BattleScreen.readByte(data, pos);
            pos++;
            record.category = (byte) BattleScreen.readByte(data, pos);
            pos++;
            for (int i3 = 0; i3 < record.actions.length; i3++) {
                record.actions[i3] = (byte) BattleScreen.readByte(data, pos);
                pos++;
            }
            record.rank = (byte) BattleScreen.readByte(data, pos);
            pos++;
            record.exp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.gold = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            record.element = (byte) BattleScreen.readByte(data, pos);
            pos++;
            record.weaknesses = (byte) BattleScreen.readByte(data, pos);
            pos++;
            record.kind = (byte) BattleScreen.readByte(data, pos);
            pos++;
            record.dropItem = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            for (int i3 = 0; i3 < record.drops.length; i3++) {
                record.drops[i3] = (byte) BattleScreen.readByte(data, pos);
                pos++;
            }
            offset = pos;
        }
    }

    /**
     * Starts a bar at 0 for each selected slot that was not missed; every other slot gets -1 and
     * draws no bar.
     */
    private void resetBarProgress() {
        barProgress = new int[unitCount];
        for (int i = 0; i < unitCount; i++) {
            if (state.selected[i] && !state.missed[i]) {
                barProgress[i] = 0;
            } else {
                barProgress[i] = -1;
            }
        }
    }

    /**
     * Value of the first record matching both serial and level, or 0 when none does.
     */
    public static int findRecordValue(int id, int level) {
        for (int i2 = 0; i2 < records.length; i2++) {
            if (records[i2].serial == id && records[i2].level == level) {
                return records[i2].value;
            }
        }
        return 0;
    }

    /**
     * Returns the kind 1 records in table order. A locked record stays in the result as null, so
     * positions match the full kind 1 list, and isUnlocked is given the index within the whole
     * table.
     */
    public static CharacterData[] getPrimaryRecords() {
        int count = 0;
        CharacterData[] found = new CharacterData[records.length];
        for (int i1 = 0; i1 < records.length; i1++) {
            if (records[i1].kind == 1) {
                if (!Game.session.isUnlocked(i1) && !forcedUnlock) {
                    found[count] = null;
                } else {
                    found[count] = records[i1];
                }
                count++;
            }
        }
        CharacterData[] result = new CharacterData[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Weighs unlocked records: kind 1 counts 1 and kind 2 counts 3. For example, two kind 1 and
     * one kind 2 give 5.
     */
    public static int countUnlockedWeight() {
        int total = 0;
        for (int i1 = 0; i1 < records.length; i1++) {
            if (Game.session.isUnlocked(i1)) {
                if (records[i1].kind == 1) {
                    total++;
                } else if (records[i1].kind == 2) {
                    total += 3;
                }
            }
        }
        return total;
    }

    public static CharacterData[] getSecondaryRecords() {
        int count = 0;
        CharacterData[] found = new CharacterData[records.length];
        for (int i1 = 0; i1 < records.length; i1++) {
            if (records[i1].kind == 2) {
                if (!Game.session.isUnlocked(i1) && !forcedUnlock) {
                    found[count] = null;
                } else {
                    found[count] = records[i1];
                }
                count++;
            }
        }
        CharacterData[] result = new CharacterData[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Mode 1 counterpart of selectTargets: fills this group's selection and returns the target
     * type used.
     */
    public final int selectEnemyTargets() {
        int commandType = BattleScreen.getCommandType();
        int side = BattleScreen.getActingSide();
        int targetType = 0;
        EntitySlots slots = this.state;
        if (side == 1) {
            // When the enemy group acts, the listed types select every living unit, and any other
            // type clears the selection and goes to phase 3.
            switch (targetType = selectSingleTarget()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                    for (int i1 = 0; i1 < unitCount; i1++) {
                        if (!isDead(i1)) {
                            slots.selected[i1] = true;
                        } else {
                            slots.selected[i1] = false;
                        }
                    }
                    break;
                default:
                    clearSelection();
                    reset();
                    setPhase(3);
                    break;
            }
        } else {
            BoardState playerParty = BattleScreen.getPlayerParty();
            // When the player side acts, a skill reads its target type into the player state, and
            // an attack gets type 2 from the player side's selectSingleTarget.
            if (1 == commandType) {
                targetType = playerParty.readSkillTargetType();
            } else if (commandType == 0) {
                targetType = playerParty.selectSingleTarget();
            }
            if (1 == commandType) {
                switch (targetType) {
                    case 2:
                    case 5:
                    case 6:
                        {
                            int target;
                            if ((target = getIndex()) != -1) {
                                for (int i2 = 0; i2 < unitCount; i2++) {
                                    if (i2 == target) {
                                        if (!isDead(target)) {
                                            slots.selected[target] = true;
                                        }
                                    } else {
                                        slots.selected[i2] = false;
                                    }
                                }
                            }
                            break;
                        }
                    // Row skills select the living units whose formation row equals the cursor and
                    // leave fallen ones unchanged.
                    case 3:
                        {
                            int cursor = getChoice();
                            for (int i1 = 0; i1 < unitCount; i1++) {
                                if (!isDead(i1)) {
                                    if (getRow(i1) == cursor) {
                                        slots.selected[i1] = true;
                                    } else {
                                        slots.selected[i1] = false;
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        for (int i1 = 0; i1 < unitCount; i1++) {
                            if (!isDead(i1)) {
                                slots.selected[i1] = true;
                            } else {
                                slots.selected[i1] = false;
                            }
                        }
                        break;
                    default:
                        clearSelection();
                        reset();
                        setPhase(3);
                        break;
                }
            } else {
                int target;
                if (commandType == 0 && (target = getIndex()) != -1) {
                    for (int i2 = 0; i2 < unitCount; i2++) {
                        if (i2 == target) {
                            if (!isDead(target)) {
                                slots.selected[target] = true;
                            }
                        } else {
                            slots.selected[i2] = false;
                        }
                    }
                }
            }
        }
        return targetType;
    }

    public final void setShowHealth(boolean showHealth) {
        this.showHealth = showHealth;
    }

    public final boolean isInFrontRow(int slot) {
        if (Controllable.formations[levelIndex][slot] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Each unit's record id is its id divided by 10, so 1023 gives 102. Every unit gets its own
     * Combatant built from that record's actions.
     */
    private void createUnits(int[] ids, int[] palettes) {
        int[] baseIds = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            baseIds[i] = ids[i] / 10;
        }
        units = new Unit[unitCount];
        combatants = new Combatant[unitCount];
        for (int i = 0; i < unitCount; i++) {
            units[i] = new Unit(baseIds[i], palettes[i]);
            combatants[i] = new Combatant(i, units[i].template.actions);
        }
    }

    /**
     * Sized from unitCount at call time, so the level constructor must set unitCount first.
     */
    private void initSprites() {
        ImageBank hudSheet = BattleScreen.getHudBank();
        cursorSprites = new Sprite[unitCount];
        for (int i = 0; i < unitCount; i++) {
            cursorSprites[i] = new Sprite(hudSheet, 0, 0);
            cursorSprites[i].setAnim(4);
        }
    }

    public final Combatant getCombatant(int slot) {
        return combatants[slot];
    }

    public final int getHp(int slot) {
        return units[slot].hp;
    }

    /**
     * The unit's row in Combatant's weight tables: its record's category, 0 to 2. A category
     * above 2 marks a boss, which uses row 2.
     */
    public final int getClassIndex(int slot) {
        return Math.min(units[slot].template.category & 0xff, 2);
    }

    public final boolean isBoss(int slot) {
        return (units[slot].template.category & 0xff) > 2;
    }

    /** Stopped (status 9): the unit only uses its plain attack. */
    public final boolean isFrozen(int slot) {
        return statuses[slot] != null && statuses[slot].contains(9);
    }

    private int getRow(int slot) {
        return Controllable.formations[levelIndex][slot];
    }

    /**
     * Rows 0 and 1 are the front and back formation rows. Row 2 asks for living units in both. For
     * example, with the whole front row fallen, row 0 gives false and row 2 gives false.
     */
    private boolean hasLivingInRow(int row) {
        boolean frontAlive = false;
        boolean backAlive = false;
        for (int i1 = 0; i1 < Controllable.formations[levelIndex].length; i1++) {
            if (!frontAlive && row == 0 && Controllable.formations[levelIndex][i1] == 0 && !isDead(i1)) {
                frontAlive = true;
            }
            if (!backAlive && row == 1 && 1 == Controllable.formations[levelIndex][i1] && !isDead(i1)) {
                backAlive = true;
            }
        }
        boolean result;
        if (row == 2) {
            result = frontAlive && backAlive;
        } else if (row == 1) {
            result = backAlive;
        } else {
            result = frontAlive;
        }
        return result;
    }

    /**
     * Brings an id to a three-digit sheet number. Three digits return unchanged, longer ids keep
     * their first three digits (2100 gives 210), and any result below 100, including every id
     * shorter than three digits, becomes 100.
     */
    private static int normalizeId(int id) {
        String text = new StringBuffer().append("").append(id).toString();
        String padding = "";
        if (text.length() == 3) {
            return id;
        }
        int parsed;
        if (text.length() > 3) {
            if ((parsed = Integer.parseInt(text.substring(0, 3))) < 100) {
                parsed = 100;
            }
        } else {
            for (int i1 = 0; i1 < 3 - text.length(); i1++) {
                padding = new StringBuffer().append("0").append(padding).toString();
            }
            if ((parsed = Integer.parseInt(padding)) < 100) {
                parsed = 100;
            }
        }
        return parsed;
    }

    /**
     * Builds an enemy group from the level's formation: coordinates, sprites, sheets, units and
     * combatants. Unlike the party side, mode is set to 1 only at the end.
     */
    BoardState(int level, int[] ids) {
        try {
            levelIndex = level;
            int count = BattleScreen.getEnemyCount(level);
            positions = new int[count << 1];
            int offset = BattleScreen.getCoordOffset(level);
            for (int i3 = 0; i3 < count; i3++) {
                positions[i3 << 1] = Controllable.coords[offset + (i3 << 1)];
                positions[(i3 << 1) + 1] = Controllable.coords[offset + (i3 << 1) + 1];
            }
            int enemyCount = BattleScreen.getEnemyCount(levelIndex);
            unitCount = enemyCount;
            initSprites();
            state = new EntitySlots();
            state.reset();
            selectedUnit = -1;
            targetUnit = -1;
            textBox = new int[4];
            tmpRect = new int[4];
            cursorPos = new int[2];
            sprites = new Sprite[enemyCount];
            // With no ids given, every slot draws its own id from RANDOM_ENEMY_IDS.
            if (ids == null) {
                randomEnemyIds = new int[unitCount];
                for (int i3 = 0; i3 < randomEnemyIds.length; i3++) {
                    int pick = BattleScreen.randomInt(RANDOM_ENEMY_IDS.length);
                    randomEnemyIds[i3] = RANDOM_ENEMY_IDS[pick];
                }
                ids = randomEnemyIds;
            }
            int[] unique = new int[ids.length];
            for (int i3 = 0; i3 < unique.length; i3++) {
                unique[i3] = -1;
            }
            int uniqueCount = 0;
            for (int i4 = 0; i4 < ids.length; i4++) {
                for (int i5 = 0; i5 <= uniqueCount; i5++) {
                    if (unique[i5] != ids[i4]) {
                        unique[uniqueCount] = ids[i4];
                        uniqueCount++;
                        break;
                    }
                }
            }
            int[] distinct = new int[uniqueCount];
            for (int i4 = 0; i4 < distinct.length; i4++) {
                distinct[i4] = unique[i4];
            }
            levelIds = distinct;
            paletteIndex = new int[levelIds.length];
            frameTable = new int[levelIds.length][];
            for (int i4 = 0; i4 < paletteIndex.length; i4++) {
                int id = levelIds[i4];
                String text;
                char last;
                int palette;
                // the last digit of the id selects the palette
                if ((last = (text = new StringBuffer().append("").append(id).toString()).charAt(text.length() - 1)) >= 'a'
                        && last <= 'Z') {
                    if (last >= 'A') {
                        palette = last + 10 - 65;
                    } else {
                        palette = last + 10 - 97;
                    }
                } else {
                    palette = last - 48;
                }
                paletteIndex[i4] = palette;
            }
            sheets = new ImageBank[levelIds.length];
            for (int i4 = 0; i4 < levelIds.length; i4++) {
                // Id 2100 loads character sheet 4 the same way the party constructor loads member
                // sheets and uses ANIM_FRAMES_B. Its sprites also get attribute 1.
                if (levelIds[i4] == 2100) {
                    sheets[i4] = Game.session.loadSheet(4);
                    if (sheets[i4] != null) {
                        sheets[i4].restoreImages();
                    } else {
                        Game.resourceName[5] = '4';
                        byte[] data = BattleScreen.readResourceBytes(new String(Game.resourceName));
                        sheets[i4] = new ImageBank();
                        sheets[i4].load(data, 0);
                    }
                    frameTable[i4] = ANIM_FRAMES_B;
                } else {
                    int sheetId;
                    // Sheet numbers 200, 202 and 203 share sheet 201, and 208 shares 207. The
                    // resource read is "/SC" followed by that number.
                    if ((sheetId = normalizeId(levelIds[i4])) == 200 || sheetId == 202 || sheetId == 203) {
                        sheetId = 201;
                    }
                    switch (sheetId) {
                        case 208:
                            sheetId = 207;
                            break;
                        default:
                            break;
                    }
                    byte[] data = BattleScreen.readResourceBytes(new StringBuffer().append("/SC").append(sheetId).toString());
                    if (sheetId == 208) {
                        data = BattleScreen.decompress(data);
                    }
                    sheets[i4] = new ImageBank();
                    // The graphics context is set before each sheet is loaded with its palette.
                    ImageBank.setGraphics(Game.graphics);
                    BattleScreen.loadSpriteSheet(sheets[i4], data, paletteIndex[i4]);
                    frameTable[i4] = ANIM_FRAMES_A;
                }
            }
            // slotIds keeps each slot's full id so that findLevelIndex can find its sheet
            // later for shadows.
            slotIds = new int[enemyCount];
            for (int i4 = 0; i4 < enemyCount; i4++) {
                slotIds[i4] = ids[i4];
                int sheetIndex = findLevelIndex(ids[i4]);
                sprites[i4] = new Sprite(sheets[sheetIndex], 0, 0);
                sprites[i4].setAnim(frameTable[i4][3]);
                if (levelIds[i4] == 2100) {
                    sprites[i4].addAttr(1);
                }
            }
            // Sprites are placed and registered with BattleScreen only after all of them exist.
            for (int i4 = 0; i4 < enemyCount; i4++) {
                int i5 = i4 << 1;
                sprites[i4].setPos(positions[i5], positions[i5 + 1]);
                BattleScreen.addItem(sprites[i4]);
            }
            createUnits(ids, paletteIndex);
            spriteFlags = new short[enemyCount];
            statuses = new SkillQueue[enemyCount];
            for (int i4 = 0; i4 < enemyCount; i4++) {
                statuses[i4] = new SkillQueue(sprites[i4]);
            }
            deathSprites = new Sprite[unitCount];
            badges = new Sprite[unitCount];
            badgeStage = new int[unitCount];
            badgeCount = new int[unitCount];
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        mode = 1;
    }

    public final void setSpriteFlag(int slot, int value) {
        spriteFlags[slot] = (short) value;
    }

    public final int getSpriteFlag(int slot) {
        return spriteFlags[slot];
    }

    public final Sprite[] getSprites() {
        return sprites;
    }

    /**
     * Lowest selected slot, or targetUnit when none is selected.
     */
    public final int getFirstTarget() {
        EntitySlots slots = this.state;
        for (int i = 0; i < unitCount; i++) {
            if (slots.selected[i]) {
                return i;
            }
        }
        return targetUnit;
    }

    /**
     * -1 clears the target and returns false. A valid slot in mode 0 becomes the only selected and
     * hit slot; in mode 1 it is only marked hit. A slot of unitCount or more is refused without
     * change.
     */
    public final boolean setTargetUnit(int targetUnit) {
        if (targetUnit == -1) {
            this.targetUnit = targetUnit;
        } else if (targetUnit < unitCount) {
            if (mode == 0) {
                for (int i = 0; i < 3; i++) {
                    state.hit[i] = false;
                    state.selected[i] = false;
                }
                state.selected[targetUnit] = true;
            }
            this.targetUnit = targetUnit;
            state.hit[targetUnit] = true;
            return true;
        }
        return false;
    }

    public final int getSelectedUnit() {
        return selectedUnit;
    }

    /**
     * -1 is stored but returns false. Other values are stored only when below unitCount.
     */
    public final boolean setSelectedUnit(int selectedUnit) {
        if (selectedUnit == -1) {
            this.selectedUnit = selectedUnit;
        } else if (unitCount > selectedUnit) {
            this.selectedUnit = selectedUnit;
            return true;
        }
        return false;
    }

    public final int getUnitCount() {
        return unitCount;
    }

    /**
     * Slot -1 checks every unit, and any other value checks only that slot. Staged damage at or
     * above current HP marks the unit killed. When units cannot die nothing is marked and false is
     * returned.
     */
    private boolean checkKills(int slot) {
        EntitySlots slots = this.state;
        if (!BattleScreen.canUnitsDie()) {
            return false;
        }
        boolean killed = false;
        int end = this.unitCount;
        int start = 0;
        if (slot != -1) {
            start = slot;
            end = slot + 1;
        }
        for (int i2 = start; i2 < end; i2++) {
            if (!isDead(i2)) {
                int damage = slots.damage[i2];
                int hp;
                if (mode == 0) {
                    hp = BattleScreen.getStat(i2, 1);
                } else {
                    hp = units[i2].hp;
                }
                if (damage >= hp) {
                    slots.killed[i2] = true;
                    killed = true;
                }
            }
        }
        return killed;
    }

    /**
     * Applies staged amounts to mode 1 units, skipping fallen and hidden ones. A heal becomes a
     * negative amount. Damage reaching HP gives 0 and a kill when units can die, otherwise 1. Both
     * staged values are zeroed afterwards.
     */
    private void applyPendingDamage() {
        EntitySlots slots = this.state;
        for (int i = 0; i < unitCount; i++) {
            if (!isDead(i) && !BattleScreen.isHidden(sprites[i])) {
                int amount;
                if (slots.healing[i]) {
                    amount = -slots.heal[i];
                } else {
                    amount = slots.damage[i];
                }
                int hp = units[i].hp;
                if (amount >= hp) {
                    if (BattleScreen.canUnitsDie()) {
                        units[i].setHp(0);
                        slots.killed[i] = true;
                    } else {
                        units[i].setHp(1);
                    }
                } else {
                    units[i].setHp(hp - amount);
                }
                slots.damage[i] = 0;
                slots.heal[i] = 0;
            }
        }
    }

    public final Unit getUnit(int slot) {
        return units[slot];
    }

    public final int getMp(int slot) {
        return units[slot].mp;
    }

    public final int getRank(int slot) {
        return units[slot].template.rank & 0xff;
    }

    public final int getUnitAgility(int slot) {
        return units[slot].getSpeed();
    }

    /**
     * Searches rows 0 and 1 after the given one, then wraps from row 0. For example, nextRow(0)
     * checks row 1 and then rows 0 and 1. When no row has living units it returns the incremented
     * row.
     */
    private int nextRow(int row) {
        row++;
        for (int i1 = row; i1 < 2; i1++) {
            if (hasLivingInRow(i1)) {
                return i1;
            }
        }
        for (int i1 = 0; i1 <= row; i1++) {
            if (hasLivingInRow(i1)) {
                return i1;
            }
        }
        return row;
    }

    /**
     * Searches downward from row - 1 to 0, then wraps from row 1. It returns row - 1 when no row
     * has living units.
     */
    private int prevRow(int row) {
        row--;
        for (int i1 = row; i1 >= 0; i1--) {
            if (hasLivingInRow(i1)) {
                return i1;
            }
        }
        for (int i1 = 1; i1 >= row; i1--) {
            if (hasLivingInRow(i1)) {
                return i1;
            }
        }
        return row;
    }

    /**
     * Next living slot after slot, wrapping to 0. With no living unit it returns slot + 1.
     */
    private int nextLiving(int slot) {
        slot++;
        for (int i1 = slot; i1 < unitCount; i1++) {
            if (!isDead(i1)) {
                return i1;
            }
        }
        for (int i1 = 0; i1 <= slot; i1++) {
            if (!isDead(i1)) {
                return i1;
            }
        }
        return slot;
    }

    /**
     * Previous living slot before slot, wrapping to the last. With no living unit it returns slot
     * - 1.
     */
    private int prevLiving(int slot) {
        slot--;
        for (int i1 = slot; i1 >= 0; i1--) {
            if (!isDead(i1)) {
                return i1;
            }
        }
        for (int i1 = unitCount - 1; i1 >= slot; i1--) {
            if (!isDead(i1)) {
                return i1;
            }
        }
        return slot;
    }

    /**
     * The choice, index and target are set before selectEnemyTargets reads them, and
     * clearSelection follows. This order is the same as selectUnit below.
     */
    public final void selectFirstLiving() {
        for (int i = 0; i < unitCount; i++) {
            if (!isDead(i)) {
                setChoice(i);
                setIndex(i);
                setTargetUnit(i);
                selectEnemyTargets();
                clearSelection();
                return;
            }
        }
    }

    public final void selectUnit(int slot) {
        setChoice(slot);
        setIndex(slot);
        setTargetUnit(slot);
        selectEnemyTargets();
        clearSelection();
    }

    /**
     * Hidden sprites are only marked dirty. Visible ones advance and restart the same anim when it
     * ends, which makes it loop.
     */
    private static void tickSprite(Sprite sprite) {
        int anim = sprite.getAnim();
        if (BattleScreen.isHidden(sprite)) {
            BattleScreen.markDirty(sprite.getBounds());
            return;
        }
        BattleScreen.markDirty(sprite.getBounds());
        BattleScreen.updateItem(sprite);
        if (sprite.isAnimDone()) {
            sprite.setAnim(anim);
        }
    }

    /**
     * True from phase 2 on; phases 0 and 1 are the opening steps.
     */
    public final boolean isActive() {
        if (1 < getPhase()) {
            return true;
        }
        return false;
    }

    /**
     * Switches units between idle (row entry 0) and the low-HP idle (entry 1) below a quarter of
     * max HP; for example, max HP 80 switches below 20. The change applies at once from idle, and
     * otherwise when the current anim ends.
     */
    private void updateIdleAnims(int skip) {
        for (int i1 = 0; i1 < sprites.length; i1++) {
            int anim = sprites[i1].getAnim();
            int next = frameTable[i1][0];
            if (i1 != -1) {
                if (BattleScreen.isHidden(sprites[i1])) {
                    BattleScreen.markDirty(sprites[i1].getBounds());
                } else {
                    if ((anim == frameTable[i1][0] || anim == frameTable[i1][1]) && units[i1].hp < units[i1].maxHp / 4) {
                        next = frameTable[i1][1];
                    }
                    if (sprites[i1].isAnimDone() || anim == frameTable[i1][0]) {
                        sprites[i1].setAnim(next);
                    }
                    BattleScreen.updateItem(sprites[i1]);
                }
            }
        }
    }

    /**
     * Mode 1 per-frame driver. Each unit's dirty area is its bounds widened 10 px at index 0 and
     * 48 px at index 3, to cover the labels drawn around it.
     */
    private void updateEnemy() {
        for (int i = 0; i < unitCount; i++) {
            textBox = sprites[i].getBounds();
            textBox[0] -= 10;
            textBox[3] += 48;
            BattleScreen.markDirty(textBox);
        }
        int phase = getPhase();
        try {
            if (phase > 0) {
                ImageBank shadowSheet;
                if ((shadowSheet = Font2.getShadowSheet()) != null) {
                    for (int i = 0; i < unitCount; i++) {
                        Sprite sprite;
                        if ((sprite = sprites[i]) != null && !isDead(i) && !BattleScreen.isHidden(sprite)) {
                            BattleScreen.getFrameBounds(shadowSheet, 2, tmpRect);
                            BattleScreen.markDirty(tmpRect);
                        }
                    }
                }
                updateStatuses();
            }
            switch (phase) {
                // Phase 0 moves to phase 1 and falls through into the plain idle step that phases
                // 3, 4, 6, 24 and 25 share.
                case 0:
                    setPhase(1);
                case 3:
                case 4:
                case 6:
                case 24:
                case 25:
                    updateIdleAnims(-1);
                    break;
                case 1:
                    {
                        updateIdleAnims(-1);
                        showHealth = true;
                        // Finished anims are forced back to idle. Once all units are idle, names
                        // are hidden and phase 3 begins.
                        for (int i = 0; i < sprites.length; i++) {
                            if (sprites[i].isAnimDone() && sprites[i].getAnim() != frameTable[i][0]) {
                                sprites[i].setAnimForce(frameTable[i][0]);
                            }
                        }
                        boolean allIdle = true;
                        for (int i1 = 0; i1 < sprites.length; i1++) {
                            if (sprites[i1].getAnim() != frameTable[i1][0]) {
                                allIdle = false;
                            }
                        }
                        if (allIdle) {
                            setPhase(3);
                            showHealth = false;
                        }
                        break;
                    }
                case 2:
                    updateIdleAnims(-1);
                    setPhase(3);
                    break;
                case 7:
                    {
                        int actor;
                        if ((actor = this.selectedUnit) >= 0) {
                            hitTriggered = false;
                            // The acting unit picks its action. Target types 0 and 4 play row
                            // entry 8 and others play entry 7, and the action's name goes into the
                            // message box.
                            combatants[actor].chooseAction();
                            if (combatants[actor].getAction().getTargetType() != 0) {
                                if (combatants[actor].getAction().getTargetType() != 4) {
                                    sprites[actor].setAnimForce(frameTable[actor][7]);
                                } else {
                                    sprites[actor].setAnimForce(frameTable[actor][8]);
                                }
                            } else {
                                sprites[actor].setAnimForce(frameTable[actor][8]);
                            }
                            MessageView messageBox = BattleScreen.messageBox;
                            SkillEntry action = combatants[actor].getAction();
                            messageBox.visible = true;
                            messageBox.text = action.name;
                            MessageView.mode = 0;
                            // Type 4 shows the element icon of the enemy group's selected unit,
                            // and other types show the action's own element. Element 5 shows no
                            // icon, and the icon frame is 37 plus RecordTable.ORDER_TABLE[element].
                            if (action.getTargetType() == 4) {
                                BoardState enemyParty = BattleScreen.getEnemyParty();
                                int element;
                                if ((element = enemyParty.units[enemyParty.selectedUnit].getElement()) != 5) {
                                    MessageView.mode = 1;
                                    messageBox.iconFrame = RecordTable.ORDER_TABLE[element] + 37;
                                    messageBox.iconType = element;
                                }
                            } else if (action.getElement() != 5) {
                                MessageView.mode = 1;
                                messageBox.iconFrame = RecordTable.ORDER_TABLE[action.getElement()] + 37;
                                messageBox.iconType = action.getElement();
                            }
                            setPhase(8);
                        }
                        break;
                    }
                case 8:
                    {
                        updateIdleAnims(-1);
                        int actor = this.selectedUnit;
                        int frame = sprites[actor].getFrame();
                        // The action resolves at the hit frame of anim 9, or when the anim ends.
                        // Its MP cost is paid first.
                        if (!hitTriggered) {
                            hitTriggered = BattleScreen.isHitFrame(this.sheets[actor], 9, frame);
                        }
                        if (!hitTriggered && !sprites[actor].isAnimDone()) {
                            break;
                        }
                        SkillEntry action = combatants[actor].getAction();
                        units[actor].setMp(units[actor].mp - action.getMpCost());
                        // A confused unit hits one random slot, on the party (phase 31) or on its
                        // own group (phase 32), as chosen by BattleScreen.getTargetSide.
                        if (isConfused(actor)) {
                            int target = BattleScreen.pickConfusedTarget();
                            if (BattleScreen.getTargetSide() == 0) {
                                BattleScreen.getPlayerParty().state.selected[target] = true;
                                setPhase(31);
                                break;
                            }
                            this.state.selected[target] = true;
                            setPhase(32);
                            break;
                        }
                        // Target modes 0, 4, 7, 8 and 10 pick from the party state and resolve in
                        // phase 31. Other modes pick from this group and resolve in phase 32.
                        if (action.getTargetMode() != 0 && action.getTargetMode() != 4 && action.getTargetMode() != 7
                                && action.getTargetMode() != 8 && action.getTargetMode() != 10) {
                            combatants[actor].chooseTargets(this.state);
                            setPhase(32);
                            break;
                        }
                        EntitySlots playerState = BattleScreen.getPlayerParty().state;
                        combatants[actor].chooseTargets(playerState);
                        setPhase(31);
                        break;
                    }
                case 11:
                    {
                        updateIdleAnims(-1);
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots slots = playerParty.state;
                        int actor = this.selectedUnit;
                        Sprite sprite = sprites[actor];
                        SkillEntry action = combatants[actor].getAction();
                        Font2[] playerProjectiles = playerParty.projectiles;
                        DigitDisplay[] playerEffects = playerParty.effects;
                        boolean flying = false;
                        // Only projectiles whose sheet index is not 0 are waited for.
                        for (int i3 = 0; i3 < playerProjectiles.length; i3++) {
                            if (playerProjectiles[i3] != null && playerProjectiles[i3].getSheetIndex() != 0 && !playerProjectiles[i3].hasArrived()) {
                                flying = true;
                            }
                        }
                        if (!flying) {
                            // The party's displays and hit anims are created once, when its
                            // displays do not exist yet.
                            if (playerEffects == null) {
                                playerParty.createEffects(sprite, 6, true);
                                playerParty.playHitAnimations();
                            }
                            if (!slots.projectilesActive && !slots.effectsActive) {
                                clearSelection();
                                int effect = action.getEffect();
                                playerParty.clearEffects();
                                if (effect >= 1 && effect <= 18) {
                                    setPhase(34);
                                    break;
                                }
                                setPhase(2);
                            }
                        }
                        break;
                    }
                case 18:
                    {
                        updateIdleAnims(-1);
                        EntitySlots slots = this.state;
                        Sprite actorSprite = BattleScreen.getActorSprite();
                        // A selected unit that evaded plays its miss anim with display 271 at the
                        // attacker's sprite. Otherwise a type 7 projectile starts, and a plain
                        // attack plays the hit or critical anim and counts toward the badge.
                        for (int i = 0; i < sprites.length; i++) {
                            if (slots.selected[i]) {
                                if (slots.missed[i]) {
                                    sprites[i].setAnim(frameTable[i][4]);
                                    if (this.effects == null) {
                                        this.effects = new DigitDisplay[unitCount];
                                    }
                                    this.effects[i] = new DigitDisplay(271, actorSprite.getX(), actorSprite.getY());
                                } else {
                                    createProjectiles(actorSprite, 7, -1);
                                    startProjectiles();
                                    if (BattleScreen.getCommandType() == 0) {
                                        if (slots.critical[i]) {
                                            sprites[i].setAnim(frameTable[i][6]);
                                        } else {
                                            sprites[i].setAnim(frameTable[i][5]);
                                        }
                                        badgeCount[i]++;
                                    }
                                }
                            }
                        }
                        setPhase(19);
                        break;
                    }
                case 19:
                    {
                        updateIdleAnims(-1);
                        boolean reacting = false;
                        for (int i1 = 0; i1 < sprites.length; i1++) {
                            int anim = sprites[i1].getAnim();
                            if (frameTable[i1][5] == anim || frameTable[i1][6] == anim || frameTable[i1][4] == anim) {
                                reacting = true;
                                if (sprites[i1].isAnimDone()) {
                                    sprites[i1].setAnim(frameTable[i1][0]);
                                }
                            }
                            // Bars follow the heal for healed units and the damage otherwise,
                            // growing by the amount divided by the display frame count minus 8.
                            int amount = this.state.damage[i1];
                            if (this.state.healing[i1]) {
                                amount = this.state.heal[i1];
                            }
                            if (barProgress[i1] != -1 && amount != 0 && this.effects != null && this.effects[i1] != null) {
                                barProgress[i1] += amount / (this.effects[i1].getFrameCount() - 8);
                                if (barProgress[i1] > amount) {
                                    barProgress[i1] = amount;
                                }
                            }
                        }
                        EntitySlots slots = this.state;
                        if (!reacting && !slots.projectilesActive && !slots.effectsActive) {
                            int side = BattleScreen.getActingSide();
                            int commandType = BattleScreen.getCommandType();
                            clearEffects();
                            barProgress = null;
                            // After staging, kills lead to the death fade in phase 21. Without
                            // kills, a player attack ends at phase 2 and other actions clean up in
                            // phase 20.
                            if (!checkKills(-1)) {
                                applyPendingDamage();
                                if (side == 0 && commandType == 0) {
                                    setPhase(2);
                                    break;
                                }
                                setPhase(20);
                                break;
                            }
                            applyPendingDamage();
                            setPhase(21);
                        }
                        break;
                    }
                case 20:
                    {
                        updateIdleAnims(-1);
                        TurnState commandMenu = BattleScreen.getCommandMenu();
                        TurnState infoPanel = BattleScreen.getInfoPanel();
                        TurnState playerParty = BattleScreen.getPlayerParty();
                        commandMenu.clearSelection();
                        infoPanel.clearSelection();
                        playerParty.clearSelection();
                        playerParty.reset();
                        clearSelection();
                        setPhase(2);
                        break;
                    }
                case 21:
                    {
                        updateIdleAnims(-1);
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots playerState = playerParty.state;
                        EntitySlots slots = this.state;
                        fadeHeights = new int[unitCount];
                        for (int i = 0; i < unitCount; i++) {
                            // Each visible killed unit adds its record's exp and gold, read as
                            // unsigned 16-bit values, to the player state. It starts fading from
                            // its full height and is counted by Game.session.
                            if (!BattleScreen.isHidden(sprites[i]) && slots.killed[i]) {
                                int exp = units[i].template.exp & 0xffff;
                                playerState.expGained += exp;
                                int gold = units[i].template.gold & 0xffff;
                                playerState.goldGained += gold;
                                int deathAnim = BattleScreen.getDeathAnim(i);
                                Sprite sprite = sprites[i];
                                fadeHeights[i] = BattleScreen.getSpriteHeight(sprite);
                                sprite.addAttr(32768);
                                Game.session.recordKill(units[i].index);
                                if (!BattleScreen.isLiteMode()) {
                                    if (deathSheet == null) {
                                        byte[] data = BattleScreen.instance.read(14);
                                        deathSheet = new ImageBank();
                                        deathSheet.load(data, 0);
                                    }
                                    int x = sprite.getX();
                                    int y = sprite.getY();
                                    deathSprites[i] = new Sprite(deathSheet, x, y);
                                    deathSprites[i].setAnim(deathAnim);
                                }
                            }
                        }
                        Game.playSound(2, false);
                        setPhase(30);
                        break;
                    }
                case 22:
                    {
                        updateIdleAnims(-1);
                        BoardState enemyParty = BattleScreen.getEnemyParty();
                        EntitySlots slots = enemyParty.state;
                        for (int i = 0; i < unitCount; i++) {
                            if (!isDead(i) && slots.selected[i]) {
                                sprites[i].setAnim(frameTable[i][4]);
                            }
                        }
                        setPhase(19);
                        break;
                    }
                // Units still playing anim 4 continue it and return to idle when it ends.
                case 23:
                    for (int i = 0; i < sprites.length; i++) {
                        if (BattleScreen.isHidden(sprites[i])) {
                            BattleScreen.markDirty(sprites[i].getBounds());
                        } else if (4 == sprites[i].getAnim()) {
                            BattleScreen.updateItem(sprites[i]);
                            if (sprites[i].isAnimDone()) {
                                sprites[i].setAnim(frameTable[i][0]);
                            }
                        }
                    }
                    setPhase(2);
                    break;
                case 26:
                    updateIdleAnims(-1);
                    // Runs one status step per frame. When the steps end, a lost turn goes to
                    // phase 2 and otherwise the unit acts in phase 7.
                    if (processStatusEffects()) {
                        if (turnSkipped) {
                            setPhase(2);
                            turnSkipped = false;
                            break;
                        }
                        setPhase(7);
                    }
                    break;
                case 30:
                    {
                        updateIdleAnims(-1);
                        boolean fading = false;
                        for (int i1 = 0; i1 < unitCount; i1++) {
                            // The height is measured with attribute 32768 briefly removed, and the
                            // fade shrinks by an eighth of it each frame. For example, a height of
                            // 48 drops by 6 and ends after eight frames.
                            if (fadeHeights[i1] > 0) {
                                BattleScreen.markDirty(sprites[i1].getBounds());
                                sprites[i1].removeAttr(32768);
                                int height = BattleScreen.getSpriteHeight(sprites[i1]);
                                sprites[i1].addAttr(32768);
                                fadeHeights[i1] -= height / 8;
                                fading = true;
                            }
                        }
                        for (int i1 = 0; i1 < unitCount; i1++) {
                            if (deathSprites[i1] != null) {
                                BattleScreen.markDirty(deathSprites[i1].getBounds());
                                deathSprites[i1].advanceFrame();
                                if (!deathSprites[i1].isAnimDone()) {
                                    fading = true;
                                }
                            }
                        }
                        // When the fade and death sprites are done, a player attack ends at phase
                        // 2 and other actions clean up in phase 20.
                        if (!fading) {
                            int side = BattleScreen.getActingSide();
                            int commandType = BattleScreen.getCommandType();
                            fadeHeights = null;
                            if (side == 0 && commandType == 0) {
                                setPhase(2);
                                break;
                            }
                            setPhase(20);
                        }
                        break;
                    }
                case 31:
                    {
                        updateIdleAnims(-1);
                        int actor = this.selectedUnit;
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots playerState = playerParty.state;
                        SkillEntry action = combatants[actor].getAction();
                        int lastTarget = -1;
                        // For target type 4, each selected member rolls evasion from both
                        // agilities and its evasion percent. In the tutorial members never evade.
                        for (int i2 = 0; i2 < 3; i2++) {
                            if (isPlayerUnit(i2) && playerState.selected[i2] && action.getTargetType() == 4 && playerState.selected[i2]) {
                                lastTarget = i2;
                                int defenderAgility = BattleScreen.getStat(i2, 9);
                                int attackerAgility = units[actor].getSpeed();
                                int luck = BattleScreen.getEvasionPercent(i2);
                                if (BattleScreen.tutorial) {
                                    playerState.missed[i2] = false;
                                } else {
                                    playerState.missed[i2] = BattleScreen.rollEvade(attackerAgility, defenderAgility, luck);
                                }
                            }
                        }
                        // If the last selected member evaded, the turn ends and the party shows
                        // its miss in phase 52.
                        if (action.getTargetType() == 4 && lastTarget != -1 && playerState.missed[lastTarget]) {
                            clearSelection();
                            setPhase(2);
                            playerParty.setPhase(52);
                            break;
                        }
                        Sprite sprite = sprites[actor];
                        int projectileType = BattleScreen.getProjectileType(action.getAnimation());
                        playerParty.computeDamage();
                        playerParty.createProjectiles(sprite, projectileType, -1);
                        playerParty.startProjectiles();
                        playerParty.setPhase(21);
                        int effect = action.getEffect();
                        int chance = action.getChance();
                        // Each selected member takes the ailment when chance is above
                        // randomInt(100), so chance 30 lands on rolls 0 to 29. The flag is set to
                        // 4 for applyStatusAilments.
                        if (effect > 0) {
                            for (int i4 = 0; i4 < 3; i4++) {
                                if (playerParty.state.selected[i4] && chance > BattleScreen.randomInt(100)) {
                                    switch (effect) {
                                        case 1:
                                            playerParty.state.poisonState[i4] = 4;
                                            break;
                                        case 2:
                                            playerParty.state.drainState[i4] = 4;
                                            break;
                                        case 3:
                                            playerParty.state.paralysisState[i4] = 4;
                                            break;
                                        case 4:
                                            playerParty.state.sleepState[i4] = 4;
                                            break;
                                        case 5:
                                            playerParty.state.confusionState[i4] = 4;
                                            break;
                                        case 6:
                                            playerParty.state.silenceState[i4] = 4;
                                            break;
                                        case 7:
                                            playerParty.state.stopState[i4] = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        setPhase(11);
                        break;
                    }
                case 32:
                    {
                        updateIdleAnims(-1);
                        int actor = this.selectedUnit;
                        SkillEntry action = combatants[actor].getAction();
                        int lastTarget = -1;
                        for (int i2 = 0; i2 < unitCount; i2++) {
                            // For target type 4 each selected unit of this group rolls evasion
                            // using its levels[5]. If the last one evaded the turn ends in phase
                            // 2.
                            if (this.state.selected[i2] && action.getTargetType() == 4 && this.state.selected[i2]) {
                                lastTarget = i2;
                                int defenderAgility = units[i2].getSpeed();
                                int attackerAgility = units[actor].getSpeed();
                                int luck = units[i2].levels[5];
                                this.state.missed[i2] = BattleScreen.rollEvade(attackerAgility, defenderAgility, luck);
                            }
                        }
                        if (action.getTargetType() == 4 && lastTarget != -1 && this.state.missed[lastTarget]) {
                            clearSelection();
                            setPhase(2);
                            break;
                        }
                        Sprite sprite = sprites[actor];
                        int projectileType = BattleScreen.getProjectileType(action.getAnimation());
                        createProjectiles(sprite, projectileType, -1);
                        startProjectiles();
                        resetBarProgress();
                        setPhase(33);
                        break;
                    }
                case 33:
                    {
                        updateIdleAnims(-1);
                        int actor = this.selectedUnit;
                        Sprite sprite = sprites[actor];
                        Font2[] activeProjectiles = this.projectiles;
                        DigitDisplay[] activeEffects = this.effects;
                        SkillEntry action = combatants[actor].getAction();
                        for (int i2 = 0; i2 < sprites.length; i2++) {
                            int amount = this.state.damage[i2];
                            if (this.state.healing[i2]) {
                                amount = this.state.heal[i2];
                            }
                            if (barProgress[i2] != -1 && amount != 0 && this.effects != null && this.effects[i2] != null) {
                                barProgress[i2] += amount / (this.effects[i2].getFrameCount() - 8);
                                if (barProgress[i2] > amount) {
                                    barProgress[i2] = amount;
                                }
                            }
                        }
                        boolean flying = false;
                        for (int i3 = 0; i3 < activeProjectiles.length; i3++) {
                            if (activeProjectiles[i3] != null && activeProjectiles[i3].getSheetIndex() != 0 && !activeProjectiles[i3].hasArrived()) {
                                flying = true;
                            }
                        }
                        // When the projectiles land, the damage is staged and displayed once.
                        // Target types 2 and 3 skip the hit anims.
                        if (!flying) {
                            if (activeEffects == null) {
                                computeDamage();
                                createEffects(sprite, 6);
                                if (action.getTargetType() != 2 && action.getTargetType() != 3) {
                                    playHitAnimations();
                                }
                            }
                            if (!this.state.projectilesActive && !this.state.effectsActive) {
                                clearSelection();
                                clearEffects();
                                barProgress = null;
                                if (!checkKills(-1)) {
                                    applyPendingDamage();
                                    int effect;
                                    // Effects 8 to 18 have a follow-up handled in phase 34, and
                                    // others end the turn.
                                    if ((effect = action.getEffect()) >= 8 && effect <= 18) {
                                        setPhase(34);
                                        break;
                                    }
                                    clearEffects();
                                    setPhase(2);
                                    break;
                                }
                                applyPendingDamage();
                                setPhase(21);
                            }
                        }
                        break;
                    }
                case 34:
                    {
                        updateIdleAnims(-1);
                        int actorIndex = BattleScreen.getEnemyActor();
                        SkillEntry action;
                        int targetMode = (action = combatants[actorIndex].getAction()).getTargetMode();
                        int effect = action.getEffect();
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots slots;
                        // Modes 0 and 4 aim the follow-up at the party; others stay in this group.
                        // Mode 7 adds the actor itself, and modes 8 and 10 add every living unit.
                        if (targetMode != 0 && targetMode != 4) {
                            slots = this.state;
                        } else {
                            slots = playerParty.state;
                        }
                        if (targetMode == 7) {
                            slots.selected[actorIndex] = true;
                        } else if (targetMode == 8 || targetMode == 10) {
                            for (int i2 = 0; i2 < unitCount; i2++) {
                                if (!isDead(i2)) {
                                    slots.selected[i2] = true;
                                }
                            }
                        }
                        int effectAnim = 0;
                        switch (effect) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                effectAnim = 264 + (effect - 1);
                                break;
                            case 8:
                            case 13:
                                effectAnim = 98;
                                break;
                            case 9:
                            case 14:
                                effectAnim = 92;
                                break;
                            case 10:
                            case 15:
                                effectAnim = 100;
                                break;
                            case 11:
                            case 16:
                                effectAnim = 261;
                                break;
                            case 12:
                            case 17:
                                effectAnim = 95;
                                break;
                            case 18:
                                effectAnim = 262;
                                break;
                            default:
                                break;
                        }
                        int category;
                        if (effect >= 8 && effect <= 12) {
                            category = 0;
                        } else if (effect >= 13 && effect <= 18) {
                            category = 1;
                        } else if (effect >= 1 && effect <= 7) {
                            category = 3;
                        } else {
                            category = -1;
                        }
                        // Own-group follow-ups go through applyBuff and display per slot, with 271
                        // for a miss.
                        if (targetMode != 0 && targetMode != 4) {
                            applyBuff();
                            if (category == 1) {
                                Game.playSound(11, false);
                            }
                            createProjectiles(sprites[actorIndex], 9, category);
                            this.effects = new DigitDisplay[4];
                            for (int i4 = 0; i4 < unitCount; i4++) {
                                if (slots.selected[i4]) {
                                    this.effects[i4] = new DigitDisplay(effectAnim, this.projectiles[i4]);
                                } else if (slots.missed[i4]) {
                                    this.effects[i4] = new DigitDisplay(271, sprites[i4].getX(), sprites[i4].getY());
                                }
                            }
                            startProjectiles();
                        } else {
                            // Party follow-ups apply debuffs or ailments to the party and send
                            // type 9 projectiles from the actor with the category as the variant.
                            if (category == 0) {
                                Game.playSound(12, false);
                                playerParty.applyDebuff();
                            } else if (category == 3) {
                                Game.playSound(12, false);
                                playerParty.applyStatusAilments();
                            }
                            playerParty.createProjectiles(sprites[actorIndex], 9, category);
                            Font2[] playerProjectiles = playerParty.projectiles;
                            DigitDisplay[] created = new DigitDisplay[3];
                            Sprite[] playerSprites = BattleScreen.getPlayerSprites();
                            for (int i4 = 0; i4 < 3; i4++) {
                                if (slots.selected[i4]) {
                                    created[i4] = new DigitDisplay(effectAnim, playerProjectiles[i4]);
                                } else if (slots.missed[i4]) {
                                    created[i4] = new DigitDisplay(271, playerSprites[i4].getX(), playerSprites[i4].getY());
                                }
                            }
                            playerParty.effects = created;
                            playerParty.startProjectiles();
                        }
                        setPhase(35);
                        break;
                    }
                case 35:
                    {
                        updateIdleAnims(-1);
                        int actorIndex = BattleScreen.getEnemyActor();
                        int targetMode = combatants[actorIndex].getAction().getTargetMode();
                        BoardState playerParty = BattleScreen.getPlayerParty();
                        EntitySlots slots;
                        if (targetMode != 0 && targetMode != 4) {
                            slots = this.state;
                        } else {
                            slots = playerParty.state;
                        }
                        // Waits on the state the follow-up used, releases that side's effects and
                        // returns to phase 2.
                        if (!slots.projectilesActive && !slots.effectsActive) {
                            TurnState commandMenu = BattleScreen.getCommandMenu();
                            TurnState infoPanel = BattleScreen.getInfoPanel();
                            if (targetMode != 0 && targetMode != 4) {
                                clearEffects();
                            } else {
                                playerParty.clearEffects();
                            }
                            commandMenu.clearSelection();
                            infoPanel.clearSelection();
                            clearSelection();
                            setPhase(2);
                        }
                        break;
                    }
                default:
                    break;
            }
            if (this.projectiles != null) {
                this.state.projectilesActive = false;
                for (int i = 0; i < this.projectiles.length; i++) {
                    if (this.projectiles[i] != null && !this.projectiles[i].update()) {
                        this.state.projectilesActive = true;
                    }
                }
            }
            if (this.effects != null) {
                this.state.effectsActive = false;
                for (int i = 0; i < this.effects.length; i++) {
                    if (this.effects[i] != null && !this.effects[i].tick()) {
                        this.state.effectsActive = true;
                    }
                }
            }
            // Same badge stages as mode 0, except that a fallen unit keeps its stage and count.
            if (!BattleScreen.isLiteMode()) {
                for (int i = 0; i < unitCount; i++) {
                    if (this.badges[i] != null && !this.badges[i].isAnimDone()) {
                        BattleScreen.markDirty(this.badges[i].getBounds());
                        this.badges[i].advanceFrame();
                    }
                    if (isDead(i) && badgeStage[i] >= 1) {
                        this.badges[i].setAnim(14);
                    } else {
                        int hpPercent = (units[i].hp - this.state.damage[i]) * 100 / units[i].maxHp;
                        switch (badgeStage[i]) {
                            case 0:
                                if (badgeCount[i] >= 2) {
                                    this.badges[i] = new Sprite(Font2.getMainSheet(0), sprites[i].getX(), sprites[i].getY());
                                    this.badges[i].setAnim(10);
                                    badgeCount[i] = 0;
                                    badgeStage[i] = 1;
                                }
                                break;
                            case 1:
                                if (badgeCount[i] >= 2 && hpPercent <= 60) {
                                    this.badges[i].setAnim(11);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            case 2:
                                if (badgeCount[i] >= 2 && hpPercent <= 40) {
                                    this.badges[i].setAnim(12);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            case 3:
                                if (badgeCount[i] >= 2 && hpPercent <= 20) {
                                    this.badges[i].setAnim(13);
                                    badgeCount[i] = 0;
                                    badgeStage[i]++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Index of the sheet built for id, or 0 when the id is not in levelIds.
     */
    private int findLevelIndex(int id) {
        for (int i1 = 0; i1 < levelIds.length; i1++) {
            if (id == levelIds[i1]) {
                return i1;
            }
        }
        return 0;
    }

    /**
     * Bars are drawn for slots whose progress is not -1, with the pending change split into two
     * layers. For example, hp 80 of 100, damage 30 and progress 10 give one bar at 70 and a second
     * bar at 50 over it.
     */
    private void drawHealthBars(Graphics g) {
        for (int i = 0; i < barProgress.length; i++) {
            if (barProgress[i] != -1) {
                sprites[i].copyPos(cursorPos);
                String name = new String(units[i].template.title);
                cursorPos[1] = cursorPos[1] - 10;
                BattleScreen.prepareText(name);
                this.textBox[0] = cursorPos[0] - 16 + 13;
                this.textBox[1] = cursorPos[1];
                this.textBox[2] = this.textBox[0] - 2;
                this.textBox[3] = this.textBox[1] + BattleScreen.getFontHeight();
                BattleScreen.markDirty(this.textBox);
                BattleScreen.getHudBank().paintFrame(95, this.textBox[0], cursorPos[1] + 12, 0);
                cursorPos[1]--;
                // A heal first draws the target HP, then the progress toward it on top.
                if (state.healing[i]) {
                    BattleScreen.drawBar(g, this.textBox[0], cursorPos[1] + 12, 35, units[i].hp + state.heal[i], units[i].maxHp,
                            16711680);
                    BattleScreen.drawBar(g, this.textBox[0], cursorPos[1] + 12, 35, units[i].hp + barProgress[i], units[i].maxHp, 2206520);
                } else {
                    BattleScreen.drawBar(g, this.textBox[0], cursorPos[1] + 12, 35, units[i].hp - barProgress[i], units[i].maxHp, 16711680);
                    if (state.hit[i]) {
                        BattleScreen.drawBar(g, this.textBox[0], cursorPos[1] + 12, 35, units[i].hp - state.damage[i], units[i].maxHp,
                                2206520);
                    } else {
                        BattleScreen.drawBar(g, this.textBox[0], cursorPos[1] + 12, 35, units[i].hp, units[i].maxHp, 2206520);
                    }
                }
                cursorPos[1]++;
            }
        }
    }

    /** Selects every living unit: an item aimed at the whole enemy group. */
    public final void selectAllLiving() {
        for (int i = 0; i < unitCount; i++) {
            state.selected[i] = !isDead(i);
        }
    }
}
