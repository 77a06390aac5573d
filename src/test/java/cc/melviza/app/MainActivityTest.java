package cc.melviza.app;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J1: the app starts and each tunnel channel answers the Dart side. Also the README's start example. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheFourChannels() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        for (String name : new String[] {"wireguard", "naiveproxy", "mieru", "singbox"}) {
            Object[] answer = new Object[1];
            dart.invokeMethod("cc.melviza.app/tunnel/" + name, "status", null, new MethodChannel.Result() {
                public void success(Object result) { answer[0] = result; }
                public void error(String code, String message, Object details) { answer[0] = code; }
                public void notImplemented() { answer[0] = "not implemented"; }
            });
            for (int i = 0; i < 50 && answer[0] == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            System.out.println(name + " status: " + answer[0]);
            assertEquals(name, "DISCONNECTED", answer[0]);
        }
    }
}
