package app.compare;

import app.function.Transformer;

import java.util.Comparator;

/**
 * Compares by each key in turn; the first key that differs decides.
 */
public final class TransformChain implements Comparator {
    public final Transformer[] keys;

    public TransformChain(Transformer[] keys) {
        this.keys = keys;
    }

    @Override
    public final int compare(Object a, Object b) {
        for (Transformer key : keys) {
            int order = ((Comparable) key.transform(a)).compareTo(key.transform(b));
            if (order != 0) {
                return order;
            }
        }
        return 0;
    }
}
