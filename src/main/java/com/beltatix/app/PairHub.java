/*
 * Holds the process-wide pairing state as static maps, and nothing here is persisted, so a new
 * process draws a new CODE and starts with no tokens or peers. A join attempt is gated by
 * joinLocked and its outcome is fed to joinRecord. A successful join gets issueToken, which
 * records a role taken from VIEW_ONLY together with the issue time. Later requests are checked
 * with validToken or roleOf, both of which revoke an expired token when they meet it. Heartbeats
 * go in through beat and come out through peersJson, which prunes peers silent for more than 25
 * seconds.
 */
package com.beltatix.app;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live-pair state: issued pairing tokens and their roles, paired phones' heartbeats, and the
 * per-source throttle on join attempts.
 */
final class PairHub {

    /** One paired phone's last heartbeat. */
    static final class Peer {
        String id, name, file;
        boolean dirty;
        /**
         * Epoch milliseconds of the last heartbeat, compared against 25000 in peersJson.
         */
        long seen;
    }

    /** Per-source cap for join attempts: the code is 6 digits, so without throttling 1M
     *  attempts can walk the whole keyspace. LOCK_MS after MAX_FAILS wrong codes inside
     *  WINDOW_MS. */
    static final int MAX_FAILS = 5;
    /**
     * Each source can make at most MAX_FAILS wrong guesses per window, and the fifth one locks it
     * for this long, so a source gets roughly five guesses per ten minutes.
     */
    static final long LOCK_MS = 10 * 60_000L;
    /**
     * The window starts at a source's first failure. A failure after the window has passed starts
     * a new window with a count of one.
     */
    static final long WINDOW_MS = 10 * 60_000L;
    /** source -> {failCount, windowStart, lockedUntil} */
    private static final Map<String, long[]> FAILS = new ConcurrentHashMap<>();

    /** Six-digit join code, drawn once per process. */
    static final String CODE = String.format(Locale.US, "%06d",
            new SecureRandom().nextInt(1000000));

    /** Paired phones by id; a peer silent for 25s is dropped. */
    private static final Map<String, Peer> PEERS = new ConcurrentHashMap<>();

    // ----- viewer authorization -------------------------------------------------------
    /** Issued pairing tokens -> role ("editor" | "viewer"). */
    private static final Map<String, String> TOKENS =
            Collections.synchronizedMap(new HashMap<String, String>());
    /** Paired phones may only view: tokens issued while this is set get the "viewer" role. */
    private static volatile boolean VIEW_ONLY = false;
    /** When each token was issued. */
    private static final Map<String, Long> ISSUED = new ConcurrentHashMap<>();
    /** Lifetime of one token (12h). */
    static final long TOKEN_TTL_MS = 12L * 60 * 60 * 1000;

    static boolean policyViewOnly() { return VIEW_ONLY; }
    /**
     * Only tokens issued after this call are affected; existing tokens keep the role they were
     * given.
     */
    static void setPolicyViewOnly(boolean viewOnly) { VIEW_ONLY = viewOnly; }
    /** A token without a recorded issue time is treated as expired rather than immortal. */
    static boolean tokenExpired(String token, long nowMs) {
        Long issued = ISSUED.get(token);
        // A token issued at time t is still valid at exactly t plus 12 hours and is expired one
        // millisecond later.
        return issued == null || nowMs - issued > TOKEN_TTL_MS;
    }
    /** "editor" | "viewer" | null for a token. An expired token is revoked in place. */
    static String roleOf(String token) {
        if (token == null) return null;
        if (tokenExpired(token, System.currentTimeMillis())) {
            // The token is removed from both maps so that deviceMeta stops listing it.
            TOKENS.remove(token);
            ISSUED.remove(token);
            return null;
        }
        return TOKENS.get(token);
    }
    /** Every paired phone is unpaired at once. */
    static void revokeAll() { TOKENS.clear(); ISSUED.clear(); }

    /** {role, issued (s), expires (s)} for every unexpired token. */
    static List<String[]> deviceMeta() {
        List<String[]> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Iterates ISSUED, not TOKENS. Expired entries are skipped but not removed, and an entry
        // with no role is shown as "guest".
        for (Map.Entry<String, Long> e : ISSUED.entrySet()) {
            long issued = e.getValue();
            if (now - issued > TOKEN_TTL_MS) continue;
            String role = TOKENS.get(e.getKey());
            if (role == null) role = "guest";
            // Times are in whole seconds. A token issued at 5000 ms reports "5" and expires at
            // (5000 + 43200000) / 1000, which is 43205.
            out.add(new String[]{role, String.valueOf(issued / 1000L),
                    String.valueOf((issued + TOKEN_TTL_MS) / 1000L)});
        }
        return out;
    }

    /** Records a paired phone's heartbeat. */
    static void beat(String id, String name, String file, boolean dirty) {
        Peer p = new Peer();
        p.id = id;
        p.name = name;
        p.file = file;
        p.dirty = dirty;
        p.seen = System.currentTimeMillis();
        // A new heartbeat with the same id replaces the previous one.
        PEERS.put(id, p);
    }

    /** Live peers as JSON; stale ones are dropped on the way. */
    static String peersJson() {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("{\"peers\":[");
        boolean first = true;
        for (Peer p : PEERS.values()) {
            if (now - p.seen > 25000L) {
                // Removing entries while iterating is allowed by the ConcurrentHashMap iterator,
                // which does not throw for concurrent modification. Only this stale entry goes, not
                // a fresh beat that replaced it meanwhile.
                PEERS.remove(p.id, p);
                continue;
            }
            if (!first) sb.append(",");
            sb.append("{\"id\":").append(Json.quote(p.id))
              .append(",\"name\":").append(Json.quote(p.name))
              .append(",\"file\":").append(Json.quote(p.file))
              .append(",\"dirty\":").append(p.dirty)
              .append(",\"seen\":").append(p.seen).append("}");
            first = false;
        }
        return sb.append("]}").toString();
    }

    /** True for a known, unexpired token; an expired one is revoked in place. */
    static boolean validToken(String token) {
        // A token must have a role entry to pass. Its expiry is then checked against ISSUED, and
        // an expired token is removed from both maps.
        if (token != null && TOKENS.containsKey(token)) {
            if (tokenExpired(token, System.currentTimeMillis())) {
                TOKENS.remove(token);
                ISSUED.remove(token);
                return false;
            }
            return true;
        }
        return false;
    }

    /** A fresh random 128-bit token (hex), role taken from the view-only policy. */
    static String issueToken() {
        byte[] bs = new byte[16];
        new SecureRandom().nextBytes(bs);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // With a Byte argument, %02x prints negative values as unsigned, so every byte gives
            // exactly two characters and the token is 32 hex characters long.
            sb.append(String.format("%02x", bs[i]));
        }
        String token = sb.toString();
        // The role is fixed at issue time from the current policy.
        TOKENS.put(token, VIEW_ONLY ? "viewer" : "editor");
        ISSUED.put(token, System.currentTimeMillis());
        return token;
    }

    /** True while this source is locked out (without recording anything). */
    static boolean joinLocked(String source, long now) {
        synchronized (FAILS) {
            long[] s = FAILS.get(source);
            // s[2] holds the lockedUntil time, and the lock ends once now reaches it.
            return s != null && s[2] > now;
        }
    }

    /** Fold the attempt's outcome into the source's counter. A success clears it; only
     *  failures count toward the lock. */
    static void joinRecord(String source, boolean success, long now) {
        synchronized (FAILS) {
            // A success clears the source's count, window and lock all at once.
            if (success) { FAILS.remove(source); return; }
            long[] s = FAILS.get(source);
            // The index layout is {failCount, windowStart, lockedUntil}.
            if (s == null || now - s[1] > WINDOW_MS) s = new long[]{0, now, 0};
            s[0]++;
            // If the fifth failure happens at time T, the lock lasts until T + 600000. Further
            // failures in the same window push the lock end later.
            if (s[0] >= MAX_FAILS) s[2] = now + LOCK_MS;
            FAILS.put(source, s);
        }
    }

    private PairHub() {}
}
