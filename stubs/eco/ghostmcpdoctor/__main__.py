# Stand-in for the bundled ghostmcpdoctor tool (eco.zip): `scan --no-report`, run in the workspace,
# lists the servers in .mcp.json (else mcp.json) and whether each one's command is found here.
# Read-only; with --no-report nothing is written.
import json
import os
import shutil
import sys


def main():
    if sys.argv[1:2] != ["scan"] or any(a != "--no-report" for a in sys.argv[2:]):
        print("usage: ghostmcpdoctor scan [--no-report]", file=sys.stderr)
        return 2
    cfg = next((p for p in (".mcp.json", "mcp.json") if os.path.isfile(p)), None)
    if cfg is None:
        print("no .mcp.json or mcp.json in %s - no MCP servers configured" % os.getcwd())
        return 0
    try:
        with open(cfg, encoding="utf-8") as f:
            doc = json.load(f)
        servers = doc.get("mcpServers", doc.get("servers", {})) if isinstance(doc, dict) else None
        if not isinstance(servers, dict):
            raise ValueError("no mcpServers object")
    except (OSError, ValueError) as e:
        print("%s: cannot read it as an MCP config (%s)" % (cfg, e))
        return 0
    print("%s: %d server(s)" % (cfg, len(servers)))
    found = 0
    for name, s in servers.items():
        s = s if isinstance(s, dict) else {}
        cmd = s.get("command")
        if not cmd:
            print("  %s: %s" % (name, "remote at %s (not checked)" % s["url"] if s.get("url") else "no command"))
            continue
        # A command with a slash is a path (relative to the workspace); otherwise it is looked up on PATH.
        if os.sep in cmd:
            path = cmd if os.path.isfile(cmd) and os.access(cmd, os.X_OK) else None
        else:
            path = shutil.which(cmd)
        found += bool(path)
        line = " ".join([cmd] + [str(a) for a in s.get("args") or []])
        print("  %s: %s - %s" % (name, line, "found at " + os.path.abspath(path) if path else "NOT FOUND on this machine"))
    print("commands found: %d" % found)
    return 0


if __name__ == "__main__":
    sys.exit(main())
