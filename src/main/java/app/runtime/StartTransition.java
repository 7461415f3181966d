/*
 * Immutable result of a start request: a generation, whether the runtime should be started, and a
 * ServicePhase. Equality requires all three fields to match, so two transitions that differ only
 * in generation, e.g. 4 versus 5, are unequal.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class StartTransition {
    public final long generation;
    public final boolean startRuntime;
    public final ServicePhase phase;

    public StartTransition(long generation, boolean startRuntime, ServicePhase phase) {
        // Only phase is null-checked; the other two fields are primitives.
        Intrinsics.checkNotNullParameter(phase, "phase");
        this.generation = generation;
        this.startRuntime = startRuntime;
        this.phase = phase;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof StartTransition) {
                StartTransition that = (StartTransition) other;
                if (this.generation != that.generation) {
                    return false;
                }

                if (this.startRuntime != that.startRuntime) {
                    return false;
                }
                if (this.phase != that.phase) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the 64-bit value as (int)(g ^ (g >>> 32)), so e.g. generation 1 and
        // generation 1L<<32 both fold to 1 and collide.
        int result = Long.hashCode(this.generation);
        result = result * 31 + Boolean.hashCode(this.startRuntime);
        result = result * 31 + this.phase.hashCode();
        return result;
    }

    public final String toString() {
        return "StartTransition(generation=" + this.generation + ", startRuntime=" + this.startRuntime + ", phase=" + this.phase + ")";
    }
}
