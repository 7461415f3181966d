package app.sequence;

import app.function.Transformer;

import java.util.Iterator;

/**
 * Maps each item, keeping nulls.
 */
public final class SequenceCollector implements Source {
    public final Source source;
    public final Transformer transformer;

    public SequenceCollector(Source source, Transformer transformer) {
        this.source = source;
        this.transformer = transformer;
    }

    @Override
    public final Iterator iterator() {
        Iterator items = source.iterator();
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public Object next() {
                return transformer.transform(items.next());
            }
        };
    }
}
