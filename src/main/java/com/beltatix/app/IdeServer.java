/*
 * Serves the IDE's assets and a JSON API over an app-private workspace folder on a loopback HTTP
 * port. start() binds the socket and a daemon accept loop; each accepted connection gets a thread
 * running handle(), which checks framing, size and pairing, reads the body and calls route(), a
 * chain of path tests whose branches mostly answer and return. Branches share a fingerprint-cached
 * symbol index, the classroom session, an MCP list cache and a persistent Python REPL. Subprocess
 * work (Python runs, syntax checks, bundled tool modules, git through GitSupport) goes through
 * runProcess once the Python and tool bundles are unpacked from assets.
 */
package com.beltatix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Build;

import com.lorbenor.app.LlamaBrain;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs on the phone. Serves the IDE and exposes the workspace over HTTP on {@link #PORT}.
 * IdeServer holds everything only the HOST needs (socket, MCP client, git CLI, process spawning).
 * The loopback JSON API server. It listens on 127.0.0.1.
 * On-device BeltaTix server backed by the native Llama brain.
 */
public final class IdeServer {

    /**
     * Upper bound on the declared Content-Length. handle() answers 413 when the header value is
     * above it or negative, before any body byte is read, so readN is never asked for more than
     * this many bytes.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024 * 1024;
    static final int PORT = 18763;
    /**
     * Read timeout put on every accepted socket. A client that stalls mid-head or mid-body makes
     * the blocking read throw; the outer catch in handle() closes the socket and the finally block
     * frees the connection's permit.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Reported by /api/health and /api/update/check, and handed to BackupService in the
     * constructor.
     */
    static final String VERSION = "3.27.0";
    /** Caps the number of connections handled at once. */
    private static final Semaphore CONN_SLOTS = new Semaphore(32);
    // Chat-template markers at which streamed model output is cut off.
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
    /**
     * Catalog ids reported with state "bundled" by /api/eco/tools. Being in this set does not make
     * a tool runnable from the IDE: the runnable flag in that route, and /api/eco/run, accept only
     * ghostindex and ghostdeps, by id.
     */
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
    /* ---------- semantic code search ----------
       A deterministic weighted-overlap ranker over the symbol index's
       definitions - no model, no network: case-split identifier words, simple
       stemming, and a synonym-expansion table. */

    private static final Set<String> SEM_STOP = new HashSet<String>(Arrays.asList(new String[]{"the", "a", "an", "and", "or",
            "of", "to", "in", "on", "for", "with", "that", "this", "it", "is", "are", "be", "by", "at", "from", "into",
            "when", "where", "which", "what", "does", "do", "how", "code", "function", "file", "me", "find", "show"}));
    /**
     * Filled once by the static block from SEM_GROUPS. Keys and values are stems, so semSearchJson
     * can look up a stemmed query word directly. Example: "fail" maps to fail, failure, error,
     * exception, except, crash, timeout and broken, itself included.
     */
    private static final Map<String, Set<String>> SEM_EXPAND = new HashMap<String, Set<String>>();

    // ---------- GhostSlice context statistics ----------
    private static final Set<String> GS_TEXT;
    /**
     * Extensions buildContextStats skips without reading. This test runs before the GS_TEXT test,
     * so an extension listed here is never read or estimated.
     */
    private static final Set<String> GS_BIN;
    /**
     * Directory names gsCollect does not enter. gsCollect separately skips every directory whose
     * name starts with a dot, so this set matters for the undotted names such as node_modules,
     * build, out and venv.
     */
    private static final Set<String> GS_SKIP;
    /**
     * Exact file names that buildContextStats flags with "lock":true. Flagged files are still
     * read, estimated and counted in the totals like any other text file; the flag only marks them
     * in the row.
     */
    private static final Set<String> GS_LOCKS;
    /**
     * Whole-string identifier test: a letter, underscore or dollar sign, then letters, digits,
     * underscores or dollar signs. The inline and extract-variable refactors validate the new name
     * with it, and extract-variable also uses it to decide whether a selection is replaced as a
     * whole word or as a plain substring.
     */
    private static final Pattern IDENT_PAT;

    static {
        // Stems each group word before filling the map, since semSearchJson compares stemmed
        // words. Stemming can join groups: "billing" in the payment group stems to "bill", which
        // is also a word of the price group, so the key "bill" collects the stems of both groups.
        for (String[] group : SEM_GROUPS) {
            Set<String> stems = new HashSet<String>();
            for (String w : group) stems.add(semStem(w));
            // Each stem of the group gains the whole group's stems. An existing set is extended
            // with addAll rather than replaced, so a stem shared by two groups keeps the words of
            // both.
            for (String st : stems) {
                Set<String> exp = SEM_EXPAND.get(st);
                if (exp == null) { exp = new HashSet<String>(); SEM_EXPAND.put(st, exp); }
                exp.addAll(stems);
            }
        }
        // Extensions whose files buildContextStats reads and estimates. gsLang names a language
        // for most of them; those it does not map, such as .html, .css, .xml or .sql, land in the
        // "other" bucket and are estimated with a factor of 1.0.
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
        IDENT_PAT = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$]*$");
    }

    /**
     * The application context rather than the one passed to the constructor; it supplies assets,
     * the files and cache folders, the package manager and the native library folder used
     * throughout the server.
     */
    private final Context ctx;
    /**
     * Native model used by /api/chat and /api/infill; /api/health and /api/model/start only ask it
     * whether a model is loaded.
     */
    private final LlamaBrain brain;
    /**
     * Workspace root at <files dir>/workspace, created in the constructor and never reassigned.
     * Request paths are resolved against it, and the hidden .beltatix and .beltatix-history
     * folders inside it hold the server's own state: task records, history snapshots, tool outputs
     * and logs.
     */
    private final java.io.File workspace;
    /**
     * Volatile so a name set through setModelName on another thread is seen by the handler threads
     * that read it for /api/health.
     */
    private volatile String modelName;
    /**
     * Set by start() before running becomes true and before the accept thread is launched, so the
     * loop always sees a bound socket.
     */
    private ServerSocket socket;
    /**
     * Volatile flag checked by the accept loop on every pass. start() returns at once while it is
     * true, so a second call does not try to bind the port again.
     */
    private volatile boolean running = false;
    // --------------------------------------------------------------- classroom
    /* Classroom session kept in memory: a 4-digit join code for viewers and a
       host secret for the publisher. Viewers read the host's last published
       state and may add short annotations. */

    private String csCode;
    /**
     * Host secret of 16 hex characters, returned only to the caller of /api/classroom/start.
     * Publish, stop, clear and the full annotation listing compare the caller's value against it;
     * null means no session is running.
     */
    private String csHost;
    /**
     * Last published state as finished JSON text, or null until the host publishes;
     * /api/classroom/state embeds it verbatim without parsing it again.
     */
    private String csStateJson;
    /**
     * Viewer annotations as finished JSON object texts, oldest first. /api/classroom/annotate
     * drops from the front to keep at most 50; viewers see the last 20 of them, the host sees all.
     */
    private final List<String> csNotes = new ArrayList<String>();
    /** List cache: key → {body json, timestamp ms, config mtime}. 300 s TTL; keyed
     *  on config path, subcommand and server, and invalidated when the config
     *  file's mtime changes. Calls with bypassCache skip the lookup but still
     *  refresh the entry. */
    private final Map<String, Object[]> mcpListCache = new HashMap<String, Object[]>();
    /* ---------- shipped reference docs ----------
       Loaded once from assets/refdocs.json. No network. */

    private final List<String[]> rdMeta = new ArrayList<String[]>();  // id,lang,title,summary
    /**
     * Parallel to rdMeta: index i here holds the body of rdMeta's entry i, which is how
     * rdSearchJson and /api/refdocs/get pair an entry's metadata with its text.
     */
    private final List<String> rdBodies = new ArrayList<String>();  // full entry text for search
    /**
     * Set before the asset is opened, so a failed or partial load is not retried; the docs stay as
     * first loaded for the life of this server object.
     */
    private boolean rdLoaded = false;
    // ── Persistent Python REPL ───────────────────────────────────────
    private Process replProc = null;
    /**
     * Output of the REPL process, appended by its reader thread. Request threads and that thread
     * touch it only inside synchronized(replBuf) blocks, so the length taken before an exchange
     * and the text taken after it come from consistent states.
     */
    private final StringBuffer replBuf = new StringBuffer();
    /** Backup service over the workspace. */
    private BackupService backupService;
    /** Git support; commands run through runProcess. */
    private GitSupport git;
    /** Keystore-backed token store; null when it cannot be created. */
    private GitTokenStore gitTokens;

    /**
     * Only changes the name reported by /api/health; the model held by brain is left as it is.
     */
    void setModelName(String name) { this.modelName = name; }

    /**
     * Creates the workspace folder when needed and wires three helpers in order: BackupService
     * gets a sink that writes through this server's sendJson, GitSupport gets a runner built on
     * runProcess, and the keystore-backed git token store is opened last.
     */
    IdeServer(Context ctx, LlamaBrain brain, String modelName) {
        this.ctx = ctx.getApplicationContext();
        this.brain = brain;
        this.modelName = modelName;
        // The workspace sits in app-private storage, so reading and writing it needs no storage
        // permission.
        java.io.File base = new java.io.File(this.ctx.getFilesDir(), "workspace");
        base.mkdirs();
        this.workspace = base;
        // The sink's two methods map onto sendJson with and without a status code, so backup
        // responses share this server's headers, Content-Length and connection handling.
        this.backupService = new BackupService(this.workspace, new BackupService.JsonSink() {
            public void send(java.io.OutputStream out, String j) throws java.io.IOException { sendJson(out, j); }
            public void send(java.io.OutputStream out, int c, String j) throws java.io.IOException { sendJson(out, c, j); }
        }, VERSION);
        this.git = new GitSupport(this.ctx, this.workspace, new GitSupport.Runner() {
            // Adapts runProcess to GitSupport's runner: the arguments are the argv list, working
            // folder, timeout in seconds and extra environment, and the ProcResult fields are
            // copied into GitSupport's result type unchanged.
            public GitSupport.Result run(List<String> a, java.io.File cwd, int t, Map<String, String> e) throws java.io.IOException {
                ProcResult r = runProcess(a, cwd, t, e);
                return GitSupport.result(r.code, r.stdout, r.stderr, r.ms);
            }
        });
        // Any failure opening the token store leaves gitTokens null; storedTokenForUrl then
        // returns an empty string, and network git commands run without a stored token.
        try { this.gitTokens = GitTokenKeystore.forApp(this.ctx); } catch (Exception e) { this.gitTokens = null; }
    }

    // -- symbol index + ranked repo map ----------------------

    private String symCacheFp = null;
    // Symbol index: definitions as {name, kind, path, line} and file texts by path.
    private List<String[]> symCacheDefs = null;  // [name, kind, relpath, startLine]
    // Symbol index
    private Map<String, List<String[]>> symCacheRefs = null;  // name -> [[path,line,...]]
    /**
     * Relative path to file text for every indexed file, in collection order. smartContextJson
     * treats its key set as the set of known workspace files, and semSearchJson cuts definition
     * bodies out of these texts.
     */
    private Map<String, String> symCacheTexts = new LinkedHashMap<String, String>();
    /**
     * Number of files read into the index, reported by /api/symbols next to the definitions.
     */
    private int symCacheFiles = 0;

    // Definitions for Python (def/async def/class/top-level value) and JS/TS
    // (function/class/const/let/var). Matched per line.
    private static final Pattern SYM_PY_DEF = Pattern.compile("^(\\s*)(?:async\\s+)?def\\s+([A-Za-z_]\\w*)");
    /**
     * Class lines match at any indentation, so nested classes are indexed with kind class too.
     */
    private static final Pattern SYM_PY_CLASS = Pattern.compile("^(\\s*)class\\s+([A-Za-z_]\\w*)");
    /**
     * Only column-0 assignments count as values. The negative lookahead keeps a comparison such as
     * "x == 1" from matching, and augmented forms like "x += 1" fail because a non-space character
     * sits between the name and the '='.
     */
    private static final Pattern SYM_PY_VAL = Pattern.compile("^([A-Za-z_]\\w*)\\s*=(?!=)");
    /**
     * JS/TS definitions match at any indentation. Every indexed file that does not end in .py is
     * scanned with these three patterns, whatever its language.
     */
    private static final Pattern SYM_JS_FUNC = Pattern.compile("^\\s*(?:async\\s+)?function\\s+([A-Za-z_$][\\w$]*)");
    private static final Pattern SYM_JS_CLASS = Pattern.compile("^\\s*class\\s+([A-Za-z_$][\\w$]*)");
    /**
     * A name must follow the keyword directly, so destructuring such as "const {a} = o" does not
     * match; the (?!=) guard works as in the Python value pattern.
     */
    private static final Pattern SYM_JS_VAL = Pattern.compile("^\\s*(?:const|let|var)\\s+([A-Za-z_$][\\w$]*)\\s*=(?!=)");

    /** Parse workspace text files up to 512 KB once, build definitions + cross-file references. */
    private synchronized void ensureSymbolIndex() {
        // collectTextFiles returns non-hidden files of at most 512 KiB from the whole tree; hidden
        // folders such as .git and .beltatix are not entered.
        java.util.List<java.io.File> files = new java.util.ArrayList<java.io.File>();
        collectTextFiles(workspace, files);
        // fingerprint: index by path/size/mtime (no file reading)
        StringBuilder fp = new StringBuilder();
        // src keeps the files that pass the size bound; only these are read, and only these feed
        // the fingerprint.
        java.util.List<java.io.File> src = new java.util.ArrayList<java.io.File>();
        for (java.io.File f : files) {
            long length = f.length();
            // A file above 512 KiB stays out of both the index and the fingerprint, so growing
            // past the bound removes it on the next rebuild.
            if (length > 512 * 1024) continue;
            src.add(f);
            // The fingerprint records path, size and mtime of each file, so an edit, addition,
            // removal or rename changes it without any file being read. Example: saving a file
            // updates its mtime, the joined string differs, and the next call rebuilds.
            fp.append(f.getPath()).append(':').append(length).append(':').append(f.lastModified()).append(';');
        }
        // The joined string's hashCode is kept as the cache key instead of the full text, which
        // grows with the number of files.
        String fingerprint = String.valueOf(fp.toString().hashCode());
        // The method is synchronized, so concurrent callers either wait for one rebuild or return
        // here at once when nothing changed since the last build.
        if (fingerprint.equals(symCacheFp) && symCacheDefs != null) return; // cached; nothing changed

        java.util.List<String[]> defs = new java.util.ArrayList<String[]>(); // name, kind, relPath, line
        Map<String, String> texts = new LinkedHashMap<String, String>();
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (java.io.File f : src) {
            // The path comes from URI relativize, so it uses '/' separators and is the same key
            // used in texts, defs and refs and by every route that reports paths.
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            String text;
            // A file that fails to read is left out entirely: no text, no definitions and no
            // references are recorded for it.
            try { text = readFile(f); } catch (Exception e) { continue; }
            texts.put(rel, text);
            boolean isPy = rel.endsWith(".py");
            // The -1 limit keeps trailing empty strings, so a file ending in a newline still
            // yields its last empty line and index i maps to line i + 1.
            String[] lines = text.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String ln = lines[i];
                String name = null, kind = null;
                if (isPy) {
                    Matcher m = SYM_PY_DEF.matcher(ln);
                    // An indented def is a method and a column-0 def a function. Patterns are
                    // tried as def, class, value, and the first match wins, so each line yields at
                    // most one definition.
                    if (m.find()) { name = m.group(2); kind = m.group(1).isEmpty() ? "function" : "method"; }
                    else {
                        m = SYM_PY_CLASS.matcher(ln);
                        if (m.find()) { name = m.group(2); kind = "class"; }
                        else {
                            m = SYM_PY_VAL.matcher(ln);
                            if (m.find()) { name = m.group(1); kind = "value"; }
                        }
                    }
                } else {
                    Matcher m = SYM_JS_FUNC.matcher(ln);
                    if (m.find()) { name = m.group(1); kind = "function"; }
                    else {
                        m = SYM_JS_CLASS.matcher(ln);
                        if (m.find()) { name = m.group(1); kind = "class"; }
                        else {
                            m = SYM_JS_VAL.matcher(ln);
                            if (m.find()) { name = m.group(1); kind = "value"; }
                        }
                    }
                }
                // Definitions are stored as {name, kind, relPath, line}. A name defined in several
                // places appears once per place in defs, while names holds it once for the
                // reference pattern.
                if (name != null) {
                    defs.add(new String[]{name, kind, rel, String.valueOf(i + 1)});
                    names.add(name);
                }
            }
        }
        // references: every occurrence of each defined name in every indexed file (one regex scan per line)
        Map<String, List<String[]>> refs = new HashMap<String, List<String[]>>();
        // All defined names go into one alternation, so each line needs one regex scan instead of
        // one per name.
        if (!names.isEmpty()) {
            List<String> nameList = new ArrayList<String>(names);
            Collections.sort(nameList, new Comparator<String>() {
                public int compare(String a, String b) { return b.length() - a.length(); } // longer names first so the alternation prefers them
            });
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nameList.size(); i++) { if (i > 0) sb.append('|'); sb.append(Pattern.quote(nameList.get(i))); }
            // The \b anchors make matches whole words: "get" is not counted inside "getter" or
            // "get_all".
            Pattern pat = Pattern.compile("\\b(" + sb + ")\\b");
            // Every indexed file is scanned for every defined name, so the cost grows with both
            // the total text and the number of distinct names.
            for (Map.Entry<String, String> e : texts.entrySet()) {
                String[] lines = e.getValue().split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    Matcher m = pat.matcher(lines[i]);
                    // Every whole-word match is a reference, including the definition line itself
                    // and mentions in comments and strings, so each indexed definition has at
                    // least one reference.
                    while (m.find()) {
                        List<String[]> list = refs.get(m.group(1));
                        if (list == null) { list = new ArrayList<String[]>(); refs.put(m.group(1), list); }
                        String snip = lines[i].trim();
                        // Snippets are the trimmed line cut to 160 characters; /api/references
                        // returns them as the text field.
                        if (snip.length() > 160) snip = snip.substring(0, 160);
                        list.add(new String[]{e.getKey(), String.valueOf(i + 1), snip});
                    }
                }
            }
        }
        // The fields are replaced only after a full rebuild; an exception earlier in the method
        // leaves the previous index and fingerprint in place, and the next call tries again.
        symCacheDefs = defs; symCacheRefs = refs; symCacheTexts = texts; symCacheFiles = texts.size(); symCacheFp = fingerprint;
    }

    /** Build the repo map: symbols grouped by file, ranked by reference count (character-budgeted). */
    private String buildRepoMap(int budget) {
        // Groups definitions by file in first-seen order, which is the index's file order. Callers
        // run ensureSymbolIndex first; this method reads the cache fields directly.
        Map<String, List<String[]>> byFile = new LinkedHashMap<String, List<String[]>>();
        for (String[] d : symCacheDefs) {
            List<String[]> l = byFile.get(d[2]);
            if (l == null) { l = new ArrayList<String[]>(); byFile.put(d[2], l); }
            l.add(d);
        }
        // rank files by the sum of their symbols' reference counts
        List<Map.Entry<String, List<String[]>>> files = new ArrayList<Map.Entry<String, List<String[]>>>(byFile.entrySet());
        // Files are ordered by the sum of their symbols' reference counts, highest first.
        // Collections.sort is stable, so files with equal scores keep index order. Example: a file
        // defining foo (5 refs) and bar (2 refs) scores 7.
        Collections.sort(files, new Comparator<Map.Entry<String, List<String[]>>>() {
            public int compare(Map.Entry<String, List<String[]>> a, Map.Entry<String, List<String[]>> b) {
                return fileRefScore(b) - fileRefScore(a);
            }
        });
        // The header counts all files and symbols in the index, including files later left out of
        // the map for the budget.
        String header = "# Repo map - " + byFile.size() + " files, " + symCacheDefs.size()
                + " symbols (ranked by references)";
        StringBuilder sb = new StringBuilder(header);
        // used starts at the header length plus its newline; each section appended later adds its
        // own length plus one newline.
        int used = header.length() + 1, shown = 0;
        for (Map.Entry<String, List<String[]>> f : files) {
            List<String[]> syms = new ArrayList<String[]>(f.getValue());
            // Inside a file, symbols are listed by their own reference counts, highest first.
            Collections.sort(syms, new Comparator<String[]>() {
                public int compare(String[] a, String[] b) { return refCount(b[0]) - refCount(a[0]); }
            });
            // Each file section is "## <path>" followed by one "- kind name (line N, M refs)" line
            // per symbol.
            StringBuilder part = new StringBuilder("## " + f.getKey());
            for (String[] s : syms) {
                part.append("\n- ").append(s[1]).append(' ').append(s[0])
                    .append(" (line ").append(s[3]).append(", ").append(refCount(s[0])).append(" refs)");
            }
            // The first ranked file is always written, even when it alone exceeds the budget.
            // After that, the first section that would push used past the budget ends the map with
            // a count of the files left out. Example: budget 1000, used 950, a 100-character
            // section gives 950 + 100 + 1 > 1000, so the map stops there.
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
     * Number of stored reference entries for the name across all indexed files, definition lines
     * included; 0 for a name with none.
     */
    private int refCount(String sym) { List<String[]> r = symCacheRefs.get(sym); return r == null ? 0 : r.size(); }
    private int fileRefScore(Map.Entry<String, List<String[]>> f) {
        int s = 0; for (String[] sym : f.getValue()) s += refCount(sym[0]); return s;
    }

    /**
     * Resolves '.' and '..' segments as text. A '..' with nothing left to pop is dropped and empty
     * segments vanish, so the result never starts with '..' or '/'. Example: "a/b/../c/./d.py"
     * gives "a/c/d.py", and "../x.py" gives "x.py".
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
     * Folder part of a '/'-separated relative path; "" for a file at the workspace root.
     */
    private static String dirOf(String rel) {
        int i = rel.lastIndexOf('/');
        return i < 0 ? "" : rel.substring(0, i);
    }

    /**
     * Outcome of one subprocess run: exit code (-1 after runProcess kills it on timeout), captured
     * stdout and stderr text, and elapsed milliseconds.
     */
    private static class ProcResult { String stdout; String stderr; int code; long ms; }

    /** Workspace files that {@code path} imports, resolved against {@code known}:
     *  Python imports for .py files, relative ES/CommonJS imports otherwise. */
    private Set<String> importsOf(String path, String text, Set<String> known) {
        Set<String> found = new HashSet<>();
        // Python files: absolute import statements are matched on every line (MULTILINE lets ^
        // match at each line start) and resolved against the known paths.
        if (path.endsWith(".py")) {
            Matcher m = Pattern.compile("^\\s*(?:from|import)\\s+([\\w.]+)", Pattern.MULTILINE).matcher(text);
            while (m.find()) {
                // The dotted module name is split into path segments. Example: "import a.b.c"
                // tries a/b/c.py, a/b/c/__init__.py, a/b.py, a/b/__init__.py, a.py and
                // a/__init__.py, keeping only the first that exists in known.
                String[] parts = m.group(1).split("\\.");
                // Try the longest dotted prefix first: a/b/c.py, a/b/c/__init__.py, then a/b...
                for (int n = parts.length; n >= 1; n--) {
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < n; k++) {
                        if (k > 0) sb.append('/');
                        sb.append(parts[k]);
                    }
                    // At each prefix length the module file is tried before the package __init__,
                    // and the first hit ends the search for this statement.
                    if (known.contains(sb + ".py")) { found.add(sb + ".py"); break; }
                    if (known.contains(sb + "/__init__.py")) { found.add(sb + "/__init__.py"); break; }
                }
            }
            // Relative imports are resolved from the importing file's own folder.
            String dir = dirOf(path);
            // The name list stays on its own line: tabs and spaces only, no line breaks.
            Matcher rel = Pattern.compile("^\\s*from\\s*\\.([\\w.]*)\\s+import\\s+([\\w, \\t]+)", Pattern.MULTILINE)
                    .matcher(text);
            while (rel.find()) {
                // group(1) is the text after the first dot; each further leading dot moves base
                // one level up before normPath resolves it.
                String pkg = rel.group(1), base = dir;
                // Each further leading dot is one step up: in dir "a/b", "from ..c import d"
                // tries a/c/d.py.
                while (pkg.startsWith(".")) { base += "/.."; pkg = pkg.substring(1); }
                // Each imported name is tried as a submodule file. Example: in folder "x", "from
                // .pkg import a, b" tries x/pkg/a.py and x/pkg/b.py.
                for (String name : rel.group(2).split(",")) {
                    String n = name.trim();
                    if (n.isEmpty()) continue;
                    String cand = normPath(base + "/" + pkg.replace('.', '/') + "/" + n + ".py");
                    if (known.contains(cand)) found.add(cand);
                }
                // The package part is also tried as a module file, e.g. x/pkg.py. For "from .
                // import a" pkg is empty, so only the per-name lookups apply.
                if (!pkg.isEmpty()) {
                    String cand = normPath(base + "/" + pkg.replace('.', '/') + ".py");
                    if (known.contains(cand)) found.add(cand);
                }
            }
        } else {
            // Every other file is treated as JS: only specifiers starting with '.' after "from" or
            // inside require( are followed, and bare package names are ignored.
            String dir = dirOf(path);
            Matcher m = Pattern.compile("(?:from\\s+|require\\(\\s*)['\"](\\.[^'\"]+)['\"]").matcher(text);
            while (m.find()) {
                // Each specifier is tried as written, then with .js, .mjs and /index.js, and the
                // first known path wins. Example: "./util" from src/app.js tries src/util,
                // src/util.js, src/util.mjs and src/util/index.js.
                String base = normPath(dir + "/" + m.group(1));
                for (String cand : new String[]{base, base + ".js", base + ".mjs", base + "/index.js"}) {
                    if (known.contains(cand)) { found.add(cand); break; }
                }
            }
        }
        // A file that resolves to itself is dropped, so no file is listed as its own dependency.
        found.remove(path);
        return found;
    }

    /** Bundle the seed file with related files (its imports, tests, importers and
     *  files defining symbols it uses) into one text, within a token budget. */
    private String smartContextJson(String seed, int budget) throws IOException {
        // Thrown IOExceptions reach route(), which answers 400 with the message.
        if (seed == null || seed.isEmpty()) {
            throw new IOException("Smart context needs a seed: open the file you are working on first.");
        }
        // The index's texts are the universe here: only non-hidden, readable files of at most 512
        // KiB can be the seed or be included.
        ensureSymbolIndex();
        Map<String, String> texts = this.symCacheTexts;
        if (!texts.containsKey(seed)) {
            throw new IOException("seed file not in the workspace: " + seed);
        }
        // The budget is in tokens, taken at 4 characters per token with a 2000-character floor.
        // Example: budget 6000 allows 24000 characters; budget 100 still allows 2000.
        int maxChars = Math.max(2000, budget * 4);
        Set<String> files = texts.keySet();
        Map<String, Set<String>> importsByFile = new HashMap<>();
        Map<String, Set<String>> importersByFile = new HashMap<>();
        // Imports are computed for every indexed file, not only the seed, because the seed's
        // importers can only be found by looking at each file's imports; importersByFile is the
        // reverse map.
        for (String f : files) {
            Set<String> imps = importsOf(f, texts.get(f), files);
            importsByFile.put(f, imps);
            for (String dep : imps) {
                Set<String> users = importersByFile.get(dep);
                if (users == null) { users = new HashSet<>(); importersByFile.put(dep, users); }
                users.add(f);
            }
        }
        // Maps each defined name to the files defining it, used below to score files by the seed's
        // identifiers.
        Map<String, Set<String>> definedIn = new HashMap<>();
        for (String[] def : symCacheDefs) {
            Set<String> where = definedIn.get(def[0]);
            if (where == null) { where = new HashSet<>(); definedIn.put(def[0], where); }
            where.add(def[2]);
        }
        String seedText = texts.get(seed);
        Set<String> idents = new HashSet<>();
        // Any word of two or more characters in the seed counts as an identifier, keywords and
        // words in comments included.
        Matcher m = Pattern.compile("[A-Za-z_]\\w+").matcher(seedText);
        while (m.find()) idents.add(m.group());
        // How many of the seed's identifiers each other file defines.
        final Map<String, Integer> score = new HashMap<>();
        // score counts, per other file, the distinct seed identifiers that file defines; one
        // identifier defined in three files adds 1 to each of them.
        for (String id : idents) {
            Set<String> where = definedIn.get(id);
            if (where == null) continue;
            for (String f : where) {
                if (!f.equals(seed)) score.put(f, score.containsKey(f) ? score.get(f) + 1 : 1);
            }
        }
        List<String> bySymbol = new ArrayList<>(score.keySet());
        // Files defining more of the seed's identifiers come first; ties follow the HashMap key
        // order.
        Collections.sort(bySymbol, new Comparator<String>() {
            @Override public int compare(String a, String b) { return score.get(b) - score.get(a); }
        });
        // File name without its last extension. Example: "src/calc.py" gives "calc".
        String stem = seed.substring(seed.lastIndexOf('/') + 1);
        if (stem.contains(".")) stem = stem.substring(0, stem.lastIndexOf('.'));
        List<String> tests = new ArrayList<>();
        for (String f : files) {
            // A test is any other file whose path contains the stem and whose name starts with
            // "test_" or contains "_test." or ".test.", or that lies under a tests/ folder.
            // Example: seed calc.py picks up tests/test_calc.py and calc.test.js.
            if (!f.equals(seed) && f.contains(stem)) {
                String name = f.substring(f.lastIndexOf('/') + 1);
                if (!name.startsWith("test_") && !name.contains("_test.") && !name.contains(".test.")
                        && !("/" + f).contains("/tests/")) continue;
                tests.add(f);
            }
        }
        // Tests, imports and importers are each sorted by path so the bundle's order does not
        // depend on hash order.
        Collections.sort(tests);
        // Candidates as {path, reason, share of the budget}, in priority order.
        List<String[]> candidates = new ArrayList<>();
        // Candidates in priority order, each with the share of the character budget that one file
        // may use: seed 45%, imports 25%, tests 20%, importers 25%, symbol definers 20%. A file
        // reached by several reasons is taken once, under its first reason.
        candidates.add(new String[]{seed, "the file you are editing", "0.45"});
        // Never null: every indexed file, the seed included, got an entry in the import loop
        // above.
        List<String> imported = new ArrayList<>(importsByFile.get(seed));
        Collections.sort(imported);
        for (String f : imported) candidates.add(new String[]{f, "imported by the seed", "0.25"});
        for (String f : tests) candidates.add(new String[]{f, "test for the seed", "0.20"});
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
            // Skips a path already handled, whether it was included or cut.
            if (!seen.add(p)) continue;
            String content = texts.get(p);
            // share caps this file's text. Example: with maxChars 24000, the seed keeps at most
            // 10800 characters and is marked truncated when longer.
            int share = (int) (maxChars * Double.parseDouble(c[2]));
            String part = content.length() > share ? content.substring(0, share) : content;
            boolean truncated = content.length() > share;
            // Each included file also costs its path length plus 60 for its header line.
            int cost = part.length() + p.length() + 60;
            // The seed, as the first candidate, is always included. After it, a candidate that
            // would push used past maxChars is listed as cut and the loop goes on, so a later,
            // smaller file can still fit. Example: maxChars 24000, used 20000, a 5000-character
            // part with a 20-character path costs 5080 and is cut.
            if (fileCount > 0 && used + cost > maxChars) {
                if (!firstCut) cut.append(',');
                cut.append("{\"path\":").append(Json.quote(p)).append(",\"reason\":").append(Json.quote(c[1])).append('}');
                if (cutNames.length() > 0) cutNames.append(", ");
                cutNames.append(p).append(" (").append(c[1]).append(')');
                firstCut = false;
                continue;
            }
            // Each included file starts with a "===== path (full[, truncated], reason) ====="
            // header line.
            if (text.length() > 0) text.append("\n\n");
            text.append("===== ").append(p).append(" (full").append(truncated ? ", truncated" : "").append(", ")
                    .append(c[1]).append(") =====\n").append(part);
            used += cost;
            fileCount++;
            if (!firstIncluded) included.append(',');
            included.append("{\"path\":").append(Json.quote(p)).append(",\"reason\":").append(Json.quote(c[1])).append('}');
            firstIncluded = false;
        }
        // Cut files are also named in a closing line of the text itself, so the bundle states what
        // it left out even when only the text field is used.
        if (!firstCut) {
            if (text.length() > 0) text.append("\n\n");
            text.append("===== Also related (not included, budget): ").append(cutNames).append(" =====");
        }
        included.append(']');
        cut.append(']');
        // Sum over all indexed files, turned into the estimate for reading the whole workspace at
        // 4 characters per token.
        int totalChars = 0;
        for (String t : texts.values()) totalChars += t.length();
        // tokens is the bundle's length divided by 4, at least 1; budget echoes the request's
        // token budget.
        return "{\"text\":" + Json.quote(text.toString()) + ",\"tokens\":" + Math.max(1, text.length() / 4)
                + ",\"originalTokens\":" + Math.max(1, totalChars / 4) + ",\"files\":" + fileCount
                + ",\"mode\":\"smart\",\"budget\":" + budget + ",\"over\":false,\"included\":" + included
                + ",\"cut\":" + cut + "}";
    }

    /**
     * Serializes definitions in the given order; the line is stored as a decimal string and
     * written unquoted.
     */
    private String symbolsJson(List<String[]> defs) {
        StringBuilder sb = new StringBuilder("[");
        for (int k = 0; k < defs.size(); k++) {
            String[] d = defs.get(k);
            if (k > 0) sb.append(',');
            sb.append("{\"name\":").append(Json.quote(d[0])).append(",\"kind\":").append(Json.quote(d[1]))
                    .append(",\"path\":").append(Json.quote(d[2])).append(",\"line\":").append(d[3]).append('}');
        }
        return sb.append(']').toString();
    }

    private int installedVersionCode() {
        try {
            // Looks up this app's own package; API 28 and later report the long version code, cast
            // to int here, and older releases the int field.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) {
            // Any lookup failure reports 0 rather than failing the health reply.
            return 0;
        }
    }

    /**
     * Gives other app classes the workspace root.
     */
    File workspaceDir() { return workspace; }

    /**
     * Synchronized together with the running check, so two concurrent calls cannot both bind the
     * port.
     */
    synchronized void start() throws IOException {
        if (running) return;
        // Backups are reconciled before the socket opens, so that work finishes before the first
        // request can arrive.
        backupService.reconcile();
        // Backlog 16, bound to the IPv4 loopback address only.
        socket = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
        running = true;
        // A daemon thread, so the accept loop does not keep the process alive on its own.
        Thread t = new Thread(new Runnable() { public void run() { loop(); } }, "beltatix-server");
        t.setDaemon(true);
        t.start();
    }

    private void loop() {
        while (running) {
            Socket s;
            // A failed accept while running waits 50 ms before retrying, so a persistent error
            // does not spin the CPU.
            try { s = socket.accept(); } catch (IOException e) { if (running) try { Thread.sleep(50); } catch (InterruptedException ie) {}; continue; }
            // tryAcquire does not block: with all 32 permits taken, the new connection is closed
            // at once. The permit is released in handle()'s finally block, whatever path the
            // handler takes.
            if (CONN_SLOTS.tryAcquire()) {
                final Socket conn = s;
                // One daemon thread per connection; handle() serves one request and closes the
                // socket.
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
        // Read timeout per connection; expiry throws from the next read and ends the handler
        // through the outer catch.
        sock.setSoTimeout(READ_TIMEOUT_MS);
        // Buffered so readUntil's byte-at-a-time reads are cheap; the body is later read from the
        // same stream, so bytes buffered past the head are not lost.
        BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
        OutputStream out = sock.getOutputStream();
        // null means the head ran past 64 KiB or the connection closed before any byte; the socket
        // is then closed without a reply.
        String head = readUntil(in, "\r\n\r\n");
        if (head == null) { sock.close(); return; }
        // Accepts both CRLF and bare LF line endings.
        String[] lines = head.replace("\r\n", "\n").split("\n");
        // Expected "METHOD URL VERSION"; fewer than two parts, or a method that is not all capital
        // letters, is answered 400 below.
        String[] req = lines[0].split(" ");
        // A malformed request line is answered 400 rather than routed.
        if (req.length < 2 || !req[0].matches("[A-Z]+")) {
            sendJson(out, 400, "{\"error\":\"bad request line\"}");
            // Each early reply flushes and closes the socket itself; the finally block still
            // releases the permit.
            out.flush(); sock.close(); return;
        }
        String method = req[0], url = req[1];
        // Track Content-Length and reject duplicated or malformed framing. Only
        // identity (Content-Length) bodies are supported; Transfer-Encoding is refused.
        int len = 0; boolean seenCl = false; String frameErr = null; int frameCode = 400;
        // The paired-client token, carried in X-Pair-Token. Loopback callers need none.
        String pairToken = "";
        // Scans every head line for Content-Length, Transfer-Encoding and X-Pair-Token; names
        // compare case-insensitively and values are trimmed. Only the first framing error is kept
        // in frameErr.
        for (int i = 0; i < lines.length; i++) {
            int c = lines[i].indexOf(':'); if (c <= 0) continue;
            String k = lines[i].substring(0, c).trim(), v = lines[i].substring(c + 1).trim();
            if (k.equalsIgnoreCase("Content-Length")) {
                // A second Content-Length is an error even when both values agree, so the body
                // length is never taken from two sources.
                if (seenCl) { if (frameErr == null) frameErr = "duplicate Content-Length"; }
                else {
                    // An unparsable value is still marked as seen, so a later valid header counts
                    // as a duplicate.
                    try { len = Integer.parseInt(v); }
                    catch (NumberFormatException nfe) { if (frameErr == null) frameErr = "bad Content-Length"; }
                    seenCl = true;
                }
            }
            // Any Transfer-Encoding, chunked or not, is refused with 501, since the body is only
            // ever read by Content-Length.
            if (k.equalsIgnoreCase("Transfer-Encoding") && frameErr == null) { frameErr = "chunked transfer not supported"; frameCode = 501; }
            // A later X-Pair-Token header replaces an earlier one.
            if (k.equalsIgnoreCase("X-Pair-Token")) pairToken = v;
        }
        if (frameErr != null) {
            // Framing errors close the connection before any body byte is read.
            sendJson(out, frameCode, "{\"error\":" + Json.quote(frameErr) + "}");
            out.flush(); sock.close(); return;
        }
        // Body size cap (64 MiB).
        if (len < 0 || len > MAX_BODY_BYTES) {
            // A negative or oversized length is refused before anything is read or allocated for
            // the body.
            sendJson(out, 413, "{\"error\":\"request body too large\"}");
            out.flush(); sock.close(); return;
        }
        byte[] body = new byte[0];
        // Path without the query string, used by the pairing rules below; route() splits the URL
        // again on its own.
        String path = url.split("\\?")[0];
        // Loopback-ness comes from the connection's actual source address; a null
        // address counts as non-loopback.
        boolean fromLoopback = sock.getInetAddress() != null && sock.getInetAddress().isLoopbackAddress();
        // The pairing code is only shown to loopback callers.
        if (path.equals("/api/pair/code")) {
            // Non-loopback callers get 403 here even when they carry a valid token.
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"pairing code is only shown on the host\"}");
            } else {
                // The loopback reply carries the pairing code that /api/pair/join compares
                // against.
                sendJson(out, "{\"code\":\"" + PairHub.CODE + "\"}");
            }
            out.flush(); sock.close(); return;
        }
        // Non-loopback API calls need a valid paired-client token, except the join
        // endpoint itself.
        if (!fromLoopback && path.startsWith("/api/") && !path.equals("/api/pair/join")
                && !PairHub.validToken(pairToken)) {
            // Applies to every /api/ path except join; asset paths outside /api/ stay reachable
            // without a token.
            sendJson(out, 401, "{\"error\":\"pairing required\"}");
            out.flush(); sock.close(); return;
        }
        // A view-only guest may not POST, except heartbeat and join. Loopback is
        // never restricted.
        if (!fromLoopback && "viewer".equals(PairHub.roleOf(pairToken)) && method.equals("POST")
                && !path.equals("/api/pair/heartbeat") && !path.equals("/api/pair/join")) {
            // A viewer may still GET; only POSTs other than heartbeat and join are refused.
            sendJson(out, 403, "{\"error\":\"view-only guest\"}");
            out.flush(); sock.close(); return;
        }
        // The view-only policy is loopback-only. A POST body {"viewOnly":bool} sets
        // it; any method returns the current value.
        if (path.equals("/api/pair/policy")) {
            // Only loopback callers may read or set the view-only policy.
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"pairing policy is set on the host\"}");
                out.flush(); sock.close(); return;
            }
            if (method.equals("POST")) {
                // The body is read here because this route returns before the general body read
                // further down.
                byte[] b = len > 0 ? readN(in, len) : new byte[0];
                try {
                    Map<String,Object> o = Json.obj(Json.parse(new String(b, StandardCharsets.UTF_8)));
                    Object v = o.get("viewOnly");
                    // A JSON true or the string "true" enables view-only, and any other value, a
                    // missing field included, disables it. A body that fails to parse leaves the
                    // policy unchanged.
                    PairHub.setPolicyViewOnly(Boolean.TRUE.equals(v) || "true".equals(String.valueOf(v)));
                } catch (Exception ignored) {}
            }
            // The current value is returned for any method, after a POST has applied its change.
            sendJson(out, "{\"viewOnly\":" + PairHub.policyViewOnly() + "}");
            out.flush(); sock.close(); return;
        }
        // Revoking all paired-client tokens is loopback-only.
        if (path.equals("/api/pair/revoke")) {
            if (!fromLoopback) {
                sendJson(out, 403, "{\"error\":\"guests are revoked on the host\"}");
                out.flush(); sock.close(); return;
            }
            // Only POST revokes; any other method just answers ok.
            if (method.equals("POST")) PairHub.revokeAll();
            sendJson(out, "{\"ok\":true}");
            out.flush(); sock.close(); return;
        }
        try {
            // readN throws when the stream ends before len bytes have arrived.
            body = len > 0 ? readN(in, len) : new byte[0];
        } catch (IOException trunc) {
            // The body was shorter than Content-Length: answer 400 instead of
            // routing a partial body.
            sendJson(out, 400, "{\"error\":\"request body truncated\"}");
            out.flush(); sock.close(); return;
        }
        // A one-element array so the anonymous stream below can set the flag.
        final boolean[] wrote = {false};
        // Tracks whether route() wrote anything: a failure before any output gets a
        // 400, a failure after it leaves the response as written.
        OutputStream sink = new FilterOutputStream(out) {
            // Every byte written by the route passes through this override and marks the flag
            // before reaching the socket stream.
            @Override public void write(int b2) throws IOException { wrote[0] = true; super.write(b2); }
            // super.write on the array form hands each byte to write(int), so array writes reach
            // the socket one byte at a time through the override above.
            @Override public void write(byte[] b2, int off, int l) throws IOException { wrote[0] = true; super.write(b2, off, l); }
        };
        // Any exception from route() is caught here. A 400 with the message cut to 160 characters
        // is sent only when the route wrote nothing yet, because a second status line after
        // partial output would corrupt the response.
        try { route(sock, sink, method, url, body); } catch (Exception rex) {
            if (!wrote[0]) try { sendJson(out, 400, "{\"error\":" + Json.quote("the request could not be handled: " + trimTo(String.valueOf(rex.getMessage()), 160)) + "}"); } catch (Exception ig) {}
        }
        // One request per connection: every response carries Connection: close, and the socket is
        // closed once the route finishes.
        out.flush(); sock.close();
      } catch (Exception e) { try { sock.close(); } catch (Exception ig) {} }
      finally { CONN_SLOTS.release(); }
    }

    private void route(Socket sock, OutputStream out, String method, String url, byte[] body) throws IOException {
        String target = url;
        String query = "";
        int qi = url.indexOf('?');
        // Splits at the first '?'; query stays "" when absent, which queryParam handles.
        if (qi >= 0) { target = url.substring(0, qi); query = url.substring(qi + 1); }

        // pairRequired, backupFormats, targetSdk and workspace are constant values; only the model
        // state, its name and the installed version code are read live.
        if (target.equals("/api/health")) {
            sendJson(out, "{\"model\":\"" + (brain.isLoaded() ? "up" : "down") + "\"," +
                "\"modelName\":" + Json.quote(modelName) + "," +
                "\"version\":" + Json.quote(VERSION) + "," +
                "\"versionCode\":" + installedVersionCode() + "," +
                "\"pairRequired\":true," +
                "\"backupFormats\":[1,2],\"targetSdk\":36,\"workspace\":\"on-device\"}");
            return;
        }
        if (target.equals("/api/update/check")) {
            // No self-update on the phone.
            sendJson(out, "{\"ok\":false,\"current\":" + Json.quote(VERSION) +
                ",\"note\":\"On the phone, updates arrive as new APK builds.\"}");
            return;
        }
        if (target.equals("/api/model/download")) {
            // POST is refused with 400; any other method gets a status object saying nothing was
            // downloaded.
            if (method.equals("POST")) sendJson(out, 400, "{\"error\":\"On the phone, models live in the native Models store.\"}");
            else sendJson(out, "{\"state\":\"phone\",\"downloaded\":false,\"note\":\"On the phone, models live in the native Models store.\"}");
            return;
        }
        if (target.equals("/api/model/start")) {
            // Reports the model state without starting anything; started is always false here.
            sendJson(out, "{\"model\":\"" + (brain.isLoaded() ? "up" : "down") + "\",\"started\":false}");
            return;
        }
        if (target.equals("/api/symbols")) {
            // Each symbol route calls ensureSymbolIndex first, which rebuilds only when the
            // workspace fingerprint changed.
            ensureSymbolIndex();
            sendJson(out, "{\"symbols\":" + symbolsJson(symCacheDefs) + ",\"files\":" + symCacheFiles + "}");
            return;
        }
        if (target.equals("/api/symbols/search")) {
            ensureSymbolIndex();
            String name = queryParam(query, "name");
            List<String[]> hits = new ArrayList<String[]>();
            // Exact, case-sensitive name match; a missing name parameter becomes "" and finds
            // nothing.
            for (String[] s : symCacheDefs) if (s[0].equals(name)) hits.add(s);
            sendJson(out, "{\"symbols\":" + symbolsJson(hits) + "}");
            return;
        }
        if (target.equals("/api/references")) {
            ensureSymbolIndex();
            String name = queryParam(query, "name");
            List<String[]> refs = symCacheRefs.get(name);
            if (refs == null) refs = new ArrayList<String[]>();
            StringBuilder sb = new StringBuilder("{\"references\":[");
            // At most 300 references, in index order; total and truncated report the full count.
            int cap = Math.min(300, refs.size());
            for (int i = 0; i < cap; i++) {
                String[] r = refs.get(i);
                if (i > 0) sb.append(',');
                sb.append("{\"path\":").append(Json.quote(r[0])).append(",\"line\":").append(r[1])
                    .append(",\"text\":").append(Json.quote(r[2])).append('}');
            }
            sb.append("],\"total\":").append(refs.size()).append(",\"truncated\":").append(refs.size() > 300).append('}');
            sendJson(out, sb.toString());
            return;
        }
        if (target.equals("/api/refdocs/search")) {
            String q = queryParam(query, "q");
            // A missing q is treated as the empty query.
            sendJson(out, "{\"results\":" + rdSearchJson(q == null ? "" : q) + "}");
            return;
        }
        if (target.equals("/api/refdocs/get")) {
            String id = queryParam(query, "id");
            rdLoad();
            // Linear scan of the loaded docs by id; a missing or unknown id gets an error object
            // with status 200.
            if (id != null) for (int i = 0; i < rdMeta.size(); i++) {
                if (rdMeta.get(i)[0].equals(id)) {
                    String[] m = rdMeta.get(i);
                    sendJson(out, "{\"entry\":{\"id\":" + Json.quote(m[0]) + ",\"lang\":" + Json.quote(m[1]) +
                        ",\"title\":" + Json.quote(m[2]) + ",\"summary\":" + Json.quote(m[3]) +
                        ",\"body\":" + Json.quote(rdBodies.get(i)) + "}}");
                    return;
                }
            }
            sendJson(out, "{\"error\":\"No such reference entry.\"}");
            return;
        }
        if (target.equals("/api/context/stats")) {
            sendJson(out, buildContextStats());
            return;
        }
        if (target.equals("/api/repomap")) {
            ensureSymbolIndex();
            String b = queryParam(query, "budget");
            int budget = 6000;
            try { if (b != null) budget = Integer.parseInt(b); } catch (Exception ignore) {}
            // An unparsable budget keeps 6000; any value is then clamped to 1000..20000
            // characters.
            budget = Math.max(1000, Math.min(20000, budget));
            sendJson(out, "{\"map\":" + Json.quote(buildRepoMap(budget)) + "}");
            return;
        }
        if (target.equals("/api/files")) {
            List<String> files = new ArrayList<String>();
            // walk lists non-hidden entries only; folders come back with a trailing '/', which
            // marks them as dirs here and is stripped from the reported path.
            walk(workspace, workspace, files);
            Collections.sort(files);
            StringBuilder sb = new StringBuilder("{\"files\":[");
            for (int i = 0; i < files.size(); i++) {
                String rel = files.get(i);
                boolean isDir = rel.endsWith("/");
                if (isDir) rel = rel.substring(0, rel.length() - 1);
                File f = new File(workspace, rel);
                if (i > 0) sb.append(',');
                sb.append("{\"path\":").append(Json.quote(rel)).append(",\"type\":\"").append(isDir ? "dir" : "file").append("\"");
                // Size and mtime are sent for files only.
                if (!isDir) sb.append(",\"size\":").append(f.length()).append(",\"mtime\":").append(f.lastModified());
                sb.append("}");
            }
            sendJson(out, sb.append("]}").toString());
            return;
        }
        if (target.equals("/api/history")) {
            try {
                String rel = queryParam(query, "path");
                // safe() is called only to validate the path; the history folder is built from the
                // raw relative path.
                safe(rel);
                File parent = new File(rel).getParentFile();
                // Snapshots live under .beltatix-history in the same relative folder as the file;
                // a file at the root uses the history folder itself.
                File dir = new File(new File(workspace, ".beltatix-history"), parent == null ? "." : parent.getPath());
                String prefix = new File(rel).getName() + ".";
                List<String> stamps = new ArrayList<String>();
                File[] arr = dir.listFiles();
                if (arr != null) for (File f : arr) {
                    String n = f.getName();
                    // Only names matching SNAP_STAMP after "<name>." count, so a.py's list does
                    // not pick up snapshots of a.py.bak.
                    if (n.startsWith(prefix) && SNAP_STAMP.matcher(n.substring(prefix.length())).matches()) stamps.add(n);
                }
                // Newest first, with a same-second save's numeric suffix ordered as a number.
                Collections.sort(stamps, NEWEST_FIRST);
                StringBuilder sb = new StringBuilder("{\"entries\":[");
                for (int i = 0; i < stamps.size(); i++) {
                    String n = stamps.get(i);
                    // ts is the name minus "<name>." and the five-character ".snap" suffix: the
                    // stamp with its optional -n suffix, which /api/history/file takes back as ts.
                    String ts = n.substring(prefix.length(), n.length() - 5);
                    if (i > 0) sb.append(',');
                    sb.append("{\"ts\":").append(Json.quote(ts)).append(",\"size\":").append(new File(dir, n).length()).append('}');
                }
                sendJson(out, sb.append("]}").toString());
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/history/file")) {
            try {
                String rel = queryParam(query, "path");
                String ts = queryParam(query, "ts");
                safe(rel);
                // ts may hold digits and dashes only, so it cannot carry a path separator or '..'
                // into the snapshot file name.
                if (ts == null || !ts.matches("[0-9-]+")) throw new IOException("bad snapshot id");
                File parent = new File(rel).getParentFile();
                File dir = new File(new File(workspace, ".beltatix-history"), parent == null ? "." : parent.getPath());
                // Same folder rule as the listing: <name>.<ts>.snap in the mirrored relative
                // folder.
                File snap = new File(dir, new File(rel).getName() + "." + ts + ".snap");
                if (!snap.isFile()) throw new IOException("snapshot not found");
                sendJson(out, "{\"content\":" + Json.quote(readFile(snap)) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/check-all")) {
            sendJson(out, 400, "{\"error\":\"Project-wide checking runs on the desktop build.\"}");
            return;
        }
        if (target.equals("/api/file") && method.equals("GET")) {
            String rel = queryParam(query, "path");
            try {
                // Reads the whole file as UTF-8; a missing file or a path outside the workspace is
                // reported as 400 with the message.
                File f = safe(rel);
                sendJson(out, "{\"path\":" + Json.quote(rel) + ",\"content\":" + Json.quote(readFile(f)) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/file") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File f = safe(rel);
                // Parent folders are created first so a new file can be saved into a new folder.
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                String content = Json.str(req, "content", "");
                // The previous content is kept as a history snapshot when it differs from the new
                // text, before writeFile replaces the file.
                snapshotHistory(f, content);
                writeFile(f, content);
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/tasks")) {
            // Task records. POST creates a new record (409 if the id exists -
            // overwriting goes through /api/tasks/update); GET with ?id=<id>
            // returns one record, bare GET lists the records. Bodies are capped
            // at 256 KiB.
            try {
                if (method.equals("POST")) {
                    // Size is checked on the raw bytes before parsing, so an oversized record is
                    // refused without being parsed.
                    if (body.length > 256 * 1024) {
                        sendJson(out, 413, "{\"error\":" + Json.quote("task record too large (limit 262144 bytes)") + "}");
                        return;
                    }
                    Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
                    // TaskStore.validate gets the body length as well as the parsed value; its
                    // error text goes back as a 400.
                    String err = TaskStore.validate(parsed, body.length);
                    if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                    Map<String, Object> rec = Json.obj(parsed);
                    String id = Json.str(rec, "id", "");
                    // The record file is .beltatix/tasks/<id>.json; create refuses an existing one
                    // with 409, so records are only replaced through /api/tasks/update.
                    File f = taskFile(id);
                    if (f.isFile()) {
                        sendJson(out, 409, "{\"error\":" + Json.quote("a task record with this id already exists; update it instead") + "}");
                        return;
                    }
                    if (f.getParentFile() != null) f.getParentFile().mkdirs();
                    writeFile(f, TaskStore.toJson(rec));
                    // After the record is written, agent-run records drive the foreground service
                    // through supervise.
                    supervise(rec);
                    sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(".beltatix/tasks/" + id + ".json") + ",\"record\":" + TaskStore.toJson(rec) + "}");
                    return;
                }
                //   GET /api/tasks?id=<id> -> {"record": <envelope>}
                //   GET /api/tasks         -> {"tasks": [ ... ]}
                String id = queryParam(query, "id");
                if (id != null && !id.isEmpty()) {
                    // The id goes through TaskStore.isTaskId before it becomes part of a file
                    // name.
                    if (!TaskStore.isTaskId(id)) { sendJson(out, 400, "{\"error\":\"bad task id\"}"); return; }
                    File f = taskFile(id);
                    if (!f.isFile()) { sendJson(out, 404, "{\"error\":\"no such task record\"}"); return; }
                    Object parsed = Json.parse(readFile(f));
                    // A stored record is validated again on read, with length 0; a record that no
                    // longer validates is answered 400.
                    String err = TaskStore.validate(parsed, 0);
                    if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                    sendJson(out, "{\"record\":" + TaskStore.toJson(Json.obj(parsed)) + "}");
                    return;
                }
                // Without an id, the summaries of up to 100 valid records, ordered by updatedAt.
                sendJson(out, "{\"tasks\":" + taskListJson() + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/tasks/update") && method.equals("POST")) {
            // Overwrite an existing record; the id must already exist.
            try {
                if (body.length > 256 * 1024) {
                    sendJson(out, 413, "{\"error\":" + Json.quote("task record too large (limit 262144 bytes)") + "}");
                    return;
                }
                Object parsed = Json.parse(new String(body, StandardCharsets.UTF_8));
                String err = TaskStore.validate(parsed, body.length);
                if (err != null) { sendJson(out, 400, "{\"error\":" + Json.quote(err) + "}"); return; }
                Map<String, Object> rec = Json.obj(parsed);
                String id = Json.str(rec, "id", "");
                File f = taskFile(id);
                // Update requires an existing record and answers 404 otherwise, the mirror of
                // create's 409.
                if (!f.isFile()) { sendJson(out, 404, "{\"error\":\"no such task record\"}"); return; }
                writeFile(f, TaskStore.toJson(rec));
                supervise(rec);
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(".beltatix/tasks/" + id + ".json") + ",\"record\":" + TaskStore.toJson(rec) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/dir") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File d = safe(rel);
                // safe() returns a canonical file, so comparing with the workspace's canonical
                // path refuses "." or "a/.." that resolve to the root itself.
                if (d.getPath().equals(workspace.getCanonicalPath())) throw new IOException("workspace root already exists");
                d.mkdirs();
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/file/rename") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String from = Json.str(req, "from", ""), to = Json.str(req, "to", "");
                // Both ends go through safe(). An existing target is refused rather than
                // overwritten, and a false from renameTo becomes an error.
                File src = safe(from), dst = safe(to);
                if (!src.exists()) throw new IOException("no such file: " + from);
                if (dst.exists()) throw new IOException("already exists: " + to);
                if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                if (!src.renameTo(dst)) throw new IOException("rename failed");
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(to) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/http") && method.equals("POST")) {
            HttpURLConnection hc = null;
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String m = Json.str(req, "method", "GET").toUpperCase(Locale.US);
                String u = Json.str(req, "url", "");
                if (!u.startsWith("http://") && !u.startsWith("https://")) throw new Exception("URL must start with http:// or https://");
                String sendBody = Json.str(req, "body", "");
                hc = (HttpURLConnection) new URL(u).openConnection();
                hc.setRequestMethod(m);
                // 15-second connect and read timeouts bound how long this handler thread waits on
                // the remote side.
                hc.setConnectTimeout(15000); hc.setReadTimeout(15000);
                Object hdrs = req.get("headers");
                if (hdrs instanceof Map) for (Map.Entry<String, Object> e2 : Json.obj(hdrs).entrySet())
                    hc.setRequestProperty(e2.getKey(), String.valueOf(e2.getValue()));
                long t0 = System.currentTimeMillis();
                // A body is sent only when non-empty and the method is neither GET nor HEAD.
                if (!sendBody.isEmpty() && !m.equals("GET") && !m.equals("HEAD")) {
                    hc.setDoOutput(true);
                    OutputStream os = hc.getOutputStream();
                    os.write(sendBody.getBytes(StandardCharsets.UTF_8)); os.close();
                }
                int code = hc.getResponseCode();
                // Status 400 and up reads the error stream, which can be null; the returned body
                // is then empty.
                java.io.InputStream is = code >= 400 ? hc.getErrorStream() : hc.getInputStream();
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    // Read one byte past the 512 KiB cap so truncation can be detected.
                    while ((n = is.read(buf)) != -1 && bo.size() < 524289) bo.write(buf, 0, Math.min(n, 524289 - bo.size()));
                    is.close();
                }
                byte[] data = bo.toByteArray();
                boolean truncated = data.length > 524288;
                int cut = Math.min(data.length, 524288);
                StringBuilder sb = new StringBuilder("{\"ok\":true,\"status\":").append(code).append(",\"headers\":[");
                boolean hf = true;
                for (Map.Entry<String, java.util.List<String>> he : hc.getHeaderFields().entrySet()) {
                    if (he.getKey() == null) continue;
                    for (String v : he.getValue()) { if (!hf) sb.append(","); hf = false;
                        sb.append("[").append(Json.quote(he.getKey())).append(",").append(Json.quote(v)).append("]"); }
                }
                sb.append("],\"body\":").append(Json.quote(new String(data, 0, cut, StandardCharsets.UTF_8)))
                    .append(",\"size\":").append(data.length).append(",\"truncated\":").append(truncated)
                    .append(",\"ms\":").append(System.currentTimeMillis() - t0).append("}");
                sendJson(out, sb.toString());
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote("request failed: " + msg(e)) + "}"); }
            // Disconnecting closes the connection's streams too, also when a write or read failed.
            finally { if (hc != null) hc.disconnect(); }
            return;
        }
        if (target.equals("/api/file64") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                byte[] bytes = android.util.Base64.decode(Json.str(req, "base64", ""), android.util.Base64.DEFAULT);
                if (bytes.length > 8 * 1024 * 1024) throw new Exception("file too large (8 MB cap)");
                if (f.getParentFile() != null) f.getParentFile().mkdirs();
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) { fos.write(bytes); }
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(Json.str(req, "path", "")) + ",\"size\":" + bytes.length + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/db/info") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                if (!f.isFile()) throw new Exception("file not found");
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                try {
                    StringBuilder sb = new StringBuilder("{\"ok\":true,\"tables\":[");
                    List<String> tables = new ArrayList<String>();
                    android.database.Cursor tc = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name", null);
                    while (tc.moveToNext()) tables.add(tc.getString(0)); tc.close();
                    boolean firstT = true;
                    for (String t : tables) {
                        if (!firstT) sb.append(","); firstT = false;
                        String qt = t.replace("\"", "\"\"");
                        sb.append("{\"name\":").append(Json.quote(t)).append(",\"columns\":[");
                        android.database.Cursor ci = db.rawQuery("PRAGMA table_info(\"" + qt + "\")", null);
                        boolean firstC = true;
                        while (ci.moveToNext()) { if (!firstC) sb.append(","); firstC = false;
                            String type = ci.getString(2);
                            sb.append("{\"name\":").append(Json.quote(ci.getString(1))).append(",\"type\":").append(Json.quote(type == null ? "" : type)).append(",\"pk\":").append(ci.getInt(5) != 0).append("}"); }
                        ci.close();
                        android.database.Cursor cc = db.rawQuery("SELECT COUNT(*) FROM \"" + qt + "\"", null);
                        long count = 0; if (cc.moveToFirst()) count = cc.getLong(0); cc.close();
                        sb.append("],\"count\":").append(count).append("}");
                    }
                    sendJson(out, sb.append("]}").toString());
                } finally { db.close(); }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/db/query") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                File f = safe(Json.str(req, "path", ""));
                if (!f.isFile()) throw new Exception("file not found");
                String sql = Json.str(req, "sql", "").trim();
                if (sql.isEmpty()) throw new Exception("empty query");
                boolean write = Boolean.TRUE.equals(req.get("write"));
                android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, write ? android.database.sqlite.SQLiteDatabase.OPEN_READWRITE : android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
                long t0 = System.currentTimeMillis();
                android.database.Cursor cur = null;
                try {
                    String head = sql.toLowerCase(Locale.US);
                    boolean returnsRows = head.startsWith("select") || head.startsWith("with") || head.startsWith("pragma") || head.startsWith("explain");
                    if (returnsRows) {
                        cur = db.rawQuery(sql, null);
                        StringBuilder sb = new StringBuilder("{\"ok\":true,\"columns\":[");
                        String[] cols = cur.getColumnNames();
                        for (int i = 0; i < cols.length; i++) { if (i > 0) sb.append(","); sb.append(Json.quote(cols[i])); }
                        sb.append("],\"rows\":[");
                        int rows = 0;
                        while (cur.moveToNext() && rows < 501) {
                            // A row past the 500 cap only marks the result truncated.
                            if (rows == 500) { rows++; break; }
                            if (rows > 0) sb.append(","); rows++;
                            sb.append("[");
                            for (int i = 0; i < cols.length; i++) {
                                if (i > 0) sb.append(",");
                                int type = cur.getType(i);
                                if (type == android.database.Cursor.FIELD_TYPE_NULL) sb.append("null");
                                else if (type == android.database.Cursor.FIELD_TYPE_INTEGER) sb.append(cur.getLong(i));
                                else if (type == android.database.Cursor.FIELD_TYPE_FLOAT) sb.append(cur.getDouble(i));
                                else if (type == android.database.Cursor.FIELD_TYPE_BLOB) sb.append(Json.quote("<blob " + cur.getBlob(i).length + " bytes>"));
                                else { String s = cur.getString(i); if (s != null && s.length() > 500) s = s.substring(0, 500); sb.append(Json.quote(s == null ? "" : s)); }
                            }
                            sb.append("]");
                        }
                        boolean trunc = rows > 500;
                        cur.close();
                        sb.append("],\"truncated\":").append(trunc).append(",\"ms\":").append(System.currentTimeMillis() - t0).append("}");
                        sendJson(out, sb.toString());
                    } else {
                        db.execSQL(sql);
                        android.database.Cursor cc = db.rawQuery("SELECT changes()", null);
                        long changed = -1; if (cc.moveToFirst()) changed = cc.getLong(0); cc.close();
                        sendJson(out, "{\"ok\":true,\"columns\":[],\"rows\":[],\"rowcount\":" + changed + ",\"ms\":" + (System.currentTimeMillis() - t0) + "}");
                    }
                    // A row that fails to read skips the close above; closing twice does nothing.
                } finally { if (cur != null) cur.close(); db.close(); }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/backup/create") && method.equals("POST")) {
            backupService.create(out, body);
            return;
        }
        if (target.equals("/api/backup/restore") && method.equals("POST")) {
            backupService.restore(out, body);
            return;
        }
        if (target.equals("/api/backup/inspect") && method.equals("POST")) {
            backupService.inspect(out, body);
            return;
        }
        if (target.equals("/api/pair/join") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String ip = sock.getInetAddress() != null ? sock.getInetAddress().getHostAddress() : "?";
                long now = System.currentTimeMillis();
                if (PairHub.joinLocked(ip, now)) {
                    sendJson(out, 429, "{\"error\":\"too many attempts, try again later\"}");
                    return;
                }
                String code = Json.str(req, "code", "").trim();
                if (!PairHub.CODE.equals(code)) {
                    PairHub.joinRecord(ip, false, now);
                    sendJson(out, 401, "{\"error\":\"wrong pairing code\"}");
                    return;
                }
                PairHub.joinRecord(ip, true, now);
                String token = PairHub.issueToken();
                sendJson(out, "{\"ok\":true,\"token\":" + Json.quote(token) + ",\"role\":" + Json.quote(PairHub.roleOf(token)) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/pair/heartbeat") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String id = Json.str(req, "id", "");
                if (!id.isEmpty()) PairHub.beat(id, Json.str(req, "name", "device"), Json.str(req, "file", ""),
                    req.get("dirty") != null && "true".equals(String.valueOf(req.get("dirty"))));
                // Reply with the fresh peer list: every heartbeat IS the poll.
                sendJson(out, PairHub.peersJson());
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/file/delete") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File f = safe(rel);
                if (f.getPath().equals(workspace.getCanonicalPath())) throw new IOException("cannot delete the workspace root");
                if (!f.exists()) throw new IOException("no such file: " + rel);
                deleteRecursive(f);
                sendJson(out, "{\"ok\":true,\"path\":" + Json.quote(rel) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/workspace")) {
            if (method.equals("GET")) sendJson(out, "{\"workspace\":\"on-device\"}");
            else sendJson(out, 400, "{\"error\":\"The workspace is fixed in the phone build - use Import/Export.\"}");
            return;
        }
        if (target.equals("/api/semsearch") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                sendJson(out, "{\"results\":" + semSearchJson(Json.str(req, "query", "")) + "}");
            } catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.equals("/api/search") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String q = Json.str(req, "query", "");
                if (q.isEmpty()) throw new IOException("empty search");
                if (q.length() > 200) throw new IOException("search pattern too long (200 max)");
                boolean ci = Boolean.TRUE.equals(req.get("ignoreCase"));
                java.util.regex.Pattern rx = null;
                if (Boolean.TRUE.equals(req.get("regex"))) {
                    try { rx = java.util.regex.Pattern.compile(q, ci ? java.util.regex.Pattern.CASE_INSENSITIVE : 0); }
                    catch (Exception e) { throw new IOException("bad regex: " + trimTo(String.valueOf(e.getMessage()), 120)); }
                }
                String lq = q.toLowerCase();
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                StringBuilder sb = new StringBuilder("{\"matches\":[");
                int count = 0, cap = 200;
                outer:
                for (File f : files) {
                    if (count >= cap) break;
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    String rel = workspace.toURI().relativize(f.toURI()).getPath();
                    String[] lines = content.split("\n", -1);
                    for (int i = 0; i < lines.length; i++) {
                        boolean hit = rx != null ? rx.matcher(lines[i]).find()
                            : (ci ? lines[i].toLowerCase().contains(lq) : lines[i].contains(q));
                        if (hit) {
                            if (count > 0) sb.append(',');
                            String text = lines[i].trim();
                            if (text.length() > 200) text = text.substring(0, 200);
                            sb.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":").append(i + 1)
                                .append(",\"text\":").append(Json.quote(text)).append("}");
                            count++;
                            if (count >= cap) break outer;
                        }
                    }
                }
                sb.append("],\"truncated\":").append(count >= cap).append("}");
                sendJson(out, sb.toString());
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/replace") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String q = Json.str(req, "query", "");
                String rep = Json.str(req, "replacement", "");
                if (q.isEmpty()) throw new IOException("empty search");
                boolean dry = Boolean.TRUE.equals(req.get("dryRun"));
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                int changedFiles = 0, replaced = 0;
                for (File f : files) {
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    int n = 0, from = 0, idx;
                    while ((idx = content.indexOf(q, from)) >= 0) { n++; from = idx + q.length(); }
                    if (n <= 0) continue;
                    if (!dry) writeFile(f, content.replace(q, rep));
                    changedFiles++; replaced += n;
                }
                sendJson(out, "{\"filesChanged\":" + changedFiles + ",\"replacements\":" + replaced + ",\"dryRun\":" + dry + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/diff-text") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String rel = Json.str(req, "path", "");
                File f = safe(rel);
                String disk = f.isFile() ? readFile(f) : "";
                sendJson(out, "{\"diff\":" + Json.quote(simpleDiff(rel, disk, Json.str(req, "content", ""))) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.startsWith("/api/debug/")) {
            sendJson(out, 400, "{\"error\":\"The debugger runs on the desktop build (it needs a Python runtime with pdb).\"}");
            return;
        }
        if (target.startsWith("/api/classroom/")) {
            try { handleClassroom(target, method, query, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/rea/") || target.equals("/api/ghostre/run")) {
            try { handleRea(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/mcp/") || target.startsWith("/api/approve/")
                || target.equals("/api/git/review") || target.equals("/api/git/scope")
                || target.startsWith("/api/git/worktree")) {
            try { handleMcpGit(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/eco/")) {
            try { handleEco(target, method, body, out); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.equals("/api/verify/run") && method.equals("POST")) {
            try { sendJson(out, buildVerify()); }
            catch (Exception e) { sendJson(out, "{\"error\":" + Json.quote(String.valueOf(e.getMessage())) + "}"); }
            return;
        }
        if (target.startsWith("/api/tests/")) {
            // The test-runner panel is desktop-only.
            sendJson(out, 400, "{\"error\":\"The test runner panel is desktop-only for now. Python files themselves run on this phone - use Run.\"}");
            return;
        }
        if (target.equals("/api/check-content") && method.equals("POST")) {
            // Same syntax check, but on the in-memory content (live squiggles).
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String p = Json.str(req, "path", "");
                String content = Json.str(req, "content", null);
                if (p.endsWith(".py") && content != null) {
                    File tmp = new File(ctx.getCacheDir(), "ghost-check-content.py");
                    writeFile(tmp, content);
                    Object[] res = pySyntaxCheck(tmp);
                    if (res != null) {
                        sendJson(out, "{\"ok\":" + res[0] + ",\"line\":" + res[1] + ",\"message\":" + Json.quote((String) res[2]) + "}");
                        return;
                    }
                }
            } catch (Exception ignore) {}
            sendJson(out, "{\"ok\":null,\"note\":\"no checker for this file type on the phone; skipped\"}");
            return;
        }
        if (target.equals("/api/refactor") && method.equals("POST")) {
            // Preview (default) or apply. Applied edits are snapshotted to history first.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String op = Json.str(req, "op", "");
                Map<String, Object> r;
                if (op.equals("extract-function")) throw new IOException("Extract function runs on the desktop build (it needs a real Python AST). Inline, extract variable, and move work here.");
                else if (op.equals("inline")) r = refactorInline(Json.str(req, "name", ""));
                else if (op.equals("extract-variable")) r = refactorExtractVar(req);
                else if (op.equals("move")) r = refactorMove(Json.str(req, "from", ""), Json.str(req, "to", ""));
                else throw new IOException("unknown refactor: " + op);
                @SuppressWarnings("unchecked")
                List<String[]> changes = (List<String[]>) r.get("changes");
                StringBuilder diffBuf = new StringBuilder();
                StringBuilder filesArr = new StringBuilder("[");
                for (int i = 0; i < changes.size(); i++) {
                    String[] ch = changes.get(i);
                    if (i > 0) { diffBuf.append('\n'); filesArr.append(','); }
                    diffBuf.append(simpleDiff(ch[0], ch[1], ch[2]));
                    filesArr.append(Json.quote(ch[0]));
                }
                filesArr.append(']');
                boolean apply = Boolean.TRUE.equals(req.get("apply"));
                String moveJson = "null";
                if (op.equals("move")) moveJson = "{\"from\":" + Json.quote(Json.str(req, "from", "")) + ",\"to\":" + Json.quote(Json.str(req, "to", "")) + "}";
                if (apply) {
                    for (String[] ch : changes) {
                        File f = safe(ch[0]);
                        if (f.getParentFile() != null) f.getParentFile().mkdirs();
                        snapshotHistory(f, ch[2]);
                        writeFile(f, ch[2]);
                    }
                    if (op.equals("move")) {
                        File src = safe(Json.str(req, "from", ""));
                        File dst = safe(Json.str(req, "to", ""));
                        if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                        if (!src.renameTo(dst)) throw new IOException("could not move the file");
                    }
                }
                StringBuilder info = new StringBuilder("{");
                boolean first = true;
                for (String k : new String[]{"expr", "replaced", "filesFixed", "replacements"}) {
                    if (r.containsKey(k)) {
                        if (!first) info.append(',');
                        first = false;
                        info.append(Json.quote(k)).append(':');
                        Object v = r.get(k);
                        if (v instanceof String) info.append(Json.quote((String) v));
                        else info.append(v);
                    }
                }
                info.append('}');
                sendJson(out, "{\"diff\":" + Json.quote(diffBuf.toString()) + ",\"applied\":" + apply +
                    ",\"info\":" + info + ",\"files\":" + filesArr + ",\"move\":" + moveJson + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/rename-symbol") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String word = Json.str(req, "word", "");
                String repl = Json.str(req, "replacement", "");
                if (!word.matches("[A-Za-z_$][A-Za-z0-9_$]*") || !repl.matches("[A-Za-z_$][A-Za-z0-9_$]*"))
                    throw new IOException("not an identifier");
                java.util.regex.Pattern rx = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(word) + "\\b");
                List<File> files = new ArrayList<File>();
                collectTextFiles(workspace, files);
                int changedFiles = 0, replaced = 0;
                for (File f : files) {
                    String content; try { content = readFile(f); } catch (Exception e) { continue; }
                    java.util.regex.Matcher m = rx.matcher(content);
                    int n = 0; while (m.find()) n++;
                    if (n <= 0) continue;
                    m.reset();
                    writeFile(f, m.replaceAll(java.util.regex.Matcher.quoteReplacement(repl)));
                    changedFiles++; replaced += n;
                }
                sendJson(out, "{\"filesChanged\":" + changedFiles + ",\"replacements\":" + replaced + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/context") && method.equals("POST")) {
            // Smart mode is assembled here; any other mode falls through to the
            // not-available reply below.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if ("smart".equals(Json.str(req, "mode", ""))) {
                    sendJson(out, smartContextJson(Json.str(req, "seed", ""), Json.num(req, "budget", 6000)));
                    return;
                }
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); return; }
        }
        if (target.equals("/api/run") && method.equals("POST")) {
            // Python files run here with the bundled interpreter, in the
            // workspace, with tail-clipped output.
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String p = Json.str(req, "path", "");
                if (p.endsWith(".py")) {
                    File script = safe(p);
                    if (!script.isFile()) throw new IOException("no such file: " + p);
                    if (!ensurePythonHome()) throw new IOException("the bundled Python runtime could not be unpacked");
                    List<String> cmd = new ArrayList<String>();
                    cmd.add(pythonBin());
                    cmd.add(script.getAbsolutePath());
                    ProcResult r;
                    try { r = runProcess(cmd, workspace, 20, pythonEnv()); }
                    catch (IOException e) { throw new IOException("bundled Python failed to start on this device: " + msg(e)); }
                    String so = r.stdout, se = r.stderr;
                    if (so.length() > 32768) so = so.substring(so.length() - 32768);
                    if (se.length() > 8192) se = se.substring(se.length() - 8192);
                    sendJson(out, "{\"ok\":true,\"code\":" + r.code + ",\"stdout\":" + Json.quote(so) +
                        ",\"stderr\":" + Json.quote(se) + ",\"ms\":" + r.ms + ",\"cmd\":" + Json.quote("python3 " + p) + "}");
                    return;
                }
                // Not a .py file: falls through to the not-available reply below.
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); return; }
        }
        if (target.startsWith("/api/git/")) {
            // Git endpoints for the source-control panel. For status, a failure
            // to run git (not a repo, no binary) is a normal, quiet state.
            try {
                if (!target.equals("/api/git/status")) {
                    if (target.equals("/api/git/remote")) {
                        ProcResult r = gitRun(gitArgs("remote"));
                        if (r.code != 0) { sendJson(out, "{\"repo\":false,\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}"); return; }
                        StringBuilder rem = new StringBuilder();
                        for (String ln : r.stdout.split("\n")) {
                            ln = ln.trim();
                            if (ln.isEmpty()) continue;
                            if (rem.length() > 0) rem.append(",");
                            ProcResult g = gitRun(gitArgs("remote", "get-url", ln));
                            rem.append("{\"name\":").append(Json.quote(ln)).append(",\"url\":")
                                .append(Json.quote(g.code == 0 ? g.stdout.trim() : "")).append("}");
                        }
                        sendJson(out, "{\"repo\":true,\"remotes\":[" + rem + "]}");
                        return;
                    }
                    if (target.equals("/api/git/diff")) {
                        String rel = queryParam(query, "path");
                        safe(rel);
                        ProcResult r = gitRun(gitArgs("diff", "HEAD", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"path\":" + Json.quote(rel) + ",\"diff\":" + Json.quote(r.stdout) + "}");
                        return;
                    }
                    if (target.equals("/api/git/log")) {
                        ProcResult r = gitRun(gitArgs("log", "--oneline", "-20"));
                        StringBuilder lg = new StringBuilder();
                        if (r.code == 0) {
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int sp = ln.indexOf(' ');
                                if (lg.length() > 0) lg.append(",");
                                lg.append("{\"hash\":").append(Json.quote(sp >= 0 ? ln.substring(0, sp) : ln))
                                    .append(",\"subject\":").append(Json.quote(sp >= 0 ? ln.substring(sp + 1) : "")).append("}");
                            }
                        }
                        sendJson(out, "{\"commits\":[" + lg + "]}");
                        return;
                    }
                    if (target.equals("/api/git/conflict")) {
                        // Three-way view for the merge editor: the versions from the
                        // merge base (stage 1), ours (stage 2) and theirs (stage 3),
                        // plus the working copy (which still has the <<<<<<< markers).
                        // A missing stage comes back null (an add/delete conflict).
                        String rel = queryParam(query, "path");
                        File wf = safe(rel);
                        ProcResult lu = gitRun(gitArgs("ls-files", "-u", "--", rel));
                        if (lu.code != 0) throw new IOException(trimTo(lu.stderr, 300));
                        java.util.Set<Integer> stages = new java.util.TreeSet<Integer>();
                        for (String ln : lu.stdout.split("\n")) {
                            String[] sf = ln.trim().split("\\s+");
                            if (sf.length >= 3) { try { stages.add(Integer.parseInt(sf[2])); } catch (Exception ig) {} }
                        }
                        if (stages.isEmpty()) throw new IOException("no conflict recorded for " + rel);
                        StringBuilder co = new StringBuilder();
                        co.append("{\"path\":").append(Json.quote(rel));
                        co.append(",\"stages\":[");
                        boolean first = true;
                        for (int s : stages) { if (!first) co.append(","); first = false; co.append(s); }
                        co.append("]");
                        String[] names = {"base", "ours", "theirs"};
                        for (int s = 1; s <= 3; s++) {
                            co.append(",\"").append(names[s - 1]).append("\":");
                            if (!stages.contains(s)) { co.append("null"); continue; }
                            ProcResult sh = gitRun(gitArgs("show", ":" + s + ":" + rel));
                            co.append(sh.code == 0 ? Json.quote(sh.stdout) : "null");
                        }
                        co.append(",\"working\":");
                        if (wf.isFile()) co.append(Json.quote(readFile(wf))); else co.append("null");
                        sendJson(out, co.append("}").toString());
                        return;
                    }
                    if (target.equals("/api/git/show")) {
                        // One commit's stat + patch.
                        String h = queryParam(query, "hash");
                        if (h == null || !h.matches("[0-9a-f]{7,40}")) {
                            sendJson(out, 400, "{\"error\":\"bad commit hash\"}");
                            return;
                        }
                        ProcResult r = gitRun(gitArgs("show", "--stat", "--patch", "--no-color", h));
                        if (r.code != 0) {
                            sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}");
                            return;
                        }
                        String txt = r.stdout;
                        if (txt.length() > 20000) txt = txt.substring(0, 20000);
                        sendJson(out, "{\"output\":" + Json.quote(txt) + "}");
                        return;
                    }
                    if (target.equals("/api/git/stash") && !method.equals("POST")) {
                        ProcResult r = gitRun(gitArgs("stash", "list", "--format=%gd%x09%s"));
                        StringBuilder st = new StringBuilder("{\"entries\":[");
                        if (r.code == 0) {
                            boolean firstE = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String ref = tab >= 0 ? ln.substring(0, tab) : ln;
                                String msg = tab >= 0 ? ln.substring(tab + 1) : "";
                                int idx = 0;
                                int lb = ref.indexOf('{'), rb = ref.indexOf('}');
                                if (lb >= 0 && rb > lb) { try { idx = Integer.parseInt(ref.substring(lb + 1, rb)); } catch (Exception ig) {} }
                                if (!firstE) st.append(",");
                                firstE = false;
                                st.append("{\"index\":").append(idx)
                                    .append(",\"ref\":").append(Json.quote(ref))
                                    .append(",\"message\":").append(Json.quote(msg)).append("}");
                            }
                        }
                        sendJson(out, st.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/tags")) {
                        ProcResult r = gitRun(gitArgs("tag", "--list", "--format=%(refname:short)%09%(objectname:short)"));
                        StringBuilder tg = new StringBuilder("{\"tags\":[");
                        if (r.code == 0) {
                            boolean firstT = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String name = tab >= 0 ? ln.substring(0, tab) : ln;
                                String objectName = tab >= 0 ? ln.substring(tab + 1) : "";
                                if (!firstT) tg.append(",");
                                firstT = false;
                                tg.append("{\"name\":").append(Json.quote(name)).append(",\"target\":").append(Json.quote(objectName)).append("}");
                            }
                        }
                        sendJson(out, tg.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/branches")) {
                        ProcResult r = gitRun(gitArgs("branch", "--format=%(refname:short)\t%(HEAD)"));
                        StringBuilder br = new StringBuilder("{\"branches\":[");
                        if (r.code == 0) {
                            boolean firstB = true;
                            for (String ln : r.stdout.split("\n")) {
                                if (ln.trim().isEmpty()) continue;
                                int tab = ln.indexOf('\t');
                                String name = tab >= 0 ? ln.substring(0, tab) : ln;
                                boolean cur = tab >= 0 && ln.substring(tab + 1).trim().equals("*");
                                if (!firstB) br.append(",");
                                firstB = false;
                                br.append("{\"name\":").append(Json.quote(name)).append(",\"current\":").append(cur).append("}");
                            }
                        }
                        sendJson(out, br.append("]}").toString());
                        return;
                    }
                    if (target.equals("/api/git/diff-all")) {
                        ProcResult r = gitRun(gitArgs("diff", "HEAD", "--no-color"));
                        if (r.code != 0) r = gitRun(gitArgs("diff", "--cached", "--no-color")); // pre-initial-commit
                        if (r.code != 0) { sendJson(out, "{\"repo\":false}"); return; }
                        String txt = r.stdout;
                        if (txt.length() > 60000) txt = txt.substring(0, 60000);
                        sendJson(out, "{\"diff\":" + Json.quote(txt) + "}");
                        return;
                    }
                    if (target.equals("/api/git/blame")) {
                        String rel = queryParam(query, "path");
                        String liStr = queryParam(query, "line");
                        int li; try { li = Integer.parseInt(liStr); } catch (Exception e) { li = 1; }
                        ProcResult r = gitRun(gitArgs("blame", "--porcelain", "-L", li + "," + li, "--", rel));
                        if (r.code != 0) { sendJson(out, "{\"ok\":false}"); return; }
                        String author = "", summary = ""; long time = 0;
                        for (String bl : r.stdout.split("\n")) {
                            if (bl.startsWith("author ")) author = bl.substring(7);
                            else if (bl.startsWith("author-time ")) { try { time = Long.parseLong(bl.substring(12).trim()); } catch (Exception ig) {} }
                            else if (bl.startsWith("summary ")) summary = bl.substring(8);
                        }
                        sendJson(out, "{\"ok\":true,\"author\":" + Json.quote(author) + ",\"time\":" + time +
                            ",\"summary\":" + Json.quote(summary) + "}");
                        return;
                    }
                    if (target.equals("/api/git/init") && method.equals("POST")) {
                        ProcResult r = gitRun(gitArgs("init"));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(r.stdout.trim()) + "}");
                        return;
                    }
                    if (target.equals("/api/git/tag") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String tact = Json.str(req, "action", "");
                        String tname = Json.str(req, "name", "").trim();
                        boolean ok = tname.matches("[A-Za-z0-9][A-Za-z0-9._/-]*") && !tname.contains("..") && !tname.endsWith("/") && !tname.endsWith(".lock");
                        if (!ok) throw new IOException("bad tag name");
                        List<String> cmd;
                        if (tact.equals("create")) {
                            cmd = gitArgs("tag", tname);
                            String h = Json.str(req, "hash", "").trim();
                            if (!h.isEmpty()) {
                                if (!h.matches("[0-9a-f]{7,40}")) throw new IOException("bad commit hash");
                                cmd.add(h);
                            }
                        } else if (tact.equals("delete")) cmd = gitArgs("tag", "-d", tname);
                        else throw new IOException("unknown tag action");
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/amend") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String msg = Json.str(req, "message", "").trim();
                        List<String> cmd = gitArgs("commit", "--amend");
                        if (!msg.isEmpty()) { cmd.add("-m"); cmd.add(msg.length() > 200 ? msg.substring(0, 200) : msg); }
                        else cmd.add("--no-edit");
                        ProcResult r = gitRun(cmd, gitIdentityEnv());
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/stash") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String sact = Json.str(req, "action", "");
                        List<String> cmd;
                        if (sact.equals("push")) {
                            String m = Json.str(req, "message", "").trim();
                            if (m.length() > 120) m = m.substring(0, 120);
                            cmd = gitArgs("stash", "push", "-m", m.isEmpty() ? "BeltaTix stash" : m);
                            if (Boolean.TRUE.equals(req.get("untracked"))) cmd.add("-u");
                        } else if (sact.equals("apply") || sact.equals("pop") || sact.equals("drop")) {
                            Object iv = req.get("index");
                            if (!(iv instanceof Number)) throw new IOException("bad stash index");
                            double dv = ((Number) iv).doubleValue();
                            if (dv != Math.floor(dv) || dv < 0 || dv > 99) throw new IOException("bad stash index");
                            cmd = gitArgs("stash", sact, "stash@{" + (int) dv + "}");
                        } else {
                            throw new IOException("unknown stash action");
                        }
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        if (sact.equals("push") && r.stdout.contains("No local changes")) {
                            throw new IOException("nothing to stash: no tracked changes (tick 'include untracked' for new files)");
                        }
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/branch") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String bact = Json.str(req, "action", "");
                        String bname = Json.str(req, "name", "").trim();
                        // Conservative ref-name check: no spaces, no leading '-', no '..'.
                        boolean ok = bname.matches("[A-Za-z0-9][A-Za-z0-9._/-]*") && !bname.contains("..") && !bname.endsWith("/") && !bname.endsWith(".lock");
                        if (!ok) throw new IOException("bad branch name");
                        List<String> cmd;
                        if (bact.equals("create")) {
                            cmd = Boolean.TRUE.equals(req.get("switch")) ? gitArgs("switch", "-c", bname) : gitArgs("branch", bname);
                        } else if (bact.equals("delete")) {
                            ProcResult cur = gitRun(gitArgs("branch", "--show-current"));
                            if (cur.stdout.trim().equals(bname)) throw new IOException("cannot delete the current branch");
                            cmd = gitArgs("branch", "-d", bname);
                        } else if (bact.equals("switch")) {
                            cmd = gitArgs("switch", bname);
                        } else {
                            throw new IOException("unknown branch action");
                        }
                        ProcResult r = gitRun(cmd);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr.isEmpty() ? r.stdout : r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/stage") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        if (!rel.equals(".")) safe(rel);
                        ProcResult r = gitRun(gitArgs("add", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/checkout") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        safe(rel);
                        ProcResult r = gitRun(gitArgs("checkout", "HEAD", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/commit") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String msg = Json.str(req, "message", "").trim();
                        if (msg.isEmpty()) throw new IOException("commit message is empty");
                        ProcResult r = gitRun(gitArgs("commit", "-m", msg), gitIdentityEnv());
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(r.stdout.trim()) + "}");
                        return;
                    }
                    if (target.equals("/api/git/remote-set") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rname = Json.str(req, "name", "origin").trim();
                        String rurl = Json.str(req, "url", "").trim();
                        if (rname.isEmpty() || rname.startsWith("-")) throw new IOException("bad remote name");
                        if (rurl.isEmpty() || rurl.startsWith("-")) throw new IOException("bad remote url");
                        ProcResult lr = gitRun(gitArgs("remote"));
                        if (lr.code != 0) throw new IOException(trimTo(lr.stderr, 300));
                        boolean exists = false;
                        for (String ln : lr.stdout.split("\n")) if (ln.trim().equals(rname)) exists = true;
                        ProcResult r = exists ? gitRun(gitArgs("remote", "set-url", rname, rurl)) : gitRun(gitArgs("remote", "add", rname, rurl));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        sendJson(out, "{\"ok\":true}");
                        return;
                    }
                    if (target.equals("/api/git/clone") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String repoUrl = Json.str(req, "url", "").trim();
                        if (repoUrl.isEmpty() || repoUrl.startsWith("-")) throw new IOException("bad clone url");
                        String cloneDir = Json.str(req, "dir", "").trim();
                        if (cloneDir.isEmpty()) cloneDir = GitSupport.repoNameFromUrl(repoUrl);
                        if (cloneDir.isEmpty()) throw new IOException("cannot name the ctarget folder");
                        safe(cloneDir); // workspace jail: no escapes, no writes outside it
                        File dest = new File(workspace, cloneDir);
                        if (dest.exists() && dest.isDirectory()) {
                            String[] kids = dest.list();
                            if (kids != null && kids.length > 0) throw new IOException("ctarget folder exists and is not empty: " + cloneDir);
                        }
                        ProcResult r = gitNetRun(GitSupport.cloneArgs(repoUrl, cloneDir,
                            truthy(req.get("full")), Json.num(req, "depth", 0)),
                            storedTokenForUrl(repoUrl), 300);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"dir\":" + Json.quote(cloneDir) +
                            ",\"output\":" + Json.quote(trimTo(r.stdout, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/fetch") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        List<String> cmd = gitArgs("fetch");
                        String rremote = Json.str(req, "remote", "").trim();
                        if (!rremote.isEmpty()) {
                            if (rremote.startsWith("-")) throw new IOException("bad remote name");
                            cmd.add(rremote);
                        }
                        ProcResult r = gitNetRun(cmd, storedTokenForRemote(rremote.isEmpty() ? "origin" : rremote), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/pull") && method.equals("POST")) {
                        Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        ProcResult r = gitNetRun(gitArgs("pull"), storedTokenForRemote("origin"), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/push") && method.equals("POST")) {
                        Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        // Set upstream on first push; plain push otherwise.
                        ProcResult u = gitRun(gitArgs("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}"));
                        List<String> cmd = u.code == 0 ? gitArgs("push") : gitArgs("push", "-u", "origin", "HEAD");
                        ProcResult r = gitNetRun(cmd, storedTokenForRemote("origin"), 180);
                        if (r.code != 0) throw new IOException(trimTo(r.stderr != null && !r.stderr.trim().isEmpty() ? r.stderr : r.stdout, 400));
                        sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(trimTo(r.stdout + "\n" + r.stderr, 300)) + "}");
                        return;
                    }
                    if (target.equals("/api/git/conflict/resolve") && method.equals("POST")) {
                        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                        String rel = Json.str(req, "path", "");
                        String content = Json.str(req, "content", "");
                        File wf = safe(rel);
                        if (wf.getParentFile() != null) wf.getParentFile().mkdirs();
                        writeFile(wf, content);
                        ProcResult r = gitRun(gitArgs("add", "--", rel));
                        if (r.code != 0) throw new IOException(trimTo(r.stderr, 300));
                        // Report how many conflicted files remain and the merge state.
                        String mergeState = gitMergeState();
                        sendJson(out, "{\"ok\":true,\"remaining\":" + gitConflictPaths().size() +
                            ",\"mergeState\":" + (mergeState == null ? "null" : Json.quote(mergeState)) + "}");
                        return;
                    }
                    sendJson(out, 400, "{\"error\":\"unknown git endpoint\"}");
                    return;
                }
                ProcResult r = gitRun(gitArgs("status", "--porcelain=v1", "--branch"));
                if (r.code != 0) {
                    // Not a git repo (or git unavailable) - quiet, non-error.
                    sendJson(out, "{\"repo\":false,\"error\":" + Json.quote(trimTo(r.stderr, 200)) + "}");
                    return;
                }
                String branch = "";
                int ahead = 0, behind = 0;
                StringBuilder ch = new StringBuilder();
                StringBuilder cf = new StringBuilder();
                for (String ln : r.stdout.split("\n")) {
                    if (ln.startsWith("## ")) {
                        String bb = ln.substring(3);
                        int dots = bb.indexOf("...");
                        if (dots >= 0) bb = bb.substring(0, dots);
                        branch = bb.trim();
                        ahead = headerCount(ln, "ahead ");
                        behind = headerCount(ln, "behind ");
                    } else if (ln.length() > 3) {
                        if (ch.length() > 0) ch.append(",");
                        ch.append("{\"index\":").append(Json.quote(ln.substring(0, 1))).append(",")
                          .append("\"worktree\":").append(Json.quote(ln.substring(1, 2))).append(",")
                          .append("\"path\":").append(Json.quote(ln.substring(3).trim())).append("}");
                        char x = ln.charAt(0), y = ln.charAt(1);
                        if (isConflictXY(x, y)) {
                            if (cf.length() > 0) cf.append(",");
                            cf.append(Json.quote(ln.substring(3).trim()));
                        }
                    }
                }
                // First non-empty line of the scope pack's review, if present.
                String scopeLine = "";
                File rv = new File(new File(new File(workspace, ".beltatix"), "scope-pack"), "REVIEW.md");
                if (rv.isFile()) {
                    try {
                        for (String rl : readFile(rv).split("\n")) {
                            String t = rl.trim().replaceFirst("^#+\\s*", "");
                            if (!t.isEmpty()) { scopeLine = t.length() > 160 ? t.substring(0, 160) : t; break; }
                        }
                    } catch (Exception ig) {}
                }
                // Count stash entries.
                int stash = 0;
                try { ProcResult s = gitRun(gitArgs("stash", "list")); if (s.code == 0) for (String sl : s.stdout.split("\n")) if (!sl.trim().isEmpty()) stash++; } catch (Exception ig) {}
                String mergeState = gitMergeState();
                sendJson(out, "{\"repo\":true,\"branch\":" + Json.quote(branch) +
                    ",\"ahead\":" + ahead + ",\"behind\":" + behind +
                    ",\"changes\":[" + ch + "],\"stash\":" + stash +
                    ",\"conflicts\":[" + cf + "],\"mergeState\":" + (mergeState == null ? "null" : Json.quote(mergeState)) +
                    ",\"scope_line\":" + Json.quote(scopeLine) + "}");
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/run") || target.equals("/api/context")) {
            // Non-Python runs and non-smart context requests aren't available on the phone.
            sendJson(out, 400, "{\"error\":" + Json.quote(target.equals("/api/run") ? "Running this file type isn't available in the phone build (Python files run on-device)." : target.equals("/api/context") ? "Project slices run on the desktop build (GhostSlice). Use current-file context on the phone." : "git isn't available in the phone build") + "}");
            return;
        }
        if (target.equals("/api/format")) {
            sendJson(out, "{\"formatted\":false,\"reason\":\"formatters aren't available in the phone build\"}");
            return;
        }
        if (target.equals("/api/pair/peers")) {
            sendJson(out, PairHub.peersJson());
            return;
        }
        // Paired devices: role, issue time and expiry of each.
        if (target.equals("/api/pair/devices")) {
            StringBuilder dv = new StringBuilder("{\"devices\":[");
            int di = 0;
            for (String[] d : PairHub.deviceMeta()) {
                if (di++ > 0) dv.append(',');
                dv.append("{\"role\":").append(Json.quote(d[0]))
                  .append(",\"issued\":").append(d[1])
                  .append(",\"expires\":").append(d[2]).append("}");
            }
            sendJson(out, dv.append("]}").toString());
            return;
        }
        if (target.equals("/api/todos")) {
            String[] markers = {"TODO", "FIXME", "XXX", "HACK"};
            List<File> files = new ArrayList<File>();
            collectTextFiles(workspace, files);
            StringBuilder sb = new StringBuilder("{\"todos\":[");
            int count = 0, cap = 300;
            outer:
            for (File f : files) {
                if (count >= cap) break;
                String content; try { content = readFile(f); } catch (Exception e) { continue; }
                String rel = workspace.toURI().relativize(f.toURI()).getPath();
                String[] lines = content.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    String hit = null;
                    for (String m : markers) if (lines[i].contains(m)) { hit = m; break; }
                    if (hit == null) continue;
                    if (count > 0) sb.append(',');
                    String text = lines[i].trim();
                    if (text.length() > 200) text = text.substring(0, 200);
                    sb.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":").append(i + 1)
                        .append(",\"kind\":\"").append(hit).append("\"")
                        .append(",\"text\":").append(Json.quote(text)).append("}");
                    count++;
                    if (count >= cap) break outer;
                }
            }
            sendJson(out, sb.append("]}").toString());
            return;
        }
        if (target.equals("/api/stats")) {
            List<File> files = new ArrayList<File>();
            collectAllFiles(workspace, files);
            java.util.TreeMap<String, long[]> byExt = new java.util.TreeMap<String, long[]>();
            long totalBytes = 0, totalLines = 0;
            for (File f : files) {
                totalBytes += f.length();
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                String ext = dot > 0 ? name.substring(dot).toLowerCase(Locale.US) : "(none)";
                long[] acc = byExt.get(ext);
                if (acc == null) { acc = new long[]{0, 0}; byExt.put(ext, acc); }
                acc[0]++;
                if (f.length() <= 2L * 1024 * 1024) {
                    try {
                        byte[] bb = readBytes(f);
                        long nl = 0;
                        for (byte b : bb) if (b == '\n') nl++;
                        acc[1] += nl;
                        totalLines += nl;
                    } catch (Exception ignore) {}
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{\"files\":").append(files.size())
              .append(",\"bytes\":").append(totalBytes)
              .append(",\"lines\":").append(totalLines)
              .append(",\"byExt\":{");
            boolean first = true;
            for (java.util.Map.Entry<String, long[]> e : byExt.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(Json.quote(e.getKey())).append(":{\"files\":").append(e.getValue()[0])
                  .append(",\"lines\":").append(e.getValue()[1]).append("}");
            }
            sendJson(out, sb.append("}}").toString());
            return;
        }
        if (target.equals("/api/raw")) {
            // Serve a workspace file's raw bytes with a type guessed from its extension.
            try {
                String rel = queryParam(query, "path");
                File f = safe(rel);
                if (!f.isFile()) throw new IOException("not found");
                byte[] bytes = readBytes(f);
                String name = f.getName().toLowerCase(Locale.US);
                String type = "application/octet-stream";
                if (name.endsWith(".png")) type = "image/png";
                else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) type = "image/jpeg";
                else if (name.endsWith(".gif")) type = "image/gif";
                else if (name.endsWith(".svg")) type = "image/svg+xml";
                else if (name.endsWith(".webp")) type = "image/webp";
                else if (name.endsWith(".bmp")) type = "image/bmp";
                writeHead(out, 200, type, bytes.length);
                synchronized (out) { out.write(bytes); out.flush(); }
            } catch (Exception e) {
                sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
            }
            return;
        }
        if (target.equals("/api/export-zip")) {
            sendJson(out, 400, "{\"error\":\"On the phone, use the app menu: Export file for one file, or Share file to send one to another app.\"}");
            return;
        }
        if (target.equals("/api/terminal")) {
            sendJson(out, 400, "{\"error\":\"The terminal runs on the desktop build - the phone has no shell for the IDE.\"}");
            return;
        }
        if (target.equals("/api/repl/reset")) {
            killRepl();
            sendJson(out, "{\"ok\":true}");
            return;
        }
        if (target.equals("/api/repl") && method.equals("POST")) {
            try {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                String output = replExchange(Json.str(req, "input", ""));
                if (output == null) sendJson(out, 400, "{\"error\":\"The Python REPL could not start on this device.\"}");
                else sendJson(out, "{\"output\":" + Json.quote(output) + "}");
            } catch (Exception e) { sendJson(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); }
            return;
        }
        if (target.equals("/api/check")) {
            String rel = queryParam(query, "path");
            // .py files get an on-device syntax check.
            if (rel != null && rel.endsWith(".py")) {
                try {
                    File f = safe(rel);
                    if (f.isFile()) {
                        Object[] res = pySyntaxCheck(f);
                        if (res != null) {
                            boolean clean = (Boolean) res[0];
                            sendJson(out, "{\"ok\":" + clean + ",\"output\":" + Json.quote(clean
                                ? "Python syntax OK (on-device)"
                                : res[2] + " (line " + res[1] + ")") + "}");
                            return;
                        }
                    }
                } catch (Exception ignore) {}
            }
            // .json files get a parse check.
            if (rel != null && rel.endsWith(".json")) {
                try {
                    File f = safe(rel);
                    if (f.isFile()) {
                        String txt = readFile(f).trim();
                        try {
                            if (txt.startsWith("[")) new org.json.JSONArray(txt);
                            else new org.json.JSONObject(txt);
                            sendJson(out, "{\"ok\":true,\"output\":" + Json.quote("JSON OK (on-device): " + rel) + "}");
                            return;
                        } catch (Exception je) {
                            sendJson(out, "{\"ok\":false,\"output\":" + Json.quote("JSON error: " + je.getMessage()) + "}");
                            return;
                        }
                    }
                } catch (Exception ignore) {}
            }
            sendJson(out, "{\"ok\":null,\"output\":\"No syntax checker for this file type on the phone.\"}");
            return;
        }
        if (target.equals("/api/model/switch")) {
            sendJson(out, 400, "{\"error\":\"On the phone, switch models from the app menu (Models) instead.\"}");
            return;
        }
        if (target.equals("/api/chat")) {
            handleChat(out, body);
            return;
        }
        if (target.equals("/api/infill")) {
            handleInfill(out, body);
            return;
        }
        if (target.startsWith("/api/")) {
            sendJson(out, 404, "{\"error\":\"no such route\"}");
            return;
        }

        // Static assets of the IDE shell.
        String assetPath;
        if (target.equals("/")) assetPath = "www/index.html";
        else if (target.startsWith("/")) assetPath = "www" + target;
        else assetPath = "www/" + target;
        if (assetPath.contains("..")) { sendText(out, 400, "bad path"); return; }
        serveAsset(out, assetPath);
    }

    /* /api/chat: streaming SSE reply, cut at the first special token. */
    private void handleChat(OutputStream out, byte[] body) throws IOException {
        Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        StringBuilder prompt = new StringBuilder();
        for (Object o : Json.arr(req.get("messages"))) {
            Map<String, Object> msg = Json.obj(o);
            String role = Json.str(msg, "role", "user");
            String content = Json.str(msg, "content", "");
            prompt.append("<|im_start|>").append(role).append('\n').append(content).append("<|im_end|>\n");
        }
        prompt.append("<|im_start|>assistant\n");
        int maxTokens = Math.min(Json.num(req, "max_tokens", 1024), 2048);
        float temperature = (float) Json.numd(req, "temperature", 0.3);
        writeHead(out, 200, "text/event-stream");
        StreamCutter cutter = new StreamCutter();
        boolean[] failed = {false};
        String err = brain.generate(prompt.toString(), maxTokens, temperature, null, new LlamaBrain.PieceSink() {
            @Override
            public void onPiece(String piece) {
                try {
                    String text = cutter.feed(piece);
                    if (text == null) { brain.requestStop(); return; }
                    if (!text.isEmpty()) writeSse(out, text);
                } catch (IOException e) {
                    failed[0] = true;
                    brain.requestStop();
                }
            }
        });
        try {
            String tail = cutter.finish();
            if (tail != null && !tail.isEmpty()) writeSse(out, tail);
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
        int maxTokens = Math.min(Json.num(req, "max_tokens", 64), 256);
        String prompt = "<|fim_prefix|>" + prefix + "<|fim_suffix|>" + suffix + "<|fim_middle|>";
        StringBuilder gen = new StringBuilder();
        String err = brain.generate(prompt, maxTokens, 0.1f, gen, null);
        String text = gen.toString();
        for (String m : CUT_MARKERS) {
            int at = text.indexOf(m);
            if (at >= 0) text = text.substring(0, at);
        }
        if (err != null && text.isEmpty()) {
            sendJson(out, "{\"content\":\"\",\"error\":" + Json.quote(err) + "}");
            return;
        }
        sendJson(out, "{\"content\":" + Json.quote(text) + "}");
    }

    /* --- task store --- */

    private File taskFile(String id) { return new File(new File(new File(workspace, ".beltatix"), "tasks"), id + ".json"); }

    /** An agent run is its task record: running keeps RunService up, waiting-approval tells the user, an end stops it. */
    private void supervise(Map<String, Object> rec) {
        if (!"agent-run".equals(Json.str(rec, "kind", ""))) return;
        String status = Json.str(rec, "status", ""), title = Json.str(rec, "title", "");
        if (status.equals("running")) RunService.start(ctx, title);
        else if (status.equals("waiting-approval")) RunService.notifyApproval(ctx, Json.str(rec, "id", ""), title);
        else if (status.equals("stopped") || status.equals("done") || status.equals("failed")) RunService.stop(ctx);
    }

    private String taskListJson() {
        java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
        java.io.File dir = new java.io.File(new java.io.File(workspace, ".beltatix"), "tasks");
        java.io.File[] fs = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (fs != null) {
            java.util.Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
            for (java.io.File f : fs) {
                try {
                    Object v = Json.parse(readFile(f));
                    if (TaskStore.validate(v, 0) == null) list.add(TaskStore.summary(Json.obj(v)));
                } catch (Exception ignored) { }
            }
        }
        java.util.Collections.sort(list, (a, b) ->
            String.valueOf(b.get("updatedAt")).compareTo(String.valueOf(a.get("updatedAt"))));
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
        if (rel == null || rel.isEmpty()) throw new IOException("no path");
        File f = new File(workspace, rel).getCanonicalFile();
        if (!PathCheck.inside(workspace.getCanonicalFile(), f))
            throw new IOException("path escapes workspace");
        return f;
    }

    // Mobile verify: on-device syntax checks. The test runner is desktop-only,
    // so tests are skipped with a note and the level caps at L1.
    private String buildVerify() throws Exception {
        java.util.List<File> files = new java.util.ArrayList<>();
        collectTextFiles(workspace, files);
        StringBuilder probMd = new StringBuilder(); StringBuilder probJson = new StringBuilder();
        int checked = 0, nProb = 0;
        for (File f : files) {
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            String n = rel.toLowerCase();
            if (n.endsWith(".py")) {
                checked++;
                Object[] c = pySyntaxCheck(f);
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
                    if (txt.startsWith("[")) new org.json.JSONArray(txt); else new org.json.JSONObject(txt);
                } catch (Exception e) {
                    nProb++;
                    probMd.append("- ").append(rel).append(": JSON error: ").append(e.getMessage()).append('\n');
                    if (probJson.length() > 0) probJson.append(',');
                    probJson.append("{\"path\":").append(Json.quote(rel)).append(",\"line\":null,\"message\":").append(Json.quote("JSON error: " + e.getMessage())).append('}');
                }
            }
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
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        StringBuilder rep = new StringBuilder();
        rep.append("# Verify report\n\n");
        rep.append("Project health pass by BeltaTix (verify pipeline, Roadmap G32), phone edition.\n");
        rep.append("When: ").append(now).append("\n\n");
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
        writeFile(new File(workspace, "VERIFY_REPORT.md"), repMd);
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

    private synchronized boolean ensureEco() {
        File dir = ecoDir(), marker = new File(dir, ".ready-e13");
        if (marker.isFile()) return true;
        java.util.zip.ZipInputStream zin = null;
        try {
            if (dir.exists()) deleteRecursive(dir);
            dir.mkdirs();
            zin = new java.util.zip.ZipInputStream(ctx.getAssets().open("eco.zip"));
            java.util.zip.ZipEntry e; byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File dst = new File(dir, e.getName());
                if (!PathCheck.inside(dir, dst)) continue;
                if (e.isDirectory()) { dst.mkdirs(); continue; }
                if (dst.getParentFile() != null) dst.getParentFile().mkdirs();
                try (FileOutputStream fo = new FileOutputStream(dst)) {
                    int n; while ((n = zin.read(buf)) > 0) fo.write(buf, 0, n);
                }
            }
            zin.close();
            FileOutputStream m = new FileOutputStream(marker); m.write(1); m.close();
            return true;
        } catch (Exception ex) {
            if (zin != null) { try { zin.close(); } catch (Exception ignored) { } }
            return false;
        }
    }

    /** The "totals" object of a JSON text, found by brace matching (strings and
     *  escapes skipped); null when absent or unterminated. */
    private static String ecoTotalsJson(String json) {
        int k = json.indexOf("\"totals\"");
        if (k < 0) return null;
        int a = json.indexOf('{', k), depth = 0, b = -1;
        boolean inStr = false, esc = false;
        for (int i = a; a >= 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (inStr) { if (esc) esc = false; else if (c == '\\') esc = true; else if (c == '"') inStr = false; continue; }
            if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}') { if (--depth == 0) { b = i; break; } }
        }
        return b > a ? json.substring(a, b + 1) : null;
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
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            ProcResult pr = runProcess(java.util.Arrays.asList(pythonBin(), "-m", "ghostre", "inspect", f.getAbsolutePath()), workspace, 120, env);
            String text = pr.stdout == null ? "" : pr.stdout.strip();
            if (pr.code == 0 && !text.isEmpty()) {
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

    private McpListResult mcpListBody(String cmd, String server, File cfg) throws Exception { return mcpListBody(cmd, server, cfg, false); }
    private McpListResult mcpListBody(String cmd, String server, File cfg, boolean bypassCache) throws Exception {
        String key = cfg.getAbsolutePath() + "|" + cmd + "|" + server;
        long now = System.currentTimeMillis(), mtime = cfg.lastModified();
        synchronized (mcpListCache) {
            Object[] hit = mcpListCache.get(key);
            if (!bypassCache && hit != null && now - (Long) hit[1] < 300_000L && ((Long) hit[2]).longValue() == mtime) {
                McpListResult m = new McpListResult(); m.body = (String) hit[0]; return m;
            }
        }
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
        if (r == null || p.code == 2) { String stderr = p.stderr == null ? "" : p.stderr.trim(); out.error = "GhostMCP could not run: " + stderr.substring(0, Math.min(300, stderr.length())); return out; }
        out.body = jsonWrite(r);
        synchronized (mcpListCache) {
            mcpListCache.put(key, new Object[]{out.body, now, mtime});
        }
        return out;
    }

    /** Relay a ghostmcp JSON result. A parsed body with an error field, or a run that
     *  produced no JSON or exited with code 2, is answered with a 400 error. */
    private void sendMcpResult(OutputStream out, ProcResult r) throws Exception {
        String body = r.stdout == null ? "" : r.stdout.trim();
        Map<String, Object> parsed = null;
        for (String ln : body.split("\n")) {
            String t = ln.trim();
            if (t.startsWith("{")) {
                try { parsed = Json.obj(Json.parse(t)); } catch (Exception ignore) { }
            }
        }
        if (parsed != null && parsed.get("error") != null) {
            sendJson(out, 400, "{\"error\":" + Json.quote(String.valueOf(parsed.get("error"))) + "}");
            return;
        }
        if (parsed != null && r.code != 2) {
            sendJson(out, body);
            return;
        }
        String stderr = r.stderr == null ? "" : r.stderr.trim();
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
            if (r.code != 0 && r.code != 1) {
                String c = combined.trim();
                sendJson(out, 400, "{\"error\":"
                        + Json.quote("GhostReview could not run: " + c.substring(0, Math.min(300, c.length()))) + "}");
                return;
            }
            String report = "";
            File md = new File(rev, "REVIEW.md");
            if (md.isFile()) report = readFile(md);
            if (report.isEmpty()) report = combined.trim();
            if (report.length() > 60000) report = report.substring(0, 60000);
            sendJson(out, "{\"ok\":true,\"output\":" + Json.quote(report) + "}");
        } else if (path.equals("/api/git/scope") && method.equals("POST")) {
            ProcResult r = gitRun(gitArgs("diff", "HEAD"));
            if (r.code != 0) {
                sendJson(out, 400, "{\"error\":\"git diff failed in this workspace\"}");
                return;
            }
            String diff = r.stdout == null ? "" : r.stdout;
            if (diff.trim().isEmpty()) {
                sendJson(out, 400, "{\"error\":\"no changes against HEAD to scope - edit something first\"}");
                return;
            }
            File ideDir = new File(workspace, ".beltatix");
            ideDir.mkdirs();
            File patch = new File(ideDir, "scope-diff.patch");
            writeFile(patch, diff);
            File pack = new File(ideDir, "scope-pack");
            ProcResult s = runEcoCli("ghostscope", Arrays.asList("pack", workspace.getAbsolutePath(),
                    "-o", pack.getAbsolutePath(), "--diff", patch.getAbsolutePath(), "--json"), 120);
            String combined = (s.stdout == null ? "" : s.stdout) + (s.stderr == null ? "" : s.stderr);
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
            synchronized (mcpListCache) {
                if (server.isEmpty()) {
                    mcpListCache.clear(); // restart-all: drop every cached list
                } else {
                    Iterator<String> it = mcpListCache.keySet().iterator();
                    while (it.hasNext()) {
                        if (it.next().endsWith("|" + server)) it.remove();
                    }
                }
            }
            sendJson(out, "{\"ok\":true}");
        } else if (path.equals("/api/mcp/servers") && method.equals("GET")) {
            File cfg = mcpConfigFile();
            if (cfg == null) {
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
            String kind = path.substring("/api/mcp/".length());
            List<String> cmd = new ArrayList<>(Arrays.asList(
                    kind.equals("resource") ? "resource" : kind,
                    "--config", cfg.getAbsolutePath(), "--server", Json.str(rreq, "server", "")));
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
                String server = m == null ? "" : Json.str(m, "server", "");
                String tool = m == null ? "" : Json.str(m, "tool", "");
                Object args = m == null ? null : m.get("arguments");
                if (server.isEmpty() || tool.isEmpty() || !(args instanceof Map)) {
                    sendJson(out, 400, "{\"error\":\"an MCP request needs a server, a tool and an arguments object\"}"); return;
                }
                action = "Call MCP " + server + "." + tool + " with " + trimTo(jsonWrite(args), 200);
                payload.put("kind", "mcp");
                payload.put("server", server); payload.put("tool", tool); payload.put("arguments", args);
            } else if (kind.equals("delete")) {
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
            ProcResult enq = runEcoCli("ghostapprove", Arrays.asList("ingest", tmp.getAbsolutePath(), "--store", approveStoreDir().getAbsolutePath(), "--json"), 60);
            tmp.delete();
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
                    for (int i = Math.max(0, ln.length - 15); i < ln.length; i++) {
                        String t = ln[i].trim();
                        if (!t.startsWith("{")) continue;
                        if (resArr.length() > 0) resArr.append(',');
                        resArr.append(t);
                    }
                } catch (Exception ignored) {}
            }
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
            Map<String, Object> full = Json.obj(Json.parse(show.stdout == null ? "" : show.stdout.trim()));
            if (!"pending".equals(String.valueOf(full.get("status")))) { sendJson(out, 400, "{\"error\":\"that request is no longer pending\"}"); return; }
            ProcResult dec = runEcoCli("ghostapprove", Arrays.asList(decision, id, "--hash", String.valueOf(full.get("hash")), "--by", "beltatix-panel", "--store", approveStoreDir().getAbsolutePath(), "--json"), 60);
            if (dec.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote("GhostApprove refused the decision: " + trimTo((dec.stderr == null ? "" : dec.stderr) + (dec.stdout == null ? "" : dec.stdout), 300)) + "}"); return; }
            boolean executed = false; String output = "";
            if (decision.equals("approve")) {
                Object ct = full.get("content");
                Object pl = ct instanceof Map ? ((Map<?, ?>) ct).get("payload") : null;
                Map<?, ?> pm = pl instanceof Map ? (Map<?, ?>) pl : null;
                String kind = pm == null ? "" : String.valueOf(pm.get("kind"));
                if (kind.equals("run")) {
                    output = "Approved and recorded. Commands run on the desktop build - the phone has no shell for the IDE, so this command was NOT executed here.";
                } else if (kind.equals("delete")) {
                    String pp = String.valueOf(pm.get("path"));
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
                        for (String ln : output.split("\n")) if (ln.trim().startsWith("{")) output = ln.trim();
                        try {
                            Map<?, ?> res = Json.obj(Json.parse(output));
                            if (res.get("error") != null) { executed = false; output = "The approved MCP call could not run: " + res.get("error"); }
                            else { executed = true; output = (Boolean.TRUE.equals(res.get("isError")) ? "MCP error: " : "MCP result: ") + String.valueOf(res.get("text")); }
                        } catch (Exception e) { executed = false; output = "The approved MCP call could not run: unreadable GhostMCP result."; }
                        if (output.length() > 2000) output = output.substring(output.length() - 2000);
                    }
                } else output = "Unknown payload kind - nothing was executed.";
            }
            Map<String, Object> res = new HashMap<>();
            res.put("id", id); res.put("decision", decision); res.put("executed", executed); res.put("output", output);
            File resLog = new File(new File(workspace, ".beltatix"), "approve-results.jsonl");
            resLog.getParentFile().mkdirs();
            Map<String, Object> rl = new HashMap<>();
            rl.put("ts", System.currentTimeMillis() / 1000L); rl.put("id", id); rl.put("decision", decision);
            rl.put("executed", executed);
            rl.put("output", output.length() > 500 ? output.substring(0, 500) : output);
            FileWriter fw = new FileWriter(resLog, true);
            fw.write(jsonWrite(rl) + "\n");
            fw.close();
            sendJson(out, jsonWrite(res));
            return;
        }
        if (path.equals("/api/approve/audit") && method.equals("GET")) {
            ProcResult r = runEcoCli("ghostapprove", Arrays.asList("verify", "--store", approveStoreDir().getAbsolutePath()), 60);
            if (r.code != 0) { sendJson(out, 400, "{\"error\":" + Json.quote(trimTo(r.stderr, 300)) + "}"); return; }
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
                    if (wtPath != null) rows.add(new String[]{wtPath, wtBranch, wtHead});
                    wtPath = ln.substring("worktree ".length()).trim();
                    wtBranch = ""; wtHead = "";
                } else if (ln.startsWith("HEAD ") && wtPath != null) {
                    wtHead = ln.substring("HEAD ".length()).trim();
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
            if (!name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals("..")) {
                sendJson(out, 400, "{\"error\":\"worktree name may use letters, digits, dot, dash and underscore\"}"); return;
            }
            File target = new File(workspace.getParentFile(), workspace.getName() + "-" + name);
            if (target.exists()) { sendJson(out, 400, "{\"error\":" + Json.quote("that worktree path already exists: " + target.getAbsolutePath()) + "}"); return; }
            List<String> args = new ArrayList<>(gitArgs("worktree", "add"));
            if (!branch.isEmpty()) {
                if (!branch.matches("[A-Za-z0-9._/-]+")) { sendJson(out, 400, "{\"error\":\"branch name has unsupported characters\"}"); return; }
                args.add("-b"); args.add(branch);
            }
            args.add(target.getAbsolutePath());
            ProcResult r = gitRun(args);
            if (r.code != 0) {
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
                if (ln.startsWith("worktree ") && ln.substring("worktree ".length()).trim().equals(target)) { known = true; break; }
            }
            if (!known) { sendJson(out, 400, "{\"error\":\"that path is not a worktree of this repo\"}"); return; }
            if (target.equals(workspace.getAbsolutePath())) { sendJson(out, 400, "{\"error\":\"the main workspace cannot be removed\"}"); return; }
            ProcResult r = gitRun(gitArgs("worktree", "remove", target));
            if (r.code != 0) {
                sendJson(out, 400, "{\"error\":" + Json.quote("git worktree remove failed: " + trimTo((r.stderr != null && !r.stderr.isEmpty() ? r.stderr : r.stdout), 300)) + "}");
                return;
            }
            sendJson(out, "{\"ok\":true}");
            return;
        }

        sendJson(out, 404, "{\"error\":\"unknown queue route\"}");
    }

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
                    if (k.startsWith(".ready-")) gen = k.substring(".ready-".length());
                }
                try {
                    File man = new File(edir, "eco-manifest.json");
                    if (man.isFile()) {
                        Map<String, Object> m = Json.obj(Json.parse(readFile(man)));
                        tools = m.size();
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
                    tests.put(e.getKey(), Json.num(Json.obj(e.getValue()), "tests", 0));
                }
            } catch (Exception ignored) {
            }
            StringBuilder sb = new StringBuilder("{\"tools\":[");
            for (int i = 0; i < ECO_CATALOG.length; i++) {
                String[] t = ECO_CATALOG[i];
                String state = ECO_BUNDLED.contains(t[0]) ? "bundled" : (t[0].equals("ghostslice") ? "native" : "listed");
                boolean runnable = t[0].equals("ghostindex") || t[0].equals("ghostdeps"); // the runners this build has
                sb.append(i > 0 ? "," : "").append("{\"id\":").append(Json.quote(t[0]))
                        .append(",\"name\":").append(Json.quote(t[1]))
                        .append(",\"goal\":").append(Json.quote(t[2]))
                        .append(",\"blurb\":").append(Json.quote(t[3]))
                        .append(",\"state\":").append(Json.quote(state))
                        .append(",\"runnable\":").append(runnable);
                int testCount = tests.getOrDefault(t[0], 0);
                if (testCount > 0) sb.append(",\"tests\":").append(testCount);
                sb.append("}");
            }
            sendJson(os, sb.append("]}").toString());
            return;
        }
        if (path.equals("/api/eco/run") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String tool = Json.str(o, "tool", "");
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
            env.put("PYTHONPATH", ctx.getApplicationInfo().nativeLibraryDir + ":" + ecoDir().getAbsolutePath());
            List<List<String>> steps = new ArrayList<>();
            if (tool.equals("ghostindex")) {
                File db = new File(workspace, ".beltatix");
                db.mkdirs();
                env.put("GHOSTINDEX_DB", new File(db, "ghostindex.db").getAbsolutePath());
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
                    sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: " + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                    return;
                }
                if (out.length() > 0) out.append('\n');
                out.append(text.strip());
            }
            String clipped = out.toString();
            if (clipped.length() > 60000) clipped = clipped.substring(0, 60000);
            sendJson(os, "{\"ok\":true,\"output\":" + Json.quote(clipped) + "}");
            return;
        }

        // One-shot runs of a bundled tool over the workspace or over one workspace file.
        if (path.equals("/api/eco/toolrun") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String tool = Json.str(o, "tool", "");
            String relPath = Json.str(o, "path", "");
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
            boolean needsPath = tool.equals("ghostlogs") || tool.equals("ghostdata") || tool.equals("ghostschema");
            File target = null;
            if (needsPath) {
                if (relPath.isEmpty()) {
                    sendJson(os, 400, "{\"error\":" + Json.quote(tool + " inspects one file -"
                            + " pass the workspace path of the file to inspect") + "}");
                    return;
                }
                target = new File(workspace, relPath);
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
                evidencePack = new File(new File(workspace, ".beltatix"), "ghostlogs-pack");
                argv.add("pack");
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
            if (pr.code == 2 || pr.code < 0) {
                text = text.trim();
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.substring(0, Math.min(300, text.length()))) + "}");
                return;
            }
            String clipped = text.strip();
            if (evidencePack != null) {
                File inc = new File(evidencePack, "INCIDENT.md");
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
            // withMembers drops the tool's opening brace, and "ok":true goes in its place, so
            // {"hits":[]} is sent as {"ok":true,"hits":[]}. This depends on the startsWith("{")
            // check above.
            sendJson(os, withMembers("\"ok\":true", so)); // the tool's JSON object with "ok":true added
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
            if (pr.code != 0) {
                String text = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
                sendJson(os, 400, "{\"error\":" + Json.quote("the tool could not run: "
                        + text.trim().substring(0, Math.min(300, text.trim().length()))) + "}");
                return;
            }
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
            if (ensureGitAssets()) {
                env.putAll(gitEnv());
                String syspath = System.getenv("PATH");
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
            sendJson(os, withMembers("\"ok\":true", so)); // the tool's JSON object with "ok":true added
            return;
        }

        // GhostRecall: a context bundle when "context" is true, otherwise a scan
        // (empty task) or a recall for the given task.
        if (path.equals("/api/eco/recall") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String task = Json.str(o, "task", "").trim();
            int budget = Json.num(o, "budget", 6000);
            if (budget < 200) budget = 200;
            if (budget > 50000) budget = 50000;
            Object ctxFlag = o.get("context");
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
                ProcResult pr = runProcess(Arrays.asList(pythonBin(), "-m", "ghostrecall", "bundle",
                        workspace.getAbsolutePath(), "--task", task, "--fit", String.valueOf(budget), "-o",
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
                if (man.isFile()) try {
                    totals = ecoTotalsJson(readFile(man));
                } catch (Exception ignored) {}
                sendJson(os, "{\"ok\":true,\"mode\":\"context\",\"context\":" + Json.quote(primer)
                        + ",\"totals\":" + (totals == null ? "null" : totals)
                        + ",\"bundle\":\".ghostide/recall\"}");
                return;
            }
            boolean scan = task.isEmpty();
            List<String> argv = new ArrayList<>(Arrays.asList(pythonBin(), "-m", "ghostrecall"));
            if (scan) {
                argv.add("scan");
                argv.add(workspace.getAbsolutePath());
                argv.add("--json");
            } else {
                argv.add("recall");
                argv.add(workspace.getAbsolutePath());
                argv.add("--task");
                argv.add(task);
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
            sendJson(os, withMembers("\"ok\":true,\"mode\":\"recall\",\"task\":" + Json.quote(task), so)); // the tool's JSON object with mode and task added
            return;
        }

        // Slice the workspace with GhostSlice (or reuse the stored slice), convert it
        // with GhostConvert, verify the result and return the produced files.
        if (path.equals("/api/eco/convert") && method.equals("POST")) {
            Map<String, Object> o = Json.obj(Json.parse(new String(body, "UTF-8")));
            String to = Json.str(o, "target", "agents").trim().toLowerCase();
            boolean all = to.equals("all");
            if (!all && !to.equals("agents") && !to.equals("cursor") && !to.equals("copilot")
                    && !to.equals("generic")) {
                sendJson(os, 400, "{\"error\":" + Json.quote("unknown export target: " + to) + "}");
                return;
            }
            String mode = Json.str(o, "mode", "signatures");
            if (!mode.equals("signatures") && !mode.equals("full") && !mode.equals("interfaces")
                    && !mode.equals("structure") && !mode.equals("headings") && !mode.equals("strip-tests")) {
                mode = "signatures";
            }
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
            boolean reuseBundle = reuse && manifestFile.isFile();
            if (!reuseBundle) {
                File ignore = new File(wsdir, ".gitignore");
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
                Map<String, Object> man = Json.obj(Json.parse(readFile(manifestFile)));
                files = Json.arr(man.get("files")).size();
                sliced = Json.num(man, "total_sliced_tokens", 0);
                original = Json.num(man, "total_original_tokens", 0);
                Object f = Json.obj(man.get("fit")).get("fitted");
                fitted = !(f instanceof Boolean) || (Boolean) f;
            } catch (Exception ignored) {}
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
            if (ver.code != 0) {
                sendJson(os, 400, "{\"error\":" + Json.quote("the converted output did not verify: "
                        + vtxt.substring(0, Math.min(300, vtxt.length()))) + "}");
                return;
            }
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
                List<File> outputFiles = new ArrayList<>();
                List<String> rels = new ArrayList<>();
                // outputFiles and rels are parallel lists, so index a in one matches index a in the
                // other.
                gatherEcoFiles(sub, sub, outputFiles, rels);
                StringBuilder lossArr = new StringBuilder("[");
                StringBuilder artArr = new StringBuilder("[");
                String lossText = "";
                boolean first = true;
                for (int a = 0; a < outputFiles.size(); a++) {
                    String content = "";
                    try {
                        content = readFile(outputFiles.get(a));
                    } catch (Exception ignored) {}
                    if (rels.get(a).equals("LOSSES.md")) {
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
            String arg = Json.str(o, "arg", "");
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            try {
                sendJson(os, "{\"ok\":true,\"output\":"
                        + Json.quote(ecoStudio(tool, verb, arg, wsdir)) + "}");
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
                if (trail.size() >= 200) break; // at most 200 steps are saved
                if (!(e instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) e;
                Map<String, Object> t = new LinkedHashMap<>();
                Object s = m.get("step");
                t.put("step", s instanceof Number ? ((Number) s).intValue() : 0);
                t.put("type", trimTo(String.valueOf(m.get("type")), 40));
                t.put("target", trimTo(String.valueOf(m.get("target")), 300));
                trail.add(t);
            }
            String task = String.valueOf(o.get("task"));
            if (task.length() > 500) task = task.substring(0, 500);
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                    .format(new java.util.Date());
            File f = new File(rdir, "run-" + stamp + ".json");
            for (int i = 2; f.exists(); i++) f = new File(rdir, "run-" + stamp + "-" + i + ".json");
            Map<String, Object> sess = new LinkedHashMap<>();
            sess.put("task", task);
            sess.put("saved_at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                    .format(new java.util.Date()));
            Object es = o.get("elapsed_s");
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
                File[] entries = rdir.listFiles();
                List<File> fs = new ArrayList<>();
                if (entries != null) for (File f : entries) {
                    if (f.getName().endsWith(".json")) fs.add(f);
                }
                File[] arr = fs.toArray(new File[0]);
                Arrays.sort(arr, Comparator.comparing(File::getName, NEWEST_FIRST));
                int n = 0;
                for (File f : arr) {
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
            File f = safe(rel);
            if (!f.isFile()) {
                sendJson(os, 400, "{\"error\":" + Json.quote("not a file in the workspace: " + rel) + "}");
                return;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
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
                res = ("Pack built at .beltatix/" + outdir.getName() + "\n\n") + readFile(prompt);
            } catch (Exception ignored) {
            }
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
            Collections.sort(packs, new java.util.Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            int n = 0;
            for (File p : packs) {
                int files = 0;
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
            if (text.length() > 2000000) text = text.substring(0, 2000000);
            File wsdir = new File(workspace, ".beltatix");
            wsdir.mkdirs();
            File log = new File(wsdir, "run-output.log");
            writeFile(log, text);
            File outdir = new File(wsdir, "ghostlogs-pack");
            ProcResult pr = runEcoCli("ghostlogs", Arrays.asList("pack", log.getAbsolutePath(), "-o", outdir.getAbsolutePath()), 120);
            String t = (pr.stdout == null ? "" : pr.stdout) + (pr.stderr == null ? "" : pr.stderr);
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
        sendJson(os, 400, "{\"error\":\"unknown eco path\"}");
    }

    private String ecoStudioRun(String t, List<String> args) throws Exception {
        ProcResult r = runEcoCli(t, args, 120);
        String out = ((r.stdout == null ? "" : r.stdout) + (r.stderr == null ? "" : r.stderr)).trim();
        if (r.code != 0) throw new Exception(out.isEmpty() ? (t + " failed") : out.substring(0, Math.min(300, out.length())));
        return out;
    }

    private String capText(String s) { return s.length() > 40000 ? s.substring(0, 40000) : s; }

    /** Runs one verb of a studio tool (ghostrecipes, ghostleads, quoteshot) through its CLI and
     *  returns the tool's output, or for renders and packs the written file's text. */
    private String ecoStudio(String t, String action, String target, java.io.File base) throws Exception {
        if (t.equals("ghostrecipes")) {
            String lib = new java.io.File(workspace, "recipes").getAbsolutePath();
            if (action.equals("renders")) {
                // Saved renders = the recipe-*.md files written into the base folder, newest first.
                java.io.File[] fs = base.listFiles();
                java.util.List<java.io.File> renders = new java.util.ArrayList<java.io.File>();
                if (fs != null) for (java.io.File f : fs)
                    if (f.isFile() && f.getName().startsWith("recipe-") && f.getName().endsWith(".md")) renders.add(f);
                java.util.Collections.sort(renders, new java.util.Comparator<java.io.File>() {
                    public int compare(java.io.File a, java.io.File b) { return Long.compare(b.lastModified(), a.lastModified()); }
                });
                StringBuilder jb = new StringBuilder("[");
                int n = 0;
                for (java.io.File f : renders) {
                    if (n++ > 0) jb.append(",");
                    jb.append("{\"name\":").append(Json.quote(f.getName())).append(",\"size\":").append(f.length())
                      .append(",\"mtime\":").append(f.lastModified() / 1000).append("}");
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
                ecoStudioRun(t, java.util.Arrays.asList("render", job.getAbsolutePath(), "--out", job.getAbsolutePath()));
                java.io.File txt = new java.io.File(job, "quote.txt");
                if (!txt.isFile()) throw new Exception("the quote was not written");
                return "Quote rendered into " + target + " (quote.html + quote.txt)\n\n" + capText(readFile(txt));
            }
            throw new Exception("unknown quoteshot verb: " + action);
        }
        throw new Exception("unknown studio tool: " + t);
    }

    private void handleClassroom(String path, String method, String query, byte[] body, OutputStream out) throws Exception {
        if (path.equals("/api/classroom/info")) {
            // Reports a loopback-only bind.
            sendJson(out, "{\"bound\":\"127.0.0.1\",\"urls\":[],\"port\":" + PORT + "}");
            return;
        }
        if (path.equals("/api/classroom/start") && method.equals("POST")) {
            // 4-digit join code + an unguessable claim secret unique per session.
            SecureRandom rnd = new SecureRandom();
            csCode = String.format("%04d", rnd.nextInt(10000));
            byte[] h = new byte[8];
            rnd.nextBytes(h);
            StringBuilder hb = new StringBuilder();
            for (byte x : h) hb.append(String.format("%02x", x));
            csHost = hb.toString();
            csStateJson = null;
            csNotes.clear();
            sendJson(out, "{\"code\":" + Json.quote(csCode) + ",\"host\":" + Json.quote(csHost)
                    + ",\"info\":{\"bound\":\"127.0.0.1\",\"urls\":[],\"port\":" + PORT + "}}");
            return;
        }
        Map<String, Object> b = body == null || body.length == 0 ? new HashMap<String, Object>()
                : Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("/api/classroom/publish") && method.equals("POST")) {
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
            if (csCode == null || !csCode.equals(Json.str(b, "code", ""))) {
                sendJson(out, 404, "{\"error\":\"no classroom with that code\"}");
                return;
            }
            String text = Json.str(b, "text", "").trim();
            if (text.isEmpty()) throw new IOException("annotation text is empty");
            if (text.length() > 300) text = text.substring(0, 300);
            String name = Json.str(b, "name", "viewer");
            if (name.length() > 40) name = name.substring(0, 40);
            Object lo = b.get("line");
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
            sb.append("{\"state\":").append(csStateJson == null ? "null" : csStateJson);
            sb.append(",\"annotations\":[");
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

    private static String semStem(String t) {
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
            if (t.length() > 1) out.add(t);
        }
        return out;
    }

    /** Rank the symbol index for a fuzzy query; returns a JSON array for the UI. */
    private String semSearchJson(String query) {
        ensureSymbolIndex();
        List<String> qwords = new ArrayList<String>();
        for (String w : semWords(query == null ? "" : query)) {
            if (SEM_STOP.contains(w)) continue;
            String stemmed = semStem(w);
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
            String[] lines = text.split("\n", -1);
            List<String[]> defs = fe.getValue();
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
                if (used > 1) score += (used - 1) * 5;   // coordination bonus
                if (score <= 0) continue;
                String snippet = start - 1 < lines.length ? lines[start - 1].trim() : "";
                if (snippet.length() > 160) snippet = snippet.substring(0, 160);
                StringBuilder mb = new StringBuilder();
                for (int m = 0; m < matched.size() && m < 8; m++) { if (m > 0) mb.append(", "); mb.append(matched.get(m)); }
                scored.add(new Object[]{score, fe.getKey(), start, def[0], def[1], snippet, mb.toString()});
            }
        }
        Collections.sort(scored, new Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                int sa = (Integer) a[0], sb = (Integer) b[0];
                if (sb != sa) return Integer.compare(sb, sa);
                int p = ((String) a[1]).compareTo((String) b[1]);
                return p != 0 ? p : Integer.compare((Integer) a[2], (Integer) b[2]);
            }
        });
        StringBuilder out = new StringBuilder("[");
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

    private void rdLoad() {
        if (rdLoaded) return;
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
            if (score > 0) scored.add(new Object[]{score, m[2], i});
        }
        Collections.sort(scored, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                int sa = (Integer)a[0], sb = (Integer)b[0];
                if (sb != sa) return Integer.compare(sb, sa);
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
        return maxLen >= 300 && (double) text.length() / lines.length >= 200;
    }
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
        if (f == 1.0) return raw;
        return (long) (raw * f + 0.5);
    }
    private void gsCollect(File dir, List<File> out) {
        File[] children = dir.listFiles(); if (children == null) return;
        Arrays.sort(children);
        for (File f : children) {
            String name = f.getName();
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
            if (count >= FILE_CAP) break;
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot).toLowerCase() : "";
            if (GS_BIN.contains(ext)) continue;
            // skip unknown extensions; files without one are checked for text below
            if (!ext.isEmpty() && !GS_TEXT.contains(ext)) continue;
            long size = f.length();
            String rel = workspace.toURI().relativize(f.toURI()).getPath();
            if (size > LARGE) { rows.add(new String[]{rel, String.valueOf(size), null, GS_LOCKS.contains(name) ? "1" : ""}); bytes += size; count++; continue; }
            String text; try { text = readFile(f); } catch (Exception e) { continue; }
            if (ext.isEmpty() && text.indexOf(0) >= 0) continue; // no extension => must be text
            long toks = gsEstimate(text, gsLang(ext));
            rows.add(new String[]{rel, String.valueOf(size), String.valueOf(toks), GS_LOCKS.contains(name) ? "1" : ""});
            total += toks; bytes += size; count++;
        }
        // token-desc sort
        java.util.Collections.sort(rows, new java.util.Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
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
            if (name.startsWith(".")) continue;
            String rel = wsroot.toURI().relativize(f.toURI()).getPath();
            if (f.isDirectory()) {
                if (!rel.endsWith("/")) rel += "/";
                out.add(rel);
                walk(wsroot, f, out);
            } else {
                out.add(rel);
            }
        }
    }

    /**
     * Newest first for names "...<yyyyMMdd-HHmmss>[-n].<ext>" (snapshots, replays): by stamp, then a
     * same-second save's suffix as a number, the plain stamp being that second's first save.
     */
    private static final Pattern SAME_SECOND = Pattern.compile("(\\d{8}-\\d{6})-(\\d+)$");
    /** What follows "<file name>." in that file's own snapshot names, so "a.py.bak"'s are not "a.py"'s. */
    private static final Pattern SNAP_STAMP = Pattern.compile("\\d{8}-\\d{6}(-\\d+)?\\.snap");
    private static final Comparator<String> NEWEST_FIRST = Comparator.comparing((String n) -> SAME_SECOND
            .matcher(n.substring(0, n.lastIndexOf('.')))
            .replaceAll(m -> m.group(1) + "-" + String.format("%10s", m.group(2)))).reversed();

    private void snapshotHistory(File file, String prev) {
        try {
            if (!file.isFile()) return;
            String old = readFile(file);
            if (old.equals(prev)) return;
            String rel = workspace.toURI().relativize(file.toURI()).getPath();
            // Snapshots mirror the file's relative directory under .beltatix-history.
            File dir = new File(new File(workspace, ".beltatix-history"), new File(rel).getParent() == null ? "." : new File(rel).getParent());
            dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            String base = file.getName() + "." + stamp;
            String baseSnap = base + ".snap";
            File snapFile = new File(dir, baseSnap);
            int counter = 1;
            while (snapFile.exists()) { snapFile = new File(dir, base + "-" + counter + ".snap"); counter++; }
            writeFile(snapFile, old);
            final String prefix = file.getName() + ".";
            File[] nearby = dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String n) { return n.startsWith(prefix) && SNAP_STAMP.matcher(n.substring(prefix.length())).matches(); }
            });
            // Keeps at most 20 snapshots per file name by deleting the oldest, in /api/history's
            // order (NEWEST_FIRST) reversed: by stamp, then the same-second suffix as a number.
            if (nearby != null && nearby.length > 20) {
                Arrays.sort(nearby, Comparator.comparing(File::getName, NEWEST_FIRST.reversed()));
                for (int i = 0; i < nearby.length - 20; i++) nearby[i].delete();
            }
        } catch (Exception ignored) {
        }
    }

    private String simpleDiff(String path, String oldText, String newText) {
        String[] a = oldText.split("\n", -1), b = newText.split("\n", -1);
        StringBuilder out = new StringBuilder();
        out.append("--- a/").append(path).append('\n').append("+++ b/").append(path).append('\n');
        if (a.length > 3000 || b.length > 3000) return out.append("(file too large to diff here)\n").toString();
        int n = a.length, m = b.length;
        int[][] dp = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) for (int j = m - 1; j >= 0; j--)
            dp[i][j] = a[i].equals(b[j]) ? dp[i + 1][j + 1] + 1 : Math.max(dp[i + 1][j], dp[i][j + 1]);
        int i = 0, j = 0;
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
        java.util.regex.Matcher dm = Pattern.compile("^\\s*(?:const\\s+|let\\s+|var\\s+)?" + Pattern.quote(name) + "\\s*=\\s*(.+?);?\\s*$").matcher(defLines[defLine - 1]);
        if (!dm.find()) throw new IOException("The definition of " + name + " is not a simple one-line assignment.");
        String expr = dm.group(1);
        Pattern reassign = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=(?!=)");
        Pattern wb = Pattern.compile("\\b" + Pattern.quote(name) + "\\b");
        // Only identifiers, dots, quotes and brackets are inlined bare; anything else, a division
        // or words such as "a if c else b" among it, is parenthesized so operator precedence is
        // kept. Example: "cfg.port" stays as is, "a + b" becomes "(a + b)".
        String repl = expr.matches("[\\w$.\"'\\[\\]]+") ? expr : "(" + expr + ")";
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
                if (reassign.matcher(lines[l - 1]).find() && !(entry.getKey().equals(def[2]) && l == defLine))
                    throw new IOException(name + " is assigned in more than one place (" + entry.getKey() + ").");
            }
            StringBuilder rebuilt = new StringBuilder();
            for (int idx = 0; idx < lines.length; idx++) {
                int lineNo = idx + 1;
                if (entry.getKey().equals(def[2]) && lineNo == defLine) continue;
                String lineText = lines[idx];
                if (set.contains(lineNo)) lineText = wb.matcher(lineText).replaceAll(java.util.regex.Matcher.quoteReplacement(repl));
                rebuilt.append(lineText);
                if (idx < lines.length - 1) rebuilt.append('\n');
            }
            String newText = rebuilt.toString();
            if (!newText.equals(text)) changes.add(new String[]{entry.getKey(), text, newText});
        }
        if (changes.isEmpty()) throw new IOException("Nothing to inline.");
        Map<String, Object> result = new HashMap<>();
        result.put("changes", changes);
        result.put("expr", expr);
        return result;
    }

    // ---- refactors -------------------------------------------------------

    /**
     * Extract variable: in (name,path,line,startCol,endCol), replace every
     * occurrence of the selected expression with `name`, and declare it once
     * above the first edited line with that line's indentation (`name = expr`
     * in Python, `const name = expr;` otherwise). Identifier selections
     * replace whole words only (no substring hits inside longer names).
     */
    private Map<String, Object> refactorExtractVar(Map<String, Object> req) throws IOException {
        String name = Json.str(req, "name", "");
        if (!IDENT_PAT.matcher(name).matches())
            throw new IOException("not a valid name: " + name);
        String path = Json.str(req, "path", "");
        File f = safe(path);
        String content = readFile(f);
        String[] lines = content.split("\n", -1);
        int line = Json.num(req, "line", 0);
        int startCol = Json.num(req, "startCol", 0);
        int endCol = Json.num(req, "endCol", 0);
        if (line < 1 || line > lines.length) throw new IOException("line out of range");
        String lineText = lines[line - 1];
        if (startCol < 0 || endCol > lineText.length() || endCol <= startCol)
            throw new IOException("Select an expression first.");
        String expr = lineText.substring(startCol, endCol);
        if (expr.trim().isEmpty()) throw new IOException("Select an expression first.");
        boolean python = path.endsWith(".py");
        java.util.regex.Pattern wordPat = null;
        if (IDENT_PAT.matcher(expr).matches())
            wordPat = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(expr) + "\\b");
        int total = 0, firstEdited = -1;
        String[] out = lines.clone();
        for (int i = 0; i < lines.length; i++) {
            int cnt = 0;
            if (wordPat != null) {
                java.util.regex.Matcher mm = wordPat.matcher(lines[i]);
                while (mm.find()) cnt++;
                if (cnt > 0) {
                    out[i] = mm.replaceAll(java.util.regex.Matcher.quoteReplacement(name));
                    total += cnt;
                }
            } else {
                int pos = 0;
                while ((pos = lines[i].indexOf(expr, pos)) >= 0) { cnt++; pos += expr.length(); }
                if (cnt > 0) {
                    out[i] = lines[i].replace(expr, name);
                    total += cnt;
                }
            }
            if (cnt > 0 && firstEdited < 0 && !out[i].equals(lines[i])) firstEdited = i;
        }
        if (total == 0) throw new IOException("Expression not found.");
        // Matches that change no line (the expression is already the name) leave nothing to edit.
        if (firstEdited < 0) throw new IOException("The expression is already named " + name + ".");
        String src = lines[firstEdited];
        int ind = 0;
        while (ind < src.length() && Character.isWhitespace(src.charAt(ind))) ind++;
        String indent = src.substring(0, ind);
        String decl = python ? indent + name + " = " + expr
                             : indent + "const " + name + " = " + expr + ";";
        StringBuilder nb = new StringBuilder();
        for (int i = 0; i < out.length; i++) {
            if (i == firstEdited) nb.append(decl).append('\n');
            nb.append(out[i]);
            if (i < out.length - 1) nb.append('\n');
        }
        String newContent = nb.toString();
        Map<String, Object> r = new HashMap<>();
        List<String[]> changes = new ArrayList<>();
        changes.add(new String[]{path, content, newContent});
        r.put("changes", changes);
        r.put("replaced", total);
        r.put("expr", expr);
        return r;
    }

    /**
     * Plans moving a file by fixing its importers; the file itself is not
     * moved here. Py: `import a.b` / `from a.b` lines naming the old module
     * (submodules too). JS: quoted relative specifiers as built by relSpec.
     * Returns the changes as {path, old content, new content}.
     */
    private Map<String, Object> refactorMove(String fromPath, String toPath) throws IOException {
        File src = safe(fromPath);
        File dst = safe(toPath);
        if (!src.isFile()) throw new IOException("no such file: " + fromPath);
        if (dst.exists()) throw new IOException("already exists: " + toPath);
        List<File> files = new ArrayList<>();
        collectTextFiles(workspace, files);
        List<String[]> changes = new ArrayList<>();
        int replacements = 0;
        if (fromPath.endsWith(".py")) {
            String oldMod = fromPath.substring(0, fromPath.length() - 3).replace('/', '.');
            String newMod = toPath.substring(0, toPath.length() - 3).replace('/', '.');
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^(\\s*(?:import|from)\\s+)" + java.util.regex.Pattern.quote(oldMod) + "(?=[\\s.]|$)");
            for (File f : files) {
                String rel = workspace.toURI().relativize(f.toURI()).getPath();
                if (rel.equals(fromPath) || !rel.endsWith(".py")) continue;
                String c = readFile(f);
                String[] lines = c.split("\n", -1);
                int n = 0;
                for (int i = 0; i < lines.length; i++) {
                    java.util.regex.Matcher mm = p.matcher(lines[i]);
                    if (mm.find()) {
                        lines[i] = mm.replaceFirst(
                            java.util.regex.Matcher.quoteReplacement(mm.group(1) + newMod));
                        n++; replacements++;
                    }
                }
                if (n > 0) changes.add(new String[]{rel, c, joinLines(lines)});
            }
        } else if (fromPath.endsWith(".js") || fromPath.endsWith(".mjs")) {
            for (File f : files) {
                String rel = workspace.toURI().relativize(f.toURI()).getPath();
                if (rel.equals(fromPath)) continue;
                if (!(rel.endsWith(".js") || rel.endsWith(".mjs"))) continue;
                String oldSpec = relSpec(rel, fromPath);
                String newSpec = relSpec(rel, toPath);
                if (oldSpec.equals(newSpec)) continue;
                String c = readFile(f);
                String newText = c;
                int n = countOccurrences(c, "'" + oldSpec + "'") + countOccurrences(c, "\"" + oldSpec + "\"");
                if (n > 0) {
                    newText = newText.replace("'" + oldSpec + "'", "'" + newSpec + "'")
                           .replace("\"" + oldSpec + "\"", "\"" + newSpec + "\"");
                    changes.add(new String[]{rel, c, newText});
                    replacements += n;
                }
            }
        }
        Map<String, Object> r = new HashMap<>();
        r.put("changes", changes);
        r.put("filesFixed", changes.size());
        r.put("replacements", replacements);
        return r;
    }

    private static String joinLines(String[] lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) { if (i > 0) sb.append('\n'); sb.append(lines[i]); }
        return sb.toString();
    }

    private static int countOccurrences(String s, String needle) {
        int n = 0, pos = 0;
        while ((pos = s.indexOf(needle, pos)) >= 0) { n++; pos += needle.length(); }
        return n;
    }

    /** Relative specifier ('./x', '../x', './sub/x') from the importer's directory to the target, .js dropped. */
    private static String relSpec(String importerPath, String targetPath) {
        String importerDir = importerPath.contains("/") ? importerPath.substring(0, importerPath.lastIndexOf('/')) : "";
        String[] fromParts = importerDir.isEmpty() ? new String[0] : importerDir.split("/");
        String tgt = targetPath.endsWith(".js") ? targetPath.substring(0, targetPath.length() - 3) : targetPath;
        String[] targetParts = tgt.split("/");
        int common = 0;
        while (common < fromParts.length && common < targetParts.length
                && fromParts[common].equals(targetParts[common])) common++;
        StringBuilder sb = new StringBuilder();
        for (int i = common; i < fromParts.length; i++) sb.append("../");
        for (int i = common; i < targetParts.length; i++) { if (i > common) sb.append('/'); sb.append(targetParts[i]); }
        String rel = sb.toString();
        if (!rel.startsWith(".")) rel = "./" + rel;
        return rel;
    }

    // ---- file helpers ------------------------------------------------------

    private static String readFile(File f) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(f);
        byte[] tmp = new byte[8192]; int n;
        while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void writeFile(File f, String content) throws IOException {
        // atomic: write temp in the same dir, then move over the target
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp-beltatix");
        FileOutputStream out = new FileOutputStream(tmp);
        try { out.write(content.getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
        try {
            java.nio.file.Files.move(tmp.toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            if (!tmp.renameTo(f)) { tmp.delete(); throw new IOException("could not move the new file into place"); }
        }
    }

    private void collectAllFiles(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.getName().startsWith(".")) continue;
            if (k.isDirectory()) collectAllFiles(k, out);
            else out.add(k);
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void collectTextFiles(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.getName().startsWith(".")) continue;        // hidden entries (.git etc.)
            if (k.isDirectory()) collectTextFiles(k, out);
            else if (k.length() <= 512L * 1024L) out.add(k);
        }
    }

    private static void deleteRecursive(File f) throws IOException {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        if (f.exists() && !f.delete()) throw new IOException("could not delete " + f.getName());
    }

    /** Recursive copy of a file or a whole directory tree. */
    private static void copyEcoTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyEcoTree(k, new File(dst, k.getName()));
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null) parent.mkdirs();
        try (java.io.InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /** Walk dir's subtree in name order at each level, files only,
     *  paths relative to base. */
    private static void gatherEcoFiles(File dir, File base, List<File> files, List<String> paths) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        java.util.Arrays.sort(kids, new java.util.Comparator<File>() {
            public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
        });
        for (File k : kids) {
            if (k.isDirectory()) gatherEcoFiles(k, base, files, paths);
            else if (k.isFile()) {
                files.add(k);
                paths.add(base.toURI().relativize(k.toURI()).getPath());
            }
        }
    }

    // ---- assets and HTTP responses (writes serialised on the stream) ------

    private void serveAsset(OutputStream out, String name) throws IOException {
        AssetManager am = ctx.getAssets();
        try {
            java.io.InputStream in = am.open(name);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192]; int n;
            while ((n = in.read(tmp)) >= 0) buf.write(tmp, 0, n);
            in.close();
            byte[] data = buf.toByteArray();
            String type = name.endsWith(".html") ? "text/html"
                        : name.endsWith(".css") ? "text/css"
                        : name.endsWith(".js") ? "text/javascript" : "application/octet-stream";
            writeHead(out, 200, type, data.length);
            out.write(data);
        } catch (IOException e) {
            sendText(out, 404, "not found: " + name);
        }
    }

    private void writeHead(OutputStream out, int code, String type) throws IOException {
        writeHead(out, code, type, -1);
    }

    private void writeHead(OutputStream out, int code, String type, int length) throws IOException {
        String text = code == 200 ? "OK" : code == 400 ? "Bad Request"
            : code == 404 ? "Not Found" : "Error";
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(text).append("\r\n")
         .append("Content-Type: ").append(type).append("\r\n")
         .append("Cache-Control: no-cache\r\n");
        if (length >= 0) h.append("Content-Length: ").append(length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        synchronized (out) { out.write(h.toString().getBytes(StandardCharsets.UTF_8)); out.flush(); }
    }

    private void sendJson(OutputStream out, String json) throws IOException { sendJson(out, 200, json); }

    private void sendJson(OutputStream out, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, "application/json", b.length);
        synchronized (out) { out.write(b); out.flush(); }
    }

    private void sendText(OutputStream out, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, "text/plain", b.length);
        synchronized (out) { out.write(b); out.flush(); }
    }

    // one server-sent event carrying a chat-completions style content delta
    private void writeSse(OutputStream out, String content) throws IOException {
        StringBuilder s = new StringBuilder();
        s.append("data: ").append("{\"choices\":[{\"delta\":{\"content\":")
         .append(Json.quote(content)).append("}}]}").append("\n\n");
        synchronized (out) { out.write(s.toString().getBytes(StandardCharsets.UTF_8)); out.flush(); }
    }

    private static String queryParam(String query, String key) {
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                try { return java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return part.substring(eq + 1); }
            }
        }
        return "";
    }

    private static String msg(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    // ---- python home and process execution ---------------------------------

    private File pyHomeDir() {
        return new File(ctx.getFilesDir(), "pyhome");
    }

    private String pythonBin() {
        return new File(ctx.getApplicationInfo().nativeLibraryDir, "libpythonbin.so").getAbsolutePath();
    }

    // Extracts the pyhome.zip asset into pyHomeDir from scratch; the marker
    // file is written only after a complete extraction.
    private synchronized boolean ensurePythonHome() {
        File home = pyHomeDir();
        File marker = new File(home, ".ready-3.14.8");
        if (marker.isFile()) return true;
        ZipInputStream zis = null;
        try {
            if (home.exists()) deleteRecursive(home);
            home.mkdirs();
            zis = new ZipInputStream(ctx.getAssets().open("pyhome.zip"));
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zis.getNextEntry()) != null) {
                File target = new File(home, e.getName());
                // no zip-slip out of the home dir
                if (!PathCheck.inside(home, target)) continue;
                if (e.isDirectory()) { target.mkdirs(); continue; }
                if (target.getParentFile() != null) target.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(target)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
            zis.close();
            FileOutputStream os = new FileOutputStream(marker);
            os.write(1);
            os.close();
            return true;
        } catch (Exception ex) {
            if (zis != null) {
                try { zis.close(); } catch (Exception ignored) {}
            }
            return false;
        }
    }

    private Map<String, String> pythonEnv() {
        Map<String, String> env = new HashMap<>();
        String nativeDir = ctx.getApplicationInfo().nativeLibraryDir;
        env.put("PYTHONHOME", pyHomeDir().getAbsolutePath());
        env.put("PYTHONPATH", nativeDir);
        env.put("PYTHONDONTWRITEBYTECODE", "1");
        env.put("LD_LIBRARY_PATH", nativeDir);
        env.put("HOME", ctx.getFilesDir().getAbsolutePath());
        env.put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        return env;
    }

    private ProcResult runProcess(List<String> argv, File cwd, int timeoutSec,
                                  Map<String, String> env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (cwd != null) pb.directory(cwd);
        if (env != null) pb.environment().putAll(env);
        final long t0 = System.currentTimeMillis();
        final Process proc = pb.start();
        try { proc.getOutputStream().close(); } catch (Exception ignored) {} // no stdin

        final ByteArrayOutputStream outB = new ByteArrayOutputStream();
        final ByteArrayOutputStream errB = new ByteArrayOutputStream();
        final int LIMIT = 64 * 1024;
        Thread tOut = new Thread(new Runnable() { public void run() {
            try {
                InputStream in = proc.getInputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (outB) { if (outB.size() < LIMIT) outB.write(buf, 0, n); }
                }
            } catch (Exception ignored) {}
        }});
        Thread tErr = new Thread(new Runnable() { public void run() {
            try {
                InputStream in = proc.getErrorStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (errB) { if (errB.size() < LIMIT / 2) errB.write(buf, 0, n); }
                }
            } catch (Exception ignored) {}
        }});
        tOut.start(); tErr.start();

        ProcResult res = new ProcResult();
        long deadline = t0 + 1000L * timeoutSec;
        boolean finished = false;
        while (System.currentTimeMillis() < deadline) {
            try { res.code = proc.exitValue(); finished = true; break; }
            catch (IllegalThreadStateException running) {
                try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
            }
        }
        if (!finished) {
            proc.destroy();
            res.code = -1;
            synchronized (errB) { errB.write(("\n[timed out after " + timeoutSec + "s - killed]").getBytes(StandardCharsets.UTF_8)); }
        }
        try { tOut.join(2000); } catch (Exception ignored) {}
        try { tErr.join(2000); } catch (Exception ignored) {}
        res.stdout = new String(outB.toByteArray(), StandardCharsets.UTF_8);
        res.stderr = new String(errB.toByteArray(), StandardCharsets.UTF_8);
        res.ms = System.currentTimeMillis() - t0;
        return res;
    }

    /** Stored token for the host of the given remote URL, or "" if none is held. */
    private String storedTokenForUrl(String url) {
        if (gitTokens == null || url == null) return "";
        String host = GitTokenStore.hostOf(url);
        if (host == null) return "";
        String token = gitTokens.tokenFor(host);
        return token != null ? token : "";
    }

    private String storedTokenForRemote(String remote) {
        try { ProcResult r = gitRun(gitArgs("remote", "get-url", remote));
              if (r.code == 0) return storedTokenForUrl(r.stdout.trim());
        } catch (Exception ignore) { }
        return "";
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v == null) return false;
        String s = String.valueOf(v).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    // ── merge state + conflicts ──────────────────────────────────────────
    /** In-progress merge/rebase state from sentinel files under the git dir, or null.
     *  Resolves the dir via `git rev-parse --git-dir`. */
    private String gitMergeState() {
        try {
            ProcResult r = gitRun(gitArgs("rev-parse", "--git-dir"));
            if (r.code != 0) return null;
            String d = r.stdout.trim();
            File gd = d.startsWith("/") ? new File(d) : new File(workspace, d);
            if (new File(gd, "rebase-merge").isDirectory() || new File(gd, "rebase-apply").isDirectory()) return "rebase";
            if (new File(gd, "MERGE_HEAD").isFile()) return "merge";
            if (new File(gd, "CHERRY_PICK_HEAD").isFile()) return "cherry-pick";
            if (new File(gd, "REVERT_HEAD").isFile()) return "revert";
        } catch (Exception ignore) { }
        return null;
    }

    /** Whether a porcelain XY status pair marks a conflict (U, AA, DD). */
    private static boolean isConflictXY(char x, char y) {
        return x == 'U' || y == 'U' || (x == 'A' && y == 'A') || (x == 'D' && y == 'D');
    }
    private List<String> gitConflictPaths() throws IOException {
        ProcResult p = gitRun(gitArgs("status", "--porcelain=v1"));
        List<String> out = new ArrayList<>();
        if (p.code != 0) return out;
        for (String l : p.stdout.split("\n")) {
            if (l.length() > 3 && isConflictXY(l.charAt(0), l.charAt(1)))
                out.add(l.substring(3).trim());
        }
        return out;
    }

    private Map<String, String> gitEnv() { return git.gitEnv(); }

    private boolean ensureGitAssets() { return git.ensureGitAssets(); }
    private File gitExecDir() { return git.gitExecDir(); }

    private ProcResult gitRun(List<String> argsV, Map<String, String> extraEnv) throws IOException {
        return procResult(git.gitRun(argsV, extraEnv));
    }
    private ProcResult gitRun(List<String> argsV) throws IOException { return gitRun(argsV, null); }

    /** A BeltaTix identity for commit and amend when git has none configured, else null. */
    private Map<String, String> gitIdentityEnv() throws IOException {
        ProcResult id = gitRun(gitArgs("config", "user.name"));
        if (id.code == 0 && !id.stdout.trim().isEmpty()) return null;
        // No identity configured: pass one in the environment instead of writing the git config.
        Map<String, String> env = new HashMap<String, String>();
        env.put("GIT_AUTHOR_NAME", "BeltaTix");
        env.put("GIT_AUTHOR_EMAIL", "beltatix@localhost");
        env.put("GIT_COMMITTER_NAME", "BeltaTix");
        env.put("GIT_COMMITTER_EMAIL", "beltatix@localhost");
        return env;
    }
    private ProcResult gitNetRun(List<String> argsV, String stdinText, int timeoutSec) throws IOException {
        return procResult(git.gitNetRun(argsV, stdinText, timeoutSec));
    }

    private static ProcResult procResult(GitSupport.Result rs) {
        ProcResult r = new ProcResult();
        r.code = rs.code; r.stdout = rs.stdout; r.stderr = rs.stderr; r.ms = rs.ms;
        return r;
    }
    private static List<String> gitArgs(String... a) {
        return GitSupport.gitArgs(a);
    }

    /** Number written right after the first occurrence of name in headers, or 0. */
    private static int headerCount(String headers, String name) {
        int i = headers.indexOf(name); if (i < 0) return 0;
        i += name.length();
        int n = 0; boolean any = false;
        while (i < headers.length() && Character.isDigit(headers.charAt(i))) { n = n * 10 + (headers.charAt(i) - '0'); i++; any = true; }
        return any ? n : 0;
    }
    /** A JSON object's text with members put first; an empty object gets no comma: {} gives {"ok":true}. */
    private static String withMembers(String members, String obj) {
        String rest = obj.substring(1);
        return "{" + members + (rest.trim().startsWith("}") ? "" : ",") + rest;
    }
    private static String trimTo(String s, int n) { if (s == null) return ""; s = s.trim(); return s.length() > n ? s.substring(0, n) : s; }
    private synchronized boolean ensureRepl() {
        if (replProc != null) {
            try { replProc.exitValue(); replProc = null; } catch (IllegalThreadStateException e) { return true; }
        }
        if (!ensurePythonHome()) return false;
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(pythonBin()); cmd.add("-u"); cmd.add("-i");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workspace);
            pb.environment().putAll(pythonEnv());
            pb.redirectErrorStream(true);
            replProc = pb.start();
            final InputStream rin = replProc.getInputStream();
            Thread rt = new Thread(new Runnable() { public void run() {
                byte[] buf = new byte[4096]; int n;
                try { while ((n = rin.read(buf)) > 0) {
                    synchronized (replBuf) { replBuf.append(new String(buf, 0, n, StandardCharsets.UTF_8)); }
                } } catch (Exception ignore) { }
            } });
            rt.setDaemon(true); rt.start();
            // drain banner: waits (at most 6 s) for the first prompt, so the banner and that prompt
            // are dropped before the first exchange
            long until = System.currentTimeMillis() + 6000;
            while (System.currentTimeMillis() < until) {
                synchronized (replBuf) { if (replBuf.indexOf(">>> ") >= 0) break; }
                try { Thread.sleep(30); } catch (InterruptedException e) { break; }
            }
            synchronized (replBuf) { replBuf.setLength(0); }
            return true;
        } catch (IOException e) { replProc = null; return false; }
    }
    private synchronized void killRepl() {
        if (replProc != null) { try { replProc.destroy(); } catch (Exception ignore) {} replProc = null; }
        synchronized (replBuf) { replBuf.setLength(0); }
    }
    /** Send one line to the persistent REPL and return its combined output after a quiet period. */
    private String replExchange(String code) {
        if (!ensureRepl()) return null;
        int before; synchronized (replBuf) { before = replBuf.length(); }
        try {
            OutputStream os = replProc.getOutputStream();
            os.write((code + "\n").getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (IOException e) { killRepl(); return null; }
        long deadline = System.currentTimeMillis() + 6000;
        long lastChange = System.currentTimeMillis(); int last = before;
        while (System.currentTimeMillis() < deadline) {
            try { Thread.sleep(60); } catch (InterruptedException e) { break; }
            int now; synchronized (replBuf) { now = replBuf.length(); }
            if (now != last) { last = now; lastChange = System.currentTimeMillis(); }
            else if (System.currentTimeMillis() - lastChange > 500) break;
        }
        synchronized (replBuf) {
            String out = replBuf.substring(before);
            replBuf.delete(0, replBuf.length());
            return out;
        }
    }

    // ── pySyntaxCheck: py_compile in a subprocess ────────────────────
    private Object[] pySyntaxCheck(File file) {
        try {
            if (!ensurePythonHome()) return null;
            File pyc = new File(ctx.getCacheDir(), "ghost-check.pyc");
            List<String> cmd = new ArrayList<>();
            cmd.add(pythonBin()); cmd.add("-c");
            cmd.add("import py_compile,sys;py_compile.compile(sys.argv[1],cfile=sys.argv[2],doraise=True)");
            cmd.add(file.getAbsolutePath()); cmd.add(pyc.getAbsolutePath());
            ProcResult r = runProcess(cmd, ctx.getCacheDir(), 20, pythonEnv());
            if (r.code == 0) return new Object[]{true, 0, ""};
            String err = r.stderr == null ? "" : r.stderr;
            int line = 0;
            Matcher m = Pattern.compile(", line (\\d+)").matcher(err);
            while (m.find()) line = Integer.parseInt(m.group(1));
            String msg = "";
            String[] errLines = err.split("\n");
            for (int li = errLines.length - 1; li >= 0; li--)
                if (!errLines[li].trim().isEmpty()) { msg = errLines[li].trim(); break; }
            return new Object[]{false, line, msg};
        } catch (Exception e) { return null; }
    }

    // ── Stream helpers ───────────────────────────────────────────────
    private static String readUntil(InputStream in, String delim) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int b; int prev3=-1,prev2=-1,prev1=-1;
        while ((b = in.read()) >= 0) {
            bo.write(b);
            // check CRLF CRLF or LF LF
            if ((prev3=='\r' && prev2=='\n' && prev1=='\r' && b=='\n') || (prev1=='\n' && b=='\n')) {
                break;
            }
            prev3=prev2; prev2=prev1; prev1=b;
            if (bo.size() > 64*1024) return null;
        }
        if (bo.size() == 0) return null;
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
    private static byte[] readN(InputStream in, int n) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int got = 0;
        while (got < n) {
            int r = in.read(buf, 0, Math.min(buf.length, n - got));
            if (r < 0) throw new IOException("request body truncated: got " + got + " of " + n);
            bo.write(buf, 0, r); got += r;
        }
        return bo.toByteArray();
    }

    // ─────────────────────────────────────────────────────────────────
    //  LLM helpers
    // ─────────────────────────────────────────────────────────────────

    /** Cuts streamed model output at the first chat-template marker, holding back a possible partial marker. */
    private static final class StreamCutter {
        private final StringBuilder buf = new StringBuilder();
        private boolean cut = false;
        String feed(String delta) {
            if (cut) return null;
            buf.append(delta);
            String s = buf.toString();
            // The cut is at the earliest marker in the text, whichever marker it is.
            int p = -1;
            for (String mk : CUT_MARKERS) {
                int at = s.indexOf(mk);
                if (at >= 0 && (p < 0 || at < p)) p = at;
            }
            if (p >= 0) { cut = true; buf.setLength(0); return s.substring(0, p); }
            int hold = 0;
            for (String mk : CUT_MARKERS) {
                int L = Math.min(mk.length() - 1, s.length());
                for (int l = L; l > 0; l--) {
                    if (s.endsWith(mk.substring(0, l))) { hold = Math.max(hold, l); break; }
                }
            }
            String emit = s.substring(0, s.length() - hold);
            buf.setLength(0);
            if (hold > 0) buf.append(s.substring(s.length() - hold));
            return emit;
        }
        String finish() {
            if (cut) return "";
            String s = buf.toString(); buf.setLength(0);
            for (String mk : CUT_MARKERS) { int p = s.indexOf(mk); if (p >= 0) return s.substring(0, p); }
            return s;
        }
    }
}
