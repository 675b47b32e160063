#!/usr/bin/env python3
"""Build step for the stand-ins under stubs/ (run by the Maven build, see pom.xml).

usage: build.py <assets dir> <native dir> <java home>
Zips stubs/eco into eco.zip (with eco-manifest.json), stubs/git-templates and stubs/pyhome into
their asset zips, copies stubs/native into the native folder and compiles stubs/llama with gcc.
"""
import json, os, shutil, subprocess, sys, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def files_under(root):
    for d, dirs, names in os.walk(root):
        dirs[:] = sorted(x for x in dirs if x != "__pycache__")
        for n in sorted(names):
            if not n.endswith(".pyc"):
                yield os.path.join(d, n)


def zip_folder(src, dest, extra=None):
    with zipfile.ZipFile(dest, "w", zipfile.ZIP_DEFLATED) as z:
        for f in files_under(src):
            z.write(f, os.path.relpath(f, src))
        for name, text in (extra or {}).items():
            z.writestr(name, text)


def main(assets, native, java_home):
    os.makedirs(assets, exist_ok=True)
    os.makedirs(native, exist_ok=True)
    eco = os.path.join(HERE, "eco")
    # Each tool's size is what the Eco panel's catalogue reports.
    manifest = {t: {"bytes": sum(os.path.getsize(f) for f in files_under(os.path.join(eco, t)))}
                for t in sorted(os.listdir(eco)) if os.path.isdir(os.path.join(eco, t))}
    zip_folder(eco, os.path.join(assets, "eco.zip"), {"eco-manifest.json": json.dumps(manifest, indent=1)})
    for name in ("git-templates", "pyhome"):
        zip_folder(os.path.join(HERE, name), os.path.join(assets, name + ".zip"))
    for f in sorted(os.listdir(os.path.join(HERE, "native"))):
        shutil.copy2(os.path.join(HERE, "native", f), os.path.join(native, f))
    inc = os.path.join(java_home, "include")
    for f in sorted(os.listdir(os.path.join(HERE, "llama"))):
        if f.endswith(".c"):
            subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I" + inc, "-I" + os.path.join(inc, "linux"),
                            "-o", os.path.join(native, "lib" + f[:-2] + ".so"),
                            os.path.join(HERE, "llama", f)], check=True)


if __name__ == "__main__":
    main(*sys.argv[1:4])
