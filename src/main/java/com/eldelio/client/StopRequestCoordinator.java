/*
 * Holds a shared lifecycle reference together with its own lock object and an insertion-ordered
 * map of receivers; all three fields are final and are set once in the constructor.
 */
package com.eldelio.client;

import java.util.LinkedHashMap;

public final class StopRequestCoordinator {
    public final TunServiceLifecycle lifecycle;
    public final Object lock;
    public final LinkedHashMap receivers;

    public StopRequestCoordinator(TunServiceLifecycle _lifecycle, int kind) {
        // Both variants initialize the same state.
        switch (kind) {
            case 1:
                lifecycle = _lifecycle;
                lock = new Object();
                receivers = new LinkedHashMap();
                return;
            default:
                lifecycle = _lifecycle;
                lock = new Object();
                receivers = new LinkedHashMap();
                return;
        }
    }
}
