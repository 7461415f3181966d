package app.state;

import android.app.NotificationManager;

import app.runtime.ServicePhase;

import com.eldelio.client.TunService;

/**
 * Runs on the main thread: while the state still has this generation and phase, the foreground
 * notification (id 1) is posted again for it. statusText, when given, replaces the phase's text.
 */
public final class StateChangeTask implements Runnable {
    public final long generation;
    public final ServicePhase phase;
    public final TunService service;
    public final Integer statusText;

    public StateChangeTask(long generation, ServicePhase phase, TunService service, Integer statusText) {
        this.generation = generation;
        this.phase = phase;
        this.service = service;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        synchronized (TunService.state) {
            if (TunService.state.generation != generation || TunService.state.phase != phase) {
                return;
            }
        }
        service.getSystemService(NotificationManager.class).notify(1, service.buildNotification(phase, statusText));
    }
}
