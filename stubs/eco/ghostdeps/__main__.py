# Stand-in for the bundled ghostdeps tool (eco.zip): `pack <root>` sets the dependencies declared
# in requirements.txt and package.json against the modules the code imports, as evidence only.
import json
import os
import re
import sys

PY_IMPORT = re.compile(r"^\s*(?:from\s+([\w.]+)\s+import|import\s+([\w.]+(?:\s*,\s*[\w.]+)*))", re.M)
JS_IMPORT = re.compile(r"""(?:require\(\s*|import\s*\(\s*|\bfrom\s+|^\s*import\s+)['"]([^'"]+)['"]""", re.M)
PY, JS = (".py",), (".js", ".mjs", ".cjs", ".ts", ".tsx", ".jsx")
NODE_BUILTIN = {"fs", "path", "http", "https", "url", "os", "util", "crypto", "events", "stream",
                "child_process", "net", "zlib", "assert", "buffer", "readline", "querystring", "process"}


def norm(name):
    return re.sub(r"[-_.]+", "_", name.lower())


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "pack" or not os.path.isdir(sys.argv[2]):
        print("usage: ghostdeps pack <root folder>", file=sys.stderr)
        return 2
    root = sys.argv[2]
    declared, used, local = {}, {}, set()
    for d, dirs, files in os.walk(root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        if "__init__.py" in files:
            local.add(norm(os.path.basename(d)))
        for name in sorted(files):
            if name not in ("requirements.txt", "package.json") and not name.endswith(PY + JS):
                continue
            p = os.path.join(d, name)
            rel = os.path.relpath(p, root)
            try:
                with open(p, encoding="utf-8", errors="replace") as f:
                    text = f.read()
            except OSError:
                continue
            if name == "requirements.txt":
                for ln in text.splitlines():
                    m = re.match(r"\s*([A-Za-z0-9][\w.-]*)", ln)
                    if m:
                        declared.setdefault(norm(m.group(1)), (m.group(1), rel))
            elif name == "package.json":
                try:
                    pj = json.loads(text)
                except ValueError:
                    continue
                for key in ("dependencies", "devDependencies", "peerDependencies", "optionalDependencies"):
                    for dep in pj.get(key) or {}:
                        declared.setdefault(norm(dep), (dep, rel))
            elif name.endswith(PY):
                local.add(norm(name[:-3]))
                for m in PY_IMPORT.finditer(text):
                    for mod in (m.group(1) or m.group(2)).split(","):
                        top = mod.strip().split(".")[0]
                        if top and top not in sys.stdlib_module_names:
                            used.setdefault(norm(top), (top, "%s:%d" % (rel, text.count("\n", 0, m.start()) + 1)))
            elif name.endswith(JS):
                for m in JS_IMPORT.finditer(text):
                    spec = m.group(1)
                    if spec.startswith((".", "/", "node:")):
                        continue
                    top = "/".join(spec.split("/")[:2 if spec.startswith("@") else 1])
                    if top not in NODE_BUILTIN:
                        used.setdefault(norm(top), (top, "%s:%d" % (rel, text.count("\n", 0, m.start()) + 1)))
    for k in local:
        used.pop(k, None)  # the project's own modules
    print("ghostdeps pack: %s" % os.path.abspath(root))
    print("declared: %d, imported third-party: %d" % (len(declared), len(used)))
    unused = [declared[k] for k in sorted(declared) if k not in used]
    missing = [used[k] for k in sorted(used) if k not in declared]
    print("\ndeclared-unused (%d):" % len(unused))
    for name, where in unused:
        print("  %s  (declared in %s)" % (name, where))
    print("\nused-undeclared (%d):" % len(missing))
    for name, where in missing:
        print("  %s  (imported at %s)" % (name, where))
    print("\nNames are compared loosely (case, - _ .); an import name can differ from its package name.")
    return 0


if __name__ == "__main__":
    sys.exit(main())
