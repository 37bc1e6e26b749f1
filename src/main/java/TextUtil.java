/**
 * Holds a set of text pages and draws them in several ways: two animated dialog slots with icon
 * and speaker name, a one-line message box, framed or timed speaker text, a portrait overlay, and
 * one-off aligned, scrolling, bouncing or shortened strings. A loader fills pageCount, pageIndex
 * and textChars. The show methods then pick a mode or slot and load a TextPager with one page's
 * characters. update is called each frame to step the slot state machines and turn pages when key
 * bits 0x4020 are down, and render paints whatever is active. Screen areas that change are passed
 * to Limits.instance.invalidateScreenRect so they are redrawn.
 */
public final class TextUtil {
    private ImageBank iconSheet;
    private ImageBank fontSheet;
    /**
     * One sprite per dialog slot. It plays the open and close animations: 0 and 1 for slot 0, 2
     * and 3 for slot 1. Its bounds are the area invalidated while that slot animates.
     */
    private Sprite[] animators = new Sprite[2];
    private Sprite cursor;
    /**
     * Per-slot state. 0 is idle, 1 is opening, 3 is open and waiting for a key, 2 is closing.
     * showText moves 0 to 1, update moves 1 to 3 and 2 to 0, hideSlot moves 3 to 2, and
     * clearOverlay drops any state to 0.
     */
    private int[] slotStates = new int[2];
    /**
     * After loadPages both entries hold the same TextPager, so the two slots share its text and
     * colour state.
     */
    private TextPager[] textPages = new TextPager[2];
    private int[] slotIcons = new int[2];
    /**
     * Start of the page each slot is showing, inside the text loaded into its TextPager. showText,
     * showSpeaker and showPortrait reset it to 0.
     */
    private int[] pageOffsets = new int[2];
    /**
     * Result of the last page turn. A negative value means there was no further page. isBusy and
     * isWaiting read it.
     */
    private int[] pageAdvance = new int[2];
    /**
     * Cleared once a slot passes its last page. This hides the blinking cursor while the box stays
     * open.
     */
    private boolean[] slotVisible = new boolean[2];
    /**
     * When set, passing the last page closes the slot by itself through hideSlot.
     */
    private boolean[] slotAutoAdvance = new boolean[2];
    /**
     * A showText call that arrives while its slot is closing is stored in these arrays. update
     * replays it as soon as the close animation ends.
     */
    private boolean[] slotPending = new boolean[2];
    private int[] pendingIndex = new int[2];
    private int[] pendingIcon = new int[2];
    private int[] pendingSlot = new int[2];
    private boolean[] pendingAutoAdvance = new boolean[2];
    /**
     * Bounds of the current message or overlay frame, handed to invalidateScreenRect when it
     * closes.
     */
    private int[] savedClip = new int[4];
    /**
     * Counts update calls while a non-zero mode is active. Mode 4 turns a page on every 60th
     * count.
     */
    private int tickCounter;
    private int mode; // 0=dialog slots, 1=message box, 2/3=framed text, 4=timed text
    /**
     * Portrait overlay drawn by render on top of the current mode. 0 means none, 2 and 3 are
     * framed (frames 84 and 68), and 4 is plain text at (90, 90). It is set only by showPortrait
     * and removed by clearPortrait.
     */
    private int overlayMode;
    /**
     * Text of the mode 1 message box. It is built by showMessage, showDefaultMessage or
     * showStatus, and scrollLength is the number of characters in use.
     */
    private char[] scrollBuffer = new char[512];
    private int scrollLength;
    /**
     * Start and length of the page chosen by showText, showSpeaker or showPortrait.
     */
    private int[] tempRange = new int[2];
    /**
     * Shared TextPager used by the standalone draw helpers below. It is separate from textPages,
     * and setFontImage sets its font.
     */
    public TextPager textRenderer = new TextPager();
    private int pageCount;
    /**
     * All pages' characters joined together. Each page is a start and length inside this array,
     * read from pageIndex.
     */
    private char[] textChars;
    /**
     * pageCount + 1 16-bit entries. Entry 0 is the page count, and entry p + 1 is the end offset
     * of page p. Page p starts at entry p, or at 0 when p is 0.
     */
    private byte[] pageIndex;
    /**
     * Range buffer for the draw and measure helpers, kept apart from tempRange so drawing a page
     * does not disturb the range the show methods use.
     */
    private int[] rangeScratch = new int[2];
    /**
     * Ticker position for drawTextScrolling. It is one value for the whole instance, so every text
     * drawn with that method shares it.
     */
    private int scrollOffset = 0;
    private int scrollStep = 1;
    /**
     * Next marqueeOffsets slot handed out by drawTextMarquee; static, so shared across instances.
     */
    public static int marqueeCursor = 0;

    TextUtil() {
    }

    /**
     * Creates one TextPager with the given font and puts it in both slots.
     */
    public final void loadPages(ImageBank image) {
        TextPager page = new TextPager();
        page.setFont(image);
        this.textPages[1] = page;
        this.textPages[0] = page;
    }

    /**
     * Does its setup only while textPages[0] is still null, which means before loadPages has run.
     * It takes the icon and font sheets from Game.session and builds both slot sprites and the
     * cursor.
     */
    public final void initLayout() {
        if (this.textPages[0] == null) {
            iconSheet = Game.session.getSpriteBank();
            fontSheet = Game.session.getSheet();
            for (int i = 0; i < 2; ++i) {
                this.animators[i] = new Sprite(this.fontSheet, 0, 0);
            }
            (cursor = new Sprite(this.fontSheet, 0, 0)).setAnim(13);
        }
    }

    /**
     * Reads a block at offset. It starts with a 16-bit size, then the page index, then two skipped
     * bytes, then size - indexBytes - 2 bytes of text decoded by decodeUtf8. For example, size 100
     * with pageCount 3 gives an 8-byte index and 90 text bytes.
     */
    public final void loadEncodedPages(byte[] data, int offset) {
        int size = 0;
        if (data != null && data.length >= offset + 2) {
            size = BattleScreen.readShort(data, offset);
            offset += 2;
        }
        // A null array, one too short to hold the size, or a size of 0 leaves an empty set of
        // pages: count 0, a zeroed 4-byte index and no text.
        if (size > 0) {
            this.pageCount = (BattleScreen.readShort(data, offset) & 0xFFFF);
            // Shift binds after addition, so this is (pageCount + 1) * 2 bytes, the count entry
            // included. pageCount 3 gives 8.
            final int pageBytes = this.pageCount + 1 << 1;
            System.arraycopy(data, offset, this.pageIndex = new byte[pageBytes], 0, pageBytes);
            offset += pageBytes;
            offset += 2;
            byte[] textBytes = new byte[size - pageBytes - 2];
            System.arraycopy(data, offset, textBytes, 0, textBytes.length);
            try {
                this.textChars = decodeUtf8(textBytes, 0, textBytes.length).toCharArray();
                return;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        this.pageCount = 0;
        this.pageIndex = new byte[4];
        this.textChars = null;
    }

    /**
     * The count is read from the raw data before BattleScreen.unmaskHeader runs on the copied
     * index. The text after the index is decoded with the platform's UTF-8 charset, not
     * decodeUtf8. An exception is printed and leaves the fields partly updated.
     */
    public final void loadPageData(byte[] data) {
        try {
            this.pageCount = (BattleScreen.readShort(data, 0) & 0xFFFF);
            final int indexBytes = this.pageCount + 1 << 1;
            System.arraycopy(data, 0, this.pageIndex = new byte[indexBytes], 0, indexBytes);
            final byte[] pageIndex = this.pageIndex;
            final int start = 0;
            BattleScreen.unmaskHeader(pageIndex, start, (short) start);
            final byte[] textBytes = new byte[data.length - indexBytes];
            System.arraycopy(data, start + indexBytes, textBytes, start, textBytes.length);
            this.textChars = new String(textBytes, "utf-8").toCharArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // A page starting with a tab followed by two digits carries its slot icon number.
    private int parseTagValue(final int page, final int[] range) {
        // Fills range with the page's start and length in the same way as lookupPageRange, but an
        // out-of-range page is not clamped here. Callers clamp it first.
        int start = 0;
        if (page > 0) {
            start = (BattleScreen.readShort(this.pageIndex, page << 1) & 0xFFFF);
        }
        final int end = BattleScreen.readShort(this.pageIndex, page + 1 << 1) & 0xFFFF;
        range[0] = start;
        range[1] = end - start;
        // The tag's three characters stay inside range, so they remain part of the text handed to
        // the TextPager. The digits are not checked: "\t07" gives (48 - 48) * 10 + (55 - 48) = 7.
        if (this.textChars != null && this.textChars[start] == '\t') {
            return (this.textChars[start + 1] - 48) * 10 + (this.textChars[start + 2] - 48);
        }
        return -1;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    /**
     * Must run once per frame. In mode 0 it steps both slots. In any other mode it handles key
     * presses and timing for the single box.
     */
    public final void update() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                // Opening. The finished check comes before advanceFrame, so the slot becomes open
                // on the frame after the animation reports done. The bounds are invalidated before
                // and after the frame step so that both the old and the new sprite area are
                // redrawn.
                if (this.slotStates[i] == 1) {
                    if (this.animators[i].isAnimDone()) {
                        this.slotStates[i] = 3;
                    }
                    Limits.instance.invalidateScreenRect(this.animators[i].bounds);
                    this.animators[i].advanceFrame();
                    Limits.instance.invalidateScreenRect(this.animators[i].bounds);
                }
                else if (this.slotStates[i] == 2) {
                    if (this.animators[i].isAnimDone()) {
                        // Closing ended. The slot is now idle, so a stored request makes showText
                        // play the open animation again.
                        this.slotStates[i] = 0;
                        if (this.slotPending[i]) {
                            this.showText(this.pendingIndex[i], this.pendingIcon[i], this.pendingSlot[i], this.pendingAutoAdvance[i]);
                            this.slotPending[i] = false;
                        }
                    }
                    Limits.instance.invalidateScreenRect(this.animators[i].bounds);
                    this.animators[i].advanceFrame();
                    Limits.instance.invalidateScreenRect(this.animators[i].bounds);
                }
                // Open. The cursor has a fixed spot per slot: (170, 168) for slot 0 and (196, 64)
                // for slot 1.
                if (this.slotStates[i] == 3) {
                    if (i == 0) {
                        this.cursor.setPos(170, 168);
                    }
                    else {
                        this.cursor.setPos(196, 64);
                    }
                    if ((Game.keys & 0x4020) != 0x0) {
                        // Any of key bits 0x4020 asks for the next page. A negative result means
                        // the last page was shown. The slot then stays open without a cursor,
                        // unless autoAdvance starts its close.
                        if ((this.pageAdvance[i] = this.textPages[i].nextPage(this.pageOffsets[i])) < 0) {
                            this.slotVisible[i] = false;
                            if (this.slotAutoAdvance[i]) {
                                this.hideSlot(i);
                            }
                        }
                        else {
                            this.pageOffsets[i] = this.pageAdvance[i];
                            final TextPager textPager = this.textPages[i];
                            // On a page turn, the TextPager's colorCode is copied into colorIndex
                            // for the new page.
                            textPager.colorIndex = textPager.colorCode;
                        }
                    }
                    else if (this.slotVisible[i]) {
                        this.cursor.advanceFrame();
                    }
                }
            }
        }
        else {
            if ((Game.keys & 0x4020) != 0x0) {
                // Mode 1 closes on the first key press. Modes 2 and 3 turn a page per press and
                // close after the last one. Mode 4 ignores keys.
                if (this.mode == 1) {
                    this.mode = 0;
                    Limits.instance.invalidateScreenRect(this.savedClip);
                }
                else if (this.mode != 4) {
                    if ((this.pageAdvance[0] = this.textPages[0].nextPageMeasured(this.textChars, this.pageOffsets[0])) < 0) {
                        this.mode = 0;
                        Limits.instance.invalidateScreenRect(this.savedClip);
                    }
                    else {
                        this.pageOffsets[0] = this.pageAdvance[0];
                    }
                }
            }
            ++this.tickCounter;
            // Mode 4 advances by time only. showSpeaker resets tickCounter, so the first turn
            // comes on the 60th update. savedClip is invalidated on every turn because this mode
            // has no frame of its own to repaint.
            if (this.mode == 4 && this.tickCounter % 60 == 0) {
                if ((this.pageAdvance[0] = this.textPages[0].nextPageMeasured(this.textChars, this.pageOffsets[0])) < 0) {
                    this.mode = 0;
                    Limits.instance.invalidateScreenRect(this.savedClip);
                }
                else {
                    this.pageOffsets[0] = this.pageAdvance[0];
                    Limits.instance.invalidateScreenRect(this.savedClip);
                }
            }
            this.cursor.advanceFrame();
        }
    }

    public final void render() {
        // Each draw starts from the full 176 x 220 clip. The overlay is drawn first, then the
        // content of the mode.
        Game.graphics.setClip(0, 0, 176, 220);
        if (this.overlayMode != 0) {
            if (this.overlayMode == 2) {
                this.fontSheet.paintFrame(84, 0, 0, 0);
                // Text is centred at x 90 and on the vertical middle of frame 84's rectangle. The
                // overlay sits one pixel above the same text in mode 2.
                this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 90, this.fontSheet.getTileOffsetY(84, 0) + this.fontSheet.getRectHeight(84) / 2 - 1, 3);
            }
            else if (this.overlayMode == 3) {
                this.fontSheet.paintFrame(68, 0, 0, 0);
                this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 90, this.fontSheet.getTileOffsetY(68, 0) + this.fontSheet.getRectHeight(68) / 2, 3);
            }
            else {
                this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 90, 90, 3);
            }
        }
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.slotStates[i] != 0) {
                    int textHeight = 0;
                    if (i == 0) {
                        // Only slot 0 measures its wrapped text height, which paintSlot uses to
                        // size the box. Slot 1 passes 0 because its box follows its sprite's
                        // bounds.
                        textHeight = this.textPages[i].measureWrappedHeight(this.textChars, this.pageOffsets[i], 25, 149);
                        ImageBank.rangeStart = -1;
                        ImageBank.rangeEnd = -1;
                    }
                    this.paintSlot(i, textHeight);
                    // The cursor shows only on an open slot that still has pages. Both slots share
                    // one cursor sprite.
                    if (this.slotStates[i] == 3 && this.slotVisible[i]) {
                        this.cursor.draw(Game.graphics);
                    }
                }
            }
        }
        else if (this.mode == 1) {
            // The message box is frame 1 at (0, 134). scrollBuffer is drawn directly from that
            // frame's offset point 3 with colour index 0.
            this.fontSheet.paintFrame(1, 0, 134, 0);
            this.textPages[0].setColorIndex(0);
            TextPager.drawStringAt(this.scrollBuffer, 0, this.scrollLength, 0 + this.fontSheet.getOffsetDeltaX(1, 0, 3), 134 + this.fontSheet.getOffsetDeltaY(1, 0, 3), 3, 158);
            this.cursor.draw(Game.graphics);
        }
        else if (this.mode == 2) {
            this.fontSheet.paintFrame(84, 0, 0, 0);
            this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 90, this.fontSheet.getTileOffsetY(84, 0) + this.fontSheet.getRectHeight(84) / 2, 3);
            this.cursor.setPos(this.fontSheet.getTileOffsetX(84, 1), this.fontSheet.getTileOffsetY(84, 1));
            this.cursor.draw(Game.graphics);
        }
        else if (this.mode == 3) {
            this.fontSheet.paintFrame(68, 0, 0, 0);
            this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 84, this.fontSheet.getTileOffsetY(68, 0) + this.fontSheet.getRectHeight(68) / 2, 3);
            this.cursor.setPos(this.fontSheet.getTileOffsetX(68, 14), this.fontSheet.getTileOffsetY(68, 14));
            this.cursor.draw(Game.graphics);
        }
        else if (this.mode != 5 && this.mode == 4) {
            this.textPages[0].drawAligned(Game.graphics, this.textChars, this.pageOffsets[0], 90, 96, 3);
        }
        // While EventScene is in state 3, each render also calls Game.refresh.
        if (EventScene.instance != null && EventScene.getState() == 3) {
            Game.refresh();
        }
    }

    /**
     * A slot icon below 20 is drawn as that frame, 20 to 39 all use frame 11, and 40 or above
     * draws no icon. Below 40 the same number also selects the name page in Game.font.
     */
    private void paintSlot(final int slot, final int textHeight) {
        int icon = -1;
        if (this.slotIcons[slot] < 20) {
            icon = this.slotIcons[slot];
        }
        else if (this.slotIcons[slot] < 40) {
            icon = 11;
        }
        if (slot == 1) {
            // Slot 1's box is the sprite itself. The icon sits 140 pixels right of its left edge,
            // and the text starts 12 pixels in and 8 down.
            final int[] rect = this.animators[slot].getBounds();
            this.animators[slot].draw(Game.graphics);
            final int iconX = rect[0] + 176 - 36;
            final int iconY = rect[1] + 7;
            if (icon >= 0) {
                this.iconSheet.paintFrame(icon, iconX, iconY, 0);
            }
            final int textX = rect[0] + 12;
            final int textY = rect[1] + 8;
            this.textPages[slot].drawPageWrapped(Game.graphics, this.textChars, this.pageOffsets[slot], textX, textY, 176 - this.fontSheet.getTileOffsetX(0, 1) - 5);
        }
        else {
            final int lineHeight = this.fontSheet.getRectHeight(144);
            int rows;
            // Rows are ceil((textHeight + 10) / lineHeight), at least 4. With lineHeight 12, a
            // height of 50 gives 71 / 12 = 5 rows (60 pixels), and a height of 20 gives 3, raised
            // to 4.
            if ((rows = (textHeight + lineHeight - 1 + 10) / lineHeight) < 4) {
                rows = 4;
            }
            final int boxHeight = rows * lineHeight;
            int[] rect = new int[4];
            if (slot == 0) {
                rect[0] = 0;
                // Adding 30 below gives a top of 174 - boxHeight, so the box always ends at y 174
                // and grows upward. A 60-pixel box runs from 114 to 174.
                rect[1] = 174 - boxHeight - 30;
                rect[2] = 176;
                rect[3] = rect[1] + 174;
            }
            else {
                rect = this.animators[slot].getBounds();
            }
            BattleScreen.normalizeRect(rect);
            // These bounds are what update and clearOverlay pass to invalidateScreenRect for this
            // slot.
            this.animators[slot].bounds = rect;
            int rowY = rect[1] + 30;
            final int top = rect[1] + 30;
            // The body is frame 144 repeated once per row. Frame 147 caps the top, frame 146 caps
            // the bottom at the final rowY, and frame 145 is placed at x 1 halfway down.
            for (int row = 0; row < rows; ++row) {
                this.fontSheet.paintFrame(144, 0, rowY, 0);
                rowY += lineHeight;
            }
            this.fontSheet.paintFrame(145, 1, top + boxHeight / 2, 0);
            this.fontSheet.paintFrame(147, 0, top, 0);
            this.fontSheet.paintFrame(146, 0, rowY, 0);
            int textY = rect[1] + 30;
            if (icon >= 0) {
                final int iconHeight = this.iconSheet.getRectHeight(icon);
                // The icon is drawn at x 12 and centred vertically on the box.
                this.iconSheet.paintFrame(icon, 12, top + boxHeight / 2 - iconHeight / 2, 0);
            }
            if (this.slotIcons[slot] < 40) {
                // The name tab, frame 148, is placed just past the name: name width + 9. The name
                // is drawn above the box, at (4, top - 18).
                final int nameWidth = Game.font.measurePageWidth(0 + this.slotIcons[slot]);
                this.fontSheet.paintFrame(148, nameWidth + 4 + 5, top - 15, 0);
                Game.font.drawPageAligned(0 + this.slotIcons[slot], 4, top - 18, 0, 4);
            }
            // With rect[0] 0, the text starts at x 37 and wraps at 176 - 37 - 5 = 134 pixels.
            final int textX = rect[0] + 25 + 12;
            textY += 5;
            this.textPages[slot].drawPageWrapped(Game.graphics, this.textChars, this.pageOffsets[slot], textX, textY, 176 - textX - 5);
        }
    }

    public final void showText(final int index, final int icon, final int slot, final boolean autoAdvance) {
        // Any portrait overlay is removed first. An out-of-range index falls back to page 0.
        this.clearPortrait();
        int page = index;
        if (index >= this.pageCount) {
            page = 0;
        }
        // The slot is closing, so the request, with its clamped page, is stored and replayed by
        // update once closing ends. A later call before then replaces it.
        if (this.slotStates[slot] == 2) {
            this.slotPending[slot] = true;
            this.pendingIndex[slot] = page;
            this.pendingIcon[slot] = icon;
            this.pendingSlot[slot] = slot;
            this.pendingAutoAdvance[slot] = autoAdvance;
            return;
        }
        int tagValue;
        // A tab tag at the start of the page overrides the icon argument.
        int slotIcon = ((tagValue = this.parseTagValue(page, this.tempRange)) >= 0) ? tagValue : icon;
        if (slot == 0) {
            // The open animation starts only from idle. A slot that is opening or open keeps its
            // state and just gets the new text, with paging reset to the first page.
            if (this.slotStates[slot] == 0) {
                this.animators[slot].setAnim(0);
                this.slotStates[slot] = 1;
            }
            this.textPages[0].setTextFrom(this.textChars, this.tempRange[0], this.tempRange[1], 560);
            this.pageOffsets[0] = (this.pageAdvance[0] = 0);
            this.slotAutoAdvance[0] = autoAdvance;
            this.slotIcons[0] = slotIcon;
            this.slotVisible[0] = true;
        }
        else {
            if (this.slotStates[slot] == 0) {
                this.animators[slot].setAnim(2);
                this.slotStates[slot] = 1;
            }
            this.textPages[1].setTextFrom(this.textChars, this.tempRange[0], this.tempRange[1], 560);
            this.pageOffsets[1] = (this.pageAdvance[1] = 0);
            this.slotAutoAdvance[1] = autoAdvance;
            this.slotIcons[1] = slotIcon;
            this.slotVisible[1] = true;
        }
    }

    public final void hideSlot(final int slot) {
        // Only an open slot starts closing. Idle, opening or already closing slots are left as
        // they are.
        if (this.slotStates[slot] == 3) {
            if (slot == 0) {
                this.animators[slot].setAnim(1);
            }
            else {
                this.animators[slot].setAnim(3);
            }
            this.slotStates[slot] = 2;
        }
    }

    public final void hideAll() {
        this.hideSlot(0);
        this.hideSlot(1);
    }

    public final void clearOverlay() {
        // A non-zero mode is closed by invalidating its area and returning to mode 0, with slots
        // left as they were. Otherwise both slots drop straight to idle. The close animation is
        // set but not played, and the last sprite bounds are invalidated.
        if (this.mode != 0) {
            Limits.instance.invalidateScreenRect(this.savedClip);
            this.mode = 0;
        }
        else {
            if (this.slotStates[0] != 0) {
                Limits.instance.invalidateScreenRect(this.animators[0].bounds);
                this.animators[0].setAnimAndFrame(1);
                this.slotStates[0] = 0;
            }
            if (this.slotStates[1] != 0) {
                Limits.instance.invalidateScreenRect(this.animators[1].bounds);
                this.animators[1].setAnimAndFrame(3);
                this.slotStates[1] = 0;
            }
        }
    }

    public final void showSpeaker(int page, final int style) {
        this.clearPortrait();
        // Clears the portrait and any other mode first. Style 0 uses frame 84 (mode 2), style 1
        // uses frame 68 (mode 3), and any other style uses timed mode 4 over the full screen.
        this.clearOverlay();
        if (page >= this.pageCount) {
            page = 0;
        }
        int imageOffsetIndex = -1;
        if (style == 0) {
            this.mode = 2;
            imageOffsetIndex = 84;
        }
        else if (style == 1) {
            this.mode = 3;
            imageOffsetIndex = 68;
        }
        else {
            this.mode = 4;
            this.tickCounter = 0;
        }
        // Only the page range is needed here. A tab tag's value is discarded, and its characters
        // stay in the text.
        this.parseTagValue(page, this.tempRange);
        this.textPages[0].setTextAndLayout(this.textChars, this.tempRange[0], this.tempRange[1]);
        this.pageOffsets[0] = (this.pageAdvance[0] = 0);
        if (imageOffsetIndex >= 0) {
            // savedClip takes the frame's rectangle, or the whole screen for mode 4. It is the
            // area invalidated when the mode closes.
            this.fontSheet.measureFrame(this.savedClip, imageOffsetIndex, 0, 0, 0);
        }
        else {
            System.arraycopy(Limits.SCREEN_RECT, 0, this.savedClip, 0, 4);
        }
    }

    /**
     * Like showSpeaker, but it sets overlayMode and leaves the current mode and slots running.
     * Nothing in update pages an overlay, so it stays until clearPortrait, showText or
     * showSpeaker. It writes the same textPages[0], pageOffsets[0] and savedClip that the other
     * views use.
     */
    public final void showPortrait(int page, final int style) {
        this.clearPortrait();
        if (page >= this.pageCount) {
            page = 0;
        }
        int imageOffsetIndex = -1;
        if (style == 0) {
            this.overlayMode = 2;
            imageOffsetIndex = 84;
        }
        else if (style == 1) {
            this.overlayMode = 3;
            imageOffsetIndex = 68;
        }
        else {
            this.overlayMode = 4;
        }
        this.parseTagValue(page, this.tempRange);
        this.textPages[0].setTextAndLayout(this.textChars, this.tempRange[0], this.tempRange[1]);
        this.pageOffsets[0] = (this.pageAdvance[0] = 0);
        if (imageOffsetIndex >= 0) {
            this.fontSheet.measureFrame(this.savedClip, imageOffsetIndex, 0, 0, 0);
        }
        else {
            System.arraycopy(Limits.SCREEN_RECT, 0, this.savedClip, 0, 4);
        }
    }

    public final void clearPortrait() {
        if (this.overlayMode != 0) {
            Limits.instance.invalidateScreenRect(this.savedClip);
            this.overlayMode = 0;
        }
    }

    /**
     * Any non-zero mode counts as busy. In mode 0 a slot is busy while a request waits, while it
     * opens or closes, or while it is open with pages left or with autoAdvance still to close it.
     * An open slot on its last page without autoAdvance is not busy.
     */
    public final boolean isBusy() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.slotPending[i]) {
                    return true;
                }
                if (this.slotStates[i] == 1 || this.slotStates[i] == 2) {
                    return true;
                }
                if (this.slotStates[i] == 3) {
                    if (this.pageAdvance[i] >= 0) {
                        return true;
                    }
                    if (this.slotAutoAdvance[i]) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True while any mode is up, any request waits, or any slot is not idle.
     */
    public final boolean hasActiveSlots() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.slotPending[i]) {
                    return true;
                }
                if (this.slotStates[i] != 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Like isBusy, but a closing slot or one waiting only for autoAdvance does not count.
     */
    public final boolean isWaiting() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.slotPending[i]) {
                    return true;
                }
                if (this.slotStates[i] == 1) {
                    return true;
                }
                if (this.slotStates[i] == 3 && this.pageAdvance[i] >= 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final void showMessage(final int messageId, final boolean primary) {
        this.clearOverlay();
        int textId;
        // Font pages 160 and 161 frame the item name when primary is set. Otherwise pages 162 and
        // 163 are used.
        if (primary) {
            textId = 160;
        }
        else {
            textId = 162;
        }
        this.mode = 1;
        final char[] text = Game.items.getName(messageId);
        int scrollLength = 0;
        scrollLength += Game.font.copyPageChars(textId, this.scrollBuffer, scrollLength);
        System.arraycopy(text, 0, this.scrollBuffer, scrollLength, text.length);
        scrollLength += text.length;
        // The buffer holds prefix page, item name, then suffix page. For example, 5 + 6 + 3
        // characters give a scrollLength of 14.
        this.scrollLength = scrollLength + Game.font.copyPageChars(textId + 1, this.scrollBuffer, scrollLength);
        this.textPages[0].setText(this.scrollBuffer, 0, this.scrollLength);
        // savedClip takes frame 0's rectangle, the area invalidated when the box closes. The
        // cursor is placed at (160, 164).
        this.fontSheet.measureFrame(this.savedClip, 0, 0, 0, 0);
        this.cursor.setPos(160, 164);
    }

    public final void showDefaultMessage() {
        this.clearOverlay();
        this.mode = 1;
        int scrollLength = 0;
        // Same box as showMessage, holding only font page 164.
        this.scrollLength = scrollLength + Game.font.copyPageChars(164, this.scrollBuffer, scrollLength);
        this.textPages[0].setText(this.scrollBuffer, 0, this.scrollLength);
        this.fontSheet.measureFrame(this.savedClip, 0, 0, 0, 0);
        this.cursor.setPos(160, 164);
    }

    /**
     * With bit 0x4000, Game.items name 160 (bit 0x8000 set) or 159 is used; without it,
     * Game.skills name 73 or 72. A space and page 179 follow.
     */
    public final void showStatus(final int flags) {
        this.clearOverlay();
        this.mode = 1;
        // The buffer is rebuilt from empty on each call.
        this.scrollLength = 0;
        char[] text;
        if ((flags & 0x4000) != 0x0) {
            if ((flags & 0x8000) != 0x0) {
                text = Game.items.getName(160);
            }
            else {
                text = Game.items.getName(159);
            }
        }
        else if ((flags & 0x8000) != 0x0) {
            text = Game.skills.getName(73);
        }
        else {
            text = Game.skills.getName(72);
        }
        System.arraycopy(text, 0, this.scrollBuffer, 0, text.length);
        this.scrollLength += text.length;
        System.arraycopy(" ".toCharArray(), 0, this.scrollBuffer, this.scrollLength, 1);
        ++this.scrollLength;
        this.scrollLength += Game.font.copyPageChars(179, this.scrollBuffer, this.scrollLength);
        this.textPages[0].setText(this.scrollBuffer, 0, this.scrollLength);
        this.fontSheet.measureFrame(this.savedClip, 0, 0, 0, 0);
        this.cursor.setPos(160, 164);
    }

    public final void setFontImage(final ImageBank font) {
        this.textRenderer.setFont(font);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 starting at index 0 of bytes. The output array is
     * sized to the byte count, which is enough because each char uses at least one byte. For
     * example, C3 A9 gives (3 << 6) | 41 = 0xE9.
     */
    private static String decodeUtf8(final byte[] bytes, final int offset, final int length) {
        final char[] chars = new char[length];
        int count = 0;
        int i = 0;
        for (int end = length; i < end; ++i) {
            if ((bytes[i] & 0x80) == 0x0) {
                chars[count++] = (char)bytes[i];
            }
            else if ((bytes[i] & 0xE0) == 0xE0 && i + 2 < end && (bytes[i + 1] & 0xC0) == 0x80 && (bytes[i + 2] & 0xC0) == 0x80) {
                chars[count++] = (char)(((bytes[i] & 0xF) << 12) | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F));
                i += 2;
            }
            else {
                // A byte that starts no sequence this method accepts, or a sequence cut short,
                // makes the whole result an empty string rather than a partial one.
                if ((bytes[i] & 0xC0) != 0xC0 || i + 1 >= end || (bytes[i + 1] & 0xC0) != 0x80) {
                    return "";
                }
                chars[count++] = (char)(((bytes[i] & 0x1F) << 6) | (bytes[i + 1] & 0x3F));
                ++i;
            }
        }
        return new String(chars, 0, count);
    }

    /**
     * Same layout and unmasking as loadPageData, but the text goes through decodeUtf8. A bad
     * sequence therefore leaves textChars empty, and no exception is thrown for it.
     */
    public final void loadUtf8Data(final byte[] data) {
        try {
            this.pageCount = (BattleScreen.readShort(data, 0) & 0xFFFF);
            final int indexBytes = this.pageCount + 1 << 1;
            System.arraycopy(data, 0, this.pageIndex = new byte[indexBytes], 0, indexBytes);
            final byte[] pageIndex = this.pageIndex;
            final int start = 0;
            BattleScreen.unmaskHeader(pageIndex, start, (short) start);
            final byte[] textBytes = new byte[data.length - indexBytes];
            System.arraycopy(data, start + indexBytes, textBytes, start, textBytes.length);
            this.textChars = decodeUtf8(textBytes, 0, textBytes.length).toCharArray();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Example: index entries [3, 10, 25, 40] give page 0 as 0 with length 10, page 1 as 10 with
     * length 15, and page 2 as 25 with length 15. Page 3 or higher falls back to page 0.
     */
    private void lookupPageRange(final int page, final int[] range) {
        int index = page;
        if (page >= this.pageCount) {
            index = 0;
        }
        int start = 0;
        if (index > 0) {
            start = (BattleScreen.readShort(this.pageIndex, index << 1) & 0xFFFF);
        }
        final int end = BattleScreen.readShort(this.pageIndex, index + 1 << 1) & 0xFFFF;
        range[0] = start;
        range[1] = end - start;
    }

    public final void drawPageAligned(final int page, int x, final int y, final int colorIndex, final int anchor) {
        this.lookupPageRange(page, this.rangeScratch);
        final int width = TextPager.measureWidth(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
        // Anchor bit 0x1 centres on x, and bit 0x8 right-aligns to x. Otherwise x is the left
        // edge. A 40-pixel page centred on x 88 starts at 68.
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.textRenderer.setColorIndex(colorIndex);
        TextPager.drawText(this.textChars, this.rangeScratch[0], this.rangeScratch[1], x, y);
    }

    /**
     * A page wider than 20 pixels bounces inside a 20 x 12 window through
     * Game.marqueeOffsets[slot]. It moves left one pixel per call until the offset passes
     * -(textWidth - 20 + 5), then right until it reaches 5; a 50-pixel page turns at -36. Every
     * call moves it, so call this once per frame per slot.
     */
    public final void drawPageScrolling(final int page, final int x, final int y, final int colorIndex, final int anchor, final int width, final int height, final int slot) {
        this.lookupPageRange(page, this.rangeScratch);
        final int textWidth = TextPager.measureWidth(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
        this.textRenderer.setColorIndex(1);
        if (textWidth > 20) {
            if (Game.marqueeDirs[slot] == 0) {
                --Game.marqueeOffsets[slot];
            }
            if (Game.marqueeDirs[slot] == 1) {
                ++Game.marqueeOffsets[slot];
            }
            if (-Game.marqueeOffsets[slot] > textWidth - 20 + 5 && Game.marqueeDirs[slot] == 0) {
                Game.marqueeDirs[slot] = 1;
            }
            if (Game.marqueeOffsets[slot] == 5 && Game.marqueeDirs[slot] == 1) {
                Game.marqueeDirs[slot] = 0;
            }
            Game.graphics.setClip(x, y, 20, 12);
            TextPager.drawText(this.textChars, this.rangeScratch[0], this.rangeScratch[1], x + Game.marqueeOffsets[slot], y);
            Game.graphics.setClip(0, 0, 176, 220);
        }
        else {
            TextPager.drawText(this.textChars, this.rangeScratch[0], this.rangeScratch[1], x, y);
        }
    }

    /**
     * Anchored like drawPageAligned, but drawn through textRenderer's drawCurrentColorText.
     */
    public final void drawPageCentered(final int page, int x, final int y, final int colorIndex, final int anchor) {
        this.lookupPageRange(page, this.rangeScratch);
        final int width = TextPager.measureWidth(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.textRenderer.setColorIndex(colorIndex);
        this.textRenderer.drawCurrentColorText(this.textChars, this.rangeScratch[0], this.rangeScratch[1], x, y);
    }

    /**
     * Returns the number of characters copied so that callers can chain pages into one buffer, as
     * showMessage does. It returns 0 when no text is loaded or the page does not exist. target
     * must have room from offset.
     */
    public final int copyPageChars(final int page, final char[] target, final int offset) {
        if (this.textChars == null || page >= this.pageCount) {
            return 0;
        }
        this.lookupPageRange(page, this.rangeScratch);
        System.arraycopy(this.textChars, this.rangeScratch[0], target, offset, this.rangeScratch[1]);
        return this.rangeScratch[1];
    }

    /**
     * The text is measured and drawn from index 0 for length characters.
     */
    public final void drawTextAligned(final char[] text, final int offset, final int length, int x, final int y, final int colorIndex, final int anchor) {
        final int width = TextPager.measureWidth(text, 0, length);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.textRenderer.setColorIndex(colorIndex);
        TextPager.drawText(text, 0, length, x, y);
    }

    public final void drawTextScrolling(final char[] text, final int offset, final int length, final int x, final int y, final int colorIndex, final int anchor, final int width, final int height) {
        final int textWidth = TextPager.measureWidth(text, 0, length);
        this.textRenderer.setColorIndex(colorIndex);
        if (textWidth > width) {
            // A one-way ticker. The offset rises by scrollStep per call until it reaches
            // textWidth, then jumps to -width so the text comes back in from the right. With width
            // 50 and textWidth 80, it runs 1 to 80, then -50. The clip is 20 pixels high.
            if (this.scrollOffset < textWidth) {
                this.scrollOffset += this.scrollStep;
            }
            else {
                this.scrollOffset = -width;
            }
            Game.graphics.setClip(x, y, width, 20);
            TextPager.drawText(text, 0, length, x - this.scrollOffset, y);
            Game.graphics.setClip(0, 0, 176, 220);
        }
        else {
            TextPager.drawText(text, 0, length, x, y);
        }
    }

    /**
     * Each call takes the next marqueeOffsets slot from the static marqueeCursor, wrapping to 0 after
     * the last. A text keeps its scroll position only if the same calls run in the same order
     * every frame. The caller's clip is restored afterwards, not the full screen.
     */
    public final void drawTextMarquee(final char[] text, final int offset, final int length, int x, final int y, final int colorIndex, final int anchor, final int width) {
        final int slot = TextUtil.marqueeCursor;
        if (TextUtil.marqueeCursor < Game.marqueeOffsets.length - 1) {
            ++TextUtil.marqueeCursor;
        }
        else {
            TextUtil.marqueeCursor = 0;
        }
        final int textWidth = TextPager.measureWidth(text, 0, length);
        if ((anchor & 0x1) != 0x0) {
            x -= textWidth / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= textWidth;
        }
        this.textRenderer.setColorIndex(colorIndex);
        // Bounces the text. With width 60 and textWidth 100, the offset falls until it passes -(40
        // + 5), so it turns at -46, then climbs back to 5. The clip keeps the caller's vertical
        // bounds and narrows only the horizontal span.
        if (textWidth > width) {
            if (Game.marqueeDirs[slot] == 0) {
                --Game.marqueeOffsets[slot];
            }
            if (Game.marqueeDirs[slot] == 1) {
                ++Game.marqueeOffsets[slot];
            }
            if (-Game.marqueeOffsets[slot] > textWidth - width + 5 && Game.marqueeDirs[slot] == 0) {
                Game.marqueeDirs[slot] = 1;
            }
            if (Game.marqueeOffsets[slot] == 5 && Game.marqueeDirs[slot] == 1) {
                Game.marqueeDirs[slot] = 0;
            }
            final int rawClipX = Game.graphics.getClipX();
            final int rawClipY = Game.graphics.getClipY();
            final int rawClipWidth = Game.graphics.getClipWidth();
            final int rawClipHeight = Game.graphics.getClipHeight();
            Game.graphics.setClip(x, rawClipY, width, rawClipHeight);
            TextPager.drawText(text, 0, length, x + Game.marqueeOffsets[slot], y);
            Game.graphics.setClip(rawClipX, rawClipY, rawClipWidth, rawClipHeight);
        }
        else {
            TextPager.drawText(text, 0, length, x, y);
        }
    }

    /**
     * Same bounce as drawTextMarquee, but all callers share the single Game.marqueeOffset and
     * marqueeDir.
     */
    public final void drawTextMarqueeShared(final char[] text, final int offset, final int length, int x, final int y, final int colorIndex, final int anchor, final int width, final int height) {
        // Unlike the other marquee helpers, this one measures and draws from offset, and the clip
        // height comes from the caller.
        final int textWidth = TextPager.measureWidth(text, offset, length);
        if ((anchor & 0x1) != 0x0) {
            x -= textWidth / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= textWidth;
        }
        this.textRenderer.setColorIndex(colorIndex);
        if (textWidth > width) {
            if (Game.marqueeDir == 0) {
                --Game.marqueeOffset;
            }
            if (Game.marqueeDir == 1) {
                ++Game.marqueeOffset;
            }
            if (-Game.marqueeOffset > textWidth - width + 5 && Game.marqueeDir == 0) {
                Game.marqueeDir = 1;
            }
            if (Game.marqueeOffset == 5 && Game.marqueeDir == 1) {
                Game.marqueeDir = 0;
            }
            Game.graphics.setClip(x, y, width, height);
            TextPager.drawText(text, offset, length, x + Game.marqueeOffset, y);
            Game.graphics.setClip(0, 0, 176, 220);
        }
        else {
            TextPager.drawText(text, offset, length, x, y);
        }
    }

    public final void drawTextMarqueeSlot(final char[] text, final int offset, final int length, final int x, final int y, final int colorIndex, final int anchor, final int width, final int height, final int slot) {
        final int textWidth = TextPager.measureWidth(text, 0, length);
        this.textRenderer.setColorIndex(colorIndex);
        // Same bounce as drawTextMarquee, on the caller's slot, with a 12-pixel-high clip. A
        // 100-pixel text in a width of 60 turns at -46.
        if (textWidth > width) {
            final int overflow = textWidth - width;
            if (Game.marqueeDirs[slot] == 0) {
                --Game.marqueeOffsets[slot];
            }
            if (Game.marqueeDirs[slot] == 1) {
                ++Game.marqueeOffsets[slot];
            }
            if (-Game.marqueeOffsets[slot] > overflow + 5 && Game.marqueeDirs[slot] == 0) {
                Game.marqueeDirs[slot] = 1;
            }
            if (Game.marqueeOffsets[slot] == 5 && Game.marqueeDirs[slot] == 1) {
                Game.marqueeDirs[slot] = 0;
            }
            Game.graphics.setClip(x, y, width, 12);
            TextPager.drawText(text, 0, length, x + Game.marqueeOffsets[slot], y);
            Game.graphics.setClip(0, 0, 176, 220);
        }
        else {
            TextPager.drawText(text, 0, length, x, y);
        }
    }

    public final void drawTextEllipsized(final char[] text, final int offset, final int length, final int x, final int y, final int colorIndex, final int anchor, final int width) {
        final int textWidth = TextPager.measureWidth(text, 0, length);
        this.textRenderer.setColorIndex(colorIndex);
        if (textWidth > width) {
            int cut = 0;
            final char[] shortened = new char[100];
            // Remembers the last space whose preceding text is narrower than width - 2. The
            // characters are copied into a 100-character buffer.
            for (int i = 0; i < length; ++i) {
                shortened[i] = text[i];
                final int prefixWidth = TextPager.measureWidth(text, 0, i);
                if (text[i + 0] == ' ' && prefixWidth < width - 2) {
                    cut = i;
                }
            }
            // A space at index 0 also lands here, because a cut of 0 means no break was found. In
            // that case the first 9 characters are kept and "..." is added after them.
            if (cut == 0) {
                cut = 9;
                shortened[9] = '.';
                shortened[10] = '.';
                shortened[11] = '.';
            }
            else {
                shortened[cut] = '.';
                shortened[cut + 1] = '.';
                shortened[cut + 2] = '.';
            }
            // Draws the kept characters plus the three dots. A break at index 4 draws 7
            // characters.
            cut += 3;
            TextPager.drawText(shortened, 0, cut, x, y);
        }
        else {
            TextPager.drawText(text, 0, length, x, y);
        }
    }

    /**
     * Anchored like drawPageAligned, for any character range, drawn with textRenderer's current
     * colour.
     */
    public final void drawChars(final char[] text, final int offset, final int length, int x, final int y, final int colorIndex, final int anchor) {
        final int width = TextPager.measureWidth(text, offset, length);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.textRenderer.setColorIndex(colorIndex);
        this.textRenderer.drawCurrentColorText(text, offset, length, x, y);
    }

    /**
     * Lays the page out in textRenderer with colour index 0, then draws from layout position 0 at
     * (x, y) within width.
     */
    public final void drawPageChoice(final int page, final int x, final int y, final int colorIndex, final int width) {
        this.lookupPageRange(page, this.rangeScratch);
        this.textRenderer.setColorIndex(0);
        this.textRenderer.setTextAndLayout(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
        this.textRenderer.drawPage(Game.graphics, this.textChars, 0, x, y, width);
    }

    public final void drawLine(final char[] text, final int length, final int x, final int y, final int colorIndex, final int anchor) {
        // Lays out and draws length characters through drawWrapped with the fixed values 20 and
        // 153, and no x.
        this.textRenderer.setTextAndLayout(text, 0, length);
        this.textRenderer.drawWrapped(Game.graphics, text, 0, 20, y, 20, 153, 0);
    }

    public final void drawPageWrapped(final int page, final int x, final int y, final int colorIndex, final int anchor) {
        this.lookupPageRange(page, this.rangeScratch);
        // The page is drawn through drawColoredText with the fixed values 88 and 153, plus the
        // caller's y, anchor and colour.
        TextPager.drawColoredText(Game.graphics, this.textChars, this.rangeScratch[0], this.rangeScratch[1], 88, y, 153, anchor, colorIndex);
    }

    public final void drawFullPage(final int page, final int x, final int y, final int colorIndex, final int anchor) {
        this.lookupPageRange(page, this.rangeScratch);
        // Loads the page as textRenderer's text, then draws it with fixed layout values.
        this.textRenderer.setTextSlice(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
        this.textRenderer.drawWrappedColored(Game.graphics, this.textChars, 0, 4, 21, 0, 170, 0);
    }

    /**
     * Width of the page's characters. An out-of-range page measures page 0.
     */
    public final int measurePageWidth(final int page) {
        this.lookupPageRange(page, this.rangeScratch);
        return TextPager.measureWidth(this.textChars, this.rangeScratch[0], this.rangeScratch[1]);
    }

    public final int measureText(final char[] text) {
        return TextPager.measureWidth(text, 0, text.length);
    }

    /**
     * Writes one space at offset whatever count is, and returns 1 so the caller can advance its
     * offset.
     */
    public static int fillSpace(int count, final char[] target, final int offset) {
        for (int i = 0; i < 1; ++i) {
            target[offset] = ' ';
        }
        return 1;
    }

    /**
     * Returns 1 so that callers can chain writes by adding the result to their offset.
     */
    public static int putChar(final char c, final char[] target, final int offset) {
        target[offset] = c;
        return 1;
    }

    /**
     * Sets the colour, then draws length characters from index 0 through drawStringAt with the
     * fixed values 0 and 115.
     */
    public final void drawTextWrapped(final char[] text, final int offset, final int length, final int x, final int y, final int colorIndex, final int anchor, final int width) {
        this.textRenderer.setColorIndex(colorIndex);
        TextPager.drawStringAt(text, 0, length, x, y, 0, 115);
    }

}
