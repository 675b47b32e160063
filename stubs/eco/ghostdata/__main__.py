# Stand-in for the bundled ghostdata tool (eco.zip): `schema <file>` prints a CSV or JSON data
# file's fields, inferred types and row count; `pack <file> -o <dir>` writes <dir>/PROMPT.md with
# that schema and a few sample rows whose string values are redacted.
import argparse
import csv
import json
import os
import sys


def load(path):
    # Rows as dicts: CSV/TSV by extension, else JSON (a list, an object holding a list) or JSON Lines.
    with open(path, encoding="utf-8-sig", errors="replace", newline="") as f:
        text = f.read()
    if path.lower().endswith((".csv", ".tsv")):
        return "csv", list(csv.DictReader(text.splitlines(), delimiter="\t" if path.lower().endswith(".tsv") else ","))
    try:
        data = json.loads(text)
    except ValueError:
        return "jsonl", [json.loads(ln) for ln in text.splitlines() if ln.strip()]
    if isinstance(data, dict):
        data = next((v for v in data.values() if isinstance(v, list)), [data])
    return "json", data


def kind(v):
    # The type of one value; CSV text is read as a number or boolean where it parses as one.
    if isinstance(v, str):
        if v == "":
            return "null"
        if v.lower() in ("true", "false"):
            return "bool"
        for t, conv in (("int", int), ("float", float)):
            try:
                conv(v)
                return t
            except ValueError:
                pass
        return "string"
    return {bool: "bool", int: "int", float: "float", dict: "object", list: "array", type(None): "null"}.get(type(v), "string")


def schema(rows):
    fields = {}
    for r in rows:
        for k, v in (r.items() if isinstance(r, dict) else [("value", r)]):
            fields.setdefault(k, set()).add(kind(v))
    out = []
    for k, ts in fields.items():
        t = "|".join(sorted(ts - {"null"})) or "null"
        out.append("%s: %s%s" % (k, t, " (nullable)" if "null" in ts and t != "null" else ""))
    return out


def redact(v):
    if isinstance(v, dict):
        return {k: redact(x) for k, x in v.items()}
    if isinstance(v, list):
        return [redact(x) for x in v]
    return "<string>" if kind(v) == "string" else v


def main():
    ap = argparse.ArgumentParser(prog="ghostdata")
    ap.add_argument("verb", choices=["schema", "pack"])
    ap.add_argument("file")
    ap.add_argument("-o", dest="out")
    a = ap.parse_args()
    if a.verb == "pack" and not a.out:
        ap.error("pack needs -o <dir>")
    try:
        fmt, rows = load(a.file)
    except (OSError, ValueError) as e:
        print("cannot read %s as CSV or JSON data: %s" % (a.file, e), file=sys.stderr)
        return 2
    head = ["file: %s (%s)" % (os.path.basename(a.file), fmt), "rows: %d" % len(rows)]
    fields = schema(rows)
    text = "\n".join(head + ["fields (%d):" % len(fields)] + ["  " + f for f in fields])
    if a.verb == "schema":
        print(text)
        return 0
    sample = [json.dumps(redact(r), ensure_ascii=False) for r in rows[:5]]
    md = ["# Data: %s" % os.path.basename(a.file), "", "## Schema", "", text, "",
          "## Sample rows (%d of %d, string values redacted)" % (len(sample), len(rows)), "", "```"] + sample + ["```", ""]
    try:
        os.makedirs(a.out, exist_ok=True)
        with open(os.path.join(a.out, "PROMPT.md"), "w", encoding="utf-8") as f:
            f.write("\n".join(md))
    except OSError as e:
        print("cannot write the pack: %s" % e, file=sys.stderr)
        return 2
    print("wrote %s\n%s" % (os.path.join(a.out, "PROMPT.md"), text))
    return 0


if __name__ == "__main__":
    sys.exit(main())
