#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/ (the jar's root).

    python3 tools/genres.py                     (--no-level-files: images only from levels.py)

Readable tables in, files out (Python 3.11, standard library only):

    tools/res/strings_en.txt, strings_fr.txt   id<TAB>text, 152 strings a language -> /sm.bin
    tools/res/menus.txt                        the 20 menus                          -> /menu.bin
    tools/levels.py (when present)             IMAGES sizes, and files(): /a.bin and the level files
    this file                                  image sizes and colours, sounds, glyph widths

Output formats, as GameCanvas reads them:
    loadResource files (/iN, /fs, /fss, /m, /menu.bin, /a.bin, level files): a 4-byte
    little-endian payload size, then the payload.
    /sm.bin: big-endian short total, then total writeUTF strings (DataInputStream).
    /logo0.png, /logo.png: plain PNG files.
Art is a placeholder: one flat colour an image.
"""

import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, "res")
OUT = os.path.join(HERE, "..", "src", "main", "resources")

LANGUAGES = ("en", "fr")   # language order in /sm.bin; index = language menu entry
STRINGS_PER_LANGUAGE = 152
MENU_COUNT = 20
GLYPHS = 68                # charCodeMap's glyph codes 0..67

# ---------------------------------------------------------------------------------------
# Images: /iN holds images[N-1]. Sizes of images the code itself cuts or places; sizes of
# the animation and level images come from tools/levels.py (IMAGES), which wins.
# ---------------------------------------------------------------------------------------

DEFAULT_SIZE = (16, 16)
IMAGE_SIZES = {
    0: (120, 60),    # logo slot (the logo itself is /logo0.png)
    1: (120, 60),    # second logo slot (/logo.png)
    2: (176, 204),   # menu background, drawn at the top, centred (176 wide)
    3: (64, 64),     # tile sheet, levels below 6 (8x8 cells)       - levels.py sizes it
    4: (16, 10),     # its height spaces the menu rows and titles
    7: (64, 64),     # cursor, group 2                               - levels.py sizes it
    8: (176, 18),    # helicopter-level HUD strip (loaded, not drawn)
    9: (61, 3),      # helicopter HUD, drawn at (0,186) over the 61x15 health block; kept
                     # 3 high so the block's health colour stays visible under it
    10: (32, 32),    # object overlay sheet, levels below 6          - levels.py sizes it
    21: (8, 6),      # menu arrow (down / right of the row)
    22: (8, 6),      # menu arrow (up / left of the row)
    23: (64, 64),    # effects, group 12                             - levels.py sizes it
    24: (64, 32),    # team HUD portraits, group 20                  - levels.py sizes it
    25: (8, 8),      # loaded at start-up, not drawn
    26: (64, 64),    # air strike, group 13                          - levels.py sizes it
    29: (64, 64),    # tile sheet, levels from 6                     - levels.py sizes it
    30: (32, 32),    # object overlay sheet, levels from 6           - levels.py sizes it
    31: (64, 64),    # wrecks and enemies, group 16 (palette swap)   - levels.py sizes it
    36: (64, 32),    # heroes down, group 18                         - levels.py sizes it
    37: (64, 64),    # rank icons, group 19                          - levels.py sizes it
}
LOGO_SIZES = {"/logo0.png": (120, 60), "/logo.png": (140, 70)}
LOGO_COLOURS = {"/logo0.png": 0x1F3A5F, "/logo.png": 0x5F3A1F}

# Palette swap: loadImage copies size*3+4 bytes from offset to byte 41 (the PLTE data).
# index: (palette entries, offset of the second palette, first colour, second colour)
PALETTE_SWAP = {
    11: (20, 113, 0x6B8E23, 0xC2B280),   # GameCanvas updateScreen case 19: offset 113, size 20
    31: (36, 161, 0x556B2F, 0x8B4513),   # Unit(...) constructor from level 6: offset 161, size 36
}
SWAP_CHUNK = b"swPl"   # ancillary, private, safe-to-copy chunk right after PLTE


def colour_of(index):
    """A distinct flat colour per image index (dark enough for the red menu text on 2)."""
    if index == 2:
        return 0x1E2A14
    r = (index * 97 + 60) % 200 + 30
    g = (index * 53 + 120) % 200 + 30
    b = (index * 151 + 20) % 200 + 30
    return (r << 16) | (g << 8) | b


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def rgb(c):
    return bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))


def png(width, height, palette, extra=b""):
    """8-bit indexed PNG, every pixel index 0; `extra` chunks go right after PLTE."""
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0)
    raw = (b"\x00" + b"\x00" * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"PLTE", b"".join(rgb(c) for c in palette)) + extra
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def swap_png(index, width, height):
    entries, offset, first, second = PALETTE_SWAP[index]
    pal1 = rgb(first) * entries
    pal2 = rgb(second) * entries
    extra = chunk(SWAP_CHUNK, pal2 + struct.pack(">I", zlib.crc32(b"PLTE" + pal2)))
    data = png(width, height, [first] * entries, extra)
    # The layout loadImage relies on: PLTE data at 41, the second palette at `offset`.
    assert data[33:41] == struct.pack(">I", entries * 3) + b"PLTE"
    assert data[41:41 + entries * 3] == pal1
    assert data[offset - 4:offset] == SWAP_CHUNK
    assert data[offset:offset + entries * 3] == pal2
    swapped = bytearray(data)
    n = entries * 3 + 4
    swapped[41:41 + n] = data[offset:offset + n]
    assert png_chunks_valid(bytes(swapped)) and png_chunks_valid(data)
    assert swapped[41:44] == rgb(second)
    return data


def png_chunks_valid(data):
    pos = 8
    while pos < len(data):
        length, = struct.unpack(">I", data[pos:pos + 4])
        body = data[pos + 4:pos + 8 + length]
        crc, = struct.unpack(">I", data[pos + 8 + length:pos + 12 + length])
        if zlib.crc32(body) != crc:
            return False
        pos += 12 + length
    return pos == len(data)


def images(level_sizes):
    out = {}
    for index in range(38):
        w, h = level_sizes.get(index, IMAGE_SIZES.get(index, DEFAULT_SIZE))
        if index in PALETTE_SWAP:
            out[f"/i{index + 1}"] = swap_png(index, w, h)
        else:
            out[f"/i{index + 1}"] = png(w, h, [colour_of(index)])
    return out


# ---------------------------------------------------------------------------------------
# Sounds: /m = u16 count, count u32 offsets (from the end of the table), clips; clip k runs
# from offset k to offset k+1. Each clip a type-0 MIDI file.
# ---------------------------------------------------------------------------------------

def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(program, notes, channel=0, tempo=500000):
    """notes: (key, ticks) pairs played one after another (key 0 is a rest); 96 ticks a beat."""
    ev = b"\x00\xff\x51\x03" + tempo.to_bytes(3, "big")
    if channel != 9:
        ev += b"\x00" + bytes((0xC0 | channel, program))
    rest = 0
    for key, ticks in notes:
        if key == 0:
            rest += ticks
            continue
        ev += vlq(rest) + bytes((0x90 | channel, key, 100))
        ev += vlq(ticks) + bytes((0x80 | channel, key, 0))
        rest = 0
    ev += vlq(rest) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(ev)) + ev)


SOUNDS = [
    midi(56, [(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (72, 144)]),   # 0 menu
    midi(0, [(38, 24), (38, 24), (38, 48), (38, 24), (38, 24), (49, 96)], channel=9),  # 1 briefing
    midi(56, [(67, 48), (72, 48), (76, 48), (79, 192)]),                     # 2 mission won
    midi(57, [(55, 96), (52, 96), (48, 192)]),                               # 3 mission lost
    midi(80, [(76, 48), (69, 48), (76, 48), (69, 48)]),                      # 4 alarm (spare)
    midi(0, [(38, 12), (0, 12), (38, 12)], channel=9),                       # 5 shots
]


def sound_bank():
    offsets = [0]
    for clip in SOUNDS:
        offsets.append(offsets[-1] + len(clip))
    return (struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
            + b"".join(SOUNDS))


# ---------------------------------------------------------------------------------------
# Texts: /sm.bin
# ---------------------------------------------------------------------------------------

def read_strings(lang):
    path = os.path.join(RES, f"strings_{lang}.txt")
    table = {}
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.startswith("#"):
                continue
            key, sep, text = line.partition("\t")
            if not sep or not key.isdigit():
                raise ValueError(f"{path}:{number}: expected id<TAB>text")
            if int(key) in table:
                raise ValueError(f"{path}:{number}: id {key} twice")
            table[int(key)] = text
    if sorted(table) != list(range(STRINGS_PER_LANGUAGE)):
        missing = sorted(set(range(STRINGS_PER_LANGUAGE)) - set(table))
        raise ValueError(f"{path}: ids must be 0..{STRINGS_PER_LANGUAGE - 1}; missing {missing}")
    return [table[i] for i in range(STRINGS_PER_LANGUAGE)]


def write_utf(s):
    """DataOutputStream.writeUTF: u16 length, then modified UTF-8."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        elif c < 0x10000:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
        else:
            raise ValueError(f"character outside the BMP: {s!r}")
    if len(out) > 0xFFFF:
        raise ValueError("string too long")
    return struct.pack(">H", len(out)) + bytes(out)


def string_table():
    langs = [read_strings(lang) for lang in LANGUAGES]
    total = sum(len(t) for t in langs)
    return struct.pack(">h", total) + b"".join(write_utf(s) for t in langs for s in t)


# ---------------------------------------------------------------------------------------
# Menus: /menu.bin
# ---------------------------------------------------------------------------------------

MENU_KEYS = ("type", "title", "ok", "back", "return", "index")
ITEM_KEYS = ("text", "flags", "next", "action")


def parse_fields(words, keys, where):
    fields = dict(w.split("=", 1) for w in words)
    if set(fields) != set(keys):
        raise ValueError(f"{where}: expected {' '.join(k + '=' for k in keys)}")
    return {k: int(fields[k]) for k in keys}


def read_menus():
    path = os.path.join(RES, "menus.txt")
    menus = {}
    current = None
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            words = line.split("#", 1)[0].split()
            where = f"{path}:{number}"
            if not words:
                continue
            if words[0] == "menu":
                current = int(words[1])
                if current in menus:
                    raise ValueError(f"{where}: menu {current} twice")
                menus[current] = parse_fields(words[2:], MENU_KEYS, where)
                menus[current]["items"] = []
            elif words[0] == "item" and current is not None:
                menus[current]["items"].append(parse_fields(words[1:], ITEM_KEYS, where))
            else:
                raise ValueError(f"{where}: expected a menu or item line")
    if sorted(menus) != list(range(MENU_COUNT)):
        raise ValueError(f"{path}: menus must be 0..{MENU_COUNT - 1}")
    return [menus[i] for i in range(MENU_COUNT)]


def menu_table(menus):
    out = bytearray([len(menus)])
    for m in menus:
        out += struct.pack("<bhhhbbb", m["type"], m["title"], m["ok"], m["back"],
                           m["return"], m["index"], len(m["items"]))
        for it in m["items"]:
            out += struct.pack("<hbbb", it["text"], it["flags"], it["next"], it["action"])
    return bytes(out)


# ---------------------------------------------------------------------------------------

def level_module():
    if not os.path.exists(os.path.join(HERE, "levels.py")):
        return None
    sys.path.insert(0, HERE)
    import levels
    return levels


def main(argv):
    levels = level_module()
    level_sizes = dict(levels.IMAGES) if levels else {}

    with_header = {}   # read through loadResource: 4-byte size header added below
    with_header.update(images(level_sizes))
    with_header["/fs"] = bytes([6] * GLYPHS)
    with_header["/fss"] = bytes([5] * GLYPHS)
    with_header["/m"] = sound_bank()
    with_header["/menu.bin"] = menu_table(read_menus())
    if levels and "--no-level-files" not in argv:   # while levels.py is unfinished
        for name, payload in levels.files().items():
            if name in with_header:
                raise ValueError(f"levels.py and genres.py both make {name}")
            with_header[name] = payload

    plain = {"/sm.bin": string_table()}
    for name, (w, h) in LOGO_SIZES.items():
        plain[name] = png(w, h, [LOGO_COLOURS[name]])

    os.makedirs(OUT, exist_ok=True)
    for name, payload in with_header.items():
        write(name, struct.pack("<I", len(payload)) + payload)
    for name, data in plain.items():
        write(name, data)
    print(f"wrote {len(with_header) + len(plain)} files to {os.path.normpath(OUT)}"
          + ("" if levels else " (without tools/levels.py)"))


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    main(sys.argv[1:])
