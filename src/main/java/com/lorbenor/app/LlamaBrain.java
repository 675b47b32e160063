package com.lorbenor.app;

import java.nio.charset.StandardCharsets;

/** Thin Java-side guard over the offline LLM JNI brain.
 *
 *  The static initializer catches any failure of the
 *  {@code System.loadLibrary} calls so a missing native library does
 *  not crash the app. {@code LIBS_LOADED} / {@code LIBS_ERROR} expose
 *  the outcome for diagnostics.
 *
 *  When {@code LIBS_LOADED == false}, {@link #load} returns
 *  {@code false} without calling into native code.
 */
public final class LlamaBrain {

    public static final boolean LIBS_LOADED;
    public static final String  LIBS_ERROR;

    static {
        boolean ok = false;
        String err = null;
        try {
            // Dependencies are loaded before the wrapper library.
            System.loadLibrary("omp");
            System.loadLibrary("ggml-base");
            System.loadLibrary("ggml-cpu");
            System.loadLibrary("ggml");
            System.loadLibrary("llama");
            System.loadLibrary("ghost_llama");
            ok = true;
        } catch (Throwable t) {
            // Throwable is caught because a failed loadLibrary throws UnsatisfiedLinkError, an
            // Error and not an Exception. String.valueOf turns a null message into the text
            // "null", so LIBS_ERROR is non-null whenever loading failed.
            err = String.valueOf(t.getMessage());
        }
        LIBS_LOADED = ok;
        LIBS_ERROR = err;
    }

    /** Callback fired per decoded piece (UTF-8 bytes). */
    public interface TokenCallback {
        void onToken(byte[] piece);
    }

    /** Consumer of decoded text pieces. Invoked synchronously from the
     *  native generate call. */
    public interface PieceSink {
        void onPiece(String piece);
    }

    /** Volatile, so requestStop, which doesn't take this object's lock, sees the current handle. */
    private volatile long handle = 0;
    /** Held by requestStop and around nativeFree, so a stop never reaches a freed handle. */
    private final Object stopLock = new Object();

    /** Returns true if the native model handle was created, false
     *  otherwise. Returns false without calling native code when
     *  {@link #LIBS_LOADED} is false. */
    public synchronized boolean load(String modelPath, int nThreads) {
        // Any previous handle is freed first, so a failed reload leaves isLoaded() false instead
        // of keeping the old model.
        free();
        if (!LIBS_LOADED) return false;
        handle = nativeLoad(modelPath, nThreads);
        return handle != 0;
    }

    /** Diagnostic: returns the last load error reported by the native
     *  layer, or an empty string if there is none. */
    public String loadError() {
        try {
            String err = nativeLoadError();
            return err == null ? "" : err;
        } catch (Throwable t) { return String.valueOf(t.getMessage()); }
    }

    public synchronized boolean isLoaded() { return handle != 0; }

    /** @param out may be null; receives each decoded piece.
     *  @param sink may be null to skip streaming. */
    public synchronized String generate(String prompt, int maxTokens, float temperature,
                                        final StringBuilder out, final PieceSink sink) {
        // When no model is loaded, this message is returned as the result instead of an exception
        // being thrown.
        if (handle == 0) return "model not loaded";
        // Masking to the low 31 bits keeps the seed non-negative after the int cast.
        int seed = (int) (System.currentTimeMillis() & 0x7fffffffL);
        return nativeGenerate(handle, prompt, maxTokens, temperature, seed,
            new TokenCallback() {
                @Override
                public void onToken(byte[] piece) {
                    String s = new String(piece, StandardCharsets.UTF_8);
                    if (out != null) out.append(s);
                    if (sink != null) sink.onPiece(s);
                }
            });
    }

    /** Request generation stop. Not synchronized, so it can be called
     *  from another thread while generate() is running. */
    public void requestStop() {
        // The handle is read once so the check and the native call use the same value. Only
        // stopLock is taken here, because generate() holds this object's lock for the whole run.
        synchronized (stopLock) {
            long h = this.handle;
            if (h != 0) {
                try { nativeRequestStop(h); } catch (Throwable ignored) {}
            }
        }
    }

    public synchronized void free() {
        if (handle != 0) synchronized (stopLock) {
            try { nativeFree(handle); } catch (Throwable ignored) {}
            // The handle is zeroed even if nativeFree throws, so a second free() never passes the
            // same handle again.
            handle = 0;
        }
    }

    private static native long   nativeLoad(String path, int nThreads);
    private static native void   nativeFree(long h);
    private static native String nativeGenerate(long h, String prompt, int maxTokens,
                                                float temperature, int seed, TokenCallback cb);
    private static native void   nativeRequestStop(long h);
    private static native String nativeLoadError();
}
