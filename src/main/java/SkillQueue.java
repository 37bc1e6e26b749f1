/**
 * Keeps a short list of status ids for one battle sprite, each with a stage, and shows an icon
 * above that sprite. add loads the shared icon bank on first use, removes any queued ids 3, 4, 5,
 * 7, 8 and 9 and an older copy of the id, then appends the id at stage 1. tick ages entries at
 * random and drops them, and refresh paints the newest id's icon, or currentIcon when it is set.
 * Only add creates iconSprite, so refresh does nothing useful until add has run.
 */
public final class SkillQueue {
    /**
     * Queued ids in the order added; only the first count entries are valid.
     */
    int[] ids;
    /**
     * Stage of each entry, starting at 1; tick raises it until a failed roll removes the entry.
     */
    private int[] stages;
    int count;
    Sprite sprite;
    Sprite iconSprite;
    /**
     * When non-zero, refresh shows this anim instead of the newest id.
     */
    int currentIcon;
    /**
     * Scratch array for shifting ids and stages left in removeAt.
     */
    private int[] shiftBuffer;
    /**
     * Icon bank shared by every queue, read from resource 15 the first time any queue adds an id.
     */
    static ImageBank iconMap;

    SkillQueue(Sprite sprite) {
        this.sprite = sprite;
        ids = new int[7];
        stages = new int[7];
        shiftBuffer = new int[7];
    }

    public final boolean contains(int id) {
        for (int i = 0; i < count; i++)
            if (id == ids[i])
                return true;
        return false;
    }

    public final boolean hasAny() {
        if (count > 0)
            return true;
        return false;
    }

    /**
     * Places the icon at the owner's current frame: x comes from that frame's piece offset; y is
     * the bounds bottom raised by the sprite height, or the bounds bottom plus the y offset of the
     * first type-5 tile found in the animation's entries.
     */
    private void updateSprite() {
        int anim = sprite.getAnim();
        int frame = sprite.getFrame();
        int[] bounds = sprite.computeBounds();
        ImageBank bank = sprite.sheet;
        int x = sprite.getX() + bank.pieceDx[bank.pieceStart[anim] + frame];
        int y = bounds[3];
        int offset = BattleScreen.getSpriteHeight(sprite);
        int groupEntry = -1;
        int groupPart = 0;
        int entryCount = bank.getFrameCount(anim);

        outer:
        for (int g = 0; g < entryCount; g++) {
            int entry = bank.getPieceTile(anim, g);
            int partCount = bank.getTileCount(entry);
            for (int p = 0; p < partCount; p++) {
                int idx = bank.getTileIndex(entry, p);
                if (idx >= 0 && (bank.frameTypes[idx] & 0xFF) == 5) {
                    groupEntry = entry;
                    groupPart = p;
                    break outer;
                }
            }
        }

        if (groupEntry >= 0)
            offset = -sprite.sheet.getTileOffsetY(groupEntry, groupPart);

        iconSprite.setPos(x, y - offset);
    }

    public final void add(int id) {
        if (iconSprite == null) {
            if (iconMap == null) {
                byte[] raw = BattleScreen.instance.read(15);
                iconMap = new ImageBank();
                iconMap.load(raw, 0);
            }
            iconSprite = new Sprite(iconMap, 0, 0);
            updateSprite();
        }
        // Any of ids 3, 4, 5, 7, 8, 9 already queued, and an earlier entry of this id, is removed
        // before appending, so only the newest entry stays and count stays below 7.
        clear();
        remove(id);
        ids[count] = id;
        stages[count] = 1;
        count++;
        refresh();
    }

    public final void remove(int id) {
        for (int i = 0; i < count; i++) {
            if (id == ids[i]) {
                removeAt(i);
                return;
            }
        }
    }

    /** Drops every status but sleep (6), which BoardState removes on its own. */
    public final void clear() {
        remove(3);
        remove(4);
        remove(5);
        remove(7);
        remove(8);
        remove(9);
    }

    private void removeAt(int index) {
        // Shifts the entries after index one place left through shiftBuffer and zeroes from count
        // - 1 on; ids [3, 6, 9] with count 3 and index 0 become [6, 9, 0] with count 2.
        System.arraycopy(ids, index + 1, shiftBuffer, 0, 7 - (index + 1));
        System.arraycopy(shiftBuffer, 0, ids, index, 7 - (index + 1));
        for (int j = count - 1; j < ids.length; j++)
            ids[j] = 0;

        System.arraycopy(stages, index + 1, shiftBuffer, 0, 7 - (index + 1));
        System.arraycopy(shiftBuffer, 0, stages, index, 7 - (index + 1));
        for (int j = count - 1; j < stages.length; j++)
            stages[j] = 0;

        count--;
    }

    public final boolean tick() {
        boolean removed = false;
        for (int i = 0; i < count; i++) {
            int chance = 0;
            // Each tick an entry advances a stage with falling odds: 100, then 70, then 50, and
            // any later stage has chance 0, so it drops.
            switch (stages[i]) {
                case 1:
                    chance = 100;
                    // Id 6 starts at chance 0, so it expires on its first tick.
                    if (ids[i] == 6)
                        chance = 0;
                    break;
                case 2:
                    chance = 70;
                    break;
                case 3:
                    chance = 50;
                    break;
            }
            int roll = BattleScreen.randomInt(100);
            if (roll < chance)
                stages[i]++;
            else {
                removeAt(i);
                removed = true;
                // After a removal i steps back, so the entry shifted into slot i is also checked
                // in this tick.
                i--;
            }
        }
        // Reports whether any entry was removed in this tick.
        return removed;
    }

    public final void refresh() {
        if (count == 0)
            return;
        // The old icon area is marked dirty before the anim changes, so it gets repainted.
        int[] bounds = iconSprite.computeBounds();
        BattleScreen.markDirty(bounds);
        // A non-zero currentIcon overrides showing the most recently added id.
        if (currentIcon == 0) {
            if (iconSprite.getAnim() != ids[count - 1])
                iconSprite.setAnim(ids[count - 1]);
        } else {
            if (iconSprite.getAnim() != currentIcon)
                iconSprite.setAnim(currentIcon);
        }
        updateSprite();
        iconSprite.advanceFrame();
    }
}
