import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and main loop, and the objects the scenes share: input masks, the screen
 * buffer, the scene tree, sound, text and the game's tables and state.
 */
public class Game extends Canvas implements Runnable {

    // ---- drawing ----

    /** The screen buffer's Graphics, translated by (0, 20); scenes may swap it for another. */
    static Graphics graphics;
    /** The canvas itself. */
    static Game display;

    // ---- input: the keys newly pressed, auto-repeated and held this tick ----

    static int keys;
    static int pressed;
    static int keysHeld;

    // ---- flags and counters ----

    /** Set while the game resumes after a pause; counts down each tick. */
    static int pauseTicks;
    /** The cheat flag, set by the title screen's key codes. */
    static boolean needsRedraw;
    static boolean running = true;
    static int frameCounter;
    boolean paused;

    // ---- scenes ----

    static Scheduler screens;

    // ---- text and panels ----

    static TextUtil font;
    /** The dialogue box. */
    static TextUtil hud;
    /** The title and soft-key bar. */
    static Effects titleBar;

    // ---- tables ----

    static ItemTable items;
    static ItemTable equipment;
    static RecordTable skills;
    static QuestData questTable;
    static int[][] levelData;

    // ---- the game state ----

    static GameSession session;

    /**
     * Sets up the full-screen canvas and its buffer, the tables and the game state, the text
     * objects and the title bar, and starts the title scene with its intro.
     */
    public Game() {
        display = this;
        setFullScreenMode(true);
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
        // With this translate, scene y 0 is buffer row 20 and the bar above is y -20 to -1; the
        // clip in update starts at -20 for that reason and covers the whole 176 x 220 buffer.
        graphics.translate(0, 20);
        ImageBank.setGraphics(graphics);
        screens = new Scheduler();
        loadTables();
        byte[] menu = BattleScreen.readResourceBytes("/MM");
        ImageBank fontBank = new ImageBank();
        fontBank.load(BattleScreen.extractRecord(menu, 3), 0);
        fontBank.loadFontTable(BattleScreen.extractRecord(menu, 4));
        byte[] uiText = BattleScreen.readResourceBytes("/UT");
        font = new TextUtil();
        font.loadPageData(uiText);
        // The dialogue box: its own pages (the UI pages until the field loads others) and slots.
        hud = new TextUtil();
        hud.loadPageData(uiText);
        hud.initLayout();
        hud.loadPages(fontBank);
        titleBar = new Effects();
        titleBar.init();
        // The title scene is appended last, once every shared object above exists.
        screens.append(new GameMenu(0));
    }

    public void run() {
        new GameLoop(this).run();
    }

    void pause() {
        paused = true;
        // Sounds stop on pause; resume does not start them again.
        session.stopSounds();
    }

    void resume() {
        paused = false;
        // pauseTicks then counts down once per tick in update.
        pauseTicks = 10;
    }

    void destroy() {
        session.stopSounds();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ---- core ----

    /** The screen buffer graphics draws into (before a scene swaps it). */
    private static Image screen;
    /** Key bits gathered from key events since the last tick: new presses, repeats, keys down. */
    private static int newKeys;
    private static int repeatKeys;
    private static int downKeys;
    /** The scene changeScene asked for (-1 none) and its flag, applied at the end of the tick. */
    private static int nextScene = -1;
    private static boolean nextSceneFlag;
    /**
     * The file-name template of the party members' sprite banks: char 5 is the member digit, so the
     * files are /Char0 to /Char4.
     */
    static char[] resourceName = {'/', 'C', 'h', 'a', 'r', '0'};
    /**
     * Resources the title reads ahead (names without the '/'): 0-7 during the intro (the sounds it
     * then loads are among them), 8-15 during the splash, the rest behind the loading bar.
     */
    static String[] resourceFiles = {"snd2.wav", "snd3.wav", "snd4.wav", "snd5.wav", "snd25.wav", "MM", "UI",
        "UT", "snd18.wav", "snd11.wav", "snd12.wav", "snd13.wav", "snd15.wav", "snd16.wav", "snd17.wav",
        "snd19.wav", "snd20.wav", "snd21.wav", "snd22.wav", "snd23.wav", "snd24.wav", "snd26.wav",
        "snd27.wav", "tables"};
    /**
     * Marquee offset and direction of each text slot (TextUtil's scrolling text), and of the one
     * shared marquee; the field menu resets slots 0 and 1.
     */
    static int[] marqueeOffsets = new int[5];
    static int[] marqueeDirs = new int[5];
    static int marqueeOffset;
    static int marqueeDir;
    /** Set while the title's promotion screen is open. */
    static boolean promoActive;

    /**
     * One tick: latches the keys, runs the scenes' logic and the dialogue box, draws the scenes,
     * the dialogue box and the title bar into the buffer and puts it on the screen; then applies a
     * scene change asked for during the tick, and ends the MIDlet once running is false.
     */
    static void update() {
        if (!running) {
            return;
        }
        // The masks are rebuilt every tick, so a key counts as new for one tick only.
        keys = pressed = keysHeld = 0;
        pollInput();
        screens.updateAll(screens.first);
        hud.update();
        // Drawing during the logic (Limits bakes its map buffer) and the sprites aim ImageBank at
        // their own Graphics: each draw pass starts on the screen buffer again.
        graphics.setClip(0, -20, 176, 220);
        ImageBank.setGraphics(graphics);
        screens.paintAll(screens.first);
        session.paintSprites();
        ImageBank.setGraphics(graphics);
        screens.paintOverAll(screens.first);
        hud.render();
        // The clip is set again before the title bar, whatever the passes above left it at.
        graphics.setClip(0, -20, 176, 220);
        titleBar.paint();
        display.flush();
        // Applied after the frame is drawn, so the old scene finishes its tick and its frame
        // first; only the top scene is replaced, the ones under it stay.
        if (nextScene >= 0) {
            screens.remove(screens.first);
            screens.first = nextScene == 0 ? (BaseScene) new GameMenu(1) : new EventScene(nextSceneFlag);
            nextScene = -1;
        }
        ++frameCounter;
        if (pauseTicks > 0) {
            --pauseTicks;
        }
        // running may be cleared during the tick; the MIDlet ends only after this tick's frame is
        // on the screen.
        if (!running) {
            GloftNNJA.instance.notifyDestroyed();
        }
    }

    /** While paused: puts the buffer on the screen again. */
    static void render() {
        display.flush();
    }

    /** Asks for a new top scene (0 the title menu, 1 the field with flag), made at the end of the tick. */
    static void changeScene(int id, boolean flag) {
        nextScene = id;
        nextSceneFlag = flag;
    }

    /** Drops this tick's key presses, so code later in the tick does not act on them again. */
    static void clearKeys() {
        // keysHeld is left as it is, so checks on held keys still see this tick's keys.
        keys = pressed = 0;
    }

    /**
     * Adds the keys gathered from key events since they were last taken; update takes them at the
     * start of each tick.
     */
    static void pollInput() {
        // Locked on the canvas, as the key handlers are (display is this), so a key event cannot
        // land between the ORs and the clearing below and be lost.
        synchronized (display) {
            keys |= newKeys;
            pressed |= newKeys | repeatKeys;
            // newKeys is added as well, so a key pressed and released between two ticks still
            // reads as held for that one tick.
            keysHeld |= downKeys | newKeys;
            // downKeys is not cleared here: a key stays held until keyReleased takes its bit off.
            newKeys = repeatKeys = 0;
        }
    }

    /** Puts the buffer on the screen now. */
    void flush() {
        // serviceRepaints returns only once paint has run, so the next tick does not draw into the
        // buffer while it is being copied.
        repaint();
        serviceRepaints();
    }

    /** Plays sound id (looping or once) when sound is on; see GameSession.playSound. */
    static void playSound(int id, boolean loop) {
        session.playSound(id, loop);
    }

    protected void keyPressed(int code) {
        synchronized (this) {
            newKeys |= keyBit(code);
            downKeys |= keyBit(code);
        }
    }

    protected void keyRepeated(int code) {
        synchronized (this) {
            repeatKeys |= keyBit(code);
        }
    }

    protected void keyReleased(int code) {
        synchronized (this) {
            downKeys &= ~keyBit(code);
        }
    }

    /**
     * The mask bit of a key: digits 0-9 are bits 0-9, then up 0x400, down 0x800, left 0x1000, right
     * 0x2000, fire 0x4000, right soft key 0x8000, left soft key 0x10000, '*' 0x40000, '#' 0x80000.
     */
    private int keyBit(int code) {
        // Example: KEY_NUM3 gives 1 << 3 = 0x8.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (code - KEY_NUM0);
        }
        switch (code) {
            case KEY_STAR:
                return 0x40000;
            case KEY_POUND:
                return 0x80000;
            case -6:
                return 0x10000;
            case -7:
                return 0x8000;
        }
        int action;
        // getGameAction throws IllegalArgumentException for a code that is no key; such a code
        // gets no bit.
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 0x400;
            case DOWN:
                return 0x800;
            case LEFT:
                return 0x1000;
            case RIGHT:
                return 0x2000;
            case FIRE:
                return 0x4000;
        }
        return 0;
    }

    // ---- state ----

    /**
     * Loads the data tables from the "/tables" pack (records: 0 items, 1 equipment, 2 magic, 3
     * quests, 4 EXP table, 5 chests) and creates the game state with a new game. Call once at start.
     */
    static void loadTables() {
        byte[] pack = BattleScreen.readResourceBytes("/tables");
        (items = new ItemTable(0)).load(BattleScreen.extractRecord(pack, 0), 0);
        (equipment = new ItemTable(1)).load(BattleScreen.extractRecord(pack, 1), 0);
        (skills = new RecordTable()).load(BattleScreen.extractRecord(pack, 2), 0);
        (questTable = new QuestData()).load(BattleScreen.extractRecord(pack, 3), 0);
        // EXP table: u8 rows, u8 columns, then s32 values row by row; row level - 2 holds each
        // member's EXP total for that level.
        byte[] exp = BattleScreen.extractRecord(pack, 4);
        // Example: 3 rows of 5 columns; value i = 7 goes to row 1, column 2, and is read at byte 2
        // + 4 * 7 = 30.
        levelData = new int[exp[0]][exp[1]];
        for (int i = 0; i < exp[0] * exp[1]; i++) {
            levelData[i / exp[1]][i % exp[1]] = BattleScreen.readInt(exp, 2 + 4 * i);
        }
        GameSession.loadChests(BattleScreen.extractRecord(pack, 5));
        Monster.loadTables(BattleScreen.readResourceBytes("/NPC"), 0);
        session = new GameSession();
        session.newGame(false);
    }

    /** A save slot's bytes are a snapshot (header checked); null and other bytes are not. */
    static boolean isValidSave(byte[] data) {
        // The snapshot is big-endian (DataOutputStream).
        return data != null && data.length > 4
                && (data[0] << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff) == GameSession.SAVE_MAGIC;
    }

    static boolean hasItem(int id) {
        return session.getItemCount(id) > 0;
    }

    /** Main quests (below 200) are not offered on the quest board. */
    static boolean isExcluded(int questId) {
        return questId < 200;
    }

    // ---- field ----

    /** Sorts a[lo..hi] by y, lowest first (insertion sort, stable). */
    static void sortByY(Sprite[] a, int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            Sprite s = a[i];
            int j = i - 1;
            // The strict > keeps sprites of equal y in list order, so their overlap does not
            // change from frame to frame.
            for (; j >= lo && a[j].getY() > s.getY(); j--) {
                a[j + 1] = a[j];
            }
            a[j + 1] = s;
        }
    }

    /** Redraws the whole field on the next frame (the dialogue box during an event). */
    static void refresh() {
        if (Limits.instance != null) {
            Limits.instance.invalidateScreenRect(Limits.SCREEN_RECT);
        }
    }

    // ---- field menu ----

    /**
     * The debug toggle on the field menu's eighth system row (shown only with the cheat flag):
     * while both are set, walking starts no random battle (Constants).
     */
    static boolean noRandomBattles;
}
