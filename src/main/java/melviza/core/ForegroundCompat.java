package melviza.core;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/** Foreground start with the service type the manifest declares (specialUse), for API 34+. */
public final class ForegroundCompat {

    public static void start(Service service, int id, Notification notification) {
        // The three-argument form needs this type declared for the service in the manifest; on API
        // 34+ a mismatch makes the call throw.
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    /** The tunnel is not reported as metered (API 29+). */
    public static void applyMeteredPolicy(VpnService.Builder builder) {
        // False marks the VPN network as not metered.
        builder.setMetered(false);
    }
}
