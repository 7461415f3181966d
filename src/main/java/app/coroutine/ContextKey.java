/*
 * Context key nested under a base key, carrying a function that extracts a typed element. Chains
 * are flattened, so topKey never holds a ContextKey and always points at the outermost plain base
 * key.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ContextKey implements CoroutineContext.Key {
    public final CoroutineContext.Key topKey;
    public final Lambda keyFactory;

    public ContextKey(CoroutineContext.Key baseKey, Function1 keyFactory) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        this.keyFactory = (Lambda) keyFactory;
        this.topKey = baseKey instanceof ContextKey ? ((ContextKey) baseKey).topKey : baseKey;
    }
}
