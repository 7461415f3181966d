/*
 * Mode for per-app policy, with a shared LRU cache of up to 20 AndroidPerAppPolicy values keyed by
 * string.
 */
package app.runtime;

import android.util.LruCache;

public enum PerAppMode {
    GLOBAL,
    WHITELIST,
    BLACKLIST;

    public static final LruCache<String, AndroidPerAppPolicy> sharedCache = new LruCache<>(20);
}
