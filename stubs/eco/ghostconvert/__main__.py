# Stand-in for the bundled ghostconvert tool (eco.zip): `convert <bundle> --to T -o <out> [--force]`
# turns a slice bundle (manifest.json + files/) into agent instructions for T (agents, cursor, copilot,
# generic; all = one folder per target) plus LOSSES.md; `verify <bundle> <out> --to T` exits 0 when
# every sliced file is represented in the output and 1 with the reason when not.
import argparse
import json
import os
import shutil
import sys

TARGETS = {"agents": "AGENTS.md", "cursor": ".cursor/rules/project.mdc",
           "copilot": ".github/copilot-instructions.md", "generic": "INSTRUCTIONS.md"}


def load(bundle):
    with open(os.path.join(bundle, "manifest.json"), encoding="utf-8") as fh:
        return json.load(fh)


def convert(bundle, man, to, out):
    body = ["Project context for coding agents, sliced in mode `%s`." % man.get("mode", "?"), ""]
    for f in man["files"]:
        with open(os.path.join(bundle, f.get("slice", f["path"])), encoding="utf-8") as fh:
            text = fh.read().rstrip("\n")
        body += ["### " + f["path"], "", "````", text, "````", ""]
    if to == "cursor":
        head = ["---", "description: Project context from a slice bundle", "globs:", "alwaysApply: true", "---", ""]
    else:
        head = ["# Project instructions", ""]
    dest = os.path.join(out, TARGETS[to])
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "w", encoding="utf-8") as fh:
        fh.write("\n".join(head + body))
    # what the instruction file cannot carry from the bundle
    loss = ["# Losses converting the slice to " + to, "", "## Token counts",
            "", "Per-file token counts (%d sliced of %d original) are not kept."
            % (man.get("total_sliced_tokens", 0), man.get("total_original_tokens", 0)), ""]
    dropped = man.get("fit", {}).get("dropped") or []
    if dropped:
        loss += ["## Files over the budget", ""] + ["- " + p for p in dropped] + [""]
    if man.get("mode") == "strip-tests" and man.get("stripped"):
        loss += ["## Test files left out", ""] + ["- " + p for p in man["stripped"]] + [""]
    elif man.get("mode") not in ("full", "strip-tests"):
        loss += ["## Code outside the slice", "", "Mode `%s` kept only part of each file." % man.get("mode"), ""]
    if to == "cursor":
        loss += ["## Per-file scoping", "", "One always-applied rule; no globs per file.", ""]
    with open(os.path.join(out, "LOSSES.md"), "w", encoding="utf-8") as fh:
        fh.write("\n".join(loss))


def main():
    ap = argparse.ArgumentParser(prog="ghostconvert")
    ap.add_argument("verb", choices=["convert", "verify"])
    ap.add_argument("bundle")
    ap.add_argument("out", nargs="?")
    ap.add_argument("--to", required=True, choices=sorted(TARGETS) + ["all"])
    ap.add_argument("-o", dest="dest")
    ap.add_argument("--force", action="store_true")
    a = ap.parse_args()
    out = a.dest if a.verb == "convert" else a.out
    try:
        man = load(a.bundle)
    except (OSError, ValueError) as e:
        print("cannot read the slice bundle: %s" % e, file=sys.stderr)
        return 2
    if not out:
        print("no output folder given", file=sys.stderr)
        return 2
    targets = sorted(TARGETS) if a.to == "all" else [a.to]
    dirs = {t: os.path.join(out, t) if a.to == "all" else out for t in targets}
    if a.verb == "convert":
        if os.path.isdir(out) and os.listdir(out):
            if not a.force:
                print(out + " is not empty - pass --force to overwrite", file=sys.stderr)
                return 2
            shutil.rmtree(out)
        for t in targets:
            convert(a.bundle, man, t, dirs[t])
        print("converted %d files to %s in %s" % (len(man["files"]), a.to, out))
        return 0
    missing = []
    for t in targets:
        try:
            with open(os.path.join(dirs[t], TARGETS[t]), encoding="utf-8") as fh:
                text = fh.read()
        except OSError:
            missing.append("%s: %s is missing" % (t, TARGETS[t]))
            continue
        missing += ["%s: %s not represented" % (t, f["path"]) for f in man["files"]
                    if "### " + f["path"] + "\n" not in text]
    if missing:
        print("\n".join(missing))
        return 1
    print("verified: all %d sliced files are represented for %s" % (len(man["files"]), ", ".join(targets)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
