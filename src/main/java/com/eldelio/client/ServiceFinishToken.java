/*
 * Immutable pair of a lifecycle generation and the Android startId tied to it; equality needs both
 * to match, so a token taken before a later generation or startId never equals one taken after.
 */
package com.eldelio.client;

public final class ServiceFinishToken {
    public final long generation;
    public final int ownerStartId;

    public ServiceFinishToken(long _generation, int _ownerStartId) {
        generation = _generation;
        ownerStartId = _ownerStartId;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServiceFinishToken)) {
            return false;
        }
        ServiceFinishToken that = (ServiceFinishToken) other;
        if (generation != that.generation) {
            return false;
        }
        return ownerStartId == that.ownerStartId;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination: generation 2 and startId 5 give 31*2+5 = 67.
        int result = Long.hashCode(generation);
        result = 31 * result + Integer.hashCode(ownerStartId);
        return result;
    }

    @Override
    public final String toString() {
        return "ServiceFinishToken(generation=" + generation + ", ownerStartId=" + ownerStartId + ")";
    }
}
