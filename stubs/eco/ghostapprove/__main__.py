# Stand-in for the bundled ghostapprove tool (eco.zip): an approval queue that never executes.
# A store folder holds one JSON file per request (requests/<id>.json) and an audit log
# (audit.jsonl) of decisions, each entry chained to the one before by SHA-256.
import argparse, hashlib, json, os, sys, time


def digest(obj):
    return hashlib.sha256(json.dumps(obj, sort_keys=True, separators=(",", ":")).encode()).hexdigest()


def fail(msg, code=2):
    print("ghostapprove: " + msg, file=sys.stderr)
    sys.exit(code)


def load(path):
    try:
        with open(path, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError) as e:
        fail("cannot read %s: %s" % (path, e))


def save(path, obj):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(obj, f, indent=1)


def audit(store):
    path = os.path.join(store, "audit.jsonl")
    if not os.path.isfile(path):
        return []
    with open(path, encoding="utf-8") as f:
        return [json.loads(ln) for ln in f if ln.strip()]


def main():
    p = argparse.ArgumentParser(prog="ghostapprove")
    p.add_argument("cmd", choices=["ingest", "list", "show", "approve", "deny", "verify"])
    p.add_argument("target", nargs="?", default="")
    p.add_argument("--store", required=True)
    p.add_argument("--status", default="")
    p.add_argument("--hash", default="")
    p.add_argument("--by", default="")
    p.add_argument("--json", action="store_true")  # output is always JSON
    a = p.parse_args()
    reqs = os.path.join(a.store, "requests")
    rpath = os.path.join(reqs, os.path.basename(a.target) + ".json")
    if a.cmd == "ingest":
        content = load(a.target)
        if not isinstance(content, dict):
            fail("a request must be a JSON object")
        h = digest(content)
        rid = hashlib.sha256((h + str(time.time_ns())).encode()).hexdigest()[:12]
        rec = {"id": rid, "status": "pending", "hash": h, "created": int(time.time()), "content": content}
        save(os.path.join(reqs, rid + ".json"), rec)
        print(json.dumps(rec))
    elif a.cmd == "list":
        names = sorted(os.listdir(reqs)) if os.path.isdir(reqs) else []
        recs = sorted((load(os.path.join(reqs, n)) for n in names if n.endswith(".json")), key=lambda r: r["created"])
        print(json.dumps([r for r in recs if not a.status or r["status"] == a.status]))
    elif a.cmd == "show":
        if not a.target or not os.path.isfile(rpath):
            fail("no request with id %r" % a.target)
        print(json.dumps(load(rpath)))
    elif a.cmd in ("approve", "deny"):
        if not a.target or not os.path.isfile(rpath):
            fail("no request with id %r" % a.target)
        rec = load(rpath)
        # Only a pending request whose content still has the hash the decider saw is decided.
        if rec["status"] != "pending":
            fail("request %s is already %s" % (a.target, rec["status"]), 1)
        if a.hash != rec["hash"] or digest(rec["content"]) != rec["hash"]:
            fail("hash mismatch: request %s is not the content that was shown" % a.target, 1)
        log = audit(a.store)
        entry = {"seq": len(log) + 1, "ts": int(time.time()), "id": rec["id"], "decision": a.cmd,
                 "by": a.by, "hash": rec["hash"], "prev": log[-1]["entry_hash"] if log else ""}
        entry["entry_hash"] = digest(entry)
        with open(os.path.join(a.store, "audit.jsonl"), "a", encoding="utf-8") as f:
            f.write(json.dumps(entry, sort_keys=True) + "\n")
        rec.update(status="approved" if a.cmd == "approve" else "denied", decided_by=a.by, decided_at=entry["ts"])
        save(rpath, rec)
        print(json.dumps(rec))
    else:
        try:
            log = audit(a.store)
        except ValueError as e:
            fail("audit log BROKEN: unreadable line (%s)" % e, 1)
        prev = ""
        for e in log:
            body = {k: v for k, v in e.items() if k != "entry_hash"}
            if e.get("prev") != prev or digest(body) != e.get("entry_hash"):
                fail("audit log BROKEN at entry %s (%s of request %s)" % (e.get("seq"), e.get("decision"), e.get("id")), 1)
            prev = e["entry_hash"]
        print("audit log OK: %d decision(s) chained by SHA-256%s" % (len(log), ", head " + prev[:16] if prev else ""))


main()
