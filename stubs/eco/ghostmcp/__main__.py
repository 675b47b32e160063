# Stand-in for the bundled ghostmcp tool (eco.zip): a small MCP client. It reads the
# workspace's .mcp.json ({"mcpServers": {name: {"command", "args", "env"}}}), starts one
# server over stdio (newline-delimited JSON-RPC 2.0) and lists or calls what it offers.
# Prints one JSON object last; {"error": ...} when the server fails; exit 2 on bad input.
import argparse, json, os, queue, subprocess, sys, tempfile, threading

KINDS = {"tools": "tools/list", "resources": "resources/list", "prompts": "prompts/list"}


def fail(msg):
    print(msg, file=sys.stderr)
    sys.exit(2)


class Server:
    def __init__(self, spec, cwd):
        env = dict(os.environ, **{k: str(v) for k, v in (spec.get("env") or {}).items()})
        self.err = tempfile.TemporaryFile()
        self.proc = subprocess.Popen([spec["command"]] + [str(a) for a in spec.get("args") or []],
                                     stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=self.err,
                                     cwd=cwd, env=env)
        self.lines, self.next_id = queue.Queue(), 0
        threading.Thread(target=self.pump, daemon=True).start()

    def pump(self):
        for line in self.proc.stdout:
            self.lines.put(line)
        self.lines.put(None)  # the server closed its stdout

    def died(self):
        self.err.seek(0)
        tail = self.err.read().decode("utf-8", "replace").strip()[-300:]
        return RuntimeError("the server exited" + (": " + tail if tail else ""))

    def send(self, msg):
        try:
            self.proc.stdin.write((json.dumps(dict(msg, jsonrpc="2.0")) + "\n").encode())
            self.proc.stdin.flush()
        except OSError:
            raise self.died()

    def request(self, method, params=None):
        self.next_id += 1
        self.send({"id": self.next_id, "method": method, "params": params or {}})
        while True:
            line = self.lines.get(timeout=40)
            if line is None:
                raise self.died()
            try:
                msg = json.loads(line)
            except ValueError:
                continue  # not a JSON-RPC line
            if "method" in msg:
                # Notifications are skipped; requests from the server are declined.
                if "id" in msg:
                    self.send({"id": msg["id"], "error": {"code": -32601, "message": "not supported"}})
            elif msg.get("id") == self.next_id:
                if "error" in msg:
                    raise RuntimeError("the server answered an error: " + str(msg["error"].get("message", msg["error"])))
                return msg.get("result") or {}

    def close(self):
        try:
            self.proc.stdin.close()  # EOF asks a stdio server to exit
            self.proc.wait(2)
        except (OSError, subprocess.TimeoutExpired):
            self.proc.kill()


def run(a, spec):
    s = Server(spec, os.path.dirname(a.config))
    try:
        s.request("initialize", {"protocolVersion": "2025-06-18", "capabilities": {},
                                 "clientInfo": {"name": "ghostmcp", "version": "1"}})
        s.send({"method": "notifications/initialized"})
        if a.cmd in KINDS:
            items, cursor = [], None
            while True:  # follow pagination cursors
                r = s.request(KINDS[a.cmd], {"cursor": cursor} if cursor else {})
                items += r.get(a.cmd, [])
                cursor = r.get("nextCursor")
                if not cursor:
                    return {"server": a.server, a.cmd: items}
        if a.cmd == "call":
            r = s.request("tools/call", {"name": a.tool, "arguments": a.args})
            text = "\n".join(c.get("text", "[%s]" % c.get("type")) for c in r.get("content", []))
            return {"server": a.server, "tool": a.tool, "text": text,
                    "isError": bool(r.get("isError")), "content": r.get("content", [])}
        if a.cmd == "resource":
            r = s.request("resources/read", {"uri": a.uri})
            text = "\n".join(c.get("text", "[%s]" % c.get("mimeType", "binary")) for c in r.get("contents", []))
            return {"server": a.server, "uri": a.uri, "text": text, "contents": r.get("contents", [])}
        r = s.request("prompts/get", {"name": a.name, "arguments": a.args})
        return dict(r, server=a.server, name=a.name)
    finally:
        s.close()


def main():
    p = argparse.ArgumentParser(prog="ghostmcp")
    p.add_argument("cmd", choices=["servers", "call", "resource", "prompt"] + list(KINDS))
    p.add_argument("--config", required=True)
    for f in ("--server", "--tool", "--uri", "--name"):
        p.add_argument(f, default="")
    p.add_argument("--args", default="{}")
    a = p.parse_args()
    a.config = os.path.abspath(a.config)
    try:
        with open(a.config, encoding="utf-8") as f:
            servers = json.load(f).get("mcpServers") or {}
        a.args = json.loads(a.args)
    except (OSError, ValueError, AttributeError) as e:
        fail("ghostmcp: cannot read the config or the arguments: %s" % e)
    if not isinstance(servers, dict) or not isinstance(a.args, dict):
        fail("ghostmcp: mcpServers and --args must be JSON objects")
    if a.cmd == "servers":
        out = {"config": a.config, "servers": [{"name": n, "command": s.get("command", ""), "args": s.get("args", [])}
                                               for n, s in servers.items() if isinstance(s, dict)]}
    elif not isinstance(servers.get(a.server), dict) or not servers[a.server].get("command"):
        out = {"error": "no stdio server named %r in %s" % (a.server, a.config)}
    else:
        try:
            out = run(a, servers[a.server])
        except queue.Empty:
            out = {"error": "server %r did not answer in time" % a.server}
        except (OSError, RuntimeError) as e:
            out = {"error": "server %r: %s" % (a.server, e)}
    print(json.dumps(out))
    sys.exit(1 if "error" in out else 0)


main()
