package app.sequence;

import app.function.Transformer;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Kind 0 maps each item with the Transformer in step, dropping nulls. Kind 1 sorts the items with
 * the Comparator in step, reading the whole source when iterated.
 */
public final class LazySequence implements Source {
    public final Source source;
    public final Object step;
    public final int kind;

    public LazySequence(Source source, Object step, int kind) {
        this.source = source;
        this.step = step;
        this.kind = kind;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                Iterator items = source.iterator();
                Transformer transformer = (Transformer) step;
                return new Iterator() {
                    Object pending;

                    @Override
                    public boolean hasNext() {
                        while (pending == null && items.hasNext()) {
                            pending = transformer.transform(items.next());
                        }
                        return pending != null;
                    }

                    @Override
                    public Object next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        Object next = pending;
                        pending = null;
                        return next;
                    }
                };
            default:
                List sorted = Sequences.collect(source);
                sorted.sort((Comparator) step);
                return sorted.iterator();
        }
    }
}
