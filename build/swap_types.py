#!/usr/bin/env python3
"""Swap two resource type ids of package 0x7f in aapt 1's output (default 1:4, i.e. attr <-> anim).

Why: Debian's aapt 1 aborts ("First type is not attr!") unless attr is type 0x01, but the app's code
uses literal ids with anim at 0x7f01xxxx and attr at 0x7f04xxxx.  So aapt runs on a public.xml with
the 0x7f01/0x7f04 ids swapped, and this script swaps the two types back afterwards in:
  * resources.arsc in the .ap_: typeSpec/type chunk ids, the package's type-name pool (index = id-1),
    every reference/attribute Res_value, and bag parents and keys;
  * every binary XML in the .ap_ (manifest, layouts, ...): the resource map of attribute ids and the
    attribute/CDATA typed values;
  * every R.java under --rdir (hex literals, styleable arrays included).
All ids of one type move together, so bag keys, XML attributes and styleable arrays stay sorted
(checked).  Safe to run twice: the .ap_ is swapped only while attr is still type 1 (as aapt 1 writes
it), an R.java only while it lacks the marker line this script puts on top.

Usage: python3 build/swap_types.py --types 1:4 --apk target/resources.ap_ --rdir target/generated-sources/aapt
"""
import argparse, os, re, sys, zipfile
from struct import pack_into, unpack_from

REF_TYPES = {0x01, 0x02, 0x07, 0x08}  # Res_value: reference, attribute, dynamic reference/attribute
SWAP = {}                              # type id -> type id, filled from --types
changed = 0


def u16(b, o): return unpack_from('<H', b, o)[0]
def u32(b, o): return unpack_from('<I', b, o)[0]
def chunks(b, start, end):             # yields (offset, type, headerSize, size) of each chunk
    while start < end:
        t, h, s = unpack_from('<HHI', b, start)
        yield start, t, h, s
        start += s


def fix_id(b, o):                      # swap the type byte of a 0x7fTTeeee id stored at b[o]
    global changed
    v = u32(b, o)
    if v >> 24 == 0x7f and (v >> 16) & 0xff in SWAP:
        pack_into('<I', b, o, v & 0xff00ffff | SWAP[(v >> 16) & 0xff] << 16)
        changed += 1
    return u32(b, o)


def fix_value(b, o):                   # Res_value {u16 size; u8 res0; u8 dataType; u32 data}
    if b[o + 3] in REF_TYPES:
        fix_id(b, o + 4)


def check_sorted(ids, what):
    ids = [i for i in ids if i]
    if ids != sorted(ids):
        sys.exit(f'swap_types: {what} no longer sorted by id: ' + ' '.join(f'0x{i:08x}' for i in ids))


def pool_string(b, p, i):              # string i of the string pool chunk at p (UTF-8 or UTF-16)
    flags, start = unpack_from('<II', b, p + 16)
    o = p + start + u32(b, p + u16(b, p + 2) + 4 * i)
    if flags & 0x100:                  # UTF-8: char count, then byte count (each 1 or 2 bytes)
        o += 2 if b[o] & 0x80 else 1
        ln, o = ((b[o] & 0x7f) << 8 | b[o + 1], o + 2) if b[o] & 0x80 else (b[o], o + 1)
        return bytes(b[o:o + ln]).decode()
    ln, o = u16(b, o), o + 2
    if ln & 0x8000:
        ln, o = (ln & 0x7fff) << 16 | u16(b, o), o + 2
    return bytes(b[o:o + 2 * ln]).decode('utf-16le')


def app_package(b):                    # (offset, headerSize, size, typeIdOffset) of package 0x7f
    for p, t, h, s in chunks(b, u16(b, 2), len(b)):
        if t == 0x0200 and u32(b, p + 8) == 0x7f:
            return p, h, s, (u32(b, p + 284) if h >= 288 else 0)
    sys.exit('swap_types: no package 0x7f in resources.arsc')


def arsc_fresh(b):                     # aapt 1 always writes attr as type 1; after the swap it is not
    p, h, s, id_off = app_package(b)
    return pool_string(b, p + u32(b, p + 268), 0 - id_off) == 'attr'   # string 0 names type 1


def swap_arsc(b):
    p, h, s, id_off = app_package(b)
    # type names: swap the two string offsets (string i names type i+1; the pool has no styles)
    pool = p + u32(b, p + 268)
    i, j = (pool + u16(b, pool + 2) + 4 * (t - 1 - id_off) for t in SWAP)
    oi, oj = u32(b, i), u32(b, j)
    pack_into('<I', b, i, oj)
    pack_into('<I', b, j, oi)
    pack_into('<I', b, pool + 16, u32(b, pool + 16) & ~1)   # no longer SORTED (if it was)
    for c, t, ch, cs in chunks(b, p + h, p + s):
        if t in (0x0201, 0x0202) and b[c + 8] in SWAP:      # type / typeSpec: u8 id at +8
            b[c + 8] = SWAP[b[c + 8]]
        if t == 0x0201:
            swap_type_entries(b, c, ch)
    # library (0x0203), overlayable etc. hold no 0x7f ids and are left alone


def swap_type_entries(b, c, ch):
    flags, count, start = b[c + 9], u32(b, c + 12), c + u32(b, c + 16)
    if flags & 0x01:                   # sparse: {u16 index; u16 offset/4}
        offs = [u16(b, c + ch + 4 * k + 2) * 4 for k in range(count)]
    elif flags & 0x02:                 # offset16: u16 offset/4, 0xffff = none
        offs = [o * 4 for o in unpack_from(f'<{count}H', b, c + ch) if o != 0xffff]
    else:
        offs = [o for o in unpack_from(f'<{count}I', b, c + ch) if o != 0xffffffff]
    for o in offs:
        e = start + o
        esize, eflags = u16(b, e), u16(b, e + 2)
        if eflags & 0x08:              # compact entry: {u16 key; u16 flags (dataType << 8); u32 data}
            if eflags >> 8 in REF_TYPES:
                fix_id(b, e + 4)
        elif eflags & 0x01:            # bag: ResTable_map_entry {.., u32 parent; u32 count} + maps
            fix_id(b, e + 8)
            m, keys = e + esize, []
            for _ in range(u32(b, e + 12)):
                keys.append(fix_id(b, m))          # ResTable_map {u32 name; Res_value value}
                fix_value(b, m + 4)
                m += 12
            check_sorted(keys, f'bag keys at arsc offset {e}')
        else:
            fix_value(b, e + esize)


def swap_xml(b):                       # binary XML tree (0x0003)
    resmap = []
    for c, t, h, s in chunks(b, u16(b, 2), len(b)):
        if t == 0x0180:                # resource map: attribute id of string i
            resmap = [fix_id(b, o) for o in range(c + h, c + s, 4)]
        elif t == 0x0102:              # start element: attrExt at c+h, attributes of 20 bytes
            astart, asize, acount = unpack_from('<HHH', b, c + h + 8)
            ids = []
            for a in range(c + h + astart, c + h + astart + asize * acount, asize):
                name = u32(b, a + 4)   # {ns, name, rawValue, Res_value typedValue}
                ids.append(resmap[name] if name < len(resmap) else 0)
                fix_value(b, a + 12)
            check_sorted(ids, f'XML attributes at offset {c}')
        elif t == 0x0104:              # CDATA: {u32 data; Res_value typedValue}
            fix_value(b, c + h + 4)


def swap_apk(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, bytearray(z.read(i))) for i in z.infolist()]
    arsc = next(d for i, d in items if i.filename == 'resources.arsc')
    if not arsc_fresh(arsc):
        return None
    nxml = 0
    for info, data in items:
        if info.filename == 'resources.arsc':
            swap_arsc(data)
            info.compress_type = zipfile.ZIP_STORED
        elif (info.filename.endswith('.xml') and not info.filename.startswith('res/raw')
              and data[:4] == b'\x03\x00\x08\x00'):
            swap_xml(data)
            nxml += 1
    with zipfile.ZipFile(path + '.tmp', 'w') as z:
        for info, data in items:
            z.writestr(info, bytes(data))
    os.replace(path + '.tmp', path)
    return nxml


def swap_rjava(rdir, a, b):
    mark = f'// type ids 0x{a:02x}<->0x{b:02x} swapped by build/swap_types.py\n'.encode()
    pat = re.compile(rb'\b0x7f(%02x|%02x)([0-9a-f]{4})\b' % (a, b), re.I)
    other = {b'%02x' % a: b'%02x' % b, b'%02x' % b: b'%02x' % a}
    files = literals = skipped = 0
    for d, _, names in os.walk(rdir):
        for f in (os.path.join(d, n) for n in names if n == 'R.java'):
            with open(f, 'rb') as fh:
                src = fh.read()
            if src.startswith(mark):
                skipped += 1
                continue
            src, n = pat.subn(lambda m: b'0x7f' + other[m[1].lower()] + m[2], src)
            for m in re.finditer(rb'int\[\]\s+(\w+)\s*=\s*\{([^}]*)\}', src):
                check_sorted([int(x, 16) for x in re.findall(rb'0x[0-9a-fA-F]+', m[2])],
                             f'{f}: styleable {m[1].decode()}')
            with open(f, 'wb') as fh:
                fh.write(mark + src)
            files, literals = files + 1, literals + n
    return files, literals, skipped


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--types', default='1:4', help='the two type ids to swap, e.g. 1:4')
    ap.add_argument('--apk', help='resources .ap_ written by aapt package -F')
    ap.add_argument('--rdir', help='folder of R.java files written by aapt package -J')
    args = ap.parse_args()
    a, b = (int(x, 0) for x in args.types.split(':'))
    if 1 not in (a, b) or a == b:
        sys.exit('swap_types: --types must swap type 1 (attr, as aapt 1 writes it) with another type')
    SWAP.update({a: b, b: a})
    out = [f'swap_types 0x{a:02x}<->0x{b:02x}:']
    if args.apk:
        nxml = swap_apk(args.apk)
        out.append(f'{args.apk} already swapped,' if nxml is None else
                   f'{args.apk} {changed} ids changed (resources.arsc + {nxml} binary XMLs),')
    if args.rdir:
        out.append('R.java: {1} literals changed in {0} files, {2} already swapped'.format(
            *swap_rjava(args.rdir, a, b)))
    print(' '.join(out))


if __name__ == '__main__':
    main()
