/*
 * Encrypts Git HTTPS tokens with AES-GCM, using a key from the injected KeySource, and keeps them
 * in one text file with one "host base64" line per host. Raw hosts and remote URLs pass through
 * normHost or hostOf first, so put, tokenFor, has and remove all agree on the same key. Every
 * change reads the whole file into an ordered map, edits one entry and writes the map back through
 * a temporary sibling that is renamed over the file. All of this runs under one process-wide lock.
 * tokenFor decrypts on demand, and an entry it cannot decode or decrypt is deleted as it is read.
 */
package com.beltatix.app;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * File-backed, encrypted store for Git HTTPS tokens, keyed by HOST.
 *
 * <ul>
 *   <li>one credential per host</li>
 *   <li>a tiny line-based store: {@code <host> <base64(iv||ciphertext)>}</li>
 * </ul>
 *
 * The key is obtained from an injected {@link KeySource}, so the real key and a
 * test's in-memory key are interchangeable.
 */
final class GitTokenStore {

    /** Where the AES key comes from. */
    interface KeySource {
        /**
         * Called once for every encrypt or decrypt. An exception from here propagates out of put,
         * but inside tokenFor it is caught and the entry is dropped.
         */
        SecretKey key() throws Exception;
    }

    /**
     * Static, so every instance in the process serialises its read-modify-write on this one
     * monitor, whatever file it uses.
     */
    private static final Object LOCK = new Object();
    /**
     * Each stored blob begins with this many IV bytes, and tokenFor splits the blob at this
     * offset.
     */
    private static final int IV_LEN = 12;
    /**
     * Allows letters, digits, dots and hyphens, plus an optional port of one to five digits, so
     * user info, slashes, spaces and paths never pass.
     */
    private static final Pattern HOST_OK = Pattern.compile("[A-Za-z0-9.-]+(:[0-9]{1,5})?");
    private final File file;
    private final KeySource keys;

    GitTokenStore(File file, KeySource keys) {
        this.file = file;
        this.keys = keys;
    }

    /**
     * Canonicalise a host for keying: lowercase, drop a default :443, :80 or :22
     * port. Returns null for an empty/invalid host. A token is only ever offered
     * back for the EXACT host it was saved under.
     */
    static String normHost(String host) {
        if (host == null) return null;
        String h = host.trim().toLowerCase();
        // strip a trailing :443 / :80 / :22 port, but keep any other port
        // (e.g. gitea.example.com:3000 keys on host and port)
        int p = h.lastIndexOf(':');
        // The check runs on the whole lowercased string. "GitHub.com:443" becomes "github.com",
        // while "host:8443" and "host:3000" are kept whole because they do not end in exactly
        // ":443", ":80" or ":22".
        if (p >= 0 && (h.endsWith(":443") || h.endsWith(":80") || h.endsWith(":22"))) {
            h = h.substring(0, p);
        }
        // An empty result such as ":443", or any character outside HOST_OK, gives null, and every
        // caller treats null as "no usable host".
        if (h.isEmpty() || !HOST_OK.matcher(h).matches()) return null;
        return h;
    }

    /** The host portion of a URL or scp-like remote, canonicalised, or null. */
    static String hostOf(String url) {
        if (url == null) return null;
        String u = url.trim();
        String host;
        int s = u.indexOf("://");
        if (s >= 0) {
            String rest = u.substring(s + 3);
            int slash = rest.indexOf('/');
            host = slash >= 0 ? rest.substring(0, slash) : rest;
        } else {
            // scp-like  git@github.com:acme/repo.git
            int colon = u.indexOf(':');
            int slash = u.indexOf('/');
            if (colon > 0 && (slash < 0 || colon < slash)) host = u.substring(0, colon);
            else return null;
        }
        if (host.isEmpty()) return null;
        // drop credentials accidentally embedded as user@host (we never want to
        // key on, or echo, a username/password baked into the URL)
        int at = host.lastIndexOf('@');
        // Uses the last '@', so user info that itself contains '@' is cut away entirely, leaving
        // "github.com" in both examples above.
        if (at >= 0) host = host.substring(at + 1);
        return normHost(host);
    }

    /** Parse the on-disk store into host -> base64 blob. */
    private Map<String, String> readAll() {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            // A missing file reads as an empty map, so the first put creates the store.
            if (!file.isFile()) return m;
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the file length at this moment, and the loop below stops
            // early if read returns zero or -1.
            byte[] buf = new byte[(int) file.length()];
            int n = 0;
            int k;
            while (n < buf.length && (k = in.read(buf, n, buf.length - n)) > 0) n += k;
            in.close();
            for (String line : new String(buf, 0, n, StandardCharsets.UTF_8).split("\n")) {
                int sp = line.indexOf(' ');
                // A value of zero or below skips blank lines and lines with no space or a leading
                // space.
                if (sp <= 0) continue;
                // If a host appears twice, the later line wins. The LinkedHashMap keeps first-seen
                // order, so rewrites preserve line order.
                m.put(line.substring(0, sp), line.substring(sp + 1).trim());
            }
        } catch (Exception e) { /* unreadable store reads as empty */ }
        return m;
    }

    private void writeAll(Map<String, String> m) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            sb.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        }
        // Written next to the target so that the rename stays within one directory.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Read and write access are first removed for everyone and then granted back to the owner
        // only, all before the rename, so the final name only ever holds an owner-only file.
        tmp.setReadable(false, false);
        tmp.setReadable(true, true);
        tmp.setWritable(false, false);
        tmp.setWritable(true, true);
        // A failed rename throws. put lets this propagate, while tokenFor and remove swallow it.
        if (!tmp.renameTo(file)) throw new Exception("token store write failed");
    }

    /** Encrypt and store a token for a host. Never logged or echoed. */
    void put(String host, String token) throws Exception {
        String h = normHost(host);
        if (h == null) throw new Exception("bad host");
        // The token is trimmed before encryption, so tokenFor returns the trimmed text.
        if (token == null || token.trim().isEmpty()) throw new Exception("empty token");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag, so the ciphertext is the plaintext length plus 16. For example, a 40-byte
        // token gives 56 bytes, a 68-byte blob and 92 base64 characters. The cipher picks a fresh
        // random 12-byte IV for every put (GCM must never reuse an IV under the same key, and a
        // keystore key refuses one from the caller).
        c.init(Cipher.ENCRYPT_MODE, keys.key());
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(token.trim().getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, blob, 0, iv.length);
        System.arraycopy(ct, 0, blob, iv.length, ct.length);
        // Encryption happens outside the lock, and only the file read-modify-write is serialised.
        synchronized (LOCK) {
            Map<String, String> m = readAll();
            // NO_WRAP keeps the base64 on a single line, which the line-based format needs.
            m.put(h, Base64.encodeToString(blob, Base64.NO_WRAP));
            writeAll(m);
        }
    }

    /** The decrypted token for a host, or null if none / wrong key / corrupt. */
    String tokenFor(String host) {
        String h = normHost(host);
        if (h == null) return null;
        synchronized (LOCK) {
            Map<String, String> m = readAll();
            String b64 = m.get(h);
            if (b64 == null) return null;
            try {
                byte[] blob = Base64.decode(b64, Base64.DEFAULT);
                // A blob of IV length or less cannot hold any ciphertext, so it is treated as
                // absent without being deleted.
                if (blob.length <= IV_LEN) return null;
                byte[] iv = new byte[IV_LEN];
                System.arraycopy(blob, 0, iv, 0, IV_LEN);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, keys.key(), new GCMParameterSpec(128, iv));
                // doFinal checks the tag, so a wrong key or altered bytes throw and reach the
                // catch below.
                byte[] pt = c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
                return new String(pt, StandardCharsets.UTF_8);
            } catch (Exception e) {
                // An entry that fails to decrypt is dropped from the store.
                m.remove(h);
                // The map already lacks this host. If the rewrite fails, the entry stays on disk
                // and is tried again on the next read.
                try { writeAll(m); } catch (Exception ign) { /* best effort */ }
                return null;
            }
        }
    }

    /** True when a readable token is held for this host. */
    boolean has(String host) {
        // Performs a full decrypt, so calling has can also delete an entry that no longer
        // decrypts.
        return tokenFor(host) != null;
    }

    /** Forget a host's token. */
    void remove(String host) {
        String h = normHost(host);
        if (h == null) return;
        synchronized (LOCK) {
            Map<String, String> m = readAll();
            // The file is rewritten only when the host was actually present.
            if (m.remove(h) != null) {
                try { writeAll(m); } catch (Exception ign) { /* best effort */ }
            }
        }
    }
}
