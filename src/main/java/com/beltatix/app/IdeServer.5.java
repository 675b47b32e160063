package com.beltatix.app;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IdeServer {

    private final File workspace;

    // Cached MCP list results; each key ends with "|" and the server name.
    private final Map<String, Object[]> mcpListCache = new HashMap<>();

    private static class ProcResult {
        String stdout;
        String stderr;
        int code;
        long ms;
    }

    private static class McpListResult {
        String body;
        String error;
    }

    /** Relay a ghostmcp JSON result. A parsed body with an error field, or a run that
     *  produced no JSON or exited with code 2, is answered with a 400 error. */
    private void sendMcpResult(OutputStream out, ProcResult r) throws Exception {
        // The whole trimmed stdout is relayed on success, not just the line that parsed. Any log
        // lines printed before the JSON therefore stay in the response.
        String body = r.stdout == null ? "" : r.stdout.trim();
        Map<String, Object> parsed = null;
        // Every line starting with "{" is tried, and the last one that parses wins. A later line
        // that fails to parse leaves the earlier result in place.
        for (String ln : body.split("\n")) {
            String t = ln.trim();
            if (t.startsWith("{")) {
                try { parsed = Json.obj(Json.parse(t)); } catch (Exception ignore) { }
            }
        }
        // An error field takes precedence over the exit code, so it is reported even when the
        // process exited 0.
        if (parsed != null && parsed.get("error") != null) {
            sendJson(out, 400, "{\"error\":" + Json.quote(String.valueOf(parsed.get("error"))) + "}");
            return;
        }
        // Exit code 2 counts as failure even when a JSON body parsed, so the client gets the
        // stderr message instead.
        if (parsed != null && r.code != 2) {
            sendJson(out, body);
            return;
        }
        String stderr = r.stderr == null ? "" : r.stderr.trim();
        // Only the first 300 characters of stderr are quoted. An empty stderr leaves just the
        // prefix.
        sendJson(out, 400, "{\"error\":" + Json.quote("GhostMCP could not run: "
                + stderr.substring(0, Math.min(300, stderr.length()))) + "}");
    }

    /** The git review/scope and MCP routes; approve and worktree routes go on to handleApproveWt. */
    private void handleMcpGit(String path, String method, byte[] body, OutputStream out) throws Exception {
        if (path.equals("/api/git/review") && method.equals("POST")) {
            File rev = new File(new File(workspace, ".beltatix"), "review");
            rev.mkdirs();
            ProcResult r = runEcoCli("ghostreview", Arrays.asList("review", workspace.getAbsolutePath(),
                    "-o", rev.getAbsolutePath(), "--json"), 120);
            String combined = (r.stdout == null ? "" : r.stdout) + (r.stderr == null ? "" : r.stderr);
            // Exit codes 0 and 1 both count as a completed review. Any other code returns the
            // first 300 characters of the combined output.
            if (r.code != 0 && r.code != 1) {
                String c = combined.trim();
                sendJson(out, 400, "{\"error\":"
                        + Json.quote("GhostReview could not run: " + c.substring(0, Math.min(300, c.length()))) + "}");
                return;
            }
            String report = "";
            File md = new File(rev, "REVIEW.md");
            // REVIEW.md is preferred. The combined stdout and stderr is used only when that file
            // is missing or empty.
            if (md.isFile()) report = readFile(md);
            if (report.isEmpty()) report = combined.trim();
            // The report is capped at 60000 characters before quoting.
            if (report.length() > 60000) report = report.substring(0, 60000);
            sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(report) + "}");
        } else if (path.equals("/api/git/scope") && method.equals("POST")) {
            ProcResult r = gitRun(gitArgs("diff", "HEAD"));
            if (r.code != 0) {
                sendJson(out, 400, "{\"error\":\"git diff failed in this workspace\"}");
                return;
            }
            String diff = r.stdout == null ? "" : r.stdout;
            // A diff that is only whitespace is rejected before any patch file is written or the
            // scope tool is run.
            if (diff.trim().isEmpty()) {
                sendJson(out, 400, "{\"error\":\"no changes against HEAD to scope - edit something first\"}");
                return;
            }
            File ideDir = new File(workspace, ".beltatix");
            ideDir.mkdirs();
            File patch = new File(ideDir, "scope-diff.patch");
            // The patch must be on disk before the tool runs, because its path is passed through
            // --diff.
            writeFile(patch, diff);
            File pack = new File(ideDir, "scope-pack");
            ProcResult s = runEcoCli("ghostscope", Arrays.asList("pack", workspace.getAbsolutePath(),
                    "-o", pack.getAbsolutePath(), "--diff", patch.getAbsolutePath(), "--json"), 120);
            String combined = (s.stdout == null ? "" : s.stdout) + (s.stderr == null ? "" : s.stderr);
            // Same rule as review: only codes other than 0 and 1 are failures.
            if (s.code != 0 && s.code != 1) {
                String c = combined.trim();
                sendJson(out, 400, "{\"error\":"
                        + Json.quote("GhostScope could not run: " + c.substring(0, Math.min(300, c.length()))) + "}");
                return;
            }
            String view = "";
            File md = new File(pack, "REVIEW.md");
            if (md.isFile()) view = readFile(md);
            if (view.isEmpty()) view = combined.trim();
            if (view.length() > 60000) view = view.substring(0, 60000);
            sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(view) + "}");
        } else if (path.equals("/api/mcp/sessions") && method.equals("POST")) {
            // No sessions are tracked here.
            sendJson(out, "{\"sessions\":[]}");
        } else if (path.equals("/api/mcp/restart") && method.equals("POST")) {
            String server = Json.str(Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8))), "server", "");
            // The cache is locked because restart and list requests can touch it at the same time.
            synchronized (mcpListCache) {
                if (server.isEmpty()) {
                    mcpListCache.clear(); // restart-all: drop every cached list
                } else {
                    Iterator<String> it = mcpListCache.keySet().iterator();
                    while (it.hasNext()) {
                        // Matching on the "|" + server suffix drops that server's cached entries
                        // for every list kind.
                        if (it.next().endsWith("|" + server)) it.remove();
                    }
                }
            }
            sendJson(out, "{\"ok\":true}");
        } else if (path.equals("/api/mcp/servers") && method.equals("GET")) {
            File cfg = mcpConfigFile();
            if (cfg == null) {
                // Without a config this route still answers 200 with an empty list, unlike the
                // other MCP routes, which answer 400.
                sendJson(out, "{\"config\":null,\"servers\":[]}");
                return;
            }
            sendMcpResult(out, runEcoCli("ghostmcp",
                    Arrays.asList("servers", "--config", cfg.getAbsolutePath()), 50));
        } else if (path.equals("/api/mcp/tools") && method.equals("POST")) {
            File cfg = mcpConfigFile();
            if (cfg == null) {
                sendJson(out, 400, "{\"error\":\"no MCP config found - add a .mcp.json to the workspace\"}");
                return;
            }
            Map<String, Object> mreq = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            McpListResult l = mcpListBody("tools", Json.str(mreq, "server", ""), cfg,
                    Boolean.TRUE.equals(mreq.get("refresh")));
            if (l.error != null) {
                sendJson(out, 400, "{\"error\":" + Json.quote(l.error) + "}");
                return;
            }
            sendJson(out, l.body);
        } else if (path.equals("/api/mcp/call") && method.equals("POST")) {
            File cfg = mcpConfigFile();
            if (cfg == null) {
                sendJson(out, 400, "{\"error\":\"no MCP config found - add a .mcp.json to the workspace\"}");
                return;
            }
            Map<String, Object> creq = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            Object args = creq.get("arguments");
            // Arguments are forwarded only when they are a JSON object. Arrays, strings and null
            // all become "{}".
            String argsJson = (args instanceof Map) ? jsonWrite(args) : "{}";
            sendMcpResult(out, runEcoCli("ghostmcp",
                    Arrays.asList("call", "--config", cfg.getAbsolutePath(), "--server",
                        Json.str(creq, "server", ""), "--tool", Json.str(creq, "tool", ""),
                        "--args", argsJson), 50));
        } else if ((path.equals("/api/mcp/resources") || path.equals("/api/mcp/resource")
                || path.equals("/api/mcp/prompts") || path.equals("/api/mcp/prompt"))
                && method.equals("POST")) {
            File cfg = mcpConfigFile();
            if (cfg == null) {
                sendJson(out, 400, "{\"error\":\"no MCP config found - add a .mcp.json to the workspace\"}");
                return;
            }
            Map<String, Object> rreq = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            // Example: "/api/mcp/prompt" gives kind "prompt".
            String kind = path.substring("/api/mcp/".length());
            List<String> cmd = new ArrayList<>(Arrays.asList(
                    kind.equals("resource") ? "resource" : kind,
                    "--config", cfg.getAbsolutePath(), "--server", Json.str(rreq, "server", "")));
            // The plural list kinds go through the cache in mcpListBody, and the command built
            // above is not run for them.
            if (kind.equals("resources") || kind.equals("prompts")) {
                McpListResult l = mcpListBody(kind, Json.str(rreq, "server", ""), cfg,
                        Boolean.TRUE.equals(rreq.get("refresh")));
                if (l.error != null) {
                    sendJson(out, 400, "{\"error\":" + Json.quote(l.error) + "}");
                    return;
                }
                sendJson(out, l.body);
                return;
            }
            if (kind.equals("resource")) {
                cmd.add("--uri"); cmd.add(Json.str(rreq, "uri", ""));
            } else {
                Object pargs = rreq.get("arguments");
                cmd.add("--name"); cmd.add(Json.str(rreq, "name", ""));
                // Prompt arguments follow the same object-only rule as tool calls.
                cmd.add("--args"); cmd.add((pargs instanceof Map) ? jsonWrite(pargs) : "{}");
            }
            sendMcpResult(out, runEcoCli("ghostmcp", cmd, 50));
        } else if (path.startsWith("/api/approve/") || path.startsWith("/api/git/worktree")) {
            handleApproveWt(path, method, body, out);
        } else {
            sendJson(out, 404, "{\"error\":\"unknown MCP route\"}");
        }
    }

    /** The approve-store directory inside the workspace's .beltatix folder. */
    private File approveStoreDir() {
        return new File(new File(workspace, ".beltatix"), "approve-store");
    }

}
