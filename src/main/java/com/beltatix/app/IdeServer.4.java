package com.beltatix.app;

import android.content.Context;

import com.lorbenor.app.LlamaBrain;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** On-device BeltaTix server backed by the native Llama brain. */
public final class IdeServer {

    private final Context ctx;
    private final File workspace;
    private final LlamaBrain brain;

    /** Special tokens that end a completion. */
    private static final String[] CUT_MARKERS = {
        "<|im_start|>", "<|im_end|>", "<|endoftext|>",
        "<|fim_suffix|>", "<|fim_middle|>", "<|fim_pad|>", "<|file_sep|>"
    };

    /* /api/chat: streaming SSE reply, cut at the first special token. */
    private void handleChat(OutputStream out, byte[] body) throws IOException {
        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        StringBuilder prompt = new StringBuilder();
        for (Object o : Json.arr(req.get("messages"))) {
            Map<String, Object> msg = Json.obj(o);
            String role = Json.str(msg, "role", "user");
            String content = Json.str(msg, "content", "");
            // This is ChatML framing. A missing role defaults to user and missing content to
            // empty.
            prompt.append("<|im_start|>").append(role).append('\n').append(content).append("<|im_end|>\n");
        }
        // The prompt ends with an open assistant turn, so the model continues as the assistant.
        prompt.append("<|im_start|>assistant\n");
        // The client value is honoured up to 2048, with 1024 when it is absent.
        int maxTokens = Math.min(Json.num(req, "max_tokens", 1024), 2048);
        float temperature = (float) Json.numd(req, "temperature", 0.3);
        writeHead(out, 200, "text/event-stream");
        StreamCutter cutter = new StreamCutter();
        // A one-element array lets the anonymous sink record the failure, since it cannot assign a
        // captured local.
        boolean[] failed = {false};
        String err = brain.generate(prompt.toString(), maxTokens, temperature, null, new LlamaBrain.PieceSink() {
            @Override
            public void onPiece(String piece) {
                try {
                    String text = cutter.feed(piece);
                    // A null from the cutter means a special token was reached. Stopping here
                    // keeps the model from generating past the end of the reply.
                    if (text == null) { brain.requestStop(); return; }
                    if (!text.isEmpty()) writeSse(out, text);
                } catch (IOException e) {
                    // A failed write means the stream is unusable. Generation is stopped instead
                    // of producing tokens nobody receives.
                    failed[0] = true;
                    brain.requestStop();
                }
            }
        });
        // Write failures at the end are swallowed because no channel is left to report them on.
        try {
            // Text the cutter still holds is emitted only after generation has ended.
            String tail = cutter.finish();
            if (tail != null && !tail.isEmpty()) writeSse(out, tail);
            // The 200 header is already sent, so a model error can only appear as visible stream
            // text before [DONE].
            if (err != null) writeSse(out, "\n[model error: " + err + "]");
            byte[] done = "data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                out.write(done);
                out.flush();
            }
        } catch (IOException ignored) { }
    }

    /* /api/infill — FIM completion for inline ghost text.
     * Non-streaming single JSON reply. */
    private void handleInfill(OutputStream out, byte[] body) throws IOException {
        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        String prefix = Json.str(req, "prefix", "");
        String suffix = Json.str(req, "suffix", "");
        // The default is 64 and the cap is 256 tokens.
        int maxTokens = Math.min(Json.num(req, "max_tokens", 64), 256);
        // The order is prefix, suffix, middle, so the model writes the text that belongs between
        // prefix and suffix.
        String prompt = "<|fim_prefix|>" + prefix + "<|fim_suffix|>" + suffix + "<|fim_middle|>";
        StringBuilder gen = new StringBuilder();
        // A low fixed temperature is used, and output is collected into gen rather than streamed.
        String err = brain.generate(prompt, maxTokens, 0.1f, gen, null);
        String text = gen.toString();
        // Each marker found truncates the text, so later markers are searched only in what
        // remains. The result ends at the earliest marker of any kind: "ab<|fim_pad|>c<|im_end|>"
        // becomes "ab".
        for (String m : CUT_MARKERS) {
            int at = text.indexOf(m);
            if (at >= 0) text = text.substring(0, at);
        }
        // An error with partial text still returns that text and drops the error. The error is
        // sent only when nothing was generated.
        if (err != null && text.isEmpty()) {
            sendJson(out, "{\"content\":\"\",\"error\":" + Json.quote(err) + "}");
            return;
        }
        sendJson(out, "{\"content\":" + Json.quote(text) + "}");
    }

    /* --- task store --- */

    private File taskFile(String id) { return new File(new File(new File(workspace, ".beltatix"), "tasks"), id + ".json"); }

    private String taskListJson() {
        java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
        java.io.File dir = new java.io.File(new java.io.File(workspace, ".beltatix"), "tasks");
        java.io.File[] fs = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (fs != null) {
            // Files are first sorted by name. The stable sort below then keeps tasks with equal
            // updatedAt in name order.
            java.util.Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
            for (java.io.File f : fs) {
                try {
                    Object v = Json.parse(readFile(f));
                    // Files that fail to read, parse or validate are skipped, so one bad file does
                    // not hide the rest.
                    if (TaskStore.validate(v, 0) == null) list.add(TaskStore.summary(Json.obj(v)));
                } catch (Exception ignored) { }
            }
        }
        // Newest first by plain string comparison. This orders correctly only when all timestamps
        // share one fixed-width format. A missing updatedAt compares as the text "null".
        java.util.Collections.sort(list, (a, b) ->
            String.valueOf(b.get("updatedAt")).compareTo(String.valueOf(a.get("updatedAt"))));
        // The cap is applied after sorting, so the 100 most recently updated tasks are kept.
        if (list.size() > 100) list = new java.util.ArrayList<>(list.subList(0, 100));
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(","); sb.append(TaskStore.toJson(list.get(i))); }
        return sb.append("]").toString();
    }

    private File safe(String rel) throws IOException {
        if (rel != null) {
            // A raw control byte in a path has no business being on disk — refuse it
            // here so the guard lives at the one function every path passes through.
            for (int i = 0; i < rel.length(); i++) {
                char c = rel.charAt(i);
                if (c < 0x20 || c == 0x7f) throw new IOException("control characters in path");
            }
        }
        // A null path skips the loop above and is rejected here.
        if (rel == null || rel.isEmpty()) throw new IOException("no path");
        // Both sides are canonical, so ".." and symlinks are resolved before the check. For
        // example, "a/../../x" resolves outside the workspace and is refused.
        File f = new File(workspace, rel).getCanonicalFile();
        if (!PathCheck.inside(workspace.getCanonicalFile(), f))
            throw new IOException("path escapes workspace");
        return f;
    }

    /** Process result: exit code + stdout + stderr + wall time (ms). */
    private static class ProcResult { int code; String stdout; String stderr; long ms; }

    // Mobile verify: on-device syntax checks. The test runner is desktop-only,
    // so tests are skipped with a note and the level caps at L1.
    private String buildVerify() throws Exception {
        java.util.List<File> files = new java.util.ArrayList<>();
        collectTextFiles(workspace, files);
        StringBuilder probMd = new StringBuilder(); StringBuilder probJson = new StringBuilder();
        int checked = 0, nProb = 0;
        for (File f : files) {
            // The path is relative to the workspace with forward slashes, as it appears in the
            // report and the JSON.
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            String n = rel.toLowerCase();
            if (n.endsWith(".py")) {
                checked++;
                Object[] c = pySyntaxCheck(f);
                // A null result counts as checked with no problem. Otherwise c holds the ok flag,
                // the line and the message.
                if (c != null && !(Boolean) c[0]) {
                    nProb++;
                    probMd.append("- ").append(rel).append(":").append(c[1]).append(' ').append(c[2]).append('\n');
                    if (probJson.length() > 0) probJson.append(',');
                    probJson.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":").append(c[1]).append(",\"message\":").append(Json.quote((String) c[2])).append('}');
                }
            } else if (n.endsWith(".json")) {
                checked++;
                try {
                    String txt = readFile(f).trim();
                    // Only an array or object is accepted at top level. Any other text fails the
                    // object parse and is listed as a problem.
                    if (txt.startsWith("[")) new org.json.JSONArray(txt); else new org.json.JSONObject(txt);
                } catch (Exception e) {
                    nProb++;
                    probMd.append("- ").append(rel).append(": JSON error: ").append(e.getMessage()).append('\n');
                    if (probJson.length() > 0) probJson.append(',');
                    probJson.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":null,\"message\":").append(Json.quote("JSON error: " + e.getMessage())).append('}');
                }
            }
            // Only .py and .json files are counted, and the loop breaks after the 101st, so at
            // most 101 files are checked.
            if (checked > 100) break;
        }
        // Slice report: cost to read the whole workspace.
        String statsJson = buildContextStats();
        Map<String, Object> st = Json.obj(Json.parse(statsJson));
        long tokens = ((Number) st.get("totalTokens")).longValue();
        long bytes = ((Number) st.get("totalBytes")).longValue();
        int fileCount = ((Number) st.get("fileCount")).intValue();
        String verdict = (nProb == 0)
            ? "Checked on-device: syntax green. The tests stage runs on the desktop build, so this build caps at L1."
            : "Checked on-device: syntax problems present. The tests stage runs on the desktop build.";
        // Uses the device's default time zone and locale.
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        StringBuilder rep = new StringBuilder();
        rep.append("# Verify report\n\n");
        rep.append("Project health pass by BeltaTix (verify pipeline, Roadmap G32), phone edition.\n");
        rep.append("When: ").append(now).append("\n\n");
        // Both branches give L1, because without tests on-device the level cannot rise.
        rep.append("## Evidence level: ").append(nProb == 0 ? "L1" : "L1").append('\n');  // capped: tests not run on-device
        rep.append(verdict).append('\n');
        rep.append("Levels: L1 = syntax checks executed; L2 = checks and tests executed; L3 = executed and all green with a real test.\n");
        rep.append("\n## Syntax checks (on-device)\n");
        rep.append("Files checked: ").append(checked).append(". Problems: ").append(nProb).append(".\n");
        rep.append(probMd);
        rep.append("\n## Tests\nNot run on this build: the test runner is desktop-only for now. Python files themselves run here via Run.\n");
        rep.append("\n## Slice report (context cost)\n");
        rep.append("Text files: ").append(fileCount).append(". Bytes: ").append(bytes).append(". Estimated tokens if Ghost read everything: ").append(tokens).append(".\n");
        // Evidence contract (GhostVerify, L1): split executed | claimed | gaps from
        // what the report above actually states. The tests stage never runs on this
        // build, so that gap is always reported — level can never read L2+ from here.
        java.util.List<String> cExecuted = new java.util.ArrayList<>();
        cExecuted.add("Syntax checks executed on " + checked + " file(s) on-device (python ast, json parse).");
        java.util.List<String> cClaimed = new java.util.ArrayList<>();
        cClaimed.add("Slice report figures (" + fileCount + " text files, " + bytes + " bytes, ~" + tokens + " tokens) are measurements of the workspace, not checks of those files' correctness.");
        cClaimed.add("Evidence level " + (nProb == 0 ? "L1" : "L1") + " is derived only from the executed items above.");
        java.util.List<String> cGaps = new java.util.ArrayList<>();
        cGaps.add("Tests are not executed on this build: the test-runner stage is desktop-only, so no behavior was executed and the level caps at L1.");
        // Files counted for the slice report but not syntax-checked (checker only
        // covers .py/.json, capped at 100 files).
        int uncheckedCount = files.size() - checked;
        if (uncheckedCount > 0) cGaps.add(uncheckedCount + " text file(s) were counted, not verified (only .py and .json have on-device syntax checkers; 100-file cap).");
        cGaps.add("Checks are syntax-only: imports, types and runtime behavior are not verified.");
        rep.append("\n## Evidence contract (GhostVerify)\n");
        rep.append("Executed:\n"); for (String s : cExecuted) rep.append("- ").append(s).append('\n');
        rep.append("Claimed, not executed:\n"); for (String s : cClaimed) rep.append("- ").append(s).append('\n');
        rep.append("Gaps:\n"); for (String s : cGaps) rep.append("- ").append(s).append('\n');
        String repMd = rep.toString();
        // Overwrites the report in the workspace root on every run.
        writeFile(new File(workspace, "VERIFY_REPORT.md"), repMd);
        // The tests section is fixed at zero because no tests ran on this build.
        return "{\"checks\":{\"checked\":" + checked + ",\"problems\":[" + probJson + "]}," +
               "\"tests\":{\"files\":[],\"total\":0,\"passed\":0,\"failed\":0,\"failures\":[],\"note\":\"test runner is desktop-only\"}," +
               "\"slice\":{\"fileCount\":" + fileCount + ",\"totalTokens\":" + tokens + ",\"totalBytes\":" + bytes + ",\"top\":[]}," +
               "\"evidence\":{\"level\":\"L1\",\"label\":" + Json.quote(verdict) + "}," +
               "\"contract\":{\"executed\":" + jsonWrite(new java.util.ArrayList<>(cExecuted)) + ",\"claimed\":" + jsonWrite(new java.util.ArrayList<>(cClaimed)) + ",\"gaps\":" + jsonWrite(new java.util.ArrayList<>(cGaps)) + "}," +
               "\"reportPath\":\"VERIFY_REPORT.md\"," +
               "\"report\":" + Json.quote(repMd) + "}";
    }

    /* --- bundled Python tools (eco.zip), unpacked into the app's files dir --- */
    private File ecoDir() { return new File(ctx.getFilesDir(), "eco"); }

    /**
     * Synchronized so two requests never unpack into the same directory at once.
     */
    private synchronized boolean ensureEco() {
        File dir = ecoDir(), marker = new File(dir, ".ready-e13");
        // The marker exists only after a complete unpack, so its presence means the whole tree is
        // there.
        if (marker.isFile()) return true;
        java.util.zip.ZipInputStream zin = null;
        try {
            // Any earlier partial unpack is removed before starting again.
            if (dir.exists()) deleteRecursive(dir);
            dir.mkdirs();
            zin = new java.util.zip.ZipInputStream(ctx.getAssets().open("eco.zip"));
            java.util.zip.ZipEntry e; byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File dst = new File(dir, e.getName());
                // Entries that would land outside the eco directory are skipped.
                if (!PathCheck.inside(dir, dst)) continue;
                if (e.isDirectory()) { dst.mkdirs(); continue; }
                if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                FileOutputStream fo = new FileOutputStream(dst); int n;
                while ((n = zin.read(buf)) > 0) fo.write(buf, 0, n);
                fo.close();
            }
            zin.close();
            // The marker is written last. Any failure before this leaves no marker, and the next
            // call unpacks again.
            FileOutputStream m = new FileOutputStream(marker); m.write(1); m.close();
            return true;
        } catch (Exception ex) {
            if (zin != null) { try { zin.close(); } catch (Exception ignored) { } }
            // Failure is reported as false, and callers turn it into an error response.
            return false;
        }
    }

    /** The "totals" object of a JSON text, found by brace matching (strings and
     *  escapes skipped); null when absent or unterminated. */
    private static String ecoTotalsJson(String numJson) {
        int k = numJson.indexOf("\"totals\"");
        if (k < 0) return null;
        // Matching starts at the first '{' after the key. For example,
        // {"totals":{"a":{"b":1}},"x":2} yields {"a":{"b":1}}.
        int a = numJson.indexOf('{', k), depth = 0, b = -1;
        boolean inStr = false, esc = false;
        // With no '{' (a < 0) the loop never runs and null is returned.
        for (int i = a; a >= 0 && i < numJson.length(); i++) {
            char c = numJson.charAt(i);
            // Braces inside string values, including ones after escaped quotes, do not change
            // depth.
            if (inStr) { if (esc) esc = false; else if (c == '\\') esc = true; else if (c == '"') inStr = false; continue; }
            if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}') { if (--depth == 0) { b = i; break; } }
        }
        return b > a ? numJson.substring(a, b + 1) : null;
    }

    private void handleRea(String path, String method, byte[] body, OutputStream out) throws Exception {
        if (path.equals("/api/rea/status")) {
            sendJson(out, "{\"found\":false,\"onDevice\":true,\"hint\":\"REA itself runs on the desktop build (it needs Node and desktop provider engines). On this phone, GhostRE below is built in and works offline.\"}");
        } else if (path.equals("/api/rea/run")) {
            sendJson(out, 400, "{\"error\":\"REA runs on the desktop build; on this device use GhostRE inspect (built in)\"}");
        } else if (path.equals("/api/ghostre/run") && method.equals("POST")) {
            Map<String, Object> b = Json.obj(Json.parse(new String(body, "UTF-8")));
            String target = Json.str(b, "path", "");
            File f = new File(workspace, target);
            if (!PathCheck.inside(workspace, f) || !f.exists()) { sendJson(out, 400, "{\"error\":" + Json.quote("target not found in the workspace: " + target) + "}"); return; }
            if (!ensurePythonHome() || !ensureEco()) { sendJson(out, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}"); return; }
            Map<String, String> env = pythonEnv();
            // The native library dir comes first, then the unpacked tools, so modules from both
            // are importable.
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            ProcResult pr = runProcess(java.util.Arrays.asList(pythonBin(), "-m", "ghostre", "inspect", f.getAbsolutePath()), workspace, 120, env);
            String text = pr.stdout == null ? "" : pr.stdout.strip();
            if (pr.code == 0 && !text.isEmpty()) {
                // Output is capped at 60000 characters in the reply.
                if (text.length() > 60000) text = text.substring(0, 60000);
                sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(text) + "}");
            } else sendJson(out, 400, "{\"error\":" + Json.quote("GhostRE could not inspect that target: " + (pr.stderr != null ? pr.stderr.strip() : "").substring(0, Math.min(300, (pr.stderr != null ? pr.stderr.strip() : "").length()))) + "}");
        } else sendJson(out, 404, "{\"error\":\"unknown REA route\"}");
    }

    /** Runs a bundled Python module with the given arguments; returns the process result. */
    private ProcResult runEcoCli(String module, java.util.List<String> args, int tmo) throws Exception {
        if (!ensurePythonHome() || !ensureEco()) throw new IOException("the bundled Python tools could not be prepared");
        Map<String, String> env = pythonEnv();
        env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(pythonBin()); cmd.add("-m"); cmd.add(module); cmd.addAll(args);
        return runProcess(cmd, workspace, tmo, env);
    }

    /** Minimal JSON writer for maps, lists, strings, numbers and booleans. */
    @SuppressWarnings("unchecked")
    private static String jsonWrite(Object o) {
        if (o == null) return "null";
        if (o instanceof String) return Json.quote((String) o);
        if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{"); boolean first = true;
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
                if (!first) sb.append(','); first = false;
                // Keys are stringified, so non-string map keys still become valid object keys.
                sb.append(Json.quote(String.valueOf(e.getKey()))).append(':').append(jsonWrite(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof java.util.List) {
            StringBuilder sb = new StringBuilder("["); boolean first = true;
            for (Object v : (java.util.List<Object>) o) {
                if (!first) sb.append(','); first = false; sb.append(jsonWrite(v));
            }
            return sb.append(']').toString();
        }
        // Any other type is written as its quoted string form.
        return Json.quote(String.valueOf(o));
    }

    /** The MCP config file: .mcp.json first, then mcp.json; null when neither exists. */
    private File mcpConfigFile() {
        File a = new File(workspace, ".mcp.json"); if (a.isFile()) return a;
        File b = new File(workspace, "mcp.json"); if (b.isFile()) return b;
        return null;
    }

    /** Result of an MCP list call: body on success, error otherwise (errors are never cached). */
    private static class McpListResult { String body; String error; }
    /** List cache: key → {body json, timestamp ms, config mtime}. 300 s TTL; keyed
     *  on config path, subcommand and server, and invalidated when the config
     *  file's mtime changes. Calls with bypassCache skip the lookup but still
     *  refresh the entry. */
    private final java.util.Map<String, Object[]> mcpListCache = new java.util.HashMap<>();

    private McpListResult mcpListBody(String cmd, String server, File cfg) throws Exception { return mcpListBody(cmd, server, cfg, false); }
    private McpListResult mcpListBody(String cmd, String server, File cfg, boolean bypassCache) throws Exception {
        // There is one cache entry per config file, subcommand and server.
        String key = cfg.getAbsolutePath() + "|" + cmd + "|" + server;
        // The time is taken before the process runs, so the TTL counts from the start of the call.
        // A missing config reports an mtime of 0.
        long now = System.currentTimeMillis(), mtime = cfg.lastModified();
        synchronized (mcpListCache) {
            Object[] hit = mcpListCache.get(key);
            // A hit requires an age under 300 s and an unchanged config mtime.
            if (!bypassCache && hit != null && now - (Long) hit[1] < 300_000L && ((Long) hit[2]).longValue() == mtime) {
                McpListResult m = new McpListResult(); m.body = (String) hit[0]; return m;
            }
        }
        // Runs outside the lock, so a slow call does not block other lookups. Two concurrent
        // misses for one key both run, and the later put wins.
        ProcResult p = runEcoCli("ghostmcp",
            java.util.Arrays.asList(cmd, "--config", cfg.getAbsolutePath(), "--server", server), 50);
        String[] ls = (p.stdout == null ? "" : p.stdout.trim()).split("\n");
        Map<String, Object> r = null;
        // The last line that parses as a JSON object wins.
        for (String ln : ls) { ln = ln.trim(); if (ln.startsWith("{")) { try { r = Json.obj(Json.parse(ln)); } catch (Exception ignored) { } } }
        McpListResult out = new McpListResult();
        // A reported {"error": ...} is passed on as is; an empty or garbled result
        // (or exit code 2) is reported with the head of stderr.
        if (r != null && r.get("error") != null) { out.error = String.valueOf(r.get("error")); return out; }
        // Exit code 2 is an error even when a JSON object was printed. Other non-zero codes with
        // an object are accepted.
        if (r == null || p.code == 2) { String se0 = p.stderr == null ? "" : p.stderr.trim(); out.error = "GhostMCP could not run: " + se0.substring(0, Math.min(300, se0.length())); return out; }
        // The body is re-serialized from the parsed map, not passed through as printed.
        out.body = jsonWrite(r);
        synchronized (mcpListCache) {
            // Only successes reach this point, because both error paths return earlier.
            mcpListCache.put(key, new Object[]{out.body, now, mtime});
        }
        return out;
    }

}
