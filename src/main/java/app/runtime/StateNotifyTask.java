package app.runtime;

import app.common.ExceptionLogger;

import com.eldelio.client.TunService;

import kotlin.jvm.functions.Function1;

/**
 * Runs on the main thread: hands the current phase to every listener.
 */
public final class StateNotifyTask implements Runnable {
    @Override
    public final void run() {
        ServicePhase phase = ExceptionLogger.currentStatus().phase;
        for (Function1 listener : TunService.listeners) {
            listener.invoke(phase);
        }
    }
}
