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
    """loadIcons' container: one skipped byte, then each image as a 4-byte little-endian length
    and a PNG."""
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
    write('cs.b', array([[28] * 700, [40] * 700]))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    menus()
    world()
