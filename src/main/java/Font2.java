import javax.microedition.lcdui.Graphics;

/**
 * Effect sprite drawn from static image sheets shared by all instances. The sheet array has one
 * slot per label, which makes 11 slots.
 */
public final class Font2 {
    private static String[] labels = {"", "", "", "", "", "", "", "", "", "", ""};
    private static ImageBank[] sheets;
    private static ImageBank extraSheet;
    private Sprite sprite;
    private Sprite owner;
    private Sprite target;
    private int mode;
    private int sheetIndex;
    private int frame;
    private int offset;
    private int[] bounds;
    private int[] position;
    private boolean finished;
    // sheet index, frame (-1 for any), sound cue (-1 for none)
    private int[][] triggers = {{0, 5, 1}, {0, 8, 0}, {0, 1, 1}, {0, 2, 0}, {0, 3, 1}, {0, 4, 0}, {0, 6, 1}, {0, 7, 1},
                                {1, -1, 6}, {2, -1, 10}, {3, -1, 8}, {4, -1, 9}, {5, -1, 7}, {7, -1, -1}, {8, -1, -1}, {9, 0, -1},
                                {9, 1, -1}, {9, 2, -1}, {9, 3, -1}, {10, -1, -1}};

    /**
     * Must run before any other static use, and again after unloadSheets, because loadSheet
     * indexes the array unchecked. Level 11 lies outside the 11-slot array, so it is kept in its
     * own field.
     */
    public static void loadSheets() {
        sheets = new ImageBank[labels.length];
        byte[] bs = BattleScreen.instance.loadLevel(0);
        sheets[0] = new ImageBank();
        sheets[0].loadImage(bs, 0, 0, true);
        byte[] bs1 = BattleScreen.instance.loadLevel(6);
        sheets[6] = new ImageBank();
        sheets[6].load(bs1, 0);
        byte[] bs2 = BattleScreen.instance.loadLevel(11);
        extraSheet = new ImageBank();
        extraSheet.load(bs2, 0);
    }

    /**
     * Loads once per index and keeps the sheet cached until unloadSheets.
     */
    private static void loadSheet(int index) {
        if (sheets[index] == null) {
            byte[] bs = BattleScreen.instance.loadLevel(index);
            sheets[index] = new ImageBank();
            sheets[index].load(bs, 0);
        }
    }

    public static void unloadSheets() {
        for (int i = 0; i < labels.length; i++) {
            sheets[i] = null;
        }
        sheets = null;
        extraSheet = null;
    }

    public static ImageBank getFontSheet() {
        loadSheet(6);
        return sheets[6];
    }

    public static ImageBank getMainSheet(int unused) {
        loadSheet(0);
        return sheets[0];
    }

    public final int getSheetIndex() {
        return this.sheetIndex;
    }

    Font2(int type, Sprite owner, int sheetIndex, int offset, int unused) {
        this.configure(owner, sheetIndex, offset, type, -1, -1);
    }

    Font2(int type, Sprite owner, int sheetIndex, int offset, int unused, int frame) {
        this.configure(owner, sheetIndex, offset, type, frame, -1);
    }

    /**
     * An explicit frame of 0 or more overrides all table lookups. Frame 3 maps to tile attribute
     * 0, and any other frame is used as the attribute. Phases other than 0, 1 and 3 keep the
     * passed sheet with frame 0 and mode 0.
     */
    private void configure(Sprite owner, int sheetIndex, int offset, int type, int frame, int unused) {
        this.sheetIndex = sheetIndex;
        this.offset = offset;
        this.mode = 0;
        this.frame = 0;
        byte tileAttr = 0;
        int phase = BattleScreen.getPhase();
        int leader;
        if ((leader = BattleScreen.getBattleSide()) == 0) {
            if (frame >= 0) {
                this.frame = frame;
                if (frame == 3) {
                    tileAttr = 0;
                } else {
                    tileAttr = (byte) frame;
                }
                this.mode = 0;
            } else if (phase == 0) {
                int slot = BattleScreen.partyIndexToSlot(type);
                this.sheetIndex = 0;
                if (slot == 0) {
                    // For example, offset 1 gives frame 4 for slot 0 and frame 7 otherwise.
                    this.frame = 3 + this.offset;
                } else {
                    this.frame = 6 + this.offset;
                }
                this.mode = 1;
            } else if (1 == phase) {
                int id = BattleScreen.getCurrentBattle().getId();
                this.frame = Game.skills.getFlagsB(id);
                this.mode = Game.skills.getFlagsC(id);
                this.sheetIndex = Game.skills.getFlagsA(id);
                tileAttr = (byte) Game.skills.getFlagsD(id);
            } else if (3 == phase) {
                int id = BattleScreen.getStatus().getId();
                ItemTable itemTable = Game.items;
                int index = id;
                {
                    ItemTable table = itemTable;
                    int slot = index % table.entries.length;
                    this.frame = table.entries[slot].statB & 255;
                }
                this.mode = 1;
                ItemTable itemTable1 = Game.items;
                int index1 = id;
                ItemTable table1 = itemTable1;
                {
                    int slot1 = index1 % table1.entries.length;
                    this.sheetIndex = table1.entries[slot1].statA & 255;
                }
                tileAttr = 0;
            }
        } else if (leader == 1) {
            if (frame >= 0) {
                this.frame = frame;
                if (frame == 3) {
                    tileAttr = 0;
                } else {
                    tileAttr = (byte) frame;
                }
                this.mode = 0;
            } else {
                BoardState board = BattleScreen.getPlayerParty();
                SkillEntry rec = BattleScreen.getEnemyAt(type).getRecord();
                SkillEntry rec1 = rec;
                {
                    this.sheetIndex = rec.getKappa();
                }
                // Sheet 0 with a flagged active board cell is replaced by sheet 7, frame 0.
                if (this.sheetIndex == 0 && board.findActiveIndex() != -1 && board.cellFlags[board.findActiveIndex()]) {
                    this.frame = 0;
                    this.sheetIndex = 7;
                    this.mode = 1;
                } else {
                    SkillEntry rec2 = rec;
                    {
                        this.mode = rec.getMu();
                    }
                    SkillEntry rec3 = rec;
                    {
                        this.frame = rec.getLambda();
                    }
                    SkillEntry rec4 = rec;
                    {
                        tileAttr = rec.getNu();
                    }
                }
            }
        }
        loadSheet(this.sheetIndex);
        // The attribute is written across the whole shared sheet, so every instance on this sheet
        // shows the latest value.
        for (int i = 0; i < sheets[this.sheetIndex].tileAttrs.length; i++) {
            sheets[this.sheetIndex].tileAttrs[i] = tileAttr;
        }
        this.sprite = new Sprite(sheets[this.sheetIndex], 0, 0);
        int frame1 = this.frame;
        Font2 self = this;
        {
            self.sprite.setAnimForce(frame1);
            // The sprite starts hidden through attribute 0x8000 and stays hidden until start
            // clears it.
            self.sprite.addAttr(32768);
        }
        this.owner = owner;
        this.bounds = new int[4];
        this.position = new int[4];
    }

    public final boolean isFinished() {
        int currentFrame = this.sprite.getFrame();
        if (!this.finished) {
            loadSheet(this.sheetIndex);
            // Once true, this stays latched and is not checked again.
            this.finished = BattleScreen.isAnimReady(sheets[this.sheetIndex], this.frame, currentFrame);
        }
        if (!this.finished && !this.sprite.isAnimDone()) {
            return false;
        }
        return true;
    }

    public final int[] getHitBox() {
        int tile = sheets[this.sheetIndex].getPieceTile(this.sprite.getAnim(), this.sprite.getFrame());
        int[] hitBox;
        if ((hitBox = BattleScreen.frameRect(sheets[this.sheetIndex], tile)) == null) {
            return null;
        }
        int piece = sheets[this.sheetIndex].pieceStart[this.sprite.getAnim()] + this.sprite.getFrame();
        byte flags;
        if (((flags = sheets[this.sheetIndex].pieceFlags[piece]) & 1) != 0) {
            // Subtracting a value from itself zeroes it. Flag 1 zeroes x and flag 2 zeroes y
            // before the piece offset is added.
            hitBox[0] -= hitBox[0];
        }
        if ((flags & 2) != 0) {
            hitBox[1] -= hitBox[1];
        }
        hitBox[0] += this.sprite.getX() + sheets[this.sheetIndex].pieceDx[piece];
        hitBox[1] += this.sprite.getY() + sheets[this.sheetIndex].pieceDy[piece];
        return hitBox;
    }

    public final boolean isAnimDone() {
        return this.sprite.isAnimDone();
    }

    // ---- the names BoardState and DigitDisplay use ----

    public final boolean isAnimationDone() {
        return isAnimDone();
    }

    /** The hit frame has come (or the animation ended). */
    public final boolean hasArrived() {
        return isFinished();
    }

    /** One tick of the effect; true once it has run out and hidden itself. */
    public final boolean isDone() {
        return update();
    }

    public final int getType() {
        return getSheetIndex();
    }

    public static ImageBank getSheet(int unused) {
        return getMainSheet(unused);
    }

    /** The shadow sheet (level 11), null until loadSheets has run. */
    public static ImageBank getShadowSheet() {
        return extraSheet;
    }

    final void addAttr(int attr) {
        this.sprite.addAttr(attr);
    }

    final void removeAttr(int attr) {
        this.sprite.removeAttr(attr);
    }

    public final void drawLayer(Graphics graphics, int shift) {
        draw(graphics, shift);
    }

    final boolean isHidden() {
        if ((this.sprite.getAttr() & 0x8000) != 0) {
            return true;
        }
        return false;
    }

    final void addAttrsExcept(int mask) {
        int attrs = this.sprite.getAttr() & ~mask;
        this.sprite.addAttr(attrs);
    }

    final void removeAttrsExcept(int mask) {
        int attrs = this.sprite.getAttr() & ~mask;
        this.sprite.removeAttr(attrs);
    }

    public final void setTarget(Sprite target) {
        this.target = target;
    }

    public final void start() {
        int unitHeight;
        if (this.target != null) {
            this.target.copyPos(this.position);
            this.target.computeBounds();
            this.target.copyBounds(this.bounds);
            // Only a target's height is capped at 70.
            if ((unitHeight = BattleScreen.getUnitHeight(this.target)) > 70) {
                unitHeight = 70;
            }
        } else {
            this.owner.copyPos(this.position);
            this.owner.copyBounds(this.bounds);
            unitHeight = BattleScreen.getUnitHeight(this.owner);
        }
        if (this.mode == 0) {
            BattleScreen.getUnitHeight(this.sprite);
            int[] dest = this.position;
            int axis = 1;
            int[] src = this.bounds;
            dest[axis] = src[3];
        } else if (this.sheetIndex != 2) {
            int[] dest = this.position;
            int axis = 1;
            int[] src = this.position;
            // Raises the sprite by half the unit height; for example, height 60 moves y up by 30.
            // Sheet 2 keeps the raw position.
            dest[axis] = src[axis] - (unitHeight >>> 1);
        }
        this.sprite.setPosFrom(this.position);
        // Unhidden only after the position is set, so the sprite is never drawn at a stale spot.
        this.sprite.removeAttr(32768);
        Font2 self = this;
        int cue = -1;
        for (int i1 = 0; i1 < self.triggers.length; i1++) {
            if (self.sheetIndex == self.triggers[i1][0] && (self.triggers[i1][1] == -1 || self.triggers[i1][1] == self.frame)) {
                cue = self.triggers[i1][2];
                break;
            }
        }
        if (cue != -1) {
            Game.playSound(cue, false);
        }
    }

    /**
     * Returns false when there is no owner and always returns false for sheet 6. Otherwise it
     * returns true when the sprite was hidden on entry. A finished animation hides the sprite, so
     * the next call returns true.
     */
    public final boolean update() {
        boolean done;
        int zero = 0;
        Font2 self = this;
        if (self.owner == null) {
            return false;
        }
        boolean hidden = false;
        int anim;
        if (self.sheetIndex == 6) {
            done = false;
        } else {
            anim = self.sprite.getAnim();
            if ((self.sprite.getAttr() & 0x8000) == 0) {
                self.sprite.copyBounds(self.bounds);
                BattleScreen.clampRect(self.bounds);
                BattleScreen.resetItem(self.sprite);
            } else {
                self.sprite.copyBounds(self.bounds);
                BattleScreen.clampRect(self.bounds);
                hidden = true;
            }
            if (self.sprite.isAnimDone()) {
                if (zero != 0) {
                    self.sprite.setAnimForce(anim);
                } else {
                    self.sprite.addAttr(32768);
                }
            }
            done = hidden;
        }
        boolean unusedDone = done;
        return done;
    }

    /**
     * After this, draw, update and start cannot run on this instance.
     */
    public final void release() {
        this.sprite = null;
        this.bounds = null;
        this.position = null;
        System.gc();
    }

    public final void draw(Graphics graphics) {
        this.draw(graphics, 0);
    }

    /**
     * A nonzero shift places the piece through the layer instead of drawing directly.
     */
    public final void draw(Graphics graphics, int shift) {
        if ((this.sprite.getAttr() & 0x8000) == 0) {
            if (shift != 0) {
                this.sprite.sheet.drawAnimFrame(this.sprite.anim, this.sprite.frame, this.sprite.x, this.sprite.y, shift);
            } else {
                this.sprite.draw(graphics);
            }
        }
    }
}
