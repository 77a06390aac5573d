/*
 * Routes Flutter method calls for two tunnel channels, chosen by kind, to start, stop, query or
 * attach to a tunnel. A start first asks VpnService.prepare for consent. When consent is still
 * needed, the new result is parked on the channel, any earlier parked result fails with
 * START_FAILED, and the consent screen is launched so that MainActivity can finish the start
 * later. Otherwise the start runs at once. Stop, status and init act on the channel and on the
 * tunnel service's static flags.
 */
package melviza.core;

import android.content.Intent;
import android.net.VpnService;

import cc.melviza.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Method-call handler of a channel, chosen by kind: 6 Mieru, 9 sing-box. */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public MethodCallDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 6: {
                MieruChannel channel = (MieruChannel) this.target;
                onMieruCall(channel, call, result);
                return;
            }
            case 9: {
                SingBoxChannel channel = (SingBoxChannel) this.target;
                switch (call.method) {
                    case "start": {
                        String config = call.argument("config");
                        String name = call.argument("name");
                        // Only a Boolean true turns an option on; a missing or non-Boolean
                        // argument counts as false.
                        boolean killSwitch = Boolean.TRUE.equals(call.argument("killSwitchEnabled"));
                        boolean blockLan = Boolean.TRUE.equals(call.argument("blockLANTraffic"));
                        // Without VPN consent the start waits on the channel; MainActivity finishes it.
                        Intent consent = VpnService.prepare(channel.activity);
                        if (consent != null) {
                            // Only one start can wait for consent, so the older caller gets an
                            // error and its pending call still completes.
                            if (channel.pendingResult != null) channel.pendingResult.error("START_FAILED", "Replaced by a newer start", null);
                            channel.pendingResult = result;
                            // The start's arguments are kept on the channel because the consent
                            // answer arrives later through the activity, not through this call.
                            channel.lastConfig = config;
                            channel.lastName = name;
                            channel.killSwitchEnabled = killSwitch;
                            channel.blockLanEnabled = blockLan;
                            channel.activity.startActivityForResult(consent, MainActivity.REQ_SINGBOX_PREPARE);
                            return;
                        }
                        channel.startTunnel(killSwitch, blockLan, config, name);
                        // Consent was already granted here, so the caller hears success as soon as
                        // startTunnel returns.
                        result.success(true);
                        return;
                    }
                    case "stop":
                        channel.stopTunnel();
                        result.success(true);
                        return;
                    case "status":
                        // Answers with whatever the channel's status field holds at this moment.
                        result.success(channel.status);
                        return;
                    case "init":
                        channel.bindToService();
                        result.success(true);
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
            }
            // Any other kind answers notImplemented, so its calls fail instead of never
            // completing.
            default:
                result.notImplemented();
        }
    }

    /** Mieru's calls: the same methods and arguments as the NaiveProxy channel, started through startMieru. */
    private static void onMieruCall(MieruChannel channel, MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "start": {
                String url = call.argument("url");
                // A start without a url fails at once, before consent is asked.
                if (url == null) {
                    result.error("INVALID_ARGS", "Missing url", null);
                    return;
                }
                // Without VPN consent the call waits; MainActivity runs it again once consent is given.
                android.content.Intent consent = android.net.VpnService.prepare(channel.activity);
                if (consent != null) {
                    if (channel.pendingResult != null) channel.pendingResult.error("START_FAILED", "Replaced by a newer start", null);
                    channel.pendingResult = result;
                    // The whole call is kept on the activity, so the retry after consent reads
                    // every argument again.
                    channel.activity.pendingMieruCall = call;
                    channel.activity.startActivityForResult(consent, cc.melviza.app.MainActivity.REQ_MIERU_PREPARE);
                    return;
                }
                String name = call.argument("name");
                java.util.List dnsServers = call.argument("dnsServers");
                String dohUrl = call.argument("dohUrl");
                String dohServerIP = call.argument("dohServerIP");
                String aclRules = call.argument("aclRules");
                channel.stopping = false;
                channel.startMieru(url, name != null ? name : "Mieru",
                        dnsServers != null ? dnsServers : JoinFields.listOf(new String[]{"8.8.8.8", "8.8.4.4"}),
                        dohUrl != null ? dohUrl : "", dohServerIP != null ? dohServerIP : "",
                        Boolean.TRUE.equals(call.argument("killSwitchEnabled")),
                        Boolean.TRUE.equals(call.argument("blockLANTraffic")),
                        Boolean.TRUE.equals(call.argument("ipv6Protect")),
                        call.argument("excludedRoutes"), call.argument("allowedApps"), call.argument("disallowedApps"),
                        aclRules != null ? aclRules : "", result);
                return;
            }
            case "stop": {
                // Ticks still queued report nothing; the service's stop callback clears the flag.
                channel.stopping = true;
                channel.running = false;
                // Cancelling the timer stops the periodic status ticks, such as the ones init
                // schedules.
                if (channel.timer != null) channel.timer.cancel();
                channel.timer = null;
                // A failure to reach the service is ignored, so the caller still hears
                // DISCONNECTED and gets its result.
                try {
                    android.content.Intent intent = new android.content.Intent(channel.activity, cc.melviza.app.tunnel.MelvizaTunnelService.class);
                    intent.setAction("STOP_MIERU");
                    channel.activity.startService(intent);
                } catch (Exception ignored) {
                }
                channel.send("DISCONNECTED", 0, 0, 0, 0);
                result.success(null);
                return;
            }
            case "status":
                // The service's stopping flag is checked before mieruRunning, so a tunnel being
                // torn down reports DISCONNECTING even while it still runs.
                result.success(cc.melviza.app.tunnel.MelvizaTunnelService.stopping ? "DISCONNECTING"
                        : cc.melviza.app.tunnel.MelvizaTunnelService.mieruRunning ? "CONNECTED" : "DISCONNECTED");
                return;
            case "init":
                // Attaching to a running tunnel: the duration restarts from now.
                if (cc.melviza.app.tunnel.MelvizaTunnelService.mieruRunning) {
                    channel.startedAt = System.currentTimeMillis();
                    if (channel.timer != null) channel.timer.cancel();
                    channel.timer = new java.util.Timer();
                    // The first tick comes after 500 ms, then one every 1000 ms. Any earlier timer
                    // is cancelled first, so only one timer sends updates.
                    channel.timer.scheduleAtFixedRate(new StatusTimerTask(channel), 500L, 1000L);
                }
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }
}
