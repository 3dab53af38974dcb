"""The race packs: track layouts (22 + track), race images (1), road textures (2), minimap (9) and
the race sprites (10..15), written from the readable values below.

packs.py merges race_packs() into the packs it writes. Layouts follow the readers in GameCanvas.java:
loadLevel and its read* helpers for the tracks, loadRoadTextures for pack 2, runSetupStep steps 13,
17..22 and 24 for packs 1, 10..15 and 9. Art is blank placeholders of the sizes the code draws.
"""
import math

from packs import Entry, sprite, png, GREY, WHITE, BLACK, RED, GREEN, BLUE, YELLOW, ORANGE, TRACKS

# ---- the track --------------------------------------------------------------------------------

# One rounded rectangle of 64 segments for every track id: four straights joined by four left
# turns of 6 x 15 degrees; the start line is in the middle of the first straight.
TURNS = [0] * 5 + [15] * 6 + [0] * 10 + [15] * 6 + [0] * 10 + [15] * 6 + [0] * 10 + [15] * 6 + [0] * 5
# Gentle hills, slope in degrees per segment, up and down again in each quarter. No slope is 0 or
# 90: buildOutline divides by cosTable[slope], which is 0 at one of them.
SLOPES = ([2] * 8 + [-2] * 8) * 4
SEGMENTS = len(TURNS)
assert SEGMENTS == 64 and sum(TURNS) == 360 and sum(SLOPES) == 0

# Segment kinds (readSegmentKinds): one kind for the whole road. Its flags (drawTrack): 0x01 fills
# the whole row with the floor colour and draws no road texture, 0x02 / 0x04 strip colour right /
# left of a gap of strip half-width, 0x10 / 0x20 walls right / left, 0x40 / 0x80 closed sides.
# None: grass beside a textured road, no walls.
ROAD_FLAGS = 0x00
GRASS = 0x40A040
ROAD_NEAR, ROAD_FAR = 1, 2  # pack 2 entries of the road textures

# ---- things on the track ------------------------------------------------------------------------

# Object types (readSpawns), one image set 18 + type each. Flags: 0x80 the frames are baked into
# image set 18 + type (prepareSpawnSprites), 0x04 a spawner: the tile itself is not drawn; its timer
# (3 s after the start, then 3 s after the entity is gone) puts an entity on the road
# (updateWorld). Layouts of spawners: 9 obstacle (spins a racer, 10 s), 11 bonus (boost, floats
# 10 s), 10 mover (crosses the road, 12 s), 14 hazard (slows a racer, 12 s).
# Sprite slots are ones no other race code uses; 23 is the item box (prepareSpawnSprites skips it in race
# types 2 and 3, where the boxes stay hidden).
BAKED, SPAWNER = 0x80, 0x04
BOX, OBSTACLE, BONUS, MOVER, HAZARD = range(5)
OBJECT_TYPES = [
    # sprite slot, first frame, palette, height, flags, layout, frames
    (23, 0, 0, 0, BAKED, 0, 4),               # item box, four colour frames in turn
    (24, 0, 0, 0, BAKED | SPAWNER, 9, 1),     # obstacle
    (25, 0, 0, 0, BAKED | SPAWNER, 11, 2),    # boost pickup
    (27, 0, 0, 0, BAKED | SPAWNER, 10, 2),    # mover
    (28, 0, 0, 0, BAKED | SPAWNER, 14, 1),    # hazard
]
# Tile kinds (bits 12-14 of a tile code): 0x6000 item box (Actor.takeItemBoxes; back after 2 s),
# 0x3000 spawner.
KIND_BOX, KIND_SPAWNER = 0x6000, 0x3000
# Rows of item boxes: segment, lateral offsets (the road spans -512..512; a racer takes a box
# within 100 of its lane). Each row is two segments after a turn.
BOX_ROWS = [(13, (-320, 0, 320)), (29, (-320, 0, 320)), (45, (-320, 0, 320)), (61, (-320, 0, 320))]
# Spawners: segment, object type, lateral offset (a mover starts there and crosses to the
# other side).
SPAWNERS = [(17, OBSTACLE, -200), (33, BONUS, 150), (49, MOVER, -450), (55, HAZARD, 0)]


def track_tiles():
    """readTiles: cues (object type, lateral), tile codes (kind | cue) and per segment its range."""
    per_segment = {}
    for seg, lats in BOX_ROWS:
        per_segment.setdefault(seg, []).extend((KIND_BOX, BOX, lat) for lat in lats)
    for seg, obj, lat in SPAWNERS:
        per_segment.setdefault(seg, []).append((KIND_SPAWNER, obj, lat))
    cues, codes, ranges = [], [], []
    for seg in range(SEGMENTS):
        things = per_segment.get(seg, [])
        ranges.append(len(codes) | len(things) << 11)
        for kind, obj, lat in things:
            codes.append(kind | len(cues))
            cues.append((obj, lat))
    assert len(codes) < 0x800 and all(len(t) < 32 for t in per_segment.values())
    return cues, codes, ranges


# Targets of race type 3 (one against one): (segment, lateral offset).
TARGETS = [(4 + 8 * k, 200 if k % 2 else -200) for k in range(8)]

MAP_SIZE = 36               # the minimap is drawn at x 90, y 31 and is about this wide


def map_points():
    """Minimap point of each segment: walk the turns (a positive turn bends left on screen, as in
    the road renderer), scale the outline into MAP_SIZE pixels and round."""
    x = y = 0.0
    heading = -90.0          # up the screen
    pts = []
    for turn in TURNS:
        pts.append((x, y))
        heading -= turn
        x += math.cos(math.radians(heading))
        y += math.sin(math.radians(heading))
    minx, miny = min(p[0] for p in pts), min(p[1] for p in pts)
    span = max(max(p[0] for p in pts) - minx, max(p[1] for p in pts) - miny)
    scale = (MAP_SIZE - 3) / span
    return [(int(round((px - minx) * scale)) + 1, int(round((py - miny) * scale)) + 1) for px, py in pts]


def curve(points):
    """readCurve: first point as two bytes, then one byte per later point with the deltas: bit 7 x
    sign, bits 5-3 |dx|, bit 6 y sign, bits 2-0 |dy|."""
    out = [points[0][0], points[0][1]]
    for (x0, y0), (x1, y1) in zip(points, points[1:]):
        dx, dy = x1 - x0, y1 - y0
        assert abs(dx) <= 7 and abs(dy) <= 7
        out.append((0x80 if dx < 0 else 0) | abs(dx) << 3 | (0x40 if dy < 0 else 0) | abs(dy))
    return out


def rgb(e, c):
    return e.b(c >> 16, c >> 8, c)


def track_section():
    """One entry of pack 22 + track, in loadLevel's read order."""
    e = Entry().s(SEGMENTS)
    for k in range(SEGMENTS):
        # turn, slope (degrees), segment kind (index of the table below), flags, id
        e.b(TURNS[k], SLOPES[k], 0, 0).s(k)
    e.b(len(TARGETS))
    # readCurve: minimap sprite (pack 9 entry), flags (bit 0: mirrored map), points
    e.b(0, 0).b(*curve(map_points()))
    # --- the rest is read only when a race loads the track ---
    e.b(0)                         # flags: bit 2 = striped band colours follow (none)
    e.b(1)                         # parallax layers (props)
    e.b(0, 0, 0, 0)                # unused
    rgb(e, 0x707070)               # colorPrimary
    e.b(0, 0, 0)                   # unused
    rgb(e, 0xA0C8F0)               # floorFogColor: fog colour of the floor
    rgb(e, 0xA0C8F0)               # wallFogColor: fog colour of the walls
    e.s(2048)                      # fogStart: fog start depth (below 4096)
    e.s(60)                        # imageIds[2]: road width where the textures start to fade (not 40)
    e.b(90)                        # time limit of race type 2, seconds
    e.b(0)                         # weather (weatherKind): none
    e.b(0)                         # bit 0: vertical parallax of layers above 0
    e.s(512)                       # roadHalfWidth: road half-width
    e.s(0)                         # paletteCursor (unused)
    e.b(0, 0, 0, 0, 0, 0)          # unused
    e.b(4)                         # startGridLanes: lane divisor of the start grid, not 0
    rgb(e, RED)                    # wall colour, even segments
    rgb(e, WHITE)                  # wall colour, odd segments
    e.b(0)                         # lightning: off
    # readRoadColors: five colours, then the gate height, post spacing and post width (not 0)
    for c in (GREY, 0x606060, RED, WHITE, YELLOW):
        rgb(e, c)
    e.s(600, 100, 60)
    e.s(0)                         # readTriggers: none
    e.b(0)                         # readObjects: none
    # readProps: image (pack 1 entry), y, flags (bit 1: stands on the horizon), scale x, y divisors.
    # The band is painted after the countdown lights (rows 44..63): lifted 18 above the horizon,
    # it ends above them.
    e.b(0).s(18).b(2).s(1024, 1024)
    # readTrackLayers: one layer showing prop 0 over every segment
    e.b(1).b(*([0] * SEGMENTS))
    # readGradients: one sky of (height, colour) bands from the top of the view down
    bands = [(12, 0x5890D8), (12, 0x78A8E8), (12, 0x98C0F0), (70, GRASS)]
    e.b(1).b(len(bands))
    for h, c in bands:
        rgb(e.s(h), c)
    # readMarkers: gradient 0 from segment 0 to the last one; flag 1 stops the bands at the
    # horizon, since the sky is painted after the road
    e.b(1).b(0, 0, SEGMENTS - 1, 1)
    # readSpawns: the object types: sprite slot, first frame, palette, x (unused), height above
    # the road, flags, layout | frame count << 5, sway amplitude, sway rate
    e.s(len(OBJECT_TYPES))
    for sprite_slot, first_frame, palette, height, flags, layout, frames in OBJECT_TYPES:
        e.b(sprite_slot, first_frame, palette).s(0, height, flags).b(layout | frames << 5).s(0).b(0)
    e.s(0)                         # readEvents: none
    # readTiles: the cues (object type, lateral offset), the tile codes (kind | cue index), and per
    # segment its range of tile codes (first | count << 11)
    cues, codes, ranges = track_tiles()
    e.s(len(cues))
    for obj, lat in cues:
        e.b(obj).s(lat)
    e.s(len(codes)).s(*codes)
    e.s(*ranges)
    # readSegmentKinds: one segment kind: flags, near and far road texture (pack 2 entries), three
    # unused (byte, short) pairs, strip half-width, shadow frame, floor colour, strip colour
    e.b(1).s(ROAD_FLAGS).b(ROAD_NEAR, ROAD_FAR).b(0).s(0).b(0).s(0).b(0).s(0).s(0).b(0)
    rgb(e, GRASS)
    rgb(e, GREY)
    # targets of race type 3: segment, lateral offset
    for seg, lat in TARGETS:
        e.b(seg).s(lat)
    return e


def pack_track():
    """Pack 22 + track: entry 0 for race types 0, 2 and 3, entry 1 for race type 1."""
    return [track_section(), track_section()]


# ---- road textures and race images -------------------------------------------------------------

def road_texture(road, kerb_a, kerb_b):
    """A pack 2 texture: a sprite whose palette 0 is 16 rows of 64 colours, each row a half
    cross-section of the road from the outer edge (0) to the centre (63); rows alternate kerbs."""
    pal = []
    for row in range(16):
        kerb = kerb_a if row // 2 % 2 == 0 else kerb_b
        pal += [kerb] * 6 + [road] * 58
    return sprite([], [], [pal])


def pack_road():
    """Pack 2: entry 0 is the entry count (loadRoadTextures reads it first); then the textures."""
    return [Entry().i(3), road_texture(0x787878, RED, WHITE), road_texture(0x6C6C6C, WHITE, RED)]


def pack_images():
    """Pack 1: PNG images of the parallax layers (imageIds) and sky objects (skyObjectImageIds)."""
    return [png(32, 12, 0x307030)]


def pack_minimap():
    """Pack 9: the minimap sprite: frame 0 is the track outline, drawn from its top-left corner."""
    pts = map_points()
    rows = [['0'] * MAP_SIZE for _ in range(MAP_SIZE)]
    for (x0, y0), (x1, y1) in zip(pts, pts[1:] + pts[:1]):
        for t in range(9):
            rows[y0 + (y1 - y0) * t // 8][x0 + (x1 - x0) * t // 8] = '1'
    return [sprite([(MAP_SIZE, MAP_SIZE, [''.join(r) for r in rows])], [[(0, 0, 0)]], [[WHITE]])]


# ---- race sprites -----------------------------------------------------------------------------

def frames_of(sizes, colors, palettes=1, anchor='centre', parts=1):
    """A placeholder sprite: frame k is one box of sizes[k] (w, h), anchored at its centre, its
    'top' centre or its 'left' top corner; module k takes colour colors[k % len]. With parts 2 each
    frame also has a dark strip along its bottom (karts: wheels); 'bottom' stands the box on its
    point (things on the road). Palette p is shaded p steps."""
    mods, frames = [], []
    for k, (w, h) in enumerate(sizes):
        dx = {'centre': -(w // 2), 'top': -(w // 2), 'bottom': -(w // 2), 'left': 0, 'right': -w}[anchor]
        dy = -(h // 2) if anchor == 'centre' else -h if anchor == 'bottom' else 0
        frame = [(len(mods), dx, dy)]
        mods.append((w, h))
        if parts == 2:
            frame.append((len(mods), dx - 1, dy + h - 3))
            mods.append((w + 2, 3))
        frames.append(frame)
    cols = [c for k in range(len(sizes)) for c in ([colors[k % len(colors)], BLACK] if parts == 2 else [colors[k % len(colors)]])]
    return sprite(mods, frames, [[shade(c, p) for c in cols] for p in range(palettes)])


def shade(c, step):
    f = max(0, 100 - 15 * step)
    return ((c >> 16 & 0xFF) * f // 100) << 16 | ((c >> 8 & 0xFF) * f // 100) << 8 | (c & 0xFF) * f // 100


PLAYER_COLORS = [RED, GREEN, BLUE, YELLOW, ORANGE, WHITE]
HUD = 0xC8D0D8

# Sprite slot -> placeholder. Slot s is entry s % 10 of pack 10 + s // 10 (pack 15: s - 50).
RACE_SPRITES = {
    # racer icons on the HUD and finish board, frame = the racer's icon (5 also: hit)
    9: frames_of([(14, 14)] * 12, PLAYER_COLORS + [GREY] * 6),
    # item projectiles and effects
    10: frames_of([(12, 12)] * 8, [ORANGE, YELLOW, RED, BLUE]),
    # lap banner, frame = lap - 1, sliding in from the right
    11: frames_of([(40, 12)] * 6, [YELLOW, ORANGE], anchor='right'),
    # markers: frame 3 is baked (slot 2), frame 55 marks the start on the minimap
    12: frames_of([(8, 8)] * 3 + [(20, 6)] + [(6, 6)] * 52, [GREY, GREY, GREY, BLACK] + [GREY] * 51 + [RED]),
    # shadow and weather pieces (frame = kind icon, five sub-frames)
    13: frames_of([(10, 4)] * 10, [0x303030], 3),
    14: frames_of([(4, 8)] * 10, [0x9090F0], 3),
    # HUD: 0 top strip, 1 corner, 2 rank highlight, 3 mode icon, 6 finish sign, 7 bottom strip;
    # one palette per race type
    15: sprite([(130, 19), (8, 7), (18, 18), (7, 7), (20, 20), (20, 20), (60, 20), (130, 22)],
               [[(0, -65, 0)], [(1, 0, 0)], [(2, -9, 0)], [(3, -3, -3)], [(4, -10, -10)], [(5, -10, -10)],
                [(6, -30, -10)], [(7, -65, 0)]],
               [[shade(c, p) for c in (HUD, GREY, YELLOW, WHITE, ORANGE, ORANGE, WHITE, HUD)] for p in range(4)]),
    # item boxes, frames 0..3 baked into slot 1
    16: frames_of([(16, 16)] * 4, [0x40C0F0, 0x40F0C0, 0xF0C040, 0xF040C0]),
    17: frames_of([(12, 12)] * 8, [WHITE, YELLOW]),
    22: frames_of([(16, 16)] * 4, [YELLOW, WHITE, ORANGE, RED]),
    # things on the road (OBJECT_TYPES), baked into image sets 18 + type, standing on the road
    # item box: four colours in turn
    23: frames_of([(14, 14)] * 4, [0x40C0F0, 0x40F0C0, 0xF0C040, 0xF040C0], anchor='bottom'),
    # obstacle: a brown crate
    24: frames_of([(20, 18)], [0x8B5A2B], anchor='bottom'),
    # boost pickup: a yellow / white blinking block, floating (centre)
    25: frames_of([(12, 12)] * 2, [YELLOW, WHITE]),
    # mover: an orange / red cart
    27: frames_of([(18, 12)] * 2, [ORANGE, RED], anchor='bottom'),
    # hazard: a dark oil puddle
    28: frames_of([(28, 5)], [0x302840], anchor='bottom'),
    # target of race type 3, frame 1 baked into slot 3
    26: frames_of([(20, 20)] * 2, [ORANGE, YELLOW]),
    # splash of the weather
    56: frames_of([(8, 4)] * 4, [0xC0C0F0]),
    # timer meter over a racer icon
    62: frames_of([(18, 18)], [0xF0F0F0]),
}

# Karts (mainSprite 30 + kart) and drivers (driverSprite 40 + character), as pack 19 names them:
# 24 view frames each (opponents bake frames 5, 19 and 20 of the kart and 5 of the driver), one
# palette per colour.
for k in range(6):
    RACE_SPRITES[30 + k] = frames_of([(26, 12)] * 24, [PLAYER_COLORS[k]], 6, parts=2)
    RACE_SPRITES[40 + k] = frames_of([(10, 12)] * 24, [PLAYER_COLORS[(k + 3) % 6]], 6)

SPARE = frames_of([(8, 8)] * 4, [GREY])     # slots that no race asks for


def pack_sprites():
    """Packs 10..15: pack 10 + k holds sprite slots 10k .. 10k + 9; pack 15 holds slots 50..63."""
    out = {}
    for pack in range(10, 16):
        slots = range(10 * (pack - 10), 64 if pack == 15 else 10 * (pack - 10) + 10)
        out[pack] = [RACE_SPRITES.get(s, SPARE) for s in slots]
    return out


def race_packs():
    packs = {1: pack_images(), 2: pack_road(), 9: pack_minimap()}
    packs.update(pack_sprites())
    for track in range(TRACKS):
        packs[22 + track] = pack_track()
    # packs.py runs as __main__, so its Entry class is not this module's: hand over plain bytes
    # (every entry here has one part).
    return {n: [bytes(e.parts[0]) if isinstance(e, Entry) else e for e in entries]
            for n, entries in packs.items()}
