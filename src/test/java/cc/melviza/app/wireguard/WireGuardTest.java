/*
 * Checks the WireGuard path of MainActivity through a DartSide helper on the wireguard channel.
 * The tests cover start, status and stop with the stage events they emit, and rejection of missing
 * or malformed configs. They also cover the VPN consent round trip, the generated key pair, and
 * MelvizaWgKeepAliveService, whose stop is delayed. setUp gives each test a fresh app and channel.
 * Robolectric's application shadow records the services that are started and stopped. idle()
 * advances the main looper's clock so that delayed stops can be observed at chosen times.
 */
package cc.melviza.app.wireguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import cc.melviza.app.DartSide;
import cc.melviza.app.MainActivity;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyAgreement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVpnService;

/** The WireGuard tunnel, its keys and the keep-alive service, through MainActivity's wireguard channel. */
@RunWith(RobolectricTestRunner.class)
public class WireGuardTest {
    static final String KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    /**
     * A minimal config with keys, an address, an endpoint and allowed IPs; the failing configs
     * below leave out the key or the '=' sign.
     */
    static final String CONFIG = "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.8.0.2/32\n\n[Peer]\n"
            + "PublicKey = " + KEY + "\nEndpoint = vpn.example:51820\nAllowedIPs = 0.0.0.0/0\n";
    Application app;
    MainActivity activity;
    DartSide dart;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = DartSide.startApp();
        dart = new DartSide(activity, "wireguard");
    }

    static Map<String, Object> args(String config) {
        Map<String, Object> args = new HashMap<>();
        args.put("wgConfig", config);
        args.put("name", "Home");
        return args;
    }

    /**
     * Moves the looper clock forward and runs the tasks that fall due, so the delay timers fire
     * without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each call consumes one recorded stop and gives its class name, or null when no service was
     * stopped since the last check.
     */
    static String stopped(Application app) {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    @Test
    public void startReportsTrafficThenStopEndsKeepAlive() {
        assertNull(dart.call("start", args(CONFIG)));
        DartSide.waitFor(() -> dart.stages().contains("CONNECTED"));
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED"), dart.stages());
        // Start also started the keep-alive service, which carries the tunnel name.
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals(MelvizaWgKeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        assertEquals("Home", keepAlive.getStringExtra("name"));
        assertEquals("CONNECTED", dart.call("status", null));
        // The timer's first tick: duration, speeds and totals (the stand-in device carries nothing).
        DartSide.waitFor(() -> dart.events.size() > 2);
        List<?> tick = dart.events.get(2);
        // Element 0 of the tick is the elapsed time in hh:mm:ss form.
        assertTrue(((String) tick.get(0)).matches("\\d\\d:\\d\\d:\\d\\d"));
        // Elements 1 to 4 are the speeds and totals, all zero because nothing was sent, then the
        // state.
        assertEquals(Arrays.asList("0", "0", "0", "0", "CONNECTED"), tick.subList(1, 6));

        assertNull(dart.call("stop", null));
        DartSide.waitFor(() -> "DISCONNECTED".equals(dart.lastStage()));
        assertEquals("DISCONNECTED", dart.call("status", null));
        // The keep-alive service is not stopped right after the tunnel stops, only once 2.5 s of
        // looper time have passed.
        assertNull(stopped(app));
        idle(2500);
        assertEquals(MelvizaWgKeepAliveService.class.getName(), stopped(app));
    }

    @Test
    public void startWithoutOrWithBadConfigFails() {
        assertEquals("INVALID_ARGS", dart.call("start", args(null)));
        // A config without a private key fails after CONNECTING has been emitted.
        assertEquals("START_FAILED", dart.call("start", args("[Interface]\nAddress = 10.8.0.2/32\n")));
        // A key line without '=' fails the same way.
        assertEquals("START_FAILED", dart.call("start", args("[Interface]\nPrivateKey " + KEY + "\n")));
        // Each failed start emits CONNECTING and then DISCONNECTED, while the INVALID_ARGS call
        // emitted nothing.
        assertEquals(Arrays.asList("CONNECTING", "DISCONNECTED", "CONNECTING", "DISCONNECTED"), dart.stages());
        assertEquals("DISCONNECTED", dart.call("status", null));
    }

    @Test
    public void consentRefusedThenGranted() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // The consent flow runs twice: a cancelled result answers VPN_PERMISSION_DENIED, and an OK
        // result answers null and starts the tunnel.
        for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Object[] answer = dart.send("start", args(CONFIG));
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(ask, resultCode, null);
            DartSide.waitFor(() -> answer[1] != null);
            assertEquals(resultCode == Activity.RESULT_OK ? null : "VPN_PERMISSION_DENIED", answer[0]);
        }
        DartSide.waitFor(() -> "CONNECTED".equals(dart.lastStage()));
        dart.call("stop", null);
    }

    @Test
    public void generateKeysGivesCurve25519Pair() throws Exception {
        Map<?, ?> keys = (Map<?, ?>) dart.call("generateKeys", null);
        byte[] priv = Base64.getDecoder().decode((String) keys.get("privateKey"));
        byte[] pub = Base64.getDecoder().decode((String) keys.get("publicKey"));
        assertEquals(32, priv.length);
        assertEquals(32, pub.length);
        // The public key belongs to the private one: both sides of an X25519 exchange with an
        // independent JDK key agree. Raw keys are little-endian (RFC 7748).
        byte[] u = new byte[32];
        // XECPublicKeySpec takes u as a number, but the raw key is little-endian; reversing the
        // bytes gives the big-endian order that BigInteger(1, ...) reads.
        for (int i = 0; i < 32; i++) u[i] = pub[31 - i];
        KeyFactory kf = KeyFactory.getInstance("XDH");
        PrivateKey ours = kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, priv));
        PublicKey ourPublic = kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, u)));
        java.security.KeyPair other = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        // The two agreements give the same secret only if pub is the public key matching priv.
        assertArrayEquals(agree(ours, other.getPublic()), agree(other.getPrivate(), ourPublic));
    }

    static byte[] agree(PrivateKey priv, PublicKey pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("XDH");
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    @Test
    public void keepAliveForegroundWakeLockAndDebouncedStop() {
        // start only records a startService; the controller then builds the service from that
        // recorded intent.
        MelvizaWgKeepAliveService.Companion.start(app, "Home");
        ServiceController<MelvizaWgKeepAliveService> service = Robolectric.buildService(
                MelvizaWgKeepAliveService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Home", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A wake lock is held while the service runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A start within the 2.5 s of a stop cancels it and sends no second start.
        MelvizaWgKeepAliveService.Companion.stop(app);
        // 2 s after the stop is still inside the 2.5 s delay, so the start that follows cancels
        // the pending stop.
        idle(2000);
        MelvizaWgKeepAliveService.Companion.start(app, "Home");
        idle(3000);
        assertNull(stopped(app));
        assertNull(shadowOf(app).getNextStartedService());
        MelvizaWgKeepAliveService.Companion.stop(app);
        // 2400 ms is just short of the delay, and the next 100 ms crosses it.
        idle(2400);
        assertNull(stopped(app));
        idle(100);
        assertEquals(MelvizaWgKeepAliveService.class.getName(), stopped(app));
        service.destroy();
        // Destroying the service releases its wake lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
