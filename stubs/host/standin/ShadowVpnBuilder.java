// Robolectric shadow of VpnService.Builder (tests only). The test host has no TUN device:
// establish() keeps the builder's settings in its config, as the platform's does, and hands back a
// real descriptor of a new file that stands for the TUN device. An app that is not installed is
// refused with NameNotFoundException, as on a device. The String forms of addAddress, addRoute and
// addDnsServer parse numeric addresses here (the JDK lacks the platform's parseNumericAddress) and
// go on to the platform's InetAddress forms.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The settings of the last established interface. */
    public static volatile VpnConfig lastConfig;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        config.routes = ReflectionHelpers.getField(builder, "mRoutes");
        lastConfig = config;
        // A descriptor is always returned; the platform's establish() returns null when the app is
        // not prepared for VPN or has been revoked.
        File tun = File.createTempFile("tun", null, service().getCacheDir());
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    /** A numeric IPv4 or IPv6 address; anything else is refused without a name lookup. */
    static InetAddress numeric(String address) {
        if (address.isEmpty() || !address.matches("[0-9a-fA-F:.]+")) throw new IllegalArgumentException("not numeric: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private VpnService service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }
}
