package melviza.core;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Method-call handler of a channel, chosen by kind: 6 Mieru, 9 sing-box. */
public final class MethodCallDispatcher implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public MethodCallDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 6: {
                MieruChannel channel = (MieruChannel) this.target;
                result.notImplemented(); // KIND 6: to be written
                return;
            }
            case 9: {
                SingBoxChannel channel = (SingBoxChannel) this.target;
                result.notImplemented(); // KIND 9: to be written
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
