"""Byte layouts shared by the resource builders (all little-endian, as BattleScreen reads)."""
import struct
import zlib


def u8(*v):
    return bytes(x & 0xFF for x in v)


def s16(*v):
    return b''.join(struct.pack('<h', x) for x in v)


def u16(*v):
    return b''.join(struct.pack('<H', x) for x in v)


def s32(*v):
    return b''.join(struct.pack('<i', x) for x in v)


def chars(text):
    """Length byte, then one 16-bit char per character (the tables' names)."""
    return u8(len(text)) + u16(*[ord(c) for c in text])


def pack(records):
    """A record pack (BattleScreen.extractRecord): u16 count, count + 1 u32 offsets, the records.
    None or b'' is a missing record."""
    head = 2 + 4 * (len(records) + 1)
    offsets, body = [], b''
    for r in records:
        offsets.append(head + len(body))
        body += r or b''
    offsets.append(head + len(body))
    return u16(len(records)) + b''.join(struct.pack('<I', o) for o in offsets) + body


def bank(modules, frames, anims=(), palette=False):
    """An ImageBank sprite bank with 16-bit fields.
    modules: (w, h, argb) flat-colour rectangles, or (w, h, None) for blank ones.
    frames: (x, y, w, h, parts), parts a list of (module, ox, oy[, flags]).
    anims: lists of (frame, time[, dx, dy]).
    palette: add a one-colour palette and empty pixel data, which chip banks need."""
    out = u16(0) + struct.pack('<I', 0x10 | 0x400 | 0x40000) + s16(len(modules))
    for w, h, argb in modules:
        out += (u8(0xFD) if argb is None else u8(0xFF) + struct.pack('<I', argb & 0xFFFFFFFF)) + u16(w, h)
    parts = [p for f in frames for p in f[4]]
    out += s16(len(parts))
    for p in parts:
        out += u8(p[0]) + s16(p[1], p[2]) + u8(p[3] if len(p) > 3 else 0)
    out += s16(len(frames))
    start = 0
    for f in frames:
        out += u8(len(f[4]), 0) + u16(start)
        start += len(f[4])
    for f in frames:
        out += s16(*f[:4])
    afs = [a for an in anims for a in an]
    out += s16(len(afs))
    for a in afs:
        a = tuple(a) + (0, 0)[len(a) - 2:]
        out += u8(a[0], a[1]) + s16(a[2], a[3]) + u8(0)
    out += s16(len(anims))
    start = 0
    for an in anims:
        out += u8(len(an), 0) + u16(start)
        start += len(an)
    if palette:
        out += u16(0x8888) + u8(1, 1) + struct.pack('<I', 0) + u16(0x5602) + s16(*[0] * len(modules))
    return out


def text_table(pages):
    """A text table (TextUtil.loadPageData): u16 page count, each page's cumulative char end,
    then the UTF-8 text."""
    ends, n = [], 0
    for p in pages:
        n += len(p)
        ends.append(n)
    return u16(len(pages)) + u16(*ends) + ''.join(pages).encode('utf-8')


def placeholder_pages(count, prefix='t'):
    """Placeholder text: a short token per page."""
    return ['%s%d' % (prefix, i) for i in range(count)]


def png(w=1, h=1, rgb=(0, 0, 0)):
    """A flat-colour indexed PNG with one PLTE and one tRNS entry."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'tRNS', b'\xff')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
