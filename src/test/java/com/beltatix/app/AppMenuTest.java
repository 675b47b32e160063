/*
 * Drives MainActivity's options menu under Robolectric: the model picker, import and export
 * through the document pickers, share, and git tokens. menu() selects an item by its title and
 * returns the latest dialog, and ok() presses its positive button. Both idle the main looper so
 * toasts and started activities can be checked afterwards. Docs answers the picker's content URIs
 * from the app's cache folder, which lets the import and export bytes be compared on disk.
 */
package com.beltatix.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {

    private Application app;
    private MainActivity a;

    @Before
    public void start() {
        // The started app's MainActivity, whose menu and results are driven directly below.
        a = Host.startApp().get();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the start's own download request
    }

    /** Picks the menu item by its title and returns the dialog it opened, if any. */
    private AlertDialog menu(String title) {
        // RoboMenu collects the items onCreateOptionsMenu adds, so each one can be found by its
        // title.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(m.findMenuItem(title));
        shadowOf(Looper.getMainLooper()).idle();
        // When the item opens no dialog, this is whatever dialog was shown last. Import's call
        // below ignores the return for that reason.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog d) {
        // The idle lets the click handler's toast or started activity appear before the test
        // checks it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The document provider the picker chose from: the files of the app's cache folder. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Serves the cache-folder file named by the URI's last segment, in the mode the resolver
         * asked for, so an export can create its target there.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every URI gets one row whose display name is its last segment, whatever projection
            // was asked.
            MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
            c.addRow(new Object[]{ u.getLastPathSegment() });
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void modelsPickerStoresTheTierThenDownloadsOrLoadsIt() throws Exception {
        AlertDialog d = menu("Models");
        CharSequence[] rows = shadowOf(d).getItems();
        // One row per entry of Models.ALL, in the same order.
        assertEquals(4, rows.length);
        for (int i = 0; i < 4; i++) {
            Models.Variant v = Models.ALL[i];
            String fit = Models.fitClass(v.ramGB, Models.totalRamBytes(app));
            // Each row shows the label with its fit for this device's RAM, and the tier's note.
            assertTrue(rows[i].toString(), rows[i].toString().contains(v.label + " (" + fit + ")"));
            assertTrue(rows[i].toString(), rows[i].toString().contains(v.note));
        }
        shadowOf(d).clickOnItem(0); // 0.5b, not on disk: its download starts
        assertEquals(Models.V05, Models.selected(app));
        // The picker's download request, read from the services started by the click.
        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), dl.getComponent().getClassName());
        assertEquals("0.5b", dl.getStringExtra(DownloadService.EXTRA_VARIANT));

        Models.dir(app).mkdirs(); // 7b on disk (sparse, exact size): loaded, with the caution
        try (RandomAccessFile f = new RandomAccessFile(Models.file(app, Models.V7), "rw")) { f.setLength(Models.V7.bytes); }
        // Row 3 is 7b, as the next assertion confirms.
        shadowOf(menu("Models")).clickOnItem(3);
        assertEquals(Models.V7, Models.selected(app));
        // A file of exact size counts as downloaded, so no download service starts.
        assertNull(shadowOf(app).getNextStartedService());
        // 7b counts as a large model, so the load's toast carries the phone caution.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Models.PHONE_LARGE_CAUTION));
        String h = "";
        // Loading runs on its own thread, so /api/health is polled up to 100 times, 100 ms apart,
        // until it names the 7B model.
        for (int i = 0; i < 100 && !h.contains("Qwen2.5-Coder-7B"); i++, Thread.sleep(100)) h = Host.get("/api/health");
        assertTrue(h, h.contains("\"model\":\"up\",\"modelName\":\"Qwen2.5-Coder-7B\""));
    }

    @Test
    public void importExportAndShareMoveTheBytes() throws Exception {
        // Import: the picked document lands in the workspace under its display name.
        Robolectric.setupContentProvider(Docs.class, "t9.docs");
        Files.write(new File(app.getCacheDir(), "t9-import.txt").toPath(), bytes("imported\n"));
        menu("Import file");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Delivers the picker's result as the system would. The name comes from Docs' query, and
        // the bytes are copied from its openFile.
        shadowOf(a).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://t9.docs/t9-import.txt")));
        assertEquals("Imported t9-import.txt", ShadowToast.getTextOfLatestToast());
        // The import lands at the workspace root under its display name.
        assertArrayEquals(bytes("imported\n"), Files.readAllBytes(new File(Host.workspace(), "t9-import.txt").toPath()));

        // Export: a workspace file copied into the document the user created.
        Host.write("t9menu/out.txt", "exported\n");
        AlertDialog d = menu("Export file");
        ((EditText) shadowOf(d).getView()).setText("t9menu/out.txt");
        // OK checks that the path is a file inside the workspace, then asks the system to create a
        // document titled with the file's name.
        ok(d);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        shadowOf(a).receiveResult(create.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://t9.docs/t9-exported.txt")));
        // The toast names the workspace file, out.txt, not the created document.
        assertEquals("Exported out.txt", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes("exported\n"), Files.readAllBytes(new File(app.getCacheDir(), "t9-exported.txt").toPath()));

        // Share: a content URI another app can open, read access granted.
        // The file is in the server's workspace (Share's check) and the provider's (its read): one folder
        // on a phone, two here when the server started under an earlier test's app.
        for (File ws : new File[]{ Host.workspace(), new File(app.getFilesDir(), "workspace") }) {
            new File(ws, "t9menu").mkdirs();
            Files.write(new File(ws, "t9menu/shared.txt").toPath(), bytes("shared\n"));
        }
        // Drops earlier started activities, so the checks below see only what Share starts.
        shadowOf(a).clearNextStartedActivities();
        d = menu("Share file");
        ((EditText) shadowOf(d).getView()).setText("t9menu/none.txt");
        ok(d);
        assertEquals("No such file in the workspace: t9menu/none.txt", ShadowToast.getTextOfLatestToast());
        // A missing path stops at the toast, so no chooser is started.
        assertNull(shadowOf(a).getNextStartedActivity());
        d = menu("Share file");
        ((EditText) shadowOf(d).getView()).setText("t9menu/shared.txt");
        ok(d);
        // Share starts a chooser, and the SEND intent travels inside it as EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The type comes from the share provider's getType for a .txt name.
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The path is kept segment for segment after the provider's authority.
        assertEquals("content://com.beltatix.app.files/t9menu/shared.txt", uri.toString());
        assertArrayEquals(bytes("shared\n"), app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void gitTokenIsSavedForTheHostAndEmptyRemovesIt() throws Exception {
        // The first round saves the token trimmed, and the second, empty round removes it.
        for (String token : new String[]{ " ghp_t9 ", "" }) {
            AlertDialog d = menu("Git token");
            LinearLayout box = (LinearLayout) shadowOf(d).getView();
            ((EditText) box.getChildAt(0)).setText("T9.Example.com:443");
            ((EditText) box.getChildAt(1)).setText(token);
            ok(d);
            String want = token.isEmpty() ? null : "ghp_t9";
            // The host was typed in mixed case with :443, yet the lookup by the plain lowercase
            // host finds the saved token.
            assertEquals(want, GitTokenKeystore.forApp(app).tokenFor("t9.example.com"));
        }
    }
}
