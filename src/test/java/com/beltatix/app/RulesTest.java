/*
 * Checks the app's static rule helpers directly, without going through HTTP. It covers task-record
 * validation and both JSON forms, zip entry cleaning and caps, workspace containment across
 * symlinks, the two backup container versions, pairing-token expiry with join throttling, and
 * pairing address cleanup. Most checks compare exact messages or results, so a reworded error
 * fails the test. Task checks start from TaskRecordsTest.record and bend one text fragment at a
 * time through task, so each failure points at one field.
 */
package com.beltatix.app;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Gives each test fresh directories that are removed afterwards; pathCheckRules builds its
     * root, its outside folder and its links here.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start() {
        // Runs before every test method.
        Host.startApp();
    }

    /** TaskStore.validate on the valid record with one piece of its text replaced. */
    private static String task(String from, String to) {
        String rec = TaskRecordsTest.record("r-1", "2024-01-01T00:00:00Z");
        // Fails with the fragment as its message if the base record no longer contains it;
        // otherwise the replace would do nothing and the valid record would be checked again
        // unnoticed.
        assertTrue(from, rec.contains(from));
        // The second argument is the record's size in bytes, measured against MAX_BYTES, so
        // passing 0 keeps the size rule out of these field checks.
        return TaskStore.validate(Json.parse(rec.replace(from, to)), 0);
    }

    @Test
    public void taskRecordValidation() {
        String rec = TaskRecordsTest.record("r-1", "2024-01-01T00:00:00Z");
        // A size of exactly MAX_BYTES passes and one byte more fails, so the limit is inclusive at
        // 262144.
        assertNull(TaskStore.validate(Json.parse(rec), TaskStore.MAX_BYTES));
        assertEquals("task record too large (limit 262144 bytes)", TaskStore.validate(Json.parse(rec), TaskStore.MAX_BYTES + 1));
        // A valid record wrapped in an array is refused as a whole, not searched for an object.
        assertEquals("task record must be a JSON object", TaskStore.validate(Json.parse("[" + rec + "]"), 0));
        // The version is compared by numeric value, so 1.0 counts as 1.
        assertNull(task("\"schemaVersion\":1", "\"schemaVersion\":1.0"));
        assertTrue(task("\"schemaVersion\":1", "\"schemaVersion\":2").contains("newer BeltaTix"));
        assertTrue(task("\"schemaVersion\":1", "\"schemaVersion\":0").contains("older than any"));
        // Ids containing "..", "/" or a leading dot are refused; the stored path is built from the
        // id, as TaskRecordsTest shows with .beltatix/tasks/<id>.json.
        assertEquals("bad task id", task("r-1\"", "r..1\""));
        assertEquals("bad task id", task("r-1\"", "r/1\""));
        assertEquals("bad task id", task("r-1\"", ".r1\""));
        // The title counts code points: 200 emoji (400 chars) pass, an empty title does not.
        assertNull(task("\"title\":\"T3 r-1\"", "\"title\":\"" + String.join("", Collections.nCopies(200, "\uD83D\uDE00")) + "\""));
        assertTrue(task("\"title\":\"T3 r-1\"", "\"title\":\"\"").contains("title must be"));
        // 100001 is over the step cap's upper bound.
        assertTrue(task("\"stepCap\":10", "\"stepCap\":100001").contains("stepCap"));
        // A number where the budget object should be fails on the missing stepCap.
        assertTrue(task("\"budget\":{\"stepCap\":10}", "\"budget\":5").contains("stepCap"));
        // Dropping one of the three approval counters fails, so all three are required.
        assertTrue(task(",\"denied\":0", "").contains("approvals must be"));
        // A 301-character lastLabel is refused, and the message names the steps object.
        assertTrue(task("\"lastLabel\":\"\"", "\"lastLabel\":\"" + new String(new char[301]).replace('\0', 'x') + "\"")
                .contains("steps must be"));
        // A null checkpoint, a planPath and an unknown extra field are all accepted, so unknown
        // keys are not rejected.
        assertNull(task("\"goal\":\"\"", "\"goal\":\"\",\"checkpoint\":null,\"planPath\":\"p.md\",\"extra\":1"));
        assertTrue(task("\"goal\":\"\"", "\"goal\":\"\",\"checkpoint\":5").contains("checkpoint must be"));
        // Fractional seconds and a +0530 offset are accepted, but a space instead of T with no
        // zone is not.
        assertNull(task("2024-01-01T00:00:00Z\"}", "2024-01-01T00:00:00.123+0530\"}"));
        assertTrue(task("2024-01-01T00:00:00Z\"}", "2024-01-01 00:00:00\"}").contains("updatedAt must be"));
        // Empty provenance and payload objects pass, while a null provenance is refused with the
        // exact message below.
        assertNull(task("\"goal\":\"\"", "\"goal\":\"\",\"provenance\":{},\"payload\":{}"));
        assertEquals("task record provenance must be an object", task("\"goal\":\"\"", "\"goal\":\"\",\"provenance\":null"));
        // Only certain createdBy values are accepted; "android" passes and "phone" does not.
        assertTrue(task("\"android\"", "\"phone\"").contains("createdBy"));
    }

    @Test
    public void taskJsonForms() {
        // Mixes key order, whole-number doubles, null, a boolean, 1e15 and an escaped quote so
        // that both output forms are exercised.
        Object v = Json.parse("{\"b\":[3.0,1.5,null,true,1e15],\"a\":{\"z\":\"q\\\"\",\"y\":{},\"x\":[]}}");
        // The canonical form sorts keys at every depth and has no spaces. It writes 3.0 as 3 but
        // 1e15 as 1.0E15.
        assertEquals("{\"a\":{\"x\":[],\"y\":{},\"z\":\"q\\\"\"},\"b\":[3,1.5,null,true,1.0E15]}", TaskStore.canonical(v));
        // The pretty form keeps the parsed key order, indents one space per level and writes empty
        // containers inline.
        assertEquals("{\n \"b\": [\n  3,\n  1.5,\n  null,\n  true,\n  1.0E15\n ],\n \"a\": {\n  \"z\": \"q\\\"\",\n"
                + "  \"y\": {},\n  \"x\": []\n }\n}", TaskStore.toJson(v));
        // The pretty form reads back as the same value.
        assertEquals(TaskStore.canonical(v), TaskStore.canonical(Json.parse(TaskStore.toJson(v))));
    }

    @Test
    public void zipGuardRules() {
        // A leading slash is dropped and ".." is resolved against its parent, so "/a/../b" becomes
        // "a/b".
        assertEquals("a/b", ZipGuard.cleanEntry("/a/../b"));
        // Backslashes become slashes and repeated separators collapse into one.
        assertEquals("a/b/c.txt", ZipGuard.cleanEntry("a\\b\\\\c.txt"));
        // Only a top-level backups folder is skipped; one nested under lib is kept.
        assertEquals("lib/backups/x", ZipGuard.cleanEntry("lib/backups/x"));
        // A null result means the entry is skipped. That covers null or empty names, names that
        // climb out, .git anywhere, .env, and top-level backups even when written with a leading
        // "./".
        for (String skipped : new String[]{null, "", "../..", "src/.git/config", ".env", "backups", "./backups/x.ghostbak"})
            assertNull(skipped, ZipGuard.cleanEntry(skipped));

        long max = ZipGuard.MAX_ENTRY_BYTES;
        // Names and sizes are parallel lists; an entry of exactly MAX_ENTRY_BYTES passes.
        assertNull(ZipGuard.validate(Arrays.asList("a", "b"), Arrays.asList(max, 0L)));
        assertEquals("backup has a duplicate entry: a", ZipGuard.validate(Arrays.asList("a", "a"), Arrays.asList(1L, 1L)));
        assertEquals("backup entry too large: b", ZipGuard.validate(Arrays.asList("a", "b"), Arrays.asList(1L, max + 1)));
        // Each of the three entries is within the per-entry cap, but their total passes the
        // overall restore cap.
        assertEquals("backup expands past the 512 MB restore cap",
                ZipGuard.validate(Arrays.asList("a", "b", "c"), Arrays.asList(max, max, max)));
        List<String> names = new ArrayList<>();
        // Builds MAX_ENTRIES + 1 names, one past the cap; the message reports 20001, so the cap is
        // 20000.
        for (int i = 0; i <= ZipGuard.MAX_ENTRIES; i++) names.add("f" + i);
        assertEquals("backup has too many entries (20001)",
                ZipGuard.validate(names, new ArrayList<>(Collections.nCopies(names.size(), 0L))));
    }

    @Test
    public void pathCheckRules() throws Exception {
        File root = tmp.newFolder("ws"), outside = tmp.newFolder("ws2");
        // The root counts as inside itself.
        assertTrue(PathCheck.inside(root, root));
        assertTrue(PathCheck.inside(root, new File(root, "a/b.txt")));
        assertFalse(PathCheck.inside(root, outside));
        // The ".." steps are resolved before comparing, so this path lands in ws2.
        assertFalse(PathCheck.inside(root, new File(root, "a/../../ws2/x")));
        // A link inside the root that points out of it is outside; a link to the root is the root.
        Files.createSymbolicLink(new File(root, "out").toPath(), outside.toPath());
        assertFalse(PathCheck.inside(root, new File(root, "out/x")));
        File alias = new File(tmp.getRoot(), "alias");
        Files.createSymbolicLink(alias.toPath(), root.toPath());
        // Both sides are resolved to real paths, so a root given through a link still contains its
        // own children.
        assertTrue(PathCheck.inside(alias, new File(root, "a")));
    }

    @Test
    public void backupContainers() throws Exception {
        // Exactly 40 bytes, so the version 1 keystream below spans block 0 for bytes 0 to 31 and
        // block 1 for bytes 32 to 39.
        byte[] plain = "forty bytes of zip standing in, 12345678".getBytes(StandardCharsets.UTF_8);
        // Version 1, written as its format says (keystream and MAC), at the lowest accepted KDF count.
        byte[] salt = new byte[16], nonce = new byte[12];
        Arrays.fill(salt, (byte) 7);
        Arrays.fill(nonce, (byte) 9);
        // PBKDF2 with HMAC-SHA256 at 10000 iterations yields 512 bits, that is 64 bytes. The first
        // 32 bytes key the keystream and the last 32 key the MAC.
        byte[] dk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pass-word".toCharArray(), salt, 10000, 512)).getEncoded();
        byte[] data = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            byte[] block = new byte[8];
            block[7] = (byte) (i / 32);
            // Keystream byte i is byte i % 32 of HMAC(encryption key, nonce followed by an 8-byte
            // block number). Only the last byte is set, which covers these two blocks.
            data[i] = (byte) (plain[i] ^ hmac(Arrays.copyOf(dk, 32), nonce, block)[i % 32]);
        }
        // The MAC covers the salt, the nonce and the ciphertext, in that order.
        byte[] mac = hmac(Arrays.copyOfRange(dk, 32, 64), salt, nonce, data);
        JSONObject v1 = new JSONObject().put("app", "beltatix-backup").put("v", 1)
                .put("kdf", new JSONObject().put("iter", 10000).put("salt", b64(salt)))
                .put("nonce", b64(nonce)).put("mac", b64(mac)).put("data", b64(data));
        assertArrayEquals(plain, BackupCrypto.decrypt("pass-word", v1.toString()));
        String bad = "wrong passphrase or damaged backup (integrity check failed)";
        // A wrong passphrase and a corrupted ciphertext give the same message, so decrypt does not
        // tell the two apart.
        refused(bad, "pass-wore", v1.toString());
        // Flips the low bit of the last ciphertext byte, which lies in keystream block 1.
        data[39] ^= 1;
        refused(bad, "pass-word", new JSONObject(v1.toString()).put("data", b64(data)).toString());
        // A 31-byte MAC is refused by its length check, with its own message.
        refused("damaged backup (mac length out of bounds)", "pass-word",
                new JSONObject(v1.toString()).put("mac", b64(new byte[31])).toString());

        // Version 2 (AES-GCM), as encrypt writes it: a flipped ciphertext byte fails the tag.
        JSONObject v2 = new JSONObject(BackupCrypto.encrypt("pass-word", plain, 1, plain.length, "2024-01-01T00:00:00", "3.27.0"));
        assertEquals(2, v2.getInt("v"));
        byte[] ct = Base64.getDecoder().decode(v2.getString("data"));
        // The GCM ciphertext is the plaintext length plus a 16-byte tag.
        assertEquals(plain.length + 16, ct.length);
        ct[3] ^= 1;
        refused(bad, "pass-word", new JSONObject(v2.toString()).put("data", b64(ct)).toString());
        refused("damaged backup (iv length out of bounds)", "pass-word",
                new JSONObject(v2.toString()).put("iv", b64(new byte[11])).toString());

        // KDF bounds are checked before any key is derived.
        JSONObject kdf = v2.getJSONObject("kdf");
        // put returns the same object, so v2 and kdf are changed in place and each later call
        // carries the earlier changes. 9999 is just under the lowest accepted count of 10000.
        refused("backup KDF parameters out of bounds", "pass-word", v2.put("kdf", kdf.put("iter", 9999)).toString());
        refused("backup KDF parameters out of bounds", "pass-word", v2.put("kdf", kdf.put("iter", 2000001)).toString());
        // Resets the count to 10000 so that only the 7-byte salt is out of bounds.
        refused("damaged backup (salt length out of bounds)", "pass-word",
                v2.put("kdf", kdf.put("iter", 10000).put("salt", b64(new byte[7]))).toString());
        refused("unsupported backup version: 3", "pass-word", v1.put("v", 3).toString());
        // v1 still has v = 3 from the line before, yet the app-name message wins, so the app field
        // is checked before the version.
        refused("not a BeltaTix backup file", "pass-word", v1.put("app", "other").toString());
    }

    /**
     * HMAC-SHA256 over the parts concatenated in order, matching the container layout built above.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] p : parts) m.update(p);
        return m.doFinal();
    }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /**
     * The AssertionError from fail is an Error, not an Exception, so it escapes the catch and a
     * container that decrypts makes the test fail.
     */
    private static void refused(String why, String pass, String container) {
        try {
            BackupCrypto.decrypt(pass, container);
            fail("decrypted: " + why);
        } catch (Exception e) {
            assertEquals(why, e.getMessage());
        }
    }

    @Test
    public void pairTokensExpireAndJoinsAreThrottled() {
        // The issue time is not exposed, so it is bracketed between before and after.
        long before = System.currentTimeMillis();
        String token = PairHub.issueToken();
        long after = System.currentTimeMillis();
        assertTrue(PairHub.validToken(token));
        // At exactly issue time + TOKEN_TTL_MS the token is still live; just past after + TTL it
        // has expired.
        assertFalse(PairHub.tokenExpired(token, before + PairHub.TOKEN_TTL_MS));
        assertTrue(PairHub.tokenExpired(token, after + PairHub.TOKEN_TTL_MS + 1));
        // An unknown token counts as expired and as invalid.
        assertTrue(PairHub.tokenExpired("never-issued", before));
        assertFalse(PairHub.validToken("never-issued"));

        // The throttle takes the clock as an argument, so a fixed t0 keeps the timing exact.
        long t0 = 1_000_000L;
        for (int i = 0; i < PairHub.MAX_FAILS; i++) {
            assertFalse(PairHub.joinLocked("t3-src", t0));
            PairHub.joinRecord("t3-src", false, t0);
        }
        // The lock lasts LOCK_MS from the failures: still locked at one millisecond before its end
        // and free at exactly LOCK_MS.
        assertTrue(PairHub.joinLocked("t3-src", t0 + PairHub.LOCK_MS - 1));
        assertFalse(PairHub.joinLocked("t3-src", t0 + PairHub.LOCK_MS));
        // A right code clears the count; a failure after the window starts a new count.
        PairHub.joinRecord("t3-src", true, t0);
        // MAX_FAILS - 1 failures stay one short of a lock even before the window rolls over.
        for (int i = 0; i < PairHub.MAX_FAILS - 1; i++) PairHub.joinRecord("t3-src", false, t0);
        PairHub.joinRecord("t3-src", false, t0 + PairHub.WINDOW_MS + 1);
        assertFalse(PairHub.joinLocked("t3-src", t0 + PairHub.WINDOW_MS + 1));
    }

    @Test
    public void pairingAddressRules() {
        // Surrounding spaces, the scheme and trailing slashes are dropped, while case and port are
        // kept.
        assertEquals("Phone.lan:8080", Pairing.cleanAddress(" https://Phone.lan:8080/// "));
        assertEquals("host", Pairing.cleanAddress("http://host /"));
        assertNull(Pairing.cleanAddress(null));
        // The store key lowercases the host and drops the default port 80; the non-default 8443 is
        // kept.
        assertEquals("phone.lan", Pairing.storeKey("http://Phone.LAN:80/"));
        assertEquals("phone.lan:8443", Pairing.storeKey("phone.lan:8443"));
        assertTrue(Pairing.validAddress("127.0.0.1:18763"));
        // Refused: null, a bare scheme, user info, a path, a port over 65535 and an inner space.
        for (String bad : new String[]{null, "https://", "user@host", "host/path", "host:123456", "ho st"})
            assertFalse(bad, Pairing.validAddress(bad));
    }
}
