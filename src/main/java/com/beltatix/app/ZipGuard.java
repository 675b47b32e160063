package com.beltatix.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// checks on backup archive entries: entry names are normalized to a relative
// layout, and the entry set has to fit the size caps
final class ZipGuard
{
    static final int MAX_ENTRIES = 20000;
    /**
     * 512 MiB in total and 200 MiB per entry.
     */
    static final long MAX_TOTAL_BYTES = 512L << 20;
    static final long MAX_ENTRY_BYTES = 200L << 20;

    // the normalized relative name, or null when the entry must be skipped:
    // traversal segments strip away, dot-files and dot-dirs are skipped, and
    // nothing under backups/ survives
    static String cleanEntry(String name)
    {
        if (name == null) return null;
        // Backslashes are turned into slashes, so Windows-style names split the same way.
        String[] segs = name.replace('\\', '/').split("/");
        StringBuilder sb = new StringBuilder();
        for (String s : segs)
        {
            // Empty and traversal segments are dropped, not rejected, so "/a/../b" becomes "a/b".
            if (s.isEmpty() || s.equals(".") || s.equals("..")) continue;
            if (s.startsWith(".")) return null;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        if (sb.length() == 0) return null;
        String n = sb.toString();
        // Tested after normalization, so "./backups/x" is skipped as well.
        if (n.equals("backups") || n.startsWith("backups/")) return null;
        return n;
    }

    // null when the sizes fit inside the caps and names do not repeat,
    // else the reason
    static String validate(List<String> names, List<Long> sizes)
    {
        if (names.size() > MAX_ENTRIES)
            return "backup has too many entries (" + names.size() + ")";
        Set<String> seen = new HashSet<>();
        long total = 0;
        for (int i = 0; i < names.size(); i++)
        {
            // Names are compared exactly as passed, and sizes must match names by index.
            if (!seen.add(names.get(i)))
                return "backup has a duplicate entry: " + names.get(i);
            long sz = sizes.get(i);
            if (sz > MAX_ENTRY_BYTES)
                return "backup entry too large: " + names.get(i);
            total += sz;
            // Stops at the first entry that pushes the running total past the cap.
            if (total > MAX_TOTAL_BYTES)
                return "backup expands past the 512 MB restore cap";
        }
        return null;
    }

    private ZipGuard() {}
}
