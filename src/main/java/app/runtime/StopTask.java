package app.runtime;

import com.eldelio.client.TunService;

/**
 * Runs on the executor after a stop transition: stops the runtime, then, if the state is still
 * STOPPING at the transition's generation, STOPPED with the stop message (or the stop failure's
 * message when that is empty).
 */
public final class StopTask implements Runnable {
    public final TunService service;
    public final String stopMessage;
    public final StopTransition transition;
    public final boolean notifyStopped;

    public StopTask(TunService service, String stopMessage, StopTransition transition, boolean notifyStopped) {
        this.service = service;
        this.stopMessage = stopMessage;
        this.transition = transition;
        this.notifyStopped = notifyStopped;
    }

    @Override
    public final void run() {
        Throwable failure = service.stopRuntime();
        String message = stopMessage;
        if (message.isEmpty() && failure != null && failure.getMessage() != null) {
            message = failure.getMessage();
        }
        TunServiceState state = TunService.state;
        synchronized (state) {
            if (state.generation == transition.generation && state.phase == ServicePhase.STOPPING) {
                state.phase = ServicePhase.STOPPED;
                state.error = message;
            }
        }
        service.postStateNotify();
        if (notifyStopped) {
            service.postGenerationTask(transition.generation);
        }
    }
}
