/*
 * Immutable wrapper around an insertion-ordered map; equals, hashCode and toString all delegate to
 * that map, and because map equality ignores entry order, two results are equal whenever their
 * maps hold equal entries.
 */
package com.eldelio.client;

import java.util.LinkedHashMap;

public final class PrevalidatedIPCResult {
    public final LinkedHashMap value;

    public PrevalidatedIPCResult(LinkedHashMap _value) {
        value = _value;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrevalidatedIPCResult)) {
            return false;
        }
        PrevalidatedIPCResult that = (PrevalidatedIPCResult) other;
        return value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return value.hashCode();
    }

    @Override
    public final String toString() {
        return "PrevalidatedIPCResult(value=" + value + ")";
    }
}
