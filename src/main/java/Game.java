import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
    static TextUtil gfx;
    static TextUtil ui;
    static TextUtil text;
    static TextUtil imageBank;
    static TextUtil hudFont;
    /** The dialogue box. */
    static TextUtil hud;
    static TextUtil messages;
    /** The title and soft-key bar. */
    static Effects titleBar;
    static Effects sound;
    static Effects audio;
    static Effects hintBar;

    // ---- tables ----

    static ItemTable items;
    static ItemTable usableItems;
    static ItemTable names;
    static ItemTable nameTable;
    static ItemTable equipment;
    static ItemTable itemTable;
    static ItemTable texts;
    static RecordTable skills;
    static RecordTable magicTable;
    static RecordTable recordTable;
    static RecordTable records;
    static RecordTable skillTable;
    static RecordTable itemDb;
    static QuestData questTable;
    static QuestData mapTable;
    static QuestData textTable;
    static QuestData itemInfo;
    static int[][] levelData;

    // ---- the game state ----

    static GameSession progress;
    static GameSession resources;
    static GameSession player;
    static GameSession session;
    static GameSession world;
    static GameSession instance;
    static GameSession roster;
    static GameSession playerData;
    static GameSession images;
    static GameSession effects;
    static GameSession scheduler;

    public Game() {
    }

    public void run() {
    }

    void pause() {
    }

    void resume() {
    }

    void destroy() {
    }

    protected void paint(Graphics g) {
    }

    // ---- core (issue 3) ----

    // ---- state (issue 4) ----

    // ---- field (issue 5) ----

    // ---- field menu (issue 6) ----

    // ---- town (issue 7) ----

    // ---- battle (issue 8) ----
}
