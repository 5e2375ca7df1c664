#!/usr/bin/env python3
"""Mission resources: the animation groups (/a.bin) and the twelve levels' files.

Readable tables live here (animation groups, tile legend, collision masks, object
templates) and under tools/res/ (ASCII maps with their path graphs, one object list per
level).  tools/genres.py imports this module:

    IMAGES   {image index: (width, height)} for every image the groups and levels cut from
             (image index N is stored in /i(N+1); art is a flat-colour placeholder).
    files()  {"/a.bin": payload, "/l0.bin": payload, ...}, payloads without the 4-byte
             size header that loadResource reads.

Run it directly for a self-check that reads every payload back the way the Java code
reads it (AnimationPlayer.loadGroup, GameMap.loadLevel/loadObjectLayer/loadTileImages/
loadMaskData/loadObjects/loadPathGraph, Unit's data constructor) and replays the path
finding (GameMap.findNearestNode/routeAroundObstacle/traceLine) on every map.

Python 3.11, standard library only.
"""

import os
import random
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "res")

# --------------------------------------------------------------------------------------
# Animation groups
# --------------------------------------------------------------------------------------
#
# A group: flags byte (bit 0: source x is u16, bit 1: source y is u16), sources (x, y,
# width, height), cells (width, height, offset x, offset y, pieces (source, x, y)),
# sequences (frames (cell, duration)).  A cell is drawn with its top-left corner at
# (baseX - offsetX, baseY - offsetY); the hit tests use (width, height) as the cell's
# size.  Every source of a group is cut from that group's own image; the sources are
# packed into the image row by row, which gives the image size in IMAGES.

PACK_WIDTH = 240  # widest row of sources in a packed image


class Group:
    def __init__(self, gid, image, purpose):
        self.gid = gid
        self.image = image
        self.purpose = purpose
        self.sources = []      # [w, h, x, y, name]  (x, y filled by pack())
        self.cells = []        # (w, h, ox, oy, [(src, px, py)])
        self.seqs = []         # [(cell, duration)]
        self.seq_notes = []    # (first, last, text) for the report
        self.size = (0, 0)

    def src(self, w, h, name=""):
        self.sources.append([w, h, 0, 0, name])
        return len(self.sources) - 1

    def cell(self, w, h, ox, oy, pieces):
        self.cells.append((w, h, ox, oy, list(pieces)))
        return len(self.cells) - 1

    def sprite(self, w, h, ox, oy, name=""):
        """A source and a one-piece cell of the same size; returns the cell."""
        return self.cell(w, h, ox, oy, [(self.src(w, h, name), 0, 0)])

    def seq(self, frames):
        self.seqs.append(list(frames))
        return len(self.seqs) - 1

    def note(self, first, last, text):
        self.seq_notes.append((first, last, text))

    def pack(self):
        x = y = row_h = width = 0
        for s in self.sources:
            w, h = s[0], s[1]
            if x and x + w > PACK_WIDTH:
                y += row_h
                x = row_h = 0
            s[2], s[3] = x, y
            x += w
            row_h = max(row_h, h)
            width = max(width, x)
        self.size = (width, y + row_h) if self.sources else (0, 0)

    def encode(self):
        flags = 0
        if any(s[2] > 255 for s in self.sources):
            flags |= 1
        if any(s[3] > 255 for s in self.sources):
            flags |= 2
        out = bytearray([flags, len(self.sources)])
        for w, h, x, y, _ in self.sources:
            out += struct.pack("<H", x) if flags & 1 else bytes([x])
            out += struct.pack("<H", y) if flags & 2 else bytes([y])
            out += bytes([w, h])
        out.append(len(self.cells))
        for w, h, ox, oy, pieces in self.cells:
            out += bytes([w, h, ox, oy, len(pieces)])
            for src, px, py in pieces:
                out += bytes([src, px, py])
        out.append(len(self.seqs))
        for frames in self.seqs:
            out.append(len(frames))
            for c, d in frames:
                out += bytes([c, d])
        return bytes(out)


FACINGS = range(8)   # 0 up, 2 right, 4 down, 6 left, odd = diagonals (Unit.directionOf)

# Group numbers.  Stored sprite set 3 is loaded as group 16 (Unit's data constructor),
# so no level object can name group 3 itself; it is left empty.
G_HEROES, G_HELI, G_CURSOR, G_GUNS, G_BUILDINGS, G_HOSTAGE, G_BARREL = 0, 1, 2, 4, 5, 6, 7
G_EFFECTS, G_STRIKE, G_ENEMIES, G_DOWN, G_RANKS, G_HUD = 12, 13, 16, 18, 19, 20
GROUP_COUNT = 21

# Image numbers (images[N] is the file /i(N+1)).  Transform 17 in an object record is
# read as 31, so image 17 cannot be named by an object either.
I_HEROES, I_HELI, I_CURSOR, I_GUNS, I_BUILDINGS, I_HOSTAGE, I_BARREL = 5, 6, 7, 13, 14, 15, 16
I_EFFECTS, I_HUD, I_STRIKE, I_ENEMIES, I_DOWN, I_RANKS = 23, 24, 26, 31, 36, 37
I_TILES_A, I_TILES_B, I_OVERLAY_A, I_OVERLAY_B = 3, 29, 10, 30

BLAST_FIRST_TICKS = 3   # sequenceDurations[12][0][0]: the air strike's blasts start then
STRIKE_FRAMES = 6       # sequenceDurations[13][0].length: the plane starts then


def build_groups():
    g = {}

    # -- 0: team heroes (kind 0 roles 0, 1, 2), image 5 -------------------------------
    # Sequence = role bank (0, 24, 48) + action * 8 + facing; actions 0 idle, 1 walk,
    # 2 fire (roles 0 and 1 only: the medic never fires, so her bank stops at 63);
    # 64..67 the medic holding a mine (up, right, down, left); 68 + facing + 8 * role
    # melee.  Every sequence has at least two frames (drawAttackLine reads frame 1).
    h = Group(G_HEROES, I_HEROES, "team heroes (kind 0 roles 0, 1, 2)")
    c = {}
    for r in range(3):
        for f in FACINGS:
            for k in range(2):
                c[r, f, k] = h.sprite(12, 16, 6, 15, f"role{r} facing{f} frame{k}")
    for r in range(3):
        for a in range(3 if r < 2 else 2):
            for f in FACINGS:
                if a == 0:
                    h.seq([(c[r, f, 0], 8), (c[r, f, 1], 8)])
                elif a == 1:
                    h.seq([(c[r, f, 0], 3), (c[r, f, 1], 3)])
                else:
                    h.seq([(c[r, f, 1], 2), (c[r, f, 0], 3)])
    for i in range(4):
        h.seq([(c[2, 2 * i, 0], 6), (c[2, 2 * i, 1], 6)])
    for r in range(3):
        for f in FACINGS:
            h.seq([(c[r, f, 1], 3), (c[r, f, 0], 3), (c[r, f, 1], 3)])
    assert len(h.seqs) == 92
    h.note(0, 23, "role 0 (rifle): idle 0..7, walk 8..15, fire 16..23 (facing 0..7)")
    h.note(24, 47, "role 1 (sniper): idle 24..31, walk 32..39, fire 40..47")
    h.note(48, 63, "role 2 (medic): idle 48..55, walk 56..63")
    h.note(64, 67, "medic holding a mine: up, right, down, left")
    h.note(68, 91, "melee: 68 + facing + 8 * role")
    g[h.gid] = h

    # -- 1: helicopter (kind 0 role 3), image 6: sequence = facing -------------------
    hl = Group(G_HELI, I_HELI, "helicopter (kind 0 role 3)")
    for f in FACINGS:
        a = hl.sprite(24, 24, 12, 12, f"facing{f} rotor a")
        b = hl.sprite(24, 24, 12, 12, f"facing{f} rotor b")
        hl.seq([(a, 2), (b, 2)])
    hl.note(0, 7, "flying, one per facing (update sets sequence = facing)")
    g[hl.gid] = hl

    # -- 2: cursor and goal markers, image 7 -------------------------------------------
    cu = Group(G_CURSOR, I_CURSOR, "cursor poses and goal markers")
    poses = ["move", "blocked", "melee", "rifle", "sniper/helicopter gun", "air strike",
             "defuse", "heal", "assist"]
    for p, name in enumerate(poses):
        cell = cu.sprite(11, 11, 5, 5, "pose " + name)
        cu.seq([(cell, 6), (cell, 6)])
    for m in range(2):
        s = cu.src(7, 8, f"marker {m}")
        a = cu.cell(7, 9, 3, 0, [(s, 0, 0)])
        b = cu.cell(7, 9, 3, 0, [(s, 0, 1)])
        cu.seq([(a, 8), (b, 8)])
    cu.note(0, 8, "cursor poses: " + ", ".join(f"{i} {n}" for i, n in enumerate(poses)))
    cu.note(9, 10, "goal markers: 9 for goal type 2, 10 for types 3..6 (sit on the goal)")
    g[cu.gid] = cu

    # -- 3: empty (stored sprite set 3 means group 16) --------------------------------

    # -- 4: guns (kind 1), image 13 -------------------------------------------------------
    gu = Group(G_GUNS, I_GUNS, "guns (kind 1)")
    tur = [gu.sprite(16, 16, 8, 12, f"turret facing{f}") for f in FACINGS]
    fire = [gu.sprite(16, 16, 8, 12, f"firing facing{f}") for f in FACINGS]
    for bank in range(2):
        gu.seq([(tur[f], 4) for f in FACINGS])
        for f in FACINGS:
            gu.seq([(fire[f], 3), (tur[f], 3)])
    gu.note(0, 0, "turret, frame index = facing (idle loops it, aim holds a frame)")
    gu.note(1, 8, "firing toward facing 0..7")
    gu.note(9, 17, "second bank for role 0 stored with sequence 9 (same art)")
    g[gu.gid] = gu

    # -- 5: buildings (kind 3), image 14 ------------------------------------------------
    bu = Group(G_BUILDINGS, I_BUILDINGS, "buildings (kind 3)")
    s_intact = bu.src(32, 24, "intact")
    s_damaged = bu.src(32, 16, "damaged")
    s_rubble = bu.src(32, 8, "rubble")
    s_intact2 = bu.src(32, 24, "intact, second kind")
    c_intact = bu.cell(32, 24, 16, 20, [(s_intact, 0, 0)])
    c_damaged = bu.cell(32, 24, 16, 20, [(s_damaged, 0, 8)])
    c_rubble = bu.cell(32, 24, 16, 20, [(s_rubble, 0, 16)])
    c_intact2 = bu.cell(32, 24, 16, 20, [(s_intact2, 0, 0)])
    bu.seq([(c_intact, 10), (c_intact, 10)])
    bu.seq([(c_damaged, 5), (c_rubble, 5), (c_rubble, 10)])
    bu.seq([(c_intact2, 10), (c_intact2, 10)])
    bu.seq([(c_damaged, 5), (c_rubble, 5), (c_rubble, 10)])
    bu.note(0, 1, "role 3: 0 standing, 1 collapse (played once, then it is removed)")
    bu.note(2, 3, "roles 6 and 7: 2 standing, 3 collapse")
    g[bu.gid] = bu

    # -- 6: assist target (kind 4 role 1), image 15 -----------------------------------
    ho = Group(G_HOSTAGE, I_HOSTAGE, "assist target (kind 4 role 1)")
    st = [ho.sprite(12, 16, 6, 15, f"waiting {k}") for k in range(2)]
    wk = [ho.sprite(12, 16, 6, 15, f"leaving {k}") for k in range(2)]
    ho.seq([(wk[0], 4), (wk[1], 4), (wk[0], 4), (wk[1], 4)])
    ho.seq([(st[0], 10), (st[1], 10)])
    ho.note(0, 0, "leaving with the hero (one-shot s-1; when done it is removed)")
    ho.note(1, 1, "waiting (looping s, stored sequence)")
    g[ho.gid] = ho

    # -- 7: barrels (kind 5 role 2), image 16 ------------------------------------------
    ba = Group(G_BARREL, I_BARREL, "fuel barrels (kind 5 role 2)")
    b0 = ba.sprite(8, 10, 4, 9, "barrel a")
    b1 = ba.sprite(8, 10, 4, 9, "barrel b")
    ba.seq([(b0, 12), (b1, 12)])
    ba.note(0, 0, "standing (shot, bombed or gunned down it explodes: a trap)")
    g[ba.gid] = ba

    # -- 12: effects, image 23 ------------------------------------------------------------
    ef = Group(G_EFFECTS, I_EFFECTS, "effects (pool units 0..12)")

    def two(name, w, h, dur):
        a = ef.sprite(w, h, w // 2, h // 2, name + " a")
        b = ef.sprite(w, h, w // 2, h // 2, name + " b")
        return ef.seq([(a, dur), (b, dur)])

    big = ef.sprite(16, 16, 8, 8, "blast big")
    mid = ef.sprite(12, 12, 6, 6, "blast mid")
    small = ef.sprite(8, 8, 4, 4, "blast small")
    ef.seq([(big, BLAST_FIRST_TICKS), (mid, 3), (small, 3)])
    two("smoke", 8, 8, 5)
    two("spare", 8, 8, 5)
    two("fire", 8, 8, 3)
    two("minigun hits", 6, 6, 2)
    two("bullet hit", 6, 6, 2)
    ef.note(0, 0, "blast (units 8..12; kill() starts it at frame 1)")
    ef.note(1, 1, "smoke below half health (units 1..3, looping)")
    ef.note(2, 2, "unit 4's sequence (never spawned)")
    ef.note(3, 3, "fire below a quarter of health (units 5..7, looping)")
    ef.note(4, 4, "helicopter minigun hits at the cursor (unit 0)")
    ef.note(5, 5, "hit on an enemy soldier (unit 0)")
    g[ef.gid] = ef

    # -- 13: air strike plane, image 26 -------------------------------------------------
    # Effect 21 jumps (-88, -102) while on frame 0, then moves (+22, +25) a tick, so a
    # one-tick frame 0 and five more one-tick frames bring it back over the target.
    sk = Group(G_STRIKE, I_STRIKE, "air strike (effect 21)")
    p0 = sk.sprite(24, 16, 12, 8, "plane a")
    p1 = sk.sprite(24, 16, 12, 8, "plane b")
    sk.seq([(p0 if i % 2 == 0 else p1, 1) for i in range(STRIKE_FRAMES)])
    sk.note(0, 0, f"plane flying in ({STRIKE_FRAMES} one-tick frames)")
    g[sk.gid] = sk

    # -- 16: enemies, wrecks and mines (kind 2, stored sprite set 3), image 31 ---------
    en = Group(G_ENEMIES, I_ENEMIES, "enemy soldiers, wrecks, mines (kind 2)")
    a_st = [en.sprite(12, 16, 6, 15, f"soldier facing{f}") for f in FACINGS]
    a_sp = [en.sprite(12, 16, 6, 15, f"soldier step facing{f}") for f in FACINGS]
    a_fi = [en.sprite(12, 16, 6, 15, f"soldier firing facing{f}") for f in FACINGS]
    a_cr = [en.sprite(12, 12, 6, 11, f"soldier crouching facing{f}") for f in FACINGS]
    b_st = [en.sprite(12, 16, 6, 15, f"scout facing{f}") for f in FACINGS]
    b_sp = [en.sprite(12, 16, 6, 15, f"scout step facing{f}") for f in FACINGS]
    wreck_a = en.sprite(16, 8, 8, 4, "fallen soldier")
    wreck_b = en.sprite(16, 8, 8, 4, "fallen scout")
    mine_a = en.sprite(8, 6, 4, 3, "mine a")
    mine_b = en.sprite(8, 6, 4, 3, "mine b")
    for f in FACINGS:
        en.seq([(a_st[f], 8), (a_st[f], 8)])
    for f in FACINGS:
        en.seq([(a_sp[f], 4), (a_st[f], 4)])
    for f in FACINGS:
        en.seq([(a_fi[f], 3), (a_st[f], 3)])
    for f in FACINGS:
        en.seq([(a_cr[f], 10), (a_cr[f], 10)])
    for f in FACINGS:
        en.seq([(a_cr[f], 4), (a_st[f], 4)])
    for f in FACINGS:
        en.seq([(b_st[f], 8), (b_st[f], 8)])
    for f in FACINGS:
        en.seq([(b_sp[f], 4), (b_st[f], 4)])
    en.seq([(wreck_a, 25), (wreck_a, 25)])
    en.seq([(wreck_b, 25), (wreck_b, 25)])
    en.seq([(mine_a, 10), (mine_b, 10)])
    assert len(en.seqs) == 59
    en.note(0, 7, "soldier (baseFrame 0): stand / aim / alert, + facing")
    en.note(8, 15, "soldier walk")
    en.note(16, 23, "soldier fire")
    en.note(24, 31, "soldier reload (role 2, crouched)")
    en.note(32, 39, "soldier recharge (role 2)")
    en.note(40, 47, "scout (baseFrame 40, roles 0 and 1 only): stand / aim")
    en.note(48, 55, "scout walk and fire")
    en.note(56, 57, "wrecks: 56 soldier, 57 scout (effect units 13..17)")
    en.note(58, 58, "mine (kind 2 role 3, stored sequence 58)")
    g[en.gid] = en

    # -- 18: heroes down, image 36 ---------------------------------------------------------
    dn = Group(G_DOWN, I_DOWN, "hero down (effect units 18..20)")
    for r in range(3):
        fall = dn.sprite(12, 16, 6, 8, f"role{r} falling")
        lie = dn.sprite(16, 8, 8, 4, f"role{r} lying")
        dn.seq([(fall, 5), (lie, 5), (lie, 15)])
    dn.note(0, 2, "hero down by role (played once)")
    g[dn.gid] = dn

    # -- 19: rank icons, image 37 ------------------------------------------------------------
    # Records draw sequence `stars`, results 7 + stars; the code draws these at
    # (x - 2 * offset), so the offsets are 0.
    rk = Group(G_RANKS, I_RANKS, "rank icons")
    for i in range(20):
        rk.seq([(rk.sprite(12, 12, 0, 0, f"rank {i}"), 1)])
    rk.note(0, 19, "rank icon: records use sequence = stars, results 7 + stars")
    g[rk.gid] = rk

    # -- 20: HUD portraits, image 24 ---------------------------------------------------------
    hu = Group(G_HUD, I_HUD, "HUD portraits")
    for name in ("rifleman", "sniper", "medic", "dead"):
        hu.seq([(hu.sprite(16, 16, 0, 0, "portrait " + name), 1)])
    hu.note(0, 2, "slot portraits (drawn at barX + 1, 187)")
    hu.note(3, 3, "dead slot (drawn at barX + 1, 186)")
    g[hu.gid] = hu

    for grp in g.values():
        grp.pack()
    return g


GROUPS = build_groups()


def encode_animations():
    blobs = []
    for gid in range(GROUP_COUNT):
        grp = GROUPS.get(gid)
        # An unused group: no sources, cells or sequences.
        blobs.append(grp.encode() if grp else bytes([0, 0, 0, 0]))
    out = bytearray(struct.pack("<H", GROUP_COUNT))
    off = 0
    for b in blobs:
        out += struct.pack("<I", off)
        off += len(b)
    for b in blobs:
        out += b
    return bytes(out)


# --------------------------------------------------------------------------------------
# Tiles, overlay, collision
# --------------------------------------------------------------------------------------
#
# A map cell is one character of the ASCII maps in tools/res/mapN.txt:
#   char: (tile slot, overlay cell or None, meaning)
# Slot numbers are the same in both tile sheets (image 3 below level 6, image 29 from 6),
# and so are the collision kinds.  Capital letters A..Z are path nodes standing on ground.

TILE_LEGEND = {
    ".": (0, None, "ground"),
    ",": (1, None, "grass / sand"),
    "=": (2, None, "road"),
    "#": (3, None, "wall or cliff: solid, stops shots"),
    "%": (4, None, "sandbags: solid, low cover"),
    "~": (5, None, "water: solid for walking, shots pass"),
    "/": (6, None, "wall corner: diagonal mask, stops shots"),
    "-": (7, None, "half wall: top-half mask, stops shots"),
    "*": (1, 0, "grass under a tree top (overlay cell 0)"),
    "+": (0, 1, "ground under a roof / camouflage net (overlay cell 1)"),
}
NODE_TILE = 0

# Collision kind per tile slot: top 3 bits the class that traceLine's mode compares
# (1 walls, 2 low cover; mode 5 means 1 or 2), low 5 bits 0 open, 1 solid, 2+n mask n.
CLASS_OPEN, CLASS_WALL, CLASS_COVER = 0, 1, 2


def kind(cls, shape):
    return (cls << 5) | shape


TILE_KINDS = {
    0: kind(0, 0),
    1: kind(0, 0),
    2: kind(0, 0),
    3: kind(CLASS_WALL, 1),
    4: kind(CLASS_COVER, 1),
    5: kind(CLASS_OPEN, 1),
    6: kind(CLASS_WALL, 2 + 0),
    7: kind(CLASS_WALL, 2 + 1),
}
TILE_SHEET_SIZE = (64, 16)     # 8 x 2 slots of 8 x 8
OVERLAY_SHEET_SIZE = (32, 16)  # 4 x 2 cells of 8 x 8 (cells 0 and 1 used)

# 8 x 8 masks, '#' solid.  Mask 0: lower-left triangle; mask 1: top half.
MASKS = [
    ["#.......",
     "##......",
     "###.....",
     "####....",
     "#####...",
     "######..",
     "#######.",
     "########"],
    ["########",
     "########",
     "########",
     "########",
     "........",
     "........",
     "........",
     "........"],
]


def encode_masks():
    out = bytearray([len(MASKS)])
    for m in MASKS:
        for row in m:
            v = 0
            for x, ch in enumerate(row):
                if ch == "#":
                    v |= 1 << (7 - x)
            out.append(v)
    return bytes(out)


def encode_col():
    cols, rows = TILE_SHEET_SIZE[0] // 8, TILE_SHEET_SIZE[1] // 8
    return bytes(TILE_KINDS.get(s, 0) for s in range(cols * rows))


# --------------------------------------------------------------------------------------
# Maps (tools/res/mapN.txt)
# --------------------------------------------------------------------------------------

class Map:
    def __init__(self, n):
        self.n = n
        self.path = os.path.join(RES, f"map{n}.txt")
        self.rows = []
        self.regions = []   # (name, x0, x1, y0, y1 (pixels, inclusive), [node letters])
        self.links = []     # (exit letter, entry letter)
        self.title = ""
        with open(self.path, encoding="utf-8") as f:
            lines = f.read().splitlines()
        i = 0
        while i < len(lines):
            line = lines[i].rstrip()
            i += 1
            if not line or line.startswith("#"):
                if line.startswith("# title:"):
                    self.title = line[len("# title:"):].strip()
                continue
            words = line.split()
            if words[0] == "grid":
                while lines[i].strip() != "end":
                    self.rows.append(lines[i].strip())
                    i += 1
                i += 1
            elif words[0] == "region":
                name, c0, r0, c1, r1 = words[1], *map(int, words[2:6])
                self.regions.append((name, c0 * 8, c1 * 8 + 7, r0 * 8, r1 * 8 + 7,
                                     list(words[6:])))
            elif words[0] == "link":
                for pair in words[1:]:
                    a, b = pair.split(">")
                    self.links.append((a, b))
            else:
                raise ValueError(f"{self.path}: cannot read {line!r}")
        self.h = len(self.rows)
        self.w = len(self.rows[0])
        for r, row in enumerate(self.rows):
            if len(row) != self.w:
                raise ValueError(f"{self.path}: row {r} has {len(row)} cells, not {self.w}")
        self.tiles = []
        self.overlay = []
        self.nodes = {}
        for r, row in enumerate(self.rows):
            for c, ch in enumerate(row):
                if ch.isupper():
                    self.tiles.append(NODE_TILE)
                    self.overlay.append(None)
                    if ch in self.nodes:
                        raise ValueError(f"{self.path}: node {ch} twice")
                    self.nodes[ch] = (c * 8 + 4, r * 8 + 4)
                else:
                    slot, ov, _ = TILE_LEGEND[ch]
                    self.tiles.append(slot)
                    self.overlay.append(ov)

    # -- files ---------------------------------------------------------------------------
    def encode_map(self):
        out = bytearray([0, self.w, self.h, 0, 0])
        i, total = 0, self.w * self.h
        while i < total:
            if self.overlay[i] is None:
                run = 1
                while i + run < total and run < 255 and self.overlay[i + run] is None:
                    run += 1
                out += bytes([255, run])
                i += run
            else:
                out.append(self.overlay[i])
                i += 1
        out += bytes([0, self.w, self.h, 0, 0])
        out += bytes(self.tiles)
        return bytes(out)

    def graph(self):
        """Region/node tables as loadPathGraph reads them, computed from the regions,
        nodes and links of the map file: next-region and next-node tables are
        shortest-hop routes; a node's table entry for itself is -1, which ends
        walkPathSegment there."""
        names = [r[0] for r in self.regions]
        n = len(names)
        where = {}
        for ri, reg in enumerate(self.regions):
            for k, letter in enumerate(reg[5]):
                if letter in where:
                    raise ValueError(f"map {self.n}: node {letter} in two regions")
                where[letter] = (ri, k)
        pair = {}
        adj = {i: set() for i in range(n)}
        for a, b in self.links:
            ra, ka = where[a]
            rb, kb = where[b]
            if ra == rb:
                raise ValueError(f"map {self.n}: link {a}>{b} inside one region")
            pair[ra, rb] = (ka, kb)
            adj[ra].add(rb)
        nxt = [[-1] * n for _ in range(n)]
        for s in range(n):
            prev = {s: None}
            queue = [s]
            for u in queue:
                for v in sorted(adj[u]):
                    if v not in prev:
                        prev[v] = u
                        queue.append(v)
            for t in prev:
                if t == s:
                    continue
                step = t
                while prev[step] != s:
                    step = prev[step]
                nxt[s][t] = step
        node_links = []
        for ri, reg in enumerate(self.regions):
            pts = [self.nodes[l] for l in reg[5]]
            m = len(pts)
            edges = {i: [j for j in range(m) if j != i and
                         clear_segment(self, pts[i], pts[j])] for i in range(m)}
            table = [[-1] * m for _ in range(m)]
            for t in range(m):
                dist = {t: 0}
                queue = [t]
                for u in queue:
                    for v in edges[u]:
                        if v not in dist:
                            dist[v] = dist[u] + 1
                            queue.append(v)
                for s in range(m):
                    if s == t or s not in dist:
                        continue
                    best = min((v for v in edges[s] if v in dist),
                               key=lambda v: (dist[v], v))
                    table[s][t] = best
            node_links.append(table)
        return names, pair, nxt, node_links

    def encode_path(self):
        names, pair, nxt, node_links = self.graph()
        n = len(names)
        out = bytearray([n])
        for a in range(n):
            for b in range(n):
                ka, kb = pair.get((a, b), (-1, -1))
                out += bytes([ka & 255, kb & 255])
        for a in range(n):
            for b in range(n):
                out.append(nxt[a][b] & 255)
        for ri, (name, x0, x1, y0, y1, letters) in enumerate(self.regions):
            out.append(len(letters))
            out += struct.pack("<HHHH", x0, x1, y0, y1)
            for l in letters:
                out += struct.pack("<HH", *self.nodes[l])
            for row in node_links[ri]:
                out += bytes(v & 255 for v in row)
        return bytes(out)


# --------------------------------------------------------------------------------------
# Collision and path finding, ported from GameMap (used by the tables and the check)
# --------------------------------------------------------------------------------------

def mask_bits():
    return [[[1 if ch == "#" else 0 for ch in row] for row in m] for m in MASKS]


MASK_BITS = mask_bits()


def solid_at(m, x, y):
    """GameMap.isSolidAt."""
    if x < 0 or y < 0 or x >= m.w * 8 or y >= m.h * 8:
        raise IndexError(f"map {m.n}: isSolidAt({x}, {y}) outside the map")
    k = TILE_KINDS.get(m.tiles[(y >> 3) * m.w + (x >> 3)], 0)
    idx = k & 31
    if idx < 2:
        return 0 if idx == 0 else 1
    return MASK_BITS[idx - 2][y % 8][x % 8]


def tile_class(m, x, y):
    return (TILE_KINDS.get(m.tiles[(y >> 3) * m.w + (x >> 3)], 0) >> 5) & 7


def trace_line(m, x1, y1, x2, y2, mode):
    """GameMap.traceLine: first solid pixel of the mode on the way, else (x2, y2)."""
    if mode == -1:
        return (x1, y1)
    dy, dx = y2 - y1, x2 - x1
    sx = sy = 1
    if dx < 0:
        dx, sx = -dx, -1
    if dy < 0:
        dy, sy = -dy, -1
    dx2, dy2 = dx << 1, dy << 1

    def hit(x, y):
        if solid_at(m, x, y) == 0:
            return False
        if mode == 0:
            return True
        cls = tile_class(m, x, y)
        return cls in (1, 2) if mode == 5 else cls == mode

    if dx2 > dy2:
        err = dy2 - (dx2 >> 1)
        while x1 != x2:
            if err >= 0:
                y1 += sy
                err -= dx2
            x1 += sx
            err += dy2
            if hit(x1, y1):
                return (x1, y1)
    else:
        err = dx2 - (dy2 >> 1)
        while y1 != y2:
            if err >= 0:
                x1 += sx
                err -= dy2
            y1 += sy
            err += dx2
            if hit(x1, y1):
                return (x1, y1)
    return (x2, y2)


def clear_segment(m, a, b, mode=0):
    return trace_line(m, a[0], a[1], b[0], b[1], mode) == (b[0], b[1])


class PathTables:
    """The tables of one /lNpath.bin payload, read the way loadPathGraph reads them."""

    def __init__(self, data):
        def u8(p):
            return data[p]

        def s8(p):
            return data[p] - 256 if data[p] > 127 else data[p]

        def u16(p):
            v = data[p] | data[p + 1] << 8
            return v - 65536 if v > 32767 else v

        pos = 0
        n = u8(pos)
        pos += 1
        self.n = n
        self.links = []
        for _ in range(n * n):
            self.links.append((s8(pos), s8(pos + 1)))
            pos += 2
        self.next = [s8(pos + i) for i in range(n * n)]
        pos += n * n
        self.counts, self.bounds, self.xs, self.ys, self.node_links = [], [], [], [], []
        for _ in range(n):
            c = s8(pos)
            pos += 1
            self.counts.append(c)
            self.bounds.append([u16(pos + 2 * k) for k in range(4)])
            pos += 8
            xs, ys = [], []
            for _ in range(c):
                xs.append(u16(pos))
                ys.append(u16(pos + 2))
                pos += 4
            self.xs.append(xs)
            self.ys.append(ys)
            self.node_links.append([s8(pos + k) for k in range(c * c)])
            pos += c * c
        self.size = pos


def find_path(m, t, x, y, blocked):
    """GameMap.findNearestNode (visitedNodes holds five tries)."""
    visited = []
    for attempt in range(5):
        best = None
        best_d = None
        for cell in range(t.n):
            b = t.bounds[cell]
            if b[0] <= x <= b[1] and b[2] <= y <= b[3]:
                for node in range(t.counts[cell]):
                    d = (t.xs[cell][node] - x) ** 2 + (t.ys[cell][node] - y) ** 2
                    if (best_d is None or best_d > d) and (cell, node) not in visited:
                        best, best_d = (cell, node), d
        if best is None:
            return (-1, -1)
        cell, node = best
        if not blocked(x, y, t.xs[cell][node], t.ys[cell][node]):
            return best
        visited.append(best)
    return (-1, -1)


def route(m, t, x1, y1, x2, y2, blocked=None):
    """GameMap.routeAroundObstacle + setRoute: the points a unit walks, or None."""
    if blocked is None:
        def blocked(ax, ay, bx, by):
            return not clear_segment(m, (ax, ay), (bx, by))
    stack = []
    if not blocked(x1, y1, x2, y2):
        return [(x2, y2)]
    fc, fn = find_path(m, t, x1, y1, blocked)
    tc, tn = find_path(m, t, x2, y2, blocked)
    if fc == -1 or tc == -1:
        return None

    def walk(cell, node, target):
        guard = 0
        while True:
            guard += 1
            if guard > 200:
                raise RuntimeError(f"map {m.n}: walkPathSegment does not end")
            if node == -1:
                return False
            recorded = False
            nx, ny = t.xs[cell][node], t.ys[cell][node]
            if not blocked(x1, y1, nx, ny):
                stack.clear()
                stack.append((cell, node))
                recorded = True
            if not blocked(nx, ny, x2, y2):
                if not recorded:
                    stack.append((cell, node))
                return True
            if not recorded:
                stack.append((cell, node))
            if len(stack) > 69:
                raise RuntimeError(f"map {m.n}: pathStack overflow")
            node = t.node_links[cell][node * t.counts[cell] + target]

    cell, node = fc, fn
    hops = 0
    while cell != tc:
        hops += 1
        if hops > 50:
            raise RuntimeError(f"map {m.n}: region chain does not end")
        nc = t.next[cell * t.n + tc]
        if nc == -1:
            return None
        ex, en = t.links[t.n * cell + nc]
        if walk(cell, node, ex):
            return [(t.xs[c][k], t.ys[c][k]) for c, k in stack] + [(x2, y2)]
        cell, node = nc, en
    walk(cell, node, tn)
    return [(t.xs[c][k], t.ys[c][k]) for c, k in stack] + [(x2, y2)]


def walk_line(x, y, gx, gy, steps):
    """Unit.moveTo + Unit.advance: where a unit stops heading for (gx, gy)."""
    dy, dx = gy - y, gx - x
    if dx == 0 and dy == 0:
        return (x, y)
    sy = -1 if dy < 0 else 1
    sx = -1 if dx < 0 else 1
    dy, dx = abs(dy) << 1, abs(dx) << 1
    err = dy - (dx >> 1) if dx > dy else dx - (dy >> 1)
    for _ in range(2000):
        if abs(y - gy) < steps and abs(x - gx) < steps:
            return (x, y)
        rem = steps
        if dx > dy:
            while x != gx and rem > 0:
                if err >= 0:
                    y += sy
                    err -= dx
                x += sx
                err += dy
                rem -= 1
        else:
            while y != gy and rem > 0:
                if err >= 0:
                    x += sx
                    err -= dy
                y += sy
                err += dx
                rem -= 1
    return None


# --------------------------------------------------------------------------------------
# Level objects (tools/res/levelNN.txt)
# --------------------------------------------------------------------------------------
#
# Templates: name -> (kind, role, stored sprite set, sequence, stored transform, default
# stepCount flags, reload byte or None).  Sprite set 3 is loaded as group 16 and transform
# 17 as image 31.

TEMPLATES = {
    # team heroes: objects 0, 1, 2 (objects[2] is the medic)
    "rifleman":  (0, 0, G_HEROES, 0, I_HEROES, 0, None),
    "sniper":    (0, 1, G_HEROES, 24, I_HEROES, 0, None),
    "medic":     (0, 2, G_HEROES, 48, I_HEROES, 0, None),
    # the helicopter: object 0 of a helicopter level
    "heli":      (0, 3, G_HELI, 0, I_HELI, 0, None),
    # guns: role 0 turns in the second bank (stored sequence 9), hits for 25; role 1 for 15
    "gun":       (1, 1, G_GUNS, 0, I_GUNS, 0, None),
    "heavygun":  (1, 0, G_GUNS, 9, I_GUNS, 0, None),
    # enemy soldiers (kind 2, sprite set 3 = group 16, transform 17 = image 31)
    "soldier":   (2, 0, 3, 0, 17, 0, None),
    "grenadier": (2, 1, 3, 0, 17, 0, None),
    "marksman":  (2, 2, 3, 0, 17, 0, 60),
    "scout":     (2, 0, 3, 40, 17, 0, None),
    "mine":      (2, 3, 3, 58, 17, 0, None),
    # buildings: role 3 collapses with sequence 1, roles 6 and 7 with sequence 3
    # (role 7 also sets off a blast where it stands)
    "hut":       (3, 3, G_BUILDINGS, 0, I_BUILDINGS, 0, None),
    "bunker":    (3, 6, G_BUILDINGS, 2, I_BUILDINGS, 0, None),
    "depot":     (3, 7, G_BUILDINGS, 2, I_BUILDINGS, 0, None),
    # the assist target: looping sequence 1, leaves with sequence 0
    "hostage":   (4, 1, G_HOSTAGE, 1, I_HOSTAGE, 0, None),
    # fuel barrels
    "barrel":    (5, 2, G_BARREL, 0, I_BARREL, 0, None),
}

STEP_FLAGS = {"pending": 0x10, "must": 0x20, "key": 0x40}


class Obj:
    def __init__(self, template, x, y, step=0, path=(), reload=None):
        self.template = template
        (self.kind, self.role, self.sprite_set, self.sequence, self.transform, base,
         default_reload) = TEMPLATES[template]
        self.x, self.y = x, y
        self.step = base | step
        self.path = list(path)
        self.reload = default_reload if reload is None else reload

    @property
    def group(self):
        return 16 if self.sprite_set == 3 else self.sprite_set

    @property
    def image(self):
        return 31 if self.transform == 17 else self.transform

    def encode(self):
        out = bytearray(struct.pack("<HH", self.x, self.y))
        out += bytes([self.sequence, self.kind, self.role, self.sprite_set, self.transform])
        if self.kind == 2 and self.role == 2:
            out.append(self.reload)
        out += bytes([self.step, len(self.path)])
        for px, py in self.path:
            out += struct.pack("<HH", px, py)
        return bytes(out)


def read_level(level):
    path = os.path.join(RES, f"level{level:02d}.txt")
    objs = []
    title = ""
    with open(path, encoding="utf-8") as f:
        for ln, raw in enumerate(f, 1):
            line = raw.strip()
            if line.startswith("# title:"):
                title = line[len("# title:"):].strip()
                continue
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            words = line.split()
            try:
                template, x, y = words[0], int(words[1]), int(words[2])
                step, pts, reload = 0, [], None
                for w in words[3:]:
                    if w.startswith("goal"):
                        step |= int(w[4:])
                    elif w in STEP_FLAGS:
                        step |= STEP_FLAGS[w]
                    elif w.startswith("reload="):
                        reload = int(w[7:])
                    elif w.startswith("path="):
                        pts = [tuple(int(v) for v in p.split(",")) for p in w[5:].split(";")]
                    else:
                        raise ValueError(f"unknown word {w!r}")
                objs.append(Obj(template, x, y, step, pts, reload))
            except (ValueError, KeyError, IndexError) as e:
                raise ValueError(f"{path}:{ln}: {e}") from None
    return title, objs


def encode_objects(objs):
    if len(objs) > 255:
        raise ValueError("too many objects")
    return bytes([len(objs)]) + b"".join(o.encode() for o in objs)


# --------------------------------------------------------------------------------------
# Public interface
# --------------------------------------------------------------------------------------

LEVELS = 12
MAPS = [Map(n) for n in range(LEVELS // 2)]


def _images():
    imgs = {}
    for grp in GROUPS.values():
        if grp.image in imgs and imgs[grp.image] != grp.size:
            raise ValueError(f"image {grp.image} used by two groups")
        imgs[grp.image] = grp.size
    imgs[I_TILES_A] = imgs[I_TILES_B] = TILE_SHEET_SIZE
    imgs[I_OVERLAY_A] = imgs[I_OVERLAY_B] = OVERLAY_SHEET_SIZE
    return dict(sorted(imgs.items()))


IMAGES = _images()


def files():
    out = {"/a.bin": encode_animations()}
    for m in MAPS:
        out[f"/l{m.n}.bin"] = m.encode_map()
        out[f"/l{m.n}path.bin"] = m.encode_path()
        _, hel = read_level(2 * m.n)
        _, team = read_level(2 * m.n + 1)
        out[f"/l{m.n}_hel_objs.bin"] = encode_objects(hel)
        out[f"/l{m.n}_team_objs.bin"] = encode_objects(team)
    masks, col = encode_masks(), encode_col()
    for k in (0, 1):
        out[f"/l{k}mask.bin"] = masks
        out[f"/l{k}col.bin"] = col
    return out


# --------------------------------------------------------------------------------------
# Self-check: read every payload back the way the Java code reads it
# --------------------------------------------------------------------------------------

NAMED_GROUPS = {  # group: (image, sequences the code names)
    G_CURSOR: (7, list(range(11))),
    G_EFFECTS: (23, [0, 1, 2, 3, 4, 5]),
    G_STRIKE: (26, [0]),
    G_ENEMIES: (31, [56, 57]),
    G_DOWN: (36, [0, 1, 2]),
    G_RANKS: (37, list(range(20))),
    G_HUD: (24, [0, 1, 2, 3]),
}
HP_C = {5: 5, 11: 5}       # air strikes per level (resetUnitState), default 4
STRIKE_RADIUS = 73          # isNearFocus
STRIKE_RANGE = 124          # tryAction(15376, 5, ...)
RIFLE_RANGE = 102           # tryAction(10404, 3, ...)
VIEW_W, VIEW_H = 176, 186


class Report:
    def __init__(self):
        self.errors = []
        self.warnings = []

    def err(self, where, msg):
        self.errors.append(f"{where}: {msg}")

    def warn(self, where, msg):
        self.warnings.append(f"{where}: {msg}")


def _u16(d, p):
    v = d[p] | d[p + 1] << 8
    return v - 65536 if v > 32767 else v     # GameCanvas.readU16 returns a short


def _u32(d, p):
    return d[p] | d[p + 1] << 8 | d[p + 2] << 16 | d[p + 3] << 24


def _s8(v):
    return v - 256 if v > 127 else v


def parse_animations(data, rep):
    """GameCanvas.loadAnimations, then AnimationPlayer.loadGroup for every group."""
    count = _u16(data, 0)
    if count < 21:
        rep.err("/a.bin", f"{count} groups, the code uses group 20")
    offsets = [_u32(data, 2 + 4 * i) for i in range(count)]
    groups = {}
    for g in range(count):
        pos = offsets[g] + count * 4 + 2
        try:
            flags = data[pos]
            pos += 1
            n = data[pos]
            pos += 1
            srcs = []
            for _ in range(n):
                if flags & 1:
                    x = _u16(data, pos)
                    pos += 2
                else:
                    x = data[pos]
                    pos += 1
                if flags & 2:
                    y = _u16(data, pos)
                    pos += 2
                else:
                    y = data[pos]
                    pos += 1
                srcs.append((x, y, data[pos], data[pos + 1]))
                pos += 2
            n = data[pos]
            pos += 1
            cells = []
            for _ in range(n):
                w, h, ox, oy, k = data[pos:pos + 5]
                pos += 5
                pieces = []
                for _ in range(k):
                    pieces.append((data[pos], data[pos + 1], data[pos + 2]))
                    pos += 3
                cells.append((w, h, ox, oy, pieces))
            n = data[pos]
            pos += 1
            seqs = []
            for _ in range(n):
                k = data[pos]
                pos += 1
                fr = []
                for _ in range(k):
                    fr.append((data[pos], _s8(data[pos + 1])))
                    pos += 2
                seqs.append(fr)
        except IndexError:
            rep.err("/a.bin", f"group {g} runs past the end of the file")
            continue
        end = offsets[g + 1] + count * 4 + 2 if g + 1 < count else len(data)
        if pos != end:
            rep.err("/a.bin", f"group {g} parses {pos} bytes, next group starts at {end}")
        groups[g] = {"src": srcs, "cells": cells, "seqs": seqs}
    return groups


def check_groups(groups, rep):
    images_of = {gid: grp.image for gid, grp in GROUPS.items()}
    for g, gr in groups.items():
        where = f"/a.bin group {g}"
        if g not in images_of:
            if gr["src"] or gr["cells"] or gr["seqs"]:
                rep.err(where, "unused group is not empty")
            continue
        img = images_of[g]
        iw, ih = IMAGES[img]
        for i, (x, y, w, h) in enumerate(gr["src"]):
            if w == 0 or h == 0 or x + w > iw or y + h > ih:
                rep.err(where, f"source {i} ({x},{y},{w},{h}) outside image {img} {iw}x{ih}")
        for i, (w, h, ox, oy, pieces) in enumerate(gr["cells"]):
            if not pieces:
                rep.err(where, f"cell {i} has no piece (spawnEffect/drawAttackLine read one)")
            for s, px, py in pieces:
                if s >= len(gr["src"]):
                    rep.err(where, f"cell {i} names source {s} of {len(gr['src'])}")
        for i, fr in enumerate(gr["seqs"]):
            if not fr:
                rep.err(where, f"sequence {i} has no frame")
            for c, d in fr:
                if c >= len(gr["cells"]):
                    rep.err(where, f"sequence {i} names cell {c} of {len(gr['cells'])}")
                if d < 1:
                    rep.err(where, f"sequence {i} has a frame of {d} ticks")
    for g, (img, seqs) in NAMED_GROUPS.items():
        if images_of.get(g) != img:
            rep.err(f"group {g}", f"the code draws it from image {img}")
        have = len(groups.get(g, {"seqs": []})["seqs"])
        if seqs and max(seqs) >= have:
            rep.err(f"group {g}", f"has {have} sequences, the code uses {max(seqs)}")
    if 19 in groups and len(groups[19]["seqs"]) <= 7:
        rep.err("group 19", "loadRankSprite starts it on sequence 7")
    e, s = groups[G_EFFECTS]["seqs"], groups[G_STRIKE]["seqs"]
    if len(e[0]) < 2:
        rep.err("group 12", "kill() puts the blast (sequence 0) on frame 1")
    if len(s[0]) < 2:
        rep.err("group 13", "the air strike moves on frames 0 and 1..")
    d0, n13 = e[0][0][1], len(s[0])
    if not (0 < d0 < 60 and 0 < n13 < 60):
        rep.err("groups 12/13", f"waveCountdown 60 never meets {d0} / {n13}")
    for g in (G_HEROES, G_HELI, G_ENEMIES):
        for i, fr in enumerate(groups[g]["seqs"]):
            if len(fr) < 2 and not (g == G_ENEMIES and i >= 56):
                rep.err(f"group {g}", f"sequence {i} has one frame (drawAttackLine reads frame 1)")
    if len(groups[G_CURSOR]["seqs"]) < 11:
        rep.err("group 2", "markers use sequences 9 and 10")


def parse_map(data, rep, where):
    """GameMap.loadLevel, loadObjectLayer (object layer) and loadTileImages."""
    pos = 5
    w, h = data[1], data[2]
    total = w * h
    overlay = [255] * total
    cell = 0
    while cell < total:
        v = data[pos]
        pos += 1
        if v != 255:
            overlay[cell] = v
        else:
            run = data[pos]
            pos += 1
            if run == 0:
                rep.err(where, f"empty run of length 0 at cell {cell} (loops forever)")
                return None
            if cell + run > total:
                rep.err(where, f"run of {run} at cell {cell} runs past the layer")
                return None
            cell += run - 1
        cell += 1
    w2, h2 = data[pos + 1], data[pos + 2]
    pos += 5
    tiles = list(data[pos:pos + w2 * h2])
    pos += w2 * h2
    if (w2, h2) != (w, h):
        rep.err(where, f"layer sizes differ: {w}x{h} and {w2}x{h2}")
    if pos != len(data):
        rep.err(where, f"{len(data) - pos} bytes left over")
    if w < 23 or h < 25:
        rep.err(where, f"{w}x{h} is smaller than the 23x25 ring buffer")
    return w, h, overlay, tiles


def parse_objects(data, rep, where, level):
    """GameMap.loadObjects with Unit's data constructor."""
    count = data[0]
    cur = 1
    objs = []
    heroes = 0
    for i in range(count):
        o = {}
        try:
            o["x"], o["y"] = _u16(data, cur), _u16(data, cur + 2)
            cur += 4
            o["seq"], o["kind"], o["role"], ss, tr = data[cur:cur + 5]
            cur += 5
            o["group"] = 16 if ss == 3 else ss
            o["image"] = 31 if tr == 17 else tr
            if o["kind"] == 2 and o["role"] == 2:
                o["reload"] = data[cur]
                cur += 1
            o["step"] = data[cur]
            n = _s8(data[cur + 1])
            cur += 2
            o["path"] = []
            for _ in range(max(n, 0)):
                o["path"].append((_u16(data, cur), _u16(data, cur + 2)))
                cur += 4
        except (IndexError, ValueError):
            rep.err(where, f"object {i} runs past the end of the file")
            return objs
        if o["kind"] == 0:
            heroes += 1
        o["heroes_before"] = heroes
        objs.append(o)
    if cur != len(data):
        rep.err(where, f"{len(data) - cur} bytes left over after {count} objects")
    return objs


def cell_box(groups, o, seq=None):
    g = groups[o["group"]]
    c = g["seqs"][o["seq"] if seq is None else seq][0][0]
    w, h, ox, oy, _ = g["cells"][c]
    left, top = o["x"] - ox, o["y"] - oy
    return left, top, left + w, top + h


def centre(groups, o):
    l, t, r, b = cell_box(groups, o)
    return ((l + r) // 2, (t + b) // 2)


def seg_hits_box(a, b, box, margin=1):
    """Does the segment a-b pass through the box (grown by margin)?"""
    l, t, r, bt = box[0] - margin, box[1] - margin, box[2] + margin, box[3] + margin
    steps = max(abs(b[0] - a[0]), abs(b[1] - a[1]), 1)
    for k in range(steps + 1):
        x = a[0] + (b[0] - a[0]) * k / steps
        y = a[1] + (b[1] - a[1]) * k / steps
        if l <= x <= r and t <= y <= bt:
            return True
    return False


def check_object_kinds(groups, objs, rep, where, level):
    team = level & 1
    used = {}
    for i, o in enumerate(objs):
        w = f"{where} object {i}"
        g = groups.get(o["group"])
        if g is None or not g["seqs"]:
            rep.err(w, f"group {o['group']} is empty")
            continue
        nseq = len(g["seqs"])
        if o["seq"] >= nseq:
            rep.err(w, f"sequence {o['seq']} of {nseq}")
            continue
        if o["image"] not in IMAGES or o["image"] >= 38:
            rep.err(w, f"image {o['image']} has no size")
        if GROUPS[o["group"]].image != o["image"]:
            rep.err(w, f"group {o['group']} is cut from image {GROUPS[o['group']].image}, "
                       f"not {o['image']}")
        used.setdefault(o["group"], set()).add(o["image"])
        k, r = o["kind"], o["role"]
        need = []
        if k == 0 and r in (0, 1, 2):
            need = list(range(92))
        elif k == 0 and r == 3:
            need = list(range(8))
        elif k == 1:
            bank = 9 if (r == 0 and o["seq"] > 8) else 0
            need = list(range(bank, bank + 9))
            if len(g["seqs"][bank]) != 8:
                rep.err(w, f"gun sequence {bank} needs 8 frames (frame = facing)")
        elif k == 2 and r != 3:
            b = o["seq"]
            if b not in (0, 40):
                rep.err(w, f"baseFrame {b}: setAction uses 0 or 40")
            if b == 40 and r == 2:
                rep.err(w, "baseFrame 40 with role 2 needs sequences 64..79")
            adds = [0, 8] + ([16] if b == 0 else []) + ([24, 32] if r == 2 else [])
            need = [b + f + a for f in FACINGS for a in adds] + [56, 57]
        elif k == 3 and r in (3, 6, 7):
            need = [o["seq"], 1 if r == 3 else 3]
            fall = 1 if r == 3 else 3
            if fall < nseq and len(g["seqs"][fall]) < len(g["seqs"][o["seq"]]):
                rep.err(w, f"applyTrap switches to sequence {fall} keeping the frame index, "
                           "so it needs as many frames as the standing sequence")
        elif k == 4 and r == 1:
            need = [o["seq"], o["seq"] - 1]
        for s in need:
            if s < 0 or s >= nseq:
                rep.err(w, f"kind {k} role {r} uses sequence {s}, the group has {nseq}")
        if (k, r) not in ((0, 0), (0, 1), (0, 2), (0, 3), (1, 0), (1, 1), (2, 0), (2, 1),
                          (2, 2), (2, 3), (3, 3), (3, 6), (3, 7), (4, 1), (5, 2)):
            rep.warn(w, f"kind {k} role {r} has no behaviour in the code")
    kinds = [(o["kind"], o["role"]) for o in objs]
    if team:
        if [kinds[i] for i in range(min(3, len(kinds)))] != [(0, 0), (0, 1), (0, 2)]:
            rep.err(where, "objects 0..2 must be the heroes with roles 0, 1, 2")
        if sum(1 for k in kinds if k[0] == 0) != 3:
            rep.err(where, "a team level has three kind 0 objects")
        for need, what in (((2, 3), "mine"), ((4, 1), "assist target")):
            if need not in kinds:
                rep.err(where, f"no {what}")
        if not any(k == 3 for k, _ in kinds):
            rep.err(where, "no building")
        if not any(k == 1 for k, _ in kinds):
            rep.err(where, "no gun")
        if not any(k == 2 and r != 3 for k, r in kinds):
            rep.err(where, "no enemy soldier")
        for i, o in enumerate(objs):
            if o["kind"] == 2 and o["heroes_before"] != 3:
                rep.err(f"{where} object {i}", "kind 2 before the heroes: targetTable is sized "
                                               "by the heroes loaded so far")
    else:
        if not kinds or kinds[0] != (0, 3):
            rep.err(where, "object 0 must be the helicopter (kind 0 role 3)")
        if sum(1 for k in kinds if k[0] == 0) != 1:
            rep.err(where, "a helicopter level has one kind 0 object")
        for i, (k, r) in enumerate(kinds):
            if k in (2, 4):
                rep.err(f"{where} object {i}", f"kind {k} in a helicopter level (no collision "
                                               "data is loaded there)")
    goals = [o for o in objs if 1 <= o["step"] & 7 <= 6]
    if not goals:
        rep.err(where, "no goal")
    markers = sum(1 for o in objs if 2 <= o["step"] & 7 <= 6)
    if markers > 20:
        rep.err(where, f"{markers} markers, GameMap.markers holds 20")
    return used


class MapView:
    """The parsed map in the shape the geometry helpers read (w, h, tiles, n)."""

    def __init__(self, n, w, h, tiles):
        self.n, self.w, self.h, self.tiles = n, w, h, tiles


def check_graph(m, t, rep, where):
    pw, ph = m.w * 8, m.h * 8
    for c in range(t.n):
        b = t.bounds[c]
        if not (0 <= b[0] <= b[1] < pw and 0 <= b[2] <= b[3] < ph):
            rep.err(where, f"region {c} bounds {b} outside the map")
        if t.counts[c] < 1:
            rep.err(where, f"region {c} has no node")
        for k in range(t.counts[c]):
            x, y = t.xs[c][k], t.ys[c][k]
            if not (b[0] <= x <= b[1] and b[2] <= y <= b[3]):
                rep.err(where, f"node {c}.{k} outside its region")
            if not (0 <= x < pw and 0 <= y < ph) or solid_at(m, x, y):
                rep.err(where, f"node {c}.{k} at ({x},{y}) is not on open ground")
        cnt = t.counts[c]
        for s in range(cnt):
            for tg in range(cnt):
                v = t.node_links[c][s * cnt + tg]
                if s == tg:
                    if v != -1:
                        rep.err(where, f"region {c}: node {s}'s entry for itself is {v}, "
                                       "walkPathSegment would not stop")
                    continue
                if not (0 <= v < cnt):
                    rep.err(where, f"region {c}: no way from node {s} to node {tg}")
                    continue
                a = (t.xs[c][s], t.ys[c][s])
                b2 = (t.xs[c][v], t.ys[c][v])
                if not clear_segment(m, a, b2):
                    rep.err(where, f"region {c}: step {s}->{v} crosses a wall")
    for a in range(t.n):
        for b in range(t.n):
            if a == b:
                continue
            nc = t.next[a * t.n + b]
            if not (0 <= nc < t.n):
                rep.err(where, f"no region route {a}->{b}")
                continue
            ex, en = t.links[t.n * a + nc]
            if not (0 <= ex < t.counts[a] and 0 <= en < t.counts[nc]):
                rep.err(where, f"link {a}->{nc} names nodes {ex}, {en}")
                continue
            p = (t.xs[a][ex], t.ys[a][ex])
            q = (t.xs[nc][en], t.ys[nc][en])
            if not clear_segment(m, p, q):
                rep.err(where, f"link {a}.{ex}->{nc}.{en} crosses a wall")
            seen, c = set(), a
            while c != b:
                if c in seen:
                    rep.err(where, f"region route {a}->{b} loops")
                    break
                seen.add(c)
                c = t.next[c * t.n + b]
                if c < 0:
                    break


def open_points(m):
    pts = []
    for r in range(m.h):
        for c in range(m.w):
            p = (c * 8 + 4, r * 8 + 4)
            if not solid_at(m, *p):
                pts.append(p)
    return pts


def graph_segments(t):
    segs = []
    for c in range(t.n):
        cnt = t.counts[c]
        for s in range(cnt):
            for tg in range(cnt):
                v = t.node_links[c][s * cnt + tg]
                if s != tg and v >= 0:
                    segs.append(((t.xs[c][s], t.ys[c][s]), (t.xs[c][v], t.ys[c][v])))
    for a in range(t.n):
        for b in range(t.n):
            ex, en = t.links[t.n * a + b]
            if a != b and ex >= 0 and en >= 0:
                segs.append(((t.xs[a][ex], t.ys[a][ex]), (t.xs[b][en], t.ys[b][en])))
    return segs


def check_routes(m, t, rep, where, rng, blockers=()):
    """Every open tile centre finds a node, and sampled routes walk clear legs."""
    pts = open_points(m)
    lost = [p for p in pts if find_path(m, t, p[0], p[1],
                                        lambda ax, ay, bx, by:
                                        not clear_segment(m, (ax, ay), (bx, by)))[0] < 0]
    if lost:
        rep.err(where, f"{len(lost)} open tiles reach no path node, e.g. tiles "
                       + ", ".join(f"({x // 8},{y // 8})" for x, y in lost[:6]))

    def blocked(ax, ay, bx, by):
        if not clear_segment(m, (ax, ay), (bx, by)):
            return True
        return any(seg_hits_box((ax, ay), (bx, by), box, 0) and
                   not (box[0] <= ax <= box[2] and box[1] <= ay <= box[3])
                   for box in blockers)

    # A cursor on a gun or building aims at it, so no walk ends inside one.
    walk = [p for p in pts if not any(box[0] - 2 <= p[0] <= box[2] + 2 and
                                      box[1] - 2 <= p[1] <= box[3] + 2 for box in blockers)]
    fails = 0
    tries = 400
    for _ in range(tries):
        a, b = rng.choice(walk), rng.choice(walk)
        r = route(m, t, a[0], a[1], b[0], b[1], blocked)
        if r is None:
            fails += 1
            if fails <= 3:
                rep.err(where, f"no route from tile ({a[0] // 8},{a[1] // 8}) to "
                               f"({b[0] // 8},{b[1] // 8})")
            continue
        prev = a
        for p in r:
            if not clear_segment(m, prev, p):
                rep.err(where, f"route ({a[0] // 8},{a[1] // 8})->({b[0] // 8},{b[1] // 8}) "
                               f"walks through a wall between {prev} and {p}")
                break
            prev = p
    return len(pts), tries - fails, tries


def heli_flight(m, o):
    """Replays the helicopter's loop: yields (x, y, facing) once per tick."""
    path = o["path"]
    x, y = o["x"], o["y"]
    idx = 0
    for lap in range(2 * len(path)):
        idx = (idx + 1) % len(path)
        gx, gy = path[idx]
        dx, dy = gx - x, gy - y
        if dx == 0 and dy == 0:
            continue
        from_dir = direction_of(dx >> 1, dy >> 1)
        # Bresenham like Unit.advance(2)
        sy = -1 if dy < 0 else 1
        sx = -1 if dx < 0 else 1
        ddy, ddx = abs(dy) << 1, abs(dx) << 1
        err = ddy - (ddx >> 1) if ddx > ddy else ddx - (ddy >> 1)
        for _ in range(5000):
            if abs(y - gy) < 2 and abs(x - gx) < 2:
                break
            rem = 2
            if ddx > ddy:
                while x != gx and rem > 0:
                    if err >= 0:
                        y += sy
                        err -= ddx
                    x += sx
                    err += ddy
                    rem -= 1
            else:
                while y != gy and rem > 0:
                    if err >= 0:
                        x += sx
                        err -= ddy
                    y += sy
                    err += ddx
                    rem -= 1
            yield x, y, from_dir


DIRS = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1)]


def direction_of(dx, dy):
    """Unit.directionOf."""
    if dx == 0:
        return 4 if dy > 0 else 0
    if dy == 0:
        return 2 if dx > 0 else 6
    slope = abs(dy) * 256 // abs(dx)
    if slope < 104:
        return 2 if dx > 0 else 6
    if slope < 603:
        if dx > 0:
            return 3 if dy > 0 else 1
        return 7 if dy < 0 else 5
    return 4 if dy > 0 else 0


def cursor_area(facing, rel_x, rel_y):
    """GameCanvas.clampCursor's screen box for the helicopter's gunner."""
    min_x, max_x, min_y, max_y = 0, 176, 0, 186
    if facing in (0, 1, 7):
        min_x = rel_x + 31
    if facing in (3, 4, 5):
        max_x = rel_x - 31
    if facing in (1, 2, 3):
        min_y = rel_y + 31
    if facing in (5, 6, 7):
        max_y = rel_y - 31
    return min_x, max_x, min_y, max_y


def check_heli(m, groups, objs, rep, where):
    heli = objs[0]
    pw, ph = m.w * 8, m.h * 8
    if len(heli["path"]) < 2:
        rep.err(where, "the helicopter needs a looping path of two points or more")
        return
    for p in heli["path"] + [(heli["x"], heli["y"])]:
        if not (12 <= p[0] < pw - 12 and 12 <= p[1] < ph - 12):
            rep.err(where, f"helicopter path point {p} outside the map")
    if (heli["x"], heli["y"]) != tuple(heli["path"][0]):
        rep.warn(where, "the helicopter does not start on its first path point")
    max_sx, max_sy = pw - 176, ph - 186
    shootable = {i: 0 for i, o in enumerate(objs) if o["kind"] in (1, 5)}
    # runGameFrame picks the first object under the cursor from the largest baseY down
    # (touchingFocus: the whole cell, edges included), so a point of a target's cell that
    # lies in the cell of an object drawn after it does not reach the target.
    boxes = [cell_box(groups, o) for o in objs]
    reachable = {}
    for i in shootable:
        l, t, r, b = boxes[i]
        covers = [boxes[j] for j in range(1, len(objs)) if j != i and
                  objs[j]["kind"] in (1, 3, 5) and objs[j]["y"] >= objs[i]["y"]]
        reachable[i] = any(not any(cl <= px <= cr and ct <= py <= cb for cl, ct, cr, cb in covers)
                           for px in range(l, r + 1) for py in range(t, b + 1))
        if not reachable[i]:
            rep.err(f"{where} object {i}", "its whole cell lies under another object's cell")
    ticks = 0
    for x, y, f in heli_flight(m, heli):
        ticks += 1
        cx = min(max(x + (DIRS[f][0] << 5) - 88, 0), max_sx)
        cy = min(max(y + (DIRS[f][1] << 5) - 93, 0), max_sy)
        ax0, ax1, ay0, ay1 = cursor_area(f, x - cx, y - cy)
        for i in shootable:
            if reachable[i]:
                l, t, r, b = boxes[i]
                l, t, r, b = l - cx, t - cy, r - cx, b - cy
                if max(l, ax0) < min(r, ax1) and max(t, ay0) < min(b, ay1) \
                        and r > 0 and l < 176 and b > 0 and t < 186:
                    shootable[i] += 1
    for i, n in shootable.items():
        o = objs[i]
        if n < 40 and (1 <= o["step"] & 7 <= 6 or o["kind"] == 5):
            rep.err(f"{where} object {i}", f"the gunner's cursor reaches it on {n} ticks of "
                                           "a loop (a gun needs 35 ticks under it)")
    for i, o in enumerate(objs):
        if o["kind"] == 3 and 1 <= o["step"] & 7 <= 6:
            cx, cy = centre(groups, o)
            ok = any(b["kind"] == 5 and b["role"] == 2 and
                     abs(b["x"] - o["x"]) < 44 and abs(b["y"] - o["y"]) < 44 and
                     (b["x"] - cx) ** 2 + (b["y"] - cy) ** 2 <= 1936 for b in objs)
            if not ok:
                rep.err(f"{where} object {i}", "a building goal in a helicopter level needs a "
                                               "barrel within 44 px (the minigun only hurts "
                                               "guns and barrels)")
    return ticks


def check_team(m, t, groups, objs, rep, where, level, rng):
    pw, ph = m.w * 8, m.h * 8
    blockers = [cell_box(groups, o) for o in objs
                if o["kind"] in (1, 3) or (o["kind"] == 5 and o["role"] != 2)]
    segs = graph_segments(t)
    for i, o in enumerate(objs):
        w = f"{where} object {i}"
        if o["kind"] in (0, 2, 4, 5):
            if not (16 <= o["x"] < pw - 16 and 16 <= o["y"] < ph - 16):
                rep.err(w, f"({o['x']},{o['y']}) is within 16 px of the map's edge")
            elif solid_at(m, o["x"], o["y"]):
                rep.err(w, f"stands on a solid tile at ({o['x']},{o['y']})")
        box = cell_box(groups, o)
        if box[0] < 0 or box[1] < 0 or box[2] > pw or box[3] > ph:
            rep.err(w, "its cell leaves the map")
        if o["kind"] in (1, 3) or (o["kind"] == 5 and o["role"] != 2):
            for a, b in segs:
                if seg_hits_box(a, b, box, 2):
                    rep.err(w, f"blocks the path-graph step {a}->{b}")
                    break
        if o["kind"] == 2 and o["role"] == 3:
            for a, b in segs:
                if seg_hits_box(a, b, (o["x"], o["y"], o["x"], o["y"]), 11):
                    rep.warn(w, f"mine within 11 px of the graph step {a}->{b}")
                    break
        if o["kind"] == 2 and o["path"]:
            if tuple(o["path"][0]) != (o["x"], o["y"]):
                rep.warn(w, "patrol does not start where the soldier stands")
            pts = o["path"]
            for k in range(len(pts)):
                a, b = pts[k], pts[(k + 1) % len(pts)]
                if not clear_segment(m, a, b):
                    rep.err(w, f"patrol step {a}->{b} crosses a wall")
                if walk_line(a[0], a[1], b[0], b[1], 1) != tuple(b):
                    rep.err(w, f"patrol step {a}->{b} does not end on the point")
    heroes = objs[:3]
    for i, o in enumerate(objs):
        if o["kind"] != 2 or o["role"] == 3:
            continue
        for p in [(o["x"], o["y"])] + o["path"]:
            for hi, hr in enumerate(heroes):
                dx, dy = hr["x"] - p[0], hr["y"] - p[1]
                if dx * dx + dy * dy <= 9409 and \
                        trace_line(m, p[0], p[1], hr["x"], hr["y"], 1) == (hr["x"], hr["y"]):
                    rep.warn(f"{where} object {i}", f"sees hero {hi} where the heroes start")
    cur = (heroes[0]["x"], heroes[0]["y"] - 16)
    cam = (min(max(cur[0] - 88, 0), pw - 176), min(max(cur[1] - 93, 0), ph - 186))
    for i, o in enumerate(heroes):
        l, tp, r, b = cell_box(groups, o)
        if l < cam[0] or r > cam[0] + VIEW_W or tp < cam[1] or b > cam[1] + VIEW_H:
            rep.err(f"{where} object {i}", "hero is not in the first view")

    def blocked(ax, ay, bx, by):
        if not clear_segment(m, (ax, ay), (bx, by)):
            return True
        return any(seg_hits_box((ax, ay), (bx, by), box, 0) and
                   not (box[0] <= ax <= box[2] and box[1] <= ay <= box[3])
                   for box in blockers)

    start = (heroes[0]["x"], heroes[0]["y"])
    opens = open_points(m)

    def reachable(p):
        return route(m, t, start[0], start[1], p[0], p[1], blocked) is not None

    # every goal can be dealt with
    strikes_needed = []
    for i, o in enumerate(objs):
        w = f"{where} object {i}"
        c = centre(groups, o)
        near = [p for p in opens if (p[0] - c[0]) ** 2 + (p[1] - c[1]) ** 2 <= 95 ** 2]
        if o["kind"] == 2 and o["role"] != 3:
            if not any(trace_line(m, p[0], p[1], o["x"], o["y"], 1) == (o["x"], o["y"])
                       and reachable(p) for p in near[::3]):
                rep.err(w, "no reachable spot with a clear shot at this soldier")
        if o["kind"] in (1, 3) and 1 <= o["step"] & 7 <= 6:
            strikes_needed.append(c)
            far = [p for p in opens if 17 ** 2 <= (p[0] - c[0]) ** 2 + (p[1] - c[1]) ** 2
                   <= (STRIKE_RANGE - 10) ** 2]
            if not any(reachable(p) for p in far[::5]):
                rep.err(w, "the medic cannot reach air-strike range of this goal")
        if (o["kind"], o["role"]) in ((2, 3), (4, 1)):
            adj = [p for p in near if (p[0] - o["x"]) ** 2 + (p[1] - o["y"]) ** 2 <= 24 ** 2]
            if not any(reachable(p) for p in adj):
                rep.err(w, "no hero can walk up to it")
    # strikes: greedy cover of building/gun goals by 73-px circles around goal centres
    left = list(strikes_needed)
    strikes = 0
    while left:
        best = max(left, key=lambda f: sum(1 for c in left if (c[0] - f[0]) ** 2 +
                                           (c[1] - f[1]) ** 2 <= (STRIKE_RADIUS - 12) ** 2))
        left = [c for c in left if (c[0] - best[0]) ** 2 + (c[1] - best[1]) ** 2 >
                (STRIKE_RADIUS - 12) ** 2]
        strikes += 1
    have = HP_C.get(level, 4)
    if strikes > have - 1:
        rep.err(where, f"gun/building goals need {strikes} air strikes of {have}")
    # an air strike on a goal must not catch the assist target or a must-survive object
    for i, o in enumerate(objs):
        if (o["kind"], o["role"]) == (4, 1) or o["step"] & 0x20:
            c = centre(groups, o)
            for f in strikes_needed:
                if (c[0] - f[0]) ** 2 + (c[1] - f[1]) ** 2 <= (STRIKE_RADIUS + 24) ** 2:
                    rep.err(f"{where} object {i}", "inside the air strike needed for a goal")
    return check_routes(m, t, rep, where, rng, blockers)


def run_check():
    rep = Report()
    rng = random.Random(5)
    out = files()
    groups = parse_animations(out["/a.bin"], rep)
    check_groups(groups, rep)
    image_groups = {}
    for gid, grp in GROUPS.items():
        image_groups.setdefault(grp.image, []).append(gid)
    for img, gids in image_groups.items():
        if len(gids) > 1:
            rep.err(f"image {img}", f"shared by groups {gids}")
    masks = out["/l0mask.bin"]
    if masks[0] * 8 + 1 != len(masks):
        rep.err("/l0mask.bin", "mask count does not match the bytes")
    slot_count = (TILE_SHEET_SIZE[0] // 8) * (TILE_SHEET_SIZE[1] // 8)
    for k in (0, 1):
        if len(out[f"/l{k}col.bin"]) < slot_count:
            rep.err(f"/l{k}col.bin", "fewer kinds than tile slots")
        for s, v in enumerate(out[f"/l{k}col.bin"]):
            if (v & 31) >= 2 and (v & 31) - 2 >= masks[0]:
                rep.err(f"/l{k}col.bin", f"slot {s} names mask {(v & 31) - 2}")
    summary = []
    used_images = {}
    for level in range(LEVELS):
        n = level >> 1
        team = level & 1
        where = f"level {level}"
        mw = parse_map(out[f"/l{n}.bin"], rep, f"/l{n}.bin")
        if mw is None:
            continue
        w, h, overlay, tiles = mw
        sheet = I_TILES_B if level >= 6 else I_TILES_A
        ovs = I_OVERLAY_B if level >= 6 else I_OVERLAY_A
        sc = (IMAGES[sheet][0] // 8) * (IMAGES[sheet][1] // 8)
        oc = (IMAGES[ovs][0] // 8) * (IMAGES[ovs][1] // 8)
        if sc > w * h:
            rep.err(where, "tileSlotMap (map size) is smaller than the tile sheet")
        bad = sorted({v for v in tiles if v >= sc})
        if bad:
            rep.err(where, f"tile slots {bad} outside sheet {sheet} ({sc} slots)")
        bad = sorted({v for v in overlay if v != 255 and (v >= oc or v >= 128)})
        if bad:
            rep.err(where, f"overlay cells {bad} outside sheet {ovs} ({oc} cells)")
        mv = MapView(n, w, h, tiles)
        objs_name = f"/l{n}_{'team' if team else 'hel'}_objs.bin"
        objs = parse_objects(out[objs_name], rep, objs_name, level)
        used = check_object_kinds(groups, objs, rep, objs_name, level)
        for gid, imgs in used.items():
            used_images.setdefault(gid, set()).update(imgs)
        t = PathTables(out[f"/l{n}path.bin"])
        if t.size != len(out[f"/l{n}path.bin"]):
            rep.err(f"/l{n}path.bin", "bytes left over")
        info = {}
        try:
            if team:
                check_graph(mv, t, rep, f"/l{n}path.bin")
                info["routes"] = check_team(mv, t, groups, objs, rep, where, level, rng)
            else:
                info["ticks"] = check_heli(mv, groups, objs, rep, where)
        except (IndexError, RuntimeError) as e:
            rep.err(where, f"check stopped: {e}")
        summary.append((level, w, h, objs, info, t))
    for gid, imgs in used_images.items():
        if len(imgs) > 1:
            rep.err(f"group {gid}", f"drawn from images {sorted(imgs)}")
    return rep, groups, summary, out


def print_summary(rep, groups, summary, out):
    print("files:")
    for name, data in out.items():
        print(f"  {name:22s} {len(data):6d} bytes")
    print("\nimages (index -> size; /i(index+1)):")
    for img, size in IMAGES.items():
        print(f"  {img:2d}: {size[0]}x{size[1]}")
    print("\nanimation groups (/a.bin):")
    for gid in range(GROUP_COUNT):
        grp = GROUPS.get(gid)
        g = groups.get(gid, {})
        if not grp:
            print(f"  {gid:2d}: empty")
            continue
        print(f"  {gid:2d}: image {grp.image} {grp.size[0]}x{grp.size[1]}, "
              f"{len(g['src'])} sources, {len(g['cells'])} cells, {len(g['seqs'])} sequences "
              f"- {grp.purpose}")
        for a, b, text in grp.seq_notes:
            print(f"        {a if a == b else f'{a}..{b}'}: {text}")
    for level, w, h, objs, info, t in summary:
        team = level & 1
        kind = "team" if team else "helicopter"
        title = read_level(level)[0]
        print(f"\nlevel {level} ({kind}, /l{level >> 1}.bin {w}x{h} tiles): {title}")
        for i, o in enumerate(objs):
            st = o["step"]
            flags = []
            if 1 <= st & 7 <= 6:
                flags.append(f"goal {st & 7}" + (" + marker" if st & 7 >= 2 else ""))
            for name, bit in STEP_FLAGS.items():
                if st & bit:
                    flags.append(name)
            path = ""
            if o["path"]:
                path = " path " + " ".join(f"{x},{y}" for x, y in o["path"])
            rl = f" reload {o['reload']}" if "reload" in o else ""
            print(f"  {i:2d} kind {o['kind']} role {o['role']} group {o['group']:2d} "
                  f"seq {o['seq']:2d} image {o['image']:2d} step 0x{st:02x} "
                  f"at {o['x']},{o['y']}{rl}{path}  {' '.join(flags)}")
        if team:
            opens, ok, tries = info.get("routes", (0, 0, 0))
            print(f"  path graph: {t.n} regions, {sum(t.counts)} nodes; {opens} open tiles "
                  f"reach a node; {ok}/{tries} sampled routes walk clear")
        else:
            print(f"  helicopter loop: {info.get('ticks', 0)} ticks for two laps")
    print()
    for wmsg in rep.warnings:
        print("warning:", wmsg)
    for e in rep.errors:
        print("ERROR:", e)
    print(f"{len(rep.errors)} errors, {len(rep.warnings)} warnings")


if __name__ == "__main__":
    report = run_check()
    print_summary(*report)
    sys.exit(1 if report[0].errors else 0)
