/*
 * Creates the four tunnel channels on the Flutter engine once it is configured. It sends VPN
 * consent results back to the channel that asked, and tells the channels when the activity moves
 * between foreground and background. WireGuard and NaiveProxy handle their own consent results.
 * Mieru and sing-box consent are finished here from state kept on the channel: the waiting Flutter
 * result, plus the held call for Mieru or the last config and flags for sing-box. Lifecycle calls
 * that come before the channels exist are skipped.
 */
package cc.melviza.app;

import android.app.Activity;
import android.content.Intent;

import cc.melviza.app.naiveproxy.NaiveProxyChannel;
import cc.melviza.app.wireguard.WireGuardChannel;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import melviza.core.MethodCallDispatcher;
import melviza.core.MieruChannel;
import melviza.core.SingBoxChannel;

/** The start: the Flutter activity that creates the tunnel channels on its engine. */
public class MainActivity extends FlutterActivity {

    /**
     * onActivityResult tells the Mieru and sing-box consent results apart by these request codes.
     */
    public static final int REQ_MIERU_PREPARE = 2003;
    public static final int REQ_SINGBOX_PREPARE = 2005;

    /**
     * Null until configureFlutterEngine runs; setBackgroundMode tests only this field to know
     * whether all four channels exist yet.
     */
    public WireGuardChannel wireGuardChannel;
    public NaiveProxyChannel naiveProxyChannel;
    public MieruChannel mieruChannel;
    public SingBoxChannel singBoxChannel;

    /** The Mieru start that waits for VPN consent; run again once consent is given. */
    public MethodCall pendingMieruCall;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        wireGuardChannel = new WireGuardChannel(this, flutterEngine);
        naiveProxyChannel = new NaiveProxyChannel(this, flutterEngine);
        mieruChannel = new MieruChannel(this, flutterEngine);
        singBoxChannel = new SingBoxChannel(this, flutterEngine);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each call returns true when it consumed the result, and then no other code looks at it.
        if (wireGuardChannel.handleVpnPrepareResult(requestCode, resultCode)) return;
        if (naiveProxyChannel.handleVpnPrepareResult(requestCode, resultCode)) return;
        // RESULT_OK means the user granted VPN permission; any other code counts as denied.
        boolean granted = resultCode == Activity.RESULT_OK;
        if (requestCode == REQ_MIERU_PREPARE) {
            MethodChannel.Result result = mieruChannel.pendingResult;
            MethodCall call = pendingMieruCall;
            // Both are cleared before answering, so a repeated result finds nothing pending and
            // stops at the null check below.
            mieruChannel.pendingResult = null;
            pendingMieruCall = null;
            if (result == null) return;
            // With consent, the held call is replayed through a kind 6 dispatcher on the Mieru
            // channel and answers the same Flutter result; if no call was held, it is reported as
            // denied.
            if (granted && call != null) new MethodCallDispatcher(6, mieruChannel).onMethodCall(call, result);
            else result.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null);
        } else if (requestCode == REQ_SINGBOX_PREPARE) {
            MethodChannel.Result result = singBoxChannel.pendingResult;
            singBoxChannel.pendingResult = null;
            if (result == null) return;
            if (granted) {
                // Starts the tunnel with the flags, config and name stored on the channel, then
                // answers Flutter with true.
                singBoxChannel.startTunnel(singBoxChannel.killSwitchEnabled, singBoxChannel.blockLanEnabled,
                        singBoxChannel.lastConfig, singBoxChannel.lastName);
                result.success(true);
            } else {
                result.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back in the foreground, the channels leave background mode.
        setBackgroundMode(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground puts every channel into background mode.
        setBackgroundMode(true);
    }

    private void setBackgroundMode(boolean inBackground) {
        if (wireGuardChannel == null) return;
        wireGuardChannel.setBackgroundMode(inBackground);
        naiveProxyChannel.setBackgroundMode(inBackground);
        // sing-box takes the flag as a field that the no-argument call after it reads, so the
        // field must be set first.
        singBoxChannel.backgroundMode = inBackground;
        singBoxChannel.setBackgroundMode();
    }
}
