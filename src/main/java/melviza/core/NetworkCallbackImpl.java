/*
 * Keeps libbox told which network is the uplink. Availability, capability and link-property
 * changes all go through the service's reportDefaultInterface, and losing the tracked network
 * clears it.
 */
package melviza.core;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import cc.melviza.app.singbox.SingBoxVpnService;

import io.nekohasekai.libbox.InterfaceUpdateListener;

/** Follows the uplink network and reports its interface to libbox. */
public final class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    public final SingBoxVpnService service;
    public final ConnectivityManager connectivityManager;
    public final InterfaceUpdateListener listener;

    public NetworkCallbackImpl(SingBoxVpnService service, ConnectivityManager connectivityManager,
            InterfaceUpdateListener listener) {
        this.service = service;
        this.connectivityManager = connectivityManager;
        this.listener = listener;
    }

    @Override
    public void onAvailable(Network network) {
        // The three update callbacks pass the same arguments, so the service decides from the
        // network alone what to report.
        SingBoxVpnService.reportDefaultInterface(service, connectivityManager, listener, network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        SingBoxVpnService.reportDefaultInterface(service, connectivityManager, listener, network);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        SingBoxVpnService.reportDefaultInterface(service, connectivityManager, listener, network);
    }

    @Override
    public void onLost(Network network) {
        // Losing the uplink leaves libbox with no default interface.
        if (network.equals(service.underlyingNetwork)) {
            // Only losing the network the service tracks as underlying clears the state; losing
            // any other network changes nothing. An empty name with index -1 tells libbox there is
            // no default interface.
            service.underlyingNetwork = null;
            listener.updateDefaultInterface("", -1, false, false);
        }
    }
}
