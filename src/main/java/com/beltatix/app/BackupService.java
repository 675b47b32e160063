/*
 * Packs the workspace into a passphrase-encrypted container, summarises such a container, and
 * restores one through a staging area and an fsynced journal. create walks the workspace with
 * bkCollect into an in-memory zip, passes it to BackupCrypto, and writes the result under backups.
 * inspect and restore decrypt a container whose path safe() confines to the workspace. restore
 * checks limits in one pass and extracts to .beltatix-restore/stage in a second, then writes a
 * begin record and moves each live file to rollback and each staged file into place, journalling
 * every step. reconcile reads that journal to undo a swap that stopped before a done or
 * rolled-back record, and restore calls it before each new staging. Every endpoint replies through
 * the JsonSink, with failures sent as status 400.
 */
package com.beltatix.app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * Workspace backup + restore: encrypt the whole filesystem workspace into a
 * passphrase-protected .ghostbak file in workspace/backups/, and restore one
 * back with a journalled swap that rolls back on failure.
 */
final class BackupService {

    /**
     * Writes a JSON reply to the stream: the two-argument form is used for success replies, and
     * the form with a code is used with 400 for error replies.
     */
    interface JsonSink {
        void send(OutputStream out, String json) throws IOException;
        void send(OutputStream out, int code, String json) throws IOException;
    }

    private final File workspace;
    private final JsonSink sink;
    private final String appVersion;

    /**
     * Margin of 8 MiB (8,388,608 bytes) that must remain free on top of the bytes about to be
     * written.
     */
    static final long SPACE_SLACK = 8L * 1024 * 1024;

    /**
     * Example: usable 100 MiB and needed 92 MiB gives 92 + 8 = 100, which passes; needed 93 MiB
     * fails.
     */
    static boolean enoughSpace(long usable, long needed) {
        return usable >= needed + SPACE_SLACK;
    }

    BackupService(File workspace, JsonSink sink, String appVersion) {
        this.workspace = workspace;
        this.sink = sink;
        this.appVersion = appVersion;
    }

    /**
     * Falls back to toString when the message is null, so an error reply always has some text, at
     * worst the exception's class name.
     */
    private static String msg(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * Rejects control characters (below 32, plus 127) before resolving, then canonicalises the
     * path so that ".." segments and symlinks are resolved before the containment test.
     */
    private File safe(String relative) throws IOException {
        if (relative != null) {
            for (int k = 0; k < relative.length(); k++) {
                char c = relative.charAt(k);
                if (c < 32 || c == 127) throw new IOException("control characters in path");
            }
        }
        File target = new File(workspace, relative).getCanonicalFile();
        String root = workspace.getCanonicalPath();
        String resolved = target.getPath();
        // The separator suffix stops a sibling that shares a prefix from passing. With root /w,
        // the path /w2/x fails because it does not start with "/w/". The root itself is allowed.
        if (!resolved.equals(root) && !resolved.startsWith(root + File.separator))
            throw new IOException("path escapes workspace");
        return target;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8. It is used for both the journal
     * and the backup container text.
     */
    private static String readFile(File f) throws IOException {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        FileInputStream fis = new FileInputStream(f);
        byte[] buf = new byte[8 * 1024];
        int n;
        while ((n = fis.read(buf)) >= 0) baos.write(buf, 0, n);
        fis.close();
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * FileOutputStream without append truncates any existing file, so the content fully replaces
     * it.
     */
    private static void writeFile(File f, String content) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Opens the journal in append mode and fsyncs after each line, so a record is on disk before
     * the step it announces runs. reconcile parses line by line and drops a torn last line.
     */
    private static void journalAppend(File restoreDir, String jsonLine) throws IOException {
        File journal = new File(restoreDir, "journal.jsonl");
        try (FileOutputStream fos = new FileOutputStream(journal, true)) {
            fos.write((jsonLine + "\n").getBytes(StandardCharsets.UTF_8));
            fos.getFD().sync();
        }
    }

    /**
     * Journal and manifest paths always use "/" whatever the platform separator is. For example,
     * "a/b/c.txt" becomes root/a/b/c.txt.
     */
    private static File joinPath(File root, String rel) {
        File f = root;
        for (String part : rel.split("/")) f = new File(f, part);
        return f;
    }

    /**
     * A value that is not a List yields an empty list. Elements are stringified with
     * String.valueOf, so a null element becomes "null".
     */
    private static List<String> strList(Object o) {
        List<String> out = new ArrayList<String>();
        if (o instanceof List) for (Object x : (List<?>) o) out.add(String.valueOf(x));
        return out;
    }

    /**
     * Depth-first walk that collects files only. A null from listFiles (not a directory, or an I/O
     * error) just ends that branch.
     */
    private static void collectFiles(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) collectFiles(k, out);
            else out.add(k);
        }
    }

    // ---- Journal reconcile -------------------------------------------------

    /**
     * Reconcile a leftover in-flight restore journal that never reached a
     * "done" or "rolled-back" marker (torn swap). With a valid begin record,
     * manifest entries are undone in reverse order: a stashed rollback copy is
     * moved back, otherwise an applied file that did not exist before is
     * deleted; then the journalled directories are removed deepest-first if
     * empty. Without a usable begin record, every rollback file is moved back
     * in place. Best-effort / never-throwing: any step that fails is skipped
     * silently and reconcile always completes by wiping the restore directory.
     * A finished journal never triggers an undo.
     */
    void reconcile() {
        // The same directory that restore uses for its stage, rollback and journal.
        File restoreDir = new File(workspace, ".beltatix-restore");
        File journal = new File(restoreDir, "journal.jsonl");
        // Without a journal it returns before the try block, so the finally is skipped and any
        // restore directory is left as it is.
        if (!journal.isFile()) return;
        File rollbackDir = new File(restoreDir, "rollback");
        try {
            String raw = readFile(journal);
            List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
            // Lines are split on "\n", matching the newline that journalAppend adds after each
            // record.
            String[] lines = raw.split("\n");
            for (String line : lines) {
                if (line.trim().isEmpty()) continue;
                try {
                    records.add(Json.obj(Json.parse(line)));
                } catch (Exception skip) { /* torn tail line is dropped */ }
            }
            // A done or rolled-back record anywhere marks the journal finished. If there are
            // several begin records, the last one wins. Applied paths are collected for the delete
            // rule below.
            boolean done = false;
            Map<String, Object> begin = null;
            Set<String> applied = new HashSet<String>();
            for (Map<String, Object> r : records) {
                String op = Json.str(r, "op", "");
                if (op.equals("done") || op.equals("rolled-back")) done = true;
                else if (op.equals("begin")) begin = r;
                else if (op.equals("applied")) applied.add(Json.str(r, "path", ""));
            }
            // Because this return is inside the try, the finally still wipes the restore
            // directory; a finished journal only gets cleaned up.
            if (done) return;

            // Discard a begin record whose lists are malformed.
            if (begin != null && !(begin.get("manifest") instanceof List
                    && begin.get("preexisting") instanceof List
                    && begin.get("dirs") instanceof List)) begin = null;

            if (begin != null) {
                List<String> manifest = strList(begin.get("manifest"));
                Set<String> preexisting = new HashSet<String>(strList(begin.get("preexisting")));
                // (i) undo manifest entries in reverse order
                for (int idx = manifest.size() - 1; idx >= 0; idx--) {
                    String rel = manifest.get(idx);
                    File target = joinPath(workspace, rel);
                    File rolled = joinPath(rollbackDir, rel);
                    try {
                        // A rollback copy means the original was moved out, so the current target
                        // is removed and the original moved back.
                        if (rolled.isFile()) {
                            target.delete();
                            if (target.getParentFile() != null) target.getParentFile().mkdirs();
                            java.nio.file.Files.move(rolled.toPath(), target.toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                        } else if (applied.contains(rel) && !preexisting.contains(rel) && target.isFile()) {
                            target.delete();
                        }
                    } catch (Exception ignore) { /* best-effort */ }
                }
                // (ii) rmdir each journalled dir deepest-first, only if empty
                List<String> dirs = strList(begin.get("dirs"));
                // Sorts by segment count, descending. "a/b" (2 segments) comes before "a" (1), so
                // a child is removed before its parent and the parent can then be empty.
                Collections.sort(dirs, new Comparator<String>() {
                    public int compare(String a, String b) {
                        return Integer.compare(b.split("/").length, a.split("/").length);
                    }
                });
                for (String rel : dirs) {
                    File d = joinPath(workspace, rel);
                    try {
                        // list() returns null for a non-directory, and only empty directories are
                        // deleted. Directories that still hold files stay.
                        String[] left = d.list();
                        if (d.isDirectory() && left != null && left.length == 0) d.delete();
                    } catch (Exception ignore) { /* best-effort */ }
                }
            } else if (rollbackDir.isDirectory()) {
                // No usable begin record: restore every rollback file in place.
                List<File> rolled = new ArrayList<File>();
                // Every file left under rollback is moved back to the same relative path. The path
                // is converted to "/" form so that joinPath can rebuild it.
                collectFiles(rollbackDir, rolled);
                for (File rf : rolled) {
                    String rel = rollbackDir.toPath().relativize(rf.toPath()).toString()
                            .replace(File.separator, "/");
                    File target = joinPath(workspace, rel);
                    try {
                        target.delete();
                        if (target.getParentFile() != null) target.getParentFile().mkdirs();
                        java.nio.file.Files.move(rf.toPath(), target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception ignore) { /* best-effort */ }
                }
            }
        } catch (Exception e) {
            // best-effort: failures are ignored
        } finally {
            // Runs on every path out of the try, including parse failures, so a broken journal
            // cannot block later restores.
            deleteTree(restoreDir);
        }
    }

    // ---- Endpoints ---------------------------------------------------------

    /**
     * Summarise a backup: decrypt it, walk the entries to count files and
     * bytes, check them with ZipGuard, then reply with the container's
     * version, app version and creation time.
     * @see BackupService#create
     */
    void inspect(OutputStream out, byte[] body) {
        try {
            // The request body is a JSON object carrying passphrase and path.
            Map<String, Object> b = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String passphrase = Json.str(b, "passphrase", "");
            File backup = safe(Json.str(b, "path", ""));
            if (!backup.isFile()) throw new IOException("backup file not found");
            // The container is read as JSON text; v, created and appVersion are read from it
            // alongside the encrypted payload.
            String container = readFile(backup);
            Map<String, Object> cont = Json.obj(Json.parse(container));
            long ver = Json.num(cont, "v", 0);
            String created = Json.str(cont, "created", "");

            // A wrong passphrase or a damaged container fails here and ends as a 400 reply.
            byte[] zip = BackupCrypto.decrypt(passphrase, container);
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
            List<String> names = new ArrayList<String>();
            List<Long> sizes = new ArrayList<Long>();
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            int count = 0;
            java.util.zip.ZipEntry z;
            // Entries for which cleanEntry returns null are skipped. Directory entries count
            // toward MAX_ENTRIES but are not listed.
            while ((z = zis.getNextEntry()) != null) {
                String name = ZipGuard.cleanEntry(z.getName());
                if (name == null) continue;
                count++;
                if (count > ZipGuard.MAX_ENTRIES) throw new IOException("backup has too many entries");
                if (z.isDirectory()) { continue; }
                long fileSize = 0;
                // Sizes come from the decompressed bytes actually read, not from the entry header.
                while ((n = zis.read(buf)) > 0) { fileSize += n; }
                names.add(name);
                sizes.add(fileSize);
                total += fileSize;
            }
            zis.close();
            // A non-null result is the rejection message, which becomes the error text.
            String bad = ZipGuard.validate(names, sizes);
            if (bad != null) throw new IOException(bad);

            sink.send(out, "{\"ok\":true,\"version\":" + ver
                    + ",\"appVersion\":" + Json.quote(Json.str(cont, "appVersion", ""))
                    + ",\"files\":" + names.size()
                    + ",\"bytes\":" + total
                    + ",\"created\":" + Json.quote(created) + "}");
        } catch (Exception e) {
            // A failure to send the error reply is swallowed because nothing else can report it.
            try { sink.send(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}"); } catch (Exception se) { }
        }
    }

    /**
     * Walk the workspace, encrypt it and write
     * backups/beltatix-backup-&lt;stamp&gt;.ghostbak. Hidden entries, the
     * top-level backups directory and existing .ghostbak files are skipped.
     * @see BackupCrypto#encrypt
     */
    void create(OutputStream out, byte[] body) throws IOException {
        try {
            Map<String, Object> b = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String passphrase = Json.str(b, "passphrase", "");
            // The length is counted in Java chars, not bytes.
            if (passphrase.length() < 8) throw new IOException("passphrase needs at least 8 characters");

            // Walk the workspace into an in-memory zip.
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(raw);
            List<File> collected = new ArrayList<File>();
            // The file list is built in full before any zipping starts.
            bkCollect(workspace, collected);
            int nfiles = 0; long nbytes = 0;
            for (File f : collected) {
                // URI relativisation yields a "/"-separated entry name. For example,
                // workspace/notes/a.txt becomes "notes/a.txt".
                String rel = workspace.toURI().relativize(f.toURI()).getPath();
                // The running total uses on-disk lengths and is checked before each file is added.
                // With files of 30 MB and 25 MB, the total reaches 55 MB against the
                // 52,428,800-byte cap, and the second file throws.
                nbytes += f.length();
                nfiles++;
                if (nbytes > 50L * 1024 * 1024) throw new IOException("workspace is over the 50 MB backup cap");
                zos.putNextEntry(new java.util.zip.ZipEntry(rel));
                FileInputStream fis = new FileInputStream(f);
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                fis.close();
                zos.closeEntry();
            }
            // Closing writes the zip's central directory, which must happen before
            // raw.toByteArray() is taken.
            zos.close();

            // Local time with no zone, recorded in the container.
            String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
            String container = BackupCrypto.encrypt(passphrase, raw.toByteArray(),
                    nfiles, nbytes, created, appVersion);
            // Check usable space on the workspace volume before writing.
            if (!enoughSpace(workspace.getUsableSpace(), container.length()))
                throw new IOException("not enough free space to write the backup file");

            File backupsDir = new File(workspace, "backups");
            backupsDir.mkdirs();
            // The file name has one-second resolution and is placed under the top-level backups
            // directory that bkCollect skips.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File backupFile = new File(backupsDir, "beltatix-backup-" + stamp + ".ghostbak");
            writeFile(backupFile, container);

            // The reply path uses "/" and is relative to the workspace, the form that inspect and
            // restore take back through safe().
            sink.send(out, "{\"ok\":true"
                    + ",\"path\":" + Json.quote("backups/" + backupFile.getName())
                    + ",\"files\":" + nfiles
                    + ",\"bytes\":" + nbytes
                    + ",\"size\":" + container.length() + "}");
        } catch (Exception e) {
            sink.send(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
        }
    }

    /**
     * Restore: decrypt fully, stage, journal the commit, swap with
     * rollback, then delete the staging tree.
     * @see ZipGuard
     */
    void restore(OutputStream out, byte[] body) throws IOException {
        try {
            Map<String, Object> b = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String passphrase = Json.str(b, "passphrase", "");
            // The backup path is confined to the workspace in the same way as in inspect.
            File backup = safe(Json.str(b, "path", ""));
            if (!backup.isFile()) throw new IOException("backup file not found");

            // Decrypt fully first; pass 1 checks limits without touching disk.
            byte[] zip = BackupCrypto.decrypt(passphrase, readFile(backup));
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
            byte[] buf = new byte[8192];
            int n;
            Set<String> seen = new HashSet<String>();
            long total = 0;
            int count = 0;
            java.util.zip.ZipEntry z;
            while ((z = zis.getNextEntry()) != null) {
                String name = ZipGuard.cleanEntry(z.getName());
                if (name == null) continue;
                // Duplicates are checked after cleanEntry, so two raw names that clean to the same
                // path are rejected.
                if (!seen.add(name)) throw new IOException("backup has a duplicate entry: " + name);
                count++;
                if (count > ZipGuard.MAX_ENTRIES) throw new IOException("backup has too many entries");
                if (z.isDirectory()) continue;
                long fileSize = 0;
                // The per-entry cap is checked while reading, so an oversized entry is stopped
                // without being fully inflated.
                while ((n = zis.read(buf)) > 0) {
                    fileSize += n;
                    if (fileSize > ZipGuard.MAX_ENTRY_BYTES)
                        throw new IOException("backup entry too large: " + name);
                }
                total += fileSize;
                if (total > ZipGuard.MAX_TOTAL_BYTES)
                    throw new IOException("backup expands past the 512 MB restore cap");
            }
            zis.close();
            // The free-space check uses the decompressed total plus SPACE_SLACK.
            if (!enoughSpace(workspace.getUsableSpace(), total))
                throw new IOException("not enough free space to restore this backup");

            File restoreDir = new File(workspace, ".beltatix-restore");
            File stage = new File(restoreDir, "stage");
            File rollback = new File(restoreDir, "rollback");
            // Reconcile must run before the wipe below; otherwise rollback copies from an
            // unfinished earlier restore would be deleted before being moved back.
            reconcile();                  // recover any prior torn restore
            deleteTree(restoreDir);       // nuke stale + garbage
            // This also creates the restore directory, which journalAppend needs before the begin
            // record.
            stage.mkdirs();

            // Pass 2: extract into staging through the same traversal checks;
            // sizes collected for ZipGuard.validate.
            List<String> manifest = new ArrayList<String>();
            List<Long> sizes = new ArrayList<Long>();
            try {
                // Pass 2 reads the same in-memory bytes again, so it sees exactly the entries that
                // pass 1 checked.
                zis = new ZipInputStream(new ByteArrayInputStream(zip));
                seen = new HashSet<String>();
                total = 0;
                count = 0;
                while ((z = zis.getNextEntry()) != null) {
                    String name = ZipGuard.cleanEntry(z.getName());
                    if (name == null) continue;
                    if (!seen.add(name)) throw new IOException("backup has a duplicate entry: " + name);
                    count++;
                    if (count > ZipGuard.MAX_ENTRIES) throw new IOException("backup has too many entries");
                    File dest = stage;
                    // Each entry is staged under stage at its cleaned relative path.
                    for (String seg : name.split("/")) dest = new File(dest, seg);
                    if (z.isDirectory()) {
                        // Directory entries exist only in staging. They are not added to the
                        // manifest, so empty directories from the backup are not moved into the
                        // workspace.
                        dest.mkdirs();
                        continue;
                    }
                    if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
                    long fileSize = 0;
                    // try-with-resources closes the file even when the cap throws mid-write.
                    try (FileOutputStream fos = new FileOutputStream(dest)) {
                        while ((n = zis.read(buf)) > 0) {
                            fos.write(buf, 0, n);
                            fileSize += n;
                            // per-entry cap, checked again while writing
                            if (fileSize > ZipGuard.MAX_ENTRY_BYTES)
                                throw new IOException("backup entry too large: " + name);
                        }
                    }
                    // The manifest keeps zip order, which drives both the swap and the
                    // reverse-order undo.
                    manifest.add(name);
                    sizes.add(fileSize);
                    total += fileSize;
                    if (total > ZipGuard.MAX_TOTAL_BYTES)
                        throw new IOException("backup expands past the 512 MB restore cap");
                }
                zis.close();
                String verdict = ZipGuard.validate(manifest, sizes);
                if (verdict != null) throw new IOException(verdict);

                // The canonical workspace is resolved once for the per-target check in the swap
                // loop.
                File canonicalWorkspace = workspace.getCanonicalFile();

                // Transaction commit: manifest record fsynced before any swap.
                List<String> preexisting = new ArrayList<String>();
                Set<String> dirs = new LinkedHashSet<String>();
                // Records files already present and every ancestor directory not yet present. For
                // "a/b/c.txt" with no "a", both "a" and "a/b" are journalled. The LinkedHashSet
                // drops repeats and keeps first-seen order.
                for (String rel : manifest) {
                    if (joinPath(workspace, rel).isFile()) preexisting.add(rel);
                    String[] segs = rel.split("/");
                    StringBuilder ancestor = new StringBuilder();
                    for (int i = 0; i < segs.length - 1; i++) {
                        if (i > 0) ancestor.append("/");
                        ancestor.append(segs[i]);
                        if (!new File(workspace, ancestor.toString()).isDirectory())
                            dirs.add(ancestor.toString());
                    }
                }
                // The begin record is built as a single line with each string passed through
                // Json.quote, so it stays one journal record.
                StringBuilder begin = new StringBuilder("{\"op\":\"begin\",\"manifest\":[");
                for (int i = 0; i < manifest.size(); i++) {
                    if (i > 0) begin.append(",");
                    begin.append(Json.quote(manifest.get(i)));
                }
                begin.append("],\"preexisting\":[");
                for (int i = 0; i < preexisting.size(); i++) {
                    if (i > 0) begin.append(",");
                    begin.append(Json.quote(preexisting.get(i)));
                }
                begin.append("],\"dirs\":[");
                int di = 0;
                for (String d : dirs) { if (di++ > 0) begin.append(","); begin.append(Json.quote(d)); }
                begin.append("]}");
                // Once this record is on disk, reconcile can undo by manifest. Without it,
                // reconcile falls back to moving every rollback file back.
                journalAppend(restoreDir, begin.toString());

                // Swap: journal and move the existing file aside, journal
                // "applied", then move the staged file into place.
                List<String> applied = new ArrayList<String>();
                try {
                    for (String rel : manifest) {
                        // The live, staged and rollback paths are built from the same segments, so
                        // each file's stash mirrors its workspace location.
                        File target = workspace;
                        File staged = stage;
                        File stashed = rollback;
                        for (String seg : rel.split("/")) {
                            target = new File(target, seg);
                            staged = new File(staged, seg);
                            stashed = new File(stashed, seg);
                        }
                        // Creates the missing ancestors that were journalled under dirs.
                        if (target.getParentFile() != null) target.getParentFile().mkdirs();
                        // The check runs after the parents exist, on the canonical target, so it
                        // sees where the path actually resolves, including through symlinked
                        // directories.
                        if (!PathCheck.inside(canonicalWorkspace, target.getCanonicalFile()))
                            throw new IOException("restore target escapes workspace: " + rel);
                        // An existing file is moved to rollback. reconcile later detects the stash
                        // by the presence of that copy.
                        if (target.isFile()) {
                            if (stashed.getParentFile() != null) stashed.getParentFile().mkdirs();
                            journalAppend(restoreDir,
                                    "{\"op\":\"moved-out\",\"path\":" + Json.quote(rel) + "}");
                            java.nio.file.Files.move(target.toPath(), stashed.toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                        // reconcile deletes a target only when an applied record exists and the
                        // path is not preexisting.
                        journalAppend(restoreDir,
                                "{\"op\":\"applied\",\"path\":" + Json.quote(rel) + "}");
                        // Added before the move, so when the move fails the rollback below still
                        // puts back the original just moved aside; the target it deletes is then
                        // absent, or a directory that a file delete leaves alone.
                        applied.add(rel);
                        // REPLACE_EXISTING lets the staged file overwrite whatever is still at the
                        // target.
                        java.nio.file.Files.move(staged.toPath(), target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception swapFail) {
                    // Rollback: undo applied newest-first, then mark the journal
                    // so a later reconcile skips it.
                    for (int i = applied.size() - 1; i >= 0; i--) {
                        String rel = applied.get(i);
                        File target = workspace;
                        File stashed = rollback;
                        for (String seg : rel.split("/")) {
                            target = new File(target, seg);
                            stashed = new File(stashed, seg);
                        }
                        try {
                            target.delete();
                            if (stashed.isFile()) {
                                if (target.getParentFile() != null) target.getParentFile().mkdirs();
                                java.nio.file.Files.move(stashed.toPath(), target.toPath(),
                                        StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (Exception ignore) { }
                    }
                    // The marker makes a later reconcile treat this journal as finished. A failure
                    // to write it is ignored.
                    try { journalAppend(restoreDir, "{\"op\":\"rolled-back\"}"); } catch (Exception ignore) { }
                    // The catch below wipes the restore directory, and the outer catch turns the
                    // failure into a 400 reply.
                    throw new IOException("restore failed and was rolled back: " + msg(swapFail));
                }
                // The done marker is written only after every manifest entry has been swapped.
                journalAppend(restoreDir, "{\"op\":\"done\"}");
            } catch (Throwable t) {
                // Any failure after staging began wipes the restore directory.
                deleteTree(restoreDir);
                // Precise rethrow: exceptions reach the final catch and become a 400 reply, while
                // Errors propagate to the caller.
                throw t;
            }

            // Success: residue cleanup (done marker precedes it; reconcile
            // treats a done journal as finished, so this is safe).
            deleteTree(restoreDir);
            // total is the decompressed byte sum from pass 2.
            sink.send(out, "{\"ok\":true,\"files\":" + manifest.size()
                    + ",\"bytes\":" + total + ",\"staged\":true}");
        } catch (Exception e) {
            sink.send(out, 400, "{\"error\":" + Json.quote(msg(e)) + "}");
        }
    }

    /**
     * Recursion passes child File objects, so the reference test against workspace matches only
     * the top level; backups directories deeper down are still walked.
     */
    private void bkCollect(File dir, List<File> out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            // This also skips the .beltatix-restore directory, so journal and staging files never
            // end up in a backup.
            if (k.getName().startsWith(".")) continue;                       // hidden entries
            if (dir == workspace && k.getName().equals("backups") && k.isDirectory()) continue;
            if (k.isDirectory()) bkCollect(k, out);
            else {
                // Container files are skipped at any depth.
                if (k.getName().endsWith(".ghostbak")) continue;
                out.add(k);
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories.
     * Failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }
}
