/*
 * Runs one model download at a time in a foreground service and publishes its progress through
 * static volatile fields that the activity reads. onStartCommand either raises a cancel flag or,
 * when no worker thread is alive, picks the variant, resets the shared state, goes foreground with
 * a wake lock and starts runDownload on a worker thread. runDownload resumes a partial file with
 * an HTTP Range request, checks its length and SHA-256, and renames it into place. It hands the
 * outcome to finish, which sets the state, swaps the ongoing notice for a final one or removes it,
 * and stops the service.
 */
package com.beltatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads the selected AI model in a FOREGROUND service with a persistent
 * notification, so the download keeps running when the activity is left:
 * the user can leave the app, come back any time, and the UI simply follows
 * {@link #state}.
 */
public class DownloadService extends Service {

    /**
     * RUNNING is set in onStartCommand, and finish is the only place that moves the state to DONE,
     * ERROR or CANCELLED; IDLE is only the value before the first start.
     */
    public enum State { IDLE, RUNNING, DONE, ERROR, CANCELLED }

    /**
     * Sent as the action of the notification's Cancel intent, so onStartCommand treats it as a
     * cancel request rather than a start.
     */
    public static final String ACTION_CANCEL = "com.beltatix.app.action.CANCEL_DOWNLOAD";
    public static final String EXTRA_VARIANT = "com.beltatix.app.extra.VARIANT";

    private static final String CHANNEL = "beltatix_downloads";
    /**
     * Shared by the ongoing progress notice and the final notice, so each one replaces the one
     * before it.
     */
    private static final int NOTIF_ID = 42;

    /** Live state, read by the activity while it is visible. */
    public static volatile State state = State.IDLE;
    /**
     * Written by onStartCommand and the worker thread; volatile lets another thread see each new
     * value without locking.
     */
    public static volatile long bytesDone = 0;
    public static volatile long totalBytes = 0;
    /**
     * Cleared on each new start and replaced only when finish gets a non-null message.
     */
    public static volatile String errorText = "";

    /**
     * Raised from the main thread by a cancel intent and checked by the worker after each read, so
     * a cancel takes effect at the next chunk; a stalled read can delay it up to the read timeout.
     */
    private volatile boolean cancelRequested = false;

    public static boolean isRunning() { return state == State.RUNNING; }

    /** Start (or join) the download of this variant. */
    public static void start(Context ctx, Models.Variant v) {
        Intent i = new Intent(ctx, DownloadService.class);
        // Only the variant id travels in the intent; onStartCommand looks the variant up again
        // with Models.byId.
        i.putExtra(EXTRA_VARIANT, v.id);
        // From API 26 a service started this way must call startForeground soon, which
        // onStartCommand does before launching the worker.
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /**
     * Per-run state set in onStartCommand before the worker starts; expectedBytes and expectedSha
     * come from the variant and drive the resume, length and checksum checks.
     */
    private PowerManager.WakeLock wl;
    private Thread worker;
    private Models.Variant variant;
    private long expectedBytes;
    private String expectedSha;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel intent only raises the flag; the worker deletes the part file and calls finish,
        // so nothing is stopped here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            return START_NOT_STICKY;
        }
        // A start while the worker is alive joins the running download instead of launching a
        // second one.
        if (worker != null && worker.isAlive()) return START_STICKY;
        String id = intent != null ? intent.getStringExtra(EXTRA_VARIANT) : null;
        // A null intent, as the system delivers when it recreates a sticky service, or one without
        // the extra falls back to the variant Models.selected returns.
        variant = id != null ? Models.byId(id) : Models.selected(this);
        expectedBytes = variant.bytes;
        expectedSha = variant.sha256;
        // Published before the worker runs so the UI can show the total at once.
        totalBytes = expectedBytes;
        cancelRequested = false;
        state = State.RUNNING;
        errorText = "";
        // pct -1 draws an indeterminate bar until the first progress update.
        startForeground(NOTIF_ID, buildNotification("Starting…", -1));
        acquireWakeLock();
        worker = new Thread(this::runDownload, "beltatix-download");
        worker.start();
        // START_STICKY asks the system to recreate the service after it is killed; the null intent
        // that follows is handled above.
        return START_STICKY;
    }

    private void runDownload() {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            Models.dir(this).mkdirs();
            File part = Models.part(this, variant);
            // Resume point is the bytes already in the part file: with 120 MB on disk the request
            // carries Range: bytes=125829120-.
            long offset = part.exists() ? part.length() : 0;
            // A part file longer than the expected size is discarded and the download starts from
            // zero.
            if (offset > expectedBytes) { part.delete(); offset = 0; }
            bytesDone = offset;
            // A partial file already of the full size (the checks or the rename were cut short)
            // asks the server for nothing and goes straight to the checks below.
            boolean whole = offset == expectedBytes;

            // When whole is true the connection is opened but never connected, so no request is
            // sent.
            conn = (HttpURLConnection) new URL(variant.url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            if (!whole) conn.connect();
            // whole stands in as a 206 so the checks below treat it like a finished resume.
            int code = whole ? HttpURLConnection.HTTP_PARTIAL : conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new Exception("server returned HTTP " + code);
            }
            // A 200 answer to a Range request carries the full body, so appending it to the
            // existing bytes would corrupt the file.
            if (code == HttpURLConnection.HTTP_OK && offset > 0) {
                // the server ignored the Range header: restart from zero
                part.delete();
                offset = 0;
                bytesDone = 0;
            }

            in = whole ? new ByteArrayInputStream(new byte[0]) : conn.getInputStream();
            // Appends only when resuming; offset 0 truncates any leftover file.
            out = new FileOutputStream(part, offset > 0);
            byte[] buf = new byte[65536];
            int n;
            long lastUi = 0;
            // read returns -1 at end of stream; in the whole case the empty stream ends the loop
            // at once.
            while ((n = in.read(buf)) >= 0) {
                // Cancelling deletes the part file, so a cancelled download restarts from zero
                // next time.
                if (cancelRequested) {
                    out.close();
                    in.close();
                    part.delete();
                    finish(State.CANCELLED, null);
                    return;
                }
                out.write(buf, 0, n);
                offset += n;
                bytesDone = offset;
                long now = System.currentTimeMillis();
                // Throttled to about one notice per second; lastUi starts at 0 so the first chunk
                // updates at once.
                if (now - lastUi > 1000) {
                    notifyProgress(offset);
                    lastUi = now;
                }
            }
            out.close();
            in.close();

            // A short body keeps the part file so a later start can resume from it.
            if (offset != expectedBytes) {
                throw new Exception("connection ended at " + offset + " of " + expectedBytes
                        + " bytes - reopen BeltaTix to resume");
            }
            // Hashes the whole file from disk, including bytes kept from earlier runs; on a
            // mismatch the file is deleted because resuming would keep the bad bytes.
            if (!sha256(part).equalsIgnoreCase(expectedSha)) {
                part.delete();
                throw new Exception("checksum mismatch - the download was corrupt and has been discarded. Start the download again.");
            }
            // The model appears under its final name only after both the length and hash checks
            // pass.
            if (!part.renameTo(Models.file(this, variant))) {
                throw new Exception("could not move model into place");
            }
            finish(State.DONE, null);
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so finish still records an
            // error text.
            finish(State.ERROR, String.valueOf(e.getMessage()));
        } finally {
            // A failed read leaves both streams open; closing one twice does nothing.
            try { if (out != null) out.close(); } catch (Exception ignored) { }
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Runs on the worker thread: the state is written first, then the wake lock is released and
     * the service stops itself; DONE and ERROR leave a dismissible notice, CANCELLED removes it.
     */
    private void finish(State s, String err) {
        state = s;
        if (err != null) errorText = err;
        releaseWakeLock();
        // Leaving the foreground removes the notice under NOTIF_ID, so it comes before the final one.
        stopForeground(true);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (s == State.DONE) {
            nm.notify(NOTIF_ID, buildFinalNotification("Model downloaded",
                    "Open BeltaTix - the IDE will load it now."));
        } else if (s == State.ERROR) {
            nm.notify(NOTIF_ID, buildFinalNotification("Model download stopped",
                    err + " Reopen BeltaTix to resume."));
        } else {
            nm.cancel(NOTIF_ID);
        }
        stopSelf();
    }

    // ── notifications ───────────────────────────────────────────────────

    private void ensureChannel() {
        // Channels exist only from API 26; below that the builder is made without one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created once; later calls find the channel and leave its settings as they are.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Model download",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Progress of the one-time AI model download");
            nm.createNotificationChannel(ch);
        }
    }

    private Notification.Builder builder() {
        ensureChannel();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
        // copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        b.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        b.setSmallIcon(android.R.drawable.stat_sys_download);
        b.setContentTitle("BeltaTix model download");
        return b;
    }

    private Notification buildNotification(String text, int pct) {
        Notification.Builder b = builder();
        b.setContentText(text);
        b.setOngoing(true);
        // The bar runs to 1000, giving tenths of a percent; a negative pct gives an indeterminate
        // bar.
        if (pct >= 0) b.setProgress(1000, pct, false);
        else b.setProgress(0, 0, true);
        Intent cancel = new Intent(this, DownloadService.class);
        cancel.setAction(ACTION_CANCEL);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel",
                PendingIntent.getService(this, 1, cancel, flags));
        return b.build();
    }

    private Notification buildFinalNotification(String title, String text) {
        Notification.Builder b = builder();
        b.setContentTitle(title);
        b.setContentText(text);
        b.setSmallIcon(android.R.drawable.stat_sys_download_done);
        // The final notice can be swiped away and clears itself when tapped.
        b.setOngoing(false);
        b.setAutoCancel(true);
        return b.build();
    }

    private void notifyProgress(long done) {
        // Per mille: 314572800 of 524288000 bytes gives 314572800 * 1000 / 524288000 = 600, drawn
        // as 60 %.
        int pct = (int) (done * 1000 / expectedBytes);
        // Whole mebibytes rounded down: 1572864 bytes shows as 1 MB.
        String text = (done / 1048576) + " MB of " + (expectedBytes / 1048576) + " MB";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(NOTIF_ID, buildNotification(text, pct));
    }

    // ── misc ────────────────────────────────────────────────────────────

    private static String sha256(File f) throws Exception {
        // Streams the file through SHA-256 and returns the digest as 64 lowercase hex characters;
        // the caller compares ignoring case.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream in = new FileInputStream(f);
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        in.close();
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beltatix:download");
            // The three-hour timeout (10800000 ms) lets the lock lapse by itself if finish is
            // never reached.
            wl.acquire(3 * 60 * 60 * 1000L);
        } catch (Exception e) { }
    }

    private void releaseWakeLock() {
        try {
            // The isHeld check keeps a second call, or one after the timeout, from throwing.
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception e) { }
        wl = null;
    }

    @Override
    public void onDestroy() {
        // Releases again here in case the service is destroyed without finish having run.
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
