/*
 * Lists four fixed model tiers, each with its file name, download location, exact byte size,
 * digest and RAM estimate, and chooses which one the app should use. fitClass rates a tier's RAM
 * estimate against the device's total RAM, and recommended keeps the largest non-7b tier rated
 * "fits". selected combines the saved preference, that recommendation and ready(), which checks
 * what is already on disk. Model files sit under filesDir/model, and each tier has its own partial
 * download file.
 */
package com.beltatix.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The local model catalogue: size tiers of Qwen2.5-Coder. Smaller = faster replies and runs
 * on weaker devices; larger = smarter code. The 7b tier is only chosen deliberately.
 */
public final class Models {

    /**
     * Immutable description of one tier. ready() compares the on-disk length with bytes, and
     * fitClass reads ramGB.
     */
    public static final class Variant {
        public final String id;        // e.g. "1.5b"
        public final String label;     // e.g. "Qwen2.5-Coder-1.5B"
        public final String fileName;  // on-disk name inside <files>/model
        public final String url;       // download URL (bartowski GGUF)
        public final long bytes;       // EXACT size = download integrity check
        public final String sha256;    // SHA-256 of the file
        public final String note;      // user-facing tradeoff line for the picker
        public final double ramGB;     // practical RAM headroom, not just file size

        Variant(String id, String label, String fileName, String url, long bytes,
                String sha256, String note, double ramGB) {
            this.id = id; this.label = label; this.fileName = fileName; this.url = url;
            this.bytes = bytes; this.sha256 = sha256; this.note = note; this.ramGB = ramGB;
        }
        /**
         * Integer division truncates. For V15, 986048800 / 1048576 is 940.37, so the result is
         * 940.
         */
        public int mb() { return (int) (bytes / (1024L * 1024L)); }
    }

    public static final Variant V05 = new Variant(
            "0.5b", "Qwen2.5-Coder-0.5B", "qwen2.5-coder-0.5b-q4_k_m.gguf",
            "https://huggingface.co/bartowski/Qwen2.5-Coder-0.5B-Instruct-GGUF/resolve/main/Qwen2.5-Coder-0.5B-Instruct-Q4_K_M.gguf",
            397808288L,
            "0128e77564e43d40682f82d7ebe8a9abdf0c24c8f55fa85629f8cc156b1b6560",
            "Sprinter - fastest replies and autocomplete, about 0.7 GB RAM. Fine for small "
            + "edits and questions; rough edges on hard code.", 0.7);

    public static final Variant V15 = new Variant(
            "1.5b", "Qwen2.5-Coder-1.5B", "qwen2.5-coder-1.5b-q4_k_m.gguf",
            "https://huggingface.co/bartowski/Qwen2.5-Coder-1.5B-Instruct-GGUF/resolve/main/Qwen2.5-Coder-1.5B-Instruct-Q4_K_M.gguf",
            986048800L,
            "f530705d447660a4336c329981af164b471b60b974b1d808d57e8ec9fe23b239",
            "Balanced - about 1.5 GB RAM, suits any modern phone", 1.5);

    public static final Variant V3 = new Variant(
            "3b", "Qwen2.5-Coder-3B", "qwen2.5-coder-3b-q4_k_m.gguf",
            "https://huggingface.co/bartowski/Qwen2.5-Coder-3B-Instruct-GGUF/resolve/main/Qwen2.5-Coder-3B-Instruct-Q4_K_M.gguf",
            1929903360L,
            "3da3afe6cf5c674ac195803ea0dd6fee7e1c228c2105c1ce8c66890d1d4ab460",
            "Smarter - about 2.6 GB RAM, best on phones with 6 GB or more", 2.6);

    public static final Variant V7 = new Variant(
            "7b", "Qwen2.5-Coder-7B", "qwen2.5-coder-7b-q4_k_m.gguf",
            "https://huggingface.co/bartowski/Qwen2.5-Coder-7B-Instruct-GGUF/resolve/main/Qwen2.5-Coder-7B-Instruct-Q4_K_M.gguf",
            4683074336L,
            "1664fccab734674a50763490a8c6931b70e3f2f8ec10031b54806d30e5f956b6",
            "Max - the desktop-class model. About 5.5 GB RAM while running, so only for phones with 8 GB or more. Slow, but the smartest brain in this store.",
            5.5);

    public static final String PHONE_LARGE_CAUTION =
            "Large for a phone: expect heat and fast battery drain.";

    /** Every tier, smallest first - the order shown in the picker. */
    public static final Variant[] ALL = { V05, V15, V3, V7 };
    private Models() {}

    /**
     * A null or unknown id falls back to V15, because equals with null is false.
     */
    public static Variant byId(String id) {
        for (Variant v : ALL) if (v.id.equals(id)) return v;
        return V15;
    }

    /**
     * Total RAM is taken in GiB. On an 8 GiB device, 3b needs 2.6, which is at most 4.8, so it
     * "fits". 7b needs 5.5, which is above 4.8 but at most 7.2, so it is "tight".
     */
    public static String fitClass(double usableRamGB, long totalRamBytes) {
        // The -1 that totalRamBytes returns on failure lands here as "unknown".
        if (usableRamGB <= 0 || totalRamBytes <= 0) return "unknown";
        double total = totalRamBytes / 1073741824.0;
        if (usableRamGB <= total * 0.6) return "fits";
        if (usableRamGB <= total * 0.9) return "tight";
        return "too-big";
    }

    public static Variant recommended(long totalRamBytes) {
        // When RAM is unknown, the mid tier is used.
        if (totalRamBytes <= 0) return V15;
        Variant best = null;
        // ALL runs smallest first, so the last tier that fits is the largest. At 4 GiB the limit
        // is 2.4, giving V15. At 2 GiB the limit is 1.2, giving V05. At 1 GiB nothing fits and the
        // result is V05.
        for (Variant v : ALL) {
            if (v == V7) continue; // Max is always an explicit choice
            if ("fits".equals(fitClass(v.ramGB, totalRamBytes))) best = v;
        }
        return best == null ? V05 : best;
    }

    public static long totalRamBytes(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return -1L;
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // -1 is the sentinel that fitClass and recommended treat as unknown.
            return info.totalMem > 0 ? info.totalMem : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    private static final String PREFS = "beltatix";

    /** The chosen variant: explicit choice, else recommended when present, else any downloaded copy. */
    public static Variant selected(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("modelVariant", null);
        // An explicit choice wins even when that tier is not downloaded.
        if (id != null) return byId(id);
        Variant recommended = recommended(totalRamBytes(ctx));
        if (ready(ctx, recommended)) return recommended;
        if (ready(ctx, V15)) return V15;
        Variant fallback = null;
        // ALL is smallest first, so the last assignment leaves the largest ready non-7b tier.
        for (Variant v : ALL) if (v != V7 && ready(ctx, v)) fallback = v; // largest downloaded non-Max
        if (fallback != null) return fallback;
        if (ready(ctx, V7)) return V7; // a downloaded Max still beats a missing recommended tier
        // With nothing on disk, the recommendation is returned so that it becomes the tier to
        // download.
        return recommended;
    }

    public static void select(Context ctx, String id) {
        // The id is stored as given, and byId later maps an unknown id to V15.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("modelVariant", id).apply();
    }

    public static File dir(Context ctx) { return new File(ctx.getFilesDir(), "model"); }
    public static File file(Context ctx, Variant v) { return new File(dir(ctx), v.fileName); }
    /** Each variant downloads to ITS OWN resumable part, so switching variants never deletes progress. */
    public static File part(Context ctx, Variant v) {
        // V15 uses "model.gguf.part" and every other tier uses "model-<id>.part", for example
        // "model-3b.part", so no two tiers share a partial file.
        return new File(dir(ctx), v == V15 ? "model.gguf.part" : ("model-" + v.id + ".part"));
    }

    /** True when a complete, size-verified copy of this variant is on disk. */
    public static boolean ready(Context ctx, Variant v) {
        File f = file(ctx, v);
        // Only the length is compared here; the sha256 field is not checked.
        return f.exists() && f.length() == v.bytes;
    }
}
