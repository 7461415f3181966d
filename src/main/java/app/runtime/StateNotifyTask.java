package app.runtime;

import app.common.ExceptionLogger;
import app.function.Transformer;

import com.eldelio.client.TunService;

/**
 * Runs on the main thread: hands the current phase to every listener.
 */
public final class StateNotifyTask implements Runnable {
    @Override
    public final void run() {
        ServicePhase phase = ExceptionLogger.currentStatus().phase;
        for (Transformer listener : TunService.listeners) {
            listener.transform(phase);
        }
    }
}
