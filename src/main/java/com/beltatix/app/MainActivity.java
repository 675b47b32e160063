package com.beltatix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorbenor.app.LlamaBrain;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

/**
 * The start: runs the one IdeServer of this process and shows the IDE page in a WebView.
 * Loads the selected model tier when it is on disk, else starts its download. Its options menu
 * picks the model tier, moves single files in and out of the workspace and keeps git tokens.
 */
public class MainActivity extends Activity {

    static final String IDE_URL = "http://127.0.0.1:" + IdeServer.PORT + "/";

    // One brain and one server per process; the server binds a fixed port and has no stop.
    static LlamaBrain brain;
    static IdeServer server;
    private static volatile boolean loading = false;
    // True while this screen is resumed; approval notices are posted only while it is out of view.
    static volatile boolean visible = false;

    // Options menu items, and the request codes of the two document pickers.
    private static final int MODELS = 1, IMPORT = 2, EXPORT = 3, SHARE = 4, GIT_TOKEN = 5;

    private WebView web;
    // The workspace file that Export copies once the user has created the target document.
    private File exportFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Models.Variant v = Models.selected(this);
        synchronized (MainActivity.class) {
            if (server == null) {
                brain = new LlamaBrain();
                server = new IdeServer(getApplicationContext(), brain, v.label);
            }
        }
        try {
            server.start();
        } catch (Exception e) {
            say("The IDE server could not start: " + e.getMessage());
        }
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Keeps the page clear of the system bars; the action bar sits above the content view.
        web.setFitsSystemWindows(true);
        setContentView(web);
        web.loadUrl(IDE_URL);
        if (Models.ready(this, v)) loadModel(v);
        else DownloadService.start(this, v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // The finished-download notice brings the user back here to load the new model.
        Models.Variant v = Models.selected(this);
        if (DownloadService.state == DownloadService.State.DONE && !brain.isLoaded() && Models.ready(this, v)) {
            loadModel(v);
        }
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /** Loads the tier into the brain off the main thread, then names it to the server. */
    void loadModel(final Models.Variant v) {
        if (loading) return;
        loading = true;
        if (PhoneGuard.isLargeModel(v)) {
            String warning = PhoneGuard.stateWarning(thermalStatus(), batteryPct(), charging());
            say((warning == null ? "" : warning + " ") + Models.PHONE_LARGE_CAUTION);
        }
        final String path = Models.file(this, v).getAbsolutePath();
        new Thread(new Runnable() {
            public void run() {
                boolean ok = brain.load(path, Runtime.getRuntime().availableProcessors());
                if (ok) server.setModelName(v.label);
                else {
                    final String err = brain.loadError();
                    runOnUiThread(new Runnable() {
                        public void run() { say("The model could not be loaded: " + err); }
                    });
                }
                loading = false;
            }
        }, "beltatix-model-load").start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MODELS, 0, "Models");
        menu.add(0, IMPORT, 0, "Import file");
        menu.add(0, EXPORT, 0, "Export file");
        menu.add(0, SHARE, 0, "Share file");
        menu.add(0, GIT_TOKEN, 0, "Git token");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MODELS: pickModel(); return true;
            case IMPORT:
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT);
                return true;
            case EXPORT:
                askPath("Export file", p -> {
                    exportFile = workspaceFile(p);
                    if (exportFile == null) { say("No such file in the workspace: " + p); return; }
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                            .putExtra(Intent.EXTRA_TITLE, new File(p).getName()), EXPORT);
                });
                return true;
            case SHARE: askPath("Share file", this::share); return true;
            case GIT_TOKEN: gitToken(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Lists the tiers with their fit for this device; the chosen one is loaded or downloaded. */
    private void pickModel() {
        long ram = Models.totalRamBytes(this);
        String[] rows = new String[Models.ALL.length];
        for (int i = 0; i < rows.length; i++) {
            Models.Variant v = Models.ALL[i];
            rows[i] = v.label + " (" + Models.fitClass(v.ramGB, ram) + ")\n" + v.note;
        }
        new AlertDialog.Builder(this).setTitle("Models").setItems(rows, (d, i) -> {
            Models.Variant v = Models.ALL[i];
            Models.select(this, v.id);
            if (Models.ready(this, v)) loadModel(v);
            else DownloadService.start(this, v);
        }).show();
    }

    /** Asks for a workspace path, then hands it on. */
    private void askPath(String title, Consumer<String> then) {
        EditText path = new EditText(this);
        path.setHint("Workspace path, e.g. src/main.py");
        new AlertDialog.Builder(this).setTitle(title).setView(path)
                .setPositiveButton("OK", (d, w) -> then.accept(path.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    /** Sends a workspace file to another app through GhostShareProvider, read access granted. */
    private void share(String path) {
        if (workspaceFile(path) == null) { say("No such file in the workspace: " + path); return; }
        Uri uri = Uri.parse("content://" + GhostShareProvider.AUTHORITY + "/" + Uri.encode(path, "/"));
        Intent send = new Intent(Intent.ACTION_SEND).setType(getContentResolver().getType(uri))
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, "Share file"));
    }

    /** Saves a host's git token in the key-store-sealed store; an empty token removes it. */
    private void gitToken() {
        EditText host = new EditText(this), token = new EditText(this);
        host.setHint("Host, e.g. github.com");
        token.setHint("Token (empty removes it)");
        token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(host);
        box.addView(token);
        new AlertDialog.Builder(this).setTitle("Git token").setView(box).setPositiveButton("Save", (d, w) -> {
            String h = host.getText().toString().trim(), t = token.getText().toString().trim();
            try {
                if (t.isEmpty()) GitTokenKeystore.forApp(this).remove(h);
                else GitTokenKeystore.forApp(this).put(h, t);
                say(t.isEmpty() ? "Token removed for " + h : "Token saved for " + h);
            } catch (Exception e) {
                say("The token could not be saved: " + e.getMessage());
            }
        }).setNegativeButton("Cancel", null).show();
    }

    /** Copies the picked document into the workspace, or the workspace file into the created one. */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri doc = data.getData();
        try {
            if (request == IMPORT) {
                // The last name segment only, so a provider's name can't lead out of the workspace.
                String name = new File(displayName(doc)).getName();
                try (InputStream in = getContentResolver().openInputStream(doc);
                     OutputStream out = new FileOutputStream(new File(server.workspaceDir(), name))) {
                    copy(in, out);
                }
                say("Imported " + name);
            } else if (request == EXPORT && exportFile != null) {
                try (InputStream in = new FileInputStream(exportFile);
                     OutputStream out = getContentResolver().openOutputStream(doc)) {
                    copy(in, out);
                }
                say("Exported " + exportFile.getName());
            }
        } catch (Exception e) {
            say("The file could not be copied: " + e.getMessage());
        }
    }

    private String displayName(Uri doc) {
        try (Cursor c = getContentResolver().query(doc, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        }
        return String.valueOf(doc.getLastPathSegment());
    }

    /** The file at this workspace path, or null when there is none inside the workspace. */
    private static File workspaceFile(String path) {
        File f = new File(server.workspaceDir(), path);
        try {
            return f.isFile() && PathCheck.inside(server.workspaceDir(), f) ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private int thermalStatus() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && Build.VERSION.SDK_INT >= 29 ? pm.getCurrentThermalStatus() : 0;
    }

    private int batteryPct() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return bm != null ? bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
    }

    private boolean charging() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        return bm != null && bm.isCharging();
    }

    private void say(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
