/*
 * Keeps an ongoing notification up while an agent run is alive and tracks that state in a static
 * flag. start and stop wrap the intents, onStartCommand sets the flag and promotes the service to
 * the foreground, and onDestroy or stop clear the flag again. The notification text comes from
 * Supervision, and tapping it opens MainActivity. notifyApproval posts Supervision's approval notice
 * beside it.
 */
package com.beltatix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps an ongoing notification up while an agent run is alive.
 * It performs no work itself.
 */
public class RunService extends Service {

    /** Intent extra carrying the task title. */
    public static final String EXTRA_TITLE = "com.beltatix.app.extra.RUN_TITLE";

    /**
     * Volatile because it is written in service callbacks and read through isRunning from other
     * threads.
     */
    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void start(Context context, String title) {
        try {
            Intent intent = new Intent(context, RunService.class);
            intent.putExtra(EXTRA_TITLE, title);
            // From API 26 a background start must use startForegroundService, after which the
            // service has to call startForeground promptly, which onStartCommand does.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {
            // Failing to show the notification does not stop the caller.
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, RunService.class));
        } catch (Exception ignored) {
            // Stopping an already-stopped service has no correctness consequence.
        }
        // The flag is cleared right away instead of waiting for onDestroy.
        running = false;
    }

    /**
     * Posts the approval notice for a task that waits for the user, unless the app is in view or
     * notices aren't allowed. Tapping it opens MainActivity with the task's id.
     */
    public static void notifyApproval(Context context, String id, String title) {
        try {
            boolean granted = context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (!Supervision.shouldNotify(MainActivity.visible, Supervision.permissionGranted(Build.VERSION.SDK_INT, granted))) return;
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(Supervision.APPROVAL_CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(Supervision.APPROVAL_CHANNEL,
                        Supervision.APPROVAL_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            }
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    Supervision.APPROVAL_ID,
                    new Intent(context, MainActivity.class).putExtra(Supervision.EXTRA_APPROVAL, id),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(Supervision.APPROVAL_ID, new Notification.Builder(context, Supervision.APPROVAL_CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(Supervision.approvalTitle())
                    .setContentText(Supervision.approvalBody(title))
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build());
        } catch (Exception ignored) {
            // As with start, a notice that can't be shown does not stop the caller.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = null;
        // A sticky restart can deliver a null intent, so the title stays null and cleanTitle
        // supplies the default text.
        if (intent != null) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        // Set before startForeground and reset in the catch if the promotion is refused.
        running = true;
        try {
            startForeground(Supervision.RUN_ID, buildNotification(title));
            // START_STICKY asks the system to recreate the service after it is killed.
            return START_STICKY;
        } catch (Exception ignored) {
            // Foreground start refused: drop the running state and stop.
            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String title) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing. Its importance is low, so the ongoing
        // notice is quiet.
        if (nm != null && nm.getNotificationChannel(Supervision.RUN_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    Supervision.RUN_CHANNEL,
                    Supervision.RUN_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
        }
        // RUN_ID is the request code. FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                Supervision.RUN_ID,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, Supervision.RUN_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(Supervision.runTitle())
                .setContentText(Supervision.runBody(title))
                .setOngoing(true)
                .setContentIntent(pending)
                .build();
    }
}
