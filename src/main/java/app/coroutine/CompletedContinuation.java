/*
 * Immutable record of a finished continuation: its result, an optional cancellation callback, an
 * idempotent-resume token and the cause if it was cancelled. Equality and hashing cover all four
 * fields, so records with equal parts compare equal and hash alike.
 */
package app.coroutine;

import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CompletedContinuation {
    public final Object result;
    public final Function1 onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedContinuation(Object result, Function1 onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }

    // Bit 4 drops the cancellation handler, bit 16 drops the cancel cause.
    public CompletedContinuation(Object result, Function1 onCancellation, CancellationException cancellationException, int mask) {
        // Example: mask 20 (4 | 16) keeps only the result, while mask 0 keeps both the handler and
        // the cause. idempotentResume is always null when built through this constructor.
        this(result, (mask & 4) != 0 ? null : onCancellation, null, (mask & 16) != 0 ? null : cancellationException);
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CompletedContinuation)) return false;
        CompletedContinuation completedContinuation = (CompletedContinuation) obj;
        return Intrinsics.areEqual(this.result, completedContinuation.result) && Intrinsics.areEqual(this.onCancellation, completedContinuation.onCancellation) && Intrinsics.areEqual(this.idempotentResume, completedContinuation.idempotentResume) && Intrinsics.areEqual(this.cancelCause, completedContinuation.cancelCause);
    }

    public final int hashCode() {
        Object obj = this.result;
        // The added 0 fills a fixed slot, so the hash folds five slots with multiplier 31, and
        // each null field contributes 0.
        int hashCode = (((obj == null ? 0 : obj.hashCode()) * 31) + 0) * 31;
        Function1 handler = this.onCancellation;
        int hashCode2 = (hashCode + (handler == null ? 0 : handler.hashCode())) * 31;
        Object obj2 = this.idempotentResume;
        int hashCode3 = (hashCode2 + (obj2 == null ? 0 : obj2.hashCode())) * 31;
        Throwable th = this.cancelCause;
        return hashCode3 + (th != null ? th.hashCode() : 0);
    }

    public final String toString() {
        // cancelHandler is printed as the literal null because no field backs it.
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + ((Object) null) + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }
}
