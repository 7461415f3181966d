/*
 * Single-field value wrapper around a NetworkCapabilities object; equality and hashing defer to
 * NetworkCapabilities, so two wrappers match when their capabilities compare equal.
 */
package app.runtime;

import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

public final class PhysicalNetwork {
    public final NetworkCapabilities capabilities;

    public PhysicalNetwork(NetworkCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PhysicalNetwork) {
                PhysicalNetwork that = (PhysicalNetwork) other;
                if (!Intrinsics.areEqual(this.capabilities, that.capabilities)) {
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public final int hashCode() {
        // Throws NullPointerException if built with null capabilities, although equals tolerates
        // null through areEqual.
        return this.capabilities.hashCode();
    }

    public final String toString() {
        return "PhysicalNetwork(capabilities=" + this.capabilities + ")";
    }
}
