/**
 * Table of item records (mode 0) or equipment records (mode 1), parsed from one byte block. Every
 * getter wraps its index modulo the entry count, so index 251 in a 251-entry table reads entry 0.
 * A negative index gives a negative remainder and an array exception, and an empty table makes the
 * modulo throw ArithmeticException.
 */
public final class ItemTable {
    private int mode = 0;
    ItemEntry[] entries;
    private int[] values = new int[6];

    ItemTable(int mode) {
        this.mode = mode;
    }

    /**
     * Fields are variable length and packed with no tags, so they must be read in exactly this
     * order. An item record is 21 bytes plus 2 per name char and 2 per description char, plus 4
     * when the extra block is present. For example, a 5-char name and 10-char description with no
     * extra block take 51 bytes. Any mode other than 0 or 1 leaves entries null.
     */
    public final void load(byte[] data, int offset) {
        if (mode == 0) {
            int pos = offset;
            byte[] bytes = data;
            ItemTable table = this;
            int count = BattleScreen.readShort(bytes, pos);
            pos += 2;
            table.entries = new ItemEntry[count];
            // A count other than 251 only prints a line; parsing still uses the count read.
            if (count != 251) {
                System.out.println(new StringBuffer().append("Item Cnt=").append(count).toString());
            }
            for (int e = 0; e < count; e++) {
                ItemEntry entry = new ItemEntry();
                table.entries[e] = entry;
                // The length is taken as a signed byte, so names are limited to 0..127 chars.
                byte nameLength = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.name = new char[nameLength];
                for (int c = 0; c < nameLength; c++) {
                    // Each char takes two bytes.
                    entry.name[c] = BattleScreen.readChar(bytes, pos);
                    pos += 2;
                }
                entry.flags = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.base = (short) BattleScreen.readShort(bytes, pos);
                pos += 2;
                entry.value = (short) BattleScreen.readShort(bytes, pos);
                pos += 2;
                entry.category = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.kindCode = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.spriteFrame = (short) BattleScreen.readShort(bytes, pos);
                pos += 2;
                entry.spriteAlt = (short) BattleScreen.readShort(bytes, pos);
                pos += 2;
                entry.effectType = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.effectA = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.effectB = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.effectC = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.weight = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.statA = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.statB = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                byte descLength = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                entry.description = new char[descLength];
                for (int c = 0; c < descLength; c++) {
                    entry.description[c] = BattleScreen.readChar(bytes, pos);
                    pos += 2;
                }
                // A nonzero marker adds one extra byte followed by exactly three list bytes.
                byte hasExtra = (byte) BattleScreen.readByte(bytes, pos);
                pos++;
                if (hasExtra != 0) {
                    entry.extra = (byte) BattleScreen.readByte(bytes, pos);
                    pos++;
                    entry.extraData = new byte[3];
                    for (int c = 0; c < 3; c++) {
                        entry.extraData[c] = (byte) BattleScreen.readByte(bytes, pos);
                        pos++;
                    }
                }
            }
        } else if (mode == 1) {
            // Equipment records use a different layout but fill the same entries array.
            this.loadEquipment(data, offset);
        }
    }

    public final char[] getName(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].name;
    }

    public final char[] getDescription(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].description;
    }

    public final int getPrice(int index) {
        int slot = index % this.entries.length;
        int price;
        // stored as a signed short, read back as unsigned
        if ((price = this.entries[slot].value) < 0) {
            // For example, a stored -16 returns 65520.
            price += 65536;
        }
        return price;
    }

    public final int getLevel(int index) {
        int slot = index % this.entries.length;
        // Returned signed, unlike most getters here.
        return this.entries[slot].base;
    }

    public final boolean hasFlag(int index, int flag) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Equipment (mode 1): the equipment kind, as getStatE. Items: flag 8 wins over 0x10, which wins
     * over 0x20 (kinds 1 to 3). An item with none of them is kind 0.
     */
    public final int getKind(int index) {
        int slot = index % this.entries.length;
        if (this.mode == 1) {
            // For equipment the kind is the equipment kind (slot 0-5), as getStatE.
            return this.entries[slot].statC;
        }
        if ((this.entries[slot].flags & 8) != 0) {
            return 1;
        }
        if ((this.entries[slot].flags & 0x10) != 0) {
            return 2;
        }
        if ((this.entries[slot].flags & 0x20) != 0) {
            return 3;
        }
        return 0;
    }

    public final boolean isStackable(int index) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & 2) != 0) {
            return true;
        }
        return false;
    }

    public final boolean isUsable(int index) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & 1) != 0) {
            return true;
        }
        return false;
    }

    public final int getWeight(int index) {
        int slot = index % this.entries.length;
        // Masking gives 0..255 instead of a negative value for bytes above 127.
        return this.entries[slot].weight & 0xff;
    }

    public final int getSlotType(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].effectType & 0xff;
    }

    public final int getCategory(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].category & 0xff;
    }

    public final boolean isSpecialA(int index) {
        int slot = index % this.entries.length;
        // The byte is compared signed, which matches getCategory only because 2 and 3 are below
        // 128.
        if (this.entries[slot].category == 2) {
            return true;
        }
        return false;
    }

    public final boolean isSpecialB(int index) {
        int slot = index % this.entries.length;
        if (this.entries[slot].category == 3) {
            return true;
        }
        return false;
    }

    public final int getExtra(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].extra & 0xff;
    }

    /**
     * Gives 0 when the record had no extra block, and at most 3 otherwise.
     */
    public final int getExtraLength(int index) {
        int slot = index % this.entries.length;
        int count = 0;
        if (this.entries[slot].extraData != null) {
            // 0xff marks the end of the list
            for (int c = 0; c < this.entries[slot].extraData.length && (this.entries[slot].extraData[c] & 0xff) != 255; c++) {
                count++;
            }
        }
        return count;
    }

    /**
     * data must hold at least 3 bytes. Copying stops at the first 0xff, and the return value is
     * the number of bytes written.
     */
    public final int copyExtra(int index, byte[] data) {
        int slot = index % this.entries.length;
        int count = 0;
        if (this.entries[slot].extraData != null) {
            for (int c = 0; c < this.entries[slot].extraData.length && (this.entries[slot].extraData[c] & 0xff) != 255; c++) {
                data[count++] = this.entries[slot].extraData[c];
            }
        }
        return count;
    }

    /**
     * The first restore amount is drawn from spriteFrame..spriteAlt. When spriteAlt is not above
     * spriteFrame, no random draw is made, so 50..50 gives 50. The weight byte chooses the scope
     * here: 0 is members[0] only, 1 is the first count members, and any other value restores
     * nothing. Category 2 restores HP, 3 restores MP, and other categories skip the restore.
     */
    public final void applyEffect(int index, Listener[] members, int count) {
        int slot = index % this.entries.length;
        int low = this.entries[slot].spriteFrame & 0xffff;
        int high = this.entries[slot].spriteAlt & 0xffff;
        int amount = low;
        if (high > low) {
            amount = low + BattleScreen.randomInt(high - low);
        }
        int scope = this.entries[slot].weight & 0xff;
        int category;
        switch (category = this.entries[slot].category & 0xff) {
            case 2:
                if (scope == 0) {
                    members[0].restoreHp(amount);
                } else if (scope == 1) {
                    for (int k = 0; k < count; k++) {
                        members[k].restoreHp(amount);
                    }
                }
                break;
            case 3:
                if (scope == 0) {
                    members[0].restoreMp(amount);
                } else if (scope == 1) {
                    for (int k = 0; k < count; k++) {
                        members[k].restoreMp(amount);
                    }
                }
                break;
        }
        // The second effect fires with chance effectC. Its amount comes from effectA..effectB and
        // goes to members[0] only, so members[0] must be non-null whenever this can fire.
        if (BattleScreen.chance(this.entries[slot].effectC & 0xff)) {
            int low2 = this.entries[slot].effectA & 0xff;
            int high2 = this.entries[slot].effectB & 0xff;
            int amount2 = low2;
            if (high2 > low2) {
                amount2 += BattleScreen.randomInt(high2 - low2);
            }
            int effect;
            switch (effect = this.entries[slot].effectType & 0xff) {
                case 28:
                    Listener target = members[0];
                    int delta = amount2;
                    {
                        Listener target1 = target;
                        Listener self1 = target1;
                        target1.maxHp += delta;
                        // Math.min only caps at 9999 and leaves lower values as they are. The
                        // other stats cap at 999.
                        self1.maxHp = ((short) Math.min(self1.maxHp, 9999));
                        // Only the max HP and max MP cases play cue 11.
                        Game.playSound(11, false);
                    }
                    break;
                case 29:
                    Listener target2 = members[0];
                    int delta2 = amount2;
                    {
                        Listener target3 = target2;
                        Listener self2 = target3;
                        target3.maxMp += delta2;
                        self2.maxMp = ((short) Math.min(self2.maxMp, 999));
                        Game.playSound(11, false);
                    }
                    break;
                case 30:
                    Listener target4 = members[0];
                    int delta3 = amount2;
                    {
                        Listener target5 = target4;
                        Listener self3 = target5;
                        target5.attack += delta3;
                        self3.attack = ((short) Math.min(self3.attack, 999));
                    }
                    break;
                case 31:
                    Listener target6 = members[0];
                    int delta4 = amount2;
                    {
                        Listener target7 = target6;
                        Listener self4 = target7;
                        target7.defense += delta4;
                        self4.defense = ((short) Math.min(self4.defense, 999));
                    }
                    break;
                case 32:
                    Listener target8 = members[0];
                    int delta5 = amount2;
                    {
                        Listener target9 = target8;
                        Listener self5 = target9;
                        target9.speed += delta5;
                        self5.speed = ((short) Math.min(self5.speed, 999));
                    }
                    break;
                case 33:
                    Listener target10 = members[0];
                    int delta6 = amount2;
                    {
                        Listener target11 = target10;
                        Listener self6 = target11;
                        target11.luck += delta6;
                        self6.luck = ((short) Math.min(self6.luck, 999));
                    }
                    break;
                case 34:
                    Listener target12 = members[0];
                    int delta7 = amount2;
                    {
                        Listener target13 = target12;
                        Listener self7 = target13;
                        target13.evasion += delta7;
                        self7.evasion = ((short) Math.min(self7.evasion, 999));
                    }
                    break;
                case 35:
                    Listener target14 = members[0];
                    int delta8 = amount2;
                    Listener target15 = target14;
                    Listener self8 = target15;
                    target15.accuracy += delta8;
                    self8.accuracy = ((short) Math.min(self8.accuracy, 999));
                    break;
            }
        }
        // The test uses the wrapped slot, so any index equal to 159 or 160 modulo the count
        // triggers it. Slot 159 sets 500|0x4000, and slot 160 additionally sets 0x8000.
        if (slot == 159 || slot == 160) {
            int flags = 500;
            if (slot != 159) {
                flags = 0x8000 | 0x1f4;
            }
            Game.session.setFlags(flags | 0x4000);
        }
    }

    /**
     * An equipment record is 15 bytes plus 2 per name char, plus 4 with the extra block. For
     * example, a 6-char name with no extra block takes 27 bytes.
     */
    private void loadEquipment(byte[] data, int offset) {
        int count = BattleScreen.readShort(data, offset);
        offset += 2;
        this.entries = new ItemEntry[count];
        // As in load, a count other than 245 is only printed.
        if (count != 245) {
            System.out.println(new StringBuffer().append("Equip Cnt=").append(count).toString());
        }
        for (int e = 0; e < count; e++) {
            ItemEntry entry = new ItemEntry();
            this.entries[e] = entry;
            byte nameLength = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.name = new char[nameLength];
            for (int c = 0; c < nameLength; c++) {
                entry.name[c] = BattleScreen.readChar(data, offset);
                offset += 2;
            }
            entry.statC = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statD = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.base = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            entry.value = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            entry.statA2 = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statB2 = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statC2 = (byte) BattleScreen.readByte(data, offset);
            offset++;
            // Read signed. getSlot returns it unmasked, and describe treats a negative value as no
            // bonus slot.
            entry.kindCode = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statE = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statF = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statG = (byte) BattleScreen.readByte(data, offset);
            offset++;
            byte hasExtra = (byte) BattleScreen.readByte(data, offset);
            offset++;
            if (hasExtra != 0) {
                entry.extra = (byte) BattleScreen.readByte(data, offset);
                offset++;
                entry.extraData = new byte[3];
                for (int c = 0; c < entry.extraData.length; c++) {
                    entry.extraData[c] = (byte) BattleScreen.readByte(data, offset);
                    offset++;
                }
            }
        }
    }

    /**
     * Writes "name sep value" for each positive stat, separated by single spaces, and returns the
     * number of chars written. text must be large enough for all six.
     */
    public final int describe(int index, char[] text) {
        int slot = index % this.entries.length;
        BattleScreen.fill(this.values, 0, 6, 0);
        this.values[0] = this.getStatA(slot);
        this.values[2] = this.getStatB(slot);
        this.values[3] = this.getStatC(slot);
        int s;
        // A non-negative slot must be 0..5, or the index runs past values. values[1] gets a value
        // only through this bonus.
        if ((s = this.getSlot(slot)) >= 0) {
            this.values[s] += this.getStatD(slot);
        }
        int pos = 0;
        for (int stat = 0; stat < 6; stat++) {
            int value;
            if ((value = this.values[stat]) > 0) {
                if (pos > 0) {
                    text[pos++] = ' ';
                }
                int nameEnd;
                if (stat < 4) {
                    // Stats 0..3 use text 98..101, and stats 4..5 use text 95..96; for example,
                    // stat 4 uses 95.
                    nameEnd = pos + Game.font.copyPageChars(stat + 98, text, pos);
                } else {
                    nameEnd = pos + Game.font.copyPageChars(stat + 95 - 4, text, pos);
                }
                int sepEnd;
                pos = (sepEnd = nameEnd + Game.font.copyPageChars(58, text, nameEnd)) + BattleScreen.writeNumber(value, 3, text, sepEnd);
            }
        }
        return pos;
    }

    public final int getStatA(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].statA2 & 0xff;
    }

    public final int getStatB(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].statB2 & 0xff;
    }

    public final int getStatC(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].statC2 & 0xff;
    }

    public final int getSlot(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].kindCode;
    }

    public final int getStatD(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].statE & 0xff;
    }

    public final boolean hasEquipFlag(int index, int bit) {
        int slot = index % this.entries.length;
        // The byte is sign-extended before masking, so bit is expected in 0..7.
        if ((this.entries[slot].statD & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public final int getStatE(int index) {
        int slot = index % this.entries.length;
        // Returned signed, in -128..127.
        return this.entries[slot].statC;
    }

    // ---- other names callers use for the getters above ----

    final char[] getDesc(int index) {
        return getDescription(index);
    }

    final char[] getChars(int index) {
        return getName(index);
    }

    final char[] nameOf(int index) {
        return getName(index);
    }

    final char[] getText(int index) {
        return getName(index);
    }

    /** Items: the icon kind (flags 8, 0x10, 0x20). */
    final int getIconIndex(int index) {
        return getKind(index);
    }

    /** Category 2: restores HP. */
    final boolean isHealing(int index) {
        return isSpecialA(index);
    }

    final boolean hasHpLimit(int index) {
        return isSpecialA(index);
    }

    /** Category 3: restores MP. */
    final boolean restoresMp(int index) {
        return isSpecialB(index);
    }

    final boolean hasMpLimit(int index) {
        return isSpecialB(index);
    }

    final int getHealKind(int index) {
        return getCategory(index);
    }

    final int getTier(int index) {
        return getCategory(index);
    }

    /** The effect type applyEffect switches on (26/27 revive). */
    final int getEffect(int index) {
        return getSlotType(index);
    }

    /** The scope: 0 one target, 1 (or 7) the whole party, others the enemies. */
    final int getTargetType(int index) {
        return getWeight(index);
    }

    /** Usable in the field menu: flag bit 1 (bit 0, isUsable, is usable in battle). */
    final boolean isLocked(int index) {
        return isStackable(index);
    }

    /** An item not sold in shops (price 0), such as a quest item. */
    final boolean isRestricted(int index) {
        return getPrice(index) == 0;
    }

    /** Equipment: whether member (0-4) can wear the piece. */
    final boolean canUseOn(int index, int member) {
        return hasEquipFlag(index, member);
    }

    final int getAtk(int index) {
        return getStatA(index);
    }

    final int getDef(int index) {
        return getStatB(index);
    }

    final int getSpd(int index) {
        return getStatC(index);
    }

    /** The bonus added to the stat getSlot names. */
    final int getValue(int index) {
        return getStatD(index);
    }

    final int getDescY(int index, char[] text) {
        return describe(index, text);
    }
}
