/*
 * Immutable value pairing a preferences string with a one-argument callback; equality, hash and
 * text form all use both fields, so two requests match only when the strings are equal and the
 * callbacks compare equal.
 */
package com.eldelio.client;

import kotlin.jvm.functions.Function1;

public final class PreferenceRequest {
    public final String preferences;
    public final Function1 complete;

    public PreferenceRequest(
        String _preferences,
        Function1 _complete
    ) {
        preferences = _preferences;
        complete = _complete;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreferenceRequest)) {
            return false;
        }
        PreferenceRequest that = (PreferenceRequest) other;
        return preferences.equals(that.preferences) && complete.equals(that.complete);
    }

    @Override
    public final int hashCode() {
        // The preferences hash is weighted by 31 before the callback hash is added, so swapping
        // the two hashes gives a different result.
        return complete.hashCode() + preferences.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "PreferenceRequest(preferences=" + preferences + ", complete=" + complete + ")";
    }
}
