package app.sequence;

import java.util.Iterator;

/**
 * One pass over a Source.
 */
public final class LazyIterator implements Iterator {
    public final Iterator items;

    public LazyIterator(Source source) {
        this.items = source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public final Object next() {
        return items.next();
    }
}
