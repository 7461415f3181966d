package app.sequence;

import java.util.Iterator;

/**
 * A lazy sequence: each call gives a fresh iterator.
 */
public interface Source {
    Iterator iterator();
}
