# Stand-in for the bundled ghostre tool (eco.zip): `inspect <path>` prints a file's size, SHA-256,
# kind by its magic bytes and its printable strings; for a folder, each file's size and kind.
import codecs
import hashlib
import os
import re
import sys

MAGIC = [(b"\x7fELF", "ELF executable/library"), (b"MZ", "PE/DOS executable"), (b"dex\n", "Android DEX"),
         (b"\xca\xfe\xba\xbe", "Java class / Mach-O universal"), (b"\xcf\xfa\xed\xfe", "Mach-O 64-bit"),
         (b"\xce\xfa\xed\xfe", "Mach-O 32-bit"), (b"\0asm", "WebAssembly"), (b"PK\x03\x04", "ZIP (jar/apk/docx)"),
         (b"PK\x05\x06", "ZIP (empty)"), (b"\x1f\x8b", "gzip"), (b"BZh", "bzip2"), (b"\xfd7zXZ\0", "xz"),
         (b"7z\xbc\xaf\x27\x1c", "7-Zip"), (b"%PDF", "PDF"), (b"\x89PNG\r\n\x1a\n", "PNG image"),
         (b"\xff\xd8\xff", "JPEG image"), (b"GIF8", "GIF image"), (b"SQLite format 3\0", "SQLite database"),
         (b"GGUF", "GGUF model"), (b"#!", "script")]


def kind(head):
    for magic, name in MAGIC:
        if head.startswith(magic):
            return name
    if head[257:262] == b"ustar":
        return "tar archive"
    try:  # an incremental decoder allows a character cut at the end of the head
        codecs.getincrementaldecoder("utf-8")().decode(head)
        return "text" if b"\0" not in head else "data"
    except UnicodeDecodeError:
        return "data"


def inspect_file(path):
    h, size = hashlib.sha256(), 0
    with open(path, "rb") as f:
        head = f.read(4096)
        h.update(head)
        size = len(head)
        for chunk in iter(lambda: f.read(1 << 20), b""):
            h.update(chunk)
            size += len(chunk)
    print("file: %s\nsize: %d bytes\nsha256: %s\nkind: %s" % (path, size, h.hexdigest(), kind(head)))
    with open(path, "rb") as f:
        strings = re.findall(rb"[\x20-\x7e]{4,}", f.read(8 << 20))  # strings of the first 8 MiB
    print("strings: %d%s" % (len(strings), " (first 500 shown)" if len(strings) > 500 else ""))
    for s in strings[:500]:
        print("  " + s.decode("ascii")[:200])


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "inspect" or not os.path.exists(sys.argv[2]):
        print("usage: ghostre inspect <existing file or folder>", file=sys.stderr)
        return 2
    target = sys.argv[2]
    if os.path.isfile(target):
        try:
            inspect_file(target)
        except OSError as e:
            print("cannot read: %s" % e, file=sys.stderr)
            return 2
        return 0
    rows = []
    for d, dirs, names in os.walk(target):
        dirs.sort()
        for n in sorted(names):
            p = os.path.join(d, n)
            try:
                with open(p, "rb") as f:
                    rows.append((os.path.relpath(p, target), os.path.getsize(p), kind(f.read(4096))))
            except OSError:
                rows.append((os.path.relpath(p, target), 0, "unreadable"))
    print("folder: %s\nfiles: %d, %d bytes" % (target, len(rows), sum(r[1] for r in rows)))
    for rel, size, k in rows[:1000]:
        print("  %s  %d bytes  %s" % (rel, size, k))
    return 0


if __name__ == "__main__":
    sys.exit(main())
