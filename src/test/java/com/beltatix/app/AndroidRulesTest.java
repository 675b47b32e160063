/*
 * Tests the app's pure rules with fixed inputs: model tier fit, recommendation and selection;
 * phone state warnings; supervision titles and decisions; and git token host names with the
 * encrypted token file. Most checks call static helpers directly. The selection check sizes sparse
 * files in the models folder. The token check writes a file under the app's files folder with keys
 * made on the spot.
 */
package com.beltatix.app;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AndroidRulesTest {

    /**
     * 2^30 bytes, so 8 * GIB is 8589934592.
     */
    private static final long GIB = 1L << 30;
    private Application app;

    @Before
    public void start() {
        Host.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void modelTierFitRecommendationAndSelection() throws Exception {
        // The first argument is the tier's need in GB and the second the device's total RAM in
        // bytes. A total of -1 means unknown and gives "unknown" at any size.
        assertEquals("fits", Models.fitClass(4.8, 8 * GIB));
        assertEquals("tight", Models.fitClass(5.5, 8 * GIB));
        assertEquals("too-big", Models.fitClass(5.5, 6 * GIB));
        assertEquals("unknown", Models.fitClass(1.5, -1));
        // With RAM unknown the pick is V15. It is V05 at 1 and 2 GiB, V15 at 4 GiB and V3 at 16
        // GiB.
        assertEquals(Models.V15, Models.recommended(-1));
        assertEquals(Models.V05, Models.recommended(GIB));
        assertEquals(Models.V05, Models.recommended(2 * GIB));
        assertEquals(Models.V15, Models.recommended(4 * GIB));
        assertEquals(Models.V3, Models.recommended(16 * GIB)); // 7b fits but is never recommended

        Models.Variant rec = Models.recommended(Models.totalRamBytes(app));
        assertEquals(rec, Models.selected(app)); // nothing on disk: the tier to download
        // Picks a tier that differs from the recommended one, so a file on disk can change the
        // outcome.
        Models.Variant other = rec == Models.V05 ? Models.V3 : Models.V05;
        Models.dir(app).mkdirs();
        // One byte short of the full size still counts as not downloaded.
        try (RandomAccessFile f = new RandomAccessFile(Models.file(app, other), "rw")) { f.setLength(other.bytes - 1); }
        assertEquals(rec, Models.selected(app)); // a short file is no download
        try (RandomAccessFile f = new RandomAccessFile(Models.file(app, other), "rw")) { f.setLength(other.bytes); }
        assertEquals(other, Models.selected(app)); // a downloaded tier beats a missing one
        // The choice is stored by id string, here "7b".
        Models.select(app, "7b");
        assertEquals(Models.V7, Models.selected(app)); // an explicit choice wins, on disk or not
    }

    @Test
    public void phoneStateWarnings() {
        // Thermal 3 and above warns and 2 does not. The battery warns at 20% and below only when
        // not charging, and -1 means unknown. Both warnings join hot-first with one space.
        assertNull(PhoneGuard.stateWarning(2, 50, false));
        assertEquals("The phone is already hot.", PhoneGuard.stateWarning(3, 50, false));
        assertEquals("The battery is at 20% and is not charging.", PhoneGuard.stateWarning(0, 20, false));
        assertNull(PhoneGuard.stateWarning(0, 21, false));
        assertNull(PhoneGuard.stateWarning(0, 5, true));
        assertNull(PhoneGuard.stateWarning(0, -1, false)); // battery unknown
        assertEquals("The phone is already hot. The battery is at 15% and is not charging.",
                PhoneGuard.stateWarning(4, 15, false));
    }

    @Test
    public void supervisionTitlesAndDecisions() {
        // Null and whitespace-only titles give the default. Inner whitespace runs collapse to one
        // space.
        assertEquals("An agent task", Supervision.cleanTitle(null));
        assertEquals("An agent task", Supervision.cleanTitle(" \n\t "));
        assertEquals("Fix login bug", Supervision.cleanTitle("  Fix\n\tlogin   bug "));
        String cut = Supervision.cleanTitle("x".repeat(79) + " tail");
        assertEquals("x".repeat(79), cut); // cut at 80, then trimmed
        // A 200-character title with no spaces keeps exactly its first 80.
        assertEquals(80, Supervision.cleanTitle("y".repeat(200)).length());
        // With 32 as the first value the answer is true even when the second is false. At 33 the
        // second value decides.
        assertTrue(Supervision.permissionGranted(32, false));
        assertFalse(Supervision.permissionGranted(33, false));
        assertTrue(Supervision.permissionGranted(33, true));
        // Of the three pairs checked, only (false, true) gives true.
        assertFalse(Supervision.shouldNotify(true, true));
        assertFalse(Supervision.shouldNotify(false, false));
        assertTrue(Supervision.shouldNotify(false, true));
    }

    @Test
    public void gitTokenHostsAndUndecryptableEntries() throws Exception {
        // normHost lowercases, trims and drops :443 but keeps any other port. An empty host, user
        // info or a slash gives null.
        assertEquals("github.com", GitTokenStore.normHost(" GitHub.com:443 "));
        assertEquals("host:8443", GitTokenStore.normHost("host:8443"));
        assertNull(GitTokenStore.normHost(":443"));
        assertNull(GitTokenStore.normHost("user@host"));
        assertNull(GitTokenStore.normHost("a/b"));
        // From a URL the host is taken after the last '@', lowercased, with any non-443 port kept.
        // The scp form user@host:path also works, and a path with no host gives null.
        assertEquals("github.com", GitTokenStore.hostOf("https://me:p@ss@GitHub.com/acme/r.git"));
        assertEquals("gitea.example.com:3000", GitTokenStore.hostOf("http://gitea.example.com:3000/r"));
        assertEquals("github.com", GitTokenStore.hostOf("git@github.com:acme/repo.git"));
        assertNull(GitTokenStore.hostOf("acme/repo:x"));

        File file = new File(app.getFilesDir(), "t9-tokens.dat");
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        // Two independent AES keys, each handed to the store through a supplier lambda.
        SecretKey k1 = gen.generateKey(), k2 = gen.generateKey();
        // Each call uses a fresh store on the same file, so every read and write goes through the
        // file and not through memory.
        new GitTokenStore(file, () -> k1).put("GitHub.com", "t1");
        new GitTokenStore(file, () -> k1).put("example.org", "t2");
        assertEquals("t1", new GitTokenStore(file, () -> k1).tokenFor("github.com"));
        // After this failed decryption the github.com entry is removed from the file, as the next
        // lines check.
        assertNull(new GitTokenStore(file, () -> k2).tokenFor("GITHUB.COM:443")); // another key
        String left = new String(Files.readAllBytes(file.toPath()));
        assertFalse(left, left.contains("github.com"));
        // Hosts are kept in plain text at the start of a line, followed by a space; only
        // github.com's line is gone.
        assertTrue(left, left.startsWith("example.org "));
        // Even the right key now finds nothing, since the entry was removed.
        assertNull(new GitTokenStore(file, () -> k1).tokenFor("github.com"));
    }
}
