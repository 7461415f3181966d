/*
 * Runs one step of the tunnel runtime's lifecycle, chosen by kind and tied to one generation, so a
 * task queued for an older start does nothing. Kind 0 starts the runtime. If that start is still
 * current, it moves the shared state to RUNNING, posts notifications and starts polling. Kinds 1
 * and 2 check a running runtime and stop the tunnel when it reports a problem.
 */
package app.runtime;

import app.state.StateChangeTask;

import bridge.Bridge;

import com.eldelio.client.TunService;

/**
 * Kind 0 starts the runtime for a generation. Kind 1 is the status poll: a runtime that stopped by
 * itself stops the tunnel with its reason. Kind 2 is the health poll: a failed sync stops the
 * tunnel with its message. Each acts only for its own generation.
 */
public final class PollTask implements Runnable {
    public final TunService service;
    public final long generation;
    public final int kind;

    /**
     * Convenience constructor for the start task, kind 0.
     */
    public PollTask(long generation, TunService service) {
        this(service, generation, 0);
    }

    public PollTask(TunService service, long generation, int kind) {
        this.service = service;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        TunServiceState state = TunService.state;
        switch (kind) {
            case 0:
                if (!state.isStarting(generation)) {
                    return;
                }
                try {
                    service.startTunnel(Bridge.preferences());
                    boolean running;
                    // The phase is checked again under the state lock, because a stop can change
                    // it while startTunnel runs outside the lock.
                    synchronized (state) {
                        running = state.isStarting(generation);
                        if (running) {
                            state.phase = ServicePhase.RUNNING;
                        }
                    }
                    if (!running) {
                        // A stop came in meanwhile and wins.
                        service.stopRuntime();
                        return;
                    }
                    service.postStateNotify();
                    // The RUNNING notification task repeats its own generation and phase check on
                    // the main thread, so it does nothing if the state has moved on by then.
                    service.mainHandler.post(new StateChangeTask(generation, ServicePhase.RUNNING, service, null));
                    service.startPolling(generation);
                } catch (Throwable error) {
                    String message = error.getMessage();
                    // failStart records the message for this generation and reports whether a stop
                    // follow-up must be posted; a null message is replaced by the fixed fallback
                    // text.
                    boolean shouldPostStop = state.failStart(generation, message != null ? message : "隧道运行时启动失败");
                    service.stopRuntime();
                    service.postStateNotify();
                    if (shouldPostStop) {
                        service.postGenerationTask(generation);
                    }
                }
                return;
            case 1:
                if (!state.isRunning(generation)) {
                    return;
                }
                // A null or empty reason means the runtime has not stopped by itself, and the
                // tunnel is left alone.
                String reason = Bridge.stoppedReason();
                if (reason != null && !reason.isEmpty()) {
                    TunService.stopTunnel(service, false, reason, 4);
                }
                return;
            default:
                if (!state.isRunning(generation)) {
                    return;
                }
                try {
                    Bridge.sync();
                } catch (Throwable error) {
                    String message = error.getMessage();
                    TunService.stopTunnel(service, false, message != null ? message : "运行时健康检查失败", 4);
                }
        }
    }
}
