package com.beltatix.app;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IdeServer {
    private final Context ctx;
    private final File workspace;

    /**
     * stdout and stderr may be null, and every reader treats null as "". The routes treat a
     * negative code, or 2 in some routes, as "could not run".
     */
    private static class ProcResult {
        int code;
        long ms;
        String stderr;
        String stdout;
    }

    /**
     * Requests are routed by exact path. Every route except info and tools also requires POST, and
     * a POST body is read as UTF-8 JSON. Anything unmatched ends in the 400 at the bottom.
     */
    private void handleEco(String path, String method, byte[] body, OutputStream os) throws Exception {
        if (path.equals("/api/eco/info")) {
            boolean present = ensureEco();
            String gen = "unknown";
            int tools = 0;
            long bytes = 0;
            if (present) {
                File edir = ecoDir();
                String[] kids = edir.list();
                if (kids != null) for (String k : kids) {
                    // If several .ready- markers exist, the last one listed wins. File.list gives
                    // no order guarantee, so which one that is depends on the filesystem.
                    if (k.startsWith(".ready-")) gen = k.substring(".ready-".length());
                }
                // An unreadable or malformed manifest is ignored. tools is set before the loop, so
                // a bad entry partway through leaves tools at the full count and bytes at a
                // partial sum.
                try {
                    File man = new File(edir, "eco-manifest.json");
                    if (man.isFile()) {
                        Map<String, Object> m = Json.obj(Json.parse(readFile(man)));
                        tools = m.size();
                        // Entries without a "bytes" field add 0. Entries of 100 and 250 give bytes
                        // = 350.
                        for (Object v : m.values()) bytes += Json.num(Json.obj(v), "bytes", 0);
                    }
                } catch (Exception ignored) {
                }
            }
            sendJson(os, "{\"generation\":" + Json.quote(gen) + ",\"tools\":" + tools + ",\"bytes\":" + bytes + "}");
            return;
        }
        if (path.equals("/api/eco/tools")) {
            // Test counts per tool come from the bundle's eco-manifest.json.
            Map<String, Integer> tests = new java.util.HashMap<>();
            if (ensureEco()) try {
                File man = new File(ecoDir(), "eco-manifest.json");
                if (man.isFile()) for (Map.Entry<String, Object> e : Json.obj(Json.parse(readFile(man))).entrySet()) {
                    tests.put(e.getKey(), (int) Json.num(Json.obj(e.getValue()), "tests", 0));
                }
            } catch (Exception ignored) {
            }
            StringBuilder sb = new StringBuilder("{\"tools\":[");
            for (int i = 0; i < ECO_CATALOG.length; i++) {
                String[] t = ECO_CATALOG[i];
                // The ECO_BUNDLED test comes first, so ghostslice reports "native" only when it is
                // not bundled.
                String state = ECO_BUNDLED.contains(t[0]) ? "bundled" : (t[0].equals("ghostslice") ? "native" : "listed");
                // This must stay in step with the allowlist in /api/eco/run. A tool shown as
                // runnable here that is not accepted there gets a 400.
                boolean runnable = t[0].equals("ghostindex") || t[0].equals("ghostdeps"); // the runners this build has
                sb.append(i > 0 ? "," : "").append("{\"id\":").append(Json.quote(t[0]))
                        .append(",\"name\":").append(Json.quote(t[1]))
                        .append(",\"goal\":").append(Json.quote(t[2]))
                        .append(",\"blurb\":").append(Json.quote(t[3]))
                        .append(",\"state\":").append(Json.quote(state))
                        .append(",\"runnable\":").append(runnable);
                int t2 = tests.getOrDefault(t[0], 0);
                // "tests" is left out when the manifest has no count for the tool or the count is
                // 0.
                if (t2 > 0) sb.append(",\"tests\":").append(t2);
                sb.append("}");
            }
            sendJson(os, sb.append("]}").toString());
            return;
        }
        if (path.equals("/api/eco/run") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String tool = Json.str(o, "tool", "");
            // Tools outside this pair get a 400. Catalog tools get the roadmap message and
            // anything else gets "unknown tool".
            if (!tool.equals("ghostindex") && !tool.equals("ghostdeps")) {
                boolean listed = false;
                for (String[] t : ECO_CATALOG) {
                    if (t[0].equals(tool)) listed = true;
                }
                sendJson(os, 400, "{\"error\":" + Json.quote(listed
                        ? "that tool has no in-IDE runner yet - it lands with its roadmap goal" : "unknown tool") + "}");
                return;
            }
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            Map<String, String> env = pythonEnv();
            // Colon-separated, with the native library directory listed before the eco bundle. A
            // module name that exists in both resolves to the native directory.
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            List<List<String>> steps = new ArrayList<>();
            if (tool.equals("ghostindex")) {
                File db = new File(workspace, ".beltatix");
                db.mkdirs();
                env.put("GHOSTINDEX_DB", new File(db, "ghostindex.db").getAbsolutePath());
                // Both steps use the database named by GHOSTINDEX_DB, so stats reports on the
                // index just built. The steps run in list order.
                steps.add(Arrays.asList(pythonBin(), "-m", "ghostindex", "index", workspace.getAbsolutePath()));
                steps.add(Arrays.asList(pythonBin(), "-m", "ghostindex", "stats"));
            } else {
                steps.add(Arrays.asList(pythonBin(), "-m", "ghostdeps", "pack", workspace.getAbsolutePath()));
            }
            StringBuilder out = new StringBuilder();
            for (List<String> argv : steps) {
                ProcResult pr = runProcess(argv, workspace, 120, env);
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                // exit code 2 or a negative code means the tool itself could not run
                if (pr.code == 2 || pr.code < 0) {
                    // At most the first 300 chars of the trimmed stdout+stderr are sent back.
                    sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: " + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                    return;
                }
                // Step outputs are stripped and joined with one newline between them.
                if (out.length() > 0) out.append('\n');
                out.append(text.strip());
            }
            String clipped = out.toString();
            // The cap counts Java chars, not bytes.
            if (clipped.length() > 60000) clipped = clipped.substring(0, 60000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(clipped) + "}");
            return;
        }

        // One-shot runs of a bundled tool over the workspace or over one workspace file.
        if (path.equals("/api/eco/toolrun") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String tool = Json.str(o, "tool", "");
            String relPath = Json.str(o, "path", "");
            // This allowlist is separate from ECO_CATALOG and from /api/eco/run's list. A new tool
            // needs an entry here and a branch in the argv chain below.
            Set<String> known = new HashSet<>(Arrays.asList("ghostenv", "ghostlogs", "ghostdata",
                    "ghostschema", "ghostledger", "ghostmcpdoctor", "ghostconsole", "ghostreplay", "ghostexposure"));
            if (!known.contains(tool)) {
                boolean listed = false;
                for (String[] t : ECO_CATALOG) {
                    if (t[0].equals(tool)) listed = true;
                }
                sendJson(os, 400, "{\"error\":" + Json.quote(listed
                        ? "that tool has no in-IDE runner yet - it lands with its roadmap goal" : "unknown tool") + "}");
                return;
            }
            // Only these three tools read "path". The others ignore it even when it is given.
            boolean needsPath = tool.equals("ghostlogs") || tool.equals("ghostdata") || tool.equals("ghostschema");
            File target = null;
            if (needsPath) {
                if (relPath.isEmpty()) {
                    sendJson(os, 400, "{\"error\":" + Json.quote(tool + " inspects one file -"
                            + " pass the workspace path of the file to inspect") + "}");
                    return;
                }
                target = new File(workspace, relPath);
                // A path outside the workspace and a path that is not a regular file get the same
                // "file not found" reply.
                if (!PathCheck.inside(workspace, target) || !target.isFile()) {
                    sendJson(os, 400, "{\"error\":" + Json.quote("file not found in the workspace: "
                            + relPath) + "}");
                    return;
                }
            }
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            List<String> argv = new ArrayList<>();
            argv.add(pythonBin());
            argv.add("-m");
            argv.add(tool);
            File evidencePack = null;
            if (tool.equals("ghostenv")) {
                argv.add("check");
                argv.add(workspace.getAbsolutePath());
            } else if (tool.equals("ghostlogs")) {
                // This is a fixed pack directory shared with /api/eco/slicelog, so each run writes
                // into the same place.
                evidencePack = new File(new File(workspace, ".beltatix"), "ghostlogs-pack");
                argv.add("pack");
                // target is non-null here because ghostlogs is one of the needsPath tools checked
                // above.
                argv.add(target.getAbsolutePath());
                argv.add("-o");
                argv.add(evidencePack.getAbsolutePath());
            } else if (tool.equals("ghostdata")) {
                argv.add("schema");
                argv.add(target.getAbsolutePath());
            } else if (tool.equals("ghostschema")) {
                argv.add("inspect");
                argv.add(target.getAbsolutePath());
            } else if (tool.equals("ghostledger")) {
                argv.add("summary");
            } else if (tool.equals("ghostmcpdoctor")) {
                argv.add("scan");
                argv.add("--no-report");
            } else if (tool.equals("ghostconsole")) {
                argv.add("summary");
                argv.add(workspace.getAbsolutePath());
            } else if (tool.equals("ghostreplay")) {
                argv.add("trend");
                argv.add(workspace.getAbsolutePath());
            } else {
                argv.add("scan");
                argv.add(workspace.getAbsolutePath());
            }
            ProcResult pr = runProcess(argv, workspace, 120, env);
            String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
            // Same exit-code rule as /api/eco/run. Only 2 or a negative code is an error, and
            // every other code returns the tool's text with ok:true.
            if (pr.code == 2 || pr.code < 0) {
                text = text.trim();
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.substring(0, Math.min(300, text.length()))) + "}");
                return;
            }
            String clipped = text.strip();
            if (evidencePack != null) {
                File inc = new File(evidencePack, "INCIDENT.md");
                // If INCIDENT.md exists and can be read, it replaces the tool's printed output. A
                // read failure keeps the printed output.
                if (inc.isFile()) try {
                    clipped = readFile(inc); // prefer the pack's INCIDENT.md over the raw output
                } catch (Exception ignored) {
                }
            }
            if (clipped.length() > 60000) clipped = clipped.substring(0, 60000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(clipped) + "}");
            return;
        }

        // Search the workspace through GhostIndex, using the index at .beltatix/ghostindex.db.
        if (path.equals("/api/eco/search") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String sq = Json.str(o, "query", "").trim();
            if (sq.isEmpty()) {
                sendJson(os, 400, "{\"error\":\"type something to search for\"}");
                return;
            }
            // Both values are clamped rather than rejected. limit 0 becomes 1 and 500 becomes 50,
            // and max_tokens 100 becomes 200 and 90000 becomes 20000.
            int limitN = Json.num(o, "limit", 10);
            if (limitN < 1) limitN = 1;
            if (limitN > 50) limitN = 50;
            int maxTok = Json.num(o, "max_tokens", 2000);
            if (maxTok < 200) maxTok = 200;
            if (maxTok > 20000) maxTok = 20000;
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            File db = new File(workspace, ".beltatix/ghostindex.db");
            db.getParentFile().mkdirs();
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            env.put("GHOSTINDEX_DB", db.getAbsolutePath());
            // Index the workspace before searching it.
            ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostindex", "index",
                    workspace.getAbsolutePath(), "--db", db.getAbsolutePath()), workspace, 120, env);
            if (pr.code == 2 || pr.code < 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostindex", "search", sq,
                    "--db", db.getAbsolutePath(), "--root", workspace.getAbsolutePath(), "--json",
                    "--limit", String.valueOf(limitN), "--max-tokens", String.valueOf(maxTok),
                    "--context", "3"), workspace, 120, env);
            if (pr.code == 2 || pr.code < 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            String so = pr.stdout == null ? "" : pr.stdout.trim();
            // Output that does not start with '{' is rejected without parsing. Output that does
            // start with '{' must also parse as a JSON object.
            boolean parses = so.startsWith("{");
            if (parses) try {
                Json.obj(Json.parse(so));
            } catch (Exception e) {
                parses = false;
            }
            if (!parses) {
                sendJson(os, 400, "{\"error\":\"the tool's search output could not be read\"}");
                return;
            }
            // so.substring(1) drops the tool's opening brace, and "ok":true goes in its place, so
            // {"hits":[]} is sent as {"ok":true,"hits":[]}. This depends on the startsWith("{")
            // check above.
            sendJson(os, "{\"ok\":true," + so.substring(1)); // the tool's JSON object with "ok":true added
            return;
        }

        // Build a GhostPrimer bundle into .beltatix/primer and check it.
        if (path.equals("/api/eco/prime") && method.equals("POST")) {
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            File outdir = new File(workspace, ".beltatix/primer");
            outdir.mkdirs();
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostprimer", "build",
                    workspace.getAbsolutePath(), "-o", outdir.getAbsolutePath()), workspace, 120, env);
            // Here any non-zero build exit is an error. The toolrun routes only treat 2 and
            // negative codes that way.
            if (pr.code != 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            // The check's exit code is not tested here. Only its stdout has to be a JSON object,
            // and that object is embedded raw as "check" below.
            pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostprimer", "check",
                    outdir.getAbsolutePath()), workspace, 120, env);
            String cs = pr.stdout == null ? "" : pr.stdout.trim();
            boolean parses = cs.startsWith("{");
            if (parses) try {
                Json.obj(Json.parse(cs));
            } catch (Exception e) {
                parses = false;
            }
            if (!parses) {
                sendJson(os, 400, "{\"error\":\"the tool's check output could not be read\"}");
                return;
            }
            String primer;
            try {
                primer = readFile(new File(outdir, "PRIMER.md"));
            } catch (Exception e) {
                sendJson(os, 400, "{\"error\":\"the bundle was built but PRIMER.md could not be read\"}");
                return;
            }
            // the check's exit code is passed on; a failing check still returns the primer
            sendJson(os, "{\"ok\":true,\"check_code\":" + pr.code + ",\"check\":" + cs
                    + ",\"primer\":" + Json.quote(primer) + ",\"bundle\":\".ghostide/primer\"}");
            return;
        }

        // Build a GhostHandoff pack into .beltatix/handoff and return its HANDOFF.md.
        if (path.equals("/api/eco/handoff") && method.equals("POST")) {
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            File outdir = new File(workspace, ".beltatix/handoff");
            outdir.mkdirs();
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            // git is optional. If the bundled git cannot be prepared, the tool runs without gitEnv
            // and with the inherited PATH.
            if (ensureGitAssets()) {
                env.putAll(gitEnv());
                String syspath = System.getenv("PATH");
                // The bundled git directory goes first in PATH. When the process has no PATH, the
                // system bin directories are used after it.
                env.put("PATH", gitExecDir().getAbsolutePath() + ":"
                        + (syspath == null ? "/system/bin:/system/xbin" : syspath));
            }
            // --force is always passed, so each call overwrites the pack in .beltatix/handoff.
            ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghosthandoff", "pack",
                    workspace.getAbsolutePath(), "-o", outdir.getAbsolutePath(), "--force"),
                    workspace, 120, env);
            if (pr.code != 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            String doc;
            try {
                doc = readFile(new File(outdir, "HANDOFF.md"));
            } catch (Exception e) {
                sendJson(os, 400, "{\"error\":\"the pack was built but HANDOFF.md could not be read\"}");
                return;
            }
            sendJson(os, "{\"ok\":true,\"handoff\":" + Json.quote(doc) + ",\"pack\":\".ghostide/handoff\"}");
            return;
        }

        // Scan the workspace with GhostAtlas and return its JSON.
        if (path.equals("/api/eco/atlas") && method.equals("POST")) {
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            if (ensureGitAssets()) { // put the bundled git on the tool's PATH
                env.putAll(gitEnv());
                String syspath = System.getenv("PATH");
                env.put("PATH", gitExecDir().getAbsolutePath() + ":"
                        + (syspath == null ? "/system/bin:/system/xbin" : syspath));
            }
            ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostatlas", "scan",
                    workspace.getAbsolutePath()), workspace, 120, env);
            if (pr.code != 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            String so = pr.stdout == null ? "" : pr.stdout.trim();
            boolean parses = so.startsWith("{");
            if (parses) try {
                Json.obj(Json.parse(so));
            } catch (Exception e) {
                parses = false;
            }
            if (!parses) {
                sendJson(os, 400, "{\"error\":\"the tool's scan output could not be read\"}");
                return;
            }
            // Same splice as the search route: the tool's leading '{' is replaced by {"ok":true,
            // so this needs the object check just above.
            sendJson(os, "{\"ok\":true," + so.substring(1)); // the tool's JSON object with "ok":true added
            return;
        }

        // GhostRecall: a context bundle when "context" is true, otherwise a scan
        // (empty task) or a recall for the given task.
        if (path.equals("/api/eco/recall") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String sq = Json.str(o, "task", "").trim();
            // Clamped to 200..50000. 100 becomes 200.
            int budget = Json.num(o, "budget", 6000);
            if (budget < 200) budget = 200;
            if (budget > 50000) budget = 50000;
            Object ctxFlag = o.get("context");
            // Only a JSON boolean true turns context mode on. "true" as a string, or 1, selects
            // scan or recall.
            boolean context = ctxFlag instanceof Boolean && (Boolean) ctxFlag;
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            if (ensureGitAssets()) {
                env.putAll(gitEnv());
                String syspath = System.getenv("PATH");
                env.put("PATH", gitExecDir().getAbsolutePath() + ":" + (syspath == null ? "/system/bin:/system/xbin" : syspath));
            }
            if (context) {
                File outdir = new File(workspace, ".beltatix/recall");
                outdir.mkdirs();
                // In context mode the task is passed even when it is empty, as --task "".
                ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostrecall", "bundle",
                        workspace.getAbsolutePath(), "--task", sq, "--fit", String.valueOf(budget), "-o",
                        outdir.getAbsolutePath()), workspace, 120, env);
                if (pr.code != 0) {
                    String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                    sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                            + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                    return;
                }
                String primer;
                try {
                    primer = readFile(new File(outdir, "PROMPT.md"));
                } catch (Exception e) {
                    sendJson(os, 400, "{\"error\":\"the bundle was built but its PROMPT.md could not be read\"}");
                    return;
                }
                String totals = null;
                File man = new File(outdir, "manifest.json");
                // totals is sent as JSON null when manifest.json is missing or ecoTotalsJson
                // throws.
                if (man.isFile()) try {
                    totals = ecoTotalsJson(readFile(man));
                } catch (Exception ignored) {}
                sendJson(os, "{\"ok\":true,\"mode\":\"context\",\"context\":" + Json.quote(primer)
                        + ",\"totals\":" + (totals == null ? "null" : totals)
                        + ",\"bundle\":\".ghostide/recall\"}");
                return;
            }
            // An empty task selects scan, which must print a JSON array. Any other task selects
            // recall, which must print an object.
            boolean scan = sq.isEmpty();
            List<String> argv = new ArrayList<>(Arrays.asList(pythonBin(), "-m", "ghostrecall"));
            if (scan) {
                argv.add("scan");
                argv.add(workspace.getAbsolutePath());
                argv.add("--json");
            } else {
                argv.add("recall");
                argv.add(workspace.getAbsolutePath());
                argv.add("--task");
                argv.add(sq);
                argv.add("--json");
            }
            ProcResult pr = runProcess(argv, workspace, 120, env);
            if (pr.code != 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            String so = pr.stdout == null ? "" : pr.stdout.trim();
            if (scan) {
                boolean parses = so.startsWith("[");
                if (parses) try {
                    Json.arr(Json.parse(so));
                } catch (Exception e) {
                    parses = false;
                }
                if (!parses) {
                    sendJson(os, 400, "{\"error\":\"the tool's scan output could not be read\"}");
                    return;
                }
                // The array is embedded unchanged as "items".
                sendJson(os, "{\"ok\":true,\"mode\":\"scan\",\"items\":" + so + "}");
                return;
            }
            boolean parses = so.startsWith("{");
            if (parses) try {
                Json.obj(Json.parse(so));
            } catch (Exception e) {
                parses = false;
            }
            if (!parses) {
                sendJson(os, 400, "{\"error\":\"the tool's recall output could not be read\"}");
                return;
            }
            // The tool's leading '{' is replaced by mode and task. {"files":[]} for task "x"
            // becomes {"ok":true,"mode":"recall","task":"x","files":[]}.
            sendJson(os, "{\"ok\":true,\"mode\":\"recall\",\"task\":" + Json.quote(sq) + "," + so.substring(1)); // the tool's JSON object with mode and task added
            return;
        }

        // Slice the workspace with GhostSlice (or reuse the stored slice), convert it
        // with GhostConvert, verify the result and return the produced files.
        if (path.equals("/api/eco/convert") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            // The target is trimmed and lower-cased first, so " Cursor " is accepted as "cursor".
            // An unknown target is an error.
            String to = Json.str(o, "target", "agents").trim().toLowerCase();
            boolean all = to.equals("all");
            if (!all && !to.equals("agents") && !to.equals("cursor") && !to.equals("copilot")
                    && !to.equals("generic")) {
                sendJson(os, 400, "{\"error\":" + Json.quote("unknown export target: " + to) + "}");
                return;
            }
            // An unknown mode falls back to "signatures" without an error, unlike the target.
            String mode = Json.str(o, "mode", "signatures");
            if (!mode.equals("signatures") && !mode.equals("full") && !mode.equals("interfaces")
                    && !mode.equals("structure") && !mode.equals("headings") && !mode.equals("strip-tests")) {
                mode = "signatures";
            }
            // Clamped to 500..200000.
            int budget = Json.num(o, "budget", 6000);
            if (budget < 500) budget = 500;
            if (budget > 200000) budget = 200000;
            Object reuseFlag = o.get("reuse_bundle");
            boolean reuse = reuseFlag instanceof Boolean && (Boolean) reuseFlag;
            if (!ensurePythonHome() || !ensureEco()) {
                sendJson(os, 400, "{\"error\":\"the bundled Python tools could not be prepared\"}");
                return;
            }
            Map<String, String> env = pythonEnv();
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            // One slice bundle per workspace, kept at .beltatix/slice.
            File bundle = new File(wsdir, "slice");
            File manifestFile = new File(bundle, "manifest.json");
            // reuse_bundle takes effect only when a stored manifest exists. Otherwise a fresh
            // export runs anyway, and "reused" reports false.
            boolean reuseBundle = reuse && manifestFile.isFile();
            if (!reuseBundle) {
                File ignore = new File(wsdir, ".gitignore");
                // The file is written only if absent, so an existing .gitignore is left as it is.
                if (!ignore.exists()) try { // keep .beltatix out of git
                    FileOutputStream ig = new FileOutputStream(ignore);
                    ig.write("*\n".getBytes("UTF-8"));
                    ig.close();
                } catch (Exception ignored) {}
                // The export goes to the cache directory first, so a failed export leaves the
                // stored slice in .beltatix/slice untouched.
                File tmp = new File(ctx.getCacheDir(), "beltatix-slice-tmp");
                try {
                    if (tmp.exists()) deleteRecursive(tmp); // start from an empty export directory
                } catch (Exception ignored) {}
                tmp.mkdirs();
                // The export gets 180 where the other tool runs get 120.
                ProcResult sl = runProcess(Arrays.asList(pythonBin(), "-m", "ghostslice", "export",
                        workspace.getAbsolutePath(), "-o", tmp.getAbsolutePath(), "--mode", mode,
                        "--fit", String.valueOf(budget)), workspace, 180, env);
                // success is decided by the exported manifest, not by the exit code
                if (!new File(tmp, "manifest.json").isFile()) {
                    String text = (sl.stdout == null ? "" : sl.stdout) + (sl.stderr == null ? "" : sl.stderr);
                    sendJson(os, 400, "{\"error\":" + Json.quote("GhostSlice could not build a slice bundle: "
                            + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                    return;
                }
                // replace the stored slice only after a new one was exported
                try {
                    if (bundle.exists()) deleteRecursive(bundle);
                    copyEcoTree(tmp, bundle);
                    deleteRecursive(tmp);
                } catch (Exception e) {
                    sendJson(os, 400, "{\"error\":" + Json.quote("the slice bundle could not be stored: " + msg(e)) + "}");
                    return;
                }
            }
            int files = 0;
            int sliced = 0;
            int original = 0;
            boolean fitted = true;
            try {
                // A missing or non-boolean "fitted" counts as fitted. A manifest that cannot be
                // read leaves files at 0 and ends in the "slice is empty" error below.
                Map<String, Object> man = Json.obj(Json.parse(readFile(manifestFile)));
                files = Json.arr(man.get("files")).size();
                sliced = Json.num(man, "total_sliced_tokens", 0);
                original = Json.num(man, "total_original_tokens", 0);
                Object f = Json.obj(man.get("fit")).get("fitted");
                fitted = !(f instanceof Boolean) || (Boolean) f;
            } catch (Exception ignored) {}
            // This covers both a slice with no files and a manifest that could not be read.
            if (files == 0) {
                sendJson(os, 400, "{\"error\":\"the current slice is empty - there is nothing to convert\"}");
                return;
            }
            // one output tree per target
            File out = new File(wsdir, "convert/" + to);
            out.getParentFile().mkdirs();
            ProcResult conv = runProcess(Arrays.asList(pythonBin(), "-m", "ghostconvert", "convert",
                    bundle.getAbsolutePath(), "--to", to, "-o", out.getAbsolutePath(), "--force"),
                    workspace, 120, env);
            if (conv.code != 0) {
                String text = (conv.stdout == null ? "" : conv.stdout) + (conv.stderr == null ? "" : conv.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
            ProcResult ver = runProcess(Arrays.asList(pythonBin(), "-m", "ghostconvert", "verify",
                    bundle.getAbsolutePath(), out.getAbsolutePath(), "--to", to), workspace, 120, env);
            String vtxt = ((ver.stdout == null ? "" : ver.stdout) + (ver.stderr == null ? "" : ver.stderr)).trim();
            // A failed verify returns no outputs. On success the verify code is always reported as
            // 0.
            if (ver.code != 0) {
                sendJson(os, 400, "{\"error\":" + Json.quote("the converted output did not verify: "
                        + vtxt.substring(0, Math.min(300, vtxt.length()))) + "}");
                return;
            }
            // This list must match the targets accepted at the top of this route.
            String[] targets = all ? new String[]{"agents", "cursor", "copilot", "generic"}
                    : new String[]{to};
            StringBuilder outs = new StringBuilder();
            outs.append("{\"ok\":true,\"target\":").append(Json.quote(to))
                    .append(",\"bundle\":\".ghostide/slice\"")
                    .append(",\"slice\":{\"mode\":").append(Json.quote(mode))
                    .append(",\"budget\":").append(budget)
                    .append(",\"reused\":").append(reuseBundle)
                    .append(",\"files\":").append(files)
                    .append(",\"tokens\":").append(sliced)
                    .append(",\"originalTokens\":").append(original)
                    .append(",\"fitted\":").append(fitted)
                    .append("},\"verify\":{\"code\":0,\"output\":").append(Json.quote(vtxt))
                    .append("},\"outputs\":[");
            for (int i = 0; i < targets.length; i++) {
                File sub = all ? new File(out, targets[i]) : out;
                List<File> files2 = new ArrayList<>();
                List<String> rels = new ArrayList<>();
                // files2 and rels are parallel lists, so index a in one matches index a in the
                // other.
                gatherEcoFiles(sub, sub, files2, rels);
                StringBuilder lossArr = new StringBuilder("[");
                StringBuilder artArr = new StringBuilder("[");
                String lossText = "";
                // first tracks commas in lossArr only, because lines that are not headings add
                // nothing.
                boolean first = true;
                for (int a = 0; a < files2.size(); a++) {
                    String content = "";
                    try {
                        // A file that cannot be read is still listed, with empty content.
                        content = readFile(files2.get(a));
                    } catch (Exception ignored) {}
                    if (rels.get(a).equals("LOSSES.md")) {
                        // trim drops a trailing \r, so "## Dropped tests\r" becomes "Dropped
                        // tests".
                        for (String line : content.split("\n")) { // each '## ' heading names a loss
                            if (!line.startsWith("## ")) continue;
                            if (!first) lossArr.append(',');
                            lossArr.append(Json.quote(line.substring(3).trim()));
                            first = false;
                        }
                        lossText = content;
                    }
                    if (a > 0) artArr.append(',');
                    artArr.append("{\"path\":").append(Json.quote(rels.get(a)))
                            .append(",\"content\":").append(Json.quote(content)).append('}');
                }
                lossArr.append(']');
                artArr.append(']');
                // The path is made relative to the workspace with '/' separators.
                // /ws/.beltatix/convert/cursor becomes .beltatix/convert/cursor.
                String rel = sub.getAbsolutePath().substring(workspace.getAbsolutePath().length() + 1)
                        .replace(File.separatorChar, '/');
                if (i > 0) outs.append(',');
                outs.append("{\"target\":").append(Json.quote(targets[i]))
                        .append(",\"dir\":").append(Json.quote(rel))
                        .append(",\"artifacts\":").append(artArr)
                        .append(",\"losses\":").append(Json.quote(lossText))
                        .append(",\"losses_names\":").append(lossArr).append('}');
            }
            sendJson(os, outs.append("]}").toString());
            return;
        }

        // Runs a studio verb of an eco tool with .beltatix as its working area.
        if (path.equals("/api/eco/studio") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String tool = Json.str(o, "tool", "");
            String verb = Json.str(o, "verb", "");
            String argv = Json.str(o, "arg", "");
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            try {
                sendJson(os, "{\"ok\":true,\"output\":"
                        + Json.quote(ecoStudio(tool, verb, argv, wsdir)) + "}");
            } catch (Exception e) { // the tool's own error text
                sendJson(os, 400, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}");
            }
            return;
        }
        // Saves an agent trail as .beltatix/replay/run-<stamp>.json.
        if (path.equals("/api/eco/replay/save") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            File rdir = new File(new File(workspace, ".beltatix"), "replay");
            rdir.mkdirs();
            List<Map<String, Object>> trail = new ArrayList<>();
            Object tr = o.get("trail");
            if (tr instanceof List) for (Object e : (List<?>) tr) {
                // Only kept entries count toward the 200 limit. Entries that are not maps are
                // skipped and do not use up a slot.
                if (trail.size() >= 200) break; // at most 200 steps are saved
                if (!(e instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) e;
                Map<String, Object> t = new LinkedHashMap<>();
                Object s = m.get("step");
                // A non-numeric step is saved as 0, and a fractional step is truncated, so 3.7
                // becomes 3.
                t.put("step", s instanceof Number ? ((Number) s).intValue() : 0);
                // A missing field is saved as the text "null", because String.valueOf turns null
                // into "null".
                t.put("type", trimTo(String.valueOf(m.get("type")), 40));
                t.put("target", trimTo(String.valueOf(m.get("target")), 300));
                trail.add(t);
            }
            // A missing task is saved as "null". Tasks are cut to 500 chars.
            String task = String.valueOf(o.get("task"));
            if (task.length() > 500) task = task.substring(0, 500);
            // The stamp has one-second resolution and uses the device's local time.
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                    .format(new java.util.Date());
            File f = new File(rdir, "run-" + stamp + ".json");
            // Two saves in the same second get run-<stamp>-2.json, then -3, and so on, so no file
            // is overwritten.
            for (int i = 2; f.exists(); i++) f = new File(rdir, "run-" + stamp + "-" + i + ".json");
            Map<String, Object> sess = new LinkedHashMap<>();
            sess.put("task", task);
            sess.put("saved_at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date()));
            Object es = o.get("elapsed_s");
            // elapsed_s is kept only in 0..86400 and dropped otherwise. A fractional value is
            // truncated.
            if (es instanceof Number && ((Number) es).intValue() >= 0 && ((Number) es).intValue() <= 86400) {
                sess.put("elapsed_s", ((Number) es).intValue());
            }
            sess.put("trail", trail);
            writeFile(f, jsonWrite(sess));
            sendJson(os, "{\"ok\":true,\"id\":" + Json.quote(f.getName()) + ",\"steps\":" + trail.size() + "}");
            return;
        }
        if (path.equals("/api/eco/replay/list") && method.equals("POST")) {
            File rdir = new File(new File(workspace, ".beltatix"), "replay");
            StringBuilder sb = new StringBuilder("{\"sessions\":[");
            if (rdir.isDirectory()) {
                File[] names = rdir.listFiles();
                List<File> fs = new ArrayList<>();
                if (names != null) for (File f : names) {
                    if (f.getName().endsWith(".json")) fs.add(f);
                }
                File[] arr = fs.toArray(new File[0]);
                // The stamp format yyyyMMdd-HHmmss sorts by name in time order, so sorting names
                // in reverse gives newest first.
                Arrays.sort(arr, new java.util.Comparator<File>() { // newest first
                    public int compare(File a, File b) {
                        return b.getName().compareTo(a.getName());
                    }
                });
                int n = 0;
                for (File f : arr) {
                    // Files that fail to parse are skipped and do not count toward the 30.
                    if (n >= 30) break; // at most 30 sessions are listed
                    try {
                        Map<String, Object> s = Json.obj(Json.parse(readFile(f)));
                        Object tr = s.get("trail");
                        int steps = tr instanceof List ? ((List<?>) tr).size() : 0;
                        if (n++ > 0) sb.append(',');
                        sb.append("{\"id\":").append(Json.quote(f.getName())).append(",\"task\":")
                                .append(Json.quote(String.valueOf(s.get("task")))).append(",\"saved_at\":")
                                .append(Json.quote(String.valueOf(s.get("saved_at")))).append(",\"steps\":").append(steps);
                        Object es = s.get("elapsed_s");
                        if (es instanceof Number) sb.append(",\"elapsed_s\":").append(((Number) es).intValue());
                        sb.append('}');
                    } catch (Exception ignored) {
                    }
                }
            }
            sendJson(os, sb.append("]}").toString());
            return;
        }
        if (path.equals("/api/eco/replay/get") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String id = Json.str(o, "id", "");
            // The id must be a bare file name ending in .json. Any '/' or '\' is rejected, so the
            // lookup stays inside the replay directory.
            if (id.contains("/") || id.contains("\\") || !id.endsWith(".json")) {
                sendJson(os, 400, "{\"error\":\"bad replay id\"}");
                return;
            }
            File f = new File(new File(new File(workspace, ".beltatix"), "replay"), id);
            if (!f.isFile()) {
                sendJson(os, 400, "{\"error\":\"no such replay session\"}");
                return;
            }
            sendJson(os, readFile(f)); // the saved JSON, verbatim
            return;
        }

        // Packs one workspace data file with GhostData into .beltatix/data-pack-<name>/
        // and returns its PROMPT.md.
        if (path.equals("/api/eco/datapack") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String rel = Json.str(o, "path", "");
            // Only a regular file is accepted. A directory gets the same error as a missing path.
            File f = safe(rel);
            if (!f.isFile()) {
                sendJson(os, 400, "{\"error\":" + Json.quote("not a file in the workspace: " + rel) + "}");
                return;
            }
            String name = f.getName();
            // dot > 0 keeps dotfiles whole, so ".env" stays ".env". "sales.q1.csv" becomes
            // "sales.q1".
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
            // The result fits the data-pack-[A-Za-z0-9_.-]+ pattern that the delete and view
            // routes accept. "my data.csv" becomes data-pack-my_data.
            name = name.replaceAll("[^A-Za-z0-9_.-]", "_"); // keep the pack name filesystem-safe
            if (name.isEmpty()) name = "data";
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            File outdir = new File(wsdir, "data-pack-" + name);
            ProcResult pr = runEcoCli("ghostdata", Arrays.asList("pack", f.getAbsolutePath(), "-o", outdir.getAbsolutePath()), 120);
            String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
            if (pr.code != 0) {
                sendJson(os, 400, "{\"error\":" + Json.quote("GhostData could not pack it: " + trimTo(text, 300)) + "}");
                return;
            }
            String res = text.trim();
            File prompt = new File(outdir, "PROMPT.md"); // preferred over the raw output when present
            if (prompt.isFile()) try {
                // The reply starts with a line naming the pack directory, followed by PROMPT.md.
                res = ("Pack built at .beltatix/" + outdir.getName() + "\n\n") + readFile(prompt);
            } catch (Exception ignored) {
            }
            // Replies are capped at 40000 chars, as in the view route.
            if (res.length() > 40000) res = res.substring(0, 40000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(res) + "}");
            return;
        }

        // Lists the .beltatix/data-pack-<name>/ directories, newest first, with their file counts.
        if (path.equals("/api/eco/datapacks") && method.equals("POST")) {
            File wsdir = new File(workspace, ".beltatix");
            StringBuilder sb = new StringBuilder("{\"packs\":[");
            List<File> packs = new ArrayList<>();
            File[] kids = wsdir.listFiles();
            if (kids != null) for (File k : kids) {
                if (k.isDirectory() && k.getName().startsWith("data-pack-")) packs.add(k);
            }
            // Packs are sorted by the directory's own modification time, newest first.
            Collections.sort(packs, new java.util.Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            int n = 0;
            for (File p : packs) {
                int files = 0;
                // Files are counted with an explicit stack instead of recursion. Only regular
                // files count, at any depth.
                Deque<File> stack = new ArrayDeque<>();
                File[] kk = p.listFiles();
                if (kk != null) for (File c : kk) stack.push(c);
                while (!stack.isEmpty()) {
                    File c = stack.pop();
                    if (c.isFile()) files++;
                    else {
                        File[] cc = c.listFiles();
                        if (cc != null) for (File g : cc) stack.push(g);
                    }
                }
                if (n++ > 0) sb.append(',');
                sb.append("{\"name\":").append(Json.quote(p.getName()))
                        .append(",\"files\":").append(files)
                        .append(",\"mtime\":").append(p.lastModified() / 1000).append("}");
            }
            sendJson(os, sb.append("]}").toString());
            return;
        }
        if (path.equals("/api/eco/datapack/delete") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String name = Json.str(o, "name", "");
            // only directories named data-pack-<safe name> may be deleted
            if (!name.matches("data-pack-[A-Za-z0-9_.-]+") || name.contains("..")) {
                sendJson(os, 400, "{\"error\":\"not a pack name\"}");
                return;
            }
            File p = new File(new File(workspace, ".beltatix"), name);
            if (!p.isDirectory()) {
                sendJson(os, 400, "{\"error\":\"no such pack\"}");
                return;
            }
            deleteRecursive(p);
            sendJson(os, "{\"ok\":true}");
            return;
        }
        if (path.equals("/api/eco/datapack/view") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String name = Json.str(o, "name", "");
            if (!name.matches("data-pack-[A-Za-z0-9_.-]+") || name.contains("..")) {
                sendJson(os, 400, "{\"error\":\"not a pack name\"}");
                return;
            }
            File p = new File(new File(workspace, ".beltatix"), name);
            if (!p.isDirectory()) {
                sendJson(os, 400, "{\"error\":\"no such pack\"}");
                return;
            }
            // PROMPT.md is the summary; without it, the first top-level markdown file.
            File prompt = new File(p, "PROMPT.md");
            if (!prompt.isFile()) {
                prompt = null;
                // listFiles gives no order guarantee, so "first" depends on the filesystem.
                File[] kids = p.listFiles();
                if (kids != null) for (File k : kids) {
                    if (k.isFile() && k.getName().endsWith(".md")) {
                        prompt = k;
                        break;
                    }
                }
            }
            if (prompt == null || !prompt.isFile()) {
                sendJson(os, 400, "{\"error\":\"the pack has no readable summary\"}");
                return;
            }
            String res;
            try {
                res = readFile(prompt);
            } catch (Exception e) {
                sendJson(os, 400, "{\"error\":\"could not read the pack summary\"}");
                return;
            }
            if (res.length() > 40000) res = res.substring(0, 40000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(res) + "}");
            return;
        }

        // GhostConsole summary of the workspace, as JSON.
        if (path.equals("/api/eco/board") && method.equals("POST")) {
            ProcResult pr = runEcoCli("ghostconsole", Arrays.asList("summary", workspace.getAbsolutePath(), "--json"), 120);
            if (pr.code != 0) {
                // Unlike the other routes, stderr comes before stdout in this error text.
                sendJson(os, 400, "{\"error\":" + Json.quote("GhostConsole could not run: "
                        + trimTo((pr.stderr == null ? "" : pr.stderr) + (pr.stdout == null ? "" : pr.stdout), 300)) + "}");
                return;
            }
            sendJson(os, pr.stdout == null ? "{}" : pr.stdout.trim()); // the tool's JSON, verbatim
            return;
        }

        // Writes the given run output to .beltatix/run-output.log and packs it with GhostLogs.
        if (path.equals("/api/eco/slicelog") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String text = Json.str(o, "text", "");
            if (text.trim().isEmpty()) {
                sendJson(os, 400, "{\"error\":\"nothing to slice - run something first\"}");
                return;
            }
            // The log text is cut to 2000000 chars before writing.
            if (text.length() > 2000000) text = text.substring(0, 2000000);
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            File log = new File(wsdir, "run-output.log");
            // Each call overwrites the previous run-output.log.
            writeFile(log, text);
            // This is the same pack directory that the toolrun ghostlogs branch writes to.
            File outdir = new File(wsdir, "ghostlogs-pack");
            ProcResult pr = runEcoCli("ghostlogs", Arrays.asList("pack", log.getAbsolutePath(), "-o", outdir.getAbsolutePath()), 120);
            String t = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
            // Only exit code 2 or a negative code is an error here. Other codes return the pack or
            // the tool's output.
            if (pr.code == 2 || pr.code < 0) {
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + trimTo(t, 300)) + "}");
                return;
            }
            String res = t.trim();
            File inc = new File(outdir, "INCIDENT.md");
            if (inc.isFile()) try {
                res = readFile(inc); // prefer the pack's INCIDENT.md over the raw output
            } catch (Exception ignored) {
            }
            if (res.length() > 60000) res = res.substring(0, 60000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(res) + "}");
            return;
        }
        // This is reached by an unknown path or by a known path called with the wrong method.
        sendJson(os, 400, "{\"error\":\"unknown eco path\"}");
    }
}
