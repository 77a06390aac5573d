// Stand-in for the Flutter engine's BinaryMessenger (the host of the app's UI is not in this repo).
// It keeps the handlers that channels register by name, and lets a test or the example play the
// Dart side: invoke a method on a channel and listen to an event channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Dart side: calls {@code method} on the channel registered as {@code channel}. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart side: starts listening to the event channel registered as {@code channel}. */
    public void listen(String channel, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) throw new IllegalStateException("no event channel " + channel);
        // Listen arguments are always null here, while Flutter passes onListen whatever the Dart
        // side sent.
        handler.onListen(null, sink);
    }

    /** Dart side: stops listening. */
    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(null);
    }

    public boolean hasChannel(String channel) {
        return methodHandlers.containsKey(channel);
    }
}
