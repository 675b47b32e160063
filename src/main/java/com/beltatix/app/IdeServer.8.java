package com.beltatix.app;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IdeServer {

    private final Context ctx;
    private final File workspace;

    private static class ProcResult { int code; String stdout; String stderr; long ms; }

    private String ecoStudioRun(String t, List<String> args) throws Exception {
        ProcResult r = runEcoCli(t, args, 120);
        String out = ((r.stdout == null ? "" : r.stdout) + (r.stderr == null ? "" : r.stderr)).trim();
        // A non-zero exit throws with stdout followed by stderr, cut to 300 characters, or "<tool>
        // failed" when both are empty.
        if (r.code != 0) throw new Exception(out.isEmpty() ? (t + " failed") : out.substring(0, Math.min(300, out.length())));
        return out;
    }

    /**
     * Returned file text is limited to 40000 characters.
     */
    private String capText(String s) { return s.length() > 40000 ? s.substring(0, 40000) : s; }

    /** Runs one verb of a studio tool (ghostrecipes, ghostleads, quoteshot) through its CLI and
     *  returns the tool's output, or for renders and packs the written file's text. */
    private String ecoStudio(String t, String action, String target, java.io.File base) throws Exception {
        if (t.equals("ghostrecipes")) {
            String lib = new java.io.File(workspace, "recipes").getAbsolutePath();
            if (action.equals("renders")) {
                // Saved renders = the recipe-*.md files written into the base folder, newest first.
                java.io.File[] fs = base.listFiles();
                java.util.List<java.io.File> rr = new java.util.ArrayList<java.io.File>();
                // listFiles returns null when base is not a readable directory, which yields an
                // empty array.
                if (fs != null) for (java.io.File f : fs)
                    if (f.isFile() && f.getName().startsWith("recipe-") && f.getName().endsWith(".md")) rr.add(f);
                java.util.Collections.sort(rr, new java.util.Comparator<java.io.File>() {
                    public int compare(java.io.File a, java.io.File b) { return Long.compare(b.lastModified(), a.lastModified()); }
                });
                StringBuilder jb = new StringBuilder("[");
                int n = 0;
                for (java.io.File f : rr) {
                    if (n++ > 0) jb.append(",");
                    jb.append("{\"name\":").append(Json.quote(f.getName())).append(",\"size\":").append(f.length())
                      .append(",\"mtime\":").append(f.lastModified() / 1000).append("}");
                    // n is incremented before this test, so the loop stops after appending the
                    // 20th file.
                    if (n >= 20) break;
                }
                return jb.append("]").toString();
            } else if (action.equals("list")) {
                return ecoStudioRun(t, java.util.Arrays.asList("list", "--library", lib, "--json"));
            } else if (action.equals("show") || action.equals("validate")) {
                if (target.isEmpty()) throw new Exception("a recipe id is required");
                return ecoStudioRun(t, java.util.Arrays.asList(action, target, "--library", lib));
            } else if (action.equals("render")) {
                if (target.isEmpty()) throw new Exception("a recipe id is required");
                // Characters outside A-Z, a-z, 0-9, "_", "." and "-" become "_", so "soup/v2"
                // writes recipe-soup_v2.md. Ids differing only in such characters share one file.
                String slug = target.replaceAll("[^A-Za-z0-9_.-]", "_");
                java.io.File out = new java.io.File(base, "recipe-" + slug + ".md");
                ecoStudioRun(t, java.util.Arrays.asList("render", target, "--library", lib, "-o", out.getAbsolutePath()));
                return "Rendered to .beltatix/" + out.getName() + "\n\n" + capText(readFile(out));
            }
            throw new Exception("unknown recipes verb: " + action);
        } else if (t.equals("ghostleads")) {
            java.io.File store = new java.io.File(workspace, "leads.json");
            if (action.equals("import")) {
                java.io.File src = safe(target);
                if (!src.isFile()) throw new Exception("import source not found: " + target);
                return ecoStudioRun(t, java.util.Arrays.asList("import", src.getAbsolutePath(), "--store", store.getAbsolutePath()));
            }
            // Every verb except import needs an existing leads store.
            if (!store.isFile()) throw new Exception("no leads store yet - import a CSV or JSON list first");
            if (action.equals("list") || action.equals("score")) {
                return ecoStudioRun(t, java.util.Arrays.asList(action, "--store", store.getAbsolutePath(), "--json"));
            } else if (action.equals("pack")) {
                if (target.isEmpty()) throw new Exception("a lead name is required");
                java.io.File packDir = new java.io.File(base, "lead-packs");
                packDir.mkdirs();
                ecoStudioRun(t, java.util.Arrays.asList("pack", "--store", store.getAbsolutePath(),
                        "--lead", target, "--out", packDir.getAbsolutePath()));
                java.io.File[] fs = packDir.listFiles();
                java.util.List<java.io.File> packs = new java.util.ArrayList<java.io.File>();
                if (fs != null) for (java.io.File f : fs) if (f.getName().endsWith(".md")) packs.add(f);
                java.io.File[] arr = packs.toArray(new java.io.File[0]);
                if (arr.length == 0) throw new Exception("the pack was not written");
                // File order is by pathname, so the last element is the greatest name, which is
                // not necessarily the newest file.
                java.util.Arrays.sort(arr);
                return "Pack written under .beltatix/lead-packs\n\n" + capText(readFile(arr[arr.length - 1]));
            }
            throw new Exception("unknown leads verb: " + action);
        } else if (t.equals("quoteshot")) {
            java.io.File job = safe(target);
            if (!job.isDirectory()) throw new Exception("job folder not found: " + target);
            if (action.equals("show") || action.equals("items")) {
                return ecoStudioRun(t, java.util.Arrays.asList(action, job.getAbsolutePath()));
            } else if (action.equals("render")) {
                // The quote files are written into the job folder itself.
                ecoStudioRun(t, java.util.Arrays.asList("render", job.getAbsolutePath(), "--out", job.getAbsolutePath()));
                java.io.File txt = new java.io.File(job, "quote.txt");
                if (!txt.isFile()) throw new Exception("the quote was not written");
                return "Quote rendered into " + target + " (quote.html + quote.txt)\n\n" + capText(readFile(txt));
            }
            throw new Exception("unknown quoteshot verb: " + action);
        }
        throw new Exception("unknown studio tool: " + t);
    }



    // --------------------------------------------------------------- classroom
    /* Classroom session kept in memory: a 4-digit join code for viewers and a
       host secret for the publisher. Viewers read the host's last published
       state and may add short annotations. */

    private String csCode;
    private String csHost;
    private String csStateJson;
    private final java.util.List<String> csNotes = new java.util.ArrayList<String>();

    private void handleClassroom(String path, String method, String query, byte[] body, OutputStream out) throws Exception {
        if (path.equals("/api/classroom/info")) {
            // Reports a loopback-only bind.
            sendJson(out, "{\"bound\":\"127.0.0.1\",\"urls\":[],\"port\":18763}");
            return;
        }
        if (path.equals("/api/classroom/start") && method.equals("POST")) {
            // 4-digit join code + an unguessable claim secret unique per session.
            SecureRandom rnd = new SecureRandom();
            // Zero-padded, so 42 becomes "0042"; there are 10000 possible codes.
            csCode = String.format("%04d", rnd.nextInt(10000));
            byte[] h = new byte[8];
            rnd.nextBytes(h);
            StringBuilder hb = new StringBuilder();
            // 8 random bytes give a 16-character lowercase hex secret.
            for (byte x : h) hb.append(String.format("%02x", x));
            csHost = hb.toString();
            // Starting replaces the host secret, so the previous host can no longer publish, stop
            // or clear. It also drops the old state and notes.
            csStateJson = null;
            csNotes.clear();
            sendJson(out, "{\"code\":" + Json.quote(csCode) + ",\"host\":" + Json.quote(csHost)
                    + ",\"info\":{\"bound\":\"127.0.0.1\",\"urls\":[],\"port\":18763}}");
            return;
        }
        // An empty body becomes an empty map, so any host check compares "" against a
        // 16-hex-character secret and fails.
        Map<String, Object> b = body == null || body.length == 0 ? new HashMap<String, Object>()
                : Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/classroom/publish") && method.equals("POST")) {
            // The published state is rebuilt from file, content and chat only. Other fields in the
            // request are discarded, and ts is the server's clock.
            if (csHost != null && csHost.equals(Json.str(b, "host", ""))) {
                Map<String, Object> st = Json.obj(b.get("state"));
                StringBuilder sb = new StringBuilder();
                sb.append("{\"file\":").append(Json.quote(Json.str(st, "file", "")));
                sb.append(",\"content\":").append(Json.quote(Json.str(st, "content", "")));
                sb.append(",\"chat\":[");
                boolean first = true;
                for (Object o : Json.arr(st.get("chat"))) {
                    Map<String, Object> c = Json.obj(o);
                    if (!first) sb.append(',');
                    first = false;
                    sb.append("{\"who\":").append(Json.quote(Json.str(c, "who", "GHOST")));
                    sb.append(",\"text\":").append(Json.quote(Json.str(c, "text", ""))).append('}');
                }
                sb.append("],\"ts\":").append(System.currentTimeMillis()).append('}');
                csStateJson = sb.toString();
                sendJson(out, "{\"ok\":true}");
                return;
            }
            sendJson(out, 403, "{\"error\":\"not the classroom host\"}");
            return;
        }
        if (path.equals("/api/classroom/stop") && method.equals("POST")) {
            // The reply is ok whether or not the secret matched; the session ends only on a match.
            if (csHost != null && csHost.equals(Json.str(b, "host", ""))) {
                csCode = null; csHost = null; csStateJson = null;
                csNotes.clear();
            }
            sendJson(out, "{\"ok\":true}");
            return;
        }
        if (path.equals("/api/classroom/clear") && method.equals("POST")) {
            if (csHost != null && csHost.equals(Json.str(b, "host", ""))) csNotes.clear();
            sendJson(out, "{\"ok\":true}");
            return;
        }
        if (path.equals("/api/classroom/annotate") && method.equals("POST")) {
            // Annotations are keyed by the viewer join code, not the host secret.
            if (csCode == null || !csCode.equals(Json.str(b, "code", ""))) {
                sendJson(out, 404, "{\"error\":\"no classroom with that code\"}");
                return;
            }
            String text = Json.str(b, "text", "").trim();
            // Empty or whitespace-only text is rejected. Text is then cut to 300 characters and
            // the name to 40.
            if (text.isEmpty()) throw new IOException("annotation text is empty");
            if (text.length() > 300) text = text.substring(0, 300);
            String name = Json.str(b, "name", "viewer");
            if (name.length() > 40) name = name.substring(0, 40);
            Object lo = b.get("line");
            // A non-numeric line is stored as JSON null; a fractional line is truncated by
            // intValue.
            String line = (lo instanceof Number) ? String.valueOf(((Number) lo).intValue()) : "null";
            csNotes.add("{\"name\":" + Json.quote(name) + ",\"line\":" + line
                    + ",\"text\":" + Json.quote(text) + ",\"ts\":" + System.currentTimeMillis() + "}");
            while (csNotes.size() > 50) csNotes.remove(0);
            sendJson(out, "{\"ok\":true}");
            return;
        }
        if (path.equals("/api/classroom/state")) {
            String q = queryParam(query, "code");
            if (csCode == null || !csCode.equals(q)) {
                sendJson(out, 404, "{\"error\":\"no classroom with that code\"}");
                return;
            }
            StringBuilder sb = new StringBuilder();
            // The state is null until the host's first publish.
            sb.append("{\"state\":").append(csStateJson == null ? "null" : csStateJson);
            sb.append(",\"annotations\":[");
            // Viewers see the last 20 notes, while the host endpoint below returns all of up to
            // 50.
            int from = Math.max(0, csNotes.size() - 20);
            for (int i = from; i < csNotes.size(); i++) { if (i > from) sb.append(','); sb.append(csNotes.get(i)); }
            sb.append("]}");
            sendJson(out, sb.toString());
            return;
        }
        if (path.equals("/api/classroom/annotations")) {
            String h = queryParam(query, "host");
            if (csHost == null || !csHost.equals(h)) {
                sendJson(out, 403, "{\"error\":\"not the classroom host\"}");
                return;
            }
            StringBuilder sb = new StringBuilder("{\"annotations\":[");
            for (int i = 0; i < csNotes.size(); i++) { if (i > 0) sb.append(','); sb.append(csNotes.get(i)); }
            sendJson(out, sb.append("]}").toString());
            return;
        }
        sendJson(out, 404, "{\"error\":\"unknown classroom endpoint\"}");
    }

    /* ---------- semantic code search ----------
       A deterministic weighted-overlap ranker over the symbol index's
       definitions - no model, no network: case-split identifier words, simple
       stemming, and a synonym-expansion table. */

    private static final Set<String> SEM_STOP = new HashSet<String>(Arrays.asList(
            "the", "a", "an", "and", "or", "of", "to", "in", "on", "for", "with", "that",
            "this", "it", "is", "are", "be", "by", "at", "from", "into", "when", "where",
            "which", "what", "does", "do", "how", "code", "function", "file", "me", "find", "show"));

    /* Synonym table: a query word mapped to other words a definition may match instead. */
    private static final Map<String, Set<String>> SEM_EXPAND = new HashMap<String, Set<String>>();

    private static String semStem(String t) {
        // Suffix order matters: "ies" is tested before "es", so "queries" becomes "query", not
        // "queri". "ss" endings keep their s, and words of three letters or fewer are never cut.
        if (t.length() > 4 && t.endsWith("ies")) return t.substring(0, t.length() - 3) + "y";
        if (t.length() > 5 && t.endsWith("ing")) return t.substring(0, t.length() - 3);
        if (t.length() > 4 && t.endsWith("ed")) return t.substring(0, t.length() - 2);
        if (t.length() > 4 && t.endsWith("es")) return t.substring(0, t.length() - 2);
        if (t.length() > 3 && t.endsWith("s") && !t.endsWith("ss")) return t.substring(0, t.length() - 1);
        return t;
    }

    private static List<String> semWords(String text) {
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean lastLower = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                // A lower-to-upper change starts a new word, but a run of capitals stays joined to
                // the word after it. "getHTTPResponse" yields "get" and "httpresponse". Digits
                // count as lower, so "utf8Decode" yields "utf8" and "decode".
                if (Character.isUpperCase(c) && lastLower && cur.length() > 0) { parts.add(cur.toString()); cur.setLength(0); }
                cur.append(c);
                lastLower = Character.isLowerCase(c) || Character.isDigit(c);
            } else {
                if (cur.length() > 0) { parts.add(cur.toString()); cur.setLength(0); }
                lastLower = false;
            }
        }
        if (cur.length() > 0) parts.add(cur.toString());
        List<String> out = new ArrayList<String>();
        for (String p : parts) {
            String t = p.toLowerCase();
            // One-character words are dropped.
            if (t.length() > 1) out.add(t);
        }
        return out;
    }

    // Cached definitions and file texts from the symbol index.
    private List<String[]> symCacheDefs = null;   // [name, kind, relpath, startLine]
    private Map<String, String> symCacheTexts = new LinkedHashMap<String, String>();

    /** Rank the symbol index for a fuzzy query; returns a JSON array for the UI. */
    private String semSearchJson(String query) {
        // symCacheDefs starts null, so the loop below depends on this call having filled it.
        ensureSymbolIndex();
        List<String> qwords = new ArrayList<String>();
        for (String w : semWords(query == null ? "" : query)) {
            if (SEM_STOP.contains(w)) continue;
            String stemmed = semStem(w);
            // Stop words are tested both before and after stemming, and the stemmed query words
            // are kept without duplicates.
            if (!SEM_STOP.contains(stemmed) && !qwords.contains(stemmed)) qwords.add(stemmed);
        }
        if (qwords.isEmpty()) return "[]";
        // group definitions by file in line order so every def owns a line span
        Map<String, List<String[]>> byFile = new LinkedHashMap<String, List<String[]>>();
        for (String[] d : symCacheDefs) {
            List<String[]> ls = byFile.get(d[2]);
            if (ls == null) { ls = new ArrayList<String[]>(); byFile.put(d[2], ls); }
            ls.add(d);
        }
        List<Object[]> scored = new ArrayList<Object[]>();   // [score, path, line, name, kind, snippet, matchedCsv]
        for (Map.Entry<String, List<String[]>> fe : byFile.entrySet()) {
            String text = symCacheTexts.get(fe.getKey());
            if (text == null) continue;
            // The limit of -1 keeps trailing empty lines, so lines.length matches the file's line
            // count.
            String[] lines = text.split("\n", -1);
            List<String[]> defs = fe.getValue();
            // This sorts the list held in byFile in place. A non-numeric start line throws
            // NumberFormatException.
            Collections.sort(defs, new Comparator<String[]>() {
                @Override public int compare(String[] a, String[] b) { return Integer.compare(Integer.parseInt(a[3]), Integer.parseInt(b[3])); }
            });
            for (int i = 0; i < defs.size(); i++) {
                String[] def = defs.get(i);
                int start = Integer.parseInt(def[3]);
                int end = i + 1 < defs.size() ? Integer.parseInt(defs.get(i + 1)[3]) - 1 : lines.length;
                end = Math.min(end, start + 79);   // cap very long bodies
                StringBuilder sb = new StringBuilder();
                for (int ln = start - 1; ln < end && ln < lines.length; ln++) { if (ln >= 0) sb.append(lines[ln]).append('\n'); }
                Map<String, Integer> tf = new HashMap<String, Integer>();
                for (String w : semWords(sb.toString())) {
                    String st = semStem(w);
                    if (SEM_STOP.contains(st)) continue;
                    Integer cnt = tf.get(st);
                    tf.put(st, cnt == null ? 1 : cnt + 1);
                }
                Set<String> dw = new HashSet<String>();
                for (String w : semWords(def[0])) dw.add(semStem(w));
                int score = 0, used = 0;
                List<String> matched = new ArrayList<String>();
                for (String qw : qwords) {
                    boolean hit = false;
                    // A query word in the definition's name scores 12. Otherwise it scores 3 to 5
                    // in the body: 3 plus one per extra occurrence, at most 2 extra. Synonyms are
                    // checked even after a direct hit, adding 6 for a name match and 2 for a body
                    // match.
                    if (dw.contains(qw)) { score += 12; matched.add(qw); hit = true; }
                    else {
                        Integer cnt = tf.get(qw);
                        if (cnt != null) { score += 3 + Math.min(2, cnt - 1); matched.add(qw); hit = true; }
                    }
                    Set<String> syns = SEM_EXPAND.get(qw);
                    if (syns != null) {
                        for (String s : syns) {
                            if (s.equals(qw)) continue;
                            if (dw.contains(s)) { score += 6; if (!matched.contains(s)) matched.add(s); hit = true; }
                            else if (tf.containsKey(s)) { score += 2; if (!matched.contains(s)) matched.add(s); hit = true; }
                        }
                    }
                    if (hit) used++;
                }
                // Each extra query word that hit adds 5. Example: query "read config" on
                // loadConfig, with "read" twice in the body, gives 12 + 4 + 5 = 21.
                if (used > 1) score += (used - 1) * 5;   // coordination bonus
                if (score <= 0) continue;
                // The snippet is the definition's own first line, trimmed and cut to 160
                // characters.
                String snippet = start - 1 < lines.length ? lines[start - 1].trim() : "";
                if (snippet.length() > 160) snippet = snippet.substring(0, 160);
                StringBuilder mb = new StringBuilder();
                // At most 8 matched words are kept. They are joined with ", " and split back
                // below, which is safe because semWords yields only letters and digits.
                for (int m = 0; m < matched.size() && m < 8; m++) { if (m > 0) mb.append(", "); mb.append(matched.get(m)); }
                scored.add(new Object[]{score, fe.getKey(), start, def[0], def[1], snippet, mb.toString()});
            }
        }
        // Ordering is by score descending, then path, then line, so equal scores always come out
        // in the same order.
        Collections.sort(scored, new Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                int sa = (Integer) a[0], sb = (Integer) b[0];
                if (sb != sa) return Integer.compare(sb, sa);
                int p = ((String) a[1]).compareTo((String) b[1]);
                return p != 0 ? p : Integer.compare((Integer) a[2], (Integer) b[2]);
            }
        });
        StringBuilder out = new StringBuilder("[");
        // Only the top 12 results are returned.
        int shown = Math.min(12, scored.size());
        for (int i = 0; i < shown; i++) {
            Object[] s = scored.get(i);
            if (i > 0) out.append(',');
            out.append("{\"name\":").append(Json.quote((String) s[3]))
               .append(",\"kind\":").append(Json.quote((String) s[4]))
               .append(",\"path\":").append(Json.quote((String) s[1]))
               .append(",\"line\":").append(s[2])
               .append(",\"snippet\":").append(Json.quote((String) s[5]))
               .append(",\"score\":").append(s[0])
               .append(",\"matched\":[");
            String mc = (String) s[6];
            if (!mc.isEmpty()) {
                String[] parts = mc.split(", ");
                for (int m = 0; m < parts.length; m++) { if (m > 0) out.append(','); out.append(Json.quote(parts[m])); }
            }
            out.append("]}");
        }
        out.append(']');
        return out.toString();
    }

    /* ---------- shipped reference docs ----------
       Loaded once from assets/refdocs.json. No network. */

    private final List<String[]> rdMeta = new ArrayList<String[]>();  // [id, lang, title, summary]
    private final List<String> rdBodies = new ArrayList<String>();
    private boolean rdLoaded = false;

    private void rdLoad() {
        if (rdLoaded) return;
        // The flag is set before reading, so a failed load is not retried and the docs stay empty.
        rdLoaded = true;
        try {
            InputStream in = ctx.getAssets().open("refdocs.json");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (true) {
                int read = in.read(chunk);
                if (read <= 0) break;
                buf.write(chunk, 0, read);
            }
            in.close();
            // rdMeta and rdBodies are parallel lists: index i of each describes the same entry.
            // Missing fields become "".
            for (Object o : Json.arr(Json.obj(Json.parse(new String(buf.toByteArray(), "UTF-8"))).get("entries"))) {
                Map<String, Object> e = Json.obj(o);
                rdMeta.add(new String[]{Json.str(e, "id", ""), Json.str(e, "lang", ""), Json.str(e, "title", ""),
                        Json.str(e, "summary", "")});
                rdBodies.add(Json.str(e, "body", ""));
            }
        } catch (Exception e) {
            // a missing or unreadable asset leaves the docs empty
        }
    }
}
