# Stand-in for the bundled ghostledger tool (eco.zip): `summary`, run in the workspace, totals the
# session ledger found under .beltatix (JSON Lines or JSON list files with "ledger" in their path):
# entries, sessions and every numeric *token* field, or says that it holds none.
import json
import os
import sys


def entries(path):
    with open(path, encoding="utf-8", errors="replace") as f:
        text = f.read()
    if path.endswith(".json"):
        data = json.loads(text)
        return data if isinstance(data, list) else [data]
    return [json.loads(ln) for ln in text.splitlines() if ln.strip()]


def main():
    if sys.argv[1:] != ["summary"]:
        print("usage: ghostledger summary", file=sys.stderr)
        return 2
    files = []
    for d, dirs, names in os.walk(".beltatix"):
        dirs.sort()
        files += [os.path.join(d, n) for n in sorted(names) if n.endswith((".jsonl", ".json"))
                  and "ledger" in os.path.join(d, n)[len(".beltatix"):]]
    if not files:
        print("no session ledger under %s (looked for ledger *.jsonl / *.json files)" % os.path.abspath(".beltatix"))
        return 0
    sessions, totals, count, bad = set(), {}, 0, 0
    for p in files:
        try:
            rows = entries(p)
        except (OSError, ValueError):
            bad += 1
            continue
        for e in rows:
            if not isinstance(e, dict):
                continue
            count += 1
            sessions.add(str(e.get("session") or e.get("session_id") or "entry-%d" % count))
            for k, v in e.items():
                if "token" in k.lower() and isinstance(v, (int, float)) and not isinstance(v, bool):
                    totals[k] = totals.get(k, 0) + v
    print("ledger files: %d%s" % (len(files), " (%d unreadable)" % bad if bad else ""))
    for p in files:
        print("  " + p)
    print("entries: %d\nsessions: %d" % (count, len(sessions)))
    for k in sorted(totals):
        print("%s: %g" % (k, totals[k]))
    print("tokens (all fields): %g" % sum(totals.values()))
    return 0


if __name__ == "__main__":
    sys.exit(main())
