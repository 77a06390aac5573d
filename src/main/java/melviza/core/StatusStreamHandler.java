package melviza.core;

import io.flutter.plugin.common.EventChannel;

/** Keeps the Dart side's event sink on the Mieru or sing-box channel. */
public final class StatusStreamHandler implements EventChannel.StreamHandler {
    public final Object channel;

    public StatusStreamHandler(Object channel) {
        this.channel = channel;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // to be written (Mieru and sing-box)
    }

    @Override
    public void onCancel(Object arguments) {
        // to be written (Mieru and sing-box)
    }
}
