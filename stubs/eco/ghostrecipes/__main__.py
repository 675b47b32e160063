# Stand-in for the bundled ghostrecipes tool (eco.zip): a library folder of JSON recipes, one per file
# ({"id", "title", "description", "steps": [text or {"text"}]}); `list --library L --json`,
# `show <id> --library L`, `validate <id> --library L` (exit 1 with the reasons when invalid) and
# `render <id> --library L -o <file>` (Markdown).
import argparse
import json
import os
import sys


def load_all(lib):
    recipes = []
    for name in sorted(os.listdir(lib)) if os.path.isdir(lib) else []:
        if name.endswith(".json"):
            try:
                with open(os.path.join(lib, name), encoding="utf-8") as fh:
                    data = json.load(fh)
            except (OSError, ValueError) as e:
                data = e  # kept so validate can report it
            rid = data.get("id") if isinstance(data, dict) and isinstance(data.get("id"), str) else name[:-5]
            recipes.append((rid, name, data))
    return recipes


def problems(data):
    if isinstance(data, Exception):
        return ["unreadable: %s" % data]
    if not isinstance(data, dict):
        return ["not a JSON object"]
    out = []
    if not isinstance(data.get("title"), str) or not data["title"].strip():
        out.append("missing title")
    steps = data.get("steps")
    if not isinstance(steps, list) or not steps:
        out.append("steps must be a non-empty list")
    else:
        for i, s in enumerate(steps, 1):
            text = s.get("text") if isinstance(s, dict) else s
            if not isinstance(text, str) or not text.strip():
                out.append("step %d has no text" % i)
    return out


def main():
    ap = argparse.ArgumentParser(prog="ghostrecipes")
    ap.add_argument("verb", choices=["list", "show", "validate", "render"])
    ap.add_argument("id", nargs="?")
    ap.add_argument("--library", default="recipes")
    ap.add_argument("--json", action="store_true")
    ap.add_argument("-o")
    a = ap.parse_args()
    recipes = load_all(a.library)
    if a.verb == "list":
        print(json.dumps([{"id": rid, "file": name, "valid": not problems(d),
                           "title": d.get("title") if isinstance(d, dict) else None,
                           "steps": len(d.get("steps") or []) if isinstance(d, dict) else 0}
                          for rid, name, d in recipes]))
        return 0
    found = [r for r in recipes if a.id in (r[0], r[1], r[1][:-5])]
    if not found or (a.verb == "render" and not a.o):
        print("no recipe %r in %s" % (a.id, a.library) if not found else "render needs -o <file>", file=sys.stderr)
        return 2
    rid, name, data = found[0]
    bad = problems(data)
    if a.verb == "show":
        print(json.dumps(data, indent=2) if isinstance(data, dict) else "\n".join(bad))
        return 0 if isinstance(data, dict) else 2
    if bad:
        print("recipe %s is invalid:\n" % rid + "\n".join("- " + p for p in bad))
        return 1
    if a.verb == "validate":
        print("recipe %s is valid (%d steps)" % (rid, len(data["steps"])))
        return 0
    lines = ["# " + data["title"], ""]
    if isinstance(data.get("description"), str):
        lines += [data["description"], ""]
    lines += ["## Steps", ""]
    lines += ["%d. %s" % (i, s["text"] if isinstance(s, dict) else s) for i, s in enumerate(data["steps"], 1)]
    lines += ["", "_Recipe `%s` from %s._" % (rid, name), ""]
    with open(a.o, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines))
    print("rendered %s to %s" % (rid, a.o))
    return 0


if __name__ == "__main__":
    sys.exit(main())
