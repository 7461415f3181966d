/*
 * Immutable value pairing a per-app mode with a list of package names. Two policies are equal when
 * their modes are the same enum constant and their package lists compare equal, and hashCode mixes
 * the same two fields so equal policies hash alike.
 */
package app.runtime;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidPerAppPolicy {
    public final PerAppMode mode;
    public final List<String> packages;

    public AndroidPerAppPolicy(PerAppMode mode, List<String> packages) {
        this.mode = mode;
        this.packages = packages;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof AndroidPerAppPolicy) {
                AndroidPerAppPolicy that = (AndroidPerAppPolicy) other;
                if (this.mode != that.mode) {
                    return false;
                }

                if (!Intrinsics.areEqual(this.packages, that.packages)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Both fields are dereferenced here, so a policy built with a null mode or a null list
        // throws NullPointerException when hashed, although equals accepts a null list.
        int result = this.mode.hashCode();
        result = result * 31 + this.packages.hashCode();
        return result;
    }

    public final String toString() {
        return "AndroidPerAppPolicy(mode=" + this.mode + ", packages=" + this.packages + ")";
    }
}
