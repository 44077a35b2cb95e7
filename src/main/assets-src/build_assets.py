#!/usr/bin/env python3
"""Builds the app's assets folder from the text kept in the repository.

Usage: python3 src/main/assets-src/build_assets.py OUT_DIR

OUT_DIR is emptied, then filled with:
- everything in src/main/assets, as it is (user_agreement.html, choice_template*.html);
- grammarbiz.sqlite = grammarbiz_schema.sql + grammarbiz_localization.sql (UI texts) + grammarbiz_data.sql
  (the content database);
- grammar_memorization.sqlite = grammar_memorization_schema.sql (the user database; the content tables
  are copied into it at run time);
- html.zip: the pages of assets-src/html/ as entries html/<name>, plus images/<file> and
  sounds/<file> for every media file the content names (extracted into the files folder on the
  first start; file entries only, no folder entries, nothing deeper than one folder);
- images/card/<card> and images/card/<card minus .png>_over.png for every card, and
  sounds/training/<voice> for every sound the content names (read from the assets by the pager
  screens).
The media files are generated here: a small solid-colour PNG per image and a short silent
MP3 (or WAV) per sound, so that nothing binary is kept in the repository.
The output is the same, byte for byte, on every run with the same Python and SQLite.
"""
import hashlib
import io
import os
import re
import shutil
import sqlite3
import struct
import sys
import wave
import zipfile
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
MAIN = os.path.dirname(HERE)

DATABASES = [
    ('grammarbiz.sqlite', ['grammarbiz_schema.sql', 'grammarbiz_localization.sql', 'grammarbiz_data.sql']),
    ('grammar_memorization.sqlite', ['grammar_memorization_schema.sql']),
]
# A value in a content table that looks like a bare media file name.
MEDIA_NAME = re.compile(r'^[^/\\\s]+\.(png|mp3|wav)$')
ZIP_TIME = (1980, 1, 1, 0, 0, 0)


def build_database(path, sql_names):
    """Runs each SQL file on a new database at path."""
    tmp = path + '.tmp'
    if os.path.exists(tmp):
        os.remove(tmp)
    con = sqlite3.connect(tmp)
    for name in sql_names:
        with open(os.path.join(HERE, name), encoding='utf-8') as f:
            con.executescript(f.read())
    con.commit()
    con.execute('VACUUM')
    con.close()
    os.replace(tmp, path)


def media_names(db_path):
    """Media file names found in the database: (card images, other images, sounds), each sorted."""
    con = sqlite3.connect(db_path)
    cards, images, sounds = set(), set(), set()
    tables = [r[0] for r in con.execute("SELECT name FROM sqlite_master WHERE type = 'table'")]
    for table in tables:
        for row in con.execute('SELECT * FROM "%s"' % table):
            for value in row:
                if not isinstance(value, str) or not MEDIA_NAME.match(value):
                    continue
                if value.endswith('.png'):
                    (cards if table == 'card' else images).add(value)
                else:
                    sounds.add(value)
                    # The answer dialog also plays the sibling voice: "...a.mp3" <-> "...i.mp3".
                    if value.endswith('a.mp3'):
                        sounds.add(value.replace('a.mp3', 'i.mp3'))
                    elif value.endswith('i.mp3'):
                        sounds.add(value.replace('i.mp3', 'a.mp3'))
    con.close()
    return sorted(cards), sorted(images - cards), sorted(sounds)


# Card colours, one per part of speech (in the order of the sorted card file names).
CARD_COLOURS = [(102, 170, 255), (255, 153, 102), (120, 200, 120), (200, 140, 220), (240, 200, 90), (150, 150, 150)]


def colour_of(name):
    """A light colour taken from the file name."""
    d = hashlib.md5(name.encode('utf-8')).digest()
    return (160 + d[0] % 80, 160 + d[1] % 80, 160 + d[2] % 80)


def png(width, height, fill, edge):
    """A solid PNG of colour fill with a 3-pixel frame of colour edge."""
    fill, edge = bytes(fill), bytes(edge)
    edge_row = b'\x00' + edge * width
    mid_row = b'\x00' + edge * 3 + fill * (width - 6) + edge * 3
    raw = b''.join(edge_row if y < 3 or y >= height - 3 else mid_row for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def darker(c):
    return tuple(v // 2 for v in c)


def silent_mp3(seconds=0.3):
    """Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono): header + zero side info and data."""
    frame = b'\xff\xfb\x90\xc4' + bytes(417 - 4)
    return frame * max(1, int(seconds * 44100 / 1152 + 0.5))


def silent_wav(seconds=0.3):
    buf = io.BytesIO()
    w = wave.open(buf, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(b'\x80' * int(8000 * seconds))
    w.close()
    return buf.getvalue()


def sound(name):
    return silent_mp3() if name.endswith('.mp3') else silent_wav()


def over_name(card):
    """The highlight image the jubako screens load next to a card: <name minus .png>_over.png."""
    return card.replace('.png', '') + '_over.png'


def write_file(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def build_html_zip(path, entries):
    """entries: {entry name: bytes}. File entries only, in name order, with fixed times."""
    with zipfile.ZipFile(path, 'w') as z:
        for name in sorted(entries):
            info = zipfile.ZipInfo(name, ZIP_TIME)
            info.compress_type = zipfile.ZIP_DEFLATED
            info.create_system = 3
            info.external_attr = 0o644 << 16
            z.writestr(info, entries[name])


def main(out):
    if os.path.isdir(out):
        shutil.rmtree(out)
    plain = os.path.join(MAIN, 'assets')
    if os.path.isdir(plain):
        shutil.copytree(plain, out)
    else:
        os.makedirs(out)

    for db_name, sql_names in DATABASES:
        build_database(os.path.join(out, db_name), sql_names)
    cards, images, sounds = media_names(os.path.join(out, 'grammarbiz.sqlite'))

    entries = {}
    html_dir = os.path.join(HERE, 'html')
    for name in sorted(os.listdir(html_dir)):
        src = os.path.join(html_dir, name)
        if not os.path.isfile(src):
            raise SystemExit('html/%s: html.zip can hold no folders below html/' % name)
        with open(src, 'rb') as f:
            entries['html/' + name] = f.read()
    for i, card in enumerate(cards):
        colour = CARD_COLOURS[i % len(CARD_COLOURS)]
        normal = png(120, 150, colour, darker(colour))
        over = png(120, 150, tuple((v + 255) // 2 for v in colour), (255, 200, 0))
        for name, data in ((card, normal), (over_name(card), over)):
            entries['images/' + name] = data
            write_file(os.path.join(out, 'images', 'card', name), data)
    for image in images:
        entries['images/' + image] = png(320, 180, colour_of(image), darker(colour_of(image)))
    for name in sounds:
        entries['sounds/' + name] = sound(name)
        write_file(os.path.join(out, 'sounds', 'training', name), entries['sounds/' + name])
    build_html_zip(os.path.join(out, 'html.zip'), entries)

    print('build_assets: %s: 2 databases, html.zip (%d entries: %d cards, %d images, %d sounds)'
          % (out, len(entries), len(cards), len(images), len(sounds)))


if __name__ == '__main__':
    main(sys.argv[1])
