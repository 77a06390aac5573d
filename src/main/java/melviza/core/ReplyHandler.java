package melviza.core;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;

import cc.melviza.app.singbox.SingBoxVpnService;

/**
 * kind selects the target's type: 0 means a VpnServiceClient, and any other value means a
 * SingBoxVpnService. Both branches report every message as handled.
 */
public final class ReplyHandler implements Handler.Callback {
    public final Object target;
    public final int kind;

    public ReplyHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (kind) {
        case 0: {
            VpnServiceClient client = (VpnServiceClient) target;
            switch (msg.what) {
                case 3: {
                    BaseBundle b = msg.getData();
                    if (b != null) {
                        client.up = b.getLong("up");
                        client.down = b.getLong("down");
                        client.totalUp = b.getLong("totalUp");
                        client.totalDown = b.getLong("totalDown");
                        // Traffic counters are always stored, but listeners are notified of them
                        // only while CONNECTED.
                        if ("CONNECTED".equals(client.state)) {
                            client.notifyState();
                        }
                    }
                    break;
                }
                case 2: {
                    BaseBundle b = msg.getData();
                    if (b != null) {
                        String state = b.getString("state");
                        if (state != null) {
                            switch (state) {
                            case "FAILED":
                            case "DISCONNECTED":
                                // Clearing connectedAt here lets the next CONNECTED record a fresh
                                // start time.
                                client.connectedAt = 0;
                                client.up = 0;
                                client.down = 0;
                                client.onDisconnected();
                                break;
                            case "CONNECTED":
                                // A repeated CONNECTED keeps the original start time.
                                if (client.connectedAt == 0)
                                    client.connectedAt = System.currentTimeMillis();
                                client.onConnected();
                                break;
                            }
                            // The state is assigned after the callbacks, so onConnected and
                            // onDisconnected still see the previous value in client.state.
                            client.state = state;
                            client.notifyState();
                        }
                    }
                }
                    break;
            }
            return true;
        }
        default: {
            SingBoxVpnService service = (SingBoxVpnService) target;
            boolean libboxSetUp = SingBoxVpnService.libboxSetUp;
            switch (msg.what) {
                case 1:
                    // The latest sender's replyTo replaces any earlier one and gets the current
                    // status at once.
                    service.clientMessenger = msg.replyTo;
                    service.sendStatus(service.state, service.errorMessage);
                    break;
                case 4:
                    BaseBundle data = msg.getData();
                    // A message without a bundle clears the paused flag.
                    service.paused = data != null ? data.getBoolean("bg") : false;
                    service.counter = 0;
                    break;
            }
            return true;
        }
        }
    }
}
