package cc.melviza.app.tunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import cc.melviza.app.R;
import cc.melviza.app.vpn.AndroidVpnRouteHelper;

import melviza.core.ForegroundCompat;
import melviza.core.JoinFields;
import melviza.core.VpnBuilderOptions;
import melviza.core.CollectionUtils;
import melviza.core.FdSenderTask;
import kotlin.Unit;
import melviza.core.TaskRunner;
import kotlin.jvm.functions.Function0;
import melviza.core.ChannelLog;
import melviza.core.Intrinsics;
import melviza.core.MainThreadTask;
import melviza.core.LiveUpdatePrefs;
import melviza.core.NotificationBuilder;
import melviza.core.CoreProcessRunner;
import kotlin.jvm.functions.Function2;
import melviza.core.WakeLockRefreshTask;
import melviza.core.Tun2socksWatchTask;
import melviza.core.BackendType;

import java.io.FileDescriptor;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class MelvizaTunnelService extends VpnService {

    private static final String TAG = "MelvizaTunnel";
    private static final String NOTIFICATION_CHANNEL_ID = "MELVIZA_TUNNEL_CHANNEL";
    private static final int NOTIFY_ID = 3;
    private static final String TUN2SOCKS_SOCK_PATH = "melviza_sock_path";

    public static final Companion Companion = new Companion();

    /**
     * Active backend. When backend != NONE, exactly one VPN backend is running
     * together with tun2socks and the TUN fd.
     */
    public volatile BackendType backend = BackendType.NONE;

    /** True while stopCurrentBackend() is in progress. */
    public static volatile boolean stopping;

    public static volatile boolean hy2Running;
    public static volatile boolean naiveRunning;
    public static volatile boolean mieruRunning;

    public static volatile long txBytes;
    public static volatile long rxBytes;

    public static Function2<Long, Long, Unit> hy2TrafficCallback;
    public static Function0<?> hy2StopCallback;
    public static Function2<Long, Long, Unit> naiveTrafficCallback;
    public static Function0<?> naiveStopCallback;
    public static Function2<Long, Long, Unit> mieruTrafficCallback;
    public static Function0<?> mieruStopCallback;

    public Process backendProcess;       // backend binary
    public Process tun2socksProcess;     // tun2socks (shared)
    public ParcelFileDescriptor tunDescriptor;
    public volatile boolean serviceStarted;
    public PowerManager.WakeLock wakeLock;

    // Auth credentials (SOCKS5 username:password for tun2socks)
    public String username;
    public String password;

    // DNS gateway address passed to tun2socks (--dnsgw)
    public String dnsGateway;

    // Reference to FD-sending thread (for interrupt on stop)
    public Thread fdSenderThread;

    /** Per-app filter captured per start command. null = proxy all. */
    public java.util.ArrayList<String> allowedApps;
    public java.util.ArrayList<String> disallowedApps;

    /** config_url of the current start; a start of the same backend with another one restarts it. */
    public String configUrl;

    /** IPv6 leak-protection flag — set per start. */
    public volatile boolean ipv6Protect;

    /** Signature of the last TUN configuration — an unchanged signature lets the
     *  existing fd be reused without a new establish(). */
    public String tunSignature;

    /** Timeout of the timed wake-lock acquire; the OS drops the lock afterwards. */
    public final long wakeLockTimeoutMs = 600000L;
    /** Delay before the wake lock is refreshed. */
    public final long wakeLockRefreshMs = 540000L;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final WakeLockRefreshTask wakeLockRefresher = new WakeLockRefreshTask(4, this);
    public final AtomicBoolean teardownRequested = new AtomicBoolean(false);

    /** Reset on each start and whenever the tunnel is set up. */
    public final AtomicInteger retryCount = new AtomicInteger(0);

    /** Restart attempt counter; reset on each start. */
    public final AtomicInteger attemptCount = new AtomicInteger(0);

    /** Incremented on each start and stop. Start tasks carry the generation they were
     *  created under, so work from an older generation can be recognised as stale. */
    public final AtomicInteger generation = new AtomicInteger(0);

    /** Serialises start, stop and teardown of the backend state. */
    public final Object stateLock = new Object();

    // ═══════════════════════════════════════════════════
    // Service lifecycle
    // ═══════════════════════════════════════════════════

    @Override
    public final void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate() pid=" + android.os.Process.myPid() + " tid=" + android.os.Process.myTid());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        BackendType current = backend;
        boolean hy2 = hy2Running;
        boolean naive = naiveRunning;
        Log.i(TAG, "onStartCommand action=" + action + " flags=" + flags + " startId=" + startId +
                " currentBackend=" + current + " isHy2Running=" + hy2 + " isNaiveRunning=" + naive);

        // A null intent means the system restarted the service: satisfy the foreground
        // requirement, then stop.
        if (intent == null) {
            Log.w(TAG, "onStartCommand: intent==null (restored by system) — starting FGS then stopping");
            startForegroundNotification("EOFLOW", BackendType.NONE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Enter the foreground once, before the first start command is dispatched.
        // serviceStarted is set only after the notification and wake lock are in place.
        if ((Intrinsics.areEqual(intent.getAction(), "START_HY2") ||
             Intrinsics.areEqual(intent.getAction(), "START_NAIVE") ||
             Intrinsics.areEqual(intent.getAction(), "START_MIERU")) && !serviceStarted) {
            String serverName = intent.getStringExtra("server_name");
            if (serverName == null) serverName = "EOFLOW";
            String startAction = intent.getAction();
            BackendType activeType = startAction != null ? switch (startAction.hashCode()) {
                case 658580420  /* START_HY2   */ -> BackendType.HY2;
                case 1539752943 /* START_MIERU */ -> BackendType.MIERU;
                default         /* START_NAIVE */ -> BackendType.NAIVE;
            }
            : BackendType.NAIVE;
            startForegroundNotification(serverName, activeType);
            acquireWakeLock();
            serviceStarted = true;
        }

        action = intent.getAction();
        if (action != null) switch (action) {
            case "START_NAIVE" -> {
                startBackend(BackendType.NAIVE, intent);
                // START_STICKY asks the system to recreate the service after it is killed. The
                // recreation arrives with a null intent and is handled above.
                return START_STICKY;
            }
            case "START_HY2" -> {
                startBackend(BackendType.HY2, intent);
                return START_STICKY;
            }
            case "STOP_NAIVE" -> {
                stopBackend(BackendType.NAIVE);
                return START_STICKY;
            }
            case "STOP_HY2" -> {
                stopBackend(BackendType.HY2);
                return START_STICKY;
            }
            case "START_MIERU" -> {
                startBackend(BackendType.MIERU, intent);
                return START_STICKY;
            }
            case "STOP_MIERU" -> {
                stopBackend(BackendType.MIERU);
                return START_STICKY;
            }
            case "STOP" -> {
                fullTeardown();
                stopSelf();
                return START_STICKY;
            }
            default -> {}
        }
        // Any action not matched above falls through to here, including null.
        ChannelLog.logError("Unknown action: ", intent.getAction(), TAG);
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        Log.w(TAG, "onDestroy()");
        super.onDestroy();
        // Teardown on destroy takes stateLock so it cannot interleave with a start or stop holding
        // it.
        synchronized (stateLock) {
            fullTeardown();
        }
    }

    @Override
    public final void onRevoke() {
        // VPN permission revoked: tear everything down and release the VPN slot.
        Log.w(TAG, "onRevoke() — VPN revoked by system or another VPN app");
        // stopSelf runs after teardown so the VPN slot is released.
        synchronized (stateLock) {
            fullTeardown();
            stopSelf();
        }
    }

    // ═══════════════════════════════════════════════════
    // Notification / WakeLock
    // ═══════════════════════════════════════════════════

    public final void startForegroundNotification(String serverName, BackendType activeType) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "EOFLOW",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("EOFLOW tunnel connection");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);

            Notification notification = buildNotification(serverName, activeType,
                PendingIntent.getActivity(this, 0,
                    getPackageManager().getLaunchIntentForPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // API 34+ goes through the typed foreground helper.
            if (sdk >= 34) {
                // From API 34 the foreground start goes through the helper, not a direct
                // startForeground call.
                ForegroundCompat.start(this, NOTIFY_ID, notification);
            } else {
                startForeground(NOTIFY_ID, notification);
            }
            Log.i(TAG, "startForeground() called for " + activeType + " (" + serverName + ")");

            LiveUpdatePrefs.updateForegroundState(this, NOTIFY_ID);
        } catch (Exception e) {
            Log.e(TAG, "Foreground notification failed: " + e.getMessage(), e);
            // Fallback: still enter the foreground with a minimal notification.
            try {
                NotificationBuilder fb = new NotificationBuilder(this, NOTIFICATION_CHANNEL_ID);
                fb.notification.icon = R.mipmap.ic_notification;
                fb.contentTitle = NotificationBuilder.limitLength("EOFLOW");
                fb.contentText = NotificationBuilder.limitLength("VPN");
                fb.priority = Notification.PRIORITY_LOW;
                fb.addFlag(Notification.FLAG_ONGOING_EVENT);
                Notification fbNotif = fb.build();
                if (Build.VERSION.SDK_INT >= 34) {
                    ForegroundCompat.start(this, NOTIFY_ID, fbNotif);
                } else {
                    startForeground(NOTIFY_ID, fbNotif);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Builds the ongoing tunnel notification with a Disconnect action. */
    public final Notification buildNotification(String serverName, BackendType activeType, PendingIntent pi) {
        NotificationBuilder b = new NotificationBuilder(this, NOTIFICATION_CHANNEL_ID);
        b.notification.icon = R.mipmap.ic_notification;
        b.contentTitle = NotificationBuilder.limitLength(serverName);
        b.contentText = NotificationBuilder.limitLength(switch (activeType) {
            case HY2 -> "Hysteria2 VPN подключён";
            case MIERU -> "Mieru VPN подключён";
            case NAIVE -> "NaiveProxy VPN подключён";
            default -> "VPN подключён";
        });
        b.priority = Notification.PRIORITY_LOW;
        b.addFlag(Notification.FLAG_ONGOING_EVENT);
        b.contentIntent = pi;
        b.addAction(R.mipmap.ic_notification, getString(R.string.notif_disconnect),
                LiveUpdatePrefs.buildDisconnectIntent(this));
        // Promoted extras are added only on API 36+ and only when the live-update preference is
        // enabled.
        if (Build.VERSION.SDK_INT >= 36 && LiveUpdatePrefs.isPromotionEnabled(this)) {
            b.addExtras(LiveUpdatePrefs.promotionExtras());
        }
        return b.build();
    }

    public final void acquireWakeLock() {
        Object powerObj = getSystemService(POWER_SERVICE);
        PowerManager pm = powerObj instanceof PowerManager ? (PowerManager) powerObj : null;
        if (pm == null) return;
        if (wakeLock == null) {
            // Not reference-counted: repeated acquires on restarts do not stack, and a single
            // release frees the lock.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "melviza:tunnel_vpn");
            wakeLock.setReferenceCounted(false);
        }
        try {
            // Timed acquire: the OS drops the lock after the timeout even without a release.
            if (wakeLock != null) wakeLock.acquire(wakeLockTimeoutMs);
        } catch (Exception e) {
            ChannelLog.logError("WakeLock acquire error: ", e.getMessage(), TAG);
        }
        // Refresh before the timed hold expires.
        mainHandler.removeCallbacks(wakeLockRefresher);
        mainHandler.postDelayed(wakeLockRefresher, wakeLockRefreshMs);
        Log.i(TAG, "WakeLock acquired (timed)");
    }

    // ═══════════════════════════════════════════════════
    // TUN / tun2socks / backend spawning
    // ═══════════════════════════════════════════════════

    /**
     * Spawn tun2socks bridging the TUN fd to the local SOCKS5 port, then hand it
     * the TUN fd over a Unix socket.
     */
    public final void spawnTun2socks(BackendType backend, int port) {
        // Nothing is spawned once a stop has begun.
        if (teardownRequested.get()) return;

        // Clean up stale Unix socket
        java.io.File sockFile = new java.io.File(getApplicationContext().getFilesDir(), TUN2SOCKS_SOCK_PATH);
        // Any leftover socket file from an earlier run is removed before tun2socks starts.
        if (sockFile.exists()) sockFile.delete();

        String tun2socksPath = new java.io.File(getApplicationInfo().nativeLibraryDir, "libtun2socks.so").getAbsolutePath();

        java.util.ArrayList<String> tun2socksArgs = JoinFields.arrayListOf(
            tun2socksPath,
            "--netif-ipaddr", "172.19.0.2",
            "--netif-netmask", "255.255.255.252",
            "--socks-server-addr", "127.0.0.1:" + port,
            "--tunmtu", "1500",
            "--sock-path", TUN2SOCKS_SOCK_PATH,
            "--enable-udprelay",
            "--loglevel", "error"
        );

        // Add SOCKS5 auth if credentials are configured
        String user = username;
        String pass = password;
        if (user != null && user.length() != 0
                && pass != null && pass.length() != 0) {
            tun2socksArgs.add("--username"); tun2socksArgs.add(user);
            tun2socksArgs.add("--password"); tun2socksArgs.add(pass);
            Log.i(TAG, "tun2socks SOCKS5 auth enabled");
        }

        // Add DNS gateway
        String gateway = dnsGateway;
        if (gateway != null) {
            tun2socksArgs.add("--dnsgw");
            tun2socksArgs.add(gateway);
            Log.i(TAG, "tun2socks DNS gateway: " + gateway);
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(tun2socksArgs);
            // stderr is merged into stdout so one reader thread drains both. An undrained pipe
            // could block the process.
            pb.redirectErrorStream(true);
            tun2socksProcess = pb.directory(getApplicationContext().getFilesDir()).start();
            Process tp = tun2socksProcess;
            if (tp == null) return;
            Log.i(TAG, "tun2socks spawned: pid=" + pidOf(tp) + " (port=" + port + ")");

            new Thread(new TaskRunner(13, tp), "Melviza_Tun2socks_Output").start();

            // Wait for tun2socks to exit
            new Thread(new Tun2socksWatchTask(tp, this, backend, port),
                "Melviza_Tun2socks_Waiter").start();

            // Send TUN fd to tun2socks via Unix socket
            if (tunDescriptor != null) startFdSender();
        } catch (Exception e) {
            Log.e(TAG, "tun2socks spawn failed: " + e.getMessage());
            reportError(backend, "tun2socks spawn failed: " + e.getMessage(), e);
        }
    }

    /** Send TUN fd to tun2socks via Unix socket. Non-blocking — runs in background thread.
     *  The stored reference allows interrupting the thread when stopping. */
    public final void startFdSender() {
        final String sockPath = new java.io.File(getApplicationContext().getFilesDir(), TUN2SOCKS_SOCK_PATH).getAbsolutePath();
        ParcelFileDescriptor tun = tunDescriptor;
        if (tun == null) return;
        FileDescriptor tunFd = tun.getFileDescriptor();
        if (tunFd == null) return;
        Thread prev = fdSenderThread;
        // Any earlier sender is interrupted so only one thread hands an fd to tun2socks.
        if (prev != null) prev.interrupt();
        Thread senderThread = new Thread(new FdSenderTask(this, sockPath, tunFd, 7), "Melviza_SendFd");
        senderThread.start();
        fdSenderThread = senderThread;
    }

    /** Establishes (or reuses) the TUN interface for the backend, then starts tun2socks. */
    public final void setupTunnel(BackendType activeBackend, int socksPort, java.util.ArrayList<String> dnsServers, boolean killSwitchEnabled, boolean blockLanTraffic, java.util.List<String> splitBypassCidrs) {
        // A start task may finish after the user has switched or stopped backends. Its tunnel
        // setup is then dropped instead of replacing the current one.
        if (activeBackend != backend) {
            Log.w(TAG, "setupTunnel(" + activeBackend + ") ignored — backend changed to " + backend);
            return;
        }

        java.util.ArrayList<String> allowedApps = this.allowedApps;
        String allowedStr = "";
        // The lists are sorted before joining, so the same packages in a different order give the
        // same signature. A null list and an empty list both give "".
        if (allowedApps != null) { java.util.List<String> l = CollectionUtils.sorted(allowedApps); allowedStr = l != null ? CollectionUtils.joinToString(l, ",", null, null, null, 62) : ""; }
        java.util.ArrayList<String> disallowedApps = this.disallowedApps;
        String disallowedStr = "";
        if (disallowedApps != null) { java.util.List<String> l = CollectionUtils.sorted(disallowedApps); disallowedStr = l != null ? CollectionUtils.joinToString(l, ",", null, null, null, 62) : ""; }
        String excludedRoutesSig = "";
        if (splitBypassCidrs != null) { java.util.List<String> l = CollectionUtils.sorted(splitBypassCidrs); excludedRoutesSig = l != null ? CollectionUtils.joinToString(l, ",", null, null, null, 62) : ""; }
        // Signature of the TUN builder parameters (IPv6 / kill switch / LAN / DNS / per-app /
        // excluded routes). If it changed since the last start, the tunnel is re-established.
        String sig = CollectionUtils.joinToString(JoinFields.listOf(new String[]{String.valueOf(ipv6Protect), String.valueOf(killSwitchEnabled), String.valueOf(blockLanTraffic), CollectionUtils.joinToString(dnsServers, ",", null, null, null, 62), allowedStr, disallowedStr, excludedRoutesSig}), "|", null, null, null, 62);
        ParcelFileDescriptor existing = tunDescriptor;

        // The existing fd is reused only when it is still valid and the signature matches exactly.
        // Any change to IPv6 protection, the kill switch or LAN flags, DNS, per-app lists or
        // excluded routes forces a new establish().
        if (existing != null && existing.getFileDescriptor().valid() && Intrinsics.areEqual(tunSignature, sig)) {
            Log.i(TAG, "Reusing existing TUN fd=" + existing.getFd() + " for " + activeBackend + " (no establish)");
            retryCount.set(0);
            switch (activeBackend) {
                case NAIVE -> naiveRunning = true;
                case HY2   -> hy2Running   = true;
                case MIERU -> mieruRunning = true;
                default    -> {}
            }
            spawnTun2socks(activeBackend, socksPort);
            return;
        }
        if (existing != null) {
            Log.i(TAG, "TUN profile changed — re-establishing for " + activeBackend);
            // The old fd is closed before a new establish() so that only one TUN interface is held
            // at a time. The signature is cleared so a failed establish cannot be mistaken for a
            // reusable one.
            try { existing.close(); } catch (Exception ignored) {}
            tunDescriptor = null;
            tunSignature = null;
        }

        // A non-null intent means the user has not granted VPN consent. It cannot be shown from a
        // service, so the start is reported as an error.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            Log.e(TAG, "VPN permission not granted");
            reportError(activeBackend, "VPN permission not granted", null);
            return;
        }

        Builder builder = new Builder();
        builder.setSession("EOFLOW");

        // IPv4 — always active
        builder.setMtu(1500);
        builder.addAddress("172.19.0.1", 30);
        builder.addRoute("0.0.0.0", 0);

        // IPv6 protection: capture all IPv6 into the tun, where tun2socks drops it.
        if (ipv6Protect) {
            try {
                builder.addAddress("fdfe:dcba:9876::1", 126);
                // ::/0 pulls all IPv6 into the TUN, where tun2socks drops it, so IPv6 cannot leave
                // outside the tunnel.
                builder.addRoute("::", 0);
                Log.i(TAG, "IPv6 protection: capturing ::/0 into tun (dropped by tun2socks)");
            } catch (Exception e) {
                ChannelLog.logError("IPv6 protection setup failed: ", e.getMessage(), TAG);
            }
        }

        AndroidVpnRouteHelper.INSTANCE.applyExcludedRoutes(builder, AndroidVpnRouteHelper.INSTANCE.buildExcludedRoutes(killSwitchEnabled, blockLanTraffic, splitBypassCidrs), TAG);

        // DoH / DoT entries are not plain DNS servers and are skipped here.
        boolean hasNativeDns = false;
        for (String dns : dnsServers) {
            if (dns.startsWith("https://") || dns.startsWith("tls://")) continue;
            try { builder.addDnsServer(dns); hasNativeDns = true; } catch (Exception e) { Log.w(TAG, "Invalid DNS: " + dns); }
        }
        // Public DNS is used when no plain server was added: the list is empty, every entry is
        // DoH/DoT, or every entry was rejected.
        if (!hasNativeDns) { builder.addDnsServer("8.8.8.8"); builder.addDnsServer("8.8.4.4"); }

        String selfPackage = getPackageName();

        // Per-app VPN: Include wins over Exclude.
        //   - allowedApps non-empty → only listed packages route through the VPN.
        //   - otherwise             → self is always excluded, and listed disallowed
        //                             packages bypass the VPN.
        java.util.ArrayList<String> droppedApps = new java.util.ArrayList<String>();
        if (allowedApps != null && !allowedApps.isEmpty()) {
            int added = 0;
            java.util.Iterator<String> it = allowedApps.iterator();
            while (it.hasNext()) {
                String pkg = it.next();
                // The app's own package is never put on the include list, so it stays outside the
                // tunnel in include mode as well.
                if (pkg.equals(selfPackage)) continue;
                try { builder.addAllowedApplication(pkg); added++; }
                catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    droppedApps.add(pkg);
                } catch (Exception e) {
                    Log.e(TAG, "addAllowedApplication(" + pkg + ") unexpected: " + e.getMessage());
                    droppedApps.add(pkg);
                }
            }
            Log.w(TAG, "Include mode: " + added + "/" + allowedApps.size() + " apps through VPN");
            // No listed app could be added, which leaves every app in the tunnel: keep self out, as
            // in exclude mode, so the backend's egress does not loop into it.
            if (added == 0) {
                try { builder.addDisallowedApplication(selfPackage); }
                catch (Exception e) { ChannelLog.logWarning("addDisallowedApplication(self) failed: ", e.getMessage(), TAG); }
            }
            if (!droppedApps.isEmpty()) {
                Log.e(TAG, "PER-APP DROPPED (Android " + android.os.Build.VERSION.SDK_INT + "): "
                        + CollectionUtils.joinToString(droppedApps, null, null, null, null, 63));
            }
        } else {
            // Exclude (or all-proxy) mode — always exclude self.
            try { builder.addDisallowedApplication(selfPackage); }
            catch (Exception e) { ChannelLog.logWarning("addDisallowedApplication(self) failed: ", e.getMessage(), TAG); }
            if (disallowedApps != null && !disallowedApps.isEmpty()) {
                int excludedCount = 0;
                java.util.Iterator<String> it = disallowedApps.iterator();
                while (it.hasNext()) {
                    String pkg = it.next();
                    if (pkg.equals(selfPackage)) continue;
                    try { builder.addDisallowedApplication(pkg); excludedCount++; }
                    catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        droppedApps.add(pkg);
                    } catch (Exception e) {
                        Log.e(TAG, "addDisallowedApplication(" + pkg + ") unexpected: " + e.getMessage());
                        droppedApps.add(pkg);
                    }
                }
                Log.w(TAG, "Exclude mode: " + excludedCount + "/" + disallowedApps.size() + " apps bypassing VPN");
                if (!droppedApps.isEmpty()) {
                    Log.e(TAG, "PER-APP DROPPED (Android " + android.os.Build.VERSION.SDK_INT + "): "
                            + CollectionUtils.joinToString(droppedApps, null, null, null, null, 63));
                }
            } else {
                Log.w(TAG, "Self excluded from TUN (Hy2/Naive engine egress)");
            }
        }

        // Builder options available from Android Q.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            VpnBuilderOptions.apply(builder);
        }

        try {
            tunDescriptor = builder.establish();
            // establish() returns null when the app is not prepared or consent was revoked. The
            // state is left without a TUN and the error is reported.
            if (tunDescriptor == null) {
                Log.e(TAG, "builder.establish() returned null — aborting");
                reportError(activeBackend, "establish() returned null", null);
                return;
            }
            retryCount.set(0);
            // The signature is stored only after a successful establish, so the next start can
            // compare against it.
            tunSignature = sig;

            switch (activeBackend) {
                case NAIVE -> naiveRunning = true;
                case HY2   -> hy2Running   = true;
                case MIERU -> mieruRunning = true;
                default    -> {}
            }

            // The running flag is set before tun2socks is spawned. A duplicate start arriving
            // meanwhile is then treated as already running.
            spawnTun2socks(activeBackend, socksPort);

            ParcelFileDescriptor tun = tunDescriptor;
            Integer tunFd = tun != null ? tun.getFd() : null;
            Log.i(TAG, "VPN tunnel established for " + activeBackend + ", SOCKS5 port=" + socksPort + ", fd=" + tunFd);
        } catch (Exception e) {
            Log.e(TAG, "Failed to establish VPN: " + e.getMessage(), e);
            reportError(activeBackend, "establish() failed: " + e.getMessage(), e);
        }
    }


    // ═══════════════════════════════════════════════════
    // Unified backend lifecycle
    // ═══════════════════════════════════════════════════

    /**
     * Start the requested backend on a worker thread. Serialised via stateLock.
     */
    public final void startBackend(BackendType activeBackend, Intent intent) {
        synchronized (stateLock) {
            String configUrl = intent.getStringExtra("config_url");
            // Without config_url the command is dropped before any state is changed. The
            // foreground notification set up in onStartCommand stays up.
            if (configUrl == null) {
                Log.e(TAG, "startBackend(" + activeBackend + "): missing config_url");
                return;
            }
            String serverName = intent.getStringExtra("server_name");
            if (serverName == null) serverName = activeBackend == BackendType.HY2 ? "Hysteria2"
                    : activeBackend == BackendType.NAIVE ? "NaiveProxy"
                    : activeBackend == BackendType.MIERU ? "Mieru" : "EOFLOW";

            java.util.ArrayList<String> dnsArr = intent.getStringArrayListExtra("dns_servers");
            // With no dns_servers extra the defaults apply. An empty list passes through as is and
            // is handled in setupTunnel.
            java.util.ArrayList<String> dnsServers = dnsArr != null ? dnsArr : JoinFields.arrayListOf("8.8.8.8", "8.8.4.4");

            String dohUrl = intent.getStringExtra("doh_url");
            if (dohUrl == null) dohUrl = "";
            String dohServerIp = intent.getStringExtra("doh_server_ip");
            if (dohServerIp == null) dohServerIp = "";

            boolean killSwitchEnabled = intent.getBooleanExtra("kill_switch_enabled", false);
            boolean blockLanTraffic = intent.getBooleanExtra("block_lan", false);
            ipv6Protect = intent.getBooleanExtra("ipv6_protect", false);

            java.util.ArrayList<String> splitBypassCidrs = intent.getStringArrayListExtra("excluded_routes");

            String aclRules = intent.getStringExtra("acl_rules");
            if (aclRules == null) aclRules = "";

            // Capture per-app VPN lists; setupTunnel applies them.
            allowedApps    = intent.getStringArrayListExtra("allowed_apps");
            disallowedApps = intent.getStringArrayListExtra("disallowed_apps");

            BackendType prev = backend;
            Log.i(TAG, "startBackend(" + activeBackend + ") from=" + prev + " server=" + serverName);

            // Idempotency: if the target backend is already running on the same config_url, ignore
            // the duplicate start.
            boolean sameBackendAlreadyRunning = (backend == activeBackend) && Intrinsics.areEqual(this.configUrl, configUrl) && switch (activeBackend) {
                case NAIVE -> naiveRunning;
                case HY2   -> hy2Running;
                case MIERU -> mieruRunning;
                default    -> false;
            };
            if (sameBackendAlreadyRunning) {
                Log.i(TAG, activeBackend + " already running, ignoring duplicate start");
                return;
            }

            // Same backend with a leftover process or another server: reap it before spawning a new one.
            if (backend == activeBackend && backendProcess != null) {
                stopCurrentBackend("restart " + activeBackend + " before PORT");
            }

            // Cross-backend switch: tear down prior before spawning new.
            if (backend != BackendType.NONE && backend != activeBackend) {
                stopCurrentBackend("switch to " + activeBackend);
            }

            // serviceStarted may already be true from onStartCommand. In that case only the
            // notification text is updated here.
            if (!serviceStarted) {
                // First time: start foreground service first, then WakeLock
                startForegroundNotification(serverName, activeBackend);
                acquireWakeLock();
                serviceStarted = true;
            } else {
                // Reconnect / server switch: update the notification text
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    PendingIntent pi = PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = buildNotification(serverName, activeBackend, pi);
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    if (nm != null) nm.notify(NOTIFY_ID, notification);
                } catch (Exception e) {
                    ChannelLog.logError("updateNotification failed: ", e.getMessage(), TAG);
                }
            }

            // These resets and the new generation are set while stateLock is held, before the
            // worker starts. The task therefore always sees the fresh generation.
            teardownRequested.set(false);
            retryCount.set(0);
            attemptCount.set(0);
            backend = activeBackend;
            this.configUrl = configUrl;
            // New generation for the start task.
            final int myGen = generation.incrementAndGet();

            Thread t = new Thread(new CoreProcessRunner(this, activeBackend, dohUrl, configUrl, dohServerIp, aclRules, myGen, serverName, dnsServers, killSwitchEnabled, blockLanTraffic, splitBypassCidrs));
            t.start();
        }
    }

    /** Stop the given backend if it is the current one; otherwise only fire its stop callback. */
    public final void stopBackend(BackendType activeBackend) {
        synchronized (stateLock) {
            // A stop for a backend that is not current leaves the running one alone. Its stop
            // callback still fires so the caller's state can settle.
            if (backend != activeBackend) {
                Log.i(TAG, "stopBackend(" + activeBackend + ") ignored — current=" + backend);
                // Still fire the stop callback for the requested type
                switch (activeBackend) {
                    case NAIVE:
                        try { Function0<?> cb = naiveStopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                        break;
                    case HY2:
                        try { Function0<?> cb = hy2StopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                        break;
                    case MIERU:
                        try { Function0<?> cb = mieruStopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                        break;
                    default: break;
                }
                return;
            }
            // The stop is done first, then the service is stopped.
            fullTeardown();
            stopSelf();
        }
    }

    /**
     * Stop the running backend + tun2socks.
     * Does NOT call stopForeground or stopSelf — caller decides.
     * Used both by fullTeardown (final stop) and by startBackend (switch).
     */
    public final void stopCurrentBackend(String reason) {
        BackendType prev = backend;
        if (prev == BackendType.NONE) return;

        Log.i(TAG, "stopCurrentBackendKeepingFgs(prev=" + prev + ", reason=" + reason + ")");

        // Invalidate work started under an older generation.
        generation.incrementAndGet();

        // Both flags stay set for the whole teardown. While teardownRequested is true, reportError
        // and spawnTun2socks return early, so processes dying during the stop are not reported as
        // failures.
        stopping = true;
        teardownRequested.set(true);

        try { Thread senderThread = fdSenderThread; if (senderThread != null) senderThread.interrupt(); } catch (Exception ignored) {}
        fdSenderThread = null;

        // Ask the backend to stop via stdin, then destroy the process
        try {
            Process bProc = backendProcess;
            if (bProc != null) {
                OutputStream bs = bProc.getOutputStream();
                if (bs != null) {
                    bs.write("STOP\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            Process bProc2 = backendProcess;
            if (bProc2 != null) {
                OutputStream bs = bProc2.getOutputStream();
                if (bs != null) bs.flush();
            }
        } catch (Exception ignored) {}
        destroyProcess(backendProcess, libraryNameOf(prev));
        backendProcess = null;

        destroyProcess(tun2socksProcess, "tun2socks");
        tun2socksProcess = null;

        try { new java.io.File(getApplicationContext().getFilesDir(), TUN2SOCKS_SOCK_PATH).delete(); } catch (Exception ignored) {}
        dnsGateway = null;
        username = null;
        password = null;

        switch (prev) {
            case NAIVE:
                naiveRunning = false;
                try { Function0<?> cb = naiveStopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                break;
            case HY2:
                hy2Running = false;
                try { Function0<?> cb = hy2StopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                break;
            case MIERU:
                mieruRunning = false;
                try { Function0<?> cb = mieruStopCallback; if (cb != null) cb.invoke(); } catch (Exception ignored) {}
                break;
            default:
                break;
        }
        // The backend is cleared only after the processes are gone and the stop callback has
        // fired. Setting it earlier would let setupTunnel's backend check pass during the
        // teardown.
        backend = BackendType.NONE;
        teardownRequested.set(false);
        // Clear stopping flag AFTER all teardown ops complete — guard stays live throughout.
        stopping = false;
    }

    /** Full teardown — stops backend + tun2socks, closes TUN, releases the WakeLock and leaves the foreground. */
    public final void fullTeardown() {
        Log.w(TAG, "fullTeardown(notifyStopped=true) current=" + backend);
        // stopCurrentBackend returns at once when the backend is NONE. The TUN fd, wake lock and
        // foreground state below are still released in that case.
        stopCurrentBackend("full teardown");
        // Close TUN fd
        try { ParcelFileDescriptor d = tunDescriptor; if (d != null) d.close(); tunDescriptor = null; } catch (Exception ignored) {}
        tunSignature = null;

        // The pending refresh is cancelled before the release so it cannot re-acquire the lock
        // after teardown.
        mainHandler.removeCallbacks(wakeLockRefresher);
        // Release WakeLock
        PowerManager.WakeLock wl = wakeLock;
        // The field is cleared in finally, so a failed release still lets the next acquireWakeLock
        // create a fresh lock.
        if (wl != null) { try { if (wl.isHeld()) { wl.release(); Log.i(TAG, "WakeLock released"); } } catch (Exception e) { Log.w(TAG, "WakeLock release error: " + e.getMessage()); } finally { wakeLock = null; } }

        // true also removes the notification.
        try { stopForeground(true); } catch (Exception ignored) {}
        serviceStarted = false;
        // The traffic counters restart from zero for the next session.
        txBytes = 0; rxBytes = 0;
    }

    public final void reportError(BackendType errorType, String message, Exception exception) {
        // Errors raised during a requested teardown are not reported. Reports are posted to the
        // main thread.
        if (teardownRequested.get()) return;
        if (exception != null) Log.e(TAG, message, exception);
        else Log.e(TAG, message);
        new Handler(getMainLooper()).post(new MainThreadTask(8, this, errorType));
    }

    /**
     * pid() is looked up by reflection and invoked when present. -1 means the pid could not be
     * read.
     */
    public static int pidOf(Process p) {
        try {
            Object r = p.getClass().getMethod("pid").invoke(p);
            if (r instanceof Integer) return (Integer) r;
        } catch (Exception ignored) {}
        return -1;
    }

    public static String libraryNameOf(BackendType type) {
        return switch (type) {
            case HY2 -> "libhysteria2";
            case MIERU -> "libmieru";
            case NAIVE -> "libnaive";
            default -> "native";
        };
    }

    /**
     * destroy() is tried first, then a wait of up to 2 s, then destroyForcibly(). If the wait is
     * interrupted, the process is killed forcibly at once. A null process is a no-op.
     */
    public static void destroyProcess(Process p, String name) {
        if (p != null) {
            try { p.destroy(); } catch (Exception ignored) {}
            try {
                try {
                    if (!p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS)) {
                        Log.w(TAG, name + " didn't exit in 2s — destroyForcibly()");
                        p.destroyForcibly();
                    }
                } catch (InterruptedException ie) {
                    p.destroyForcibly();
                }
            } catch (Exception ignored) {}
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
