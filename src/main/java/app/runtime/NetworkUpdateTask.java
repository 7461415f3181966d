package app.runtime;

import android.net.Network;

import bridge.Bridge;

import com.eldelio.client.TunService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs after the network debounce: while its callback and generation are current and running, a
 * newly selected underlying network is handed to the VPN and the runtime's network is reset.
 */
public final class NetworkUpdateTask implements Runnable {
    public final TunService service;
    public final long generation;
    public final TunNetworkCallback callback;

    public NetworkUpdateTask(TunService service, long generation, TunNetworkCallback callback) {
        this.service = service;
        this.generation = generation;
        this.callback = callback;
    }

    @Override
    public final void run() {
        PhysicalPath current;
        synchronized (service.stateLock) {
            if (service.generation != generation || service.networkCallback != callback) {
                return;
            }
            current = service.underlyingNetwork;
        }
        if (!TunService.state.isRunning(generation)) {
            return;
        }
        PhysicalPath selected = service.selectUnderlyingNetwork();
        if (Intrinsics.areEqual(selected, current)) {
            return;
        }
        service.setUnderlyingNetworks(selected != null ? new Network[]{selected.network} : null);
        Bridge.resetNetwork();
        synchronized (service.stateLock) {
            service.underlyingNetwork = selected;
        }
    }
}
