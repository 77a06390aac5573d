/*
 * Builds and applies the list of routes a VPN builder should leave outside the tunnel.
 * buildExcludedRoutes merges a fixed list of local ranges with caller-supplied bypass entries. It
 * normalizes bare addresses to host prefixes and drops duplicates while keeping order.
 * applyExcludedRoutes parses each string into an IpPrefix and passes it to the builder's
 * excludeRoute through reflection, returning how many were accepted. When that method cannot be
 * resolved, nothing is applied and 0 is returned.
 */
package cc.melviza.app.vpn;

import android.net.IpPrefix;
import android.net.VpnService;
import android.util.Log;

import melviza.core.ArgChecks;
import melviza.core.ChannelLog;
import melviza.core.CollectionUtils;
import melviza.core.ExcludeRouteLookup;
import melviza.core.IpPrefixFactory;
import melviza.core.JoinFields;
import melviza.core.Lazy;
import melviza.core.LazyFactory;
import melviza.core.LazyThreadSafetyMode;
import melviza.core.NumberFormat;
import melviza.core.NumberParser;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public final class AndroidVpnRouteHelper {
    /**
     * Shared single instance; the constructor is private, so this is the only one.
     */
    public static final AndroidVpnRouteHelper INSTANCE = new AndroidVpnRouteHelper();
    /**
     * Holds the reflective excludeRoute lookup so it is resolved once and reused; its value may be
     * null.
     */
    private static final Lazy excludeRouteMethodLazy = LazyFactory.lazy(LazyThreadSafetyMode.NONE, new ExcludeRouteLookup(0));
    // Private, link-local, loopback and multicast ranges; 172.19.0.0/30 is left out of the 172.16.0.0/12 block.
    private static final List<String> lanBypassRoutes = JoinFields.listOf(new String[]{"10.0.0.0/8", "172.24.0.0/13", "172.20.0.0/14", "172.16.0.0/15", "172.18.0.0/16", "172.19.128.0/17", "172.19.64.0/18", "172.19.32.0/19", "172.19.16.0/20", "172.19.8.0/21", "172.19.4.0/22", "172.19.2.0/23", "172.19.1.0/24", "172.19.0.128/25", "172.19.0.64/26", "172.19.0.32/27", "172.19.0.16/28", "172.19.0.8/29", "172.19.0.4/30", "192.168.0.0/16", "169.254.0.0/16", "127.0.0.0/8", "224.0.0.0/4", "255.255.255.255/32", "fc00::/7", "fe80::/10", "ff00::/8"});

    private AndroidVpnRouteHelper() {
    }

    // Resolved via reflection because excludeRoute(IpPrefix) is missing on older platforms.
    private static final Method lookupExcludeRoute() {
        try {
            return VpnService.Builder.class.getMethod("excludeRoute", new Class[]{IpPrefix.class});
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * Unlike getExcludeRouteMethod, this repeats the reflective lookup on every call instead of
     * using the cached value.
     */
    public static Method findExcludeRouteMethod() {
        return lookupExcludeRoute();
    }

    private final Method getExcludeRouteMethod() {
        return (Method) excludeRouteMethodLazy.getValue();
    }

    private final String normalizeRoute(String route) {
        String trim = NumberFormat.trim(route).toString();
        if (trim.length() == 0) {
            return null;
        }
        return NumberFormat.contains(trim, '/') ? trim : trim.concat(NumberFormat.contains(trim, ':') ? "/128" : "/32");
    }

    private final IpPrefix parseIpPrefix(String route) {
        List split;
        String normalized = normalizeRoute(route);
        if (normalized == null) {
            return null;
        }
        split = NumberFormat.split(normalized, new String[] { "/" }, 2, 2);
        // Only an address part plus a length part is accepted; any other shape yields null.
        if (split.size() != 2) {
            return null;
        }
        Integer prefixLength = NumberParser.parseIntOrNull((String) split.get(1));
        if (prefixLength == null) {
            return null;
        }
        int prefixLength2 = prefixLength.intValue();
        // InetAddress.getByName also accepts host names and may resolve them. Any exception from
        // resolution or prefix creation ends in null.
        try {
            return IpPrefixFactory.create(InetAddress.getByName((String) split.get(0)), prefixLength2);
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * One bad or rejected route is logged and skipped, so the rest are still applied. The count
     * covers only the successful invokes.
     */
    public final int applyExcludedRoutes(VpnService.Builder builder, List<String> routes, String logTag) {
        ArgChecks.requireNotNullParam(builder, "builder");
        ArgChecks.requireNotNullParam(routes, "routes");
        ArgChecks.requireNotNullParam(logTag, "logTag");
        if (routes.isEmpty()) {
            return 0;
        }
        Method mid = getExcludeRouteMethod();
        if (mid == null) {
            Log.w(logTag, "excludeRoute(IpPrefix) unavailable on this Android version; skipped " + routes.size() + " routes (LAN bypass requires API 33+)");
            return 0;
        }
        Iterator it = routes.iterator();
        int applied = 0;
        while (it.hasNext()) {
            String route = (String) it.next();
            IpPrefix prefix = parseIpPrefix(route);
            if (prefix == null) {
                ChannelLog.logWithDetail("Skipping invalid excluded route: ", route, logTag);
            } else {
                try {
                    // Exceptions thrown by the builder arrive wrapped by reflection and are caught
                    // by the Throwable handler below.
                    mid.invoke(builder, new Object[]{prefix});
                    applied++;
                } catch (Throwable th) {
                    Log.w(logTag, "Failed to apply excluded route " + route + ": " + th.getMessage());
                }
            }
        }
        return applied;
    }

    public final List<String> buildExcludedRoutes(boolean killSwitch, boolean blockLan, List<String> bypassCidrs) {
        LinkedHashSet routes = new LinkedHashSet();
        // LAN ranges are excluded unless both killSwitch and blockLan are true.
        if (!killSwitch || !blockLan) {
            routes.addAll(lanBypassRoutes);
        }
        // A null list simply adds no user routes; entries that normalize to null (blank strings)
        // are dropped.
        if (bypassCidrs != null) {
            Collection destination = new ArrayList();
            Iterator it = bypassCidrs.iterator();
            while (it.hasNext()) {
                String normalized = normalizeRoute((String) it.next());
                if (normalized != null) {
                    destination.add(normalized);
                }
            }
            routes.addAll(destination);
        }
        return CollectionUtils.toList(routes);
    }
}
