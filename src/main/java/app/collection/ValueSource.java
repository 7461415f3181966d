package app.collection;

import app.sequence.Source;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Kind 0 iterates an array, kind 1 a List.
 */
public final class ValueSource implements Source {
    public final int kind;
    public final Object value;

    public ValueSource(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return Arrays.asList((Object[]) value).iterator();
            default:
                return ((List) value).iterator();
        }
    }
}
