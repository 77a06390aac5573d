package cc.melviza.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts and each tunnel channel answers the Dart side. Also the README's start example. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheFourChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : new String[] {"wireguard", "naiveproxy", "mieru", "singbox"}) {
            Object answer = new DartSide(activity, name).call("status", null);
            System.out.println(name + " status: " + answer);
            assertEquals(name, "DISCONNECTED", answer);
        }
    }
}
