/*
 * Turns the 7b model choice, thermal status and battery state into an optional warning string, and
 * reads no device state itself.
 */
package com.beltatix.app;

/**
 * Phone-sized guardrails, kept as pure decisions so they are testable. The app reads live
 * state and calls these.
 */
public final class PhoneGuard {
    private PhoneGuard() {}

    /** Battery level (percent) at which we politely warn. */
    public static final int BATTERY_LOW_PCT = 20;
    /** PowerManager.THERMAL_STATUS_SEVERE: the OS itself says it is getting hot. */
    public static final int THERMAL_WARN_AT = 3;

    /** True for the 7b model, which carries a heat and battery notice. */
    public static boolean isLargeModel(Models.Variant v) {
        // Compares by id string, so any Variant whose id is "7b" counts, not only Models.V7.
        return v != null && "7b".equals(v.id);
    }

    /** The one-line warning to say NOW, or null when nothing is worth saying. Never demands
     *  an action; the caller decides whether and how to show it. */
    public static String stateWarning(int thermalStatus, int batteryPct, boolean charging) {
        boolean hot = thermalStatus >= THERMAL_WARN_AT;
        // A negative percentage is never treated as low. 20 without charging is low, while 21, or
        // any level while charging, is not.
        boolean low = batteryPct >= 0 && batteryPct <= BATTERY_LOW_PCT && !charging;
        if (!hot && !low) return null;
        StringBuilder msg = new StringBuilder();
        // When both hold, the message reads "The phone is already hot. The battery is at 15% and
        // is not charging."
        if (hot) msg.append("The phone is already hot.");
        if (low) {
            if (msg.length() > 0) msg.append(' ');
            msg.append("The battery is at ").append(batteryPct).append("% and is not charging.");
        }
        return msg.toString();
    }
}
