package app.runtime;

import app.support.BoundedCache;

public enum PerAppMode {
    GLOBAL,
    WHITELIST,
    BLACKLIST;

    /**
     * Cache shared by all modes, sized 20 by its constructor argument.
     */
    public static final BoundedCache sharedCache = new BoundedCache(20);
}
