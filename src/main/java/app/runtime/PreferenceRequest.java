/*
 * Pairs a preferences string with a UiDispatch completion handler, with value equality over both.
 * Both fields are dereferenced in equals and hashCode, so neither may be null.
 */
package app.runtime;

public final class PreferenceRequest {
    public final String preferences;
    public final UiDispatch complete;

    public PreferenceRequest(String preferences, UiDispatch complete) {
        this.preferences = preferences;
        this.complete = complete;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PreferenceRequest) {
                PreferenceRequest that = (PreferenceRequest) other;
                if (!this.preferences.equals(that.preferences)) {
                    return false;
                }
                // UiDispatch defines no equals of its own, so two requests match only when they
                // share the same dispatcher instance.
                if (!this.complete.equals(that.complete)) {
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public final int hashCode() {
        int result = this.preferences.hashCode();
        result = result * 31 + this.complete.hashCode();
        return result;
    }

    public final String toString() {
        return "PreferenceRequest(preferences=" + this.preferences + ", complete=" + this.complete + ")";
    }
}
