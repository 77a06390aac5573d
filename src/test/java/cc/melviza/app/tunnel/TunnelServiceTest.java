/*
 * Drives the tunnel service end to end under Robolectric. Each test either talks to it through a
 * MainActivity's Flutter method and event channels, as Dart would, or hands it start intents
 * directly. The helpers play the Dart side. dart() opens an activity and records every status
 * event into the shared events list. call() and invoke() send a method call and capture its
 * answer. deliver() passes the service intents the app started to the one service built in setUp,
 * because Robolectric does not run them itself. await() pumps the main looper while background
 * work settles. setUp installs NativeLibs and grants VPN consent before the service is created,
 * and tearDown destroys it.
 */
package cc.melviza.app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cc.melviza.app.MainActivity;
import cc.melviza.app.vpn.AndroidVpnRouteHelper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import melviza.core.BackendType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import standin.NativeLibs;
import standin.ShadowLocalSocket;
import standin.ShadowVpnBuilder;

/** The NaiveProxy, Mieru and Hysteria2 tunnels over the native stand-ins, core failure and excluded routes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowLocalSocket.class})
public class TunnelServiceTest {
    // Channel base names; the status event channel of each is the name plus /status, which is what
    // dart() listens on.
    static final String NAIVE = "cc.melviza.app/tunnel/naiveproxy";
    static final String MIERU = "cc.melviza.app/tunnel/mieru";

    Application app;
    MainActivity activity;
    // Built once per test in setUp; deliver() and the direct onStartCommand calls all go to this
    // instance, not to services Robolectric would create on its own.
    MelvizaTunnelService service;
    // Every status event received since the test began, in order; state() reads element 5 of an
    // entry, and the first test reads element 3 as a number.
    final List<List<?>> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NativeLibs.install(app);
        ShadowVpnService.setPrepareResult(null); // VPN consent given
        // Only create() runs here; onStartCommand comes later, from each test or from deliver().
        service = Robolectric.buildService(MelvizaTunnelService.class).create().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so each test's service is destroyed before
        // the next begins.
        service.onDestroy();
    }

    @Test
    public void naiveProxyTunnelStartsCarriesTrafficAndStops() throws Exception {
        BinaryMessenger dart = dart(NAIVE);
        // An empty map has no url, so start answers the error code INVALID_ARGS, which call()
        // returns in place of a result.
        assertEquals("INVALID_ARGS", call(dart, NAIVE, "start", new HashMap<>()));
        // The extra pair adds an excludedRoutes list with a single address to the fixed keys from
        // args().
        call(dart, NAIVE, "start", args("naive+https://user:pw@proxy.example:443", "excludedRoutes", Arrays.asList("10.1.2.3")));
        await(() -> !events.isEmpty());
        // The channel only asked the system to start the service, so nothing runs until deliver()
        // hands the intent to the service.
        assertEquals("CONNECTING", state(0));
        deliver();
        // Besides CONNECTED, the last event's element 3 must parse as a long above zero; parseLong
        // throws if it is not numeric.
        await(() -> state(-1).equals("CONNECTED") && Long.parseLong((String) events.get(events.size() - 1).get(3)) > 0);
        // The logged arguments are joined by " | " in this order: config url, DoH url, DoH server
        // IP, ACL rules, all taken from args().
        assertTrue(logged("libnaive: args: naive+https://user:pw@proxy.example:443 | doh | 9.9.9.9 | acl"));
        await(() -> logged("tun2socks: TUN fd received"));
        // The DNS server list from args() reaches the VPN builder unchanged.
        assertEquals(Arrays.asList("1.1.1.1"), ShadowVpnBuilder.lastConfig.dnsServers);
        // A single excluded address becomes a /32 throw route on the interface.
        assertTrue(excluded(ShadowVpnBuilder.lastConfig.routes).contains("10.1.2.3/32"));
        assertEquals("CONNECTED", call(dart, NAIVE, "status", null));

        // Held before stop so their liveness can still be checked once stop has run.
        Process core = service.backendProcess;
        Process tun2socks = service.tun2socksProcess;
        call(dart, NAIVE, "stop", null);
        deliver();
        assertEquals("DISCONNECTED", state(-1));
        // Stopping must end both the core process and the tun2socks process.
        assertFalse(core.isAlive() || tun2socks.isAlive());
        assertEquals("DISCONNECTED", call(dart, NAIVE, "status", null));
    }

    @Test
    public void mieruTunnelStartsAfterConsentAndStops() throws Exception {
        BinaryMessenger dart = dart(MIERU);
        // A non-null prepare result means consent is still needed, so start launches the consent
        // activity and holds back its answer.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Object[] answer = invoke(dart, MIERU, "start", args("mieru://user:pw@mieru.example:2999"));
        // The slot still holds invoke's placeholder, so the method call is unanswered while
        // consent is pending.
        assertEquals("no answer", answer[0]);
        // Consent counts as given from here on, before the activity result arrives.
        ShadowVpnService.setPrepareResult(null);
        // Returns RESULT_OK to the activity for the consent intent it started, which answers the
        // pending call.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // null is the success answer of start.
        assertEquals(null, answer[0]);
        deliver();
        await(() -> !events.isEmpty() && state(-1).equals("CONNECTED"));
        assertTrue(logged("libmieru: args: mieru://user:pw@mieru.example:2999"));
        Process core = service.backendProcess;
        call(dart, MIERU, "stop", null);
        deliver();
        assertEquals("DISCONNECTED", state(-1));
        // After stop, both the core process and the static mieruRunning flag are down.
        assertFalse(core.isAlive() || MelvizaTunnelService.mieruRunning);

        // The system refuses the foreground service: the start fails and the channel is not running.
        MainActivity refused = Robolectric.buildActivity(ForegroundRefused.class).setup().get();
        // Because startForegroundService throws, start answers START_FAILED instead of leaving the
        // call pending.
        assertEquals("START_FAILED", call(refused.getFlutterEngine().getDartExecutor().getBinaryMessenger(), MIERU, "start", args("mieru://u:p@mieru.example:2999")));
        assertFalse(refused.mieruChannel.running);
    }

    // Activity whose startForegroundService always throws IllegalStateException, the exception
    // type the platform uses when a foreground service start is refused.
    public static class ForegroundRefused extends MainActivity {
        @Override
        public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("foreground service start not allowed");
        }
    }

    @Test
    public void hysteria2TunnelRunsByIntents() throws Exception {
        // Drives the service by intents alone, with no activity or channel involved.
        service.onStartCommand(startIntent("START_HY2", "hysteria2://pw@hy2.example:443"), 0, 1);
        await(() -> MelvizaTunnelService.hy2Running && logged("tun2socks: TUN fd received"));
        // Another server of the same backend: the core is restarted on it.
        Process first = service.backendProcess;
        service.onStartCommand(startIntent("START_HY2", "hysteria2://pw@hy2-b.example:443"), 0, 2);
        await(() -> MelvizaTunnelService.hy2Running && logged("libhysteria2: args: hysteria2://pw@hy2-b.example:443"));
        // Switching to a second server of the same backend must have ended the first core process.
        assertFalse(first.isAlive());
        Process core = service.backendProcess;
        service.onStartCommand(new Intent(app, MelvizaTunnelService.class).setAction("STOP"), 0, 2);
        assertFalse(core.isAlive() || MelvizaTunnelService.hy2Running);
        // After STOP, the backend is reset to NONE and the TUN descriptor is cleared.
        assertEquals(BackendType.NONE, service.backend);
        assertEquals(null, service.tunDescriptor);
    }

    @Test
    public void coreDyingBeforeItsPortIsRespawnedThenReported() throws Exception {
        BinaryMessenger dart = dart(NAIVE);
        // A url with no host makes the core exit with an error before it prints its port line,
        // every time it is spawned.
        call(dart, NAIVE, "start", args("no host here"));
        deliver();
        await(() -> !events.isEmpty() && state(-1).equals("DISCONNECTED"));
        // Four attempts in all: the first start and three respawns, after which the service gives
        // up and reports DISCONNECTED.
        assertEquals(4, service.attemptCount.get());
        assertTrue(logged("NAIVE core died before PORT — respawn 3/3"));
        assertTrue(logged("NAIVE exceeded start retries (3) — giving up"));
        assertEquals(BackendType.NONE, service.backend);
    }

    @Test
    public void excludedRoutes() {
        AndroidVpnRouteHelper helper = AndroidVpnRouteHelper.INSTANCE;
        List<String> lan = helper.buildExcludedRoutes(false, true, null);
        assertTrue(lan.contains("192.168.0.0/16") && lan.contains("fe80::/10"));
        // Custom entries are trimmed, empty ones are dropped, bare addresses get /32 or /128, a
        // prefix is kept and an unparsable entry passes through unchanged; with the first flag
        // true, no LAN ranges are added.
        assertEquals(Arrays.asList("8.8.8.8/32", "2001:db8::1/128", "10.9.0.0/16", "bad/route"),
                helper.buildExcludedRoutes(true, true, Arrays.asList(" 8.8.8.8 ", "", "2001:db8::1", "10.9.0.0/16", "bad/route")));
        // A Builder of the service itself; routes() exposes what applyExcludedRoutes added to it.
        VpnService.Builder builder = service.new Builder();
        // applyExcludedRoutes returns how many routes it applied: the unparsable entry is skipped,
        // so 3 of 4.
        assertEquals(3, helper.applyExcludedRoutes(builder, Arrays.asList("8.8.8.8/32", "bad/route", "10.9.0.0/16", "2001:db8::1/128"), "test"));
        // Order is kept, and the IPv6 address reads back in uncompressed form.
        assertEquals(Arrays.asList("8.8.8.8/32", "10.9.0.0/16", "2001:db8:0:0:0:0:0:1/128"), excluded(builder.routes()));
    }

    @Test
    public void perAppRulesAndTunReuse() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        // Only the browser package is installed, so com.example.missing stays unknown to the
        // package manager.
        shadowOf(app.getPackageManager()).installPackage(browser);
        ArrayList<String> apps = new ArrayList<>(Arrays.asList("com.example.browser", "cc.melviza.app", "com.example.missing"));

        service.onStartCommand(startIntent("START_NAIVE", "naive+https://u:p@proxy.example:443").putStringArrayListExtra("allowed_apps", apps), 0, 1);
        await(() -> MelvizaTunnelService.naiveRunning);
        // Only the installed browser survives: the app's own package is left out of the include
        // list and the unknown package is dropped.
        assertEquals(Arrays.asList("com.example.browser"), ShadowVpnBuilder.lastConfig.allowedApplications);
        ParcelFileDescriptor tun = service.tunDescriptor;

        // Another core with the same settings keeps the TUN interface.
        service.onStartCommand(startIntent("START_MIERU", "mieru://u:p@mieru.example:2999").putStringArrayListExtra("allowed_apps", apps), 0, 2);
        await(() -> MelvizaTunnelService.mieruRunning);
        // Same app list as before, so the new core keeps the same TUN descriptor object.
        assertSame(tun, service.tunDescriptor);

        // Other settings: a new interface; in exclude mode the app itself stays outside too.
        service.onStartCommand(startIntent("START_HY2", "hysteria2://pw@hy2.example:443")
                .putStringArrayListExtra("disallowed_apps", new ArrayList<>(Arrays.asList("com.example.browser"))), 0, 3);
        await(() -> MelvizaTunnelService.hy2Running);
        assertNotSame(tun, service.tunDescriptor);
        // In exclude mode the app's own package comes first, then the packages the caller listed.
        assertEquals(Arrays.asList("cc.melviza.app", "com.example.browser"), ShadowVpnBuilder.lastConfig.disallowedApplications);

        // An include list with no app that can be added still keeps the app itself outside.
        service.onStartCommand(startIntent("START_NAIVE", "naive+https://u:p@proxy.example:443")
                .putStringArrayListExtra("allowed_apps", new ArrayList<>(Arrays.asList("cc.melviza.app", "com.example.missing"))), 0, 4);
        await(() -> MelvizaTunnelService.naiveRunning);
        // Neither entry can be included, so no allowed list is set and the app only appears as
        // disallowed.
        assertEquals(Arrays.asList("cc.melviza.app"), ShadowVpnBuilder.lastConfig.disallowedApplications);
    }

    // ---- the Dart side, Android's delivery of service intents, waiting ----

    BinaryMessenger dart(String channel) {
        // Each call sets up a fresh MainActivity and replaces the activity field, so consent
        // results go to the latest one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Status events arrive as lists and are stored in order; errors and end of stream are
        // ignored.
        dart.listen(channel + "/status", new EventChannel.EventSink() {
            public void success(Object event) { events.add((List<?>) event); }
            public void error(String code, String message, Object details) {}
            public void endOfStream() {}
        });
        return dart;
    }

    // Fixed DNS, DoH and ACL values plus the url; more holds alternating key and value, e.g.
    // ("excludedRoutes", list) adds one key, and an odd count throws
    // ArrayIndexOutOfBoundsException.
    static Map<String, Object> args(String url, Object... more) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("dnsServers", Arrays.asList("1.1.1.1"));
        args.put("dohUrl", "doh");
        args.put("dohServerIP", "9.9.9.9");
        args.put("aclRules", "acl");
        for (int i = 0; i < more.length; i += 2) args.put((String) more[i], more[i + 1]);
        return args;
    }

    // Only meaningful for calls answered synchronously; an unanswered call returns the placeholder
    // "no answer".
    static Object call(BinaryMessenger dart, String channel, String method, Object args) {
        return invoke(dart, channel, method, args)[0];
    }

    // The one-element array lets the callback fill in the answer later, with a result, an error
    // code or "not implemented"; it starts as "no answer".
    static Object[] invoke(BinaryMessenger dart, String channel, String method, Object args) {
        Object[] answer = {"no answer"};
        dart.invokeMethod(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; }
            public void error(String code, String message, Object details) { answer[0] = code; }
            public void notImplemented() { answer[0] = "not implemented"; }
        });
        return answer;
    }

    Intent startIntent(String action, String url) {
        return new Intent(app, MelvizaTunnelService.class).setAction(action).putExtra("config_url", url);
    }

    /** Hands the service intents that the app started to the service, as Android does. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) service.onStartCommand(intent, 0, 1);
    }

    String state(int index) {
        // A negative index counts from the end, so state(-1) is the last event.
        return (String) events.get(index < 0 ? events.size() + index : index).get(5);
    }

    static boolean logged(String text) {
        // Matches log messages of the MelvizaTunnel tag by prefix, so text after the expected part
        // is allowed.
        return ShadowLog.getLogsForTag("MelvizaTunnel").stream().anyMatch(item -> item.msg.startsWith(text));
    }

    static List<String> excluded(List<RouteInfo> routes) {
        List<String> out = new ArrayList<>();
        // Only throw routes are collected, since the excluded routes in these tests show up as
        // that route type.
        for (RouteInfo r : routes) if (r.getType() == RouteInfo.RTN_THROW) out.add(r.getDestination().toString());
        return out;
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of a 50 ms sleep plus a looper idle give the 20 s limit; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
