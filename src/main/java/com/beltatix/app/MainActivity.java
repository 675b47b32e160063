package com.beltatix.app;

import android.app.Activity;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorbenor.app.LlamaBrain;

/**
 * The start: runs the one IdeServer of this process and shows the IDE page in a WebView.
 * Loads the selected model tier when it is on disk, else starts its download.
 */
public class MainActivity extends Activity {

    static final String IDE_URL = "http://127.0.0.1:" + IdeServer.PORT + "/";

    // One brain and one server per process; the server binds a fixed port and has no stop.
    static LlamaBrain brain;
    static IdeServer server;
    private static volatile boolean loading = false;

    private WebView web;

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
        // The finished-download notice brings the user back here to load the new model.
        Models.Variant v = Models.selected(this);
        if (DownloadService.state == DownloadService.State.DONE && !brain.isLoaded() && Models.ready(this, v)) {
            loadModel(v);
        }
    }

    /** Loads the tier into the brain off the main thread, then names it to the server. */
    void loadModel(final Models.Variant v) {
        if (loading) return;
        loading = true;
        if (PhoneGuard.isLargeModel(v)) {
            String now = PhoneGuard.stateWarning(thermalStatus(), batteryPct(), charging());
            say((now == null ? "" : now + " ") + Models.PHONE_LARGE_CAUTION);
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
