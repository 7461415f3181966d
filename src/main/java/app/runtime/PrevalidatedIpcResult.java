/*
 * Wraps a LinkedHashMap result. Map equality ignores insertion order, so two wrappers holding the
 * same entries in a different order are equal and hash alike.
 */
package app.runtime;

import java.util.LinkedHashMap;

public final class PrevalidatedIpcResult {
    public final LinkedHashMap value;

    public PrevalidatedIpcResult(LinkedHashMap value) {
        this.value = value;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PrevalidatedIpcResult) {
                PrevalidatedIpcResult that = (PrevalidatedIpcResult) other;
                if (this.value.equals(that.value)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final int hashCode() {
        // A null map throws here and in equals.
        return this.value.hashCode();
    }

    public final String toString() {
        return "PrevalidatedIPCResult(value=" + this.value + ")";
    }
}
