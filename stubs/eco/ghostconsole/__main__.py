# Stand-in for the bundled ghostconsole tool (eco.zip): `summary <root> [--json]` is a read-only
# board of what <root>/.beltatix holds: the search index, packs, saved replays and tasks.
import json
import os
import sqlite3
import sys


def read_json(path):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return None


def board(root):
    bt = os.path.join(root, ".beltatix")
    b = {"root": os.path.abspath(root), "beltatix": os.path.isdir(bt)}
    db = os.path.join(bt, "ghostindex.db")
    b["index"] = {"present": os.path.isfile(db)}
    if b["index"]["present"]:
        b["index"]["bytes"] = os.path.getsize(db)
        try:  # opened read-only
            con = sqlite3.connect("file:%s?mode=ro" % db, uri=True)
            b["index"]["files"] = con.execute("SELECT count(*) FROM files").fetchone()[0]
            con.close()
        except sqlite3.Error:
            pass
    b["packs"] = []
    for name in sorted(os.listdir(bt)) if b["beltatix"] else []:
        p = os.path.join(bt, name)
        if os.path.isdir(p) and name not in ("replay", "tasks"):
            files = sum(len(fs) for _, _, fs in os.walk(p))
            b["packs"].append({"name": name, "files": files})
    runs = [read_json(os.path.join(bt, "replay", n)) for n in sorted(os.listdir(os.path.join(bt, "replay")))
            if n.endswith(".json")] if os.path.isdir(os.path.join(bt, "replay")) else []
    runs = [r for r in runs if isinstance(r, dict)]
    b["replays"] = {"sessions": len(runs), "steps": sum(len(r["trail"]) for r in runs if isinstance(r.get("trail"), list))}
    tasks = [read_json(os.path.join(bt, "tasks", n)) for n in sorted(os.listdir(os.path.join(bt, "tasks")))
             if n.endswith(".json")] if os.path.isdir(os.path.join(bt, "tasks")) else []
    by = {}
    for t in tasks:
        s = str(t.get("status")) if isinstance(t, dict) else "unreadable"
        by[s] = by.get(s, 0) + 1
    b["tasks"] = {"total": len(tasks), "by_status": by}
    return b


def main():
    args = sys.argv[1:]
    as_json = "--json" in args
    args = [a for a in args if a != "--json"]
    if len(args) != 2 or args[0] != "summary" or not os.path.isdir(args[1]):
        print("usage: ghostconsole summary <root folder> [--json]", file=sys.stderr)
        return 2
    b = board(args[1])
    if as_json:
        print(json.dumps(b))
        return 0
    ix = b["index"]
    print("board for %s%s" % (b["root"], "" if b["beltatix"] else " (no .beltatix yet)"))
    print("index: %s" % ("%s files, %d bytes" % (ix.get("files", "?"), ix["bytes"]) if ix["present"] else "none"))
    print("packs: %d" % len(b["packs"]))
    for p in b["packs"]:
        print("  %s (%d files)" % (p["name"], p["files"]))
    print("replays: %d sessions, %d steps" % (b["replays"]["sessions"], b["replays"]["steps"]))
    print("tasks: %d%s" % (b["tasks"]["total"], "".join(" %s=%d" % kv for kv in sorted(b["tasks"]["by_status"].items()))))
    return 0


if __name__ == "__main__":
    sys.exit(main())
