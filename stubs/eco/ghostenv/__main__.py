# Stand-in for the bundled ghostenv tool (eco.zip): `check <root>` lists the .env files under root
# and the variable NAMES each sets (never values), and the .env.example names missing from .env.
import os
import re
import sys

NAME = re.compile(r"^\s*(?:export\s+)?([A-Za-z_][A-Za-z0-9_.-]*)\s*=")


def names(path):
    with open(path, encoding="utf-8", errors="replace") as f:
        return [m.group(1) for m in map(NAME.match, f) if m]


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "check" or not os.path.isdir(sys.argv[2]):
        print("usage: ghostenv check <root folder>", file=sys.stderr)
        return 2
    root = sys.argv[2]
    found = {}
    for d, dirs, files in os.walk(root):
        skip = (".git", ".beltatix", ".beltatix-history", "node_modules", "__pycache__")
        dirs[:] = sorted(x for x in dirs if x not in skip)
        for name in sorted(files):
            if name == ".env" or name.startswith(".env.") or name.endswith(".env"):
                p = os.path.join(d, name)
                try:
                    found[os.path.relpath(p, root)] = names(p)
                except OSError:
                    continue
    print("ghostenv check: %s" % os.path.abspath(root))
    if not found:
        print("no .env files found")
        return 0
    for rel, ns in found.items():
        print("\n%s (%d names)" % (rel, len(ns)))
        for n in ns:
            print("  " + n)
    # Each .env.example is compared with the .env beside it.
    for rel, ns in found.items():
        if os.path.basename(rel) != ".env.example":
            continue
        env = os.path.join(os.path.dirname(rel), ".env")
        if env not in found:
            print("\n%s: no %s beside it" % (rel, env))
            continue
        missing = [n for n in ns if n not in found[env]]
        print("\n%s: %d names missing from %s" % (rel, len(missing), env))
        for n in missing:
            print("  " + n)
    return 0


if __name__ == "__main__":
    sys.exit(main())
