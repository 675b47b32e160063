# Stand-in for the bundled ghostslice tool (eco.zip): `export <root> -o <dir> --mode M --fit N` writes
# the sliced workspace files under <dir>/files/ and <dir>/manifest.json (with the test files that mode
# strip-tests leaves out). Tokens are counted as 4 characters each; files are taken in path order while
# they fit the budget N.
import argparse
import json
import os
import re
import sys

DEF = re.compile(r"^\s*(?:(?:export|public|private|protected|static|abstract|final|async|pub|default)\s+)*"
                 r"(?:def|class|interface|enum|struct|trait|impl|fn|func|function|type|record)\b")
JAVA_METHOD = re.compile(r"^\s*(?:public|private|protected|static)[\w<>\[\], ]*\s\w+\s*\([^;]*$")
IMPORT = re.compile(r"^\s*(?:import|from|package|#include|use|require)\b")
TEST = re.compile(r"(^|/)(tests?|__tests__)/|(^|/)test_[^/]*$|_test\.\w+$|Tests?\.\w+$|\.(test|spec)\.\w+$")


def slice_text(rel, text, mode):
    lines = text.splitlines()
    if mode == "full":
        return text
    if mode == "strip-tests":
        return None if TEST.search(rel) else text
    if mode == "headings":
        keep = [l for l in lines if re.match(r"#{1,6} ", l)] if rel.endswith(".md") else []
    else:
        keep = [l for l in lines if DEF.match(l) or JAVA_METHOD.match(l)
                or (mode == "structure" and IMPORT.match(l))]
        if mode == "interfaces":
            # public surface only: no private members and no _underscore names
            keep = [l for l in keep if "private" not in l and not re.search(r"\b(def|fn|func|function)\s+_", l)]
    return "\n".join(keep) + "\n" if keep else None


def main():
    ap = argparse.ArgumentParser(prog="ghostslice")
    ap.add_argument("verb", choices=["export"])
    ap.add_argument("root")
    ap.add_argument("-o", required=True)
    ap.add_argument("--mode", default="signatures",
                    choices=["full", "signatures", "interfaces", "structure", "headings", "strip-tests"])
    ap.add_argument("--fit", type=int, default=6000)
    a = ap.parse_args()
    if not os.path.isdir(a.root):
        print("not a folder: " + a.root, file=sys.stderr)
        return 2
    files, dropped, stripped, total_orig, total_sliced = [], [], [], 0, 0
    for d, dirs, names in os.walk(a.root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        for name in sorted(n for n in names if not n.startswith(".")):
            p = os.path.join(d, name)
            try:
                text = open(p, encoding="utf-8").read() if os.path.getsize(p) <= 1000000 else None
            except (OSError, UnicodeDecodeError):
                text = None  # binary or unreadable
            if text is None:
                continue
            rel = os.path.relpath(p, a.root).replace(os.sep, "/")
            sliced = slice_text(rel, text, a.mode)
            if sliced is None:
                if a.mode == "strip-tests":
                    stripped.append(rel)  # a test file, left out whole
                continue
            orig, tok = len(text) // 4 + 1, len(sliced) // 4 + 1
            total_orig += orig
            if total_sliced + tok > a.fit:
                dropped.append(rel)  # over the budget
                continue
            total_sliced += tok
            out = os.path.join(a.o, "files", rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "w", encoding="utf-8") as fh:
                fh.write(sliced)
            files.append({"path": rel, "slice": "files/" + rel, "original_tokens": orig, "sliced_tokens": tok})
    man = {"mode": a.mode, "files": files, "total_original_tokens": total_orig,
           "total_sliced_tokens": total_sliced, "fit": {"budget": a.fit, "fitted": not dropped, "dropped": dropped},
           "stripped": stripped}
    os.makedirs(a.o, exist_ok=True)
    with open(os.path.join(a.o, "manifest.json"), "w", encoding="utf-8") as fh:
        json.dump(man, fh, indent=2)
    print("sliced %d files (%s): %d of %d tokens, %d over the budget of %d"
          % (len(files), a.mode, total_sliced, total_orig, len(dropped), a.fit))
    return 0


if __name__ == "__main__":
    sys.exit(main())
