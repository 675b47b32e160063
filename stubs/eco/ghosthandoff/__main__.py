# Stand-in for the bundled ghosthandoff tool (eco.zip): `pack <root> -o <dir> [--force]` writes
# <dir>/HANDOFF.md, where the work stands: branch, uncommitted changes and recent commits from the
# `git` on PATH when the root is a repository, recently changed files otherwise. Propose-only.
import argparse
import os
import subprocess
import sys
import time


def git(root, *args):
    try:
        r = subprocess.run(["git", "-C", root] + list(args), capture_output=True, text=True, timeout=60)
    except (OSError, subprocess.TimeoutExpired):
        return None
    return r.stdout.rstrip() if r.returncode == 0 else None


def main():
    ap = argparse.ArgumentParser(prog="ghosthandoff")
    sub = ap.add_subparsers(dest="verb", required=True)
    p = sub.add_parser("pack")
    p.add_argument("root")
    p.add_argument("-o", required=True)
    p.add_argument("--force", action="store_true")
    a = ap.parse_args()
    if not os.path.isdir(a.root):
        print("not a folder: " + a.root, file=sys.stderr)
        return 2
    doc = os.path.join(a.o, "HANDOFF.md")
    if os.path.exists(doc) and not a.force:
        print(doc + " exists - pass --force to overwrite", file=sys.stderr)
        return 2
    lines = ["# Handoff: " + os.path.basename(os.path.abspath(a.root)), "",
             "Written %s. Nothing was changed; this only proposes where to pick up." % time.strftime("%Y-%m-%d %H:%M"), ""]
    if git(a.root, "rev-parse", "--is-inside-work-tree") == "true":
        branch = git(a.root, "rev-parse", "--abbrev-ref", "HEAD") or "(no commits yet)"
        status = git(a.root, "status", "--porcelain") or ""
        log = git(a.root, "log", "--oneline", "-n", "10") or ""
        lines += ["## Branch", "", branch, "", "## Uncommitted changes", ""]
        lines += ["- `%s` %s" % (s[:2].strip(), s[3:]) for s in status.splitlines()] or ["None - the tree is clean."]
        lines += ["", "## Recent commits", ""] + (["- " + c for c in log.splitlines()] or ["No commits yet."])
    else:
        # not a repository: the most recently modified files
        found = []
        for d, dirs, files in os.walk(a.root):
            dirs[:] = [x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__")]
            for name in files:
                f = os.path.join(d, name)
                found.append((os.path.getmtime(f), os.path.relpath(f, a.root)))
        found.sort(reverse=True)
        lines += ["## Recently changed files", "", "Not a git repository; newest files first.", ""]
        lines += ["- %s (%s)" % (rel, time.strftime("%Y-%m-%d %H:%M", time.localtime(t))) for t, rel in found[:15]]
        if not found:
            lines.append("No files yet.")
    os.makedirs(a.o, exist_ok=True)
    with open(doc, "w", encoding="utf-8") as fh:
        fh.write("\n".join(lines) + "\n")
    print("wrote " + doc)
    return 0


if __name__ == "__main__":
    sys.exit(main())
