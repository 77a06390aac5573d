package melviza.core;

import android.net.IpPrefix;

import java.net.InetAddress;

/** Makes an IpPrefix; the constructor throws on a prefix length the address cannot have. */
public final class IpPrefixFactory {

    public static IpPrefix create(InetAddress address, int prefixLength) {
        // For example, an IPv4 address with prefix length 33 makes the constructor throw.
        return new IpPrefix(address, prefixLength);
    }
}
