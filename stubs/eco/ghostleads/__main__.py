# Stand-in for the bundled ghostleads tool (eco.zip): a JSON store of leads (--store, a JSON array of
# objects keyed by "name"); `import <csv|json>`, `list --json`, `score --json` (a score from the fields
# each lead fills) and `pack --lead NAME --out <dir>` (a Markdown draft, <stamp>-<name>.md; nothing is
# ever sent).
import argparse
import csv
import datetime
import json
import os
import re
import sys

FIELDS = ["company", "email", "phone", "website", "role", "location", "notes"]


def read_store(path):
    if not os.path.isfile(path):
        return []
    with open(path, encoding="utf-8") as fh:
        return json.load(fh)


def score(lead):
    filled = [f for f in FIELDS if str(lead.get(f) or "").strip()]
    return {"name": lead["name"], "score": round(100 * len(filled) / len(FIELDS)),
            "filled": filled, "missing": [f for f in FIELDS if f not in filled]}


def main():
    ap = argparse.ArgumentParser(prog="ghostleads")
    ap.add_argument("verb", choices=["import", "list", "score", "pack"])
    ap.add_argument("source", nargs="?")
    ap.add_argument("--store", default="leads.json")
    ap.add_argument("--json", action="store_true")
    ap.add_argument("--lead")
    ap.add_argument("--out")
    a = ap.parse_args()
    try:
        leads = read_store(a.store)
        if a.verb == "import":
            with open(a.source, encoding="utf-8", newline="") as fh:
                rows = json.load(fh) if a.source.lower().endswith(".json") else list(csv.DictReader(fh))
    except (OSError, ValueError, TypeError) as e:
        print("ghostleads: cannot read input: %s" % e, file=sys.stderr)
        return 2
    if a.verb == "import":
        rows = rows.get("leads", []) if isinstance(rows, dict) else rows
        by_name = {l["name"].lower(): l for l in leads}
        added = updated = skipped = 0
        for row in rows:
            # lower-case keys, empty values left out
            row = {str(k).strip().lower(): str(v).strip() for k, v in row.items() if k and str(v or "").strip()} \
                if isinstance(row, dict) else {}
            if not row.get("name"):
                skipped += 1
                continue
            old = by_name.get(row["name"].lower())
            if old:
                old.update(row)
                updated += 1
            else:
                by_name[row["name"].lower()] = row
                leads.append(row)
                added += 1
        with open(a.store, "w", encoding="utf-8") as fh:
            json.dump(leads, fh, indent=2)
        print("imported %d new, %d updated, %d skipped (no name); the store has %d leads"
              % (added, updated, skipped, len(leads)))
        return 0
    if a.verb == "list":
        print(json.dumps(leads))
        return 0
    if a.verb == "score":
        print(json.dumps(sorted((score(l) for l in leads), key=lambda s: -s["score"])))
        return 0
    lead = next((l for l in leads if a.lead and l["name"].lower() == a.lead.strip().lower()), None)
    if not lead or not a.out:
        print("no lead named %r in the store" % a.lead if not lead else "pack needs --out <dir>", file=sys.stderr)
        return 2
    s = score(lead)
    who = lead["name"] + (" at " + lead["company"] if lead.get("company") else "")
    lines = ["# Draft for " + who, "", "Draft only - nothing was sent.", "", "## Lead", ""]
    lines += ["- %s: %s" % (k, v) for k, v in lead.items() if v]
    lines += ["", "## Draft message", "", "To: " + lead.get("email", "(no email on file)"), "",
              "Hello " + lead["name"].split()[0] + ",", ""]
    if lead.get("role") or lead.get("company"):
        role = " as " + lead["role"] if lead.get("role") else ""
        lines.append("I'm writing to you%s%s." % (role, " at " + lead["company"] if lead.get("company") else ""))
    if lead.get("notes"):
        lines.append("Following up on: " + lead["notes"])
    lines += ["", "Best regards,", "", "## Gaps", "",
              "Score %d; missing: %s" % (s["score"], ", ".join(s["missing"]) or "nothing"), ""]
    os.makedirs(a.out, exist_ok=True)
    # a time stamp first, so that pack names sort in the order written
    stamp = datetime.datetime.now().strftime("%Y%m%d-%H%M%S-%f")
    path = os.path.join(a.out, stamp + "-" + re.sub(r"[^A-Za-z0-9_.-]+", "_", lead["name"]) + ".md")
    with open(path, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines))
    print("wrote " + path)
    return 0


if __name__ == "__main__":
    sys.exit(main())
