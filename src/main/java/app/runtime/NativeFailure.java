/*
 * Value holder for a failure described by a code, a stage and a message. Equality compares all
 * three with null-tolerant areEqual.
 */
package app.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class NativeFailure {
    public final String code;
    public final String stage;
    public final String message;

    public NativeFailure(String code, String stage, String message) {
        this.code = code;
        this.stage = stage;
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof NativeFailure) {
                NativeFailure that = (NativeFailure) other;
                if (!Intrinsics.areEqual(this.code, that.code)) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.stage, that.stage)) {
                    return false;
                }
                if (!Intrinsics.areEqual(this.message, that.message)) {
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
        // hashCode dereferences every field, so all three must be non-null before the object is
        // hashed. The fields combine as (code*31 + stage)*31 + message, so position matters:
        // swapping the stage and message strings generally changes the hash.
        int result = this.code.hashCode();
        result = result * 31 + this.stage.hashCode();
        result = result * 31 + this.message.hashCode();
        return result;
    }

    public final String toString() {
        return "NativeFailure(code=" + this.code + ", stage=" + this.stage + ", message=" + this.message + ")";
    }
}
