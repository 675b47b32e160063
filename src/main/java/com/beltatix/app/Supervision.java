/*
 * Holds the notification text, channel ids and notification ids for agent runs and approvals, plus
 * two yes-or-no decisions about notifying. None of it calls Android, so everything can be tested
 * on the JVM.
 */
package com.beltatix.app;

/**
 * User supervision for agent runs: notification copy, channel ids and the pure permission
 * and notify decisions, kept free of Android calls so they are testable on the JVM.
 */
public final class Supervision {
    /** Approval notification channel ID. */
    public static final String APPROVAL_CHANNEL = "beltatix-approvals";

    /** User-facing channel name in system settings. */
    public static final String APPROVAL_CHANNEL_NAME = "BeltaTix approvals";

    /** One latest approval notification; a newer approval replaces the older alert. */
    public static final int APPROVAL_ID = 2202;

    /** Intent extra for an approval. */
    public static final String EXTRA_APPROVAL = "com.beltatix.app.extra.APPROVAL";

    /** Low-importance foreground-service channel for running agents. */
    public static final String RUN_CHANNEL = "beltatix-running";

    /** User-facing running-task channel name in system settings. */
    public static final String RUN_CHANNEL_NAME = "BeltaTix agent runs";

    /** Separate from approval so run progress cannot replace a pending approval. */
    public static final int RUN_ID = 2203;

    /** Longest task title shown in a notification. */
    public static final int TITLE_MAX = 80;

    private Supervision() {}

    /** Collapses whitespace and bounds the title for notification text. */
    public static String cleanTitle(String title) {
        // Null and whitespace-only titles both become the same default.
        if (title == null) return "An agent task";
        // Any run of whitespace, including newlines and tabs, collapses to a single space. For
        // example, "  Fix\n\tlogin   bug " becomes "Fix login bug".
        String out = title.replaceAll("\\s+", " ").trim();
        if (out.isEmpty()) return "An agent task";
        // The title is cut to 80 characters and then trimmed, so a cut that lands just after a
        // space leaves no trailing space and can give fewer than 80.
        return out.length() > TITLE_MAX ? out.substring(0, TITLE_MAX).trim() : out;
    }

    /** Fixed user-facing approval title. */
    public static String approvalTitle() {
        return "Approval waiting";
    }

    /** Names the task that is waiting for approval. */
    public static String approvalBody(String title) {
        return cleanTitle(title) + " is waiting for your approval.";
    }

    /** Fixed foreground-service title; the body carries the task. */
    public static String runTitle() {
        return "Agent running";
    }

    /** Names the running task and what happens if Android closes the app. */
    public static String runBody(String title) {
        return cleanTitle(title) + " is running. If Android closes the app, the run stops safely and can be resumed from the Tasks panel.";
    }

    /** Before API 33 there is no runtime notification permission; Android enforces it afterward. */
    public static boolean permissionGranted(int sdkInt, boolean runtimePermissionGranted) {
        // At SDK 32 this is always true, and from SDK 33 it follows the runtime flag.
        return sdkInt < 33 || runtimePermissionGranted;
    }

    /** Notify only when the app is not in view and notifications are allowed. */
    public static boolean shouldNotify(boolean appVisible, boolean runtimeNotificationAllowed) {
        // Returns false whenever the app is visible, even if notifications are allowed.
        return !appVisible && runtimeNotificationAllowed;
    }
}
