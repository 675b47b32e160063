/*
 * Robolectric tests for three Android-facing parts: the share provider serving workspace files,
 * the model download service ending in error or on cancel, and the run service's foreground
 * notice. Each test first runs Host.startApp and then uses the application's own files folder. The
 * download test needs no network, because it expects the fixed remote to be unreachable. It waits
 * for the worker by the thread's name rather than through the service.
 */
package com.beltatix.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidPartsTest {

    private Application app;

    @Before
    public void start() {
        Host.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The path goes into the URI exactly as given, so a caller whose name holds a percent sign
     * encodes it first, as the a%41.txt case does.
     */
    private static Uri shared(String path) { return Uri.parse("content://" + GhostShareProvider.AUTHORITY + "/" + path); }

    /**
     * fail() throws an AssertionError, which catch (Exception) does not take. An open that
     * succeeds therefore still fails the test, and any refusal other than FileNotFoundException
     * fails the assertion.
     */
    private static void refused(ContentResolver cr, String path, String mode) {
        try {
            cr.openFileDescriptor(shared(path), mode).close();
            fail(path + " opened with " + mode);
        } catch (Exception e) {
            assertTrue(path + ": " + e, e instanceof FileNotFoundException);
        }
    }

    @Test
    public void shareProviderServesWorkspaceFilesReadOnly() throws Exception {
        File f = new File(app.getFilesDir(), "workspace/t9parts/notes.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "hello\n".getBytes(StandardCharsets.UTF_8));
        // secret.txt sits beside the workspace folder, not in it, so it is reachable only through
        // a path that climbs out with "..".
        Files.write(new File(app.getFilesDir(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        ContentResolver cr = app.getContentResolver();
        try (Cursor c = cr.query(shared("t9parts/notes.txt"), null, null, null, null)) {
            // Column 0 holds the display name and column 1 the size; "hello\n" is 6 bytes.
            assertTrue(c.moveToFirst());
            assertEquals("notes.txt", c.getString(0));
            assertEquals(6, c.getLong(1));
        }
        assertArrayEquals("hello\n".getBytes(StandardCharsets.UTF_8), cr.openInputStream(shared("t9parts/notes.txt")).readAllBytes());
        // A name holding an escape is the file of that name, decoded once.
        Files.write(new File(f.getParentFile(), "a%41.txt").toPath(), "pct".getBytes(StandardCharsets.UTF_8));
        // Uri.encode turns % into %25 and keeps '/'. The provider must decode once to get
        // a%41.txt; decoding twice would look for aA.txt instead.
        assertArrayEquals("pct".getBytes(StandardCharsets.UTF_8), cr.openInputStream(shared(Uri.encode("t9parts/a%41.txt", "/"))).readAllBytes());
        // Write and read-write modes are refused even for a file that exists in the workspace.
        refused(cr, "t9parts/notes.txt", "w");
        refused(cr, "t9parts/notes.txt", "rw");
        refused(cr, "../secret.txt", "r");
        // A folder in the workspace is refused as well.
        refused(cr, "t9parts", "r");
        // A query outside the workspace gives null rather than an empty cursor.
        assertNull(cr.query(shared("../secret.txt"), null, null, null, null));
        // None of these files exist, so the type comes from the name alone. Case is ignored
        // (.PNG), and a name with no extension is text/plain.
        assertEquals("image/png", cr.getType(shared("a/Logo.PNG")));
        assertEquals("image/jpeg", cr.getType(shared("b.jpeg")));
        assertEquals("application/json", cr.getType(shared("c.json")));
        assertEquals("text/plain", cr.getType(shared("Makefile")));
    }

    @Test
    public void modelDownloadStopsWithAnErrorKeepingThePartialFile() throws Exception {
        File part = Models.part(app, Models.V05);
        part.getParentFile().mkdirs();
        // A 3-byte partial file, so the download would resume rather than start from zero.
        Files.write(part.toPath(), new byte[]{ 1, 2, 3 });
        Intent i = new Intent(app, DownloadService.class).putExtra(DownloadService.EXTRA_VARIANT, "0.5b");
        Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
        // The fixed remote can't be reached here; the worker ends on its own (connect timeout 30 s).
        awaitDownload();
        assertEquals(DownloadService.State.ERROR, DownloadService.state);
        assertFalse(DownloadService.errorText.isEmpty());
        // The failed run leaves the partial file untouched at 3 bytes.
        assertEquals(3, part.length());
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The final notice is read back by its id, 42, after the worker has ended.
        Notification last = shadowOf(nm).getNotification(42);
        assertNotNull("the final notice is gone", last);
        assertEquals("Model download stopped", last.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(last.extras.getString(Notification.EXTRA_TEXT).startsWith(DownloadService.errorText));

        // The notification's Cancel arrives as a start that only flags a running worker.
        Intent cancel = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_CANCEL);
        // No worker is running, so the cancel start changes nothing and the state stays ERROR.
        Robolectric.buildService(DownloadService.class, cancel).create().startCommand(0, 2);
        assertEquals(DownloadService.State.ERROR, DownloadService.state);

        // A partial file already of the full size asks the server for nothing and goes to the
        // checks, which discard this one (all zeros).
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) { f.setLength(Models.V05.bytes); }
        // Same variant intent as before, now with the partial file at the variant's full byte
        // count.
        Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 3);
        awaitDownload();
        assertTrue(DownloadService.errorText, DownloadService.errorText.startsWith("checksum mismatch"));
        assertFalse(part.exists());
    }

    private static void awaitDownload() throws InterruptedException {
        // Joins every live thread named beltatix-download for up to 120 s each. When none is found
        // it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("beltatix-download")) t.join(120000);
    }

    @Test
    public void runNotificationFollowsTheRun() {
        // Clears earlier started services, so the next one read back is the run's.
        shadowOf(app).clearStartedServices();
        RunService.start(app, "  Fix\n\tlogin   bug ");
        Intent i = shadowOf(app).getNextStartedService();
        // The service is built from the exact intent RunService.start sent, so the extras it reads
        // are the real ones.
        RunService s = Robolectric.buildService(RunService.class, i).create().startCommand(0, 1).get();
        assertTrue(RunService.isRunning());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(Supervision.RUN_ID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(Supervision.RUN_CHANNEL, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Supervision.runTitle(), n.extras.getString(Notification.EXTRA_TITLE));
        // The body is built from the cleaned title: runs of spaces, tabs and newlines become one
        // space and the ends are trimmed.
        assertEquals(Supervision.runBody("Fix login bug"), n.extras.getString(Notification.EXTRA_TEXT));
        RunService.stop(app);
        assertFalse(RunService.isRunning());
    }
}
