#!/usr/bin/env python3
"""Writes the game's packs (N.pak, read by Resources) from the readable values below.

Usage: python3 tools/packs.py OUTDIR. The build runs it before the classes are packed.
The pack format is defined at the top of Resources.java, the sprite format at the top of
Sprite.java. Art is blank placeholders: plain single-colour shapes of the sizes the code uses.
Texts are short plain labels; the fonts are 5x7 and 3x5 pixel fonts.
"""
import os
import struct
import sys
import zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from texts import TEXTS, SCREENS  # noqa: E402


# ---- containers -----------------------------------------------------------------------------

class Entry:
    """Bytes of one pack entry, written in the order the loader reads them."""

    def __init__(self):
        self.parts = [bytearray()]

    def part(self):
        self.parts.append(bytearray())
        return self

    def b(self, *values):  # signed or unsigned byte
        for v in values:
            self.parts[-1] += struct.pack('>B', v & 0xFF)
        return self

    def s(self, *values):  # 16-bit
        for v in values:
            self.parts[-1] += struct.pack('>H', v & 0xFFFF)
        return self

    def i(self, *values):  # 32-bit
        for v in values:
            self.parts[-1] += struct.pack('>I', v & 0xFFFFFFFF)
        return self

    def raw(self, data):
        self.parts[-1] += bytes(data)
        return self


def entry(data=b''):
    return Entry().raw(data)


def write_pack(path, entries):
    entries = [e if isinstance(e, Entry) else entry(e) for e in entries]
    head = struct.pack('>H', len(entries))
    body = bytearray()
    for e in entries:
        head += struct.pack('>B', len(e.parts))
        for p in e.parts:
            head += struct.pack('>I', len(body))
            body += p
    with open(path, 'wb') as f:
        f.write(head + struct.pack('>I', len(body)) + body)


# ---- sprites ----------------------------------------------------------------------------------

def sprite(modules, frames, palettes):
    """modules: (w, h) rectangles or (w, h, mask rows); frames: lists of (module, dx, dy[, flags]);
    palettes: lists of 0xRRGGBB colours (module m takes colour m % len)."""
    out = bytearray([len(modules)])
    for m in modules:
        w, h = m[0], m[1]
        if len(m) == 2:
            out += bytes([w, h, 0])
        else:
            bits = ''.join(m[2])
            out += bytes([w, h, 1])
            bits += '0' * (-len(bits) % 8)
            out += bytes(int(bits[k:k + 8], 2) for k in range(0, len(bits), 8))
    out.append(len(frames))
    for fr in frames:
        out.append(len(fr))
        for part in fr:
            m, dx, dy = part[0], part[1], part[2]
            out += bytes([m, dx & 0xFF, dy & 0xFF, part[3] if len(part) > 3 else 0])
    out.append(len(palettes))
    for pal in palettes:
        out += struct.pack('>H', len(pal))
        for c in pal:
            out += bytes([c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF])
    return bytes(out)


def boxes(sizes, colors, palettes=1):
    """A placeholder sprite: frame k is one filled box of sizes[k] = (w, h) centred on the origin;
    each palette shades the boxes of colors a little darker."""
    mods = [(w, h) for w, h in sizes]
    frames = [[(k, -(w // 2), -(h // 2))] for k, (w, h) in enumerate(sizes)]
    pals = [[shade(c, p) for c in colors] for p in range(palettes)]
    return sprite(mods, frames, pals)


def shade(c, step):
    f = max(0, 100 - 25 * step)
    return ((c >> 16 & 0xFF) * f // 100) << 16 | ((c >> 8 & 0xFF) * f // 100) << 8 | (c & 0xFF) * f // 100


# ---- the fonts ------------------------------------------------------------------------------

# Glyphs row by row, '#' a set pixel; a glyph is as wide as its rows. Lower case is drawn as upper
# case. SMALL is 3 x 5 (font 2), N 4 wide to tell it from D; LARGE is 5 x 7 (fonts 0 and 1), with
# narrow punctuation.
SMALL = {
    ' ': '... ... ... ... ...', 'A': '.#. #.# ### #.# #.#', 'B': '##. #.# ##. #.# ##.',
    'C': '.## #.. #.. #.. .##', 'D': '##. #.# #.# #.# ##.', 'E': '### #.. ##. #.. ###',
    'F': '### #.. ##. #.. #..', 'G': '.## #.. #.# #.# .##', 'H': '#.# #.# ### #.# #.#',
    'I': '### .#. .#. .#. ###', 'J': '..# ..# ..# #.# .#.', 'K': '#.# #.# ##. #.# #.#',
    'L': '#.. #.. #.. #.. ###', 'M': '#.# ### ### #.# #.#', 'N': '#..# ##.# #.## #..# #..#',
    'O': '.#. #.# #.# #.# .#.', 'P': '##. #.# ##. #.. #..', 'Q': '.#. #.# #.# ##. .##',
    'R': '##. #.# ##. #.# #.#', 'S': '.## #.. .#. ..# ##.', 'T': '### .#. .#. .#. .#.',
    'U': '#.# #.# #.# #.# ###', 'V': '#.# #.# #.# #.# .#.', 'W': '#.# #.# ### ### #.#',
    'X': '#.# #.# .#. #.# #.#', 'Y': '#.# #.# .#. .#. .#.', 'Z': '### ..# .#. #.. ###',
    '0': '### #.# #.# #.# ###', '1': '.#. ##. .#. .#. ###', '2': '##. ..# .#. #.. ###',
    '3': '##. ..# .#. ..# ##.', '4': '#.# #.# ### ..# ..#', '5': '### #.. ##. ..# ##.',
    '6': '.## #.. ### #.# ###', '7': '### ..# .#. .#. .#.', '8': '### #.# ### #.# ###',
    '9': '### #.# ### ..# ##.', '.': '. . . . #', ',': '.. .. .. .# #.',
    ':': '. # . # .', '!': '# # # . #', '?': '##. ..# .#. ... .#.',
    '-': '... ... ### ... ...', "'": '# # . . .', '/': '..# ..# .#. #.. #..',
    '+': '... .#. ### .#. ...', '(': '.# #. #. #. .#', ')': '#. .# .# .# #.',
    '%': '#.# ..# .#. #.. #.#', '#': '#.# ### #.# ### #.#', '*': '... #.# .#. #.# ...',
    '=': '... ### ... ### ...', '&': '.#. #.# .#. #.# .##', '<': '..# .#. #.. .#. ..#',
    '>': '#.. .#. ..# .#. #..', '_': '... ... ... ... ###', '"': '#.# #.# ... ... ...',
}
LARGE = {
    ' ': '... ... ... ... ... ... ...',
    'A': '.###. #...# #...# ##### #...# #...# #...#', 'B': '####. #...# #...# ####. #...# #...# ####.',
    'C': '.###. #...# #.... #.... #.... #...# .###.', 'D': '####. #...# #...# #...# #...# #...# ####.',
    'E': '##### #.... #.... ####. #.... #.... #####', 'F': '##### #.... #.... ####. #.... #.... #....',
    'G': '.###. #...# #.... #.### #...# #...# .####', 'H': '#...# #...# #...# ##### #...# #...# #...#',
    'I': '### .#. .#. .#. .#. .#. ###', 'J': '..### ...#. ...#. ...#. ...#. #..#. .##..',
    'K': '#...# #..#. #.#.. ##... #.#.. #..#. #...#', 'L': '#.... #.... #.... #.... #.... #.... #####',
    'M': '#...# ##.## #.#.# #.#.# #...# #...# #...#', 'N': '#...# #...# ##..# #.#.# #..## #...# #...#',
    'O': '.###. #...# #...# #...# #...# #...# .###.', 'P': '####. #...# #...# ####. #.... #.... #....',
    'Q': '.###. #...# #...# #...# #.#.# #..#. .##.#', 'R': '####. #...# #...# ####. #.#.. #..#. #...#',
    'S': '.#### #.... #.... .###. ....# ....# ####.', 'T': '##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..',
    'U': '#...# #...# #...# #...# #...# #...# .###.', 'V': '#...# #...# #...# #...# #...# .#.#. ..#..',
    'W': '#...# #...# #...# #.#.# #.#.# #.#.# .#.#.', 'X': '#...# #...# .#.#. ..#.. .#.#. #...# #...#',
    'Y': '#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..', 'Z': '##### ....# ...#. ..#.. .#... #.... #####',
    '0': '.###. #...# #..## #.#.# ##..# #...# .###.', '1': '..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.',
    '2': '.###. #...# ....# ...#. ..#.. .#... #####', '3': '####. ....# ....# .###. ....# ....# ####.',
    '4': '...#. ..##. .#.#. #..#. ##### ...#. ...#.', '5': '##### #.... ####. ....# ....# #...# .###.',
    '6': '..##. .#... #.... ####. #...# #...# .###.', '7': '##### ....# ...#. ..#.. .#... .#... .#...',
    '8': '.###. #...# #...# .###. #...# #...# .###.', '9': '.###. #...# #...# .#### ....# ...#. .##..',
    '.': '. . . . . . #', ',': '.. .. .. .. .. .# #.', ':': '. . # . . # .', '!': '# # # # # . #',
    '?': '.###. #...# ....# ...#. ..#.. ..... ..#..', '-': '.... .... .... #### .... .... ....',
    "'": '# # . . . . .', '/': '....# ...#. ...#. ..#.. .#... .#... #....',
    '+': '..... ..#.. ..#.. ##### ..#.. ..#.. .....', '(': '.# #. #. #. #. #. .#', ')': '#. .# .# .# .# .# #.',
    '%': '##..# ##..# ...#. ..#.. .#... #..## #..##', '#': '.#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.',
    '*': '..... #.#.# .###. ##### .###. #.#.# .....', '=': '..... ..... ##### ..... ##### ..... .....',
    '&': '.##.. #..#. #.#.. .#... #.#.# #..#. .##.#', '<': '...#. ..#.. .#... #.... .#... ..#.. ...#.',
    '>': '.#... ..#.. ...#. ....# ...#. ..#.. .#...', '_': '..... ..... ..... ..... ..... ..... #####',
    '"': '#.# #.# ... ... ... ... ...',
}
FONT_CHARS = list(SMALL)  # glyph 0 is the space, which codes without a glyph also get
FONT_CODES = [ord(c) for c in FONT_CHARS] + [ord(c.lower()) for c in FONT_CHARS if c.isalpha()]


def font_sprite(glyphs, top, height, colors):
    """A font: each glyph is a module of its own width and the font's height (Sprite.height), with
    top blank rows above the glyph and the rest below it. The code centres texts on their cell or
    stands them on its foot (the soft keys, 2 pixels below the screen), so the blank rows place them."""
    mods = []
    for c in FONT_CHARS:
        rows = [r.replace('#', '1').replace('.', '0') for r in glyphs[c].split()]
        blank = ['0' * len(rows[0])]
        mods.append((len(rows[0]), height, blank * top + rows + blank * (height - top - len(rows))))
    mods = mods + mods[FONT_CHARS.index('A'):FONT_CHARS.index('Z') + 1]
    return sprite(mods, [[(0, 0, 0)]], [[c] for c in colors])


def font_map():
    """Pack 16 entry of one font: count, max code, three unused values, then the codes in glyph order."""
    e = Entry().s(len(FONT_CODES), max(FONT_CODES), 0, 0, 0)
    return e.s(*FONT_CODES)


# ---- images and sounds ----------------------------------------------------------------------

def png(w, h, color):
    """A plain PNG of one colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    row = b'\0' + bytes([color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def midi(notes, tempo=500000):
    """A one-track MIDI file playing (note, beats) pairs; note 0 is a rest."""
    def var(n):
        out = [n & 0x7F]
        while n > 0x7F:
            n >>= 7
            out.insert(0, n & 0x7F | 0x80)
        return bytes(out)
    track = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big')
    wait = 0
    for note, beats in notes:
        ticks = int(beats * 96)
        if note == 0:
            wait += ticks
            continue
        track += var(wait) + bytes([0x90, note, 96]) + var(ticks) + bytes([0x80, note, 0])
        wait = 0
    track += var(wait) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---- the packs --------------------------------------------------------------------------------

LANGUAGES = 6
TRACKS = 8
WHITE, BLACK, GREY, RED, GREEN, BLUE, YELLOW, ORANGE, NAVY = (
    0xFFFFFF, 0x000000, 0x808080, 0xD03030, 0x30A030, 0x3050D0, 0xF0D020, 0xF08020, 0x102040)


def outline(w, h, frames_extra=()):
    """One frame: the border of a w x h box centred on the origin, as four thin modules."""
    return [(w, 1), (w, 1), (1, h), (1, h)], [[(0, -(w // 2), -(h // 2)), (1, -(w // 2), h - 1 - h // 2),
                                               (2, -(w // 2), -(h // 2)), (3, w - 1 - w // 2, -(h // 2))]]


def pack_title():
    """Pack 20: the title logo and banner."""
    return [boxes([(100, 40)], [BLUE]), boxes([(120, 14)], [YELLOW])]


def pack_tables():
    """Pack 0: racer state timings, column table, unlock thresholds, screen table, scales, colours."""
    states = Entry().b(10)
    for _ in range(10):
        states.s(1000).s(0).b(100).b(0).b(0)      # 1 s, value, percent, flag, extra
    columns = Entry().b(8)
    for col in range(8):
        columns.b(*([col % 4] * 8))
    unlocks = Entry().b(TRACKS)
    for t in range(TRACKS):                          # points in thousands: track, then race types 0..3
        unlocks.s(5 * t, 5 * t, 5 * t + 3, 5 * t + 6, 5 * t + 9).s(5 * t)
    unlocks.b(6).s(0, 0, 0, 10, 20, 30)              # characters
    unlocks.b(6).s(0, 0, 0, 10, 20, 30)              # karts
    unlocks.b(3).s(0, 15, 30)                        # cups
    screens = Entry().b(len(SCREENS))
    for row in SCREENS:
        screens.b(len(row) - 3).s(*row)
    scales = Entry().s(1000, 1000, 1000, 1000)
    colors = Entry()
    for table in ([RED, GREEN, BLUE, YELLOW, ORANGE, WHITE, GREY, BLACK],
                  [0x602020, 0x206020, 0x202060, 0x606020, 0x603010, 0x606060, 0x303030, 0x101010]):
        colors.b(len(table))
        for c in table:
            colors.b(c >> 16, c >> 8, c)
    return [Entry(), states, columns, unlocks, screens, scales, colors]


def pack_fonts():
    """Pack 16: glyph maps of the three fonts, then the font sprites (palettes = text colours)."""
    return [font_map(), font_map(), font_map(),
            # font 0: entries (64), MORE GAMES and points (512), texts on red boxes (32); font 1:
            # titles and the selected entry (513), its glyph from one row above the cell's centre,
            # so that a box's title stands between the box's top line and the first entry; font 2:
            # small texts and soft keys (258), captions (34). 64, 513 and 512 are bright, saturated
            # colours: they are drawn on light menus and on the loading page, on the dimmed race
            # (the in-race menu) and on More Games' dark pages alike.
            font_sprite(LARGE, 2, 12, [0xD00000, 0x00A000, WHITE]), font_sprite(LARGE, 4, 11, [0xC000C0]),
            font_sprite(SMALL, 0, 7, [NAVY, WHITE])]


def pack_texts():
    """Pack 18: per language, part 0 (menus) and part 1 (race) hold the whole text table."""
    blocks = [TEXTS.get(k, '').encode('ascii') for k in range(max(TEXTS) + 1)]
    e = Entry().i(len(blocks))
    end = 0
    for b in blocks:
        end += len(b)
        e.i(end)
    for b in blocks:
        e.raw(b)
    return [e] * (2 * LANGUAGES)


def pack_menu_art():
    """Packs 3..8: menu background, icons, grid frames, portraits, modes, track map and cups."""
    m, f = outline(26, 26)   # grid cells: they end above the name below the cups
    # frame 1, a band's border, lies 2 below its row: the track screen's band at 14 would cross
    # its title, which ends on row 14
    cell = sprite(m + [(19, 2), (3, 18), (18, 3)],
                  f + [[(4, -9, 2)], [(5, -1, -9)], [(6, -9, -1)]],
                  [[WHITE], [YELLOW], [ORANGE], [GREY]])
    return {
        3: [sprite([(130, 130)], [[(0, -65, -65)]], [[0xF0E8B8], [0xE8ECF0]]), sprite([], [[]], [[YELLOW]])],
        # frames 5 and 6, the "new" marker, start at their anchor: restoreCursorBackground clears
        # from 5 pixels left of it, beside the entry's last letter
        4: [sprite([(8, 8)] * 7 + [(9, 11)], [[(k, -4, -4)] for k in range(5)] + [[(5, 0, -4)], [(6, 0, -4)], [(7, -4, -5)]],
                   [[GREY, GREY, GREY, GREY, GREY, YELLOW, ORANGE, RED]]),
            cell,
            boxes([(9, 13)] * 4 + [(13, 9)] * 2, [WHITE])],
        5: [boxes([(16, 16)], [GREY]),
            boxes([(30, 16)] * 5 + [(20, 20)] * 3, [YELLOW, WHITE, ORANGE, GREY, GREY, RED, YELLOW, GREEN]),
            # racer portraits: also one a row on the standings, 18 pixels apart, left of the times at x 38
            boxes([(16, 16)] * 6, [RED, GREEN, BLUE, YELLOW, ORANGE, WHITE], 2)],
        6: [boxes([(10, 10)] * 12, [RED, GREEN, BLUE, YELLOW, ORANGE, WHITE]),
            boxes([(20, 13)] * 12, [GREY, WHITE], 2)],
        7: [boxes([(24, 24)] * 4 + [(9, 11), (8, 8), (8, 8), (12, 12)], [RED, GREEN, BLUE, ORANGE, GREY, GREY, GREY, YELLOW], 2),
            boxes([(110, 60), (110, 60)] + [(12, 12)] * 8, [0x305030, 0x305030, RED, GREEN, BLUE, YELLOW, ORANGE, WHITE, GREY, RED], 4)],
        # cups: they end above the cup's name
        8: [boxes([(22, 22)], [GREY], 4), boxes([(16, 16)] * 3, [ORANGE, WHITE, YELLOW], 2)],
    }


def pack_more_games():
    """Pack 21: the More Games pages: three game pictures, the page sprite (arrows 0..5, headers 6
    and 7, row icons 8..14) and the full-screen picture."""
    page = boxes([(9, 13)] * 4 + [(12, 8)] * 2 + [(110, 14)] * 2 + [(20, 20)] * 7,
                 [WHITE] * 6 + [BLUE, RED] + [RED, GREEN, BLUE, YELLOW, ORANGE, WHITE, GREY])
    return [png(60, 40, RED), png(60, 40, GREEN), png(60, 40, BLUE), page, png(130, 130, NAVY)]


def pack_records():
    """Pack 19: racers 0..5 (portrait frame, driver sprite, unit type, driver palette), then karts 0..5
    (part 0: speed, acceleration and grip ratings 0..8; part 1: the race stats)."""
    out = []
    for c in range(6):
        out.append(Entry().i(c, 40 + c, 0, c % 2))
    for k in range(6):
        e = Entry().i(4 + k % 3, 6 - k % 3, 3 + k % 4).part()
        e.i(100, 100, 30 + k, -1, k % 2, 0)            # stats 0 and 1, kart sprite, extra sprite, palette, trait
        e.i(20, 20, 20, 20)                             # acceleration per level, tenths
        e.i(36, 40, 44, 48)                             # top speed per level, 36ths
        e.i(100, 100, 100, 100, 10, 10)                 # stats 2..5, disable flag and timer
        out.append(e)
    return out


def pack_sounds():
    """Pack 17: 0 menu music, 1 countdown, 2..4 jingles (won, placed, lost), 5 + track: track music."""
    c, e, g = 60, 64, 67
    tunes = [[(c, 1), (e, 1), (g, 1), (e, 1)] * 2,
             [(72, 0.5), (0, 0.5), (72, 0.5), (0, 0.5), (72, 0.5), (0, 0.5), (84, 1)],
             [(c, 0.5), (e, 0.5), (g, 0.5), (84, 1.5)],
             [(g, 0.5), (e, 0.5), (g, 1)],
             [(g, 0.5), (e, 0.5), (c, 1.5)]]
    tunes += [[(c + t, 0.5), (e + t, 0.5), (g + t, 0.5), (e + t, 0.5)] * 4 for t in range(TRACKS)]
    return [midi(t) for t in tunes]


def main(out):
    os.makedirs(out, exist_ok=True)
    packs = {0: pack_tables(), 16: pack_fonts(), 17: pack_sounds(), 18: pack_texts(), 19: pack_records(),
             20: pack_title(), 21: pack_more_games()}
    packs.update(pack_menu_art())
    from race_packs import race_packs  # imports this module, so only here
    packs.update(race_packs())
    for n, entries in packs.items():
        write_pack(os.path.join(out, '%d.pak' % n), entries)


if __name__ == '__main__':
    main(sys.argv[1])
