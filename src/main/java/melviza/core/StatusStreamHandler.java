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
        // Channels of any other type are ignored.
        if (channel instanceof SingBoxChannel) {
            ((SingBoxChannel) channel).eventSink = events;
            return;
        }
        if (channel instanceof MieruChannel) {
            ((MieruChannel) channel).eventSink = events;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // Cancel clears the sink, so later sends no longer reach the closed stream.
        if (channel instanceof SingBoxChannel) {
            ((SingBoxChannel) channel).eventSink = null;
            return;
        }
        if (channel instanceof MieruChannel) {
            ((MieruChannel) channel).eventSink = null;
        }
    }
}
