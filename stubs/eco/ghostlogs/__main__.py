# Stand-in for the bundled ghostlogs tool (eco.zip): `pack <log> -o <dir>` writes <dir>/INCIDENT.md
# with the log's error windows (error lines with two lines either side), repeats folded with a count.
import argparse
import os
import re
import sys

ERROR = re.compile(r"error|exception|fatal|traceback|panic|critical|\bfail", re.I)
AROUND = 2


def main():
    ap = argparse.ArgumentParser(prog="ghostlogs")
    ap.add_argument("verb", choices=["pack"])
    ap.add_argument("log")
    ap.add_argument("-o", dest="out", required=True)
    a = ap.parse_args()
    try:
        with open(a.log, encoding="utf-8", errors="replace") as f:
            lines = f.read().splitlines()
    except OSError as e:
        print("cannot read the log: %s" % e, file=sys.stderr)
        return 2
    hits = [i for i, ln in enumerate(lines) if ERROR.search(ln)]
    # Overlapping windows around error lines are merged.
    windows = []
    for i in hits:
        lo, hi = max(0, i - AROUND), min(len(lines), i + AROUND + 1)
        if windows and lo <= windows[-1][1]:
            windows[-1][1] = hi
        else:
            windows.append([lo, hi])
    # Windows that differ only in numbers (times, ids, counts) are folded together.
    folded = {}
    for lo, hi in windows:
        key = re.sub(r"\d+", "#", "\n".join(lines[lo:hi]))
        folded.setdefault(key, [lo, hi, 0])[2] += 1
    md = ["# Incident: %s" % os.path.basename(a.log), "",
          "- log: %s (%d lines)" % (a.log, len(lines)),
          "- error lines: %d" % len(hits),
          "- error windows: %d (%d distinct)" % (len(windows), len(folded)), ""]
    if not hits:
        md.append("No error lines found.")
    for n, (lo, hi, count) in enumerate(folded.values(), 1):
        seen = " - seen %d times" % count if count > 1 else ""
        md += ["## Window %d: lines %d-%d%s" % (n, lo + 1, hi, seen), "", "```"] + lines[lo:hi] + ["```", ""]
    try:
        os.makedirs(a.out, exist_ok=True)
        with open(os.path.join(a.out, "INCIDENT.md"), "w", encoding="utf-8") as f:
            f.write("\n".join(md) + "\n")
    except OSError as e:
        print("cannot write the pack: %s" % e, file=sys.stderr)
        return 2
    print("wrote %s: %d error lines in %d windows (%d distinct)"
          % (os.path.join(a.out, "INCIDENT.md"), len(hits), len(windows), len(folded)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
