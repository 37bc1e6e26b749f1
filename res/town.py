"""Town and travel resources: /MB, the world map bank MenuScreen loads (ImageBank.load).

What MenuScreen reads from it:
- frames 0, 1, 3, 4, 5 drawn at (0, -20) as the map's layers (0 is the one flat background;
  4 and 5 cover the places of the late main quests, drawn only before they open);
- frame 12, whose nine part offsets are the marker places: slot i reads part KEY_ORDER[i]
  ({0, 1, 2, 3, 4, 8, 5, 7, 6}) and lifts it by 27 px; slot 0 is the town, slots 1..8 the places
  of the area texts 126..133 (QuestData.getFrame);
- frames 20, 21, 22: the side quest, main quest and town labels drawn on their markers;
- animations 3, 7, 9 (the three pointer layers; 9 must end, as the sub-menu waits for it) and 8
  (the marker). Every animation is one held frame, so each counts as ended at once.
"""
from common import bank

# Logical screen positions (y 0..180) of the marker slots: town, then the places of 126..133.
SLOTS = [(88, 90), (30, 40), (88, 30), (146, 40), (150, 95), (140, 140), (88, 150), (36, 140), (26, 95)]
KEY_ORDER = [0, 1, 2, 3, 4, 8, 5, 7, 6]

BLANK, BACKGROUND, MARKER, QUEST_LABEL, TOWN_LABEL, SIDE_LABEL = range(6)


def world_map():
    modules = [(1, 1, None), (176, 200, 0xFF2E6B3A), (8, 8, 0xFFE0C040),
               (6, 6, 0xFFC03030), (6, 6, 0xFF3050C0), (6, 6, 0xFF30A0A0)]
    blank = (0, 0, 1, 1, [(BLANK, 0, 0)])
    frames = [blank] * 23
    frames[0] = (0, 0, 176, 200, [(BACKGROUND, 0, 0)])
    parts = [None] * 9
    for slot, part in enumerate(KEY_ORDER):
        x, y = SLOTS[slot]
        parts[part] = (BLANK, x, y + 27)
    frames[12] = (0, 0, 1, 1, parts)
    frames[13] = (-4, -4, 8, 8, [(MARKER, -4, -4)])
    frames[20] = (6, -10, 6, 6, [(SIDE_LABEL, 6, -10)])
    frames[21] = (6, -10, 6, 6, [(QUEST_LABEL, 6, -10)])
    frames[22] = (6, -10, 6, 6, [(TOWN_LABEL, 6, -10)])
    anims = [[(2, 0)] for _ in range(10)]
    anims[8] = [(13, 0)]
    return bank(modules, frames, anims)


def build():
    return {'MB': world_map()}
