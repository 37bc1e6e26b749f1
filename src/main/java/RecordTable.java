public final class RecordTable {
    private TextBlock[] records;
    public static final int[] ORDER_TABLE = { 1, 4, 3, 0, 2 };
    
    static {
        String[] blanks = {"", "", "", "", "", "", "", "", "", "", ""};
    }
    
    RecordTable() {
    }

    public final void load(byte[] data, int startIdx) {
        // Layout is a 2-byte record count, then fixed-order records that must be read strictly in
        // sequence, since every field advances startIdx.
        int cnt = BattleScreen.readShort(data, startIdx);
        startIdx += 2;
        
        // A count other than 75 is only logged, and loading continues with the count read.
        if (cnt != 75) {
            System.out.println(new StringBuffer().append("Magic Cnt=").append(cnt).toString());
        }

        this.records = new TextBlock[cnt];

        for (int index = 0; index < cnt; index++) {
            TextBlock record = new TextBlock();
            this.records[index] = record;

            // name
            byte type = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            record.text = new char[type];
            
            for (int n = 0; n < type; n++) {
                record.text[n] = BattleScreen.readChar(data, startIdx);
                startIdx += 2; // +2
            }

            record.fontSize = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.lineSpacing = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            // widths must already be allocated by TextBlock; its length fixes how many bytes are
            // consumed here.
            for (int h = 0; h < record.widths.length; h++) {
                record.widths[h] = (byte)BattleScreen.readByte(data, startIdx);
                startIdx++; // +1
            }

            // row, col
            record.rowCount = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.colCount = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.xOffset = (short)BattleScreen.readShort(data, startIdx);
            startIdx += 2; // +2
            
            record.yOffset = (short)BattleScreen.readShort(data, startIdx);
            startIdx += 2; // +2

            record.alignment = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.style = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.color = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.shadow = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.outline = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            // Same signed one-byte length rule as the name: at most 127 chars.
            byte mSize = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            record.glyphs = new char[mSize];
            
            for (int i = 0; i < mSize; i++) {
                record.glyphs[i] = BattleScreen.readChar(data, startIdx);
                startIdx += 2; // +2
            }
            
            record.tag = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1

            record.mode = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
            
            record.flagL = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
            
            record.extra = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
        }
    }

    /**
     * 名前取得
     */
    public final char[] getName(int index) {
        // Indices wrap around the table length, e.g. with 75 records index 77 reads record 2; a
        // negative index still throws.
        int modIdx = index % this.records.length;
        return this.records[modIdx].text;
    }

    public final char[] getLabelChars(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].glyphs;
    }

    /**
     * タイプ取得
     */
    public final int getType(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].fontSize;
    }

    /**
     * サイズ幅取得
     */
    public final int getWidth(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].xOffset;
    }

    /**
     * サイズ高さ取得
     */
    public final int getHeight(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].yOffset;
    }

    /**
     * 対象数取得
     */
    public final int getCount(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].colCount;
    }

    public final boolean isEntryMatch(int type, int index) {
        int count = this.records.length;
        
        // Unlike the getters, this does not wrap the index; an index past the end returns false,
        // while a negative index throws.
        if (index >= count) {
            return false;
        }
        
        int lvl = Game.session.getLevel(type);
        // type indexes widths directly, so it must lie within widths.length.
        byte w = this.records[index].widths[type];

        // A zero threshold defers to the progress check for this entry; a positive one requires
        // the current level to reach it; a negative one never matches.
        if (w == 0x0) {
            return Game.session.checkEntry(type, index);
        }
        
        if (w > 0x0) {
            return lvl >= w;
        }
        
        return false;
    }

    /**
     * データ検索
     */
    public final int[] findMatchingIndices(int type) {
        int max = this.records.length;
        int[] list = new int[max];
        
        int count = 0;
        int sel = Game.session.getLevel(type);
        
        for (int i = 0; i < max; i++) {
            // Matches on exact equality with the current level, so a record whose threshold is
            // below that level is not listed.
            if (sel == this.records[i].widths[type]) {
                list[count] = i;
                count++;
            }
        }

        // Returns null rather than an empty array when nothing matches, so callers must check for
        // null.
        if (count == 0) {
            return null;
        }

        int[] res = new int[count];
        System.arraycopy(list, 0, res, 0, count);
        return res;
    }

    /**
     * 隠しフラグチェック
     */
    public final boolean isHidden(int index) {
        int modIdx = index % this.records.length;
        // Bit 1 of lineSpacing marks the entry hidden; bit 0 marks it locked, as in isLocked.
        if ((this.records[modIdx].lineSpacing & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * ロックフラグチェック
     */
    public final boolean isLocked(int index) {
        int modIdx = index % this.records.length;
        if ((this.records[modIdx].lineSpacing & 1) != 0) {
            return true;
        }
        return false;
    }
    
    public final int getLevel(int index) {
        int modIdx = index % this.records.length;
        // Masking with 0xFF returns the stored byte as 0..255 instead of a negative value.
        return this.records[modIdx].outline & 0xFF;
    }

    public final int getTier(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].rowCount & 0xFF;
    }

    public final int getMode(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].alignment & 0xFF;
    }
    
    public final int getRank(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].style & 0xFF;
    }

    public final int getSlot(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].color & 0xFF;
    }

    public final int getStep(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].shadow & 0xFF;
    }

    public final int getFlagsA(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].tag & 0xFF;
    }

    public final int getFlagsB(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].mode & 0xFF;
    }

    public final int getFlagsC(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].flagL & 0xFF;
    }

    public final int getFlagsD(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].extra & 0xFF;
    }

    public final boolean isSpecial(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].rowCount == 0x2;
    }

    public final void notifyListeners(int index, Listener[] lsnrs, int count) {
        int modIdx = index % this.records.length;
        
        // Both bounds are masked to 0..65535, so a stored negative short reads as a large value,
        // e.g. -1 becomes 65535.
        int val1 = this.records[modIdx].xOffset & 0xFFFF;
        int val2 = this.records[modIdx].yOffset & 0xFFFF;
        
        // value is picked at random between the two bounds
        int val = val1;
        // When the upper bound is not above the lower one, val stays exactly val1 and no random
        // number is drawn.
        if (val2 > val1) {
            int diff = val2 - val1;
            val += BattleScreen.randomInt(diff);
        }

        int lvl = this.records[modIdx].outline & 0xFF;
        int t = this.records[modIdx].rowCount & 0xFF;

        // Only rows with rowCount 2 notify listeners; level 0 sends the value to the first
        // listener alone, level 1 to the first count listeners, and any other level to none.
        switch (t) {
            case 0x2: {
                if (lvl == 0x0) {
                    // lsnrs must hold at least one entry here, and at least count entries in the
                    // level 1 branch.
                    lsnrs[0].onValue(val);
                } else if (lvl == 0x1) {
                    for (int i = 0; i < count; i++) {
                        lsnrs[i].onValue(val);
                    }
                }
                break;
            }
        
            default:
                break;
        }
        
        // Only indices 72 and 73 trigger playEffect; both use base 0x1F4, and 73 also sets bit
        // 0x8000, giving 0x81F4.
        if (modIdx == 72 || modIdx == 73) {
            int param = 0x1F4;
            if (modIdx == 73) {
                param = param | 0x8000;
            }
            Game.session.playEffect(param);
        }
    }

    // ---- other names callers use for the getters above ----

    /** Whether member type knows spell index (level reached, or learned). */
    public final boolean canUse(int type, int index) {
        return isEntryMatch(type, index);
    }

    /** The MP cost (the byte after the name). */
    public final int getMpCost(int index) {
        return getType(index);
    }

    public final int getCost(int index) {
        return getType(index);
    }

    /** The element, an ORDER_TABLE index (5 none). */
    public final int getKind(int index) {
        return getCount(index);
    }

    public final char[] getDesc(int index) {
        return getLabelChars(index);
    }

    /** Usable in the field menu: bit 1 (bit 0, isLocked, is usable in battle). */
    public final boolean isReady(int index) {
        return isHidden(index);
    }

    /** Usable in battle: bit 0. */
    public final boolean isUsable(int index) {
        return isLocked(index);
    }

    /** The scope: 0 one target, 1 (or 7) the whole party, others the enemies. */
    public final int getTarget(int index) {
        return getLevel(index);
    }

    public final int getTargetType(int index) {
        return getLevel(index);
    }

    /** Restores HP (rowCount 2). */
    public final boolean needsHp(int index) {
        return isSpecial(index);
    }

    public final boolean isHealing(int index) {
        return isSpecial(index);
    }

    public final void applySpell(int index, Listener[] lsnrs, int count) {
        notifyListeners(index, lsnrs, count);
    }

    public final int getMinAmount(int index) {
        return getWidth(index);
    }

    public final int getMaxAmount(int index) {
        return getHeight(index);
    }

    /** The effect type, at the item's effectType position (26/27 revive). */
    public final int getEffect(int index) {
        return getMode(index);
    }

    public final int getElement(int index) {
        return getMode(index);
    }

    /** The status chance, at the item's effectC position. */
    public final int getChance(int index) {
        return getStep(index);
    }

    public final int getCastStyle(int index) {
        return getRank(index);
    }

    public final int getVisual(int index) {
        return getSlot(index);
    }
}
