/*
 * Connects Flutter to SingBoxVpnService. Calls on the method channel go to a dispatcher, and
 * traffic and status are sent back through the status event channel. The service is reached
 * through a bound Messenger. After binding, register sends message 1 with replyMessenger, so
 * replies land on the main looper, and then sends the background flag as message 4. startTunnel
 * resets the counters, starts the keep-alive service, pushes a CONNECTING status and starts the
 * service in the foreground, then either registers or binds. pushStatus turns the counters into a
 * list of six strings posted on the main handler.
 */
package melviza.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import cc.melviza.app.MainActivity;
import cc.melviza.app.singbox.SingBoxVpnService;
import cc.melviza.app.wireguard.MelvizaWgKeepAliveService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

public final class SingBoxChannel {

    public final MainActivity activity;
    public final Handler mainHandler;

    /**
     * Null until a connection is made; register and setBackgroundMode do nothing while it is null.
     */
    public Messenger serviceMessenger;
    public boolean bound;

    public EventChannel.EventSink eventSink;

    /** Reply target handed to the service when registering. */
    public final Messenger replyMessenger;

    public final ServiceConnectionImpl connection;

    public long uplinkBytes;
    public long downlinkBytes;
    public long uplinkRate;
    public long downlinkRate;
    /**
     * Zero means no connection time yet, and pushStatus then reports a duration of zero.
     */
    public long connectedAt;
    /**
     * Volatile because these strings are read and written across threads without locking.
     */
    public volatile String status = "DISCONNECTED";
    public volatile String profileName = "EOFLOW";

    public volatile boolean backgroundMode = false;

    public String lastName;

    public String lastConfig;

    public MethodChannel.Result pendingResult;

    public boolean killSwitchEnabled = false;
    public boolean blockLanEnabled = false;

    public SingBoxChannel(MainActivity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), new ReplyHandler(0, this)));

        this.connection = new ServiceConnectionImpl(this);

        MethodChannel methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "cc.melviza.app/tunnel/singbox");
        methodChannel.setMethodCallHandler(new MethodCallDispatcher(9, this));

        new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "cc.melviza.app/tunnel/singbox/status")
                .setStreamHandler(new StatusStreamHandler(this));
    }

    public final void bindToService() {
        /* Nothing to do while bound with a live messenger; otherwise drop a stale binding and bind again. */
        if (bound && serviceMessenger != null) return;
        Context ctx = activity;
        // Errors from unbinding a stale binding are ignored so that rebinding still goes ahead.
        if (bound) {
            try { ctx.unbindService(connection);} catch (Exception ignored) {}
            bound = false;
        }
        Intent intent = new Intent(ctx, SingBoxVpnService.class);
        intent.setAction("cc.melviza.app.singbox.BIND");
        try {
            // BIND_AUTO_CREATE creates the service if it is not running, and a false return leaves
            // bound false.
            bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.w("SingBoxChannel", "bindService returned false");
            }
        } catch (Exception e) {
            bound = false;
            ChannelLog.log("bindService failed: ", e.getMessage(), "SingBoxChannel");
        }
    }

    public final void startTunnel(boolean killSwitch, boolean blockLan,
                             String config, String name) {
        this.status = "CONNECTING";
        // profileName is set before startKeepAlive, which reads it, so these two lines must stay
        // in this order.
        this.profileName = name;
        // The chained assignment zeroes all four traffic counters at once.
        this.uplinkBytes = this.downlinkBytes = this.uplinkRate = this.downlinkRate = 0;
        this.connectedAt = 0;
        startKeepAlive();
        pushStatus();
        
        Intent intent = new Intent(activity, SingBoxVpnService.class);
        intent.setAction("cc.melviza.app.singbox.START");
        intent.putExtra("config", config);
        intent.putExtra("name", name);
        intent.putExtra("killSwitch", killSwitch);
        intent.putExtra("blockLAN", blockLan);
        // startForegroundService lets the service start from the app while keeping the Android
        // rule that it must then call startForeground.
        activity.startForegroundService(intent);
        
        // With a live messenger the existing binding is registered again; without one a bind is
        // started.
        if (serviceMessenger != null) {
            register();
        } else {
            bindToService();
        }
    }

    public final void stopTunnel() {
        // The keep-alive service is stopped first, then STOP is sent. A failure is only logged,
        // and neither status nor the binding is changed here.
        stopKeepAlive();
        Intent intent = new Intent(activity, SingBoxVpnService.class);
        intent.setAction("cc.melviza.app.singbox.STOP");
        try {
            activity.startService(intent);
        } catch (Exception e) {
            ChannelLog.log("stop startService failed: ", e.getMessage(), "SingBoxChannel");
        }
    }

    public final void pushStatus() {
        long now = System.currentTimeMillis();
        // For example, 3725 seconds connected gives hours 1, minutes 2 and seconds 5, each passed
        // through padStart with width 2.
        long up = connectedAt > 0 ? (now - connectedAt) / 1000 : 0;
        String durationStr = StringHelper.padStart(2, String.valueOf(up / 3600)) + ":"
                + StringHelper.padStart(2, String.valueOf((up % 3600) / 60)) + ":"
                + StringHelper.padStart(2, String.valueOf(up % 60));

        // The order of the fields is part of the event format sent to Flutter: duration, uplink
        // rate, downlink rate, uplink bytes, downlink bytes, status.
        String[] fields = new String[] {
                durationStr,
                String.valueOf(uplinkRate),
                String.valueOf(downlinkRate),
                String.valueOf(uplinkBytes),
                String.valueOf(downlinkBytes),
                status};
        List event = JoinFields.toList(fields);
        // The list is handed to mainHandler so its delivery runs on the main looper.
        mainHandler.post(new MainThreadTask(21, this, event));
    }

    public final void register() {
        if (serviceMessenger == null) return;
        // Message code 1 carries replyMessenger so the service has a target for its replies.
        Message msg = Message.obtain(null, 1);
        msg.replyTo = replyMessenger;
        try { serviceMessenger.send(msg);} catch (Exception e) {
            ChannelLog.log("register failed: ", e.getMessage(), "SingBoxChannel");
        }
        // The background flag is sent right after registering so the service has the current value
        // at once.
        setBackgroundMode();
    }

    /** Sends the current [backgroundMode] to the service. */
    public final void setBackgroundMode() {
        if (serviceMessenger == null) return;
        Message msg = Message.obtain(null, 4);
        Bundle data = new Bundle();
        // The flag travels under the Bundle key "bg" in message code 4.
        data.putBoolean("bg", backgroundMode);
        msg.setData(data);
        try { serviceMessenger.send(msg); } catch (Exception e) {
            ChannelLog.log("setBackgroundMode failed: ", e.getMessage(), "SingBoxChannel");
        }
    }

    /** Starts the keep-alive foreground service. */
    public final void startKeepAlive() {
        try {
            // Failures here and in stopKeepAlive are logged and not rethrown, so tunnel start and
            // stop go on.
            MelvizaWgKeepAliveService.Companion.start(
                    activity.getApplicationContext(), profileName);
        } catch (Exception e) {
            ChannelLog.log("keep-alive start failed: ", e.getMessage(), "SingBoxChannel");
        }
    }

    /** Stops the keep-alive foreground service. */
    public final void stopKeepAlive() {
        try {
            MelvizaWgKeepAliveService.Companion.stop(
                    activity.getApplicationContext());
        } catch (Exception e) {
            ChannelLog.log("keep-alive stop failed: ", e.getMessage(), "SingBoxChannel");
        }
    }

}
