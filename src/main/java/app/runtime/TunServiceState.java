/*
 * Mutable service phase, generation and last error, read and changed under the object's monitor.
 * Each query must match both the caller's generation and a phase, so a caller holding an old
 * generation, e.g. 3 after the state has moved to 4, always gets false.
 */
package app.runtime;

public final class TunServiceState {
    public ServicePhase phase;
    public long generation;
    public String error;

    public final synchronized boolean isRunning(long generation) {
        return generation == this.generation && this.phase == ServicePhase.RUNNING;
    }

    public final synchronized boolean isStarting(long generation) {
        return generation == this.generation && this.phase == ServicePhase.STARTING;
    }

    public final synchronized boolean isStopped(long generation) {
        return generation == this.generation && this.phase == ServicePhase.STOPPED;
    }

    /**
     * Moves STARTING to STOPPED and records the error only for the current generation; otherwise
     * leaves the state untouched and returns false.
     */
    public final synchronized boolean failStart(long generation, String error) {
        if (generation != this.generation || this.phase != ServicePhase.STARTING) {
            return false;
        }

        this.phase = ServicePhase.STOPPED;
        this.error = error;
        return true;
    }

    /**
     * Returns null until phase is first assigned, since the field has no initial value.
     */
    public final synchronized ServicePhase getPhase() {
        return this.phase;
    }
}
