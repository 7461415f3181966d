/*
 * Single shared key factory that returns its argument when it is a CoroutineDispatcher and null
 * otherwise, so lookups through such a key match only dispatchers.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class DispatcherKeyFunction extends Lambda implements Function1 {
    public static final DispatcherKeyFunction INSTANCE = new DispatcherKeyFunction(1);
    @Override
    public final Object invoke(Object obj) {
        CoroutineContext.Element element = (CoroutineContext.Element) obj;
        if (!(element instanceof CoroutineDispatcher)) {
            element = null;
        }
        return (CoroutineDispatcher) element;
    }

    public DispatcherKeyFunction(int arity) {
        super(arity);
    }
}
