public final class RecordTable {
    private TextBlock[] records;
    public static final int[] ORDER_TABLE = { 1, 4, 3, 0, 2 };
    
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
            byte nameLength = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            record.name = new char[nameLength];
            
            for (int n = 0; n < nameLength; n++) {
                record.name[n] = BattleScreen.readChar(data, startIdx);
                startIdx += 2; // +2
            }

            record.mpCost = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.flags = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            // learnLevels must already be allocated by TextBlock; its length fixes how many bytes
            // are consumed here.
            for (int h = 0; h < record.learnLevels.length; h++) {
                record.learnLevels[h] = (byte)BattleScreen.readByte(data, startIdx);
                startIdx++; // +1
            }

            // category, kind
            record.category = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.kind = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.minAmount = (short)BattleScreen.readShort(data, startIdx);
            startIdx += 2; // +2
            
            record.maxAmount = (short)BattleScreen.readShort(data, startIdx);
            startIdx += 2; // +2

            record.effect = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.castStyle = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.visual = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            record.chance = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            
            record.targetType = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1

            // Same signed one-byte length rule as the name: at most 127 chars.
            byte descLength = (byte)BattleScreen.readByte(data, startIdx);
            startIdx++; // +1
            record.description = new char[descLength];
            
            for (int i = 0; i < descLength; i++) {
                record.description[i] = BattleScreen.readChar(data, startIdx);
                startIdx += 2; // +2
            }
            
            record.animSheet = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1

            record.animFrame = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
            
            record.animMode = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
            
            record.animAttr = (byte)BattleScreen.readByte(data, startIdx); 
            startIdx++; // +1
        }
    }

    /**
     * Gets the name.
     */
    public final char[] getName(int index) {
        // Indices wrap around the table length, e.g. with 75 records index 77 reads record 2; a
        // negative index still throws.
        int modIdx = index % this.records.length;
        return this.records[modIdx].name;
    }

    public final char[] getDescription(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].description;
    }

    /**
     * Gets the MP cost (the byte after the name).
     */
    public final int getMpCost(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].mpCost;
    }

    /**
     * Gets the lowest amount.
     */
    public final int getMinAmount(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].minAmount;
    }

    /**
     * Gets the highest amount.
     */
    public final int getMaxAmount(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].maxAmount;
    }

    /**
     * Gets the element kind, an ORDER_TABLE index (5 none).
     */
    public final int getKind(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].kind;
    }

    /** Whether member knows spell (level reached, or learned). */
    public final boolean canUse(int member, int spell) {
        int count = this.records.length;
        
        // Unlike the getters, this does not wrap the index; an index past the end returns false,
        // while a negative index throws.
        if (spell >= count) {
            return false;
        }
        
        int level = Game.session.getLevel(member);
        // member indexes learnLevels directly, so it must lie within learnLevels.length.
        byte learnLevel = this.records[spell].learnLevels[member];

        // A zero threshold defers to the progress check for this entry; a positive one requires
        // the current level to reach it; a negative one never matches.
        if (learnLevel == 0x0) {
            return Game.session.hasFlag(member, spell);
        }
        
        if (learnLevel > 0x0) {
            return level >= learnLevel;
        }
        
        return false;
    }

    /**
     * Finds the spells learned at exactly the current level of member.
     */
    public final int[] findMatchingIndices(int member) {
        int max = this.records.length;
        int[] list = new int[max];
        
        int count = 0;
        int level = Game.session.getLevel(member);
        
        for (int i = 0; i < max; i++) {
            // Matches on exact equality with the current level, so a record whose threshold is
            // below that level is not listed.
            if (level == this.records[i].learnLevels[member]) {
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
     * Usable in the field menu: bit 1 of the flags.
     */
    public final boolean isFieldUsable(int index) {
        int modIdx = index % this.records.length;
        // Bit 1 of flags marks the spell usable in the field menu; bit 0 marks it usable in
        // battle, as in isBattleUsable.
        if ((this.records[modIdx].flags & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Usable in battle: bit 0 of the flags.
     */
    public final boolean isBattleUsable(int index) {
        int modIdx = index % this.records.length;
        if ((this.records[modIdx].flags & 1) != 0) {
            return true;
        }
        return false;
    }
    
    /** The scope: 0 one target, 1 (or 7) the whole party, others the enemies. */
    public final int getTargetType(int index) {
        int modIdx = index % this.records.length;
        // Masking with 0xFF returns the stored byte as 0..255 instead of a negative value.
        return this.records[modIdx].targetType & 0xFF;
    }

    public final int getCategory(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].category & 0xFF;
    }

    /** The effect type, at the item's effect type position (26/27 revive). */
    public final int getEffect(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].effect & 0xFF;
    }
    
    public final int getCastStyle(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].castStyle & 0xFF;
    }

    public final int getVisual(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].visual & 0xFF;
    }

    /** The status chance, at the item's effect chance position. */
    public final int getChance(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].chance & 0xFF;
    }

    public final int getAnimSheet(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].animSheet & 0xFF;
    }

    public final int getAnimFrame(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].animFrame & 0xFF;
    }

    public final int getAnimMode(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].animMode & 0xFF;
    }

    public final int getAnimAttr(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].animAttr & 0xFF;
    }

    /** Restores HP (category 2). */
    public final boolean isHealing(int index) {
        int modIdx = index % this.records.length;
        return this.records[modIdx].category == 0x2;
    }

    public final void applySpell(int index, Listener[] lsnrs, int count) {
        int modIdx = index % this.records.length;
        
        // Both bounds are masked to 0..65535, so a stored negative short reads as a large value,
        // e.g. -1 becomes 65535.
        int min = this.records[modIdx].minAmount & 0xFFFF;
        int max = this.records[modIdx].maxAmount & 0xFFFF;
        
        // value is picked at random between the two bounds
        int val = min;
        // When the upper bound is not above the lower one, val stays exactly min and no random
        // number is drawn.
        if (max > min) {
            int diff = max - min;
            val += BattleScreen.randomInt(diff);
        }

        int scope = this.records[modIdx].targetType & 0xFF;
        int category = this.records[modIdx].category & 0xFF;

        // Only rows with category 2 notify listeners; scope 0 sends the value to the first
        // listener alone, scope 1 to the first count listeners, and any other scope to none.
        switch (category) {
            case 0x2: {
                if (scope == 0x0) {
                    // lsnrs must hold at least one entry here, and at least count entries in the
                    // scope 1 branch.
                    lsnrs[0].restoreHp(val);
                } else if (scope == 0x1) {
                    for (int i = 0; i < count; i++) {
                        lsnrs[i].restoreHp(val);
                    }
                }
                break;
            }
        
            default:
                break;
        }
        
        // Only indices 72 and 73 trigger setRepel; both use base 0x1F4, and 73 also sets bit
        // 0x8000, giving 0x81F4.
        if (modIdx == 72 || modIdx == 73) {
            int param = 0x1F4;
            if (modIdx == 73) {
                param = param | 0x8000;
            }
            Game.session.setRepel(param);
        }
    }
}
