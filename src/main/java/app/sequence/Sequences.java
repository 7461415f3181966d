package app.sequence;

import app.function.Transformer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Sequences {
    /** Maps each item, dropping the nulls. */
    public static LazySequence pipe(Source source, Transformer transformer) {
        return new LazySequence(source, transformer, 0);
    }

    public static List collect(Source source) {
        ArrayList list = new ArrayList();
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
