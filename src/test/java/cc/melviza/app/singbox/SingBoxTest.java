/*
 * Robolectric tests of the sing-box tunnel. MainActivity's sing-box channel, driven through
 * DartSide, binds to a SingBoxVpnService created here and starts it with intents, which deliver
 * passes to onStartCommand. Each step waits until the service state, the channel status and the
 * last Dart stage agree. ShadowVpnBuilder records the VPN configuration the service builds, so
 * MTU, addresses and routes can be checked. The tests cover start and stop, the consent path,
 * reload of a running config, bad configs, traffic reports and thinned reporting while the
 * activity is paused.
 */
package cc.melviza.app.singbox;

import static org.junit.Assert.*;
import static cc.melviza.app.DartSide.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import cc.melviza.app.DartSide;
import cc.melviza.app.MainActivity;

import java.util.List;
import java.util.Map;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.StatusMessage;

import melviza.core.SingBoxChannel;
import melviza.core.StartBoxTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import standin.ShadowVpnBuilder;

/** The sing-box channel drives SingBoxVpnService, which runs the config through libbox. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class SingBoxTest {
    /**
     * A tun inbound with one IPv4 and one IPv6 address, MTU 1400 and auto_route, plus one direct
     * outbound; the tests read these values back from the built VPN config.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
            + "\"mtu\":1400,\"auto_route\":true}],\"outbounds\":[{\"type\":\"direct\"}]}";

    ActivityController<MainActivity> controller;
    SingBoxChannel channel;
    DartSide dart;
    SingBoxVpnService service;

    @Before
    public void setUp() {
        // A null prepare result means consent is already given, so start needs no activity result.
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        channel = controller.get().singBoxChannel;
        service = Robolectric.buildService(SingBoxVpnService.class).create().get();
        // bindService from the activity returns this service's binder, so the channel and the test
        // share one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(controller.get(), SingBoxVpnService.class),
                service.onBind(new Intent("cc.melviza.app.singbox.BIND")));
        dart = new DartSide(controller.get(), "singbox");
    }

    Object[] start(String config) {
        // send, not call: the answer may wait for consent, and index 1 stays null until it
        // arrives.
        return dart.send("start", Map.of("config", config, "name", "Box", "killSwitchEnabled", false, "blockLANTraffic", false));
    }

    /** Hands the service the intents the channel started it with, as Android would. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SingBoxVpnService.class.getName())) {
                // Intents for other services are consumed and dropped; every delivery uses start
                // id 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    void awaitStatus(String status) {
        waitFor(() -> status.equals(service.state) && status.equals(channel.status) && status.equals(dart.lastStage()));
    }

    List<?> last() {
        return dart.events.get(dart.events.size() - 1);
    }

    @Test
    public void startConnectsAndStopDisconnects() throws Exception {
        // The channel answers true to start; deliver then passes the queued start intent to the
        // service.
        assertEquals(true, start(CONFIG)[0]);
        deliver();
        awaitStatus("CONNECTED");
        ParcelFileDescriptor tun = service.tunDescriptor;
        assertNotNull(tun);
        // The VPN interface was built from the config's tun inbound.
        VpnConfig vpn = ShadowVpnBuilder.lastConfig;
        assertEquals(1400, vpn.mtu);
        assertEquals(2, vpn.addresses.size());
        assertEquals("172.19.0.1/30", vpn.addresses.get(0).toString());
        // auto_route yields default routes; the first one prints as the IPv4 default.
        assertEquals("0.0.0.0/0 -> 0.0.0.0 mtu 0", vpn.routes.get(0).toString());
        assertTrue(vpn.routes.get(1).isDefaultRoute());
        assertEquals("CONNECTED", dart.call("status", null));

        dart.call("stop", null);
        deliver();
        awaitStatus("DISCONNECTED");
        assertNull(service.tunDescriptor);
        // Stopping closes the tun descriptor as well as clearing the field.
        assertFalse(tun.getFileDescriptor().valid());
    }

    @Test
    public void consentReloadAndFailedStarts() throws Exception {
        // Without consent the start waits for MainActivity's result.
        ShadowVpnService.setPrepareResult(new Intent());
        // With consent pending the answer is still unset, and the activity has asked for a result
        // with the sing-box request code.
        assertNull(start(CONFIG)[1]);
        assertEquals(MainActivity.REQ_SINGBOX_PREPARE,
                shadowOf(controller.get()).getNextStartedActivityForResult().requestCode);
        ShadowVpnService.setPrepareResult(null);
        // The RESULT_OK result lets the activity continue the start, which queues the service
        // intent.
        shadowOf(controller.get()).receiveResult(new Intent(), Activity.RESULT_OK, null);
        deliver();
        awaitStatus("CONNECTED");

        // A start while running reloads the config on the same command server.
        CommandServer server = service.commandServer;
        start(CONFIG.replace("1400", "1280"));
        deliver();
        awaitStatus("CONNECTED");
        // The same command server with the new MTU: the reload did not replace the server.
        assertSame(server, service.commandServer);
        assertEquals(1280, ShadowVpnBuilder.lastConfig.mtu);

        dart.call("stop", null);
        deliver();
        awaitStatus("DISCONNECTED");
        // A blank config fails with "missing config"; the truncated JSON below fails with another
        // message and leaves the service not running.
        start(" ");
        deliver();
        awaitStatus("DISCONNECTED");
        assertEquals("missing config", service.errorMessage);

        start("{\"inbounds\":");
        deliver();
        // errorMessage still holds "missing config" from the blank start, so the wait is for a
        // different message.
        waitFor(() -> service.errorMessage != null && !"missing config".equals(service.errorMessage));
        awaitStatus("DISCONNECTED");
        assertFalse(service.running);
    }

    @Test
    public void trafficAndBackgroundMode() throws Exception {
        start(CONFIG);
        deliver();
        awaitStatus("CONNECTED");

        // The status client reports what the engine carried; events: duration, speeds, totals, state.
        service.commandServer.uplinkTotal = 3000;
        service.commandServer.downlinkTotal = 7000;
        waitFor(() -> "7000".equals(last().get(4)));
        assertEquals("3000", last().get(3));

        // In the background only every 10th report reaches the channel.
        service.commandClient.disconnect();
        controller.pause();
        waitFor(() -> service.paused);
        // Calls writeStatus ten times; while paused, only the tenth adds an event.
        StartBoxTask handler = new StartBoxTask(0, service, null, 1);
        for (int i = 1; i <= 10; i++) {
            int before = dart.events.size();
            handler.writeStatus(new StatusMessage(5, 6, 100 + i, 200 + i));
            ShadowLooper.idleMainLooper();
            assertEquals(i == 10 ? before + 1 : before, dart.events.size());
        }
        // The tenth message as strings: speeds 5 and 6, totals 110 and 210, then the stage.
        assertEquals(List.of("5", "6", "110", "210", "CONNECTED"), last().subList(1, 6));
        controller.resume();
        // Resuming the activity clears the service's paused flag.
        waitFor(() -> !service.paused);
    }
}
