# Stand-in for the bundled ghostatlas tool (eco.zip): `scan <root>` prints one JSON object mapping
# the project: folders with their file counts, languages by file count and entry points (main files
# and manifests).
import json
import os
import sys

LANGS = {".py": "Python", ".java": "Java", ".kt": "Kotlin", ".js": "JavaScript", ".ts": "TypeScript",
         ".c": "C", ".h": "C", ".cpp": "C++", ".go": "Go", ".rs": "Rust", ".rb": "Ruby", ".php": "PHP",
         ".sh": "Shell", ".html": "HTML", ".css": "CSS", ".md": "Markdown", ".json": "JSON",
         ".xml": "XML", ".yml": "YAML", ".yaml": "YAML", ".toml": "TOML", ".sql": "SQL"}
MAINS = {"main.py", "__main__.py", "app.py", "manage.py", "main.go", "main.rs", "main.c", "main.cpp",
         "index.js", "index.ts", "server.js", "index.html", "Main.java", "MainActivity.java"}
MANIFESTS = {"package.json", "pyproject.toml", "setup.py", "requirements.txt", "Cargo.toml", "go.mod",
             "pom.xml", "build.gradle", "build.gradle.kts", "Makefile", "CMakeLists.txt", "AndroidManifest.xml"}


def main():
    if len(sys.argv) != 3 or sys.argv[1] != "scan" or not os.path.isdir(sys.argv[2]):
        print("usage: ghostatlas scan <root folder>", file=sys.stderr)
        return 2
    root = sys.argv[2]
    folders, langs, entries, total = [], {}, [], 0
    for d, dirs, files in os.walk(root):
        dirs[:] = sorted(x for x in dirs if not x.startswith(".") and x not in ("node_modules", "__pycache__"))
        files = sorted(f for f in files if not f.startswith("."))
        rel = os.path.relpath(d, root).replace(os.sep, "/")
        folders.append({"path": rel, "files": len(files)})
        total += len(files)
        for name in files:
            path = name if rel == "." else rel + "/" + name
            lang = LANGS.get(os.path.splitext(name)[1].lower())
            if lang:
                langs[lang] = langs.get(lang, 0) + 1
            if name in MAINS or name in MANIFESTS:
                entries.append({"path": path, "kind": "main" if name in MAINS else "manifest"})
    print(json.dumps({"root": os.path.abspath(root), "files": total, "folders": folders,
                      "languages": dict(sorted(langs.items(), key=lambda kv: -kv[1])),
                      "entry_points": entries}))
    return 0


if __name__ == "__main__":
    sys.exit(main())
