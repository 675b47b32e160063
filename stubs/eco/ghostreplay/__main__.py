# Stand-in for the bundled ghostreplay tool (eco.zip): `trend <root>` reads the replays saved in
# <root>/.beltatix/replay (run-<yyyyMMdd-HHmmss>[-n].json, each {"task", "saved_at", "elapsed_s",
# "trail": [steps]}) and tells whether the steps per session rise or fall over time.
import json
import os
import re
import sys


def order(name):
    # Time order: the stamp, then the -2, -3 suffix given to saves within one second.
    m = re.match(r"run-(\d{8}-\d{6})(?:-(\d+))?\.json$", name)
    return (m.group(1), int(m.group(2) or 1)) if m else (name, 0)


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "trend" or not os.path.isdir(sys.argv[2]):
        print("usage: ghostreplay trend <root folder>", file=sys.stderr)
        return 2
    rdir = os.path.join(sys.argv[2], ".beltatix", "replay")
    names = sorted((n for n in os.listdir(rdir) if n.endswith(".json")), key=order) if os.path.isdir(rdir) else []
    runs = []
    for n in names:
        try:
            with open(os.path.join(rdir, n), encoding="utf-8") as f:
                s = json.load(f)
        except (OSError, ValueError):
            continue
        if isinstance(s, dict):
            trail = s.get("trail")
            runs.append((n, s.get("saved_at", "?"), len(trail) if isinstance(trail, list) else 0, str(s.get("task"))))
    print("replays in %s: %d session(s)" % (rdir, len(runs)))
    for n, at, steps, task in runs:
        print("  %s  %s  %3d steps  %s" % (n, at, steps, task[:60]))
    if len(runs) < 2:
        print("trend: not enough sessions (need 2)")
        return 0
    # Least-squares slope of steps over session order.
    ys = [r[2] for r in runs]
    k = len(ys)
    mx, my = (k - 1) / 2, sum(ys) / k
    slope = sum((x - mx) * (y - my) for x, y in enumerate(ys)) / sum((x - mx) ** 2 for x in range(k))
    word = "rising" if slope > 0.05 else "falling" if slope < -0.05 else "flat"
    print("steps per session: mean %.1f, min %d, max %d" % (my, min(ys), max(ys)))
    print("trend: %s (%+.2f steps per session)" % (word, slope))
    return 0


if __name__ == "__main__":
    sys.exit(main())
