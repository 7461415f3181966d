/*
 * Connectivity callback tied to one generation of TunService. Available and capability-change
 * events go straight to service.updateNetwork along with this callback. A lost network is removed
 * from the service's networks map under stateLock, and only then is an update scheduled.
 */
package app.runtime;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.eldelio.client.TunService;

import kotlin.jvm.internal.Intrinsics;

public final class TunNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final TunService service;
    public final long generation;

    public TunNetworkCallback(long generation, TunService service) {
        super();
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Capabilities are passed as null here; they arrive separately through
        // onCapabilitiesChanged.
        this.service.updateNetwork(this.generation, this, network, null);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        this.service.updateNetwork(this.generation, this, network, capabilities);
    }

    @Override
    public final void onLost(Network network) {
        boolean removed;

        Intrinsics.checkNotNullParameter(network, "network");
        synchronized (service.stateLock) {
            // Once the service refers to a different callback, this one returns without touching
            // networks, so events from a replaced callback remove no entries.
            if (service.networkCallback != this) {
                return;
            }
            // removed is true only if the map held an entry for this network; e.g. a second onLost
            // for the same network finds nothing and schedules no update.
            removed = service.networks.remove(network) != null;
        }

        // scheduleNetworkUpdate runs outside the lock, and only when a tracked network was actually
        // removed.
        if (removed) {
            this.service.scheduleNetworkUpdate(this.generation, this);
        }
    }
}
