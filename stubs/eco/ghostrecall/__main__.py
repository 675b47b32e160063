# Stand-in for the bundled ghostrecall tool (eco.zip): `scan <root> --json` lists what earlier sessions
# left in <root>/.beltatix (replays, slices, packs, handoffs); `recall <root> --task T --json` ranks the
# workspace files by the task's words; `bundle <root> --task T --fit N -o <dir>` writes PROMPT.md with
# the best-matching files within about N tokens (4 characters a token) and manifest.json.
import argparse
import json
import os
import re
import sys

STOP = {"the", "and", "to", "of", "in", "on", "for", "with", "is", "it", "an", "at", "be", "or", "from"}


def scan(root):
    base, items = os.path.join(root, ".beltatix"), []
    names = sorted(os.listdir(base)) if os.path.isdir(base) else []
    for name in names:
        p = os.path.join(base, name)
        if name == "replay" and os.path.isdir(p):
            for f in sorted(os.listdir(p)):
                if f.endswith(".json"):
                    try:
                        task = json.load(open(os.path.join(p, f), encoding="utf-8")).get("task")
                    except (OSError, ValueError, AttributeError):
                        task = None
                    items.append({"kind": "replay", "path": ".beltatix/replay/" + f, "task": task,
                                  "mtime": int(os.path.getmtime(os.path.join(p, f)))})
            continue
        kind = "slice" if name == "slice" else "handoff" if name == "handoff" else \
            "pack" if "pack" in name or name in ("primer", "recall", "review") else None
        if kind and os.path.isdir(p):
            files = sum(len(fs) for _, _, fs in os.walk(p))
            items.append({"kind": kind, "path": ".beltatix/" + name, "files": files,
                          "mtime": int(os.path.getmtime(p))})
    items.sort(key=lambda i: -i["mtime"])  # newest first
    return items


def ranked(root, task):
    words = sorted(set(w for w in re.findall(r"[a-z0-9]+", task.lower()) if len(w) > 1 and w not in STOP))
    out = []
    for d, dirs, files in os.walk(root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        for name in sorted(f for f in files if not f.startswith(".")):
            p = os.path.join(d, name)
            if os.path.getsize(p) > 1000000:
                continue
            try:
                text = open(p, encoding="utf-8").read()
            except (OSError, UnicodeDecodeError):
                continue  # binary or unreadable
            rel = os.path.relpath(p, root).replace(os.sep, "/")
            low = text.lower()
            # a word in the path counts 5, each occurrence in the text 1 (at most 20 a word)
            score = sum(5 * (w in rel.lower()) + min(20, low.count(w)) for w in words)
            out.append({"path": rel, "score": score, "tokens": len(text) // 4 + 1, "text": text})
    out.sort(key=lambda f: (-f["score"], f["path"]))
    return words, out


def main():
    ap = argparse.ArgumentParser(prog="ghostrecall")
    ap.add_argument("verb", choices=["scan", "recall", "bundle"])
    ap.add_argument("root")
    ap.add_argument("--json", action="store_true")
    ap.add_argument("--task", default="")
    ap.add_argument("--fit", type=int, default=6000)
    ap.add_argument("-o")
    a = ap.parse_args()
    if not os.path.isdir(a.root) or (a.verb == "bundle" and not a.o):
        print("ghostrecall: need a root folder (and -o for bundle)", file=sys.stderr)
        return 2
    if a.verb == "scan":
        print(json.dumps(scan(a.root)))
        return 0
    words, files = ranked(a.root, a.task)
    if a.verb == "recall":
        hits = [{k: f[k] for k in ("path", "score", "tokens")} for f in files if f["score"] > 0]
        print(json.dumps({"words": words, "scanned": len(files), "files": hits[:20]}))
        return 0
    # bundle: best matches first (all files when the task has no words) while they fit the budget
    used, kept = 0, []
    for f in files:
        if (f["score"] > 0 or not words) and used + f["tokens"] <= a.fit:
            kept.append(f)
            used += f["tokens"]
    lines = ["# Task", "", a.task or "(no task given)", "", "# Context", ""]
    for f in kept:
        lines += ["## " + f["path"], "", "```", f["text"].rstrip("\n"), "```", ""]
    if not kept:
        lines.append("No workspace file matched the task within the budget.")
    os.makedirs(a.o, exist_ok=True)
    with open(os.path.join(a.o, "PROMPT.md"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")
    man = {"totals": {"files": len(kept), "tokens": used, "budget": a.fit, "scanned": len(files)},
           "task": a.task, "files": [{"path": f["path"], "score": f["score"], "tokens": f["tokens"]} for f in kept]}
    with open(os.path.join(a.o, "manifest.json"), "w", encoding="utf-8") as fh:
        json.dump(man, fh, indent=2)
    print("wrote %s (%d files, ~%d tokens)" % (os.path.join(a.o, "PROMPT.md"), len(kept), used))
    return 0


if __name__ == "__main__":
    sys.exit(main())
