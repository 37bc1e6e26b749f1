/**
 * Runs an event's script. EventScene reads the event's header (map group, flags, row, music; flag
 * bit 0 adds a start position as two shorts) and hands the whole event to load. The commands after
 * the header run in order, several in one tick; a dialogue command waits until the dialogue box
 * has been paged through. Skipping (the right soft key, EventScene) runs the rest at once and shows
 * no text. The messages the script sends are the queue's name: some go to EventScene at once, the
 * others wait until the event is over and the field is roaming again.
 *
 * Script layout, little-endian, one opcode byte per command:
 * <pre>
 *   0 end
 *   1 text        s16 page, u8 icon, u8 slot: shows a page of the level's dialogue table in the
 *                 lower (0) or upper (1) box; the icon is the speaker's portrait (40 and up: none)
 *   2 set flag    s16 owner (a quest id), u8 flag
 *   3 clear flag  s16 owner, u8 flag
 *   4 send        u8 type, s32 value: a message to EventScene during the event: 2 end it now,
 *                 7 jump to event value &amp; 0xffff when the script ends (after a battle: that one on
 *                 a win, value &gt;&gt; 16 on a loss), 8 battle value when the script ends, 10 jump
 *                 to event value &amp; 0xffff if the quest's group is (byte) (value &gt;&gt; 16)
 *   5 send after  u8 type, s32 value: a message once the field roams again: 9 warp, 11 shop
 *                 (value 0 equipment, 1 items), 5 quest board
 *   6 opening     marks the event as the opening that the title's "skip" cuts short (startPending)
 *   7 ability     u8 n: the player gains field ability n (3 pushes blocks)
 *   8 quest done  s16 quest: the quest is cleared (a main quest is followed by the next one)
 * </pre>
 */
final class MessageQueue extends BaseScene {

    /** Set by the opening command; EventScene clears it once the opening is skipped. */
    boolean startPending;
    private byte[] script;
    private int pos;
    private boolean running;
    private boolean skipped;
    /** A text command waits for the dialogue box. */
    private boolean waiting;
    /** The message sent once the field roams again, type -1 for none. */
    private int afterType = -1;
    private int afterValue;

    void load(byte[] event) {
        script = event;
        // The header is 4 bytes. Flag bit 0 of byte 1 adds two shorts of start position, so the
        // commands then begin at offset 8.
        pos = (event[1] & 1) != 0 ? 8 : 4;
        running = true;
        skipped = false;
        waiting = false;
    }

    boolean isRunning() {
        return running;
    }

    /** Runs the rest of the script at once: flags and messages take effect, no text shows. */
    void skip() {
        // Setting this before the loop makes text commands show nothing and leave waiting false,
        // so the loop runs to the end.
        skipped = true;
        Game.hud.clearOverlay();
        while (running) {
            step();
        }
        Game.hud.clearOverlay();
    }

    boolean wasSkipped() {
        return skipped;
    }

    void close() {
        running = false;
        // This clears skipped as well, so a later event does not start out reporting a skip.
        skipped = false;
        script = null;
        Game.hud.clearOverlay();
    }

    void update() {
        // The after-message goes out only while the state is 1. It is cleared before the call, so
        // it is sent only once.
        if (afterType >= 0 && EventScene.getState() == 1) {
            int type = afterType;
            afterType = -1;
            scene.handleEvent(type, afterValue);
        }
        // The script stays paused on a text command until the dialogue box stops being busy.
        if (waiting && Game.hud.isBusy()) {
            return;
        }
        waiting = false;
        // Commands keep running in this one tick until a text command waits or the script ends.
        while (running && !waiting) {
            step();
        }
    }

    private void step() {
        // Reading past the last byte ends the script, just as opcode 0 does.
        if (pos >= script.length) {
            running = false;
            return;
        }
        // The opcode byte is signed, so values above 127 come out negative and end the script in
        // the default case.
        int op = script[pos++];
        switch (op) {
            case 1: {
                int page = BattleScreen.readShort(script, pos);
                int icon = script[pos + 2] & 0xff;
                // The slot is read signed, unlike the icon.
                int slot = script[pos + 3];
                pos += 4;
                if (!skipped) {
                    Monster.loadDialogue(0);
                    Game.hud.showText(page, icon, slot, false);
                    waiting = true;
                }
                break;
            }
            case 2:
            case 3: {
                int owner = BattleScreen.readShort(script, pos);
                int flag = script[pos + 2] & 0xff;
                pos += 3;
                if (op == 2) {
                    Game.session.setFlag(owner, flag);
                } else {
                    Game.session.clearFlag(owner, flag);
                }
                break;
            }
            case 4:
            case 5: {
                int type = script[pos];
                int value = BattleScreen.readInt(script, pos + 1);
                pos += 5;
                if (op == 5) {
                    // Only the last send-after command is kept; an earlier one not yet sent is
                    // overwritten.
                    afterType = type;
                    afterValue = value;
                } else {
                    scene.handleEvent(type, value);
                    // Message 2 ends the event at once.
                    running = type != 2;
                }
                break;
            }
            case 6:
                startPending = true;
                break;
            case 7:
                // The ability number is read as a signed byte.
                Game.session.addAbility(script[pos++]);
                break;
            case 8:
                Game.session.completeQuest(BattleScreen.readShort(script, pos));
                pos += 2;
                break;
            default:
                // Opcode 0 lands here along with every unknown opcode.
                running = false;
                break;
        }
    }
}
