# Stand-in for the bundled ghostexposure tool (eco.zip): `scan <root>` lists evidence of exposure
# in the text files under root - URLs and hosts, ports bound, names of secret-looking settings -
# with file and line. Evidence only: no verdicts, and never a setting's value.
import os
import re
import sys

CHECKS = [
    # URLs are shown as scheme://host[:port] only, so query strings with keys never reach the output.
    ("url", re.compile(r"\b((?:https?|wss?|ftp)://[\w.-]+(?::\d+)?)")),
    ("host", re.compile(r"(?<![\w./:])((?:localhost|\d{1,3}(?:\.\d{1,3}){3})(?::\d+)?)\b")),
    ("port", re.compile(r"(?i)(?:\.listen\(\s*|\bport[\"']?\s*[:=]\s*|--port[= ]|^\s*EXPOSE\s+"
                        r"|\bbind\([^)]*?[:,]\s*)[\"']?(\d{2,5})\b")),
    ("secret-name", re.compile(r"(?i)\b([\w.-]*(?:secret|token|passw(?:or)?d|api[_-]?key|private[_-]?key"
                               r"|access[_-]?key|credential)[\w.-]*)[\"']?\s*[:=]")),
]


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "scan" or not os.path.isdir(sys.argv[2]):
        print("usage: ghostexposure scan <root folder>", file=sys.stderr)
        return 2
    root = sys.argv[2]
    found, files = [], 0
    for d, dirs, names in os.walk(root):
        skip = (".git", ".beltatix", ".beltatix-history", "node_modules", "__pycache__")
        dirs[:] = sorted(x for x in dirs if x not in skip)
        for name in sorted(names):
            p = os.path.join(d, name)
            try:
                if os.path.getsize(p) > 1000000:
                    continue
                with open(p, "rb") as f:
                    data = f.read()
            except OSError:
                continue
            if b"\0" in data[:4096]:
                continue
            files += 1
            rel = os.path.relpath(p, root)
            for n, line in enumerate(data.decode("utf-8", "replace").splitlines(), 1):
                for kind, rx in CHECKS:
                    for m in rx.finditer(line):
                        found.append((kind, rel, n, m.group(1)))
    print("ghostexposure scan: %s (%d text files)" % (os.path.abspath(root), files))
    for kind, _ in CHECKS:
        rows = [f for f in found if f[0] == kind]
        print("\n%s (%d):" % (kind, len(rows)))
        for _, rel, n, value in rows[:300]:
            print("  %s:%d  %s" % (rel, n, value))
        if len(rows) > 300:
            print("  ... %d more" % (len(rows) - 300))
    return 0


if __name__ == "__main__":
    sys.exit(main())
