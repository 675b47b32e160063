# Stand-in for the bundled ghostindex tool (eco.zip): an SQLite FTS5 index of a workspace's
# text files. Verbs: index <root>, stats, search <query>; the database is --db or $GHOSTINDEX_DB.
import argparse
import json
import os
import re
import sqlite3
import sys
import time


def text_files(root):
    # Text files under root; hidden entries, dependency folders, big and binary files are skipped.
    for d, dirs, files in os.walk(root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        for name in sorted(files):
            p = os.path.join(d, name)
            try:
                if name.startswith(".") or os.path.getsize(p) > 1000000:
                    continue
                with open(p, "rb") as f:
                    data = f.read()
            except OSError:
                continue
            if b"\0" not in data[:4096]:
                yield os.path.relpath(p, root), data.decode("utf-8", "replace")


def index(con, root):
    # One transaction: a search running meanwhile still sees the previous index.
    con.executescript("BEGIN; DROP TABLE IF EXISTS meta; DROP TABLE IF EXISTS files; DROP TABLE IF EXISTS lines;"
                      "CREATE TABLE meta(root TEXT, indexed_at TEXT);"
                      "CREATE TABLE files(path TEXT PRIMARY KEY, lines INTEGER, bytes INTEGER);"
                      "CREATE VIRTUAL TABLE lines USING fts5(text, path UNINDEXED, line UNINDEXED);")
    nf = nl = 0
    for rel, text in text_files(root):
        rows = [(t, rel, i + 1) for i, t in enumerate(text.splitlines()) if t.strip()]
        con.executemany("INSERT INTO lines VALUES (?, ?, ?)", rows)
        con.execute("INSERT INTO files VALUES (?, ?, ?)", (rel, len(text.splitlines()), len(text.encode())))
        nf, nl = nf + 1, nl + len(rows)
    con.execute("INSERT INTO meta VALUES (?, ?)", (root, time.strftime("%Y-%m-%dT%H:%M:%S")))
    con.commit()
    print("indexed %d files (%d non-empty lines) from %s" % (nf, nl, root))


def search(con, a):
    # Each word of the query becomes a quoted FTS5 term; a line must hold all of them.
    words = re.findall(r"\w+", a.query)
    rows = con.execute("SELECT path, line FROM lines WHERE lines MATCH ? ORDER BY rank LIMIT ?",
                       (" ".join('"%s"' % w for w in words), a.limit)).fetchall() if words else []
    root = a.root or con.execute("SELECT root FROM meta").fetchone()[0]
    hits, used, size, cut = [], 0, 0, False
    for path, line in rows:
        try:
            with open(os.path.join(root, path), encoding="utf-8", errors="replace") as f:
                lines = f.read().splitlines()
        except OSError:
            continue
        lo, hi = max(1, line - a.context), min(len(lines), line + a.context)
        snippet = "\n".join(lines[lo - 1:hi])
        hit = {"path": path, "line": line, "start": lo, "end": hi, "snippet": snippet}
        cost = len(snippet) // 4 + 1  # about four characters per token
        size += len(json.dumps(hit))
        # The server reads at most 64 KiB of output, so the JSON also stays under 60000 bytes.
        if used + cost > a.max_tokens or size > 60000:
            cut = True
            break
        used += cost
        hits.append(hit)
    print(json.dumps({"query": a.query, "hits": hits, "tokens": used, "truncated": cut}))


def main():
    ap = argparse.ArgumentParser(prog="ghostindex")
    ap.add_argument("verb", choices=["index", "stats", "search"])
    ap.add_argument("arg", nargs="?")
    ap.add_argument("--db", default=os.environ.get("GHOSTINDEX_DB"))
    ap.add_argument("--root")
    ap.add_argument("--json", action="store_true")
    ap.add_argument("--limit", type=int, default=10)
    ap.add_argument("--max-tokens", type=int, default=2000)
    ap.add_argument("--context", type=int, default=3)
    # The search query is taken as given, even when it starts with a dash.
    argv = sys.argv[1:]
    query = argv.pop(1) if argv[:1] == ["search"] and len(argv) > 1 else None
    a = ap.parse_args(argv)
    a.arg = a.arg or query
    if not a.db:
        ap.error("no database: pass --db or set GHOSTINDEX_DB")
    if a.verb != "stats" and not a.arg:
        ap.error(a.verb + " needs an argument")
    if a.verb == "index" and not os.path.isdir(a.arg):
        ap.error("not a folder: %s" % a.arg)
    if a.verb != "index" and not os.path.isfile(a.db):
        print("no index at %s - run ghostindex index first" % a.db, file=sys.stderr)
        return 2
    try:
        con = sqlite3.connect(a.db)
        if a.verb == "index":
            index(con, os.path.abspath(a.arg))
        elif a.verb == "search":
            a.query = query
            search(con, a)
        else:
            root, at = con.execute("SELECT root, indexed_at FROM meta").fetchone()
            nf, nb, nl = con.execute("SELECT count(*), sum(bytes), sum(lines) FROM files").fetchone()
            print("index %s (%d bytes)\nroot %s, indexed %s\n%d files, %d lines, %d bytes of text"
                  % (a.db, os.path.getsize(a.db), root, at, nf, nl or 0, nb or 0))
    except sqlite3.Error as e:
        print("index %s unusable: %s" % (a.db, e), file=sys.stderr)
        return 2
    return 0


if __name__ == "__main__":
    sys.exit(main())
