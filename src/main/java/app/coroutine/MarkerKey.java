/*
 * Two identity-only context keys, created once at class load; they hold no state and compare by
 * reference.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;

public final class MarkerKey implements CoroutineContext.Key {
    public static final MarkerKey MAIN;
    public static final MarkerKey UNCONFINED;

    static {
        UNCONFINED = new MarkerKey();
        MAIN = new MarkerKey();
    }
}
