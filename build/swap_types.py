#!/usr/bin/env python3
"""Swaps two resource type ids of the app package (0x7f) after aapt has linked the resources.

aapt wants attr as the package's first type (0x01), while the R.java of androidx.cardview in
src/main/java, which keeps its numeric ids, has attr at 0x04. res/values/public.xml pins the
cardview resources with attr at 0x01; this script then moves attr to 0x04 (and what aapt put at
0x04 to 0x01) in the linked resource package (resources.arsc, every compiled XML) and in the
generated R.java files.

Usage: swap_types.py RESOURCE_APK R_SOURCE_DIR FIRST SECOND
"""
import os, re, struct, sys, zipfile

REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference/attribute


def swap_id(value, a, b):
    if value >> 24 != 0x7f:
        return value
    t = (value >> 16) & 0xff
    t = b if t == a else a if t == b else t
    return (value & 0xff00ffff) | (t << 16)


def fix_value(buf, pos, a, b):
    """pos points at a Res_value: size u16, res0 u8, dataType u8, data u32."""
    if buf[pos + 3] in REFERENCE_TYPES:
        struct.pack_into('<I', buf, pos + 4, swap_id(struct.unpack_from('<I', buf, pos + 4)[0], a, b))


def fix_id(buf, pos, a, b):
    struct.pack_into('<I', buf, pos, swap_id(struct.unpack_from('<I', buf, pos)[0], a, b))


def fix_table(buf, a, b):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            fix_package(buf, pos, a, b)
        pos += csize


def fix_package(buf, start, a, b):
    _, header_size, size = struct.unpack_from('<HHI', buf, start)
    type_strings = struct.unpack_from('<I', buf, start + 268)[0]
    # The type names: swap the offsets of names a and b in the string pool.
    pool = start + type_strings
    offsets = pool + struct.unpack_from('<H', buf, pool + 2)[0]
    oa, ob = offsets + 4 * (a - 1), offsets + 4 * (b - 1)
    va, vb = struct.unpack_from('<I', buf, oa)[0], struct.unpack_from('<I', buf, ob)[0]
    struct.pack_into('<I', buf, oa, vb)
    struct.pack_into('<I', buf, ob, va)
    pos = start + header_size
    while pos < start + size:
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype in (0x0201, 0x0202):  # type, type spec
            tid = buf[pos + 8]
            buf[pos + 8] = b if tid == a else a if tid == b else tid
        if ctype == 0x0201:
            count, entries_start = struct.unpack_from('<II', buf, pos + 12)
            for i in range(count):
                offset = struct.unpack_from('<I', buf, pos + chead + 4 * i)[0]
                if offset == 0xffffffff:
                    continue
                entry = pos + entries_start + offset
                esize, eflags = struct.unpack_from('<HH', buf, entry)
                if eflags & 0x0001:  # complex: parent, count, then name + Res_value pairs
                    fix_id(buf, entry + 8, a, b)
                    n = struct.unpack_from('<I', buf, entry + 12)[0]
                    for m in range(n):
                        item = entry + esize + 12 * m
                        fix_id(buf, item, a, b)
                        fix_value(buf, item + 4, a, b)
                else:
                    fix_value(buf, entry + esize, a, b)
        pos += csize


def fix_xml(buf, a, b):
    _, header_size, _ = struct.unpack_from('<HHI', buf, 0)
    pos = header_size
    while pos < len(buf):
        ctype, chead, csize = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:  # resource map
            for p in range(pos + chead, pos + csize, 4):
                fix_id(buf, p, a, b)
        elif ctype == 0x0102:  # start element
            ext = pos + chead
            attr_start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(attr_count):
                fix_value(buf, ext + attr_start + i * attr_size + 12, a, b)
        pos += csize


def main(apk, r_dir, a, b):
    with zipfile.ZipFile(apk) as z:
        entries = [(info, z.read(info.filename)) for info in z.infolist()]
    with zipfile.ZipFile(apk + '.tmp', 'w') as z:
        for info, data in entries:
            buf = bytearray(data)
            if info.filename == 'resources.arsc':
                fix_table(buf, a, b)
            elif info.filename.endswith('.xml') and struct.unpack_from('<H', buf, 0)[0] == 0x0003:
                fix_xml(buf, a, b)
            z.writestr(info, bytes(buf))
    os.replace(apk + '.tmp', apk)
    pattern = re.compile(r'0x7f(%02x|%02x)' % (a, b))
    swap = lambda m: '0x7f%02x' % (b if int(m.group(1), 16) == a else a)
    for root, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(root, name)
            with open(path) as f:
                text = f.read()
            with open(path, 'w') as f:
                f.write(pattern.sub(swap, text))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2], int(sys.argv[3], 0), int(sys.argv[4], 0))
