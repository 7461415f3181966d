/*
 * Immutable result of a stop request: a generation, whether cleanup should start, and whether the
 * service was already stopped. The two flags are independent, so all four combinations can be
 * represented, and equality requires all three fields to match.
 */
package app.runtime;

public final class StopTransition {
    public final long generation;
    public final boolean startCleanup;
    public final boolean alreadyStopped;

    public StopTransition(long generation, boolean startCleanup, boolean alreadyStopped) {
        this.generation = generation;
        this.startCleanup = startCleanup;
        this.alreadyStopped = alreadyStopped;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof StopTransition) {
                StopTransition that = (StopTransition) other;
                if (this.generation != that.generation) {
                    return false;
                }

                if (this.startCleanup != that.startCleanup) {
                    return false;
                }
                if (this.alreadyStopped != that.alreadyStopped) {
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
        int result = Long.hashCode(this.generation);
        // Boolean.hashCode gives 1231 for true and 1237 for false, so e.g. generation 0 with both
        // flags false hashes to (0*31+1237)*31+1237 = 39584.
        result = result * 31 + Boolean.hashCode(this.startCleanup);
        result = result * 31 + Boolean.hashCode(this.alreadyStopped);
        return result;
    }

    public final String toString() {
        return "StopTransition(generation=" + this.generation + ", startCleanup=" + this.startCleanup + ", alreadyStopped=" + this.alreadyStopped + ")";
    }
}
