"""UI bank layout of the battle's command screen (GameScreen2, TurnState, PuzzleMenu, ItemListMenu,
RewardScreen), merged by ui.py. The battle draws its panels, digits, icons and cursors from the
shared UI bank (BattleScreen.getHudBank is Game.session.getImageBank()).

FRAMES = {frame: [(x, y) of part 0, part 1, ...]}: logical screen positions (176 wide, y 0..180,
drawn with the +20 translation; y below 0 is the top strip). Parts no screen reads are (0, 0).
"""

# The skill and item menus (frame 56, slid in from the left): rows of two columns, 10 px per row
# pair; part 6 is the second column's name x (its distance from part 3 shifts every part).
_MENU = [
    (16, 8),     # 0: cursor (drawn 4 px left in the skill menu, 13 px left in the item menu)
    (4, 6),      # 1: highlight of the selected row (frame 58)
    (6, 7),      # 2: the row's icon (element badge / item frame 42)
    (18, 8),     # 3: the row's name
    (82, 8),     # 4: MP cost / count, right-aligned
    (6, 52),     # 5: description
    (104, 8),    # 6: second column's name
    (168, 4),    # 7: up arrow
    (168, 42),   # 8: down arrow
    (120, 52),   # 9: the skill's element badges
]

FRAMES = {
    # Party status rows (frame 6 at the foot of the screen, rows 15 px apart): 0 name, 1 face,
    # 2 HP digits, 3 HP bar, 4 MP digits, 5 MP bar (3 px right); parts 6 and 7 give the row step
    # of the acting member's strip (frame 176).
    6: [(4, 136), (58, 135), (76, 134), (76, 143), (130, 134), (130, 143), (0, 0), (0, 15)],
    56: _MENU,
    # Reward panel (frame 69), rows 29 px apart (frame 142 each): 0 name, 1 face, 2 HP digits,
    # 3 HP bar, 4 MP digits, 5 MP bar, 6 "Lv", 7 EXP label, 8 next label, 9 level (right-aligned),
    # 10 EXP, 11 EXP to the next level (drawn 10 px left); 13 EXP won, 14 gold won, 15 money,
    # 16 the drops mark.
    69: [(24, 3), (2, 2), (24, 12), (24, 21), (74, 12), (74, 21), (74, 3), (110, 3), (110, 12),
         (104, 3), (140, 3), (160, 12), (0, 0), (4, 148), (4, 160), (90, 160), (150, 150)],
    # The action bar's four options (frames 168 attack up, 169 skill left, 170 defend right,
    # 171 item down): part 0 the option's label (centred), part 1 the tutorial's pointer.
    168: [(138, 38), (138, 26)],
    169: [(114, 60), (114, 48)],
    170: [(158, 60), (158, 48)],
    171: [(138, 82), (138, 70)],
    # Turn-order strip (top 20 px): part 0's y is the entries' top; parts 0 to 1 span the face
    # window inside an entry (entries are 20 px wide, centred on x 88).
    178: [(0, -19), (18, -3)],
}

# Shared frames this area reads but others lay out: 64 part 9 (the "next" pointer of the
# reward list, _layout_town.py) and 68 parts 6 and 11-14 (the level-up panel's rows,
# _layout_menu.py).

# Pictures (x, y, w, h, argb) relative to where the frame is drawn, as ui.py's PICTURES: the reward
# panel's background (69) and its rows (157) with their rules (158, 159).
PICTURES = {
    69: (0, 0, 176, 180, 0xFF101020),
    157: (4, 0, 168, 12, 0xFF203060),
    158: (4, 0, 168, 2, 0xFF4060A0),
    159: (4, -2, 168, 2, 0xFF4060A0),
}
