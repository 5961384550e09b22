// Stand-in for the Wine container engine's settings set (com.caltania.core.KeyValueSet), which is not
// part of this project: a comma-separated list of key=value entries, as the container's configs
// (dxwrapperConfig, graphicsDriverConfig ...) are written.
package com.caltania.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A parsed "key=value,key2=value2" set, iterated as {key, value} pairs in their order. */
public class KeyValueSet implements Iterable<String[]> {
    private final List<String[]> entries = new ArrayList<>();

    public KeyValueSet(String data) {
        if (data == null) return;
        for (String entry : data.split(",")) {
            if (entry.trim().isEmpty()) continue;
            int eq = entry.indexOf('=');
            entries.add(eq < 0 ? new String[]{entry.trim(), ""}
                : new String[]{entry.substring(0, eq).trim(), entry.substring(eq + 1)});
        }
    }

    /** The value of [key], or "" when it is not set. */
    public String get(String key) {
        return get(key, "");
    }

    /** The value of [key], or [fallback] when it is not set or empty. */
    public String get(String key, String fallback) {
        for (String[] entry : entries) if (entry[0].equals(key)) return entry[1].isEmpty() ? fallback : entry[1];
        return fallback;
    }

    @Override
    public Iterator<String[]> iterator() {
        return entries.iterator();
    }
}
