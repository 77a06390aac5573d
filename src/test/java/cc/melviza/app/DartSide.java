package cc.melviza.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cc.melviza.app.wireguard.MelvizaWgKeepAliveService;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.EventChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** Test helper: plays the Dart side of one tunnel channel (method calls, status events). */
public final class DartSide {
    public final BinaryMessenger messenger;
    public final String channel;
    public final List<List<?>> events = new ArrayList<>();

    public DartSide(MainActivity activity, String name) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        channel = "cc.melviza.app/tunnel/" + name;
        messenger.listen(channel + "/status", new EventChannel.EventSink() {
            public void success(Object event) { events.add((List<?>) event); }
            public void error(String code, String message, Object details) { }
            public void endOfStream() { }
        });
    }

    /** Starts the app with VPN consent given, after clearing a keep-alive an earlier test left running. */
    public static MainActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        MelvizaWgKeepAliveService.Companion.stopService(app); // static state left by an earlier test
        shadowOf(app).getNextStoppedService();
        ShadowVpnService.setPrepareResult(null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a method call; the answer (result or error code) lands in [0], [1] is set once answered. */
    public Object[] send(String method, Object args) {
        Object[] answer = {null, null};
        messenger.invokeMethod(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) { answer[0] = result; answer[1] = true; }
            public void error(String code, String message, Object details) { answer[0] = code; answer[1] = true; }
            public void notImplemented() { answer[0] = "notImplemented"; answer[1] = true; }
        });
        return answer;
    }

    /** Sends a method call and waits for the answer: the result, or the error code. */
    public Object call(String method, Object args) {
        Object[] answer = send(method, args);
        waitFor(() -> answer[1] != null);
        return answer[0];
    }

    public List<String> stages() {
        List<String> stages = new ArrayList<>();
        for (List<?> e : events) stages.add((String) e.get(5));
        return stages;
    }

    public String lastStage() {
        return events.isEmpty() ? null : (String) events.get(events.size() - 1).get(5);
    }

    /** Runs the main looper until the condition holds (at most about 20 s of real time). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(condition.getAsBoolean());
    }
}
