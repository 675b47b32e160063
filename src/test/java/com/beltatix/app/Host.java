package com.beltatix.app;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.beltatix.stubs.AndroidKeyStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app on this machine: what the phone's installer and OS would
 * do (native folder, key store, starting the services the app asks for), and HTTP to the server.
 */
final class Host {

    /** Gives the app its native folder, the AndroidKeyStore and leave to notify, as the installer, OS and user would. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("beltatix.nativeDir");
        AndroidKeyStoreStandIn.install();
        // The user has allowed the app's notifications, as in the phone's settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** Starts MainActivity (and so the one server of this JVM) as the launcher would. */
    static ActivityController<MainActivity> startApp() {
        prepare();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The running server's workspace folder (it keeps the context of the app that started it). */
    static File workspace() { return MainActivity.server.workspaceDir(); }

    /** Runs for real each service start that Robolectric only recorded. */
    static void runStartedServices(Application app) throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = i.getComponent();
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            Robolectric.buildService(cls, i).create().startCommand(0, 1);
        }
    }

    /** One raw HTTP exchange with the server; returns the whole response, head and body. */
    static String raw(String request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", IdeServer.PORT)) {
            s.setSoTimeout(120000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return buf.toString("UTF-8");
        }
    }

    /** A request from this machine (loopback, so no pairing), answered as "status\nbody". */
    static String call(String method, String path, String json) throws Exception {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        String resp = raw(method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n" + (json == null ? "" : json));
        int sp = resp.indexOf(' ');
        int split = resp.indexOf("\r\n\r\n");
        return resp.substring(sp + 1, sp + 4) + "\n" + resp.substring(split + 4);
    }

    /** Writes a file into the server's workspace directly, as another program would. */
    static File write(String rel, String text) throws Exception {
        File f = new File(workspace(), rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Saves a file through POST /api/file, as the IDE page does. */
    static void save(String path, String content) throws Exception {
        String r = post("/api/file", "{\"path\":" + Json.quote(path) + ",\"content\":" + Json.quote(content) + "}");
        assertTrue(r, r.startsWith("200\n"));
    }

    static String get(String path) throws Exception { return call("GET", path, null); }

    static String post(String path, String json) throws Exception { return call("POST", path, json); }
}
