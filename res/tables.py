"""The data tables: /tables, a record pack read by Game.loadTables.
Records: 0 items (ItemTable mode 0), 1 equipment (ItemTable mode 1), 2 magic (RecordTable),
3 quests (QuestData), 4 the EXP table (Game.levelData), 5 chests and treasures (GameSession).
Names and descriptions are placeholder tokens."""
from common import pack, u8, s16, s32, chars

ITEM_COUNT, EQUIP_COUNT, MAGIC_COUNT = 251, 245, 75


def item(n, flags=0, sell=0, price=0, category=0, tier=0, lo=0, hi=0, effect=0, a=0, b=0, chance=0,
         scope=0, recipe=None):
    """flags: 1 usable in battle, 2 usable in the field, 4 consumable (the field menu's first
    item list, the battle's item list), 8/0x10/0x20 icon kind (the second list), 0x40 key item
    (the third list).
    category 2 restores HP, 3 MP (lo..hi); effect with a..b at chance % (26/27 revive, 28-35 stat up);
    scope 0 one member, 1 the party, 2 the enemies; tier: the item shop level that stocks it
    (kindCode byte); recipe: (forge level, [part item ids]) for the item forge."""
    out = chars('i%d' % n) + u8(flags) + s16(sell, price) + u8(category, tier) + s16(lo, hi)
    out += u8(effect, a, b, chance, scope, 0, 0) + chars('d%d' % n)
    if recipe:
        parts = list(recipe[1]) + [255] * (3 - len(recipe[1]))
        return out + u8(1, recipe[0], *parts)
    return out + u8(0)


SPECIAL_ITEMS = {
    0: dict(flags=0x0F, sell=5, price=10, category=2, lo=50, hi=50),             # HP
    1: dict(flags=0x0F, sell=30, price=60, category=2, tier=1, lo=150, hi=200),
    2: dict(flags=0x0F, sell=25, price=50, category=3, lo=20, hi=20),            # MP
    3: dict(flags=0x0F, sell=75, price=150, category=2, tier=2, lo=100, hi=100, scope=1),
    4: dict(flags=0x0D, sell=50, price=100, effect=26, chance=100),             # revive
    5: dict(flags=0x0D, sell=150, price=300, tier=2, effect=27, chance=100),
    6: dict(flags=0x12, effect=28, a=10, b=20, chance=100),                      # max HP up
    7: dict(flags=0x12, effect=30, a=1, b=3, chance=100),                        # attack up
    8: dict(flags=0x25, sell=20, price=40, lo=30, hi=50, effect=1, chance=50, scope=2),
    9: dict(flags=0x08, sell=3),                                                 # materials
    10: dict(flags=0x08, sell=4),
    11: dict(flags=0x0F, category=2, lo=500, hi=500, recipe=(0, [9, 10])),
    12: dict(flags=0x40), 13: dict(flags=0x40), 14: dict(flags=0x40),            # quest items
    15: dict(flags=0x0D, sell=15, price=30, effect=25, chance=100),             # cures every status
    143: dict(flags=0x0F, sell=5, price=10, category=2, lo=50, hi=50),           # tutorial
    144: dict(flags=0x0F, sell=25, price=50, category=3, lo=20, hi=20),
    159: dict(flags=0x16, sell=20, price=40),                                    # repel (ItemTable)
    160: dict(flags=0x16, sell=40, price=80, tier=1),
}


def items():
    return s16(ITEM_COUNT) + b''.join(item(n, **SPECIAL_ITEMS.get(n, {})) for n in range(ITEM_COUNT))


def equip_kind(n):
    """Ids by kind, as LevelConfig's presets wear them: 0-28 kind 0, 29-57 kind 1, 58-86 kind 2,
    87-115 kind 3, 116-128 kind 5, 129-244 kind 4 (weapons; member m's from 145 + 16 m)."""
    if n < 116:
        return n // 29, n % 29
    if n < 129:
        return 5, n - 116
    return 4, n - 129


def equipment_piece(n):
    kind, rank = equip_kind(n)
    members = 0x1F
    if kind == 4 and 145 <= n < 225:
        members = 1 << ((n - 145) // 16)
    atk = 5 + 3 * (rank % 16) if kind == 4 else 0
    dfn = 0 if kind == 4 else 2 + rank
    mag = rank // 4 if kind in (3, 5) else 0
    price = 50 + 20 * (rank % 16)
    tier = min(rank % 16 // 5, 3)           # statF: the equipment shop level that stocks it
    bonus_slot, bonus = (5, 3) if kind == 5 else (-1, 0)
    out = chars('e%d' % n) + u8(kind, members) + s16(price // 2, price) + u8(atk, dfn, mag)
    out += u8(bonus_slot & 0xFF, bonus, tier, 0)
    if n == 10:                             # an equipment forge recipe
        return out + u8(1, 0, 9, 10, 255)
    return out + u8(0)


def equipment():
    return s16(EQUIP_COUNT) + b''.join(equipment_piece(n) for n in range(EQUIP_COUNT))


NEVER = -1
# Spells learned by flag (events; GameScreen's debug key sets these): learn level 0 for the owner.
FLAG_SPELLS = {0: (21, 22, 23), 1: (18, 19, 20), 2: (27, 28, 29), 3: (30, 31, 32), 4: (24, 25, 26)}


def spell(n, mp=1, use=0, levels=(NEVER,) * 5, heal=False, element=5, lo=0, hi=0, effect=0, chance=0,
          scope=0):
    """use: bit 0 battle, bit 1 field; levels: per member the level that teaches it (0 by flag,
    -1 never); heal: restores HP (rowCount 2); element 0-4 (5 none); effect/chance: status or
    revive (26/27); scope 0 one, 1 the party, 2 the enemies."""
    levels = list(levels)
    for m, ids in FLAG_SPELLS.items():
        if n in ids:
            levels[m] = 0
    out = chars('m%d' % n) + u8(mp, use, *levels) + u8(2 if heal else 0, element) + s16(lo, hi)
    return out + u8(effect, 0, 0, chance, scope) + chars('n%d' % n) + u8(0, 0, 0, 0)


SPECIAL_SPELLS = {
    # The tutorial's skill list is ids 0-4 with the cursor on 0, which it aims at the enemies.
    0: dict(mp=5, use=1, levels=(NEVER, 1, NEVER, 2, 5), element=0, lo=20, hi=30, scope=2),
    1: dict(mp=12, use=3, levels=(NEVER, 10, NEVER, 8, NEVER), heal=True, lo=80, hi=100, scope=1),
    2: dict(mp=4, use=3, levels=(NEVER, 1, NEVER, 1, NEVER), heal=True, lo=40, hi=60),
    3: dict(mp=6, use=1, levels=(NEVER, 3, NEVER, NEVER, NEVER), element=1, lo=25, hi=35, scope=2),
    4: dict(mp=4, use=1, levels=(NEVER, NEVER, NEVER, 4, NEVER), effect=1, chance=60, scope=2),
    5: dict(mp=10, use=3, levels=(NEVER, NEVER, NEVER, 6, NEVER), effect=26, chance=100),
    72: dict(mp=6, use=2, levels=(NEVER, NEVER, NEVER, 5, NEVER)),             # repel (RecordTable)
    73: dict(mp=12, use=2, levels=(NEVER, NEVER, NEVER, 15, NEVER)),
}


def magic():
    out = s16(MAGIC_COUNT)
    for n in range(MAGIC_COUNT):
        kw = SPECIAL_SPELLS.get(n, {})
        if any(n in ids for ids in FLAG_SPELLS.values()):
            kw = dict(mp=3, use=1, element=2, lo=30, hi=40, scope=2)
        out += spell(n, **kw)
    return out


def quest(qid, chapter, stages, kind=0, item_id=None, prereq=-1, event=255):
    """chapter 1-8 and stages: the quest's map slots (map group = QuestData.stageThresholds[chapter]
    + stage, row 0); kind (height) 1 once, 2 treasure-box quest; item_id: the quest item (table 0);
    prereq: a quest that must be cleared first; event: the row played for its special area and box."""
    sel, idx = (255, 0) if item_id is None else (0, item_id)
    out = s16(qid) + u8(chapter, 0, kind, sel, idx) + s16(-1, prereq) + u8(0, event)
    out += u8(chapter * 5, chapter * 5 + 5, (1 << len(stages)) - 1)
    for st in stages:
        out += u8(chapter, st, 0)
    return out + chars('q%d' % qid) + chars('a%d' % qid) + chars('b%d' % qid) + chars('c%d' % qid)


def quests():
    # Every quest names an item: the field's title bar shows the current quest's item in a dungeon.
    recs = [quest(100 + k, min(k + 1, 8), [0, 1], kind=1, item_id=12, prereq=99 + k if k else -1)
            for k in range(8)]
    # Side quests. 214 needs main quest 100 cleared first: until then the quest board shows it as
    # not reachable (message 138). 300 is done once (kind 1): once cleared the board shows 142.
    recs += [quest(200 + k, k % 8 + 1, [2], kind=2, item_id=12 + k % 3, event=1) for k in range(14)]
    recs += [quest(214, 7, [2], kind=2, item_id=14, prereq=100, event=1)]
    recs += [quest(300, 1, [2], kind=1, item_id=13, event=1)]
    recs += [quest(300 + k, k % 8 + 1, [2], item_id=13, event=1) for k in range(1, 20)]
    return s16(len(recs)) + b''.join(recs)


def level_data():
    """Row level - 2 (levels 2-100), column member: the EXP total that level needs."""
    rows = [[(lv - 1) ** 2 * (20 + 2 * m) for m in range(5)] for lv in range(2, 101)]
    return u8(len(rows), 5) + b''.join(s32(*r) for r in rows)


def chests():
    """u8 count and the item of each global chest (ids wrap), then 16 treasures: chance %, item list."""
    cycle = [0, 1, 2, 4, 9, 10]
    out = u8(255) + u8(*[cycle[c % len(cycle)] for c in range(255)])
    treasures = [(50, [0, 2, 9]) for _ in range(16)]
    out += u8(len(treasures))
    for chance, lst in treasures:
        out += u8(chance, len(lst), *lst)
    return out


def build():
    return {'tables': pack([items(), equipment(), magic(), quests(), level_data(), chests()])}
