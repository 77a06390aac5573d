package melviza.core;

import android.net.VpnService;

/** Builder options available from Android Q (API 29). */
public final class VpnBuilderOptions {

    public static void apply(VpnService.Builder builder) {
        // The tunnel is not metered by itself; the underlying network decides.
        builder.setMetered(false);
    }
}
