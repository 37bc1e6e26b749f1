// Field map scene: player movement, collision checks and interactions
public final class Constants extends BaseScene {

    /**
     * Counts walking steps that did not hit a transition. The random battle check reads it, and
     * both that check and resetMoveCount set it back to zero.
     */
    private int moveCount;

    /**
     * Images decoded from the session's player sprite data. State 1 releases them and the other
     * states restore them.
     */
    private ImageBank frontBank;
    /**
     * The sprite treated as the player. It trades places with backLayer while a push animation
     * runs, so for that time it draws from backBank.
     */
    private Sprite frontLayer;

    /**
     * Images taken from record 3 of the /TVC resource. They hold the push animations that
     * backLayer shows.
     */
    private ImageBank backBank;
    /**
     * Second sprite, kept hidden with attribute 32768 until a push shows it. Sprite swaps can make
     * this field hold the player sprite drawn from frontBank.
     */
    private Sprite backLayer;

    // Marker sprite shown over the player when something can be used
    private Sprite overlayLayer;

    // Scratch positions
    private int[] position = new int[2];
    /**
     * Reused for several purposes: the start point a transition interpolates from, and the output
     * slot that Limits lookups fill (transition type and parameter, push direction, chest item,
     * warp or teleport target).
     */
    private int[] lastPosition = new int[2];

    // Base step size per input
    public static int stepSize;

    // Probe distance used for movement checks
    public static int probeDistance;

    static {
        // Default walking speed in units per frame. The B key sequence sets it to 2 and later back
        // to 1.
        Constants.stepSize = 1;
        // Default probe offset. Probe points lie at stepSize * probeDistance from the candidate: 1
        // * 6 = 6 normally and 2 * 3 = 6 after the B code. The collision reach stays the same
        // while the speed doubles.
        Constants.probeDistance = 6;
        // Starts false for the whole program. Only update sets it, when the player walks onto
        // event 35 or 37.
        Constants.sawSpecialTile = false;
    }

    // Facing direction and animation timing
    private int facing;
    /**
     * Counts frames of continuous walking, or frames elapsed in the current transition.
     * updateAnimation and the end of each transition set it back to zero.
     */
    private int holdSteps;

    // Pending map transition (type, parameter)
    private int[] pendingTransition;

    /**
     * Player animation picked for the current transition. Case 5 of the interpolation also reads
     * it to choose which of its two paths to follow.
     */
    private int pendingAnim;
    /**
     * Number of frames an interpolated transition lasts, and the divisor of every interpolation
     * formula. For types 5, 6 and 7 it is the new animation's total duration; for type 9 it is ten
     * frames for each unit of the parameter's low 7 bits.
     */
    private int transitionFrames;

    // Scene state
    private int state;

    // Post-dialog event id
    private int pendingAction;

    // Special tile areas
    private final int[] specialTilesA;
    /**
     * Four values passed to BattleScreen.containsPoint with the player position. A match only
     * counts in map group 1.
     */
    private final int[] specialTilesB;
    /**
     * Four values checked in the same way as specialTilesB, also only in map group 1.
     */
    private final int[] specialTilesC;

    /**
     * Set when an interaction opens a HUD window. Once input is allowed again, update calls
     * showFieldLabels and clears it.
     */
    private boolean menuPending;

    // Set once an event tile has started event 35 or 37
    public static boolean sawSpecialTile;

    /**
     * Key masks that must arrive one per frame, in order, to toggle codeAActive.
     */
    private int[] codeSequenceA;
    /**
     * Key masks for the second sequence, which switches stepSize and probeDistance between their
     * defaults and 2 and 3.
     */
    private int[] codeSequenceB;
    /**
     * Next expected entry in codeSequenceB. Any other nonzero key resets it to 0, while a frame
     * with no key keeps the progress.
     */
    private int codeSequenceBIndex;
    /**
     * True after codeSequenceB has been completed an odd number of times.
     */
    private boolean codeBActive;
    /**
     * Next expected entry in codeSequenceA, reset like codeSequenceBIndex.
     */
    private int codeSequenceAIndex;
    /**
     * When true, every checkMoveTo probe in update is replaced by 0, so every candidate position
     * counts as free.
     */
    private boolean codeAActive;

    /**
     * Does nothing when the scene is shown; all setup happens in the constructor.
     */
    public final void onShow() {
    }

    /**
     * Hiding the scene needs no work here; setState removes the sprites and releases the banks.
     */
    public final void onHide() {
    }

    /**
     * Builds the player sprite, the hidden push sprite and the hidden overlay, and places the
     * player at start point 0. It registers only the player and push sprites with the session;
     * paint draws the overlay itself.
     */
    Constants() {
        this.pendingTransition = new int[2];
        this.specialTilesA = new int[] { 288, 234, 306, 252 };
        this.specialTilesB = new int[] { 72, 342, 90, 378 };
        this.specialTilesC = new int[] { 18, 234, 90, 252 };
        // The entries are compared with == against Game.keys, so each press has to be exactly
        // that key mask on its own in a single frame.
        this.codeSequenceA = new int[] { 128, 128, 8, 64, 2 };
        this.codeSequenceB = new int[] { 8, 2, 128, 512, 8 };
        this.codeSequenceBIndex = 0;
        this.codeBActive = false;
        this.codeSequenceAIndex = 0;
        this.codeAActive = false;
        // Load the player sprite bank
        byte[] spriteData = Game.session.getPlayerSpriteBytes();
        // loadKeepRaw keeps the raw bytes, which lets setState release the decoded images and
        // restoreImages rebuild them later.
        this.frontBank = new ImageBank();
        this.frontBank.loadKeepRaw(spriteData, 0, true);
        this.frontBank.restoreImages();
        this.frontLayer = new Sprite(this.frontBank, 0, 0);
        // Start at start point 0 with downward facing
        this.placeAtStart(0);
        this.facing = 2;
        this.frontLayer.setAnim(0);
        Game.session.addSprite(this.frontLayer);
        // Record 3 of the /TVC resource supplies the push animation frames.
        byte[] tvcData = BattleScreen.extractRecord(BattleScreen.readResourceBytes("/TVC"), 3);
        this.backBank = new ImageBank();
        this.backBank.loadKeepRaw(tvcData, 0, true);
        this.backBank.restoreImages();
        this.backLayer = new Sprite(this.backBank, 0, 0);
        // Attribute 32768 keeps a sprite hidden. The push code and the end of a type 8 transition
        // move it between the two layers.
        this.backLayer.addAttr(32768);
        Game.session.addSprite(this.backLayer);
        // The overlay takes its frames from the session's shared sheet. It starts hidden, and
        // update shows it each frame that something usable is in reach.
        this.overlayLayer = new Sprite(Game.session.getSheet(), 0, 0);
        this.overlayLayer.addAttr(32768);
    }

    /**
     * In states 1 to 3 nothing is drawn. Otherwise the overlay is drawn at the view origin; the
     * two layers are drawn by the session, which holds them.
     */
    public final void paint() {
        if (this.state == 1 || this.state == 2 || this.state == 3) {
            return;
        }
        // position is used as scratch here; update copies the sprite position back into it before
        // each use.
        EventScene.view.getViewOrigin(this.position);
        this.overlayLayer.drawAt(Game.graphics, this.position[0], this.position[1]);
    }

    // Update sprite animation based on facing.
    public final void updateAnimation() {
        // Resetting holdSteps makes the next walking frames start again at the slow step size and
        // the slow animation.
        this.holdSteps = 0;
        // Facing 8 and 4 share animation 1 and differ only by attribute bit 1. Facing 2 uses
        // animation 0 and facing 1 uses animation 2. Any other facing value keeps the current
        // animation.
        if (this.facing == 8) {
            this.frontLayer.setAnim(1);
            this.frontLayer.addAttr(1);
        } else if (this.facing == 4) {
            this.frontLayer.setAnim(1);
            this.frontLayer.removeAttr(1);
        } else if (this.facing == 2) {
            this.frontLayer.setAnim(0);
            this.frontLayer.removeAttr(1);
        } else if (this.facing == 1) {
            this.frontLayer.setAnim(2);
            this.frontLayer.removeAttr(1);
        }
    }

    /**
     * Input is polled in update through Game.keys and Game.keysHeld, so key events need no
     * handling here.
     */
    public final void onKeyEvent(final int keyCode, final int action) {
    }

    // Main update tick (move, collide, interact).
    public final void update() {
        // The overlay is hidden at the start of every frame. It stays hidden unless the
        // interaction checks below show it again this frame.
        this.overlayLayer.addAttr(32768);
        if (this.state == 1 || this.state == 2 || this.state == 3) {
            return;
        }
        // Input is accepted only while no HUD window is showing and the world allows it
        boolean inputAllowed = !Game.hud.hasActiveSlots() && Game.session.isReady();
        // Restore status menu after dialog ends
        if (this.menuPending && inputAllowed) {
            ((EventScene) this.scene).showFieldLabels();
            // Clearing the flag right away makes the labels come back only once after each HUD
            // window.
            this.menuPending = false;
        }
        // Handle dialog completion from special tiles
        if (inputAllowed && this.pendingAction > 0 && this.pendingAction < 4) {
            // Each value was set when a special-tile dialog opened. The follow-up runs on the
            // first frame the window is gone: 1 and 2 send event 11 with argument 0 or 1, and 3
            // sends event 5.
            switch (this.pendingAction) {
                case 1: {
                    this.scene.handleEvent(11, 0);
                    break;
                }
                case 2: {
                    this.scene.handleEvent(11, 1);
                    break;
                }
                case 3: {
                    this.scene.handleEvent(5, 0);
                    break;
                }
            }
            // Input is blocked for this frame so the key that closed the dialog cannot start a new
            // action.
            this.pendingAction = 0;
            inputAllowed = false;
        }
        // Finish a pending transfer once the world is unlocked.
        if ((this.pendingAction == 4 || this.pendingAction == 5) && !Game.session.isPending()) {
            // Phase 4 runs once the fade-out is over. It moves the player to the teleport target
            // that was left in lastPosition and starts the fade-in. Phase 5 waits for the fade-in
            // and then clears the action.
            if (this.pendingAction == 4) {
                this.updateAnimation();
                this.pendingAction = 5;
                Game.session.requestFade(2, false);
                this.moveTo(this.lastPosition);
            }
            else {
                this.pendingAction = 0;
            }
        }
        // Copy the sprite position into the local position array.
        this.getPosition(this.position);
        // The position at the start of the frame. Movement candidates and the facing derived from
        // the move are measured from here.
        int oldX = this.position[0];
        int oldY = this.position[1];
        boolean moved = false;
        boolean transitionEnded = false;
        // Animate a pending transition.
        if (this.pendingTransition[0] != 0) {
            // holdSteps now counts frames of the transition and rises by one every frame until the
            // transition ends.
            ++this.holdSteps;
            switch (this.pendingTransition[0]) {
                // Interpolate the position along the transition.
                case 9: {
                    // Bit 0x80 picks the direction and the low 7 bits plus one give the distance
                    // in units of 18.
                    final int sign = ((this.pendingTransition[1] & 0x80) != 0) ? 1 : -1;
                    final int scale = (this.pendingTransition[1] & 0x7F) + 1;
                    this.position[0] = this.lastPosition[0];
                    // Only this case moves the sprite every frame; the other cases move just the
                    // scroll target and place the sprite when the transition ends. Example:
                    // parameter 0x82 gives sign +1 and scale 3, and transitionFrames is 2 * 10 = 20,
                    // so after 20 steps the offset is 3 * 18 * 20 / 20 = 54.
                    this.position[1] = this.lastPosition[1] + scale * 18 * this.holdSteps * sign / this.transitionFrames;
                    // Only the scroll target moves in the other cases. Until the end step below,
                    // the sprite stays at the position it was given when the transition began.
                    this.frontLayer.setPosFrom(this.position);
                    break;
                }
                case 7: {
                    // Here a set bit 0x80 means the negative direction, the opposite of case 9.
                    // The final facing in the end step follows this sign.
                    final int sign = ((this.pendingTransition[1] & 0x80) != 0x0) ? -1 : 1;
                    final int scale = (this.pendingTransition[1] & 0x7F) + 1;
                    // Besides the interpolated distance there is an extra offset of 10 in the
                    // travel direction, present from the first frame.
                    this.position[0] = this.lastPosition[0] + scale * 18 * this.holdSteps * sign / this.transitionFrames + sign * 10;
                    break;
                }
                case 6: {
                    // Any nonzero parameter means the negative direction. The total distance is a
                    // fixed 90 plus the extra 10.
                    final int sign = (this.pendingTransition[1] != 0) ? -1 : 1;
                    this.position[0] = this.lastPosition[0] + 90 * this.holdSteps * sign / this.transitionFrames + sign * 10;
                    break;
                }
                case 5: {
                    // Animation 9 was chosen when the player was not on the upper level. It moves
                    // up by 36 and sideways by 36. The other path, animation 10, moves down by 36
                    // and sideways by 28.
                    if (this.pendingAnim == 9) {
                        final int sign = (this.pendingTransition[1] != 0) ? -1 : 1;
                        // Example: parameter 0 gives sign 1, so after all frames the position is
                        // lastPosition minus (36, 36).
                        this.position[0] = this.lastPosition[0] - 36 * this.holdSteps * sign / this.transitionFrames;
                        this.position[1] = this.lastPosition[1] - 36 * this.holdSteps / this.transitionFrames;
                    }
                    else {
                        final int sign = (this.pendingTransition[1] != 0) ? -1 : 1;
                        this.position[0] = this.lastPosition[0] + 28 * this.holdSteps * sign / this.transitionFrames;
                        this.position[1] = this.lastPosition[1] + 36 * this.holdSteps / this.transitionFrames;
                    }
                    break;
                }
            }
            // The camera follows the interpolated point every frame, including for type 8, where
            // position still holds the sprite's current place.
            Limits.instance.setScrollTarget(this.position);
            // Finish the transition once its duration has passed
            if (this.pendingTransition[0] != 8 && this.holdSteps >= this.transitionFrames) {
                // The cursor tile, the sprite and oldX/oldY all take the end point, so the
                // movement code below measures from it.
                Limits.instance.setCursorTile(this.position[0], this.position[1]);
                this.frontLayer.setPosFrom(this.position);
                // Without this, the facing derived from movement would compare against the
                // position before the transition.
                oldX = this.position[0];
                oldY = this.position[1];
                switch (this.pendingTransition[0]) {
                    case 5: {
                        if (this.pendingAnim == 9) {
                            this.facing = ((this.pendingTransition[1] != 0) ? 8 : 4);
                            break;
                        }
                        this.facing = ((this.pendingTransition[1] != 0) ? 4 : 8);
                        break;
                    }
                    case 6: {
                        this.facing = ((this.pendingTransition[1] != 0) ? 4 : 8);
                        break;
                    }
                    case 7: {
                        this.facing = (((this.pendingTransition[1] & 0x80) != 0x0) ? 4 : 8);
                        break;
                    }
                    case 9: {
                        this.facing = (((this.pendingTransition[1] & 0x80) != 0x0) ? 2 : 1);
                        break;
                    }
                }
                // Clearing the type makes canMove true again.
                this.pendingTransition[0] = 0;
                // Zeroing holdSteps here means walking after a transition starts at the slow step
                // size.
                holdSteps = 0;
                transitionEnded = true;
                ((EventScene) this.scene).showFieldLabels();
            }
            // A type 8 push has no frame count; it ends when the push animation finishes. Then the
            // sprites swap back and the push sprite is hidden again.
            if (this.pendingTransition[0] == 8 && this.frontLayer.isAnimDone()) {
                // After the swap, frontLayer is again the normal player sprite and backLayer again
                // holds the push frames.
                final Sprite swap = this.frontLayer;
                this.frontLayer = this.backLayer;
                this.backLayer = swap;
                this.frontLayer.removeAttr(32768);
                this.backLayer.addAttr(32768);
                this.pendingTransition[0] = 0;
                holdSteps = 0;
                transitionEnded = true;
                ((EventScene) this.scene).showFieldLabels();
            }
        }
        // Movement input and facing update
        interaction:
        if (inputAllowed && this.pendingTransition[0] == 0) {
            // Movement deltas from held keys. Horizontal and vertical are read separately, so two
            // keys can give a diagonal.
            int dx = 0;
            int dy = 0;
            // The first frames allow at most 2 unit steps per frame. After more than four frames
            // of continuous walking this rises to 4.
            final int maxStep = (this.holdSteps > 4) ? 4 : 2;
            // State 4 ignores direction keys, but the interaction checks below still run.
            if (this.state != 4) {
                // Each bit group lists the key masks for one direction. If both groups of one axis
                // are held, the first checked wins, as the else-if shows. A vertical key sets
                // facing last, so it wins over a horizontal one.
                if ((Game.keysHeld & 0x2248) != 0x0) {
                    dx = Constants.stepSize;
                    this.facing = 8;
                    moved = true;
                }
                else if ((Game.keysHeld & 0x1092) != 0x0) {
                    dx = -Constants.stepSize;
                    this.facing = 4;
                    moved = true;
                }
                // dy is positive for facing 2, the downward facing chosen at start.
                if ((Game.keysHeld & 0xB80) != 0x0) {
                    dy = Constants.stepSize;
                    this.facing = 2;
                    moved = true;
                }
                else if ((Game.keysHeld & 0x40E) != 0x0) {
                    dy = -Constants.stepSize;
                    this.facing = 1;
                    moved = true;
                }
            }
            // No movement on the frame a transition finished
            if (transitionEnded) {
                // Dropping the move also skips the step counter and the encounter check for this
                // frame.
                moved = false;
            }
            // Try moving one or more steps based on input
            if (moved) {
                // pos aliases this.position, so every candidate written to it is already the
                // result if the loop accepts it.
                boolean stepOk = false;
                final int[] pos = this.position;
                int step = 1;
                // Diagonal input probes three corners of each candidate. Both corners ahead means
                // free; if one is blocked, the movement slides along the axis whose corner stays
                // open.
                if (dx != 0 && dy != 0) {
                    // Diagonal movement: step while free, otherwise slide along the blocking side
                    final int incX = BattleScreen.signOf(dx);
                    final int incY = BattleScreen.signOf(dy);
                    int candX = oldX;
                    int candY = oldY;
                    while (true) {
                        // Stop once maxStep steps have been accepted. stepOk was already set by an
                        // earlier accepted step.
                        if (maxStep < step) {
                            stepOk = true;
                            break;
                        }
                        candX += dx;
                        candY += dy;
                        // Three probes: ahead on both axes, behind in x but ahead in y, and ahead
                        // in x but behind in y. Each lies probeDistance steps from the candidate.
                        final int colDiag = this.codeAActive ? 0 : Limits.instance.checkMoveTo(candX + dx * Constants.probeDistance, candY + dy * Constants.probeDistance);
                        final int colLeft = this.codeAActive ? 0 : Limits.instance.checkMoveTo(candX - dx * Constants.probeDistance, candY + dy * Constants.probeDistance);
                        final int colUpRight = this.codeAActive ? 0 : Limits.instance.checkMoveTo(candX + dx * Constants.probeDistance, candY - dy * Constants.probeDistance);
                        // All free: keep the candidate and try one more diagonal step from it.
                        if (colDiag == 0 && colLeft == 0 && colUpRight == 0) {
                            pos[0] = candX;
                            pos[1] = candY;
                            ++step;
                            stepOk = true;
                            continue;
                        }
                        // Both single-axis corners are blocked, so no slide is possible and the
                        // loop stops. Any position accepted earlier is kept.
                        if (colLeft != 0 && colUpRight != 0) {
                            break;
                        }
                        // A probe result of 2 rules out sliding; other nonzero results still allow
                        // the slide toward the open corner.
                        if (colUpRight == 0 && colDiag != 2 && colLeft != 2) {
                            // Next candidate moves horizontally only
                            candX -= dx;
                            candY -= dy << 1;
                            // Each failed slide moves the next candidate further back on the
                            // blocked axis. This check stops the loop before it would step behind
                            // the starting y.
                            if (incY == 1 && candY + dy < oldY) {
                                break;
                            }
                            if (incY != 1 && candY + dy > oldY) {
                                break;
                            }
                        }
                        else {
                            // The x-only slide needs the corner behind in x to be free and no
                            // probe to report 2.
                            if (colLeft != 0 || colDiag == 2 || colUpRight == 2) {
                                break;
                            }
                            // Next candidate moves vertically only
                            candX -= dx << 1;
                            candY -= dy;
                            // The same guard as for the x-only slide, here on the x axis.
                            if (incX == 1 && candX + dx < oldX) {
                                break;
                            }
                            if (incX != 1 && candX + dx > oldX) {
                                break;
                            }
                        }
                    }
                }
                // Handle single-axis movement
                else if (dx != 0) {
                    // lastStep is the furthest step accepted so far. Stopping at an obstacle falls
                    // back to it.
                    int lastStep = 0;
                    stepOk = true;
                    // Every step is measured from oldX, so each iteration replaces the candidate
                    // rather than adding to it.
                    while (step <= maxStep) {
                        pos[0] = oldX + dx * step;
                        pos[1] = oldY;
                        // Two probes ahead in x, one stepSize * probeDistance above the row and
                        // one below. Example: stepSize 1 and dx 1 probe (x + 6, y - 6) and (x + 6,
                        // y + 6).
                        final int positiveBlocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + dx * Constants.probeDistance, pos[1] - Constants.stepSize * Constants.probeDistance);
                        final int negativeBlocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + dx * Constants.probeDistance, pos[1] + Constants.stepSize * Constants.probeDistance);
                        if (positiveBlocked == 0 && negativeBlocked == 0) {
                            lastStep = step;
                            ++step;
                            continue;
                        }
                        // Only the lower probe is blocked, by a value other than 2. The player
                        // slides one stepSize toward the negative y side to get round the corner.
                        if (positiveBlocked == 0 && negativeBlocked != 2) {
                            // Nudge upwards around the obstacle
                            pos[0] = oldX + dx * lastStep;
                            pos[1] = oldY - Constants.stepSize;
                            final int blocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + dx * Constants.probeDistance, pos[1] - Constants.stepSize * Constants.probeDistance);
                            // If the nudge is blocked, any earlier progress is kept on the
                            // original row. With no progress the whole move fails and the position
                            // is reverted.
                            if (blocked != 0) {
                                if (lastStep <= 0) {
                                    stepOk = false;
                                    break;
                                }
                                // Falls back to the last fully free step, dropping the sideways
                                // nudge.
                                pos[0] = oldX + dx * lastStep;
                                pos[1] = oldY;
                            }
                            break;
                        }
                        if (negativeBlocked == 0 && positiveBlocked != 2) {
                            // Nudge downwards around the obstacle
                            pos[0] = oldX + dx * lastStep;
                            pos[1] = oldY + Constants.stepSize;
                            final int blocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + dx * Constants.probeDistance, pos[1] + Constants.stepSize * Constants.probeDistance);
                            if (blocked != 0) {
                                if (lastStep <= 0) {
                                    stepOk = false;
                                    break;
                                }
                                pos[0] = oldX + dx * lastStep;
                                pos[1] = oldY;
                            }
                            break;
                        }
                        // Both probes are blocked, or a 2 rules out the nudge. Any earlier free
                        // steps still count.
                        if (lastStep > 0) {
                            pos[0] = oldX + dx * lastStep;
                            break;
                        }
                        // No step was possible, so the move is cancelled and the sprite stays at
                        // oldX/oldY.
                        stepOk = false;
                        break;
                    }
                }
                else {
                    // Vertical-only input mirrors the horizontal case with the axes swapped: the
                    // probes lie ahead in y and to either side in x.
                    int lastStep = 0;
                    stepOk = true;
                    while (step <= maxStep) {
                        pos[0] = oldX;
                        pos[1] = oldY + dy * step;
                        // The first probe is on the negative x side and the second on the positive
                        // x side of the candidate.
                        final int positiveBlocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] - Constants.stepSize * Constants.probeDistance, pos[1] + dy * Constants.probeDistance);
                        final int negativeBlocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + Constants.stepSize * Constants.probeDistance, pos[1] + dy * Constants.probeDistance);
                        if (positiveBlocked == 0 && negativeBlocked == 0) {
                            lastStep = step;
                            ++step;
                            continue;
                        }
                        // If only the positive-x probe is blocked, the player is nudged one
                        // stepSize toward negative x.
                        if (positiveBlocked == 0 && negativeBlocked != 2) {
                            // Nudge left around the obstacle
                            pos[0] = oldX - Constants.stepSize;
                            pos[1] = oldY + dy * lastStep;
                            final int blocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] - Constants.stepSize * Constants.probeDistance, pos[1] + dy * Constants.probeDistance);
                            if (blocked != 0) {
                                if (lastStep <= 0) {
                                    stepOk = false;
                                    break;
                                }
                                pos[0] = oldX;
                                pos[1] = oldY + dy * lastStep;
                            }
                            break;
                        }
                        if (negativeBlocked == 0 && positiveBlocked != 2) {
                            // Nudge right around the obstacle
                            pos[0] = oldX + Constants.stepSize;
                            pos[1] = oldY + dy * lastStep;
                            final int blocked = this.codeAActive ? 0 : Limits.instance.checkMoveTo(pos[0] + Constants.stepSize * Constants.probeDistance, pos[1] + dy * Constants.probeDistance);
                            if (blocked != 0) {
                                if (lastStep <= 0) {
                                    stepOk = false;
                                    break;
                                }
                                pos[0] = oldX;
                                pos[1] = oldY + dy * lastStep;
                            }
                            break;
                        }
                        // Both sides are blocked: keep the furthest free vertical step, if any.
                        if (lastStep > 0) {
                            pos[1] = oldY + dy * lastStep;
                            break;
                        }
                        stepOk = false;
                        break;
                    }
                }
                // Apply final position if movement was allowed
                if (stepOk) {
                    // The cursor tile is updated before moveTo because moveTo moves only the
                    // scroll target and the sprite.
                    Limits.instance.setCursorTile(this.position[0], this.position[1]);
                    moveTo(this.position);
                }
                else {
                    // A failed move restores the frame's start position so the checks below use
                    // the unmoved place.
                    this.position[0] = oldX;
                    this.position[1] = oldY;
                    moved = false;
                }
            }
            // Update animation state and directional tile facing
            if (moved) {
                // Counts only frames where the player really moved. Frames without movement, or
                // where the move was reverted, leave it unchanged.
                ++moveCount;
                // A nonzero result starts a transition. The result 2 also raises the starting
                // point by 9.
                final int transition = Limits.instance.findTransitionAt(this.position, this.lastPosition);
                if (transition != 0) {
                    // Every transition, dialog or action below calls this with the same arguments
                    // before taking over the frame.
                    Effects.setBarLabels(72, 72);
                    // findTransitionAt uses lastPosition as an output pair of transition type and
                    // parameter. Both values must be copied here before the current position
                    // overwrites lastPosition further down.
                    this.pendingTransition[0] = this.lastPosition[0];
                    this.pendingTransition[1] = this.lastPosition[1];
                    // The player animation for each type: 5 gives 10 on the upper level or 9
                    // otherwise, 6 gives 13, 7 gives 15, 14 or 16 by the low 7 bits, and 9 gives
                    // 12 or 11 by bit 0x80.
                    switch (this.pendingTransition[0]) {
                        case 5: {
                            // This choice also decides which of case 5's two paths the
                            // interpolation follows.
                            if (Limits.instance.isOnUpperLevel()) {
                                this.pendingAnim = 10;
                                break;
                            }
                            this.pendingAnim = 9;
                            break;
                        }
                        case 6: {
                            this.pendingAnim = 13;
                            break;
                        }
                        case 7: {
                            // Example: parameter 0x83 has low bits 3, which selects animation 15.
                            // Bit 0x80 only sets the mirroring.
                            final int op = this.pendingTransition[1] & 0x7F;
                            if (op == 3) {
                                this.pendingAnim = 15;
                                break;
                            }
                            if (op == 4) {
                                this.pendingAnim = 14;
                                break;
                            }
                            this.pendingAnim = 16;
                            break;
                        }
                        case 9: {
                            // The bit that makes the type 9 interpolation positive selects
                            // animation 12.
                            this.pendingAnim = (((this.pendingTransition[1] & 0x80) != 0x0) ? 12 : 11);
                            break;
                        }
                    }
                    // The animation has to be set before totalDuration is read, so that
                    // transitionFrames becomes the frame count of the new transition animation.
                    this.frontLayer.setAnimForce(this.pendingAnim);
                    // The mirroring bit follows the same sign rule that the interpolation uses for
                    // the type, so the sprite faces the way it travels.
                    if (this.pendingTransition[0] == 5) {
                        if (this.pendingTransition[1] != 0) {
                            this.frontLayer.addAttr(1);
                        }
                        else {
                            this.frontLayer.removeAttr(1);
                        }
                        // setAnimForce has just run, so totalDuration reports the transition
                        // animation's length.
                        this.transitionFrames = this.frontLayer.totalDuration();
                    }
                    else if (this.pendingTransition[0] == 9) {
                        this.frontLayer.removeAttr(1);
                        // Example: parameter 0x05 gives 50 frames; only the low 7 bits count.
                        this.transitionFrames = (this.pendingTransition[1] & 0x7F) * 10;
                    }
                    else if (this.pendingTransition[0] == 6) {
                        if (this.pendingTransition[1] != 0) {
                            this.frontLayer.addAttr(1);
                        }
                        else {
                            this.frontLayer.removeAttr(1);
                        }
                        this.transitionFrames = this.frontLayer.totalDuration();
                    }
                    else if (this.pendingTransition[0] == 7) {
                        if ((this.pendingTransition[1] & 0x80) != 0x0) {
                            this.frontLayer.addAttr(1);
                        }
                        else {
                            this.frontLayer.removeAttr(1);
                        }
                        this.transitionFrames = this.frontLayer.totalDuration();
                    }
                    // The current position becomes the interpolation origin and replaces the type
                    // and parameter read above.
                    this.lastPosition[0] = this.position[0];
                    this.lastPosition[1] = this.position[1];
                    // Example: a result of 2 at (100, 60) starts the transition from (100, 51) and
                    // places the sprite there at once.
                    if (transition == 2) {
                        this.lastPosition[1] -= 9;
                        this.frontLayer.setPosFrom(this.lastPosition);
                    }
                    this.holdSteps = 0;
                }
                else {
                    // Walking without a transition: each frame adds to the count that later
                    // selects the faster animations.
                    ++this.holdSteps;
                    // After more than four frames, offset 3 turns walk animations 3, 4 and 5 into
                    // 6, 7 and 8.
                    final int fast = (this.holdSteps > 4) ? 3 : 0;
                    final int movedX = this.position[0] - oldX;
                    final int movedY = this.position[1] - oldY;
                    final int absX = Math.abs(movedX);
                    final int absY = Math.abs(movedY);
                    // A move of at most one stepSize on each axis keeps the key-derived facing.
                    // Larger moves, such as slides or multi-step moves, take the facing from the
                    // real displacement.
                    if (absX <= Constants.stepSize && absY <= Constants.stepSize) {
                        if (this.facing == 8) {
                            this.frontLayer.setAnim(fast + 4);
                            this.frontLayer.addAttr(1);
                        }
                        else if (this.facing == 4) {
                            this.frontLayer.setAnim(fast + 4);
                            this.frontLayer.removeAttr(1);
                        }
                        else if (this.facing == 2) {
                            this.frontLayer.setAnim(fast + 3);
                            this.frontLayer.removeAttr(1);
                        }
                        else if (this.facing == 1) {
                            this.frontLayer.setAnim(fast + 5);
                            this.frontLayer.removeAttr(1);
                        }
                    }
                    else {
                        // Ties go to horizontal. Example: a move of (2, -2) faces by x.
                        final boolean horizontal = absX >= absY;
                        if (horizontal) {
                            if (movedX > 0) {
                                this.facing = 8;
                                this.frontLayer.setAnim(fast + 4);
                                this.frontLayer.addAttr(1);
                            }
                            else {
                                this.facing = 4;
                                this.frontLayer.setAnim(fast + 4);
                                this.frontLayer.removeAttr(1);
                            }
                        }
                        else if (movedY > 0) {
                            this.facing = 2;
                            this.frontLayer.setAnim(fast + 3);
                            this.frontLayer.removeAttr(1);
                        }
                        else {
                            this.facing = 1;
                            this.frontLayer.setAnim(fast + 5);
                            this.frontLayer.removeAttr(1);
                        }
                    }
                }
            }
            else {
                // Standing still shows the idle frame and resets holdSteps, so the next walk
                // starts slow.
                this.updateAnimation();
            }
            // Update interaction state and handle selections.
            // Detect special tiles, NPCs, and interactables
            final int chestIndex = Limits.instance.findChestAt(this.position);
            // findPushableObject writes the push direction into lastPosition. The push code below
            // reads 4 and 8 from it.
            final int pushIndex = Limits.instance.findPushableObject(this.position, this.lastPosition);
            // The nearest NPC within reach of the position, or null.
            final Monster npc = Limits.instance.findNpcNear(this.position);
            final boolean triggered = Limits.instance.isInTrigger(this.position);
            final int mapGroup = EventScene.instance.getMapGroup();
            // Each special area counts only in map group 1. The check for specialTilesA writes the
            // same condition as a range.
            final boolean specialB = 1 == mapGroup && BattleScreen.containsPoint(this.specialTilesB, this.position[0], this.position[1]);
            final boolean specialC = 1 == mapGroup && BattleScreen.containsPoint(this.specialTilesC, this.position[0], this.position[1]);
            final boolean specialA = 1 <= mapGroup && mapGroup < 2 && BattleScreen.containsPoint(this.specialTilesA, this.position[0], this.position[1]);
            // Toggle overlay visibility
            if (chestIndex >= 0) {
                // Overlay priority: chest (26), then pushable object (25), then anything else
                // usable (24). The action-key handling below uses a different order.
                this.overlayLayer.setAnim(26);
                this.overlayLayer.removeAttr(32768);
            }
            else if (pushIndex >= 0) {
                this.overlayLayer.setAnim(25);
                this.overlayLayer.removeAttr(32768);
            }
            else if (npc != null || triggered || specialB || specialC || specialA) {
                this.overlayLayer.setAnim(24);
                this.overlayLayer.removeAttr(32768);
            }
            // Action: warp scene
            if (Limits.instance.findWarp(this.position, this.lastPosition)) {
                // Packs the warp target into one int, y in the upper 16 bits and x in the lower
                // 16. Example: target (5, 3) gives 0x30005.
                final int packed = this.lastPosition[1] << 16 | (this.lastPosition[0] & 0xFFFF);
                this.scene.handleEvent(9, packed);
            }
            else if (Limits.instance.findTeleportTarget(this.position, this.lastPosition)) {
                // Starts the two-phase teleport that the pendingAction 4 block at the top of
                // update finishes after the fade.
                this.pendingAction = 4;
                Game.session.requestFade(2, true);
            }
            else {
                // Event tiles fire on contact, without the action key, and take priority over
                // every other interaction below.
                final int eventRow = Limits.instance.findEventAt(this.position);
                if (eventRow >= 0) {
                    // These two events also set the static flag, which stays true after the scene
                    // changes.
                    if (eventRow == 37 || eventRow == 35) {
                        Constants.sawSpecialTile = true;
                    }
                    // Event kind 1 runs a numbered event row. The quest goal events below use the
                    // same kind.
                    this.scene.handleEvent(1, eventRow);
                }
                else {
                    // Inside a type 12 area the current quest's goal event runs by itself if its
                    // flag is not set yet.
                    if (Limits.instance.isInType12(this.position)) {
                        final int questNo = Game.session.getCurrentQuest();
                        final int goalEvent = Game.questTable.getGoalEvent(questNo);
                        // A negative goal means the quest has none. A goal already done lets the
                        // other interactions run as usual.
                        if (goalEvent >= 0 && !Game.session.hasFlag(questNo, goalEvent)) {
                            this.scene.handleEvent(1, goalEvent);
                            // Leaves the interaction block only, so the key sequences and sprite
                            // refresh below still run this frame.
                            break interaction;
                        }
                    }
                    // Game.keys is read here, not keysHeld, so a held action key triggers an
                    // interaction only on the frame it is read as set.
                    if ((Game.keys & 0x4020) != 0x0) {
                        // Action priority: chest, healing trigger, pushable object, NPC, then
                        // specialTilesB, C and A. Only the first match runs.
                        if (chestIndex >= 0) {
                            this.updateAnimation();
                            // openChest also leaves an item id in lastPosition; it is used only
                            // when the chest gives no reward.
                            boolean rewarded = Limits.instance.openChest(chestIndex, this.lastPosition);
                            if (rewarded) {
                                final int goalEvent = Game.questTable.getGoalEvent(Game.session.getCurrentQuest());
                                if (goalEvent >= 0) {
                                    this.scene.handleEvent(1, goalEvent);
                                }
                            }
                            else {
                                // The message gets the add result so it can report an item that
                                // could not be added.
                                boolean added = Game.session.addItems(this.lastPosition[0], 1);
                                Game.hud.showMessage(this.lastPosition[0], added);
                                Effects.setBarLabels(72, 72);
                                // Keys are cleared so the same press does not also close or skip
                                // the message window that has just opened.
                                this.menuPending = true;
                                Game.clearKeys();
                            }
                            // Sound 3 plays whether or not the chest gave a reward.
                            Game.playSound(3, false);
                        }
                        else if (triggered) {
                            // The trigger spot acts as a rest point: it places a marker and
                            // refills HP and MP with amounts large enough to fill both.
                            this.updateAnimation();
                            Limits.instance.placeMarker(this.position);
                            Game.session.restoreHp(9999);
                            Game.session.restoreMp(999);
                            Game.hud.showDefaultMessage();
                            Effects.setBarLabels(72, 72);
                            this.menuPending = true;
                            Game.clearKeys();
                            Game.playSound(3, false);
                        }
                        else if (pushIndex >= 0) {
                            // Type 8 blocks movement through canMove and the check above. It ends
                            // only when the push animation finishes.
                            this.pendingTransition[0] = 8;
                            // The player sprite is hidden and the push sprite shown in its place,
                            // at the same position.
                            this.frontLayer.addAttr(32768);
                            this.backLayer.removeAttr(32768);
                            this.backLayer.setPosFrom(this.position);
                            // Directions 4 and 8 share animation 9 and differ by mirroring. Any
                            // other direction uses animation 10.
                            if (this.lastPosition[0] == 4) {
                                this.backLayer.setAnimForce(9);
                                this.backLayer.removeAttr(1);
                            }
                            else if (this.lastPosition[0] == 8) {
                                this.backLayer.setAnimForce(9);
                                this.backLayer.addAttr(1);
                            }
                            else {
                                this.backLayer.setAnimForce(10);
                                this.backLayer.removeAttr(1);
                            }
                            // After the swap, frontLayer is the push sprite, so the transition
                            // code watches its animation and the frame refresh advances it.
                            final Sprite swap = this.frontLayer;
                            this.frontLayer = this.backLayer;
                            this.backLayer = swap;
                            // Bounds are computed at once so the area under the push sprite is
                            // redrawn on this frame.
                            this.frontLayer.computeBounds();
                            Limits.instance.invalidateRect(this.frontLayer.bounds);
                            // The object is unlocked as soon as the push starts, not when its
                            // animation ends.
                            Limits.instance.unlockObject(pushIndex);
                            Game.playSound(13, false);
                            Effects.setBarLabels(72, 72);
                        }
                        else if (npc != null) {
                            this.updateAnimation();
                            // The NPC opens its own window. menuPending restores the labels once
                            // the window closes.
                            npc.activate();
                            Effects.setBarLabels(72, 72);
                            this.menuPending = true;
                        }
                        else if (specialB) {
                            this.updateAnimation();
                            // The three special areas share one dialogue set and differ only in
                            // the text index and in the follow-up that pendingAction will run.
                            Monster.loadDialogue(0);
                            Game.hud.showText(18, 0, 0, true);
                            this.pendingAction = 1;
                            Effects.setBarLabels(72, 72);
                        }
                        else if (specialC) {
                            this.updateAnimation();
                            Monster.loadDialogue(0);
                            Game.hud.showText(19, 0, 0, true);
                            this.pendingAction = 2;
                            Effects.setBarLabels(72, 72);
                        }
                        else if (specialA) {
                            this.updateAnimation();
                            Monster.loadDialogue(0);
                            Game.hud.showText(20, 0, 0, true);
                            this.pendingAction = 3;
                            Effects.setBarLabels(72, 72);
                        }
                    }
                    else {
                        // repel keeps its value from before the tick. A value of 0 means no repel
                        // was active this step.
                        int repel = 0;
                        if (moved) {
                            repel = Game.session.getRepel();
                            // One tick for each moved frame. A repel that runs out on this tick
                            // shows its status window once.
                            Game.session.tick();
                            if (repel != 0 && Game.session.getRepel() == 0) {
                                Game.hud.showStatus(repel);
                                this.updateAnimation();
                                Effects.setBarLabels(72, 72);
                                this.menuPending = true;
                            }
                        }
                        // An active repel doubles both the step period between checks and the
                        // divisor of the chance value.
                        int period = 10;
                        if (repel != 0) {
                            period = 20;
                        }
                        // When both debug flags are set, clearing moved turns off the random
                        // encounter check for this frame.
                        if (Game.needsRedraw && Game.noRandomBattles) {
                            moved = false;
                        }
                        // Step-based random event check
                        if (moved && (repel & 0x8000) == 0x0 && EventScene.instance.getMapGroup() >= 10 && moveCount >= 50 && moveCount % period == 0) {
                            // Example: with no repel, at moveCount 60 the check runs because 60 %
                            // 10 is 0, and calls chance(6). With a repel the period is 20, the
                            // check runs at 60 and calls chance(3).
                            int chanceDiv = 10;
                            if (repel != 0) {
                                chanceDiv = 20;
                            }
                            // Encounters also need flag 5 of group 100. Both conditions must hold
                            // for the counter to reset.
                            if (BattleScreen.chance(moveCount / chanceDiv) && Game.session.hasFlag(100, 5)) {
                                // Resetting the counter makes the next check wait at least 50 more
                                // moved frames.
                                moveCount = 0;
                                this.scene.handleEvent(0, 0);
                                break interaction;
                            }
                        }
                        // With needsRedraw set, key bit 0x40000 starts the same event as a random
                        // encounter, at once.
                        if (Game.needsRedraw && (Game.keys & 0x40000) != 0x0) {
                            this.scene.handleEvent(0, 0);
                        }
                        else if ((Game.keys & 0x80000) != 0x0) {
                            // Key bit 0x80000 prints the done state of flags 0 to 39 for the
                            // current quest to standard output.
                            final int questNo = Game.session.getCurrentQuest();
                            System.out.println("Quest No=" + questNo);
                            for (int qi = 0; qi < 40; ++qi) {
                                boolean done = Game.session.hasFlag(questNo, qi);
                                if (done) {
                                    System.out.println("id=" + qi + " done");
                                }
                                else {
                                    System.out.println("id=" + qi + " -");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Hidden key sequences: A toggles collision checks, B toggles faster movement
        cheatCodes: {
            // While A is active, only the exact next entry advances the sequence. Completing it a
            // second time turns collision checks back on.
            if (this.codeAActive && Game.keys == this.codeSequenceA[this.codeSequenceAIndex]) {
                ++this.codeSequenceAIndex;
                if (this.codeSequenceAIndex >= this.codeSequenceA.length) {
                    this.codeAActive = false;
                    this.codeSequenceAIndex = 0;
                    // Leaving the block here stops the reset branch below from running on the
                    // frame that turned the code off.
                    break cheatCodes;
                }
            }
            // The B sequence is checked only while code A is off.
            if (!this.codeAActive) {
                // Entries are compared with == against the whole key mask. Frames with no key keep
                // the progress, and any other key sends the index back to 0.
                if (Game.keys == this.codeSequenceA[this.codeSequenceAIndex]) {
                    ++this.codeSequenceAIndex;
                    if (this.codeSequenceAIndex >= this.codeSequenceA.length) {
                        this.codeAActive = true;
                        this.codeSequenceAIndex = 0;
                    }
                }
                else if (Game.keys != 0) {
                    this.codeSequenceAIndex = 0;
                }
                // Completing B while it is active restores the defaults that the static
                // initializer sets.
                if (this.codeBActive && Game.keys == this.codeSequenceB[this.codeSequenceBIndex]) {
                    ++this.codeSequenceBIndex;
                    if (this.codeSequenceBIndex >= this.codeSequenceB.length) {
                        this.codeBActive = false;
                        Constants.stepSize = 1;
                        Constants.probeDistance = 6;
                        this.codeSequenceBIndex = 0;
                        break cheatCodes;
                    }
                }
                if (!this.codeBActive) {
                    if (Game.keys == this.codeSequenceB[this.codeSequenceBIndex]) {
                        ++this.codeSequenceBIndex;
                        if (this.codeSequenceBIndex >= this.codeSequenceB.length) {
                            this.codeBActive = true;
                            // The probe reach stays the same as the default, 2 * 3 = 6, while each
                            // step covers twice the distance.
                            Constants.stepSize = 2;
                            Constants.probeDistance = 3;
                            this.codeSequenceBIndex = 0;
                        }
                    }
                    else if (Game.keys != 0) {
                        this.codeSequenceBIndex = 0;
                    }
                }
            }
        }
        // Advance animation and refresh cursor.
        // Sync world position and update overlay
        this.getPosition(this.position);
        // The old and new bounds are both invalidated, so the area the overlay leaves and the area
        // it enters are redrawn.
        Limits.instance.invalidateRect(this.overlayLayer.bounds);
        // The overlay follows the front layer's position, which may have changed this frame
        // through a move, a transition or a swap.
        this.overlayLayer.setPosFrom(this.position);
        this.overlayLayer.advanceFrame();
        this.overlayLayer.computeBounds();
        Limits.instance.invalidateRect(this.overlayLayer.bounds);
        // Update active sprite and cursor
        Limits.instance.invalidateRect(this.frontLayer.bounds);
        // frontLayer is advanced after the invalidation so both the old and the new frame's
        // rectangles are repainted.
        this.frontLayer.advanceFrame();
        this.frontLayer.computeBounds();
        Limits.instance.invalidateRect(this.frontLayer.bounds);
    }

    // Copy front sprite position into the supplied array
    public final void getPosition(int[] pos) {
        // During a push the position comes from the push sprite, since it is swapped into
        // frontLayer.
        this.frontLayer.copyPos(pos);
    }

    // Move the scroll target and front sprite to the position
    public final void moveTo(int[] pos) {
        // Does not update the cursor tile; the callers that need it call setCursorTile first.
        Limits.instance.setScrollTarget(pos);
        this.frontLayer.setPosFrom(pos);
    }

    // Place the player at the start point with the given index and refresh sprite position
    public final void placeAtStart(int entry) {
        // this.position is overwritten here. Update refreshes it from the sprite before each use,
        // so the value does not leak into the movement code.
        Limits.instance.findStartPoint(this.position, entry);
        Limits.instance.setCursorTile(this.position[0], this.position[1]);
        this.moveTo(this.position);
    }

    // Transition between scene states and enable or disable layers
    public final boolean setState(int newState) {
        // Setting the current state again does nothing and returns false.
        if (this.state == newState) {
            return false;
        }
        this.state = newState;
        // States 1 to 3 take both sprites out of the session. update and paint also return early
        // in these states.
        if (this.state == 1 || this.state == 2 || this.state == 3) {
            Game.session.removeSprite(this.frontLayer);
            Game.session.removeSprite(this.backLayer);
        }
        else {
            Game.session.addSprite(this.frontLayer);
            Game.session.addSprite(this.backLayer);
        }
        // Only state 1 can return true, and only when releasing a bank reported a change. Every
        // other state restores both banks and returns false.
        boolean changed = false;
        if (this.state == 1) {
            changed = this.frontBank.releaseImages();
            // The calls are made separately so that the back bank is released even when the front
            // bank already reported a change.
            if (this.backBank.releaseImages()) {
                changed = true;
            }
        }
        else {
            // The banks keep their raw data from loadKeepRaw, so the images can be rebuilt after a
            // release in state 1.
            this.frontBank.restoreImages();
            this.backBank.restoreImages();
        }
        return changed;
    }

    /**
     * Returns the sprite now in the front slot. During a push this is the push sprite.
     */
    public final Sprite getFrontLayer() {
        return this.frontLayer;
    }

    /**
     * May differ from the bank of getFrontLayer's sprite while the layers are swapped.
     */
    public final ImageBank getFrontBank() {
        return this.frontBank;
    }

    /**
     * The bank loaded from the /TVC record, whatever sprite is in the back slot.
     */
    public final ImageBank getBackBank() {
        return this.backBank;
    }

    /**
     * Lets the scene hold off the next random encounter; the check needs at least 50 moved frames.
     */
    public final void resetMoveCount() {
        this.moveCount = 0;
    }

    // Return true when no transition is pending
    public final boolean canMove() {
        // Types 5, 6, 7 and 9 clear this after their frame count, and type 8 after its animation
        // finishes.
        if (this.pendingTransition[0] == 0) {
            return true;
        }
        return false;
    }
}
