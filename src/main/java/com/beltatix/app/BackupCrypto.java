package com.beltatix.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted .ghostbak format.
 *
 * <p>Version {@code "v":1} derives two 32-byte keys from
 * PBKDF2-HMAC-SHA256 (64-byte derived output split 32/32), uses the first
 * as an HMAC-SHA256 keystream to encrypt the payload, and authenticates
 * with an HMAC over (salt || nonce || ciphertext) keyed by the second.
 *
 * <p>Version {@code "v":2} uses AES-256-GCM with the same KDF. The first
 * 32 bytes of the derived output become the AES-256 key (the second 32
 * bytes are not used). On-disk field set: {@code app, createdBy,
 * appVersion, v, cipher, created, files, bytes, kdf{algo,iter,salt}, iv,
 * data}, with the GCM authentication tag appended to the ciphertext in
 * {@code data}.
 *
 * <p>{@link #decrypt} dispatches on the {@code "v"} field and supports
 * both versions. {@link #encrypt} writes only {@code 2}.
 */
final class BackupCrypto {

    private BackupCrypto() {}

    /** KDF iteration count used for backup files this class writes. */
    static final int ITER = 200_000;

    /** Lower bound on the KDF iteration count accepted from a backup
     *  file being read. Guards against a tampered/corrupt file using a
     *  trivially small count to make a brute-force cheaper. */
    private static final int ITER_MIN = 10_000;

    /** Upper bound on the KDF iteration count accepted from a backup
     *  file being read. Guards against a tampered file with an absurdly
     *  large count (denial-of-service via unbounded PBKDF2 work). */
    private static final int ITER_MAX = 2_000_000;

    /** Largest decoded 'data' payload accepted from a backup file
     *  (512 MiB); the base64 text itself is limited to twice that.
     *  Puts a hard ceiling on memory allocated before the integrity
     *  check (HMAC/GCM tag) can run. */
    private static final long DATA_MAX = 512L * 1024 * 1024;

    /** Derive the two 32-byte halves of the PBKDF2 output (encryption
     *  key | MAC key). Both v1 and v2 files share this KDF. */
    private static byte[][] keys(String passphrase, byte[] salt, int iter) throws Exception {
        // A 512-bit derived length yields the 64 bytes that are split into two 32-byte keys.
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, iter, 512);
        byte[] dk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        byte[] enc = new byte[32], mac = new byte[32];
        System.arraycopy(dk, 0, enc, 0, 32);
        System.arraycopy(dk, 32, mac, 0, 32);
        return new byte[][]{enc, mac};
    }

    /** HMAC-SHA256 over the concatenation of {@code parts}, keyed by
     *  {@code key} — used by both the v1 keystream cipher and v1 MAC. */
    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) m.update(p);
        return m.doFinal();
    }

    /** The v1 cipher: generate an HMAC-SHA256 keystream keyed by
     *  {@code key} over ({@code nonce}, big-endian 64-bit block index)
     *  blocks of 32 bytes each, and XOR it against {@code data}. Only
     *  used to decrypt v1 files. */
    private static byte[] crypt(byte[] key, byte[] nonce, byte[] data) throws Exception {
        byte[] out = new byte[data.length];
        long blk = 0; int off = 0;
        while (off < data.length) {
            byte[] bc = new byte[8];
            // This writes the block index big-endian: block 1 gives 00 00 00 00 00 00 00 01, and
            // block 256 gives ... 01 00.
            long x = blk; for (int i = 7; i >= 0; i--) { bc[i] = (byte) (x & 0xff); x >>= 8; }
            byte[] ks = hmac(key, nonce, bc);
            // The last block may be short. A 70-byte payload uses blocks 0, 1 and 2 with 32, 32
            // and 6 keystream bytes.
            int n = Math.min(32, data.length - off);
            for (int i = 0; i < n; i++) out[off + i] = (byte) (data[off + i] ^ ks[i]);
            off += n; blk++;
        }
        return out;
    }

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    private static byte[] unb64(String s) throws Exception {
        // Base64 decode failures are rethrown as a damaged-backup message.
        try { return Base64.decode(s, Base64.DEFAULT); }
        catch (Exception e) { throw new Exception("damaged backup (bad base64)"); }
    }

    /** Rejects out-of-bounds salt lengths and iteration counts; checked
     *  before any PBKDF2 call. */
    private static void checkKdf(byte[] salt, int iter) throws Exception {
        // Salts of 8 to 64 bytes are accepted; encrypt always writes 16.
        if (salt.length < 8 || salt.length > 64) throw new Exception("damaged backup (salt length out of bounds)");
        if (iter < ITER_MIN || iter > ITER_MAX) throw new Exception("backup KDF parameters out of bounds");
    }

    /** Builds an encrypted {@code .ghostbak} file. A fresh random
     *  16-byte PBKDF2 salt and 12-byte GCM IV are generated per call. */
    static String encrypt(String passphrase, byte[] plaintext, int files, long bytes,
                          String createdIso, String version) throws Exception {
        SecureRandom rng = new SecureRandom();
        byte[] salt = new byte[16]; rng.nextBytes(salt);
        byte[] iv = new byte[12]; rng.nextBytes(iv);
        // Only k[0] is used for v2.
        byte[][] k = keys(passphrase, salt, ITER);

        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal appends 16 bytes, so data is the plaintext length plus 16.
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k[0], "AES"), new GCMParameterSpec(128, iv));
        byte[] data = gcm.doFinal(plaintext);

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append(" \"app\": \"beltatix-backup\",\n");
        sb.append(" \"createdBy\": \"BeltaTix\",\n");
        // A null version is written as an empty string.
        sb.append(" \"appVersion\": \"").append(version == null ? "" : version).append("\",\n");
        sb.append(" \"v\": 2,\n");
        sb.append(" \"cipher\": \"AES-256-GCM\",\n");
        sb.append(" \"created\": ").append(Json.quote(createdIso)).append(",\n");
        sb.append(" \"files\": ").append(files).append(",\n");
        sb.append(" \"bytes\": ").append(bytes).append(",\n");
        sb.append(" \"kdf\": {\"algo\": \"PBKDF2-HMAC-SHA256\",")
          .append(" \"iter\": ").append(ITER).append(", \"salt\": ")
          .append(Json.quote(b64(salt))).append("},\n");
        sb.append(" \"iv\": ").append(Json.quote(b64(iv))).append(",\n");
        sb.append(" \"data\": ").append(Json.quote(b64(data))).append("\n}");
        return sb.toString();
    }

    /** Decrypts a {@code .ghostbak} file, returning the plaintext
     *  bytes. Dispatches on the file's own {@code "v"} field so both
     *  v1 and v2 files are supported. */
    static byte[] decrypt(String passphrase, String json) throws Exception {
        Map<String, Object> root = Json.obj(Json.parse(json));
        if (!"beltatix-backup".equals(Json.str(root, "app", ""))) throw new Exception("not a BeltaTix backup file");
        // A missing "v" reads as 0 and ends in the unsupported-version error, after the KDF and
        // payload checks.
        int ver = Json.num(root, "v", 0);
        Map<String, Object> kdf = Json.obj(root.get("kdf"));
        byte[] salt = unb64(Json.str(kdf, "salt", ""));
        int iter = Json.num(kdf, "iter", ITER);
        // Bounds are enforced before any PBKDF2 work. A missing "iter" falls back to ITER, which
        // is within bounds.
        checkKdf(salt, iter);

        String dataB64 = Json.str(root, "data", "");
        // Checking the base64 text length before decoding caps memory even for huge input. Base64
        // turns 3 bytes into 4 characters, so a full 512 MiB payload is about 683 MiB of text and
        // fits under the 1 GiB text limit. The decoded-length check below then enforces the exact
        // cap.
        if (dataB64.length() > DATA_MAX * 2) throw new Exception("damaged backup (payload too large)");
        byte[] data = unb64(dataB64);
        if (data.length > DATA_MAX) throw new Exception("damaged backup (payload too large)");

        byte[][] k;
        if (ver == 2) {
            byte[] iv = unb64(Json.str(root, "iv", ""));
            // IVs of 12 to 16 bytes are accepted; encrypt always writes 12.
            if (iv.length < 12 || iv.length > 16) throw new Exception("damaged backup (iv length out of bounds)");
            k = keys(passphrase, salt, iter);
            try {
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k[0], "AES"), new GCMParameterSpec(128, iv));
                return gcm.doFinal(data);
            } catch (AEADBadTagException e) {
                // A wrong passphrase and tampered data both fail the tag check, so they cannot be
                // told apart.
                throw new Exception("wrong passphrase or damaged backup (integrity check failed)");
            }
        }
        if (ver != 1) throw new Exception("unsupported backup version: " + ver);

        // v1: HMAC-SHA256 keystream cipher + separate HMAC-SHA256 MAC,
        // verified before decrypting.
        byte[] nonce = unb64(Json.str(root, "nonce", ""));
        if (nonce.length < 8 || nonce.length > 32) throw new Exception("damaged backup (nonce length out of bounds)");
        byte[] mac = unb64(Json.str(root, "mac", ""));
        if (mac.length != 32) throw new Exception("damaged backup (mac length out of bounds)");
        k = keys(passphrase, salt, iter);
        // The MAC covers salt, nonce and ciphertext, so changing any of them fails verification.
        // It is compared with MessageDigest.isEqual before decrypting, so a wrong passphrase never
        // produces output.
        byte[] expect = hmac(k[1], salt, nonce, data);
        if (!MessageDigest.isEqual(expect, mac)) throw new Exception("wrong passphrase or damaged backup (integrity check failed)");
        return crypt(k[0], nonce, data);
    }
}
