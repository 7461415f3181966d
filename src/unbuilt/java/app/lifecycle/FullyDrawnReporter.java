/*
 * Holds a fully-drawn flag and a listener list, plus a lock that readers of fullyDrawn synchronize
 * on. The constructor only checks that an executor is given.
 */
package app.lifecycle;

import androidx.lifecycle.K_2;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class FullyDrawnReporter {
    public final Object lock = new Object();
    public final ArrayList listeners = new ArrayList();
    public boolean fullyDrawn;

    public FullyDrawnReporter(FullyDrawnExecutor executor, K_2 lifecycle) {
        Intrinsics.checkNotNullParameter(executor, "executor");
    }
}
