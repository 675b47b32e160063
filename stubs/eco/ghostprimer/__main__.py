# Stand-in for the bundled ghostprimer tool (eco.zip): `build <root> -o <dir>` writes <dir>/PRIMER.md,
# a first-session starter (README opening, layout, languages by file count); `check <dir>` prints one
# JSON object saying whether the bundle is complete, exit 0 when it is and 1 when not.
import argparse
import json
import os
import sys

LANGS = {".py": "Python", ".java": "Java", ".kt": "Kotlin", ".js": "JavaScript", ".ts": "TypeScript",
         ".c": "C", ".h": "C", ".cpp": "C++", ".go": "Go", ".rs": "Rust", ".rb": "Ruby", ".php": "PHP",
         ".sh": "Shell", ".html": "HTML", ".css": "CSS", ".md": "Markdown", ".json": "JSON",
         ".xml": "XML", ".yml": "YAML", ".yaml": "YAML", ".toml": "TOML", ".sql": "SQL"}


def walk(root):
    for d, dirs, files in os.walk(root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        for name in sorted(files):
            if not name.startswith("."):
                yield os.path.relpath(os.path.join(d, name), root)


def build(root, out):
    files = list(walk(root))
    readme = next((f for f in files if "/" not in f and f.lower().startswith("readme")), None)
    lines = ["# Primer: " + os.path.basename(os.path.abspath(root)), "", "## README", ""]
    if readme:
        with open(os.path.join(root, readme), encoding="utf-8", errors="replace") as fh:
            opening = fh.read().strip().split("\n\n")[:3]  # the first three paragraphs
        lines += ["From " + readme + ":", "", "\n\n".join(opening)]
    else:
        lines.append("No README at the top of the project.")
    # layout: each top-level entry with the number of files under it
    top = {}
    for f in files:
        head = f.split("/")[0] + ("/" if "/" in f else "")
        top[head] = top.get(head, 0) + 1
    lines += ["", "## Layout", ""] + ["- %s (%d file%s)" % (k, n, "" if n == 1 else "s") if k.endswith("/")
                                      else "- " + k for k, n in sorted(top.items())]
    langs = {}
    for f in files:
        lang = LANGS.get(os.path.splitext(f)[1].lower())
        if lang:
            langs[lang] = langs.get(lang, 0) + 1
    lines += ["", "## Languages", ""] + ["- %s: %d" % kv for kv in sorted(langs.items(), key=lambda kv: -kv[1])]
    if not langs:
        lines.append("No known source languages.")
    lines += ["", "%d files in all." % len(files), ""]
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "PRIMER.md"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines))
    print("wrote " + os.path.join(out, "PRIMER.md"))
    return 0


def check(out):
    path = os.path.join(out, "PRIMER.md")
    text = open(path, encoding="utf-8", errors="replace").read() if os.path.isfile(path) else ""
    # complete = PRIMER.md present with each of its sections
    missing = [s for s in ("# Primer", "## README", "## Layout", "## Languages") if s not in text]
    if not text:
        missing = ["PRIMER.md"]
    print(json.dumps({"bundle": out, "complete": not missing, "missing": missing}))
    return 0 if not missing else 1


def main():
    ap = argparse.ArgumentParser(prog="ghostprimer")
    sub = ap.add_subparsers(dest="verb", required=True)
    b = sub.add_parser("build")
    b.add_argument("root")
    b.add_argument("-o", required=True)
    sub.add_parser("check").add_argument("dir")
    a = ap.parse_args()
    if a.verb == "build":
        if not os.path.isdir(a.root):
            print("not a folder: " + a.root, file=sys.stderr)
            return 2
        return build(a.root, a.o)
    return check(a.dir)


if __name__ == "__main__":
    sys.exit(main())
