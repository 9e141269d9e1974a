#!/usr/bin/env python3
"""Builds the resource packs "/0".."/4" that GameCanvas.readResourceTable loads.

Usage (run by the Maven build from the project root):

    python3 tools/pack.py src/main/res target/classes

It reads the manifest src/main/res/resources.txt and the plain data files it names, and
writes target/classes/0 .. target/classes/4. Standard library only.

Pack layout (see readResourceTable, readVarInt and varIntSize in GameCanvas):
  * 166 records, file 0 holds indices 0..12, file 1 13..69, file 2 70..97, file 3 98..112
    and file 4 113..165, each file in index order.
  * A record is a varint byte length (big-endian base-128, high bit = more bytes follow),
    then that many bytes: a type byte and the body.
      type 3  string array: varint count, then per string a varint length and the bytes
      type 5  compact PNG (see encode_png)
      other   raw bytes (we always write type 0)
  * Every index gets a record; an unused one is an empty raw record (length 1, type 0).

Manifest format (resources.txt), one line per index or index range "A-B"; a line starting
with '#' and the rest of a line after " # " are comments (a colour like #c86 is not):
    <index> empty                      empty raw record
    <index> bytes <file>               raw bytes from a token file (see parse_tokens);
                                       a missing file gives an empty record (colleague-owned)
    <index> image <w> <h> <colour>     blank placeholder PNG, colour "#rgb" (12-bit) or "clear"
    <index> sprite <w> <h> <colour>    like image, but the size comes from sprites.txt when it
                                       lists the index; <w> <h> are the default
    <index> strings <file>             string array: lines "<n> <text>" (see parse_strings)
    <index> story <file> <chapter>     string array of one chapter's script (see parse_story)
    <index> storytable <file> <chapter> the loadScript table of one chapter's script
    <index> midi                       a silent format-0 MIDI file
    <index> words <file>               a generateWords puzzle; the file has "<index> word: sub..."
"""

import os
import struct
import sys
import zlib

# Record counts of the files "/0".."/4" (GameCanvas.initResources fileCounts[0..4]).
FILE_SIZES = [13, 57, 28, 15, 53]
TOTAL = sum(FILE_SIZES)  # 166

TYPE_RAW = 0
TYPE_STRINGS = 3
TYPE_PNG = 5


class PackError(Exception):
    """A problem in the data; reported with the file and line when known."""


# --------------------------------------------------------------------------------------------
# Small encoders
# --------------------------------------------------------------------------------------------

def varint(n):
    """Big-endian base-128 as GameCanvas.readVarInt reads it: 128 -> 0x81 0x00."""
    if n < 0:
        raise PackError("varint of a negative number: %d" % n)
    groups = [n & 0x7F]
    n >>= 7
    while n:
        groups.append(n & 0x7F)
        n >>= 7
    groups.reverse()
    # Every byte but the last carries the continuation bit.
    return bytes([g | 0x80 for g in groups[:-1]] + [groups[-1]])


def varint_size(n):
    """Bytes a varint of n takes; the same as GameCanvas.varIntSize."""
    return len(varint(n))


def crc(chunk_type, data):
    """PNG chunk CRC over the type and the data."""
    return zlib.crc32(chunk_type + data) & 0xFFFFFFFF


# --------------------------------------------------------------------------------------------
# Type 5: compact PNG
# --------------------------------------------------------------------------------------------

def parse_colour(text, where):
    """'#rgb' (one hex digit a channel, as the 12-bit palette of the compact PNG) or 'clear'."""
    if text == "clear":
        return None
    if len(text) == 4 and text[0] == "#":
        try:
            return int(text[1:], 16)
        except ValueError:
            pass
    raise PackError("%s: colour must be #rgb or clear, not %r" % (where, text))


def encode_png(width, height, rgb12):
    """Body of a type-5 record (after the type byte) for a one-colour image.

    readResourceTable reads, in this order:
      varint extra   bytes the rebuilt PNG needs beyond the stored ones (imgData is sized as
                     the record bytes left after this varint plus extra)
      varint width, varint height
      byte flags     bit depth = 1 << (flags >> 4); flags & 3: 0 grey, 1 fixed palette
                     (black, black, white), 2 palette stored here; flags & 4: a tRNS chunk
                     making palette entry 0 transparent
      int            IHDR CRC (copied, not computed by the game)
      mode 2 only:   byte entry count (0 = 256), 2 bytes per entry (12-bit RGB, 0x0RGB),
                     int PLTE CRC over the entries expanded to 8 bits (nibble * 255 / 15)
      IDAT data      all that is left but the last 4 bytes
      int            IDAT CRC
    The game adds the signature, the chunk lengths and types, the fixed tRNS chunk and IEND.

    We always use palette mode 2 with one entry and bit depth 1, so every pixel is index 0:
    the given colour, or (rgb12 None) black made transparent by the tRNS flag.
    """
    if not (1 <= width <= 4096 and 1 <= height <= 4096):
        raise PackError("image size out of range: %dx%d" % (width, height))
    transparent = rgb12 is None
    entry = 0 if transparent else rgb12
    bit_depth_log2 = 0                     # bit depth 1
    flags = (bit_depth_log2 << 4) | 2 | (4 if transparent else 0)

    ihdr = struct.pack(">IIBBBBB", width, height, 1, 3, 0, 0, 0)   # depth 1, indexed
    ihdr_crc = crc(b"IHDR", ihdr)

    # The palette entry as the game expands it.
    r, g, b = (entry >> 8) & 15, (entry >> 4) & 15, entry & 15
    plte = bytes([r * 255 // 15, g * 255 // 15, b * 255 // 15])
    plte_crc = crc(b"PLTE", plte)

    # Scanlines: filter byte 0, then ceil(width / 8) bytes of index-0 pixels.
    raw = (b"\x00" + b"\x00" * ((width + 7) // 8)) * height
    idat = zlib.compress(raw, 9)
    idat_crc = crc(b"IDAT", idat)

    stored = (varint(width) + varint(height) + bytes([flags]) + struct.pack(">I", ihdr_crc)
              + bytes([1]) + struct.pack(">H", entry) + struct.pack(">I", plte_crc)
              + idat + struct.pack(">I", idat_crc))

    # What the game writes into imgData: signature, IHDR, PLTE, [tRNS], IDAT, IEND.
    written = 8 + (8 + 13 + 4) + (8 + 3 + 4) + ((8 + 1 + 4) if transparent else 0) \
        + (8 + len(idat) + 4) + 12
    # imgData holds (stored bytes after the extra varint) + extra, and must hold `written`.
    extra = written - len(stored)
    return varint(extra) + stored


# --------------------------------------------------------------------------------------------
# Type 3: string arrays
# --------------------------------------------------------------------------------------------

def encode_strings(strings):
    """Body of a type-3 record. The game decodes with the platform default charset, so only
    ASCII is allowed."""
    out = bytearray(varint(len(strings)))
    for s in strings:
        data = s.encode("ascii")
        out += varint(len(data)) + data
    return bytes(out)


def unquote(text):
    """A text wrapped in double quotes keeps its leading and trailing spaces."""
    if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
        return text[1:-1]
    return text


def check_ascii(text, where):
    try:
        text.encode("ascii")
    except UnicodeEncodeError:
        raise PackError("%s: only ASCII text is allowed: %r" % (where, text))


def parse_strings(path):
    """Lines '<n> <text>'; '#' at the start of a line is a comment. String n of the array is
    the text; numbers not given become empty strings. A text in double quotes keeps its outer
    spaces ("Score: ")."""
    table = {}
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            line = line.rstrip("\n")
            if not line.strip() or line.lstrip().startswith("#"):
                continue
            where = "%s:%d" % (path, lineno)
            head, _, text = line.partition(" ")
            if not head.isdigit():
                raise PackError("%s: expected '<number> <text>'" % where)
            n = int(head)
            if n in table:
                raise PackError("%s: string %d given twice" % (where, n))
            text = unquote(text.strip())
            check_ascii(text, where)
            table[n] = text
    size = max(table) + 1 if table else 0
    return [table.get(n, "") for n in range(size)]


# --------------------------------------------------------------------------------------------
# Raw bytes: the token format
# --------------------------------------------------------------------------------------------

def parse_tokens(path):
    """Whitespace-separated tokens, '#' starts a comment to the end of the line:
      <int>    one byte (-128..255)
      s<N>     2-byte little-endian short      S<N>   2-byte big-endian short
      i<N>     4-byte big-endian int
      @R.N     4-byte big-endian string id (R << 16) | N, as getStringResource takes it
    """
    out = bytearray()
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            line = line.split("#", 1)[0]
            for tok in line.split():
                where = "%s:%d: token %r" % (path, lineno, tok)
                try:
                    if tok[0] in "sSi":
                        value = int(tok[1:])
                    elif tok[0] == "@":
                        res, _, num = tok[1:].partition(".")
                        value = (int(res) << 16) | int(num)
                        if not (0 <= int(res) < TOTAL and 0 <= int(num) < 65536):
                            raise ValueError
                    else:
                        value = int(tok)
                except ValueError:
                    raise PackError("%s is not a valid token" % where)
                if tok[0] in "sS":
                    if not -32768 <= value <= 65535:
                        raise PackError("%s out of range" % where)
                    out += struct.pack("<H" if tok[0] == "s" else ">H", value & 0xFFFF)
                elif tok[0] in "i@":
                    if not -2 ** 31 <= value < 2 ** 32:
                        raise PackError("%s out of range" % where)
                    out += struct.pack(">I", value & 0xFFFFFFFF)
                else:
                    if not -128 <= value <= 255:
                        raise PackError("%s out of range" % where)
                    out.append(value & 0xFF)
    return bytes(out)


# --------------------------------------------------------------------------------------------
# Chapter scripts: strings 75..84 and tables 88..97
# --------------------------------------------------------------------------------------------

SPEAKERS = {"player": 0, "rival": 1}
PARTS = ("intro", "win", "loss")


def parse_story(path):
    """Returns {chapter: {"intro": [(speaker, n)], "win": [...], "loss": [...],
    "strings": {n: text}}}.

    File format ('#' comment lines):
        chapter <c>
        intro | win | loss                   starts one of the chapter's three scripts
        <player|rival> <n> <text>            a line: speaker, string number n in resource
                                             75 + c, and its text
    The same n may be used again only with the same text.
    """
    story = {}
    chapter = None
    part = None
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            where = "%s:%d" % (path, lineno)
            words = line.split(" ", 2)
            if words[0] == "chapter":
                chapter = int(words[1])
                if chapter in story or not 0 <= chapter <= 9:
                    raise PackError("%s: bad or repeated chapter" % where)
                story[chapter] = {"intro": [], "win": [], "loss": [], "strings": {}}
                part = None
            elif words[0] in PARTS:
                if chapter is None:
                    raise PackError("%s: script part before any 'chapter'" % where)
                part = words[0]
            elif words[0] in SPEAKERS:
                if part is None or len(words) < 3 or not words[1].isdigit():
                    raise PackError("%s: expected '<speaker> <n> <text>' inside a script" % where)
                n = int(words[1])
                text = words[2]
                check_ascii(text, where)
                strings = story[chapter]["strings"]
                if n in strings and strings[n] != text:
                    raise PackError("%s: string %d already has another text" % (where, n))
                strings[n] = text
                story[chapter][part].append((SPEAKERS[words[0]], n))
            else:
                raise PackError("%s: cannot read %r" % (where, line))
    return story


def story_strings(story, chapter, where):
    if chapter not in story:
        raise PackError("%s: chapter %d not in the story file" % (where, chapter))
    table = story[chapter]["strings"]
    return [table.get(n, "") for n in range(max(table) + 1)]


def story_table(story, chapter, where):
    """The loadScript layout: three signed count bytes (intro, win, loss), then 5-byte
    lines (int string id (75 + chapter) << 16 | n, byte speaker) in that order."""
    if chapter not in story:
        raise PackError("%s: chapter %d not in the story file" % (where, chapter))
    scripts = story[chapter]
    out = bytearray()
    for part in PARTS:
        count = len(scripts[part])
        if not 1 <= count <= 127:     # read as a signed byte; 0 would end the script at once
            raise PackError("%s: chapter %d %s script has %d lines (1..127)" % (where, chapter, part, count))
        out.append(count)
    for part in PARTS:
        for speaker, n in scripts[part]:
            out += struct.pack(">IB", ((75 + chapter) << 16) | n, speaker)
    return bytes(out)


# --------------------------------------------------------------------------------------------
# Word puzzles (generateWords)
# --------------------------------------------------------------------------------------------

def parse_words(path):
    """Lines '<index> <sixletterword>: <sub-word> <sub-word> ...'; '#' comment lines."""
    puzzles = {}
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            line = line.split("#", 1)[0].strip()
            if not line:
                continue
            where = "%s:%d" % (path, lineno)
            head, colon, rest = line.partition(":")
            parts = head.split()
            if not colon or len(parts) != 2 or not parts[0].isdigit():
                raise PackError("%s: expected '<index> <word>: <sub-words>'" % where)
            index = int(parts[0])
            if index in puzzles:
                raise PackError("%s: index %d given twice" % (where, index))
            puzzles[index] = (parts[1], rest.split(), where)
    return puzzles


def letter_positions(word, sub, where):
    """Positions in the six-letter word that spell sub, each used at most once."""
    used = []
    for ch in sub:
        for pos, letter in enumerate(word):
            if letter == ch and pos not in used:
                used.append(pos)
                break
        else:
            raise PackError("%s: %r cannot be spelled from the letters of %r" % (where, sub, word))
    return used


def encode_puzzle(word, subs, where):
    """The generateWords layout:
      4 bytes, big-endian: the six letters, 5 bits each (a = 0 .. z = 25), first letter in
        bits 29..25, last in bits 4..0 (buildWord)
      then 2-byte big-endian entries, first all 3-letter words, then 4, then 5: the letter
        positions (0..5) 3 bits each, first letter highest (unpackBits), bit 15 set on the
        last entry of each length.
    """
    if len(word) != 6 or not word.isalpha() or not word.islower():
        raise PackError("%s: %r is not a six-letter lowercase word" % (where, word))
    if len(set(subs)) != len(subs):
        raise PackError("%s: a sub-word is listed twice" % where)
    if len(subs) > 25:
        raise PackError("%s: %d sub-words, at most 25 fit" % (where, len(subs)))
    for sub in subs:
        if not (3 <= len(sub) <= 5 and sub.isalpha() and sub.islower()):
            raise PackError("%s: %r must be 3 to 5 lowercase letters" % (where, sub))
    value = 0
    for ch in word:
        value = (value << 5) | (ord(ch) - ord("a"))
    out = bytearray(struct.pack(">I", value))
    for length in (3, 4, 5):
        group = [s for s in subs if len(s) == length]
        if not group:
            raise PackError("%s: %r has no %d-letter word" % (where, word, length))
        for i, sub in enumerate(group):
            packed = 0
            for pos in letter_positions(word, sub, where):
                packed = (packed << 3) | pos
            if i == len(group) - 1:
                packed |= 0x8000
            out += struct.pack(">H", packed)
    return bytes(out)


# --------------------------------------------------------------------------------------------
# MIDI
# --------------------------------------------------------------------------------------------

def silent_midi():
    """A format-0 Standard MIDI File: one track with a tempo event (120 bpm) and, one beat
    later, the end-of-track event. No notes, so it plays silence; Manager.createPlayer(stream,
    "audio/midi") hands it to javax.sound.midi on MicroEmulator."""
    division = 96                                           # ticks per quarter note
    track = (b"\x00\xFF\x51\x03" + (500000).to_bytes(3, "big")   # delta 0, set tempo
             + varint(division) + b"\xFF\x2F\x00")                 # delta 96, end of track
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
    return header + b"MTrk" + struct.pack(">I", len(track)) + track


# --------------------------------------------------------------------------------------------
# Manifest and the main build
# --------------------------------------------------------------------------------------------

def parse_sprites(path):
    """Colleague-owned: lines '<index> <width> <height>'. Missing file: no sizes."""
    sizes = {}
    if not os.path.exists(path):
        return sizes
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            line = line.split("#", 1)[0].split()
            if not line:
                continue
            if len(line) != 3 or not all(x.isdigit() for x in line):
                raise PackError("%s:%d: expected '<index> <width> <height>'" % (path, lineno))
            sizes[int(line[0])] = (int(line[1]), int(line[2]))
    return sizes


def parse_manifest(path):
    """Returns {index: (kind, args, where)} and checks that every index 0..165 is there once."""
    entries = {}
    with open(path, encoding="ascii") as f:
        for lineno, line in enumerate(f, 1):
            # A comment is a line starting with '#', or '#' after a space and followed by a
            # space; a colour token like #c86 is not a comment.
            if line.lstrip().startswith("#"):
                continue
            words = line.split(" # ", 1)[0].split("\t# ", 1)[0].split()
            if not words:
                continue
            where = "%s:%d" % (path, lineno)
            if len(words) < 2:
                raise PackError("%s: expected '<index> <kind> ...'" % where)
            first, _, last = words[0].partition("-")
            try:
                lo = int(first)
                hi = int(last) if last else lo
            except ValueError:
                raise PackError("%s: bad index %r" % (where, words[0]))
            for index in range(lo, hi + 1):
                if not 0 <= index < TOTAL:
                    raise PackError("%s: index %d out of 0..%d" % (where, index, TOTAL - 1))
                if index in entries:
                    raise PackError("%s: index %d listed twice" % (where, index))
                entries[index] = (words[1], words[2:], where)
    missing = [i for i in range(TOTAL) if i not in entries]
    if missing:
        raise PackError("%s: indices without a line: %s" % (path, missing))
    return entries


def build_record(index, kind, args, where, res_dir, cache, sprites, notes):
    """Returns (type, body) for one index."""
    def need(n):
        if len(args) != n:
            raise PackError("%s: '%s' takes %d argument(s)" % (where, kind, n))

    def cached(name, parser):
        path = os.path.join(res_dir, name)
        if path not in cache:
            cache[path] = parser(path)
        return cache[path]

    if kind == "empty":
        need(0)
        return TYPE_RAW, b""
    if kind == "bytes":
        need(1)
        path = os.path.join(res_dir, args[0])
        if not os.path.exists(path):
            notes.append("%d: %s not there yet, written as an empty record" % (index, args[0]))
            return TYPE_RAW, b""
        return TYPE_RAW, parse_tokens(path)
    if kind in ("image", "sprite"):
        need(3)
        width, height = int(args[0]), int(args[1])
        if kind == "sprite":
            if index in sprites:
                width, height = sprites[index]
            else:
                notes.append("%d: no size in sprites.txt, default %dx%d" % (index, width, height))
        return TYPE_PNG, encode_png(width, height, parse_colour(args[2], where))
    if kind == "strings":
        need(1)
        return TYPE_STRINGS, encode_strings(cached(args[0], parse_strings))
    if kind == "story":
        need(2)
        return TYPE_STRINGS, encode_strings(story_strings(cached(args[0], parse_story), int(args[1]), where))
    if kind == "storytable":
        need(2)
        return TYPE_RAW, story_table(cached(args[0], parse_story), int(args[1]), where)
    if kind == "midi":
        need(0)
        return TYPE_RAW, silent_midi()
    if kind == "words":
        need(1)
        puzzles = cached(args[0], parse_words)
        if index not in puzzles:
            raise PackError("%s: %s has no puzzle for index %d" % (where, args[0], index))
        word, subs, pwhere = puzzles[index]
        return TYPE_RAW, encode_puzzle(word, subs, pwhere)
    raise PackError("%s: unknown kind %r" % (where, kind))


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("usage: pack.py <res dir> <output dir>\n")
        return 2
    res_dir, out_dir = argv[1], argv[2]
    try:
        entries = parse_manifest(os.path.join(res_dir, "resources.txt"))
        sprites = parse_sprites(os.path.join(res_dir, "sprites.txt"))
        for index in sprites:
            if entries.get(index, ("",))[0] != "sprite":
                raise PackError("sprites.txt gives a size for %d, which the manifest does not "
                                "mark as a sprite" % index)
        cache = {}
        notes = []
        records = {}
        for index in range(TOTAL):
            kind, args, where = entries[index]
            rtype, body = build_record(index, kind, args, where, res_dir, cache, sprites, notes)
            records[index] = bytes([rtype]) + body
        os.makedirs(out_dir, exist_ok=True)
        first = 0
        for j, count in enumerate(FILE_SIZES):
            path = os.path.join(out_dir, str(j))
            with open(path, "wb") as f:
                for index in range(first, first + count):
                    f.write(varint(len(records[index])) + records[index])
            first += count
    except (PackError, OSError) as e:
        sys.stderr.write("pack.py: %s\n" % e)
        return 1
    for note in notes:
        sys.stdout.write("pack.py: note: %s\n" % note)
    sys.stdout.write("pack.py: wrote %s/0..4 (%d records)\n" % (out_dir, TOTAL))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
