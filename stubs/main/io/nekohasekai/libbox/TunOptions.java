// Stand-in for the sing-box engine binding (libbox): the options of a config's tun inbound
// (address, mtu, auto_route, route_address, route_exclude_address, include_package, exclude_package),
// read from its JSON; each getter hands out a fresh iterator.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;

    public TunOptions(JSONObject inbound) {
        this.inbound = inbound;
        // a bad prefix fails here, while the config is read
        for (String key : new String[] {"address", "route_address", "route_exclude_address"}) prefixes(key, false);
    }

    /** A field that is a string or a list of strings. */
    private List<String> strings(String key) {
        List<String> out = new ArrayList<>();
        Object v = inbound.opt(key);
        if (v instanceof JSONArray a) for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        else if (v != null) out.add(v.toString());
        return out;
    }

    private RoutePrefixIterator prefixes(String key, boolean v6) {
        List<RoutePrefix> out = new ArrayList<>();
        for (String s : strings(key)) {
            RoutePrefix p = new RoutePrefix(s);
            if (p.isIPv6() == v6) out.add(p);
        }
        Iterator<RoutePrefix> it = out.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public RoutePrefix next() { return it.next(); }
        };
    }

    private StringIterator names(String key) {
        Iterator<String> it = strings(key).iterator();
        return new StringIterator() {
            public boolean hasNext() { return it.hasNext(); }

            public String next() { return it.next(); }
        };
    }

    public int getMTU() { return inbound.optInt("mtu", 9000); }

    public boolean getAutoRoute() { return inbound.optBoolean("auto_route"); }

    public RoutePrefixIterator getInet4Address() { return prefixes("address", false); }

    public RoutePrefixIterator getInet6Address() { return prefixes("address", true); }

    public RoutePrefixIterator getInet4RouteAddress() { return prefixes("route_address", false); }

    public RoutePrefixIterator getInet6RouteAddress() { return prefixes("route_address", true); }

    public RoutePrefixIterator getInet4RouteExcludeAddress() { return prefixes("route_exclude_address", false); }

    public RoutePrefixIterator getInet6RouteExcludeAddress() { return prefixes("route_exclude_address", true); }

    public StringIterator getIncludePackage() { return names("include_package"); }

    public StringIterator getExcludePackage() { return names("exclude_package"); }

    /** The engine answers DNS on the tun's first IPv4 address. */
    public StringBox getDNSServerAddress() throws Exception {
        RoutePrefixIterator it = getInet4Address();
        if (!it.hasNext()) throw new Exception("tun has no IPv4 address");
        return new StringBox(it.next().address());
    }
}
