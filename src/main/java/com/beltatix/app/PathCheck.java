/*
 * Decides whether a file lies at or below a root by comparing the canonical paths of both, and
 * passes on any IOException from canonicalisation.
 */
package com.beltatix.app;

import java.io.File;
import java.io.IOException;

/**
 * Path-containment test: is this node still on or inside the root?
 *
 * <p>Both arguments are canonicalised here, so a path reached through a symlink that
 * points out of the root is outside too, and a root that was itself a symlink still
 * matches.
 */
final class PathCheck {

    private PathCheck() {}

    /** True when {@code node} is {@code root} or sits below it. */
    static boolean inside(File root, File node) throws IOException {
        String r = root.getCanonicalPath();
        String n = node.getCanonicalPath();
        // The separator is appended so that a sibling sharing a prefix, such as "/data/app2" next
        // to "/data/app", is not counted as inside.
        return n.equals(r) || n.startsWith(r + File.separator);
    }
}
