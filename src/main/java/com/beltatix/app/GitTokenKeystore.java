package com.beltatix.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Production {@link GitTokenStore}: the AES key lives in the AndroidKeyStore,
 * hardware-backed on devices that support it. That makes the store file
 * worthless OFF the device — a workspace snapshot, backup dump, or file
 * manager copy cannot be decrypted anywhere but here.
 */
final class GitTokenKeystore {

    /**
     * Every store file is encrypted under this alias. Changing it leaves existing files
     * undecryptable.
     */
    private static final String ALIAS = "beltatix.gittoken.v1";

    static GitTokenStore forApp(final Context ctx) {
        return forFile(ctx, "git-tokens.dat");
    }

    /** Separate file for imported pairings, so the app's own "git-tokens.dat"
     *  stays free for its own remembered token. */
    static GitTokenStore forPairing(final Context ctx) {
        return forFile(ctx, "pair-tokens.dat");
    }

    private static GitTokenStore forFile(final Context ctx, final String fileName) {
        return new GitTokenStore(
                new File(ctx.getFilesDir(), fileName),
                new GitTokenStore.KeySource() {
                    @Override public SecretKey key() throws Exception {
                        return keystoreKey();
                    }
                });
    }

    private static SecretKey keystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            SecretKey existing = (SecretKey) ks.getKey(ALIAS, null);
            if (existing != null) return existing;
            // Alias present but no usable key: generate a fresh one below.
        }
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // AES-256 bound to GCM with no padding, so any cipher using this key must be
        // AES/GCM/NoPadding.
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        // The new key is stored under ALIAS, and data sealed with an earlier key under that alias
        // can no longer be read.
        return gen.generateKey();
    }
}
