package melviza.core;

import cc.melviza.app.vpn.AndroidVpnRouteHelper;

/** Lazy initializers of the route helper, chosen by kind: 0 looks up VpnService.Builder.excludeRoute. */
public final class ExcludeRouteLookup implements Initializer {
    public final int kind;

    public ExcludeRouteLookup(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidVpnRouteHelper.findExcludeRouteMethod();
            // Any kind other than 0 gives null.
            default:
                return null;
        }
    }
}
