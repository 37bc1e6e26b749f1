"""The title and the shared UI.

/MM    record pack read by GameMenu: 0 intro bank (anim 0 plays about two seconds), 1 title bank
       (frame 0: the logo, drawn at 88, 90), 2 promo icon (PNG), 3 font bank, 4 font table.
/UI    the shared UI layout bank (Game.session.getSheet() and its other names): frames 0-179 whose
       frame-module offsets are screen positions (x 0-175, y -20..200 with the +20 translation),
       each with at least 24 parts; res/_layout_<area>.py FRAMES are merged in. Frames 180-191
       are the pictures of its animations (0-3 dialogue boxes, 4 cursor, 7/8 and 11/12 arrows,
       13 pointer, 24-26 the field's marker; 32 animations in all).
/UT    the UI text table: placeholder pages t0..t399 (page 72, the soft keys' "no label", is empty).
/snd<n>.wav  a silent placeholder per sound id 0-27.
Placeholder art only: every picture is one flat-colour module or blank.
"""
import glob
import importlib
import os
import struct

from common import bank, pack, png, text_table, placeholder_pages, u8, u16

PARTS = 24          # parts per layout frame at least (callers index them unchecked)
BLANK = 200         # the blank 1x1 module layout points use
DIM = 0xFF303040
BAR = 0xFF4060A0
BOX = 0xFF203060
MARK = 0xFFE0E040

# Layout points (x, y) of the frames the title (GameMenu), the title bar (Effects) and the dialogue
# box (TextUtil) read; other areas' points come from res/_layout_<area>.py.
CORE = {
    # Message box (TextUtil mode 1, drawn at y 134): text centred on part 3.
    1: [(0, 0), (8, 4), (0, 0), (88, 23)],
    # Title strip: part 2 is the title text's y.
    55: [(0, 0), (0, 0), (88, -16)],
    # Framed text (TextUtil mode 2): text centred on part 0 + half the height, cursor at part 1.
    84: [(88, 40), (160, 92)],
    # Main menu: 0 the first row's y (rows 12 px apart), 1 the highlight's x, 2 the promo icon's x,
    # 3 the cursor (the exit prompt's cursor is 44 px lower, on dialog 68's part 3).
    123: [(88, 74), (58, 74), (20, 74), (50, 74)],
    # The guide's tabs (parts 2, 3, 0, 4, 5; 0 and 1 also give the help page's title and text y):
    # 30 px apart between the tab arrows at x 10 and 166, so no label lies under an arrow.
    67: [(77, 4), (88, 20), (17, 4), (47, 4), (107, 4), (137, 4)],
    # Soft-key labels: left at part 0, right at 176 - part 0's x.
    128: [(25, 184)],
    105: [(25, 184)],
}

# Pictures: frame -> (x, y, w, h, argb) drawn after the frame's points (module = the frame's).
PICTURES = {
    1: (0, 0, 176, 46, BOX),
    55: (0, -20, 176, 20, DIM),
    58: (0, 0, 60, 10, BAR),
    66: (0, 0, 176, 179, 0xFF101020),   # the save slots' background (drawn at y 1, above the soft keys)
    67: (0, 0, 176, 180, 0xFF101020),
    68: (8, 86, 160, 72, BOX),
    84: (8, 40, 160, 60, BOX),
    86: (168, 2, 6, 6, 0xFFE04040),
    105: (126, 180, 50, 20, BAR),
    128: (0, 180, 50, 20, BAR),
    129: (0, 180, 176, 20, DIM),
    144: (0, 0, 176, 12, BOX),
    145: (0, 0, 2, 2, MARK),
    146: (0, 0, 176, 2, BAR),
    147: (0, -2, 176, 2, BAR),
    148: (0, 0, 8, 4, BAR),
}

# Animations the areas' layout files add: number -> anim-frames.
AREA_ANIMS = {}

# Animation pictures (frames 180-191, one module each).
ANIM_PICTURES = {
    180: (0, 2, 6, 6, MARK),            # cursor
    181: None,                          # (blank)
    182: (-3, -3, 6, 6, MARK),          # pointer
    183: None,
    184: (-3, -26, 6, 6, MARK),         # the field's marker, over the player's head
    185: (0, 0, 176, 50, BOX),          # top dialogue box, open
    186: (0, 0, 176, 25, BOX),          # half open
    187: None,                          # empty
    188: (-3, -4, 6, 8, MARK),          # right arrow
    189: (-3, -4, 6, 8, MARK),          # left arrow
    190: (-3, -3, 6, 6, MARK),          # page arrows
    191: (-3, -3, 6, 6, MARK),
}


def layout_frames():
    """FRAMES of every res/_layout_<area>.py (their PICTURES and ANIMS join the core's), then the
    core's points over them."""
    frames = {}
    here = os.path.dirname(os.path.abspath(__file__))
    for path in sorted(glob.glob(os.path.join(here, '_layout_*.py'))):
        area = importlib.import_module(os.path.basename(path)[:-3])
        for k, pts in area.FRAMES.items():
            frames[k] = list(pts)
        for k, pic in getattr(area, 'PICTURES', {}).items():
            PICTURES.setdefault(k, pic)
        AREA_ANIMS.update(getattr(area, 'ANIMS', {}))
    for k, pts in CORE.items():
        frames[k] = list(pts) + frames.get(k, [])[len(pts):]
    return frames


def ui_bank():
    modules, frames = [], []
    points = layout_frames()     # first: it gathers the areas' pictures
    for k in range(192):
        pic = PICTURES.get(k) or ANIM_PICTURES.get(k)
        modules.append((pic[2], pic[3], pic[4]) if pic else (10, 10, None))
    modules += [(1, 1, None)] * (BLANK - len(modules)) + [(1, 1, None)]
    for k in range(192):
        if k < 180:
            pts = points.get(k, [])
            parts = [(BLANK, x, y) for x, y in pts] + [(BLANK, 0, 0)] * (PARTS - len(pts))
        else:
            parts = []
        pic = PICTURES.get(k) or ANIM_PICTURES.get(k)
        if pic:
            parts.append((k, pic[0], pic[1]))
            frames.append((pic[0], pic[1], pic[2], pic[3], parts))
        else:
            frames.append((0, 0, 10, 10, parts or [(BLANK, 0, 0)]))
    blank = [(187, 2)]
    anims = [blank] * 32
    anims[0] = anims[1] = [(187, 2), (187, 2)]          # bottom dialogue box: open, close
    anims[2] = [(186, 2), (185, 2)]                     # top dialogue box: open
    anims[3] = [(186, 2), (187, 2)]                     # and close
    anims[4] = [(180, 8), (181, 4)]                     # cursor
    anims[7] = [(188, 1)]                               # right arrow
    anims[8] = [(189, 1)]                               # left arrow
    anims[11] = [(190, 8), (181, 8)]                    # page arrows
    anims[12] = [(191, 8), (181, 8)]
    anims[13] = [(182, 8), (183, 8)]                    # pointer
    anims[24] = anims[25] = anims[26] = [(184, 8), (181, 8)]    # near an NPC, a block, a chest
    for k, a in AREA_ANIMS.items():
        anims[k] = a
    return bank(modules, frames, anims)


def font():
    """The font bank and its table. Module 0 (blank, 4 wide) is the space; frame 0 holds the line
    metrics (parts at y 0, 2 and 12: gap 2, line height 10); frame 1 is any unmapped char and frame
    c - 31 is char c (0x21-0x7E): a blank part at (6, 0) gives the advance, a 5x7 box the glyph."""
    modules = [(4, 1, None), (5, 7, 0xFFFFFFFF)]
    frames = [(0, 0, 4, 10, [(0, 0, 0), (0, 0, 2), (0, 0, 12)])]
    for _ in range(0x21, 0x80):
        frames.append((0, 0, 6, 10, [(0, 6, 0), (1, 0, 1)]))
    table = []
    for c in range(128):
        table += [c, c - 31] if 0x21 <= c <= 0x7E else [0, 1]
    return bank(modules, frames, [[(1, 1)]]), u8(0x08) + u16(1 + len(table), 128, *table)


def title():
    intro = bank([(100, 40, 0xFF2050A0)], [(-50, -20, 100, 40, [(0, -50, -20)]), (0, 0, 1, 1, [])],
                 [[(0, 30), (1, 30)]])
    logo = bank([(120, 24, 0xFF2050A0)], [(-60, -85, 120, 24, [(0, -60, -85)])], [[(0, 1)]])
    font_bank, table = font()
    return pack([intro, logo, png(), font_bank, table])


def silence():
    """A silent WAV: 8 kHz, 8-bit mono, 400 samples."""
    data = b'\x80' * 400
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def build():
    pages = placeholder_pages(400)
    pages[72] = ''                      # the soft keys' "no label"
    out = {'MM': title(), 'UI': ui_bank(), 'UT': text_table(pages)}
    for n in range(28):
        out['snd%d.wav' % n] = silence()
    return out
