/*
 * Base for context elements that intercept continuations and run work through dispatch. Lookup and
 * removal accept the plain interceptor key as well as any ContextKey nested under it. For a
 * ContextKey, the key's factory decides whether this element has the requested subtype.
 */
package app.coroutine;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineDispatcher extends AbstractCoroutineContextElement implements ContinuationInterceptor {

    /**
     * Key whose factory yields the element only when it is a CoroutineDispatcher.
     */
    public static final ContextKey DEFAULT_KEY = new ContextKey(ContinuationInterceptor.Key, DispatcherKeyFunction.INSTANCE);

    public CoroutineDispatcher() {
        super(ContinuationInterceptor.Key);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (!(key instanceof ContextKey)) {
            if (ContinuationInterceptor.Key == key) {
                return this;
            }
            return null;
        }
        ContextKey contextKey = (ContextKey) key;
        CoroutineContext.Key ownKey = getKey();
        // A ContextKey matches when it is this element's own key or when its flattened topKey is.
        if (ownKey != contextKey && contextKey.topKey != ownKey) {
            return null;
        }
        // The factory narrows the type: it returns null when this element is not the subtype the
        // key asks for.
        CoroutineContext.Element element = (CoroutineContext.Element) ((Function1) contextKey.keyFactory).invoke(this);
        if (element == null) {
            return null;
        }
        return element;
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        if (key instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) key;
            CoroutineContext.Key ownKey = getKey();
            if (ownKey == contextKey || contextKey.topKey == ownKey) {
                // Removal returns an empty context only when the key matches and the factory
                // accepts this element; otherwise this element remains.
                if (((CoroutineContext.Element) ((Function1) contextKey.keyFactory).invoke(this)) != null) {
                    return EmptyCoroutineContext.INSTANCE;
                }
            }
            return this;
        }
        if (ContinuationInterceptor.Key == key) {
            return EmptyCoroutineContext.INSTANCE;
        }
        return this;
    }

    public abstract void dispatch(CoroutineContext context, Runnable runnable);

    public boolean isDispatchNeeded() {
        // UnconfinedDispatcher skips dispatch; any subclass that does not override this reports
        // true.
        return !(this instanceof UnconfinedDispatcher);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '@' + DebugStrings.getHexAddress(this);
    }
}
