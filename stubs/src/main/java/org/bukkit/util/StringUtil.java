// Stand-in for the Bukkit API: not the real Bukkit.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /** Adds to collection every original that starts with token, ignoring case, and returns it. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        if (token == null || originals == null || collection == null) {
            throw new IllegalArgumentException("Arguments cannot be null");
        }
        for (String string : originals) {
            if (string != null && string.regionMatches(true, 0, token, 0, token.length())) {
                collection.add(string);
            }
        }
        return collection;
    }
}
