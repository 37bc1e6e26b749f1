"""The field's resources: maps, chip and object banks, the player and NPC sprites,
the NPC table and the event packs. Flat-colour placeholder art; text is placeholder pages.

/map0 ... /map8 (Limits.selectMapPack): record packs of map records; map id m is record m of
  /map0 for m < 10, m - 10 of /map1 for 10-13, and so on (Limits). /map0: 0 a small place (the map
  a new game loads first, under the opening), 1 the town, 2 the other place; every dungeon id
  (10-61) is the dungeon. Map record (Limits.loadObjects...finishLoad):
    u8 tint r, g, b; u8 n, n objects; 5 x (u8 n, n objects) the rows (sections);
    u8 chip banks, their /MC records; u8 width, height, lower layers, upper layers, overlays;
    a chip bank per layer; the layers (a chip frame per tile, 100 and up empty);
    u8 1 and an attribute per tile (0 wall, 255 floor); u8 object banks, their kinds
    (0-5 /MOJ, 6-11 /TVC), then u8 sprites if there are banks.
  object: s16 type, x, y, param, extra (x, y: the tile's top left in px). Types used: 0 chest
  (param: chest id, GameSession's chest table), 2 warp (param: the place's stage, -1 from a
  dungeon to the town; extra: the start point there), 3 start point (param, extra), 4 event area
  (param: quest id, extra: event), 8 pushable block, 10 treasure chest (param: treasure id),
  12 quest area (param: quest id; it plays the quest's event QuestData.getFlagG), 13 transfer pad
  (param: its id; extra: the target pad's id, and in the high byte the side of it the player
  lands on, 0 up 1 down 2 right 3 left), 14 NPC (param: its subtype in /NPC).
/MC: chip banks, frames 0 floor, 1 wall, 2 warp, 3 town counter; record 0 places, 1 dungeons.
/MOJ: object banks; record 0 (kind 0: chests, blocks, the marker): animations 4 block pushed,
  5 block, 6/8 switch, 12/13 chest open, 14/15 chest closed, 16 the marker; frame 14 a pickup.
/TVC: record 3 the player (animations 0-2 standing down, side, up; 3-5 walking; 6-8 walking
  fast; 9/10 pushing; 11-16 the moves over steps and ledges), record 8 the town's NPC (0-2
  standing, 3-5 walking); the other records are blank sprites.
/NPC (Monster.loadTables): s16 total; group 0: s16 n, n x (u8 kind, subtype, lengthA (bank
  /TVC record lengthA + 3), lengthB, flags (255: no fixed animation), behavior, extraFlags (2:
  wanders), 18 x s16 talk clips as first/last page pairs); group 1 the same with 72 shorts.
/ev_100, /ev_102, /ev_106, /ev_200, /ev_300 (ResourceIndex): u8 n; n x (u16 length, the name
  without '/'); n x (s32 length, the entry). Entry evt_Q_E.evt is event E of quest Q: u8 map
  group, u8 flags (1: s16 x, y follow; 2: keep the map), u8 row, u8 music, then the script
  (MessageQueue). Entry evt_P_999.evt (P the pack) is the pack's dialogue page table.
/evt_Q_E.evt: event E of quest Q, read on its own when the loaded pack lacks it
  (EventScene.loadEvent): /evt_100_006.evt (the town's event area), /evt_999_000.evt (after a
  lost battle: the town), /evt_999_999.evt (an event that is missing).
"""
from battle import BOSSES
from common import bank, pack, u8, s16, s32, u16, text_table, placeholder_pages

T = 18

# ---- chip and object banks ----

PLACE_CHIPS = [0xFF6A9A4A, 0xFF4A4A5A, 0xFF3070D0, 0xFFB08040]
DUNGEON_CHIPS = [0xFF807060, 0xFF302820, 0xFFD04030, 0xFFB08040]


def chips(colours):
    modules = [(T, T, c) for c in colours]
    frames = [(0, 0, T, T, [(i, 0, 0)]) for i in range(len(colours))]
    return bank(modules, frames, [[(0, 0)]], palette=True)


def objects():
    """Kind 0: each frame centred on the tile's middle (objects stand at tile + 9)."""
    modules = [(1, 1, None), (14, 12, 0xFF8B5A2B), (14, 4, 0xFFE0C040), (16, 16, 0xFF909090),
               (16, 6, 0xFF505050), (10, 10, 0xFFF0F0F0)]
    blank = (0, 0, 1, 1, [(0, 0, 0)])
    frames = [blank] * 15
    frames[1] = (-7, -6, 14, 12, [(1, -7, -6), (2, -7, -6)])     # chest closed (gold lid)
    frames[2] = (-7, -6, 14, 12, [(1, -7, -6)])                 # chest open
    frames[3] = (-8, -8, 16, 16, [(3, -8, -8)])                 # block
    frames[4] = (-8, 2, 16, 6, [(4, -8, 2)])                    # block pushed down
    frames[5] = (-5, -5, 10, 10, [(5, -5, -5)])                 # marker
    frames[14] = (-5, -5, 10, 10, [(5, -5, -5)])                # pickup
    anims = [[(0, 0)] for _ in range(17)]
    anims[4] = [(4, 0)]
    anims[5] = [(3, 0)]
    anims[12] = anims[13] = [(2, 0)]
    anims[14] = anims[15] = [(1, 0)]
    anims[16] = [(5, 3), (0, 3)]
    return bank(modules, frames, anims)


def figure(body, mark, anims):
    """A flat block standing on its position, with a mark on the side it faces; frames 0 down,
    1 side (left; mirrored for right, Constants.updateAnimation), 2 up, 3-5 the same one pixel
    higher (the step)."""
    modules = [(12, 16, body), (4, 4, mark)]
    frames = []
    for lift in (0, 1):
        y = -15 - lift
        frames += [(-6, y, 12, 16, [(0, -6, y), (1, -2, y + 11)]),
                   (-6, y, 12, 16, [(0, -6, y), (1, -6, y + 4)]),
                   (-6, y, 12, 16, [(0, -6, y), (1, -2, y)])]
    return bank(modules, frames, anims)


def walk(facing, time):
    return [(facing, time), (facing + 3, time)]


def player():
    anims = [[(0, 0)], [(1, 0)], [(2, 0)], walk(0, 6), walk(1, 6), walk(2, 6),
             walk(0, 3), walk(1, 3), walk(2, 3), walk(1, 4), walk(2, 4)]
    anims += [walk(2, 5), walk(0, 5)] + [walk(1, 5)] * 4
    return figure(0xFF2040E0, 0xFFF0E0C0, anims)


def npc():
    anims = [[(0, 0)], [(1, 0)], [(2, 0)], walk(0, 6), walk(1, 6), walk(2, 6)]
    return figure(0xFFC03070, 0xFFF0E0C0, anims)


def blank_sprite():
    return bank([(1, 1, None)], [(0, 0, 1, 1, [(0, 0, 0)])], [[(0, 0)]])


# ---- maps ----

TILES = {'#': 1, '.': 0, 'w': 2, 's': 3}


def obj(kind, col, row, param=0, extra=0):
    return s16(kind, col * T, row * T, param, extra)


def map_record(grid, objs, chip_record):
    """One lower layer, an attribute grid, the objects in the base list (rows all empty) and no
    object banks listed (Limits adds kind 0 when the map has chests or blocks)."""
    w, h = len(grid[0]), len(grid)
    out = u8(100, 100, 100) + u8(len(objs)) + b''.join(objs) + u8(0, 0, 0, 0, 0)
    out += u8(1, chip_record) + u8(w, h, 1, 0, 0) + u8(0)
    out += bytes(TILES[c] for line in grid for c in line)
    out += u8(1) + bytes(0 if c == '#' else 255 for line in grid for c in line)
    return out + u8(0)


def room(w, h):
    return ['#' * w] + ['#' + '.' * (w - 2) + '#' for _ in range(h - 2)] + ['#' * w]


def put(grid, col, row, c):
    grid[row] = grid[row][:col] + c + grid[row][col + 1:]


def first_place():
    return map_record(room(10, 10), [obj(3, 5, 5)], 0)


NPC_SUBTYPE = 20
SIDE_QUESTS = list(range(200, 215)) + list(range(300, 320))


def town():
    """20 x 22 tiles. The counters are where Constants' town tiles are: the quest board at
    (288..306, 234..252), the equipment shop at (72..90, 342..378), the item shop at
    (18..90, 234..252)."""
    g = room(20, 22)
    for col in range(1, 5):
        put(g, col, 13, 's')
    put(g, 4, 19, 's')
    put(g, 4, 20, 's')
    put(g, 16, 13, 's')
    for col in range(6, 14):
        put(g, col, 16, '#')
    put(g, 10, 1, 'w')
    # A start point's param is the stage the player comes from: the other place is stage 3 after
    # its warp, 0 after the opening.
    objs = [obj(3, 10, 10), obj(3, 10, 3, 0, 1), obj(3, 10, 3, 3, 1),
            obj(2, 10, 1, 3, 1),                    # to the other place (stage 3 -> group 2)
            obj(14, 7, 8, NPC_SUBTYPE),
            obj(4, 15, 5, 100, 6)]                  # quest 100's event 6
    return map_record(g, objs, 0)


def other_place():
    """16 x 14: where the opening plays; a chest and the way to the town."""
    g = room(16, 14)
    for row in range(1, 5):
        put(g, 10, row, '#')
    put(g, 14, 7, 'w')
    objs = [obj(3, 4, 7), obj(3, 12, 7, 0, 1),
            obj(2, 14, 7, 0, 1),                    # to the town (stage 0 -> group 1)
            obj(0, 4, 3, 1)]                        # chest 1
    return map_record(g, objs, 0)


def dungeon():
    """14 x 14: the way out to the town, two chests, a block (blocks are kept per stage, the quest's
    map slot, which only a dungeon has), two transfer pads, quest 100's event area (event 5) and
    the side quests' quest area (type 12: their event 1)."""
    g = room(14, 14)
    for col in range(4, 10):
        put(g, col, 7, '#')
    put(g, 2, 12, 'w')
    put(g, 12, 2, 'w')
    put(g, 12, 12, 'w')
    objs = [obj(3, 2, 2),
            obj(2, 2, 12, -1),                      # out to the town
            obj(0, 7, 3, 2),                        # chest 2
            obj(10, 11, 3, 0),                      # treasure 0
            obj(4, 8, 10, 100, 5),
            obj(8, 5, 10),                          # block
            obj(13, 12, 2, 0, 1),                   # transfer pads: to pad 1, landing above it,
            obj(13, 12, 12, 1, 1 << 8)]             # and to pad 0, landing below it
    # The other main quests' event areas (event 5) on the same tile: a trigger is kept only while
    # its quest (param) is the current one.
    objs += [obj(4, 8, 10, q, 5) for q in range(101, 108)]
    # A quest area is kept only while its quest (param) is the current one: one per side quest.
    objs += [obj(12, 11, 10, q) for q in SIDE_QUESTS]
    return map_record(g, objs, 1)


def map_packs():
    places = [first_place(), town(), other_place()]
    d = dungeon()
    bounds = [10, 14, 22, 28, 34, 40, 46, 54, 62]
    packs = {'map0': pack(places)}
    for p in range(1, 9):
        packs['map%d' % p] = pack([d] * (bounds[p] - bounds[p - 1]))
    return packs


# ---- NPCs ----

def npc_table():
    clips = [21, 22] + [-1] * 16
    rec = u8(0, NPC_SUBTYPE, 5, 0, 255, 0, 2) + s16(*clips)
    return s16(1) + s16(1) + rec + s16(0)


# ---- events ----

END, TEXT, SET, CLEAR, SEND, AFTER, OPENING, ABILITY, QUEST_DONE = range(9)
NO_ICON = 40


def text(page, icon=NO_ICON, slot=0):
    return u8(TEXT) + s16(page) + u8(icon, slot)


def event(group, flags, *script):
    return u8(group, flags, 0, 0) + b''.join(script) + u8(END)


def ev_pack(entries):
    names = sorted(entries)
    out = u8(len(names))
    for n in names:
        out += u16(len(n)) + n.encode('ascii')
    for n in names:
        out += s32(len(entries[n])) + entries[n]
    return out


def name(quest, ev):
    return 'evt_%03d_%03d.evt' % (quest, ev)


TOWN, OTHER, KEEP = 1, 2, 2


def quest_100_events():
    return {
        # The opening: the player in the other place; "skip the opening" jumps from here to 3.
        name(100, 0): event(OTHER, 0, u8(OPENING), text(0, 1, 0), text(1, 2, 1),
                            u8(SEND, 7) + s32(1)),
        # Then the tutorial battle (the party cannot lose it); after it, event 3.
        name(100, 1): event(OTHER, KEEP, text(2, 1, 0), u8(SEND, 7) + s32(3 + (3 << 16)),
                            u8(SEND, 8) + s32(0)),
        # The end of the opening: blocks can be pushed, the world map opens (flag 2).
        name(100, 3): event(OTHER, KEEP, u8(ABILITY, 3), u8(SET) + s16(100) + u8(2), text(3)),
    }


def event_packs():
    pages = text_table(placeholder_pages(32))
    packs = {100: quest_100_events(), 102: {}, 106: {}, 200: {}, 300: {}}
    # A side quest's quest area (its event 1) starts a scripted battle (quest 201 the one that ends
    # in a loss after 10 turns); winning it plays event 2, which clears the quest, and losing it
    # the fallback event 999/0 (value >> 16 is -1).
    for q in SIDE_QUESTS:
        p = 200 if q < 300 else 300
        packs[p][name(q, 1)] = event(10, KEEP, text(8), u8(SEND, 7) + s32(2 - 0x10000),
                                     u8(SEND, 8) + s32(3 if q == 201 else 1))
        packs[p][name(q, 2)] = event(10, KEEP, text(9), u8(QUEST_DONE) + s16(q))
    # The other main quests (newGame from the debug quest list, or the next quest once one is
    # cleared) start in the town. Every main quest's dungeon event area (event 5) starts a boss
    # battle; winning it plays event 7, which clears the quest, and losing it event 8, which clears
    # flag 5 (so the area starts the battle again) and then does what 999/0 does.
    # Random battles start once quest 100's has played (Constants). The last one then plays the
    # ending, event 32, after which the field menu offers a save.
    for q in range(100, 108):
        p = 100 if q <= 101 else 102 if q <= 105 else 106
        if q > 100:
            packs[p][name(q, 0)] = event(TOWN, 0)
        packs[p][name(q, 5)] = event(10, KEEP, text(4), u8(SEND, 7) + s32(7 + (8 << 16)),
                                     u8(SEND, 8) + s32(BOSSES[(q - 100) % len(BOSSES)]))
        packs[p][name(q, 8)] = event(TOWN, 0, u8(CLEAR) + s16(q) + u8(5), text(6))
        packs[p][name(q, 7)] = event(10, KEEP, text(5), u8(QUEST_DONE) + s16(q),
                                     *([u8(SEND, 7) + s32(32)] if q == 107 else []))
    packs[106][name(107, 32)] = event(10, KEEP, text(10))
    out = {}
    for p, entries in packs.items():
        entries[name(p, 999)] = pages
        out['ev_%03d' % p] = ev_pack(entries)
    return out


def build():
    out = {'MC': pack([chips(PLACE_CHIPS), chips(DUNGEON_CHIPS)]),
           'MOJ': pack([objects()] + [blank_sprite()] * 5),
           'TVC': pack([blank_sprite()] * 3 + [player()] + [blank_sprite()] * 4 + [npc()] + [blank_sprite()] * 2),
           'NPC': npc_table(),
           'evt_999_000.evt': event(TOWN, 0, text(6)),
           'evt_999_999.evt': event(0, KEEP),
           # The town's event area: the item shop opens when the event is over. A file of its own,
           # as leaving a dungeon drops the quest's pack (ResourceIndex.reset).
           name(100, 6): event(TOWN, KEEP, text(7), u8(AFTER, 11) + s32(1))}
    out.update(map_packs())
    out.update(event_packs())
    return out
