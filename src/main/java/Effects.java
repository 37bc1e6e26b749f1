/**
 * Panel scene drawn above the playfield. leftBarX and rightBarX are passed to drawPageAligned as
 * text page indices. 72 is the value for which no extra bar frame is painted.
 */
public final class Effects extends BaseScene {
    
    private ImageBank panelImage;
    
    private static int leftBarX = 72;
    private static int rightBarX = 72;
    /**
     * These hold the last bar values drawn. paint compares against them to skip unchanged bars,
     * and -1 forces the first redraw.
     */
    private static int lastLeftBarX;
    private static int lastRightBarX;
    
    /** Selects how iconIndex is drawn: 0 or 1 */
    private int iconSide;
    /** Text resource index for info display */
    private int iconIndex;
    /** Dirty flag for redraw optimization */
    private boolean dirty;
    private boolean active;
    private ImageBank resources;
    
    Effects() {
    }
    
    public final void init() {
        // panelImage is null only before the first init, so the caches reset once. resources is
        // refetched on every init.
        if (this.panelImage == null) {
            this.panelImage = Game.session.getImageBank();
            lastLeftBarX = -1;
            lastRightBarX = -1;
            this.iconIndex = -1;
        }
        this.resources = Game.session.getImageBank();
    }
    
    public static void resetRightBarX(int i) {
        rightBarX = 73;
    }
    
    public static void setLeftBarX(int leftX) {
        leftBarX = leftX;
    }
    
    public static void setBarPositions(int leftX, int rightX) {
        leftBarX = leftX;
        rightBarX = rightX;
    }
    
    public final void setIcon(int iconIndex, int iconSide) {
        this.iconIndex = iconIndex;
        this.iconSide = iconSide;
        dirty = true;
    }

    /**
     * The panel is painted only while dirty. The bar overlay repaints when EventScene state is 3,
     * or when active and a bar value changed. dirty is cleared at the end either way.
     */
    public final void paint() {
        if (this.resources == null) {
            return;
        } else {
            int offsetY = this.resources.getTileOffsetY(55, 2);
            if (dirty) {
                if (EventScene.instance != null) {
                    if (EventScene.getState() == 3) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, -20, 176, 20);
                    } else if (EventScene.getState() == 2) {
                        // An iconIndex below zero means no icon is set; init starts it at -1.
                        if (iconIndex >= 0) {
                            panelImage.paintFrame(55, 0, 0, 0);
                            if (iconSide == 0) {
                                Game.font.drawPageAligned(iconIndex, 88, offsetY, 0, 1);
                            } else if (iconSide == 1) {
                                Game.font.drawPageCentered(iconIndex, 88, offsetY, 4, 1);
                            }
                        } else {
                            Game.graphics.setColor(0);
                            Game.graphics.fillRect(0, -20, 176, 20);
                        }
                    } else {
                        this.panelImage.paintFrame(55, 0, 0, 0);
                        if (EventScene.instance.getMapGroup() >= 10) {
                            if (iconIndex >= 0) {
                                if (iconSide == 0) {
                                    Game.font.drawPageAligned(iconIndex, 88, offsetY, 0, 1);
                                } else if (iconSide == 1) {
                                    Game.font.drawPageCentered(iconIndex, 88, offsetY, 4, 1);
                                }
                            } else {
                                char[] tempChars = BattleScreen.getCharBuffer();
                                int itemId;
                                // The text is page 109 or 110 (chosen by whether the rank item is
                                // held), then page 43, then the item name. For example, pages of
                                // 20 and 2 chars give textEnd 22. A 14-char name then reaches 36,
                                // which is over 34, so the name is drawn separately and blinks at
                                // x 64.
                                int pageId = Game.hasItem(itemId = Game.session.getRank()) ? 109 : 110;
                                int i3;
                                int textEnd = (i3 = 0 + Game.font.copyPageChars(pageId, tempChars, 0))
                                        + Game.font.copyPageChars(43, tempChars, i3);
                                char[] player;
                                // If the item has no name, nothing is drawn on this line.
                                if ((player = Game.items.getName(itemId)) != null) {
                                    System.arraycopy(player, 0, tempChars, textEnd, player.length);
                                    int i;
                                    if ((i = textEnd + player.length) > 34) {
                                        Game.font.drawTextAligned(tempChars, 0, i - player.length, 16, offsetY, 0, 4);
                                        Game.font.drawTextMarqueeShared(tempChars, i - player.length, player.length, 64, offsetY, 0, 4, 93, 20);
                                    } else {
                                        Game.font.drawTextAligned(tempChars, 0, i, 88, offsetY, 0, 1);
                                    }
                                }
                            }
                        } else if (iconIndex >= 0) {
                            if (iconSide == 0) {
                                Game.font.drawPageAligned(iconIndex, 88, offsetY, 0, 1);
                            } else if (iconSide == 1) {
                                Game.font.drawPageCentered(iconIndex, 88, offsetY, 4, 1);
                            }
                        } else {
                            Game.font.drawPageAligned(QuestData.getLevelIconAlt(EventScene.instance.getMapGroup()), 88, offsetY, 0, 1);
                        }
                    }
                } else if (iconIndex >= 0) {
                    panelImage.paintFrame(55, 0, 0, 0);
                    Game.font.drawPageAligned(iconIndex, 88, offsetY, 0, 1);
                }
                
                // Frame 86 lies in the same y -20 strip that state 3 fills black.
                if (Game.needsRedraw) {
                    this.panelImage.paintFrame(86, 0, -20, 0);
                }
                
            }
            
            boolean needsUpdate = false;
            if (EventScene.instance != null && EventScene.getState() == 3) {
                needsUpdate = true;
            }
            
            // && binds tighter than ||, so state 3 repaints the bars even when not active.
            if (needsUpdate || active && (dirty || lastLeftBarX != leftBarX || lastRightBarX != rightBarX)) {
                if (72 == leftBarX && 72 == rightBarX) {
                    this.panelImage.paintFrame(129, 0, 0, 0);
                } else {
                    this.panelImage.paintFrame(129, 0, 0, 0);
                }

                if (72 != leftBarX) {
                    this.panelImage.paintFrame(128, 0, 0, 0);
                }
                
                if (72 != rightBarX) {
                    this.panelImage.paintFrame(105, 0, 0, 0);
                }
                // The cache is updated before drawing, so the next paint skips the bars unless a
                // value changes.
                Effects.lastLeftBarX = leftBarX;
                Effects.lastRightBarX = rightBarX;
                Game.font.drawPageAligned(leftBarX, this.resources.getTileOffsetX(128, 0), this.resources.getTileOffsetY(128, 0), 0, 1);
                // The right label is placed back from the 176-pixel width also used by fillRect,
                // mirroring frame 105's offset.
                Game.font.drawPageAligned(rightBarX, 176 - this.resources.getTileOffsetX(105, 0), this.resources.getTileOffsetY(105, 0), 0, 1);
            }
            this.dirty = false;
        }
    }

    public final void markDirty() {
        this.dirty = true;
    }

    // ---- other names callers use ----

    /** The soft-key labels (text pages; 72 none). */
    public static void play(int leftX, int rightX) {
        setBarPositions(leftX, rightX);
    }

    /** The title text (a text page, -1 none) and how it is drawn. */
    public final void setText(int iconIndex, int iconSide) {
        setIcon(iconIndex, iconSide);
    }

    public final void playSound(int iconIndex, int iconSide) {
        setIcon(iconIndex, iconSide);
    }

    public final void reset() {
        markDirty();
    }

    /**
     * Nothing in this class clears active once it is set.
     */
    public final void activate(boolean z) {
        active = true;
    }

    public final void paintOver() {
        
    }

    public final void handleEvent(int i1, int i2) {
    }

    public final void update() {
    }

    public final void onStop() {
    }
}
