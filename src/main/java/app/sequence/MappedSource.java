package app.sequence;

import app.function.Transformer;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Flattens: each item is transformed, iteratorOf gives the transformed item's iterator, and their
 * items follow one another.
 */
public final class MappedSource implements Source {
    public final Source source;
    public final Transformer transformer;
    public final Transformer iteratorOf;

    public MappedSource(Source source, Transformer transformer, Transformer iteratorOf) {
        this.source = source;
        this.transformer = transformer;
        this.iteratorOf = iteratorOf;
    }

    @Override
    public final Iterator iterator() {
        Iterator outer = source.iterator();
        return new Iterator() {
            Iterator inner = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                while (!inner.hasNext() && outer.hasNext()) {
                    inner = (Iterator) iteratorOf.transform(transformer.transform(outer.next()));
                }
                return inner.hasNext();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return inner.next();
            }
        };
    }
}
