# Stand-in for the bundled ghostscope tool (eco.zip): says what a change touches. It reads
# a unified diff (--diff) and writes <out>/REVIEW.md: a one-line heading, then per file the
# lines added and removed and the functions or sections its hunks fall in or change.
import argparse, json, os, re, sys

# A definition line: Python, JS/TS, Go, Rust, C-like (Java, C, Kotlin) signatures, Markdown headings;
# a statement that calls something (with open(p) as f:, raise Error(x), await f(x)) is none.
DEF = re.compile(r"^\s*(?:(?:export|async|pub)\s+)*(?:def|class|function|func|fn|interface|struct|enum)\s+\w"
                 r"|^\s*(?!(?:async\s+)?(?:return|new|else|if|elif|for|while|switch|case|catch|throw|raise|with|except|assert"
                 r"|await|yield|del|from|import|defer|go)\b)(?:[\w.<>\[\],]+\s+)+\w+\s*\([^;]*$"
                 r"|^#{1,6}\s+\S")


def enclosing(root, path, line, cache):
    # The nearest definition at or above a line of the file as it is now in the workspace.
    if path not in cache:
        try:
            with open(os.path.join(root, path), encoding="utf-8", errors="replace") as f:
                cache[path] = f.read().splitlines()
        except OSError:
            cache[path] = []
    for ln in reversed(cache[path][:line]):
        if DEF.match(ln):
            return ln.strip()[:100]
    return ""


def main():
    p = argparse.ArgumentParser(prog="ghostscope")
    p.add_argument("cmd", choices=["pack"])
    p.add_argument("root")
    p.add_argument("-o", dest="out", required=True)
    p.add_argument("--diff", required=True)
    p.add_argument("--json", action="store_true")
    a = p.parse_args()
    try:
        if not os.path.isdir(a.root):
            raise OSError("not a folder: " + a.root)
        with open(a.diff, encoding="utf-8", errors="replace") as f:
            lines = f.read().splitlines()
    except OSError as e:
        print("ghostscope: cannot read the input: %s" % e, file=sys.stderr)
        sys.exit(2)
    files, cache, path, cur, hunks, new, header, fresh = {}, {}, "", None, 0, 0, "", False
    for ln in lines:
        if ln.startswith("diff --git "):
            path = ln.split(" b/", 1)[-1]
            cur = files.setdefault(path, {"added": 0, "removed": 0, "names": []})
        elif cur is None or ln.startswith(("+++ ", "--- ")):
            continue
        elif ln.startswith("@@"):
            # New-file start line, and the section git names after the second @@.
            hunks, new = hunks + 1, int(re.search(r"\+(\d+)", ln).group(1))
            header, fresh = ln.split("@@", 2)[-1].strip(), True
        elif ln[:1] in ("+", "-", " "):
            if ln[0] != " ":
                cur["added" if ln[0] == "+" else "removed"] += 1
                names = [ln[1:].strip()[:100]] if DEF.match(ln[1:]) else []
                if fresh:
                    # The first line of a run of changes: where it falls in the file, else git's header.
                    names.insert(0, enclosing(a.root, path, new - (ln[0] == "-"), cache) or header)
                for n in names:
                    if n and n not in cur["names"]:
                        cur["names"].append(n)
            fresh = ln[0] == " "
            new += ln[0] != "-"
    added = sum(f["added"] for f in files.values())
    removed = sum(f["removed"] for f in files.values())
    head = "# Scope: %d file(s), %d hunk(s), +%d -%d in %s" % (
        len(files), hunks, added, removed, ", ".join(files) or "nothing")
    md = [head, "", "What the change (%s) touches in %s:" % (os.path.basename(a.diff), a.root), ""]
    for n, f in files.items():
        md.append("- `%s`: +%d -%d" % (n, f["added"], f["removed"]))
        md += ["  - %s" % x for x in f["names"]]
    os.makedirs(a.out, exist_ok=True)
    report = os.path.join(a.out, "REVIEW.md")
    with open(report, "w", encoding="utf-8") as f:
        f.write("\n".join(md) + "\n")
    print(json.dumps({"scope": head[2:], "files": files, "hunks": hunks, "report": report}))


main()
