/*
 * Turns the address typed into the join sheet into the host key that GitTokenStore.normHost
 * produces, so pairing addresses and Git tokens follow one host rule. It also names the header
 * that carries the pairing token.
 */
package com.beltatix.app;

/**
 * Pairing - a phone joins another phone's pair hub over the LAN.
 *
 * This class holds only what is testable without a phone: the address the phone
 * types in and the header carrying the pairing token.
 */
final class Pairing {

    /** Header that carries the pairing token on pair requests. */
    static final String TOKEN_HEADER = "X-Supervision-Token";

    private Pairing() {}

    /** Hub address with any http(s) scheme and trailing slashes removed, trimmed; null only
     *  for null input. */
    static String cleanAddress(String typed) {
        if (typed == null) return null;
        String a = typed.trim();
        if (a.startsWith("http://")) a = a.substring("http://".length());
        else if (a.startsWith("https://")) a = a.substring("https://".length());
        while (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        // Trimmed again because removing slashes can leave a trailing space, as in "host /".
        a = a.trim();
        return a;
    }

    /** Store-key form of a hub address - the same canonicalisation the Git token store
     *  uses (lowercase, one trailing port on a known-safe default dropped), so a token is
     *  offered back for exactly the address it was saved under. Null = not a valid host. */
    static String storeKey(String typed) {
        String a = cleanAddress(typed);
        if (a == null || a.isEmpty()) return null;
        return GitTokenStore.normHost(a);
    }

    /** Cheap shape check for the join sheet: a valid host with an optional port. */
    static boolean validAddress(String typed) {
        return storeKey(typed) != null;
    }

}
