"""Field menu resources.

/MP, a record pack:
- record 0: the faces bank (GameSession.getSpriteBank): frame 20 + member is the face, 25 + member
  the alternate face (battle: a weakened member); one flat-colour module each;
- record 3: the module remap table member 2's sprites get (ImageBank.loadPaletteMap): u16 pairs
  {module, replacement}; member 2 shares member 0's bank, and module 0 -> 1 gives it its own colour.

/Char0 ... /Char4 (Game.resourceName with the member digit at char 5): the members' sprite banks,
loaded by the formation screen, the battle and the records list (/Char4 for the record whose
serial is 210). 47 animations (the battle and records lists play anims up to 46), each one held
frame of the member's flat-colour figure; /Char0 has a second module for member 2's remap.
"""
from common import bank, pack, u16

COLOURS = [0xFF3060C0, 0xFFC04040, 0xFF40A040, 0xFFC0A030, 0xFF8040A0]
FACE_COLOURS = [0xFF5080E0, 0xFFE06060, 0xFF60C060, 0xFFE0C050, 0xFFA060C0]


def faces():
    modules = [(1, 1, None)] + [(16, 16, c) for c in FACE_COLOURS] + [(16, 16, 0xFF606060)]
    frames = [(0, 0, 1, 1, [(0, 0, 0)])] * 30
    for m in range(5):
        frames[20 + m] = (0, 0, 16, 16, [(1 + m, 0, 0)])
        frames[25 + m] = (0, 0, 16, 16, [(6, 0, 0)])
    return bank(modules, frames, [[(20, 1)]])


def member(m):
    modules = [(16, 24, COLOURS[m])]
    if m == 0:
        modules.append((16, 24, COLOURS[2]))
    frames = [(-8, -24, 16, 24, [(0, -8, -24)])]
    return bank(modules, frames, [[(0, 1)] for _ in range(47)])


def build():
    out = {'MP': pack([faces(), None, None, u16(0, 1)])}
    for m in range(5):
        out['Char%d' % m] = member(m)
    return out
