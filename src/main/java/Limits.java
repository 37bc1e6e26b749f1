/*
 * Loads a tiled field map from packed resource records and keeps it drawn in an off-screen buffer
 * for the field screen. A load runs either all at once through loadMap or as ten steps through
 * dispatchPhase, which update calls once per tick. Both paths read the object list, chip banks,
 * tile layers, object banks and sprites from one record in the same order, then build sprites for
 * switches, chests, blocks and NPCs. paint copies the dirty part of the buffer to the screen,
 * redrawing the whole buffer or only the scrolled edges as redrawFlags asks, and paintOver draws
 * what sits over Game's sprites. The other public methods answer position queries against
 * mapObjects and attributes, manage up to 30 script-driven sprites, and switch screen modes by
 * re-baking the buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor publishes the new scene in instance, and onStop sets it back to null.
 */
public final class Limits extends BaseScene {
    /**
     * Resource name template shared across loads; selectMapPack overwrites index 4 with the pack
     * digit before building the String.
     */
    private static char[] mapPackName;
    /**
     * Object bank kinds 6 and above index this table with kind - 6 to pick a record in /TVC: kind
     * 6 reads record 2 and kind 11 reads record 10.
     */
    private static final int[] TVC_INDICES;
    /**
     * Whole /TVC resource, read on first use by bank loading or getTvcData and dropped at the end
     * of each load so it is not held while the map is shown.
     */
    private byte[] tvcData;
    /**
     * Whole /MOJ resource, holding the records for object bank kinds 0 to 5; cached during a load
     * and released by finishLoad and loadMap.
     */
    private byte[] mojData;
    /**
     * Scratch output array handed to parseAsprite for banks of kind 11 and above; its contents are
     * not read back here.
     */
    private final int[] spriteParams = new int[5];
    /**
     * Set by the constructor and cleared by onStop; update also reaches the active sprites through
     * it.
     */
    public static Limits instance;
    /**
     * Visible field area in screen pixels as left, top, right, bottom; widths and heights are
     * taken as right minus left and bottom minus top throughout.
     */
    public static final int[] SCREEN_RECT;
    /**
     * The off-screen buffer covers 11 tiles of 18 pixels, one tile more than the screen on each
     * axis, so any fine offset from 0 to 17 pixels still has buffer behind it.
     */
    public static final int[] BUFFER_RECT;
    /**
     * Map number reduced modulo 62; selectMapPack turns it into a pack file and record, and maps
     * 61 and 16 get their own overlay handling in setScreenMode.
     */
    private int mapId;
    /**
     * Which of the record's object sections is merged into mapObjects; section 0 uses the first
     * section block.
     */
    private int section;
    /**
     * Off-screen buffer and its Graphics, both obtained from the session; tiles and baked sprites
     * are drawn here and paint copies parts of it to the screen.
     */
    private Image mapImage;
    private Graphics gfx;
    /**
     * Three tint bytes taken from the start of the map record and passed to ImageBank.setTint
     * while chip and object images are built.
     */
    private byte[] paletteRgb = new byte[3];
    /**
     * One tile image bank per chip kind byte in the record; layerChips holds an index into this
     * array for each layer and each overlay.
     */
    private ImageBank[] chipBanks;
    /**
     * A tile byte t is drawn only when t / chipColumns < chipRows, so with 10 and 10 tiles 0 to 99
     * are drawn and 100 to 255 leave the cell as it was.
     */
    private int chipColumns = 10;
    private int chipRows = 10;
    /**
     * Chip kind of each bank, already reduced modulo 10, kept so reloadChips can rebuild a bank
     * from /MC.
     */
    private int[] chipKinds;
    /**
     * Map width in tiles; also the row stride of every layer and of attributes.
     */
    private int mapCols;
    private int mapRows;
    /**
     * Layers below lowerLayerCount are drawn under sprites; the next upperLayerCount layers are
     * drawn over them, and layerTotal is the sum of both.
     */
    private int lowerLayerCount;
    private int upperLayerCount;
    /**
     * Number of screen-fixed overlay grids; their chip bank indices follow the layer entries in
     * layerChips.
     */
    private int overlayCount;
    private int layerTotal;
    /**
     * Chip bank index per layer followed by one per overlay, so overlay i uses
     * layerChips[layerTotal + i].
     */
    private byte[] layerChips;
    /**
     * Each layer is mapCols * mapRows tile bytes in row-major order, indexed as col + row *
     * mapCols.
     */
    private byte[][] layers;
    /**
     * Each overlay is a fixed 10 by 11 grid of 110 tile bytes, independent of the map size.
     */
    private byte[][] overlays;
    /**
     * One walk attribute byte per tile; null when the record's attribute flag is zero, in which
     * case movement checks only look at objects and NPCs.
     */
    private byte[] attributes;
    /**
     * tileX and tileY are the view origin rounded down to a multiple of 18; they mark the map
     * pixel shown at the buffer's top-left corner.
     */
    private int tileX;
    private int tileY;
    /**
     * fineX and fineY are the view origin modulo 18, the offset inside the buffer at which the
     * screen copy starts.
     */
    private int fineX;
    private int fineY;
    /**
     * Top-left corner of the visible 180 by 180 area in map pixels; sprites in map coordinates are
     * shifted by these values to reach the screen.
     */
    private int viewX;
    private int viewY;
    // bits 0-3: edges to redraw after a one-tile scroll, 0x10: full redraw, 0x20: fine offset changed
    private int redrawFlags;
    /**
     * Screen rectangle still to be copied from the buffer, grown by the invalidate methods; paint
     * and paintOver use it and then empty it.
     */
    private int[] dirtyRect = new int[4];
    /**
     * Scratch rectangle and point reused by many methods; their contents do not survive from one
     * call to the next.
     */
    private int[] tempRect = new int[4];
    private int[] tempPoint = new int[2];
    /**
     * Up to 8 indices of type 10 objects whose param bit 0x10000 is clear, the first choice when a
     * sub-quest box is picked.
     */
    private int[] hiddenBoxes = new int[8];
    /**
     * Up to 8 indices of all type 10 objects, used for the sub-quest box when no entry in
     * hiddenBoxes exists.
     */
    private int[] treasureBoxes = new int[8];
    /**
     * Sprite image banks for this map; the bank of kind 0 sits at objectBankIndex and draws every
     * switch, chest, block and marker sprite.
     */
    private ImageBank[] objectBanks;
    private int objectBankIndex;
    /**
     * Each count is the number of filled entries in the matching sprite array; the arrays may be
     * longer than the counts.
     */
    private int staticCount;
    private Sprite[] staticObjects;
    private int eventCount;
    private Sprite[] eventSprites;
    private int upperCount;
    private Sprite[] upperSprites;
    private int pickupCount;
    private Sprite[] pickups;
    private int npcCount;
    /**
     * Param of each type 14 object, collected while mapObjects is built; it has room for 20.
     */
    private int[] npcIds = new int[20];
    /**
     * Filled by Monster.countMatches in parallel with npcIds; an entry below zero makes NPC
     * creation skip that candidate.
     */
    private int[] imageAssetIds = new int[20];
    private Monster[] npcs;
    /**
     * Index of the kind 0 object bank, or -1 when the map loads none, in which case no marker
     * sprite is made.
     */
    private int markerBankIndex;
    /**
     * Sprite placed by placeMarker, built from the kind 0 bank with animation 16.
     */
    private Sprite marker;
    /**
     * Sprites handed to scripts by slot number; update animates every non-null slot in modes 0 and
     * 2.
     */
    private Sprite[] activeObjects = new Sprite[30];
    /**
     * Column, row and attribute of the tile last passed to setCursorTile, then a level flag that
     * changes only on attribute 255 (to 0) or 4 (to 1); checkMoveTo compares target tiles with it.
     */
    private int[] cursorTile = new int[4];
    // each entry: type, x, y, parameter, extra data
    private int[][] mapObjects;
    /**
     * Mode 0 animates and draws the live field, mode 4 shows the overview map drawn into the
     * buffer, other non-zero modes show the buffer with sprites baked in (modes 1 and 2 also with
     * an overlay), and modes 1 and 3 report a zero view origin.
     */
    private int screenMode;
    /**
     * Map pixel rectangles as left, top, right, bottom, used only on map 16: when the player
     * stands in none of them, setScreenMode draws overlay 1 instead of overlay 0.
     */
    private final int[][] zoneRects = {{0, 215, 165, 900}, {165, 270, 740, 576}, {165, 576, 310, 900}, {310, 650, 490, 900},
            {490, 800, 710, 900}, {625, 720, 710, 800}};
    /**
     * Pack number plus one of the data held in packData, so 0 means no pack is held.
     */
    private int loadedPack;
    /**
     * Record number inside the selected pack, set by selectMapPack.
     */
    private int packEntry;
    private byte[] packData;
    /**
     * Static read cursor into mapData; each load phase continues from where the previous one left
     * it, so phases 1 to 9 must run in order without gaps.
     */
    private static int readPos;
    private static byte[] mapData;
    /**
     * Reused as a loop bound; after phase 5 it holds the object bank count that phase 6 tests
     * before reading the sprite list.
     */
    private int count;
    /**
     * Number of type 11 objects; each gets a pickup sprite in phase 7.
     */
    private int switchCount = 0;
    /**
     * Number of objects of types 0, 8, 10 and 12; each gets a static sprite in phase 8.
     */
    private int chestCount = 0;
    /**
     * Type 12 objects whose param is not the current quest; they are left out of mapObjects.
     */
    private int skippedCount = 0;
    /**
     * Stage number read from EventScene at phase 2, keying chest and block state in the session.
     */
    private int stage;
    private int loopIndex = 0;
    /**
     * Array sizes found by the first pass of loadSprites; pickupTotal and staticTotal start at
     * switchCount and chestCount so phases 7 and 8 have room.
     */
    private int eventTotal = 0;
    private int upperTotal = 0;
    private int pickupTotal;
    private int staticTotal;

    static {
        mapPackName = new char[]{'/', 'm', 'a', 'p', '0'};
        TVC_INDICES = new int[]{2, 3, 5, 6, 7, 10};
        SCREEN_RECT = new int[]{0, 0, 180, 180};
        BUFFER_RECT = new int[]{0, 0, 198, 198};
        readPos = 0;
    }

    private void selectMapPack() {
        int pack;
        // Maps mapId ranges to packs 0 to 8 and a record inside the pack: for example mapId 17
        // lies in 14 to 21, so pack 2 and record 17 - 14 = 3.
        if (mapId >= 0 && mapId < 10) {
            pack = 0;
            packEntry = mapId;
        } else if (10 <= mapId && mapId < 14) {
            pack = 1;
            packEntry = mapId - 10;
        } else if (14 <= mapId && mapId < 22) {
            pack = 2;
            packEntry = mapId - 14;
        } else if (22 <= mapId && mapId < 28) {
            pack = 3;
            packEntry = mapId - 22;
        } else if (28 <= mapId && mapId < 34) {
            pack = 4;
            packEntry = mapId - 28;
        } else if (34 <= mapId && mapId < 40) {
            pack = 5;
            packEntry = mapId - 34;
        } else if (40 <= mapId && mapId < 46) {
            pack = 6;
            packEntry = mapId - 40;
        } else if (46 <= mapId && mapId < 54) {
            pack = 7;
            packEntry = mapId - 46;
        } else {
            pack = 8;
            packEntry = mapId - 54;
        }
        // A different pack frees the held data first, so at most one pack is in memory; asking for
        // the same pack again keeps packData and skips the read.
        if (loadedPack != 0 && loadedPack != pack + 1) {
            packData = null;
            System.gc();
        }
        if (packData == null) {
            // Adding 48 turns the pack number into its ASCII digit, so pack 2 reads the resource
            // /map2.
            mapPackName[4] = (char) (pack + 48);
            String name = new String(mapPackName);
            System.out.println(new StringBuffer().append("_mappack_filename ").append(name).toString());
            packData = BattleScreen.readResourceBytes(name);
            loadedPack = pack + 1;
        }
    }

    Limits() {
        mapImage = Game.session.getMapImage();
        gfx = Game.session.getMapGraphics();
        instance = this;
    }

    /**
     * Event sprites and pickups are removed from Game's list before their arrays go; statics and
     * upper sprites are never added there. NPCs are removed from the scene tree.
     */
    private void clearMap() {
        Game.hud.loadEncodedPages(null, 0);
        mapObjects = null;
        chipBanks = null;
        chipKinds = null;
        layerChips = null;
        layers = null;
        overlays = null;
        attributes = null;
        staticCount = 0;
        staticObjects = null;
        // Event sprites are taken out of Game's list before the array is dropped, otherwise Game
        // would keep drawing sprites of the previous map.
        for (int i = 0; i < eventCount; i++) {
            Game.session.removeSprite(eventSprites[i]);
        }
        eventCount = 0;
        eventSprites = null;
        upperCount = 0;
        upperSprites = null;
        for (int i = 0; i < pickupCount; i++) {
            Game.session.removeSprite(pickups[i]);
        }
        pickupCount = 0;
        pickups = null;
        // NPCs are detached from the scene tree one by one before npcs is cleared.
        for (int i = 0; i < npcCount; i++) {
            Game.screens.remove(npcs[i]);
            npcs[i] = null;
        }
        npcCount = 0;
        npcs = null;
        marker = null;
        // Active slots are emptied so a new map starts with all 30 free.
        BattleScreen.fill(activeObjects, 0, activeObjects.length, null);
        objectBanks = null;
        // Zeroing cursorTile also resets the level flag to 0.
        BattleScreen.fill(cursorTile, 0, cursorTile.length, 0);
        screenMode = 0;
        System.gc();
    }

    private void loadObjects() {
        // Record layout read here: 3 tint bytes, a base object count with 10 bytes per object,
        // then count-prefixed section blocks of 10-byte objects.
        stage = EventScene.instance.getStage();
        System.arraycopy(mapData, readPos, paletteRgb, 0, 3);
        readPos += 3;
        int baseCount = mapData[readPos++] & 0xff;
        int baseStart = readPos;
        readPos += baseCount * 10;
        int sectionCount = mapData[readPos++] & 0xff;
        int sectionStart = readPos;
        loopIndex = 0;
        // Skips whole section blocks until the wanted one: with section 2, blocks 0 and 1 are
        // stepped over and sectionStart points at the objects of block 2.
        while (loopIndex < section) {
            readPos += sectionCount * 10;
            sectionCount = mapData[readPos++] & 0xff;
            sectionStart = readPos;
            loopIndex++;
        }
        // Extra objects for this map come from ResourceIndex, which reports their count and start
        // offset in tempPoint.
        byte[] extra = ResourceIndex.findRecord(mapId, tempPoint);
        int extraCount = tempPoint[0];
        int extraStart = tempPoint[1];
        // First pass only counts type 12 objects whose param is not the current quest, so
        // mapObjects can be sized exactly before the second pass fills it.
        if (baseCount + sectionCount + extraCount > 0) {
            for (int part = 0; part < 3; part++) {
                byte[] source;
                if (part == 0) {
                    count = baseCount;
                    source = mapData;
                    readPos = baseStart;
                } else if (part == 1) {
                    count = sectionCount;
                    source = mapData;
                    readPos = sectionStart;
                } else {
                    count = extraCount;
                    source = extra;
                    readPos = extraStart;
                }
                for (int n = 0; n < count; n++) {
                    // Each 10-byte object holds shorts for type at 0, x at 2, y at 4, param at 6
                    // and extra at 8.
                    int type = BattleScreen.readShort(source, readPos);
                    int param = BattleScreen.readShort(source, readPos + 6);
                    if (type == 12 && Game.session.getCurrentQuest() != param) {
                        skippedCount++;
                    }
                    readPos += 10;
                }
            }
        }
        int hiddenCount = 0;
        int treasureCount = 0;
        // When every object is skipped or there are none, mapObjects stays null and the
        // null-checking queries treat the map as having no objects.
        if (baseCount + sectionCount + extraCount - skippedCount > 0) {
            mapObjects = new int[baseCount + sectionCount + extraCount - skippedCount][5];
            int index = 0;
            for (int part = 0; part < 3; part++) {
                byte[] source;
                if (part == 0) {
                    count = baseCount;
                    source = mapData;
                    readPos = baseStart;
                } else if (part == 1) {
                    count = sectionCount;
                    source = mapData;
                    readPos = sectionStart;
                } else {
                    count = extraCount;
                    source = extra;
                    readPos = extraStart;
                }
                for (int n = 0; n < count; n++) {
                    int type = BattleScreen.readShort(source, readPos);
                    int param = BattleScreen.readShort(source, readPos + 6);
                    if (type == 12 && Game.session.getCurrentQuest() != param) {
                        readPos += 10;
                    } else {
                        mapObjects[index][0] = type;
                        mapObjects[index][1] = BattleScreen.readShort(source, readPos + 2);
                        mapObjects[index][2] = BattleScreen.readShort(source, readPos + 4);
                        mapObjects[index][3] = param;
                        mapObjects[index][4] = BattleScreen.readShort(source, readPos + 8);
                        // Types 12 and 8 count toward chestCount directly, types 0 and 10 are
                        // repacked first and then counted, type 11 and 14 are tallied, and other
                        // types are stored as read.
                        if (mapObjects[index][0] != 12 && mapObjects[index][0] != 8) {
                            if (mapObjects[index][0] != 0 && mapObjects[index][0] != 10) {
                                if (mapObjects[index][0] == 11) {
                                    switchCount++;
                                } else if (mapObjects[index][0] == 14) {
                                    npcIds[npcCount++] = mapObjects[index][3];
                                }
                            } else {
                                // For types 0 and 10 the extra moves into the top half of the
                                // param, so param bit 0x10000 is extra bit 0 and 0x20000 is extra
                                // bit 1; extra is then zeroed to hold the open state later.
                                mapObjects[index][3] &= 0xffff;
                                mapObjects[index][3] |= mapObjects[index][4] << 16;
                                mapObjects[index][4] = 0;
                                if (mapObjects[index][0] == 10) {
                                    if (treasureCount < treasureBoxes.length) {
                                        treasureBoxes[treasureCount++] = index;
                                    }
                                    if ((mapObjects[index][3] & 0x10000) == 0 && hiddenCount < hiddenBoxes.length) {
                                        hiddenBoxes[hiddenCount++] = index;
                                    }
                                }
                                // A type 0 chest with bit 0x20000 whose session chest is already
                                // opened becomes a type 10 box keeping only bit 0x10000 and the
                                // item byte, e.g. param 0x32A05 with chest 5 opened becomes
                                // 0x1002A.
                                if (mapObjects[index][0] == 0 && (mapObjects[index][3] & 0x20000) != 0) {
                                    int chestId = mapObjects[index][3] & 0xff;
                                    if (Game.session.isChestOpened(chestId)) {
                                        mapObjects[index][0] = 10;
                                        int item = mapObjects[index][3] >> 8 & 0xff;
                                        mapObjects[index][3] &= 0x10000;
                                        mapObjects[index][3] |= item;
                                    }
                                }
                                chestCount++;
                            }
                        } else {
                            chestCount++;
                        }
                        readPos += 10;
                        index++;
                    }
                }
            }
        }
        // Sub-quest box: only on maps from 10 up, when the current quest has type 2 and its
        // sub-quest stage is this stage.
        if (mapId >= 10 && 2 == Game.questTable.getQuestType(Game.session.getCurrentQuest())
                && Game.session.getSubQuestStage() == stage) {
            int box = -1;
            // A box is drawn at random only on the first visit to the stage, preferring boxes
            // without bit 0x10000; later visits reuse the index stored in the session.
            if (!Game.session.isStageVisited(stage)) {
                if (hiddenCount > 0) {
                    box = hiddenBoxes[BattleScreen.randomInt(hiddenCount)];
                } else if (treasureCount > 0) {
                    box = treasureBoxes[BattleScreen.randomInt(treasureCount)];
                }
                if (box >= 0) {
                    Game.session.setSubQuestBox(box);
                }
            }
            int boxIndex = Game.session.getSubQuestBox();
            // The stored index must still be a type 10 object; it gets bit 0x40000, which keeps it
            // present in placeObjects and makes openChest give the quest reward.
            if (boxIndex >= 0 && boxIndex < mapObjects.length && mapObjects[boxIndex][0] == 10) {
                mapObjects[boxIndex][3] &= ~0x10000;
                mapObjects[boxIndex][3] |= 0x40000;
            } else {
                System.out.println("Error:Can't set Treasure Box for SubQuest");
            }
        }
        readPos = baseStart;
        // Restarts at the first section count byte, since the passes above left readPos inside
        // whichever list they read last.
        readPos = baseStart + baseCount * 10;
        loopIndex = 0;
        // skip the five object sections to reach the chip list
        while (loopIndex < 5) {
            count = mapData[readPos++] & 0xff;
            readPos += 10 * count;
            loopIndex++;
        }
    }

    /**
     * Phase 3 reads one kind byte per chip bank. kind % 10 selects the record in /MC and is kept
     * in chipKinds so reloadChips can rebuild the bank.
     */
    private void loadChips() {
        // Phase 3 continues at the chip list that phase 2 reached by skipping the five section
        // blocks.
        count = mapData[readPos++] & 0xff;
        System.out.println(new StringBuffer().append("chip cnt=").append(count).toString());
        chipBanks = new ImageBank[count];
        chipKinds = new int[count];
        // All chip records come from one /MC resource; kind 23 for example reads record 3.
        byte[] chipData = BattleScreen.readResourceBytes("/MC");
        for (int i = 0; i < count; i++) {
            int kind = mapData[readPos + i] & 0xff;
            System.out.println(new StringBuffer().append("chip kind=").append(kind).toString());
            int chipKind = kind % 10;
            byte[] bankData;
            if ((bankData = BattleScreen.extractRecord(chipData, chipKind)) == null) {
                System.out.println("Error:cMap 1");
            }
            // Tint is set before each bank is built so its palette images take the map colours; it
            // is switched off after the loop so later image loads are untinted.
            ImageBank.setTint(true, paletteRgb[0], paletteRgb[1], paletteRgb[2]);
            chipBanks[i] = new ImageBank();
            chipBanks[i].load(bankData, 0);
            chipBanks[i].buildPaletteImages(0, 0, -1, -1);
            // Raw data is dropped once the images exist, so reloadChips has to reread /MC to
            // rebuild a bank.
            chipBanks[i].clearData();
            ImageBank.setGraphics(gfx);
            chipKinds[i] = chipKind;
        }
        ImageBank.setTint(false, 0, 0, 0);
        // The loop read kind bytes at readPos + i, so the cursor moves past all of them only here.
        readPos += count;
    }

    /**
     * The phase 4 header gives the width in tiles (mapCols, also the row stride) and the
     * height in tiles (mapRows). Then come the lower, upper and overlay layer counts.
     */
    private void loadLayers() {
        mapCols = mapData[readPos++] & 0xff;
        mapRows = mapData[readPos++] & 0xff;
        lowerLayerCount = mapData[readPos++] & 0xff;
        upperLayerCount = mapData[readPos++] & 0xff;
        overlayCount = mapData[readPos++] & 0xff;
        layerTotal = lowerLayerCount + upperLayerCount;
        layerChips = new byte[layerTotal + overlayCount];
        // layerChips is copied in one block covering both the layers and the overlays.
        System.arraycopy(mapData, readPos, layerChips, 0, layerTotal + overlayCount);
        readPos += layerTotal + overlayCount;
        layers = new byte[layerTotal][];
        // Each layer is a full map grid, e.g. 20 columns by 15 rows give 300 bytes per layer.
        int layerSize = mapCols * mapRows;
        for (int i = 0; i < layerTotal; i++) {
            layers[i] = new byte[layerSize];
            System.arraycopy(mapData, readPos, layers[i], 0, layerSize);
            readPos += layerSize;
        }
        if (overlayCount > 0) {
            overlays = new byte[overlayCount][];
            for (int i = 0; i < overlayCount; i++) {
                overlays[i] = new byte[110];
                System.arraycopy(mapData, readPos, overlays[i], 0, 110);
                readPos += 110;
            }
        }
        // A non-zero flag byte means an attribute grid of the same size follows.
        if ((mapData[readPos++] & 0xff) != 0) {
            attributes = new byte[layerSize];
            System.arraycopy(mapData, readPos, attributes, 0, layerSize);
            readPos += layerSize;
        }
        // Reset here so that phase 5 sets it only if a kind 0 bank is loaded.
        markerBankIndex = -1;
    }

    private void loadSpriteBanks() {
        eventTotal = 0;
        upperTotal = 0;
        // Seeds the sprite array sizes with room for the switch and chest sprites that phases 7
        // and 8 add to the pickup and static arrays.
        pickupTotal = switchCount;
        staticTotal = chestCount;
        count = mapData[readPos++] & 0xff;
        // With no listed banks and no switches or chests, objectBanks stays null and count stays
        // 0, which also makes phase 6 skip the sprite list.
        if (count > 0 || switchCount + chestCount > 0) {
            // map objects need bank kind 0; append it when the map does not list it
            int addMarker = 0;
            if (switchCount + chestCount > 0) {
                addMarker = 1;
                // Scans the listed kinds for 0; only when none is found is an extra kind 0 bank
                // appended after them, at index count.
                for (int i = 0; i < count; i++) {
                    if ((mapData[readPos + i] & 0xff) == 0) {
                        addMarker = 0;
                        break;
                    }
                }
            }
            objectBanks = new ImageBank[count + addMarker];
            for (int i = 0; i < count + addMarker; i++) {
                int kind;
                if (addMarker != 0 && i == count) {
                    kind = 0;
                } else {
                    kind = mapData[readPos + i] & 0xff;
                }
                // Each kind 0 bank updates both indices, so with several the last one wins.
                if (kind == 0) {
                    objectBankIndex = i;
                    markerBankIndex = i;
                }
                byte[] bankData;
                // Kinds 0 to 5 read that record of /MOJ; kinds 6 and up go through TVC_INDICES,
                // e.g. kind 8 reads /TVC record 5.
                if (kind < 6) {
                    if (mojData == null) {
                        mojData = BattleScreen.readResourceBytes("/MOJ");
                    }
                    bankData = BattleScreen.extractRecord(mojData, kind);
                } else {
                    if (tvcData == null) {
                        tvcData = BattleScreen.readResourceBytes("/TVC");
                    }
                    bankData = BattleScreen.extractRecord(tvcData, TVC_INDICES[kind - 6]);
                }
                if (bankData == null) {
                    System.out.println("Error:cMap 2");
                }
                objectBanks[i] = new ImageBank();
                // Kind 0 banks are built without the map tint; all others are tinted, and the tint
                // is switched off again after each bank.
                if (kind != 0) {
                    ImageBank.setTint(true, paletteRgb[0], paletteRgb[1], paletteRgb[2]);
                }
                // Kinds from 11 up are parsed with parseAsprite, lower kinds with loadKeepRaw.
                if (kind >= 11) {
                    objectBanks[i].parseAsprite(bankData, 0, 1, spriteParams, true);
                } else {
                    objectBanks[i].loadKeepRaw(bankData, 0, true);
                }
                objectBanks[i].restoreImages();
                ImageBank.setTint(false, 0, 0, 0);
            }
            // Only the listed kind bytes are skipped; an appended kind 0 bank has no byte in the
            // record.
            readPos += count;
        }
    }

    private void loadSprites() {
        int spriteCount;
        // The sprite list is read only when phase 5 left a non-zero bank count in count; otherwise
        // its count byte is not consumed.
        if (count > 0 && (spriteCount = mapData[readPos++] & 0xff) > 0) {
            int spriteStart = readPos;
            for (int i = 0; i < spriteCount; i++) {
                // A sprite entry is 11 bytes: bank at 0, shorts x at 1, y at 3, anim at 5, frame
                // or done anim at 7 and flags at 9; flag 8 adds owner at 11 and event at 13, for
                // 15 bytes.
                int anim = BattleScreen.readShort(mapData, readPos + 5);
                int flags = BattleScreen.readShort(mapData, readPos + 9);
                // Animated entries (anim >= 0) go to upper sprites with flag 0x10, to statics with
                // neither flag 4 nor 8, else to events; still entries go to pickups with flag 4,
                // else to statics.
                if (anim >= 0) {
                    if ((flags & 0x10) != 0) {
                        upperTotal++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        staticTotal++;
                    } else {
                        eventTotal++;
                    }
                } else if ((flags & 4) != 0) {
                    pickupTotal++;
                } else {
                    staticTotal++;
                }
                if ((flags & 8) != 0) {
                    readPos += 15;
                } else {
                    readPos += 11;
                }
            }
            if (eventTotal > 0) {
                eventSprites = new Sprite[eventTotal];
            }
            if (upperTotal > 0) {
                upperSprites = new Sprite[upperTotal];
            }
            if (pickupTotal > 0) {
                pickups = new Sprite[pickupTotal];
            }
            if (staticTotal > 0) {
                staticObjects = new Sprite[staticTotal];
            }
            // Second pass over the same entries, now that every array has its final size.
            readPos = spriteStart;
            for (int i = 0; i < spriteCount; i++) {
                // The bank byte indexes objectBanks directly.
                int bank = mapData[readPos] & 0xff;
                int anim = BattleScreen.readShort(mapData, readPos + 5);
                int flags = BattleScreen.readShort(mapData, readPos + 9);
                if (anim >= 0) {
                    int x = BattleScreen.readShort(mapData, readPos + 1);
                    int y = BattleScreen.readShort(mapData, readPos + 3);
                    if ((flags & 0x10) != 0) {
                        upperSprites[upperCount] = new Sprite(objectBanks[bank], x, y);
                        upperSprites[upperCount].setAnim(anim);
                        upperCount++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        staticObjects[staticCount] = new Sprite(objectBanks[bank], x, y);
                        staticObjects[staticCount].setAnim(anim);
                        // Animated statics get bounds now so update can invalidate their old area
                        // at the first frame change.
                        staticObjects[staticCount].computeBounds();
                        staticCount++;
                    } else {
                        eventSprites[eventCount] = new Sprite(objectBanks[bank], x, y);
                        if ((flags & 8) != 0) {
                            int doneAnim = BattleScreen.readShort(mapData, readPos + 7);
                            int owner = BattleScreen.readShort(mapData, readPos + 11);
                            int event = BattleScreen.readShort(mapData, readPos + 13);
                            // For an event sprite with flag 8, a session flag already set for
                            // owner and event shows the done animation; a current quest other than
                            // owner adds attribute 32768.
                            if (Game.session.hasFlag(owner, event)) {
                                eventSprites[eventCount].setAnimAndFrame(doneAnim);
                            } else {
                                eventSprites[eventCount].setAnim(anim);
                            }
                            if (Game.session.getCurrentQuest() != owner) {
                                eventSprites[eventCount].addAttr(32768);
                            }
                        } else {
                            eventSprites[eventCount].setAnim(anim);
                        }
                        eventCount++;
                    }
                } else {
                    int x = BattleScreen.readShort(mapData, readPos + 1);
                    int y = BattleScreen.readShort(mapData, readPos + 3);
                    int frame;
                    // A still sprite takes its fixed frame from offset 7; a negative frame is only
                    // logged and the sprite is still created with it.
                    if ((frame = BattleScreen.readShort(mapData, readPos + 7)) < 0) {
                        System.out.println(new StringBuffer().append("!!! Error:x=").append(x).append(",y=")
                                .append(y).append(" !!!").toString());
                    }
                    if ((flags & 4) != 0) {
                        pickups[pickupCount] = new Sprite(objectBanks[bank], x, y, frame);
                        pickupCount++;
                    } else {
                        staticObjects[staticCount] = new Sprite(objectBanks[bank], x, y, frame);
                        staticCount++;
                    }
                }
                if ((flags & 8) != 0) {
                    readPos += 15;
                } else {
                    readPos += 11;
                }
            }
            // Only event sprites join Game's sprite list here; statics and upper sprites are drawn
            // by paint and paintOver, and pickups are added in phase 7.
            for (int i = 0; i < eventCount; i++) {
                Game.session.addSprite(eventSprites[i]);
            }
        }
    }

    private void placePickups() {
        // Every type 11 object gets a pickup sprite from the kind 0 bank with frame 14, placed 9
        // pixels in from the tile corner, i.e. at the tile's centre.
        if (switchCount > 0) {
            // The array is null when the sprite list was skipped; then switchCount alone sizes it.
            if (pickups == null) {
                pickups = new Sprite[switchCount];
            }
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 11) {
                    pickups[pickupCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[i][1] + 9, mapObjects[i][2] + 9, 14);
                    pickupCount++;
                }
            }
        }
        if (pickups != null) {
            // Pickups are sorted by y over indices 0 to pickupCount - 1 before joining Game's
            // list.
            Game.sortByY(pickups, 0, pickupCount - 1);
            for (int i = 0; i < pickupCount; i++) {
                Game.session.addSprite(pickups[i]);
            }
        }
    }

    private void placeObjects() {
        // Objects of types 12, 8, 0 and 10 each take the next static slot in mapObjects order,
        // using the kind 0 bank and the tile centre.
        if (chestCount > 0) {
            if (staticObjects == null) {
                staticObjects = new Sprite[staticTotal];
            }
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 12 || mapObjects[i][0] == 8 || mapObjects[i][0] == 0 || mapObjects[i][0] == 10) {
                    if (mapObjects[i][0] == 12) {
                        // Type 12 uses animation 8 when its extra is 0 and 6 otherwise.
                        int anim = mapObjects[i][4] == 0 ? 8 : 6;
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[i][1] + 9, mapObjects[i][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        staticObjects[staticCount].setAnim(anim);
                    } else if (mapObjects[i][0] == 8) {
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[i][1] + 9, mapObjects[i][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        // A block already moved in this stage shows frame 4 and has no pushable
                        // bit; otherwise it animates 5 and extra gets 0x10000, which isPassable
                        // and findPushableObject test.
                        if (Game.session.isBlockMoved(stage, i)) {
                            staticObjects[staticCount].setAnimAndFrame(4);
                            mapObjects[i][4] = 0;
                        } else {
                            staticObjects[staticCount].setAnim(5);
                            mapObjects[i][4] = 65536;
                        }
                        // The low 16 bits of extra keep the static slot so unlockObject can find
                        // the sprite, e.g. an unmoved block in slot 3 holds 0x10003.
                        mapObjects[i][4] |= staticCount & 0xffff;
                    } else {
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[i][1] + 9, mapObjects[i][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        // Param bit 0x10000 selects the other chest style: closed 15 and open 12
                        // instead of closed 14 and open 13.
                        boolean altStyle = (mapObjects[i][3] & 0x10000) != 0;
                        int closedAnim;
                        if (altStyle) {
                            closedAnim = 15;
                        } else {
                            closedAnim = 14;
                        }
                        // Type 0 chests keep their state in the session by chest id across visits.
                        if (mapObjects[i][0] == 0) {
                            int chestId = mapObjects[i][3] & 0xff;
                            if (Game.session.isChestOpened(chestId)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                staticObjects[staticCount].setAnimAndFrame(openAnim);
                                mapObjects[i][4] = 0;
                            } else {
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[i][4] = 65536;
                            }
                        } else if (!Game.session.isStageVisited(stage)) {
                            // On the first visit a type 10 box without bit 0x40000 stays only when
                            // BattleScreen.chance passes with the session's chance for its id; a
                            // failed roll sets param bit 0x10000, shows frame 12 and leaves extra
                            // without the closed bit.
                            int chestId = mapObjects[i][3] & 0xff;
                            int chance = Game.session.getChestChance(chestId);
                            if ((mapObjects[i][3] & 0x40000) == 0 && !BattleScreen.chance(chance)) {
                                mapObjects[i][3] |= 0x10000;
                                staticObjects[staticCount].setAnimAndFrame(12);
                                mapObjects[i][4] = 0;
                            } else {
                                // A box that stays is registered for this stage so later visits
                                // find it through hasStageChest.
                                Game.session.registerStageChest(stage, i);
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[i][4] = 65536;
                            }
                        } else if (Game.session.hasStageChest(stage, i)) {
                            // On later visits registered boxes show open or closed from the stage
                            // record; unregistered ones get the same result as a failed roll.
                            if (Game.session.isStageChestOpened(stage, i)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                staticObjects[staticCount].setAnimAndFrame(openAnim);
                                mapObjects[i][4] = 0;
                            } else {
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[i][4] = 65536;
                            }
                        } else {
                            mapObjects[i][3] |= 0x10000;
                            staticObjects[staticCount].setAnimAndFrame(12);
                            mapObjects[i][4] = 0;
                        }
                        // Chests store their static slot the same way as blocks; bit 0x10000 of
                        // extra means closed, which findChestAt requires.
                        mapObjects[i][4] |= staticCount & 0xffff;
                    }
                    staticCount++;
                }
            }
        }
    }

    private void finishLoad() {
        // Phase 9 turns the collected type 14 params into NPCs.
        if (this.npcCount > 0) {
            int candidates = this.npcCount;
            // countMatches fills imageAssetIds for the first candidates entries and returns how
            // many match; only those become Monsters.
            this.npcCount = Monster.countMatches(npcIds, imageAssetIds, candidates);
            if (this.npcCount > 0) {
                npcs = new Monster[this.npcCount];
                loopIndex = 0;
                for (int i = 0; i < candidates; i++) {
                    if (imageAssetIds[i] >= 0) {
                        ImageBank shared = null;
                        // reuse the image bank of an already created NPC of the same kind
                        for (int j = 0; j < loopIndex && (shared = npcs[j].sharedBank(imageAssetIds[i])) == null; j++) {}
                        // Each NPC starts at the centre of the first type 14 object with its
                        // param, or at (0, 0) if none is found.
                        int x = 0;
                        int y = 0;
                        for (int j = 0; j < mapObjects.length; j++) {
                            if (mapObjects[j][0] == 14 && mapObjects[j][3] == npcIds[i]) {
                                x = mapObjects[j][1] + 9;
                                y = mapObjects[j][2] + 9;
                                break;
                            }
                        }
                        npcs[loopIndex] = new Monster(imageAssetIds[i], x, y, shared);
                        // NPCs are attached as children of this scene, and clearMap removes them
                        // again.
                        Scheduler.addChild(npcs[loopIndex], this);
                        loopIndex++;
                    }
                }
            }
        }
        // The marker starts at (-1, -1), so update leaves it alone until placeMarker moves it.
        if (markerBankIndex >= 0) {
            marker = new Sprite(objectBanks[markerBankIndex], -1, -1);
            marker.setAnimAndFrame(16);
        }
        // The record and resource caches are released; packData stays, so a following map from the
        // same pack skips the file read.
        mapData = null;
        tvcData = null;
        mojData = null;
        // -1 sets every redraw bit, including 0x10, so the next paint redraws the whole buffer.
        redrawFlags = -1;
        Game.session.onMapLoaded(stage);
        Game.display.repaint();
    }

    public final void dispatchPhase(int phase, int map, int entry) {
        // Phases 0 to 9 must run in order for one load: 0 clears the old map and counters, 1
        // selects the record, 2 to 8 read it through readPos and build objects, and 9 finishes;
        // update runs one per tick.
        switch (phase) {
            case 0:
                readPos = 0;
                mapData = null;
                count = 0;
                switchCount = 0;
                chestCount = 0;
                skippedCount = 0;
                stage = 0;
                loopIndex = 0;
                clearMap();
                return;
            case 1:
                System.out.println(new StringBuffer().append("MapLoad(").append(map).append(" ,").append(entry)
                        .append(")").toString());
                // map is reduced modulo 62, e.g. 65 becomes 3, and entry is kept as the section to
                // merge.
                mapId = map % 62;
                section = entry;
                selectMapPack();
                // A missing record is only logged, so mapData is null for the phases that follow.
                if ((mapData = BattleScreen.extractRecord(packData, packEntry)) == null) {
                    System.out.println("Error:cMap 0");
                }
                return;
            case 2:
                loadObjects();
                return;
            case 3:
                loadChips();
                return;
            case 4:
                loadLayers();
                return;
            case 5:
                loadSpriteBanks();
                return;
            case 6:
                loadSprites();
                return;
            case 7:
                placePickups();
                return;
            case 8:
                placeObjects();
                return;
            case 9:
                finishLoad();
                break;
            default:
                break;
        }
    }

    public final void loadMap(int map, int entry) {
        // Does the whole load in one call, with the same layout and rules as phases 1 to 9 but
        // fixed offsets and local counters, so readPos, mapData and the switchCount and chestCount
        // fields are not used.
        clearMap();
        System.out.println(new StringBuffer().append("MapLoad(").append(map).append(" ,").append(entry).append(")")
                .toString());
        int mapIndex = map % 62;
        mapId = mapIndex;
        this.section = entry;
        selectMapPack();
        byte[] data;
        if ((data = BattleScreen.extractRecord(packData, packEntry)) == null) {
            System.out.println("Error:cMap 0");
        }
        int stageId = EventScene.instance.getStage();
        System.arraycopy(data, 0, paletteRgb, 0, 3);
        // The base object count sits at byte 3 and base objects start at byte 4.
        int baseCount = data[3] & 0xff;
        int sectionPos = 4 + baseCount * 10;
        int sectionCount = data[sectionPos++] & 0xff;
        int sectionStart = sectionPos;
        // Steps over whole section blocks as loadObjects does, so entry 2 skips blocks 0 and 1.
        for (int n = 0; n < entry; n++) {
            sectionPos += sectionCount * 10;
            sectionCount = data[sectionPos++] & 0xff;
            sectionStart = sectionPos;
        }
        byte[] extra = ResourceIndex.findRecord(mapId, tempPoint);
        int extraCount = tempPoint[0];
        int extraStart = tempPoint[1];
        int switches = 0;
        int chests = 0;
        int skipped = 0;
        // First pass counts the type 12 objects left out for another quest.
        if (baseCount + sectionCount + extraCount > 0) {
            for (int part = 0; part < 3; part++) {
                int partCount;
                byte[] source;
                int offset;
                if (part == 0) {
                    partCount = baseCount;
                    source = data;
                    offset = 4;
                } else if (part == 1) {
                    partCount = sectionCount;
                    source = data;
                    offset = sectionStart;
                } else {
                    partCount = extraCount;
                    source = extra;
                    offset = extraStart;
                }
                for (int n = 0; n < partCount; n++) {
                    int type = BattleScreen.readShort(source, offset);
                    int param = BattleScreen.readShort(source, offset + 6);
                    if (type == 12 && Game.session.getCurrentQuest() != param) {
                        skipped++;
                    }
                    offset += 10;
                }
            }
        }
        int hiddenCount = 0;
        int treasureCount = 0;
        // Second pass fills mapObjects with the same chest param repacking, switch counting and
        // NPC collection as loadObjects.
        if (baseCount + sectionCount + extraCount - skipped > 0) {
            mapObjects = new int[baseCount + sectionCount + extraCount - skipped][5];
            int index = 0;
            for (int part = 0; part < 3; part++) {
                int partCount;
                byte[] source;
                int offset;
                if (part == 0) {
                    partCount = baseCount;
                    source = data;
                    offset = 4;
                } else if (part == 1) {
                    partCount = sectionCount;
                    source = data;
                    offset = sectionStart;
                } else {
                    partCount = extraCount;
                    source = extra;
                    offset = extraStart;
                }
                for (int n = 0; n < partCount; n++) {
                    int type = BattleScreen.readShort(source, offset);
                    int param = BattleScreen.readShort(source, offset + 6);
                    if (type == 12 && Game.session.getCurrentQuest() != param) {
                        offset += 10;
                    } else {
                        mapObjects[index][0] = type;
                        mapObjects[index][1] = BattleScreen.readShort(source, offset + 2);
                        mapObjects[index][2] = BattleScreen.readShort(source, offset + 4);
                        mapObjects[index][3] = param;
                        mapObjects[index][4] = BattleScreen.readShort(source, offset + 8);
                        if (mapObjects[index][0] != 12 && mapObjects[index][0] != 8) {
                            if (mapObjects[index][0] != 0 && mapObjects[index][0] != 10) {
                                if (mapObjects[index][0] == 11) {
                                    switches++;
                                } else if (mapObjects[index][0] == 14) {
                                    npcIds[this.npcCount++] = mapObjects[index][3];
                                }
                            } else {
                                mapObjects[index][3] &= 0xffff;
                                mapObjects[index][3] |= mapObjects[index][4] << 16;
                                mapObjects[index][4] = 0;
                                if (mapObjects[index][0] == 10) {
                                    if (treasureCount < treasureBoxes.length) {
                                        treasureBoxes[treasureCount++] = index;
                                    }
                                    if ((mapObjects[index][3] & 0x10000) == 0 && hiddenCount < hiddenBoxes.length) {
                                        hiddenBoxes[hiddenCount++] = index;
                                    }
                                }
                                if (mapObjects[index][0] == 0 && (mapObjects[index][3] & 0x20000) != 0) {
                                    int chestId = mapObjects[index][3] & 0xff;
                                    if (Game.session.isChestOpened(chestId)) {
                                        mapObjects[index][0] = 10;
                                        int item = mapObjects[index][3] >> 8 & 0xff;
                                        mapObjects[index][3] &= 0x10000;
                                        mapObjects[index][3] |= item;
                                    }
                                }
                                chests++;
                            }
                        } else {
                            chests++;
                        }
                        offset += 10;
                        index++;
                    }
                }
            }
        }
        // Same sub-quest box choice as loadObjects, keyed by the stage read at the start.
        if (mapIndex >= 10 && 2 == Game.questTable.getQuestType(Game.session.getCurrentQuest())
                && Game.session.getSubQuestStage() == stageId) {
            int box = -1;
            if (!Game.session.isStageVisited(stageId)) {
                if (hiddenCount > 0) {
                    box = hiddenBoxes[BattleScreen.randomInt(hiddenCount)];
                } else if (treasureCount > 0) {
                    box = treasureBoxes[BattleScreen.randomInt(treasureCount)];
                }
                if (box >= 0) {
                    Game.session.setSubQuestBox(box);
                }
            }
            int boxIndex = Game.session.getSubQuestBox();
            if (boxIndex >= 0 && boxIndex < mapObjects.length && mapObjects[boxIndex][0] == 10) {
                mapObjects[boxIndex][3] &= ~0x10000;
                mapObjects[boxIndex][3] |= 0x40000;
            } else {
                System.out.println("Error:Can't set Treasure Box for SubQuest");
            }
        }
        // The chip list follows the base objects and exactly five count-prefixed section blocks.
        int chipPos = 4 + baseCount * 10;
        for (int n = 0; n < 5; n++) {
            int skip = (data[chipPos++] & 0xff) * 10;
            chipPos += skip;
        }
        int chipCount = data[chipPos++] & 0xff;
        System.out.println(new StringBuffer().append("chip cnt=").append(chipCount).toString());
        chipBanks = new ImageBank[chipCount];
        chipKinds = new int[chipCount];
        byte[] chipData = BattleScreen.readResourceBytes("/MC");
        for (int n = 0; n < chipCount; n++) {
            int kind = data[chipPos + n] & 0xff;
            System.out.println(new StringBuffer().append("chip kind=").append(kind).toString());
            int chipKind = kind % 10;
            byte[] bankData;
            if ((bankData = BattleScreen.extractRecord(chipData, chipKind)) == null) {
                System.out.println("Error:cMap 1");
            }
            ImageBank.setTint(true, paletteRgb[0], paletteRgb[1], paletteRgb[2]);
            chipBanks[n] = new ImageBank();
            chipBanks[n].load(bankData, 0);
            chipBanks[n].buildPaletteImages(0, 0, -1, -1);
            chipBanks[n].clearData();
            ImageBank.setGraphics(gfx);
            chipKinds[n] = chipKind;
        }
        ImageBank.setTint(false, 0, 0, 0);
        // The layer header starts right after the chip kind bytes.
        int layerPos = chipPos + chipCount;
        mapCols = data[layerPos++] & 0xff;
        mapRows = data[layerPos++] & 0xff;
        lowerLayerCount = data[layerPos++] & 0xff;
        upperLayerCount = data[layerPos++] & 0xff;
        overlayCount = data[layerPos++] & 0xff;
        layerTotal = lowerLayerCount + upperLayerCount;
        layerChips = new byte[layerTotal + overlayCount];
        System.arraycopy(data, layerPos, layerChips, 0, layerTotal + overlayCount);
        int dataPos = layerPos + (layerTotal + overlayCount);
        layers = new byte[layerTotal][];
        int layerSize = mapCols * mapRows;
        for (int n = 0; n < layerTotal; n++) {
            layers[n] = new byte[layerSize];
            System.arraycopy(data, dataPos, layers[n], 0, layerSize);
            dataPos += layerSize;
        }
        if (overlayCount > 0) {
            overlays = new byte[overlayCount][];
            for (int n = 0; n < overlayCount; n++) {
                overlays[n] = new byte[110];
                System.arraycopy(data, dataPos, overlays[n], 0, 110);
                dataPos += 110;
            }
        }
        if ((data[dataPos++] & 0xff) != 0) {
            attributes = new byte[layerSize];
            System.arraycopy(data, dataPos, attributes, 0, layerSize);
            dataPos += layerSize;
        }
        // Bank loading from here matches phase 5; events, uppers, pickupsTotal and statics start
        // from the local switch and chest counts.
        markerBankIndex = -1;
        int events = 0;
        int uppers = 0;
        int pickupsTotal = switches;
        int statics = chests;
        int bankCount;
        if ((bankCount = data[dataPos++] & 0xff) > 0 || switches + chests > 0) {
            int addMarker = 0;
            if (switches + chests > 0) {
                addMarker = 1;
                for (int n = 0; n < bankCount; n++) {
                    if ((data[dataPos + n] & 0xff) == 0) {
                        addMarker = 0;
                        break;
                    }
                }
            }
            objectBanks = new ImageBank[bankCount + addMarker];
            for (int n = 0; n < bankCount + addMarker; n++) {
                int kind;
                if (addMarker != 0 && n == bankCount) {
                    kind = 0;
                } else {
                    kind = data[dataPos + n] & 0xff;
                }
                if (kind == 0) {
                    objectBankIndex = n;
                    markerBankIndex = n;
                }
                byte[] bankData;
                if (kind < 6) {
                    if (mojData == null) {
                        mojData = BattleScreen.readResourceBytes("/MOJ");
                    }
                    bankData = BattleScreen.extractRecord(mojData, kind);
                } else {
                    if (tvcData == null) {
                        tvcData = BattleScreen.readResourceBytes("/TVC");
                    }
                    bankData = BattleScreen.extractRecord(tvcData, TVC_INDICES[kind - 6]);
                }
                if (bankData == null) {
                    System.out.println("Error:cMap 2");
                }
                objectBanks[n] = new ImageBank();
                if (kind != 0) {
                    ImageBank.setTint(true, paletteRgb[0], paletteRgb[1], paletteRgb[2]);
                }
                if (kind >= 11) {
                    objectBanks[n].parseAsprite(bankData, 0, 1, spriteParams, true);
                } else {
                    objectBanks[n].loadKeepRaw(bankData, 0, true);
                }
                objectBanks[n].restoreImages();
                ImageBank.setTint(false, 0, 0, 0);
            }
            dataPos += bankCount;
        }
        int spriteCount;
        // As in phase 6, the sprite list is read only when the map lists at least one bank.
        if (bankCount > 0 && (spriteCount = data[dataPos++] & 0xff) > 0) {
            int spriteStart = dataPos;
            for (int n = 0; n < spriteCount; n++) {
                int anim = BattleScreen.readShort(data, dataPos + 5);
                int flags = BattleScreen.readShort(data, dataPos + 9);
                if (anim >= 0) {
                    if ((flags & 0x10) != 0) {
                        uppers++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        statics++;
                    } else {
                        events++;
                    }
                } else if ((flags & 4) != 0) {
                    pickupsTotal++;
                } else {
                    statics++;
                }
                if ((flags & 8) != 0) {
                    dataPos += 15;
                } else {
                    dataPos += 11;
                }
            }
            if (events > 0) {
                eventSprites = new Sprite[events];
            }
            if (uppers > 0) {
                upperSprites = new Sprite[uppers];
            }
            if (pickupsTotal > 0) {
                pickups = new Sprite[pickupsTotal];
            }
            if (statics > 0) {
                staticObjects = new Sprite[statics];
            }
            int offset = spriteStart;
            for (int n = 0; n < spriteCount; n++) {
                int bank = data[offset] & 0xff;
                int anim = BattleScreen.readShort(data, offset + 5);
                int flags = BattleScreen.readShort(data, offset + 9);
                if (anim >= 0) {
                    int x = BattleScreen.readShort(data, offset + 1);
                    int y = BattleScreen.readShort(data, offset + 3);
                    if ((flags & 0x10) != 0) {
                        upperSprites[upperCount] = new Sprite(objectBanks[bank], x, y);
                        upperSprites[upperCount].setAnim(anim);
                        upperCount++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        staticObjects[staticCount] = new Sprite(objectBanks[bank], x, y);
                        staticObjects[staticCount].setAnim(anim);
                        staticObjects[staticCount].computeBounds();
                        staticCount++;
                    } else {
                        eventSprites[eventCount] = new Sprite(objectBanks[bank], x, y);
                        if ((flags & 8) != 0) {
                            int doneAnim = BattleScreen.readShort(data, offset + 7);
                            int owner = BattleScreen.readShort(data, offset + 11);
                            int event = BattleScreen.readShort(data, offset + 13);
                            if (Game.session.hasFlag(owner, event)) {
                                eventSprites[eventCount].setAnimAndFrame(doneAnim);
                            } else {
                                eventSprites[eventCount].setAnim(anim);
                            }
                            if (Game.session.getCurrentQuest() != owner) {
                                eventSprites[eventCount].addAttr(32768);
                            }
                        } else {
                            eventSprites[eventCount].setAnim(anim);
                        }
                        eventCount++;
                    }
                } else {
                    int x = BattleScreen.readShort(data, offset + 1);
                    int y = BattleScreen.readShort(data, offset + 3);
                    int frame;
                    if ((frame = BattleScreen.readShort(data, offset + 7)) < 0) {
                        System.out.println(new StringBuffer().append("!!! Error:x=").append(x).append(",y=")
                                .append(y).append(" !!!").toString());
                    }
                    if ((flags & 4) != 0) {
                        pickups[pickupCount] = new Sprite(objectBanks[bank], x, y, frame);
                        pickupCount++;
                    } else {
                        staticObjects[staticCount] = new Sprite(objectBanks[bank], x, y, frame);
                        staticCount++;
                    }
                }
                if ((flags & 8) != 0) {
                    offset += 15;
                } else {
                    offset += 11;
                }
            }
            for (int n = 0; n < eventCount; n++) {
                Game.session.addSprite(eventSprites[n]);
            }
        }
        // Switch pickups, sorting and the static sprites for chests and blocks follow phases 7 and
        // 8.
        if (switches > 0) {
            if (pickups == null) {
                pickups = new Sprite[switches];
            }
            for (int n = 0; n < mapObjects.length; n++) {
                if (mapObjects[n][0] == 11) {
                    pickups[pickupCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[n][1] + 9, mapObjects[n][2] + 9, 14);
                    pickupCount++;
                }
            }
        }
        if (pickups != null) {
            Game.sortByY(pickups, 0, pickupCount - 1);
            for (int n = 0; n < pickupCount; n++) {
                Game.session.addSprite(pickups[n]);
            }
        }
        if (chests > 0) {
            if (staticObjects == null) {
                staticObjects = new Sprite[statics];
            }
            for (int n = 0; n < mapObjects.length; n++) {
                if (mapObjects[n][0] == 12 || mapObjects[n][0] == 8 || mapObjects[n][0] == 0 || mapObjects[n][0] == 10) {
                    if (mapObjects[n][0] == 12) {
                        int anim = mapObjects[n][4] == 0 ? 8 : 6;
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[n][1] + 9, mapObjects[n][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        staticObjects[staticCount].setAnim(anim);
                    } else if (mapObjects[n][0] == 8) {
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[n][1] + 9, mapObjects[n][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        if (Game.session.isBlockMoved(stageId, n)) {
                            staticObjects[staticCount].setAnimAndFrame(4);
                            mapObjects[n][4] = 0;
                        } else {
                            staticObjects[staticCount].setAnim(5);
                            mapObjects[n][4] = 65536;
                        }
                        mapObjects[n][4] |= staticCount & 0xffff;
                    } else {
                        staticObjects[staticCount] = new Sprite(objectBanks[objectBankIndex], mapObjects[n][1] + 9, mapObjects[n][2] + 9);
                        staticObjects[staticCount].setAnimated(0);
                        boolean altStyle = (mapObjects[n][3] & 0x10000) != 0;
                        int closedAnim;
                        if (altStyle) {
                            closedAnim = 15;
                        } else {
                            closedAnim = 14;
                        }
                        if (mapObjects[n][0] == 0) {
                            int chestId = mapObjects[n][3] & 0xff;
                            if (Game.session.isChestOpened(chestId)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                staticObjects[staticCount].setAnimAndFrame(openAnim);
                                mapObjects[n][4] = 0;
                            } else {
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[n][4] = 65536;
                            }
                        } else if (!Game.session.isStageVisited(stageId)) {
                            int chestId = mapObjects[n][3] & 0xff;
                            int chance = Game.session.getChestChance(chestId);
                            if ((mapObjects[n][3] & 0x40000) == 0 && !BattleScreen.chance(chance)) {
                                mapObjects[n][3] |= 0x10000;
                                staticObjects[staticCount].setAnimAndFrame(12);
                                mapObjects[n][4] = 0;
                            } else {
                                Game.session.registerStageChest(stageId, n);
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[n][4] = 65536;
                            }
                        } else if (Game.session.hasStageChest(stageId, n)) {
                            if (Game.session.isStageChestOpened(stageId, n)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                staticObjects[staticCount].setAnimAndFrame(openAnim);
                                mapObjects[n][4] = 0;
                            } else {
                                staticObjects[staticCount].setAnim(closedAnim);
                                mapObjects[n][4] = 65536;
                            }
                        } else {
                            mapObjects[n][3] |= 0x10000;
                            staticObjects[staticCount].setAnimAndFrame(12);
                            mapObjects[n][4] = 0;
                        }
                        mapObjects[n][4] |= staticCount & 0xffff;
                    }
                    staticCount++;
                }
            }
        }
        // NPC creation as in finishLoad, with created counting the Monsters made so far.
        if (this.npcCount > 0) {
            int candidates = this.npcCount;
            this.npcCount = Monster.countMatches(npcIds, imageAssetIds, candidates);
            if (this.npcCount > 0) {
                npcs = new Monster[this.npcCount];
                int created = 0;
                for (int n = 0; n < candidates; n++) {
                    if (imageAssetIds[n] >= 0) {
                        ImageBank shared = null;
                        for (int j = 0; j < created && (shared = npcs[j].sharedBank(imageAssetIds[n])) == null; j++) {}
                        int x = 0;
                        int y = 0;
                        for (int j = 0; j < mapObjects.length; j++) {
                            if (mapObjects[j][0] == 14 && mapObjects[j][3] == npcIds[n]) {
                                x = mapObjects[j][1] + 9;
                                y = mapObjects[j][2] + 9;
                                break;
                            }
                        }
                        npcs[created] = new Monster(imageAssetIds[n], x, y, shared);
                        Scheduler.addChild(npcs[created], this);
                        created++;
                    }
                }
            }
        }
        if (markerBankIndex >= 0) {
            marker = new Sprite(objectBanks[markerBankIndex], -1, -1);
            marker.setAnimAndFrame(16);
        }
        // The record was a local array, so only the resource caches need dropping here.
        tvcData = null;
        mojData = null;
        redrawFlags = -1;
        Game.session.onMapLoaded(stageId);
        Game.display.repaint();
    }

    public final byte[] getTvcData() {
        // Loads /TVC on demand and keeps it until the next load finishes, so callers between loads
        // share one copy.
        if (tvcData == null) {
            tvcData = BattleScreen.readResourceBytes("/TVC");
        }
        return tvcData;
    }

    /**
     * Rebuilds any null chip bank slot from /MC and restores the object bank images, before
     * setScreenMode redraws the buffer.
     */
    private void reloadChips() {
        // /MC is read again on every call, even when no bank needs rebuilding.
        byte[] chipData = BattleScreen.readResourceBytes("/MC");
        for (int i = 0; i < chipKinds.length; i++) {
            // Slots already holding a bank are kept; only null slots are rebuilt, with the map
            // tint as in loadChips.
            if (chipBanks[i] == null) {
                byte[] bankData;
                if ((bankData = BattleScreen.extractRecord(chipData, chipKinds[i] % 10)) == null) {
                    System.out.println("Error:cMap 3");
                }
                ImageBank.setTint(true, paletteRgb[0], paletteRgb[1], paletteRgb[2]);
                chipBanks[i] = new ImageBank();
                chipBanks[i].load(bankData, 0);
                chipBanks[i].buildPaletteImages(0, 0, -1, -1);
                chipBanks[i].clearData();
                ImageBank.setGraphics(gfx);
            }
        }
        // objectBanks is null on maps that load no object banks.
        if (objectBanks != null) {
            for (int i = 0; i < objectBanks.length; i++) {
                objectBanks[i].restoreImages();
            }
        }
    }

    public final void setNpcsVisible(boolean visible) {
        // Forwards the flag to each NPC's setSelected.
        for (int i = 0; i < npcCount; i++) {
            npcs[i].setSelected(visible);
        }
    }

    // shifts the buffer by one tile and redraws only the uncovered edges
    private void scrollRedraw(int directions) {
        // col and row are the tile at the buffer's top-left; rows and cols stop at the map edge,
        // e.g. mapRows 15 with row 6 leaves 9 rows.
        int col = tileX / 18;
        int row = tileY / 18;
        int rows = 11 > mapRows - row ? mapRows - row : 11;
        int cols = 11 > mapCols - col ? mapCols - col : 11;
        int srcX = 0;
        int srcY = 0;
        int dstX = 0;
        int dstY = 0;
        int width = 198;
        int height = 198;
        // Bit 4 (view moved left) shifts the buffer right by 18 and redraws column 0; bit 8 (view
        // moved right) shifts it left and redraws the column at x 180; bits 1 and 2 do the same
        // vertically.
        if ((directions & 4) != 0) {
            dstX = 18;
            width = 180;
        } else if ((directions & 8) != 0) {
            srcX = 18;
            width = 180;
        }
        if ((directions & 1) != 0) {
            dstY = 18;
            height = 180;
        } else if ((directions & 2) != 0) {
            srcY = 18;
            height = 180;
        }
        gfx.setClip(0, 0, 198, 198);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the copy keeps 180 of the 198 pixels along
        // each shifted axis.
        gfx.copyArea(srcX, srcY, width, height, dstX, dstY, 20);
        if ((directions & 4) != 0) {
            tempRect[0] = tileX;
            tempRect[1] = tileY;
            tempRect[2] = 18 + tileX;
            tempRect[3] = 198 + tileY;
            // The clip keeps the full sprite loops below from touching anything outside the new
            // strip.
            gfx.setClip(0, 0, 18, 198);
            for (int layer = 0; layer < lowerLayerCount; layer++) {
                byte chip = layerChips[layer];
                for (int line = 0; line < rows; line++) {
                    int index = col + 0 + (line + row) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, 0, line * 18, 0);
                    }
                }
            }
            // Statics with getFixedImage() == 1 and pickups are painted between the lower and upper
            // layers, the same order as redrawAll, so the strip matches the shifted part.
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].getFixedImage() == 1) {
                    staticObjects[i].drawAt(gfx, tileX, tileY);
                }
            }
            for (int i = 0; i < pickupCount; i++) {
                pickups[i].drawAt(gfx, tileX, tileY);
            }
            for (int layer = lowerLayerCount; layer < layerTotal; layer++) {
                byte chip = layerChips[layer];
                for (int line = 0; line < rows; line++) {
                    int index = col + 0 + (line + row) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, 0, line * 18, 0);
                    }
                }
            }
        }
        if ((directions & 8) != 0) {
            tempRect[0] = 180 + tileX;
            tempRect[1] = tileY;
            tempRect[2] = 198 + tileX;
            tempRect[3] = 198 + tileY;
            gfx.setClip(180, 0, 18, 198);
            for (int layer = 0; layer < lowerLayerCount; layer++) {
                byte chip = layerChips[layer];
                for (int line = 0; line < rows; line++) {
                    // Column col + 10 exists only when 11 columns remain; at the map's right edge
                    // the strip is left as copied.
                    if (10 < cols) {
                        int index = col + 10 + (line + row) * mapCols;
                        int tile = layers[layer][index] & 0xff;
                        if (tile / chipColumns < chipRows) {
                            ImageBank.setGraphics(gfx);
                            chipBanks[chip].paintFrame(tile, 180, line * 18, 0);
                        }
                    }
                }
            }
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].getFixedImage() == 1) {
                    staticObjects[i].drawAt(gfx, tileX, tileY);
                }
            }
            for (int i = 0; i < pickupCount; i++) {
                pickups[i].drawAt(gfx, tileX, tileY);
            }
            for (int layer = lowerLayerCount; layer < layerTotal; layer++) {
                byte chip = layerChips[layer];
                for (int line = 0; line < rows; line++) {
                    if (10 < cols) {
                        int index = col + 10 + (line + row) * mapCols;
                        int tile = layers[layer][index] & 0xff;
                        if (tile / chipColumns < chipRows) {
                            ImageBank.setGraphics(gfx);
                            chipBanks[chip].paintFrame(tile, 180, line * 18, 0);
                        }
                    }
                }
            }
        }
        if ((directions & 1) != 0) {
            tempRect[0] = tileX;
            tempRect[1] = tileY;
            tempRect[2] = 198 + tileX;
            tempRect[3] = 18 + tileY;
            gfx.setClip(0, 0, 198, 18);
            for (int layer = 0; layer < lowerLayerCount; layer++) {
                byte chip = layerChips[layer];
                for (int column = 0; column < cols; column++) {
                    int index = column + col + (row + 0) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, column * 18, 0, 0);
                    }
                }
            }
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].getFixedImage() == 1) {
                    staticObjects[i].drawAt(gfx, tileX, tileY);
                }
            }
            for (int i = 0; i < pickupCount; i++) {
                pickups[i].drawAt(gfx, tileX, tileY);
            }
            for (int layer = lowerLayerCount; layer < layerTotal; layer++) {
                byte chip = layerChips[layer];
                for (int column = 0; column < cols; column++) {
                    int index = column + col + (row + 0) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, column * 18, 0, 0);
                    }
                }
            }
        }
        if ((directions & 2) != 0) {
            tempRect[0] = tileX;
            tempRect[1] = 180 + tileY;
            tempRect[2] = 198 + tileX;
            tempRect[3] = 198 + tileY;
            gfx.setClip(0, 180, 198, 18);
            for (int layer = 0; layer < lowerLayerCount; layer++) {
                byte chip = layerChips[layer];
                // Same edge guard for the bottom row: row + 10 must lie inside the map.
                if (10 < rows) {
                    for (int column = 0; column < cols; column++) {
                        int index = column + col + (row + 10) * mapCols;
                        int tile = layers[layer][index] & 0xff;
                        if (tile / chipColumns < chipRows) {
                            ImageBank.setGraphics(gfx);
                            chipBanks[chip].paintFrame(tile, column * 18, 180, 0);
                        }
                    }
                }
            }
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].getFixedImage() == 1) {
                    staticObjects[i].drawAt(gfx, tileX, tileY);
                }
            }
            for (int i = 0; i < pickupCount; i++) {
                pickups[i].drawAt(gfx, tileX, tileY);
            }
            for (int layer = lowerLayerCount; layer < layerTotal; layer++) {
                byte chip = layerChips[layer];
                if (10 < rows) {
                    for (int column = 0; column < cols; column++) {
                        int index = column + col + (row + 10) * mapCols;
                        int tile = layers[layer][index] & 0xff;
                        if (tile / chipColumns < chipRows) {
                            ImageBank.setGraphics(gfx);
                            chipBanks[chip].paintFrame(tile, column * 18, 180, 0);
                        }
                    }
                }
            }
        }
        // The clip is reset to the whole buffer for later drawing.
        gfx.setClip(0, 0, 198, 198);
    }

    /**
     * Repaints the whole 11 x 11 tile buffer from tile (col, row): lower layers, statics with
     * getFixedImage() == 1, pickups, then upper layers.
     */
    private void redrawAll() {
        int col = tileX / 18;
        int row = tileY / 18;
        // Near the right or bottom map edge fewer than 11 tiles are drawn, e.g. mapCols 20 at col
        // 12 draws 8 columns, and the rest of the buffer keeps its old pixels.
        int rows = 11 > mapRows - row ? mapRows - row : 11;
        int cols = 11 > mapCols - col ? mapCols - col : 11;
        gfx.setClip(0, 0, 198, 198);
        for (int layer = 0; layer < lowerLayerCount; layer++) {
            byte chip = layerChips[layer];
            for (int line = 0; line < rows; line++) {
                for (int column = 0; column < cols; column++) {
                    int index = column + col + (line + row) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    // Tile bytes at or past chipColumns * chipRows draw nothing, leaving what lies
                    // beneath visible.
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, column * 18, line * 18, 0);
                    }
                }
            }
        }
        for (int i = 0; i < staticCount; i++) {
            if (staticObjects[i].getFixedImage() == 1) {
                // drawAt with tileX and tileY as origin places map-pixel sprites relative to the
                // buffer's top-left tile.
                staticObjects[i].drawAt(gfx, tileX, tileY);
            }
        }
        for (int i = 0; i < pickupCount; i++) {
            pickups[i].drawAt(gfx, tileX, tileY);
        }
        for (int layer = lowerLayerCount; layer < layerTotal; layer++) {
            byte chip = layerChips[layer];
            for (int line = 0; line < rows; line++) {
                for (int column = 0; column < cols; column++) {
                    int index = column + col + (line + row) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(gfx);
                        chipBanks[chip].paintFrame(tile, column * 18, line * 18, 0);
                    }
                }
            }
        }
    }

    private void drawUpperLayers(Graphics graphics, int offsetX, int offsetY) {
        // Nothing is drawn when dirtyRect is empty; otherwise drawing is clipped to it.
        if (!BattleScreen.isValidRect(dirtyRect)) {
            return;
        }
        graphics.setClip(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
        // While cursorTile[3] is non-zero the first upper layer is skipped and only the layers
        // above it are drawn over sprites.
        int firstLayer = cursorTile[3] == 0 ? lowerLayerCount : lowerLayerCount + 1;
        int col = tileX / 18;
        int row = tileY / 18;
        int rows = 11 > mapRows - row ? mapRows - row : 11;
        int cols = 11 > mapCols - col ? mapCols - col : 11;
        for (int layer = firstLayer; layer < layerTotal; layer++) {
            byte chip = layerChips[layer];
            for (int line = 0; line < rows; line++) {
                for (int column = 0; column < cols; column++) {
                    int index = column + col + (line + row) * mapCols;
                    int tile = layers[layer][index] & 0xff;
                    if (tile / chipColumns < chipRows) {
                        ImageBank.setGraphics(graphics);
                        // Cells are shifted back by the fine offset and forward by offsetX and
                        // offsetY: paintOver passes 0 to draw in screen space, setScreenMode
                        // passes fineX and fineY to draw into the buffer.
                        chipBanks[chip].paintFrame(tile, column * 18 - fineX + offsetX, line * 18 - fineY + offsetY, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws one screen-fixed overlay inside dirtyRect. An index at or past overlayCount draws
     * nothing.
     */
    private void drawOverlayLayer(Graphics graphics, int index) {
        if (overlayCount <= index) {
            return;
        }
        if (!BattleScreen.isValidRect(dirtyRect)) {
            return;
        }
        graphics.setClip(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
        byte chip = layerChips[layerTotal + index];
        // The overlay grid is 10 columns by 11 rows regardless of map size.
        for (int line = 0; line < 11; line++) {
            for (int column = 0; column < 10; column++) {
                int tile = overlays[index][column + line * 10] & 0xff;
                if (tile / chipColumns < chipRows) {
                    ImageBank.setGraphics(graphics);
                    // Adding fineX and fineY puts the overlay where the screen starts inside the
                    // buffer, so it does not scroll with the map.
                    chipBanks[chip].paintFrame(tile, column * 18 + fineX, line * 18 + fineY, 0);
                }
            }
        }
    }

    public final void update() {
        // EventScene starts a phased map load by setting transitionStep to 0: one phase runs each
        // tick, and -1 marks the load done.
        if (EventScene.transitionStep >= 0) {
            dispatchPhase(EventScene.transitionStep, EventScene.lastMapId, EventScene.lastStage);
            // After phase 9 runs the step becomes -1, e.g. 8 goes to 9 and 9 goes to -1.
            EventScene.transitionStep = EventScene.transitionStep < 9 ? EventScene.transitionStep + 1 : -1;
        }
        // The fade advances every tick, in every screen mode.
        Game.session.tickFade();
        if (screenMode == 0) {
            for (int i = 0; i < staticCount; i++) {
                Sprite sprite;
                // Statics with getFixedImage() == 0 are live sprites and repaint only when
                // advanceFrame reports a change.
                if (staticObjects[i].getFixedImage() == 0 && (sprite = staticObjects[i]).advanceFrame()) {
                    // Both the old and the new bounds are invalidated so the area the sprite left
                    // is also recopied.
                    invalidateRect(sprite.bounds);
                    sprite.computeBounds();
                    invalidateRect(sprite.bounds);
                }
            }
            for (int i = 0; i < eventCount; i++) {
                // Entries taken by takeEventSprite are null and skipped here; the active slot loop
                // animates them instead.
                if (eventSprites[i] != null) {
                    invalidateRect(eventSprites[i].bounds);
                    eventSprites[i].advanceFrame();
                    eventSprites[i].computeBounds();
                    invalidateRect(eventSprites[i].bounds);
                }
            }
            for (int i = 0; i < upperCount; i++) {
                invalidateRect(upperSprites[i].bounds);
                upperSprites[i].advanceFrame();
                upperSprites[i].computeBounds();
                invalidateRect(upperSprites[i].bounds);
            }
            if (marker != null && marker.getX() >= 0) {
                invalidateRect(marker.bounds);
                marker.advanceFrame();
                marker.computeBounds();
                invalidateRect(marker.bounds);
                // Once the animation ends, clearX(-1) is called, and the marker is updated only
                // while getX() >= 0.
                if (marker.isAnimDone()) {
                    marker.clearX(-1);
                }
            }
        }
        if (screenMode == 0 || screenMode == 2) {
            for (int i = 0; i < 30; i++) {
                if (activeObjects[i] != null) {
                    // Flag 1 marks bounds already in screen pixels; other active sprites have
                    // map-pixel bounds that invalidateRect shifts by the view.
                    boolean screenSpace = (activeObjects[i].getFlags() & 1) != 0;
                    if (screenSpace) {
                        instance.invalidateScreenRect(activeObjects[i].bounds);
                    } else {
                        instance.invalidateRect(activeObjects[i].bounds);
                    }
                    activeObjects[i].advanceFrame();
                    activeObjects[i].computeBounds();
                    if (screenSpace) {
                        instance.invalidateScreenRect(activeObjects[i].bounds);
                    } else {
                        instance.invalidateRect(activeObjects[i].bounds);
                    }
                }
            }
        }
    }

    public final void paint() {
        Game.graphics.setClip(0, 0, 180, 180);
        // Mode 4 copies the buffer's top-left 180 by 180 pixels, where setScreenMode drew the
        // overview map, and asks for another repaint each frame.
        if (screenMode == 4) {
            Game.graphics.drawRegion(mapImage, 0, 0, 180, 180, 0, 0, 0, 20);
            Game.display.repaint();
            return;
        }
        if (screenMode == 0) {
            // Any pending flag, including 0x20 for a fine offset change alone, makes the whole
            // screen dirty; only 0x10 and the edge bits also redraw the buffer.
            if ((redrawFlags & 0x3f) != 0) {
                System.arraycopy(SCREEN_RECT, 0, dirtyRect, 0, 4);
                if ((redrawFlags & 0x10) != 0) {
                    redrawAll();
                } else if ((redrawFlags & 0xf) != 0) {
                    scrollRedraw(redrawFlags);
                }
                redrawFlags = 0;
            }
            if (BattleScreen.isValidRect(dirtyRect)) {
                // The buffer is read at the fine offset, so screen pixel (x, y) comes from buffer
                // pixel (x + fineX, y + fineY).
                Game.graphics.drawRegion(mapImage, fineX + dirtyRect[0], fineY + dirtyRect[1], dirtyRect[2] - dirtyRect[0],
                        dirtyRect[3] - dirtyRect[1], 0, dirtyRect[0], dirtyRect[1], 20);
                Game.graphics.setClip(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
                for (int i = 0; i < staticCount; i++) {
                    // Live statics are drawn over the copied buffer, while fixed statics were
                    // drawn into it; pickups are drawn again here over the copy, with the view
                    // origin.
                    if (staticObjects[i].getFixedImage() == 0) {
                        staticObjects[i].drawIfVisible(Game.graphics, viewX, viewY, false);
                    }
                }
                for (int i = 0; i < pickupCount; i++) {
                    pickups[i].drawAt(Game.graphics, viewX, viewY);
                }
                Game.graphics.setClip(0, 0, 180, 180);
                // In mode 0, dirtyRect is handed on by paintOver, which draws what goes over
                // Game's sprites.
                return;
            }
        } else if (BattleScreen.isValidRect(dirtyRect)) {
            Game.graphics.drawRegion(mapImage, fineX + dirtyRect[0], fineY + dirtyRect[1], dirtyRect[2] - dirtyRect[0],
                    dirtyRect[3] - dirtyRect[1], 0, dirtyRect[0], dirtyRect[1], 20);
            // In the other modes the buffer already holds the sprites, so the dirty part is copied
            // and the rectangle emptied at once.
            BattleScreen.emptyRect(dirtyRect);
        }
    }

    /**
     * In field mode this draws the marker, upper layers and upper sprites over Game's sprites,
     * then passes dirtyRect to emptyRect.
     */
    public final void paintOver() {
        if (screenMode == 0) {
            // Order matters: marker first, then upper layers over it, then upper sprites, and only
            // then is dirtyRect emptied for the next frame.
            if (marker != null) {
                marker.drawAt(Game.graphics, viewX, viewY);
            }
            drawUpperLayers(Game.graphics, 0, 0);
            for (int i = 0; i < upperCount; i++) {
                upperSprites[i].drawIfVisible(Game.graphics, viewX, viewY, false);
            }
            BattleScreen.emptyRect(dirtyRect);
        }
        if (screenMode == 0 || screenMode == 2) {
            for (int i = 0; i < 30; i++) {
                // Only active sprites with flag 2, the screen-space ones from addActiveObject, are
                // drawn here; the rest are drawn through Game's list.
                if (activeObjects[i] != null && (activeObjects[i].getFlags() & 2) != 0) {
                    activeObjects[i].drawIfVisible(Game.graphics, viewX, viewY, false);
                }
            }
            // The fader covers the field last, over every sprite.
            Game.session.paintFade(Game.graphics);
        }
    }

    public final void onStop() {
        // Releases all map data and clears the static instance.
        clearMap();
        instance = null;
    }

    public final void onPointer(int x, int y) {}

    public final void invalidateScreenRect(int[] rect) {
        // Rects entirely off screen are ignored; others are merged into dirtyRect, which is then
        // clipped to the screen.
        if (BattleScreen.intersects(rect, SCREEN_RECT)) {
            BattleScreen.mergeRect(dirtyRect, rect);
            BattleScreen.clipRect(dirtyRect, SCREEN_RECT);
        }
    }

    public final void invalidateRect(int[] rect) {
        // Copies the map-pixel rect and shifts it by the view, e.g. bounds 300 to 318 with viewX
        // 250 become 50 to 68, before the same merge and clip.
        System.arraycopy(rect, 0, tempRect, 0, 4);
        tempRect[0] -= viewX;
        tempRect[2] -= viewX;
        tempRect[1] -= viewY;
        tempRect[3] -= viewY;
        if (BattleScreen.intersects(tempRect, SCREEN_RECT)) {
            BattleScreen.mergeRect(dirtyRect, tempRect);
            BattleScreen.clipRect(dirtyRect, SCREEN_RECT);
        }
    }

    private void updateScroll() {
        int oldTileX = tileX;
        int oldTileY = this.tileY;
        int oldFineX = this.fineX;
        int oldFineY = this.fineY;
        // Splits the view into a tile-aligned part and a fine remainder, e.g. viewX 100 gives
        // fineX 10 and tileX 90.
        this.fineX = viewX % 18;
        tileX = viewX - this.fineX;
        this.fineY = viewY % 18;
        this.tileY = viewY - this.fineY;
        // A pending full redraw covers every change, so nothing more is recorded.
        if ((redrawFlags & 0x10) == 0) {
            int stepX = Math.abs(oldTileX - tileX) / 18;
            int stepY = Math.abs(oldTileY - this.tileY) / 18;
            // scrollRedraw shifts by one tile only, so a jump of two or more tiles on either axis
            // asks for a full redraw.
            if (stepX > 1 || stepY > 1) {
                redrawFlags = 16;
                return;
            }
            // Edge bits not yet painted already describe one shift; a further tile move would need
            // a second shift, so a full redraw is asked for instead.
            if ((redrawFlags & 0xf) != 0) {
                if (stepX > 0 || stepY > 0) {
                    redrawFlags = 16;
                }
                return;
            }
            // Records which edges the one-tile move uncovered: tileX growing sets 8, shrinking
            // sets 4, tileY growing sets 2, shrinking sets 1.
            if (oldTileX < tileX) {
                redrawFlags |= 8;
            } else if (oldTileX > tileX) {
                redrawFlags |= 4;
            }
            if (oldTileY < this.tileY) {
                redrawFlags |= 2;
            } else if (oldTileY > this.tileY) {
                redrawFlags |= 1;
            }
            // With no tile change, a moved fine offset sets 0x20 so paint recopies the whole
            // screen without redrawing the buffer.
            if ((redrawFlags & 0xf) == 0 && (oldFineX != this.fineX || oldFineY != this.fineY)) {
                redrawFlags |= 0x20;
            }
        }
    }

    public final void clampView(int[] target, int[] view) {
        int width;
        // width and height are the map size capped at the 180-pixel screen.
        if ((width = mapCols * 18) > 180) {
            width = 180;
        }
        int height;
        if ((height = mapRows * 18) > 180) {
            height = 180;
        }
        // Centres the view on the target, kept inside the map: with 30 columns (540 pixels) target
        // x 100 gives 10 and target x 500 gives 540 - 180 = 360; a map narrower than the screen
        // always gets 0.
        if (target[0] < width / 2) {
            view[0] = 0;
        } else if (target[0] > mapCols * 18 - width / 2) {
            view[0] = mapCols * 18 - width;
        } else {
            view[0] = target[0] - width / 2;
        }
        // Same rule for y; the returns only skip the remaining branches.
        if (target[1] < height / 2) {
            view[1] = 0;
            return;
        }
        if (target[1] > mapRows * 18 - height / 2) {
            view[1] = mapRows * 18 - height;
            return;
        }
        view[1] = target[1] - height / 2;
    }

    public final void setScrollTarget(int[] target) {
        // placeObject passes tempPoint itself as target; clampView reads each target coordinate
        // before writing that axis of view, so sharing the array works.
        clampView(target, tempPoint);
        viewX = tempPoint[0];
        viewY = tempPoint[1];
        updateScroll();
    }

    public final void setCursorTile(int x, int y) {
        // Without attributes the cursor tile is left unchanged.
        if (attributes == null) {
            return;
        }
        // Pixel coordinates become a tile, e.g. (40, 100) is column 2, row 5; x from -17 to -1
        // also gives column 0 because integer division truncates toward zero, while tiles off the
        // map are ignored.
        int col = x / 18;
        int row = y / 18;
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
            int attr = attributes[row * mapCols + col] & 0xff;
            cursorTile[0] = col;
            cursorTile[1] = row;
            cursorTile[2] = attr;
            // Only attributes 255 and 4 change the level, 255 to 0 and 4 to 1; every other
            // attribute keeps the previous level.
            if (attr == 255 || attr == 4) {
                cursorTile[3] = attr == 255 ? 0 : 1;
            }
        }
    }

    public final void getCursorTile(int[] out) {
        // Copies all four entries, so out needs room for four.
        System.arraycopy(cursorTile, 0, out, 0, cursorTile.length);
    }

    public final void setCursorState(int[] state) {
        // Restores a state taken with getCursorTile, including the level flag.
        System.arraycopy(state, 0, cursorTile, 0, cursorTile.length);
    }

    private boolean isPassable(int x, int y) {
        // No objects means nothing blocks.
        if (mapObjects == null) {
            return true;
        }
        for (int i = 0; i < mapObjects.length; i++) {
            // Blocking objects: types 1 and 11 always, types 0 and 10 while param bit 0x10000 is
            // clear, and type 8 while extra bit 0x10000 marks it unmoved.
            if (mapObjects[i][0] == 1 || mapObjects[i][0] == 0 && (mapObjects[i][3] & 0x10000) == 0
                    || mapObjects[i][0] == 10 && (mapObjects[i][3] & 0x10000) == 0 || mapObjects[i][0] == 11
                    || mapObjects[i][0] == 8 && (mapObjects[i][4] & 0x10000) != 0) {
                tempRect[0] = mapObjects[i][1];
                tempRect[1] = mapObjects[i][2];
                tempRect[2] = mapObjects[i][1] + 18;
                tempRect[3] = mapObjects[i][2] + 18;
                // Right and bottom are pulled in by one, so the box tested here ends at x + 17 and
                // y + 17 instead of x + 18 and y + 18.
                tempRect[2]--;
                tempRect[3]--;
                if (BattleScreen.containsPoint(tempRect, x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int checkMoveTo(int x, int y) {
        // Returns 2 when an object or NPC blocks the point, 1 when the tile or the step between
        // tiles is refused, and 0 when the move is allowed.
        if (!isPassable(x, y)) {
            return 2;
        }
        for (int i = 0; i < npcCount; i++) {
            npcs[i].getPosition(tempPoint);
            int dx = x - tempPoint[0];
            int dy = y - tempPoint[1];
            // NPCs block within 10 pixels: dx 6 and dy 8 give 100 and pass, while dx 6 and dy 7
            // give 85 and block.
            if (dx * dx + dy * dy < 100) {
                return 2;
            }
        }
        if (attributes == null) {
            return 0;
        }
        // Negative coordinates are refused before dividing, since Java division would turn x = -5
        // into column 0.
        if (x >= 0 && y >= 0) {
            int col = x / 18;
            int row = y / 18;
            if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                int attr = attributes[row * mapCols + col] & 0xff;
                // Once the object and NPC checks pass, moving within the tile recorded in
                // cursorTile returns 0; the step rules below apply only to a different tile.
                if (cursorTile[0] != col || cursorTile[1] != row) {
                    // Attribute 0 tiles cannot be entered.
                    if (attr == 0) {
                        return 1;
                    }
                    // Tiles 255 and 4 do not connect directly in either direction.
                    if (cursorTile[2] == 255 && attr == 4) {
                        return 1;
                    }
                    if (cursorTile[2] == 4 && attr == 255) {
                        return 1;
                    }
                    // Leaving a 5 tile sideways into a non-5 tile is refused unless the tile in
                    // the current row at the new column is 5.
                    if (cursorTile[2] == 5 && attr != 5 && cursorTile[0] != col
                            && (attributes[cursorTile[1] * mapCols + col] & 0xff) != 5) {
                        return 1;
                    }
                    // Entering a 5 tile from 255 or 4 with a column change is refused unless the
                    // tile in the new row at the old column is 5.
                    if ((cursorTile[2] == 255 || cursorTile[2] == 4) && attr == 5 && cursorTile[0] != col
                            && (attributes[row * mapCols + cursorTile[0]] & 0xff) != 5) {
                        return 1;
                    }
                    // From a 1 tile the step onto 255 needs level 0 and the step onto 4 needs
                    // level 1.
                    if (cursorTile[2] == 1 && attr == 255 && cursorTile[3] != 0) {
                        return 1;
                    }
                    if (cursorTile[2] == 1 && attr == 4 && cursorTile[3] != 1) {
                        return 1;
                    }
                    // From a 3 tile, level 0 cannot step onto 4 and level 1 cannot step onto 255.
                    if (cursorTile[2] == 3 && cursorTile[3] == 0 && attr == 4) {
                        return 1;
                    }
                    if (cursorTile[2] == 3 && cursorTile[3] == 1 && attr == 255) {
                        return 1;
                    }
                }
                return 0;
            }
            // Points past the right or bottom edge are refused.
            return 1;
        }
        return 1;
    }

    public final int checkNpcMove(int x, int y) {
        // Same result codes as checkMoveTo for NPCs: objects and a player within 10 pixels give 2,
        // then only tile attributes 0 and 3 and off-map points give 1.
        if (!isPassable(x, y)) {
            return 2;
        }
        EventScene.player.getPosition(tempPoint);
        int dx = x - tempPoint[0];
        int dy = y - tempPoint[1];
        if (dx * dx + dy * dy < 100) {
            return 2;
        }
        if (attributes == null) {
            return 0;
        }
        if (x >= 0 && y >= 0) {
            int col = x / 18;
            int row = y / 18;
            if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                int attr;
                if ((attr = attributes[row * mapCols + col] & 0xff) != 0 && attr != 3) {
                    return 0;
                }
                return 1;
            }
            return 1;
        }
        return 1;
    }

    public final void findStartPoint(int[] pos, int entry) {
        // The result stays (0, 0) when the map has no objects or no type 3 object.
        pos[0] = 0;
        pos[1] = 0;
        if (mapObjects != null) {
            int first = -1;
            // entry packs two keys: the low 16 bits must equal a type 3 object's param and the
            // high 16 bits its extra, e.g. 0x20001 matches param 1 with extra 2.
            int low = entry & 0xffff;
            int high = entry >> 16 & 0xffff;
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 3) {
                    if (first < 0) {
                        first = i;
                    }
                    if (mapObjects[i][3] == low && mapObjects[i][4] == high) {
                        pos[0] = mapObjects[i][1] + 9;
                        pos[1] = mapObjects[i][2] + 9;
                        return;
                    }
                }
            }
            // Without an exact match the first type 3 object is used.
            if (first >= 0) {
                pos[0] = mapObjects[first][1] + 9;
                pos[1] = mapObjects[first][2] + 9;
            }
        }
    }

    public final Monster findNpcNear(int[] pos) {
        // Returns the first NPC in creation order within 20 pixels, a squared distance below 400,
        // or null.
        for (int i = 0; i < npcCount; i++) {
            npcs[i].getPosition(tempPoint);
            int dx = pos[0] - tempPoint[0];
            int dy = pos[1] - tempPoint[1];
            if (dx * dx + dy * dy < 400) {
                return npcs[i];
            }
        }
        return null;
    }

    public final int findEventAt(int[] pos) {
        // Matches a type 4 object whose tile holds pos, whose param is the current quest and whose
        // session flag for that quest and its extra is not yet set; the extra is returned as the
        // event id, else -1.
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 4) {
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1] + 18;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1]) && Game.session.getCurrentQuest() == mapObjects[i][3]
                            && !Game.session.hasFlag(mapObjects[i][3], mapObjects[i][4])) {
                        return mapObjects[i][4];
                    }
                }
            }
        }
        return -1;
    }

    public final boolean findWarp(int[] pos, int[] target) {
        // The first type 2 object whose tile holds pos fills target with its param and extra;
        // setScreenMode also marks these on the overview map.
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 2) {
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1] + 18;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        target[0] = mapObjects[i][3];
                        target[1] = mapObjects[i][4];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final boolean findTeleportTarget(int[] pos, int[] target) {
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 13) {
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1] + 18;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        // The pad's extra holds the destination id in its low byte and a direction
                        // in the next byte, e.g. 0x0203 sends to the type 13 object with param 3,
                        // using direction 2.
                        int targetId = mapObjects[i][4] & 0xff;
                        int direction = mapObjects[i][4] >> 8 & 0xff;
                        // The destination is the first type 13 object with that param, which can
                        // be the starting pad itself.
                        for (int j = 0; j < mapObjects.length; j++) {
                            if (mapObjects[j][0] == 13 && mapObjects[j][3] == targetId) {
                                target[0] = mapObjects[j][1] + 9;
                                target[1] = mapObjects[j][2] + 9;
                                // The arrival point is one tile off the destination centre: 0 up,
                                // 1 down, 2 right, 3 left, and any other value stays on the
                                // centre.
                                switch (direction) {
                                    case 0:
                                        target[1] -= 18;
                                        break;
                                    case 1:
                                        target[1] += 18;
                                        break;
                                    case 2:
                                        target[0] += 18;
                                        break;
                                    case 3:
                                        target[0] -= 18;
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean isOnUpperLevel() {
        if (cursorTile[3] == 1) {
            return true;
        }
        return false;
    }

    public final int findTransitionAt(int[] pos, int[] result) {
        if (mapObjects != null) {
            // Types 6, 7 and 9 count only with abilities 0, 1 and 2 respectively; type 5 always
            // counts.
            boolean ability0 = Game.session.hasAbility(0);
            boolean ability1 = Game.session.hasAbility(1);
            boolean ability2 = Game.session.hasAbility(2);
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 5 || mapObjects[i][0] == 6 && ability0 || mapObjects[i][0] == 7 && ability1
                        || mapObjects[i][0] == 9 && ability2) {
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2];
                    int width = 18;
                    // Types 5 to 7 occupy the left half of their tile, 9 pixels wide; type 9
                    // covers the whole tile.
                    if (mapObjects[i][0] == 5 || mapObjects[i][0] == 6 || mapObjects[i][0] == 7) {
                        width = 9;
                    }
                    tempRect[2] = mapObjects[i][1] + width;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        result[0] = mapObjects[i][0];
                        result[1] = mapObjects[i][3];
                        // Result 1 means the top half of a type 5 to 7 object or anywhere on type
                        // 9, and 2 the bottom half, e.g. an object at y 36 with pos y 50 gives 2;
                        // result receives the type and the param.
                        if (mapObjects[i][0] == 5 || mapObjects[i][0] == 6 || mapObjects[i][0] == 7) {
                            tempRect[3] = mapObjects[i][2] + 9;
                            if (!BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                                return 2;
                            }
                        }
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    public final boolean isInType12(int[] pos) {
        // True when pos lies in the tile of any type 12 object.
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 12) {
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1] + 18;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final int findPushableObject(int[] pos, int[] direction) {
        // Pushing is refused while the level flag is set, and also needs ability 3.
        if (cursorTile[3] != 0) {
            return -1;
        }
        if (Game.session.hasAbility(3) && mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                // Only blocks still marked with extra bit 0x10000 can be pushed.
                if (mapObjects[i][0] == 8 && (mapObjects[i][4] & 0x10000) != 0) {
                    // Zones are one tile wide beside the block: standing left of it returns
                    // direction 4, right returns 8 and below returns 2; there is no zone above.
                    tempRect[0] = mapObjects[i][1] - 9 - 9;
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1];
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        direction[0] = 4;
                        return i;
                    }
                    tempRect[0] = mapObjects[i][1] + 18;
                    tempRect[1] = mapObjects[i][2];
                    tempRect[2] = mapObjects[i][1] + 18 + 9 + 9;
                    tempRect[3] = mapObjects[i][2] + 18;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        direction[0] = 8;
                        return i;
                    }
                    tempRect[0] = mapObjects[i][1];
                    tempRect[1] = mapObjects[i][2] + 18;
                    tempRect[2] = mapObjects[i][1] + 18;
                    tempRect[3] = mapObjects[i][2] + 18 + 9 + 9;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        direction[0] = 2;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public final void unlockObject(int index) {
        // Shows animation 4 on the block's sprite, found through the slot in extra's low 16 bits,
        // clears the pushable bit so it stops blocking, and records the move so placeObjects shows
        // it moved on later loads.
        if (mapObjects != null && index < mapObjects.length && mapObjects[index][0] == 8) {
            staticObjects[mapObjects[index][4] & 0xffff].setAnim(4);
            mapObjects[index][4] &= ~0x10000;
            Game.session.setBlockMoved(EventScene.instance.getStage(), index);
        }
    }

    public final int findChestAt(int[] pos) {
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                // Only closed chests and boxes, marked by extra bit 0x10000, are found.
                if ((mapObjects[i][0] == 0 || mapObjects[i][0] == 10) && (mapObjects[i][4] & 0x10000) != 0) {
                    // With param bit 0x10000 the chest answers only on its own tile; otherwise it
                    // answers in a cross reaching 9 pixels beyond each side, so a chest at (90,
                    // 90) answers from y 81 to 117 in its column and x 81 to 117 in its row.
                    if ((mapObjects[i][3] & 0x10000) != 0) {
                        tempRect[0] = mapObjects[i][1];
                        tempRect[1] = mapObjects[i][2];
                        tempRect[2] = tempRect[0] + 18;
                        tempRect[3] = tempRect[1] + 18;
                        if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                            return i;
                        }
                    } else {
                        tempRect[0] = mapObjects[i][1];
                        tempRect[1] = mapObjects[i][2] - 9;
                        tempRect[2] = tempRect[0] + 18;
                        tempRect[3] = tempRect[1] + 36;
                        if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                            return i;
                        }
                        tempRect[0] = mapObjects[i][1] - 9;
                        tempRect[1] = mapObjects[i][2];
                        tempRect[2] = tempRect[0] + 36;
                        tempRect[3] = tempRect[1] + 18;
                        if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    public final boolean openChest(int index, int[] item) {
        boolean questItem = false;
        // Indices that are not type 0 or 10 leave item unchanged and return false.
        if (mapObjects != null && index < mapObjects.length && (mapObjects[index][0] == 0 || mapObjects[index][0] == 10)) {
            int openAnim;
            if ((mapObjects[index][3] & 0x10000) != 0) {
                openAnim = 12;
            } else {
                openAnim = 13;
            }
            // Starts the opening animation on the chest's static slot and clears the closed bit,
            // so findChestAt no longer finds it.
            staticObjects[mapObjects[index][4] & 0xffff].setAnim(openAnim);
            mapObjects[index][4] &= ~0x10000;
            // Type 0 chests are recorded by chest id across the game; type 10 boxes per stage and
            // index.
            if (mapObjects[index][0] == 0) {
                int chestId = mapObjects[index][3] & 0xff;
                Game.session.setChestOpened(chestId);
                item[0] = Game.session.getChestItem(chestId);
            } else {
                Game.session.setStageChestOpened(EventScene.instance.getStage(), index);
                // The sub-quest box gives the current quest's reward item and makes the method
                // return true; other boxes give the treasure item for their id.
                if ((mapObjects[index][3] & 0x40000) != 0) {
                    item[0] = Game.questTable.getRewardItem(Game.session.getCurrentQuest());
                    questItem = true;
                } else {
                    int chestId = mapObjects[index][3] & 0xff;
                    item[0] = Game.session.getTreasureItem(chestId);
                }
            }
        }
        return questItem;
    }

    public final boolean isInTrigger(int[] pos) {
        // A type 1 object reacts in a 36 by 36 square centred on its tile, 9 pixels beyond each
        // side.
        if (mapObjects != null) {
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == 1) {
                    tempRect[0] = mapObjects[i][1] - 9;
                    tempRect[1] = mapObjects[i][2] - 9;
                    tempRect[2] = tempRect[0] + 36;
                    tempRect[3] = tempRect[1] + 36;
                    if (BattleScreen.containsPoint(tempRect, pos[0], pos[1])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void placeMarker(int[] pos) {
        // Needs the marker made at load end, which exists only when a kind 0 bank was loaded;
        // setAnimForce restarts animation 16 and update animates it until it ends.
        marker.setPosFrom(pos);
        marker.setAnimForce(16);
        marker.computeBounds();
    }

    public final boolean setScreenMode(int mode, int param) {
        // Mode 4 takes event sprites and pickups out of Game's list and draws the overview map
        // into the buffer, which paint then shows directly.
        if (mode == 4) {
            this.screenMode = mode;
            for (int i = 0; i < eventCount; i++) {
                Game.session.removeSprite(eventSprites[i]);
            }
            for (int i = 0; i < pickupCount; i++) {
                Game.session.removeSprite(pickups[i]);
            }
            // draw the overview map into the buffer
            gfx.setClip(0, 0, 198, 198);
            gfx.setColor(0);
            gfx.fillRect(0, 0, 180, 180);
            // Each tile becomes a 3 by 3 cell centred on the screen, e.g. 40 columns start at x
            // (180 - 120) / 2 = 30.
            int left = (180 - mapCols * 3) / 2;
            int top = (180 - mapRows * 3) / 2;
            if (attributes != null) {
                for (int row = 0; row < mapRows; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        int attr;
                        // Only tiles whose attribute is neither 0 nor 3 are drawn, in one colour
                        // for 4 and 1 and another for the rest; other tiles keep the background.
                        if ((attr = attributes[row * mapCols + col] & 0xff) != 0 && attr != 3) {
                            if (attr != 4 && attr != 1) {
                                gfx.setColor(5877584);
                            } else {
                                gfx.setColor(2421006);
                            }
                            gfx.fillRect(left + col * 3, top + row * 3, 3, 3);
                        }
                    }
                }
            }
            // Then one cell for the player's tile and one for each type 2 warp.
            EventScene.player.getPosition(tempPoint);
            gfx.setColor(16711680);
            gfx.fillRect(left + tempPoint[0] / 18 * 3, top + tempPoint[1] / 18 * 3, 3, 3);
            gfx.setColor(65535);
            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; i++) {
                    if (mapObjects[i][0] == 2) {
                        tempPoint[0] = mapObjects[i][1] + 9;
                        tempPoint[1] = mapObjects[i][2] + 9;
                        gfx.fillRect(left + tempPoint[0] / 18 * 3, top + tempPoint[1] / 18 * 3, 3, 3);
                    }
                }
            }
            return false;
        }
        // Leaving mode 4 for mode 0 redraws the buffer and puts the removed sprites back into
        // Game's list.
        if (this.screenMode == 4 && mode == 0) {
            this.screenMode = mode;
            System.arraycopy(SCREEN_RECT, 0, dirtyRect, 0, 4);
            redrawAll();
            for (int i = 0; i < eventCount; i++) {
                Game.session.addSprite(eventSprites[i]);
            }
            for (int i = 0; i < pickupCount; i++) {
                Game.session.addSprite(pickups[i]);
            }
            return false;
        }
        boolean redrawn = false;
        // Staying in mode 0 or moving between non-zero modes may return early without redrawing,
        // depending on the map and pending flags.
        if (this.screenMode == 0 && mode == 0 || this.screenMode != 0 && mode != 0) {
            // Pending redraw bits while leaving mode 1 or 2 are raised to a full redraw, as are
            // some mode changes on map 61.
            if ((this.screenMode == 1 || this.screenMode == 2) && (redrawFlags & 0x3f) != 0) {
                redrawFlags |= 0x10;
            }
            if (mapId == 61 && (this.screenMode == 1 && mode == 2 || mode == 1 && param >= 0)) {
                redrawFlags |= 0x10;
            }
            this.screenMode = mode;
            // On map 61 work goes on whenever any redraw bit is set; elsewhere only when the new
            // mode is 2 with bits set.
            if (mapId == 61) {
                if (redrawFlags == 0) {
                    return false;
                }
            } else if (this.screenMode != 2 || redrawFlags == 0) {
                return false;
            }
        }
        this.screenMode = mode;
        // Non-zero modes bake everything into the buffer: tiles, live statics, Game's sprites with
        // event sprites and pickups added for this one draw, upper layers, upper sprites and an
        // overlay.
        if (this.screenMode != 0) {
            reloadChips();
            for (int i = 0; i < eventCount; i++) {
                Game.session.addSprite(eventSprites[i]);
            }
            for (int i = 0; i < pickupCount; i++) {
                Game.session.addSprite(pickups[i]);
            }
            if ((redrawFlags & 0x3f) != 0) {
                System.arraycopy(SCREEN_RECT, 0, dirtyRect, 0, 4);
                for (int i = 0; i < 4; i++) {
                    System.out.println(new StringBuffer().append("_rect[").append(i).append("]: ").append(dirtyRect[i])
                            .toString());
                }
                if ((redrawFlags & 0x10) != 0) {
                    redrawAll();
                } else if ((redrawFlags & 0xf) != 0) {
                    scrollRedraw(redrawFlags);
                }
                redrawFlags = 0;
            }
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].getFixedImage() == 0) {
                    staticObjects[i].drawIfVisible(gfx, viewX - fineX, viewY - fineY, true);
                }
            }
            Game.session.prepareSprites();
            for (int i = 0; i < pickupCount; i++) {
                pickups[i].lock();
            }
            // viewX - fineX equals tileX, so sprites are drawn in buffer coordinates.
            Game.session.drawSprites(gfx, viewX - fineX, viewY - fineY, true);
            // The event sprites and pickups leave Game's list again once they are in the buffer.
            for (int i = 0; i < pickupCount; i++) {
                Game.session.removeSprite(pickups[i]);
            }
            for (int i = 0; i < eventCount; i++) {
                Game.session.removeSprite(eventSprites[i]);
            }
            // dirtyRect is widened to the whole buffer so drawUpperLayers' clip does not cut the
            // baked layers.
            System.arraycopy(BUFFER_RECT, 0, dirtyRect, 0, 4);
            drawUpperLayers(gfx, fineX, fineY);
            for (int i = 0; i < upperCount; i++) {
                upperSprites[i].drawIfVisible(gfx, viewX - fineX, viewY - fineY, true);
            }
            boolean npcChanged = false;
            for (int i = 0; i < npcCount; i++) {
                // NPCs are paused while the baked buffer stands in for the field.
                if (npcs[i].setPaused(1)) {
                    npcChanged = true;
                }
            }
            if (this.screenMode == 1 || this.screenMode == 2) {
                int overlay = 0;
                // Overlay 1 is used on map 61 in mode 1 with param 0 or more, and on map 16 when
                // the player stands outside every zone; otherwise overlay 0, and drawOverlayLayer
                // draws nothing for a missing one.
                if (mapId == 61) {
                    if (this.screenMode == 1 && param >= 0) {
                        overlay = 1;
                    }
                } else if (mapId == 16) {
                    EventScene.player.getPosition(tempPoint);
                    boolean inZone = false;
                    for (int i = 0; i < zoneRects.length; i++) {
                        if (BattleScreen.containsPoint(zoneRects[i], tempPoint[0], tempPoint[1])) {
                            inZone = true;
                            break;
                        }
                    }
                    if (!inZone) {
                        overlay = 1;
                    }
                }
                drawOverlayLayer(gfx, overlay);
            }
            redrawn = true;
            if (npcChanged) {
                redrawn = true;
            }
        } else {
            // Returning to mode 0 from a mode other than 4 restores the sprites to Game's list,
            // resumes NPCs and asks paint for a full redraw.
            reloadChips();
            for (int i = 0; i < eventCount; i++) {
                Game.session.addSprite(eventSprites[i]);
            }
            for (int i = 0; i < pickupCount; i++) {
                Game.session.addSprite(pickups[i]);
            }
            for (int i = 0; i < npcCount; i++) {
                npcs[i].setPaused(0);
            }
            redrawFlags = -1;
        }
        // Every path that gets here leaves the whole screen dirty; only the bake path returns
        // true.
        System.arraycopy(SCREEN_RECT, 0, dirtyRect, 0, 4);
        return redrawn;
    }

    public final void setPosition(int x, int y) {
        this.viewX = x;
        this.viewY = y;
        // Clamps the view to 0 on the left and top, then to the map size minus 180 on the right
        // and bottom; that second clamp runs last, so a map 8 columns wide gives 144 - 180 = -36.
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        int mapPixelWidth = mapCols * 18;
        int mapPixelHeight = mapRows * 18;
        if (this.viewX + 180 > mapPixelWidth) {
            this.viewX = mapPixelWidth - 180;
        }
        if (this.viewY + 180 > mapPixelHeight) {
            this.viewY = mapPixelHeight - 180;
        }
        // updateScroll then records the redraw needed for the new view.
        updateScroll();
    }

    /**
     * Returns the existing slot if sprite is already held, else the first free of 30 slots, or -1
     * when full. Screen-space sprites get flag 2 and are drawn by paintOver instead of Game.
     */
    public final int addActiveObject(Sprite sprite, boolean screenSpace, boolean addToGame) {
        // A sprite already held returns its slot without any flag or list change.
        for (int i = 0; i < 30; i++) {
            if (activeObjects[i] == sprite) {
                return i;
            }
        }
        for (int i = 0; i < 30; i++) {
            if (activeObjects[i] == null) {
                activeObjects[i] = sprite;
                if (screenSpace) {
                    // Screen-space sprites get flag 2 and stay out of Game's list; others join it
                    // only when addToGame is set.
                    activeObjects[i].addFlags(2);
                } else if (addToGame) {
                    Game.session.addSprite(sprite);
                }
                return i;
            }
        }
        return -1;
    }

    public final int takeEventSprite(int index) {
        // Moves an event sprite into an active slot and empties its event entry so update stops
        // animating it there; in mode 0 it is also added to Game's list, and -1 comes back when
        // the entry is empty or all slots are full.
        int slot = -1;
        if (eventSprites != null && eventSprites[index] != null) {
            if ((slot = addActiveObject(eventSprites[index], false, screenMode == 0)) != -1) {
                eventSprites[index] = null;
            }
        }
        return slot;
    }

    public final void returnEventSprite(int slot, int index) {
        // The slot's sprite goes back to the event entry only if that entry is still empty; the
        // slot is freed either way and Game's list is left as it is.
        if (eventSprites[index] == null) {
            eventSprites[index] = activeObjects[slot];
        }
        activeObjects[slot] = null;
    }

    public final void removeActiveObject(int slot) {
        // Takes the sprite out of Game's list before freeing its slot.
        Game.session.removeSprite(activeObjects[slot]);
        activeObjects[slot] = null;
    }

    public final void setObjectFrame(int slot, int anim) {
        activeObjects[slot].setAnim(anim);
    }

    public final void setObjectAnim(int slot, int anim) {
        activeObjects[slot].setAnimAndFrame(anim);
    }

    public final void addObjectAttr(int slot, int attr) {
        activeObjects[slot].addAttr(attr);
    }

    public final void removeObjectAttr(int slot, int attr) {
        activeObjects[slot].removeAttr(attr);
    }

    public final void setObjectScreenSpace(int slot, int value) {
        // Flag 1 makes update treat the sprite's bounds as screen pixels.
        activeObjects[slot].addFlags(1);
    }

    public final int getObjectFlags(int slot) {
        return activeObjects[slot].getFlags();
    }

    public final void moveObject(int slot, int x, int y) {
        activeObjects[slot].setPos(x, y);
    }

    public final void setObjectY(int slot, int value) {
        activeObjects[slot].setY(value);
    }

    public final int getObjectY(int slot) {
        return activeObjects[slot].getY();
    }

    public final void placeObject(int slot, int x, int y) {
        // Centres the view on the point, clamped to the map, before moving the sprite there.
        tempPoint[0] = x;
        tempPoint[1] = y;
        setScrollTarget(tempPoint);
        activeObjects[slot].setPos(x, y);
    }

    public final int getViewX() {
        return viewX;
    }

    public final int getViewY() {
        return viewY;
    }

    public final void getViewOrigin(int[] pos) {
        // Modes 1 and 3 report (0, 0); other modes report the current view corner.
        if (screenMode != 1 && screenMode != 3) {
            pos[0] = viewX;
            pos[1] = viewY;
            return;
        }
        pos[1] = 0;
        pos[0] = 0;
    }
}
