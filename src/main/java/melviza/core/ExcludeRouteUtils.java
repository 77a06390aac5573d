/*
 * Makes an IpPrefix from an address and prefix length, and adds it to a VpnService.Builder as a
 * route kept outside the tunnel; excludeRoute exists only from API 33.
 */
package melviza.core;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/** Excluded routes of a VPN interface (VpnService.Builder.excludeRoute, API 33+). */
public final class ExcludeRouteUtils {

    /**
     * The IpPrefix constructor throws when the length does not fit the address, for example 33 for
     * an IPv4 address.
     */
    public static IpPrefix computeExcludeRoute(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void addExcludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
