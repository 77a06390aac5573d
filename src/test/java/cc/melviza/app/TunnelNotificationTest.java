/*
 * Robolectric tests that start each tunnel type through its Dart channel, wait for CONNECTED, then
 * fire the Disconnect PendingIntent from the foreground notification back at the service. The Dart
 * stage must then reach DISCONNECTED. Robolectric does not run started services itself: next pulls
 * the app's intent for a service class from the shadow application's queue, and started or
 * withIntent hands it to a ServiceController. setUp starts a fresh app with VPN consent before
 * each test.
 */
package cc.melviza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cc.melviza.app.singbox.SingBoxVpnService;
import cc.melviza.app.tunnel.MelvizaTunnelService;
import cc.melviza.app.wireguard.MelvizaWgKeepAliveService;

import java.time.Duration;
import java.util.Map;

import melviza.core.BackendType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import standin.NativeLibs;
import standin.ShadowLocalSocket;
import standin.ShadowVpnBuilder;

/** Each tunnel's notification shows the server name and a Disconnect action that stops the tunnel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnBuilder.class, ShadowLocalSocket.class})
public class TunnelNotificationTest {
    static final String KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    Application app;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = DartSide.startApp();
    }

    /** Checks the foreground notification and fires its Disconnect action at the service, as Android would. */
    static void disconnect(ServiceController<? extends Service> service, String serverName) {
        // Either the title or the text may hold the server name; the title is checked first and
        // the text only if the title differs.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(serverName.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
                || serverName.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals("Disconnect", n.actions[0].title.toString());
        PendingIntent action = n.actions[0].actionIntent;
        assertTrue(shadowOf(action).isServiceIntent());
        Intent fired = shadowOf(action).getSavedIntent();
        assertEquals(service.get().getClass().getName(), fired.getComponent().getClassName());
        // Drains the intents queued so far, so later next calls see only what the Disconnect
        // caused; start id 2 sets this command apart from the first one, id 1.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { } // earlier intents
        service.withIntent(fired).startCommand(0, 2);
    }

    /** The next intent the app sent to a service of this type. */
    Intent next(Class<?> type) {
        Intent intent;
        // Intents for other service classes are consumed and discarded while searching; an empty
        // queue ends in an AssertionError.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError("no intent for " + type);
    }

    <T extends Service> ServiceController<T> started(Class<T> type) {
        // Creates the service and runs onStartCommand with flags 0 and start id 1, as Android
        // would for the app's intent.
        return Robolectric.buildService(type, next(type)).create().startCommand(0, 1);
    }

    @Test
    public void wireGuardDisconnect() {
        DartSide dart = new DartSide(activity, "wireguard");
        dart.call("start", Map.of("name", "Home",
                "wgConfig", "[Interface]\nPrivateKey = " + KEY + "\n[Peer]\nPublicKey = " + KEY + "\n"));
        DartSide.waitFor(() -> "CONNECTED".equals(dart.lastStage()));
        // For WireGuard the notification comes from the keep-alive service.
        disconnect(started(MelvizaWgKeepAliveService.class), "Home");
        DartSide.waitFor(() -> "DISCONNECTED".equals(dart.lastStage()));
        assertEquals("DISCONNECTED", dart.call("status", null));
        // Advances the main looper's clock by 2.5 s so that work posted with a delay runs before
        // the stopped-service check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(MelvizaWgKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void naiveProxyDisconnect() throws Exception {
        NativeLibs.install(app);
        DartSide dart = new DartSide(activity, "naiveproxy");
        // send, not call: the start answer is not awaited, and the tunnel service intent is taken
        // from the queue at once.
        dart.send("start", Map.of("url", "naive+https://u:p@proxy.example:443", "name", "Office"));
        ServiceController<MelvizaTunnelService> service = started(MelvizaTunnelService.class);
        DartSide.waitFor(() -> "CONNECTED".equals(dart.lastStage()));
        disconnect(service, "Office");
        DartSide.waitFor(() -> "DISCONNECTED".equals(dart.lastStage()));
        // After disconnect the service's backend is NONE and the static naiveRunning flag is
        // false.
        assertEquals(BackendType.NONE, service.get().backend);
        assertFalse(MelvizaTunnelService.naiveRunning);
    }

    /** sing-box: the keep-alive notification that the sing-box channel also starts, then the service's own. */
    @Test
    public void singBoxDisconnect() {
        // The sing-box service is built here and registered for bindService, so the channel binds
        // to this instance.
        ServiceController<SingBoxVpnService> service = Robolectric.buildService(SingBoxVpnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(activity, SingBoxVpnService.class),
                service.get().onBind(new Intent("cc.melviza.app.singbox.BIND")));
        DartSide dart = new DartSide(activity, "singbox");
        String config = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]}],\"outbounds\":[{\"type\":\"direct\"}]}";
        // The first round also starts the keep-alive service and disconnects through its
        // notification. The second round takes no keep-alive intent and uses the sing-box
        // service's own notification.
        for (int round = 0; round < 2; round++) {
            dart.call("start", Map.of("config", config, "name", "Box", "killSwitchEnabled", false, "blockLANTraffic", false));
            ServiceController<MelvizaWgKeepAliveService> keepAlive = round == 0 ? started(MelvizaWgKeepAliveService.class) : null;
            service.withIntent(next(SingBoxVpnService.class)).startCommand(0, 1);
            DartSide.waitFor(() -> "CONNECTED".equals(service.get().state) && "CONNECTED".equals(dart.lastStage()));
            if (keepAlive != null) {
                disconnect(keepAlive, "Box");
                // After the keep-alive's action, the sing-box intent that follows is delivered by
                // hand with start id 2.
                service.withIntent(next(SingBoxVpnService.class)).startCommand(0, 2);
            } else {
                disconnect(service, "Box");
            }
            // Both the service field and the Dart stage must read DISCONNECTED before the next
            // round starts.
            DartSide.waitFor(() -> "DISCONNECTED".equals(service.get().state) && "DISCONNECTED".equals(dart.lastStage()));
        }
    }
}
