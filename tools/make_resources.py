#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources, in their plainest working form
(formats: the readers in src/main/java). Art is flat placeholder blocks, sounds are zero bytes."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def le16(*v): return b''.join(struct.pack('<H', x & 0xffff) for x in v)
def be16(*v): return b''.join(struct.pack('>H', x & 0xffff) for x in v)

def block(w, h, c=1):
    return [c] * (w * h)

def sprite(w, h, frames, palette, depth=16, palettes=1, transparent=1):
    """frames: (fw, fh, ox, oy, pixels); pixels are palette indices, or None to share the
    previous frame's data. depth 2, 4, 16 expand at load; 24 keeps 4-bit indices per frame."""
    entries = len(palette) // palettes
    head = bytes([depth, (palettes << 4 if palettes > 1 else 0) | (entries & 15), transparent,
                  len(frames)]) + le16(w, h)
    head += bytes(f[0] for f in frames) + bytes(f[1] for f in frames)
    head += bytes(f[2] & 255 for f in frames) + bytes(f[3] & 255 for f in frames)
    per = {2: 8, 4: 4, 16: 2}.get(depth, 2)
    bits = {2: 1, 4: 2, 16: 4}.get(depth, 4)
    data, offsets, pos = [], [], 0
    for f in frames:
        if f[4] is not None:
            pos = len(data)
            data += f[4] + [0] * (-len(f[4]) % per)
        offsets.append(pos // per if depth > 20 else pos)
    pix = bytearray()
    for i in range(0, len(data), per):
        b = 0
        for k in range(per):
            b |= data[i + k] << (k * bits)
        pix.append(b)
    return head + le16(*offsets) + le16(*palette) + le16(len(pix)) + bytes(pix)

def flat(w, h, colour, count=1):
    return sprite(w, h, [(w, h, 0, 0, block(w, h))] + [(w, h, 0, 0, None)] * (count - 1),
                  [0, colour], depth=2)

def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

# ---- /r: sprites, sounds and screen parts (WarGameCanvas and SpriteWorld constructors)
def growing(size, n, colour):
    fr = []
    for i in range(n):
        s = size * (i + 1) // n
        fr.append((s, s, (size - s) // 2, (size - s) // 2, block(s, s)))
    return sprite(size, size, fr, [0, colour], depth=2)

def player():
    body = []
    for y in range(29):
        for x in range(20):
            body.append(2 if 2 <= y <= 4 and 11 <= x <= 16 else (1 if 3 <= x <= 16 else 0))
    fr = [(20, 29, 0, 0, body)] + [(20, 29, 0, 0, None)] * 6
    fr += [(20, 21, 0, 8, None)] * 3 + [(20, 29, 0, 0, None)] * 2
    return sprite(20, 29, fr, [0, 0xF4C4, 0xF222, 0, 0xF48F, 0xF222, 0, 0xFF84, 0xF222],
                  depth=24, palettes=3)

enemies = [  # w, h, frames, colour: types 1-8
    (16, 20, 6, 0xFC44), (16, 18, 4, 0xFC84), (12, 12, 3, 0xF8CF), (14, 14, 2, 0xFF4F),
    (12, 22, 2, 0xFCC4), (16, 20, 4, 0xF4CC), (18, 22, 4, 0xFA6A), (14, 14, 3, 0xFC6F)]

def enemy(w, h, n, colour):
    if n >= 3 and (w, h) == (12, 12):  # type 3: frames 1 and 2 are its side parts
        return sprite(w, h, [(w, h, 0, 0, block(w, h)), (6, 6, 0, 0, block(6, 6)),
                             (6, 6, 0, 0, None)], [0, colour], depth=2)
    return flat(w, h, colour, n)

def digits():
    glyphs = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
              '101101111001001', '111100111001111', '111100111101111', '111001001001001',
              '111101111101111', '111101111001111']
    return sprite(3, 5, [(3, 5, 0, 0, [int(c) for c in g]) for g in glyphs], [0, 0xFFFF], depth=2)

def icons():
    corner = [1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0]
    fr = [(6, 6, 0, 0, block(6, 6, 1)), (6, 6, 0, 0, block(6, 6, 2)), (6, 6, 0, 0, block(6, 6, 3)),
          (3, 4, 0, 0, block(3, 4, 4)), (3, 4, 0, 0, block(3, 4, 5)), (5, 5, 0, 0, block(5, 5, 6)),
          (4, 4, 0, 0, [c * 7 for c in corner]), (4, 4, 0, 0, [c * 5 for c in corner]),
          (4, 4, 0, 0, [c * 8 for c in corner])]
    return sprite(6, 6, fr, [0, 0xFFF4, 0xF4CF, 0xFF84, 0xF8CF, 0xFF44, 0xF4F4, 0xFFFF, 0xF888])

def background():
    return sprite(128, 16, [(128, 16, 0, 0, [2] * 128 + [1] * (128 * 15))], [0, 0xF224, 0xF88A])

def r_file():
    out = growing(16, 4, 0xFF80) + growing(8, 5, 0xFFFF) + player()
    out += b''.join(enemy(*e) for e in enemies)
    out += flat(4, 4, 0xFFF8) + flat(4, 4, 0xFF8F, 2) + flat(6, 3, 0xFFC4)  # shots 9-11
    out += flat(6, 6, 0xF4FF, 2) + flat(12, 12, 0xF4F8, 3)  # energy drop, energy restore
    out += sprite(12, 12, [(12, 12, 0, 0, block(12, 12))], [0, 0xFFD4, 0, 0xF4DF, 0, 0xF888],
                  depth=24, palettes=3)  # collectible: variant 1, variant 2, none
    out += flat(16, 12, 0xFA8F)  # station
    out += bytes(229 + 110 + 75 + 54)  # sounds
    out += background() + icons() + digits() + flat(28, 36, 0xF226, 2) + flat(8, 6, 0xF4F4)
    out += sprite(8, 8, [(8, 8, 0, 0, block(8, 8, 1)), (8, 8, 0, 0, block(8, 8, 2))],
                  [0, 0xFFD4, 0xF4DF])
    return out

# ---- /b: boss sprites of levels 4, 8 and 12 (SpriteWorld.loadBoss)
def b_file():
    out = flat(20, 32, 0xFF66)
    out += bytes(440 - len(out)) + flat(16, 32, 0xFC6C, 5)
    out += bytes(1443 - len(out)) + flat(24, 24, 0xF6CF, enemies[7][2])
    return out

# ---- sr.ini: texts (WarGameCanvas.loadTexts)
MENU = 'Alien Warfare/New game/Continue/High scores/Options/Help/About/Exit/'
TEXTS = {
    0: MENU, 1: 'Options/Sound/Vibrate/',
    2: 'Help/Arrows or 4 and 6 walk, 2 jumps, 8 crouches. Stand near an alien until the '
       'cross turns red, then fire with 5. 7 opens the upgrades, 9 shows the last message, '
       'the right soft key the menu.& Reach the door to end a level. /',
    3: 'About/Alien Warfare. A small action game for a 128 x 128 phone screen.& Clear the '
       'three worlds and beat the three bosses. /',
    4: 'on', 5: 'off', 6: 'Select', 7: 'Back', 8: 'GAME OVER', 10: 'Upgrades',
    11: 'Alerts', 12: 'Sight', 13: 'Damage', 14: 'Energy', 15: 'Message', 16: 'Map',
    17: 'Play', 18: 'Choose stage', 19: 'Go', 20: 'High scores', 21: 'Delete', 22: 'Save',
    23: 'Enter your name:', 52: 'Next',
    24: 'Aliens have landed on three worlds. Pick a place on the map and clear it./'
        'When three places are clear, the fourth one opens.',
    37: 'You found the first crystal. It opens the second stage.',
    38: 'You found the second crystal. It opens the third stage.',
    39: 'Your key starts the station. Touch it and press 9 to choose a stage.',
    40: 'Your shield saved you from the red zone.',
    41: 'Your spare life saved you from the glowing zone.',
    42: 'The last boss is gone. The three worlds are free again./Thank you for playing.',
}
for n in range(1, 13):
    TEXTS[24 + n] = 'Level %d. %s' % (n, 'A boss waits here. Lock on it and fire.'
                                      if n % 4 == 0 else 'Find the door at the far end.')
for n in range(9):
    TEXTS[43 + n] = 'Bonus %d. Every alien you destroy leaves energy behind.' % (n + 1)

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def sr_file():
    name = 'texts'
    out = struct.pack('>i', 1) + utf(name) + struct.pack('>i', 10 + len(name))
    out += struct.pack('>ii', len(TEXTS), max(TEXTS))
    for k in sorted(TEXTS):
        out += struct.pack('>i', k) + utf(TEXTS[k])
    return out

# ---- /n, /l, /m: records behind a table of u16 LE offsets, each counted from the byte after it
def table(records):
    out, pos = b'', 2 * len(records)
    for i, r in enumerate(records):
        out += le16(pos - 2 * (i + 1))
        pos += len(r)
    return out + b''.join(records)

# /n: menu records (TitleScreen.loadState)
def n_file():
    return table([b'0\\8\\0\\0\\', b'1\\3\\0\\1\\', b'4\\2\\1\\2\\', b'4\\2\\1\\3\\', b'1\\8\\0\\0\\'])

# ---- /e: tiles and 2x2 blocks (TileMapRenderer.loadLevel)
SOLID, PLATFORM, DOOR = 263, 274, 1
def e_file():
    tiles = 275
    attrs = [[0xC0F] * 4, [0x864, 0x642, 0x421, 0x000], [0x4C4, 0x282, 0xC0F, 0xC0F],
             [0xFF0, 0xCC0, 0x880, 0xC0F]]
    index = bytearray(tiles)
    pixels = bytearray(tiles * 16)
    index[SOLID], index[PLATFORM], index[DOOR] = 1, 2, 3
    pixels[SOLID * 16:SOLID * 16 + 16] = bytes([0x55, 0x55] + [0x00, 0x02] * 6 + [0xAA, 0xAA])
    pixels[PLATFORM * 16:PLATFORM * 16 + 16] = bytes([0] * 4 + [0x55] * 4 + [0xAA] * 8)
    pixels[DOOR * 16:DOOR * 16 + 16] = bytes([0x0F, 0x0F, 0x3F, 0x3F] * 4)
    blocks = [[0] * 4, [SOLID] * 4, [PLATFORM, PLATFORM, 0, 0], [DOOR] * 4]
    out = b'\0' + be16(len(blocks) * 4, 1) + b'\0' + be16(len(attrs)) + b'\0' + be16(tiles) + b'\0'
    out += b''.join(be16(*a) for a in attrs) + bytes(index) + bytes(pixels)
    return out + b''.join(be16(*b) for b in blocks)

# ---- /l and /m: level layouts and maps, levels 1-12
FEET = 136  # feet on the floor, the last block row of a 10-block-high map
def level(w, gaps=(), platforms=(), enemies=(), pickups=(), zones=((), ()), floor=9, h=10):
    """Block columns: gaps open the floor, platforms are (column, row); the door stands at
    column w-3. Enemies: (type, start x, end x, foot y, faces left). Pickups: (code, x)."""
    grid = [[0] * w for _ in range(h)]
    for y in range(h):
        grid[y][0] = grid[y][w - 1] = 1
        for x in range(w):
            if y >= floor and x not in gaps:
                grid[y][x] = 1
    for x, y in platforms:
        grid[y][x] = 2
    feet = 16 * floor - 8
    grid[floor - 1][w - 3] = grid[floor - 2][w - 3] = 3
    m = le16(w, h) + b''.join(be16(*row) for row in grid)
    lay = b''
    for boxes in zones:
        lay += bytes([len(boxes)]) + b''.join(le16(*b) for b in boxes)
    lay += le16(24, feet + 8) + le16(16 * (w - 3), feet)
    lay += bytes([len(enemies)])
    for t, x0, x1, foot, left in enemies:
        lay += le16(x0, x1, foot if foot else feet + 8) + bytes([(t - 1) | (128 if left else 0)])
    lay += bytes([len(pickups)]) + b''.join(bytes([c]) + le16(x, feet) for c, x in pickups)
    return lay, m

LEVELS = [
    level(36, gaps=(18, 19), platforms=[(9, 6), (10, 6), (11, 6), (25, 6), (26, 6)],
          enemies=[(1, 150, 260, 0, 0), (2, 380, 480, 0, 1)], pickups=[(0, 200)]),
    level(36, platforms=[(14, 6), (15, 6)], enemies=[(5, 300, 320, 0, 1), (7, 400, 490, 0, 0)],
          zones=([(160, 100, 200, 140)], ()), pickups=[(0, 360)]),
    level(36, gaps=(22, 23), enemies=[(3, 250, 300, 90, 0), (4, 420, 500, 110, 1)],
          zones=((), [(150, 100, 190, 140)])),
    level(20, floor=3),
    level(36, platforms=[(12, 6), (13, 6)], enemies=[(6, 260, 380, 0, 0), (1, 420, 500, 0, 1)],
          pickups=[(0, 150), (1, 500)]),
    level(36, enemies=[(8, 300, 340, 90, 0), (2, 400, 490, 0, 0)],
          zones=([(200, 100, 232, 140)], ())),
    level(36, gaps=(16, 17), enemies=[(7, 300, 420, 0, 0), (4, 420, 500, 110, 1)],
          pickups=[(0, 200), (3, 120)]),
    level(20),
    level(36, enemies=[(3, 260, 300, 90, 0), (5, 470, 490, 0, 1)], pickups=[(0, 360)]),
    level(36, platforms=[(20, 6), (21, 6)], enemies=[(6, 250, 380, 0, 0), (8, 460, 500, 90, 0)],
          pickups=[(2, 420)]),
    level(36, enemies=[(1, 220, 330, 0, 0), (2, 300, 400, 0, 1), (4, 420, 500, 110, 0)],
          pickups=[(0, 160), (3, 120)]),
    level(20),
]

# ---- /h: overlay for levels 1, 4, 6, 9 (TileMapRenderer.loadLevel)
def h_file():
    out = b'\0' + be16(1) + be16(8) + bytes([4]) + be16(1) + b'\0' + be16(2) + b'\0'
    out += be16(0x221, 0x332, 0xFFF, 0xFFF) + bytes([0, 0])
    out += bytes(16) + bytes([0xAA] * 16)  # pattern tile 0 dark, 1 clear
    out += bytes([1, 1, 1, 1, 0, 0, 0, 0])  # groups: 0 clear, 1 dark
    return out + bytes([0] * 8 + [1] * 6)

# ---- /s: level map picture (TileMapRenderer.drawLevelMap); /t: logo (WarGameCanvas)
def s_file():
    return sprite(128, 128, [(128, 128, 0, 0, [1] * (128 * 128))], [0, 0xF134], depth=2)

FILES = {'r': r_file(), 'b': b_file(), 'sr.ini': sr_file(), 'n': n_file(), 'e': e_file(),
         'l': table([l for l, m in LEVELS]), 'm': table([m for l, m in LEVELS]), 'h': h_file(),
         's': s_file(), 't': png(128, 128, (16, 16, 48))}
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
