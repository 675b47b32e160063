# Stand-in for the bundled ghostreview tool (eco.zip): a plain-English verdict over
# `git diff HEAD` in a workspace, written to <out>/REVIEW.md. Exit 0 when nothing stands
# out, 1 when something does, 2 when it cannot run.
import argparse, json, os, re, subprocess, sys

# Added lines that deserve a second look, with the reason shown in the report.
RISKY = [
    (re.compile(r"(password|passwd|secret|api[_-]?key|token)\s*[:=]\s*['\"][^'\"]+['\"]", re.I), "a hard-coded secret"),
    (re.compile(r"BEGIN [A-Z ]*PRIVATE KEY|AKIA[0-9A-Z]{16}"), "a private key or cloud key"),
    (re.compile(r"\b(eval|exec)\s*\(|os\.system\s*\(|shell\s*=\s*True|Runtime\.getRuntime\(\)\.exec"), "code or shell execution"),
    (re.compile(r"rm\s+-rf\s|DROP\s+TABLE|verify\s*=\s*False", re.I), "a destructive or unsafe operation"),
]
BIG = 400  # a change larger than this many lines is flagged as hard to review


def main():
    p = argparse.ArgumentParser(prog="ghostreview")
    p.add_argument("cmd", choices=["review"])
    p.add_argument("root")
    p.add_argument("-o", dest="out", required=True)
    p.add_argument("--json", action="store_true")
    a = p.parse_args()
    try:
        r = subprocess.run(["git", "diff", "HEAD"], cwd=a.root, capture_output=True, text=True, errors="replace")
    except OSError as e:
        r = subprocess.CompletedProcess([], 2, "", str(e))
    if r.returncode != 0:
        print("ghostreview: git diff HEAD failed: " + r.stderr.strip()[:300], file=sys.stderr)
        sys.exit(2)
    files, risks, path, line = {}, [], None, 0
    for ln in r.stdout.splitlines():
        if ln.startswith("diff --git "):
            path = ln.split(" b/", 1)[-1]
            files[path] = [0, 0, ""]
        elif ln.startswith("deleted file"):
            files[path][2] = "deleted"
            risks.append("%s: the file is deleted" % path)
        elif ln.startswith("new file"):
            files[path][2] = "new"
        elif ln.startswith("Binary files"):
            files[path][2] = "binary"
        elif ln.startswith("@@"):
            line = int(re.search(r"\+(\d+)", ln).group(1))
        elif ln.startswith("+") and not ln.startswith("+++"):
            files[path][0] += 1
            for rx, why in RISKY:
                if rx.search(ln):
                    risks.append("%s:%d: %s - `%s`" % (path, line, why, ln[1:].strip()[:100]))
            line += 1
        elif ln.startswith("-") and not ln.startswith("---"):
            files[path][1] += 1
        elif ln.startswith(" "):
            line += 1
    added, removed = sum(f[0] for f in files.values()), sum(f[1] for f in files.values())
    if added + removed > BIG:
        risks.append("the change is large (%d lines), so it is hard to review in one go" % (added + removed))
    if not files:
        verdict = "No changes against HEAD: nothing to review."
    elif risks:
        verdict = "Look closer: %d thing(s) stand out in this change." % len(risks)
    else:
        verdict = "Nothing stands out: the change looks routine."
    md = ["# " + verdict, "",
          "Review of git diff HEAD: %d file(s) changed, %d line(s) added, %d removed." % (len(files), added, removed), ""]
    md += ["- `%s`: +%d -%d%s" % (n, f[0], f[1], " (%s)" % f[2] if f[2] else "") for n, f in files.items()]
    if risks:
        md += ["", "## What looks risky", ""] + ["- " + x for x in risks]
    os.makedirs(a.out, exist_ok=True)
    report = os.path.join(a.out, "REVIEW.md")
    with open(report, "w", encoding="utf-8") as f:
        f.write("\n".join(md) + "\n")
    print(json.dumps({"verdict": verdict, "files": len(files), "added": added, "removed": removed,
                      "risks": risks, "report": report}))
    sys.exit(1 if risks else 0)


main()
