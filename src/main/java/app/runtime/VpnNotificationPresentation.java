/*
 * Value pairing an int status with an optional Integer action, where null means no action.
 * Equality compares status numerically and action null-safely.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class VpnNotificationPresentation {
    public final int status;
    public final Integer action;

    public VpnNotificationPresentation(int status, Integer action) {
        this.status = status;
        this.action = action;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof VpnNotificationPresentation) {
                VpnNotificationPresentation that = (VpnNotificationPresentation) other;
                // areEqual compares the boxed values with equals, so two distinct Integer objects
                // holding the same number still match.
                if (this.status == that.status && Intrinsics.areEqual(this.action, that.action)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public final int hashCode() {
        int statusHash = Integer.hashCode(this.status) * 31;
        Integer actionValue = this.action;
        // A null action adds 0, so status 2 with no action hashes to 2*31 = 62.
        return statusHash + (actionValue == null ? 0 : actionValue.hashCode());
    }

    public final String toString() {
        return "VpnNotificationPresentation(status=" + this.status + ", action=" + this.action + ")";
    }
}
