/*
 * Runs the libbox engine inside an Android VpnService and connects it to the system. Start and
 * stop intents arrive in onStartCommand. A start stores the killSwitch and blockLan flags,
 * increments generation and queues a StartBoxTask on the single-thread serialExecutor. libbox then
 * calls back through the PlatformInterface methods here: openTun builds the tun from TunOptions,
 * startDefaultInterfaceMonitor tracks the non-VPN network, and getInterfaces lists the local
 * interfaces. stopBox tears all of this down. Each state change goes to the state field and, when
 * a client Messenger is set, to that client. The shared volatile fields are read from the main
 * thread, the serial executor and the singbox-ipc handler thread.
 */
package cc.melviza.app.singbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import cc.melviza.app.MainActivity;
import cc.melviza.app.R;
import cc.melviza.app.vpn.AndroidVpnRouteHelper;

import melviza.core.ChannelLog;
import melviza.core.ExcludeRouteUtils;
import melviza.core.ForegroundCompat;
import melviza.core.Lazy;
import melviza.core.LazyFactory;
import melviza.core.LiveUpdatePrefs;
import melviza.core.LocalDnsTransportImpl;
import melviza.core.NetworkCallbackImpl;
import melviza.core.NetworkInterfaceIteratorImpl;
import melviza.core.ReplyHandler;
import melviza.core.TaskRunner;
import melviza.core.StartBoxTask;
import melviza.core.StringListIterator;
import melviza.core.StringUtils;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android VpnService host for the sing-box engine.
 */
public final class SingBoxVpnService extends VpnService implements PlatformInterface, CommandServerHandler {

    private static final String TAG = "SingBoxVpnService";

    private static final String ACTION_START = "cc.melviza.app.singbox.START";

    private static final String ACTION_STOP = "cc.melviza.app.singbox.STOP";

    private static final String ACTION_BIND = "cc.melviza.app.singbox.BIND";

    private static final String EXTRA_CONFIG = "config";

    private static final String EXTRA_NAME = "name";

    private static final String EXTRA_KILL_SWITCH = "killSwitch";

    private static final String EXTRA_BLOCK_LAN = "blockLAN";

    private static final String CHANNEL_ID = "MELVIZA_SINGBOX_CHANNEL";

    private static final String DEFAULT_NOTIFICATION_TEXT = "EOFLOW";

    private static final int FG_NOTIFICATION_ID = 4;

    private static final int MSG_STATE = 2;

    public static final String STATE_DISCONNECTED = "DISCONNECTED";

    public static final String STATE_CONNECTING = "CONNECTING";

    public static final String STATE_CONNECTED = "CONNECTED";

    /**
     * Static, so it persists for the whole process: once setupLibbox has run, later service
     * instances in the same process skip Libbox.setup.
     */
    public static volatile boolean libboxSetUp = false;

    /**
     * Single-threaded, so start tasks, command-server shutdown tasks and serviceStop tasks run one
     * at a time in the order they were queued.
     */
    public final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    public final ExecutorService cachedExecutor = Executors.newCachedThreadPool();

    public volatile String state = STATE_DISCONNECTED;

    public volatile String errorMessage = null;

    /**
     * Incremented on every accepted ACTION_START and on every stopBox that gets past its early
     * return. On a start, the new value is passed to the queued StartBoxTask.
     */
    public volatile int generation = 0;

    public volatile boolean paused = false;

    public volatile boolean running = false;

    /**
     * Set from the ACTION_START extras before the start task is queued, so openTun sees the value
     * from the same request; it controls tun blocking mode and the excluded-route set.
     */
    public volatile boolean killSwitch = false;

    public volatile boolean blockLan = false;

    /**
     * While null, updateState still records the state but sends nothing; sendStateMessage also
     * resets it to null once a send fails.
     */
    public volatile Messenger clientMessenger = null;

    /**
     * The tun descriptor returned by establish(); stopBox is where it is closed and cleared.
     */
    public ParcelFileDescriptor tunDescriptor = null;

    public CommandServer commandServer = null;

    public CommandClient commandClient = null;

    public InterfaceUpdateListener interfaceListener = null;

    /**
     * Written by startDefaultInterfaceMonitor and reportDefaultInterface, cleared by stopBox and
     * closeDefaultInterfaceMonitor, and polled by awaitNetwork.
     */
    public volatile Network underlyingNetwork = null;

    public NetworkCallbackImpl networkCallback = null;

    public final LocalDnsTransportImpl localDnsTransport;

    public int counter;

    /**
     * Started in the constructor, so its Looper already exists when the Messenger handler or the
     * API 31+ network callback handler is created; onDestroy quits it.
     */
    public final HandlerThread ipcThread = new HandlerThread("singbox-ipc");

    /**
     * The Messenger is built on first use and then reused, so every ACTION_BIND binding gets the
     * same binder, whose messages are handled on the singbox-ipc thread.
     */
    public final Lazy messengerHolder = LazyFactory.lazySynchronized(
            () -> new Messenger(new Handler(ipcThread.getLooper(), new ReplyHandler(1, this)))
    );

    public SingBoxVpnService() {
        ipcThread.start();
        localDnsTransport = new LocalDnsTransportImpl(this);
    }

    /**
     * The foreground notification goes up as soon as the service is created; if that throws, the
     * error is logged instead of rethrown, so creation still completes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            startForegroundNotification(DEFAULT_NOTIFICATION_TEXT);
        } catch (Exception e) {
            ChannelLog.logError("startForeground in onCreate skipped: ", e.getMessage(), TAG);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind with ACTION_BIND gets the IPC Messenger; any other action falls through to
        // VpnService.onBind, which handles the system's VPN binding.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_BIND.equals(action)) {
            return ((Messenger) messengerHolder.getValue()).getBinder();
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path that ends in stopSelf posts the foreground notification first, so a service
        // launched as a foreground service has called startForeground before it stops.
        final String action = intent != null ? intent.getAction() : null;
        // A sticky restart by the system delivers a null intent; with no config to run, the
        // service shows the notification and stops instead of restarting the engine.
        if (action == null) {
            startForegroundNotification(DEFAULT_NOTIFICATION_TEXT);
            stopSelf();
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_START -> {
                final String config = intent.getStringExtra(EXTRA_CONFIG);
                final String name = intent.getStringExtra(EXTRA_NAME);
                final String notificationText = name != null ? name : DEFAULT_NOTIFICATION_TEXT;
                killSwitch = intent.getBooleanExtra(EXTRA_KILL_SWITCH, false);
                blockLan = intent.getBooleanExtra(EXTRA_BLOCK_LAN, false);
                // An empty or blank config ends the request as DISCONNECTED with the error
                // "missing config", and no task is queued.
                if (config == null || StringUtils.isBlank(config)) {
                    Log.e(TAG, "ACTION_START without config");
                    startForegroundNotification(notificationText);
                    updateState(STATE_DISCONNECTED, "missing config");
                    stopSelf();
                    return START_NOT_STICKY;
                }
                startForegroundNotification(notificationText);
                generation++;
                // The generation value at the time this request was accepted is captured for the
                // task, because later starts or stops keep incrementing the field.
                final int myGen = generation;
                // When the engine is already running with a live command server, the new config is
                // queued as a reload (last argument 0 instead of 1), and the running flag stays
                // unchanged.
                if (running && commandServer != null) {
                    Log.i(TAG, "startBox: already running, reload (" + config.length() + " bytes)");
                    logOutbounds(config);
                    updateState(STATE_CONNECTING, null);
                    serialExecutor.execute(new StartBoxTask(myGen, this, config, 0));
                    return START_STICKY;
                }
                // Set before the task is queued, so a stop arriving while the task is still
                // pending does not take stopBox's early return.
                running = true;
                updateState(STATE_CONNECTING, null);
                serialExecutor.execute(new StartBoxTask(myGen, this, config, 1));
                return START_STICKY;
            }
            // The explicit stop action and the LiveUpdatePrefs disconnect action share one
            // teardown path.
            case ACTION_STOP, LiveUpdatePrefs.ACTION_DISCONNECT -> {
                stopBox("stop requested");
                stopSelf();
                return START_NOT_STICKY;
            }
            default -> {
                startForegroundNotification(DEFAULT_NOTIFICATION_TEXT);
                stopSelf();
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Creates the low-importance channel on every call (NotificationManager accepts repeated
     * creation with the same id) and then enters the foreground with one fixed notification id.
     * Each call replaces the text of the same notification.
     */
    public void startForegroundNotification(String text) {
        final NotificationManager nm = getSystemService(NotificationManager.class);
        final int sdk = Build.VERSION.SDK_INT;
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        if (nm != null) nm.createNotificationChannel(channel);

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        final PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Notification.Action disconnectAction = new Notification.Action.Builder(
                Icon.createWithResource(this, R.mipmap.ic_notification),
                getString(R.string.notif_disconnect),
                LiveUpdatePrefs.buildDisconnectIntent(this)
        ).build();

        final Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("EOFLOW")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_notification)
                .setOngoing(true)
                .setContentIntent(intent)
                .addAction(disconnectAction);
        // Promotion extras are added only on SDK 36 and later, and only when the LiveUpdatePrefs
        // setting enables them.
        if (sdk >= 36 && LiveUpdatePrefs.isPromotionEnabled(this)) {
            builder.addExtras(LiveUpdatePrefs.promotionExtras());
        }
        final Notification notification = builder.build();
        // On SDK 34 and later, entering the foreground goes through ForegroundCompat; earlier
        // versions call startForeground directly.
        if (sdk >= 34) {
            ForegroundCompat.start(this, FG_NOTIFICATION_ID, notification);
        } else {
            startForeground(FG_NOTIFICATION_ID, notification);
        }
        LiveUpdatePrefs.updateForegroundState(this, FG_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        // stopBox runs first, so its command-server task is queued before the executor stops
        // accepting work. shutdown then lets queued tasks finish for up to 2 seconds before
        // shutdownNow interrupts them.
        stopBox("service destroyed");
        serialExecutor.shutdown();
        try {
            if (!serialExecutor.awaitTermination(2, TimeUnit.SECONDS)) serialExecutor.shutdownNow();
        } catch (InterruptedException e) {
            serialExecutor.shutdownNow();
        }
        cachedExecutor.shutdownNow();
        ipcThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Called when the VPN permission is revoked, for example when another VPN app takes over; the
     * engine and the tun are torn down before the service stops.
     */
    @Override
    public void onRevoke() {
        stopBox("revoked");
        stopSelf();
    }

    /**
     * The fields are written before the message is sent, so a client that reads state after
     * receiving the message sees the same values.
     */
    public void updateState(String newState, String errorMsg) {
        state = newState;
        errorMessage = errorMsg;
        sendStateMessage(newState, errorMsg);
    }

    public void sendStateMessage(String stateValue, String errorMsg) {
        // Reads the volatile field once into a local, so the null check and the send use the same
        // Messenger even if the field changes between them.
        final Messenger clientMessenger = this.clientMessenger;
        if (clientMessenger == null) return;
        final Message message = Message.obtain(null, MSG_STATE);
        final Bundle data = new Bundle();
        data.putString("state", stateValue);
        // The "error" key is present only when there is an error message; "state" is always set.
        if (errorMsg != null) data.putString("error", errorMsg);
        message.setData(data);
        try {
            clientMessenger.send(message);
        } catch (RemoteException e) {
            // A failed send means the client's binder is gone; clearing the field means later
            // state updates are skipped instead of failing again.
            this.clientMessenger = null;
        }
    }

    public void setupLibbox() {
        // Runs Libbox.setup at most once per process, as long as calls do not overlap. Base,
        // working and temp paths are the app's files directory, files/sb-working and
        // cache/sb-temp. The mkdirs results are not checked.
        if (libboxSetUp) return;
        final File baseDir = getFilesDir();
        final File workDir = new File(baseDir, "sb-working");
        workDir.mkdirs();
        final File tempDir = new File(getCacheDir(), "sb-temp");
        tempDir.mkdirs();
        final SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(baseDir.getAbsolutePath());
        setupOptions.setWorkingPath(workDir.getAbsolutePath());
        setupOptions.setTempPath(tempDir.getAbsolutePath());
        setupOptions.setFixAndroidStack(true);
        setupOptions.setLogMaxLines(3000L);
        Libbox.setup(setupOptions);
        libboxSetUp = true;
    }

    public void stopBox(String reason) {
        // Returns when there is nothing to stop. For example, onRevoke runs stopBox and then
        // onDestroy calls it again: by then running is false and commandServer and tunDescriptor
        // are null, so DISCONNECTED is not sent twice.
        if (!running && commandServer == null && tunDescriptor == null) return;
        Log.i(TAG, "stopBox: " + reason);
        generation++;
        running = false;
        try {
            final CommandClient cc = commandClient;
            if (cc != null) cc.disconnect();
        } catch (Exception ignored) {
        }
        // The client is disconnected and dropped before the server is handled, and a disconnect
        // failure does not stop the rest of the teardown.
        commandClient = null;
        final CommandServer cs = commandServer;
        // The field is cleared before the task is queued, so a start arriving meanwhile sees no
        // server and takes the fresh-start path.
        commandServer = null;
        // The server object is handed to a task on serialExecutor, so that work runs after any
        // start or reload task already queued.
        serialExecutor.execute(new TaskRunner(24, cs));
        final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;
        underlyingNetwork = null;
        try {
            final ParcelFileDescriptor pfd = tunDescriptor;
            if (pfd != null) pfd.close();
        } catch (Exception ignored) {
        }
        // The tun is closed only after the network callback is removed; closing failures are
        // ignored, so the field is always cleared.
        tunDescriptor = null;
        updateState(STATE_DISCONNECTED, null);
        try {
            // Removes the ongoing notification; a failure here does not undo the teardown.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        // protect() keeps the socket's traffic off the tun so the engine's own connections do not
        // loop back into the VPN; if protect fails, this is only logged.
        if (!protect(fd)) Log.w(TAG, "protect(" + fd + ") failed");
    }

    @Override
    public int openTun(TunOptions options) throws UnknownHostException {
        final Builder builder = new Builder();
        builder.setSession(DEFAULT_NOTIFICATION_TEXT);
        builder.setMtu(options.getMTU());

        final RoutePrefixIterator inet4Address = options.getInet4Address();
        while (inet4Address.hasNext()) {
            final RoutePrefix prefix = inet4Address.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }

        final RoutePrefixIterator inet6Address = options.getInet6Address();
        while (inet6Address.hasNext()) {
            final RoutePrefix prefix = inet6Address.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }

        if (options.getAutoRoute()) {
            final RoutePrefixIterator inet4RouteAddress = options.getInet4RouteAddress();
            if (inet4RouteAddress.hasNext()) {
                while (inet4RouteAddress.hasNext()) {
                    final RoutePrefix prefix = inet4RouteAddress.next();
                    builder.addRoute(prefix.address(), prefix.prefix());
                }
            } else {
                builder.addRoute("0.0.0.0", 0);
            }

            final RoutePrefixIterator inet6RouteAddress = options.getInet6RouteAddress();
            // An explicit IPv6 route list is used as given. Otherwise ::/0 is added only when
            // getInet6Address() reports an address, so a tun without IPv6 addresses gets no IPv6
            // default route.
            if (inet6RouteAddress.hasNext()) while (inet6RouteAddress.hasNext()) {
                final RoutePrefix prefix = inet6RouteAddress.next();
                builder.addRoute(prefix.address(), prefix.prefix());
            } else if (options.getInet6Address().hasNext()) builder.addRoute("::", 0);

            // Route exclusions are applied only on API 33 (TIRAMISU) and later; on earlier
            // versions the exclude lists are not read. An address that InetAddress cannot parse
            // throws UnknownHostException out of openTun.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final RoutePrefixIterator inet4RouteExclude = options.getInet4RouteExcludeAddress();
                while (inet4RouteExclude.hasNext()) {
                    final RoutePrefix prefix = inet4RouteExclude.next();
                    final InetAddress excludeAddress = InetAddress.getByName(prefix.address());
                    ExcludeRouteUtils.addExcludeRoute(builder,
                            ExcludeRouteUtils.computeExcludeRoute(excludeAddress, prefix.prefix()));
                }

                final RoutePrefixIterator inet6RouteExclude = options.getInet6RouteExcludeAddress();
                while (inet6RouteExclude.hasNext()) {
                    final RoutePrefix prefix = inet6RouteExclude.next();
                    final InetAddress excludeAddress = InetAddress.getByName(prefix.address());
                    ExcludeRouteUtils.addExcludeRoute(builder,
                            ExcludeRouteUtils.computeExcludeRoute(excludeAddress, prefix.prefix()));
                }
            }

            final StringIterator includePackage = options.getIncludePackage();
            final StringIterator excludePackage = options.getExcludePackage();
            // Becomes true only after addAllowedApplication succeeds, so packages that are not
            // installed (which make the builder throw) do not count.
            boolean hasIncluded = false;
            while (includePackage.hasNext()) {
                final String pkg = includePackage.next();
                try {
                    builder.addAllowedApplication(pkg);
                    hasIncluded = true;
                } catch (Exception ignored) {
                }
            }
            // VpnService.Builder does not allow allowed and disallowed apps on the same builder,
            // so exclusions apply only when no include succeeded. Example: include ["x"], where x
            // is not installed, leaves hasIncluded false, and the exclude list is then applied.
            if (!hasIncluded) {
                while (excludePackage.hasNext()) {
                    final String pkg = excludePackage.next();
                    try {
                        builder.addDisallowedApplication(pkg);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        try {
            // A DNS address that the builder rejects is ignored, so the tun still comes up, just
            // without a DNS server.
            builder.addDnsServer(options.getDNSServerAddress().getValue());
        } catch (Exception ignored) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundCompat.applyMeteredPolicy(builder);
        }
        // The tun descriptor is put in blocking mode exactly when killSwitch is set. The same
        // flag, together with blockLan, selects the routes AndroidVpnRouteHelper excludes.
        builder.setBlocking(killSwitch);
        final AndroidVpnRouteHelper helper = AndroidVpnRouteHelper.INSTANCE;
        helper.applyExcludedRoutes(builder, helper.buildExcludedRoutes(killSwitch, blockLan, null), TAG);

        final ParcelFileDescriptor pfd = builder.establish();
        // establish() returns null when the app is not prepared for VPN use; throwing makes libbox
        // fail the start instead of getting an invalid fd, and the state stays CONNECTING.
        if (pfd == null) throw new IllegalStateException("VpnService.establish() returned null");
        tunDescriptor = pfd;
        updateState(STATE_CONNECTED, null);
        return pfd.getFd();
    }

    @Override
    public boolean useProcFS() {
        return false;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort) {
        // Every lookup gets an empty ConnectionOwner.
        return new ConnectionOwner();
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (listener == null) return;
        interfaceListener = listener;
        final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            listener.updateDefaultInterface("", -1, false, false);
            return;
        }
        final NetworkCallbackImpl nc = new NetworkCallbackImpl(this, connectivityManager, listener);
        networkCallback = nc;
        try {
            // Records the current non-VPN network before any callback fires, so awaitNetwork can
            // return at once; any failure leaves the field as it was.
            underlyingNetwork = findActiveNetwork();
        } catch (Exception ignored) {
        }
        final NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        try {
            // On API 31 and later, the best matching network is tracked and callbacks run on the
            // singbox-ipc thread; older versions use the plain registerNetworkCallback with no
            // handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivityManager.registerBestMatchingNetworkCallback(req, nc, new Handler(ipcThread.getLooper()));
            } else {
                connectivityManager.registerNetworkCallback(req, nc);
            }
        } catch (Exception e) {
            ChannelLog.logError("registerNetworkCallback failed: ", e.getMessage(), TAG);
            listener.updateDefaultInterface("", -1, false, false);
        }
    }

    /** Records the given network as underlying and reports its interface to libbox. */
    public static void reportDefaultInterface(SingBoxVpnService service, ConnectivityManager connectivityManager,
            InterfaceUpdateListener listener, Network network) {
        try {
            service.underlyingNetwork = network;
            try {
                // Tells the system which physical network the VPN runs over; if this fails, the
                // interface is still reported.
                service.setUnderlyingNetworks(new Network[]{network});
            } catch (Exception ignored) {
            }
            final LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
            if (interfaceName == null) interfaceName = "";
            final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            // Metered is true only when capabilities are known and lack NOT_METERED; unknown
            // capabilities count as not metered.
            final boolean metered = caps != null
                    && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            int index;
            // The index is the interface's own index if the name resolves, 0 if the name is set
            // but no such interface is found, and -1 if the name is empty. Example: null
            // LinkProperties gives name "" and index -1.
            if (interfaceName.length() > 0) {
                final NetworkInterface byName = NetworkInterface.getByName(interfaceName);
                index = byName != null ? byName.getIndex() : 0;
            } else {
                index = -1;
            }
            // notVpn only goes to the log; the last argument passed to the listener is always
            // false.
            final boolean notVpn = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            Log.i(TAG, "report iface name=" + interfaceName + " idx=" + index + " notVpn=" + notVpn
                    + " net=" + network);
            listener.updateDefaultInterface(interfaceName, index, metered, false);
        } catch (Exception e) {
            ChannelLog.logError("report interface failed: ", e.getMessage(), TAG);
        }
    }

    public Network findActiveNetwork() {
        // Prefers the active network if it has internet access and is not a VPN. Otherwise it
        // returns the first qualifying network in getAllNetworks order, or null if none qualifies
        // or a lookup throws.
        final ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        try {
            final Network active = cm.getActiveNetwork();
            if (active != null) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return active;
                }
            }
            for (Network n : cm.getAllNetworks()) {
                if (n == null) continue;
                final NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return n;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static Network awaitNetwork(SingBoxVpnService service) {
        // The tracked network is checked first, then the system is asked; polling starts only if
        // both are null.
        Network net = service.underlyingNetwork;
        if (net == null) net = service.findActiveNetwork();
        if (net != null) return net;
        // Poll for up to 2.5s until a usable network shows up.
        final long deadline = SystemClock.elapsedRealtime() + 2500;
        while (net == null && SystemClock.elapsedRealtime() < deadline) {
            try {
                // Checks about every 50 ms, so about 50 checks fit in the 2.5 seconds. An
                // interrupt ends the wait at once with null, since net is still null at that
                // point.
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                return net;
            }
            net = service.underlyingNetwork;
            if (net == null) net = service.findActiveNetwork();
        }
        return net;
    }

    public static void logOutbounds(String config) {
        // Logs one summary line per outbound, skipping direct and block types. Example:
        // {"type":"vless","tag":"p","server":"h","server_port":443,"tls":{"server_name":"h","reality":{}}}
        // logs "outbound[p] vless h:443 sni=h reality". If the config is not valid JSON, only an
        // error line is logged.
        try {
            final JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
            if (outbounds == null) return;
            for (int i = 0, n = outbounds.length(); i < n; i++) {
                final JSONObject ob = outbounds.optJSONObject(i);
                if (ob == null) continue;
                final String type = ob.optString("type");
                if ("direct".equals(type) || "block".equals(type)) continue;
                final StringBuilder sb =
                        new StringBuilder("outbound[").append(ob.optString("tag")).append("] ").append(type);
                final String server = ob.optString("server");
                // optInt returns 0 for a missing server_port, so a server without a port logs as
                // "host:0".
                if (server.length() > 0) {
                    sb.append(" ").append(server).append(":").append(ob.optInt("server_port"));
                }
                final JSONObject transport = ob.optJSONObject("transport");
                if (transport != null) {
                    sb.append(" transport=").append(transport.optString("type"));
                }
                final JSONObject tls = ob.optJSONObject("tls");
                if (tls != null) {
                    sb.append(" sni=").append(tls.optString("server_name"));
                    if (tls.optJSONObject("reality") != null) sb.append(" reality");
                }
                final String flow = ob.optString("flow");
                if (!flow.isEmpty()) sb.append(" flow=").append(flow);
                final String detour = ob.optString("detour");
                if (!detour.isEmpty()) sb.append(" detour=").append(detour);
                final String resolver = ob.optString("domain_resolver");
                if (!resolver.isEmpty()) sb.append(" resolver=").append(resolver);
                Log.i(TAG, sb.toString());
            }
        } catch (Exception e) {
            ChannelLog.logError("outbound summary failed: ", e.getMessage(), TAG);
        }
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        final ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        networkCallback = null;
        underlyingNetwork = null;
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        final ArrayList<io.nekohasekai.libbox.NetworkInterface> result = new ArrayList<>();
        try {
            final Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            if (ifaces == null) return new NetworkInterfaceIteratorImpl(result);
            while (ifaces.hasMoreElements()) {
                final NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp()) continue;
                final io.nekohasekai.libbox.NetworkInterface libboxIface =
                        new io.nekohasekai.libbox.NetworkInterface();
                libboxIface.setName(iface.getName());
                libboxIface.setIndex(iface.getIndex());
                // If getMTU throws, the MTU is reported as 0 and the interface is still listed.
                int mtuValue = 0;
                try {
                    mtuValue = iface.getMTU();
                } catch (Exception ignored) {
                }
                libboxIface.setMTU(mtuValue);
                int flags = 0;
                // Down interfaces were already skipped, so IFF_UP and IFF_RUNNING are set on every
                // listed interface.
                if (iface.isUp()) flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
                if (iface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
                if (iface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
                if (iface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
                libboxIface.setFlags(flags);
                final ArrayList<String> addresses = new ArrayList<>();
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    final InetAddress addr = ia.getAddress();
                    final String host = addr.getHostAddress();
                    if (host == null) continue;
                    // Strip the IPv6 scope id ("fe80::...%wlan0").
                    final int zone = StringUtils.indexOf(host, '%', 0, 6);
                    final String addrPart = (zone == -1) ? host : host.substring(0, zone);
                    // Each entry is the address plus prefix length. Example: "fe80::1%wlan0" with
                    // prefix 64 becomes "fe80::1/64".
                    addresses.add(addrPart + "/" + ia.getNetworkPrefixLength());
                }
                libboxIface.setAddresses(new StringListIterator(addresses));
                result.add(libboxIface);
            }
        } catch (Exception e) {
            ChannelLog.logError("getInterfaces failed: ", e.getMessage(), TAG);
        }
        return new NetworkInterfaceIteratorImpl(result);
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    /**
     * Does nothing: DNS cache clears requested by libbox have no effect here, and the next two
     * callbacks also discard their input.
     */
    @Override
    public void clearDNSCache() {
    }

    @Override
    public void sendNotification(io.nekohasekai.libbox.Notification notification) {
    }

    @Override
    public void writeDebugMessage(String message) {
    }

    /**
     * Returns null instead of a WIFIState, so no Wi-Fi details are given to the engine.
     */
    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return localDnsTransport;
    }

    /**
     * Always reports a default SystemProxyStatus, and setSystemProxyEnabled ignores its argument.
     */
    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return new SystemProxyStatus();
    }

    @Override
    public void setSystemProxyEnabled(boolean isEnabled) {
    }

    /**
     * Returns null, so no system certificate list is provided.
     */
    @Override
    public StringIterator systemCertificates() {
        return null;
    }

    @Override
    public void serviceStop() {
        // Queued on serialExecutor, so the stop runs after any start or reload already pending. If
        // the task cannot be queued (an executor that has been shut down rejects new tasks), the
        // service stops itself directly.
        try {
            serialExecutor.execute(new TaskRunner(25, this));
        } catch (Exception e) {
            stopSelf();
        }
    }

    /**
     * Does nothing; in this class, a reload happens only when ACTION_START arrives while the
     * engine is running.
     */
    @Override
    public void serviceReload() {
    }
}
