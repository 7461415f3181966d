package app.support;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most maxEntries entries in access order, so the least recently used goes first.
 */
public final class BoundedCache extends LinkedHashMap<Object, Object> {
    public final int maxEntries;

    public BoundedCache(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxEntries;
    }
}
