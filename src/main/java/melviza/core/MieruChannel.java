/*
 * Bridges the Flutter UI to the Mieru tunnel service. Dart calls arrive on a MethodChannel, and
 * startMieru packs the settings into an Intent for MelvizaTunnelService and starts a status timer
 * that ticks once a second. send pushes status events to the Dart event stream. The constructor
 * must run first, because it wires both channels and installs callbacks into static fields of the
 * service.
 */
package melviza.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cc.melviza.app.MainActivity;
import cc.melviza.app.tunnel.MelvizaTunnelService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class MieruChannel {

    /**
     * While this is null, send only records the event in lastStatus.
     */
    public EventChannel.EventSink eventSink;

    public final MainActivity activity;

    public final Handler mainHandler;

    public Timer timer;

    public long uploadBytes;

    public long downloadBytes;

    public Object lastStatus;

    public MethodChannel.Result pendingResult;

    /**
     * Wall-clock start time in milliseconds; send subtracts it to get the connected duration.
     */
    public long startedAt;

    public int tickCount;

    /**
     * Volatile, so a write on one thread, such as the Timer's, is seen by others without locking.
     */
    public volatile boolean stopping;

    public volatile boolean running;

    public MieruChannel(MainActivity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cc.melviza.app/tunnel/mieru");
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cc.melviza.app/tunnel/mieru/status").setStreamHandler(new StatusStreamHandler(this));
        MelvizaTunnelService.mieruTrafficCallback = new TrafficCallback(3);
        MelvizaTunnelService.mieruStopCallback = new ServiceBridge(2, this);
        channel.setMethodCallHandler(new MethodCallDispatcher(6, this));
    }

    public final void startMieru(String configUrl, String serverName, List dnsServers, String dohUrl, String dohServerIp, boolean killSwitchEnabled, boolean blockLan, boolean ipv6Protect, List excludedRoutes, List allowedApps, List disallowedApps, String aclRules, MethodChannel.Result result) {
        try {
            Intent intent = new Intent(this.activity, MelvizaTunnelService.class);
            intent.setAction("START_MIERU");
            intent.putExtra("config_url", configUrl);
            intent.putExtra("server_name", serverName);
            intent.putExtra("doh_url", dohUrl);
            intent.putExtra("doh_server_ip", dohServerIp);
            // A null dnsServers makes new ArrayList throw, so the catch reports START_FAILED; the
            // three optional lists are added only when they are non-null.
            intent.putStringArrayListExtra("dns_servers", new ArrayList(dnsServers));
            intent.putExtra("kill_switch_enabled", killSwitchEnabled);
            intent.putExtra("block_lan", blockLan);
            intent.putExtra("ipv6_protect", ipv6Protect);
            if (excludedRoutes != null) {
                intent.putStringArrayListExtra("excluded_routes", new ArrayList(excludedRoutes));
            }
            if (allowedApps != null) {
                intent.putStringArrayListExtra("allowed_apps", new ArrayList(allowedApps));
            }
            if (disallowedApps != null) {
                intent.putStringArrayListExtra("disallowed_apps", new ArrayList(disallowedApps));
            }
            intent.putExtra("acl_rules", aclRules);
            // Marked as running before the service starts; if anything below throws, the catch
            // sets it back to false.
            this.running = true;
            this.activity.startForegroundService(intent);
            this.startedAt = System.currentTimeMillis();
            this.uploadBytes = 0;
            this.downloadBytes = 0;
            // Cancels any earlier timer so that a repeated start cannot leave two status tasks
            // running at once.
            Timer timer = this.timer;
            if (timer != null) {
                timer.cancel();
            }
            this.timer = null;
            this.tickCount = 0;
            Timer timer2 = new Timer();
            // The first tick comes after 500 ms and then every 1000 ms at a fixed rate.
            timer2.scheduleAtFixedRate(new StatusTimerTask(this), 500L, 1000L);
            this.timer = timer2;
            // Success means only that the start request was sent, not that the tunnel is
            // connected.
            result.success(null);
        } catch (Exception e) {
            android.util.Log.e("MieruChannel", "Mieru start failed: " + e.getMessage());
            this.running = false;
            result.error("START_FAILED", e.getMessage(), null);
        }
    }

    /** Sends one status event; the duration counts from startedAt while connected. */
    public final void send(String state, long uploadSpeed, long downloadSpeed, long upload, long download) {
        // Any state other than CONNECTED reports 00:00:00.
        long sec = state.equals("CONNECTED") ? (System.currentTimeMillis() - startedAt) / 1000 : 0;
        // For example, 3725 s gives 3725/3600=1 hour, (3725%3600)/60=2 minutes and 3725%60=5
        // seconds, so 01:02:05.
        String duration = String.format("%02d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
        // The field order is fixed as duration, upload speed, download speed, upload, download,
        // state, all as strings.
        List event = JoinFields.toList(new String[]{duration, String.valueOf(uploadSpeed), String.valueOf(downloadSpeed), String.valueOf(upload), String.valueOf(download), state});
        // Kept even when no sink is attached.
        this.lastStatus = event;
        EventChannel.EventSink sink = this.eventSink;
        if (sink != null) {
            sink.success(event);
        }
    }
}
