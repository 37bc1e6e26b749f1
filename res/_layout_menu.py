"""Frame-part positions of the shared UI bank that the field menu (GameScreen), the records list
(WorldMapScreen), the save slots and the guide read as screen coordinates (x 0-175, y 0-180;
drawn 20 px lower). ui.py merges FRAMES: frame -> [(x, y) of part 0, part 1, ...]."""

FRAMES = {
    # Yes/no prompt box, shared with the title, town and battle screens (ui.py lifts it 12 px):
    # 0 top, 1 first of up to three text lines (10 px apart), 2 one-line message, 3 and 4 the two
    # choices (drawCursorLine's and the field menu prompts'), 14 the "more" arrow, 15 the cursor.
    68: [(88, 98), (88, 102), (88, 112), (88, 130), (88, 130), (88, 120), (88, 116), (88, 126),
         (88, 136), (88, 146), (88, 156), (88, 120), (88, 130), (88, 140), (160, 160), (62, 130)],
    # Field menu top level: party rows on the left (149 origin, rows 30 px apart; 150 parts are
    # relative to a row: 1 name, 2 face, 3 HP digits and bar x, 4 MP digits x and bar y).
    149: [(0, 4)],
    150: [(0, 0), (20, 1), (2, 2), (22, 10), (62, 20)],
    # 0 row frame, 1 label, 2 cursor; rows 22 px apart.
    153: [(100, 8), (138, 13), (102, 14)],
    # 0 place name, 1 money (right-aligned).
    154: [(104, 152), (172, 166)],
    # Item categories (state 1) and the quest list (state 3), rows 22 px apart.
    156: [(100, 30), (138, 35), (102, 36)],
    161: [(100, 30), (138, 35)],
    # System list (state 6), seven rows 22 px apart (an eighth with the cheat flag).
    152: [(100, 4), (138, 9), (102, 10)],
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
    # Formation slots: front 0-2, back 3-5, reserve 6-7.
    62: [(40, 50), (88, 50), (136, 50), (40, 100), (88, 100), (136, 100), (64, 150), (112, 150)],
    # Quest panel: main quest 0-9 (0 header, 1-4 labels, 5 name, 6 and 7 the description's top
    # and bottom, 7 the place, 8 the level range, 9 "none"), side quest 11-22 likewise, 20 note.
    63: [(4, 2), (4, 12), (4, 22), (4, 58), (4, 68), (50, 12), (50, 22), (50, 58), (50, 68),
         (50, 12), (0, 0), (4, 90), (4, 100), (4, 110), (4, 146), (4, 156), (4, 166), (50, 100),
         (50, 110), (50, 146), (50, 166), (50, 156), (50, 100)],
    # Quest detail (state 9).
    162: [(6, 60), (6, 72), (6, 130), (6, 142), (50, 60), (50, 72), (50, 130), (50, 142),
          (50, 60), (6, 154), (50, 154)],
    # Save slots, 61 px apart: 0 slot name, 1 place, 2 faces, 3 money, 4 place name's y, 5 main
    # quest, 7 play time, 8 cursor.
    66: [(12, 2), (4, 38), (8, 28), (172, 2), (0, 38), (4, 49), (0, 0), (124, 38), (2, 4)],
    # Guide and help pages: tab x of tabs 2, 0, 1, 3, 4 at parts 0, 2, 3, 4, 5; part 2's y is the
    # tabs' y, part 0's the help title's, part 1's the help text's.
    67: [(74, 4), (88, 20), (6, 4), (40, 4), (108, 4), (142, 4)],
    # Records list: 0 title, 1 first number (right-aligned), 2 first name, 3 second column, 5 count,
    # 6 percent, 8 and 9 the cursor bar of each column, 10 the side arrows' y.
    73: [(88, 2), (18, 20), (22, 20), (106, 20), (0, 0), (60, 152), (140, 152), (0, 0), (2, 18),
         (90, 18), (0, 80)],
}
