/*
 * Value wrapper around an android.net.Network handle. equals and hashCode delegate to Network, so
 * two separately built wrappers for the same network are equal.
 */
package app.runtime;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class PhysicalPath {
    public final Network network;

    public PhysicalPath(Network network) {
        this.network = network;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof PhysicalPath) {
                PhysicalPath that = (PhysicalPath) other;
                if (!Intrinsics.areEqual(this.network, that.network)) {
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
        // Throws NullPointerException if built with a null network, although equals tolerates
        // null.
        return this.network.hashCode();
    }

    public final String toString() {
        return "PhysicalPath(network=" + this.network + ")";
    }
}
