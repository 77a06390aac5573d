/*
 * Connects a Flutter method channel and a status event channel to a GoBackend VPN tunnel. A start
 * from Dart may first go through the system VPN permission prompt, and the prompt's outcome comes
 * back through handleVpnPrepareResult. Every backend call made here and by the timer task runs on
 * one single-thread executor, and replies and events are posted back to the main thread. Tunnel
 * state changes from WireGuardTunnel and one-second ticks from WireGuardStatusTimerTask update the
 * shared fields (connecting, connectedDate, lastTx, lastRx), push status lists to the event sink,
 * and start or stop the keep-alive service.
 */
package cc.melviza.app.wireguard;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.KeyPair;

public final class WireGuardChannel {
    static final String TAG = "WireGuardChannel";
    public static final int REQ_VPN_PREPARE = 2004;

    final Activity activity;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs start, stop, init, status and timer ticks in submission order, so a reset
     * queued in doStart cannot interleave with a tick's read-modify-write of lastTx/lastRx.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    EventChannel.EventSink eventSink;
    /**
     * True from doStart until the start fails, a stop is requested, or the tunnel reports UP or
     * DOWN; status reports CONNECTING only while this is set and the tunnel is not UP.
     */
    volatile boolean connecting;

    /**
     * Epoch millis when the tunnel came up; 0 means no start time, so durationString yields
     * 00:00:00.
     */
    long connectedDate = 0;
    volatile String currentName = "WireGuard";
    private Timer timer;
    /**
     * Byte totals seen at the last sample, used as the baseline for the next tick's per-interval
     * delta; 0 after a stop or a fresh start.
     */
    volatile long lastTx = 0;
    volatile long lastRx = 0;

    /**
     * While true, each tick bumps bgTickCounter and only samples statistics on every
     * BG_SKIP_TICKS-th tick.
     */
    volatile boolean isAppInBackground = false;
    int bgTickCounter = 0;
    static final int BG_SKIP_TICKS = 10;

    /**
     * Holds one start call across the VPN permission prompt; the reply is sent later from
     * handleVpnPrepareResult.
     */
    private MethodChannel.Result pendingResult;
    private String pendingConfig;
    private String pendingName;

    /**
     * The single Tunnel object passed to every backend call; its onStateChange callbacks drive the
     * UP/DOWN handling.
     */
    final Tunnel tunnel = new WireGuardTunnel(this);

    /**
     * Shared by all instances and created lazily by backend() from the application context.
     */
    private static volatile GoBackend backendRef;
    /** The channel of the running activity; the keep-alive notification's Disconnect stops through it. */
    static volatile WireGuardChannel instance;
    public WireGuardChannel(Activity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        instance = this;

        MethodChannel channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "cc.melviza.app/tunnel/wireguard"
        );

        EventChannel eventChannel = new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "cc.melviza.app/tunnel/wireguard/status"
        );
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                // Events are dropped while no Dart listener is attached, since emit and
                // publishStatus check for null.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

        // Replies not sent inline are sent later from the executor via mainHandler, or from
        // handleVpnPrepareResult for a start waiting on the prompt.
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "start": {
                    String wgConfig = (String) call.argument("wgConfig");
                    String name = (String) call.argument("name");
                    if (name == null) name = "WireGuard";
                    Boolean killSwitchEnabled = (Boolean) call.argument("killSwitchEnabled");
                    boolean killSwitch = killSwitchEnabled != null && killSwitchEnabled;

                    Boolean blockLanTraffic = (Boolean) call.argument("blockLANTraffic");
                    boolean blockLan = blockLanTraffic != null && blockLanTraffic;

                    if (killSwitch || blockLan) {
                        Log.w(TAG, "killSwitch/blockLAN requested but not applied by GoBackend");
                    }

                    // Checked before any permission prompt, so a missing config never triggers the
                    // system dialog.
                    if (wgConfig == null || wgConfig.isBlank()) {
                        result.error("INVALID_ARGS", "Missing wgConfig", null);
                        return;
                    }

                    // Null means VPN permission is already granted and the start can proceed at
                    // once; otherwise the returned intent shows the consent dialog.
                    Intent vpnIntent = VpnService.prepare(activity);
                    if (vpnIntent != null) {
                        // Only one start can wait on the prompt, so an earlier waiting call is
                        // failed instead of left unanswered.
                        if (pendingResult != null) pendingResult.error("START_FAILED", "Replaced by a newer start", null);
                        pendingResult = result;
                        pendingConfig = wgConfig;
                        pendingName = name;
                        activity.startActivityForResult(vpnIntent, REQ_VPN_PREPARE);
                        // No reply here; the result stays pending until the activity forwards the
                        // prompt outcome.
                        break;
                    }

                    doStart(wgConfig, name, result);
                    break;
                }
                case "stop": {
                    doStop(result);
                    break;
                }
                case "init": {
                    // Restores the timer and notification if the tunnel is already up
                    executor.execute(() -> {
                        boolean is_connected = false;
                        try {
                            // A getState error counts as not connected, and the call still
                            // succeeds with true.
                            is_connected = backend(activity).getState(tunnel) == Tunnel.State.UP;
                            // The first speed after attaching counts from the current totals.
                            if (is_connected) {
                                Statistics stats = backend(activity).getStatistics(tunnel);
                                lastTx = stats.totalTx();
                                lastRx = stats.totalRx();
                            }
                        } catch (Exception ignored) {}

                        boolean finalIsConnected = is_connected;
                        mainHandler.post(() -> {
                            if (finalIsConnected) {
                                // Keeps an existing start time, so reattaching to a running tunnel
                                // does not reset the shown duration.
                                if (connectedDate == 0) connectedDate = System.currentTimeMillis();
                                startTimer();
                                showNotification(currentName);
                            }
                            result.success(true);
                        });
                    });
                    break;
                }
                case "status": {
                    executor.execute(() -> {
                        // Stays DISCONNECTED if the backend throws.
                        String stage = "DISCONNECTED";
                        try {
                            Tunnel.State state = backend(activity).getState(tunnel);
                            if (state == Tunnel.State.UP) {
                                stage = "CONNECTED";
                            } else if (connecting) {
                                stage = "CONNECTING";
                            }
                        } catch (Exception ignored) {}

                        String finalStage = stage;
                        mainHandler.post(() -> result.success(finalStage));
                    });
                    break;
                }
                case "generateKeys": {
                    try {
                        // Generated synchronously on the calling thread; the LinkedHashMap keeps
                        // privateKey before publicKey.
                        KeyPair keyPair = new KeyPair();
                        String privateKey = keyPair.getPrivateKey().toBase64();
                        String publicKey = keyPair.getPublicKey().toBase64();
                        Map<String, String> keys = new LinkedHashMap<>();
                        keys.put("privateKey", privateKey);
                        keys.put("publicKey", publicKey);
                        result.success(keys);
                    } catch (Exception e) {
                        result.error("KEYGEN_FAILED", e.getMessage(), null);
                    }
                    break;
                }
                case "dumpLogs": {
                    result.success("(wireguard-go logs are not exported on Android)");
                    break;
                }
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere; pending fields
     * are cleared before deciding, so a repeated callback finds no result and answers nothing.
     */
    public boolean handleVpnPrepareResult(int requestCode, int resultCode) {
        if (requestCode != REQ_VPN_PREPARE) return false;
        MethodChannel.Result result = pendingResult;
        String cfg = pendingConfig;
        String name = pendingName != null ? pendingName : "WireGuard";
        pendingResult = null;
        pendingConfig = null;
        pendingName = null;

        // Starts only if the user accepted and both a waiting result and config exist; any other
        // outcome with a waiting result is reported as denied.
        if (resultCode == Activity.RESULT_OK && result != null && cfg != null) {
            doStart(cfg, name, result);
        } else if (result != null) {
            result.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null);
        }
        return true;
    }

    /**
     * Resetting the counter makes the first background sample come BG_SKIP_TICKS ticks after the
     * switch.
     */
    public void setBackgroundMode(boolean inBackground) {
        this.isAppInBackground = inBackground;
        this.bgTickCounter = 0;
    }

    /**
     * Emits CONNECTING at once; the Dart result succeeds when setState returns, while CONNECTED is
     * emitted separately when the tunnel reports UP.
     */
    private void doStart(String wgConfig, String name, MethodChannel.Result result) {
        connecting = true;
        currentName = name;
        emit("CONNECTING");

        executor.execute(() -> {
            try {
                // Reset here, in order with the timer ticks, so a late tick cannot undo it.
                lastTx = 0;
                lastRx = 0;
                // Parse errors and backend errors share the catch below, which clears connecting,
                // stops the timer and emits DISCONNECTED before failing the call.
                Config config = Config.parse(new BufferedReader(new StringReader(wgConfig)));
                backend(activity).setState(tunnel, Tunnel.State.UP, config);
                mainHandler.post(() -> result.success(null));
            } catch (Exception e) {
                Log.w(TAG, "WireGuard start failed: " + e.getMessage());
                connecting = false;
                mainHandler.post(() -> {
                    stopTimer();
                    emit("DISCONNECTED");
                    result.error("START_FAILED", e.getMessage(), null);
                });
            }
        });
    }

    /**
     * The result may be null when the stop is not triggered by a Dart call; cleanup runs even if
     * setState throws.
     */
    void doStop(MethodChannel.Result result) {
        connecting = false;
        executor.execute(() -> {
            try {
                backend(activity).setState(tunnel, Tunnel.State.DOWN, null);
            } catch (Exception e) {
                Log.w(TAG, "WireGuard stop failed: " + e.getMessage());
            }

            mainHandler.post(() -> {
                stopTimer();
                connectedDate = 0;
                lastTx = 0;
                lastRx = 0;
                cancelNotification();
                emit("DISCONNECTED");
                if (result != null) result.success(null);
            });
        });
    }

    /**
     * Elapsed whole seconds split into h:m:s, e.g. 3725 s gives 01:02:05; hours are not capped, so
     * 100 hours shows as 100.
     */
    String durationString() {
        long seconds = connectedDate > 0
                ? (System.currentTimeMillis() - connectedDate) / 1000
                : 0;
        return pad(2,String.valueOf(seconds / 3600)) + ":"
                + pad(2,String.valueOf((seconds % 3600) / 60)) + ":"
                + pad(2,String.valueOf(seconds % 60));
    }

    // Left-pads the value with '0' up to the given length
    private static String pad(int length, String value) {
        // Values already at or above the length get no zeros, e.g. pad(2, "7") is "07" and pad(2,
        // "123") stays "123".
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }

    /**
     * Same list shape as the timer's updates: duration, two speed slots (sent here as "0"), total
     * tx, total rx, then the stage.
     */
    void emit(String stage) {
        if (eventSink != null) {
            eventSink.success(Arrays.asList(
                    durationString(), "0", "0",
                    String.valueOf(lastTx), String.valueOf(lastRx), stage
            ));
        }
    }

    /**
     * Double-checked locking on the volatile field, so concurrent first calls build only one
     * GoBackend.
     */
    static GoBackend backend(Activity activity) {
        GoBackend v = backendRef;
        if (v == null) {
            synchronized (WireGuardChannel.class) {
                v = backendRef;
                if (v == null) {
                    v = new GoBackend(activity.getApplicationContext());
                    backendRef = v;
                }
            }
        }
        return v;
    }

    /**
     * Failures are logged and never reach the caller, so state handling continues without the
     * keep-alive service.
     */
    void showNotification(String serverName) {
        try {
            MelvizaWgKeepAliveService.Companion.start(activity.getApplicationContext(), serverName);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start WG keep-alive: " + e.getMessage());
        }
    }

    void cancelNotification() {
        try {
            MelvizaWgKeepAliveService.Companion.stop(activity.getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop WG keep-alive: " + e.getMessage());
        }
    }

    /**
     * Cancels any running timer first so only one ticks; the first tick comes after one second,
     * then one per second.
     */
    void startTimer() {
        stopTimer();
        bgTickCounter = 0;
        timer = new Timer();
        timer.scheduleAtFixedRate(new WireGuardStatusTimerTask(this), 1000, 1000);
    }

    void stopTimer() {
        // Safe to call repeatedly; a cancelled Timer cannot be reused, so it is dropped and
        // startTimer makes a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
