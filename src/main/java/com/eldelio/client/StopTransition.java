/*
 * Immutable result of a stop request: the generation after the request, whether this call must run
 * cleanup, and whether the service was already stopped.
 */
package com.eldelio.client;

public final class StopTransition {
    public final long generation;
    /**
     * True only for the call that moved the lifecycle into STOPPING; repeated requests get false,
     * so cleanup runs once per stop.
     */
    public final boolean startCleanup;
    public final boolean alreadyStopped;

    public StopTransition(long _generation, boolean _startCleanup, boolean _alreadyStopped) {
        generation = _generation;
        startCleanup = _startCleanup;
        alreadyStopped = _alreadyStopped;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StopTransition)) {
            return false;
        }
        StopTransition that = (StopTransition) other;
        if (generation != that.generation) {
            return false;
        }
        if (startCleanup != that.startCleanup) {
            return false;
        }
        return alreadyStopped == that.alreadyStopped;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31.
        int result = Long.hashCode(generation);
        result = 31 * result + Boolean.hashCode(startCleanup);
        result = 31 * result + Boolean.hashCode(alreadyStopped);
        return result;
    }

    @Override
    public final String toString() {
        return "StopTransition(generation=" + generation + ", startCleanup=" + startCleanup + ", alreadyStopped=" + alreadyStopped + ")";
    }
}
