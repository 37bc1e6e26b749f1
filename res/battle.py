"""Battle resources. Flat-colour placeholder art; names are placeholder tokens.

/BP, the battle pack (BattleScreen.read / loadResource / Font2's loadLevel), a record pack:
- 0-10: effect sheets (Font2). A sheet's animation n is the effect n (skills: RecordTable's
  flags A/B; enemy actions: SkillEntry kappa/lambda); 16 animations of 4 frames, 2 ticks each,
  the hit frame the middle one (BattleScreen.isHitFrame). Sheet 0 also holds the damage badges
  (animations 10-14) and is built with its palette images (Font2 loads it with loadImage).
- 6: the numbers (DigitDisplay): modules 0-29 the digits of the three sizes (0-9 normal, 10-19
  strong or healing, 20-29 very strong), module 30 the rise's marker; animations 0 and 1 the
  20-frame rise.
- 11: shadows, frames 0-2 (frame 0 drawn under each enemy).
- 12: the enemy table (BoardState.loadRecords): s16 count; per record s16 serial, u8 level,
  u8 name length, the name's chars, 10 x s16 (max HP, max MP, attack, defense, magic, spirit,
  speed, luck, accuracy, evasion), u8 value, u8 category (AI row 0-2, 3 a boss), 3 x u8 action
  keys, u8 rank, s16 exp, s16 gold, u8 element (5 none), u8 weakness (status bits: 1 poison,
  4 drain, 8 paralysis, 16 sleep, 32 confusion, 64 silence, 128 stop), u8 kind (the palette
  digit of the ids that use it: 0 random encounters, 1 scripted and in the records list, 2 the
  boss, the second records list, 3 the tutorial's), s16 drop item, 3 x u8 further drop items (0 none).
  Enemy id n (BoardState) is record serial n / 10, kind n % 10, sheet /SC<first 3 digits>.
- 13: the enemy actions (Combatant.loadTable): s16 count; per action u8 key, the name (u8
  length, chars), u8 HP threshold, u8 kind (0/1 damage, 2 heal, 3 none, 4 plain attack), u8 MP
  cost, s16 min, s16 max, u8 chance, u8 effect (1-7 statuses, 8-12 lowered, 13-18 raised
  stats), u8 target (0 one member, 3 itself, 4 all members, 6 its group), u8 effect sheet,
  u8 effect animation, u8 placement, u8 tile attribute, u8 element, u8 animation.
- 14: the death effect: animations 0-3 (by the enemy's height) fade out and hold their last
  frame, 4-7 hold it.
- 15: status icons (SkillQueue): animation n is status n (3 poison ... 9 stop).
- 16: the scripted battles (BattleScreen(subId)): u8 count; per battle u8 formation (0-6,
  Controllable.tileKinds), u8 flags (1 boss, 2 tutorial, 4 enemies and 8 party kept at 1 HP),
  u8 turn limit (0 none), u8 what the limit means (0 a loss), 4 x s16 enemy ids.

/SC100 ... /SC106: the enemy sheets (BoardState, table A): animations 0 idle, 1 idle below a
quarter of HP, 2 the turn-order face, 3 entry, 4 miss, 6 hit, 7 critical hit, 8 and 9 actions.
The party's battle sheets are /Char0 ... /Char4 (Game.resourceName), built by menu.py.
"""
from common import bank, pack, u8, s16, chars

# ---- sheets ----

EFFECT_COLOURS = [0xFFF0F0F0, 0xFFF06020, 0xFF40C0F0, 0xFFF0D040, 0xFF60E060, 0xFFE040E0,
                  None, 0xFFC0C0C0, 0xFF8080F0, 0xFFF08080, 0xFF80F0F0]


def effect_sheet(colour, badges=False):
    """An effect: a flash that grows and fades over 4 frames, standing on its position."""
    modules = [(6 + 4 * k, 6 + 4 * k, colour) for k in range(4)]
    frames = [(-3 - 2 * k, -6 - 4 * k, 6 + 4 * k, 6 + 4 * k, [(k, -3 - 2 * k, -6 - 4 * k)]) for k in range(4)]
    anims = [[(f, 2) for f in (0, 1, 2, 3)] for _ in range(16)]
    if badges:
        # Damage badges 10-13 (one per stage) and 14 (the member fell), held.
        modules.append((8, 8, 0xFFE02020))
        frames.append((-4, -40, 8, 8, [(4, -4, -40)]))
        for a in range(10, 15):
            anims[a] = [(4, 0)]
    return bank(modules, frames, anims, palette=badges)


DIGIT_COLOURS = [0xFFFFFFFF, 0xFF60FF60, 0xFFFFE040]


def numbers():
    """The rise's frames are never drawn: their one-pixel part only gives DigitDisplay the number's
    place (its bounds; a blank module would not count), 12 to 24 px over the 24 it adds."""
    modules = [(6, 8, DIGIT_COLOURS[k // 10]) for k in range(30)] + [(1, 1, 0xFF000000)]
    frames = [(0, -12 - min(f, 12), 1, 1, [(30, 0, -12 - min(f, 12))]) for f in range(20)]
    rise = [(f, 1) for f in range(20)]
    return bank(modules, frames, [rise, list(rise)])


def shadows():
    modules = [(20, 4, 0xFF202020)]
    frames = [(-10, -2, 20, 4, [(0, -10, -2)])] * 3
    return bank(modules, frames, [[(0, 0)]])


def death():
    modules = [(24 - 6 * k, 24 - 6 * k, 0xFFF0F0C0) for k in range(4)]
    frames = []
    for k in range(4):
        x, y, size = -12 + 3 * k, -24 + 6 * k, 24 - 6 * k
        frames.append((x, y, size, size, [(k, x, y)]))
    # The fade holds its last frame (time 0), so it stays finished until the next kill's ends.
    fade = [[(0, 2), (1, 2), (2, 2), (3, 0)] for _ in range(4)]
    hold = [[(3, 0)] for _ in range(4)]
    return bank(modules, frames, fade + hold)


STATUS_COLOURS = [0, 0, 0, 0xFF60C040, 0xFF4060F0, 0xFFF0F040, 0xFF8080A0, 0xFFF080F0, 0xFF404040, 0xFF80F0F0]


def status_icons():
    modules = [(1, 1, None)] + [(6, 6, c) for c in STATUS_COLOURS[3:]]
    frames = [(0, 0, 1, 1, [(0, 0, 0)])] + [(-3, -8, 6, 6, [(m, -3, -8)]) for m in range(1, 8)]
    anims = [[(0, 0)]] * 3 + [[(1 + s, 4), (0, 2)] for s in range(7)]
    return bank(modules, frames, anims)


ENEMY_COLOURS = {100: 0xFF50A050, 101: 0xFFA05050, 102: 0xFF5050A0, 103: 0xFFA0A050,
                 104: 0xFF50A0A0, 105: 0xFFA050A0, 106: 0xFF802020}


def enemy_sheet(colour, w=24, h=32):
    """A block standing on its position: frame 0 upright, 1 crouched (2 px lower), 2 leaning."""
    modules = [(w, h, colour), (w, h - 2, colour)]
    frames = [(-w // 2, -h, w, h, [(0, -w // 2, -h)]),
              (-w // 2, 2 - h, w, h - 2, [(1, -w // 2, 2 - h)]),
              (-w // 2 - 3, -h, w, h, [(0, -w // 2 - 3, -h)])]
    idle = [(0, 6), (1, 6)]
    once = [(1, 3), (0, 3)]
    act = [(2, 3), (2, 3), (0, 3), (0, 3)]
    anims = [idle, idle, [(0, 0)], once, once, once, once, once, act, act]
    return bank(modules, frames, anims)


# ---- tables ----

# key, name, HP threshold, kind, MP, min, max, chance, effect, target, sheet, animation,
# placement, attribute, element, action animation
ACTIONS = [
    (0, 'a0', 0, 4, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 5, 0),       # plain attack
    (1, 'a1', 0, 1, 4, 10, 16, 0, 0, 4, 1, 0, 1, 0, 0, 1),     # damage to all members
    (2, 'a2', 0, 2, 5, 20, 30, 0, 0, 6, 4, 0, 1, 0, 5, 4),     # heals its group
    (3, 'a3', 0, 3, 0, 0, 0, 60, 1, 0, 3, 1, 1, 0, 5, 3),      # poison on one member
    (4, 'a4', 0, 3, 3, 10, 20, 100, 13, 3, 2, 2, 1, 0, 5, 2),  # raises its own attack
    (5, 'a5', 0, 1, 6, 18, 26, 30, 4, 0, 5, 0, 1, 0, 2, 5),    # damage and sleep on one member
]


def action(a):
    key, name, hp, kind, mp, lo, hi, chance, effect, target, sheet, anim, place, attr, element, act = a
    return (u8(key) + chars(name) + u8(hp, kind, mp) + s16(lo, hi)
            + u8(chance, effect, target, sheet, anim, place, attr, element, act))


# serial, level, max HP, max MP, attack, defense, magic, spirit, speed, category, actions,
# exp, gold, element, weakness, drop item, a further drop item
ENEMIES = [
    (100, 1, 40, 10, 14, 4, 8, 4, 8, 0, (0, 0, 3), 8, 10, 5, 0x79, 1, 0),
    (101, 2, 55, 12, 16, 6, 10, 5, 10, 0, (0, 3, 0), 10, 14, 0, 0x79, 2, 0),
    (102, 3, 70, 20, 18, 7, 14, 6, 9, 1, (0, 1, 2), 14, 18, 1, 0x79, 1, 2),
    (103, 3, 80, 10, 22, 10, 8, 6, 11, 1, (0, 4, 0), 16, 20, 2, 0x79, 2, 0),
    (104, 4, 65, 30, 15, 6, 18, 9, 13, 2, (1, 5, 0), 18, 24, 3, 0x79, 1, 3),
    (105, 5, 90, 20, 24, 12, 12, 8, 12, 2, (0, 5, 4), 22, 30, 4, 0x79, 2, 0),
]
BOSS = (106, 8, 400, 80, 30, 14, 20, 12, 14, 3, (0, 1, 4), 120, 200, 5, 0x00, 2, 3)
# The tutorial's enemy (id 1003): it must outlast the tutorial's attack and skill, and its plain
# attacks (which never miss in the tutorial) hurt a member before the tutorial's healing item.
TUTOR = (100, 1, 150, 0, 14, 4, 8, 4, 8, 0, (0, 0, 0), 8, 10, 5, 0x79, 1, 0)


def enemy(e, kind):
    serial, level, hp, mp, atk, dfn, mag, spi, spd, cat, acts, exp, gold, element, weak, drop, more = e
    return (s16(serial) + u8(level) + chars('e%d' % serial)
            + s16(hp, mp, atk, dfn, mag, spi, spd, 5, 10, 5)
            + u8(0, cat) + u8(*acts) + u8(1) + s16(exp, gold) + u8(element, weak, kind)
            + s16(drop) + u8(more, 0, 0))


def enemy_table():
    records = [enemy(e, 0) for e in ENEMIES] + [enemy(e, 1) for e in ENEMIES] + [enemy(BOSS, 2), enemy(TUTOR, 3)]
    return s16(len(records)) + b''.join(records)


BOSSES = (18, 25, 42, 50, 51)


def battles():
    """52 scripted battles (EventScene starts battle n; 18, 25, 42, 50 and 51 play the boss
    music): 0 the tutorial (the party kept at 1 HP), the bosses, and the others cycling through
    the formations with the scripted (kind 1) enemies; battle 3 ends in a loss after 10 turns."""
    out = u8(52)
    for n in range(52):
        if n == 0:
            level, flags, limit, ids = 0, 2 | 8, 0, [1003]
        elif n in BOSSES:
            level, flags, limit, ids = 0, 1, 0, [1062]
        else:
            level = n % 7
            count = (1, 2, 2, 3, 3, 3, 4)[level]
            ids = [1001 + 10 * ((n + k) % 6) for k in range(count)]
            flags, limit = 0, 10 if n == 3 else 0
        out += u8(level, flags, limit, 0) + s16(*(ids + [0] * (4 - len(ids))))
    return out


def build():
    records = [effect_sheet(EFFECT_COLOURS[i], badges=(i == 0)) if i != 6 else numbers() for i in range(11)]
    records += [shadows(), enemy_table(), s16(len(ACTIONS)) + b''.join(action(a) for a in ACTIONS),
                death(), status_icons(), battles()]
    out = {'BP': pack(records)}
    for serial, colour in ENEMY_COLOURS.items():
        out['SC%d' % serial] = enemy_sheet(colour, 40, 48) if serial == 106 else enemy_sheet(colour)
    return out
