"""Frame-part positions of the shared UI bank that the field menu (GameScreen), the records list
(WorldMapScreen), the save slots and the guide read as screen coordinates (x 0-175, y 0-180;
drawn 20 px lower). ui.py merges FRAMES: frame -> [(x, y) of part 0, part 1, ...]."""

FRAMES = {
    # Yes/no prompt box, shared with the title, town and battle screens: 0 top, 1 first of up to
    # three text lines (10 px apart), 2 one-line message, 3 and 4 the two choices (drawCursorLine's
    # and the field menu prompts'), 14 the "more" arrow, 15 the cursor, on the choices' row as
    # GameMenu, ItemMenu and EventScene draw it. The title's exit prompt puts its cursor 44 px
    # below the main menu's (frame 123, part 3), which is the choices' row too.
    68: [(88, 86), (88, 90), (88, 100), (88, 118), (88, 118), (88, 108), (88, 104), (88, 114),
         (88, 124), (88, 134), (88, 144), (88, 108), (88, 118), (88, 128), (160, 148), (50, 118)],
    # Field menu top level: party rows on the left (149 origin, rows 30 px apart; 150 parts are
    # relative to a row: 1 name, 2 face, 3 HP digits and bar x, 4 MP digits x and bar y).
    149: [(0, 4)],
    150: [(0, 0), (20, 1), (2, 2), (22, 10), (62, 20)],
    # 0 row frame, 1 label, 2 cursor; rows 22 px apart.
    153: [(100, 8), (138, 13), (102, 14)],
    # 0 place name, 1 money (right-aligned).
    154: [(104, 152), (172, 166)],
    # Item categories (state 1) and the quest list (state 3), rows 22 px apart, a box over the top
    # level's rows, 6 px lower so it is not read as the top level itself (and under the item list).
    156: [(96, 36), (134, 41), (98, 42)],
    161: [(96, 36), (134, 41)],
    # System list (state 6), seven rows 22 px apart (an eighth with the cheat flag), likewise.
    152: [(50, 4), (88, 9), (52, 10)],
    # Item list (163) and spell list (164), twelve rows 10 px apart: 0 row marker, 1 icon and
    # name, 2 cursor, 3 description, 4 and 5 the scroll arrows, 6 the count or MP cost.
    163: [(98, 6), (100, 6), (96, 8), (100, 130), (136, 2), (136, 126), (160, 6)],
    164: [(98, 6), (100, 6), (96, 8), (100, 130), (136, 2), (136, 126), (160, 6)],
    # Status and equipment page (state 2): 0 level, 1 EXP, 2 next, 3 and 4 the stat columns,
    # 5 the six equipment rows, 6 candidate marker, 7 candidates, 8 candidate cursor, 9 row
    # cursor, 10 description, 13 the member tabs.
    165: [(40, 22), (70, 22), (70, 32), (6, 46), (92, 46), (30, 110), (96, 100), (100, 100),
          (92, 102), (4, 112), (4, 166), (0, 0), (0, 0), (26, 0)],
    166: [(2, 2)],
    167: [(2, 2), (16, 4)],
    # The candidate list's scroll arrows: part 0 is the top arrow's y.
    177: [(96, 98)],
    # Member-switch arrows of the status page (parts 20 and 21).
    61: [(0, 0)] * 20 + [(20, 6), (170, 6)],
    # Formation slots in columns, as the keys move (up/down in a column, left/right across):
    # 0-2, 3-5, 6-7.
    62: [(40, 50), (40, 100), (40, 150), (88, 50), (88, 100), (88, 150), (136, 75), (136, 125)],
    # Quest panel: main quest 0-9 (0 header, 1-4 labels, 5 name, 6 and 7 the description's top
    # and bottom, 7 the place, 8 the level range, 9 "none"), side quest 11-22 likewise, 20 note.
    63: [(4, 2), (4, 12), (4, 22), (4, 58), (4, 68), (50, 12), (50, 22), (50, 58), (50, 68),
         (50, 12), (0, 0), (4, 90), (4, 100), (4, 110), (4, 146), (4, 156), (4, 166), (50, 100),
         (50, 110), (50, 146), (50, 166), (50, 156), (50, 100)],
    # Quest detail (state 9), below the quest list's two rows.
    162: [(6, 84), (6, 96), (6, 136), (6, 148), (50, 84), (50, 96), (50, 136), (50, 148),
          (50, 84), (6, 160), (50, 160)],
    # Save slots, 61 px apart: 0 slot name, 1 place, 2 faces, 3 money, 4 place name's y, 5 main
    # quest, 7 play time, 8 cursor.
    66: [(12, 2), (4, 38), (8, 28), (172, 2), (0, 38), (4, 49), (0, 0), (124, 38), (2, 4)],
    # Records list: 0 title, 1 first number (right-aligned), 2 first name, 3 second column, 5 count,
    # 6 percent, 8 and 9 the cursor bar of each column, 10 the side arrows' y. Rows are 16 px apart
    # from y 36, where WorldMapScreen puts its cursor (x 16 and 106, y 36 + 16 * row).
    73: [(88, 2), (30, 36), (34, 36), (120, 36), (0, 0), (60, 166), (140, 166), (0, 0), (14, 34),
         (104, 34), (0, 90)],
}

# Placeholder pictures of the frames these screens draw as boxes and marks: frame -> (x, y, w, h,
# argb) relative to the point the frame is drawn at (as ui.py's PICTURES). Row boxes 151 (plain)
# and 155 (highlighted) at each row's (x, y); drawn at (0, 0) over the screen below them: the
# lists' panels 152, 156, 161, 163, 164 and 177, the quest detail 162, the formation 62, the
# world map's quest panel 63, the records list 73 and a record's detail 75; 166/167 the status
# page's member tabs; marks 3 (chosen spell or caster), 35/36 (formation slot picked, cursor),
# 74 (records row), 78 (equipment row); 9-18 and 19-28 the two digit fonts (one white box per
# digit, as the font's placeholder glyphs).
_BOX, _DIM, _BAR, _MARK, _RED, _WHITE = 0xFF203060, 0xFF303040, 0xFF4060A0, 0xFFE0E040, 0xFFE04040, 0xFFFFFFFF
PICTURES = {
    151: (0, 0, 76, 18, _DIM), 155: (0, 0, 76, 18, _BAR),
    152: (46, 0, 84, 180, _BOX), 156: (92, 32, 84, 70, _BOX), 161: (92, 32, 84, 48, _BOX),
    163: (94, 0, 82, 180, _BOX), 164: (94, 0, 82, 180, _BOX), 177: (92, 96, 84, 64, _BOX),
    162: (0, 80, 176, 100, _BOX), 62: (1, 0, 176, 180, _BOX), 63: (0, 0, 176, 180, _BOX),
    73: (0, 0, 176, 180, _BOX), 75: (0, 0, 176, 180, _BOX),
    166: (0, 0, 28, 20, _DIM), 167: (0, 0, 28, 20, _BAR),
    3: (-2, 1, 4, 6, _RED), 35: (-10, 0, 20, 3, _RED), 36: (-10, 0, 20, 3, _MARK),
    74: (0, 0, 72, 12, _BAR), 78: (-6, 1, 4, 6, _RED),
}
PICTURES.update({d: (0, 0, 5, 7, _WHITE) for d in range(9, 29)})
# Animations of the UI bank these screens play besides ui.py's: 5 the menu cursor (as ui.py's
# cursor 4), 9 and 10 the status page's stat up and down arrows (ui.py's arrow pictures).
ANIMS = {5: [(180, 8), (181, 4)], 9: [(190, 8), (181, 8)], 10: [(191, 8), (181, 8)]}
