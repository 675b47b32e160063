package com.beltatix.app;

import android.content.Context;

import com.lorbenor.app.LlamaBrain;
import java.net.ServerSocket;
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
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs on the phone. Serves the IDE and exposes the workspace over HTTP on {@link #PORT}.
 * IdeServer holds everything only the HOST needs (socket, MCP client, git CLI, process spawning).
 */
public final class IdeServer {

    /**
     * 64 MiB upper limit on a request body.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024 * 1024;
    static final int PORT = 18763;
    /**
     * 30 000 ms, which is 30 seconds.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    static final String VERSION = "3.27.0";
    /** Caps the number of connections handled at once. */
    private static final Semaphore CONN_SLOTS = new Semaphore(32);
    /** Special tokens that end model output. */
    private static final String[] CUT_MARKERS = {"<|im_start|>", "<|im_end|>", "<|endoftext|>", "<|fim_suffix|>",
            "<|fim_middle|>", "<|fim_pad|>", "<|file_sep|>"};

    /** Ecosystem tools: id, display name, tier, one-line description. */
    private static final String[][] ECO_CATALOG = {{"ghostslice", "GhostSlice", "E-adjacent (native)",
            "Context slicing - already native in BeltaTix"},
            {"ghostindex", "GhostIndex", "E1", "Offline FTS5 index of this workspace"},
            {"ghostdeps", "GhostDeps", "E1", "Declared vs imported dependencies, evidence only"},
            {"ghostrecall", "GhostRecall", "E5", "Recall of prior slices and sessions"},
            {"ghostatlas", "GhostAtlas", "E5", "Project map"},
            {"ghostprimer", "GhostPrimer", "E4", "First-session starter bundle"},
            {"ghosthandoff", "GhostHandoff", "E4", "Session handoff pack, propose-only"},
            {"ghostconvert", "GhostConvert", "E6", "Slice bundles to other formats"},
            {"ghostverify", "GhostVerify", "E7", "Evidence contract for executed work"},
            {"ghostbench", "GhostBench", "E7", "Opt-in live benchmark runs"},
            {"ghostreview", "GhostReview", "E8", "Plain-English verdict over a diff"},
            {"ghostscope", "GhostScope", "E9", "What a change touches"},
            {"ghostexposure", "GhostExposure", "E9", "Exposure evidence, no verdicts"},
            {"ghostapprove", "GhostApprove", "E10", "Approval queue, never executes"},
            {"ghostenv", "GhostEnv", "E11", ".env audit - names only, never values"},
            {"ghostlogs", "GhostLogs", "E13", "Log slicer: error windows, deduped"},
            {"ghostdata", "GhostData", "E14", "Structured data slicer, redacted"},
            {"ghostschema", "GhostSchema", "E14", "OpenAPI / JSON Schema slicer"},
            {"ghostworktree", "GhostWorktree", "E15", "Git worktree manager"},
            {"ghostwatch", "GhostWatch", "E16", "Freshness watcher"},
            {"ghostreplay", "GhostReplay", "E16", "Session replay"},
            {"ghostconsole", "GhostConsole", "E17", "Read-only ecosystem board"},
            {"ghostledger", "GhostLedger", "E17", "Session token ledger"},
            {"ghostmcpdoctor", "GhostMCP Doctor", "E17", "Read-only MCP diagnostics"},
            {"ghostmcp", "GhostMCP", "MCP", "MCP client - servers, tools, calls (MCP panel)"},
            {"ghostrecipes", "GhostRecipes", "E18", "Data-only project recipes"},
            {"ghostleads", "GhostLeads", "E19", "Offline lead drafts, drafts only"},
            {"quoteshot", "QuoteShot", "E19", "Offline quotes from a price book"},
            {"ghostlift", "GhostLift", "listed", "Context lift"},
            {"ghostshard", "GhostShard", "listed", "Planner only - dispatch: false"},
            {"ghostpacks", "GhostPacks", "listed", "Pack builder"},
            {"ghostfixture", "GhostFixture", "listed", "Minimal repro projects"},
            {"ghostdocs", "GhostDocs", "listed", "Docs slicer (native docs mode)"},
            {"ghostport", "GhostPort", "listed", "Migration CLI - stays a CLI"},
            {"ghostproxy", "GhostProxy", "listed", "Live-traffic proxy - out of scope for an offline IDE"},
            {"ghostre", "GhostRE", "RE1",
            "Reverse engineering inspector - REA's provider-free core, Ghost-native (Reverse panel)"}};
    private static final Set<String> ECO_BUNDLED = new HashSet<String>(Arrays.asList(new String[]{"ghostslice", "ghostindex",
            "ghostdeps", "ghostprimer", "ghostlift", "ghostshard", "ghostexposure", "ghostconvert", "ghostfixture",
            "ghostdocs", "ghostschema", "ghostlogs", "ghostdata", "ghostapprove", "ghostledger", "ghostrecipes",
            "ghostenv", "ghostmcpdoctor", "ghostleads", "quoteshot", "ghostreplay", "ghostconsole", "ghosthandoff",
            "ghostrecall", "ghostatlas", "ghostre", "ghostreview", "ghostscope", "ghostmcp"}));

    /** Groups of related words; every stem in a group expands to the whole group. */
    private static final String[][] SEM_GROUPS = {{"download", "fetch", "retrieve", "request", "pull"},
            {"retry", "attempt", "backoff", "again", "repeat"},
            {"fail", "failure", "error", "exception", "except", "crash", "timeout", "broken"},
            {"send", "deliver", "email", "mail", "notify", "message"}, {"welcome", "greet", "hello", "onboard"},
            {"price", "cost", "total", "amount", "sum", "charge", "due", "owe", "bill"},
            {"tax", "vat", "fee", "rate", "levy", "duty"}, {"save", "store", "persist", "write", "dump"},
            {"read", "parse", "load", "decode", "scan"}, {"delete", "remove", "erase", "drop", "clear"},
            {"create", "make", "build", "generate"}, {"update", "change", "edit", "modify", "rename"},
            {"search", "find", "lookup", "query", "filter"}, {"sort", "order", "rank", "arrange"},
            {"check", "validate", "verify", "test", "assert"}, {"start", "begin", "launch", "run", "boot", "init"},
            {"stop", "end", "halt", "kill", "close", "shutdown"},
            {"user", "account", "customer", "member", "signup", "register"},
            {"pay", "payment", "checkout", "card", "invoice", "billing"},
            {"image", "picture", "photo", "icon", "thumbnail"},
            {"time", "date", "clock", "schedule", "delay", "sleep", "wait"},
            {"password", "login", "auth", "token", "session", "credential"},
            {"encrypt", "decrypt", "hash", "cipher", "secure"},
            {"compress", "archive", "zip", "backup", "export", "import"},
            {"print", "log", "display", "render", "show", "draw"},
            {"connect", "socket", "network", "server", "client", "port"},
            {"database", "table", "record", "sql", "storage"}, {"string", "text", "word", "char", "format", "template"},
            {"number", "count", "compute", "calculate", "math"}, {"file", "path", "directory", "folder", "extension"}};
    /**
     * Some of these words, such as "find", "file" and "show", also appear in SEM_GROUPS.
     */
    private static final Set<String> SEM_STOP = new HashSet<String>(Arrays.asList(new String[]{"the", "a", "an", "and", "or",
            "of", "to", "in", "on", "for", "with", "that", "this", "it", "is", "are", "be", "by", "at", "from", "into",
            "when", "where", "which", "what", "does", "do", "how", "code", "function", "file", "me", "find", "show"}));
    /**
     * This map must stay declared above the static block. Static initializers run in textual
     * order, so if it were declared below, the block would find it null.
     */
    private static final Map<String, Set<String>> SEM_EXPAND = new HashMap<String, Set<String>>();

    private static final Set<String> GS_TEXT;
    private static final Set<String> GS_BIN;
    private static final Set<String> GS_SKIP;
    private static final Set<String> GS_LOCKS;
    private static final Pattern IDENT_PAT;

    static {
        for (String[] group : SEM_GROUPS) {
            Set<String> stems = new HashSet<String>();
            for (String w : group) stems.add(semStem(w));
            // A stem that shows up in more than one group reuses the same set, so it expands to
            // the union of every group it belongs to.
            for (String st : stems) {
                Set<String> exp = SEM_EXPAND.get(st);
                if (exp == null) { exp = new HashSet<String>(); SEM_EXPAND.put(st, exp); }
                exp.addAll(stems);
            }
        }
        GS_TEXT = new HashSet<String>(Arrays.asList(new String[]{".py", ".ts", ".tsx", ".js", ".jsx", ".mjs", ".cjs", ".md",
                ".markdown", ".txt", ".json", ".yaml", ".yml", ".toml", ".cfg", ".ini", ".html", ".css", ".sh", ".rb",
                ".go", ".rs", ".java", ".c", ".h", ".cpp", ".hpp", ".cc", ".cxx", ".hh", ".cs", ".php", ".swift", ".kt",
                ".kts", ".sql", ".xml", ".scala", ".sc", ".bash", ".zsh", ".ps1", ".psm1", ".ipynb"}));
        GS_BIN = new HashSet<String>(Arrays.asList(new String[]{".png", ".jpg", ".jpeg", ".gif", ".ico", ".webp", ".bmp",
                ".svgz", ".pdf", ".zip", ".tar", ".gz", ".bz2", ".xz", ".7z", ".rar", ".exe", ".dll", ".so", ".dylib",
                ".o", ".a", ".class", ".wasm", ".mp3", ".mp4", ".mov", ".avi", ".woff", ".woff2", ".ttf", ".eot",
                ".pyc", ".pyo", ".db", ".sqlite", ".sqlite3"}));
        GS_SKIP = new HashSet<String>(Arrays.asList(new String[]{".git", ".hg", ".svn", "node_modules", "dist", "build",
                "out", "__pycache__", ".venv", "venv", "env", ".tox", ".mypy_cache"}));
        GS_LOCKS = new HashSet<String>(Arrays.asList(new String[]{"package-lock.json", "pnpm-lock.yaml", "yarn.lock",
                "poetry.lock", "Pipfile.lock", "Cargo.lock", "composer.lock", "Gemfile.lock", "go.sum", "uv.lock"}));
        // Matches one whole identifier: a letter, underscore or dollar sign followed by letters,
        // digits, underscores or dollar signs.
        IDENT_PAT = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*$");
    }

    private final Context ctx;
    private final LlamaBrain brain;
    private final java.io.File workspace;
    /**
     * Volatile, because setModelName can be called from a thread other than the one serving
     * requests.
     */
    private volatile String modelName;
    private ServerSocket socket;
    /**
     * Volatile, so a change made on one thread is seen by the others without locking.
     */
    private volatile boolean running = false;
    private String csCode;
    private String csHost;
    private String csStateJson;
    private final List<String> csNotes = new ArrayList<String>();
    private final Map<String, Object[]> mcpListCache = new HashMap<String, Object[]>();
    private final List<String[]> rdMeta = new ArrayList<String[]>();
    private final List<String> rdBodies = new ArrayList<String>();
    private boolean rdLoaded = false;
    private Process replProc = null;
    /**
     * StringBuffer's methods are synchronized, so appends from different threads do not interleave
     * inside one call.
     */
    private final StringBuffer replBuf = new StringBuffer();
    /** Backup service over the workspace. */
    private BackupService backupService;
    /** Git support; commands run through runProcess. */
    private GitSupport git;
    /** Keystore-backed token store; null when it cannot be created. */
    private GitTokenStore gitTokens;

    void setModelName(String name) { this.modelName = name; }

    IdeServer(Context ctx, LlamaBrain brain, String modelName) {
        // Holding the application context keeps the server from pinning any shorter-lived Context.
        this.ctx = ctx.getApplicationContext();
        this.brain = brain;
        this.modelName = modelName;
        java.io.File base = new java.io.File(this.ctx.getFilesDir(), "workspace");
        base.mkdirs();
        this.workspace = base;
        this.backupService = new BackupService(this.workspace, new BackupService.JsonSink() {
            public void send(java.io.OutputStream out, String j) throws java.io.IOException { sendJson(out, j); }
            public void send(java.io.OutputStream out, int c, String j) throws java.io.IOException { sendJson(out, c, j); }
        }, VERSION);
        this.git = new GitSupport(this.ctx, this.workspace, new GitSupport.Runner() {
            public GitSupport.Result run(List<String> a, java.io.File cwd, int t, Map<String, String> e) throws java.io.IOException {
                ProcResult r = runProcess(a, cwd, t, e);
                return GitSupport.result(r.code, r.stdout, r.stderr, r.ms);
            }
        });
        // Any failure during keystore setup leaves gitTokens null, so callers must handle its
        // absence.
        try { this.gitTokens = GitTokenKeystore.forApp(this.ctx); } catch (Exception e) { this.gitTokens = null; }
    }

    // -- symbol index + ranked repo map ----------------------

    private String symCacheFp = null;
    private List<String[]> symCacheDefs = null;
    private Map<String, List<String[]>> symCacheRefs = null;
    /**
     * Starts out empty rather than null, so readers see no texts before the first index build.
     */
    private Map<String, String> symCacheTexts = new LinkedHashMap<String, String>();
    private int symCacheFiles = 0;

    // Definitions for Python (def/async def/class/top-level value) and JS/TS
    // (function/class/const/let/var). Matched per line.
    private static final Pattern SYM_PY_DEF = Pattern.compile("^(\\s*)(?:async\\s+)?def\\s+([A-Za-z_]\\w*)");
    private static final Pattern SYM_PY_CLASS = Pattern.compile("^(\\s*)class\\s+([A-Za-z_]\\w*)");
    /**
     * The pattern has no leading whitespace, so only module-level assignments match. The lookahead
     * rejects comparisons such as "x == 1".
     */
    private static final Pattern SYM_PY_VAL = Pattern.compile("^([A-Za-z_]\\w*)\\s*=(?!=)");
    private static final Pattern SYM_JS_FUNC = Pattern.compile("^\\s*(?:async\\s+)?function\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern SYM_JS_CLASS = Pattern.compile("^\\s*class\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern SYM_JS_VAL = Pattern.compile("^\\s*(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=(?!=)");

    /** Parse workspace text files up to 512 KB once, build definitions + cross-file references. */
    private synchronized void ensureSymbolIndex() {
        java.util.List<java.io.File> files = new java.util.ArrayList<java.io.File>();
        collectTextFiles(workspace, files);
        // fingerprint: index by path/size/mtime (no file reading)
        StringBuilder fp = new StringBuilder();
        java.util.List<java.io.File> src = new java.util.ArrayList<java.io.File>();
        for (java.io.File f : files) {
            long length = f.length();
            // Files over 512 KB are left out of both the index and the fingerprint, so editing
            // them never triggers a rebuild.
            if (length > 512 * 1024) continue;
            src.add(f);
            fp.append(f.getPath()).append(':').append(length).append(':').append(f.lastModified()).append(';');
        }
        String fingerprint = String.valueOf(fp.toString().hashCode());
        // A matching hash means the whole file list is taken as unchanged and the previous
        // definitions and references are reused as they are.
        if (fingerprint.equals(symCacheFp) && symCacheDefs != null) return; // cached; nothing changed

        java.util.List<String[]> defs = new java.util.ArrayList<String[]>(); // name, kind, relPath, line
        Map<String, String> texts = new LinkedHashMap<String, String>();
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (java.io.File f : src) {
            // Gives a slash-separated path relative to the workspace, such as "src/app.py". This
            // path is the key shared by definitions, texts and references.
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            String text;
            // An unreadable file still counts in the fingerprint, so it is not retried until some
            // file's path, size or mtime changes.
            try { text = readFile(f); } catch (Exception e) { continue; }
            texts.put(rel, text);
            // Every file that does not end in .py goes through the JS/TS patterns, whatever its
            // actual language.
            boolean isPy = rel.endsWith(".py");
            // The -1 limit keeps trailing empty lines, so i + 1 is always the 1-based line number
            // in the file.
            String[] lines = text.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String ln = lines[i];
                String nm = null, kd = null;
                if (isPy) {
                    Matcher m = SYM_PY_DEF.matcher(ln);
                    // Any indentation, including a nested def, marks the symbol as a method. Only
                    // a def at column 0 counts as a function.
                    if (m.find()) { nm = m.group(2); kd = m.group(1).isEmpty() ? "function" : "method"; }
                    else {
                        m = SYM_PY_CLASS.matcher(ln);
                        if (m.find()) { nm = m.group(2); kd = "class"; }
                        else {
                            m = SYM_PY_VAL.matcher(ln);
                            if (m.find()) { nm = m.group(1); kd = "value"; }
                        }
                    }
                } else {
                    Matcher m = SYM_JS_FUNC.matcher(ln);
                    if (m.find()) { nm = m.group(1); kd = "function"; }
                    else {
                        m = SYM_JS_CLASS.matcher(ln);
                        if (m.find()) { nm = m.group(1); kd = "class"; }
                        else {
                            m = SYM_JS_VAL.matcher(ln);
                            if (m.find()) { nm = m.group(1); kd = "value"; }
                        }
                    }
                }
                if (nm != null) {
                    defs.add(new String[]{nm, kd, rel, String.valueOf(i + 1)});
                    names.add(nm);
                }
            }
        }
        // references: every occurrence of each defined name in every indexed file (one regex scan per line)
        Map<String, List<String[]>> refs = new HashMap<String, List<String[]>>();
        if (!names.isEmpty()) {
            List<String> nameList = new ArrayList<String>(names);
            Collections.sort(nameList, new Comparator<String>() {
                public int compare(String a, String b) { return b.length() - a.length(); } // longer names first so the alternation prefers them
            });
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nameList.size(); i++) { if (i > 0) sb.append('|'); sb.append(Pattern.quote(nameList.get(i))); }
            // Every match counts, including the defining line itself and matches inside comments
            // or strings. Any name that was read therefore has at least one reference.
            Pattern pat = Pattern.compile("\\b(" + sb + ")\\b");
            for (Map.Entry<String, String> e : texts.entrySet()) {
                String[] lines = e.getValue().split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    Matcher m = pat.matcher(lines[i]);
                    while (m.find()) {
                        List<String[]> list = refs.get(m.group(1));
                        if (list == null) { list = new ArrayList<String[]>(); refs.put(m.group(1), list); }
                        String snip = lines[i].trim();
                        // Snippets are capped at 160 characters after trimming, so very long lines
                        // do not bloat the reference list.
                        if (snip.length() > 160) snip = snip.substring(0, 160);
                        list.add(new String[]{e.getKey(), String.valueOf(i + 1), snip});
                    }
                }
            }
        }
        // All cache fields are assigned together only after a full build. If an exception is
        // thrown mid-build, the previous index stays in place. The fingerprint is written last, so
        // it always matches the data that was stored.
        symCacheDefs = defs; symCacheRefs = refs; symCacheTexts = texts; symCacheFiles = texts.size(); symCacheFp = fingerprint;
    }

    /** Build the repo map: symbols grouped by file, ranked by reference count (character-budgeted). */
    private String buildRepoMap(int budget) {
        Map<String, List<String[]>> byFile = new LinkedHashMap<String, List<String[]>>();
        for (String[] d : symCacheDefs) {
            List<String[]> l = byFile.get(d[2]);
            if (l == null) { l = new ArrayList<String[]>(); byFile.put(d[2], l); }
            l.add(d);
        }
        // rank files by the sum of their symbols' reference counts
        List<Map.Entry<String, List<String[]>>> files = new ArrayList<Map.Entry<String, List<String[]>>>(byFile.entrySet());
        Collections.sort(files, new Comparator<Map.Entry<String, List<String[]>>>() {
            public int compare(Map.Entry<String, List<String[]>> a, Map.Entry<String, List<String[]>> b) {
                // Files are sorted in descending order of score. The sort is stable, so ties keep
                // the order in which their definitions were found.
                return fileRefScore(b) - fileRefScore(a);
            }
        });
        // The counts cover every file that has definitions, not only the files that fit in the
        // budget.
        String header = "# Repo map - " + byFile.size() + " files, " + symCacheDefs.size()
                + " symbols (ranked by references)";
        StringBuilder sb = new StringBuilder(header);
        int used = header.length() + 1, shown = 0;
        for (Map.Entry<String, List<String[]>> f : files) {
            List<String[]> syms = new ArrayList<String[]>(f.getValue());
            Collections.sort(syms, new Comparator<String[]>() {
                // Symbols with equal counts keep their line order because the sort is stable.
                public int compare(String[] a, String[] b) { return refCount(b[0]) - refCount(a[0]); }
            });
            StringBuilder part = new StringBuilder("## " + f.getKey());
            for (String[] s : syms) {
                part.append("\n- ").append(s[1]).append(' ').append(s[0])
                    .append(" (line ").append(s[3]).append(", ").append(refCount(s[0])).append(" refs)");
            }
            // The first file is always shown, even when it alone exceeds the budget. The trailing
            // "more files" line is not counted against the budget. Example: budget 100 and a
            // 60-character header give used = 61. A 30-character part brings it to 92, which is
            // shown. A 20-character part would reach 113, so the loop stops there.
            if (shown > 0 && used + part.length() + 1 > budget) {
                sb.append("\n## ... +").append(files.size() - shown).append(" more files (over map budget)");
                break;
            }
            sb.append('\n').append(part);
            used += part.length() + 1; shown++;
        }
        return sb.toString();
    }

    /**
     * Counts are looked up by name only, so two symbols with the same name in different files
     * share one count. This needs ensureSymbolIndex to have run first.
     */
    private int refCount(String sym) { List<String[]> r = symCacheRefs.get(sym); return r == null ? 0 : r.size(); }
    private int fileRefScore(Map.Entry<String, List<String[]>> f) {
        int s = 0; for (String[] sym : f.getValue()) s += refCount(sym[0]); return s;
    }

    /**
     * Empty and "." segments are dropped, and ".." above the root is discarded. For example,
     * "../a/./b/../c" becomes "a/c", and "." or "" becomes "". A leading slash is never kept.
     */
    private static String normPath(String p) { // collapse ./ and /../ inside a relative path
        List<String> out = new ArrayList<String>();
        for (String part : p.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) { if (!out.isEmpty()) out.remove(out.size() - 1); }
            else out.add(part);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < out.size(); i++) { if (i > 0) sb.append('/'); sb.append(out.get(i)); }
        return sb.toString();
    }

    /**
     * Returns "src" for "src/app.py" and "" for a top-level file.
     */
    private static String dirOf(String rel) {
        int i = rel.lastIndexOf('/');
        return i < 0 ? "" : rel.substring(0, i);
    }

    /** Process result: stdout, stderr, exit code, elapsed ms. */
    private static class ProcResult { String stdout; String stderr; int code; long ms; }

}
