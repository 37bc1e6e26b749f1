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
            int count = BattleScreen.readShort(data, pos);
            pos += 2;
            this.entries = new ItemEntry[count];
            // A count other than 251 only prints a line; parsing still uses the count read.
            if (count != 251) {
                System.out.println(new StringBuffer().append("Item Cnt=").append(count).toString());
            }
            for (int e = 0; e < count; e++) {
                ItemEntry entry = new ItemEntry();
                this.entries[e] = entry;
                // The length is taken as a signed byte, so names are limited to 0..127 chars.
                byte nameLength = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.name = new char[nameLength];
                for (int c = 0; c < nameLength; c++) {
                    // Each char takes two bytes.
                    entry.name[c] = BattleScreen.readChar(data, pos);
                    pos += 2;
                }
                entry.flags = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.sellPrice = (short) BattleScreen.readShort(data, pos);
                pos += 2;
                entry.price = (short) BattleScreen.readShort(data, pos);
                pos += 2;
                entry.category = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.kindCode = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.minAmount = (short) BattleScreen.readShort(data, pos);
                pos += 2;
                entry.maxAmount = (short) BattleScreen.readShort(data, pos);
                pos += 2;
                entry.effectType = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.effectMin = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.effectMax = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.effectChance = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.targetType = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.animSheet = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.animFrame = (byte) BattleScreen.readByte(data, pos);
                pos++;
                byte descLength = (byte) BattleScreen.readByte(data, pos);
                pos++;
                entry.description = new char[descLength];
                for (int c = 0; c < descLength; c++) {
                    entry.description[c] = BattleScreen.readChar(data, pos);
                    pos += 2;
                }
                // A nonzero marker adds one extra byte followed by exactly three list bytes.
                byte hasExtra = (byte) BattleScreen.readByte(data, pos);
                pos++;
                if (hasExtra != 0) {
                    entry.recipeLevel = (byte) BattleScreen.readByte(data, pos);
                    pos++;
                    entry.recipeParts = new byte[3];
                    for (int c = 0; c < 3; c++) {
                        entry.recipeParts[c] = (byte) BattleScreen.readByte(data, pos);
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
        if ((price = this.entries[slot].price) < 0) {
            // For example, a stored -16 returns 65520.
            price += 65536;
        }
        return price;
    }

    /** The price a shop pays for one unit. */
    public final int getSellPrice(int index) {
        int slot = index % this.entries.length;
        // Returned signed, unlike most getters here.
        return this.entries[slot].sellPrice;
    }

    public final boolean hasFlag(int index, int flag) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Equipment (mode 1): the equipment kind (slot 0-5). Items: the icon kind, where flag 8 wins
     * over 0x10, which wins over 0x20 (kinds 1 to 3). An item with none of them is kind 0.
     */
    public final int getKind(int index) {
        int slot = index % this.entries.length;
        if (this.mode == 1) {
            // For equipment the kind is the equipment kind (slot 0-5).
            return this.entries[slot].kind;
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

    /** Usable in the field menu: flag bit 1 (bit 0, isBattleUsable, is usable in battle). */
    public final boolean isFieldUsable(int index) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & 2) != 0) {
            return true;
        }
        return false;
    }

    /** Usable in battle: flag bit 0. */
    public final boolean isBattleUsable(int index) {
        int slot = index % this.entries.length;
        if ((this.entries[slot].flags & 1) != 0) {
            return true;
        }
        return false;
    }

    /** The scope: 0 one target, 1 (or 7) the whole party, others the enemies. */
    public final int getTargetType(int index) {
        int slot = index % this.entries.length;
        // Masking gives 0..255 instead of a negative value for bytes above 127.
        return this.entries[slot].targetType & 0xff;
    }

    /** The effect type applyEffect switches on (26/27 revive). */
    public final int getEffect(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].effectType & 0xff;
    }

    public final int getCategory(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].category & 0xff;
    }

    /** Category 2: restores HP. */
    public final boolean isHealing(int index) {
        int slot = index % this.entries.length;
        // The byte is compared signed, which matches getCategory only because 2 and 3 are below
        // 128.
        if (this.entries[slot].category == 2) {
            return true;
        }
        return false;
    }

    /** Category 3: restores MP. */
    public final boolean restoresMp(int index) {
        int slot = index % this.entries.length;
        if (this.entries[slot].category == 3) {
            return true;
        }
        return false;
    }

    /** The shop level that offers the recipe. */
    public final int getRecipeLevel(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].recipeLevel & 0xff;
    }

    /**
     * The number of recipe parts: 0 when the record had no extra block, and at most 3 otherwise.
     */
    public final int getPartCount(int index) {
        int slot = index % this.entries.length;
        int count = 0;
        if (this.entries[slot].recipeParts != null) {
            // 0xff marks the end of the list
            for (int c = 0; c < this.entries[slot].recipeParts.length && (this.entries[slot].recipeParts[c] & 0xff) != 255; c++) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the recipe parts. data must hold at least 3 bytes. Copying stops at the first 0xff,
     * and the return value is the number of bytes written.
     */
    public final int copyParts(int index, byte[] data) {
        int slot = index % this.entries.length;
        int count = 0;
        if (this.entries[slot].recipeParts != null) {
            for (int c = 0; c < this.entries[slot].recipeParts.length && (this.entries[slot].recipeParts[c] & 0xff) != 255; c++) {
                data[count++] = this.entries[slot].recipeParts[c];
            }
        }
        return count;
    }

    /**
     * The first restore amount is drawn from minAmount..maxAmount. When maxAmount is not above
     * minAmount, no random draw is made, so 50..50 gives 50. The targetType byte chooses the scope
     * here: 0 is members[0] only, 1 is the first count members, and any other value restores
     * nothing. Category 2 restores HP, 3 restores MP, and other categories skip the restore.
     */
    public final void applyEffect(int index, Listener[] members, int count) {
        int slot = index % this.entries.length;
        int low = this.entries[slot].minAmount & 0xffff;
        int high = this.entries[slot].maxAmount & 0xffff;
        int amount = low;
        if (high > low) {
            amount = low + BattleScreen.randomInt(high - low);
        }
        int scope = this.entries[slot].targetType & 0xff;
        switch (this.entries[slot].category & 0xff) {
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
        // The second effect fires with chance effectChance. Its amount comes from
        // effectMin..effectMax and goes to members[0] only, so members[0] must be non-null
        // whenever this can fire.
        if (BattleScreen.chance(this.entries[slot].effectChance & 0xff)) {
            int low2 = this.entries[slot].effectMin & 0xff;
            int high2 = this.entries[slot].effectMax & 0xff;
            int amount2 = low2;
            if (high2 > low2) {
                amount2 += BattleScreen.randomInt(high2 - low2);
            }
            switch (this.entries[slot].effectType & 0xff) {
                case 28:
                    members[0].maxHp += amount2;
                    // Math.min only caps at 9999 and leaves lower values as they are. The other
                    // stats cap at 999.
                    members[0].maxHp = ((short) Math.min(members[0].maxHp, 9999));
                    // Only the max HP and max MP cases play cue 11.
                    Game.playSound(11, false);
                    break;
                case 29:
                    members[0].maxMp += amount2;
                    members[0].maxMp = ((short) Math.min(members[0].maxMp, 999));
                    Game.playSound(11, false);
                    break;
                case 30:
                    members[0].attack += amount2;
                    members[0].attack = ((short) Math.min(members[0].attack, 999));
                    break;
                case 31:
                    members[0].defense += amount2;
                    members[0].defense = ((short) Math.min(members[0].defense, 999));
                    break;
                case 32:
                    members[0].speed += amount2;
                    members[0].speed = ((short) Math.min(members[0].speed, 999));
                    break;
                case 33:
                    members[0].luck += amount2;
                    members[0].luck = ((short) Math.min(members[0].luck, 999));
                    break;
                case 34:
                    members[0].evasion += amount2;
                    members[0].evasion = ((short) Math.min(members[0].evasion, 999));
                    break;
                case 35:
                    members[0].accuracy += amount2;
                    members[0].accuracy = ((short) Math.min(members[0].accuracy, 999));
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
            Game.session.setRepel(flags | 0x4000);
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
            entry.kind = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.equipFlags = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.sellPrice = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            entry.price = (short) BattleScreen.readShort(data, offset);
            offset += 2;
            entry.attack = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.defense = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.speed = (byte) BattleScreen.readByte(data, offset);
            offset++;
            // Read signed. getBonusStat returns it unmasked, and describe treats a negative value as
            // no bonus stat.
            entry.kindCode = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.bonusValue = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.shopLevel = (byte) BattleScreen.readByte(data, offset);
            offset++;
            entry.statG = (byte) BattleScreen.readByte(data, offset);
            offset++;
            byte hasExtra = (byte) BattleScreen.readByte(data, offset);
            offset++;
            if (hasExtra != 0) {
                entry.recipeLevel = (byte) BattleScreen.readByte(data, offset);
                offset++;
                entry.recipeParts = new byte[3];
                for (int c = 0; c < entry.recipeParts.length; c++) {
                    entry.recipeParts[c] = (byte) BattleScreen.readByte(data, offset);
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
        this.values[0] = this.getAtk(slot);
        this.values[2] = this.getDef(slot);
        this.values[3] = this.getSpd(slot);
        int s;
        // A non-negative bonus stat must be 0..5, or the index runs past values. values[1] gets a
        // value only through this bonus.
        if ((s = this.getBonusStat(slot)) >= 0) {
            this.values[s] += this.getBonusValue(slot);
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

    public final int getAtk(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].attack & 0xff;
    }

    public final int getDef(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].defense & 0xff;
    }

    public final int getSpd(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].speed & 0xff;
    }

    /** The stat (0-5) that getBonusValue adds to, or negative for none. */
    public final int getBonusStat(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].kindCode;
    }

    /** The bonus added to the stat getBonusStat names. */
    public final int getBonusValue(int index) {
        int slot = index % this.entries.length;
        return this.entries[slot].bonusValue & 0xff;
    }

    /** Equipment: whether member (0-4) can wear the piece. */
    public final boolean canUseOn(int index, int member) {
        int slot = index % this.entries.length;
        // The byte is sign-extended before masking, so member is expected in 0..7.
        if ((this.entries[slot].equipFlags & 1 << member) != 0) {
            return true;
        }
        return false;
    }

    /** An item not sold in shops (price 0), such as a quest item. */
    final boolean isRestricted(int index) {
        return getPrice(index) == 0;
    }
}
