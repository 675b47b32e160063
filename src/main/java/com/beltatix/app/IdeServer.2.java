package com.beltatix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The loopback JSON API server. It listens on 127.0.0.1. */
public final class IdeServer {

    private final Context ctx;
    private final File workspace;
    private ServerSocket socket;
    private volatile boolean running = false;
    // Symbol index: definitions as {name, kind, path, line} and file texts by path.
    private List<String[]> symCacheDefs = null;
    private Map<String, String> symCacheTexts = new LinkedHashMap<>();
    private BackupService backupService;
    // Cap on concurrent request threads.
    private static final Semaphore CONN_SLOTS = new Semaphore(32);

    /** Workspace files that {@code path} imports, resolved against {@code known}:
     *  Python imports for .py files, relative ES/CommonJS imports otherwise. */
    private Set<String> importsOf(String path, String text, Set<String> known) {
        Set<String> found = new HashSet<>();
        if (path.endsWith(".py")) {
            Matcher m = Pattern.compile("^\\s*(?:from|import)\\s+([\\w.]+)", Pattern.MULTILINE).matcher(text);
            while (m.find()) {
                String[] parts = m.group(1).split("\\.");
                // Try the longest dotted prefix first: a/b/c.py, a/b/c/__init__.py, then a/b...
                for (int n = parts.length; n >= 1; n--) {
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < n; k++) {
                        if (k > 0) sb.append('/');
                        sb.append(parts[k]);
                    }
                    if (known.contains(sb + ".py")) { found.add(sb + ".py"); break; }
                    if (known.contains(sb + "/__init__.py")) { found.add(sb + "/__init__.py"); break; }
                }
            }
            String dir = dirOf(path);
            Matcher rel = Pattern.compile("^\\s*from\\s*\\.([\\w.]*)\\s+import\\s+([\\w,\\s]+)", Pattern.MULTILINE)
                    .matcher(text);
            while (rel.find()) {
                String pkg = rel.group(1);
                for (String name : rel.group(2).split(",")) {
                    String n = name.trim();
                    if (n.isEmpty()) continue;
                    // Each imported name is tried as a submodule; in dir "a", "from .b import c"
                    // tries a/b/c.py.
                    String cand = normPath(dir + "/" + pkg.replace('.', '/') + "/" + n + ".py");
                    if (known.contains(cand)) found.add(cand);
                }
                // The package module itself is also tried, so the same line adds a/b.py if it
                // exists.
                if (!pkg.isEmpty()) {
                    String cand = normPath(dir + "/" + pkg.replace('.', '/') + ".py");
                    if (known.contains(cand)) found.add(cand);
                }
            }
        } else {
            String dir = dirOf(path);
            // Only specifiers starting with a dot are resolved; bare package names are ignored.
            Matcher m = Pattern.compile("(?:from\\s+|require\\(\\s*)['\"](\\.[^'\"]+)['\"]").matcher(text);
            while (m.find()) {
                String base = normPath(dir + "/" + m.group(1));
                // The first existing form wins; "./util" from src/app.js tries src/util,
                // src/util.js, src/util.mjs, then src/util/index.js.
                for (String cand : new String[]{base, base + ".js", base + ".mjs", base + "/index.js"}) {
                    if (known.contains(cand)) { found.add(cand); break; }
                }
            }
        }
        // A file that resolves an import to itself is not its own dependency.
        found.remove(path);
        return found;
    }

    /** Bundle the seed file with related files (its imports, tests, importers and
     *  files defining symbols it uses) into one text, within a token budget. */
    private String smartContextJson(String seed, int budget) throws IOException {
        if (seed == null || seed.isEmpty()) {
            throw new IOException("Smart context needs a seed: open the file you are working on first.");
        }
        ensureSymbolIndex();
        Map<String, String> texts = this.symCacheTexts;
        if (!texts.containsKey(seed)) {
            throw new IOException("seed file not in the workspace: " + seed);
        }
        // About four characters per token, with a floor of 2000 characters; a budget of 1000 gives
        // 4000 characters and a budget of 100 gives 2000.
        int maxChars = Math.max(2000, budget * 4);
        Set<String> files = texts.keySet();
        Map<String, Set<String>> importsByFile = new HashMap<>();
        Map<String, Set<String>> importersByFile = new HashMap<>();
        for (String f : files) {
            Set<String> imps = importsOf(f, texts.get(f), files);
            importsByFile.put(f, imps);
            for (String dep : imps) {
                Set<String> users = importersByFile.get(dep);
                if (users == null) { users = new HashSet<>(); importersByFile.put(dep, users); }
                users.add(f);
            }
        }
        Map<String, Set<String>> definedIn = new HashMap<>();
        for (String[] def : symCacheDefs) {
            Set<String> where = definedIn.get(def[0]);
            if (where == null) { where = new HashSet<>(); definedIn.put(def[0], where); }
            where.add(def[2]);
        }
        String seedText = texts.get(seed);
        Set<String> idents = new HashSet<>();
        // Matches identifiers of two or more characters, so single-letter names never score.
        Matcher m = Pattern.compile("[A-Za-z_]\\w+").matcher(seedText);
        while (m.find()) idents.add(m.group());
        // How many of the seed's identifiers each other file defines.
        final Map<String, Integer> score = new HashMap<>();
        for (String id : idents) {
            Set<String> where = definedIn.get(id);
            if (where == null) continue;
            for (String f : where) {
                if (!f.equals(seed)) score.put(f, score.containsKey(f) ? score.get(f) + 1 : 1);
            }
        }
        List<String> bySymbol = new ArrayList<>(score.keySet());
        Collections.sort(bySymbol, new Comparator<String>() {
            // Highest count first; ties keep the hash-map iteration order.
            @Override public int compare(String a, String b) { return score.get(b) - score.get(a); }
        });
        String stem = seed.substring(seed.lastIndexOf('/') + 1);
        if (stem.contains(".")) stem = stem.substring(0, stem.lastIndexOf('.'));
        List<String> tests = new ArrayList<>();
        for (String f : files) {
            // The stem is matched as a substring, and the file must also look like a test by name
            // or sit under a tests directory.
            if (!f.equals(seed) && f.contains(stem)) {
                String name = f.substring(f.lastIndexOf('/') + 1);
                // Prefixing "/" lets a top-level "tests/" path match too.
                if (!name.startsWith("test_") && !name.contains("_test.") && !name.contains(".test.")
                        && !("/" + f).contains("/tests/")) continue;
                tests.add(f);
            }
        }
        Collections.sort(tests);
        // Candidates as {path, reason, share of the budget}, in priority order.
        List<String[]> candidates = new ArrayList<>();
        candidates.add(new String[]{seed, "the file you are editing", "0.45"});
        // The seed has an entry here because it was checked to be in texts, whose keys are the
        // files mapped above.
        List<String> imported = new ArrayList<>(importsByFile.get(seed));
        Collections.sort(imported);
        for (String f : imported) candidates.add(new String[]{f, "imported by the seed", "0.25"});
        for (String f : tests) candidates.add(new String[]{f, "test for the seed", "0.20"});
        // A file nobody imports has no entry in importersByFile.
        List<String> importers = new ArrayList<>(importersByFile.containsKey(seed)
                ? importersByFile.get(seed) : new HashSet<String>());
        Collections.sort(importers);
        for (String f : importers) candidates.add(new String[]{f, "imports the seed", "0.25"});
        for (String f : bySymbol) candidates.add(new String[]{f, "defines a symbol the seed uses", "0.20"});

        Set<String> seen = new HashSet<>();
        StringBuilder text = new StringBuilder();
        StringBuilder included = new StringBuilder("[");
        StringBuilder cut = new StringBuilder("[");
        StringBuilder cutNames = new StringBuilder();
        int fileCount = 0;
        int used = 0;
        boolean firstCut = true;
        boolean firstIncluded = true;
        for (String[] c : candidates) {
            String p = c[0];
            // A file listed under several reasons is kept only under the first one, which is the
            // highest-priority reason.
            if (!seen.add(p)) continue;
            String content = texts.get(p);
            // Each reason's share caps that one file's excerpt, not a reserved slice, so the
            // shares can add up to more than 1; with 4000 characters the seed gets at most 1800.
            int share = (int) (maxChars * Double.parseDouble(c[2]));
            String part = content.length() > share ? content.substring(0, share) : content;
            boolean truncated = content.length() > share;
            // Sixty characters plus the path cover the header line and separator counted against
            // the budget.
            int cost = part.length() + p.length() + 60;
            // The first candidate is always taken even if it alone exceeds the budget, because
            // fileCount is still 0; only later files can be cut.
            if (fileCount > 0 && used + cost > maxChars) {
                if (!firstCut) cut.append(',');
                cut.append("{\"path\":").append(Json.quote(p)).append(",\"reason\":").append(Json.quote(c[1])).append('}');
                if (cutNames.length() > 0) cutNames.append(", ");
                cutNames.append(p).append(" (").append(c[1]).append(')');
                firstCut = false;
                continue;
            }
            if (text.length() > 0) text.append("\n\n");
            text.append("===== ").append(p).append(" (full").append(truncated ? ", truncated" : "").append(", ")
                    .append(c[1]).append(") =====\n").append(part);
            used += cost;
            fileCount++;
            if (!firstIncluded) included.append(',');
            included.append("{\"path\":").append(Json.quote(p)).append(",\"reason\":").append(Json.quote(c[1])).append('}');
            firstIncluded = false;
        }
        // The list of cut files is added after the included text and is not counted in used.
        if (!firstCut) {
            if (text.length() > 0) text.append("\n\n");
            text.append("===== Also related (not included, budget): ").append(cutNames).append(" =====");
        }
        included.append(']');
        cut.append(']');
        int totalChars = 0;
        for (String t : texts.values()) totalChars += t.length();
        // Token counts are characters divided by four, at least 1; originalTokens covers every
        // indexed file.
        return "{\"text\":" + Json.quote(text.toString()) + ",\"tokens\":" + Math.max(1, text.length() / 4)
                + ",\"originalTokens\":" + Math.max(1, totalChars / 4) + ",\"files\":" + fileCount
                + ",\"mode\":\"smart\",\"budget\":" + budget + ",\"over\":false,\"included\":" + included
                + ",\"cut\":" + cut + "}";
    }

    private String symbolsJson(List<String[]> defs) {
        StringBuilder sb = new StringBuilder("[");
        for (int k = 0; k < defs.size(); k++) {
            String[] d = defs.get(k);
            if (k > 0) sb.append(',');
            // The line value is appended unquoted, so it must already be a numeric string.
            sb.append("{\"name\":").append(Json.quote(d[0])).append(",\"kind\":").append(Json.quote(d[1]))
                    .append(",\"path\":").append(Json.quote(d[2])).append(",\"line\":").append(d[3]).append('}');
        }
        return sb.append(']').toString();
    }

    private int installedVersionCode() {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // API 28 and later expose the long version code; older releases only have the int
            // field.
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            // Any failure reports version 0.
            return 0;
        }
    }

    File workspaceDir() { return workspace; }

    synchronized void start() throws IOException {
        // Calling start while running does nothing.
        if (running) return;
        // Reconciliation finishes before the socket is bound, so no request is served until it is
        // done.
        backupService.reconcile();
        socket = new ServerSocket(18763, 16, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(new Runnable() { public void run() { loop(); } }, "beltatix-server");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        while (running) {
            Socket s;
            // Sleep briefly after a failed accept so a persistent error does not spin the loop,
            // then re-check running.
            try { s = socket.accept(); } catch (IOException e) { if (running) try { Thread.sleep(50); } catch (InterruptedException ie) {}; continue; }
            // tryAcquire never blocks the accept loop; the permit is returned only in the finally
            // block of handle, so each started handler frees exactly one slot.
            if (CONN_SLOTS.tryAcquire()) {
                final Socket conn = s;
                Thread t = new Thread(new Runnable() { public void run() { handle(conn); } }, "beltatix-conn");
                t.setDaemon(true);
                t.start();
            } else {
                // Too many in-flight requests: refuse rather than spawn a thread.
                try { s.close(); } catch (IOException e) {}
            }
        }
    }

    private void handle(Socket sock) {
      try {
        // A client that stops sending is dropped after 30 seconds, which also frees its connection
        // slot.
        sock.setSoTimeout(30000);
        BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
        OutputStream out = sock.getOutputStream();
        // A connection that closes before a full header block is closed without a reply.
        String head = readUntil(in, "\r\n\r\n");
        if (head == null) { sock.close(); return; }
        String[] lines = head.replace("\r\n", "\n").split("\n");
        // The request line is split on single spaces; the method must be upper-case letters.
        String[] req = lines[0].split(" ");
        // A malformed request line is answered 400 rather than routed.
        if (req.length < 2 || !req[0].matches("[A-Z]+")) {
            sendJson(out, 400, "{\"error\":\"bad request line\"}");
            out.flush(); sock.close(); return;
        }
        String method = req[0], url = req[1];
        // Track Content-Length and reject duplicated or malformed framing. Only
        // identity (Content-Length) bodies are supported; Transfer-Encoding is refused.
        int len = 0; boolean seenCl = false; String frameErr = null; int frameCode = 400;
        // The paired-client token, carried in X-Pair-Token. Loopback callers need none.
        String pairToken = "";
        for (int i1 = 0; i1 < lines.length; i1++) {
            int c = lines[i1].indexOf(':'); if (c <= 0) continue;
            String k = lines[i1].substring(0, c).trim(), v = lines[i1].substring(c + 1).trim();
            if (k.equalsIgnoreCase("Content-Length")) {
                // Only the first framing error is kept, so a later Transfer-Encoding does not
                // replace an earlier Content-Length error.
                if (seenCl) { if (frameErr == null) frameErr = "duplicate Content-Length"; }
                else {
                    try { len = Integer.parseInt(v); }
                    catch (NumberFormatException nfe) { if (frameErr == null) frameErr = "bad Content-Length"; }
                    seenCl = true;
                }
            }
            if (k.equalsIgnoreCase("Transfer-Encoding") && frameErr == null) { frameErr = "chunked transfer not supported"; frameCode = 501; }
            if (k.equalsIgnoreCase("X-Pair-Token")) pairToken = v;
        }
        if (frameErr != null) {
            sendJson(out, frameCode, "{\"error\":" + Json.quote(frameErr) + "}");
            out.flush(); sock.close(); return;
        }
        // Body size cap (64 MiB).
        if (len < 0 || len > 67108864) {
            sendJson(out, 413, "{\"error\":\"request body too large\"}");
            out.flush(); sock.close(); return;
        }
        byte[] body = new byte[0];
        // The query string is dropped only for the pairing checks; route still gets the full url.
        String path = url.split("\\?")[0];
        // Loopback-ness comes from the connection's actual source address; a null
        // address counts as non-loopback.
        boolean fromLoopback = sock.getInetAddress() != null && sock.getInetAddress().isLoopbackAddress();
        // The pairing code is only shown to loopback callers.
        if (path.equals("/api/pair/code")) {
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"pairing code is only shown on the host\"}");
            } else {
                sendJson(out, "{\"code\":\"" + PairHub.CODE + "\"}");
            }
            out.flush(); sock.close(); return;
        }
        // Non-loopback API calls need a valid paired-client token, except the join
        // endpoint itself.
        if (!fromLoopback && path.startsWith("/api/") && !path.equals("/api/pair/join")
                && !PairHub.validToken(pairToken)) {
            sendJson(out, 401, "{\"error\":\"pairing required\"}");
            out.flush(); sock.close(); return;
        }
        // A view-only guest may not POST, except heartbeat and join. Loopback is
        // never restricted.
        if (!fromLoopback && "viewer".equals(PairHub.roleOf(pairToken)) && method.equals("POST")
                && !path.equals("/api/pair/heartbeat") && !path.equals("/api/pair/join")) {
            sendJson(out, 403, "{\"error\":\"view-only guest\"}");
            out.flush(); sock.close(); return;
        }
        // The view-only policy is loopback-only. A POST body {"viewOnly":bool} sets
        // it; any method returns the current value.
        if (path.equals("/api/pair/policy")) {
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"pairing policy is set on the host\"}");
                out.flush(); sock.close(); return;
            }
            if (method.equals("POST")) {
                // The policy endpoint reads its own body because the general body read comes after
                // these pairing routes.
                byte[] b = len > 0 ? readN(in, len) : new byte[0];
                try {
                    Map<String,Object> o = Json.obj(Json.parse(new String(b, StandardCharsets.UTF_8)));
                    Object v = o.get("viewOnly");
                    // A body that fails to parse leaves the policy unchanged; a parsed body
                    // without a true or "true" viewOnly turns view-only off.
                    PairHub.setPolicyViewOnly(Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)));
                } catch (Exception ignored) {}
            }
            sendJson(out, "{\"viewOnly\":" + PairHub.policyViewOnly() + "}");
            out.flush(); sock.close(); return;
        }
        // Revoking all paired-client tokens is loopback-only.
        if (path.equals("/api/pair/revoke")) {
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"guests are revoked on the host\"}");
                out.flush(); sock.close(); return;
            }
            // Only POST revokes; other methods just answer ok.
            if (method.equals("POST")) PairHub.revokeAll();
            sendJson(out, "{\"ok\":true}");
            out.flush(); sock.close(); return;
        }
        try {
            // Reading the body after the pairing checks means rejected requests never have their
            // body read.
            body = len > 0 ? readN(in, len) : new byte[0];
        } catch (IOException trunc) {
            // The body was shorter than Content-Length: answer 400 instead of
            // routing a partial body.
            sendJson(out, 400, "{\"error\":\"request body truncated\"}");
            out.flush(); sock.close(); return;
        }
        final OutputStream out2 = out;   // effectively-final alias for the sink below
        // A one-element array so the anonymous wrapper can set the flag.
        final boolean[] wrote = {false};
        // Tracks whether route() wrote anything: a failure before any output gets a
        // 400, a failure after it leaves the response as written.
        OutputStream sink = new FilterOutputStream(out) {
            @Override public void write(int b2) throws IOException { wrote[0] = true; super.write(b2); }
            @Override public void write(byte[] b2, int off, int l) throws IOException { wrote[0] = true; super.write(b2, off, l); }
        };
        // Failures before any byte was written get a 400 whose message is cut to 160 characters;
        // the error response goes to the raw stream, bypassing the tracking wrapper.
        try { route(sock, sink, method, url, body); } catch (Exception rex) {
            if (!wrote[0]) try { sendJson(out2, 400, "{\"error\":" + Json.quote("the request could not be handled: " + trimTo(String.valueOf(rex.getMessage()), 160)) + "}"); } catch (Exception ig) {}
        }
        out.flush(); sock.close();
      } catch (Exception e) { try { sock.close(); } catch (Exception ig) {} }
      finally { CONN_SLOTS.release(); }
    }
}
