package com.beltatix.app;

import android.content.Context;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Packages the bundled git toolchain: unpacking the git templates asset zip,
 *  building the exec-path symlink farm, assembling the environment, and the actual
 *  spawn helpers behind every git API. */
final class GitSupport {

    interface Runner {
        Result run(List<String> argv, File cwd, int timeoutSec, Map<String, String> extraEnv) throws IOException;
    }

    static final class Result {
        int code; String stdout; String stderr; long ms;
    }

    static Result result(int code, String stdout, String stderr, long ms) {
        Result r = new Result();
        r.code = code; r.stdout = stdout; r.stderr = stderr; r.ms = ms;
        return r;
    }

    private static String msg(Exception e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }

    private final Context ctx;
    private final File workspace;
    private final Runner runner;

    GitSupport(Context ctx, File workspace, Runner runner) {
        this.ctx = ctx; this.workspace = workspace; this.runner = runner;
    }

    private static void deleteRecursive(File f) throws IOException {
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteRecursive(k); }
        if (f.exists() && !f.delete()) throw new IOException("could not delete " + f.getName());
    }

    File gitTemplatesDir() { return new File(ctx.getFilesDir(), "git-templates"); }
    File gitExecDir() { return new File(ctx.getFilesDir(), "gitexec"); }

    /**
     * Shipped as a .so, so the installer puts it in nativeLibraryDir, where it is executed from.
     */
    String gitBin() { return new File(ctx.getApplicationInfo().nativeLibraryDir, "libgitbin.so").getAbsolutePath(); }

    /** Unpacks the git templates asset into private storage (unless the version
     *  marker is present) and builds the exec-path symlink farm. Idempotent. */
    synchronized boolean ensureGitAssets() {
        File dir = gitTemplatesDir();
        // The marker name carries the toolchain version, so a new name forces a full re-unpack.
        File marker = new File(dir, ".ready-2.56");
        if (!marker.isFile()) {
            ZipInputStream zin = null;
            try {
                // Old contents are wiped so files from a previous version cannot linger next to
                // new ones.
                if (dir.exists()) deleteRecursive(dir);
                dir.mkdirs();
                zin = new ZipInputStream(ctx.getAssets().open("git-templates.zip"));
                ZipEntry e; byte[] buf = new byte[16384];
                while ((e = zin.getNextEntry()) != null) {
                    File out = new File(dir, e.getName());
                    // Entries whose path resolves outside dir are skipped rather than written.
                    if (!PathCheck.inside(dir, out)) continue; // zip-slip guard
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    if (out.getParentFile() != null) out.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n; while ((n = zin.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
                zin.close();
                // The marker is written last, so an unpack that is interrupted or fails is redone
                // on the next call.
                FileOutputStream mk = new FileOutputStream(marker);
                mk.write(1); mk.close();
            } catch (Exception err) {
                if (zin != null) {
                    try { zin.close(); } catch (Exception ignored) {}
                }
                return false;
            }
        }
        // Exec-path farm: every builtin is a symlink to one of the bundled
        // native binaries.
        try {
            File execDir = gitExecDir();
            execDir.mkdirs();
            String nativeLib = ctx.getApplicationInfo().nativeLibraryDir;
            // Every builtin resolves through GIT_EXEC_PATH. The http and https helpers are a
            // separate binary.
            String[][] pairs = {
                {"git", "libgitbin.so"},
                {"git-upload-pack", "libgitbin.so"},
                {"git-receive-pack", "libgitbin.so"},
                {"git-upload-archive", "libgitbin.so"},
                {"git-remote-http", "libgitremotehttp.so"},
                {"git-remote-https", "libgitremotehttp.so"},
            };
            for (String[] p : pairs) {
                File link = new File(execDir, p[0]);
                // Links are made when missing. A dangling one (left when the native folder moves on
                // an update) is removed first. A failure is ignored here and only shows up later
                // when git cannot start a helper.
                if (!link.exists()) {
                    link.delete();
                    try { Os.symlink(new File(nativeLib, p[1]).getAbsolutePath(), link.getAbsolutePath()); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) { }
        return true;
    }

    Map<String, String> gitEnv() {
        Map<String, String> env = new HashMap<>();
        // Lets the bundled binaries find their shared libraries in the same directory.
        env.put("LD_LIBRARY_PATH", ctx.getApplicationInfo().nativeLibraryDir);
        env.put("GIT_EXEC_PATH", gitExecDir().getAbsolutePath());
        env.put("GIT_TEMPLATE_DIR", gitTemplatesDir().getAbsolutePath());
        // No system config is read, and HOME puts the global config in private storage. Both
        // pagers are "cat" so output never waits on a pager.
        env.put("GIT_CONFIG_NOSYSTEM", "1");
        env.put("HOME", ctx.getFilesDir().getAbsolutePath());
        env.put("GIT_PAGER", "cat");
        env.put("PAGER", "cat");
        return env;
    }

    Result gitRun(List<String> args, Map<String, String> env) throws IOException {
        if (!ensureGitAssets()) throw new IOException("git assets could not be unpacked");
        List<String> argv = new ArrayList<>();
        argv.add(gitBin());
        argv.addAll(args);
        Map<String, String> e = gitEnv();
        // Caller entries override the defaults above.
        if (env != null) e.putAll(env);
        try { return runner.run(argv, workspace, 30, e); }
        catch (IOException err) {
            // Only a failure to spawn throws. A non-zero git exit comes back in Result.code.
            throw new IOException("bundled git failed to start on this device: " + msg(err));
        }
    }

    Result gitRun(List<String> args) throws IOException { return gitRun(args, null); }

    /** Credential helper: git runs this per prompt with argv[1] being
     *  "Username for ..." or "Password for ...". The script itself holds no
     *  secret; the token is read from the environment. */
    private File askpassFile() {
        File f = new File(ctx.getFilesDir(), "askpass.sh");
        // Written once, and an existing file is reused as it is. A write that fails is removed,
        // so the next call writes it again.
        if (!f.exists()) {
            try {
                FileOutputStream fos = new FileOutputStream(f);
                // A Username prompt gets "x-access-token" and any other prompt gets the token. The
                // token only ever sits in that one process's environment.
                fos.write("#!/bin/sh\ncase \"$1\" in\n*Username*) echo \"x-access-token\" ;;\n*) echo \"$BELTATIX_GH_TOKEN\" ;;\nesac\n"
                        .getBytes(StandardCharsets.UTF_8));
                fos.close();
                // revoke read/write for everyone, then grant them back to the owner
                f.setReadable(false, false);
                f.setReadable(true, true);
                f.setWritable(false, false);
                f.setWritable(true, true);
                // setExecutable(boolean) applies to the owner only, so the file ends up usable by
                // the owner alone.
                f.setExecutable(true);
            } catch (Exception e) { f.delete(); }
        }
        return f;
    }

    /** Repo name from a clone URL. Strips ".git" and trailing slashes and takes
     *  the last non-empty segment: "https://github.com/llvm/llvm-project.git/" ->
     *  "llvm-project"; "git@github.com:llvm/llvm-project.git" ->
     *  "llvm-project". Returns "" when there is none. */
    static String repoNameFromUrl(String url) {
        String u = url == null ? "" : url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (u.endsWith(".git")) u = u.substring(0, u.length() - 4);
        // Splitting on ":" as well as "/" handles the scp-style "host:owner/repo" form. "/" or ""
        // yields "".
        String[] parts = u.split("[/:]");
        for (int i = parts.length - 1; i >= 0; i--) if (!parts[i].isEmpty()) return parts[i];
        return "";
    }

    /** Network git op (clone/fetch/push) with optional one-shot token auth. */
    Result gitNetRun(List<String> args, String token, int timeoutSec) throws IOException {
        if (!ensureGitAssets()) throw new IOException("git assets could not be unpacked");
        List<String> argv = new ArrayList<>();
        argv.add(gitBin());
        argv.addAll(args);
        Map<String, String> e = gitEnv();
        e.put("GIT_TERMINAL_PROMPT", "0"); // no hang waiting for a tty
        if (token != null && !token.isEmpty()) {
            e.put("GIT_ASKPASS", askpassFile().getAbsolutePath());
            // The token is added only when non-empty, so without one git gets no askpass and fails
            // instead of prompting.
            e.put("BELTATIX_GH_TOKEN", token);
        }
        try { return runner.run(argv, workspace, timeoutSec, e); }
        catch (IOException err) {
            throw new IOException("bundled git failed to start on this device: " + msg(err));
        }
    }

    static List<String> cloneArgs(String repoUrl, String target, boolean full, int depth) {
        List<String> args = new ArrayList<>();
        args.add("clone");
        if (!full) {
            args.add("--depth");
            // A depth of 0 or less becomes 1. Shallow clones also fetch a single branch, while
            // full clones take all history.
            args.add(String.valueOf(depth > 0 ? depth : 1));
            args.add("--single-branch");
        }
        args.add(repoUrl);
        args.add(target);
        return args;
    }

    static List<String> gitArgs(String... args) {
        List<String> l = new ArrayList<>();
        for (String a : args) l.add(a);
        return l;
    }
}
