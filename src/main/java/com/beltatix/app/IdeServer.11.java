package com.beltatix.app;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IdeServer {
    // Chat-template markers at which streamed model output is cut off.
    private static final String[] CUT_MARKERS = new String[] {
            "<|im_start|>","<|im_end|>","<|endoftext|>",
            "<|fim_suffix|>","<|fim_middle|>","<|fim_pad|>","<|file_sep|>"
    };

    private final Context ctx;
    private final File workspace;
    private GitSupport git;
    private GitTokenStore gitTokens;

    /** Stored token for the host of the given remote URL, or "" if none is held. */
    private String storedTokenForUrl(String url) {
        if (gitTokens == null || url == null) return "";
        String host = GitTokenStore.hostOf(url);
        if (host == null) return "";
        String token = gitTokens.tokenFor(host);
        return token != null ? token : "";
    }

    private String storedTokenForRemote(String remote) {
        // Any failure to read the remote URL gives "", the same as having no token.
        try { ProcResult r = gitRun(gitArgs("remote", "get-url", remote));
              if (r.code == 0) return storedTokenForUrl(r.stdout.trim());
        } catch (Exception ignore) { }
        return "";
    }

    private static boolean truthy(Object v) {
        // Only a Boolean or the strings "true" (any case) or "1" count. Null and anything else are
        // false.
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
            // --git-dir can print a relative path such as ".git", which is resolved against the
            // workspace.
            File gd = d.startsWith("/") ? new File(d) : new File(workspace, d);
            // A rebase is checked first, so it wins if several sentinel files are present.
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
            // Porcelain v1 lines are "XY path", so the path starts at index 3.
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
    private static String trimTo(String s, int n) { if (s == null) return ""; s = s.trim(); return s.length() > n ? s.substring(0, n) : s; }

    // ── Persistent Python REPL ───────────────────────────────────────
    private Process replProc = null;
    private final StringBuffer replBuf = new StringBuffer();
    private synchronized boolean ensureRepl() {
        if (replProc != null) {
            // exitValue() throws while the process is still running, which means the existing REPL
            // is reused. Otherwise the dead one is dropped and a new one is started.
            try { replProc.exitValue(); replProc = null; } catch (IllegalThreadStateException e) { return true; }
        }
        if (!ensurePythonHome()) return false;
        try {
            List<String> cmd = new ArrayList<>();
            // -u keeps output unbuffered, and -i forces interactive mode even though stdin is a
            // pipe.
            cmd.add(pythonBin()); cmd.add("-u"); cmd.add("-i");
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(workspace);
            pb.environment().putAll(pythonEnv());
            // Prompts and tracebacks go to stderr, so merging it keeps them in replBuf with normal
            // output.
            pb.redirectErrorStream(true);
            replProc = pb.start();
            final InputStream rin = replProc.getInputStream();
            Thread rt = new Thread(new Runnable() { public void run() {
                byte[] buf = new byte[4096]; int n;
                try { while ((n = rin.read(buf)) > 0) {
                    synchronized (replBuf) { replBuf.append(new String(buf, 0, n, StandardCharsets.UTF_8)); }
                } } catch (Exception ignore) { }
            } });
            // Daemon, so the reader thread never keeps the process alive on exit.
            rt.setDaemon(true); rt.start();
            // drain banner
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
        // Waits at most 6 s in total. It returns early once output has been quiet for 500 ms.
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
            // The whole buffer is cleared, not just the part returned, so output from before this
            // call is dropped.
            replBuf.delete(0, replBuf.length());
            return out;
        }
    }

    // ── pySyntaxCheck: py_compile in a subprocess ────────────────────
    private Object[] pySyntaxCheck(File file) {
        try {
            if (!ensurePythonHome()) return null;
            // Writing the .pyc to the cache dir keeps a __pycache__ directory out of the
            // workspace.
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
            // The result is {ok, line, message}. Line is 0 when no number was found, and null
            // means the check could not run.
            return new Object[]{false, line, msg};
        } catch (Exception e) { return null; }
    }

    // ── Stream helpers ───────────────────────────────────────────────
    private static String readUntil(InputStream in, String delim) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int b; int a=-1,b2=-1,c=-1;
        while ((b = in.read()) >= 0) {
            bo.write(b);
            // check CRLF CRLF or LF LF
            if ((a=='\r' && b2=='\n' && c=='\r' && b=='\n') || (c=='\n' && b=='\n')) {
                break;
            }
            a=b2; b2=c; c=b;
            // Caps the header block at 64 KiB and returns null rather than reading on.
            if (bo.size() > 64*1024) return null;
        }
        // An empty stream yields null, not "".
        if (bo.size() == 0) return null;
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Blocks until exactly n bytes are read and throws on early EOF. When n is 0 or less it
     * returns an empty array.
     */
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

    private static class ProcResult { int code; String stdout; String stderr; long ms; }

    // ─────────────────────────────────────────────────────────────────
    //  LLM helpers
    // ─────────────────────────────────────────────────────────────────

    /** Cuts streamed model output at the first chat-template marker, holding back a possible partial marker. */
    private static final class StreamCutter {
        private final StringBuilder buf = new StringBuilder();
        private boolean cut = false;
        String feed(String delta) {
            // Once a marker has been seen, all later output is dropped; finish() then returns "".
            if (cut) return null;
            buf.append(delta);
            String s = buf.toString();
            for (String mk : CUT_MARKERS) {
                int p = s.indexOf(mk);
                if (p >= 0) { cut = true; buf.setLength(0); return s.substring(0, p); }
            }
            // Keep back the longest tail of s that could start a marker, so a marker split across
            // deltas is still caught. For example, if s ends with "<|im_", 5 chars are held and
            // the rest is emitted.
            int hold = 0;
            for (String mk : CUT_MARKERS) {
                // The cap is length - 1 because a complete marker would already have been found by
                // the loop above.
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
        /**
         * Flushes the held tail at end of stream. The tail is only a marker prefix, but it is
         * checked again in case.
         */
        String finish() {
            if (cut) return "";
            String s = buf.toString(); buf.setLength(0);
            for (String mk : CUT_MARKERS) { int p = s.indexOf(mk); if (p >= 0) return s.substring(0, p); }
            return s;
        }
    }

    private static class McpListResult { String body; String error; }
}
