/*
 * Tests how TunService picks the physical network beneath the VPN. scoreNetwork is checked as a
 * pure function of a network, the current active network and the network's capabilities.
 * selectUnderlyingNetwork is checked against the service's networks map and the
 * ConnectivityManager's active network. Capabilities are built through Robolectric shadows, so the
 * transports and capability flags are set exactly as each case needs.
 */
package com.eldelio.client;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_ETHERNET;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.runtime.PhysicalNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class TunServiceNetworkTest {
    /**
     * Starts from a shadow-made instance and adds one transport plus the given capabilities.
     */
    static NetworkCapabilities capabilities(int transport, int... capabilities) {
        NetworkCapabilities result = ShadowNetworkCapabilities.newInstance();
        shadowOf(result).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(result).addCapability(capability);
        }
        return result;
    }

    @Test
    public void scoreNetworkRanksActiveThenQualityThenTransport() {
        Network wifi = ShadowNetwork.newInstance(101);
        Network other = ShadowNetwork.newInstance(102);
        // The expected scores order the cases: the active validated Wi-Fi at 1112 sits far above a
        // validated Ethernet network that is not active at 113, which in turn beats an unvalidated
        // cellular network at 11 when no active network is given.
        assertEquals(1112, TunService.scoreNetwork(wifi, wifi,
                capabilities(TRANSPORT_WIFI, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_INTERNET)));
        assertEquals(113, TunService.scoreNetwork(other, wifi,
                capabilities(TRANSPORT_ETHERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_INTERNET)));
        assertEquals(11, TunService.scoreNetwork(other, null, capabilities(TRANSPORT_CELLULAR, NET_CAPABILITY_INTERNET)));
    }

    @Test
    public void selectUnderlyingNetworkTakesTheBestEarliestTrackedOrTheNonVpnActiveOne() {
        TunService service = Robolectric.buildService(TunService.class).create().get();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        // Nothing tracked: the active network, unless it is itself a VPN.
        shadowOf(connectivity).setNetworkCapabilities(active, capabilities(TRANSPORT_WIFI, NET_CAPABILITY_NOT_VPN));
        assertEquals(active, service.selectUnderlyingNetwork().network);
        NetworkCapabilities vpn = capabilities(TRANSPORT_WIFI);
        // Removing NOT_VPN marks the active network as a VPN, and then no network is selected at
        // all.
        shadowOf(vpn).removeCapability(NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(active, vpn);
        assertNull(service.selectUnderlyingNetwork());

        Network firstCell = ShadowNetwork.newInstance(201);
        Network secondCell = ShadowNetwork.newInstance(202);
        Network ethernet = ShadowNetwork.newInstance(203);
        service.networks.put(firstCell, new PhysicalNetwork(capabilities(TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_VPN)));
        service.networks.put(secondCell, new PhysicalNetwork(capabilities(TRANSPORT_CELLULAR, NET_CAPABILITY_NOT_VPN)));
        // Two cellular networks with equal capabilities tie, and the first one put into the map
        // wins.
        assertEquals(firstCell, service.selectUnderlyingNetwork().network);
        service.networks.put(ethernet, new PhysicalNetwork(capabilities(TRANSPORT_ETHERNET, NET_CAPABILITY_NOT_VPN)));
        // Ethernet, added last, still wins over both cellular networks, so its ranking counts
        // before the order in which networks were tracked.
        assertEquals(ethernet, service.selectUnderlyingNetwork().network);
    }
}
