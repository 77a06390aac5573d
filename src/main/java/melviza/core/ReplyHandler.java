/*
 * Handles Messages from an Android Handler for either a SingBoxChannel client or a
 * SingBoxVpnService. On the client side, message 3 copies traffic rates and totals into the
 * channel, and message 2 applies a connection state string, updating the connection timestamp and
 * keep-alive before storing and pushing the state. On the service side, message 1 records the
 * sender's reply Messenger and sends the current state, and message 4 sets the paused flag and
 * resets the counter. Unlisted message codes change nothing.
 */
package melviza.core;

import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;

import cc.melviza.app.singbox.SingBoxVpnService;

/**
 * kind selects the target's type: 0 means a SingBoxChannel, and any other value means a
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
            // The cast is unchecked, so a target of the wrong type fails with ClassCastException
            // on the first message.
            SingBoxChannel client = (SingBoxChannel) target;
            switch (msg.what) {
                case 3: {
                    BaseBundle b = msg.getData();
                    if (b != null) {
                        client.uplinkRate = b.getLong("up");
                        client.downlinkRate = b.getLong("down");
                        client.uplinkBytes = b.getLong("totalUp");
                        client.downlinkBytes = b.getLong("totalDown");
                        // Counters are always stored, but a status push happens only while the
                        // stored status is CONNECTED.
                        if ("CONNECTED".equals(client.status)) {
                            client.pushStatus();
                        }
                    }
                    break;
                }
                case 2: {
                    BaseBundle b = msg.getData();
                    if (b != null) {
                        String state = b.getString("state");
                        if (state != null) {
                            // A state string outside these cases skips the switch but is still
                            // stored and pushed below.
                            switch (state) {
                            case "FAILED":
                            case "DISCONNECTED":
                                // Only the rates and start time are cleared; uplinkBytes and
                                // downlinkBytes keep their last totals.
                                client.connectedAt = 0;
                                client.uplinkRate = 0;
                                client.downlinkRate = 0;
                                client.stopKeepAlive();
                                break;
                            case "CONNECTED":
                                // The start time is set only on the first CONNECTED after a reset,
                                // so repeated CONNECTED messages keep the original time.
                                if (client.connectedAt == 0)
                                    client.connectedAt = System.currentTimeMillis();
                                client.startKeepAlive();
                                break;
                            }
                            // The state is assigned after the keep-alive calls.
                            client.status = state;
                            client.pushStatus();
                        }
                    }
                }
                    break;
            }
            return true;
        }
        default: {
            SingBoxVpnService service = (SingBoxVpnService) target;
            switch (msg.what) {
                case 1:
                    // The replyTo Messenger is saved first, then the current state and error
                    // message are sent through sendStateMessage.
                    service.clientMessenger = msg.replyTo;
                    service.sendStateMessage(service.state, service.errorMessage);
                    break;
                case 4:
                    BaseBundle data = msg.getData();
                    // A missing bundle leaves paused false, and each message 4 resets counter to
                    // 0.
                    service.paused = data != null ? data.getBoolean("bg") : false;
                    service.counter = 0;
                    break;
            }
            return true;
        }
        }
    }
}
