package com.beltatix.app;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class IdeServer {
    private final File workspace;
    private static final Pattern IDENT_PAT;

    // Symbol index
    private Map<String,List<String[]>> symCacheRefs = null;   // name -> [[path,line,...]]
    private List<String[]> symCacheDefs = null;               // [name,kind,path,line,...]

    // Search index entries, filled by rdLoad()
    private final List<String[]> rdMeta = new ArrayList<>();  // [id, lang, title, summary]
    private final List<String> rdBodies = new ArrayList<>();  // full entry text for search

    /**
     * Lowercases the text and splits on anything that is not a letter or digit. Example:
     * "Map.get(k)" gives map, get, k.
     */
    private static List<String> rdTokens(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        String lower = s.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (Character.isLetterOrDigit(ch)) cur.append(ch);
            else { if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); } }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
    private String rdSearchJson(String query) {
        rdLoad();
        final String q = query.trim().toLowerCase();
        List<String> qtok = rdTokens(q);
        List<Object[]> scored = new ArrayList<>(); // [score, title(String), metaIndex]
        for (int i = 0; i < rdMeta.size(); i++) {
            String[] m = rdMeta.get(i);
            String title = m[2].toLowerCase();
            int score = 0;
            // Title scoring: exact match 100, suffix 60, substring 40. Each query token then adds
            // 15 if it is a whole dot- or space-separated title word (else 6 if a substring), 3 if
            // in the summary and 1 if in the body. Example: "list.add" against
            // "java.util.List.add" scores 60 + 15 + 15 = 90 before summary and body.
            if (title.equals(q)) score = 100;
            else if (!q.isEmpty() && title.endsWith(q)) score = 60;
            else if (!q.isEmpty() && title.contains(q)) score = 40;
            String[] tt = title.replace('.', ' ').split("\\s+");
            HashSet<String> titleSet = new HashSet<>(Arrays.asList(tt));
            String summary = m[3].toLowerCase();
            String body = rdBodies.get(i).toLowerCase();
            for (int ti = 0; ti < qtok.size(); ti++) {
                String tok = qtok.get(ti);
                if (titleSet.contains(tok)) score += 15;
                else if (title.contains(tok)) score += 6;
                if (summary.contains(tok)) score += 3;
                if (body.contains(tok)) score += 1;
            }
            // An empty query scores 0 on every entry unless a title is itself empty, so it returns
            // an empty list.
            if (score > 0) scored.add(new Object[]{score, m[2], i});
        }
        Collections.sort(scored, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                int sa = (Integer)a[0], sb = (Integer)b[0];
                if (sb != sa) return Integer.compare(sb, sa);
                // Equal scores fall back to title order so the results are deterministic.
                return ((String)a[1]).compareTo((String)b[1]);
            }
        });
        StringBuilder sb = new StringBuilder("[");
        int n = Math.min(12, scored.size());
        for (int i = 0; i < n; i++) {
            Object[] r = scored.get(i); String[] m = rdMeta.get((Integer) r[2]);
            if (i > 0) sb.append(',');
            sb.append("{\"id\":").append(Json.quote(m[0])).append(",\"lang\":").append(Json.quote(m[1])).append(",\"title\":").append(Json.quote(m[2])).append(",\"summary\":").append(Json.quote(m[3])).append(",\"score\":").append(r[0]).append('}');
        }
        return sb.append(']').toString();
    }
    // ---------- GhostSlice context statistics ----------
    private static final Set<String> GS_TEXT;
    private static final Set<String> GS_BIN;
    private static final Set<String> GS_SKIP;
    private static final Set<String> GS_LOCKS;

    private static String gsLang(String ext) {
        switch (ext) {
            case ".py": return "python";
            case ".ts": case ".tsx": return "typescript";
            case ".js": case ".jsx": case ".mjs": case ".cjs": return "javascript";
            case ".md": case ".markdown": return "markdown";
            case ".txt": return "text";
            case ".json": return "json";
            case ".go": return "go";
            case ".rs": return "rust";
            case ".java": return "java";
            case ".cs": return "csharp";
            case ".php": return "php";
            case ".rb": return "ruby";
            case ".kt": case ".kts": return "kotlin";
            case ".swift": return "swift";
            case ".c": case ".h": return "c";
            case ".cpp": case ".cc": case ".cxx": case ".hpp": case ".hh": return "cpp";
            case ".scala": case ".sc": return "scala";
            case ".yaml": case ".yml": return "yaml";
            case ".toml": return "toml";
            case ".sql": return "sql";
            case ".sh": case ".bash": case ".zsh": return "shell";
            case ".ps1": case ".psm1": return "powershell";
            case ".ipynb": return "notebook";
            default: return null;
        }
    }
    private static double gsFactor(String lang, String text) {
        // language buckets
        String bucket;
        switch (lang == null ? "other" : lang) {
            case "python": case "notebook": bucket = "python"; break;
            case "typescript": case "javascript": bucket = "ts-js"; break;
            case "go": bucket = "go"; break;
            case "rust": bucket = "rust"; break;
            case "java": case "kotlin": case "csharp": case "cpp": case "c": case "scala": bucket = "c-family"; break;
            case "php": case "ruby": case "swift": bucket = "c-family"; break;
            case "markdown": bucket = "prose"; break;
            case "json": case "yaml": case "toml": bucket = "json-data"; break;
            default: bucket = "other";
        }
        // Only TypeScript and JavaScript are checked for minification.
        if (bucket.equals("ts-js") && gsMinified(text)) bucket = "minified-js";
        switch (bucket) {
            case "python": return 0.86;
            case "prose": return 0.85;
            case "ts-js": return 0.75;
            case "go": return 0.73;
            case "rust": return 0.89;
            case "c-family": return 0.87;
            case "json-data": return 0.95;
            case "minified-js": return 0.65;
            default: return 1.0;
        }
    }
    private static boolean gsMinified(String text) {
        if (text.length() < 400) return false;
        String[] lines = text.split("\n", -1);
        if (lines.length == 0) return false;
        int maxLen = 0; for (String ln : lines) maxLen = Math.max(maxLen, ln.length());
        // Minified means at least 400 chars, a line of 300 or more chars, and an average of 200 or
        // more chars per line. Example: 1000 chars on 3 lines averages 333.
        return maxLen >= 300 && (double) text.length() / lines.length >= 200;
    }
    /**
     * Estimates tokens without a tokenizer: each run of letters, digits or '_' counts 1 if up to 4
     * chars long, else ceil(run/4), and every other non-whitespace char counts 1. Example:
     * "hello_world(x)" gives 3 for the 11-char run plus 1 each for '(', 'x', ')' = 6.
     */
    private static long gsRaw(String s) {
        long toks = 0; int run = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '_' || Character.isLetterOrDigit(c)) { run++; continue; }
            if (run > 0) { toks += run <= 4 ? 1 : (run + 3) / 4; run = 0; }
            if (!Character.isWhitespace(c)) toks += 1; // punctuation/symbol
        }
        if (run > 0) toks += run <= 4 ? 1 : (run + 3) / 4;
        return toks;
    }
    private static long gsEstimate(String text, String lang) {
        long raw = gsRaw(text);
        if (raw == 0) return 0;
        double f = gsFactor(lang, text);
        // A factor of exactly 1.0, used for unknown or null languages, returns the raw count
        // unchanged.
        if (f == 1.0) return raw;
        // Rounds half up. Example: raw 10 with factor 0.75 gives 7.5 + 0.5 = 8.
        return (long) (raw * f + 0.5);
    }
    private void gsCollect(File dir, List<File> out) {
        File[] children = dir.listFiles(); if (children == null) return;
        // Sorting makes the walk order, and so which files FILE_CAP keeps, repeatable across
        // platforms.
        Arrays.sort(children);
        for (File f : children) {
            String name = f.getName();
            // Dot-directories and GS_SKIP entries are pruned; dot-files themselves are still
            // collected.
            if (f.isDirectory()) { if (!GS_SKIP.contains(name) && !name.startsWith(".")) gsCollect(f, out); }
            else out.add(f);
        }
    }
    private String buildContextStats() {
        final int FILE_CAP = 5000, LARGE = 5000000;
        List<File> files = new ArrayList<>(); gsCollect(workspace, files);
        StringBuilder out = new StringBuilder("{\"files\":[");
        // collect entries
        final List<String[]> rows = new ArrayList<>();
        long total = 0, bytes = 0; int count = 0;
        for (File f : files) {
            // FILE_CAP counts rows added, not files scanned; skipped files don't use it up.
            if (count >= FILE_CAP) break;
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 means names like ".env" count as having no extension.
            String ext = dot > 0 ? name.substring(dot).toLowerCase() : "";
            if (GS_BIN.contains(ext)) continue;
            // skip unknown extensions; files without one are checked for text below
            if (!ext.isEmpty() && !GS_TEXT.contains(ext)) continue;
            long size = f.length();
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            // Files over LARGE bytes are listed with null tokens and never read; they add to
            // totalBytes but not totalTokens.
            if (size > LARGE) { rows.add(new String[]{rel, String.valueOf(size), null, GS_LOCKS.contains(name) ? "1" : ""}); bytes += size; count++; continue; }
            String text; try { text = readFile(f); } catch (Exception e) { continue; }
            // An extensionless file that contains a NUL char is treated as binary and left out.
            if (ext.isEmpty() && text.indexOf(0) >= 0) continue; // no extension => must be text
            long toks = gsEstimate(text, gsLang(ext));
            rows.add(new String[]{rel, String.valueOf(size), String.valueOf(toks), GS_LOCKS.contains(name) ? "1" : ""});
            total += toks; bytes += size; count++;
        }
        // token-desc sort
        java.util.Collections.sort(rows, new java.util.Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                // Rows with null tokens sort as -1, so they always end up after every file that
                // was read. The sort is stable, so equal counts keep path order.
                long ta = a[2] == null ? -1 : Long.parseLong(a[2]), tb = b[2] == null ? -1 : Long.parseLong(b[2]);
                return Long.compare(tb, ta);
            }
        });
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i); if (i > 0) out.append(',');
            out.append("{\"path\":").append(Json.quote(r[0])).append(",\"bytes\":").append(r[1]).append(",\"tokens\":").append(r[2] == null ? "null" : r[2]);
            if ("1".equals(r[3])) out.append(",\"lock\":true");
            out.append('}');
        }
        out.append("],\"totalTokens\":").append(total).append(",\"totalBytes\":").append(bytes).append(",\"fileCount\":").append(rows.size()).append(",\"method\":").append(Json.quote("GhostSlice estimates (BPE-like split v2, per-language calibrated, not exact tokenizer counts)")).append('}');
        return out.toString();
    }

    private void walk(File wsroot, File dir, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            String name = f.getName();
            // Dot entries are skipped both as files and as directories, so their contents are
            // never listed.
            if (name.startsWith(".")) continue;
            String rel = wsroot.toURI().relativize(f.toURI()).getPath();
            if (f.isDirectory()) {
                // Directory entries always end in '/' and are listed before their contents.
                if (!rel.endsWith("/")) rel += "/";
                out.add(rel);
                walk(wsroot, f, out);
            } else {
                out.add(rel);
            }
        }
    }

    private void snapshotHistory(File file, String prev) {
        try {
            if (!file.isFile()) return;
            String old = readFile(file);
            // Nothing is stored when the file on disk already equals prev.
            if (old.equals(prev)) return;
            String rel = workspace.toURI().relativize(file.toURI()).getPath();
            // Snapshots mirror the file's relative directory under .beltatix-history.
            File dir = new File(new File(workspace, ".beltatix-history"), new File(rel).getParent() == null ? "." : new File(rel).getParent());
            dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            String base = file.getName() + "." + stamp;
            String baseSnap = base + ".snap";
            File forward = new File(dir, baseSnap);
            int counter = 1;
            // Timestamps have one-second resolution, so saves within the same second get a -1, -2,
            // ... suffix.
            while (forward.exists()) { forward = new File(dir, base + "-" + counter + ".snap"); counter++; }
            writeFile(forward, old);
            final String prefix = file.getName() + ".";
            File[] nearby = dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String n) { return n.startsWith(prefix) && n.endsWith(".snap"); }
            });
            // Keeps at most 20 snapshots per file name by deleting the names that sort first,
            // which the yyyyMMdd-HHmmss stamp makes the oldest.
            if (nearby != null && nearby.length > 20) {
                Arrays.sort(nearby, new Comparator<File>() {
                    public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
                });
                for (int i = 0; i < nearby.length - 20; i++) nearby[i].delete();
            }
        } catch (Exception ignored) {
        }
    }

    private String simpleDiff(String path, String oldText, String newText) {
        String[] a = oldText.split("\n", -1), b = newText.split("\n", -1);
        StringBuilder out = new StringBuilder();
        out.append("--- a/").append(path).append('\n').append("+++ b/").append(path).append('\n');
        // The 3000-line cap bounds the table at about 3001 x 3001 ints, roughly 36 MB.
        if (a.length > 3000 || b.length > 3000) return out.append("(file too large to diff here)\n").toString();
        int n = a.length, m = b.length;
        int[][] dp = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) for (int j = m - 1; j >= 0; j--)
            dp[i][j] = a[i].equals(b[j]) ? dp[i + 1][j + 1] + 1 : Math.max(dp[i + 1][j], dp[i][j + 1]);
        int i = 0, j = 0;
        // On a tie the old line is emitted as '-' first, so removals come before additions within
        // a changed block.
        while (i < n && j < m) {
            if (a[i].equals(b[j])) { out.append(' ').append(a[i]).append('\n'); i++; j++; }
            else if (dp[i + 1][j] >= dp[i][j + 1]) { out.append('-').append(a[i]).append('\n'); i++; }
            else { out.append('+').append(b[j]).append('\n'); j++; }
        }
        while (i < n) out.append('-').append(a[i++]).append('\n');
        while (j < m) out.append('+').append(b[j++]).append('\n');
        return out.toString();
    }

    // Refactor: Inline variable -> {changes:[[path,before,after]], expr}
    private Map<String, Object> refactorInline(String name) throws IOException {
        if (!IDENT_PAT.matcher(name).matches()) throw new IOException("not a valid name: " + name);
        ensureSymbolIndex();
        String[] def = null; int hits = 0;
        for (String[] d : symCacheDefs) if (d[0].equals(name) && d[1].equals("value")) { def = d; hits++; }
        if (hits != 1) throw new IOException("Inline needs exactly one simple assignment to " + name + "; found " + hits + ".");
        String[] defLines = readFile(safe(def[2])).split("\n", -1);
        int defLine = Integer.parseInt(def[3]);
        // Optional const/let/var is stripped, and the lazy group leaves an optional trailing ';'
        // outside the captured expression.
        java.util.regex.Matcher dm = Pattern.compile("^\\s*(?:const\\s+|let\\s+|var\\s+)?" + Pattern.quote(name) + "\\s*=\\s*(.+?);?\\s*$").matcher(defLines[defLine - 1]);
        if (!dm.find()) throw new IOException("The definition of " + name + " is not a simple one-line assignment.");
        String expr = dm.group(1);
        // The (?!=) lookahead keeps comparisons such as "name == x" from counting as assignments.
        Pattern reassign = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=(?!=)");
        Pattern wb = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
        // Only identifiers, dots, quotes, slashes, brackets and spaces are inlined bare; anything
        // else is parenthesized so operator precedence is kept. Example: "cfg.port" stays as is,
        // "a + b" becomes "(a + b)".
        String repl = expr.matches("[\\w$.\"'/\\[\\] ]+") ? expr : "(" + expr + ")";
        List<String[]> refs = symCacheRefs.get(name); if (refs == null) refs = new ArrayList<>();
        Map<String, List<Integer>> byFile = new LinkedHashMap<>();
        for (String[] r : refs) {
            List<Integer> l = byFile.get(r[0]); if (l == null) { l = new ArrayList<>(); byFile.put(r[0], l); }
            l.add(Integer.parseInt(r[1]));
        }
        List<String[]> changes = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : byFile.entrySet()) {
            String text = readFile(safe(entry.getKey()));
            String[] lines = text.split("\n", -1);
            Set<Integer> set = new HashSet<>(entry.getValue());
            for (Iterator<Integer> it = set.iterator(); it.hasNext(); ) {
                int l = it.next();
                // Any referenced line that assigns the name, other than the definition itself,
                // aborts the whole refactor before any text is rebuilt.
                if (reassign.matcher(lines[l - 1]).find() && !(entry.getKey().equals(def[2]) && l == defLine))
                    throw new IOException(name + " is assigned in more than one place (" + entry.getKey() + ").");
            }
            StringBuilder rebuilt = new StringBuilder();
            for (int idx = 0; idx < lines.length; idx++) {
                int lineNo = idx + 1;
                // The definition line is dropped from its file, so the variable disappears after
                // inlining.
                if (entry.getKey().equals(def[2]) && lineNo == defLine) continue;
                String line2 = lines[idx];
                // quoteReplacement keeps '$' and '\' in the expression literal; every whole-word
                // match on a referenced line is replaced.
                if (set.contains(lineNo)) line2 = wb.matcher(line2).replaceAll(java.util.regex.Matcher.quoteReplacement(repl));
                rebuilt.append(line2);
                if (idx < lines.length - 1) rebuilt.append('\n');
            }
            String str = rebuilt.toString();
            // Only files whose text actually changes are returned; this method writes nothing to
            // disk.
            if (!str.equals(text)) changes.add(new String[]{entry.getKey(), text, str});
        }
        if (changes.isEmpty()) throw new IOException("Nothing to inline.");
        Map<String, Object> result = new HashMap<>();
        result.put("changes", changes);
        result.put("expr", expr);
        return result;
    }

}
