/*
 * Plays one battle effect animation by choosing a sheet, frame and mode from the acting side and
 * command, then placing a sprite on a target or owner and ticking it until it finishes. All
 * instances share the static sheets array. loadSheets must run first because it allocates that
 * array, and loadSheet later fills missing slots on demand. The expected order is: construct
 * (which runs configure), optionally setTarget, start, then repeated update and draw calls with
 * hasArrived polling, and finally release.
 */
import javax.microedition.lcdui.Graphics;

public final class Font2 {
    /**
     * Only the length of labels is used: it sizes sheets to 11 slots, so sheet indices run from 0
     * to 10.
     */
    private static String[] labels = {"", "", "", "", "", "", "", "", "", "", ""};
    private static ImageBank[] sheets;
    private static ImageBank shadowSheet;
    private Sprite sprite;
    private Sprite owner;
    private Sprite target;
    private int mode;
    private int sheetIndex;
    private int frame;
    private int offset;
    private int[] bounds;
    private int[] position;
    /**
     * Latches to true once hasArrived sees the hit frame, and it never resets for this instance.
     */
    private boolean finished;
    // sheet index, frame (-1 for any), sound cue (-1 for none)
    private int[][] triggers = {{0, 5, 1}, {0, 8, 0}, {0, 1, 1}, {0, 2, 0}, {0, 3, 1}, {0, 4, 0}, {0, 6, 1}, {0, 7, 1},
                                {1, -1, 6}, {2, -1, 10}, {3, -1, 8}, {4, -1, 9}, {5, -1, 7}, {7, -1, -1}, {8, -1, -1}, {9, 0, -1},
                                {9, 1, -1}, {9, 2, -1}, {9, 3, -1}, {10, -1, -1}};

    /**
     * Sheets 0 and 6 and the shadow sheet (resource 11) load eagerly; every other slot stays null
     * until loadSheet fills it.
     */
    public static void loadSheets() {
        sheets = new ImageBank[labels.length];
        byte[] bs = BattleScreen.instance.read(0);
        sheets[0] = new ImageBank();
        sheets[0].loadImage(bs, 0, 0, true);
        byte[] bs1 = BattleScreen.instance.read(6);
        sheets[6] = new ImageBank();
        sheets[6].load(bs1, 0);
        byte[] bs2 = BattleScreen.instance.read(11);
        shadowSheet = new ImageBank();
        shadowSheet.load(bs2, 0);
    }

    /**
     * The resource index equals the sheet index. A filled slot is reused, so repeated calls read
     * nothing new.
     */
    private static void loadSheet(int index) {
        if (sheets[index] == null) {
            byte[] bs = BattleScreen.instance.read(index);
            sheets[index] = new ImageBank();
            sheets[index].load(bs, 0);
        }
    }

    /**
     * Afterwards sheets is null, so loadSheet, getFontSheet and getMainSheet throw
     * NullPointerException until loadSheets runs again.
     */
    public static void unloadSheets() {
        for (int i = 0; i < labels.length; i++) {
            sheets[i] = null;
        }
        sheets = null;
        shadowSheet = null;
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

    /**
     * Passing frame -1 makes configure look the frame up from the battle command or the enemy
     * action.
     */
    Font2(int actor, Sprite owner, int sheetIndex, int offset, int unused) {
        this.configure(owner, sheetIndex, offset, actor, -1, -1);
    }

    Font2(int actor, Sprite owner, int sheetIndex, int offset, int unused, int frame) {
        this.configure(owner, sheetIndex, offset, actor, frame, -1);
    }

    /**
     * An explicit frame of 0 or more overrides all table lookups. Frame 3 maps to tile attribute
     * 0, and any other frame is used as the attribute. A member's commands other than 0, 1 and 3
     * keep the passed sheet with frame 0 and mode 0.
     */
    private void configure(Sprite owner, int sheetIndex, int offset, int actor, int frame, int unused) {
        this.sheetIndex = sheetIndex;
        this.offset = offset;
        this.mode = 0;
        this.frame = 0;
        byte tileAttr = 0;
        int action = BattleScreen.getCommandType();
        int side;
        // A side other than 0 or 1 keeps the passed sheet, with frame 0, mode 0 and tile attribute
        // 0.
        if ((side = BattleScreen.getActingSide()) == 0) {
            if (frame >= 0) {
                this.frame = frame;
                if (frame == 3) {
                    tileAttr = 0;
                } else {
                    tileAttr = (byte) frame;
                }
                this.mode = 0;
            } else if (action == 0) {
                int member = BattleScreen.getCharacterId(actor);
                this.sheetIndex = 0;
                if (member == 0) {
                    // For example, offset 1 gives frame 4 for member 0 and frame 7 otherwise.
                    this.frame = 3 + this.offset;
                } else {
                    this.frame = 6 + this.offset;
                }
                this.mode = 1;
            } else if (1 == action) {
                int id = BattleScreen.getSelectedSkill().getId();
                this.frame = Game.skills.getAnimFrame(id);
                this.mode = Game.skills.getAnimMode(id);
                this.sheetIndex = Game.skills.getAnimSheet(id);
                tileAttr = (byte) Game.skills.getAnimAttr(id);
            } else if (3 == action) {
                int id = BattleScreen.getSelectedItem().getId();
                // The id wraps modulo the entry count, and & 255 reads the stored bytes as
                // unsigned, so a stored -1 becomes 255.
                this.frame = Game.items.entries[id % Game.items.entries.length].animFrame & 255;
                this.mode = 1;
                this.sheetIndex = Game.items.entries[id % Game.items.entries.length].animSheet & 255;
                tileAttr = 0;
            }
        } else if (side == 1) {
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
                SkillEntry rec = BattleScreen.getEnemyAt(actor).getAction();
                this.sheetIndex = rec.getEffectSheet();
                // An enemy action on sheet 0 whose first target is guarding switches to sheet 7,
                // frame 0, mode 1. getFirstTarget returning -1 skips the guard check.
                if (this.sheetIndex == 0 && board.getFirstTarget() != -1 && board.guarding[board.getFirstTarget()]) {
                    this.frame = 0;
                    this.sheetIndex = 7;
                    this.mode = 1;
                } else {
                    this.mode = rec.getEffectMode();
                    this.frame = rec.getEffectAnim();
                    tileAttr = rec.getEffectTileAttr();
                }
            }
        }
        // The sheet must be loaded before its tileAttrs can be written below.
        loadSheet(this.sheetIndex);
        // The attribute is written into the shared sheet, so every effect that uses this sheet
        // sees the most recent value.
        for (int i = 0; i < sheets[this.sheetIndex].tileAttrs.length; i++) {
            sheets[this.sheetIndex].tileAttrs[i] = tileAttr;
        }
        this.sprite = new Sprite(sheets[this.sheetIndex], 0, 0);
        this.sprite.setAnimForce(this.frame);
        // Bit 0x8000 is the hidden bit that isHidden, update and draw test; the sprite stays
        // hidden until start clears it.
        this.sprite.addAttr(32768);
        this.owner = owner;
        this.bounds = new int[4];
        this.position = new int[4];
    }

    /** The hit frame has come (or the animation ended). */
    public final boolean hasArrived() {
        int currentFrame = this.sprite.getFrame();
        if (!this.finished) {
            loadSheet(this.sheetIndex);
            // The check stops once finished is true, so the result stays true even after the frame
            // moves past the hit frame.
            this.finished = BattleScreen.isHitFrame(sheets[this.sheetIndex], this.frame, currentFrame);
        }
        if (!this.finished && !this.sprite.isAnimDone()) {
            return false;
        }
        return true;
    }

    public final int[] getHitBox() {
        // A null frameRect for the current piece's tile yields null, and the caller gets no box.
        int tile = sheets[this.sheetIndex].getPieceTile(this.sprite.getAnim(), this.sprite.getFrame());
        int[] hitBox;
        if ((hitBox = BattleScreen.frameRect(sheets[this.sheetIndex], tile)) == null) {
            return null;
        }
        int piece = sheets[this.sheetIndex].pieceStart[this.sprite.getAnim()] + this.sprite.getFrame();
        byte flags;
        if (((flags = sheets[this.sheetIndex].pieceFlags[piece]) & 1) != 0) {
            // Flag 1 zeroes x and flag 2 zeroes y before the piece offset is added.
            hitBox[0] = 0;
        }
        if ((flags & 2) != 0) {
            hitBox[1] = 0;
        }
        // For example, with flags 3 both coordinates are zeroed, so the box sits exactly at the
        // sprite position plus pieceDx and pieceDy.
        hitBox[0] += this.sprite.getX() + sheets[this.sheetIndex].pieceDx[piece];
        hitBox[1] += this.sprite.getY() + sheets[this.sheetIndex].pieceDy[piece];
        return hitBox;
    }

    public final boolean isAnimDone() {
        return this.sprite.isAnimDone();
    }

    /** The shadow sheet (level 11), null until loadSheets has run. */
    public static ImageBank getShadowSheet() {
        return shadowSheet;
    }

    final void addAttr(int attr) {
        this.sprite.addAttr(attr);
    }

    final void removeAttr(int attr) {
        this.sprite.removeAttr(attr);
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
            // The target's height is capped at 70. For example, a height of 90 becomes 70, and in
            // mode 1 the effect is lifted by 35.
            if ((unitHeight = BattleScreen.getSpriteHeight(this.target)) > 70) {
                unitHeight = 70;
            }
        } else {
            this.owner.copyPos(this.position);
            this.owner.copyBounds(this.bounds);
            unitHeight = BattleScreen.getSpriteHeight(this.owner);
        }
        // Mode 0 sets y to bounds[3] of the unit. Other modes lift y by half the unit height,
        // except on sheet 2, which keeps the unit's y.
        if (this.mode == 0) {
            BattleScreen.getSpriteHeight(this.sprite);
            this.position[1] = this.bounds[3];
        } else if (this.sheetIndex != 2) {
            this.position[1] = this.position[1] - (unitHeight >>> 1);
        }
        this.sprite.setPosFrom(this.position);
        this.sprite.removeAttr(32768);
        int cue = -1;
        // The first matching row wins, and a row with frame -1 matches any frame. For example,
        // sheet 0 frame 5 gives cue 1, while sheet 9 frame 4 matches no row and plays nothing.
        for (int i = 0; i < this.triggers.length; i++) {
            if (this.sheetIndex == this.triggers[i][0] && (this.triggers[i][1] == -1 || this.triggers[i][1] == this.frame)) {
                cue = this.triggers[i][2];
                break;
            }
        }
        if (cue != -1) {
            Game.playSound(cue, false);
        }
    }

    /**
     * One tick of the effect. Returns false when there is no owner and always returns false for
     * sheet 6. Otherwise it returns true when the sprite was hidden on entry. A finished animation
     * hides the sprite, so the next call returns true.
     */
    public final boolean update() {
        boolean done;
        if (this.owner == null) {
            return false;
        }
        boolean hidden = false;
        if (this.sheetIndex == 6) {
            done = false;
        } else {
            // Both branches mark the sprite's bounds dirty, so the area is redrawn even while the
            // sprite is hidden. Only a visible sprite is advanced by updateItem.
            if ((this.sprite.getAttr() & 0x8000) == 0) {
                this.sprite.copyBounds(this.bounds);
                BattleScreen.markDirty(this.bounds);
                BattleScreen.updateItem(this.sprite);
            } else {
                this.sprite.copyBounds(this.bounds);
                BattleScreen.markDirty(this.bounds);
                hidden = true;
            }
            if (this.sprite.isAnimDone()) {
                this.sprite.addAttr(32768);
            }
            done = hidden;
        }
        return done;
    }

    /**
     * After release the sprite is null, so update, draw and hasArrived would throw
     * NullPointerException.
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
     * A non-zero shift draws through the sprite's sheet with that shift and does not use graphics.
     * A hidden sprite draws nothing in either case.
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
