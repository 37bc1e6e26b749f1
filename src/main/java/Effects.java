/**
 * Panel scene drawn above the playfield. leftLabel and rightLabel are passed to drawPageAligned as
 * text page indices. 72 is the value for which no extra bar frame is painted.
 */
public final class Effects extends BaseScene {
    
    /**
     * Sheet for panel frames 55, 86, 105, 128 and 129; it is fetched only while still null, so
     * only the first init sets it.
     */
    private ImageBank panelImage;
    
    /**
     * The labels are static, so every Effects instance and every caller of the static setters
     * share them.
     */
    private static int leftLabel = 72;
    private static int rightLabel = 72;
    /**
     * Labels used by the last bar repaint. Comparing them with leftLabel and rightLabel lets paint
     * skip the bar when nothing changed.
     */
    private static int lastLeftLabel;
    private static int lastRightLabel;
    
    /** Selects how textPage is drawn: 0 or 1 */
    private int textStyle;
    /** Text resource index for info display */
    private int textPage;
    /** Dirty flag for redraw optimization */
    private boolean dirty;
    /**
     * Set by activate and never cleared here. Until then the bar is repainted only while the event
     * state is 3.
     */
    private boolean active;
    /**
     * Sheet used for tile offsets. Unlike panelImage it is fetched again on every init, and paint
     * draws nothing while it is null.
     */
    private ImageBank resources;
    
    Effects() {
    }
    
    /**
     * Can be called more than once: panelImage, the last labels and textPage are reset only on the
     * first call, while resources is refreshed each time. Setting the last labels to -1 makes the
     * next bar check see a change for any label other than -1.
     */
    public final void init() {
        if (this.panelImage == null) {
            this.panelImage = Game.session.getSheet();
            lastLeftLabel = -1;
            lastRightLabel = -1;
            this.textPage = -1;
        }
        this.resources = Game.session.getSheet();
    }
    
    /**
     * Sets the right label to 73 whatever the argument is.
     */
    public static void resetRightBarLabel(int unused) {
        rightLabel = 73;
    }
    
    public static void setLeftBarLabel(int left) {
        leftLabel = left;
    }
    
    /** The soft-key labels (text pages; 72 none). */
    public static void setBarLabels(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }
    
    /** The title text (a text page, -1 none) and how it is drawn. */
    public final void setText(int textPage, int textStyle) {
        // Setting dirty makes the next paint redraw the title panel with the new page.
        this.textPage = textPage;
        this.textStyle = textStyle;
        dirty = true;
    }

    public final void paint() {
        // Before init, resources is null, so nothing is drawn and dirty keeps its value.
        if (this.resources == null) {
            return;
        } else {
            // The y offset of tile 2 in frame 55 is the baseline for every title line drawn in the
            // panel.
            int offsetY = this.resources.getTileOffsetY(55, 2);
            if (dirty) {
                if (EventScene.instance != null) {
                    // Event state 3 fills the 20-pixel strip from y -20 to -1 with black instead
                    // of drawing a title.
                    if (EventScene.getState() == 3) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, -20, 176, 20);
                    } else if (EventScene.getState() == 2) {
                        // A textPage below zero means no text is set; init starts it at -1.
                        if (textPage >= 0) {
                            panelImage.paintFrame(55, 0, 0, 0);
                            if (textStyle == 0) {
                                Game.font.drawPageAligned(textPage, 88, offsetY, 0, 1);
                            } else if (textStyle == 1) {
                                Game.font.drawPageCentered(textPage, 88, offsetY, 4, 1);
                            }
                        } else {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, -20, 176, 20);
                        }
                    } else {
                        // Other event states always paint the panel frame. Map groups of 10 and
                        // above show the set title or, with none set, the quest item line.
                        this.panelImage.paintFrame(55, 0, 0, 0);
                        if (EventScene.instance.getMapGroup() >= 10) {
                            if (textPage >= 0) {
                                if (textStyle == 0) {
                                    Game.font.drawPageAligned(textPage, 88, offsetY, 0, 1);
                                } else if (textStyle == 1) {
                                    Game.font.drawPageCentered(textPage, 88, offsetY, 4, 1);
                                }
                            } else {
                                char[] tempChars = BattleScreen.getTextBuffer();
                                int itemId;
                                // Page 109 is used when the player holds the quest item, and 110
                                // otherwise. Page 43 and then the item name are appended in the
                                // shared text buffer.
                                int pageId = Game.hasItem(itemId = Game.session.getQuestItem()) ? 109 : 110;
                                int pageEnd;
                                int textEnd = (pageEnd = Game.font.copyPageChars(pageId, tempChars, 0))
                                        + Game.font.copyPageChars(43, tempChars, pageEnd);
                                char[] name;
                                if ((name = Game.items.getName(itemId)) != null) {
                                    System.arraycopy(name, 0, tempChars, textEnd, name.length);
                                    int end;
                                    // A line over 34 chars is split: the prefix is drawn from x 16
                                    // and the name scrolls as a marquee from x 64 within 93
                                    // pixels. A 20-char prefix with a 10-char name gives 30 and is
                                    // drawn whole, centered at x 88.
                                    if ((end = textEnd + name.length) > 34) {
                                        Game.font.drawTextAligned(tempChars, 0, end - name.length, 16, offsetY, 0, 4);
                                        Game.font.drawTextMarqueeShared(tempChars, end - name.length, name.length, 64, offsetY, 0, 4, 93, 20);
                                    } else {
                                        Game.font.drawTextAligned(tempChars, 0, end, 88, offsetY, 0, 1);
                                    }
                                }
                            }
                        } else if (textPage >= 0) {
                            if (textStyle == 0) {
                                Game.font.drawPageAligned(textPage, 88, offsetY, 0, 1);
                            } else if (textStyle == 1) {
                                Game.font.drawPageCentered(textPage, 88, offsetY, 4, 1);
                            }
                        } else {
                            // Below map group 10 with no title set, the title page comes from
                            // QuestData for the current map group.
                            Game.font.drawPageAligned(QuestData.getLevelIconAlt(EventScene.instance.getMapGroup()), 88, offsetY, 0, 1);
                        }
                    }
                } else if (textPage >= 0) {
                    // Without an event scene, only a set title is drawn, and always in the aligned
                    // style.
                    panelImage.paintFrame(55, 0, 0, 0);
                    Game.font.drawPageAligned(textPage, 88, offsetY, 0, 1);
                }
                
                // Frame 86 is painted 20 pixels above the panel origin on any dirty paint while
                // Game.needsRedraw is set.
                if (Game.needsRedraw) {
                    this.panelImage.paintFrame(86, 0, -20, 0);
                }
                
            }
            
            // In event state 3 the bar is repainted on every call, even before activate. Otherwise
            // it needs active together with a dirty flag or a changed label.
            boolean needsUpdate = false;
            if (EventScene.instance != null && EventScene.getState() == 3) {
                needsUpdate = true;
            }
            
            if (needsUpdate || active && (dirty || lastLeftLabel != leftLabel || lastRightLabel != rightLabel)) {
                if (72 == leftLabel && 72 == rightLabel) {
                    this.panelImage.paintFrame(129, 0, 0, 0);
                } else {
                    this.panelImage.paintFrame(129, 0, 0, 0);
                }

                // Label frames are painted only for labels other than 72, but both labels go to
                // drawPageAligned below. The right label's x mirrors its tile offset from the
                // 176-pixel width.
                if (72 != leftLabel) {
                    this.panelImage.paintFrame(128, 0, 0, 0);
                }
                
                if (72 != rightLabel) {
                    this.panelImage.paintFrame(105, 0, 0, 0);
                }
                // Recording the drawn labels lets the next paint skip the bar while the labels
                // stay the same.
                Effects.lastLeftLabel = leftLabel;
                Effects.lastRightLabel = rightLabel;
                Game.font.drawPageAligned(leftLabel, this.resources.getTileOffsetX(128, 0), this.resources.getTileOffsetY(128, 0), 0, 1);
                Game.font.drawPageAligned(rightLabel, 176 - this.resources.getTileOffsetX(105, 0), this.resources.getTileOffsetY(105, 0), 0, 1);
            }
            // Cleared on every paint that passes the null check, so a title change is drawn only
            // once.
            this.dirty = false;
        }
    }

    /**
     * Makes the next paint redraw the panel, as setText does, without changing the title.
     */
    public final void markDirty() {
        this.dirty = true;
    }

    public final void activate(boolean unused) {
        active = true;
    }

    public final void paintOver() {
        
    }

    public final void handleEvent(int type, int value) {
    }

    public final void update() {
    }

    public final void onStop() {
    }
}
