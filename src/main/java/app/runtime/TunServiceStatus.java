/*
 * Immutable snapshot of a service phase and an error string, with value equality over both. The
 * constructor requires both to be non-null, so an absent error must still be passed as a non-null
 * string.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class TunServiceStatus {
    public final ServicePhase phase;
    public final String error;

    public TunServiceStatus(ServicePhase phase, String error) {
        Intrinsics.checkNotNullParameter(phase, "phase");
        Intrinsics.checkNotNullParameter(error, "error");
        this.phase = phase;
        this.error = error;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunServiceStatus)) {
            return false;
        }

        TunServiceStatus that = (TunServiceStatus) other;
        if (this.phase != that.phase) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, that.error)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // The result equals phase.hashCode()*31 + error.hashCode(), the usual two-field
        // combination with the terms added in the other order.
        int phaseHash = this.phase.hashCode() * 31;
        return this.error.hashCode() + phaseHash;
    }

    public final String toString() {
        return "TunServiceStatus(phase=" + this.phase + ", error=" + this.error + ")";
    }
}
