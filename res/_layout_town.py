"""UI bank layout of the town screens (MenuScreen, ItemMenu, ShopScene), merged by ui.py.

FRAMES = {frame: [(x, y) of part 0, part 1, ...]}: logical screen positions (176 wide, y 0..180,
drawn with the +20 translation). Parts no screen reads are (0, 0).
"""

# ShopScene's tabbed views (equipment buy, sell, equipment forge), frame 0x66.
_TABBED = [
    (4, 2), (32, 2), (60, 2), (88, 2), (116, 2), (144, 2),  # 0-5: the six kind tabs (y of the strip)
    (6, 16),     # 6: first row's icon; rows 10 px apart
    (16, 16),    # 7: first row's name (and the empty-list text)
    (68, 16),    # 8: "held" label / forge: "needs" label
    (150, 16),   # 9: held count
    (68, 28),    # 10: quantity label / forge: first part's name, parts 10 px apart
    (150, 28),   # 11: quantity
    (68, 58),    # 12: total label / forge: cost label (below the forge's three parts)
    (132, 58),   # 13: total (drawn right-aligned 32 or 40 px further)
    (68, 70),    # 14: money label
    (132, 70),   # 15: money (right-aligned 32 or 40 px further)
    (6, 84),     # 16: description (below the six rows)
    (4, 2), (48, 2), (92, 2), (136, 2),  # 17-20: the four sell tabs
    (2, 16),     # 21: list highlight (frame 0x67), 10 px per row
    (0, 16),     # 22: cursor x, and its y in the tabbed lists
    (140, 28),   # 23: quantity arrow left
    (160, 28),   # 24: quantity arrow right
    (122, 16),   # 25: forge: "stock" label
    (0, 28),     # 26: forge: y of the first part's stock count
]

# ShopScene's item lists (item buy, item forge), frame 0x46.
_ITEM_LIST = [
    (6, 16),     # 0: first row's icon; rows 10 px apart
    (16, 16),    # 1: first row's name (and the empty-list text)
    (68, 16),    # 2: "held" label / forge: "needs" label
    (150, 16),   # 3: held count
    (68, 28),    # 4: quantity label / forge: first part's name
    (150, 28),   # 5: quantity
    (68, 40),    # 6: total label
    (140, 40),   # 7: total (drawn right-aligned 32 px further)
    (68, 52),    # 8: money label
    (140, 52),   # 9: money (right-aligned 32 px further)
    (6, 84),     # 10: description (below the six rows)
    (2, 16),     # 11: row pointer (frame 58)
    (0, 16),     # 12: cursor y in the item lists
    (140, 28),   # 13: quantity arrow left
    (160, 28),   # 14: quantity arrow right
    (122, 16),   # 15: forge: "stock" label
    (0, 28),     # 16: forge: y of the first part's stock count
]

FRAMES = {
    # Party column of the shop lists: member row background (frame 4) at part 7's y, member card
    # at part 0, 15 px per member; GameScreen.drawMemberCard places icon, face, HP and MP by the
    # distances from part 0 to parts 1, 2, 3, 4; part 5 is the stat comparison arrow.
    8: [(4, 100), (4, 102), (20, 100), (40, 102), (100, 102), (150, 104), (0, 0), (0, 100)],
    # ShopScene's first-visit help overlay: title (part 1), text (part 10), next icon (part 9).
    64: [(0, 0), (88, 40), (0, 0), (0, 0), (0, 0), (0, 0), (0, 0), (0, 0), (0, 0),
         (150, 150), (88, 60)],
    70: _ITEM_LIST,
    # ItemMenu (quest board): part 0 the board's text, part 3 the first row (rows 27 px apart),
    # part 6 the row's status mark, part 7 the "???" of a locked quest.
    71: [(11, 152), (0, 0), (0, 0), (30, 36), (0, 0), (0, 0), (150, 38), (40, 41)],
    # MenuScreen's travel sub-menu: part 0, its two rows 10 and 20 px below.
    94: [(128, 80)],
    102: _TABBED,
    # ShopScene's stat comparison label, per member row (15 px apart).
    104: [(40, 102)],
    # MenuScreen's first-visit hint: part 10 the second line.
    140: [(0, 0)] * 10 + [(88, 110)],
}

# The shared dialog frame 68 is laid out in _layout_menu.py. The town screens read its parts 1-3
# (text lines), 4 (yes/no rows, 10 px apart), 15 (cursor beside the rows of part 3 in ItemMenu),
# 6 (ItemMenu's quest detail: description, then level 40 px and note 50 px below), 0 and 14 (the
# world map's first-visit hint) and 5/14 (the "next" icon). ShopScene's root menu draws its rows
# at part 1's y + 8 while its cursor is fixed at y 80, 90, 100, 110.

# Pictures (x, y, w, h, argb) relative to where the frame is drawn, as ui.py's PICTURES: the
# backgrounds of the shop's lists (70, 102), the quest board (71) and the shop help overlay (64),
# which cover the frozen field behind them; all are drawn at (0, 0).
PICTURES = {k: (0, 0, 176, 180, 0xFF101020) for k in (64, 70, 71, 102)}
