/*
 * Covers encrypted workspace backups and the recovery of a restore that stopped partway. The first
 * test goes through the HTTP routes: it writes a file, backs it up, changes the file and restores
 * the backup, checking the passphrase rules along the way. The second test builds workspaces by
 * hand with torn(), a restore journal and a rollback copy, then runs BackupService.reconcile on
 * each and checks which files it puts back or removes.
 */
package com.beltatix.app;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Each torn workspace gets its own folder here, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() {
        Host.startApp();
    }

    @Test
    public void backupIsCreatedInspectedAndRestored() throws Exception {
        File a = new File(Host.workspace(), "t3bak/a.txt");
        assertTrue(Host.post("/api/file", "{\"path\":\"t3bak/a.txt\",\"content\":\"one\"}").startsWith("200\n"));
        // A seven-character passphrase is one short of the minimum of 8.
        String r = Host.post("/api/backup/create", "{\"passphrase\":\"1234567\"}");
        assertTrue(r, r.startsWith("400\n") && r.contains("at least 8"));
        r = Host.post("/api/backup/create", "{\"passphrase\":\"t3-pass-word\"}");
        assertTrue(r, r.startsWith("200\n"));
        String path = new JSONObject(r.substring(4)).getString("path");
        // Backups are written inside the workspace, under backups/ with a .ghostbak extension.
        assertTrue(path, path.startsWith("backups/") && path.endsWith(".ghostbak"));

        r = Host.post("/api/backup/inspect", "{\"path\":\"" + path + "\",\"passphrase\":\"t3-pass-word\"}");
        JSONObject info = new JSONObject(r.substring(4));
        assertTrue(r, r.startsWith("200\n") && info.getInt("version") == 2 && info.getInt("files") >= 1);
        assertEquals("3.27.0", info.getString("appVersion"));

        // The file changes after the backup, so a restore has something visible to undo.
        write(a, "two");
        r = Host.post("/api/backup/restore", "{\"path\":\"" + path + "\",\"passphrase\":\"wrong-pass-word\"}");
        // A wrong passphrase fails before anything is written: a.txt still reads "two".
        assertTrue(r, r.startsWith("400\n") && r.contains("wrong passphrase"));
        assertEquals("two", read(a));
        r = Host.post("/api/backup/restore", "{\"path\":\"" + path + "\",\"passphrase\":\"t3-pass-word\"}");
        assertTrue(r, r.startsWith("200\n") && r.contains("\"ok\":true"));
        assertEquals("one", read(a));
        // A successful restore leaves no .beltatix-restore working folder behind.
        assertFalse(new File(Host.workspace(), ".beltatix-restore").exists());
        // The backup file is removed so runs don't pile them up in the workspace.
        new File(Host.workspace(), path).delete();
    }

    @Test
    public void tornRestoreJournalIsReconciledAtStart() throws Exception {
        // The begin record names the files to restore, which of them existed before, and the
        // folders the restore created. Then a.txt is moved to rollback and both files are applied.
        String begin = "{\"op\":\"begin\",\"manifest\":[\"a.txt\",\"d/n.txt\"],\"preexisting\":[\"a.txt\"],"
                + "\"dirs\":[\"d\"]}\n{\"op\":\"moved-out\",\"path\":\"a.txt\"}\n{\"op\":\"applied\",\"path\":\"a.txt\"}\n"
                + "{\"op\":\"applied\",\"path\":\"d/n.txt\"}\n";
        // Torn mid-swap (with a torn last line): the old a.txt comes back, the new d/n.txt and d go.
        File ws = torn(begin + "{\"op\":\"do");
        // With no done record the restore is rolled back: a.txt gets its rollback copy, and d goes
        // because the journal lists it as created.
        reconcile(ws);
        assertEquals("old", read(new File(ws, "a.txt")));
        assertFalse(new File(ws, "d").exists());
        assertFalse(new File(ws, ".beltatix-restore").exists());
        // A finished journal undoes nothing.
        ws = torn(begin + "{\"op\":\"done\"}\n");
        // A done record marks the swap as complete, so the new contents stay.
        reconcile(ws);
        assertEquals("new", read(new File(ws, "a.txt")));
        assertTrue(new File(ws, "d/n.txt").isFile());
        assertFalse(new File(ws, ".beltatix-restore").exists());
        // Without a begin record every rollback copy goes back in place.
        ws = torn("{\"op\":\"moved-out\",\"path\":\"a.txt\"}\n");
        // With no begin record the new files can't be told apart, so only the rollback copy is
        // restored and d/n.txt stays.
        reconcile(ws);
        assertEquals("old", read(new File(ws, "a.txt")));
        assertTrue(new File(ws, "d/n.txt").isFile());
    }

    /** A workspace left as a restore that swapped a.txt and added d/n.txt, with this journal. */
    private File torn(String journal) throws Exception {
        File ws = tmp.newFolder();
        write(new File(ws, "a.txt"), "new");
        write(new File(ws, "d/n.txt"), "new");
        write(new File(ws, ".beltatix-restore/rollback/a.txt"), "old");
        write(new File(ws, ".beltatix-restore/journal.jsonl"), journal);
        return ws;
    }

    /** What IdeServer.start runs first, on a BackupService built as IdeServer's constructor builds it. */
    private static void reconcile(File ws) {
        new BackupService(ws, null, IdeServer.VERSION).reconcile();
    }

    private static void write(File f, String s) throws Exception {
        // Parent folders are created first because paths such as d/n.txt and
        // .beltatix-restore/rollback/a.txt are nested.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
