package com.beltatix.app;

import android.content.Context;
import android.content.res.AssetManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class IdeServer {

    private final File workspace;
    private final Context ctx;

    private static final Pattern IDENT_PAT;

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
        // The -1 limit keeps trailing empty strings, so a final newline survives the rejoin below,
        // which adds no separator after the last element.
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
        // Only an identifier selection is matched as a whole word. Any other expression is
        // replaced as a plain substring everywhere it occurs.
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
                // This counts non-overlapping hits left to right, the same way String.replace
                // substitutes them, so total matches the edits made.
                while ((pos = lines[i].indexOf(expr, pos)) >= 0) { cnt++; pos += expr.length(); }
                if (cnt > 0) {
                    out[i] = lines[i].replace(expr, name);
                    total += cnt;
                }
            }
            // The declaration anchors on the first line whose text actually changed, not merely
            // the first line with a match.
            if (cnt > 0 && firstEdited < 0 && !out[i].equals(lines[i])) firstEdited = i;
        }
        if (total == 0) throw new IOException("Expression not found.");
        String src = lines[firstEdited];
        int ind = 0;
        while (ind < src.length() && Character.isWhitespace(src.charAt(ind))) ind++;
        String indent = src.substring(0, ind);
        String decl = python ? indent + name + " = " + expr
                             : indent + "const " + name + " = " + expr + ";";
        StringBuilder nb = new StringBuilder();
        for (int i = 0; i < out.length; i++) {
            // The declaration goes directly above the first edited line and copies its
            // indentation. For example, "    x = a + b" with name n and expr "a + b" becomes "
            // const n = a + b;" followed by "    x = n".
            if (i == firstEdited) nb.append(decl).append('\n');
            nb.append(out[i]);
            if (i < out.length - 1) nb.append('\n');
        }
        String newContent = nb.toString();
        Map<String, Object> r = new HashMap<>();
        List<String[]> changes = new ArrayList<>();
        // The result is a planned change of {path, old content, new content}; the file is not
        // written here.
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
            // The path is taken as workspace-relative with '/' separators, e.g. "pkg/mod.py"
            // becomes module "pkg.mod".
            String oldMod = fromPath.substring(0, fromPath.length() - 3).replace('/', '.');
            String newMod = toPath.substring(0, toPath.length() - 3).replace('/', '.');
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(
                "^(\\s*(?:import|from)\\s+)" + java.util.regex.Pattern.quote(oldMod) + "(?=[\\s.]|$)");
            for (File f : files) {
                // URI relativize yields a '/'-separated workspace-relative path that can be
                // compared directly with fromPath.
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
                // The specifier is computed per importer because it depends on the importer's
                // directory. When it stays the same, nothing needs rewriting.
                if (oldSpec.equals(newSpec)) continue;
                String c = readFile(f);
                String c2 = c;
                // Only exact quoted specifiers in single or double quotes are counted and
                // replaced.
                int n = countOccurrences(c, "'" + oldSpec + "'") + countOccurrences(c, "\"" + oldSpec + "\"");
                if (n > 0) {
                    c2 = c2.replace("'" + oldSpec + "'", "'" + newSpec + "'")
                           .replace("\"" + oldSpec + "\"", "\"" + newSpec + "\"");
                    changes.add(new String[]{rel, c, c2});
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
        // Example: importer "src/app/main.js" and target "src/lib/util.js" give common=1, one
        // "../", then "lib/util", so the result is "../lib/util". Importer "main.js" and target
        // "util.js" give "./util". Only a .js suffix is dropped; .mjs stays.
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
            // Falls back to a plain rename when an atomic move fails, and removes the temp file if
            // that rename also fails.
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
            // Children go first so a directory is empty before its own delete. A path that does
            // not exist is not an error.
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
        java.io.InputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        out.close();
        in.close();
    }

    /** Walk dir's subtree in name order at each level, files only,
     *  paths relative to base. */
    private static void gatherEcoFiles(File dir, File base, List<File> files, List<String> paths) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        // Sorting by name gives the same file order on every call, whatever order listFiles
        // returns.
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
        // With no length given, the header omits Content-Length, and the body ends when the
        // connection closes.
        if (length >= 0) h.append("Content-Length: ").append(length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        // Writes lock on the stream so a header, a body and SSE events from different threads do
        // not interleave.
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
        // The blank line ("\n\n") ends one server-sent event.
        s.append("data: ").append("{\"choices\":[{\"delta\":{\"content\":")
         .append(Json.quote(content)).append("}}]}").append("\n\n");
        synchronized (out) { out.write(s.toString().getBytes(StandardCharsets.UTF_8)); out.flush(); }
    }

    private static String queryParam(String query, String key) {
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            // The first matching key wins. A part with no '=' or an empty key is ignored. A value
            // that fails to decode is returned raw, and a missing key gives "".
            if (eq > 0 && part.substring(0, eq).equals(key)) {
                try { return java.net.URLDecoder.decode(part.substring(eq + 1), "UTF-8"); }
                catch (Exception e) { return part.substring(eq + 1); }
            }
        }
        return "";
    }

    private static String msg(Exception e) {
        // Some exceptions carry no message, so the class name from toString is used instead.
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
        // The marker is written only after every entry is extracted. A crash or error leaves no
        // marker, so the next call wipes the directory and extracts again.
        File marker = new File(home, ".ready-3.14.8");
        if (marker.isFile()) return true;
        ZipInputStream zis = null;
        try {
            // Any partial earlier extraction is removed first, so the home directory never mixes
            // old and new files.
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
                FileOutputStream os = new FileOutputStream(target);
                int n;
                while ((n = zis.read(buf)) > 0) os.write(buf, 0, n);
                os.close();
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
        // The native library directory serves as both the module path and the shared-library path
        // for the interpreter started from pythonBin.
        env.put("PYTHONPATH", nativeDir);
        // Stops the interpreter from writing .pyc files.
        env.put("PYTHONDONTWRITEBYTECODE", "1");
        env.put("LD_LIBRARY_PATH", nativeDir);
        env.put("HOME", ctx.getFilesDir().getAbsolutePath());
        env.put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
        return env;
    }

    private static class ProcResult { int code; String stdout; String stderr; long ms; }

    private ProcResult runProcess(List<String> argv, File cwd, int timeoutSec,
                                  Map<String, String> env) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        if (cwd != null) pb.directory(cwd);
        if (env != null) pb.environment().putAll(env);
        final long t0 = System.currentTimeMillis();
        final Process proc = pb.start();
        // Closing stdin gives the child EOF at once instead of letting it wait for input.
        try { proc.getOutputStream().close(); } catch (Exception ignored) {} // no stdin

        final ByteArrayOutputStream outB = new ByteArrayOutputStream();
        final ByteArrayOutputStream errB = new ByteArrayOutputStream();
        final int LIMIT = 64 * 1024;
        Thread tOut = new Thread(new Runnable() { public void run() {
            // Both pipes are drained on their own threads so the child never blocks on a full pipe
            // buffer. Reading continues past LIMIT and the extra bytes are dropped. The size check
            // comes before each write, so stdout can reach 64 KiB plus up to 8191 bytes.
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
        // Polls every 50 ms. With timeoutSec 0 the loop never runs and the process is killed
        // straight away. An interrupt ends the wait and is handled as a timeout.
        while (System.currentTimeMillis() < deadline) {
            try { res.code = proc.exitValue(); finished = true; break; }
            catch (IllegalThreadStateException running) {
                try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
            }
        }
        // A timed-out run reports code -1, and the note is appended to stderr even when the 32 KiB
        // stderr cap is already reached.
        if (!finished) {
            proc.destroy();
            res.code = -1;
            synchronized (errB) { errB.write(("\n[timed out after " + timeoutSec + "s - killed]").getBytes(StandardCharsets.UTF_8)); }
        }
        // Waits at most 2 s per reader, so a grandchild still holding the pipes cannot stall the
        // call.
        try { tOut.join(2000); } catch (Exception ignored) {}
        try { tErr.join(2000); } catch (Exception ignored) {}
        res.stdout = new String(outB.toByteArray(), StandardCharsets.UTF_8);
        res.stderr = new String(errB.toByteArray(), StandardCharsets.UTF_8);
        res.ms = System.currentTimeMillis() - t0;
        return res;
    }

}
