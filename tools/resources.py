#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the formats their readers in
GameScreen read. Art is blank placeholder art (flat colours) and every text is placeholder glyph
numbers. Run from the project root: python3 tools/resources.py"""
import os, random, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
rnd = random.Random(7)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def array(rows, bpv=1):
    """readArray's format: dimensions - 1, bytes per value, count; each row its length (big
    endian) then its values low byte first."""
    def depth(a):
        return 1 + depth(a[0]) if isinstance(a, list) and a and isinstance(a[0], list) else 0

    def body(a, d):
        if d == 0:
            return b''.join((v & (1 << 8 * bpv) - 1).to_bytes(bpv, 'little') for v in a)
        return b''.join(struct.pack('>h', len(r)) + body(r, d - 1) for r in a)
    d = depth(rows)
    return struct.pack('>bbh', d, bpv, len(rows)) + body(rows, d)


def png(width, height, pixel):
    """pixel(x, y) gives an (r, g, b, a) tuple."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width))
                   for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack(
            '>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def image_pack(images):
    """loadFontImages' container: one skipped byte, then each image as a 4-byte little-endian
    length and a PNG."""
    return b'\0' + b''.join(struct.pack('<I', len(p)) + p for p in images)


def rle(pixels, value_bits=4):
    """decodeRle's format: code and length counts, then the codes (run << value_bits | value, or
    a zero run whose length comes from the length stream) and the lengths."""
    codes, lengths = bytearray(), bytearray()
    i = 0
    while i < len(pixels):
        j = i
        while j < len(pixels) and pixels[j] == pixels[i]:
            j += 1
        run = j - i
        if run < 1 << 8 - value_bits:
            codes.append(run << value_bits | pixels[i])
        else:
            codes.append(pixels[i])
            while run >= 255:
                lengths.append(255)
                run -= 255
            lengths.append(run)
        i = j
    return struct.pack('>HH', len(codes), len(lengths)) + bytes(codes) + bytes(lengths)


def palette(colours):
    """readPalette's format: a count, then two 12-bit colours packed in three bytes."""
    out = bytearray([len(colours)])
    for i in range(0, len(colours), 2):
        a = colours[i]
        b = colours[i + 1] if i + 1 < len(colours) else 0
        out += bytes([a >> 4, (a & 15) << 4 | b >> 8])
        if i + 1 < len(colours):
            out.append(b & 0xff)
    return bytes(out)


def text(count, glyphs, lo=4, hi=16):
    """Rows of placeholder glyph numbers; entry 0 is left for the width that encodeRow writes."""
    return [[0] + [rnd.randrange(glyphs) for _ in range(rnd.randint(lo, hi))] for _ in range(count)]


def diamond_owner(x, y):
    """Which diamond owns pixel (x, y) of a 28x14 cell: 0 the cell's own, centred in it, else the
    neighbour at the corner: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right."""
    dx, dy = x + 0.5 - 14, y + 0.5 - 7
    if abs(dx) / 14 + abs(dy) / 7 <= 1:
        return 0
    return (1 if dx < 0 else 2) if dy < 0 else (3 if dx < 0 else 4)


def menus():
    # Intro: the two halves of a splash screen, split along the anti-diagonal.
    half = lambda top: lambda x, y: ((200, 120, 40, 255) if top else (40, 120, 200, 255)) \
        if (x / 176 + y / 220 < 1) == top else (0, 0, 0, 0)
    write('i.s', image_pack([png(176, 220, half(True)), png(176, 220, half(False))]))
    # Fonts: glyph widths, glyph offsets into the font image and the two font images.
    write('fs.b', array([[3 + g % 4 for g in range(109)], [6 + g % 4 for g in range(23)]]))
    write('fo.b', array([[[0] * 109, [0] * 109], [[0] * 23, [0] * 23]]))
    write('f.s', image_pack([png(6, 8, lambda x, y: (230, 230, 230, 255 if 0 < y < 7 else 0)),
                             png(9, 14, lambda x, y: (255, 210, 60, 255 if 1 < y < 12 else 0))]))
    # Title and menu screens, the loading digit strip and the menu marker.
    colours = [0x000, 0x124, 0x333, 0xfff, 0xf80, 0xf0f]
    images = [(176, 220, lambda x, y: 1), (176, 220, lambda x, y: 2),
              (14, 18, lambda x, y: 2 if x < 7 else 4), (8, 8, lambda x, y: 4 if x <= y else 5)]
    data = palette(colours) + bytes([4])
    for w, h, f in images:
        data += struct.pack('>hh', w, h) + rle([f(x, y) for y in range(h) for x in range(w)])
    write('m.s', data)
    # Help lines (more than 18, so that they scroll) and credit lines.
    write('t.b', array([text(24, 109), text(6, 109)]))
    write('cr.b', array([[diamond_owner(x, y) for y in range(14) for x in range(28)]]))
    # Silent sounds of the exact lengths loadSounds reads: AMR comfort-noise frames of zeros.
    for name, size in (('0.amr', 4423), ('1.amr', 8292)):
        body = b'#!AMR\n' + b'\x44\0\0\0\0\0' * ((size - 6) // 6)
        write(name, body + b'\x7c' * (size - len(body)))


def world():
    # Frame sizes: objects, doors and layers 26x20 up to 81, then the characters 18x32.
    write('cs.b', array([[26 if i < 82 else 18 for i in range(700)],
                         [20 if i < 82 else 32 for i in range(700)]]))
    # Sprite images: 0 the tile sheet (16 diamond frames side by side), 48-50 the view cones,
    # 51 the status bar, 52-55 the weapon icons, the rest flat blocks of their frame sizes.
    diamond = lambda x, y, w, h: abs(x + 0.5 - w / 2) / (w / 2) + abs(y + 0.5 - h / 2) / (h / 2) <= 1
    tiles = [(90, 90, 100), (40, 40, 50), (110, 100, 80)] + [(60 + 12 * i, 90, 60) for i in range(10)] \
        + [(200, 200, 60), (120, 40, 40), (40, 220, 40)]
    # Tiles stand 28 px apart in a 26 px clip: a diamond a little fuller than its frame leaves no gaps.
    images = [png(26 * 16, 14, lambda x, y: tiles[x // 26] + (255 if abs(x % 26 + 0.5 - 13) / 13 + abs(y + 0.5 - 7) / 7 <= 1.25 else 0,))]
    for i in range(1, 56):
        if 48 <= i <= 50:
            colour = ((255, 60, 60), (255, 200, 60), (60, 200, 255))[i - 48]
            images.append(png(28, 14, lambda x, y: colour + (110 if diamond(x, y, 28, 14) else 0,)))
        elif i == 21:
            images.append(png(26, 20, lambda x, y: (0, 0, 0, 0)))
        elif i == 51:
            images.append(png(176, 19, lambda x, y: (30, 30, 40, 255)))
        elif i >= 52:
            images.append(png(12, 10, lambda x, y: (60 * (i - 51), 200, 120, 255)))
        else:
            w, h = {29: (8, 12), 30: (6, 14), 42: (6, 14)}.get(i, (18, 32) if i >= 31 else (26, 20))
            colour = (220, 60, 60) if i >= 46 else (60, 160, 230) if i >= 31 else (140 + 3 * i, 120, 90)
            images.append(png(w, h, lambda x, y: colour + (255,)))
    write('w.s', image_pack(images))
    write('g.b', array([[[26 * f if i == 0 else 0 for f in range(128)], [0] * 128] for i in range(56)], 2))
    write('a.b', array([[0] * 128 for _ in range(16)]))
    write('r.b', array([[[[0] * 64 for _ in range(3)] for _ in range(2)] for _ in range(10)]))




# Levels: 32 tiles wide, 100 rows. Rooms are laid out on the diamond axes: u grows down-right
# (cellCol), v down-left (layerRowMirror), which are the coordinates the goals test.
W, H = 32, 100
DIRS = {(0, 1): 1, (-1, 0): 3, (0, -1): 5, (1, 0): 7}


def valid(u, v):
    r = u + v - (W - 1)
    return 0 <= r < H and 0 <= (u - v + W - 1 - (r & 1)) // 2 < W


def cell(u, v):
    assert valid(u, v), (u, v)
    r = u + v - (W - 1)
    return r * W + (u - v + W - 1 - (r & 1)) // 2


def line(a, b):
    """The cells from a to b along one axis, a included, b left out."""
    du, dv = (b[0] > a[0]) - (b[0] < a[0]), (b[1] > a[1]) - (b[1] < a[1])
    out, p = [], a
    while p != b:
        out.append(p)
        p = (p[0] + du, p[1] + dv)
    return out


def walls(floor, door_cells):
    """The cells round the rooms, as straight runs: (u, v, length, along_v)."""
    ring = {(u + du, v + dv) for u, v in floor for du in (-1, 0, 1) for dv in (-1, 0, 1)}
    left = {p for p in ring - floor - set(door_cells) if valid(*p)}
    runs = []
    for along_v in (True, False):
        for p in sorted(left, key=lambda q: (q[0], q[1]) if along_v else (q[1], q[0])):
            if p not in left:
                continue
            step = (0, 1) if along_v else (1, 0)
            n = 0
            while (p[0] + n * step[0], p[1] + n * step[1]) in left:
                n += 1
            if n >= 3 or not along_v:
                runs.append((p[0], p[1], n, along_v))
                left -= {(p[0] + i * step[0], p[1] + i * step[1]) for i in range(n)}
    return runs


def level(rooms, start, enemies, doors, objects, layers, switch=None, light=None, unlocked=()):
    room = {(u, v) for u0, u1, v0, v1 in rooms for u in range(u0, u1 + 1) for v in range(v0, v1 + 1)
            if valid(u, v)}
    # The first cell of an even row (u - v = -31) lies left of the view's bounds (viewBounds[0]),
    # where no step can reach: a room's cells there stay blocking tiles, drawn as wall.
    floor = {p for p in room if p[0] - p[1] > -31}
    door_cells = {}
    # An open door slides two cells along its line into the wall: those cells are blocking tiles
    # (flag 8), not wall objects, whose cell marks the door would wipe as it passes.
    slides = set()
    for i, (u, v, kind, _) in enumerate(doors):
        for p in ([(u, v), (u, v - 1)] if kind else [(u, v), (u + 1, v)]):
            door_cells[p] = i
        slides |= {(u, v - 2), (u, v - 3)} if kind else {(u - 1, v), (u - 2, v)}
    tiles = [9 << 8 | 1] * (W * H)
    for p in floor | set(door_cells):
        tiles[cell(*p)] = 1 << 8 | (2 if p in door_cells else 0)
    if switch:
        tiles[cell(*switch)] = 1 << 8 | 13
    if light:
        tiles[cell(*light)] = 1 << 8 | 14
    rows_objects = []
    for u, v, kind in objects:
        rows_objects += [kind, cell(u, v), 1, 1]
    # The walls round the rooms are objects of kind 67 (blank art), which block walking and
    # sight; an object's cells run v - 1 per row and u + 1 per column from its cell.
    for u, v, n, along_v in walls(floor, set(door_cells) | slides | (room - floor)):
        rows_objects += [67, cell(u, v + n - 1), n, 1] if along_v else [67, cell(u, v), 1, n]
        for i in range(n):
            tiles[cell(u, v + i) if along_v else cell(u + i, v)] = 1 << 8 | 1
    rows_doors = []
    for u, v, kind, events in doors:
        rows_doors += [len(rows_objects) // 4, cell(u, v), events]
        rows_objects += [kind, cell(u, v), 0, 0]
    rows_entities = []
    paths = b''
    for e, corners in enumerate([[start]] + enemies):
        pts = [q for a, b in zip(corners, corners[1:] + corners[:1]) for q in line(a, b)] or corners
        facing = DIRS[(pts[1][0] - pts[0][0], pts[1][1] - pts[0][1])] if len(pts) > 1 else 3
        rows_entities += [cell(*pts[0]), facing]
        if e:
            cells = [cell(*q) for q in pts]
            steps = [b - a for a, b in zip(cells, cells[1:])]
            paths += struct.pack('>hbbbh', 0, e, 0, len(cells), cells[0]) + bytes(s & 255 for s in steps)
    rows_layers = []
    for u, v, f0, f1 in layers:
        rows_layers += [cell(u, v), f0, f1]
    header = [W, H, 0, cell(*light) if light else -1]
    pr = array([header, tiles, rows_objects, rows_entities, rows_doors, rows_layers], 2)
    pt = bytes([len(enemies)]) + paths
    opened = [cell(u, v) for i, (u, v, _, _) in enumerate(doors) if i in unlocked]
    pd = b'\0\0' + struct.pack('>h', len(opened)) + b''.join(struct.pack('<H', t) for t in opened)
    return pr, pt, pd


# A guard's sight stops at the middle column of the map (collectNeighbors), which runs along
# u - v = 1; each level lies on one side of it: -30 <= u - v <= 0 or 2 <= u - v <= 32.
LEVELS = [
    # 0: reach u <= 13 unseen; the doors are locked until the key (30) is picked up. Left of the
    # start lie a first-aid kit, a weapon and the key, then the door; a crate stands at
    # the right end.
    dict(rooms=[(32, 40, 40, 48), (18, 30, 30, 42), (8, 16, 24, 34)], start=(38, 42),
         enemies=[[(20, 32), (28, 32), (28, 40), (20, 40)]],
         doors=[(31, 42, 4, 0), (17, 32, 4, 0)],
         objects=[(40, 40, 5), (37, 42, 31), (36, 42, 29), (34, 42, 30)],
         layers=[(32, 44, 0, -1), (18, 34, 30, -1)]),
    # 1: step on the switch (frame 13), which lights the lamp and opens the doors, then reach
    # u <= 19 and v >= 47.
    dict(rooms=[(26, 36, 44, 56), (17, 24, 44, 54), (26, 34, 34, 42)], start=(34, 50),
         enemies=[[(28, 36), (33, 36), (33, 40), (28, 40)]],
         doors=[(25, 50, 4, 0), (30, 43, 0, 0)], objects=[(33, 46, 6), (35, 55, 31)],
         layers=[(26, 52, 1, -1), (29, 44, 31, -1)], switch=(28, 54), light=(22, 47), unlocked=(1,)),
    # 2: kill both guards unseen, which opens the exit door (1), then reach u >= 47; door 0 to the
    # store stays locked.
    dict(rooms=[(32, 40, 20, 30), (42, 52, 22, 30), (34, 38, 14, 18)], start=(33, 29),
         enemies=[[(33, 21), (39, 21)], [(39, 22), (39, 26)]],
         doors=[(36, 19, 0, 0), (41, 26, 4, 0)], objects=[(35, 24, 7), (34, 28, 29), (36, 16, 31)],
         layers=[(40, 27, 2, -1), (37, 20, 32, -1)]),
    # 3: reach u >= 42 and v >= 50 unseen and without firing a loud weapon.
    dict(rooms=[(30, 40, 42, 52), (42, 50, 50, 58)], start=(32, 44),
         enemies=[[(43, 51), (49, 51), (49, 57), (43, 57)]],
         doors=[(41, 52, 4, 0)], objects=[(36, 48, 8), (34, 46, 32)],
         layers=[(40, 50, 3, -1), (38, 44, 33, -1)]),
    # 4: reach u <= 16 and v >= 34; the guards only fight, and one walks up to the player at once.
    dict(rooms=[(30, 40, 40, 48), (18, 28, 36, 44), (10, 16, 34, 40)], start=(38, 44),
         enemies=[[(20, 38), (26, 38), (26, 42), (20, 42)], [(33, 44), (36, 44)]],
         doors=[(29, 42, 4, 24), (17, 38, 4, 0)], objects=[(32, 47, 9), (31, 41, 31), (39, 41, 30)],
         layers=[(30, 43, 4, -1), (18, 39, 34, -1)]),
    # 5: before the time runs out, kill both guards unseen and stand on cell 745.
    dict(rooms=[(14, 30, 30, 41), (18, 30, 43, 48)], start=(29, 47),
         enemies=[[(16, 31), (24, 31)], [(27, 33), (27, 38)]],
         doors=[(20, 42, 0, 0)], objects=[(18, 37, 10), (16, 39, 32), (25, 46, 31)],
         layers=[(19, 43, 5, -1), (23, 41, 35, -1)]),
]


def levels():
    assert cell(21, 33) == 745
    for n, spec in enumerate(LEVELS):
        pr, pt, pd = level(**spec)
        write('l%d.pr' % n, pr)
        write('l%d.pt' % n, pt)
        write('l%d.pd' % n, pd)
    write('task.b', array([text(rnd.randint(16, 24), 109) for _ in range(6)]))
    # Result texts: won, lost and game completed lines, then the score row, whose five digits
    # writeCounterDigits writes from entry 7, and the time row, h:mm:ss from entry 12.
    rows = text(7, 56)
    rows.append([0] + [rnd.randrange(56) for _ in range(6)] + [56] * 5)
    rows.append([0] + [rnd.randrange(56) for _ in range(11)] + [56, 67, 56, 56, 67, 56, 56])
    write('rf.b', array(rows))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    menus()
    world()
    levels()
