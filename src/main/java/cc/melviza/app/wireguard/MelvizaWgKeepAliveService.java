/*
 * Runs a foreground service that keeps the app alive while a tunnel is up, showing a persistent
 * notification with a disconnect action and holding a partial wake lock. Companion.start and
 * Companion.stop are the entry points and share the static running flag and pendingStop runnable
 * with the service lifecycle. stop does not end the service at once; it posts a StopRunnable on
 * the main-thread handler after STOP_DEBOUNCE_MS, and a start before then cancels it.
 * onStartCommand either handles the disconnect action or reposts the notification and takes the
 * wake lock. onDestroy cancels any pending stop, releases the lock and removes the notification.
 */
package cc.melviza.app.wireguard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import cc.melviza.app.R;
import cc.melviza.app.singbox.SingBoxVpnService;

import melviza.core.ArgChecks;
import melviza.core.ChannelLog;
import melviza.core.DefaultConstructorMarker;
import melviza.core.ForegroundCompat;
import melviza.core.LiveUpdatePrefs;
import melviza.core.NotificationBuilder;
import melviza.core.StopRunnable;

public final class MelvizaWgKeepAliveService extends Service {
    public static final String ACTION_START = "cc.melviza.app.KEEPALIVE_START";
    public static final MelvizaWgKeepAliveService.Companion Companion = new MelvizaWgKeepAliveService.Companion(null);
    public static final String EXTRA_NAME = "name";
    private static final String LEGACY_CHANNEL_ID = "melviza_keepalive";
    /**
     * Main-looper handler on which every debounced stop is posted and later removed.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String NOTIF_CHANNEL_ID = "melviza_keepalive_v2";
    private static final int NOTIF_ID = 4201;
    private static final long STOP_DEBOUNCE_MS = 2500L;
    private static final String TAG = "MelvizaWgKeepAlive";
    private static final String WAKELOCK_TAG = "melviza:keepalive";
    /**
     * Non-null only while a debounced stop is scheduled; cleared when start or stop replaces it,
     * in stopNow, and in onDestroy.
     */
    private static Runnable pendingStop;
    /**
     * Lets start return early when the service is already up. Set by start before the service
     * exists and by onCreate; cleared on start failure, in stopNow and in onDestroy.
     */
    private static volatile boolean running;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns early while a lock is held, so repeated onStartCommand calls keep a single lock. It
     * is not reference-counted and has no timeout, so one release frees it however often acquire
     * ran.
     */
    private final void acquireWakeLock() {
        PowerManager.WakeLock current = this.wakeLock;
        if (current != null && current.isHeld()) {
            return;
        }
        try {
            Object service = this.getSystemService(Context.POWER_SERVICE);
            PowerManager pm;
            if (service instanceof PowerManager) {
                pm = (PowerManager)service;
            } else {
                pm = null;
            }

            if (pm == null) {
                return;
            }

            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            lock.setReferenceCounted(false);
            lock.acquire();
            this.wakeLock = lock;
        } catch (Exception e) {
            ChannelLog.logWithDetail("wakelock acquire failed: ", e.getMessage(), TAG);
        }
    }

    /**
     * Release errors are ignored, but the field is always cleared so the next acquire creates a
     * new lock.
     */
    private final void releaseWakeLock() {
        try {
            PowerManager.WakeLock wl = this.wakeLock;
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Exception e) {
        }

        this.wakeLock = null;
    }

    private final void startForegroundWithNotification(String serverName) {
        try {
            NotificationManager nm = this.getSystemService(NotificationManager.class);
            // Sound and vibration are turned off so reposting the notification on every start
            // command stays silent.
            NotificationChannel ch = new NotificationChannel(NOTIF_CHANNEL_ID, "EOFLOW", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            if (nm != null) {
                nm.createNotificationChannel(ch);
            }

            if (nm != null) {
                // Removing the old channel is best effort.
                try {
                    nm.deleteNotificationChannel(LEGACY_CHANNEL_ID);
                } catch (Exception e) {
                }
            }

            // With no launch intent the notification is still posted, just without a tap action.
            Intent launch = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            if (launch != null) {
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            PendingIntent openPi = launch != null ? PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : null;
            NotificationBuilder notif = new NotificationBuilder(this, NOTIF_CHANNEL_ID);
            notif.notification.icon = R.mipmap.ic_notification;
            notif.contentTitle = NotificationBuilder.limitLength("EOFLOW");
            notif.contentText = NotificationBuilder.limitLength(serverName);
            notif.priority = Notification.PRIORITY_MAX;
            notif.visibility = Notification.VISIBILITY_PRIVATE;
            notif.contentIntent = openPi;
            String disconnectLabel = this.getString(R.string.notif_disconnect);
            // The disconnect action's intent comes from LiveUpdatePrefs, and onStartCommand
            // handles its ACTION_DISCONNECT.
            notif.addAction(R.mipmap.ic_notification, disconnectLabel, LiveUpdatePrefs.buildDisconnectIntent(this));
            int sdk = Build.VERSION.SDK_INT;
            // Promotion extras are added only on API 36 or newer and only when that preference is
            // enabled.
            if (sdk >= 36 && LiveUpdatePrefs.isPromotionEnabled(this)) {
                notif.addExtras(LiveUpdatePrefs.promotionExtras());
            }

            Notification notification = notif.build();
            // API 34 and newer go through ForegroundCompat.start; older releases call
            // startForeground directly.
            if (sdk >= 34) {
                ForegroundCompat.start(this, NOTIF_ID, notification);
            } else {
                this.startForeground(NOTIF_ID, notification);
            }

            Log.i(TAG, "startForeground() keep-alive (" + serverName + ")");
            LiveUpdatePrefs.updateForegroundState(this, NOTIF_ID);
        } catch (Exception e) {
            Log.e(TAG, "keep-alive notification failed: " + e.getMessage(), e);

            // Minimal notification so the service still reaches the foreground state.
            try {
                // Same id and channel, but without the content intent, disconnect action or
                // extras, so fewer steps can fail.
                NotificationBuilder fallback = new NotificationBuilder(this, NOTIF_CHANNEL_ID);
                fallback.notification.icon = R.mipmap.ic_notification;
                fallback.contentTitle = NotificationBuilder.limitLength("EOFLOW");
                fallback.contentText = NotificationBuilder.limitLength("VPN");
                fallback.visibility = Notification.VISIBILITY_PRIVATE;
                fallback.priority = Notification.PRIORITY_MAX;
                Notification fb = fallback.build();
                if (Build.VERSION.SDK_INT >= 34) {
                    ForegroundCompat.start(this, NOTIF_ID, fb);
                } else {
                    this.startForeground(NOTIF_ID, fb);
                }
            } catch (Exception fallbackError) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Also set here so starts that bypass Companion.start, such as a sticky restart, still
        // mark the service running.
        running = true;

        try {
            // Posts a default-titled notification at once; onStartCommand later replaces it under
            // the same NOTIF_ID with the server name.
            this.startForegroundWithNotification("EOFLOW");
        } catch (Exception e) {
            ChannelLog.logWithDetail("startForeground in onCreate skipped: ", e.getMessage(), TAG);
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        Runnable stopRunnable = pendingStop;
        if (stopRunnable != null) {
            mainHandler.removeCallbacks(stopRunnable);
            pendingStop = null;
        }

        this.releaseWakeLock();

        try {
            // STOP_FOREGROUND_REMOVE leaves the foreground state and also removes the
            // notification.
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An active WireGuardChannel (connecting, or with a non-zero connectedDate) is stopped
        // through doStop. Otherwise the disconnect is forwarded to SingBoxVpnService and this
        // service schedules its own debounced stop. START_NOT_STICKY keeps this intent from
        // causing a restart.
        if (intent != null && LiveUpdatePrefs.ACTION_DISCONNECT.equals(intent.getAction())) {
            // Disconnect: a WireGuard tunnel stops through its channel, else the tunnel is sing-box's.
            WireGuardChannel wg = WireGuardChannel.instance;
            if (wg != null && (wg.connecting || wg.connectedDate != 0)) {
                wg.doStop(null);
            } else {
                this.startService(new Intent(this, SingBoxVpnService.class).setAction(LiveUpdatePrefs.ACTION_DISCONNECT));
                Companion.stop(this);
            }
            return START_NOT_STICKY;
        }
        String name;
        // A null intent, as a sticky restart delivers, or a missing extra falls back to the
        // default name.
        if (intent == null || (name = intent.getStringExtra(EXTRA_NAME)) == null) {
            name = "EOFLOW";
        }

        this.startForegroundWithNotification(name);
        this.acquireWakeLock();
        return START_STICKY;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Cancels a pending stop first, so a start within 2.5 s of a stop keeps the current
         * service instead of letting it end. The flag is set before startForegroundService so a
         * second call returns early, and it is reset if the start throws.
         */
        public final void start(Context ctx, String serverName) {
            ArgChecks.requireNotNullParam(ctx, "ctx");
            ArgChecks.requireNotNullParam(serverName, "serverName");
            // A new start cancels a pending delayed stop.
            Runnable previous = MelvizaWgKeepAliveService.pendingStop;
            if (previous != null) {
                MelvizaWgKeepAliveService.mainHandler.removeCallbacks(previous);
                MelvizaWgKeepAliveService.pendingStop = null;
            }

            if (MelvizaWgKeepAliveService.running) {
                return;
            }

            MelvizaWgKeepAliveService.running = true;
            // The application context is what the intent and any later StopRunnable hold.
            ctx = ctx.getApplicationContext();
            Intent intent = new Intent(ctx, MelvizaWgKeepAliveService.class);
            intent.setAction(ACTION_START);
            intent.putExtra(EXTRA_NAME, serverName);

            try {
                ctx.startForegroundService(intent);
            } catch (Exception e) {
                MelvizaWgKeepAliveService.running = false;
                ChannelLog.logWithDetail("keep-alive start failed: ", e.getMessage(), TAG);
            }
        }

        /**
         * Does nothing when neither running nor a stop is pending. Each call replaces the previous
         * timer, so stops at 0 s and 1 s end the service near 3.5 s.
         */
        public final void stop(Context ctx) {
            ArgChecks.requireNotNullParam(ctx, "ctx");
            if (!MelvizaWgKeepAliveService.running && MelvizaWgKeepAliveService.pendingStop == null) {
                return;
            }

            ctx = ctx.getApplicationContext();
            Runnable previous = MelvizaWgKeepAliveService.pendingStop;
            if (previous != null) {
                MelvizaWgKeepAliveService.mainHandler.removeCallbacks(previous);
            }

            // The stop is delayed by STOP_DEBOUNCE_MS so that a quick start() can cancel it.
            StopRunnable stopRunnable = new StopRunnable(ctx, 1);
            MelvizaWgKeepAliveService.pendingStop = stopRunnable;
            MelvizaWgKeepAliveService.mainHandler.postDelayed(stopRunnable, STOP_DEBOUNCE_MS);
        }

        /**
         * Public path that stops at once, without the debounce.
         */
        public static void stopService(Context ctx) {
            stopNow(ctx);
        }

        /**
         * Clears both flags before stopService so a following start launches the service again; a
         * stopService failure is ignored.
         */
        private static final void stopNow(Context ctx) {
            MelvizaWgKeepAliveService.pendingStop = null;
            MelvizaWgKeepAliveService.running = false;

            try {
                ctx.stopService(new Intent(ctx, MelvizaWgKeepAliveService.class));
            } catch (Exception e) {
            }
        }

        /**
         * The marker argument is ignored; it only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker cdm) {
            this();
        }
    }
}
