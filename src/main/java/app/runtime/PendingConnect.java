/*
 * Wraps a single ResultCallback with value semantics: two wrappers are equal, and hash alike,
 * exactly when their callbacks are equal.
 */
package app.runtime;

import channel.ResultCallback;

public final class PendingConnect {
    public final ResultCallback result;

    public PendingConnect(ResultCallback result) {
        this.result = result;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PendingConnect) {
                PendingConnect that = (PendingConnect) other;
                // Delegates to the callback's own equals; a null callback throws here and in
                // hashCode.
                if (this.result.equals(that.result)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final int hashCode() {
        return this.result.hashCode();
    }

    public final String toString() {
        return "PendingConnect(result=" + this.result + ")";
    }
}
