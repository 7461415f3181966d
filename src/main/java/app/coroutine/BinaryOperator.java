/*
 * Two-argument function objects for folding a coroutine context, with the behaviour chosen by
 * mode. Mode 0 adds each element into the accumulated context with plus. Mode 1 returns the
 * Boolean accumulator unchanged. Any other mode behaves like mode 0.
 */
package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class BinaryOperator extends Lambda implements Function2 {

    public static final BinaryOperator FIRST = new BinaryOperator(2, 0);

    public static final BinaryOperator SECOND = new BinaryOperator(2, 1);

    public final int mode;

    public BinaryOperator(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object acc, Object element) {
        switch (mode) {
            case 0:
                CoroutineContext context = (CoroutineContext) acc;
                CoroutineContext.Element contextElement = (CoroutineContext.Element) element;
                return context.plus(contextElement);
            case 1:
                Boolean bool = (Boolean) acc;
                // getClass throws NullPointerException on a null accumulator, so a null Boolean
                // fails here instead of being returned.
                bool.getClass();
                CoroutineContext.Element ignored = (CoroutineContext.Element) element;
                return bool;
            default:
                CoroutineContext otherContext = (CoroutineContext) acc;
                CoroutineContext.Element otherElement = (CoroutineContext.Element) element;
                return otherContext.plus(otherElement);
        }
    }
}
