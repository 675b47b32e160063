package com.beltatix.app;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IdeServer {

    private final File workspace;

    /**
     * Code 0 means success. Callers guard stdout and stderr against null before using them.
     */
    private static class ProcResult {
        int code;
        long ms;
        String stderr;
        String stdout;
    }

    /** Approval queue routes (requests go through
     * workspace/.beltatix/approve-inbox, with the result log the phone reads
     * back) and git worktree routes. Approved commands are not executed on Android. */
    private void handleApproveWt(String path, String method, byte[] bodyRaw, OutputStream out) throws Exception {
        if (path.equals("/api/approve/enqueue") && method.equals("POST")) {
            Map<String, Object> b = Json.obj(Json.parse(new String(bodyRaw, StandardCharsets.UTF_8)));
            String kind = Json.str(b, "kind", "");
            String command = Json.str(b, "command", "");
            String targetPath = Json.str(b, "path", "");
            String why = Json.str(b, "summary", "");
            String action;
            Map<String, Object> payload = new HashMap<>();
            if (kind.equals("run")) {
                if (command.isEmpty()) { sendJson(out, 400, "{\"error\":\"a run request needs a command\"}"); return; }
                action = "Run command: " + command;
                payload.put("kind", "run"); payload.put("command", command);
            } else if (kind.equals("mcp")) {
                Object mo = b.get("mcp");
                Map m = mo instanceof Map ? (Map) mo : null;
                String server = m == null ? "" : String.valueOf(m.get("server"));
                String tool = m == null ? "" : String.valueOf(m.get("tool"));
                Object args = m == null ? null : m.get("arguments");
                // All three parts are required before the call is queued. Arguments must be a JSON
                // object.
                if (server.isEmpty() || tool.isEmpty() || !(args instanceof Map)) {
                    sendJson(out, 400, "{\"error\":\"an MCP request needs a server, a tool and an arguments object\"}"); return;
                }
                // The arguments shown in the action text are cut to 200 characters, while the
                // payload keeps them in full.
                action = "Call MCP " + server + "." + tool + " with " + trimTo(jsonWrite(args), 200);
                payload.put("kind", "mcp");
                payload.put("server", server); payload.put("tool", tool); payload.put("arguments", args);
            } else if (kind.equals("delete")) {
                // At queue time, the delete target must be an existing file that resolves inside
                // the workspace.
                File target = safe(targetPath);
                if (!target.isFile()) { sendJson(out, 400, "{\"error\":" + Json.quote("delete target is not a file in the workspace: " + targetPath) + "}"); return; }
                action = "Delete file: " + targetPath;
                payload.put("kind", "delete"); payload.put("path", targetPath);
            } else { sendJson(out, 400, "{\"error\":" + Json.quote("unknown queue kind: " + kind) + "}"); return; }
            Map<String, Object> raw = new HashMap<>();
            raw.put("action", action); raw.put("summary", why.isEmpty() ? "Raised by the BeltaTix agent." : why);
            raw.put("source", "beltatix-agent"); raw.put("risk", "high");
            raw.put("payload", payload); raw.put("requested_by", "BeltaTix agent");
            File inbox = new File(new File(workspace, ".beltatix"), "approve-inbox");
            inbox.mkdirs();
            File tmp = new File(inbox, "req-" + System.currentTimeMillis() + ".json");
            writeFile(tmp, jsonWrite(raw));
            // GhostApprove reads the request from this file. The file is deleted right after,
            // whatever the exit code, so the inbox holds no leftover requests.
            ProcResult enq = runEcoCli("ghostapprove", Arrays.asList("ingest", tmp.getAbsolutePath(), "--store", approveStoreDir().getAbsolutePath(), "--json"), 60);
            tmp.delete();
            // Both streams go into the refusal message, stderr first, cut to 300 characters.
            if (enq.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote("GhostApprove refused the request: " + trimTo((enq.stderr == null ? "" : enq.stderr) + (enq.stdout == null ? "" : enq.stdout), 300)) + "}"); return; }
            sendJson(out, enq.stdout == null ? "" : enq.stdout.trim());
            return;
        }
        if (path.equals("/api/approve/list") && method.equals("GET")) {
            ProcResult r = runEcoCli("ghostapprove", Arrays.asList("list", "--store", approveStoreDir().getAbsolutePath(), "--status", "pending", "--json"), 60);
            if (r.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(r.stderr, 300)) + "}"); return; }
            String pending = r.stdout == null ? "[]" : r.stdout.trim();
            // Merge the disposition log (what happened after each decision).
            StringBuilder resArr = new StringBuilder();
            File resLog = new File(new File(workspace, ".beltatix"), "approve-results.jsonl");
            if (resLog.isFile()) {
                try {
                    String []ln = readFile(resLog).split("\n");
                    // Only the last 15 log lines are merged, so the list response stays small
                    // however long the log grows.
                    for (int i = Math.max(0, ln.length - 15); i < ln.length; i++) {
                        String t = ln[i].trim();
                        // Skipping lines that do not start with "{" drops the empty piece left by
                        // the trailing newline, and any line that is not an object.
                        if (!t.startsWith("{")) continue;
                        if (resArr.length() > 0) resArr.append(',');
                        resArr.append(t);
                    }
                } catch (Exception ignored) {}
            }
            // Both parts are pasted in as raw JSON, so the pending list must already be a JSON
            // array. A null stdout becomes "[]" above.
            sendJson(out, "{\"items\":" + pending + ",\"results\":[" + resArr + "]}");
            return;
        }
        if (path.equals("/api/approve/decide") && method.equals("POST")) {
            Map<String, Object> b = Json.obj(Json.parse(new String(bodyRaw, StandardCharsets.UTF_8)));
            String id = Json.str(b, "id", ""), decision = Json.str(b, "decision", "");
            if (!decision.equals("approve") && !decision.equals("deny")) { sendJson(out, 400, "{\"error\":\"decision must be approve or deny\"}"); return; }
            ProcResult show = runEcoCli("ghostapprove", Arrays.asList("show", id, "--store", approveStoreDir().getAbsolutePath(), "--json"), 60);
            if (show.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(show.stderr, 300)) + "}"); return; }
            @SuppressWarnings("unchecked")
            Map<String, Object> full = Json.obj(Json.parse(show.stdout.trim()));
            // The decision step only acts on a pending request, so deciding the same id twice is
            // refused here rather than being passed to GhostApprove a second time.
            if (!"pending".equals(String.valueOf(full.get("status")))) { sendJson(out, 400, "{\"error\":\"that request is no longer pending\"}"); return; }
            // The hash read by the show step goes along with the decision, so the approval or
            // denial is tied to the exact request content that was shown.
            ProcResult dec = runEcoCli("ghostapprove", Arrays.asList(decision, id, "--hash", String.valueOf(full.get("hash")), "--by", "beltatix-panel", "--store", approveStoreDir().getAbsolutePath(), "--json"), 60);
            if (dec.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote("GhostApprove refused the decision: " + trimTo((dec.stderr == null ? "" : dec.stderr) + (dec.stdout == null ? "" : dec.stdout), 300)) + "}"); return; }
            boolean executed = false; String output = "";
            if (decision.equals("approve")) {
                Object ct = full.get("content");
                Object pl = ct instanceof Map ? ((Map<?, ?>) ct).get("payload") : null;
                Map<?, ?> pm = pl instanceof Map ? (Map<?, ?>) pl : null;
                String kind = pm == null ? "" : String.valueOf(pm.get("kind"));
                if (kind.equals("run")) {
                    // A run request is recorded as approved, but executed stays false.
                    output = "Approved and recorded. Commands run on the desktop build - the phone has no shell for the IDE, so this command was NOT executed here.";
                } else if (kind.equals("delete")) {
                    String pp = String.valueOf(pm.get("path"));
                    // The file is checked again at decision time, because it can have been removed
                    // since it was queued.
                    File target = safe(pp);
                    if (target.isFile()) { target.delete(); output = "Deleted " + pp; executed = true; }
                    else output = "The file no longer exists - nothing was deleted.";
                } else if (kind.equals("mcp")) {
                    File cfgF = mcpConfigFile();
                    if (cfgF == null) output = "The approved MCP call could not run: no MCP config found.";
                    else {
                        Object args = pm.get("arguments");
                        String argsJson = args instanceof Map ? jsonWrite(args) : "{}";
                        ProcResult g = runEcoCli("ghostmcp", Arrays.asList("call", "--config", cfgF.getAbsolutePath(),
                            "--server", String.valueOf(pm.get("server")), "--tool", String.valueOf(pm.get("tool")), "--args", argsJson), 50);
                        output = g.stdout == null ? "" : g.stdout.trim();
                        // The last line that starts with "{" becomes the result, so any log lines
                        // ghostmcp prints before its JSON are skipped.
                        for (String ln : output.split("\n")) if (ln.trim().startsWith("{")) output = ln.trim();
                        try {
                            Map<?, ?> res = Json.obj(Json.parse(output));
                            if (res.get("error") != null) { executed = false; output = "The approved MCP call could not run: " + res.get("error"); }
                            else { executed = true; output = (Boolean.TRUE.equals(res.get("isError")) ? "MCP error: " : "MCP result: ") + String.valueOf(res.get("text")); }
                        } catch (Exception e) { executed = false; output = "The approved MCP call could not run: unreadable GhostMCP result."; }
                        // This keeps the last 2000 characters, because the end of the output is
                        // usually the part that matters.
                        if (output.length() > 2000) output = output.substring(output.length() - 2000);
                    }
                } else output = "Unknown payload kind - nothing was executed.";
            }
            Map<String, Object> res = new HashMap<>();
            res.put("id", id); res.put("decision", decision); res.put("executed", executed); res.put("output", output);
            File resLog = new File(new File(workspace, ".beltatix"), "approve-results.jsonl");
            resLog.getParentFile().mkdirs();
            Map<String, Object> rl = new HashMap<>();
            // The timestamp is in seconds, not milliseconds.
            rl.put("ts", System.currentTimeMillis() / 1000L); rl.put("id", id); rl.put("decision", decision);
            rl.put("executed", executed);
            // The log keeps only the first 500 characters, while the response still carries the
            // full output of up to 2000 characters.
            rl.put("output", output.length() > 500 ? output.substring(0, 500) : output);
            // The log is opened in append mode with one JSON object per line, which is the format
            // the list route reads back.
            FileWriter fw = new FileWriter(resLog, true);
            fw.write(jsonWrite(rl) + "\n");
            fw.close();
            sendJson(out, jsonWrite(res));
            return;
        }
        if (path.equals("/api/approve/audit") && method.equals("GET")) {
            ProcResult r = runEcoCli("ghostapprove", Arrays.asList("verify", "--store", approveStoreDir().getAbsolutePath()), 60);
            if (r.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(r.stderr, 300)) + "}"); return; }
            // The verify report can arrive on either stream, so both are combined before being cut
            // to 4000 characters.
            String txt = ((r.stdout == null ? "" : r.stdout) + (r.stderr == null ? "" : r.stderr)).trim();
            sendJson(out, "{\"output\":" + Json.quote(txt.length() > 4000 ? txt.substring(0, 4000) : txt) + "}");
            return;
        }
        // ---- worktree manager ----
        // Shows `git worktree list` and offers add/remove.
        if (path.equals("/api/git/worktrees") && method.equals("GET")) {
            // Liste via `git worktree list --porcelain` (Format je Worktree:
            // "worktree <pfad>" / optional "HEAD <h>[ <branch>]" / optional
            // "branch refs/heads/<name>" / optional "detached" / "bare" -
            // Leerzeile als Trenner).
            ProcResult r = gitRun(gitArgs("worktree", "list", "--porcelain"));
            if (r.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote("git worktree list failed: " + trimTo(r.stderr, 200)) + "}"); return; }
            StringBuilder arr = new StringBuilder("{\"worktrees\":[");
            boolean first = true;
            String wtPath = null, wtBranch = "", wtHead = "";
            List<String[]> rows = new ArrayList<>(); // [path, branch, head]
            for (String ln : (r.stdout == null ? "" : r.stdout).split("\n")) {
                if (ln.startsWith("worktree ")) {
                    // A new "worktree" line closes the previous record. The final record has no
                    // line after it to close it, so it is added after the loop.
                    if (wtPath != null) rows.add(new String[]{wtPath, wtBranch, wtHead});
                    wtPath = ln.substring("worktree ".length()).trim();
                    wtBranch = ""; wtHead = "";
                } else if (ln.startsWith("HEAD ") && wtPath != null) {
                    wtHead = ln.substring("HEAD ".length()).trim();
                    // The commit hash is cut to its first 12 characters for display.
                    if (wtHead.length() > 12) wtHead = wtHead.substring(0, 12);
                } else if (ln.startsWith("branch ") && wtPath != null) {
                    wtBranch = ln.substring("branch ".length()).trim().replace("refs/heads/", "");
                } else if (ln.trim().equals("detached") && wtPath != null) {
                    wtBranch = "(detached)";
                }
            }
            if (wtPath != null) rows.add(new String[]{wtPath, wtBranch, wtHead});
            for (String[] row : rows) {
                if (!first) arr.append(',');
                arr.append("{\"path\":").append(Json.quote(row[0]))
                    .append(",\"branch\":").append(Json.quote(row[1]))
                    .append(",\"head\":").append(Json.quote(row[2])).append('}');
                first = false;
            }
            sendJson(out, arr.append("]}").toString());
            return;
        }
        if (path.equals("/api/git/worktree/add") && method.equals("POST")) {
            // Neuer Worktree als Geschwister des aktiven Workspace.
            Map<String, Object> b = Json.obj(Json.parse(new String(bodyRaw, StandardCharsets.UTF_8)));
            String name = Json.str(b, "name", "");
            String branch = Json.str(b, "branch", "");
            // The pattern alone would accept "." and "..", and those would make the target path
            // step out of the intended sibling name.
            if (!name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals("..")) {
                sendJson(out, 400, "{\"error\":\"worktree name may use letters, digits, dot, dash and underscore\"}"); return;
            }
            // The new worktree sits beside the workspace. For example, workspace "proj" with name
            // "feat" gives the sibling directory "proj-feat".
            File target = new File(workspace.getParentFile(), workspace.getName() + "-" + name);
            if (target.exists()) { sendJson(out, 400, "{\"error\":" + Json.quote("that worktree path already exists: " + target.getAbsolutePath()) + "}"); return; }
            List<String> args = new ArrayList<>(gitArgs("worktree", "add"));
            if (!branch.isEmpty()) {
                // The branch pattern allows "/" so that nested names such as "feature/x" can be
                // used.
                if (!branch.matches("[A-Za-z0-9._/-]+")) { sendJson(out, 400, "{\"error\":\"branch name has unsupported characters\"}"); return; }
                args.add("-b"); args.add(branch);
            }
            args.add(target.getAbsolutePath());
            ProcResult r = gitRun(args);
            if (r.code != 0) {
                // The error message prefers stderr and falls back to stdout when stderr is empty.
                sendJson(out, 400, "{\"error\":" + Json.quote("git worktree add failed: " + trimTo((r.stderr != null && !r.stderr.isEmpty() ? r.stderr : r.stdout), 300)) + "}");
                return;
            }
            sendJson(out, "{\"path\":" + Json.quote(target.getAbsolutePath()) + "}");
            return;
        }
        if (path.equals("/api/git/worktree/remove") && method.equals("POST")) {
            // Sicherheitsregel: nur Pfade, die `git worktree list` kennt, und
            // NIE der aktive Workspace selbst.
            Map<String, Object> b = Json.obj(Json.parse(new String(bodyRaw, StandardCharsets.UTF_8)));
            String target = Json.str(b, "path", "");
            ProcResult list = gitRun(gitArgs("worktree", "list", "--porcelain"));
            boolean known = false;
            for (String ln : (list.stdout != null ? list.stdout : "").split("\n")) {
                // This is an exact string match against the porcelain path, so the caller must
                // send the path exactly as `git worktree list` prints it.
                if (ln.startsWith("worktree ") && ln.substring("worktree ".length()).trim().equals(target)) { known = true; break; }
            }
            if (!known) { sendJson(out, 400, "{\"error\":\"that path is not a worktree of this repo\"}"); return; }
            // The path is compared with the workspace's absolute path only after the
            // known-worktree check has passed.
            if (target.equals(workspace.getAbsolutePath())) { sendJson(out, 400, "{\"error\":\"the main workspace cannot be removed\"}"); return; }
            ProcResult r = gitRun(gitArgs("worktree", "remove", target));
            if (r.code != 0) {
                sendJson(out, 400, "{\"error\":" + Json.quote("git worktree remove failed: " + trimTo((r.stderr != null && !r.stderr.isEmpty() ? r.stderr : r.stdout), 300)) + "}");
                return;
            }
            sendJson(out, "{\"ok\":true}");
            return;
        }

        // Any path or method not matched above ends here with a 404.
        sendJson(out, 404, "{\"error\":\"unknown queue route\"}");
    }

}
