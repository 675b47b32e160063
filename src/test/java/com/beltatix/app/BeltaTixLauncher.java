package com.beltatix.app;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;

/**
 * The start command (see README): runs MainActivity under Robolectric and keeps the app serving
 * http://127.0.0.1:18763/ until stopped. Not a test; surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class BeltaTixLauncher {

    @Test
    public void serve() throws Exception {
        Application app = Host.prepare();
        // The model weights can't be fetched here: a sparse file of the tier's exact size stands
        // in for a finished download.
        Models.Variant v = Models.selected(app);
        Models.dir(app).mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(Models.file(app, v), "rw")) { f.setLength(v.bytes); }
        Host.startApp();
        System.out.println("BeltaTix is serving http://127.0.0.1:" + IdeServer.PORT + "/ (Ctrl-C stops it)");
        while (true) {
            Host.runStartedServices(app);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(500);
        }
    }
}
