package com.beltatix.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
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
        a = Host.startApp().get();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices(); // the start's own download request
    }

    /** Picks the menu item by its title and returns the dialog it opened, if any. */
    private AlertDialog menu(String title) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onOptionsItemSelected(m.findMenuItem(title));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Test
    public void modelsPickerStoresTheTierThenDownloadsOrLoadsIt() throws Exception {
        AlertDialog d = menu("Models");
        CharSequence[] rows = shadowOf(d).getItems();
        assertEquals(4, rows.length);
        for (int i = 0; i < 4; i++) {
            Models.Variant v = Models.ALL[i];
            String fit = Models.fitClass(v.ramGB, Models.totalRamBytes(app));
            assertTrue(rows[i].toString(), rows[i].toString().contains(v.label + " (" + fit + ")"));
            assertTrue(rows[i].toString(), rows[i].toString().contains(v.note));
        }
        shadowOf(d).clickOnItem(0); // 0.5b, not on disk: its download starts
        assertEquals(Models.V05, Models.selected(app));
        Intent dl = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), dl.getComponent().getClassName());
        assertEquals("0.5b", dl.getStringExtra(DownloadService.EXTRA_VARIANT));

        Models.dir(app).mkdirs(); // 7b on disk (sparse, exact size): loaded, with the caution
        try (RandomAccessFile f = new RandomAccessFile(Models.file(app, Models.V7), "rw")) { f.setLength(Models.V7.bytes); }
        shadowOf(menu("Models")).clickOnItem(3);
        assertEquals(Models.V7, Models.selected(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Models.PHONE_LARGE_CAUTION));
        String h = "";
        for (int i = 0; i < 100 && !h.contains("Qwen2.5-Coder-7B"); i++, Thread.sleep(100)) h = Host.get("/api/health");
        assertTrue(h, h.contains("\"model\":\"up\",\"modelName\":\"Qwen2.5-Coder-7B\""));
    }

    @Test
    public void importExportAndShareMoveTheBytes() throws Exception {
        // Import: the picked document lands in the workspace under its display name.
        Uri picked = Uri.parse("content://t9.docs/document/42");
        ContentProvider docs = new ContentProvider() { // the document provider the picker chose from
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME });
                c.addRow(new Object[]{ "t9-import.txt" });
                return c;
            }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = "t9.docs";
        docs.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal("t9.docs", docs);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes("imported\n")));
        menu("Import file");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, MainActivity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(bytes("imported\n"), Files.readAllBytes(new File(Host.workspace(), "t9-import.txt").toPath()));

        // Export: a workspace file copied into the document the user created.
        Host.write("t9menu/out.txt", "exported\n");
        AlertDialog d = menu("Export file");
        ((EditText) shadowOf(d).getView()).setText("t9menu/out.txt");
        ok(d);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        File doc = new File(app.getCacheDir(), "t9-exported.txt");
        shadowOf(a).receiveResult(create.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertArrayEquals(bytes("exported\n"), Files.readAllBytes(doc.toPath()));

        // Share: a content URI another app can open, read access granted.
        File shared = new File(app.getFilesDir(), "workspace/t9menu/shared.txt"); // the provider's workspace
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), bytes("shared\n"));
        d = menu("Share file");
        ((EditText) shadowOf(d).getView()).setText("t9menu/shared.txt");
        ok(d);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.beltatix.app.files/t9menu/shared.txt", uri.toString());
        assertArrayEquals(bytes("shared\n"), app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void gitTokenIsSavedForTheHostAndEmptyRemovesIt() throws Exception {
        for (String token : new String[]{ " ghp_t9 ", "" }) {
            AlertDialog d = menu("Git token");
            LinearLayout box = (LinearLayout) shadowOf(d).getView();
            ((EditText) box.getChildAt(0)).setText("T9.Example.com:443");
            ((EditText) box.getChildAt(1)).setText(token);
            ok(d);
            String want = token.isEmpty() ? null : "ghp_t9";
            assertEquals(want, GitTokenKeystore.forApp(app).tokenFor("t9.example.com"));
        }
    }
}
