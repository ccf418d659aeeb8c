#!/usr/bin/env python3
"""Writes the game's placeholder resources next to this script: blank art, silent music, the
maps and the course data. Run it from anywhere: python3 generate.py"""
import os, struct, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))

NAMES = ("bignumber bra1 bra2 bra3 bra4 bra5 bra6 bra7 bra8 camera camera2 camera3 camera4 capitulum "
         "changenumber circular_orbit clock course cp drawers1 drawers2 drawers3 drawers4 drawers5 "
         "drawers6 drawers7 drip girl1 gril10 gril11 gril12 gril2 gril3 gril4 gril5 gril6 gril7 gril8 "
         "gril9 gutter head1 head2 head3 load load1 load2 load3 menu menupointer menustring monternet "
         "number number2 number3 numeric nv1 nv2 nv3 path pointer1 role role1 slipcloth1 slipcloth2 "
         "slipcloth3 slipcloth4 slipcloth5 slipcloth6 slipcloth7 sp squirt_gun standcloth1 standcloth2 "
         "standcloth3 standcloth4 standcloth5 start start2 string string1 water water2 water4 water_wave "
         "watereffect wetbar8 wetbra1 wetbra2 wetbra3 wetbra4 wetbra5 wetbra6 wetbra7 wetdrawers1 "
         "wetdrawers2 wetdrawers3 wetdrawers4 wetdrawers5 wetdrawers6 wetdrawers7 winwater zhuangshi1 "
         "zhuangshi10 zhuangshi2 zhuangshi3 zhuangshi4 zhuangshi5 zhuangshi6 zhuangshi7 zhuangshi8 "
         "zhuangshi9 water3 hear2 hear3 standhear2 standhear3 pointer pointer2 littlegame11 littlegamerole "
         "littlegame1effect pointer3 logo kuang choice choice1 yesorno saloon1 saloon2 saloon3 saloon4 "
         "coco littlegame littlegame1 ship tree shop").split()

# The least size of each image that has regions cut from it; the others are 1x1.
SIZES = {
    "bignumber": (47, 34), "capitulum": (40, 13), "changenumber": (130, 44), "circular_orbit": (70, 140),
    "drip": (10, 39), "gutter": (27, 129), "load2": (176, 45), "menustring": (49, 156),
    "number2": (88, 11), "number3": (112, 34), "numeric": (88, 14), "nv1": (85, 125), "nv2": (85, 125),
    "nv3": (85, 125), "path": (213, 127), "pointer1": (127, 62), "role": (181, 121), "role1": (181, 121),
    "slipcloth1": (47, 34), "slipcloth2": (50, 34), "slipcloth3": (50, 34), "slipcloth4": (47, 34),
    "slipcloth5": (50, 34), "slipcloth6": (44, 44), "slipcloth7": (50, 34), "squirt_gun": (64, 60),
    "standcloth1": (36, 16), "standcloth2": (36, 16), "standcloth3": (36, 16), "standcloth4": (36, 16),
    "standcloth5": (36, 16), "start2": (15, 136), "string": (196, 92), "water": (57, 78),
    "water2": (96, 112), "water4": (50, 17), "water_wave": (37, 2), "watereffect": (90, 90),
    "winwater": (120, 72), "zhuangshi1": (95, 58), "zhuangshi10": (29, 11), "zhuangshi2": (71, 23),
    "zhuangshi3": (61, 62), "zhuangshi4": (65, 68), "zhuangshi5": (49, 33), "zhuangshi6": (52, 25),
    "zhuangshi7": (160, 55), "zhuangshi8": (24, 72), "zhuangshi9": (72, 27), "hear2": (47, 34),
    "hear3": (47, 34), "standhear2": (41, 34), "standhear3": (41, 34), "littlegame11": (97, 81),
    "littlegamerole": (82, 78), "littlegame1effect": (84, 23), "coco": (10, 13), "littlegame": (176, 220),
    "ship": (57, 32), "tree": (78, 95),
}


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(width, height):
    """A fully transparent indexed-colour PNG; PLTE follows IHDR, as SpriteManager expects."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + b"\0" * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"\0\0\0") + chunk(b"tRNS", b"\0") + chunk(b"IDAT", zlib.compress(rows))
            + chunk(b"IEND", b""))


def shorts(*values):
    return struct.pack(">%dh" % len(values), *values)


def table(rows):
    """A row count, then each row as its length and its shorts."""
    return shorts(len(rows)) + b"".join(shorts(len(r), *r) for r in rows)


# Player start (setupStage), the race timer (ticks), and the load-time shifts the readers add:
# decorations x (stages 1 and 5), notes x and y (loadEnemies).
START = [(720, 0), (71, 0), (516, 0), (1210, 790), (589, 0), (71, 413), (538, 0), (779, 0), (587, 0)]
TIMER = [1800, 3000, 3000, 3500, 3500, 3500, 3500, 3500, 3500]
DECOR_DX = [0, 59, 0, 0, 0, 59, 0, 0, 0]
NOTE_DX = [0, -10, 0, 0, 0, 59, 0, 0, 0]
NOTE_DY = [0, 22, 22, 22, 22, 22, 22, 22, 22]
YOFFSET = 500
LEFT, RIGHT = 60, 1300


def course(stage):
    """The decorations and the notes of one course.

    The first decoration is the block the player drops onto. Blocks of type 0 put three track
    points 48 px lower each; the notes sit on ten of them, the last note carrying the flag that
    puts the bonus targets on a loop. Then the track zigzags across the map with type 9 rows
    (three points 17 px apart, leftward for column 5 = 0, rightward otherwise), which passes the
    course's two camera spots, and type 14 ends it. The track is about six times as long as the
    timer has ticks: at the speed hits give (10 px a tick) the race ends in time, at the speed of
    misses (5) the time runs out. Course 0 also has a kind 5 centre note paired with the squirt
    gun (type 6) that its hit sets off, and a loop (type 13) near the end: the player stops at the
    middle point of the block before it, drops, circles it and rejoins the track 198 px below that
    block.
    """
    x0, y0 = START[stage]
    decorations, notes = [], []

    def add(x, y, kind, variant=0):
        # Stage 7 rows past index 100 are moved up 17 on loading.
        decorations.append((x - DECOR_DX[stage], y + (17 if stage == 7 and len(decorations) > 100 else 0), kind, 5, 0, variant))

    bx, by = x0 - 12, y0 - 376
    for i in range(14):
        add(bx, by, 0)
        if i >= 2 and len(notes) < (11 if stage == 0 else 10):
            nx, ny = bx + 4 - NOTE_DX[stage], by + 24 - NOTE_DY[stage]
            kind = len(notes) % 5
            if stage == 0 and len(notes) == 5:
                notes.append((nx, ny, 5, 0))
                kind = 6
            notes.append((nx, ny, kind, 0))
        by += 48
    notes[-1] = notes[-1][:3] + (1,)
    x, y = bx + 24, by + 484
    length, leftward = 14 * 48, x0 > 680
    passes = -(-(6 * TIMER[stage] - length) // (RIGHT - LEFT + 120))
    drop = min(120, (2800 - y) // passes)
    for _ in range(passes):
        y += drop
        length += drop + abs((LEFT if leftward else RIGHT) - x)
        while (x - 17 >= LEFT) if leftward else (x + 17 <= RIGHT):
            if leftward:
                add(x - 58, y - 525, 9, 0)
                x -= 51
            else:
                add(x + 10, y - 525, 9, 1)
                x += 51
        leftward = not leftward
    bx, by = x - 24, y - 484
    if stage == 0:
        for i in range(9):
            bx += max(-30, min(30, 676 - bx))
            add(bx, by, 0)
            by += 48
        add(bx - 46, by + 24, 13)
        by += 150
        for i in range(2):
            add(bx, by, 0)
            by += 48
    # The finish: type 14 points are 350 below its y rather than yOffset.
    add(bx - 38, by + 160, 14)
    return decorations, notes


def main():
    for name in NAMES:
        write("images/%s.png" % name, png(*SIZES.get(name, (1, 1))))
    write("images/map/sea.png", png(24, 24))
    # 64 x 128 tiles of 24 px, all tile 0, one label.
    for i in range(3):
        write("map%d.dat" % i, bytes([64, 128, 24, 24]) + bytes(64 * 128) + shorts(1) + bytes([3]) + b"sea" + shorts(0))
    notes = []
    for stage in range(9):
        decorations, stage_notes = course(stage)
        write("decorategamerank%d.dat" % stage, table(decorations))
        notes.append(stage_notes)
    write("initenemy.dat", shorts(9) + b"".join(table(group) for group in notes))
    write("zhuangshi.dat", shorts(9) + shorts(0) * 9)
    silent = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    for track in range(5):
        write("music/%d.mid" % track, silent)


if __name__ == "__main__":
    main()
